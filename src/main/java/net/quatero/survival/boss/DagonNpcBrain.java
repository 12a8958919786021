package net.quatero.survival.boss;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import net.quatero.jujutsu.Technique;
import net.minecraft.class_1309;
import net.minecraft.class_3532;

/**
 * Dagon's brain: which move he picks and when.
 *
 * Pure {@code static} functions, values in and values out. The entity goal feeds it
 * numbers and runs whatever move it names.
 */
public final class DagonNpcBrain {
    private DagonNpcBrain() {}

    /**
     * Who is actually fighting. {@link #REAL} is the normal behaviour; {@link #FIST},
     * {@link #KITE} and {@link #IDLE} are alternate controls selected by a JVM system
     * property. Blank or unknown values fall back to {@link #REAL}.
     */
    public enum Control {
        REAL, FIST, KITE, IDLE;

        /**
         * Trims and upper-cases with Locale.ROOT, so " kite " selects KITE whatever the default
         * locale is. valueOf throws IllegalArgumentException on any other name, which falls back
         * to REAL.
         */
        public static Control parse(@org.jetbrains.annotations.Nullable String s) {
            if (s == null || s.isBlank()) return REAL;
            try { return valueOf(s.trim().toUpperCase(java.util.Locale.ROOT)); }
            catch (IllegalArgumentException e) { return REAL; }
        }
    }

    public static Control control() {
        // The property is read again on every call, so changing it at runtime takes effect on the
        // next call.
        return Control.parse(System.getProperty(CONTROL_PROPERTY));
    }

    public static final String CONTROL_PROPERTY = "quatero.dagonNpcControl";

    // ─────────────────────────── Moves ───────────────────────────────────────────

    /**
     * The move set the brain picks from. Each names a slot and whether it fires its
     * {@code alt} variant.
     */
    public enum Move {
        // Stage 0 moves.
        SWARM   (Technique.Slot.SKILL_1, false, 0),
        EEL     (Technique.Slot.SKILL_1, true,  0),
        CRAB    (Technique.Slot.SKILL_2, false, 0),
        FLOAT   (Technique.Slot.SKILL_2, true,  0),
        TORRENT (Technique.Slot.SKILL_3, false, 0),
        SHIELD  (Technique.Slot.SKILL_3, true,  0),
        /**
         * BURST has the same slot and alt flag as SHIELD, so only the enum value tells them apart.
         */
        BURST   (Technique.Slot.SKILL_3, true,  0),
        WAVE    (Technique.Slot.SKILL_4, false, 0),
        // Stage 1 moves.
        SIGN    (Technique.Slot.DOMAIN, false, 1),
        BELLY   (Technique.Slot.DOMAIN, true,  1),
        DEATH_SWARM(Technique.Slot.SKILL_4, false, 1),
        // Open-hand strikes — no slot.
        PUNCH   (null, false, 0),
        KICK    (null, false, 0);

        /** Technique slot this move opens, or null for the open-hand strikes. */
        @org.jetbrains.annotations.Nullable
        public final Technique.Slot slot;
        /** Cast the slot's alt variant. */
        public final boolean alt;
        /** Stage this move belongs to (0 or 1). */
        public final byte stage;

        Move(@org.jetbrains.annotations.Nullable Technique.Slot slot, boolean alt, int stage) {
            this.slot = slot;
            this.alt = alt;
            this.stage = (byte) stage;
        }
    }

