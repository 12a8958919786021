/*
 * A combat NPC that fights with the Quatero technique and decides, goal by goal, how to handle its
 * current target. On server ticks it assigns the technique if none is attached, and inside its own
 * domain it picks the nearest target and re-sends the domain input once the stage has stayed
 * empty. Movement is split between three goals: BrawlGoal runs against big non-player targets, the
 * shared CombatGoal runs when closeIn() says to engage, and KeepDistanceGoal runs otherwise.
 * SkillGoal and ExpandDomainGoal run alongside these, gated by CE from ce(), the round state and
 * domain ownership, with the domain goal placed at a higher priority than the movement goals.
 */
package net.quatero.technique.quatero;

import java.util.EnumSet;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.combat.Combo;
import net.quatero.domain.Clash;
import net.quatero.domain.DomainManager;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1400;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4051;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_7260;

public class QuateroEntity extends JujutsuNpc {
    /** Consecutive one-second checks with no other living entity around the
     *  stage while he is inside his own domain. */
    private int alone;
    public QuateroEntity(class_1299<? extends QuateroEntity> type, class_1937 world) { super(type, world); }
    /**
     * The same combat profile feeds the attributes, the shared CombatGoal, the black-flash roll in
     * press() and the parry chance in BrawlGoal.
     */
    @Override protected QuateroConfig.CombatProfile profile() { return Quatero.CONFIG.npcQuatero; }

    public static class_5132.class_5133 createAttributes() {
        return JujutsuNpc.baseAttributes(Quatero.CONFIG.npcQuatero, 32.0);
    }

