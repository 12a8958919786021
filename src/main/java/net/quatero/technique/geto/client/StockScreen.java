package net.quatero.technique.geto.client;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.technique.geto.StockView;

import org.jetbrains.annotations.Nullable;

/** The spirit stock screen: a scrollable list of stored spirits grouped by
 *  kind, with a rotating model and details of the selected kind beside it. */
@Environment(EnvType.CLIENT)
public final class StockScreen extends net.minecraft.class_437 {

    static final net.minecraft.class_2960 PANEL =
        Quatero.id("textures/gui/csm_stock.png");
    static final int INK = 0xFFE9E2F4, DIM = 0xFF9A90AC,
        GOLD = 0xFFC9B46A, GOLD_DK = 0xFF7E7558, VIOLET = 0xFF8E6AD0,
        VIOLET_HI = 0xFFD9C9FF, RED = 0xFFE0485A,
        ROW = 0x30140E1E, ROW_HI = 0x50463068, SEL = 0x664A2E80;
    /** Grade label keys, indexed by grade ordinal (weakest first). */
    static final String[] GRADE = {"fly", "g4", "g3", "semi2", "g2", "semi1", "g1", "special"};
    /** The last roster view received from the server. */
    @Nullable public static StockView last;
    /** How many stock screens have been created. */
    public static int opened;

    private StockView view;
    private int scroll;
    /** Release needs a hold: holdRow is >= 0 while a hold is running and
     *  holdT counts its ticks. */
    private int holdRow = -1, holdT;
    /** Serial of the row being held for release. */
    private long holdSerial;
    private final double openedAt = ClientState.now();
    private final Map<String, int[]> hits = new java.util.LinkedHashMap<>();
    /** Display entities for the side panel, cached per kind. */
    private final java.util.Map<String, net.minecraft.class_1309> models = new java.util.HashMap<>();
    private int x0, y0, w, h;
    /** Panel texture size and the rows where its header, divider and
     *  footer strip start. */
    static final int TEX_W = 384, TEX_H = 224;
    static final int T_HEAD = 27, T_DIV = 201, T_FOOT = 212;

    StockScreen(StockView v) {
        super(net.minecraft.class_2561.method_43471("screen.quatero.csm_stock"));
        this.view = v;
        // Counts every construction, including screens opened through receive.
        opened++;
    }

    /** Opens a new screen for an open view, otherwise refreshes the
     *  stock screen in place if it is showing. */
    static void receive(StockView v) {
        // The view is kept even when no screen opens. A view that isn't open only updates a stock
        // screen that is already showing, and never opens one.
        last = v;
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (v.open) {
            client.method_1507(new StockScreen(v));
        } else if (client.field_1755 instanceof StockScreen s) {
            s.view = v;
        }
    }

    @Override public boolean method_25421() { return false; }

    /** A list line: either a kind's header or one of its stored spirits. */
    @Environment(EnvType.CLIENT)
    record Line(boolean header, String kind, @Nullable StockView.Row row,
                int count, int orbs) {}

    /**
     * With sort 0 kinds are ordered by grade; any other sort value keeps the order in which the
     * server listed them. Rows A×2, A×1, B×3 give: header A (count 3, orbs 2), its two rows,
     * header B (count 3, orbs 1), its row.
     */
    List<Line> lines() {
        // Group rows by kind, keeping the order kinds first appear in.
        java.util.Map<String, java.util.List<StockView.Row>> grouped = new java.util.LinkedHashMap<>();
        for (StockView.Row r : view.rows) {
            grouped.computeIfAbsent(r.kind(), k -> new java.util.ArrayList<>()).add(r);
        }
        java.util.List<String> kinds = new java.util.ArrayList<>(grouped.keySet());
        if (view.sort == 0) {
            // Strongest first, then by name within a grade. Unclassified
            // kinds sink below the weakest (grade -1 sorts last descending).
            kinds.sort(java.util.Comparator
                .comparingInt((String k) -> -gradeOf(k))
                .thenComparing(k -> k));
        }
        java.util.List<Line> out = new java.util.ArrayList<>();
        for (String kind : kinds) {
            java.util.List<StockView.Row> group = grouped.get(kind);
            int count = 0;
            for (StockView.Row r : group) count += r.count();
            // count is the total of the rows' counts, while orbs is how many rows the kind has.
            out.add(new Line(true, kind, null, count, group.size()));
            // Each stored spirit of the kind follows its header.
            for (StockView.Row r : group) {
                out.add(new Line(false, kind, r, r.count(), 1));
            }
        }
        return out;
    }

