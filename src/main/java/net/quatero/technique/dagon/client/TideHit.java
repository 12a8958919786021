package net.quatero.technique.dagon.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.PostFx;
import net.quatero.technique.dagon.TideBreak;
import net.quatero.technique.dagon.TideNet;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/**
 * Hit read for the sea: per-kind marks and hitstop plus the transient flinch the victim
 * leans under.
 */
@Environment(EnvType.CLIENT)
final class TideHit {
	private TideHit() {}

	// --- hit table ------------------------------------------------------
	// Per kind: hold ticks, star size, shake; then flinch ticks, push and lean in degrees.
	static final int[] HOLD = {1, 3, 3, 2, 3, 4, 2};
	static final float[] STAR = {0.6f, 1.4f, 1.5f, 1.6f, 1.8f, 2.4f, 0.9f};
	static final float[] SHAKE = {0.12f, 0.40f, 0.45f, 0.35f, 0.50f, 0.80f, 0.20f};
	static final int FLINCH_TICKS = 4;
	static final float FLINCH_PUSH = 0.40f, FLINCH_TILT = 14f;

	// --- state and counters ---------------------------------------------
	static final Map<Integer, Hold> HOLDS = new HashMap<>();
	static final Map<Integer, Flinch> FLINCH = new HashMap<>();

	/**
	 * Diagnostic counters. clear() never resets them.
	 */
	static int hits, holdsStarted, heldTicks, lastKind = -1, lastHold;

	// --- records --------------------------------------------------------
	@Environment(EnvType.CLIENT)
	static final class Hold {
		int left;
		/**
		 * computeIfAbsent keeps an existing Hold, so extending a hold does not move born.
		 */
		final long born;

		Hold(long born) {
			this.born = born;
		}
	}

	@Environment(EnvType.CLIENT)
	record Flinch(double start, double dx, double dz) {}

	// --- control --------------------------------------------------------
	static void clear() {
		HOLDS.clear();
		FLINCH.clear();
	}

	// --- feel -----------------------------------------------------------
	/** Hit reaction: hold and flinch for the victim, blood for kinds 0, 1 and 6, a splash
	 * star, and shake or flash when the local player is hit or close to a kind 1 or 2 hit. */
	static void onHit(int victimId, int kind, float amount, class_243 attacker) {
		var mc = class_310.method_1551();
		if (mc.field_1687 == null || kind < 0 || kind >= HOLD.length) return;
		var entity = mc.field_1687.method_8469(victimId);
		if (entity == null) return;
		hits++;
		lastKind = kind;
		lastHold = HOLD[kind];
		class_243 center = entity.method_5829().method_1005();
		class_243 away = center.method_1020(attacker);
		if (lastHold > 0) {
			hold(entity, lastHold);
			double groundDist = Math.hypot(away.field_1352, away.field_1350);
			// The flinch starts only after the hold ends. The push direction is horizontal and
			// unit length. A hit from straight above or below gets a zero direction.
			FLINCH.put(entity.method_5628(), groundDist > 1.0e-4
					? new Flinch(ClientState.now() + lastHold, away.field_1352 / groundDist, away.field_1350 / groundDist)
					: new Flinch(ClientState.now() + lastHold, 0, 0));
		}
		// The contact point is pulled toward the attacker by half the width, at most 0.40. Width
		// 0.6 gives 0.3.
		class_243 contact = center.method_1019(away.method_1027() > 1.0e-4
				? away.method_1029().method_1021(-Math.min(0.40, entity.method_17681() * 0.50))
				: class_243.field_1353);
		if (kind == TideNet.HIT_BITE || kind == TideNet.HIT_SURE || kind == TideNet.HIT_EEL)
			TideFx.blood(contact, kind == TideNet.HIT_EEL ? TideDraw.q(10, 6, 3) : TideDraw.q(5, 3, 2));
		TideFx.splash(contact, STAR[kind], kind == TideNet.HIT_WAVE || kind == TideNet.HIT_BURST);
		if (mc.field_1724 != null && entity == mc.field_1724) {
			PostFx.shake(SHAKE[kind], 8);
			if (kind == TideNet.HIT_WAVE || kind == TideNet.HIT_TORRENT || kind == TideNet.HIT_BURST)
				PostFx.flash(0x2ab0f0, kind == TideNet.HIT_WAVE ? 0.35f : 0.18f, 5);
		} else if (mc.field_1724 != null && mc.field_1724.method_5858(entity) < 36
				&& (kind == TideNet.HIT_CLAW || kind == TideNet.HIT_EEL))
			PostFx.shake(0.15f, 5);
	}

