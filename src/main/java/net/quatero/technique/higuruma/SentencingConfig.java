/*
 * Holds the tunable defaults for Higuruma's court, domain, gavel, throws, pound, smash and NPC
 * behaviour as public mutable fields. Penalties reads them through HigurumaModule.CONFIG, using
 * hgSwordAnyone to decide whom a Deadly Sentence sword condemns and hgCeConfiscateAttackMul for
 * the strength confiscation.
 */
package net.quatero.technique.higuruma;

import net.quatero.QuateroConfig;

/**
 * Penalties calls cfg() on each use instead of caching values, so a field changed on this shared
 * instance applies from its next read.
 */
public final class SentencingConfig {

	public int higurumaBlockDamage = 2;
	public float hgDomainCost = 300;
	public int hgSignTicks = 20;
	public int hgDomainReopenTicks = 1200;
	public double hgDomainRadius = 15;
	public double hgStageRadius = 18;
	public int hgOpeningTicks = 40;
	public int hgStatementTicks = 200, hgRebuttalTicks = 200, hgVerdictTicks = 70, hgRetrialTicks = 200;
	public int hgClosingTicks = 40, hgTrialMax = 3;
	public int hgNpcThinkMin = 40, hgNpcThinkMax = 90;
	public int hgConfiscateTicks = 1200, hgConfiscateMitigatedTicks = 600;
	public int hgSwordTicks = 1200;
	// true = the sword condemns anyone; false = only the sentenced.
	public boolean hgSwordAnyone = true;
	public double hgSwordReach = 3.6;
	/**
	 * Penalties.confiscate adds this minus one as an attack damage modifier under ATTACK_ID, only
	 * if none is there yet. The default 0.5 gives an amount of -0.5 with the multiplying operation
	 * it uses, and the modifier lasts until the confiscation lapses or the entity loads with no
	 * confiscation entry.
	 */
	public float hgCeConfiscateAttackMul = 0.5f;
	public int hgDeedCap = 32, hgDeedEntities = 2048;
	public double hgWitnessRange = 24;
	public int hgRecentTicks = 24000, hgDeedMergeTicks = 200;
	public int hgMassKillTicks = 2400, hgMassKillCount = 5, hgSelfDefenceTicks = 200;
	public float hgGavelCost = 30, hgGavelDamage = 6, hgGavelBigDamage = 8, hgBigCost = 10;
	public int hgGavelCooldown = 12, hgBigCooldown = 10, hgGavelBigCooldown = 16;
	public int hgGavelBigTargets = 3;
	public double hgGavelReach = 3.2, hgGavelBigReach = 5.0;
	public double hgFightReachAdd = 0.5, hgGavelBigReachAdd = 1.5;
	public float hgFightKnock = 1.25f, hgFightBigKnock = 1.5f;
	// THE THROWS
	public float hgThrowCost = 25, hgThrowBigCost = 45;
	public float hgThrowDamage = 7, hgThrowBigDamage = 12;
	public double hgThrowSpeed = 1.3, hgThrowBigSpeed = 0.95;
	public double hgThrowRange = 18, hgThrowBigRange = 14;
	public double hgThrowBigRadius = 1.6;
	// THE POUND
	public float hgPoundCost = 60, hgPoundDamage = 11;
	public int hgPoundWindup = 10, hgPoundCooldown = 50;
	public double hgPoundRadius = 4.5, hgPoundCrater = 3.0, hgPoundAhead = 2.6;
	// THE SMASH
	public float hgSmashCost = 50, hgSmashDamage = 14;
	public int hgSmashWindup = 7, hgSmashCooldown = 40;
	public double hgSmashLength = 7.5, hgSmashHalfWidth = 1.7;

	// -- NPC Higuruma --
	public QuateroConfig.CombatProfile higurumaNpcStats =
			new QuateroConfig.CombatProfile(400, 8, 8, 3, 0.5f, 0.32f, 0.38f, 0.45f, 0.80f, 0.12f, 0.25f);
	public float higurumaNpcCeMax = 1400, higurumaNpcAggro = 0.55f, higurumaNpcDamageMul = 1.0f;
	public int higurumaNpcDomainAfter = 100, higurumaNpcDomainCooldown = 1200;
	public double higurumaNpcDomainRange = 10;
	public float higurumaNpcDomainReserve = 60;
	public boolean higurumaNpcDomainVsMobs = false;
	public float higurumaNpcRetrialChance = 0.8f;
	public boolean higurumaNpcSpareVillagers = true, higurumaNpcSpareSelfDefence = true;
	public double higurumaNpcSwordChase = 1.35;
}
