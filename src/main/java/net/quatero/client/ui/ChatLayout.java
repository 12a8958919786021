/*
 * Keeps vanilla chat clear of Quatero's HUD. Each frame the left-side HUD calls reserveLeft, which
 * keeps the highest top edge in leftTopCur. frameStart moves that value into leftTopLast and
 * resets it, so offset, heightLimit, lineShift and bottomHudTop use the previous frame's
 * reservation. While a technique or mission HUD is shown, widthLimit narrows the chat. frameStart
 * caches that limit in lastWidthLimit and has the chat rebuilt when it changes. chatRect and
 * captionCy measure where visible chat lines sit so captions can avoid them, and setting enabled
 * to false turns off the push-up and width limit.
 */
package net.quatero.client.ui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.mixin.client.ChatHudAccess;
import net.quatero.survival.client.MissionUi;
import net.minecraft.class_1659;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_408;

/**
 * チャットと HUD の共存——左下の HUD が予約した高さの分だけチャットを押し上げ、
 * 右の HUD が出ている間はチャットの折返し幅を絞る。
 */
@Environment(EnvType.CLIENT)
public final class ChatLayout {

    public static final int CHAT_BOTTOM = 40;
    private static final int GAP = 3;

    private ChatLayout() {}

    /** 左帯 HUD の上端（物理 px）——Integer.MAX＝未使用。予約は次フレームから効く */
    private static int leftTopCur = Integer.MAX_VALUE, leftTopLast = Integer.MAX_VALUE;

    /**
     * HUD coordinates are multiplied by the HUD scale and floored, and min keeps the highest edge.
     * Example: top 200 at factor 1.5 stores 300.
     */
    public static void reserveLeft(int top) { leftTopCur = Math.min(leftTopCur, (int) Math.floor(top * HudScale.factor())); }
    public static void frameStart(class_310 mc) {
        // Reservations made after this point land in the fresh leftTopCur and only take effect
        // next frame.
        leftTopLast = leftTopCur; leftTopCur = Integer.MAX_VALUE;
        // lastWidthLimit starts at -2, which widthLimit never returns, so the first frame always
        // triggers a rebuild.
        int w = widthLimit(mc);
        if (w != lastWidthLimit) { // 幅制限が変わったらチャットの折返しを組み直す
            lastWidthLimit = w;
            if (mc.field_1705 != null) mc.field_1705.method_1743().method_1817();
        }
    }
    /** 左帯の予約を即座に消す */
    public static void clearLeft() { leftTopLast = Integer.MAX_VALUE; leftTopCur = Integer.MAX_VALUE; }

    /** false でチャットの押し上げと幅制限をやめる */
    public static boolean enabled = true;

    /** このフレームで予約済みの左帯上端（HUD 座標）。未予約なら sh */
    public static int leftTopNow(int sh) {
        // This reads the current frame's reservation, not leftTopLast, and divides by the scale to
        // get back to HUD units, clamped to sh.
        return leftTopCur == Integer.MAX_VALUE ? sh
            : Math.min(sh, (int) Math.floor(leftTopCur / HudScale.factor()));
    }

    /** 左帯 HUD を避けるためにチャットを押し上げる量（ギャップ 3 込み） */
    public static int offset(int sh) {
        if (!enabled || leftTopLast == Integer.MAX_VALUE) return 0;
        // Example: sh 480 and leftTopLast 400 give 480 - 40 - 397 = 43. When the HUD top is above
        // chat's bottom, the result is clamped to 0.
        return Math.max(0, sh - CHAT_BOTTOM - (leftTopLast - GAP));
    }

    /** 押し上げ後にチャットが使える高さ（チャット尺度、最低 1 行）。 */
    public static int heightLimit(int sh, double scale) {
        if (!enabled) return Integer.MAX_VALUE;
        // Example: sh 480, offset 43 and scale 1 give 480 - 40 - 43 - 4 = 393. The result is never
        // below 9, and scale is floored at 0.01 to avoid dividing by zero.
        return Math.max(9, (int) Math.floor(
            (sh - CHAT_BOTTOM - offset(sh) - 4) / Math.max(0.01, scale)));
    }

    /** 直前の幅制限（-2＝未計算、負＝制限なし） */
    private static int lastWidthLimit = -2;

    public static int widthLimit(class_310 mc) {
        if (!enabled || mc.field_1724 == null || mc.method_22683() == null) return -1;
        boolean docked = ClientState.technique != null || MissionUi.hud != null;
        if (!docked) return -1; // 右の HUD が無ければ制限なし
        int sw = mc.method_22683().method_4486();
        double scale = mc.field_1690.method_42554().method_41753();
        // 右帯の 118px（HUD 尺度）を除いた幅
        int dw = (int) Math.floor(sw - 118 * HudScale.factor());
        // Example: sw 854 at HUD factor 1 gives dw 736, and at chat scale 1 the limit is 736 - 14
        // = 722. The minimum is 40.
        return Math.max(40, (int) Math.floor((dw - 6 - 8) / Math.max(0.01, scale)));
    }

