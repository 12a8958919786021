/*
 * Runs the blood supernova cast: start or feint pays the cost and puts the caster into the NOVA
 * cast, tick checks the orbit for water and bursts once s.t reaches novaArmMax, and trigger bursts
 * early once s.t has reached novaArmMin. burst is seeded from s.novaSeed, picked when the cast
 * begins, so one seed gives one pellet spread, and the same seed is sent to viewers. Each burst
 * rewrites LAST and lastPellets, and all paths end through BloodTechnique.finish.
 */
package net.quatero.technique.blood;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_5819;

/**
 * Supernova: blood orbs circle the body, then burst outward as pellets.
 */
public final class Supernova {
	private Supernova() {
	}

	static BloodConfig cfg() {
		return BloodModule.CONFIG;
	}

	/** last burst: damage and pellet count per target entity id */
	public static final Map<Integer, float[]> LAST = new LinkedHashMap<>();
	/**
	 * Pellets fired by the last burst, hit or not: novaOrbs times novaPellets, e.g. 6 orbs of 4
	 * give 24.
	 */
	public static int lastPellets;

	/**
	 * Checks run in order, cooldown, then anemia, then payment, so a caster who must wait is
	 * denied before anything is paid.
	 */
	static void start(class_1309 caster, BloodTechnique.State s) {
		BloodConfig cfg = cfg();
		if (BloodTechnique.now(caster) < s.ready[BloodTechnique.CD_NOVA]) {
			BloodTechnique.deny(caster, s, "wait");
			return;
		}
		if (s.anemia >= 2) {
			BloodTechnique.deny(caster, s, "blood_anemia");
			return;
		}
		if (!BloodTechnique.payAll(caster, s, cfg.novaCe, cfg.novaBlood)) {
			return;
		}
		BloodTechnique.begin(caster, s, BloodTechnique.Cast.NOVA, false);
		s.feint = false;
		s.novaSeed = caster.method_6051().method_43055();
		s.novas++;
		Net.anim(caster, "blood:supernova_set", 0, false, "blood:supernova_hold");
		BloodTechnique.sound(caster, BloodSounds.NOVA_SET, 1f, 1f);
		BloodNet.fx(caster, BloodNet.FX_NOVA, buf -> {
			buf.writeByte(BloodNet.NOVA_SET);
			buf.method_10804(cfg.novaArmMax);
		});
	}

	/** A feint: pays the full cost and shows a short swell that does not detonate on trigger. */
	static void feint(class_1309 caster, BloodTechnique.State s) {
		var cfg = cfg();
		if (BloodTechnique.now(caster) < s.ready[BloodTechnique.CD_NOVA]) {
			BloodTechnique.deny(caster, s, "wait");
			return;
		}
		if (s.anemia >= 2) {
			BloodTechnique.deny(caster, s, "blood_anemia");
			return;
		}
		// blocked while the skill slot is gated
		if (Techniques.gate(caster, Technique.Slot.SKILL_3, false) != null) {
			BloodTechnique.deny(caster, s, "blood_nova_locked");
			return;
		}
		var jb = Techniques.data(caster);
		// The reason is blood_short only when the caster's data exists and CE covers novaCe; a
		// missing record or too little CE gives ce.
		if (jb == null || jb.ce < cfg.novaCe || !BloodTechnique.canPay(caster, s, cfg.novaBlood)) {
			BloodTechnique.deny(caster, s, jb != null && !(jb.ce < cfg.novaCe) ? "blood_short" : "ce");
			return;
		}
		jb.ce -= cfg.novaCe;
		BloodTechnique.payBlood(caster, s, cfg.novaBlood);
		BloodNet.fx(caster, BloodNet.FX_CHARGE, buf -> {
			buf.writeByte(BloodNet.CHARGE_POP);
			buf.writeByte(2);
		});
		// nearly instant: straight into its brief swell
		s.cast = BloodTechnique.Cast.NOVA;
		// s.t starts novaFeintTicks short of novaArmMax. tick does not check feint, so when s.t
		// reaches novaArmMax it calls burst like a normal nova.
		s.t = cfg.novaArmMax - cfg.novaFeintTicks;
		s.feint = true;
		s.feints++;
		s.novas++;
		s.novaSeed = caster.method_6051().method_43055();
		BloodTechnique.cooldown(caster, s, BloodTechnique.CD_SENKETSU, cfg.senketsuCooldown);
		BloodTechnique.slow(caster, 0);
		Net.anim(caster, "blood:supernova_set", 0, false, "blood:supernova_hold");
		BloodTechnique.sound(caster, BloodSounds.NOVA_SET, 1f, 1.2f);
		BloodNet.fx(caster, BloodNet.FX_NOVA, buf -> {
			buf.writeByte(BloodNet.NOVA_FEINT);
			buf.method_10804(cfg.novaFeintTicks);
		});
		if (caster instanceof class_3222 player) {
			Techniques.sync(player);
		}
	}

