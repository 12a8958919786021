/*
 * Draws the Quatero technique's client HUD in two passes that share one clock and one domain
 * snapshot. under() draws the domain effects and sign lettering, and over() draws the home panel,
 * the round timer, the Glass HUD and the full-screen washes. Both read ClientState,
 * QuateroClientState and the current DomainView, which is null when no domain is active. Every
 * animation compares `now` with a stored event time (entry, reach start, miss, jackpot, cut-in and
 * so on) and eases over a fixed tick window, so each element's state comes from elapsed ticks.
 * Panels register their rectangles through HudLayout.claim so other HUD parts can lay out around
 * them.
 */
package net.quatero.technique.quatero.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.QuateroClient;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.Hud;
import net.quatero.client.render.PostFx;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.survival.client.MissionHud;
import net.quatero.technique.quatero.QuateroTechnique;
import net.quatero.technique.quatero.Spin;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/** Client HUD for the Quatero technique: the home panel, the round timer, the domain effects drawn
 *  under the rest of the HUD and the full-screen washes drawn over it. */
@Environment(EnvType.CLIENT)
public final class GambleHud {
    private GambleHud() {}

    /** Vertical anchors as fractions of the screen height. */
    static final float TOP = 0.20f, TOP2 = 0.15f, LOW = 0.76f;

    /**
     * Reads the config field on every call, so a changed UI scale applies on the next frame. Most
     * sizes multiply by it.
     */
    static float k() { return Quatero.CONFIG.quateroUiScale; }

    /**
     * Identifiers are built once, when the class loads, through Hud.ui.
     */
    public static final class_2960 PANEL = Hud.ui("panel");
    public static final class_2960 MINI_REEL = Hud.ui("mini_reel");
    public static final class_2960 RULES = Hud.ui("rules_sheet");
    public static final class_2960 BUTTON_PROMPT = Hud.ui("button_prompt");
    public static final class_2960 CUTIN = Hud.ui("cutin_amanogawa");
    public static final class_2960 HAZURE = Hud.ui("stamp_hazure");
    public static final class_2960 RYOUIKI = Hud.ui("ryouiki_tenkai");
    public static final class_2960 ROUND = Hud.ui("round");
    /**
     * Indexed by Spin.Color ordinal in machinePanel, so the array order must follow that enum's
     * declaration order and have one entry per constant.
     */
    public static final class_2960[] HOLD = {Hud.ui("hold_green"), Hud.ui("hold_red"),
            Hud.ui("hold_gold"), Hud.ui("hold_rainbow")};
    /**
     * Indexed by Spin.Reach ordinal in domain(), so it needs the same ordering as that enum.
     */
    public static final class_2960[] REACH_TITLE = {Hud.ui("reach_transit"), Hud.ui("reach_seat"),
            Hud.ui("reach_potty"), Hud.ui("reach_friday")};

    /**
     * Domain effects are drawn only while a DomainView exists. Sign lettering is skipped only when
     * a cinematic and a domain are both active.
     */
    static void under(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        double now = ClientState.time(td);
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        DomainView d = DomainView.current();
        if (d != null) domain(ctx, mc, d, now, sw, sh);
        if (!ClientState.cine || d == null) signText(ctx, mc, now, sw, sh);
    }

    /**
     * The DomainView is fetched again here and may be null. machinePanel accepts null and then
     * draws no badges.
     */
    static void over(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        double now = ClientState.time(td);
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        DomainView d = DomainView.current();
        // The home panel only shows while the Quatero technique is equipped.
        if (ClientState.technique != null && !ClientState.cine
                && QuateroTechnique.ID.equals(ClientState.technique))
            machinePanel(ctx, mc, d, now, sw, sh);
        // The round timer is suppressed during cinematics, but Glass and the domain washes below
        // still draw.
        if (!ClientState.cine) roundTimer(ctx, mc, now, sw, sh);
        Glass.renderHud(ctx, td);
        // Drawn last in this pass so that fades and the rules sheet cover everything drawn before
        // them.
        if (d != null) overlays(ctx, d, now, sw, sh);
    }