	/** Entities that never get a hold: the player, the camera entity and whatever the
	 * player rides. */
	static boolean exempt(class_1297 e) {
		var mc = class_310.method_1551();
		// A null entity is exempt. So is every entity while there is no local player.
		return e == null || mc.field_1724 == null || e == mc.field_1724 || e == mc.method_1560()
				|| e == mc.field_1724.method_5854() || e.method_5626(mc.field_1724);
	}

	/** Freeze {@code ticks} sim frames on {@code e}. */
	static void hold(class_1297 e, int ticks) {
		if (ticks <= 0 || exempt(e) || TideBreak.on("vis")) return;
		var h = HOLDS.computeIfAbsent(e.method_5628(), id -> new Hold(ClientState.ticks));
		// A new hit never shortens a running hold. holdsStarted counts extensions too.
		h.left = Math.max(h.left, ticks);
		holdsStarted++;
	}

	/** One frozen sim tick for {@code e}. Returns false once the hold is used up, and the
	 * entry is removed then. */
	static boolean tickHeld(class_1297 e) {
		if (HOLDS.isEmpty()) return false;
		Hold h = HOLDS.get(e.method_5628());
		if (h == null) return false;
		// A hold of n ticks returns true n times. The entry is removed on the following call, not
		// when left reaches 0.
		if (h.left <= 0) {
			HOLDS.remove(e.method_5628());
			return false;
		}
		h.left--;
		heldTicks++;
		return true;
	}

	/** True during the first 12 ticks after a hold began on {@code e}. */
	static boolean renderHeld(class_1297 e) {
		if (HOLDS.isEmpty()) return false;
		Hold h = HOLDS.get(e.method_5628());
		// This depends on the entry still existing, so it ends early once tickHeld has removed the
		// hold.
		return h != null && ClientState.ticks - h.born < 12L;
	}

	/** Whether {@code e} has a hold or a flinch entry. */
	static boolean touches(class_1297 e) {
		if (HOLDS.isEmpty() && FLINCH.isEmpty()) return false;
		return HOLDS.containsKey(e.method_5628()) || FLINCH.containsKey(e.method_5628());
	}

	/** Flinch envelope over ticks since the hit: an ease-out rise over the first tick, then
	 * a smooth fall to zero at {@link #FLINCH_TICKS}. */
	static double flinch(double ns) {
		if (ns <= 0 || ns >= FLINCH_TICKS) return 0;
		// Worked values: ns = 0.5 gives 0.75, and ns = 1 gives 1. After that t = (ns - 1) / 3 and
		// the value is 1 - t²(3 - 2t), so ns = 2.5 gives 0.5 and ns = 4 gives 0.
		return ns < 1 ? 1 - (1 - ns) * (1 - ns) : 1 - (ns -= 1) / 3 * (ns / 3) * (3 - 2 * ns / 3);
	}

	/** Pushes {@code e} away from the hit and leans it about {@code cam} while its flinch
	 * lasts; drops the entry once it is over. */
	static void beforeEntity(class_1297 e, class_243 cam, float tickDelta, class_4587 m) {
		Flinch f = FLINCH.get(e.method_5628());
		if (f == null) return;
		double age = ClientState.time(tickDelta) - f.start;
		// The entry outlives the envelope by one tick before removal.
		if (age > FLINCH_TICKS + 1) {
			FLINCH.remove(e.method_5628());
			return;
		}
		double k = flinch(age);
		// Age is negative during the hold, because start lies after it, so nothing moves yet.
		if (k <= 0) return;
		double push = FLINCH_PUSH * k;
		m.method_22904(f.dx * push, 0, f.dz * push);
		// Lean only when the hit came from a horizontal side; a hit from straight above
		// leaves no ground direction.
		double mag = Math.abs(f.dx) + Math.abs(f.dz);
		if (mag < 1.0e-4) return;
		// Translate, rotate, translate back: the lean pivots about cam. The axis (dz, 0, -dx) is
		// horizontal and perpendicular to the push, so the entity tips along it.
		m.method_22904(cam.field_1352, cam.field_1351, cam.field_1350);
		m.method_22907(new Quaternionf().rotateAxis((float) Math.toRadians(FLINCH_TILT * k),
				(float) +f.dz, 0, (float) -f.dx));
		m.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
	}
}
