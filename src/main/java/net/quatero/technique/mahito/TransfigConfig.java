/*
 * Holds the balance numbers for Transfiguration as public mutable fields that the shown readers
 * fetch through MahitoModule.CONFIG at each use, so an edit takes effect on the next read. Reshape
 * takes its cost per HP, big-hit thresholds, disorder timing, CE floor and healing spread from
 * here, and uses the mahitoNpc variant when the entity is a MahitoEntity. Soul reads the wound and
 * distortion timings, and RepelEntity reads the wall duration every tick. No field is checked
 * here. Readers clamp where it matters: Reshape raises a zero spread to one tick and a zero cost
 * to a tiny minimum.
 */
package net.quatero.technique.mahito;

/**
 * Tunable balance for Transfiguration. Every strength is an editable field.
 */
public final class TransfigConfig {

    // --- The Touch ----------------------------------------------------------------
    public double mhTouchReach = 2.8, mhTouchCone = 25;
    public int mhTouchHitTick = 4, mhTouchCooldown = 24;
    public float mhTouchCost = 60, mhTouchMissCost = 20;
    public float mhTouchSoulMin = 6, mhTouchSoulFrac = 0.10f, mhTouchSoulMax = 30;
    public float mhShiftMax = 60;
    public float mhTouchGuardMul = 0.5f, mhTouchMaxFrac = 0.45f;

    // --- the soul wound -----------------------------------------------------------
    /** duration of each wound stack. */
    public int mhWoundTicks = 600;
    /**
     * Soul.wound stops stacking at this level. With 3, a fourth wound keeps level 3 and only
     * renews the timer to mhWoundTicks (600 ticks, thirty seconds), and a value below 1 is treated
     * as 1. At level 3 the wound modifier amount is -0.10 × 3 = -0.30.
     */
    public int mhWoundMaxLevels = 3;
    /** max-health fraction lost per wound level (0.1 = 10%/level). */
    public float mhWoundStep = 0.10f;

    // --- distortion ---------------------------------------------------------------
    public int mhDistortTicks = 200;
    public int mhShiftAt = 3;
    /**
     * Each distort call renews the counter's expiry to now plus mhDistortTicks (200 ticks, ten
     * seconds), so hits spaced closer than that keep building. A shift removes the counter and
     * sets the twisted end to now plus this value, and sweep drops the entry once the server tick
     * passes it.
     */
    public int mhTwistedTicks = 60;
    public float mhShiftFrac = 0.20f;

    // --- transfiguration targets --------------------------------------------------
    public float mhTransfigMaxHp = 40;
    public boolean mhTransfigureVillagers = true;
    public int mhMorphTicks = 12, mhEmergeTicks = 20;

    // --- transfigured humans ------------------------------------------------------
    public int mhHumanLife = 1200;
    public int[] mhHumanCap = {1, 1, 2, 3, 3, 4, 4, 6};
    public float[] mhHumanHp = {20, 12, 16};
    public float[] mhHumanHit = {5, 3, 4};
    public double[] mhHumanSpeed = {0.22, 0.32, 0.26};
    public double mhHumanLeash = 24;
    public int mhHumanLostTicks = 60;

    // --- stock and flick ----------------------------------------------------------
    public int mhStockMax = 20;
    public int mhFlickCooldown = 30;
    public int mhStoreHoldTicks = 8, mhStoreTicks = 12;
    public float mhFlickCost = 40;
    public double mhStoreRange = 16, mhFlickDistance = 3.5;

    // --- instant forms ------------------------------------------------------------
    public float mhFormCost = 30;
    public float mhBladeBonus = 3, mhMaceBonus = 5;
    public float mhFormFragile = 1.15f;
    public float mhBladeReachAdd = 0.7f, mhBladeHalfAngle = 60;
    public float mhMaceKnock = 2;
    public int mhFormCooldown = 10;

