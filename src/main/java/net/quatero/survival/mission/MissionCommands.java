/*
 * Builds the command trees for running missions, viewing and editing bank balances, and handing
 * out terminals, along with the handlers those nodes call. The admin builders (jjk, money,
 * terminal) require OP on every node. The player builders (jujutsuMoney, jujutsuTerminal) have no
 * requirement and act only on the source's own player. Each executes lambda reads its parsed
 * arguments and passes them to a private handler. The handlers read and change shared state
 * through Missions, Bank, SurvivalState, Terminal and Board, and then report back to the command
 * source.
 */
package net.quatero.survival.mission;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.List;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.quatero.Quatero;
import net.quatero.survival.Bank;
import net.quatero.survival.SurvivalState;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * 任務・口座・端末の調整のコマンド群。
 */
public final class MissionCommands {
    private MissionCommands() {}

    /**
     * Permission gate attached to each admin node. It passes a source only when method_9259
     * returns true for level 2. It is package-visible, not private.
     */
    static final Predicate<class_2168> OP = s -> s.method_9259(2);
    /**
     * Thrown by start only when no mission has started yet and the refusal reason is not NOBODY.
     * The reason's string form is appended to the message.
     */
    private static final DynamicCommandExceptionType REFUSED =
            new DynamicCommandExceptionType(r -> class_2561.method_43470("任務を始められない: " + r));
    /**
     * Raised by stop when Mission.Result.of returns null for the given word. The message lists the
     * accepted words.
     */
    private static final DynamicCommandExceptionType BAD_RESULT =
            new DynamicCommandExceptionType(r -> class_2561.method_43470("不明な結果: " + r + "（success・fail・retreat・abort・timeout）"));
    /**
     * Only feeds suggestions for the type argument. Suggestions are hints, so start passes any
     * single word through to Missions.start without checking it against this list.
     */
    static final List<String> TYPES = List.of("bare", "exorcise", "admission", "haikyo");

