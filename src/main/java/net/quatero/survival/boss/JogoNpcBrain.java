package net.quatero.survival.boss;

import java.util.Locale;

import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Decision helpers for the Jogo NPC: move weights, picking, domain and rage checks, pacing.
 */
public final class JogoNpcBrain {
    /**
     * System property that selects the control mode. Its value is matched case-insensitively, and
     * surrounding whitespace is ignored.
     */
    public static final String CONTROL_PROPERTY = "quatero.jogoNpcControl";

    private JogoNpcBrain() {}

    public enum Control {
        REAL, FIST, KITE, IDLE;

        public static Control parse(@Nullable String value) {
            // Null, blank and unknown values all resolve to REAL, so a malformed property never
            // throws.
            if (value == null || value.isBlank()) return REAL;
            try {
                return Control.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return REAL;
            }
        }

        /**
         * Lower-case name. parse() accepts it back because it upper-cases before matching.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Control mode read from the system property; anything unknown resolves to {@link Control#REAL}. */
    public static Control control() {
        return Control.parse(System.getProperty(CONTROL_PROPERTY));
    }

    /**
     * Declaration order matters: pick() maps weight index i to Move.values()[i], so reordering
     * constants changes which move a weight array selects. Moves that share a slot differ by alt.
     */
    public enum Move {
        BUGS(Technique.Slot.SKILL_1, false, 0),
        FLAME(Technique.Slot.SKILL_3, false, 0),
        VENT(Technique.Slot.SKILL_2, false, 0),
        PALM(Technique.Slot.SKILL_1, true, 1),
        CROSS(Technique.Slot.SKILL_2, true, 1),
        LAVA(Technique.Slot.SKILL_3, true, 1),
        RAGE(Technique.Slot.DOMAIN, true, 1),
        /** No technique slot of its own. */
        CRUSH(null, false, 1),
        METEOR(Technique.Slot.SKILL_4, false, 2),
        DOMAIN(Technique.Slot.DOMAIN, false, 2);

        public final @Nullable Technique.Slot slot;
        public final boolean alt;
        /** Lowest boss stage that may use this move. */
        public final byte stage;

        Move(@Nullable Technique.Slot slot, boolean alt, int stage) {
            this.slot = slot;
            this.alt = alt;
            this.stage = (byte) stage;
        }
    }

    /**
     * A move is open from its own stage upward, so stage 2 allows every move.
     */
    public static boolean allowed(Move move, byte stage) {
        return stage >= move.stage;
    }

    /**
     * Values derived from the aggro roll (clamped to 0..1): higher aggro means a closer
     * range band, more crush and palm weight and a longer stand after a hop.
     */
    public static final class Tuning {
        public final float aggro;
        public final double rangeMin;
        public final double rangeMax;
        public final float crushMul;
        public final float palmMul;
        public final int standAfterHop;

        public Tuning(float aggro) {
            this.aggro = class_3532.method_15363(aggro, 0.0F, 1.0F);
            // The band runs from 8..14 at aggro 0 to 4..9 at aggro 1.
            this.rangeMin = class_3532.method_16436(this.aggro, 8.0, 4.0);
            this.rangeMax = class_3532.method_16436(this.aggro, 14.0, 9.0);
            this.crushMul = class_3532.method_16439(this.aggro, 0.4F, 1.8F);
            this.palmMul = class_3532.method_16439(this.aggro, 0.6F, 1.5F);
            // Rounded to whole ticks: 50 at aggro 0, 90 at aggro 1.
            this.standAfterHop = Math.round(class_3532.method_16439(this.aggro, 50.0F, 90.0F));
        }

        public boolean inBand(double distance) {
            return distance >= rangeMin && distance <= rangeMax;
        }
    }

    public static Tuning tuning(float aggro) {
        return new Tuning(aggro);
    }

