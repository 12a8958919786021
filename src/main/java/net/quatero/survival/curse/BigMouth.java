/*
 * A melee curse whose fight() runs once per tick as a phase state machine. STALK paths toward the
 * target until it is close, grounded, visible and off cooldown. WINDUP then freezes and faces it,
 * lunge() launches the leap into LUNGE, and BITE clamps a caught victim and drags it. RECOVER
 * waits, re-rolls the cooldown and returns to STALK. The held victim, the bitten flag and the
 * cooldown carry across phases, and disengage() drops the hold; public counters record grabs,
 * their length and whether they ended by dodge.
 */
package net.quatero.survival.curse;

import net.quatero.combat.Combat;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Mouth: stalks its target, winds up, then lunges. On contact it bites and holds the victim in its
 * jaws, dragging them along until the hold runs out or they dodge free, then recovers.
 * {@link CurseConfig.Mouth} tunes it.
 */
public class BigMouth extends CurseEntity {

    static final RawAnimation IDLE_A    = RawAnimation.begin().thenLoop("animation.big_mouth.idle");
    static final RawAnimation WALK_A    = RawAnimation.begin().thenLoop("animation.big_mouth.walk");
    static final RawAnimation WINDUP_A  = RawAnimation.begin().thenPlayAndHold("animation.big_mouth.windup");
    static final RawAnimation LUNGE_A   = RawAnimation.begin().thenPlayAndHold("animation.big_mouth.lunge");
    static final RawAnimation BITE_A    = RawAnimation.begin().thenPlayAndHold("animation.big_mouth.bite");
    static final RawAnimation RECOVER_A = RawAnimation.begin().thenLoop("animation.big_mouth.gasp");
    static final RawAnimation STUN_A    = RawAnimation.begin().thenLoop("animation.big_mouth.stun");
    static final RawAnimation DEATH_A   = RawAnimation.begin().thenPlayAndHold("animation.big_mouth.death");

    /**
     * Ticks left before another windup may start; counted down only while fight() runs and
     * re-rolled at the end of RECOVER.
     */
    private int cooldown;
    /**
     * Limits each lunge to one bite attempt: set on first contact, cleared by lunge() and
     * disengage().
     */
    private boolean bitten;
    @Nullable private class_1309 held; // the victim currently dragged in the jaws
    /**
     * lastHeldId and lastHeldTicks describe the latest successful grab (entity id, ticks actually
     * dragged); -1 means none yet; bites counts successful grabs.
     */
    public int lastHeldId = -1, lastHeldTicks, bites;
    public boolean lastEscaped; // last grab ended because the victim dodged out, not because we let go

    public BigMouth(class_1299<? extends BigMouth> type, class_1937 level) { super(type, level); CurseConfig.Mouth c = cfg().mouth; applyStats(c.hp, c.speed, c.armor, c.xp); }
    public static class_5132.class_5133 attributes() { CurseConfig.Mouth c = cfg().mouth; return class_1588.method_26918()
            .method_26868(class_5134.field_23716, c.hp).method_26868(class_5134.field_23719, c.speed)
            .method_26868(class_5134.field_23721, c.bite).method_26868(class_5134.field_23724, c.armor)
            .method_26868(class_5134.field_23717, 24.0).method_26868(class_5134.field_23718, 0.4); }

