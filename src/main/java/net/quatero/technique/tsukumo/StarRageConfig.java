/*
 * Holds the Star Rage tuning values as public mutable fields with defaults, grouped by move, with
 * no logic of its own. The shared instance is reached as TsukumoModule.CONFIG, which
 * StarShock.cfg() returns. StarShock.wave reads areaPvpCap from it on every call and passes that
 * value to StarDamage.hurt as the cap for each body the wave strikes, so a changed value applies
 * from the next wave. Tick fields count game ticks, at 20 per second. The list fields come from
 * List.of, which gives unmodifiable lists that reject null, so a change means assigning a new list
 * rather than calling set on the old one.
 */
package net.quatero.technique.tsukumo;

import java.util.List;

import net.quatero.QuateroConfig;

/** Star Rage tuning values. */
public final class StarRageConfig {
    // --- shared ---
    public int starBlockDamage = 2;
    public float starCastInterruptDamage = 6f;
    public float starRevealInterruptDamage = 8f;
    /** Mass cap per grade. */
    public List<Integer> massCapByGrade = List.of(2, 2, 3, 3, 4, 5, 5);
    /**
     * The default of 5 equals the largest of massCapByGrade's seven entries (2, 2, 3, 3, 4, 5, 5),
     * so it is no lower than any grade's cap.
     */
    public int massCapUngraded = 5;
    /**
     * At 20 ticks per second, 6 ticks is 0.3 s, a 10-tick step is half a second and the revealed
     * step of 7 is 0.35 s.
     */
    public int massFirstTick = 6;
    /** Ticks per mass step. */
    public int massStepTicks = 10;
    /** Ticks per mass step while revealed. */
    public int massStepTicksRevealed = 7;
    public float woundFloor = 0.7f;
    public float woundHalfAt = 0.5f;
    public float rctWeaken = 0.5f;
    public float lowHpCapDropAt = 0.25f;
    public int rctWeakenTicks = 70;
    public float starMeleeBonus = 3f;
    public float starKnockMul = 1.5f;

    // --- Combo ---
    public float jabDamage = 6f;
    public float upperDamage = 6f;
    public float straightDamage = 8f;
    public float comboCost = 25f;
    public float comboReach = 3.2f;
    public int comboWindow = 10;
    public int comboCooldown = 16;

    // --- Fist ---
    public List<Float> fistDamage = List.of(9f, 13f, 18f, 24f, 30f);
    /**
     * Like fistDamage and fistKnock, this table holds five entries. ballDamage, ballCost,
     * whirlDamage and whirlCost hold five each too, and massCapUngraded and tsukumoNpcMassCap are
     * both 5.
     */
    public List<Float> fistCost = List.of(50f, 90f, 160f, 260f, 400f);
    public List<Float> fistKnock = List.of(1.7f, 2.4f, 3.1f, 3.8f, 4.5f);
    public float fistReach = 3.5f;
    public float fistArc = 40f;
    public float fistLunge = 1.5f;
    public int fistCooldownBase = 20;
    public int fistCooldownPerMass = 8;
    public int fistGuardBreakAt = 3;
    /** Shockwave cone */
    public float fistShockBase = 3f;
    public float fistShockPerMass = 1.6f;
    public float fistShockHalfDeg = 34f;
    public float fistShockFrac = 0.4f;
    public float fistShockKnock = 0.9f;
    public float fistShockKnockPerMass = 0.3f;
    public float fistShockLift = 0.35f;
    public float fistCraterBase = 0.6f;
    public float fistCraterPerMass = 0.65f;
    /** Wall */
    public float wallFrac = 0.3f;
    public float wallSpeed = 0.6f;
    public float wallDomainMul = 1.5f;
    public float wallCraterBase = 0.8f;
    public float wallCraterPerMass = 0.45f;
    public int wallStunTicks = 6;
    public int wallWatchTicks = 12;

    // --- Kick ---
    public float kickDamage = 10f;
    public float kickRange = 7f;
    public float kickBindMul = 1.5f;
    public float kickCost = 80f;
    public float kickKnock = 2.5f;
    public float kickRadius = 3.6f;
    public float kickSplashFrac = 0.5f;
    public float kickCrater = 2.4f;
    public int kickCooldown = 60;

    // --- Ball ---
    public List<Float> ballDamage = List.of(10f, 14f, 19f, 25f, 32f);
    public List<Float> ballCost = List.of(60f, 100f, 170f, 270f, 420f);
    public float ballSpeed = 2.4f;
    public float ballRange = 40f;
    public float ballBlastBase = 1.2f;
    public float ballBlastPerMass = 0.7f;
    public float ballBlastFrac = 0.5f;
    public float ballCraterBase = 0.8f;
    public float ballCraterPerMass = 0.5f;
    public int ballCooldownBase = 40;
    public int ballCooldownPerMass = 10;
    public int ballReturnTicks = 20;

    // --- Bind ---
    public float bindRange = 14f;
    public float bindSlow = 0.6f;
    public float bindSqueeze = 1f;
    public float bindBreakDamage = 16f;
    public float bindCost = 120f;
    public float bindPinCrater = 1.6f;
    /**
     * Three tiers: 80 ticks (4 s) here, 50 in bindTicksBoss and 40 in bindTicksPlayer. The pin
     * tiers below run 20, 20 and 10.
     */
    public int bindTicks = 80;
    public int bindTicksBoss = 50;
    public int bindTicksPlayer = 40;
    public int bindPinTicks = 20;
    public int bindPinTicksBoss = 20;
    public int bindPinTicksPlayer = 10;
    public int bindDodges = 3;
    /**
     * 300 ticks is 15 s, the longest cooldown among the moves listed so far.
     */
    public int bindCooldown = 300;

