/*
 * Plans, spawns, scales and tracks the hostile entities of a mission, keeping all bookkeeping on
 * the Mission object. plan turns the spec rows into per-group Pending lists in m.groups.
 * spawnGroup, called directly or from triggers when players come near, moves a group into m.queue,
 * and flush spawns queued rows within the alive cap. spawn and spawnNpc register each entity in
 * m.curses with its point value and record the objective, which the death handlers and
 * replaceObjective keep in sync. patrol, snap and move return stuck entities to walkable cells,
 * freeze toggles them, and dustAll removes them and blocks any unspawned groups.
 */
package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.CurseKind;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.Curses2;
import net.quatero.survival.curse.Daruma;
import net.quatero.survival.curse.EyeLord;
import net.quatero.survival.curse.LandGod;
import net.quatero.survival.curse.TeethPack;
import net.quatero.survival.party.Parties;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 呪霊の出し方・倒し方と編成。
 */
public final class MissionCurses {
    private MissionCurses() {}

    /**
     * Builds the marker name a group's spawn points are stored under, e.g. group 'b' gives
     * "curse:4:b".
     */
    static String markerName(char group) { return "curse:4:" + group; }

    @Nullable
    public static class_1299<? extends CurseEntity> type(String id) {
        // Fixed ids are matched first, so a CurseKind whose key equals one of them is never
        // reached; any other id is looked up by scanning CurseKind keys, and null means the id is
        // unknown.
        return switch (id) {
            case "crawling_eye" -> Curses.CRAWLING_EYE;
            case "eye_lord" -> Curses.EYE_LORD;
            case "teeth_pack" -> Curses.TEETH_PACK;
            case "fly_head" -> Curses.FLY_HEAD;
            case "big_mouth" -> Curses.BIG_MOUTH;
            case "possessed_doll" -> Curses.POSSESSED_DOLL;
            case "spider_legs" -> Curses.SPIDER_LEGS;
            case "perch_tick" -> Curses.PERCH_TICK;
            case "insectoid" -> Curses.INSECTOID;
            case "kuchisake" -> Curses.KUCHISAKE;
            case "land_god" -> Curses.LAND_GOD;
            case "cursed_womb" -> Curses.CURSED_WOMB;
            case "finger_bearer" -> Curses.FINGER_BEARER;
            case "jogo" -> Bosses.JOGO;
            case "dagon" -> Bosses.DAGON;
            default -> {
                for (var k : CurseKind.values())
                    if (k.key.equals(id)) yield k.type();
                yield null;
            }
        };
    }

    /** 目標の人間（NPC）の型。呪霊でなければ null。 */
    @Nullable
    public static class_1299<? extends class_1308> npcType(String id) {
        // Only these two ids count as NPC targets; spawn checks this before the curse table, so an
        // id listed here is always spawned as a person.
        return switch (id) {
            case "geto" -> Bosses.GETO_BOSS;
            case "naoya" -> Bosses.NAOYA_BOSS;
            default -> null;
        };
    }

    /** ボスの出現地点。「boss」マーカーから spec.boss 番目を選ぶ。無ければ区画の中心。 */
    public static class_2338 bossPos(Mission m) {
        // floorMod wraps spec.boss into range, so boss 5 with 3 markers picks index 2 and a
        // negative value still picks a valid marker.
        var pts = m.stage.markers(m.plot, "boss");
        return pts.isEmpty() ? class_2338.method_49638(m.plot.center())
                : pts.get(Math.floorMod(m.spec.boss, pts.size()));
    }

    /** 頭数で野良呪霊の数を増やす乗数。一人か、scale が壊れている時は 1。 */
    public static float partyCurseMul(int n) {
        // Clamping the configured step at 0 keeps the result at 1 or more; e.g. 3 players with
        // step 0.5 give 1 + 0.5 × 2 = 2.0.
        if (n <= 1 || Parties.broken("scale")) return 1.0F;
        float m = Math.max(0.0F, Missions.CONFIG.partyCurseMul);
        return 1.0F + m * (n - 1);
    }

