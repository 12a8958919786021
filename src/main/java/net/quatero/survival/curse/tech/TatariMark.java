/*
 * Tracks, per entity UUID, a pending curse mark: a count, a fixed deadline and an optional god it
 * is attributed to. Marks are added through add and rate-limited with gate. A server-tick handler
 * purifies marks after enough consecutive ticks in water, and when the deadline passes it applies
 * damage scaled by the count. clearFrom removes every mark belonging to one god. Each state change
 * is pushed to nearby clients over the CurseNet.LAND channel, with BossCards updated for marked
 * players. MARKS and NEXT are static maps shared by all callers and emptied when the server stops.
 */
package net.quatero.survival.curse.tech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.boss.BossCards;
import net.quatero.survival.curse.CurseConfig;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.LandGodProp;
import net.quatero.survival.curse.LandGodRoot;
import net.quatero.survival.mission.Missions;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 祟りの印 — 生物に積まれ、期限が来ると印の数に応じたダメージとして陥落する。
 *
 * <p>印は<b>個人</b>に乗り、場所（結界）には残らない。水に浸かり続けると祓われ、
 * 帰属する神が死ぬとその神の印はまとめて祓われる。
 */
public final class TatariMark {

    private TatariMark() {}

    /** 陥落ダメージの専用ダメージタイプ。 */
    public static final class_5321<class_8110> TATARI =
        class_5321.method_29179(class_7924.field_42534, Quatero.id("tatari"));

    /** 祟りの印の表示色（ARGB）。 */
    public static final int RGB = 0xFFD8A83A;

    /** 印が消える理由。クライアントへもこの数値を送る。 */
    public static final int
        BY_WATER = 0,
        BY_POTION = 1,
        BY_DEATH = 2;

    /** 陥落待ちの印。{@link #fallAt} 到達で陥落する。 */
    public static final class Mark {
        /** 積まれた印の数。 */
        public int count;
        /** 最初に印が付いた tick。 */
        public long since;
        /** 陥落する tick。 */
        public long fallAt;
        /**
         * The initial delay given at construction, sent to clients as the denominator for the
         * remaining time; later marks change neither this nor fallAt, so the deadline is set by
         * the first mark alone.
         */
        public final int total;
        /** 帰属する神（まとめて祓う時・陥落ダメージの帰属用）。無ければ null。 */
        @Nullable public java.util.UUID god;
        /** 連続で水に浸かっている tick（=浄化進捗） */
        int water;
        /** 対象を見失っている連続 tick。短期なら印を保つ。 */
        int missing;
        boolean warned;

        /**
         * fall is a delay, not an absolute tick: with now=1000 and fall=200, fallAt is 1200 and
         * total is 200.
         */
        Mark(long now, int fall, @Nullable java.util.UUID god) {
            this.since = now;
            this.fallAt = now + fall;
            this.total = fall;
            this.god = god;
        }
    }

    /**
     * One Mark per entity UUID, so repeated marks stack on the same entry; NEXT below stores, per
     * "uuid/cause" key, the first tick at which gate accepts again.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    /** (対象|理由) の次回受理 tick。 */
    private static final Map<String, Long> NEXT = new HashMap<>();

    // 統計カウンタ
    public static int added, fallen, purified, clearedByDeath, fallDamage100;
    /**
     * Read from Curses.CONFIG on every call, so config changes apply to the next lookup.
     */
    static CurseConfig.LandGod cfg() { return Curses.CONFIG.landGod; }

    /**
     * With no server the clock reads 0, so deadlines and gate windows are computed from tick 0.
     */
    private static long now(@Nullable MinecraftServer server) {
        return server == null ? 0L : server.method_3780();
    }

    /**
     * Clearing both maps on stop keeps a later server session from inheriting marks or gate
     * deadlines from the previous one. Marks from Spirits pass a null god, so they carry no
     * attribution and use the normal fall delay.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(TatariMark::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { MARKS.clear(); NEXT.clear(); });

        // Spirits 側からの印付与（理由 "uzumaki"）。
        Spirits.tatariMarker((tami, targetE) ->
            add(targetE, null, cfg().markFallTicks, "uzumaki"));
    }

    // ===================== 参照 =====================

    /** 対象の印（無ければ null）。 */
    @Nullable
    public static Mark get(class_1297 e) { return MARKS.get(e.method_5667()); }

