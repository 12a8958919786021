/*
 * Applies reversed cursed energy in two casts that share CopyTechnique.State and the config
 * returned by cfg. startSelf pays selfCost up front, heals the caster, opens a regeneration window
 * and lowers the throat count by one. startOther resolves a target through aimed, refuses it when
 * kind returns DENY, pays otherCost and begins the RCT_OTHER cast with the target id stored in the
 * state. tickOther re-resolves that id on the RCT_FLOW tick and passes it to apply, which
 * classifies the target again before healing or burning it. cancel refunds half of otherCost only
 * when a paid cast is interrupted by a hit.
 */
package net.quatero.technique.okkotsu;

import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1294;
import net.minecraft.class_1296;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1310;
import net.minecraft.class_1427;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3988;
import net.minecraft.class_6025;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * 反転術式 — Reverse Cursed Technique.
 *
 * <p>SELF — pays, heals the caster, starts a regeneration window and mends
 * one throat charge.
 *
 * <p>OTHER — pays for an aimed target and, on tick 10, applies by
 * {@link #kind}: heal, positive-energy burn against curses and undead, or
 * nothing when the target is refused.
 */
public final class Reverse {
    private Reverse() {}

    /** Result of {@link #kind}. */
    public enum Kind { HEAL, BURN_CURSE, BURN_UNDEAD, DENY }

    /**
     * Entity-type tag built from the mod's own id "curses"; isCurse tests a target's type against
     * it as the first of its three checks.
     */
    public static final class_6862<class_1299<?>> CURSES =
        class_6862.method_40092(class_7924.field_41266, Quatero.id("curses"));

    /** Cumulative counters. */
    public static int heals, burns, denies, selfs;
    /**
     * Amounts from the most recent heal or burn in apply, after scaling; lastBurn changes only
     * when the burn actually lands.
     */
    public static float lastHeal, lastBurn;

    static CopyConfig cfg() { return OkkotsuModule.CONFIG; }

    /**
     * Any one of three checks is enough: the type is in CURSES, Spirits.of finds spirit data, or
     * the entity is a RikaEntity; kind runs this after the ownership check, so a curse controlled
     * by the caster or an ally is healed, not burned.
     */
    public static boolean isCurse(class_1309 e) {
        return e.method_5864().method_20210(CURSES)
            || Spirits.of(e) != null
            || e instanceof RikaEntity;
    }

    /** Classifies what reversed energy does to {@code target}. */
    public static Kind kind(class_1309 caster, class_1309 target) {
        // With the "rct" CopyBreak switch on, every other rule is skipped: curses burn and
        // everything else, hostile or not, is healed.
        if (CopyBreak.on("rct")) {
            return isCurse(target) ? Kind.BURN_CURSE : Kind.HEAL;
        }
        UUID casterId = caster.method_5667();
        // The owner is null for uncontrolled targets; casterId.equals(null) is false and the null
        // guard keeps allied from being called without an owner.
        UUID owner = Techniques.controller(target);
        if (casterId.equals(owner)
                || (owner != null && Techniques.allied(casterId, owner))) {
            return Kind.HEAL;
        }
        if (isCurse(target)) return Kind.BURN_CURSE;
        // Checked before the player and tame branches, so a matching target gets BURN_UNDEAD even
        // if it is tamed.
        if (target.method_6046() == class_1310.field_6289) return Kind.BURN_UNDEAD;
        if (target instanceof class_1657 player) {
            // A player is refused when its server's method_3852 returns true, and healed
            // otherwise, including when method_5682 returns null.
            return player.method_5682() != null && player.method_5682().method_3852()
                ? Kind.DENY : Kind.HEAL;
        }
        // Runs before the hostile check, so a target with a non-null method_6139 is healed even if
        // it is also a hostile type.
        if (target instanceof class_6025 tame && tame.method_6139() != null) {
            return Kind.HEAL;
        }
        // hostile mobs, Jujutsu mobs and technique users are refused
        if (target instanceof class_1569 || target instanceof JujutsuNpc
                || Techniques.of(target) != null) {
            return Kind.DENY;
        }
        // mobs currently targeting the caster are refused
        if (target instanceof class_1308 mob && mob.method_5968() == caster) {
            return Kind.DENY;
        }
        // Every path from here returns HEAL, so any target not refused above is healed whatever
        // its type.
        if (target instanceof class_3988 || target instanceof class_1427) {
            return Kind.HEAL;
        }
        if (target instanceof class_1296) return Kind.HEAL;
        return Kind.HEAL;
    }

    /**
     * Tries a fresh aim at rctReach first; failing that, reuses state.targetId if it still
     * resolves to a living entity that is alive and within rctReach, compared squared: rctReach 6
     * accepts a squared distance up to 36.
     */
    @Nullable
    static class_1309 aimed(class_1309 caster) {
        class_1309 target = Techniques.aim(caster, cfg().rctReach);
        if (target != null) return target;
        // falls back to the target tracked by the cast state
        CopyTechnique.State state = CopyTechnique.peek(caster);
        if (state != null && state.targetId >= 0
                && caster.method_37908().method_8469(state.targetId) instanceof class_1309 living
                && living.method_5805()
                && living.method_5858(caster)
                    <= cfg().rctReach * cfg().rctReach) {
            return living;
        }
        return null;
    }

    // ---- OTHER --------------------------------------------------------------

    static void startOther(class_1309 caster, CopyTechnique.State state) {
        // Refusals come before payment, so no target or a DENY costs nothing; denies counts only
        // the DENY refusal, not a missing target or missing energy.
        class_1309 target = aimed(caster);
        if (target == null) {
            CopyTechnique.deny(caster, "copy_no_target");
            return;
        }
        if (kind(caster, target) == Kind.DENY) {
            denies++;
            CopyTechnique.deny(caster, "copy_rct_enemy");
            return;
        }
        if (!CopyTechnique.pay(caster, state, otherCost(caster))) {
            CopyTechnique.deny(caster, "ce");
            return;
        }
        CopyTechnique.begin(caster, state, CopyTechnique.Cast.RCT_OTHER,
            false, -0.5);
        // cancel reads paid to decide on a refund, and tickOther resolves targetId on the flow
        // tick.
        state.paid = true;
        state.targetId = target.method_5628();
        state.rcts++;
        CopyTechnique.anim(caster, "copy:rct_palm");
        // The id is read once and written after a leading tag byte, 0 then 1; apply uses tags 2
        // and 3, startSelf 4 and cancel 5.
        final int tid = target.method_5628();
        CopyNet.fx(caster, CopyNet.FX_RCT, b -> { b.writeByte(0); b.method_10804(tid); });
        CopyNet.fx(caster, CopyNet.FX_RCT, b -> { b.writeByte(1); b.method_10804(tid); });
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
            caster.method_23321(), CopySounds.RCT_FLOW, class_3419.field_15248,
            1.0f, 1.0f);
    }

    static void tickOther(class_1309 caster, CopyTechnique.State state) {
        // apply runs only on the one tick where t equals RCT_FLOW, and only if the stored target
        // still resolves, is alive and is within rctReach + 2 (reach 6 allows a squared distance
        // of 64); otherwise nothing is applied and the cast still finishes at RCT_END.
        if (state.t == CopyTechnique.RCT_FLOW
                && caster.method_37908().method_8469(state.targetId) instanceof class_1309 target
                && target.method_5805()
                && target.method_5858(caster)
                    <= (cfg().rctReach + 2.0f) * (cfg().rctReach + 2.0f)) {
            apply(caster, state, target);
        }
        if (state.t >= CopyTechnique.RCT_END) CopyTechnique.finish(caster, state);
    }

    static void apply(class_1309 caster, CopyTechnique.State state,
                      class_1309 target) {
        CopyConfig config = cfg();
        // Classified again rather than reusing the startOther result, so a target that became an
        // enemy during the windup falls to the default branch, and the cooldown below is still
        // set.
        Kind kind = kind(caster, target);
        final int tid = target.method_5628();
        switch (kind) {
            case HEAL -> {
                // Players get the flat rctOtherHeal; others get the larger of the flat amount and
                // method_6063 times rctOtherHealFrac, e.g. flat 6, frac 0.25 and 40 give max(6,
                // 10) = 10, while "healfloor" drops the flat floor so 8 gives only 2.
                float heal = target instanceof class_1657
                    ? config.rctOtherHeal
                    : (CopyBreak.on("healfloor")
                        ? target.method_6063() * config.rctOtherHealFrac
                        : Math.max(config.rctOtherHeal,
                            target.method_6063() * config.rctOtherHealFrac));
                // The zone multiplier applies after the floor is chosen: 10 at a zone value of 1.5
                // heals 15.
                heal *= Combat.zoneRctHeal(caster);
                target.method_6025(heal);
                // clears the damaging status effects
                target.method_6016(class_1294.field_5899);
                target.method_6016(class_1294.field_5920);
                Techniques.cleanse(target);
                heals++;
                state.heals++;
                lastHeal = heal;
                CopyNet.fx(caster, CopyNet.FX_RCT, b -> { b.writeByte(2); b.method_10804(tid); });
                caster.method_37908().method_43128(null, target.method_23317(), target.method_23318(),
                    target.method_23321(), CopySounds.RCT_HEAL, class_3419.field_15248,
                    1.0f, 1.0f);
            }
            case BURN_CURSE, BURN_UNDEAD -> {
                // rctPositive times the matching multiplier, e.g. 4 with a curse multiplier of 2
                // deals 8; the counters and lastBurn update only when hurt returns true, but the
                // packet and sound go out either way.
                float dps = config.rctPositive
                    * (kind == Kind.BURN_CURSE
                    ? config.rctCurseMul : config.rctUndeadMul);
                if (CopyDamage.hurt(caster, target, CopyDamage.POSITIVE,
                        dps, null, caster.method_33571(), false, 0.3f, 0.0f, 8)) {
                    burns++;
                    state.burns++;
                    lastBurn = dps;
                }
                CopyNet.fx(caster, CopyNet.FX_RCT, b -> { b.writeByte(3); b.method_10804(tid); });
                caster.method_37908().method_43128(null, target.method_23317(), target.method_23318(),
                    target.method_23321(), CopySounds.RCT_BURN, class_3419.field_15248,
                    1.2f, 1.0f);
            }
            default -> { }
        }
        // Set for every kind, including a DENY that only appeared at apply time.
        CopyTechnique.cooldown(caster, state, CopyTechnique.CD_RCT_OTHER, config.rctOtherCooldown);
    }

    /**
     * The refund recomputes otherCost now, so a zone change since casting alters it, and nothing
     * is refunded without JujutsuData; the tag 5 packet with id -1 is sent on every cancel, hit or
     * not.
     */
    static void cancel(class_1309 caster, CopyTechnique.State state,
                       boolean byHit) {
        if (byHit && state.paid) {
            // interrupted by a hit: refund half the cost
            JujutsuData data = Techniques.data(caster);
            if (data != null) {
                data.refund(otherCost(caster) * 0.5f);
            }
        }
        CopyNet.fx(caster, CopyNet.FX_RCT, b -> { b.writeByte(5); b.method_10804(-1); });
    }

    // ---- SELF ---------------------------------------------------------------

    static float selfCost(class_1309 caster, CopyTechnique.State state) {
        // Halved while state.full() is true, then zone-scaled: 20 at full with a zone value of 1.2
        // costs 20 * 0.5 * 1.2 = 12.
        return cfg().rctSelfCost
            * (state.full() ? 0.5f : 1.0f)
            * Combat.zoneRctCost(caster);
    }

    static float otherCost(class_1309 caster) {
        return cfg().rctOtherCost * Combat.zoneRctCost(caster);
    }

    static void startSelf(class_1309 caster, CopyTechnique.State state) {
        // Payment is the only gate here; once paid, the heal of rctSelfHeal times zoneRctHeal is
        // applied immediately, not on a later tick.
        if (!CopyTechnique.pay(caster, state, selfCost(caster, state))) {
            CopyTechnique.deny(caster, "ce");
            return;
        }
        CopyTechnique.begin(caster, state, CopyTechnique.Cast.RCT_SELF,
            true, -0.3);
        state.paid = true;
        state.selfs++;
        selfs++;
        CopyConfig config = cfg();
        caster.method_6025(config.rctSelfHeal * Combat.zoneRctHeal(caster));
        // regeneration ticks left
        state.regenLeft = CopyBreak.on("self") ? 0 : 60;
        // each self cast mends one throat charge
        CopyData data = CopyTechnique.data(caster);
        // The guard keeps throat from going below zero.
        if (data.throat > 0) {
            data.throat--;
        }
        CopyTechnique.anim(caster, "copy:rct_self");
        CopyNet.fx(caster, CopyNet.FX_RCT, b -> { b.writeByte(4); b.method_10804(caster.method_5628()); });
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
            caster.method_23321(), CopySounds.RCT_HEAL, class_3419.field_15248,
            1.0f, 1.2f);
        CopyTechnique.cooldown(caster, state, CopyTechnique.CD_RCT_SELF, config.rctSelfCooldown);
        // Only a class_3222 caster gets the message, and only while charges remain after the
        // decrement, showing the new count.
        if (caster instanceof class_3222 player && data.throat > 0) {
            player.method_7353(class_2561.method_43469(
                "message.quatero.copy.throat_healed", new Object[]{data.throat}), true);
        }
    }
}
