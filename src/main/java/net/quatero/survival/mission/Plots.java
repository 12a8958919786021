/*
 * Builds mission plots in a dedicated dimension, clears them afterwards and hands their slots
 * back, spreading the block work over server ticks. allocate reserves the lowest free slot in
 * SLOTS and PLOTS, saves the plot record, and queues a chain of jobs in JOBS: optional pre-clear,
 * then fill (floor, walls, ceiling, stage boxes), then templates, then lamps, then the walkable
 * grid, with arena jobs after that. Each job names its predecessor in after, and tick runs build,
 * arena and clear jobs in three passes, each with its own time budget. release drops a plot's
 * pending work and queues a ClearJob whose finish frees the slot. onStarting and onStarted decide
 * after a restart whether to wipe the dimension folders, restore saved plots or queue them for
 * clearing. The remaining static helpers pick safe return positions, teleport entities and keep
 * players inside a plot.
 */
package net.quatero.survival.mission;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.SurvivalState;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2709;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2874;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3491;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3532;
import net.minecraft.class_3793;
import net.minecraft.class_3829;
import net.minecraft.class_3922;
import net.minecraft.class_4050;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5497;
import net.minecraft.class_5819;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 任務の区画を型紙で建て、終われば片付けて枠に返す。
 */
public final class Plots {

	private Plots() {
	}

	/** 区画はデータパックの次元 quatero:mission に建つ。 */
	public static final class_5321<class_1937> WORLD = class_5321.method_29179(class_7924.field_41223, Quatero.id("mission"));

	/**
	 * 次元を消してよいフォルダー。
	 * <p>
	 * これ以外の名前が次元のフォルダーに居たら、消さずに区画を使う前に片付ける。
	 */
	public static final Set<String> WIPE_OK = Set.of("region", "entities", "poi", "data");

	/** setBlockState のフラグ。クライアントへ通知(2)、隣へは更新を伝えない(16)。 */
	static final int FLAGS_PLACE = 2 | 16;

	/** 片付けはさらに落とし物を出さない(32)。 */
	static final int FLAGS_CLEAR = 2 | 16 | 32;

	/**
	 * Taken slots. A bit is set by allocate and onStarted and cleared only by a releasing
	 * ClearJob's finish or by clear(), so a slot stays taken until its clear finishes.
	 */
	private static final BitSet SLOTS = new BitSet();
	/**
	 * Slot to plot, kept in step with SLOTS; insertion order is the order plots() returns.
	 */
	private static final Map<Integer, Plot> PLOTS = new LinkedHashMap<>();
	/**
	 * Pending jobs. Within each pass, run works from the front and stops at the first job that
	 * does not finish, so jobs of one kind effectively run one at a time in queue order.
	 */
	private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();

	/** 次元のフォルダーを消せなかったら立てる —— 立っている間、区画は使う前に一度片付ける。 */
	private static boolean unsure;

	/** この起動で片付けを確かめた枠。 */
	private static final BitSet CHECKED = new BitSet();

	/** 起動時に消した任務の次元のファイル数（消さなかったら -1）。 */
	public static int wipedFiles = -1;

	/** 仕事ひとつの時間の集計。 */
	public record Stats(int slot, long nanos, long maxTickNanos, int ticks, int blocks) {
		/**
		 * Converts the accumulated nanoseconds, for example 2_500_000 ns gives 2.5 ms.
		 */
		public double ms() {
			return nanos / 1E06;
		}

		public double maxTickMs() {
			return maxTickNanos / 1E06;
		}
	}

	/**
	 * Each of these is replaced by the finish of the matching job: fill, releasing clear,
	 * non-arena template and walk; lastArena comes from the arena template job.
	 */
	public static Stats lastBuild;
	public static Stats lastClear;
	public static Stats lastTemplate;
	public static Stats lastWalk;

	/** 投げて捨てた仕事の数。 */
	public static int failedJobs;

	/** 闘技場の型紙の置き込みの集計。 */
	public static Stats lastArena;

	/** 前回きれいに止まったか（null = 記録が無い）。 */
	@Nullable
	public static Boolean startClean;

	/**
	 * A snapshot, so callers may hold it while plots are added or removed.
	 */
	public static List<Plot> plots() {
		return List.copyOf(PLOTS.values());
	}

	/** その枠の区画があれば返す。 */
	@Nullable
	public static Plot get(int slot) {
		return PLOTS.get(slot);
	}

	/**
	 * Only reports whether the slot number is reserved, not whether its clearing has finished.
	 */
	public static boolean free(int slot) {
		return !SLOTS.get(slot);
	}

	/** その区画の建設（闘技場を除く）が終わっていて、片付け中でない。 */
	public static boolean ready(Plot p) {
		// A queued build job for this plot that is neither a clear job nor an arena job means
		// building is still under way; the walk job counts, the gate and arena lamp jobs do not.
		for (Job j : JOBS) {
			if (j.plot == p && !j.clear && !j.late) {
				return false;
			}
		}
		return p.state != Plot.State.CLEAR;
	}

	/** 闘技場の仕事がまだ残っている。 */
	public static boolean lateLeft(Plot p) {
		for (Job j : JOBS) {
			if (j.plot == p && j.late) {
				return true;
			}
		}
		return false;
	}

	/** 空いている枠に区画を建てる仕事を積む。建て始められなければ null。 */
	@Nullable
	public static Plot allocate(MinecraftServer server, Stage stage) {
		// Without the mission dimension nothing is reserved and null is returned.
		class_3218 w = server.method_3847(WORLD);
		if (w == null) {
			Quatero.LOG.error("任務の次元 quatero:mission が見つからない（データパックの次元が読まれていない）");
			return null;
		}
		// Lowest unset bit: with slots 0, 1 and 3 taken this gives 2. The slot and map entry are
		// set before building so that a failure below can hand them to release.
		int slot = SLOTS.nextClearBit(0);
		Plot p = new Plot(slot, stage.size(), stage.ground(), stage.ceiling());
		SLOTS.set(slot);
		PLOTS.put(slot, p);
		try {
			return allocate0(server, w, stage, p);
		} catch (RuntimeException ex) {
			// release queues a releasing ClearJob, so the slot only becomes free once that job
			// finishes in a later tick.
			Quatero.LOG.error("区画 {} を建て始められなかった（片付ける）", p, ex);
			failedJobs++;
			release(server, p);
			return null;
		}
	}

