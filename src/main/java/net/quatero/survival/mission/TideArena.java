/*
 * Raises and lowers water in an arena in stages: a tide level is clamped to the configured tide
 * levels, and each level's layers are filled or drained by queued jobs spread over ticks. always()
 * lays the first tide once the plot is ready and advances the queued jobs; tick() recomputes the
 * wanted level from running drain pumps every fifth tick, buoys and strengthens a living Dagon,
 * and slows players soaked inside the hall. set() applies scripted actions, recover() rebuilds the
 * tide after a load, and stop() strips slowness from the players recorded in slowed. Public
 * counters accumulate scoring totals as cells, layers and ticks are processed.
 */
package net.quatero.survival.mission;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.survival.boss.BossConfig;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.boss.Dagon;
import net.quatero.technique.dagon.TideTechnique;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 「満ちる地下ホームの潮」のアリーナギミック。<br>
 * 排水ポンプの稼働台数に応じて潮レベルを上下させ、レベルごとのレイヤを段階的に水で満たす／抜く。
 * ホール内で水に浸かったプレイヤーには鈍足を掛け、ダゴンは水深に応じて強化される。
 */
public final class TideArena implements ArenaGimmick {

	/**
	 * Fixed id so the same speed modifier can be found and removed later by slowTick, slowedNow
	 * and stop without stacking duplicates.
	 */
	static final UUID SLOW_ID = UUID.fromString("6a1f3d52-17c4-4b8e-9e1e-1150d0a0c0de");

	final BossCine d;

	TideArena(BossCine d) { this.d = d; }

	static BossConfig.Dagon cfg() { return Bosses.CONFIG.dagon; }

	// --- 状態 ---
	/** 全ポンプ停止時の潮レベル。 */
	int base = -1;
	/** 現在置かれているレベル。 */
	int shown = -1;
	/** 初期の潮を置いたか。 */
	boolean laid;
	/** ポンプを配置済みか（二重に置かない）。 */
	boolean pumpsPlaced;
	/** レイヤ充填/排出ジョブ。 */
	final List<Job> jobs = new ArrayList<>();

	/** ダゴン足元の水深（マス数）。毎tick更新。 */
	public int bossDepth = -1;

	// --- 一度きり反応 ---
	boolean pumpSaid;
	boolean brokenSaid;
	boolean domainSaid;
	/** 鈍足を現在掛けているプレイヤーUUID（解除漏れの掃除用）。 */
	final Set<UUID> slowed = new HashSet<>();
	/**
	 * Tick counter; only used to run the pump check on every fifth tick.
	 */
	int age;

	// --- 採点 ---
	/** レイヤを完全充填した総数。 */
	public int layersFilled;
	/** 排出したレイヤ総数。 */
	public int layersDrained;
	/** 水を置いたマス総数。 */
	public int cellsFilled;
	/** 排出したマス総数。 */
	public int cellsDrained;
	/** ポンプによって水位が下がった回数。 */
	public int pumpLowers;
	/** プレイヤーが鈍足を受けていたtick累計。 */
	public int slowTicks;
	/** 台詞の出力回数。 */
	public int lines;
	/** ダゴンが深さ2以上に浸かっていたtick累計。 */
	public int deepTicks;

	/** 充填/排出1レイヤぶんの進行。state[0]=経過tick、state[1]=充填済みマス数（排出時はレイヤ番号＝床からの高さ）。 */
	record Job(List<class_2338> cells, boolean fill, int over, int delay, int[] state) { }

	// ---------------- API ----------------

	/** 全ポンプ停止時に置くレベル。 */
	public int base() { return base; }

	/** いま実際に置かれているレベル。 */
	public int shown() { return shown; }

	/** 稼働中ポンプの台数ぶんだけ基準レベルから下げたレベル。 */
	public int effective(int running) {
		// Each running pump lowers the level by one, floored at -1, e.g. base 3 with 5 running
		// gives max(-1, -2) = -1.
		return Math.max(-1, base - running);
	}

	// ---------------- トレンド駆動 ----------------

	@Override
	public void always(MinecraftServer server, class_3218 w) {
		var lay = d.m.plot;
		// The laid flag makes the initial placement happen once, and only after the plot is ready
		// and at least one tide level exists.
		if (!laid && lay.arenaReady && !d.arena.tideLevels.isEmpty()) {
			laid = true;
			if (base < 0) base = 0;
			// over = 0 places every layer up to base inside this call.
			setLevel(w, base, 0, null);
			Quatero.LOG.info("{}：満ちる地下ホームの潮 {} を置いた（{} マス）", d.m, base, cellsFilled);
		}
		// ジョブを前進
		for (Job j : new ArrayList<>(jobs)) {
			if (step(w, j)) jobs.remove(j);
		}
	}

