package net.quatero.survival.tool.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientBreak;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_465;
import net.minecraft.class_742;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client-side Verlet simulation for the flexible held tools (black rope,
 * thousand-mile chain, playful cloud) and for thrown lines, plus the
 * playful cloud's strike pose.
 */
@Environment(EnvType.CLIENT)
public final class ToolRope {
    public static final int CAP = 10;
    static final double GRAVITY = 14.0, HZ = 120.0, DAMP = 0.985, MAX_DIST = 32.0;
    static final int ITERS = 10;
    public static int stepped, fallbacks, nans;

    private ToolRope() {}

    @Environment(EnvType.CLIENT)
    enum Kind { ROPE, CHAIN, CLOUD }

    /** Sim layout for one tool: kind, anchor in construction px, segment
     *  lengths in px and tube radius in px. */
    @Environment(EnvType.CLIENT)
    record Spec(Kind kind, class_243 anchorPx, double[] segPx, double radiusPx) {
        double total() { double t = 0; for (double s : segPx) t += s; return t; }
    }

    public static boolean handles(String id) {
        return id.equals("black_rope")
                || id.equals("thousand_mile_chain")
                || id.equals("playful_cloud");
    }

    /** Rope segment count by render quality. */
    static int ropeSegs() {
        return switch (PostFx.quality()) {
            case 0 -> 6;
            case 1 -> 10;
            default -> 14;
        };
    }

