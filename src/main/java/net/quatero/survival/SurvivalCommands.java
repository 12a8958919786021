/*
 * Registers the operator-only /jjk tree and the open /jujutsu tree on a Brigadier dispatcher, and
 * holds their handlers. Most mutating /jjk handlers follow one path: throw OFF unless
 * SurvivalModule.active, loop over the selected targets, get each progress record through
 * Birth.ensure, change it, count the changes and report that count as feedback. The progress
 * record lives on the player as the SurvivalModule.PROGRESS attachment. The reset handlers remove
 * that record, drop the player from the SurvivalState ledger and undo awakening overrides on the
 * technique data. The info and me handlers only read and report state, and the mission and party
 * subtrees come from MissionCommands and PartyCommands.
 */
package net.quatero.survival;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Predicate;

import net.quatero.Quatero;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.MissionCommands;
import net.quatero.survival.party.PartyCommands;
import net.quatero.trait.Traits;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /jjk} 配下のサバイバル用コマンドと {@code /jujutsu} のプレイヤー向けコマンド。
 *
 * <p>サーバー運営は次の入口で触る:
 * <ul>
 *   <li>{@code /jjk info <target>} … 生まれ・目覚めの点・実績・術式・等級・門をまとめて表示する</li>
 *   <li>{@code /jjk awaken <targets> [術式]} … その人を目覚めさせる</li>
 *   <li>{@code /jjk grade set} ・{@code /jjk merit set/add} ・{@code /jjk exam grant} ・
 *       {@code /jjk progress reset} … 等級・実績・成長の記録のやり直し（術式は変えない）</li>
 *   <li>ミッション（{@link MissionCommands}）・パーティ（{@link PartyCommands}）</li>
 * </ul>
 */
public final class SurvivalCommands {

    /**
     * Private so this static-only holder of command code is never instantiated.
     */
    private SurvivalCommands() {
    }

    /**
     * Applied to every admin subnode, and to the /jjk root when register gates it; package-private
     * so other classes in this package can apply the same check.
     */
    static final Predicate<class_2168> OP = s -> s.method_9259(2);

    /**
     * Thrown by awaken, gradeSet, merit and examGrant before they touch any target; neither reset
     * handler checks the module state.
     */
    private static final SimpleCommandExceptionType OFF = new SimpleCommandExceptionType(class_2561.method_43470(
            "サバイバルの道が切れている（ゲームルール jjkTechniqueAcquisition が 0、またはテストの JVM）"));
    /**
     * Builds its message from the technique id the user typed, so the error names the rejected
     * input.
     */
    private static final DynamicCommandExceptionType UNKNOWN =
            new DynamicCommandExceptionType(id -> class_2561.method_43470("不明な術式: " + id));

    /**
     * Default entry point, which also gates the /jjk root itself with OP.
     */
    public static void register(CommandDispatcher<class_2168> d) { register(d, true); }