	/** 目標レベルへ。over>0 なら over tick に按分して段階的に。closeTo があれば近いマスから充填。 */
	void setLevel(class_3218 w, int target, int over, @Nullable class_243 closeTo) {
		// Clamps the target to [-1, highest tide level key], or to -1 when no levels exist.
		target = class_3532.method_15340(target, -1, d.arena.tideLevels.isEmpty() ? -1 : d.arena.tideLevels.lastKey());
		// A matching target only returns early when nothing is pending; otherwise pending jobs are
		// discarded and rebuilt below.
		if (target == shown && jobs.isEmpty()) return;
		jobs.clear();
		List<int[]> order = new ArrayList<>(); // [layerId]
		int delay = 0;
		if (target > shown) {
			// 充填：上がるレベルのレイヤを順に
			int total = 0;
			for (int l = Math.max(0, shown + 1); l <= target; l++) total += d.arena.tideLevels.getOrDefault(l, new int[0]).length;
			// Spreads over evenly across the layers being filled, e.g. over 40 with 3 layers gives
			// perStep 13, delays 0, 13, 26, and each layer filling across 13 ticks.
			int perStep = Math.max(1, over / Math.max(1, total));
			for (int l = Math.max(0, shown + 1); l <= target; l++) {
				for (int layerId : d.arena.tideLevels.getOrDefault(l, new int[0])) {
					List<class_2338> cells = new ArrayList<>(d.arena.tideLayers.getOrDefault(layerId, List.of()));
					if (closeTo != null)
						cells.sort(Comparator.comparingDouble(c -> c.method_40081(closeTo.field_1352, c.method_10264(), closeTo.field_1350)));
					// With over ≤ 0 the job gets over 0, which makes step place every cell in a
					// single call.
					jobs.add(new Job(cells, true, over <= 0 ? 0 : perStep, delay, new int[]{0, 0}));
					delay += over <= 0 ? 0 : perStep;
				}
			}
		} else if (target < shown) {
			// 排出：上のレベルから順に
			int total = 0;
			for (int l = shown; l > target; l--) total += d.arena.tideLevels.getOrDefault(l, new int[0]).length;
			int perStep = Math.max(1, over / Math.max(1, total));
			for (int l = shown; l > target; l--) {
				int[] tier = d.arena.tideLevels.getOrDefault(l, new int[0]);
				for (int i = tier.length - 1; i >= 0; i--) {
					// Drain jobs store the layer id in state[1]; step adds it to groundY as the
					// height to clear, so layer ids double as heights above the floor.
					jobs.add(new Job(d.arena.tideLayers.getOrDefault(tier[i], List.of()), false,
							0, delay, new int[]{0, tier[i]}));
					// Layers are drained top level first and, within a level, last id first, each
					// staggered by perStep.
					delay += over <= 0 ? 0 : perStep;
				}
			}
		}
		// Collects layers of levels 0..min(shown, target), the ones that stay filled; nothing is
		// collected when shown is -1.
		for (int l = 0; l <= Math.min(shown, target); l++) for (int layerId : d.arena.tideLevels.getOrDefault(l, new int[0])) order.add(new int[]{layerId});
		// 残すレイヤは即時に充填し直すジョブを先頭へ
		for (int[] a : order) {
			// Inserted at the front with no delay so kept layers are topped up at once; fill skips
			// cells that already hold source water.
			jobs.add(0, new Job(d.arena.tideLayers.getOrDefault(a[0], List.of()), true, 0, 0, new int[]{0, 0}));
		}
		// shown becomes the target before the water is in place; settled() reports whether jobs
		// are still running.
		shown = target;
		// delay≤0のジョブは即時消化
		for (Job j : new ArrayList<>(jobs)) if (j.delay <= 0 && step(w, j)) jobs.remove(j);
		d.sendState(w.method_8503(), null);
	}