    static Spec spec(String id) {
        switch (id) {
            case "black_rope" -> {
                int n = ropeSegs();
                double scale = ToolModels.scaleOf(id);
                // The segments always sum to 11.6·scale. At quality 1 that is 10 segments of
                // 1.16·scale.
                double seg = 11.6 * scale / n;
                double[] sl = new double[n];
                java.util.Arrays.fill(sl, seg);
                return new Spec(Kind.ROPE, ToolModels.scaledPx(id, ToolModels.ropeTailStart()), sl, 0.36 * scale);
            }
            case "thousand_mile_chain" -> {
                double scale = ToolModels.scaleOf(id);
                double[] sl = new double[7];
                java.util.Arrays.fill(sl, 1.5 * scale);
                return new Spec(Kind.CHAIN, ToolModels.scaledPx(id, ToolModels.chainHangStart()), sl, 0.15 * scale);
            }
            // Two runs of three 1.25·scale joints, each followed by an 11.4·scale section, make 8
            // segments and 9 points.
            default -> {   // playful_cloud: short joints with a long section after each set of three
                double scale = ToolModels.scaleOf(id);
                double seg = 1.25 * scale, span = 11.4 * scale;
                return new Spec(Kind.CLOUD, ToolModels.scaledPx(id, ToolModels.cloudJoint()),
                        new double[]{seg, seg, seg, span, seg, seg, seg, span}, 0.95 * scale);
            }
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Sim {
        final String id;
        final boolean fp;
        final int n;
        final double[] x, y, z, px, py, pz, rest, floor;
        // anchor position at the last step
        double ax, ay, az;
        // last step time (seconds) and the scale the rest lengths were built for
        double t, scale;
        /**
         * −1 never equals frameNo, so a new sim is always free on its first frame.
         */
        long frame = -1;
        public class_243 anchor = class_243.field_1353;
        public class_243 tip = class_243.field_1353;
        // last step: total rest length, lowest clearance above the floor, last-substep motion
        public double length;
        public double minClear = 99.0;
        public double motion;
        // first person only: anchor relative to the camera
        @Nullable public class_243 fpCam;
        // strike state: sStart < 0 = no strike
        double sStart = -1, sImpact = -1;
        int sTarget = -1;           // struck entity id; -1 = none
        @Nullable class_243 sPoint; class_243 sDir = new class_243(0, 0, 1);
        double[] sx, sy, sz;        // pose at strike start
        double sPower = 9;          // release power, set by impact
        boolean sQuick;             // started at impact: no wind-up

        Sim(String id, boolean fp, int n) {
            this.id = id; this.fp = fp; this.n = n;
            // n segments join n + 1 nodes. floor is indexed by node, rest by segment.
            x = new double[n+1]; y = new double[n+1]; z = new double[n+1];
            px = new double[n+1]; py = new double[n+1]; pz = new double[n+1];
            rest = new double[n]; floor = new double[n+1];
        }

        /** Hangs the chain straight down from (ax,ay,az) at its rest
         *  lengths, with zero velocity. */
        void hang(double ax, double ay, double az) {
            double fill = 0;
            for (int i = 0; i <= n; i++) {
                if (i > 0) fill += rest[i - 1];
                x[i] = px[i] = ax;   // x == px → zero initial velocity
                y[i] = py[i] = ay - fill;
                z[i] = pz[i] = az;
            }
            this.ax = ax; this.ay = ay; this.az = az;
        }
    }

    private static final List<Sim> SIMS = new ArrayList<>();
    private static final Map<String, Sim> LAST = new HashMap<>();
    private static long frameNo;
    private static final Map<Integer, Sim> LINES = new HashMap<>();
    public static int whips;
    static final double CONTACT = 0.1, HOLD = 0.15, MAX_STRIKE = 0.7;
    static final double MAX_STRETCH = 1.8;
    public static int strikes, contactFrames;
    public static double worstMiss;

    /** Per-frame: drops sims and lines not stepped for 2 seconds. */
    public static void frame() {
        frameNo++;
        double now = System.nanoTime() / 1e9;
        // Sims and lines not stepped for over 2 s are dropped.
        SIMS.removeIf(s -> now - s.t > 2.0);
        LINES.values().removeIf(s -> now - s.t > 2.0);
    }

    @Nullable public static Sim last(String id) { return LAST.get(id); }

    /** Simulated mesh in construction space, or null to fall back to the
     *  static model.
     *  @param projMat the matrix from construction space to view space. */
    @Nullable
    public static List<ToolMesh.Q> dynamic(String id, boolean fp, Matrix4f projMat) {
        class_310 mc = class_310.method_1551();
        // Falls back when there is no world or when mc.field_1755 is a class_465.
        if (mc.field_1687 == null || mc.field_1755 instanceof class_465) {
            ToolRope.fallbacks++; return null;
        }
        Spec sp = spec(id);
        class_243 cam = mc.field_1773.method_19418().method_19326();
        // view → world rotation and its transpose (world → view)
        Matrix3f invRot = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        Matrix3f rot = new Matrix3f(invRot).transpose();
        // anchor: construction px → view space → world
        Vector4f ap = projMat.transform(new Vector4f((float) sp.anchorPx.field_1352 / 16f,
                (float) sp.anchorPx.field_1351 / 16f, (float) sp.anchorPx.field_1350 / 16f, 1f));
        Vector3f world = invRot.transform(new Vector3f(ap.x, ap.y, ap.z));
        class_243 anchor = new class_243(world.x + cam.field_1352, world.y + cam.field_1351, world.z + cam.field_1350);
        // Horizontal Manhattan distance from the camera is over 48 blocks.
        if (Math.abs(anchor.field_1352 - cam.field_1352) + Math.abs(anchor.field_1350 - cam.field_1350) > MAX_DIST * 1.5) {
            ToolRope.fallbacks++;
            return null;
        }
        // View-space distance of the anchor is over MAX_DIST.
        if (Math.sqrt(ap.x * ap.x + ap.y * ap.y + ap.z * ap.z) > MAX_DIST) {
            ToolRope.fallbacks++;
            return null;
        }
        // world length of one construction px
        float s = projMat.transformDirection(new Vector3f(1 / 16f, 0, 0)).length();
        Sim sim = acquire(id, fp, sp, anchor.field_1352, anchor.field_1351, anchor.field_1350, s);
        if (sim == null) { ToolRope.fallbacks++; return null; }
        step(sim, anchor.field_1352, anchor.field_1351, anchor.field_1350, null);
        // Only the playful cloud has a strike pose, and it overrides the simulated nodes before
        // meshing.
        if (sim.sStart >= 0 && sim.id.equals("playful_cloud")) strikePose(sim, mc);
        Matrix4f inv = new Matrix4f(projMat);
        inv.invert();   // view space → construction space
        List<class_243> pts = new ArrayList<>(sim.n + 1);
        for (int i = 0; i <= sim.n; i++) {
            // world → view space (camera-relative) → construction px
            Vector3f local = rot.transform(
                    (float) (sim.x[i] - cam.field_1352), (float) (sim.y[i] - cam.field_1351), (float) (sim.z[i] - cam.field_1350),
                    new Vector3f());
            Vector4f ph = inv.transform(new Vector4f(local.x, local.y, local.z, 1f));
            pts.add(new class_243(ph.x * 16f, ph.y * 16f, ph.z * 16f));
        }
        // first point pinned to the exact anchor; a bad matrix must fall back, never paint
        pts.set(0, sp.anchorPx);
        for (class_243 p : pts) if (!Double.isFinite(p.field_1352) || !Double.isFinite(p.field_1351) || !Double.isFinite(p.field_1350)) {
            ToolRope.nans++;
            // Re-hanging resets the nodes so that the next frame does not carry the bad state.
            sim.hang(anchor.field_1352, anchor.field_1351, anchor.field_1350);
            return null;
        }
        sim.fpCam = fp ? new class_243(anchor.field_1352 - cam.field_1352, anchor.field_1351 - cam.field_1351, anchor.field_1350 - cam.field_1350) : null;
        return build(sp, id, pts);
    }

    /** Reuses the nearest sim of this id and view not yet used this frame
     *  (within 1.2 blocks), else creates one; null once CAP sims exist. */
    @Nullable
    static Sim acquire(String id, boolean fp, Spec sp, double ax, double ay, double az, double scale) {
        // Squared 1.2-block reuse radius.
        Sim best = null; double bd = 1.2 * 1.2;
        for (Sim s : SIMS) {
            // frame == frameNo means the sim was already taken this frame. Two copies of the same
            // tool never share one.
            if (!s.id.equals(id) || s.fp != fp || s.frame == frameNo) continue;
            // A quality change alters the rope's segment count. The old sim is not reused and
            // lapses after 2 s in frame().
            if (s.n != sp.segPx.length) continue;   // segment count changed → fresh sim
            double d = (s.ax - ax) * (s.ax - ax) + (s.ay - ay) * (s.ay - ay) + (s.az - az) * (s.az - az);
            if (d < bd) { bd = d; best = s; }
        }
        if (best == null) {
            // CAP counts sims of all ids and both views together.
            if (SIMS.size() >= CAP) return null;
            best = new Sim(id, fp, sp.segPx.length);
            for (int i = 0; i < best.n; i++) best.rest[i] = sp.segPx[i] * scale;
            best.scale = scale;
            best.hang(ax, ay, az);
            best.t = System.nanoTime() / 1e9;
            SIMS.add(best);
        } else if (Math.abs(best.scale - scale) > 1e-4) {
            // scale changed: rebuild the rest lengths
            for (int i = 0; i < best.n; i++) best.rest[i] = sp.segPx[i] * scale;
            best.scale = scale;
        }
        best.frame = frameNo;
        LAST.put(id, best);
        return best;
    }

    /** Advances the sim by the wall-clock time since its last step (at most
     *  0.1s) in substeps of HZ, at most 12. An anchor jump over 4 blocks
     *  re-hangs the chain; otherwise the anchor is eased across the
     *  substeps. {@code end}, if given, pins the last node. */
    static void step(Sim s, double ax, double ay, double az, @Nullable class_243 end) {
        double now = System.nanoTime() / 1e9;
        double dt = class_3532.method_15350(now - s.t, 0.0, 0.1);
        s.t = now;
        // This compares against the anchor from the previous step, before it is overwritten below.
        // The distance is Manhattan, so a teleport or respawn re-hangs the chain instead of
        // flinging it.
        if (Math.abs(ax - s.ax) + Math.abs(ay - s.ay) + Math.abs(az - s.az) > 4.0) s.hang(ax, ay, az);
        // One substep per 1/120 s, from 1 to 12. At 60 fps, dt ≈ 0.0167 gives 2 substeps of about
        // 0.0083 s. The 0.1 s cap gives exactly 12.
        int sub = Math.max(1, Math.min(12, (int) Math.ceil(dt * HZ)));
        double h = dt / sub;
        class_310 cm = class_310.method_1551();
        // ground height under each node, sampled once per step
        for (int i = 1; i <= s.n; i++) {
            double y = cm.field_1687 == null ? Double.NaN
                    : GroundSnap.y(cm.field_1687, s.x[i], s.y[i] + 0.3, s.z[i], 4.0, GroundSnap.Fluid.STOP);
            // With no ground found (or no world), the floor is −1e9 so the clamp never fires.
            // Otherwise it sits 0.03 above the surface.
            s.floor[i] = Double.isNaN(y) ? -1e9 : y + 0.03;
        }
        // The anchor moves linearly from its old to its new position. On the last substep u = 1,
        // so it ends exactly on the new anchor.
        double ox = s.ax, oy = s.ay, oz = s.az, motion = 0;   // anchor interpolated across substeps
        for (int k = 1; k <= sub; k++) {
            double u = (double) k / sub;
            // Setting px equal to x gives the anchor zero Verlet velocity.
            s.x[0] = s.px[0] = ox + (ax - ox) * u;
            s.y[0] = s.py[0] = oy + (ay - oy) * u;
            s.z[0] = s.pz[0] = oz + (az - oz) * u;
            for (int i = 1; i <= s.n; i++) {
                // Verlet velocity is the last displacement. DAMP 0.985 takes 1.5% off it each
                // substep.
                double vx = (s.x[i] - s.px[i]) * DAMP, vy = (s.y[i] - s.py[i]) * DAMP, vz = (s.z[i] - s.pz[i]) * DAMP;
                s.px[i] = s.x[i]; s.py[i] = s.y[i]; s.pz[i] = s.z[i];
                // Gravity enters as g·h², the Verlet position term for one substep.
                s.x[i] += vx; s.y[i] += vy - GRAVITY * h * h; s.z[i] += vz;
                // motion is measured on the last substep
                if (k == sub) motion += Math.abs(vx) + Math.abs(vy) + Math.abs(vz);
            }
            for (int it = 0; it < ITERS; it++) {
                for (int i = 0; i < s.n; i++) {   // distance constraints
                    double dx2 = s.x[i + 1] - s.x[i], dy2 = s.y[i + 1] - s.y[i], dz2 = s.z[i + 1] - s.z[i];
                    double dd = Math.sqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2);
                    if (dd < 1e-9) continue;
                    // Relative error of this segment. Positive means too long, so the ends are
                    // pulled together.
                    double corr = (dd - s.rest[i]) / dd;
                    boolean pinned = end != null && i == s.n - 1;
                    // Node 0 is the anchor and is never moved here, so node 1 takes the whole
                    // correction.
                    if (i == 0) { s.x[1] -= dx2 * corr; s.y[1] -= dy2 * corr; s.z[1] -= dz2 * corr; }
                    else if (pinned) { s.x[i] += dx2 * corr; s.y[i] += dy2 * corr; s.z[i] += dz2 * corr; }
                    else {
                        s.x[i] += dx2 * corr * 0.5; s.y[i] += dy2 * corr * 0.5; s.z[i] += dz2 * corr * 0.5;
                        s.x[i+1] -= dx2 * corr * 0.5; s.y[i+1] -= dy2 * corr * 0.5; s.z[i+1] -= dz2 * corr * 0.5;
                    }
                }
                // Re-pins the end after each pass so that the neighbour corrections above cannot
                // drag it.
                if (end != null) { s.x[s.n] = end.field_1352; s.y[s.n] = end.field_1351; s.z[s.n] = end.field_1350; }
                for (int i = 1; i <= s.n; i++) if (s.y[i] < s.floor[i]) {   // clamp to the ground
                    s.y[i] = s.floor[i];                           // and damp horizontal velocity
                    // Moves the previous position 30% toward the current one, cutting horizontal
                    // velocity by 30% while on the ground.
                    s.px[i] += (s.x[i] - s.px[i]) * 0.3;
                    s.pz[i] += (s.z[i] - s.pz[i]) * 0.3;
                }
            }
        }
        s.ax = ax; s.ay = ay; s.az = az;
        ToolRope.stepped++;
        s.anchor = new class_243(s.x[0], s.y[0], s.z[0]);
        s.tip = new class_243(s.x[s.n], s.y[s.n], s.z[s.n]);
        double len = 0, clear = 99.0;
        for (int i = 0; i < s.n; i++) len += s.rest[i];
        // Skips nodes with no floor and measures clearance from the surface itself by undoing the
        // 0.03 lift. It stays 99 when nothing below was found.
        for (int i = 1; i <= s.n; i++) if (s.floor[i] > -1e8) clear = Math.min(clear, s.y[i] - (s.floor[i] - 0.03));
        s.length = len; s.minClear = clear; s.motion = motion;
    }

    /** Meshes the simulated points: rope = tube along the points plus a
     *  tail tip in the last segment's frame; chain = one link per segment,
     *  alternating orientation, plus the clasp; cloud = jointed links with
     *  a section after each set of three. */
    static List<ToolMesh.Q> build(Spec sp, String id, List<class_243> p) {
        ToolMesh.B b = new ToolMesh.B().range(0, 1);
        switch (sp.kind) {
            case ROPE -> {
                b.path(p, sp.radiusPx, 7, 7, 3.0);
                class_243 t = p.get(p.size() - 1);
                class_243 dir = t.method_1020(p.get(p.size() - 2));
                if (dir.method_1027() > 1e-9) {
                    // tail tip built in the last segment's frame
                    double s = ToolModels.scaleOf(id);
                    ToolMesh.B tail = new ToolMesh.B().frame(t, dir,
                            ToolModels.perpTo(dir.method_1029())).range(-1, 1);
                    tail.tube(-0.20 * s, 0.60 * s, 0.48 * s, 0.48 * s, 0.55 * s, 0.55 * s, 8, 7, 1, 0, 0)
                            .tube(0.60 * s, 1.60 * s, 0.55 * s, 0.55 * s, 0.15 * s, 0.15 * s, 8, 7, 1, 0, 0);
                    b.out.addAll(tail.out);
                }
            }
            case CHAIN -> {
                double s = ToolModels.scaleOf(id);
                // Starts pointing down and keeps the last non-zero link direction, so the clasp
                // still has an axis if links collapse.
                class_243 carry = new class_243(0, -1, 0);   // direction carried over zero-length links
                for (int i = 0; i + 1 < p.size(); i++) {
                    class_243 q = p.get(i), r = p.get(i + 1);
                    class_243 dir = r.method_1020(q);
                    if (dir.method_1027() < 1e-9) continue;
                    carry = dir.method_1029();
                    class_243 perp = ToolModels.perpTo(carry);
                    // Links alternate between perp and its cross product, turning a quarter each
                    // time like real chain links.
                    b.link(q.method_1019(r).method_1021(0.5), carry,
                            i % 2 == 0 ? perp : carry.method_1036(perp), 0.42 * s, 0.44 * s, 0.15 * s, 16, 6, 10);
                }
                // clasp hangs past the last point along the last link's direction
                class_243 at = p.get(p.size() - 1).method_1019(carry.method_1021(0.9 * s));
                // Each clasp quad is rotated about (8,8,8), shifted so that point lands on at,
                // then scaled by s about at.
                for (ToolMesh.Q q : ToolModels.clasp())
                    b.out.add(scale(ToolModels.shift(ToolModels.rotateTo(q, new class_243(8, 8, 8), carry),
                            at.method_1020(new class_243(8, 8, 8))), at, s));
            }
            default -> {   // cloud: joints 0..2 and 4..6, sections from points 3 and 7
                double s = ToolModels.scaleOf(id);
                // Assumes the cloud layout of 9 points.
                for (int i = 0; i < 3; i++) ToolRope.joint(b, p.get(i), p.get(i + 1), i, s);
                class_243 seg = p.get(4).method_1020(p.get(3));
                if (seg.method_1027() > 1e-9) ToolModels.section(b, p.get(3), seg.method_1029(), seg.method_1033(), s);
                for (int i = 4; i < 7; i++) ToolRope.joint(b, p.get(i), p.get(i + 1), i, s);
                seg = p.get(8).method_1020(p.get(7));
                if (seg.method_1027() > 1e-9) ToolModels.section(b, p.get(7), seg.method_1029(), seg.method_1033(), s);
            }
        }
        return b.out;
    }

    static void joint(ToolMesh.B b, class_243 q, class_243 r, int i, double s) {
        class_243 dir = r.method_1020(q);
        if (dir.method_1027() < 1e-9) return;
        class_243 axis = dir.method_1029();
        class_243 perp = ToolModels.perpTo(axis);
        b.link(q.method_1019(r).method_1021(0.5), axis, i % 2 == 0 ? perp : axis.method_1036(perp), 0.30 * s, 0.55 * s, 0.18 * s, 14, 6, 2);
    }

    /** Scales a built quad by {@code k} about the construction-space point
     *  {@code at} (px). Keeps n/uv/mat/along. */
    static ToolMesh.Q scale(ToolMesh.Q q, class_243 at, double k) {
        float[] p = q.p().clone();
        // at is in px while quad coordinates are in blocks, hence /16.
        float ox = (float) at.field_1352 / 16, oy = (float) at.field_1351 / 16, oz = (float) at.field_1350 / 16;
        for (int v = 0; v < 4; v++) {
            p[v * 3]     = ox + (p[v * 3]     - ox) * (float) k;
            p[v * 3 + 1] = oy + (p[v * 3 + 1] - oy) * (float) k;
            p[v * 3 + 2] = oz + (p[v * 3 + 2] - oz) * (float) k;
        }
        return new ToolMesh.Q(p, q.n(), q.uv(), q.mat(), q.along());
    }

    /** World-space line from {@code hand} to {@code tip} simulated with the
     *  same kernel, one sim per entity; {@code slack} scales the total rest
     *  length relative to the straight distance. */
    public static List<class_243> line(int entityId, class_243 hand, class_243 tip, double slack) {
        double dist = hand.method_1022(tip);
        double spacing = switch (PostFx.quality()) {
            case 0 -> 0.4;
            case 1 -> 0.3;
            default -> 0.22;
        };
        // Between 4 and 160 segments. For example, 10 blocks at spacing 0.3 gives ceil(33.3) = 34.
        int n = class_3532.method_15340((int) Math.ceil(dist / spacing), 4, 160);
        Sim sim = LINES.get(entityId);
        if (sim == null || sim.n != n) {
            // new segment count: resample the old line, or start straight
            Sim old = sim;
            sim = new Sim("line", false, n);
            for (int i = 0; i <= n; i++) {
                double u = (double) i / n;
                // The old line is sampled by node fraction, so the shape carries over when the
                // segment count changes.
                class_243 p = old != null ? at(old, u) : hand.method_1019(tip.method_1020(hand).method_1021(u));
                sim.x[i] = sim.px[i] = p.field_1352;
                sim.y[i] = sim.py[i] = p.field_1351;
                sim.z[i] = sim.pz[i] = p.field_1350;
            }
            sim.ax = hand.field_1352;
            sim.ay = hand.field_1351;
            sim.az = hand.field_1350;
            sim.t = System.nanoTime() / 1e9;
            LINES.put(entityId, sim);
        }
        // Rest lengths are rebuilt on every call. With slack 1 the line is taut; dist 6, slack 1.2
        // and n = 20 give 0.36 per segment.
        Arrays.fill(sim.rest, dist * slack / n);
        step(sim, hand.field_1352, hand.field_1351, hand.field_1350, tip);
        List<class_243> pts = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) pts.add(new class_243(sim.x[i], sim.y[i], sim.z[i]));
        return pts;
    }

