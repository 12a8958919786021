// Stand-in for Fabric API's ModelLoadingPlugin (net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin): plugins that ask the model loader for extra models.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.class_2960;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@FunctionalInterface
public interface ModelLoadingPlugin {
    void onInitializeModelLoader(Context pluginContext);

    static void register(ModelLoadingPlugin plugin) {
        Plugins.ALL.add(plugin);
    }

    /** For the model-loading stand-in: runs every plugin and returns the extra model ids they add. */
    static Set<class_2960> extraModels() {
        Set<class_2960> ids = new LinkedHashSet<>();
        for (ModelLoadingPlugin p : Plugins.ALL) p.onInitializeModelLoader(models -> ids.addAll(Arrays.asList(models)));
        return ids;
    }

    @FunctionalInterface
    interface Context {
        void addModels(class_2960... ids);
    }
}

final class Plugins {
    static final List<ModelLoadingPlugin> ALL = new CopyOnWriteArrayList<>();

    private Plugins() {
    }
}
