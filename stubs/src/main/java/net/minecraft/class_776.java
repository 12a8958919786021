// Stand-in for Minecraft's BlockRenderManager (net.minecraft.client.render.block.BlockRenderManager), for the build and the start example: block models and block drawing, which draws nothing.
package net.minecraft;

public class class_776 {
    private final class_773 models;

    public class_776(class_773 models) {
        this.models = models;
    }

    public class_773 method_3351() { return models; }

    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) { }
}