    /**
     * Per-move weight. Distance-gated: each move scores only at the range it's meant for, so
     * the strikes own melee and the ranged moves own the rest. Zero keeps a move off the picker.
     */
    public static int weight(Move m, double dist, byte stage, Tuning tn,
                             float hpFrac, float crabAt, boolean domainUsed,
                             float stallMul, float eelReach, float torrentLen) {
        // Once the domain has been used, FLOAT and SHIELD are scaled by stallMul.
        float p2 = domainUsed ? stallMul : 1f;
        // This switch has no default, so adding a Move without a case here stops the build.
        return switch (m) {
            // For example, with torrentLen 12 this scores 6 from 2.5 to 9 blocks, 4 from 9 to 11,
            // and 0 beyond 11.
            case TORRENT -> dist < 2.5 || dist > torrentLen - 1.0f ? 0 : (dist <= 9.0 ? 6 : 4);
            case SWARM  -> dist < 4 || dist > 18 ? 0 : 4;
            case EEL    -> dist < 2.5 || dist > eelReach - 1.0f ? 0 : 3;
            // CRAB has no lower distance bound. With the "brain" break on, the health check is
            // skipped.
            case CRAB   -> (hpFrac <= crabAt || DagonBreak.on("brain")) && dist <= 16 ? 3 : 0;
            // Math.round can zero the weight. A stallMul of 0.5 gives round(1.0) = 1, while 0.2
            // gives round(0.4) = 0 and takes FLOAT off the picker.
            case FLOAT  -> domainUsed && stage >= 1 && dist >= 3
                    ? Math.round(2.0f * p2) : 0;
            // A stallMul of 1 gives round(1.5) = 2, and 0.3 gives round(0.45) = 0.
            case SHIELD -> domainUsed && dist <= 6 ? Math.round(1.5f * p2) : 0;
            // Never chosen by weight.
            case BURST  -> 0;
            case SIGN   -> 0;
            case WAVE   -> 0;
            case BELLY  -> 0;
            case DEATH_SWARM -> 0;
            // Strikes own close range.
            case PUNCH  -> dist <= 3.4 ? Math.max(1, Math.round(5 * tn.meleeMul)) : 0;
            case KICK   -> dist <= 3.2 ? Math.max(1, Math.round(3 * tn.meleeMul)) : 0;
        };
    }

    /**
     * Weighted pick over {@code weights} from a random integer {@code r}. Returns the
     * {@link Move} it lands on, or null when every weight is zero (nothing available
     * this tick). Deterministic given {@code r} — the caller owns the RNG.
     */
    @org.jetbrains.annotations.Nullable
    public static Move pick(int[] weights, int r) {
        int total = 0;
        // Negative weights count as zero here and in the walk below.
        for (int w : weights) total += Math.max(0, w);
        if (total <= 0) return null;
        // floorMod keeps x in [0, total) even for a negative r.
        int x = Math.floorMod(r, total);
        // weights[i] belongs to Move.values()[i], so the array must follow declaration order. For
        // example, weights {2, 0, 3} with r = 4 land on index 2, which is CRAB.
        Move[] moves = Move.values();
        for (int i = 0; i < weights.length; i++) {
            int w = Math.max(0, weights[i]);
            if (x < w) return moves[i];
            x -= w;
        }
        // Not reached: x is below the total, so the loop always returns first.
        return null;
    }

    /** True once the fight has lasted {@code seriousAfterTicks}; zero or less disables it. */
    public static boolean seriousByTime(int fightTicks, int seriousAfterTicks) {
        return seriousAfterTicks > 0 && fightTicks >= seriousAfterTicks;
    }

    /**
     * The domain is wanted from stage 1 on, when it is ready, not used yet (unless the
     * "once" break is on), and the target is at least two blocks inside its radius.
     */
    public static boolean domainWanted(byte stage, boolean ready, boolean domainUsed,
                                       double dist, float rangeBlocks) {
        // For example, a radius of 20 blocks needs the target within 18.
        return stage >= 1 && ready && (!domainUsed || DagonBreak.on("once"))
                && dist <= rangeBlocks - 2.0f;
    }

    public static boolean bellyWanted(int bellyLeft, int swallowedTicks, int cooldownTicks) {
        // A cooldown of zero or less is met at once, as long as bellyLeft is positive.
        return bellyLeft > 0 && swallowedTicks >= cooldownTicks;
    }

    public static boolean deathSwarmWanted(boolean inOwnDomain, int age,
                                           int minAge, boolean deniedByTechnique) {
        return inOwnDomain && age >= minAge && !deniedByTechnique;
    }

    // ─────────────────────────── Aggro ──────────────────────────────────────────

