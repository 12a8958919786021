package net.quatero.survival.curse;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * THE POSSESSED DOLL — it never moves while anyone is looking at it: it FREEZES in place. Once
 * nobody watches, it creeps toward its target and punches at arm's length.
 */
public class PossessedDoll extends CurseEntity {

    static final RawAnimation DORMANT_A = RawAnimation.begin().thenLoop("animation.possessed_doll.dormant");
    static final RawAnimation IDLE_A    = RawAnimation.begin().thenLoop("animation.possessed_doll.idle");
    static final RawAnimation WALK_A    = RawAnimation.begin().thenLoop("animation.possessed_doll.walk");
    static final RawAnimation STRIKE_A  = RawAnimation.begin().thenPlayAndHold("animation.possessed_doll.strike");
    static final RawAnimation STUN_A    = RawAnimation.begin().thenLoop("animation.possessed_doll.stun");
    static final RawAnimation DEATH_A   = RawAnimation.begin().thenPlayAndHold("animation.possessed_doll.death");

    private int cooldown;
    private boolean watchedNow;
    private float frozenYaw = Float.NaN;

    /** Diagnostics — ticks spent frozen vs creeping, punches thrown, times it left the frozen stance. */
    public int frozenTicks, freeTicks, punches, unfreezes;

    public PossessedDoll(class_1299<? extends PossessedDoll> type, class_1937 level) {
        super(type, level);
        var d = cfg().doll;
        applyStats(d.hp, d.speed, d.armor, d.xp);
    }

    public static class_5132.class_5133 attributes() {
        var d = cfg().doll;
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, d.hp).method_26868(class_5134.field_23719, d.speed)
                .method_26868(class_5134.field_23721, d.punch).method_26868(class_5134.field_23724, d.armor)
                .method_26868(class_5134.field_23717, 24)
                .method_26868(class_5134.field_23718, 0.3); // knockback resistance
    }

    @Override protected boolean wanders() { return false; }
    public boolean watched() { return watchedNow; }

    /**
     * Is THIS viewer looking at the doll? Distance + view cone + an actual line of sight.
     */
    public boolean seenBy(class_1309 viewer) {
        if (viewer == this || !viewer.method_5805() || viewer.method_7325()) return false;
        var dd = cfg().doll;
        var eye = viewer.method_33571();
        var to = method_19538().method_1031(0, method_17682() * 0.6, 0).method_1020(eye);
        double dist = to.method_1033();
        if (dist > dd.watchRange) return false;
        // With the eye practically on the aim point the direction is undefined, so the cone test
        // is skipped and only line of sight decides.
        if (dist > 1e-3) {
            var look = class_243.method_1030(viewer.method_36455(), viewer.method_5791());
            double dot = look.method_1026(to.method_1021(1 / dist));
            // to is normalised, so watchAngle is the half-width of the view cone. At 60 degrees
            // the dot product must be at least 0.5.
            if (dot < Math.cos(Math.toRadians(dd.watchAngle))) return false;
        }
        return viewer.method_6057(this);
    }

    boolean anyWatcher() {
        var t = method_5968();
        // The target is checked first; it may sit outside the player scan below when the doll is
        // owned.
        if (t != null && seenBy(t)) return true;
        if (owned()) return false; // an owned doll only heeds its target's gaze
        double r = cfg().doll.watchRange;
        // The squared-distance test against r squared filters players before the costlier seenBy;
        // the target is skipped because it was already checked.
        for (var pl : (List<class_1657>) (List) method_37908().method_18456())
            if (pl != t && pl.method_5858(this) <= r * r && seenBy(pl)) return true;
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // tick — freeze while watched, creep while not, strike at arm's length when it closes
    // ---------------------------------------------------------------------------------------

    @Override
    protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236 || !method_5805() || gripped()) return;

        boolean wasWatched = watchedNow;
        watchedNow = anyWatcher();
        if (watchedNow) {
            // FROZEN: no step, no turn
            if (!wasWatched || Float.isNaN(frozenYaw)) frozenYaw = method_43078();
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            method_18800(0, method_18798().field_1351, 0); // keep only vertical motion
            frozenTicks++;
            // A stun in phase 6 is not overridden by the frozen stance.
            if (phase() != DORMANT && phase() != STUN)
                setPhase(DORMANT);          // 14 = the frozen stance
        } else {
            // NaN marks "not frozen" for method_6007.
            frozenYaw = Float.NaN;
        }
    }

    /** While watched, the doll's rotation stays locked to the yaw it froze with. */
    @Override
    public void method_6007() {
        super.method_6007();
        // Re-applied after super every tick, so nothing else in the tick can turn a watched doll.
        if (!method_37908().field_9236 && watchedNow && !Float.isNaN(frozenYaw)) {
            method_36456(frozenYaw); method_5636(frozenYaw); method_5847(frozenYaw); method_36457(0);
        }
    }

    @Override
    protected void fight(class_1309 target) {
        var d = cfg().doll;
        if (cooldown > 0) cooldown--;

        // nothing moves or attacks while seen
        if (watchedNow) return;

        int tc = phaseTicks();
        if (phase() == BITE) {              // recovery from the strike
            method_5942().method_6340();
            if (tc >= 6) setPhase(STALK);
            return;
        }

        if (phase() != STALK) {               // leaving the frozen stance or another phase
            // Only leaving phase 14 counts as an unfreeze; leaving the strike recovery or a stun
            // does not.
            if (phase() == DORMANT) unfreezes++;
            setPhase(STALK);
        }
        freeTicks++;
        method_5988().method_6226(target, 60f, 60f);          // the head snaps to the target, fast
        double dist = method_5739(target);
        // Path decisions are made every 4 ticks.
        if (phaseTicks() % 4 == 1) {
            // Paths only while farther than 0.3 inside reach. With reach 2.5 it stops closing at
            // 2.2, just inside punching distance.
            if (dist > d.reach - 0.3) method_5942().method_6335(target, 1.2);
            else method_5942().method_6340();
        }
        if (cooldown <= 0 && dist <= d.reach && method_6057(target)) {
            cooldown = d.attackCooldown;
            face(target);
            if (strike(target, d.punch, 0.5)) punches++;
            setPhase(BITE);
        }
    }

    @Nullable
    @Override
    protected class_3414 phaseSound(byte from, byte to) {
        return switch (to) {
            // The creak plays only when moving from the frozen stance into the creep.
            case STALK -> from == DORMANT ? Curses.S_DOLL_CREAK : null;
            case BITE -> Curses.S_DOLL_STRIKE;
            default -> null;
        };
    }

    /**
     * Idle sound only while creeping in phase 1, never while frozen.
     */
    @Nullable protected class_3414 method_5994() { return phase() == STALK ? Curses.S_DOLL_IDLE : null; }
    @Override public float method_6017() { return 1.0f + (field_5974.method_43057() - 0.5f) * 0.12f; }

    @Override
    protected RawAnimation animation(byte s, boolean moving) {
        return switch (s) {
            case IDLE, DORMANT -> DORMANT_A; // frozen looks dormant
            case BITE -> STRIKE_A;
            case STUN -> STUN_A;
            default -> moving ? WALK_A : IDLE_A;
        };
    }

    @Override protected RawAnimation death() { return DEATH_A; }
}
