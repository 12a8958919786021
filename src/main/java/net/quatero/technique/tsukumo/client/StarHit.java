package net.quatero.technique.tsukumo.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.render.PostFx;
import net.quatero.technique.tsukumo.StarBreak;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/**
 * Hit reactions for the star effects: struck entities get a short hold and
 * a few ticks of flinch (a push and tilt away from the source) when
 * rendered, and hits on or near the player shake the screen.
 *
 * Visual only. No holds on the player, the camera entity or what the
 * player rides, and no holds or flinches while the {@code vis} break is on.
 */
@Environment(EnvType.CLIENT)
final class StarHit {

	private StarHit() {}

	/** Hold ticks + screen-shake intensity per hit kind. */
	static final int[] HOLD = {2, 3, 4, 4, 4, 3, 2, 0, 8, 3};
	static final float[] SHAKE = {0.2f, 0.4f, 0.6f, 0.6f, 0.5f, 0.4f, 0.2f, 0.05f, 1.0f, 0.4f};
	static final int FLINCH_TICKS = 4;

	static final class Hold {
		int left;
		final long born; // ticks at birth

		Hold(long b) { born = b; }
	}

	/** Ticks after a hold's birth during which the entity renders held. */
	static final int CATCH_TICKS = 12;

	/**
	 * start is the time the hold ends, so the flinch plays after the hold. dx and dz form a unit
	 * horizontal vector, or zero. tilt is in degrees at the peak.
	 */
	record Flinch(double start, double dx, double dz, float tilt) {}

	static final Map<Integer, Hold> HOLDS = new HashMap<>();
	static final Map<Integer, Flinch> FLINCH = new HashMap<>();
	static int hits;
	static int holds;

	static void clear() { HOLDS.clear(); FLINCH.clear(); }

	/** Mark the struck entity with a hold and a flinch, and shake the
	 *  screen for hits on or near the player. */
	static void hit(class_1309 v, int kind, float amount, class_243 from) {
		var mc = class_310.method_1551();
		if (kind < 0 || kind >= HOLD.length || HOLD[kind] <= 0) return;
		hits++;
		int add = HOLD[kind];
		// Kind 2 scales with the amount: 40 or more gives 6 ticks, 20 or more gives 4, otherwise
		// 3.
		if (kind == 2) add = amount >= 40 ? 6 : amount >= 20 ? 4 : 3;
		// horizontal direction, source → victim
		var v0 = v.method_5829().method_1005().method_1020(from);
		// Below 1e-4 the direction is zero, and the flinch then neither pushes nor tilts.
		double hl = Math.hypot(v0.field_1352, v0.field_1350);
		if (!exempt(v) && !StarBreak.on("vis")) {
			// A repeat hit keeps the first birth tick, so the catch window is counted from the
			// first hit. Ticks left take the larger value, not the sum.
			var h = HOLDS.computeIfAbsent(v.method_5628(), k -> new Hold(ClientState.ticks));
			h.left = Math.max(h.left, add);
			holds++;
			FLINCH.put(v.method_5628(), new Flinch(ClientState.now() + add,
					hl > 1e-4 ? v0.field_1352 / hl : 0, hl > 1e-4 ? v0.field_1350 / hl : 0,
					kind == 2 || kind == 8 ? 22f : 14f));
		}
		boolean motion = !Quatero.CONFIG.reduceMotion;
		// A hit on the player always shakes. Only the nearby-hit shake respects reduced motion,
		// and 49 is 7 squared.
		if (mc.field_1724 != null && v == mc.field_1724) {
			PostFx.shake(SHAKE[kind], 8);
		} else if (motion && mc.field_1724 != null && mc.field_1724.method_5858(v) < 49
				&& (kind == 2 || kind == 3 || kind == 8)) {
			PostFx.shake(SHAKE[kind] * (amount >= 40 ? 0.7f : 0.35f), 6);
		}
	}

	/** Never hold the player, the camera entity, the player's vehicle or
	 *  anything carrying the player. */
	static boolean exempt(class_1297 e) {
		var mc = class_310.method_1551();
		// A null entity, or the absence of a player, counts as exempt.
		if (e == null || mc.field_1724 == null) return true;
		return e == mc.field_1724 || e == mc.method_1560()
				|| e == mc.field_1724.method_5854() || e.method_5626(mc.field_1724);
	}

	/** Counts the entity's hold down by one tick; true while it is still
	 *  held, false = move normally. */
	static boolean tickHeld(class_1297 e) {
		if (HOLDS.isEmpty()) return false;
		var h = HOLDS.get(e.method_5628());
		if (h == null) return false;
		// With left at 3, this returns true three times. The entry is removed on the following
		// call.
		if (h.left > 0) {
			h.left--;
			return true;
		}
		HOLDS.remove(e.method_5628());
		return false;
	}

	/** True while the entity has a hold born less than
	 *  {@link #CATCH_TICKS} ticks ago. */
	static boolean renderHeld(class_1297 e) {
		if (HOLDS.isEmpty()) return false;
		var h = HOLDS.get(e.method_5628());
		return h != null && ClientState.ticks - h.born < CATCH_TICKS;
	}

	/** Does any hold or flinch touch this entity (a cheap gate for the
	 *  renderers). */
	static boolean touches(class_1297 e) {
		if (HOLDS.isEmpty() && FLINCH.isEmpty()) return false;
		return HOLDS.containsKey(e.method_5628()) || FLINCH.containsKey(e.method_5628());
	}

	/* ============================= render shift ============================= */

	/** Curve: rises as 1 - (1-t)² over the first tick, then eases back to
	 *  zero (smoothstep) over the remaining three. */
	static double flinch(double t) {
		if (t <= 0 || t >= FLINCH_TICKS) return 0;
		// Example values: t = 0.5 gives 0.75, and t = 2.5 gives u = 0.5, so 0.5.
		if (t < 1) return 1 - (1 - t) * (1 - t);
		double u = (t - 1) / (FLINCH_TICKS - 1);
		return 1 - u * u * (3 - 2 * u);
	}

	/** Push + tilt for an entity mid-flinch, about {@code camPos} (call
	 *  right before rendering the entity). */
	static void beforeEntity(class_1297 e, class_243 camPos, float td, class_4587 ms) {
		var f = FLINCH.get(e.method_5628());
		if (f == null) return;
		double t = ClientState.time(td) - f.start;
		// The entry lives one tick past the curve and is removed only when the entity is rendered.
		if (t > FLINCH_TICKS + 1) {
			FLINCH.remove(e.method_5628());
			return;
		}
		double a = flinch(t);
		// Before start, t is negative, so nothing applies until the hold ends.
		if (a <= 0) return;
		// push along the hit direction
		ms.method_22904(f.dx * 0.4 * a, 0, f.dz * 0.4 * a);
		// tiny roll about the horizontal hit axis, around the centre
		double hl = Math.abs(f.dx) + Math.abs(f.dz);
		// The sum of absolute values serves only as a zero test.
		if (hl < 1e-4) return;
		// Translating to camPos, rotating and translating back turns about camPos. The axis (dz,
		// 0, -dx) is perpendicular to the push, so the entity tips away from the source.
		ms.method_22904(camPos.field_1352, camPos.field_1351, camPos.field_1350);
		ms.method_22907(new Quaternionf().rotateAxis((float) Math.toRadians(f.tilt() * a), (float) f.dz, 0, (float) -f.dx));
		ms.method_22904(-camPos.field_1352, -camPos.field_1351, -camPos.field_1350);
	}
}
