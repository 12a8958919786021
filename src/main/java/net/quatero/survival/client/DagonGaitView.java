package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.survival.boss.Dagon;
import net.quatero.survival.boss.DagonBreak;
import net.quatero.survival.boss.DagonGait;
import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Client-side procedural gait for the Dagon boss. Per entity it measures body motion, runs a two-foot
 * stance/swing machine on the phase clock and parameters from {@link DagonGait}, and writes the walk
 * layer, hip drop and leg IK onto the GeckoLib bones.
 *
 * <p>It also hosts an optional diagnostic tap that records measured footing state.
 *
 * <p>Timing reads {@link ClientState#time}.
 */
@Environment(EnvType.CLIENT)
public final class DagonGaitView {

    /** Vertical offset added to the body's height when placing foot targets in model space. */
    public static final double GECKO_LIFT = 0.01;
    static final double MOVE_ON = 0.014;
    static final double MOVE_OFF = 0.006;
    static final double SETTLE_CADENCE = 0.06;
    static final double MAX_CADENCE = 0.13;
    static final double STEP_DIST = 0.17;
    static final double STEP_DIST_CAST = 0.24;
    static final double STEP_YAW = 25.0;
    static final double STEP_YAW_CAST = 35.0;
    static final double SNAP_DIST = 0.9;
    static final double SKID_DIST = 0.5;
    public static double skidTotal;

    private DagonGaitView() {
    }

    /** Per-foot gait state: planted position (gx, gy, gz, yaw), swing start (s*) and target (t*). */
    @Environment(EnvType.CLIENT)
    static final class Foot {
        final int side;
        final double off;
        boolean swing;
        boolean liftPitch;
        double gx;
        double gy;
        double gz;
        double yaw;
        double sx;
        double sy;
        double sz;
        double syaw;
        double tx;
        double ty;
        double tz;
        double tyaw;
        double u;
        double u0;
        double pitch = 0.0;
        double pivot = 0.0;
        double fp;
        double ikW = 0.0;
        double[] footEuler;
        int landings;
        double miss;
        boolean clipStep;
        int skids;
        double ax;
        double ay;
        double az;

        Foot(int side) {
            this.side = side;
            // The right foot runs at phase offset 0 and the left at 0.5, so the feet are always
            // half a cycle apart.
            off = side > 0 ? 0.0 : 0.5;
        }
    }

    /** Controller state for one boss. */
    @Environment(EnvType.CLIENT)
    public static final class State {
        boolean init;
        double at = Double.NaN;
        double lastFrame = Double.NaN;
        class_243 pos = class_243.field_1353;
        class_243 lastPos = class_243.field_1353;
        double yaw;
        double vx;
        double vz;
        double speed;
        double df = 1.0;
        double dr;
        double p;
        double cadence;
        double lastCadence;
        double moveW;
        double airW;
        double settleW;
        double landDip;
        double sinceStep;
        boolean moving;
        boolean air;
        boolean settling;
        DagonGait.Params g = DagonGait.params(0.0, 0.0, 0.0);
        final Foot[] feet = {new Foot(1), new Foot(-1)};
        double drop;
        int mode;
    }

    private static final Map<Integer, State> BY_ID = new HashMap<>();

    public static boolean probe = false;

    /** The controller state for one boss (created on its first update), or null if none exists. */
    public static State state(Dagon d) { return BY_ID.get(d.method_5628()); }

    /**
     * One diagnostic record of measured footing state.
     *
     * @param low    ankle height above the ground directly under it, per leg
     * @param miss   distance between the IK'd ankle and the solve target in model px
     * @param skids  cumulative safety skids per leg
     */
    @Environment(EnvType.CLIENT)
    public record Sample(double t, int id, int mode, double speed, double cadence, double stride,
                         double p, boolean air, boolean[] stance, boolean[] flat, double[] low,
                         double[] ax, double[] az, int[] landings, double x, double z, double yaw,
                         double ikW, byte phase, double[] miss, int[] skids, double drop) {}

    public static final List<Sample> SAMPLES = new ArrayList<>();

    static boolean locomotion(byte phase) {
        return phase == CurseEntity.IDLE || phase == CurseEntity.STALK || phase == CurseEntity.RETREAT;
    }

    /** Phases that play the airborne leg pose themselves, plus airborne locomotion. */
    static boolean airClip(Dagon d) {
        byte phase = d.phase();
        if (phase == CurseEntity.FLOATING || phase == CurseEntity.FLOAT_UP || phase == CurseEntity.KNOCKED || phase == CurseEntity.HOP) return true;
        return locomotion(phase) && d.clientAir;
    }

    static double ikTarget(Dagon d, State s, Foot f) {
        if (s.air || d.field_6213 > 0) return 0D;
        byte phase = d.phase();
        if (phase == CurseEntity.FLOAT_UP || phase == CurseEntity.KNOCKED || phase == CurseEntity.FLOATING) return 0D;
        if (phase == CurseEntity.KICK && f.side > 0) return 0D;
        return 1D;
    }

    // ════════════════════════════════════════════════════════════════════════════
    //  Update: movement measurement, the per-foot gait machine
    // ════════════════════════════════════════════════════════════════════════════

    public static State update(Dagon d, float tickDelta) {
        // One State per value of method_5628, kept until purge or clear.
        State s = BY_ID.computeIfAbsent(d.method_5628(), k -> new State());
        double now = ClientState.time(tickDelta);
        // A second call with the same clock value returns the state untouched, so the gait
        // advances at most once per distinct frame time however many times it is asked.
        if (now == s.lastFrame) return s;
        s.lastFrame = now;
        // Purging only runs once more than 48 controllers exist.
        if (BY_ID.size() > 48) {
            purge(now);
            BY_ID.put(d.method_5628(), s);
        }

        // Interpolated position and body yaw for this frame.
        class_243 pos = d.method_30950(tickDelta);
        double yaw = class_3532.method_17821(tickDelta, d.field_6220, d.field_6283);
        // Start over on the first update, after a gap over 20, when the clock runs backwards, or
        // when the position jumps past the threshold since the last frame.
        boolean reset = !s.init || Double.isNaN(s.at) || now - s.at > 20D || now < s.at
                || pos.method_1025(s.lastPos) > 9D;
        // dt is zero on a reset frame, so nothing is smoothed or advanced then. It is capped at 2
        // so one long frame cannot overshoot the easing.
        double dt = reset ? 0D : Math.min(2D, now - s.at);
        s.at = now;
        s.pos = pos;
        s.yaw = yaw;
        class_1937 world = d.method_37908();

        // Body frame: forward from yaw, right perpendicular to it.
        double hradXz = Math.toRadians(yaw);
        double fx = -Math.sin(hradXz), fz = Math.cos(hradXz);
        double rx = -fz, rz = fx; // right vector
        // Air detect: height above the sampled ground, with hysteresis between the entering and
        // leaving thresholds.
        double gy = ground(world, d, pos.field_1352, pos.field_1351, pos.field_1350, 2.2D);
        double h = Double.isNaN(gy) ? 9D : pos.field_1351 - gy;
        byte phase = d.phase();
        boolean air = phase == CurseEntity.FLOATING || phase == CurseEntity.FLOAT_UP || d.method_5869()
                || (s.air ? h > 0.08D && !(d.method_24828() && h < 0.2D) : h > 0.35D && !d.method_24828());
        if (d.field_6213 > 0) air = false; // a dying boss is never treated as airborne
        if (reset) reset(s, pos, yaw, gy, air);
        if (dt > 1e-6D) {
            // Frame-rate independent exponential smoothing with time constant 2. For example, dt =
            // 1 gives k ≈ 0.39 of the way toward the new velocity.
            double k = 1D - Math.exp(-dt / 2D);
            s.vx += ((pos.field_1352 - s.lastPos.field_1352) / dt - s.vx) * k;
            s.vz += ((pos.field_1350 - s.lastPos.field_1350) / dt - s.vz) * k;
        }
        s.lastPos = pos;
        s.speed = Math.hypot(s.vx, s.vz);
        // Checked before s.air is overwritten, so this runs only on the frame the boss lands.
        if (s.air && !air) {
            // Landing: legs seat where the body sits, and the body dips by the fall speed.
            for (Foot f : s.feet) plantRest(s, f, world, d);
            // The dip grows with the downward y of method_18798 and is capped at 2.2. For example,
            // -0.15 gives 0.8 + 0.9 = 1.7.
            s.landDip = Math.min(2.2D, 0.8D + Math.max(0D, -d.method_18798().field_1351) * 6D);
            s.p = 0D; // restart the gait phase
        }
        s.air = air;
        d.clientAir = air && !(phase == CurseEntity.FLOATING || phase == CurseEntity.FLOAT_UP);
        s.airW = approach(s.airW, air ? 1D : 0D, dt / 3D);

        // ── Movement: hysteresis on speed, and direction relative to the body ──
        boolean wasMoving = s.moving;
        // Same on/off thresholds as MOVE_ON and MOVE_OFF: start above 0.014, stop only at or below
        // 0.006, so speed noise does not toggle the gait.
        s.moving = !air && d.field_6213 <= 0 && s.speed > (s.moving ? 0.006D : 0.014D);
        // Heading is only updated above 0.003 speed and renormalized to unit length, so side² plus
        // forward² stays 1.
        if (s.speed > 0.003D) {
            double df = (s.vx * fx + s.vz * fz) / s.speed;
            double dr = (s.vx * rx + s.vz * rz) / s.speed;
            double k = 1D - Math.exp(-dt / 2.5D);
            s.df += (df - s.df) * k;
            s.dr += (dr - s.dr) * k;
            double hardL = Math.hypot(s.df, s.dr);
            if (hardL > 1e-6D) { s.df /= hardL; s.dr /= hardL; }
        }
        // side and back are squared components of a unit direction, so each lies between 0 and 1.
        // back is nonzero only when moving backwards.
        double side = s.dr * s.dr, back = s.df < 0D ? s.df * s.df : 0D;
        s.g = DagonGait.params(s.speed, side, back);
        s.landDip = Math.max(0D, s.landDip - dt * 0.25D);

        // IK weights ease toward their targets.
        for (Foot f : s.feet) {
            double target = ikTarget(d, s, f);
            // A foot coming back onto IK is re-planted under the body first, so the blend does not
            // pull it toward a stale ground position.
            if (f.ikW < 0.02D && target > 0D) { // just braced: rest where the body sits
                plantRest(s, f, world, d);
                f.swing = false;
            }
            f.ikW = approach(f.ikW, target, dt / 3D);
        }

        // ── Starting to move: the rearmost planted foot lifts first ──
        if (s.moving && !wasMoving) {
            Foot nearest = s.feet[0];
            double best = Double.MAX_VALUE;
            for (Foot f : s.feet) {
                // Projects each foot's offset from the body onto the velocity. The smallest value
                // is the rearmost foot, and phasing it to beta makes it lift on this very frame.
                double fwd = ((f.gx - pos.field_1352) * s.vx + (f.gz - pos.field_1350) * s.vz)
                        / Math.max(1e-6D, s.speed);
                if (!f.swing && fwd < best) { best = fwd; nearest = f; }
            }
            // Only when no swing is in progress, so a foot already in the air is not thrown to
            // another point of its arc.
            if (!anySwing(s)) s.p = frac(s.g.beta() - nearest.off);
        }

        // ── Cadence: gait cadence while moving, a capped settle cadence while swings finish ──
        s.settling = false;
        double cad;
        if (s.moving) {
            cad = Math.min(MAX_CADENCE, s.g.cadence());
        } else if (anySwing(s)) {
            // The settle cadence carries the last moving cadence, capped at MAX_CADENCE and
            // floored at SETTLE_CADENCE, so an interrupted swing finishes at a steady rate.
            cad = Math.max(Math.min(s.lastCadence, MAX_CADENCE), SETTLE_CADENCE);
            s.settling = true;
        } else cad = 0D;
        // Only nonzero cadences are remembered, so a stop keeps the last real one for settling.
        if (cad > 0D) s.lastCadence = cad;
        s.cadence = cad;
        s.sinceStep += dt;
        // Standing still: the foot furthest from its rest point takes a corrective step.
        if (!s.moving && !anySwing(s) && !air && d.field_6213 <= 0) {
            // Non-locomotion phases tolerate a larger offset before stepping.
            boolean cast = !locomotion(phase);
            Foot need = null;
            // Starting worst at 1 means a foot steps only when its distance or yaw exceeds its
            // threshold. For example, 0.2 off with STEP_DIST 0.17 gives 1.18.
            double worst = 1D;
            for (Foot f : s.feet) {
                if (f.ikW < 0.5D) continue;
                double[] rs = restPoint(s, f, world, d);
                double w = Math.hypot(f.gx - rs[0], f.gz - rs[2]);
                double yw = Math.abs(DagonGait.wrap(f.yaw - rs[3]));
                // 0.9 matches SNAP_DIST.
                if (w > 0.9D) { plantRest(s, f, world, d); continue; } // too far: snap without a step
                double over = Math.max(w / (cast ? STEP_DIST_CAST : STEP_DIST),
                        yw / (cast ? STEP_YAW_CAST : STEP_YAW));
                if (over > worst) { worst = over; need = f; }
            }
            // At most one corrective step per 1.5 time units.
            if (need != null && s.sinceStep > 1.5D) {
                // Setting the phase to beta minus the foot's offset puts that foot exactly at the
                // stance/swing boundary. Refreshing every f.u keeps the wrap check below from
                // reading this jump as a landing.
                s.p = frac(s.g.beta() - need.off);
                for (Foot f : s.feet) f.u = frac(s.p + f.off);
                startSwing(need, need.u);
                s.sinceStep = 0D;
                s.settling = true;
                cad = SETTLE_CADENCE;
                s.cadence = cad;
            }
        }
        // The phase advances by cadence × dt and is always kept in [0, 1).
        s.p = frac(s.p + cad * dt);

        // Planted feet that drift too far from their rest point are dragged back to the limit.
        for (Foot f : s.feet) {
            if (f.swing || f.ikW < 0.5D || air) continue;
            double[] rt = restPoint(s, f, world, d, s.moving ? s.g.width() : 3D);
            double ex = f.gx - rt[0], ez = f.gz - rt[2];
            double el = Math.hypot(ex, ez);
            // A planted foot more than SKID_DIST from its rest point is pulled back along the same
            // line to exactly that distance. For example, 0.8 off gives c = 0.625.
            if (el > SKID_DIST) {
                double c = SKID_DIST / el;
                double nx = rt[0] + ex * c, nz = rt[2] + ez * c;
                skidTotal += Math.hypot(nx - f.gx, nz - f.gz);
                f.gx = nx;
                f.gz = nz;
                double ny = ground(world, d, f.gx, pos.field_1351, f.gz, 0.75D);
                if (!Double.isNaN(ny))
                    f.gy = class_3532.method_15350(ny, pos.field_1351 - 0.6D, pos.field_1351 + 0.6D);
                f.skids++;
            }
        }
        // Only real motion feeds velocity and direction into the feet.
        double rdf = s.moving ? s.df : 0D;
        double svx = s.moving ? s.vx : 0D, svz = s.moving ? s.vz : 0D;

        // ── Per-foot: stance/swing from the foot's phase ──
        for (Foot f : s.feet) {
            double u = frac(s.p + f.off);
            if (!f.swing) {
                // A planted foot lifts once its phase reaches beta, the stance fraction, but only
                // while moving and mostly on IK.
                if (u >= s.g.beta() && s.moving && f.ikW > 0.5D) startSwing(f, u);
            } else if (u < f.u - 1e-9D) land(f); // phase wrapped: the swing is over
            f.u = u;

            if (f.swing) {
                // Swing progress from lift-off at u0 to the wrap at 1. The floor on the
                // denominator avoids dividing by zero when u0 is near 1.
                double tau = class_3532.method_15350((u - f.u0) / Math.max(0.0001D, 1D - f.u0), 0D, 1D);
                // Target leads the rest point by the body's travel until the next stance midpoint.
                double rate = Math.max(0.0001D, cad);
                // The swing target leads the rest point by the body's travel over the rest of the
                // swing (tRun) plus half the stance (tRoll), so the body is over the foot at
                // mid-stance. For example, cadence 0.1, beta 0.6 and u 0.8 give 2 + 3 = 5 time
                // units of velocity.
                double tRun = s.moving ? (1D - u) / rate : 0D;
                double tRoll = s.moving ? s.g.beta() / (2D * rate) : 0D;
                double[] rt = restPoint(s, f, world, d, s.moving ? s.g.width() : 3D);
                f.tx = rt[0] + svx * (tRun + tRoll);
                f.tz = rt[2] + svz * (tRun + tRoll);
                double hitY = ground(world, d, f.tx, pos.field_1351, f.tz, 0.75D);
                f.ty = Double.isNaN(hitY) ? pos.field_1351
                        : class_3532.method_15350(hitY, pos.field_1351 - 0.6D, pos.field_1351 + 0.6D);
                f.tyaw = rt[3];
                double ease = DagonGait.ease(tau);
                // Lift is in model px, divided by 16. When not moving, a fixed 2.6 px is used.
                double lift = (s.moving ? s.g.lift() : 2.6D) / 16D;
                f.gx = f.sx + (f.tx - f.sx) * ease;
                f.gz = f.sz + (f.tz - f.sz) * ease;
                f.gy = f.sy + (f.ty - f.sy) * ease + lift * DagonGait.arc(tau);
                f.yaw = f.syaw + DagonGait.wrap(f.tyaw - f.syaw) * ease;
                double p = f.liftPitch ? f.fp : 0D;
                double pv = p * DagonGait.swingPitch(s.g, tau);
                double pivOff = DagonGait.pivotFor(-p * DagonGait.offPitch(s.g));
                f.pivot = pivOff + (DagonGait.pivotFor(p * DagonGait.strikePitch(s.g)) - pivOff)
                        * DagonGait.smooth(0D, 1D, tau);
                // Pitch eases with time constant 0.35 rather than jumping to the swing curve.
                f.pitch += (pv - f.pitch) * (1D - Math.exp(-dt / 0.35D));
            } else {
                // Stance: pitch follows the stance roll while moving, otherwise eases to flat.
                double tau = class_3532.method_15350(u / s.g.beta(), 0D, 1D);
                double tgt = s.moving && u < s.g.beta() ? rdf * DagonGait.stancePitch(s.g, tau) : 0D;
                f.pitch += (tgt - f.pitch) * (1D - Math.exp(-dt / 0.5D));
                f.pivot = DagonGait.pivotFor(f.pitch);
                // The direction at the end of stance is kept to shape the next swing's pitch.
                if (s.moving) f.fp = rdf;
            }
        }

        // Layer weights for the walk and settle waggles.
        boolean damper = locomotion(phase) && !air && d.field_6213 <= 0;
        // The walk weight rises over 4 time units and falls over 5.
        s.moveW = approach(s.moveW, damper && s.moving ? 1D : 0D, dt / (s.moving ? 4 : 5));
        s.settleW = approach(s.settleW, damper && s.settling && !s.moving ? 1D : 0D, dt / 2D);
        // Mode codes recorded in samples: 2 airborne, 1 moving, 3 settling, 0 idle.
        s.mode = air ? 2 : s.moving ? 1 : s.settling ? 3 : 0;
        s.init = true;
        return s;
    }

    static void startSwing(Foot f, double u0) {
        f.swing = true;
        f.u0 = u0;
        // Only a foot that was noticeably tipped carries its pitch into the swing.
        f.liftPitch = Math.abs(f.pitch) > 1D;
        f.sx = f.gx;
        f.sy = f.gy;
        f.sz = f.gz;
        f.syaw = f.yaw;
        f.tx = f.gx;
        f.ty = f.gy;
        f.tz = f.gz;
        f.tyaw = f.yaw;
    }

    static void land(Foot f) {
        f.swing = false;
        f.gx = f.tx;
        f.gz = f.tz;
        f.gy = f.ty;
        f.yaw = f.tyaw;
        f.landings++;
    }

    static boolean anySwing(State s) {
        return s.feet[0].swing || s.feet[1].swing;
    }

    /** Rest point under the hip: 3px out to the side, 0.3px forward, toed out 6°. */
    static double[] restPoint(State s, Foot f, class_1937 world, Dagon d) {
        return restPoint(s, f, world, d, 3D);
    }

    /** Rest point at a given lateral offset in model px. */
    static double[] restPoint(State s, Foot f, class_1937 world, Dagon d, double lat) {
        double hradXz = Math.toRadians(s.yaw);
        double fx = -Math.sin(hradXz), fz = Math.cos(hradXz);
        double rx = -fz, rz = fx;
        // The lateral offset and the 0.3 forward offset are model px, divided by 16 into blocks.
        // The foot yaw is turned out by 6° per side.
        double wx = s.pos.field_1352 + (rx * f.side * lat + fx * 0.3D) / 16D;
        double wz = s.pos.field_1350 + (rz * f.side * lat + fz * 0.3D) / 16D;
        return new double[]{wx, s.pos.field_1351, wz, s.yaw + f.side * 6D};
    }

    static void plantRest(State s, Foot f, class_1937 world, Dagon d) {
        double[] rt = restPoint(s, f, world, d);
        double gy = ground(world, d, rt[0], s.pos.field_1351, rt[2], 0.75D);
        f.gx = rt[0];
        f.gz = rt[2];
        f.gy = Double.isNaN(gy) ? s.pos.field_1351
                : class_3532.method_15350(gy, s.pos.field_1351 - 0.6D, s.pos.field_1351 + 0.6D);
        f.yaw = rt[3];
        f.swing = false;
        f.pitch = 0D;
        f.pivot = 0D;
    }

    /**
     * Rebuild footing from scratch: feet at their rest points, velocity cleared, gait phase at 0.
     * Used on the first frame, after a long gap, a jump in position, or when {@link ClientState#time}
     * went backwards.
     */
    static void reset(State s, class_243 pos, double yaw, double gy, boolean air) {
        s.pos = pos;
        s.lastPos = pos;
        s.yaw = yaw;
        s.speed = 0D;
        s.vx = 0D;
        s.vz = 0D;
        s.df = 1D;
        s.dr = 0D;
        s.p = 0D;
        s.landDip = 0D;
        s.settleW = 0D;
        s.moveW = 0D;
        s.air = air;
        s.airW = air ? 1D : 0D;
        for (Foot f : s.feet) {
            double[] rt = restPoint(s, f, null, null);
            f.gx = rt[0];
            f.gz = rt[2];
            f.gy = Double.isNaN(gy) ? pos.field_1351 : gy;
            f.yaw = rt[3];
            f.swing = false;
            f.pivot = 0D;
            f.pitch = 0D;
            f.ikW = air ? 0D : 1D;
            f.footEuler = null;
            // Feet resume at their phase offsets, matching a gait phase of 0.
            f.u = frac(f.off);
        }
    }

    /** Ground height under (x, z) from a ray cast 0.55 above y down to y - down, or NaN if nothing is hit. */
    static double ground(class_1937 world, Dagon d, double x, double y, double z, double down) {
        if (world == null) return Double.NaN;
        class_3965 hit = world.method_17742(new class_3959(new class_243(x, y + 0.55D, z),
                new class_243(x, y - down, z),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, d));
        return hit.method_17783() == class_239.class_240.field_1333
                ? Double.NaN : hit.method_17784().field_1351;
    }

    static double approach(double v, double t, double step) {
        // Moves toward t by at most step and never passes it.
        return v < t ? Math.min(t, v + step) : Math.max(t, v - step);
    }

    static double frac(double x) {
        // Always in [0, 1), also for negatives. For example, -0.25 gives 0.75.
        return x - Math.floor(x);
    }

    /** Drop controllers for bosses no longer updating. */
    static void purge(double now) {
        Iterator<State> it = BY_ID.values().iterator();
        while (it.hasNext()) {
            State s = it.next();
            // Removes controllers idle for more than 200 time units, never updated, or stamped
            // ahead of the clock.
            if (Double.isNaN(s.at) || now - s.at > 200D || now < s.at) it.remove();
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    //  Writes: hips, leg chains and the walk layer
    // ════════════════════════════════════════════════════════════════════════════

    /** Bone rotation in degrees (x, y, z) from the bone's radians, with x and y sign-flipped. */
    static double[] rot(CoreGeoBone b) {
        return new double[]{-Math.toDegrees(b.getRotX()), -Math.toDegrees(b.getRotY()), Math.toDegrees(b.getRotZ())};
    }

    /** Write a rotation in degrees back with the same sign flips as {@link #rot}. */
    static void setRot(CoreGeoBone b, double[] r) {
        // Inverse of rot: the x and y signs are flipped back before converting to radians.
        b.setRotX((float) Math.toRadians(-r[0]));
        b.setRotY((float) Math.toRadians(-r[1]));
        b.setRotZ((float) Math.toRadians(r[2]));
    }

    /** Additive rotation in degrees, same sign convention as {@link #rot}. */
    static void addRot(CoreGeoBone b, double x, double y, double z) {
        if (b == null) return;
        b.setRotX(b.getRotX() - (float) Math.toRadians(x));
        b.setRotY(b.getRotY() - (float) Math.toRadians(y));
        b.setRotZ(b.getRotZ() + (float) Math.toRadians(z));
    }

    /** A rigid transform: rotation matrix plus translation. */
    @Environment(EnvType.CLIENT)
    record Xf(double[][] r, double[] t) {
        static final Xf ID = new Xf(new double[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, new double[3]);

        Xf then(Xf c) { // this ∘ c (c applies first)
            double[] ct = DagonGait.mul(r, c.t);
            return new Xf(DagonGait.mul(r, c.r),
                    new double[]{ct[0] + t[0], ct[1] + t[1], ct[2] + t[2]});
        }

        double[] apply(double[] v) {
            double[] m = DagonGait.mul(r, v);
            return new double[]{m[0] + t[0], m[1] + t[1], m[2] + t[2]};
        }
    }

    /** Local transform of a bone: its rotation about the pivot, plus its position offset. */
    static Xf local(CoreGeoBone b, double[] piv) {
        double[] r = rot(b);
        double[][] m = DagonGait.re(r[0], r[1], r[2]);
        double[] w = DagonGait.mul(m, piv);
        // Rotation about the pivot: t = position + pivot - R·pivot, so the pivot stays fixed apart
        // from the bone's position offset.
        return new Xf(m, new double[]{b.getPosX() + piv[0] - w[0], b.getPosY() + piv[1] - w[1],
                b.getPosZ() + piv[2] - w[2]});
    }

    static final double[] P0 = {0, 0, 0}, P_HIPS = {0, 17, 0};

    /**
     * Joint pivots in model px. The hip, knee and ankle sit 2.6 px out per side at heights 17, 9.5
     * and 2.5.
     */
    static double[] pHip(int s) { return new double[]{2.6D * s, 17D, 0D}; }
    static double[] pKnee(int s) { return new double[]{2.6D * s, 9.5D, 0D}; }
    static double[] pAnkle(int s) { return new double[]{2.6D * s, 2.5D, 0D}; }

    public static void bones(Dagon d, AnimationProcessor<?> res, float tickDelta) {
        // Does nothing until update has run for this boss at least once.
        State s = BY_ID.get(d.method_5628());
        if (s == null || !s.init) return;
        CoreGeoBone rootBone = res.getBone("root");
        CoreGeoBone hips = res.getBone("hips");
        if (rootBone == null || hips == null) return;
        if (DagonBreak.on("gait")) { // diagnostic: raise the body and leave the clip poses alone
            rootBone.setPosY((float) (rootBone.getPosY() + 3D));
            return;
        }

        // ── Walk layer while moving, a gentler one while settling ──
        double wAll = s.moveW, wSet = s.settleW * (1D - s.moveW);
        if (wAll > 0.001D) {
            layer(res, s.p, s.g, s.speed, s.df, s.dr, wAll);
        } else if (wSet > 0.001D) {
            layer(res, s.p, DagonGait.params(0.03D, 0D, 0D), 0.03D, 1D, 0D, 0.6D * wSet);
        }
        // Scaled by 1 - airW, so the landing dip fades in only as the boss settles on the ground.
        if (s.landDip > 0.001D) rootBone.setPosY((float) (rootBone.getPosY() - s.landDip * (1D - s.airW)));

        double wIK = Math.max(s.feet[0].ikW, s.feet[1].ikW);
        double wAir = airClip(d) ? 0D : s.airW; // phases with their own airborne pose keep it
        if (wIK < 0.001D && wAir < 0.001D) {
            s.drop = 0D;
            return; // limbs stay on the animation system
        }

        // ── Model frame of the hips: root · hips ──
        Xf wl = Xf.ID.then(local(rootBone, P0)).then(local(hips, P_HIPS));

        double hrad = Math.toRadians(s.yaw);
        double fwdX = -Math.sin(hrad), fwdZ = Math.cos(hrad);
        double rgtX = -fwdZ, rgtZ = fwdX;
        double footRefY = s.pos.field_1351 + GECKO_LIFT;

        // 1) Ankle targets per foot in model px, and the body drop needed to reach them
        double[][] tgt = new double[2][];
        double[] yw = new double[2], pt = new double[2];
        double drop = 0D;
        for (int i = 0; i < 2; i++) {
            Foot f = s.feet[i];
            if (f.ikW < 0.001D) continue;
            String sfx = f.side > 0 ? "r" : "l";
            CoreGeoBone l1 = res.getBone("leg_" + sfx + "1");
            CoreGeoBone l2 = res.getBone("leg_" + sfx + "2");
            CoreGeoBone pd = res.getBone("foot_" + sfx);
            if (l1 == null || l2 == null || pd == null) continue;

            Xf M1 = wl.then(local(l1, pHip(f.side)));
            Xf M2 = M1.then(local(l2, pKnee(f.side)));
            Xf M3 = M2.then(local(pd, pAnkle(f.side)));

            // In these phases the clip moves the ankle itself: keep its offset from rest and its
            // foot roll on top of the ground target.
            double dypx = 0D, dxpx = 0D, dzpx = 0D, rollPx = 0D;
            byte phase = d.phase();
            if (phase == CurseEntity.PUNCH || phase == CurseEntity.WAVE) {
                double[] a0 = M2.apply(pAnkle(f.side));
                // Offsets are measured from the rest ankle (side × 3, 2.5, 0.3), the same lateral
                // and forward offsets restPoint uses.
                dxpx = a0[0] - f.side * 3D;
                dypx = a0[1] - 2.5D;
                dzpx = a0[2] - 0.3D;
                double[] yAxis = DagonGait.mul(M3.r(), new double[]{0D, 0D, 1D});
                rollPx = Math.toDegrees(Math.atan2(yAxis[1], Math.hypot(yAxis[0], yAxis[2])));
                if (Math.abs(dypx) < 0.35D) dypx = 0D; // ignore small vertical offsets
            }
            // A clip offset over 0.5 px or a roll over 3° marks the foot as moved by the clip.
            // Sampling then stops counting it as planted.
            f.clipStep = Math.sqrt(dxpx * dxpx + dypx * dypx + dzpx * dzpx) > 0.5D
                    || Math.abs(rollPx) > 3D;

            // Foot position relative to the body, in model px on the body's axes.
            double dxw = f.gx - s.pos.field_1352, dyw = f.gy - footRefY, dzw = f.gz - s.pos.field_1350;
            // World offsets are scaled by 16 into model px on the body's right, up and forward
            // axes.
            double[] en = {16D * (dxw * rgtX + dzw * rgtZ) + dxpx,
                           16D * dyw + dypx,
                           16D * (dxw * fwdX + dzw * fwdZ) + dzpx};
            double ywf = DagonGait.wrap(f.yaw - s.yaw);
            double pitf = f.pitch + rollPx;
            double[] ankleInEn = DagonGait.ankle(en, ywf, pitf,
                    f.swing ? f.pivot : DagonGait.pivotFor(pitf));
            tgt[i] = ankleInEn;
            yw[i] = ywf;
            pt[i] = pitf;
            // The drop is the larger of the two feet's needs, each weighted by its IK weight.
            drop = Math.max(drop, DagonGait.dropFor(wl.apply(pHip(f.side)), ankleInEn, 5D) * f.ikW);
        }

        // 2) Lower the body by the drop and rebuild the hip frame
        s.drop = drop;
        if (drop > 0D) {
            rootBone.setPosY((float) (rootBone.getPosY() - drop));
            // The hip frame is rebuilt after lowering root, so the leg solve starts from the
            // lowered hips.
            wl = Xf.ID.then(local(rootBone, P0)).then(local(hips, P_HIPS));
        }

        // 3) Solve, blend with the airborne pose, write
        double tt = d.field_6012 + tickDelta;
        for (int i = 0; i < 2; i++) {
            Foot f = s.feet[i];
            String sfx = f.side > 0 ? "r" : "l";
            CoreGeoBone l1 = res.getBone("leg_" + sfx + "1");
            CoreGeoBone l2 = res.getBone("leg_" + sfx + "2");
            CoreGeoBone pd = res.getBone("foot_" + sfx);
            if (l1 == null || l2 == null || pd == null) continue;

            double[] f1 = rot(l1), f2 = rot(l2), f3 = rot(pd);
            double[] ef1 = f1, ef2 = f2, ef3 = f3;
            if (tgt[i] != null) {
                var r = DagonGait.solve(wl.apply(pHip(f.side)), wl.r(), tgt[i], yw[i], pt[i],
                        f.footEuler != null ? f.footEuler : f3);
                f.footEuler = r.foot(); // seeds the next frame's foot solve
                ef1 = mix(f1, r.leg1(), f.ikW);
                ef2 = mix(f2, r.leg2(), f.ikW);
                // Foot angles blend through wrapped differences, so 170° toward -170° moves 20°
                // rather than 340°.
                ef3 = mixAngles(f3, r.foot(), f.ikW);
                if (probe) { // where the solved ankle actually lands vs the target
                    double[] a = DagonGait.ankleOf(wl.apply(pHip(f.side)), wl.r(), r);
                    f.miss = Math.sqrt(Math.pow(a[0] - tgt[i][0], 2)
                            + Math.pow(a[1] - tgt[i][1], 2) + Math.pow(a[2] - tgt[i][2], 2));
                }
            }
            // Airborne: legs dangle with a slow sway, offset between the sides.
            if (wAir > 0.001D) {
                double off = f.side > 0 ? 0D : 1.7D;
                double ph = 2.0734511513692637D * tt / 20D;
                double[] b1 = {8D + 4D * Math.sin(ph + off), 0D, -f.side * 3D};
                double[] b2 = {-14D - 5D * Math.sin(ph + off + 0.6D), 0D, 0D};
                double[] b3 = {-28D - 4D * Math.sin(ph + off + 1.2D), 0D, 0D};
                ef1 = mix(ef1, b1, wAir);
                ef2 = mix(ef2, b2, wAir);
                ef3 = mix(ef3, b3, wAir);
            }

            setRot(l1, ef1);
            setRot(l2, ef2);
            setRot(pd, ef3);
        }
    }

    static double[] mix(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    static double[] mixAngles(double[] a, double[] b, double k) {
        return new double[]{a[0] + DagonGait.wrap(b[0] - a[0]) * k, a[1] + DagonGait.wrap(b[1] - a[1]) * k,
                a[2] + DagonGait.wrap(b[2] - a[2]) * k};
    }

    /**
     * Additive walk layer on the gait phase u: root sway and bob, spine yaw/roll/lean, arm swing,
     * wing and beard sway, all scaled by speed and the weight amp.
     */
    static void layer(AnimationProcessor<?> res, double u, DagonGait.Params g, double speed,
                      double df, double dr, double amp) {
        double df_f = Math.max(0D, df), df_b = Math.max(0D, -df), dr_r = Math.max(0D, dr), dr_l = Math.max(0D, -dr);
        // The layer weight comes from speed between 0.008 and 0.05, times amp.
        double w = DagonGait.smooth(0.008D, 0.05D, speed) * amp;
        double sd = DagonGait.clamp01(dr_r + dr_l);
        // c2 runs at twice the stride frequency.
        double c = Math.cos(2D * Math.PI * u), s = Math.sin(2D * Math.PI * u), c2 = Math.sin(4D * Math.PI * (u - g.low()) - 0.9D);

        CoreGeoBone root = res.getBone("root");
        double sway = 0.6D * (1D - 0.5D * g.runW()) * (1D - 0.6D * sd); // side walks sway less
        if (root != null) {
            root.setPosX((float) (root.getPosX() + sway * s * w));
            root.setPosY((float) (root.getPosY() + (DagonGait.rootY(g, u) + 0.4D) * amp));
        }

        // Spine stack: hips carry the yaw and roll, chest leans, damped counter-motion up the stack.
        double yaw = -(7.0D + 3.0D * g.runW()) * c * (df_f - df_b) * w;
        double fa = (-6D * df_f - 10D * g.runW() + 4D * df_b) * w;
        double fb = (-3D * df_f + 2D * df_b) * w;
        double roll = -4D * (1D - 0.4D * sd) * s * w;
        addRot(res.getBone("hips"), 0D, yaw, roll);
        addRot(res.getBone("waist"), fb, -0.6D * yaw, -0.6D * roll);
        addRot(res.getBone("chest"), fa, -0.6D * yaw, -0.3D * roll + 5D * (dr_r - dr_l) * w);
        addRot(res.getBone("head"), -0.7D * (fa + fb), 0.2D * yaw, 0D);

        // Arms swing against the stride, amplitude growing with speed.
        double fs = df_f - 0.6D * df_b;
        double armAmp = Math.min(26D, 8D + 120D * speed) * (1D - 0.5D * sd);
        for (int side : new int[]{1, -1}) {
            String sfx = side > 0 ? "r" : "l";
            addRot(res.getBone("arm_" + sfx + "1"), -side * armAmp * c * fs * w, 0D, -side * 3D * sd * w);
            addRot(res.getBone("arm_" + sfx + "2"), 6D * Math.max(0D, -side * c * fs) * w, 0D, 0D);
            addRot(res.getBone("wing_" + sfx), 0D, 0D, -side * 2.5D * c2 * w);
        }

        // Beard sway at twice the stride frequency.
        double beard = 4D * Math.sin(4D * Math.PI * (u - g.low()) - 1.3D) * w;
        for (int i = 0; i < 6; i++) addRot(res.getBone("beard_" + i), beard, 0D, 0D);
    }

    /**
     * Record one diagnostic sample when {@link #probe} is on, from the measured world-space ankles
     * and the lowest foot heights. The buffer is trimmed from the front when it grows too large.
     */
    public static void sample(Dagon d, float tickDelta, double[] feetYs, double[][] astamps) {
        State s = BY_ID.get(d.method_5628());
        // feetYs and astamps need two entries, with x at index 0 and z at index 2 of each stamp.
        if (!probe || s == null || !s.init) return;
        boolean[] isStance = new boolean[2], isFlat = new boolean[2];
        double[] y2 = new double[2], ax = new double[2], az = new double[2];
        int[] lnd = new int[2];
        class_1937 w = d.method_37908();
        for (int i = 0; i < 2; i++) {
            Foot f = s.feet[i];
            // Planted: not swinging, grounded, fully on IK and not moved by the clip.
            isStance[i] = !f.swing && !s.air && f.ikW > 0.98D && !f.clipStep;
            // Flat: planted, level, and in the middle of the stance phase.
            isFlat[i] = isStance[i] && Math.abs(f.pitch) < 0.5D
                    && f.u > 0.15D * s.g.beta() && f.u < 0.75D * s.g.beta();
            // Ankle's height above the ground directly under it.
            double g = ground(w, d, astamps[i][0], s.pos.field_1351, astamps[i][2], 8D);
            y2[i] = feetYs[i] - (Double.isNaN(g) ? s.pos.field_1351 : g);
            ax[i] = astamps[i][0];
            az[i] = astamps[i][2];
            lnd[i] = f.landings;
        }
        double ikmin = Math.min(s.feet[0].ikW, s.feet[1].ikW);
        SAMPLES.add(new Sample(ClientState.time(tickDelta), d.method_5628(), s.mode, s.speed, s.cadence, s.g.stride(),
                s.p, s.air, isStance, isFlat, y2, ax, az, lnd, s.pos.field_1352, s.pos.field_1350, s.yaw,
                ikmin, d.phase(), new double[]{s.feet[0].miss, s.feet[1].miss},
                new int[]{s.feet[0].skids, s.feet[1].skids}, s.drop));
        // Past 200,000 samples, the oldest 50,000 are dropped.
        if (SAMPLES.size() > 200_000) SAMPLES.subList(0, 50_000).clear();
    }

    /** Drop all per-boss controller state. */
    static void clear() {
        BY_ID.clear();
    }
}
