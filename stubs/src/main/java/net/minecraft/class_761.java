// Stand-in for Minecraft's WorldRenderer (net.minecraft.client.render.WorldRenderer), for the build and the start example: hands entities to their renderers and packs world light; draws no terrain, sky or clouds.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import org.joml.Matrix4f;

public class class_761 {
    private final class_310 client;
    private final class_898 entityRenderDispatcher;

    public class_761(class_310 client, class_898 entityRenderDispatcher) {
        this.client = client;
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /**
     * One world frame seen from the camera: the world render events around the entity and
     * particle passes; no terrain, sky or clouds.
     */
    public void render(class_4587 matrices, float tickDelta, class_4184 camera, Matrix4f projectionMatrix) {
        matrices.method_22907(class_7833.field_40714.rotationDegrees(camera.method_19329()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(camera.method_19330() + 180f));
        class_4604 frustum = new class_4604(matrices.method_23760().method_23761(), projectionMatrix);
        class_243 c = camera.method_19326();
        frustum.setPosition(c.field_1352, c.field_1351, c.field_1350);
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        Context ctx = new Context(this, matrices, tickDelta, camera, projectionMatrix, consumers, frustum);
        WorldRenderEvents.START.invoker().onStart(ctx);
        renderEntities(matrices, camera, frustum, tickDelta, consumers);
        consumers.method_22993();
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(ctx);
        client.field_1713.renderParticles(camera, tickDelta);
        WorldRenderEvents.END.invoker().onEnd(ctx);
    }

    /** What the world render events get. */
    public record Context(class_761 worldRenderer, class_4587 matrixStack, float tickDelta, class_4184 camera, Matrix4f projectionMatrix,
            class_4597 consumers, class_4604 frustum) implements WorldRenderContext { }

    /** Runs the renderer of each entity of the world that the frustum sees, relative to the camera. */
    public void renderEntities(class_4587 matrices, class_4184 camera, class_4604 frustum, float tickDelta, class_4597 vertexConsumers) {
        if (client.field_1687 == null) return;
        class_243 c = camera.method_19326();
        for (class_1297 e : client.field_1687.method_18112()) {
            if (e == camera.method_19331() && !camera.method_19333()) continue;
            if (frustum != null && !entityRenderDispatcher.method_3953(e).method_3933(e, frustum, c.field_1352, c.field_1351, c.field_1350)) continue;
            method_22977(e, c.field_1352, c.field_1351, c.field_1350, tickDelta, matrices, vertexConsumers);
        }
    }

    protected void method_22977(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta, class_4587 matrices, class_4597 vertexConsumers) {
        class_243 pos = entity.method_30950(tickDelta);
        float yaw = entity.method_5705(tickDelta);
        entityRenderDispatcher.method_3954(entity, pos.field_1352 - cameraX, pos.field_1351 - cameraY, pos.field_1350 - cameraZ, yaw, tickDelta,
                matrices, vertexConsumers, entityRenderDispatcher.method_23839(entity, tickDelta));
    }

    public void method_3259(class_4587 matrices, Matrix4f projectionMatrix, float tickDelta, double cameraX, double cameraY, double cameraZ) { }

    public static int method_23794(class_1920 world, class_2338 pos) {
        return class_765.method_23687(world.method_8314(class_1944.field_9282, pos), world.method_8314(class_1944.field_9284, pos));
    }
}
