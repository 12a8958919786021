package net.quatero.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.Net;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.Theme;
import net.quatero.combat.Fb1235Break;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/** HUD for a domain clash: the tug bar between both techniques, the shell gauge and crack overlay, and the result
 *  banner, all driven by the server's clash packet. */
@Environment(EnvType.CLIENT)
public final class ClashHud {
    private ClashHud() {}

    /** One clash snapshot from the server. {@code side} is our side, {@code state} 1 means the clash has ended,
     *  {@code result} 3 is a draw; {@code firstTech}/{@code lateTech} are the two techniques as sent on the wire. */
    @Environment(EnvType.CLIENT)
    public static final class View {
        public int id, state, shape, side, result, reason, advantage, left;
        public float rope, shell;
        public class_2960 firstTech, lateTech;
        public double seen, started, endedAt = -1;

        public boolean ended() {
            return state == 1;
        }
    }

    @Nullable public static View view;
    // counters: bar frames drawn vs crack overlay frames drawn
    public static int frames, crackFrames;

    // clash shapes, as sent by the server
    static final int CLOSED_OPEN = 0, CLOSED_CLOSED = 1, SIEGE = 2, OPEN_OPEN = 3;

    public static void init() {
        // Fields are read in the order the server writes them, so any change to the packet must
        // keep both sides in step; only the finished View is handed to the client thread.
        ClientPlayNetworking.registerGlobalReceiver(Net.CLASH, (c, h, buf, s) -> {
            View v = new View();
            v.id = buf.method_10816();
            v.state = buf.readByte();
            v.shape = buf.readByte();
            v.rope = buf.readFloat();
            v.shell = buf.readFloat();
            v.left = buf.method_10816();
            v.side = buf.readByte();
            v.firstTech = buf.method_10810();
            v.lateTech = buf.method_10810();
            v.result = buf.readByte();
            v.reason = buf.readByte();
            v.advantage = buf.readByte();
            // The snapshot is published on the client thread, the same thread that reads view in
            // render.
            c.execute(() -> {
                View prev = view;
                double now = ClientState.now();
                v.seen = now;
                // A snapshot for the same clash id keeps the first start time, so the first-strike
                // window counts from the first packet; a new id starts the clock again.
                v.started = prev != null && prev.id == v.id ? prev.started : now;
                // Repeated end packets keep the first end time, so the 50-tick linger and the
                // marker blink are not restarted by each resend.
                if (v.ended()) v.endedAt = prev != null && prev.id == v.id && prev.endedAt >= 0 ? prev.endedAt : now;
                view = v;
            });
        });
    }

    static boolean capped(View v) {
        return v.shape == CLOSED_CLOSED || v.shape == OPEN_OPEN;
    }