    /** Point at fraction {@code f} of the sim's nodes, linearly interpolated. */
    static class_243 at(Sim s, double f) {
        double d = class_3532.method_15350(f, 0.0, 1.0) * s.n;
        // Clamping to n − 1 keeps i + 1 in range. At f = 1 this gives i = n − 1, u = 1, which is
        // the last node.
        int i = Math.min(s.n - 1, (int) Math.floor(d));
        double u = d - i;
        return new class_243(s.x[i] + (s.x[i + 1] - s.x[i]) * u, s.y[i] + (s.y[i + 1] - s.y[i]) * u,
                s.z[i] + (s.z[i + 1] - s.z[i]) * u);
    }

    /** Drop of the middle point below the midpoint of the ends. */
    public static double sag(List<class_243> pts) {
        // With fewer than 3 points there is no middle point apart from the ends.
        if (pts.size() < 3) return 0;
        // Index size/2 is the middle node for odd sizes and the one just past the middle for even
        // sizes.
        class_243 a = pts.get(0), b = pts.get(pts.size() - 1), mid = pts.get(pts.size() / 2);
        return a.method_1019(b).method_1021(0.5).field_1351 - mid.field_1351;
    }

    /** Gives cloud sims within 3 blocks of {@code near} a velocity along
     *  {@code d}, growing toward the tip. */
    public static void whip(class_243 near, class_243 d, double v) {
        for (Sim s : SIMS) {
            if (!s.id.startsWith("playful_cloud")) continue;
            double dx = s.ax - near.field_1352, dy = s.ay - near.field_1351, dz = s.az - near.field_1350;
            if (dx * dx + dy * dy + dz * dz > 9) continue;
            whips++;
            for (int i = 1; i <= s.n; i++) {
                // Velocity scales from 0.4·v at the first node to v at the tip, per substep of
                // 1/HZ. For v = 9 the tip moves 0.075 along d, plus an upward 0.25·k.
                double k = v / HZ * (0.4 + 0.6 * i / s.n);
                s.px[i] = s.x[i] - d.field_1352 * k;
                s.py[i] = s.y[i] - d.field_1351 * k - 0.25 * k;
                s.pz[i] = s.z[i] - d.field_1350 * k;
            }
        }
    }

