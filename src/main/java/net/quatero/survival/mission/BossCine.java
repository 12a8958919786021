/*
 * Runs the scripted cinematics ("cines") of a major boss arena, with one controller per mission
 * kept in BY_MISSION and created on demand by of(). Mission hooks (onEnter, onRejoin,
 * onObjectiveDeath, stop) and the per-tick tick() choose when a cine from the CineData table
 * starts: arrival on entering, entrance when a player steps into the trigger region, a phase cine
 * when boss HP falls to a phase threshold, and ending when the boss dies. While a cine plays,
 * step() fires its acts and sounds at their tick, advances block swap jobs and the boss path, and
 * pins players in place if the cine freezes; finish() completes leftover work and notifies
 * clients. GATE lets BossCurse stop damage at unfinished phase thresholds so each phase cine gets
 * its turn.
 */
package net.quatero.survival.mission;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.boss.Dagon;
import net.quatero.survival.boss.DagonNpcBrain;
import net.quatero.survival.boss.GetoBoss;
import net.quatero.survival.boss.Jogo;
import net.quatero.survival.boss.MajorBoss;
import net.quatero.survival.boss.NaoyaBoss;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.mission.cine.CineData;
import net.quatero.survival.mission.cine.MajorArena;
import net.quatero.technique.jogo.MagmaBlock;
import net.quatero.technique.jogo.VolcanoNet;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2767;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 主要ボスの演出（シネマティック）を部屋ごとに流す。
 *
 * <p>演出の中身は {@link CineData} — ここは「いつ何を流すか」と、
 * 足止め・フェーズ飛ばしを持つ。</p>
 */
public final class BossCine {

    /** missionId → 部屋単位の演出コントローラ。 */
    static final Map<UUID, BossCine> BY_MISSION = new HashMap<>();

    /** 流した演出の履歴 missionShort:cineName */
    public static final List<String> STARTED = new ArrayList<>();

    /**
     * Counter shared by every controller. start() pre-increments it, so the first cine gets 1; the
     * value goes out in both the START and END packets so a client can match an end to the cine it
     * belongs to.
     */
    private static int SEQ;

    /**
     * Owning mission; its id, plot, objective UUID and pendingResult are read and written
     * throughout.
     */
    final Mission m;
    final Stage.Composite stage;
    final MajorArena arena;
    /**
     * Named cines plus the ordered phase list; phase index i corresponds to bit i of phasesDone.
     */
    final CineData.Table table;

    /**
     * Always the same object as whichever of the four fields below is non-null. The constructor
     * picks it from arena.gimmick.
     */
    final ArenaGimmick gim;

    /** ギミック別の実体（該当しないものは null）。 */
    @Nullable final FireArena fire;
    @Nullable final TideArena tide;
    @Nullable final ParadeArena parade;
    @Nullable final EstateArena estate;

    /** null = 今は平常 */
    @Nullable Playing cur;

    /** entrance / arrival は1回きり（終えたら二度と流さない） */
    boolean arrivalDone, entranceDone;
    /** ending は1回きり。始まったら平常演出は二度と流さない */
    boolean endingStarted, endingDone;

    /** 消化済みフェーズの bitmask（世界に適用済みのものも含む） */
    int phasesDone;

    int phasesPending;

    /** entrance の始動者（向き判定用） */
    @Nullable UUID trigger;

    /** クライアントへ送る空模様。 */
    String sky = "";

    /** 置換でマグマを置いた位置（BlockPos の long）。 */
    final Set<Long> heldLava = new HashSet<>();

    /** 演出で止めたプレイヤーの足位置 uuid → {x,y,z,yaw,pitch} */
    final Map<UUID, double[]> pins = new LinkedHashMap<>();

    /** 流した演出の数。 */
    public int cinesPlayed;
    /** HPクランプの発火数 */
    public int clampHits;
    /** 演出開始を送った時刻（サーバー tick） */
    public final Map<UUID, Long> sentAt = new LinkedHashMap<>();
    /** 演出まわりのログ */
    public final List<String> log = new ArrayList<>();

    /** ボスが倒れた位置と向き。死んだ後の送信に使う。 */
    @Nullable class_243 deathPos;
    /**
     * Paired with deathPos. sitDown replaces both with the chosen seat, so later START packets
     * point at the seat.
     */
    float deathYaw;

    /** 送った字幕の数。 */
    public int lines;

    /** 再生中の演出。 */
    static final class Playing {
        /**
         * The cine definition that drives this run: its acts, sounds, shots and length.
         */
        final CineData.Cine c;
        /** この演出の通し番号。終了の通知と揃える。 */
        final int seq;
        /**
         * Tick within the cine, starting at 0 and incremented at the end of each step. finish runs
         * once it exceeds c.ticks(). With ticks()=40, steps therefore run for t=0..40, which is 41
         * steps.
         */
        int t;
        /** 再生中の置換列 */
        final List<SwapJob> jobs = new ArrayList<>();
        /** 再生中の移動（null = 無し） */
        @Nullable PathJob path;
        /** 演出がボスに技を撃たせている */
        boolean actorCast;
        /** t=0 の動きを流し終えたか（step でも t=0 を見るので、二重実行を防ぐ） */
        boolean actsDoneAt0;
        /** この時刻以降は演出の技扱いをやめる（{@link Integer#MAX_VALUE} = 演出終了まで） */
        int actorCastUntil = Integer.MAX_VALUE;

        /**
         * Created only by start(), which assigns the next SEQ value.
         */
        Playing(CineData.Cine c, int seq) { this.c = c; this.seq = seq; }
    }

    /** 置換セルを複数 tick に分けて置く。 */
    static final class SwapJob {
        /**
         * Cells are placed in list order. A cell whose block already matches its target is skipped
         * but still consumes its index.
         */
        final List<MajorArena.Cell> cells;
        /**
         * Number of ticks the placement is spread over. The constructor keeps it at least 1, so
         * swapStep's division never uses zero.
         */
        final int over;
        /** {@link BlockCutter.Dust} に渡す崩れ方 */
        final int style;
        /** 置いたセル 6 つごとに蒸気を出す。 */
        final boolean steam;
        /**
         * next is the index of the next cell to place. age counts swapStep calls and is
         * incremented before the target count is computed.
         */
        int next, age;
        SwapJob(List<MajorArena.Cell> cells, int over, int style, boolean steam) {
            this.cells = cells; this.over = Math.max(1, over); this.style = style; this.steam = steam;
        }
    }

    /** 曲線移動。 */
    record PathJob(List<class_243> pts, int t0, int len, float yaw) {}

