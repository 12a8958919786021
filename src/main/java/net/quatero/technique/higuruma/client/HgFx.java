/*
 * Keeps a shared static list of short-lived box particles for the technique's hit, collapse,
 * fizzle, execute and stop effects. spawn turns an effect kind, a point, a phase and a facing
 * vector into batches of add calls, and each call stamps the particle with the current
 * ClientState.now() time. render runs each world frame: it first drops particles older than their
 * life, then draws the rest in three passes grouped by kind. Positions are worked out from the
 * birth time each frame, not stepped, and clear empties the list.
 */
package net.quatero.technique.higuruma.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.technique.higuruma.HigurumaNet;
import net.quatero.client.ClientState;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Client-side particle effects for the Higuruma technique.
 */
@Environment(EnvType.CLIENT)
public final class HgFx {

    private HgFx() {}

    /**
     * One generator is shared by add, gauss and every spawn branch.
     */
    static final Random RND = new Random();

    @Environment(EnvType.CLIENT)
    static final class Particle {
        /**
         * Origin at birth; it is never updated, because render derives the current position from
         * it.
         */
        class_243 pos;
        class_243 vel;
        float size;
        /**
         * Rotation rate; render multiplies it by age to get the box angles.
         */
        float spin;
        /**
         * Downward acceleration; a negative value, as in the fizzle branch, makes the particle
         * rise.
         */
        float gravity;
        int rgb;
        double born;
        /**
         * Age in ClientState.now() units at which render removes the particle; it also sets the
         * fade rate.
         */
        double life;
        int kind;       // 0 solid / 1 translucent / 2 glow
    }

    static final List<Particle> particles = new ArrayList<>();
    /**
     * Counts each particle accepted by add; calls rejected by the cap are not counted.
     */
    public static int spawned;

    static void add(class_243 pos, class_243 vel, float size, int rgb, double life,
                    int kind, float gravity) {
        // The check uses >, so the list can reach 1801 before adds are dropped; expired entries
        // are only purged in render.
        if (particles.size() > 1800) return;
        Particle p = new Particle();
        p.pos = pos;
        p.vel = vel;
        p.size = size;
        p.rgb = rgb;
        p.life = life;
        p.kind = kind;
        p.gravity = gravity;
        // Spin is uniform in [-25, 25).
        p.spin = (RND.nextFloat() - 0.5f) * 50f;
        p.born = ClientState.now();
        particles.add(p);
        spawned++;
    }

    /**
     * Standard normal sample, used for symmetric jitter around zero.
     */
    static double gauss() { return RND.nextGaussian(); }

    /** Map colour of the first non-air block at or up to three blocks below the point. */
    static int ground(class_243 at) {
        class_310 mc = class_310.method_1551();
        // Without a loaded world the fixed fallback colour is returned.
        if (mc.field_1687 == null) return 0x6E5A44;
        // Sampling starts half a block down, so a point resting on a surface reads the block
        // beneath it.
        class_2338 bp = class_2338.method_49637(at.field_1352, at.field_1351 - 0.5, at.field_1350);
        // Steps down at most three times while the block is air, so four positions are checked; if
        // all are air, the last one is still sampled.
        for (int i = 0; i < 3 && mc.field_1687.method_8320(bp).method_26215(); i++) bp = bp.method_10074();
        int c = mc.field_1687.method_8320(bp).method_26205(mc.field_1687, bp).field_16011;
        // A zero map colour also falls back to the default.
        return c == 0 ? 0x6E5A44 : c;
    }

