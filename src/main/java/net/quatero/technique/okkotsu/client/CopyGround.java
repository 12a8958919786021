package net.quatero.technique.okkotsu.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.GroundFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Ground queries for the Copy effects. Mostly delegates to {@link GroundFx}, and adds audit
 * marks, shape rejection, escaping from solid blocks and ribbon walking.
 */
@Environment(EnvType.CLIENT)
final class CopyGround {
	private CopyGround() {
	}

	static final GroundSnap.Field NEAR = GroundFx.NEAR;

	static final GroundSnap.Field CUT = GroundFx.CUT;

	static final GroundSnap.Field WIDE = GroundFx.WIDE;

	static final GroundSnap.Field MARK = GroundFx.MARK;

	static final GroundSnap.Field DEEP = GroundFx.DEEP;

	/**
	 * Field used only for debris, and it ignores fluids.
	 */
	static final GroundSnap.Field DEBRIS = new GroundSnap.Field(0.25, 6, 4.0, GroundSnap.Fluid.IGNORE);

	static double y(final GroundSnap.Field f, final double x, final double y, final double z) {
		return GroundFx.y(f, x, y, z);
	}

	static double yNow(final class_243 p, final double up) {
		return GroundFx.yNow(p.field_1352, p.field_1351, p.field_1350, up, GroundSnap.Fluid.STOP);
	}

	@Nullable
	static class_243 ground(final class_243 p, final double reach) {
		return GroundFx.ground(p, reach);
	}

	/** Reports an audit mark, with x and z snapped to the centre of the field's cell. */
	static void mark(final String kind, final GroundSnap.Field f, final double x, final double y, final double z) {
		if (!GroundSnap.Audit.on)
			return;

		final double cell = f == null ? 0 : f.cell;
		double ax = x;
		double az = z;

		if (cell > 0) {
			// Centre of the cell holding x. With cell 0.5: x 1.3 gives 1.25 and x -0.1 gives
			// -0.25. A null field or a cell of 0 or less leaves x and z as given.
			ax = (Math.floor(x / cell) + 0.5) * cell;
			az = (Math.floor(z / cell) + 0.5) * cell;
		}

		GroundSnap.Audit.mark(kind, ax, y, az);
	}

	/** True when any value is NaN or {@link GroundFx#step} rejects the pair. */
	static boolean bad(final double ax, final double ay, final double bx, final double by) {
		return Double.isNaN(ax) || Double.isNaN(ay) || Double.isNaN(bx) || Double.isNaN(by) || GroundFx.step(ax, ay, bx, by);
	}

	static float heightFade(final double dy) {
		// dy 0 gives 1, dy 1.5 gives 0.5, and dy 3 or more gives 0. A negative dy is clamped to 1.
		return (float)class_3532.method_15350(1.0 - dy / 3.0, 0, 1);
	}

	/**
	 * Steps back against {@code dir} in 0.1 block increments, up to 1.5 blocks, and returns
	 * the first free point; null if there is none or no world.
	 */
	@Nullable
	static class_243 outOfSolid(final class_243 p, final class_243 dir) {
		final class_310 mc = class_310.method_1551();

		if (mc.field_1687 == null)
			return null;

		// A near-zero dir falls back to (0,-1,0), so subtracting it moves the point upward. The
		// first test, at t = 0, is p itself.
		class_243 step = dir.method_1027() < 1e-8 ? new class_243(0, -1, 0) : dir.method_1029();

		for (int i = 0; i <= 15; i++) {
			final double t = i / 10.0;
			final class_243 q = p.method_1020(step.method_1021(t));

			if (GroundSnap.free(mc.field_1687, q.field_1352, q.field_1351, q.field_1350, GroundSnap.Fluid.IGNORE))
				return q;
		}

		return null;
	}

	/**
	 * Snaps the samples to the ground and splits them into runs: a sample with no ground,
	 * or more than {@code below} under {@code baseY}, ends a run, and so does a height jump
	 * between neighbouring samples. Each lookup starts from the previous height plus
	 * {@code climb}. Runs shorter than two points are dropped.
	 */
	static List<class_243[]> walk(final List<class_243> xz, final double baseY, final GroundSnap.Field f, final double climb, final double below) {
		final List<class_243[]> runs = new ArrayList<>();
		List<class_243> run = new ArrayList<>();
		double prevY = Double.NaN;

		for (final class_243 p : xz) {
			// prevY is not reset after a gap, so the next lookup still starts from the last height
			// found. The below limit is always measured from baseY.
			final double base = Double.isNaN(prevY) ? baseY : prevY + climb;
			double y = y(f, p.field_1352, base, p.field_1350);

			// ground too far below the base counts as no ground
			if (!Double.isNaN(y) && baseY - y > below)
				y = Double.NaN;

			if (Double.isNaN(y)) {
				if (run.size() >= 2)
					runs.add(run.toArray(new class_243[0]));

				run.clear();
				continue;
			}

			// A difference above 0.61 between this height and the last kept point starts a new
			// run.
			if (!run.isEmpty() && Math.abs(y - run.get(run.size() - 1).field_1351) > 0.61) {
				// a height jump between samples splits the ribbon
				if (run.size() >= 2)
					runs.add(run.toArray(new class_243[0]));

				run.clear();
			}

			// Lifted 0.01 above the ground.
			run.add(new class_243(p.field_1352, y + 0.01, p.field_1350));
			prevY = y;
		}

		if (run.size() >= 2)
			runs.add(run.toArray(new class_243[0]));

		return runs;
	}

	/** Advances the anchor at most once per ground tick; otherwise returns its current support. */
	static float tickOnce(final GroundSnap.Anchor anchor, final long[] last) {
		final long tick = GroundFx.tick();

		if (tick != last[0]) {
			last[0] = tick;

			return GroundFx.tick(anchor);
		}

		return anchor.support;
	}
}
