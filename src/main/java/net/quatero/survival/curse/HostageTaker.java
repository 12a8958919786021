package net.quatero.survival.curse;

import net.quatero.combat.Combat;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_3988;
import net.minecraft.class_5132;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/** Grabs a nearby merchant as a shield, or a foe to throw. While holding a hostage, hits from the front are partly absorbed; taking enough damage makes it drop the hostage and flee. */
public class HostageTaker extends TraitCurse {
    @Nullable private class_1309 held;       // what it is gripping — a merchant or a foe
    private float hurtWhileHolding;
    private boolean heldIsFoe;
    private int grabCd = 40;
    private int regrab;
    public int hostages, foeGrabs, flees, throwsDone;
    public float shielded;

    public HostageTaker(class_1299<? extends HostageTaker> type, class_1937 world) { super(type, world, "hostage_taker"); }

    static CurseConfig.Hostage c() { return cfg().hostage; }
    @Override protected Stats stats() { return c(); }
    public static class_5132.class_5133 attributes() { return TraitCurse.attributes(c()); }

    @Nullable public class_1309 held() { return held; }
    /** True while carrying a hostage (not a foe) in the grab or hold phase. */
    public boolean holdingHostage() { return held != null && !heldIsFoe && (phase() == HOLD || phase() == GRAB); }

    static boolean hostageOk(class_1309 e) { return e instanceof class_3988 && e.method_5805(); }

    // ===== the shield — hits from the FRONT of the grip are partly absorbed =====

    @Override public boolean method_5643(class_1282 source, float amount) {
        // Absorption applies only on the server and only in the hold phase. Other hits pass
        // through unchanged.
        if (!method_37908().field_9236 && holdingHostage() && phase() == HOLD) {
            // The first entity is preferred, so a projectile's source decides the side. With no
            // entity, the source position is used. With neither, the hit goes through in full.
            class_1297 atk = source.method_5529() != null ? source.method_5529() : source.method_5526();
            class_243 from = atk != null ? atk.method_19538() : source.method_5510();
            if (from != null) {
                class_243 toAtk = new class_243(from.field_1352 - method_23317(), 0, from.field_1350 - method_23321());
                class_243 face = class_243.method_1030(0, method_43078());
                // Horizontal only. A dot above 0.2 means the attacker is within about 78° of the
                // facing direction.
                if (toAtk.method_1027() > 1e-4 && toAtk.method_1029().method_1026(face) > 0.2) {
                    // shieldMul is the share that gets through. For example, 10 damage with
                    // shieldMul 0.4 absorbs 6 and deals 4.
                    float kept = amount * (1f - c().shieldMul);
                    shielded += kept;
                    amount -= kept;
                }
            }
            boolean hit = super.method_5643(source, amount);
            // Only the reduced amount, and only if the hit lands, counts toward letting go.
            if (hit) hurtWhileHolding += amount;
            return hit;
        } else {
            return super.method_5643(source, amount);
        }
    }

    @Override protected boolean meleeReady(class_1309 t) { return held == null; } // can't bite with a prisoner in the jaws

    @Override protected boolean trait(class_1309 t, int pt) {
        CurseConfig.Hostage c = c();
        if (grabCd > 0) grabCd--;
        if (regrab > 0) regrab--;
        switch (phase()) {
            case GRAB -> { // GRAB — hold still and take hold
                method_5942().method_6340();
                // A hostage that dies or goes missing mid-grab cancels the grab.
                if (held == null || !held.method_5805()) { release(); setPhase(STALK); return true; }
                carry(held);
                if (pt >= 6) setPhase(HOLD);
                return true;
            }
            case HOLD -> { // HOLD — custody
                class_1309 h = held;
                if (h == null || !h.method_5805() || h.method_31481()) { release(); setPhase(STALK); return true; }
                if (heldIsFoe) {
                    // An invulnerable foe breaks the grip and starts the grab cooldown.
                    if (Combat.state(h).iframes > 0) { // the foe is invulnerable — the grip breaks
                        release(); grabCd = c.grabCooldown; setPhase(STALK); return true;
                    }
                    class_243 fwd0 = class_243.method_1030(0, method_43078()).method_1021(-0.12);
                    method_18800(fwd0.field_1352, method_18798().field_1351, fwd0.field_1350); // back off slowly while dragging the foe
                    carry(h);
                    if (pt >= c.holdTicks) throwFoe(h);
                    return true;
                }
                carry(h);
                face(t);
                // Keep the hostage between it and the target by facing the target.
                double fd = method_5739(t);
                // Repaths every 5 ticks rather than every tick.
                if (pt % 5 == 1) {
                    if (fd < c.keepAway) { // target too close — back away
                        class_243 away = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                        // With no horizontal offset from the target, it backs off along its
                        // facing.
                        class_243 back = away.method_1027() < 1e-4 ? class_243.method_1030(0, method_36454()) : away.method_1029();
                        class_243 gp = method_19538().method_1019(back.method_1021(2.5));
                        method_5942().method_6337(gp.field_1352, gp.field_1351, gp.field_1350, 1.0);
                    } else if (fd > c.keepAway + 3f) {
                        method_5942().method_6335(t, 0.9); // target too far — close in
                    } else {
                        method_5942().method_6340();
                    }
                }
                // The threshold scales with method_6063(). For example, 40 × 0.25 lets go after 10
                // damage taken through the shield.
                if (hurtWhileHolding >= method_6063() * c.releaseFrac) {
                    // Hurt enough — drop the hostage and flee.
                    release(); regrab = c.regrabTicks; flees++; setPhase(FLEE);
                }
                return true;
            }
            case FLEE -> { // FLEE — run away from the target
                if (pt % 5 == 1) {
                    class_243 away = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                    class_243 dir = away.method_1027() < 1e-4 ? class_243.method_1030(0, method_36454()) : away.method_1029();
                    class_243 goal = method_19538().method_1019(dir.method_1021(8));
                    method_5942().method_6337(goal.field_1352, goal.field_1351, goal.field_1350, c.fleeSpeed);
                }
                if (pt >= c.fleeTicks) setPhase(STALK);
                return true;
            }
        }
        // Returning false hands the tick back to the normal curse behaviour.
        if (phase() == WINDUP || phase() == BITE) return false; // no grabbing in these phases

        // SEEK — a free hand: grab a nearby hostage for shield, or the target itself.
        class_1309 hostage = findHostage();
        // A nearby hostage takes priority over grabbing the target.
        if (hostage != null) { if (phase() != STALK) setPhase(STALK); method_5988().method_6226(hostage, 30, 30);
            if (phaseTicks() % 5 == 1) method_5942().method_6335(hostage, 1.2);
            if (method_5739(hostage) <= 1.8) grab(hostage, false);
            return true; }
        // A foe grab needs the cooldown spent, the target within reach and in line of sight.
        if (grabCd <= 0 && method_5739(t) <= reachTo(t) && method_6057(t)) { grab(t, true); return true; }
        return false;
    }

