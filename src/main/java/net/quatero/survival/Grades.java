/*
 * Turns a player's grade into stat values by reading each table from the survival config, falling
 * back to built-in seven-entry defaults when a table is null or empty. Those values are pushed
 * onto the player as a max-health modifier and as the capacity and regen fields of the jujutsu
 * data. Merit changes arrive through meritChanged, which promotes at once or offers an exam,
 * depending on whether the mission config requires exams. promote and set both reapply stats,
 * refresh the board and resync techniques; on a rise they call announce, which sends a payload, a
 * sound, a chat line and advancement grants. reconcile and onJoin raise a player to the highest
 * exam grade whose reward is recorded as paid.
 */
package net.quatero.survival;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.MissionTasks;
import net.quatero.survival.mission.Missions;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * 等級ごとの能力値・昇級の判定と通知。
 */
public final class Grades {

    private Grades() {}

    /** 昇級の通知 payload。解放された項目の名前も積む。 */
    public static final class_2960 PROMOTE = Quatero.id("sv_promote");

    /** 昇級時に付与する進捗（3級・準1級・1級・特級）。 */
    public static final class_2960 ADV_G3 = Quatero.id("survival/grade_3");
    public static final class_2960 ADV_P1 = Quatero.id("survival/grade_semi1");
    public static final class_2960 ADV_G1 = Quatero.id("survival/grade_1");
    public static final class_2960 ADV_SPECIAL = Quatero.id("survival/grade_special");

    /**
     * Reads the shared config field on every call, so each lookup sees the config current at that
     * moment.
     */
    private static net.quatero.survival.SurvivalConfig c() {
        return net.quatero.survival.SurvivalModule.CONFIG;
    }

    /** 有効等級（{@link Progress#grade} を 0 以上の範囲に丸めたもの）。 */
    public static int eff(Progress pr) {
        // A grade of -1, the lowest value set allows, becomes 0 here, so such players get grade-0
        // stats.
        return Grade.clamp(Math.max(0, pr.grade));
    }

    // 既定表（7段）。設定側が空なら使う。

    public static final int[] DEF_MERIT = {0, 60, 180, 390, 830, 1340, 2340};
    /**
     * Base merit per curse grade: index 0 is grade 4, index 6 is special grade; curseMerit indexes
     * it with the value from Merit.curseGrade.
     */
    public static final int[] DEF_CURSE_MERIT = {5, 15, 30, 50, 90, 150, 400};
    public static final float[] DEF_CAPACITY = {400, 550, 650, 750, 850, 1000, 1200};
    public static final float[] DEF_REGEN = {1.0f, 1.25f, 1.40f, 1.50f, 1.75f, 2.00f, 2.50f};
    public static final float[] DEF_MASTERY = {0f, 0f, 0.15f, 0.29f, 0.64f, 1.00f, 1.00f};
    /**
     * Indexed by how many grades the player is above the curse, already clamped to 0..3 by
     * falloff, so a gap of 3 or more yields 0 merit by default.
     */
    public static final float[] DEF_FALLOFF = {1.0f, 0.5f, 0.1f, 0.0f};
    public static final float[] DEF_OUTPUT = {0.85f, 0.87f, 0.90f, 0.93f, 0.96f, 1.00f, 1.10f};

    /**
     * A null or empty config table means the default table is used; the last default entry is
     * passed to Grade.at as its fallback.
     */
    static float pick(float[] cfg, float[] def, int i) {
        return Grade.at(cfg == null || cfg.length == 0 ? def : cfg, i, def[def.length - 1]);
    }

    static int pick(int[] cfg, int[] def, int i) {
        return Grade.at(cfg == null || cfg.length == 0 ? def : cfg, i, def[def.length - 1]);
    }

    public static float capacity(int g) {
        return pick(c().gradeCapacity, DEF_CAPACITY, Grade.clamp(g));
    }

    public static float regen(int g) {
        return pick(c().gradeRegen, DEF_REGEN, Grade.clamp(g));
    }

    /**
     * A fixed id lets applyHealth find, compare and replace the same modifier on later calls
     * instead of stacking new ones.
     */
    public static final java.util.UUID HEALTH_ID =
            java.util.UUID.fromString("6a1f3c2e-9b47-4d8a-a3f1-1160c0de4ea1");

