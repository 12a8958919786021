/*
 * Maps the seven grade numbers 0 to 6 onto display text, yen amounts and per-grade values read
 * from Missions.CONFIG. Every lookup passes through clamp, so out-of-range grades act as 0 or
 * SPECIAL, and the at helpers let a short config table reuse its last entry for higher grades.
 */
package net.quatero.survival.mission;

import java.util.Locale;

import net.minecraft.class_2561;

/**
 * 等級 — 4級 / 3級 / 準2級 / 2級 / 準1級 / 1級 / 特級。
 * 報酬・制限時間などは設定の等級テーブルからここで引く。
 */
public final class Grade {

    public static final int G4 = 0;
    public static final int G3 = 1;
    public static final int P2 = 2;
    public static final int G2 = 3;
    public static final int P1 = 4;
    public static final int G1 = 5;
    public static final int SPECIAL = 6;

    public static final int COUNT = 7;

    private Grade() {}

    public static int clamp(int g) {
        return Math.max(0, Math.min(SPECIAL, g));
    }

    public static class_2561 name(int g) {
        return class_2561.method_43471("grade.quatero." + clamp(g));
    }

    /** 日本円の額面。「500万円」「1億5000万円」「3千円」。末尾は必ず「円」です。 */
    public static String yen(long v) {
        // Splits v into 億, 万 and the remainder below 10,000: 150,000,000 gives 1億5000万円 and 12,345
        // gives 1万2345円, but 123,456 drops its remainder and gives 12万円.
        if (v <= 0) return "0円";
        long oku = v / 100_000_000L;
        long man = (v % 100_000_000L) / 10_000L;
        long sen = v % 10_000L;
        StringBuilder b = new StringBuilder();
        if (oku > 0) b.append(oku).append("億");
        if (man > 0) b.append(man).append("万");
        if (oku == 0 && man == 0) {
            // 千の倍数だけ「千円」で書く。
            return sen % 1000 == 0 ? (sen / 1000) + "千円" : (sen + "円");
        }
        // 端数は億がなく万の位が一桁のときだけ付ける。
        if (sen > 0 && oku == 0 && man < 10) b.append(sen);
        b.append("円");
        return b.toString();
    }

    /** 同じ額面を ¥ と桁区切りで。 */
    public static String yenEn(long v) {
        return "¥" + String.format(Locale.ROOT, "%,d", Math.max(0, v));
    }

    /** 円表記と ¥ 表記の両方を翻訳キーに渡す。 */
    public static class_2561 yenText(long v) {
        return class_2561.method_43469("msn.quatero.yen", yen(v), yenEn(v));
    }

    /**
     * A grade past the end of the table reads the last entry, so a three-entry table returns t[2]
     * for grades 2 to 6; a null or empty table returns def.
     */
    public static long at(long[] t, int g, long def) {
        if (t == null || t.length == 0) return def;
        return t[Math.min(clamp(g), t.length - 1)];
    }

    public static int at(int[] t, int g, int def) {
        if (t == null || t.length == 0) return def;
        return t[Math.min(clamp(g), t.length - 1)];
    }

    /**
     * Unlike the grade versions, i is clamped only to the table bounds, not to SPECIAL.
     */
    public static float at(float[] t, int i, float def) {
        if (t == null || t.length == 0) return def;
        return t[Math.max(0, Math.min(i, t.length - 1))];
    }

    public static int timeTicks(int g) {
        // Config seconds times 20 ticks, never under 20; the 480-second default gives 9600.
        return Math.max(20, at(Missions.CONFIG.timeSec, g, 480) * 20);
    }

    public static long pay(int g) {
        return Math.max(0, at(Missions.CONFIG.pay, g, 50_000));
    }

    public static int merit(int g) {
        return Math.max(0, at(Missions.CONFIG.merit, g, 20));
    }

    public static int threat(int g) {
        return Math.max(0, at(Missions.CONFIG.threat, g, 16));
    }

    public static int curseCost(int g) {
        return Math.max(1, at(Missions.CONFIG.curseCost, g, 2));
    }
}