	/** 1レイヤぶんの1tick。充填=水を置く、排出=全マスとホール内の同じ高さを抜く。true=完了。 */
	boolean step(class_3218 w, Job job) {
		int[] st = job.state;
		// A job only counts up its elapsed ticks until its delay has passed.
		if (st[0] < job.delay) { st[0]++; return false; }
		if (!job.fill) {
			// A drain clears its whole layer in one tick regardless of over.
			for (class_2338 c : job.cells) if (drain(w, c)) cellsDrained++;
			// ホール内の同じ高さの水も抜く
			class_3341 hl = d.arena.hall;
			// Sweeps the hall's full x/z extent at the layer's height, clearing water outside the
			// layer's own cells too.
			int fy = d.m.plot.groundY + st[1];
			if (hl != null) for (int x = hl.method_35415(); x <= hl.method_35418(); x++) for (int z = hl.method_35417(); z <= hl.method_35420(); z++)
				if (drain(w, new class_2338(x, fy, z))) cellsDrained++;
			layersDrained++;
			return true;
		}
		int elapsedFill = st[0] - job.delay;
		int want = job.over <= 0 ? job.cells.size()
				: (int) Math.ceil(job.cells.size() * Math.min(1.0, (double) (elapsedFill + 1) / job.over));
		while (st[1] < want && st[1] < job.cells.size()) {
			// The index advances even when fill refuses a cell, so blocked or already-filled cells
			// count as progress but not toward cellsFilled.
			if (fill(w, job.cells.get(st[1]++))) cellsFilled++;
		}
		st[0]++;
		// An empty cell list finishes on the first tick after its delay.
		if (st[1] >= job.cells.size()) { layersFilled++; return true; }
		return false;
	}

	static boolean fill(class_3218 w, class_2338 c) {
		class_2680 b = w.method_8320(c);
		// Places default water on air, or on a water block whose fluid state fails method_15771.
		if (b.method_26215() || (b.method_27852(class_2246.field_10382) && !b.method_26227().method_15771())) {
			w.method_8652(c, class_2246.field_10382.method_9564(), 18);
			return true;
		}
		if (b.method_28498(class_2741.field_12508) && !b.method_11654(class_2741.field_12508)) {
			w.method_8652(c, b.method_11657(class_2741.field_12508, true), 18); // 水没可能ブロックは水浸しに
			return true;
		}
		// Any other block is left alone and not counted.
		return false;
	}

	static boolean drain(class_3218 w, class_2338 c) {
		class_2680 b = w.method_8320(c);
		// Water blocks are replaced by field_10124's default state; waterlogged blocks keep their
		// block and only lose the flag; anything else returns false.
		if (b.method_27852(class_2246.field_10382)) {
			w.method_8652(c, class_2246.field_10124.method_9564(), 18);
			return true;
		}
		if (b.method_28498(class_2741.field_12508) && b.method_11654(class_2741.field_12508)) {
			w.method_8652(c, b.method_11657(class_2741.field_12508, false), 18);
			return true;
		}
		return false;
	}

	// ---------------- 演出アクション ----------------

	@Override
	public void set(class_3218 w, JsonObject action) {
		// A missing id becomes an empty string, which matches no case and does nothing.
		String id = action.has("id") ? action.get("id").getAsString() : "";
		var args = action.has("set") ? action.getAsJsonObject("set") : new JsonObject();
		MinecraftServer server = w.method_8503();
		switch (id) {
			case "tide" -> {
				// level=基準レベル。実際に置くのは稼働ポンプ数で補正した実効レベル
				if (args.has("level")) base = args.get("level").getAsInt();
				int over = args.has("over") ? args.get("over").getAsInt() : 20;
				class_1309 boss = d.boss(server);
				// When neither the boss nor a "slap" point exists, near is null, so cells are not
				// sorted and no burst is sent.
				class_243 near = boss != null ? boss.method_19538() : d.arena.point("slap");
				// Marking laid lets tick start pump-driven adjustments even if always has not laid
				// the tide yet.
				if (!laid) laid = true;
				// The scripted level is still lowered by the number of currently running pumps.
				int eff = effective(running(w));
				setLevel(w, eff, over, near);
				if (near != null) d.burst(w, (byte) 6, List.of(near), 1.6f);
			}
			case "pumps" -> {
				if (args.has("stop") && args.get("stop").getAsBoolean())
					for (DrainPump p : pumps(w)) p.halt();
			}
			case "falls" -> {
				// 穴から穴底へ落ちる水の演出をクライアントへ
				class_243 hole = d.arena.point("hole");
				class_243 floor = d.arena.point("holeFloor");
				int ticks = args.has("ticks") ? args.get("ticks").getAsInt() : 200;
				// The effect is sent only to players in this world and only when both points
				// exist.
				if (hole != null && floor != null)
					for (var p : Missions.online(server, d.m))
						if (p.method_51469() == w)
							CineNet.send(p, CineNet.ARENA, buf -> { buf.writeByte(7);
									CineNet.points(buf, List.of(hole, floor)); buf.method_10804(ticks); });
			}
		}
	}

