package net.quatero.technique.gojo;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/**
 * Unlimited: a Red orb whose flight passes through the caster's own max Blue fuses into it.
 * The Blue then runs its fuse and explodes; {@link #explode} deals the zoned damage and
 * carves the sphere where the block rule allows it.
 */
public final class Unlimited {
	private Unlimited() {}

	static GojoConfig cfg() { return GojoModule.CONFIG; }

	/** Length of the fuse, in ticks. */
	static final int FUSE_TICKS = 14;

	/** How close Red's flight segment must pass to the max Blue's center to fuse. */
	static final double JOIN_R = 2.0;

	/** Within this distance of the center the blast deals full damage; beyond it the damage
	    falls off to {@link #EDGE_KEEP} at the radius. */
	static final double FULL_R = 2.0;

	/** Damage fraction kept at the blast edge. */
	static final float EDGE_KEEP = 0.4F;

	public static float falloff(double dist, double radius) {
		if (dist <= FULL_R) return 1f;
		// This return also keeps the division below from running when the radius is not above
		// FULL_R.
		if (dist >= radius) return EDGE_KEEP;
		// Falls linearly from 1 at FULL_R to EDGE_KEEP at the radius: with radius 6, a distance of
		// 4 keeps 1 - 0.6 × 2 / 4 = 0.7.
		return (float) (1.0 - (1f - EDGE_KEEP) * (dist - FULL_R) / (radius - FULL_R));
	}

	/** Shortest distance from point {@code p} to the flight segment {@code a→b} (clamped). */
	public static double segmentPointDistance(class_243 a, class_243 b, class_243 p) {
		class_243 ab = b.method_1020(a);
		double len2 = ab.method_1027();
		// t is clamped to 0..1, so points beyond either end measure to that end; a zero-length
		// segment measures to a.
		double t = len2 < 1e-12 ? 0 : Math.max(0, Math.min(1, p.method_1020(a).method_1026(ab) / len2));
		return a.method_1019(ab.method_1021(t)).method_1022(p);
	}

	/**
	 * Fuses Red into the caster's own live max Blue when Red's flight segment passes within
	 * {@link #JOIN_R} of the Blue's center and the cast is ready and paid for: Red is consumed,
	 * the Blue starts its fuse and the forming cue is broadcast. Returns true when Red was
	 * consumed, false to keep flying.
	 */
	static boolean tryJoin(RedOrbEntity red, class_243 from, class_243 to) {
		if (!(red.method_24921() instanceof class_1309 caster) || !(red.method_37908() instanceof class_3218 sw)) return false;
		GojoTechnique.State st = GojoTechnique.peek(caster);
		// Only a live max Blue in this world that is not in phase 2 can fuse.
		if (st == null || !(st.maxBlue instanceof BlueOrbEntity orb) || orb.method_31481() || !orb.isMax() || orb.phase() == 2 || orb.method_37908() != sw) return false;
		JujutsuData data = Techniques.data(caster);
		if (data == null || data.burnout > 0 || Techniques.of(caster) != GojoTechnique.INSTANCE) return false;
		class_243 center = orb.center();
		if (segmentPointDistance(from, to, center) > JOIN_R) return false;
		// Readiness and payment come last, so any other failed check spends nothing.
		if (!GojoTechnique.ready(caster, GojoTechnique.CD_PURPLE) || !data.tryPay(cfg().unlimitedCost)) return false;
		// Slot 6 goes on Purple's cooldown, not a separate one.
		st.ready[GojoTechnique.CD_PURPLE] = GojoTechnique.now(caster) + cfg().purpleCooldown;
		red.method_31472();
		orb.beginFuse();
		fuses++;
		int knock = GojoNpcBrain.blockRule(caster, ruleFor(sw));
		GojoNet.fxNear(sw, center, 64, GojoNet.FX_UNLIMITED, orb.method_5628(),
			buf -> write(buf, 0, center, cfg().unlimitedRadius, knock));
		sw.method_43128(null, center.field_1352, center.field_1351, center.field_1350, GojoSounds.PURPLE_FORM, class_3419.field_15248, 3f, 1f);
		return true;
	}

	// --- Explosion ---

	/** Center of the last explosion. */
	public static @Nullable class_243 lastBoom;

	static int ruleFor(class_3218 sw) { return Cut.rule(sw, cfg().unlimitedBlocks); }

	static void write(class_2540 buf, int phase, class_243 c, double radius, int boreRule) {
		// Layout: phase byte, center as three doubles, radius as a float, rule byte. The tryJoin
		// and explode cues share it.
		buf.writeByte(phase); buf.writeDouble(c.field_1352); buf.writeDouble(c.field_1351); buf.writeDouble(c.field_1350);
		buf.writeFloat((float) radius); buf.writeByte(boreRule);
	}

	/** The fused orb explodes: zoned damage with falloff, the carved sphere, and the blast cue. */
	static void explode(class_3218 sw, @Nullable class_1309 caster, BlueOrbEntity orb) {
		GojoConfig c = cfg();
		class_243 ctr = orb.center();
		double rad = c.unlimitedRadius;
		// The caster takes damage too, scaled by unlimitedSelfMul.
		for (class_1309 e : sw.method_8390(class_1309.class, new class_238(ctr, ctr).method_1014(rad + 1), x -> x.method_5805() && !(x instanceof class_1531))) {
			double ds = BlueOrbEntity.boxDistance(e.method_5829(), ctr);
			// The box query is coarse; entities whose boxes lie beyond the radius are skipped.
			if (ds > rad) continue;
			boolean self = e == caster;
			// The caster skips canAffect; every other entity must pass it.
			if (!self && !Techniques.canAffect(caster, e, true)) continue;
			class_1282 ds2 = GojoTechnique.source(sw, GojoTechnique.PURPLE_BURST, orb, caster);
			float dmg = c.unlimitedDamage * falloff(ds, rad) * (self ? c.unlimitedSelfMul : 1f);
			dmg = GojoNpcBrain.techDamage(caster, e, ds2, Paralysis.cap(caster, e, dmg));
			// Nothing is applied when the result is zero or below.
			if (dmg > 0) e.method_5643(ds2, dmg);
		}
		int boreRule = GojoNpcBrain.blockRule(caster, ruleFor(sw));
		if (boreRule >= 1) Carve.sphere(sw, caster, null, ctr, rad, 3);
		booms++; lastBoom = ctr;
		GojoNet.fxNear(sw, ctr, 96, GojoNet.FX_UNLIMITED, orb.method_5628(), buf -> write(buf, 1, ctr, rad, boreRule));
	}

	// --- Measurables ---
	/** Fusions started. */
	public static int fuses;
	/** Explosions. */
	public static int booms;
}