    /** The spirit's grade, or -1 when its kind is unknown. */
    static int gradeOf(String kind) {
        var kindObj = net.quatero.jujutsu.Spirits.byId(
            net.minecraft.class_2960.method_12829(kind));
        return kindObj == null ? -1 : kindObj.grade().ordinal();
    }

    private final Map<String, int[]> boxes = new java.util.LinkedHashMap<>();

    Map<String, int[]> boxes() { return boxes; }

    int[] panelRect() { return new int[]{x0, y0, x0 + w, y0 + h}; }

    @Override
    public void method_25394(net.minecraft.class_332 ctx, int mx, int my, float td) {
        this.method_25420(ctx);
        net.minecraft.class_327 f = this.field_22793;
        boolean vN = net.quatero.client.ClientBreak.on("stock");
        w = Math.min(400, this.field_22789 - 16);
        h = Math.min(236, this.field_22790 - 16);
        x0 = (this.field_22789 - w) / 2;
        y0 = (this.field_22790 - h) / 2;
        int x = x0, y = y0;
        java.util.List<net.minecraft.class_5481> helpL = f.method_1728(
            net.minecraft.class_2561.method_43471("screen.quatero.csm_stock.help"), w - 28);
        int helpH = 4 + Math.max(1, helpL.size()) * 10;
        // With two help lines, helpH = 24 and footH = 37.
        int footH = 1 + helpH + 12; // engraved line, help, margin strip
        // The stretched divider is scaled from the texture. With h = 236 it lands at y + round(201
        // * 236 / 224) = y + 212.
        int divY = vN ? y + Math.round(T_DIV * h / (float) TEX_H) : y + h - footH;
        int hdrTopY = vN ? y + 10 : y + 12;

        // Ease-out rise and fade-in over the first six ticks.
        float rise = (float) net.quatero.client.Easing.outCubic(
            net.minecraft.class_3532.method_15350(
                (net.quatero.client.ClientState.now() + td - this.openedAt) / 6.0, 0.0, 1.0));
        // Hit and layout boxes are rebuilt on every draw, so clicks are tested against the last
        // drawn layout.
        this.hits.clear(); this.boxes.clear();
        ctx.method_51448().method_22903();
        // The rise starts 10 pixels low and eases up to 0.
        ctx.method_51448().method_46416(0f, (1f - rise) * 10f, 0f);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        ctx.method_51422(1f, 1f, 1f, rise);
        if (vN) {
            // The whole texture stretched over the panel.
            ctx.method_25293(PANEL, x, y, w, h, 0f, 0f, TEX_W, TEX_H, TEX_W, TEX_H);
            this.boxes.put("band.head",
                new int[]{x, y + Math.round(11 * h / (float) TEX_H), x + w,
                    y + Math.round(22 * h / (float) TEX_H)});
        } else {
            // Sliced: header, divider and margin strip keep their height,
            // the body and help bands stretch to fit.
            int bodyH = h - T_HEAD - footH;
            ctx.method_25293(PANEL, x, y, w, T_HEAD, 0f, 0f, TEX_W, T_HEAD, TEX_W, TEX_H);
            // Texture rows 27 to 200 are stretched to bodyH, which is h - 27 - footH.
            ctx.method_25293(PANEL, x, y + T_HEAD, w, bodyH, 0f, (float) T_HEAD, TEX_W,
                T_DIV - T_HEAD, TEX_W, TEX_H);
            ctx.method_25293(PANEL, x, divY, w, 1, 0f, (float) T_DIV, TEX_W, 1, TEX_W, TEX_H);
            ctx.method_25293(PANEL, x, divY + 1, w, helpH, 0f, (float) (T_DIV + 1), TEX_W,
                T_FOOT - T_DIV - 1, TEX_W, TEX_H);
            // This margin strip is always footH - helpH - 1 = 12 rows tall, matching the 12
            // texture rows from T_FOOT to TEX_H, so it is drawn unstretched.
            ctx.method_25293(PANEL, x, divY + 1 + helpH, w, h - T_HEAD - bodyH - helpH - 1,
                0f, (float) T_FOOT, TEX_W, TEX_H - T_FOOT, TEX_W, TEX_H);
            this.boxes.put("band.head", new int[]{x, y + 11, x + w, y + T_HEAD - 5});
        }
        this.boxes.put("divider", new int[]{x, divY, x + w, divY + 1});
        ctx.method_51422(1f, 1f, 1f, 1f);
        // Header: title, weight, weight bar, summoned count and sort toggle.
        int by = vN ? hdrTopY : y + 12;
        net.minecraft.class_5250 sorc = net.minecraft.class_2561.method_43471("screen.quatero.csm_stock");
        int sx = x + 14;
        ctx.method_27535(f, sorc, sx, by, GOLD);
        this.boxes.put("head.title", new int[]{sx, by, sx + f.method_27525(sorc), by + 8});
        net.minecraft.class_5250 wt = net.minecraft.class_2561.method_43469(
            "screen.quatero.csm_stock.weight", view.weight, view.cap);
        int wx = sx + f.method_27525(sorc) + (vN ? 14 : 10);
        ctx.method_27535(f, wt, wx, by, INK);
        this.boxes.put("head.weight", new int[]{wx, by, wx + f.method_27525(wt), by + 8});
        net.minecraft.class_5250 outInfo = net.minecraft.class_2561.method_43469(
            "screen.quatero.csm_stock.out", view.outCount, view.maxOut);
        net.minecraft.class_5250 sortLbl = net.minecraft.class_2561.method_43471(
            "screen.quatero.csm_stock.sort." + view.sort);
        int rhs = x + w - 14;
        int sortW = f.method_27525(sortLbl) + 8;
        int sortX = rhs - sortW;
        // The weight bar sits between the weight text and the summoned count.
        int barX = wx + f.method_27525(wt) + 4;
        // In the sliced layout the bar takes the space left before the summoned count and the sort
        // button, clamped to 12 to 60 pixels.
        int barW = vN ? 60 : net.minecraft.class_3532.method_15340(sortX - 8 - f.method_27525(outInfo) - 8 - barX, 12, 60);
        ctx.method_25294(barX, by + 3, barX + barW, by + 6, 0x66000000);
        // Max(1, cap) keeps a zero cap from dividing by zero. A weight over cap fills the bar and
        // no more.
        ctx.method_25294(barX, by + 3, barX + Math.round(barW * net.minecraft.class_3532.method_15363(
            (float) view.weight / Math.max(1, view.cap), 0f, 1f)), by + 6, VIOLET);
        this.boxes.put("head.bar", new int[]{barX, by + 3, barX + barW, by + 6});
        ctx.method_27535(f, outInfo, barX + barW + 8, by, DIM);
        this.boxes.put("head.out", new int[]{barX + barW + 8, by,
            barX + barW + 8 + f.method_27525(outInfo), by + 8});
        if (vN) {
            by = y + 7;
            button(ctx, "sort", sortX, by, sortX + sortW, by + 13, mx, my, sortLbl, GOLD);
        } else {
            by = y + 11;
            button(ctx, "sort", sortX, by, sortX + sortW, by + 11, mx, my, sortLbl, GOLD);
        }
        // This reads the rectangle that button() just stored under "sort", so it must come after
        // that call.
        this.boxes.put("head.sort", hits.get("sort"));

        // Catalog list on the left 62% of the panel, scrollable.
        int lx = x + 12, lx2 = x + (int) (w * 0.62);
        int ly = y + 28, ly2 = vN ? y + h - 26 : divY - 2;
        this.boxes.put("list", new int[]{lx, ly, lx2, ly2});
        java.util.List<Line> list = lines();
        final int ROW_H = 13;
        // At least one row is always shown. A 180-pixel list shows 180 / 13 = 13 rows.
        int visible = Math.max(1, (ly2 - ly) / ROW_H);
        // The wheel handler moves scroll without bounds; it is pulled back into 0 to (lines -
        // visible) here.
        this.scroll = net.minecraft.class_3532.method_15340(this.scroll, 0, Math.max(0, list.size() - visible));
        ctx.method_44379(lx, ly, lx2, ly2);
        if (list.isEmpty()) {
            ctx.method_27535(f, net.minecraft.class_2561.method_43471("hud.quatero.csm.empty"),
                lx + 6, ly + 6, DIM);
        }
        for (int i = this.scroll; i < list.size() && i - this.scroll < visible; i++) {
            Line L = list.get(i);
            int ry = ly + (i - this.scroll) * ROW_H;
            if (L.header()) {
                header(ctx, L, lx, ry, lx2, ROW_H, mx, my);
            } else {
                orbRow(ctx, L.row(), lx, ry, lx2, ROW_H, mx, my);
            }
        }
        ctx.method_44380();
        // A visible scroll handle: a dim track with a violet thumb whose
        // height and offset show the window onto the roster.
        if (list.size() > visible) {
            int trackH = ly2 - ly;
            // With a 180-pixel track, 13 visible rows and 26 lines, the thumb is 90 pixels tall;
            // at scroll 13 it sits 90 pixels down, at the bottom.
            int thumb = Math.max(10, trackH * visible / list.size());
            int thumbY = ly + (trackH - thumb) * this.scroll
                / Math.max(1, list.size() - visible);
            ctx.method_25294(lx2 + 2, ly, lx2 + 4, ly2, 0x40FFFFFF);
            ctx.method_25294(lx2 + 2, thumbY, lx2 + 4, thumbY + thumb, VIOLET);
        }

        // Side panel: the selected spirit's turntable + detail.
        side(ctx, lx2 + 10, ly, x + w - 12, ly2, td);

        // Help text in the footer band.
        int hy = vN ? y + h - 17 : divY + 4;
        for (int i = 0; i < (vN ? Math.min(2, helpL.size()) : helpL.size()); i++) {
            // The stretched layout shows at most two help lines, bottom-aligned: the last line at
            // h - 17 and the one before it 10 above.
            if (vN) hy = y + h - 17 - (Math.min(2, helpL.size()) - 1 - i) * 10;
            ctx.method_35720(f, helpL.get(i), x + 14, hy, DIM);
            this.boxes.put("help." + i, new int[]{x + 14, hy,
                x + 14 + f.method_30880(helpL.get(i)), hy + 8});
            if (!vN) hy += 10;
        }
        ctx.method_51448().method_22909();
        super.method_25394(ctx, mx, my, td);
        // The tooltip is set while rows are drawn, so the last hovered toggle wins. It is cleared
        // after use so it never outlives the frame that set it.
        if (tip != null) ctx.method_51438(f, tip, mx, my);
        tip = null;
    }