    /**
     * Returns 0 for an entity with no mark.
     */
    public static int count(class_1297 e) {
        Mark m = MARKS.get(e.method_5667());
        return m == null ? 0 : m.count;
    }

    /**
     * Returns -1 when there is no mark, and otherwise clamps to 0, so callers can tell "no mark"
     * apart from "already due".
     */
    public static int left(class_1297 e) {
        Mark m = MARKS.get(e.method_5667());
        return m == null ? -1 : (int) Math.max(0, m.fallAt - now(e.method_5682()));
    }

    // ===================== 印の入れ方 / 後始末 =====================

    /** 印を打てる相手か（生存・非観戦者・非クリエイティブ・土地神の小道具／根以外）。 */
    public static boolean markable(@Nullable class_1297 e) {
        // Only living entities of type class_1309 that pass both checks can be marked; everything
        // else, including null, is refused.
        if (!(e instanceof class_1309 le) || !le.method_5805() || le.method_7325()) return false;
        // クリエイティブのプレイヤーは対象外。
        if (le instanceof class_1657 p && p.method_7337()) return false;
        // Land-god props and roots are excluded even when alive.
        if (e instanceof LandGodProp || e instanceof LandGodRoot) return false;
        return true;
    }

    /** 攻撃者に持ち主がいれば（同じ世界にいる）持ち主を、いなければ攻撃者自身（生物なら）を返す。 */
    @Nullable
    public static class_1309 person(@Nullable class_1297 a) {
        // The owner UUID from Spirits is looked up only in the attacker's own world; if that
        // lookup fails, the attacker itself is returned when it is a living entity, and null
        // otherwise.
        if (a == null) return null;
        java.util.UUID o = Spirits.ownerOf(a);
        if (o != null && a.method_37908() instanceof class_3218 sw
                && sw.method_14190(o) instanceof class_1309 l) return l;
        return a instanceof class_1309 l ? l : null;
    }

    /** (対象, 理由) ごとの頻度ゲート。interval tick に一度だけ true を返す。 */
    public static boolean gate(class_1297 who, String kernel, int interval) {
        // A non-positive interval always passes and stores nothing. Otherwise, with interval 20, a
        // call at t=100 passes and stores 120; a call at t=110 is refused; a call at t=120 passes
        // and stores 140. Refused calls do not move the window.
        if (interval <= 0) return true;
        String key = who.method_5667() + "/" + kernel;
        long t = now(who.method_5682());
        Long next = NEXT.get(key);
        if (next != null && t < next) return false;
        NEXT.put(key, t + interval);
        return true;
    }

    /**
     * 印を積む（上限まで）。神が指定されれば帰属をその神に更新する。
     *
     * @return 実際に加算されたら true（既満杯/対象外は false）
     */
    public static boolean add(class_1309 who, @Nullable class_1297 god, int fallTicks, String cause) {
        // Refuses when the target's world has its field_9236 flag set or the target is not
        // markable.
        if (who.method_37908().field_9236 || !markable(who)) return false;
        long t = now(who.method_5682());

        Mark m = MARKS.get(who.method_5667());
        if (m == null) {
            // The fall delay is clamped to at least 1 tick, so a new mark is never due in the same
            // tick it is made.
            m = new Mark(t, Math.max(1, fallTicks), god == null ? null : god.method_5667());
            MARKS.put(who.method_5667(), m);
        } else if (m.count >= cfg().markMax) {
            return false;                 // 上限に達したら積まない
        }
        // A non-null god replaces the attribution even on an existing mark; a null god keeps the
        // previous one.
        if (god != null) m.god = god.method_5667();
        m.count++;
        added++;
        Quatero.LOG.debug("祟りの印 {} → {}（{}）", cause, who.method_5477().getString(), m.count);

        // Clamped to 1 for the card, so an overdue mark still shows one tick left until the next
        // tick handler runs.
        int left = (int) Math.max(1, m.fallAt - t);
        // Bell pitch is 1 + 0.08 per mark beyond the first: count 1 plays at 1.0 and count 6 at
        // 1.4.
        if (who instanceof class_3222 sp) {
            BossCards.show(sp, "land_mark", left, 5, RGB, m.count, m.total);

            // 印が増えるほど鐘の音程が上がる。
            sp.method_17356(Curses.S_LANDGOD_BELL, class_3419.field_15251, 1f, 1f + 0.08f * (m.count - 1));
        }
        // Nearby clients get the new count even when the target is not a player.
        sync(who, m);
        return true;
    }

