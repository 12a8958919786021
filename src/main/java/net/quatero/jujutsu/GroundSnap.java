package net.quatero.jujutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3726;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

/**
 * Shared answer to "where is the floor": the highest collision (and, by
 * policy, fluid) surface found by a straight-down ray cast from {@link #LIFT}
 * above the query point to {@code maxDepth} below it.
 */
public final class GroundSnap {
	private GroundSnap() {}

	/** Surface policy for liquid columns. */
	public enum Fluid {
		/** Fluid surfaces stop the cast like solid ground. */
		STOP,
		/** Fluids are transparent to the cast. */
		IGNORE,
		/** Like STOP, but a liquid surface is not a valid landing (NaN). */
		REJECT
	}

	/** Height above the query point the downward cast starts from. */
	public static final double LIFT = 0.8;
	/** Offset above the found surface used by {@link #snap}. */
	public static final double ON = 0.015;
	public static final double TOL = 0.1;
	public static final double GAP_MARK = 1.5;
	public static final double GAP_RING = 2.5;
	public static final double GAP_OMEN = 6.0;
	/** When set, every query returns its input altitude unchanged. */
	public static volatile boolean broken;
	/** Cast result for a ray that starts inside a block. */
	private static final double INSIDE = Double.NEGATIVE_INFINITY;

	public static double y(class_1922 world, double x, double y, double z,
			double maxDepth, Fluid fluid) {
		return y(world, x, y, z, maxDepth, fluid, false);
	}

	/** {@code skipFoliage}: blocks matching {@link #foliage} are passed
	 *  through by the cast. Returns NaN when no surface is found. */
	public static double y(class_1922 world, double x, double y, double z,
			double maxDepth, Fluid fluid, boolean skipFoliage) {
		// A set fuse returns the query altitude itself rather than NaN, so callers see a hit
		// exactly at the probe height.
		if (broken) return y;
		boolean reject = fluid == Fluid.REJECT;
		// REJECT casts like STOP; the landing is only checked for a liquid top after the cast.
		if (reject) fluid = Fluid.STOP;
		/* Already standing in a fluid: its surface is not the floor, so
		 * the cast looks through fluids and the liquid-top rejection is
		 * dropped. */
		if (fluid == Fluid.STOP && inFluid(world, x, y + 0.02, z)) {
			fluid = Fluid.IGNORE;
			reject = false;
		}
		// Example: y = 64, maxDepth = 3 casts from 64.8 down to 61, so ground up to LIFT above the
		// probe is found too.
		double found = cast(world, x, y + LIFT, z, y - maxDepth, fluid, skipFoliage);
		if (found == Double.NEGATIVE_INFINITY) {
			/* The lifted start was inside a block: retry from just above
			 * the probe, but only when that point itself is free. */
			if (free(world, x, y + 0.02, z, fluid)) {
				found = cast(world, x, y + 0.02, z, y - maxDepth, fluid, skipFoliage);
				// A start just above the probe that is still inside a block gives no floor.
				if (found == Double.NEGATIVE_INFINITY) return Double.NaN;
			} else return Double.NaN;
		}
		if (reject && !Double.isNaN(found) && liquidTop(world, x, found, z))
			return Double.NaN;
		return found;
	}

	/** True when just under {@code surfaceY} is fluid and no solid shape: a
	 *  liquid surface. */
	private static boolean liquidTop(class_1922 world, double x, double surfaceY, double z) {
		// Probed 0.01 below the hit; IGNORE makes free() test only collision boxes, so a solid
		// shape under a waterlogged surface is not a liquid top.
		return inFluid(world, x, surfaceY - 0.01, z)
				&& free(world, x, surfaceY - 0.01, z, Fluid.IGNORE);
	}

	/** Blocks the cast may skip when {@code skipFoliage} is set. */
	public static boolean foliage(class_2680 s) {
		return s.method_26164(class_3481.field_15503) || s.method_26164(class_3481.field_15475);
	}

	public static double y(class_1922 world, class_243 probe, double maxDepth, Fluid fluid) {
		return y(world, probe.field_1352, probe.field_1351, probe.field_1350, maxDepth, fluid);
	}

