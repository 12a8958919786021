package net.quatero.trait;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tunable numbers for the trait system.
 */
public final class TraitConfig {

    /**
     * Saved with the config. Nothing in this class reads it.
     */
    public int configVersion = 1;
    public boolean enabled = true;

    /** Chance at birth that a new caster is given a trait. */
    public float birthChance = 0.30f;

    /** Birth weights per id; {@link Trait#SIX_EYES} is never rolled. */
    public Map<String, Integer> weights = defaultWeights();

    /** Cap on how many traits a caster can carry. */
    public int maxTraits = 2;

    /** Also roll once for existing casters. */
    public boolean retroBirthRoll = true;

    // ── Six Eyes ───────────────────────────────────────────────────────────────
    public boolean sixEyesGuaranteed = true;
    /** When {@code true}, Limitless requires {@link Trait#SIX_EYES}. */
    public boolean limitlessNeedsSixEyes = false;
    public float sixEyesCostMul = 0.25f;
    /** Max aim range to resolve a target's read. */
    public float sixEyesReadRange = 24f;
    public float sixEyesOtherChance = 0.01f;
    public float sixEyesOtherCostMul = 0.5f;
    /** Base CE of a curse, indexed by its grade's ordinal. */
    public float[] sixEyesCurseCe = {
            20.0F, 50.0F, 150.0F, 300.0F,
            500.0F, 800.0F, 1200.0F, 2000.0F};
    /** Per-entity ± spread on a curse's estimated CE. 0 = exactly the base. */
    public float sixEyesCurseCeSpread = 0.2f;
    // ── Bottomless ─────────────────────────────────────────────────────────────
    public float bottomlessCapMul = 3.0f;
    public float bottomlessRegenMul = 1.2f;
    // ── Black spark ────────────────────────────────────────────────────────────
    public float blackSparkMul = 2.0f;
    // ── Soul ───────────────────────────────────────────────────────────────────
    public float soulArmorBypass = 0.25f;
    public float soulVsCurseMul = 1.15f;
    // ── Rasp ───────────────────────────────────────────────────────────────────
    public float raspSlowMul = 0.80f;
    public int raspSlowTicks = 20;
    public int raspSealTicks = 6;
    public int raspSealCooldown = 60;
    // ── Lightning ──────────────────────────────────────────────────────────────
    public float lightningDamage = 1.0f;
    public float lightningSlowMul = 0.85f;
    public int lightningSlowTicks = 8;
    public int lightningCooldown = 10;

    // ── Missions ───────────────────────────────────────────────────────────────
    public int missionGrade = 5;
    /**
     * A probability from 0 to 1.
     */
    public float missionChance = 0.15f;

    /**
     * Insertion order is kept and SIX_EYES is absent. The weights sum to 113.
     */
    public static Map<String, Integer> defaultWeights() {
        var m = new LinkedHashMap<String, Integer>();
        m.put(Trait.BOTTOMLESS.id, 10);
        m.put(Trait.VESSEL.id, 22);
        m.put(Trait.DEATH_PAINTING.id, 18);
        m.put(Trait.BLACK_SPARK.id, 12);
        m.put(Trait.SOUL.id, 15);
        m.put(Trait.RASP.id, 18);
        m.put(Trait.LIGHTNING.id, 18);
        return m;
    }

    public int weight(Trait t) {
        // Checked first, so even a configured six_eyes weight is ignored.
        if (t.innateOnly()) return 0;   // innate-only traits are never rolled
        Integer w = weights == null ? null : weights.get(t.id);
        // Covers a null map and ids missing from it. Each call builds a fresh default map.
        if (w == null) w = defaultWeights().getOrDefault(t.id, 0);
        // A negative weight counts as 0.
        return Math.max(0, w);
    }
}
