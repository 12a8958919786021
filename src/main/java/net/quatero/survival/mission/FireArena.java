/*
 * Runs the fire arena's stage effects on each boss tick. Wet hydrants cool nearby vents, douse
 * burning creatures near them and discard vents still cracking, while a countdown erupts vents
 * chosen near players. Flame casters damage hydrants in their cone, light the ground where the
 * flame lands, and cut car blocks after three hits. Facade blocks are removed in small batches,
 * and queued meteor impacts later scorch the ground and ring it with fire. The ground-fire ledger
 * maps packed foot cells to expiry ticks on the age clock; it is pruned and doused every 5 ticks,
 * spreads every 30, burns players every 10, and is resent whole when groundDirty is set.
 */
package net.quatero.survival.mission;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.quatero.Quatero;
import net.quatero.survival.boss.Jogo;
import net.quatero.technique.jogo.JogoModule;
import net.quatero.technique.jogo.VentEntity;
import net.quatero.technique.jogo.VolcanoSounds;
import net.quatero.technique.jogo.VolcanoTechnique;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 炎のアリーナの舞台ギミック：消火栓、火口の噴火、業火による車の焼き切り、石壁の焼き崩し、
 * 流星の着弾跡、そして地面の火事場。
 */
public final class FireArena implements ArenaGimmick {

    /**
     * Shared cine context that supplies the arena layout (vents, hydrants, cars, facades) and the
     * mission plot used by every step here.
     */
    final BossCine cine;
    /**
     * Ticks between eruptions; ventTimer is reset to this each time it runs out.
     */
    int every = 240;
    /**
     * Upper bound on vents erupted per eruption; the candidate pool is twice this.
     */
    int active = 3;
    /**
     * Turned on or off only through set with id "facades"; tick burns facades only while it is
     * true.
     */
    boolean facadeBurn;
    /**
     * Counts down once per tick, so the first eruption comes 160 ticks in unless set or forceVents
     * shortens it.
     */
    int ventTimer = 160;
    /** 石壁を焼き崩せる残りマス数 */
    int facadeLeft = 600;
    /**
     * Incremented at the start of each tick; it schedules the 4/5/10/30-tick work and is the clock
     * that ground expiry times are measured against.
     */
    int age;

    /** 冷え固まった火口（噴火の対象から外れる） */
    final boolean[] cooled;
    /** 焼き切りで当たった回数（3 回で切り取る） */
    final Map<Long, Integer> heat = new HashMap<>();
    /**
     * Null until the first burnFacade call builds it; after that it is only consumed, never
     * rebuilt.
     */
    @Nullable List<class_2338> facadeCells;
    /**
     * Set before any lookup, so placement is tried once even when every spawn fails.
     */
    boolean hydrantsPlaced;
    /** 着弾待ちの流星跡（焼く時刻・中心・半径） */
    final List<Object[]> craters = new ArrayList<>();

    /** 統計 */
    public int erupted, cooledVents, meltedCells, facadeBurnt, extinguished, scorched;

    /**
     * 地面の火事場台帳——足元マス → 消える時刻（{@link #age} 基準）。
     * <p>
     * {@link #ventsSeen} は既に火を付け終えた火口を覚えておき、同じ個体で二度付けないようにする。
     */
    final Map<Long, Integer> ground = new HashMap<>();
    /**
     * Holds entity ids (method_5628) of erupting vents that have already lit the ground.
     */
    final Set<Integer> ventsSeen = new HashSet<>();
    /** 台帳が変わったら全員に地面火を再送する */
    boolean groundDirty;
    /** 水が残っている消火栓（{@link #tick} が 5 ティック毎に刷新する） */
    List<Hydrant> wetNow = List.of();

    /** 消火栓の水が効く半径 */
    public static final double SAFE_R = 6.0;
    /** 業火の着弾点から焼き切りが届く半径 */
    public static final double COLUMN_R = 2.6;

    /**
     * Counters for cells newly lit, cells put out by hydrant water, and burn stacks applied to
     * players.
     */
    public int groundLit, groundOut, groundBurns;

