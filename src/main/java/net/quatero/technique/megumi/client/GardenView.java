package net.quatero.technique.megumi.client;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.DomainAir;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.megumi.GardenAnchorEntity;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_5944;

/**
 * Client side of the garden domain: the ink floor conformed to a local height
 * grid, the opening wave, the forest ring, the sink legs, the phantoms (through
 * {@link GardenPhantoms}), and the domain air and post effects.
 */
@Environment(EnvType.CLIENT)
public final class GardenView {
    private GardenView() {}

    /** Entity ids of garden anchors seen by the client. */
    static final Set<Integer> ANCHORS = new HashSet<>();
    /** Floor shader; when absent or under a shader pack the pooled ShadowFx floor is drawn instead. */
    public static class_5944 FLOOR;

    public static final int SKY_TOP = 329231;
    public static final int SKY_HORIZON = 3028336;
    public static final int SKY_BOTTOM = 1711684;
    public static final int FOG = 2501730;
    public static final int GRADE = 1777744;
    static final float GRADE_AMT = 0.2F;
    static final double OPEN_TICKS = 20.0;
    static final double CLOSE_TICKS = 12.0;
    static final double SINK_DEPTH = 0.35;
    private static final class_5819 R = class_5819.method_43047();

    static int quality() {
        return PostFx.quality();
    }

    static double now() {
        return ClientState.now();
    }

    /** Local copy of one anchor's state plus its height grid. */
    @Environment(EnvType.CLIENT)
    static final class Garden {
        final int id;
        final long seed;
        net.minecraft.class_243 center;
        float radius;
        boolean closed;
        double age;       // last synced anchor age
        double endAt = -1; // client time the anchor vanished, -1 while alive
        // Height grid: heights[0] holds gridN, point (i, j) sits at 1 + i * (gridN + 1) + j.
        float[] heights;
        int gridN;        // grid resolution the arrays were built for
        double gridRadius;
        double originX;    // world x of grid index 0
        double originZ;    // world z of grid index 0
        double cell;
        double centerY = Double.NaN; // ground height under the centre
        GroundSnap.Field field;     // downward ground scan used per grid point
        int[] order;                // grid indices outward from centre (parents before children)
        int[] parent;
        boolean[] known;            // whether the point has been sampled
        long heightsTick = Long.MIN_VALUE;
        /** Phantom slots of this garden. */
        final GardenPhantoms.Slots slots = new GardenPhantoms.Slots();

        Garden(int id) {
            this.id = id;
            // The long literal keeps the product from overflowing int for large ids.
            this.seed = id * 7919L + 17;
        }

        double localTime(float td) {
            // Once the anchor has vanished, time freezes at the last synced age and no partial
            // tick is added.
            return endAt < 0 ? age + td : age;
        }
        double open(float td) {
            // Example: age 10 of 20 gives t 0.5 and an opening of 0.75.
            double t = class_3532.method_15350(localTime(td) / OPEN_TICKS, 0.0, 1.0);
            return 1.0 - Math.pow(1.0 - t, 2.0); // ease-out
        }
        double close() {
            // Stays 1 while the anchor lives, then falls linearly to 0 over CLOSE_TICKS. Six ticks
            // after the anchor vanishes it is 0.5.
            return endAt < 0 ? 1.0 : 1.0 - class_3532.method_15350(
                    (now() - endAt) / CLOSE_TICKS, 0.0, 1.0);
        }

        /** The floor height at a world (x,z), bilinear over the grid. */
        double groundAt(double wx, double wz) {
            if (heights == null) return Double.isNaN(centerY) ? center.field_1351 : centerY;
            // Clamped just under gridN so ci + 1 still indexes the last row. With gridN 40, a
            // point past the edge gives fx 39.9999, ci 39 and corners 39 and 40 of the 41 per
            // side.
            double fx = class_3532.method_15350((wx - originX) / cell, 0, gridN - 1e-4);
            double fz = class_3532.method_15350((wz - originZ) / cell, 0, gridN - 1e-4);
            int ci = (int) fx, cj = (int) fz;
            double u = fx - ci, v = fz - cj; // grid index stride is gridN + 1
            double[] h = {heights[1 + ci * (gridN + 1) + cj], heights[1 + (ci + 1) * (gridN + 1) + cj],
                    heights[1 + ci * (gridN + 1) + cj + 1], heights[1 + (ci + 1) * (gridN + 1) + cj + 1]};
            double[] w = {(1 - u) * (1 - v), u * (1 - v), (1 - u) * v, u * v};
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY; // the corners' range
            double num = 0, den = 0, bw = -1, best = Double.NaN;
            // NaN corners are left out and the rest are renormalised by den. If all four are NaN,
            // best stays NaN and callers skip the point.
            for (int k = 0; k < 4; k++) if (!Double.isNaN(h[k])) {
                lo = Math.min(lo, h[k]);
                hi = Math.max(hi, h[k]);
                num += w[k] * h[k];
                den += w[k];
                if (w[k] > bw) {
                    bw = w[k];
                    best = h[k];
                }
            }
            // Corners spanning a step would average into a height between the
            // two levels — take the dominant corner instead.
            return den <= 0 || hi - lo > 0.6 || den <= 1e-6 ? best : num / den;
        }
    }

