/*
 * Client-side state and drawing for the Kenjaku HUD. read either expires the state on a "-" marker
 * or replaces every field from a packet and stamps the time. render, called each frame, always
 * tries the crosshair vessel label and weight dots. It then draws the technique cards, vessel
 * label and notice rows at the bottom left, but only while active() holds and the UI level is not
 * minimal. That block is placed from shared chat and HUD layout values, and afterwards its area is
 * reserved back with the same helpers.
 */
package net.quatero.technique.kenjaku.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Kenjaku HUD: technique row, vessel label and notices at the bottom left, plus the crosshair vessel label and weight dots. */
@Environment(EnvType.CLIENT)
final class KenjakuHud {
    /**
     * Opaque ARGB text colours: WHITE for main text, GREY for timers and the label of a refused
     * vessel.
     */
    static final int WHITE = 0xFFF1E9DE, GREY = 0xFF8A8580;
    /** Panel, warning, stitch-thread and scar colours. */
    static final int DARK = 0xD0101214, RED = 0xFFFF3B4A, THREAD = 0xFF5A3236, SCAR = 0xFFB5786E;

    private KenjakuHud() {}

    /**
     * Fields below hold the last packet's values and are replaced as a whole by read.
     */
    static String bodyName = "", bodyTech = "";
    static final java.util.List<String> BRAIN = new java.util.ArrayList<>();
    /**
     * selected indexes BRAIN, and -1 means the body's own technique is selected; womb is -1 when
     * there is no womb timer; lock, hopWait, forget and womb are tick counts fed to clock.
     */
    static int selected = -1, lock, hopWait, forget, womb = -1;
    static boolean signing, inOwn;
    /**
     * Starts far in the past so active() is false before the first packet arrives.
     */
    static double at = -1e9;
    static int drawn;
    /**
     * Number of technique cards in the last drawn row, always BRAIN.size() + 1.
     */
    static int cards;

    /**
     * Fields are read in fixed order: name, body technique, a count and that many stored ids, five
     * ints, then two booleans, so the writer must use the same order.
     */
    static void read(net.minecraft.class_2540 buf) {
        String n = buf.method_19772();
        // On "-" nothing further is read and the other fields keep their old values; only the
        // expired timestamp hides them.
        if ("-".equals(n)) { at = -1e9; return; }   // "-" marks no active state: hide the HUD
        bodyName = n;
        bodyTech = buf.method_19772();
        BRAIN.clear();
        int c = buf.method_10816();
        for (int i = 0; i < c; i++) BRAIN.add(buf.method_19772());
        selected = buf.method_10816();
        lock = buf.method_10816();
        hopWait = buf.method_10816();
        forget = buf.method_10816();
        womb = buf.method_10816();
        signing = buf.readBoolean();
        inOwn = buf.readBoolean();
        at = net.quatero.client.ClientState.now();
    }

    /**
     * Active while the last packet is under 40 units of ClientState.now() old.
     */
    static boolean active() { return net.quatero.client.ClientState.now() - at < 40; }

    /**
     * Returns "" for an empty or unparsable id; only the path is used in the key, so
     * "quatero:limitless" gives "technique.quatero.limitless".
     */
    static String techName(String id) {
        var rl = net.minecraft.class_2960.method_12829(id);
        return id.isEmpty() || rl == null ? "" : net.minecraft.class_2561.method_43471("technique.quatero." + rl.method_12832()).getString();
    }

    /** Full ARGB accent for a technique id, from the shared theme registry. */
    static int col(String id) {
        // Forcing the top byte to 0xFF makes the accent opaque whatever alpha the theme stores.
        return 0xFF000000 | net.quatero.client.ui.Theme.of(id).accent();
    }

    /** Ticks as m:ss, rounded up to whole seconds. */
    static String clock(int ticks) {
        // Adding 19 rounds up: 21 ticks gives 40 / 20 = 2 s, shown "0:02"; 1200 ticks gives 1219 /
        // 20 = 60 s, shown "1:00".
        int s = (ticks + 19) / 20;
        return String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    static void render(net.minecraft.class_332 ctx, float tickDelta) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null || net.quatero.client.ClientState.cine || mc.field_1690.field_1842) return;
        vesselLine(ctx, mc);
        weightDots(ctx, mc);
        // The crosshair label and dots are drawn before this check, so they still show at the
        // minimal UI level.
        if (!active() || net.quatero.client.ui.Ui.level() == net.quatero.client.ui.Ui.Level.MINIMAL) return;
        drawn++;
        var font = mc.field_1772;
        int h = ctx.method_51443();

