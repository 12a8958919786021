/*
 * Holds the odds tables for a slot-style presentation: machine states, effect colours, reach
 * types, and the rolls that pick among them using a Random the caller supplies. Colour and reach
 * rolls use win and lose weights on each constant, and each column of weights adds up to 1.00, so
 * a spin already fated to win changes which effects appear. The yes/no rolls use fixed chances,
 * and afterJackpot picks the next machine state. main replays a seeded batch and throws if the
 * measured odds leave the expected bands.
 */
package net.quatero.technique.quatero;

import java.util.Random;

/**
 * スピン演出の抽選テーブル。
 */
public final class Spin {
    private Spin() {}

    public enum Machine {
        /**
         * SENPUKU shows the same label as JITAN while counting as both high probability and fast.
         */
        NORMAL("通常"), KAKUHEN("確変"), JITAN("時短"), SENPUKU("時短");
        public final String display;
        Machine(String d) { display = d; }
        public boolean highProb() { return this == KAKUHEN || this == SENPUKU; }
        public boolean fast() { return this == JITAN || this == SENPUKU; }
    }

    public enum Notice { BALL, SHUTTER, PSEUDO }

    public enum Color {
        /**
         * Hex colour, then the weight when winning and the weight when losing; each column sums to
         * 1.00.
         */
        GREEN(0x2BE36B, 0.30, 0.78),
        RED(0xFF2D3F, 0.40, 0.20),
        GOLD(0xFFC81E, 0.25, 0.02),
        RAINBOW(0xFFFFFF, 0.05, 0.00); // 当たり時のみ
        public final int rgb;
        final double win, lose;
        Color(int rgb, double win, double lose) { this.rgb = rgb; this.win = win; this.lose = lose; }
    }

    public enum Reach {
        /**
         * Title, stars, win weight, lose weight, length, resolve; on a loss FRIDAY is rare (0.02)
         * and TRANSIT common (0.56).
         */
        TRANSIT("交通系ICカードリーチ", 1, 0.09, 0.56, 200, 150),
        SEAT("座席争奪通勤リーチ", 2, 0.26, 0.25, 260, 200),
        POTTY("うっかり特快便意我慢リーチ", 2, 0.22, 0.17, 300, 240),
        FRIDAY("華金終電リーチ", 3, 0.43, 0.02, 360, 250);
        public final String title;
        public final int stars, length, resolve;
        final double win, lose;
        Reach(String t, int s, double w, double l, int len, int res) {
            title = t; stars = s; win = w; lose = l; length = len; resolve = res;
        }
    }

    public enum Swarm { NONE, TRAIN, BALLS, GATES }

    /**
     * KAKUHEN and SENPUKU are the high-probability states.
     */
    public static double jackpotChance(Machine m, double normal, double high) {
        return m.highProb() ? high : normal;
    }

    public static Color rollColor(java.util.Random r, boolean willWin) {
        // Walks the constants in order, subtracting weights until the roll goes below zero: a
        // winning 0.75 leaves 0.45 after GREEN, 0.05 after RED, then -0.20 at GOLD. RAINBOW's lose
        // weight of 0 means a losing roll never stops on it, and if rounding leaves the roll at
        // zero or above after all four, GREEN is returned.
        double roll = r.nextDouble();
        for (Color c : Color.values()) {
            roll -= willWin ? c.win : c.lose;
            if (roll < 0) return c;
        }
        return Color.GREEN;
    }

    public static Reach rollReach(java.util.Random r, boolean willWin) {
        // Same subtraction walk as rollColor: a losing 0.60 passes TRANSIT with 0.04 left and
        // stops on SEAT.
        double roll = r.nextDouble();
        for (Reach rc : Reach.values()) {
            roll -= willWin ? rc.win : rc.lose;
            if (roll < 0) return rc;
        }
        return Reach.TRANSIT;
    }

    /** 擬似連の続行判定 (seq 回目、3回目は当たり時のみ、4回目はなし)。 */
    public static boolean rollPseudo(java.util.Random r, boolean willWin, int seq) {
        if (seq >= 3) return false;
        if (seq == 2 && !willWin) return false;
        // The first continuation has a 0.90 chance when winning and 0.45 when losing, the second
        // 0.85 and 0.25, and the third 0.85, winning only.
        double p = willWin ? (seq == 0 ? 0.90 : 0.85) : (seq == 0 ? 0.45 : 0.25);
        return r.nextDouble() < p;
    }

