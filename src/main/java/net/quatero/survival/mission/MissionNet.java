/*
 * Builds and sends the mission terminal and battlefield packets, and registers the server handlers
 * for what clients send back. Each handler reads its payload, then passes the work to
 * openTerminal, Offer or Shop. Each outgoing method writes a fixed field order that the client
 * reader must take in the same order. Lists go through list, which writes a count clipped to a cap
 * and then that many items. SENT_HUD is the only shared state: hud stores a fingerprint per player
 * so that unchanged periodic updates are skipped, and enter and leave clear it so the next HUD
 * after either one is sent.
 */
package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Net;
import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.Bank;
import net.quatero.survival.Bestiary;
import net.quatero.survival.Gates;
import net.quatero.survival.Grades;
import net.quatero.survival.Progress;
import net.quatero.survival.Shop;
import net.quatero.survival.SurvivalState;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 任務の端末と戦場のパケット。
 *
 *  OPEN OFFER BUY REROLL HOLD ACCEPT (C2S) — 端末を開く・枠を選ぶ・買う・引き直す・長押し・受ける。
 *  TERMINAL SHOP BESTIARY WARN REFUSE ACCEPTED (S2C) — 端末の画面・店・図鑑・警告・断り・受理。
 *  ENTER LEAVE RETREAT CURTAIN EDGES HINT HUD OUTCOME (S2C) — 戦場の結界・撤退・幕・出口・手がかり・表示・結末。
 *
 * 書く順と上限は客側の読み手（survival/client の MissionClient・MissionUi・MissionTypesFx・FingerClient）と同じにする。
 */
public final class MissionNet {
    private MissionNet() {}

    /**
     * Channels the client sends on; each id must match the one the client side registers.
     */
    public static final class_2960 OPEN = Quatero.id("msn_open");
    public static final class_2960 OFFER = Quatero.id("msn_offer");
    public static final class_2960 BUY = Quatero.id("msn_buy");
    public static final class_2960 REROLL = Quatero.id("msn_reroll");
    public static final class_2960 HOLD = Quatero.id("msn_hold");
    public static final class_2960 ACCEPT = Quatero.id("msn_accept");

    /**
     * Channels for terminal screens, the shop, the field book and the replies to an acceptance
     * attempt.
     */
    public static final class_2960 TERMINAL = Quatero.id("msn_terminal");
    public static final class_2960 SHOP = Quatero.id("msn_shop");
    public static final class_2960 BESTIARY = Quatero.id("msn_bestiary");
    public static final class_2960 WARN = Quatero.id("msn_warn");
    public static final class_2960 REFUSE = Quatero.id("msn_refuse");
    public static final class_2960 ACCEPTED = Quatero.id("msn_accepted");

    /**
     * Channels for the battlefield, sent while a player is in or leaving a mission plot.
     */
    public static final class_2960 ENTER = Quatero.id("msn_enter");
    public static final class_2960 LEAVE = Quatero.id("msn_leave");
    public static final class_2960 RETREAT = Quatero.id("msn_retreat");
    public static final class_2960 CURTAIN = Quatero.id("msn_curtain");
    public static final class_2960 EDGES = Quatero.id("msn_edges");
    public static final class_2960 HINT = Quatero.id("msn_hint");
    public static final class_2960 HUD = Quatero.id("msn_hud");
    public static final class_2960 OUTCOME = Quatero.id("msn_outcome");

    /** TERMINAL の種類。 */
    static final byte BOARD = 0, INSIDE = 1, CLOSED = 2;

    /** 幕のドームの半径。 */
    static final float CURTAIN_R = 2.5f;

    /** 最後に送った HUD の指紋（人ごと）。同じものは定期送信で送らない。 */
    private static final Map<UUID, Integer> SENT_HUD = new HashMap<>();

