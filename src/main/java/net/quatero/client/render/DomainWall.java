/*
 * Keeps one active stage (an id, a centre and a radius) in static fields and, on each render call,
 * draws a faint curved wall along the circle of that radius, centred on the player's bearing from
 * the centre. enter must run before render draws anything, and leave or clear stops it again.
 * render measures the player's horizontal distance to the edge, turns it into an opacity, and
 * builds two layers of a mottled quad grid through the Draw batch helpers. It also writes drawn,
 * lastAlpha and lastDist for others to read.
 */
package net.quatero.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientState;
import net.quatero.combat.Fb1230Break;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Pared del dominio: un parche de malla curvado sobre el borde del
 * escenario, visible cuando el jugador se acerca a él.
 */
@Environment(EnvType.CLIENT)
public final class DomainWall {

    private DomainWall() {}

    /** Distancia al borde desde la que empieza a verse la pared. */
    public static final float NEAR = 4.0f;

    /** Media altura del parche. */
    public static final float PATCH = 5.5f;

    /**
     * Each of the two layers gets 28 × 22 cells with one four-vertex quad per cell, so a frame
     * submits 1232 quads.
     */
    static final int GRID_U = 28;
    static final int GRID_V = 22;

    /**
     * The colour is fixed; all the variation comes from the per-vertex alpha packed with
     * Draw.argb.
     */
    static final int RGB = 0xD6E8FF;

    // --------------------------------------------------------- estado
    private static int id = -1;
    /**
     * A null stage means there is no wall, and render returns at once.
     */
    private static class_243 stage;
    private static float radius;
    /**
     * Grows by one each time render gets as far as submitting the mesh; clear leaves it as it is.
     */
    public static int drawn;
    public static float lastAlpha;
    public static float lastDist = -1f;

    /**
     * A new call overwrites any earlier stage without comparing ids.
     */
    public static void enter(int id, class_243 stage, float radius) {
        DomainWall.id = id;
        DomainWall.stage = stage;
        DomainWall.radius = radius;
    }

    /**
     * A leave carrying a different id is ignored, so a late leave for an old stage cannot remove
     * the current one.
     */
    public static void leave(int id) {
        if (id == DomainWall.id) clear();
    }

    /**
     * radius and drawn are kept; stage = null is what turns the wall off.
     */
    public static void clear() {
        id = -1;
        stage = null;
        lastAlpha = 0;
        lastDist = -1f;
    }

    /**
     * The inner sum lies within [-2, 2] (1 + 0.6 + 0.4), so the result stays within [0, 1]; render
     * maps it to a brightness factor between 0.55 and 1.45.
     */
    static float mottle(double theta, double y, double time) {
        return (float) (0.5 + 0.25 * (Math.sin(theta * 0.55 + time * 0.045)
                * Math.cos(y * 0.62 - time * 0.032)
                + 0.6 * Math.sin(theta * 0.23 - y * 0.31 + time * 0.021 + 1.7)
                + 0.4 * Math.cos(theta * 0.91 + y * 0.17 - time * 0.05 + 0.4)));
    }

    /**
     * Dibuja la pared frente al jugador; la distancia con signo al borde
     * es positiva dentro del radio y negativa fuera.
     */
    public static void render(WorldRenderContext ctx) {
        if (stage == null || Fb1230Break.on("barrier")) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (mc.field_1724.method_7325()) return;
        class_243 cam = mc.field_1724.method_19538();
        class_243 d = cam.method_1020(stage);
        // Only the horizontal offset counts. For example, radius 20 with the player 17 blocks from
        // the centre gives dr = 3.
        double dist = Math.hypot(d.field_1352, d.field_1350);
        double dr = radius - dist;
        lastDist = (float) dr;
        // Bails out near the exact centre, where the bearing is undefined, and when the player is
        // more than NEAR inside, more than 3 outside, or more than 60 blocks above or below.
        if (dist < 0.01 || dr > NEAR || dr < -3.0 || Math.abs(d.field_1351) > 60.0) {
            lastAlpha = 0;
            return;
        }
        // Opacidad con curva suave según la cercanía al borde.
        float tn = (float) class_3532.method_15350(1.0 - dr / NEAR, 0.0, 1.0);
        // A smoothstep scaled to 0.30. dr = 3 gives tn = 0.25 and w ≈ 0.047; dr ≤ 0 clamps tn to
        // 1, so w = 0.30.
        float w = 0.30f * (tn * tn * (3 - 2 * tn));
        lastAlpha = w;
        if (w < 0.004f) return;
        double time = ClientState.time(ctx.tickDelta());
        double ang = Math.atan2(d.field_1350, d.field_1352);
        // Centro vertical del parche, a la altura de la vista del jugador.
        double y0 = cam.field_1351 + mc.field_1724.method_5751() * 0.8;
        // Half the angular width of the patch, which spans ±5.5 blocks of arc; radius 20 gives
        // 0.275 rad.
        double angSpan = PATCH / radius;

        // Coordenadas relativas a la cámara.
        class_243 camXYZ = ctx.camera().method_19326();
        Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        class_287 buf = Draw.begin(
                class_757.method_34543(), Draw.WHITE,
                Draw.Blend.ALPHA, true, false);
        // The second layer sits 0.18 farther out at 60% strength and uses offset noise, which
        // gives the wall depth.
        for (int layer = 0; layer < 2; layer++) {
            double owHi = radius + 0.05 + layer * 0.18;
            float lm = layer == 0 ? 1.0f : 0.6f;
            for (int i = 0; i < GRID_U; i++) {
                for (int j = 0; j < GRID_V; j++) {
                    double[] us = {i, i + 1, i + 1, i};
                    double[] vs = {j, j, j + 1, j + 1};
                    for (int k = 0; k < 4; k++) {
                        // Both maps take grid indices to [-1, 1] across the patch.
                        double nu = us[k] / GRID_U * 2 - 1;
                        double nv = vs[k] / GRID_V * 2 - 1;
                        double a = ang + nu * angSpan;
                        double v = y0 + nv * PATCH;
                        // 1 at the patch centre, falling to 0 at unit distance; squared below,
                        // this fades the corners (nu = nv = ±1) to zero.
                        double fade = Math.max(0, 1 - (nu * nu + nv * nv));
                        float alpha = (float) (w * lm * fade * fade
                                * (0.55 + 0.9 * mottle(a * radius + layer * 3.1, v + layer * 2.3, time)));
                        double px = stage.field_1352 + Math.cos(a) * owHi;
                        double pz = stage.field_1350 + Math.sin(a) * owHi;
                        // Positions are made relative to the camera before the transform. The UV
                        // is fixed because the texture is a single white pixel.
                        Draw.vtx(buf, m, (float) (px - camXYZ.field_1352), (float) (v - camXYZ.field_1351),
                                (float) (pz - camXYZ.field_1350), 0.5f, 0.5f, Draw.argb(alpha, RGB));
                    }
                }
            }
        }
        Draw.end();
        drawn++;
    }
}
