package net.quatero.technique.okkotsu.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.PostFx;
import net.quatero.technique.okkotsu.CopyBreak;
import net.minecraft.class_1297;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_2902;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Dynamic point lights for the Copy effects. Sources are submitted each frame into {@link #NOW};
 * at the end of the frame they move to {@link #PREV}, which the next frame reads. From that list
 * the class derives:
 *
 * 1. a per-point RGB tint ({@link #tint}) and a raised entity light level ({@link #entityLevel}),
 *    both using the same (1 - d²/r²)² falloff;
 *
 * 2. ground glow: flat quads laid on the real top-face heights under each source ({@link #surface}),
 *    drawn twice with polygon offset — once with a DST_COLOR/ONE blend and once additively.
 *    With a shader pack active the ground glow is skipped.
 */
@Environment(EnvType.CLIENT)
public final class CopyLight {
    private CopyLight() {}

    /** Position, radius, intensity and RGB colour of one point light. */
    @Environment(EnvType.CLIENT)
    record L(double x, double y, double z, float r, float i, float cr, float cg, float cb) { }
    static final List<L> NOW = new ArrayList<>();
    static final List<L> PREV = new ArrayList<>();
    /** Cache of surface heights, keyed by column and coarse reference y. */
    private static final Long2FloatOpenHashMap SURF = new Long2FloatOpenHashMap();

    // ── diagnostics counters ──
    public static int groundQuads;
    public static int groundTotal;
    public static int raised;
    public static int added;

    static void clear() {
        NOW.clear();
        PREV.clear();
        SURF.clear();
    }

    /** Submits a light for this frame; at most 32 sources per frame. */
    static void add(class_243 p, float radius, float intensity, int rgb) {
        // Intensities at or below 0.01 and radii at or below 0.1 are dropped, so falloff() never
        // sees a zero radius from here.
        if (intensity <= 0.01f || radius <= 0.1f) return;
        // Sources past the 32nd in a frame are dropped silently; the cap bounds the per-source
        // loops in tint() and entityLevel().
        if (NOW.size() >= 32 || CopyBreak.on("thin")) return;
        // Intensity is capped at 1.6, and the packed 0xRRGGBB is split into 0..1 channels, e.g.
        // 0xFF8000 gives 1.0, 0.502, 0.0.
        NOW.add(new L(p.field_1352, p.field_1351, p.field_1350, radius, Math.min(1.6f, intensity),
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f));
        added++;
    }

    /** End of frame: this frame's sources become next frame's render input. */
    static void endFrame() {
        // Clear before copying, then empty NOW: anything added after this call is only read one
        // frame later.
        PREV.clear();
        PREV.addAll(NOW);
        NOW.clear();
    }

    /** Tick maintenance: drops the surface cache so heights are re-read. */
    static void tick() {
        // Cached heights, including cached NaN misses, live at most one tick, so block changes
        // show up on the next tick.
        SURF.clear();
    }

    /** (1 - d²/r²)², zero at or beyond r. */
    static float falloff(double d2, float r) {
        // Worked example: r = 4, d = 2 gives t = 0.25, u = 0.75, result 0.5625; d = 0 gives 1.
        double t = d2 / (r * r);
        if (t >= 1) return 0f;
        double u = 1 - t;
        return (float) (u * u);
    }

    /**
     * Ambient light at a point, 0..1: sky light scaled by daylight, or block light, whichever is
     * larger, plus a small floor. Without a world this is 1; inside a Soai domain it is fixed at 0.35.
     */
    static float ambient(double x, double y, double z) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return 1f;
        if (ClientState.domain instanceof SoaiView) return 0.35f;
        class_2338 bp = class_2338.method_49637(x, y, z);
        float sky = world.method_8314(class_1944.field_9284, bp) / 15f;
        float block = world.method_8314(class_1944.field_9282, bp) / 15f;
        // The inner clamp keeps the value in -0.25..0.25, so 0.5 + 2x spans 0..1; an inner value
        // of 0.1 gives 0.7.
        float daylight = class_3532.method_15363(0.5f + 2.0f * class_3532.method_15363(class_3532.method_15362(
                world.method_8442(class_310.method_1551().method_1488())), -0.25f, 0.25f), 0f, 1f);
        // Full sky at night gives 0.1 + 0.035 = 0.135; block light counts for at most 0.85 before
        // the floor is added.
        return class_3532.method_15363(Math.max(sky * (0.1f + 0.9f * daylight), block * 0.85f) + 0.035f, 0f, 1f);
    }

    /** Summed RGB light at a point from last frame's sources, each channel capped at 1.5. */
    static float[] tint(class_243 p) {
        float r = 0, g = 0, b = 0;
        for (L l : PREV) {
            double dx = p.field_1352 - l.x, dy = p.field_1351 - l.y, dz = p.field_1350 - l.z;
            // The tint reaches 1.2 times the light radius, farther than entityLevel(): r = 10
            // tints out to 12 blocks.
            float f = falloff(dx * dx + dy * dy + dz * dz, l.r * 1.2f) * l.i;
            if (f <= 0) continue;
            r += f * l.cr;
            g += f * l.cg;
            b += f * l.cb;
        }
        return new float[]{Math.min(r, 1.5f), Math.min(g, 1.5f), Math.min(b, 1.5f)};
    }

    /**
     * Entity light level: the vanilla level, raised by nearby sources (summed falloff × 17, capped
     * at 15). Never lowers the vanilla level.
     */
    static int entityLevel(class_1297 e, int vanilla) {
        if (PREV.isEmpty() || vanilla >= 15) return vanilla;
        class_243 p = e.method_5829().method_1005();
        float g = 0;
        for (L l : PREV) {
            double dx = p.field_1352 - l.x, dy = p.field_1351 - l.y, dz = p.field_1350 - l.z;
            g += falloff(dx * dx + dy * dy + dz * dz, l.r) * l.i;
        }
        // The sum g must reach 1/17 (about 0.059) to give level 1; one source at its own centre
        // with i = 1 gives 17, capped to 15.
        int lifted = Math.min(15, (int) (g * 17f));
        if (lifted <= vanilla) return vanilla;
        raised++;
        return lifted;
    }

    /** Top collision face y at (x,z), scanning down from near yRef; NaN if none within range. */
    static float surface(class_638 w, int x, int z, double yRef) {
        // yRef is bucketed in steps of 4 (64.0 to 67.9 share bucket 16), so nearby sources in the
        // same bucket reuse one scan.
        long k = (long) x << 36 ^ ((long) z & 0xFFFFFFFFL) ^ (long) class_3532.method_15357(yRef / 4) << 56;
        // containsKey is checked first because a cached NaN means "no surface" and must not
        // trigger a rescan.
        if (SURF.containsKey(k)) return SURF.get(k);
        float result;
        int top = w.method_8624(class_2902.class_2903.field_13197, x, z);
        // The heightmap top is used only inside yRef-14..yRef+4; under a roof (yRef 64, top 70)
        // the scan starts at 67 instead.
        int y0 = top <= yRef + 4 && top >= yRef - 14 ? top : class_3532.method_15357(yRef) + 3;
        class_2338.class_2339 m = new class_2338.class_2339();
        float y = Float.NaN;
        for (int yy = y0; yy >= yRef - 14 && yy >= w.method_31607(); yy--) {
            m.method_10103(x, yy, z);
            class_2680 st = w.method_8320(m);
            // Air and blocks with an empty collision shape are passed over, so the pool lands on
            // what can be stood on.
            if (st.method_26215()) continue;
            class_265 shape = st.method_26220(w, m);
            if (shape.method_1110()) continue;
            y = (float) (yy + shape.method_1105(class_2350.class_2351.field_11052));
            break;
        }
        SURF.put(k, y);
        result = y;
        return result;
    }

    /** Draws light pools on the ground under last frame's sources. */
    static void renderGround(class_4587 matrices, class_4184 cam) {
        // Reset before the early returns so the counter never carries over from an earlier frame.
        groundQuads = 0;
        class_638 world = class_310.method_1551().field_1687;
        if (world == null || PREV.isEmpty() || PostFx.shaderPack()) return;
        int q = PostFx.quality();
        class_243 cp = cam.method_19326();
        Matrix4f m = matrices.method_23760().method_23761();
        List<float[]> quads = new ArrayList<>();
        for (L l : PREV) {
            // Sources more than 96 blocks plus their radius from the camera, on x or z, are not
            // drawn.
            if (Math.abs(l.x - cp.field_1352) > 96 + l.r || Math.abs(l.z - cp.field_1350) > 96 + l.r) continue;
            // The darker the surroundings, the stronger the pool.
            float amb = ambient(l.x, l.y, l.z);
            float deadZone = 0.15f;
            // In full light the core keeps the 0.15 dead zone; at amb 0.2 and i 1 it is 0.63, and
            // bloom is 0.5 x 0.8^1.4, about 0.37.
            float coreI = (deadZone + 0.60f * (1f - amb)) * l.i;
            float bloomI = 0.50f * (float) Math.pow(1f - amb, 1.4) * l.i;
            float R = Math.min(l.r, 24f); // pool radius cap
            if (q == 0) {
                // Lowest quality: a 12-segment fan at the height of the source's own column.
                float y = surface(world, class_3532.method_15357(l.x), class_3532.method_15357(l.z), l.y);
                if (Float.isNaN(y)) continue;
                int S = 12;
                // Only vertical distance counts here: a source 2 above the ground with r = 4 gives
                // a centre of 0.5625.
                float newI = falloff((l.y - y) * (l.y - y), l.r);
                for (int j = 0; j < S; j++) {
                    double a0 = Math.PI * 2 * j / S, a1 = Math.PI * 2 * (j + 1) / S;
                    float py = y + 0.020f - (float) cp.field_1351;
                    // Float layout read by draw(): 0..11 four xyz corners relative to the camera,
                    // 12..15 corner intensities, 16 core, 17 bloom, 18..20 RGB.
                    quads.add(new float[]{
                            (float) (l.x - cp.field_1352), py, (float) (l.z - cp.field_1350),
                            (float) (l.x + Math.cos(a0) * R - cp.field_1352), py, (float) (l.z + Math.sin(a0) * R - cp.field_1350),
                            (float) (l.x + Math.cos(a1) * R - cp.field_1352), py, (float) (l.z + Math.sin(a1) * R - cp.field_1350),
                            (float) (l.x - cp.field_1352), py, (float) (l.z - cp.field_1350),
                            newI, 0, 0, newI, // per-corner intensities: centre bright, rim dark
                            coreI, bloomI, l.cr, l.cg, l.cb
                    });
                }
            } else {
                // Grid of cells over the real surface, brightness sampled at each cell corner.
                // Wide pools use 2-block cells; higher quality keeps 1-block cells for larger pools.
                int cell = q >= 2 ? R <= 16f ? 1 : 2 : R <= 9f ? 1 : 2;
                // x0 snaps down to a multiple of cell so the grid is fixed in the world: x 10.3, R
                // 5, cell 2 gives x0 4, x1 15.
                int x0 = class_3532.method_15357((l.x - R) / cell) * cell, x1 = class_3532.method_15357(l.x + R);
                int z0 = class_3532.method_15357((l.z - R) / cell) * cell, z1 = class_3532.method_15357(l.z + R);
                for (int cx = x0; cx <= x1; cx += cell)
                    for (int cz = z0; cz <= z1; cz += cell) {
                        // Heights are sampled at the cell centre; with 1-block cells the offset is
                        // 0.
                        float y = surface(world, cx + cell / 2, cz + cell / 2, l.y);
                        if (Float.isNaN(y) || y > l.y + 1.5) continue; // no surface, or above the source
                        float ia = corner(l, cx, y, cz), ib = corner(l, cx + cell, y, cz),
                              ic = corner(l, cx + cell, y, cz + cell), id = corner(l, cx, y, cz + cell);
                        if (ia + ib + ic + id <= 0.004f) continue;
                        float py = y + 0.015f - (float) cp.field_1351;
                        // Corners run (cx,cz), (cx,cz+cell), (cx+cell,cz+cell), (cx+cell,cz), so
                        // the intensities must follow as ia, id, ic, ib.
                        quads.add(new float[]{
                                (float) (cx - cp.field_1352), py, (float) (cz - cp.field_1350),
                                (float) (cx - cp.field_1352), py, (float) (cz + cell - cp.field_1350),
                                (float) (cx + cell - cp.field_1352), py, (float) (cz + cell - cp.field_1350),
                                (float) (cx + cell - cp.field_1352), py, (float) (cz - cp.field_1350),
                                ia, id, ic, ib, coreI, bloomI, l.cr, l.cg, l.cb
                        });
                    }
            }
        }
        if (quads.isEmpty()) return;
        groundQuads = quads.size();
        // groundTotal accumulates across frames and is never reset in this class.
        groundTotal += groundQuads;
        // Order matters: the DST_COLOR pass gives dst*(1+core), then bloom is added unscaled;
        // swapped, bloom would be multiplied too.
        draw(m, quads, false); // DST_COLOR/ONE pass with core strength
        draw(m, quads, true);  // additive pass with bloom strength
    }

    /** Falloff at a grid corner, with the vertical distance weighted by 1.2. */
    private static float corner(L l, double x, double y, double z) {
        // Vertical distance is weighted by 1.2, so a surface 5 blocks below counts as 6.
        double dx = x - l.x, dy = (y - l.y) * 1.2, dz = z - l.z;
        return falloff(dx * dx + dy * dy + dz * dz, l.r);
    }

    private static void draw(Matrix4f m, List<float[]> quads, boolean additive) {
        class_287 b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        int n = 0;
        for (float[] q : quads) {
            float max = additive ? q[17] : q[16]; // q[16] = core strength, q[17] = bloom strength
            // A pass skips quads whose strength is at or below 0.003; in full ambient light bloom
            // is 0, so the additive pass emits nothing.
            if (max <= 0.003f) continue;
            for (int v = 0; v < 4; v++) {
                float I = q[12 + v]; // per-corner intensity
                int r = (int) (class_3532.method_15363(I * max * q[18], 0, 1) * 255);
                int g = (int) (class_3532.method_15363(I * max * q[19], 0, 1) * 255);
                int blue = (int) (class_3532.method_15363(I * max * q[20], 0, 1) * 255);
                b.method_22918(m, q[v * 3], q[v * 3 + 1], q[v * 3 + 2]).method_1336(r, g, blue, 255).method_1344();
            }
            n++;
        }
        // The builder begun above is still ended and released when no quad qualifies, and nothing
        // is drawn.
        if (n == 0) {
            b.method_1326().method_43585();
            return;
        }
        RenderSystem.setShader(class_757::method_34540);
        class_5944 sh = RenderSystem.getShader();
        if (sh != null) {
            sh.method_34586();
            sh.method_34585();
        }
        RenderSystem.enableBlend();
        if (additive)
            RenderSystem.blendFunc(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE);
        else
            RenderSystem.blendFunc(GlStateManager.class_4535.DST_COLOR, GlStateManager.class_4534.ONE);
        RenderSystem.enableDepthTest();
        // Depth writes stay off so overlapping pools from different sources all blend and do not
        // hide each other.
        RenderSystem.depthMask(false);
        // Culling is off so fan triangles and grid cells both show whichever way they wind.
        RenderSystem.disableCull();
        RenderSystem.enablePolygonOffset();
        // Pull the quads toward the camera so they win the depth test against the surface they lie on.
        RenderSystem.polygonOffset(-2f, -8f);
        class_286.method_43433(b.method_1326());
        // Polygon offset, cull, depth mask and blend go back to their defaults for whatever
        // renders next.
        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
