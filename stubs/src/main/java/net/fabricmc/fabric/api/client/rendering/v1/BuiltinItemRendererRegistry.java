// Stand-in for Fabric API's BuiltinItemRendererRegistry (net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry): items drawn by code instead of a model.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BuiltinItemRendererRegistry {
    public static final BuiltinItemRendererRegistry INSTANCE = new BuiltinItemRendererRegistry();

    private final Map<class_1935, DynamicItemRenderer> renderers = new ConcurrentHashMap<>();

    private BuiltinItemRendererRegistry() {
    }

    /**
     * A second registration for the same item silently replaces the first in this stub, unlike
     * Fabric API, which throws when the item already has a renderer.
     */
    public void register(class_1935 item, DynamicItemRenderer renderer) {
        renderers.put(item, renderer);
    }

    /** The renderer registered for item, or null. */
    public DynamicItemRenderer get(class_1935 item) {
        return renderers.get(item);
    }

    @FunctionalInterface
    public interface DynamicItemRenderer {
        void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay);
    }
}
