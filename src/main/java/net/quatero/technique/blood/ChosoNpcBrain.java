package net.quatero.technique.blood;

import net.minecraft.class_3532;

/**
 * Move selection for the Choso NPC, kept as pure functions of a {@link View} and the config.
 */
public final class ChosoNpcBrain {

    private ChosoNpcBrain() {
    }

    /**
     * Distances and timings derived from a single aggression value in [0, 1]. Higher values
     * fight closer and commit longer.
     */
    public static final class Tuning {
        public final float aggro;
        public final double rangeMin;
        public final double rangeMax;
        public final double meleeIn;
        public final int commitMax;
        public final int backoffMax;

        public Tuning(float a) {
            // Aggro is clamped before the lerps. For 0.5: rangeMin 5.75, rangeMax 10.5, meleeIn
            // 4.75, commitMax 45, backoffMax 33 (32.5 rounded). Note that meleeIn grows with aggro
            // while both ranges shrink.
            aggro = class_3532.method_15363(a, 0, 1);
            rangeMin = class_3532.method_16436(aggro, 8, 3.5);
            rangeMax = class_3532.method_16436(aggro, 13.5, 7.5);
            meleeIn = class_3532.method_16436(aggro, 4, 5.5);
            commitMax = Math.round(class_3532.method_16439(aggro, 30, 60));
            backoffMax = Math.round(class_3532.method_16439(aggro, 50, 15));
        }
    }

    public static Tuning tuning() {
        // A new Tuning each call, so config changes apply at once.
        return new Tuning(BloodModule.CONFIG.chosoNpcAggro);
    }

    public enum Move {
        NONE, SENKETSU, METEOR, DISC, BIND, NOVA, EDGE, SCALE_ON, SCALE_OFF, STACK, PRODUCE, RECOVER
    }

    /**
     * What the NPC perceives for one decision.
     */
    public static final class View {
        public double d;
        public boolean see;
        public float hp = 1;
        public boolean strong;
        public int near;          // hostiles nearby
        public int closeTicks;     // ticks spent at close range
        public float blood = 1;
        public float bloodAbs = 200;
        public float external;
        public boolean bound;           // target is already bound
        public boolean rain;
        public boolean scale;
        public boolean stack;
        public boolean recoil;
        public boolean leftover;
        public boolean stains;          // blood stains available to recover
        public boolean senketsuReady, meteorReady, discReady, bindReady,
            novaReady, edgeReady, scaleReady, stackReady, recoverReady;
    }

