/*
 * Gathers every tunable of the curse system as public, mutable fields with default values, grouped
 * into one static nested class per creature kind plus a Wild group. Constructing a CurseConfig
 * builds a fresh object for each group in its field initializers, so two CurseConfig instances
 * never share a group object. Twelve groups extend TraitCurse.Stats and overwrite its common
 * fields in an instance initializer block; the other thirteen creature groups declare their own
 * hp, armor and xp. The class has no methods and no checks; values are exposed only as fields, so
 * any limits on them must be kept by the code that sets them.
 */
package net.quatero.survival.curse;

import java.util.LinkedHashMap;
import java.util.Map;

/** All tunables for the Curse system. */
public final class CurseConfig {
    // --- global ---
    public int curseBlockDamage = 2;
    /**
     * Each group field is public and non-final, so a whole group object can be replaced as well as
     * edited field by field. Because the nested classes are static, these objects hold no
     * reference back to the enclosing CurseConfig.
     */
    public Fish fish = new Fish();
    public Grub grub = new Grub();
    public Hostage hostage = new Hostage();
    public Ray ray = new Ray();
    public Kiss kiss = new Kiss();
    public Daruma daruma = new Daruma();
    public Mole mole = new Mole();
    public Monk monk = new Monk();
    public Angler angler = new Angler();
    public Brute brute = new Brute();
    public Squid squid = new Squid();
    public Dragon dragon = new Dragon();
    public Kuchi kuchi = new Kuchi();
    public LandGod landGod = new LandGod();
    public Womb womb = new Womb();
    public Finger finger = new Finger();
    public Tick tick = new Tick();
    public Insect insect = new Insect();
    public Doll doll = new Doll();
    public Spider spider = new Spider();
    public Eye eye = new Eye();
    public Lord lord = new Lord();
    public Teeth teeth = new Teeth();
    public Fly fly = new Fly();
    public Mouth mouth = new Mouth();
    /**
     * A plain int default with no dependency on the group fields above it, so its position among
     * the initializers has no effect on the value it gets.
     */
    public int curseStartupTicks = 1;
    /** Wild spawning. */
    public Wild wild = new Wild();
    /**
     * These three globals are separate fields from the same-named regenAfterTicks and regenPerSec
     * inside Finger; changing one pair here leaves Finger's pair (60 and 0.01f) unchanged.
     */
    public int dustTicks = 14;
    public int regenAfterTicks = 200;
    public float regenPerSec = 0.5f;

    // --- traits ---
    public static final class Fish extends TraitCurse.Stats {
        /**
         * ringMin and ringMax form a pair whose defaults span 1.6 to 3.0, a width of 1.4; nothing
         * in this class keeps ringMin at or below ringMax if either is changed.
         */
        public float ringMin = 1.6f;
        public float ringMax = 3.0f;
        public float hover = 0.5f;
        public float swimSpeed = 0.32f;
        public float dartSpeed = 0.75f;
        public float dartChance = 0.06f;
        public int dartMaxTicks = 14;
        public int recoverTicks = 10;
        /** Cooldown window between darts. */
        public int dartCooldownMin = 30;
        public int dartCooldownMax = 70;
        public int school = 6;
        { hp = 8f; damage = 2f; speed = 0.30f; reach = 0.8f; knock = 0.1f; attackCooldown = 30; attackTicks = 5; xp = 2; }
    }

    /**
     * Like Fish, the initializer block replaces the Stats defaults and leaves armor alone. The
     * leap range starts at 0.0f, so a distance of zero falls inside it.
     */
    public static final class Grub extends TraitCurse.Stats {
        public float leapFrom = 0.0f;
        public float leapTo = 5.0f;
        public float chew = 1.5f;
        public int leapCooldown = 60;
        public int leapMaxTicks = 20;
        public int latchMaxTicks = 120;
        public int chewEvery = 20;
        public int blindTicks = 40;
        public int shakeSneaks = 3;
        public int offStunTicks = 30;
        { hp = 14f; damage = 2f; speed = 0.27f; reach = 1.0f; knock = 0.2f; attackCooldown = 20; attackTicks = 6; xp = 3; }
    }