	/** The probe moved to ground level (+{@link #ON}). NaN findings become
	 *  null. */
	public static @Nullable class_243 snap(class_1922 world, class_243 probe, double maxDepth, Fluid fluid) {
		double y = y(world, probe, maxDepth, fluid);
		return Double.isNaN(y) ? null : new class_243(probe.field_1352, y + ON, probe.field_1350);
	}

	/** STOP policy, null on nothing found. */
	public static @Nullable class_243 ground(class_1922 world, class_243 probe, double maxDepth) {
		return snap(world, probe, maxDepth, Fluid.STOP);
	}

	public static @Nullable class_243 ground(class_1922 world, class_243 probe, double maxDepth, Fluid fluid) {
		return snap(world, probe, maxDepth, fluid);
	}

	/** Ground altitude, or {@code fallback} on nothing found. */
	public static double yOr(class_1922 world, class_243 probe, double maxDepth, Fluid fluid, double fallback) {
		double y = y(world, probe, maxDepth, fluid);
		return Double.isNaN(y) ? fallback : y;
	}

	/** A non-air block with a non-empty collision shape. */
	public static boolean solid(class_1922 world, class_2338 pos) {
		class_2680 state = world.method_8320(pos);
		return !state.method_26215()
				&& !state.method_26202(world, pos, class_3726.method_16194()).method_1110();
	}

	/** The point lies below the fluid height of its block. */
	public static boolean inFluid(class_1922 world, double x, double y, double z) {
		class_2338 pos = class_2338.method_49637(x, y, z);
		class_3610 fluid = world.method_8316(pos);
		return !fluid.method_15769() && y - pos.method_10264() < fluid.method_15763(world, pos);
	}

	/** True when the point is outside every collision box of its block and,
	 *  under STOP, not below the block's fluid height. */
	public static boolean free(class_1922 world, double x, double y, double z, Fluid fluid) {
		class_2338 pos = class_2338.method_49637(x, y, z);
		class_265 shape = world.method_8320(pos).method_26202(world, pos, class_3726.method_16194());
		if (!shape.method_1110()) {
			double lx = x - pos.method_10263(), ly = y - pos.method_10264(), lz = z - pos.method_10260();
			for (class_238 box : shape.method_1090())
				if (lx >= box.field_1323 && lx <= box.field_1320 && ly > box.field_1322 && ly < box.field_1325
						&& lz >= box.field_1321 && lz <= box.field_1324) return false;
		}
		if (fluid == Fluid.STOP) {
			class_3610 column = world.method_8316(pos);
			// Fluid height is compared in block-local y, so the block itself must be the floored
			// position of the point.
			if (!column.method_15769() && y - pos.method_10264() < column.method_15763(world, pos))
				return false;
		}
		return true;
	}

	/** Vertical ray from {@code top} to {@code bottom}: the hit altitude,
	 *  NaN on a miss, {@link #INSIDE} when the ray starts inside a block.
	 *  Under STOP the higher of the solid and fluid hit in a block wins. */
	private static double cast(class_1922 world, double x, double top, double z, double bottom, Fluid fluid,
			boolean skipFoliage) {
		// Example: maxDepth <= -LIFT on the lifted cast, or <= -0.02 on the retry, gives an empty
		// ray and NaN.
		if (top <= bottom) return Double.NaN;
		class_243 from = new class_243(x, top, z);
		class_243 to = new class_243(x, bottom, z);
		class_3965 hit = class_1922.method_17744(from, to, world, (view, pos) -> {
			class_2680 state = view.method_8320(pos);
			// Returning null lets the traversal go on to the next block down.
			if (skipFoliage && foliage(state)) return null;
			class_3965 best = null;
			class_265 shape = state.method_26202(view, pos, class_3726.method_16194());
			if (!shape.method_1110())
				best = shape.method_1092(from, to, pos);
			if (fluid == Fluid.STOP) {
				class_3610 column = view.method_8316(pos);
				if (!column.method_15769()) {
					class_3965 fluidHit = column.method_17776(view, pos).method_1092(from, to, pos);
					// Both hits lie on the same ray, so the higher one is met first; on a tie the
					// solid hit is kept.
					if (fluidHit != null && (best == null
							|| fluidHit.method_17784().field_1351 > best.method_17784().field_1351))
						best = fluidHit;
				}
			}
			return best;
		}, view -> null);
		if (hit == null) return Double.NaN;
		if (hit.method_17781()) return INSIDE;
		return hit.method_17784().field_1351;
	}