    /**
     * Any gimmick value other than "tide", "parade" or "estate", including null, gets a FireArena.
     * The string literal is the receiver of equals, so a null gimmick does not throw.
     */
    private BossCine(Mission m, Stage.Composite stage, MajorArena arena, CineData.Table table) {
        this.m = m;
        this.stage = stage;
        this.arena = arena;
        this.table = table;
        if ("tide".equals(arena.gimmick)) { this.tide = new TideArena(this); this.fire = null; this.parade = null; this.estate = null; this.gim = tide; }
        else if ("parade".equals(arena.gimmick)) { this.parade = new ParadeArena(this); this.fire = null; this.tide = null; this.estate = null; this.gim = parade; }
        else if ("estate".equals(arena.gimmick)) { this.estate = new EstateArena(this); this.fire = null; this.tide = null; this.parade = null; this.gim = estate; }
        else { this.fire = new FireArena(this); this.tide = null; this.parade = null; this.estate = null; this.gim = fire; }
    }

    // ─── ライフサイクル

    /**
     * この部屋の演出コントローラを返す。無ければ null
     * （主要アリーナでない・アリーナやテーブルが無い・不具合中）。
     */
    @Nullable
    public static BossCine of(MinecraftServer server, Mission m) {
        // A cached controller is returned without rechecking the stage or MissionTasks.
        BossCine c = BY_MISSION.get(m.id);
        if (c != null) return c;
        // Only composite stages whose arena is marked major get a controller.
        if (!(m.stage instanceof Stage.Composite comp) || !comp.arena.major()) return null;
        if (MissionTasks.broken("cine")) return null;
        MajorArena arena = MajorArena.of(m.plot, comp);
        CineData.Table table = CineData.get(server, comp.arena.cine());
        // A missing arena layout or cine table means no controller, and nothing is cached, so the
        // next call tries again.
        if (arena == null || table == null) return null;
        c = new BossCine(m, comp, arena, table);
        // The controller is registered before recover runs, so recover's gimmick and boss lookups
        // work on the stored instance.
        BY_MISSION.put(m.id, c);
        c.recover(server);
        return c;
    }

    @Nullable
    public static BossCine get(UUID mission) { return BY_MISSION.get(mission); }

    /** ボスが既に居れば、その段階から消化済みフェーズを復元（演出は流さない）。 */
    void recover(MinecraftServer server) {
        // With no boss yet, the fresh state (nothing done) is correct and nothing is restored.
        class_1309 b = boss(server);
        if (b == null) return; // まだ無い
        // A boss already existing means entrance and arrival happened before, so both are marked
        // done to keep them from replaying.
        entranceDone = true;
        arrivalDone = true;
        // 入場済みの姿に戻す
        b.method_5648(false);
        b.method_5875(false);
        if (b instanceof MajorBoss mb) {
            // Boss stage k marks phases 0..k-1 done. Example: 3 phases and stage 2 give bits 0 and
            // 1, so phasesDone=3, and bitCount(3)=2 is passed to the gimmick.
            for (int i = 0; i < table.phases().size(); i++)
                if (mb.stage() >= i + 1) phasesDone |= (1 << i);
            // 最後まで終えているなら、そのときの空模様に戻す
            if (mb.stage() >= table.phases().size() && !table.phases().isEmpty()) this.sky = lastSky();
        }
        // The gimmick is restored only when the plot world is loaded. The phase bits stay set
        // either way.
        var w = server.method_3847(Plots.WORLD);
        if (w != null) gim.recover(server, w, Integer.bitCount(phasesDone));
        log.add("recover phases=" + phasesDone);
    }

    /** 全フェーズを終えた後に効く sky。 */
    String lastSky() {
        // Scans every phase's acts in order and keeps the last "sky" value, so the final phase's
        // sky wins. Returns "" when no phase sets a sky.
        String last = "";
        for (var p : table.phases()) for (var a : p.acts()) if (a.what().equals("sky")) last = a.o().get("value").getAsString();
        return last;
    }

    // ─── フック

    /** 部屋に入った。arrival をここで流す。 */
    static void onEnter(MinecraftServer server, Mission m) {
        // of() may create the controller here, which also runs recover for a boss that is already
        // present.
        BossCine c = of(server, m);
        if (c == null) return;
        // Sends the arena state to everyone in the room before anything plays.
        c.sendState(server, null);
        if (!c.arrivalDone && c.table.get("arrival") != null) {
            // The flag is set before start, so even if start returns early (world not loaded)
            // arrival is never attempted again.
            c.arrivalDone = true;
            c.start(server, c.table.get("arrival"));
        }
    }

    /** 再接続した。 */
    static void onRejoin(MinecraftServer server, Mission m, class_3222 p) {
        // Uses the map directly rather than of(), so a rejoin never creates a controller.
        BossCine c = BY_MISSION.get(m.id);
        if (c == null) return;
        c.sendState(server, p); // アリーナの状態は再送する
        // The START packet carries cur.t, so the returning player's client joins the cine partway
        // through.
        if (c.cur != null) c.sendStart(server, p, c.cur); // 途中から
    }

    /** ミッション終了（成否問わず）。演出を止めて片付ける。 */
    static void stop(MinecraftServer server, Mission m) {
        // Removed first, so any later lookup through get or forBoss finds nothing for this
        // mission.
        BossCine c = BY_MISSION.remove(m.id);
        if (c == null) return;
        // Cut short with done=false: pending swaps are still completed and END is still sent.
        if (c.cur != null) c.finish(server, false);
        // 演出の足止めを解く
        ArenaPause.SLOTS.remove(m.plot.slot);
        c.heldLava.clear();
        c.gim.stop(server);
    }

    /**
     * 目標のボスが倒れた。ending を流し始めたら true。
     */
    static boolean onObjectiveDeath(MinecraftServer server, Mission m, class_1309 boss) {
        // Returns false and changes nothing when there is no controller, the ending already
        // started, or the table has no ending cine.
        BossCine c = BY_MISSION.get(m.id);
        if (c == null || c.endingStarted || c.table.get("ending") == null) return false;
        // Once set, tick starts no further cines and GATE stops clamping damage.
        c.endingStarted = true;
        // 死んだ後も位置と向きを引けるようにする
        c.deathPos = boss.method_19538();
        c.deathYaw = boss.method_43078();
        // 演出を畳んで、終焉で上書きする
        if (c.cur != null) c.finish(server, false);
        if (boss instanceof MajorBoss mb) mb.holdForEnding();
        var w = server.method_3847(Plots.WORLD);
        if (w != null) c.gim.onBossDeath(w, boss);
        c.start(server, c.table.get("ending"));
        return true;
    }

    // ─── Tick

    /** 再生中の演出がプレイヤーを止めるか。 */
    public boolean freezing() {
        // True only while a cine is running and its definition has freeze set.
        return cur != null && cur.c.freeze();
    }

