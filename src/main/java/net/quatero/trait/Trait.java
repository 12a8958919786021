package net.quatero.trait;

import org.jetbrains.annotations.Nullable;

/**
 * The trait pool. {@link #technique} {@code null} = a body-trait, valid for anyone;
 * an id = a shade of that technique, only valid for a caster who has it.
 */
public enum Trait {
    // ── Body-traits (valid for any caster) ────
    BOTTOMLESS("bottomless", null),
    VESSEL("vessel", null),
    // ── Technique-shades (valid ONLY for the technique that names them) ────────
    SIX_EYES("six_eyes", "quatero:limitless"),
    DEATH_PAINTING("death_painting", "quatero:blood_manipulation"),
    /**
     * With technique null, fits() lets any caster take this and the traits below.
     */
    BLACK_SPARK("black_spark", null),
    SOUL("soul", null),
    RASP("rasp", null),
    LIGHTNING("lightning", null);

    public final String id;
    @Nullable public final String technique;

    Trait(String id, @Nullable String technique) { this.id = id; this.technique = technique; }
    public String key() { return "trait.quatero." + id; }

    /** A trait that can only be innate, never rolled by weight. */
    public boolean innateOnly() { return this == SIX_EYES; }

    /** Can a caster who has {@code tech} roll or receive this trait? */
    public boolean fits(@Nullable String tech) {
        // A shade never fits a caster whose technique is null.
        return technique == null || technique.equals(tech);
    }

    @Nullable
    public static Trait byId(@Nullable String id) {
        if (id == null) return null;
        // ROOT keeps the lower-casing independent of the default locale, so "SIX_EYES" matches
        // everywhere.
        String s = id.toLowerCase(java.util.Locale.ROOT);
        for (var t : values()) if (t.id.equals(s)) return t;
        return null;
    }
}
