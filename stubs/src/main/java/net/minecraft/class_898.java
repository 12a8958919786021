// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.render.entity.EntityRenderDispatcher), for the build and the start example: finds each entity's renderer (from the registered factories) and runs it; draws nothing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;

import org.joml.Quaternionf;

public class class_898 {
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();
    private final Map<String, class_1007> playerRenderers = new HashMap<>();
    private class_5617.class_5618 context;
    private class_4184 camera;
    private class_1937 world;
    private boolean renderShadows = true;

    public class_898() { }

    /** Lets mods add feature layers to a living renderer just made. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addFeatures(class_1299 type, class_922 renderer) {
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(type, renderer, new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
            @Override
            public <T extends class_1309> void register(class_3887<T, ? extends class_583<T>> feature) {
                renderer.method_4046((class_3887) feature);
            }
        }, context);
    }

    /** Sets the context renderers are built from and drops the renderers built so far. */
    public void reload(class_5617.class_5618 context) {
        this.context = context;
        renderers.clear();
        playerRenderers.clear();
    }

    public void configure(class_1937 world, class_4184 camera) {
        this.world = world;
        this.camera = camera;
    }

    public class_4184 camera() { return camera; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_742 player) {
            String model = player.method_3121();
            return (class_897<? super T>) playerRenderers.computeIfAbsent(model, m -> {
                class_1007 renderer = new class_1007(context, m.equals("slim"));
                addFeatures(class_1299.PLAYER, renderer);
                return renderer;
            });
        }
        return (class_897<? super T>) renderers.computeIfAbsent(entity.method_5864(), type -> {
            class_5617<?> factory = EntityRendererRegistry.get((class_1299) type);
            class_897<?> renderer = factory != null ? factory.create(context) : new class_6344<>(context);
            if (renderer instanceof class_922<?, ?> living) addFeatures((class_1299) type, living);
            return renderer;
        });
    }

    @SuppressWarnings("unchecked")
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_897<? super E> renderer = method_3953(entity);
        class_243 offset = renderer.method_23169(entity, tickDelta);
        matrices.method_22903();
        matrices.method_22904(x + offset.field_1352, y + offset.field_1351, z + offset.field_1350);
        renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        if (entity.method_5862()) renderFire(matrices, vertexConsumers, entity);
        // Minecraft's dispatcher also draws the entity's shadow here when shadows are on, and its
        // hitbox when hitboxes are shown; this stub draws neither.
        matrices.method_22909();
    }

    /** The flames over a burning entity; the stand-in draws none. */
    private void renderFire(class_4587 matrices, class_4597 vertexConsumers, class_1297 entity) { }

    /** The packed light its renderer draws the entity in. */
    @SuppressWarnings("unchecked")
    public <E extends class_1297> int method_23839(E entity, float tickDelta) {
        return ((class_897<E>) method_3953(entity)).getLight(entity, tickDelta);
    }

    public Quaternionf method_24197() {
        return camera != null ? camera.method_23767() : new Quaternionf();
    }

    /**
     * In this stub the flag is only stored and read back; it never changes what method_3954 draws.
     */
    public void method_3948(boolean value) { renderShadows = value; }

    public boolean rendersShadows() { return renderShadows; }
}
