/*
 * Draws the Tide technique's client HUD: a stacked left-column readout of the local user's status,
 * active windows and cooldowns, plus screen-wide effects (sign cue, edge tints, domain-open wipe
 * and title) and a bite-share and countdown readout for the current domain. The event methods only
 * stamp a start time from ClientState.now() into static fields. The draw methods later subtract
 * that stamp from ClientState.time(td) and animate only while the elapsed time is inside each
 * effect's window. A stamp of -100 leaves every effect idle for any non-negative time, since the
 * longest window is 70. clear() restores those stamps and forgets the remembered domain.
 */
package net.quatero.technique.dagon.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.OmenView;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Theme;
import net.quatero.client.ui.Ui;
import net.quatero.technique.dagon.DagonModule;
import net.quatero.technique.dagon.TideConfig;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;

/**
 * The Tide HUD, cues and screen post-FX, drawn with the shared
 * {@link PixelUi}/{@link PixelText} helpers.
 */
@Environment(EnvType.CLIENT)
final class TideHud {
    static final int BLUE = 0xFF2AB0F0;
    static final int PALE = 0xFF8FE3E8;
    static final int WHITE = 0xFFF2FBFC;
    static final int NAVY = 0xFF0B3A57;
    static final int RED = 0xFFE04848;
    static final int PURPLE = 0xFF9A6BD8;
    static final int LIME = 0xFFC8F25A;

    private TideHud() {
    }

    /** The domain whose open was last seen; its HUD draws only while it is the current domain. */
    private static TauunView view;
    /** The domain-open fill wipe start. */
    private static double fillAt = -100;
    /** The title panel start (domain open, or an open seen from outside). */
    private static double titleAt = -100;
    /**
     * Chooses the rest or the normal title key when the title panel draws.
     */
    private static boolean titleRest;
    /** When a bite last happened, for the red edge. */
    private static double biteAt = -100;
    /**
     * Bite strength; it scales the starting alpha of the red edge in domainHud.
     */
    private static float biteK;
    /**
     * Only a bite on the local player flashes the red edge.
     */
    private static boolean biteMe;
    /** Start of the current death swarm, for the viewport banner. */
    private static double deathAt = -100;
    /**
     * Picks the focused text and a red colour for the death-swarm banner instead of the white one.
     */
    private static boolean deathMine;
    /** Start of the last swat, for the faint white flash. */
    private static double swatAt = -100;

    static void domainOpened(TauunView d) {
        view = d;
        // Both stamps get the same time, so the fill wipe and the title panel start together.
        titleAt = fillAt = ClientState.now();
        titleRest = d.rest;
    }

    static void outsideOpen(boolean rest) {
        // A domain already on screen shows its own title — one panel is enough.
        if (ClientState.domain instanceof TauunView) return;
        // Only the title restarts here; the fill wipe stays tied to domainOpened.
        titleAt = ClientState.now();
        titleRest = rest;
    }

    static void bite(float k, boolean me) {
        biteAt = ClientState.now();
        biteK = k;
        biteMe = me;
    }

    static void deathSwarm(boolean mine) {
        deathAt = ClientState.now();
        deathMine = mine;
    }

    static void swat() {
        swatAt = ClientState.now();
    }

    static void clear() {
        deathAt = biteAt = fillAt = titleAt = swatAt = -100;
        // With view null, the d == view test in top fails until the next domainOpened, so a
        // leftover domain's HUD stays hidden.
        view = null;
    }

    // --- hold state ------------------------------------------------------------

