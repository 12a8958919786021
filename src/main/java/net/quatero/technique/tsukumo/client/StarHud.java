/*
 * Draws the star technique's HUD in two passes, both reading shared state from StarClientState,
 * StarFx, ClientState and TsukumoModule.CONFIG. owner() draws the caster's own readout: a row of
 * five grade stars, a wound or cap-drop note, a form line with a skull icon, and an optional
 * reveal line. It then reserves that screen area with ChatLayout and HudLayout and calls
 * lastStand() for the centred last-stand or will bars. top() draws situational cues for any
 * player: a bound bar, a black-hole gravity warning with an arrow, a dying foe's countdown, a
 * heard timer and edge lines for charging foes. shade(), star(), skull(), arrow(), sideLine() and
 * edge() are small drawing helpers used by these two passes.
 */
package net.quatero.technique.tsukumo.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.OmenView;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.Ui;
import net.quatero.technique.tsukumo.BlackHoleEntity;
import net.quatero.technique.tsukumo.GarudaEntity;
import net.quatero.technique.tsukumo.Mass;
import net.quatero.technique.tsukumo.StarRageTechnique;
import net.quatero.technique.tsukumo.TsukumoModule;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * 三叉星 HUD：本人版（左下星级栏与形态行 + 残身/意志条）/ 场景版（束缚条、黑洞引力警告、临终对手提示、被听见提示、蓄力侧缘线）。
 */
@Environment(EnvType.CLIENT)
final class StarHud {
    private StarHud() {}

    /**
     * Packed colour ints used across both passes; edge() keeps only the low 24 bits of its rgb
     * argument and supplies its own alpha.
     */
    static final int GOLD = -531538, GOLD_DIM = -7569570, WHITE = -724762,
            GREY = -8552570, RED = -42438, WING = -5656342, DARK = -804253164, BONE = -2566452;

    /**
     * The own HUD shows only while a star state update has arrived (at > 0), it is less than 40 of
     * ClientState.now() old, and the current technique is StarRageTechnique, so the HUD disappears
     * once updates stop.
     */
    static boolean mine() {
        return StarClientState.at > 0 && ClientState.now() - StarClientState.at < 40
                && StarRageTechnique.ID.equals(ClientState.technique);
    }