    /**
     * Picks the next move. Checks run in priority order; the first match wins.
     */
    public static Move pick(View v, BloodConfig k) {
        // While Blood.broken("chosopick") holds, the NPC never picks a move.
        if (Blood.broken("chosopick")) {
            return Move.NONE;
        }
        final Tuning t = new Tuning(k.chosoNpcAggro);
        // With rain set, only SCALE_ON and STACK are possible. Here STACK needs a strong target or
        // low hp, not both.
        if (v.rain) {
            if (!v.scale && v.scaleReady) {
                return Move.SCALE_ON;
            }
            if (v.stackReady && !v.stack && !v.recoil && v.d <= t.meleeIn
                && (v.strong || v.hp <= k.chosoNpcStackHp) && v.bloodAbs >= k.stackBlood + 20) {
                return Move.STACK;
            }
            return Move.NONE;
        }
        // Low on blood: skip the expensive moves.
        final boolean thrifty = v.blood < k.chosoNpcThrift;
        // Checked before any distance test, so a group nova wins at any range. At least 2 hostiles
        // are needed even if chosoNpcGroup is lower.
        if (v.novaReady && v.near >= Math.max(2, k.chosoNpcGroup)
            && v.bloodAbs >= k.novaBlood) {
            return Move.NOVA;
        }
        // If no close-range move matches, the checks below still run.
        if (v.d <= t.meleeIn) {
            // Outside rain, STACK needs a target that is strong and also low hp, and keeps 20
            // blood above its cost.
            if (v.stackReady && !v.stack && !v.recoil && v.strong && v.hp <= k.chosoNpcStackHp
                && v.bloodAbs >= k.stackBlood + 20) {
                return Move.STACK;
            }
            if (!v.scale && v.scaleReady) {
                return Move.SCALE_ON;
            }
            // A strong target that stays close for a while gets a nova.
            if (v.novaReady && v.strong && v.closeTicks >= 30
                && !thrifty && v.bloodAbs >= k.novaBlood + 20) {
                return Move.NOVA;
            }
            if (v.bindReady && v.strong && !v.bound && v.closeTicks >= 40
                && v.bloodAbs >= k.bindBlood + k.senketsuBlood) {
                return Move.BIND;
            }
            if (v.edgeReady && v.scale && v.strong && v.d <= 3
                && !thrifty && v.bloodAbs >= k.edgeBlood + 30) {
                return Move.EDGE;
            }
        }
        // Producing starts only at chosoNpcProduceRange or farther. stopProduce ends it below that
        // range minus 3, so the NPC does not switch back and forth at the edge.
        if (v.blood < k.chosoNpcProduceBelow && v.d >= k.chosoNpcProduceRange) {
            return Move.PRODUCE;
        }
        if (v.recoverReady && v.stains && v.external < 20 && v.d >= 6) {
            return Move.RECOVER;
        }
        // The ranged bind needs some distance and enough blood for a follow-up Senketsu.
        if (v.bindReady && v.strong && !v.bound && v.see
            && v.d >= 5 && v.d <= k.bindRange - 2
            && v.bloodAbs >= k.bindBlood + k.senketsuBlood + k.senketsuBloodPerQ) {
            return Move.BIND;
        }
        // Leftover blood lets Senketsu fire without the usual blood; it stays 6 short of max
        // range.
        if (v.senketsuReady && v.see && v.d >= 3.5 && v.d <= k.senketsuRange - 6
            && (v.leftover || v.bloodAbs >= k.senketsuBlood)) {
            return Move.SENKETSU;
        }
        if (v.discReady && v.see && v.d >= 5 && v.d <= k.discRange
            && !thrifty && v.bloodAbs >= k.discBlood + 20) {
            return Move.DISC;
        }
        if (v.meteorReady && v.see && v.d >= 4 && v.d <= 20
            && v.bloodAbs >= k.meteoriteBlood + 6) {
            return Move.METEOR;
        }
        // Scale turns off only when well outside melee (meleeIn + 4) and not while stacking.
        if (v.scale && !v.stack && v.d > t.meleeIn + 4) {
            return Move.SCALE_OFF;
        }
        return Move.NONE;
    }

    /**
     * Senketsu charge fraction: full for strong or bound targets or at range, half otherwise,
     * and always half when firing leftover blood or when low on blood against an unbound target.
     */
    public static float senketsuQ(boolean strong, boolean bound, double d,
                                  boolean thrifty, boolean leftover) {
        if (leftover) {
            return 0.5F;
        }
        if (!thrifty || bound) {
            return (strong || bound || d >= 10) ? 1 : 0.5F;
        }
        return 0.5F;
    }

    public static int chargeTicks(float q, BloodConfig k, float rate) {
        // q is clamped to [0, 1] and rate floored at 0.1. E.g. min 10, max 30, q 0.5 and rate 2
        // give ceil(20 / 2) + 1 = 11 ticks.
        final float base = k.senketsuMinTicks + class_3532.method_15363(q, 0, 1) * (k.senketsuMaxTicks - k.senketsuMinTicks);
        return (int) Math.ceil(base / Math.max(0.1F, rate)) + 1;
    }

    /** Whether to feint: needs a ready nova, a close target, a lucky roll and enough blood. */
    public static boolean feint(double d, float roll, boolean novaReady, float bloodAbs,
                                BloodConfig k) {
        return novaReady && d <= k.chosoNpcFeintRange
            && roll < k.chosoNpcFeintChance && bloodAbs >= k.novaBlood;
    }

    /** Producing stops once blood is back up or the target has come close. */
    public static boolean stopProduce(float blood, double d, BloodConfig k) {
        return blood >= k.chosoNpcProduceUntil || d < k.chosoNpcProduceRange - 3;
    }

    /**
     * Players count as strong unless switched off; others when they are sorcerers or bosses,
     * or have at least the given max health.
     */
    public static boolean strong(boolean player, boolean playerOff, boolean validSorc,
                                 float maxHp, float hpFloor) {
        // playerOff matters only for players; non-players ignore it.
        return player ? !playerOff : validSorc || maxHp >= hpFloor;
    }
}
