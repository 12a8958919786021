package net.quatero.technique.jogo;

/** All Jogo tuning. */
public final class VolcanoConfig {

    // ---- cross-cutting ----
    /** Block damage level for specials that scorch terrain; lower = gentler. */
    public int jogoBlockDamage = 2;
    /** Damage taken that interrupts a cast. */
    public float jogoCastInterruptDamage = 6f;

    // ---- InsectSwarm: bugs ----
    /** Cursed Energy per swarm. */
    public float bugCost = 60f;
    /** Bug chase speed, blocks/tick. */
    public float bugSpeed = 0.42f;
    /** Max bug turn rate, deg/tick. */
    public float bugTurn = 9f;
    /** Hit radius of a bug, blocks. */
    public float bugRadius = 1.6f;
    /** Damage per bug hit. */
    public float bugDamage = 4f;
    /** Number of insects in a swarm. */
    public int bugCount = 3;
    /** Ticks a bug lives. */
    public int bugLife = 36;
    /** Pre-launch shriek windup, ticks. */
    public int bugShriek = 12;
    /** Cooldown after launching a swarm. */
    public int bugCooldown = 50;
    /** Cap on simultaneous live bugs in the world. */
    public int bugMaxAlive = 6;

    // ---- Palm ----
    /** Cursed Energy per slam. */
    public float palmCost = 70f;
    /** Damage per palm slap. */
    public float palmDamage = 9f;
    /** Reach of one slap, blocks. */
    public float palmReach = 2.8f;
    /** Cooldown after a slam. */
    public int palmCooldown = 60;
    /** Cooldown after a slam during Burning Rage. */
    public int palmRageCooldown = 30;

    // ---- Eruption (ground vent) ----
    /** Cursed Energy per eruption. */
    public float ventCost = 80f;
    /** Eruption radius, blocks. */
    public float ventRadius = 1.6f;
    /** Eruption column height, blocks. */
    public float ventHeight = 8f;
    /** Eruption damage. */
    public float ventDamage = 11f;
    /** Launch strength of the eruption blast. */
    public float ventLift = 0.9f;
    /** Cooldown after an eruption. */
    public int ventCooldown = 50;
    /** Cap on simultaneous live eruptions in the world. */
    public int ventMaxAlive = 3;

    // ---- Heat ----
    public float heatFloor = 0.3f;

    // ---- Cross ----
    /** Cursed Energy per cross. */
    public float crossCost = 150f;
    /** Cross distance from the user, blocks. */
    public float crossOffset = 4f;
    /** Cross damage. */
    public float crossDamage = 10f;
    /** Cooldown after a cross. */
    public int crossCooldown = 160;

    // ---- Domain ----
    /** Cursed Energy to open the domain. */
    public float jogoDomainCost = 700f;
    /** Domain radius, blocks. */
    public float jogoDomainRadius = 17f;
    /** Stage radius, blocks. */
    public float jogoStageRadius = 20f;
    /** Start of the heat ramp, fraction of max health. */
    public float jogoHeatStart = 0.04f;
    /** End of the heat ramp, fraction of max health. */
    public float jogoHeatEnd = 0.10f;
    /**
     * A fraction; 0.5 is half of whatever it scales.
     */
    public float jogoDomainBreakFrac = 0.5f;
    public float jogoRefinement = 0.65f;
    public float jogoHeatShare = 0.4f;
    /** Domain lifetime, ticks. */
    public int jogoDomainTicks = 240;
    /** Cadence of heat pulses, ticks. */
    public int jogoHeatEvery = 10;
    /** Heat reduction per Fire Protection level. */
    public float heatPerFireProt = 0.025f;
    /** Heat reduction from fire resistance. */
    public float heatFireRes = 0.6f;

    // ---- Specials ----
    public float flameCost = 120f;
    public float flameRange = 11f;
    /**
     * The full spread is twice this, so 13 gives a 26 degree wide cone.
     */
    public float flameHalfAngle = 13f;
    public float flameDamage = 2f;
    public float flameTurn = 2.5f;
    /**
     * Four times flameTurn, so a player-driven flame turns faster than the default 2.5.
     */
    public float flameTurnPlayer = 10f;
    /**
     * 120 ticks is 6 seconds at 20 ticks per second.
     */
    public int flameCooldown = 120;
    public float lavaCost = 140f;
    public float lavaRadius = 4f;
    public float lavaDamage = 3f;
    /**
     * 300 ticks is 15 seconds, longer than the 240 tick (12 second) lavaCooldown below.
     */
    public int lavaCoolTicks = 300;
    public int lavaCooldown = 240;
    public float meteorCost = 500f;
    /**
     * Lower end of a range that meteorMaxR closes; keep this at or below the max.
     */
    public float meteorMinR = 8f;
    public float meteorMaxR = 16f;
    /** Meteor core health range. */
    public float meteorCoreMin = 50f;
    /**
     * Pairs with meteorCoreMin as a 50 to 80 range; keep max at or above min.
     */
    public float meteorCoreMax = 80f;
    /** Drift speed, blocks per tick. */
    public float meteorDrift = 0.08f;
    /** Cursed Energy to break the meteor. */
    public float meteorBreakCost = 150f;
    public float meteorDomainMax = 10f;
    /** Meteor fall time, ticks. */
    public int meteorFall = 36;
    /**
     * 900 ticks is 45 seconds, the longest cooldown in this file.
     */
    public int meteorCooldown = 900;
    /** Ticks the user is winded after a meteor. 20t = 1s. */
    public int meteorWinded = 20;
    /** Height above the user the meteor falls from, blocks. */
    public float meteorSkyHeight = 30f;
    /** Meteor fall tilt, degrees. */
    public float meteorTilt = 18f;
    public boolean meteorRock = true;
    // ---- Burning Rage ----
    public float rageCost = 200f;
    public float rageRadius = 4f;
    public float rageBurst = 6f;
    public float rageFist = 2f;
    /**
     * A multiplier above 1; 1.15 adds 15 percent, so 10 becomes 11.5.
     */
    public float rageVulnerable = 1.15f;
    public float rageFinisher = 3f;
    /**
     * 200 ticks is 10 seconds.
     */
    public int rageTicks = 200;
    /**
     * 600 ticks is 30 seconds, three times rageTicks.
     */
    public int rageCooldown = 600;

    /** Burn damage tuning. */
    public float burnExtraPerSecond = 0f;
    /**
     * 1.0 leaves the value unchanged.
     */
    public float burnFireMul = 1.0f;
    /**
     * 0.2 scales to a fifth, so 5 becomes 1.
     */
    public float vanillaFireMul = 0.2f;

    public float meteorFlash = 1.0f;

    // ---- block dismantle tuning ----
    public int jogoBlocksPerTick = 160;
    /**
     * One switch per terrain-scorching special, kept beside the shared jogoBlocksPerTick budget.
     */
    public boolean flameBlocks = true;
    public boolean ventBlocks = true;
    public boolean lavaBlocks = true;
    public boolean meteorBlocks = true;
}
