// Stand-in for Minecraft's WorldRenderer (net.minecraft.client.render.WorldRenderer), for the build and the start example: sets the fog, asks the dimension's sky, cloud and weather renderers (Fabric API's DimensionRenderingRegistry), hands entities to their renderers and packs world light; draws no terrain, sky or clouds itself.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import org.joml.Matrix4f;

public class class_761 {
    private final class_310 client;
    private final class_898 entityRenderDispatcher;
    /** This frame's context, for the dimension renderers. */
    private Context context;
    /** The world rendered last, whose terrain is then ready. */
    private class_638 renderedWorld;

    public class_761(class_310 client, class_898 entityRenderDispatcher) {
        this.client = client;
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /**
     * One world frame seen from the camera, in the game's order: the fog colour and sky fog, the
     * sky, the terrain fog, the entities, the particles, the clouds and the weather, with the
     * world render events; no terrain, and no outline of the block under the crosshair where
     * renderBlockOutline allows one.
     */
    public void render(class_4587 matrices, float tickDelta, boolean renderBlockOutline, class_4184 camera, Matrix4f projectionMatrix) {
        matrices.method_22907(class_7833.field_40714.rotationDegrees(camera.method_19329()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(camera.method_19330() + 180f));
        class_4604 frustum = new class_4604(matrices.method_23760().method_23761(), projectionMatrix);
        class_243 c = camera.method_19326();
        frustum.setPosition(c.field_1352, c.field_1351, c.field_1350);
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        Context ctx = context = new Context(this, matrices, tickDelta, camera, projectionMatrix, consumers, frustum);
        WorldRenderEvents.START.invoker().onStart(ctx);
        float viewDistance = client.field_1690.method_38521() * 16f;
        class_758.method_3210(camera, tickDelta, client.field_1687, client.field_1690.method_38521(), 0f);
        class_758.method_3211(camera, class_758.class_4596.field_20945, viewDistance, false, tickDelta);
        method_3257(matrices, projectionMatrix, tickDelta, camera, false, () -> class_758.method_3211(camera, class_758.class_4596.field_20945, viewDistance, false, tickDelta));
        class_758.method_3211(camera, class_758.class_4596.field_20946, Math.max(viewDistance, 32f), false, tickDelta);
        renderEntities(matrices, camera, frustum, tickDelta, consumers);
        consumers.method_22993();
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(ctx);
        client.field_1713.renderParticles(camera, tickDelta);
        if (client.field_1690.method_1632() != class_4063.field_18162) method_3259(matrices, projectionMatrix, tickDelta, c.field_1352, c.field_1351, c.field_1350);
        renderWeather(tickDelta, c.field_1352, c.field_1351, c.field_1350);
        WorldRenderEvents.END.invoker().onEnd(ctx);
        renderedWorld = client.field_1687;
    }

    /** Whether the terrain around the player is built: once the client's world has been rendered (the stand-in builds no chunks). */
    public boolean isRenderingReady() { return client.field_1687 != null && renderedWorld == client.field_1687; }

    /** The sky: the dimension's sky renderer if one is registered; the stand-in draws no vanilla sky, only sets its fog. */
    public void method_3257(class_4587 matrices, Matrix4f projectionMatrix, float tickDelta, class_4184 camera, boolean thickFog, Runnable fogCallback) {
        DimensionRenderingRegistry.SkyRenderer sky = client.field_1687 == null ? null : DimensionRenderingRegistry.getSkyRenderer(client.field_1687.method_27983());
        if (sky != null) {
            sky.render(context);
            return;
        }
        fogCallback.run();
    }

    /** The clouds: the dimension's cloud renderer if one is registered; the stand-in draws no vanilla clouds. */
    public void method_3259(class_4587 matrices, Matrix4f projectionMatrix, float tickDelta, double cameraX, double cameraY, double cameraZ) {
        DimensionRenderingRegistry.CloudRenderer clouds = client.field_1687 == null ? null : DimensionRenderingRegistry.getCloudRenderer(client.field_1687.method_27983());
        if (clouds != null) clouds.render(context);
    }

    /** Rain and snow: the dimension's weather renderer if one is registered; the stand-in draws no vanilla weather. */
    private void renderWeather(float tickDelta, double cameraX, double cameraY, double cameraZ) {
        DimensionRenderingRegistry.WeatherRenderer weather = client.field_1687 == null ? null : DimensionRenderingRegistry.getWeatherRenderer(client.field_1687.method_27983());
        if (weather != null) weather.render(context);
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

    public static int method_23794(class_1920 world, class_2338 pos) {
        return class_765.method_23687(world.method_8314(class_1944.field_9282, pos), world.method_8314(class_1944.field_9284, pos));
    }
}
