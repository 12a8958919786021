// Stand-in for Fabric API's FabricDefaultAttributeRegistry (net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry): sets the default attributes of a mod living-entity type.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;

public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {
    }

    public static void register(class_1299<? extends class_1309> type, class_5132.class_5133 builder) {
        class_5132.register(type, builder.method_26866());
    }
}
