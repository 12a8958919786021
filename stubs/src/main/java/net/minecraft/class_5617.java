// Stand-in for Minecraft's EntityRendererFactory (net.minecraft.client.render.entity.EntityRendererFactory), for the build and the start example: makes a renderer from the shared render context.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5617.class_5618 ctx);

    /** What renderers are built from. */
    public static class class_5618 {
        public final class_898 dispatcher;
        public final class_918 itemRenderer;
        public final class_776 blockRenderManager;
        public final class_759 heldItemRenderer;
        public final class_327 textRenderer;

        public class_5618(class_898 dispatcher, class_918 itemRenderer, class_776 blockRenderManager, class_759 heldItemRenderer, class_327 textRenderer) {
            this.dispatcher = dispatcher;
            this.itemRenderer = itemRenderer;
            this.blockRenderManager = blockRenderManager;
            this.heldItemRenderer = heldItemRenderer;
            this.textRenderer = textRenderer;
        }

        /** A fresh part tree for a model layer. */
        public class_630 method_32167(class_5601 layer) {
            if (layer.equals(class_5602.field_27577)) return class_5607.method_32110(class_591.modelData(new class_5605(0f), false), 64, 64).method_32109();
            if (layer.equals(class_5602.field_27581)) return class_5607.method_32110(class_591.modelData(new class_5605(0f), true), 64, 64).method_32109();
            throw new IllegalArgumentException("No model for layer " + layer);
        }
    }
}
