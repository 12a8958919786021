package net.quatero.technique.jogo.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.technique.jogo.BugEntity;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side bug rendering. The body and legs are a few textured boxes, the wings are
 * translucent beating quads, and the eyes are a camera-facing glow. While not stuck to
 * anything the bug leaves an ember trail, plus smoke at higher quality settings.
 */
@Environment(EnvType.CLIENT)
final class BugRenderer extends class_897<BugEntity> {

    BugRenderer(class_5617.class_5618 ctx) { super(ctx); }

    static final class_2960 GLOW_EYES = Draw.tex("fx/volcano_glow_eyes");

    @Override
    public class_2960 method_3931(BugEntity e) {
        return JogoDraw.BUG;
    }

    // Draws the eyes with the older glow texture instead of GLOW_EYES.
    static boolean fakeOld;

    @Override
    public void method_3936(BugEntity e, float yaw, float dt,
                       class_4587 m, class_4597 vc, int light) {
        // Counts once per rendered frame, not per tick.
        VolcanoClientState.bugFrames++;
        float t = e.field_6012 + dt;
        boolean panic = e.state() == 1;

        m.method_22903();

        // Stuck to a living host: follow its interpolated position so the bug stays on it
        // between ticks, unless the offset has grown implausibly large.
        if (panic && e.method_37908().method_8469(e.stuckTo()) instanceof class_1309 host) {
            var eye = host.method_30950(dt).method_1031(0, host.method_17682() / 2f, 0).method_1019(e.offset())
                .method_1020(e.method_30950(dt));
            // Squared length, so 9 allows an offset of up to 3 blocks; past that the bug stays at
            // its own position.
            if (eye.method_1027() < 9) m.method_22904(eye.field_1352, eye.field_1351, eye.field_1350);
        }

        // Small shake while stuck.
        if (panic) m.method_22904(Math.sin(t * 3.1) * 0.03, Math.cos(t * 2.7) * 0.03, 0);

        // Yaw and pitch are interpolated between the previous and current tick; yaw is negated to
        // turn the model the same way as the entity.
        m.method_22907(new Quaternionf().rotateY((float) Math.toRadians(-class_3532.method_16439(dt, e.field_5982, e.method_36454()))));
        m.method_22907(new Quaternionf().rotateX((float) Math.toRadians(class_3532.method_16439(dt, e.field_6004, e.method_36455()))));

        class_4588 v = vc.getBuffer(class_1921.method_23578(JogoDraw.BUG));
        class_4587.class_4665 entry = m.method_23760();
        // (int)(t / 2) flips parity every 2 ticks: for t in 0..1.99 the bug is at full brightness,
        // for 2..3.99 it takes world light, and so on.
        int L = panic && (int) (t / 2) % 2 == 0 ? 0xF000F0 : light; // they blink in the dark

        //        x        y      z    width height depth  u   v
        box(v, entry, -0.08f, -0.07f,  0.10f,  0.16f, 0.14f, 0.14f, 0,  0,  L); // head
        box(v, entry, -0.10f, -0.08f, -0.06f,  0.20f, 0.16f, 0.17f, 8,  0,  L); // thorax
        box(v, entry, -0.11f, -0.09f, -0.34f,  0.22f, 0.18f, 0.29f, 16, 8,  L); // abdomen
        // Mandible: one narrow box poking out of the front of the head.
        box(v, entry,  -0.015f, -0.03f,  0.24f, 0.03f, 0.03f, 0.18f, 24, 24, L);
        // Legs: four, bobbing with time.
        for (int leg = 0; leg < 4; leg++) {
            // Even legs sit on the left (-1) and odd legs on the right; legs 0 and 1 sit forward,
            // 2 and 3 behind.
            float side = leg % 2 == 0 ? -1 : 1;
            float by = leg < 2 ? 0.04f : -0.08f;
            float bob = (float) Math.sin(t * 1.4 + leg) * 0.02f;
            // Subtracting half the 0.024 width centres each leg on x = ±0.11.
            box(v, entry, side * 0.11f - 0.012f, -0.17f + bob, by, 0.024f, 0.10f, 0.024f, 24, 16, L);
        }

        // Wings: translucent; at higher quality, fainter layers trail the beat as a blur.
        class_4588 wing = vc.getBuffer(class_1921.method_23580(JogoDraw.WING));
        // Two blur layers only at quality 1 or higher and only while free; otherwise just the main
        // wing is drawn.
        int layers = PostFx.quality() >= 1 && !panic ? 2 : 0;
        // Counting down draws the faint trailing layers first and the solid wing (s == 0) last.
        for (int s = layers; s >= 0; s--) {
            // The angle runs from -0.35 to 1.05 radians; each trailing layer runs 0.35 ticks
            // behind the one before it.
            float beat = (float) Math.sin((t - s * 0.35f) * (panic ? 4.5f : 2.6f)) * 0.7f + 0.35f;
            // Alphas are 220 for the main wing, 60 for s = 1 and 30 for s = 2.
            int alpha = s == 0 ? 220 : 90 - s * 30;
            for (int side = -1; side <= 1; side += 2) {
                m.method_22903();
                m.method_22904(side * 0.06, 0.08, -0.02);
                m.method_22907(new Quaternionf().rotateZ(side * beat));
                wing(wing, m.method_23760(), side, alpha, 0xF000F0);
                m.method_22909();
            }
        }

        // Eyes: a glow quad facing the camera.
        class_4588 glow = vc.getBuffer(class_1921.method_23026(fakeOld ? JogoDraw.GLOW : GLOW_EYES));
        // Blink in step with the body while stuck; a gentle pulse otherwise.
        float flicker = panic
            ? ((int) (t / 2)) % 2 == 0 ? 1f : 0.4f
            : 0.55f + 0.2f * (float) Math.sin(t * 0.8);
        // The camera-facing rotation is pushed on its own so it ends at line 114 and touches
        // nothing else.
        m.method_22903();
        m.method_22907(field_4676.method_24197());
        glowQuad(glow, m.method_23760(), panic ? 0.75f : 0.55f, panic ? 0xFFF6D8 : 0xF06018, flicker);
        m.method_22909();

        // Matches the push at line 56. It must come before the super call so that call sees the
        // stack as it was handed in.
        m.method_22909();

        // Trail: only on every other tick, and once per tick per bug however many frames
        // get rendered in it.
        if (!panic && e.method_37908().method_8510() % 2 == 0
            && e.method_37908().method_8510() != lastTrail(e)) {
            class_243 vel = e.method_18798();
            QuateroParticle.spawnBudget("jogo_ember", e.method_19538().method_1020(vel.method_1021(0.6)), vel.method_1021(-0.15), 10)
                .glow().size(0.08f, 0.02f).color(0xFFD678, 0xF06018).stretch(2f);
            if (PostFx.quality() >= 1)
                Pyro.smoke(e.method_19538().method_1020(vel.method_1021(0.8)),
                    new class_243(0, 0.02, 0), 18).size(0.12f, 0.5f).alpha(0.4f)
                    .albedo(0x3A3230).heat(0.6f).buoy(0.002f).emit();
        }

        super.method_3936(e, yaw, dt, m, vc, light);
    }