    // ---- Home panel (mode + spins + notice badges) -----------------------------------------------
    public static void machinePanel(class_332 ctx, class_310 mc, DomainView d, double now, int sw, int sh) {
        class_327 font = mc.field_1772;
        // As a switch expression over Spin.Machine it must name every constant. JITAN and SENPUKU
        // share a label that includes the remaining jitan count.
        String mode = switch (QuateroClientState.machine) {
            case NORMAL -> "通常";
            case KAKUHEN -> "確変";
            case JITAN, SENPUKU -> "時短 残" + QuateroClientState.jitan + "回";
        };
        // KAKUHEN cycles through the rainbow with phase now*0.015, NORMAL is white, and both jitan
        // modes are light blue.
        int modeColor = QuateroClientState.machine == Spin.Machine.KAKUHEN ? Fx.rainbow(now * 0.015)
                : QuateroClientState.machine == Spin.Machine.NORMAL ? 0xFFFFFFFF : 0xFF7FD4FF;
        // Secondary line: spin count against the ceiling of 30.
        String sub = QuateroClientState.spins + "回転 / 天井30";
        // The notice count only decides whether a 12 px badge row is added to the height.
        int noticeN = d == null ? 0 : d.notices.size();
        int pad = 4;
        // The width is padding, mode text, a 6 px gap, the spin text and padding, capped at the
        // left column width. Badges that would overflow are cut off by the loop's break.
        int w = Math.min(HudLayout.leftWidth(mc, sw),
                pad + font.method_1727(mode) + 6 + font.method_1727(sub) + pad);
        // Without notices: 4+9+0+4-1 = 16 px tall. With notices: 28 px.
        int h = pad + 9 + (noticeN > 0 ? 12 : 0) + pad - 1;
        // Bottom-left corner, above the left HUD column.
        int x = 4, y = HudLayout.leftBottom(sh) - h;
        // The panel top goes to the chat layout and the rectangle is claimed before drawing, so
        // neighbouring elements see this frame's bounds.
        ChatLayout.reserveLeft(y);
        HudLayout.claim("left.quatero", x, y, x + w, y + h, true);
        PixelUi.box(ctx, x, y, x + w, y + h,
                0xE8121722, 0xFF3A4458, 0xFF05070A);
        // A short accent stripe along the panel's top-left edge.
        ctx.method_25294(x + 2, y + 1, x + 14, y + 2, 0xFF3DF0DC);
        // OR-ing in 0xFF000000 forces full alpha onto whichever mode colour was chosen.
        PixelText.draw(ctx, font, mode, x + pad, y + pad, 1, 0xFF000000 | modeColor, 0);
        ctx.method_25303(font, sub, x + pad + font.method_1727(mode) + 6, y + pad, 0xFFC3CBD6);
        if (d != null) { // notice badges sit in the panel's second row
            int bx = x + pad, by = y + pad + 10;
            for (var n : d.notices) {
                // Stops once fewer than 12 px remain before the panel's right edge.
                if (bx > x + w - 12) break;
                // Pseudo notices draw a glyph that depends on ok() and advance 9 px. Every other
                // kind draws a hold icon and advances 12 px.
                if (n.kind() == Spin.Notice.PSEUDO) {
                    ctx.method_25303(font, n.ok() ? "×" : "…", bx + 1, by + 1, n.ok() ? 0xFFFFD23A : 0xFF8E99A8);
                    bx += 9;
                } else {
                    // pops in with an overshoot over the first 6 ticks
                    float reveal = (float) Easing.outBack(Easing.prog(now, n.time(), n.time() + 6), 2.5);
                    Hud.img(ctx, HOLD[n.color().ordinal()], bx + 5, by + 5, 10 * reveal, 1f, 1f, 0f);
                    // Shutter notices also get a green underline beneath the icon.
                    if (n.kind() == Spin.Notice.SHUTTER)
                        ctx.method_25294(bx + 2, by + 10, bx + 8, by + 11, 0xFF1E9E5A);
                    bx += 12;
                }
            }
        }
    }

