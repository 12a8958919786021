/*
 * Runs a party mission call, in which a party leader's pending offer goes out to the online party
 * members, who answer yes or no. The mission starts once nobody is still waiting, when the leader
 * forces it, or when the deadline passes. Two static maps hold all state: BY_ID keeps every open
 * call, and BY_PLAYER maps the leader and each still-attached member to their call, so a player
 * belongs to at most one call. begin registers the call and notifies members, and answer, go,
 * tick, onDisconnect and onPartyChange all lead to start or close. Both start and close mark the
 * call done and unmap it before doing anything else.
 */
package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.survival.Progress;
import net.quatero.survival.party.Parties;
import net.quatero.survival.party.Party;
import net.quatero.survival.party.PartyNet;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class PartyCall {

    /**
     * A member's reply; begin stores WAIT for each member it asks, and the entry changes only when
     * that member answers or is treated as declining.
     */
    public enum Ans { WAIT, YES, NO }

    /**
     * Snapshot of a player's open call; answered is always true for the leader, yes counts YES
     * replies, and asked counts every asked member whatever they replied.
     */
    public record Status(String leaderName, int secondsLeft, boolean answered, boolean leader,
                         int yes, int asked) {}

    public final UUID id = UUID.randomUUID();
    public final UUID leader;
    final String leaderName;
    final Offer.Pending offer;
    final UUID partyId;
    /**
     * Asked members in the order they were notified; the leader is never a key. Members who
     * declined stay here as NO even after they are removed from BY_PLAYER.
     */
    public final Map<UUID, Ans> answers = new LinkedHashMap<>();
    /**
     * Server tick at which tick() forces the call to start.
     */
    final long deadline;
    /**
     * Set by start or close; once true, every public entry point ignores the call.
     */
    boolean done;

    private static final Map<UUID, PartyCall> BY_ID = new LinkedHashMap<>();
    private static final Map<UUID, PartyCall> BY_PLAYER = new HashMap<>();
    /**
     * Counters for calls begun, calls that produced a mission, and the roster size of the latest
     * mission that started.
     */
    public static int begun, started, lastRoster;

    private PartyCall(class_3222 leader, Offer.Pending offer, Party party) {
        this.leader = leader.method_5667();
        this.leaderName = leader.method_5477().getString();
        this.offer = offer;
        this.partyId = party.id;
        // The wait is at least 40 ticks: partyCallSec 30 gives 600 ticks, while 1 rounds to 20 and
        // is raised to 40.
        this.deadline = leader.method_5682().method_3780()
                + Math.max(40, Math.round(Missions.CONFIG.partyCallSec * 20.0F));
    }

    @Nullable public static PartyCall of(UUID player) { return BY_PLAYER.get(player); }

    public static List<PartyCall> all() { return List.copyOf(BY_ID.values()); }

    /**
     * False for unknown calls, closed calls, players never asked and players who already answered,
     * because the answers lookup then gives null, YES or NO.
     */
    static boolean waiting(UUID call, UUID player) {
        PartyCall c = BY_ID.get(call);
        return c != null && !c.done && c.answers.get(player) == Ans.WAIT;
    }

    @Nullable public static Status status(MinecraftServer s, UUID player) {
        PartyCall c = BY_PLAYER.get(player);
        if (c == null || c.done) return null;
        int yes = 0;
        for (Ans a : c.answers.values()) if (a == Ans.YES) yes++;
        // Remaining seconds round up: 21 ticks left gives (21 + 19) / 20 = 2, and a passed
        // deadline clamps to 0.
        int left = (int) Math.max(0L, ((c.deadline - s.method_3780()) + 19L) / 20L);
        boolean leader = c.leader.equals(player);
        return new Status(c.leaderName, left, leader || c.answers.get(player) != Ans.WAIT, leader,
                yes, c.answers.size());
    }

    /**
     * Stops at the first online party member who is not the leader.
     */
    static boolean othersOnline(MinecraftServer s, Party party, UUID leader) {
        for (class_3222 m : Parties.online(s, party))
            if (!m.method_5667().equals(leader)) return true;
        return false;
    }

    /**
     * A call is wanted only from the party leader with at least one other member online, and for
     * solo-only missions only while Parties.broken("solo") is true.
     */
    public static boolean wantsCall(class_3222 p, MissionSpec spec) {
        Party party = Parties.of(p.method_5667());
        if (party == null || !party.isLeader(p.method_5667())) return false;
        if (!othersOnline(p.method_5682(), party, p.method_5667())) return false;
        return !spec.soloOnly() || Parties.broken("solo");
    }

    /**
     * Only members above the mission grade get a lookup: a grade 3 member on a grade 1 mission
     * passes 2 to Grade.at with payBelowMul and fallback 0. An equal or lower grade, or
     * Parties.broken("pay"), gives 1.
     */
    public static float memberPayMul(int memberGrade, int missionGrade) {
        int over = memberGrade - missionGrade;
        return over > 0 && !Parties.broken("pay")
                ? Grade.at(Missions.CONFIG.payBelowMul, over, 0f) : 1f;
    }

    /**
     * Returns no lines without a party, otherwise at most one warning: not leader, solo-only
     * mission, or, with others online, the party summary. Being the lone online member of a party
     * also returns no lines.
     */
    static List<class_2561> leaderLines(class_3222 p, MissionSpec spec) {
        List<class_2561> out = new ArrayList<>();
        Party party = Parties.of(p.method_5667());
        if (party == null) return out;
        if (!party.isLeader(p.method_5667())) {
            out.add(class_2561.method_43471("msn.quatero.warn.partyNotLeader"));
        } else if (spec.soloOnly()) {
            out.add(class_2561.method_43471("msn.quatero.warn.partySolo"));
        } else if (othersOnline(p.method_5682(), party, p.method_5667())) {
            // n includes the leader, so n - 1 is the number of companions shown, e.g. 4 online
            // shows 3. Both multipliers use the full n and are formatted to one decimal.
            int n = Parties.online(p.method_5682(), party).size();
            out.add(class_2561.method_43469("msn.quatero.warn.partyLead", n - 1,
                    String.format(Locale.ROOT, "%.1f", MissionCurses.partyCurseMul(n)),
                    String.format(Locale.ROOT, "%.1f",
                            MissionCurses.partyHpMul(n))));
        }
        return out;
    }

    List<class_2561> memberLines(MinecraftServer s) {
        List<class_2561> out = new ArrayList<>();
        // This floors, unlike secondsLeft, so 21 ticks left shows 1 here but 2 there.
        int left = (int) Math.max(0L, (deadline - s.method_3780()) / 20L);
        out.add(class_2561.method_43469("msn.quatero.warn.partyCall", leaderName, left));
        // Contribution seconds are shown as rounded minutes, e.g. 90 seconds shows as 2.
        out.add(class_2561.method_43469("msn.quatero.warn.partyShare",
                Math.round(Missions.CONFIG.payContributionSec / 60f)));
        return out;
    }

    public int secondsLeft(MinecraftServer s) {
        return (int) Math.max(0L, (deadline - s.method_3780() + 19L) / 20L);
    }

    /**
     * Returns null only when the leader has no party. Each online member other than the leader is
     * skipped if already mapped to a call or blocked by Offer.openCall, with the first reason
     * shown. Otherwise the member is recorded as WAIT, mapped to this call and sent open/decline
     * buttons.
     */
    @Nullable
    static PartyCall begin(class_3222 leader, Offer.Pending o) {
        Party party = Parties.of(leader.method_5667());
        if (party == null) return null;
        MinecraftServer s = leader.method_5682();
        PartyCall old = BY_PLAYER.get(leader.method_5667());
        // The leader's mapping may be a call they were only asked to join; closing it cancels that
        // whole call for everyone in it.
        if (old != null && !old.done) close(s, old, "msg.quatero.party.call.cancelled");
        PartyCall call = new PartyCall(leader, o, party);
        BY_ID.put(call.id, call);
        BY_PLAYER.put(call.leader, call);
        begun++;
        int notified = 0;
        for (class_3222 m : Parties.online(s, party)) {
            if (m.method_5667().equals(call.leader)) continue;
            // Members already tied to another call are skipped
            if (BY_PLAYER.containsKey(m.method_5667())) {
                leader.method_7353(class_2561.method_43469("msg.quatero.party.call.skip",
                        m.method_5477(), class_2561.method_43471("msn.quatero.refuse.busy"))
                        .method_27692(class_124.field_1080), false);
                continue;
            }
            // A member is recorded only when this list is empty; the first reason is what both
            // sides are told.
            List<Offer.Reason> blocked = Offer.openCall(m, call);
            if (!blocked.isEmpty()) {
                class_2561 why = blocked.get(0).text();
                m.method_7353(class_2561.method_43469("msg.quatero.party.call.cannot",
                        call.leaderName, why).method_27692(class_124.field_1061), false);
                leader.method_7353(class_2561.method_43469("msg.quatero.party.call.skip",
                        m.method_5477(), why).method_27692(class_124.field_1080), false);
                continue;
            }
            call.answers.put(m.method_5667(), Ans.WAIT);
            BY_PLAYER.put(m.method_5667(), call);
            notified++;
            m.method_7353(class_2561.method_43469("msg.quatero.party.call.got",
                            call.leaderName, call.secondsLeft(s))
                    .method_27692(class_124.field_1065)
                    .method_27693(" ").method_10852(button("msg.quatero.party.btn.open",
                            "/jujutsu party mission open", class_124.field_1060))
                    .method_27693(" ").method_10852(button("msg.quatero.party.btn.decline",
                            "/jujutsu party mission decline", class_124.field_1061)), false);
            PartyNet.dirty(m.method_5667());
        }
        Quatero.LOG.info("{} がパーティーの任務を呼びかけた（{}・{} 人に警告）", call.leaderName,
                o.spec, notified);
        // With nobody asked, answers is empty, so start runs with only the leader on the roster.
        if (notified == 0) {
            leader.method_7353(class_2561.method_43471("msg.quatero.party.call.alone")
                    .method_27692(class_124.field_1080), false);
            start(s, call);
            return call;
        }
        leader.method_7353(class_2561.method_43469("msg.quatero.party.call.wait",
                        notified, call.secondsLeft(s)).method_27692(class_124.field_1065)
                .method_27693(" ").method_10852(button("msg.quatero.party.btn.go",
                        "/jujutsu party mission go", class_124.field_1060))
                .method_27693(" ").method_10852(button("msg.quatero.party.btn.cancel",
                        "/jujutsu party mission cancel", class_124.field_1061)), false);
        PartyNet.dirty(call.leader);
        return call;
    }

    /**
     * Builds bold, colored text that carries the command as its click event and shows the key +
     * ".tip" translation as hover text.
     */
    static class_5250 button(String key, String command, class_124 color) {
        return class_2561.method_43471(key).method_27694(st -> st.method_10977(color).method_10982(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43471(key + ".tip"))));
    }

    /**
     * Ignores players with no open call, the leader, and anyone who already answered. A NO also
     * forgets the player's offer and unmaps them, so another call can pick them up while their NO
     * stays in answers.
     */
    public static void answer(class_3222 q, boolean yes) {
        PartyCall c = BY_PLAYER.get(q.method_5667());
        if (c == null || c.done || c.leader.equals(q.method_5667())
                || c.answers.get(q.method_5667()) != Ans.WAIT) return;
        c.answers.put(q.method_5667(), yes ? Ans.YES : Ans.NO);
        if (!yes) {
            Offer.forget(q.method_5667());
            BY_PLAYER.remove(q.method_5667());
        }
        MinecraftServer s = q.method_5682();
        class_3222 lp = s.method_3760().method_14602(c.leader);
        if (lp != null) lp.method_7353(class_2561.method_43469(
                yes ? "msg.quatero.party.call.yes" : "msg.quatero.party.call.no", q.method_5477())
                .method_27692(yes ? class_124.field_1060 : class_124.field_1080), false);
        q.method_7353(class_2561.method_43469(
                yes ? "msg.quatero.party.call.youYes" : "msg.quatero.party.call.youNo", c.leaderName)
                .method_27692(class_124.field_1080), false);
        PartyNet.dirty(q.method_5667(), c.leader);
        // Start as soon as nobody is still waiting to answer
        boolean allIn = true;
        for (Ans a : c.answers.values()) if (a == Ans.WAIT) allIn = false;
        // A decline can be the last reply, so a call where every member said no still starts, with
        // the leader alone.
        if (allIn) start(s, c);
    }

    /**
     * Only an asked member still at WAIT can reopen; the leader always gets the "none" message
     * because the leader has no answers entry.
     */
    public static void reopen(class_3222 q) {
        PartyCall c = BY_PLAYER.get(q.method_5667());
        if (c == null || c.done || c.answers.get(q.method_5667()) != Ans.WAIT) {
            q.method_7353(class_2561.method_43471("msg.quatero.party.call.none")
                    .method_27692(class_124.field_1080), false);
            return;
        }
        List<Offer.Reason> blocked = Offer.openCall(q, c);
        if (!blocked.isEmpty()) q.method_7353(class_2561.method_43469(
                        "msg.quatero.party.call.cannot", c.leaderName, blocked.get(0).text())
                .method_27692(class_124.field_1061), false);
    }

    public static boolean go(class_3222 leader) {
        PartyCall c = BY_PLAYER.get(leader.method_5667());
        // Only the call's own leader passes; a member mapped to the call gets false.
        if (c == null || c.done || !c.leader.equals(leader.method_5667())) return false;
        start(leader.method_5682(), c);
        return true;
    }

    public static boolean cancel(class_3222 leader) {
        PartyCall c = BY_PLAYER.get(leader.method_5667());
        if (c == null || c.done || !c.leader.equals(leader.method_5667())) return false;
        close(leader.method_5682(), c, "msg.quatero.party.call.cancelled");
        return true;
    }

    /**
     * close does not check done, so start can call it after setting done itself. It unmaps the
     * call first, then forgets the offer of, messages and refreshes every participant, including
     * members who already declined.
     */
    static void close(MinecraftServer s, PartyCall c, String key) {
        c.done = true;
        forget(c);
        for (UUID u : participants(c)) {
            Offer.forget(u);
            class_3222 p = s.method_3760().method_14602(u);
            if (p != null) p.method_7353(class_2561.method_43469(key, c.leaderName)
                    .method_27692(class_124.field_1080), false);
            PartyNet.dirty(u);
        }
        Quatero.LOG.info("{} の呼びかけを閉じた（{}）", c.leaderName, key);
    }

    /**
     * Leader first, then asked members in notification order, whatever their answer.
     */
    static List<UUID> participants(PartyCall c) {
        List<UUID> ids = new ArrayList<>();
        ids.add(c.leader);
        ids.addAll(c.answers.keySet());
        return ids;
    }

    static void forget(PartyCall c) {
        BY_ID.remove(c.id);
        // Removes every mapping to this exact call object, which covers the leader and every
        // member who has not declined.
        BY_PLAYER.values().removeIf(x -> x == c);
    }


    /**
     * The done check stops a second start, for example a deadline tick after go. The call is
     * unmapped before any check, so even a failed start leaves no player tied to it.
     */
    static void start(MinecraftServer s, PartyCall c) {
        if (c.done) return;
        c.done = true;
        forget(c);
        class_3222 lp = s.method_3760().method_14602(c.leader);
        // Looked up before the leader's presence check; party may be null here, and then every
        // accepting member is dropped below.
        Party party = Parties.of(c.leader);
        if (lp == null) {
            close(s, c, "msg.quatero.party.call.leaderGone");
            return;
        }
        // Copied so STALE can be added without touching the list that Offer.reasons returned.
        List<Offer.Reason> why = new ArrayList<>(Offer.reasons(lp));
        // The offer is stale once the board entry or the day has changed
        Progress pr = Terminal.progress(lp);
        Board.Entry live = pr == null ? null : Board.entry(lp, pr, c.offer.slot);
        // The offer is stale if the board slot is empty, holds a spec with another seed, or the
        // board day has moved on since the offer.
        if (live == null || live.spec().seed != c.offer.spec.seed
                || Board.day(s) != c.offer.day)
            why.add(Offer.Reason.STALE);
        if (!why.isEmpty()) {
            // Members' offers are forgotten here, and close forgets them again along with the
            // leader's.
            for (UUID u : c.answers.keySet()) Offer.forget(u);
            MissionNet.refuse(lp, why);
            close(s, c, "msg.quatero.party.call.leaderCannot");
            lp.method_7353(why.get(0).text().method_27661()
                    .method_27692(class_124.field_1061), false);
            return;
        }
        List<class_3222> rolls = new ArrayList<>();
        rolls.add(lp);
        Map<UUID, Missions.Accept> accepts = new LinkedHashMap<>();
        // The leader accepts with the offered slot, seed, day, pay multiplier and vows; members
        // get slot -1, seed 0 and day -1 with only their own pay multiplier.
        accepts.put(lp.method_5667(), new Missions.Accept(
                c.offer.slot, c.offer.seed, c.offer.day, false, c.offer.payMul, c.offer.vows));
        for (Map.Entry<UUID, Ans> ve : c.answers.entrySet()) {
            UUID u = ve.getKey();
            class_3222 p = s.method_3760().method_14602(u);
            // Every asked member's offer is forgotten whether or not they join; offline members
            // are dropped without a message.
            Offer.forget(u);
            if (p == null) continue;
            if (ve.getValue() != Ans.YES) {
                if (ve.getValue() == Ans.WAIT) p.method_7353(
                                class_2561.method_43469("msg.quatero.party.call.late", c.leaderName)
                                .method_27692(class_124.field_1080), false);
                continue;
            }
            // YES members who have left the party are dropped silently, and so is every member
            // while Parties.broken("roster") is true.
            if (party == null || !party.has(u)
                    || Parties.broken("roster")) continue;
            List<Offer.Reason> ban = Offer.callReasons(p, c.offer.spec);
            if (!ban.isEmpty()) {
                p.method_7353(class_2561.method_43469("msg.quatero.party.call.cannot",
                        c.leaderName, ban.get(0).text()).method_27692(class_124.field_1061), false);
                lp.method_7353(class_2561.method_43469("msg.quatero.party.call.skip",
                        p.method_5477(), ban.get(0).text()).method_27692(class_124.field_1080), false);
                continue;
            }
            Progress mp = Terminal.progress(p);
            rolls.add(p);
            // A member without progress is priced as grade 0.
            accepts.put(u, new Missions.Accept(-1, 0L, -1L, false,
                    memberPayMul(mp == null ? 0 : Board.grade(mp), c.offer.spec.grade)));
        }
        Missions.Start r = Missions.start(s, rolls, c.offer.spec, accepts);
        Mission ms = r.mission();
        if (ms == null) {
            // A refusal maps TOO_MANY to BUSY, UNKNOWN_TYPE to NO_SITE and anything else to STALE,
            // and the reason is shown to everyone on the roster. The call is already unmapped, so
            // nothing retries it.
            Offer.Reason reason = r.refuse() == Missions.Refuse.TOO_MANY ? Offer.Reason.BUSY
                    : r.refuse() == Missions.Refuse.UNKNOWN_TYPE ? Offer.Reason.NO_SITE
                    : Offer.Reason.STALE;
            for (class_3222 p : rolls)
                p.method_7353(reason.text().method_27661().method_27692(class_124.field_1061), false);
            for (UUID u : participants(c)) PartyNet.dirty(u);
            Quatero.LOG.info("{} の呼びかけの帳が下りなかった：{}", c.leaderName, r.refuse());
            return;
        }
        for (class_3222 p : rolls) {
            // Only players the mission actually placed are booked: the leader books the full
            // offer, the others the member form.
            if (ms.member(p.method_5667()) == null) continue;
            if (p == lp) Offer.booked(p, c.offer, ms);
            else Offer.bookedMember(p, ms);
            MissionNet.accepted(p, ms);
            p.method_7353(class_2561.method_43469("msg.quatero.party.call.start",
                    ms.roster.size()).method_27692(class_124.field_1065), false);
            PartyNet.dirty(p.method_5667());
        }
        started++;
        lastRoster = ms.roster.size();
        Quatero.LOG.info("{} のパーティーの任務の帳が下りる（名簿 {} 人）", c.leaderName,
                ms.roster.size());
    }


    static void tick(MinecraftServer s) {
        // Deadlines are checked every tenth tick, so a call can run up to 9 ticks past its
        // deadline.
        if (BY_ID.isEmpty() || s.method_3780() % 10 != 0) return;
        // Iterates over a copy because start removes calls from BY_ID.
        for (PartyCall c : new ArrayList<>(BY_ID.values()))
            if (!c.done && s.method_3780() >= c.deadline) start(s, c);
    }

    public static void onDisconnect(MinecraftServer s, class_3222 p) {
        PartyCall c = BY_PLAYER.get(p.method_5667());
        if (c == null || c.done) return;
        // A leaving leader closes the call; a leaving member declines through answer, which does
        // nothing if they already answered.
        if (c.leader.equals(p.method_5667())) close(s, c, "msg.quatero.party.call.leaderGone");
        else answer(p, false);
    }

    /**
     * Closes this party's open calls when their leader is gone or no longer leader. Otherwise WAIT
     * members who left decline: online ones through answer, which tells the leader and can start
     * the call. Offline ones are set to NO directly, which neither unmaps them nor checks whether
     * all have answered.
     */
    public static void onPartyChange(MinecraftServer s, Party party) {
        for (PartyCall c : new ArrayList<>(BY_ID.values())) {
            if (c.done || !c.partyId.equals(party.id)) continue;
            if (!party.has(c.leader) || !party.isLeader(c.leader)) {
                close(s, c, "msg.quatero.party.call.cancelled");
                continue;
            }
            // Members who left the party count as having declined
            for (Map.Entry<UUID, Ans> e : new ArrayList<>(c.answers.entrySet()))
                if (e.getValue() == Ans.WAIT && !party.has(e.getKey())) {
                    class_3222 p = s.method_3760().method_14602(e.getKey());
                    if (p != null) answer(p, false);
                    else c.answers.put(e.getKey(), Ans.NO);
                }
        }
    }

    /**
     * Drops every call without messages and without marking them done.
     */
    public static void clear() { BY_ID.clear(); BY_PLAYER.clear(); }
}
