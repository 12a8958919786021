package net.quatero.survival.curse;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * THE TICK — climbs to a high standable spot near where it stands, waits there, and drops onto
 * targets that come within pounce range. On the ground it chases and slams, and climbs back up
 * whenever its cooldown allows.
 */
public class PerchTick extends CurseEntity {

    static final RawAnimation IDLE_A  = RawAnimation.begin().thenLoop("animation.perch_tick.idle");
    static final RawAnimation WALK_A  = RawAnimation.begin().thenLoop("animation.perch_tick.walk");
    static final RawAnimation PERCH_A = RawAnimation.begin().thenLoop("animation.perch_tick.perch");
    static final RawAnimation CURL_A  = RawAnimation.begin().thenPlayAndHold("animation.perch_tick.curl");
    static final RawAnimation LEAP_A  = RawAnimation.begin().thenPlayAndHold("animation.perch_tick.leap");
    static final RawAnimation SLAM_A  = RawAnimation.begin().thenPlayAndHold("animation.perch_tick.slam");
    static final RawAnimation RECOVER_A = RawAnimation.begin().thenLoop("animation.perch_tick.recover");
    static final RawAnimation STUN_A  = RawAnimation.begin().thenLoop("animation.perch_tick.stun");
    static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.perch_tick.death");

    private int cooldown;          // ground slam
    private int climbCd;           // before it climbs again
    private boolean placed;        // first perch search done
    private boolean slamHit;
    @Nullable private Leap leap;   // climb ascent & drop share this

    /** Diagnostics — perches taken, drop-attacks, drop impacts that hit, ground slams. */
    public int perches, drops, dropHits, groundHits;
    /** Height above its ground when it last landed from a climb. */
    public double perchHeight;

    /** Ground level under the tick when it started its last climb; perch height is measured from it. */
    private double perchGround;

    public PerchTick(class_1299<? extends PerchTick> type, class_1937 level) {
        super(type, level);
        var t = cfg().tick;
        applyStats(t.hp, t.speed, t.armor, t.xp);
    }