    /**
     * Tide HUD region on the left column: status, active windows and cooldowns,
     * each row skipped entirely when off.
     */
    static void owner(class_332 gg, float td) {
        class_310 mc = class_310.method_1551();
        // Nothing draws without a player, unless this client owns the Tide, or during cinematics
        // or the minimal UI level.
        if (mc.field_1724 == null || !TideClientState.mine() || ClientState.cine || Ui.level() == Ui.Level.MINIMAL) return;
        class_327 f = mc.field_1772;
        Theme t = Theme.of(ClientState.technique);
        TideConfig cfg = DagonModule.CONFIG;
        int sh = gg.method_51443();
        int x = 4;
        int bottom = HudLayout.leftBottom(sh);
        // Rows stack upward from 16 px above the left column's bottom; each drawn row lowers y by
        // 10, the status row by 11.
        int y = bottom - 16;
        boolean burnt = TideClientState.burnt();
        // Integer division makes burnout 0 to 19 show 1, and 20 to 39 show 2.
        String top = class_2561.method_43469(burnt ? "hud.quatero.tide.burnt" : "hud.quatero.tide.on",
                ClientState.burnout / 20 + 1).getString();
        // OR-ing 0xFF000000 forces the theme text colour fully opaque.
        gg.method_25303(f, top, x, y, burnt ? RED : t.text() | 0xFF000000);
        int ox = x + f.method_1727(top) + 4;
        // A 4x4 status dot: pale at sea, blue otherwise, hidden while burnt.
        if (!burnt) gg.method_25294(ox, y + 2, ox + 4, y + 6, TideClientState.atSea() ? PALE : BLUE);
        // The dot's slot is skipped even when burnt, so the swarm pips keep a fixed position.
        ox += 10;
        // At most four pips, 6 px apart; a swarms count above four still shows four.
        for (int i = 0; i < Math.min(4, TideClientState.swarms); i++) gg.method_25294(ox + i * 6, y + 2, ox + i * 6 + 4, y + 6, PALE);
        // The sea label sits past all four pip slots (4 × 6 = 24) plus a 4 px gap.
        if (TideClientState.atSea() && !burnt)
            gg.method_25303(f, class_2561.method_43471("hud.quatero.tide.sea").getString(), ox + 24 + 4, y, PALE);
        y -= 11;
        double time = ClientState.time(td);
        // belly window + wave charge + shield.
        if (TideClientState.bellyLeft > 0) {
            // Toggles every 4 time units: from 0 up to 4 the label is white, from 4 up to 8 it is
            // purple.
            boolean blink = (int) (time / 4) % 2 == 0;
            // Math.max(1, ...) keeps a zero window from dividing by zero; the label shows seconds,
            // so bellyLeft 30 reads 1.5.
            Ui.bar(gg, f, x, y + 3, 60, 3, (float) TideClientState.bellyLeft / Math.max(1, cfg.bellyWindow), PURPLE,
                    class_2561.method_43469("hud.quatero.tide.belly", String.format(java.util.Locale.ROOT, "%.1f", TideClientState.bellyLeft / 20f)).getString(),
                    blink ? WHITE : PURPLE);
            y -= 10;
        }
        if (TideClientState.waveCharge > 0) {
            // Maps the charge from waveMin..waveMax onto 0..1 and clamps it; with min 10 and max
            // 30, a charge of 20 gives 0.5 and the label reads 50.
            float f2 = class_3532.method_15363((float) (TideClientState.waveCharge - cfg.waveMin)
                    / Math.max(1, cfg.waveMax - cfg.waveMin), 0, 1);
            // Below waveMin the fill clamps to 0 and the label switches to the low-charge text.
            Ui.bar(gg, f, x, y + 3, 60, 3, f2, BLUE,
                    TideClientState.waveCharge < cfg.waveMin
                            ? class_2561.method_43471("hud.quatero.tide.wave_low").getString()
                            : class_2561.method_43469("hud.quatero.tide.wave", String.format(java.util.Locale.ROOT, "%.0f", f2 * 100)).getString(),
                    WHITE);
            y -= 10;
        }
        if (TideClientState.shieldLeft > 0) {
            // The shield's hit points arrive in thousandths, so 750 fills three quarters of the
            // bar.
            Ui.bar(gg, f, x, y + 3, 60, 3, TideClientState.shieldHp1000 / 1000f, LIME,
                    class_2561.method_43469("hud.quatero.tide.shield_on", String.format(java.util.Locale.ROOT, "%.1f", TideClientState.shieldLeft / 20f)).getString(),
                    WHITE);
            y -= 10;
        }
        // Float/crab windows.
        if (TideClientState.floatLeft > 0) {
            Ui.bar(gg, f, x, y + 3, 60, 2, (float) TideClientState.floatLeft / Math.max(1, cfg.floatMax), PALE,
                    class_2561.method_43469("hud.quatero.tide.float_on", String.format(java.util.Locale.ROOT, "%.1f", TideClientState.floatLeft / 20f)).getString(),
                    WHITE);
            y -= 10;
        }
        if (TideClientState.crabLeft > 0) {
            // Crab seconds are rounded to a whole number, unlike the one-decimal rows above.
            Ui.bar(gg, f, x, y + 3, 60, 2, (float) TideClientState.crabLeft / Math.max(1, cfg.crabTicks), 0xFFB8B0A0,
                    class_2561.method_43469("hud.quatero.tide.crab_on", String.format(java.util.Locale.ROOT, "%.0f", TideClientState.crabLeft / 20f)).getString(),
                    WHITE);
            y -= 10;
        }

        // Cooldowns.
        y = wait(gg, f, x, y, "hud.quatero.tide.eel", TideClientState.eelWait, cfg.eelCooldown, t);
        // wait returns y unchanged for a cooldown that is not running, so idle cooldowns leave no
        // gap.
        y = wait(gg, f, x, y, "hud.quatero.tide.crab", TideClientState.crabWait, cfg.crabCooldown, t);
        y = wait(gg, f, x, y, "hud.quatero.tide.float", TideClientState.floatWait, cfg.floatCooldown, t);
        y = wait(gg, f, x, y, "hud.quatero.tide.shield", TideClientState.shieldWait, cfg.shieldCooldown, t);
        y = wait(gg, f, x, y, "hud.quatero.tide.wave_wait", TideClientState.waveWait, cfg.waveCooldownPlayer, t);
        if (TideClientState.domainLeft > 0) {
            // In rest the domain row shows the rest label instead of the countdown.
            gg.method_25303(f, TideClientState.rest()
                            ? class_2561.method_43471("hud.quatero.tide.rest").getString()
                            : class_2561.method_43469("hud.quatero.tide.domain", String.format(java.util.Locale.ROOT, "%.1f", TideClientState.domainLeft / 20f)).getString(),
                    x, y, PALE);
            y -= 10;
        }
        // y was lowered past the last row, so y + 10 is the top of the stack; chat is kept above
        // it.
        ChatLayout.reserveLeft(y + 10);
        // Claim the whole stacked region, not just its origin.
        HudLayout.claim("left.tide", x, y + 10, x + 100, bottom, true);
    }