    // ---- Round timer -----------------------------------------------------------------------------
    public static void roundTimer(class_332 ctx, class_310 mc, double now, int sw, int sh) {
        // Round record for the local player. It may be null while the round counter is still
        // positive; then flare stays 0.
        QuateroClientState.Round rr = QuateroClientState.ROUNDS.get(mc.field_1724.method_5628());
        // Drawing needs QuateroClientState.round to be positive; it is the remaining time in
        // ticks.
        if (rr == null && QuateroClientState.round <= 0) return;
        int left = QuateroClientState.round;
        if (left <= 0) return;
        class_327 font = mc.field_1772;
        // Rainbow letterbox bars in first person; they flare deeper after each surge.
        if (mc.field_1690.method_31044().method_31034()) {
            // flare is 1 at the last surge and falls to 0 thirty ticks later.
            double flare = rr == null ? 0 : 1.0 - Easing.prog(now, rr.lastSurge, rr.lastSurge + 30);
            // Alpha swings 10..70 with the sine, plus up to 120 from flare. Its peak of 190 fits
            // the alpha byte.
            int breathe = (int) (40 + 30 * Math.sin(now * 0.15) + 120 * flare);
            // The alpha is shifted into the top byte and combined with the rainbow colour. The
            // bottom bar uses the hue half a cycle later.
            int c1 = (breathe << 24) | Fx.rainbow(now * 0.01);
            int c2 = (breathe << 24) | Fx.rainbow(now * 0.01 + 0.5);
            // Bar height is 6% of the screen, rising to 12% at a surge: at sh=480 that is 28 px,
            // up to 57 px.
            int bar = (int) (sh * (0.06 + 0.06 * flare));
            ctx.method_25296(0, 0, sw, bar, c1, c1 & 0x00FFFFFF);
            ctx.method_25296(0, sh - bar, sw, sh, c2 & 0x00FFFFFF, c2);
        }
        // Ticks are converted at 20 per second: left=2450 gives s=122, shown as "2:02".
        int s = left / 20;
        String txt = String.format("%d:%02d", s / 60, s % 60);
        // Centred 48 px from the right edge, 4 px below the mission HUD's top-right block.
        float cx = sw - 48;
        int ctop = MissionHud.topRightBottom(mc) + 4;
        PixelText.centered(ctx, font, "ROUND " + QuateroClientState.roundNo, cx, ctop + 4, 1, 0xFFFFD23A, 0xFF000000);
        Hud.text(ctx, font, txt, cx, ctop + 10, 2f, 0xFF000000 | Fx.rainbow(now * 0.01));
        Hud.text(ctx, font, "♪ あちらをタてれば", cx, ctop + 28, 1f, 0xFFFFFFFF);
        // Half the widest line plus 1. The timer is drawn at scale 2, so its width is doubled. The
        // claimed box is 37 px tall, from the round label to the song line.
        int tw = Math.max(font.method_1727("♪ あちらをタてれば"), font.method_1727(txt) * 2) / 2 + 1;
        HudLayout.claim("round", Math.round(cx) - tw, ctop,
                Math.round(cx) + tw, ctop + 37, true);
    }

    // ---- 領域展開 lettering after a nearby sign completes ----------------------------------------
    public static void signText(class_332 ctx, class_310 mc, double now, int sw, int sh) {
        for (Map.Entry<Integer, QuateroClientState.Sign> en : QuateroClientState.SIGNS.entrySet()) {
            QuateroClientState.Sign ss = en.getValue();
            // A negative done or cancel means unset, so only completed, uncancelled signs show
            // lettering.
            if (ss.done < 0 || ss.cancel >= 0) continue;
            class_1297 sign = mc.field_1687.method_8469(en.getKey());
            // Signs that are not loaded or are more than 40 units from the player are skipped.
            if (sign == null || sign.method_5739(mc.field_1724) > 40) continue;
            double after = now - ss.done;
            if (after > 34) continue;
            // The 34-tick window is normalised to 0..1. Easing.life sets the alpha envelope, and
            // pop eases the scale from 1.15 down to 1.0.
            float a = (float) Easing.life(after / 34.0, 0.05, 0.7);
            float pop = (float) (1.15 - 0.15 * Easing.outCubic(after / 34.0));
            Hud.img(ctx, RYOUIKI, sw / 2f, sh * TOP2, sw * 0.42f * k() * pop, 4f, a, 0f);
        }
    }

