/*
 * Works out where edge-anchored HUD pieces go by rebuilding the vanilla hotbar, status band, boss
 * bar and effect-icon bounds, converting gui px into the scaled drawing space through
 * HudScale.factor(). It also tracks the rectangles HUD elements occupy each frame. claim() adds to
 * the current list. frameStart() turns the current list into the previous one and publishes the
 * topmost "right" y for subtitleLift(). frameEnd() closes the drawing window, so lastFrame()
 * returns the previous list only between frameStart() and frameEnd().
 */
package net.quatero.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.mixin.client.BossBarHudAccess;
import net.quatero.mixin.client.InGameHudAccess;
import net.minecraft.class_1293;
import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4061;

/**
 * 画面端HUD配置: 左上（管理表示）/ 右下（技術パネル）。
 */
@Environment(EnvType.CLIENT)
public final class HudLayout {
    private HudLayout() {}

    public static final int M = 4; // 画面端マージン
    public static final int GAP = 2; // コンポーネント間ギャップ
    /**
     * Height of one text row in gui px; MoveNameHud places its label one ROW plus 1 above the top
     * of the right panel.
     */
    public static final int ROW = 10;

    public static final int SLOT = 22;
    public static final int SLOT_GAP = 1;
    public static final int SLOTS = 5;

    // 右下パネル寸法 (gui px)
    public static final int RIGHT_W = 114;
    public static final int BAR_H = 7;
    /**
     * right() subtracts this from the anchored bottom y, so the returned y is the panel's top
     * edge.
     */
    public static final int RIGHT_H = 17;
    /**
     * Read once when the class loads, from the system property quatero.uiBreak; when true, right()
     * centres the panel instead of avoiding the hotbar.
     */
    public static final boolean BREAK = Boolean.getBoolean("quatero.uiBreak");

    /** vanillaのgui px定数を、現在のHUDスケール factor で割って描画座標系へ換算する。 */
    static float v(float px) {return px / HudScale.factor();}

    /** vanilla hotbarの右端x (中央+91、攻撃インジケーターとオフハンドの張り出しを含む)。 */
    public static int hotbarRight(class_310 mc, int sw) {
        // Starts from the 91 px half-width, adds 24 when the first option equals field_18153 and
        // 29 when the second equals field_6182 with a non-empty stack, converts with v() and
        // rounds up; e.g. factor 1 and sw 320 with both extras gives 160 + 91 + 24 + 29 = 304.
        float w = 91;
        if (mc.field_1690.method_42565().method_41753() == class_4061.field_18153) w += 24;
        if (mc.field_1724 != null && mc.field_1690.method_42552().method_41753() == class_1306.field_6182
                && !mc.field_1724.method_6079().method_7960()) w += 29;
        return class_3532.method_15386(sw / 2.0f + v(w));
    }
    /** vanilla hotbarの左端x (中央-91、オフハンドの左張り出しを含む)。 */
    public static int hotbarLeft(class_310 mc, int sw) {
        float w = 91;
        if (mc.field_1724 != null && mc.field_1690.method_42552().method_41753() == class_1306.field_6183
                && !mc.field_1724.method_6079().method_7960()) w += 29;
        // Rounded down, mirroring the ceiling on the right edge, so a partial pixel always counts
        // as covered.
        return class_3532.method_15375(sw / 2.0f - v(w));
    }

    /** vanilla固定フッター (ステータスバーがあればその帯、無ければhotbar) の最上y。 */
    public static int vanillaBottomTop(class_310 mc, int sh) {
        // Uses the status band height when the field_1761 check holds, otherwise the 22 px hotbar,
        // and floors the result; e.g. sh 240, factor 1 and no band gives 218.
        return class_3532.method_15375(sh - v(mc.field_1761 != null && mc.field_1761.method_2908()
                ? statusHeight(mc) : 22));
    }

    public static int statusHeight(class_310 mc) { // ステータスバー帯の高さ (体力の行数で伸びる)
        // Without a player the minimum of 59 (24 + 35) is returned.
        if (mc.field_1724 == null) return 24 + 35;
        // hearts counts ten-heart rows from the larger of the two values plus the rounded-up
        // third, halved and divided by 10; lines is the row step, one smaller per extra row down
        // to 3. E.g. 20 gives 1 row and 59; 60 gives 3 rows, step 9, 24 + 25 + 18 = 67.
        int hearts = class_3532.method_15386((Math.max(mc.field_1724.method_6063(), mc.field_1724.method_6032())
                + class_3532.method_15386(mc.field_1724.method_6067())) / 2.0f / 10.0f);
        int lines = Math.max(10 - (hearts - 2), 3);
        return Math.max(24 + 35, 24 + 25 + Math.max(0, hearts - 1) * lines);
    }

