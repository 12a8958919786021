// Stand-in for Minecraft's GameRenderer (net.minecraft.client.render.GameRenderer), for the build and the start example: owns the camera and the named core programs, eases the field of view, and runs the world part of a frame (projection, hurt tilt, world, hand); renders nothing.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;

public class class_757 {
    private static final Map<String, class_5944> PROGRAMS = new ConcurrentHashMap<>();
    private final class_310 client;
    private final class_759 heldItemRenderer;
    private final class_761 worldRenderer;
    private final class_4184 camera = new class_4184();
    private float fovMultiplier = 1f;
    private float lastFovMultiplier = 1f;

    public class_757(class_310 client, class_759 heldItemRenderer, class_761 worldRenderer) {
        this.client = client;
        this.heldItemRenderer = heldItemRenderer;
        this.worldRenderer = worldRenderer;
    }

    public class_4184 method_19418() { return camera; }

    /** One client tick: the field-of-view multiplier eases halfway toward the camera player's. */
    public void tick() {
        float target = client.method_1560() instanceof class_742 player ? player.method_3118() : 1f;
        lastFovMultiplier = fovMultiplier;
        fovMultiplier = class_3532.method_15363(fovMultiplier + (target - fovMultiplier) * 0.5f, 0.1f, 1.5f);
    }

    /**
     * The world part of a frame, with the camera placed: the projection from the field of view,
     * tilted when hurt, the world seen from the camera, then the first-person hand.
     */
    public void method_3188(float tickDelta, long limitTime, class_4587 matrices) {
        class_4587 projection = new class_4587();
        projection.method_23760().method_23761().mul(projection(method_3196(camera, tickDelta, true)));
        method_3198(projection, tickDelta);
        worldRenderer.render(matrices, tickDelta, method_3202(), camera, projection.method_23760().method_23761());
        method_3172(matrices, camera, tickDelta);
    }

    private Matrix4f projection(double fov) {
        class_1041 window = client.method_22683();
        return new Matrix4f().setPerspective((float) Math.toRadians(fov), (float) window.method_4489() / Math.max(1, window.method_4506()),
                0.05f, client.field_1690.method_38521() * 64f);
    }

    /** The field of view: the option's, eased by the multiplier when it may change, narrowed while the camera entity dies. */
    private double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        double fov = 70.0;
        if (changingFov) fov = client.field_1690.method_41808().method_41753() * class_3532.method_16439(tickDelta, lastFovMultiplier, fovMultiplier);
        if (camera.method_19331() instanceof class_1309 living && living.method_29504()) {
            float dying = Math.min(living.field_6213 + tickDelta, 20f);
            fov /= (1f - 500f / (dying + 500f)) * 2f + 1f;
        }
        return fov;
    }

    /** Rolls the view while the camera entity is hurt (and as it dies). */
    private void method_3198(class_4587 matrices, float tickDelta) {
        if (!(client.method_1560() instanceof class_1309 living)) return;
        if (living.method_29504()) {
            float dying = Math.min(living.field_6213 + tickDelta, 20f);
            matrices.method_22907(class_7833.field_40718.rotationDegrees(40f - 8000f / (dying + 200f)));
        }
        float hurt = living.field_6235 - tickDelta;
        if (hurt < 0f || living.field_6254 == 0) return;
        hurt /= living.field_6254;
        hurt = class_3532.method_15374(hurt * hurt * hurt * hurt * (float) Math.PI);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(-hurt * 14f));
    }

    /** Whether the block under the crosshair gets its outline: for a player camera with the HUD shown. */
    private boolean method_3202() {
        return client.method_1560() instanceof class_1657 && !client.field_1690.field_1842;
    }

    /** The first-person hand, in first person with the HUD shown, unless spectating. */
    private void method_3172(class_4587 matrices, class_4184 camera, float tickDelta) {
        class_746 player = client.field_1724;
        matrices.method_22903();
        method_3198(matrices, tickDelta);
        if (player != null && client.field_1690.method_31044().method_31034() && !client.field_1690.field_1842
                && client.field_1761.getCurrentGameMode() != class_1934.field_9219) {
            heldItemRenderer.method_22976(tickDelta, matrices, client.method_22940().method_23000(), player,
                    client.method_1561().method_23839(player, tickDelta));
        }
        matrices.method_22909();
    }

    /** The core program of that name, made on first use. */
    public static class_5944 program(String name) {
        return PROGRAMS.computeIfAbsent(name, n -> new class_5944(n, null));
    }

    public static class_5944 method_34539() { return program("position"); }

    public static class_5944 method_34540() { return program("position_color"); }

    public static class_5944 method_34543() { return program("position_tex_color"); }

    public static class_5944 method_34549() { return program("position_tex_color_normal"); }

    public static class_5944 method_34508() { return program("rendertype_entity_translucent"); }
}
