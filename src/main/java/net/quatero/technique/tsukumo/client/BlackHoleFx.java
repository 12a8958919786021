/*
 * Draws the client-side effects for black hole entities and keeps the per-hole timing data they
 * need. Network stage events go through event into BH, and tick drops old entries for holes that
 * are no longer loaded. render walks the loaded entities and calls draw for each hole. draw moves
 * through three stages by age: an inhale stage, a disk stage, and an evaporation burst. It also
 * registers light sources and darkens the sky through sky. Separately, suck queues block records
 * into SUCKB. renderSuckBlocks animates each record toward the first loaded hole and keeps only
 * the records still travelling.
 */
package net.quatero.technique.tsukumo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.tsukumo.BlackHoleEntity;
import net.quatero.technique.tsukumo.Mass;
import net.quatero.technique.tsukumo.StarNet;
import net.quatero.technique.tsukumo.TsukumoModule;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_776;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public final class BlackHoleFx {
    private BlackHoleFx() {
    }

    /**
     * Keyed by entity id; each value is [start time, owner id, collapse time, evaporate time], and
     * the last two stay -1 until their event arrives.
     */
    static final Map<Integer, double[]> BH = new HashMap<>();

    /** FX counters. */
    public static int frames, lensFrames, diskFrames, evaporations;
    public static int suckedDrawn;
    /** Frames queued to the volume renderer. */
    public static int volumeFrames;
    /**
     * Counts records queued by suck; suckedDropped counts records refused because the queue was at
     * suckCap.
     */
    public static int suckedMade;
    public static int suckedDropped;

    static final Set<Integer> COLLAPSE_HIT = new HashSet<>();

    /**
     * Resets the shared maps and lists only; the counters keep their values.
     */
    static void clear() {
        BH.clear();
        SUCKB.clear();
        COLLAPSE_HIT.clear();
    }

    /**
     * The first event for an id creates the record with t as its start, whatever the stage. A
     * later BH_CRITICAL overwrites the start time and owner, so a repeated critical event restarts
     * the clock.
     */
    static void event(int id, int stage, int owner, int grab, double t) {
        double[] r = BH.computeIfAbsent(id, k -> new double[]{t, owner, -1, -1});
        if (stage == StarNet.BH_CRITICAL) {
            r[0] = t;
            r[1] = owner;
        }
        if (stage == StarNet.BH_COLLAPSE) {
            r[2] = t;
        }
        if (stage == StarNet.BH_EVAPORATE) {
            r[3] = t;
            evaporations++;
        }
    }

    /**
     * Queue limit by quality level: 260 at level 2, 140 at level 1, and 50 for any other value.
     */
    static int suckCap() {
        return StarGl.q() == 2 ? 260 : StarGl.q() == 1 ? 140 : 50;
    }

    /**
     * Only block states whose render type equals field_11458 are queued. The origin is the center
     * of the block containing at. The phase is drawn from [0, 6.28), the scale from [0.55, 0.95),
     * and the seed from [0, 1).
     */
    static void suck(class_243 at, class_2680 st, int col, double t) {
        if (st == null || st.method_26217() != class_2464.field_11458) {
            return;
        }
        if (SUCKB.size() >= suckCap()) {
            suckedDropped++;
            return;
        }
        SUCKB.add(new Object[]{class_243.method_24953(class_2338.method_49638(at)), st, t,
                StarFx.RNG.method_43058() * 6.28, 0.55f + StarFx.RNG.method_43057() * 0.4f,
                StarFx.RNG.method_43058()});
        suckedMade++;
    }

    /** [origin, state, startTime, phase, scale, seed] */
    static final List<Object[]> SUCKB = new ArrayList<>();
    /**
     * Multiplies the horizon radius to get the drawn size; it is used for the swallow radius and
     * the disk light ring.
     */
    static final float VIS = 0.55f;
    /**
     * DISK_IN and DISK_OUT are the disk radii as multiples of the horizon radius. TILT is the disk
     * normal's tilt from vertical, in degrees.
     */
    static final float DISK_IN = 2.7f, DISK_OUT = 10.6f, TILT = 13f;
    static int skyFrames;

    /**
     * Interpolated entity position, raised by coreLift for the given age.
     */
    static class_243 center(BlackHoleEntity bh, float td, double age) {
        class_243 lp = bh.method_30950(td);
        return lp.method_1031(0, BlackHoleEntity.coreLift(age), 0);
    }

    /**
     * Only the first black hole found is used as the target. rs is its visible horizon before age
     * 20 it is a fixed 0.3. Records that survive are written back at the end, so each call
     * advances and prunes the queue.
     */
    static void renderSuckBlocks(class_4587 pose, class_4184 camera, double tick, float td) {
        if (SUCKB.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            SUCKB.clear();
            return;
        }
        // follow the black hole position (if loaded) for inspiral direction
        class_243 bhCenter = null;
        float rs = 1.0f;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof BlackHoleEntity bh) {
                double age = bh.field_6012 + td;
                bhCenter = center(bh, td, age);
                rs = age >= 20 ? Mass.horizon((int) (age - 20)) * VIS : 0.3f;
                break;
            }
        }
        class_4597.class_4598 buf = mc.method_22940().method_23000();
        class_776 dispatcher = mc.method_1541();
        class_243 cam = camera.method_19326();
        List<Object[]> next = new ArrayList<>();
        for (Object[] s : SUCKB) {
            class_243 origin = (class_243) s[0];
            // Ticks since the record was queued.
            double local = tick - (double) s[2];
            if (bhCenter == null && local > 40) {
                continue; // no black hole loaded: old sticks expire
            }
            // inspiral toward the core; the trip takes longer for blocks further away
            class_243 homing = bhCenter != null ? bhCenter : origin.method_1031(0, 3.0, 0);
            double d0 = Math.max(0.5, homing.method_1020(origin).method_1033());
            // Trip length is 18 + 1.5·d0 ticks. For example, a block 10 away takes 33 ticks, so
            // local 16.5 gives t = 0.5. Records are also removed after 140 ticks whatever their
            // progress.
            double t = local / (18.0 + d0 * 1.5);
            if (t >= 1.0 || local > 140) {
                continue;
            }
            // per-stick random seed and base scale
            double wph = (double) s[5];
            float sc0 = (float) s[4];
            double ang = (double) s[3] + local * (0.15 + wph * 0.1);
            class_243 p;
            float sc = sc0;
            float stretch = 1f;
            class_243 toward;
            // The first 18% of the trip raises the block 1.5 with a smoothstep and a ±0.06 wobble.
            if (t < 0.18) {
                // lift off the ground with a small wobble
                double u = t / 0.18;
                p = origin.method_1031(Math.sin(local * 0.9 + wph * 9) * 0.06, u * u * (3 - 2 * u) * 1.5, Math.cos(local * 0.8 + wph * 7) * 0.06);
                toward = homing.method_1020(p);
            } else {
                double u = (t - 0.18) / (1.0 - 0.18);    // 0 far → 1 at horizon
                double uu = u * u;                        // slow far out, plunges at the end
                // radial fall toward the core, wound around the fall axis on a spiral
                class_243 rise = homing.method_1020(origin.method_1031(0, 1.5, 0));
                double dist = rise.method_1033();
                class_243 axis = rise.method_1021(1.0 / Math.max(1e-4, dist));
                class_243[] pl = GarudaSpine.basis(axis);
                // The radial distance left is dist·(1 − u²). At u = 0.5, 75% of it remains.
                double shrink = dist * (1.0 - uu);
                double sp = (double) s[3] + uu * (5 + 3 * wph);
                // Orbit radius follows sin(π·min(1, 1.2u)). It peaks near u ≈ 0.42 and is zero
                // from u ≈ 0.83 on, so the final part is a straight plunge.
                double incl = shrink * 0.35 * Math.sin(Math.PI * Math.min(1.0, u * 1.2));
                p = homing.method_1020(axis.method_1021(shrink))
                        .method_1019(pl[0].method_1021(Math.cos(sp) * incl))
                        .method_1019(pl[1].method_1021(Math.sin(sp) * incl));
                toward = homing.method_1020(p);
                // stretched along the fall direction
                stretch = (float) (1.0 + uu * 3.0);
                // At the horizon (uu = 1), stretch reaches 4 and the scale drops to 18% of sc0.
                sc *= (float) (1.0 - uu * 0.82);           // shrink into the horizon
                // A record that comes within 0.9·rs of the target is dropped and not carried to
                // the next frame.
                if (p.method_1022(homing) < rs * 0.9) {
                    continue;                      // swallowed by the core
                }
                // The spin winds down to zero as the block arrives.
                ang *= 1.0 - uu;
            }
            // Scaling x and z by sc/√stretch and y by sc·stretch keeps sx·sx·sz = sc³, so the
            // block gets longer without changing volume.
            float sx = sc / (float) Math.sqrt(stretch), sz = sc * stretch;

            // A near-zero direction has no usable normal, so +Y is used instead.
            if (toward.method_1027() < 1e-8) {
                toward = new class_243(0, 1, 0);
            } else {
                toward = toward.method_1029();
            }
            pose.method_22903();
            pose.method_22904(p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350);
            // Turns the model's +Y onto the travel direction, then spins it about that axis. The
            // later −0.5 offset centers the unit block model on the pivot.
            pose.method_22907(new Quaternionf().rotationTo(0, 1, 0, (float) toward.field_1352, (float) toward.field_1351, (float) toward.field_1350));
            pose.method_22907(new Quaternionf().rotationY((float) ang));
            pose.method_22905(sx, sz, sx); // stretched into a spinning stick
            pose.method_22904(-0.5, -0.5, -0.5);
            // Light is sampled at the block the record currently occupies.
            int light = class_761.method_23794(mc.field_1687, class_2338.method_49638(p));
            dispatcher.method_3353((class_2680) s[1], pose, buf, light, class_4608.field_21444);
            pose.method_22909();
            next.add(s);
            suckedDrawn++;
        }
        buf.method_22993();
        // The queue now holds only the records drawn this frame.
        SUCKB.clear();
        SUCKB.addAll(next);
    }

    static void tick() {
        // forget black holes that are no longer loaded and started over 300 ticks ago
        BH.entrySet()
                .removeIf(e -> StarFx.ent(e.getKey()) == null && ClientState.now() - e.getValue()[0] > 300);
    }

    static void render(class_4184 camera, float td, double tick) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof BlackHoleEntity bh) {
                // A hole seen before any event gets a start time set back by its age and blank
                // collapse and evaporate slots.
                BH.computeIfAbsent(bh.method_5628(), k -> new double[]{tick - bh.field_6012, bh.ownerId(), -1, -1});
                double age = bh.field_6012 + td;
                draw(bh, center(bh, td, age), age, tick, td);
            }
        }
    }

    static class_243 diskNormal() {
        // Tilts the normal from +Y toward +X by TILT degrees.
        return new class_243(Math.sin(Math.toRadians(TILT)), Math.cos(Math.toRadians(TILT)), 0).method_1029();
    }

    /**
     * Step count sent to the volume renderer: 96, 64, or 40 by quality.
     */
    static int steps() {
        return StarGl.q() == 2 ? 96 : StarGl.q() == 1 ? 64 : 40;
    }

    static float scale() {
        return TsukumoModule.CONFIG.bhHorizonEnd / 1.6f;
    }

    // ── Phases: inhale (age < 20) → accretion disk with lensing (20+) →
    //    evaporation burst from age 180.
    static void draw(BlackHoleEntity bh, class_243 c, double age, double tick, float td) {
        frames++;
        // The horizon is 0 during the inhale and then comes from Mass.horizon, counting ticks from
        // age 20.
        float rs = age >= 20 ? Mass.horizon((int) (age - 20)) : 0f;
        int q = StarGl.q();
        boolean post = age >= 180;
        double since = age - 180;
        class_243 nrm = diskNormal();
        float s = scale();
        class_243 src = bh.method_30950(td); // entity position without the core lift
        sky(c, age, tick);
        // world-light source at the core, registered every phase
        StarLight.hold("bh" + bh.method_5628(), c, 15);
        // second light source just above the entity position
        StarLight.hold("bhg" + bh.method_5628(), src.method_1031(0, 0.5, 0), 13);
        // four lights below the disk while it is shown
        if (age >= 20 && age < 186) {
            // The disk lights sit on a ring at 55% of the visible outer disk radius, 90° apart
            // starting at 0.4 rad, 3.5 blocks below the core.
            float dmid = rs * VIS * DISK_OUT * 0.55f;
            for (int k = 0; k < 4; k++) {
                double kt = k * (Math.PI / 2) + 0.4;
                StarLight.hold("bhd" + k + "_" + bh.method_5628(),
                        c.method_1031(Math.cos(kt) * dmid, -3.5, Math.sin(kt) * dmid), 13);
            }
        }

        // coreR grows as g² from 0.03·s to 0.23·s. The shell radius factor goes from 0.2 to 1.2
        // every 6 ticks. The shell is queued only during ticks whose whole part is a multiple of
        // 6, namely 0, 6, 12 and 18.
        if (age < 20) {
            // inhale: the core grows from a point, with a pulsing gold shell every 6 ticks
            float g = (float) (age / 20);
            float coreR = (0.03f + 0.2f * g * g) * s;
            float coreSteps = 5.5f * s * (float) (age % 6 / 6 + 0.2);
            float coreConstantR = 3.0f + 6.0f * g;
            StarVolume.queue(c, coreR, coreConstantR * s, nrm, DISK_IN, DISK_OUT, 0f, 0f, 0.3f, 1f, 0f, StarGl.DISK_HOT, 1f, steps());
            if ((int) age % 6 == 0) StarVolume.shell(c, coreSteps, 0.35f * s, 0.03f * g, 0.6f, StarGl.GOLD, 1f);
            volumeFrames++;
            return;
        }
        // fades out over the first 8 ticks after the evaporation
        float tFull = post ? (float) class_3532.method_15350(1.0 - since / 8.0, 0, 1) : 1f;

        // expanding shell while the disk forms (first 14 ticks)
        if (age - 20 < 14) {
            // The shell radius grows from 2·s to 24.4·s over 14 ticks while its strength fades
            // linearly to 0.
            double wf = age - 20;
            StarVolume.shell(c, (float) (2 + wf * 1.6) * s, 0.6f * s, 0.1f * (float) (1 - wf / 14), 1, StarGl.DISK_GOLD, 1f);
        }
        // the disk grows in over 20 ticks
        float tsc = (float) class_3532.method_15350((age - 20) / 20, 0.08, 1);
        // visible horizon radius, collapsing after the evaporation
        float baseRs = 0.55f * rs * (post ? (float) (1.0 - StarFx.ease(class_3532.method_15350(since / 7.0, 0, 1))) : 1f);
        if (StarVolume.usable()) {
            // glow fades to 0 within 10 ticks after evaporation. strip starts at 1.15·1.9 and
            // returns to 1.15 within 5 ticks. late widens the outer disk to 1.8× over 8 ticks.
            float glow = (float) Math.pow(tsc, 0.7) * (post ? (float) class_3532.method_15350(1 - since / 10, 0, 1) : 1f);
            float strip = 1.15f * (post ? 1f + 0.9f * (float) class_3532.method_15350(1 - since / 5, 0, 1) : 1f);
            float late = post ? 1f + 0.8f * (float) StarFx.ease(class_3532.method_15350(since / 8, 0, 1)) : 1f;
            // The horizon argument stays at least 0.01. Its flag drops to 0 once baseRs is 0.012
            // or less.
            StarVolume.queue(c, Math.max(baseRs, 0.01f), Math.max(5f, 0.55f * rs * 14.5f), nrm, DISK_IN, DISK_OUT * late,
                    glow, strip, 0.25f + 0.75f * tsc * tsc, baseRs > 0.012f ? 1 : 0, 1, StarGl.DISK_GOLD, tFull, steps());
            volumeFrames++;
            lensFrames++;
            diskFrames++;
        } else if (tFull > 0.01f) {
            // The mesh fallback stops once tFull falls to 0.01, just before 8 ticks after
            // evaporation.
            fallback(c, nrm, baseRs, tsc, tFull, q);
        }

        // — evaporation burst (16 ticks from age 180) —
        if (post && since < 16) {
            // bt reaches 1 at 12 ticks. Because bp is then 0, the shells are queued with zero
            // strength for the last 4 of the 16 ticks.
            float bt = (float) class_3532.method_15350(since / 12f, 0, 1);
            float bp = 1 - bt;

            float thr = TsukumoModule.CONFIG.bhBurstRadius;

            // flash core
            if (since < 6) {
                // Flash opacity falls linearly from 1 to 0 over 6 ticks while the two spheres grow
                // along the ease curve.
                float op = (float) (1.0 - (since / 6.0));
                StarMesh m = StarGl.begin(11, 1, StarGl.DISK_HOT, StarGl.DISK_GOLD, c);
                m.param(1.0f * op, 0, 0, op);
                m.sphere(c, (1.0f + 3.5f * (float) StarFx.ease(since / 3.0)) * s, 14, 24, 0.15f, (float) tick * 0.3f);
                m.param(0.5f * op, 0, 0, 0.7f * op);
                m.sphere(c, (2.0f + 6.0f * (float) StarFx.ease(since / 4.0)) * s, 14, 24, 0.2f, (float) tick * 0.2f);
                StarGl.end(m);
            }

            // two expanding shells: gold, and a smaller hot one
            StarVolume.shell(c, thr * (float) StarFx.ease(bt), 1.2f * s, 0.16f * bp, 1.2f, StarGl.DISK_GOLD, 1f);
            StarVolume.shell(c, thr * 0.7f * (float) StarFx.ease(bt * 1.2), 0.8f * s, 0.08f * bp, 0.8f, StarGl.DISK_HOT, 1f);
        }
    }

    /** Mesh look when the volume renderer is unavailable: black sphere plus disk. */
    static void fallback(class_243 c, class_243 nrm, float rs, float tsc, float tFull, int q) {
        // Called with the visible horizon radius, so the black sphere is 2.6× that size and
        // shrinks to zero as tFull falls. The disk uses the same radius times DISK_IN and
        // DISK_OUT, scaled by tsc.
        StarMesh m = StarGl.begin(4, 0, StarGl.BLACK, StarGl.BLACK, c);
        m.sphere(c, rs * 2.6f * tFull, q == 0 ? 12 : 16, q == 0 ? 20 : 28, 0, 0);
        StarGl.end(m);
        StarMesh dm = StarGl.begin(2, 1, StarGl.DISK_HOT, StarGl.DISK_GOLD, c);
        diskMesh(dm, c, nrm, rs * DISK_IN * tsc, rs * DISK_OUT * tsc, rs * 1.2f, rs * 0.5f, q == 2 ? 96 : 64, q == 0 ? 4 : 8, tFull, true);
        StarGl.end(dm);
    }

    // ── meshes ───────────────────────────────────────────────────────────────

    static void diskMesh(StarMesh m, class_243 c, class_243 axis, float rIn, float rOut, float zIn, float zOut,
                         int seg, int rings, float alpha, boolean walls) {
        // Builds rings from rIn to rOut, with the thickness going linearly from zIn to zOut. Top
        // faces sit half the thickness along n, and bottom faces sit half below it, with reversed
        // winding and negated normals.
        class_243 n = axis.method_1029();
        class_243[] bas = GarudaSpine.basis(n);
        class_243 look = StarGl.camLook;
        for (int ri = 0; ri < rings; ri++) {
            float f0 = ri / (float) rings, f1 = (ri + 1) / (float) rings;
            float r0 = rIn + (rOut - rIn) * f0, r1 = rIn + (rOut - rIn) * f1;
            float hh0 = (zIn + (zOut - zIn) * f0) * 0.5f, hh1 = (zIn + (zOut - zIn) * f1) * 0.5f;
            // side brightness from how each segment faces the camera
            for (int j = 0; j < seg; j++) {
                double a0 = 2 * Math.PI * j / seg, a1 = 2 * Math.PI * (j + 1) / seg;
                class_243 ub0 = bas[0].method_1021(Math.cos(a0)).method_1019(bas[1].method_1021(Math.sin(a0)));
                class_243 ub1 = bas[0].method_1021(Math.cos(a1)).method_1019(bas[1].method_1021(Math.sin(a1)));
                // The tangent n × u is compared with the camera look. The value is 0 where the
                // disk edge moves along the view direction and 1 where it moves against it. The
                // per-quad brightness is the mean of both edges.
                float horiz0 = (float) (0.5 - 0.5 * n.method_1036(ub0).method_1026(look));
                float horiz1 = (float) (0.5 - 0.5 * n.method_1036(ub1).method_1026(look));
                float b0 = j / (float) seg, ve0 = (j + 1) / (float) seg;
                class_243 t00 = c.method_1019(ub0.method_1021(r0)).method_1019(n.method_1021(hh0));
                class_243 t10 = c.method_1019(ub1.method_1021(r0)).method_1019(n.method_1021(hh0));
                class_243 t11 = c.method_1019(ub1.method_1021(r1)).method_1019(n.method_1021(hh1));
                class_243 t01 = c.method_1019(ub0.method_1021(r1)).method_1019(n.method_1021(hh1));
                class_243 h00 = c.method_1019(ub0.method_1021(r0)).method_1020(n.method_1021(hh0));
                class_243 h10 = c.method_1019(ub1.method_1021(r0)).method_1020(n.method_1021(hh0));
                class_243 h11 = c.method_1019(ub1.method_1021(r1)).method_1020(n.method_1021(hh1));
                class_243 h01 = c.method_1019(ub0.method_1021(r1)).method_1020(n.method_1021(hh1));
                m.param(1f, (horiz0 + horiz1) * 0.5f, 0.5f, alpha);
                m.quad(t00, t10, t11, t01, n, n, n, n, f0, b0, f1, ve0);
                m.quad(h01, h11, h10, h00, n.method_22882(), n.method_22882(), n.method_22882(), n.method_22882(), f1, b0, f0, ve0);
                // With walls set, the first ring gets an inner wall facing the center and the last
                // ring gets an outer wall facing outward.
                if (walls && ri == 0) {
                    m.quad(t10, t00, h00, h10, ub1.method_22882(), ub0.method_22882(), ub0.method_22882(), ub1.method_22882(), 0, ve0, 0.02f, b0);
                }
                if (walls && ri == rings - 1) {
                    m.quad(t01, t11, h11, h01, ub0, ub1, ub1, ub0, 1, b0, 0.98f, ve0);
                }
            }
        }
    }

    /** Darkens the sky around a nearby black hole: two spheres around the camera,
     *  faded by distance to the hole and by its age. */
    static void sky(class_243 c, double age, double tick) {
        // Skipped entirely at quality level 0.
        if (StarGl.q() == 0) {
            return;
        }
        class_243 cam = StarGl.cam();
        // Full strength within 80 blocks and zero beyond 200. For example, at 140 blocks prox is
        // 0.5.
        float prox = (float) class_3532.method_15350(1 - (cam.method_1022(c) - 80) / 120, 0, 1);
        // Fades in over the first 30 ticks of age and out between ages 180 and 192, so it clears
        // shortly after evaporation.
        float vis = prox * ((float) class_3532.method_15350(age / 30, 0, 1)
                * (float) class_3532.method_15350((192 - age) / 12, 0, 1));
        if (vis <= 0.01f) {
            return;
        }
        // The outer sphere's radius is the view distance setting × 16 × 0.85, capped at 150. The
        // inner sphere is fixed at 72 and drawn at lower strength.
        float R = Math.min(150f, class_310.method_1551().field_1690.method_38521() * 16 * 0.85f);
        StarMesh m = StarGl.begin(13, 2, StarGl.rgb(0x1a1026), StarGl.BLACK, cam);
        m.param(0.82f * vis, 0, 0, 1);
        m.sphere(cam, R, 12, 20, 0, 0);
        m.param(0.35f * vis, 0, 0, 1);
        m.sphere(cam, 72, 10, 18, 0, 0);
        StarGl.end(m);
        skyFrames++;
    }
}
