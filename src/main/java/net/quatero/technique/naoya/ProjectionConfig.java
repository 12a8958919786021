/*
 * Holds the Projection technique's tuning values as public mutable fields with defaults, grouped
 * by move, plus a map of NPC beat chances per technique id. Palm reads its values through
 * NaoyaModule.CONFIG at each use rather than keeping copies, so a changed field applies to the
 * next cast: wind-up length, reach, cone angle, damage, CE cost and cooldown all come from here.
 * No field has a range check, so any value set here goes unchanged into the code that reads it.
 */
package net.quatero.technique.naoya;

import java.util.LinkedHashMap;
import java.util.Map;

import net.quatero.QuateroConfig;

/**
 * With the defaults a palm winds up for 4 ticks, strikes at tick 4 and ends at tick max(10, 4 + 10
 * - 4) = 10, when its 30-tick cooldown starts. Its reach is 3 blocks, or 3 + 1 = 4 while the
 * circle window is open. A target also has to sit inside a cone: the dot product of the flat aim
 * and the flat direction to the target must be at least cos 35°, about 0.82.
 */
public final class ProjectionConfig {

    // ---- cross-cutting --------------------------------------------------

    public int projectionBlockDamage = 1;

    public float projectionCastInterruptDamage = 6f;

    // ---- trace ----------------------------------------------------------

    public float[] traceSpeeds = {1f, 1.4f, 1.85f, 2.35f, 3f};

    /**
     * traceSpeeds, this array and drawTurnPerBlock each hold five entries. Speeds rise and turn
     * limits fall from one entry to the next, and any index into these arrays must stay within 0
     * to 4.
     */
    public float[] traceTurnLimits = {180f, 150f, 120f, 90f, 60f};

    public float traceMaxRange = 40f;

    public float traceCost = 30f;

    public float traceCostPerStage = 10f;

    public int traceLead = 2;

    public int traceRecover = 3;

    public float traceClimb = 1.5f;

    // ---- draw -----------------------------------------------------------

    public int drawTapTicks = 3;

    public int drawMaxTicks = 24;

    public float drawSpeedMul = 2.0f;

    public float drawSpeedMin = 2f;

    public float[] drawTurnPerBlock = {50f, 40f, 32f, 25f, 18f};

    public float drawSlow = -1f;

    // ---- chain / melee --------------------------------------------------

    public int chainWindow = 6;

    public int chainBreak = 10;

    public float stageMeleeBonus = 0.5f;

    public int stageMeleeTicks = 10;

    // ---- break / self-freeze --------------------------------------------

    public float traceBreakDamage = 6f;

    public float traceBlockedFrac = 0.7f;

    public int selfFreezeTicks = 20;

    // ---- frame ----------------------------------------------------------

    public int frameTicks = 20;

    public int frameImmuneTicks = 40;

    public float frameSmashMul = 1.5f;

    public float frameSmash = 4f;

    public float frameKnockMul = 1.5f;

    public int frameMax = 16;

    // ---- circle ---------------------------------------------------------

    public float circleRadius = 2f;

    public float circleBehind = 1.4f;

    public float circleCost = 35f;

    public float circleCostPerStage = 10f;

    public float circleFistMul = 1.15f;

    /** Extra palm reach while the circle window is open. */
    public float circleReachBonus = 1f;

    public int circleWindow = 6;

    // ---- palm -----------------------------------------------------------

    /** Base palm reach (blocks). */
    public float palmReach = 3f;

    /** Half angle of the palm's cone around the caster's horizontal aim. */
    public float palmHalfAngle = 35f;

    /** Palm strike damage. */
    public float palmDamage = 2f;

    /** CE cost of a palm. */
    public float palmCost = 50f;

    public float palmArriveReach = 0.5f;

    /** Palm wind-up ticks before the strike. */
    public int palmWind = 4;

    /**
     * Ticks passed to ProjectionTechnique.cooldown under CD_PALM, both when Palm.tick finishes a
     * cast and right after Palm.instant strikes. An instant palm therefore costs the same cooldown
     * as a wound-up one.
     */
    public int palmCooldown = 30;

    public int palmParryStagger = 12;

    // ---- beat -----------------------------------------------------------

    public int beatTick = 6;

    public int beatFailTick = 8;

    public float beatHalf = 1.5f;

    public float beatHalfZone = 2.5f;

    public float beatHalfNoTechnique = 3f;

    public int beatPingMax = 6;

