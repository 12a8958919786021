/*
 * Holds the tunable values, each with a default, for reverse-technique awakening, the
 * reverse-technique channel, the simple ward and trials; times are in ticks. The fields are public
 * and mutable, and Rct and SimpleDomain read them through the shared instance that
 * GenericSkills.cfg returns. Per-grade values are lists indexed by grade, seven entries by
 * default, read through at, which clamps the grade into the list and falls back to a default.
 */
package net.quatero.skill;

import java.util.List;

public final class SkillConfig {

    // 反転術式の覚醒
    /** 覚醒判定を行うか。 */
    public boolean rctAwaken = true;
    /** 覚醒判定が始まるHP割合。 */
    public float rctAwakenHpFrac = 0.30f;
    /** 覚醒の基本確率。 */
    public float rctAwakenChance = 0.05f;
    /** 瀕死1回ごとの確率加算。 */
    public float rctAwakenChancePerNearDeath = 0.015f;
    /** 覚醒確率の上限。 */
    public float rctAwakenChanceMax = 0.20f;
    /** 覚醒判定の再判定クールダウン(tick)。 */
    public int rctAwakenRollCooldown = 600;
    /** 直近の戦闘と見なす窓(tick)。 */
    public int rctAwakenCombatTicks = 100;

    // 反転術式
    /** 毎秒の治癒量（HP）。index=グレード。 */
    public List<Float> rctHealPerSec = List.of(1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 4.0f, 5.0f);
    /** 治したHP1あたりの消費呪力。index=グレード。 */
    public List<Float> rctCePerHp = List.of(40f, 36f, 32f, 28f, 24f, 20f, 16f);
    /** 構えてから治癒が始まるまで(tick)。 */
    public int rctWindupTicks = 6;
    /** 畳んだ直後に再び構えられるまでのロック(tick)。 */
    public int rctRestartTicks = 10;
    /** 構えるのに必要な最低呪力。 */
    public float rctMinCe = 20f;
    /** 構え中の移動倍率。 */
    public float rctMoveMul = 0.5f;
    /** 構えを中断させる被弾ダメージ。 */
    public float rctInterruptDamage = 6f;
    /** 脳を修復できる最低グレード。 */
    public int rctRepairGrade = 6;
    /** 脳の修復を終えるまでの時間(tick)。 */
    public int rctRepairTicks = 60;
    /** 修復1tickあたりの消費呪力。 */
    public float rctRepairCePerTick = 5f;
    /** 脳修復の失敗確率（失敗すると死ぬ）。 */
    public float rctBurnoutFailChance = 0.2f;

    // ---------- 簡易領域 ----------
    /** 球の半径（ブロック）。 */
    public float wardRadius = 4f;
    /** 球の高さ（術者起点の上方、ブロック）。 */
    public float wardHeight = 3f;
    /** 球の下方への伸び（術者起点の下方、ブロック）。 */
    public float wardBelow = 1.5f;
    /** 構え→球への遷移(tick)。 */
    public int wardSetTicks = 6;
    /** 起動コスト。 */
    public float wardCost = 80f;
    /** 維持コスト(毎tick)。 */
    public float wardUpkeep = 2.0f;
    /** 球のHP。 */
    public float wardDurability = 100f;
    /** グレード別の球のHP倍率。 */
    public List<Float> wardDurabilityByGrade = List.of(1f, 1f, 1f, 1f, 1.15f, 1.30f, 1.50f);
    /** 領域による浸食量の倍率。 */
    public float wardErode = 1.0f;

    /** 領域の主が近くにいるときの浸食倍率。 */
    public float wardOwnerNearMul = 3f;
    /** 「近く」と見なす距離。 */
    public float wardOwnerNear = 4f;
    /** 被弾ダメージから球HPを削る倍率。 */
    public float wardHitMul = 3.0f;
    /** 一発がこのダメージ以上なら球は即座に割れる。 */
    public float wardBreakHit = 8f;
    /** 割れた後の再展開ロック(tick)。 */
    public int wardBrokenLock = 60;
    /** 自発解除後の再展開ロック(tick)。 */
    public int wardEndLock = 10;
    /** 張っていない間の毎tickの球HP回復量。 */
    public float wardRegen = 0.5f;
    /** 球の展開中の移動倍率。 */
    public float wardMoveMul = 0.5f;

    /** 球を習得できる最低グレード。 */
    public int wardLearnGrade = 3;

    // 試撃
    public float trialRadius = 10f;
    public float trialRefinement = 0.25f;
    public float trialHit = 2f;
    public float trialStopHp = 0.30f;
    public int trialEvery = 20;
    public int trialHoldTicks = 200;
    public int trialMinutes = 5;

    /**
     * A null or empty table, or a null entry, yields def. The grade is clamped to 0..size-1, so
     * with seven entries grade 9 reads index 6 and grade -1 reads index 0; for rctCePerHp, grade 3
     * gives 28.
     */
    static float at(List<Float> t, int grade, float def) {
        if (t == null || t.isEmpty()) return def;
        Float v = t.get(Math.max(0, Math.min(grade, t.size() - 1)));
        return v == null ? def : v;
    }
}
