/*
 * Draws the Ten Shadows client HUD in three passes, each called on its own: owner, under and top.
 * owner draws a card strip and info lines stacked on the left edge, using the synced
 * TenShadowsSync.Data. under draws a full-screen dive vignette and the ritual overlay. top draws
 * warnings, scent brackets, the nearest Mahoraga's adaptation panel and the current caption. All
 * passes share TenShadowsClientState: top also removes expired SCENT entries and clears a finished
 * caption, and caption() is what starts one.
 */
package net.quatero.technique.megumi.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.Hud;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.KeyText;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Theme;
import net.quatero.client.ui.Ui;
import net.quatero.technique.megumi.Adaptation;
import net.quatero.technique.megumi.MahoragaEntity;
import net.quatero.technique.megumi.MegumiModule;
import net.quatero.technique.megumi.Shikigami;
import net.quatero.technique.megumi.TenShadowsSync;
import net.quatero.technique.megumi.TenShadowsTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Ten Shadows HUD: the shikigami strip and info lines on the left, the ritual
 * overlay, warnings, scent brackets, the Mahoraga adaptation panel and captions.
 */
@Environment(EnvType.CLIENT)
public final class TenShadowsHud {
    /**
     * Holds only static render helpers, so it is never instantiated.
     */
    private TenShadowsHud() {
    }

    /**
     * The sheet is sampled as a 256x32 texture of 32-pixel cells, so it holds eight columns,
     * picked by icon(Shikigami).
     */
    static final class_2960 ICONS = Draw.tex("ui/ts_icons");
    static final class_2960 VIGNETTE = Draw.tex("fx/ts_vignette");
    private static final int RED = 0xFFFF4A5A;
    private static final int DIM = 0x88FFFFFF;
    /** cards shown in the strip, in display order. */
    private static final Shikigami[] CARDS = {
            Shikigami.DOG_WHITE, Shikigami.NUE,
            Shikigami.TOAD, Shikigami.SERPENT,
            Shikigami.ELEPHANT, Shikigami.RABBIT, Shikigami.MAHORAGA
    };

    /** Shorthand for the card's summon keybind. */
    static String keyOf(Shikigami k) {
        // The shift prefix is built once. On R, G and V the second card of each pair adds it, and
        // Mahoraga uses it with Z.
        String sh = KeyText.shortName("shift");
        return switch (k) {
            case DOG_WHITE, DOG_BLACK, TOTALITY -> KeyText.shortName("r");
            case NUE -> sh + KeyText.shortName("r");
            case TOAD -> KeyText.shortName("g");
            case SERPENT -> sh + KeyText.shortName("g");
            case RABBIT -> KeyText.shortName("v");
            case ELEPHANT -> sh + KeyText.shortName("v");
            case MAHORAGA -> sh + KeyText.shortName("z");
            default -> "";
        };
    }

    /** sprite column for a shikigami. */
    static int icon(Shikigami k) {
        // The switch has no default, so it must name every Shikigami constant. Both dogs share
        // column 0, and a new constant will not compile until it gets a column.
        return switch (k) {
            case DOG_WHITE, DOG_BLACK -> 0;
            case TOTALITY -> 1;
            case NUE -> 2;
            case TOAD -> 3;
            case SERPENT -> 4;
            case RABBIT -> 6;
            case ELEPHANT -> 5;
            case MAHORAGA -> 7;
        };
    }