        // Sit above the left HUD stack, or above the chat too when a body technique is shown.
        int baseY = !bodyTech.isEmpty()
                ? Math.min(net.quatero.client.ui.ChatLayout.leftTopNow(h), net.quatero.client.ui.HudLayout.leftBottom(h))
                : net.quatero.client.ui.HudLayout.leftBottom(h);
        // y is the technique row, 12 px above the base line.
        int x = 4, y = baseY - 12;
        // Notice rows, drawn above the vessel label.
        var notices = new java.util.ArrayList<String>();
        // noticeCol runs parallel to notices, so each add to one must be paired with an add to the
        // other.
        var noticeCol = new java.util.ArrayList<Integer>();
        if (signing) { notices.add(net.minecraft.class_2561.method_43471("hud.quatero.kenjaku.sign").getString()); noticeCol.add(SCAR); }
        if (womb >= 0) { notices.add(net.minecraft.class_2561.method_43469("hud.quatero.kenjaku.womb", clock(womb)).getString()); noticeCol.add(0xFFC9A46A); }
        if (forget > 0) { notices.add(net.minecraft.class_2561.method_43469("hud.quatero.kenjaku.forget", clock(forget)).getString()); noticeCol.add(RED); }
        // Shown only when a stored technique is selected while the body's technique is
        // "quatero:limitless".
        if (selected >= 0 && "quatero:limitless".equals(bodyTech)) { notices.add(net.minecraft.class_2561.method_43471("hud.quatero.kenjaku.body_inf").getString()); noticeCol.add(0xFF9FD8FF); }
        // Technique row: body technique first, then stored ones
        int sx = x;
        cards = 0;
        net.quatero.client.ClientState.now();
        // Index -1 is the body slot, so cards sit 13 px apart: a 9 px square with a 1 px dark
        // border and a 2 px gap.
        for (int i = -1; i < BRAIN.size(); i++) {
            String id = i < 0 ? bodyTech : BRAIN.get(i);
            boolean sel = i == selected;
            // Stored cards turn grey-green while the body technique is selected, a lock is running
            // and inOwn is false.
            boolean locked = i >= 0 && selected < 0 && lock > 0 && !inOwn;
            int base = id.isEmpty() ? 0xFF4A4448 : col(id);
            if (locked) base = 0xFF5A6558;
            ctx.method_25294(sx - 1, y - 1, sx + 10, y + 10, DARK);
            ctx.method_25294(sx, y, sx + 9, y + 9, base);
            if (i >= 0) {   // glyph only for stored techniques, never the body's own
                ctx.method_25294(sx + 2, y + 3, sx + 7, y + 4, THREAD);
                ctx.method_25294(sx + 3, y + 2, sx + 4, y + 5, THREAD);
                ctx.method_25294(sx + 5, y + 2, sx + 6, y + 5, THREAD);
            }
            // Four 1 px white bars replace the dark border to outline the selected card.
            if (sel) {
                ctx.method_25294(sx - 1, y - 1, sx + 10, y, WHITE);
                ctx.method_25294(sx - 1, y + 9, sx + 10, y + 10, WHITE);
                ctx.method_25294(sx - 1, y, sx, y + 9, WHITE);
                ctx.method_25294(sx + 9, y, sx + 10, y + 9, WHITE);
            }
            sx += 13;
            cards++;
        }
        // A selected index past the end of BRAIN falls back to the body technique's name, or the
        // no-technique text if there is none.
        String sname = selected >= 0 && selected < BRAIN.size() ? techName(BRAIN.get(selected))
                : bodyTech.isEmpty() ? net.minecraft.class_2561.method_43471("hud.quatero.kenjaku.no_tech").getString() : techName(bodyTech);
        String line = selected >= 0
                ? net.minecraft.class_2561.method_43469(inOwn ? "hud.quatero.kenjaku.brain_free" : "hud.quatero.kenjaku.brain", sname).getString() : sname;
        ctx.method_25303(font, line, sx + 2, y + 1, selected >= 0 ? 0xFFDDBDB8 : WHITE);
        // The lock timer follows the name, 6 px past its measured width.
        if (selected < 0 && lock > 0 && !BRAIN.isEmpty() && !inOwn)
            ctx.method_25303(font, net.minecraft.class_2561.method_43469("hud.quatero.kenjaku.brain_lock", clock(lock)).getString(),
                    sx + 6 + font.method_1727(line), y + 1, GREY);
        // The vessel label row sits 12 px above the technique row.
        int oy = y - 12;        // stitch glyph and vessel label
        stitchIcon(ctx, x, oy + 1);
        // An empty bodyName shows the "self" text instead of a vessel name.
        String vessel = net.minecraft.class_2561.method_43469("hud.quatero.kenjaku.vessel", bodyName.isEmpty()
                ? net.minecraft.class_2561.method_43471("hud.quatero.kenjaku.self").getString()
                : net.quatero.technique.kenjaku.VesselEntity.nameText(bodyName).getString()).getString();
        ctx.method_25303(font, vessel, x + 12, oy, WHITE);
        if (hopWait > 0) ctx.method_25303(font, clock(hopWait), x + 16 + font.method_1727(vessel), oy, GREY);
        // Notice rows stack upward from the label.
        int ny = oy;
        // Each notice goes 11 px higher, so the first one added sits just above the label.
        for (int i = 0; i < notices.size(); i++) { ny -= 11; ctx.method_25303(font, notices.get(i), x, ny, noticeCol.get(i)); }

