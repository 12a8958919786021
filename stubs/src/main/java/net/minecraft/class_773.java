// Stand-in for Minecraft's BlockModels (net.minecraft.client.render.block.BlockModels), for the build and the start example: a block state's particle sprite, taken from the block atlas by the block's id.
package net.minecraft;

public class class_773 {
    private final class_1060 textureManager;

    public class_773(class_1060 textureManager) {
        this.textureManager = textureManager;
    }

    public class_1058 method_3339(class_2680 state) {
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        class_1059 atlas = (class_1059) textureManager.method_4619(class_1059.field_5275);
        return atlas.getSprite(new class_2960(id.method_12836(), "block/" + id.method_12832()));
    }
}
