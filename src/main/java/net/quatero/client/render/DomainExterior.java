package net.quatero.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.domain.DomainAnchor;
import net.quatero.jujutsu.GroundSnap;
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
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_5819;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Domain Expansion, exterior form. Draws a domain anchor as a sphere shaded by
 * a shared shader over a noise texture; it grows in when opening, breaks into
 * flying shards when shattered and shrinks away when collapsing.
 *
 * Pack-aware: with a shader pack active (or no shader loaded) the sphere is
 * drawn with the vanilla entity translucent program instead.
 */
@Environment(EnvType.CLIENT)
public class DomainExterior extends class_897<DomainAnchor> {
    public static class_5944 SHADER;

    private static final class_2960 NOISE = Draw.tex("fx/noise");

    public static final int OPEN_T = 5;
    public static final int CRACK_T = 6;
    public static final int SHATTER_T = 20;
    public static final int COLLAPSE_T = 14;

    // fallback when a technique has no registered colour
    private static final int DEFAULT_ACCENT = 0xDCE2EE;

    // per-technique signature colour (see accent())
    private static final Map<class_2960, Integer> ACCENT = new HashMap<>();

    // anchors whose one-shot opening shake has fired
    private static final Set<Integer> OPENED = new HashSet<>();

    // smoothed vein strength per anchor id: {value, time of last update}
    private static final Map<Integer, double[]> VEINS = new HashMap<>();

    // frame counts for tests: all drawn frames, eroding, tug, shatter and collapse frames
    public static int frames, crackFrames, tugFrames, shatterFrames, collapseFrames;
    // drawn frames per concrete anchor class
    public static final Map<Class<?>, Integer> BY_TYPE = new HashMap<>();

    /** A technique's signature colour (RRGGBB). */
    public static void accent(class_2960 technique, int rgb) {
        ACCENT.put(technique, rgb);
    }

    public static int accentOf(class_2960 technique) {
        return technique == null ? DEFAULT_ACCENT : ACCENT.getOrDefault(technique, DEFAULT_ACCENT);
    }

    public static int drawnFor(Class<?> c) {
        return BY_TYPE.getOrDefault(c, 0);
    }

    public static void resetCounts() {
        frames = crackFrames = tugFrames = shatterFrames = collapseFrames = 0;
        BY_TYPE.clear();
    }

    /**
     * Test counters are left alone; resetCounts clears those.
     */
    public static void clear() {
        OPENED.clear();
        VEINS.clear();
    }

