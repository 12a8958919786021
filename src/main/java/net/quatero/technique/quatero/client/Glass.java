package net.quatero.technique.quatero.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Shaders;
import net.minecraft.class_286;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5819;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Screen shatter: captures the frame and breaks it into radial shards that fly outward over the HUD (drawn through Shaders.GLOW) under a fading crack overlay; also a standalone crack overlay that fades out. */
@Environment(EnvType.CLIENT)
public final class Glass {
    private Glass() {}

    private static final class_2960 CRACK = Draw.tex("fx/glass");

    private static class_6367 capture;
    private static boolean pending, big;
    private static double start = -100;
    /** Start time of the standalone crack overlay. */
    private static double crackStart = -100;

    /**
     * Only flags the request; the capture waits until captureIfPending runs at the next pre-post
     * hook. A later call before then overwrites big.
     */
    public static void shatter(boolean big) { pending = true; Glass.big = big; }

    /** Show the crack overlay, fading out over 24 ticks. */
    public static void crack() { crackStart = ClientState.now(); }

    /** Snapshot the just-drawn frame into the off-screen target (blit, no re-render), then start the break. */
    public static void captureIfPending() {
        if (!pending) return;
        // Cleared up front so one request produces exactly one snapshot.
        pending = false;
        var src = class_310.method_1551().method_1522();
        int w = src.field_1482, h = src.field_1481;
        // The off-screen target is reused and recreated only when the frame size changes; the old
        // one is released first.
        if (capture == null || capture.field_1482 != w || capture.field_1481 != h) {
            if (capture != null) capture.method_1238();
            capture = new class_6367(w, h, false, class_310.field_1703);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, src.field_1476);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, capture.field_1476);
        GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        src.method_1235(false);                         // rebind the main framebuffer for drawing
        start = ClientState.now();
        buildShards();
    }

    // ---- the break ----
    // each shard: x0,y0,x1,y1,x2,y2 (viewport-UV triangle), cx,cy (viewport centroid), vx,vy (outward velocity), spin, delay, scale —  13 floats
    private static final List<float[]> SHARDS = new ArrayList<>(32);
    private static final class_5819 R = class_5819.method_43047();

    /**
     * Rebuilds every shard from scratch around a new impact point. Full shards give 1 fan triangle
     * plus 2 per outer band for each angular span: big is 22 × (1 + 4 × 2) = 198 shards, small is
     * 16 × (1 + 3 × 2) = 112.
     */
    private static void buildShards() {
        SHARDS.clear();
        float cx = 0.5f + (R.method_43057() - 0.5f) * 0.10f, cy = 0.5f + (R.method_43057() - 0.5f) * 0.10f;   // impact point, near frame centre
        int k = big ? 22 : 16;
        float[] ang = new float[k];
        // Each angle is jittered by at most 0.7 of its slot, so the angles stay strictly
        // increasing and spans never cross.
        for (int i = 0; i < k; i++) ang[i] = (float) ((i + R.method_43057() * 0.7f) / k * Math.PI * 2.0);
        // rings (UV radius from the impact point)
        float[] ring = big ? new float[]{0f, .10f, .22f, .38f, .60f, 1.2f} : new float[]{0f, .12f, .30f, .55f, 1.2f};
        for (int i = 0; i < k; i++) {
            float a0 = ang[i], a1 = ang[(i + 1) % k] + (i + 1 == k ? (float) (Math.PI * 2) : 0f);   // wrap the last span to 2π
            for (int r = 0; r + 1 < ring.length; r++) {
                // Ring radii are jittered by ±10% per span and per band, so ring edges look
                // irregular.
                float r0 = ring[r] * (0.9f + R.method_43057() * 0.2f), r1 = ring[r + 1] * (0.9f + R.method_43057() * 0.2f);
                float[] a = pt(cx, cy, a0, r0), b = pt(cx, cy, a1, r0), c = pt(cx, cy, a0, r1), d = pt(cx, cy, a1, r1);
                shard(cx, cy, a, c, d, r);
                // Band 0 has r0 = 0, so a and b coincide and only one triangle is built there.
                if (r0 > 0) shard(cx, cy, a, d, b, r);   // inner ring is a fan (apex at the impact); outer rings are 2-triangle quads
            }
        }
    }
    private static float[] pt(float cx, float cy, float a, float rad) {
        return new float[]{cx + (float) Math.cos(a) * rad * 0.62f, cy + (float) Math.sin(a) * rad};     // squashed horizontally
    }
    private static void shard(float cx, float cy, float[] p0, float[] p1, float[] p2, int band) {
        float mx = (p0[0] + p1[0] + p2[0]) / 3f, my = (p0[1] + p1[1] + p2[1]) / 3f;
        // The length floor of 0.05 keeps a centroid very near the impact from dividing by almost
        // zero.
        float dx = mx - cx, dy = my - cy, len = (float) Math.max(0.05, Math.hypot(dx, dy));
        // At 0.012–0.032 before scaling, big breaks fly slower (×0.8) and small ones faster
        // (×1.2).
        float speed = (0.012f + R.method_43057() * 0.020f) * (big ? 0.8f : 1.2f);             // outward fling (viewport-UV/tick)
        SHARDS.add(new float[]{p0[0], p0[1], p1[0], p1[1], p2[0], p2[1], mx, my,
                dx / len * speed, dy / len * speed, (R.method_43057() - 0.5f) * 0.25f, band * 1.2f + R.method_43057() * 2f, 0.9f + R.method_43057() * 0.35f});
    }

    public static void renderHud(class_332 ctx, float td) {
        double t = ClientState.time(td);
        int w = ctx.method_51421(), h = ctx.method_51443();

        // standalone crack overlay, fading out over 24 ticks
        double ck = Easing.prog(t, crackStart, crackStart + 24);
        if (ck < 1) {
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1, 1, 1, (float) (1 - Easing.inCubic(ck)));
            int s = (int) (h * 1.1);
            ctx.method_25293(CRACK, (w - s) / 2, (h - s) / 2, s, s, 0, 0, 512, 512, 512, 512);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.disableBlend();
        }

        // the shatter — captured shards flying over the HUD, drawn through the glow shader
        if (capture == null || SHARDS.isEmpty()) return;
        double el = t - start;
        int life = big ? 40 : 28;
        // Clearing the shards is what ends the break; the capture target is kept for the next one.
        if (el > life) { SHARDS.clear(); return; }
        double e = Math.max(0, el - 3);                 // short hold before the shards move
        RenderSystem.setShader(() -> Shaders.GLOW);
        RenderSystem.setShaderTexture(0, capture.method_30277());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        var buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27379, class_290.field_1575);
        var mat = ctx.method_51448().method_23760().method_23761();
        for (float[] s : SHARDS) {
            // se is this shard's own elapsed time after its delay, so the fade, drift and spin all
            // start late for outer bands.
            double se = Math.max(0, e - s[11]);
            // Big breaks fade between 14 and 34 ticks of se; small ones between 9.8 and 22.
            float alpha = (float) (1 - Easing.prog(se, life * 0.35, life - 6));   // fade toward the end
            double grow = 1 + se * 0.035 * s[12];                                // shards swell a touch as they fly
            double ox = s[8] * se * (1 + se * 0.08);
            // Besides the accelerating fling, y gains a gravity term. At se = 20 that term is 400
            // × 0.0009 = 0.36 of the screen height.
            double oy = s[9] * se * (1 + se * 0.08) + se * se * 0.0009;
            double rot = s[10] * se * 0.12;
            for (int v = 0; v < 3; v++) {
                // Vertices are rotated and scaled about the shard centroid, then moved by the
                // fling offset.
                double lx = s[v * 2] - s[6], ly = s[v * 2 + 1] - s[7];
                double rx = lx * Math.cos(rot) - ly * Math.sin(rot), ry = lx * Math.sin(rot) + ly * Math.cos(rot);
                double pxx = (s[6] + ox + rx * grow) * w, pyy = (s[7] + oy + ry * grow) * h;
                // Per-vertex shade stays between 0.84 and 1.0 of full brightness, giving each
                // facet a slight gradient.
                int shade = (int) (255 * (0.92 + 0.08 * Math.sin(v + s[10] * 10)));
                // V is flipped because framebuffer rows run bottom-up while screen y runs down.
                buf.method_22918(mat, (float) pxx, (float) pyy, 0).method_22913(s[v * 2], 1f - s[v * 2 + 1])
                        .method_1336(shade, shade, shade, (int) (alpha * 255)).method_1344();
            }
        }
        class_286.method_43433(buf.method_1326());
        // crack overlay over the break, dimming during the first 10 ticks
        if (el < 10) {
            RenderSystem.setShaderColor(1, 1, 1, (float) (1 - el / 10));
            int s = (int) (h * 1.3);
            ctx.method_25293(CRACK, (w - s) / 2, (h - s) / 2, s, s, 0, 0, 512, 512, 512, 512);
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
}
