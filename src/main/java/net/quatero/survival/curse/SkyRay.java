package net.quatero.survival.curse;

import java.util.List;
import java.util.Set;

import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.mixin.LivingEntityJumpAccess;
import net.quatero.technique.geto.GetoConfig;
import net.quatero.technique.geto.GetoModule;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2692;
import net.minecraft.class_2709;
import net.minecraft.class_2902;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Sky Ray — a flying curse that circles its target, dives at it in swoop
 * passes and climbs back out afterwards. Its owner can ride it.
 *
 * <p>Phases used here: 1 glide · 2 swoop windup · 5 climb · 92 swoop.
 */
public class SkyRay extends TraitCurse implements Spirits.Mount {

    // ======================================================================
    // Config
    // ======================================================================

    static CurseConfig.Ray c() {
        return cfg().ray;
    }

    /** Ride tuning shared with the Geto module. */
    static GetoConfig ride() {
        return GetoModule.CONFIG;
    }

    @Override protected TraitCurse.Stats stats() { return c(); }

    public static class_5132.class_5133 attributes() {
        return TraitCurse.attributes(c())
            .method_26868(class_5134.field_23720, c().glideSpeed);
    }

    // ======================================================================
    // State
    // ======================================================================

    private double orbitPhase;
    private int swoopCd = 40;
    private boolean hit;
    @Nullable
    private class_243 dive;
    public int rams, catches;
    public static final float BACK = 0.72F;
    /** Ride tilt for the client pose, in degrees (pitch follows climb and
     *  dive, roll leans into turns). */
    public float tiltPitch, tiltRoll, prevTiltPitch, prevTiltRoll;
    /** Velocity the ride steering integrates; axes cut short by
     *  collision are clipped to what was actually moved. */
    private class_243 rideVel = class_243.field_1353;
    /** Ticks left after mounting during which position snapshots are
     *  sent to the rider. */
    private int syncLeft;
    /** Server tick until which ride-move packets are refused unless they
     *  reach {@link #snapAt}. */
    private long snapUntil;
    /** Position sent to the rider with the last snap. */
    private class_243 snapAt = class_243.field_1353;
    public int snaps, refused;

    public SkyRay(class_1299<? extends SkyRay> type, class_1937 world) {
        super(type, world, "sky_ray");
        method_5875(true);
        // The start angle and direction are random, so several rays do not circle in step.
        orbitPhase = field_5974.method_43058() * Math.PI * 2;
        orbitDir = field_5974.method_43056() ? 1 : -1;
    }

    @Override
    protected boolean flies() { return true; }

    @Override
    public boolean method_5740() { return true; }

    @Override
    public boolean method_5810() { return false; }

    // ======================================================================
    // Riding
    // ======================================================================

    @Override public boolean carrying(class_1309 owner) { return owner != null && rider() == owner; }

    /** Seat height relative to the ray's position. */
    public static final double SEAT_Y = -0.15;
    /** How far behind the ray's centre the seat sits. */
    public static final double SEAT_BACK = 0.12;
    /** Headroom required above the seated rider's head when mounting. */
    static final double HEAD_ROOM = 0.10;

    public @Nullable class_1657 rider() {
        return method_31483() instanceof class_1657 p
            && p.method_5667().equals(spiritOwner()) ? p : null;
    }

    /** The ride seat relative to the ray's position, turned with its
     *  body yaw. */
    public class_243 seat() {
        class_243 fwd = class_243.method_1030(0, method_43078()).method_1021(-SEAT_BACK);
        return new class_243(fwd.field_1352, SEAT_Y, fwd.field_1350);
    }