    /**
     * Pick weight of a move at the given distance; zero when the stage does not allow it or the
     * distance is out of its range. Rage and domain are never picked by weight.
     */
    public static int weight(Move move, double distance, byte stage, Tuning tuning, float flameRange, float palmReach) {
        if (!allowed(move, stage)) return 0;
        return switch (move) {
            case BUGS -> distance >= 3.5 && distance <= 24 ? 3 : 0;
            // The upper bound follows flameRange. With a flameRange below 5 the window is empty
            // and flame never weighs.
            case FLAME -> distance >= 3.5 && distance <= flameRange - 1.5
                    ? (distance <= 9.0 ? 5 : 3) : 0;
            case VENT -> distance >= 3 && distance <= 24 ? 3 : 0;
            // Palm has no lower bound and weighs at least 1 whenever in reach. At palmMul 1.5 the
            // weight is 9.
            case PALM -> distance <= palmReach + 0.2
                    ? Math.max(1, Math.round(6 * tuning.palmMul)) : 0;
            case CROSS -> distance >= 4 && distance <= 20 ? 2 : 0;
            case LAVA -> distance >= 3 && distance <= 18 ? 2 : 0;
            // Over the clamped aggro range this gives 1 (crushMul 0.4 rounds 1.2 down) up to 5
            // (1.8 gives 5.4).
            case CRUSH -> distance >= 3 && distance <= 11
                    ? Math.max(0, Math.round(3 * tuning.crushMul)) : 0;
            case METEOR -> distance >= 3 && distance <= 30 ? 5 : 0;
            case RAGE, DOMAIN -> 0;
        };
    }

    /** Weighted roll over weights indexed like {@link Move#values()}; null when every weight is zero. */
    public static @Nullable Move pick(int[] weights, int roll) {
        int total = 0;
        // Negative weights count as zero, both in the total and in the walk below.
        for (int weight : weights) total += Math.max(0, weight);
        if (total <= 0) return null;
        // floorMod keeps negative rolls inside 0..total-1. The weights array must not be longer
        // than Move.values().
        int slot = Math.floorMod(roll, total);
        Move[] moves = Move.values();
        for (int i = 0; i < weights.length; i++) {
            // Example: weights {3,0,5}, roll 4. The slot drops to 1, stays at 1, then goes to -4,
            // which returns the third move.
            slot -= Math.max(0, weights[i]);
            if (slot < 0) return moves[i];
        }
        return null;
    }

    /**
     * Never against Sukuna and only when ready; before stage 2 only while raging from stage 1 on.
     * The target must be well inside the domain radius.
     */
    public static boolean domainWanted(byte stage, boolean raging, boolean ready,
                                       double distance, float radius, boolean foeIsSukuna) {
        if (foeIsSukuna || !ready) return false;
        // Stage 0 never opens a domain, stage 1 only while raging, and stage 2 and above whenever
        // ready.
        if (stage < 2 && !(raging && stage >= 1)) return false;
        // Example: radius 20 needs the target within 18.
        return distance <= radius - 2;
    }

    public static boolean isSukuna(@Nullable class_1309 entity) {
        if (entity == null) return false;
        // Either the shrine technique or the sukuna entity type counts.
        Technique technique = Techniques.of(entity);
        // Only the path is compared, so any namespace with these paths matches.
        if (technique != null && "shrine".equals(technique.id().method_12832())) return true;
        return "sukuna".equals(class_7923.field_41177.method_10221(entity.method_5864()).method_12832());
    }

    public static boolean rageTrigger(int hitsInWindow, int need, byte stage) {
        return stage >= 1 && hitsInWindow >= need;
    }

    public static int pace(float fraction, int min, int max, float multiplier, boolean raging,
                           float ragePace, boolean inOwnDomain, float domainPace) {
        // A reversed min/max counts as zero span, and the multiplier is floored at 0.1. Example:
        // min 20, max 40, fraction 0.5, multiplier 1 gives 30. Raging with ragePace 0.5 then gives
        // 15.
        float value = (min + fraction * Math.max(0, max - min)) * Math.max(0.1F, multiplier);
        if (raging) value *= ragePace;
        if (inOwnDomain) value *= domainPace;
        // Never below 4, whatever the pace factors.
        return Math.max(4, Math.round(value));
    }

    /** Full technique reach from stage 2 on; before that capped by the hold radius. */
    public static float meteorTargetR(byte stage, float holdR, float techMax) {
        return stage >= 2 ? techMax : Math.min(holdR, techMax);
    }

    /** Technique burnout capped by the NPC maximum (negative maximum counts as zero). */
    public static int burnout(int techBurnout, int npcMax) {
        // A negative NPC maximum yields zero burnout.
        return Math.min(techBurnout, Math.max(0, npcMax));
    }
}