    /** A kind's header row: icon, name, grade and total count. */
    private void header(net.minecraft.class_332 ctx, Line l, int x, int y, int x1,
                        int rh, int mx, int my) {
        net.minecraft.class_327 f = this.field_22793;
        boolean hover = mx >= x && mx < x1 && my >= y && my < y + rh;
        boolean selK = l.kind().equals(view.selected);
        ctx.method_25294(x, y, x1, y + rh - 1,
            selK ? SEL : (hover ? ROW_HI : 0x40100818));
        orbIcon(ctx, x + 2, y + 1, 10);
        var title = GetoHud.kindName(l.kind());
        ctx.method_27535(f, title, x + 15, y + 2, selK ? VIOLET_HI : INK);
        // GRADE needs an entry for every grade ordinal, because a grade of -1 is the only one that
        // skips the lookup.
        int gI = gradeOf(l.kind());
        var grade = gI < 0
            ? net.minecraft.class_2561.method_43471("screen.quatero.csm_stock.unknown")
            : net.minecraft.class_2561.method_43471("hud.quatero.csm.grade." + GRADE[gI]);
        ctx.method_27535(f, grade, x + 15 + f.method_27525(title) + 6, y + 2, DIM);
        // The kind's total count, right-aligned.
        String cnt = "×" + l.count();
        ctx.method_25303(f, cnt, x1 - f.method_1727(cnt) - 4, y + 2, GOLD);
        // The selected kind also shows a key hint before the count.
        if (selK) {
            String key = net.quatero.client.ui.KeyText.shortName("r");
            ctx.method_25303(f, key, x1 - f.method_1727(cnt) - 6 - f.method_1727(key), y + 2, VIOLET_HI);
        }
        hits.put("kind:" + l.kind(), new int[]{x, y, x1, y + rh});
    }