    /** Seats the owner: moves the ray to where the rider fits above
     *  their position, then mounts them. */
    @Override
    public boolean carry(class_1309 owner) {
        if (method_37908().field_9236 || !method_5805() || owner == null
            || !owner.method_5667().equals(spiritOwner())
            || !(owner instanceof class_1657)) return false;
        if (owner.method_5765()) owner.method_5848();
        method_5772();
        float yaw = owner.method_36454();
        method_5636(yaw);
        // Scan upward from the owner for a spot where the ray and the
        // seated rider fit without colliding.
        class_243 off = class_243.method_1030(0, yaw).method_1021(-SEAT_BACK);
        class_243 seat = null;
        // Up to five heights are tried, 0.5 apart, so at most 2 blocks above the owner. If none
        // fits, nothing is mounted and the ray is not moved.
        for (int up = 0; up < 5 && seat == null; up++) {
            class_243 s = new class_243(
                owner.method_23317() - off.field_1352,
                owner.method_23318() + up * 0.5,
                owner.method_23321() - off.field_1350);
            // The candidate box includes the rider's height and headroom, so a low ceiling rejects
            // the spot even when the ray alone would fit.
            class_238 cavityMask = rideBox(method_18377(method_18376()).method_30757(s), s.field_1351, owner.method_17682());
            if (method_37908().method_8587(this, cavityMask)) seat = s;
        }
        if (seat == null) return false;
        method_5808(seat.field_1352, seat.field_1351, seat.field_1350, yaw, 0);
        method_5636(yaw);
        method_5847(yaw);
        method_18799(class_243.field_1353); rideVel = class_243.field_1353;
        method_5980(null);
        method_5942().method_6340();
        setPhase(IDLE);
        if (!owner.method_5804(this)) return false;
        owner.field_6017 = 0;
        // With syncLeft 3, snaps go out on the second and third ticks after mounting (see the tick
        // handler).
        syncLeft = 3;
        method_5783(Curses2.S_RAY_SWOOP, 0.7f, 1.25f);
        return true;
    }

    /** The ray's box with its top raised to the seated rider's head
     *  plus headroom. */
    static class_238 rideBox(class_238 n, double seatY, double riderH) {
        // The top is only ever raised, never lowered. A ray at y 64 carrying a 1.8-tall rider
        // needs 64 - 0.15 + 1.8 + 0.10 = 65.75.
        return new class_238(n.field_1323, n.field_1322, n.field_1321, n.field_1320,
            Math.max(n.field_1325, seatY + SEAT_Y + riderH + HEAD_ROOM), n.field_1324);
    }

    /** Only the owner may ride, and only one passenger at a time. */
    @Override protected boolean method_5818(class_1297 e) {
        if (FbBreak.on("rayowner")) return super.method_5818(e);
        return method_5685().isEmpty() && method_5805()
            && e instanceof class_1657 && e.method_5667().equals(spiritOwner());
    }

    @Override
    @Nullable
    public class_1309 method_5642() {
        class_1657 r = rider();
        return r != null && method_5805() ? r : super.method_5642();
    }

    @Override protected boolean method_6062() { return super.method_6062() || rider() != null; }

    /** Riding turns the ray to the player's yaw. */
    @Override
    protected void method_49481(class_1657 p, class_243 input) {
        super.method_49481(p, input);
        method_5710(p.method_36454(), 0);
        field_6283 = field_6241 = method_36454();
    }

    /** Strafe, jump and forward input of the rider as -1/0/1 per axis;
     *  jump is read through {@link LivingEntityJumpAccess}. */
    protected class_243 method_49482(class_1657 p, class_243 input) {
        float forwardImpulse = p.field_6250;
        float leftImpulse = p.field_6212;
        boolean jumping = p instanceof LivingEntityJumpAccess j && j.quatero$jumping();
        // Impulses under 0.001 count as none. Any other impulse becomes a full step of ±1, so
        // partial input still gives full steering.
        return new class_243(
            Math.abs(leftImpulse) < 0.001 ? 0 : Math.signum(leftImpulse),
            jumping ? 1 : 0,
            Math.abs(forwardImpulse) < 0.001 ? 0 : Math.signum(forwardImpulse));
    }

    /** While ridden, the rider's input drives the flight. */
    @Override
    public void method_6091(class_243 input) {
        var rider = rider();
        if (rider == null || !method_5805()) { super.method_6091(input); return; }
        // The axes follow the vector built in method_49482: z is forward, x is strafe, and y over
        // 0.5 means jump held.
        rideStep(rider, (float) input.field_1350, (float) input.field_1352, input.field_1351 > 0.5);
    }