    /** Distance of the tip from the target in the latest contact frame; -1 before any. */
    public static double lastMiss = -1;
    private static final Map<Integer, double[]> SWINGS = new HashMap<>();

    /** Per client tick: detects new main-hand swings of players holding the
     *  playful cloud and starts a strike toward the aimed entity, else a
     *  point 3 blocks ahead. */
    public static void tickSwings(class_310 mc) {
        if (mc.field_1687 == null) { SWINGS.clear(); return; }
        Set<Integer> seen = new HashSet<>();
        for (class_742 p : mc.field_1687.method_18456()) {
            if (!isCloud(p.method_6047())) continue;
            seen.add(p.method_5628());
            double[] st = SWINGS.get(p.method_5628());
            // swing started, or restarted with a lower tick count
            boolean edge = p.field_6252
                    && (st == null || st[0] == 0 || p.field_6279 < st[1]);
            SWINGS.put(p.method_5628(), new double[]{p.field_6252 ? 1 : 0, p.field_6279});
            if (!edge || p.field_6266 != class_1268.field_5808) continue;
            class_243 eye = p.method_33571(), look = p.method_5828(1f);
            class_1297 hit = p == mc.field_1724 && mc.field_1692 instanceof class_1309 lc ? lc : null;
            if (hit == null) hit = aimed(mc, p, eye, look, 3.4);
            class_243 point = hit != null ? hitPoint(hit, eye) : eye.method_1019(look.method_1021(3.0));
            class_243 near = p.method_19538().method_1031(0, p.method_17682() * 0.6, 0);
            strike(near, hit == null ? -1 : hit.method_5628(), point, look, false);
        }
        // Players who stopped holding the cloud are dropped, so their next swing counts as an
        // edge.
        SWINGS.keySet().retainAll(seen);
    }

