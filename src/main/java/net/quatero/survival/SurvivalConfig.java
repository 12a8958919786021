/*
 * Holds the survival tunables as public mutable fields with defaults, read elsewhere through
 * SurvivalModule.CONFIG. Empty arrays mean a value is unset, and the maps are LinkedHashMaps, so
 * entries keep the order they were inserted in.
 */
package net.quatero.survival;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * サバイバルの設定値。
 */
public final class SurvivalConfig {

    /** 偶発目覚めの出目の重み。 */
    public Map<String, Integer> rollWeights = new LinkedHashMap<>();

    /** 目覚めに要る点。 */
    public float awakenPoints = 12F;
    /** 敵を倒した時の点。 */
    public float awakenKill = 1F;
    /** 武器で倒した時の追点。 */
    public float awakenWeaponKill = 0.5F;
    /** 近死の時の点の倍率。 */
    public float awakenNearDeathMul = 3F;
    /** 近死判定のしきい（残HP 割合）。 */
    public float nearDeathHp = 0.3F;
    /** 点を生む相手の最小最大HP。 */
    public float awakenMinMobHp = 10F;
    /** 平和点の日割り上限。 */
    public float awakenPeacefulPerDay = 4F;

    /** 等級前の呪力上限。 */
    public float preGradeCapacity = 550F;
    /** 等級前の呪力回復。 */
    public float preGradeRegen = 1F;
    /** 熟練の計算に使う実績。 */
    public float masteryMerit = 200F;
    /** 等級前の熟練上限。 */
    public float preGradeMasteryCap = 0.5F;

    /** 実績の討伐窓（秒）。 */
    public int meritKillWindowSec = 5;
    /** 同種の日割り上限。 */
    public int meritDailyPerType = 0;
    /** ガードの倍率（初心者）。 */
    public float guardScaleNovice = 0.4F;
    /** 環境ダメージに CE ガードを適用しない。 */
    public boolean ceGuardExemptEnv = true;

    /**
     * 等級ごとの値。長さゼロ＝未設定。
     */
    public int[] gradeMerit = new int[0];
    /**
     * Like gradeMerit, each of these per-grade arrays starts empty, which its comment defines as
     * unset, so code reading them must handle length zero.
     */
    public float[] gradeCapacity = new float[0];
    public float[] gradeRegen = new float[0];
    public float[] gradeHealth = new float[0];
    public float[] gradeMastery = new float[0];
    public float[] gradeOutput = new float[0];

    /**
     * 呪霊の実績単価。長さゼロ＝未設定。
     */
    public int[] curseMerit = new int[0];

    /**
     * 実績の逓減係数。長さゼロ＝未設定。
     */
    public float[] meritFalloff = new float[0];

    /** 外での実績の日割り割合。 */
    public float outsideMeritDailyFrac = 0.0F;

    /** 門の上書き。 */
    public Map<String, Map<String, Integer>> gateOverrides = new LinkedHashMap<>();
}
