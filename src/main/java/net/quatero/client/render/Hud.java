/*
 * Draws the client's HUD overlay once per frame through render, and offers image, caption and text
 * helpers for other renderers. render returns early when there is no player or the options flag
 * field_1842 is set. Otherwise it opens per-frame state in ChatLayout, HudLayout and HudScale and
 * draws in fixed layers: the technique modules' under layer, the gauge, the modules' main layer,
 * move names, combat, boss bars, clash, the no-cooldown tag, the post-effects fallback, and
 * finally the modules' top layer. It then closes the scale and layout and resets the shader color
 * and blend. caption keeps its animation start in the static capKey/capAt pair and caches caption
 * textures in CAPTION.
 */
package net.quatero.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClashHud;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.HudScale;
import net.quatero.client.ui.MoveNameHud;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Ui;
import net.quatero.jujutsu.Cooldowns;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_465;
import net.minecraft.class_7833;

/**
 * The HUD overlay: cursed-energy gauge, captions, image helpers and the per-frame draw order.
 */
@Environment(EnvType.CLIENT)
public final class Hud {
    private Hud() {}

    public static class_2960 ui(String name) {
        return Draw.tex("ui/" + name);
    }

    public static class_2960 logo(String name) {
        return Draw.tex("logo/" + name);
    }

    public static final class_2960 CE_FRAME = ui("ce_frame");
    public static final class_2960 CE_FILL = ui("ce_fill");
    public static final class_2960 SPEEDLINES = Draw.tex("fx/speedlines");

    public static boolean rulesOpen;
    /**
     * Counts the frames the no-cooldown tag was drawn; noCooldownTag increments it and nothing
     * here resets it.
     */
    public static int noCooldownFrames;

    // current caption key and the time it first appeared
    private static String capKey;
    /**
     * Uses the same time units as the now argument passed to caption.
     */
    private static double capAt;

    public static void render(class_332 ctx, float tickDelta) {
        class_310 mc = class_310.method_1551();
        // Returning before frameStart keeps the begin and end calls below paired, since neither
        // side runs.
        if (mc.field_1724 == null || mc.field_1690.field_1842) {
            return;
        }
        ChatLayout.frameStart(mc);
        HudLayout.frameStart();
        HudScale.begin(ctx);
        double time = ClientState.time(tickDelta);
        int sw = ctx.method_51421();
        int sh = ctx.method_51443();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // technique modules first (so UI sits on top)
        for (var m : TechniqueClientModule.ALL) {
            m.hudUnder(ctx, tickDelta);
        }
        // The gauge and move names are skipped at the MINIMAL UI level and while the open screen
        // is a class_465.
        boolean full = Ui.level() != Ui.Level.MINIMAL && !(mc.field_1755 instanceof class_465);
        if (ClientState.technique != null && full && !ClientState.cine) {
            gauge(ctx, mc, time, sw, sh);
        }
        for (var m : TechniqueClientModule.ALL) {
            m.hud(ctx, tickDelta);
        }
        if (full) {
            MoveNameHud.render(ctx, tickDelta);
        }
        CombatHud.render(ctx, tickDelta);
        if (!ClientState.cine) {
            Ui.renderBossBars(ctx, mc, time, sw, sh);
        }
        ClashHud.render(ctx, mc, time, sw, sh);
        if (Cooldowns.clientOff && !ClientState.cine) {
            noCooldownTag(ctx, mc);
        }
        PostFx.hudFallback(ctx, tickDelta);
        for (var m : TechniqueClientModule.ALL) {
            m.hudTop(ctx, tickDelta);
        }
        // These calls close the HudScale.begin and HudLayout.frameStart calls opened above, in
        // reverse order.
        HudScale.end(ctx);
        HudLayout.frameEnd();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    /** Corner tag shown while cooldowns are disabled on the client. */
    private static void noCooldownTag(class_332 ctx, class_310 mc) {
        class_327 font = mc.field_1772;
        String s = class_2561.method_43471("hud.quatero.no_cooldown").getString();
        int x = 4, y = 4;
        int w = font.method_1727(s);
        ctx.method_25294(x - 2, y - 2, x + w + 2, y + 9, 0xA0101014);
        // Adds a one-pixel accent strip on the tag's left edge, over the translucent background.
        ctx.method_25294(x - 2, y - 2, x - 1, y + 9, 0xFFE9C46A);
        ctx.method_25303(font, s, x, y, 0xFFE9C46A);
        // Registers the tag's rectangle with HudLayout under the key "no_cooldown".
        HudLayout.claim("no_cooldown", x - 2, y - 2, x + w + 2, y + 9, true);
        noCooldownFrames++;
    }

    // ------------------------------------------------------------- helpers

    public static void img(class_332 ctx, class_2960 tex, float cx, float cy, float w,
                           float aspect, float alpha, float rot) {
        // Skips draws that would be nearly invisible or narrower than a pixel.
        if (alpha <= 0.004f || w <= 0.5f) {
            return;
        }
        // aspect is width over height, so w 380 and aspect 8 give h 47.5.
        float h = w / aspect;
        var pose = ctx.method_51448();
        pose.method_22903();
        pose.method_46416(cx, cy, 0);
        if (rot != 0f) {
            pose.method_22907(class_7833.field_40718.rotation(rot));
        }
        // The quad spans -128 to 128, so scaling by w/256 and h/256 gives a w by h image centered
        // on cx, cy. Rotation is applied before scaling, so rot turns the image about its center.
        pose.method_22905(w / 256.0f, h / 256.0f, 1.0f);
        tinted(ctx, tex, -128, -128, 256, 256, 1, 1, 1, alpha);
        pose.method_22909();
    }

    public static void tinted(class_332 ctx, class_2960 tex, int x, int y, int w, int h,
                               float r, float g, float b, float a) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(r, g, b, a);
        // Stretches the whole 256 by 256 texture over the w by h target.
        ctx.method_25293(tex, x, y, w, h, 0.0f, 0.0f, 256, 256, 256, 256);
        // Resets the color so later draws are not tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    public static void speedLines(class_332 ctx, int sw, int sh, float grow, float r, float g, float b, float a) {
        // Centers the scaled image, so grow values above 1 overflow the screen evenly: sw 400 and
        // grow 1.2 give w 480 at x -40.
        int w = Math.round(sw * grow);
        int h = Math.round(sh * grow);
        tinted(ctx, SPEEDLINES, (sw - w) / 2, (sh - h) / 2, w, h, r, g, b, a);
    }

