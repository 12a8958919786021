/*
 * Keeps party membership and pending invitations in static maps and changes them through the
 * invite, accept, decline, leave, kick, promote, disband and connection handlers. BY_MEMBER, ALL
 * and INVITES are changed together, so a member never belongs to two parties. A party is created
 * only when the first invite is accepted; it shrinks through remove and ends through dissolve.
 * tick runs on every server tick: it expires invites and drops members who have been away too
 * long, and PartyNet.dirty or dirtyParty marks whose panel state changed. init must run once,
 * because it registers those handlers and the ally rule.
 */
package net.quatero.survival.party;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.Quatero;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.MissionConfig;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.PartyCall;
import net.quatero.survival.mission.Terminal;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * パーティー（共闘チーム）の状態管理。サーバーサイド専用。
 *
 * <h3>接続ライフサイクル</h3>
 * <ul>
 *   <li>ログアウト → {@link #onDisconnect} でメンバーを除名せず、不在として記録する。</li>
 *   <li>ログイン → {@link #onJoin} で復帰。</li>
 *   <li>オフラインが {@code partyGraceSec} を超えたら除名。
 *       サーバーの tick カウンタで計算する。</li>
 * </ul>
 *
 * <h3>権限</h3>
 * 招待（パーティーがある場合）・追放・リーダー譲渡・解散がリーダー専用。
 * リーダーが抜けたら、オンラインの者を優先して入った順で繰り上がる
 * （残りが1人になったら解散）。
 */
public final class Parties {
    private Parties() {}

    /**
     * Maps each member's UUID to its party; a UUID absent here is not in any party, and remove and
     * dissolve must delete the entry along with the party's own member list.
     */
    private static final Map<UUID, Party> BY_MEMBER = new HashMap<>();
    /**
     * Every live party, in creation order; tick walks it, and a party is taken out when it empties
     * or dissolves.
     */
    private static final List<Party> ALL = new ArrayList<>();

    /** 招待。{@code from} は送った人、{@code to} は受け取る人。 */
    public record Invite(UUID from, String fromName, UUID to, String toName,
                         /** 切れる {@code server.tick} の絶対値 */
                         long until) {
        /**
         * Rounds the remaining ticks up to whole seconds, never below zero: 21 ticks left gives
         * (21+19)/20 = 2, 20 left gives 1, 0 left gives 0, and a past deadline gives 0 through the
         * max.
         */
        public int secondsLeft(long now) {
            return (int) Math.max(0, (until - now + 19) / 20);
        }
    }

    /**
     * Pending invites keyed by recipient, then by sender, so each sender has at most one invite
     * per recipient; empty inner maps are removed so that containsKey-style checks mean "has
     * invites".
     */
    private static final Map<UUID, Map<UUID, Invite>> INVITES = new LinkedHashMap<>();

    /** デバッグ用に無効化する機能のキー（"all" で全部）。 */
    public static Set<String> debugBreak = Set.of();

    /**
     * An empty set short-circuits to false; otherwise the exact key or the key "all" switches the
     * named feature off.
     */
    public static boolean broken(String key) {
        return !debugBreak.isEmpty()
                && (debugBreak.contains(key) || debugBreak.contains("all"));
    }

    static MissionConfig cfg() {
        return Missions.CONFIG;
    }

    /**
     * Never below 2, so a party can always hold its leader plus one; the "max" debug key lifts the
     * cap to 64.
     */
    public static int max() {
        return broken("max") ? 64 : Math.max(2, cfg().partyMax);
    }

    /**
     * The ally test is false for oneself (see same), and it is true only while partyFriendlyFire
     * is off and the "ff" debug key is not set.
     */
    public static void init() {
        // フレンドリーファイアが無効なら、同じパーティーの者を味方として扱う。
        Techniques.allyProvider((a, b) -> !cfg().partyFriendlyFire && !broken("ff") && same(a, b));

        PartyNet.init();
        ServerTickEvents.END_SERVER_TICK.register(Parties::tick);
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> onJoin(h.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((h, srv) -> onDisconnect(srv, h.field_14140));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
    }

    /**
     * Also runs when the server stops, so no party or invite carries over into the next server
     * start in the same process.
     */
    public static void clear() {
        BY_MEMBER.clear();
        ALL.clear();
        INVITES.clear();
        PartyNet.clear();
    }

    @Nullable
    public static Party of(@Nullable UUID u) {
        return u == null ? null : BY_MEMBER.get(u);
    }

    /** 同じパーティーか（自分自身は含まない）。 */
    public static boolean same(@Nullable UUID a, @Nullable UUID b) {
        if (a == null || b == null || a.equals(b)) return false;
        Party pa = BY_MEMBER.get(a);
        return pa != null && pa.has(b);
    }

    public static List<Party> all() {
        return List.copyOf(ALL);
    }

    /**
     * Insertion order of the inner LinkedHashMap reversed, so the most recent sender comes first;
     * a repeat invite from the same sender overwrites the value but keeps that sender's original
     * position.
     */
    public static List<Invite> invitesTo(UUID u) {
        Map<UUID, Invite> m = INVITES.get(u);
        if (m == null) return List.of();
        var list = new ArrayList<>(m.values());
        Collections.reverse(list); // 新しい順
        return list;
    }

    /**
     * Scans every recipient's map for an entry keyed by this sender; the list has one invite per
     * recipient.
     */
    public static List<Invite> invitesFrom(UUID u) {
        var list = new ArrayList<Invite>();
        for (var m : INVITES.values()) {
            Invite i = m.get(u);
            if (i != null) list.add(i);
        }
        return list;
    }

    /**
     * A member counts as online when the method_14602 lookup on the server's method_3760 is
     * non-null; offline members are skipped rather than returned as null.
     */
    public static List<class_3222> online(MinecraftServer s, Party p) {
        var list = new ArrayList<class_3222>();
        for (UUID u : p.members()) {
            class_3222 sp = s.method_3760().method_14602(u);
            if (sp != null) list.add(sp);
        }
        return list;
    }

    public enum Result {
        OK, SELF, OFFLINE, NOT_LEADER, IN_PARTY, YOU_IN_PARTY,
        ALREADY_MEMBER, FULL, NO_INVITE, NOT_IN_PARTY, NOT_MEMBER, EXPIRED;

        public boolean ok() { return this == OK; }

        public class_2561 text() {
            // For example NOT_LEADER becomes "msg.quatero.party.r.not_leader"; only FULL passes
            // max() as an argument so the message can show the cap.
            String key = "msg.quatero.party.r." + name().toLowerCase(Locale.ROOT);
            return this == FULL ? class_2561.method_43469(key, max())
                    : class_2561.method_43471(key);
        }
    }

    // === 招待 ===

    static long now(MinecraftServer s) {
        // The server's tick counter from method_3780; invite deadlines and away timestamps are all
        // stored in these ticks.
        return s.method_3780();
    }

    /** メンバーの表示名と等級を控える。 */
    static void remember(Party p, class_3222 sp) {
        // Caches the member's name and grade so panels and messages can still show them while the
        // member is offline.
        p.names.put(sp.method_5667(), sp.method_5477().getString());
        p.grades.put(sp.method_5667(), gradeOf(sp));
    }

    /** 等級なしなら -1、進捗データが無ければ -2。 */
    public static int gradeOf(class_3222 sp) {
        // Returns -2 when no PROGRESS attachment exists, -1 for a negative stored grade, and
        // otherwise the grade clamped by Grade.clamp; gradeText tells these cases apart.
        Progress prog = sp.getAttached(SurvivalModule.PROGRESS);
        if (prog == null) return -2;
        return prog.grade < 0 ? -1 : Grade.clamp(prog.grade);
    }

    /** パネルに出す等級。 */
    public static class_2561 gradeText(int g) {
        if (g == -2) return class_2561.method_43470("—");
        return g < 0 ? class_2561.method_43471("grade.quatero.none")
                : Grade.name(g);
    }

    /**
     * The checks run in a fixed order, so the first failing one decides the Result. A sender
     * without a party may invite anyone; only a party's leader may invite, and only while the
     * party is below max().
     */
    public static Result invite(class_3222 from, class_3222 to) {
        MinecraftServer s = from.method_5682();
        if (from == to || from.method_5667().equals(to.method_5667())) return Result.SELF;
        Party fromParty = of(from.method_5667());
        if (fromParty != null && !fromParty.isLeader(from.method_5667())) return Result.NOT_LEADER;
        if (fromParty != null && fromParty.has(to.method_5667())) return Result.ALREADY_MEMBER;
        if (fromParty != null && fromParty.size() >= max()) return Result.FULL;
        if (of(to.method_5667()) != null) return Result.IN_PARTY;

        // The lifetime is partyInviteSec converted to ticks with a floor of 20: for 60 seconds the
        // deadline is now + 1200, and 0 still gives one second.
        long until = now(s) + Math.max(20, Math.round(cfg().partyInviteSec * 20));
        Invite inv = new Invite(from.method_5667(), from.method_5477().getString(),
                to.method_5667(), to.method_5477().getString(), until);
        // 同じ相手に2回招待すれば上書きになる。
        if (!broken("join"))
            INVITES.computeIfAbsent(to.method_5667(), k -> new LinkedHashMap<>()).put(from.method_5667(), inv);

        // The remaining seconds are taken from the stored record, so both messages show the same
        // rounded figure.
        int sec = inv.secondsLeft(now(s));
        from.method_7353(class_2561.method_43469("msg.quatero.party.invite.sent", to.method_5477(), sec)
                .method_27692(class_124.field_1080), false);

        // The recipient gets clickable join and decline buttons that run the party accept or
        // decline command with the sender's name.
        to.method_7353(class_2561.method_43469("msg.quatero.party.invite.got",
                        from.method_5477(), sec).method_27692(class_124.field_1065)
                .method_27693(" ")
                .method_10852(button("msg.quatero.party.btn.join",
                        "/jujutsu party accept " + from.method_5477().getString(), class_124.field_1060,
                        "msg.quatero.party.btn.join.tip"))
                .method_27693(" ")
                .method_10852(button("msg.quatero.party.btn.decline",
                        "/jujutsu party decline " + from.method_5477().getString(), class_124.field_1061,
                        "msg.quatero.party.btn.decline.tip")), false);
        to.method_7353(class_2561.method_43471("msg.quatero.party.invite.hint")
                .method_27692(class_124.field_1063), false);
        to.method_17356(Terminal.S_RECEIVE, class_3419.field_15248, 0.8F, 1.2F);

        PartyNet.dirty(from.method_5667(), to.method_5667());
        Quatero.LOG.info("{} が {} をパーティーに誘った",
                from.method_5477().getString(), to.method_5477().getString());
        return Result.OK;
    }

    /**
     * Builds bold coloured text that runs the given command when clicked and shows the tipKey text
     * on hover.
     */
    static class_5250 button(String key, String command, class_124 color, String tipKey) {
        return class_2561.method_43471(key).method_27694(s -> s.method_10977(color).method_10982(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43471(tipKey))));
    }

    /**
     * The invite is first only read (remove=false), so a failure such as YOU_IN_PARTY or FULL
     * leaves it pending to retry; it is removed on EXPIRED, on OFFLINE and before a successful
     * join.
     */
    public static Result accept(class_3222 to, @Nullable UUID from) {
        MinecraftServer s = to.method_5682();
        Invite inv = take(to.method_5667(), from, false);
        if (inv == null) return Result.NO_INVITE;
        // Same cutoff as tick: an invite expires once its deadline is strictly before now, so it
        // is still valid on its exact deadline tick.
        if (inv.until() < now(s) && !broken("expire")) {
            take(to.method_5667(), inv.from(), true);
            return Result.EXPIRED;
        }
        if (of(to.method_5667()) != null) return Result.YOU_IN_PARTY;

        Party p = of(inv.from());
        class_3222 fromSp = s.method_3760().method_14602(inv.from());
        // An inviter without a party must be online, because a new party is built from their live
        // player object; when p is null past here, fromSp is therefore non-null.
        if (p == null && fromSp == null) {
            take(to.method_5667(), inv.from(), true);
            return Result.OFFLINE;
        }
        if (p != null && p.size() >= max()) return Result.FULL;
        take(to.method_5667(), inv.from(), true);

        if (broken("join")) return Result.OK;
        // The inviter becomes leader of a new party and is registered in ALL and BY_MEMBER before
        // the recipient is added.
        if (p == null) {
            p = new Party(inv.from(), inv.fromName());
            remember(p, fromSp);
            ALL.add(p);
            BY_MEMBER.put(inv.from(), p);
        }
        p.members.add(to.method_5667());
        remember(p, to);
        BY_MEMBER.put(to.method_5667(), p);
        // 他に届いていた招待は捨てる。
        INVITES.remove(to.method_5667());
        // この人が送っていた招待も取り消す。
        dropOutgoing(s, to.method_5667());

        to.method_7353(class_2561.method_43469("msg.quatero.party.youJoined", p.name(p.leader))
                .method_27692(class_124.field_1060), false);
        to.method_7353(class_2561.method_43471("msg.quatero.party.rules")
                .method_27692(class_124.field_1080), false);
        // The joiner is excluded from the broadcast because they were told directly in the lines
        // above.
        broadcast(s, p, class_2561.method_43469("msg.quatero.party.joined",
                to.method_5477(), p.size(), max()).method_27692(class_124.field_1060), to.method_5667());
        PartyNet.dirtyParty(p);
        PartyNet.dirty(to.method_5667(), inv.from());
        Quatero.LOG.info("{} が {} に加わった", to.method_5477().getString(), p);
        return Result.OK;
    }

    /**
     * Unlike accept, the invite is removed at once, and expiry is not checked; with the "manage"
     * debug key the invite stays pending.
     */
    public static Result decline(class_3222 to, @Nullable UUID from) {
        MinecraftServer s = to.method_5682();
        Invite inv = take(to.method_5667(), from, !broken("manage"));
        if (inv == null) return Result.NO_INVITE;
        to.method_7353(class_2561.method_43469("msg.quatero.party.youDeclined", inv.fromName())
                .method_27692(class_124.field_1080), false);
        class_3222 fromSp = s.method_3760().method_14602(inv.from());
        if (fromSp != null)
            fromSp.method_7353(class_2561.method_43469("msg.quatero.party.declined", to.method_5477())
                    .method_27692(class_124.field_1080), false);
        PartyNet.dirty(to.method_5667(), inv.from());
        return Result.OK;
    }

    /** {@code from} 指定時はその送り主のもの、{@code null} なら最新のを取る。 */
    @Nullable
    private static Invite take(UUID to, @Nullable UUID from, boolean remove) {
        Map<UUID, Invite> m = INVITES.get(to);
        if (m == null || m.isEmpty()) return null;
        Invite inv = null;
        if (from != null) inv = m.get(from);
        else for (Invite i : m.values()) inv = i;
        if (inv != null && remove) {
            m.remove(inv.from());
            if (m.isEmpty()) INVITES.remove(to);
        }
        return inv;
    }

    /**
     * Removes this sender's invite from every recipient, marks each affected recipient dirty and
     * deletes maps left empty, all through the iterator so the loop can keep going.
     */
    private static void dropOutgoing(MinecraftServer s, UUID from) {
        for (var it = INVITES.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (e.getValue().remove(from) != null) PartyNet.dirty(e.getKey());
            if (e.getValue().isEmpty()) it.remove();
        }
    }

    // === 除名・脱退 ===

    public static Result leave(class_3222 p) {
        Party party = of(p.method_5667());
        if (party == null) return Result.NOT_IN_PARTY;
        if (broken("manage")) return Result.OK;
        remove(p.method_5682(), party, p.method_5667(), "msg.quatero.party.left");
        p.method_7353(class_2561.method_43471("msg.quatero.party.youLeft")
                .method_27692(class_124.field_1080), false);
        return Result.OK;
    }

    /**
     * The target is looked up before remove so the kicked player can still be told after they are
     * no longer a member.
     */
    public static Result kick(class_3222 leader, UUID target) {
        Party p = of(leader.method_5667());
        if (p == null) return Result.NOT_IN_PARTY;
        if (!p.isLeader(leader.method_5667())) return Result.NOT_LEADER;
        if (target.equals(leader.method_5667())) return Result.SELF;
        if (!p.has(target)) return Result.NOT_MEMBER;
        if (broken("manage")) return Result.OK;
        class_3222 targetSp = leader.method_5682().method_3760().method_14602(target);
        remove(leader.method_5682(), p, target, "msg.quatero.party.kicked");
        if (targetSp != null)
            targetSp.method_7353(class_2561.method_43471("msg.quatero.party.youKicked")
                    .method_27692(class_124.field_1061), false);
        return Result.OK;
    }

    /**
     * PartyCall is told about the leader change before the broadcast and the panel refresh.
     */
    public static Result promote(class_3222 leader, UUID target) {
        Party p = of(leader.method_5667());
        if (p == null) return Result.NOT_IN_PARTY;
        if (!p.isLeader(leader.method_5667())) return Result.NOT_LEADER;
        if (target.equals(leader.method_5667())) return Result.SELF;
        if (!p.has(target)) return Result.NOT_MEMBER;
        if (broken("manage")) return Result.OK;
        p.leader = target;
        PartyCall.onPartyChange(leader.method_5682(), p);
        broadcast(leader.method_5682(), p,
                class_2561.method_43469("msg.quatero.party.leader", p.name(target))
                        .method_27692(class_124.field_1065), null);
        PartyNet.dirtyParty(p);
        return Result.OK;
    }

    /**
     * Only the leader may disband; dissolve then notifies every online member.
     */
    public static Result disband(class_3222 leader) {
        Party p = of(leader.method_5667());
        if (p == null) return Result.NOT_IN_PARTY;
        if (!p.isLeader(leader.method_5667())) return Result.NOT_LEADER;
        if (broken("manage")) return Result.OK;
        dissolve(leader.method_5682(), p);
        return Result.OK;
    }

    /** パーティーから外す。外された本人への通知は呼び出し側が送る。 */
    static void remove(MinecraftServer s, Party p, UUID u, String reasonKey) {
        String name = p.name(u);
        dropOutgoing(s, u); // この人が送った招待を取り消す
        p.members.remove(u);
        p.awaySince.remove(u);
        BY_MEMBER.remove(u);
        PartyNet.dirty(u);
        PartyCall.onPartyChange(s, p);

        if (p.members.isEmpty()) {
            ALL.remove(p);
            return;
        }
        broadcast(s, p, class_2561.method_43469(reasonKey, name)
                .method_27692(class_124.field_1080), null);

        // Leadership passes after the member is gone, so the departed member cannot be chosen
        // again.
        if (p.leader.equals(u)) passLeader(s, p, "msg.quatero.party.leader");

        if (p.size() <= 1) {
            dissolve(s, p);
        } else {
            PartyNet.dirtyParty(p);
        }
        Quatero.LOG.info("{} が {} から外れた（{}）", name, p, reasonKey);
    }

    /**
     * Skips the current leader, picks the first online member in members() order, and otherwise
     * the first offline one. With only the leader left, next stays null and nothing changes.
     */
    static void passLeader(MinecraftServer s, Party p, String key) {
        // オンラインの者を優先し、いなければ入った順で最初の者
        UUID next = null;
        for (UUID u : p.members()) {
            if (u.equals(p.leader)) continue;
            if (s.method_3760().method_14602(u) != null) {
                next = u;
                break;
            }
            if (next == null) next = u;
        }
        if (next == null) return;
        p.leader = next;
        broadcast(s, p, class_2561.method_43469(key, p.name(next))
                .method_27692(class_124.field_1065), null);
    }

    /** パーティーを解散する（全メンバーから除く）。 */
    static void dissolve(MinecraftServer s, Party p) {
        // Iterates over a copy of members, and only afterwards clears members and drops the party
        // from ALL, so every member is unmapped and notified first.
        for (UUID u : new ArrayList<>(p.members)) {
            BY_MEMBER.remove(u);
            class_3222 sp = s.method_3760().method_14602(u);
            if (sp != null)
                sp.method_7353(class_2561.method_43471("msg.quatero.party.disbanded")
                        .method_27692(class_124.field_1080), false);
            PartyNet.dirty(u);
        }
        p.members.clear();
        ALL.remove(p);
        PartyCall.onPartyChange(s, p);
        Quatero.LOG.info("{} を解散した", p);
    }

    /**
     * A null except excludes nobody, since equals(null) is false; offline members are silently
     * skipped.
     */
    public static void broadcast(MinecraftServer s, Party p, class_2561 msg,
                                 @Nullable UUID except) {
        for (UUID u : p.members) {
            if (u.equals(except)) continue;
            class_3222 sp = s.method_3760().method_14602(u);
            if (sp != null) sp.method_7353(msg, false);
        }
    }

    // === チャット ===

    public static Result chat(class_3222 p, String msg) {
        Party party = of(p.method_5667());
        if (party == null) return Result.NOT_IN_PARTY;
        class_5250 c = class_2561.method_43469("msg.quatero.party.chat", p.method_5477(), msg)
                .method_27692(class_124.field_1075);
        MinecraftServer s = p.method_5682();
        // 本人にも送る。
        broadcast(s, party, c, null);
        Quatero.LOG.info("[パーティー {}] <{}> {}",
                party.id.toString().substring(0, 8), p.method_5477().getString(), msg);
        return Result.OK;
    }

    // === 接続イベント ===

    public static void onJoin(class_3222 p) {
        Party party = of(p.method_5667());
        if (party != null && party.awaySince.remove(p.method_5667()) != null) {
            remember(party, p);
            broadcast(p.method_5682(), party,
                    class_2561.method_43469("msg.quatero.party.back", p.method_5477())
                            .method_27692(class_124.field_1060), p.method_5667());
            p.method_7353(class_2561.method_43469("msg.quatero.party.welcomeBack",
                    party.name(party.leader)).method_27692(class_124.field_1060), false);
            PartyNet.dirtyParty(party);
        }
        PartyNet.dirty(p.method_5667());
    }

    /**
     * Incoming and outgoing invites are dropped on logout, but party membership is kept and only
     * timestamped in awaySince.
     */
    public static void onDisconnect(MinecraftServer s, class_3222 p) {
        UUID u = p.method_5667();
        PartyNet.forget(u);
        // 届いていた招待と送った招待を捨てる。
        if (INVITES.remove(u) != null) PartyNet.dirty(u);
        dropOutgoing(s, u);
        PartyCall.onDisconnect(s, p);
        Party party = of(u);
        if (party == null) return;
        // 除名せず、不在として記録する。名前と等級はここで控え直す。
        remember(party, p);
        party.awaySince.put(u, now(s));
        // The grace period is shown in whole minutes, at least 1: 300 seconds gives 5, 20 seconds
        // rounds to 0 and is raised to 1.
        broadcast(s, party, class_2561.method_43469("msg.quatero.party.away",
                        p.method_5477(), Math.max(1, Math.round(cfg().partyGraceSec / 60f)))
                .method_27692(class_124.field_1080), u);
        // Leadership moves only if another member is online; in an all-offline party the absent
        // leader keeps the role.
        if (party.isLeader(u)) {
            boolean someoneOnline = party.members.stream()
                    .anyMatch(x -> !x.equals(u) && s.method_3760().method_14602(x) != null);
            if (someoneOnline) passLeader(s, party, "msg.quatero.party.leaderAway");
        }
        PartyNet.dirtyParty(party);
    }

    // === 定期処理 ===

    static void tick(MinecraftServer s) {
        // PartyNet.tick runs on every tick, while expiry and timeout checks run only when the tick
        // count is a multiple of 20, about once a second.
        if (s.method_3780() % 20 != 0) {
            PartyNet.tick(s);
            return;
        }
        long now = now(s);

        // 招待の期限切れ
        if (!broken("expire"))
        for (var it = INVITES.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            for (var jt = e.getValue().values().iterator(); jt.hasNext(); ) {
                Invite inv = jt.next();
                if (inv.until() >= now) continue;
                jt.remove();
                class_3222 fs = s.method_3760().method_14602(inv.from());
                class_3222 tp = s.method_3760().method_14602(inv.to());
                if (fs != null)
                    fs.method_7353(class_2561.method_43469("msg.quatero.party.expired.from", inv.toName())
                            .method_27692(class_124.field_1080), false);
                if (tp != null)
                    tp.method_7353(class_2561.method_43469("msg.quatero.party.expired.to", inv.fromName())
                            .method_27692(class_124.field_1080), false);
                PartyNet.dirty(inv.from(), inv.to());
            }
            if (e.getValue().isEmpty()) it.remove();
        }

        // 長期オフライン
        long timeout = Math.max(20, Math.round(cfg().partyGraceSec * 20));
        // Iterates over copies because remove can change awaySince and can drop the party from ALL
        // while the loop runs; the has check skips members already removed.
        for (Party p : new ArrayList<>(ALL)) {
            for (var e : new ArrayList<>(p.awaySince.entrySet())) {
                if (now - e.getValue() > timeout && p.has(e.getKey()) && !broken("manage"))
                    remove(s, p, e.getKey(), "msg.quatero.party.timeout");
            }
        }

        // オンラインのメンバーの名前と等級を控え直す
        for (Party p : ALL)
            for (class_3222 sp : online(s, p))
                remember(p, sp);

        PartyNet.tick(s);
    }

    // === デバッグ ===

    public static void debugExpireNow(MinecraftServer s, UUID to) {
        Map<UUID, Invite> m = INVITES.get(to);
        if (m == null) return;
        for (var e : m.entrySet()) {
            Invite inv = e.getValue();
            e.setValue(new Invite(inv.from(), inv.fromName(), inv.to(), inv.toName(), now(s) - 1));
        }
    }

    /** 長期不在にして次の点検で外されるようにする。 */
    public static void debugAwayLong(MinecraftServer s, UUID u) {
        Party p = of(u);
        if (p == null || !p.awaySince.containsKey(u)) return;
        p.awaySince.put(u, now(s) - Math.round(cfg().partyGraceSec * 20) - 40);
    }

    @Nullable
    public static UUID memberByName(Party p, String name) {
        for (UUID u : p.members)
            if (p.name(u).equalsIgnoreCase(name)) return u;
        return null;
    }

    /** メンバー名の一覧。 */
    public static Collection<String> memberNames(@Nullable Party p) {
        // A null party gives an empty list, so callers can pass the result of of() directly.
        if (p == null) return List.of();
        var out = new ArrayList<String>();
        for (UUID u : p.members()) out.add(p.name(u));
        return out;
    }

    /**
     * A copy of all party members, independent of later changes to BY_MEMBER.
     */
    static Set<UUID> allMembers() {
        return new HashSet<>(BY_MEMBER.keySet());
    }
}
