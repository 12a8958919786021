/*
 * Client-side mission terminal screen, built through one of three static factories that fix its
 * mode: a tabbed board (missions, shop, bestiary, party, tools), an in-mission status view, or a
 * closed notice. Each render clears the `hits` and `boxes` maps, and the active tab's renderer
 * refills them with named rectangles. A left click finds the first `hits` rectangle under the
 * cursor and hands its name to `press`. `press` dispatches by name prefix to selection changes,
 * purchases, party actions and tool actions. Keyboard and scroll handlers also build such names
 * and call `press`, so clicks act on what the most recent frame drew.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientBreak;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.survival.Bank;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.Terminal;
import net.quatero.survival.tool.Affix;
import net.quatero.survival.tool.ToolBreak;
import net.quatero.survival.tool.ToolConfig;
import net.quatero.survival.tool.ToolDef;
import net.quatero.survival.tool.ToolStack;
import net.quatero.survival.tool.client.ToolClient;
import net.quatero.trait.client.TraitClientState;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class TerminalScreen extends class_437 {
    /**
     * Packed values passed as the colour argument of the draw calls and to PixelText.alpha.
     * BEAST_ROW is the bestiary row height in pixels, unless ClientBreak.on("list") replaces it
     * during a render.
     */
    static final int BG = -234354161;
    static final int EDGE = -14012352;
    static final int EDGE_HI = -11181958;
    static final int INK = -1512204;
    static final int DIM = -7695448;
    static final int RED = -42406;
    static final int GOLD = -1457046;
    static final int SEL = 1613774954;
    static final int ROW = 806360096;
    static final int GREEN = -10760086;
    static final int BEAST_ROW = 12;

    /**
     * Fixed at construction. It picks which body the render switch draws. Only BOARD enables the
     * tab, scroll and keyboard handling below.
     */
    final Mode mode;

    @Environment(EnvType.CLIENT)
    enum Mode { BOARD, INSIDE, CLOSED }

    @Environment(EnvType.CLIENT)
    enum Tab { MISSIONS, SHOP, BESTIARY, PARTY, TOOLS }

    /**
     * Changed only through press("tab:..."). Renders, scroll events, key handling and the 'p'/'t'
     * routing in press all branch on it.
     */
    Tab tab = Tab.MISSIONS;
    /**
     * Shop selection in 0..goods.size(); the extra last index is the reroll row drawn under the
     * goods.
     */
    private int shopSel;
    /**
     * beastVisRows is written by each bestiary render and read by follow() in press and by the
     * page keys. It starts at 1, so a page step before the first render is max(1, 1 - 1) = 1.
     */
    private int beastSel, beastScroll, beastVisRows = 1;
    /**
     * Eight values reused in place: [0..3] is the bestiary list rectangle and [4..7] the
     * detail-text rectangle. The scroll handler tests [4..7] to choose which pane scrolls.
     */
    private int[] beastAreas = new int[8];
    private int beastDetailScroll;
    /**
     * Tool-tab counterparts of the bestiary fields. toolAreas uses the same eight-slot layout but
     * is replaced with a fresh array on each tools render.
     */
    private int toolSel, toolScroll, toolDetailScroll, toolVisRows = 1;
    /**
     * Replaced on each tools render. Until then, its all-zero slots [4..7] give the scroll handler
     * an empty detail rectangle, so wheel events move the tool list.
     */
    private int[] toolAreas = new int[8];

    /**
     * Set only in BOARD mode. While it is null, press rejects every name except "close", and the
     * key handler skips all board keys.
     */
    @Nullable
    MissionUi.Board board;
    @Nullable private MissionUi.Inside inside;
    /**
     * Text for CLOSED mode; if null, the render wraps an empty text instead.
     */
    @Nullable private class_2561 closedWhy;
    /**
     * Mission row index. update() and the brief lookup both bound it, because a new board may have
     * fewer entries.
     */
    private int sel;
    /**
     * Captured once at construction. It drives the opening slide and is the base for the INSIDE
     * countdown.
     */
    private final double openedAt = ClientState.now();

    /**
     * Refusal lines from refused(). The board shows them in place of the server reasons for 200
     * time units after refusedAt.
     */
    private List<class_2561> refused = List.of();
    private double refusedAt = -1000;

    /**
     * Clickable rectangles {x0, y0, x1, y1} keyed by action name. They are rebuilt each frame, and
     * insertion order decides which of two overlapping rectangles a click reaches first.
     */
    private final Map<String, int[]> hits = new LinkedHashMap<>();

    private int peopleScroll;
    /**
     * Name of the risky party action waiting for a second press; armedAt starts the 60-unit window
     * checked by armed(String).
     */
    private String armed = "";
    private double armedAt = -1000;
    /**
     * Throttle for the "people" request in renderParty. peopleSeen holds the PartyClient.received
     * value from the last request; setting peopleAsked to -1000 forces a request on the next party
     * render.
     */
    private double peopleAsked = -1000;
    private int peopleSeen = -1;

    private int boardScroll;
    private int boardVisRows = 1;
    /**
     * Last drawn mission-list rectangle, exposed through boardScrollState(). shopArea, the shop
     * counterpart, decides whether a wheel event changes the shop selection.
     */
    private int[] boardArea = new int[4];
    private int[] shopArea = new int[4];
    /**
     * Every named rectangle drawn this frame, clickable or not, for boxes(). Unlike hits, it also
     * records labels, scrollbars and disabled buttons.
     */
    private final Map<String, int[]> boxes = new LinkedHashMap<>();
    private int[] lastPanel = new int[4];
    /**
     * Full text of a clipped label under the cursor. text(), headFit() and fitBtn() set it during
     * the frame, and it is drawn last so it sits above everything else.
     */
    @Nullable private String hoverTip;

    /**
     * Private: instances come only from board(), inside() and closed(), each of which sets just
     * the field its mode reads.
     */
    private TerminalScreen(Mode mode) {
        super(class_2561.method_43471("screen.quatero.terminal"));
        this.mode = mode;
    }

    public static TerminalScreen board(MissionUi.Board b) {
        var s = new TerminalScreen(Mode.BOARD);
        s.board = b;
        return s;
    }

    public static TerminalScreen inside(MissionUi.Inside in) {
        var s = new TerminalScreen(Mode.INSIDE);
        s.inside = in;
        return s;
    }

    public static TerminalScreen closed(class_2561 why) {
        var s = new TerminalScreen(Mode.CLOSED);
        s.closedWhy = why;
        return s;
    }

    /**
     * Swaps in fresh board data without reopening the screen. sel is bounded to the new list, so
     * sel 7 with 3 entries becomes 2, and an empty list gives 0.
     */
    void update(MissionUi.Board next) {
        this.board = next;
        this.sel = class_3532.method_15340(sel, 0, Math.max(0, next.entries().size() - 1));
    }

    /**
     * Stores server refusal lines and stamps the time. The board then shows them instead of its
     * reasons, and the accept button stays disabled until 200 units pass or a row press resets
     * refusedAt.
     */
    void refused(List<class_2561> why) {
        this.refused = why;
        this.refusedAt = ClientState.now();
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Panel size is the screen minus a margin, capped at 460 by 268, and px/py centre it. For
     * example, a 400-wide screen gives pw = 384 and px = 8.
     */
    private int pw() { return Math.min(field_22789 - 16, 460); }
    private int ph() { return Math.min(field_22790 - 12, 268); }
    private int px() { return (field_22789 - pw()) / 2; }
    private int py() { return (field_22790 - ph()) / 2; }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float pt) {
        // hits, boxes and hoverTip are reset before any drawing, so rectangles from a tab shown
        // last frame cannot receive clicks now.
        method_25420(ctx);
        hits.clear();
        boxes.clear();
        hoverTip = null;
        class_327 font = this.field_22793;

        // op eases from 0 to 1 over the first 5 time units after opening. It fades the header and
        // slides the panel up from 10 pixels lower: op 0 adds round(1 * 10) = 10 to y, op 1 adds
        // 0.
        float op = (float) Easing.outCubic(Easing.prog(ClientState.now() - openedAt, 0, 5));
        int x = px(), y = py() + Math.round((1 - op) * 10), w = pw(), h = ph();
        lastPanel = new int[]{x, y, x + w, y + h};

        // Four nested rectangles, outset 3, 2, 1 and 0 pixels, build the frame. The loop then adds
        // a one-pixel band every 3 pixels down the panel.
        ctx.method_25294(x - 3, y - 3, x + w + 3, y + h + 3, -16579577);
        ctx.method_25294(x - 2, y - 2, x + w + 2, y + h + 2, EDGE);
        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, -16052715);
        ctx.method_25294(x, y, x + w, y + h, BG);
        for (int ly = y; ly < y + h; ly += 3) ctx.method_25294(x, ly, x + w, ly + 1, 184549375);

        Hud.img(ctx, Hud.ui("msn_emblem"), x + 14, y + 13, 18, 1, op, 0);
        PixelText.centered(ctx, font, class_2561.method_43471("msn.quatero.ui.school"), x + 26 + 58, y + 13, 1,
                PixelText.alpha(-856346, op), 0);
        ctx.method_25294(x + 6, y + 25, x + w - 6, y + 26, EDGE_HI);

        switch (mode) {
            case BOARD -> renderBoard(ctx, font, x, y, w, h, mx, my, op);
            case INSIDE -> renderInside(ctx, font, x, y, w, h, op);
            case CLOSED -> {
                // Wraps the reason to w - 40 and centres the block vertically at 10 pixels per
                // line. With 3 lines, drawing starts at y + h/2 - 15.
                List<class_5481> lines = font.method_1728(closedWhy == null ? class_2561.method_43473() : closedWhy, w - 40);
                int ly = y + h / 2 - lines.size() * 5;
                for (var line : lines) { ctx.method_35720(font, line, x + w / 2 - font.method_30880(line) / 2, ly, DIM); ly += 10; }
            }
        }
        // The base render and the trait tip come after the panel body so they draw over it. The
        // clipped-text tooltip comes last, wrapped to at least 120 pixels or half the screen
        // width.
        super.method_25394(ctx, mx, my, pt);
        TraitClientState.flushTip(ctx, this.field_22793, mx, my);
        if (hoverTip != null) ctx.method_51447(font, font.method_1728(class_2561.method_43470(hoverTip), Math.max(120, field_22789 / 2)), mx, my);
    }

    private void renderBoard(class_332 ctx, class_327 font, int x, int y, int w, int h, int mx, int my, float op) {
        MissionUi.Board b = board;
        if (b == null) return;

        // A negative b.next() means there is no next threshold, so only the merit value is
        // formatted. The grade name is then right-aligned 6 pixels left of the merit text.
        String meritStr = b.next() < 0
                ? class_2561.method_43469("screen.quatero.terminal.merit", b.merit()).getString()
                : class_2561.method_43469("screen.quatero.terminal.meritNext", b.merit(), b.next()).getString();
        ctx.method_25303(font, meritStr, x + w - 8 - font.method_1727(meritStr), y + 6, DIM);
        class_2561 gradeName = b.grade();
        ctx.method_27535(font, gradeName, x + w - 14 - font.method_1727(meritStr) - font.method_27525(gradeName), y + 6, GOLD);
        // The progress meter appears only when next > 0. It fills (merit - from) / (next - from),
        // bounded to 0..1 with the divisor at least 1; for example, from 100, next 200 and merit
        // 150 give 0.5.
        if (b.next() > 0) {
            int mw = 96, mx0 = x + w - 8 - mw, my0 = y + 17;
            PixelUi.meter(ctx, mx0 - 1, my0 - 1, mw + 2, 4,
                    class_3532.method_15363((float) (b.merit() - b.from()) / Math.max(1, b.next() - b.from()), 0, 1),
                    b.exam() ? -10134 : -5207494, -804253164);
            // Beside the meter, an exam-ready label replaces the "to next grade" label, and the
            // meter uses a different fill colour.
            if (b.exam()) {
                String resit = class_2561.method_43471("screen.quatero.terminal.examReady").getString();
                ctx.method_25303(font, resit, mx0 - 6 - font.method_1727(resit), my0 - 3, GOLD);
            } else {
                String to = class_2561.method_43469("screen.quatero.terminal.toNext", Grade.name(b.nextGrade())).getString();
                ctx.method_25303(font, to, mx0 - 6 - font.method_1727(to), my0 - 3, -10853768);
            }
        }

        // Five tabs share the width: each slot is min(64, (w - 16) / 5) wide and the drawn tab 4
        // pixels narrower. At w = 460, (460 - 16) / 5 = 88, so slots are 64 and tabs 60.
        int ty = y + 29, tcw = Math.min(64, (w - 16) / 5), tw = tcw - 4;
        tab(ctx, font, x + 8, ty, tw, class_2561.method_43471("screen.quatero.terminal.tab.missions"), tab == Tab.MISSIONS, "tab:missions");
        tab(ctx, font, x + 8 + tcw, ty, tw, class_2561.method_43471("screen.quatero.terminal.tab.shop"), tab == Tab.SHOP, "tab:shop");
        tab(ctx, font, x + 8 + tcw * 2, ty, tw, class_2561.method_43471("screen.quatero.terminal.tab.bestiary"), tab == Tab.BESTIARY, "tab:bestiary");
        tab(ctx, font, x + 8 + tcw * 3, ty, tw, class_2561.method_43471("screen.quatero.terminal.tab.party"), tab == Tab.PARTY, "tab:party");
        tab(ctx, font, x + 8 + tcw * 4, ty, tw, class_2561.method_43471("screen.quatero.terminal.tab.tools"), tab == Tab.TOOLS, "tab:tools");
        // While invites are pending and another tab is open, a marker blinks on the party tab,
        // toggling every 8 time units.
        if (!PartyClient.invitesIn.isEmpty() && tab != Tab.PARTY && ((int) (ClientState.now() / 8)) % 2 == 0)
            ctx.method_25294(x + 8 + tcw * 3 + tw - 6, ty + 2, x + 8 + tcw * 3 + tw - 2, ty + 6, GOLD);
        // The trait strip right of the tabs is drawn only if at least 48 pixels remain before the
        // panel edge.
        int helpX = x + 8 + tcw * 5 + 6;
        if (x + w - 8 - helpX >= 48) TraitClientState.drawTerminal(ctx, font, helpX, ty, x + w - 8, mx, my);

        // Non-mission tabs draw their own body from ty + 16 and return, so everything below is the
        // missions tab.
        if (tab == Tab.PARTY) { renderParty(ctx, font, x, y, w, h, mx, my, ty + 16); return; }
        if (tab == Tab.BESTIARY) { renderBestiary(ctx, font, x, y, w, h, mx, my, ty + 16); return; }
        if (tab == Tab.SHOP) { renderShop(ctx, font, x, y, w, h, mx, my, op, ty + 16); return; }
        if (tab == Tab.TOOLS) { renderTools(ctx, font, x, y, w, h, mx, my, op, ty + 16); return; }
        int by = ty + 16;
        // Two columns: the mission list takes 47% of the panel width, and the brief column takes
        // what remains after 8-pixel gutters.
        int lx = x + 8, lw = Math.round(w * 0.47f), rx = lx + lw + 8, rw = x + w - 8 - rx;

        head(ctx, font, "msn.quatero.ui.head.board", lx, by, GOLD, op);
        ctx.method_25294(lx, by + 13, lx + lw, by + 14, EDGE);

        int ry = by + 17;
        List<MissionUi.Entry> entries = b.entries();
        if (entries.isEmpty()) {
            ctx.method_27535(font, class_2561.method_43471("screen.quatero.terminal.empty"), lx + 4, ry + 4, DIM);
            if (b.admitted()) {
                ctx.method_25303(font, clip(font, class_2561.method_43471("screen.quatero.terminal.emptyReroll").getString(), lw - 8), lx + 4, ry + 16, DIM);
            }
        }
        // The countdown appears only for admitted players with a non-negative nextLeft. It is
        // capped at Integer.MAX_VALUE before the int cast, and a value of 0 shows the "soon" text
        // instead of a clock.
        if (b.admitted() && b.nextLeft() >= 0) {
            String s = b.nextLeft() <= 0 ? class_2561.method_43471("screen.quatero.terminal.nextSoon").getString()
                    : class_2561.method_43469("screen.quatero.terminal.next", clock((int) Math.min(Integer.MAX_VALUE, b.nextLeft()))).getString();
            ctx.method_25303(font, s, lx + lw - font.method_1727(s), by + 2, DIM);
        }
        // Rows are 24 pixels with a 2-pixel gap. The +2 lets the last row fit without its gap: 128
        // pixels of space give (128 + 2) / 26 = 5 rows.
        int rh = 24, stride = rh + 2, count = entries.size();
        int visible = Math.max(1, ((y + h - 6 - ry) + 2) / stride);
        // ClientBreak.on("list") makes every entry count as visible, which also turns the
        // scrollbar off.
        if (ClientBreak.on("list")) visible = Math.max(1, count);
        boardVisRows = visible;
        // The scroll is bounded so the last page is full. boardVisRows keeps this frame's row
        // count for follow() when a row is pressed.
        boardScroll = class_3532.method_15340(boardScroll, 0, Math.max(0, count - visible));
        boolean bar = count > visible;
        // A 4-pixel scrollbar narrows the rows only when there are more entries than visible rows.
        // listBottom drops the trailing gap.
        int barW = bar ? 4 : 0, rwi = lw - barW, listBottom = ry + Math.min(visible, count) * stride - 2;
        // Bottom is at least ry, so an empty list yields a zero-height area.
        boardArea = new int[]{lx, ry, lx + lw, Math.max(ry, listBottom)};
        // Opened only when there are rows; the closing call after the loop has the same condition,
        // so the two stay paired.
        if (count > 0) ctx.method_44379(lx, ry, lx + lw, listBottom);
        for (int i = 0; i < Math.min(visible, count - boardScroll); i++) {
            int idx = boardScroll + i;
            MissionUi.Entry e = entries.get(idx);
            int iy = ry + i * stride;
            boolean hot = mx >= lx && mx < lx + rwi && my >= iy && my < iy + rh;
            // The selected row takes SEL and a 2-pixel left stripe; otherwise a hovered row takes
            // the hover shade.
            ctx.method_25294(lx, iy, lx + rwi, iy + rh, idx == sel ? SEL : hot ? 1075849792 : ROW);
            if (idx == sel) ctx.method_25294(lx, iy, lx + 2, iy + rh, e.fixed() ? -2078918 : GOLD);
            // The marker depends on kind for fixed entries: exam gets a square plus a border on
            // the top, bottom and right edges; trait a diamond; learn and other fixed kinds
            // squares in their own colours. Non-fixed entries get a small dot.
            if (e.fixed() && e.kind().equals("exam")) {
                ctx.method_25294(lx + 5, iy + 5, lx + 11, iy + 11, -5207494);
                ctx.method_25294(lx + 6, iy + 6, lx + 10, iy + 10, -10134);
                int gold = GOLD;
                ctx.method_25294(lx, iy, lx + rwi, iy + 1, gold);
                ctx.method_25294(lx, iy + rh - 1, lx + rwi, iy + rh, gold);
                ctx.method_25294(lx + rwi - 1, iy, lx + rwi, iy + rh, gold);
            } else if (e.fixed() && e.kind().equals("trait")) {
                // small diamond: outer ring, then inner core
                int cx = lx + 8, cy = iy + 8;
                // Each step k draws a one-pixel-high strip 9 - 2k wide at height cy ∓ k. k = 0
                // spans cx - 4 to cx + 5, and k = 4 is a single pixel at cx, giving a radius-4
                // shape and a radius-2 core.
                for (int k = 0; k <= 4; k++) ctx.method_25294(cx - 4 + k, cy - k, cx + 4 - k + 1, cy - k + 1, -9815384);
                for (int k = 0; k <= 4; k++) ctx.method_25294(cx - 4 + k, cy + k, cx + 4 - k + 1, cy + k + 1, -9815384);
                for (int k = 0; k <= 2; k++) ctx.method_25294(cx - 2 + k, cy - k, cx + 2 - k + 1, cy - k + 1, -2574081);
                for (int k = 0; k <= 2; k++) ctx.method_25294(cx - 2 + k, cy + k, cx + 2 - k + 1, cy + k + 1, -2574081);
            } else if (e.fixed() && e.kind().equals("learn")) {
                ctx.method_25294(lx + 5, iy + 5, lx + 11, iy + 11, -13997430);
                ctx.method_25294(lx + 6, iy + 6, lx + 10, iy + 10, -7351297);
            } else if (e.fixed()) {
                ctx.method_25294(lx + 5, iy + 5, lx + 11, iy + 11, -4709606);
                ctx.method_25294(lx + 6, iy + 6, lx + 10, iy + 10, -2078918);
            } else {
                ctx.method_25294(lx + 7, iy + 7, lx + 9, iy + 9, DIM);
            }
            // Both images are keyed by grade number and kind string, and the labels are centred on
            // them. The kind label colour is chosen by kind, with a default for unlisted kinds.
            Hud.img(ctx, Hud.ui("msn_grade_" + e.grade()), lx + 30, iy + 8, 30, 8.0f / 3.0f, 1, 0);
            Hud.img(ctx, Hud.ui("msn_kind_" + e.kind()), lx + 62, iy + 8, 30, 8.0f / 3.0f, 1, 0);
            PixelText.centered(ctx, font, Grade.name(e.grade()), lx + 30, iy + 8, 1, -856346, 0);
            PixelText.centered(ctx, font, class_2561.method_43471("msn.quatero.ui.kind." + e.kind()), lx + 62, iy + 8, 1,
                    e.kind().equals("admission") ? -5680 : e.kind().equals("exam") ? -3640
                    : e.kind().equals("learn") ? -2230529 : e.kind().equals("trait") ? -1122817 : -856346, 0);
            // Yen is right-aligned in the row. The solo badge sits left of it, spaced by the yen
            // width plus 8, and has a dark box with a top rule.
            String yen = Grade.yenText(e.yen()).getString();
            ctx.method_25303(font, yen, lx + rwi - 4 - font.method_1727(yen), iy + 4, GOLD);
            if (e.solo()) {
                String solo = class_2561.method_43471("screen.quatero.terminal.solo").getString();
                int sx = lx + rwi - 8 - font.method_1727(yen) - font.method_1727(solo) - 4;
                ctx.method_25294(sx - 2, iy + 3, sx + font.method_1727(solo) + 2, iy + 13, -16777216);
                ctx.method_25294(sx - 2, iy + 3, sx + font.method_1727(solo) + 2, iy + 4, DIM);
                ctx.method_25303(font, solo, sx, iy + 4, INK);
            }
            ctx.method_25303(font, clip(font, e.place().getString(), rwi - 12), lx + 6, iy + 14, INK);
            // Each visible row is clickable as row:idx and is also recorded under board:row:idx
            // for boxes().
            hits.put("row:" + idx, new int[]{lx, iy, lx + rwi, iy + rh});
            box("board:row:" + idx, lx, iy, lx + rwi, iy + rh);
        }
        if (count > 0) ctx.method_44380();
        if (bar) {
            // Thumb height is the visible share of the track, at least 6; its offset is the scroll
            // share. With count 10, visible 5 and a 128-pixel track, the thumb is 64, and scroll 5
            // puts it at ry + 64.
            int bh = listBottom - ry, th = Math.max(6, bh * visible / count);
            int tyy = ry + (bh - th) * boardScroll / Math.max(1, count - visible);
            ctx.method_25294(lx + lw - 2, ry, lx + lw, ry + bh, 1090519039);
            ctx.method_25294(lx + lw - 2, tyy, lx + lw, tyy + th, GOLD);
            box("board:bar", lx + lw - 2, ry, lx + lw, ry + bh);
        }

        head(ctx, font, "msn.quatero.ui.head.brief", rx, by, -856346, op);
        ctx.method_25294(rx, by + 13, rx + rw, by + 14, EDGE);

        int my0 = by + 18;
        // sel is bounded again here because a board can shrink before update() runs.
        MissionUi.Entry cur = entries.isEmpty() ? null : entries.get(class_3532.method_15340(sel, 0, entries.size() - 1));
        // The accept button row is 26 pixels above the panel bottom. Brief text stops 30 pixels
        // higher to leave space for up to three reason lines.
        int ay = y + h - 26;
        if (cur != null) {
            ctx.method_25303(font, clip(font, cur.sup().getString(), rw), rx, my0, DIM);
            my0 += 12;
            for (class_2561 para : cur.brief()) {
                for (class_5481 line : font.method_1728(para, rw)) {
                    // The break ends only the line loop, so each later paragraph tests the limit
                    // again and draws nothing once it is reached.
                    if (my0 > ay - 30) break;
                    ctx.method_35720(font, line, rx, my0, INK);
                    my0 += 10;
                }
                my0 += 1;
            }
        }

        // For 200 units after refused(), the server's refusal lines replace the board reasons;
        // otherwise each reason is a translation key. At most three are drawn, stacked upward from
        // above the button.
        List<class_2561> show = new ArrayList<>();
        if (ClientState.now() - refusedAt < 200) show.addAll(refused);
        else for (String code : b.reasons()) show.add(class_2561.method_43471(code));
        int ey = ay - 4 - Math.min(3, show.size()) * 10;
        for (int i = 0; i < Math.min(3, show.size()); i++) {
            ctx.method_25303(font, clip(font, "\u2715 " + show.get(i).getString(), rw), rx, ey + i * 10, RED);
        }

        // Accept is enabled only with a selected entry and nothing in the reason list, so a recent
        // refusal disables it even when the board lists no reasons.
        boolean canGo = cur != null && show.isEmpty();
        int bw = 86, bx = rx + rw - bw;
        ctx.method_25294(bx - 1, ay - 1, bx + bw + 1, ay + 21, canGo ? (mx >= bx && mx < bx + bw && my >= ay && my < ay + 20 ? GOLD : -5207494) : -12961212);
        ctx.method_25294(bx, ay, bx + bw, ay + 20, canGo ? -15068152 : -15395300);
        PixelText.centered(ctx, font, class_2561.method_43471("msn.quatero.ui.btn.accept"), bx + bw / 2f, ay + 10, 1,
                PixelText.alpha(GOLD, canGo ? 1 : 0.35f), 0);
        // A disabled accept button gets no hit rectangle, so a click on it falls through to the
        // base handler.
        if (canGo) hits.put("accept", new int[]{bx, ay, bx + bw, ay + 20});

        ctx.method_25303(font, clip(font, class_2561.method_43471("screen.quatero.terminal.keys").getString(), rw - bw - 6), rx, ay + 6, -10853768);
    }

    /**
     * A tab is a 12-pixel bar, with a gold underline when selected. The label is centred using
     * min(w - 4, its full width) so a clipped label stays centred, and the whole bar is registered
     * under the given hit name.
     */
    private void tab(class_332 ctx, class_327 font, int x, int y, int w, class_2561 label, boolean on, String hit) {
        ctx.method_25294(x, y, x + w, y + 12, on ? -14933453 : -15855592);
        if (on) ctx.method_25294(x, y + 11, x + w, y + 12, GOLD);
        var s = label.getString();
        int tw = Math.min(w - 4, font.method_1727(s));
        ctx.method_25303(font, clip(font, s, w - 4), x + w / 2 - tw / 2, y + 2, on ? INK : DIM);
        hits.put(hit, new int[]{x, y, x + w, y + 12});
    }

    /**
     * The button is text width + 8 wide and 11 tall with a one-pixel border. It returns the x just
     * past the border so callers can chain buttons. Disabled buttons are drawn greyed but add no
     * hit rectangle.
     */
    private int smallBtn(class_332 ctx, class_327 font, int x, int y, class_2561 label, int color, boolean on, int mx, int my, String hit) {
        String s = label.getString();
        int w = font.method_1727(s) + 8, h = 11;
        boolean hot = on && mx >= x && mx < x + w && my >= y && my < y + h;
        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, on ? (hot ? -1 : color) : -12961212);
        ctx.method_25294(x, y, x + w, y + h, on ? (hot ? -14015472 : -15461878) : -15395300);
        ctx.method_25303(font, s, x + 4, y + 2, on ? color : -10853768);
        if (on) hits.put(hit, new int[]{x - 1, y - 1, x + w + 1, y + h + 1});
        return x + w + 1;
    }

    /**
     * True only when the same action name was armed less than 60 time units ago. Any other name,
     * or an expired arm, counts as unarmed.
     */
    private boolean armed(String name) { return armed.equals(name) && ClientState.now() - armedAt < 60; }

    /**
     * -2 shows a dash, any other negative value the "none" grade text, and anything else the grade
     * name.
     */
    private static String gradeShort(int grade) {
        return grade == -2 ? "\u2014"
                : grade < 0 ? class_2561.method_43471("grade.quatero.none").getString() : Grade.name(grade).getString();
    }

    private void renderParty(class_332 ctx, class_327 font, int x, int y, int w, int h, int mx, int my, int by) {
        class_310 mc = class_310.method_1551();
        UUID me = mc.field_1724 == null ? null : mc.field_1724.method_5667();
        // The "people" list is requested every 40 time units. It is also requested when
        // PartyClient.received has changed since the last request and more than 4 units have
        // passed.
        if (ClientState.now() - peopleAsked > 40 || (PartyClient.received != peopleSeen && ClientState.now() - peopleAsked > 4)) {
            peopleAsked = ClientState.now(); peopleSeen = PartyClient.received;
            PartyClient.act("people", null);
        }
        int lx = x + 8, lw = Math.round(w * 0.47f), rx = lx + lw + 8, rw = x + w - 8 - rx;
        // The bottom 24 pixels of the panel hold the leave/disband buttons and the status note.
        int footY = y + h - 24;
        boolean inParty = PartyClient.inParty(), leading = PartyClient.amLeader();

        String head = inParty
                ? class_2561.method_43469("screen.quatero.terminal.party.head", PartyClient.members.size(), PartyClient.max).getString()
                : class_2561.method_43471("screen.quatero.terminal.party.none").getString();
        PixelText.draw(ctx, font, head, lx + 2, by + 2, 1, GOLD, 0);
        ctx.method_25294(lx, by + 13, lx + lw, by + 14, EDGE);
        int ry = by + 17;
        if (!inParty) {
            for (class_5481 line : font.method_1728(class_2561.method_43471("screen.quatero.terminal.party.howto"), lw - 4)) {
                if (ry > footY - 12) break;
                ctx.method_35720(font, line, lx + 2, ry, DIM); ry += 10;
            }
        }
        // Member rows are 24 pixels plus a 2-pixel gap. Drawing stops when a row would start
        // within 26 pixels of footY, so extra members are not shown.
        for (PartyClient.Member m : PartyClient.members) {
            if (ry > footY - 26) break;
            int h2 = 24;
            // The player's own row gets a tint and a suffix. The leader gets a star that shifts
            // the name right, and the name is clipped to leave room for the grade on the right.
            boolean mine = m.id().equals(me), isBoss = m.id().equals(PartyClient.leader);
            ctx.method_25294(lx, ry, lx + lw, ry + h2, mine ? 808468576 : ROW);
            int ox = lx + 4;
            if (isBoss) { ctx.method_25303(font, "\u2605", ox, ry + 3, GOLD); ox += font.method_1727("\u2605") + 2; }
            String grade = gradeShort(m.grade());
            ctx.method_25303(font, grade, lx + lw - 4 - font.method_1727(grade), ry + 3, GOLD);
            String name = m.name() + (mine ? class_2561.method_43471("screen.quatero.terminal.party.you").getString() : "");
            ctx.method_25303(font, clip(font, name, lx + lw - 10 - font.method_1727(grade) - ox), ox, ry + 3,
                    !m.online() ? -9801600 : !m.alive() ? RED : INK);
            int by2 = ry + 14;
            int bx = lx + lw - 4;
            // A leader sees promote and kick on other members' rows, and kick shows the "again"
            // text while armed. bx moves left of both buttons so the hp meter below stops short of
            // them.
            if (leading && !mine) {
                var kick = class_2561.method_43471(armed("pkick:" + m.id()) ? "screen.quatero.terminal.party.again" : "screen.quatero.terminal.party.kick");
                var prom = class_2561.method_43471("screen.quatero.terminal.party.promote");
                int kw = font.method_1727(kick.getString()) + 10, pw = font.method_1727(prom.getString()) + 10;
                bx = lx + lw - 4 - kw - pw - 2;
                smallBtn(ctx, font, bx, by2 - 2, prom, GOLD, true, mx, my, "ppromo:" + m.id());
                smallBtn(ctx, font, bx + pw + 2, by2 - 2, kick, RED, true, mx, my, "pkick:" + m.id());
                bx -= 4;
            }
            // Offline or dead status text replaces the hp meter. The meter is drawn only when max
            // > 0, is at least 20 pixels wide, and changes colour above 0.5 and 0.25: 6 of 20 hp
            // is 0.3, which picks GOLD.
            String away = !m.online() ? class_2561.method_43471("hud.quatero.party.away").getString()
                    : !m.alive() ? class_2561.method_43471("hud.quatero.party.down").getString() : "";
            if (!away.isEmpty()) {
                ctx.method_25303(font, away, lx + 4, by2, !m.online() ? -9801600 : RED);
            } else if (m.max() > 0f) {
                int bw = Math.max(20, bx - lx - 8 - 30);
                float frac = Math.max(0f, Math.min(1f, m.hp() / m.max()));
                PixelUi.meter(ctx, lx + 4, by2 + 2, bw, 4, frac, frac > 0.5f ? GREEN : frac > 0.25f ? GOLD : RED, -804253164);
                ctx.method_25303(font, Math.round(m.hp()) + "/" + Math.round(m.max()), lx + 8 + bw, by2, DIM);
            }
            ry += h2 + 2;
        }
        if (inParty) {
            // Leave is offered to every party member and disband only to the leader, placed 6
            // pixels after leave using smallBtn's returned x.
            int bx = smallBtn(ctx, font, lx, footY + 4, class_2561.method_43471(armed("pleave") ? "screen.quatero.terminal.party.again" : "screen.quatero.terminal.party.leave"), RED, true, mx, my, "pleave") + 6;
            if (leading) smallBtn(ctx, font, bx, footY + 4, class_2561.method_43471(armed("pdisband") ? "screen.quatero.terminal.party.again" : "screen.quatero.terminal.party.disband"), RED, true, mx, my, "pdisband");
        }

        // The right column stacks pending invites, then an unanswered call, then the people list,
        // each pushing cy down.
        int cy = by;
        if (!PartyClient.invitesIn.isEmpty()) {
            PixelText.draw(ctx, font, class_2561.method_43471("screen.quatero.terminal.party.invites"), rx + 2, cy + 2, 1, GOLD, 0);
            ctx.method_25294(rx, cy + 13, rx + rw, cy + 14, EDGE);
            cy += 17;
            for (PartyClient.Invite inv : PartyClient.invitesIn) {
                // Invite rows stop 40 pixels above footY to leave space for the people list
                // header.
                if (cy > footY - 40) break;
                ctx.method_25294(rx, cy - 1, rx + rw, cy + 13, 1077950992);
                var join = class_2561.method_43471("screen.quatero.terminal.party.join");
                var decl = class_2561.method_43471("screen.quatero.terminal.party.decline");
                int jw = font.method_1727(join.getString()) + 10, wkw = font.method_1727(decl.getString()) + 10;
                int bx = rx + rw - 2 - jw - wkw - 2;
                ctx.method_25303(font, clip(font, class_2561.method_43469("screen.quatero.terminal.party.from", inv.name(), inv.left()).getString(), bx - rx - 6), rx + 3, cy + 2, INK);
                smallBtn(ctx, font, bx, cy, join, GREEN, true, mx, my, "pjoin:" + inv.who());
                smallBtn(ctx, font, bx + jw + 2, cy, decl, RED, true, mx, my, "pdecl:" + inv.who());
                cy += 15;
            }
            cy += 2;
        }
        PartyClient.Call call = PartyClient.call;
        // The call row is shown only to members who are not the call's leader and have not
        // answered it.
        if (call != null && !call.leader() && !call.answered()) {
            ctx.method_25294(rx, cy - 1, rx + rw, cy + 13, 1078988816);
            var go = class_2561.method_43471("screen.quatero.terminal.party.callOpen");
            var skip = class_2561.method_43471("screen.quatero.terminal.party.decline");
            int jw = font.method_1727(go.getString()) + 10, wkw = font.method_1727(skip.getString()) + 10;
            int bx = rx + rw - 2 - jw - wkw - 2;
            ctx.method_25303(font, clip(font, class_2561.method_43469("screen.quatero.terminal.party.call", call.leaderName(), call.left()).getString(), bx - rx - 6), rx + 3, cy + 2, -30086);
            smallBtn(ctx, font, bx, cy, go, GOLD, true, mx, my, "pcallopen");
            smallBtn(ctx, font, bx + jw + 2, cy, skip, RED, true, mx, my, "pcalldecline");
            cy += 17;
        }
        PixelText.draw(ctx, font, class_2561.method_43471("screen.quatero.terminal.party.people"), rx + 2, cy + 2, 1, -856346, 0);
        ctx.method_25294(rx, cy + 13, rx + rw, cy + 14, EDGE);
        cy += 17;
        List<PartyClient.Person> people = PartyClient.people;
        // People rows are 14 pixels. peopleScroll is bounded here, which catches key presses that
        // moved it past the end.
        int prow = 14;
        int pvis = Math.max(1, (footY - 4 - cy) / prow);
        peopleScroll = class_3532.method_15340(peopleScroll, 0, Math.max(0, people.size() - pvis));
        // An empty list shows loading text while PartyClient.peopleAt is negative, otherwise the
        // "nobody" text.
        if (people.isEmpty()) ctx.method_27535(font, class_2561.method_43471(PartyClient.peopleAt < 0 ? "screen.quatero.terminal.shop.loading" : "screen.quatero.terminal.party.nobody"), rx + 4, cy + 2, DIM);
        // Inviting is allowed outside a party or as leader, and not once the party has reached
        // PartyClient.max. A disabled invite button gets no hit rectangle.
        boolean canInvite = !inParty || leading, full = inParty && PartyClient.members.size() >= PartyClient.max;
        for (int i = 0; i < pvis && peopleScroll + i < people.size(); i++) {
            PartyClient.Person p = people.get(peopleScroll + i);
            int py = cy + i * prow;
            boolean hot = mx >= rx && mx < rx + rw && my >= py && my < py + prow - 1;
            ctx.method_25294(rx, py, rx + rw, py + prow - 1, hot ? 1075849792 : ROW);
            String dist = p.dist() < 0 ? class_2561.method_43471("screen.quatero.terminal.party.elsewhere").getString() : Math.round(p.dist()) + "m";
            String grade = gradeShort(p.grade());
            int btnX = rx + rw - 2;
            class_2561 invite = null;
            // Relation codes 1 to 4 show a status word; any other code shows an invite button.
            String action = switch (p.rel()) {
                case 1 -> "screen.quatero.terminal.party.rel.member";
                case 2 -> "screen.quatero.terminal.party.rel.other";
                case 3 -> "screen.quatero.terminal.party.rel.invited";
                case 4 -> "screen.quatero.terminal.party.rel.invitedYou";
                default -> null;
            };
            if (action == null) invite = class_2561.method_43471("screen.quatero.terminal.party.invite");
            if (invite != null) {
                int bw = font.method_1727(invite.getString()) + 10;
                smallBtn(ctx, font, btnX - bw, py + 1, invite, GREEN, canInvite && !full, mx, my, "pinv:" + p.id());
                btnX -= bw + 4;
            } else {
                String verb = class_2561.method_43471(action).getString();
                ctx.method_25303(font, verb, btnX - font.method_1727(verb), py + 3, p.rel() == 1 ? GOLD : DIM);
                btnX -= font.method_1727(verb) + 4;
            }
            // The row is laid out from the right edge leftward: button or status, distance, grade,
            // and then the name clipped to whatever width remains. A negative distance shows the
            // "elsewhere" text.
            ctx.method_25303(font, dist, btnX - font.method_1727(dist), py + 3, -10853768);
            btnX -= font.method_1727(dist) + 6;
            ctx.method_25303(font, grade, btnX - font.method_1727(grade), py + 3, GOLD);
            ctx.method_25303(font, clip(font, p.name(), btnX - font.method_1727(grade) - 8 - rx), rx + 4, py + 3, INK);
        }
        if (people.size() > pvis) {
            // The range is one-based: scroll 0 with 8 visible of 20 reads 1, 8, 20.
            String ms = class_2561.method_43469("screen.quatero.terminal.party.scroll", peopleScroll + 1, Math.min(people.size(), peopleScroll + pvis), people.size()).getString();
            ctx.method_25303(font, ms, rx + rw - font.method_1727(ms), footY - 2, -10853768);
        }

        // For 160 time units after a party result arrives, its text replaces the rule hint, with a
        // tick or cross and GOLD or RED ink.
        class_2561 note = ClientState.now() - PartyClient.resultAt < 160
                ? class_2561.method_43470(PartyClient.resultOk ? "\u2713 " : "\u2715 ").method_10852(PartyClient.resultText)
                : class_2561.method_43471(canInvite ? "screen.quatero.terminal.party.rule" : "screen.quatero.terminal.party.ruleMember");
        int nc = ClientState.now() - PartyClient.resultAt < 160 ? (PartyClient.resultOk ? GOLD : RED) : -10853768;
        ctx.method_25303(font, clip(font, note.getString(), rw), rx, footY + 6, nc);
    }

    @Override
    public boolean method_25401(double mx, double my, double amount) {
        // Each wheel event moves one step by the sign of amount, whatever its size; a positive
        // amount moves toward the top. Here only 0 limits the value, and the next render applies
        // the upper limit.
        if (mode == Mode.BOARD && tab == Tab.PARTY) {
            peopleScroll = Math.max(0, peopleScroll - (int) Math.signum(amount));
            return true;
        }
        if (mode == Mode.BOARD && tab == Tab.BESTIARY) {
            int[] a = beastAreas;
            // Wheel events over the last drawn detail rectangle scroll the detail text; anywhere
            // else they scroll the list.
            if (mx >= a[4] && mx < a[6] && my >= a[5] && my < a[7]) {
                beastDetailScroll = Math.max(0, beastDetailScroll - (int) Math.signum(amount));
            } else {
                beastScroll = Math.max(0, beastScroll - (int) Math.signum(amount));
            }
            return true;
        }
        if (mode == Mode.BOARD && tab == Tab.MISSIONS) {
            boardScroll = Math.max(0, boardScroll - (int) Math.signum(amount));
            return true;
        }
        if (mode == Mode.BOARD && tab == Tab.SHOP) {
            int[] a = shopArea;
            // In the shop, the wheel changes the selection through press("srow:...") instead of a
            // scroll offset, and only while the cursor is inside shopArea.
            if (mx >= a[0] && mx < a[2] && my >= a[1] && my < a[3]) {
                press("srow:" + class_3532.method_15340(shopSel - (int) Math.signum(amount), 0, Math.max(0, shopRows() - 1)));
            }
            return true;
        }
        if (mode == Mode.BOARD && tab == Tab.TOOLS) {
            int[] a = toolAreas;
            if (mx >= a[4] && mx < a[6] && my >= a[5] && my < a[7]) {
                toolDetailScroll = Math.max(0, toolDetailScroll - (int) Math.signum(amount));
            } else {
                toolScroll = Math.max(0, toolScroll - (int) Math.signum(amount));
            }
            return true;
        }
        return super.method_25401(mx, my, amount);
    }

    /**
     * Names may carry a ":uuid" suffix. If that suffix does not parse, the press returns false
     * without arming or sending anything. Names with no colon have a null target.
     */
    private boolean pressParty(String name) {
        int colon = name.indexOf(':');
        UUID target = null;
        if (colon > 0) {
            try {
                target = UUID.fromString(name.substring(colon + 1));
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        String verb = colon > 0 ? name.substring(0, colon) : name;
        // leave, disband and kick only go through on a second press while armed
        boolean risky = verb.equals("pleave") || verb.equals("pdisband") || verb.equals("pkick");
        // The first press only arms the name and plays a cue. The same name pressed again within
        // 60 units goes through, and pressing a different risky name re-arms to that one.
        if (risky && !armed(name)) {
            armed = name;
            armedAt = ClientState.now();
            Sfx.ui(Terminal.S_SELECT, 0.7F, 0.8F);
            return true;
        }
        // Any non-risky press, or a confirmed risky one, clears the armed state.
        armed = "";
        String act = switch (verb) {
            case "pinv" -> "invite";
            case "pjoin" -> "join";
            case "pdecl" -> "decline";
            case "pkick" -> "kick";
            case "ppromo" -> "promote";
            case "pleave" -> "leave";
            case "pdisband" -> "disband";
            case "pcallopen" -> "callopen";
            case "pcalldecline" -> "calldecline";
            default -> null;
        };
        // Unknown verbs return false. After sending, peopleAsked is reset so the next party render
        // requests the people list again.
        if (act == null) return false;
        Sfx.ui(act.equals("join") || act.equals("invite") ? Terminal.S_ACCEPT : Terminal.S_SELECT, 0.7F, 1.0F);
        PartyClient.act(act, target);
        peopleAsked = -1000;
        return true;
    }

    /**
     * Both return copies, so callers cannot change the live rectangles.
     */
    public Set<String> hitNames() { return new LinkedHashSet<>(hits.keySet()); }
    public int @Nullable [] hitBox(String name) { var r = hits.get(name); return r == null ? null : r.clone(); }

    private void renderBestiary(class_332 ctx, class_327 font, int x, int y, int w, int h, int mx, int my, int by) {
        List<MissionUi.BeastRow> list = MissionUi.bestiary;
        int lx = x + 8, lw = Math.round(w * 0.52f), rx = lx + lw + 8, rw = x + w - 8 - rx;
        int bottom = y + h - 6;
        // The header counts entries with seen() true and entries with at least one absorbed.
        int seen = 0, absorbed = 0; for (MissionUi.BeastRow b : list) { if (b.seen()) seen++; if (b.absorbed() > 0) absorbed++; }
        text(ctx, font, class_2561.method_43469("screen.quatero.terminal.beast.head", seen, list.size(), absorbed).getString(), lx + 2, by + 3, lw - 2, DIM, "beast:head", mx, my);
        ctx.method_25294(lx, by + 13, lx + lw, by + 14, EDGE);
        ctx.method_25294(rx, by + 13, rx + rw, by + 14, EDGE);
        // The key hint sits 12 pixels above the panel bottom and also marks the lower edge of the
        // detail text.
        int ky = y + h - 12;
        textOnly(ctx, font, class_2561.method_43471("screen.quatero.terminal.beast.keys").getString(), rx, ky, rw, -10853768, "beast:hint");
        if (list.isEmpty()) {
            text(ctx, font, class_2561.method_43471("screen.quatero.terminal.shop.loading").getString(), lx + 4, by + 20, lw - 6, DIM, "beast:loading", mx, my);
            return;
        }
        int count = list.size();
        int rh = BEAST_ROW;
        int listTop = by + 17;
        // Rows fit from listTop to 6 pixels above the panel bottom. Under ClientBreak.on("list"),
        // every entry is shown and the row height is bounded to 10..14; for example, 120 pixels
        // for 10 entries gives 12.
        int visible = Math.max(1, (bottom - listTop) / rh);
        if (ClientBreak.on("list")) {
            rh = class_3532.method_15340((y + h - 10 - listTop) / count, 10, 14);
            visible = count;
        }
        beastVisRows = visible;
        // The selection and scroll are bounded here because the bestiary list may have changed
        // since the last key press.
        beastSel = class_3532.method_15340(beastSel, 0, count - 1);
        beastScroll = class_3532.method_15340(beastScroll, 0, Math.max(0, count - visible));
        boolean bar = count > visible;
        int barW = bar ? 4 : 0, rwi = lw - barW;
        int listBottom = listTop + Math.min(visible, count) * rh;
        // Grade labels 0 through 7 are measured so the name column starts after the widest one.
        int gradeW = 0; for (int g = 0; g <= 7; g++) gradeW = Math.max(gradeW, font.method_1727(class_2561.method_43471("screen.quatero.terminal.beast.grade." + g).getString()));
        int after = lx + 5 + gradeW + 5;
        int diaW = font.method_1727("\u25c6");
        // The array is updated in place, and these four slots are exposed through
        // beastScrollState().
        beastAreas[0] = lx; beastAreas[1] = listTop; beastAreas[2] = lx + lw; beastAreas[3] = listBottom;
        ctx.method_44379(lx, listTop, lx + lw, listBottom);
        for (int i = 0; i < Math.min(visible, count - beastScroll); i++) {
            int idx = beastScroll + i;
            MissionUi.BeastRow b = list.get(idx);
            int iy = listTop + i * rh;
            boolean hot = mx >= lx && mx < lx + rwi && my >= iy && my < iy + rh - 1;
            ctx.method_25294(lx, iy, lx + rwi, iy + rh - 1, idx == beastSel ? SEL : hot ? 1075849792 : ROW);
            if (idx == beastSel) ctx.method_25294(lx, iy, lx + 2, iy + rh - 1, GOLD);
            // Text is centred vertically in the row: with rh 12, the offset is (12 - 9) / 2 + 1 =
            // 2.
            int tt = iy + (rh - 9) / 2 + 1;
            int unknown = -11906972;
            textOnly(ctx, font, class_2561.method_43471("screen.quatero.terminal.beast.grade." + b.grade()).getString(), lx + 5, tt, gradeW, b.seen() ? GOLD : unknown, "beast:grade:" + idx);
            String tail = class_2561.method_43469("screen.quatero.terminal.beast.count", b.exorcised(), b.absorbed()).getString();
            int countW = font.method_1727(tail), countX = lx + rwi - 4 - countW;
            textOnly(ctx, font, tail, countX, tt, countW, b.seen() ? -4669488 : unknown, "beast:count:" + idx);
            // The absorbed mark sits 4 pixels left of the counts. The name fills from after to 3
            // pixels before the mark, and because it goes through text() a clipped name can set
            // the hover tip.
            int markX = countX - 4 - diaW;
            if (b.absorbed() > 0) textOnly(ctx, font, "\u25c6", markX, tt, diaW, GOLD, "beast:mark:" + idx);
            text(ctx, font, b.seen() ? class_2561.method_43471("entity.quatero." + b.id()).getString()
                : class_2561.method_43471("screen.quatero.terminal.beast.unknown").getString(), after, tt,
                markX - 3 - after, b.seen() ? INK : unknown, "beast:name:" + idx, mx, my);
            box("beast:row:" + idx, lx, iy, lx + rwi, iy + rh - 1);
            hits.put("brow:" + idx, new int[]{lx, iy, lx + rwi, iy + rh - 1});
        }
        ctx.method_44380();
        if (bar) {
            // The thumb math follows the mission list, using a track one pixel shorter than the
            // rows.
            int th = listBottom - listTop - 1, bh = Math.max(6, th * visible / count);
            int bly = listTop + (th - bh) * beastScroll / Math.max(1, count - visible);
            ctx.method_25294(lx + lw - 2, listTop, lx + lw, listTop + th, 1090519039);
            ctx.method_25294(lx + lw - 2, bly, lx + lw, bly + bh, GOLD);
            box("beast:bar", lx + lw - 2, listTop, lx + lw, listTop + th);
        }
        // beastSel is already bounded and the list is non-empty here, so the detail always shows a
        // real entry.
        MissionUi.BeastRow b = list.get(beastSel);
        int dy = by + 19;
        text(ctx, font, (b.seen() ? class_2561.method_43471("entity.quatero." + b.id())
            : class_2561.method_43471("screen.quatero.terminal.beast.unknown")).getString(), rx + 2, dy, rw - 4, INK, "beast:detail:name", mx, my);
        dy += 12;
        class_2561 canon = class_2561.method_43471(b.canon() ? "screen.quatero.terminal.beast.canon" : "screen.quatero.terminal.beast.original");
        // The canon/original label is right-aligned in at most half the column, and the grade text
        // gets the width that remains.
        int canonW = textRight(ctx, font, canon.getString(), rx + rw - 2, dy, Math.max(0, rw / 2 - 4), DIM, "beast:detail:canon", mx, my);
        class_2561 gradeName = class_2561.method_43471("screen.quatero.terminal.beast.grade." + b.grade());
        text(ctx, font, gradeName.getString(), rx + 2, dy, rw - 10 - canonW, GOLD, "beast:detail:grade", mx, my);
        dy += 14;
        // daH is how many 10-pixel lines fit above the key hint; beastAreas[4..7] records that
        // rectangle for the wheel handler.
        int daH = Math.max(0, (ky - 3 - dy) / 10);
        beastAreas[4] = rx; beastAreas[5] = dy; beastAreas[6] = rx + rw; beastAreas[7] = dy + daH * 10;
        List<class_5481> lines = new ArrayList<>(); List<Integer> lineColors = new ArrayList<>();
        beastLines(font, b, rw - 4, lines, lineColors);
        int arrowW = font.method_1727("\u25bc") + 2;
        // Text is wrapped at full width first. If it overflows, it is wrapped again narrower to
        // leave room for the scroll arrows, which can add lines before the scroll is bounded.
        if (lines.size() > daH) { lines.clear(); lineColors.clear(); beastLines(font, b, rw - 4 - arrowW, lines, lineColors); }
        beastDetailScroll = class_3532.method_15340(beastDetailScroll, 0, Math.max(0, lines.size() - daH));
        // The up arrow shows when lines are hidden above, and the down arrow (on the last visible
        // line) when lines are hidden below.
        boolean up = beastDetailScroll > 0, down = beastDetailScroll + daH < lines.size();
        for (int i = 0; i < Math.min(daH, lines.size() - beastDetailScroll); i++) {
            int idx = beastDetailScroll + i, ly = dy + i * 10;
            class_5481 seg = lines.get(idx);
            ctx.method_35720(font, seg, rx + 2, ly, lineColors.get(idx));
            box("beast:detail:line:" + idx, rx + 2, ly, rx + 2 + font.method_30880(seg), ly + 9);
        }
        if (up) textOnly(ctx, font, "\u25b2", rx + rw - font.method_1727("\u25b2"), dy, font.method_1727("\u25b2"), DIM, "beast:detail:up");
        if (down && daH > 0) { int ay = dy + (daH - 1) * 10; textOnly(ctx, font, "\u25bc", rx + rw - font.method_1727("\u25bc"), ay, font.method_1727("\u25bc"), DIM, "beast:detail:down"); }
    }

    /**
     * Fills two parallel lists, lines and their colours: the clue or unknown text, a blank line,
     * the exorcised and absorbed counts, and a role line only when something was absorbed. Wrap
     * width is at least 10.
     */
    private static void beastLines(class_327 font, MissionUi.BeastRow b, int wrap,
            List<class_5481> out, List<Integer> colors) {
        for (class_5481 l : font.method_1728(b.seen() ? class_2561.method_43471("msn.quatero.clue." + b.id())
                : class_2561.method_43471("screen.quatero.terminal.beast.unknown.body"), Math.max(10, wrap))) { out.add(l); colors.add(-4669488); }
        out.add(class_5481.field_26385); colors.add(DIM);
        for (class_5481 l : font.method_1728(class_2561.method_43469("screen.quatero.terminal.beast.exorcised", b.exorcised()), Math.max(10, wrap))) { out.add(l); colors.add(DIM); }
        for (class_5481 l : font.method_1728(class_2561.method_43469("screen.quatero.terminal.beast.absorbed", b.absorbed()), Math.max(10, wrap))) { out.add(l); colors.add(b.absorbed() > 0 ? GOLD : DIM); }
        if (b.absorbed() > 0) for (class_5481 l : font.method_1728(class_2561.method_43469("screen.quatero.terminal.beast.role", class_2561.method_43471("screen.quatero.csm_stock.role." + b.id())), Math.max(10, wrap))) { out.add(l); colors.add(-3562753); }
    }

    /**
     * Returns the first visible index that keeps sel on screen. With first 3 and vis 5, the
     * visible range is 3..7: sel 9 gives 5, sel 1 gives 1, and sel 5 keeps 3.
     */
    static int follow(int sel, int first, int vis) {
        if (sel < first) return sel;
        if (sel >= first + vis) return sel - vis + 1;
        return first;
    }

    /**
     * Clipped label without a hover tip. It draws nothing when maxW < 1 and records a box as wide
     * as the drawn text and 9 pixels tall.
     */
    private void textOnly(class_332 ctx, class_327 font, String s, int x, int y, int maxW, int color, String name) {
        if (maxW < 1) return;
        String out = clip(font, s, maxW); ctx.method_25303(font, out, x, y, color);
        box(name, x, y, x + font.method_1727(out), y + 9);
    }

    /**
     * Goods plus one reroll row, or 0 while no shop data has arrived.
     */
    private int shopRows() { var s = MissionUi.shop; return s == null ? 0 : s.goods().size() + 1; }

    private void renderShop(class_332 ctx, class_327 font, int x, int y, int w, int h, int mx, int my, float op, int by) {
        MissionUi.Shop sh = MissionUi.shop;
        int lx = x + 8, lw = Math.round(w * 0.40f), rx = lx + lw + 8, rw = x + w - 8 - rx;
        head(ctx, font, "msn.quatero.ui.head.account", lx, by, GOLD, op);
        ctx.method_25294(lx, by + 13, lx + lw, by + 14, EDGE);
        head(ctx, font, "msn.quatero.ui.head.shop", rx, by, -856346, op);
        ctx.method_25294(rx, by + 13, rx + rw, by + 14, EDGE);
        int bby = y + h - 26;
        // Until shop data arrives, only the two headings and a loading line are drawn, so no shop
        // row or buy button is clickable.
        if (sh == null) { ctx.method_27535(font, class_2561.method_43471("screen.quatero.terminal.shop.loading"), lx + 4, by + 20, DIM); return; }

        ctx.method_27535(font, class_2561.method_43471("screen.quatero.terminal.shop.balance"), lx + 4, by + 19, DIM);
        String bal = Grade.yenText(sh.balance()).getString();
        // The balance is drawn at the scale PixelText.fit picks for the column width minus 8, with
        // 2 as its last argument.
        PixelText.draw(ctx, font, bal, lx + 4, by + 30, PixelText.fit(font, class_2561.method_43470(bal), lw - 8, 2), GOLD, 0);
        int yy = by + 54;
        ctx.method_27535(font, class_2561.method_43471("screen.quatero.terminal.shop.log"), lx + 4, yy, DIM);
        yy += 12;
        if (sh.log().isEmpty()) ctx.method_27535(font, class_2561.method_43471("screen.quatero.terminal.shop.nolog"), lx + 4, yy, -10853768);
        // Log lines fill down to 10 pixels above the panel bottom. A zero delta counts as a gain
        // and gets a plus sign.
        int logRoom = Math.max(0, (y + h - 10 - yy) / 10);
        for (int i = 0; i < Math.min(sh.log().size(), logRoom); i++) {
            MissionUi.LogLine e = sh.log().get(i);
            int gain = e.delta() >= 0 ? 1 : 0;
            String d = (gain == 1 ? "+" : "-") + Grade.yenText(Math.abs(e.delta())).getString();
            ctx.method_25303(font, clip(font, Bank.whyText(e.why()).getString(), lw - 12 - font.method_1727(d)), lx + 4, yy + i * 10, -4669488);
            ctx.method_25303(font, d, lx + lw - 4 - font.method_1727(d), yy + i * 10, gain == 1 ? GOLD : RED);
        }

        int n = sh.goods().size();
        int bodyTop = by + 18, resultY = bby - 12;
        int room = resultY - 6 - bodyTop;
        // The row height divides the space among n goods plus the reroll row, bounded to 10..16.
        // vis saves one row for reroll. With n 20 and 150 pixels, rh is 10 and vis is min(20, 14)
        // = 14.
        int rh = class_3532.method_15340(room / (n + 1), 10, 16);
        shopSel = class_3532.method_15340(shopSel, 0, n);
        int vis = Math.max(1, Math.min(n, room / rh - 1));
        // The list keeps the selection near the middle: shopSel 10 with vis 14 gives 10 - 7 = 3,
        // bounded to 0..n - vis. Selecting reroll (shopSel n) scrolls to the end.
        int scroll = class_3532.method_15340(shopSel - vis / 2, 0, Math.max(0, n - vis));
        boolean bar = n > vis;
        int barW = bar ? 4 : 0;
        int rowW = rw - barW;
        shopArea = new int[]{rx, bodyTop, rx + rw, bodyTop + vis * rh};
        if (bar) {
            int total = vis * rh - 1;
            int th = Math.max(6, total * vis / n);
            int ty = bodyTop + (total - th) * scroll / Math.max(1, n - vis);
            ctx.method_25294(rx + rw - 2, bodyTop, rx + rw, bodyTop + total, 1090519039);
            ctx.method_25294(rx + rw - 2, ty, rx + rw, ty + th, GOLD);
            box("shop:bar", rx + rw - 2, bodyTop, rx + rw, bodyTop + total);
        }
        for (int i = 0; i < Math.min(vis, n - scroll); i++) {
            int idx = scroll + i;
            MissionUi.Good g = sh.goods().get(idx);
            int ry = bodyTop + i * rh;
            // low greys out the row and shows the required grade instead of the price. broke turns
            // the price red.
            boolean low = sh.grade() < g.minGrade();
            boolean broke = sh.balance() < g.price();
            boolean hot = mx >= rx && mx < rx + rowW && my >= ry && my < ry + rh - 1;
            ctx.method_25294(rx, ry, rx + rowW, ry + rh - 1, idx == shopSel ? SEL : hot ? 1075849792 : ROW);
            if (idx == shopSel) ctx.method_25294(rx, ry, rx + 2, ry + rh - 1, GOLD);
            // s shrinks the 16-pixel item image to the row: rh 10 gives 9/16 = 0.5625, so the
            // image is 9 pixels tall, with an offset of (9 - 9) / 2 = 0.
            float s = Math.min(1f, (rh - 1) / 16f);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(rx + 4, ry + (rh - 1 - 16 * s) / 2f, 0);
            ctx.method_51448().method_22905(s, s, 1);
            ctx.method_51427(g.stack(), 0, 0);
            ctx.method_51448().method_22909();

            String name = g.stack().method_7964().getString() + (g.stack().method_7947() > 1 ? " \u00d7" + g.stack().method_7947() : "");
            String tail = low ? class_2561.method_43469("screen.quatero.terminal.shop.grade", Grade.name(g.minGrade())).getString()
                    : Grade.yenText(g.price()).getString();
            ctx.method_25303(font, tail, rx + rowW - 4 - font.method_1727(tail), ry + (rh - 9) / 2, low ? -11906972 : broke ? RED : GOLD);
            ctx.method_25303(font, clip(font, name, rowW - 32 - font.method_1727(tail)), rx + 24, ry + (rh - 9) / 2, low ? -11906972 : INK);
            hits.put("srow:" + idx, new int[]{rx, ry, rx + rowW, ry + rh - 1});
        }
        // The reroll row sits 4 pixels below the visible goods. free is true only for rerollState
        // 0; other states replace the price with a label keyed by the state, and the row number
        // shows rr() + 1.
        int rrY = bodyTop + vis * rh + 4, rrH = rh;
        boolean rrSel = shopSel == n;
        boolean free = sh.rerollState() == 0, can = sh.balance() >= sh.rerollPrice();
        ctx.method_25294(rx, rrY, rx + rw, rrY + rrH - 1, rrSel ? SEL : mx >= rx && mx < rx + rw && my >= rrY && my < rrY + rrH - 1 ? 1075849792 : ROW);
        if (rrSel) ctx.method_25294(rx, rrY, rx + 2, rrY + rrH - 1, GOLD);
        int rryy = rrY + (rh - 9) / 2;
        var rrN = class_2561.method_43469("screen.quatero.terminal.shop.reroll", sh.rr() + 1);
        String rrCost = free ? Grade.yenText(sh.rerollPrice()).getString()
                : class_2561.method_43471("screen.quatero.terminal.shop.reroll.off." + sh.rerollState()).getString();
        ctx.method_25303(font, rrCost, rx + rw - 4 - font.method_1727(rrCost), rryy, free ? (can ? GOLD : RED) : -11906972);
        ctx.method_25303(font, clip(font, rrN.getString(), rw - 14 - font.method_1727(rrCost)), rx + 6, rryy, free ? INK : -11906972);
        hits.put("srow:" + n, new int[]{rx, rrY, rx + rw, rrY + rrH - 1});
        boolean rrEnabled = free && can;

        // For 160 units after a shop result, a message is chosen: refusals use the lowercased
        // result as a key; OK with arg "reroll" gets the reroll text; otherwise the bought good's
        // name is looked up by id, falling back to the raw arg.
        if (!sh.result().isEmpty() && ClientState.now() - sh.at() < 160) {
            boolean ok = sh.result().equals("OK");
            class_2561 msg;
            if (!ok) {
                msg = class_2561.method_43471("msn.quatero.shop.refuse." + sh.result().toLowerCase(Locale.ROOT));
            } else if (sh.arg().equals("reroll")) {
                msg = class_2561.method_43471("msn.quatero.shop.ok.reroll");
            } else {
                MissionUi.Good bought = sh.goods().stream().filter(g -> g.id().equals(sh.arg())).findFirst().orElse(null);
                msg = class_2561.method_43469("msn.quatero.shop.ok.buy",
                        bought == null ? class_2561.method_43470(sh.arg()) : bought.stack().method_7964());
            }
            ctx.method_25303(font, clip(font, (ok ? "\u2713 " : "\u2715 ") + msg.getString(), rw), rx, resultY, ok ? GOLD : RED);
        }

        // The bottom button acts on the selected row. Its enabled test matches the checks
        // press("buy:...") and press("reroll") make before sending.
        boolean isReroll = shopSel >= n;
        MissionUi.Good good = isReroll ? null : sh.goods().get(shopSel);
        boolean enabled = isReroll ? rrEnabled : sh.grade() >= good.minGrade() && sh.balance() >= good.price();
        int bw = 86, bx = rx + rw - bw;
        ctx.method_25294(bx - 1, bby - 1, bx + bw + 1, bby + 21, enabled ? (mx >= bx && mx < bx + bw && my >= bby && my < bby + 20 ? GOLD : -5207494) : -12961212);
        ctx.method_25294(bx, bby, bx + bw, bby + 20, enabled ? -15068152 : -15395300);
        PixelText.centered(ctx, font, class_2561.method_43471(isReroll ? "msn.quatero.ui.btn.reroll" : "msn.quatero.ui.btn.buy"), bx + bw / 2f, bby + 10, 1,
                PixelText.alpha(GOLD, enabled ? 1 : 0.35f), 0);
        if (enabled) hits.put("buy", new int[]{bx, bby, bx + bw, bby + 20});
        ctx.method_25303(font, clip(font, class_2561.method_43471("screen.quatero.terminal.shop.keys").getString(), rw - bw - 6), rx, bby + 6, -10853768);
    }

    private void renderTools(class_332 ctx, class_327 font, int x, int y, int w, int h,
                             int mx, int my, float op, int by) {
        ToolClient.ToolUi.Data d = ToolClient.ToolUi.data;
        // fit is false when ToolBreak.on("ui1130") is on; it controls whether overflowing action
        // buttons are moved or resized below.
        boolean fit = !ToolBreak.on("ui1130");
        int lx = x + 8, right = x + w - 8, bottom = y + h - 6;
        int lw = class_3532.method_15340(Math.round(w * 0.42f), 110, 200);
        int rx2 = lx + lw + 8, rw = right - rx2;
        headFit(ctx, font, "screen.quatero.terminal.tools.head", lx, by, lw, GOLD, op, "head:list", mx, my);
        ctx.method_25294(lx, by + 13, lx + lw, by + 14, EDGE);
        int dHead0 = headFit(ctx, font, "screen.quatero.terminal.tools.detail", rx2, by, rw, -856346, op, "head:detail", mx, my);
        ctx.method_25294(rx2, by + 13, rx2 + rw, by + 14, EDGE);
        int ry = by + 17, listBottom = bottom - 13, detailBottom = listBottom - 11;
        // A fresh array each call. Slot 3 is corrected to the exact row bottom once the visible
        // count is known.
        toolAreas = new int[]{lx, ry, lx + lw, listBottom - 3, rx2, ry, rx2 + rw, detailBottom - 2};
        if (d == null) {
            text(ctx, font, class_2561.method_43471("screen.quatero.terminal.shop.loading").getString(), lx + 4, ry + 3, lw - 6, DIM, "list:loading", mx, my);
            return;
        }
        // Balance and shard count are right-aligned in the space beside the detail heading.
        textRight(ctx, font, class_2561.method_43469("screen.quatero.terminal.tools.balance", Grade.yenText(d.balance()), d.shards()).getString(),
                rx2 + rw, by + 2, rw - dHead0 - 8, GOLD, "head:balance", mx, my);
        List<ToolClient.ToolUi.Entry> entries = d.entries();
        if (entries.isEmpty()) {
            int yy = ry + 3, li = 0;
            for (class_5481 line : font.method_1728(class_2561.method_43471("screen.quatero.terminal.tools.none"), lw - 6)) {
                if (yy + 9 > bottom) break;
                ctx.method_35720(font, line, lx + 4, yy, DIM);
                box("list:none:" + (li++), lx + 4, yy, lx + 4 + font.method_30880(line), yy + 9);
                yy += 10;
            }
            return;
        }
        int count = entries.size(), rh = 18;
        // Rows are 18 pixels. toolSel and toolScroll are bounded against the current entry count
        // before any row is drawn.
        int visible = Math.max(1, (listBottom - 3 - ry) / rh);
        toolVisRows = visible;
        toolSel = class_3532.method_15340(toolSel, 0, count - 1);
        toolScroll = class_3532.method_15340(toolScroll, 0, Math.max(0, count - visible));
        boolean bar = count > visible;
        int barW = bar ? 4 : 0, rwi = lw - barW, sh = visible * rh;
        toolAreas[3] = ry + sh;
        ctx.method_44379(lx, ry, lx + lw, ry + sh);
        for (int i = 0; i < Math.min(visible, count - toolScroll); i++) {
            int idx = toolScroll + i;
            ToolClient.ToolUi.Entry e = entries.get(idx);
            int iy = ry + i * rh;
            boolean hot = mx >= lx && mx < lx + rwi && my >= iy && my < iy + rh - 1;
            ctx.method_25294(lx, iy, lx + rwi, iy + rh - 1, idx == toolSel ? SEL : hot ? 1075849792 : ROW);
            if (idx == toolSel) ctx.method_25294(lx, iy, lx + 2, iy + rh - 1, GOLD);
            ctx.method_51427(e.stack(), lx + 4, iy + 1);
            // The tail is the short rank when rolled, plus " +care" when care is above 0. An
            // unrolled tool with care 2 shows " +2".
            String kind = ToolStack.rolled(e.stack())
                    ? class_2561.method_43471("tool.quatero.rank_short." + ToolStack.rank(e.stack())).getString() : "";
            int care = ToolStack.care(e.stack());
            if (care > 0) kind += " +" + care;
            int kw = font.method_1727(kind);
            if (kw > 0) {
                ctx.method_25303(font, kind, lx + rwi - 4 - kw, iy + 5, GOLD);
                box("list:tail:" + idx, lx + rwi - 4 - kw, iy + 5, lx + rwi - 4, iy + 14);
            }
            text(ctx, font, e.stack().method_7964().getString(), lx + 24, iy + 5,
                    lx + rwi - 4 - kw - (kw > 0 ? 4 : 0) - (lx + 24),
                    ToolStack.worn(e.stack()) ? RED : INK, "list:name:" + idx, mx, my);
            box("list:row:" + idx, lx, iy, lx + rwi, iy + rh - 1);
            hits.put("trow:" + idx, new int[]{lx, iy, lx + rwi, iy + rh - 1});
        }
        ctx.method_44380();
        if (bar) {
            int th = sh - 1, bh = Math.max(6, th * visible / count);
            int ty = ry + (th - bh) * toolScroll / Math.max(1, count - visible);
            ctx.method_25294(lx + lw - 2, ry, lx + lw, ry + th, 1090519039);
            ctx.method_25294(lx + lw - 2, ty, lx + lw, ty + bh, GOLD);
            box("list:bar", lx + lw - 2, ry, lx + lw, ry + th);
        }
        // The detail rows are built in parallel with their colours: variance or unrolled, ropes
        // for non-damageable defs, a worn warning, an affix-and-care line, and the lock state.
        ToolClient.ToolUi.Entry e = entries.get(toolSel);
        class_1799 it = e.stack();
        ToolDef def = ToolStack.def(it);
        boolean rolled = ToolStack.rolled(it);
        // Locked when the player's grade is below the entry's lock grade; it disables every action
        // button.
        boolean locked = d.grade() < e.lock();
        List<class_2561> rows = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (rolled) rows.add(class_2561.method_43469("tool.quatero.variance",
                pct(ToolStack.var(it, 0)), pct(ToolStack.var(it, 1)), pct(ToolStack.var(it, 2))));
        else rows.add(class_2561.method_43471("tool.quatero.unrolled"));
        colors.add(-4669488);
        if (def != null && !def.damageable()) { rows.add(class_2561.method_43469("tool.quatero.ropes",
                ToolStack.ropes(it), ToolStack.maxRopes(it))); colors.add(-3562753); }
        if (ToolStack.worn(it)) { rows.add(class_2561.method_43471(
                def != null && def.id().equals("playful_cloud")
                        ? "tool.quatero.worn.playful_cloud" : "tool.quatero.worn")); colors.add(RED); }
        Affix affix = ToolStack.affix(it);
        class_5250 wear = class_2561.method_43473();
        if (rolled && affix != null) {
            wear.method_10852(class_2561.method_43469("tool.quatero.affix", class_2561.method_43471("tool.quatero.affix." + affix.key)))
                    .method_10852(class_2561.method_43470("\u30fb"));
        }
        wear.method_10852(class_2561.method_43469("screen.quatero.terminal.tools.care", ToolStack.care(it)));
        rows.add(wear); colors.add(-7351297);
        rows.add(class_2561.method_43469(locked ? "screen.quatero.terminal.tools.locked" : "screen.quatero.terminal.tools.unlocked",
                Grade.name(e.lock())));
        colors.add(locked ? RED : DIM);
        int ix = rx2, dyA = ry, ibot = detailBottom - 2;
        // A 32-pixel icon with three header lines is used only if the header plus 10 pixels per
        // detail row fit; otherwise the icon is 16 and the rank line is dropped.
        boolean big = ibot - dyA >= 36 + rows.size() * 10;
        int icon = big ? 32 : 16;
        int textX = ix + icon + 6, textW = ix + rw - textX;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(ix + 1, dyA, 0);
        if (big) ctx.method_51448().method_22905(2, 2, 1);
        ctx.method_51427(it, 0, 0);
        ctx.method_51448().method_22909();
        box("detail:icon", ix + 1, dyA, ix + 1 + icon, dyA + icon);
        text(ctx, font, it.method_7964().getString(), textX, dyA + (big ? 1 : 0), textW, INK, "detail:name", mx, my);
        if (def != null) {
            text(ctx, font, class_2561.method_43469("tool.quatero.class", Grade.name(def.grade()), def.tier())
                    .getString(), textX, dyA + (big ? 12 : 10), textW, GOLD, "detail:class", mx, my);
        }
        if (big && rolled) text(ctx, font, class_2561.method_43471("tool.quatero.rank." +
                ToolStack.rank(it)).getString(), textX, dyA + 23, textW, DIM, "detail:rank", mx, my);
        // Detail rows start below the header. Arrow width is reserved only when scrolling is
        // possible, and detail rows go through text(), so clipped rows can set the hover tip.
        int dy = dyA + (big ? 36 : 21), dshown = Math.max(0, (ibot - dy) / 10);
        toolDetailScroll = class_3532.method_15340(toolDetailScroll, 0, Math.max(0, rows.size() - dshown));
        boolean dUp = toolDetailScroll > 0, dDown = toolDetailScroll + dshown < rows.size();
        int dArr = (dUp || dDown) ? font.method_1727("\u25bc") + 2 : 0;
        for (int i = 0; i < Math.min(dshown, rows.size() - toolDetailScroll); i++) {
            int idx = toolDetailScroll + i;
            text(ctx, font, rows.get(idx).getString(), ix + 2, dy + i * 10, rw - 4 - dArr, colors.get(idx),
                    "detail:line:" + idx, mx, my);
        }
        if (dUp) { ctx.method_25303(font, "\u25b2", ix + rw - font.method_1727("\u25b2"), dy, DIM);
            box("detail:up", ix + rw - font.method_1727("\u25b2"), dy, ix + rw, dy + 9); }
        if (dDown && dshown > 0) { int ay = dy + (dshown - 1) * 10; ctx.method_25303(font, "\u25bc", ix + rw - font.method_1727("\u25bc"), ay, DIM);
            box("detail:down", ix + rw - font.method_1727("\u25bc"), ay, ix + rw, ay + 9); }
        if (!d.result().isEmpty() && ClientState.now() - d.at() < 160) {
            boolean ok = d.result().equals("OK");
            class_2561 msg = ok ? class_2561.method_43471("screen.quatero.terminal.tools.ok." + d.what())
                    : class_2561.method_43471("screen.quatero.terminal.tools.refuse." + d.result().toLowerCase(Locale.ROOT));
            text(ctx, font, (ok ? "\u2713 " : "\u2715 ") + msg.getString(), ix, detailBottom, rw, ok ? GOLD : RED, "result", mx, my);
        }
        // Care needs a positive price and enough yen. Reroll allows a price of 0 but needs a
        // shard. Repair needs a positive price. A negative price shows the care-max or
        // repair-unavailable label, and a repair price of 0 shows "full".
        boolean canCare = !locked && e.care() > 0 && d.balance() >= e.care();
        boolean canReroll = !locked && e.reroll() >= 0 && d.balance() >= e.reroll() && d.shards() >= 1;
        boolean canRepair = !locked && e.repair() > 0 && d.balance() >= e.repair();
        String care = e.care() < 0 ? class_2561.method_43471("screen.quatero.terminal.tools.btn.care_max").getString()
                : class_2561.method_43469("screen.quatero.terminal.tools.btn.care", ToolStack.care(it) + 1, Grade.yenText(e.care())).getString();
        String reroll = class_2561.method_43469("screen.quatero.terminal.tools.btn.reroll", Grade.yenText(Math.max(0L, e.reroll()))).getString();
        String repair = e.repair() < 0 ? class_2561.method_43471("screen.quatero.terminal.tools.btn.repair_no").getString()
                : e.repair() == 0 ? class_2561.method_43471("screen.quatero.terminal.tools.btn.repair_full").getString()
                : class_2561.method_43469("screen.quatero.terminal.tools.btn.repair", Grade.yenText(e.repair())).getString();
        // The nails button exists only when e.nails() is non-negative. Its label shows
        // ToolConfig.C.nailCount, and it is enabled when unlocked and the balance covers the
        // price.
        boolean canNail = e.nails() >= 0;
        String nail = class_2561.method_43469("screen.quatero.terminal.tools.btn.nails",
                ToolConfig.C.nailCount, Grade.yenText(Math.max(0L, e.nails()))).getString();
        String[] labels = canNail ? new String[]{care, reroll, repair, nail}
                : new String[]{care, reroll, repair};
        String[] actions = canNail ? new String[]{"tcare", "treroll", "trepair", "tnails"}
                : new String[]{"tcare", "treroll", "trepair"};
        boolean[] on = canNail ? new boolean[]{canCare, canReroll, canRepair, !locked && d.balance() >= e.nails()}
                : new boolean[]{canCare, canReroll, canRepair};
        // total is the summed button widths plus gaps. For widths 60, 70 and 50 with gap 4 it is
        // 188: if the detail column is narrower but the full width allows it, buttons end at the
        // right edge.
        int n = labels.length, gap = 4;
        int total = (n - 1) * gap;
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) total += widths[i] = font.method_1727(labels[i]) + 10;
        int bx;
        // buttons that overflow the detail column spill left, or shrink to share the full width
        if (fit && total > rw) {
            if (total <= right - lx) bx = right - total;
            else {
                // When even the full width is too small, every button gets an equal integer share
                // and the row starts at the list's left edge.
                int each = (right - lx - (n - 1) * gap) / n;
                for (int i = 0; i < n; i++) widths[i] = each;
                bx = lx;
            }
        } else {
            bx = rx2;
        }
        for (int i = 0; i < n; i++) {
            fitBtn(ctx, font, bx, listBottom, labels[i], widths[i], GOLD, on[i], mx, my, actions[i]);
            bx += widths[i] + gap;
        }
    }

    /**
     * Returns 0 and records nothing when maxW cannot hold the ellipsis plus one pixel. Otherwise
     * it draws the clipped text, records its box, sets hoverTip to the full string if it was
     * clipped and hovered, and returns the drawn width.
     */
    private int text(class_332 ctx, class_327 font, String s, int x, int y, int maxW, int color, String name, int mx, int my) {
        if (maxW < font.method_1727("\u2026") + 1) return 0;
        String line = clip(font, s, maxW);
        int w = font.method_1727(line); ctx.method_25303(font, line, x, y, color);
        box(name, x, y, x + w, y + 9);
        if (!line.equals(s) && mx >= x && mx < x + w && my >= y && my < y + 9) hoverTip = s;
        return w;
    }

    /**
     * The x is the right edge minus the clipped width, and maxW is passed on so text() clips to
     * the same string.
     */
    private int textRight(class_332 ctx, class_327 font, String s, int xr, int y, int maxW, int color, String name, int mx, int my) {
        if (maxW < font.method_1727("\u2026") + 1) return 0;
        return text(ctx, font, s, xr - font.method_1727(clip(font, s, maxW)), y, maxW, color, name, mx, my);
    }

    /**
     * Translated heading clipped to maxW - 2. It records its box, offers the full text as a tip
     * when clipped and hovered, and returns the drawn width.
     */
    private int headFit(class_332 ctx, class_327 font, String key, int left, int y, int maxW, int color,
            float op, String name, int mx, int my) {
        String full = class_2561.method_43471(key).getString();
        String s = clip(font, full, Math.max(0, maxW - 2));
        int w = font.method_1727(s);
        PixelText.draw(ctx, font, s, left + 2, y + 2, 1, PixelText.alpha(color, op), 0);
        box(name, left + 2, y + 2, left + 2 + w, y + 11);
        if (!s.equals(full) && mx >= left + 2 && mx < left + 2 + w && my >= y + 2 && my < y + 11) hoverTip = full;
        return w;
    }

    /**
     * ow is the outer width including the border. The label is clipped to the inner width minus 8.
     * The box is always recorded as btn:name, but the hit rectangle only when enabled.
     */
    private void fitBtn(class_332 ctx, class_327 font, int x0, int y0, String label,
            int ow, int color, boolean on, int mx, int my, String hit) {
        int x = x0 + 1, y = y0 + 1, w = ow - 2, h = 11;
        String shown = clip(font, label, Math.max(0, w - 8));
        boolean hot = mx >= x0 && mx < x0 + ow && my >= y0 && my < y0 + h + 2;
        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1,
                on ? (hot ? -1 : color) : -12961212);
        ctx.method_25294(x, y, x + w, y + h, on ? (hot ? -14015472 : -15461878) : -15395300);
        ctx.method_25303(font, shown, x + 4, y + 2, on ? color : -10853768);
        box("btn:" + hit, x - 1, y - 1, x + w + 1, y + h + 1);
        if (on) hits.put(hit, new int[]{x - 1, y - 1, x + w + 1, y + h + 1});
        if (!shown.equals(label) && hot) hoverTip = label;
    }

    /**
     * Later calls with the same name overwrite earlier rectangles in the same frame.
     */
    private void box(String name, int x0, int y0, int x1, int y1) { boxes.put(name, new int[]{x0, y0, x1, y1}); }

    /**
     * A multiplier becomes a signed whole percent: 1.15 gives +15%, 0.9 gives −10% with a minus
     * sign, and 1.0 gives ±0%.
     */
    private static String pct(float mult) {
        int p = Math.round((mult - 1f) * 100);
        return p > 0 ? "+" + p + "%" : p < 0 ? "\u2212" + (-p) + "%" : "\u00b10%";
    }

    private boolean pressTools(String name) {
        ToolClient.ToolUi.Data d = ToolClient.ToolUi.data;
        // Row presses must parse and fall inside the current entries. A new selection resets the
        // detail scroll, and the scroll adjusts like follow() using last frame's toolVisRows.
        if (name.startsWith("trow:")) {
            int idx;
            try {
                idx = Integer.parseInt(name.substring(5));
            } catch (NumberFormatException e) {
                return false;
            }
            if (d != null && idx >= 0 && idx < d.entries().size()) {
                if (idx != toolSel) {
                    Sfx.ui(Terminal.S_SELECT, 0.7F, 1.0F);
                    toolDetailScroll = 0;
                }
                toolSel = idx;
                if (toolSel < toolScroll) toolScroll = toolSel;
                else if (toolSel >= toolScroll + toolVisRows) toolScroll = toolSel - toolVisRows + 1;
                return true;
            }
            return false;
        }
        // Actions use the bounded selection and send its slot with ToolStack.uid of its stack.
        // With no data or no entries, every action name returns false.
        if (d != null && !d.entries().isEmpty()) {
            ToolClient.ToolUi.Entry e = d.entries().get(class_3532.method_15340(toolSel, 0, d.entries().size() - 1));
            String act = name.equals("tcare") ? "care"
                    : name.equals("treroll") ? "reroll"
                    : name.equals("trepair") ? "repair" : name.equals("tnails") ? "nails" : null;
            if (act == null) return false;
            ToolClient.ToolUi.act(act, e.slot(), ToolStack.uid(e.stack()));
            return true;
        }
        return false;
    }

    private void renderInside(class_332 ctx, class_327 font, int x, int y, int w, int h, float op) {
        MissionUi.Inside inside = this.inside;
        if (inside == null) return;
        class_310 mc = class_310.method_1551();
        PixelText.centered(ctx, font, class_2561.method_43471("msn.quatero.ui.head.inside"), x + w / 2.0F, y + 40, 2,
                PixelText.alpha(-53953, op), PixelText.alpha(-16777216, op));
        int ly = y + 54;
        ctx.method_27534(font, inside.objective(), x + w / 2, ly, INK);
        ly += 16;
        // Time left is the server's figure minus whole units elapsed since opening, never below 0.
        // clock() reads it as ticks, so 1200 shows as 1:00, the point where the text turns red.
        int left = Math.max(0, inside.left() - (int) Math.floor(ClientState.now() - openedAt));
        String time = class_2561.method_43469("screen.quatero.terminal.time", clock(left)).getString();
        PixelText.draw(ctx, font, time, x + w / 2.0F - font.method_1727(time), ly, 2, left < 1200 ? RED : INK, 0);
        ly += 24;
        ctx.method_27534(font, class_2561.method_43469("screen.quatero.terminal.remaining", inside.remaining(), inside.kills()),
                x + w / 2, ly, DIM);
        ly += 16;
        // The nearest exit is chosen by squared distance from the player to each exit's centre.
        // The shown distance is horizontal only, and a height gap beyond ±3 adds an up or down
        // word.
        if (mc.field_1724 != null && !inside.exits().isEmpty()) {
            class_243 pos = mc.field_1724.method_19538();
            class_2338 nearest = inside.exits().get(0);
            for (class_2338 exit : inside.exits()) {
                if (class_243.method_24953(exit).method_1025(pos) < class_243.method_24953(nearest).method_1025(pos)) {
                    nearest = exit;
                }
            }
            double dx = nearest.method_10263() + 0.5 - pos.field_1352;
            double dz = nearest.method_10260() + 0.5 - pos.field_1350;
            double dy = nearest.method_10264() - pos.field_1351;
            int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            // yaw is the bearing to the exit, from atan2(dz, dx) minus 90 degrees, minus the value
            // of the player's method_36454.
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F - mc.field_1724.method_36454();
            ctx.method_27534(font, class_2561.method_43469("screen.quatero.terminal.retreat", compass(dx, dz), dist,
                    dy > 3 ? class_2561.method_43471("screen.quatero.terminal.up")
                    : dy < -3 ? class_2561.method_43471("screen.quatero.terminal.down") : class_2561.method_43473()),
                    x + w / 2, ly, GOLD);
            arrow(ctx, x + w / 2, ly + 26, yaw);
            ly += 46;
        }
        for (MissionUi.Mate mate : inside.mates()) {
            ctx.method_27534(font, class_2561.method_43470((mate.alive() ? "\u25cf " : "\u2715 ") + mate.name()),
                    x + w / 2, ly, mate.alive() ? INK : RED);
            ly += 10;
        }
        ctx.method_27534(font, class_2561.method_43471("screen.quatero.terminal.closedInside"), x + w / 2, y + h - 14, -10853768);
    }

    /**
     * Fourteen squares step 1.2 pixels apart along yaw + 180 degrees. Half-size starts at 5 and
     * drops by one every third square, down to 1, so the trail narrows away from cy. Yaw 0 runs
     * the trail upward.
     */
    private static void arrow(class_332 ctx, int cx, int cy, float yawDeg) {
        double rad = Math.toRadians(yawDeg + 180.0F);
        // a tapering trail of squares pointing along the yaw
        for (int i = 0; i < 14; i++) {
            double r = i * 1.2;
            int px = (int) Math.round(cx - Math.sin(rad) * r);
            int py = (int) Math.round(cy + Math.cos(rad) * r);
            int half = Math.max(1, 5 - i / 3);
            ctx.method_25294(px - half, py - half, px + half, py + half, GOLD);
        }
    }

    /**
     * The direction is atan2(dx, -dz) in 0..360, rounded to the nearest 45 and wrapped mod 8. dx 0
     * and dz -1 give 0, "north"; dx 1 and dz 0 give 90, "east"; 350 degrees rounds to 8, which
     * wraps to north.
     */
    static String compass(double dx, double dz) {
        double deg = (Math.toDegrees(Math.atan2(dx, -dz)) + 360.0) % 360.0;
        String[] dirs = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return class_2561.method_43471("screen.quatero.dir." + dirs[(int) Math.round(deg / 45.0) % 8]).getString();
    }

    /**
     * Ticks are divided by 20 into whole seconds: 1250 gives 62 seconds, "1:02". Negative input
     * shows 0:00.
     */
    static String clock(int ticks) {
        int secs = Math.max(0, ticks / 20);
        return String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
    }

    /**
     * Returns s unchanged if it fits. Otherwise characters are removed from the end until the text
     * plus an ellipsis fits; if nothing fits, the ellipsis alone is returned, even if it is wider
     * than w.
     */
    public static String clip(class_327 font, String s, int w) {
        if (font.method_1727(s) <= w) return s;
        while (!s.isEmpty() && font.method_1727(s + "\u2026") > w) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only button 0 is handled. The first matching rectangle in insertion order wins, and the
        // click is consumed even when press returns false.
        if (button == 0) {
            for (Map.Entry<String, int[]> e : hits.entrySet()) {
                int[] r = e.getValue();
                if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                    press(e.getKey());
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // All board keys need BOARD mode with a board. This key cycles tabs in the order missions,
        // shop, bestiary, party, tools, then back to missions.
        if (mode == Mode.BOARD && board != null && key == 258) {
            press(tab == Tab.MISSIONS ? "tab:shop"
                    : tab == Tab.SHOP ? "tab:bestiary"
                    : tab == Tab.BESTIARY ? "tab:party" : tab == Tab.PARTY ? "tab:tools" : "tab:missions");
            return true;
        }
        if (mode == Mode.BOARD && board != null && tab == Tab.PARTY) {
            if (key == 265 || key == 87) {
                peopleScroll = Math.max(0, peopleScroll - 1);
                return true;
            }
            // Moving down has no upper limit here; the next party render bounds peopleScroll.
            if (key == 264 || key == 83) {
                peopleScroll++;
                return true;
            }
            return super.method_25404(key, scan, mods);
        }
        if (mode == Mode.BOARD && board != null && tab == Tab.TOOLS) {
            // With no tool data, count is 0 and the down key presses trow:0, which pressTools
            // rejects.
            int count = ToolClient.ToolUi.data == null ? 0 : ToolClient.ToolUi.data.entries().size();
            if (key == 265 || key == 87) {
                press("trow:" + Math.max(0, toolSel - 1));
                return true;
            }
            if (key == 264 || key == 83) {
                press("trow:" + Math.min(Math.max(0, count - 1), toolSel + 1));
                return true;
            }
            return super.method_25404(key, scan, mods);
        }
        if (mode == Mode.BOARD && board != null && tab == Tab.BESTIARY) {
            if (key == 265 || key == 87) {
                press("brow:" + Math.max(0, beastSel - 1));
                return true;
            }
            if (key == 264 || key == 83) {
                press("brow:" + Math.min(Math.max(0, MissionUi.bestiary.size() - 1), beastSel + 1));
                return true;
            }
            // These two keys move the selection a page of beastVisRows - 1 rows (at least 1) up or
            // down, within the list.
            if (key == 266 || key == 267) {
                int page = Math.max(1, beastVisRows - 1);
                press("brow:" + class_3532.method_15340(beastSel + page * (key == 266 ? -1 : 1), 0,
                        Math.max(0, MissionUi.bestiary.size() - 1)));
                return true;
            }
            return super.method_25404(key, scan, mods);
        }
        if (mode == Mode.BOARD && board != null && tab == Tab.SHOP) {
            if (key == 265 || key == 87) {
                press("srow:" + Math.max(0, shopSel - 1));
                return true;
            }
            if (key == 264 || key == 83) {
                press("srow:" + Math.min(Math.max(0, shopRows() - 1), shopSel + 1));
                return true;
            }
            // Both confirm keys press "buy", which acts on the goods row or the reroll row
            // depending on shopSel.
            if (key == 257 || key == 335) {
                press("buy");
                return true;
            }
        } else if (mode == Mode.BOARD && board != null && !board.entries().isEmpty()) {
            if (key == 265 || key == 87) {
                press("row:" + Math.max(0, sel - 1));
                return true;
            }
            if (key == 264 || key == 83) {
                press("row:" + Math.min(board.entries().size() - 1, sel + 1));
                return true;
            }
            if (key == 257 || key == 335) {
                press("accept");
                return true;
            }
        }
        return super.method_25404(key, scan, mods);
    }

    /**
     * Name dispatcher shared by clicks, keys and wheel events. "close" works without a board;
     * every other name needs one. "tab:" is checked before the 'p' and 't' prefixes, and those
     * prefixes are routed only while their own tab is open.
     */
    public boolean press(String name) {
        if (name.equals("close")) {
            method_25419();
            return true;
        }
        if (board == null) return false;
        if (name.startsWith("brow:")) {
            int idx;
            try {
                idx = Integer.parseInt(name.substring(5));
            } catch (NumberFormatException e) {
                return false;
            }
            // Bestiary rows can be pressed from any tab. A new selection plays a cue and resets
            // the detail scroll, and the list scroll follows the selection.
            if (idx >= 0 && idx < MissionUi.bestiary.size()) {
                if (idx != beastSel) {
                    Sfx.ui(Terminal.S_SELECT, 0.7F, 1.0F);
                    beastDetailScroll = 0;
                }
                beastSel = idx;
                beastScroll = follow(beastSel, beastScroll, beastVisRows);
                return true;
            }
            return false;
        }
        if (name.startsWith("tab:")) {
            Tab next = name.equals("tab:shop") ? Tab.SHOP
                    : name.equals("tab:bestiary") ? Tab.BESTIARY
                    : name.equals("tab:party") ? Tab.PARTY : name.equals("tab:tools") ? Tab.TOOLS : Tab.MISSIONS;
            if (next != tab) Sfx.ui(Terminal.S_SELECT, 0.7F, 1.0F);
            // Opening the party tab forces a people request on its next render, and opening the
            // tools tab requests fresh tool data.
            if (next == Tab.PARTY && tab != Tab.PARTY) peopleAsked = -1000;
            if (next == Tab.TOOLS && tab != Tab.TOOLS) ToolClient.ToolUi.request();
            tab = next;
            return true;
        }
        if (name.startsWith("p") && tab == Tab.PARTY) return pressParty(name);
        // Tool names start with 't', so "tab:" is excluded explicitly even though tab names were
        // handled above.
        if (name.startsWith("t") && !name.startsWith("tab:") && tab == Tab.TOOLS) return pressTools(name);
        if (name.startsWith("srow:")) {
            int idx;
            try {
                idx = Integer.parseInt(name.substring(5));
            } catch (NumberFormatException e) {
                return false;
            }
            if (idx >= 0 && idx < shopRows()) {
                if (idx != shopSel) Sfx.ui(Terminal.S_SELECT, 0.7F, 1.0F);
                shopSel = idx;
                return true;
            }
            return false;
        }
        if (name.equals("buy")) {
            MissionUi.Shop shop = MissionUi.shop;
            // Selecting a goods row buys it by id; the extra last row rerolls instead.
            if (shop != null && shopSel >= 0 && shopSel < shopRows()) {
                if (shopSel < shop.goods().size()) return press("buy:" + shop.goods().get(shopSel).id());
                return press("reroll");
            }
            return false;
        }
        if (name.startsWith("buy:")) {
            MissionUi.Shop shop = MissionUi.shop;
            MissionUi.Good good = shop == null ? null
                    : shop.goods().stream().filter(g -> g.id().equals(name.substring(4))).findFirst().orElse(null);
            // Grade and balance are checked again against the current shop data; failure plays the
            // refuse cue and sends nothing.
            if (good != null && shop.grade() >= good.minGrade() && shop.balance() >= good.price()) {
                MissionUi.buy(good.id());
                return true;
            }
            Sfx.ui(Terminal.S_REFUSE, 0.7F, 1.0F);
            return false;
        }
        if (name.equals("reroll")) {
            MissionUi.Shop shop = MissionUi.shop;
            // Reroll is sent only when rerollState is 0 and the balance covers the price.
            if (shop != null && shop.rerollState() == 0 && shop.balance() >= shop.rerollPrice()) {
                MissionUi.reroll();
                return true;
            }
            Sfx.ui(Terminal.S_REFUSE, 0.7F, 1.0F);
            return false;
        }
        if (name.startsWith("row:")) {
            int idx;
            try {
                idx = Integer.parseInt(name.substring(4));
            } catch (NumberFormatException e) {
                return false;
            }
            // Choosing a row clears any shown refusal so the board's own reasons return, and it
            // scrolls the list to keep the row visible.
            if (idx >= 0 && idx < board.entries().size()) {
                if (idx != sel) Sfx.ui(Terminal.S_SELECT, 0.7F, 1.0F);
                sel = idx;
                boardScroll = follow(sel, boardScroll, boardVisRows);
                refusedAt = -1000;
                return true;
            }
            return false;
        }
        if (name.equals("accept")) {
            // This checks only board.reasons(), not refusal lines shown by the renderer, then
            // offers the slot of the bounded selected entry.
            if (!board.entries().isEmpty() && board.reasons().isEmpty()) {
                Sfx.ui(Terminal.S_ACCEPT, 0.7F, 1.0F);
                MissionUi.offer(board.entries().get(class_3532.method_15340(sel, 0, board.entries().size() - 1)).slot());
                return true;
            }
            Sfx.ui(Terminal.S_REFUSE, 0.7F, 1.0F);
            return false;
        }
        return false;
    }

    public int selected() { return sel; }

    public String tabName() {
        return tab == Tab.SHOP ? "shop"
                : tab == Tab.BESTIARY ? "bestiary"
                : tab == Tab.PARTY ? "party" : tab == Tab.TOOLS ? "tools" : "missions";
    }

    public int toolSelected() { return toolSel; }

    /**
     * Merged copy for callers: every recorded box, plus the tab rectangles, which exist only in
     * hits. Each array is cloned.
     */
    public Map<String, int[]> boxes() {
        Map<String, int[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, int[]> e : boxes.entrySet()) out.put(e.getKey(), e.getValue().clone());
        for (Map.Entry<String, int[]> e : hits.entrySet()) {
            if (e.getKey().startsWith("tab:")) out.put(e.getKey(), e.getValue().clone());
        }
        return out;
    }

    public int[] panelRect() { return lastPanel.clone(); }

    /**
     * Pairs the tool list scroll with the row count from the last tools render.
     */
    public int[] toolScrollState() { return new int[]{toolScroll, toolVisRows}; }

    public int beastSelected() { return beastSel; }

    /**
     * Seven values: list scroll, visible rows, detail scroll, then the four list-rectangle slots
     * of beastAreas.
     */
    public int[] beastScrollState() {
        return new int[]{beastScroll, beastVisRows, beastDetailScroll, beastAreas[0], beastAreas[1], beastAreas[2], beastAreas[3]};
    }

    /**
     * Six values: scroll, visible rows, then the list rectangle from the last missions render.
     */
    public int[] boardScrollState() {
        return new int[]{boardScroll, boardVisRows, boardArea[0], boardArea[1], boardArea[2], boardArea[3]};
    }

    public int shopSelected() { return shopSel; }

    /**
     * Returns -1 when there is no board, which callers can tell apart from an empty board's 0.
     */
    public int rows() { return board == null ? -1 : board.entries().size(); }

    @Nullable
    public MissionUi.Board boardNow() { return board; }

    @Nullable
    public static class_2960 img(String n) { return Hud.ui(n); }

    /**
     * Translated heading drawn 2 pixels in from left and by, with its ink faded by op.
     */
    private static void head(class_332 ctx, class_327 font, String key, int left, int by, int color, float op) {
        PixelText.draw(ctx, font, class_2561.method_43471(key), left + 2, by + 2, 1, PixelText.alpha(color, op), 0);
    }
}