    public static void caption(class_332 ctx, String key, double now, int sw, int sh) {
        caption(ctx, key, now, sw, sh, 1.0f);
    }

    /** Full-width caption band with the key's caption image popping in; restarts when the key changes. */
    public static void caption(class_332 ctx, String key, double now, int sw, int sh, float scale) {
        // The timer restarts only when the key differs from the last one, so calling every frame
        // with the same key lets the animation progress.
        if (!key.equals(capKey)) {
            capKey = key;
            capAt = now;
        }
        double t = now - capAt;
        // The eased progress over t from 0 to 6 drives both the band's alpha and the caption
        // image's alpha.
        float in = (float) Easing.outCubic(Easing.prog(t, 0.0, 6.0));
        int bandH = Math.round(40.0f * scale);
        int fade = sw / 5;
        int cy = Math.round(ChatLayout.captionCy(class_310.method_1551(), sw / 2.0f, sh - 58,
                Math.min(sw * 0.66f, 380.0f) * scale / 2.0f, bandH / 2.0f));
        // band fades out towards both screen edges
        for (int x = 0; x < sw; x += 4) {
            // edge is 0 at either screen edge and reaches 1 at a distance of fade: sw 500 gives
            // fade 100, so x 40 gives 0.4.
            float edge = (float) Easing.clamp01((double) Math.min(x, sw - x) / fade);
            int x2 = Math.min(sw, x + 4);
            // 140.25 is 0.55 of 255, scaled by the fade-in and the edge factor and shifted into
            // the alpha byte.
            ctx.method_25294(x, cy - bandH / 2, x2, cy + bandH / 2, (int) (140.25f * in * edge) << 24 | 0x07090B);
            ctx.method_25294(x, cy - bandH / 2 - 1, x2, cy - bandH / 2,
                    (int) (102.0f * in * edge) << 24 | 0xFFE3A0);
        }
        // The factor is 1.12 while outBack returns 0 and 1.0 once it returns 1, so the image
        // shrinks into place.
        float w = Math.min(sw * 0.66f, 380.0f) * scale
                * (float) (1.0 + 0.12 * (1.0 - Easing.outBack(Easing.prog(t, 0.0, 8.0), 2.0)));
        // CAPTION builds the identifier ui("cap_" + key) once per key and reuses it afterwards.
        img(ctx, CAPTION.computeIfAbsent(key, k -> ui("cap_" + k)), sw / 2.0f, cy, w, 8.0f, in, 0.0f);
    }

