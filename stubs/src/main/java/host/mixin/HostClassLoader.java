// The start example's class loader: the stand-ins' and the mod's classes, each handed to Mixin's transformer as it loads.
package host.mixin;

import java.io.IOException;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicVerifier;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.injection.throwables.InjectionError;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.throwables.MixinTransformerError;

/**
 * Defines the game's and the mod's classes itself from the class path, after Mixin has transformed
 * them; the JDK and the libraries (Mixin among them) come from the parent.
 */
public final class HostClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "net.fabricmc.", "net.quatero.", "com.mojang.",
            "software.bernie.", "ladysnake.", "host."};

    private final IMixinTransformer transformer;

    public HostClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("host", parent);
        this.transformer = transformer;
    }

    /** True for the classes this loader defines: all but the launcher and this service. */
    static boolean own(String name) {
        if (name.startsWith("host.Launch") || name.startsWith("host.mixin.")) return false;
        for (String p : OWN) if (name.startsWith(p)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] b;
                try {
                    b = HostMixinService.bytes(getParent(), name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                try {
                    // No bytes: Mixin may generate the class; otherwise there is none.
                    b = transformer.transformClassBytes(name, name, b);
                } catch (MixinTransformerError e) {
                    // An injection that finds its target method but not its injection point fails
                    // Mixin's count check even with ignoreRequired: the class loads as the stand-in
                    // has it, none of its mixins applied.
                    if (b == null || !(e.getCause() instanceof InjectionError)) throw e;
                    System.err.println("[mixin/WARN] " + name + " loads without its mixins: " + e.getCause().getMessage());
                }
                if (b == null) throw new ClassNotFoundException(name);
                b = dropHalfMerged(b);
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /**
     * A mixin skipped part-way keeps what Mixin merged before the skip; a handler whose injection
     * was being prepared (MixinExtras strips its sugar parameters first) can be left unverifiable.
     * No injection calls it, so such a handler of a skipped mixin is dropped.
     */
    private static byte[] dropHalfMerged(byte[] b) {
        ClassNode node = new ClassNode();
        new ClassReader(b).accept(node, 0);
        boolean dropped = node.methods.removeIf(m -> {
            if (m.visibleAnnotations == null) return false;
            for (AnnotationNode a : m.visibleAnnotations) {
                if (a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")
                        && Mixins.getMixinsForClass((String) a.values.get(1)).isEmpty()) return !verifies(node.name, m);
            }
            return false;
        });
        if (!dropped) return b;
        ClassWriter w = new ClassWriter(0);
        node.accept(w);
        return w.toByteArray();
    }

    private static boolean verifies(String owner, MethodNode m) {
        try {
            new Analyzer<>(new BasicVerifier()).analyze(owner, m);
            return true;
        } catch (AnalyzerException e) {
            return false;
        }
    }
}