    /**
     * Registers one receiver for each of the six client channels.
     */
    public static void init() {
        // Every handler reads its fields on the network thread and acts on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(OPEN, (srv, p, h, b, r) -> srv.execute(() -> openTerminal(p)));
        ServerPlayNetworking.registerGlobalReceiver(OFFER, (srv, p, h, b, r) -> {
            int slot = b.method_10816();
            srv.execute(() -> Offer.open(p, slot));
        });
        ServerPlayNetworking.registerGlobalReceiver(BUY, (srv, p, h, b, r) -> {
            // The shop id is read with a 64-character cap, so a longer string makes the read fail
            // before Shop.buy runs.
            String id = b.method_10800(64);
            srv.execute(() -> Shop.buy(p, id));
        });
        ServerPlayNetworking.registerGlobalReceiver(REROLL, (srv, p, h, b, r) -> srv.execute(() -> Shop.reroll(p)));
        ServerPlayNetworking.registerGlobalReceiver(HOLD, (srv, p, h, b, r) -> {
            // The token is read before the pressed flag, in the order the client writes them.
            long token = b.readLong();
            boolean down = b.readBoolean();
            srv.execute(() -> Offer.hold(p, token, down));
        });
        ServerPlayNetworking.registerGlobalReceiver(ACCEPT, (srv, p, h, b, r) -> {
            long token = b.readLong();
            boolean confirmed = b.readBoolean();
            // The vow count comes last, after the token and the confirmation flag.
            int vows = b.method_10816();
            srv.execute(() -> Offer.accept(p, token, confirmed, vows));
        });
    }

    /** 件数（上限で切る）と、その数だけの項目を書く。客側も同じ上限で読む。 */
    static <T> void list(class_2540 b, List<T> xs, int max, BiConsumer<class_2540, T> w) {
        // The count is the smaller of the cap and the size. For example, 40 items with max 32
        // writes 32, then the first 32 items; the rest are dropped. An empty list writes only 0.
        int n = Math.min(max, xs.size());
        b.method_10804(n);
        for (int i = 0; i < n; i++) w.accept(b, xs.get(i));
    }

    static void pos(class_2540 b, class_2338 pos) {
        // The same eight bytes the client's readBlockPos takes.
        b.writeLong(pos.method_10063());
    }

    // ---- 端末 -----------------------------------------------------------------

    /** 端末を使った：任務中なら中の様子、任務が使えなければ閉じた画面、それ以外は板・店・図鑑。 */
    public static void openTerminal(class_3222 p) {
        MinecraftServer server = p.method_5682();
        // The sound plays before any check, so a closed or in-mission terminal still makes it.
        p.method_17356(Terminal.S_OPEN, class_3419.field_15248, 0.7f, 1.0f);
        // Membership is checked first, so a player already on a mission sees the INSIDE view even
        // when missions are off.
        Mission m = Missions.memberOf(p.method_5667());
        if (m != null) {
            Net.send(p, TERMINAL, b -> {
                b.writeByte(INSIDE);
                b.method_10797(m.id);
                b.method_10805(m.spec.objectiveName());
                b.method_10804(m.timeLeft);
                b.method_10804(m.timeTotal);
                b.method_10804(m.remaining());
                b.method_10804(m.kills);
                list(b, m.openExits(), 32, MissionNet::pos);
                // The roster keys are copied into a list because list needs a List. Only the first
                // 16 members are sent.
                list(b, new ArrayList<>(m.roster.keySet()), 16, (w, id) -> {
                    class_3222 mate = server.method_3760().method_14602(id);
                    // An offline member shows as the first 8 characters of their UUID and is
                    // always sent as not alive.
                    w.method_10814(mate == null ? id.toString().substring(0, 8) : mate.method_5477().getString());
                    w.writeBoolean(mate != null && mate.method_5805());
                });
            });
            return;
        }
        Progress pr = Terminal.progress(p);
        // Checks run in order: missions switched off gives OFF. Missing progress and a
        // not-awakened player both give NOT_AWAKENED. Otherwise why stays null and the full
        // terminal follows.
        class_2561 why = !Missions.active(server) ? Offer.Reason.OFF.text()
                : pr == null || !Terminal.awakened(p, pr) ? Offer.Reason.NOT_AWAKENED.text() : null;
        if (why != null) {
            Net.send(p, TERMINAL, b -> {
                b.writeByte(CLOSED);
                b.method_10805(why);
            });
            return;
        }
        // The shop and field book tabs have no request of their own, so they come with the board.
        sendBoard(p, pr);
        // A null result with an empty argument tells the client the shop was only opened and no
        // purchase happened.
        shop(p, null, "");
        bestiary(p);
    }

