/*
 * A trial choice screen whose options, layout and hit boxes are rebuilt on every render from
 * CourtState.CURRENT. build fills the option list for the mode, layout sizes the panel in unscaled
 * space, place picks a scale and bottom-anchored position, and rendering draws inside that
 * translation and scale while recording rectangles in boxes. optionAt maps mouse coordinates back
 * through the same transform onto those boxes. Clicks and number keys go through pick, which sends
 * the index, records the phase in sentFor, arms TrialGuard, then closes. A preview screen skips
 * the sending and only closes.
 */
package net.quatero.technique.higuruma.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.ui.PixelUi;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Choice screen for the trial: a statement (mode 1), a piece of evidence (mode 2) or a
 * retrial decision (mode 4), picked by click or by number key. A preview screen sends nothing.
 */
@Environment(EnvType.CLIENT)
public final class TrialScreen extends class_437 {
    /**
     * 1, 2 and 4 produce options; any other value leaves the list empty.
     */
    final int mode;
    final boolean preview;
    final double openedAt = ClientState.now();
    /**
     * Each entry is {label, description}; the list index is the value sent as the choice.
     */
    final List<class_2561[]> options = new ArrayList<>();
    /**
     * Rectangles in unscaled panel space, keyed by element name, refilled on each render.
     */
    public final Map<String, int[]> boxes = new LinkedHashMap<>();
    int hover = -1;
    public static int choicesSent;

    public TrialScreen(int mode, boolean preview) {
        super(class_2561.method_43471("court.quatero.title"));
        this.mode = mode;
        this.preview = preview;
    }

    public boolean method_25421() {
        return false;
    }

    public boolean method_25422() {
        return preview;
    }

    /**
     * Clears first because this runs every frame; without it options would pile up. Mode 1 always
     * offers statements 0..3, mode 2 one entry per evidence item in order, mode 4 a yes/no pair.
     */
    void build(CourtState trl) {
        options.clear();
        switch (mode) {
            case 1 -> {
                for (int i = 0; i < 4; i++)
                    options.add(new class_2561[]{class_2561.method_43471("court.quatero.st." + i), class_2561.method_43471("court.quatero.st." + i + ".desc")});
            }
            case 2 -> {
                for (CourtState.Ev c : trl.evidence) options.add(new class_2561[]{class_2561.method_43471("court.quatero.kind." + c.kind()), c.text()});
            }
            case 4 -> {
                // retrialFor 2 selects the "pros" texts; any other value selects "def".
                String tag = trl.retrialFor == 2 ? "pros" : "def";
                options.add(new class_2561[]{class_2561.method_43471("court.quatero.retrial.yes"), class_2561.method_43471("court.quatero.retrial.yes." + tag)});
                options.add(new class_2561[]{class_2561.method_43471("court.quatero.retrial.no"), class_2561.method_43471("court.quatero.retrial.no." + tag)});
            }
            default -> {
            }
        }
    }

    static final int INK = -1512204;
    static final int DIM = -7695448;
    static final int GOLD = -1457046;
    static final int RED = -2074038;
    static final int EDGE = -14012352;
    static final int EDGE_HI = -11181958;
    static final int CAP = -14999248;
    static final int CAP_HI = -13879984;
    static final int CAP_SH = -15855334;
    static final int BG = -402126321;
    static final int ROW = 806360096;
    static final int ROW_HI = 1345337944;

    static int sevColor(int sev) {
        // Severity 2 maps to RED, 1 to its own colour, anything else to DIM.
        return sev == 2 ? RED : sev == 1 ? -1464246 : DIM;
    }