    /**
     * shieldMul, releaseFrac and the other fractional values here are plain floats; as a factor,
     * 0.35 turns 10 into 3.5. The initializer sets damage to 4.5f, a non-whole value, unlike most
     * groups.
     */
    public static final class Hostage extends TraitCurse.Stats {
        public float hostageRange = 12f;
        public float shieldMul = 0.35f;
        public float releaseFrac = 0.25f;
        public float fleeSpeed = 1.6f;
        public float throwKnock = 1.3f;
        public float keepAway = 3.5f;
        public int fleeTicks = 100;
        public int holdTicks = 24;
        public int grabCooldown = 120;
        public int regrabTicks = 400;
        { hp = 32f; damage = 4.5f; speed = 0.27f; reach = 1.6f; knock = 0.5f; attackCooldown = 22; attackTicks = 7; xp = 8; }
    }

    /**
     * The swoop cooldown bounds default to 50 and 90, a spread of 40 like Fish's dart cooldown;
     * both bounds are independent ints with no ordering check.
     */
    public static final class Ray extends TraitCurse.Stats {
        public float circleRadius = 6.0f;
        public float circleUp = 5.0f;
        public float glideSpeed = 0.32f;
        public float swoopSpeed = 0.95f;
        public float knockUp = 0.6f;
        public int swoopCooldownMin = 50;
        public int swoopCooldownMax = 90;
        public int swoopMaxTicks = 30;
        public int climbTicks = 30;
        { hp = 30f; damage = 5f; speed = 0.25f; reach = 1.2f; knock = 1.2f; attackCooldown = 20; attackTicks = 8; xp = 8; }
    }

    /**
     * The initializer sets speed to 0f, the only Stats group here with zero speed, and sets armor
     * to 2f, which Fish, Grub, Hostage and Ray leave at the Stats value.
     */
    public static final class Kiss extends TraitCurse.Stats {
        public float grabRange = 4.5f;
        public float lick = 1.5f;
        public float releaseFrac = 0.15f;
        public float pullTo = 2.4f;
        public int lickEvery = 10;
        public int holdMax = 100;
        public int grabCooldown = 80;
        public int retractTicks = 8;
        { hp = 50f; damage = 5f; speed = 0f; armor = 2f; reach = 2.4f; knock = 0.4f; attackCooldown = 26; attackTicks = 8; xp = 12; }
    }

    /**
     * Holds the most height and room values of any group: skyHeight 22 against skyMinRoom 12, and
     * hopHeight 4 against hopMinRoom 1.2. downTakenMul is above 1, so as a factor it enlarges a
     * value, turning 10 into 13.
     */
    public static final class Daruma extends TraitCurse.Stats {
        public float dropRange = 16f;
        public float crush = 12f;
        public float crushRadius = 2.6f;
        public float downTakenMul = 1.3f;
        public float riseDamage = 4f;
        public float riseRadius = 3.4f;
        public float skyHeight = 22f;
        public float skyMinRoom = 12f;
        public float hangSpeed = 0.7f;
        public float hopHeight = 4f;
        public float hopMinRoom = 1.2f;
        public float craterRadius = 2.5f;
        public int dropCooldown = 100;
        public int riseUpTicks = 10;
        public int hangTicks = 12;
        public int fallTicks = 20;
        public int hopTicks = 16;
        public int downTicks = 30;
        public int riseTicks = 10;
        public int crushSlowTicks = 40;
        { hp = 70f; damage = 6f; speed = 0.20f; armor = 6f; reach = 2.6f; knock = 0.8f; attackCooldown = 30; attackTicks = 8; xp = 18; }
    }

    /**
     * holes is an int count of 5 and holeHp a float of 6; the under window defaults to 12 through
     * 22. The initializer sets armor to 3f, matching Squid.
     */
    public static final class Mole extends TraitCurse.Stats {
        public float holeMin = 1.2f;
        public float holeMax = 3.6f;
        public float engageRange = 16f;
        public float holeHp = 6f;
        public int holes = 5;
        public int underMin = 12;
        public int underMax = 22;
        public int upTicks = 26;
        public int popTicks = 4;
        public int diveTicks = 5;
        public int noHolesStun = 60;
        public int holeLifeTicks = 600;
        { hp = 60f; damage = 8f; speed = 0.25f; armor = 3f; reach = 2.4f; knock = 0.5f; attackCooldown = 20; attackTicks = 7; xp = 18; }
    }

