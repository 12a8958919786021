package net.quatero.technique.jogo;

import net.quatero.Net;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Jogo's flame breath as a channelled cast: after a wind-up the caster exhales a cone
 * of fire that turns toward the aim at a capped rate, damaging and igniting entities
 * in the cone and setting fire to the blocks its center line hits.
 */
final class Flame {

	private Flame() {
	}

	static VolcanoConfig cfg() {
		return JogoModule.CONFIG;
	}

	static void start(class_1309 caster, VolcanoTechnique.State s) {
		VolcanoTechnique.begin(caster, s, VolcanoTechnique.Cast.FLAME, false, -0.6);
		// The flame starts pointed along the aim direction.
		class_243 dir = Techniques.aimDir(caster);
		// Yaw is atan2(-x, z) and pitch is -asin(y), with y clamped so a value just past ±1 cannot
		// give NaN. For example, (0, 0, 1) gives yaw 0 and pitch 0, and straight up gives pitch
		// -90.
		s.flameYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
		s.flamePitch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(dir.field_1351, -1, 1)));
		s.flameHit.clear();
		Net.anim(caster, CraterCaster.clip(caster, "jogo:flame_wind"), 12, false, "");
		VolcanoNet.fx(caster, VolcanoNet.FX_FLAME, b -> b.writeByte(VolcanoNet.FLAME_WIND));
		caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23320(), caster.method_23321(),
				VolcanoSounds.FLAME_INHALE, class_3419.field_15248, 1.0f, 1.0f);
	}

	static class_243 origin(class_1309 caster) {
		return Bugs.hands(caster).method_1019(dir(caster.method_36454(), caster.method_36455()).method_1021(0.15));
	}

	static class_243 dir(float yaw, float pitch) {
		return class_243.method_1030(pitch, yaw);
	}

	static void tick(class_1309 caster, VolcanoTechnique.State s) {
		VolcanoConfig c = cfg();
		int t = s.t;
		// Players re-aim freely during the wind-up.
		boolean player = caster instanceof class_1657;
		// Non-players keep the start direction until the exhale begins.
		if (player && t <= 12) {
			class_243 dir = Techniques.aimDir(caster);
			s.flameYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
			s.flamePitch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(dir.field_1351, -1, 1)));
		}
		// Cost is paid when the wind-up ends. If payment fails, the cast ends and no cooldown is
		// set.
		if (t == 12) {
			if (!VolcanoTechnique.pay(caster, s, c.flameCost)) {
				VolcanoTechnique.deny(caster, "ce");
				cancel(caster, s);
				VolcanoTechnique.finish(caster, s);
				return;
			}
			VolcanoTechnique.cooldown(caster, s, VolcanoTechnique.CD_FLAME, c.flameCooldown);
			Net.anim(caster, CraterCaster.clip(caster, "jogo:flame"), 40, false, ""); // 2.0 s exhale
			float yaw = s.flameYaw;
			float pitch = s.flamePitch;
			VolcanoNet.fx(caster, VolcanoNet.FX_FLAME, b -> {
				b.writeByte(VolcanoNet.FLAME_ON);
				b.writeFloat(yaw);
				b.writeFloat(pitch);
			});
			caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23320(),
					caster.method_23321(), VolcanoSounds.FLAME_ROAR, class_3419.field_15248, 1.6f, 1.0f);
		}
		// The exhale covers ticks 13–52, 40 ticks in all, matching the 40-tick animation.
		if (t > 12 && t <= 52) {
			// Turn toward the aim at a capped rate per tick.
			class_243 dir = Techniques.aimDir(caster);
			float wantYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
			float wantPitch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(dir.field_1351, -1, 1)));
			// The yaw difference is wrapped so turning takes the short way round; pitch is not
			// wrapped.
			float dYaw = class_3532.method_15393(wantYaw - s.flameYaw);
			float dPitch = wantPitch - s.flamePitch;
			float rate = player ? c.flameTurnPlayer : c.flameTurn;
			s.flameYaw += class_3532.method_15363(dYaw, -rate, rate);
			s.flamePitch += class_3532.method_15363(dPitch, -rate, rate);
			if (player || t % 2 == 0) {
				// Direction updates every tick for players, every other tick otherwise.
				float yaw = s.flameYaw;
				float pitch = s.flamePitch;
				VolcanoNet.fx(caster, VolcanoNet.FX_FLAME, b -> {
					b.writeByte(VolcanoNet.FLAME_DIR);
					b.writeFloat(yaw);
					b.writeFloat(pitch);
				});
			}
			// Burn passes run at t = 13, 17, …, 49, ten in all.
			if ((t - 12) % 4 == 1) {
				burnPass(caster, s);
			}
			// Scorch runs at t = 16, 24, 32, 40 and 48.
			if ((t - 12) % 8 == 4 && caster.method_37908() instanceof class_3218 sw) {
				scorch(sw, caster, s);
			}
			if (t == 34) {
				caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23320(),
						caster.method_23321(), VolcanoSounds.FLAME_ROAR, class_3419.field_15248, 1.4f, 0.95f);
			}
		}
		if (t == 52) {
			VolcanoNet.fx(caster, VolcanoNet.FX_FLAME, b -> b.writeByte(VolcanoNet.FLAME_OFF));
			VolcanoTechnique.setSlow(caster, -0.3);
		}
		// The cast finishes 8 ticks after the exhale ends.
		if (t >= 60) {
			VolcanoTechnique.finish(caster, s);
		}
	}

	/**
	 * One damage pass: living entities in the cone with line of sight to the origin
	 * take falloff-scaled flame damage and, when hurt, are set burning and recorded in
	 * {@link VolcanoTechnique.State#flameHit}.
	 */
	static void burnPass(class_1309 caster, VolcanoTechnique.State s) {
		VolcanoConfig c = cfg();
		s.flameTicks++;
		class_243 origin = origin(caster);
		class_243 dir = dir(s.flameYaw, s.flamePitch);
		double range = c.flameRange;
		double half = Math.toRadians(c.flameHalfAngle);
		// The box is widened by the cone radius at full range plus 1.5, so hitboxes overhanging
		// the cone are still collected.
		class_238 box = new class_238(origin, origin.method_1019(dir.method_1021(range)))
				.method_1014(range * Math.tan(half) + 1.5);
		for (class_1309 e : caster.method_37908().method_8390(class_1309.class, box,
				l -> l != caster && l.method_5805())) {
			float f = falloff(origin, dir, e.method_5829(), range, half);
			if (f <= 0f) {
				continue;
			}
			class_243 center = e.method_5829().method_1005();
			class_3965 los = caster.method_37908().method_17742(
					new class_3959(origin, center, class_3959.class_3960.field_17558,
							class_3959.class_242.field_1348, caster));
			if (los.method_17783() == class_239.class_240.field_1332
					&& los.method_17784().method_1025(origin) < center.method_1025(origin) - 0.25) {
				continue; // a wall between the origin and the body blocks the flame
			}
			// Contact point on the flame axis at the target's distance, capped at range.
			class_243 contact = origin.method_1019(dir.method_1021(Math.min(range, center.method_1022(origin))));
			if (Heat.hurt(caster, e, Heat.FLAME, c.flameDamage * f, null, contact, false)) {
				// Only entities that Heat.hurt reports as hurt are ignited and recorded, with the
				// caster's current age.
				Burn.apply(caster, e, 40);
				s.flameHit.put(e.method_5628(), (long) caster.field_6012);
			}
		}
	}

	/**
	 * Damage factor for a hitbox: 0 outside the cone or range, 1 up to 6 blocks out,
	 * then easing down to 0.5 at full range.
	 */
	static float falloff(class_243 origin, class_243 dir, class_238 box, double range, double half) {
		class_243 rel = box.method_1005().method_1020(origin);
		double along = rel.method_1026(dir);
		// Targets up to 0.3 past the range are still counted.
		if (along < 0 || along > range + 0.3) {
			return 0f;
		}
		double off = rel.method_1020(dir.method_1021(along)).method_1033();
		// The cone width uses at least 0.4 along, plus 0.35 and half the box's average size. This
		// keeps targets right at the origin inside.
		if (off > Math.tan(half) * Math.max(0.4, along) + 0.35 + box.method_17939() / 2) {
			return 0f;
		}
		if (along <= 6) {
			return 1f;
		}
		// For example, range 14 and along 10 give (4 / 8) → 0.75. The 0.01 floor avoids division
		// by zero when range is 6 or less.
		return (float) class_3532.method_16436((along - 6) / Math.max(0.01, range - 6), 1.0, 0.5);
	}

	/** Sets fire to the blocks where the flame's center line hits within range. */
	static void scorch(class_3218 level, class_1309 caster, VolcanoTechnique.State s) {
		class_243 origin = origin(caster);
		class_243 dir = dir(s.flameYaw, s.flamePitch);
		class_3965 hit = level.method_17742(new class_3959(origin, origin.method_1019(dir.method_1021(cfg().flameRange)),
				class_3959.class_3960.field_17559, class_3959.class_242.field_1348, caster));
		if (hit.method_17783() != class_239.class_240.field_1332) {
			return;
		}
		Molten.ignite(level, hit.method_17777(), hit.method_17780(), caster, cfg().flameBlocks);
	}

	static void cancel(class_1309 caster, VolcanoTechnique.State s) {
		VolcanoNet.fx(caster, VolcanoNet.FX_FLAME, b -> b.writeByte(VolcanoNet.FLAME_OFF));
		Net.anim(caster, CraterCaster.clip(caster, "jogo:flame"), 1, false, "");
	}
}