    public static boolean rollYumeBg(java.util.Random r, boolean win) {
        return r.nextDouble() < (win ? 0.25 : 0.04);
    }

    public static boolean rollCutin(java.util.Random r, boolean win) {
        return r.nextDouble() < (win ? 0.20 : 0.05);
    }

    /**
     * 群れ演出の抽選。外れ時は電車のみ、当たり時は半分が玉かゲートになる。
     */
    public static Swarm rollSwarm(java.util.Random r, boolean winCT) {
        // When winning, 8% of rolls give a swarm: half split evenly into BALLS and GATES (2% each)
        // and the rest is TRAIN (4%); when losing, all 3% are TRAIN.
        if (r.nextDouble() >= (winCT ? 0.08 : 0.03)) return Swarm.NONE;
        if (winCT && !r.nextBoolean()) return r.nextBoolean() ? Swarm.BALLS : Swarm.GATES;
        return Swarm.TRAIN;
    }

    /** 復活演出の抽選 (華金終電リーチは高確率)。 */
    public static boolean rollRevival(java.util.Random r, Reach reach) {
        return r.nextDouble() < (reach == Reach.FRIDAY ? 0.50 : 0.15);
    }

    public static int nearMiss(java.util.Random r, int tenpai) {
        int v = tenpai + (r.nextBoolean() ? 1 : -1);
        // Neighbour of the given symbol on a ring of 1..7, so 1 minus one wraps to 7 and 7 plus
        // one wraps to 1.
        return v < 1 ? 7 : (v > 7 ? 1 : v);
    }

    public static Machine afterJackpot(java.util.Random r, int seq, boolean sudden) {
        // Sudden wins and odd seq go straight to KAKUHEN; with seq drawn from 1..7, as main does,
        // 4 of 7 do.
        if (sudden || seq % 2 == 1) return Machine.KAKUHEN;
        // 偶数図柄の通常当たりは潜伏か時短
        return r.nextDouble() < 0.417 ? Machine.SENPUKU : Machine.JITAN;
    }

    /** 確率テーブルの検算 */
    public static void main(String[] a) {
        java.util.Random r = new java.util.Random(1);
        int n = 400_000;
        int[] reachHit = new int[4], reachAll = new int[4];
        int green = 0, greenTot = 0, gold = 0, goldTot = 0, sudden = 0, win = 0;
        for (int i = 0; i < n; i++) {
            // 24% of spins win, so FRIDAY's expected win share is 0.24*0.43 / (0.24*0.43 +
            // 0.76*0.02) ≈ 0.872 and TRANSIT's ≈ 0.048, both inside the bands checked below.
            boolean w = r.nextDouble() < 0.24;
            Reach rc = rollReach(r, w);
            reachAll[rc.ordinal()]++;
            if (w) reachHit[rc.ordinal()]++;
            Color c = rollColor(r, w);
            if (c == Color.GREEN) { greenTot++; if (w) green++; }
            if (c == Color.GOLD) { goldTot++; if (w) gold++; }
            // This is checked only when assertions are enabled with -ea.
            if (c == Color.RAINBOW) assert w;
            if (w) {
                win++;
                // The expected share is 4/7 + 3/7 * 0.417 ≈ 0.750, inside the 0.73 to 0.77 band.
                if (afterJackpot(r, 1 + r.nextInt(7), false).highProb()) sudden++;
            }
        }
        double friday = (double) reachHit[3] / reachAll[3];
        double transit = (double) reachHit[0] / reachAll[0];
        System.out.printf("華金終電 %.3f / 交通系IC %.3f / 緑 %.3f / 金 %.3f / 確変突入 %.3f%n",
                friday, transit, (double) green / greenTot, (double) gold / goldTot,
                (double) sudden / win);
        if (friday < 0.84 || friday > 0.90 || transit > 0.07
                || sudden / (double) win < 0.73 || sudden / (double) win > 0.77) {
            throw new AssertionError("確率テーブルが設計書とずれている");
        }
        int four = 0;
        for (int i = 0; i < n; i++) {
            // A losing third continuation always returns false, so four must stay 0;
            // short-circuiting skips the later rolls once one fails.
            boolean w = rollPseudo(r, false, 0) && rollPseudo(r, false, 1) && rollPseudo(r, false, 2);
            if (w) four++;
        }
        if (four != 0) throw new AssertionError("ハズレで×4が出た");
        System.out.println("OK");
    }
}
