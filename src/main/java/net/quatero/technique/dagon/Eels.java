/*
 * Eels runs the volley as steps keyed to s.t. At 2 it sends the out effect and sound. At 6 it pays
 * the cost, locks a target and spawns two mirrored eels. After 6 it prunes removed eels and ends
 * once none remain or s.t reaches 34. end and cancel both make any live eels vanish, clear the
 * list and play the end animation and effect. Only end calls finish.
 */
package net.quatero.technique.dagon;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3419;

/** eel volley — two eels, one per arm, that shoot out at a locked target and return. */
final class Eels {

	private Eels() {
	}

	static TideConfig cfg() {
		return DagonModule.CONFIG;
	}

	static void start(class_1309 c, TideTechnique.State s) {
		TideTechnique.begin(c, s, TideTechnique.Cast.EEL, true, -0.3);
		TideTechnique.anim(c, "tide:eels", 0, false, "tide:eels_hold");
	}

	static void tick(class_1309 c, TideTechnique.State s) {
		if (s.t == 2) {
			TideNet.fx(c, TideNet.FX_EEL, buf -> buf.writeByte(TideNet.EEL_OUT));
			c.method_37908().method_43128(null, c.method_23317(), c.method_23318() + 1.2, c.method_23321(),
					TideSounds.EEL_OUT, class_3419.field_15248, 1.1f, 1.0f);
		}
		if (s.t == 6) {
			// if payment fails, the cast is cancelled before any eel is spawned.
			if (!TideTechnique.pay(c, s, cfg().eelCost)) {
				TideTechnique.deny(c, "ce");
				TideTechnique.cancel(c, s, false);
				return;
			}
			// with no locked target, the aim is eelReach along the aim direction from the eyes.
			// Both eels share this target and aim.
			class_1309 target = Swarm.lockOn(c, cfg().eelReach, 40);
			class_243 aim = target != null ? target.method_5829().method_1005()
					: c.method_33571().method_1019(Techniques.aimDir(c).method_1021(cfg().eelReach));
			// removed eels are dropped first so the list holds only live ones.
			s.eels.removeIf(class_1297::method_31481);
			// sides 1 and -1 mirror both the forearm anchor and the bend of each curve.
			for (int side : new int[]{1, -1}) {
				EelEntity eel = new EelEntity(c.method_37908(), c, side, target, aim);
				c.method_37908().method_8649(eel);
				s.eels.add(eel);
			}
			s.targetId = target == null ? -1 : target.method_5628();
			TideTechnique.cooldown(c, s, TideTechnique.CD_EEL, cfg().eelCooldown);
		}
		if (s.t > 6) {
			s.eels.removeIf(class_1297::method_31481);
			// 34 bounds the wait even if an eel never removes itself.
			if (s.eels.isEmpty() || s.t >= 34) {
				end(c, s);
			}
		}
	}

	private static void end(class_1309 c, TideTechnique.State s) {
		for (EelEntity eel : s.eels) {
			if (!eel.method_31481()) eel.vanish();
		}
		s.eels.clear();
		TideTechnique.anim(c, "tide:eels_end");
		TideNet.fx(c, TideNet.FX_EEL, buf -> buf.writeByte(TideNet.EEL_BACK));
		TideTechnique.finish(c, s);
	}

	/**
	 * cancel matches end but skips finish.
	 */
	static void cancel(class_1309 c, TideTechnique.State s) {
		for (EelEntity eel : s.eels) {
			if (!eel.method_31481()) eel.vanish();
		}
		s.eels.clear();
		TideTechnique.anim(c, "tide:eels_end");
		TideNet.fx(c, TideNet.FX_EEL, buf -> buf.writeByte(TideNet.EEL_BACK));
	}
}
