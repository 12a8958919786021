/*
 * Maps hold time to a mass level and bounds that level. Also supplies the health scaling and the
 * black hole curves, all driven by TsukumoModule.CONFIG. levelAt and step turn held ticks into a
 * level. gradeCap and cap bound it by grade, feature locks and low health, and at reads per-level
 * values from config tables. wound and w give a damage scale from health and RCT. pull, escape,
 * burst and horizon shape the black hole by distance and by time since collapse.
 */
package net.quatero.technique.tsukumo;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_3532;

/** 質量段位と、その上限・弱体係数・ブラックホールの吸引などの計算。 */
public final class Mass {

    /** 逃走判定に使う走行速度。 */
    public static final float RUN = 0.28f;

    private Mass() {
    }

    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    /** 保持ticksから質量段位。rampStartに達したとき1、capで頭打ち。 */
    public static int levelAt(int heldTicks, int rampStart, int stepTicks, int cap) {
        if (heldTicks < rampStart) {
            return 0;
        }
        // Example: rampStart 40, stepTicks 20, cap 3. Held 40 or 59 gives 1, held 60 gives 2, held
        // 100 gives 4, clamped to 3. stepTicks and cap below 1 count as 1.
        return class_3532.method_15340(1 + (heldTicks - rampStart) / Math.max(1, stepTicks), 1, Math.max(1, cap));
    }

    /** 1段あたりの所要ticks。開示中は別設定。 */
    public static int step(boolean opened) {
        return opened ? cfg().massStepTicksRevealed : cfg().massStepTicks;
    }

    public static int gradeCap(class_1309 c) {
        // The cap switch fixes the grade cap at 5. cap still subtracts one for low health.
        if (StarBreak.on("cap")) {
            return 5;
        }
        net.quatero.jujutsu.Spirits.Grade g = net.quatero.jujutsu.Spirits.gradeOf(c, null);
        if (g == null) {
            return cfg().massCapUngraded;
        }
        // Grades map to indexes into massCapByGrade, with FLY and G4 sharing 0. With a four-entry
        // list, G1 and SPECIAL fall past the end and get massCapUngraded.
        int i = switch (g) {
            case G3 -> 1;
            case SEMI2 -> 2;
            case G2 -> 3;
            case SEMI1 -> 4;
            case G1 -> 5;
            case SPECIAL -> 6;
            case FLY, G4 -> 0;
        };
        java.util.List<Integer> t = cfg().massCapByGrade;
        return i < t.size() ? t.get(i) : cfg().massCapUngraded;
    }

    /** 階級上限を機能ロックと低HPで削る。下限は1。 */
    public static int cap(class_1309 c) {
        int hi = gradeCap(c);
        if (!StarBreak.on("cap")) {
            // Each lock only lowers through min, so the tightest one wins in any order; a mass3
            // lock alone gives at most 2.
            if (net.quatero.jujutsu.Techniques.featureLocked(c, StarRageTechnique.ID + "#mass5") != null) {
                hi = Math.min(hi, 4);
            }
            if (net.quatero.jujutsu.Techniques.featureLocked(c, StarRageTechnique.ID + "#mass4") != null) {
                hi = Math.min(hi, 3);
            }
            if (net.quatero.jujutsu.Techniques.featureLocked(c, StarRageTechnique.ID + "#mass3") != null) {
                hi = Math.min(hi, 2);
            }
        }
        // Low health takes one more level off after the locks, with a floor of 1. Grade cap 3 with
        // a mass4 lock and low health gives 2; grade cap 1 with low health still gives 1.
        if (lowHp(c)) {
            hi--;
        }
        return Math.max(1, hi);
    }

    public static boolean lowHp(class_1309 c) {
        return c.method_6032() < c.method_6063() * cfg().lowHpCapDropAt;
    }

    /** HPに応じた弱体係数。woundFloorから1まで。 */
    public static float wound(float hp, float max) {
        StarRageConfig cfg = cfg();
        if (max <= 0) {
            return 1f;
        }
        // Rises linearly from woundFloor at 0 HP to 1 at woundHalfAt of max, and stays 1 above
        // that. Example: floor 0.5, halfAt 0.5, max 20, hp 5 gives 0.5 + 0.5 × 0.5 = 0.75. A max
        // of 0 or less returns 1 and avoids the division.
        return cfg.woundFloor + (1f - cfg.woundFloor)
                * Math.min(1f, hp / (max * cfg.woundHalfAt));
    }

    /** 現在の弱体係数。RCT中はさらにrctWeakenを掛ける。 */
    public static float w(class_1309 c) {
        float v = StarBreak.on("wound") ? 1f : wound(c.method_6032(), c.method_6063());
        net.quatero.technique.tsukumo.StarRageTechnique.State s =
                net.quatero.technique.tsukumo.StarRageTechnique.peek(c);
        // rctWeaken stacks on top of wound, and still applies when the wound switch forces 1.
        if (s != null && s.rctLeft > 0 && !StarBreak.on("rct")) {
            v *= cfg().rctWeaken;
        }
        return v;
    }

    /** 段位に対応する値を表から引く。範囲外は端に寄せる。 */
    public static float at(List<Float> table, int level) {
        if (table.isEmpty()) {
            return 0f;
        }
        // Levels are 1-based: level 0 or below reads the first entry, and levels past the end read
        // the last.
        return table.get(class_3532.method_15340(level - 1, 0, table.size() - 1));
    }

    /** 距離に応じた吸引力。 */
    public static float pull(double r) {
        StarRageConfig cfg = cfg();
        // Distance is floored at 0.3 so the value stays finite at the centre, then clamped to
        // bhPullMin..bhPullMax. Example: K 1, exponent 2, r 2 gives 0.25.
        return (float) class_3532.method_15350(
                cfg.bhPullK / Math.pow(Math.max(0.3, r), cfg.bhPullExp), cfg.bhPullMin, cfg.bhPullMax);
    }

    /** 吸引が走行速度と釣り合う半径。 */
    public static float escape() {
        StarRageConfig cfg = cfg();
        // Solves K / r^exp = RUN, ignoring the clamp. Example: K 1.12, exponent 2 gives (1.12 /
        // 0.28)^0.5 = 2. The exponent is floored at 0.05.
        return (float) Math.pow(cfg.bhPullK / RUN, 1d / Math.max(0.05, cfg.bhPullExp));
    }

    public static float burst(double r) {
        StarRageConfig cfg = cfg();
        if (r > cfg.bhBurstRadius) {
            return 0f;
        }
        // Linear from bhBurstMax at the centre to bhBurstMin at the radius, and 0 beyond it.
        // Example: radius 10, max 20, min 4, r 5 gives 20 − 16 × 0.5 = 12.
        return (float) (cfg.bhBurstMax
                + (cfg.bhBurstMin - cfg.bhBurstMax) * class_3532.method_15350(r / cfg.bhBurstRadius, 0d, 1d));
    }

    /** 崩壊後20tickかけて事象の地平の大きさを補間する。 */
    public static float horizon(int sinceCollapse) {
        StarRageConfig cfg = cfg();
        // 10 ticks after collapse gives the midpoint; negative values stay at bhHorizonStart.
        return cfg.bhHorizonStart + (cfg.bhHorizonEnd - cfg.bhHorizonStart)
                * class_3532.method_15363(sinceCollapse / 20f, 0f, 1f);
    }

}