	private static Plot allocate0(MinecraftServer server, class_3218 w, Stage stage, Plot p) {
		int slot = p.slot;
		SurvivalState s = SurvivalState.get(server);
		// 位置を先に永続化する —— 再起動をまたいでも同じ区画を指す。
		s.markRunning(server);
		s.putPlot(p.rec());
		// The plot's chunks stay forced until its releasing ClearJob finishes.
		force(w, p, true);

		// 前の中身が残っているかもしれないときは、建てる前に一度片付ける
		ClearJob clear = null;
		// After a failed wipe, each slot is cleared once per startup before its first build; the
		// fill job below waits on this clear through after.
		if (unsure && !CHECKED.get(slot)) {
			clear = new ClearJob(p, false);
			JOBS.add(clear);
		}
		CHECKED.set(slot);

		var fill = new FillJob(p);
		fill.after = clear;
		// 床：内側を埋める
		int base = p.floorY;
		// Interior bounds shrink by one on each side: with x0 = 0 and x1() = 31 the floor covers x
		// 1 to 30.
		int ix0 = p.x0 + 1, ix1 = p.x1() - 1, iz0 = p.z0 + 1, iz1 = p.z1() - 1;
		var shell = class_2246.field_10499.method_9564();
		fill.fill(ix0, base, iz0, ix1, base, iz1, Quatero.FLOOR.method_9564());
		// 外周と天井
		fill.fill(p.x0, base, p.z0, p.x1(), p.ceilY, p.z0, shell);
		fill.fill(p.x0, base, p.z1(), p.x1(), p.ceilY, p.z1(), shell);
		fill.fill(p.x0, base, iz0, p.x0, p.ceilY, iz1, shell);
		fill.fill(p.x1(), base, iz0, p.x1(), p.ceilY, iz1, shell);
		fill.fill(ix0, p.ceilY, iz0, ix1, p.ceilY, iz1, shell);
		// Stage boxes are appended after the shell, and FillJob processes boxes in order, so a
		// stage box overwrites floor or shell where they overlap.
		stage.blocks(p, fill::fill);
		JOBS.add(fill);

		p.keep = stage.keep(p);

		// 型紙は檻のあとに置く。闘技場の分（late）は別に積む。
		var tpl = new TemplateJob(p);
		var late = new TemplateJob(p);
		late.late = true;
		// The six-argument form always goes to the main template job with wear 0; the
		// eight-argument form goes to the arena job when lateSwap is set.
		stage.templates(p, new Stage.TemplateSink() {
			@Override
			public void place(class_2960 structure, class_2415 mirror, class_2470 rot, int x, int y, int z) {
				tpl.add(structure, mirror, rot, x, y, z, 0);
			}

			@Override
			public void place(class_2960 structure, class_2415 mirror, class_2470 rot, int x, int y, int z, int wearTier, boolean lateSwap) {
				(lateSwap ? late : tpl).add(structure, mirror, rot, x, y, z, wearTier);
			}
		});
		var lamps = new LampJob(p, false);
		var lampsLate = new LampJob(p, true);
		stage.lamps(p, (pos, st, l) -> (l ? lampsLate : lamps).add(pos, st));
		// Chain: fill, then templates if any, then lamps if any, then walk; an empty job is never
		// queued, so last always points to a job that is in the queue.
		tpl.after = fill;
		Job last = fill;
		if (!tpl.items.isEmpty()) {
			JOBS.add(tpl);
			last = tpl;
		}
		if (!lamps.items.isEmpty()) {
			lamps.after = last;
			JOBS.add(lamps);
			last = lamps;
		}
		// 歩けるマスは置き終えてから組む
		var walk = new WalkJob(p, stage.entries(p));
		walk.after = last;
		JOBS.add(walk);

		p.gate = stage.gate(p);
		if (!late.items.isEmpty()) {
			// The arena chain waits for the walk job, so the first grid exists before the gate is
			// opened and the grid rebuilt.
			queueArena(p, stage, late, lampsLate, walk);
		}
		return p;
	}

	/** 闘技場の型紙→灯→門を開けて歩けるマスを組み直す、の仕事を積む。 */
	static void queueArena(Plot p, Stage stage, TemplateJob late, LampJob lampsLate, @Nullable Job after) {
		// Cleared here and set again only by GateJob.finish.
		p.arenaReady = false;
		// after is null when resuming, so the arena chain can start at once.
		late.after = after;
		JOBS.add(late);
		Job last = late;
		if (!lampsLate.items.isEmpty()) {
			lampsLate.after = last;
			JOBS.add(lampsLate);
			last = lampsLate;
		}
		var gate = new GateJob(p, stage.entries(p));
		gate.after = last;
		JOBS.add(gate);
	}

	/** 門がまだ塞がっていれば、闘技場の仕事を積み直す。 */
	public static void resumeArena(MinecraftServer server, Plot p, Stage stage) {
		// keep and gate are recomputed from the stage because a restored plot comes from the saved
		// record.
		p.keep = stage.keep(p);
		p.gate = stage.gate(p);
		if (p.gate == null) return;
		var w = server.method_3847(WORLD);
		if (w == null) return;
		boolean any = false;
		// The gate counts as closed if any block in its box is not empty; if every block is
		// already empty, nothing is queued.
		for (var q : class_2338.method_10094(p.gate.method_35415(), p.gate.method_35416(), p.gate.method_35417(), p.gate.method_35418(), p.gate.method_35419(), p.gate.method_35420())) {
			if (!w.method_8320(q).method_26215()) { any = true; break; }
		}
		if (!any) return; // 門はもう開いている
		var late = new TemplateJob(p);
		late.late = true;
		var lampsLate = new LampJob(p, true);
		// Only arena templates and lamps are collected here; the six-argument form and non-arena
		// entries are ignored because that part of the build is assumed to be in place.
		stage.templates(p, new Stage.TemplateSink() {
			@Override
			public void place(class_2960 s, class_2415 m, class_2470 r, int x, int y, int z) {}

			@Override
			public void place(class_2960 s, class_2415 m, class_2470 r, int x, int y, int z, int t, boolean l) {
				if (l) late.add(s, m, r, x, y, z, t);
			}
		});
		stage.lamps(p, (pos, st, l) -> {
			if (l) lampsLate.add(pos, st);
		});
		if (!late.items.isEmpty()) queueArena(p, stage, late, lampsLate, null);
	}

	/** 歩けるマスを今の舞台で組み直す仕事を積む。 */
	public static void rewalk(Plot p, Stage stage) {
		// Has no predecessor, so it starts as soon as its pass reaches it, and its finish replaces
		// plot.walk.
		JOBS.add(new WalkJob(p, stage.entries(p)));
	}

	/** その区画の建設（片付けと闘技場を除く）を今すぐ終える。 */
	static void finishBuild(MinecraftServer server, Plot p) {
		class_3218 w = server.method_3847(WORLD);
		if (w == null) return;
		// Jobs are taken in queue order, so each predecessor is run before the jobs that wait for
		// it. Every build job runs to the end in one call with burst set, without waiting for
		// chunks.
		Iterator<Job> it = JOBS.iterator();
		while (it.hasNext()) {
			Job j = it.next();
			// Reads as (clear and release) or late: releasing clears and arena jobs are skipped,
			// but a pre-build ClearJob is run.
			if (j.plot != p || j.clear && j.release || j.late) continue;
			j.step(w, Long.MAX_VALUE, true);
			it.remove();
			j.finish(server, w);
		}
	}

