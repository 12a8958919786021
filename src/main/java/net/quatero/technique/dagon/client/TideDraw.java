/*
 * Sets up GL state and shader uniforms for tide water drawing, and writes ribbon, orb, disc and
 * shell geometry into a vertex buffer. A caller starts a pass with water() or caustic(), which
 * pick either the custom shader or the one returned by class_757.method_34543, bind textures, set
 * blend, depth and cull state and begin a buffer. The geometry helpers then write vertices into
 * that buffer, and end() draws it and restores state. The static additive flag is written by each
 * start call and read by end(), so a pass must be ended before the next one starts. shell()
 * chooses its colour layout from fallback(), the same test water() uses to pick the shader.
 */
package net.quatero.technique.dagon.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.function.DoubleBinaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.dagon.TideBreak;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Tide water render helpers: pass setup for the water and caustic
 * shaders (with a vanilla-shader fallback), and ribbon, orb, disc and
 * shell geometry.
 */
@Environment(EnvType.CLIENT)
public final class TideDraw {

    private TideDraw() {}

    /**
     * A null WATER forces fallback() to return true, and a null CAUSTIC makes caustic() use the
     * vanilla shader.
     */
    @Nullable
    static class_5944 WATER, CAUSTIC, SKY;

    /**
     * water() binds FLOW to sampler 0 and CAUSTIC_TEX to sampler 1, while caustic() binds
     * CAUSTIC_TEX to sampler 0.
     */
    static final class_2960 FLOW = Draw.tex("fx/tide_flow");
    static final class_2960 CAUSTIC_TEX = Draw.tex("fx/tide_caustic");
    static final class_2960 SPLASH = Draw.tex("fx/tide_splash");
    static final class_2960 CROWN = Draw.tex("fx/tide_crown");
    static final class_2960 RING = Draw.tex("fx/tide_ring");
    static final class_2960 PUDDLE = Draw.tex("fx/tide_puddle");
    static final class_2960 STREAK = Draw.tex("fx/tide_streak");
    static final class_2960 BELLY = Draw.tex("fx/tide_belly");
    static final class_2960 BELLY_GLOW = Draw.tex("fx/tide_belly_glow");
    static final class_2960 SPARKLE = Draw.tex("fx/tide_sparkle");
    static final class_2960 MIST = Draw.tex("fx/tide_mist");
    static final class_2960 SHADOW = Draw.tex("fx/tide_shadow");
    static final class_2960 SKY_2K = Draw.tex("sky/tide_2k");
    static final class_2960 SKY_4K = Draw.tex("sky/tide_4k");

    /** Surface-shader layer ids. */
    public static final int JET = 0, FOAM = 1, SURF = 2, WALL = 3, ORB = 4,
            SHELL = 5;

    static int q() {
        return PostFx.quality();
    }

    /**
     * Tier 2 or above gives high, tier 1 gives mid, and any other value, including 0 or a negative
     * one, gives low; for example q() of 3 returns high.
     */
    static int q(int high, int mid, int low) {
        int q = q();
        return q >= 2 ? high : q == 1 ? mid : low;
    }

    /**
     * Divides the ClientState clock by 20, so a reading of 40 becomes 2.0; this is the value sent
     * as the Time uniform.
     */
    static float time(float td) {
        return (float) (ClientState.time(td) / 20.0);
    }

    /** Light level at a world point: the brighter of block light and
     *  sky light scaled by daylight, clamped to 0.12..1. */
    static float light(class_243 pos) {
        class_310 mc = class_310.method_1551();
        // With no mc.field_1687 there is nothing to sample, so full brightness is returned.
        if (mc.field_1687 == null) {
            return 1f;
        }
        // When ClientState.domain is a TauunView, light is always full.
        if (ClientState.domain instanceof TauunView) {
            return 1f;
        }
        // Both channels come from one packed value and are each divided by 15, which maps 0..15
        // onto 0..1.
        int packed = class_761.method_23794(mc.field_1687,
                class_2338.method_49638(pos));
        float block = class_765.method_24186(packed) / 15f;
        float sky = class_765.method_24187(packed) / 15f;
        // dayFactor is 1 when method_29960 holds; otherwise method_23783(1.0) is mapped from
        // 0.2..1.0 onto 0..1 and clamped, so a reading of 0.6 gives 0.5.
        float dayFactor = mc.field_1687.method_8597().method_29960()
                ? 1f
                : class_3532.method_15363((mc.field_1687.method_23783(1.0F) - 0.2f) / 0.8f, 0f,
                1f);
        // Keeps sky light at no less than a quarter of its strength; a dayFactor of 0.5 gives
        // 0.625.
        float day = 0.25f + 0.75f * dayFactor;
        // Example: block light 15 gives 0.9, and sky light 15 with day 0.625 gives 0.625, so the
        // result is 0.9; the 0.12 floor keeps fully dark spots faintly visible.
        return class_3532.method_15363(Math.max(block * 0.9f, sky * day), 0.12f, 1f);
    }