    // --- drill --------------------------------------------------------------------
    public float mhDrillCost = 70;
    public float mhDrillDamage = 7;
    public float mhDrillSpeed = 2.0f, mhDrillRange = 12;
    public float mhDrillPull = 4;
    public float mhDrillHp = 6;
    public float mhDrillFly = 1.2f;
    public int mhDrillCooldown = 60;
    public int mhDrillWindup = 4;

    // --- shrink -------------------------------------------------------------------
    public float mhShrinkCost = 50;
    public float mhShrinkScale = 0.5f, mhShrinkSpeed = 1.5f;
    public float mhShrinkSoulMul = 1.5f;
    public float mhShrinkMeleeMul = 0.5f;
    public int mhShrinkSlip = 6;
    public int mhToggleGuard = 10;

    // --- legs and wings -----------------------------------------------------------
    public float mhLegsCost = 60;
    public float mhLegsDash = 7f;
    public float mhLegsSpeed = 1.4f;
    public float mhLegsReach = 3.6f;
    public int mhLegsReachTicks = 20;
    public int mhWingsFlaps = 2;
    public int mhLegsCooldown = 120;

    // --- fuse, isomers and repel --------------------------------------------------
    public int mhFuseTap = 6;
    public int mhFuseEvery = 8;
    public int mhFuseMax = 6;
    public int mhIsomerLife = 300;
    public int mhIsomerMax = 2;
    public int mhIsomerCooldown = 120;
    /** ticks the repel wall stands between its burst and crumble phases. */
    public int mhRepelWallTicks = 100;
    public int mhRepelCooldown = 240;
    public float mhIsomerCost = 80;
    public float mhIsomerPunch = 9, mhIsomerKnock = 1.5f;
    public float mhRepelBase = 100, mhRepelPerSoul = 30;
    public float mhRepelDamageBase = 6, mhRepelDamagePer = 3;
    public float mhRepelCone = 40;
    public float mhRepelPull = 2;
    public float mhFuseInterrupt = 6;

    public float mhFlickSpeed = 1.2f;
    public float mhFlickNear = 8, mhFlickFar = 16;
    public float mhSwarmHp = 6, mhSwarmHit = 3;
    public float mhTrapSpike = 6, mhTrapRadius = 1.5f;
    public int mhTrapTicks = 100;

    // --- the domain ---------------------------------------------------------------
    public float mhDomainCost = 700;
    public float mhDomainRadius = 15;
    public float mhStageRadius = 18;
    public float mhPulseSoulFrac = 0.08f;
    public float mhDomainShiftFrac = 0.30f;
    public float mhDomainGuardMul = 0.5f;
    public float mhDomainGuardWear = 12;
    public float mhSukunaCounterFrac = 0.25f;
    public float mhDomainBreakFrac = 0.5f;
    public float mhBreakNonSoulMul = 0.5f;
    public float mhRefinement = 0.8f;
    public float mhSignInterruptSoul = 3;
    public int mhDomainTicks = 160;
    public int mhPulseEvery = 20;      // ~1/s
    public int mhPulseStart = 10;
    public int mhSignPay = 12;         // ticks (0.6s)
    public int mhSignAnchor = 16;      // ticks (0.8s)
    public int mhSignDone = 20;
    public int mhDomainHold = 6;

    // --- instant cast -------------------------------------------------------------
    public float mhInstantCost = 400;
    public float mhInstantRadius = 10;
    public float mhInstantSoul = 3;
    public float mhArmTwistMul = 0.3f;
    public int mhInstantSeal = 60;
    public int mhArmTwistTicks = 60;
    public int mhInstantCooldown = 1200;
    public int mhInstantTap = 4;

    // --- spirit form --------------------------------------------------------------
    public float mhSpiritCost = 300;
    public float mhSpiritTaken = 0.35f;
    public float mhSpiritMelee = 1.6f;
    public float mhSpiritSpeed = 1.3f;
    public float mhSpiritBreakSoul = 6;
    public float mhSpiritReachAdd = 1.7f;
    public float mhSpiritWaveDamage = 6, mhSpiritWaveRange = 8;
    public int mhSpiritForm = 20, mhSpiritCooldown = 600;
    public int mhSpiritStagger = 20, mhSpiritWaveCooldown = 40;