    /** 毎 tick 呼ぶ。 */
    void tick(MinecraftServer server, class_3218 w) {
        // The gimmick's always-hook runs every tick, even during a cine or after the ending.
        gim.always(server, w);
        // While a cine plays, only that cine advances. No entrance or phase check happens until it
        // finishes.
        if (cur != null) { step(server, w); return; }
        // After the ending begins, no entrance or phase cine can start.
        if (endingStarted) return;

        var plot = m.plot;
        // entrance：足を踏み入れた時
        if (!entranceDone && plot.arenaReady && arena.trigger != null) {
            for (var p : Missions.online(server, m)) {
                // Only players in the arena world, alive, and not flagged by method_7325 can
                // trigger the entrance.
                if (p.method_51469() != w || !p.method_5805() || p.method_7325()) continue;
                // The first qualifying player inside the trigger region becomes the trigger, whom
                // faceYaw later turns the boss toward.
                if (arena.trigger.method_14662(p.method_24515())) {
                    trigger = p.method_5667();
                    // Set even if the table has no entrance cine (start ignores null), so the
                    // check runs only once.
                    entranceDone = true;
                    start(server, table.get("entrance"));
                    return;
                }
            }
        }

        // フェーズ：HP の割合がしきい値を下回ったら演出を流す
        var bossEntity = boss(server);
        // Phase handling needs the entrance done and a living MajorBoss.
        if (entranceDone && bossEntity instanceof MajorBoss && bossEntity.method_5805()) {
            gim.tick(server, w, bossEntity);
            // 領域が絡んでいる間はフェーズを進めない
            if (inDomain(server, bossEntity)) return;
            // Max HP is floored at 1 to avoid dividing by zero.
            float ratio = bossEntity.method_6032() / Math.max(1, bossEntity.method_6063());
            // しきい値を下回った未消化フェーズのうち、最も後のものへ進める
            int phase = -1;
            for (int i = 0; i < table.phases().size(); i++) {
                if ((phasesDone & (1 << i)) != 0) continue;
                if (ratio <= table.phases().get(i).hp() + 0.0001f) phase = i;
            }
            // No threshold reached: nothing happens this tick.
            if (phase < 0) return;
            // 手前の未消化フェーズは演出を流さず世界だけ適用する
            for (int i = 0; i < phase; i++) {
                if ((phasesDone & (1 << i)) != 0) continue;
                phasesDone |= (1 << i);
                applyWorld(server, w, table.phases().get(i));
                log.add("skip-cine phase" + (i + 1));
            }
            // The bit is set before start, so the phase counts as consumed even if start returns
            // early.
            phasesDone |= (1 << phase);
            start(server, table.phases().get(phase));
        }
    }

    /** ボスか部屋の誰かが領域に居るか。 */
    boolean inDomain(MinecraftServer server, class_1309 boss) {
        // True when the boss, or any online room member, is inside some domain or stands in the
        // domain world.
        if (DomainManager.inAny(boss) || boss.method_37908().method_27983() == DomainManager.WORLD) return true;
        for (var p : Missions.online(server, m))
            if (DomainManager.inAny(p) || p.method_37908().method_27983() == DomainManager.WORLD) return true;
        return false;
    }

    // ─── 再生

    /** 演出を始める。 */
    void start(MinecraftServer server, @Nullable CineData.Cine c) {
        // The table may lack a named cine, and callers pass the lookup result straight in, so a
        // missing cine is simply ignored.
        if (c == null) return;
        var w = server.method_3847(Plots.WORLD);
        if (w == null) return;
        // Replaces cur directly. Callers make sure nothing is playing, or call finish first.
        cur = new Playing(c, ++SEQ);
        cinesPlayed++;
        STARTED.add(m.shortId() + ":" + c.name());
        log.add("start " + c.name() + " @" + server.method_3780());
        Quatero.LOG.info("{}：主要ボスの演出 {}（{} tick・止め {}）", m, c.name(), c.ticks(), c.freeze());
        // A freezing cine registers this controller for the plot slot in ArenaPause, which
        // GATE.frozen consults. It then pins players, interrupts the boss's current technique and
        // notifies the gimmick.
        if (c.freeze()) {
            ArenaPause.SLOTS.put(m.plot.slot, (this));
            pins.clear();
            // アリーナ内のプレイヤーを今の位置に留める
            for (var p : Missions.online(server, m)) {
                // Only players in the arena world and inside the plot are pinned now. hold pins
                // late arrivals.
                if (p.method_51469() != w || !m.plot.contains(p.method_19538())) continue;
                pins.put(p.method_5667(), new double[] {p.method_23317(), p.method_23318(),
                        p.method_23321(), p.method_36454(), p.method_36455()});
            }
            // ボスの今の技を止める
            var bossInst = boss(server);
            if (bossInst != null && bossInst.method_5805()) Techniques.interrupt(bossInst);
            gim.onCineStart(w);
        }
        // t=0 の動きはすぐ流す
        for (var a : c.acts()) if (a.t() == 0) act(server, w, cur, a);
        cur.actsDoneAt0 = true;
        // 部屋の全員に開始を送る
        boolean sentOne = false;
        for (var p : Missions.online(server, m)) {
            if (sentOne && MissionTasks.broken("cinesync")) break;
            // Records the server tick at which each player was sent the start.
            sentOne = true; sentAt.put(p.method_5667(), (long) server.method_3780());
            sendStart(server, p, cur);
        }
        // Runs the first step right away, so t=0 sounds, swap progress, path and hold happen on
        // the starting tick, and t becomes 1.
        step(server, w);
    }

    /** 再生を進める。 */
    void step(MinecraftServer server, class_3218 w) {
        // Reads cur into a local; finish clears cur but this call keeps using the local for the
        // rest of the step.
        var c = cur;
        if (c == null) return;
        int t = c.t;

        for (var a : c.c.acts()) {
            // The t==0 guard skips acts that start() already ran.
            if (a.t() == t && !(t == 0 && c.actsDoneAt0)) act(server, w, c, a);
        }
        for (var s : c.c.sounds()) if (s.t() == t) sound(server, w, s);

        // Iterates over a copy so completed jobs can be removed from the live list during the
        // loop.
        for (var j : new ArrayList<>(c.jobs)) if (swapStep(w, j)) c.jobs.remove(j);

        if (c.path != null) pathStep(server, c, t);
        // Players are pinned every tick of a freezing cine, not only at its start.
        if (c.c.freeze()) hold(server, w);

        c.t++;
        if (MissionTasks.broken("cinelen") && c.c.name().equals("entrance") && c.t > 70) { finish(server, true); return; }
        // Finishes after the step for t==ticks(), as described on the t field.
        if (c.t > c.c.ticks()) finish(server, true);
    }