    public void rideStep(class_1309 p, float fwd, float strafe, boolean up) {
        GetoConfig C = ride();
        // With "rayfly" on, steering ignores pitch and jump does not rise.
        boolean freeLook = FbBreak.on("rayfly");
        class_243 look = freeLook ? class_243.method_1030(0, p.method_36454()) : p.method_5720();
        class_243 target = class_243.field_1353;
        // No input blends by rideDrag, reverse input blends by rideBrake, and forward blends by
        // rideAccel. Reverse never sets a backward target, it only slows toward zero.
        double accel = C.rideDrag;
        if (fwd > 0) { target = look.method_1021(C.rideSpeed); accel = C.rideAccel; }
        else if (fwd < 0) accel = C.rideBrake;
        if (strafe != 0) {
            double yr = Math.toRadians(p.method_36454());
            // The strafe vector is built from yaw alone, so it stays horizontal whatever the
            // rider's pitch.
            class_243 right = new class_243(Math.cos(yr), 0, Math.sin(yr));
            target = target.method_1019(right.method_1021(strafe * C.rideSpeed * C.rideStrafe));
            // Strafe and rise raise accel to at least rideAccel, so a low drag or brake value does
            // not make them sluggish.
            accel = Math.max(accel, C.rideAccel);
        }
        if (up && !freeLook) { target = target.method_1031(0, C.rideRise, 0); accel = Math.max(accel, C.rideAccel); }
        // Each tick velocity moves the fraction accel of the way to target. With target 1.0 and
        // accel 0.2, speed goes 0, 0.2, 0.36, 0.488 and so on, approaching 1.0 without ever
        // overshooting it.
        var v = rideVel.method_1019(target.method_1020(rideVel).method_1021(accel));
        // Speeds under 0.001 per tick (squared 1e-6) are zeroed so the blend toward zero does not
        // leave an endless creep.
        if (v.method_1027() < 1e-6) v = class_243.field_1353;
        // Move, then clip the velocity axes the collision cut short.
        class_243 p0 = method_19538();
        method_5784(class_1313.field_6308, v);
        // Velocity keeps its full value unless the squared distance actually moved is under 99.9%
        // of the squared requested step. Then only the short axes are cut, so the next tick's
        // blend starts from what really happened instead of building speed against a wall.
        rideVel = method_19538().method_1020(p0).method_1027() < v.method_1027() * 0.999 ? clip(v, method_19538().method_1020(p0)) : v;
        method_18799(rideVel);
        method_29242(false);
    }

    /** Per axis, takes the moved distance where it fell short of the
     *  requested velocity. */
    static class_243 clip(class_243 v, class_243 moved) {
        // Each axis is taken from the moved distance only when it fell more than 1e-4 short. For
        // example, v=(0.3,-0.2,0) and moved=(0.3,0,0) give (0.3,0,0): a floor stops the sink but
        // keeps the glide.
        return new class_243(
            Math.abs(moved.field_1352) < Math.abs(v.field_1352) - 1e-4 ? moved.field_1352 : v.field_1352,
            Math.abs(moved.field_1351) < Math.abs(v.field_1351) - 1e-4 ? moved.field_1351 : v.field_1351,
            Math.abs(moved.field_1350) < Math.abs(v.field_1350) - 1e-4 ? moved.field_1350 : v.field_1350);
    }

    public class_243 rideVelocity() { return rideVel; }

    /** While ridden, moves collide using the ride box (ray plus seated
     *  rider) instead of the hull. */
    @Override
    public void method_5784(class_1313 type, class_243 mv) {
        var r = rider();
        if (r != null && !FbBreak.on("raybox"))
            mv = clampRide(r, mv);
        super.method_5784(type, mv);
    }

    /** Keeps the ride box inside the world's height limits, then
     *  collides the move against it. */
    class_243 clampRide(class_1657 r, class_243 mv) {
        class_1937 w = method_37908();
        class_238 cav = rideBox(method_5829(), method_23318(), r.method_17682());
        double dy = mv.field_1351;
        // The vertical step is cut so the ride box top stays under the height limit. If the top is
        // already above the limit, the step becomes 0 rather than a push down. For example, a top
        // at 318.5 with a limit of 320 and dy 2 gives 1.5.
        if (dy > 0 && cav.field_1325 + dy > w.method_31600()) dy = Math.max(0, w.method_31600() - cav.field_1325);
        // The same rule applies at the bottom limit, where an upward push is never produced.
        if (dy < 0 && cav.field_1322 + dy < w.method_31607()) dy = Math.min(0, w.method_31607() - cav.field_1322);
        // Collision uses the ride box rather than the hull, so the rider's head stops at ceilings
        // too.
        return class_1297.method_20736(this, new class_243(mv.field_1352, dy, mv.field_1350), cav, w, List.of());
    }

