/*
 * Receives five curse packet channels and decodes each on the calling thread. The state change is
 * then applied through c.execute into static maps and freeze stamps, all measured in
 * ClientState.ticks. tick sweeps out aged entries and records when the found flag turns on, while
 * the query helpers apply the same age windows. inputTick swaps the player's field_3913 for a
 * Frozen object while selfFrozen holds and puts the saved one back afterwards. hud reads this
 * state each frame to draw the frost, the eye mark and the texts, and updates the counters and the
 * box that markRect returns.
 */
package net.quatero.survival.client;

import java.util.HashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.survival.curse.CurseNet;
import net.minecraft.class_743;
import net.minecraft.class_744;
import net.minecraft.class_746;

/**
 * Client side of the Eye Lord's curse: the seen-count eye mark on the HUD, the frost overlay while
 * you're frozen, the freeze movement lock, and the frozen FX trigger.
 *
 * <p>The count mark is an 8×8 pixel-drawn eye (dark ring, sclera, iris, pupil) with the count
 * drawn beside it.
 */
@Environment(EnvType.CLIENT)
public final class EyeLordClient {

    private EyeLordClient() {
    }

    /** Latest seen state reported for one source id. */
    @Environment(EnvType.CLIENT)
    static final class Seen {
        /**
         * Always positive once stored, because a packet with count <= 0 removes the entry instead.
         */
        int count;
        boolean found;
        /**
         * Replaced whole by each packet; it starts as an empty array so it is never null.
         */
        int[] ids = new int[0];
        /**
         * ClientState.ticks of the last update; tick drops the entry once it is more than 12 ticks
         * old.
         */
        double at;
    }

    /**
     * Keyed by the source id read first from a SEEN packet; seenCount and found scan every value,
     * so several sources merge into one mark.
     */
    static final java.util.Map<Integer, Seen> SEEN = new HashMap<>();
    // client-tick stamps per entity id:
    static final java.util.Map<Integer, Double> FOUND = new HashMap<>();
    /**
     * When no seen count is live, its size is the number the reveal mark shows.
     */
    static final java.util.Map<Integer, Double> REVEAL = new HashMap<>();
    /**
     * tick keeps an entry until start + dur + 8, while frozenOf already reports null from start +
     * dur + 4.
     */
    static final java.util.Map<Integer, double[]> FROZEN = new HashMap<>(); // id → start, dur, style
    /**
     * -1e3 puts the freeze far in the past, so selfFrozen and the frost window read false until a
     * FREEZE packet arrives; clear restores this value.
     */
    static double freezeStart = -1e3;
    static double freezeUntil = -1e3;
    /**
     * Kind byte from the last FREEZE packet; kind 1 draws the frost at 0.55 opacity, any other
     * kind at 0.8.
     */
    static int freezeKind;
    /**
     * Tick at which found() last went from false to true; hud shows the found text for 30 ticks
     * from here.
     */
    static double foundSince = -1e3;
    private static boolean wasFound;
    /**
     * The player's field_3913 from before Frozen replaced it, restored when the freeze ends.
     */
    private static class_744 saved;

    // counters bumped by the render and input paths
    /** Frames the eye mark actually drew.                   */
    public static int markFrames;
    /** Frames the found mark drew.                          */
    public static int goldFrames;
    /** Frames the "frozen" text block drew.                  */
    public static int frozenFrames;
    /** Frames the frost overlay drew.                       */
    public static int frostFrames;
    /** Count shown by the last drawn mark. */
    public static int lastMarkCount;
    /** Last drawn mark box (x0, y0, x1, y1) in screen px. */
    public static final int[] lastMark = new int[4];
    /** Input ticks the freeze movement lock held.           */
    public static int frozenInputTicks;
    /** Packets received per channel.                        */
    public static int seenPackets, foundPackets, revealPackets, freezePackets;

    // ---- palette --------------------------------------------------------------------------
    static final int GOLD = 0xFFE0B040;
    static final int GOLD_HI = 0xFFFFE08A;
    static final int PALE = 0xFFE9DFCC;

    static final int REVEAL_TINT = 0xFFBFE6FF;
    // frost art: four 256×144 frames stacked vertically, picked by frame index
    static final net.minecraft.class_2960 FROST = Hud.ui("eye_frost");
    /** Moment the last reveal packet arrived.                */
    static double revealAt = -1e3;
    /**
     * Number of ids in the last REVEAL packet.
     */
    static int revealCount;