    /** One stored spirit's row: serial, HP bar, keep and lock toggles, then
     *  its summoned state with recall, or a hold-to-release button. */
    private void orbRow(net.minecraft.class_332 ctx, StockView.Row r, int x, int y,
                        int x1, int rh, int mx, int my) {
        net.minecraft.class_327 f = this.field_22793;
        ctx.method_25294(x + 8, y, x1, y + rh - 1, ROW);
        // The multiplier only appears when a row stands for more than one spirit.
        String sub = "#" + r.serial() + (r.count() > 1 ? " ×" + r.count() : "");
        ctx.method_25303(f, sub, x + 12, y + 2, DIM);
        int hx = x + 12 + 40, hw = 46;
        // hp is scaled to a percentage. hp 0.25 gives 25, an 11-pixel bar out of 46, drawn red
        // because it is below 30.
        int hp = Math.round(r.hp() * 100);
        ctx.method_25294(hx, y + 4, hx + hw, y + 8, 0x88000000);
        ctx.method_25294(hx, y + 4, hx + hw * hp / 100, y + 8, hp < 30 ? RED : VIOLET);
        // Keep toggle.
        int kx = hx + hw + 6;
        button(ctx, "keep:" + r.serial(), kx, y + 1, kx + 22, y + rh - 2, mx, my,
            net.minecraft.class_2561.method_43471(r.kept()
                ? "screen.quatero.csm_stock.kept"
                : "screen.quatero.csm_stock.unkept"),
            r.kept() ? GOLD : DIM);
        if (mx >= kx && mx < kx + 22 && my >= y + 1 && my < y + rh - 2) {
            tip = net.minecraft.class_2561.method_43471(r.kept()
                ? "screen.quatero.csm_stock.kept.tip"
                : "screen.quatero.csm_stock.unkept.tip");
        }
        // Lock toggle.
        int lx2 = kx + 26;
        button(ctx, "lock:" + r.serial(), lx2, y + 1, lx2 + 22, y + rh - 2, mx, my,
            net.minecraft.class_2561.method_43471(r.locked()
                ? "screen.quatero.csm_stock.locked"
                : "screen.quatero.csm_stock.unlocked"),
            r.locked() ? GOLD : DIM);
        if (mx >= lx2 && mx < lx2 + 22 && my >= y + 1 && my < y + rh - 2) {
            tip = net.minecraft.class_2561.method_43471(r.locked()
                ? "screen.quatero.csm_stock.locked.tip"
                : "screen.quatero.csm_stock.unlocked.tip");
        }
        int bx = lx2 + 26;
        if (r.out()) {
            // Summoned: parade spirits only show their state, others can be recalled.
            net.minecraft.class_5250 status = net.minecraft.class_2561.method_43471(r.parade()
                ? "screen.quatero.csm_stock.parade"
                : "screen.quatero.csm_stock.isout");
            ctx.method_27535(f, status, bx, y + 2, r.parade() ? GOLD : VIOLET_HI);
            if (!r.parade()) {
                button(ctx, "recall:" + r.serial(), x1 - 34, y + 1, x1 - 2, y + rh - 2,
                    mx, my, net.minecraft.class_2561.method_43471("screen.quatero.csm_stock.recall"), VIOLET_HI);
            }
        } else {
            // Release needs a hold; the bar behind the button shows its progress.
            int bx2 = x1 - 52;
            // The progress bar shows only on the row whose serial is being held. holdRow is used
            // as a running flag, 0 or -1.
            if (holdSerial == r.serial() && holdRow >= 0) {
                ctx.method_25294(bx2, y + 1, bx2 + Math.round((x1 - 2 - bx2)
                    * net.minecraft.class_3532.method_15363(holdT / (float) Math.max(1, view.releaseHold), 0f, 1f)),
                    y + rh - 2, 0xAAB0243A);
            }
            button(ctx, "release:" + r.serial(), bx2, y + 1, x1 - 2, y + rh - 2,
                mx, my, net.minecraft.class_2561.method_43471("screen.quatero.csm_stock.release"), RED);
        }
    }

