package net.quatero.technique.jogo;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Queued block digging for Jogo's techniques: cells are cut a few at a time through
 * {@link BlockCutter} under a per-tick budget ({@link VolcanoConfig#jogoBlocksPerTick}).
 */
final class Dig {

	private Dig() {
	}

	static final class Job {
		final class_5321<class_1937> world;
		@Nullable
		final UUID player;
		final LongArrayList cells = new LongArrayList();
		final boolean softOnly;
		int next;
		int cut;
		/** Runs once the job is finished. */
		@Nullable
		Runnable onDone;

		Job(class_3218 level, @Nullable class_1309 caster, boolean softOnly) {
			world = level.method_27983();
			// Only player casters are recorded; for any other caster, player stays null.
			player = caster instanceof class_3222 p ? p.method_5667() : null;
			this.softOnly = softOnly;
		}
	}

	static final List<Job> JOBS = new ArrayList<>();

	/** Units spent during the last tick. */
	public static int lastUnits;

	static VolcanoConfig cfg() {
		return JogoModule.CONFIG;
	}

	/** Lifetime stats. */
	public static int maxUnits;
	public static int totalCut;

	/** Rock blocks placed by crater mounds. */
	public static int rockPlaced;

	static void clear() {
		JOBS.clear();
		lastUnits = 0;
	}

	/** @return cells still queued across all jobs. */
	public static int pending() {
		int n = 0;
		for (Job j : JOBS) {
			n += j.cells.size() - j.next;
		}
		return n;
	}

	/**
	 * Queues every block whose center lies within {@code radius} of the line from
	 * {@code start} along {@code dirUnit}, sampled each half block up to {@code len}.
	 */
	static void column(class_3218 level, @Nullable class_1309 caster, class_243 start, class_243 dirUnit,
			double len, double radius, boolean softOnly) {
		// Nothing is ever dug in the domain world.
		if (level.method_27983() == DomainManager.WORLD) {
			return;
		}
		Job job = new Job(level, caster, softOnly);
		Set<Long> seen = new HashSet<>();
		// Sampling starts at 0.5 and steps by 0.5. A len below 0.5 queues no cells, and no job is
		// added.
		for (double s = 0.5; s <= len; s += 0.5) {
			class_243 at = start.method_1019(dirUnit.method_1021(s));
			int r = (int) Math.ceil(radius);
			for (int dx = -r; dx <= r; dx++) {
				for (int dy = -r; dy <= r; dy++) {
					for (int dz = -r; dz <= r; dz++) {
						class_243 c = new class_243(Math.floor(at.field_1352) + dx + 0.5,
								Math.floor(at.field_1351) + dy + 0.5,
								Math.floor(at.field_1350) + dz + 0.5);
						class_243 off = c.method_1020(start);
						double along = off.method_1026(dirUnit);
						// Cells whose center projects less than 0.5 along the direction are
						// skipped.
						if (along < 0.5) {
							continue; // behind or right at the start
						}
						// The perpendicular distance test limits cells to a cylinder of the given
						// radius around the line.
						if (off.method_1020(dirUnit.method_1021(along)).method_1033() > radius) {
							continue;
						}
						long key = class_2338.method_49638(c).method_10063();
						// The seen set drops cells reached again from overlapping samples. It
						// keeps first-reached order, so cutting proceeds outward from the start.
						if (seen.add(key)) {
							job.cells.add(key);
						}
					}
				}
			}
		}
		if (!job.cells.isEmpty()) {
			JOBS.add(job);
		}
	}

	/**
	 * Queues a bowl-shaped crater dig around {@code center}. Once it is dug the bowl
	 * floor is converted to molten rock, a ring of blocks is scattered around the rim
	 * and, with {@code dropRock}, a rock mound is placed in the bowl.
	 */
	static void crater(class_3218 level, @Nullable class_1309 caster, class_243 center, float radius, int tier,
			boolean dropRock) {
		if (level.method_27983() == DomainManager.WORLD) {
			return;
		}
		// For example, radius 8 gives convert 3.6 and bottom 2, so layers dy 2 down to -2 are
		// scanned.
		double convert = 0.45 * radius;
		double bottom = 0.25 * radius;
		Job job = new Job(level, caster, false);
		class_2338 core = class_2338.method_49637(center.field_1352, center.field_1351 - 0.5, center.field_1350);
		List<long[]> order = new ArrayList<>();
		int rr = (int) Math.ceil(convert);
		for (int dy = 2; dy >= -(int) Math.ceil(bottom); dy--) {
			for (int dx = -rr; dx <= rr; dx++) {
				for (int dz = -rr; dz <= rr; dz++) {
					double t = Math.sqrt((double) dx * dx + dz * dz) / convert;
					// Depth shrinks quadratically from bottom at the center to 0 at the rim. With
					// radius 8, a column at t = 0.5 reaches -1.5, so dy -1 is kept and dy -2 is
					// skipped.
					if (t > 1.0 || dy < -bottom * (1 - t * t) - 0.01) {
						continue;
					}
					class_2338 pos = core.method_10069(dx, dy, dz);
					// Air cells are left out as the queue is built.
					if (!level.method_8320(pos).method_26215()) {
						// The key is horizontal squared distance * 16 plus depth (2 - dy). Depth
						// stays below 16 while radius is at most 52, so nearer columns always come
						// first.
						order.add(new long[] { pos.method_10063(), (long) (dx * dx + dz * dz) * 16 + (2 - dy) });
					}
				}
			}
		}
		// Dig from the center outward, top layers first.
		order.sort(Comparator.comparingLong(e -> e[1]));
		for (long[] e : order) {
			job.cells.add(e[0]);
		}
		UUID ownerId = caster == null ? null : caster.method_5667();
		// This runs against the world as it stands after digging. It also runs when the job is
		// dropped because its world was not found.
		job.onDone = () -> {
			// Convert the topmost solid block of each column in the bowl.
			List<class_2338> floor = new ArrayList<>();
			int rD = (int) Math.ceil(convert);
			for (int dx = -rD; dx <= rD; dx++) {
				for (int dz = -rD; dz <= rD; dz++) {
					double t = Math.sqrt((double) dx * dx + dz * dz) / convert;
					// Only columns within 0.9 of the convert radius get a floor block. The scan
					// goes from 2 down to two below bottom and takes the first block passing both
					// checks.
					if (t > 0.9) {
						continue;
					}
					for (int dy = (int) Math.ceil(2); dy >= -(int) Math.ceil(bottom) - 2; dy--) {
						class_2338 pos = core.method_10069(dx, dy, dz);
						class_2680 st = level.method_8320(pos);
						if (st.method_26215() || !st.method_26212(level, pos)) {
							continue;
						}
						floor.add(pos);
						break;
					}
				}
			}
			Molten.convert(level, floor, caster, 1, tier, null);
			// Scatter blocks on the surface ring just outside the bowl.
			double surfR = 0.6 * radius;
			int mR = (int) Math.ceil(surfR);
			for (int dx = -mR; dx <= mR; dx++) {
				for (int dz = -mR; dz <= mR; dz++) {
					double r = Math.sqrt((double) dx * dx + dz * dz);
					if (r < convert || r > surfR) {
						continue;
					}
					// The hash depends only on the offset, so every crater gets the same pattern.
					// About a quarter of ring cells are skipped, and bit 20 picks between the two
					// block types.
					long hash = class_2338.method_10064(dx, 0, dz) * -7046029254386353131L;
					if ((hash >>> 33 & 3) == 0) {
						continue;
					}
					class_2338 p = Molten.surface(level, core.method_10069(dx, 0, dz));
					if (p == null) {
						continue;
					}
					class_2338 top = p.method_10084();
					if (level.method_8320(top).method_26215() && Molten.mayEdit(level, top, ownerId)) {
						level.method_8652(top, (hash >>> 20 & 1) == 0 ? class_2246.field_10253.method_9564()
								: class_2246.field_10566.method_9564(), 2);
					}
				}
			}

			if (!dropRock) {
				return;
			}
			// Rock mound: a squashed, noisy dome in the bowl, filling air and magma only.
			double rot = 0.25 * radius;
			int rr2 = (int) Math.ceil(rot);
			// For example, the mound base sits round(0.25 * radius) - 1 below the core, which is 1
			// block for radius 8.
			class_2338 rc = core.method_10087((int) Math.round(0.25 * radius) - 1);
			for (int dx = -rr2; dx <= rr2; dx++) {
				for (int dy = 0; dy <= rr2; dy++) {
					for (int dz = -rr2; dz <= rr2; dz++) {
						long hash = class_2338.method_10064(dx, dy, dz) * -7046029254386353131L + 20973L;
						// Bias ranges over 0.75–1.1. The 1.4 weight on dy squashes the dome
						// vertically.
						double bias = 0.75 + (hash >>> 24 & 0xFF) / 255.0 * 0.35;
						if (dx * dx + dy * dy * 1.4 + dz * dz > rot * rot * bias * bias) {
							continue;
						}
						class_2338 pos = rc.method_10069(dx, dy, dz);
						class_2680 st = level.method_8320(pos);
						if ((st.method_26215() || st.method_26204() instanceof MagmaBlock)
								&& Molten.mayEdit(level, pos, ownerId)) {
							// hash >>> 44 is non-negative, so roll is 0–9, giving a 50/30/20 split
							// among the three blocks.
							int roll = (int) ((hash >>> 44) % 10);
							level.method_8652(pos, roll < 5 ? class_2246.field_23869.method_9564()
									: roll < 8 ? class_2246.field_22091.method_9564()
									: class_2246.field_10092.method_9564(), 2);
							rockPlaced++;
						}
					}
				}
			}
		};
		JOBS.add(job);
	}

	static void tick(MinecraftServer server) {
		lastUnits = 0;
		if (JOBS.isEmpty()) {
			return;
		}
		// The budget is at least 1, even when the config value is 0 or negative.
		int budget = Math.max(1, cfg().jogoBlocksPerTick);
		int units = 0;
		// Second cap on cells visited per tick, counting skipped and free cells too.
		int visits = 0;
		BlockCutter.Dust dust = new BlockCutter.Dust();
		List<Job> finished = new ArrayList<>();
		for (Job job : JOBS) {
			class_3218 level = server.method_3847(job.world);
			if (level == null) {
				finished.add(job);
				continue;
			}
			while (job.next < job.cells.size()) {
				// The 4096 visit cap bounds a tick even when cells cost no units.
				if (units >= budget || visits >= 4096) {
					break;
				}
				class_2338 pos = class_2338.method_10092(job.cells.getLong(job.next));
				if (job.softOnly && !BlockCutter.canCut(level.method_8320(pos), 1)) {
					job.next++;
					visits++;
					continue;
				}
				int spent = BlockCutter.cutOne(server, level, pos, job.player,
						6, JogoModule.BLOCK_RULE, units, budget, dust);
				if (spent == -1) {
					// next is left unchanged, so the same cell is tried again next tick.
					break; // stop this job for the tick, retry the cell later
				}
				job.next++;
				visits++;
				units += spent;
				if (spent > 0) {
					job.cut++; // only cells that spent units count as cut
					totalCut++;
				}
			}
			if (job.next >= job.cells.size()) {
				finished.add(job);
			}
			// Once the budget is spent, later jobs wait; earlier jobs in the queue drain first.
			if (units >= budget) {
				break;
			}
		}
		// Finished jobs are removed after the loop so that JOBS is not changed while it is being
		// iterated.
		for (Job j : finished) {
			JOBS.remove(j);
			if (j.onDone != null) {
				j.onDone.run();
			}
		}
		lastUnits = units;
		maxUnits = Math.max(maxUnits, units);
		dust.send();
	}
}