    /** 折返し幅を幅制限で絞る。 */
    public static int clampWidth(class_310 mc, int pxWidth) {
        // Before the first frameStart the cache is still -2, so the limit is computed live. Any
        // negative limit leaves the width unchanged.
        int lim = lastWidthLimit == -2 ? widthLimit(mc) : lastWidthLimit;
        return lim < 0 ? pxWidth : Math.min(pxWidth, lim);
    }

    /** chatRect を HUD 座標系（HudScale で割った値）に直したもの。 */
    public static int[] chatRectHud(class_310 mc) {
        int[] r = chatRect(mc); float hs = HudScale.factor();
        // At factor 1 the same array is returned. Otherwise the start edges are floored and the
        // end edges ceiled, so the box never shrinks.
        return r == null || hs == 1f ? r
            : new int[]{ (int) Math.floor(r[0] / hs), (int) Math.floor(r[1] / hs),
                (int) Math.ceil(r[2] / hs), (int) Math.ceil(r[3] / hs) };
    }

    /** 見えているチャット行の矩形 {x0,y0,x1,y1}。行が無ければ null。 */
    public static int[] chatRect(class_310 mc) {
        if (mc.field_1705 == null || mc.field_1690.field_1842 || mc.field_1690.method_42539().method_41753() == class_1659.field_7536)
            return null;
        class_338 chat = mc.field_1705.method_1743();
        ChatHudAccess a = (ChatHudAccess) chat;
        List<?> lines = a.quatero$visible();
        boolean open = mc.field_1755 instanceof class_408;
        int shown = 0;
        if (open) {
            int max = chat.method_1813();
            // With chat open, the count is visible lines minus the scroll amount, capped at the
            // line limit.
            shown = Math.min(Math.max(0, lines.size() - a.quatero$scrolled()), max);
        } else {
            // 閉じている間は 200 刻以内の行だけを数える
            int vt = mc.field_1705.method_1738(), max = chat.method_1813();
            for (int i = 0; i < Math.min(lines.size(), max); i++)
                if (vt - ((class_303.class_7590) lines.get(i)).comp_895() < 200) shown = i + 1;
        }
        if (shown == 0) return null;
        int sh = mc.method_22683().method_4502();
        double scale = chat.method_1814();
        // Example: sh 480, offset 0, 3 lines, line height 9 and scale 1 give bottom 440 and top
        // 413.
        int bottom = sh - 40 - offset(sh), top = bottom - (int) Math.ceil(shown * a.quatero$lineHeight() * scale);
        int width = (int) Math.ceil(chat.method_1811() * scale) + 8;
        return new int[]{0, top, width, bottom};
    }

    /**
     * キャプションの中心 y を返す。チャット矩形と重なるならその上へ押し出す
     * （画面高の 2 割より上には出さない）。重ならなければそのまま。
     */
    public static float captionCy(class_310 mc, float cx, float cy, float hw, float hh) {
        int[] r = enabled ? chatRectHud(mc) : null; // caption は HUD 系座標＝同じ系の箱と比べる
        if (r == null) return cy;
        // This is an axis-aligned overlap test between the caption box (centre cx, cy with half
        // sizes hw, hh) and the chat rect.
        boolean hit = cx - hw < r[2] && cx + hw > r[0] && cy - hh < r[3] && cy + hh > r[1];
        if (!hit) return cy;
        int sh = (int) Math.ceil(mc.method_22683().method_4502() / HudScale.factor());
        // The caption is moved so its bottom sits 3 above chat's top, but its centre never goes
        // above 20% of the screen plus hh. Example: sh 480 gives a floor of 96 + hh.
        return Math.max(sh * 0.2f + hh, Math.min(cy, r[1] - hh - 3));
    }

    /**
     * 下側 HUD の天井＝左帯・右帯・バニラの経験値バー周りの上端の最小。
     */
    public static int bottomHudTop(class_310 mc, int sw, int sh) {
        int y = sh;
        // leftTopLast is stored multiplied by the HUD scale, so it is divided back here.
        if (leftTopLast != Integer.MAX_VALUE) y = Math.min(y, (int) Math.floor(leftTopLast / HudScale.factor()));
        if (ClientState.technique != null) y = Math.min(y, HudLayout.right(mc, sw, sh)[1]);
        if (mc.field_1761 != null && mc.field_1761.method_2908())
            y = Math.min(y, HudLayout.vanillaBottomTop(mc, sh));
        return y;
    }

    /** 押し上げ量をチャットの行数に換算したもの（押し上げなしなら 0）。 */
    public static double lineShift(class_310 mc) {
        class_338 chat = mc.field_1705.method_1743();
        int off = offset(mc.method_22683().method_4502());
        // Example: an offset of 18 with chat scale 1 and line height 9 shifts 2 lines. This
        // dereferences the in-game HUD without a null check.
        return off == 0 ? 0 :
            off / (chat.method_1814() * ((ChatHudAccess) chat).quatero$lineHeight());
    }
}
