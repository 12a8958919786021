package net.quatero.technique.higuruma;

import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/** Mob Higuruma's tuning and the rules of his fighting, as pure functions. */
public final class HigurumaNpcBrain {
    private HigurumaNpcBrain() {
    }

    /**
     * How Higuruma presses, drawn from one aggression dial.
     *
     * @see #tuning()
     */
    public static final class Tuning {
        public final float aggro;
        public final double rangeMin;
        public final double rangeMax;
        public final int commitMax;
        public final int backoffMax;
        public final int heavyEvery;
        public final int throwGap;

        public Tuning(float aggro) {
            // Clamped first, so the lerps below never go past their end values.
            this.aggro = class_3532.method_15363(aggro, 0f, 1f);
            // At aggro 0 the band is 6–10 blocks, at 1 it is 2.5–5. At 0.5 it is 4.25–7.5.
            rangeMin = class_3532.method_16436(this.aggro, 6.0, 2.5);
            rangeMax = class_3532.method_16436(this.aggro, 10.0, 5.0);
            // At aggro 0.5: commitMax 40, backoffMax 14, throwGap 37.
            commitMax = Math.round(class_3532.method_16439(this.aggro, 30, 50));
            backoffMax = Math.round(class_3532.method_16439(this.aggro, 20, 8));
            heavyEvery = 3; // the same at any aggression
            throwGap = Math.round(class_3532.method_16439(this.aggro, 24, 50));
        }

        /** Whether {@code d} lies within the preferred range band. */
        public boolean inBand(double d) {
            // Both ends are inclusive.
            return d >= rangeMin && d <= rangeMax;
        }
    }

    public static Tuning tuning() {
        return new Tuning(HigurumaModule.CONFIG.higurumaNpcAggro);
    }

    /** The moves {@link #pick} can choose. */
    public enum Move {
        NONE, STRIKE, BIG_ON, BIG_OFF, THROW, THROW_BIG, POUND, SMASH
    }

    /** The situation {@link #pick} reads, filled fresh each beat. */
    public static final class View {
        public double d;
        public boolean see;
        public int group;
        public int line;
        public boolean punish;
        public boolean heavy;
        public boolean big;
        public boolean thrown;
        public boolean strikeReady;
        public boolean sizeReady;
        public boolean throwReady;
        public boolean poundReady;
        public boolean smashReady;
        public float ce;
    }

    /**
     * The move for a read situation; nothing while the gavel is thrown.
     * Costs and reaches come from the config.
     */
    public static Move pick(View v, SentencingConfig c) {
        // Checks run by priority: smash, pound, throws, gavel size, strike. The first match wins.
        if (v.thrown || HgBreak.on("npcgavel")) {
            return Move.NONE;
        }
        var reach = v.big ? c.hgGavelBigReach : c.hgGavelReach;
        // The -1.0 margins keep the target a block inside the move's length or radius.
        if (v.smashReady && v.ce >= c.hgSmashCost && v.d <= c.hgSmashLength - 1.0
                && (v.punish || v.line >= 3)) {
            return Move.SMASH;
        }
        if (v.poundReady && v.ce >= c.hgPoundCost && v.group >= 3
                && v.d <= c.hgPoundAhead + c.hgPoundRadius - 1.0) {
            return Move.POUND; // several targets gathered
        }
        // A throw needs at least 6 blocks, and at most the throw range minus 1, capped at 17. With
        // a range of 20 that gives 6–17.
        if (v.throwReady && v.see && v.d >= 6.0
                && v.d <= Math.min(17.0, c.hgThrowRange - 1.0)) {
            // The big throw needs a line of targets or a heavy blow, plus spare energy
            boolean bigShot = (v.line >= 2 || v.heavy)
                    && v.d <= c.hgThrowBigRange - 1.0
                    && v.ce >= c.hgThrowBigCost + 30f;
            if (bigShot) {
                return Move.THROW_BIG;
            }
            // With the gavel already big, a plain throw costs and reaches like the big one.
            if (v.big ? v.ce >= c.hgThrowBigCost && v.d <= c.hgThrowBigRange - 1.0
                    : v.ce >= c.hgThrowCost) {
                return Move.THROW;
            }
        }
        // Size changes and strikes are only considered within the big reach plus 0.3.
        if (v.d <= c.hgGavelBigReach + 0.3) {
            // Growing needs energy for the growth and for the strike that follows.
            if (v.heavy && !v.big && v.sizeReady && v.ce >= c.hgBigCost + c.hgGavelCost) {
                return Move.BIG_ON; // grow the gavel for a heavy blow
            }
            if (!v.heavy && v.big && v.sizeReady && v.ce >= c.hgBigCost) {
                return Move.BIG_OFF;
            }
            if (v.strikeReady && v.d <= reach + 0.2 && v.ce >= c.hgGavelCost) {
                return Move.STRIKE;
            }
        }
        return Move.NONE;
    }

    /**
     * Whether to raise the domain: only when eligible, with deeds to judge and
     * the target in sight, after the fight has run long enough and the
     * cooldown has passed, with enough energy and the target in range.
     */
    public static boolean wantDomain(boolean eligible, boolean hasDeeds, int fightTicks, int after,
                                     long sinceLast, int cooldown, boolean judgeable,
                                     float ce, float need, double d, double range,
                                     boolean see) {
        if (!eligible || !hasDeeds || !see) {
            return false;
        }
        var spammy = HgBreak.on("npcspam");
        // The npcspam break skips the cooldown and the judgeable check, but not the minimum fight
        // length.
        if (fightTicks < after || sinceLast < cooldown && !spammy) {
            return false;
        }
        // Written as negated >= and <=, so a NaN energy or distance fails.
        if (!(judgeable || spammy) || !(ce >= need) || !(d <= range)) {
            return false;
        }
        return true;
    }

    /** Whether the sentence is spared for a villager or for self-defence. */
    public static boolean spare(boolean villager, boolean selfDefence,
                                boolean spareVillagers, boolean spareSelfDefence) {
        if (HgBreak.on("npcmercy")) {
            return false;
        }
        // Read as (villager and spareVillagers) or (selfDefence and spareSelfDefence).
        return villager && spareVillagers || selfDefence && spareSelfDefence;
    }

    /**
     * Whether to call a retrial after a verdict other than guilty;
     * {@code taken} is the roll already made.
     */
    public static boolean wantRetrial(@Nullable Verdicts.Outcome outcome, float chance, double taken) {
        if (outcome == null || outcome == Verdicts.Outcome.GUILTY || HgBreak.on("npcretrial")) {
            return false;
        }
        // The comparison is strict, so a chance of 0 never calls a retrial.
        return taken < (double) chance;
    }

    /**
     * A finished trial.
     *
     * @param verdictReached  Whether a verdict was reached.
     * @param outcome         The outcome, or {@code null}.
     * @param usedRetrial     Whether a retrial was used.
     * @param endedAt         When the trial ended.
     */
    public record Trial(boolean verdictReached, @Nullable Verdicts.Outcome outcome,
                        boolean usedRetrial, long endedAt) {
        @Nullable
        public Verdicts.Outcome outcome() {
            return outcome;
        }
    }
}