	static final class LampJob extends Job {
		final List<class_2338> items = new ArrayList<>();
		final List<class_2680> states = new ArrayList<>();
		private int i;

		LampJob(Plot p, boolean late) {
			super(p, false, false);
			this.late = late;
		}

		void add(class_2338 pos, class_2680 st) {
			items.add(pos);
			states.add(st);
		}

		@Override
		boolean work(class_3218 w, long deadline, boolean burst) {
			// i is a cursor kept across calls; an unloaded chunk returns false so the same lamp is
			// retried on a later tick.
			while (i < items.size()) {
				class_2338 pos = items.get(i);
				if (!burst && !w.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) return false;
				if (w.method_8320(pos).method_26215()) { // 灯は空いているときだけ
					w.method_8652(pos, states.get(i), FLAGS_PLACE);
					blocks++;
				}
				i++;
				// Time is checked every 16 lamps, at i = 16, 32 and so on; reaching the deadline
				// on the last lamp still reports done.
				if ((i & 15) == 0 && System.nanoTime() > deadline) return i >= items.size();
			}
			return true;
		}
	}

	/** 門を開け、歩けるマスを組み直す仕事。 */
	static final class GateJob extends Job {
		private final List<class_2338> sources;
		private boolean opened;
		@Nullable
		private Walkable.Builder builder;

		GateJob(Plot p, List<class_2338> sources) {
			super(p, false, false);
			this.late = true;
			this.sources = List.copyOf(sources);
		}

		@Override
		boolean work(class_3218 w, long deadline, boolean burst) {
			// The first call only empties the gate box and returns false, so building the grid
			// starts on a later call and sees the open gate.
			if (!opened) {
				class_3341 gate = plot.gate;
				if (gate != null) {
					for (class_2338 pos : class_2338.method_10094(gate.method_35415(), gate.method_35416(), gate.method_35417(), gate.method_35418(), gate.method_35419(), gate.method_35420())) {
						if (!w.method_8320(pos).method_26215()) {
							w.method_8652(pos, class_2246.field_10124.method_9564(), FLAGS_PLACE);
						}
					}
				}
				opened = true;
				return false;
			}
			if (builder == null) builder = Walkable.Builder.of(w, plot, sources);
			return builder.step(w, burst ? Long.MAX_VALUE : deadline);
		}

		@Override
		void finish(MinecraftServer server, class_3218 w) {
			// Covers a job finished without any call to work, so the grid is always built from the
			// current blocks.
			if (builder == null) builder = Walkable.Builder.of(w, plot, sources);
			plot.walk = builder.build();
			plot.arenaReady = true;
			Quatero.LOG.info("任務の区画 {} の闘技場を置き終えて門を開けた（歩けるマス {}）", plot.slot, plot.walk.size());
		}
	}

	/** 区画を片付けて枠に返す仕事を積む。 */
	public static void release(MinecraftServer server, Plot p) {
		if (p.state == Plot.State.CLEAR) return; // 二重に積まない
		p.state = Plot.State.CLEAR;
		// Drops every pending job of this plot, including build, arena and pre-build clear jobs,
		// except a releasing clear, so building cannot refill the plot while it is being cleared.
		JOBS.removeIf(j -> j.plot == p && (!j.clear || !j.release));
		var w0 = server.method_3847(WORLD);
		// Entities are removed now and again in ClearJob.finish, catching any that appeared during
		// the clear.
		if (w0 != null) discardEntities(w0, p);
		JOBS.add(new ClearJob(p, true));
	}

	/** 区画の中のプレイヤー以外のエンティティを消し、その数を返す。 */
	public static int discardEntities(class_3218 w, Plot p) {
		int d = 0;
		// Players are excluded, so only non-player entities inside area() are removed and counted.
		for (class_1297 e : w.method_8390(class_1297.class, p.area(), x -> !(x instanceof class_1657))) { e.method_31472(); d++; }
		return d;
	}

	public static boolean activeAt(class_243 pos) {
		// slotAt maps the x coordinate to a slot; a plot being cleared counts as inactive.
		var p = PLOTS.get(Plot.slotAt(pos.field_1352));
		return p != null && p.state != Plot.State.CLEAR && p.contains(pos);
	}

	private static void force(class_3218 w, Plot p, boolean on) {
		// Toggles every chunk of the chunks() by chunks() square that starts at chunkX0, chunkZ0.
		for (int dx = 0; dx < p.chunks(); dx++)
			for (int dz = 0; dz < p.chunks(); dz++)
				w.method_17988(p.chunkX0() + dx, p.chunkZ0() + dz, on);
	}

	// --- 建設／片付けの仕事 ------------------------------------------------

	/** 建設・闘技場・片付けの仕事を、それぞれの予算まで進める。 */
	public static void tick(MinecraftServer server) {
		if (JOBS.isEmpty()) return;
		var w = server.method_3847(WORLD);
		// Without the world no job can proceed, so all pending work is dropped.
		if (w == null) { JOBS.clear(); return; }
		// Each pass computes its own deadline when it starts, in nanoseconds: a 2 ms budget gives
		// now plus 2_000_000. The arena budget never drops below 0.5 ms.
		run(server, w, false, false, System.nanoTime() + (long) (Missions.CONFIG.placeBudgetMs * 1e6)); // 置き込み
		run(server, w, false, true, System.nanoTime() + (long) (Math.max(0.5f, Missions.CONFIG.arenaBudgetMs) * 1e6)); // 闘技場
		run(server, w, true, false, System.nanoTime() + (long) (Missions.CONFIG.clearBudgetMs * 1e6)); // 片付け
	}

	/** 条件に合う仕事を期限まで順に進める。前の仕事が残っているものは飛ばす。 */
	private static void run(MinecraftServer server, class_3218 w, boolean clear, boolean late, long deadline) {
		// Iterates a copy because finish and fail remove jobs; a job already removed, of the wrong
		// kind, or whose predecessor is still queued is skipped.
		for (Job j : new ArrayList<>(JOBS)) {
			if (!JOBS.contains(j) || j.clear != clear || j.late != late || (j.after != null && JOBS.contains(j.after))) continue;
			if (System.nanoTime() >= deadline) return;
			boolean done;
			try {
				done = j.step(w, deadline, false);
			} catch (RuntimeException ex) {
				// A throwing job is dropped and the pass moves on to the next job.
				fail(j, ex);
				continue;
			}
			// An unfinished job ends the pass, so later jobs of the same kind wait for the next
			// tick.
			if (!done) return;
			JOBS.remove(j);
			try {
				j.finish(server, w);
			} catch (RuntimeException ex) {
				fail(j, ex);
			}
		}
	}