	/** Eases {@code current} toward 1 when {@code target}, else toward 0. */
	public static float follow(float current, boolean target, float rate) {
		// Clamped to [0, 1]. Example: current 0.9, rate 0.15, target true gives 1.
		return target ? Math.min(1f, current + rate) : Math.max(0f, current - rate);
	}

	/** Spatial cache for per-tick ground queries: altitude cached per
	 *  horizontal cell and half-block source altitude, re-measured after
	 *  {@code refresh} to {@code 2*refresh-1} ticks (phase hashed per key)
	 *  or when a touch lands within 1.6 blocks of the column. */
	public static final class Field {
		public final double cell;
		public final double maxDepth;
		public final int refresh;
		public final GroundSnap.Fluid fluid;
		public final boolean skipFoliage;
		private final Map<Long, double[]> map = new HashMap<>();
		private int ep = GroundSnap.epoch;
		/** Number of casts issued. */
		public int measures;

		public Field(double cell, int refresh, double maxDepth, GroundSnap.Fluid fluid) {
			this(cell, refresh, maxDepth, fluid, false);
		}

		public Field(double cell, int refresh, double maxDepth, GroundSnap.Fluid fluid, boolean skipFoliage) {
			this.cell = cell; this.refresh = refresh;
			this.maxDepth = maxDepth; this.fluid = fluid;
			this.skipFoliage = skipFoliage;
		}

		/** Highest surface under the cell centre (NaN = none). {@code y} is
		 *  the reference altitude the cast starts from. */
		public double y(class_1922 world,
				double x, double y, double z, long tick) {
			if (GroundSnap.broken) return y;
			if (ep != GroundSnap.epoch) { map.clear(); ep = GroundSnap.epoch; }
			// Floored, so negative coordinates go to negative cells: x = -0.1 with cell 1 is cell
			// -1.
			long cx = class_3532.method_15357(x / cell), cz = class_3532.method_15357(z / cell);
			/* 21 bits per horizontal cell index, 18 bits of half-block
			 * reference altitude. */
			long key = (cx & 0x1F_FFFFL) | ((cz & 0x1F_FFFFL) << 21)
					| ((class_3532.method_15357(y * 2.0) & 0x3_FFFFL) << 42);
			double[] e = map.get(key);
			// Gives a period in [refresh, 2*refresh-1]; with refresh <= 0 it is at most 0, so
			// every call re-measures. The max(1, ...) keeps floorMod off a zero divisor.
			long half = refresh + Math.floorMod(key * -7046029254386353131L >>> 40, (long) Math.max(1, refresh));
			// A tick earlier than the stored one re-measures.
			if (e == null || tick - (long) e[1] >= half || tick < (long) e[1]
					|| GroundSnap.touchedNear((long) e[2], x, z, 1.6)) {
				// Measured at the cell centre, not at x,z, from the unquantised y.
				double g = GroundSnap.y(world, (cx + 0.5) * cell, y, (cz + 0.5) * cell, maxDepth, fluid, skipFoliage);
				measures++;
				if (e == null) {
					e = new double[3]; map.put(key, e);
					// Clearing drops the new entry too; e is still filled and returned, and the
					// next query for this key re-measures.
					if (map.size() > 20000) map.clear();
				}
				// e[1] holds the tick as a double, exact up to 2^53; e[2] is the touch sequence
				// the entry is current to.
				e[0] = g; e[1] = tick; e[2] = GroundSnap.seq();
			}
			return e[0];
		}

		public double y(class_1922 world, class_243 p, long tick) {
			return y(world, p.field_1352, p.field_1351, p.field_1350, tick);
		}

		public void forget() { map.clear(); }
	}