    public static class_5132.class_5133 attributes() {
        var t = cfg().tick;
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, t.hp).method_26868(class_5134.field_23719, t.speed)
                .method_26868(class_5134.field_23721, t.slam).method_26868(class_5134.field_23724, t.armor)
                .method_26868(class_5134.field_23717, 24)
                .method_26868(class_5134.field_23718, 0.7); // knockback resistance
    }

    /** Drops from its perch without taking fall damage. */
    @Override
    public boolean method_5747(float dist, float mul, class_1282 src) {
        return false;
    }

    @Override protected boolean wanders() { return false; }
    public boolean perched() { return phase() == CLING; }

    // ---------------------------------------------------------------------------------------
    // where ground is — the first solid top within 16 blocks under a point
    // ---------------------------------------------------------------------------------------

    double groundBelow(class_243 at) {
        var lvl = method_37908();
        int bx = class_3532.method_15357(at.field_1352), bz = class_3532.method_15357(at.field_1350);
        // Scans down from the point's own block for at most 16 blocks and returns the first y
        // whose block below is solid, i.e. the top face of that block. Standing at y 70.3 on a
        // solid block at 69 gives 70.
        for (int y = class_3532.method_15357(at.field_1351); y > class_3532.method_15357(at.field_1351) - 16; y--) {
            var p = new class_2338(bx, y - 1, bz);
            if (!lvl.method_8320(p).method_26220(lvl, p).method_1110()) return y;
        }
        // Nothing solid within 16 blocks; heights measured from this fallback come out as if the
        // ground were 16 below.
        return at.field_1351 - 16;
    }

    /**
     * A spot fit to perch on: solid collision below, and both the block itself and the one above
     * it open.
     */
    private boolean standable(class_2338 top) {
        var lvl = method_37908();
        var below = top.method_10074();
        if (lvl.method_8320(below).method_26220(lvl, below).method_1110()) return false;
        return lvl.method_8320(top).method_26220(lvl, top).method_1110()
                && lvl.method_8320(top.method_10084()).method_26220(lvl, top.method_10084()).method_1110();
    }

    /**
     * The best place to perch near {@code from}: the highest standable spot within the search
     * radius, between perchMin and perchMax above the ground under {@code from}; at equal height
     * the one nearest in plan wins.
     */
    @Nullable
    public class_243 findPerch(class_243 from) {
        var t = cfg().tick;
        double groundY = groundBelow(from);
        // Radius is at least 1 block; a perchSearch of 5.4 searches 5.
        int R = Math.max(1, Math.round(t.perchSearch));
        int px = class_3532.method_15357(from.field_1352), pz = class_3532.method_15357(from.field_1350);
        // yLo rounds up and yHi rounds down, so only whole block heights fully inside the band
        // count. Ground 64, perchMin 3.5 and perchMax 8 give y 68 to 72.
        int yLo = class_3532.method_15384(groundY + t.perchMin);
        int yHi = class_3532.method_15357(groundY + t.perchMax);

        class_2338 best = null;
        // bestRise starts below any real rise, so the first standable spot always wins.
        double bestRise = -1, bestPlan = Double.MAX_VALUE;
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                // Columns outside the circle of radius R are skipped, so the search area is a
                // disc, not a square.
                if (dx * dx + dz * dz > R * R) continue;
                // Scans each column top down, so the first standable spot is that column's
                // highest.
                for (int y = yHi; y >= yLo; y--) {
                    var top = new class_2338(px + dx, y, pz + dz);
                    if (!standable(top)) continue;
                    double rise = y - groundY;
                    double plan = dx * dx + dz * dz;
                    // higher wins; at equal height, nearer in plan wins
                    if (rise > bestRise + 0.01 || (Math.abs(rise - bestRise) <= 0.01
                            && plan < bestPlan)) {
                        bestRise = rise; bestPlan = plan; best = top;
                    }
                    break; // only the highest standable top in each column counts
                }
            }
        // Null when no column has a standable spot in the band; callers then do not climb.
        return best == null ? null : class_243.method_24955(best);
    }

    private void climb(class_243 to) {
        // The ground is recorded at the start, so land() measures perch height from where the
        // climb began, not from whatever lies under the landing spot.
        perchGround = groundBelow(method_19538());
        leap = Leap.start(this, to, 1.6);
        setPhase(HEAVY_LEAP);
    }

    private void land() {
        leap = null;
        method_18799(class_243.field_1353);
        perchHeight = method_23318() - perchGround;
        // There is 0.6 of slack below perchMin: with perchMin 4, landing 3.4 above the start
        // ground still counts as a perch.
        if (perchHeight >= cfg().tick.perchMin - 0.6) {
            perches++;
            setPhase(CLING);
        } else {
            // too low to count as a perch
            setPhase(method_5968() == null ? IDLE : STALK);
        }
    }

    // ---------------------------------------------------------------------------------------
    // tick
    // ---------------------------------------------------------------------------------------

    @Override
    protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236 || gripped()) return;
        var t = cfg().tick;
        if (climbCd > 0) climbCd--;

        // placed is saved and loaded with the entity, so a reloaded tick does not search again on
        // its first tick.
        if (!placed) {            // first tick: look for a perch
            placed = true;
            class_243 p = findPerch(method_19538());
            if (p != null) climb(p);
        } else if (method_5968() == null && !owned() && phase() != HEAVY_LEAP
                && phase() != CLING && climbCd <= 0 && method_24828()) {
            // without a target, it climbs back up whenever the cooldown allows
            climbCd = t.climbCooldown;
            class_243 p = findPerch(method_19538());
            if (p != null && p.method_1025(method_19538()) > 1.5) climb(p);
        }

        // a climb in progress steers until it lands
        if (phase() == HEAVY_LEAP && method_5968() == null) tickLeap(t);

        // perched: hold still, only falling is allowed
        if (phase() == CLING && method_5968() == null)
            method_18800(0, Math.min(0, method_18798().field_1351), 0);
    }

    private void tickLeap(CurseConfig.Tick t) {
        // The leap can be gone, since disengage() clears it outside phase 16; the tick then falls
        // back to the ground chase.
        if (leap == null) { setPhase(STALK); return; }
        leap.steer(this);
        if (leap.landed(this, t.leapMaxTicks)) land();
    }

    @Override
    protected void fight(class_1309 target) {
        var t = cfg().tick;
        int tc = phaseTicks();
        if (cooldown > 0) cooldown--;
        switch (phase()) {
            case IDLE, CLING -> {
                // waits until the target is within pounce range
                method_18800(0, Math.min(0, method_18798().field_1351), 0);
                method_5942().method_6340();
                method_5988().method_6226(target, 30f, 30f);
                if (flatDist(target) <= t.pounceRange) {
                    setAim(target);
                    setPhase(CURL);
                } else if (phase() == IDLE && !perched()) {
                    setPhase(STALK);
                }
            }
            case BITE -> { // brief recovery after a ground slam
                method_5942().method_6340();
                if (tc >= 6) setPhase(STALK);
            }
            case RECOVER -> { // recovery after a drop
                method_5942().method_6340();
                if (tc >= t.recoverTicks) setPhase(STALK);
            }
            case HEAVY_LEAP -> { // a climb in progress
                // Same steps as tickLeap(), used while a target exists.
                if (leap == null) { setPhase(STALK); return; }
                leap.steer(this);
                if (leap.landed(this, t.leapMaxTicks)) land();
            }
            case CURL -> { // curl up before the drop
                method_5942().method_6340();
                method_18800(0, Math.min(0, method_18798().field_1351), 0);
                face(target);
                setAim(target);
                if (tc >= startup(t.curlTicks)) {
                    // Reset here so the drop can hit at most once; case 18 sets it on the first
                    // touch.
                    slamHit = false;
                    drops++;
                    leap = Leap.start(this, target.method_19538(), 0.6);
                    setPhase(DROP);
                }
            }
            case DROP -> { // the drop: hit the target once if the arc touches it
                if (leap != null) leap.steer(this);
                if (!slamHit && touching(target, t.slamHit)) {
                    slamHit = true;
                    if (strike(target, t.slam, 1.0)) dropHits++;
                }
                // The drop ends on landing or when the leap is gone. The climb cooldown restarts
                // so it does not climb straight back up after a drop.
                if (leap == null || leap.landed(this, t.leapMaxTicks)) {
                    leap = null;
                    setAim(null);
                    method_5783(Curses.S_TICK_SLAM, 1.2f, method_6017());
                    climbCd = t.climbCooldown;
                    setPhase(RECOVER);
                }
            }
            default -> ground(target, t);
        }
    }

    private double flatDist(class_1297 other) {
        return Math.hypot(other.method_23317() - method_23317(), other.method_23321() - method_23321());
    }

    /** On the floor: chase and slam, and climb back up when the target is out of pounce range. */
    private void ground(class_1309 target, CurseConfig.Tick t) {
        if (phase() != STALK) setPhase(STALK);
        method_5988().method_6226(target, 30f, 30f);
        // The extra 1.0 keeps climbing apart from the pounce trigger. With pounceRange 4 it
        // pounces at 4 or less but climbs only beyond 5.
        if (climbCd <= 0 && method_24828() && flatDist(target) > t.pounceRange + 1.0f) {
            climbCd = t.climbCooldown;
            class_243 p = findPerch(method_19538());
            if (p != null && p.method_1025(method_19538()) > 1.5) { climb(p); return; }
        }
        // Re-paths on ticks 1, 6, 11 and so on of the phase, not every tick.
        if (phaseTicks() % 5 == 1) method_5942().method_6335(target, 1.1);
        if (cooldown <= 0 && touching(target, t.slamHit)) {
            cooldown = t.attackCooldown;
            face(target);
            if (strike(target, t.slam * t.groundSlamMul, 0.8)) groundHits++;
            setPhase(BITE); // brief recovery after the slam
        }
    }

    @Override protected byte afterStun() { return STALK; }

    @Override
    protected void disengage() {
        // Outside the perch, any climb or drop in flight is abandoned.
        if (phase() != CLING) leap = null;
        setAim(null);
    }

    /** Struck while perched, it turns on its attacker and drops. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        boolean hit = super.method_5643(source, amount);
        if (!hit || !method_5805() || method_37908().field_9236) return hit;
        if (phase() == CLING) {
            if (source.method_5529() instanceof class_1309 hitter
                    && method_18395(hitter) && !owned()) method_5980(hitter);
            // If a target exists after the hit, it skips the range check of phases 0 and 16 and
            // curls straight into the drop.
            if (method_5968() != null) {
                setAim(method_5968());
                setPhase(CURL);
            }
        }
        return hit;
    }

    // ---------------------------------------------------------------------------------------
    // sound & feel
    // ---------------------------------------------------------------------------------------

    @Nullable
    @Override
    protected class_3414 phaseSound(byte from, byte to) {
        return switch (to) {
            case HEAVY_LEAP -> Curses.S_TICK_LEAP;
            case DROP -> Curses.S_TICK_LEAP;
            case CURL -> Curses.S_TICK_CURL;
            default -> null;
        };
    }

    @Nullable protected class_3414 method_5994() { return Curses.S_TICK_IDLE; }
    /**
     * Varies around 0.9 by at most 0.06 either way.
     */
    @Override public float method_6017() { return 0.9f + (field_5974.method_43057() - 0.5f) * 0.12f; }

    @Override
    protected RawAnimation animation(byte s, boolean moving) {
        return switch (s) {
            case CLING -> PERCH_A;
            case CURL -> CURL_A;
            case HEAVY_LEAP, DROP -> LEAP_A;
            case RECOVER -> RECOVER_A;
            case BITE -> SLAM_A;
            case STUN -> STUN_A;
            default -> moving ? WALK_A : IDLE_A;
        };
    }

    @Override protected RawAnimation death() { return DEATH_A; }

    @Override
    public void method_5652(class_2487 t) {
        super.method_5652(t);
        // Persisted so the first-tick perch search runs only once per entity.
        t.method_10556("Placed", placed);
    }

    @Override
    public void method_5749(class_2487 t) {
        super.method_5749(t);
        placed = t.method_10577("Placed");
    }
}
