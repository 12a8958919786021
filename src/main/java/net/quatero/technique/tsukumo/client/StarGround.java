package net.quatero.technique.tsukumo.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * The ground-snap the star effects use: a near and a deep
 * {@link GroundSnap.Field}, both stopping at fluids, plus a per-block
 * ground colour memo.
 */
@Environment(EnvType.CLIENT)
final class StarGround {

	private StarGround() {}

	/* ================================= fields ================================= */

	/** The shared near-ground field. */
	static final GroundSnap.Field NEAR =
			new GroundSnap.Field(0.25, 6, 4.0, GroundSnap.Fluid.STOP);
	/** The deep field. */
	static final GroundSnap.Field DEEP =
			new GroundSnap.Field(0.5, 6, 18.0, GroundSnap.Fluid.STOP);

	/**
	 * Whole ticks, so everything in one tick shares a key.
	 */
	static long tick() { return (long) Math.floor(ClientState.now()); }

	/** Ground y from field {@code f} at (x, z) tracking {@code yRef}; NaN
	 *  without a world. */
	static double y(GroundSnap.Field f, double x, double yRef, double z) {
		var mc = class_310.method_1551();
		// Callers must test the result with isNaN, since every comparison with NaN is false.
		return mc.field_1687 == null ? Double.NaN : f.y(mc.field_1687, x, yRef, z, tick());
	}

	/** Shared-ground y on the near field. */
	static double y(double x, double yRef, double z) { return y(NEAR, x, yRef, z); }

	/** Snap {@code p} to the ground within {@code depth}, fluids stopping
	 *  the probe. Null without a world. */
	static @Nullable class_243 at(class_243 p, double depth) {
		var mc = class_310.method_1551();
		return mc.field_1687 == null ? null : GroundSnap.snap(mc.field_1687, p, depth, GroundSnap.Fluid.STOP);
	}

	/** Near-field ground y at (x, z) using p.y as the hint. */
	static double yAt(class_243 p) { return y(NEAR, p.field_1352, p.field_1351, p.field_1350); }

	/** Raw solidity probe. */
	static boolean solid(class_2338 p) {
		var mc = class_310.method_1551();
		return mc.field_1687 != null && GroundSnap.solid(mc.field_1687, p);
	}

	/** Passthroughs to {@link GroundSnap}. */
	static void mark(String source, double x, double y, double z) { GroundSnap.Audit.mark(source, x, y, z); }
	static void touch(class_2338 bp) { GroundSnap.touch(bp); }

	/** Clear both fields and the colour memo. */
	static void forget() { NEAR.forget(); DEEP.forget(); COL.clear(); }

	/* ============================= ground color ============================= */

	/** Per-block ground colour memo, cleared after 40 ticks or when the
	 *  tick goes backwards. */
	private static final Map<Long, int[]> COL = new HashMap<>();
	private static long colTick;

	/** {@code [0]} = {@link StarFx#groundColor}, {@code [1]} = {@link
	 *  StarFx#surfaceColor} at (x, y, z), memoized per block. */
	static int[] colors(double x, double y, double z) {
		long t = tick();
		// The memo is dropped once more than 40 ticks have passed or the clock has gone backwards.
		// With colTick 100, tick 141 clears it.
		if (t - colTick > 40 || t < colTick) { COL.clear(); colTick = t; }
		// Keyed 0.2 below y, so a point resting on a block's top (y = 64.0) keys to the block
		// beneath it (63). The first point seen in a block sets the colours for every point in it.
		long k = class_2338.method_10064((int) Math.floor(x), (int) Math.floor(y - 0.2), (int) Math.floor(z));
		return COL.computeIfAbsent(k, kk -> {
			class_243 p = new class_243(x, y, z);
			return new int[] {StarFx.groundColor(p), StarFx.surfaceColor(p)};
		});
	}
}