	/** A grounded position that re-measures its altitude every
	 *  {@code refresh} ticks or when a touch lands nearby, and eases a
	 *  support value toward its grounded state. */
	public static final class Anchor {
		public double x, y, z;
		/** Reference altitude re-measurements cast from. */
		public double yRef;
		public float support = 1f;
		public final double maxDepth;
		public final GroundSnap.Fluid fluid;
		public final int refresh;
		/** Per-tick step of {@link #support} in both directions. */
		public float rate = 0.15f;
		private long seq;
		private long last = Long.MIN_VALUE;
		private int ep;
		public boolean grounded = true;

		public Anchor(double maxDepth, GroundSnap.Fluid fluid) { this(maxDepth, fluid, 10); }
		public Anchor(double maxDepth, GroundSnap.Fluid fluid, int refresh) {
			this.maxDepth = maxDepth; this.fluid = fluid; this.refresh = refresh;
		}

		/** (Re)seat on {@code at}'s ground. true = grounded. */
		public boolean place(class_1922 world, class_243 at, double maxDepth) {
			// Uses the passed maxDepth, not the field, with at's own altitude as the reference.
			double g = GroundSnap.y(world, at.field_1352, at.field_1351, at.field_1350, maxDepth, fluid);
			// On a miss position, yRef, seq and ep keep their old values, so an anchor from an
			// older epoch still returns 0 from tick().
			if (Double.isNaN(g)) { grounded = false; support = 0f; return false; }
			x = at.field_1352; z = at.field_1350; y = g; yRef = g; seq = GroundSnap.seq();
			ep = GroundSnap.epoch;
			grounded = true; support = 1f;
			return true;
		}

		/** Seat at a known ground altitude. */
		public Anchor at(double x, double y, double z) {
			this.x = x; this.y = y; this.z = z; yRef = y; this.seq = GroundSnap.seq();
			ep = GroundSnap.epoch;
			grounded = true; support = 1f;
			return this;
		}

		/** Re-measures when due and returns the eased support value. */
		public float tick(class_1922 world, long tick) {
			/* Seated in a previous world: drop support until placed again. */
			if (ep != GroundSnap.epoch) {
				grounded = false; support = 0f;
				return 0f;
			}
			// The MIN_VALUE test comes first so tick - last is never evaluated on the sentinel; a
			// tick earlier than last also re-measures.
			boolean due = last == Long.MIN_VALUE || tick - last >= refresh
					|| tick < last
					|| GroundSnap.touchedNear(seq, x, z, 1.6);
			if (due) {
				last = tick; seq = GroundSnap.seq();
				// Casts from yRef, fixed at seating, not from the last found y, so the search
				// window stays put as the floor moves.
				double g = GroundSnap.y(world, x, yRef, z, maxDepth, fluid);
				// On a miss y keeps the last found altitude and only support eases down.
				if (Double.isNaN(g)) { grounded = false; }
				else { grounded = true; y = g; }
			}
			support = follow(support, grounded, rate);
			return support;
		}
	}

	/** Debug audit: records demanded surface points while {@link #on} and
	 *  regrades them against the current world in {@link #check}. */
	public static final class Audit {
		private Audit() {}
		public static volatile boolean on = false;
		private static final List<Object[]> MARKS = new ArrayList<>();
		public static void mark(String kind, double x, double y, double z) {
			if (!on) return;
			/* Dedup by kind and centimetre-rounded position. */
			String k = kind + "|" + Math.round(x * 100) + "|" + Math.round(y * 100)
					+ "|" + Math.round(z * 100);
			synchronized (MARKS) {
				// Once 200000 marks are held, later marks are dropped without entering SEEN.
				if (MARKS.size() < 200_000 && SEEN.add(k))
					MARKS.add(new Object[]{kind, x, y, z});
			}
		}
		private static final Set<String> SEEN = new HashSet<>();
		public static void clear() { synchronized (MARKS) { MARKS.clear(); SEEN.clear(); } }
		/** A copy of the recorded marks. */
		public static List<Object[]> points() {
			synchronized (MARKS) { return new ArrayList<>(MARKS); }
		}
		public static int size() { synchronized (MARKS) { return MARKS.size(); } }
		/** Up to three example lines per kind from the last {@link #check}. */
		public static final List<String> BAD = new ArrayList<>();
		/** Depth below the surface at which a mark counts as buried. */
		public static final double BURY = 0.15;
		/** Optional surface oracle for {@link #check}; null = {@link #y}. */
		public interface Surface { double y(class_1922 w, double x, double gy, double z); }
		public static volatile Surface surface = null;