    /**
     * keepMin 7 and keepMax 13 bound a band of width 6 inside castRange 24. The initializer sets
     * reach to 0f, the only Stats group here with zero reach, and gives the highest Stats armor
     * apart from Dragon's.
     */
    public static final class Monk extends TraitCurse.Stats {
        public float hover = 0.4f;
        public float keepMin = 7f;
        public float keepMax = 13f;
        public float castRange = 24f;
        public float pillarRadius = 1.6f;
        public float lead = 4f;
        public int pillarFall = 10;
        public int pillarLinger = 10;
        { hp = 120f; damage = 12f; speed = 0.12f; armor = 12f; reach = 0f; knock = 0.6f; attackCooldown = 60; attackTicks = 12; xp = 30; }
    }

    /**
     * cutSpeedMul and cutDamageMul share the default 0.6; applied to this group's own damage of 16
     * and speed of 0.16, that factor would give 9.6 and 0.096.
     */
    public static final class Angler extends TraitCurse.Stats {
        public float lureDist = 3.2f;
        public float lureTrigger = 1.8f;
        public float bodyTrigger = 3.5f;
        public float lureHp = 8f;
        public float cutSpeedMul = 0.6f;
        public float cutDamageMul = 0.6f;
        public int resumeLureTicks = 200;
        { hp = 180f; damage = 16f; speed = 0.16f; armor = 8f; reach = 3.0f; knock = 0.2f; attackCooldown = 60; attackTicks = 16; xp = 40; }
    }

    /**
     * sweepHalfAngle is given as a half angle, so its default of 80 spans 160 degrees in total
     * when mirrored on both sides. chargeFrom 3.5 and chargeTo 12 bound a distance band of width
     * 8.5.
     */
    public static final class Brute extends TraitCurse.Stats {
        public float sweepHalfAngle = 80f;
        public float shellMul = 0.3f;
        public float turnRate = 4f;
        public float chargeFrom = 3.5f;
        public float chargeTo = 12f;
        public float chargeSpeed = 0.45f;
        public float shove = 8f;
        public float shoveKnock = 1.6f;
        public int chargeCooldown = 120;
        public int chargeMaxTicks = 30;
        public int wallStun = 20;
        { hp = 210f; damage = 12f; speed = 0.20f; armor = 10f; reach = 2.0f; knock = 1.0f; attackCooldown = 34; attackTicks = 12; xp = 45; }
    }

    /**
     * The only group with a toughness field. Its three factors default to 0.4, 0.65 and 0.7; the
     * charge band runs from 5 to 20, the widest charge band of any group here.
     */
    public static final class Dragon extends TraitCurse.Stats {
        public float toughness = 12f;
        public float hardMul = 0.4f;
        public float techMul = 0.65f;
        public float glideSpeed = 0.42f;
        public float chargeSpeed = 1.05f;
        public float chargeFrom = 5.0f;
        public float chargeTo = 20f;
        public float chargeKnock = 1.6f;
        public float orbitRadius = 7f;
        public float orbitUp = 3.0f;
        public float wrapRange = 3.4f;
        public float wrapDamage = 3f;
        public float wrapBreakFrac = 0.12f;
        public float guardRadius = 2f;
        public float guardMul = 0.7f;
        public int chargeCooldown = 90;
        public int chargeMaxTicks = 26;
        public int wrapTicks = 50;
        public int wrapEvery = 10;
        public int wrapCooldown = 170;
        public int guardTicks = 140;
        public int guardCooldown = 240;
        /**
         * missionShare is a float placed after the int fields, so the float and int grouping used
         * elsewhere in this class does not hold here; order of declaration has no effect on the
         * values.
         */
        public float missionShare = 0.12f;
        { hp = 260f; damage = 11f; speed = 0.30f; armor = 20f; reach = 3.2f; knock = 1.2f; attackCooldown = 28; attackTicks = 10; xp = 60; }
    }