    /**
     * With rootRequires false the bare /jjk root stays reachable, but each admin subcommand still
     * carries its own OP check, so only the grafted mission and party subtrees decide their own
     * requirements.
     */
    public static void register(CommandDispatcher<class_2168> d, boolean rootRequires) {
        var root = class_2170.method_9247("jjk");
        if (rootRequires) root.requires(OP);
        d.register(root
                // /jjk info <target> — 成長の全体像（OP）
                .then(class_2170.method_9247("info").requires(OP)
                        .then(class_2170.method_9244("target", class_2186.method_9305())
                                .executes(ctx -> info(ctx, class_2186.method_9315(ctx, "target")))))
                // /jjk awaken <targets> [術式] — 目覚めさせる（OP）
                .then(class_2170.method_9247("awaken").requires(OP)
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                                .executes(ctx -> awaken(ctx, null))
                                .then(class_2170.method_9244("technique", class_2232.method_9441())
                                        .suggests((c, b) -> class_2172.method_9270(Techniques.selectableIds(), b))
                                        .executes(ctx -> {
                                            // Suggestions list only selectable ids, but a typed id
                                            // bypasses them, so it is checked here. Existence is
                                            // tested first, so an unknown id raises UNKNOWN and a
                                            // known but unselectable one raises HIDDEN_TECHNIQUE.
                                            var id = class_2232.method_9443(ctx, "technique");
                                            if (Techniques.get(id) == null) throw UNKNOWN.create(id);
                                            if (!Techniques.selectable(id)) throw Quatero.HIDDEN_TECHNIQUE.create(id);
                                            // Only ids that pass both checks reach awaken; the
                                            // form without a technique passes null instead.
                                            return awaken(ctx, id);
                                        }))))
                // /jjk progress reset <targets> — 成長の記録を消す（術式は残す）
                .then(class_2170.method_9247("progress").requires(OP)
                        .then(class_2170.method_9247("reset").requires(OP)
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(SurvivalCommands::reset))))
                // /jjk grade set <targets> <-1〜6> — 等級を決め打ち（OP）
                .then(class_2170.method_9247("grade").requires(OP)
                        .then(class_2170.method_9247("set").requires(OP)
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .then(class_2170.method_9244("grade", IntegerArgumentType.integer(-1, 6))
                                                .executes(ctx -> gradeSet(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "grade")))))))
                // /jjk merit set|add <targets> <点> — 実績点を調整（OP）
                .then(class_2170.method_9247("merit").requires(OP)
                        .then(class_2170.method_9247("set").requires(OP)
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .then(class_2170.method_9244("points", IntegerArgumentType.integer(0))
                                                .executes(ctx -> merit(ctx, IntegerArgumentType.getInteger(ctx, "points"), false)))))
                        .then(class_2170.method_9247("add").requires(OP)
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .then(class_2170.method_9244("points", IntegerArgumentType.integer())
                                                .executes(ctx -> merit(ctx, IntegerArgumentType.getInteger(ctx, "points"), true))))))
                // /jjk exam grant <targets> — 次の等級の査定に届かせる（OP）
                .then(class_2170.method_9247("exam").requires(OP)
                        .then(class_2170.method_9247("grant").requires(OP)
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(SurvivalCommands::examGrant))))
                .then(MissionCommands.jjk())
                .then(MissionCommands.terminal())
                .then(MissionCommands.money())
                .then(PartyCommands.jjk()));
        // /jujutsu — プレイヤー向け（OP 不要）
        d.register(class_2170.method_9247("jujutsu")
                .then(class_2170.method_9247("me").executes(ctx -> me(ctx.getSource().method_9207(), ctx.getSource())))
                .then(MissionCommands.jujutsuTerminal())
                .then(MissionCommands.jujutsuMoney())
                .then(PartyCommands.jujutsu()));
    }

    /** {@code /jujutsu me} — 自分の状態（モジュール OFF なら一言・ON なら等級ブリーフィング＋発動の門）。 */
    public static int me(class_3222 sp, class_2168 out) {
        // With the module off the player gets one line and result 0, and the traits line below is
        // skipped.
        if (!SurvivalModule.active(sp.method_5682())) {
            out.method_9226(() -> class_2561.method_43471("msg.quatero.sv.me.off"), false);
            return 0;
        }
        // A null record ends the command silently with 0.
        var p = Birth.ensure(sp);
        if (p == null) return 0;
        var c = SurvivalModule.CONFIG;
        // A rolled but not yet awakened player sees remaining points and the configured kill,
        // weapon-kill and near-death values, then returns 1 here, which skips the traits line.
        if (p.roll() && !p.awakened) {
            out.method_9226(() -> class_2561.method_43469("msg.quatero.sv.me.stir",
                    Birth.fmt(Birth.remaining(p)), Birth.fmt(c.awakenKill),
                    Birth.fmt(c.awakenWeaponKill), Birth.fmt(c.awakenNearDeathMul)), false);
            return 1;
        } else {
            var tech = techniqueName(sp);
            // The graded briefing is only for rolled players, who reach this point already
            // awakened; a player without roll() gets the short message with just the technique.
            if (p.roll()) {
                float mastery = Merit.of(p);
                // Names and thresholds use the effective grade from Grades.eff, while the none,
                // top and admission cases test the raw p.grade.
                int eff = Grades.eff(p);
                class_2561 gradeName = p.grade < 0
                        ? class_2561.method_43471("grade.quatero.none") : Grade.name(eff);
                // 次の一歩の手引き
                class_2561 hint;
                // A raw grade of 6 or above counts as the top, and a negative one means admission
                // is still pending. Otherwise the hint names grade eff + 1 and its Grades.need
                // value; with eff 2 it shows grade 3 and need(3), worded by whether
                // Grades.examReady holds.
                if (p.grade >= 6) {
                    hint = class_2561.method_43471("msg.quatero.sv.me.top");
                } else if (p.grade < 0) {
                    hint = class_2561.method_43471("msg.quatero.sv.me.admission");
                } else {
                    hint = class_2561.method_43469(Grades.examReady(p) ? "msg.quatero.sv.me.examReady" : "msg.quatero.sv.me.next",
                            Grade.name(eff + 1), Grades.need(eff + 1));
                }
                // Locale.ROOT keeps the decimal point a dot whatever the server locale. Mastery
                // and regen show two decimals, and capacity is rounded to a whole number.
                out.method_9226(() -> class_2561.method_43469("msg.quatero.sv.me.graded",
                        tech, gradeName, p.merit, hint,
                        String.format(java.util.Locale.ROOT, "%.2f", mastery),
                        Math.round(Grades.capacity(eff)),
                        String.format(java.util.Locale.ROOT, "%.2f", Grades.regen(eff))), false);
                // Each component from Gates.stillLocked becomes its own feedback line, so an empty
                // result prints nothing.
                for (var g : Gates.stillLocked(sp)) out.method_9226(() -> g, false);
            } else {
                out.method_9226(() -> class_2561.method_43469("msg.quatero.sv.me.command", tech), false);
            }
        }
        // 保有特質
        var tr = Traits.describe(sp);
        // Reached from the graded and non-rolled branches only, since the off and not-yet-awakened
        // paths return earlier.
        out.method_9226(() -> tr, false);
        return 1;
    }

    /**
     * Builds the translation key technique.<first>.<second> from the two parts of the home
     * technique's id, or the none key when there is no home technique.
     */
    private static class_2561 techniqueName(class_3222 sp) {
        var t = Techniques.home(sp);
        return t == null ? class_2561.method_43471("msg.quatero.sv.none")
                : class_2561.method_43471("technique." + t.id().method_12836() + "." + t.id().method_12832());
    }

    private static int info(CommandContext<class_2168> ctx, class_3222 t) {
        // Reads the attachment directly instead of through Birth.ensure, so inspecting a player
        // never creates a record; info also works with the module off and shows its state in the
        // header.
        var p = t.getAttached(SurvivalModule.PROGRESS);
        var jd = Techniques.data(t);
        var msg = class_2561.method_43470(t.method_5477().getString() + " の成長（サバイバルの道 "
                + (SurvivalModule.active(t.method_5682()) ? "入" : "切") + "）\n");
        if (p == null) {
            msg.method_27693("記録なし\n");
        } else {
            // A null innate value is shown as not yet drawn rather than as null.
            msg.method_27693("生まれ: " + (p.innate == null ? "（まだ引いていない）" : p.innate)
                    + "／出どころ: " + p.src + "／目覚め: " + (p.awakened ? "済み" : "まだ")
                    + "（" + p.awakenedAt + "）\n");
            msg.method_27693("目覚めの点: " + Birth.fmt(p.pts) + "/" + Birth.fmt(SurvivalModule.CONFIG.awakenPoints)
                    + "／実績: " + p.merit + "／熟練: " + String.format(java.util.Locale.ROOT, "%.2f", Techniques.mastery(t))
                    + "／版: " + p.ver + "\n");
            // This line shows the raw stored grade, unlike /jujutsu me, which names the effective
            // one.
            msg.method_27693("等級: " + p.grade + "（" + (p.grade < 0 ? "等級なし" : Grade.name(p.grade).getString()) + "）／査定: "
                    + (Grades.examReady(p) ? "届いている" : "まだ") + "／査定の失敗日: " + p.efail
                    + "／門: " + (Gates.subject(t) != null ? "効く" : "効かない") + "\n");
        }
        msg.method_27693("術式: ").method_10852(techniqueName(t));
        // Without technique data the cursed-energy figures are left out, but the technique name is
        // still printed.
        if (jd != null) {
            msg.method_27693(String.format(java.util.Locale.ROOT,
                    "／呪力 %.0f/%.0f 回復 %.2f 焼き切れ %d", jd.ce, jd.max(), jd.regen(false), jd.burnout));
        }
        msg.method_27693("\n" + Traits.infoLine(t));
        ctx.getSource().method_9226(() -> msg, false);
        // Returns 0 when there is no record, even though the header, technique and traits lines
        // are still sent.
        return p == null ? 0 : 1;
    }

    /**
     * A null named value leaves the choice of technique to Birth.awaken. The count includes only
     * targets for which it returned true.
     */
    private static int awaken(CommandContext<class_2168> ctx, @Nullable class_2960 named)
            throws CommandSyntaxException {
        if (!SurvivalModule.active(ctx.getSource().method_9211())) throw OFF.create();
        int n = 0;
        for (var t : class_2186.method_9312(ctx, "targets")) {
            if (Birth.awaken(t, named)) n++;
        }
        // Copied into an effectively final local so the feedback lambda can capture it.
        final int done = n;
        ctx.getSource().method_9226(() -> class_2561.method_43470("目覚めさせました（" + done + "人）"), true);
        return n;
    }

    private static int gradeSet(CommandContext<class_2168> ctx, int grade)
            throws CommandSyntaxException {
        if (!SurvivalModule.active(ctx.getSource().method_9211())) throw OFF.create();
        int n = 0;
        for (var t : class_2186.method_9312(ctx, "targets")) {
            var p = Birth.ensure(t);
            // Targets that Grades.graded rejects are skipped and not counted. The argument parser
            // already limits the grade to -1 through 6.
            if (!Grades.graded(p)) continue;
            Grades.set(t, p, grade);
            n++;
        }
        final int done = n;
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "等級を " + grade + " にしました（" + done + "人。サバイバルの生まれで目覚めた人だけ）"), true);
        return n;
    }

    /** 実績点を調整する（set は下限 0・add は負値可だが 0 で止める）。 */
    private static int merit(CommandContext<class_2168> ctx, int points, boolean add)
            throws CommandSyntaxException {
        if (!SurvivalModule.active(ctx.getSource().method_9211())) throw OFF.create();
        int n = 0;
        for (var t : class_2186.method_9312(ctx, "targets")) {
            var p = Birth.ensure(t);
            if (p == null) continue;
            var before = p.merit;
            // Both modes clamp at 0: with merit 10, add -25 gives max(0, -15) = 0, while set 7
            // gives 7. The old value goes to Grades.meritChanged so it can compare old against
            // new.
            p.merit = Math.max(0, add ? p.merit + points : points);
            Grades.meritChanged(t, p, before);
            n++;
        }
        final int done = n;
        ctx.getSource().method_9226(() -> class_2561.method_43470("実績を" + (add ? " " + points + " 足しました" : " " + points + " にしました")
                + "（" + done + "人）"), true);
        return n;
    }

    /** 次の等級に要る実績まで引き上げ、査定の失敗日を消す（等級ありで特級より下の人だけ・OP）。 */
    private static int examGrant(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        if (!SurvivalModule.active(ctx.getSource().method_9211())) throw OFF.create();
        int n = 0;
        for (var t : class_2186.method_9312(ctx, "targets")) {
            var p = Birth.ensure(t);
            // Only graded records with a grade from 0 to 5 qualify, since grade 6 has no next
            // grade and a negative grade has no exam.
            if (!Grades.graded(p) || p.grade < 0 || p.grade >= 6) continue;
            var before = p.merit;
            // 次の等級の下限まで実績を補い、査定の失敗日を消す
            p.merit = Math.max(p.merit, Grades.need(p.grade + 1));
            // Clears the stored exam-failure day together with the merit top-up.
            p.efail = -1;
            Grades.meritChanged(t, p, before);
            n++;
        }
        final int done = n;
        ctx.getSource().method_9226(() -> class_2561.method_43470("査定を届けました（" + done
                + "人。見極め済みで特級より下の人だけ）"), true);
        return n;
    }

    /**
     * 成長の記録を消す（運営コマンド用）。
     * 目覚め・等級・実績などの成長状態（{@code Progress}）と台帳を白紙に戻す。所有術式には触らない。
     */
    private static int reset(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Every selected target is reset and counted, without the module check the other mutating
        // handlers make.
        var targets = class_2186.method_9312(ctx, "targets");
        for (var t : targets) reset(t);
        final int done = targets.size();
        ctx.getSource().method_9226(() -> class_2561.method_43470("成長の記録を消しました（" + done + "人。術式はそのまま）"), true);
        return done;
    }

    public static void reset(class_3222 t) {
        // The removed record is kept so its awakened state can decide below whether the technique
        // overrides must be undone.
        var p = t.removeAttached(SurvivalModule.PROGRESS);
        // The ledger is skipped when the player has no server reference.
        if (t.method_5682() != null) {
            SurvivalState.get(t.method_5682()).forgetLedger(t.method_5667());
        }
        var jd = Techniques.data(t);
        // Overrides are undone only if the removed record was rolled and awakened and technique
        // data exists.
        if (p != null && p.roll() && p.awakened && jd != null) {
            // 目覚めで得た上限・回復の上書きを外す
            jd.max = -1F;
            jd.regen = -1F;
            jd.ce = Math.min(jd.ce, jd.max());
        }
        // Runs on every reset, whether or not the technique data changed.
        Techniques.sync(t);
        Quatero.LOG.info("成長の記録を消した: {}", t.method_5477().getString());
    }
}