    private @Nullable net.minecraft.class_2561 tip;

    private void button(net.minecraft.class_332 ctx, String key, int bx, int by,
                        int bx2, int by2, int mx, int my,
                        net.minecraft.class_2561 label, int accent) {
        boolean hover = mx >= bx && mx < bx2 && my >= by && my < by2;
        ctx.method_25294(bx, by, bx2, by2, hover ? 0x70382850 : 0x50180E24);
        // When not hovered, the underline keeps the accent colour at half alpha.
        ctx.method_25294(bx, by2 - 1, bx2, by2, hover ? accent : (accent & 0x00FFFFFF) | 0x80000000);
        int tw = this.field_22793.method_27525(label);
        ctx.method_27535(this.field_22793, label,
            (bx + bx2 - tw) / 2, by + (by2 - by - 8) / 2, accent);
        // Every button records its rectangle under its key, and that key is what press() receives
        // on a click.
        hits.put(key, new int[]{bx, by, bx2, by2});
    }

    /** The orb sprite drawn before a kind's name. */
    private void orbIcon(net.minecraft.class_332 ctx, int x, int y, int s) {
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        ctx.method_25293(net.quatero.client.render.Draw.tex("fx/csm_orb"),
            x, y, s, s, 0f, 0f, 64, 64, 128, 64);
    }