    /**
     * brawl() and closeIn() make the three movement goals exclusive: BrawlGoal needs brawl(), the
     * anonymous CombatGoal needs !brawl() and closeIn(), and KeepDistanceGoal needs !brawl() and
     * !closeIn().
     */
    @Override protected void method_5959() {
        var p = profile();
        field_6201.method_6277(0, new class_1347(this));
        field_6201.method_6277(1, new ExpandDomainGoal());
        field_6201.method_6277(2, new SkillGoal());
        field_6201.method_6277(3, new BrawlGoal());
        field_6201.method_6277(3, new net.quatero.combat.CombatGoal(this, 1.1, Quatero.CONFIG.comboReach, p) {
            @Override public boolean method_6264() { return !QuateroEntity.this.brawl() && QuateroEntity.this.closeIn() && super.method_6264(); }
            @Override public boolean method_6266() { return !QuateroEntity.this.brawl() && QuateroEntity.this.closeIn() && super.method_6266(); }
        });
        field_6201.method_6277(4, new KeepDistanceGoal());
        field_6201.method_6277(6, new class_1394(this, 0.8));
        field_6201.method_6277(7, new class_1361(this, class_1657.class, 8.0F));
        field_6201.method_6277(8, new class_1376(this));
        // Target goals in priority order: retaliation against attackers, the attackers-targeting
        // goal, then any player.
        field_6185.method_6277(1, new class_1399(this));
        field_6185.method_6277(2, new TargetAttackersGoal(this));
        field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));
    }

    @Override public void method_5773() {
        // This runs before super.method_5773() so that the rest of the tick already sees the
        // technique; it runs only server-side and only while no JUJUTSU attachment exists.
        if (!method_37908().field_9236 && !hasAttached(Quatero.JUJUTSU))
            Techniques.set(this, QuateroTechnique.ID);
        super.method_5773();
    }

    @Override protected void method_5958() {
        super.method_5958();
        // Leaving the domain clears the counter, so empty checks from an earlier domain are never
        // added to a new one.
        if (!QuateroTechnique.inOwnDomain(this)) { alone = 0; return; }
        // Inside his own domain he picks the nearest valid target within 40 blocks.
        if (method_5968() == null || !method_5968().method_5805())
            method_5980(method_37908().method_18468(method_37908().method_8390(class_1309.class, method_5829().method_1014(40.0),
                e -> e != this && e.method_5805() && e.method_5732() && !e.method_7325() && !DomainManager.viewing(e)),
                class_4051.method_36625().method_18418(40.0), this, method_23317(), method_23318(), method_23321()));
        // The emptiness check runs once per second, on ticks where age is a multiple of 20.
        if (field_6012 % 20 != 0) return;
        // The search box reaches twice the stage radius plus 5, so a stageRadius of 10 scans 25
        // blocks around him. Only other entities are collected, so he never counts himself.
        boolean empty = method_37908()
            .method_8333(this, method_5829().method_1014(QuateroModule.CONFIG.stageRadius * 2.0 + 5.0),
                e -> e instanceof class_1309 && e.method_5805() && !e.method_7325() && !DomainManager.viewing(e))
            .isEmpty();
        // Any occupied check resets the count, so the domain input needs two empty seconds in a
        // row.
        alone = empty ? alone + 1 : 0;
        if (alone >= 2) Techniques.input(this, Technique.Slot.DOMAIN, true, false); // two empty checks in a row
    }

    /**
     * May return null, and every caller checks for that before reading CE.
     */
    private JujutsuData ce() { return Techniques.data(this); }

    /**
     * The test uses max health, not current health, so a wounded big mob still counts as big.
     */
    private static boolean bigOpponent(class_1309 t) { return t.method_6063() >= 100.0F; }

    /** Brawl mode: a living, non-player target with at least 100 max health. */
    private boolean brawl() {
        class_1309 t = method_5968();
        return t != null && t.method_5805() && !(t instanceof class_1657) && bigOpponent(t);
    }

    /** Boom windows are only avoided outside a round. */
    @Override protected boolean avoidBoom() { return !QuateroTechnique.state(this).inRound(); }

    /** Horizontal distance to the target. */
    private double flatDist(class_1309 t) {
        // The Y difference is ignored, so a target 3 blocks east and 4 north gives 5.0 even from
        // higher ground.
        return Math.sqrt(class_3532.method_33723(t.method_23317() - method_23317()) + class_3532.method_33723(t.method_23321() - method_23321()));
    }

    /**
     * Runs every tick against brawl targets. It plans short sets of swings, backs off after being
     * hit, and uses the predicted hit time to choose between parrying, guarding, dodging and
     * attacking.
     */
    class BrawlGoal extends class_1352 {
        {
            // Claiming move and look keeps the lower-priority wander and look goals from steering
            // him while this goal runs.
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        /** Swings started in the current set. */
        private int thrown;
        /** Combo step and tick seen last tick; a new swing shows as a step
         *  change or a tick reset. */
        private int lastStep, lastT;
        /** Own health last tick; a drop of more than 8 counts as being hit. */
        private float lastHp = -1;
        /** Swings planned for the current set, and ticks left to step back. */
        private int planned, backoff;
        /** Predicted hit tick the parry roll was made for, so the roll is made
         *  once per incoming hit. */
        private long parriedFor = -100;
        /**
         * Holds the outcome of the last parry roll and is reused on every tick that predicts the
         * same hit.
         */
        private boolean readParry;
        /** Guard was low last tick; backing out of close range. */
        private boolean wasLow, retreating;
        /** Ranged gamble: cooldown, and ticks left holding back after it. */
        private int rangedCooldown, rangedHold;
        @Override public boolean method_6264() { return brawl() && Combat.enabled(QuateroEntity.this) && !QuateroTechnique.signing(QuateroEntity.this); }
        @Override public boolean method_6266() { return method_6264(); }
        /**
         * Per-tick execution is needed because backoff, rangedHold and the lastHp/lastStep
         * tracking all count single ticks.
         */
        @Override public boolean method_38846() { return true; }
        /**
         * Stopping clears the path, releases the guard and zeroes the set and hold counters.
         */
        @Override public void method_6270() { method_5942().method_6340(); Combat.input(QuateroEntity.this, Combat.Move.GUARD_UP, 0, false); rangedHold = backoff = thrown = planned = 0; }

        /** Moves horizontally away from the target by the given distance. */
        private void stepAway(class_1309 t, double by, double speed) {
            // The direction is flattened to the horizontal plane. If the two positions coincide
            // horizontally (length squared under 0.0001), +X is used so normalizing never divides
            // by zero.
            class_243 away = method_19538().method_1020(t.method_19538()).method_18805(1.0, 0.0, 1.0);
            class_243 goal = method_19538().method_1019((away.method_1027() < 0.0001 ? new class_243(1.0, 0.0, 0.0)
                : away.method_1029()).method_1021(by));
            method_5942().method_6337(goal.field_1352, goal.field_1351, goal.field_1350, speed);
        }

        /**
         * Each attack input carries a fresh black-flash roll from the profile's normal and zone
         * chances.
         */
        private void press() {
            Combat.input(QuateroEntity.this, Combat.Move.ATTACK, 0,
                Combat.rollBlackFlash(QuateroEntity.this, profile().bfNormal, profile().bfZone));
        }

        @Override public void method_6268() {
            class_1309 t = method_5968();
            QuateroConfig hcombat = Quatero.CONFIG;
            method_5988().method_6226(t, 30.0F, 30.0F);
            Combat.State cd = Combat.state(QuateroEntity.this);
            double dist = flatDist(t);
            float hp = method_6032();
            // lastHp starts at -1, so the first tick never reports a hit. Going from 50 to 40
            // health counts as a hit, while 50 to 45 does not.
            boolean wasHit = lastHp >= 0 && hp < lastHp - 8;
            lastHp = hp;
            // A step change or t going backwards both mean a new swing; for example, step 2 at t 5
            // followed by step 2 at t 0 adds one.
            if (cd.combo.step > 0 && (cd.combo.step != lastStep || cd.combo.t < lastT)) thrown++;
            lastStep = cd.combo.step; lastT = cd.combo.t;
            // During a round he keeps his guard up, closes to 2.2 blocks and attacks within 3.2,
            // skipping all defensive logic.
            if (QuateroTechnique.state(QuateroEntity.this).inRound()) {
                Combat.input(QuateroEntity.this, Combat.Move.GUARD_UP, 0, false);
                // While ecstatic he holds still.
                if (QuateroTechnique.ecstatic(QuateroEntity.this)) { method_5942().method_6340(); return; }
                if (dist > 2.2) method_5942().method_6335(t, 1.3); else method_5942().method_6340();
                if (dist <= 3.2) press();
                return;
            }
            boolean crumbling = crumbling(t);
            long boomT0 = CombatGoal.boomT0(t);
            // boomT0 is negative when the target has no boom running, and boomAge is then -1 so
            // neither boom window matches.
            long boomAge = boomT0 < 0 ? -1 : Combat.now(t) - boomT0;
            // Swings are withheld only while the boom is 24 to 33 ticks old.
            boolean boom = avoidBoom() && boomAge >= 24L && boomAge <= 33L;
            boolean guardLow = cd.guardHp < Combat.guardMax(QuateroEntity.this) * 0.3f;
            // Setting planned to thrown ends the current set, so after backing off a new set is
            // planned.
            if (wasHit && !crumbling) { backoff = hcombat.quateroBackoffTicks; planned = thrown; }
            // Guard falling below 30% also makes him step back.
            if (guardLow && !wasLow && !crumbling) backoff = Math.max(backoff, hcombat.quateroBackoffTicks);
            // wasLow makes the guard backoff fire only on the tick the guard first falls below
            // 30%, not on every tick it stays low.
            wasLow = guardLow;
            int eta = meleeHitIn(t, dist);
            // strikeSoon uses a 10-tick horizon, wider than the 6-tick one used for parrying, so a
            // ranged gamble never starts shortly before a hit.
            boolean strikeSoon = eta >= 0 && eta <= 10;
            // While holding back, any danger sign cancels the hold. Otherwise he backs away if
            // closer than 4.5 and stands still beyond that, skipping the rest of the tick.
            if (rangedHold > 0) {
                if (crumbling || boom || wasHit || guardLow || strikeSoon) { rangedHold = 0; }
                else { rangedHold--; if (dist < 4.5) stepAway(t, 1.2, 1.1); else method_5942().method_6340(); return; }
            } else if (rangedCooldown > 0) rangedCooldown--;
            else if (!crumbling && !boom && backoff == 0 && dist < 4.0 && !strikeSoon) {
                // Inside his own domain, with enough CE to spare, he dodges out
                // and holds back for a while.
                GambleDomain dome = QuateroTechnique.inOwnDomain(QuateroEntity.this) ? GambleDomain.owned(method_5667()) : null;
                JujutsuData ce = ce();
                // He needs 360 CE left after a 60 CE margin, so at least 420. The hold and
                // cooldown start even when the dodge itself is unavailable.
                if (dome != null && dome.reachOrMiss() && ce != null && ce.ce - 60.0F >= 360.0F) {
                    rangedCooldown = 70; rangedHold = 16;
                    if (cd.dodgeCd == 0 && cd.combo.cancelable()) JujutsuNpc.dodge(QuateroEntity.this, t, 0);
                    return;
                }
            }
            JujutsuData ceNow = ce();
            // This wider window (16 to 32 ticks) only stops dodges and dash-outs. Swings are still
            // governed by the narrower boom flag.
            boolean boomSoon = avoidBoom() && boomAge >= 16L && boomAge <= 32L;
            boolean dashOut = cd.dodgeCd == 0 && !boomSoon
                && ceNow != null && ceNow.ce >= hcombat.quateroDodgeOutCe;
            // Within 6 ticks of a predicted hit he stops moving and faces the target.
            if (eta >= 0 && eta <= 6) {
                // A hit is coming: either parry it or, with a low guard, dodge it.
                method_5942().method_6340(); JujutsuNpc.face(QuateroEntity.this, t);
                // The parry roll is made once per predicted hit.
                long hitAt = Combat.now(QuateroEntity.this) + eta;
                // A new roll is made only when the predicted landing tick shifts by more than 3. A
                // hit predicted at 100 on consecutive ticks rolls once, while a later hit
                // predicted at 110 rolls again.
                if (Math.abs(hitAt - parriedFor) > 3) {
                    parriedFor = hitAt; readParry = method_6051().method_43057() < profile().parry;
                }
                // With a successful parry roll he waits until 2 ticks remain before sending
                // GUARD_DOWN. Without it he sends GUARD_DOWN unless his guard is low, the dodge is
                // ready and no boom is near, in which case he dodges at 1 tick left with argument
                // 4 or 8.
                if (cd.combo.cancelable()) {
                    if (readParry) {
                        if (eta <= 2) { Combat.input(QuateroEntity.this, Combat.Move.GUARD_DOWN, 0, false); return; }
                    } else {
                        if (!guardLow || cd.dodgeCd != 0 || boomSoon) {
                            Combat.input(QuateroEntity.this, Combat.Move.GUARD_DOWN, 0, false); return;
                        }
                        if (eta <= 1) {
                            JujutsuNpc.dodge(QuateroEntity.this, t, method_6051().method_43056() ? 4 : 8);
                            return;
                        }
                    }
                }
            } else {
                // Outside the danger window any held guard is released.
                if (cd.guarding) Combat.input(QuateroEntity.this, Combat.Move.GUARD_UP, 0, false);
                // Inside 2.1 blocks he dashes out, but only with the dodge ready, enough CE, no
                // boom soon and the combo cancelable.
                if (!crumbling && dist < 2.1 && dashOut && cd.combo.cancelable()) {
                    JujutsuNpc.dodge(QuateroEntity.this, t, 0); return;
                }
            }
            // While the state still reports guarding, neither movement nor attacks happen this
            // tick.
            if (cd.guarding) return;
            boolean dangerNow = eta >= 0 && eta <= 6;
            // Backoff is spent only while within 4.7 blocks and out of danger. Any other case
            // falls through to the reset below and drops the rest.
            if (backoff > 0 && dist <= 4.7 && !dangerNow) {
                backoff--; stepAway(t, 1.5, 1.1); return;
            }
            backoff = 0;
            // Retreating has hysteresis: it starts under 2.1 blocks and ends at 2.6 or more, or on
            // danger or crumbling, which avoids flipping every tick around one distance.
            if (dangerNow || crumbling || dist >= 2.6) retreating = false;
            else if (dist < 2.1) retreating = true;
            // He chases beyond 3.0 blocks, steps back under 2.1, and stands still in between.
            if (dangerNow) method_5942().method_6340();
            else if (retreating) { stepAway(t, 1.5, 1.25); return; }
            else if (dist > 3.0) method_5942().method_6335(t, 1.1);
            else if (dist < 2.1) stepAway(t, 1.0, crumbling ? 1.1 : 1.25);
            else method_5942().method_6340();
            // Attacks need the target within 3.2 blocks and outside the 24 to 33 tick boom window.
            if (dist > 3.2) return;
            if (boom) return;
            // A planned number of swings per set, then a short step back.
            if (cd.combo.step == 0 && thrown >= planned) {
                // After a finished set he takes a short half-step backoff before the next plan.
                if (planned > 0 && !crumbling) { thrown = planned = 0; backoff = hcombat.quateroHalfStepTicks; return; }
                // A crumbling target gets 4 swings. Above the aggro health fraction he plans 4 or
                // 2 by the full-set chance, below the cautious fraction 1, and in between 1 or 2.
                // For example, 80/100 health gives 0.8 against those thresholds.
                float frac = hp / method_6063();
                planned = crumbling ? 4 : frac > hcombat.quateroAggroHp
                    ? (method_6051().method_43057() < hcombat.quateroFullSetChance ? 4 : 2)
                    : frac < hcombat.quateroCautiousHp ? 1 : 1 + method_6051().method_43048(2);
                thrown = 0;
            }
            int nextStep = cd.combo.next(Quatero.CONFIG.comboChainTicks);
            // Ticks left in the current step; 0 when no combo is running.
            int windupLeft = cd.combo.step > 0
                ? Combo.length(cd.combo.step) - cd.combo.t : 0;
            // The finisher (step 4) counts 4 extra ticks. A swing starts only if it completes
            // before the incoming hit: with 3 ticks of windup left and an 8-tick swing, eta must
            // exceed 12 or be -1.
            int swingTicks = Combo.WINDUP[nextStep] + Combo.ACTIVE[nextStep]
                + (nextStep == 4 ? 4 : 0);
            // Only swing if it lands before the incoming hit.
            if (thrown < planned && !cd.combo.queued && (eta < 0 || eta > windupLeft + swingTicks + 1)) press();
        }
    }

    /** Ticks until the target's melee hit would land, or -1 if none is expected. */
    private int meleeHitIn(class_1309 t, double dist) {
        // A staggered target is never expected to hit.
        if (Combat.staggered(t)) return -1;
        // A warden targeting someone else, or inside its boom window, predicts no melee hit.
        if (t instanceof class_7260 warden) {
            if (!CombatGoal.inBoomWindow(t) && warden.method_5968() == this) {
                class_4095 brain = warden.method_18868();
                // The attack-cooldown memory's remaining expiry is capped at 100 ticks, and is 0
                // when the memory is absent.
                int cooldown = brain.method_18896(class_4140.field_22475)
                    ? (int) Math.min(100L, brain.method_36978(class_4140.field_22475)) : 0;
                // reach is the square root of the squared doubled warden width plus his own width,
                // and gap is how far the warden still has to close.
                double reach = Math.sqrt(class_3532.method_27285(warden.method_17681() * 2.0F) + method_17681());
                double gap = Math.sqrt(warden.method_5858(this)) - reach;
                // A rooted warden that is still out of reach cannot land a hit.
                if (gap > 0.0 && ShutterEntity.rooted(warden)) return -1;
                // The gap is closed at an assumed 0.4 blocks per tick, and the cooldown can delay
                // the hit further: a 2-block gap gives 5 ticks, but an 8-tick cooldown makes it 8.
                return Math.max(cooldown, gap <= 0.0 ? 0 : (int) Math.ceil(gap / 0.4));
            }
            return -1;
        }
        // Other targets are only predicted within 2.4 blocks, using the inherited
        // predictedHitIn().
        return dist <= 2.4 ? predictedHitIn() : -1;
    }

    private boolean crumbling(class_1309 t) {
        Combat.State state = Combat.peek(t);
        // && binds tighter than ||, so a target without combat state can still count as crumbling
        // when rooted or in its boom window.
        return state != null && state.stagger >= 12 || ShutterEntity.rooted(t) || CombatGoal.inBoomWindow(t);
    }

    /** Attacking mobs must be at least 6.5 blocks away unless they are crumbling. */
    private boolean domainSafe(class_1309 t) {
        // Only non-player, non-crumbling targets with an attack damage attribute must be at least
        // 6.5 blocks away (42.25 squared). Players and mobs without that attribute always pass.
        if (!(t instanceof class_1657) && !crumbling(t) && t.method_5996(class_5134.field_23721) != null) {
            return method_5858(t) >= 42.25;
        }
        return true;
    }

    private boolean closeIn() {
        class_1309 t = method_5968();
        if (t == null) return false;
        // Rounds and clashes always engage directly.
        if (QuateroTechnique.state(this).inRound()) return true;
        if (Clash.of(method_5667()) != null) return true;
        // Small non-players are always engaged. Big ones only within 6 blocks (36 squared) and
        // while crumbling.
        if (!(t instanceof class_1657)) {
            if (!bigOpponent(t)) return true;
            return method_5858(t) <= 36.0 && crumbling(t);
        }
        // Against players he engages when he has no domain, stands outside it, the domain awaits a
        // hit, or before notice within 3 blocks (9 squared).
        GambleDomain dome = GambleDomain.owned(method_5667());
        return dome == null || !dome.contains(this) || dome.awaitingHit()
            || dome.beforeNotice() && method_5858(t) < 9.0;
    }

    /** Keeps a band of distance to the target, guarding or dodging close-in
     *  attacks from big opponents. */
    class KeepDistanceGoal extends class_1352 {
        {
            // Claims move and look so the wander and look goals cannot steer him while it runs.
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        /**
         * Starts at 0, so the first tick outside the band paths at once, because the pre-decrement
         * gives -1.
         */
        private int repath;
        /** Guard instead of dodging; flips by CE with some hysteresis. */
        private boolean preferGuard;

        @Override public boolean method_6264() {
            class_1309 t = method_5968(); return t != null && t.method_5805()
                && !QuateroEntity.this.brawl() && !closeIn();
        }
        @Override public boolean method_6266() { return method_6264(); }
        @Override public void method_6270() { method_5942().method_6340(); Combat.input(QuateroEntity.this, Combat.Move.GUARD_UP, 0, false); }
        @Override public boolean method_38846() { return true; }

        @Override public void method_6268() {
            class_1309 t = method_5968();
            if (t == null) return;
            method_5988().method_6226(t, 30.0F, 30.0F);
            boolean big = !(t instanceof class_1657) && QuateroEntity.bigOpponent(t);
            // The inner bound is 4 either way, and the outer bound is 9 for big opponents and 7
            // otherwise.
            double lo = big ? 4.0 : 4.0, hi = big ? 9.0 : 7.0;
            double d2 = method_5858(t);
            int eta = predictedHitIn();
            // A close-in reaction happens only against big, non-crumbling opponents within 3.2
            // blocks, and only when within 2.2 blocks or with a hit due in 2 ticks.
            boolean bubbleAt = (big
                && (d2 <= 3.2 * 3.2)
                && (d2 <= 2.2 * 2.2 || (eta >= 0 && eta <= 2)))
                && !QuateroEntity.this.crumbling(t);
            if (bubbleAt) {
                JujutsuData jbuf = QuateroEntity.this.ce();
                // Hysteresis: he switches to dodging only at 450 CE or more, and back to guarding
                // below 360. Between those values the last choice is kept.
                if (preferGuard && jbuf != null && jbuf.ce >= 450.0F) preferGuard = false;
                else if (!preferGuard && (jbuf == null || jbuf.ce < 360.0F)) preferGuard = true;
                // Missing data or under 15 CE also forces guarding.
                if (preferGuard || jbuf == null || jbuf.ce < 15.0F) {
                    Combat.input(QuateroEntity.this, Combat.Move.GUARD_DOWN, 0, false); return;
                }
                method_5942().method_6340(); JujutsuNpc.dodge(QuateroEntity.this, t, 0); return;
            }
            // Outside a close-in reaction the guard is released every tick.
            Combat.input(QuateroEntity.this, Combat.Move.GUARD_UP, 0, false);
            if (d2 >= lo * lo && d2 <= hi * hi) { method_5942().method_6340(); return; }
            if (--repath > 0) return; // re-path only every few ticks
            repath = big ? 4 : 10;
            // Too far means pathing straight to the target; too close means pathing to the band's
            // middle.
            if (d2 > hi * hi) { method_5942().method_6335(t, 1.0); return; }
            class_243 away = method_19538().method_1020(t.method_19538()).method_18805(1.0, 0.0, 1.0);
            // The goal is measured from the target along the away direction, at 5.5 blocks against
            // normal targets and 6.5 against big ones.
            class_243 goal = t.method_19538().method_1019((away.method_1027() < 0.0001 ? new class_243(1.0, 0.0, 0.0)
                : away.method_1029()).method_1021((lo + hi) / 2.0));
            method_5942().method_6337(goal.field_1352, goal.field_1351, goal.field_1350, 1.1);
        }
    }

    private boolean affordable(Technique.Slot s) {
        JujutsuData cd = ce();
        // During a round every slot counts as affordable regardless of CE.
        return cd != null && (QuateroTechnique.state(this).inRound() || cd.ce >= QuateroTechnique.INSTANCE.cost(s));
    }

    /** Uses the technique's skills and the shutter trap, depending on whether
     *  he is inside his own domain. */
    class SkillGoal extends class_1352 {
        /**
         * The skill cooldown starts at 12, while the other two start at 0, so those two can fire
         * on the first tick.
         */
        private int cooldown = 12, doorCooldown, pseudoCd;
        @Override public boolean method_6264() { return method_5968() != null; }
        @Override public boolean method_38846() { return true; }

        @Override public void method_6268() {
            class_1309 t = method_5968();
            if (t == null || !t.method_5805() || QuateroTechnique.signing(QuateroEntity.this)) return;
            // No skills are used during a round.
            if (QuateroTechnique.state(QuateroEntity.this).inRound()) return;
            JujutsuData cd = ce();
            if (cd == null) return;
            boolean seen = method_6057(t);
            double dist = method_5739(t);
            if (QuateroTechnique.inOwnDomain(QuateroEntity.this)) {
                GambleDomain dome = GambleDomain.owned(method_5667());
                // pseudoCd is decremented on every in-domain tick, because it is the first operand
                // of the condition.
                if (--pseudoCd <= 0 && dome != null && dome.rewindable(QuateroEntity.this) >= 25.0F && affordable(Technique.Slot.SKILL_3)) {
                    pseudoCd = 60; Techniques.input(QuateroEntity.this, Technique.Slot.SKILL_3, true, false);
                }
                // Shutter trap at 4-12 blocks for 60 CE.
                if (--doorCooldown <= 0 && dome != null && dome.reachOrMiss() && seen && dist >= 4.0 && dist <= 12.0
                        && cd.ce - 60.0F >= 360.0F) {
                    // The 80-tick cooldown is set even when the payment fails.
                    doorCooldown = 80;
                    if (cd.tryPay(60.0F))
                        method_37908().method_8649(ShutterEntity.trap(method_37908(), QuateroEntity.this, t, null));
                }
                if (--cooldown > 0) return;
                // A failed precondition retries after 10 ticks instead of the full cooldown.
                // Players must be 3 blocks away, other targets 1.5.
                if (dome == null || !dome.beforeNotice() || !seen || dist > 20.0
                        || dist < (t instanceof class_1657 ? 3.0 : 1.5)) {
                    cooldown = 10; return;
                }
                // Big non-player targets get SKILL_2 when he has at least 360 CE, and everything
                // else gets SKILL_1.
                Technique.Slot wish = !(t instanceof class_1657) && bigOpponent(t)
                    && cd.ce >= 360.0F
                    ? Technique.Slot.SKILL_2 : Technique.Slot.SKILL_1;
                if (affordable(wish)) Techniques.input(QuateroEntity.this, wish, true, false);
                // The next attempt comes 30 to 50 ticks later.
                cooldown = 30 + field_5974.method_43048(21);
            } else {
                if (--cooldown > 0) return;
                // With enough CE for the domain, keep a reserve beyond it.
                boolean sustainable = cd.ce >= QuateroTechnique.INSTANCE.cost(Technique.Slot.DOMAIN)
                    ? cd.ce - 60.0F >= 500.0F
                    : cd.ce >= 60.0F;
                // A failed check waits 20 ticks. After each attempt the wait is 60 ticks, whether
                // or not SKILL_2 was affordable.
                if (!seen || dist < 4.0 || dist > 16.0 || !sustainable) { cooldown = 20; return; }
                if (affordable(Technique.Slot.SKILL_2)) Techniques.input(QuateroEntity.this, Technique.Slot.SKILL_2, true, false);
                cooldown = 60;
            }
        }
    }

    /**
     * Expands the domain against a suitable target, then keeps him facing it until the signing
     * ends.
     */
    class ExpandDomainGoal extends class_1352 {
        {
            // Claiming move and look keeps the movement goals from moving him during the signing.
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        private int nextTry;
        @Override public boolean method_6264() {
            class_1309 t = method_5968(); JujutsuData cd = ce();
            // Requires a visible target within 10 blocks (100 squared) and no existing or
            // overlapping domain around a point one block above his feet. He also needs no
            // burnout, enough CE, no round running and a target that passes domainSafe and
            // safeToStartLong.
            return field_6012 >= nextTry && t != null && t.method_5805() && cd != null
                && Techniques.of(QuateroEntity.this) == QuateroTechnique.INSTANCE
                && (t instanceof class_1657 || Quatero.CONFIG.npcDomainVsMobs)
                && (t instanceof class_1657 || QuateroEntity.bigOpponent(t))
                && method_5858(t) <= 100.0 && method_6057(t)
                && DomainManager.owned(method_5667()) == null && DomainManager.of(QuateroEntity.this) == null
                && method_37908().method_27983() != DomainManager.WORLD // never opens inside the domain world
                && !DomainManager.inAny(QuateroEntity.this)
                && !DomainManager.overlaps(method_37908(), method_19538().method_1031(0.0, 1.0, 0.0), QuateroModule.CONFIG.barrierRadius)
                && cd.burnout <= 0
                && !QuateroTechnique.state(QuateroEntity.this).inRound()
                && cd.ce >= QuateroTechnique.INSTANCE.cost(Technique.Slot.DOMAIN)
                && domainSafe(t)
                && CombatGoal.safeToStartLong(t, 20);
        }
        /**
         * The goal stays active only while the signing lasts.
         */
        @Override public boolean method_6266() { return QuateroTechnique.signing(QuateroEntity.this); }
        @Override public void method_6269() {
            // The next attempt is allowed 60 ticks after this start.
            nextTry = field_6012 + 60;
            method_5942().method_6340();
            Techniques.input(QuateroEntity.this, Technique.Slot.DOMAIN, true, false);
        }

        @Override public void method_6268() {
            class_1309 t = method_5968();
            if (t != null) method_5988().method_6226(t, 30.0F, 30.0F);
        }
    }
}