    /**
     * Whether the vanilla shader stands in for the water shader: the
     * water shader is missing, a shader pack is active, or the "vis"
     * break is on.
     */
    static boolean fallback() {
        // This is checked anew on each call, so shell() can only match a water() pass if nothing
        // it reads changes between the two.
        return WATER == null || PostFx.shaderPack()
                || TideBreak.on("vis");
    }

    // Per-layer draw counts on the shader path, indexed by layer id
    // (JET/FOAM/SURF/WALL/ORB/SHELL).
    public static final int[] LAYER_DRAWS = new int[6];
    /** Cumulative draws on the shader path vs the {@link #fallback()}
     *  path. */
    public static int shaderDraws, fallbackDraws;

    // ---- batching ----------------------------------------------

    private static boolean additive;

    /** Starts a water pass: standard blend, depth test on, depth write
     *  and culling off. */
    static class_287 water(int layer, float td, float speed,
            float light) {
        // The shader is chosen once and captured by the lambda passed to setShader, so the
        // uniforms and the bound shader always belong to the same object.
        class_5944 shader = fallback() ? class_757.method_34543() : WATER;
        if (fallback()) {
            fallbackDraws++;
        } else {
            shaderDraws++;
            // A layer id outside 0..5 still draws and counts toward shaderDraws, but it adds to no
            // per-layer tally.
            if (layer >= 0 && layer < LAYER_DRAWS.length) {
                LAYER_DRAWS[layer]++;
            }
            // Uniforms are written only on the custom shader path; Detail is q()/2, so tier 2
            // sends 1.0 and tier 1 sends 0.5.
            Shaders.set(shader, "Time", time(td));
            Shaders.set(shader, "Layer", layer);
            Shaders.set(shader, "Detail", q() / 2f);
            Shaders.set(shader, "Light", light);
            Shaders.set(shader, "Speed", speed);
        }
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, FLOW);
        RenderSystem.setShaderTexture(1, CAUSTIC_TEX);
        // Clearing additive makes end() restore the standard blend function before drawing.
        additive = false;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // The depth test stays on so the water is hidden behind solid geometry, while depth writes
        // are off so overlapping translucent layers do not hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382,
                class_290.field_1575);
        return buf;
    }

    /** Caustic pass: additive blend, depth write and culling off. */
    static class_287 caustic(float td) {
        // CAUSTIC is used only when it is loaded and no shader pack is active; unlike fallback(),
        // the "vis" break has no effect here.
        class_5944 cshader = CAUSTIC != null && !PostFx.shaderPack() ? CAUSTIC : class_757.method_34543();
        // An identity check, so Time is set only when the custom caustic shader is in use.
        if (cshader == CAUSTIC) {
            Shaders.set(cshader, "Time", time(td));
        }
        RenderSystem.setShader(() -> cshader);
        RenderSystem.setShaderTexture(0, CAUSTIC_TEX);
        // Setting additive makes end() apply SRC_ALPHA, ONE again just before the draw.
        additive = true;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA,
                GlStateManager.class_4534.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382,
                class_290.field_1575);
        return buf;
    }

    /**
     * Must follow water() or caustic(), because it draws with whatever shader they set and reads
     * the additive flag they left.
     */
    static void end(class_287 buf) {
        class_5944 shader = RenderSystem.getShader();
        if (shader != null) {
            shader.method_34586();
            shader.method_34585();
        }
        // Blend is reapplied from additive right before the draw, so the draw uses the mode the
        // pass began with.
        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA,
                    GlStateManager.class_4534.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        class_286.method_43433(buf.method_1326());
        // Undoes the pass setup afterwards (cull on, depth write on, default blend, blend off) so
        // later rendering starts from the usual state.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // ---- vertices ----------------------------------------------

    /** Tinted vertex via {@link Draw#vtx}. */
    static void v(class_287 buf, Matrix4f matrix, class_243 pos, float u,
            float v, int argb) {
        // Double coordinates are narrowed to float for Draw.vtx.
        Draw.vtx(buf, matrix, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350, u,
                v, argb);
    }

    /** A flat ribbon strip along a polyline: width[i] across the line,
     *  perpendicular to both the heading and the point's position.
     *  alpha null = solid. */
    static void ribbon(class_287 buf, Matrix4f matrix, List<class_243> pts,
            float[] w, @Nullable float[] alpha, float uOff, int rgb) {
        // With fewer than two points there is no segment to draw; w, and alpha when it is given,
        // need at least n entries.
        int n = pts.size();
        if (n < 2) {
            return;
        }
        class_243[] nrm = new class_243[n];
        for (int i = 0; i < n; i++) {
            // The direction runs from the previous point to the next, clamped at the ends, so
            // endpoints use a one-sided difference and inner points a central one; the result is
            // then combined with the point itself through method_1036.
            class_243 dir = pts.get(Math.min(n - 1, i + 1))
                    .method_1020(pts.get(Math.max(0, i - 1)))
                    .method_1036(pts.get(i));
            // A result with a squared length below 1e-9 is replaced by +y rather than being passed
            // to method_1029 as a zero-length vector.
            nrm[i] = (dir.method_1027() < 1.0e-9
                    ? new class_243(0, 1, 0) : dir.method_1029());
        }
        // u grows by each segment's length, so the texture repeats per world unit instead of
        // stretching; with uOff 0 and segments of 0.5 and 1.5, u runs 0, 0.5, 2.0.
        float u = uOff;
        for (int i = 0; i < n - 1; i++) {
            class_243 a = pts.get(i), b = pts.get(i + 1);
            float u1 = u + (float) a.method_1022(b);
            int ca = Draw.argb(alpha == null ? 1d : alpha[i], rgb);
            int cb = Draw.argb(alpha == null ? 1d : alpha[i + 1], rgb);
            // Each offset is half the width, so the two edges at a point lie w[i] apart, with v
            // set to 0 on one edge and 1 on the other.
            class_243 oa = nrm[i].method_1021(w[i] * 0.5);
            class_243 ob = nrm[i + 1].method_1021(w[i + 1] * 0.5);
            v(buf, matrix, a.method_1019(oa), u, 0, ca);
            v(buf, matrix, b.method_1019(ob), u1, 0, cb);
            v(buf, matrix, b.method_1020(ob), u1, 1, cb);
            v(buf, matrix, a.method_1020(oa), u, 1, ca);
            u = u1;
        }
    }

    /** A camera-facing white quad of radius r. */
    static void orb(class_287 buf, class_4587 stack, class_4184 camera,
            class_243 pos, float r, float alpha) {
        // The quad is 2r on each side and takes the full 0..1 texture range.
        Draw.billboard(buf, stack, camera, pos, r * 2f, r * 2f, 0, 0, 0, 1, 1,
                Draw.argb(alpha, 0xffffff));
    }

    /** A soft-edged horizontal disc: radial rings whose alpha fades to
     *  0 at r over {@code edge}. wobble pushes the edge in
     *  angle-dependent lobes phased by the world position. */
    static void disc(class_287 buf, Matrix4f matrix, class_243 rel,
                     class_243 world, float r, int rings, int segs, int rgb, float edge,
                     float wobble, float alpha) {
        disc(buf, matrix, rel, world, r, rings, segs, rgb, edge, wobble, alpha,
                null);
    }

    /** As above; {@code cover} (world x,z -> 0..1) raises each
     *  vertex's alpha to at least its value. */
    static void disc(class_287 buf, Matrix4f matrix, class_243 rel,
                     class_243 world, float r, int rings, int segs, int rgb, float edge,
                     float wobble, float alpha,
                     @Nullable DoubleBinaryOperator cover) {
        // Builds rings annuli from the centre out to r, each cut into segs angular cells of four
        // vertices; with r 2 and 4 rings the ring radii are 0, 0.5, 1, 1.5 and 2.
        for (int ring = 0; ring < rings; ring++) {
            double r0 = r * ring / rings, r1 = r * (ring + 1) / rings;
            for (int s = 0; s < segs; s++) {
                double t0 = s * Math.PI * 2 / segs,
                        t1 = (s + 1) * Math.PI * 2 / segs;
                // Dividing wobble by r makes it a fraction of the radius; wobble 0.2, r 2 and a
                // lobe of 1 scale the radius by 1.1. Every ring at a given angle shares the same
                // factor, so neighbouring cells stay joined.
                double wob0 = 1 + wobble / r * lobe(t0, world);
                double wob1 = 1 + wobble / r * lobe(t1, world);
                for (double[] cell : new double[][]{
                        {t0, r0 * wob0}, {t0, r1 * wob0}, {t1, r1 * wob1}, {t1, r0 * wob1}}) {
                    double radius = cell[1];
                    double dx = Math.cos(cell[0]) * radius;
                    double dz = Math.sin(cell[0]) * radius;
                    // Alpha ramps from 0 at r to 1 at edge inside it, and edge is floored at 0.05
                    // to avoid dividing by zero. With r 2 and edge 0.5, radius 1.75 gives 0.5,
                    // radius 1.5 or less gives 1, and a wobbled radius past r gives 0.
                    double a = class_3532.method_15350((r - radius) / Math.max(0.05, edge),
                            0.0, 1.0);
                    if (cover != null) {
                        // cover is sampled at the vertex's world x and z and can only raise alpha,
                        // never lower it.
                        a = Math.max(a, cover.applyAsDouble(
                                world.field_1352 + dx, world.field_1350 + dz));
                    }
                    class_243 at = rel.method_1031(dx, 0, dz);
                    // Positions are offset from rel, but texture coordinates are world x and z, so
                    // the texture stays fixed in the world while the disc moves. Final alpha is a
                    // times alpha, clamped to 0..1 and scaled to 255.
                    buf.method_22918(matrix, (float) at.field_1352, (float) at.field_1351,
                                    (float) at.field_1350)
                            .method_22913((float) (world.field_1352 + dx),
                                    (float) (world.field_1350 + dz))
                            .method_1336((rgb >> 16) & 0xff, (rgb >> 8) & 0xff,
                                    rgb & 0xff,
                                    (int) (255 * class_3532.method_15350(a * alpha, 0.0, 1.0)))
                            .method_1344();
                }
            }
        }
    }

    /** Angular edge perturbation from three sine harmonics, phased by
     *  the world position. */
    static double lobe(double theta, class_243 world) {
        // The phase comes from world x and z, so discs in different places get different lobe
        // patterns; the three terms give 3, 5 and 7 lobes per turn and together stay within ±1.1.
        double phase =
                world.field_1352 * 1.7 + world.field_1350 * 2.3;
        return 0.5 * Math.sin(theta * 3 + phase)
                + 0.35 * Math.sin(theta * 5 + phase * 1.3 + 1.1)
                + 0.25 * Math.sin(theta * 7 - phase * 0.7 + 2.3);
    }

    /**
     * Shell surface: a wobbling cylinder of rows x segs quads. On the
     * shader path the vertex colour carries the rim factor (r), damage
     * (g) and alpha; on the fallback path a rim-lit tint is baked into
     * the colour instead.
     */
    static void shell(class_287 buf, Matrix4f matrix, class_243 rel,
            float r, float h, int segs, int rows, float spin,
            float damage, float alpha, float bite, float t) {
        // fb is read once, so every vertex of one shell uses the same colour layout.
        boolean fb = fallback();
        for (int row = 0; row < rows; row++) {
            // v runs up the height and u runs around the circumference; each cell emits four
            // corners.
            float v0 = row / (float) rows, v1 = (row + 1) / (float) rows;
            for (int s = 0; s < segs; s++) {
                float u0 = s / (float) segs, u1 = (s + 1) / (float) segs;
                for (float[] u : new float[][]{
                        {u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}}) {
                    double theta = u[0] * Math.PI * 2;
                    // bite adds three lobes around the shell that drift with t and with height,
                    // and the 0.06 term bulges the middle: at v 0.5 the radius grows by 6%.
                    double rr = r * (1 + bite * Math.sin(theta * 3
                            + t * 2.3 + u[1] * 4)
                            + 0.06 * Math.sin(u[1] * Math.PI));
                    class_243 p = rel.method_1031(Math.cos(theta) * rr, u[1] * h,
                            Math.sin(theta) * rr);
                    class_243 outward = new class_243(Math.cos(theta), 0,
                            Math.sin(theta));
                    // lit is 1 minus the absolute value of method_1026 between outward and p's
                    // method_1029 result, with (0,0,1) used when p is nearly zero length.
                    float lit = (float) (1
                            - Math.abs(outward.method_1026(p.method_1027() < 1.0e-6
                            ? new class_243(0, 0, 1) : p.method_1029())));
                    // The u coordinate repeats three times around the shell and is shifted by
                    // spin.
                    buf.method_22918(matrix, (float) p.field_1352, (float) p.field_1351,
                                    (float) p.field_1350)
                            .method_22913(u[0] * 3 + spin, u[1]);
                    if (fb) {
                        // Without the shader, bake the rim lighting
                        // and damage darkening into the colour.
                        float l = class_3532.method_15363(lit, 0, 1),
                                dmg = class_3532.method_15363(damage, 0, 1) * 0.35f;
                        buf.method_1336(
                                (int) (255 * (0.45f + 0.5f * l - 0.3f * dmg)),
                                (int) (255 * (0.78f + 0.20f * l - 0.3f * dmg)),
                                (int) (255 * (0.92f + 0.08f * l - 0.2f * dmg)),
                                (int) (255 * class_3532.method_15363(alpha
                                        * (0.35f + 0.60f * l), 0, 1)))
                                .method_1344();
                    } else {
                        // The shader path passes raw factors: red carries lit, green carries
                        // damage, blue is fixed at 255, and alpha is the clamped alpha.
                        buf.method_1336((int) (255 * class_3532.method_15363(lit, 0, 1)),
                                        (int) (255 * class_3532.method_15363(damage, 0, 1)),
                                        255, (int) (255
                                        * class_3532.method_15363(alpha, 0, 1)))
                                .method_1344();
                    }
                }
            }
        }
    }

}
