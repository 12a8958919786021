/*
 * Draws the client-side HUD for the projection technique: a bottom-left status block (owner),
 * full-screen cues and overlays (top), and a saturation cap applied before post-processing
 * (beforePost). Each path reads shared values from ProjectionClientState, ClientState and the
 * module config. owner also calls turnArc and timesheet, and top calls filmEdges, rings, lanes,
 * frozen and beat. The static fields lastArrive, lastDir and sheetAt gate turnArc and timesheet by
 * time. Colors are ARGB ints with alpha in the top byte.
 */
package net.quatero.technique.naoya.client;

import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Theme;
import net.quatero.client.ui.Ui;
import net.quatero.technique.naoya.NaoyaModule;
import net.quatero.technique.naoya.ProjectionConfig;
import net.quatero.technique.naoya.ProjectionTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
@Environment(EnvType.CLIENT)
final class ProjectionHud {
    private ProjectionHud() {}

    /**
     * Read on every call, so the HUD always uses the current NaoyaModule.CONFIG values.
     */
    static ProjectionConfig cfg() { return NaoyaModule.CONFIG; }

    /**
     * ARGB constants; every one except DIM is fully opaque, and DIM is CEL at 0x66 alpha.
     */
    static final int GOLD = 0xFFE3C463;
    static final int CEL  = 0xFFF5F1E4;
    static final int INK  = 0xFF17161B;
    static final int RED  = 0xFFC8323A;
    static final int WARN = 0xFFFF3B4A;
    static final int DIM  = 0x66F5F1E4;

    /**
     * turnArc draws only once lastDir is set and t - lastArrive is within cfg().chainBreak.
     */
    static double lastArrive = -100;
    static class_243 lastDir;

