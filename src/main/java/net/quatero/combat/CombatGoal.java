package net.quatero.combat;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.QuateroConfig;
import net.quatero.entity.JujutsuNpc;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_243;
import net.minecraft.class_4140;
import net.minecraft.class_7260;

/**
 * NPC melee AI. Each tick the NPC closes distance, backs off when its guard is low, or
 * guards/attacks through {@link Combat#input}. NPCs differ only in their
 * {@link QuateroConfig.CombatProfile}: parry chance and Black Flash rates.
 */
public class CombatGoal extends class_1352 {

    private final class_1308 mob;
    private final double speed;
    private final float reach;
    private final QuateroConfig.CombatProfile profile;

    public CombatGoal(class_1308 mob, double speed, float reach, QuateroConfig.CombatProfile profile) {
        this.mob = mob;
        this.speed = speed;
        this.reach = reach;
        this.profile = profile;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); // MOVE | LOOK
    }

    @Override
    public boolean method_6264() {
        class_1309 target = mob.method_5968();
        return target != null && target.method_5805() && net.quatero.combat.Combat.enabled(mob);
    }

    @Override
    public boolean method_6266() {
        // Continuing uses the same test as starting, so the goal ends as soon as the target is
        // gone or Combat no longer enables the mob.
        return this.method_6264();
    }

    @Override
    public void method_6269() {
        // Seeding with the current health means damage taken before the goal started never counts
        // as a hit. A fresh engagement then predicts nothing until it has seen two new hits.
        lastHealth = mob.method_6032();
        interval = -1;
        lastHitTick = -1L;
        windowDecided = false;
    }

    @Override
    public void method_6270() {
        // Drop any held input so a movement input never lingers into the next state.
        mob.method_5942().method_6340();
        net.quatero.combat.Combat.input(mob, net.quatero.combat.Combat.Move.GUARD_UP, 0, false);
    }

    @Override
    public void method_6268() {
        class_1309 target = mob.method_5968();
        mob.method_5988().method_6226(target, 30.0F, 30.0F);

        long now = net.quatero.combat.Combat.now(mob);
        // This runs before any decision so that a hit landing this tick already updates the
        // prediction used below.
        learnHitInterval(now);

        net.quatero.combat.Combat.State s = net.quatero.combat.Combat.state(mob);
        double dist = mob.method_5739(target);

        // Guard below 30% while in reach: back off instead of trading hits.
        if (s.guardHp < net.quatero.combat.Combat.guardMax(mob) * 0.30f && dist <= reach + 1.0F) {
            // Retreating takes precedence over closing in and over attacking. The check uses reach
            // + 1, a little wider than the default approach distance of reach + 0.5.
            retreat(target);
            return;
        }

        if (dist > this.approachTo()) {
            mob.method_5942().method_6335(target, speed);
            return;
        }

        // Stand and fight: stop moving once in range.
        mob.method_5942().method_6340();

        driveGuardOrAttack(now, s);
    }

    // --- Hit interval learning ----------------------------------------------

    private long lastHitTick = -1;
    private float lastHealth = -1;
    private int interval = -1;
    /**
     * This is true while windowGuard holds the roll for the current predicted window. It is
     * cleared when the window passes and when the goal starts.
     */
    private boolean windowDecided;
    private boolean windowGuard;

    private void learnHitInterval(long now) {
        // A health drop counts as a hit taken; remember the gap between the last two hits
        // to predict when the next one lands.
        float hp = mob.method_6032();
        // The -1 seed skips the comparison until a real health value exists. The 0.01 margin
        // ignores tiny float differences, and healing only moves the baseline.
        if (lastHealth >= 0 && hp < lastHealth - 0.01f) {
            // The first hit only records its tick, because an interval needs two hits. For
            // example, hits at ticks 100 and 120 give an interval of 20 and predict a hit at 140.
            if (lastHitTick > 0) {
                interval = (int) (now - lastHitTick);
            }
            lastHitTick = now;
        }
        lastHealth = hp;
    }

    /** Guards around a predicted incoming hit, otherwise attacks or keeps the guard up. */
    private void driveGuardOrAttack(long now, Combat.State s) {
        // This stays at -1 until an interval is known. With the last hit at 120 and an interval of
        // 20, the prediction is 140 and hitSoon holds for ticks 138 to 141.
        long predicted = interval > 0 ? (lastHitTick + interval) : -1L;
        // A hit is predicted "soon" when now lies in [predicted-2, predicted+2).
        boolean hitSoon = predicted > 0 && now >= predicted - 2 && now < predicted + 2;

        // Attacking needs a prediction, no hit taken yet, or more than 40 ticks since the last
        // hit. One recent hit with no interval yet, or mayAttack being false, keeps the guard
        // held.
        if (mayAttack() && (predicted >= 0 || lastHitTick <= 0 || now - lastHitTick > 40)) {
            if (hitSoon) {
                // Roll once per window whether to guard it, using the profile's parry chance.
                if (!windowDecided) {
                    // The roll is kept for the whole window, so the guard does not flicker from
                    // tick to tick.
                    windowGuard = mob.method_6051().method_43057() < profile.parry;
                    windowDecided = true;
                }
                if (windowGuard) {
                    net.quatero.combat.Combat.input(mob, net.quatero.combat.Combat.Move.GUARD_DOWN, 0, false);
                    return;
                }
            } else {
                windowDecided = false; // window passed; next one rolls fresh
            }
            if (s.guarding) {
                // Release the held guard first; the attack follows on a later tick.
                net.quatero.combat.Combat.input(mob, net.quatero.combat.Combat.Move.GUARD_UP, 0, false);
            } else {
                // Attack, rolling for a Black Flash with the profile's rates.
                net.quatero.combat.Combat.input(mob, net.quatero.combat.Combat.Move.ATTACK, 0,
                        net.quatero.combat.Combat.rollBlackFlash(mob, profile.bfNormal, profile.bfZone));
            }
        } else {
            net.quatero.combat.Combat.input(mob, net.quatero.combat.Combat.Move.GUARD_DOWN, 0, false);
        }
    }

    /** Whether this NPC may open a melee combination right now. Subclasses add cadence gating. */
    protected boolean mayAttack() {
        return true;
    }

    /** Distance at which this NPC stops closing. Subclasses may keep mobs at a spacing band. */
    protected double approachTo() {
        return reach + 0.5;
    }

    private void retreat(class_1309 target) {
        JujutsuNpc.dodge(mob, target, 0); // back-step dash
        // This is the horizontal direction from the target to the mob, with its vertical part
        // zeroed.
        class_243 away = mob.method_19538().method_1020(target.method_19538()).method_18805(1.0, 0.0, 1.0);
        // When the two stand at nearly the same spot, normalizing would fail, so +Z is used
        // instead. The destination is 4 blocks out.
        class_243 dest = mob.method_19538().method_1019((away.method_1027() < 1.0E-4 ? new class_243(0.0, 0.0, 1.0) : away.method_1029()).method_1021(4.0));
        mob.method_5942().method_6337(dest.field_1352, dest.field_1351, dest.field_1350, speed);
    }

    // --- BOOM tracking and dodge ---------------------------------------------

    private static final Map<UUID, Long> BOOM_T0 = new HashMap<>();

    /**
     * Tracks the tick the target's BOOM began, estimated from the remaining time of its
     * memory entry (35 ticks counting down), and forgets it once it is gone and older than
     * 60 ticks. With {@code dodge} set, the mob dodges when the BOOM is 32-34 ticks old and
     * the target is within 15 blocks horizontally-ish and 20 blocks vertically.
     *
     * @param dodge whether this mob dodges the BOOM instead of only tracking it
     */
    public static void watchBoom(class_1308 mob, class_1309 target, QuateroConfig.CombatProfile profile, boolean dodge) {
        if (!(target instanceof class_7260 tp) || !target.method_5805()) {
            return;
        }
        UUID id = target.method_5667();
        long now = net.quatero.combat.Combat.now(mob);
        boolean active = tp.method_18868().method_18896(class_4140.field_38858);

        Long t0 = BOOM_T0.get(id);
        if (active) {
            if (t0 == null) {
                // The remaining time is clamped to 0 to 35 before age is derived from it. For
                // example, 30 ticks remaining gives an age of 5, so t0 is now minus 5. t0 is fixed
                // on first sighting only.
                long elapsed = 35 - Math.max(0L, Math.min(35L, tp.method_18868().method_36978(class_4140.field_38858)));
                t0 = now - elapsed;
                BOOM_T0.put(id, t0);
            }
        } else if (t0 != null && now > t0 + 60) {
            // The entry is dropped only once the BOOM is inactive and more than 60 ticks past its
            // start. Until then the window queries keep working after the memory entry ends.
            BOOM_T0.remove(id);
        }
        if (t0 == null) {
            return;
        }
        long eeT = now - t0;
        net.quatero.combat.Combat.State s = net.quatero.combat.Combat.peek(mob);
        // The 225 is 15 squared. The mob does not dodge while its own iframes are running.
        if (dodge && eeT >= 32 && eeT <= 34 && (s == null || s.iframes == 0)
                && mob.method_5858(target) <= 225.0
                && Math.abs(mob.method_23318() - target.method_23318()) <= 20.0) {
            // Pick one of the two dodge variants at random.
            JujutsuNpc.dodge(mob, target, mob.method_6051().method_43056() ? 4 : 8);
        }
    }

    /** Tick this target's BOOM began, or -1. */
    public static long boomT0(class_1309 target) {
        Long v = BOOM_T0.get(target.method_5667());
        return v == null ? -1L : v;
    }

    /** Whether this target's BOOM is tracked and at most 60 ticks old. */
    public static boolean inBoomWindow(class_1309 target) {
        long t0 = boomT0(target);
        return t0 >= 0 && net.quatero.combat.Combat.now(target) <= t0 + 60;
    }

    /** Whether this target's BOOM is in its first 31 ticks. */
    public static boolean boomImminent(class_1309 target) {
        long t0 = boomT0(target);
        if (t0 < 0) {
            return false;
        }
        long e = net.quatero.combat.Combat.now(target) - t0;
        return e >= 0 && e < 31;
    }

    /**
     * Whether a move of {@code frames} ticks can start now. True while the target is staggered for
     * at least {@code frames}; otherwise only during a tracked BOOM, when the move fits before age 31
     * or starts at age 33 or later and ends by age 60.
     */
    public static boolean meleeFreeFor(class_1309 target, int frames) {
        net.quatero.combat.Combat.State st = net.quatero.combat.Combat.peek(target);
        // A stagger that covers the whole move allows it regardless of any BOOM.
        if (st != null && st.stagger >= frames) {
            return true;
        }
        long t0 = boomT0(target);
        if (t0 < 0) {
            return false;
        }
        long e = net.quatero.combat.Combat.now(target) - t0;
        if (e < 0) {
            return false;
        }
        if (e + frames <= 31) {
            return true;
        }
        // Ages 31 and 32 are never covered by a move. For example, 5 frames at age 28 would end at
        // 33, so it waits until age 33. From there it must end by 60, so at most 27 frames fit.
        return e >= 33 && e + frames <= 60;
    }

    /** The BOOM's current age in ticks (now - t0), or -1 if none is tracked. */
    public static long boomSince(class_1309 target) {
        long t0 = boomT0(target);
        return t0 < 0 ? -1L : net.quatero.combat.Combat.now(target) - t0;
    }

    /**
     * Whether a long state leaving the mob open for {@code vulnerableTicks} can start now. Outside a
     * BOOM's first 60 ticks it always can; inside, only if it ends by age 30 or starts at age 33 or later.
     */
    public static boolean safeToStartLong(class_1309 target, int vulnerableTicks) {
        long t0 = boomT0(target);
        if (t0 < 0) {
            return true; // no BOOM tracked
        }
        long e = net.quatero.combat.Combat.now(target) - t0;
        if (e < 0 || e > 60) {
            return true; // outside the BOOM window
        }
        // The early bound here is 30, one tick tighter than the 31 in meleeFreeFor. At age 25 a
        // 5-tick state fits, but a 6-tick one waits until age 33.
        return (e + vulnerableTicks <= 30) || (e >= 33);
    }
}