    /** 右下パネルの左上(x,y)。hotbarと重なる幅ならvanillaフッターの上へ退避する。 */
    public static int[] right(class_310 mc, int sw, int sh) {
        // Anchors the panel M px inside the bottom-right corner; if its left edge would come
        // within M px of the hotbar's right edge, the bottom moves to GAP above the vanilla
        // footer. E.g. sw 320 with no extras: x = 202 < 251 + 4, so it is lifted.
        int x = sw - M - RIGHT_W, y = sh - M;
        if (BREAK) x = sw / 2 - (RIGHT_W / 2); // デバッグ用: わざとhotbar上に重ねる
        else if (x < hotbarRight(mc, sw) + M) y = vanillaBottomTop(mc, sh) - GAP;
        return new int[]{x, y - RIGHT_H};
    }

    /** 左側スタックの最大幅 (hotbar左端までの残り)。 */
    public static int leftWidth(class_310 mc, int sw) {
        // Never narrower than 60 px even if the hotbar leaves less room; the extra 4 keeps a gap
        // before the hotbar.
        return Math.max(60, hotbarLeft(mc, sw) - M - 4);
    }

    /** 左側スタックの下端。 */
    public static int leftBottom(int sh) {
        return sh - M;
    }

    /** vanilla画面右上のステータス効果アイコンの下端。有害効果があれば2段で52、有益のみなら26、無しで0。 */
    public static int effectsBottom(class_310 mc) {
        // Only effects that pass the method_5592 check count; the result goes through v() and is
        // rounded up, and without a player it is 0.
        if (mc.field_1724 == null) return 0;
        boolean beneficial = false, harmful = false;
        for (class_1293 e : mc.field_1724.method_6026()) {
            if (!e.method_5592()) continue;
            if (e.method_5579().method_5573()) beneficial = true;
            else harmful = true;
        }
        return class_3532.method_15386(v(harmful ? 52 : beneficial ? 26 : 0));
    }

    /** vanillaボスバー積層の下端。0=無し。 */
    public static int vanillaBossBottom(class_310 mc) {
        if (mc.field_1705 == null) return 0;
        // Reads the bar collection through the mixin accessor interfaces; n bars give 12 + 19n − 5
        // gui px, so one bar ends at 26 and two at 45 before v().
        int n = ((BossBarHudAccess) ((InGameHudAccess) mc.field_1705).quatero$bossBars())
                .quatero$bars().size();
        return n == 0 ? 0 : class_3532.method_15386(v(12 + 19 * n - 5));
    }

    /** "right" claimの最上y (前フレーム / 現フレーム)。 */
    private static int rightTopGui = Integer.MAX_VALUE, rightTopGuiCur = Integer.MAX_VALUE;

    /** 字幕を右下パネルの上端に重ねないために持ち上げる量 (前フレームのclaimから計算)。 */
    public static int subtitleLift(int shGui) {
        // MAX_VALUE means no "right" claim was published for the previous frame, or clear() ran,
        // so nothing is lifted.
        if (rightTopGui == Integer.MAX_VALUE) return 0;
        return Math.max(0, shGui - 30 - (rightTopGui - 2));
    }

    /** HUD要素が占める矩形 (screen px)。steady = 常時表示される要素。 */
    @Environment(EnvType.CLIENT)
    public record Rect(String id, int x0, int y0, int x1, int y1, boolean steady) {
        /**
         * Strict comparisons, so rectangles that only share an edge do not hit; area() treats
         * inverted extents as zero.
         */
        public boolean hits(Rect o) {return x0 < o.x1 && x1 > o.x0 && y0 < o.y1 && y1 > o.y0;}
        public int area() {return Math.max(0, x1 - x0) * Math.max(0, y1 - y0);}
    }

    /**
     * cur collects this frame's claims and last holds the previous frame after frameStart(); open
     * is true between frameStart() and frameEnd().
     */
    private static List<Rect> cur = new ArrayList<>(), last = new ArrayList<>();
    private static boolean open;