    /** 板（TERMINAL の BOARD）。開いている板は客側でその場で差し替わる。 */
    public static void sendBoard(class_3222 p, Progress pr) {
        // Entries, reasons and grade are worked out before the send, so the buffer writer only
        // copies values.
        List<Board.Entry> entries = Board.entries(p, pr);
        List<Offer.Reason> reasons = Offer.reasons(p);
        int g = Board.grade(pr);
        Net.send(p, TERMINAL, b -> {
            b.writeByte(BOARD);
            b.writeBoolean(pr.admitted);
            b.method_10805(Grade.name(g));
            b.method_10804(pr.merit);
            // next goes on the wire plus one, so 0 means there is no next grade.
            b.method_10804(g >= Grade.SPECIAL ? 0 : Grades.need(g + 1) + 1);
            // The threshold of the current grade, which the client can pair with the next one to
            // show progress.
            b.method_10804(Grades.need(g));
            // The next grade is clamped at SPECIAL, so at the top grade this repeats SPECIAL while
            // the threshold before it is 0.
            b.method_10804(Math.min(Grade.SPECIAL, g + 1));
            // The exam flag is set only when the player is ready and the config requires an exam.
            b.writeBoolean(Grades.examReady(pr) && Missions.CONFIG.examRequired);
            list(b, entries, 16, (w, e) -> {
                MissionSpec s = e.spec();
                w.method_10804(e.slot());
                w.method_10814(s.kind.id());
                w.method_10804(s.grade);
                w.writeBoolean(e.fixed());
                w.writeBoolean(e.below());
                w.method_10805(place(s));
                w.method_10805(class_2561.method_43469("msn.quatero.sup", MissionNames.surname(s.supervisor)));
                // Ticks become whole seconds by integer division, e.g. 1219 ticks gives 60.
                w.method_10804(s.timeTicks / 20);
                w.method_10791(yen(e));
                // Merit is scaled by the pay multiplier, floored at zero and rounded. For example,
                // merit 10 with payMul 1.25 gives 12.5, which rounds to 13; a negative payMul
                // gives 0.
                w.method_10804(Math.round(s.merit * Math.max(0f, e.payMul())));
                w.method_10805(s.objectiveName());
                w.writeBoolean(s.soloOnly());
                // Each entry carries its own nested list of brief lines, capped at 24.
                list(w, brief(s), 24, class_2540::method_10805);
            });
            list(b, reasons, 24, (w, r) -> w.method_10814(r.key()));
            // The board ends with a long read from Board.ticksToNext for the server.
            b.method_10791(Board.ticksToNext(p.method_5682()));
        });
    }

    /** 枠の払いの見込み（割増なし）。 */
    static long yen(Board.Entry e) {
        // Combines the entry multiplier with the kind multiplier; the last argument is 0, which
        // matches the no-bonus estimate.
        return Rewards.yenFor(e.spec().pay, e.payMul() * Rewards.kindPayMul(e.spec()), e.spec().story(), 0f);
    }

    /** 町と現場。 */
    static class_2561 place(MissionSpec s) {
        // The site part is a translation key built from siteBase, so each base needs a matching
        // language entry.
        return class_2561.method_43469("msn.quatero.place", MissionNames.town(s.town),
                class_2561.method_43471("msn.quatero.site." + s.siteBase()));
    }

    /** 概要の段落：被害の様子と目撃の様子。 */
    static List<class_2561> brief(MissionSpec s) {
        // floorMod keeps both indexes in range even for negative values. For example, if DAMAGES
        // were 4, a damage of -1 would pick entry 3.
        return List.of(
                class_2561.method_43471("msn.quatero.brief.damage." + Math.floorMod(s.damage, MissionNames.DAMAGES)),
                class_2561.method_43471("msn.quatero.brief.common." + Math.floorMod(s.common, MissionNames.COMMONS)));
    }

    /** 運営コマンド用の 1 行。 */
    public static class_2561 describe(Board.Entry e) {
        MissionSpec s = e.spec();
        // Slot, grade name, kind id, site, length in seconds and estimated pay, followed by any
        // flags.
        class_5250 out = class_2561.method_43470("[" + e.slot() + "] ").method_10852(Grade.name(s.grade))
                .method_27693(" " + s.kind.id() + " " + s.site + " " + s.timeTicks / 20 + " 秒 ")
                .method_10852(Grade.yenText(yen(e)));
        if (e.fixed()) out.method_27693(" 固定");
        if (e.below()) out.method_27693(" 下の等級");
        if (s.soloOnly()) out.method_27693(" 単独");
        return out;
    }

