package net.quatero.survival.tool;

import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/**
 * The affixes a tool can roll, each with the range its value is rolled in.
 */
public enum Affix {
    /**
     * Two-decimal values shown as whole percents, except LEECH, which is a flat amount.
     */
    SHARP("sharp", 0.04f, 0.08f),
    FLOW("flow", 0.08f, 0.15f),
    LEECH("leech", 2f, 4f),
    HEAVY("heavy", 0.3f, 0.6f),
    SWIFT("swift", 0.05f, 0.10f),
    STURDY("sturdy", 0.25f, 0.5f);

    public final String key;
    public final float lo, hi;

    Affix(String key, float lo, float hi) {
        this.key = key;
        this.lo = lo;
        this.hi = hi;
    }

    @Nullable public static Affix byKey(String k) {
        for (Affix a : values()) if (a.key.equals(k)) return a;
        return null;
    }

    /** A random affix type, uniform. */
    public static Affix roll(class_5819 r) {
        return values()[r.method_43048(values().length)];
    }

    public float rollValue(class_5819 r) {
        // lo plus a fraction of the span, rounded to two decimals. For example, SHARP at fraction
        // 0.5 gives 0.04 + 0.04 * 0.5 = 0.06.
        float v = lo + (hi - lo) * r.method_43057();
        return Math.round(v * 100f) / 100f;
    }

    /** "8" for a 0.08 value shown as %, "3" for a 3.0 flat value. */
    public String shown(float v) {
        // LEECH is the only flat affix. Every other value is a fraction shown as a whole percent,
        // so 0.15 shows "15".
        return this == LEECH ? String.valueOf(Math.round(v)) : String.valueOf(Math.round(v * 100));
    }
}
