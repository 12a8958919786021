package net.quatero.technique.blood;

import java.util.Set;

/**
 * Pure blood-technique formulas with no state of their own.
 *
 * Faults can be switched on for testing through the system property {@code quatero.bloodBreak},
 * a comma-separated set of keys checked with {@code broken(key)}; {@code all} enables every one.
 */
public final class Blood {
    private Blood() {}

    /* ── fault switches ───────────────────────────────────────────────────────── */

    private static final java.util.Set<String> BREAK =
            Set.copyOf(java.util.Arrays.asList(System.getProperty("quatero.bloodBreak", "").split(",")));

    /**
     * The key set is fixed when the class loads. A key listed twice in the property counts once.
     */
    public static boolean broken(String k) { return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(k)); }

    /* ── cost payment ─────────────────────────────────────────────────────────── */

    /**
     * Result of splitting a cost: blood taken from the external and body pools, plus the
     * health or CE paid for any remainder.
     */
    public record Pay(boolean ok, float fromE, float fromB, float hp, float ce) {}

    /**
     * External blood is used first, then body blood. CHOSO pays the remainder in CE, and every
     * other kind pays it in health. For example, cost 10 with e 4 and b 3 leaves 3; at hpPer 2
     * that needs 6 health. A negative pool counts as empty. A failed Pay has every amount at zero.
     */
    public static Pay split(float cost,
                            float e, float b,          // what the two pools hold
                            int userKind,              // 0 KAMO (pays the rest in health) 1 CHOSO (pays the rest in CE)
                            float hpF, float hpPer, float hpFloor,
                            float ce, float cePer) {
        if (cost <= 0) return new Pay(true, 0, 0, 0, 0);
        float fromE, fromB, left;
        if (broken("order")) {
            // broken: body blood first, then external
            fromB = Math.min(Math.max(0, b), cost);
            fromE = Math.min(Math.max(0, e), cost - fromB);
            left = cost - fromB - fromE;
        } else {
            fromE = Math.min(Math.max(0, e), cost);
            left = cost - fromE;
            fromB = Math.min(Math.max(0, b), left);
            left -= fromB;
        }
        // A remainder within 1e-4 counts as fully covered by blood.
        if (left <= 1e-4f) return new Pay(true, fromE, fromB, 0, 0);
        if (userKind == CHOSO) {
            // the rest is paid in CE; not enough CE = cannot cast
            float needCe = left * cePer;
            return ce + 1e-4f >= needCe ? new Pay(true, fromE, fromB, 0, needCe) : new Pay(false, 0, 0, 0, 0);
        }
        float needHp = left * hpPer;
        // Health may end exactly at the floor.
        if (hpF - needHp < (broken("floor") ? -100 : hpFloor) - 1e-4f) return new Pay(false, 0, 0, 0, 0);
        return new Pay(true, fromE, fromB, needHp, 0);
    }
    public static final int KAMO = 0, CHOSO = 1;

    /* ── anaemia levels ───────────────────────────────────────────────────────── */

    public static final int NORMAL = 0, LIGHT = 1, HEAVY = 2, EMPTY = 3; // ordered: higher is worse

    /**
     * Anaemia level for the held blood. Getting worse applies at once; recovering to a better
     * level than {@code prevHysteresis} needs the level's threshold plus {@code gap}.
     * CHOSO users always stay NORMAL.
     *
     * @param light LIGHT threshold;  @param heavy HEAVY threshold.
     */
    public static int anemia(float held, int prevHysteresis, int kind,
                             float light, float heavy, float gap) {
        // Held at or below zero is EMPTY whatever the previous level.
        if (kind == CHOSO && !broken("choso")) return NORMAL;
        if (held <= 0) return EMPTY;
        int level = held < heavy ? HEAVY : held < light ? LIGHT : NORMAL;
        if (level < prevHysteresis && !broken("hyst")) {
            if (prevHysteresis == EMPTY) {
                // EMPTY recovers to whatever level the held blood supports
                return held < heavy ? HEAVY : held < light ? LIGHT : NORMAL;
            }
            // Example with light 40, heavy 20 and gap 5, from HEAVY: 24 stays HEAVY, 25 becomes
            // LIGHT, 45 becomes NORMAL.
            if (prevHysteresis == HEAVY) return held >= heavy + gap ? (held >= light + gap ? NORMAL : LIGHT) : HEAVY;
            if (prevHysteresis == LIGHT) return held >= light + gap ? NORMAL : LIGHT;
            return level;
        }
        return level;
    }

    /* ── charge → q ───────────────────────────────────────────────────────────── */

    public static float q(float charge, int qmin, int qmax, float cap) {
        // The divisor is at least 1, so qmax at or below qmin can't divide by zero. For example,
        // qmin 10, qmax 30 and charge 20 give 0.5. The result always lies between 0 and min(1,
        // cap).
        float v = (charge - qmin) / Math.max(1f, qmax - qmin);
        return Math.max(0f, Math.min(Math.min(1f, cap), v));
    }

    /* ── Senuzuri ─────────────────────────────────────────────────────────────── */

    /** Damage grows linearly with q. */
    public static float senketsuDamage(float q, float base, float bonus) { return base + bonus * q; }

    /** Blood cost grows linearly with q. */
    public static float senketsuBlood(float q, float base, float per) { return base + per * q; }

    /** Number of targets struck: 1 to 3, rising with q. */
    public static int pierce(float q) {
        // q 0 gives 1 target, 0.5 gives 2, and 1 gives 3.
        if (broken("pierce")) return 1;
        // epsilon guards against float error just below a whole step
        return 1 + (int) Math.floor(2 * Math.min(1f, Math.max(0f, q)) + 1e-4f);
    }

    public static float pierceDamage(float qDamage, float mul, int targetIndex) {
        // Index 0 takes full damage. With mul 0.7 the second target takes 0.7 and the third 0.49.
        return qDamage * (float) Math.pow(mul, targetIndex);
    }

    /* ── regeneration ─────────────────────────────────────────────────────────── */

    /** Regen rate: CHOSO always regenerates, KAMO only out of combat. */
    public static float regen(int kind, boolean inCombat, float kamoRate, float chosoRate) {
        return kind == CHOSO ? chosoRate : (inCombat ? 0f : kamoRate);
    }

    /* ── stain, poison, pellets ───────────────────────────────────────────────── */

    /** Blood left staining the ground. */
    public static float stain(float amount, float share) { return Math.max(0f, amount * share); }

    /** Poison damage for the given stacks, capped. */
    public static float poison(int stacks, int cap, float perStack) {
        // Stacks are clamped between 0 and cap. For example, 7 stacks with cap 5 and perStack 2
        // give 10.
        return Math.max(0, Math.min(cap, stacks)) * perStack;
    }

    /** Pellet damage, scaled by {@code farMul} beyond {@code nearStart}. */
    public static float novaPellet(double dist, float base, float nearStart, float farMul) {
        // Exactly nearStart still counts as near.
        return dist > nearStart ? base * farMul : base;
    }

    /* ── external pool ────────────────────────────────────────────────────────── */

    /** Decay of the external pool: wetDecay in water, otherwise decay once unused for delay. */
    public static float externalDecay(long sinceUse, boolean wet, int delay, float decay, float wetDecay) {
        // Water decay ignores the unused delay.
        if (wet) return wetDecay;
        if (sinceUse < delay) return 0f;
        return decay;
    }
}