    /**
     * The bar fills as the cooldown runs out: left 30 of len 120 gives 0.75. Math.max(1, len)
     * guards a zero length.
     */
    private static int wait(class_332 gg, class_327 f, int x, int y, String label, int left, int len, Theme t) {
        if (left <= 0) return y;
        Ui.bar(gg, f, x, y + 3, 40, 2, 1f - (float) left / Math.max(1, len), 0xFF000000 | t.accent(),
                class_2561.method_43471(label).getString(), 0xFF000000 | t.text());
        return y - 10;
    }

    // --- screen post-FX + top-strip panels --------------------------------------

    /** Screen edge tints, the sign cue, the domain-open fill and title, and the domain HUD. */
    static void top(class_332 gg, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        double time = ClientState.time(td);
        int sw = gg.method_51421();
        int sh = gg.method_51443();
        class_327 f = mc.field_1772;
        // Sign cue: a recent tide sign within 20 blocks.
        if (OmenView.targetCue() && TideFx.signAt != null && time - TideFx.signTime < 40
                && mc.field_1724.method_19538().method_1022(TideFx.signAt) < 20 && !ClientState.cine) {
            // The cue panel is centred horizontally, 18 to 32 px below the screen's centre.
            class_5250 mark = class_2561.method_43471("hud.quatero.tide.sign_cue");
            int pw = f.method_27525(mark) + 10;
            PixelUi.panel(gg, sw / 2 - pw / 2, sh / 2 + 18, sw / 2 + pw / 2, sh / 2 + 32, 0xC0041C2C);
            PixelUi.outline(gg, sw / 2 - pw / 2, sh / 2 + 18, sw / 2 + pw / 2, sh / 2 + 32, BLUE);
            PixelText.centered(gg, f, mark, sw / 2f, sh / 2f + 25, 1, WHITE, 0);
        }
        // Pulsing edges while standing inside the sign's radius.
        if (OmenView.targetCue()
                && TideFx.signAt != null
                && time - TideFx.signTime < 40
                && mc.field_1724.method_19538().method_1022(TideFx.signAt) < 20
                && horiz(mc.field_1724.method_19538(), TideFx.signAt) < TideFx.signR
                && !ClientState.cine) {
            // The pulse swings between 0.2 and 1.0, so the edge alpha below ranges from 0.07 to
            // 0.35.
            float pulse = 0.6F + 0.4F * class_3532.method_15374((float) (time * 0.7));
            // Only the RGB is passed; edges builds the alpha from its own argument.
            edges(gg, sw, sh, 0x2AB0F0, 0.35F * pulse, true, true, true, true);
        }
        // domain-open fill: blue wipes up the screen with a white crest.
        double dt = time - fillAt;
        // The wipe rises over the first 4 units, then fades until 14.
        if (dt >= 0 && dt < 14 && !ClientState.cine) {
            float k = (float) Easing.outCubic(class_3532.method_15350(dt / 4.0, 0, 1));
            // fade stays 1 until dt = 4, then falls linearly to 0 at dt = 14; dt = 9 gives 0.5.
            float fade = (float) class_3532.method_15350(1 - (dt - 4) / 10.0, 0, 1);
            // k = 0 puts the wipe's top at the screen bottom, and k = 1 puts it at the top.
            int top = (int) (sh * (1 - k));
            gg.method_25294(0, top, sw, sh, PixelText.alpha(BLUE, 0.85F * fade));
            // A 3 px white crest, then a 2 px navy line just under it.
            gg.method_25294(0, top, sw, top + 3, PixelText.alpha(WHITE, fade));
            gg.method_25294(0, top + 3, sw, top + 5, PixelText.alpha(NAVY, 0.7F * fade));
        }
        // domain-open title panel.
        double tt = time - titleAt;
        if (tt >= 0 && tt < 60 && !ClientState.cine) {
            // The panel lasts 60 units; Easing.life turns the elapsed fraction into its alpha.
            title(gg, f, sw, sh, (float) Easing.life(tt / 60.0, 0.1, 0.75), titleRest);
        }
        // marks "BITE N.N%" + domain countdown.
        if (ClientState.domain instanceof TauunView d && d == view) {
            domainHud(gg, f, d, time, sw, sh);
        }
    }

