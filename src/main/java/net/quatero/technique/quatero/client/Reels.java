/*
 * Draws three reels in front of the camera, scaled, tinted and placed by the domain's phase, with
 * crack overlays on a jackpot; nothing is drawn until the CARD shader exists. render() builds an
 * eye-relative Frame from the camera yaw and works out reach push, jackpot pop, tint and alpha
 * once, then hands each reel's centre and scale to drawReel(). drawReel() draws the backing, the
 * clipped card slices with motion ghosts, the frame and a settle flash, in that order. quad() only
 * adds vertices, so every caller that opens a buffer must call Draw.end() afterwards.
 */
package net.quatero.technique.quatero.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Shaders;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Draws the three card reels of a domain in front of the camera, with their window backing and frame,
 *  plus crack overlays on a jackpot. */
@Environment(EnvType.CLIENT)
public final class Reels {

    /**
     * Both are multiplied by each reel's scale in drawReel, where CARD_W becomes the local width h
     * and CARD_H becomes the slot height ht.
     */
    public static final float CARD_W = 4.4F; // window width (world units)
    public static final float CARD_H = 6.6F;

    private Reels() {
    }

    /**
     * Slot 0 stays empty; card() clamps to 1..7, so 0 or any negative gives card_1 and 9 gives
     * card_7.
     */
    private static final class_2960[] CARDS = new class_2960[8];
    private static final class_2960 CRACK = Draw.tex("fx/crack");

    static {
        for (int i = 1; i <= 7; i++) CARDS[i] = Draw.tex("card/card_" + i);
    }

    public static class_2960 card(int number) {
        return CARDS[class_3532.method_15340(number, 1, 7)];
    }

    /** Stage frame relative to the eye: {@code center} of the reels, horizontal {@code right} axis, and {@code up}. */
    @Environment(EnvType.CLIENT)
    record Frame(class_243 center, class_243 right, class_243 up) {
    }

    /** Centre sits 17 blocks ahead along the view yaw and 10.5 above the stage. */
    static Frame frame(class_4184 cam, class_243 eye, DomainView st) {
        // Pitch is fixed at zero, so this is the horizontal look direction (-sin yaw, 0, cos yaw),
        // and right is that vector turned a quarter turn in the horizontal plane.
        class_243 into = class_243.method_1030(0.0F, cam.method_19330());
        class_243 right = new class_243(-into.field_1350, 0, into.field_1352);
        class_243 p = eye.method_1019(into.method_1021(17.0));
        // The result keeps the x and z of the point ahead but takes its height from the stage,
        // then subtracts the eye so it is relative to the eye.
        class_243 wall = new class_243(p.field_1352, st.stage.field_1351 + 10.5, p.field_1350).method_1020(eye);
        return new Frame(wall, right, new class_243(0, 1, 0));
    }