    /**
     * keepMin 5 and keepMax 11 both sit inside shootRange 18. The initializer gives hp 55f and
     * armor 3f.
     */
    public static final class Squid extends TraitCurse.Stats {
        public float hover = 1.2f;
        public float keepMin = 5f;
        public float keepMax = 11f;
        public float shootRange = 18f;
        public float inkSpeed = 0.75f;
        public float inkGravity = 0.025f;
        public float inkDamage = 6f;
        public float splatRadius = 1.6f;
        public float bindRange = 2.6f;
        public float bindDamage = 3f;
        public float ownerBack = 4.5f;
        public float ownerLeash = 14f;
        public int inkLife = 70;
        public int blindTicks = 30;
        public int splatTicks = 100;
        public int splatSlowTicks = 20;
        public int bindTicks = 24;
        public int bindCooldown = 90;
        public int bindHoldTicks = 18;
        /**
         * spitShotTick defaults to 2, below this group's attackTicks of 9 set in the initializer;
         * nothing here ties the two together if either is changed.
         */
        public int spitShotTick = 2;
        public int blindGap = 100;
        { hp = 55f; damage = 6f; speed = 0.16f; armor = 3f; reach = 2.8f; knock = 0.3f; attackCooldown = 34; attackTicks = 9; xp = 18; }
    }

    /**
     * Does not extend TraitCurse.Stats and holds no creature stats; it groups spawn settings only.
     * minDist 24 and maxDist 44 both fall inside capRadius 48, and villageRadius also defaults to
     * 48.
     */
    public static final class Wild {
        public int intervalTicks = 60;
        /**
         * A float of 0.35 sits in the 0 to 1 range of a probability; villageMul is a separate
         * factor of 2, which as a multiplier would double 0.35 to 0.7.
         */
        public float chance = 0.35f;
        public float villageMul = 2f;
        public int perPlayer = 5;
        public int villageBonus = 2;
        public int perChunk = 2;
        public float capRadius = 48f;
        public float minDist = 24f;
        public float maxDist = 44f;
        public int yRange = 10;
        public int attempts = 6;
        public int villageRadius = 48;
        public int gradeAbove = 1;
        public boolean dayFade = true;
        /**
         * A new array is built for each Wild object, and its elements can be replaced in place.
         * The three defaults are Minecraft dimension identifiers for the overworld, the nether and
         * the end.
         */
        public String[] dims = {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"};
        /**
         * LinkedHashMap iterates in insertion order, so entries are visited in the order they were
         * put in. The map starts empty, so reading it with no added entries yields nothing.
         */
        public Map<String, Integer> weights = new LinkedHashMap<>();
    }

    /**
     * Not a Stats subclass, so hp, armor and xp are its own fields. firstSummon 200 is far below
     * summonEvery 1200, and minionCap 4 is twice summonCount 2.
     */
    public static final class Womb {
        public float hp = 200f;
        public float fieldRadius = 20f;
        public float hatchAt = 0.5f;
        public float chaseHpMul = 3f;
        public float armor = 4f;
        public int summonEvery = 1200;
        public int firstSummon = 200;
        public int summonCount = 2;
        public int minionCap = 4;
        public int summonTicks = 20;
        public int hatchTicks = 40;
        public int xp = 30;
    }

    /**
     * The largest group, split by blank lines into sub-blocks for core stats, spear, blast, self
     * burst, shield and sweep, stage and regen, and rewire and fields. Its xp of 200 is the
     * highest in this class.
     */
    public static final class Finger {
        public float hp = 380f;
        public float speed = 0.30f;
        public float armor = 10f;
        public float coreMul = 1.5f;

        public float spear = 12f;
        public float spear2 = 8f;
        public float spearReach = 4.5f;
        public int spearWindupTicks = 12;
        public int spearRecoverTicks = 14;
        public int comboGapTicks = 6;

        public float blastDamage = 10f;
        public float blastRadius = 2f;
        public float blastSpeed = 1.2f;
        /**
         * blastFrom 6 and blastTo 16 bound a distance band of width 10; blastSpread 16 happens to
         * equal blastTo but is an independent field.
         */
        public float blastFrom = 6f;
        public float blastTo = 16f;
        public float blastSpread = 16f;
        public int blastWindupTicks = 4;
        public int blastRecoverTicks = 18;
        public int blastCooldown = 60;
        public int blastLife = 40;

        public float selfBurst = 14f;
        public float selfBurstRadius = 3.5f;
        public float selfBurstKnock = 1.6f;
        public int burstWindupTicks = 20;
        public int selfBurstRecoverTicks = 20;
        public int selfBurstCooldown = 120;
        /**
         * An int count of 2; it sits beside selfBurstCooldown 120, which is twice blastCooldown
         * 60.
         */
        public int selfBurstMinFoes = 2;

