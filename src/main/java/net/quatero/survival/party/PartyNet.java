/*
 * Keeps each client's party panel in step with the server and runs that panel's buttons. Other
 * code marks players with dirty() or dirtyParty(). tick() checks marked players on any tick, and
 * every online player on ticks divisible by 10. For each one it builds a State snapshot and
 * compares its fingerprint with the last one stored in SENT. STATE is sent when the fingerprint
 * changed, or when the player is marked and the state is not empty. ACT packets are read in the
 * receiver and run by handle() on the server thread, which calls the matching Parties or PartyCall
 * operation. For operations that return a Result, handle() replies with RESULT and marks the
 * sender. people() sends the sorted list from peopleFor() as PEOPLE.
 */
package net.quatero.survival.party;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.survival.mission.PartyCall;
import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * パーティーのクライアント往復（4パケット）。
 *
 *  STATE  (S2C) — 自パーティーのメンバー（HP・状態・距離）、招待、招集の状態。
 *  PEOPLE (S2C) — 招待先を選ぶためのプレイヤー一覧（近い順）。
 *  RESULT (S2C) — 操作の結果（成否と文）。
 *  ACT    (C2S) — ボタンの操作（動詞＋対象UUID）。
 *
 * 受け取れる（canSend）クライアントにだけ送る。
 *
 * 再送は状態の指紋が変わったときだけ——距離は 4 ブロック単位・HPは 0.5 単位で丸める。
 */
public final class PartyNet {
    private PartyNet() {}

    public static final class_2960 STATE  = Quatero.id("party_state");
    public static final class_2960 PEOPLE = Quatero.id("party_people");
    public static final class_2960 RESULT = Quatero.id("party_result");
    public static final class_2960 ACT    = Quatero.id("party_act");

    /** 「対象なし」を表す UUID。 */
    public static final UUID NONE = new UUID(0, 0);

    /** 状態が変わった可能性のある者。 */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /** 最後に送った指紋。同じものは送らない。 */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    /** 受け取った ACT の数。 */
    public static int handled;
    /** 最後に来た操作の動詞。 */
    public static String lastAct = "";

    static void init() {
        // 処理はサーバースレッドで行う
        ServerPlayNetworking.registerGlobalReceiver(ACT, (srv, player, h, buf, r) -> {
            // Both fields are read inside the receiver, before the task is queued, so the queued
            // task works only on the copied values and not on the buffer.
            var act = buf.method_10800(16);
            var target = buf.method_10790();
            srv.execute(() -> handle(player, act, target));
        });
    }

    /** 印と送信済みの指紋をすべて捨てる。 */
    static void clear() { DIRTY.clear(); SENT.clear(); }
    /** その者の送信済みの指紋を捨てる。 */
    static void forget(UUID id) { SENT.remove(id); }

    /** 状態が変わった可能性のある者を印す。次の tick で送り直しを判断する。 */
    public static void dirty(UUID... ids) {
        // Null ids are skipped, so callers can pass ids that may be absent.
        for (var u : ids) if (u != null) DIRTY.add(u);
    }
    /**
     * Adds every member, including offline ones. Marks on offline players have no effect, because
     * tick only visits online players and then clears all marks.
     */
    public static void dirtyParty(Party p) { DIRTY.addAll(p.members); }

    // ── C2S: 操作 ──

    /** クライアントからのボタン操作を処理する。 */
    public static void handle(class_3222 me, String act, UUID target) {
        // When Parties.broken("net") is true the packet is dropped before the counters change.
        if (Parties.broken("net")) return;
        handled++;
        lastAct = act;
        var srv = me.method_5682();
        // Only invite resolves the target to an online player. kick and promote receive the raw
        // UUID, so this method does not require their target to be online.
        var t = target.equals(NONE) ? null : srv.method_3760().method_14602(target);
        var r = switch (act) {
            case "invite"  -> t == null ? Parties.Result.OFFLINE : Parties.invite(me, t);
            // NONE becomes null for join and decline, the same as the bare accept and decline
            // commands.
            case "join"    -> Parties.accept(me, target.equals(NONE) ? null : target);
            case "decline" -> Parties.decline(me, target.equals(NONE) ? null : target);
            case "leave"   -> Parties.leave(me);
            case "kick"    -> Parties.kick(me, target);
            case "promote" -> Parties.promote(me, target);
            case "disband" -> Parties.disband(me);
            // Verbs that yield null, including unknown ones, send no RESULT, show no error and do
            // not mark the sender.
            case "people"  -> { people(me); yield null; }
            case "callopen"    -> { PartyCall.reopen(me); yield null; }
            case "calldecline" -> { PartyCall.answer(me, false); yield null; }
            default        -> null; // 知らない動詞は無視する
        };
        if (r == null) return; // 結果文を返さない操作
        result(me, act, r);
        // A failure goes out twice: as a RESULT packet when the client can receive it, and as a
        // message through method_7353.
        if (!r.ok()) me.method_7353(r.text().method_27661()
            .method_27692(class_124.field_1061), false);
        // Marking the sender makes the next tick resend a non-empty state even when the
        // fingerprint did not change.
        DIRTY.add(me.method_5667());
    }

