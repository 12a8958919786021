package net.quatero.technique.okkotsu.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.PostFx;
import net.quatero.technique.okkotsu.CopyBreak;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/**
 * Client-side reactions to a landed hit: a short hold of the victim, a flinch that pushes
 * and tilts its model, and camera shake near the player.
 */
@Environment(EnvType.CLIENT)
final class CopyHit {
	private CopyHit() {
	}

	// --- hold length and shake per hit kind ---

	static final int[] HOLD = {2, 3, 3, 4, 3, 3, 4, 6, 2, 3, 1, 2};

	/** Camera shake strength per kind. */
	static final float[] SHAKE = {0.2f, 0.4f, 0.4f, 0.5f, 0.5f, 0.4f, 0.6f, 0.8f, 0.3f, 0.5f, 0.15f, 0.3f};

	static final int FLINCH_TICKS = 4;

	@Environment(EnvType.CLIENT)
	static final class Hold {
		/** Ticks the hold still lasts. */
		int left;

		/** Tick the hold started. */
		final long born;

		Hold(final long born) {
			this.born = born;
		}
	}

	/** A pushed body: start time, push direction and tilt in degrees. */
	@Environment(EnvType.CLIENT)
	record Flinch(double start, double dx, double dz, float tilt) {
	}

	static final Map<Integer, Hold> HOLDS = new HashMap<>();
	static final Map<Integer, Flinch> FLINCH = new HashMap<>();

	static int hits;
	static int holds;

	static void clear() {
		HOLDS.clear();
		FLINCH.clear();
	}

	// --- landing a hit ---

	static void hit(final class_1309 victim, final int kind, final float amount, final class_243 from) {
		final class_310 mc = class_310.method_1551();

		if (kind < 0 || kind >= HOLD.length)
			return;

		hits++;

		final int holdTicks = HOLD[kind];
		final class_243 off = victim.method_5829().method_1005().method_1020(from);
		final double hypot = Math.hypot(off.field_1352, off.field_1350);

		// exempt bodies get no hold or flinch
		if (!exempt(victim) && !CopyBreak.on("vis")) {
			// Keyed by entity id. A repeat hit keeps the first born tick and raises left to the
			// larger value, not the sum: left 1 plus a 4-tick hit gives 4.
			final Hold hold = HOLDS.computeIfAbsent(victim.method_5628(), k -> new Hold(ClientState.ticks));

			hold.left = Math.max(hold.left, holdTicks);
			holds++;

			// The flinch starts once the hold ends. Its direction is the horizontal unit vector
			// away from the source, or zero when the source is straight above or below. Kind 7
			// tilts 24 degrees; all others tilt 14.
			FLINCH.put(victim.method_5628(), new Flinch(ClientState.now() + holdTicks, hypot > 1e-4 ? off.field_1352 / hypot : 0, hypot > 1e-4 ? off.field_1350 / hypot : 0,
					kind == 7 ? 24f : 14f));
		}

		if (mc.field_1724 != null && victim == mc.field_1724)
			PostFx.shake(SHAKE[kind], 8);
		else if (mc.field_1724 != null && mc.field_1724.method_5858(victim) < 49) {
			if (kind == 3 || kind == 7 || kind == 6)
				PostFx.shake(SHAKE[kind] * 0.4f, 6);
		}
	}

	// --- who is never displaced ---

	static boolean exempt(final class_1297 e) {
		final class_310 mc = class_310.method_1551();

		if (e == null || mc.field_1724 == null)
			return true;

		// the viewer, the camera entity, the viewer's vehicle and anything carrying the viewer
		return e == mc.field_1724 || e == mc.method_1560() || e == mc.field_1724.method_5854() || e.method_5626(mc.field_1724);
	}

	// --- the hold ---

	/** Counts the hold down; true while the entity is still held. */
	static boolean tickHeld(final class_1297 e) {
		if (HOLDS.isEmpty())
			return false;

		final Hold hold = HOLDS.get(e.method_5628());

		if (hold == null)
			return false;

		// With left 3 this returns true for three calls. The fourth call removes the hold.
		if (hold.left > 0) {
			hold.left--;

			return true;
		}

		HOLDS.remove(e.method_5628());

		return false;
	}

	/** True within 12 ticks of the hold starting. */
	static boolean renderHeld(final class_1297 e) {
		if (HOLDS.isEmpty())
			return false;

		final Hold hold = HOLDS.get(e.method_5628());

		// Measured from born, so it ignores left and any later extension.
		return hold != null && ClientState.ticks - hold.born < 12;
	}

	static boolean touches(final class_1297 e) {
		if (HOLDS.isEmpty() && FLINCH.isEmpty())
			return false;

		return HOLDS.containsKey(e.method_5628()) || FLINCH.containsKey(e.method_5628());
	}

	// --- the flinch itself ---

	static double flinch(final double t) {
		// Weight over t in ticks: an ease-out rise to 1 during the first tick, then a smoothstep
		// fall to 0 at FLINCH_TICKS. For example, t 0.5 gives 0.75 and t 2.5 gives 0.5.
		if (t <= 0 || t >= FLINCH_TICKS)
			return 0;

		if (t < 1)
			return 1 - (1 - t) * (1 - t);

		final double s = (t - 1) / (FLINCH_TICKS - 1.0);

		return 1 - s * s * (3 - 2 * s);
	}

	/**
	 * Pushes the body along the flinch direction and tilts it about the horizontal axis
	 * perpendicular to the push, pivoting around {@code rel}.
	 */
	static void beforeEntity(final class_1297 e, final class_243 rel, final float td, final class_4587 ms) {
		final Flinch flinch = FLINCH.get(e.method_5628());

		if (flinch == null)
			return;

		final double elapsed = ClientState.time(td) - flinch.start;

		// The entry is dropped one tick after the weight has reached zero.
		if (elapsed > FLINCH_TICKS + 1) {
			FLINCH.remove(e.method_5628());

			return;
		}

		final double w = flinch(elapsed);

		if (w <= 0)
			return;

		ms.method_22904(flinch.dx * 0.4 * w, 0, flinch.dz * 0.4 * w);

		// A zero direction would give a zero-length rotation axis, so only the push is applied.
		if (Math.abs(flinch.dx) + Math.abs(flinch.dz) < 1e-4)
			return;

		ms.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
		// The axis (dz, 0, -dx) is horizontal and perpendicular to the push.
		ms.method_22907(new Quaternionf().rotateAxis((float)Math.toRadians(flinch.tilt * w), (float)flinch.dz, 0, (float)-flinch.dx));
		ms.method_22904(-rel.field_1352, -rel.field_1351, -rel.field_1350);
	}
}