        // Chat is pushed above the top notice, and the claimed box spans from there to just below
        // the card row.
        net.quatero.client.ui.ChatLayout.reserveLeft(ny - 2);
        net.quatero.client.ui.HudLayout.claim("left.kenjaku", x - 1, ny - 1, x + 150, y + 14, true);
    }

    /** Icon beside the vessel label: dark square, a scar line crossed by three stitches. */
    static void stitchIcon(net.minecraft.class_332 ctx, int x, int y) {
        ctx.method_25294(x - 1, y - 1, x + 10, y + 8, DARK);
        ctx.method_25294(x, y + 3, x + 9, y + 4, SCAR);
        for (int i = 0; i < 3; i++) ctx.method_25294(x + 1 + i * 3, y + 1, x + 2 + i * 3, y + 6, THREAD);
    }

    /** Label for the vessel under the crosshair: its body name and technique. */
    static void vesselLine(net.minecraft.class_332 ctx, net.minecraft.class_310 mc) {
        if (!active()) return;
        var cam = mc.method_1560();
        if (cam == null) return;
        var eye = cam.method_5836(1);
        // The ray runs 4 blocks from the eye along the camera's view direction.
        var end = eye.method_1019(cam.method_5828(1).method_1021(4.0));
        // The search box is the ray's bounds grown by 1.5. The last argument is a squared
        // distance, 16 = 4², matching the ray length, and only VesselEntity hits count.
        var hit = net.minecraft.class_1675.method_18075(cam, eye, end, new net.minecraft.class_238(eye, end).method_1014(1.5),
                e -> e instanceof net.quatero.technique.kenjaku.VesselEntity, 16.0);
        if (!(hit != null && hit.method_17782() instanceof net.quatero.technique.kenjaku.VesselEntity ve)) return;
        var font = mc.field_1772;
        var idt = ve.technique();
        String tech = idt == null ? "" : net.minecraft.class_2561.method_43471("technique.quatero." + idt.method_12832()).getString();
        // A vessel with a non-empty refuse() uses the "bad" key and grey text.
        boolean bad = !ve.refuse().isEmpty();
        String line = net.minecraft.class_2561.method_43469(bad ? "hud.quatero.kenjaku.vessel_bad" : "hud.quatero.kenjaku.vessel_aim",
                ve.displayBodyName().getString(), tech).getString();
        int lx = ctx.method_51421(), ly = ctx.method_51443();
        int px = font.method_1727(line);
        // The label is centred 24 px below screen centre on a dark box padded 3 px at the sides.
        int ty = ly / 2 + 24;
        ctx.method_25294(lx / 2 - px / 2 - 3, ty - 2, lx / 2 + px / 2 + 3, ty + 10, DARK);
        ctx.method_25303(font, line, lx / 2 - px / 2, ty, bad ? GREY : WHITE);
    }

    /** Five dots under the crosshair, filled up to the player's current weight. */
    static void weightDots(net.minecraft.class_332 ctx, net.minecraft.class_310 mc) {
        // Weight and its timestamp are looked up by the local player's entity id.
        Integer w = KenjakuClientState.WEIGHT.get(mc.field_1724.method_5628());
        Double a = KenjakuClientState.WEIGHT_AT.get(mc.field_1724.method_5628());
        // Hidden when either value is missing, the weight is zero or below, or the stamp is over
        // 120 units old.
        if (w == null || a == null || w <= 0 || net.quatero.client.ClientState.now() - a > 120) return;
        int lx = ctx.method_51421(), ly = ctx.method_51443();
        // Five 3 px dots 6 px apart span centre-14 to centre+14. With a weight of 3, the first
        // three are gold and the rest faint white; any weight of 5 or more fills them all.
        int base = lx / 2 - 14, y = ly / 2 + 10;
        for (int i = 0; i < 5; i++) {
            ctx.method_25294(base + i * 6 - 1, y - 1, base + i * 6 + 4, y + 4, DARK);
            ctx.method_25294(base + i * 6, y, base + i * 6 + 3, y + 3, i < w ? 0xFFC9A46A : 0x40FFFFFF);
        }
    }
}