    public static final String HEALTH_NAME = "quatero.grade_health";

    public static float health(int g) {
        // Floored at 1 so a config entry of zero or less cannot produce a non-positive health
        // target.
        return Math.max(1.0f, pick(c().gradeHealth, DEF_HEALTH, Grade.clamp(g)));
    }

    public static final float[] DEF_HEALTH = {
            20.0f,  // 4級
            24.0f,  // 3級
            28.0f,  // 準2級
            32.0f,  // 2級
            36.0f,  // 準1級
            40.0f,  // 1級
            44.0f   // 特級
    };

    /**
     * 等級ごとの最大体力を属性修飾子として反映する。
     */
    public static void applyHealth(class_3222 p, @Nullable Progress pr) {
        net.minecraft.class_1324 attr =
                p.method_5996(net.minecraft.class_5134.field_23716);
        if (attr == null) return;
        net.minecraft.class_1322 have = attr.method_6199(HEALTH_ID);

        // The current value is compared with the old maximum before any change, with a small
        // tolerance, so a player who was full can be refilled after the maximum rises.
        float maxBefore = p.method_6063();
        boolean atFull = p.method_6032() >= maxBefore - 0.001f;

        if (!graded(pr)) {
            // With no modifier to remove, nothing changed, so the health adjustment below is
            // skipped too.
            if (have == null) return;
            attr.method_6200(HEALTH_ID);
        } else {
            // With the default table, grade 2 gives 28 - 20 = 8, and grade 0 gives 0.
            double want = health(eff(pr)) - 20.0;   // 基礎体力 20 との差分
            if (MissionTasks.broken("gradehp")) {
                attr.method_26835(new net.minecraft.class_1322(
                        java.util.UUID.randomUUID(), HEALTH_NAME, want,
                        net.minecraft.class_1322.class_1323.field_6328));
                return;
            }
            // An existing modifier with the same amount and operation is left alone, so repeated
            // calls do not touch current health.
            if (have != null
                    && Math.abs(have.method_6186() - want) < 1.0e-6
                    && have.method_6182() == net.minecraft.class_1322.class_1323.field_6328) {
                return;
            }
            if (have != null) attr.method_6200(HEALTH_ID);
            // A zero difference adds no modifier; with the default table a grade-0 player ends up
            // without one.
            if (Math.abs(want) > 1.0e-6) {
                attr.method_26837(new net.minecraft.class_1322(
                        HEALTH_ID, HEALTH_NAME, want,
                        net.minecraft.class_1322.class_1323.field_6328));
            }
        }
        float maxAfter = p.method_6063();
        // A lowered maximum pulls the current value down to it.
        if (p.method_6032() > maxAfter) {
            p.method_6033(maxAfter);
        } else if (atFull && maxAfter > maxBefore && p.method_5805()) {
            // 満タンだった場合は上がった最大値まで満たす
            p.method_6033(maxAfter);
        }
    }

    /**
     * リスポーン後に体力修飾子を掛け直し、体力を引き継ぐ。
     */
    public static void afterRespawn(class_3222 oldP,
                                    class_3222 newP, boolean keepState) {
        Progress pr = net.quatero.survival.Birth.ensure(newP);
        if (pr == null) return;
        applyHealth(newP, pr);

        float max = newP.method_6063();
        // With keepState the higher of the old and new player's current values is kept, capped at
        // the new maximum; otherwise the player respawns full.
        newP.method_6033(keepState
                ? Math.min(max, Math.max(newP.method_6032(), oldP.method_6032()))
                : max);
    }

    public static float output(int g) {
        return Math.max(0, pick(c().gradeOutput, DEF_OUTPUT, Grade.clamp(g)));
    }

    /** 熟練度（0〜1）。 */
    public static float mastery(int g) {
        return Math.max(0, Math.min(1, pick(c().gradeMastery, DEF_MASTERY, Grade.clamp(g))));
    }

    /** 等級 {@code g} に必要な実績。 */
    public static int need(int g) {
        return Math.max(0, pick(c().gradeMerit, DEF_MERIT, Grade.clamp(g)));
    }

