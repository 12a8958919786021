/*
 * Lists the shikigami, each with a key, slot count, sign value and tameable flag, and maps each
 * one to its cost, upkeep and health read from a config object. Per-constant bit masks let a set
 * of them be packed into one int.
 */
package net.quatero.technique.megumi;

public enum Shikigami {
	DOG_WHITE("dog_white", 1, 6, false), DOG_BLACK("dog_black", 1, 6, false), TOTALITY("totality", 1, 6, false),
	NUE("nue", 1, 8, true), TOAD("toad", 1, 6, true), SERPENT("serpent", 1, 10, true),
	ELEPHANT("elephant", 2, 30, true), RABBIT("rabbit", 1, 4, true), MAHORAGA("mahoraga", 2, 60, true);

	public final String key; public final int slots; public final int sign; public final boolean tameable;

	Shikigami(String key, int slots, int sign, boolean tameable) { this.key = key; this.slots = slots; this.sign = sign; this.tameable = tameable; }

	/**
	 * The bit depends on declaration order: NUE, the fourth constant, gives 1 << 3 = 8. Reordering
	 * the constants changes every stored mask.
	 */
	public int bit() { return 1 << ordinal(); }

	public boolean dog() { return this == DOG_WHITE || this == DOG_BLACK; }

	/**
	 * Linear search over all constants; returns null when no key matches.
	 */
	public static Shikigami byKey(String k) { for (Shikigami s : values()) if (s.key.equals(k)) return s; return null; }

	public float cost(TenShadowsConfig c) {
		return switch (this) { case DOG_WHITE, DOG_BLACK -> c.tsDogCost; case TOTALITY -> c.tsTotalityCost; case NUE -> c.tsNueCost; case TOAD -> c.tsToadCost; case SERPENT -> c.tsSerpentCost; case ELEPHANT -> c.tsElephantCost; case RABBIT -> c.tsRabbitCost; case MAHORAGA -> c.tsMahoragaShikiCost; };
	}

	public float upkeep(TenShadowsConfig c) {
		// Serpent costs no upkeep. Mahoraga's upkeep is its upkeep setting plus its drain setting.
		return switch (this) { case DOG_WHITE, DOG_BLACK -> c.tsDogUpkeep; case TOTALITY -> c.tsTotalityUpkeep; case NUE -> c.tsNueUpkeep; case TOAD -> c.tsToadUpkeep; case SERPENT -> 0F; case ELEPHANT -> c.tsElephantUpkeep; case RABBIT -> c.tsRabbitUpkeep; case MAHORAGA -> c.tsMahoragaShikiUpkeep + c.tsMahoragaShikiDrain; };
	}

	public float hp(TenShadowsConfig c) {
		return switch (this) { case DOG_WHITE, DOG_BLACK -> c.tsDogHp; case TOTALITY -> c.tsTotalityHp; case NUE -> c.tsNueHp; case TOAD -> c.tsToadHp; case SERPENT -> c.tsSerpentHp; case ELEPHANT -> c.tsElephantHp; case RABBIT -> c.tsRabbitHp; case MAHORAGA -> c.tsMahoragaHp; };
	}

	/**
	 * Mahoraga is flagged tameable but is not in this list.
	 */
	public static final Shikigami[] TAMEABLE_BASIC = { NUE, TOAD, SERPENT, ELEPHANT, RABBIT };
	/**
	 * The two dogs and Totality are the first three constants, so this mask is 1 | 2 | 4 = 7.
	 */
	public static final int START_TAMED = DOG_WHITE.bit() | DOG_BLACK.bit() | TOTALITY.bit();
}