    /** a 32x32 cell of the shikigami sprite sheet: coloured + alpha. */
    private static void icon(class_332 ctx, int idx, int x, int y, int size, int argb) {
        // Unpacks ARGB into float shader colours; the unsigned shift keeps alpha positive, e.g.
        // 0x55FFFFFF gives a = 85/255 ≈ 0.33.
        float a = (argb >>> 24) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(r, g, b, a);
        ctx.method_25293(ICONS, x, y, size, size, idx * 32f, 0, 32, 32, 256, 32);
        // Resets the shader colour so later draws in the same frame are not tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** tiny padlock glyph for a sealed card. */
    private static void lock(class_332 ctx, int x, int y, int col) {
        // A 5x5 body at rows 3–8, with a shackle top and two sides above it.
        ctx.method_25294(x + 1, y + 3, x + 6, y + 8, col);
        ctx.method_25294(x + 2, y, x + 5, y + 1, col);
        ctx.method_25294(x + 1, y + 1, x + 2, y + 3, col);
        ctx.method_25294(x + 5, y + 1, x + 6, y + 3, col);
    }

    // ------------------------------------------------------------------
    // left side — the shikigami strip
    // ------------------------------------------------------------------
    static void owner(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        TenShadowsSync.Data sync = TenShadowsClientState.sync;
        // Draws nothing without a player or sync data, when another technique is active, during
        // cinematics, or at the minimal UI level.
        if (mc.field_1724 == null || sync == null || !TenShadowsTechnique.ID.equals(ClientState.technique)
                || ClientState.cine || Ui.level() == Ui.Level.MINIMAL) return;
        class_327 font = mc.field_1772;
        Theme theme = Theme.of(ClientState.technique);
        int sh = ctx.method_51443(), sw = ctx.method_51421();

        // card order + sealed state resolved up front so the strip can flow as
        // many columns as the left edge allows
        List<Shikigami> cards = new ArrayList<>();
        for (Shikigami k : CARDS) {
            // When dogStage is 1 the white-dog card shows Totality. state, hp and secs are read
            // through this resolved id, while keyOf and the dogStage checks keep using k.
            Shikigami id = (k == Shikigami.DOG_WHITE && sync.dogStage == 1) ? Shikigami.TOTALITY : k;
            // Only Mahoraga is dropped, and only while sealed (state 4) with its gate closed.
            // Other sealed cards stay and get a padlock.
            if (id == Shikigami.MAHORAGA && sync.state[id.ordinal()] == 4 && !sync.mahoGate)
                continue; // sealed
            cards.add(k);
        }
        // Each cell is 19 px wide (an 18 px panel plus a 1 px gap) and 32 px tall, which leaves
        // room for the key glyph and meter.
        final int cw = 19, ch = 32;
        final int x = 4;
        int leftW = HudLayout.leftWidth(mc, sw);
        // At least one column, e.g. leftW 100 gives 101/19 = 5 columns, so 7 cards wrap into 2
        // rows.
        int maxCols = Math.max(1, Math.min(cards.size(), (leftW + 1) / cw));
        // Rounds up, so a partial last row still counts.
        int rows = (cards.size() + maxCols - 1) / Math.max(1, maxCols);
        int stripBottom = HudLayout.leftBottom(sh);
        // Places the top row so the last row ends at stripBottom.
        int y = stripBottom - (rows * ch) + 1;
        HudLayout.claim("left.megumi", x, y, x + maxCols * cw - 1, stripBottom, true);

        for (int i = 0; i < cards.size(); i++) {
            Shikigami k = cards.get(i);
            Shikigami id = (k == Shikigami.DOG_WHITE && sync.dogStage == 1) ? Shikigami.TOTALITY : k;
            int st = sync.state[id.ordinal()];
            // The +9 leaves a line for the key glyph above each panel. With 5 columns, card 5
            // lands at column 0, row 1.
            int cx = x + (i % maxCols) * cw, cy = y + (i / maxCols) * ch + 9;
            boolean sealed = st == 4;
            // keybind glyph above the card
            Hud.text(ctx, font, keyOf(k), cx + 9, cy - 9, 1, sealed ? 0x99E8E9F0 : 0xFFE8E9F0);

            // State 0 uses the text colour and 1 uses accent2. States 2 and 5 are grey, since both
            // can show a countdown, and every other state is faint.
            int col = switch (st) {
                case 0 -> theme.text() | 0xFF000000;
                case 1 -> theme.accent2() | 0xFF000000;
                case 2, 5 -> 0x99A0A4C0;
                default -> 0x55FFFFFF;
            };
            // At dogStage 2 the white-dog card is dimmed and gets the same red stripe as state 3.
            if (k == Shikigami.DOG_WHITE && sync.dogStage == 2)
                col = 0x44FFFFFF;
            // The & binds before the |, so the A0 alpha is combined with the darkened accent's RGB
            // alone.
            int panel = st == 1 ? 0xA0000000 | PixelUi.darken(theme.accent(), 0.45f) & 0x00FFFFFF
                    : 0xA0101218;
            PixelUi.panel(ctx, cx, cy, cx + 18, cy + 18, panel);
            icon(ctx, icon(id), cx + 1, cy + 1, 16, col);
            if (sealed) lock(ctx, cx + 11, cy + 10, 0xFFE8E9F0);
            if (st == 3 || (k == Shikigami.DOG_WHITE && sync.dogStage == 2))
                ctx.method_25294(cx + 2, cy + 8, cx + 16, cy + 10, RED);
            // Only states 0 and 1 get an hp meter. hp is read on a 0–100 scale and turns red below
            // 30.
            if (st == 0 || st == 1) {
                int hp = sync.hp[id.ordinal()];
                PixelUi.meter(ctx, cx, cy + 19, 18, 3, hp / 100f,
                        hp < 30 ? RED : theme.accent() | 0xFF000000, 0xC0101214);
            }
            if ((st == 2 || st == 5) && sync.secs[id.ordinal()] > 0) {
                int s = sync.secs[id.ordinal()];
                // At 60 seconds or more the countdown shows whole minutes, e.g. 125 shows "2m";
                // below that it shows seconds.
                String t = s >= 60 ? (s / 60) + "m" : s + "s";
                ctx.method_25303(font, t, cx + 9 - font.method_1727(t) / 2, cy + 5, 0xFFE8E9F0);
            }
        }
        // info lines stacked upwards above the strip
        int infoY = y - 11;
        String slots = class_2561.method_43469("hud.quatero.ts.slots",
                sync.slotsUsed, sync.slotsMax).getString();
        ctx.method_25303(font, slots, x, infoY, theme.text() | 0xFF000000);
        int bx = x + font.method_1727(slots) + 4;
        // One 6 px box per slot, 7 px apart, filled with the accent for each slot in use.
        for (int i = 0; i < sync.slotsMax; i++) {
            PixelUi.box(ctx, bx, infoY + 1, bx + 6, infoY + 7,
                    i < sync.slotsUsed ? theme.accent() | 0xFF000000 : 0x40FFFFFF, 0, 0);
            bx += 7;
        }
        infoY -= 10;
        // dive time left
        if (sync.diveLeft >= 0) {
            // A diveLeft of 0 still shows the bar, and only negative values hide it. The fraction
            // divides by at least 1, and the label uses 20 ticks per second, e.g. 50 ticks shows
            // 2.5.
            Ui.bar(ctx, font, x, infoY + 3, 70, 3,
                    sync.diveLeft / (float) Math.max(1, MegumiModule.CONFIG.tsDiveMaxTicks),
                    theme.accent() | 0xFF000000,
                    class_2561.method_43469("hud.quatero.ts.dive",
                            String.format(Locale.ROOT, "%.1f", sync.diveLeft / 20f)).getString(),
                    theme.text() | 0xFF000000);
            infoY -= 10;
        }
        if (sync.gardenLeft > 0) {
            ctx.method_25303(font,
                    class_2561.method_43469("hud.quatero.ts.garden", String.format(Locale.ROOT, "%.1f", sync.gardenLeft / 20f)).getString(),
                    x, infoY, theme.accent2() | 0xFF000000);
            infoY -= 10;
        }
        if (sync.weight > 0) {
            // Percent slowdown, e.g. a weight of 2 with a per-slot slow of 0.05 gives 10.
            int pct = Math.round(sync.weight * MegumiModule.CONFIG.tsStorageSlowPerSlot * 100);
            ctx.method_25303(font, class_2561.method_43469("hud.quatero.ts.weight", pct).getString(), x, infoY, DIM);
            infoY -= 10;
        }
        // 255 marks no tame in progress. The index is clamped to the last enum constant so that a
        // larger value cannot go out of bounds.
        if (sync.tameKind != 255) {
            String nm = class_2561.method_43471("shikigami.quatero."
                    + Shikigami.values()[Math.min(sync.tameKind, Shikigami.values().length - 1)].key).getString();
            ctx.method_25303(font, class_2561.method_43469("hud.quatero.ts.tame", nm, sync.tameSecs)
                    .getString(), x, infoY, 0xFFFFD25A);
            infoY -= 10;
        }
        // Shown in exactly the case where the Mahoraga card is sealed but kept in the strip,
        // because the gate is open.
        if (sync.mahoGate && sync.state[Shikigami.MAHORAGA.ordinal()] == 4) {
            ctx.method_25303(font, class_2561.method_43471("hud.quatero.ts.gate").getString(), x,
                    infoY, 0xFFE8D9A8);
            infoY -= 10;
        }
        // keep chat clear of the info lines and claim their area
        ChatLayout.reserveLeft(infoY + 8);
        HudLayout.claim("left.megumi", x,
                infoY + 10, x + Math.min(leftW, 90), y, true);
    }

    // ------------------------------------------------------------------
    // full-screen under-chrome — vignette and the ritual overlay
    // ------------------------------------------------------------------
    static void under(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();

        // shadow-dive vignette while a shader pack is active
        if (TenShadowsClientState.DIVING.contains(mc.field_1724.method_5628())
                && PostFx.shaderPack())
            Hud.tinted(ctx, VIGNETTE, 0, 0, sw, sh, 1, 1, 1, 0.9f);

        TenShadowsSync.Data sync = TenShadowsClientState.sync;
        // A ritual value of 0 or less draws no overlay. Otherwise the whole screen is darkened
        // first, so the text and bar stand out.
        if (sync == null || sync.ritual <= 0) return;
        ctx.method_25294(0, 0, sw, sh, 0xD8000000);
        class_327 font = mc.field_1772;
        // 2 means wake and 3 means fatal, which is drawn in red; any other positive value shows
        // the dormant title.
        String title = switch (sync.ritual) {
            case 2 -> "hud.quatero.ts.wake";
            case 3 -> "hud.quatero.ts.fatal";
            default -> "hud.quatero.ts.dormant";
        };
        Hud.text(ctx, font, class_2561.method_43471(title).getString(), sw / 2f, sh / 2f - 40, 2,
                sync.ritual == 3 ? RED : 0xFFE8E9F0);
        Hud.text(ctx, font, class_2561.method_43469("hud.quatero.ts.ritual", sync.ritualLeft)
                .getString(), sw / 2f, sh / 2f - 10, 1.2f, 0xFFE8D9A8);
        // Mahoraga trial bar
        Ui.bar(ctx, font, sw / 2 - 60, sh / 2 + 10, 120, 4, sync.mahoHp / 100f,
                0xFFE8D9A8, class_2561.method_43471("shikigami.quatero.mahoraga").getString(), 0xFFE8E9F0);
    }

    // ------------------------------------------------------------------
    // top-most — warnings, scent brackets, Mahoraga adaptation panel, captions
    // ------------------------------------------------------------------
    static void top(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        // The world is needed to look up entities for the scent brackets and the Mahoraga panel.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        double now = ClientState.time(td);
        class_327 font = mc.field_1772;

        // emerge warning
        if (OmenView.targetCue() && now < TenShadowsClientState.emergeWarnUntil) {
            // p pulses between 0 and 1, so the edge glow reaches at most 0.55 alpha.
            float p = 0.5f + 0.5f * (float) Math.sin(now * 1.6);
            edges(ctx, sw, sh, 0x6F7BFF, 0.55f * p);
            Hud.text(ctx, font, class_2561.method_43471("hud.quatero.ts.emerge").getString(),
                    sw / 2f, sh * 0.72f, 1, 0xFFB8C0FF);
        }

        // sink warning
        if (TenShadowsClientState.sink == 2 || (TenShadowsClientState.sink == 1 && OmenView.targetCue())) {
            // Stage 2 always shows at a fixed 0.7. Stage 1 needs the target cue and pulses between
            // 0.1 and 0.6, and only stage 1 adds the text.
            float a = TenShadowsClientState.sink == 2 ? 0.7f : 0.35f + 0.25f * (float) Math.sin(now * 1.2);
            int rows = sh / 6;
            // 2 px strips on every other row cover the bottom sixth and fade upward. For example,
            // with sh 240 there are 40 rows, and the strip at i = 20 gets half of a.
            for (int i = 0; i < rows; i += 2)
                ctx.method_25294(0, sh - i - 2, sw, sh - i,
                        ((int) (a * 255 * (1f - i / (float) rows))) << 24 | 0x07060C);
            if (TenShadowsClientState.sink == 1)
                Hud.text(ctx, font, class_2561.method_43471("hud.quatero.ts.sink").getString(),
                        sw / 2f, sh * 0.78f, 1, 0xFFB8C0FF);
        }

        // brackets over scented entities, fading as the scent expires
        TenShadowsClientState.SCENT.entrySet().removeIf(e -> e.getValue() < now);
        for (var en : TenShadowsClientState.SCENT.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (e == null) continue;
            // Projects the entity's mid-height point; a null result means no bracket. p holds
            // normalized coordinates with y measured upward, so y is flipped for the screen.
            float[] p = Fx.project(e.method_30950(td).method_1031(0, e.method_17682() / 2, 0));
            if (p == null) continue;
            int x = (int) (p[0] * sw), y = (int) ((1 - p[1]) * sh);
            // Alpha stays full until 10 units remain, then fades, e.g. 5 left gives 0.5 × 220 =
            // 110.
            float life = (float) class_3532.method_15350((en.getValue() - now) / 10.0, 0, 1);
            bracket(ctx, x, y, 10, (int) (life * 220) << 24 | 0xE4E6FF);
        }

        // Mahoraga adaptation strip (nearest Mahoraga only)
        mahoragaPanel(ctx, mc, font, td, sw, sh);

        // caption
        if (TenShadowsClientState.caption != null) {
            // Once its length has passed the caption is cleared here, which stops drawing it until
            // caption() is called again.
            if (now - TenShadowsClientState.captionAt < TenShadowsClientState.captionLen)
                Hud.caption(ctx, TenShadowsClientState.caption, now, sw, sh);
            else TenShadowsClientState.caption = null;
        }
    }

    private static void edges(class_332 ctx, int sw, int sh, int rgb, float a) {
        // The band is at least 8 px wide, or a 14th of the screen width. Two-pixel columns mirror
        // on both sides and fade toward the centre.
        int band = Math.max(8, sw / 14);
        for (int i = 0; i < band; i += 2) {
            int col = ((int) (a * 255 * (1f - i / (float) band))) << 24 | rgb;
            ctx.method_25294(i, 0, i + 2, sh, col);
            ctx.method_25294(sw - i - 2, 0, sw - i, sh, col);
        }
    }

    /**
     * Eight rectangles form four L-shaped corners, each with 4 px arms, of a square 2r wide around
     * the point.
     */
    private static void bracket(class_332 ctx, int cx, int cy, int r, int col) {
        ctx.method_25294(cx - r, cy - r, cx - r + 4, cy - r + 1, col);
        ctx.method_25294(cx - r, cy - r, cx - r + 1, cy - r + 4, col);
        ctx.method_25294(cx + r - 4, cy - r, cx + r, cy - r + 1, col);
        ctx.method_25294(cx + r - 1, cy - r, cx + r, cy - r + 4, col);
        ctx.method_25294(cx - r, cy + r - 1, cx - r + 4, cy + r, col);
        ctx.method_25294(cx - r, cy + r - 4, cx - r + 1, cy + r, col);
        ctx.method_25294(cx + r - 4, cy + r - 1, cx + r, cy + r, col);
        ctx.method_25294(cx + r - 1, cy + r - 4, cx + r, cy + r, col);
    }

    private static void mahoragaPanel(class_332 ctx, class_310 mc, class_327 font,
                                      float td, int sw, int sh) {
        MahoragaEntity mg = null;
        // Starts at 32*32, so only a living Mahoraga whose method_5858 value is below that can be
        // chosen, and the smallest value wins.
        double best = 32 * 32;
        for (Integer id : ShadowFx.MAHORAGA)
            if (mc.field_1687.method_8469(id) instanceof MahoragaEntity m && m.method_5805()) {
                double d = m.method_5858(mc.field_1724);
                if (d < best) {
                    best = d;
                    mg = m;
                }
            }
        if (mg == null) return;
        int wheel = mg.wheelRaw();
        // The low byte is the wheel position (0–255) and the next byte is a group index, where
        // 0xFF means none.
        int cur = wheel & 0xFF, prev = (wheel >> 8) & 0xFF;
        int tiers = mg.tiersRaw();
        int x = sw / 2 - 90, y = 40;
        ctx.method_25294(x - 2, y - 2, x + 182, y + 16, 0x66000000);
        // the wheel — current position, coloured by the group it is turning toward
        int w = 180;
        // With no group the bar uses pale gold; otherwise it takes that group's colour.
        int col = prev == 0xFF ? 0xFFE8D9A8 : ShadowFx.groupColor(prev) | 0xFF000000;
        // The fill is proportional to the position, e.g. cur 128 gives 180 × 128 / 255 = 90 px.
        ctx.method_25294(x, y, x + (w * cur / 255), y + 2, col);
        // tiers row: a chip per group that's stepped or is current
        int cx = x;
        for (Adaptation.Group g : Adaptation.GROUPS) {
            // Three bits per group, in ordinal order, give each group a tier from 0 to 7.
            int k = (tiers >> (g.ordinal() * 3)) & 7;
            // A group with no tier is shown only if it is the one the wheel is turning toward.
            if (k <= 0 && g.ordinal() != prev) continue;
            String chip = class_2561.method_43471("hud.quatero.ts.adapt."
                    + g.name().toLowerCase(Locale.ROOT)).getString() + " " + k + "/" + g.k;
            // The chip turns white once its tier reaches the group's k.
            ctx.method_25303(font, chip, cx, y + 5, k >= g.k ? 0xFFFFFFFF : (ShadowFx.groupColor(g.ordinal()) | 0xFF000000));
            cx += font.method_1727(chip) + 8;
            // Stops after the chip that passes x + 170, so that chip may still reach a little past
            // the backdrop.
            if (cx > x + 170) break;
        }
    }

    // ------------------------------------------------------------------
    // caption trigger
    // ------------------------------------------------------------------
    static void caption(String key, int ticks) {
        // Stores the key, start time and length in shared state, which top then reads until that
        // span has passed.
        TenShadowsClientState.caption = key;
        TenShadowsClientState.captionAt = ClientState.now();
        TenShadowsClientState.captionLen = ticks;
    }
}