    /** 再生を畳む。 */
    void finish(MinecraftServer server, boolean done) {
        var c = cur;
        if (c == null) return;
        // Cleared first, so freezing() and tick() see an idle controller even while the cleanup
        // below runs.
        cur = null;
        var w = server.method_3847(Plots.WORLD);
        if (w != null) {
            // 置換列の残りを即時に適用
            for (var j : c.jobs) {
                j.next = Math.max(j.next, 0);
                while (!swapStep(w, j)) j.age = j.over;
            }
            // A path cut short still leaves the boss at the path's last point, facing the path
            // yaw.
            if (c.path != null) {
                var b = boss(server);
                var end = c.path.pts().get(c.path.pts().size() - 1);
                if (b != null) b.method_5808(end.field_1352, end.field_1351, end.field_1350, c.path.yaw(), 0);
            }
        }
        // Releases the freeze registration and pins whether or not this cine froze.
        ArenaPause.SLOTS.remove(m.plot.slot);
        pins.clear();
        // entrance ならボスの足止めを解く
        var b = boss(server);
        // The entrance leaves the boss with the two flags set by spawn_boss. Clearing them and
        // zeroing velocity lets it act once the entrance ends.
        if (b != null && c.c.name().equals("entrance")) {
            b.method_5648(false);
            b.method_5875(false);
            b.method_18799(class_243.field_1353);
        }
        // 終了を通知する
        int cseq = c.seq;
        // END carries the same seq as START, so a client ignores ends that don't match the cine it
        // shows.
        for (var p : Missions.online(server, m))
            CineNet.send(p, CineNet.END, bb -> bb.method_10804(cseq));
        log.add("end " + c.c.name() + " @" + server.method_3780() + (done ? "" : " (止めた)"));
        // After the ending, the boss is released from its ending hold, and the mission is marked a
        // success unless a result is already pending.
        if (c.c.name().equals("ending")) {
            endingDone = true;
            if (b instanceof MajorBoss mb) mb.releaseAfterEnding();
            if (m.pendingResult == null && !MissionTasks.broken("cineend")) m.pendingResult = Mission.Result.SUCCESS;
        }
    }

    /** 演出中、プレイヤーを留めた位置につなぎとめる。 */
    void hold(MinecraftServer server, class_3218 w) {
        if (MissionTasks.broken("cinesafe")) {
            for (var u : pins.keySet()) {
                var pl = server.method_3760().method_14602(u);
                if (pl == null || !pl.method_5805()) throw new IllegalStateException("留める人がいない: " + u);
            }
        }
        // Uses the same eligibility as the entrance check. Pins are per player UUID, so a player
        // keeps their first pin for the whole cine.
        for (var p : Missions.online(server, m)) {
            if (p.method_51469() != w || !p.method_5805() || p.method_7325()) continue;
            var pin = pins.get(p.method_5667());
            if (pin == null) {
                // 途中から来た者もアリーナ内ならその場で留める
                if (!m.plot.contains(p.method_19538())) continue;
                pin = new double[] {p.method_23317(), p.method_23318(), p.method_23321(),
                        p.method_36454(), p.method_36455()};
                pins.put(p.method_5667(), pin);
            }
            p.field_6017 = 0;
            p.method_5646();
            // Teleports only when the player is off the pin by more than the 0.01 tolerance,
            // restoring the pinned yaw and pitch and zeroing velocity.
            if (p.method_5649(pin[0], pin[1], pin[2]) > 0.01) {
                p.field_13987.method_14363(pin[0], pin[1], pin[2], (float) pin[3], (float) pin[4]);
                p.method_18799(class_243.field_1353);
                p.field_6037 = true;
            }
        }
    }

    // ─── 動き

