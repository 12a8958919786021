/*
 * Draws the client HUD for the volcano technique from static state that the event hooks fill in.
 * domainOpened, heatPulse, outsideOpen and clear record timestamps, pulse strength, heat and the
 * open domain view. owner draws the bottom-left status strip, stacking its rows upward. top draws
 * screen-edge warnings and the title banner, then calls domainHud only while ClientState.domain is
 * the same view instance that domainOpened stored. Timestamps come from ClientState.now() and are
 * compared against ClientState.time(td), so the windows of 12 and 60 are measured on that clock.
 */
package net.quatero.technique.jogo.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.PostFx;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Theme;
import net.quatero.client.ui.Ui;
import net.quatero.technique.jogo.JogoModule;
import net.quatero.technique.jogo.VolcanoTechnique;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;

/**
 * Volcano HUD: owner status strip, screen-edge warnings, heat pulse and domain
 * overlay, and the domain title banner.
 */
@Environment(EnvType.CLIENT)
final class VolcanoHud {
    private VolcanoHud() {

    }

    /**
     * ARGB colours with full alpha; edges keeps only the low 24 bits of its colour and supplies
     * its own alpha.
     */
    static final int ORANGE = 0xFFF06018, YELLOW = 0xFFFFD678, WHITE = 0xFFFFF6D8, RED = 0xFFFF4A3A, DEEP = 0xFF9A220C;
    /**
     * -100 means no event yet: since = now + 100 then stays outside the 12 and 60 windows as long
     * as now is not negative.
     */
    private static double titleAt = -100, pulseAt = -100;
    private static float pulseK, heat;
    private static boolean pulseShielded;
    /**
     * Matched by identity in top, so a different domain view instance never gets the countdown
     * block.
     */
    private static IronMountainView view;

    static void domainOpened(IronMountainView v) {
        view = v;
        titleAt = ClientState.now();
    }

    /**
     * frac is shown as a percent in domainHud; the flash only fires when hitMe, with strength 0.03
     * + 0.04k, e.g. k = 1 gives 0.07.
     */
    static void heatPulse(float k, float frac, boolean hitMe, boolean shielded) {
        pulseAt = ClientState.now();
        pulseK = k;
        heat = frac;
        pulseShielded = shielded;
        if (hitMe) PostFx.flash(0xF06018, 0.03f + 0.04f * k, 6);
    }

    /**
     * Restarts the banner without touching view, so the banner shows but domainHud stays off
     * unless the stored view matches.
     */
    static void outsideOpen() {
        titleAt = ClientState.now();
    }

    /**
     * Resets both timestamps to the sentinel and drops view, which closes the banner, pulse flash
     * and domain block together.
     */
    static void clear() {
        pulseAt = -100;
        titleAt = -100;
        view = null;
    }