    /**
     * 印を祓う（水に浸ける・呪薬・神の死）。
     *
     * @return 印があって祓えたら true
     */
    public static boolean purify(class_1309 who, int reason) {
        // When there is no mark, nothing is counted, sent or played.
        if (MARKS.remove(who.method_5667()) == null) return false;
        if (reason == BY_DEATH) clearedByDeath++; else purified++;

        if (who instanceof class_3222 sp) {
            BossCards.show(sp, "land_mark", 0, 5, RGB);
        }
        // 周囲のクライアントへ印の消滅を送る。
        Net.around(who, CurseNet.LAND,
            b -> { b.writeByte(CurseNet.LAND_PURIFY); b.method_10804(who.method_5628()); b.writeByte(reason); });
        if (reason != BY_DEATH)  // 死亡以外で祓われた時だけ浄化音を鳴らす
            who.method_37908().method_43128(null, who.method_23317(), who.method_23318(), who.method_23321(),
                Curses.S_LANDGOD_PURIFY, class_3419.field_15248, 1f, 1f);
        return true;
    }

    /** 指定の神に帰属する印をすべて祓い、その数を返す。 */
    public static int clearFrom(UUID god, @Nullable MinecraftServer server) {
        // Without a server, no lookup is possible and the marks are left in place.
        if (server == null) return 0;
        int n = 0;
        // Iterates over a copy because purify removes entries from MARKS during the loop. A loaded
        // target goes through purify, which sends a packet and counts under clearedByDeath. An
        // unloaded target's entry is dropped silently. Both cases are counted in n.
        for (Map.Entry<UUID, Mark> en : new ArrayList<>(MARKS.entrySet())) {
            if (!god.equals(en.getValue().god)) continue;
            class_1309 who = find(server, en.getKey());
            if (who != null) purify(who, BY_DEATH);
            else MARKS.remove(en.getKey());
            n++;
        }
        return n;
    }

    /** テスト用：全ての印とゲートを消す。 */
    public static void clearForTest() {
        MARKS.clear();
        NEXT.clear();
    }

    /** 陥落までの残り tick を設定する。 */
    public static void setLeft(class_1297 entity, int left) {
        // Moves only fallAt, leaving total unchanged; no packet is sent, so clients keep the old
        // remaining time until the next sync.
        Mark mark = MARKS.get(entity.method_5667());
        if (mark != null) mark.fallAt = now(entity.method_5682()) + left;
    }

    // ===================== client同期 =====================

    /** 印の状態を周囲のクライアントへ送る。 */
    private static void sync(class_1309 who, Mark m) {
        // Packet layout: LAND_MARK byte, entity id, count as a byte, remaining ticks (clamped at
        // 0) and total.
        int id = who.method_5628();
        int count = m.count;
        int left = (int) Math.max(0, m.fallAt - now(who.method_5682()));
        int total = m.total;
        Net.around(who, CurseNet.LAND,
            b -> { b.writeByte(CurseNet.LAND_MARK); b.method_10804(id); b.writeByte(count); b.method_10804(left); b.method_10804(total); });
    }

    // ===================== 毎 tick =====================

    private static void tick(MinecraftServer server) {
        // Skips all work, including reading the clock, when no entity has a mark.
        if (MARKS.isEmpty()) return;
        long t = now(server);
        CurseConfig.LandGod c = cfg();

        // Iterates over a copy because purify, fall and the removals below all modify MARKS.
        for (Map.Entry<UUID, Mark> en : new ArrayList<>(MARKS.entrySet())) {
            Mark m = en.getValue();
            class_1309 who = find(server, en.getKey());
            // missing counts consecutive ticks in which the entity is found in no world. After 601
            // such ticks the mark is dropped, with no packet and no counter. fallAt is not changed
            // here, so a mark that is overdue when the entity returns falls in that same tick.
            if (who == null) {           // 見つからない間は印を凍結して保つ。
                if (++m.missing > 600) MARKS.remove(en.getKey()); // 長く見つからなければ捨てる
                continue;
            }
            // The card and the clients are refreshed before the water and fall checks, so a
            // returning target sees its mark even if it falls in this same tick.
            if (m.missing > 0) {
                m.missing = 0;
                // 見失っていた対象が戻ったら表示と同期をやり直す。
                if (who instanceof class_3222 sp)
                    BossCards.show(sp, "land_mark", (int) Math.max(1, m.fallAt - t), 5, RGB, m.count, m.total);
                sync(who, m);
            }
            // A dead entity's mark is discarded without damage, packet or counter.
            if (!who.method_5805()) { MARKS.remove(en.getKey()); continue; }

            // 浄化：水に浸かっている時間が溜まると、印ごと祓う。
            m.water = who.method_5799() ? m.water + 1 : 0;
            if (m.water >= c.purifyWaterTicks) { purify(who, BY_WATER); continue; }

            // 陥落：期限が来たらダメージを与え、印は消える。
            if (t >= m.fallAt) fall(who, m);
        }
    }