    /** 頭数で目標の最大体力を増やす乗数。一人か、scale が壊れている時は 1。 */
    public static float partyHpMul(int n) {
        if (n <= 1 || Parties.broken("scale")) return 1.0F;
        // Same formula as partyCurseMul but with its own config step, so curse count and target
        // health can scale differently.
        float m = Math.max(0.0F, Missions.CONFIG.partyHpMul);
        return 1.0F + m * (n - 1);
    }

    /**
     * 湧かせる表を作る。目標以外の行は乗数を累計して floor し、余った小数を次の行へ持ち越す
     * （乗数 1.5 なら 1,2,1,2 と交互に増える）。ｃ組はマーカーが無ければボスの周り四点に置く。
     */
    static void plan(Mission m) {
        // Clearing first lets plan be rerun without duplicating rows.
        m.groups.clear();
        class_2338 bp = bossPos(m);
        // Fallback offsets (x, y, z) for group 'c': two blocks east or west and one north or south
        // of the boss point, one block up.
        int[][] c = {{2, 0, 1}, {-2, 0, 1}, {2, 0, -1}, {-2, 0, -1}};
        float mul = partyCurseMul(m.partySize);
        double acc = 0;
        int planned = 0;
        for (var s : m.spec.spawns) {
            // Objective rows, and every row when no multiplier applies, always yield exactly one
            // Pending.
            int n = 1;
            if (!s.objective() && mul > 1.0F) {
                // The 1e-6 keeps float error in the running sum from dropping a whole copy. Trace
                // at 1.5: acc 0→1.5 gives 1−0 = 1, then 1.5→3.0 gives 3−1 = 2, then 3.0→4.5 gives
                // 4−3 = 1.
                double prev = Math.floor(acc + 1e-6);
                acc += mul;
                n = (int) (Math.floor(acc + 1e-6) - prev);
            }
            for (int k = 0; k < n; k++) {
                // Extra copies of a row take the following markers, so copies spread out instead
                // of stacking on one point.
                int slot = s.marker() + k;
                class_2338 pos;
                // Position rules: objective at the boss point, wave groups at the goal, group 'c'
                // at its markers or the offsets above, and other groups at their own markers or
                // else the plot entry.
                if (s.objective()) pos = bp;
                else if (MissionTasks.isWave(s.group())) pos = MissionTasks.goalPos(m);
                else if (s.group() == 'c') {
                    var pts = m.stage.markers(m.plot, markerName('c'));
                    if (!pts.isEmpty()) pos = pts.get(Math.floorMod(slot, pts.size()));
                    else { var o = c[Math.floorMod(slot, c.length)]; pos = bp.method_10069(o[0], o[1], o[2]); }
                } else {
                    var pts = m.stage.markers(m.plot, markerName(s.group()));
                    pos = pts.isEmpty() ? m.entry : pts.get(Math.floorMod(slot, pts.size()));
                }
                m.groups.computeIfAbsent(s.group(), g -> new ArrayList<>()).add(
                        new Mission.Pending(s.type(), s.group(), pos, s.objective(), s.cost(), s.count()));
                // Points are added once per planned copy, so a row copied twice counts its points
                // twice in totalPts.
                if (!s.objective()) planned += s.points();
            }
        }
        // 乗数が掛かった時は実際に計画した点の合計、そうでなければ表の予算。
        m.totalPts = mul > 1.0F ? planned : m.spec.budget();
    }

    /** 組を出す。同じ組は二度出さない。 */
    public static void spawnGroup(class_3218 w, Mission m, char g) {
        // The group is marked before the empty check, so a missing or empty group also counts as
        // spawned and is never retried.
        if (!m.spawnedGroups.add(g)) return;
        var list = m.groups.get(g);
        if (list == null || list.isEmpty()) return;
        // Rows go through the queue so flush can hold back any that exceed the alive cap; held
        // rows stay queued for later flush calls.
        m.queue.addAll(list);
        flush(w, m);
        // The logged count is the whole group's total, including rows still waiting in the queue.
        Quatero.LOG.info("{}：組 {} を出した（{} 体・生きている {}）", m, g,
                list.stream().mapToInt(Mission.Pending::count).sum(), m.curses.size());
    }

