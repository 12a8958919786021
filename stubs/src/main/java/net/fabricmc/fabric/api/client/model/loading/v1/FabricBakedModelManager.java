// Stand-in for Fabric API's FabricBakedModelManager (net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager): what Fabric adds to the baked model manager, a model by id.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.class_1087;
import net.minecraft.class_2960;

public interface FabricBakedModelManager {
    /** The baked model id, or null when none was loaded. */
    class_1087 getModel(class_2960 id);
}
