/*
 * Draws the blood technique's client HUD from the shared static state below: a flags bitmask,
 * blood amounts in tenths, an anemia level, a ring fill, tick counters and effect timestamps.
 * owner draws the bottom-left panel and then calls crosshair. top draws world-facing cues from the
 * BloodFx maps (incoming charges, nearby novas, bind, poison) and then the awakening plate. under
 * paints the anemia vignette, and beforePost lowers post-processing saturation.
 */
package net.quatero.technique.blood.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Theme;
import net.quatero.client.ui.Ui;
import net.quatero.technique.blood.BloodModule;
import net.quatero.technique.blood.BloodTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Blood HUD: owner panel, crosshair ring and markers, cues for incoming
 * charges and nearby novas, bind progress, own blood poison, the awakening
 * plate and the anemia vignette.
 */
@Environment(EnvType.CLIENT)
final class BloodHud {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private BloodHud() {}

    /**
     * Colours are ARGB with alpha in the top byte; BLOOD_DIM is BLOOD at 0x55 alpha.
     */
    static final int BLOOD = 0xFFC8141E;
    static final int BLOOD_DIM = 0x55C8141E;
    static final int EXT = 0xFFFF8C78;
    static final int PALE = 0xFFF2E6E2;
    static final int WARN = 0xFFFF5A3A;
    static final int HOT = 0xFFFFE6D8;
    static final int POISON = 0xFFB04A96;
    static final int INK = 0xFF120406;

    /* fx state */
    static double awakenAt = -1000;
    /**
     * Timestamps use ClientState.time units, and the default of -1000 starts them far in the past.
     * The crosshair ring flashes for 4 units after fullFlashAt, and the plate in awaken runs for
     * 90 units after awakenAt.
     */
    static double fullFlashAt = -1000;
    static double fireAt = -1000;

    /**
     * Bits as read here: 1 burnout title, 2 choso variant, 4 scale word, 8 stack word, 0x10
     * recoil, 0x20 edge, 0x40 ring, 0x80 senketsu lock, 0x100 produce word, 0x200 five dots, 0x400
     * side marker, 0x2000 noSprint.
     */
    static int flags;
    /**
     * Tenths of a unit, so 1000 is 100.0 blood and fills the 50 px bar.
     */
    static int blood10 = 1000;
    static int ext10;
    static int packs;
    /**
     * Levels as read: 1 or more pales the label and shows the anemia word, 2 or more blinks in
     * WARN, 3 or more swaps the word for the empty text.
     */
    static int anemia;
    static int q255; // ring fill 0..255
    /**
     * stackLeft and recoilLeft are ticks shown as seconds with one decimal. edgeLeft is shown as
     * whole seconds, never below 1.
     */
    static int stackLeft;
    static int recoilLeft;
    static int edgeLeft;
    /**
     * Remaining cooldown ticks; wait() draws a line for each only while the value is between 1 and
     * 100000.
     */
    static int discWait;
    static int bindWait;
    static int novaWait;
    static int edgeWait;
    static int stackWait;

    /**
     * Gates owner, under and beforePost; any technique other than BloodTechnique.ID, including
     * none, yields false.
     */
    static boolean mine() {
        return BloodTechnique.ID.equals(ClientState.technique);
    }

    static boolean choso() {
        return (flags & 2) != 0;
    }

    static boolean noSprint() {
        return (flags & 0x2000) != 0;
    }

    /* ---------------- in-game owner HUD ---------------- */

    static void owner(class_332 g, float tickDelta) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a player, for another technique, or in cinematic mode.
        if (mc.field_1724 == null || !mine() || ClientState.cine) {
            return;
        }
        if (Ui.level() == Ui.Level.MINIMAL) {
            return;
        }
        class_327 font = mc.field_1772;
        Theme theme = Theme.of(ClientState.technique);
        int sh = g.method_51443();
        double now = ClientState.time(tickDelta);
        int x = 4;
        // The title sits 16 px above the left-bottom anchor. The bar row is 11 px higher, the
        // packs row 10 px above that, and cooldown lines stack upward from there.
        int y = HudLayout.leftBottom(sh) - 16;