    /**
     * Draws the clash bar: both techniques' accent colours split at the rope position, the names either side, the
     * centre band and time-left strip for capped shapes, the first-strike hint and the result banner. Our technique
     * reads on the left (flipped from the wire).
     */
    public static void render(class_332 g, class_310 mc, double now, int sw, int sh) {
        View v = view;
        if (v == null || mc.field_1724 == null) return;
        // Times are in client ticks, so an open clash with no packet for 30 ticks is dropped.
        if (!v.ended() && now - v.seen > 30) {
            view = null;
            return;
        } // no update for a while: drop the stale bar
        // An ended clash stays on screen for 50 ticks after its first end packet.
        if (v.ended() && now - v.endedAt > 50) {
            view = null;
            return;
        }

        class_327 tr = mc.field_1772;
        // Any side other than 1 treats firstTech as ours, so our technique and colour always sit
        // on the left.
        boolean flip = v.side != 1;
        class_2960 ours = flip ? v.firstTech : v.lateTech, theirs = flip ? v.lateTech : v.firstTech;
        // The rope is negated for side 1 so that a positive value always pushes the split toward
        // their side.
        float sign = flip ? v.rope : -v.rope;

        // Cracks are drawn before the bar so the bar sits on top; a negative shell means there is
        // no shell to show.
        if (v.shape != CLOSED_CLOSED && v.shell >= 0 && ClientState.domain != null) cracks(g, v, sw, sh, now);
        if (v.shape == SIEGE && v.side == 0) return; // side 0 of a siege only sees the cracks

        int w = 120, h = 6, x = sw / 2 - w / 2, y = 46;
        frames++;
        int c1 = 0xFF000000 | Theme.of(ours).accent(), c2 = 0xFF000000 | Theme.of(theirs).accent();
        if ((c1 & 0xFFFFFF) == (c2 & 0xFFFFFF)) c2 = 0xFF000000 | darken(c2); //mirror matches stay readable
        String head = class_2561.method_43471(
                v.shape == SIEGE ? "hud.quatero.clash.siege" : "hud.quatero.clash.title").getString();

        // Each name gets its width plus 8 px of padding; a siege shows no names, so the panel hugs
        // the bar.
        int pl = v.shape == SIEGE ? 0 : tr.method_1727(name(ours)) + 4 + 4, pr = v.shape == SIEGE ? 0 : tr.method_1727(name(theirs)) + 4 + 4;
        // Capped shapes need less room below the bar than the shell text and first-strike hint.
        int panel0 = x - pl - 4, panel1 = x + w + pr + 4, panelT = y - 19, panelB = y + h + (capped(v) ? 8 : 15);
        g.method_25294(panel0, panelT, panel1, panelB, 0xA80C0D12);
        g.method_25294(panel0, panelT, panel1, panelT + 1, 0x60FFFFFF);
        g.method_25294(panel0, panelB - 1, panel1, panelB, 0x60000000);
        PixelText.centered(g, tr, head, sw / 2f, y - 15, 1, 0xFFFFFFFF, 0);
        if (v.shape == SIEGE) {
            // The shell is clamped to 0..1 before scaling, e.g. shell 0.5 fills 60 of 120 px.
            int fill = Math.round(w * class_3532.method_15363(v.shell, 0.0F, 1.0F));
            g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
            g.method_25294(x, y, x + w, y + h, 0xC0101214);
            g.method_25294(x, y, x + fill, y + h, 0xFFE8E8F0);
            shellText(g, tr, v, sw / 2f, y + h + 3);
            return;
        }

        // The rope is clamped to ±100 and maps to half the bar width, e.g. rope 50 puts the split
        // 30 px right of centre, so ours fills 90 of 120 px.
        int mid = x + w / 2, dx = mid + Math.round(class_3532.method_15363(sign, -100.0F, 100.0F) / 100f * (w / 2f));
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.method_25294(x, y, dx, y + h, c1);
        g.method_25294(dx, y, x + w, y + h, c2);
        g.method_25294(x, y, x + w, y + 1, 0x40FFFFFF);
        if (capped(v)) { // centre band, and the time-left strip below the bar
            // 20% of the half-width gives 12 px, so the band covers mid±12, the middle 24 px of
            // the bar.
            int band = Math.round(w / 2f * 0.2F);
            g.method_25294(mid - band, y, mid + band, y + h, 0x50FFFFFF);
            g.method_25294(mid - band, y, mid - band + 1, y + h, 0xC0FFFFFF);
            g.method_25294(mid + band - 1, y, mid + band, y + h, 0xC0FFFFFF);
            // 200 is the full scale of the strip: left 100 draws 60 px, and any value of 200 or
            // more fills the bar.
            int cw = Math.round(w * class_3532.method_15363(v.left / 200f, 0.0F, 1.0F));
            // The right end is computed from the left end, so odd widths keep their exact length,
            // e.g. cw 61 spans mid-30 to mid+31.
            g.method_25294(mid - cw / 2, y + h + 2, mid - cw / 2 + cw, y + h + 3, 0xD0FFFFFF);
        }
        // After the end the split marker toggles between yellow and white every 3 ticks.
        g.method_25294(dx - 1, y - 3, dx + 1, y + h + 3, v.ended() && (int)((now - v.endedAt) / 3) % 2 == 0 ? 0xFFFFE070 : 0xFFFFFFFF);
        // technique names either side of the bar
        PixelText.draw(g, tr, name(ours), x - 4 - tr.method_1727(name(ours)), y - 1, 1, 0xFF000000 | Theme.of(ours).text(), 0);
        PixelText.draw(g, tr, name(theirs), x + w + 5, y - 1, 1, 0xFF000000 | Theme.of(theirs).text(), 0);

        if (v.shape == CLOSED_OPEN && v.shell >= 0) shellText(g, tr, v, sw / 2f, y + h + 3);
        if (v.advantage != 0 && now - v.started < 30) { // first-strike hint, shown only early in the clash
            // Advantage 1 marks the firstTech side and any other non-zero value the lateTech side;
            // the hint goes under whichever end shows that side.
            boolean left = (v.advantage == 1) == flip;
            String f = class_2561.method_43471("hud.quatero.clash.first").getString();
            PixelText.draw(g, tr, f, left ? (float) x : x + w - tr.method_1727(f), y + h + 13, 1, 0xFFFFE070, 0);
        }
        if (v.ended()) {
            // Only sides 0 and 1 take part; any other side value leaves both flags false.
            boolean win = v.side == 0, lose = v.side == 1;
            String res;
            // A draw (result 3) and reason 7 are reported before any winner is worked out.
            if (v.result == 3) res = class_2561.method_43471(v.reason == 6 ? "hud.quatero.clash.triple" : "hud.quatero.clash.tie").getString();
            else if (v.reason == 7) res = class_2561.method_43471("hud.quatero.clash.stop").getString();
            else {
                // Result 1 means the firstTech side won and reason 4 marks a crush.
                boolean cur = v.result == 1, crush = v.reason == 4;
                if (win == lose) // on neither side: report the outcome without a winner or loser
                    res = class_2561.method_43471(crush ? "hud.quatero.clash.crush" : "hud.quatero.clash.over").getString();
                else {
                    // Side 0 holds firstTech, so we won exactly when being side 0 matches a
                    // firstTech win.
                    boolean ourWin = cur == win;
                    res = class_2561.method_43471(ourWin ? (crush ? "hud.quatero.clash.crush" : "hud.quatero.clash.win") : (crush ? "hud.quatero.clash.crushed" : "hud.quatero.clash.lose")).getString();
                }
            }
            PixelText.centered(g, tr, res, sw / 2f, y + h + 22, 2, 0xFFFFFFFF, 0);
        }
    }