    @Override
    public float method_49476() { return rider() != null ? 0 : super.method_49476(); }

    protected void method_5865(class_1297 passenger, class_1297.class_4738 up) {
        if (!method_5626(passenger)) return;
        class_243 s = seat();
        up.accept(passenger, method_23317() + s.field_1352, method_23318() + s.field_1351, method_23321() + s.field_1350);
    }

    public double method_5621() { return 0.19999999999999998; }

    @Override public void method_6078(class_1282 src) {
        super.method_6078(src);
        if (!method_37908().field_9236 && !FbBreak.on("raydeath")) method_5772();
    }

    /** Owned rays are not saved with the chunk. */
    @Override
    public boolean method_5662(class_2487 nbt) {
        return !owned() && super.method_5662(nbt);
    }

    /** On the client, a position update while ridden drops the ride
     *  velocity. */
    @Override
    public void method_5641(double x, double y, double z, float yaw, float pitch) {
        super.method_5641(x, y, z, yaw, pitch);
        if (method_37908().field_9236 && rider() != null && method_5787()) {
            rideVel = class_243.field_1353;
            method_18799(class_243.field_1353);
        }
    }

    /** On dismount the client finishes any pending position
     *  interpolation at once; the ride velocity resets on both sides. */
    @Override
    protected void method_5627(class_1297 passenger) {
        super.method_5627(passenger);
        if (method_37908().field_9236 && field_6210 > 0) { method_5814(field_6224, field_6245, field_6263); field_6210 = 0; }
        rideVel = class_243.field_1353;
        method_18799(class_243.field_1353);
    }


    // ======================================================================
    // Mount ticking
    // ======================================================================

    @Override
    public void method_5773() {
        super.method_5773();
        class_1657 r = rider();
        if (method_37908().field_9236) { tiltTick(r != null); return; }
        // Any passenger other than the owning rider is dismounted.
        if (!FbBreak.on("rayowner"))
            for (class_1297 p : List.copyOf(method_5685()))
                if (p != r) p.method_5848();
        if (r == null) return;
        r.field_6017 = 0; // no fall damage while riding
        // Right after mounting, send position snapshots to the rider.
        if (syncLeft > 0 && r instanceof class_3222 sp) {
            // Decrements 3 to 2 without sending, then 2 to 1 and 1 to 0, each sending a snap.
            if (--syncLeft < 2) snap(sp);
        }
    }

    /** Client ride tilt: pitch follows climb and dive, roll leans into
     *  turns; both ease back to level when not ridden. */
    void tiltTick(boolean ridden) {
        prevTiltPitch = tiltPitch; prevTiltRoll = tiltRoll;
        // When not ridden, each tilt shrinks by 20% per tick toward level.
        if (!ridden) { tiltPitch *= 0.8f; tiltRoll *= 0.8f; return; }
        double dx = method_23317() - field_6014, dy = method_23318() - field_6036, dz = method_23321() - field_5969;
        double hs = Math.sqrt(dx * dx + dz * dz);
        // The horizontal distance is floored at 0.35 so a near-vertical move cannot tip the pose
        // to ±90. For example, dy 0.35 over hs 0.35 is 45°, times 0.7 gives 31.5, clamped to 20.
        float tp = (float) class_3532.method_15350(Math.toDegrees(Math.atan2(dy, Math.max(0.35, hs))) * 0.7, -20, 20);
        // Roll is the wrapped yaw change times 1.4, clamped to ±24, then faded below 0.5
        // horizontal speed. A 10° turn at hs 0.25 gives 14 × 0.5 = 7.
        float tr = class_3532.method_15363(class_3532.method_15393(method_36454() - field_5982) * 1.4f, -24, 24)
            * (float) Math.min(1, hs / 0.5);
        // Pitch closes 20% and roll 15% of the gap each tick, which smooths jitter from frame to
        // frame.
        tiltPitch += (tp - tiltPitch) * 0.2f;
        tiltRoll += (tr - tiltRoll) * 0.15f;
    }

    /**
     * Without a server, time reads 0.
     */
    long now() { return method_5682() == null ? 0L : method_5682().method_3780(); }

