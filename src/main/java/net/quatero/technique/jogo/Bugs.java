/*
 * Cast logic for two techniques that run through VolcanoTechnique.State: a bug swarm and a palm
 * strike. start and startPalm begin the cast, store a target id in s.targetId, and play the
 * animation, effect and sound. tick and tickPalm then act on s.t: they pay the cost, set the
 * cooldown and finish the cast. The swarm fires once, from s.t 10, as a horizontal fan of
 * BugEntity. The palm resolves on s.t 8 with a hit on the nearest target in a cone, plus
 * knockback.
 */
package net.quatero.technique.jogo;

import net.quatero.Net;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

/*
 * Bug swarm cast (a fan of homing bugs) and the close-range palm strike.
 */
final class Bugs {
	private Bugs() { }

	static VolcanoConfig cfg() { return JogoModule.CONFIG; }
	/**
	 * cast point at the caster's hands.
	 */
	static class_243 hands(class_1309 c) { return CraterCaster.castPoint(c, 1.0f); }

	static void start(class_1309 c, VolcanoTechnique.State s) {
		VolcanoTechnique.begin(c, s, VolcanoTechnique.Cast.BUGS, false, -0.3);
		class_1309 t = lockOn(c);
		// The target chosen at the start is checked again at release in tick; -1 means none.
		s.targetId = t == null ? -1 : t.method_5628();
		Net.anim(c, CraterCaster.clip(c, "jogo:bugs"), 14, false, "");
		if (c.method_37908() instanceof class_3218 sw)
			VolcanoNet.near(sw, c.method_19538(), 64, VolcanoNet.FX_BUGS, c.method_5628(), b -> {
				b.writeByte(VolcanoNet.BUG_WIND);
				b.method_10804(s.targetId);
			});
		c.method_37908().method_43128(null, c.method_23317(), c.method_23320(), c.method_23321(),
			VolcanoSounds.BUG_SWARM, class_3419.field_15248, 1, 1);
	}