    static void result(class_3222 to, String act, Parties.Result r) {
        // Clients that cannot receive RESULT are skipped without notice.
        if (!ServerPlayNetworking.canSend(to, RESULT)) return;
        Net.send(to, RESULT, b -> {
            b.method_10814(act);
            b.writeBoolean(r.ok());
            // On success the text key is built from the verb, e.g. "msg.quatero.party.ok.join".
            b.method_10805(r.ok()
                ? class_2561.method_43471("msg.quatero.party.ok." + act)
                : r.text());
        });
    }

    // ── 毎tick ──

    static void tick(MinecraftServer srv) {
        // every is 1 on each tick number divisible by 10 (e.g. 0, 10, 20). On those ticks every
        // online player is checked, not only marked ones.
        int every = srv.method_3780() % 10 == 0 ? 1 : 0;
        // On other ticks with nothing marked, the whole loop is skipped.
        if (every == 0 && DIRTY.isEmpty()) return;
        for (var p : srv.method_3760().method_14571()) {
            var u = p.method_5667();
            boolean force = DIRTY.contains(u);
            if (every == 0 && !force) continue;
            var s = state(srv, p);
            // A player with no party, invites or call gets 0, the same as the SENT default. So a
            // state that becomes empty is sent once, and then not again while it stays empty.
            int sig = s == null ? 0 : s.sig();
            // 指紋が同じなら送らない。ただし印が付いていれば、中身のある状態は送り直す。
            if (sig == SENT.getOrDefault(u, 0) && (!force || sig == 0)) continue;
            // SENT is updated before send(), which can still drop the packet when the client
            // cannot receive STATE.
            SENT.put(u, sig);
            send(p, s);
        }
        // All marks are cleared here, including marks on players who are not online, so those
        // marks are lost.
        DIRTY.clear();
    }

    /** メンバー1人分の行。status: 0=生存, 1=オフライン, 2=ダウン。dist は別ワールドなら -1。 */
    record Row(UUID id, String name, int grade, float hp, float max,
               byte status, boolean sameWorld, float dist) {}
    /**
     * now is the tick the snapshot was taken at. It turns invite expiry into seconds, both for the
     * fingerprint and on the wire.
     */
    record State(@Nullable UUID leader, int max, List<Row> rows,
                 List<Parties.Invite> in, List<Parties.Invite> out,
                 @Nullable net.quatero.survival.mission.PartyCall.Status call,
                 long now) {

        /**
         * Rounding hides small changes. hp is doubled and rounded, so 7.2 gives 14 and 7.3 gives
         * 15. Distance is divided by 4 and rounded, so 8.5 and 9.9 blocks both give 2, while 10.1
         * gives 3 and causes a resend.
         */
        int sig() {
            int h = 17;
            if (leader != null) h = h * 31 + leader.hashCode();
            for (var r : rows)
                h = h * 31 + Objects.hash(r.id, r.grade, Math.round(r.hp * 2), Math.round(r.max),
                                          r.status, r.sameWorld, Math.round(r.dist / 4f));
            // Remaining seconds are part of the hash, so a pending invite changes the fingerprint
            // as it counts down. That lets the periodic check push the countdown to the client.
            for (var i : in)  h = h * 31 + i.from().hashCode() + i.secondsLeft(now);
            for (var i : out) h = h * 31 + i.to().hashCode() * 3 + i.secondsLeft(now);
            if (call != null) h = h * 31 + Objects.hash(
                call.leaderName(), call.secondsLeft(), call.answered());
            // 0 は「状態なし」に取ってある
            return h == 0 ? 1 : h;
        }
        @Nullable public UUID leader() { return leader; }
        @Nullable public net.quatero.survival.mission.PartyCall.Status call() { return call; }
    }

    @Nullable
    static State state(MinecraftServer srv, class_3222 me) {
        var p = Parties.of(me.method_5667());
        var in  = Parties.invitesTo(me.method_5667());
        var out = Parties.invitesFrom(me.method_5667());
        var call = net.quatero.survival.mission.PartyCall.status(srv, me.method_5667());
        // Returns null only when all four sources are empty. A player with invites or a call but
        // no party still gets a State, with no rows and a null leader.
        if (p == null && in.isEmpty() && out.isEmpty() && call == null) return null;

        var rows = new ArrayList<Row>();
        if (p != null) for (var u : p.members()) {
            var mp = srv.method_3760().method_14602(u);
            // An offline member is built from the party's remembered name and grade, with 0
            // health, status 1 and distance -1.
            if (mp == null) {
                // オフラインのメンバーは名前と覚えている級だけ
                rows.add(new Row(u, p.name(u), p.grade(u), 0, 0, (byte) 1, false, -1));
                continue;
            }
            // Same world is decided by comparing world references. Health is clamped at 0, and
            // status 2 marks a member for whom method_5805 is false.
            var same = mp.method_37908() == me.method_37908();
            rows.add(new Row(u, mp.method_5477().getString(), Parties.gradeOf(mp),
                Math.max(0, mp.method_6032()), mp.method_6063(),
                (byte) (mp.method_5805() ? 0 : 2), same, same ? mp.method_5739(me) : -1));
        }
        return new State(p == null ? null : p.leader(), Parties.max(), rows, in, out, call, srv.method_3780());
    }