    private static void domainHud(class_332 gg, class_327 f, TauunView d, double time, int sw, int sh) {
        class_310 mc = class_310.method_1551();
        // red flash when you, a victim, took a bite.
        double bt = time - biteAt;
        if (d.victim && biteMe && bt < 8) {
            // The alpha starts at 0.12 + 0.3 × biteK / 0.06 and fades linearly over 8; biteK 0.06
            // starts at 0.42 and falls to 0.21 at bt = 4. The top edge is left out.
            edges(gg, sw, sh, 0xB01828, (float) (0.12 + 0.3 * biteK / 0.06) * (float) (1 - bt / 8), true, true, false, true);
        }
        // death-swarm banner (bystanders only).
        double dt = time - deathAt;
        // Only bystanders see the banner; the domain's owner (d.mine) does not.
        if (d.deathSwarm && dt >= 0 && dt < 70 && !ClientState.cine && !d.mine) {
            float a = (float) Easing.life(dt / 70.0, 0.08, 0.8);
            PixelText.centered(gg, f, class_2561.method_43471(deathMine ? "hud.quatero.tide.focused" : "hud.quatero.tide.death_swarm"),
                    sw / 2f, sh * 0.22f, 2, PixelText.alpha(deathMine ? 0xFFFF6A6A : WHITE, a), PixelText.alpha(NAVY, a));
            PixelText.centered(gg, f, class_2561.method_43471("hud.quatero.tide.swat_hint"),
                    sw / 2f, sh * 0.22f + 22, 1, PixelText.alpha(LIME, a), PixelText.alpha(NAVY, a));
        }
        // swat flash — a faint white edge that fades over half a second.
        if (time - swatAt < 10) {
            // Only the left and right edges flash.
            edges(gg, sw, sh, 0xF2FBFC, 0.25F * (float) (1 - (time - swatAt) / 10), true, true, false, false);
        }
        // bite share + domain countdown, just above the right column.
        int[] hk = HudLayout.right(mc, sw, sh);
        int x2 = hk[0];
        // The readout sits 38 px above the right column's top, or above sh - 4 when no technique
        // is set.
        int y0 = (ClientState.technique != null ? hk[1] : sh - 4) - 38;
        if (d.left() > 0 && !ClientState.cine) {
            // The claim covers the full 100 × 37 block, from the bite line down to the countdown
            // line.
            HudLayout.claim("tide.bite", x2, y0, x2 + 100, y0 + 37, true);
            if (d.rest) {
                gg.method_25303(f, class_2561.method_43471("hud.quatero.tide.rest").getString(), x2, y0 + 28, PALE);
            } else {
                PixelText.draw(gg, f, class_2561.method_43469("hud.quatero.tide.bite", String.format(java.util.Locale.ROOT, "%.1f", d.biteFrac * 100)).getString(),
                        x2, y0, 2, PALE, NAVY);
                // The meter fills with time since the last bite over the bite interval, or the
                // death-swarm interval while a swarm runs, clamped to 0..1; with no bite yet,
                // biteAt is -100 and the meter shows full.
                float f2 = (float) class_3532.method_15350(bt / (d.deathSwarm ? (double) DagonModule.CONFIG.tideDeathSwarmEvery : DagonModule.CONFIG.tideBiteEvery), 0, 1);
                PixelUi.meter(gg, x2, y0 + 20, 100, 3, f2, BLUE, 0x80041C2C);
                gg.method_25303(f, class_2561.method_43469("hud.quatero.tide.domain", String.format(java.util.Locale.ROOT, "%.1f", d.left() / 20f)).getString(),
                        x2, y0 + 28, WHITE);
            }
        }
    }