    /**
     * 45 with no phases done, 80 after one, 115 after two or more.
     */
    int groundCap() { return 45 + 35 * Math.min(2, cine.phasesDone()); }
    /**
     * Fire lifetime in ticks: 700, 1000, then 1300 from two phases on.
     */
    int groundLife() { return 700 + 300 * Math.min(2, cine.phasesDone()); }
    /** 地面の火の数 */
    public int groundCount() { return ground.size(); }

    /** {@code p} から {@code r} マス以内で一番近い地面の火のマス（無ければ null） */
    @Nullable public class_2338 cellNear(class_243 p, double r) {
        class_2338 best = null;
        // Squared distances avoid a square root; starting at r*r means no cell beyond r is chosen,
        // and because of <= a later cell at equal distance replaces an earlier one.
        double bd = r * r;
        for (long k : ground.keySet()) {
            var c = class_2338.method_10092(k);
            double d = class_243.method_24955(c).method_1025(p);
            if (d <= bd) { bd = d; best = c; }
        }
        return best;
    }

    /**
     * Exact lookup on the packed key, so the caller must pass a foot cell as feet() produces it,
     * not a raw position.
     */
    public boolean burning(class_2338 feet) { return ground.containsKey(feet.method_10063()); }

    FireArena(BossCine cine) {
        this.cine = cine;
        // cooled[i] is paired with vents.get(i) everywhere, so the vent list must keep its size
        // and order after construction.
        this.cooled = new boolean[cine.arena.vents.size()];
    }

    @Override public void set(class_3218 w, JsonObject args) {
        // A missing id becomes an empty string, which matches neither branch, so the call does
        // nothing.
        String what = args.has("id") ? args.get("id").getAsString() : "";
        JsonObject k = args.has("set") ? args.getAsJsonObject("set") : new JsonObject();
        if (what.equals("vents")) {
            if (k.has("active")) active = k.get("active").getAsInt();
            if (k.has("every")) every = k.get("every").getAsInt();
            if (k.has("reopen") && k.get("reopen").getAsBoolean()) reopen(w);
            // Can only shorten the current countdown: with every 240 and ventTimer 160 it becomes
            // min(160, 120) = 120; with every 60 it becomes max(40, 30) = 40.
            this.ventTimer = Math.min(this.ventTimer, Math.max(40, every / 2));
        } else if (what.equals("facades")) {
            facadeBurn = k.has("on") && k.get("on").getAsBoolean();
        }
    }

    /** 噴火パラメータを直接固め、次のティックで噴かせる */
    public void forceVents(int active, int every) {
        this.active = active;
        // A floor of 1 keeps the timer reset in tick positive.
        this.every = Math.max(1, every);
        // tick pre-decrements to 0, so the eruption happens on the very next tick.
        this.ventTimer = 1;
    }

    @Override public void onCineStart(class_3218 w) {
        // The predicate accepts every vent in the plot area, whatever its owner or phase.
        for (VentEntity v : w.method_8390(VentEntity.class, cine.m.plot.area(), e -> true)) {
            v.method_31472();
        }
    }

    @Override public void props(class_3218 w) {
        ensureHydrants(w);
    }

    /** 消火栓を配置（一度だけ。既に居ればそのまま使う） */
    void ensureHydrants(class_3218 w) {
        if (hydrantsPlaced) return;
        hydrantsPlaced = true;
        // If this mission already has hydrants in the plot, they are reused and none are spawned.
        if (!w.method_8390(Hydrant.class, cine.m.plot.area(),
                h -> cine.m.id.equals(h.mission)).isEmpty()) return;
        for (var pos : cine.arena.hydrants) {
            Hydrant h = MissionEntities.HYDRANT.method_5883(w);
            // The factory may return null; that position is skipped and not retried.
            if (h == null) continue;
            // Centred on the block in x and z, standing at the block's own y.
            h.method_5808(pos.method_10263() + 0.5, pos.method_10264(),
                    pos.method_10260() + 0.5, 0, 0);
            // The mission tag is what hydrants() and the reuse check above filter on.
            h.mission = cine.m.id;
            w.method_8649(h);
        }
        Quatero.LOG.info("{}：消火栓 {} を立てた", cine.m, cine.arena.hydrants.size());
    }