    @Override
    protected void fight(class_1309 t) {
        CurseConfig.Mouth c = cfg().mouth;
        int ph = phaseTicks();
        if (cooldown > 0) cooldown--;

        switch (phase()) {
            case WINDUP -> { // windup: coil; it telegraphs the lunge for a beat
                method_5942().method_6340();
                face(t);
                method_5988().method_6226(t, 90f, 90f);
                // Scaling horizontal velocity by 0.2 each tick bleeds off momentum while vertical
                // motion is kept, so it still falls.
                method_18799(method_18798().method_18805(0.2, 1.0, 0.2));
                // lunge() sets the LUNGE phase itself, so this branch runs once per windup.
                if (ph >= startup(c.windupTicks)) lunge(t, c);
            }
            case LUNGE -> { // lunge
                if (!bitten && touching(t, 0.35)) {
                    // caught: hold the victim in the jaws
                    bitten = true;
                    // If strike fails, nothing is held, but the phase still moves to BITE and
                    // plays out for holdTicks.
                    if (strike(t, c.bite, 0.10)) { held = t; lastHeldId = t.method_5628(); lastHeldTicks = 0; lastEscaped = false; bites++; }
                    setPhase(BITE);
                } else if (ph >= c.lungeMaxTicks || (ph >= 4 && method_24828())) {
                    setPhase(RECOVER); // missed or ran aground — gasp
                }
            }
            case BITE -> { // hold: clamped on the victim, dragging them along
                method_5942().method_6340();
                method_18799(method_18798().method_18805(0.1, 1.0, 0.1));
                class_1309 v = held;
                if (v != null && v.method_5805()) {
                    // A dodged victim is released, but BITE still runs to holdTicks before
                    // RECOVER.
                    if (Combat.state(v).iframes > 0) { lastEscaped = true; held = null; } // they dodged out of the jaws (i-frames)
                    else {
                        // pull runs from the victim to a point in front of the mouth, 0.6 of this
                        // entity's width out along its facing.
                        class_243 pull = method_19538().method_1019(class_243.method_1030(0f, method_43078()).method_1021(method_17681() * 0.6)).method_1020(v.method_19538());
                        // Horizontal velocity becomes 30% of that gap each tick, e.g. a 2-block
                        // gap gives 0.6, easing as it closes; vertical speed is capped at 0.05 so
                        // jumps are suppressed while falling is left alone.
                        v.method_18800(pull.field_1352 * 0.3, Math.min(v.method_18798().field_1351, 0.05), pull.field_1350 * 0.3);
                        v.field_6037 = true;
                        if (v instanceof class_1308 m) m.method_5942().method_6340(); // their own pathing can't drag them free
                        lastHeldTicks++;
                    }
                }
                // The hold ends on time whether or not a victim is still held.
                if (ph >= c.holdTicks) { held = null; setPhase(RECOVER); } // let go, gasp
            }
            case RECOVER -> { // recover
                method_5942().method_6340();
                method_18799(method_18798().method_18805(0.2, 1.0, 0.2));
                if (ph >= c.recoverTicks) {
                    // Uniform in cooldownMin..cooldownMax, e.g. 20 and 40 give 20 plus a roll of
                    // 0..20; Math.max(1, …) keeps the random bound positive if max is below min,
                    // which then yields exactly cooldownMin.
                    cooldown = c.cooldownMin + field_5974.method_43048(Math.max(1, c.cooldownMax - c.cooldownMin + 1));
                    setPhase(STALK);
                }
            }
            default -> { // stalk
                if (phase() != STALK) setPhase(STALK);
                method_5988().method_6226(t, 30f, 30f);
                // Re-paths only every fifth phase tick (1, 6, 11, …) at speed 1.15 rather than
                // every tick.
                if (phaseTicks() % 5 == 1) method_5942().method_6335(t, 1.15);
                // All four must hold: cooldown elapsed, within lungeTo, on the ground, and target
                // in line of sight.
                if (cooldown <= 0 && method_5739(t) <= c.lungeTo && method_24828() && method_6057(t)) {
                    setPhase(WINDUP);
                }
            }
        }
    }

    private void lunge(class_1309 t, CurseConfig.Mouth c) {
        // aim where the victim is heading, not where they are
        class_243 p = t.method_19538().method_1019(t.method_18798().method_18805(3.0, 0.0, 3.0));
        class_243 flat = flatTo(p);
        // dash is the distance to the aim point over lungeTo, clamped to 0.4..1.0; e.g. lungeTo 8
        // and a 4-block gap give 0.5, halving horizontal speed while lungeUp stays unscaled.
        double dash = class_3532.method_15350(Math.sqrt(method_5707(p)) / c.lungeTo, 0.4, 1.0); // short dash = gentle hop
        face(t);
        method_18800(flat.field_1352 * c.lungeSpeed * dash, c.lungeUp, flat.field_1350 * c.lungeSpeed * dash);
        field_6037 = true;
        bitten = false;
        setPhase(LUNGE);
    }

    @Override
    protected void disengage() { bitten = false; held = null; }

    @Override protected @Nullable class_3414 phaseSound(byte from, byte to) {
        return switch (to) {
            case WINDUP -> Curses.S_MOUTH_WINDUP;
            case LUNGE -> Curses.S_MOUTH_LUNGE;
            case BITE -> Curses.S_MOUTH_CHOMP;
            case RECOVER -> Curses.S_MOUTH_GASP;
            default -> null;
        };
    }

    @Override protected @Nullable class_3414 method_5994() { return Curses.S_MOUTH_IDLE; }

    /**
     * Between 0.875 and just under 1.025, centred on 0.95.
     */
    @Override public float method_6017() { return 0.95f + (field_5974.method_43057() - 0.5f) * 0.15f; }

    @Override
    protected RawAnimation animation(byte p, boolean moving) {
        return switch (p) {
            case WINDUP -> WINDUP_A;
            case LUNGE -> LUNGE_A;
            case BITE -> BITE_A;
            case RECOVER -> RECOVER_A;
            case STUN -> STUN_A;
            default -> moving ? WALK_A : IDLE_A;
        };
    }

    @Override protected RawAnimation death() { return DEATH_A; }
}