    public float beatCounterCe = 20f;

    // ---- screen ---------------------------------------------------------

    public int screenTicks = 10;

    public int screenHoldTicks = 20;

    public int screenCooldown = 120;

    public float screenSize = 3f;

    public float screenCost = 80f;

    public float screenMeleeMul = 0.5f;

    public float screenDistance = 1.5f;

    // ---- flurry ---------------------------------------------------------

    public float flurryRange = 5.0f;

    public float flurryRadius = 1.6f;

    public float flurryDamage = 3f;

    public float flurryPerStage = 0.5f;

    public float flurryCost = 150f;

    public float flurryEscape = 2.6f;

    public int flurryWind = 6;

    public int flurryHits = 6;

    public int flurryStep = 2;

    public int flurryCooldown = 100;

    // ---- subsonic -------------------------------------------------------

    public int subsonicMinStage = 3;

    public int subsonicWind = 8;

    public int subsonicCooldown = 200;

    public int subsonicRecover = 10;

    public float subsonicLength = 24f;

    public float subsonicSpeedMul = 1.5f;

    public float subsonicBase = 4f;

    public float subsonicPerStage = 2.0f;

    public float subsonicBoom = 4f;

    public float subsonicBoomRadius = 3.0f;

    public float subsonicCounterMul = 2f;

    public float subsonicCost = 250f;

    public float subsonicKnock = 2.5f;

    public float subsonicHitWidth = 1.2f;

    // ---- storyboard -----------------------------------------------------

    public int storyboardMax = 4;

    public int storyboardTicks = 60;

    public int storyboardCooldown = 80;

    public int storyboardHoldTicks = 6;

    public float storyboardCostPerKey = 40f;

    // ---- NPCs -----------------------------------------------------------

    public Map<String, Float> projectionNpcBeatChance = defaultsBeat();

    public QuateroConfig.CombatProfile naoyaNpcStats = new QuateroConfig.CombatProfile(400f, 9f, 6f, 2f, 0.5f, 0.36f,
            0.38f, 0.45f, 0.9f, 0.15f, 0.3f);

    public float naoyaNpcCeMax = 1500f;

    public float naoyaNpcCeRegen = 3f;

    public String naoyaNpcPreset = "standard";

    public float naoyaNpcTraceRate = 1f;

    public float naoyaNpcPalmRate = 1f;

    public int naoyaNpcTauntMin = 40;

    public int naoyaNpcTauntMax = 80;

    public int naoyaNpcTauntTicks = 26;

    public boolean naoyaNpcTanto = true;

    public int naoyaNpcTantoWind = 6;

    public int naoyaNpcBleedTicks = 3;

    public float naoyaNpcTantoDamage = 8f;

    public float naoyaNpcTantoReach = 3.2f;

    public float naoyaNpcBleedDamage = 1f;

    public float naoyaNpcDamageMul = 1f;

    public float naoyaNpcSeriousAt = 0.7f;

    public float naoyaNpcLastAt = 0.4f;

    public int naoyaNpcSubsonicWind = 8;

    public int naoyaNpcPalmWind = 4;

    public int naoyaNpcFlurryWind = 3;

    public float naoyaNpcOrbitMin = 4.5f;

    public float naoyaNpcOrbitMax = 7.5f;

    public float naoyaNpcOrbitStep = 50f;

    public boolean naoyaNpcTaunts = true;

    public float naoyaNpcSpeedScale = 1f;

    public float naoyaNpcTopSpeedScale = 1f;

    public float naoyaNpcSubsonicSpeedMul = 1.5f;

    public float naoyaNpcDraftGapMul = 1f;

    public int naoyaNpcRecover = -1;

    public int naoyaNpcArcPoints = 3;

    public int projectionBlocksPerTick = 96;

    /** Default NPC beat chance per technique id. */
    private static Map<String, Float> defaultsBeat() {
        // A LinkedHashMap keeps the ids in the order they are put. The field initializer calls
        // this method once per config instance, so each config gets its own map, and changing one
        // config's map leaves another's defaults as they are.
        Map<String, Float> m = new LinkedHashMap<>();
        m.put("quatero:idle_death_gamble", 0.10f);
        m.put("quatero:shrine", 0.35f);
        m.put("quatero:cursed_spirit_manipulation", 0.20f);
        m.put("quatero:limitless", 0.35f);
        m.put("quatero:projection", 0.50f);
        return m;
    }
}