    /** kind selects the effect (0-5); phase scales some of them; face pushes the initial velocity. */
    static void spawn(int kind, class_243 at, int phase, class_243 face) {
        switch (kind) {
            case HigurumaNet.FX_HIT -> {
                // Phase 1 gives 18 chips, any other phase gives 10.
                int n = phase == 1 ? 18 : 10;
                for (int i = 0; i < n; i++) {
                    class_243 jitter = face.method_1021(0.15)
                            .method_1031(gauss() * 0.12, 0.1 + RND.nextDouble() * 0.15, gauss() * 0.12);
                    add(at, jitter, 0.03f + RND.nextFloat() * 0.05f,
                            RND.nextBoolean() ? 0x6A4A30 : 0x8A6444, 22, 0, 0.03f);
                }
                for (int i = 0; i < 4; i++)
                    add(at, new class_243(gauss() * 0.04, 0.03, gauss() * 0.04),
                            0.14f, 0xB9AE9E, 14, 1, 0f);
            }
            case HigurumaNet.FX_SMASH, HigurumaNet.FX_POUND -> { // collapse; 2 is the larger variant
                // The larger variant widens the spread from 1.8 to 3.0 and raises every count, for
                // example 42 to 70 bits and 6 to 12 ring chunks.
                boolean major = kind == HigurumaNet.FX_POUND;
                // The ground is sampled once, so every piece of this effect tints from the same
                // base colour.
                int gnd = ground(at);
                double spread = major ? 3.0 : 1.8;
                int bits = major ? 70 : 42;
                for (int i = 0; i < bits; i++) {
                    double a = RND.nextDouble() * Math.PI * 2;
                    double d = RND.nextDouble() * spread;
                    // Each bit starts on a disc at angle a and flies outward along that same
                    // angle, so the debris radiates from the centre.
                    class_243 origin = at.method_1031(Math.cos(a) * d, 0.1, Math.sin(a) * d);
                    double out = 0.12 + RND.nextDouble() * (major ? 0.30 : 0.22);
                    add(origin,
                            new class_243(Math.cos(a) * out, 0.25 + RND.nextDouble() * (major ? 0.55 : 0.40), Math.sin(a) * out),
                            0.06f + RND.nextFloat() * 0.14f,
                            HgDraw.mix(gnd, RND.nextBoolean() ? 0x2A2420 : 0xC8BBA8, RND.nextFloat() * 0.35f),
                            40 + RND.nextInt(20), 0, 0.045f);
                }
                // darkened ground chunks spread in a ring
                int rings = major ? 12 : 6;
                for (int i = 0; i < rings; i++) {
                    // The angles are evenly spaced with a little jitter: 6 rings sit about 60
                    // degrees apart.
                    double a = i * Math.PI * 2 / rings + gauss() * 0.2;
                    // The radius is 55–95% of the spread, for example 0.99 to 1.71 when the spread
                    // is 1.8.
                    double r = spread * (0.55 + RND.nextDouble() * 0.4);
                    add(at.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r),
                            new class_243(Math.cos(a) * 0.05, 0.22 + RND.nextDouble() * 0.12, Math.sin(a) * 0.05),
                            0.32f + RND.nextFloat() * 0.25f, HgDraw.mix(gnd, 0x000000, 0.15f), 34, 0, 0.04f);
                }
                // pale puffs drifting up
                int sparks = major ? 22 : 12;
                for (int i = 0; i < sparks; i++) {
                    double a = RND.nextDouble() * Math.PI * 2;
                    double d = RND.nextDouble() * spread * 1.2;
                    add(at.method_1031(Math.cos(a) * d, 0.3 + RND.nextDouble() * 0.6, Math.sin(a) * d),
                            new class_243(Math.cos(a) * 0.08, 0.03 + RND.nextDouble() * 0.04, Math.sin(a) * 0.08),
                            0.35f + RND.nextFloat() * 0.35f, HgDraw.mix(gnd, 0xD8CDBB, 0.5f), 34 + RND.nextInt(16), 1, 0f);
                }
            }
            case HigurumaNet.FX_FIZZLE -> {
                for (int i = 0; i < 16; i++)
                    add(at.method_1031(gauss() * 0.15, gauss() * 0.15, gauss() * 0.15),
                            new class_243(gauss() * 0.09, 0.02 + RND.nextDouble() * 0.06, gauss() * 0.09),
                            0.07f + RND.nextFloat() * 0.07f, RND.nextInt(3) == 0 ? 0x2E3A66 : 0x111116,
                            16 + RND.nextInt(8), 1, -0.004f);
                for (int i = 0; i < 4; i++)
                    add(at.method_1031(gauss() * 0.1, gauss() * 0.1, gauss() * 0.1),
                            new class_243(gauss() * 0.05, 0.12, gauss() * 0.05),
                            0.05f, 0x9AA0AA, 26, 0, 0.04f);
                // A single kind-2 flash at the point itself.
                add(at, class_243.field_1353, 0.22f, 0x3A4C9A, 8, 2, 0f);
            }
            case HigurumaNet.FX_EXECUTE -> {
                // The count grows with phase: phase 2 gives 22 droplets.
                int n = 14 + phase * 4;
                for (int i = 0; i < n; i++) {
                    // Vertical jitter only widens from phase 3 on, because max(1, 3 * 0.5) is 1.5
                    // while phase 2 gives 1.0.
                    class_243 jitter = new class_243(gauss() * 0.2, gauss() * 0.3 * Math.max(1, phase * 0.5), gauss() * 0.2);
                    add(at.method_1019(jitter),
                            face.method_1021(0.1).method_1031(gauss() * 0.12, 0.08 + RND.nextDouble() * 0.2, gauss() * 0.12),
                            0.05f + RND.nextFloat() * 0.08f, RND.nextBoolean() ? 0x5A0A10 : 0x8A1418, 30, 0, 0.035f);
                }
                for (int i = 0; i < 8; i++)
                    add(at.method_1031(gauss() * 0.3, gauss() * 0.3, gauss() * 0.3),
                            new class_243(gauss() * 0.03, 0.04, gauss() * 0.03), 0.25f, 0x1A1012, 26, 1, 0f);
                add(at, class_243.field_1353, 0.4f, 0x8A0F18, 10, 2, 0f);
            }
            case HigurumaNet.FX_STOP -> {
                for (int i = 0; i < 6; i++)
                    add(at.method_1031(gauss() * 0.15, gauss() * 0.2, gauss() * 0.15),
                            face.method_1021(0.08).method_1031(gauss() * 0.03, 0.02, gauss() * 0.03),
                            0.12f, 0xC9C2B4, 14, 1, 0f);
            }
            // Unknown kinds spawn nothing.
            default -> {}
        }
    }

    /** Particle renderer. Call from world render. */
    static void render(class_4587 ms, class_4597 vcp, class_243 cam) {
        if (particles.isEmpty()) return;
        double now = ClientState.now();
        // Purging before drawing keeps expired particles from being drawn and frees room under the
        // cap.
        particles.removeIf(q -> now - q.born > q.life);
        ms.method_22903();
        // Translating by the negative camera position lets world-space positions be drawn
        // directly; the push before and the pop after keep the stack balanced.
        ms.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        for (int layer = 0; layer < 3; layer++) {
            // The layer index matches kind, so each buffer receives only its own kind; other kind
            // values are never drawn but stay until they expire.
            class_4588 vc = vcp.getBuffer(layer == 0 ? HgDraw.solid()
                    : layer == 1 ? HgDraw.translucent() : HgDraw.glow());
            for (Particle p : particles) {
                if (p.kind != layer) continue;
                double t = now - p.born;
                // Fade falls from 1 at birth to 0 at the end of life.
                float fade = (float) (1.0 - t / p.life);
                // Closed form pos + vel·t − ½·g·t². For example, gravity 0.045 at t = 20 drops 9
                // blocks on top of the velocity term.
                class_243 pos = p.pos.method_1019(p.vel.method_1021(t))
                        .method_1031(0, -p.gravity * 0.5 * t * t, 0);
                if (p.kind == 0 && pos.field_1351 < p.pos.field_1351 - 3) continue; // solid bits vanish 3 blocks below their origin
                float size = p.kind == 1 ? p.size * (1f + (float) t * 0.06f)   // puffs bloom then fade
                        : p.kind == 2 ? p.size * (1f + (float) t * 0.25f)
                        : p.size;
                // Solid alpha stays at 1 while fade ≥ 0.25; with life 40 at t = 35, fade is 0.125
                // and alpha is 0.5.
                float alpha = p.kind == 0 ? Math.min(1f, fade * 4f)
                        : p.kind == 1 ? 0.55f * fade : 0.6f * fade;
                HgDraw.boxAt(ms, vc, pos.field_1352, pos.field_1351, pos.field_1350, size, size, size,
                        (float) (t * p.spin), (float) (t * p.spin * 0.6), 0f, p.rgb, alpha, 0xF000F0, 0f);
            }
        }
        ms.method_22909();
    }

    /**
     * Drops every live particle; the spawned counter is left as is.
     */
    static void clear() { particles.clear(); }
}