    /** Bottom-left: title, stage pips, status rows and cooldown bars. */
    static void owner(class_332 ctx, float td) {
        var mc = class_310.method_1551();
        // Hidden with no player, when another technique is selected, during cine, or at the
        // MINIMAL UI level.
        if (mc.field_1724 == null || !ProjectionTechnique.ID.equals(ClientState.technique)
                || ClientState.cine || Ui.level() == Ui.Level.MINIMAL) return;
        class_327 font = mc.field_1772;
        Theme theme = Theme.of(ClientState.technique);
        int sh = ctx.method_51443();
        int x = 4;
        // The block is anchored 16 px above HudLayout's left-bottom line, and its rows stack
        // upward from y.
        int y = HudLayout.leftBottom(sh) - 16;

        boolean burnt = ProjectionClientState.burnt();
        // Burnout ticks are shown as burnout / 20 + 1 with integer division, so 45 ticks shows 3
        // and 0 ticks shows 1.
        String title = burnt
                ? class_2561.method_43469("hud.quatero.volcano.burnt", ClientState.burnout / 20 + 1).getString()
                : class_2561.method_43471("hud.quatero.projection.title").getString();
        // ORing with 0xFF000000 forces the theme color to full alpha.
        ctx.method_25303(font, title, x, y, burnt ? WARN : 0xFF000000 | theme.text());
        int pipX = x + font.method_1727(title) + 5;
        int stage = ProjectionClientState.stage;
        // Five 5x6 pips at a 7 px pitch; the first `stage` are gold, so any stage of 5 or more
        // fills them all.
        for (int i = 0; i < 5; i++) {
            int px = pipX + i * 7;
            PixelUi.box(ctx, px, y + 1, px + 5, y + 7, i < stage ? GOLD : 0x40F5F1E4, 0, 0);
        }
        // The subsonic label sits 3 px past the fifth pip, at pipX + 35 + 3.
        if (stage >= 5) {
            ctx.method_25303(font, class_2561.method_43471("hud.quatero.projection.subsonic_on").getString(),
                    pipX + 7 * 5 + 3, y, CEL);
        }

        // Rows start 11 px above the title, and each drawn row moves row up by 9 or 10 px.
        int row = y - 11;
        if (ProjectionClientState.tracing()) {
            // trace progress as a segmented bar
            int f = ProjectionClientState.traceProgress * 24 / 255;
            for (int i = 0; i < 24; i++) {
                // Segments are 2 px wide at a 3 px pitch, so the bar spans 72 px.
                ctx.method_25294(x + i * 3, row + 4, x + i * 3 + 2, row + 7, i < f ? GOLD : DIM);
            }
            row -= 9;
        }
        if (ProjectionClientState.selfFrozen()) {
            // Ticks divided by 20, printed to one decimal with Locale.ROOT so the separator is
            // always a dot.
            String mine = class_2561.method_43469("hud.quatero.projection.stop",
                    String.format(Locale.ROOT, "%.1f", ProjectionClientState.selfFreezeLeft / 20f)).getString();
            PixelUi.outline(ctx, x - 1, row - 1, x + 15, row + 9, RED);
            ctx.method_25303(font, "NG", x + 2, row, RED);
            ctx.method_25303(font, mine, x + 19, row, RED);
            row -= 10;
        }
        // The drawing line shows while PREVIEWS holds an entry keyed by the local player's id.
        if (ProjectionClientState.PREVIEWS.containsKey(mc.field_1724.method_5628())) {
            ctx.method_25303(font, class_2561.method_43471("hud.quatero.projection.drawing").getString(),
                    x, row, CEL);
            row -= 10;
        }
        if (ProjectionClientState.storyboarding()) {
            ctx.method_25303(font,
                    class_2561.method_43469("hud.quatero.projection.story",
                            ProjectionClientState.storyKeys, cfg().storyboardMax).getString(), x, row, GOLD);
            row -= 10;
        }
        // wait returns row unchanged when no cooldown is running, so only active cooldowns take
        // space.
        row = wait(ctx, font, x, row, "hud.quatero.projection.screen",
                ProjectionClientState.screenWait, cfg().screenCooldown, theme);
        row = wait(ctx, font, x, row, "hud.quatero.projection.flurry",
                ProjectionClientState.flurryWait, cfg().flurryCooldown, theme);
        row = wait(ctx, font, x, row, "hud.quatero.projection.subsonic",
                ProjectionClientState.subsonicWait, cfg().subsonicCooldown, theme);
        row = wait(ctx, font, x, row, "hud.quatero.projection.storyboard",
                ProjectionClientState.storyWait, cfg().storyboardCooldown, theme);

        // reserve the block's area so chat and other left-side HUD keep clear of it
        int naoyaBottom = y + 16;
        // row was lowered 10 px past the topmost drawn row, so adding 10 gives the block's top
        // edge.
        int naoyaTop = row + 10;
        ChatLayout.reserveLeft(naoyaTop);
        // Claims a 100 px wide rectangle from the block's top down to 16 px below the title line.
        HudLayout.claim("left.naoya", x, naoyaTop, x + 100, naoyaBottom, true);

        // Drawn after the layout claim, so the arc and timesheets never affect the reserved area.
        turnArc(ctx, mc, td);
        timesheet(ctx, mc, td);
    }

    /**
     * Film-strip bands at the left and right screen edges while the own draft
     * plays; first person only, hidden once the draft is stopped.
     */
    static void filmEdges(class_332 ctx, class_310 mc, float td) {
        if (!mc.field_1690.method_31044().method_31034()) return;
        double t = ClientState.time(td);
        ProjectionClientState.Draft mine = ProjectionClientState.DRAFTS.get(mc.field_1724.method_5628());
        // Shown from start to start + ticks() + 3; a stopAt of 0 or more hides it.
        if (mine == null || t < mine.start || t > mine.start + mine.ticks() + 3
                || mine.stopAt >= 0) return;
        // Fades in and out over 2 time units at each end; for example 1 unit after start gives
        // 0.5.
        float a = (float) class_3532.method_15350(Math.min(t - mine.start,
                mine.start + mine.ticks() + 3 - t) / 2.0, 0, 1);
        // The alpha factor rises with stage: 0.35 at stage 0 and 0.65 at stage 3.
        a *= 0.35f + 0.1f * mine.stage; // stronger with each stage
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        int band = 14, step = 12;
        // sprocket holes crawl faster at higher stages
        int crawl = (int) ((t * (6 + 3 * mine.stage)) % step);
        for (int side = 0; side < 2; side++) {
            int bx = side == 0 ? 0 : sw - band;
            ctx.method_25294(bx, 0, bx + band, sh, PixelText.alpha(INK, a));
            // Starting one step above the crawl offset keeps holes entering from the top edge
            // without a gap.
            for (int cy = -step + crawl; cy < sh; cy += step) {
                ctx.method_25294(bx + 3, cy, bx + 6, cy + 6,
                        PixelText.alpha(CEL, a * 0.9f));
                ctx.method_25294(bx + band - 6, cy, bx + band - 3, cy + 6,
                        PixelText.alpha(CEL, a * 0.9f));
            }
        }
    }

