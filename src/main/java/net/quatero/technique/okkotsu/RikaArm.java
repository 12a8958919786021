/*
 * Drives the physical attacks of Rika's mass, each positioned from massPos and announced through
 * massFx tag bytes. The arm cast pays, locks a target into state.targetId and on its hit tick
 * calls strike, which bounces off a parry, turns into a grab, or lands a fist. Grabs live in the
 * static GRABS list, and tickGrabs advances them: each holds for 20 calls, pulling the victim
 * toward a point ahead of the caster, then slams it. The hands cast is a timed guard in which
 * absorb builds up state.handsTaken and endHands reads it to decide on a counter fist;
 * stopsProjectile and fromFront decide what the guard covers.
 */
package net.quatero.technique.okkotsu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Rika's arm and hands.
 *
 * <p>ARM: a fist strikes the target in front; a parry bounces it and breaks
 * the guard; an airborne or approaching target is grabbed instead.
 *
 * <p>GRAB: the victim is held in front of the caster, then slammed down.
 *
 * <p>HANDS: a frontal guard that stops projectiles and absorbs damage, with
 * a counter fist when enough was absorbed.
 */
public final class RikaArm {
    private RikaArm() {}

    /** Cumulative counters. */
    public static int fists, grabs, slams, bounces;
    /**
     * Static totals shared by every caster; nothing here resets them, clear included.
     */
    public static int handsStops, handsCounters, autoGuards;
    /** Total damage negated by the hands. */
    public static float handsAbsorbed;

    static CopyConfig cfg() { return OkkotsuModule.CONFIG; }

    /** World position the mass appears at: above and behind the caster's right side. */
    static class_243 massPos(class_1309 caster) {
        // The look is flattened to the horizontal; looking straight up or down leaves it near
        // zero, so a fixed +Z forward keeps normalize off a zero vector.
        class_243 forward = caster.method_5720().method_18805(1.0, 0.0, 1.0);
        if (forward.method_1027() < 1.0e-4) forward = new class_243(0, 0, 1);
        forward = forward.method_1029();
        // forward turned a quarter circle about the vertical: forward (0,0,1) gives (-1,0,0).
        class_243 right = new class_243(-forward.field_1350, 0, forward.field_1352);
        // 1.5 above the feet, 0.45 back along forward and 0.55 along right: at the origin facing
        // +Z this is (-0.55, 1.5, -0.45).
        return caster.method_19538()
            .method_1031(0.0, 1.5, 0.0)
            .method_1020(forward.method_1021(0.45))
            .method_1019(right.method_1021(0.55));
    }

    static void massFx(class_1309 caster, int kind, int targetId) {
        class_243 pos = massPos(caster);
        // Sends nothing on a non-server world; the packet goes through CopyNet.near within 64 of
        // the mass, with a kind byte, a target id (-1 for none) and the position; this class uses
        // kinds 0 to 6 and 8 to 11 here, and stopsProjectile and absorb send kind 7 themselves.
        if (caster.method_37908() instanceof class_3218 server) {
            CopyNet.near(server, pos, 64.0, CopyNet.FX_ARM, caster.method_5628(), b -> {
                b.writeByte(kind);
                b.method_10804(targetId);
                CopyNet.pos(b, pos);
            });
        }
    }

    // ---- ARM -----------------------------------------------------------------

