package net.quatero.technique.jogo.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_1297;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side point lights. Sources add lights for the current tick;
 * {@link #begin()} moves them to the previous-tick set, which is used for
 * point sampling and entity light. The current set is drawn as glowing
 * quads on the floor beneath each light.
 */
@Environment(EnvType.CLIENT)
public final class JogoLight
{
    private JogoLight()
    {
    }

    /** Position, radius, intensity and colour. */
    @Environment(EnvType.CLIENT)
    record L(double x, double y, double z, float r, float i, float cr, float cg, float cb)
    {
    }

    static final List<L> NOW = new ArrayList<>();
    static final List<L> PREV = new ArrayList<>();

    /** Quads drawn by the last ground pass, and the running total. */
    public static int groundQuads, groundTotal;

    static void clear()
    {
        NOW.clear();
        PREV.clear();
        FIELD.forget();
    }

    /** Adds a light for the current tick; at most 24 are kept. */
    public static void add(class_243 pos, float radius, float intensity, int rgb)
    {
        // Lights that are too weak or too small are dropped, and so is every light after the 24th
        // in a tick, so the first 24 added win. The radius floor of 0.1 also keeps falloff from
        // dividing by zero.
        if (intensity <= 0.01F || radius <= 0.1F || NOW.size() >= 24)
        {
            return;
        }
        // Unpacks 0xRRGGBB into channels from 0 to 1; for example 0xFF8000 gives (1.0, 0.502,
        // 0.0).
        NOW.add(new L(pos.field_1352, pos.field_1351, pos.field_1350, radius, intensity,
                ((rgb >> 16) & 255) / 255F, ((rgb >> 8) & 255) / 255F, (rgb & 255) / 255F));
    }

    // ─── external light sources ────────────────────────────────────────
    // Callback receives the tick delta.
    private static final List<Consumer<Float>> SOURCES = new ArrayList<>();
    @Nullable
    static class_5944 SHADER;

    public static void source(Consumer<Float> s)
    {
        SOURCES.add(s);
    }

    static void external(float td)
    {
        for (var s : SOURCES)
        {
            s.accept(td);
        }
    }

    // ─── field evaluation ──────────────────────────────────────────────

    static void begin()
    {
        // Copy first, then clear: sampling and entity light read a complete list from the last
        // tick while sources refill NOW.
        PREV.clear();
        PREV.addAll(NOW);
        NOW.clear();
    }

    static void tick()
    {
    }

    /** Smooth falloff (1 - d²/r²)², zero at and beyond the radius. */
    static float falloff(double distSq, float r)
    {
        // Example: at half the radius t = 0.25, so the result is 0.75² = 0.5625.
        double t = distSq / (r * r);
        if (t >= 1.0D)
        {
            return 0;
        }
        double f = 1 - t;
        return (float) (f * f);
    }

    /** Daylight factor 0..1 from the sky angle, dimmed by rain. */
    public static float day()
    {
        class_638 w = class_310.method_1551().field_1687;
        if (w == null)
        {
            return 1F;
        }
        float a = w.method_8442(class_310.method_1551().method_1488());
        // The inner term is clamped to ±0.25, so after doubling and adding 0.5 it spans 0..1. The
        // second factor scales this by as little as 0.7.
        float sun = class_3532.method_15363((0.5F + 2F * class_3532.method_15363(class_3532.method_15362(a), -0.25F, 0.25F))
                * (1F - w.method_8430(1.0F) * 0.30F), 0F, 1F);
        return sun;
    }

    /** Ambient brightness at a point, 0..1: the brighter of sky light
     *  scaled by daylight and block light, never below 0.035. */
    public static float ambient(double x, double y, double z)
    {
        class_638 w = class_310.method_1551().field_1687;
        if (w == null)
        {
            return 1F;
        }
        class_2338 p = class_2338.method_49637(x, y, z);
        float sky = w.method_8314(class_1944.field_9284, p) / 15F;
        float blk = w.method_8314(class_1944.field_9282, p) / 15F;
        // Sky light keeps at least 10% at night. Full sky light with no block light at night gives
        // 0.10 + 0.035 = 0.135.
        float fromSky = sky * (0.10F + 0.90F * day());
        float fromBlk = blk * 0.85F;
        float a = Math.max(fromSky, fromBlk) + 0.035F;
        return class_3532.method_15363(a, 0F, 1F);
    }

    /** RGB a point is lit by: ambient plus all nearby lights, capped at
     *  1.8 per channel. */
    static void sample(double x, double y, double z, float[] out)
    {
        float a = ambient(x, y, z);
        float r = a;
        float g = a;
        // Ambient is tinted slightly away from blue.
        float b = a * 0.97F;
        for (L l : PREV)
        {
            double ddx = x - l.x;
            double ddy = y - l.y;
            double ddz = z - l.z;
            // Sampling reaches 15% past the light's radius and weights colour by 1.2, so one light
            // can push a channel above 1, up to the 1.8 cap.
            float f = falloff(ddx * ddx + ddy * ddy + ddz * ddz, l.r * 1.15F) * l.i;
            if (f <= 0)
            {
                continue;
            }
            r += f * l.cr * 1.2F;
            g += f * l.cg * 1.2F;
            b += f * l.cb * 1.2F;
        }
        out[0] = Math.min(r, 1.8F);
        out[1] = Math.min(g, 1.8F);
        out[2] = Math.min(b, 1.8F);
    }

    // ─── entity light ──────────────────────────────────────────────────
    /** Block light level (0-15) for an entity, given the {@code vanilla}
     *  level. Only ever raises it, sampling the field at the entity's
     *  bounding-box centre. */
    static int entityLevel(class_1297 e, int vanilla)
    {
        // With no lights, or already at full level, there is nothing to raise.
        if (PREV.isEmpty() || vanilla >= 15)
        {
            return vanilla;
        }
        class_243 p = e.method_5829().method_1005();
        float sum = 0;
        for (L l : PREV)
        {
            double ddx = p.field_1352 - l.x;
            double ddy = p.field_1351 - l.y;
            double ddz = p.field_1350 - l.z;
            sum += falloff(ddx * ddx + ddy * ddy + ddz * ddz, l.r) * l.i;
        }
        // Scaled so that a summed field of 1 gives 17, which is capped to 15; a sum of 0.5 gives
        // level 8.
        int target = Math.min(15, (int) (sum * 17F));
        if (target <= vanilla)
        {
            return vanilla;
        }
        raised++;
        return target;
    }

    /** Number of times the field raised an entity's light level. */
    public static int raised;

    // ─── ground · floor quads per quality ──────────────────────────────

    /** Ground snap field used to find the floor under the light quads. */
    static final GroundSnap.Field FIELD =
            new GroundSnap.Field(1.0, 6, 13.5, GroundSnap.Fluid.STOP);

    /** Floor height for the quad at column (qx, qz), or NaN if there is
     *  none. When the floor found is a thin block and no domain floor
     *  covers the column, the floor is probed again at an offset inside
     *  the column and used only if it lies lower; otherwise NaN. */
    static float surface(int qx, int qz, double py)
    {
        // probe from just above the light's height, rounded to half blocks
        double gy = Math.floor(py * 2D) / 2D + 0.7D;
        double y = GroundFx.y(FIELD, qx + 0.5D, gy, qz + 0.5D);
        if (Double.isNaN(y))
        {
            return Float.NaN;
        }
        class_638 w = class_310.method_1551().field_1687;
        // POSITIVE_INFINITY means no domain floor covers the column. The block is looked up just
        // below y, so it is the one whose top the floor lies on.
        if (w != null && GroundFx.domainFloor(qx + 0.5D, qz + 0.5D) == Double.POSITIVE_INFINITY
                && thin(w, class_2338.method_49637(qx + 0.5D, y - 0.0001D, qz + 0.5D)))
        {
            double px = qx + 0.15D;
            double pz = qz + 0.15D;
            double dy = GroundFx.yNow(px, gy, pz, FIELD.maxDepth, GroundSnap.Fluid.STOP);
            // The offset probe must land at least 0.001 lower, or the column gets no quad.
            return Double.isNaN(dy) || dy >= y - 0.001D ? Float.NaN : (float) dy;
        }
        return (float) y;
    }

    private static final Map<class_2680, Boolean> THIN =
            new IdentityHashMap<>();

    /** True when the top of the block's collision shape covers less than
     *  half a block. Cached per state. */
    static boolean thin(class_638 w, class_2338 p)
    {
        var bs = w.method_8320(p);
        // The cache is keyed by state identity. Once 4096 states are stored, new states are
        // computed on each call but not kept.
        Boolean v = THIN.get(bs);
        if (v == null)
        {
            class_265 shape = bs.method_26202(w, p, class_3726.method_16194());
            v = false;
            if (!shape.method_1110())
            {
                double top = shape.method_1105(class_2350.class_2351.field_11052);
                double area = 0;
                for (class_238 b : shape.method_1090())
                {
                    // Only boxes that reach the shape's top count. A 0.25×0.25 post gives 0.0625,
                    // which is thin; a full-width top gives 1.0, which is not.
                    if (b.field_1325 >= top - 0.0001D)
                    {
                        area += (b.field_1320 - b.field_1323) * (b.field_1324 - b.field_1321);
                    }
                }
                v = area < 0.5D;
            }
            if (THIN.size() < 4096)
            {
                THIN.put(bs, v);
            }
        }
        return v;
    }

    static void renderGround(class_4587 ms, class_4184 cam)
    {
        // Reset before the early returns so a frame that draws nothing reports 0.
        groundQuads = 0;
        // The hook runs even when there is no world or no light.
        if (testBefore != null)
        {
            testBefore.run();
        }
        if (class_310.method_1551().field_1687 == null || NOW.isEmpty())
        {
            return;
        }
        int q = PostFx.quality();
        class_243 cp = cam.method_19326();
        Matrix4f mx = ms.method_23760().method_23761();
        List<float[]> quads = new ArrayList<>();
        // 16 slots cover the largest cell, step 4, which is 4×4 columns.
        float[] surfs = new float[16];
        for (L l : NOW)
        {
            // Only horizontal distance is culled; height is not checked.
            if (Math.abs(l.x - cp.field_1352) > 96F + l.r || Math.abs(l.z - cp.field_1350) > 96F + l.r)
            {
                continue;
            }
            float amb = ambient(l.x, l.y, l.z);
            // glow strength grows with darkness and with the light's intensity
            float str = (0.10F + 0.50F * (1F - amb)) * l.i;
            // Zero at full ambient. At ambient 0.135: 0.865^1.5 ≈ 0.804, times 0.42 ≈ 0.338, times
            // intensity.
            float quadStr = 0.42F * (float) Math.pow(1F - amb, 1.5D) * l.i;
            // reach is capped at 26 blocks
            float rr = Math.min(l.r, 26F);
            // cell size by quality and reach
            int step = q >= 2
                    ? rr <= 20F ? 1
                    : 2 : q == 1 ? rr <= 10F ? 1 : 2
                    : rr <= 6F ? 1 : rr <= 14F ? 2 : 4;
            // The start is snapped to a multiple of step so cells stay on a fixed grid as the
            // light moves; the end is not snapped. Example: x = 10.3, rr = 6, step 2 gives cells
            // at 4, 6, … 16.
            int x0 = class_3532.method_15357((l.x - rr) / step) * step;
            int x1 = class_3532.method_15357(l.x + rr);
            int z0 = class_3532.method_15357((l.z - rr) / step) * step;
            int z1 = class_3532.method_15357(l.z + rr);
            for (int qx = x0; qx <= x1; qx += step)
            {
                for (int qz = z0; qz <= z1; qz += step)
                {
                    // skip cells the light barely reaches: four corners plus centre
                    float ds = corner(l, qx, l.y, qz)
                            + corner(l, qx + step, l.y, qz)
                            + corner(l, qx + step, l.y, qz + step)
                            + corner(l, qx, l.y, qz + step)
                            + corner(l, qx + step * 0.5D, l.y, qz + step * 0.5D);
                    // Judged at the light's own height; cell repeats the check at the floor
                    // height.
                    if (ds <= 0.004F)
                    {
                        continue;
                    }
                    if (step == 1)
                    {
                        cell(quads, l, qx, qz, 1, surface(qx, qz, l.y), cp, str, quadStr);
                    } else
                    {
                        // one large cell when every column has the same
                        // floor height; otherwise 1×1 cells on each floor
                        int n = 0;
                        boolean flat = true;
                        for (int ax = 0; ax < step; ax++)
                        {
                            for (int az = 0; az < step; az++)
                            {
                                float a = surface(qx + ax, qz + az, l.y);
                                surfs[n] = a;
                                // A NaN floor never compares as equal, so any column without a
                                // floor breaks flatness, and cell then drops the NaN columns one
                                // by one.
                                if (n > 0 && !(Math.abs(a - surfs[0]) < 0.01F))
                                {
                                    flat = false;
                                }
                                n++;
                            }
                        }
                        if (flat && !Float.isNaN(surfs[0]))
                        {
                            cell(quads, l, qx, qz, step, surfs[0], cp, str, quadStr);
                        } else
                        {
                            int i = 0;
                            for (int ax = 0; ax < step; ax++)
                            {
                                for (int az = 0; az < step; az++)
                                {
                                    // Read in the same ax-then-az order the array was filled.
                                    cell(quads, l, qx + ax, qz + az, 1, surfs[i++], cp, str, quadStr);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (quads.isEmpty())
        {
            return;
        }
        groundQuads = quads.size();
        groundTotal += groundQuads;
        // Both passes draw the same list; the modulating pass uses e[16], the additive one uses
        // e[17].
        draw(mx, quads, false);
        draw(mx, quads, true);
    }

    /** Adds one s×s quad at floor height sy, camera-relative: four corner
     *  positions, corner weights (a, d, c, b), both pass strengths and the
     *  light's colour. */
    private static void cell(List<float[]> quads, L l, int qx, int qz, int s, float sy,
                             class_243 cp, float str, float quadStr)
    {
        // No floor, or a floor more than 1.5 above the light, gives no quad.
        if (Float.isNaN(sy) || sy > l.y + 1.5D)
        {
            return;
        }
        float a = corner(l, qx, sy, qz);
        float b = corner(l, qx + s, sy, qz);
        float c = corner(l, qx + s, sy, qz + s);
        float d = corner(l, qx, sy, qz + s);
        if (a + b + c + d <= 0.004F)
        {
            return;
        }
        // Raised 0.015 above the floor. The camera is subtracted before the cast to float so
        // precision holds far from the origin.
        float lift = sy + 0.015F - (float) cp.field_1351;
        // Layout: 0-11 are corner positions; 12-15 are weights in the same vertex order; 16 and 17
        // are the pass strengths; 18-20 are the colour.
        quads.add(new float[]{
                (float) (qx - cp.field_1352), lift, (float) (qz - cp.field_1350),
                (float) (qx - cp.field_1352), lift, (float) (qz + s - cp.field_1350),
                (float) (qx + s - cp.field_1352), lift, (float) (qz + s - cp.field_1350),
                (float) (qx + s - cp.field_1352), lift, (float) (qz - cp.field_1350),
                a, d, c, b,
                str, quadStr, l.cr, l.cg, l.cb});
        // audit marker; cells on a thin block are marked at the probe offset
        if (GroundSnap.Audit.on)
        {
            var w = class_310.method_1551().field_1687;
            int by = class_3532.method_15357(sy + 0.001D);
            boolean th = s == 1 && w != null && thin(w, new class_2338(qx, by, qz));
            // The marker goes at the 0.15 probe offset used by surface for thin blocks, otherwise
            // at the cell centre.
            GroundFx.mark("jogo.light", qx + (th ? 0.15D : s * 0.5D), sy, qz + (th ? 0.15D : s * 0.5D));
        }
    }

    /** Falloff with the vertical distance weighted 1.3×. */
    private static float corner(L l, double cx, double cy, double cz)
    {
        double dx = cx - l.x;
        // Vertical distance counts 1.3×, so straight up or down the light reaches zero at r / 1.3.
        double dy = (cy - l.y) * 1.3D;
        double dz = cz - l.z;
        return falloff(dx * dx + dy * dy + dz * dz, l.r);
    }

    /** Draws one pass of the quads: a modulating pass (DST_COLOR, ONE)
     *  or an additive one (ONE, ONE). */
    private static void draw(Matrix4f mx, List<float[]> quads, boolean add)
    {
        class_287 bb = class_289.method_1348().method_1349();
        bb.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        int n = 0;
        for (float[] e : quads)
        {
            float str = add ? e[17] : e[16];
            if (str <= 0.003F)
            {
                continue;
            }
            for (int v = 0; v < 4; v++)
            {
                // Vertex colour is corner weight × pass strength × light colour, clamped per
                // channel; alpha is always 255.
                float c = e[12 + v] * str;
                int r = (int) (class_3532.method_15363(c * e[18], 0F, 1F) * 255);
                int gg = (int) (class_3532.method_15363(c * e[19], 0F, 1F) * 255);
                int b = (int) (class_3532.method_15363(c * e[20], 0F, 1F) * 255);
                bb.method_22918(mx, e[v * 3], e[v * 3 + 1], e[v * 3 + 2])
                        .method_1336(r, gg, b, 255).method_1344();
            }
            n++;
        }
        // The buffer begun above is ended here too, even when no vertex was written.
        if (n == 0)
        {
            bb.method_1326().method_43585();
            return;
        }
        // own shader unless a shader pack is active; otherwise the stock
        // position-colour shader
        class_5944 prog = SHADER;
        // fakeOld forces the stock-shader path, the same as an active shader pack.
        if (prog != null && !PostFx.shaderPack() && !fakeOld)
        {
            RenderSystem.setShader(() -> prog);
        } else
        {
            RenderSystem.setShader(class_757::method_34540);
            if (!PostFx.shaderPack() && !fakeOld)
            {
                NO_BLEND.method_1244();
            }
        }
        class_5944 cur = RenderSystem.getShader();
        if (cur != null)
        {
            cur.method_34586();
            cur.method_34585();
        }
        // The blend function is set after the shader calls above, so it is the state in effect at
        // the draw.
        RenderSystem.enableBlend();
        if (add)
        {
            RenderSystem.blendFunc(
                    GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE);
        } else
        {
            RenderSystem.blendFunc(
                    GlStateManager.class_4535.DST_COLOR, GlStateManager.class_4534.ONE);
        }
        RenderSystem.enableDepthTest();
        // The quads are depth-tested but write no depth, so overlapping quads from several lights
        // all blend.
        RenderSystem.depthMask(false);
        // Drawn from both sides, so corner winding does not matter.
        RenderSystem.disableCull();
        // pull the quads toward the camera so they win against the floor
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-2F, -8F);
        if (probe)
        {
            // Counts whether the GL blend state still matches this pass after the same shader
            // calls.
            probeBlend(add);
        }
        class_286.method_43433(bb.method_1326());
        // Undone in reverse so the next renderer sees default offset, culling, depth writes and
        // blend.
        RenderSystem.polygonOffset(0F, 0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        if (!fakeOld)
        {
            restoreBlendState();
        }
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // ─── probes ────────────────────────────────────────────────────────
    // Compare the GL blend state in effect right before the draw with the
    // one the pass expects.
    static boolean probe;
    static boolean fakeOld;
    static int probeOk, probeBad;
    @Nullable static Runnable testBefore;

    private static final class_277 NO_BLEND = new class_277();

    private static void probeBlend(boolean add)
    {
        class_5944 dt = RenderSystem.getShader();
        if (dt == null)
        {
            return;
        }
        dt.method_34586();
        int src = GL11.glGetInteger(
                org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB);
        int dst = GL11.glGetInteger(
                org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB);
        boolean blend = GL11.glIsEnabled(
                GL11.GL_BLEND);
        dt.method_34585();
        int wantS = add ? GL11.GL_ONE
                : GL11.GL_DST_COLOR;
        int wantD = GL11.GL_ONE;
        if (blend && src == wantS && dst == wantD)
        {
            probeOk++;
        } else
        {
            probeBad++;
        }
    }

    /** Applies the no-blend state and rebinds the position-colour shader,
     *  unless a shader pack is active. */
    static void restoreBlendState()
    {
        if (PostFx.shaderPack())
        {
            return;
        }
        class_5944 prog = class_757.method_34540();
        if (prog == null)
        {
            return;
        }
        NO_BLEND.method_1244();
        prog.method_34586();
        prog.method_34585();
    }
}