    /** HUD要素の占有矩形を現フレームに登録する (gui px を factor で screen px へ変換)。 */
    public static void claim(String id, int x0, int y0, int x1, int y1, boolean steady) {
        // Floors the start corner and ceils the end corner so the screen rect never shrinks; e.g.
        // factor 1.5 and x 3..7 gives 4..11.
        float f = HudScale.factor();
        Rect r = new Rect(id, class_3532.method_15375(x0 * f), class_3532.method_15375(y0 * f),
                class_3532.method_15386(x1 * f), class_3532.method_15386(y1 * f), steady);
        cur.add(r);
        // Only the exact id "right" is tracked, so "right.move_name" leaves it alone; min keeps
        // the topmost of several claims.
        if (id.equals("right")) rightTopGuiCur = Math.min(rightTopGuiCur, r.y0());
    }

    /** 描画中は前フレームの矩形、それ以外は最新フレームの矩形。 */
    public static List<Rect> lastFrame() {return open ? last : cur;}

    public static void frameStart() {
        // Swapping lists instead of clearing lets lastFrame() keep serving the finished frame
        // while the new one fills.
        last = cur; cur = new ArrayList<>(); open = true;
        rightTopGui = rightTopGuiCur; rightTopGuiCur = Integer.MAX_VALUE;
    }

    public static void frameEnd() {open = false;}

    /**
     * Also resets the published top so subtitleLift() returns 0 until a new "right" claim is
     * rotated in; open is left as is.
     */
    public static void clear() {cur.clear(); last = new ArrayList<>(); rightTopGuiCur = rightTopGui = Integer.MAX_VALUE;}

    /** vanilla HUD要素 (hotbar・ステータス・チャット・ボスバー・ステータス効果) の矩形 (screen px)。 */
    public static List<Rect> vanillaRects(class_310 mc) {
        // Built straight in screen px from the scaled window size, without v(); the hotbar widths
        // repeat the 29 and 24 px extras from hotbarLeft() and hotbarRight().
        List<Rect> r = new ArrayList<>();
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502(), cx = sw / 2;
        boolean ol = mc.field_1724 != null && !mc.field_1724.method_6079().method_7960()
                && mc.field_1690.method_42552().method_41753() == class_1306.field_6183;
        boolean or = mc.field_1724 != null && !mc.field_1724.method_6079().method_7960()
                && mc.field_1690.method_42552().method_41753() == class_1306.field_6182;
        boolean ah = mc.field_1690.method_42565().method_41753() == class_4061.field_18153;
        r.add(new Rect("v.hotbar", cx - 91 - (ol ? 29 : 0), sh - 22, cx + 91 + (or ? 29 : 0) + (ah ? 24 : 0), sh, true));
        if (mc.field_1761 != null && mc.field_1761.method_2908())
            r.add(new Rect("v.status", cx - 91, sh - statusHeight(mc), cx + 91, sh - 22, true));
        int[] chat = ChatLayout.chatRect(mc);
        if (chat != null) r.add(new Rect("v.chat", chat[0], chat[1], chat[2], chat[3], true));
        // Boss and effect bottoms come back in scaled layout units, so they are multiplied by the
        // factor to return to screen px.
        int boss = Math.round(vanillaBossBottom(mc) * HudScale.factor());
        if (boss > 0) r.add(new Rect("v.boss", cx - 91, 0, cx + 91, boss, true));
        int eff = Math.round(effectsBottom(mc) * HudScale.factor());
        if (eff > 0) r.add(new Rect("v.effects", sw - 150, 0, sw, eff, true)); // ステータス効果アイコン列
        return r;
    }

    /** steadyな矩形が画面を覆う割合 (2px格子で数える)。 */
    public static float steadyCoverage(class_310 mc, List<Rect> rs) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        // Counts 2×2 px cells, rounding up so an odd width keeps its last cell; each cell is
        // marked once, so overlapping rects are not counted twice. E.g. 320×240 gives 19200 cells.
        int tw = (sw + 1) / 2, th = (sh + 1) / 2;
        boolean[] g = new boolean[tw * th];
        int n = 0;
        for (Rect r : rs) {
            if (!r.steady()) continue;
            // Start cells round down and end cells round up, clamped to the grid, so partly
            // covered cells count.
            for (int ty = Math.max(0, r.y0() / 2); ty < Math.min(th, (r.y1() + 1) / 2); ty++)
                for (int tx = Math.max(0, r.x0() / 2); tx < Math.min(tw, (r.x1() + 1) / 2); tx++)
                    if (!g[ty * tw + tx]) {g[ty * tw + tx] = true; n++;}
        }
        return n / (float) (tw * th);
    }
}