	static void trigger(class_1309 caster, BloodTechnique.State s) {
		// Blood.broken("nova") lifts the minimum arm time.
		if (s.t < cfg().novaArmMin && !Blood.broken("nova")) {
			return; // a reflex tap in the first instant is nothing
		}
		if (!s.feint) { // feints don't detonate on trigger
			burst(caster, s);
		}
	}

	/**
	 * Orbs are spread evenly and turn 0.06 rad per tick. For i=1, n=4, t=0 the angle is π/2, so
	 * the offset is 0 on x and radius on z; height bobs within ±0.12.
	 */
	public static class_243 orb(class_243 center, int i, int n, double t, double radius) {
		double a = i * Math.PI * 2 / n + t * 0.06;
		return center.method_1031(Math.cos(a) * radius, Math.sin(t * 0.15 + i) * 0.12, Math.sin(a) * radius);
	}

	static class_243 center(class_1309 caster) {
		return caster.method_19538().method_1031(0, caster.method_17682() * 0.62, 0);
	}

	private static boolean entity(class_1297 entity) {
		return entity instanceof class_1309;
	}

	static void tick(class_1309 caster, BloodTechnique.State s) {
		BloodConfig cfg = cfg();
		if (!(caster.method_37908() instanceof class_3218 world)) {
			return;
		}
		// Checked only every 4th tick; one wet orb within 0.9 ends the whole cast at half
		// cooldown.
		if (s.t % 4 == 0) { // water tears the swirl apart (any orb)
			for (int i = 0; i < cfg.novaOrbs; i++) {
				if (BloodTechnique.waterNear(world, orb(center(caster), i, cfg.novaOrbs, s.t, cfg.novaOrbitRadius), 0.9)) {
					pop(caster, s);
					BloodTechnique.finish(caster, s);
					return;
				}
			}
		}
		if (s.t >= cfg.novaArmMax) {
			burst(caster, s); // held too long: detonates on its own
		}
	}

	static void pop(class_1309 caster, BloodTechnique.State s) {
		s.waterPops++;
		BloodNet.fx(caster, BloodNet.FX_NOVA, buf -> buf.writeByte(BloodNet.NOVA_POP));
		BloodTechnique.sound(caster, BloodSounds.WASH, 0.9f, 1f);
		BloodTechnique.cooldown(caster, s, BloodTechnique.CD_NOVA, cfg().novaCooldown / 2);
	}