    /**
     * Three nested borders spread 3, 2 and 1 pixels outside the body, then the background,
     * scanlines and a 2-pixel accent stripe on the left edge.
     */
    static void panel(class_332 ctx, int x, int y, int w, int h, int accent) {
        ctx.method_25294(x - 3, y - 3, x + w + 3, y + h + 3, -16579577);
        ctx.method_25294(x - 2, y - 2, x + w + 2, y + h + 2, EDGE);
        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, -16052715);
        ctx.method_25294(x, y, x + w, y + h, BG);
        // Faint scanlines every third row.
        for (int sy = y; sy < y + h; sy += 3) ctx.method_25294(x, sy, x + w, sy + 1, 184549375);
        ctx.method_25294(x, y, x + 2, y + h, accent);
    }

    static String clip(class_327 f, String s, int w) {
        // Strings that already fit are returned unchanged, with no ellipsis.
        if (f.method_1727(s) <= w) return s;
        while (!s.isEmpty() && f.method_1727(s + "\u2026") > w) s = s.substring(0, s.length() - 1);
        // If not even one character fits beside the ellipsis, the result is the ellipsis alone.
        return s + "\u2026";
    }

    /** Draws the crime, when and where rows with the severity badge; returns the height used. */
    static int chargeRows(class_332 ctx, class_327 f, CourtState trl, int x, int y, int w, Map<String, int[]> boxes) {
        String[] keys = {"crime", "when", "where"};
        class_2561[] values = {trl.crime, trl.when, trl.where};
        // Widest of the three labels, so all values start at the same x.
        int labelW = 0;
        for (String key : keys)
            labelW = Math.max(labelW, f.method_27525(class_2561.method_43471("court.quatero.label." + key)));
        for (int row = 0; row < 3; row++) {
            int dy = y + row * 12;
            ctx.method_27535(f, class_2561.method_43471("court.quatero.label." + labelKey(keys[row])), x, dy, DIM);
            int bx = x + labelW + 8;
            String value = values[row].getString();
            if (row == 0) {
                String sev = class_2561.method_43471("court.quatero.sev." + trl.severity).getString();
                int sevW = f.method_1727(sev) + 6;
                // Badge fill keeps the severity colour's low 24 bits under a fixed high byte of
                // 0x40.
                ctx.method_25294(x + w - sevW, dy - 1, x + w, dy + 9, 0x40000000 | sevColor(trl.severity) & 0xffffff);
                ctx.method_25303(f, sev, x + w - sevW + 3, dy, sevColor(trl.severity));
                // The crime value also leaves room for the severity badge on the right.
                String shown = clip(f, value, w - labelW - 14 - sevW);
                ctx.method_25303(f, shown, bx, dy, INK);
                if (boxes != null) {
                    boxes.put("crime", new int[]{bx, dy, bx + f.method_1727(shown), dy + 9});
                    boxes.put("sev", new int[]{x + w - sevW, dy - 1, x + w, dy + 9});
                }
            } else {
                String shown = clip(f, value, w - labelW - 10);
                ctx.method_25303(f, shown, bx, dy, row == 1 ? INK : -3616544);
                if (boxes != null) boxes.put(keys[row], new int[]{bx, dy, bx + f.method_1727(shown), dy + 9});
            }
        }
        // Three rows of 12 pixels; TrialHud relies on this constant when it reserves the same
        // space.
        return 36;
    }

    private static String labelKey(String s) {
        return s;
    }

    /** Panel rectangle {x, y, w, h} in unscaled panel space. */
    int[] layout() {
        // Height is 72 + extra + 14 + 22 per option + 22: four mode 1 statements give 196, a
        // two-option mode 4 gives 72 + 12 + 14 + 44 + 22 = 164.
        int w = Math.min(field_22789 - 16, 430);
        int n = options.size();
        // The 12 pixels hold the "said" or verdict line drawn in modes 2 and 4.
        int extra = mode == 1 ? 0 : 12;
        return new int[]{0, 0, w, 72 + extra + 14 + n * 22 + 22};
    }

    float px;
    float py;
    float k = 1.0F;

    /** Scales the panel to fit and anchors it to the bottom of the screen. */
    void place(int w, int h) {
        // Never enlarges; shrinks until the panel fits half the screen height minus 6 and the
        // width minus 8. A 480x270 screen with a 430x196 panel gives min(129/196, 472/430) ≈
        // 0.658.
        k = Math.min(1.0F, Math.min((field_22790 * 0.5F - 6.0F) / h, (field_22789 - 8.0F) / w));
        px = (field_22789 - w * k) / 2.0F;
        // Bottom edge sits 6 pixels above the screen bottom, but the top never goes above y = 4.
        py = Math.max(4.0F, field_22790 - 6 - h * k);
    }

    /** Option under the mouse, mapped back through the panel's translation and scale; -1 if none. */
    int optionAt(double mx, double my) {
        // Undoes the render transform: subtract the offset, then divide by the scale.
        double lx = (mx - px) / k;
        double ly = (my - py) / k;
        for (int i = 0; i < options.size(); i++) {
            int[] b = boxes.get("opt:" + i);
            if (b != null && lx >= b[0] && lx < b[2] && ly >= b[1] && ly < b[3]) return i;
        }
        return -1;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float td) {
        CourtState trl = CourtState.CURRENT;
        // Closes itself once the trial state is gone.
        if (trl == null) {
            method_25419();
            return;
        }
        // Rebuilt each frame so changes to the evidence list appear at once.
        build(trl);
        boxes.clear();
        class_327 f = field_22793;
        int[] l = layout();
        int x = l[0], y = l[1], w = l[2], h = l[3];
        place(w, h);
        ctx.method_25296(0, 0, field_22789, field_22790, 402653184, 1879048192);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(px, py, 0.0F);
        ctx.method_51448().method_22905(k, k, 1.0F);
        panel(ctx, x, y, w, h, mode == 2 ? GOLD : -6310682);
        String head = class_2561.method_43471("court.quatero.title").getString() + "\u3000"
            + class_2561.method_43469("court.quatero.trial", new Object[]{trl.trialNo, trl.trialMax}).getString();
        ctx.method_25303(f, head, x + 10, y + 8, GOLD);
        String timer = class_2561.method_43471("court.quatero.phase." + trl.phase).getString() + "\u3000"
            + class_2561.method_43469("court.quatero.left", new Object[]{(int) Math.ceil(trl.left() / 20.0)}).getString();
        ctx.method_25303(f, timer, x + w - 10 - f.method_1727(timer), y + 8, trl.left() < 60.0 ? RED : DIM);
        ctx.method_25294(x + 6, y + 20, x + w - 6, y + 21, EDGE_HI);
        boxes.put("title", new int[]{x + 10, y + 8, x + 10 + f.method_1727(head), y + 17});
        boxes.put("timer", new int[]{x + w - 10 - f.method_1727(timer), y + 8, x + w - 10, y + 17});
        int cy = y + 26;
        cy += chargeRows(ctx, f, trl, x + 10, cy, w - 20, boxes);
        ctx.method_25294(x + 6, cy + 2, x + w - 6, cy + 3, EDGE);
        cy += 8;
        if (mode == 2) {
            String said = class_2561.method_43469("court.quatero.said",
                new Object[]{class_2561.method_43471("court.quatero.st." + Math.max(0, trl.statement))}).getString();
            ctx.method_25303(f, clip(f, said, w - 20), x + 10, cy, -6310682);
            boxes.put("said", new int[]{x + 10, cy, x + 10 + f.method_1727(said), cy + 9});
            cy += 12;
        } else if (mode == 4) {
            String d = class_2561.method_43469("court.quatero.verdict",
                new Object[]{class_2561.method_43471("court.quatero.outcome." + Math.max(0, trl.outcome)), trl.penalty}).getString();
            ctx.method_25303(f, clip(f, d, w - 20), x + 10, cy,
                trl.outcome == 0 ? INK : RED);
            boxes.put("verdict", new int[]{x + 10, cy, x + 10 + f.method_1727(d), cy + 9});
            cy += 12;
        }
        String ask = class_2561.method_43471(mode == 1 ? "court.quatero.prompt.statement"
            : mode == 2 ? "court.quatero.prompt.evidence"
            : trl.retrialFor == 2 ? "court.quatero.prompt.retrial.pros"
            : "court.quatero.prompt.retrial.def").getString();
        ctx.method_25303(f, clip(f, ask, w - 20), x + 10, cy, GOLD);
        boxes.put("prompt", new int[]{x + 10, cy, x + 10 + f.method_1727(ask), cy + 9});
        cy += 14;
        hover = optionAt(mx, my);
        int OH = 16;
        // Label column sized to the widest label, capped at a third of the row.
        int lw = 0;
        for (class_2561[] o : options) lw = Math.max(lw, f.method_27525(o[0]));
        // Label column is the widest label, capped at a third of the inner width.
        lw = Math.min(lw, (w - 20) / 3);
        for (int i = 0; i < options.size(); i++) {
            // Rows are 22 pixels apart but filled 20 high, leaving a 2-pixel gap.
            int oy = cy + i * 22;
            int left = x + 8;
            int right = x + w - 8;
            boolean hov = i == hover;
            ctx.method_25294(left, oy, right, oy + 20, hov ? ROW_HI : ROW);
            if (hov) ctx.method_25294(left, oy, left + 2, oy + 20, GOLD);
            PixelUi.box(ctx, left + 4, oy + 3, left + 4 + OH, oy + 17, CAP, CAP_HI, CAP_SH);
            // The shown number is i + 1, matching the key that picks the row.
            String num = String.valueOf(i + 1);
            ctx.method_25303(f, num, left + 4 + (OH - f.method_1727(num)) / 2 + 1, oy + 6, GOLD);
            ctx.method_25303(f, clip(f, options.get(i)[0].getString(), lw), left + 26, oy + 6, INK);
            String desc = clip(f, options.get(i)[1].getString(), right - (left + 34 + lw) - 4);
            ctx.method_25303(f, desc, left + 34 + lw, oy + 6, mode == 2 ? -2564374 : DIM);
            boxes.put("opt:" + i, new int[]{left, oy, right, oy + 20});
            // Text box runs from the label start to the end of the description.
            boxes.put("optText:" + i, new int[]{left + 26, oy + 6, left + 34 + lw + f.method_1727(desc), oy + 15});
        }
        // Bar sits 16 pixels above the panel bottom, leaving room for the key hint below it.
        int barY = y + h - 16;
        ctx.method_25294(x + 8, barY, x + w - 8, barY + 3, 1090519039);
        ctx.method_25294(x + 8, barY, x + 8 + Math.round((w - 16) * trl.progress()), barY + 3,
            trl.left() < 60.0 ? RED : GOLD);
        ctx.method_25303(f,
            clip(f, class_2561.method_43471(preview ? "court.quatero.preview" : "court.quatero.keys").getString(), w - 16),
            x + 8, barY + 5, DIM);
        boxes.put("bar", new int[]{x + 8, barY, x + w - 8, barY + 3});
        boxes.put("panel", new int[]{x, y, x + w, y + h});
        // The transform is popped before super renders, so the base screen draws unscaled.
        ctx.method_51448().method_22909();
        super.method_25394(ctx, mx, my, td);
    }

    void pick(int i) {
        CourtState trl = CourtState.CURRENT;
        // Builds the options when a key arrives before any render has filled them.
        if (trl != null && options.isEmpty()) build(trl);
        // Indices beyond the options are ignored, e.g. key 5 with four statements sends nothing.
        if (trl == null || i < 0 || i >= options.size()) return;
        if (!preview) {
            HigurumaClientModule.sendChoice(trl.domainId, trl.phase, i);
            trl.sentFor = trl.phase;
            choicesSent++;
            // Arming the latch keeps the still-held number key blocked by TrialGuard after the
            // screen closes.
            TrialGuard.arm();
        }
        method_25419();
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int i = optionAt(mx, my);
        // Only button 0 picks; other buttons go to the base screen.
        if (i >= 0 && button == 0) {
            pick(i);
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    // Number row and keypad 1-9 pick the matching option.
    @Override
    public boolean method_25404(int key, int scan, int mod) {
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            // Subtracting the code for 1 gives a 0-based index: key 3 picks option 2.
            pick(key - GLFW.GLFW_KEY_1);
            return true;
        }
        if (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_9) {
            pick(key - GLFW.GLFW_KEY_KP_1);
            return true;
        }
        return super.method_25404(key, scan, mod);
    }

    @Override
    public void method_25419() {
        // Closes by clearing the client's screen outright.
        class_310.method_1551().method_1507(null);
    }
}
