package net.quatero.technique.gojo;

import java.util.LinkedHashMap;
import java.util.Map;

import net.quatero.QuateroConfig;

/** All Limitless tuning, loaded as the "limitless" config. */
public final class GojoConfig {

    /** Block damage for Limitless techniques. */
    public int gojoBlockDamage = 2;

    // ===== Infinity =====
    public float infinityCeBase = 1.0F;
    public float infinityCePerDamage = 0.25F;
    public float infinityOffCe = 50.0F;
    public float infinityOnCe = 100.0F;
    /**
     * Upper bound for the Infinity load. infinityResumeLoad defaults to 50, half of this 100, so a
     * broken shield rearms only after the load has fallen halfway.
     */
    public float infinityLoadMax = 100.0F;
    public float infinityLoadDecay = 0.75F;
    public float infinityMulCe = 2.0F;
    public float infinityMulHeavy = 1.0F;
    public float infinityMulOther = 0.5F;
    /**
     * These are in ticks: 40 is two seconds at the standard 20 ticks per second. infinityHoldTicks
     * below uses the same 40.
     */
    public int infinityBreakTicks = 40;
    /** Broken-shield rearm gate: load below this re-enables, so it cannot flicker. */
    public float infinityResumeLoad = 50.0F;
    /**
     * The in-range projectile scan reaches this radius plus infinityScanPad, which is 2.5 + 4.0 =
     * 6.5 blocks with the defaults.
     */
    public double infinityStopRadius = 2.5D;
    public int infinityHoldTicks = 40;
    /** Padding added to the stop radius when scanning for in-range projectiles. */
    public double infinityScanPad = 4.0D;
    /** Projectile entity-id -> CE burst it costs to freeze it. */
    public Map<String, Float> infinityProjectileDamage = defaultProjectileDamage();
    /** A staggered Gojo loses Infinity. */
    public boolean infinityOffWhenStaggered = true;
    /** How much Limitless resists being pushed: 0 = full push, 1 = not moved at all. */
    public float limitlessPushResist = 0.75F;
    public float gojoCastInterruptDamage = 6.0F;

    // ===== Blue =====
    public float blueCost = 40.0F;
    public float blueDamage = 6.0F;
    public float blueClashBonus = 2.0F;
    public double blueRadius = 5.0D;
    public double blueRange = 24.0D;
    public int blueMaxOrbs = 2;
    public int blueCooldown = 20;
    /** Cap on Blue's pull against players. */
    public float bluePullCapPlayer = 0.09F;
    /** Y offset of the technique body anchor. */
    public double blueBodyOffset = 1.5D;
    // ===== Dash =====
    public float dashCost = 30.0F;
    /** Dash distance. */
    public double dashRange = 12.0D;
    /** Ticks between dashes. */
    public int dashCooldown = 40;
    /** Dash cooldown for players. */
    public int dashCooldownPlayer = 0;
    // ===== Blue fist =====
    public float blueFistCost = 5.0F;
    public float blueFistDamage = 2.0F;
    // ===== Blue hold =====
    /** false = tap only. */
    public boolean blueHoldEnabled = true;
    /** Presses shorter than this count as a tap. */
    public int blueTapTicks = 5;
    /** Longest hold, in ticks. */
    public int blueHoldMaxTicks = 100;
    /** Range of a tapped Blue. */
    public double blueTapRange = 8.0D;
    /** Hold distance bounds. */
    public double blueHoldMin = 4.0D;
    /**
     * The default start of 12 lies inside the 4..24 bounds, and this upper bound matches
     * blueRange.
     */
    public double blueHoldMax = 24.0D;
    /** Starting hold distance. */
    public double blueHoldStart = 12.0D;
    // ===== Maximum Blue =====
    public float maxBlueCost = 250.0F;
    public float maxBlueDamage = 12.0F;
    public double maxBlueRadius = 10.0D;
    public int maxBlueCooldown = 400;
    public int maxBlueRemnantTicks = 100;
    public double maxBlueBlockRadius = 4.0D;
    // ===== Push =====
    public float pushCost = 150.0F;
    public float pushCrushDamage = 3.0F;
    public double pushRadius = 5.0D;
    public int pushCooldown = 200;
    // ===== Red =====
    public float redCost = 90.0F;
    public float redDamage = 12.0F;
    public float redLaunch = 2.2F;
    public float redCloseMul = 1.25F;
    public double redRadius = 3.0D;
    public double redRange = 32.0D;
    public int redCooldown = 40;
    public float redChantCost = 160.0F;
    public float redChantMul = 1.8F;
    public int redChantCooldown = 100;
    // ===== Purple =====
    public float purpleCost = 350.0F;
    public float purpleLineCost = 50.0F;
    public float purpleDamage = 20.0F;
    public float purpleLineBonus = 0.15F;
    public double purpleRange = 64.0D;
    public int purpleCooldown = 600;
    // ===== Unlimited =====
    public float unlimitedCost = 100.0F;
    public float unlimitedDamage = 24.0F;
    public float unlimitedSelfMul = 0.25F;
    public double unlimitedRadius = 10.0D;
    // ===== Domain =====
    /** Domain entry cost. */
    public float voidCost = 700.0F;
    /**
     * 200 ticks is ten seconds at 20 ticks per second.
     */
    public int voidTicks = 200;
    public double voidRadius = 17.0D;
    public double voidStageRadius = 27.0D;
    public float voidRefinement = 1.0F;
    /** Domain casts allowed per window, and the window length (ticks; 24000 = one in-game day). */
    public int voidDailyMax = 5;
    /**
     * With the defaults, at most 5 casts fit in any 24000-tick window, which is 20 minutes at 20
     * ticks per second.
     */
    public int voidDailyWindow = 24000;
    public boolean voidWavePlayers = true;
    /** Infinity hold cap inside his own domain (0..1). */
    public float voidStopCap = 0.4F;
    // ===== Flash =====
    public float flashCost = 350.0F;
    public double flashRadius = 12.0D;
    public int flashStunPlayer = 30;
    public int flashStunMob = 100;
    /**
     * 300 ticks is fifteen seconds.
     */
    public int flashBurnoutTicks = 300;
    /**
     * This has the same 0.4 default as voidStopCap and gojoNpcVoidCapNpc.
     */
    public float flashStopCap = 0.4F;

