// The start example's launcher (Fabric Loader's part that applies mixins): Mixin from Central with the mod's mixin configs, a loader that hands it each class, then host.ServerHost.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import host.mixin.HostClassLoader;
import host.mixin.HostMixinService;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;

public final class Launch {
    private static HostClassLoader loader;
    /** Each mixin the configs list for this side, as config:class. */
    private static final List<String> mixins = new ArrayList<>();

    private Launch() { }

    /**
     * Starts host.ServerHost through the loader that applies the mod's mixins, after listing which
     * applied. The client part of the configs applies with the client side (--client).
     */
    public static void main(String[] args) throws Throwable {
        ClassLoader l = loader(java.util.Arrays.asList(args).contains("--client"));
        for (String m : mixins) {
            String name = m.substring(m.indexOf(':') + 1);
            // Mixin files an applied mixin under its own class.
            System.out.println((Mixins.getMixinsForClass(name).isEmpty() ? "mixin skipped: " : "mixin applied: ") + m);
        }
        Thread.currentThread().setContextClassLoader(l);
        try {
            l.loadClass("host.ServerHost").getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Sets up Mixin with the configs that fabric.mod.json names (once a process), and gives the
     * loader that applies them; every mixin target is loaded already, so what applied is known.
     */
    public static synchronized ClassLoader loader(boolean client) throws IOException, ClassNotFoundException {
        if (loader != null) return loader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        JsonObject mod = json("fabric.mod.json");
        for (JsonElement file : mod.getAsJsonArray("mixins")) {
            JsonObject config = json(file.getAsString());
            String pkg = config.get("package").getAsString();
            for (String part : client ? new String[] {"mixins", "client"} : new String[] {"mixins"}) {
                if (!config.has(part)) continue;
                for (JsonElement m : config.getAsJsonArray(part)) mixins.add(file.getAsString() + ":" + pkg + "." + m.getAsString());
            }
            Mixins.addConfiguration(file.getAsString());
        }
        List<IMixinConfig> configs = new ArrayList<>();
        for (Config c : Mixins.getConfigs()) {
            c.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.get("id").getAsString());
            configs.add(c.getConfig());
        }
        HostMixinService.gotoDefault();
        loader = new HostClassLoader(Launch.class.getClassLoader(), HostMixinService.factory().createTransformer());
        MixinExtrasBootstrap.init();
        HostMixinService.gameLoader = loader;
        // The first class loaded has Mixin read the configs; then each target is loaded (not initialised).
        loader.loadClass("host.ServerHost");
        for (IMixinConfig c : configs) {
            for (String target : c.getTargets()) loader.loadClass(target);
        }
        return loader;
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = Launch.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