    /** Sends the ray's position to the rider; for 20 ticks ride moves
     *  that do not reach it are refused. */
    void snap(class_3222 p) {
        snapAt = method_19538();
        snapUntil = now() + 20L;
        snaps++;
        p.field_13987.method_14364(new class_2692(this));
    }

    /** Ride-move filter for the rider's vehicle-move packets; returns
     *  true when the move is refused. */
    public static boolean vehicleMove(class_3222 p, double x, double y, double z) {
        if (!(p.method_5668() instanceof SkyRay ray) || ray.rider() != p) return false;
        // While a snap window is open, only a move within 0.1 blocks of the snapped position
        // (squared 0.01) is accepted. Accepting it closes the window early.
        if (ray.snapUntil > ray.now()) {
            // A move that reaches the snapped position ends the window.
            if (ray.snapAt.method_1028(x, y, z) < 0.01) {
                ray.snapUntil = 0L;
                return false;
            }
            ray.refused++;
            return true;
        }
        // A body-held rider cannot move the ray: snap it back instead.
        if (!FbBreak.on("rayhold") && Techniques.bodyHeld(p)
            && ray.method_19538().method_1028(x, y, z) > 1e-4) { ray.refused++; ray.snap(p); return true; }
        return false;
    }

    /** Moves the ray with a teleported rider so the seat lands on the
     *  teleport target, resolving relative coordinates. */
    public static void riderTeleport(class_3222 p, double x, double y, double z,
                                      Set<class_2709> flags) {
        if (!(p.method_5854() instanceof SkyRay ray) || ray.rider() != p || FbBreak.on("raytp")) return;
        // Each axis flagged relative is added to the rider's current position. The others are
        // taken as absolute.
        double nx = flags.contains(class_2709.field_12400) ? p.method_23317() + x : x;
        double ny = flags.contains(class_2709.field_12398) ? p.method_23318() + y : y;
        double nz = flags.contains(class_2709.field_12403) ? p.method_23321() + z : z;
        class_243 s = ray.seat();
        // The ray is placed at the target minus the seat offset. For a target y of 70, the ray's y
        // is 70 - SEAT_Y = 70.15.
        ray.method_5808(nx - s.field_1352, ny - s.field_1351, nz - s.field_1350, ray.method_36454(), ray.method_36455());
        ray.method_18799(class_243.field_1353); ray.rideVel = class_243.field_1353;
        ray.snap(p);
    }

    /** Rider leaving the ray for good: dismount, drop them onto the first
     *  solid floor below where they fit, and clear the fall distance. */
    public static void riderLeft(@Nullable class_3222 p) {
        if (p == null || !(p.method_5854() instanceof SkyRay ray) || ray.rider() != p) return;
        p.method_5848();
        class_1937 w = p.method_37908();
        class_2338 pos = p.method_24515();
        // Scans at most 384 blocks down, stopping at the world's bottom. It takes the first spot
        // with a non-empty collision shape below where the player's box fits. If none is found,
        // the player stays put, though the fall distance is still cleared.
        for (int i = 0; i < 384 && pos.method_10264() > w.method_31607(); i++, pos = pos.method_10074()) {
            if (!w.method_8320(pos.method_10074()).method_26220(w, pos.method_10074()).method_1110()
                && w.method_8587(p, p.method_5829().method_989(0.0, pos.method_10264() - p.method_23318(), 0.0))) {
                p.method_5808(p.method_23317(), pos.method_10264(), p.method_23321(), p.method_36454(), p.method_36455());
                break;
            }
        }
        p.field_6017 = 0;
    }


    // ======================================================================
    // Glide + swoop.
    // ======================================================================

    /** Blends the velocity toward {@code want} by {@code turn} and faces
     *  the flight direction. */
    private void steer(class_243 want, double turn) {
        class_243 v = method_18798();
        method_18799(v.method_1019(want.method_1020(v).method_1021(turn)));
        field_6037 = true;
        class_243 h = method_18798();
        // The ray only turns when there is a heading, so a hovering ray keeps its last yaw.
        if (h.method_37268() > 1.0e-4) {
            float yaw = (float) (class_3532.method_15349(h.field_1350, h.field_1352) * 180 / Math.PI) - 90;
            method_36456(yaw); method_5636(yaw); method_5847(yaw);
        }
    }

