package net.quatero.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.Theme;
import net.quatero.combat.Combat;
import net.quatero.combat.client.CombatClient;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public final class CombatHud {
    // translation keys of the slam banners
    static final String KOKUSEN = "hud.quatero.combat.kokusen";
    static final String HAJIKI = "hud.quatero.combat.hajiki";
    static final String JUST = "hud.quatero.combat.just";
    private static int combo;
    private static int flashes;  // black-flash zone counter
    private static int guardPct = 100;
    /**
     * Starting 100 back makes every elapsed-time check read as long past before the first event.
     */
    private static double comboAt = -100, bumpAt = -100, logoAt = -100, guardAt = -100;
    private static String logo; private static int logoScale, logoColor, logoEdge;

    public static String lastLogo = ""; // key of the last banner shown
    public static int pixelLogoFrames;  // frames a banner was drawn
    public static int lastLogoScale;

    private CombatHud() {}

    public static void tick() {
        double now = ClientState.now();
        // Pairs with the fade in side(), which runs from 45 to 60 after the last counted hit.
        if (now - comboAt > 60) combo = 0; // a lull ends the string
        if (now > CombatClient.zoneUntil) flashes = 0;
    }

    /** Drives the HUD from synced impact events: combo counts + bumps, zone counter starts. */
    public static void impact(class_1297 v, int kind, class_1297 atk, int pct, int fx) {
        class_310 client = class_310.method_1551();
        double now = ClientState.now();
        // Kinds 0 to 2 count toward the combo. Kind 2 also starts the black-flash zone and banner.
        boolean countable = kind == 0 || kind == 1 || kind == 2;
        if (countable && atk == client.field_1724) {
            combo++;
            bumpAt = now;
            comboAt = now;
        }
        // Taking a counted hit breaks your own string.
        if (countable && v == client.field_1724) combo = 0;
        if (kind == 2 && atk == client.field_1724) {
            // Set from the event, not incremented.
            flashes = fx;
            show(KOKUSEN, 3, 0xFF0A0306, 0xFFE0142D, now);
        }
        if (kind == 5 && v == client.field_1724) show(HAJIKI, 2, 0xFFFFE9A8, 0xFF1A1206, now);
        if (kind == 6 && v == client.field_1724) show(JUST, 2, 0xFFC8F4FF, 0xFF06141A, now);
        // A negative pct carries no guard value and leaves the meter as it is.
        if ((kind == 3 || kind == 4) && v == client.field_1724 && pct >= 0) {
            guardPct = pct;
            guardAt = now;
        }
    }

    /** Starts a slam banner with the given scale and colors. */
    private static void show(String key, int scale, int color, int edge, double now) {
        lastLogo = key;
        logo = key;
        logoScale = scale;
        logoColor = color;
        logoEdge = edge;
        logoAt = now;
    }

    /**
     * Draws the current banner centered in pixel glyphs: one scale larger for the first ticks,
     * a short shake, then a fade over {@code life}.
     */
    private static void pixelSlam(class_332 ctx, class_327 tr, double t,
                                  double life, float cx, float cy, int sw) {
        // t is the time since show(). Nothing draws before the first banner, when logo is null, or
        // outside 0..life.
        if (logo == null || t < 0 || t > life) return;
        class_5250 br = class_2561.method_43471(logo);
        // Capped so the text fits within 60% of the screen width, then one size larger for t < 3.
        // For example, logoScale 3 with a fit of 2 draws at 3 and then at 2.
        int scale = Math.min(logoScale, PixelText.fit(tr, br, sw * 0.6f, logoScale)) + (t < 3 ? 1 : 0);
        float a = (float) Easing.life(t / life, 0.03, 0.8); // gentle fade over the whole run
        // The amplitude (6 - t) / 3 decays to 0 at t = 6. At t = 0.5 the offset is about
        // round(0.99 × 1.83) = 2 px.
        int shk = t < 6 ? (int) Math.round(Math.sin(t * 2.9) * (6 - t) / 3) : 0;
        PixelText.centered(ctx, tr, br, Math.round(cx) + shk, Math.round(cy), scale,
            PixelText.alpha(logoColor, a), PixelText.alpha(logoEdge, a));
        pixelLogoFrames++;
        lastLogoScale = scale;
    }

    public static void render(class_332 ctx, float td) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || ClientState.cine) return;
        double now = ClientState.time(td);
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        float cx = sw / 2f, cy = sh / 2f;
        Theme th = Theme.of(ClientState.technique);
        cue(ctx, now, cx, cy);
        guard(ctx, now, cx, cy, th);
        side(ctx, client.field_1772, now, sw, sh);
        // banner slam in the upper part of the screen
        pixelSlam(ctx, client.field_1772, now - logoAt, 26, cx, sh * 0.28f, sw);
    }

    /** Black Flash timing cue: a ring closing on a fixed target ring, lit while the hit window is open. */
    private static void cue(class_332 ctx, double now, float cx, float cy) {
        if (!Quatero.CONFIG.blackFlashCue || ClientState.technique == null) return;
        // Only hit steps 1 to 3 show the cue.
        if (CombatClient.lastHitStep < 1 || CombatClient.lastHitStep > 3) return;
        double start = CombatClient.lastHitAt;
        // Dividing milliseconds by 50 puts the windows in the same units as now and lastHitAt.
        double end = start + Quatero.CONFIG.blackFlashJustMs / 50.0;
        // The window length depends on whether the zone is active.
        double close = end + Combat.blackFlashWindowMs(
            class_310.method_1551().field_1724, now < CombatClient.zoneUntil) / 50.0;
        // Stays visible for 3 past close so the rings can fade out.
        if (now < start || now > close + 3) return;
        double u = Easing.clamp01((end - now) / (end - start)); // 1 -> 0 over the just-use window
        // Radius 40 down to 10, drawn at twice that: 80 down to 20, meeting the fixed target of
        // size 20 when u reaches 0.
        float ring = (float) (10 + 30 * u);
        boolean live = CombatClient.inWindow(now);
        // Opacity rises from 0.35 to 1 while closing, then falls to 0 over the 3 after close.
        float a = (float) (now > close
            ? 1 - Easing.prog(now, close, close + 3)
            : 0.35 + 0.65 * Easing.outCubic(1 - u));
        ringImg(ctx, cx, cy, 20, 0.35f, 0x7A0610); // fixed target
        ringImg(ctx, cx, cy, ring * 2, a, live ? 0xFFD0D0 : 0xE0142D); // closing ring; light while in window
    }

    /** Draws the ring sprite centered at (cx, cy), scaled to {@code size} and tinted. */
    private static void ringImg(class_332 ctx, float cx, float cy, float size, float a, int rgb) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(cx, cy, 0);
        // The sprite is 256 units square around the origin, so size / 256 makes it size pixels
        // across, centred on (cx, cy).
        ctx.method_51448().method_22905(size / 256f, size / 256f, 1f);
        Hud.tinted(ctx, Fx.RING, -128, -128, 256, 256,
            ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, a);
        ctx.method_51448().method_22909();
    }

    public static void showGuard(int pct) {
        guardPct = pct;
        guardAt = ClientState.now();
    }

    /** Guard meter: two mirrored arcs of 2px segments on a radius-17 circle around the screen centre,
     *  lit in proportion to {@code guardPct}. */
    public static int guardAsym = -1, guardLit = -1; // largest offset of a mirrored pair from the centre line,
                                                     // and the lit-segment score

    private static void guard(class_332 ctx, double now, float cx, float cy, Theme th) {
        boolean guarding = CombatClient.guarding();
        // Once guarding stops, the meter stays for 40 after the last update, fading over the final
        // 10.
        if (!guarding && now - guardAt > 40) return;
        if (guarding && now - guardAt > 200) guardPct = 100; // idle: the ward reads full, not frozen at last hit
        float fade = guarding ? 1 : (float) (1 - Easing.prog(now, guardAt + 30, guardAt + 40));
        // Integer division gives segs = 11, so k runs over 12 positions. At guardPct 50, lit =
        // round(5.5) = 6.
        int segs = 23 / 2, lit = Math.round(segs * guardPct / 100f);
        boolean hasLit = guardPct > 0; // the first segment stays lit while any guard is left
        int litColor = guardPct < 30 ? 0xFF3B4A : th.accent();
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        int w = (sw - 15) / 2 * 2 + 15, h = (sh - 15) / 2 * 2 + 15; // screen size rounded down to odd
        float rcx = w / 2f, rcy = h / 2f;
        int asym = 0, litScore = 0;
        for (int k = 0; k <= segs; k++) {
            // k = 0 is straight below the centre, since screen y grows downward. Each side sweeps
            // 55 degrees.
            double ang = Math.toRadians(90 + 55.0 * k / segs); // 90..145 degrees
            // The -1 centres the 2 px square on the circle point.
            int px = Math.round(rcx + (float) Math.cos(ang) * 17 - 1);
            int py = Math.round(rcy + (float) Math.sin(ang) * 17 - 1);
            // Mirrors the square's left edge, so the 2 px square is placed symmetrically about w /
            // 2.
            int mx = w - 2 - px; // mirrored partner across the centre line
            int on = k == 0 ? (hasLit ? 1 : 0) : k <= lit ? 1 : 0;
            // Lit segments use 95% opacity and unlit ones 50%, both scaled by fade.
            int c = (int) (255 * fade * (on != 0 ? 0.95f : 0.5f)) << 24 | (on != 0 ? litColor : 0x202428);
            ctx.method_25294(px, py, px + 2, py + 2, c);
            if (k > 0) ctx.method_25294(mx, py, mx + 2, py + 2, c); // the first segment has no partner
            asym = Math.max(asym, Math.abs((px + 1) - (w - (mx + 1))));
            // The centre counts 1 and each mirrored pair counts 2, so a full guard scores 1 + 2 ×
            // 11 = 23.
            litScore += on != 0 ? (k == 0 ? 1 : 2) : 0;
        }
        guardAsym = asym;
        guardLit = litScore;
    }

    private static void side(class_332 ctx, class_327 tr, double now, int sw, int sh) {
        float rx = sw - 4 - 22, ry = sh / 2f - 18; // right edge, just above the vertical centre
        if (combo >= 2) {
            float a = (float) (1 - Easing.prog(now, comboAt + 45, comboAt + 60));
            // Starts 45% larger on a hit and settles to normal size over 5.
            float bump = (float) (1 + 0.45 * (1 - Easing.outCubic(Easing.prog(now, bumpAt, bumpAt + 5))));
            // The zone colour wins over the gold shown at 10 or more hits.
            int col = now < CombatClient.zoneUntil ? 0xFF3B4A : combo >= 10 ? 0xFFD23A : 0xFFFFFF;
            Hud.text(ctx, tr, String.valueOf(combo), rx, ry - 6 * bump, 2.4f * bump, (int) (255 * a) << 24 | col);
            Hud.text(ctx, tr, "HIT", rx, ry + 16, 0.9f, (int) (200 * a) << 24 | 0xC8CED6);
            HudLayout.claim("combo", Math.round(rx) - 22, Math.round(ry) - 12,
                Math.round(rx) + 22, Math.round(ry) + 26, false); // box in unscaled pixels around the scaled text
        }
        if (now < CombatClient.zoneUntil && flashes > 0) {
            // The fraction of zoneTicks still left. Halfway through, the bar is 22 of 44 px.
            float left = (float) ((CombatClient.zoneUntil - now) / Quatero.CONFIG.zoneTicks);
            float pulse = 0.75f + 0.25f * (float) Math.sin(now * 0.4);
            Hud.text(ctx, tr, class_2561.method_43469("hud.quatero.combat.flashes", flashes).getString(),
                rx, ry + 30, 1.0f, (int) (255 * pulse) << 24 | 0xFF3B4A);
            int bw = 44;
            int bx = Math.round(rx - bw / 2f), by = Math.round(ry + 42);
            ctx.method_25294(bx, by, bx + bw, by + 2, 0x90000000);
            ctx.method_25294(bx, by, bx + Math.round(bw * left), by + 2, 0xFFE0142D);
        }
    }
}