        boolean burnout = (flags & 1) != 0;
        // The burnout countdown is shown in seconds as ticks / 20 + 1, so 39 ticks shows 2 and 0
        // ticks shows 1.
        String title = burnout
                ? class_2561.method_43469("hud.quatero.volcano.burnt", ClientState.burnout / 20 + 1).getString()
                : class_2561.method_43471(choso() ? "hud.quatero.blood.title_choso" : "hud.quatero.blood.title").getString();
        // OR-ing 0xFF000000 forces the theme colour opaque.
        g.method_25303(font, title, x, y, burnout ? WARN : (choso() ? 0xFFE04050 : (0xFF000000 | theme.text())));
        // tx tracks the rightmost drawn pixel, which sets the width of the layout claim.
        int tx = x + font.method_1727(title);

        int by = y - 11;
        float blood = blood10 / 10f;
        float ext = ext10 / 10f;
        // Only a stored value of 0 counts as empty; blood10 of 1 gives 0.1, which is above 0.05.
        boolean empty = blood <= 0.05f;
        // Toggles every 6 time units; with reduceMotion the blink never turns on.
        boolean blink = (empty || anemia >= 2) && !Quatero.CONFIG.reduceMotion && ((int) (now / 6) % 2 == 0);
        String lbl = class_2561.method_43469("hud.quatero.blood.blood", Math.round(blood)).getString();
        g.method_25303(font, lbl, x, by,
                empty ? (blink ? WARN : 0xFF8A1018) : (anemia >= 1 ? 0xFFE8D8D4 : BLOOD));
        int bx = x + font.method_1727(lbl) + 4;
        int bw = 50;
        g.method_25294(bx - 1, by + 2, bx + bw + 1, by + 7, INK);
        // The fill is blood/100 clamped to 0..1, times 50 px; blood10 = 425 gives 42.5, then
        // 21.25, drawn as 21 px.
        g.method_25294(bx, by + 3, bx + Math.round(bw * class_3532.method_15363(blood / 100f, 0f, 1f)), by + 6,
                (anemia >= 2 && blink) ? WARN : BLOOD);
        // anemia tick marks at the configured thresholds
        int t1 = bx + Math.round(bw * BloodModule.CONFIG.anemiaLight / 100f);
        // Thresholds are percentages of the 100-unit bar, so a threshold of 30 lands 15 px in.
        int t2 = bx + Math.round(bw * BloodModule.CONFIG.anemiaHeavy / 100f);
        g.method_25294(t1, by + 2, t1 + 1, by + 7, 0xAAF2E6E2);
        g.method_25294(t2, by + 2, t2 + 1, by + 7, 0xAAF2E6E2);
        int ex = bx + bw + 3;
        if (ext > 0.05f) {
            // The extra bar is 25 px wide at 50 extra and never narrower than 1 px; ext10 = 100
            // gives 10 and draws 5 px.
            int ebw = Math.max(1, Math.round(25 * ext / 50f));
            g.method_25294(ex - 1, by + 2, ex + 26, by + 7, INK);
            g.method_25294(ex, by + 3, ex + ebw, by + 6, EXT);
            String e = "+" + Math.round(ext);
            g.method_25303(font, e, ex + 29, by, EXT);
            tx = Math.max(tx, ex + 29 + font.method_1727(e));
        } else {
            // Without extra blood, the bar's end still bounds the claim.
            tx = Math.max(tx, ex);
        }

        // second row: blood packs available
        int row1 = by - 10;
        String packsLbl = class_2561
                .method_43469("hud.quatero.blood.packs", packs).getString();
        // State words begin 6 px after the packs label.
        int px = x + font.method_1727(packsLbl) + 6;
        g.method_25303(font, packsLbl, x, row1, packs > 0 ? PALE : 0x99F2E6E2);

