/*
 * Holds the tide technique's tunables as public mutable fields, each with its default. The cast
 * code, block queue and damage path read them through `DagonModule.CONFIG` at the moment of use,
 * so changing a field affects the next cast or tick. The sign and belly casts read the domain
 * cost, radius and belly values. The block queue reads its per-tick budget, and the damage path
 * reads the torrent shield factor.
 */
package net.quatero.technique.dagon;

/// All the Dagon-tide technique's tunables. Durations are in ticks.
public final class TideConfig {
    public int dagonBlockDamage = 2;
    public float tideCastInterruptDamage = 6f;
    public float swarmCost = 70f;
    public float swarmSpeed = 0.7f;
    public float swarmTurn = 10f;
    public float swarmBite = 1f;
    public int swarmCount = 12;
    public int swarmLife = 60;
    public int swarmBiteEvery = 2;
    public int swarmSwat = 3;
    public int swarmSweep = 6;
    public int swarmMax = 2;
    public int swarmCooldown = 60;
    public int swarmLatch = 40;
    public float eelCost = 110f;
    public float eelReach = 10f;
    public float eelDamage = 7f;
    public float eelHp = 8f;
    public float eelHoldSlow = 0.7f;
    public int eelHold = 20;
    public int eelCooldown = 120;
    public float crabCost = 220f;
    public float crabHp = 40f;
    public float crabArmor = 12f;
    public float crabToughness = 4f;
    public float crabClaw = 8f;
    public float crabUpkeep = 0.3f;
    public float crabSpeed = 0.18f;
    public float crabGuardRange = 6f;
    public int crabTicks = 400;
    public int crabCooldown = 300;
    public float floatCost = 30f;
    public float floatPerTick = 2f;
    public float floatHeight = 3f;
    public float floatDropHit = 6f;
    public int floatMax = 160;
    public int floatCooldown = 80;
    public float torrentCost = 90f;
    public float torrentLength = 14f;
    public float torrentWidth = 2.5f;
    public float torrentWidthEnd = 3.5f;
    public float torrentDamage = 6f;
    public float torrentPush = 2.5f;
    /**
     * Multiplies torrent damage when the victim is blocking and, on the horizontal plane, faces
     * the hit's origin with a dot product above 0.2. With the defaults, a hit of 6 becomes 6 × 0.4
     * = 2.4.
     */
    public float torrentShield = 0.4f;
    public int torrentTicks = 10;
    public int torrentCooldown = 50;
    public float shieldCost = 120f;
    public float shieldMelee = 0.3f;
    public float shieldTech = 0.5f;
    public float shieldDurability = 30f;
    public float shieldRadius = 1.6f;
    public float burstRadius = 4f;
    public float burstDamage = 6f;
    public float burstPush = 1.6f;
    public int shieldTicks = 80;
    public int shieldBurstAfter = 10;
    public int shieldCooldown = 200;
    public float waveCost = 450f;
    public float waveWidthMin = 6f;
    public float waveWidthMax = 16f;
    public float waveDamageMin = 10f;
    public float waveDamageMax = 24f;
    public float waveSpeed = 0.9f;
    public float waveRange = 28f;
    public float wavePull = 6f;
    public float waveHeightMin = 3f;
    public float waveHeightMax = 6f;
    public float waveWallHeight = 3f;
    public int waveMin = 20;
    public int waveMax = 80;
    public int waveBackwash = 20;
    public int waveCooldown = 900;
    public int waveCooldownPlayer = 540;
    public float puddleSlow = 0.75f;
    public int wetTicks = 200;
    public int puddleTicks = 100;
    public float tideDomainCost = 650f;          // cast-time fee for the Tide domain
    /**
     * Also used as the radius for the overlap or clash check before payment. It sets the reach of
     * the sign effects, which go to clients within this radius plus 24 blocks: 18 + 24 = 42 with
     * the defaults.
     */
    public float tideDomainRadius = 18f;         // radius of the Tide domain's barrier
    public float tideStageRadius = 21f;
    public float tideBiteStart = 0.025f;
    public float tideBiteEnd = 0.06f;
    public float tideDeathSwarmCost = 250f;
    public float tideFocusMul = 1.4f;
    public float tideOthersMul = 0.6f;
    public float tideSwatMul = 0.35f;
    public float tideDomainBreakFrac = 0.5f;
    public float tideRefinement = 0.75f;
    public float tideFistMul = 1.2f;
    public int tideDomainTicks = 240;
    public int tideBiteEvery = 10;
    public int tideDeathSwarmEvery = 5;
    public int tideSwatTicks = 20;
    public int tideSwatCooldown = 10;
    /**
     * With the defaults, the belly cast pays 650 + 150 = 800 at its payment tick, while the sign
     * cast pays 650.
     */
    public float bellyExtra = 150f;          // paid on top of tideDomainCost for the belly cast
    /**
     * Sent to the client as a var-int alongside the broken-sign stage. The server itself only
     * records the tick of the break in the cast state.
     */
    public int bellyWindow = 200;            // length of the belly window sent after a sign is broken by a hit
    public float restRegenMul = 2.0f;
    public float restCeMul = 1.5f;
    public float restRadius = 32f;
    public int restMaxTicks = 6000;
    public float seaRegenMul = 1.5f;
    public float seaCostMul = 0.8f;
    public float seaSwimMul = 1.5f;
    // Queued tide block changes applied per tick.
    public int dagonBlocksPerTick = 80;
    /**
     * Not read by the block, cast or damage code in these files.
     */
    public int tideGore = 2;
}