    void act(MinecraftServer server, class_3218 w, Playing c, CineData.Act a) {
        // Each case reads its own keys from the act's JSON object. Required keys ("value", "len",
        // "at", "move", "id", "group", "pose", "phase") are read without a presence check.
        var o = a.o();
        // The boss is looked up once. spawn_boss refreshes it after spawning.
        var b = boss(server);
        switch (a.what()) {
            case "spawn_boss" -> {
                if (b == null) {
                    // Spawns the mission's 'c' group only when no boss entity is found.
                    MissionCurses.spawnGroup(w, m, 'c');
                    b = boss(server);
                }
                if (b instanceof Jogo j && !MissionTasks.broken("jogohead")) {
                    j.ensureSetup();
                }
                if (b instanceof Dagon dg && !MissionTasks.broken("dagonsetup")) dg.ensureSetup();
                if (b instanceof GetoBoss geto && !MissionTasks.broken("getosetup")) geto.ensureSetup();
                if (b instanceof NaoyaBoss naoya && !MissionTasks.broken("naoyasetup")) naoya.ensureSetup();
                // With a rise path, the boss is parked at its first point, turned toward the
                // players, given the two flags that finish() clears after the entrance, and
                // stopped.
                if (b != null && !arena.risePath.isEmpty()) {
                    var p0 = arena.risePath.get(0);
                    b.method_5808(p0.field_1352, p0.field_1351, p0.field_1350, faceYaw(server, p0), 0);
                    b.method_5648(true);
                    b.method_5875(true);
                    b.method_18799(class_243.field_1353);
                }
                gim.props(w);
            }

            case "boss_hide" -> { if (b != null) b.method_5648(o.get("value").getAsBoolean()); }

            case "boss_path" -> {
                // Interpolation needs two points, so shorter rise paths leave the boss where it
                // is.
                if (b == null || arena.risePath.size() < 2) return;
                b.method_5648(false);
                var p0 = arena.risePath.get(0);
                // 向き：face のカメラがあればそちらへ、無ければプレイヤーへ
                var cam = o.has("face") ? arena.cams.get(o.get("face").getAsString()) : null;
                // Yaw uses atan2(-dx, dz) in degrees, the same formula as faceYaw. Example: a
                // camera straight along +z from the start point gives 0; one along -x gives 90.
                float yaw = cam != null
                        ? (float) Math.toDegrees(Math.atan2(-(cam.eye().field_1352 - p0.field_1352),
                                cam.eye().field_1350 - p0.field_1350))
                        : faceYaw(server, p0);
                // The path starts at this act's tick; len is floored at 1 so pathStep never
                // divides by zero.
                c.path = new PathJob(arena.risePath, a.t(),
                        Math.max(1, o.get("len").getAsInt()), yaw);
            }

            case "boss_to" -> {
                var pt = arena.point(o.get("at").getAsString());
                if (b != null && pt != null) {
                    b.method_5808(pt.field_1352, pt.field_1351, pt.field_1350, faceYaw(server, pt), 0);
                    b.method_18799(class_243.field_1353);
                }
            }

            case "boss_face" -> { if (b != null) face(b, faceYaw(server, b.method_19538())); }

            case "boss_anim" -> {
                if (b != null)
                    Net.anim(b, o.get("anim").getAsString(),
                            o.has("len") ? o.get("len").getAsInt() : 20, false, "");
            }

            case "boss_fx" -> {
                // The effect depends on the boss type: Dagon gets a kind-6 burst at its position,
                // Geto a kind-11 burst at two heights, and any other boss a VolcanoNet effect sent
                // within 128 with its entity id, a length and a strength.
                if (b instanceof Dagon) {
                    float st = o.has("strength") ? o.get("strength").getAsFloat() : 1f;
                    burst(w, (byte) 6, List.of(b.method_19538()), st);
                } else if (b instanceof GetoBoss) {
                    float st = o.has("strength") ? o.get("strength").getAsFloat() : 1f;
                    burst(w, (byte) 11, List.of(b.method_19538().method_1031(0, 0.2, 0), b.method_19538().method_1031(0, 3.5, 0)), st);
                } else if (b != null) {
                    int len = o.has("len") ? o.get("len").getAsInt() : 30;
                    float st = o.has("strength") ? o.get("strength").getAsFloat() : 1f;
                    int one = b.method_5628();
                    VolcanoNet.near(w, b.method_19538(), 128, VolcanoNet.FX_NPC, one,
                            buf -> { buf.writeByte(0); buf.method_10804(len); buf.writeFloat(st); });
                }
            }

            case "boss_phase" -> {
                if (b instanceof CurseEntity ct) {
                    var name = o.get("phase").getAsString();
                    // A linear search through PHASE_NAMES; an unknown name leaves the phase
                    // unchanged.
                    for (byte k = 0; k < CurseEntity.PHASE_NAMES.length; k++)
                        if (CurseEntity.PHASE_NAMES[k].equals(name)) { ct.setPhase(k); break; }
                }
            }

            case "splash" -> {
                // Missing "at" or "at":"boss" means the boss position. An unknown point name
                // yields null and the splash is skipped.
                var at = o.has("at") && !o.get("at").getAsString().equals("boss")
                        ? arena.point(o.get("at").getAsString()) : (b != null ? b.method_19538() : null);
                if (at != null) burst(w, (byte) 6, List.of(at),
                        o.has("strength") ? o.get("strength").getAsFloat() : 1f);
            }

            case "prop" -> {
                // 置く場所と向きだけ送り、形はクライアント側で組む
                var pt = o.has("at") ? arena.point(o.get("at").getAsString())
                        : (arena.risePath.isEmpty() ? arena.center : arena.risePath.get(arena.risePath.size() - 1));
                if (pt == null) pt = arena.center;
                int len = o.has("len") ? o.get("len").getAsInt() : 200;
                String kind = o.has("kind") ? o.get("kind").getAsString() : "womb";
                final var at2 = pt; final float yaw = faceYaw(server, pt);
                for (var pl : Missions.online(server, m)) {
                    if (pl.method_51469() != w) continue;
                    CineNet.send(pl, CineNet.ARENA,
                            buf -> { buf.writeByte(9); buf.method_10814(kind);
                                CineNet.points(buf, List.of(at2));
                                buf.writeFloat(yaw); buf.method_10804(len); });
                }
            }

            case "boss_cast" -> {
                // 演出からボスに技を撃たせる
                if (b == null || !b.method_5805()) return;
                // From here until actorCastUntil, actorCasting treats the boss's moves as
                // cine-driven. "hold" counts ticks from the current tick.
                c.actorCast = true;
                if (o.has("hold")) c.actorCastUntil = c.t + o.get("hold").getAsInt();
                String move = o.get("move").getAsString();
                if (b instanceof GetoBoss geto) {
                    castGeto(w, geto, move, o);
                } else if (b instanceof Dagon) {
                    // 技名 → DagonNpcBrain.Move のスロット
                    DagonNpcBrain.Move pick = null;
                    // Case-insensitive match on the enum name; if several matched, the last would
                    // win. Moves without a slot are ignored.
                    for (var mv : DagonNpcBrain.Move.values()) if (mv.name().equalsIgnoreCase(move)) pick = mv;
                    if (pick != null && pick.slot != null) Techniques.input(b, pick.slot, true, pick.alt);
                } else {
                    // 技名 → スロット
                    Technique.Slot s = switch (move) {
                        case "flame" -> Technique.Slot.SKILL_3;
                        case "meteor" -> Technique.Slot.SKILL_4;
                        default -> Technique.Slot.SKILL_1;
                    };
                    Techniques.input(b, s, true, false);
                }
            }

            case "stage" -> { if (b instanceof MajorBoss mb) mb.raiseStage((byte) o.get("value").getAsInt(), 0); }

            case "swap" -> {
                var cells = arena.swaps.get(o.get("id").getAsString());
                if (cells != null) {
                    // "debris" selects dust style 2 instead of 6. "over" defaults to 20 ticks.
                    int style = o.has("debris") && o.get("debris").getAsBoolean() ? 2 : 6;
                    var j = new SwapJob(cells, o.has("over") ? o.get("over").getAsInt() : 20, style,
                            o.has("steam") && o.get("steam").getAsBoolean());
                    c.jobs.add(j);
                    // The first swapStep runs now, so the swap begins on its own tick rather than
                    // the next one.
                    swapStep(w, j); // 開始tickにも効かせる
                }
            }

            case "sky" -> {
                sky = o.get("value").getAsString();
                // The new sky goes to the whole room immediately.
                sendState(server, null);
            }

            case "gimmick" -> gim.set(w, o);

            case "boss_free" -> { if (b != null) { b.method_5648(false); b.method_5875(false); } }

            case "lamps" -> {
                // "on" defaults to true when absent.
                boolean on = o.has("on") ? o.get("on").getAsBoolean() : true;
                lamps(w, o.get("group").getAsString(), on);
            }

            case "boss_pose" -> {
                if (b instanceof GetoBoss geto) {
                    String pose = o.get("pose").getAsString();
                    // "kneel" maps to 1, "sit" to 2, and anything else to 0.
                    geto.setPoseState(pose.equals("kneel") ? (byte) 1
                            : pose.equals("sit") ? (byte) 2 : (byte) 0);
                }
            }

            case "boss_sit" -> {
                if (b instanceof GetoBoss geto) sitDown(geto);
            }

            case "suck" -> suck(w, o);

            // Unknown act names only log a warning; the cine keeps playing.
            default -> Quatero.LOG.warn("主要ボスの演出 {} の知らない動き {}", c.c.name(), a.what());
        }
    }

    /** 演出を流さず、世界への効果（段階・置換・空・ギミック）だけ適用する。 */
    void applyWorld(MinecraftServer server, class_3218 w, CineData.Cine c) {
        // Used for phases that were skipped over, so only lasting effects are reproduced. Acts
        // that are visual or move the boss are ignored.
        var b = boss(server);
        for (var a : c.acts()) {
            var o = a.o();
            switch (a.what()) {
                case "stage" -> { if (b instanceof MajorBoss mb) mb.raiseStage((byte) o.get("value").getAsInt(), 0); }
                case "swap" -> {
                    var cells = arena.swaps.get(o.get("id").getAsString());
                    if (cells == null) break;
                    // over=1, so the first swapStep already reaches age 1 and places every cell;
                    // the loop ends after one call.
                    var j = new SwapJob(cells, 1, 6, false);
                    while (!swapStep(w, j)) j.age = j.over; // 一気に揃える
                }
                case "sky" -> { sky = o.get("value").getAsString(); sendState(server, null); }
                case "gimmick" -> gim.set(w, o);
                default -> { }
            }
        }
    }