    private void side(net.minecraft.class_332 ctx, int x, int y, int x2, int y2, float td) {
        net.minecraft.class_327 f = this.field_22793;
        String selected = view.selected;
        if (selected.isEmpty()) return;  // nothing selected
        net.minecraft.class_1309 model = model(selected);
        int cx = (x + x2) / 2, ground = y + (y2 - y) / 2 + 6;
        // Backdrop behind the turntable.
        ctx.method_25294(x, y, x2, ground + 8, 0x40080410);
        if (model != null) {
            // Scale to the larger side of the entity's bounding box.
            float biggest = Math.max(model.method_17681(), model.method_17682());
            // The box's larger side is fitted to about 46 pixels. Height 1.8 gives scale 25;
            // anything smaller than 0.30 is treated as 0.30, and the scale is capped at 100.
            int s = (int) net.minecraft.class_3532.method_15363(46f / Math.max(0.30f, biggest), 14, 100);
            // Slow turntable spin.
            float yaw = (float) ((net.quatero.client.ClientState.now() + td) * 0.03);
            var rot = new org.joml.Quaternionf().rotateZ((float) Math.PI).rotateY(yaw);
            // Face straight ahead: body, head and pitch zeroed.
            model.method_5636(0f);
            model.field_6220 = 0f;
            model.method_5847(0f);
            model.field_6259 = 0f;
            model.method_36457(0f);
            ctx.method_44379(x, y, x2, ground + 8);
            net.minecraft.class_490.method_48472(ctx, cx, ground, s, rot, null, model);
            ctx.method_44380();
        }
        int ny = ground + 12;
        ctx.method_27534(f, GetoHud.kindName(selected), cx, ny, VIOLET_HI);
        int g = gradeOf(selected);
        var kKind = net.quatero.jujutsu.Spirits.byId(
            net.minecraft.class_2960.method_12829(selected));
        if (kKind != null) {
            // Max(0, g) only guards the index, since g is 0 or more whenever kKind was found.
            ctx.method_27534(f, net.minecraft.class_2561.method_43469(
                "screen.quatero.csm_stock.kindline",
                net.minecraft.class_2561.method_43471("hud.quatero.csm.grade." + GRADE[Math.max(0, g)]),
                kKind.points()), cx, ny + 11, DIM);
            // Role tag, if any, then up to four lines of role text (three
            // when the tag takes a line).
            int yy = ny + 24, lines = 4;
            var role = net.quatero.jujutsu.Spirits.role(kKind.id());
            if (role != net.quatero.jujutsu.Spirits.Role.NONE) {
                ctx.method_27534(f, net.minecraft.class_2561.method_43471(
                    "screen.quatero.csm_stock.role_tag." + role.key()), cx, yy, 0xFFE9C46A);
                yy += 11; lines = 3;
            }
            java.util.List<net.minecraft.class_5481> desc = f.method_1728(
                net.minecraft.class_2561.method_43471("screen.quatero.csm_stock.role."
                    + kKind.id().method_12832()), x2 - x - 6);
            for (int i = 0; i < Math.min(lines, desc.size()); i++) {
                ctx.method_35719(f, desc.get(i), cx, yy + i * 10, INK);
            }
        }
    }