	// ---------------- ポンプ配置 ----------------

	@Override
	public void props(class_3218 w) {
		if (pumpsPlaced) return;
		// Set before spawning, so the pumps are attempted once; if pumps of this mission already
		// stand in the plot, none are added.
		pumpsPlaced = true;
		if (!pumps(w).isEmpty()) return; // 既にいる
		for (class_2338 s : d.arena.pumps) {
			DrainPump p = MissionEntities.DRAIN_PUMP.method_5883(w);
			if (p == null) continue;
			// Each pump is centred on its block and turned to face the arena centre; the body and
			// head yaw are then copied from it.
			p.method_5808(s.method_10263() + 0.5, s.method_10264(), s.method_10260() + 0.5, faceYaw(s), 0);
			p.method_5847(p.method_36454());
			p.method_5636(p.method_36454());
			// Tagging the mission id is what lets pumps() find these entities again.
			p.mission = d.m.id;
			w.method_8649(p);
		}
		Quatero.LOG.info("{}：排水ポンプの盤 {} を立てた", d.m, d.arena.pumps.size());
	}

	/** ポンプをアリーナ中心へ向けるyaw。 */
	float faceYaw(class_2338 s) {
		class_243 c = d.arena.center;
		// Uses atan2(-dx, dz) from the block centre to the arena centre, e.g. a centre straight
		// along +z gives 0 degrees and one along +x gives -90.
		return (float) Math.toDegrees(Math.atan2(-(c.field_1352 - s.method_10263() - 0.5), c.field_1350 - s.method_10260() - 0.5));
	}

	public List<DrainPump> pumps(class_3218 w) {
		return w.method_8390(DrainPump.class, d.m.plot.area(), p -> d.m.id.equals(p.mission));
	}

	int running(class_3218 w) {
		int n = 0;
		for (var p : pumps(w)) if (p.running()) n++;
		return n;
	}

	// ---------------- tick ----------------

	@Override
	public void tick(MinecraftServer server, class_3218 w, class_1309 boss) {
		age++;
		// Retries props every tick until pumpsPlaced is set.
		if (!pumpsPlaced) props(w);
		if (age % 5 == 0 && laid) {
			// 稼働ポンプ数から目標レベルを決める
			var pl = pumps(w);
			int run = 0;
			for (var p : pl) if (p.running()) run++;
			// With the "pumpdrain" task broken, pumps are ignored and the wanted level stays at
			// base.
			boolean broke = MissionTasks.broken("pumpdrain");
			int wantLevel = broke ? base : effective(run);
			if (wantLevel != shown) {
				boolean lowering = wantLevel < shown;
				// Lowering completes over 12 ticks and rising over 40, with the fill spreading out
				// from the boss.
				setLevel(w, wantLevel, lowering ? 12 : 40, boss.method_19538());
				if (lowering) {
					// Counts lowering decisions, not layers drained.
					pumpLowers++;
					// 稼働中ポンプに排水の演出
					for (var p : pl) if (p.running())
						d.burst(w, (byte) 8, List.of(p.method_19538()), 1.0f);
					w.method_43128(null, boss.method_23317(), boss.method_23318(), boss.method_23321(),
							class_3417.field_19196, class_3419.field_15245, 2.5f, 0.6f);
				}
			}
			// 一度きり台詞
			for (var p : pl) {
				// Each line is said once per arena; a spinning pump is checked before a pump whose
				// broken() returns 4.
				if (p.spinning() && !pumpSaid) {
					pumpSaid = true; line(server, "cine.quatero.dagon.pump", 60);
				} else if (p.broken() == 4 && !brokenSaid) {
					brokenSaid = true; line(server, "cine.quatero.dagon.pumpbroken", 60);
				}
			}
		}
		if (boss instanceof Dagon dagon && dagon.method_5805()) {
			bossTick(server, w, dagon);
		}
		slowTick(server, w);
	}

