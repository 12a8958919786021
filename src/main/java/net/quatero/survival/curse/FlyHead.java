/*
 * Drives a flying enemy through a per-tick cycle of stalking, lunging, biting and recovering
 * around its target, and otherwise orbits a fixed spot or its owner. Movement never sets a
 * velocity outright: flyTo picks a desired velocity toward a point and steer blends the current
 * velocity toward it, turning the body to face the direction of travel. fight reads and advances a
 * phase shared with the base class, with cooldown, bitten and spot carried between ticks. A
 * natural spawn also places a ring of extra heads around the first one.
 */
package net.quatero.survival.curse;

import net.minecraft.class_1266;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1315;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/** A floating severed head. It hovers at shifting spots around its target until it lines up a quick lunge, bites at contact, then falls back out. A natural spawn brings a ring of extra heads with it. */
public class FlyHead extends CurseEntity {
    static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.fly_head.idle");
    static final RawAnimation FLY_A = RawAnimation.begin().thenLoop("animation.fly_head.fly");
    static final RawAnimation LUNGE_A = RawAnimation.begin().thenLoop("animation.fly_head.dart");
    static final RawAnimation BITE_A = RawAnimation.begin().thenPlayAndHold("animation.fly_head.bite");
    static final RawAnimation STUN_A = RawAnimation.begin().thenLoop("animation.fly_head.stun");
    static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.fly_head.death");

    /**
     * Ticks left before a lunge may start, so a fresh head waits 20 ticks before its first charge.
     */
    private int cooldown = 20;
    /**
     * Either 1 or -1; it decides which way orbitPhase advances.
     */
    private int orbitDir = 1;
    private int spotT;
    private double orbitPhase;
    private boolean bitten;
    @Nullable private class_243 home; // unowned-mode orbit centre
    /**
     * Offset from the target's feet rather than a world position, so the hover spot follows a
     * moving target.
     */
    @Nullable private class_243 spot;
    /**
     * Public counters: charges counts lunges started and bites counts strikes that reported a hit.
     */
    public int charges, bites;

    public FlyHead(class_1299<? extends FlyHead> type, class_1937 world) {
        super(type, world);
        CurseConfig.Fly f = cfg().fly;
        applyStats(f.hp, f.speed, f.armor, f.xp);
        method_5875(true);
        // A random start angle and direction keep swarm heads from stacking on the same orbit
        // path.
        orbitPhase = field_5974.method_43058() * Math.PI * 2;
        orbitDir = field_5974.method_43056() ? 1 : -1;
    }