    // ---- wire -----------------------------------------------------------------------------
    public static void init() {
        // Each handler reads the whole buffer first and only then hands the state change to
        // c.execute, so the maps change on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.SEEN, (c, h, b, s) -> {
            int id = b.method_10816();
            int count = b.method_10816();
            boolean found = b.readBoolean();
            // A length prefix is followed by that many values; a length of 0 gives an empty array.
            int[] ids = new int[b.method_10816()];
            for (int i = 0; i < ids.length; i++) ids[i] = b.method_10816();
            c.execute(() -> {
                seenPackets++;
                // A zero or negative count clears that source at once instead of waiting out the
                // 12-tick expiry.
                if (count <= 0) {
                    SEEN.remove(id);
                    return;
                }
                // An existing entry is reused, so repeated packets refresh its fields and its
                // timestamp.
                Seen seen = SEEN.computeIfAbsent(id, k -> new Seen());
                seen.count = count;
                seen.found = found;
                seen.ids = ids;
                seen.at = ClientState.ticks;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.FOUND, (c, h, b, s) -> {
            b.method_10816(); // leading id is not used here
            int[] ids = new int[b.method_10816()];
            for (int i = 0; i < ids.length; i++) ids[i] = b.method_10816();
            c.execute(() -> {
                foundPackets++;
                // Each listed id is stamped with the current tick; isFound then holds for 12
                // ticks, so a stamp at tick 100 stays found through tick 112.
                for (int fid : ids) FOUND.put(fid, (double) ClientState.ticks);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.REVEAL, (c, h, b, s) -> {
            b.method_10816(); // leading id is not used here
            int[] ids = new int[b.method_10816()];
            for (int i = 0; i < ids.length; i++) ids[i] = b.method_10816();
            c.execute(() -> {
                revealPackets++;
                for (int fid : ids) REVEAL.put(fid, (double) ClientState.ticks);
                // revealing() needs this stamp to be within 12 ticks and REVEAL to be non-empty.
                revealAt = ClientState.ticks;
                revealCount = ids.length;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.FREEZE, (c, h, b, s) -> {
            int dur = b.method_10816();
            byte kind = b.readByte();
            c.execute(() -> {
                freezePackets++;
                double now = ClientState.ticks;
                // The release only pulls freezeUntil down to now and never extends a freeze that
                // is already over; freezeStart and freezeKind stay as they were.
                if (dur <= 0) freezeUntil = Math.min(freezeUntil, now); // release
                else {
                    // A new freeze restarts the timer: dur 40 at tick 200 freezes until tick 240,
                    // and an earlier, longer freeze is overwritten rather than extended.
                    freezeStart = now;
                    freezeUntil = now + dur;
                    freezeKind = kind;
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.FROZEN_FX, (c, h, b, s) -> {
            int id = b.method_10816();
            int dur = b.method_10816();
            byte style = b.readByte();
            c.execute(() -> {
                // Start, duration and style are stored as doubles; a later packet for the same id
                // replaces the earlier one.
                FROZEN.put(id, new double[]{ClientState.ticks, dur, style});
                EyeLordFx.frozen(id, dur, style);
            });
        });
        ClientTickEvents.START_CLIENT_TICK.register(EyeLordClient::inputTick);
        // Wipes all curse state so nothing carries over into the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> clear());
    }

    static void clear() {
        SEEN.clear();
        FOUND.clear();
        REVEAL.clear();
        FROZEN.clear();
        freezeStart = freezeUntil = foundSince = revealAt = -1e3;
        revealCount = 0;
        wasFound = false;
    }

    /** The highest count among live seen entries (0 = no mark). */
    static int seenCount() {
        // Starting at 0 means an empty SEEN gives 0, and hud then draws no seen mark.
        int n = 0;
        for (Seen s : SEEN.values()) n = Math.max(n, s.count);
        return n;
    }

    static boolean found() {
        for (Seen s : SEEN.values()) if (s.found) return true;
        return false;
    }

    // ---- freeze (movement lock) -----------------------------------------------------------
    /** Whether the local player is currently under a freeze. */
    public static boolean selfFrozen() {
        // Strict compare: with freezeUntil at 240 the player is frozen at 239.9 but not at 240.
        return ClientState.ticks < freezeUntil;
    }

    static boolean revealing() {
        // A reveal at tick 50 stays active through tick 62, provided REVEAL still holds an entry.
        return ClientState.ticks - revealAt <= 12 && revealCount >= 0 && !REVEAL.isEmpty();
    }

    static boolean isFound(int id) {
        Double at = FOUND.get(id);
        return at != null && ClientState.ticks - at <= 12;
    }

    static boolean isRevealed(int id) {
        Double at = REVEAL.get(id);
        return at != null && ClientState.ticks - at <= 12;
    }

    static double[] frozenOf(int id) {
        double[] d = FROZEN.get(id);
        // With start 100 and dur 20 the entry is returned up to tick 124 and null from then on.
        return d != null && ClientState.ticks < d[0] + d[1] + 4 ? d : null;
    }

    static void tick(net.minecraft.class_310 mc) {
        double now = ClientState.ticks;
        // Drops entries older than 12 ticks so the maps stay small; the query helpers test the
        // same window, so their results do not depend on when this sweep ran.
        SEEN.values().removeIf(s -> now - s.at > 12);
        FOUND.values().removeIf(t -> now - t > 12);
        REVEAL.values().removeIf(t -> now - t > 12);
        // An explicit iterator is used so entries can be removed during the loop.
        for (var it = FROZEN.values().iterator(); it.hasNext(); ) {
            double[] d = it.next();
            if (now > d[0] + d[1] + 8) it.remove();
        }
        boolean found = found();
        // Only the false-to-true edge restarts foundSince, so the found text timing is not reset
        // while found stays true.
        if (found && !wasFound) foundSince = now;
        wasFound = found;
    }

    // ---- movement lock input --------------------------------------------------------------
    static void inputTick(net.minecraft.class_310 mc) {
        class_746 p = mc.field_1724;
        // With no player, saved is cleared so an old input object is never restored onto a later
        // player.
        if (p == null) {
            saved = null;
            return;
        }
        // When method_7325 or method_7337 is true the lock does not apply, and the else branch
        // restores the input.
        boolean frozenNow = selfFrozen() && !p.method_7325() && !p.method_7337();
        if (frozenNow) {
            // Frozen is swapped in only once; saving again on a later tick would overwrite saved
            // with the Frozen object itself.
            if (!(p.field_3913 instanceof Frozen)) {
                saved = p.field_3913;
                p.field_3913 = new Frozen();
            }
            // Polls method_1436 until it returns false for both bindings, then sets both to false,
            // so no press carries through the freeze.
            while (mc.field_1690.field_1886.method_1436()) {
            } // attack
            while (mc.field_1690.field_1904.method_1436()) {
            } // use
            mc.field_1690.field_1886.method_23481(false);
            mc.field_1690.field_1904.method_23481(false);
            // While method_6115 is true, method_2897 runs on field_1761 for the player; the null
            // check covers a missing field_1761.
            if (p.method_6115() && mc.field_1761 != null) mc.field_1761.method_2897(p);
            frozenInputTicks++;
        } else if (p.field_3913 instanceof Frozen) {
            // Restores the input saved at freeze start, or builds a new class_743 from field_1690
            // when saved is null, for example after a player change cleared it.
            p.field_3913 = saved != null ? saved : new class_743(mc.field_1690);
            saved = null;
        }
    }

    /** Movement input that stays zero.                      */
    @Environment(EnvType.CLIENT)
    static final class Frozen extends class_744 {
        @Override
        public void method_3129(boolean slowDown, float slowDownFactor) {
            // Both arguments are ignored and every axis and flag is reset on each call, so nothing
            // set elsewhere lasts past the next update.
            this.field_3907 = 0;
            this.field_3905 = 0;
            this.field_3906 = false;
            this.field_3908 = false;
            this.field_3909 = false;
            this.field_3910 = false;
            this.field_3903 = false;
            this.field_3904 = false;
        }
    }

    // ---- hud ------------------------------------------------------------------------------
    /** The eye: 8×8, `.` clear, `o` dark ring, `w` sclera, `b` pupil, `g` iris. */
    private static final String[] EYE = {
        "........", "..oooo..", ".owggwo.", "owgbbgwo", "owgbbgwo", ".owggwo.", "..oooo..", "........",
    };

    static void hud(net.minecraft.class_332 ctx, float td) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Draws nothing when there is no player or when field_1842 is set.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        double now = ClientState.time(td);
        // The window runs from freezeStart to 6 ticks past freezeUntil; frost() sets the opacity
        // and skips frames where it is near zero.
        if (now < freezeUntil + 6 && now >= freezeStart) frost(ctx, sw, sh, now);

        net.minecraft.class_327 font = mc.field_1772;
        int cx = sw / 2;
        int y = sh / 2 + 12; // a little below the crosshair
        int count = seenCount();
        // The reveal mark appears only when no seen count is live and ClientState.cine is false,
        // and it then shows the number of revealed ids.
        boolean reveal = count == 0 && revealing() && !ClientState.cine;
        if (reveal) count = REVEAL.size();

        // Zeroed every frame so that markRect returns null once no mark draws.
        java.util.Arrays.fill(lastMark, 0);
        lastMarkCount = 0;
        if (count > 0) {
            // For the reveal mark found is forced false, so it never takes the gold colours or the
            // ring pulse.
            boolean found = !reveal && found();
            int ring = 0xFF1A0B0E,
                iris = reveal ? REVEAL_TINT : found ? GOLD_HI : GOLD,
                sclera = reveal ? 0xFFDDEEFF : PALE;
            float bloom = found ? (0.5f + 0.5f * net.minecraft.class_3532.method_15374((float) now * 0.9f)) : 0;
            if (found) {
                // the found ring pulses
                ring = PixelUi.lighten(0xFF8A5A10, bloom * 0.6f);
                goldFrames++;
            }
            net.minecraft.class_5250 num = net.minecraft.class_2561.method_43470(Integer.toString(count));
            // 11 px covers the eye plus its gap, and halving w centres the whole mark on cx: a 7
            // px number gives w 18 and x0 = cx - 9.
            int w = 11 + PixelText.width(font, num, 1);
            int x0 = cx - w / 2;
            drawEye(ctx, x0, y, ring, sclera, iris);
            PixelText.draw(ctx, font, num, x0 + 11, y, 1, found ? GOLD_HI : reveal ? REVEAL_TINT : 0xFFF2EAD8,
                    0);
            lastMark[0] = x0;
            lastMark[1] = y;
            lastMark[2] = x0 + w;
            lastMark[3] = y + 8;
            lastMarkCount = count;
            markFrames++;
            // The found text lasts 30 ticks after foundSince: full opacity until tick 18, then
            // Easing.prog over ticks 18 to 30 fades it out.
            if (found && now - foundSince < 30) {
                double off = Easing.prog(now, foundSince + 18, foundSince + 30);
                PixelText.centered(ctx, font, net.minecraft.class_2561.method_43471("hud.quatero.eye.found"), cx,
                        sh / 2f - 16, 1, PixelText.alpha(GOLD_HI, (float) (1 - off)), 0);
            }
        }

        if (selfFrozen()) {
            frozenFrames++;
            // The ticks left are divided by 20 and bounded to 0..1, so the lightening shrinks over
            // the last 20 ticks: 10 ticks left gives fix 0.5 and lighten 0.15.
            float fix = (float) net.minecraft.class_3532.method_15350(
                    (freezeUntil - now) / 20, 0, 1);
            PixelText.centered(ctx, font, net.minecraft.class_2561.method_43471("hud.quatero.eye.frozen"), cx,
                    sh / 2f + (count > 0 ? 30 : 16), 1, PixelUi.lighten(GOLD, 0.3f * fix), 0);
        }
    }

    /**
     * Cell (r, c) lands at (x + c, y + r). Each drawn cell first places a half-black 1 px shadow
     * one pixel down and right, then its colour on top.
     */
    private static void drawEye(net.minecraft.class_332 ctx, int x, int y, int ring, int sclera, int iris) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                char px = EYE[r].charAt(c);
                if (px == '.') continue;
                int col = switch (px) {
                    case 'o' -> ring;
                    case 'w' -> sclera;
                    case 'g' -> iris;
                    // The default branch covers the 'b' pupil cells.
                    default -> 0xFF120608; // pupil
                };
                ctx.method_25294(x + c + 1, y + r + 1, x + c + 2, y + r + 2, 0x80000000);
                ctx.method_25294(x + c, y + r, x + c + 1, y + r + 1, col);
            }
        }
    }

    /** Frost overlay: the frame steps with the freeze's age and it fades out over its last ticks. */
    private static void frost(net.minecraft.class_332 ctx, int sw, int sh, double now) {
        // The frame is the whole ticks since freezeStart, held at 0..3, so the art steps once per
        // tick and keeps the last frame. Opacity is left/4 within 0..1, scaled by kind: kind 0
        // with 2 ticks left gives 0.4.
        double age = now - freezeStart;
        double left = freezeUntil - now;
        int frame = (int) net.minecraft.class_3532.method_15350(Math.floor(age), 0, 3);
        float a = (float) net.minecraft.class_3532.method_15350(left / 4, 0, 1)
                * (freezeKind == 1 ? 0.55f : 0.8f);
        // Nothing draws below 0.01, which covers every moment at or after freezeUntil.
        if (a <= 0.01f) return;
        frostFrames++;
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // The shader colour is global render state, so it carries the opacity here and is reset to
        // white right after the draw.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, a);
        // The source is one 256×144 frame at v = frame × 144 within the 256×576 sheet.
        ctx.method_25293(FROST, 0, 0, sw, sh, 0, frame * 144, 256, 144, 256, 576); // stretched to the screen
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    // ---- mark box -------------------------------------------------------------------------
    /** Live mark box (x0, y0, x1, y1) in screen px, or null. */
    public static int[] markRect() {
        // Returns a copy so callers cannot change the stored box.
        return lastMarkCount > 0 ? lastMark.clone() : null;
    }

    static net.minecraft.class_2960 id(String p) {
        return net.quatero.Quatero.id(p);
    }
}