    // ---- Domain effects: entry logo, reach drama, notices, results ------------------------------
    public static void domain(class_332 ctx, class_310 mc, DomainView d, double now, int sw, int sh) {
        class_327 font = mc.field_1772;
        if (!ClientState.cine) miniReels(ctx, d, now, sw);
        { // entry logo
            // The slam clock is dt-16, so the logo begins 16 ticks after entry. It is drawn only
            // while dt is under 64.
            double dt = now - d.enter;
            if (dt < 64) Hud.slam(ctx, Hud.logo("zasatsu"), dt - 16, 46, sw / 2f, sh * TOP, sw * 0.5f * k(), 8f / 2.5f);
        }

        // ── reach: the title slides in large, then shrinks into the top-right corner ──────────────
        if (d.reach != null && d.reachStart >= 0 && (d.phase == DomainView.Phase.REACH
                || d.phase == DomainView.Phase.MISS || d.phase == DomainView.Phase.JACKPOT)) {
            double since = now - d.reachStart;
            Hud.slam(ctx, Hud.logo("riichi"), since, 30, sw / 2f, sh * TOP, sw * 0.45f * k(), 2.67f);
            // Two clocks are used: since (ticks after reachStart) drives the slam and slide-in,
            // and reachT drives the move to the corner between 44 and 56.
            double life = d.reachT(now);
            double ink = Easing.outCubic(Easing.prog(since, 18, 26)); // slide in
            double hold = Easing.inOutSine(Easing.prog(life, 44, 56)); // move to the corner
            // The title's alpha is ink*(1-shrunk), so it is invisible once the phase is MISS or
            // JACKPOT, though the other reach elements keep drawing.
            double shrunk = d.phase == DomainView.Phase.REACH ? 0 : 1; // hidden once resolved
            // The width interpolates from min(46% of sw, 280) to min(24%, 150), times k. At sw=854
            // and k=1 it goes from 280 to 150.
            float pw = (float) class_3532.method_16436(hold, Math.min(sw * 0.46f, 280) * k(), Math.min(sw * 0.24f, 150) * k());
            // Before the slide-in finishes, x is offset a full screen width right of centre.
            // Afterwards it moves to the right edge, minus half the width and 8 px.
            float px = (float) class_3532.method_16436(hold, sw / 2f + (1 - ink) * sw, sw - pw / 2f - 8);
            float py = (float) class_3532.method_16436(hold, sh * 0.28f, 62);
            Hud.img(ctx, REACH_TITLE[d.reach.ordinal()], px, py,
                    pw, 4f, (float) (ink * (1 - shrunk)), 0f);
            // A FRIDAY reach adds a second logo 22 ticks later, at 80% of the width.
            if (d.reach == Spin.Reach.FRIDAY)
                Hud.slam(ctx, Hud.logo("gekiatsu"), since - 22, 40, sw * 0.8f, sh * TOP, sw * 0.22f * k(), 12f / 5f);
            String caption = Scenes.caption(d, now);
            // The 36-tick window matches the cut-in animation below.
            boolean showingCutin = d.cutinTime >= 0 && now - d.cutinTime < 36;
            if (caption != null && !(showingCutin && ClientState.cine)) // no caption over a cinematic cut-in
                Hud.caption(ctx, caption, now, sw, sh, k());
            // stomach gauge
            double belly = Scenes.stomach(d, now);
            // A negative value from Scenes.stomach means the gauge is hidden.
            if (belly >= 0) {
                // The gauge is 8 px wide and 90*k tall, centred vertically and 30 px from the
                // right edge. It fills upward by the belly fraction.
                int gx = sw - 30, gy = sh / 2 - Math.round(90 * k()) / 2, gw = 8, gh = Math.round(90 * k());
                ctx.method_25294(gx - 1, gy - 1, gx + gw + 1, gy + gh + 1, 0xFF1A1C1E);
                // Above 0.85 the fill alternates between red and yellow every 3 ticks, from
                // (int)now/3 % 2.
                ctx.method_25294(gx, gy + gh - (int) (gh * belly), gx + gw, gy + gh,
                        belly > 0.85 ? ((int) now / 3 % 2 == 0 ? 0xFFFF2D3F : 0xFFFFC81E) : 0xFFFF8A2A);
                Hud.text(ctx, font, "便意", gx + gw / 2f, gy + gh + 4, 1f, 0xFFFFFFFF);
            }
            // button prompt, pulsing until pressed
            if (d.buttonPromptTime >= 0 && d.buttonPressTime < 0) {
                // The breathing scale swings by ±6%, and the prompt grows in over its first 8
                // ticks.
                double bl = now - d.buttonPromptTime;
                float breathe = 1f + 0.06f * (float) Math.sin(bl * 1.2);
                float bx = sw * 0.16f, by = sh * 0.3f;
                Hud.img(ctx, BUTTON_PROMPT, bx, by,
                        sw * 0.26f * k() * breathe * (float) Easing.outBack(Easing.prog(bl, 0, 8), 2), 3f, 1f, 0f);
                // The key label comes from the BALL binding and is shown only to the owner,
                // outside cinematics.
                if (d.isOwner && !ClientState.cine)
                    Hud.text(ctx, font, "[" + QuateroClient.BALL.method_16007().getString() + "] を押せ!!",
                            bx, by + sw * 0.05f * k() + 2, 1f, 0xFFFFF1A8);
            }
            if (d.revivalTime >= 0)
                Hud.slam(ctx, Hud.logo("gyakuten"), now - d.revivalTime, 40, sw / 2f, sh * TOP2, sw * 0.36f * k(), 12f / 5f);
            if (d.cutinTime >= 0) { // cut-in slides in from the right, holds, then exits left
                double t = now - d.cutinTime;
                if (t < 36) {
                    // From 0 to 8 ticks it moves from 1.4·sw to the centre. It holds until tick
                    // 28, then leaves to -0.6·sw by tick 36.
                    double x = t < 8 ? class_3532.method_16436(Easing.outCubic(t / 8), sw * 1.4, sw * 0.5)
                            : t > 28 ? class_3532.method_16436(Easing.inCubic((t - 28) / 8), sw * 0.5, -sw * 0.6) : sw * 0.5;
                    Hud.img(ctx, CUTIN, (float) x, sh * LOW, sw * 0.9f * k(), 2f, 1f, -0.12f);
                }
            }
        }

        // notice callouts for rainbow and gold holds
        for (var n : d.notices) {
            // Callouts cover the first 20 ticks of each non-pseudo notice. Gold text stops after
            // 14 ticks.
            double dt = now - n.time();
            if (dt > 20 || n.kind() == Spin.Notice.PSEUDO) continue;
            if (n.color() == Spin.Color.RAINBOW)
                Hud.slam(ctx, Hud.logo("kakutei"), dt, 40, sw / 2f, sh * TOP, sw * 0.35f * k(), 12f / 5f);
            if (n.color() == Spin.Color.GOLD && dt < 14)
                Hud.text(ctx, font, "大チャンス!!", sw / 2f, sh * TOP2, 2f, 0xFFFFD23A);
        }
        if (d.pseudoCount > 0) { // newest successful pseudo only
            DomainView.Notice newest = null;
            // The last matching entry in list order is taken as the newest.
            for (var n : d.notices) if (n.kind() == Spin.Notice.PSEUDO && n.ok()) newest = n;
            // Shown unless a reach started after this pseudo and is still in progress. Logo index
            // is min(4, count+1): count 1 gives pseudo_2, and count 5 gives pseudo_4.
            if (newest != null && (d.reachStart < newest.time() || d.phase != DomainView.Phase.REACH))
                Hud.slam(ctx, Hud.logo("pseudo_" + Math.min(4, d.pseudoCount + 1)), now - newest.time() - 3, 36, sw / 2f, sh * TOP, sw * 0.30f * k(), 2f);
        }

        // ── result phases ───────────────────────────────────────────────────────────────────────
        if (d.phase == DomainView.Phase.MISS)
            Hud.slam(ctx, HAZURE, now - d.missTime, 40, sw / 2f, sh * TOP, sw * 0.26f * k(), 8f / 4f);

        // The jackpot logo stays through COLLAPSE, so it remains visible while the screen fades.
        if (d.jackpotTime >= 0 && (d.phase == DomainView.Phase.JACKPOT || d.phase == DomainView.Phase.COLLAPSE)) {
            double t = now - d.jackpotTime;
            float aw = sw * 0.7f * k();
            Hud.slam(ctx, Hud.logo("ooatari"), t, 90, sw / 2f, sh * TOP, aw, 2.67f);
            if (d.stateTime >= 0) { // the new machine state; 時短 also shows its spin count
                double st = now - d.stateTime;
                Hud.slam(ctx, d.newState == Spin.Machine.KAKUHEN
                                ? Hud.logo("kakuhen") : Hud.logo("jitan"), st, 50,
                        sw / 2f, sh * LOW,
                        (d.newState == Spin.Machine.KAKUHEN ? sw * 0.5f : sw * 0.34f) * k(),
                        d.newState == Spin.Machine.KAKUHEN ? 3.2f : 2.4f);
                // For jitan, the spin count is shown between ticks 8 and 50 after the state
                // change, to the right of the logo.
                if (d.newState != Spin.Machine.KAKUHEN && st > 8 && st < 50)
                    Hud.text(ctx, font, d.newJitan + "回", sw / 2f + sw * 0.2f * k() + 8, sh * LOW - 8, 2f, 0xFF7FD4FF);
            }
            // White speed lines fade over 40 ticks: strength 0.5 at the jackpot, 0.25 at t=20.
            if (t < 40) Hud.speedLines(ctx, sw, sh, 1f, 1f, 1f, 1f, (float) (0.5 * (1 - t / 40)));
        }

        // Seat reach: dark speed lines creep in late in the reach while it is unresolved.
        if (d.reach == Spin.Reach.SEAT && d.phase == DomainView.Phase.REACH
                && d.resolveTime < 0) {
            // Zero until reachT reaches 125, then ramps linearly to 0.4 at 140.
            float sus = (float) (Easing.prog(d.reachT(now), 125, 140) * 0.4);
            if (sus > 0) Hud.speedLines(ctx, sw, sh, 1.55f, 0.16f, 0.17f, 0.22f, sus);
        }
    }