    /** 印の陥落＝積まれた祟りがダメージとして叩きつけられる。 */
    private static void fall(class_1309 who, Mark m) {
        // The entry is removed before damage is applied, so the entity carries no mark while the
        // hit resolves.
        MARKS.remove(who.method_5667());
        CurseConfig.LandGod c = cfg();
        fallen++;

        // 印の数に比例したダメージ。帰属する神が生きていればその攻撃として扱う。
        float amt = c.markDamage * m.count;
        class_6880.class_6883<class_8110> dt = who.method_37908().method_30349()
            .method_30530(class_7924.field_42534)
            .method_40290(TATARI);
        // The god is looked up by UUID only in the target's own world. A god that is missing, not
        // living or dead leaves the damage unattributed.
        class_1297 god = m.god == null || !(who.method_37908() instanceof class_3218 sw) ? null : sw.method_14190(m.god);
        if (!(god instanceof class_1309 gl) || !gl.method_5805()) god = null;
        class_1282 src = god != null
            ? new class_1282(dt, god, god)
            : new class_1282(dt);
        // 帰属先が無いとき、プレイヤーへのダメージは最大体力の一定割合までに抑える。
        if (god == null && who instanceof class_1657)
            amt = Math.min(amt, who.method_6063() * Missions.CONFIG.curseHitCap);
        // fallDamage100 adds the health actually lost, in hundredths: going from 20 to 14.5 adds
        // 550, and a hit that removes no health adds 0.
        float h0 = who.method_6032();
        who.method_5643(src, amt);
        fallDamage100 += Math.round((h0 - who.method_6032()) * 100);
        // 鈍足を付ける。
        who.method_6092(new class_1293(class_1294.field_5909, c.markSlowTicks, 0, false, true, true));

        if (who instanceof class_3222 sp) BossCards.show(sp, "land_mark", 0, 5, RGB);
        // Copied into locals so the packet-writing lambda captures plain values, not the Mark.
        int wid = who.method_5628(); int fc = m.count;
        Net.around(who, CurseNet.LAND,
            b -> { b.writeByte(CurseNet.LAND_FALL); b.method_10804(wid); b.writeByte(fc); });
        who.method_37908().method_43128(null, who.method_23317(), who.method_23318(), who.method_23321(),
            Curses.S_LANDGOD_TATARI_HIT, class_3419.field_15251, 1.3f, 0.9f);
    }

    /** 指定位置の近くにいる印持ちの状態を再送する。 */
    public static void resyncAround(class_3218 world, class_243 center, double radius) {
        // The search box is the center expanded by radius on every axis, so it is a cube, not a
        // sphere; only entities that currently hold a mark are resent.
        if (MARKS.isEmpty()) return;
        List<class_1309> targets = world.method_8390(
                class_1309.class,
                new class_238(center, center).method_1014(radius),
                who -> MARKS.containsKey(who.method_5667()));
        for (class_1309 who : targets) sync(who, MARKS.get(who.method_5667()));
    }

    // ===================== 配線 =====================

    /** クライアントが受け取れる時だけ本人へ送る。 */
    static void sendSelf(class_3222 player, class_2960 id,
                         Consumer<class_2540> writer) {
        // Drops the packet without building it when the client has not registered the channel.
        if (!ServerPlayNetworking.canSend(player, id)) return;
        class_2540 b = PacketByteBufs.create();
        writer.accept(b);
        ServerPlayNetworking.send(player, id, b);
    }

    /**
     * Worlds are searched in server order, and the first living entity with that UUID wins.
     */
    private static @Nullable class_1309 find(MinecraftServer server, UUID uuid) {
        for (class_3218 w : server.method_3738())
            if (w.method_14190(uuid) instanceof class_1309 le) return le;
        return null;
    }
}