    /** 呪霊の等級ごとの基本実績。 */
    public static int curseMerit(int cg) {
        return pick(c().curseMerit, DEF_CURSE_MERIT, Grade.clamp(cg));
    }

    /** 等級差に応じた実績の逓減率（差は 0〜3 に丸める）。 */
    public static float falloff(int d) {
        // Differences outside 0..3 are clamped first, so a gap of 5 reads the index-3 entry.
        return pick(c().meritFalloff, DEF_FALLOFF, Math.max(0, Math.min(3, d)));
    }

    public static boolean graded(Progress pr) {
        return pr != null && pr.roll() && pr.awakened;
    }

    /** 体力・呪力量・回復量を等級に合わせる。 */
    public static void applyStats(class_3222 p, Progress pr) {
        // Health goes first and runs even for ungraded players, so a leftover grade modifier is
        // removed from them.
        applyHealth(p, pr);

        if (!graded(pr)) return;
        net.quatero.jujutsu.JujutsuData jj = p.getAttachedOrCreate(net.quatero.Quatero.JUJUTSU);
        int g = eff(pr);
        float maxCe = capacity(g);
        float regen = regen(g);
        // Unchanged values return early, so current energy is only clamped when capacity or regen
        // actually changed.
        if (jj.max == maxCe && jj.regen == regen) return;
        jj.max = maxCe;
        jj.regen = regen;
        // Current energy is lowered if it now exceeds the new maximum; it is never raised.
        jj.ce = Math.min(jj.ce, jj.max());
    }

    // ===== 昇級試験 =====

    /** 次の等級に必要な実績を満たしたか。 */
    public static boolean examReady(Progress pr) {
        // With the default table, a grade-0 player with 60 merit is ready, since need(1) is 60;
        // grade 6 can never be ready.
        if (!graded(pr) || !pr.admitted || pr.grade < 0 || pr.grade >= 6) return false;
        return pr.merit >= need(pr.grade + 1);
    }

    /**
     * 実績が変わるたびに呼ぶ。試験不要なら即昇級し、必要なら閾値を越えた時に試験を案内する。
     */
    public static void meritChanged(class_3222 p, Progress pr, int before) {
        if (!graded(pr) || !pr.admitted || pr.grade < 0) return;
        // Without exams, merit can cross several thresholds at once; with the defaults a grade-0
        // player reaching 400 merit is promoted step by step to grade 3.
        if (!Missions.CONFIG.examRequired) {

            while (pr.grade < 6 && pr.merit >= need(pr.grade + 1)) promote(p, pr, pr.grade + 1);

            return;
        }

        if (pr.grade >= 6) return;
        int want = need(pr.grade + 1);
        // The offer fires only when merit crosses the threshold in this change: 50 to 65 against
        // need 60 offers, a later 65 to 70 does not.
        if (before < want && pr.merit >= want) offer(p, pr);
    }

    /** 昇級試験の案内を出す。 */
    public static void offer(class_3222 p, Progress pr) {
        p.method_7353(net.minecraft.class_2561.method_43469("msg.quatero.grade.exam",
                Grade.name(pr.grade + 1)), false);
        p.method_17356(net.minecraft.class_3417.field_14793.comp_349(),
                net.minecraft.class_3419.field_15248, 0.8f, 1.2f);
    }

    /** 等級を上げる。上がらなければ false。 */
    public static boolean promote(class_3222 p, Progress pr, int target) {
        int next = Grade.clamp(target);
        // A target at or below the current grade, after clamping, changes nothing and returns
        // false.
        if (!graded(pr) || next <= pr.grade) return false;
        int fromG = pr.grade;
        pr.grade = next;
        // The grade is stored before stats are applied, so applyStats, the board refresh and
        // announce all read the new grade.
        pr.efail = -1;
        applyStats(p, pr);
        if (pr.admitted && p.method_5682() != null) {
            net.quatero.survival.mission.Board.refresh(p, pr, true);
        }
        announce(p, pr, fromG);
        net.quatero.jujutsu.Techniques.sync(p);
        Quatero.LOG.info("{} が {} から {} に上がった（実績 {}）",
                p.method_5477().getString(), fromG, next, pr.merit);
        return true;
    }