    public static void render(class_4587 m, class_4184 cam, class_243 eye, DomainView st, float tickDelta) {
        if (Shaders.CARD == null) return;
        double now = ClientState.time(tickDelta);
        Frame f = frame(cam, eye, st);
        // open also scales the alpha, so the reels fade in, and nothing is drawn while it is still
        // 0.
        double open = Easing.outCubic(Easing.prog(now - st.enter, 20, 40));
        if (open <= 0) return;
        boolean reach = st.phase == DomainView.Phase.REACH;
        boolean jack = st.phase == DomainView.Phase.JACKPOT
                || (st.phase == DomainView.Phase.COLLAPSE && st.collapseJackpot);
        boolean gamble = st.phase == DomainView.Phase.IDLE || st.phase == DomainView.Phase.BOOT;
        // push is only non-zero in REACH, rising from reachStart+6 to +18 with an overshoot; pop
        // is only non-zero during a jackpot or a jackpot collapse.
        double push = reach ? Easing.outBack(Easing.prog(now, st.reachStart + 6, st.reachStart + 18), 1.2) : 0;
        double pop = jack ? Easing.outBack(Easing.prog(now, st.jackpotTime, st.jackpotTime + 10), 1.6) : 0;
        // tint is a grey level for the card colour: 0.45 on MISS, 0.8 in IDLE or BOOT, otherwise
        // 1; those two idle phases also drop alpha to 85%.
        float tint = st.phase == DomainView.Phase.MISS ? 0.45F : gamble ? 0.8F : 1F;
        float a = (float) ((gamble ? 0.85 : 1) * open);

        for (int r = 0; r < 3; r++) {
            DomainView.Reel reel = st.reels[r];
            // outer is -1, 0 or 1 for left, centre and right; for example push 0.5 moves the left
            // reel from -5.3 to -7.4, up 1.1 and to scale 1.1.
            int outer = r == 0 ? -1 : (r == 2 ? 1 : 0);
            double dx = outer * 5.3F, dy = 0, s = 1;
            if (outer != 0) {
                dx = class_3532.method_16436(push, dx, outer * 9.5);
                dy = 2.2 * push;
                s = 1 + 0.2 * push;
            } else if (reach) {
                dy = 0.6 * Easing.prog(now, st.reachStart, st.reachStart + 12);
                s = 0.95;
            }
            // pop blends from whatever reach left toward x 6.54·outer, height 0.5 and scale 1.35,
            // so the centre reel stays at x 0.
            if (pop > 0) {
                dx = class_3532.method_16436(pop, dx, outer * 6.54F);
                dy = class_3532.method_16436(pop, dy, 0.5);
                s = class_3532.method_16436(pop, s, 1.35);
            }
            float gS = GambleHud.k(); // shared HUD scale
            // Offsets and reel scale are both multiplied by the shared HUD scale, so the layout
            // keeps its proportions.
            class_243 c = f.center.method_1019(f.right.method_1021(dx * gS)).method_1031(0, dy * gS, 0);
            drawReel(m, cam, c, reel, (float) s * gS, a, tint, tickDelta, now);
        }

        if (jack) { // jackpot crack overlays: white, then a gold one behind
            // k fades the overlays over 70 ticks after jackpotTime; each billboard opens and ends
            // its own buffer, and the gold one is larger at 80% of k.
            double k = Easing.life((now - st.jackpotTime) / 70.0, 0.02, 0.6);
            class_287 v = Draw.glow(CRACK, Draw.Blend.ALPHA, false);
            float gS = GambleHud.k();
            Draw.billboard(v, m, cam, f.center.method_1031(0, 0.5, 0), 22.88F * gS, 22.88F * gS,
                    0, 0, 0, 1, 1, Draw.argb(k, 0xFFFFFF));
            Draw.end();
            Draw.billboard(Draw.glow(CRACK, Draw.Blend.ALPHA, false), m, cam, f.center.method_1031(0, 0.5, 0),
                    23.76F * gS, 23.76F * gS, 0.6F, 0, 0, 1, 1, Draw.argb(k * 0.8, 0xFFD23A));
            Draw.end();
        }
    }