    static void startArm(class_1309 caster, CopyTechnique.State state) {
        // The target search reaches armReach + 1 and stores -1 when nothing is found; the cooldown
        // starts at cast time, so it runs during the windup.
        if (!CopyTechnique.pay(caster, state, cfg().armCost)) {
            CopyTechnique.deny(caster, "ce");
            return;
        }
        CopyTechnique.begin(caster, state, CopyTechnique.Cast.ARM, false, -0.4);
        state.paid = true;
        state.arms++;
        class_1309 target = CopyTechnique.target(caster, cfg().armReach + 1.0f);
        state.targetId = target == null ? -1 : target.method_5628();
        CopyTechnique.anim(caster, "copy:rika_arm");
        massFx(caster, 0, state.targetId);
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
            caster.method_23321(), CopySounds.MASS, class_3419.field_15248, 1.0f, 1.0f);
        CopyTechnique.cooldown(caster, state, CopyTechnique.CD_ARM, cfg().armCooldown);
    }

    static void tickArm(class_1309 caster, CopyTechnique.State state) {
        // Each stage matches one exact value of t, so ARM_OUT and ARM_HIT fire once each as t
        // passes them; finish runs once t reaches ARM_END.
        if (state.t == CopyTechnique.ARM_OUT) {
            massFx(caster, 1, state.targetId);
            caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
                caster.method_23321(), CopySounds.ARM, class_3419.field_15248, 1.0f, 1.0f);
        }
        if (state.t == CopyTechnique.ARM_HIT) {
            strike(caster, state, cfg().armDamage, 2.5f, false);
        }
        if (state.t >= CopyTechnique.ARM_END) {
            massFx(caster, 11, -1);
            CopyTechnique.finish(caster, state);
        }
    }

    /**
     * The locked target while it stays within reach+0.8, else the nearest
     * affectable living entity inside reach within {@code coneDeg} of the
     * look vector.
     */
    @Nullable
    static class_1309 front(class_1309 caster, CopyTechnique.State state,
                            float reach, double coneDeg) {
        // A locked id wins while it resolves to a living, alive entity within reach + 0.8, and
        // this path skips the cone and canAffect checks; otherwise the box grown by reach + 1 is
        // scanned and the closest entity passing every check is kept.
        if ((state.targetId >= 0
                ? caster.method_37908().method_8469(state.targetId) : null) instanceof class_1309 living
                && living.method_5805()
                && living.method_5858(caster) <= (reach + 0.8) * (reach + 0.8)) {
            return living;
        }
        class_243 eye = caster.method_33571();
        class_243 look = caster.method_5720();
        double cos = Math.cos(Math.toRadians(coneDeg));
        class_1309 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1309 e : caster.method_37908().method_8390(
                class_1309.class, caster.method_5829().method_1014(reach + 1.0f),
                e -> e != caster && e.method_5805() && !(e instanceof RikaEntity))) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            double distance = to.method_1033();
            // Distance is from the eye to the box centre, allowing half the entity's width: reach
            // 3 and width 0.6 accept up to 3.3.
            if (distance > reach + e.method_17681() * 0.5) continue;
            // Dot product against the cosine: a 30 degree cone needs at least about 0.866.
            if (to.method_1029().method_1026(look) < cos) continue;
            if (!Techniques.canAffect(caster, e, false)) continue;
            if (distance < bestDist) {
                bestDist = distance;
                best = e;
            }
        }
        return best;
    }

    static void strike(class_1309 caster, CopyTechnique.State state,
                       float damage, float knockback, boolean auto) {
        // Auto strikes use 180 degrees, whose cosine is -1, so every direction passes; manual
        // strikes keep a 30 degree cone.
        class_1309 target = front(caster, state, cfg().armReach,
            auto ? 180.0 : 30.0);
        if (target == null) {
            // A miss still sends kind 2, with id -1.
            massFx(caster, 2, -1);
            return;
        }
        class_243 origin = massPos(caster);
        // a parry bounces the fist and breaks the guard
        if (CopyDamage.parrying(target)) {
            bounces++;
            Combat.State combat = Combat.peek(target);
            if (combat != null) {
                combat.parryUntil = -1;
            }
            // Returns before any damage or grab, so a parried strike deals nothing.
            massFx(caster, 5, target.method_5628());
            return;
        }
        // Example: caster 3 blocks east of a target moving east at 0.2 per tick gives a dot of
        // 0.2, which counts as approaching; 0.1 would not.
        class_243 velocity = target.method_18798();
        class_243 toward = caster.method_19538().method_1020(target.method_19538())
            .method_18805(1.0, 0.0, 1.0);
        // True when the target's horizontal velocity along the target-to-caster direction is at
        // least 0.15. The length guard keeps normalize off a zero vector.
        boolean approaching = toward.method_1027() > 1.0e-4
            && velocity.method_18805(1.0, 0.0, 1.0).method_1026(toward.method_1029()) >= 0.15;
        // The airborne test: method_24828 and method_5799 both false and the method_8587 check
        // passing for the box lowered by 0.3.
        boolean stunned = !target.method_24828() && !target.method_5799()
            && target.method_37908().method_8587(
                target, target.method_5829().method_989(0, -0.3, 0));
        // A grab replaces the fist entirely, with its damage dealt later by the slam; auto
        // strikes, targets failing grabbable and the "grab" switch fall through to the fist.
        if (!auto && (stunned || approaching) && grabbable(target)
                && !CopyBreak.on("grab")) {
            grab(caster, target);
            return;
        }
        if (CopyDamage.hurt(caster, target, CopyDamage.RIKA_FIST,
                damage, null, origin, false, knockback, 0.3f, 4)) {
            fists++;
            // Retargets the caster's state to the victim, so the next front call locks onto it.
            RikaFocus.mark(caster, target);
        }
        massFx(caster, 2, target.method_5628());
        caster.method_37908().method_43128(null, target.method_23317(), target.method_23318(),
            target.method_23321(), CopySounds.FIST, class_3419.field_15248, 1.2f, 0.9f);
    }

    static boolean grabbable(class_1309 target) {
        // only targets up to this size can be grabbed
        return target.method_17681() <= 1.6f && target.method_17682() <= 3.2f;
    }

    // ---- GRAB ----------------------------------------------------------------

    private static final List<Grab> GRABS = new ArrayList<>();

    /**
     * One hold, with the countdown in a one-element array so it can be decremented in place
     * although the record's components are final; GRABS is shared by every caster, and one caster
     * may hold several victims.
     */
    record Grab(UUID owner, class_1309 caster, class_1309 victim, int[] left) {}

    static void grab(class_1309 caster, class_1309 target) {
        grabs++;
        // tickGrabs decrements before testing, so a hold of 20 pulls on 19 calls and slams on the
        // 20th.
        GRABS.add(new Grab(caster.method_5667(), caster, target, new int[]{20}));
        massFx(caster, 3, target.method_5628());
        caster.method_37908().method_43128(null, target.method_23317(), target.method_23318(),
            target.method_23321(), CopySounds.ARM, class_3419.field_15248, 1.2f, 0.8f);
    }

    /** Pulls held victims in front of the caster and slams them when the hold ends. */
    static void tickGrabs(MinecraftServer server) {
        if (GRABS.isEmpty()) return;
        Iterator<Grab> it = GRABS.iterator();
        while (it.hasNext()) {
            Grab grab = it.next();
            class_1309 caster = grab.caster();
            class_1309 victim = grab.victim();
            // Both references must be alive and in the same world; otherwise the hold is dropped
            // without a slam or any damage.
            if (!victim.method_5805() || !caster.method_5805()
                    || victim.method_37908() != caster.method_37908()) {
                it.remove();              // dead or in another world: release
                continue;
            }
            int left = --grab.left()[0];
            // Recomputed on every call, so the hold point follows the caster as it turns and
            // moves.
            class_243 hand = massPos(caster)
                .method_1019(caster.method_5720().method_18805(1.0, 0.0, 1.0)
                    .method_1029().method_1021(2.2))
                .method_1031(0.0, 0.6, 0.0);
            if (left > 0) {
                // The velocity is set to half the gap, so the victim covers about half the
                // remaining distance per tick: 4 blocks away gives a speed of 2.
                class_243 pull = hand.method_1020(victim.method_19538()).method_1021(0.5);
                victim.method_18799(pull);
                victim.field_6037 = true;
                victim.field_6017 = 0;
            } else {
                // Removed before damage is dealt, so grabbing no longer reports this hold during
                // the slam; the hit is armDamage + armSlam, e.g. 8 + 6 = 14, followed by a stagger
                // of 10.
                it.remove();
                slams++;
                // slam the victim down
                victim.method_18800(0.0, -1.6, 0.0);
                victim.field_6037 = true;
                CopyConfig config = cfg();
                CopyDamage.hurt(caster, victim, CopyDamage.RIKA_FIST,
                    config.armDamage + config.armSlam,
                    null, hand, false, 0.0f, 0.0f, 4);
                Combat.stagger(victim, 10);
                massFx(caster, 4, victim.method_5628());
                caster.method_37908().method_43128(null, victim.method_23317(), victim.method_23318(),
                    victim.method_23321(), CopySounds.SLAM, class_3419.field_15248, 1.4f, 0.8f);
            }
        }
    }

    /** True while this caster holds a victim. */
    public static boolean grabbing(class_1309 caster) {
        // Matches by entity reference, not by UUID.
        for (Grab grab : GRABS) {
            if (grab.caster() == caster) return true;
        }
        return false;
    }

    // ---- HANDS ---------------------------------------------------------------

    static void startHands(class_1309 caster, CopyTechnique.State state) {
        if (!CopyTechnique.pay(caster, state, cfg().handsCost)) {
            CopyTechnique.deny(caster, "ce");
            return;
        }
        CopyTechnique.begin(caster, state, CopyTechnique.Cast.HANDS, true, -0.7);
        state.paid = true;
        // tickHands counts handsLeft down, and absorb adds to handsTaken from zero.
        state.handsLeft = cfg().handsTicks;
        state.handsTaken = 0.0f;
        state.handsUp++;
        CopyTechnique.anim(caster, "copy:brace");
        massFx(caster, 6, -1);
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
            caster.method_23321(), CopySounds.HANDS, class_3419.field_15248, 1.0f, 1.0f);
        CopyTechnique.cooldown(caster, state, CopyTechnique.CD_HANDS, cfg().handsCooldown);
    }

    static void tickHands(class_1309 caster, CopyTechnique.State state) {
        // Pre-decrement: handsTicks 40 allows 40 calls, the guard ending with a counter on the
        // 40th.
        if (--state.handsLeft <= 0) endHands(caster, state, true);
    }

    /** Ends the guard; counters with a fist if enough damage was absorbed. */
    static void endHands(class_1309 caster, CopyTechnique.State state,
                         boolean counter) {
        // Zeroed first, so a guard ended early with counter false is also marked down.
        state.handsLeft = 0;
        massFx(caster, 9, -1);
        // Needs strictly more than handsCounterAt absorbed; clearing targetId makes front scan a
        // 60 degree cone instead of reusing a lock, and kind 8 is sent even when nothing is found
        // to hit.
        if (counter && state.handsTaken > cfg().handsCounterAt) {
            handsCounters++;
            state.targetId = -1;
            massFx(caster, 8, -1);
            class_1309 target = front(caster, state, cfg().armReach, 60.0);
            if (target != null) {
                CopyDamage.hurt(caster, target, CopyDamage.RIKA_FIST,
                    cfg().handsCounter, null, massPos(caster),
                    false, 2.5f, 0.3f, 4);
            }
        }
        // Finishes only while HANDS is still the active cast, so another cast started over the
        // guard is left running.
        if (state.cast == CopyTechnique.Cast.HANDS) {
            CopyTechnique.finish(caster, state);
        }
    }

    /** The threat cone the stance covers: source within ~75deg of looking. */
    static boolean fromFront(class_1309 caster, class_1282 source) {
        // A missing source position counts as not frontal and a source directly on the caster as
        // frontal; otherwise the horizontal dot must exceed 0.26, about 75 degrees either side,
        // and a straight up or down look fails.
        class_243 origin = source.method_5510();
        if (origin == null) return false; // no position: not frontal
        class_243 to = origin.method_1020(caster.method_19538()).method_18805(1.0, 0.0, 1.0);
        if (to.method_1027() < 1.0e-4) return true;
        class_243 look = caster.method_5720().method_18805(1.0, 0.0, 1.0);
        return look.method_1027() > 1.0e-4
            && to.method_1029().method_1026(look.method_1029()) > 0.26;
    }

    /** Frontal projectiles are stopped by the hands. */
    static boolean stopsProjectile(class_1309 caster, CopyTechnique.State state,
                                   class_1282 source) {
        // Every frontal projectile source counts as stopped and returns true; the caller decides
        // what true means for the damage.
        if (CopyBreak.on("hands") || !CopyTechnique.projectile(source)
                || !fromFront(caster, source)) {
            return false;
        }
        handsStops++;
        if (source.method_5526() instanceof class_1676 proj) {
            // Horizontal velocity is reversed and cut to 5%, and the vertical part becomes zero.
            proj.method_18799(proj.method_18798().method_18805(-0.05, 0.0, -0.05));
        }
        // Effects play at the source position, falling back to the mass; kind 7 goes out within
        // 48.
        class_243 pos = source.method_5510() == null
            ? massPos(caster) : source.method_5510();
        if (caster.method_37908() instanceof class_3218 server) {
            CopyNet.near(server, pos, 48.0, CopyNet.FX_ARM, caster.method_5628(), b -> {
                b.writeByte(7);
                b.method_10804(-1);
                CopyNet.pos(b, pos);
            });
        }
        caster.method_37908().method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350,
            CopySounds.BURN, class_3419.field_15248, 0.8f, 1.2f);
        return true;
    }

    /** Frontal incoming damage is reduced by the hands. */
    static float absorb(class_1309 caster, CopyTechnique.State state,
                        class_1282 source, float amount) {
        if (CopyBreak.on("hands") || !fromFront(caster, source)) {
            return amount;
        }
        // factor is the share that gets through: a 10 hit at a melee factor of 0.3 passes 3 and
        // adds 7 to handsTaken and handsAbsorbed; non-frontal damage comes back unchanged and adds
        // nothing.
        float factor = CopyTechnique.techniqueHit(source)
            ? cfg().handsTechMul : cfg().handsMeleeMul;
        float passed = amount * factor;
        state.handsTaken += amount - passed;
        handsAbsorbed += amount - passed;
        class_243 pos = source.method_5510() == null
            ? massPos(caster) : source.method_5510();
        if (caster.method_37908() instanceof class_3218 server) {
            CopyNet.near(server, pos, 48.0, CopyNet.FX_ARM, caster.method_5628(), b -> {
                b.writeByte(7);
                b.method_10804(-1);
                CopyNet.pos(b, pos);
            });
        }
        return passed;
    }

    /** Rika strikes back at an attacker on her own. */
    static void autoGuard(class_1309 casterSugu, CopyTechnique.State state,
                          class_1309 attacker) {
        autoGuards++;
        state.autoGuards++;
        CopyTechnique.cooldown(casterSugu, state, 11,
            cfg().rikaAutoGuardCooldown);
        // Makes later strikes and front calls prefer the attacker.
        state.targetId = attacker.method_5628(); // lock onto the attacker
        massFx(casterSugu, 10, attacker.method_5628());
        // fists counts only a landed hit, but the sound always plays; the message goes only to a
        // class_3222 caster with rikaSubtitles on.
        if (CopyDamage.hurt(casterSugu, attacker, CopyDamage.RIKA_FIST,
                cfg().rikaAutoGuardDamage, null, massPos(casterSugu),
                false, 3.0f, 0.4f, 4)) {
            fists++;
        }
        casterSugu.method_37908().method_43128(null, casterSugu.method_23317(),
            casterSugu.method_23318(), casterSugu.method_23321(), CopySounds.FIST,
            class_3419.field_15248, 1.3f, 0.8f);
        if (casterSugu instanceof class_3222 player
                && cfg().rikaSubtitles) {
            player.method_7353(class_2561.method_43471(
                "message.quatero.copy.rika_auto"), true);
        }
    }

    /** Drops all held victims. */
    static void clear() {
        // Drops the holds of every caster at once, without slams; the counters keep their values.
        GRABS.clear();
    }
}