    // ===== Block damage toggles =====
    public boolean purpleBlocks = true;
    /**
     * These are per-technique switches. The damage amount itself is gojoBlockDamage, which
     * GojoModule.BLOCK_RULE also reads and writes at runtime.
     */
    public boolean maxBlueBlocks = true;
    public boolean redBlocks = true;
    public boolean unlimitedBlocks = true;
    public boolean blueBlocks = true;
    public boolean purpleTrench = true;

    /** Block budget per tick. */
    public int gojoBlocksPerTick = 160;

    // ===== Repair =====
    public float repairCost = 300.0F;
    /**
     * 60 ticks is three seconds.
     */
    public int repairTicks = 60;

    // ===== Six Eyes =====
    public double sixEyesRange = 24.0D;
    /** Outline mobs in Six Eyes sight. */
    public boolean sixEyesOutlineMobs = true;
    // ===== NPC Gojo =====
    /** The NPC Gojo fights blindfolded. */
    public boolean gojoBlindfold = true;

    /** NPC combat stats. */
    public QuateroConfig.CombatProfile gojoNpcStats = new QuateroConfig.CombatProfile(700.0F, 9.0F, 8.0F, 4.0F, 0.6F,
            0.34F, 0.4F, 0.6F, 0.9F, 0.15F, 0.3F);
    public float gojoNpcCeMax = 1500.0F;
    /** Default NPC preset. */
    public int gojoNpcPreset = 1;
    // ===== NPC tuning =====
    public int gojoNpcTestTicks = -1;
    public int gojoNpcBigGate = -1;
    public int gojoNpcSkillGap = -1;
    public int gojoNpcSkillGapMob = 20;
    public int gojoNpcParryBait = -1;
    public float gojoNpcWalkLoad = 0.5F;
    public float gojoNpcWalkLoadCe = 0.3F;
    public float gojoNpcResetLoad = 0.75F;
    public float gojoNpcBoomDodgeLoad = 0.85F;
    public int gojoNpcRetreatMax = 30;
    public float gojoNpcBlueBias = 0.7F;
    public boolean gojoNpcBlueClose = true;
    public float gojoNpcLaunchFloor = 0.5F;
    public int gojoNpcLaunchGap = 300;
    /** Minimum distance for Red against a player. */
    public double gojoNpcRedMinDistPlayer = 8.0D;
    /** Minimum distance for Purple. */
    public double gojoNpcPurpleMinDist = 16.0D;

    public int gojoNpcPurpleGap = -1;
    public int gojoNpcPurpleLinesPlayer = -1;
    public int gojoNpcPurpleOpener = -1;
    /** Player health share below which the NPC goes for the domain. */
    public float gojoNpcVoidFinishHp = 0.45F;
    public int gojoNpcPresignFails = 2;
    public int gojoNpcVoidPerFight = -1;
    public float gojoNpcVoidCapPlayer = -1.0F;
    public float gojoNpcVoidCapNpc = 0.4F;
    public int gojoNpcFlashCrowd = 3;

    /** Scale on technique payload against players (-1 = off). */
    public float gojoNpcTechVsPlayerMul = -1.0F;
    public float gojoNpcInfinityDecay = -1.0F;
    public float gojoNpcInfinityMulNoCe = -1.0F;
    /** Phase 2 at or below this health share (-1 = off). */
    public float gojoNpcPhase2Hp = -1.0F;
    public int gojoNpcPhase2Ticks = 30;
    public int gojoNpcSmugTicks = -1;
    public int gojoNpcSmugInfinityOff = -1;
    /** Reaction delay in ticks. */
    public int gojoNpcReact = 8;
    /** NPC taunts. */
    public boolean gojoNpcTaunts = true;
    /** Avoid hitting bystanders. */
    public boolean gojoNpcNoCollateral = true;
    /** Bystander check radius (blocks). */
    public double gojoNpcBystanderRange = 16.0D;
    public boolean gojoNpcDetox = true;
    public boolean gojoNpcBlocks = true;
    public double gojoNpcLeash = 48.0D;
    public int gojoNpcSwitchTicks = 60;

    /**
     * Builds a new map on every call, so each GojoConfig instance gets its own mutable map instead
     * of sharing one. LinkedHashMap keeps the entries in the order listed here when they are
     * iterated.
     */
    private static Map<String, Float> defaultProjectileDamage() {
        Map<String, Float> map = new LinkedHashMap<>();
        // Keys are entity type ids in namespace:path form: one in the quatero namespace, the rest
        // vanilla. An id that is not listed has no entry at all.
        map.put("quatero:slash", 4.5F);
        map.put("minecraft:small_fireball", 5.0F);
        map.put("minecraft:fireball", 6.0F);
        map.put("minecraft:wither_skull", 8.0F);
        map.put("minecraft:shulker_bullet", 4.0F);
        map.put("minecraft:llama_spit", 1.0F);
        return map;
    }
}