    private static void shellText(class_332 g, class_327 tr, View v, float mx, float y) {
        // The percentage uses the clamped shell, e.g. 0.256 shows 26 in red, since anything under
        // 0.3 turns red.
        PixelText.centered(g, tr, class_2561.method_43469("hud.quatero.clash.shell",
                Math.round(class_3532.method_15363(v.shell, 0.0F, 1.0F) * 100.0F)).getString(), mx, y + 4,
                1, v.shell < 0.3f ? 0xFFFF6A5A : 0xFFE0E0E8, 0);
    }

    static String name(class_2960 tech) {
        String key = "hud.quatero.clash.name." + tech.method_12832();
        // with the "hudname" break switch on, only the old key set gets clash names and the rest show the raw path
        if (Fb1235Break.on("hudname") ? OLD_KEYS.contains(tech.method_12832()) : class_1074.method_4663(key))
            return class_2561.method_43471(key).getString();
        // With the switch on, the technique.* fallback is skipped entirely.
        if (Fb1235Break.on("hudname")) return tech.method_12832();
        String k = "technique." + tech.method_12836() + "." + tech.method_12832();
        return class_1074.method_4663(k) ? class_2561.method_43471(k).getString() : tech.method_12832();
    }
    private static final Set<String> OLD_KEYS = Set.of("limitless", "idle_death_gamble", "shrine", "jogo", "tide");

    private static int darken(int rgb) {
        // Each channel drops to 60% with integer division, e.g. 0xFF8000 becomes 0x994C00; alpha
        // is dropped and the caller adds it back.
        return ((rgb >> 16 & 255) * 6 / 10) << 16 | ((rgb >> 8 & 255) * 6 / 10) << 8 | (rgb & 255) * 6 / 10;
    }

    // --- crack overlay: five shards starting near the top of the screen, each with an optional fork ---
    private static int crackId = -1, crackW, crackH;
    private static final List<int[][]> CRACKS = new ArrayList<>(); //pairs of polylines: main, then its fork (or empty)