    // ─── 置換列の 1 tick 進行

    /** 置換列を 1 tick 進める。終わったら true。 */
    boolean swapStep(class_3218 w, SwapJob j) {
        j.age++;
        // Cells due by this tick: all of them once age reaches over, otherwise
        // ceil(size*age/over). Example: 100 cells over 20 ticks gives 5 on tick 1 and 15 on tick
        // 3; 7 cells over 20 still gives 1 on tick 1.
        int target = j.age >= j.over ? j.cells.size()
                : (int) Math.ceil(j.cells.size() * (j.age / (double) j.over));
        var dust = new BlockCutter.Dust(48);
        var steamAt = new ArrayList<class_243>();
        boolean any = false;
        while (j.next < target && j.next < j.cells.size()) {
            var cell = j.cells.get(j.next++);
            class_2680 prev = w.method_8320(cell.pos());
            // Already-correct cells are skipped without dust, keep bit or lava tracking.
            if (prev.equals(cell.state())) continue;
            // 元のブロックの粉を出す（空気は出さない）
            if (!prev.method_26215() && !prev.method_27852(class_2246.field_31037))
                dust.add(w, j.style, cell.pos(), prev);
            w.method_8652(cell.pos(), cell.state(), 19);
            any = true;
            // 置いたブロックを keep に記録する
            int ki = m.plot.keepIndex(cell.pos().method_10263(), cell.pos().method_10264(), cell.pos().method_10260());
            BitSet hold = m.plot.keep;
            if (hold != null && ki >= 0 && !cell.state().method_26215()) hold.set(ki);
            long pk = cell.pos().method_10063();
            // heldLava follows the latest state of each position: added when magma is placed
            // there, removed when anything else is.
            if (cell.state().method_26204() instanceof MagmaBlock) heldLava.add(pk);
            else heldLava.remove(pk);
            // Counts by cell index (skipped cells included), so steam appears at roughly every
            // sixth cell, raised 0.6 above its center.
            if (j.steam && j.next % 6 == 0)
                steamAt.add(class_243.method_24953(cell.pos()).method_1031(0, 0.6, 0));
        }
        // Dust and push-out happen only if this tick actually changed a block.
        if (any) { dust.send(); pushOut(w); }
        if (!steamAt.isEmpty()) burst(w, (byte) 1, steamAt, 1f);
        if (j.next >= j.cells.size()) {
            // Once all cells are placed, the plot is re-walked against the stage so later logic
            // sees the new blocks.
            Plots.rewalk(m.plot, m.stage);
            return true;
        }
        return false;
    }

    /** 置いたブロックに埋まった者を上へ押し出す。 */
    void pushOut(class_3218 w) {
        // Checks every living entity in the plot area except the objective boss, which the cine
        // positions itself.
        for (var e : w.method_8390(class_1309.class, m.plot.area(), x -> x.method_5805() && !x.method_5667().equals(m.objective))) {
            // An entity whose current box passes the method_8587 test is left alone.
            if (w.method_8587(e, e.method_5829())) continue;
            double y = e.method_23318();
            // Tries up to 10 blocks higher and uses the first offset that passes, snapped to a
            // whole block. If none passes, the entity is moved to its own height, which leaves it
            // in place.
            for (int i = 1; i <= 10; i++)
                if (w.method_8587(e, e.method_5829().method_989(0, i, 0))) { y = Math.floor(e.method_23318()) + i; break; }
            if (e instanceof class_3222 pl) {
                pl.field_13987.method_14363(pl.method_23317(), y, pl.method_23321(), pl.method_36454(), pl.method_36455());
                var pin = pins.get(pl.method_5667());
                // Raising the pin's y keeps hold from pulling the player back down into the new
                // blocks.
                if (pin != null) pin[1] = y; // 留め位置も上げる（足止めと戦わない）
            } else e.method_5859(e.method_23317(), y, e.method_23321());
            e.field_6017 = 0;
        }
    }

    // ─── 移動

    /** 曲線移動を 1 tick 進める。 */
    void pathStep(MinecraftServer server, Playing c, int t) {
        var p = c.path;
        var b = boss(server);
        if (b == null || p == null) return;
        // Progress since the path started, in units of len, clamped to 0..1 before easing.
        double u = (t - p.t0()) / (double) p.len();
        // ease-out
        double s = 1 - Math.pow(1 - class_3532.method_15350(u, 0, 1), 2.2);
        double x = s * (p.pts().size() - 1);
        // The segment index is capped at size-2, so s=1 lands exactly on the last point instead of
        // indexing past it.
        int i = Math.min(p.pts().size() - 2, (int) Math.floor(x));
        var q = p.pts().get(i).method_35590(p.pts().get(i + 1), x - i);
        b.method_5808(q.field_1352, q.field_1351, q.field_1350, p.yaw(), 0);
        face(b, p.yaw());
        b.method_18799(class_243.field_1353);
        // The path clears itself at the end; finish snaps the boss to the end only if it has not
        // got there yet.
        if (s >= 1) c.path = null;
    }

    // ─── 音