    public static class_5132.class_5133 attributes() {
        CurseConfig.Fly f = cfg().fly;
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, f.hp).method_26868(class_5134.field_23719, f.speed)
                .method_26868(class_5134.field_23720, f.speed).method_26868(class_5134.field_23721, f.bite)
                .method_26868(class_5134.field_23724, f.armor).method_26868(class_5134.field_23717, 20);
    }

    @Override protected boolean flies() { return true; }

    @Nullable @Override public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 reason, @Nullable class_1315 data, @Nullable class_2487 nbt) {
        class_1315 r = super.method_5943(world, difficulty, reason, data, nbt);
        // Only a natural spawn brings the rest of the swarm with it.
        if (reason == class_3730.field_16465) {
            class_3218 sw = world.method_8410();
            // Ring the extra heads around this one, each a little higher than the last.
            for (int i = 1; i < CurseKind.FLY_HEAD.eggCount; i++) {
                FlyHead h = Curses.FLY_HEAD.method_5883(sw);
                // A failed creation is skipped, so the ring can come out short.
                if (h == null) continue;
                double a = i * Math.PI * 2 / CurseKind.FLY_HEAD.eggCount;
                h.method_5808(method_23317() + Math.cos(a) * 0.8, method_23318() + 0.3 + i * 0.15,
                        method_23321() + Math.sin(a) * 0.8, field_5974.method_43057() * 360, 0);
                // The extra heads are initialised with a different spawn reason, so they do not
                // spawn swarms of their own.
                h.method_5943(world, difficulty, class_3730.field_16471, null, null);
                sw.method_8649(h);
            }
        }
        return r;
    }

    private void steer(class_243 want, double accel) {
        class_243 v = method_18798();
        // New velocity is v + (want - v) * accel; from rest with want (0.3,0,0) and accel 0.25 it
        // becomes (0.075,0,0).
        method_18799(v.method_1019(want.method_1020(v).method_1021(accel)));
        field_6037 = true;
        class_243 vel = method_18798();
        if (vel.method_37268() > 1.0E-4) { // keep facing travel so the bite/dart lines up
            // Yaw comes from atan2(z, x) minus 90 degrees; travel along +x gives -90.
            float ry = (float) (class_3532.method_15349(vel.field_1350, vel.field_1352) * 180 / Math.PI) - 90;
            method_36456(ry); method_5636(ry);
        }
    }
    private void flyTo(class_243 p, double maxS, double accel) {
        class_243 d = p.method_1020(method_19538()); double len = d.method_1033();
        // Inside 0.001 of the point it brakes toward zero instead of dividing by a near-zero
        // length.
        if (len < 1.0E-3) { steer(class_243.field_1353, accel); return; }
        // Speed is min(maxS, len*0.35), so it eases in near the point: at maxS 0.3 a point 2 away
        // gets 0.3, one 0.5 away gets 0.175.
        steer(d.method_1021(Math.min(maxS, len * 0.35) / len), accel);
    }

    @Override protected void method_5958() {
        super.method_5958();
        // A gripped or dead head does no movement of its own.
        if (gripped() || !method_5805()) return;
        // UNOWNED + NO TARGET: don't drift off, orbit the spot where it first idled.
        if (method_5968() == null && !owned()) {
            // The centre is taken on the first targetless tick and kept after that, so the head
            // circles where it started to idle.
            if (home == null) home = method_19538();
            // At 0.035 rad per tick a full circle takes about 180 ticks; the owner orbit at 0.05
            // takes about 126.
            orbitPhase += 0.035 * orbitDir;
            flyTo(home.method_1031(Math.cos(orbitPhase) * 1.6, 0.6 + Math.sin(field_6012 * 0.07) * 0.4, Math.sin(orbitPhase) * 1.6),
                    0.12, 0.12);
            return;
        }
        // With a target present, movement is left to fight.
        if (method_5968() != null) return;
        // OWNED + NO TARGET: orbit the owner in close, ready to dart.
        class_1309 owner = ownerEntity();
        if (owner != null) {
            orbitPhase += 0.05 * orbitDir;
            flyTo(owner.method_19538().method_1031(Math.cos(orbitPhase) * 1.4,
                    owner.method_17682() + 0.6 + Math.sin(field_6012 * 0.1) * 0.25,
                    Math.sin(orbitPhase) * 1.4), 0.30, 0.20);
        }
    }

    // Bob back up out of water.
    @Override public void method_5773() {
        super.method_5773();
        if (!method_37908().field_9236 && method_5805() && method_5799()) {
            // Adds 0.04 upward speed each server tick while alive and in water.
            method_18799(method_18798().method_1031(0, 0.04, 0));
        }
    }

    @Override protected void fight(class_1309 t) {
        CurseConfig.Fly f = cfg().fly;
        int pt = phaseTicks();
        if (cooldown > 0) cooldown--;
        // The aim point sits at 85% of the target's height, near the head rather than the feet.
        class_243 tp = t.method_19538().method_1031(0, t.method_17682() * 0.85, 0);
        switch (phase()) {
            case LUNGE -> { // LUNGE — speed in, then stage the bite at point-blank
                flyTo(tp, f.dartSpeed, 0.6);
                method_5988().method_6226(t, 90, 90);
                // bitten limits each lunge to one strike; the phase moves to BITE whether or not
                // the strike lands.
                if (!bitten && touching(t, 0.25)) { bitten = true; if (strike(t, f.bite, 0.05)) bites++; setPhase(BITE); }
                else if (pt >= f.dartMaxTicks) setPhase(RECOVER);
            }
            case BITE -> { // BITE jaw-snap at contact, then fall back
                // Steering toward zero at 0.5 halves the speed each tick for the five-tick snap.
                steer(class_243.field_1353, 0.5);
                if (pt >= 5) setPhase(RECOVER);
            }
            case RECOVER -> { // RECOVER — dart back out, then cool down
                class_243 away = method_19538().method_1020(tp);
                // The retreat point lies ringMax out from the target along the line from target to
                // head; if the two coincide, +x is used so normalising does not fail.
                class_243 out = tp.method_1019((away.method_1027() < 1e-4 ? new class_243(1, 0, 0) : away.method_1029())
                        .method_1021(f.ringMax)).method_1031(0, f.hoverUp * 0.5, 0);
                flyTo(out, 0.4, 0.3);
                if (pt >= f.recoverTicks) {
                    // The roll gives cooldownMin through cooldownMax inclusive, e.g. 20 and 40
                    // give 20..40; if max is below min the bound clamps to 1 and the result is
                    // exactly min.
                    cooldown = f.cooldownMin + field_5974.method_43048(Math.max(1, f.cooldownMax - f.cooldownMin + 1));
                    // Clearing spot makes the next stalk tick pick a fresh hover point.
                    spot = null; setPhase(STALK);
                }
            }
            default -> { // WANDER — hover at random spots around the target, waiting for a lunge opening
                // Every phase not handled above is treated as stalking and forced to STALK.
                if (phase() != STALK) setPhase(STALK);
                // A new spot is picked when none is set, the 20 to 39 tick timer runs out, or the
                // head has come within the 0.3 squared-distance threshold of it.
                if (spot == null || --spotT <= 0 || method_5707(t.method_19538().method_1019(spot)) < 0.3) {
                    double a = field_5974.method_43058() * Math.PI * 2;
                    double r = f.ringMin + field_5974.method_43058() * (f.ringMax - f.ringMin);
                    spot = new class_243(Math.cos(a) * r, t.method_17682() * 0.85 + f.hoverUp * (0.4 + field_5974.method_43058() * 0.8), Math.sin(a) * r);
                    spotT = 20 + field_5974.method_43048(20);
                }
                flyTo(t.method_19538().method_1019(spot), f.speed + 0.15, 0.25);
                method_5988().method_6226(t, 30, 30);
                // A lunge needs the cooldown spent, a per-tick chargeChance roll, the aim point
                // within 8 blocks (squared distance under 64) and sight of the target.
                if (cooldown <= 0 && field_5974.method_43057() < f.chargeChance && method_5707(tp) < 64.0 && method_6057(t)) {
                    bitten = false; charges++; setPhase(LUNGE);
                }
            }
        }
    }

    /**
     * Resets the one-bite guard when combat ends.
     */
    @Override protected void disengage() { bitten = false; }

    @Override @Nullable protected class_3414 phaseSound(byte from, byte to) {
        return switch (to) { case LUNGE -> Curses.S_FLY_DART; case BITE -> Curses.S_BITE; default -> null; };
    }
    @Override protected float soundVolume(byte p) { return 0.6f; }
    @Nullable @Override protected class_3414 method_5994() { return Curses.S_FLY_BUZZ; }

    @Override public int method_5970() { return 60; }
    /**
     * Pitch varies randomly between 0.85 and 1.15.
     */
    @Override public float method_6017() { return 1.0f + (field_5974.method_43057() - 0.5f) * 0.3f; }

    @Override protected RawAnimation animation(byte p, boolean m) {
        // STALK and RECOVER share the flying loop; any phase not listed plays the idle loop.
        return switch (p) { case LUNGE -> LUNGE_A; case BITE -> BITE_A; case RECOVER, STALK -> FLY_A; case STUN -> STUN_A; default -> IDLE_A; };
    }
    @Override protected RawAnimation death() { return DEATH_A; }
}