    /** One reel: the card column rolling through its window, then the frame and a flash after it stops. */
    static void drawReel(class_4587 m, class_4184 cam,
                         class_243 c, DomainView.Reel reel, float w, float a, float tint, float tickDelta, double now) {
        // pos is fractional, so for pos 3.4 (center 3) indices 2..5 give slots -1.456, -0.416,
        // 0.624 and 1.664, and only the middle two are drawn.
        double pos = reel.pos(tickDelta), vel = reel.speed();
        long center = (long) Math.floor(pos);
        float h = CARD_W * w, ht = CARD_H * w;
        // damped bounce after the reel stops
        double snap = Math.exp(-(now - reel.stoppedAt) * 0.35) * Math.sin((now - reel.stoppedAt) * 1.2) * 0.25;

        // The backing goes first so the cards and the frame render over it.
        windowBack(m, cam, c, h, ht, a);
        for (long idx = center - 1; idx <= center + 2; idx++) {
            double slot = (idx - pos) * 1.04;
            if (Math.abs(slot) > 1.2) continue;
            int number = DomainView.Reel.numberAt(idx);
            // motion blur: fading ghost frames trail behind the card when the reel moves fast
            int ghosts = vel > 0.12 ? 3 : 0;
            // Ghost t sits t·vel·0.35 slots behind at alpha 0.35/t (0.35, 0.175, about 0.117), and
            // only the main card (t = 0) carries the bounce.
            for (int t = 0; t <= ghosts; t++) {
                double tt = slot + (t * vel * 0.35);
                float clipA = (float) (a * (t == 0 ? 1.0 : 0.35 / t));
                class_243 at = c.method_1031(0, -tt * ht + snap * (t == 0 ? 1 : 0), 0);
                // sheen is off (-1) while spinning, otherwise a slowly moving glint
                Shaders.set(Shaders.CARD, "Sheen",
                        (float) (vel > 0.05 ? -1.0 : (now * 0.006 + number * 0.13) % 1.4));
                // clip the card to the reel window
                Shaders.set(Shaders.CARD, "Clip",
                        (float) (tt - snap * (t == 0 ? 1 : 0) / ht), 0.54f, 0.07f, 1f);
                // A new buffer is opened per slice because the Sheen and Clip uniforms set just
                // above change for each one.
                class_287 vc = Draw.begin(
                        Shaders.CARD, card(number), Draw.Blend.ALPHA, true, false);
                m.method_22903();
                m.method_22904(at.field_1352, at.field_1351, at.field_1350);
                // Turns the quad to face the camera yaw, the same rotation quad() applies.
                m.method_22907(new Quaternionf().rotateY((float) Math.toRadians(180 - cam.method_19330())));
                Matrix4f mat = m.method_23760().method_23761();
                int col = Draw.argb(clipA, rgb(tint));
                // ghosts stretch vertically with the reel speed
                float ghostSquish = (float) (ht / 2f * (1 + (t > 0 ? vel * 0.5 : 0)));
                Draw.vtx(vc, mat, -h / 2, -ghostSquish, 0, 0, 1, col);
                Draw.vtx(vc, mat, h / 2, -ghostSquish, 0, 1, 1, col);
                Draw.vtx(vc, mat, h / 2, ghostSquish, 0, 1, 0, col);
                Draw.vtx(vc, mat, -h / 2, ghostSquish, 0, 0, 0, col);
                m.method_22909();
                Draw.end();
            }
        }
        // reset the clip before drawing the frame
        Shaders.set(Shaders.CARD, "Clip", 0f, 0.6f, 0.06f, 0f);
        // The frame is drawn after the Clip reset above so it is not cut to the window.
        windowFrame(m, cam, c, h, ht, a);
        // settle flash
        double flash = 1 - Easing.prog(now, reel.stoppedAt, reel.stoppedAt + 8);
        // The white flash appears only once the reel has stopped, and fades out over 8 ticks after
        // stoppedAt.
        if (flash > 0 && !reel.spinning) {
            RenderSystem.enableBlend();
            Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, false), m, cam, c, h * 2f, ht * 1.6f,
                    0, 0, 0, 1, 1, Draw.argb(flash * 0.7 * a, 0xFFFFFF));
            Draw.end();
        }
    }

    /** Translucent dark backing behind the reel window. */
    static void windowBack(class_4587 m, class_4184 cam,
                           class_243 c, float w, float h, float a) {
        // The dark backing is 8% wider and 10% taller than the card at 42% of the reel alpha.
        quad(Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, true), m, cam, c, w * 1.08f, h * 1.1f, 0.02f,
                Draw.argb(0.42 * a, 0x0B1024));
        Draw.end();
    }

    /** The window frame: four gold border bars. */
    static void windowFrame(class_4587 m, class_4184 cam,
                            class_243 c, float w, float h, float a) {
        // Bars are 0.14 thick around the same 1.08×1.1 box as the backing; top and one side use
        // the pale colour lo, bottom and the other side the gold cCol.
        float fw = w * 1.08f, fh = h * 1.1f, t = 0.14f;
        int cCol = Draw.argb(0.95 * a, 0xFFD23A);
        int lo = Draw.argb(0.9 * a, 0xFFF6C9);
        class_287 v = Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, true);
        quad(v, m, cam, c.method_1031(0, fh / 2, 0), fw + t, t, -0.02f, lo);
        quad(v, m, cam, c.method_1031(0, -fh / 2, 0), fw + t, t, -0.02f, cCol);
        // This equals (-cos yaw, 0, -sin yaw), the same horizontal right axis frame() derives, so
        // the side bars sit at the window's edges.
        class_243 right = new class_243(-Math.cos(Math.toRadians(cam.method_19330())), 0, -Math.sin(Math.toRadians(cam.method_19330())));
        quad(v, m, cam, c.method_1019(right.method_1021(fw / 2)), t, fh + t, -0.02f, cCol);
        quad(v, m, cam, c.method_1019(right.method_1021(-fw / 2)), t, fh + t, -0.02f, lo);
        Draw.end();
    }

    /** Quad turned to the camera's yaw, offset by {@code push} along its normal. */
    static void quad(class_287 v, class_4587 m,
                     class_4184 cam, class_243 pos, float w, float h, float push, int col) {
        // Each quad pushes and pops its own pose, and the full texture is mapped from the top-left
        // (u 0, v 0) to the bottom-right.
        m.method_22903();
        m.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
        m.method_22907(new Quaternionf().rotateY((float) Math.toRadians(180 - cam.method_19330())));
        Matrix4f mat = m.method_23760().method_23761();
        Draw.vtx(v, mat, -w / 2, -h / 2, -push, 0, 1, col);
        Draw.vtx(v, mat, w / 2, -h / 2, -push, 1, 1, col);
        Draw.vtx(v, mat, w / 2, h / 2, -push, 1, 0, col);
        Draw.vtx(v, mat, -w / 2, h / 2, -push, 0, 0, col);
        m.method_22909();
    }

    /**
     * Repeats one grey byte in all three channels, for example 0.45 gives 114, so 0x727272.
     */
    private static int rgb(float grey) {
        int g = (int) (255 * grey);
        return g << 16 | g << 8 | g;
    }
}