    /**
     * A fresh world query on each call; melt calls it once per flame caster.
     */
    List<Hydrant> hydrants(class_3218 w) {
        return w.method_8390(Hydrant.class, cine.m.plot.area(),
            h -> cine.m.id.equals(h.mission));
    }

    @Override public void tick(MinecraftServer server, class_3218 world, class_1309 boss) {
        age++;
        // Covers the case where props was never called before ticking began.
        if (!hydrantsPlaced) ensureHydrants(world);
        // 消火栓の判定は 5 ティック毎
        List<Hydrant> hs = age % 5 == 0 ? hydrants(world) : List.of();
        if (age % 5 == 0) { // 水の残っている消火栓を記録
            List<Hydrant> wet = new ArrayList<>();
            for (Hydrant h : hs) if (h.water() > 0) wet.add(h);
            wetNow = wet;
        }
        for (Hydrant h : hs) {
            if (h.water() <= 0) continue;
            for (int i = 0; i < cooled.length; i++) {
                class_2338 vent = cine.arena.vents.get(i);
                // Compares squared distance against 6.2 blocks; cooling is suppressed entirely
                // while MissionTasks reports "hydrant" broken.
                if (!cooled[i] && h.method_19538().method_1025(class_243.method_24955(vent))
                    <= 6.2 * 6.2
                    && !MissionTasks.broken("hydrant")) {
                    cool(world, i);
                }
            }
            // A box from the hydrant's position widened 4 blocks in x and z and extended 7 up;
            // matching non-hydrant creatures inside are doused and counted.
            class_238 box = new class_238(h.method_19538(), h.method_19538())
                    .method_1009(4.0, 0, 4.0).method_1012(0, 7.0, 0);
            for (class_1309 e : world.method_8390(class_1309.class, box, x -> x.method_5809()
                    && !(x instanceof Hydrant))) {
                e.method_5646();
                extinguished++;
            }
            // Only vents still in CRACK near a wet hydrant are discarded. Vents in any other
            // phase are left alone.
            for (VentEntity s : world.method_8390(VentEntity.class, h.method_5829().method_1009(6.2, 3, 6.2),
                    v -> v.phase() == VentEntity.CRACK)) s.method_31472();
        }

        // Runs before the eruption, so vents spawned this tick are first seen by the ground scan
        // on a later fifth tick.
        groundTick(server, world);
        // After the reset the timer counts down the full interval again, even when erupt finds
        // nothing to fire.
        if (--ventTimer <= 0) {
            ventTimer = every;
            erupt(server, world, boss);
        }
        if (age % 4 == 0) melt(world);
        // At most one batch of six cells every 30 ticks, and only while the facadeLeft budget
        // lasts.
        if (facadeBurn && age % 30 == 0 && facadeLeft > 0) burnFacade(world);
        // Walks backwards so remove(i) does not shift entries still to be checked.
        for (int i = craters.size() - 1; i >= 0; i--) {
            Object[] s = craters.get(i);
            // s[0] unboxes the long stored by onMeteor; s[2] likewise unboxes its float.
            if (world.method_8510() >= (long) s[0]) {
                craters.remove(i);
                scorch(world, (class_243) s[1], (float) s[2]);
            }
        }
    }

    // ===== 噴火 =====