    // --- Reshape ------------------------------------------------------------------
    /** CE paid per HP reshaped. */
    public float mhReshapeCost = 10;
    /** non-soul hits at or above this keep part of their damage from reshaping. */
    public float mhBigHit = 12;
    /** share of a big hit that still reshapes. */
    public float mhBigHitHeal = 0.5f;
    /** soul hits at least this big jam reshape for mhDisorderTicks. */
    public float mhDisorderMinSoul = 2;
    /** fraction of max CE that reshape leaves untouched. */
    public float mhReshapeMinCeFrac = 0.3f;
    /** ticks over which queued damage heals back. */
    public int mhReshapeTicks = 20;
    /**
     * A soul hit of at least mhDisorderMinSoul jams Reshape for this many ticks and clears every
     * queued heal. A 2-point soul hit at tick 1000 blocks queuing and healing until tick 1040. For
     * pricing, a 10-point loss queues 10 HP over mhReshapeTicks, so 0.5 HP is owed per tick. If
     * max CE is 1000, the floor is 300, so at 305 CE only (305 − 300) / 10 = 0.5 HP can be bought,
     * costing 5 CE.
     */
    public int mhDisorderTicks = 40;

    // --- Mahito NPC ---------------------------------------------------------------
    public float mahitoNpcHp = 500;
    public float mahitoNpcArmor = 4, mahitoNpcToughness = 2, mahitoNpcSpeed = 0.31f, mahitoNpcKnockbackResist = 0.4f;
    public float mahitoNpcFist = 7;
    public int mahitoNpcXp = 120;
    public float mahitoNpcCeMax = 3000, mahitoNpcCeRegen = 3;
    public int mahitoNpcStartStock = 6;
    /** cap on the NPC's reshape healing per second. */
    public float mahitoNpcHealPerSec = 10;
    /**
     * For a MahitoEntity these replace mhBigHit and mhReshapeCost. A 20-point non-soul hit keeps
     * 20 × (1 − mhBigHitHeal) = 10 from reshaping, and each reshaped HP costs 8 CE. The heal per
     * tick is further capped at mahitoNpcHealPerSec / 20, which is 0.5 HP at the default.
     */
    public float mahitoNpcBigHit = 20, mahitoNpcReshapeCost = 8;
    /**
     * These are the NPC's spread and jam lengths. A queued 10-point loss is first owed at 10 / 40
     * = 0.25 HP per tick. A soul hit at or above the shared mhDisorderMinSoul jams Reshape for 60
     * ticks.
     */
    public int mahitoNpcReshapeTicks = 40, mahitoNpcDisorderTicks = 60;
    public float mahitoNpcDamageMul = 1f;
    public float mahitoNpcAggro = 0.5f;
    public float mahitoNpcSeriousAt = 0.6f, mahitoNpcClimaxAt = 0.4f;
    public boolean mahitoNpcHunt = true;
    public double mahitoNpcHuntRange = 14, mahitoNpcHuntMobRange = 5;
    public int mahitoNpcHuntGiveUp = 140, mahitoNpcHuntGap = 40;
    public float mahitoNpcSpiritHp = 0.35f;
    public int mahitoNpcSpiritTicks = 400, mahitoNpcSpiritCooldown = 1200;
    public float mahitoNpcDomainMinHp = 100;
    public float mahitoNpcDomainHp = 0.5f;
    public int mahitoNpcDomainAfter = 300;
    public int mahitoNpcDomainCooldown = 2400;
    public double mahitoNpcDomainRange = 9;
    public int mahitoNpcBurnoutTicks = 300;
    public float mahitoNpcShrinkHit = 7;
    public int mahitoNpcShrinkTicks = 30;
    public int mahitoNpcShrinkCooldown = 160;
    public int mahitoNpcRepelGroup = 3;
    public int mahitoNpcRepelSouls = 3;
    public boolean mahitoNpcTaunts = true;
}
