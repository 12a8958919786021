/*
 * Stateless decision helpers for the Okkotsu NPC. The caller fills a `View` snapshot each time,
 * and `pick` maps it to one `Move` using a fixed priority order. `tuning` turns the configured
 * aggression into ranges and timers, while `strong` and `wantDomain` are the predicates the caller
 * feeds in. `imbuePick` chooses which owned technique to imbue. Each helper first checks a
 * `CopyBreak` switch that forces a fixed answer.
 */
package net.quatero.technique.okkotsu;

import java.util.List;

import net.minecraft.class_3532;

public final class OkkotsuNpcBrain {
    private OkkotsuNpcBrain() {}

    public static final class Tuning {
        public final float aggro;
        public final double rangeMin, rangeMax;
        public final int commitMax, backoffMax;

        public Tuning(float aggro) {
            // Aggro is clamped to 0..1, and each field is interpolated between its two constants.
            // For example, aggro 0.5 gives `rangeMin` 3.0, `rangeMax` 6.25, `commitMax` 40 and
            // `backoffMax` 14. Higher aggro tightens the range and lengthens commitment.
            this.aggro = class_3532.method_15363(aggro, 0f, 1f);
            this.rangeMin = class_3532.method_16436(this.aggro, 4.0, 2.0);
            this.rangeMax = class_3532.method_16436(this.aggro, 8.0, 4.5);
            this.commitMax = Math.round(class_3532.method_16439(this.aggro, 30f, 50f));
            this.backoffMax = Math.round(class_3532.method_16439(this.aggro, 20f, 8f));
        }
    }

    /**
     * Builds a new `Tuning` on every call, so a config change takes effect immediately.
     */
    public static Tuning tuning() { return new Tuning(OkkotsuModule.CONFIG.okkotsuNpcAggro); }

    /** считается ли цель сильной: игрок — если не выключен, иначе маг/босс или много здоровья */
    public static boolean strong(boolean isPlayer, boolean playerOffMode, boolean sorcererOrBoss, float maxHp, float strongHp) {
        // The `npcstrong` switch makes every target count as strong.
        if (CopyBreak.on("npcstrong")) return true;
        if (isPlayer) return !playerOffMode;
        return sorcererOrBoss || maxHp >= strongHp;
    }

    /** Выходить ли в домен: сильная цель в зоне видимости и досягаемости, бой затянулся или мало здоровья */
    public static boolean wantDomain(boolean strong, boolean usedThisFight, boolean burnout, int fightTicks, int after, float hp, float hpAt, double d, double range, boolean see) {
        if (CopyBreak.on("npcdomain")) return false;
        if (!strong || usedThisFight || burnout) return false;
        if (!see) return false;
        // Blocks the domain only while both the fight is shorter than `after` and `hp` is above
        // `hpAt`. For example, with `after` 200, `fightTicks` 100, `hp` 0.6 and `hpAt` 0.4 the
        // result is false, but dropping `hp` to 0.4 passes this check.
        if (fightTicks < after && hp > hpAt) return false;
        return d <= range;
    }

    public enum Move { NONE, RCT, SUMMON, PULL, COPY_OFF, KAI, HACHI, LOVE, COPY_ON, DOIT, ISSEN, ARM, PLUNGE, CHARGE, IMBUE_ON, USE_R }

    /** снимок состояния боя для выбора приёма */
    public static final class View {
        public double d; public boolean see; public float hp = 1f; public int fightTicks;
        public boolean strong; public int group; public boolean full, lent, inDomain, hasCopy; public int lentTicks, lentUses, combo; public boolean canDraw = true;
        public boolean imbueOff, lentOther, otherReady, lentDrawn, issenReady, chargeReady, plungeReady, armReady, doItReady;
        public boolean summonReady, loveReady, copyReady, kaiReady, hachiReady, rctReady, pullReady;
    }