    static final Map<Integer, Garden> GARDENS = new HashMap<>();
    /**
     * States are 0 released, 1 held and 2 sinking. releaseTime stays -1 until release, and hadSunk
     * is 1 or 0.
     */
    static final Map<Integer, double[]> SINK = new HashMap<>(); // id → {state, sinkStart, releaseTime, hadSunk}

    static void clear() {
        ANCHORS.clear();
        GARDENS.clear();
        SINK.clear();
        GardenPhantoms.clearCache();
    }

    /** Drops all gardens and sink entries so floors are rebuilt from scratch. */
    static void forgetFloors() {
        GARDENS.clear();
        SINK.clear();
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    /** Copies live anchor state into GARDENS and expires gardens whose anchor is gone. */
    static void sync() {
        var mc = class_310.method_1551();
        // Without a world, gardens go at once with no closing fade. ANCHORS and SINK are left as
        // they are.
        if (mc.field_1687 == null) {
            GARDENS.clear();
            return;
        }
        for (int id : ANCHORS) {
            if (!(mc.field_1687.method_8469(id) instanceof GardenAnchorEntity a)) continue;
            // Seeing the anchor again clears endAt, so a garden that briefly lost its entity keeps
            // its grid.
            Garden g = GARDENS.computeIfAbsent(id, Garden::new);
            g.center = a.method_19538();
            g.radius = a.radius();
            g.closed = a.closed();
            g.age = a.field_6012;
            g.endAt = -1;
        }
        var it = GARDENS.values().iterator();
        while (it.hasNext()) {
            Garden g = it.next();
            boolean alive = ANCHORS.contains(g.id)
                    && mc.field_1687.method_8469(g.id) instanceof GardenAnchorEntity;
            // A vanished garden lingers CLOSE_TICKS so close() can fade it to zero before removal.
            if (!alive && g.endAt < 0) g.endAt = now();
            if (!alive && now() - g.endAt > CLOSE_TICKS) it.remove();
        }
        ANCHORS.removeIf(id -> !(mc.field_1687.method_8469(id) instanceof GardenAnchorEntity));
    }

    // ── Height field ────────────────────────────────────────────────────────────

    /**
     * Builds the garden's height grid on first use or a resolution change, then
     * samples it at most once per client tick, outward from the centre, each
     * point starting from its parent's height.
     */
    static void heights(net.minecraft.class_638 w, Garden g, int n, double reach) {
        int side = n + 1;
        // Rebuild the grid layout only when it is missing or the resolution changed.
        if (g.heights == null || g.gridN != n || g.field == null) {
            g.gridN = n;
            // The grid reaches 2.2 past the radius, which covers the tree ring (up to radius +
            // 0.4) and the leg range (radius + 1).
            g.gridRadius = g.radius + 2.2;
            g.cell = 2.0 * g.gridRadius / n;
            // The origin snaps to a world lattice of cell size, offset by half a cell, so grid
            // points land on fixed world spots. Example: radius 10 and n 40 give gridRadius 12.2
            // and cell 0.61.
            g.originX = (Math.floor((g.center.field_1352 - g.gridRadius) / g.cell) + 0.5) * g.cell;
            g.originZ = (Math.floor((g.center.field_1350 - g.gridRadius) / g.cell) + 0.5) * g.cell;
            g.field = new GroundSnap.Field(g.cell, 100, 8.0, GroundSnap.Fluid.STOP, true);
            g.heights = new float[1 + side * side];
            Arrays.fill(g.heights, Float.NaN);
            g.heights[0] = n; // slot 0 stores the grid size
            g.known = new boolean[side * side];
            // Expanding-front order: by Chebyshev distance from the centre
            // cell, so every parent is sampled before its children.
            int cx = class_3532.method_15340((int) Math.round((g.center.field_1352 - g.originX) / g.cell), 0, n);
            int cz = class_3532.method_15340((int) Math.round((g.center.field_1350 - g.originZ) / g.cell), 0, n);
            Integer[] ord = new Integer[side * side];
            for (int i = 0; i < ord.length; i++) ord[i] = i;
            java.util.Arrays.sort(ord, (p, q) -> Integer.compare(
                    Math.max(Math.abs(p / side - cx), Math.abs(p % side - cz)),
                    Math.max(Math.abs(q / side - cx), Math.abs(q % side - cz))));
            g.order = new int[side * side];
            g.parent = new int[side * side];
            for (int k = 0; k < ord.length; k++) {
                int idx = ord[k], gx = idx / side, gz = idx % side;
                g.order[k] = idx;
                // The parent is the neighbour one step toward the centre on each axis, so its
                // Chebyshev distance is one less and the order places it earlier. The centre point
                // is its own parent.
                g.parent[idx] = (gx - Integer.signum(gx - cx)) * side + (gz - Integer.signum(gz - cz));
            }
            g.heightsTick = Long.MIN_VALUE; // force a sample below
        }
        long tick = GroundFx.tick();
        if (tick == g.heightsTick) return; // sample at most once per tick
        g.heightsTick = tick;
        // Ground under the centre; a domain floor there takes precedence.
        double dom = GroundFx.domainFloor(g.center.field_1352, g.center.field_1350);
        g.centerY = dom != Double.POSITIVE_INFINITY ? dom
                : GroundSnap.y(w, g.center.field_1352, g.center.field_1351 + 0.5,
                        g.center.field_1350, 16, GroundSnap.Fluid.STOP, true);
        // Sample unknown points within reach, and refresh known ones on a
        // rotating one-in-ten phase per tick.
        double rim = reach + 2.0 * g.cell;
        for (int k : g.order) {
            int gx = k / side, gz = k % side;
            double wx = g.originX + gx * g.cell, wz = g.originZ + gz * g.cell;
            // Points beyond rim are neither sampled nor marked known. They keep NaN until the
            // reach grows with the opening.
            if (Math.hypot(wx - g.center.field_1352, wz - g.center.field_1350) > rim) continue;
            if (g.known[k] && (k + tick) % 10 != 0) continue;
            int pi = g.parent[k];
            double yp = pi == k ? g.centerY : g.heights[1 + pi];
            // A NaN parent leaves its child NaN, so ground is followed outward only through
            // connected points. Children scan from 1.5 above their parent so a rise of a step is
            // still found. The centre scans from centreY itself.
            double y = Double.isNaN(yp) ? Double.NaN
                    : pi == k ? sample(w, g, wx, yp, wz, tick) : sample(w, g, wx, yp + 1.5, wz, tick);
            g.heights[1 + k] = (float) y; // NaN marks a point without ground; its tiles are skipped
            g.known[k] = true;
        }
    }

    /** Ground height at one grid point near {@code yRef}; a domain floor at (x, z)
     *  takes precedence and gives NaN when it lies out of range. */
    private static double sample(net.minecraft.class_638 w, Garden g, double x, double yRef, double z, long tick) {
        double dom = GroundFx.domainFloor(x, z);
        if (dom != Double.POSITIVE_INFINITY)
            return Double.isNaN(dom) ? Double.NaN
                    : (dom <= yRef + 0.8 && dom >= yRef - g.field.maxDepth ? dom : Double.NaN);
        return g.field.y(w, x, yRef, z, tick);
    }

    // ── Render ─────────────────────────────────────────────────────────────────

    static void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam,
                              net.minecraft.class_243 cp, float td) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        sync();
        if (GARDENS.isEmpty()) return;
        // Quality sets the grid resolution, and a change of resolution rebuilds the height grid.
        int sides = quality() == 2 ? 72 : quality() == 1 ? 56 : 40;
        for (Garden g : GARDENS.values()) {
            double age = g.localTime(td), open = g.open(td), close = g.close();
            float rad = (float) (g.radius * open);
            // Only points within the opened radius plus 2 are sampled, so the sampled area grows
            // with the opening.
            heights(mc.field_1687, g, sides, rad + 2.0);
            floor(ms, cp, g, age, rad, close);
            var ml = net.minecraft.class_757.method_34543();
            var sub = Draw.begin(ml, ShadowRise.INKBOX, Draw.Blend.ALPHA, true, true);
            var pose = ms.method_23760().method_23761();
            // The wave runs only while the anchor is alive and until 3 ticks past the opening.
            if (age < OPEN_TICKS + 3.0 && g.endAt < 0)
                wave(sub, pose, cp, g, age, open);
            if (!g.closed)
                forest(sub, pose, cp, g, age, rad, close);
            legs(sub, pose, cp, g, td);
            Draw.end();
            if (!g.closed)
                GardenPhantoms.render(ms, cp, td, g, age, close);
        }
    }

    // ── The floor ──────────────────────────────────────────────────────────────

    static void floor(net.minecraft.class_4587 ms, net.minecraft.class_243 cp,
                              Garden g, double age, float rad, double close) {
        int n = g.gridN;
        double cell = 2.0 * g.gridRadius / n;
        var pose = ms.method_23760().method_23761();
        // Under a shader pack, or without the floor shader, the tiles go
        // through the shared ShadowFx pool draw.
        boolean pooled = PostFx.shaderPack() || FLOOR == null;
        int flow;
        class_287 buf;
        if (pooled) {
            buf = ShadowFx.beginPool();
        } else {
            // The floor shader path: uniforms for time, quality, shape and eye.
            flow = quality();
            Shaders.set(FLOOR, "Time", (float) (now() / 20.0));
            Shaders.set(FLOOR, "Flow", flow == 0 ? 0f : 1f);
            Shaders.set(FLOOR, "Gloss", flow == 2 ? 1f : 0f);
            Shaders.set(FLOOR, "Shape", g.radius, rad,
                    (float) (g.seed % 97 / 97.0), 1f);
            Shaders.set(FLOOR, "Eye", (float) (cp.field_1352 - g.center.field_1352),
                    (float) (cp.field_1351 - (Double.isNaN(g.centerY) ? g.center.field_1351 : g.centerY)),
                    (float) (cp.field_1350 - g.center.field_1350));
            // Sky colour the floor reflects: the world sky blended toward the
            // domain horizon, or the dimmed horizon when the garden is closed.
            var sky = class_310.method_1551().field_1687.method_23777(cp, 0f);
            // The world sky is tinted toward blue before the blend. lastAir is the value last
            // stored by domainAir.
            sky = sky.method_18805(0.55, 0.62, 1.0);
            var rgb = new net.minecraft.class_243(DomainSkyRgb.r(SKY_HORIZON),
                    DomainSkyRgb.g(SKY_HORIZON), DomainSkyRgb.b(SKY_HORIZON));
            var skyCol = g.closed ? rgb.method_1021(0.6) : sky.method_35590(rgb, lastAir);
            Shaders.set(FLOOR, "SkyCol", (float) skyCol.field_1352, (float) skyCol.field_1351, (float) skyCol.field_1350);
            Shaders.set(FLOOR, "Fade", (float) close);
            victims(g);
            buf = Draw.begin(FLOOR, ShadowFx.POOL_TEX, Draw.Blend.ALPHA, true, false);
        }
        double eyeLimit = rad + 2.0; // tiles beyond the front plus this margin are skipped
        boolean audit = net.quatero.jujutsu.GroundSnap.Audit.on;
        for (int gx = 0; gx < n; gx++)
            for (int gz = 0; gz < n; gz++) {
                int[][] c = {{gx, gz}, {gx + 1, gz}, {gx + 1, gz + 1}, {gx, gz + 1}};
                double[][] p = new double[4][3];
                boolean near = false, hole = false;
                float[] fall = new float[4];
                for (int i = 0; i < 4; i++) {
                    double wx = g.originX + c[i][0] * cell, wz = g.originZ + c[i][1] * cell;
                    double d = Math.hypot(wx - g.center.field_1352, wz - g.center.field_1350);
                    // A tile is drawn when any corner lies within rad + 2 plus one cell of the
                    // centre. The fall fade hides what lies past the front, reaching half at 0.75
                    // behind it.
                    if (d < eyeLimit + cell) near = true;
                    fall[i] = (float) class_3532.method_15350((rad - d) / 1.5, 0.0, 1.0); // fades in over 1.5 blocks behind the front
                    double y = g.heights[1 + c[i][0] * (n + 1) + c[i][1]];
                    if (Double.isNaN(y)) hole = true;
                    p[i][0] = wx;
                    p[i][1] = y;
                    p[i][2] = wz;
                }
                if (!near) continue;
                if (hole) continue;
                // Tiles across a height step are skipped.
                if (GroundFx.step(p[0][1], p[1][1], p[2][1], p[3][1])) continue;
                for (int i = 0; i < 4; i++) p[i][1] += 0.02; // just above the ground
                if (audit && fall[0] > 0f) {
                    // Marks report the ground height, so the 0.02 lift is taken off again.
                    GroundFx.mark("megumi.garden", p[0][0], p[0][1] - 0.02, p[0][2]);
                    GroundFx.mark("megumi.garden", p[2][0], p[2][1] - 0.02, p[2][2]);
                }
                for (int i = 0; i < 4; i++) {
                    float x = (float) (p[i][0] - cp.field_1352), y = (float) (p[i][1] - cp.field_1351),
                            z = (float) (p[i][2] - cp.field_1350);
                    if (pooled)
                        Draw.vtx(buf, pose, x, y, z,
                                (float) p[i][0] / 8.0F, (float) p[i][2] / 8.0F,
                                Draw.argb(0.9 * fall[i] * close, 0xFFFFFF));
                    else
                        Draw.vtx(buf, pose, x, y, z, (float) (p[i][0] - g.center.field_1352),
                                (float) (p[i][2] - g.center.field_1350), 0xFFFFFFFF);
                }
            }
        Draw.end();
        floorDraws++;
        // Pooled path: a glowing rim around the garden.
        if (pooled && !Double.isNaN(g.centerY)) {
            var rimBuf = Draw.glow(ShadowFx.RIM, Draw.Blend.ADD, true);
            ms.method_22903();
            ms.method_22904(0, 0.04, 0);
            ShadowFx.flat(rimBuf, ms, new net.minecraft.class_243(g.center.field_1352, g.centerY, g.center.field_1350),
                    cp, rad * 2.1f, (float) (age * 0.004), Draw.argb(0.55 * close, 0x2A2F6B), "megumi.garden", g.radius * 2.1f);
            ms.method_22909();
            Draw.end();
        }
    }

    /** Splits a packed 0xRRGGBB colour into float channels. */
    @Environment(EnvType.CLIENT)
    static final class DomainSkyRgb {
        static float r(int c) { return (c >> 16 & 0xFF) / 255f; }
        static float g(int c) { return (c >> 8 & 0xFF) / 255f; }
        static float b(int c) { return (c & 0xFF) / 255f; }
    }

    /**
     * Uploads the up to 8 nearest sinking entities inside the garden to the
     * floor shader as {dx, dz, weight, sink progress}.
     */
    static void victims(Garden g) {
        var mc = class_310.method_1551();
        java.util.List<double[]> near = new java.util.ArrayList<>();
        double now = now();
        for (var en : SINK.entrySet()) {
            var e = mc.field_1687.method_8469(en.getKey());
            if (e == null) continue;
            double dx = e.method_23317() - g.center.field_1352, dz = e.method_23321() - g.center.field_1350;
            if (dx * dx + dz * dz > (g.radius + 1f) * (g.radius + 1f)) continue;
            double[] s = en.getValue();
            // Held entities weigh fully, sinking ones 0.7, released ones fade
            // over 10 ticks.
            double w = s[0] == 1 ? 1.0 : s[0] == 2.0 ? 0.7
                    : 0.6 * (1 - class_3532.method_15350((now - s[2]) / 10.0, 0, 1));
            double k = sinkK(s, now);
            // Entries with neither weight nor sink progress take no slot.
            if (!(w <= 0.01 && k <= 0.01))
                near.add(new double[] {dx, dz, w, k,
                        e.method_5707(mc.field_1773.method_19418().method_19326())});
        }
        // Nearest to the camera first, so the 8 shader slots go to the entities closest to the
        // viewer.
        near.sort(Comparator.comparingDouble(v -> v[4]));
        lastVictims = Math.min(8, near.size());
        // All 8 slots are written on every call. Unused ones are zeroed so no earlier entity
        // lingers in the shader.
        for (int i = 0; i < 8; i++) {
            double[] s = i < near.size() ? near.get(i) : null;
            Shaders.set(FLOOR, "Vic" + i, s == null ? 0f : (float) s[0],
                    s == null ? 0f : (float) s[1], s == null ? 0f : (float) s[2],
                    s == null ? 0f : (float) s[3]);
        }
    }

    /** Sink progress 0..1 of a SINK entry: eased in over 8 ticks while sinking,
     *  faded out over 6 ticks after release. */
    static double sinkK(double[] s, double now) {
        // Example: 4 ticks into a sink gives t 0.5 and 1 - 0.5³ = 0.875. Held entries (state 1)
        // stay at 0.
        if (s[0] == 2) return 1.0 - Math.pow(1.0 - class_3532.method_15350((now - s[1]) / 8.0, 0, 1), 3.0);
        if (s[0] == 0 && s[2] >= 0) // released: fade out, only if it had sunk
            return Math.max(0.0, 1.0 - (now - s[2]) / 6.0) * (s[3] > 0 ? 1 : 0);
        return 0.0;
    }

    // ── The opening wave ────────────────────────────────────────────────────────

    static void wave(class_287 buf, org.joml.Matrix4f pose, net.minecraft.class_243 cp,
                     Garden g, double age, double open) {
        double r = g.radius * open;
        double rise = class_3532.method_15350(age / 1.5, 0, 1) * (1.0 - Math.pow(open, 3)) // emerges early
                * (1.0 - class_3532.method_15350((age - OPEN_TICKS) / 3.0, 0, 1)); // gone 3 ticks after opening
        if (rise < 0.02 || r < 0.5) return;
        int segs = 56;
        // Each segment is 8% longer than its share of the ring. Example: r 10 gives a ring of
        // radius 9.65 and about 1.17 per segment.
        double arc = 2.0 * Math.PI * Math.max(0.3, r - 0.35) / segs * 1.08;
        for (int i = 0; i < segs; i++) {
            double a = Math.PI * 2.0 * (i + 0.5) / segs;
            net.minecraft.class_243 out = new net.minecraft.class_243(Math.cos(a), 0, Math.sin(a));
            net.minecraft.class_243 tan = new net.minecraft.class_243(-Math.sin(a), 0, Math.cos(a));
            double wx = g.center.field_1352 + out.field_1352 * Math.max(0.3, r - 0.35);
            double wz = g.center.field_1350 + out.field_1350 * Math.max(0.3, r - 0.35);
            double gy = g.groundAt(wx, wz);
            if (Double.isNaN(gy)) continue;
            double h = 0.4 * rise * (0.8 + 0.2 * Math.sin(a * 5.0 + age * 0.6)); // an uneven rim
            // The wall segment, slightly wider than its share of the ring so
            // neighbours overlap.
            net.minecraft.class_243 bb = new net.minecraft.class_243(wx, gy, wz).method_1020(cp);
            ShadowRise.box(buf, pose, bb.method_1031(0, 0.5 * h - 0.02, 0),
                    tan.method_1021(arc * 0.5), new net.minecraft.class_243(0, 0.5 * h, 0), out.method_1021(0.30));
            // A thinner lip on top, set outward.
            double ch = h * 0.35;
            ShadowRise.box(buf, pose, bb.method_1019(out.method_1021(0.22)).method_1031(0, h - ch / 2, 0),
                    tan.method_1021(arc * 0.9 * 0.5), new net.minecraft.class_243(0, ch / 2, 0), out.method_1021(0.16));
        }
        waveFrames++;
    }

    // ── The forest ring ─────────────────────────────────────────────────────────

    static void forest(class_287 buf, org.joml.Matrix4f pose, net.minecraft.class_243 cp,
                       Garden g, double age, float rad, double close) {
        int quality = quality();
        int trees = quality == 2 ? 48 : quality == 1 ? 28 : 12;
        int depth = quality == 2 ? 8 : quality == 1 ? 6 : 4;
        // Seeded from the garden, so the same ring returns each frame. The tree count depends on
        // quality, so a change of quality lays the ring out anew.
        net.minecraft.class_5819 rng = net.minecraft.class_5819.method_43049(g.seed);
        int chains = 0;
        double now = now();
        for (int i = 0; i < trees; i++) {
            // All seven random draws for a tree come before any skip, so the seeded sequence stays
            // aligned and every tree keeps its place and shape from frame to frame, whichever
            // trees are hidden. New draws must stay above the first continue. Trees stand between
            // 0.6 inside and 0.4 outside the radius.
            double a = Math.PI * 2.0 * (i + rng.method_43058() * 0.8) / trees;
            double dist = g.radius + (rng.method_43058() - 0.6);
            double len = 0.6 + 2.4 * Math.pow(rng.method_43058(), 1.5); // mostly short
            double lean = -0.10 + rng.method_43058() * 0.55; // mostly outward
            double bottom = -(4.0 + rng.method_43058() * 12.0);
            double spd = 0.04 + rng.method_43058() * 0.04;
            double ph = rng.method_43058() * 6.28;
            // Trees start to grow when the front comes within 2 blocks of them and finish 2.5
            // blocks later, eased out. Example: dist 10 and rad 9 give 0.4 and 1 - 0.6³ = 0.784.
            double streak = 1.0 - Math.pow(1.0 - class_3532.method_15350((rad - (dist - 2.0)) / 2.5, 0, 1), 3.0);
            double grow = streak * close;
            if (grow < 0.02) continue;
            net.minecraft.class_243 ax = new net.minecraft.class_243(Math.cos(a), 0, Math.sin(a));
            net.minecraft.class_243 tan = new net.minecraft.class_243(-Math.sin(a), 0, Math.cos(a));
            double wx = g.center.field_1352 + ax.field_1352 * dist;
            double wz = g.center.field_1350 + ax.field_1350 * dist;
            double gy = g.groundAt(wx, wz);
            if (Double.isNaN(gy)) continue;
            net.minecraft.class_243 base = new net.minecraft.class_243(wx, gy - 0.05, wz).method_1020(cp);
            double sway = Math.sin(now * spd + ph);
            net.minecraft.class_243 dir = new net.minecraft.class_243(0, 1, 0).method_1019(ax.method_1021(lean))
                    .method_1019(tan.method_1021(sway * 0.10));
            boolean grew = ShadowRise.chain(buf, pose, base, dir, depth, len / depth,
                    0.20 + len * 0.07, 0.04, bottom + Math.sin(now * spd * 1.3 + ph) * 5.0, grow);
            if (grew) chains++;
        }
        forestChains = chains;
    }

    // ── The sink legs ───────────────────────────────────────────────────────────

    public static int forestChains, waveFrames, legChains;

    static void legs(class_287 buf, org.joml.Matrix4f pose, net.minecraft.class_243 cp,
                     Garden g, float td) {
        var mc = class_310.method_1551();
        double now = now();
        int legs = 0;
        for (var en : SINK.entrySet()) {
            double k = sinkK(en.getValue(), now);
            if (k < 0.02) continue;
            var e = mc.field_1687.method_8469(en.getKey());
            if (e == null || e.method_5707(g.center) > (g.radius + 1f) * (g.radius + 1f)) continue;
            net.minecraft.class_243 p = e.method_30950(td);
            double gy = g.groundAt(p.field_1352, p.field_1350);
            if (Double.isNaN(gy)) continue;
            // At least 0.3 out, even around the smallest entity.
            double r = Math.max(0.3, e.method_17681() * 0.7);
            for (int l = 0; l < 4; l++) {
                // Four legs 90° apart, turned per entity by a multiple of 0.3 radians taken from
                // the id modulo 7.
                double a = Math.PI * l / 2.0 + (e.method_5628() % 7) * 0.3; // per-entity rotation
                net.minecraft.class_243 ax = new net.minecraft.class_243(-Math.cos(a), 0, -Math.sin(a));
                // ax points inward, so each leg starts r outside the entity's position and leans
                // back over it.
                net.minecraft.class_243 o = new net.minecraft.class_243(p.field_1352 - ax.field_1352 * r, gy - 0.03,
                        p.field_1350 - ax.field_1350 * r);
                if (ShadowRise.chain(buf, pose, o.method_1020(cp), ax.method_1021(0.35).method_1031(0, 1, 0),
                        4, 0.15, 0.10, 0.03, 22.0, k))
                    legs++;
            }
        }
        legChains = legs;
    }

    // ── Per-tick state and particles ────────────────────────────────────────────

    static void tick() {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1773 == null) return;
        double now = now();
        // Drop finished releases and entries whose entity is gone, then release
        // any entity that is no longer inside a live garden.
        SINK.entrySet().removeIf(e -> (e.getValue()[0] == 0 && now - e.getValue()[2] > CLOSE_TICKS)
                || mc.field_1687.method_8469(e.getKey()) == null);
        for (var en : SINK.entrySet()) {
            double[] s = en.getValue();
            if (s[0] == 0) continue;
            var e = mc.field_1687.method_8469(en.getKey());
            boolean near = false;
            for (Garden g : GARDENS.values())
                if (g.endAt < 0 && Math.hypot(e.method_23317() - g.center.field_1352, e.method_23321() - g.center.field_1350) <= g.radius + 1.5) {
                    near = true;
                    break;
                }
            if (!near) // release, remembering whether it had sunk
                en.setValue(new double[] {0, s[1], now, sinkK(s, now) > 0.02 ? 1 : 0});
        }
        if (GARDENS.isEmpty()) return;
        net.minecraft.class_243 eye = mc.field_1773.method_19418().method_19326();
        for (Garden g : GARDENS.values()) {
            if (g.endAt >= 0) continue;
            double y = g.age;
            if (y >= 1 && y <= OPEN_TICKS) { // ink droplets along the expanding front
                // The same ease-out as open(), but on whole ticks.
                double prog = 1.0 - Math.pow(1.0 - y / OPEN_TICKS, 2.0);
                double wr = g.radius * prog;
                // At most 8 droplets per tick. The loop ends early once Budget.take refuses.
                for (int i = 0; i < 8 && Fx.Budget.take(1); i++) {
                    double a = Math.PI * 2.0 * R.method_43058();
                    net.minecraft.class_243 out = new net.minecraft.class_243(Math.cos(a), 0, Math.sin(a));
                    double cx = g.center.field_1352 + out.field_1352 * wr;
                    double cz = g.center.field_1350 + out.field_1350 * wr;
                    double cy = g.groundAt(cx, cz);
                    if (Double.isNaN(cy)) continue;
                    QuateroParticle.create("ts_drop_ink", new net.minecraft.class_243(cx, cy + 0.15, cz),
                            out.method_1021(0.06 + R.method_43058() * 0.08)
                                    .method_1031(0, 0.14 + R.method_43058() * 0.12, 0), 12 + R.method_43048(8))
                            .size(0.07f + R.method_43057() * 0.06f, 0.04f).gravity(0.045f).drag(0.97f)
                            .fade(0.05f, 0.30f).collide(s -> {
                            }).emit();
                }
            }
            // Ambient particles appear only after the opening, while the garden is open, and when
            // the camera is within radius + 10.
            if (g.closed || y < OPEN_TICKS
                    || eye.method_1025(g.center) > (g.radius + 10f) * (g.radius + 10f)) continue;
            // Ambient rising ink drops and motes while the camera is near an open garden.
            int quality = quality();
            double rate = quality == 2 ? 2.0 : quality == 1 ? 1.0 : 1.0 / 3.0;
            // The fractional part of rate becomes a chance of one extra particle, so quality 0
            // averages one every three ticks.
            int burst = (int) rate + (R.method_43058() < rate - (int) rate ? 1 : 0);
            for (int i = 0; i < burst && Fx.Budget.take(1); i++) {
                double a = Math.PI * 2.0 * R.method_43058();
                // The square root spreads points evenly over the disc's area instead of crowding
                // the centre.
                double rr = Math.sqrt(R.method_43058()) * g.radius * 0.95;
                double wx = g.center.field_1352 + Math.cos(a) * rr, wz = g.center.field_1350 + Math.sin(a) * rr;
                double gy = g.groundAt(wx, wz);
                if (Double.isNaN(gy)) continue;
                // h runs from 0 to about 5.8, so particles start between 0.1 and about 4.1 above
                // the ground.
                double h = Math.pow(R.method_43058() * 3.5, 1.4); // spawn height, biased low
                net.minecraft.class_243 p = new net.minecraft.class_243(wx, gy + h * 0.7 + 0.1, wz);
                net.minecraft.class_243 v = new net.minecraft.class_243(R.method_43059() * 0.004, 0.006 + R.method_43058() * 0.010,
                        R.method_43059() * 0.004);
                if (R.method_43058() < 0.7)
                    QuateroParticle.create("ts_drop_ink", p, v, 50 + R.method_43048(25)).size(0.05f + R.method_43057() * 0.04f, 0.03f)
                            .color(0x2A2F6B, 0x07060C).alpha(0.9f).drag(0.99f).fade(0.25f, 0.40f).emit();
                else
                    QuateroParticle.create("ts_mote", p, v, 50 + R.method_43048(25)).size(0.04f + R.method_43057() * 0.03f, 0.02f)
                            .color(0x6F7BFF, 0x2A2F6B).alpha(0.85f).drag(0.99f).fade(0.25f, 0.40f).emit();
            }
        }
    }

    static void onSink(int id, int st) {
        // 0 holds the entity, 1 starts its sink from now, anything else releases
        // an existing entry, remembering whether it had sunk.
        double now = now();
        var cur = SINK.get(id);
        switch (st) {
            // Code 0 maps to held (state 1) and 1 to sinking (state 2). Both restart sinkStart.
            case 0 -> SINK.put(id, new double[] {1, now, -1, 0.0});
            case 1 -> SINK.put(id, new double[] {2, now, -1, 0.0});
            default -> {
                // A release for an unknown id is ignored, so no entry is created just to fade.
                if (cur == null) return;
                double k = sinkK(cur, now);
                // sinkStart is kept, and hadSunk uses the same 0.02 threshold below which legs are
                // skipped.
                SINK.put(id, new double[] {0, cur[1], now, k > 0.02 ? 1 : 0});
            }
        }
    }

    /** How far an entity is currently drawn into the floor, in blocks. */
    static double sinkDepth(net.minecraft.class_1297 e) {
        double[] s = SINK.get(e.method_5628());
        if (s == null) return 0;
        return sinkK(s, now()) * SINK_DEPTH;
    }

    public static int floorDraws, lastVictims;
    public static float lastAir;

    /** Strength of the domain air at {@code cp}: near an open garden horizontally
     *  and vertically, eased in over the garden's first 24 ticks. */
    static float airAmount(net.minecraft.class_243 cp, float td) {
        float v = 0.0f;
        for (Garden g : GARDENS.values()) {
            if (g.closed) continue;
            double d = Math.hypot(cp.field_1352 - g.center.field_1352, cp.field_1350 - g.center.field_1350);
            double vy = Math.abs(cp.field_1351 - g.center.field_1351);
            // Example: radius 10 at 11 blocks out gives 0.5. The effect is full within 9 and
            // absent beyond 13, and vertically full within 16 and absent beyond 24.
            double hor = class_3532.method_15350((g.radius + 3f - d) / 4.0, 0, 1);
            double ver = class_3532.method_15350((24.0 - vy) / 8.0, 0, 1);
            double t = class_3532.method_15350(g.localTime(td) / 24.0, 0, 1); // eased in over 24 ticks
            double w = hor * ver * (t * t * (3 - 2 * t)) * g.close();
            // The strongest garden wins, and amounts are not summed.
            v = (float) Math.max(v, w);
        }
        return v;
    }

    /** Stores the current domain air in {@link #lastAir} and writes the domain
     *  sky and fog into DomainAir when it is noticeable. */
    static void domainAir(float td) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1773 == null) {
            lastAir = 0.0f;
            return;
        }
        sync();
        float amt = airAmount(mc.field_1773.method_19418().method_19326(), td);
        lastAir = amt;
        if (amt <= 0.001f) return;
        DomainAir.skyTop = SKY_TOP;
        DomainAir.skyHorizon = SKY_HORIZON;
        DomainAir.skyBottom = SKY_BOTTOM;
        DomainAir.skyBand = 4f;
        DomainAir.fogRgb = FOG;
        DomainAir.fogStart = 6f;
        DomainAir.fogEnd = 64f;
        // Max keeps any stronger domain air already set.
        DomainAir.sky = Math.max(DomainAir.sky, amt);
        DomainAir.fog = Math.max(DomainAir.fog, amt);
    }

    /** Writes the garden's colour grade, vignette and saturation into PostFx,
     *  and the invert for closed gardens the camera is inside. */
    static void beforePost() {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        if (lastAir > 0.001f) {
            float a = lastAir;
            float grade = GRADE_AMT * a;
            // The grade and its colour are taken only when this grade is at least the current one,
            // so the strongest source sets the tint.
            if (grade >= net.quatero.client.render.PostFx.grade) {
                net.quatero.client.render.PostFx.grade = grade;
                net.quatero.client.render.PostFx.gradeRgb = GRADE;
                net.quatero.client.render.PostFx.gradeOwnTone = true;
            }
            if (quality() >= 1) {
                net.quatero.client.render.PostFx.toneVignette = Math.max(net.quatero.client.render.PostFx.toneVignette, 0.45f * a);
                net.quatero.client.render.PostFx.toneSaturation = Math.min(net.quatero.client.render.PostFx.toneSaturation, 1.0f - 0.15f * a);
            }
        }
        // Inside a closed garden: invert the picture, with extra desaturation
        // at higher quality.
        var eye = mc.field_1773.method_19418().method_19326();
        // Rebuilt from scratch on each call.
        TenShadowsClientState.CLOSED_GARDENS.clear();
        for (Garden g : GARDENS.values()) {
            if (!g.closed || g.center.method_1025(eye) > g.radius * g.radius) continue;
            TenShadowsClientState.CLOSED_GARDENS.add(g.id);
            // Ramps in over the first 16 ticks and fades with close().
            float close = (float) (Math.min(1.0, g.localTime(0) / 16.0) * g.close());
            // Under a shader pack the invert is softened and the tone curve is left alone.
            boolean pack = net.quatero.client.render.PostFx.shaderPack();
            net.quatero.client.render.PostFx.invert = Math.max(net.quatero.client.render.PostFx.invert, (pack ? 0.85f : 1.0f) * close);
            if (quality() >= 1) net.quatero.client.render.PostFx.desat = Math.max(net.quatero.client.render.PostFx.desat, 0.25f * close);
            // invertTone[2] holds the strength that last wrote the tone, so the strongest closed
            // garden sets it.
            if (!pack && close > net.quatero.client.render.PostFx.invertTone[2]) {
                net.quatero.client.render.PostFx.invertTone[0] = 1.0f + 2.0f * close;
                net.quatero.client.render.PostFx.invertTone[1] = 1.0f - 0.2f * close;
                net.quatero.client.render.PostFx.invertTone[2] = close;
                net.quatero.client.render.PostFx.invertTone[3] = 0.6f * close;
            }
        }
    }
}