    /** Three small reels at the top centre, drawn from the 512x768 card textures. */
    public static void miniReels(class_332 ctx, DomainView d, double now, int sw) {
        // The panel is 132 px wide, and z=132/512≈0.258 converts 512-space offsets. Height 160·z
        // rounds to 41 px.
        int w = 132;
        float z = w / 512f;
        int h = Math.round(160 * z), x = sw / 2 - w / 2, y = 3;
        int[] mx = {70, 210, 350}; // reel offsets in 512-wide panel space
        int cw = Math.round(92 * z), cy = y + Math.round(12 * z), ch = Math.round(136 * z);
        // At this size cw=24 and ch=35, so each card is 36 px tall, slightly taller than the 35 px
        // window.
        int vis = Math.round(cw * 1.5f); // card aspect 512x768
        PixelUi.box(ctx, x, y, x + w, y + h,
                0xF0181C26, 0xFF4A5468, 0xFF06080C);
        for (int i = 0; i < 3; i++) {
            DomainView.Reel reel = d.reels[i];
            int cx = x + Math.round(mx[i] * z);
            // Fractional reel position. Its floor c picks the centre card, and the fraction sets
            // the scroll offset.
            double pos = reel.pos(class_310.method_1551().method_1488());
            long c = (long) Math.floor(pos);
            // The three cards are drawn between this call and method_44380, both tied to the reel
            // window rectangle.
            ctx.method_44379(cx, cy, cx + cw, cy + ch);
            // Cards c-1, c and c+1 are each shifted by (n-pos)·vis. At pos=5.5, card 5 sits 18 px
            // lower than at pos=5.0.
            for (long n = c - 1; n <= c + 1; n++)
                ctx.method_25293(Reels.card(DomainView.Reel.numberAt(n)),
                        cx, (int) (cy + (ch - vis) / 2f - (n - pos) * vis), cw, vis, 0f, 0f, 512, 768, 512, 768);
            ctx.method_44380();
            PixelUi.outline(ctx, cx - 1, cy - 1,
                    cx + cw + 1, cy + ch + 1, 0xFF000000);
        }
    }

