package net.quatero.combat;

/**
 * Public fields hold the defaults. Balance.init swaps in the instance loaded from "balance".
 */
public final class BalanceConfig {
	public float techniqueVsMobMul = 2.6f;
	public float techniqueVsPlayerMul = 1.0f;
	public float percentVsBossMul = 0.4f;
	/**
	 * Keyed by technique id or damage type id. Entries override Balance's default tables, and
	 * negative values count as 1.
	 */
	public java.util.Map<String, Float> techniqueMul = new java.util.LinkedHashMap<>();
	public java.util.Map<String, Float> typeMul = new java.util.LinkedHashMap<>();
	// per-attacker iframe lanes for non-player victims (see Balance.beginHit)
	public boolean perAttackerIframes = true;
	// extra multiplier for quatero:fuga_domain damage
	public float ownDomainFugaMul = 2.0f;
}