    private static final Map<Integer, Long> TRAIL = new HashMap<>();

    private static long lastTrail(BugEntity e) {
        // Stores this tick under the entity id and returns the previous value, or -1 on the first
        // call. No real tick equals -1, so a bug's first trail always passes.
        Long prev = TRAIL.put(e.method_5628(), e.method_37908().method_8510());
        // After a clear, every bug reads -1 again and may emit a second trail within the same
        // tick.
        if (TRAIL.size() > 64) TRAIL.clear(); // cap it so entries of gone bugs don't pile up
        return prev == null ? -1 : prev;
    }

    // ---- cube emitter -------------------------------------------------------------------

    /** UV-mapped box; every face shows the same 8x8 tile of a 32x32 texture. */
    static void box(class_4588 v, class_4587.class_4665 e, float x, float y, float z,
                    float w, float h, float d, int u, int vv, int L) {
        Matrix4f pos = e.method_23761();
        Matrix3f nor = e.method_23762();
        float x2 = x + w, y2 = y + h, z2 = z + d;
        // One tile is 8 of 32 pixels, so u = 8 maps to 0.25..0.5. u and vv must stay at or below
        // 24 to keep the tile inside the texture.
        float u0 = u / 32f, v0 = vv / 32f, u1 = (u + 8) / 32f, v1 = (vv + 8) / 32f;

        quad(v, pos, nor, x, y2, z,  x, y2, z2, x2, y2, z2, x2, y2, z,  0, 1, 0, u0, v0, u1, v1, L);
        quad(v, pos, nor, x, y,  z2, x, y,  z,  x2, y,  z,  x2, y,  z2, 0,-1, 0, u0, v0, u1, v1, L);
        quad(v, pos, nor, x, y,  z2, x2, y, z2, x2, y2, z2, x, y2, z2,  0, 0, 1, u0, v0, u1, v1, L);
        quad(v, pos, nor, x2,y,  z,  x,  y, z,  x,  y2, z,  x2,y2, z,   0, 0,-1, u0, v0, u1, v1, L);
        quad(v, pos, nor, x, y,  z,  x,  y, z2, x, y2, z2, x, y2, z,    -1, 0, 0, u0, v0, u1, v1, L);
        quad(v, pos, nor, x2,y,  z2, x2, y,  z, x2, y2, z,  x2, y2, z2,  1, 0, 0, u0, v0, u1, v1, L);
    }

