package net.quatero.technique.kenjaku;

/**
 * Combat decisions for the Kenjaku NPC, as pure functions over a View
 * snapshot and the config.
 */
public final class KenjakuNpcBrain {
    private KenjakuNpcBrain() {}

    /** Inputs to the decisions. */
    public static final class View {
        /**
         * Defaults make an unfilled View read as a far target with band and summon long past.
         */
        public double d = 99;
        public boolean see;
        public boolean strong;
        public boolean burnout;
        public boolean hasAlt;
        public boolean onAlt;
        public int out;
        public int sinceBand = 9999;
        public int sinceSummon = 9999;
        public int altTicks;
        public int altUses;
    }

    /** Whether to switch to the alternate body now. */
    public static boolean wantBand(View v, TransplantConfig cfg) {
        // The "npcband" break turns switching off.
        if (KenjakuBreak.on("npcband") || v.hasAlt == false || v.onAlt || v.burnout || !v.see) return false;
        if (v.sinceBand < cfg.kenjakuNpcBrainGap) return false;
        // Close in, switching is allowed with at most one out.
        if (v.d <= cfg.kenjakuNpcBrainNear && v.out <= 1) return true;
        // otherwise only against a strong foe at mid range, well after the last summon
        return v.strong && v.out == 0 && v.d >= 6 && v.d <= 20 && v.sinceSummon >= 60;
    }

    /** Whether to return from the alternate body now. */
    public static boolean bandBack(View v, TransplantConfig cfg) {
        if (!v.onAlt) return false;
        // Out of uses or time: always return.
        if (v.altUses >= cfg.kenjakuNpcBrainUses || v.altTicks >= cfg.kenjakuNpcBrainTicks) return true;
        // Stays at least 40 ticks, unless out of uses or time.
        if (v.altTicks < 40) return false;
        return !v.see || v.d > 24; // foe lost or far away
    }

    public enum Cast { NONE, NEAR, FAR }

    /** Which cast to use from the alternate body this tick. */
    public static Cast altCast(double d, boolean see, boolean nearReady, boolean farReady) {
        if (!see) return Cast.NONE;
        // Within 3 it prefers NEAR and falls back to FAR; beyond 24 it never casts.
        if (d <= 3.0) return nearReady ? Cast.NEAR : farReady ? Cast.FAR : Cast.NONE;
        return d <= 24.0 && farReady ? Cast.FAR : Cast.NONE;
    }

    /** Whether to open the womb now. */
    public static boolean wantWomb(boolean on, boolean strong, boolean used, boolean burnout,
                                    int fightTicks, int after, float hp, float hpAt, double d,
                                    double range, boolean see, boolean room) {
        if (KenjakuBreak.on("npcwomb") || !on) return false;
        // The womb opens once per fight unless "npcwombagain" is on.
        if (used && !KenjakuBreak.on("npcwombagain")) return false;
        if (!strong || burnout || !see || !room) return false;
        // wait until the fight has run long enough or health is low
        if (fightTicks < after && hp > hpAt) return false;
        return d <= range;
    }

    /** Whether to hop into a vessel now. */
    public static boolean wantHop(boolean on, int hops, int max, boolean ready, boolean burnout,
                                  double vesselDist, double range, boolean takeable, boolean sameTech,
                                  double foeDist, double safe) {
        if (KenjakuBreak.on("npchop") || !on || hops >= max || !ready || burnout) return false;
        if (!takeable || sameTech) return false;
        // The vessel must be within range and the foe at least safe away.
        return vesselDist <= range && foeDist >= safe;
    }

    /** Whether a target counts as strong. */
    public static boolean strong(boolean player, boolean playerOff, boolean sorcererOrBoss, float maxHp, float strongHp) {
        // For players only playerOff counts. For others, a sorcerer or boss, or maxHp at least
        // strongHp, counts as strong.
        return player ? !playerOff : sorcererOrBoss || maxHp >= strongHp;
    }
}
