// Stand-in for Minecraft's VertexConsumerProvider (net.minecraft.client.render.VertexConsumerProvider), for the build and the start example: hands out one vertex sink per render layer; nothing reaches a screen.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    public static class_4597.class_4598 method_22991(class_287 fallbackBuffer) {
        return new class_4598(fallbackBuffer);
    }

    /** Batches vertices per layer until draw. */
    public static class class_4598 implements class_4597 {
        protected final class_287 fallbackBuffer;
        protected final Map<class_1921, class_287> layerBuffers = new LinkedHashMap<>();

        public class_4598(class_287 fallbackBuffer) {
            this.fallbackBuffer = fallbackBuffer;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            class_287 b = layerBuffers.computeIfAbsent(layer, l -> new class_287(l.expectedBufferSize()));
            if (!b.isBuilding()) b.method_1328(layer.drawMode(), layer.method_23031());
            return b;
        }

        public void method_22993() {
            for (class_1921 layer : layerBuffers.keySet()) method_22994(layer);
        }

        public void method_22994(class_1921 layer) {
            class_287 b = layerBuffers.get(layer);
            if (b != null && b.isBuilding()) layer.draw(b);
        }
    }
}