    static boolean isCloud(class_1799 st) {
        return !st.method_7960() && class_7923.field_41178.method_10221(st.method_7909())
                .method_12832().equals("playful_cloud");
    }

    /** Nearest living entity within reach inside a forward cone from the eye. */
    @Nullable
    static class_1297 aimed(class_310 mc, class_1297 p, class_243 eye, class_243 look, double reach) {
        class_1297 best = null; double bd = 1e9;
        for (class_1297 e : mc.field_1687.method_8333(p,
                p.method_5829().method_1014(reach + 1.0),
                x -> x instanceof class_1309 && x.method_5805())) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            double dist = to.method_1033();
            // Reach grows by the entity's width, so wide mobs whose centre lies past the reach
            // still count.
            if (dist > reach + e.method_17681() || dist < 1e-3) continue;
            // Cosine threshold 0.76 is a cone of about 40° half-angle around the look vector.
            if (to.method_1021(1 / dist).method_1026(look) < 0.76) continue;
            if (dist < bd) { bd = dist; best = e; }
        }
        return best;
    }

    /** Point on the entity's side facing {@code from}, at 55% of its height. */
    static class_243 hitPoint(class_1297 e, class_243 from) {
        class_243 c = e.method_30950(class_310.method_1551().method_1488())
                .method_1031(0, e.method_17682() * 0.55, 0);
        class_243 d = new class_243(from.field_1352 - c.field_1352, 0, from.field_1350 - c.field_1350);
        // Offsets horizontally by half the width toward from. Straight above or below the centre,
        // it uses the centre.
        return d.method_1027() < 1e-6 ? c : c.method_1019(d.method_1029().method_1021(e.method_17681() * 0.5));
    }

    /** Starts or retargets the strike of cloud sims stepped in the last
     *  0.5s within 3 blocks of {@code near}. */
    static void strike(class_243 near, int target, class_243 point, class_243 dir, boolean contact) {
        double now = System.nanoTime() / 1e9;
        for (Sim s : SIMS) {
            if (!s.id.equals("playful_cloud") || now - s.t > 0.5) continue;
            double d2 = (s.ax - near.field_1352) * (s.ax - near.field_1352)
                    + (s.ay - near.field_1351) * (s.ay - near.field_1351)
                    + (s.az - near.field_1350) * (s.az - near.field_1350);
            if (d2 > 9) continue;
            // A new strike starts only if none is running or the current one is over 0.25 s old.
            // Otherwise the call only retargets.
            if (s.sStart < 0 || now - s.sStart > 0.25) {
                // A contact-started strike is backdated 0.06 s, so it begins at u = 0.6 of
                // CONTACT. There the quick blend gives (0.6 − 0.6)/0.4·0.7 + 0.3 = 0.3, and it
                // reaches 1.0 at u = 1.
                s.sStart = contact ? now - 0.06 : now;
                s.sQuick = contact;
                s.sImpact = -1;
                // Snapshot of the start pose. strikePose releases the strike if the node count no
                // longer matches it.
                s.sx = s.x.clone(); s.sy = s.y.clone(); s.sz = s.z.clone();
                strikes++;
            }
            s.sTarget = target; s.sPoint = point;
            s.sDir = dir.method_1027() < 1e-6 ? new class_243(0, 0, 1) : dir.method_1029();
        }
    }

    /** A hit landed: starts or retargets the strike, then marks the impact
     *  time and release power on striking cloud sims near {@code near}. */
    public static void impact(class_243 near, int target, class_243 point, class_243 dir, double power) {
        whips++;
        strike(near, target, point, dir, true);
        double now = System.nanoTime() / 1e9;
        for (Sim s : SIMS) {
            if (!s.id.equals("playful_cloud") || s.sStart < 0) continue;
            double d2 = (s.ax - near.field_1352) * (s.ax - near.field_1352)
                    + (s.ay - near.field_1351) * (s.ay - near.field_1351)
                    + (s.az - near.field_1350) * (s.az - near.field_1350);
            if (d2 > 9) continue;
            s.sImpact = now; s.sPower = power;
        }
    }

    /** Overrides the sim's nodes with the strike pose: during CONTACT it
     *  moves from the start pose (through a raised wind-up unless quick) to
     *  the contact pose, then holds the contact pose. Releases the strike
     *  when it is over, disabled by the "strike" breaker or without a target. */
    static void strikePose(Sim s, class_310 mc) {
        double now = System.nanoTime() / 1e9;
        double age = now - s.sStart;
        // The strike ends at the later of start + 0.25 s and impact + HOLD. Separately, MAX_STRIKE
        // caps it at 0.7 s of age.
        double end = Math.max(s.sStart + CONTACT + HOLD, s.sImpact >= 0 ? s.sImpact + HOLD : 0);
        if (ClientBreak.on("strike") || age > MAX_STRIKE || now > end || s.sx == null || s.sx.length != s.n + 1) {
            release(s);
            return;
        }
        class_243 hand = new class_243(s.x[0], s.y[0], s.z[0]);
        class_243 target = s.sPoint;
        if (s.sTarget >= 0 && mc.field_1687 != null
                && mc.field_1687.method_8469(s.sTarget) instanceof class_1309 living && living.method_5805()) {
            target = hitPoint(living, hand);
        }
        if (target == null) {
            release(s);
            return;
        }
        double[][] contact = contactPose(s, hand, target);
        double[][] pose;
        if (age < CONTACT) {
            double u = age / CONTACT;
            // wind-up: straight up, leaning back from the strike direction
            class_243 up = new class_243(0, 1, 0);
            class_243 flat = new class_243(s.sDir.field_1352, 0, s.sDir.field_1350);
            class_243 fwd = flat.method_1027() < 1e-6 ? new class_243(0, 0, 1) : flat.method_1029();
            // Up tilted back by 0.45 against the flat strike direction, about 24° from vertical.
            class_243 raise = up.method_1021(1.0).method_1020(fwd.method_1021(0.45)).method_1029();
            double[][] windUp = new double[3][s.n + 1];
            double along = 0;
            for (int i = 0; i <= s.n; i++) {
                if (i > 0) along += s.rest[i - 1];
                windUp[0][i] = hand.field_1352 + raise.field_1352 * along;
                windUp[1][i] = hand.field_1351 + raise.field_1351 * along;
                windUp[2][i] = hand.field_1350 + raise.field_1350 * along;
            }
            double[][] start = {s.sx, s.sy, s.sz};
            if (s.sQuick) {
                pose = blend(start, contact, Math.min(1.0, (u - 0.6) / 0.4 * 0.7 + 0.3));
            } else {
                // Ease-out into the wind-up over the first 40% of CONTACT, then ease-in
                // (quadratic) to the contact pose.
                pose = u < 0.4 ? blend(start, windUp, 1.0 - (1.0 - u / 0.4) * (1.0 - u / 0.4))
                        : blend(windUp, contact, Math.pow((u - 0.4) / 0.6, 2.0));
            }
            pose[0][0] = hand.field_1352;
            pose[1][0] = hand.field_1351;
            pose[2][0] = hand.field_1350;
            // Not applied in the last 5%, so the blend can reach the contact pose with its own
            // segment lengths, which may be stretched.
            if (u < 0.95) relength(s, pose);
        } else {
            pose = contact;
            contactFrames++;
            double miss = Math.sqrt(sq(pose[0][s.n] - target.field_1352) + sq(pose[1][s.n] - target.field_1351)
                    + sq(pose[2][s.n] - target.field_1350));
            lastMiss = miss;
            worstMiss = Math.max(worstMiss, miss);
        }
        // Node 0 is left to the physics anchor. Setting px = x zeroes velocity, so the pose holds
        // until release sets one.
        for (int i = 1; i <= s.n; i++) {
            s.x[i] = s.px[i] = pose[0][i];
            s.y[i] = s.py[i] = pose[1][i];
            s.z[i] = s.pz[i] = pose[2][i];
        }
        s.tip = new class_243(s.x[s.n], s.y[s.n], s.z[s.n]);
    }

    static double sq(double v) {
        return v * v;
    }

    /** Linear blend of two poses ([axis][node]) by {@code k}. */
    static double[][] blend(double[][] p, double[][] q, double k) {
        int len = p[0].length;
        double[][] out = new double[3][len];
        for (int a = 0; a < 3; a++) {
            for (int i = 0; i < len; i++) out[a][i] = p[a][i] + (q[a][i] - p[a][i]) * k;
        }
        return out;
    }

    /** Restores each segment to its rest length, keeping its direction. */
    static void relength(Sim s, double[][] p) {
        for (int i = 1; i <= s.n; i++) {
            double dx = p[0][i] - p[0][i - 1], dy = p[1][i] - p[1][i - 1], dz = p[2][i] - p[2][i - 1];
            double dd = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dd < 1e-6) continue;
            double k = s.rest[i - 1] / dd;
            p[0][i] = p[0][i - 1] + dx * k;
            p[1][i] = p[1][i - 1] + dy * k;
            p[2][i] = p[2][i - 1] + dz * k;
        }
    }

    /** Pose reaching from {@code a} to {@code t}: a straight line (stretched
     *  up to MAX_STRETCH) when the chain is too short, else a circular arc
     *  of the chain's length bowing upward. */
    static double[][] contactPose(Sim s, class_243 a, class_243 t) {
        double[][] out = new double[3][s.n + 1];
        double total = 0;
        double[] along = new double[s.n + 1];
        for (int i = 0; i < s.n; i++) {
            total += s.rest[i];
            along[i + 1] = total;
        }
        class_243 span = t.method_1020(a);
        double dist = span.method_1033();
        // Hand and target coincide: every node collapses onto the hand.
        if (dist < 1e-4) {
            for (int i = 0; i < 3; i++) Arrays.fill(out[i], i == 0 ? a.field_1352 : i == 1 ? a.field_1351 : a.field_1350);
            return out;
        }
        class_243 dir = span.method_1021(1.0 / dist);
        // Near-straight reaches skip the arc. The line may stretch up to MAX_STRETCH: with total 2
        // and dist 5, the stretch is 1.8 and the tip stops 3.6 from the hand, short of the target.
        if (dist >= total * 0.995) {
            double stretch = Math.min(dist / total, MAX_STRETCH);
            for (int i = 0; i <= s.n; i++) {
                class_243 p = a.method_1019(dir.method_1021(along[i] * stretch));
                out[0][i] = p.field_1352;
                out[1][i] = p.field_1351;
                out[2][i] = p.field_1350;
            }
            return out;
        }
        // bow direction: up, made perpendicular to the span
        class_243 up = new class_243(0, 1, 0);
        // Removes the part of up along the span, so the bow is perpendicular to it.
        class_243 side = up.method_1020(dir.method_1021(up.method_1026(dir)));
        // For a vertical span, up has no perpendicular part; a horizontal perpendicular is used
        // instead.
        if (side.method_1027() < 1e-6) side = new class_243(-dir.field_1350, 0, dir.field_1352);
        class_243 bow = side.method_1029();
        // bisect the arc angle whose arc/chord ratio matches total/dist
        double ratio = total / dist;
        // The upper bound is 2π − 0.3, so the arc never closes into a full circle. Arc/chord for
        // an angle θ is (θ/2)/sin(θ/2), which rises steadily on (0, 2π), so bisection finds the
        // single θ for a given ratio.
        double lo = 1e-4, hi = 5.983185307179586;
        // If the chain is too long even for the largest angle, the angle is clamped to it. The arc
        // is then shorter than the chain, and nodes are spread over it by their fraction of the
        // total length.
        if (ratio >= hi / 2.0 / Math.sin(hi / 2.0)) {
            lo = hi;
        } else {
            // Forty halvings narrow the interval of about 6 radians to well under 1e-11.
            for (int i = 0; i < 40; i++) {
                double mid = (lo + hi) / 2.0;
                if (mid / 2.0 / Math.sin(mid / 2.0) < ratio) lo = mid;
                else hi = mid;
            }
        }
        double angle = lo;
        // Chord = 2r·sin(θ/2). For example, dist 2 and θ = π gives r = 1, a half circle.
        double radius = dist / (2.0 * Math.sin(angle / 2.0));
        class_243 center = a.method_1019(span.method_1021(0.5));
        for (int i = 0; i <= s.n; i++) {
            // Node i sits at the angle matching its share of the chain length, so th sweeps from
            // −θ/2 at the hand to +θ/2 at the tip.
            double th = -angle / 2.0 + angle * along[i] / total;
            class_243 p = center.method_1019(dir.method_1021(radius * Math.sin(th)))
                    .method_1019(bow.method_1021(radius * Math.cos(th) - radius * Math.cos(angle / 2.0)));
            out[0][i] = p.field_1352;
            out[1][i] = p.field_1351;
            out[2][i] = p.field_1350;
        }
        return out;
    }

    /** Ends the strike, handing the sim back to physics with a velocity
     *  along the strike direction scaled by the release power. */
    static void release(Sim s) {
        // Does nothing unless a strike is running, so repeated calls do not re-apply the kick.
        if (s.sStart < 0) return;
        s.sStart = -1;
        s.sImpact = -1;
        double power = s.sPower;
        class_243 dir = s.sDir;
        for (int i = 1; i <= s.n; i++) {
            // Same falloff as whip. The power then returns to 9 for the next strike.
            double k = power / HZ * (0.4 + 0.6 * i / s.n);
            s.px[i] = s.x[i] - dir.field_1352 * k;
            s.py[i] = s.y[i] - dir.field_1351 * k - 0.25 * k;
            s.pz[i] = s.z[i] - dir.field_1350 * k;
        }
        s.sPower = 9;
    }

    public static void clear() {
        SWINGS.clear();
        SIMS.clear();
        LINES.clear();
        LAST.clear();
    }

    static Iterator<Sim> sims() {
        return SIMS.iterator();
    }
}
