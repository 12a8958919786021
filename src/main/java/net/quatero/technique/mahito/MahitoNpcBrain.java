package net.quatero.technique.mahito;

import net.minecraft.class_3532;

/** Pure decisions for the Mahito NPC's combat: aggression tuning and per-tick picks made from
 * a snapshot of the fight. */
public final class MahitoNpcBrain {
    private MahitoNpcBrain() {}

    /** Everything the brain tunes on one read of the aggression config; aggro is clamped to 0..1. */
    public static final class Tuning {
        public final float aggro;
        /** engage distance band around the prey; higher aggro pulls it closer. */
        public final double rangeMin, rangeMax;
        public final int touchGap;
        public final int commitMax;
        public final int backoffMax;

        public Tuning(float aggro) {
            // Clamped first so an out-of-range config value cannot extrapolate the lerps below. At
            // aggro 0 the band is 5..9 with touchGap 50, commitMax 40 and backoffMax 22. At 1 it
            // is 3..6, 26, 60 and 10. At 0.5 it is 4..7.5, 38, 50 and 16.
            this.aggro = class_3532.method_15363(aggro, 0f, 1f);
            this.rangeMin = class_3532.method_16436(this.aggro, 5.0, 3.0);
            this.rangeMax = class_3532.method_16436(this.aggro, 9.0, 6.0);
            this.touchGap = Math.round(class_3532.method_16439(this.aggro, 50f, 26f));
            this.commitMax = Math.round(class_3532.method_16439(this.aggro, 40f, 60f));
            this.backoffMax = Math.round(class_3532.method_16439(this.aggro, 22f, 10f));
        }

        /** whether the distance lies within the engage band */
        public boolean inBand(double d) { return d >= rangeMin && d <= rangeMax; }
    }

    public static Tuning tuning() { return new Tuning(MahitoModule.CONFIG.mahitoNpcAggro); }

    /** One entry of the per-tick combat menu. */
    public enum Move { NONE, TOUCH, LEGS, DRILL, FLICK, REPEL, WAVE }

    /** A snapshot of the fight for one tick. */
    public static final class View {
        public double d;                 // distance to prey
        public boolean see, ground;
        public int group, stock, active, cap;
        public boolean spirit;           // in spirit form
        public boolean touchReady, legsReady, drillReady, flickReady, repelReady, waveReady;
        /** touch reach */
        public double reach = 2.8;
    }

    /** Picks this tick's move; earlier checks take priority. */
    public static Move pick(View v, TransfigConfig k) {
        // The npcpick break switches off every pick.
        if (MahitoBreak.on("npcpick")) return Move.NONE;
        if (v.spirit) {
            // The 0.2 margin means touch is chosen only when the prey is clearly inside reach.
            if (v.touchReady && v.d <= v.reach - 0.2) return Move.TOUCH;
            // Wave covers the gap between spirit touch reach (less 0.3) and wave range (less 0.5).
            if (v.waveReady && v.see && v.d > k.mhTouchReach + k.mhSpiritReachAdd - 0.3
                    && v.d <= k.mhSpiritWaveRange - 0.5) return Move.WAVE;
            return Move.NONE;
        }
        // a group in range is repelled before a single touch
        if (v.repelReady && v.group >= Math.max(2, k.mahitoNpcRepelGroup)
                && v.stock >= 2 && v.d <= 11) return Move.REPEL;
        if (v.touchReady && v.d <= v.reach - 0.2) return Move.TOUCH;
        // the npcrange break switches off the ranged moves (drill, flick)
        int deswarm = MahitoBreak.on("npcrange") ? 0 : 1;
        // Legs also need touch ready, and the distance must be 4 up to the smaller of 8.5 and dash
        // + 1.5.
        if (v.legsReady && v.touchReady && v.ground && v.see
                && v.d >= 4 && v.d <= Math.min(8.5, k.mhLegsDash + 1.5)) return Move.LEGS;
        if (deswarm != 0 && v.drillReady && v.see
                && v.d >= 5 && v.d <= k.mhDrillRange + 1) return Move.DRILL;
        // Flick needs at least one stocked human and a free slot, with active below cap.
        if (deswarm != 0 && v.flickReady && v.see && v.stock > 0
                && v.active < v.cap && v.d >= 4 && v.d <= 14) return Move.FLICK;
        return Move.NONE;
    }

    /** Enter spirit form once ready and hp has dropped to the threshold. */
    public static boolean wantSpirit(float hpFrac, float at, boolean ready, boolean inSpirit) {
        if (MahitoBreak.on("npcspirit") || inSpirit) return false;
        // The 1e-4 tolerance lets hp sitting exactly at the threshold count despite float
        // rounding.
        return ready && hpFrac <= at + 1e-4f;
    }

    /** Open the domain against a strong, visible foe in range (never with Sukuna present), once
     * per fight and off cooldown (the npcdomain break skips that gate), after enough fight time
     * or at low hp. */
    public static boolean wantDomain(boolean strong, boolean sukunaHere, boolean fired, long sinceFiredTicks,
                                     int readyAfter, int combatTicks, int lastResort,
                                     float hpFrac, float pityAt, double d, double vesselGate, boolean see) {
        // These gates hold even with the npcdomain break on.
        if (!strong || sukunaHere || !see || d > vesselGate) return false;
        // The break skips only the once-per-fight and cooldown checks.
        if (!MahitoBreak.on("npcdomain") && (fired || sinceFiredTicks < readyAfter)) return false;
        return combatTicks >= lastResort || hpFrac <= pityAt + 1e-4f;
    }

    /** Hunt prey within range while above 30% hp, ready and not in spirit form. */
    public static boolean wantHunt(double preyDist, double alertRange, int inRange, float hpFrac,
                                   boolean canStrike, boolean spirit) {
        if (MahitoBreak.on("npchunt")) return false;
        // A negative distance means there is no prey.
        return preyDist >= 0 && preyDist <= alertRange && inRange > 0
                && hpFrac > 0.30f && canStrike && !spirit;
    }

    /** Shrink reactively: against a big hit now, or a nearby foe winding up. */
    public static boolean wantShrink(boolean incoming, boolean charging, double d,
                                     boolean canFire, boolean spirit, boolean shrunk) {
        if (!canFire || spirit || shrunk) return false;
        // A big incoming hit triggers at any distance. A wind-up triggers only within 6 blocks.
        return incoming || (charging && d <= 6);
    }
}