    /** The domain-open title look — band, white keylines, centered auto-fit label. */
    static void title(class_332 gg, class_327 f, int sw, int sh, float a, boolean rest) {
        // A nearly invisible panel is skipped entirely.
        if (a <= 0.02F) return;
        String key = rest ? "hud.quatero.tide.title_rest" : "hud.quatero.tide.title";
        // The scale is fitted so the label fits within 70% of the screen width.
        int scale = PixelText.fit(f, class_2561.method_43471(key), sw * 0.7F, 3);
        int pw = PixelText.width(f, class_2561.method_43471(key), scale) + 24;
        int ph = PixelText.height(scale) + 14;
        int cx = sw / 2;
        int cy = (int) (sh * 0.3F);
        // The band is centred at 30% of the screen height.
        int by = cy - ph / 2;
        // The tinted fill lies between two 1 px white keylines at by + 1 and by + ph - 2.
        gg.method_25294(0, by + 2, sw, by + ph - 2, PixelText.alpha(0xC0145E80, a));
        gg.method_25294(0, by + 1, sw, by + 2, PixelText.alpha(0xFFFFFFFF, a));
        gg.method_25294(0, by + ph - 2, sw, by + ph - 1, PixelText.alpha(0xFFFFFFFF, a));
        PixelText.centered(gg, f, class_2561.method_43471(key), cx, cy, scale, PixelText.alpha(WHITE, a), PixelText.alpha(NAVY, a));
    }

    /**
     * Distance in the x–z plane only; height differences are ignored.
     */
    static double horiz(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Screen-edge vignettes: gradients top/bottom, fading strips left/right. */
    static void edges(class_332 gg, int sw, int sh, int rgb, float a, boolean l, boolean r, boolean u, boolean b) {
        if (a <= 0.01F) return;
        // c0 carries the clamped alpha in its top byte; c1 is the same colour with alpha zero, so
        // each gradient fades to nothing.
        int c0 = ((int) (class_3532.method_15363(a, 0, 1) * 255) << 24) | (rgb & 0xFFFFFF);
        int c1 = rgb & 0xFFFFFF;
        // The side strips reach 10% of the width, the top and bottom gradients 12% of the height.
        int band = (int) (sw * 0.10f);
        int vb = (int) (sh * 0.12f);
        // The gradients run from c0 at the screen edge to transparent inward.
        if (u) gg.method_25296(0, 0, sw, vb, c0, c1);
        if (b) gg.method_25296(0, sh - vb, sw, sh, c1, c0);
        // 2 px strips whose alpha falls with the square of the distance inward; halfway across the
        // band it is a quarter.
        if (l) for (int i = 0; i < band; i += 2) gg.method_25294(i, 0, i + 2, sh,
                ((int) (class_3532.method_15363(a, 0, 1) * 255 * (1 - (float) i / band) * (1 - (float) i / band)) << 24) | (rgb & 0xFFFFFF));
        if (r) for (int i = 0; i < band; i += 2) gg.method_25294(sw - i - 2, 0, sw - i, sh,
                ((int) (class_3532.method_15363(a, 0, 1) * 255 * (1 - (float) i / band) * (1 - (float) i / band)) << 24) | (rgb & 0xFFFFFF));
    }
}