    /** 店の様子。result が null なら開いただけ。 */
    public static void shop(class_3222 p, @Nullable Shop.Result result, String arg) {
        MinecraftServer server = p.method_5682();
        Progress pr = Terminal.progress(p);
        long bal = Bank.balance(server, p.method_5667());
        // Up to 32 recent ledger records are fetched, the same number the list call below allows.
        List<SurvivalState.LogRec> log = Bank.recent(SurvivalState.get(server), p.method_5667(), 32);
        // 0 = the reroll can be bought, 1 = not admitted yet, 2 = nothing left to reroll.
        int state = pr == null || !pr.admitted ? 1 : !Board.canReroll(pr) ? 2 : 0;
        Net.send(p, SHOP, b -> {
            b.method_10791(bal);
            list(b, log, 32, (w, r) -> {
                w.method_10791(r.day());
                w.writeLong(r.delta());
                w.method_10791(r.balance());
                w.method_10814(r.why());
            });
            list(b, Shop.GOODS, 64, (w, g) -> {
                w.method_10814(g.id());
                w.method_10793(g.stack());
                w.method_10791(Shop.price(g));
                w.method_10804(g.minGrade());
            });
            // Without progress, the reroll price, count and grade all go out as 0.
            b.method_10791(pr == null ? 0L : Board.rerollPrice(pr));
            b.method_10804(pr == null ? 0 : pr.rr);
            b.writeByte(state);
            b.method_10804(pr == null ? 0 : Board.grade(pr));
            // The result name and its argument let the client report what the last purchase
            // attempt did.
            b.method_10814(result == null ? "" : result.name());
            b.method_10814(arg);
        });
    }

    /** 図鑑。 */
    static void bestiary(class_3222 p) {
        Net.send(p, BESTIARY, b -> list(b, Bestiary.rows(p), 64, (w, r) -> {
            w.method_10814(r.id());
            w.method_10804(r.grade());
            w.writeBoolean(r.canon());
            w.writeBoolean(r.boss());
            w.method_10804(r.exorcised());
            w.method_10804(r.absorbed());
        }));
    }

    // ---- 受ける ---------------------------------------------------------------

    /** 受ける前の警告。pc があれば集合の招集への警告。 */
    public static void warn(class_3222 p, long token, Board.Entry e, boolean confirm, int lock, int hold,
                            List<class_2561> extra, @Nullable PartyCall pc) {
        MinecraftServer server = p.method_5682();
        MissionSpec s = e.spec();
        // The warning lines are copied into a new list so extra can be appended without changing
        // the list Offer returns.
        List<class_2561> lines = new ArrayList<>(Offer.warnLines(p, s));
        lines.addAll(extra);
        Offer.Loss loss = Offer.loss(p);
        Net.send(p, WARN, b -> {
            b.writeLong(token);
            b.method_10804(e.slot());
            // The cap of 16 covers the base lines and extra together, so extras past that point
            // are dropped.
            list(b, lines, 16, class_2540::method_10805);
            list(b, Offer.redLines(p), 8, class_2540::method_10805);
            b.writeByte(Offer.lossVariant(server));
            b.writeBoolean(confirm);
            b.method_10804(lock);
            b.method_10804(hold);
            // Up to 12 lost stacks are shown; the count from loss.more goes right after them.
            list(b, loss.shown(), 12, class_2540::method_10793);
            b.method_10804(loss.more());
            b.method_10805(place(s));
            b.method_10805(class_2561.method_43471("msn.quatero.kind." + s.kind.id()));
            b.method_10804(s.grade);
            b.writeBoolean(pc != null);
            // The leader name and the seconds left are written only when the flag before them is
            // true, and the client reads them only then.
            if (pc != null) {
                b.method_10814(pc.leaderName);
                b.method_10804(pc.secondsLeft(server));
            }
            // A member answering a call cannot pick vows; they see the leader's instead.
            b.writeBoolean(pc == null && Vows.allowed(s));
            // Without a party call, 0 vows are sent.
            b.method_10804(pc == null ? 0 : pc.offer.vows);
        });
    }

    public static void refuse(class_3222 p, List<Offer.Reason> reasons) {
        // Each reason goes as its key string, at most 24.
        Net.send(p, REFUSE, b -> list(b, reasons, 24, (w, r) -> w.method_10814(r.key())));
    }

    public static void accepted(class_3222 p, Mission m) {
        // Sends only the mission id; the overload below does the writing.
        accepted(p, m.id);
    }

    public static void accepted(class_3222 p, UUID id) {
        Net.send(p, ACCEPTED, b -> b.method_10797(id));
    }

    // ---- 戦場 -----------------------------------------------------------------

