package net.quatero.technique.gojo;

import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/**
 * Repair: a static hold that clears burnout once it has run its full length and the
 * cost is paid.
 */
public final class Repair {

	private Repair() {}

	static GojoConfig cfg() { return GojoModule.CONFIG; }

	/** Broadcast one repair cue to the caster's watchers: 0 start, 1 pushback, 2 done, 3 cancel. */
	private static void fx(class_1309 caster, int phase, int t) {
		// The total is never below 1, even when repairTicks is set to 0.
		int total = Math.max(1, cfg().repairTicks);
		GojoNet.fx(caster, GojoNet.FX_REPAIR, buf -> { buf.writeByte(phase); buf.method_10804(t); buf.method_10804(total); });
	}

	/** Begin the hold: animation, start cue and the working sound. */
	static void start(class_1309 caster, GojoTechnique.State state) {
		GojoTechnique.begin(caster, state, GojoTechnique.Cast.REPAIR, false, -0.7);
		Net.anim(caster, "gojo:repair", Math.max(1, cfg().repairTicks), false, "");
		fx(caster, 0, 0);
		caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23320(), caster.method_23321(),
			GojoSounds.REPAIR_NOISE, class_3419.field_15248, 0.8f, 1f);
	}

	/** Complete the repair (burnout clears) or break the hold. */
	static void tick(class_1309 caster, JujutsuData data, GojoTechnique.State state) {
		// Checked before the timer, so burnout that clears mid-hold ends it early at no cost.
		if (data.burnout <= 0) {
			// Burnout is already gone: end the hold without paying.
			fx(caster, 3, state.t);
			Net.anim(caster, "gojo:repair", 1, false, "");
			GojoTechnique.finish(caster, state);
			return;
		}
		if (state.t < cfg().repairTicks) return;
		// The cost is taken only once the hold has run its full length; a failed payment leaves
		// burnout as it was.
		if (!data.tryPay(cfg().repairCost)) {
			// Can't pay the cost: break the hold without clearing burnout.
			fx(caster, 3, state.t);
			Net.anim(caster, "gojo:repair", 1, false, "");
			GojoTechnique.finish(caster, state);
			GojoTechnique.deny(caster, "ce");
			return;
		}
		// Success: the hold ran to completion and burnout clears.
		data.burnout = 0;
		done++;
		fx(caster, 2, state.t);
		caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23320(), caster.method_23321(),
			GojoSounds.REPAIR_DONE, class_3419.field_15248, 1.2f, 1f);
		Net.anim(caster, "gojo:repair", 1, false, "");
		GojoTechnique.finish(caster, state);
		// Only players get the data sync.
		if (caster instanceof class_3222 p) Techniques.sync(p);
	}

	/** Sets the hold back by {@link #PUSHBACK} ticks. */
	static void pushBack(class_1309 caster, GojoTechnique.State state) {
		// Clamped at zero: from t = 50 the hold drops to 30, and from t = 15 to 0.
		state.t = Math.max(0, state.t - PUSHBACK);
		pushbacks++;
		fx(caster, 1, state.t);
		if (caster instanceof class_3222 p) Techniques.sync(p);
	}

	/** The hold broke for another reason: send the cancel cue and wind the animation down. */
	static void cancel(class_1309 caster, GojoTechnique.State state) {
		fx(caster, 3, state.t);
		Net.anim(caster, "gojo:repair", 1, false, "");
	}
	/** Ticks a pushback takes off the hold. */
	public static final int PUSHBACK = 20;
	/** Completed repairs. */
	public static int done;
	/** Pushbacks taken. */
	public static int pushbacks;

}