        // technique states follow on the same row
        int rx = px;
        // Stack and scale share a slot, and stack wins when both bits are set.
        if ((flags & 8) != 0) {
            rx = word(g, font, rx, row1,
                    class_2561.method_43469("hud.quatero.blood.stack", fmt(stackLeft)).getString(), 0xFFFF3A2A);
        } else if ((flags & 4) != 0) {
            rx = word(g, font, rx, row1, class_2561.method_43471("hud.quatero.blood.scale").getString(), 0xFFFF6A50);
        }
        if ((flags & 0x10) != 0) {
            rx = word(g, font, rx, row1, class_2561.method_43469("hud.quatero.blood.recoil", fmt(recoilLeft)).getString(), 0xFFB8B0B0);
        }
        if ((flags & 0x20) != 0) {
            rx = word(g, font, rx, row1,
                    class_2561.method_43469("hud.quatero.blood.edge", Math.max(1, edgeLeft / 20)).getString(), EXT);
        }
        if ((flags & 0x100) != 0) {
            rx = word(g, font, rx, row1, class_2561.method_43471("hud.quatero.blood.produce").getString(), 0xFFFFB0A0);
        }
        // The choso variant never shows the anemia word. At level 2 or more it blinks every 10
        // time units unless reduceMotion is set.
        if (anemia >= 1 && !choso()) {
            boolean show = true;
            if (anemia >= 2 && !Quatero.CONFIG.reduceMotion) {
                show = (int) (now / 10) % 2 == 0;
            }
            if (show) {
                rx = word(g, font, rx, row1,
                        class_2561.method_43471(anemia >= 3 ? "hud.quatero.blood.empty" : "hud.quatero.blood.anemia").getString(),
                        anemia >= 2 ? WARN : 0xFFE8E0DC);
            }
        }

        // Each wait() that draws returns y - 9, so hidden cooldowns leave no gap.
        int cy = row1 - 10;
        cy = wait(g, font, x, cy, "hud.quatero.blood.wait_disc", discWait,
                BloodModule.CONFIG.discCooldown, theme);
        cy = wait(g, font, x, cy, "hud.quatero.blood.wait_bind", bindWait,
                BloodModule.CONFIG.bindCooldown, theme);
        cy = wait(g, font, x, cy, "hud.quatero.blood.wait_nova", novaWait,
                BloodModule.CONFIG.novaCooldown, theme);
        cy = wait(g, font, x, cy, "hud.quatero.blood.wait_edge", edgeWait,
                BloodModule.CONFIG.edgeCooldown, theme);
        cy = wait(g, font, x, cy, "hud.quatero.blood.wait_stack", stackWait,
                BloodModule.CONFIG.stackCooldown, theme);
        // Chat and the layout claim reserve space from 10 px above the topmost cooldown line down
        // to the title. The claim's right edge is clamped to the allowed left-column width.
        ChatLayout.reserveLeft(cy + 10);
        HudLayout.claim("left.blood", x, cy + 10,
                Math.min(Math.max(tx, rx) + 2, x + HudLayout.leftWidth(mc, g.method_51421())), y + 9, true);