		/** @return kind → {count, above surface, air, worst height above
		 *  surface in mm, inside/buried}. */
		public static Map<String, int[]> check(class_1922 w) {
			Map<String, int[]> out = new HashMap<>();
			List<Object[]> marks;
			synchronized (MARKS) { marks = new ArrayList<>(MARKS); }
			/* Queries must run even when the fuse is set; restored after. */
			boolean br = broken; broken = false;
			BAD.clear();
			Map<String, Integer> kept = new HashMap<>();
			Surface oracle = surface;
			try {
				for (Object[] m : marks) {
					String kind = (String) m[0];
					double x = (double) m[1], gy = (double) m[2], z = (double) m[3];
					int[] it = out.computeIfAbsent(kind, k -> new int[5]);
					it[0]++;
					double plain = oracle != null ? oracle.y(w, x, gy, z)
							: GroundSnap.y(w, x, gy, z, 3.0, Fluid.STOP);
					if (Double.isNaN(plain)) {
						if (oracle == null
								&& !GroundSnap.free(w, x, gy - 0.02, z, Fluid.IGNORE)) {
							it[4]++;
							// kept is shared by all outcomes, so at most three example lines per
							// kind in total.
							if (kept.merge(kind, 1, Integer::sum) <= 3)
								BAD.add(String.format(Locale.ROOT,
										"%s@%.2f,%.2f,%.2f(inside)", kind, x, gy, z));
						} else {
							it[2]++;
							if (kept.merge(kind, 1, Integer::sum) <= 3)
								BAD.add(String.format(Locale.ROOT,
										"%s@%.2f,%.2f,%.2f(air)", kind, x, gy, z));
						}
						continue;
					}
					double d = gy - plain;
					// Marks from 0.15 below to 0.1 above the surface count only in the total.
					if (d > 0.1) {
						it[1]++;
						if (kept.merge(kind, 1, Integer::sum) <= 3)
							BAD.add(String.format(Locale.ROOT,
									"%s@%.2f,%.2f,%.2f(+%.2f)", kind, x, gy, z, d));
					} else if (d < -0.15) {
						it[4]++;
						if (kept.merge(kind, 1, Integer::sum) <= 3)
							BAD.add(String.format(Locale.ROOT,
									"%s@%.2f,%.2f,%.2f(%.2f)", kind, x, gy, z, d));
					}
					// Only heights above the surface count. Example: d = 0.234 gives 234 mm;
					// buried marks give 0.
					it[3] = Math.max(it[3], (int) Math.round(Math.max(0, d) * 1000));
				}
			} finally { broken = br; }
			return out;
		}
	}

	/** Ring of recently touched block positions. */
	private static final int TOUCH_N = 512;
	private static final long[] TOUCH = new long[TOUCH_N];
	private static long touchSeq;
	/** World generation; caches seated in an older generation are stale. */
	private static volatile int epoch;

	public static void newWorld() {
		// Field clears its cache and Anchor drops support on their next call after this.
		epoch++;
	}

	public static synchronized void touch(class_2338 p) {
		// touchSeq never goes negative, so the modulo always gives a valid slot.
		TOUCH[(int) (touchSeq % TOUCH_N)] = p.method_10063();
		touchSeq++;
	}
	public static synchronized long seq() { return touchSeq; }
	public static int epoch() { return epoch; }

	public static synchronized boolean touchedNear(long since, double x, double z, double r) {
		long age = touchSeq - since;
		// A mark at or after the current sequence has no newer touches.
		if (age <= 0) return false;
		/* Too many touches since the mark: treat as touched without scanning. */
		if (age > TOUCH_N / 2) return true;
		double r2 = r * r;
		for (long s = since; s < touchSeq; s++) {
			long key = TOUCH[(int) (s % TOUCH_N)];
			// Block centres are compared only horizontally. Example: r = 1.6 gives r2 = 2.56.
			double dx = class_2338.method_10061(key) + 0.5 - x;
			double dz = class_2338.method_10083(key) + 0.5 - z;
			if (dx * dx + dz * dz <= r2) return true;
		}
		return false;
	}
}