    private static void quad(class_4588 v, Matrix4f pos, Matrix3f nor,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz,
                             float u0, float v0, float u1, float v1, int L) {
        v.method_22918(pos, ax, ay, az).method_1336(255, 255, 255, 255).method_22913(u0, v1)
            .method_22922(class_4608.field_21444).method_22916(L).method_23763(nor, nx, ny, nz).method_1344();
        v.method_22918(pos, bx, by, bz).method_1336(255, 255, 255, 255).method_22913(u1, v1)
            .method_22922(class_4608.field_21444).method_22916(L).method_23763(nor, nx, ny, nz).method_1344();
        v.method_22918(pos, cx, cy, cz).method_1336(255, 255, 255, 255).method_22913(u1, v0)
            .method_22922(class_4608.field_21444).method_22916(L).method_23763(nor, nx, ny, nz).method_1344();
        v.method_22918(pos, dx, dy, dz).method_1336(255, 255, 255, 255).method_22913(u0, v0)
            .method_22922(class_4608.field_21444).method_22916(L).method_23763(nor, nx, ny, nz).method_1344();
    }

    private static void wing(class_4588 v, class_4587.class_4665 e, int side, int a, int L) {
        // One flat quad leaf, hinged at the body and reaching out to the given side.
        Matrix4f pos = e.method_23761();
        Matrix3f nor = e.method_23762();
        // Negative for the left wing, so the quad mirrors to the other side.
        float reach = 0.34f * side;
        v.method_22918(pos, 0, 0, 0.06f).method_1336(255, 255, 255, a).method_22913(0, 0)
            .method_22922(class_4608.field_21444).method_22916(L).method_23763(nor, 0, 1, 0).method_1344();
        v.method_22918(pos, reach, 0, 0.04f).method_1336(255, 255, 255, a).method_22913(1, 0)
            .method_22922(class_4608.field_21444).method_22916(L).method_23763(nor, 0, 1, 0).method_1344();
        v.method_22918(pos, reach, 0, -0.18f).method_1336(255, 255, 255, a).method_22913(1, 1)
            .method_22922(class_4608.field_21444).method_22916(L).method_23763(nor, 0, 1, 0).method_1344();
        v.method_22918(pos, 0, 0, -0.12f).method_1336(255, 255, 255, a).method_22913(0, 1)
            .method_22922(class_4608.field_21444).method_22916(L).method_23763(nor, 0, 1, 0).method_1344();
    }

    /** Camera-facing glow quad for the eyes; the colour is scaled by the brightness. */
    private static void glowQuad(class_4588 v, class_4587.class_4665 e, float size,
                                 int rgb, float brightness) {
        Matrix4f pos = e.method_23761();
        Matrix3f nor = e.method_23762();
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Brightness is clamped first, so values above 1 can't push channels past 255. For
        // example, 0xF06018 at 0.55 gives s = 140 and red = 240 * 140 / 255 = 131.
        int s = (int) (class_3532.method_15363(brightness, 0f, 1f) * 255);
        r = r * s / 255; g = g * s / 255; b = b * s / 255;
        v.method_22918(pos, -size, -size, 0).method_1336(r, g, b, 255).method_22913(0, 1)
            .method_22922(class_4608.field_21444).method_22916(0xF000F0).method_23763(nor, 0, 0, 1).method_1344();
        v.method_22918(pos,  size, -size, 0).method_1336(r, g, b, 255).method_22913(1, 1)
            .method_22922(class_4608.field_21444).method_22916(0xF000F0).method_23763(nor, 0, 0, 1).method_1344();
        v.method_22918(pos,  size,  size, 0).method_1336(r, g, b, 255).method_22913(1, 0)
            .method_22922(class_4608.field_21444).method_22916(0xF000F0).method_23763(nor, 0, 0, 1).method_1344();
        v.method_22918(pos, -size,  size, 0).method_1336(r, g, b, 255).method_22913(0, 0)
            .method_22922(class_4608.field_21444).method_22916(0xF000F0).method_23763(nor, 0, 0, 1).method_1344();
    }
}