        // The crosshair is drawn only from here, so it inherits owner's early returns.
        crosshair(g, mc, now);
    }

    /**
     * Converts ticks to seconds with one decimal, e.g. 30 gives "1.5". Locale.ROOT keeps the
     * decimal point a period in every locale.
     */
    static String fmt(int ticks) {
        return String.format(Locale.ROOT, "%.1f", ticks / 20f);
    }

    /**
     * Returns the x for the next word, leaving a 5 px gap.
     */
    static int word(class_332 g, class_327 font, int x, int y, String s, int c) {
        g.method_25303(font, s, x, y, c);
        return x + font.method_1727(s) + 5;
    }

    static int wait(class_332 g, class_327 font, int x, int y, String key,
                    int left, int len, Theme theme) {
        if (left <= 0 || left > 100000) {
            return y;
        }
        String s = class_2561.method_43471(key).getString();
        g.method_25303(font, s, x, y, 0xCCF2E6E2);
        // Fill is 1 - left/len, with len clamped to at least 1; 60 ticks left of a 200-tick
        // cooldown gives 0.7.
        PixelUi.meter(g, x + font.method_1727(s) + 4, y + 3, 30, 2,
                1f - (float) left / Math.max(1, len), 0xFF000000 | theme.accent(), 0x55000000);
        return y - 9;
    }

    /* ---------------- crosshair arc + indicators ---------------- */

    static void crosshair(class_332 g, class_310 mc, double now) {
        if (!mc.field_1690.method_31044().method_31034() || ClientState.cine) {
            return;
        }
        int cx = g.method_51421() / 2;
        int cy = g.method_51443() / 2;
        // The ring has 28 one-pixel dots at radius 11. They start at the top and run clockwise,
        // since screen y grows downward. round(28 * q255/255) are lit, so q255 = 128 lights 14.
        // All dots turn HOT when full or during the flash window.
        if ((flags & 0x40) != 0) {
            float f = q255 / 255f;
            int sats = 28;
            boolean senketsu = (flags & 0x80) != 0;
            float cap = BloodModule.CONFIG.senketsuCapBelowGrade2;
            boolean flashing = now - fullFlashAt < 4;
            for (int i = 0; i < sats; i++) {
                double ang = -Math.PI / 2 + i * Math.PI * 2 / sats;
                int px = cx + (int) Math.round(Math.cos(ang) * 11);
                int py = cy + (int) Math.round(Math.sin(ang) * 11);
                boolean on = i < Math.round(sats * f);
                int c = flashing ? HOT : (on ? (f >= 0.999f ? HOT : BLOOD) : 0x55F2E6E2);
                g.method_25294(px, py, px + 1, py + 1, c);
            }
            // tick at the top of the ring; with senketsu, a lock marks the cap
            g.method_25294(cx, cy - 14, cx + 1, cy - 12, PALE);
            if (senketsu) {
                // cap is a fraction of one turn from the top, so 0.5 puts the lock at the bottom,
                // outside the ring at radius 14.
                double ang = -Math.PI / 2 + cap * Math.PI * 2;
                int px = cx + (int) Math.round(Math.cos(ang) * 14);
                int py = cy + (int) Math.round(Math.sin(ang) * 14);
                PixelUi.outline(g, px - 2, py - 1, px + 2, py + 3, WARN);
                g.method_25294(px - 1, py - 3, px + 1, py - 1, WARN);
            }
        }
        if ((flags & 0x200) != 0) {
            // five dots around the crosshair
            for (int i = 0; i < 5; i++) {
                double ang = -Math.PI / 2 + i * Math.PI * 2 / 5;
                int px = cx + (int) Math.round(Math.cos(ang) * 9);
                int py = cy + (int) Math.round(Math.sin(ang) * 9);
                g.method_25294(px - 1, py - 1, px + 1, py + 1, BLOOD);
            }
        }
        if ((flags & 0x400) != 0) {
            // A 2x2 HOT pixel to the lower right of the centre.
            g.method_25294(cx + 13, cy + 6, cx + 15, cy + 8, HOT);
        }
    }

    /* ---------------- over-world layer ---------------- */

    static void top(class_332 g, float tickDelta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        class_327 font = mc.field_1772;
        int sw = g.method_51421();
        int sh = g.method_51443();
        double now = ClientState.time(tickDelta);
        class_243 cam = mc.field_1724.method_5836(tickDelta);
        // When targetCue is false every entity lookup yields null, so no charge or nova cue is
        // drawn.
        boolean targetCue = OmenView.targetCue();

        // streaks on a ring, pointing toward charges flying at the camera
        BloodFx.CHARGES.forEach((eid, ch) -> {
            class_1297 e = targetCue ? mc.field_1687.method_8469(eid) : null;
            if (e == null || e == mc.field_1724) {
                return;
            }
            // Charges younger than 6 time units are skipped unless marked leftover.
            if (now - ch.start < 6 && !ch.leftover) {
                return;
            }
            class_243 p = e.method_5836(tickDelta);
            class_243 dir = e.method_5828(tickDelta);
            // only charges whose flight line passes close to the camera
            class_243 toCam = cam.method_1020(p);
            double along = toCam.method_1026(dir);
            if (along < 0 || along > 48 || toCam.method_1020(dir.method_1021(along)).method_1033() > 1.2) {
                return;
            }
            // World yaw of the charge as seen from the camera, in the same convention as the
            // player's yaw. After subtracting and wrapping to -180..180, 0 puts the streak at the
            // top of the ring and 90 on the right.
            float yaw = (float) Math.toDegrees(Math.atan2(-(p.field_1352 - cam.field_1352), p.field_1350 - cam.field_1350));
            float rel = class_3532.method_15393(yaw - mc.field_1724.method_5705(tickDelta));
            double ang = Math.toRadians(rel);
            // On a 480x270 screen the radius is 135 - 18 = 117 px.
            int ring = Math.min(sw, sh) / 2 - 18;
            int ax = sw / 2 + (int) (Math.sin(ang) * ring);
            int ay = sh / 2 - (int) (Math.cos(ang) * ring);
            int col = ch.q >= 0.999f ? HOT : WARN;
            // A full charge (q of at least 0.999) draws thicker and in HOT.
            int s = ch.q >= 0.999f ? 3 : 2;
            // a short streak tangent to the ring
            int len = 10;
            // Eleven steps along (cos, sin), which is perpendicular to the radial direction (sin,
            // -cos), so the streak lies tangent to the ring.
            for (int k = -len / 2; k <= len / 2; k++) {
                int dx = (int) (Math.cos(ang) * k);
                int dy = (int) (Math.sin(ang) * k);
                g.method_25294(ax + dx - s / 2, ay + dy - s / 2, ax + dx + (s + 1) / 2, ay + dy + (s + 1) / 2, col);
            }
        });

        // blinking wedges around the crosshair while a nova caster is near
        BloodFx.NOVAS.forEach((eid, nv) -> {
            class_1297 e = targetCue ? mc.field_1687.method_8469(eid) : null;
            // A squared distance above 36 means farther than 6 blocks from the player.
            if (e == null || e == mc.field_1724 || e.method_5858(mc.field_1724) > 36) {
                return;
            }
            // Blinks every 3 time units; with reduceMotion the wedges stay steady.
            if (!Quatero.CONFIG.reduceMotion && ((int) (now / 3) % 2 != 0)) {
                return;
            }
            int cx = sw / 2;
            int cy = sh / 2;
            // four small pixel wedges, one per side of the centre
            for (int side = 0; side < 4; side++) {
                int dx = side == 0 ? 1 : (side == 1 ? -1 : 0);
                int dy = side == 2 ? 1 : (side == 3 ? -1 : 0);
                for (int i = 0; i < 4; i++) {
                    int ox = cx + dx * (26 + i);
                    int oy = cy + dy * (26 + i);
                    g.method_25294(ox - (dy != 0 ? 3 - i : 0), oy - (dx != 0 ? 3 - i : 0),
                            ox + (dy != 0 ? 4 - i : 1), oy + (dx != 0 ? 4 - i : 1), WARN);
                }
            }
        });

        // bind progress
        BloodFx.Bound bd = BloodFx.BOUND.get(mc.field_1724.method_5628());
        if (bd != null) {
            String s = class_2561.method_43471("hud.quatero.blood.bound").getString();
            int bind_by = 34;
            PixelText.centered(g, font, s, sw / 2f, bind_by, 1,
                    BLOOD, 0xFF000000);
            for (int i = 0; i < 3; i++) {
                int bx = sw / 2 - 13 + i * 9;
                if (i < 3 - Math.min(3, bd.struggles)) {
                    PixelUi.box(g, bx, bind_by + 8, bx + 7, bind_by + 15, PALE,
                            0, 0);
                } else {
                    PixelUi.outline(g, bx, bind_by + 8, bx + 7, bind_by + 15, 0x66F2E6E2);
                }
            }
        }

        // own blood poison stacks
        Integer stacks = BloodFx.POISON.get(mc.field_1724.method_5628());
        if (stacks != null && stacks > 0) {
            int[] pos = HudLayout.right(mc, sw, sh);
            String s = class_2561.method_43469("hud.quatero.blood.poison", stacks)
                    .getString();
            // At the configured stack count, the breath note is appended to the same line.
            if (stacks >= BloodModule.CONFIG.poisonBreathStacks) {
                s += " " + class_2561.method_43471("hud.quatero.blood.breath").getString();
            }
            g.method_25303(font, s, pos[0], pos[1] - 10, POISON);
            HudLayout.claim("right.bloodpoison", pos[0], pos[1] - 10,
                    pos[0] + font.method_1727(s), pos[1] - 1, false);
        }

        // awakening title plate
        awaken(g, font, sw, sh, now);
    }

    static void awaken(class_332 g, class_327 f, int sw, int sh, double now) {
        double t = now - awakenAt;
        // The plate lives 90 units. Alpha fades in over the first 8 and out over the last 20, so t
        // = 85 gives min(1, 0.25) = 0.25.
        if (t < 0 || t > 90) {
            return;
        }
        float a = (float) Math.min(class_3532.method_15350(t / 8, 0, 1),
                class_3532.method_15350((90 - t) / 20, 0, 1));
        // The plate's top is a sixth of the screen height, but never less than 30 px.
        int top = Math.max(30, sh / 6);
        g.method_25294(0, top - 14, sw, top + 26, PixelText.alpha(0xFF0A0204, a * 0.6f));
        g.method_25294(0, top - 15, sw, top - 14, PixelText.alpha(BLOOD, a));
        g.method_25294(0, top + 26, sw, top + 27, PixelText.alpha(BLOOD, a));
        PixelText.centered(g, f,
                class_2561.method_43471("hud.quatero.blood.awaken_title"), sw / 2f, top, 2,
                PixelText.alpha(0xFFE8303A, a), 0xFF000000);
        PixelText.centered(g, f,
                class_2561.method_43471("hud.quatero.blood.awaken_sub"), sw / 2f, top + 17, 1,
                PixelText.alpha(PALE, a), 0xFF000000);
        // Counts every frame in which the plate is drawn.
        BloodFx.awakenFrames++;
    }

    /* ---------------- under layer (anemia) ---------------- */

    static void under(class_332 g, float tickDelta) {
        // Only the plain technique gets the vignette, never the choso variant, and only while
        // anemic.
        if (!mine() || choso() || anemia <= 0 || ClientState.cine) {
            return;
        }
        double now = ClientState.time(tickDelta);
        int sw = g.method_51421();
        int sh = g.method_51443();
        // The base strength is 0.08 at level 1 and 0.16 at level 2 or more. The level-2 pulse
        // multiplier runs from 0.7 to 1.3. The 8th power keeps the peaks brief, recurring about
        // every 19 time units (2π / 0.33).
        float amt = anemia >= 2 ? 0.16f : 0.08f;
        if (anemia >= 2 && !Quatero.CONFIG.reduceMotion) {
            amt *= 0.7f + 0.6f * (float) Math.pow(Math.max(0, Math.sin(now * 0.33)), 8);
        }
        // vignette bands fading inward from all four edges
        int steps = 10;
        // Ten 3 px bands per edge, with alpha falling linearly from amt to amt * 0.1. Corners
        // receive two overlapping bands.
        for (int i = 0; i < steps; i++) {
            int c = PixelText.alpha(0xFFF4ECEC, amt * (1f - (float) i / steps));
            g.method_25294(0, i * 3, sw, i * 3 + 3, c);
            g.method_25294(0, sh - i * 3 - 3, sw, sh - i * 3, c);
            g.method_25294(i * 3, 0, i * 3 + 3, sh, c);
            g.method_25294(sw - i * 3 - 3, 0, sw - i * 3, sh, c);
        }
    }

    /* ---------------- before post-processing ---------------- */

    static void beforePost(float tickDelta) {
        // Saturation is 0.85 at anemia 1 and 0.75 at 2 or more, except for the choso variant.
        // Recoil caps it at 0.7. The min against PostFx.toneSaturation means this can only lower
        // the value, never raise it.
        if (!mine()) {
            return;
        }
        float sat = 1f;
        if (!choso()) {
            if (anemia == 1) {
                sat = 0.85f;
            }
            if (anemia >= 2) {
                sat = 0.75f;
            }
        }
        if ((flags & 0x10) != 0) {
            sat = Math.min(sat, 0.7f);
        }
        if (sat < 1f) {
            PostFx.toneSaturation = Math.min(PostFx.toneSaturation, sat);
        }
    }
}
