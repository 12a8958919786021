/*
 * Drives the NPC's close-range fighting each tick: while g has a target that passes method_5805,
 * shares g's method_37908, and Combat.enabled and g.closeIn both allow it, the goal walks toward
 * fist reach on a repath counter, then either guards or sends an ATTACK input whose Black Flash
 * flag comes from Combat.rollBlackFlash. Stagger and g.defend take priority over both walking and
 * punching, and stopping the goal leaves g with navigation halted and guard raised.
 */
package net.quatero.technique.gojo;

import java.util.EnumSet;

import net.quatero.combat.Combat;
import net.minecraft.class_1309;
import net.minecraft.class_1352;

/**
 * Close-range fist fighting for the Gojo NPC: walks into fist reach, guards,
 * and throws punches with a Black Flash roll.
 */
public final class GojoFistGoal extends class_1352 {
    /**
     * Ticks between path requests while the target is out of fist reach.
     */
    private static final int REPATH = 4;
    private final GojoEntity g;
    private int repath;

    public GojoFistGoal(final GojoEntity g) {
        this.g = g;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    public boolean method_6264() {
        final class_1309 t = this.g.method_5968();
        return t != null && t.method_5805() && t.method_37908() == this.g.method_37908() && Combat.enabled(this.g) && this.g.closeIn();
    }

    public boolean method_6266() {
        return this.method_6264();
    }

    public boolean method_38846() {
        return true;
    }

    public void method_6269() {
        // Zero makes the first out-of-reach tick repath at once, since --repath then gives -1.
        this.repath = 0;
    }

    public void method_6270() {
        this.g.method_5942().method_6340();
        Combat.input(this.g, Combat.Move.GUARD_UP, 0, false);
    }

    public void method_6268() {
        final class_1309 t = this.g.method_5968();
        if (t == null || !t.method_5805() || t.method_37908() != this.g.method_37908()) return;
        this.g.method_5988().method_6226(t, 30.0F, 30.0F);
        this.g.notRetreating();
        if (Combat.staggered(this.g)) {
            this.g.method_5942().method_6340();
            return;
        }
        final Combat.State st = Combat.state(this.g);
        // A true result from g.defend ends the tick, so a defensive action is never followed by
        // movement or a punch in the same tick.
        if (this.g.defend(t, st)) return;
        if (!Combat.inFistReach(this.g, t)) {
            // With repath reset to 4, the counter hits 0 on the fourth tick (3, 2, 1, 0), so a new
            // path is requested at most every four ticks unless method_6357 returns true sooner.
            if (--this.repath <= 0 || this.g.method_5942().method_6357()) {
                this.repath = REPATH;
                this.g.method_5942().method_6335(t, this.g.walkSpeed());
            }
            return;
        }
        this.g.method_5942().method_6340();
        if (!st.guarding) {
            if (!this.g.mayThrow(t, st)) return;
            if (this.g.launchFlying(t)) return;
            final GojoNpcBrain.Tuning tu = this.g.tuning();
            final float bf = this.g.bfBonus();
            // bfBonus is added to both the normal and the zone chance before the roll.
            Combat.input(this.g, Combat.Move.ATTACK, 0, Combat.rollBlackFlash(this.g, tu.bfNormal + bf, tu.bfZone + bf));
        } else Combat.input(this.g, Combat.Move.GUARD_UP, 0, false);
    }
}
