/*
 * Mutable holder of tuning values for the Ten Shadows technique, read through MegumiModule.CONFIG.
 * Every field is public with a default, covering summon costs, upkeep, HP, per-shikigami combat
 * timings, the diving and garden abilities, Mahoraga's ritual and stats, and wild taming. Taming
 * reads the tame range, time limit, retry delay and HP multipliers, the own-shikigami allowance,
 * tsMahoragaHp, tsRitualMinCe (the CE charged to open a Mahoraga tame, 300 by default) and the
 * Mahoraga grade gate.
 */
package net.quatero.technique.megumi;

public final class TenShadowsConfig {
    public int tsSlots = 2;
    public int tsSlotsGardenBonus = 2;
    public float tsDogCost     = 80f;
    public float tsTotalityCost= 150f;
    public float tsNueCost     = 100f;
    public float tsToadCost    = 50f;
    public float tsSerpentCost  = 120f;
    public float tsElephantCost = 350f;
    public float tsRabbitCost   = 60f;
    public float tsDogUpkeep     = 0.25f;
    public float tsTotalityUpkeep= 0.6f;
    public float tsNueUpkeep     = 0.4f;
    public float tsToadUpkeep    = 0.2f;
    public float tsElephantUpkeep= 1.5f;
    public float tsRabbitUpkeep  = 0.5f;
    public float tsDogHp      = 20f;
    public float tsTotalityHp = 50f;
    public float tsNueHp      = 24f;
    public float tsToadHp     = 30f;
    public float tsSerpentHp  = 40f;
    public float tsElephantHp = 80f;
    public float tsRabbitHp   = 4f;
    public int   tsLossRule = 0;
    /// 24000 ticks = 1 day
    public int   tsBreakTicks = 24000;
    public int   tsBreakShortTicks = 6000;
    public float tsHealPerSec = 0.05f;
    public float tsShikigamiDamageMul = 1.0f;
    public float tsGrowMaxDamage = 1.5f;
    /// multiplier applied to every shikigami's HP
    public float tsShikigamiHpMul = 2.0f;
    public float tsGrowMax = 2.0f;
    public float tsAutoRecallHp = 0.0f;
    public int   tsRecallTicks = 6;
    public double tsLeashRange = 32.0;
    public float tsCastInterruptDamage = 6.0f;
    public float tsDogBite        = 4f;
    public int   tsDogRetreatTicks= 20;
    public int   tsDogBiteEvery   = 20;
    public int   tsDogScentTicks  = 60;
    public float tsTotalityClaw   = 8f;
    public int   tsTotalityClawEvery = 30;
    public int   tsTotalityPounceCrouch    = 8;
    public int   tsTotalityPounceCooldown  = 80;
    public double tsTotalityPounceMin      = 6;
    public double tsTotalityPounceMax      = 10;

    public float tsNueDive        = 5f;
    public float tsWetMul         = 1.5f;
    public int   tsNueDiveEvery   = 60;
    public int   tsNueFold        = 10;
    public int   tsNueStagger     = 8;
    public int   tsNueRescueCooldown = 200;
    public double tsNueHover      = 8;
    public double tsNueRescueFall = 4;
    public float tsToadTongue       = 2f;
    public int   tsToadTongueEvery  = 60;
    public int   tsToadCharge       = 8;
    public int   tsToadRoot         = 20;
    public int   tsToadRescueCooldown = 200;
    public double tsToadRange        = 10;
    public double tsToadPull         = 4;
    public double tsToadRescuePull   = 5;
    public float tsToadRescueHp      = 0.3f;
    public float tsSerpentBite     = 8f;
    public float tsSerpentFree     = 12f;
    public int   tsSerpentRing     = 12;
    public int   tsSerpentHold     = 40;
    public int   tsSerpentCooldown = 200;
    public double tsSerpentRange   = 24;
    public float tsElephantDrop        = 16f;
    public float tsElephantWaterDamage = 0.5f;
    public double tsElephantRadius     = 2.5;
    public double tsElephantHeight     = 6;
    public double tsElephantPush           = 0.35;
    public double tsElephantSprayRange     = 9;
    public int   tsElephantShadowTicks   = 30;
    public int   tsElephantWaterTicks    = 160;
    public int   tsElephantCooldown      = 400;

