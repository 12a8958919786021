// Stand-in for Minecraft's ItemRenderer (net.minecraft.client.render.item.ItemRenderer), for the build and the start example: runs an item's registered builtin renderer; model items draw nothing.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;

public class class_918 {
    private final class_763 models;

    public class_918(class_1092 modelManager) {
        this.models = new class_763(modelManager);
    }

    public class_763 method_4012() { return models; }

    public void method_23177(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices, class_4597 vertexConsumers, class_1937 world, int light, int overlay, int seed) {
        if (stack.method_7960()) return;
        matrices.method_22903();
        models.method_3308(stack).method_4709().method_3503(mode).method_23075(leftHanded, matrices);
        matrices.method_46416(-0.5f, -0.5f, -0.5f);
        // Minecraft draws the item's baked model quads and glint here, and uses a builtin renderer
        // only for builtin models; this stub runs only the registered builtin renderer.
        renderBuiltin(stack, mode, matrices, vertexConsumers, light, overlay);
        matrices.method_22909();
    }

    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices, class_4597 vertexConsumers, class_1937 world, int seed) {
        method_23177(null, stack, mode, false, matrices, vertexConsumers, world, light, overlay, seed);
    }

    private void renderBuiltin(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        BuiltinItemRendererRegistry.DynamicItemRenderer r = BuiltinItemRendererRegistry.INSTANCE.get(stack.method_7909());
        if (r != null) r.render(stack, mode, matrices, vertexConsumers, light, overlay);
    }
}