    /** 生きている数が上限に収まる分だけ流す。目標は上限に関係なく出す。 */
    static void flush(class_3218 w, Mission m) {
        // The cap is at least 1 even when the config gives zero or a negative number.
        int cap = Math.max(1, Missions.CONFIG.maxCursesAlive);
        var it = m.queue.iterator();
        while (it.hasNext()) {
            var p = it.next();
            // A non-objective row is spawned only if its whole count fits, e.g. cap 10 with 8
            // alive holds a row of 3. A later row of 2 can still pass, so the order is not
            // strictly first-in-first-out. Each spawn grows m.curses, which shrinks the room for
            // the rest of the pass.
            if (p.objective() || m.curses.size() + p.count() <= cap) { spawn(w, m, p); it.remove(); }
        }
    }

    /** 待ち行を実際に出す。NPC なら人を出す（返すリストは空）。 */
    static List<CurseEntity> spawn(class_3218 w, Mission m, Mission.Pending p) {
        var summoned = new ArrayList<CurseEntity>();
        // NPC targets are handled by spawnNpc and never appear in the returned list.
        if (npcType(p.type()) != null) { spawnNpc(w, m, p); return summoned; }
        class_1299<? extends CurseEntity> t = type(p.type());
        // flush has already removed this row, so an unknown type is dropped after the warning.
        if (t == null) { Quatero.LOG.warn("{}：知らない呪霊 {}", m, p.type()); return summoned; }
        class_243 at = MissionTasks.isWave(p.group()) ? MissionTasks.waveAt(w, m, p) : standOn(w, m, p.pos());
        // 向きはランダム。
        float yaw = w.field_9229.method_43057() * 360F;
        // Teeth packs of more than one go through TeethPack.spawnPack; every other type spawns one
        // entity per count.
        if (t == Curses.TEETH_PACK && p.count() > 1) {
            summoned.addAll(TeethPack.spawnPack(w, at, p.count(), yaw));
        } else for (int i = 0; i < p.count(); i++) {
            CurseEntity e = t.method_5883(w);
            if (e == null) continue;
            // Copies are spaced 0.6 apart along x, e.g. the third copy starts 1.2 east of the
            // point.
            e.method_5808(at.field_1352 + i * 0.6, at.field_1351, at.field_1350, yaw, 0);
            // 背の高い呪霊が埋まったら近くの空きへ移す。入らない福達磨は穴モグラに替える。
            if (e.method_17682() > 3F && !w.method_8587(e, e.method_5829())) {
                class_243 fit = fitNear(w, e, e.method_19538(), 6);
                if (fit != null) {
                    e.method_5808(fit.field_1352, fit.field_1351, fit.field_1350, yaw, 0);
                } else if (e instanceof Daruma) {
                    // The Daruma is discarded and the mole is placed at the original point, not at
                    // a fitted spot; if the mole cannot be created nothing is added for this copy.
                    e.method_31472();
                    CurseEntity mole = Curses2.BRIDGE_MOLE.method_5883(w);
                    if (mole == null) continue;
                    mole.method_5808(at.field_1352, at.field_1351, at.field_1350, yaw, 0);
                    Quatero.LOG.info("{}：福達磨が入らない所（{}）なので穴モグラに替えた",
                            m, class_2338.method_49638(at).method_23854());
                    e = mole;
                }
            }
            w.method_8649(e);
            summoned.add(e);
        }
        // Registration runs over every summoned entity, including pack members from spawnPack.
        for (var e : summoned) {
            if (e instanceof EyeLord lord && m.spec.kind == MissionSpec.Kind.ADMISSION)
                lord.setAdmission(true);
            if (e instanceof LandGod god) landGod(w, m, god);
            e.setMission(m.id);
            e.setObjective(p.objective());
            e.method_5971();
            // Copies from groups 'x' and 'y' get an extra tag.
            if (p.group() == 'x' || p.group() == 'y') e.method_5780("quatero_msn_eater");
            // The value stored is the points a kill is worth; objectives always store 0, and
            // onCurseDeath adds this value to killedPts.
            m.curses.put(e.method_5667(), p.objective() ? 0 : p.cost());
            Variants.maybe(w, m, e, p.objective());
            if (p.objective()) {
                // Health is scaled before max health is read, so objectiveMax holds the scaled
                // value. With several objective rows the last one spawned becomes m.objective.
                partyHp(e, m.partySize);
                m.objective = e.method_5667();
                // スケール後の最大体力。
                m.objectiveMax = e.method_6063();
            }
        }
        return summoned;
    }