    /** {@code mission} の調整の枝（OP 用）。 */
    public static LiteralArgumentBuilder<class_2168> jjk() {
        // The start branch accepts targets alone (type bare, grade 0), or adds type, then grade
        // 0..6, then seed. Every node above the seed passes a null seed, and start then draws a
        // fresh seed per player.
        return class_2170.method_9247("mission").requires(OP)
                .then(class_2170.method_9247("start").requires(OP)
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                                .executes(c -> start(c, "bare", 0, null))
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            TYPES.forEach(b::suggest);
                                            return b.buildFuture();
                                        })
                                        .executes(c -> start(c, StringArgumentType.getString(c, "type"), 0, null))
                                        .then(class_2170.method_9244("grade", IntegerArgumentType.integer(0, 6))
                                                .executes(c -> start(c, StringArgumentType.getString(c, "type"),
                                                        IntegerArgumentType.getInteger(c, "grade"), null))
                                                .then(class_2170.method_9244("seed", LongArgumentType.longArg())
                                                        .executes(c -> start(c, StringArgumentType.getString(c, "type"),
                                                                IntegerArgumentType.getInteger(c, "grade"),
                                                                LongArgumentType.getLong(c, "seed"))))))))
                .then(class_2170.method_9247("stop").requires(OP)
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                                .then(class_2170.method_9244("result", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Suggestions are each Result's id, the same strings
                                            // stop later hands to Result.of.
                                            for (Mission.Result r : Mission.Result.values()) b.suggest(r.id());
                                            return b.buildFuture();
                                        })
                                        .executes(MissionCommands::stop))))
                .then(class_2170.method_9247("list").requires(OP)
                        .executes(MissionCommands::list))
                .then(class_2170.method_9247("board").requires(OP)
                        .then(class_2170.method_9244("target", class_2186.method_9305())
                                .executes(c -> board(c, false))
                                .then(class_2170.method_9247("reroll").requires(OP)
                                        .executes(c -> board(c, true)))))
                .then(class_2170.method_9247("stats").requires(OP)     // 等級の番号ごとの出口の割合と中央値
                        .executes(c -> stats(c, -1))
                        .then(class_2170.method_9244("grade", IntegerArgumentType.integer(0, 6))
                                .executes(c -> stats(c, IntegerArgumentType.getInteger(c, "grade")))));
    }

    /**
     * {@code money <targets> get|add|set} — 口座を見る・足す・決める。変えた分はログに残る。
     */
    public static LiteralArgumentBuilder<class_2168> money() {
        // The add amount uses longArg() with no bound, so it can be negative. The set amount is
        // bounded below by 0. Both branches go to moneyChange, told apart by the set flag.
        return class_2170.method_9247("money").requires(OP)
                .then(class_2170.method_9244("targets", class_2191.method_9329())
                        .then(class_2170.method_9247("get").requires(OP)
                                .executes(MissionCommands::moneyGet))
                        .then(class_2170.method_9247("add").requires(OP)
                                .then(class_2170.method_9244("amount", LongArgumentType.longArg())
                                        .executes(c -> moneyChange(c, false))))
                        .then(class_2170.method_9247("set").requires(OP)
                                .then(class_2170.method_9244("amount", LongArgumentType.longArg(0))
                                        .executes(c -> moneyChange(c, true)))));
    }

    /**
     * プレイヤー用の {@code /money} — 自分の残高と直近の流れを返す。
     */
    public static LiteralArgumentBuilder<class_2168> jujutsuMoney() {
        // No requires here, so any source may run it. It acts on the source's own player.
        return class_2170.method_9247("money")
                .executes(c -> {
                    var player = c.getSource().method_9207();
                    // When missions are off, it reports the refusal and returns 0 before reading
                    // SurvivalState.
                    if (!Missions.active(player.method_5682())) {
                        c.getSource().method_9226(() -> class_2561.method_43471("msn.quatero.refuse.off"), false);
                        return 0;
                    }
                    var st = SurvivalState.get(player.method_5682());
                    c.getSource().method_9226(() -> class_2561.method_43469("msg.quatero.money.balance",
                            Grade.yenText(Bank.balance(st, player.method_5667()))), false);
                    // Bank.recent is given a limit of 10. An empty result prints a single none
                    // line instead of a header and rows.
                    var recent = Bank.recent(st, player.method_5667(), 10);
                    if (recent.isEmpty()) {
                        c.getSource().method_9226(() -> class_2561.method_43471("msg.quatero.money.none"), false);
                    } else {
                        c.getSource().method_9226(() -> class_2561.method_43471("msg.quatero.money.head"), false);
                        for (SurvivalState.LogRec r : recent)
                            c.getSource().method_9226(() -> Bank.lineText(r), false);
                    }
                    return 1;
                });
    }

    /**
     * Prints one balance line per resolved profile and returns how many it printed. A profile with
     * a null name is shown by its id string.
     */
    private static int moneyGet(CommandContext<class_2168> c) throws CommandSyntaxException {
        var server = c.getSource().method_9211();
        int n = 0;
        for (var gp : class_2191.method_9330(c, "targets")) {
            long balance = Bank.balance(server, gp.getId());
            String name = gp.getName() == null ? gp.getId().toString() : gp.getName();
            c.getSource().method_9226(() -> class_2561.method_43470(name + " の口座: ").method_10852(Grade.yenText(balance)), false);
            n++;
        }
        return n;
    }

    /**
     * The set flag picks Bank.set or Bank.adjust, both tagged admin. Either call returns the
     * balance that is then logged and echoed. The return value counts the profiles changed.
     */
    private static int moneyChange(CommandContext<class_2168> c, boolean set)
            throws CommandSyntaxException {
        var server = c.getSource().method_9211();
        long amount = LongArgumentType.getLong(c, "amount");
        int n = 0;
        for (var gp : class_2191.method_9330(c, "targets")) {
            long balance = set ? Bank.set(server, gp.getId(), amount, "admin")
                    : Bank.adjust(server, gp.getId(), amount, "admin");
            String name = gp.getName() == null ? gp.getId().toString() : gp.getName();
            // Logs target, operation, amount, the source's method_9214 value and the resulting
            // balance for every change, one line per profile.
            Quatero.LOG.info("/jjk money {} {} {}（実行 {}）→ 残高 {}",
                    name, set ? "set" : "add", amount, c.getSource().method_9214(), balance);
            c.getSource().method_9226(() -> class_2561.method_43470(name + " の口座を "
                    + (set ? "決めました: " : "変えました: ")).method_10852(Grade.yenText(balance)), true);
            n++;
        }
        return n;
    }

    /**
     * {@code mission stats [grade]} — 任務の記録を等級の番号ごとにまとめて返す：
     * 成功・失敗・撤退・時間切れの割合、倒れた割合（人数あたり）、長さの中央値（成功だけも）、払い合計。
     */
    private static int stats(CommandContext<class_2168> c, int grade) {
        // The header and the return value use the full log size, even when a grade filter shows
        // fewer records.
        var log = SurvivalState.get(c.getSource().method_9211()).missions;
        // A TreeMap keeps grade keys sorted, so lines print in ascending grade order.
        TreeMap<Integer, java.util.List<SurvivalState.MissionLogRec>> byGrade = new TreeMap<>();
        for (SurvivalState.MissionLogRec r : log) {
            // Grade -1 means no filter. Any value of 0 or more keeps only records of that grade.
            if (grade >= 0 && r.grade() != grade) continue;
            byGrade.computeIfAbsent(r.grade(), k -> new java.util.ArrayList<>()).add(r);
        }
        // With nothing to show it says so, naming the grade if one was asked for, and returns 0.
        if (byGrade.isEmpty()) {
            c.getSource().method_9226(() -> class_2561.method_43470("任務の記録はまだ無い"
                    + (grade >= 0 ? "（等級の番号 " + grade + "）" : "")), false);
            return 0;
        }
        class_5250 out = class_2561.method_43470("任務の記録（最近 " + log.size() + " 本）\n");
        for (var e : byGrade.entrySet())
            out.method_10852(class_2561.method_43470(statsLine(e.getKey(), e.getValue()) + "\n"));
        c.getSource().method_9226(() -> out, false);
        return log.size();
    }

    /** 等級の一行ぶんの集計。 */
    public static String statsLine(int grade, java.util.List<SurvivalState.MissionLogRec> rs) {
        int n = rs.size();
        int members = 0;
        int dead = 0;
        int success = 0;
        int fail = 0;
        int retreat = 0;
        int timeout = 0;
        long yen = 0;
        java.util.List<Integer> secs = new java.util.ArrayList<>();
        java.util.List<Integer> okSecs = new java.util.ArrayList<>();
        for (SurvivalState.MissionLogRec r : rs) {
            // Each record counts as at least one person, so a record with people 0 still adds 1.
            // For a non-empty list, members is therefore positive and the death percentage has a
            // divisor.
            members += Math.max(1, r.people());
            dead += r.deaths();
            yen += r.yen();
            secs.add(r.seconds());
            // Every result other than success, retreat and timeout counts as fail, so the four
            // result percentages cover all n records. Rounding can make them sum to 99 or 101: one
            // success, one fail and one retreat give 33 each.
            switch (r.result()) {
                case "success" -> {
                    success++;
                    okSecs.add(r.seconds());
                }
                case "retreat" -> retreat++;
                case "timeout" -> timeout++;
                default -> fail++;                  // fail・abort・その他
            }
        }
        // Locale.ROOT keeps the number formatting the same whatever the server's default locale.
        return String.format(java.util.Locale.ROOT,
                "等級の番号 %d・%d 本：成功 %d%%・失敗 %d%%・撤退 %d%%・時間切れ %d%%・倒れた %d%%"
                        + "（人数あたり）・長さの中央値 %s 秒（成功だけ %s 秒）・払い合計 %s",
                grade, n, pct(success, n), pct(fail, n), pct(retreat, n), pct(timeout, n),
                pct(dead, members), median(secs), median(okSecs), Grade.yen(yen));
    }

    private static int pct(int part, int whole) {
        // Rounded integer percentage, and 0 when whole is 0 or less. Part 1 of whole 3 is 100f/3 =
        // 33.33, which prints 33. Part 2 of whole 3 is 66.67, which prints 67.
        return whole <= 0 ? 0 : Math.round(100f * part / whole);
    }

    private static String median(java.util.List<Integer> xs) {
        // Returns - when there are no values, as with okSecs when nothing succeeded. Otherwise it
        // sorts a copy, leaving the caller's list unchanged.
        if (xs.isEmpty()) return "-";
        java.util.List<Integer> s = new java.util.ArrayList<>(xs);
        java.util.Collections.sort(s);
        int n = s.size();
        // An odd count takes the middle value: [5, 9, 30] gives 9. An even count averages the two
        // middle values with integer division: [10, 20, 25, 40] gives (20+25)/2 = 22.
        return String.valueOf(n % 2 == 1 ? s.get(n / 2) : (s.get(n / 2 - 1) + s.get(n / 2)) / 2);
    }

    /**
     * {@code terminal give <targets>} — 端末を渡し、渡した印を付ける。
     */
    public static LiteralArgumentBuilder<class_2168> terminal() {
        return class_2170.method_9247("terminal").requires(OP)
                .then(class_2170.method_9247("give").requires(OP)
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                                .executes(c -> {
                                    int n = 0;
                                    for (var player : class_2186.method_9312(c, "targets")) {
                                        var pr = Terminal.progress(player);
                                        // The mark is set only when a progress record exists.
                                        // Terminal.give still runs for every target, and n counts
                                        // them all.
                                        if (pr != null) pr.term = true;     // 端末を渡した印
                                        Terminal.give(player);
                                        n++;
                                    }
                                    // Copied into a final local because the feedback lambda cannot
                                    // capture n, which the loop changes.
                                    final int fn = n;
                                    c.getSource().method_9226(() -> class_2561.method_43470(
                                            "端末を渡しました（" + fn + "人）"), true);
                                    return n;
                                })));
    }

    /**
     * プレイヤー用の {@code /terminal} — 自分の端末を出し直す（{@link Terminal#reissue}）。
     * 出し直せないときは理由をエラーで返す。
     */
    public static LiteralArgumentBuilder<class_2168> jujutsuTerminal() {
        return class_2170.method_9247("terminal")
                .executes(c -> {
                    var player = c.getSource().method_9207();
                    var errors = new java.util.ArrayList<class_2561>();
                    // reissue fills errors on failure. Each one is sent to the source as an error,
                    // and the command returns 0.
                    if (Terminal.reissue(player, errors)) {
                        c.getSource().method_9226(() -> class_2561.method_43471("msg.quatero.msn.terminal.reissued"), false);
                        return 1;
                    }
                    for (var m : errors) c.getSource().method_9213(m);
                    return 0;
                });
    }

    /**
     * Starts one separate mission per target, each with a list holding just that player. Returns
     * the number that started.
     */
    private static int start(CommandContext<class_2168> c, String type, int grade, Long seed)
            throws CommandSyntaxException {
        var server = c.getSource().method_9211();
        int n = 0;
        for (var player : class_2186.method_9312(c, "targets")) {
            // Without an explicit seed, each player gets its own long from the level's method_8409
            // source. A given seed is reused for every target.
            long s = seed != null ? seed : server.method_30002().method_8409().method_43055();
            var res = Missions.start(server, java.util.List.of(player), type, grade, s);
            if (res.mission() == null) {
                // While n is 0, any refusal other than NOBODY aborts the whole command with
                // REFUSED. After a refusal with NOBODY, or once a mission has started, later
                // refusals only print a per-player error and the loop goes on.
                if (n == 0 && res.refuse() != Missions.Refuse.NOBODY)
                    throw REFUSED.create(res.refuse());
                c.getSource().method_9213(class_2561.method_43470(player.method_5477().getString() + "：始められない（" + res.refuse() + "）"));
            } else n++;
        }
        final int fn = n;
        c.getSource().method_9226(() -> class_2561.method_43470(
                "任務を始めました（" + fn + "件・型 " + type + "・等級 " + grade + "）"), true);
        return n;
    }

    private static int stop(CommandContext<class_2168> c) throws CommandSyntaxException {
        var id = StringArgumentType.getString(c, "result");
        var result = Mission.Result.of(id);
        // The word is checked before any target is resolved, so a bad word changes nothing.
        if (result == null) throw BAD_RESULT.create(id);
        var server = c.getSource().method_9211();
        int n = 0;
        for (var player : class_2186.method_9312(c, "targets")) {
            var m = Missions.memberOf(player.method_5667());
            // Targets in no mission are skipped and not counted.
            if (m == null) continue;
            var member = m.member(player.method_5667());
            // RETREAT removes only this member, and only if the member exists and is inside. Any
            // other result ends the whole mission, so two targets in one mission each call
            // Missions.end and both count.
            if (result == Mission.Result.RETREAT) {
                if (member != null && member.inside) {          // 中にいる者だけ撤退させる
                    Missions.retreat(server, m, member, player, Mission.Left.RETREAT);
                    n++;
                }
            } else {
                Missions.end(server, m, result);
                n++;
            }
        }
        final int fn = n;
        c.getSource().method_9226(() -> class_2561.method_43470("任務を終えました（" + fn + "件・" + result.id() + "）"), true);
        return n;
    }

    /**
     * Returns the number of active missions. The header shows whether missions are accepted and
     * the maxActive limit.
     */
    private static int list(CommandContext<class_2168> c) {
        var server = c.getSource().method_9211();
        class_5250 out = class_2561.method_43470(
                "任務（" + (Missions.active(server) ? "受けられる" : "切れている") + "・上限 "
                        + Missions.maxActive(server) + "）\n");
        for (var m : Missions.active()) {
            // timeLeft / 20 is printed as seconds with integer division, so 399 shows 19.
            out.method_27693(m.shortId() + " " + m.spec.kind.id() + "/" + m.stage.id()
                    + " " + m.phase + " 区画 " + m.plot.slot + " 残り " + (m.timeLeft / 20) + " 秒"
                    + " 呪霊 " + m.curses.size() + "（残り " + m.remaining()
                    + "・祓った点 " + m.killedPts + "/" + m.totalPts + "）"
                    + "名簿 " + Missions.names(server, m.roster.keySet())
                    + (m.left.isEmpty() ? "" : " 外れた " + m.left.values()) + "\n");
        }
        for (var p : Plots.plots()) {
            // Each plot prints on its own line, with the walk size added only when walk is not
            // null.
            out.method_27693(p + (p.walk == null ? "" : " 歩けるマス " + p.walk.size()) + "\n");
        }
        var st = SurvivalState.get(server);
        // A wipedFiles value below 0 prints as none. Otherwise it prints as a file count.
        out.method_27693("きれいに止まった印 " + st.clean + "・中断の記録 " + st.active.size()
                + "・預かりの結果 " + st.owed.size() + "・起動の掃除 "
                + (Plots.wipedFiles < 0 ? "なし" : Plots.wipedFiles + " ファイル")
                + "・断った移動 " + MissionGuard.refused + "・断った難易度 " + Missions.refusedDifficulty);
        c.getSource().method_9226(() -> out, false);
        return Missions.active().size();
    }

    private static int board(CommandContext<class_2168> c, boolean reroll)
            throws CommandSyntaxException {
        // Returns the number of board entries. If the player has no progress record, it returns 0
        // with an error.
        var player = class_2186.method_9315(c, "target");
        var p = Terminal.progress(player);
        if (p == null) {
            c.getSource().method_9213(class_2561.method_43470("記録なし（任務が切れているか、術式が無い）"));
            return 0;
        }
        if (reroll) {
            // Refresh runs before canReroll, so the check sees the current board.
            Board.refresh(player, p, false);    // 引き直しの前に板を新しくする
            if (!Board.canReroll(p)) {
                c.getSource().method_9213(class_2561.method_43470("引き直せない（見極めの前、または板に残っている件が無い）"));
            } else {
                // Only a successful reroll sends the new board to the player. A failed check shows
                // the error, but the listing below still prints.
                Board.reroll(player, p);
                MissionNet.sendBoard(player, p);                    // 引き直した板を送る
            }
        }
        // Entries are read after any reroll, so the listing shows the board as it is now.
        var entries = Board.entries(player, p);
        class_5250 out = class_2561.method_43470(player.method_5477().getString()
                + " の板（板の日 " + Board.day(c.getSource().method_9211())
                + "・見極め " + (p.admitted ? "済み" : "まだ")
                + "・端末 " + (p.term ? "渡した" : "まだ") + "・今の任務 " + p.cur + "）\n");
        for (var e : entries) {
            out.method_10852(MissionNet.describe(e)).method_27693("\n");
        }
        c.getSource().method_9226(() -> out, false);
        return entries.size();
    }
}