    /** A display entity for the kind, created client-side and cached per
     *  kind; null when there is no world or the id isn't a living entity type. */
    private @Nullable net.minecraft.class_1309 model(String kind) {
        // HashMap.computeIfAbsent stores nothing when the function returns null, so a kind with no
        // model is retried on each call.
        return models.computeIfAbsent(kind, k -> {
            var client = net.minecraft.class_310.method_1551();
            net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(k);
            // With no world, an id that doesn't parse, or an unregistered entity type, there is no
            // model.
            if (client.field_1687 == null || id == null
                    || !net.minecraft.class_7923.field_41177.method_10250(id)) return null;
            net.minecraft.class_1299<?> type =
                net.minecraft.class_7923.field_41177.method_10223(id);
            return type.method_5883(client.field_1687) instanceof net.minecraft.class_1309 e
                ? e : null;
        });
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Advance the display entities' age so their animations run.
        for (net.minecraft.class_1309 m : models.values()) if (m != null) m.field_6012++;
        // A release hold runs while the left button is down (or holdRelease
        // started it) and fires once it reaches view.releaseHold ticks.
        if (holdRow >= 0) {
            long glfw = net.minecraft.class_310.method_1551().method_22683().method_4490();
            if (org.lwjgl.glfw.GLFW.glfwGetMouseButton(glfw,
                    org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT) == org.lwjgl.glfw.GLFW.GLFW_PRESS || autoHold) {
                // The hold fires on the releaseHold-th tick; a releaseHold of zero or less fires
                // on the first tick. Clearing holdRow afterwards ensures op 3 is sent only once
                // per hold.
                if (++holdT >= view.releaseHold) {
                    act(3, b -> b.writeLong(holdSerial));
                    holdRow = -1;
                    autoHold = false;
                }
            } else {
                holdRow = -1; // let go too early
            }
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0) {
            for (var e : hits.entrySet()) {
                int[] r = e.getValue();
                // hits keeps insertion order, so where rectangles overlap, the part drawn first
                // takes the click.
                if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                    press(e.getKey());
                    // A hit consumes the click, so it never reaches the base handler.
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Letting go of the left button cancels a hold unless holdRelease started it.
        if (button == 0 && !autoHold) holdRow = -1;
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double amount) {
        // Each wheel notch moves one line whatever its magnitude, and the wheel is always
        // consumed.
        this.scroll -= (int) Math.signum(amount);
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        if (net.quatero.client.QuateroClient.PSEUDO.method_1417(key, scan)) {
            method_25419();
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    // ── Actions ────

    /** Names of the clickable parts drawn in the last frame. */
    public java.util.Set<String> parts() { return hits.keySet(); }

    /**
     * Keys are "base" or "base:arg". Lock, keep, recall and release need a numeric serial after
     * the colon, and Long.parseLong throws otherwise. Unknown bases are ignored.
     */
    public void press(String key) {
        int colon = key.indexOf(':');
        String base = colon < 0 ? key : key.substring(0, colon);
        String arg = colon < 0 ? "" : key.substring(colon + 1);
        switch (base) {
            case "kind" -> act(1, b -> b.method_10814(arg));
            case "lock" -> act(2, b -> b.writeLong(Long.parseLong(arg)));
            case "keep" -> act(6, b -> b.writeLong(Long.parseLong(arg)));
            case "recall" -> act(4, b -> b.writeLong(Long.parseLong(arg)));
            // Release starts a hold; the tick sends op 3 once it completes.
            case "release" -> { holdSerial = Long.parseLong(arg); holdRow = 0; holdT = 0; }
            // Only sort 0 toggles to 1; any other value goes back to 0.
            case "sort" -> act(5, b -> b.writeByte(view.sort == 0 ? 1 : 0));
            default -> { }
        }
    }

    /** Starts a release hold that doesn't need the mouse button held down. */
    public void holdRelease(long serial) {
        holdSerial = serial; holdRow = 0; holdT = 0; autoHold = true;
    }

    private boolean autoHold;

    /**
     * Every action packet is the op byte followed by its payload. The ops used here are: 0 open, 1
     * select kind, 2 lock, 3 release, 4 recall, 5 sort, 6 keep.
     */
    static void act(int op, java.util.function.Consumer<net.minecraft.class_2540> w) {
        var buf = net.fabricmc.fabric.api.networking.v1.PacketByteBufs.create();
        buf.writeByte(op);
        w.accept(buf);
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
            net.quatero.technique.geto.GetoNet.STOCK_ACT, buf);
    }

    /** Asks the server to open the stock (op 0), first requesting fight
     *  mode when it isn't allowed yet and auto-fight is set. */
    public static void requestOpen() {
        // The fight-mode request goes out before op 0 is sent.
        if (!net.quatero.combat.client.FightModeClient.allows()
                && net.quatero.client.ClientState.dev.autoFight()) {
            net.quatero.combat.client.FightModeClient.request(true);
        }
        act(0, b -> {});
    }
}