    static void owner(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !mine() || ClientState.cine || Ui.level() == Ui.Level.MINIMAL) return;
        class_327 font = mc.field_1772;
        int w = ctx.method_51421(), h = ctx.method_51443();
        // Stars sit at x = 4, 14, 24, 34, 44, each 8 wide, so the status text starts at x + 52 =
        // 56, just past the fifth slot.
        int x = 4, y = HudLayout.leftBottom(h) - 10, line = 0;
        double now = ClientState.time(td);
        float pain = StarClientState.w;
        for (int i = 1; i <= 5; i++) {
            int sx = x + (i - 1) * 10;
            if (i > StarClientState.gradeCap) {
                // 超出等级上限：只画一个小点
                ctx.method_25294(sx + 3, y + 3, sx + 5, y + 5, 0x80FFFFFF);
                continue;
            }
            int color;
            // Three tiers: past cap is grey, up to level is bright gold, and between level and cap
            // is dim gold; both gold tiers are darkened by the wound factor pain.
            if (i > StarClientState.cap) color = GREY;
            else if (i <= StarClientState.level) color = shade(GOLD, pain);
            else color = shade(GOLD_DIM, pain);
            if (line != 0 && (int) (now / 4) % 2 == 0) color = shade(color, 0.5f);
            // Only the star whose index equals level gets the two highlight pixels, so at most one
            // star is marked.
            star(ctx, sx, y, color, i <= StarClientState.level && i == StarClientState.level);
        }
        int tx = x + 52;
        // The wound note takes priority over the cap-drop note (flag 512), because the else-if
        // shows cap-drop only when pain is at least 0.99.
        if (pain < 0.99f) {
            ctx.method_25303(font, class_2561.method_43469("hud.quatero.star.wound", fmt(pain)).getString(),
                    tx, y, GOLD_DIM);
        } else if (StarClientState.has(512)) {
            ctx.method_25303(font, class_2561.method_43471("hud.quatero.star.capdrop").getString(),
                    tx, y, RED);
        }
        int row = y - 11;
        boolean crumbled = StarClientState.has(1);
        skull(ctx, x, row, crumbled ? RED : BONE);
        String formText;
        int formColor = WHITE;
        if (crumbled) {
            // The remaining tick count is divided by 20 and incremented, so the number never reads
            // 0 while time is left; for example, reformLeft 39 shows 2 and reformLeft 5 shows 1.
            formText = class_2561.method_43469("hud.quatero.star.garuda_crumbled", StarClientState.reformLeft / 20 + 1).getString();
            formColor = RED;
        } else {
            // bindW is shown as a whole percent, for example 0.374 becomes 37; the form key comes
            // from formKey(mode).
            formText = class_2561.method_43469("hud.quatero.star.form." + formKey(StarClientState.mode),
                    Math.round(StarClientState.bindW * 100)).getString();
        }
        ctx.method_25303(font, formText, x + 11, row, formColor);
        row -= 11;
        if (StarClientState.has(8)) {
            String txt = class_2561.method_43469("hud.quatero.star.reveal",
                    fmt(TsukumoModule.CONFIG.revealMul), StarClientState.heard,
                    StarClientState.revealLeft / 20 + 1).getString();
            ctx.method_25303(font, txt, x, row, GOLD);
            row -= 11;
        }
        // Lines stack upward in 11-pixel steps, so row ends one step above the topmost drawn line
        // and row + 10 is the top edge of the block reserved from chat and claimed in HudLayout.
        ChatLayout.reserveLeft(row + 10);
        HudLayout.claim("left.star", x, row + 10, x + 120, y + 9, true);
        lastStand(ctx, font, w, h, now);
    }

    static String fmt(float v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String formKey(int mode) {
        // Several modes share a key (2 to 4 use ball, 8 and 9 use bind), and any unlisted mode
        // such as 0 or 10 falls back to coil.
        return switch (mode) {
            case 1 -> "free";
            case 2, 3, 4 -> "ball";
            case 5 -> "return";
            case 6 -> "whip";
            case 7 -> "whirl";
            case 8, 9 -> "bind";
            case 11 -> "emerge";
            case 12 -> "absorbed";
            default -> "coil";
        };
    }

    static int shade(int argb, float mul) {
        // Each RGB channel is scaled by mul clamped to 0..1 while alpha is kept; for example,
        // 0xFF806040 at 0.5 becomes 0xFF403020.
        float m = class_3532.method_15363(mul, 0f, 1f);
        return (argb & 0xFF000000)
                | ((int) (((argb >> 16) & 0xFF) * m) << 16)
                | ((int) (((argb >> 8) & 0xFF) * m) << 8)
                | (int) ((argb & 0xFF) * m);
    }

    static void star(class_332 ctx, int x, int y, int col, boolean filled) {
        // A vertical bar, a horizontal bar and a centre square overlap to form an 8 by 8 star
        // shape.
        ctx.method_25294(x + 3, y, x + 5, y + 8, col);
        ctx.method_25294(x, y + 3, x + 8, y + 5, col);
        ctx.method_25294(x + 2, y + 2, x + 6, y + 6, col);
        if (filled) {
            ctx.method_25294(x + 3, y - 2, x + 5, y - 1, 0xFFFFF8E8);
            ctx.method_25294(x + 9, y + 3, x + 10, y + 5, 0xFFFFF8E8);
        }
    }

    static void skull(class_332 ctx, int x, int y, int col) {
        ctx.method_25294(x, y + 1, x + 6, y + 7, col);
        ctx.method_25294(x + 6, y + 3, x + 9, y + 4, col);
        ctx.method_25294(x + 6, y + 5, x + 9, y + 6, col);
        ctx.method_25294(x + 2, y + 3, x + 4, y + 5, 0xFFE2501E);
    }

    static void lastStand(class_332 ctx, class_327 font, int w, int h, double now) {
        boolean last = StarClientState.has(32);
        boolean will = StarClientState.has(64);
        // If both flags are set, the last-stand view (flag 32) wins over the will view (flag 64)
        // in the text, colour and bars.
        if (!last && !will) return;
        int cx = w / 2, y = h / 2 + 22;
        String text = class_2561.method_43471(last ? "hud.quatero.star.last" : "hud.quatero.star.will").getString();
        ctx.method_25303(font, text, cx - font.method_1727(text) / 2, y, last ? RED : GOLD);
        int barW = 90, barX = cx - barW / 2, barY = y + 11;
        ctx.method_25294(barX - 1, barY - 1, barX + barW + 1, barY + 4, DARK);
        if (last) {
            float hold = (float) StarClientState.lastLeft / TsukumoModule.CONFIG.lastStandTicks;
            // The top bar shows remaining last-stand time and turns white while lastGrace is
            // positive; the lower thin bar shows held time clamped to 0..1.
            ctx.method_25294(barX, barY, barX + (int) (barW * hold), barY + 3,
                    StarClientState.lastGrace > 0 ? WHITE : RED);
            ctx.method_25294(barX, barY + 5, barX + (int) (barW * class_3532.method_15363(
                    (float) StarClientState.lastHeld / TsukumoModule.CONFIG.lastStandHoldTicks, 0f, 1f)), barY + 7, GOLD);
        } else {
            float hold = (float) StarClientState.willT / TsukumoModule.CONFIG.willHoldTicks;
            ctx.method_25294(barX, barY, barX + (int) (barW * class_3532.method_15363(hold, 0f, 1f)), barY + 3, GOLD);
            // Marks where willCancelTicks falls on the will bar; for example, width 90 with cancel
            // 20 and hold 60 places it at barX + 30.
            int cancelX = barX + (int) ((float) (barW * TsukumoModule.CONFIG.willCancelTicks)
                    / TsukumoModule.CONFIG.willHoldTicks);
            ctx.method_25294(cancelX, barY - 2, cancelX + 1, barY + 5, WHITE);
            String cut = class_2561.method_43471("hud.quatero.star.will_cancel").getString();
            ctx.method_25303(font, cut, cx - font.method_1727(cut) / 2, barY + 7, GREY);
        }
        HudLayout.claim("center.star", barX - 1, y, barX + barW + 1, barY + 16, false);
    }

    static void top(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || ClientState.cine || mc.field_1687 == null) return;
        class_327 font = mc.field_1772;
        int w = ctx.method_51421(), h = ctx.method_51443();
        double now = ClientState.time(td);
        var me = mc.field_1724;

        // 被束缚：提示文字 + 进度条 + 紫色边框。
        int self = me.method_5628();
        // A bind entry for our own entity id: index 1 is progress, clamped to 0..1 for the bar,
        // and a positive index 2 turns the text red.
        double[] bi = StarFx.BIND.get(self);
        if (bi != null) {
            String t = class_2561.method_43471("hud.quatero.star.bound").getString();
            int by = h / 2 + 30;
            ctx.method_25303(font, t, w / 2 - font.method_1727(t) / 2, by,
                    bi[2] > 0 ? RED : WHITE);
            int bw = 70, bx = w / 2 - bw / 2;
            ctx.method_25294(bx - 1, by + 10, bx + bw + 1, by + 14, DARK);
            ctx.method_25294(bx, by + 11, bx + (int) (bw * class_3532.method_15350(bi[1], 0.0, 1.0)), by + 13, GOLD);
            edge(ctx, w, h, WING, 0.35f);
        }
        // 黑洞引力：范围内不属于自己的黑洞 → 边框、距离、方向箭头与逃逸提示。
        for (var e : mc.field_1687.method_18112()) {
            if (!(e instanceof BlackHoleEntity hole)) continue;
            // Offset runs from the hole's lifted core to the player, so its length is the distance
            // checked against bhPullRadius.
            class_243 off = me.method_19538().method_1020(hole.method_19538()
                    .method_1031(0, BlackHoleEntity.coreLift(hole.field_6012), 0));
            double dist = off.method_1033();
            // Holes out of range or owned by this player are skipped, so only another player's
            // hole in range triggers the warning.
            if (dist > TsukumoModule.CONFIG.bhPullRadius || hole.ownerId() == self) continue;
            float esc = Mass.escape();
            // Frame strength rises as the player nears the core; with radius 20, a distance of 10
            // gives 0.7, a distance of 2 clamps to 1.0, and the edge clamps up to 0.3. The pulse
            // then swings it between 0.2 and 1.0 of that value.
            float intensity = (float) class_3532.method_15350(1.2 - dist / TsukumoModule.CONFIG.bhPullRadius, 0.3, 1.0);
            float pulse = 0.6f + 0.4f * (float) Math.sin(now * 0.6);
            edge(ctx, w, h, 0xFFC56A, intensity * pulse);
            String warn = class_2561.method_43469("hud.quatero.star.gravity",
                    String.format(Locale.ROOT, "%.1f", dist)).getString();
            int wy = h / 4;
            ctx.method_25303(font, warn, w / 2 - font.method_1727(warn) / 2, wy,
                    dist < esc ? RED : GOLD);
            double yaw = Math.toRadians(me.method_36454());
            class_243 fwd = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
            class_243 right = new class_243(-fwd.field_1350, 0, fwd.field_1352);
            // The angle of the hole-to-player offset is measured from facing, so the arrow points
            // away from the core, which is the escape direction; the text and arrow turn red once
            // inside the escape distance.
            double ang = Math.atan2(off.method_1029().method_1026(right), off.method_1029().method_1026(fwd));
            arrow(ctx, w / 2, wy + 22, ang, dist < esc ? RED : GOLD);
            String hint = class_2561.method_43469("hud.quatero.star.gravity_hint",
                    Math.round(esc)).getString();
            ctx.method_25303(font, hint, w / 2 - font.method_1727(hint) / 2, wy + 34, WHITE);
            break;   // 只提示第一个
        }

        // 附近的临终对手：显示剩余秒数（仅在 targetCue 开启时）。
        boolean tip = OmenView.targetCue();
        for (var en : StarFx.LAST.entrySet()) {
            if (!tip) break;
            var e = StarFx.ent(en.getKey());
            if (e == null || e == mc.field_1724 || e.method_5858(mc.field_1724) > 16 * 16) continue;
            // Seconds left from a 60-tick window since the recorded start; for example, 15 elapsed
            // gives 45 / 20 = 2, shown as 3 and never below 1.
            int sec = (int) ((60 - (now - en.getValue())) / 20);
            String warn = class_2561.method_43469("hud.quatero.star.last_foe", Math.max(0, sec + 1)).getString();
            ctx.method_25303(font, warn, w / 2 - font.method_1727(warn) / 2, h / 2 - 24,
                    (int) (now / 4) % 2 == 0 ? RED : WHITE);
            break;
        }
        // 被听见：右上角带底框显示剩余秒数。
        Double ears = StarFx.HEARD.get(self);
        if (ears != null && ears > now) {
            String ear = class_2561.method_43469("hud.quatero.star.heard",
                    (int) ((ears - now) / 20) + 1).getString();
            int ex = w - font.method_1727(ear) - 6, ey = 40;
            ctx.method_25294(ex - 3, ey - 3, ex + font.method_1727(ear) + 3, ey + 10, DARK);
            ctx.method_25303(font, ear, ex, ey, GOLD);
        }

        // 蓄力中的对手（迦楼罗则取其主人）朝向自己时，在屏幕边缘画指向线。
        for (var en : StarFx.CHARGE.entrySet()) {
            if (!tip) break;
            var e = StarFx.ent(en.getKey());
            // Squared distance is compared with 12 * 12, so only chargers within 12 blocks count;
            // every qualifying charger gets its own line.
            if (e == null || e == mc.field_1724 || e.method_5858(mc.field_1724) > 12 * 12) continue;
            // A charging Garuda is replaced by the entity stored under its OWNER_ID, so facing and
            // position are taken from the owner.
            var g = e instanceof GarudaEntity gd
                    ? mc.field_1687.method_8469(gd.method_5841().method_12789(GarudaEntity.OWNER_ID)) : e;
            if (g == null || g == mc.field_1724) continue;
            var dir = g.method_5720();
            var to = mc.field_1724.method_19538().method_1020(g.method_19538()).method_1029();
            if (to.method_1026(dir) < 0.8) continue;   // 不在"看向你"的锥里
            // Line thickness grows with the charge entry's third value, starting at 2 pixels.
            sideLine(ctx, w, h, mc, g.method_19538(), GOLD, 2 + (int) en.getValue()[2]);
        }
    }

    /** 方向箭头：0=正上，顺时针；底边中心 (cx, cy)，长 12。 */
    static void arrow(class_332 ctx, int cx, int cy, double ang, int col) {
        // Screen y grows downward, so y subtracts cos; angle 0 draws straight up and positive
        // angles lean right, with a 4 by 4 head at length 12.
        for (int i = 0; i < 12; i++) {
            int tx = cx + (int) Math.round(Math.sin(ang) * i);
            int ty = cy - (int) Math.round(Math.cos(ang) * i);
            ctx.method_25294(tx - 1, ty - 1, tx + 1, ty + 1, col);
        }
        int hx = cx + (int) Math.round(Math.sin(ang) * 12);
        int hy = cy - (int) Math.round(Math.cos(ang) * 12);
        ctx.method_25294(hx - 2, hy - 2, hx + 2, hy + 2, col);
    }

    /** 侧缘指向线：目标相对本人偏左右 → 画屏幕左/右竖条，偏前后 → 画上/下横条。 */
    static void sideLine(class_332 ctx, int w, int h, class_310 mc,
                         class_243 at, int col, int thick) {
        var to = at.method_1020(mc.field_1724.method_19538());
        double yaw = Math.toRadians(mc.field_1724.method_36454());
        var fwd = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        var right = new class_243(-fwd.field_1350, 0, fwd.field_1352);
        double r = to.method_1029().method_1026(right), f = to.method_1029().method_1026(fwd);
        // The larger of the sideways and forward components picks the edge; a target behind uses a
        // bottom bar raised 40 pixels from the screen edge.
        if (Math.abs(r) > Math.abs(f)) {
            int x = r > 0 ? w - thick : 0;
            ctx.method_25294(x, h / 2 - 30, x + thick, h / 2 + 30, col);
        } else if (f < 0) {
            ctx.method_25294(w / 2 - 40, h - thick - 40, w / 2 + 40, h - 40, col);
        } else {
            ctx.method_25294(w / 2 - 40, 0, w / 2 + 40, thick, col);
        }
    }

    /** 四边警戒框（alpha 0..1）。 */
    static void edge(class_332 ctx, int w, int h, int rgb, float a) {
        // Alpha a is clamped and scaled to 0..255 in the top byte; for example, 0.35 gives 89. The
        // four 3-pixel bars overlap at the corners.
        int col = ((int) (class_3532.method_15363(a, 0f, 1f) * 255) << 24) | (rgb & 0xFFFFFF);
        int t = 3;
        ctx.method_25294(0, 0, w, t, col);
        ctx.method_25294(0, h - t, w, h, col);
        ctx.method_25294(0, 0, t, h, col);
        ctx.method_25294(w - t, 0, w, h, col);
    }
}
