/*
 * Holds the curse tools' tunable numbers in one shared mutable instance, C, which the static
 * helpers read on every call, so replacing C or its arrays takes effect right away. lockFor and
 * tierMul both turn a 1-based tier into an array index clamped to the array's ends.
 */
package net.quatero.survival.tool;

import net.quatero.survival.mission.Grade;

/** The curse tools' tunable numbers. */
public final class ToolConfig {
    public static ToolConfig C = new ToolConfig();

    public int toolBlockDamage = 2;

    public boolean enabled = true;
    public float dropMul = 1.0f;
    public float missionAddMul = 0.5f;
    public float bossPartFirst = 1.0f;
    public float bossPartAgain = 0.3f;
    public boolean summonKills = true;

    public float variance = 0.10f;
    /**
     * Indexed by tier − 1 through lockFor.
     */
    public int[] gradeLock = {0, 3, 5};
    public float carePerLevel = 0.04f;
    public long[] carePrice = {20_000L, 40_000L, 80_000L, 160_000L, 320_000L};
    /** Per-tier price multipliers. */
    public float[] tierPriceMul = {1.0f, 2.5f, 10.0f};
    public long rerollPrice = 50_000L;
    public int rerollShards = 1;
    public long repairPrice = 10_000L;
    public long repairMin = 1_000L;
    public int nailCount = 16;
    public long nailPrice = 1_600L;

    public float[] missionToolChance = {0.030f, 0.030f, 0.050f, 0.050f, 0.070f, 0.070f, 0.100f};
    public int retrieveShards = 1;
    public float shardChanceHigh = 0.15f;

    public float speedExp = 0.5f;
    public float pvpSoulBypass = 0.5f;
    public int sealTicks = 40, sealTicksPvp = 30;
    public int ropeSealTicks = 30, ropeSealTicksPvp = 20;

    /**
     * Tier 5 with three entries reads index 2, and tier 0 reads index 0; a null or empty array
     * gives lock 0.
     */
    public static int lockFor(int tier) {
        if (C.gradeLock == null || C.gradeLock.length == 0) return 0;
        return Grade.clamp(C.gradeLock[Math.max(0, Math.min(tier - 1, C.gradeLock.length - 1))]);
    }

    /** The price multiplier for a tier; out-of-range tiers clamp to the nearest configured
     *  value. Never negative. */
    public static float tierMul(int tier) {
        // A null or empty array gives a neutral multiplier of 1; for example, tier 3 reads 10.0,
        // and tier 7 also reads the last entry.
        if (C.tierPriceMul == null || C.tierPriceMul.length == 0) return 1f;
        return Math.max(0f, C.tierPriceMul[Math.max(0, Math.min(tier - 1, C.tierPriceMul.length - 1))]);
    }
}