    /** 結界に入った（戻った）。区画・入口・開いた出口・撤退の境界・空。 */
    public static void enter(class_3222 p, Mission m) {
        // Clearing the fingerprint makes the next hud call send even if nothing changed since
        // before.
        SENT_HUD.remove(p.method_5667());
        Net.send(p, ENTER, b -> {
            b.method_10797(m.id);
            b.method_10804(m.plot.x0);
            b.method_10804(m.plot.z0);
            b.method_10804(m.plot.size);
            b.method_10804(m.plot.floorY);
            b.method_10804(m.plot.ceilY);
            // The entry position comes before the open exits. Here exits are capped at 64; the
            // terminal view caps them at 32.
            pos(b, m.entry);
            list(b, m.openExits(), 64, MissionNet::pos);
            b.writeFloat(Missions.CONFIG.retreatEdgeRadius);
            b.writeFloat(Missions.CONFIG.retreatEdgeHeight);
            b.method_10804(Missions.holdTicks());
            b.method_10804(m.stage.sky());
        });
    }

    /** 結界を出た。rep があれば終幕の報告を添える。 */
    public static void leave(class_3222 p, Mission m, String why, @Nullable Rewards.Report rep) {
        // As in enter, the next HUD after leaving is not skipped as a duplicate.
        SENT_HUD.remove(p.method_5667());
        Net.send(p, LEAVE, b -> {
            b.method_10797(m.id);
            b.method_10814(why);
            b.writeBoolean(rep != null);
            // Without a report, the packet ends after the id, the reason and a false flag.
            if (rep == null) return;
            b.method_10814(rep.result());
            b.method_10804(rep.kills());
            b.method_10804(rep.seconds());
            b.method_10791(rep.yen());
            b.method_10804(rep.merit());
            b.writeBoolean(rep.story());
            b.writeBoolean(rep.admitted());
            b.writeFloat(rep.cleared());
            b.method_10791(rep.balance());
            b.method_10805(m.spec.objectiveName());
            b.method_10814(m.spec.kind.id());
            // The closing note comes from MissionTasks and is the last field the client reads.
            b.method_10805(MissionTasks.reportNote(m));
        });
    }

    /** 撤退の進み。-1 は境界の外、-2 は被弾で途切れた。 */
    public static void retreat(class_3222 p, int prog, int hold) {
        Net.send(p, RETREAT, b -> {
            // prog may be one of the negative markers described above and is written as a signed
            // varint value.
            b.method_10804(prog);
            b.method_10804(hold);
        });
    }

    /** 幕：0 下りる、1 上がる、2 取り消し。見ている人にも見える。 */
    public static void curtain(class_3222 p, int kind, int life) {
        // The position is taken once, so the dome stays where the player stood when this ran.
        class_243 at = p.method_19538();
        Net.around(p, CURTAIN, b -> {
            b.writeByte(kind);
            // The entity id lets viewers tie the dome to this player.
            b.method_10804(p.method_5628());
            b.writeDouble(at.field_1352);
            b.writeDouble(at.field_1351);
            b.writeDouble(at.field_1350);
            b.writeFloat(CURTAIN_R);
            b.method_10804(life);
        });
    }

    /** 暗転（移動を隠す）。 */
    public static void transition(class_3222 p) {
        // This uses the shared FX channel with the transition code, not a mission channel.
        Net.send(p, Net.FX, b -> {
            b.method_10804(Net.FX_TRANSITION);
            b.method_10804(p.method_5628());
        });
    }

    /** 出口が変わった：開いている出口、もとの出口、抜け穴。 */
    public static void edges(class_3222 p, Mission m) {
        Mission.EdgeWarp w = m.warp;
        // A rift is sent only when a warp exists, it has a rift position and time remains on it;
        // otherwise only a false flag goes out.
        boolean rift = w != null && w.rift != null && w.riftLeft > 0;
        Net.send(p, EDGES, b -> {
            b.method_10797(m.id);
            list(b, m.openExits(), 64, MissionNet::pos);
            // The full exit list follows the open ones, so the client can tell which exits are
            // closed.
            list(b, m.exits, 64, MissionNet::pos);
            b.writeBoolean(rift);
            if (rift) {
                pos(b, w.rift);
                b.method_10804(w.riftLeft);
                b.method_10804(w.riftTotal);
            }
        });
    }