    static void send(class_3222 to, @Nullable State s) {
        if (!ServerPlayNetworking.canSend(to, STATE)) return;
        Net.send(to, STATE, b -> write(b, s));
    }

    /** STATE のペイロード形式。 */
    static void write(class_2540 b, @Nullable State s) {
        // Membership data is written only when there is a leader. A State built only for invites
        // or a call writes false here and skips the rows. The invite and call sections below are
        // always written, as empty when s is null.
        b.writeBoolean(s != null && s.leader != null);
        if (s != null && s.leader != null) {
            b.method_10797(s.leader);
            b.method_10804(s.max);
            b.method_10804(s.rows.size());
            for (var r : s.rows) {
                b.method_10797(r.id); b.method_10814(r.name);
                b.method_10804(r.grade + 2); // 級は -2 以上なので 0 起点にずらす
                b.writeFloat(r.hp); b.writeFloat(r.max);
                b.writeByte(r.status);
                b.writeBoolean(r.sameWorld);
                b.writeFloat(r.dist);
            }
        }
        var in  = s == null ? List.<Parties.Invite>of() : s.in;
        var out = s == null ? List.<Parties.Invite>of() : s.out;
        // now is 0 only when s is null. Both invite lists are then empty, so secondsLeft is never
        // called with it.
        long now = s == null ? 0 : s.now;
        // 届いている招待
        b.method_10804(in.size());
        for (var i : in) { b.method_10797(i.from()); b.method_10814(i.fromName());
            b.method_10804(i.secondsLeft(now)); }
        // 送った招待
        b.method_10804(out.size());
        for (var i : out) { b.method_10797(i.to()); b.method_10814(i.toName());
            b.method_10804(i.secondsLeft(now)); }
        // 招集
        var call = s == null ? null : s.call;
        // The field order below is the wire format. Any change must be matched wherever STATE is
        // read.
        b.writeBoolean(call != null);
        if (call != null) {
            b.method_10814(call.leaderName());
            b.method_10804(call.secondsLeft());
            b.writeBoolean(call.answered());
            b.writeBoolean(call.leader());
            b.method_10804(call.yes());
            b.method_10804(call.asked());
        }
    }

    // ── 招待先の一覧 ──

    /** rel: 0=無所属, 1=同じパーティー, 2=別パーティー, 3=招待を送った相手, 4=招待をくれた相手 */
    public record Person(UUID id, String name, int grade, float dist, int rel) {}

    /** 自分以外のオンラインのプレイヤーを近い順に並べる。別ワールドの人は距離 -1 で後ろへ。 */
    public static List<Person> peopleFor(class_3222 me) {
        var srv = me.method_5682();
        var p = Parties.of(me.method_5667());
        var sentTo = new HashSet<UUID>();
        var invitedBy = new HashSet<UUID>();
        for (var i : Parties.invitesFrom(me.method_5667())) sentTo.add(i.to());
        for (var i : Parties.invitesTo(me.method_5667())) invitedBy.add(i.from());
        var out = new ArrayList<Person>();
        for (var o : srv.method_3760().method_14571()) {
            if (o == me) continue;
            var id = o.method_5667();
            // The first matching case wins. A member of the caller's party is 1 even if an invite
            // exists, and anyone in another party is 2 before invites are checked.
            int rel = p != null && p.has(id) ? 1
                : Parties.of(id) != null        ? 2
                : sentTo.contains(id)           ? 3
                : invitedBy.contains(id)        ? 4
                : 0;
            // Players in another world get distance -1.
            var d = o.method_37908() == me.method_37908() ? o.method_5739(me) : -1;
            out.add(new Person(id, o.method_5477().getString(), Parties.gradeOf(o), d, rel));
        }
        // Same-world players come first, nearest first, followed by players in other worlds. Ties,
        // and all other-world players among themselves, are ordered by name. E.g. A at 5 blocks, B
        // elsewhere and C at 2 blocks sort as C, A, B.
        out.sort(Comparator.comparingInt((Person a) -> a.dist < 0 ? 1 : 0)
            .thenComparingDouble(a -> a.dist < 0 ? 0 : a.dist)
            .thenComparing(Person::name));
        return out;
    }

    /** 近い順に最大 64 人を送る。 */
    static void people(class_3222 me) {
        if (!ServerPlayNetworking.canSend(me, PEOPLE)) return;
        var list = peopleFor(me);
        // Only the first 64 entries of the sorted list are sent, so other-world and farthest
        // players drop out first. Grade is shifted by 2, as in STATE.
        int n = Math.min(64, list.size());
        Net.send(me, PEOPLE, b -> {
            b.method_10804(n);
            for (int i = 0; i < n; i++) {
                var e = list.get(i);
                b.method_10797(e.id); b.method_10814(e.name);
                b.method_10804(e.grade + 2); b.writeFloat(e.dist); b.writeByte(e.rel);
            }
        });
    }
}