    /**
     * The player he fights: the one still in the fight who dealt the most damage. With the
     * "focus" break on, it is the one who dealt the least (but more than zero).
     */
    @org.jetbrains.annotations.Nullable
    public static java.util.UUID topDamager(Map<java.util.UUID, Float> dealt,
                                            Predicate<java.util.UUID> stillInFight) {
        java.util.UUID best = null;
        // Starting at 0 means only positive totals can win. In focus mode the start is
        // Float.MAX_VALUE, so any positive total beats it.
        float bestTotal = 0f;
        boolean exactFocus = DagonBreak.on("focus");
        if (exactFocus) {
            bestTotal = Float.MAX_VALUE;
        }
        for (var en : dealt.entrySet()) {
            if (!stillInFight.test(en.getKey())) continue;
            // A null total throws on unboxing. A NaN total fails both comparisons and is never
            // picked.
            if (en.getValue() <= 0f) continue;
            // The comparisons are strict, so on a tie the entry met first in the map's iteration
            // order wins.
            boolean betterMeter = exactFocus
                    ? en.getValue() < bestTotal
                    : en.getValue() > bestTotal;
            if (betterMeter) { bestTotal = en.getValue(); best = en.getKey(); }
        }
        return best;
    }

    /** Escape when not already floating, ready, and hit at least {@code need} times in the window. */
    public static boolean escapeWanted(int hitsInWindow, int need, boolean floating,
                                       boolean domainBreakReady) {
        return !floating && domainBreakReady && hitsInWindow >= need;
    }

    /** Raise the shield when it is down and ready, and he is crowded or hit often enough. */
    public static boolean shieldWanted(int foesNear, int crowd, int hitsInWindow,
                                       int need, boolean shieldUp, boolean ready) {
        return !shieldUp && ready && (foesNear >= crowd || hitsInWindow >= need);
    }

    /**
     * Burst the shield once it has been up long enough, and either a foe has been near long
     * enough or the shield has worn below {@code minForBurst}.
     */
    public static boolean burstWanted(boolean shieldUp, int shieldAge, int burstAfterTicks,
                                      int foeNearTicks, int reactTicks, float shieldPct,
                                      float minForBurst) {
        return shieldUp && shieldAge >= burstAfterTicks
                && (foeNearTicks >= reactTicks || shieldPct < minForBurst);
    }

    /**
     * Fire the wave when ready and either enough foes stand in its line, or the target is in
     * the distance band with a clear path.
     */
    public static boolean waveWanted(boolean ready, int lineFoes, int lineNeed,
                                     double dist, float minD, float maxD,
                                     boolean clear) {
        return ready && (lineFoes >= lineNeed
                || (dist >= minD && dist <= maxD && clear));
    }

    /** Wave charge for the given stage, never above {@code maxLines}. */
    public static int waveCharge(byte stage, int minLines, int maxLines) {
        // For example, with minLines 5 and maxLines 35: stage 0 gives 15, stage 1 gives 5 + 30/3 =
        // 15, and higher or negative stages give 5 + 20 = 25.
        return switch (stage) {
            case 0 -> Math.min(maxLines, minLines + 10);
            case 1 -> Math.min(maxLines, minLines + (maxLines - minLines) / 3);
            default -> Math.min(maxLines, minLines + (maxLines - minLines) * 2 / 3);
        };
    }

    /** The foe with the lowest health relative to its max health. */
    @org.jetbrains.annotations.Nullable
    public static class_1309 weakest(Collection<? extends class_1309> foes) {
        class_1309 best = null;
        float bestFrac = Float.MAX_VALUE;
        for (class_1309 f : foes) {
            // The divisor is floored at 1, so a zero max can't divide by zero. Ties keep the first
            // foe, and an empty collection returns null.
            float frac = f.method_6032() / Math.max(1f, f.method_6063());
            if (frac < bestFrac) { bestFrac = frac; best = f; }
        }
        return best;
    }

    /** Entity type paths (in the "quatero" namespace) that count as his kin. */
    public static final java.util.Set<String> KIN = java.util.Set.of("jogo", "hanami", "mahito", "dagon");