    private static final Map<String, class_2960> CAPTION = new HashMap<>();

    /** Image that slams in oversized and settles, with a slight wobble, over its life. */
    public static void slam(class_332 ctx, class_2960 tex, double t, double life, float cx, float cy, float w,
                            float aspect) {
        // Draws nothing outside the window from 0 to life.
        if (t < 0.0 || t > life) {
            return;
        }
        // The width starts at 2.2 times w and settles to 1.0 times w. The rotation wobbles by 0.03
        // radians, damped by exp(-0.15 t).
        img(ctx, tex, cx, cy, w * (float) (2.2 - 1.2 * Easing.outBack(Easing.prog(t, 0.0, 6.0), 2.2)), aspect,
                (float) Easing.life(t / life, 0.03, 0.8), (float) (Math.sin(t * 1.7) * 0.03 * Math.exp(-t * 0.15)));
    }

    public static void text(class_332 ctx, class_327 tr, String s, float cx, float y, float scale, int argb) {
        // The scale is snapped to a pixel scale, and the text is centered on cx using the snapped
        // width.
        int s2 = PixelText.snap(scale);
        PixelText.draw(ctx, tr, class_2561.method_43470(s),
                cx - tr.method_1727(s) * s2 / 2.0f, y, s2, argb, 0x000000);
    }

    /** Cursed-energy meter with its value, and the burnout countdown in place of the label. */
    public static void gauge(class_332 ctx, class_310 mc, double now, int sw, int sh) {
        // ceShown closes 20% of the gap on each call: ce 100 and shown 50 give 60.
        ClientState.ceShown += (ClientState.ce - ClientState.ceShown) * 0.2f;
        int[] pos = HudLayout.right(mc, sw, sh);
        int w = 114;
        int x = pos[0];
        int y = pos[1];
        int barY = y + 10;
        int barH = 7;
        boolean inf = ClientState.ceInfinite;
        // With infinite energy the bar is always full; otherwise the fill is clamped to the range
        // 0 to 1.
        float fill = inf ? 1.0f : class_3532.method_15363(ClientState.ceShown / ClientState.ceMax, 0.0f, 1.0f);
        int color = inf ? 0xFF000000 | Fx.rainbow(now * 0.01) : 0xFF3DF0DC;
        PixelUi.meter(ctx, x, barY, w, barH, fill, color, 0xFF0E1A1C, 0.25f, 0.5f, 0.75f);
        // Width of the filled part inside the meter's one-pixel border.
        int filled = Math.round((w - 2) * fill);
        if (filled > 2) {
            // moving highlight stripes across the filled part
            int offset = (int) (now / 2.0) % 40;
            int light = PixelUi.lighten(color, 0.55f);
            for (int sx = offset; sx < filled; sx += 40) {
                // Draws stripes one pixel wide and 40 pixels apart, inset 2 pixels top and bottom.
                ctx.method_25294(x + 1 + sx, barY + 2, x + 2 + sx, barY + barH - 2, light);
            }
        }
        class_327 font = mc.field_1772;
        String num = inf ? "\u221e" : String.valueOf((int) ClientState.ce);
        // Right-aligns the value at the bar's right end; ce is truncated to an int.
        ctx.method_25303(font, num, x + w - font.method_1727(num), y,
                inf ? Fx.rainbow(now * 0.02) : 0x3DF0DC);
        if (ClientState.burnout > 0) {
            // The darkening amount swings between 0 and 0.3 following a sine of now, which makes
            // the text pulse.
            int pulse = PixelUi.darken(0xFFFF3B3B, 0.3f * (1.0f - (0.5f + 0.5f * (float) Math.sin(now * 0.3))));
            // The seconds are burnout/20 + 1, so 45 gives 3 and 0 to 19 give 1.
            PixelText.draw(ctx, font,
                    class_2561.method_43471("hud.quatero.burnout").method_27693(" ")
                            .method_10852(class_2561.method_43469("hud.quatero.burnout.secs",
                                    new Object[]{Integer.valueOf(ClientState.burnout / 20 + 1)})),
                    x, y, 1, pulse, 0xFF000000);
        } else {
            ctx.method_27535(font, class_2561.method_43471("hud.quatero.ce"), x, y, 0xFF8FD8D2);
        }
        // The claimed area runs from y to barY + barH, that is 17 pixels, covering both the label
        // and the bar.
        HudLayout.claim("right", x, y, x + w, y + 17, true);
    }
}
