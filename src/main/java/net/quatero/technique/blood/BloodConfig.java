/*
 * Holds every Blood Manipulation tunable as a public mutable field with its default value. There
 * is no logic here: code reads the values straight from the fields, as the disc and bullet
 * entities do through BloodModule.CONFIG. Tick counts are written as seconds times 20, the game's
 * tick rate, so 30 * 20 is 600 ticks, or 30 seconds. The arrays are plain object references, so
 * changing one element changes it for every reader of this instance.
 */
package net.quatero.technique.blood;

import net.quatero.QuateroConfig;

/**
 * All tunables of Blood Manipulation.
 */
public final class BloodConfig {

    // ---- general ----
    public int bloodBlockDamage = 1;
    public float bloodMax = 100f;
    /**
     * Upper bound on the external pool. A caught disc adds discReturnBlood but never pushes
     * external past this, so 49 + 2 stops at 50.
     */
    public float externalMax = 50f;
    public boolean bloodRainLock = true;
    /**
     * 600 ticks, or 30 seconds at 20 ticks a second.
     */
    public int externalDecayDelay = 30 * 20;
    public float externalDecay = 1f;
    public float externalDecayWet = 3f;
    public float regenKamo = 0.5f;
    public float regenChoso = 3f;
    public float regenChosoCe = 4f;
    public float regenHungerExhaust = 0.6f;
    public float regenChosoMinCe = 50f;
    public float anemiaLight = 35f;
    public float anemiaHeavy = 15f;
    public float anemiaHysteresis = 3f;
    public float[] anemiaSpeed = { 0.10f, 0.25f };
    public float anemiaCeRegen = 0.85f;
    public float hpPerBlood = 0.20f;
    public float hpFloor = 1f;
    public float chosoCePerBlood = 6f;
    public float packFill = 25f;
    public float packFillMinBlood = 45f;
    public int packFillTicks = 20;
    public int packOpenTicks = 8;
    public int packStack = 4;
    public float produceKamo = 3f;
    public float produceKamoCe = 12f;
    public float produceChoso = 15f;
    public float produceChosoCe = 4f;
    public float produceSlowKamo = 0.4f;
    public float produceSlowChoso = 0.7f;
    public float produceInterruptKamo = 6f;
    public float produceInterruptChoso = 10f;
    public int zTapTicks = 6;
    public float stainShare = 0.5f;
    public int stainMax = 32;
    public int stainWorldMax = 512;
    /**
     * 600 ticks (30 s). The fade and wash values below are 2400 ticks (120 s) and 60 ticks (3 s).
     */
    public int stainDryTicks = 30 * 20;
    public int stainFadeTicks = 120 * 20;
    public int stainWashTicks = 3 * 20;
    public float recoverRadius = 10f;
    public float recoverCost = 10f;
    public int recoverTicks = 20;
    public int recoverCooldown = 60;
    public float wetChargeMul = 0.6f;
    public float waterTargetMul = 0.7f;
    public float waterPopRadius = 2f;
    // Senketsu
    public int senketsuMinTicks = 6;
    public int senketsuMaxTicks = 24;
    public int senketsuCooldown = 24;
    public int senketsuRecover = 6;
    public float senketsuCe = 40f;
    public float senketsuBlood = 5f;
    public float senketsuBloodPerQ = 7f;
    public float senketsuBase = 6f;
    public float senketsuPerQ = 8f;
    public float senketsuRange = 48f;
    public float senketsuPierceMul = 0.8f;
    public float senketsuGuard = 0.35f;
    public float senketsuInterrupt = 5f;
    public float senketsuCapBelowGrade2 = 0.5f;
    public float senketsuKnock = 0.3f;
    public float chosoChargeMul = 1.25f;
    public float leftoverCe = 20f;
    public int leftoverTicks = 40;
    // Ricochets & Meteorites
    public float ricochetRange = 24f;
    public float ricochetCone = 30f;
    public float ricochetSpeed = 2.5f;
    public float ricochetMul = 0.6f;
    public float meteoriteCe = 20f;
    public float meteoriteBlood = 4f;
    /**
     * Damage per bullet hit. While Blood.broken("meteor") holds, a hit deals 0.01 instead.
     */
    public float meteoriteDamage = 4f;
    /**
     * Blocks per tick: the bullet's velocity is its normalised direction times this value.
     */
    public float meteoriteSpeed = 3f;
    /**
     * The bullet turns this into a flight cap of range / speed ticks, with speed floored at 0.5
     * and the cap floored at 4. With the defaults, 32 / 3 ≈ 10.67, so the bullet crumbles on its
     * 11th counted server tick.
     */
    public float meteoriteRange = 32f;
    public int meteoriteCount = 3;
    public int meteoriteCooldown = 14;
    // Disc
    public float discCe = 35f;
    /**
     * A disc that runs into a solid block leaves a stain of a quarter of this, 2 by default.
     */
    public float discBlood = 8f;
    /**
     * Damage per disc cut; the same target can take it once on the out leg and once on the return
     * leg.
     */
    public float discDamage = 5f;
    public float discRange = 14f;
    /**
     * Sets how many ticks each disc leg lasts: ceil(distance / speed), at least 6, with the
     * distance floored at 2. A target 10 blocks away gives ceil(8.33) = 9 ticks per leg.
     */
    public float discSpeed = 1.2f;
    /**
     * Refunded into the external pool when the owner catches the disc, unless Blood.broken("disc")
     * holds.
     */
    public float discReturnBlood = 2f;
    public int discLife = 40;
    public int discCooldown = 40;
    // Bind
    public float bindCe = 50f;
    public float bindBlood = 10f;
    public float bindDamage = 2f;
    public float bindRadius = 2.5f;
    public float bindSpeed = 1.8f;
    public float bindRange = 16f;
    public int[] bindTicks = {24, 30, 16, 10};
    public int bindDodgeCut = 8;
    public int bindImmune = 60;
    public int bindCooldown = 100;
    public int bindTighten = 6;
    public float novaCe = 120f;
    public float novaBlood = 20f;
    public float novaDamage = 1.8f;
    public float novaRange = 10f;
    public float novaFar = 6f;
    public float novaFarMul = 0.5f;
    public float novaOrbitRadius = 1.6f;
    public int novaOrbs = 5;
    public int novaPellets = 6;
    public int novaArmMin = 8;
    public int novaArmMax = 40;
    public int novaCooldown = 160;
    public int novaFeintTicks = 8;
    public float edgeCe = 50f;
    public float edgeBlood = 10f;
    public float edgeDamage = 2.5f;
    public float edgeBloodPerSec = 1f;
    /**
     * 240 ticks, 12 seconds.
     */
    public int edgeTicks = 12 * 20;
    public int edgeCooldown = 200;
    public int edgeWind = 6;
    public float scaleCe = 30f;
    public float scaleBloodPerSec = 1.5f;
    public float scaleSpeed = 0.25f;
    public float scaleMelee = 2f;
    public float scaleDodgeMul = 0.7f;
    public float scaleChosoMul = 0.6f;
    public int scaleCooldown = 20;
    public float stackCe = 80f;
    public float stackBlood = 10f;
    public float stackBloodPerSec = 4f;
    public float stackSpeed = 0.45f;
    public float stackMelee = 4f;
    public float stackDodgeMul = 0.5f;
    public float stackRecoilSpeed = -0.4f;
    /**
     * 160 ticks. The stack cooldown below is 300 ticks and the poison duration 120 ticks.
     */
    public int stackTicks = 8 * 20;
    public int stackRecoil = 40;
    public int stackRecoilChoso = 20;
    public int stackCooldown = 15 * 20;
    public int stackWind = 6;
    public float poisonPerStack = 0.25f;
    public int poisonTicks = 6 * 20;
    public int poisonMax = 4;
    public int poisonBreathStacks = 3;
    public int poisonInterruptEvery = 200;
    public boolean poisonKamoCursesOnly = true;
    public String bloodChosoUnlock = "grade1";
    public boolean bloodChosoAutoSwitch = true;
    public boolean bloodFaceMark = true;
    public int bloodBlocksPerTick = 32;
    public int senketsuBlocksMax = 6;
    public int senketsuSoftMax = 2;
    public float castInterruptDamage = 5f;
    // Choso NPC
    public QuateroConfig.CombatProfile chosoNpcStats = new QuateroConfig.CombatProfile(500f, 9f, 6f, 3f, 0.4f, 0.33f,
            0.42f, 0.55f, 0.8f, 0.12f, 0.28f);
    public float chosoNpcCeMax = 2000f;
    public float chosoNpcAggro = 0.3f;
    public float chosoNpcDamageMul = 1f;
    public float chosoNpcBloodMax = 200f;
    public float chosoNpcBloodRegen = 2.5f;
    public float chosoNpcProduceBelow = 0.30f;
    public float chosoNpcProduceUntil = 0.75f;
    public float chosoNpcProduceRange = 8f;
    public float chosoNpcThrift = 0.35f;
    public int chosoNpcGroup = 3;
    public float chosoNpcFeintRange = 3.2f;
    public float chosoNpcFeintChance = 0.6f;
    public float chosoNpcStackHp = 0.5f;
    public int chosoNpcMeleeTicks = 30;
    public float chosoNpcStrongHp = 100f;
    public int chosoNpcBindGap = 240;
    public boolean chosoNpcLines = true;
}
