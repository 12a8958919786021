/*
 * Holds tunable values as plain public fields with defaults, read through GetoModule.CONFIG.
 * Extraction uses the uzu* effect values and pvpHitCap, and the tick loop's once-per-second check
 * treats 20 ticks as a second.
 */
package net.quatero.technique.geto;

import net.quatero.QuateroConfig;

public final class GetoConfig {

    public float subdueRange = 4.0F;

    public float subdueCost = 40.0F;

    public float subdueCostPerPoint = 2.0F;

    public float subdueInterrupt = 6.0F;

    public int gripTicks = 12;

    public int orbTicks = 20;

    public int swallowTicks = 26;

    /**
     * Four thresholds, descending from 0.50 to 0.15.
     */
    public float[] weakAt = { 0.50F, 0.35F, 0.25F, 0.15F };

    public int freeBelowGrades = 2;

    public boolean readyPing = true;

    public float readyPingRange = 16.0F;

    public int readyPingGap = 30;

    public int repelStagger = 20;

    /**
     * capacity, maxOut and outShare each have eight entries. Each outShare entry is half the
     * capacity entry at the same position, for example 40 and 20, or 200 and 100.
     */
    public int[] capacity = { 12, 12, 24, 40, 60, 90, 130, 200 };

    public int[] maxOut = { 3, 3, 3, 3, 3, 4, 4, 5 };

    public int[] outShare = { 6, 6, 12, 20, 30, 45, 65, 100 };

    public float summonBase = 30.0F;

    public float summonPerPoint = 10.0F;

    public float upkeepPerPoint = 0.02F;

    public float summonRange = 12.0F;

    public int summonTicks = 8;

    public float leashRange = 32.0F;

    public float rideSpeed = 1.1F;

    public float rideRise = 0.5F;

    public float rideStrafe = 0.5F;

    public float rideAccel = 0.12F;

    public float rideBrake = 0.25F;

    public float rideDrag = 0.06F;

    public float commandRange = 24.0F;

    public float stockRegenPerSec = 0.02F;

    public int paradeSignTicks = 24;

    public int paradeMax = 10;

    public int paradeMin = 2;

    /**
     * At 20 ticks per second, 400 ticks is 20 seconds and the 1200-tick cooldown is 60 seconds.
     */
    public int paradeTicks = 400;

    public int paradeCooldown = 1200;

    public float paradeBase = 150.0F;

    public float paradePerPoint = 5.0F;

    public float paradeRadius = 5.0F;

    public int screenCombatTicks = 0;

    public int releaseHoldTicks = 20;

    public boolean lordFreeCall = true;

    public int uzuWindupTicks = 10;

    public int uzuFeedTicks = 5;

    public int uzuMaxFeed = 20;

    public int uzuFireDelay = 8;

    public int uzuCooldown = 400;

    public int uzuMinPoints = 4;

    public float uzuCost = 150.0F;

    public float uzuDamageBase = 4.0F;

    public float uzuDamagePerSqrt = 3.0F;

    public float uzuDamageCap = 40.0F;

    public float uzuExtractBonus = 0.25F;

    public float uzuLength = 24.0F;

    /**
     * Min and max are equal by default, so the width has one value unless they are changed apart.
     */
    public float uzuWidthMin = 1.25F;

    public float uzuWidthMax = 1.25F;

    public float uzuWidthPerPoint = 0.0125F;

    public float uzuWalk = 0.5F;

    public int uzuAskStagger = 40;

    /**
     * In Extraction.tick a 100-tick field deals four damage pulses, one every 20 ticks.
     */
    public int uzuTatariTicks = 100;

    public int uzuTatariSlow = 1;

    public int uzuFlameFire = 8;

    public int uzuAskSlitTicks = 200;

    /**
     * Damage per pulse, so a default field deals up to 8 in all to a target that stays inside.
     */
    public float uzuTatariDamage = 2.0F;

    /**
     * Widens both the search box and the distance test around the beam end in Extraction.onFire.
     */
    public float uzuFlameRadius = 3.0F;

    public float uzuFlameDamage = 8.0F;

    /**
     * Fraction of a class_1657 target's method_6063() that one Extraction hit may deal.
     */
    public float pvpHitCap = 0.6F;

    public String gradeWhenNone = "SPECIAL";

    public QuateroConfig.CombatProfile getoNpcStats = new QuateroConfig.CombatProfile(600.0F, 9.0F, 8.0F, 4.0F, 0.6F, 0.33F, 0.42F, 0.55F, 0.85F, 0.15F, 0.30F);

    public float getoNpcCeMax = 1600.0F;

    /**
     * Entries are name=count strings; the default counts total 21.
     */
    public String[] getoNpcStock = {
            "fly_head=8", "crawling_eye=2", "eye_lord=1", "teeth_pack=3", "big_mouth=2",
            "possessed_doll=1", "spider_legs=1", "perch_tick=1", "insectoid=1", "kuchisake=1"
    };

    /**
     * Same name=count form; these defaults total 14.
     */
    public String[] getoNpcStockExtra = {
            "rainbow_dragon=1", "shell_brute=1", "ink_squid=1", "daruma=1",
            "lure_angler=1", "sky_ray=1", "fish_school=3", "face_grub=1",
            "hostage_taker=1", "bridge_mole=1", "kiss_tower=1", "light_monk=1"
    };

    public float getoNpcAggro = 0.5F;

    public int getoNpcMaxOut = 3;

    public int getoNpcSummonGap = 40;

    public int getoNpcCommandGap = 60;

    /**
     * Names carry no count here. Together with getoNpcBack, these names cover exactly the ten
     * names in getoNpcStock.
     */
    public String[] getoNpcFront = {
            "big_mouth", "insectoid", "teeth_pack", "crawling_eye", "spider_legs",
            "possessed_doll", "kuchisake"
    };

    public String[] getoNpcBack = { "perch_tick", "eye_lord", "fly_head" };

    public int getoNpcUzuStock = 30;
    public int getoNpcUzuPoints = 16;
    public int getoNpcUzuMaxCharge = 70;
    public int getoNpcUzuFireDelay = 14;
    public float getoNpcUzuMin = 6.0F;
    public float getoNpcUzuMax = 20.0F;
    public float getoNpcParadeHp = 0.5F;
    public float getoNpcPressedLoss = 0.15F;
    public int getoNpcCrowd = 3;
    public float getoNpcAbsorbRange = 12.0F;
}
