package net.quatero.technique.gojo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

// HUD helpers for the Gojo overlays: gradient quads through the GUI matrix stack, plus the top edge of the status bars above the hotbar.
@Environment(EnvType.CLIENT)
final class GojoGui {
    private GojoGui() {}

    // Quad in GUI space, per-corner alphas: (x0,y0)TL (x0,y1)BL (x1,y1)BR (x1,y0)TR.
    static void quad(class_332 g, float x0, float y0, float x1, float y1,
                     int rgb, float aTL, float aBL, float aBR, float aTR) {
        Matrix4f m = g.method_51448().method_23760().method_23761();
        class_4588 buf = g.method_51450().getBuffer(class_1921.method_51784());
        // Splits 0xRRGGBB into 0..255 channels; the top byte is ignored.
        int r = rgb >> 16 & 0xff, gg = rgb >> 8 & 0xff, b = rgb & 0xff;
        buf.method_22918(m, x0, y0, 0).method_1336(r, gg, b, a255(aTL)).method_1344();
        buf.method_22918(m, x0, y1, 0).method_1336(r, gg, b, a255(aBL)).method_1344();
        buf.method_22918(m, x1, y1, 0).method_1336(r, gg, b, a255(aBR)).method_1344();
        buf.method_22918(m, x1, y0, 0).method_1336(r, gg, b, a255(aTR)).method_1344();
    }

    /**
     * Clamped because callers may pass alphas outside 0..1.
     */
    private static int a255(float a) { return class_3532.method_15340(Math.round(a * 255f), 0, 255); }

    private static final int SEGMENTS = 12;

    // Gradient along X: alpha at x0, falling off as (1-t)^pow to zero at x1. Handles x0 > x1 by mirroring stops.
    static void edgeX(class_332 g, float x0, float x1, float y0, float y1,
                      int rgb, float alpha, double pow) {
        // 0.004 * 255 rounds to 1, so such a faint gradient is skipped; equal ends would be zero
        // width.
        if (alpha <= 0.004f || x0 == x1) return;
        for (int i = 0; i < SEGMENTS; i++) {
            float t0 = (float) i / SEGMENTS, t1 = (float) (i + 1) / SEGMENTS;
            float ax = x0 + (x1 - x0) * t0, bx = x0 + (x1 - x0) * t1;
            // With alpha 1 and pow 2, the first segment runs from 1 down to (11/12)^2, about 0.84.
            float a0 = alpha * (float) Math.pow(1 - t0, pow), a1 = alpha * (float) Math.pow(1 - t1, pow);
            // When the gradient runs right to left, the corners are swapped so the quad stays left
            // to right and the stronger alpha stays at x0.
            if (ax <= bx) quad(g, ax, y0, bx, y1, rgb, a0, a0, a1, a1);
            else quad(g, bx, y0, ax, y1, rgb, a1, a1, a0, a0);
        }
        // Flushes once, after all 12 segments are queued.
        g.method_51452();
    }

    // Gradient along Y: alpha at y0, falling off as (1-t)^pow to zero at y1. Handles y0 > y1 by mirroring stops.
    static void edgeY(class_332 g, float y0, float y1, float x0, float x1,
                      int rgb, float alpha, double pow) {
        if (alpha <= 0.004f || y0 == y1) return;
        for (int i = 0; i < SEGMENTS; i++) {
            float t0 = (float) i / SEGMENTS, t1 = (float) (i + 1) / SEGMENTS;
            float ay = y0 + (y1 - y0) * t0, by = y0 + (y1 - y0) * t1;
            float a0 = alpha * (float) Math.pow(1 - t0, pow), a1 = alpha * (float) Math.pow(1 - t1, pow);
            if (ay <= by) quad(g, x0, ay, x1, by, rgb, a0, a1, a1, a0);
            else quad(g, x0, by, x1, ay, rgb, a1, a0, a0, a1);
        }
        g.method_51452();
    }

    // Four-edge vignette: depth w/h, alpha at the screen edge, fading inward with exponent pow.
    static void frame(class_332 g, int sw, int sh, float w, float h, int rgb, float alpha, double pow) {
        edgeX(g, 0, w, 0, sh, rgb, alpha, pow);
        // Mirrored call: full alpha at the right screen edge, fading inward to sw - w.
        edgeX(g, sw, sw - w, 0, sh, rgb, alpha, pow);
        edgeY(g, 0, h, 0, sw, rgb, alpha, pow);
        edgeY(g, sh, sh - h, 0, sw, rgb, alpha, pow);
    }

    // Top of the status bars: starts at the hearts row, moves up per extra heart row and for the armor row,
    // and takes the minimum with the air row when that is shown. Without status bars it is sh - 22.
    static int barsTop(int sh) {
        class_310 mc = class_310.method_1551();
        int y = sh - 39;
        // Falls back to sh - 22 with no player, no game mode, or when the status bars are hidden.
        if (mc.field_1724 == null || mc.field_1761 == null || !mc.field_1761.method_2908()) return sh - 22;
        class_1657 p = mc.field_1724;
        // Rows of hearts, with 10 hearts per row at 2 health each: 20 max health gives 1 row; 40
        // health plus 4 absorption gives ceil(2.2) = 3.
        int rows = class_3532.method_15386(
                (Math.max(p.method_6063(), p.method_6032()) + class_3532.method_15386(p.method_6067())) / 2f / 10f);
        // Row spacing shrinks by 1 for each row past 2, never below 3; 3 rows gives 9.
        int row = Math.max(10 - (rows - 2), 3);
        int top = y - (rows - 1) * row;
        if (p.method_6096() > 0) top -= 10; // armor row
        int air = y;
        // The air row shows while air is below its maximum or the player is in water.
        if (p.method_5669() < p.method_5748() || p.method_5777(class_3486.field_15517)) air -= 10;
        // Smaller y is higher on screen, so the higher of the two rows wins.
        return Math.min(top, air);
    }
}