    public DomainExterior(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public boolean method_3933(DomainAnchor e, class_4604 f, double x, double y, double z) {
        return true; // never frustum-culled
    }

    @Override
    public class_2960 method_3931(DomainAnchor e) {
        return NOISE;
    }

    @Override
    public void method_3936(DomainAnchor e, float yaw, float tick, class_4587 m, class_4597 vcs, int light) {
        class_4184 cam = class_310.method_1551().field_1773.method_19418();
        int pack = PostFx.quality(); // also picks the sphere density
        float r = e.radius();
        double time = ClientState.time(tick);
        int look = e.look(); // 0 open, 1 shatter, 2 collapse
        double da = e.lookAge() + tick; // age of the current look
        byte kind = e.clashKind();

        // a collapsing domain in clash kind 3 shatters instead
        if (look == 2 && kind == 3) look = 1;

        class_243 wp = e.method_30950(tick); // interpolated world pos of the anchor
        class_243 cp = cam.method_19326();
        double dist = cp.method_1022(wp);
        boolean inside = dist < r;

        int pre = accentOf(e.technique());
        int foe = accentOf(e.foe());
        // For id 100 this gives 3 * 0.37 = 1.11.
        float seed = (e.method_5628() % 97) * .37f;

        double oa = e.openAge(tick);
        float open = (float) Easing.prog(oa, 0, OPEN_T);
        float grow = look == 0 ? growAt(oa) : 1f;
        if (OPENED.size() > 256) OPENED.clear();
        // one-shot camera shake when a domain opens near a viewer outside it
        if (look == 0 && oa < OPEN_T + 1 && OPENED.add(e.method_5628())
                && !inside && dist < r * 3 && oa < 3.0) {
            PostFx.shake(0.7f, 10);
            PostFx.shock(0.5f, 0.5f, 0.8f, 10);
        }

        float k = 0f, pulse = 0f;
        float scaleR = r * grow; // opening growth: the sphere blooms in
        float shatForm = -1f, collapse = 0f;

        if (look == 1) {
            // cracks spread first, then the shell bursts into shards
            if (da < CRACK_T) {
                // Cracks reach full strength at da = CRACK_T.
                k = (float) Easing.outCubic(da / CRACK_T);
                pulse = (float) Easing.prog(da, 0, CRACK_T);
            } else {
                shatForm = (float) (da - CRACK_T);
                // The shell fades out over da 13..20, and the pulse dies out over da 6..18.
                collapse = (float) Easing.prog(da, CRACK_T + 7, SHATTER_T);
                pulse = (float) (1.0 - Easing.prog(da, CRACK_T, CRACK_T + 12));
                if (da >= SHATTER_T) return;
            }
            shatterFrames++;
        } else if (look == 2) {
            float t = (float) Easing.prog(da, 0, COLLAPSE_T);
            if (t >= 1f) return;
            // the opening growth replayed backwards, plus a final shrink
            scaleR = r * growAt(oa - da) * (1f - 0.4f * (float) Easing.inCubic(t));
            collapse = (float) Easing.inOutSine(t);
            collapseFrames++;
        }
        // clash effects: erosion cracks and tug-of-war veins
        int accent = pre;
        float vein = 0f;
        if (kind == 1 || kind == 2 || kind == 3) {
            float er = e.erosion();
            if (er > 0.001f && look == 0) {
                k = Math.max(k, er);
                pulse = Math.max(pulse, 0.25f + 0.35f * er + 0.1f * class_3532.method_15374((float) (time * 0.35)));
                accent = foe;
                crackFrames++;
            } else if (kind == 3) {
                accent = foe;
            }
            if (kind == 1 && look == 0) {
                vein = 0.12f + 0.76f * class_3532.method_15363((1f - e.tug()) / 2f, 0f, 1f);
                tugFrames++;
            }
            if (look == 0) scaleR *= 1f + 0.004f * class_3532.method_15374((float) (time * 1.9 + seed)); // breathe
        }

        // smooth the vein strength over time so it eases instead of snapping
        double[] vs = VEINS.computeIfAbsent(e.method_5628(), id -> new double[]{0.0, time});
        // The elapsed time is divided by 20 and clamped to [0, 1], so one step can never overshoot
        // the target. A gap of 1 gives dtS 0.05 and moves the value about 30% of the way (1 -
        // e^-0.35). Gaps of 20 or more land almost exactly on the target. On the first frame the
        // stored time equals now, so nothing moves yet.
        double dtS = Math.max(0, Math.min(1, (time - vs[1]) / 20.0));
        vs[0] += (vein - vs[0]) * (1 - Math.exp(-dtS * 7));
        vs[1] = time;
        float veins = (vs[0] < 0.01 && vein == 0f) ? 0f : (float) vs[0];
        // Clearing drops the smoothing state of every anchor at once, so each restarts from 0.
        // This frame's value has already been read above.
        if (VEINS.size() > 64) VEINS.clear();

        frames++;
        BY_TYPE.merge(e.getClass(), 1, Integer::sum);
        // Counters are bumped before this cutoff, so tiny spheres still count as drawn frames.
        if (scaleR < 0.05f) return;

        // with a shader pack (or no shader loaded) fall back to the vanilla
        // entity translucent program and its vertex format
        boolean packed = PostFx.shaderPack() || SHADER == null;
        class_5944 prog = packed ? class_757.method_34540() : SHADER;

        if (!packed) {
            Shaders.set(SHADER, "Time", (float) time);
            Shaders.set(SHADER, "Shape", r, open, collapse, pack);
            Shaders.set(SHADER, "Crack", k, pulse, seed, shatForm >= 0 ? 1f : 0f);
            Shaders.set(SHADER, "CrackCol", red(accent), green(accent), blue(accent));
            Shaders.set(SHADER, "Foe", red(foe), green(foe), blue(foe), veins);
            // camera position relative to the anchor; the ripple only runs just outside the wall
            class_243 local = cp.method_1020(wp);
            // Inside or 1.6 or more beyond the wall the ripple is 0. Otherwise it cycles 0..1
            // every 25 time units.
            float ripple = (inside || dist >= r + 1.6) ? 0f : (float) ((time * 0.04) % 1.0);
            Shaders.set(SHADER, "Ripple", (float) local.field_1352, (float) local.field_1351, (float) local.field_1350, ripple);
        }

        RenderSystem.setShader(() -> prog);
        RenderSystem.setShaderTexture(0, NOISE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // shards show both faces; the whole sphere culls
        if (shatForm >= 0) RenderSystem.disableCull();
        else RenderSystem.enableCull();

        class_287 buf = class_289.method_1348().method_1349();
        // This format must match the branch taken in vertex(): position and colour when packed,
        // otherwise position, uv, colour and normal. Quad mode needs the four vertices per cell
        // that sphere() and shards() emit.
        buf.method_1328(class_293.class_5596.field_27382,
                packed ? class_290.field_1576 : class_290.field_1577);
        // This gives 32/48/64 columns and half as many rows, so 512, 1152 or 2048 quads for the
        // whole sphere.
        int lon = pack == 0 ? 32 : pack == 1 ? 48 : 64;
        int lat = lon / 2;
        if (shatForm >= 0f) shards(buf, m, wp, r, shatForm, lon, lat, pack, packed);
        else sphere(buf, m, scaleR, lon, lat, packed);
        class_286.method_43433(buf.method_1326());
        RenderSystem.enableCull();
        // SHADER is a static program shared by every anchor, so the crack state is zeroed after
        // each draw.
        if (!packed) Shaders.set(SHADER, "Crack", 0f, 0f, 0f, 0f); // leave the shared program clean

        if (look == 1) {
            // flash around the bursting shell
            float flash = (float) (Easing.prog(da, CRACK_T - 5, CRACK_T) * (1.0 - Easing.prog(da, CRACK_T + 2, CRACK_T + 12)));
            if (flash > 0.01f) {
                class_287 g = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
                Draw.billboard(g, m, cam, class_243.field_1353, r * 1.5f, r * 1.5f, 0, 0, 0, 1, 1, Draw.argb(0.5 * flash, pre));
                Draw.billboard(g, m, cam, class_243.field_1353, r * .7f, r * .7f, 0, 0, 0, 1, 1, Draw.argb(.45 * flash, 0xFFFFFF));
                Draw.end();
            }
        }

        // dark ground rings spreading out while the domain opens, seen from outside
        if (look != 1 && oa < 12.0 && !inside) {
            float bloom = (float) Easing.prog(oa, 0, 12.0);
            // The ring radius grows from 2.2r to 3.96r; for r = 10 that is 22 to 39.6.
            float br = r * 2.0f * (float) (1 + 0.8 * Easing.outCubic(bloom)) * 1.1f;
            class_243 cp2 = cam.method_19326();
            m.method_22903();
            // This shift undoes the anchor offset, bringing the origin back to the camera.
            // GroundFx.flat takes world positions together with the camera position.
            m.method_22904(-(wp.field_1352 - cp2.field_1352), -(wp.field_1351 - cp2.field_1351), -(wp.field_1350 - cp2.field_1350));
            // The rings sit 0.95 below the anchor position.
            class_243 ring = new class_243(wp.field_1352, wp.field_1351 - 0.95, wp.field_1350);
            class_287 rv = Draw.glow(Fx.RING, Draw.Blend.ALPHA, true);
            GroundFx.flat(rv, m, ring, cp2, br, seed, Draw.argb(0.75 * (1 - bloom), 0x040406), OPEN_FLOOR, "combat.domainring");
            GroundFx.flat(rv, m, ring, cp2, br * 0.9f, seed + 1, Draw.argb(0.45 * (1 - bloom), 0x0A0A12), OPEN_FLOOR, "combat.domainring");
            Draw.end();
            m.method_22909();
        }

        super.method_3936(e, yaw, tick, m, vcs, light);
    }

    // ground snapping for the opening rings
    static final GroundSnap.Field OPEN_FLOOR = new GroundSnap.Field(1.0, 10, 10.0, GroundSnap.Fluid.STOP, true);
    // ground lookup for the shards: shards that would sit below the floor are skipped
    static final GroundSnap.Field SHARD_FLOOR = new GroundSnap.Field(1.0, 20, 24.0, GroundSnap.Fluid.STOP, true);

    // opening growth: overshoots past 1.0 then springs back, capped at 1.2
    private static float growAt(double s) {
        // The result is clamped to [0, 1.2], so the outBack overshoot never exceeds 20%.
        return (float) class_3532.method_15350(Easing.outBack(Easing.prog(s, 0, OPEN_T), 1.7), 0.0, 1.2);
    }

    private static float red(int rgb) {
        return ((rgb >> 16) & 0xFF) / 255f;
    }

    private static float green(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255f;
    }

    private static float blue(int rgb) {
        return (rgb & 0xFF) / 255f;
    }

    // unit direction of grid point (i, j) on a lon x lat sphere grid
    private static Vector3f dir(int i, int j, int lon, int lat) {
        double theta = Math.PI * 2 * i / lon;
        double phi = Math.PI * j / lat;
        return new Vector3f((float) (Math.sin(phi) * Math.cos(theta)),
                (float) Math.cos(phi),
                (float) (Math.sin(phi) * Math.sin(theta)));
    }

    // pack format: position + colour; own format: position, uv, colour and normal
    private static void vertex(class_287 buf, Matrix4f matrix, Vector3f p, float radius,
                               Vector3f n, float u, float v, boolean packed) {
        if (packed) {
            // The packed path writes a flat near-black opaque colour with no uv or normal.
            buf.method_22918(matrix, p.x * radius, p.y * radius, p.z * radius).method_1336(3, 3, 4, 255).method_1344();
        } else {
            buf.method_22918(matrix, p.x * radius, p.y * radius, p.z * radius).method_22913(u, v).method_1336(255, 255, 255, 255).method_22914(n.x, n.y, n.z).method_1344();
        }
    }

    private static void sphere(class_287 buf, class_4587 m, float r, int lon, int lat, boolean packed) {
        Matrix4f matrix4f = m.method_23760().method_23761();
        // One extra column and row let i + 1 and j + 1 reach the edges. Column lon points the same
        // way as column 0 but carries u = 1.
        Vector3f[][] d = new Vector3f[lon + 1][lat + 1];
        for (int i = 0; i <= lon; i++)
            for (int j = 0; j <= lat; j++) d[i][j] = dir(i, j, lon, lat);
        for (int i = 0; i < lon; i++) for (int j = 0; j < lat; j++) {
            vertex(buf, matrix4f, d[i][j], r, d[i][j], (float) i / lon, (float) j / lat, packed);
            vertex(buf, matrix4f, d[i + 1][j], r, d[i + 1][j], (float) (i + 1) / lon, (float) j / lat, packed);
            vertex(buf, matrix4f, d[i + 1][j + 1], r, d[i + 1][j + 1], (float) (i + 1) / lon, (float) (j + 1) / lat, packed);
            vertex(buf, matrix4f, d[i][j + 1], r, d[i][j + 1], (float) i / lon, (float) (j + 1) / lat, packed);
        }
    }

    // ====================== shatter: radial domain shards ================

    // fixed seed so the shard spins are the same every run
    private static final class_5819 SPIN_R = class_5819.method_43049(1234L);
    // per-shard spin: axis and rate
    private static final float[][] SPIN = new float[2048][4];

    static {
        for (float[] s : SPIN) {
            s[0] = SPIN_R.method_43057() - .5f; s[1] = SPIN_R.method_43057() - .5f; s[2] = SPIN_R.method_43057() - .5f; // axis
            s[3] = .6f + SPIN_R.method_43057() * .8f; // spin rate
        }
    }

    // grid direction with a small hashed jitter; the poles stay exact
    private static Vector3f jdir(int i, int j, int lon, int lat) {
        if (j <= 0 || j >= lat) return dir(i, j, lon, lat);
        // Wrapping i makes column lon hash like column 0, so corners on the seam match across
        // shards. The jitter depends only on (i, j), so neighbouring cells share their jittered
        // corners.
        i = Math.floorMod(i, lon);
        float ua = hash(i * 73 + j * 151), va = hash(i * 197 + j * 89 + 11);
        double theta = Math.PI * 2 * (i + (ua - .5) * .8) / lon;
        double phi = Math.PI * (j + (va - .5) * .8) / lat;
        return new Vector3f((float) (Math.sin(phi) * Math.cos(theta)),
                (float) Math.cos(phi), (float) (Math.sin(phi) * Math.sin(theta)));
    }

    // integer hash to [0, 1)
    private static float hash(int n) {
        n = (n << 13) ^ n;
        // The mask keeps the overflowed product non-negative, and dividing by 2^31 maps it into
        // [0, 1).
        return (((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff) / 2147483648f);
    }

    @Environment(EnvType.CLIENT)
    private record Split(int[][] shardOf, Vector3f[] centre, int[][] cells) {
    }

    private static final Map<Long, Split> SPLITS = new HashMap<>();

    // splits the sphere's grid cells into n shards around jittered seed
    // directions (nearest seed wins), cached by grid size and shard count
    private static Split split(int lon, int lat, int n) {
        // Cache key for lon 48, lat 24, n 110 is 4,824,110. It stays unique only while lat < 100
        // and n < 1000; current values are at most 32 and 170.
        return SPLITS.computeIfAbsent(lon * 100000L + lat * 1000L + n, key -> {
            Vector3f[] seeds = new Vector3f[n];
            for (int s = 0; s < n; s++) { // Fibonacci lattice + jitter
                // The y values step evenly from near 1 to near -1. 2.39996 rad is the golden
                // angle, so successive seeds spread around the sphere.
                double yy = 1.0 - 2.0 * (s + .5) / n, rr = Math.sqrt(1 - yy * yy);
                double ang = s * 2.39996 + hash(s * 31) * .9;
                seeds[s] = new Vector3f((float) (Math.cos(ang) * rr), (float) yy, (float) (Math.sin(ang) * rr));
                // Each axis is nudged by at most ±0.125 before renormalizing.
                seeds[s].add((hash(s * 7 + 1) - .5f) * .25f, (hash(s * 7 + 2) - .5f) * .25f, (hash(s * 7 + 3) - .5f) * .25f).normalize();
            }
            int[][] shardOf = new int[lon][lat];
            int[] count = new int[n];
            Vector3f[] mean = new Vector3f[n];
            for (int s = 0; s < n; s++) mean[s] = new Vector3f();
            for (int i = 0; i < lon; i++) for (int j = 0; j < lat; j++) {
                // With the grid doubled and odd indices, this lands halfway into cell (i, j). For
                // i = 0 that is theta = pi / lon.
                Vector3f c = dir(2 * i + 1, 2 * j + 1, lon * 2, lat * 2); // cell centre
                // -2 is below any dot product of unit vectors, so the first seed always takes the
                // lead.
                int best = 0; float bd = -2;
                for (int s = 0; s < n; s++) {
                    float d = c.dot(seeds[s]);
                    if (d > bd) {
                        bd = d;
                        best = s;
                    }
                }
                shardOf[i][j] = best;
                count[best]++;
                mean[best].add(c);
            }
            Vector3f[] centre = new Vector3f[n];
            int[][] cells = new int[n][];
            int[] fill = new int[n];
            for (int s = 0; s < n; s++) {
                // A shard with no cells keeps its seed direction as its centre, which avoids
                // normalizing a zero vector.
                centre[s] = count[s] > 0 ? new Vector3f(mean[s]).normalize() : new Vector3f(seeds[s]);
                // Cells are stored flat as (i, j) pairs, hence twice the count. A shard that won
                // no cell gets an empty array and is skipped when drawn.
                cells[s] = new int[count[s] * 2];
            }
            for (int i = 0; i < lon; i++) for (int j = 0; j < lat; j++) {
                int s = shardOf[i][j];
                cells[s][fill[s]++] = i;
                cells[s][fill[s]++] = j;
            }
            return new Split(shardOf, centre, cells);
        });
    }

    private static void shards(class_287 buf, class_4587 m, class_243 wp, float r, float t, int lon, int lat, int sphereDensity, boolean packed) {
        Split sp = split(lon, lat, sphereDensity == 0 ? 40 : sphereDensity == 1 ? 110 : 170);
        // t counts from the burst, so this shrink runs between t 6 and 13, scaling each shard to
        // 0.65 of its size around its centre.
        float cage = 1f - (float) Easing.prog(t, CRACK_T, CRACK_T + 7) * 0.35f; // shards shrink toward their centres
        // Pulling corners toward the centre goes from 1.5% to 7.5% over t 0..5, which opens the
        // gaps.
        float rim = 0.015f + 0.06f * (float) Easing.prog(t, 0, OPEN_T); // gaps between shards widen

        for (int s = 0; s < sp.centre().length; s++) {
            int[] cell = sp.cells()[s];
            if (cell.length == 0) continue;
            Vector3f c = sp.centre()[s];
            // skip shards that would sit below the ground under them
            double groundY = GroundFx.y(SHARD_FLOOR, wp.field_1352 + c.x * r, wp.field_1351 + 2.0, wp.field_1350 + c.z * r);
            // When no ground is found (NaN), shards more than 1.4 below the anchor centre are
            // skipped instead.
            if (Double.isNaN(groundY) ? c.y * r < -1.4f : wp.field_1351 + c.y * r < groundY - 0.4) continue;
            // The index wraps at 2048. For s up to 170, s * 37 reaches 6290, so some shards share
            // a spin.
            float[] spin = SPIN[(s * 37) % SPIN.length];
            float out = 0.25f + t * 0.42f * spin[3] + t * t * 0.006f;
            m.method_22903();
            // The steps run in order: push outward, rotate, then move back by c * r. Swapping them
            // would spin shards around the anchor instead of around themselves.
            m.method_46416(c.x * (r + out), c.y * (r + out) + t * 0.12f * spin[3] - t * t * 0.018f, c.z * (r + out));
            m.method_22907(new Quaternionf().rotateAxis(0.06f + t * 0.09f * spin[3], new Vector3f(spin[0], spin[1], spin[2]).normalize()));
            m.method_46416(-c.x * r, -c.y * r, -c.z * r); // spin about the shard's own centre
            Matrix4f mat = m.method_23760().method_23761();
            // one quad per cell owned by this shard
            for (int c2 = 0; c2 < cell.length; c2 += 2) {
                int i = cell[c2], j = cell[c2 + 1];
                for (int[] ij : new int[][]{{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}})
                    vertex(buf, mat, jdir(ij[0], ij[1], lon, lat).lerp(c, rim).mul(cage).add(new Vector3f(c).mul(1f - cage)), r, c, 0.5f, 0.5f, packed);
            }
            m.method_22909();
        }
    }
}