    /** 目標の人間（NPC）を出す。 */
    @Nullable
    static class_1308 spawnNpc(class_3218 w, Mission m, Mission.Pending p) {
        class_1299<? extends class_1308> t = npcType(p.type());
        class_1308 e = t == null ? null : t.method_5883(w);
        if (e == null) return null;
        // NPCs always use the standOn position, even in wave groups.
        class_243 at = standOn(w, m, p.pos());
        e.method_5808(at.field_1352, at.field_1351, at.field_1350, w.field_9229.method_43057() * 360F, 0);
        // Only MissionMob entities can carry the mission id and objective flag that onNpcDeath
        // reads back.
        if (e instanceof MissionMob mob) {
            mob.setMission(m.id);
            mob.setObjective(p.objective());
        }
        e.method_5971();
        w.method_8649(e);
        // NPCs are registered with 0 points, but they still count toward the alive cap in flush.
        m.curses.put(e.method_5667(), 0);
        if (p.objective()) {
            partyHp(e, m.partySize);
            m.objective = e.method_5667();
            m.objectiveMax = e.method_6063();
        }
        Quatero.LOG.info("{}：目標の {} を出した（体力 {}）", m, p.type(), e.method_6063());
        return e;
    }

    /** 頭数による最大体力修飾子の固定 UUID。既に付いていれば二度掛けしない。 */
    static final java.util.UUID PARTY_HP = java.util.UUID.fromString("6b1f3c2e-7d2a-4c1e-9a55-2f0e8c1d7a11");
    /**
     * Tag added while an entity is frozen and removed when it is released.
     */
    static final String FROZEN_TAG = "quatero_msn_frozen";

    static void partyHp(class_1309 e, int partySize) {
        float mul = partyHpMul(partySize);
        class_1324 at = e.method_5996(class_5134.field_23716);
        // The fixed-UUID check stops a second call, such as the one from replaceObjective, from
        // stacking another modifier.
        if (mul <= 1.0F || at == null || at.method_6199(PARTY_HP) != null) return;
        if (e instanceof BossCurse bc) bc.markScaled();
        // The modifier amount is mul − 1, e.g. mul 2.0 gives amount 1.0.
        at.method_26837(new class_1322(PARTY_HP, "quatero:party_hp", mul - 1.0F,
                class_1322.class_1323.field_6331));
        // Health is refilled to the new maximum so the target does not start out partly hurt.
        e.method_6033(e.method_6063());
    }

