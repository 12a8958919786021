package net.quatero.technique.megumi;

import java.util.Arrays;

import net.quatero.Quatero;
import net.minecraft.class_1282;
import net.minecraft.class_2487;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * Adaptation state. Repeated hits from one damage group advance that group's tier turn by turn, reducing the damage it deals; switching
 * groups can reset the current progress.
 */
public final class Adaptation {

	public enum Group {
		LIMITLESS(4), VOID(5), SLASH(2), FIRE(1), BLAST(1), PIERCE(1), SHADOW(1), BLUNT(2), FRAME(2), BLOOD(2);

		/**
		 * Number of tiers needed for full adaptation; also the divisor in mul, so tiers step the
		 * damage down in equal parts.
		 */
		public final int k;
		public final class_6862<class_8110> tag;

		Group(int k) {
			this.k = k;
			this.tag = class_6862.method_40092(class_7924.field_42534, Quatero.id("adapt/" + name().toLowerCase()));
		}
	}

	public static final Group[] GROUPS = Group.values();

	/** The group this damage source belongs to; null when it has no group tag and no attacker. */
	@Nullable
	public static Group of(class_1282 src) {
		for (Group g : GROUPS) {
			// BLUNT is skipped here so it only acts as a fallback. When a source carries several
			// group tags, the earliest constant in GROUPS wins.
			if (g != Group.BLUNT && src.method_48789(g.tag)) {
				return g;
			}
		}
		// A source with no group tag but with an attacker counts as BLUNT.
		return (src.method_48789(Group.BLUNT.tag) || src.method_5529() != null) ? Group.BLUNT : null;
	}

	public final int[] tier = new int[GROUPS.length];
	/** Group being adapted right now. */
	@Nullable
	public Group target;
	/**
	 * Counted in ticks toward turnTicks; each same-group hit adds hitBonus on top.
	 */
	public float progress;
	/**
	 * Half of Long.MIN_VALUE keeps now - lastHit from overflowing, so it stays far above any
	 * window until the first hit.
	 */
	public long lastHit = Long.MIN_VALUE / 2;
	public int turns;

	public void onHit(Group g, long now, int hitBonus, boolean resetOnSwitch) {
		// The hit that switches target adds no bonus. Progress carries over unless resetOnSwitch
		// is set.
		if (this.target != g) {
			this.target = g;
			if (resetOnSwitch) {
				this.progress = 0f;
			}
		} else {
			this.progress += hitBonus;
		}
		this.lastHit = now;
	}

	/**
	 * One tick of the turn loop. Returns the group whose tier just rose, or null.
	 */
	@Nullable
	public Group tick(long now, int windowTicks, int turnTicks) {
		if (this.target == null) {
			return null;
		}
		// A fully adapted target keeps its progress pinned at zero.
		if (this.tier[this.target.ordinal()] >= this.target.k) {
			this.progress = 0f;
			return null; // already fully adapted
		}
		if (now - this.lastHit > windowTicks) {
			return null; // too long since the last hit
		}
		this.progress += 1;
		if (this.progress < turnTicks) {
			return null;
		}
		this.progress = 0f;
		this.tier[this.target.ordinal()] = Math.min(this.target.k, this.tier[this.target.ordinal()] + 1);
		this.turns++;
		return this.target;
	}

	/** Damage multiplier from this group's tier (0 = fully adapted). */
	public float mul(@Nullable Group g) {
		// Example: SLASH (k=2) at tier 1 gives 0.5; LIMITLESS (k=4) at tier 3 gives 0.25.
		return g == null ? 1f : Math.max(0f, 1f - (float) this.tier[g.ordinal()] / g.k);
	}

	public boolean full(Group g) {
		return this.tier[g.ordinal()] >= g.k;
	}

	// 3 bits per group, 30 bits in total.
	public static final int TIER_BITS = 3, TIER_MASK = (1 << TIER_BITS) - 1;

	public int packedTiers() {
		int v = 0;
		for (Group g : GROUPS) {
			// Group i uses bits 3i to 3i+2, so ten groups fill 30 bits. The largest k is 5, so no
			// tier is clipped by the mask.
			v |= Math.min(TIER_MASK, this.tier[g.ordinal()]) << (g.ordinal() * TIER_BITS);
		}
		return v;
	}

	/** Progress toward the next turn, clamped to 0..1. */
	public float progress01(int turnTicks) {
		return Math.max(0, Math.min(1, this.progress / Math.max(1, turnTicks)));
	}

	public void reset() {
		Arrays.fill(this.tier, 0);
		this.target = null;
		this.progress = 0f;
		this.turns = 0;
	}

	public class_2487 write() {
		class_2487 t = new class_2487();
		// The tag gets a copy, so later hits don't change an already written tag.
		t.method_10539("Tier", this.tier.clone());
		t.method_10569("Target", this.target == null ? -1 : this.target.ordinal());
		t.method_10548("Progress", this.progress);
		t.method_10569("Turns", this.turns);
		return t;
	}

	public void read(class_2487 t) {
		int[] a = t.method_10561("Tier");
		// Extra saved entries are ignored, and missing ones keep their current value. Each tier is
		// clamped to 0..k.
		for (int i = 0; i < Math.min(a.length, this.tier.length); i++) {
			this.tier[i] = Math.max(0, Math.min(GROUPS[i].k, a[i]));
		}
		int i = t.method_10545("Target") ? t.method_10550("Target") : -1;
		// An out-of-range or absent ordinal clears the target.
		this.target = i >= 0 && i < GROUPS.length ? GROUPS[i] : null;
		this.progress = t.method_10583("Progress");
		this.turns = t.method_10550("Turns");
	}
}
