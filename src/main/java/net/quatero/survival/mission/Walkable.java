package net.quatero.survival.mission;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2760;
import net.minecraft.class_2771;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * The set of positions an NPC could actually STAND in, walking from the given
 * sources — a BFS over walkability, so a walled-off room or anything else that is
 * sealed off simply doesn't appear.
 */
public final class Walkable {

	/**
	 * Every kind is nonzero because the builder's cache reads 0 as "not classified yet"; a kind of
	 * 0 would be looked up again on every call.
	 */
	public static final byte PASS = 1;
	public static final byte FULL = 2;
	public static final byte STEP = 3;
	public static final byte BLOCK = 4;

	private final LongOpenHashSet nodes;
	private final long[] list;

	private Walkable(LongOpenHashSet nodes) {
		this.nodes = nodes;
		this.list = nodes.toLongArray();
	}

	/** How many positions a person could stand in. */
	public int size() {
		return list.length;
	}

	public boolean contains(class_2338 feet) {
		return nodes.contains(feet.method_10063());
	}

	// --------------------------------------------------------------------
	// Standing
	// --------------------------------------------------------------------

	/**
	 * The standing position over a node: the node cell itself for a full block, and a
	 * half-block up for a STEP (the slab/stair's top).
	 */
	public static class_243 standAt(class_3218 w, class_2338 feet) {
		class_2680 s = w.method_8320(feet);
		double y = feet.method_10264();
		// A STEP node stands on the slab or stair top, half a block up.
		double lift = isStep(s) ? 0.5 : 0.0;
		return new class_243(feet.method_10263() + 0.5, y + lift, feet.method_10260() + 0.5);
	}