    /** 目標への手がかりの点列。 */
    public static void hint(class_3222 p, List<class_243> pts, class_243 to) {
        Net.send(p, HINT, b -> {
            // No cap is applied here. Points are cut to float precision, three floats each.
            list(b, pts, Integer.MAX_VALUE, (w, v) -> {
                w.writeFloat((float) v.field_1352);
                w.writeFloat((float) v.field_1351);
                w.writeFloat((float) v.field_1350);
            });
            b.writeFloat((float) to.field_1352);
            b.writeFloat((float) to.field_1351);
            b.writeFloat((float) to.field_1350);
        });
    }

    /** 戦場の表示。force でなければ、前に送ったものと同じときは送らない。 */
    public static void hud(class_3222 p, Mission m, boolean force) {
        MinecraftServer server = p.method_5682();
        class_1309 obj = objective(server, m);
        boolean spawned = obj != null && obj.method_5805();
        float hp = spawned ? obj.method_6032() : 0f;
        // The maximum prefers the mission's stored objectiveMax when positive, then the live
        // entity's maximum health, then 0.
        float max = m.objectiveMax > 0 ? m.objectiveMax : spawned ? obj.method_6063() : 0f;
        // 0 = running, 1 = ended in success, 2 = ended otherwise.
        int phase = m.phase == Mission.Phase.RUN ? 0 : m.result == Mission.Result.SUCCESS ? 1 : 2;
        boolean frozen = m.frozen(server.method_3780());
        CursedObject o = MissionTasks.object(server, m);
        class_2561 task = MissionTasks.taskLine(m, o);
        int meterMode = MissionTasks.meterMode(m, o);
        float meter = MissionTasks.meter(m, o);
        class_2561 sealed = sealed(p, m);
        // The client runs the clock by itself, so the time only counts here in whole seconds.
        int sig = Objects.hash(m.timeLeft / 20, m.timeTotal, m.remaining(), m.kills, spawned, hp, max, phase, frozen,
                m.vows, m.vowsBroken, task.getString(), meterMode, meter, sealed.getString());
        // The new fingerprint is stored before the check, so a forced or skipped call still
        // records it.
        Integer last = SENT_HUD.put(p.method_5667(), sig);
        // last is unboxed for the comparison, so equal values match. A first call or a call after
        // a clear has no last and sends.
        if (!force && last != null && last == sig) return;
        Net.send(p, HUD, b -> {
            b.method_10804(m.timeLeft);
            b.method_10804(m.timeTotal);
            b.method_10804(m.remaining());
            b.method_10804(m.kills);
            b.writeBoolean(spawned);
            b.writeFloat(hp);
            b.writeFloat(max);
            b.method_10805(m.spec.objectiveName());
            b.writeByte(phase);
            b.writeBoolean(frozen);
            // Tells the client whether this is a BARE mission.
            b.writeBoolean(m.spec.kind == MissionSpec.Kind.BARE);
            b.method_10804(m.vows);
            b.writeBoolean(m.vowsBroken);
            b.method_10805(sealed);
            b.method_10805(task);
            b.writeByte(meterMode);
            b.writeFloat(meter);
        });
    }

    /** 目標の実体。領域の中に居ることもある。 */
    static @Nullable class_1309 objective(MinecraftServer server, Mission m) {
        // The plot world is searched first, then the domain world; a world that is not loaded is
        // skipped, and the first living entity with that UUID wins.
        if (m.objective == null) return null;
        for (class_3218 w : new class_3218[] {server.method_3847(Plots.WORLD), server.method_3847(DomainManager.WORLD)}) {
            if (w == null) continue;
            class_1297 e = w.method_14190(m.objective);
            if (e instanceof class_1309 l) return l;
        }
        return null;
    }

    /** 封じの誓いで使えない技の名。封じていなければ空。 */
    static class_2561 sealed(class_3222 p, Mission m) {
        Technique t = Techniques.of(p);
        // The seal index must be above 0 and inside the slot range, and the player needs a
        // technique; otherwise an empty text is returned.
        if (!Vows.has(m, Vows.SEAL) || m.sealed <= 0 || m.sealed >= Technique.Slot.values().length || t == null)
            return class_2561.method_43473();
        // m.sealed indexes the slot order directly, e.g. 2 selects the third Slot value.
        return Gates.moveName(t.id(), Technique.Slot.values()[m.sealed], false);
    }

    /** 結末（success・fail・retreat・timeout・abort）。 */
    public static void outcome(class_3222 p, Mission m, Mission.Result r) {
        // Only the result id is sent; the client picks the matching display.
        Net.send(p, OUTCOME, b -> b.method_10814(r.id()));
    }
}