	static void burst(class_1309 caster, BloodTechnique.State s) {
		BloodConfig cfg = cfg();
		if (!(caster.method_37908() instanceof class_3218 world)) {
			return;
		}
		class_5819 random = class_5819.method_43049(s.novaSeed);
		class_243 c = center(caster);

		// Candidates come from a cube of half-width novaRange around the center; pellets only
		// travel novaRange, so corner targets can't be reached.
		var candidates = world.method_8390(class_1309.class,
						new class_238(c, c).method_1014(cfg.novaRange),
						e -> e.method_5805() && e != caster && !e.method_7325())
				.stream().filter(e -> Techniques.canAffect(caster, e, true)).toList();

		// pellets fly outward from every orb and lean toward the target nearest that orb,
		// more strongly when it is within novaFar
		Map<class_1309, float[]> dealt = new LinkedHashMap<>();
		List<class_243[]> lines = new ArrayList<>();
		// Counted before firing, so blocked and missed pellets are still counted.
		int pellets = cfg.novaOrbs * cfg.novaPellets;
		for (int i = 0; i < cfg.novaOrbs; i++) {
			class_243 from = orb(c, i, cfg.novaOrbs, s.t, cfg.novaOrbitRadius);
			class_243 radial = from.method_1020(c).method_1029();
			class_1309 nearest = null;
			double best = Double.MAX_VALUE;
			for (var t : candidates) {
				// Squared distances, compared only with each other; sqrt is taken where a true
				// distance is needed.
				double d = t.method_5829().method_1005().method_1025(from);
				if (d < best) {
					best = d;
					nearest = t;
				}
			}
			for (int p = 0; p < cfg.novaPellets; p++) {
				class_243 dir = radial.method_1031(random.method_43059() * 0.45,
						random.method_43059() * 0.25,
						random.method_43059() * 0.45).method_1029();
				if (nearest != null) {
					class_243 to = nearest.method_5829().method_1005().method_1031(
									random.method_43059() * 0.35,
									random.method_43059() * 0.45,
									random.method_43059() * 0.35)
							.method_1020(from).method_1029();
					// Blend weight: within novaFar the direction is 0.25 of the jittered radial
					// and 0.75 toward the target, beyond it 0.65 and 0.35, then renormalized.
					double w = Math.sqrt(best) <= cfg.novaFar ? 0.75 : 0.35;
					dir = dir.method_1021(1 - w).method_1019(to.method_1021(w)).method_1029();
				}
				class_243 to = from.method_1019(dir.method_1021(cfg.novaRange));
				// block terrain stops a pellet; entities it reaches first take it, range decides
				var block = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
						class_3959.class_242.field_1348, caster));
				if (block.method_17783() != class_239.class_240.field_1333) {
					to = block.method_17784();
				}
				class_1309 hitFirst = null;
				double hitDist = Double.MAX_VALUE;
				class_243 hitPos = null;
				for (var t : candidates) {
					// Boxes are inflated by 0.15; among all candidates whose box the segment
					// enters, the one entered nearest the orb takes the pellet.
					var hit = t.method_5829().method_1014(0.15).method_992(from, to);
					if (hit.isPresent() && hit.get().method_1025(from) < hitDist) {
						hitDist = hit.get().method_1025(from);
						hitFirst = t;
						hitPos = hit.get();
					}
				}
				class_243 end = to;
				if (hitFirst != null) {
					end = hitPos;
					var acc = dealt.computeIfAbsent(hitFirst, x -> new float[2]);
					// Damage falls off from the pellet's travel distance plus 1.6, and each target
					// sums its pellets into one entry.
					acc[0] += Blood.novaPellet(Math.sqrt(hitDist) + 1.6, cfg.novaDamage,
							cfg.novaFar, cfg.novaFarMul);
					acc[1]++;
				} else if (block.method_17783() != class_239.class_240.field_1333 && random.method_43048(3) == 0) {
					Stains.add(world, block.method_17784(), block.method_17780(), 0.6f, caster.method_5667());
				}
				lines.add(new class_243[] {from, end});
			}
		}

		// Copies each array, so LAST keeps its own copy.
		LIST_RESULT(dealt);
		lastPellets = pellets;
		s.novaPellets += pellets;

		var source = BloodModule.sourceAt(world, BloodModule.BURST, caster, c);
		// One damage call per target with the summed amount, so many pellets don't each face the
		// hurt cooldown.
		for (var e : dealt.entrySet()) {
			var target = e.getKey();
			target.field_6008 = 0; // ignore the hurt cooldown
			if (target.method_5643(source, e.getValue()[0])) {
				s.novaHits++;
				BloodPoison.apply(caster, target);
				class_243 rel = target.method_5829().method_1005().method_1020(c).method_1029();
				BloodNet.fx(target, BloodNet.FX_HIT, buf -> {
					buf.writeByte(5); // burst blossom on impact
					BloodNet.pos(buf, rel);
					// bigger for more pellets
					buf.writeFloat(Math.min(1f, e.getValue()[1] / 8f));
				});
			}
		}
		// thick stains ring the caster
		for (int i = 0; i < 6; i++) {
			// Six points 60° apart with up to 0.5 rad of jitter, each dropped to the floor by
			// Stains.ground.
			double a = i * Math.PI / 3 + random.method_43058() * 0.5;
			Stains.ground(world, caster.method_19538().method_1031(Math.cos(a) * 2.2, 0.3, Math.sin(a) * 2.2),
					1.4f, caster.method_5667());
		}
		// Copied to a local so the buffer lambda writes this burst's seed.
		long seed = s.novaSeed;
		BloodNet.near(world, c, 96, BloodNet.FX_NOVA, caster.method_5628(), buf -> {
			buf.writeByte(BloodNet.NOVA_BURST); // burst visual for viewers
			buf.writeLong(seed);
			buf.method_10804(lines.size());
			for (var line : lines) {
				BloodNet.pos(buf, line[0]);
				BloodNet.pos(buf, line[1]);
			}
		});
		world.method_43128(null, c.field_1352, c.field_1351, c.field_1350, BloodSounds.NOVA_BURST, class_3419.field_15248, 1.6f, 1f);
		Net.anim(caster, "blood:supernova_burst");
		BloodTechnique.cooldown(caster, s, BloodTechnique.CD_NOVA, cfg.novaCooldown);
		Combat.markCombat(caster);
		// Cleared so a later start does not begin as a feint.
		s.feint = false;
		BloodTechnique.finish(caster, s);
	}

	private static void LIST_RESULT(Map<class_1309, float[]> got) {
		LAST.clear();
		for (var e : got.entrySet()) {
			LAST.put(e.getKey().method_5628(), e.getValue().clone());
		}
	}
}