	/** Is {@code pos} on a node — the cell at {@code pos} or the one just below it. */
	public boolean standing(class_243 pos) {
		// The 0.01 lifts a position a hair below a cell boundary into that cell. Checking the cell
		// below allows up to one block of slack above the node.
		class_2338 cell = class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.01, pos.field_1350);
		if (nodes.contains(cell.method_10063())) return true;
		return nodes.contains(cell.method_10074().method_10063());
	}

	// --------------------------------------------------------------------
	// Where
	// --------------------------------------------------------------------

	@Nullable
	public class_2338 nearest(class_243 pos) {
		return nearest(pos, null);
	}

	/**
	 * The nearest node with headroom: a passable or STEP cell with a passable cell
	 * above it.
	 */
	@Nullable
	public class_2338 nearestOpen(class_3218 w, class_243 pos) {
		return nearest(pos, p -> {
			byte k = kind(w, p);
			return (k == PASS || k == STEP) && kind(w, p.method_10084()) == PASS;
		});
	}

	/** Distance weighs the vertical axis by 1.5. */
	@Nullable
	private class_2338 nearest(class_243 pos, @Nullable Predicate<class_2338> ok) {
		long best = 0;
		double bestD = Double.MAX_VALUE;
		for (long asLong : list) {
			if (ok != null && !ok.test(class_2338.method_10092(asLong))) continue;
			double dx = class_2338.method_10061(asLong) + 0.5 - pos.field_1352;
			double dy = class_2338.method_10071(asLong) - pos.field_1351;
			double dz = class_2338.method_10083(asLong) + 0.5 - pos.field_1350;
			// The floor cell's y is compared with the position's y unweighted, then scaled: one
			// block up counts as 1.5, the same as about 1.22 blocks sideways.
			double d = dx * dx + dy * dy * 1.5 + dz * dz;
			if (d < bestD) {
				bestD = d;
				best = asLong;
			}
		}
		// best is meaningful only once bestD has dropped. An empty list, or a predicate that
		// rejects every node, returns null.
		return bestD == Double.MAX_VALUE ? null : class_2338.method_10092(best);
	}

	// --------------------------------------------------------------------
	// Classification
	// --------------------------------------------------------------------

	/** A bottom slab or a bottom-half stair. */
	public static boolean isStep(class_2680 s) {
		if (s.method_26204() instanceof class_2482) {
			return s.method_11654(class_2482.field_11501) == class_2771.field_12681;
		}
		if (s.method_26204() instanceof class_2510) {
			return s.method_11654(class_2510.field_11572) == class_2760.field_12617;
		}
		return false;
	}

	public static byte kind(class_3218 w, class_2338 p) {
		class_2680 s = w.method_8320(p);
		if (s.method_26215() || s.method_27852(class_2246.field_31037) || s.method_27852(class_2246.field_10465)) {
			return PASS;
		}
		if (isStep(s)) return STEP;
		class_265 shape = s.method_26220(w, p);
		// An empty or very low shape is walked through.
		if (shape.method_1110() || shape.method_1105(class_2350.class_2351.field_11052) <= 0.062501) {
			return PASS;
		}
		// A full top face no taller than a block is a floor; anything else is in the way.
		if (class_2248.method_9501(shape, class_2350.field_11036)
				&& shape.method_1105(class_2350.class_2351.field_11052) <= 1.000001) {
			return FULL;
		}
		return BLOCK;
	}

	// --------------------------------------------------------------------
	// Build
	// --------------------------------------------------------------------

	public static final class Builder {

		private final int x0, x1, y0, y1, z0, z1;
		/** Kinds, cached as bytes. 0 = not classified yet. */
		private final Long2ByteOpenHashMap kinds = new Long2ByteOpenHashMap();
		private final LongOpenHashSet seen = new LongOpenHashSet();
		private final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		/**
		 * This is one shared mutable position, valid only for the duration of a kind call.
		 */
		private final class_2338.class_2339 m = new class_2338.class_2339();

		/**
		 * Cap the search to the box: any cell outside it reads as FULL, so the search
		 * never walks out of it.
		 */
		private byte k(class_3218 w, int x, int y, int z) {
			// Out-of-box cells read FULL and are not cached, so no node lies outside the box. A
			// passable cell at y0 still counts as floored, because y0-1 reads FULL. A cell at y1
			// never qualifies, because its headroom at y1+1 reads FULL.
			if (x < x0 || x > x1 || z < z0 || z > z1 || y < y0 || y > y1) return FULL;
			long key = class_2338.method_10064(x, y, z);
			byte v = kinds.get(key);
			if (v != 0) return v;
			v = Walkable.kind(w, m.method_10103(x, y, z));
			kinds.put(key, v);
			return v;
		}

		private boolean pass(class_3218 w, int x, int y, int z) {
			return k(w, x, y, z) == PASS;
		}

		/** A node you stand on: two passable cells over a FULL floor. */
		private boolean nodeA(class_3218 w, int x, int y, int z) {
			return pass(w, x, y, z) && pass(w, x, y + 1, z) && k(w, x, y - 1, z) == FULL;
		}

		/** A node on a threshold: you stand IN a step (slab/stair) and headroom is above it. */
		private boolean nodeB(class_3218 w, int x, int y, int z) {
			return k(w, x, y, z) == STEP && pass(w, x, y + 1, z) && pass(w, x, y + 2, z);
		}

		boolean node(class_3218 w, int x, int y, int z) {
			return nodeA(w, x, y, z) || nodeB(w, x, y, z);
		}

		/**
		 * A builder over {@code sources}: they are the seed. Each source is tried at its
		 * own height and up to two blocks below; the first node found seeds the search.
		 */
		public Builder(class_3218 w, int cx0, int cy0, int cz0, int cx1, int cy1, int cz1, Collection<class_2338> sources) {
			this.x0 = cx0;
			this.x1 = cx1;
			this.y0 = cy0;
			this.y1 = cy1;
			this.z0 = cz0;
			this.z1 = cz1;
			for (class_2338 at : sources) {
				for (int dy = 0; dy <= 2; dy++) {
					class_2338 fl = at.method_10087(dy);
					if (node(w, fl.method_10263(), fl.method_10264(), fl.method_10260())) {
						// Only the highest node within two blocks below a source seeds the search.
						// Duplicate sources seed once.
						if (seen.add(fl.method_10063())) queue.enqueue(fl.method_10063());
						break;
					}
				}
			}
		}

		public static Builder of(class_3218 w, Plot p, Collection<class_2338> sources) {
			return new Builder(w, p.x0, p.floorY, p.z0, p.x1(), p.ceilY, p.z1(), sources);
		}

		/** Expand the frontier until it drains or the deadline passes; returns whether it drained. */
		public boolean step(class_3218 w, long deadlineNanos) {
			int n = 0;
			while (!queue.isEmpty()) {
				long at = queue.dequeueLong();
				int x = class_2338.method_10061(at), y = class_2338.method_10071(at), z = class_2338.method_10083(at);
				// Standing in a step puts you half a block higher, which changes what
				// the moves from here need.
				boolean onStep = k(w, x, y, z) == STEP;
				for (int[] dir : DIRS) {
					int nx = x + dir[0], nz = z + dir[1];
					for (int dy : DYS) {
						int ny = y + dy;
						// A cell has one kind, so a and b never both hold; b is skipped when a
						// already holds.
						boolean a = nodeA(w, nx, ny, nz), b = !a && nodeB(w, nx, ny, nz);
						if (!a && !b) continue;
						if (dy > 0) {
							// Rising: from a full block only onto a full block, with
							// headroom two above the current cell; from a step, a step
							// target needs headroom three above.
							if (onStep ? b && !pass(w, x, y + 3, z) : !a || !pass(w, x, y + 2, z)) continue;
						}
						else if (dy == 0) {
							// Entering a step from a full block needs headroom two above.
							if (b && !onStep && !pass(w, x, y + 2, z)) continue;
						}
						else if (dy < 0) {
							// Dropping: the cells fallen through must all be passable.
							int clear = 1;
							// The check runs from ny+1 up to y+1 in the target column. For dy=-2
							// it checks y-1, y and y+1. The target's own two cells were already
							// checked by the node test.
							for (int sy = ny + 1; sy <= y + 1; sy++) if (!pass(w, nx, sy, nz)) { clear = 0; break; }
							if (clear == 0) continue;
						}
						long asLong = class_2338.method_10064(nx, ny, nz);
						// Every accepted move is recorded, including moves to nodes already seen,
						// so the graph keeps every edge and not just the BFS tree. It is recorded
						// before the seen check for that reason.
						if (edges != null) edges.computeIfAbsent(at, k -> new LongArrayList(4)).add(asLong);
						if (seen.add(asLong)) queue.enqueue(asLong);
					}
				}
				// The clock is read only every 16 nodes. Because all state lives in fields, a
				// later call resumes where this one stopped.
				if ((++n & 15) == 0 && System.nanoTime() > deadlineNanos) return queue.isEmpty();
			}
			return true;
		}

		public Walkable build() {
			// This copies the set, so later step calls do not change the built Walkable.
			return new Walkable(new LongOpenHashSet(seen));
		}

		// --------------------------------------------------------------------
		// The graph — the same search, kept as EDGES. A Walkable answers "can you go
		// there"; the graph also keeps which node leads to which.
		// --------------------------------------------------------------------

		@Nullable private Long2ObjectOpenHashMap<LongArrayList> edges;

		public Builder recordEdges() {
			edges = new Long2ObjectOpenHashMap<>();
			return this;
		}

		public Graph graph() {
			Long2ObjectOpenHashMap<long[]> out = new Long2ObjectOpenHashMap<>();
			if (edges != null) {
				for (Long2ObjectMap.Entry<LongArrayList> e : edges.long2ObjectEntrySet()) {
					out.put(e.getLongKey(), e.getValue().toLongArray());
				}
			}
			return new Graph(new LongOpenHashSet(seen), out);
		}
	}

	/** Every walkable node and its outgoing edges. */
	public static final class Graph {

		public final LongOpenHashSet nodes;
		private final Long2ObjectOpenHashMap<long[]> out;

		Graph(LongOpenHashSet nodes, Long2ObjectOpenHashMap<long[]> out) {
			this.nodes = nodes;
			this.out = out;
		}

		public int size() {
			return nodes.size();
		}

		/** The nearest node, or {@link Long#MIN_VALUE} if there are none. */
		public long nearest(class_243 pos) {
			long best = Long.MIN_VALUE;
			double bestD = Double.MAX_VALUE;
			LongIterator it = nodes.iterator();
			while (it.hasNext()) {
				long asLong = it.nextLong();
				double dx = class_2338.method_10061(asLong) + 0.5 - pos.field_1352;
				double dy = class_2338.method_10071(asLong) - pos.field_1351;
				double dz = class_2338.method_10083(asLong) + 0.5 - pos.field_1350;
				double d = dx * dx + dy * dy * 1.5 + dz * dz;
				if (d < bestD) {
					bestD = d;
					best = asLong;
				}
			}
			return best;
		}

		/**
		 * BFS hop counts from {@code from}, never entering {@code cut} and following the
		 * {@code extra} edges as well; unreached nodes read -1.
		 */
		public Long2IntOpenHashMap reach(long from, LongSet cut, Long2ObjectMap<LongArrayList> extra) {
			Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
			dist.defaultReturnValue(-1);
			// Long.MIN_VALUE is the value nearest returns when there are no nodes. An empty map
			// then reads -1 everywhere.
			if (from == Long.MIN_VALUE || cut.contains(from)) return dist;
			LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
			dist.put(from, 0);
			queue.enqueue(from);
			while (!queue.isEmpty()) {
				long at = queue.dequeueLong();
				int next = dist.get(at) + 1;
				long[] outs = out.get(at);
				if (outs != null) {
					for (long to : outs) {
						// putIfAbsent returns the default -1 only for new nodes, so each node is
						// queued once. It keeps its first count, which is the shortest in a BFS.
						// Extra edges cost one hop, like stored ones.
						if (!cut.contains(to) && dist.putIfAbsent(to, next) == -1) queue.enqueue(to);
					}
				}
				LongArrayList more = extra.get(at);
				if (more != null) {
					for (int i = 0; i < more.size(); i++) {
						long to = more.getLong(i);
						if (!cut.contains(to) && dist.putIfAbsent(to, next) == -1) queue.enqueue(to);
					}
				}
			}
			return dist;
		}
	}

	public static Graph graph(class_3218 w, int x0, int y0, int z0, int x1, int y1, int z1,
			Collection<class_2338> sources) {
		Builder b = new Builder(w, x0, y0, z0, x1, y1, z1, sources).recordEdges();
		// nanoTime never passes Long.MAX_VALUE, so the search always runs until the queue drains.
		b.step(w, Long.MAX_VALUE);
		return b.graph();
	}

	public static Walkable compute(class_3218 w, Plot p, Collection<class_2338> sources) {
		Builder b = Builder.of(w, p, sources);
		b.step(w, Long.MAX_VALUE);
		return b.build();
	}

	public LongArrayList nodes() {
		return new LongArrayList(list);
	}

	private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	/**
	 * Each move may rise at most one block or drop up to three. Every offset is tried, not just
	 * the first that works.
	 */
	private static final int[] DYS = {1, 0, -1, -2, -3};
}