	void bossTick(MinecraftServer server, class_3218 w, Dagon dg) {
		int depth = depthBelow(w, dg.method_19538());
		bossDepth = depth;
		// The wetness passed to the boss is the depth capped at 2.
		dg.setWet(depth >= 2 ? 2 : depth);
		if (depth >= 2) deepTicks++;
		// 水中では水面まで浮かせる
		if (dg.method_5799() && !dg.floating() && !MissionTasks.broken("tidesurf")) {
			double top = waterTop(w, dg.method_24515());
			// Lifts only when the boss is more than 0.05 below the surface.
			if (!Double.isNaN(top) && dg.method_23318() < top - 0.05) {
				class_243 v = dg.method_18798();
				// Upward speed grows 0.45 per block of gap plus 0.05, capped at 0.22, e.g. a 0.2
				// gap gives 0.14 and a 0.5 gap is capped at 0.22.
				dg.method_18800(v.field_1352, Math.min(0.22, (top - dg.method_23318()) * 0.45 + 0.05), v.field_1350);
				dg.field_6037 = true;
				dg.field_6017 = 0;
			}
		}
		// 最初の印キャストで一度だけ台詞
		if (!domainSaid && TideTechnique.cast(dg) == TideTechnique.Cast.SIGN) {
			domainSaid = true;
			line(server, "cine.quatero.dagon.domain", 60);
		}
	}

	/** 足元から下へ連続する水のマス数（最大4）。足元が乾いていても少し上に水があれば1。 */
	public static int depthBelow(class_3218 w, class_243 pos) {
		// Sampling 0.2 below the position makes a body standing on water count the block beneath
		// it.
		class_2338 b = class_2338.method_49637(pos.field_1352, pos.field_1351 - 0.2, pos.field_1350);
		int depth = 0;
		for (int i = 0; i < 4 && w.method_8316(b.method_10087(i)).method_15767(class_3486.field_15517); i++) {
			depth++;
		}
		if (depth == 0 && w.method_8316(class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.2, pos.field_1350))
				.method_15767(class_3486.field_15517)) {
			depth = 1;
		}
		return depth;
	}

	/** around から上へ最大3マス辿った水面の絶対Y。水が無ければ NaN。 */
	static double waterTop(class_3218 w, class_2338 around) {
		class_2338 s = around;
		for (int i = 0; i < 3 && w.method_8316(s).method_15767(class_3486.field_15517); i++) s = s.method_10084();
		// surf is the highest water block reached, or the block under around when around itself is
		// dry.
		class_2338 surf = s.method_10074();
		var top = w.method_8316(surf);
		if (!top.method_15767(class_3486.field_15517)) return Double.NaN;
		// Example: around and the block above are water and the next is not, so the result is
		// around's y + 1 plus that block's fluid height.
		return surf.method_10264() + top.method_15763(w, surf);
	}

	/** ホール内で水に浸かっているプレイヤーへの鈍足の付与/解除。 */
	void slowTick(MinecraftServer server, class_3218 w) {
		class_3341 hall = d.arena.hall;
		for (var p : Missions.online(server, d.m)) {
			boolean wet = p.method_51469() == w && p.method_5805() && hall != null
					&& hall.method_14662(p.method_24515()) && wetAt(w, p) && !MissionTasks.broken("tideslow");
			class_1324 a = p.method_5996(class_5134.field_23719);
			if (a == null) continue;
			// Presence is judged by the modifier id, so slowness is added once and removed once
			// regardless of how often wet repeats.
			boolean has = a.method_6199(SLOW_ID) != null;
			if (wet && !has) {
				a.method_26835(new class_1322(SLOW_ID, "quatero.tide_slow",
						-cfg().tideSlow, class_1322.class_1323.field_6331));
				slowed.add(p.method_5667());
			} else if (!wet && has) {
				a.method_6200(SLOW_ID);
				// Tracking ids in slowed lets stop remove modifiers later without scanning every
				// player.
				slowed.remove(p.method_5667());
			}
			// Counts one tick per wet player, so two soaked players add 2 per tick.
			if (wet) slowTicks++;
		}
	}

	static boolean wetAt(class_3218 w, class_1309 e) {
		// Checks water at 0.1 and 0.8 above the feet, so water reaching either the legs or the
		// body counts.
		return w.method_8316(class_2338.method_49637(e.method_23317(), e.method_23318() + 0.1, e.method_23321())).method_15767(class_3486.field_15517)
				|| w.method_8316(class_2338.method_49637(e.method_23317(), e.method_23318() + 0.8, e.method_23321())).method_15767(class_3486.field_15517);
	}

	// ---------------- 参照 ----------------

	/** ジョブをすべて消化済みか。 */
	public boolean settled() { return jobs.isEmpty(); }

	/** 潮の鈍足が掛かっているか。 */
	public static boolean slowedNow(class_1309 target) {
		class_1324 a = target.method_5996(class_5134.field_23719);
		return a != null && a.method_6199(SLOW_ID) != null;
	}