        public float shieldHalfAngle = 70f;
        public int shieldHits = 3;
        public int shieldBreakTicks = 40;
        public int shieldRegenTicks = 300;
        public int blockTicks = 8;
        public float sweepRefinement = 0.4f;
        public float sweepRadius = 6f;
        public int sweepRecoverTicks = 20;
        public int emergeTicks = 30;
        /**
         * cooldownMin 14 and cooldownMax 28 form a window whose maximum is double its minimum.
         */
        public int cooldownMin = 14;
        public int cooldownMax = 28;

        /**
         * stage2At 0.5 and the pulse thresholds 0.6 then 0.3 are plain floats in the 0 to 1 range,
         * with pulseAt1 above pulseAt2.
         */
        public float stage2At = 0.5f;
        public int awakenTicks = 24;
        public float regenPerSec = 0.01f;
        public float pulseAt1 = 0.6f;
        public float pulseAt2 = 0.3f;
        public float pulseHeal = 0.2f;
        public float pulseStopFrac = 0.05f;
        public int regenAfterTicks = 60;
        public int soulStopTicks = 200;
        public int pulseCueTicks = 20;
        public int pulseHealTicks = 60;
        public int pulseStaggerTicks = 40;

        public int rewirePairs = 4;
        /**
         * rewireEvery defaults to 600 and rewireEvery2 to 300, half as long; the two are
         * independent ints, so changing one leaves the other.
         */
        public int rewireEvery = 600;
        public int rewireEvery2 = 300;
        public int edgeEvery = 1200;
        public int edgeOpenTicks = 400;
        public int edgeWalkTicks = 800;
        public int chaseEdgeEvery = 600;
        public int rippleTicks = 10;
        public float rewireRange = 48f;
        public float walkSpeed = 4.3f;
        /**
         * fieldRadius 20 equals Womb's fieldRadius but is a separate field; fieldBreak 32 is
         * larger than fieldRadius plus fieldGrow, which is 26.
         */
        public float fieldRadius = 20f;
        public float fieldHalfHeight = 16f;
        public float fieldGrow = 6f;
        public float fieldBreak = 32f;
        public float fieldJump = 5f;
        public float allyFieldRadius = 8f;
        public float allyLoseChance = 0.5f;
        public float allyGuardRange = 6f;
        public float uzuFieldRadius = 3f;
        public int allyFieldTicks = 200;
        public int allyFieldEvery = 800;
        public int allyGuardHits = 3;
        public int allyGuardRegenTicks = 300;
        public int uzuFieldTicks = 80;
        public int xp = 200;
    }

    /**
     * Not a Stats subclass. stage2At and tatariAt both default to 0.5 and eatAt to 0.6, so two of
     * these thresholds share a value by default but are set separately.
     */
    public static final class LandGod {
        public float hp = 280f;
        public float stomp = 11f;
        public float whip = 9f;
        public float tatari = 14f;
        public float speed = 0.22f;
        public float armor = 6f;
        public float coreMul = 1.5f;
        public float shrineRange = 16f;
        public float shrineArmor = 4f;
        public float shrineRegen = 0.5f;
        public float offeringArmor = 1f;
        public float offeringRegen = 0.15f;
        public float offeringHp = 12f;
        public float offeringRing = 5f;
        public float outsideArmorCut = 4f;
        public float stompRadius = 4f;
        public float stompFrom = 3.2f;
        public float whipRange = 5.5f;
        public float whipHalfAngle = 60f;
        public float tatariRadius = 12f;
        public float tatariAt = 0.5f;
        public int stompWindupTicks = 16;
        public int stompRecoverTicks = 20;
        public int whipWindupTicks = 12;
        public int whipRecoverTicks = 16;
        public int tatariTicks = 40;
        public int exposedTicks = 40;
        public int returnAfterTicks = 200;
        /**
         * offerings 4 and stakes 8 are separate int counts; offeringHp 12 and rootHp 6 are floats.
         */
        public int offerings = 4;
        public int cooldownMin = 16;
        public int cooldownMax = 32;

