/*
 * Draws the Mahito status block at the left-bottom of the screen: a dark square holding a small
 * figure, one text line with the stock and the active/cap counts, up to eight figures after that
 * text, and a stack of optional status lines above it. Every value is read from MahitoClientModule
 * statics on each call. The status lines stack upward from the main row, so their order in render
 * decides which one sits lowest.
 */
package net.quatero.technique.mahito.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.Ui;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class MahitoHud {

    static final int WHITE  = 0xFFF0F6FA;
    static final int SOUL   = 0xFFBFE6FF;
    static final int FLESH  = 0xFFC9585A;
    static final int GREY   = 0xFF8A8590;
    static final int DARK   = 0xC0101214;
    static final int SKIN   = 0xFFD9D2CC;

    /**
     * Counts the render calls that got past the early exits; only render increments it.
     */
    static int drawn;

    private MahitoHud() {}

    static void render(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || ClientState.cine || mc.field_1690.field_1842
                || !MahitoClientModule.mine)
            return;
        if (Ui.level() == Ui.Level.MINIMAL) return;
        drawn++;

        class_327 font = mc.field_1772;
        int x = 4;
        // The main row sits 12 pixels above the anchor that HudLayout returns, and the backing
        // square covers y-1 to y+10.
        int y = HudLayout.leftBottom(ctx.method_51443()) - 12;
        int stock = MahitoClientModule.stock;

        ctx.method_25294(x - 1, y - 1, x + 10, y + 10, DARK);
        human(ctx, x + 2, y + 1, SKIN);
        String s = class_2561.method_43469("hud.quatero.mahito.stock", stock).getString()
                + "  " + class_2561.method_43469("hud.quatero.mahito.out",
                MahitoClientModule.active, MahitoClientModule.cap).getString();
        ctx.method_25303(font, s, x + 13, y + 1, WHITE);
        // The text starts at x+13, so this leaves a 3-pixel gap after it; with x=4 the figures
        // begin at 20 plus the text width.
        int bx = x + 16 + font.method_1727(s);
        // At most eight figures are drawn, and none when stock is zero or negative; at 7 pixels
        // apart, a 5-wide figure leaves a 2-pixel gap.
        for (int i = 0; i < Math.min(8, stock); i++)
            human(ctx, bx + i * 7, y + 1, (i % 2 == 0) ? SKIN : 0xFFB8AFA8);

        // Each drawn status line moves ay up by 10, so lines that are present pack together
        // without gaps in the fixed order fused, shrink bits, spirit, sealed, domain.
        int ay = y - 11;
        if (MahitoClientModule.fused > 0) {
            ctx.method_27535(font, class_2561.method_43469(
                    "hud.quatero.mahito.fuse", MahitoClientModule.fused),
                    x, ay, FLESH);
            ay -= 10;
        }
        // shrink is a bit mask where 1, 2 and 4 each add their own line, so sh=5 shows the shrink
        // and wings lines and skips legs.
        int sh = MahitoClientModule.shrink;
        if ((sh & 1) != 0) {
            ctx.method_27535(font, class_2561.method_43471(
                    "hud.quatero.mahito.shrink"), x, ay, SOUL);
            ay -= 10;
        }
        if ((sh & 2) != 0) {
            ctx.method_27535(font, class_2561.method_43471(
                    "hud.quatero.mahito.legs"), x, ay, FLESH);
            ay -= 10;
        }
        if ((sh & 4) != 0) {
            ctx.method_27535(font, class_2561.method_43471(
                    "hud.quatero.mahito.wings"), x, ay, FLESH);
            ay -= 10;
        }
        if (MahitoClientModule.spirit > 0) {
            ctx.method_27535(font,
                    class_2561.method_43471("hud.quatero.mahito.spirit"), x, ay, 0xFFE0D8D0);
            ay -= 10;
        }
        if (MahitoClientModule.sealed > 0) {
            ctx.method_27535(font, class_2561.method_43469(
                    "hud.quatero.mahito.sealed",
                    sec(MahitoClientModule.sealed)), x, ay, GREY);
            ay -= 10;
        }
        // Unlike the others, this test is >= 0, so a zero domain still shows as 0.0 and only a
        // negative value hides it; as the last line it does not move ay.
        if (MahitoClientModule.domain >= 0)
            ctx.method_27535(font, class_2561.method_43469(
                    "hud.quatero.mahito.domain",
                    sec(MahitoClientModule.domain)), x, ay, SOUL);
    }

    /**
     * Turns ticks into seconds at 20 per tick-second with one decimal, for example 50 ticks gives
     * "2.5", and Locale.ROOT keeps the separator a dot.
     */
    static String sec(int ticks) {
        return String.format(Locale.ROOT, "%.1f", ticks / 20f);
    }

    /** 5x8 пиксельный человечек. */
    static void human(class_332 g, int x, int y, int c) {
        // Head at rows y..y+2, a full-width body at y+2..y+5, two legs down to y+8 with a gap at
        // column x+2, and a dark dot on the body.
        g.method_25294(x + 1, y,     x + 4, y + 2, c);
        g.method_25294(x,     y + 2, x + 5, y + 5, c);
        g.method_25294(x + 1, y + 5, x + 2, y + 8, c);
        g.method_25294(x + 3, y + 5, x + 4, y + 8, c);
        g.method_25294(x + 2, y + 3, x + 3, y + 4, 0xFF3A3036);
    }
}
