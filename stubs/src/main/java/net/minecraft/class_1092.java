// Stand-in for Minecraft's BakedModelManager (net.minecraft.client.render.model.BakedModelManager), for the build and the start example: the baked models by id; no model files are baked here, so lookups give the missing model.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;

public class class_1092 implements FabricBakedModelManager {
    private final class_1087 missingModel = new class_1087() {
        @Override public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) { return List.of(); }
        @Override public class_809 method_4709() { return class_809.NONE; }
    };
    private final Map<class_2960, class_1087> models = new HashMap<>();

    public class_1092() { }

    public class_1087 method_4744() { return missingModel; }

    public void putModel(class_2960 id, class_1087 model) { models.put(id, model); }

    @Override
    public class_1087 getModel(class_2960 id) {
        return models.getOrDefault(id, missingModel);
    }
}