    /** 土着神：しめ縄の囲みの中心から入口側へ 2.5 寄せて立たせ、入口を向かせる。 */
    static void landGod(class_3218 w, Mission m, LandGod g) {
        class_243 in = class_243.method_24955(m.entry);
        var pegs = m.stage.markers(m.plot, "prop:shimenawa");
        class_243 pos = g.method_19538();
        if (!pegs.isEmpty()) {
            double cx = 0, cz = 0;
            // Peg block centers are averaged into the center of the rope enclosure; the god's own
            // height is kept.
            for (var p : pegs) { cx += p.method_10263() + 0.5; cz += p.method_10260() + 0.5; }
            class_243 c = new class_243(cx / pegs.size(), g.method_23318(), cz / pegs.size());
            class_243 out = new class_243(in.field_1352 - c.field_1352, 0, in.field_1350 - c.field_1350);
            // The god moves 2.5 blocks from the center toward the entrance, e.g. center (0, 0)
            // with entrance (10, 0) gives (2.5, 0). If center and entrance nearly coincide, it
            // stays where it spawned.
            if (out.method_1027() > 1e-4) pos = c.method_1019(out.method_1029().method_1021(2.5));
        }
        // atan2(−dx, dz) follows the game's yaw convention, where 0 faces +z; an entrance due +x
        // gives −90.
        float yaw = (float) Math.toDegrees(Math.atan2(-(in.field_1352 - pos.field_1352), (in.field_1350 - pos.field_1350)));
        g.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0);
        g.method_5847(yaw);
        g.method_5636(yaw);
        // Stake spots come only from the pegs, so a god without pegs gets none.
        if (pegs.isEmpty()) return;
        var spots = new ArrayList<class_243>();
        for (class_2338 p : pegs) spots.add(class_243.method_24955(p));
        g.setStakeSpots(spots);
    }

    /** 目標を arena の revealFrom と反対の方へ向ける。 */
    static void faceAway(class_3218 w, Mission m) {
        // Only the objective in this world is turned; it needs both a recorded objective and an
        // arena.
        if (m.objective == null || m.arena == null) return;
        var e = w.method_14190(m.objective);
        if (e == null) return;
        double dx = e.method_23317() - (m.arena.revealFrom().method_10263() + 0.5);
        double dz = e.method_23321() - (m.arena.revealFrom().method_10260() + 0.5);
        // atan2(dz, dx) − 90 converts the direction from revealFrom to the entity into a yaw, so
        // the entity faces along that line, away from revealFrom; offset (1, 0) gives −90, facing
        // +x.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
        e.method_36456(yaw); e.method_5847(yaw);
        // Body yaw is set only for living entities.
        if (e instanceof class_1309 le) le.method_5636(yaw);
    }

    /**
     * want の近くで、実体の箱が収まり足場もある位置を探す。外周を一周ずつ広げ、
     * 各点で高さを 0, +1, -1, +2, -2 の順に試す。
     */
    @Nullable
    static class_243 fitNear(class_3218 w, class_1297 e, class_243 want, int radius) {
        int bx = class_3532.method_15357(want.field_1352), by = class_3532.method_15357(want.field_1351),
                bz = class_3532.method_15357(want.field_1350);
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                // Only cells on the square ring at distance r are tried, so nearer rings are
                // checked first; radius 6 means 8 × (1+…+6) = 168 cells.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                for (int dy = 0; dy <= 4; dy++) {
                    // dy 0..4 maps to heights 0, +1, −1, +2, −2: step is (dy+1)/2 and odd dy goes
                    // up.
                    int step = (dy + 1) / 2;
                    int sign = dy % 2 == 1 ? 1 : -1;
                    class_243 p = new class_243(bx + dx + 0.5, by + step * sign, bz + dz + 0.5);
                    // The box uses the entity's size in its current pose, placed at the candidate
                    // point.
                    class_238 box = e.method_18377(e.method_18376()).method_30757(p);
                    // 入れて、かつ 0.6 下げるとぶつかる（足場がある）所だけ。
                    if (w.method_8587(e, box) && !w.method_8587(e, box.method_989(0, -0.6, 0)))
                        return p;
                }
            }
        }
        // Null when no cell within radius has room and a floor under it.
        return null;
    }

    /**
     * 出現点の立ち位置。{@link Walkable} の外なら 6 マス以内の歩けるマスへ寄せて床に立たせる。
     * 寄せられなければ出現点のまま。
     */
    static class_243 standOn(class_3218 w, Mission m, class_2338 pos) {
        Walkable wa = m.plot.walk;
        // Without a walk map, or when the point is already walkable, the raw block position is
        // used.
        if (wa != null && !wa.contains(pos)) {
            class_2338 near = wa.nearest(class_243.method_24955(pos));
            // 36 is 6 squared, so only walkable cells within six blocks are used.
            if (near != null && near.method_10262(pos) <= 36) return Walkable.standAt(w, near);
        }
        return class_243.method_24955(pos);
    }

    /** 目標が土着神で、境内以外かつしめ縄の印がある村か。 */
    static boolean landGodVillage(Mission m) {
        var boss = m.spec.objective();
        // A null objective row returns false instead of failing.
        return boss != null && "land_god".equals(boss.type()) && !"keidai".equals(m.spec.site)
                && !m.stage.markers(m.plot, "prop:shimenawa").isEmpty();
    }

    /**
     * 接敵で組を出す：ｂは印の近くにプレイヤーが来た時、ｃは arena があれば準備済みの枠に
     * 入った時（無ければボス位置の近く）。空の組は出したことにする。
     */
    static void triggers(MinecraftServer server, class_3218 w, Mission m) {
        // Only groups 'b' and 'c' are spawned by proximity; other groups must be spawned by other
        // calls to spawnGroup.
        for (char g : new char[]{'b', 'c'}) {
            if (m.spawnedGroups.contains(g)) continue;
            var list = m.groups.get(g);
            // Marking empty groups spawned keeps them from being checked on every call.
            if (list == null || list.isEmpty()) { m.spawnedGroups.add(g); continue; }
            // Trigger radius: 'c' uses 30 on the keidai site, 22 in a land-god village and 9
            // otherwise; 'b' always uses 14.
            double r = g == 'c' ? ("keidai".equals(m.spec.site) ? 30
                    : landGodVillage(m) ? 22 : 9) : 14;
            var marks = new ArrayList<class_2338>();
            // Group 'c' is measured from the boss point; group 'b' from each of its own pending
            // positions.
            if (g == 'c') marks.add(bossPos(m));
            else for (var p : list) marks.add(p.pos());
            boolean hit = false;
            if (g == 'c' && m.arena != null) {
                // With an arena, 'c' waits until the arena is ready and no boss cinematic is
                // running, then triggers only on a player standing inside the arena box, not on
                // distance.
                if (!m.plot.arenaReady || BossCine.get(m.id) != null) continue;
                for (var p : Missions.online(server, m))
                    if (p.method_51469() == w && p.method_5805() && !p.method_7325()
                            && m.arena.box().method_14662(p.method_24515())) hit = true;
                // faceAway runs after the spawn so the objective already exists to be turned.
                if (hit) { spawnGroup(w, m, g); faceAway(w, m); }
                continue;
            }
            for (var p : Missions.online(server, m)) {
                if (p.method_51469() != w || !p.method_5805() || p.method_7325()) continue;
                for (var q : marks) {
                    double dx = p.method_23317() - (q.method_10263() + 0.5);
                    double dz = p.method_23321() - (q.method_10260() + 0.5);
                    // Distance is checked flat with a 3-block height window; at r = 14, dx 10 and
                    // dz 9 give 181 ≤ 196, which counts.
                    if (dx * dx + dz * dz <= r * r && Math.abs(p.method_23318() - q.method_10264()) <= 3) hit = true;
                }
            }
            if (hit) spawnGroup(w, m, g);
        }
    }

    /** 呪霊の死を任務に計上する。進行中の任務の呪霊として数えたら true。 */
    public static boolean onCurseDeath(MinecraftServer server, CurseEntity c) {
        var id = c.mission();
        Mission m = id == null ? null : Missions.get(id);
        if (m == null) return false;
        // The entry is removed first, so a second death event for the same entity finds nothing
        // and returns false. A death outside RUN also removes it but is not counted.
        Integer pts = m.curses.remove(c.method_5667());
        if (pts == null || m.phase != Mission.Phase.RUN) return false;
        m.kills++;
        // 目標は点に数えない。
        if (!c.method_5667().equals(m.objective)) m.killedPts += pts;
        // Variant kills are counted only when health is above zero and the entity is not marked
        // dead; every other case goes to Variants.onDeath.
        if (!(c.method_6032() <= 0.0F) && !c.method_29504()) {
            if (Variants.counts(c.variant())) m.variantKills++;
        } else Variants.onDeath(m, c);
        Quatero.LOG.info("{}：{} を祓った（祓った点 {}/{}・残り {}）", m,
                c.method_5864().method_35050(), m.killedPts, m.totalPts, m.remaining());
        // 目標の死はボス演出が引き取らなければ成功にする。
        if (c.method_5667().equals(m.objective) && m.pendingResult == null
                && !BossCine.onObjectiveDeath(server, m, c)) m.pendingResult = Mission.Result.SUCCESS;
        return true;
    }

    /** 呪霊でない任務の実体（NPC）の死を計上する。 */
    public static boolean onNpcDeath(MinecraftServer server, class_1309 e) {
        // Curses are excluded here because onCurseDeath handles them; only MissionMob entities
        // carry a mission id.
        if (e instanceof CurseEntity || !(e instanceof MissionMob mob)) return false;
        var id = mob.mission();
        Mission m = id == null ? null : Missions.get(id);
        if (m == null) return false;
        // NPC deaths add to kills but never to killedPts, since NPCs are registered with 0 points.
        if (m.curses.remove(e.method_5667()) == null || m.phase != Mission.Phase.RUN) return false;
        m.kills++;
        Quatero.LOG.info("{}：{} を倒した", m, e.method_5864().method_35050());
        if (e.method_5667().equals(m.objective) && m.pendingResult == null
                && !BossCine.onObjectiveDeath(server, m, e)) m.pendingResult = Mission.Result.SUCCESS;
        return true;
    }

    /** 変身などで実体が替わった時、任務の登録（点・目標）を新しい実体へ移す。 */
    public static void replaceObjective(@Nullable MinecraftServer server, CurseEntity from, CurseEntity to) {
        var id = from.mission();
        // The mission id and objective flag are copied even when the mission no longer exists.
        to.setMission(id);
        to.setObjective(from.isObjective());
        Mission m = id == null ? null : Missions.get(id);
        if (m == null) return;
        Integer pts = m.curses.remove(from.method_5667());
        // The new entity keeps the old entity's points, or 0 if the old one was not registered.
        m.curses.put(to.method_5667(), pts == null ? 0 : pts);
        if (from.method_5667().equals(m.objective)) {
            // The new entity gets the party health bonus, and objectiveMax is refreshed from its
            // scaled health.
            partyHp(to, m.partySize);
            m.objective = to.method_5667();
            m.objectiveMax = to.method_6063();
        }
        Quatero.LOG.info("{}：{} が {} に替わった（目標 {}）", m,
                from.method_5864().method_35050(),
                to.method_5864().method_35050(), to.isObjective());
    }

    /** 任務の呪霊を区画と領域の世界から全部消し、まだ出していない組も出さないようにする。消した数を返す。 */
    public static int dustAll(MinecraftServer server, Mission m) {
        var found = new ArrayList<CurseEntity>();
        class_3218 plots = server.method_3847(Plots.WORLD);
        class_3218 domain = server.method_3847(DomainManager.WORLD);
        if (plots != null) {
            // The plot world is searched only within the plot area, while the domain world is
            // scanned entity by entity.
            found.addAll(plots.method_8390(CurseEntity.class, m.plot.area(),
                    c -> m.id.equals(c.mission()) && c.method_5805()));
        }
        if (domain != null) {
            for (class_1297 e : domain.method_27909())
                if (e instanceof CurseEntity c && m.id.equals(c.mission()) && c.method_5805()) found.add(c);
        }
        for (var c : found) c.method_5768();
        // Clearing the queue and marking every planned group spawned stops flush, spawnGroup and
        // triggers from bringing anything back.
        m.queue.clear();
        for (char g : m.groups.keySet()) m.spawnedGroups.add(g);
        return found.size();
    }

    /** 任務の呪霊（と NPC の目標）を止める／動かす。 */
    static void freeze(class_3218 w, Mission m, boolean on) {
        // The seen set removes duplicates, so an entity found both by the area search and by its
        // registry UUID is toggled once.
        Set<UUID> seen = new HashSet<>();
        var found = new ArrayList<CurseEntity>();
        for (var c : w.method_8390(CurseEntity.class, m.plot.area(), e -> m.id.equals(e.mission())))
            if (seen.add(c.method_5667())) found.add(c);
        class_3218 domain = w.method_8503().method_3847(DomainManager.WORLD);
        // Looking up each registered UUID in this world and the domain world also catches curses
        // outside the plot area.
        for (UUID id : m.curses.keySet()) {
            for (class_3218 lw : new class_3218[]{w, domain}) {
                if (lw != null && lw.method_14190(id) instanceof CurseEntity c
                        && m.id.equals(c.mission()) && seen.add(c.method_5667())) found.add(c);
            }
        }
        for (var c : found) setFrozen(c, on);
        // The NPC objective is not a CurseEntity, so it is found and toggled on its own.
        if (m.objective != null) {
            for (class_3218 lw : new class_3218[]{w, domain}) {
                if (lw != null && lw.method_14190(m.objective) instanceof class_1308 mob
                        && !(mob instanceof CurseEntity) && mob instanceof MissionMob) setFrozen(mob, on);
            }
        }
    }

    static void setFrozen(class_1308 c, boolean on) {
        c.method_5977(on);
        // Freezing also zeroes velocity and stops navigation so the mob does not keep moving;
        // releasing only removes the tag.
        if (on) {
            c.method_5780(FROZEN_TAG);
            c.method_18799(class_243.field_1353);
            c.method_5942().method_6340();
        } else {
            c.method_5738(FROZEN_TAG);
        }
    }

    /**
     * 壁に埋まった人や呪霊を歩けるマスへ戻す。目標が歩けるマスの外に居続けたら
     * （落下中や phase 3/9 は数えない）boss の印へ戻す。
     */
    static void patrol(MinecraftServer server, class_3218 w, Mission m) {
        Walkable walk = m.plot.walk;
        // With no walk map nothing is corrected, players and NPCs included.
        if (walk == null) return;
        patrolNpc(w, m);
        for (class_3222 p : Missions.online(server, m)) {
            if (p.method_51469() == w && p.method_5805() && !p.method_7325() && p.method_5757())
                snap(w, m, p, "壁の中");
        }
        for (var c : w.method_8390(CurseEntity.class, m.plot.area(),
                e -> m.id.equals(e.mission()) && e.method_5805())) {
            // Curses are snapped when inside a block or more than two blocks below the plot floor.
            if (c.method_5757() || c.method_23318() < m.plot.floorY - 2) snap(w, m, c, "壁の中");
            if (c.method_5667().equals(m.objective)) {
                // Lunging, heavy leaping or falling faster than 0.2 per tick does not count as
                // being stuck.
                boolean moving = c.phase() == CurseEntity.LUNGE || c.phase() == CurseEntity.HEAVY_LEAP || c.method_18798().field_1351 < -0.2;
                if (walk.standing(c.method_19538())) m.stuckTicks = 0;
                else if (!moving) m.stuckTicks += Math.max(1, Missions.CONFIG.patrolTicks);
                // The limit is stuckTargetSec × 20 ticks, e.g. 5 seconds gives 100, which
                // patrolTicks 20 reaches after five calls off the walk map.
                if (m.stuckTicks >= Math.round(Missions.CONFIG.stuckTargetSec * 20.0F)) {
                    move(c, standOn(w, m, bossPos(m)));
                    m.stuckTicks = 0;
                    Quatero.LOG.info("{}：目標が歩けるマスの外に {} 秒いたので boss の印へ戻した",
                            m, Missions.CONFIG.stuckTargetSec);
                }
            }
        }
    }

    /** NPC の目標が壁に埋まるか床より下へ落ちたら戻す。 */
    static void patrolNpc(class_3218 w, Mission m) {
        if (m.objective != null && w.method_14190(m.objective) instanceof class_1308 mob
                && !(mob instanceof CurseEntity) && mob.method_5805()) {
            if (mob.method_5757() || mob.method_23318() < m.plot.floorY - 2) snap(w, m, mob, "壁の中");
        }
    }

    /** 埋まっているか歩けるマスに立っていない実体を、近くの空いた歩けるマスへ寄せる。 */
    public static boolean snap(class_3218 w, Mission m, class_1297 e, String why) {
        Walkable walk = m.plot.walk;
        if (walk == null) return false;
        // Entities not inside a block and already standing on a walkable cell are left alone, and
        // false is returned.
        if (!e.method_5757() && walk.standing(e.method_19538())) return false;
        class_2338 to = walk.nearestOpen(w, e.method_19538());
        // When no open walkable cell is found the entity stays where it is.
        if (to == null) return false;
        move(e, Walkable.standAt(w, to));
        Quatero.LOG.info("{}：{} を歩けるマスへ寄せた（{}）{} → {}",
                m, e.method_5477().getString(), why, e.method_24515(), to);
        return true;
    }

    static void move(class_1297 e, class_243 to) {
        // Players are moved through their network handler with their yaw and pitch kept; other
        // entities have their position set directly.
        if (e instanceof class_3222 p) {
            p.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, p.method_36454(),
                    p.method_36455());
        } else {
            e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        }
        // Velocity is zeroed and marked changed, and fall distance is reset, so the move causes no
        // leftover motion or fall damage.
        e.method_18799(class_243.field_1353);
        e.field_6037 = true;
        e.field_6017 = 0.0F;
    }
}