    // ---- Full-screen washes ----------------------------------------------------------------------
    public static void overlays(class_332 ctx, DomainView d, double now, int sw, int sh) {
        // domain entry: black fade-out plus an expanding blob
        double t = now - d.enter;
        // Entry wash over the first 16 ticks: full black until tick 10, fading to clear by tick
        // 16.
        if (t < 16) {
            double a = 1 - Easing.prog(t, 10, 16);
            ctx.method_25294(0, 0, sw, sh, (int) (255 * a) << 24);
            // The blob's half-size grows to 1.4 times the screen diagonal. At 854x480 that is
            // about 1372 px.
            float f = (float) (Easing.outCubic(t / 13) * Math.hypot(sw, sh) * 1.4);
            Hud.tinted(ctx, Draw.BLOB, (int) (sw / 2f - f), (int) (sh / 2f - f),
                    (int) (f * 2), (int) (f * 2), 1f, 1f, 1f, (float) a);
        }

        // Rules sheet for non-owners: flies in, holds, then shatters with a flash and scan lines.
        if (!d.isOwner && d.rulesTime >= 0) {
            // Timeline: fly-in over 0–9 ticks, slow drift over 9–26, shatter over 26–36. Nothing
            // is drawn after tick 40.
            double rt = now - d.rulesTime;
            if (rt < 40) {
                double fly = Easing.outCubic(Easing.prog(rt, 0, 9));
                double decel = Easing.prog(rt, 9, 26);
                double shatter = Easing.inCubic(Easing.prog(rt, 26, 36));
                // The scale peaks at 1.0 times max(0.75, k), so the sheet never shrinks below 75%
                // of full size when the UI scale is small. It falls to 0 as the sheet shatters.
                float scale = (float) ((0.08 + 0.87 * fly + 0.05 * decel) * (1 - shatter) * Math.max(0.75f, k()));
                // Fades in over 3 ticks and out over ticks 34–38.
                float alpha = (float) (Easing.prog(rt, 0, 3) * (1 - Easing.prog(rt, 34, 38)));
                Hud.img(ctx, RULES, sw / 2f, sh / 2f, sw * scale, 1920f / 1080f,
                        alpha, (float) (shatter * 0.6));
                // The flash is requested only while rt is in [36, 37), just after the shatter
                // completes.
                if (rt >= 36 && rt < 37) {
                    PostFx.flash(0xE9FFFB, 0.5f, 8);
                }
                for (int i = 0; i < 6; i++) {
                    // Six scan lines take their y from a sine of rt and the line index. Their
                    // alpha is up to 120, scaled by the sheet's alpha.
                    int py = (int) ((Math.sin(rt * 7 + i * 13) * 0.5 + 0.5) * sh);
                    ctx.method_25294(0, py, sw, py + 2, ((int) (alpha * 120) << 24) | 0x3DF0DC);
                }
            }
        }

        // Rules sheet opened manually (non-owner)
        if (Hud.rulesOpen && !d.isOwner)
            Hud.img(ctx, RULES, sw / 2f, sh / 2f, sw * 0.9f, 1920f / 1080f, 0.97f, 0f);

        // collapse without jackpot: fade to black
        if (d.phase == DomainView.Phase.COLLAPSE && !d.collapseJackpot)
            ctx.method_25294(0, 0, sw, sh, (int) (255 * Easing.prog(now, d.collapseTime + 4, d.collapseTime + 20)) << 24);
        // collapse after a jackpot: fade to white
        if (d.phase == DomainView.Phase.COLLAPSE && d.collapseJackpot)
            ctx.method_25294(0, 0, sw, sh, (int) (255 * Easing.prog(now, d.collapseTime + 12, d.collapseTime + 20)) << 24 | 0xFFFFFF);
    }
}