    /** Speed-capped seek via {@link #steer}; slows down close to the goal. */
    private void glideTo(class_243 goal, double speed, double turn) {
        class_243 d = goal.method_1020(method_19538());
        double dist = d.method_1033();
        // This guards the division below when the ray is on the goal.
        if (dist < 1.0e-3) { steer(class_243.field_1353, turn); return; }
        // Speed is capped at 0.3 per block of distance. With speed 0.3 and 0.5 blocks to go, it
        // moves at 0.15.
        steer(d.method_1021(Math.min(speed, dist * 0.3) / dist), turn);
    }

    /** Height of the top solid block at the given column. */
    private double groundY(double x, double z) {
        return method_37908().method_8624(class_2902.class_2903.field_13203,
            class_3532.method_15357(x), class_3532.method_15357(z));
    }

    @Nullable
    private class_243 home;      // anchor of the ownerless idle orbit
    private int orbitDir = 1;    // orbit direction, 1 or -1

    @Override
    protected void method_5958() {
        super.method_5958();
        if (gripped() || !method_5805() || method_37908().field_9236) return;
        class_1309 owner = ownerEntity();

        // Catch a falling owner: fly under them and cancel the fall.
        if (owner != null && owner.field_6017 > 4.0f
            && owner.method_18798().field_1351 < -0.3 && method_5858(owner) < 256.0) {
            glideTo(owner.method_19538().method_1031(0, -1.0, 0), 1.2, 0.6);
            // While within 2.2 blocks of a point 0.8 below the owner, the fall is cleared every
            // tick and catches counts every such tick.
            if (method_5707(owner.method_19538().method_1031(0, -0.8, 0)) < 2.2 * 2.2) {
                owner.field_6017 = 0;
                // Downward speed is floored at -0.08, which slows the descent without lifting the
                // owner. Upward speed is kept.
                owner.method_18800(owner.method_18798().field_1352,
                    Math.max(owner.method_18798().field_1351, -0.08), owner.method_18798().field_1350);
                owner.field_6037 = true;
                catches++;
            }
            // Catching takes the whole tick, so orbiting is skipped.
            return;
        }

        if (method_5968() == null && owner == null) {
            // No owner and no target: circle the first position seen.
            if (home == null) home = method_19538();
            orbitPhase += 0.015 * orbitDir;
            // The orbit sits at least 4 above the higher of ground and home-2, and never below
            // home, with ±1 of bobbing on a radius of 7.
            double floor = Math.max(groundY(method_23317(), method_23321()), home.field_1351 - 2.0);
            glideTo(new class_243(home.field_1352 + Math.cos(orbitPhase) * 7.0,
                Math.max(home.field_1351, floor + 4.0) + Math.sin(field_6012 * 0.03),
                home.field_1350 + Math.sin(orbitPhase) * 7.0), 0.15, 0.08);
        } else if (method_5968() == null) {
            // No target: circle above the owner.
            orbitPhase += 0.03 * orbitDir;
            glideTo(owner.method_19538().method_1031(
                Math.cos(orbitPhase) * 4.0, 4.0 + Math.sin(field_6012 * 0.05),
                Math.sin(orbitPhase) * 4.0), 0.3, 0.12);
        }
    }