    /** The nearest living merchant in range; children count as closer. */
    @Nullable private class_1309 findHostage() {
        // After fleeing, hostages are ignored until regrab runs out.
        if (regrab > 0) return null;
        class_3988 best = null; double bd = Double.MAX_VALUE;
        for (class_3988 e : method_37908().method_8390(class_3988.class, method_5829().method_1014(c().hostageRange), g -> g.method_5805())) {
            // Squared distance times 0.4 ranks a child equal to an adult about 1.58 times as far
            // away.
            double d = method_5858(e) * (e.method_6109() ? 0.4 : 1.0); // a child is the easier grab
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    // ===== grip and throw =====

    private void grab(class_1309 who, boolean foe) {
        // The hurt tally restarts with every grab.
        held = who; heldIsFoe = foe; hurtWhileHolding = 0f; traitUses++;
        if (foe) foeGrabs++; else hostages++;
        method_5942().method_6340();
        face(who);
        setPhase(GRAB);
    }

    /**
     * Hold the prisoner IN FRONT of the grip — not inside the model. Set the prisoner's velocity
     * toward the grip point every tick and let the engine move the body, so it slides against walls
     * instead of clipping through them.
     */
    private void carry(class_1309 h) {
        class_243 fwd = class_243.method_1030(0, method_43078());
        // A foe is held just clear of the body; a hostage is pressed in close.
        double want = heldIsFoe
                ? method_17681() * 0.5 + h.method_17681() * 0.5 + 0.15
                : Math.max(0.63, method_17681() * 0.5 + h.method_17681() * 0.5 - 0.1);
        class_243 grip = method_19538().method_1019(fwd.method_1021(want)).method_1031(0, heldIsFoe ? 0.1 : 0.05, 0);
        class_243 pull = grip.method_1020(h.method_19538());
        // The gap closes by half per tick. Upward speed is capped at 0.05 so the prisoner cannot
        // climb free. Only a hostage is also lifted, by 30% of the height gap.
        h.method_18800(pull.field_1352 * 0.5, Math.min(h.method_18798().field_1351, 0.05) + (heldIsFoe ? 0 : pull.field_1351 * 0.3), pull.field_1350 * 0.5);
        h.field_6037 = true;
        h.field_6017 = 0f; // no fall damage from being carried
        if (h instanceof class_1308 m) m.method_5942().method_6340(); // and don't let its AI pace away
    }

    /** Strike the held foe and fling it forward. */
    private void throwFoe(class_1309 h) {
        class_243 fwd = class_243.method_1030(0, method_43078());
        // The fling below happens even when the strike is skipped.
        if (!CurseBreak.on("strike")) strike(h, c().damage, 0);
        h.method_18800(fwd.field_1352 * c().throwKnock, 0.45, fwd.field_1350 * c().throwKnock);
        h.field_6037 = true;
        throwsDone++;
        // Phase 4 follows the throw, and no grab can start in that phase.
        release(); grabCd = c().grabCooldown; setPhase(BITE);
    }

    private void release() { held = null; heldIsFoe = false; hurtWhileHolding = 0f; }

    @Override protected void disengage() { release(); }
    /**
     * The prisoner is let go before death handling runs.
     */
    @Override public void method_6078(class_1282 src) { release(); super.method_6078(src); }

    // ===== sound / animation =====

    @Override @Nullable protected class_3414 attackSound() { return Curses2.S_HOSTAGE_CLAW; }
    @Override @Nullable protected class_3414 traitSound(byte from, byte to) {
        return switch (to) { case GRAB -> Curses2.S_HOSTAGE_GRAB; case FLEE -> Curses2.S_HOSTAGE_FLEE; default -> null; };
    }
    @Nullable @Override protected class_3414 method_5994() { return Curses2.S_HOSTAGE_IDLE; }

    @Nullable @Override protected RawAnimation traitAnim(byte p) {
        return switch (p) { case GRAB -> clip("grab", false); case HOLD -> clip("hold", true);
            case FLEE -> clip("flee", true); default -> null; };
    }
}
