package net.quatero.domain;

/**
 * Registry of modifiers that scale how much of a sure-hit lands on a victim.
 * The registry is a copy-on-write list, so registration may be concurrent.
 */
public final class SureHit {

    private SureHit() {}

    /** What is landing. */
    public enum Kind {
        SLASH,
        PARALYSIS,
        INFO,
        HEAT,
        SWARM,
        SOUL,
        BLADE,
        PRESSURE
    }

    /** Protection factor on what lands: 1 untouched, 0 nullified. */
    public interface Modifier {
        float scale(net.minecraft.class_1309 victim, Kind kind, @org.jetbrains.annotations.Nullable net.minecraft.class_1309 caster);
    }

    /**
     * Iteration runs over a snapshot, so a register during lands does not disturb the loop.
     */
    private static final java.util.List<Modifier> MODIFIERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void register(Modifier m) { MODIFIERS.add(m); }

    /**
     * How much of a landing survives: the smallest factor over all modifiers, never above 1
     * and never below 0. NaN factors are skipped.
     */
    public static float lands(net.minecraft.class_1309 victim, Kind kind,
                              @org.jetbrains.annotations.Nullable net.minecraft.class_1309 caster) {
        // With no modifiers, everything lands (1).
        float kept = 1f;
        for (Modifier m : MODIFIERS) {
            float f = m.scale(victim, kind, caster);
            // f != f holds only for NaN.
            if (f != f) continue; // NaN: skipped
            // Factors above 1 cannot raise the result, since it starts at 1. Example: 0.7, -0.2,
            // 1.5 gives 0.7, then 0, then 0.
            kept = Math.min(kept, Math.max(0f, f)); // negative clamps to nullity, never inverts
        }
        return kept;
    }

    public static int size() { return MODIFIERS.size(); }
}