    void erupt(MinecraftServer server, class_3218 w, class_1309 boss) {
        // Only players online for this mission, in this world, who pass both state checks can draw
        // eruptions.
        List<class_3222> players = new ArrayList<>();
        for (class_3222 p : Missions.online(server, cine.m)) {
            if (p.method_51469() == w && p.method_5805() && !p.method_7325()) players.add(p);
        }
        // 冷えていない火口をプレイヤーに近い順に並べる
        List<Integer> cand = new ArrayList<>();
        for (int i = 0; i < cooled.length; i++) if (!cooled[i]) cand.add(i);
        // Returns after the timer was already reset, so the next attempt waits a full interval.
        if (cand.isEmpty() || players.isEmpty()) return;
        // Orders vents by distance to the closest eligible player; nearest is recomputed on each
        // comparison.
        cand.sort((a, b) -> Double.compare(nearest(players, cine.arena.vents.get(a)),
            nearest(players, cine.arena.vents.get(b))));
        // 近い方から active*2 本を候補にし、シャッフルして active 本を噴かせる
        List<Integer> pick = new ArrayList<>(cand.subList(0, Math.min(cand.size(), active * 2)));
        // Seeded from game time and mission id, so one mission on one tick always gets the same
        // order.
        Collections.shuffle(pick, new Random(w.method_8510() * 31 + cine.m.id.hashCode()));
        int n = 0;
        for (int i : pick) {
            if (n >= active) break;
            class_2338 v = cine.arena.vents.get(i);
            // Skipped picks do not count toward n, so fewer than active vents may erupt when the
            // picks lie far away.
            if (nearest(players, v) > 34.0) continue; // 34 マス以内の火口だけ
            var s = new VentEntity(w, boss, class_243.method_24955(v),
                new class_243(0, 1, 0), (byte) 0, null, 20, -1);
            s.ambient(true);
            w.method_8649(s);
            erupted++;
            n++;
        }
    }

    /**
     * Plain minimum distance; an empty list would give MAX_VALUE, but erupt returns before calling
     * this with no players.
     */
    static double nearest(List<class_3222> ps, class_2338 v) {
        double d = Double.MAX_VALUE;
        for (class_3222 p : ps) d = Math.min(d, p.method_19538().method_1022(class_243.method_24955(v)));
        return d;
    }

    // ===== 消火栓 =====