    @Override protected boolean trait(class_1309 t, int pt) {
        CurseConfig.Ray c = c();
        // The cooldown counts down once per call in every phase, starting from 40 at spawn.
        if (swoopCd > 0) swoopCd--;
        int p = phase();
        switch (p) {
            case WINDUP -> {
                // Windup: brake, then aim the dive ahead of the target.
                steer(method_18798().method_1021(0.5), 0.5);
                if (pt >= startup(4)) {
                    // The dive aims at the target's mid-height plus four ticks of its horizontal
                    // velocity, so a moving target is led.
                    dive = t.method_19538().method_1031(0, t.method_17682() * 0.5, 0)
                        .method_1019(t.method_18798().method_18805(4.0, 0, 4.0));
                    hit = false; traitUses++;
                    setPhase(SWOOP);
                }
            }
            case RECOVER -> {
                // Climb back out to the circle height.
                glideTo(t.method_19538().method_1031(
                    Math.cos(orbitPhase) * c.circleRadius, c.circleUp,
                    Math.sin(orbitPhase) * c.circleRadius), c.glideSpeed + 0.1, 0.15);
                if (pt >= c.climbTicks) setPhase(STALK);
            }
            case SWOOP -> {
                // Without an aim point the dive heads straight at the target.
                var dv = (dive == null ? t.method_19538() : dive).method_1020(method_19538());
                // Steering stops within 1 block of the aim point, and the end check below then
                // closes the pass.
                if (dv.method_1027() > 1) steer(dv.method_1029().method_1021(c.swoopSpeed), 0.55);
                method_5988().method_6226(t, 90.0f, 90.0f);
                // Only one contact per pass counts. hit is set even when the strike fails, so a
                // failed strike still ends the pass.
                if (!hit && touching(t, 0.4)) {
                    hit = true;
                    if (!CurseBreak.on("strike") && strike(t, c.damage, 0.0)) {
                        // Knock the target along the ray's horizontal heading.
                        class_243 flat = method_18798().method_18805(1.0, 0, 1.0);
                        // When horizontal speed is near zero, the knockback falls back to the
                        // facing direction.
                        class_243 dir = flat.method_1027() < 1e-4
                            ? class_243.method_1030(0, method_36454()) : flat.method_1029();
                        t.method_18800(dir.field_1352 * c.knock, c.knockUp, dir.field_1350 * c.knock);
                        t.field_6037 = true;
                        rams++; swings++;
                        method_5783(Curses2.S_RAY_HIT, 1.2f, 1f);
                    }
                }
                // A contact, running out of pass time, reaching the dive
                // point, or a collision ends the pass.
                if (hit || pt >= c.swoopMaxTicks || dv.method_1027() <= 1 || field_5976 || method_24828()) {
                    // The cooldown spreads from swoopCooldownMin upward, e.g. min 40 and max 80
                    // give 40 to 80. The bound is kept at least 1 so a max below min still passes
                    // a valid bound.
                    swoopCd = c.swoopCooldownMin + field_5974.method_43048(Math.max(1, c.swoopCooldownMax - c.swoopCooldownMin + 1));
                    setPhase(RECOVER);
                }
            }
            default -> {
                // Glide: circle the target circleUp above it, lifted toward
                // two blocks over the ground by at most three more.
                if (p != STALK) setPhase(STALK);
                orbitPhase += 0.035 * orbitDir;
                double gy = groundY(t.method_23317(), t.method_23321());
                // For example, a target at y 64, with circleUp 6 and ground at 72, gives min(74,
                // 73) = 73, and then max(70, 73) = 73.
                double cy = Math.max(t.method_23318() + c.circleUp, Math.min(gy + 2, t.method_23318() + c.circleUp + 3));
                glideTo(new class_243(t.method_23317() + Math.cos(orbitPhase) * c.circleRadius,
                    cy + Math.sin(field_6012 * 0.07) * 0.5,
                    t.method_23321() + Math.sin(orbitPhase) * c.circleRadius), c.glideSpeed, 0.12);
                method_5988().method_6226(t, 20.0f, 20.0f);
                // A swoop starts only with the cooldown done, line of sight, and the target within
                // 16 blocks (squared 256).
                if (swoopCd <= 0 && method_6057(t) && method_5858(t) < 256.0)
                    setPhase(WINDUP);
            }
        }
        return true;
    }

    @Override
    @Nullable
    protected class_3414 attackSound() { return Curses2.S_RAY_HIT; }

    @Override
    @Nullable
    protected class_3414 traitSound(byte from, byte to) {
        return to == SWOOP ? Curses2.S_RAY_SWOOP : null;
    }

    @Nullable
    protected class_3414 method_5994() { return Curses2.S_RAY_IDLE; }

    public int method_5970() { return 120; }

    @Override
    @Nullable
    protected RawAnimation traitAnim(byte p) {
        return switch (p) {
            case STALK, WINDUP, RECOVER -> clip("glide", true);
            case SWOOP -> clip("swoop", false);
            default -> null;
        };
    }

    @Override protected RawAnimation animation(byte p, boolean moving) {
        RawAnimation a = traitAnim(p);
        if (a != null) return a;
        return switch (p) {
            case BITE -> clip("attack", false);
            case STUN -> clip("stun", true);
            default -> moving || method_5782() ? clip("glide", true) : clip("idle", true);
        };
    }
}
