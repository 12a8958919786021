/*
 * Spawns and moves scissor-blade entities for a Kuchisake owner in two synced modes. In one, a
 * ring of blades closes on a victim and the ring is resolved once. In the other, a single blade
 * flies a Bezier arc to an aim point and back to the owner's hand. The static factories cage and
 * thrown set fields and synced data before adding the entity to the server world. After that,
 * method_5773 moves each blade on the server only, and setState takes a blade out of FLY into a
 * short drifting fade. All blades of one ring share a Cage, which reports its outcome to the
 * owner; thrown blades damage foes along each tick's segment and, in the mission world, queue thin
 * blocks for BlockCutter.
 */
package net.quatero.survival.curse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quatero.combat.Combat;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2185;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2354;
import net.minecraft.class_238;
import net.minecraft.class_2389;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2577;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3749;
import net.minecraft.class_4262;
import net.minecraft.class_5172;
import net.minecraft.class_5551;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A scissor blade of a {@link Kuchisake}.
 *
 * Two jobs, one entity, selected by {@link #MODE}:
 *
 *   {@link #CAGE}   blades spawn in a ring around a victim and close on its
 *                   centre; the first blade of the ring resolves the cage.
 *   {@link #THROWN} the blade flies out along an arc to the aim point and comes
 *                   back to the owner's hand, hitting each target at most once
 *                   per leg. In the mission world it also cuts thin blocks.
 */
public class KuchiScissor extends class_1297 implements GeoEntity {

    /**
     * Values stored in MODE; method_5693 makes CAGE the default until a factory overwrites it.
     */
    public static final byte CAGE = 0;
    public static final byte THROWN = 1;

    /**
     * Values stored in STATE. The outcome numbers passed to the owner follow their own scheme: 1
     * hit, 2 parry, 3 i-frames, 4 miss or refused damage, and 0 for a thrown blade that failed for
     * another reason.
     */
    public static final byte FLY = 0;
    public static final byte DEFLECTED = 1;
    public static final byte HIT = 2;
    public static final byte CLASH = 3;

    /**
     * MODE, STATE, OWNER and SLOT are tracked data registered on this class, so they reach
     * clients. The plain fields below are kept on the server only.
     */
    private static final class_2940<Byte> MODE =
            class_2945.method_12791(KuchiScissor.class, class_2943.field_13319);

    private static final class_2940<Byte> STATE =
            class_2945.method_12791(KuchiScissor.class, class_2943.field_13319);

    /**
     * Holds the owner's entity id, and -1 until a factory sets it, because the owner reference
     * itself is not synced.
     */
    private static final class_2940<Integer> OWNER =
            class_2945.method_12791(KuchiScissor.class, class_2943.field_13327);

    /**
     * Index of the blade in its ring; a thrown blade keeps the default 0.
     */
    private static final class_2940<Integer> SLOT =
            class_2945.method_12791(KuchiScissor.class, class_2943.field_13327);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Set only by the factories and never written to NBT, so a blade loaded from disk has no owner
     * and is discarded on its first server tick unless it carries the "fc" tag.
     */
    @Nullable private Kuchisake owner;

    /** Set on every blade of a cage; null on the thrown blade. */
    @Nullable private Cage cage;

    /**
     * The path runs from start to aim. For a thrown blade, side is a unit horizontal vector that
     * bends the arc sideways.
     */
    private class_243 start = class_243.field_1353;
    private class_243 aim = class_243.field_1353;
    private class_243 side = class_243.field_1353;

    /**
     * Absolute tick age at which the blade expires. The factories set it as a duration counted
     * from age 0, and setState later moves it relative to the current age.
     */
    private int life;

    /**
     * Entity ids already struck on the outward and return legs, so each leg can hit the same
     * target once.
     */
    private final Set<Integer> hitOut = new HashSet<>();
    private final Set<Integer> hitBack = new HashSet<>();

    private int stateAge;
    /**
     * Per-tick movement while the blade is not flying; it decays every tick in method_5773.
     */
    private class_243 drift = class_243.field_1353;

    public KuchiScissor(class_1299<? extends KuchiScissor> type, class_1937 world) {
        super(type, world);
        this.field_5960 = true;
    }

    /**
     * Registers the defaults for synced data; an OWNER of -1 means no owner id has been assigned
     * yet.
     */
    protected void method_5693() {
        field_6011.method_12784(MODE, CAGE);
        field_6011.method_12784(STATE, FLY);
        field_6011.method_12784(OWNER, -1);
        field_6011.method_12784(SLOT, 0);
    }

    public byte mode() {
        return field_6011.method_12789(MODE);
    }

    public byte state() {
        return field_6011.method_12789(STATE);
    }

    public int ownerId() {
        return field_6011.method_12789(OWNER);
    }

    public int slot() {
        return field_6011.method_12789(SLOT);
    }

    /** Client: when {@link #STATE} last changed to a non-fly value. -1 when flying. */
    public int clientStateAge = -1;

    /** Client-side flag for the current state's effects. */
    public boolean clientFxDone;

    @Override
    public void method_5674(class_2940<?> id) {
        super.method_5674(id);
        // Runs on the client only, so effects can be timed from the tick the new state arrived.
        // Going back to FLY resets the age to -1, and clientFxDone is left for other code to
        // manage.
        if (STATE.equals(id) && method_37908().field_9236) {
            clientStateAge = state() == FLY ? -1 : field_6012;
        }
    }

    /**
     * Read on every call rather than cached, so all blades use the current kuchi config.
     */
    static CurseConfig.Kuchi cfg() {
        return Curses.CONFIG.kuchi;
    }

    // --- the cage ------------------------------------------------------------

    /** A ring of blades around one victim, resolved once when they close. */
    static final class Cage {
        final Kuchisake owner;
        final class_1309 victim;
        final class_243 center;
        final List<KuchiScissor> blades = new ArrayList<>();
        /**
         * Stays true after the first resolve, which matters because the first blade keeps calling
         * resolve each tick until it expires.
         */
        boolean done;
        /**
         * Last outcome code passed to finish, the same number the owner receives.
         */
        int result;

        Cage(Kuchisake owner, class_1309 victim, class_243 center) {
            this.owner = owner;
            this.victim = victim;
            this.center = center;
        }

        /**
         * Decides the outcome once the blades have closed: a miss if the victim
         * is not at the closing point, otherwise i-frames, a parry, or a hit
         * scaled by the number of blades.
         */
        void resolve() {
            if (done) {
                return;
            }
            done = true;

            CurseConfig.Kuchi c = cfg();
            class_1309 v = victim;
            // The centre of the victim's bounding box is compared with the ring centre.
            class_243 at = v.method_5829().method_1005();

            /* Caught only if alive and within the closing point, horizontally and vertically. */
            double dx = at.field_1352 - center.field_1352;
            double dz = at.field_1350 - center.field_1350;
            // Example: with cageHit 0.5 and a victim 0.6 wide and 1.8 tall, the allowance is 0.8
            // horizontally and 1.5 vertically. The ring centre sits 0.99 above the feet and the
            // box centre 0.9, so a victim standing still is inside.
            boolean inside = v.method_5805()
                    && Math.sqrt(dx * dx + dz * dz) <= c.cageHit + v.method_17681() / 2.0F
                    && Math.abs(at.field_1351 - center.field_1351)
                            <= v.method_17682() / 2.0F + 0.6;

            if (!inside) {
                // A miss deals no damage; every blade gets CLASH and the owner gets 4.
                finish(CLASH, 4);
                return;
            }

            Combat.State st = Combat.peek(v);
            long now = Combat.now(v);

            // The front blade becomes the direct source of the damage, with the owner as the
            // attacker.
            KuchiScissor front = frontOf(v);
            class_1282 src = owner.method_48923()
                    .method_48800(front, owner);

            // I-frames are checked before parry, so a victim with both reports 3. Only one blade's
            // damage is attempted, and the hurt cooldown is not reset.
            if (st != null && st.iframes > 0) {
                v.method_5643(src, c.cageDamage);
                finish(CLASH, 3);
                return;
            }

            // A parry needs guarding and a current time no later than parryUntil; the blades are
            // then sent off as DEFLECTED.
            if (st != null && st.guarding && now <= st.parryUntil) {
                v.method_5643(src, c.cageDamage);
                finish(DEFLECTED, 2);
                return;
            }

            /* Reset the hurt cooldown so the combined hit of all blades lands. */
            int blades = this.blades.size();
            // Example: with 6 blades and cageDamage 2, the victim takes one 12-point hit. The
            // count includes only blades that actually spawned.
            v.field_6008 = 0;
            boolean hit = v.method_5643(src, c.cageDamage * blades);
            // If the damage call refuses the hit, the result is the same as a miss: CLASH and 4.
            finish(hit ? HIT : CLASH, hit ? 1 : 4);
        }

        /** The blade lying furthest in the direction the victim's head faces. */
        KuchiScissor frontOf(class_1309 v) {
            // A level direction built from the head yaw alone; vertical look is ignored.
            class_243 toward = class_243.method_1030(0, v.method_5791());
            // The list is not empty here, because resolve is only reached from a blade that
            // belongs to it.
            KuchiScissor best = blades.get(0);
            // Lower than any dot product of unit vectors (minimum -1), so the first blade examined
            // always replaces the starting value.
            double bestDot = -9;

            for (KuchiScissor b : blades) {
                class_243 rel = b.method_19538()
                        .method_1020(v.method_19538());
                // A blade almost on the victim's position scores 0 instead of normalising a
                // near-zero vector. The strict comparison below keeps the earlier blade when two
                // scores tie.
                double dot = rel.method_37268() < 1.0E-6
                        ? 0
                        : new class_243(rel.field_1352, 0, rel.field_1350)
                                .method_1029().method_1026(toward);
                if (dot > bestDot) {
                    bestDot = dot;
                    best = b;
                }
            }
            return best;
        }

        void finish(byte state, int result) {
            this.result = result;
            // The owner is told the result before any blade changes state.
            owner.cageResolved(this, result);
            for (KuchiScissor b : blades) {
                b.setState(state);
            }
        }
    }

    static Cage cage(Kuchisake owner, class_1309 victim) {
        CurseConfig.Kuchi c = cfg();
        class_3218 sw = (class_3218) owner.method_37908();

        // The ring centre is 55% of the victim's height above its feet, for example 0.99 for a
        // 1.8-tall victim.
        class_243 center = victim.method_19538().method_1031(0, victim.method_17682() * 0.55, 0);
        Cage cage = new Cage(owner, victim, center);

        // A random starting angle turns the ring differently on each cast.
        float start = owner.method_6051().method_43057() * 360;
        for (int i = 0; i < c.cageCount; i++) {
            KuchiScissor k = Curses.KUCHI_SCISSOR.method_5883(sw);
            if (k == null) {
                // A blade that fails to spawn is skipped, but i still advances, so SLOT values can
                // have gaps and the ring keeps its even spacing.
                continue;
            }
            // Example: 4 blades starting at 30 degrees sit at 30, 120, 210 and 300 degrees.
            double deg = start + 360.0 * i / c.cageCount;
            double rad = Math.toRadians(deg);

            /* Alternate heights, so the ring is not a single plane of blades. */
            double y = (i % 2 == 0) ? 0.25 : -0.20;
            class_243 from = center.method_1031(Math.cos(rad) * c.cageRadius, y, Math.sin(rad) * c.cageRadius);

            k.owner = owner;
            k.cage = cage;
            k.start = from;
            k.aim = center;
            // Covers the windup and the close plus 10 spare ticks. Resolving then replaces life
            // through setState.
            k.life = c.cageWindupTicks + c.cageCloseTicks + 10;
            k.field_6011.method_12778(MODE, CAGE);
            k.field_6011.method_12778(OWNER, owner.method_5628());
            k.field_6011.method_12778(SLOT, i);
            // Rotation is set first, so the positioning call right after reuses the new yaw and
            // pitch.
            k.face(center.method_1020(from));
            k.method_5808(from.field_1352, from.field_1351, from.field_1350, k.method_36454(), k.method_36455());
            sw.method_8649(k);
            cage.blades.add(k);
        }
        return cage;
    }

    // --- the thrown blade ----------------------------------------------------

    static KuchiScissor thrown(Kuchisake owner, class_243 from, class_243 aim) {
        CurseConfig.Kuchi c = cfg();
        class_3218 sw = (class_3218) owner.method_37908();

        KuchiScissor k = Curses.KUCHI_SCISSOR.method_5883(sw);
        // A failed spawn returns null, and callers have to allow for that.
        if (k == null) {
            return null;
        }

        k.owner = owner;
        k.start = from;
        k.aim = aim;

        class_243 dir = aim.method_1020(from);
        class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
        // A horizontal perpendicular with a random sign, so the arc bends left or right at random.
        // Example: dir (0,0,5) gives (-5,0,0), normalised to (-1,0,0) and possibly flipped. A
        // straight vertical throw falls back to +X.
        k.side = (flat.method_1027() < 1.0E-6)
                ? new class_243(1, 0, 0)
                : new class_243(-flat.field_1350, 0, flat.field_1352)
                        .method_1029().method_1021(owner.method_6051().method_43056() ? 1 : -1);

        // The lifetime spans both legs exactly; reaching it hands the blade back through
        // shearsBack.
        k.life = c.throwOutTicks + c.throwBackTicks;
        k.field_6011.method_12778(MODE, THROWN);
        k.field_6011.method_12778(OWNER, owner.method_5628());
        k.face(dir);
        k.method_5808(from.field_1352, from.field_1351, from.field_1350, k.method_36454(), k.method_36455());
        sw.method_8649(k);
        return k;
    }

    /**
     * Yaw comes from atan2(-x, z) and pitch is the negated elevation; for example (1,0,0) gives
     * yaw -90 and pitch 0. A near-zero vector leaves the rotation as it is.
     */
    private void face(class_243 d) {
        if (d.method_1027() < 1.0E-8) {
            return;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
        method_36456(yaw);
        method_36457((float) -Math.toDegrees(Math.atan2(d.field_1351, Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350))));
    }

    /** Records the new state, sets the drift for it and the remaining life. */
    void setState(byte state) {
        field_6011.method_12778(STATE, state);
        stateAge = field_6012;
        if (state == DEFLECTED) {
            // Deflected blades fly away from the aim point, which is the ring centre for cage
            // blades, at 0.45 per tick with 0.18 added upwards.
            class_243 out = method_19538().method_1020(aim);
            drift = (out.method_1027() < 1.0E-6 ? new class_243(1, 0, 0) : out.method_1029())
                    .method_1021(0.45)
                    .method_1031(0, 0.18, 0);
        } else if (state == CLASH) {
            /* A slight upward drift. */
            drift = new class_243(0, 0.05, 0);
        } else {
            drift = class_243.field_1353;
        }
        /* A hit clears faster than the other states. */
        life = field_6012 + (state == HIT ? 6 : 10);
    }

    // --- the flight ----------------------------------------------------------

    @Override
    public void method_5773() {
        super.method_5773();
        // All movement, hits and expiry are server-side; clients only follow the synced position
        // and state.
        if (method_37908().field_9236) {
            return;
        }

        /* An ownerless blade tagged "fc" is left alone. */
        if (owner == null && method_5752().contains("fc")) {
            return;
        }
        // A blade whose owner is missing, removed or dead is discarded, and a thrown blade in this
        // case does not call shearsBack.
        if (owner == null || owner.method_31481() || !owner.method_5805()) {
            method_31472();
            return;
        }

        // The age is checked before moving, so a blade never moves on its final tick.
        if (field_6012 >= life) {
            if (mode() == THROWN) {
                owner.shearsBack(this);
            }
            method_31472();
            return;
        }

        CurseConfig.Kuchi c = cfg();
        class_243 prev = method_19538();
        class_243 next;

        if (state() != FLY) {
            /* Out of the fight: it drifts and settles. */
            drift = drift.method_1021(0.86)
                    .method_1031(0, state() == CLASH ? -0.04 : -0.02, 0);
            next = prev.method_1019(drift);
        } else if (mode() == CAGE) {
            int windup = c.cageWindupTicks;
            int shut = c.cageCloseTicks;
            // t stays 0 through the windup, so the blade holds at start, and then rises to 1 over
            // the close. Example: windup 10, close 5, age 12 gives t 0.4 and eased 0.16.
            double t = class_3532.method_15350((double) (field_6012 - windup) / Math.max(1, shut), 0, 1);
            /*
             * Accelerate in, and stop a quarter block short of the centre.
             */
            double eased = t * t;
            class_243 full = aim.method_1020(start);
            // Example: with a ring radius of 2, depth is 0.125, so the blade ends 1.75 along its
            // path.
            double depth = 0.25 / Math.max(0.1, full.method_1033());
            next = start.method_1019(full.method_1021(eased * (1.0 - depth)));

            // Only the first blade in the list triggers the resolve, so the ring's outcome is
            // decided once and not once per blade.
            if (field_6012 >= windup + shut && cage != null && cage.blades.get(0) == this) {
                cage.resolve();
            }
        } else {
            // The position is computed for the next age, so hits and cuts are tested along the
            // whole segment the blade is about to sweep.
            next = thrownAt(field_6012 + 1, c);
            hitAlong(prev, next, c);
            /* Blocks are only cut in the mission world. */
            if (inMissionWorld()) {
                cutThin(prev, next);
            }
        }

        /* A flying thrown blade turns its yaw along its path. */
        if (mode() == THROWN && state() == FLY) {
            class_243 flat = next.method_1020(prev);
            if (flat.method_1027() > 1.0E-6) {
                method_36456((float) Math.toDegrees(Math.atan2(-flat.field_1352, flat.field_1350)));
            }
        }
        // The position is set after rotation, using the point computed by whichever branch ran.
        method_5814(next.field_1352, next.field_1351, next.field_1350);
    }

    private boolean inMissionWorld() {
        return method_37908().method_27983() == Plots.WORLD;
    }

    // --- thin cover ------------------------------------------------------------

    /** Queues up to four thin blocks around the blade's path for cutting. */
    private void cutThin(class_243 a, class_243 b) {
        // Samples four points along the segment and a 3x3x3 grid around each, 0.6 blocks apart.
        // Packed positions in tried stop the same block from being examined twice, and the loops
        // stop after four cuts.
        if (method_37908() instanceof class_3218 sw) {
            int cut = 0;
            Set<Long> tried = new HashSet<>();
            for (int step = 0; step <= 3 && cut < 4; step++) {
                class_243 p = a.method_35590(b, step / 3.0);
                class_2338.class_2339 pos = new class_2338.class_2339();
                for (int dx = -1; dx <= 1 && cut < 4; dx++) {
                    for (int dy = -1; dy <= 1 && cut < 4; dy++) {
                        for (int dz = -1; dz <= 1 && cut < 4; dz++) {
                            pos.method_10102(p.field_1352 + dx * 0.6, p.field_1351 + dy * 0.6,
                                    p.field_1350 + dz * 0.6);
                            if (tried.add(pos.method_10063())) {
                                class_2680 st = sw.method_8320(pos);
                                if (!st.method_26215() && thin(st)) {
                                    // The immutable copy is queued because pos is reused mutably
                                    // for every sample.
                                    BlockCutter.enqueue(sw, pos.method_10062(), owner, 0);
                                    cut++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Blocks thin enough for a thrown blade to cut. */
    static boolean thin(class_2680 state) {
        // Accepts blocks of eight specific block classes by instanceof; subclasses count as well.
        class_2248 b = state.method_26204();
        return b instanceof class_2389
                || b instanceof class_4262
                || b instanceof class_5172
                || b instanceof class_3749
                || b instanceof class_5551
                || b instanceof class_2354
                || b instanceof class_2185
                || b instanceof class_2577;
    }

    /**
     * Out along an arc bent to one side towards the aim point, then back along
     * an arc bent to the other side to the owner's hand. Both are quadratic
     * Beziers.
     */
    private class_243 thrownAt(int tick, CurseConfig.Kuchi c) {
        // The clamp to at least 1 avoids dividing by zero when a leg duration is configured as 0.
        int out = Math.max(1, c.throwOutTicks);
        int back = Math.max(1, c.throwBackTicks);

        if (tick <= out) {
            double t = (double) tick / out;
            // Example: start (0,0,0), aim (10,0,0), side (0,0,1) and throwArc 3 give control
            // (5,0,3), so at t = 0.5 the blade is at (5,0,1.5).
            class_243 control = start.method_1019(aim).method_1021(0.5)
                    .method_1019(side.method_1021(c.throwArc));
            return bezier(start, control, aim, t);
        }

        double t = class_3532.method_15350((double) (tick - out) / back, 0, 1);
        // The hand position is read on every tick, so the return leg follows the owner as it
        // moves.
        class_243 hand = owner.handPos();
        // The control point subtracts side instead of adding it, which bends the return arc to the
        // opposite side.
        class_243 control = aim.method_1019(hand).method_1021(0.5)
                .method_1020(side.method_1021(c.throwArc));
        return bezier(aim, control, hand, t);
    }

    /**
     * Quadratic Bezier: (1-t)^2 p0 + 2t(1-t) p1 + t^2 p2, which gives p0 at t = 0 and p2 at t = 1.
     */
    private static class_243 bezier(class_243 p0, class_243 p1, class_243 p2, double t) {
        double mt = 1 - t;
        return p0.method_1021(mt * mt)
                .method_1019(p1.method_1021(2 * t * mt))
                .method_1019(p2.method_1021(t * t));
    }

    private void hitAlong(class_243 a, class_243 b, CurseConfig.Kuchi c) {
        /* Each leg of the flight hits a target at most once. */
        boolean back = field_6012 > c.throwOutTicks;
        Set<Integer> seen = back ? hitBack : hitOut;

        // The wide query only gathers candidates; the precise test below needs the segment to
        // cross the target's box grown by 0.35, or to end inside it.
        class_238 box = new class_238(a, b).method_1014(0.6);
        for (class_1309 v : method_37908().method_8390(class_1309.class, box, e -> e != owner && e.method_5805())) {
            // Skips spectators, targets already hit on this leg, and anything the owner cannot
            // harm or does not count as a foe.
            if (v.method_7325() || seen.contains(v.method_5628()) || !owner.canHarm(v) || !owner.foeOf(v)) {
                continue;
            }
            if (v.method_5829().method_1014(0.35).method_992(a, b).isEmpty()
                    && !v.method_5829().method_1014(0.35).method_1006(b)) {
                continue;
            }
            // The id is recorded before damage is dealt, so a refused hit is not tried again on
            // the same leg.
            seen.add(v.method_5628());

            /* Guard state is read before the damage is applied. */
            Combat.State gs = Combat.peek(v);
            boolean iframe = gs != null && gs.iframes > 0;
            boolean parry = gs != null && gs.guarding
                    && Combat.now(v) <= gs.parryUntil;

            // The blade is the direct source of the damage and the owner is the attacker.
            boolean landed = v.method_5643(owner.method_48923().method_48800(this, owner),
                    c.throwDamage);
            // Codes: 1 landed, 2 parried, 3 i-frames, 0 refused for another reason; parry wins
            // over i-frames when both apply.
            owner.thrownHit(v, landed, landed ? 1
                    : parry ? 2
                    : iframe ? 3
                            : 0);
            if (landed) {
                // Plays the snip sound at the blade for all nearby players, since no player is
                // excluded.
                method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                        Curses.S_KUCHI_SNIP, class_3419.field_15251, 0.9f, 1.3f);
            }
        }
    }

    // --- vanilla plumbing ----------------------------------------------------

    @Override public boolean method_31746() { return false; }
    /**
     * Nothing is saved or read, so an unloaded blade comes back without owner, path or lifetime.
     */
    @Override protected void method_5749(class_2487 nbt) { }
    @Override protected void method_5652(class_2487 nbt) { }
    @Override public boolean method_5863() { return false; }
    @Override public boolean method_5810() { return false; }
    @Override public boolean method_5732() { return false; }
    /**
     * 4096 is 64 squared, so the blade renders within 64 blocks.
     */
    @Override public boolean method_5640(double distance) { return distance < 4096; }

    @Override
    public class_2596<class_2602> method_18002() {
        // The standard entity spawn packet carries the blade to clients, where the tracked data
        // fills in mode and state.
        return new class_2604(this);
    }

    /**
     * No animation controllers are registered; the cache is still handed to GeckoLib for
     * rendering.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
