package net.quatero.jujutsu;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.quatero.Quatero;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * One body's CE pool and technique.
 */
public final class JujutsuData {
	/** null = not yet assigned. */
	public @Nullable class_2960 technique;
	/**
	 * Not clamped to the ceiling on decode.
	 */
	public float ce;
	/** Per-body ceiling. Negative = absent → the config ceiling. */
	public float max = -1;
	/** Per-body regen per tick. Negative = absent → the config rates. */
	public float regen = -1;
	public int burnout;

	/* Transient, never persisted. */
	public transient @Nullable class_2960 lent;
	public transient Techniques.LendMode lentMode = Techniques.LendMode.COPY;
	/** Ceiling override for this body. Negative = none. */
	public transient float bodyMax = -1f;
	/** Ceiling, regen and cost multipliers. */
	public transient float capMul = 1f;
	public transient float regenMul = 1f;
	public transient float costMul = 1f;

	/** Effective ceiling: {@link #baseMax()} times {@link #capMul}. */
	public float max() {
		return baseMax() * capMul;
	}

	/** Body override, else the stored ceiling, else config. */
	public float baseMax() {
		// A zero override counts: bodyMax = 0 gives a ceiling of 0 even with a stored max.
		return bodyMax >= 0f ? bodyMax : max >= 0f ? max : Quatero.CONFIG.ceMax;
	}

	/** Cost after {@link #costMul}. */
	public float cost(float raw) {
		return raw * costMul;
	}

	/** Effective regen this tick, times {@link #regenMul}. */
	public float regen(boolean inDomain) {
		/* A per-body rate gets the domain bonus as the config's domain/base
		 * ratio. */
		if (regen < 0)
			return (inDomain ? Quatero.CONFIG.ceRegenInDomainPerTick : Quatero.CONFIG.ceRegenPerTick) * regenMul;
		// Example: config base 1, domain 3, per-body regen 0.5 gives 1.5 in a domain.
		return (inDomain ? regen * domainRegenRatio() : regen) * regenMul;
	}

	/** Config in-domain regen over base regen (1 when base is not positive). */
	public static float domainRegenRatio() {
		float base = Quatero.CONFIG.ceRegenPerTick;
		// A base of 0 gives ratio 1, so per-body rates then get no domain bonus.
		return base > 0 ? Quatero.CONFIG.ceRegenInDomainPerTick / base : 1f;
	}

	/** Pays {@link #cost(float)} if the pool holds it. */
	public boolean tryPay(float cost) {
		// Example: tryPay(10) with costMul 1.5 takes 15.
		cost = cost(cost);
		if (ce < cost) return false;
		ce -= cost;
		return true;
	}

	/** Refund unused cost, clamped to {@link #max()}. */
	public void refund(float cost) {
		// The amount is added as given, without costMul; a pool already above the ceiling drops to
		// it.
		ce = Math.min(max(), ce + cost);
	}

	/**
	 * Only these five fields are stored; the transient fields go back to their defaults on decode.
	 */
	public static final Codec<JujutsuData> CODEC = RecordCodecBuilder.create(i -> i.group(
			class_2960.field_25139.optionalFieldOf("technique").forGetter(d -> Optional.ofNullable(d.technique)),
			Codec.FLOAT.optionalFieldOf("ce", 0f).forGetter(d -> d.ce),
			Codec.FLOAT.optionalFieldOf("max", -1f).forGetter(d -> d.max),
			Codec.FLOAT.optionalFieldOf("regen", -1f).forGetter(d -> d.regen),
			Codec.INT.optionalFieldOf("burnout", 0).forGetter(d -> d.burnout)
	).apply(i, (technique, ce, max, regen, burnout) -> {
		JujutsuData data = new JujutsuData();
		data.technique = technique.orElse(null);
		data.ce = ce;
		data.max = max;
		data.regen = regen;
		data.burnout = burnout;
		return data;
	}));
}
