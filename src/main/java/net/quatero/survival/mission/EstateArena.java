package net.quatero.survival.mission;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.quatero.Net;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.boss.BossConfig;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.boss.NaoyaBoss;
import net.quatero.survival.mission.cine.MajorArena;
import net.quatero.technique.naoya.Trace;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Estate arena gimmick for the Naoya boss: shoji tearing ({@link #tearLog}), the walked dash ({@code run}), the reveal, {@code face}/{@code haori}, the freeze, the lantern topple, the hall burst and the end slide ({@code slide}/{@code kneel}). */
public final class EstateArena implements ArenaGimmick {
	final BossCine d;
	@Nullable Run run;
	@Nullable Slide slide;
	boolean dirty;
	int rewalkCd;
	public int torn, tears, tornByRun, ghostRuns, reveals, haoris, freezes, topples, slides;

	/** One torn shoji cell: game time, position, and the feet position of whoever tore it. */
	public record Tear(long tick, class_2338 pos, class_243 by) {}

	public final List<Tear> tearLog = new ArrayList<>();

	/**
	 * An active dash: the points, the ticks between them, one fixed yaw, and the tick counter.
	 */
	static final class Run {
		final List<class_243> pts;
		final int step;
		final float yaw;
		int t;

		Run(List<class_243> pts, int step, float yaw) {
			this.pts = pts;
			this.step = step;
			this.yaw = yaw;
		}
	}

	/**
	 * An active end slide: the points, placed every two ticks at a fixed yaw.
	 */
	static final class Slide {
		final List<class_243> pts;
		final float yaw;
		int t;

		Slide(List<class_243> pts, float yaw) {
			this.pts = pts;
			this.yaw = yaw;
		}
	}

	EstateArena(BossCine d) {
		this.d = d;
	}

	static BossConfig.Naoya cfg() {
		return Bosses.CONFIG.naoya;
	}

	/** Installs the shoji-tear hooks and the naoyaweak damage modifier. */
	static void init() {
		Trace.ARENA_SOFT = (c, p) -> {
			if (!cfg().shojiTear || MissionTasks.broken("shojihard"))
				return false;
			EstateArena a = at(c.method_37908(), p);
			// Checked only once the position is known to lie in an arena.
			if (a != null && MissionTasks.broken("softall"))
				return true; // softall: every cell inside the arena counts as soft
			return a != null && a.shoji(c.method_37908(), p);
		};
		Techniques.incomingDamageProvider((v, src, amt) -> {
			if (MissionTasks.broken("naoyaweak") && v instanceof NaoyaBoss n && n.stage() >= 1 && n.mission() != null)
				return amt * 1.5f; // naoyaweak: 1.5× damage from stage 1 on while the boss has a mission
			return amt;
		});
		// Passing through tears the shoji cells around the feet.
		Trace.PASS = (c, feet) -> {
			if (!cfg().shojiTear || !(c.method_37908() instanceof class_3218 sw))
				return;
			EstateArena a = at(sw, class_2338.method_49638(feet));
			if (a != null)
				a.tearAt(sw, c, feet, null);
		};
	}

	@Nullable
	static EstateArena at(class_1937 lv, class_2338 p) {
		// Client worlds, other dimensions, or no active missions never match an arena.
		if (lv.field_9236 || lv.method_27983() != Plots.WORLD || BossCine.BY_MISSION.isEmpty())
			return null;
		for (BossCine b : BossCine.BY_MISSION.values())
			if (b.estate != null && b.arena.box != null && b.arena.box.method_14662(p))
				return b.estate;
		return null;
	}

	/** A shoji cell: inside the arena box, the paper block, and not kept by the plot. */
	public boolean shoji(class_1937 lv, class_2338 p) {
		return d.arena.box != null && d.arena.box.method_14662(p)
				&& lv.method_8320(p).method_27852(class_2246.field_9991) && !d.m.plot.keepAt(p);
	}

	/** Tears the shoji cells around the body at {@code feet}, sampling every ~0.4 blocks from {@code from} when given; returns how many cells were torn. */
	int tearAt(class_3218 w, class_1309 c, class_243 feet, @Nullable class_243 from) {
		List<class_243> pts = new ArrayList<>();
		if (from != null) {
			// At least one sample. A 2-block stride gives ceil(5) = 5 samples. The loop starts at
			// i = 1, so the stride's start point is not sampled again.
			int n = Math.max(1, (int) Math.ceil(from.method_1022(feet) / 0.4));
			for (int i = 1; i <= n; i++)
				pts.add(from.method_35590(feet, i / (double) n)); // the whole stride, ~every 0.4 blocks
		} else
			pts.add(feet);
		if (MissionTasks.broken("teareager")) { // teareager: 16 extra points ahead, half a block apart
			// Pitch 0, so the extra points stay level with the feet.
			class_243 f = class_243.method_1030(0, c.method_36454()); // yaw only
			for (int i = 1; i <= 16; i++)
				pts.add(feet.method_1019(f.method_1021(i * 0.5)));
		}
		BlockCutter.Dust dust = new BlockCutter.Dust(64);
		int fresh = 0;
		for (class_243 pt : pts) {
			// The standing-pose box at the point, widened 0.35 on each side and raised 1.3 at the
			// top, so cells just beside and above the body also tear.
			var box = c.method_18377(class_4050.field_18076).method_30757(pt).method_1009(0.35, 0, 0.35).method_1012(0, 1.3, 0);
			// The max corner is pulled in by 1e-6 so a box face lying exactly on a block boundary
			// does not take in the next block over.
			for (class_2338 q : class_2338.method_10097(class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321),
					class_2338.method_49637(box.field_1320 - 1e-6, box.field_1325 - 1e-6, box.field_1324 - 1e-6)))
				if (shoji(w, q)) {
					// The iterated position is reused from one cell to the next, so it is copied
					// before it goes into the dust, the world call and tearLog.
					class_2338 t = q.method_10062();
					dust.add(w, 2, t, w.method_8320(t));
					w.method_8652(t, class_2246.field_10124.method_9564(), 3);
					tearLog.add(new Tear(w.method_8510(), t, feet));
					fresh++;
				}
		}
		if (fresh > 0) {
			dust.send();
			// burst from the body through every freshly torn cell
			List<class_243> seamPts = new ArrayList<>();
			seamPts.add(feet.method_1031(0, 1.0, 0));
			// Each tear appends one entry, so the last fresh entries of tearLog are exactly this
			// call's cells. The burst depends on that order.
			for (int i = tearLog.size() - fresh; i < tearLog.size(); i++)
				seamPts.add(class_243.method_24953(tearLog.get(i).pos()));
			d.burst(w, (byte) 21, seamPts, 0.6f);
			w.method_43128(null, feet.field_1352, feet.field_1351 + 1.2, feet.field_1350, Bosses.S_SHOJI_TEAR, class_3419.field_15251, 1.1f, 0.92f + w.field_9229.method_43057() * 0.16f);
			torn += fresh;
			tears++;
			dirty = true;
		}
		return fresh;
	}

	@Override
	public void tick(MinecraftServer server, class_3218 w, class_1309 boss) {
	}

	@Override
	public void always(MinecraftServer server, class_3218 w) {
		if (run != null)
			runStep(server, w);
		if (slide != null)
			slideStep(server, w);
		// Tears that land while the countdown runs do not restart it. The rewalk comes 20 ticks
		// after the countdown starts, and a later tear starts a new countdown.
		if (dirty)
			if (rewalkCd <= 0)
				rewalkCd = 20; // re-walk the plot 20 ticks after the last tear
			else if (--rewalkCd == 0) {
				dirty = false;
				Plots.rewalk(d.m.plot, d.m.stage);
			}
	}

	@Override
	public void set(class_3218 w, JsonObject o) {
		String id = o.has("id") ? o.get("id").getAsString() : "";
		MinecraftServer server = w.method_8503();
		class_1309 b = d.boss(server);
		switch (id) {
			case "run" -> startRun(w, b, o.has("len") ? o.get("len").getAsInt() : 32,
					o.has("step") ? o.get("step").getAsInt() : 2);
			case "reveal" -> reveal(w, b);
			case "face" -> {
				if (b instanceof NaoyaBoss n && !MissionTasks.broken("naoyalook"))
					n.setFace(o.has("value") ? (byte) o.get("value").getAsInt() : 1);
			}
			case "haori" -> {
				if (b instanceof NaoyaBoss n && n.hasHaori() && !MissionTasks.broken("naoyalook")) {
					n.setHaori(false);
					haoris++;
					class_243 at = n.method_19538();
					float yaw = n.method_43078();
					int eid = n.method_5628();
					for (class_3222 pl : Missions.online(server, d.m))
						if (pl.method_51469() == w)
							CineNet.send(pl, CineNet.ARENA, buf -> {
								buf.writeByte(18);
								buf.method_10804(eid);
								CineNet.points(buf, List.of(at));
								buf.writeFloat(yaw);
							});
				}
			}
			case "freeze" -> {
				// Read from "ticks" with a default of 36 and sent as it is.
				int secs = o.has("ticks") ? o.get("ticks").getAsInt() : 36;
				List<class_243> pts = new ArrayList<>();
				// first point is the boss (or the arena center), then every living player in the plot
				pts.add(b != null ? b.method_19538().method_1031(0, b.method_17682() * 0.55, 0) : d.arena.center.method_1031(0, 1.5, 0));
				for (class_3222 pl : Missions.online(server, d.m))
					if (pl.method_51469() == w && pl.method_5805() && !pl.method_7325() && d.m.plot.contains(pl.method_19538()))
						pts.add(pl.method_19538().method_1031(0, 1, 0));
				freezes++;
				for (class_3222 pl : Missions.online(server, d.m))
					if (pl.method_51469() == w)
						CineNet.send(pl, CineNet.ARENA, buf -> {
							buf.writeByte(19);
							buf.method_10804(secs);
							CineNet.points(buf, pts);
							buf.writeFloat(1);
						});
			}
			case "topple" -> topple(w, o.has("ticks") ? o.get("ticks").getAsInt() : 16);
			case "burst" -> { // only cells that are not air join the burst
				List<MajorArena.Cell> hall = d.arena.swaps.get(o.has("swap") ? o.get("swap").getAsString() : "hall");
				class_243 from = d.arena.point(o.has("from") ? o.get("from").getAsString() : "hallMid");
				if (hall != null && !hall.isEmpty() && from != null) {
					List<class_243> pts = new ArrayList<>();
					pts.add(from.method_1031(0, 1, 0));
					for (MajorArena.Cell ce : hall)
						if (!w.method_8320(ce.pos()).method_26215())
							pts.add(class_243.method_24953(ce.pos()));
					d.burst(w, (byte) 21, pts, o.has("strength") ? o.get("strength").getAsFloat() : 1.4f);
				}
			}
			case "slide" -> startSlide(w, b);
			case "kneel" -> {
				slide = null; // ends any slide still in progress
				if (b instanceof NaoyaBoss n && !MissionTasks.broken("naoyalook"))
					n.kneel();
			}
			default -> {
			}
		}
	}

	/** The walked dash: evenly spaced points along {@code risePath}, one every {@code step} ticks. */
	void startRun(class_3218 w, @Nullable class_1309 b, int len, int step) {
		MajorArena a = d.arena;
		if (b == null || a.risePath.size() < 2)
			return;
		int ticks = Math.max(1, step);
		// Segment count along the path, never fewer than 2. With len 32 and step 2 that is 16
		// segments, 17 points, and a 32-tick run.
		int n = Math.max(2, len / ticks);
		// cum[i] is the path length from the first point to point i, so the points are spaced by
		// distance, not by vertex.
		double[] cum = new double[a.risePath.size()];
		for (int i = 1; i < a.risePath.size(); i++)
			cum[i] = cum[i - 1] + a.risePath.get(i).method_1022(a.risePath.get(i - 1));
		double total = cum[cum.length - 1];
		List<class_243> pts = new ArrayList<>(n + 1);
		for (int i = 0; i <= n; i++) {
			double d = total * i / n;
			int j = 1;
			// j becomes the first vertex whose length reaches d. It stops at the last segment so
			// rounding cannot run past the end.
			while (j < cum.length - 1 && cum[j] < d)
				j++;
			// The 1e-6 floor keeps duplicate path points from dividing by zero.
			double seg = Math.max(1e-6, cum[j] - cum[j - 1]);
			pts.add(a.risePath.get(j - 1).method_35590(a.risePath.get(j), class_3532.method_15350((d - cum[j - 1]) / seg, 0, 1)));
		}
		class_243 heading = a.risePath.get(a.risePath.size() - 1).method_1020(a.risePath.get(0));
		// One yaw for the whole run, from the path's first point to its last, in Minecraft's
		// atan2(-x, z) convention.
		float yaw = (float) Math.toDegrees(Math.atan2(-heading.field_1352, heading.field_1350));
		run = new Run(pts, ticks, yaw);
		ghostRuns++;
		int eid = b.method_5628();
		int exp = ticks;
		for (class_3222 pl : Missions.online(w.method_8503(), d.m))
			if (pl.method_51469() == w)
				CineNet.send(pl, CineNet.ARENA, buf -> {
					buf.writeByte(17);
					buf.method_10804(eid);
					CineNet.points(buf, pts);
					buf.writeFloat(exp);
					buf.writeFloat(yaw);
				});
		// Places point 0 on this same tick.
		runStep(w.method_8503(), w); // first point right away, not a tick later
	}

	void runStep(MinecraftServer server, class_3218 w) {
		Run r = run;
		class_1309 b = d.boss(server);
		if (r == null || b == null) {
			run = null;
			return;
		}
		// Point i is placed on tick i * step. With 17 points and step 2 the last lands on t = 32,
		// and the run clears once t passes 32.
		if (r.t % r.step == 0) {
			int i = r.t / r.step;
			if (i < r.pts.size()) {
				class_243 p = r.pts.get(i);
				// Passing the previous point tears the whole stride between two placements, not
				// just the landing cell.
				class_243 prev = i > 0 ? r.pts.get(i - 1) : null;
				b.method_5808(p.field_1352, p.field_1351, p.field_1350, r.yaw, 0);
				BossCine.face(b, r.yaw);
				b.method_18799(class_243.field_1353);
				tornByRun += tearAt(w, b, p, prev);
			}
		}
		if (++r.t > (r.pts.size() - 1) * r.step)
			run = null;
	}

	/** THE REVEAL: the boss appears at the end of the run ({@code runEnd}), facing the {@code run} camera. */
	void reveal(class_3218 w, @Nullable class_1309 b) {
		if (b == null)
			return;
		// A reveal cancels any dash still playing.
		run = null;
		MajorArena a = d.arena;
		class_243 end = a.point("runEnd");
		if (end == null)
			end = a.risePath.isEmpty() ? b.method_19538() : a.risePath.get(a.risePath.size() - 1);
		if (a.risePath.size() >= 2) {
			// Flattened to horizontal. The 1e-4 squared-length check avoids normalizing a zero
			// vector when the end sits on the path start.
			class_243 in = a.risePath.get(0).method_1020(end).method_18805(1, 0, 1);
			if (in.method_1027() > 1e-4)
				end = end.method_1019(in.method_1029().method_1021(1.2)); // step 1.2 back toward the start of the path
		}
		MajorArena.Cam cam = a.cams.get("run");
		float yaw = b.method_36454(); // fallback: the current yaw
		if (cam != null) {
			class_243 to = cam.eye().method_1020(end);
			yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
		}
		b.method_5808(end.field_1352, end.field_1351, end.field_1350, yaw, 0);
		BossCine.face(b, yaw);
		b.method_18799(class_243.field_1353);
		b.method_5648(false);
		tornByRun += tearAt(w, b, end, null);
		reveals++;
		snap(w, b, end, yaw);
		w.method_43128(null, end.field_1352, end.field_1351 + 1.2, end.field_1350, Bosses.S_FRAME_SKIP, class_3419.field_15251, 1.4f, 1f);
	}

	void snap(class_3218 w, class_1309 b, class_243 at, float yaw) {
		int eid = b.method_5628();
		for (class_3222 pl : Missions.online(w.method_8503(), d.m))
			if (pl.method_51469() == w)
				CineNet.send(pl, CineNet.ARENA, buf -> {
					buf.writeByte(16);
					buf.method_10804(eid);
					CineNet.points(buf, List.of(at));
					buf.writeFloat(yaw);
				});
	}

	void topple(class_3218 w, int len) {
		MajorArena a = d.arena;
		class_243 base = a.point("lanternBase");
		class_243 face = a.point("lanternFall");
		if (a.lanternBlocks.isEmpty() || base == null || face == null)
			return;
		List<long[]> blocks = new ArrayList<>();
		for (MajorArena.Cell c : a.lanternBlocks) {
			class_2680 st = w.method_8320(c.pos());
			// A cell that is air now falls back to its captured state, so a repeat topple still
			// sends every block.
			if (st.method_26215())
				st = c.state(); // already fallen: use the captured state
			if (st.method_26215())
				continue; // nothing captured either
			// Each entry packs the position as a long and the block state's raw id.
			blocks.add(new long[]{c.pos().method_10063(), class_2248.method_9507(st)});
		}
		topples++;
		for (class_3222 pl : Missions.online(w.method_8503(), d.m))
			if (pl.method_51469() == w)
				CineNet.send(pl, CineNet.ARENA, buf -> {
					buf.writeByte(20);
					CineNet.points(buf, List.of(base, face));
					buf.method_10804(len);
					buf.method_10804(blocks.size());
					for (long[] e : blocks) {
						class_2338 p = class_2338.method_10092(e[0]);
						buf.writeInt(p.method_10263());
						buf.writeInt(p.method_10264());
						buf.writeInt(p.method_10260());
						buf.method_10804((int) e[1]);
					}
				});
	}

	/** The end slide: picks the most open of 16 headings around the boss, then eases him along it, one point every two ticks. Stops before a wall or where the floor ends. */
	void startSlide(class_3218 w, @Nullable class_1309 b) {
		if (b == null)
			return;
		Techniques.interrupt(b);
		// Once a death position exists, the recorded death heading is the starting direction
		// instead of the boss's current yaw.
		float head = d.deathPos != null ? d.deathYaw : b.method_43078();
		class_243 p = b.method_19538();
		// One slide point every two ticks, at least 2 points.
		int steps = Math.max(2, cfg().endSlideTicks / 2);
		double want = Math.max(0, cfg().endSlide);
		class_4048 dim = b.method_18377(class_4050.field_18076);
		float baseYaw = head, bestYaw = head;
		double best = -1e9;
		for (int i = 0; i < 16; i++) { // 22.5° steps around the compass
			float yaw = baseYaw + i * 22.5f;
			class_243 f = class_243.method_1030(0, yaw);
			double clear = 0;
			for (double d = 0.5; d <= want + 2.5; d += 0.5) { // probe up to 2.5 blocks past the slide
				class_243 q = p.method_1019(f.method_1021(d));
				// A step counts as clear when the slightly narrowed box, lifted 0.05, is empty,
				// and the same box dropped 0.6 hits something. Without that second test the slide
				// would run off a ledge.
				if (!w.method_8587(b, dim.method_30757(q).method_35580(0.05, 0, 0.05).method_989(0, 0.05, 0))
						|| w.method_8587(b, dim.method_30757(q).method_989(0, -0.6, 0)))
					break;
				clear = d;
			}
			class_243 land = p.method_1019(f.method_1021(Math.min(clear, want)));
			int room = 0; // open space around the landing point
			// Up to 8 directions × 6 probes = 48 clear cells at head height around the landing
			// point.
			for (int r = 0; r < 8; r++) {
				class_243 ring = class_243.method_1030(0, r * 45);
				for (double q = 0.5; q <= 3.0; q += 0.5) {
					class_243 c = land.method_1019(ring.method_1021(q)).method_1031(0, 1.4, 0);
					if (!w.method_8320(class_2338.method_49638(c)).method_26220(w, class_2338.method_49638(c)).method_1110())
						break;
					room++;
				}
			}
			// Each block of slide scores 4, each clear ring cell scores 1, and each 45° away from
			// the starting heading costs 1. For example, 3 blocks, 20 room and 90° off give 12 +
			// 20 − 2 = 30.
			double score = Math.min(clear, want) * 4 + room - Math.abs(class_3532.method_15393(yaw - baseYaw)) / 45;
			if (score > best) {
				best = score;
				bestYaw = yaw;
			}
		}
		class_243 f = class_243.method_1030(0, bestYaw);
		b.method_5808(p.field_1352, p.field_1351, p.field_1350, bestYaw, 0);
		BossCine.face(b, bestYaw);
		// Stored so that later readers of deathYaw use the chosen heading.
		d.deathYaw = bestYaw;
		snap(w, b, p, bestYaw);
		List<class_243> pts = new ArrayList<>();
		class_243 prev = p;
		for (int i = 1; i <= steps; i++) {
			double k = (double) i / steps;
			// Ease-out: at k = 0.5 the boss is already about 78% of the way along.
			class_243 q = p.method_1019(f.method_1021(want * (1 - Math.pow(1 - k, 2.2)))); // eased out
			if (!w.method_8587(b, dim.method_30757(q).method_35580(0.05, 0, 0.05).method_989(0, 0.05, 0))
					|| w.method_8587(b, dim.method_30757(q).method_989(0, -0.6, 0)))
				break; // blocked or no floor — stop at the last clear point
			pts.add(q);
			prev = q;
		}
		// If the first step is blocked the boss stays where he is, so the slide still has one
		// point.
		if (pts.isEmpty())
			pts.add(p);
		slide = new Slide(pts, bestYaw);
		slides++;
		Net.anim(b, "naoya:slide", 40, false, "");
	}

	void slideStep(MinecraftServer server, class_3218 w) {
		Slide s = slide;
		class_1309 b = d.boss(server);
		if (s == null || b == null) {
			slide = null;
			return;
		}
		if (s.t % 2 == 0) {
			int i = s.t / 2;
			if (i < s.pts.size()) {
				class_243 pt = s.pts.get(i);
				b.method_5808(pt.field_1352, pt.field_1351, pt.field_1350, s.yaw, 0);
				BossCine.face(b, s.yaw);
				b.method_18799(class_243.field_1353);
				snap(w, b, pt, s.yaw); // sent for every point, not just the landing
				// deathPos follows the boss, so it ends on the last point reached.
				d.deathPos = pt;
			}
		}
		// The last point is placed on t = (size − 1) * 2. The slide clears once t passes size * 2.
		if (++s.t > s.pts.size() * 2)
			slide = null;
	}

	@Override
	public void props(class_3218 w) {
	}

	@Override
	public void onCineStart(class_3218 w) {
	}

	@Override
	public void stop(MinecraftServer server) {
		run = null;
		slide = null;
	}

	public boolean running() {
		return run != null;
	}
}