	static void tick(class_1309 c, VolcanoTechnique.State s) {
		// Nothing happens before s.t 10. After that, every path through the rest of the method
		// calls finish.
		if (s.t < 10) return;
		VolcanoConfig cf = cfg();
		// On a failed payment the cast ends with a deny message and no cooldown; the cooldown is
		// only set once the cost is paid.
		if (!VolcanoTechnique.pay(c, s, cf.bugCost)) {
			VolcanoTechnique.deny(c, "ce");
			VolcanoTechnique.finish(c, s);
			return;
		}
		VolcanoTechnique.cooldown(c, s, VolcanoTechnique.CD_BUG, cf.bugCooldown);
		// Reuses the stored target while it resolves and passes method_5805. Otherwise it locks on
		// again, which may return null and leave the bugs without homing.
		class_1309 t = s.targetId >= 0 && c.method_37908().method_8469(s.targetId) instanceof class_1309 lv &&
			lv.method_5805() ? lv : lockOn(c);
		class_243 origin = hands(c);
		class_243 aim = Techniques.aimDir(c);
		double yaw0 = Math.atan2(-aim.field_1352, aim.field_1350);
		double pitch0 = Math.asin(Math.max(-1, Math.min(1, aim.field_1351)));
		// At least one bug is fired, even if bugCount is zero or negative.
		int n = Math.max(1, cf.bugCount);
		
		/*
		 * fanning out the bugs in the spray*/
		for (int i = 0; i < n; i++) {
			// Spreads the yaw evenly from -25 to +25 degrees, so n 5 gives -25, -12.5, 0, 12.5 and
			// 25, while a single bug flies straight. Every bug is tilted 10 degrees above the aim
			// pitch.
			double yaw = yaw0 + (n == 1 ? 0 : Math.toRadians(-25 + 50.0 * i / (n - 1)));
			double pitch = pitch0 + Math.toRadians(10);
			// Uses the same atan2(-x, z) yaw convention that yaw0 came from, so a zero offset
			// reproduces the aim apart from the tilt.
			class_243 dir = new class_243(-Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
			
			// Each bug spawns 0.3 ahead along its own direction and is recorded in s.bugs.
			BugEntity bug = new BugEntity(c.method_37908(), c, origin.method_1019(dir.method_1021(0.3)), dir, t);
			c.method_37908().method_8649(bug);
			s.bugs.add(bug);
		}
		int tid = t == null ? -1 : t.method_5628();
		VolcanoNet.fx(c, VolcanoNet.FX_BUGS, b -> { b.writeByte(VolcanoNet.BUG_LAUNCH); b.method_10804(tid); });
		VolcanoTechnique.finish(c, s);
	}

	static void startPalm(class_1309 c, VolcanoTechnique.State s) {
		VolcanoTechnique.begin(c, s, VolcanoTechnique.Cast.PALM, true, 0);
		class_1309 t = target(c);
		s.targetId = t == null ? -1 : t.method_5628();
		Net.anim(c, "jogo:palm", 18, false, "");
		if (c.method_37908() instanceof class_3218 sw)
			VolcanoNet.near(sw, c.method_19538(), 48, VolcanoNet.FX_PALM, c.method_5628(), b -> {
				b.writeByte(VolcanoNet.PALM_WIND);
				b.method_10804(s.targetId);
			});
		c.method_37908().method_43128(null, c.method_23317(), c.method_23320(), c.method_23321(),
			VolcanoSounds.PALM, class_3419.field_15248, 1, 1);
		// Only casters that aren't a class_3222 get a 0.25 push along their horizontal facing.
		class_243 f = class_243.method_1030(0, c.method_36454());
		if (!(c instanceof class_3222)) c.method_5762(f.field_1352 * 0.25, 0, f.field_1350 * 0.25);
	}

	@Nullable static class_1309 lockOn(class_1309 c) {
		// Tries Techniques.aim first. The fallback keeps entities within 28 of the eye, inside a
		// 30-degree cone around the aim, affectable and in line of sight.
		class_1309 soft = Techniques.aim(c, 28);
		if (soft != null) return soft;
		class_243 eye = c.method_33571();
		class_243 look = Techniques.aimDir(c);
		double bestS = -1;
		class_1309 best = null;
		double cosCone = Math.cos(Math.toRadians(30));
		for (class_1309 e : c.method_37908().method_8390(class_1309.class, c.method_5829().method_1014(28), en -> en != c &&
			en.method_5805() && !en.method_7325())) {
			class_243 to = e.method_5829().method_1005().method_1020(eye);
			double d = to.method_1033();
			if (d < 1e-3 || d > 28) continue;
			double dot = to.method_1021(1 / d).method_1026(look);
			if (dot < cosCone || !Techniques.canAffect(c, e, false) || !c.method_6057(e)) continue;
			// The score favours alignment and only lightly penalises distance. An entity dead
			// ahead at 25 scores 0.95 and beats one with dot 0.94 at 2 units, which scores 0.936.
			double sc = dot - d * 0.002;
			if (sc > bestS) {
				bestS = sc;
				best = e;
			}
		}
		return best;
	}

	/**
	 * @return the nearest affected entity in palm reach and in front of the caster, or null
	 */
	@Nullable static class_1309 target(class_1309 c) {
		double r = cfg().palmReach;
		// Uses method_5791 yaw with zero pitch, so the facing cone is horizontal only.
		class_243 look = class_243.method_1030(0, c.method_5791()).method_1029();
		class_1309 best = null;
		double bestD = Double.MAX_VALUE;
		for (class_1309 e : c.method_37908().method_8390(class_1309.class, c.method_5829().method_1014(r + 1), en -> en != c &&
			en.method_5805())) {
			if (!Techniques.canAffect(c, e, false) || !c.method_6057(e)) continue;
			// Reach is measured from 0.4 below the eye to the nearest point of the target's box.
			double d = BugEntity.boxDistance(e.method_5829(), c.method_33571().method_1031(0, -0.4, 0));
			if (d > r) continue;
			class_243 toE = e.method_19538().method_1020(c.method_19538()).method_18805(1, 0, 1);
			// Skips entities more than 35 degrees off the horizontal facing. An entity within 0.01
			// horizontally, such as one straight above, passes.
			if (toE.method_1027() > 1e-4 && toE.method_1029().method_1026(look) < Math.cos(Math.toRadians(35))) continue;
			if (d < bestD) {
				bestD = d;
				best = e;
			}
		}
		return best;
	}

	static void tickPalm(class_1309 c, VolcanoTechnique.State s) {
		VolcanoConfig cf = cfg();
		// The strike resolves only on tick 8, and the cooldown is set even on a miss. With no
		// target, pay is never called, and a miss effect is sent either when there is no target or
		// when payment fails.
		if (s.t == 8) {
			class_1309 t = target(c);
			VolcanoTechnique.cooldown(c, s, VolcanoTechnique.CD_PALM, s.rageLeft > 0 ? cf.palmRageCooldown : cf.palmCooldown);
			if (t != null && VolcanoTechnique.pay(c, s, cf.palmCost)) {
				s.palms++;
				class_243 p = t.method_5829().method_1005();
				boolean hit = Heat.hurt(c, t, Heat.PALM, cf.palmDamage, c, null, false);
				if (hit) {
					Burn.apply(c, t, 60);
					class_243 d = t.method_19538().method_1020(c.method_19538()).method_18805(1, 0, 1);
					// Knockback pushes the target horizontally away, or along the caster's facing
					// when the two overlap. m is 1 minus 0.75 times attribute field_23718, so 0.4
					// gives m 0.7 and a vertical push of 0.21.
					class_243 kb = d.method_1027() < 1e-4 ? class_243.method_1030(0, c.method_36454()) : d.method_1029();
					double m = 1 - 0.75 * t.method_26825(class_5134.field_23718);
					t.method_5762(kb.field_1352 * m, 0.3 * m, kb.field_1350 * m);
					t.field_6037 = true;
				}
				c.method_37908().method_43128(null, p.field_1352, p.field_1351, p.field_1350, VolcanoSounds.PALM_HIT,
					class_3419.field_15248, hit ? 1.3F : 0.7F, 1);
				if (c.method_37908() instanceof class_3218 sw)
					VolcanoNet.near(sw, p, 48, VolcanoNet.FX_PALM, c.method_5628(), b -> {
						b.writeByte(VolcanoNet.PALM_HIT);
						VolcanoNet.pos(b, p);
						b.writeBoolean(hit);
					});
			} else VolcanoNet.fx(c, VolcanoNet.FX_PALM, b -> b.writeByte(VolcanoNet.PALM_MISS));
		}
		// The palm cast ends at s.t 18 or later, whether it hit or not.
		if (s.t >= 18) VolcanoTechnique.finish(c, s);
	}

	/** live bugs the caster has out */
	static int alive(class_1309 c) {
		// Returns 0 when the caster has no technique state.
		VolcanoTechnique.State s = VolcanoTechnique.peek(c);
		return s == null ? 0 : VolcanoTechnique.bugsAlive(s);
	}

	/**
	 * A cube of half-size r centred on p.
	 */
	static class_238 around(class_243 p, double r) { return new class_238(p, p).method_1014(r); }
}