    /**
     * The headline sits at y; each optional row above it moves wy up by 10, so wy + 10 ends as the
     * top of the highest drawn row, which is then reserved from chat and claimed.
     */
    static void owner(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !VolcanoTechnique.ID.equals(ClientState.technique) || ClientState.cine || Ui.level() == Ui.Level.MINIMAL) return;
        class_327 f = mc.field_1772;
        Theme th = Theme.of(ClientState.technique);
        int x = 4, y = HudLayout.leftBottom(ctx.method_51443()) - 16;
        boolean burnt = VolcanoClientState.burnt();
        // Burnout ticks become whole seconds plus one, e.g. 39 gives 2 and 0 gives 1.
        String head = class_2561.method_43469(burnt ? "hud.quatero.volcano.burnt" : "hud.quatero.volcano.on", ClientState.burnout / 20 + 1).getString();
        ctx.method_25303(f, head, x, y, burnt ? RED : 0xFF000000 | th.text());
        int px = x + f.method_1727(head) + 4;
        // Status dot after the headline, red while raging; it is hidden when burnt.
        if (!burnt) ctx.method_25294(px, y + 2, px + 4, y + 6, VolcanoClientState.raging() ? RED : ORANGE);
        int bx = px + 10;
        // At most six yellow 4-pixel squares on a 6-pixel pitch, however many bugs there are.
        for (int i = 0; i < Math.min(6, VolcanoClientState.bugs); i++)
            ctx.method_25294(bx + i * 6, y + 2, bx + i * 6 + 4, y + 6, YELLOW);
        int wy = y - 11;
        // Built each frame, so config changes reach the bars on the next frame.
        VolcanoConfigView cfg = new VolcanoConfigView();
        wy = wait(ctx, f, x, wy, "hud.quatero.volcano.palm", VolcanoClientState.palmWait, cfg.palm, th);
        wy = wait(ctx, f, x, wy, "hud.quatero.volcano.cross", VolcanoClientState.crossWait, cfg.cross, th);
        wy = wait(ctx, f, x, wy, "hud.quatero.volcano.lava", VolcanoClientState.lavaWait, cfg.lava, th);
        wy = wait(ctx, f, x, wy, "hud.quatero.volcano.rage_wait", VolcanoClientState.rageWait, cfg.rage, th);
        if (VolcanoClientState.meteorStage > 0) {
            // Fill is the radius placed between the config min and max, clamped to 0..1; with min
            // 4, max 12 and radius 8 it is 0.5. Stage 1 shows the rising label instead of the
            // radius.
            float rr = VolcanoClientState.meteorR10 / 10f, mn = JogoModule.CONFIG.meteorMinR, mx = JogoModule.CONFIG.meteorMaxR;
            String lbl = VolcanoClientState.meteorStage == 1 ? class_2561.method_43471("hud.quatero.volcano.meteor_rise").getString()
                    : class_2561.method_43469("hud.quatero.volcano.meteor", String.format(Locale.ROOT, "%.0f", rr)).getString();
            Ui.bar(ctx, f, x, wy + 3, 60, 3, class_3532.method_15363((rr - mn) / (mx - mn), 0f, 1f), ORANGE, lbl, WHITE);
            wy -= 10;
        }
        if (VolcanoClientState.rageLeft > 0) {
            // Math.max(1, ...) stops a zero rageTicks from dividing by zero; the label shows ticks
            // as seconds with one decimal.
            Ui.bar(ctx, f, x, wy + 3, 60, 2, (float) VolcanoClientState.rageLeft / Math.max(1, JogoModule.CONFIG.rageTicks), RED,
                    class_2561.method_43469("hud.quatero.volcano.rage", String.format(Locale.ROOT, "%.1f", VolcanoClientState.rageLeft / 20f)).getString(), WHITE);
            wy -= 10;
        }
        if (VolcanoClientState.winded()) {
            ctx.method_25303(f, class_2561.method_43471("hud.quatero.volcano.winded").getString(), x, wy, 0xFFB0A8A0);
            wy -= 10;
        }
        if (VolcanoClientState.domainLeft > 0) {
            ctx.method_25303(f, class_2561.method_43469("hud.quatero.volcano.domain", String.format(Locale.ROOT, "%.1f", VolcanoClientState.domainLeft / 20f)).getString(), x, wy, YELLOW);
            wy -= 10;
        }
        ChatLayout.reserveLeft(wy + 10);
        HudLayout.claim("left.jogo", x, wy + 10, x + 100, y + 16, true);
    }

    /** Cooldown lengths read from the config, used to scale the cooldown bars. */
    @Environment(EnvType.CLIENT)
    static final class VolcanoConfigView {
        /**
         * Copied once when the view is built.
         */
        final int palm = JogoModule.CONFIG.palmCooldown;
        final int cross = JogoModule.CONFIG.crossCooldown;
        final int lava = JogoModule.CONFIG.lavaCooldown;
        final int rage = JogoModule.CONFIG.rageCooldown;
    }

    /**
     * Draws nothing and returns y unchanged when the cooldown is over, so idle rows leave no gap.
     * The fill grows as the wait runs out: 30 left of 120 gives 0.75.
     */
    private static int wait(class_332 ctx, class_327 f, int x, int y, String key, int left, int length, Theme th) {
        if (left <= 0) return y;
        Ui.bar(ctx, f, x, y + 3, 40, 2, 1f - (float) left / Math.max(1, length), 0xFF000000 | th.accent(), class_2561.method_43471(key).getString(), 0xFF000000 | th.text());
        return y - 10;
    }

    /**
     * Overlays are drawn in order, so later ones (lava ring, banner, domain block) paint over
     * earlier edge warnings. Nothing is drawn when the HUD is hidden.
     */
    static void top(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        double now = ClientState.time(td);
        int w = ctx.method_51421(), h = ctx.method_51443();
        class_327 f = mc.field_1772;
        // Blinks for 12 units after stuckAt: (int)(now * 0.5) % 2 is on for 2 units and off for 2.
        if (now - VolcanoClientState.stuckAt < 12 && (int) (now * 0.5) % 2 == 0)
            edges(ctx, w, h, 0xFFE8A0, 0.55f, true, true, false, false);
        // vent threat: pulsing warning on the bottom edge or on both sides
        float[] vt = VentFx.threat(mc.field_1724);
        // vt[0] is threat strength and also speeds up the pulse; vt[1] == 0 puts the warning on
        // the bottom edge, otherwise on both sides.
        if (vt[0] > 0f) {
            VolcanoClientState.ventWarnFrames++;
            float pulse = 0.5f + 0.5f * class_3532.method_15374((float) (now * (0.4 + vt[0] * 1.4)));
            if (vt[1] == 0f) edges(ctx, w, h, 0xF06018, (0.25f + 0.45f * vt[0]) * pulse, false, false, false, true);
            else edges(ctx, w, h, 0xF06018, (0.25f + 0.5f * vt[0]) * pulse, true, true, false, false);
        } else if (VentFx.threat(mc.field_1724, true)[0] > 0f) VolcanoClientState.ownWarnSkipped++;
        if (FlameFx.inCone(mc.field_1724, td)) edges(ctx, w, h, 0xF06018, 0.35f, true, true, false, false);
        // standing inside an active lava ring: warn unless the ring is our own
        if (VolcanoClientState.lavaRing != null && now - VolcanoClientState.lavaRingAt < VolcanoClientState.lavaRingDur
                && horiz(mc.field_1724.method_19538(), VolcanoClientState.lavaRing) < VolcanoClientState.lavaRingR + 0.4) {
            if (VolcanoClientState.lavaRingOwner == mc.field_1724.method_5628()) VolcanoClientState.ownWarnSkipped++;
            else {
                VolcanoClientState.lavaWarnFrames++;
                edges(ctx, w, h, 0xE04018, 0.5f * (0.6f + 0.4f * class_3532.method_15374((float) (now * 0.8))), false, false, false, true);
            }
        }
        // domain title banner
        double since = now - titleAt;
        // Alpha comes from Easing.life over the 60-unit window, so the banner fades with time.
        if (since >= 0 && since < 60) title(ctx, f, w, h, (float) Easing.life(since / 60.0, 0.1, 0.75));
        if (ClientState.domain instanceof IronMountainView v && v == view) domainHud(ctx, f, v, now, w, h);
    }

    private static void domainHud(class_332 ctx, class_327 f, IronMountainView v, double now, int w, int h) {
        class_310 mc = class_310.method_1551();
        // heat pulse flash for unshielded victims, fading out
        double since = now - pulseAt;
        // Linear fade over 12 units: at since 6 with k = 1 the alpha is 0.30 * 0.5 = 0.15.
        if (v.victim && !pulseShielded && since < 12)
            edges(ctx, w, h, 0xFF5020, (float) (0.12 + 0.18 * pulseK) * (float) (1 - since / 12), true, true, true, true);
        // low health: drifting ember streaks from the top of the screen
        if (v.victim && mc.field_1724 != null && mc.field_1724.method_6032() < mc.field_1724.method_6063() * 0.3f)
            for (int i = 0; i < 9; i++) {
                // Fractional steps of 0.618 spread x positions without clustering: i = 1 gives
                // 0.748w.
                int px = (int) ((i * 0.618 + 0.13) % 1 * w);
                // Streak length swings between 8% and 20% of the screen height; width cycles 6, 9,
                // 12.
                int py = (int) (h * (0.08 + 0.12 * ((Math.sin(now * 0.05 + i) + 1.0) / 2.0)));
                ctx.method_25296(px, 0, px + 6 + i % 3 * 3, py, 0xC0100806, 0x100806);
            }
        // domain countdown + heat meter block
        int[] p = HudLayout.right(mc, w, h);
        // Placed 38 pixels above the right-hand anchor, or above h - 4 when no technique is set.
        int x = p[0], y = (ClientState.technique != null ? p[1] : h - 4) - 38;
        // The space is claimed only after this check, so nothing is reserved once the domain ends
        // or during cinematics.
        if (v.left() <= 0 || ClientState.cine) return;
        HudLayout.claim("jogo.heat", x, y, x + 100, y + 37, true);
        PixelText.draw(ctx, f, class_2561.method_43469("hud.quatero.volcano.heat", String.format(Locale.ROOT, "%.0f", heat * 100)).getString(), x, y, 2, YELLOW, 0xFF3A0A04);
        // Fills with the time since the last heat pulse divided by the pulse interval, clamped to
        // 0..1.
        PixelUi.meter(ctx, x, y + 20, 100, 3, (float) class_3532.method_15350(since / JogoModule.CONFIG.jogoHeatEvery, 0, 1), ORANGE, 0x80200804);
        ctx.method_25303(f, class_2561.method_43469("hud.quatero.volcano.domain", String.format(Locale.ROOT, "%.1f", v.left() / 20f)).getString(), x, y + 28, WHITE);
    }

    static void title(class_332 ctx, class_327 f, int w, int h, float a) {
        // Skips near-invisible frames at the start and end of the fade.
        if (a <= 0.02f) return;
        class_5250 txt = class_2561.method_43471("hud.quatero.volcano.title");
        // Largest pixel scale up to 3 that fits in 70% of the screen width; the full-width band
        // has 1-pixel white rules at top and bottom.
        int s = PixelText.fit(f, txt, w * 0.7f, 3);
        int tw = PixelText.width(f, txt, s) + 24, th = PixelText.height(s) + 14;
        int cx = w / 2, y = (int) (h * 0.3f);
        int x0 = cx - tw / 2, y0 = y - th / 2;
        ctx.method_25294(0, y0 + 2, w, y0 + th - 2, PixelText.alpha(0xC0601004, a));
        ctx.method_25294(0, y0 + 1, w, y0 + 2, PixelText.alpha(0xFFFFFFFF, a));
        ctx.method_25294(0, y0 + th - 2, w, y0 + th - 1, PixelText.alpha(0xFFFFFFFF, a));
        PixelText.centered(ctx, f, txt, cx, y, s, PixelText.alpha(WHITE, a), PixelText.alpha(0xFF2A0402, a));
    }

    /**
     * Distance on the X/Z plane only; height is ignored, so the ring check works at any Y.
     */
    static double horiz(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The angle to the point, relative to camera yaw, is wrapped to -180..180. Entry 0 is true
     * when it is negative, entry 1 when it is positive, and both are true within 35° of ahead or
     * beyond 150°.
     */
    static boolean[] sides(class_310 mc, class_243 at) {
        float yaw = mc.field_1773.method_19418().method_19330();
        class_243 d = at.method_1020(mc.field_1724.method_19538());
        float rel = class_3532.method_15393((float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350)) - yaw);
        boolean back = Math.abs(rel) < 35 || Math.abs(rel) > 150;
        return new boolean[]{back || rel < 0, back || rel > 0};
    }

    /**
     * Alpha is clamped to 0..1. Top and bottom use gradients 12% of the height deep; sides use
     * 2-pixel columns across 10% of the width with quadratic falloff, so halfway in the alpha is a
     * quarter.
     */
    static void edges(class_332 ctx, int w, int h, int rgb, float a, boolean left, boolean right, boolean top, boolean bottom) {
        if (a <= 0.01f) return;
        int hot = (int) (class_3532.method_15363(a, 0f, 1f) * 255) << 24 | rgb & 0xFFFFFF, cold = rgb & 0xFFFFFF;
        int band = (int) (w * 0.1f), band2 = (int) (h * 0.12f);
        if (top) ctx.method_25296(0, 0, w, band2, hot, cold);
        if (bottom) ctx.method_25296(0, h - band2, w, h, cold, hot);
        if (left) for (int i = 0; i < band; i += 2)
            ctx.method_25294(i, 0, i + 2, h, (int) (class_3532.method_15363(a, 0f, 1f) * 255 * (1 - i / (float) band) * (1 - i / (float) band)) << 24 | rgb & 0xFFFFFF);
        if (right) for (int i = 0; i < band; i += 2)
            ctx.method_25294(w - i - 2, 0, w - i, h, (int) (class_3532.method_15363(a, 0f, 1f) * 255 * (1 - i / (float) band) * (1 - i / (float) band)) << 24 | rgb & 0xFFFFFF);
    }
}
