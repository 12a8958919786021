package net.quatero.technique.tsukumo;

import net.minecraft.class_3532;

/** Decisions of the Tsukumo NPC as pure functions over a {@link View} of the fight. */
public final class TsukumoNpcBrain {
    private TsukumoNpcBrain() {}

    public static final class Tuning {
        public final float aggro;
        public final double rangeMin, rangeMax;
        public final int commitMax, backoffMax;

        /**
         * aggro is clamped to 0..1 first. Aggro 0.5 gives rangeMin 4.0, rangeMax 7.5, commitMax 45
         * and backoffMax 17: higher aggro fights closer, commits longer and backs off for less.
         */
        public Tuning(float aggro) {
            this.aggro = class_3532.method_15363(aggro, 0f, 1f);
            this.rangeMin = class_3532.method_16436(this.aggro, 5.0, 3.0);
            this.rangeMax = class_3532.method_16436(this.aggro, 9.0, 6.0);
            this.commitMax = Math.round(class_3532.method_16439(this.aggro, 30f, 60f));
            this.backoffMax = Math.round(class_3532.method_16439(this.aggro, 24f, 10f));
        }
    }

    /**
     * Built fresh on each call so it always reflects the current CONFIG.
     */
    public static Tuning tuning() { return new Tuning(TsukumoModule.CONFIG.tsukumoNpcAggro); }

    /** Strong target: a player unless in creative or spectator, else a sorcerer or boss, or enough max health. */
    public static boolean strong(boolean isPlayer, boolean playerOffMode, boolean sorcererOrBoss, float maxHp, float strongHp) {
        // The debug switch forces every target to count as strong.
        if (StarBreak.on("npcstrong")) return true;
        if (isPlayer) return !playerOffMode;
        return sorcererOrBoss || maxHp >= strongHp;
    }

    /**
     * Mass level to release a fist at: the normal level, one less against weak targets, the top
     * level against a strong one when the top gap has passed, and one more on a bound target;
     * always within 1 and the lower of the configured and granted caps.
     */
    public static int massLevel(boolean strong, boolean bound, boolean topOk, int cap, StarRageConfig c) {
        int top = Math.max(1, Math.min(c.tsukumoNpcMassCap, cap));
        int lvl = strong ? c.tsukumoNpcMassNormal : c.tsukumoNpcMassNormal - 1;
        if (strong && topOk) lvl = top;
        if (bound) lvl++;
        return Math.max(1, Math.min(top, lvl));
    }

    /** Open the black hole: enabled, not yet spent, low health, and a strong foe in sight and range. */
    public static boolean wantBlackHole(boolean enabled, boolean lastStandUsed, float hp, float hpAt,
                                        boolean strong, double d, double range, boolean see) {
        if (StarBreak.on("npcbh")) return false;
        if (!enabled || lastStandUsed || hp > hpAt) return false;
        return strong && see && d <= range;
    }

    public enum Move { NONE, STANCE, WHIRL, BALL, BIND, KICK, FIST, COMBO, WHIP, REVEAL }

    /** Snapshot of the fight for one pick. */
    public static final class View {
        public double d; public boolean see; public float hp = 1f; public int fightTicks;
        public boolean strong; public int near; public boolean bound, garudaHome, free, revealed, hitHeavy;
        public boolean comboReady, fistReady, kickReady, ballReady, bindReady, whipReady, whirlReady, revealReady;
    }

    /** Move pick; priority from top to bottom. */
    public static Move pick(View v, StarRageConfig c) {
        if (StarBreak.on("npcpick")) return Move.NONE;
        // Reveal first against a strong foe, once per fight, while it can be heard.
        if (v.revealReady && !v.revealed && v.strong && v.see && v.d <= c.revealRange) return Move.REVEAL;
        // A crowd around the target is cleared with the whirl.
        if (v.whirlReady && v.garudaHome && v.near >= c.tsukumoNpcGroup) return Move.WHIRL;
        // A bound target takes the heavy fist.
        if (v.bound && v.fistReady && v.d <= c.fistReach + 3) return Move.FIST;
        if (v.bindReady && v.garudaHome && v.see && v.strong && v.d >= 4 && v.d <= c.bindRange) return Move.BIND;
        // The ball covers the 7–16 band that RangeGoal holds for it.
        if (v.ballReady && v.garudaHome && v.see && v.d >= 7 && v.d <= 16) return Move.BALL;
        // The kick closes from 3 blocks out, up to its range, once a heavy hit has landed.
        if (v.kickReady && v.see && v.hitHeavy && v.d >= 3 && v.d <= c.kickRange) return Move.KICK;
        if (v.fistReady && v.d <= c.fistReach + 3 && (v.strong || v.hp < 0.5f)) return Move.FIST;
        if (v.comboReady && v.d <= c.comboReach) return Move.COMBO;
        if (v.whipReady && v.garudaHome && v.see && v.d > c.comboReach && v.d <= c.whipReach) return Move.WHIP;
        if (v.fistReady && v.d <= c.fistReach + 3) return Move.FIST;
        // With nothing else to do, Garuda goes free against a strong foe once the fight has run
        // for 10 s, and is called back against a weak one.
        if (v.garudaHome && v.free != (v.strong && v.fightTicks >= 200)) return Move.STANCE;
        return Move.NONE;
    }
}