    void sound(MinecraftServer server, class_3218 w, CineData.Snd s) {
        // Unknown sound ids are skipped silently.
        class_3414 sound = class_7923.field_41172.method_10223(s.id());
        if (sound == null) return;
        // 既定はアリーナの真ん中で鳴らす
        class_243 at = arena.center;
        // "boss" plays at the boss, or at the arena center when no boss is found. Any unrecognized
        // location also uses the center.
        if (s.at().equals("boss")) {
            var b = boss(server);
            if (b != null) at = b.method_19538();
        } else if (s.at().equals("listener")) {
            // 各プレイヤーの位置で、その人にだけ鳴らす
            for (var p : Missions.online(server, m)) {
                if (p.method_51469() != w) continue;
                p.field_13987.method_14364(new class_2767(
                        class_7923.field_41172.method_47983(sound),
                        class_3419.field_15256,
                        p.method_23317(), p.method_23318(), p.method_23321(), s.vol(), s.pitch(), w.field_9229.method_43055()));
            }
            return;
        }
        w.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                sound, class_3419.field_15251, s.vol(), s.pitch());
    }

    // ─── ボス別の技

    void castGeto(class_3218 w, GetoBoss g, String mv, JsonObject o) {
        switch (mv) {
            case "release" -> {
                // "count" defaults to 3 and "radius" to 3.5. The number actually released is
                // logged. Unknown move names do nothing.
                int n = g.releaseMany(o.has("count") ? o.get("count").getAsInt() : 3,
                        o.has("radius") ? o.get("radius").getAsFloat() : 3.5f);
                log.add("release " + n);
            }
            case "uzumaki" -> Techniques.input(g, Technique.Slot.SKILL_4, true, false);
            case "command" -> Techniques.input(g, Technique.Slot.SKILL_2, true, false);
        }
    }

    /** ランプの点灯を切り替える。 */
    void lamps(class_3218 w, String group, boolean on) {
        // Logs how many lamps MissionArena reports it changed.
        int n = MissionArena.setLamps(w, m, group, on);
        log.add("lamps " + group + " " + on + " " + n);
    }

    /** 倒れた位置に一番近い席へ座らせる（席が無ければその場で）。 */
    void sitDown(GetoBoss g) {
        // Measures from the death position when known, otherwise from the boss's current position.
        var from = deathPos != null ? deathPos : g.method_19538();
        MajorArena.Sit sit = null;
        double best = Double.MAX_VALUE;
        // Picks the seat with the smallest method_1025 value from that point.
        for (var s : arena.sits) { double d = s.at().method_1025(from); if (d < best) { best = d; sit = s; } }
        // Without seats the boss sits where it is, deathPos stays unchanged, and no packet is
        // sent.
        if (sit == null) { g.sitAt(from, g.method_43078()); return; }
        g.sitAt(sit.at(), sit.yaw());
        // 以後の再送も席を指すように更新する
        deathPos = sit.at(); deathYaw = sit.yaw();
        var pl = sit.at(); float yaw = sit.yaw();
        if (g.method_5682() != null) for (var p : Missions.online(g.method_5682(), m))
            CineNet.send(p, CineNet.ARENA,
                    b -> { b.writeByte(16); b.method_10804(g.method_5628());
                        CineNet.points(b, List.of(pl)); b.writeFloat(yaw); });
    }

    /** 置換セルから吸い込み先へ向かう演出を送る。 */
    void suck(class_3218 w, JsonObject o) {
        // Defaults are the "peel" swap and the "vortex" point.
        var pat = arena.swaps.get(o.has("swap") ? o.get("swap").getAsString() : "peel");
        var pt = arena.point(o.has("to") ? o.get("to").getAsString() : "vortex");
        var b = boss(w.method_8503());
        // If the point is missing, the target is 3.2 above the boss, or 8 above the arena center
        // without a boss.
        if (pt == null) pt = b != null ? b.method_19538().method_1031(0, 3.2, 0) : arena.center.method_1031(0, 8, 0);
        if (pat == null || pat.isEmpty()) return;
        // セルを間引いて送る
        var list = new ArrayList<class_243>();
        list.add(pt); // 先頭＝吸い込み先
        int SAMPLES = 160; // 送る点の目安数
        // Thins the cells to about 160 points: 500 cells give step 3 and 167 points; 100 cells
        // give step 1 and all 100. The target is always sent first.
        int step = Math.max(1, pat.size() / SAMPLES);
        for (int i = 0; i < pat.size(); i += step) {
            list.add(class_243.method_24953(pat.get(i).pos()));
        }
        burst(w, (byte) 13, list, o.has("strength") ? o.get("strength").getAsFloat() : 1f);
    }

    /**
     * Packet field order must match the client reader exactly. Every count is written before its
     * list.
     */
    void sendStart(MinecraftServer server, class_3222 p, Playing c) {
        var b = boss(server);
        int id = b == null ? -1 : b.method_5628();
        // ボスが居なければ倒れた位置（それも無ければアリーナの中心）
        var pos = b != null ? b.method_19538() : (deathPos != null ? deathPos : arena.center);
        float yaw = b != null ? b.method_43078() : deathYaw;
        var cine = c.c;
        // The current tick is sent so clients joining late start at the right point.
        int t = c.t;
        CineNet.send(p, CineNet.START, buf -> {
            buf.method_10804(c.seq);
            buf.method_10814(cine.name());
            buf.method_10804(cine.ticks());
            buf.method_10804(t);
            buf.writeBoolean(cine.freeze());
            buf.method_10804(cine.returnAt());
            buf.method_10804(id);
            buf.writeDouble(pos.field_1352).writeDouble(pos.field_1351).writeDouble(pos.field_1350);
            buf.writeFloat(yaw);
            // ret（戻しショット）は送らない
            var shots = new ArrayList<CineData.Shot>();
            for (var s : cine.shots()) if (!s.ret()) shots.add(s);
            buf.method_10804(shots.size());
            for (var s : shots) {
                buf.method_10804(s.t());
                // 視点：ボス相対の指定があればそれ、無ければカメラ（無ければ中心の上）
                var cam = s.cam().isEmpty() ? null : arena.cams.get(s.cam());
                // A boss-relative offset (byte 1, three floats) takes priority over any camera.
                if (s.boss() != null) {
                    buf.writeByte(1);
                    buf.writeFloat((float) s.boss()[0]).writeFloat((float) s.boss()[1]).writeFloat((float) s.boss()[2]);
                } else {
                    var eye = cam != null ? cam.eye() : arena.center.method_1031(0, 6, 8);
                    buf.writeByte(0);
                    buf.writeDouble(eye.field_1352).writeDouble(eye.field_1351).writeDouble(eye.field_1350);
                }
                String look = s.look();
                // Named targets are sent as codes 1–4. Anything else is an absolute point (byte
                // 0): "cam:NAME" uses that camera's look, otherwise the shot's own camera,
                // otherwise 2 above the center.
                if (look.equals("boss_eye")) buf.writeByte(1);
                else if (look.equals("boss")) buf.writeByte(2);
                else if (look.equals("meteor")) buf.writeByte(3);
                else if (look.equals("boss_up")) buf.writeByte(4);
                else {
                    var lam = look.startsWith("cam:") ? arena.cams.get(look.substring(4)) : cam;
                    var lk = lam != null ? lam.look() : arena.center.method_1031(0, 2, 0);
                    buf.writeByte(0);
                    buf.writeDouble(lk.field_1352).writeDouble(lk.field_1351).writeDouble(lk.field_1350);
                }
                buf.writeFloat((float) s.fov());
                buf.writeBoolean(s.cut());
            }
            buf.method_10804(cine.slows().size());
            for (var s : cine.slows()) {
                buf.method_10804(s.t());
                buf.method_10804(s.len());
                buf.writeFloat(s.rate());
            }
            // 字幕
            buf.method_10804(cine.subs().size());
            for (var s : cine.subs()) {
                buf.method_10804(s.t());
                buf.method_10814(s.key());
                buf.method_10804(s.len());
                buf.method_10814(s.voice());
            }
        });
    }

    /** アリーナの状態（空・炎・焼け跡・水たまり）を送る。only が null なら部屋の全員へ。 */
    void sendState(MinecraftServer server, @Nullable class_3222 only) {
        // Burnt and flooded points are computed once and the same lists go to every recipient.
        var burnt = stage.burntSteam(m.plot);
        var fires = arena.fires;
        var sky = this.sky;
        var puddles = stage.floodedPuddles(m.plot);
        for (var p : (only != null ? List.of(only) : Missions.online(server, m)))
            CineNet.send(p, CineNet.ARENA, b -> {
                b.writeByte(0); b.method_10814(sky);
                CineNet.points(b, fires);
                CineNet.points(b, burnt);
                b.method_10804(m.plot.slot);
                CineNet.points(b, puddles);
            });
        // Gimmick-specific state follows, sent to the same recipients.
        gim.sendState(server, only);
    }

    /** 字幕を部屋の全員へ送る。 */
    void line(MinecraftServer server, String key, int len, String voice) {
        // Counts each call once, however many players receive it.
        lines++;
        for (var p : Missions.online(server, m))
            CineNet.send(p, CineNet.LINE,
                    b -> { b.method_10814(key); b.method_10804(len); b.method_10814(voice); });
    }

    /** 地面の点を部屋の全員へ送る。 */
    void groundState(MinecraftServer server, List<class_243> cells) {
        for (var p : Missions.online(server, m))
            CineNet.send(p, CineNet.ARENA,
                    b -> { b.writeByte(4); CineNet.points(b, cells); });
    }

    /** 効果を一発（同じワールドの部屋の全員に）。 */
    void burst(class_3218 w, byte kind, List<class_243> pts, float k) {
        // Like every sender here, it reaches only players in the given world.
        for (var p : Missions.online(w.method_8503(), m))
            if (p.method_51469() == w)
                CineNet.send(p, CineNet.ARENA,
                        b -> { b.writeByte(kind); CineNet.points(b, pts); b.writeFloat(k); });
    }

    // ─── 小物

    /** このボスの HP を演出が管理するか（支配されたボスは除く）。 */
    boolean governs(class_1309 b) {
        // Only the mission's objective is governed, and not while method owned() reports it as
        // owned.
        return b.method_5667().equals(m.objective) && !(b instanceof MajorBoss mb && mb.owned());
    }

    @Nullable
    class_1309 boss(MinecraftServer server) {
        // Without an objective UUID there is no boss.
        if (m.objective == null) return null;
        // Looks in the plot world first, then the domain world, so a boss pulled into a domain is
        // still found.
        for (var w : new class_3218[] {server.method_3847(Plots.WORLD), server.method_3847(DomainManager.WORLD)}) {
            if (w == null) continue;
            var e = w.method_14190(m.objective);
            if (e instanceof class_1309 b) return b;
        }
        return null;
    }

    /** entrance の始動者（居なければ一番近いプレイヤー）の方への yaw。誰も居なければ 0。 */
    float faceYaw(MinecraftServer server, class_243 from) {
        // Prefers the entrance trigger player if online and in the plot world; otherwise the
        // nearest online room member in that world.
        class_3222 best = trigger == null ? null : server.method_3760().method_14602(trigger);
        if (best == null || best.method_37908().method_27983() != Plots.WORLD) {
            double d = Double.MAX_VALUE;
            for (var p : Missions.online(server, m)) {
                if (p.method_37908().method_27983() != Plots.WORLD) continue;
                if (p.method_5707(from) < d) { d = p.method_5707(from); best = p; }
            }
        }
        if (best == null) return 0;
        // Same atan2(-dx, dz) formula as boss_path. A player due +x of the point gives -90
        // degrees.
        return (float) Math.toDegrees(Math.atan2(-(best.method_23317() - from.field_1352), best.method_23321() - from.field_1350));
    }

    /** ボディと頭を同じ向きに。 */
    static void face(class_1309 b, float yaw) {
        // Writes the yaw through three setters and three fields so that every stored rotation
        // agrees.
        b.method_36456(yaw);
        b.method_5847(yaw);
        b.method_5636(yaw);
        b.field_5982 = yaw;
        b.field_6220 = yaw;
        b.field_6259 = yaw;
    }

    /** 未消化フェーズのしきい値をまたぐダメージを、しきい値で止める。 */
    float clamp(class_1309 b, float from, float to) {
        MinecraftServer server = b.method_5682();
        // No clamping without a server, during domain fights, or when MissionTasks reports
        // "cinethr".
        if (server == null || inDomain(server, b) || MissionTasks.broken("cinethr")) return to;
        float max = Math.max(1.0F, b.method_6063());
        // Returns the first unfinished phase threshold, by index, that the damage would cross.
        // Example: max HP 200 and a threshold of 0.5 give f=100; a hit from 120 to 90 returns 100
        // and counts a clamp hit, and tick then sees ratio 0.5 and starts that phase.
        for (int i = 0; i < table.phases().size(); i++) {
            if ((phasesDone & (1 << i)) != 0) continue;
            float f = table.phases().get(i).hp() * max;
            // The 0.001 margin keeps HP already sitting at a threshold from being clamped again.
            if (from > f + 0.001F && to < f) {
                clampHits++;
                return f;
            }
        }
        return to;
    }

    boolean actorCasting(class_1297 e) {
        var c = cur;
        // True only for the objective, during a cine that issued boss_cast, and before its hold
        // limit.
        return c != null && c.actorCast && c.t < c.actorCastUntil && e.method_5667().equals(m.objective);
    }

    // ─── 状態

    public String playing() { return cur == null ? "" : cur.c.name(); }

    /** 再生中の tick（無ければ -1）。 */
    public int playingTick() { return cur == null ? -1 : cur.t; }
    /**
     * Bit i set means phase i is finished, whether it played or was applied silently.
     */
    public int phasesDone() { return phasesDone; }
    public boolean entranceDone() { return entranceDone; }

    public FireArena fire() { return fire; }
    @Nullable public TideArena tide() { return tide; }
    @Nullable public ParadeArena parade() { return parade; }
    @Nullable public EstateArena estate() { return estate; }

    public MajorArena arena() { return arena; }

    /** 全部消す。 */
    public static void clearAll() { BY_MISSION.clear(); ArenaPause.SLOTS.clear(); STARTED.clear(); }

    /** {@link BossCurse} に渡すフェーズの門。 */
    static final BossCurse.PhaseGate GATE = new BossCurse.PhaseGate() {
        @Override public boolean governs(class_1309 b) {
            // Only bosses whose mission has a registered controller are governed.
            var c = forBoss(b);
            return c != null && c.governs(b);
        }
        @Override public float clamp(class_1309 b, float before, float now) {
            var c = forBoss(b);
            // 終焉の後は止めない
            return c == null || !c.governs(b) || c.endingStarted ? now : c.clamp(b, before, now);
        }
        // Freezing relies only on ArenaPause, not on this controller.
        @Override public boolean frozen(class_1309 b) { return ArenaPause.paused(b); }
    };

    @Nullable
    static BossCine forBoss(class_1309 b) {
        // Only MajorBoss instances carry a mission id. Other entities never map to a controller.
        UUID mid = b instanceof MajorBoss mb ? mb.mission() : null;
        return mid == null ? null : BY_MISSION.get(mid);
    }
}