    // ------------------------------------------------------------------
    // corner timesheets
    // ------------------------------------------------------------------

    static double sheetAt = -100;

    /** Numbered timesheet grids in the four corners, fading out over two seconds after sheetAt. */
    static void timesheet(class_332 ctx, class_310 mc, float td) {
        double t = ClientState.time(td) - sheetAt;
        // Shown only in the two units after sheetAt and at PostFx quality 2 or higher.
        if (t < 0 || t > 2.0 || PostFx.quality() < 2) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        class_327 font = mc.field_1772;
        // Alpha falls linearly from 0.85 at sheetAt to 0 two units later.
        float fa = (float) (1.0 - t / 2.0) * 0.85f;
        int w = 14, h = 9;
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of corner picks left or right and bit 1 picks top or bottom; each grid is 4x3
            // cells of 14x9 px.
            int bx = (corner & 1) == 0 ? 6 : sw - 6 - w * 4;
            int by = (corner & 2) == 0 ? 6 : sh - 6 - h * 3;
            for (int r = 0; r < 3; r++) for (int c = 0; c < 4; c++) {
                int cx = bx + c * w, cy = by + r * h;
                PixelUi.outline(ctx, cx, cy, cx + w, cy + h,
                        PixelText.alpha(RED, fa));
                // Numbers run from 1 + corner * 6, so corner 0 shows 1 to 12 and corner 1 shows 7
                // to 18. The text alpha is floored at 4/255 while the outline fades to zero.
                ctx.method_51433(font, String.valueOf(1 + r * 4 + c + corner * 6),
                        cx + 2, cy + 1, PixelText.alpha(RED, Math.max(4 / 255f, fa)), false);
            }
        }
    }

    /**
     * Draws one cooldown bar and returns the next row up. The fill is 1 - left / max; for example
     * left 30 of max 120 gives 0.75, and Math.max(1, max) avoids dividing by zero.
     */
    private static int wait(class_332 ctx, class_327 font, int x, int y, String key, int left, int max, Theme theme) {
        if (left <= 0) return y;
        Ui.bar(ctx, font, x, y + 3, 40, 2, 1f - (float) left / Math.max(1, max), 0xFF000000 | theme.accent(),
                class_2561.method_43471(key).getString(), 0xFF000000 | theme.text());
        return y - 10;
    }

    /** Dotted arc around the crosshair: gold while the view stays within turnLimit of lastDir, red otherwise. */
    static void turnArc(class_332 ctx, class_310 mc, float td) {
        // A turnLimit of 180 or more turns the arc off.
        int deg = ProjectionClientState.turnLimit;
        double t = ClientState.time(td);
        if (deg >= 180 || lastDir == null || t - lastArrive > cfg().chainBreak
                || mc.field_1690.field_1842) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        float yaw = mc.field_1773.method_19418().method_19330();
        // Heading comes from atan2(-x, z) of lastDir, the same convention used in sides and rings.
        // off is its difference from the camera yaw, wrapped by method_15393.
        float facing = (float) Math.toDegrees(Math.atan2(-lastDir.field_1352, lastDir.field_1350));
        float off = class_3532.method_15393(facing - yaw);
        // Gold while the view is within deg of the last direction, red beyond it.
        int color = Math.abs(off) <= deg ? GOLD : RED;
        int cx = sw / 2, cy = sh / 2, r = 13;
        // Dots every 6 degrees across ±deg, centered on off at a 13 px radius; deg 30 gives 11
        // dots.
        for (int a = -deg; a <= deg; a += 6) {
            double ang = Math.toRadians(off + a);
            int px = cx + (int) Math.round(Math.sin(ang) * r);
            // Screen y grows downward, so subtracting cos puts angle 0 straight above the
            // crosshair.
            int py = cy - (int) Math.round(Math.cos(ang) * r);
            ctx.method_25294(px, py, px + 1, py + 1, color);
        }
    }

    // ------------------------------------------------------------------
    // full-screen: beat track, stop overlay, lane/ring monitors
    // ------------------------------------------------------------------

    static void top(class_332 ctx, float td) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        if (ProjectionTechnique.ID.equals(ClientState.technique)) filmEdges(ctx, mc, td);
        double t = ClientState.time(td);
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        class_327 font = mc.field_1772;

        // directional cues, shown only while OmenView allows target cues:
        // an incoming palm strike, other players' drafts ending nearby,
        // rings and lanes aimed at the local player
        int me = mc.field_1724.method_5628();
        // fp gates every directional cue below, while frozen and beat draw regardless.
        boolean fp = OmenView.targetCue();
        // The palm cue lasts 8 time units and fades linearly, reaching 0.5 alpha after 4.
        if (fp && t - ProjectionClientState.palmAt < 8) {
            // If the entity with id palmFrom is not found, no cue is drawn.
            class_1297 src = mc.field_1687.method_8469(ProjectionClientState.palmFrom);
            if (src != null) {
                boolean[] side = sides(mc, src.method_19538());
                float fa = (float) (1 - (t - ProjectionClientState.palmAt) / 8);
                for (int s = 0; s < 2; s++) if (side[s]) {
                    int bx = s == 0 ? 4 : sw - 7;
                    ctx.method_25294(bx, sh / 2 - 14, bx + 3, sh / 2 + 14, PixelText.alpha(0xFFFFFFFF, fa));
                }
            }
        }
        for (Map.Entry<Integer, ProjectionClientState.Draft> e : ProjectionClientState.DRAFTS.entrySet()) {
            // Own drafts are skipped, and so is every draft when fp is false.
            if (!fp || e.getKey() == me) continue;
            ProjectionClientState.Draft d = e.getValue();
            // Only unfinished drafts whose end point is within 3 of the player count.
            if (d.done(t) || d.end().method_1022(mc.field_1724.method_19538()) > 3) continue;
            // near climbs toward 1 as the draft nears its end, floored at 0.2; with 6 units left
            // it is 0.5, giving a 4 px bar.
            float near = (float) class_3532.method_15350(1 - (d.start + d.ticks() - t) / 12.0, 0.2, 1);
            // The side is judged from the draft's first point, not its end.
            boolean[] side = sides(mc, d.pts.get(0));
            int bw = 2 + Math.round(4 * near);
            for (int s = 0; s < 2; s++) if (side[s]) {
                int bx = s == 0 ? 2 : sw - 2 - bw;
                ctx.method_25294(bx, sh / 2 - 22, bx + bw, sh / 2 + 22,
                        PixelText.alpha(GOLD, 0.5f + 0.5f * near));
            }
        }
        if (fp) {
            rings(ctx, mc, t, sw, sh, font);
            lanes(ctx, mc, t, sw, sh, font);
        }
        frozen(ctx, mc, t, sw, sh, font);
        beat(ctx, mc, t, sw, sh, font);
    }

    /**
     * Eight-cell beat track at the top of the screen with the result line below;
     * stays up for a while after a result arrives, then fades.
     */
    static void beat(class_332 ctx, class_310 mc, double t, int sw, int sh, class_327 font) {
        // Visible from beatStart until beatFail + 2, or for 20 units after a nonzero result
        // arrives.
        double el = t - ProjectionClientState.beatStart;
        double tail = ProjectionClientState.beatFail + 2;
        boolean withResult = ProjectionClientState.beatResult != 0
                && t - ProjectionClientState.beatResultAt < 20;
        if (el > tail && !withResult) return;
        if (el < 0) return;
        // Counts each frame in which the track is drawn.
        ProjectionClientState.beatFrames++;
        int cell = 20, h = 16, gap = 3, n = 8;
        // 8 cells of 20 px plus 7 gaps of 3 px gives 181 px, centered on the screen.
        int tw = n * cell + (n - 1) * gap;
        int x = sw / 2 - tw / 2, y = 26;
        // Past the tail, the result keeps full alpha until 12 units after beatResultAt and then
        // fades to 0 at 20.
        float fade = withResult && el > tail
                ? (float) class_3532.method_15350(1 - (t - ProjectionClientState.beatResultAt - 12) / 8.0, 0, 1) : 1f;
        PixelUi.panel(ctx, x - 4, y - 6, x + tw + 4, y + h + 6,
                PixelText.alpha(0xE017161B, fade));
        for (int px = x - 2; px < x + tw + 2; px += 6) {
            ctx.method_25294(px, y - 4, px + 3, y - 2, PixelText.alpha(0xCCF5F1E4, fade));
            ctx.method_25294(px, y + h + 2, px + 3, y + h + 4, PixelText.alpha(0xCCF5F1E4, fade));
        }
        // Whole beats elapsed; with el 3.7, cells 1 to 3 count as passed.
        int cur = (int) Math.floor(el);
        // The target beat is 6.
        double truth = 6f + ProjectionClientState.beatLag * 0f;
        for (int i = 0; i < n; i++) {
            int bx = x + i * (cell + gap);
            int num = i + 1;
            boolean passed = num <= cur;
            // The 0.001 margin absorbs float error; with beatHalf 1, beats 5 and 7 are tinted.
            boolean hit = Math.abs(num - truth) <= ProjectionClientState.beatHalf + 0.001;
            // beat 6 has its own color and outline; beats within beatHalf of it are tinted
            int col = num == 6
                    ? (passed ? GOLD : 0xFF8A7A3A)
                    : hit ? (passed ? 0xFFCFB86A : 0xFF4A4430)
                    : (passed ? CEL : 0xFF3A3A44);
            PixelUi.box(ctx, bx, y, bx + cell, y + h, PixelText.alpha(col, fade), 0, 0);
            if (num == 6) PixelUi.outline(ctx, bx - 1, y - 1, bx + cell + 1, y + h + 1,
                    PixelText.alpha(GOLD, fade));
            String lab = String.valueOf(num);
            ctx.method_51433(font, lab, bx + cell / 2 - font.method_1727(lab) / 2, y + 4,
                    PixelText.alpha(passed ? INK : 0xFF9A9AA8, Math.max(4 / 255f, fade)), false);
        }
        int status;
        // Result 1 is a counter, 2 a fail, 3 broke, and any other value shows the hint; every
        // branch sets status.
        String msg = switch (ProjectionClientState.beatResult) {
            case 1 -> { status = GOLD; yield class_2561.method_43471("hud.quatero.projection.counter").getString(); }
            case 2 -> { status = WARN; yield class_2561.method_43471("hud.quatero.projection.fail").getString(); }
            case 3 -> { status = WARN; yield class_2561.method_43471("hud.quatero.projection.broke").getString(); }
            default -> { status = CEL;
                    yield class_2561.method_43471("hud.quatero.projection.beat_hint").getString(); }
        };
        PixelText.centered(ctx, font, msg, sw / 2f, y + h + 14, 1,
                PixelText.alpha(status, fade), 0xFF000000);
    }

    /** Stop overlay with the remaining time while the local player is frozen. */
    static void frozen(class_332 ctx, class_310 mc, double t, int sw, int sh, class_327 font) {
        ProjectionClientState.Frozen f = ProjectionClientState.FROZEN.get(mc.field_1724.method_5628());
        // Only the local player's entry counts, and only while it is active at t.
        if (f == null || !f.active(t)) return;
        // The time left is f.total minus elapsed, clamped at 0 and divided by 20.
        double left = Math.max(0, f.total - (t - f.start)) / 20.0;
        // dark bars top and bottom with a crawling row of squares
        ctx.method_25294(0, 0, sw, 16, 0xD017161B);
        ctx.method_25294(0, sh - 16, sw, sh, 0xD017161B);
        // Squares sit on a 14 px pitch, shifted left by t * 3 mod 14 so the row crawls leftward.
        for (int px = (int) -(t * 3 % 14); px < sw; px += 14) {
            ctx.method_25294(px + 3, 4, px + 10, 11, 0xE0F5F1E4);
            ctx.method_25294(px + 3, sh - 12, px + 10, sh - 5, 0xE0F5F1E4);
        }
        PixelText.centered(ctx, font, class_2561.method_43469("hud.quatero.projection.stop",
                String.format(Locale.ROOT, "%.1f", left)).getString(), sw / 2f, 26, 2,
                f.self ? WARN : CEL, 0xFF000000);
        // A freeze marked self adds a second WARN line under the timer.
        if (f.self) PixelText.centered(ctx, font, class_2561.method_43471("hud.quatero.projection.ng").getString(),
                sw / 2f, 46, 1, WARN, 0xFF000000);
    }

    /** Compass marks for the unhit ring marks around the local player. */
    static void rings(class_332 ctx, class_310 mc, double t, int sw, int sh, class_327 font) {
        for (ProjectionClientState.Ring r : ProjectionClientState.RINGS.values()) {
            // Only rings targeting the local player that have not ended (end of 0 or less) and are
            // at most 20 units old.
            if (r.target != mc.field_1724.method_5628() || r.end > 0 || t - r.start > 20) continue;
            float yaw = mc.field_1773.method_19418().method_19330();
            // Marks sit on a circle a quarter of the smaller screen side in radius.
            int cx = sw / 2, cy = sh / 2, rad = Math.min(sw, sh) / 4;
            for (int i = 0; i < r.marks.size(); i++) {
                // Marks with hitAt of 0 or more are skipped, but the labels keep their original
                // index + 1.
                if (r.hitAt[i] >= 0) continue;
                class_243 rel = r.marks.get(i).method_1020(mc.field_1724.method_19538());
                double ang = Math.toRadians(class_3532.method_15393((float) Math.toDegrees(
                        Math.atan2(-rel.field_1352, rel.field_1350)) - yaw));
                int px = cx + (int) (Math.sin(ang) * rad);
                int py = cy - (int) (Math.cos(ang) * rad);
                PixelUi.box(ctx, px - 3, py - 3, px + 3, py + 3, GOLD, 0, 0);
                ctx.method_25303(font, String.valueOf(i + 1), px + 5, py - 4, CEL);
            }
            // The ring-out label is drawn once for each qualifying ring.
            PixelText.centered(ctx, font, class_2561.method_43471("hud.quatero.projection.ring_out")
                    .getString(), cx, cy + rad + 10, 1, GOLD, 0xFF000000);
        }
    }

    /** Pulsing side bars and a warning while standing on another player's lane. */
    static void lanes(class_332 ctx, class_310 mc, double t, int sw, int sh, class_327 font) {
        for (var e : ProjectionClientState.LANES.entrySet()) {
            ProjectionClientState.Lane l = e.getValue();
            // Skips the player's own lane, ended lanes, and lanes the player is not on within
            // subsonicHitWidth + 0.6.
            if (e.getKey() == mc.field_1724.method_5628() || l.end > 0
                    || !ProjectionFx.onLane(l.pts, mc.field_1724.method_19538(),
                    cfg().subsonicHitWidth + 0.6)) continue;
            // Alpha oscillates between 0.2 and 1.0.
            float pulse = (float) (0.6 + 0.4 * Math.sin(t * 1.6));
            ctx.method_25294(0, 0, 6, sh, PixelText.alpha(GOLD, pulse));
            ctx.method_25294(sw - 6, 0, sw, sh, PixelText.alpha(GOLD, pulse));
            PixelText.centered(ctx, font, class_2561.method_43471("hud.quatero.projection.lane_out").getString(),
                    sw / 2f, sh * 0.62f, 2, GOLD, 0xFF000000);
        }
    }

    /** Screen sides to light for a source relative to the camera; both when it is ahead or behind. */
    static boolean[] sides(class_310 mc, class_243 from) {
        float yaw = mc.field_1773.method_19418().method_19330();
        class_243 rel = from.method_1020(mc.field_1724.method_19538());
        float off = class_3532.method_15393((float) Math.toDegrees(Math.atan2(-rel.field_1352, rel.field_1350)) - yaw);
        // Lights both sides within 35 degrees ahead or beyond 150 degrees behind; otherwise a
        // negative off lights only left (index 0), so -90 gives left only.
        boolean both = Math.abs(off) < 35 || Math.abs(off) > 150;
        return new boolean[]{ both || off < 0, both || off > 0 };
    }

    /** Desaturates the frame while the local player is frozen. */
    static void beforePost(float td) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        ProjectionClientState.Frozen f = ProjectionClientState.FROZEN.get(mc.field_1724.method_5628());
        if (f != null && f.active(ClientState.time(td))) {
            // Math.min keeps any lower saturation already set and caps it at 0.3.
            PostFx.toneSaturation = Math.min(PostFx.toneSaturation, 0.3f);
        }
    }
}