    /** Is this entity one of his kin? Keyed on the entity's own type id. */
    public static boolean kin(@org.jetbrains.annotations.Nullable class_1309 e) {
        if (e == null) return false;
        net.minecraft.class_2960 id = net.minecraft.class_7923.field_41177.method_10221(e.method_5864());
        // Both namespace and path must match, so a type named "dagon" in another namespace is not
        // kin.
        return "quatero".equals(id.method_12836()) && KIN.contains(id.method_12832());
    }

    // ─────────────────────────── Pacing ─────────────────────────────────────────

    /**
     * The beat length, in ticks. {@code roll} in [0,1] places it between {@code base}
     * and {@code up}; {@code paceK} is the multiplier (at least 0.1); inside his own
     * domain it is further scaled by {@code domainMul}. Floored at 4 ticks.
     */
    public static int pace(float roll, int base, int up, float paceK,
                           boolean inOwnDomain, float domainMul) {
        // If up is below base, the roll adds nothing. For example, base 20, up 40, roll 0.5 and
        // paceK 1 give 30 ticks; in his domain with domainMul 0.5 that becomes 15.
        float ticks = (base + roll * Math.max(0, up - base)) * Math.max(0.1f, paceK);
        if (inOwnDomain) ticks *= domainMul;
        // domainMul is not clamped; this floor of 4 is the only lower bound.
        return Math.max(4, Math.round(ticks));
    }

    // ─────────────────────────── Tuning ─────────────────────────────────────────

    /**
     * Values baked once from the aggro setting (clamped to [0,1]): a higher aggro gives a
     * closer firing band and stronger strikes.
     */
    public static final class Tuning {
        public final float aggro;
        /** Firing-band floor: from 7 blocks at aggro 0 down to 3.5 at aggro 1. */
        public final double rangeMin;
        /** Firing-band ceiling: from 13 blocks at aggro 0 down to 8 at aggro 1. */
        public final double rangeMax;
        /** Strike weight multiplier (0.5 at aggro 0 … 1.6 at aggro 1). */
        public final float meleeMul;
        /** Retreat limit, never negative. */
        public final int retreatMax;

        public Tuning(float aggroAt, int retreatMax) {
            // Aggro is clamped first, so an aggro of 2 behaves as 1 and -1 behaves as 0.
            this.aggro = class_3532.method_15363(aggroAt, 0f, 1f);
            this.rangeMin = class_3532.method_16436(this.aggro, 7.0, 3.5);
            this.rangeMax = class_3532.method_16436(this.aggro, 13.0, 8.0);
            this.meleeMul = class_3532.method_16439(this.aggro, 0.5f, 1.6f);
            this.retreatMax = Math.max(0, retreatMax);
        }

        /** Is range {@code d} inside the firing band? */
        public boolean inBand(double d) { return d >= rangeMin && d <= rangeMax; }
    }

    public static Tuning  tuning(float aggroAt, int retreatMax) {
        return new Tuning(aggroAt, retreatMax);
    }

    /** The technique's burnout, capped by the NPC limit (never below zero). */
    public static int burnout(int techBurnout, int npcMax) {
        // Only npcMax is floored. A negative techBurnout passes through unchanged. For example, 60
        // against 40 gives 40.
        return Math.min(techBurnout, Math.max(0, npcMax));
    }

    // ─────────────────────────── Lines ──────────────────────────────────────────

    /** Keys of his spoken lines; the LINE_* constants index into it. */
    public static final String[] LINES = {"name", "pride", "contempt", "rage", "cornered", "domain", "death"};
    /**
     * Each index must match its key's position in LINES.
     */
    public static final int LINE_NAME = 0;
    public static final int LINE_PRIDE = 1;
    public static final int LINE_CONTEMPT = 2;
    public static final int LINE_RAGE = 3;
    public static final int LINE_CORNERED = 4;
    public static final int LINE_DOMAIN = 5;
    public static final int LINE_DEATH = 6;
    public static final double SAY_RANGE = 24.0;

    /** Say {@code line} only when enabled, valid, and its bit in {@code saidMask} is not yet set. */
    public static boolean sayNow(boolean on, int saidMask, int line) {
        // << binds tighter than &, so this tests bit 1 << line; line 3 checks the mask bit 8.
        return on && line >= 0 && line < LINES.length && (saidMask & 1 << line) == 0;
    }
}