    public int tsWetTicks            = 160;
    public int tsRabbitTicks      = 160; // ~8s
    public int tsRabbitLoseTicks  = 40;
    public int tsRabbitCooldown   = 240;
    public double tsRabbitRadius    = 5;
    public float tsDiveCePerTick    = 5f;
    public float tsDiveMinCe        = 50f;
    public float tsDiveAmbushMul    = 1.5f;
    public float tsDiveSpeedMul     = 0.25f;
    public int   tsDiveHoldTicks    = 6;
    public int   tsDiveMaxTicks     = 200;
    public int   tsDiveCooldown     = 60;
    public int   tsDiveEmergeTicks = 8;
    public int   tsDiveAmbushTicks = 20;
    public double tsDiveRange       = 12;
    public int   tsStorageSlots       = 9;
    public float tsStorageSlowPerSlot = 0.03f;
    public float tsGardenCost        = 400f;
    public float tsGardenUpkeep      = 3f;
    public float tsGardenMinCe       = 30f;
    public double tsGardenRadius     = 16;
    /// 30s
    public int   tsGardenMaxTicks    = 600;
    public int   tsGardenBurnout     = 1200;
    public int   tsGardenLeaveTicks = 20;
    public float tsGardenSlowNoCe   = 0.4f;
    public float tsGardenSlowCe     = 0.15f;
    public float tsGardenCeDrain    = 1.0f;
    public float tsGardenCeThreshold = 100f;
    public float tsGardenOwnerSpeed = 0.2f;
    public int   tsGardenStillTicks = 40;
    public int   tsGardenSinkWarn   = 20;
    public int   tsGardenSinkTicks  = 20;
    public float tsGardenDamageMul  = 1.2f;
    public float tsGardenCostMul    = 0.5f;
    public float tsGardenDecoyMin   = 6f;

    public float tsCloneHp      = 10f;
    public float tsCloneDamage  = 3f;

    /* ---------- Mahoraga ---------- */
    public float tsRitualMinCe        = 300f;
    public double tsRitualRange       = 48;
    public double tsRitualJoinRange   = 24;
    public int   tsRitualCooldown     = 12000;
    public int   tsRitualMaxTicks     = 3600;
    public int   tsRitualBurnout      = 3600;
    public int   tsRitualWakeTicks    = 40;
    public int   tsRitualCancelWait  = 100;
    public boolean tsRitualFatal      = true;
    /**
     * A Mahoraga tame fight uses this value times tsTameHpMul as its maximum health, ignoring
     * tsShikigamiHpMul.
     */
    public float tsMahoragaHp         = 800f;
    public float tsMahoragaArmor      = 8f;
    public float tsMahoragaToughness  = 4f;
    public float tsMahoragaPunch      = 14f;
    public float tsMahoragaSword      = 18f;
    public float tsMahoragaLeap       = 8f;
    public float tsMahoragaUndeadMul  = 1.5f;
    public double tsMahoragaSpeed     = 0.34;
    public double tsMahoragaKnock     = 2.5;
    public int   tsAdaptTurnTicks     = 60;
    public int   tsAdaptHitBonus      = 6;
    public int   tsAdaptWindow        = 40;
    public boolean tsAdaptResetOnSwitch = true;
    public boolean megumiStartAllTamed = false;
    /**
     * Matched case-insensitively against grade4, grade3, grade2, grade1 and special. An empty
     * value or "none" disables the gate, and an unrecognised value also lets every caster pass.
     */
    public String megumiMahoragaTameGrade = "special"; // minimum grade to tame Mahoraga
    // ---- wild taming ----
    public double tsTameRange         = 32;
    /**
     * Counted by the trial's own tick counter, which rises once per serverTick call.
     */
    public int   tsTameMaxTicks       = 3600;    // ~3min
    /**
     * Added to the current world time to set the earliest next attempt. It is written only when a
     * failed or voided trial can still find its caster.
     */
    public int   tsTameRetryTicks     = 200;     // cooldown after a failed or voided tame
    public int   tsTameConfirmTicks   = 60;
    /**
     * Applies to both basic beasts and Mahoraga in a tame trial.
     */
    public float tsTameHpMul          = 1.0f;    // HP multiplier for the wild beast
    /// whether the caster's own tamed shikigami may hit the wild beast without voiding the tame
    public boolean tsTameAllowOwnShikigami = true;
    public float tsMahoragaShikiCost     = 300f;
    public float tsMahoragaShikiUpkeep   = 1.5f;
    public float tsMahoragaShikiDrain    = 1.5f;
    public int   tsMahoragaShikiCooldown = 12000; // ~10min
    public int   tsMahoragaShikiBreakTicks = 168000;
}