        public int stakes = 8;
        public float stage2At = 0.5f;
        public int awakenTicks = 24;
        public float eatAt = 0.6f;
        public float eatHeal = 0.2f;
        public float eatInterrupt = 0.08f;
        public int eatEvery = 500;
        public int eatTicks = 40;
        public int eatStagger = 30;
        public int eatWalkMax = 160;
        public float markDamage = 6f;
        public float markTatariMul = 1.5f;
        public int markMax = 3;
        /**
         * markFallTicks defaults to 400 and markFallTicks2 to 300; like the other "2" fields in
         * this class, it is an independent value.
         */
        public int markFallTicks = 400;
        public int markFallTicks2 = 300;
        public int markSlowTicks = 60;
        public int markBlockEvery = 100;
        public int markShrineEvery = 20;
        public int purifyWaterTicks = 10;
        public int markWarnTicks = 60;

        public float rootDamage = 7f;
        public float rootHp = 6f;
        public int rootBindTicks = 30;
        public int rootWindupTicks = 4;
        public int rootRecoverTicks = 16;
        public int rootEvery = 120;
        public float fenceRadius = 3f;
        public int fenceCount = 6;
        public int fenceTicks = 60;
        public int fenceWindupTicks = 4;
        public int fenceRecoverTicks = 20;
        public int fenceEvery = 400;
        public int bigTatariTicks = 36;
        /**
         * bigTatariFirst 100 is much shorter than bigTatariEvery 900.
         */
        public int bigTatariEvery = 900;
        public int bigTatariFirst = 100;

        public float allyRange = 10f;
        public float allyArmor = 6f;
        public float allyRegen = 0.5f;
        public float allySpiritRegen = 0.25f;
        public float allyOfferHeal = 0.15f;
        public int allyMoveEvery = 1200;
        public int allyOfferEvery = 400;
        public int allyMarkEvery = 100;
        public int xp = 80;
    }

    /**
     * Not a Stats subclass. Several lines below declare more than one field each; every
     * comma-separated name is its own public field with its own default.
     */
    public static final class Kuchi {
        public float hp = 180f;
        public float snip = 10f;
        public float speed = 0.30f;
        public float armor = 6f;
        public float coreMul = 1.5f;
        public float rageSpeed = 1.3f;
        public float rageDamageMul = 1.2f;
        public float backAngle = 110f;
        public float askRange = 8f;
        public float ringRadius = 6f;
        public float reachMin = 3f;
        public float reachMax = 5f;
        public float snipReach = 5.2f;
        public int ringFormTicks = 20;
        public int answerTicks = 200;
        public int askEvery = 600;
        public int askAfterSilent = 300;
        public int askEvery2 = 400;
        public int prettyTicks = 300;
        public int sosoTicks = 60;
        public int rageTicks = 400;
        public int rageAnimTicks = 16;
        public float slitFraction = 0.25f;
        public int slitTicks = 200;
        /**
         * Three int fields on one line: snipWindupTicks 16, snipGap 6 and snipRecoverTicks 20.
         */
        public int snipWindupTicks = 16, snipGap = 6, snipRecoverTicks = 20;
        public int slashParryStagger = 30;
        /**
         * Window of 20 to 40, so the maximum is double the minimum, as in Finger.
         */
        public int cooldownMin = 20, cooldownMax = 40;
        /**
         * throwFrom 6 and throwTo 12 are two float fields bounding a band of width 6.
         */
        public float throwFrom = 6f, throwTo = 12f;
        public float throwDamage = 7f;
        public float throwArc = 2.2f;
        public int throwWindupTicks = 4, throwOutTicks = 6, throwBackTicks = 6, throwCooldown = 100;
        public float cageRadius = 2.2f, cageDamage = 3f, cageHit = 0.9f;
        public int cageCount = 6, cageWindupTicks = 4, cageCloseTicks = 8, cageRecoverTicks = 16;
        public int cageEvery = 300;
        public float chaseFar = 10f, chaseBehind = 2.5f, chaseMax = 40f, chaseRunMul = 1.5f;
        public int chaseAwayTicks = 40, chaseUnseenTicks = 60, chaseVanishTicks = 4;
        /**
         * chaseCooldown 160 and chaseCooldown2 100 are separate ints.
         */
        public int chaseCooldown = 160, chaseCooldown2 = 100;
        public float candyRange = 4f;
        public int candyTicks = 40, candyCooldown = 400, candyWalkMax = 80;
        public float stage2At = 0.5f;
        public int unmaskTicks = 28;
        public int unmaskTearTick = 10;
        public int allyAskEvery = 400;
        public int allyChaseCooldown = 120;
        public int guardRingTicks = 120;
        public float allyGuardAt = 0.3f;
        public float allyGuardRange = 6f;
        public int xp = 40;
    }