    /**
     * CRACKS always ends up with 10 entries: index 2s is shard s's main line and 2s+1 its fork,
     * which may be empty.
     */
    private static void build(int id, int sw, int sh) {
        crackId = id;
        crackW = sw;
        crackH = sh;
        CRACKS.clear();
        // The seed depends only on the clash id, so a rebuild after a resize keeps the same layout
        // at the new scale.
        Random r = new Random(0x5EEDC1A5L ^ id * 31L);
        for (int shard = 0; shard < 5; shard++) {
            List<int[]> pts = new ArrayList<>();
            // origin near the top, somewhere across the middle, not dead center every time
            int x = (int) (sw * (0.12 + 0.76 * r.nextDouble())), y = (int) (sh * 0.02 * r.nextDouble());
            // On screen y grows downward, so π/2 points straight down; the spread is ±0.8 rad.
            double ang = Math.PI / 2 + (r.nextDouble() - 0.5) * 1.6; // generally downward, but not identical fans
            pts.add(new int[]{x, y});
            // Each shard tries 7 to 11 segments, each 3%–7% of the screen height long.
            int segs = 7 + r.nextInt(5);

            for (int i = 0; i < segs; i++) {
                ang += (r.nextDouble() - 0.5) * 1.1;
                double len = sh * (0.03 + 0.04 * r.nextDouble());
                x += (int) Math.round(Math.cos(ang) * len);
                y += (int) Math.round(Math.sin(ang) * len);
                // The point that would cross 60% is dropped, so the line ends at its last point
                // above it.
                if (y > sh * 0.6) break; // stop below 60% of the screen height
                pts.add(new int[]{x, y});
            }

            CRACKS.add(pts.toArray(new int[0][]));
            // one fork off shards with more than three points
            if (pts.size() > 3) {
                // The branch point is never the origin nor the last point; size > 3 keeps the
                // nextInt bound positive.
                int[] from = pts.get(1 + r.nextInt(pts.size() - 2));
                List<int[]> fork = new ArrayList<>();
                fork.add(from);
                int fx = from[0], fy = from[1];
                // The fork turns 0.8–1.4 rad off the main line's final heading, to a random side.
                double a = ang + (r.nextBoolean() ? 1 : -1) * (0.8 + r.nextDouble() * 0.6);
                // The bound is redrawn on every check and takes values from r each time, so
                // changing it shifts every later draw and the whole layout for every id.
                for (int i = 0; i < 3 + r.nextInt(3); i++) {
                    a += (r.nextDouble() - 0.5) * 0.9;
                    double len = sh * (0.02 + 0.03 * r.nextDouble());
                    fx += (int) Math.round(Math.cos(a) * len);
                    fy += (int) Math.round(Math.sin(a) * len);
                    fork.add(new int[]{fx, fy});
                }
                CRACKS.add(fork.toArray(new int[0][]));
            } else CRACKS.add(new int[0][]);
        }
    }

    /** Draws one shard per fifth of shell lost, and all five once the clash has ended with a result. */
    private static void cracks(class_332 g, View v, int sw, int sh, double now) {
        // The small epsilon keeps float error from losing a shard, e.g. shell 0.6 gives 2 shards
        // and shell 0 gives 5.
        int shatter = Math.min(5, (int)((1 - class_3532.method_15363(v.shell, 0.0F, 1.0F)) * 5 + 0.0001));
        if (v.ended() && v.result != 0) shatter = 5; // a decided clash shows every shard
        if (shatter <= 0) return;
        crackFrames++;
        // The cache is rebuilt only when the clash id or the screen size changes.
        if (crackId != v.id || crackW != sw || crackH != sh) build(v.id, sw, sh);
        // Alpha swings between 0.5 and 1.0, with a period of about 18 ticks.
        float flick = 0.75f + 0.25f * (float) Math.sin(now * 0.35); // slow, faint flicker
        // With 10 entries in CRACKS the size check never limits the five shards.
        for (int s = 0; s < shatter && s * 2 + 1 < CRACKS.size() + 1; s++) { // each shard draws its main line and its fork
            for (int part = 0; part < 2; part++) {
                int i = s * 2 + part;
                if (i >= CRACKS.size()) break;
                int[][] pts = CRACKS.get(i);
                for (int j = 0; j + 1 < pts.length; j++)
                    line(g, pts[j][0], pts[j][1], pts[j + 1][0], pts[j + 1][1], flick, part == 1);
            }
        }
    }

    private static void line(class_332 g, int x0, int y0, int x1, int y1, float alpha, boolean fork) {
        // bresenham; main lines get halo pixels beside the core, forks are plain
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
        // The flicker scales only the alpha, e.g. at 1.0 the core alpha is 230.
        int core = (int)(230 * alpha) << 24 | 0xFFFFFF, halo = (int)((fork ? 50 : 90) * alpha) << 24 | 0x9FD8FF;
        // Steep lines get halo pixels left and right of the core, flatter ones above and below.
        boolean vert = -dy > dx;
        // The guard caps one segment at 4096 pixels.
        for (int guard = 0; guard < 4096; guard++) {
            if (!fork) { // halo pixels either side of the core
                if (vert) {
                    g.method_25294(x0 - 1, y0, x0, y0 + 1, halo);
                    g.method_25294(x0 + 1, y0, x0 + 2, y0 + 1, halo);
                } else {
                    g.method_25294(x0, y0 - 1, x0 + 1, y0, halo);
                    g.method_25294(x0, y0 + 1, x0 + 1, y0 + 2, halo);
                }
            }
            g.method_25294(x0, y0, x0 + 1, y0 + 1, core);
            // Both endpoints are drawn, so joined segments draw their shared point twice.
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }
}
