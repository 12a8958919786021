// The start example's Mixin service: the host's part that Mixin asks of a launcher (class bytes, classes, properties, logging).
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/** Registered in META-INF/services; Mixin finds it there and asks it for what the host provides. */
public final class HostMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    static IMixinTransformerFactory factory;
    static IConsumer<Phase> phases;
    /** Where findClass loads from once the game's loader exists. */
    public static ClassLoader gameLoader;

    private final IContainerHandle container = new ContainerHandleVirtual("host");

    /** Mixin's transformer factory, handed over while Mixin starts. */
    public static IMixinTransformerFactory factory() { return factory; }

    /** Moves Mixin on to the DEFAULT phase, where the configs' mixins apply. */
    public static void gotoDefault() { phases.accept(Phase.DEFAULT); }

    /** A class's bytes from the class path, or null. */
    static byte[] bytes(ClassLoader from, String name) throws IOException {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override public String getName() { return "Host"; }
    @Override public boolean isValid() { return true; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) factory = f;
        super.offer(internal);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return container; }

    @Override
    public InputStream getResourceAsStream(String name) {
        return HostMixinService.class.getClassLoader().getResourceAsStream(name);
    }

    @Override protected ILogger createLogger(String name) { return new Log(name); }

    @Deprecated @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, gameLoader != null ? gameLoader : HostMixinService.class.getClassLoader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, HostMixinService.class.getClassLoader());
    }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        // runTransformers is ignored here: the bytes always come unchanged from the class path,
        // where Fabric Loader's Mixin service passes the flag on to its launcher.
        byte[] b = bytes(HostMixinService.class.getClassLoader(), name);
        if (b == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(b).accept(node, ClassReader.EXPAND_FRAMES);
        return node;
    }

    /** Boots nothing: the service needs no set-up before Mixin asks for it. */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override public String getName() { return "Host"; }
        @Override public String getServiceClassName() { return HostMixinService.class.getName(); }
        @Override public void bootstrap() { }
    }

    /** Mixin's global properties, held in a map for the run. */
    public static final class Properties implements IGlobalPropertyService {
        record Key(String name) implements IPropertyKey { }
        private final Map<String, Object> values = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name, value); }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object v = values.get(((Key) key).name);
            return v != null ? v.toString() : defaultValue;
        }
    }

    /** Mixin's warnings and errors, one line each on standard error; the rest is dropped. */
    static final class Log extends LoggerAdapterAbstract {
        Log(String name) { super(name); }

        @Override public String getType() { return "Host"; }
        @Override public void catching(Level level, Throwable t) { log(level, t.toString(), t); }
        @Override public <T extends Throwable> T throwing(T t) { log(Level.WARN, t.toString(), t); return t; }

        @Override
        public void log(Level level, String message, Object... params) {
            log(level, new FormattedMessage(message, params).getMessage(), (Throwable) null);
        }

        /** Mixin's messages name the failure already, so the throwable itself is left out. */
        @Override
        public void log(Level level, String message, Throwable t) {
            // Only FATAL, ERROR and WARN print, since Mixin's levels rank those first; Fabric
            // Loader's Mixin logger hands INFO, DEBUG and TRACE messages on to its log as well.
            if (level.compareTo(Level.WARN) <= 0) System.err.println("[" + getId() + "/" + level + "] " + message);
        }
    }
}
