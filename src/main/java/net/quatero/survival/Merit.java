/*
 * Resolves a living entity to survival progress only for a player in an active survival world who
 * has rolled and awakened, and derives grade-based multipliers from it, returning NaN when no such
 * progress exists. onKill converts a curse kill into merit: the curse's grade sets a base amount,
 * the gap to the player's grade shrinks it, then a daily merit cap and a per-type daily kill cap
 * limit it, and the result goes to Grades.meritChanged.
 */
package net.quatero.survival;

import net.quatero.combat.FbBreak;
import net.quatero.survival.curse.CurseKind;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.Grade;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * 等級に応じた熟練度・出力と、呪霊討伐による実績の加算。
 */
public final class Merit {

    private Merit() {}

    /** CE ガードの対象外とするダメージ種別のタグ。 */
    public static final net.minecraft.class_6862<net.minecraft.class_8110> CE_GUARD_EXEMPT =
            net.minecraft.class_6862.method_40092(net.minecraft.class_7924.field_42534,
                    net.quatero.Quatero.id("ce_guard_exempt"));

    private static net.quatero.survival.SurvivalConfig c() {
        return net.quatero.survival.SurvivalModule.CONFIG;
    }

    /**
     * サバイバル有効時の覚醒済みプレイヤーの進捗。該当しなければ null。
     */
    @Nullable
    public static Progress born(net.minecraft.class_1309 e) {
        if (!(e instanceof class_3222 p)) return null;
        if (!net.quatero.survival.SurvivalModule.active(p.method_5682())) {
            return null;
        }
        Progress pr = p.getAttached(net.quatero.survival.SurvivalModule.PROGRESS);
        // Applies the same roll and awakened test as Grades.graded, plus the survival-active check
        // on the player's server.
        return pr != null && pr.roll() && pr.awakened ? pr : null;
    }

    public static float of(Progress pr) {
        return Grades.mastery(Grades.eff(pr));
    }

    /** 熟練度。対象外なら {@link Float#NaN}。 */
    public static float mastery(net.minecraft.class_1309 e) {
        Progress pr = born(e);
        return pr == null ? Float.NaN : of(pr);
    }

    /** 有効等級を 0〜1 に割ったもの。対象外なら {@link Float#NaN}。 */
    public static float growth(net.minecraft.class_1309 e) {
        Progress pr = born(e);
        // Grade 3 gives 0.5 and grade 6 gives 1.
        return pr == null ? Float.NaN : Grades.eff(pr) / 6f;
    }

    /** 等級の出力倍率。対象外なら {@link Float#NaN}。 */
    public static float output(net.minecraft.class_1309 e) {
        Progress pr = born(e);
        return pr == null ? Float.NaN : Grades.output(Grades.eff(pr));
    }

    /**
     * CE ガードの倍率。対象外なら {@link Float#NaN}、除外タグのダメージなら 0。
     */
    public static float guardScale(net.minecraft.class_1309 e,
                                   @Nullable net.minecraft.class_1282 src) {
        Progress pr = born(e);
        if (pr == null) return Float.NaN;
        if (c().ceGuardExemptEnv && src != null && src.method_48789(CE_GUARD_EXEMPT)) return 0.0f;
        // 初心者の下限から熟練度に応じて 1 へ近づける
        float base = Math.max(0.0f, Math.min(1.0f, c().guardScaleNovice));
        // The result runs from the clamped novice floor at mastery 0 up to 1 at full mastery; with
        // a floor of 0.4 and mastery 0.5 it is 0.4 + 0.6 × 0.5 = 0.7.
        return base + (1.0f - base) * of(pr);
    }

    /**
     * 呪霊を倒したときに実績を加算する。加算したら true。
     */
    public static boolean onKill(class_3222 p, Progress pr, net.minecraft.class_1309 victim) {
        if (!(victim instanceof net.quatero.survival.curse.CurseEntity ce)) return false;

        int vg = curseGrade(CurseKind.of(ce).grade);
        int eg = Grades.eff(pr);

        // 自分より格下の相手ほど実績が減る
        int absgap = eg - Math.max(0, vg);
        // A curse at or above the player's grade gives full merit; with the defaults a grade-3
        // player killing a grade-1 curse has gap 2, ratio 0.1, and gains round(15 × 0.1) = 2.
        float ratio = absgap <= 0 ? 1.0f : Grades.falloff(absgap);

        // Grade -1 curses count as grade 0 for the gap but always give a nominal 1 merit.
        int nominal = vg < 0 ? 1 : Grades.curseMerit(vg);
        int gain = Math.round(nominal * ratio);
        if (gain <= 0) return false;

        // 1日あたりの獲得上限（等級の実績に対する割合）
        long currentDay = Board.day(p.method_5682());
        if (pr.oday != currentDay) { pr.oday = currentDay; pr.odm = 0; }
        float meritCap = FbBreak.on("merit") ? 0.5f : c().outsideMeritDailyFrac;
        if (meritCap > 0) {
            // The remaining daily allowance is the cap fraction of Grade.merit for the player's
            // grade minus what was already earned today; once it is used up, kills give nothing.
            gain = Math.min(gain, Math.round(Grade.merit(eg) * meritCap) - pr.odm);
            if (gain <= 0) return false;
        }
        // 種類ごとの1日あたりの討伐回数上限
        long day = p.method_37908().method_8510() / 24000L;
        if (pr.mday != day) { pr.mday = day; pr.mcount.clear(); }
        String key = net.quatero.survival.Birth.typeKey(victim);
        int n = pr.mcount.getOrDefault(key, 0);
        int cap = FbBreak.on("merit") ? 20 : c().meritDailyPerType;
        if (cap > 0 && n >= cap) return false;
        // The kill is counted only after both caps pass, so kills rejected by a cap do not use up
        // the per-type allowance.
        pr.mcount.put(key, n + 1);

        int before = pr.merit;
        pr.merit += gain;
        pr.odm += gain;
        p.method_7353(net.minecraft.class_2561.method_43469("msg.quatero.merit.gain",
                gain).method_27692(net.minecraft.class_124.field_1065), true);
        // The pre-kill merit is passed so meritChanged can detect a threshold crossed by this
        // kill.
        Grades.meritChanged(p, pr, before);
        return true;
    }

    /** 呪霊の等級を等級番号に変換する（蠅頭は -1）。 */
    static int curseGrade(net.quatero.jujutsu.Spirits.Grade grade) {
        // Maps the curse grades onto the player's 0..6 scale, with the lowest kind mapped to -1.
        return switch (grade) {
            case SPECIAL -> 6;
            case G1 -> 5;
            case SEMI1 -> 4;
            case G2 -> 3;
            case SEMI2 -> 2;
            case G3 -> 1;
            case G4 -> 0;
            case FLY -> -1;
        };
    }
}