	/** 投げた仕事を捨てる。建設の仕事なら、その区画の残りの建設も捨てて使わない。 */
	private static void fail(Job j, RuntimeException ex) {
		failedJobs++;
		JOBS.remove(j);
		Quatero.LOG.error("区画 {} の仕事 {} で失敗した（捨てる。{}）", j.plot.slot, j.getClass().getSimpleName(),
				j.clear ? "番号は次の起動まで持ったまま" : "この区画は使わない", ex);
		// A failed build job marks the plot failed and drops the rest of its build. A failed clear
		// job is only dropped, which leaves its slot bit set for the rest of the process.
		if (!j.clear) {
			j.plot.failed = true;
			JOBS.removeIf(x -> x.plot == j.plot && !x.clear);
		}
	}

	/** 検査用：必ず投げる仕事を積む。 */
	public static void debugFailingJob(Plot p) {
		// Queued with no predecessor as a build job, so its failure marks the plot failed through
		// fail.
		JOBS.add(new Job(p, false, false) {
			@Override
			boolean work(class_3218 w, long deadline, boolean burst) {
				throw new IllegalStateException("検査：投げる仕事");
			}
		});
	}

	public static boolean failed(Plot p) {
		return p.failed;
	}

	abstract static class Job {
		final Plot plot;
		final boolean clear;

		/** 片付けのあと枠に返すか。 */
		final boolean release;
		/**
		 * Set after construction by the arena jobs; run matches it against the pass being run.
		 */
		boolean late; // 闘技場の仕事（別の予算で進む）
		@Nullable Job after; // これが終わるまで始めない

		long nanos, maxTick;
		int ticks, blocks;

		Job(Plot plot, boolean clear, boolean release) {
			this.plot = plot;
			this.clear = clear;
			this.release = release;
		}

		/** 期限まで進めて時間を数える。終えたら true。 */
		final boolean step(class_3218 w, long deadline, boolean burst) {
			long t0 = System.nanoTime();
			boolean done = work(w, deadline, burst);
			long dt = System.nanoTime() - t0;
			nanos += dt;
			maxTick = Math.max(maxTick, dt);
			ticks++;
			return done;
		}

		/** burst なら期限やチャンクの読み込みを待たずに進める。 */
		abstract boolean work(class_3218 w, long deadline, boolean burst);

		void finish(MinecraftServer server, class_3218 w) {
		}

		Stats stats() {
			return new Stats(plot.slot, nanos, maxTick, ticks, blocks);
		}
	}

	/** 箱ごとにブロックを埋める仕事。 */
	static final class FillJob extends Job {
		/**
		 * Each box is stored with min and max corners, so callers may pass corners in any order.
		 * op, x, y and z are a cursor that survives across calls; x moves fastest, then z, then y,
		 * so each box is filled layer by layer from the bottom.
		 */
		private final List<int[]> boxes = new ArrayList<>();
		private final List<class_2680> states = new ArrayList<>();
		/**
		 * lcx and lcz remember the last chunk found loaded; MIN_VALUE forces a check on the first
		 * block.
		 */
		private int op, x, y, z, lcx = Integer.MIN_VALUE, lcz = Integer.MIN_VALUE;
		private boolean started;

		FillJob(Plot p) {
			super(p, false, false);
		}