    /** выбор приёма; приоритет сверху вниз */
    public static Move pick(View v, CopyConfig Cf) {
        if (CopyBreak.on("npcpick")) return Move.NONE;
        // Healing comes first. While a technique is lent, the NPC drops the copy instead of using
        // RCT.
        if (v.hp <= Cf.okkotsuNpcRctAt && v.rctReady && !CopyBreak.on("npcrct")) {
            return v.lent ? Move.COPY_OFF : Move.RCT;
        }
        // Uses the same test as the `LOVE` branch further down, computed early so that imbuing,
        // and dropping a lent copy, can defer to a `LOVE` opportunity.
        boolean outLove = v.full && v.loveReady && v.see && v.d >= 5 && v.d <= 28 && (v.strong || v.group >= 3);
        if (v.inDomain && v.imbueOff && !v.lent && !outLove) return Move.IMBUE_ON;
        if (!v.full && v.summonReady && (v.hp <= Cf.okkotsuNpcSummonHp || v.fightTicks >= Cf.okkotsuNpcSummonAfter) && v.d <= 16) return Move.SUMMON;
        if (v.inDomain && !v.lent && v.hasCopy && v.canDraw && v.pullReady && v.d <= 16) return Move.PULL;
        if (v.lent) {
            // Outside a domain, a lent copy ends once either the use limit or the tick limit is
            // reached.
            if (!v.inDomain && (v.lentUses >= Cf.okkotsuNpcCopyUses || v.lentTicks >= Cf.okkotsuNpcCopyTicks)) return Move.COPY_OFF;
            if (v.inDomain && outLove && !v.lentDrawn) return Move.COPY_OFF;
            if (v.lentOther) {
                if (v.otherReady && v.see && v.d <= 16) return Move.USE_R;
            } else {
                if (v.hachiReady && v.d <= 3 && v.see) return Move.HACHI;
                if (v.kaiReady && v.d > 3 && v.d <= 24 && v.see) return Move.KAI;
            }
            if (v.inDomain && v.canDraw && v.pullReady && v.d <= 16) return Move.PULL;
            // While lent, every path returns in this block, so the melee moves below are never
            // chosen.
            return Move.NONE;
        }
        if (v.full) {
            if (v.loveReady && v.see && v.d >= 5 && v.d <= 28 && (v.strong || v.group >= 3)) return Move.LOVE;
            if (v.hasCopy && v.copyReady && v.see && v.d >= 6 && v.d <= 20) return Move.COPY_ON;
            if (v.doItReady && v.see && v.d <= 14 && v.d > 2.5) return Move.DOIT;
        }
        // Issen's reach is kept 0.2 inside the configured slash reach. With `slashReach` 3.0,
        // Issen fires up to 2.8 and Arm only fires beyond 2.8 up to `armReach`, so the two never
        // overlap.
        double slashReach = Cf.slashReach - 0.2;
        if (v.issenReady && v.d <= slashReach) return Move.ISSEN;
        if (!v.full && v.armReady && v.see && v.d > slashReach && v.d <= Cf.armReach) return Move.ARM;
        // The plunge cap is the smaller of 9 and `plungeRange - 1`, so a range of 8 caps it at 7.
        // Plunge is tested before Charge, so it wins over Charge wherever it is ready and in
        // range.
        if (v.plungeReady && v.see && v.d > 6 && v.d <= Math.min(9f, Cf.plungeRange - 1)) return Move.PLUNGE;
        if (v.chargeReady && v.see && v.d > 6 && v.d <= 12) return Move.CHARGE;
        return Move.NONE;
    }

    /** техника для напитывания: выбранная, затем первая по порядку предпочтения, иначе первая из имеющихся */
    public static String imbuePick(List<String> owned, String selected, List<String> preference) {
        // An empty string means there is nothing to imbue.
        if (CopyBreak.on("npcimbue") || owned.isEmpty()) return "";
        if (!selected.isEmpty() && owned.contains(selected)) return selected;
        for (String t : preference) if (owned.contains(t)) return t;
        // Reached only when neither the selection nor any preferred technique is owned. Because
        // the list is non-empty here, index 0 always exists.
        return owned.get(0);
    }
}