// ---------------- 終端 ----------------

	@Override
	public void stop(MinecraftServer server) {
		for (UUID id : slowed) {
			var p = server.method_3760().method_14602(id);
			// Players not found by id are skipped; slowed is cleared afterwards in every case.
			class_1324 a = p == null ? null : p.method_5996(class_5134.field_23719);
			if (a != null) a.method_6200(SLOW_ID);
		}
		slowed.clear();
	}

	// ---------------- ヘルパ ----------------

	void line(MinecraftServer server, String key, int windup) { lines++; d.line(server, key, windup, "radio"); }

	// ---- 同期 ----
	@Override
	public void sendState(MinecraftServer server, @Nullable class_3222 only) {
		// A level of -1 sends an empty surface list.
		List<class_238> surf = shown >= 0 ? d.arena.tideSurf.getOrDefault(shown, List.of()) : List.of();
		// Copied into a local so the lambda captures an effectively final value.
		int level = shown;
		for (var p : (only != null ? List.of(only) : Missions.online(server, d.m)))
			CineNet.send(p, CineNet.ARENA, buf -> {
				buf.writeByte(5);
				buf.method_10804(level);
				buf.method_10804(surf.size());
				// Box coordinates are truncated to ints when written.
				for (class_238 b : surf) { buf.writeInt((int) b.field_1323); buf.writeInt((int) b.field_1322);
						buf.writeInt((int) b.field_1321); buf.writeInt((int) b.field_1320); buf.writeInt((int) b.field_1324); }
			});
	}

	// ---------------- セーブ＆ロード ----------------

	@Override
	public void recover(MinecraftServer server, class_3218 w, int phasesDone) {
		laid = true;
		// Pumps are spawned again by props only when none of this mission remain in the plot.
		pumpsPlaced = !pumps(w).isEmpty();
		// Each completed phase raises base by one, capped at the highest tide level, or at 0 when
		// no levels exist.
		base = Math.min(phasesDone, d.arena.tideLevels.isEmpty() ? 0 : d.arena.tideLevels.lastKey());
		// Resetting shown to -1 makes setLevel refill every kept level from 0, instantly because
		// over is 0.
		shown = -1;
		setLevel(w, effective(running(w)), 0, null);
	}

	/** ダゴンの詠唱力倍率。深さ2以上に浸かっていれば deepPowerMul、それ以外は1。 */
	public static double power(class_1309 caster) {
		// Returns 1.0 for anything but a Dagon with a mission whose BossCine entry has a tide, and
		// also when the "power" task is broken.
		if (!(caster instanceof Dagon d) || d.mission() == null || MissionTasks.broken("power")) return 1.0;
		var a = BossCine.get(d.mission());
		if (a == null || a.tide == null) return 1.0;
		return d.wet() >= 2 ? cfg().deepPowerMul : 1.0;
	}

	/** ダゴンが狙う排水ポンプ。稼働中/回転中は距離順、停止中はターゲットの近くにあれば半々の確率で低優先に候補入り。 */
	@Nullable
	public static class_1309 pickPump(Dagon d, class_1309 tgt) {
		if (tgt == null || MissionTasks.broken("pumptarget")) return null;
		UUID mid = d.mission();
		var a = mid == null ? null : BossCine.get(mid);
		if (a == null || a.tide == null || !(d.method_37908() instanceof class_3218 w)) return null;
		DrainPump best = null;
		double bd = Double.MAX_VALUE;
		for (DrainPump p : a.tide.pumps(w)) {
			// Pumps whose broken() returns 3 or 4 are never picked.
			if (p.broken() == 4 || p.broken() == 3) continue;
			// Pumps beyond 24 blocks (24*24 = 576 against the squared distance) or failing the
			// method_6057 check are skipped.
			double dd = p.method_5858(d); if (dd > 24 * 24 || !d.method_6057(p)) continue;
			double score = (p.running() || p.spinning()) ? dd
					: p.method_5858(tgt) <= 36 && d.method_6051().method_43057() < 0.5F ? dd + 10000 : Double.MAX_VALUE;
			if (score < bd) { bd = score; best = p; }
		}
		return best;
	}

}