    void cool(class_3218 w, int i) {
        // Marking the vent cooled drops it from eruption candidates and from later hydrant checks
        // until reopen clears it.
        cooled[i] = true;
        cooledVents++;
        // Reshapes a 3x3 square centred on this cell: the centre gets one block, corners (dx+dz
        // even) another, edges (dx+dz odd) a third; air cells are left alone and get no puff.
        class_2338 v = cine.arena.vents.get(i).method_10074();
        List<class_243> puff = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                class_2338 c = v.method_10069(dx, 0, dz);
                if (w.method_8320(c).method_26215()) continue;
                w.method_8501(c, (dx == 0 && dz == 0 ? class_2246.field_10540
                    : ((dx + dz) % 2 == 0 ? class_2246.field_22091 : class_2246.field_23151))
                    .method_9564());
                puff.add(class_243.method_24953(c).method_1031(0, 0.7, 0));
            }
        }
        cine.burst(w, (byte) 1, puff, 1.2f);
        w.method_8396(null, v, VolcanoSounds.LAVA_COOL, class_3419.field_15245, 1.4f, 1.1f);
        w.method_8396(null, v, class_3417.field_15102, class_3419.field_15245, 1.0f, 0.8f);
    }

    /** 冷え固まった火口を再び開く */
    void reopen(@org.jetbrains.annotations.Nullable class_3218 w) {
        // Uses the same 3x3 square and parity, the centre counting as even; with a null world only
        // the flags are cleared and blocks stay as they are.
        for (int i = 0; i < cooled.length; i++) if (cooled[i]) {
            cooled[i] = false;
            if (w != null) {
                class_2338 v = cine.arena.vents.get(i).method_10074();
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    class_2338 c = v.method_10069(dx, 0, dz);
                    if (!w.method_8320(c).method_26215())
                        w.method_8501(c, ((dx + dz) % 2 == 0
                            ? class_2246.field_23869 : class_2246.field_29223).method_9564());
                }
            }
        }
    }

    // ===== 業火の焼き切り =====

    void melt(class_3218 w) {
        class_238 box = cine.m.plot.area();
        List<class_2338> cut = new ArrayList<>();
        // Only living casters whose current cast is FLAME are considered.
        for (class_1309 e : w.method_8390(class_1309.class, box, x -> x.method_5805()
                && VolcanoTechnique.cast(x) == VolcanoTechnique.Cast.FLAME)) {
            var t = VolcanoTechnique.peek(e);
            // Acts only while the cast's t lies in 13..52.
            if (t == null || t.t <= 12 || t.t > 52) continue;
            // 業火の円錐に入り、遮られていない消火栓は傷む
            class_243 eye = e.method_33571();
            class_243 dir = class_243.method_1030(t.flamePitch, t.flameYaw);
            float range = JogoModule.CONFIG.flameRange;
            for (Hydrant h : hydrants(w)) {
                if (h.broken() != 0) continue;
                class_243 hp = h.method_19538().method_1031(0, 1.0, 0);
                class_243 d = hp.method_1020(eye);
                // dot is the hydrant's distance along the flame direction; it must lie between 0
                // and range + 0.5.
                double dot = d.method_1026(dir);
                if (dot < 0 || dot > range + 0.5) continue;
                // Sideways distance allowed grows with dot: for a 30-degree half angle at dot 5 it
                // is about 0.577 * 5 + 1 ≈ 3.9 blocks; the 0.4 floor keeps a width near the
                // caster.
                if (d.method_1020(dir.method_1021(dot)).method_1033()
                        > Math.tan(Math.toRadians(JogoModule.CONFIG.flameHalfAngle)) * Math.max(0.4, dot) + 1.0) continue;
                // Skips the hydrant when a block is hit more than 0.25 squared-distance closer to
                // the eye than the hydrant's centre.
                var shield = w.method_17742(new net.minecraft.class_3959(eye, hp,
                    net.minecraft.class_3959.class_3960.field_17558,
                    net.minecraft.class_3959.class_242.field_1348, e));
                if (shield.method_17783() == net.minecraft.class_239.class_240.field_1332
                        && shield.method_17784().method_1025(eye) < hp.method_1025(eye) - 0.25) continue;
                // 2.5 damage per hydrant per caster on each melt pass, i.e. every 4 ticks.
                h.method_5643(w.method_48963().method_48794(), 2.5f);
            }
            // A second ray along the flame's full range; with no block hit nothing is lit or cut
            // for this caster.
            class_3965 hit = w.method_17742(new net.minecraft.class_3959(eye,
                eye.method_1019(dir.method_1021(range)),
                net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348, e));
            if (hit.method_17783() != class_239.class_240.field_1332) continue;
            class_243 at = hit.method_17784();
            // 上面に当たったか、当たったマスの上が空いていれば地面に火を付ける
            if (hit.method_17780() == net.minecraft.class_2350.field_11036
                    || w.method_8320(hit.method_17777().method_10084()).method_26215()) {
                ignite(w, at.method_1031(0, 0.6, 0), 1.2);
            }
            class_3341 car = null;
            // Car boxes are widened by 1 for this test; when several match, the last one wins.
            for (class_3341 b : cine.arena.cars) if (b.method_35410(1).method_14662(class_2338.method_49638(at))) car = b;
            if (car == null) continue; // 焼き切れるのは車だけ
            int r = 2;
            class_2338 o = class_2338.method_49638(at);
            for (var c : class_2338.method_10097(o.method_10069(-r, -r, -r), o.method_10069(r, r, r))) {
                // Eligible cells lie within a 5x5x5 cube of the hit and within COLUMN_R of it,
                // inside the unwidened car box, non-air and not kept by the plot.
                if (car.method_14662(c) && !w.method_8320(c).method_26215()
                        && !cine.m.plot.keepAt(c)
                        && !(c.method_40081(at.field_1352, at.field_1351, at.field_1350) > COLUMN_R * COLUMN_R)) {
                    long key = c.method_10063();
                    // Each pass adds one hit per eligible cell; on the third hit the cell is
                    // queued, so a cell needs at least three passes, twelve ticks apart, when one
                    // caster is at work.
                    if (heat.merge(key, 1, Integer::sum) >= 3) {
                        cut.add(c.method_10062());
                    }
                }
            }
        }
        if (cut.isEmpty()) return;
        meltedCells += MissionArena.cut(w.method_8503(), w, cut, 6);
        // 焼き終わったマスの記録は外す
        for (var c : cut) heat.remove(c.method_10063());
    }

    // ===== 石壁 =====

    void burnFacade(class_3218 w) {
        // Built once from the facade boxes, skipping kept cells, air and one block type.
        if (facadeCells == null) {
            facadeCells = new ArrayList<>();
            for (var b : cine.arena.facades) {
                for (class_2338 c : class_2338.method_10094(b.method_35415(), b.method_35416(),
                        b.method_35417(), b.method_35418(), b.method_35419(), b.method_35420())) {
                    if (cine.m.plot.keepAt(c)) continue;
                    var s = w.method_8320(c);
                    if (s.method_26215() || s.method_27852(class_2246.field_31037)) continue;
                    facadeCells.add(c.method_10062());
                }
            }
            // Shuffled with a seed from the mission id, then stable-sorted by y/4, giving random
            // order inside each four-layer band with lower bands first.
            Collections.shuffle(facadeCells, new Random(cine.m.id.getLeastSignificantBits()));
            facadeCells.sort((a, b) -> Integer.compare(a.method_10264() / 4, b.method_10264() / 4));
        }
        List<class_2338> cut = new ArrayList<>();
        while (cut.size() < 6 && !facadeCells.isEmpty() && facadeLeft > 0) {
            class_2338 c = facadeCells.remove(
                facadeCells.size() > 40 ? w.field_9229.method_43048(40) : 0); // 下階層を贔屓めにしつつ散らす
            // Cells already gone are dropped without using up the budget.
            if (w.method_8320(c).method_26215()) continue;
            cut.add(c);
            facadeLeft--;
        }
        if (cut.isEmpty()) return;
        facadeBurnt += MissionArena.cut(w.method_8503(), w, cut, 6);
        List<class_243> puff = new ArrayList<>();
        for (var c : cut) puff.add(class_243.method_24953(c));
        cine.burst(w, (byte) 2, puff, 1.0f);
    }

    // ===== 地面の火事場 =====

    @Nullable class_2338 feet(class_243 p) {
        var walk = cine.m.plot.walk;
        if (walk == null) return null;
        class_2338 c = class_2338.method_49638(p);
        // Checks the same cell, then one up, one down, two up, two down, so the nearest walkable
        // cell wins and up is preferred on a tie.
        for (int dy : new int[] {0, 1, -1, 2, -2}) {
            var f = c.method_10086(dy);
            if (walk.contains(f)) return f;
        }
        return null;
    }

    /** 水の残っている消火栓から {@link #SAFE_R} 以内か */
    boolean safe(class_2338 fx) {
        // Reads the wetNow snapshot, which can lag up to four ticks unless refreshWet is called.
        for (Hydrant h : wetNow) {
            if (h.method_5707(class_243.method_24955(fx)) <= SAFE_R * SAFE_R) return true;
        }
        return false;
    }

    /** {@code at} から半径 {@code r} の足元に火を付ける（既に燃えているマスはそのまま）。
     *  戻り値は新たに付いた数。台帳が上限に達したらそこで打ち切る */
    public int ignite(class_3218 w, class_243 at, double r) {
        int n = 0;
        // Disc test with a small slack: r 1.2 gives 5 cells, r 1.8 gives 9, and r 0.4 or 0.8 gives
        // only the centre.
        int ri = (int) Math.ceil(r);
        for (int dx = -ri; dx <= ri; dx++) for (int dz = -ri; dz <= ri; dz++) {
            if (dx * dx + dz * dz > r * r + 0.01) continue;
            // The cap is checked before each cell, so lighting stops partway once the ledger is
            // full.
            if (ground.size() >= groundCap()) return n;
            class_2338 f = feet(at.method_1031(dx, 0, dz));
            if (f == null || safe(f)) continue;
            // putIfAbsent keeps the existing expiry, so relighting a burning cell neither extends
            // it nor counts; offsets that map to the same foot cell count once.
            if (ground.putIfAbsent(f.method_10063(), age + groundLife()) == null) {
                n++;
                groundLit++;
                groundDirty = true;
            }
        }
        return n;
    }

    /** 水の残っている消火栓を取り直す */
    public void refreshWet(class_3218 w) {
        // Same filter as the fifth-tick refresh in tick, for callers that need it up to date at
        // once.
        List<Hydrant> wet = new ArrayList<>();
        for (Hydrant h : hydrants(w)) if (h.water() > 0) wet.add(h);
        wetNow = wet;
    }

    void groundTick(MinecraftServer server, class_3218 w) {
        if (age % 5 == 0) {
            // 噴いている火口の周りに火を付ける（各個体一度だけ）
            for (VentEntity v : w.method_8390(VentEntity.class, cine.m.plot.area(),
                    x -> x.phase() == VentEntity.ERUPT)) {
                // An id already seen is skipped. Once the set passes 512 it is cleared, so a vent
                // still in ERUPT can then ignite again.
                if (!ventsSeen.add(v.method_5628())) continue;
                // Mode 1 vents light radius 1.2 at the vent and again at their aim point; others
                // light 1.8 at the vent only.
                double rad = (v.mode() == 1) ? 1.2 : 1.8;
                ignite(w, v.method_19538(), rad);
                if (v.mode() == 1 && v.aim() != null) ignite(w, v.aim(), 1.2);
            }
            if (ventsSeen.size() > 512) ventsSeen.clear();
            int before = ground.size();
            // Drops fires whose expiry tick has been reached.
            ground.values().removeIf(t -> t <= age);
            // 濡れた範囲の火は消える
            if (!wetNow.isEmpty() && !MissionTasks.broken("groundwater")) {
                int b = ground.size();
                ground.keySet().removeIf(k -> safe(class_2338.method_10092(k)));
                groundOut += b - ground.size();
            }
            // before is taken prior to expiry and dousing, so any removal marks the ledger for
            // resending.
            if (ground.size() != before) groundDirty = true;
        }
        if (age % 30 == 0 && !ground.isEmpty()) {
            // 延焼（フェーズが進むほど起きやすい）
            double pSpread = 0.05 + 0.035 * Math.min(2, cine.phasesDone());
            // Iterates a copy because ignite adds keys to ground; each spread lights at most the
            // single cell one random horizontal step away, subject to the cap and to water.
            for (long k : new ArrayList<>(ground.keySet())) {
                if (w.field_9229.method_43058() > pSpread) continue;
                ignite(w, class_243.method_24955(class_2338.method_10092(k)
                    .method_10093(class_2350.class_2353.field_11062.method_10183(w.field_9229)))
                    .method_1031(0, 0.1, 0), 0.4);
            }
        }
        if (age % 10 == 0 && !ground.isEmpty()) {
            // Players in creative-like state (method_7337) are left out here on top of the
            // eruption filter.
            for (class_3222 p : Missions.online(server, cine.m)) {
                if (p.method_51469() == w && p.method_5805() && !p.method_7325()
                        && !p.method_7337() && onFire(p)) burnStack(p);
            }
        }
        // 台帳が変わったら全体を送り直す
        if (groundDirty && age % 10 == 0) {
            groundDirty = false;
            List<class_243> live = new ArrayList<>(ground.size());
            for (long k : ground.keySet()) live.add(class_243.method_24955(class_2338.method_10092(k)));
            cine.groundState(server, live);
        }
    }

    /** 燃焼時間を 30 足す（上限 240） */
    public void burnStack(class_1309 e) {
        // A negative value counts as 0: 225 becomes 240, and -20 becomes 30.
        e.method_20803(Math.min(Math.max(e.method_20802(), 0) + 30, 240));
        groundBurns++;
    }

    public boolean onFire(class_1309 e) {
        // An entity off the ground and more than 0.2 above a whole block height is not burned.
        if (!e.method_24828() && e.method_23318() - Math.floor(e.method_23318()) > 0.2) return false;
        // Samples four points 0.3 out on each diagonal, just above the feet, and matches exact
        // ledger cells.
        for (double ox : new double[] { -0.3, 0.3 }) for (double oz : new double[] { -0.3, 0.3 }) {
            if (ground.containsKey(class_2338.method_49637(e.method_23317() + ox, e.method_23318() + 0.05,
                    e.method_23321() + oz).method_10063())) return true;
        }
        return false;
    }

    // ===== 流星 =====

    /** 着弾の 30 ティック後に焼く */
    void onMeteor(class_3218 w, class_243 at, float block) {
        // Entry layout read back by tick: due time, impact point, size.
        craters.add(new Object[] { w.method_8510() + 30, at, block });
    }

    /** 半径 0.5*block の地面を焦がし、外周に火を付ける */
    void scorch(class_3218 w, class_243 at, float block) {
        // e.g. block 6 gives R 3, covering a 7x7 square clipped to the disc.
        double R = 0.5 * block;
        int ri = (int) Math.ceil(R);
        int fy = cine.m.plot.groundY;
        List<class_243> puff = new ArrayList<>();
        for (int dx = -ri; dx <= ri; dx++) for (int dz = -ri; dz <= ri; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > R) continue;
            // Always uses the plot's groundY, whatever the impact height.
            class_2338 c = class_2338.method_49637(at.field_1352 + dx, fy, at.field_1350 + dz);
            if (!cine.m.plot.contains(c)) continue;
            if (w.method_8320(c).method_26215()) continue;
            // 上が空いている地面だけ焦がす
            if (w.method_8320(c.method_10084()).method_26215()) {
                // Hashing the packed position picks each cell's block and puff deterministically:
                // inside 0.45 R one cell in four gets the first block, the rest split on one bit,
                // and about one in eight puffs.
                long h = c.method_10063() * 0x9E3779B97F4A7C15L;
                w.method_8501(c, (d < R * 0.45 && (h >>> 40 & 3) == 0 ? class_2246.field_10092.method_9564()
                    : (h >>> 33 & 1) == 0 ? class_2246.field_23869.method_9564()
                    : class_2246.field_22091.method_9564()));
                scorched++;
                if ((h >>> 20 & 7) == 0) puff.add(class_243.method_24953(c).method_1031(0, 0.6, 0));
            }
        }
        if (!puff.isEmpty()) cine.burst(w, (byte) 3, puff, 1.0f);
        // 外周に火を付ける
        for (int i = 0; i < 18; i++) {
            // i*7%5 cycles 0,2,4,1,3, so ring radius factors cycle 0.55, 0.70, 0.85, 0.625, 0.775;
            // each radius 0.8 ignite lights one cell.
            double a = i * Math.PI * 2 / 18, rr = R * (0.55 + 0.3 * (i * 7 % 5) / 4.0);
            ignite(w, new class_243(at.field_1352 + Math.cos(a) * rr, fy + 1,
                at.field_1350 + Math.sin(a) * rr), 0.8);
        }
    }

    void lavaHook() {}

    // ===== 消火栓を狙う =====

    /**
     * 半分の確率で、Jogo から見えて炎の射程内にあり、ターゲットから 8 マス以内の
     * 無傷の消火栓のうちターゲットに一番近いものを選ぶ（無ければ null）。
     */
    @Nullable
    public static class_1309 pickHydrant(Jogo jogo, class_1309 target) {
        if (target == null || MissionTasks.broken("hydtarget")) return null;
        // Returns null whenever the random roll exceeds 0.5.
        if (jogo.method_6051().method_43057() > 0.5f) return null;

        var m = jogo.mission();
        var cine = m == null ? null : BossCine.get(m);
        if (cine == null || cine.fire == null) return null;
        if (!(jogo.method_37908() instanceof class_3218 w)) return null;
        // One block short of the flame range, so a chosen hydrant lies within reach of the melt
        // cone.
        float limit = JogoModule.CONFIG.flameRange - 1.0f;
        Hydrant best = null;
        double bestD = Double.MAX_VALUE;

        for (Hydrant h : cine.fire.hydrants(w)) {
            if (h.broken() != 0) continue;
            // Both distances are squared and compared with squared limits.
            double d = h.method_5858(target);
            double br = h.method_5858(jogo);
            if (d > 8.0 * 8.0 || br > limit * limit) continue;
            // The hydrant must pass Jogo's method_6057 check; among those left, the one closest to
            // the target wins.
            if (!jogo.method_6057(h)) continue;
            if (d < bestD) { bestD = d; best = h; }
        }

        return best;
    }
}