    /**
     * 等級を直接設定する（-1〜6 に丸める）。上がった場合のみ通知する。
     */
    public static void set(class_3222 p, Progress pr, int target) {
        int before = pr.grade;
        // Clamped to -1..6 directly, without requiring the player to be graded, and may lower the
        // grade.
        pr.grade = Math.max(-1, Math.min(6, target));
        pr.efail = -1;
        // Any grade of 0 or more marks the player admitted, so the board refresh below can run.
        if (pr.grade >= 0 && !pr.admitted) pr.admitted = true;
        applyStats(p, pr);
        if (pr.admitted && p.method_5682() != null
                && Missions.active(p.method_5682())) {
            Board.refresh(p, pr, true);
        }
        // Lowering or keeping the grade sends no notice and grants no advancements.
        if (pr.grade > before) announce(p, pr, before);
        net.quatero.jujutsu.Techniques.sync(p);
    }

    /** 昇級を通知し、越えた等級の進捗を付与する。 */
    private static void announce(class_3222 p, Progress pr, int fromG) {
        int grade = pr.grade;
        // 今回の昇級で解放された項目
        var home = net.quatero.jujutsu.Techniques.home(p);
        // Only gates for grades above the old one up to the new one are listed; fromG of -1 starts
        // the range at 0.
        var opened = home == null ? java.util.List.<net.minecraft.class_2561>of()
                : Gates.opened(home, Math.max(0, fromG + 1), grade);
        float capacity = capacity(grade);
        float regen = regen(grade);
        // Fields are written as grade, capacity, regen, line count, then each line; the receiving
        // side must read them in that order.
        Net.send(p, PROMOTE, b -> {
            b.method_10804(grade);
            b.writeFloat(capacity);
            b.writeFloat(regen);
            b.method_10804(opened.size());
            for (net.minecraft.class_2561 line : opened) b.method_10805(line);
        });
        p.method_17356(net.minecraft.class_3417.field_15195,
                net.minecraft.class_3419.field_15250, 0.9f, 1.0f);
        p.method_7353(net.minecraft.class_2561.method_43469("msg.quatero.grade.promoted",
                Grade.name(grade)), false);
        // Each threshold crossed is granted separately, so a jump from 0 to 6 grants all four
        // advancements.
        if (fromG < 1 && grade >= 1) net.quatero.survival.Birth.grant(p, ADV_G3);
        if (fromG < 4 && grade >= 4) net.quatero.survival.Birth.grant(p, ADV_P1);
        if (fromG < 5 && grade >= 5) net.quatero.survival.Birth.grant(p, ADV_G1);
        if (fromG < 6 && grade >= 6) net.quatero.survival.Birth.grant(p, ADV_SPECIAL);
    }

    /**
     * 支払い済みの試験報酬が記録されているのに等級が追いついていなければ、その等級まで上げる。
     */
    public static void reconcile(class_3222 p, Progress pr) {
        if (!graded(pr) || p.method_5682() == null) return;
        net.quatero.survival.SurvivalState st =
                net.quatero.survival.SurvivalState.get(p.method_5682());
        // Scans from grade 6 down to one above the current grade and promotes once to the highest
        // paid exam grade found, skipping intermediate ones.
        for (int n = 6; n > Math.max(pr.grade, -1); n--) {
            String key = net.quatero.survival.mission.Rewards.examKey(p.method_5667(), n);
            if (st.slotsPaid.contains(key)) {
                promote(p, pr, n);
                return;
            }
        }
    }

    /**
     * 参加時に能力値を反映し、等級を整合させ、必要なら試験を案内する。
     */
    public static void onJoin(class_3222 p, Progress pr) {
        if (!graded(pr)) return;
        applyStats(p, pr);

        // Runs after applyStats so a catch-up promotion reapplies stats for the higher grade
        // itself.
        reconcile(p, pr);

        if (Missions.active(p.method_5682()) && examReady(pr)
                && Missions.CONFIG.examRequired) {
            offer(p, pr);
        }
    }
}