    /**
     * Declares its own reach and attackCooldown rather than taking them from TraitCurse.Stats,
     * since it does not extend that class. leapFrom 1.5 and leapTo 11 bound a band of width 9.5.
     */
    public static final class Insect {
        public float hp = 70f;
        public float claw = 7f;
        public float kick = 9f;
        public float speed = 0.30f;
        public float armor = 5f;
        public float leapFrom = 1.5f;
        public float leapTo = 11f;
        public float behindDist = 1.8f;
        public float reach = 2.5f;
        public float guardRadius = 8f;
        public float boastRange = 16f;
        public int crouchTicks = 20;
        public int leapMaxTicks = 40;
        public int leapCooldown = 100;
        public int recoverTicks = 12;
        public int attackCooldown = 20;
        public int boastCooldown = 300;
        public int xp = 25;
    }

    /**
     * groundSlamMul 0.8 as a factor on slam 9 would give 7.2. perchMin 2.5 and perchMax 9 form a
     * range whose top exceeds perchSearch 8.
     */
    public static final class Tick {
        public float hp = 60f;
        public float slam = 9f;
        public float groundSlamMul = 0.8f;
        public float speed = 0.20f;
        public float armor = 4f;
        public float perchSearch = 8f;
        public float perchMin = 2.5f;
        public float perchMax = 9f;
        public float pounceRange = 4f;
        public float slamHit = 0.5f;
        public int curlTicks = 16;
        public int recoverTicks = 14;
        public int leapMaxTicks = 40;
        public int climbCooldown = 160;
        public int attackCooldown = 24;
        public int xp = 20;
    }

    /**
     * The smallest hp among groups that declare a watch cone: watchAngle 50 and watchRange 32 are
     * independent floats.
     */
    public static final class Doll {
        public float hp = 18f;
        public float punch = 3f;
        public float speed = 0.30f;
        public float armor = 1f;
        public float reach = 2.1f;
        public float watchAngle = 50f;
        public float watchRange = 32f;
        public int attackCooldown = 20;
        public int xp = 5;
    }

    /**
     * clingMin 2.5 and clingMax 7 bound a band of width 4.5; clingSpeed 0.16 is below the ground
     * speed of 0.26.
     */
    public static final class Spider {
        public float hp = 30f;
        public float drop = 5f;
        public float claw = 4f;
        public float speed = 0.26f;
        public float clingSpeed = 0.16f;
        public float armor = 2f;
        public float clingMin = 2.5f;
        public float clingMax = 7f;
        public float reach = 2.2f;
        public float dropHit = 0.45f;
        public int curlTicks = 12;
        public int recoverTicks = 12;
        public int attackCooldown = 20;
        public int springCooldown = 120;
        public int clingMaxTicks = 200;
        public int xp = 8;
    }

    /**
     * Has the same field layout as Mouth except that this group's hold field is named
     * biteHoldTicks where Mouth's is holdTicks; both share lungeTo 5.5 and a cooldown window of 24
     * to 44.
     */
    public static final class Eye {
        public float hp = 20f;
        public float bite = 3f;
        public float speed = 0.26f;
        public float armor = 0f;
        public float lungeSpeed = 0.85f;
        public float lungeUp = 0.32f;
        public float lungeTo = 5.5f;
        public int windupTicks = 12;
        public int lungeMaxTicks = 12;
        public int biteHoldTicks = 6;
        public int recoverTicks = 10;
        public int cooldownMin = 24;
        public int cooldownMax = 44;
        public int xp = 5;
    }