    // --- Whip ---
    public float whipDamage = 7f;
    public float whipTipMul = 1.3f;
    public float whipReach = 8f;
    public float whipInner = 2f;
    public float whipWave = 12f;
    public float whipWaveDamage = 6f;
    public float whipCost = 35f;
    public float whipWaveWidth = 1.5f;
    public int whipWindow = 12;
    public int whipCooldown = 24;
    public int whipIdleReturn = 30;

    // --- Whirl ---
    public List<Float> whirlDamage = List.of(8f, 11f, 15f, 19f, 24f);
    public List<Float> whirlCost = List.of(60f, 100f, 160f, 240f, 340f);
    public float whirlRadius = 14f;
    public float whirlHeight = 3.5f;
    public int whirlCooldownBase = 60;
    public int whirlCooldownPerMass = 10;

    // --- RCT ---
    public float starRctHeal = 6f;
    public float starRctRegen = 2f;
    public float starRctCost = 200f;
    public int starRctCooldown = 80;

    // --- Reveal ---
    public float revealRange = 16f;
    public float revealMul = 1.2f;
    public float revealBindMul = 1.5f;
    public int revealTicks = 30;
    /**
     * 1200 ticks is one minute. revealCooldown at 1800 is ninety seconds, and revealForgetTicks at
     * 12000 is ten minutes.
     */
    public int revealBuffTicks = 1200;
    public int revealCooldown = 1800;
    public int revealForgetTicks = 12000;

    // --- Garuda ---
    public float garudaHp = 80f;
    public float garudaArmor = 6f;
    public float garudaToughness = 2f;
    public float garudaTail = 5f;
    /**
     * 600 ticks is 30 s.
     */
    public int garudaReformTicks = 600;
    public int garudaTailEvery = 30;
    public int garudaInterceptEvery = 60;
    public int garudaRetaliateEvery = 40;
    public int garudaLeash = 24;
    public int garudaRecallCooldown = 40;

    // --- Ward ---
    public float wardCost = 80f;
    public float wardUpkeep = 1f;
    public float wardRadius = 2.2f;
    public float wardDurability = 100f;
    public float wardRegen = 0.5f;
    public float wardOwnerNearMul = 3f;
    public int wardSetTicks = 6;
    public int wardBrokenLock = 60;
    public int wardEndLock = 10;

    // --- Black Hole and Last Stand ---
    public float blackHoleMinCe = 300f;
    public float willHpFrac = 0.25f;
    public float lastStandHealExit = 4f;
    public int lastStandTicks = 60;
    public int lastStandGraceTicks = 20;
    public int lastStandHoldTicks = 12;
    public int willHoldTicks = 24;
    public int willCancelTicks = 12;
    public int willLockTicks = 200;
    public int bhCriticalTicks = 20;
    public int bhActiveTicks = 160;
    public int bhEvery = 5;
    public int bhGrabTicks = 40;
    public int bhGrabTicksBoss = 20;
    public int bhGrabTicksPlayer = 10;
    public float bhPullRadius = 120f;
    public float bhPullK = 5.36f;
    public float bhPullExp = 0.8f;
    public float bhPullMin = 0.06f;
    public float bhPullMax = 1.2f;
    public float bhPullStep = 0.24f;
    public float bhBossPullMul = 0.5f;
    public float bhAirPullMul = 1.2f;
    public float bhCriticalPull = 0.08f;
    public float bhPullStepFrac = 0.45f;
    public float bhHorizonStart = 1.8f;
    public float bhHorizonEnd = 4.8f;
    public float bhAccretion = 27f;
    public float bhAccretionDamage = 2f;
    public float bhHorizonDamage = 4f;
    public float bhShredMaxHp = 40f;
    public float bhBurstRadius = 54f;
    public float bhBurstMax = 30f;
    public float bhBurstMin = 15f;
    /**
     * Equal to starPvpCap (18). areaPvpCap, the cap StarShock.wave passes for each struck body, is
     * lower at 14.
     */
    public float blackHolePvpCap = 18f;
    public float bhGrabRange = 2.5f;
    public float bhCoreLift = 6f;
    public float bhCarveRadius = 40f;
    public float bhCarveDepth = 32f;
    public float bhCarveUp = 16f;
    public int bhCarvePerTick = 900;
    public int bhCarveExaminePerTick = 6000;
    public int bhCarveDustPerTick = 48;
    public boolean blackHoleEnabled = true;

    // --- Caps and crater limits ---
    public float starPvpCap = 18f;
    /** PvP cap for area hits */
    public float areaPvpCap = 14f;
    public float starFootGuardRadius = 1.5f;
    public int starFootGuardDepth = 2;
    public int starBlocksPerTick = 120;

    // --- Tsukumo NPC ---
    public QuateroConfig.CombatProfile tsukumoNpcStats =
            new QuateroConfig.CombatProfile(600f, 10f, 6f, 2f, 0.5f, 0.34f,
                    0.38f, 0.5f, 0.9f, 0.15f, 0.3f);
    public float tsukumoNpcCeMax = 2400f;
    public float tsukumoNpcAggro = 0.6f;
    public float tsukumoNpcDamageMul = 1.0f;
    public int tsukumoNpcMassCap = 5;
    public int tsukumoNpcMassNormal = 3;
    public int tsukumoNpcTopMassGap = 240;
    public int tsukumoNpcGroup = 3;
    public float tsukumoNpcStrongHp = 100f;
    public int tsukumoNpcBindGap = 300;
    public int tsukumoNpcBallGap = 100;
    public boolean tsukumoNpcReveal = true;
    public boolean tsukumoNpcBlackHole = true;
    public float tsukumoNpcBlackHoleHp = 0.1f;
    public double tsukumoNpcBlackHoleRange = 16.0;
}