		void fill(int x0, int y0, int z0, int x1, int y1, int z1, class_2680 s) {
			boxes.add(new int[] { Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1), Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1) });
			states.add(s);
		}

		@Override
		boolean work(class_3218 w, long deadline, boolean burst) {
			var m = new class_2338.class_2339();
			int n = 0;
			while (op < boxes.size()) {
				var box = boxes.get(op);
				if (!started) {
					x = box[0];
					y = box[1];
					z = box[2];
					started = true;
				}
				// チャンクが変わったときだけ読み込みを確かめる
				if (!burst && (x >> 4 != lcx || z >> 4 != lcz)) {
					if (!w.method_8393(x >> 4, z >> 4)) return false;
					lcx = x >> 4;
					lcz = z >> 4;
				}
				m.method_10103(x, y, z);
				var st = states.get(op);
				// Only differing blocks are written and counted, so refilling an unchanged plot
				// counts 0 blocks.
				if (w.method_8320(m) != st) {
					w.method_8652(m, st, FLAGS_PLACE);
					blocks++;
				}
				if (++x > box[3]) {
					x = box[0];
					if (++z > box[5]) {
						z = box[2];
						if (++y > box[4]) {
							op++;
							started = false;
						}
					}
				}
				n++;
				// Time is checked every 32 positions.
				if ((n & 31) == 0 && System.nanoTime() > deadline) return op >= boxes.size();
			}
			return true;
		}

		@Override
		void finish(MinecraftServer server, class_3218 w) {
			lastBuild = stats();
			Quatero.LOG.info("任務の区画 {} を建てた：{} ブロック・{} ms（1 tick の最大 {} ms・{} tick）",
					plot.slot, blocks, String.format("%.1f", nanos / 1e6), String.format("%.2f", maxTick / 1e6), ticks);
		}
	}

	/** 区画の床から天井までを空気にする仕事。release なら終えたあと枠に返す。 */
	static final class ClearJob extends Job {
		/**
		 * chunk indexes the plot's chunk grid row by row, section is the current section
		 * (MIN_VALUE meaning not started), and local is the cell index within a 16x16x16 section.
		 */
		private int chunk;
		private int section = Integer.MIN_VALUE;
		private int local;

		ClearJob(Plot p, boolean release) {
			super(p, true, release);
		}

		@Override
		boolean work(class_3218 w, long deadline, boolean burst) {
			int chunks = plot.chunks();
			int total = chunks * chunks;
			// floorY and ceilY are clamped to the world's height range before being turned into
			// section indexes.
			int minSection = w.method_31602(Math.max(w.method_31607(), plot.floorY));
			int maxSection = w.method_31602(Math.min(w.method_31600() - 1, plot.ceilY));
			var m = new class_2338.class_2339();
			class_2680 air = class_2246.field_10124.method_9564();
			int n = 0;
			while (chunk < total) {
				// With chunks = 2, index 3 gives x offset 3 % 2 = 1 and z offset 3 / 2 = 1.
				int cx = plot.chunkX0() + chunk % chunks;
				int cz = plot.chunkZ0() + chunk / chunks;
				if (!burst && !w.method_8393(cx, cz)) return false;
				class_2818 c = w.method_8497(cx, cz);
				if (section == Integer.MIN_VALUE) {
					section = minSection;
					local = 0;
				}
				while (section <= maxSection) {
					class_2826 sec = c.method_38259(section);
					// 空のセクションは丸ごと飛ばす
					if (local == 0 && sec.method_38292()) {
						section++;
						continue;
					}
					int baseY = w.method_31604(section) << 4;
					while (local < 4096) {
						// local 300 gives lx 12, lz 2 and ly 1, since 300 = 256 + 2 * 16 + 12.
						int lx = local & 15;
						int lz = local >> 4 & 15;
						int ly = local >> 8;
						local++;
						int by = baseY + ly;
						// Cells outside floorY..ceilY are passed over without counting toward the
						// time check.
						if (by >= plot.floorY && by <= plot.ceilY) {
							if (!sec.method_12254(lx, ly, lz).method_26215()) {
								m.method_10103((cx << 4) + lx, by, (cz << 4) + lz);
								class_3829.method_16825(w.method_8321(m));
								w.method_8652(m, air, FLAGS_CLEAR);
								blocks++;
							}
							n++;
							// Returns false even on the last cell; the next call sees the end and
							// returns true.
							if ((n & 63) == 0 && System.nanoTime() > deadline) return false;
						}
					}
					section++;
					local = 0;
				}
				chunk++;
				section = Integer.MIN_VALUE;
			}
			return true;
		}

		@Override
		void finish(MinecraftServer server, class_3218 w) {
			// A pre-build clear leaves slot, map entry and forced chunks as they are, because the
			// fill job that follows needs them.
			if (!release) return;
			discardEntities(w, plot);
			force(w, plot, false);
			SLOTS.clear(plot.slot);
			PLOTS.remove(plot.slot);
			SurvivalState.get(server).removePlot(plot.slot);
			lastClear = stats();
			Quatero.LOG.info("任務の区画 {} を片付けた：{} ブロック・{} ms（1 tick の最大 {} ms・{} tick）",
					plot.slot, blocks, String.format("%.1f", nanos / 1e6), String.format("%.2f", maxTick / 1e6), ticks);
		}
	}

	/** 型紙を 8x8 の柱に分けて少しずつ置く仕事。 */
	static final class TemplateJob extends Job {
		/**
		 * wear is the tier passed to wear(); 0 adds nothing.
		 */
		record Item(class_2960 id, class_2415 mirror, class_2470 rotation, int x, int y, int z, int wear) {}

		final List<Item> items = new ArrayList<>();
		/**
		 * item indexes items, chunk indexes boxes, and tpl, data and pos hold the template being
		 * placed; all of them carry over between calls.
		 */
		private int item;
		private int chunk;
		@Nullable
		private class_3499 tpl;
		@Nullable
		private class_3492 data;
		@Nullable
		private class_2338 pos;
		private final List<class_3341> boxes = new ArrayList<>();
		int placed;
		final List<class_2960> missing = new ArrayList<>();
		/**
		 * A decaying estimate of how long one column takes to place, used to stop before the
		 * deadline.
		 */
		private long lastPlaceNanos;
		private boolean placedThisTick;
		private boolean loadedNow;

		TemplateJob(Plot p) {
			super(p, false, false);
		}

		void add(class_2960 id, class_2415 mirror, class_2470 rotation, int x, int y, int z) {
			items.add(new Item(id, mirror, rotation, x, y, z, 0));
		}

		void add(class_2960 id, class_2415 mirror, class_2470 rotation, int x, int y, int z, int wear) {
			items.add(new Item(id, mirror, rotation, x, y, z, wear));
		}

		/** 置いた型紙の最小の角が (x, y, z) に来る原点。 */
		static class_2338 origin(class_3499 t, class_3492 d, int x, int y, int z) {
			// The bounding box at the zero origin gives the min corner's offset. If that corner is
			// (-3, 0, -5), placing at (10, 64, 20) gives origin (13, 64, 25).
			class_3341 box = t.method_16187(d, class_2338.field_10980);
			return new class_2338(x - box.method_35415(), y - box.method_35416(), z - box.method_35417());
		}

		static class_3492 placement(class_2415 mirror, class_2470 rotation) {
			// Built fresh for every use, so placing, marker lookup and warming share the same
			// settings and the same positions.
			return new class_3492().method_15125(mirror).method_15123(rotation).method_15133(true).method_15131(false)
					.method_35476(false).method_16184(class_3793.field_16718);
		}

		@Override
		boolean work(class_3218 w, long deadline, boolean burst) {
			placedThisTick = false;
			while (this.item < items.size()) {
				Item entry = items.get(this.item);
				if (tpl == null) {
					long t0 = System.nanoTime();
					tpl = w.method_8503().method_27727().method_15094(entry.id()).orElse(null);
					long dt = System.nanoTime() - t0;
					if (dt > 20_000_000L) {
						Quatero.LOG.info("任務の型紙 {} を読むのに {} ms", entry.id(), String.format("%.1f", dt / 1e6));
					}
					// 今読み込んだばかりなら、置くのは次の tick に回す
					loadedNow = dt > 2_000_000L;
					// A missing template is recorded and skipped, and the job carries on with the
					// next item.
					if (tpl == null) {
						Quatero.LOG.error("任務の型紙 {} が無い（置かない）", entry.id());
						missing.add(entry.id());
						this.item++;
						continue;
					}
					data = placement(entry.mirror(), entry.rotation());
					wear(w.method_8503(), data, entry.wear());
					pos = origin(tpl, data, entry.x(), entry.y(), entry.z());
					class_3341 box = tpl.method_16187(data, pos);
					boxes.clear();
					// Splits the footprint into 8x8 columns of full height, aligned to multiples
					// of 8. x from 5 to 20 gives x ranges 5..7, 8..15 and 16..20.
					for (int cx = box.method_35415() >> 3; cx <= box.method_35418() >> 3; cx++) {
						for (int cz = box.method_35417() >> 3; cz <= box.method_35420() >> 3; cz++) {
							boxes.add(new class_3341(Math.max(box.method_35415(), cx << 3), box.method_35416(),
									Math.max(box.method_35417(), cz << 3),
									Math.min(box.method_35418(), (cx << 3) + 7), box.method_35419(),
									Math.min(box.method_35420(), (cz << 3) + 7)));
						}
					}
					chunk = 0;
					if ((loadedNow || System.nanoTime() > deadline) && !burst) {
						loadedNow = false;
						return false;
					}
				}
				while (chunk < boxes.size()) {
					class_3341 box = boxes.get(chunk);
					// A column aligned to 8 never crosses a 16-block chunk edge, so checking its
					// min corner covers the whole column.
					if (!burst && !w.method_8393(box.method_35415() >> 4, box.method_35417() >> 4)) return false;
					long t0 = System.nanoTime();
					// 前に置いた時間から見て期限を越えそうなら次の tick へ
					if (!burst && placedThisTick && t0 + lastPlaceNanos > deadline) return false;
					data.method_15126(box);
					// The placement is clipped to the column's box, and the random source is
					// seeded by the slot number so repeated placements of one slot agree.
					tpl.method_15172(w, pos, pos, data, class_5819.method_43049(plot.slot), FLAGS_PLACE);
					long dt = System.nanoTime() - t0;
					if (dt > 20_000_000L) {
						Quatero.LOG.info("任務の区画 {} の型紙 {} の柱 {} を置くのに {} ms",
								plot.slot, entry.id(), box, String.format("%.1f", dt / 1e6));
					}
					// The estimate follows a slow column at once and decays by a quarter
					// otherwise: previous 4 ms and new 1 ms give 3 ms.
					lastPlaceNanos = Math.max(dt, lastPlaceNanos * 3L / 4L);
					placedThisTick = true;
					chunk++;
					if (System.nanoTime() > deadline && !burst) return false;
				}
				// 構造ブロックの位置に残ったものを消す
				for (class_3499.class_3501 info : tpl.method_16445(pos, placement(entry.mirror(), entry.rotation()), class_2246.field_10465)) {
					if (!w.method_8320(info.comp_1341()).method_26215()) {
						w.method_8652(info.comp_1341(), class_2246.field_10124.method_9564(), FLAGS_PLACE);
					}
				}
				// Clearing tpl makes the next item load its own template and recompute its
				// columns.
				tpl = null;
				placed++;
				this.item++;
			}
			return true;
		}

		@Override
		void finish(MinecraftServer server, class_3218 w) {
			Quatero.LOG.info("任務の区画 {} に{}型紙を {} 個置いた：{} ms（1 tick の最大 {} ms・{} tick）{}",
					plot.slot, late ? "闘技場の" : "", placed, String.format("%.1f", nanos / 1e6),
					String.format("%.2f", maxTick / 1e6), ticks,
					missing.isEmpty() ? "" : "。無かった型紙 " + missing);
			if (late) {
				lastArena = stats();
			} else {
				lastTemplate = stats();
			}
		}
	}

	/** 傷みの段（1〜2）に合わせた処理を型紙の配置に足す。 */
	static void wear(MinecraftServer server, class_3492 data, int wear) {
		// The tier is capped at 2, so 5 looks up mission_wear_2, and 0 or less adds nothing.
		if (wear <= 0) return;
		try {
			class_5497 list = server.method_30611().method_30530(class_7924.field_41247)
					.method_10223(Quatero.id("mission_wear_" + Math.min(2, wear)));
			if (list != null) {
				for (class_3491 proc : list.method_31027()) {
					data.method_16184(proc);
				}
			}
		} catch (RuntimeException ex) {
			// A failed lookup is logged and the template is placed without wear.
			Quatero.LOG.warn("任務の傷みの処理 mission_wear_{} を読めない", wear, ex);
		}
	}

	/** 歩けるマスを組む仕事。 */
	static final class WalkJob extends Job {
		private final List<class_2338> sources;
		@Nullable
		private Walkable.Builder builder;

		WalkJob(Plot p, List<class_2338> sources) {
			super(p, false, false);
			this.sources = List.copyOf(sources);
		}

		@Override
		boolean work(class_3218 w, long deadline, boolean burst) {
			// Each call resumes the same builder up to the deadline, or without limit in burst.
			if (builder == null) builder = Walkable.Builder.of(w, plot, sources);
			return builder.step(w, burst ? Long.MAX_VALUE : deadline);
		}

		@Override
		void finish(MinecraftServer server, class_3218 w) {
			if (builder == null) builder = Walkable.Builder.of(w, plot, sources);
			plot.walk = builder.build();
			lastWalk = stats();
			Quatero.LOG.info("任務の区画 {} の歩けるマス：{}（{} ms・{} tick）",
					plot.slot, plot.walk.size(), String.format("%.1f", nanos / 1e6), ticks);
		}
	}

	/** 舞台の型紙を先に読み込み、世界の端の 1 マスに絞って置いて暖めておく。 */
	static void warmTemplates(MinecraftServer server) {
		class_3218 w = server.method_30002();
		long t0 = System.nanoTime();
		int n = 0;
		// A one-block box at a far corner at the world's minimum height, so the warm-up placements
		// touch only that block.
		class_3341 box = new class_3341(29999000, w.method_31607(), 29999000, 29999000, w.method_31607(), 29999000);
		for (String site : Stage.SITES.keySet()) {
			// Sites without a stage.json resource are skipped before StageData is read.
			if (server.method_34864().method_14486(Quatero.id("structures/mission/" + site + "/stage.json")).isEmpty()) continue;
			StageData data = StageData.get(server, site);
			if (data == null) continue;
			for (StageData.Part part : data.parts) {
				class_3499 tpl = server.method_27727().method_15094(part.file()).orElse(null);
				if (tpl == null) continue;
				// Each part is placed three times; n counts parts whose template loaded.
				for (int k = 0; k < 3; k++) {
					tpl.method_15172(w, class_2338.field_10980, class_2338.field_10980,
							TemplateJob.placement(class_2415.field_11302, class_2470.field_11467).method_15126(box),
							class_5819.method_43049(0L), FLAGS_PLACE);
				}
				n++;
			}
		}
		if (n > 0) {
			Quatero.LOG.info("任務の型紙 {} 個を先に読んだ（{} ms）", n, String.format("%.1f", (System.nanoTime() - t0) / 1e6));
		}
	}

	/** 型紙の構造ブロックの metadata ごとに、置いたときの位置を集める。 */
	public static Map<String, List<class_2338>> templateMarkers(class_3218 w, Stage stage, Plot p) {
		// Nothing is placed in the world. Each template is resolved and the positions of its
		// listed blocks are grouped by their metadata name in first-seen order; templates that do
		// not load and empty names are skipped.
		Map<String, List<class_2338>> markers = new LinkedHashMap<>();
		TemplateJob job = new TemplateJob(p);
		stage.templates(p, job::add);
		for (TemplateJob.Item item : job.items) {
			class_3499 tpl = w.method_8503().method_27727().method_15094(item.id()).orElse(null);
			if (tpl == null) continue;
			class_3492 data = TemplateJob.placement(item.mirror(), item.rotation());
			for (class_3499.class_3501 info : tpl.method_16445(TemplateJob.origin(tpl, data, item.x(), item.y(), item.z()), data, class_2246.field_10465)) {
				if (info.comp_1343() == null) continue;
				String name = info.comp_1343().method_10558("metadata");
				if (name.isEmpty()) continue;
				markers.computeIfAbsent(name, k -> new ArrayList<>()).add(info.comp_1341());
			}
		}
		return markers;
	}

	public static void teleport(class_1297 e, class_3218 world, class_243 pos, float yaw, float pitch) {
		MissionGuard.bypass(() -> {
			// Players and other entities are moved by different calls inside MissionGuard.bypass;
			// for non-players the chunk at the target is fetched first.
			if (e instanceof class_3222 player) {
				player.method_14251(world, pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch);
			} else {
				world.method_22350(class_2338.method_49638(pos));
				e.method_48105(world, pos.field_1352, pos.field_1351, pos.field_1350, EnumSet.noneOf(class_2709.class), yaw, pitch);
			}
		});
		e.field_6017 = 0.0F;
		// Motion is zeroed after the move so the entity does not carry its old velocity to the new
		// place.
		e.method_18799(class_243.field_1353);
		e.field_6037 = true;
	}

	public record Target(class_3218 world, class_243 pos) {}

	/** 任務の次元でも領域の次元でもない世界か。 */
	public static boolean outside(@Nullable class_1937 w) {
		// null gives false, so an unknown world never counts as a safe destination.
		return w != null && w.method_27983() != WORLD && w.method_27983() != DomainManager.WORLD;
	}

	@Nullable
	public static class_3218 world(MinecraftServer s, String dim) {
		// Matches the dimension id as a string and returns null when no loaded world matches.
		for (class_3218 w : s.method_3738()) {
			if (w.method_27983().method_29177().toString().equals(dim)) {
				return w;
			}
		}
		return null;
	}

	/** 戻り先：記録した場所、駄目ならリスポーン地点、それも駄目なら世界の出現地点。 */
	public static Target returnTarget(class_3222 p, @Nullable DomainManager.Return r) {
		MinecraftServer server = p.method_5682();
		int radius = Missions.CONFIG.returnSafeRadius;
		// A record with an empty dimension is treated as no record.
		if (r != null && !r.dim().isEmpty()) {
			class_3218 w = world(server, r.dim());
			if (outside(w)) {
				class_243 safe = safeNear(w, p, new class_243(r.x(), r.y(), r.z()), radius);
				if (safe != null) return new Target(w, safe);
			}
		}
		class_2338 spawn = p.method_26280();
		class_3218 spawnWorld = server.method_3847(p.method_26281());
		if (spawn != null && outside(spawnWorld)) {
			// The spawn lookup result is refined with a radius of only 2.
			Optional<class_243> at = class_1657.method_26091(spawnWorld, spawn, p.method_30631(), p.method_26282(), true);
			if (at.isPresent()) {
				class_243 safe = safeNear(spawnWorld, p, at.get(), 2);
				if (safe != null) return new Target(spawnWorld, safe);
			}
		}
		return spawnTarget(server, p);
	}

	public static Target spawnTarget(MinecraftServer s, class_1297 e) {
		class_3218 w = s.method_30002();
		class_243 spawn = class_243.method_24955(w.method_8598(class_2902.class_2903.field_13203, w.method_43126()));
		class_243 safe = safeNear(w, e, spawn, Missions.CONFIG.returnSafeRadius);
		// Falls back to the raw spawn point when no safe spot is found nearby.
		return new Target(w, safe != null ? safe : spawn);
	}

	public static Target returnTarget(class_3222 p) {
		return returnTarget(p, p.getAttached(SurvivalModule.MISSION_RETURN));
	}

	/** want から外へ輪を広げながら、上下にもずらして安全な場所を探す。 */
	@Nullable
	public static class_243 safeNear(class_3218 w, class_1297 e, class_243 want, int radius) {
		// want is returned unchanged when it is already safe; otherwise candidates are centred on
		// blocks.
		if (isSafe(w, e, want)) return want;
		int bx = class_3532.method_15357(want.field_1352);
		int by = class_3532.method_15357(want.field_1351);
		int bz = class_3532.method_15357(want.field_1350);
		for (int r = 0; r <= radius; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					// Only cells on the ring at Chebyshev distance r; r = 0 is the centre cell
					// itself.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					// 高さは 0, +1, -1, +2, -2, … の順
					for (int k = 0; k <= 6; k++) {
						// k from 0 to 6 gives offsets 0, +1, -1, +2, -2, +3, -3, so a radius R
						// tries up to (2R + 1)^2 * 7 positions.
						int step = (k + 1) / 2;
						int sign = k % 2 == 1 ? 1 : -1;
						class_243 at = new class_243(bx + dx + 0.5, by + step * sign, bz + dz + 0.5);
						if (isSafe(w, e, at)) return at;
					}
				}
			}
		}
		return null;
	}

	public static boolean isSafe(class_3218 w, class_1297 e, class_243 pos) {
		if (!outside(w)) return false;
		// Keeps y at least one above the world's minimum and two below its top.
		if (pos.field_1351 < w.method_31607() + 1 || pos.field_1351 > w.method_31600() - 2) return false;
		class_2338 block = class_2338.method_49638(pos);
		if (!w.method_8621().method_11952(block)) return false;
		// The box is the entity's standing size at pos and must pass both checks on the next line.
		class_238 box = e.method_18377(class_4050.field_18076).method_30757(pos);
		if (!w.method_8587(e, box) || w.method_22345(box)) return false;
		// 足もとから 3 マス下まで何も無ければ落ちる
		if (w.method_8587(e, new class_238(box.field_1323, pos.field_1351 - 3.0, box.field_1321, box.field_1320, pos.field_1351, box.field_1324))) {
			return false;
		}
		// Scans from the block just under the feet through the top of the box; with y = 64.0,
		// floor(63.001) = 63 includes the block underfoot, and the small epsilons stop exact upper
		// edges from reaching into the next block.
		for (class_2338 b : class_2338.method_10094(class_3532.method_15357(box.field_1323),
				class_3532.method_15357(pos.field_1351 - 0.999), class_3532.method_15357(box.field_1321),
				class_3532.method_15357(box.field_1320 - 1e-06),
				class_3532.method_15357(box.field_1325 - 1e-06),
				class_3532.method_15357(box.field_1324 - 1e-06))) {
			if (hazard(w.method_8320(b))) return false;
		}
		return true;
	}

	public static boolean hazard(class_2680 s) {
		return s.method_26164(class_3481.field_21952) || s.method_26227().method_15767(class_3486.field_15518)
				|| s.method_27852(class_2246.field_27098) || s.method_27852(class_2246.field_10092)
				|| class_3922.method_23896(s) || s.method_27852(class_2246.field_10029)
				|| s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10606)
				|| s.method_27852(class_2246.field_27879) || s.method_27852(class_2246.field_28048)
				|| s.method_27852(class_2246.field_10316) || s.method_27852(class_2246.field_10027);
	}

	/** 区画の外へ出たプレイヤーを中へ押し戻す。戻したら true。 */
	public static boolean confine(class_3222 p, Plot plot, class_243 entry) {
		// Players for which method_7325 is true are never moved.
		if (p.method_7325()) return false;
		double y = p.method_23318();
		// 床より大きく下か天井より上へ抜けたら入口へ戻す
		if (y < plot.floorY - 3 || y > plot.ceilY + 0.5) {
			toEntry(p, entry);
			return true;
		}
		// A 0.3 margin is allowed before a player counts as outside.
		if (plot.insideXZ(p.method_23317(), p.method_23321(), 0.3)) return false;
		// Clamps to interior block centres: with x0 = 0 and x1() = 31 the range is 1.5 to 30.5.
		double x = class_3532.method_15350(p.method_23317(), plot.x0 + 1.5, plot.x1() - 0.5);
		double z = class_3532.method_15350(p.method_23321(), plot.z0 + 1.5, plot.z1() - 0.5);
		class_243 at = new class_243(x, y, z);
		// If the clamped spot collides, the player goes to the entry instead of into a block.
		if (!p.method_51469().method_8587(p, p.method_18377(p.method_18376()).method_30757(at))) {
			toEntry(p, entry);
			return true;
		}
		p.field_13987.method_14363(x, y, z, p.method_36454(), p.method_36455());
		// Adds a horizontal push of length 0.4 toward the plot centre.
		p.method_18799(plot.center().method_1020(at).method_18805(1.0, 0.0, 1.0).method_1029().method_1021(0.4));
		p.field_6037 = true;
		p.field_6017 = 0.0F;
		return true;
	}

	static void toEntry(class_3222 p, class_243 entry) {
		p.field_13987.method_14363(entry.field_1352, entry.field_1351, entry.field_1350, p.method_36454(), p.method_36455());
		p.method_18799(class_243.field_1353);
		p.field_6037 = true;
		p.field_6017 = 0.0F;
	}

	/** 前回きれいに止まらなかったときは、任務の次元のフォルダーを消す。 */
	public static void onStarting(MinecraftServer server) {
		// Startup state is reset first, since a server restart within one process keeps static
		// fields.
		wipedFiles = -1;
		unsure = false;
		CHECKED.clear();
		Path root = server.method_27050(class_5218.field_24188);
		Path dir = class_2874.method_12488(WORLD, root);
		SurvivalState.repairFiles(root);
		Boolean clean = SurvivalState.peekClean(root);
		startClean = clean;
		// A clean stop leaves everything; no record with an empty or missing region folder also
		// leaves everything; otherwise a wipe is tried.
		if (Boolean.TRUE.equals(clean)) return;
		if (clean == null && !hasFiles(dir.resolve("region"))) return;
		int wiped = wipeDir(dir);
		// On failure nothing trustworthy was wiped, so each slot gets a pre-build clear instead.
		if (wiped < 0) {
			unsure = true;
			Quatero.LOG.warn("任務の次元のフォルダを消さなかった（名前か中身が想定と違う）: {}。区画は使う前に片付ける", dir);
		} else {
			wipedFiles = wiped;
			Quatero.LOG.info("前回は止まる前に落ちたので、任務の次元のフォルダを掃除した：{} ファイル（{}）", wiped, dir);
		}
	}

	private static boolean hasFiles(Path d) {
		if (!Files.isDirectory(d)) return false;
		try (Stream<Path> s = Files.list(d)) {
			return s.findAny().isPresent();
		} catch (IOException ex) {
			return true; // 読めないときは在るとみなす
		}
	}

	/**
	 * …/dimensions/quatero/mission の中の WIPE_OK のフォルダーだけを消し、消したファイル数を返す。
	 * 名前か中身が想定と違えば何も消さずに -1。
	 */
	public static int wipeDir(Path dir) {
		Path d = dir.toAbsolutePath().normalize();
		int n = d.getNameCount();
		// The path must end in dimensions/quatero/mission. Anything else returns -1, so nothing
		// outside that folder is deleted.
		if (n < 3 || !"mission".equals(d.getName(n - 1).toString())
				|| !"quatero".equals(d.getName(n - 2).toString())
				|| !"dimensions".equals(d.getName(n - 3).toString())) {
			return -1;
		}
		// A missing folder counts as wiped with 0 files, so onStarted still drops the saved
		// records.
		if (!Files.isDirectory(d)) return 0;
		try (Stream<Path> list = Files.list(d)) {
			for (Path c : list.toList()) {
				// Every entry is checked before anything is deleted; one unexpected name or a
				// plain file aborts the whole wipe.
				if (!Files.isDirectory(c) || !WIPE_OK.contains(c.getFileName().toString())) return -1;
			}
		} catch (IOException ex) {
			return -1;
		}
		int files = 0;
		for (String name : WIPE_OK) {
			Path sub = d.resolve(name);
			if (!Files.isDirectory(sub)) continue;
			try (Stream<Path> walk = Files.walk(sub)) {
				// Reverse order puts children before their folders, so each folder is empty when
				// it is deleted; only regular files are counted. A failure partway returns -1
				// after some deletion.
				for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) {
					if (Files.isRegularFile(f)) files++;
					Files.delete(f);
				}
			} catch (IOException ex) {
				Quatero.LOG.error("任務の次元のフォルダを消しきれなかった: {}", sub, ex);
				return -1;
			}
		}
		return files;
	}

	/** 記録に残っている区画を戻し、続けられない区画は片付けに回す。 */
	public static void onStarted(MinecraftServer server) {
		SurvivalState state = SurvivalState.get(server);
		// After a wipe the saved plots and running missions no longer match the blocks, so both
		// records are dropped.
		if (wipedFiles >= 0) {
			if (!state.plots.isEmpty() || !state.active.isEmpty()) {
				state.plots.clear();
				state.active.clear();
				state.method_80();
			}
			return;
		}
		// Applies when the stop was not recorded as clean and nothing was wiped: running missions
		// are not resumed.
		if (!Boolean.TRUE.equals(startClean) && !state.active.isEmpty()) {
			Quatero.LOG.warn("前回は止まる前に落ちたので、中断した任務 {} 本を続きにしない", state.active.size());
			state.active.clear();
			state.method_80();
		}
		class_3218 w = server.method_3847(WORLD);
		if (w != null && !state.plots.isEmpty()) {
			state.markRunning(server);
			// Iterates a copy because removePlot changes the list; slots already held in this
			// process are skipped.
			for (SurvivalState.PlotRec rec : List.copyOf(state.plots)) {
				if (SLOTS.get(rec.slot())) continue;
				Plot plot;
				try {
					plot = Plot.of(rec);
				} catch (IllegalArgumentException ex) {
					Quatero.LOG.warn("記録の区画 {} が読めない（外す）", rec, ex);
					state.removePlot(rec.slot());
					continue;
				}
				SLOTS.set(plot.slot);
				PLOTS.put(plot.slot, plot);
				// Marked as checked so a restored plot never gets a pre-build clear.
				CHECKED.set(plot.slot);
				force(w, plot, true);
				SurvivalState.MissionRec mission = null;
				// If several missions name this slot, the last one wins.
				for (SurvivalState.MissionRec m : state.active) {
					if (m.slot() == plot.slot) mission = m;
				}
				if (mission != null) {
					plot.state = Plot.State.USE;
					if (Missions.restore(server, mission, plot) != null) {
						Quatero.LOG.info("中断した任務 {} の区画 {} を戻した（続き待ち）", mission.id(), plot.slot);
						continue;
					}
					// A mission that cannot be restored is removed, and its plot is cleared like
					// one without a mission.
					state.removeActive(mission.id());
					plot.state = Plot.State.CLEAR;
				}
				JOBS.add(new ClearJob(plot, true));
				Quatero.LOG.info("前回の任務の区画 {} を片付ける", plot.slot);
			}
			return;
		}
		// With no world or no saved plots, running missions have nowhere to continue and are
		// dropped.
		if (!state.active.isEmpty()) {
			state.active.clear();
			state.method_80();
		}
	}

	/**
	 * Resets slots, plots, jobs and startup checks; the stats fields, wipedFiles and startClean
	 * keep their values.
	 */
	public static void clear() {
		SLOTS.clear();
		PLOTS.clear();
		JOBS.clear();
		CHECKED.clear();
		unsure = false;
	}

	public static int pendingJobs() {
		return JOBS.size();
	}
}