    /**
     * sight 16, sightSneak 8 and sightInvisible 4 halve at each step by default. spawnCap 4 and
     * spawnCap2 6 are separate limits, as are gazeCooldown 160 and gazeCooldown2 120.
     */
    public static final class Lord {
        public float hp = 120f;
        public float bite = 4f;
        public float slam = 7f;
        public float slamRadius = 2.4f;
        public float speed = 0.24f;
        public float armor = 2f;
        public int biteWindupTicks = 8;
        public int biteRecoverTicks = 12;
        public int biteCooldown = 30;
        public int heavyWindupTicks = 16;
        public int heavyLeapMaxTicks = 24;
        public int heavyRecoverTicks = 24;
        public int heavyCooldown = 90;
        public float heavyFrom = 3f;
        public float heavyTo = 12f;
        public int screamTicks = 20;
        public int screamCallTick = 10;
        public int screamCooldown = 300;
        public int frenzyTicks = 80;
        public float callRadius = 24f;
        public int xp = 15;
        public float stage2At = 0.5f;
        public int awakenTicks = 24;
        public float netRadius = 32f;
        public float sight = 16f;
        public float sightSneak = 8f;
        public float sightInvisible = 4f;
        /**
         * netEvery, netEyes, netTargets and netRays are independent int counts of 5, 10, 4 and 40.
         */
        public int netEvery = 5;
        public int netEyes = 10;
        public int netTargets = 4;
        public int netRays = 40;
        public int loseTrackTicks = 100;
        public int searchTicks = 200;
        public int foundEyes = 3;
        public float foundSpeedMul = 1.2f;
        public int gazeTicks = 10;
        public int gazeMutualTicks = 6;
        public int gazeFreezeTicks = 20;
        public int gazeCooldown = 160;
        public int gazeCooldown2 = 120;
        public int gazeProtectTicks = 60;
        public float gazeRange = 16f;
        public float gazeConeDeg = 30f;
        public float gazeAimDeg = 12f;
        public float gazeFaceDeg = 30f;
        public int gazeMutualBoss = 10;
        public int gazeCounterTicks = 5;
        public int gazeStaggerTicks = 40;
        public float gazeStaggerMul = 1.5f;
        public float gazeEyeHit = 0.75f;
        public int squintTicks = 8;
        public int relayFreezeTicks = 10;
        public int spawnEvery = 300;
        public int spawnCount = 2;
        public int spawnCap = 4;
        public int spawnCap2 = 6;
        public int admissionSpawnCap = 2;
        public int birthTicks = 20;
        public int birthPopTick = 6;
        public float youngHp = 12f;
        public float youngBite = 2f;
        public float allyReveal = 32f;
        public float allyScatter = 16f;
        public int allyGazeMob = 6;
        public int allyGazeBoss = 10;
        public int allyGazeCooldown = 160;
        public int allySpawnLife = 400;
        public int allySpawnMax = 3;
        public int allySpawnCooldown = 400;
    }

    /**
     * runSpeed 1.5 is a float field separate from speed 0.30; neither is derived from the other.
     */
    public static final class Teeth {
        public float hp = 12f;
        public float bite = 2.5f;
        public float speed = 0.30f;
        public float armor = 0f;
        public float runSpeed = 1.5f;
        public int biteCooldown = 20;
        public int xp = 3;
    }

    /**
     * Mirrors Fish in its ring and dart fields and shares dartMaxTicks 14 and the chance value
     * 0.06, but names that chance chargeChance and, unlike Fish, does not extend TraitCurse.Stats.
     * Its hp of 4 is the lowest in this class.
     */
    public static final class Fly {
        public float hp = 4f;
        public float bite = 1f;
        public float speed = 0.35f;
        public float armor = 0f;
        public float ringMin = 1.4f;
        public float ringMax = 3.2f;
        public float hoverUp = 1.2f;
        public float dartSpeed = 0.7f;
        public float chargeChance = 0.06f;
        public int dartMaxTicks = 14;
        public int recoverTicks = 12;
        public int cooldownMin = 16;
        public int cooldownMax = 36;
        public int xp = 1;
    }

    /**
     * Matches Eye field for field, apart from holdTicks, with higher hp, bite and xp; a change to
     * one group's values does not carry to the other.
     */
    public static final class Mouth {
        public float hp = 34f;
        public float bite = 5f;
        public float speed = 0.24f;
        public float armor = 1f;
        public float lungeSpeed = 0.75f;
        public float lungeUp = 0.30f;
        public float lungeTo = 5.5f;
        public int windupTicks = 14;
        public int lungeMaxTicks = 14;
        public int holdTicks = 12;
        public int recoverTicks = 12;
        public int cooldownMin = 24;
        public int cooldownMax = 44;
        public int xp = 8;
    }
}
