/*
 * Keeps a fixed pool of client-side fire, flame-tongue and smoke particles in parallel arrays, one
 * slot per live particle in indices 0..n-1. Callers start a particle with fire, tongue or smoke,
 * adjust it through the shared Spec builder, and finish with emit, which copies it into slot n.
 * tick advances every live particle one step of scaled time and compacts the pool as particles
 * die. render interpolates between the previous and current positions, sorts by distance and draws
 * far to near as camera-facing quads, through the custom shader or a flat-texture fallback.
 * prepare configures both textures.
 */
package net.quatero.technique.jogo.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side flipbook particles for fire, flame tongues and smoke, kept in
 * parallel arrays and drawn back to front as camera-facing quads.
 */
@Environment(EnvType.CLIENT)
public final class Pyro {
    private Pyro() {
    }

    /**
     * Mutable builder reused for every spawn through the single SPEC instance, so each chain must
     * reach emit before the next fire, tongue or smoke call resets it.
     */
    @Environment(EnvType.CLIENT)
    public static final class Spec {
        /**
         * One of FIRE, TONGUE or SMOKE; it selects the atlas rows, the colour path in render and
         * whether aspect lifts the floor offset.
         */
        int kind;

        /**
         * Lifetime in ticks of scaled time; reset raises it to at least 2.
         */
        int life;

        /**
         * Packed 0xRRGGBB base colour that light multiplies by the sampled light.
         */
        int albedo;

        double px;
        double py;
        double pz;

        double vx;
        double vy;
        double vz;

        /**
         * Start and end sizes; size moves from s0 to s1 along an ease-out curve over the
         * particle's life.
         */
        float s0;
        float s1;

        /**
         * heat scales the hot value sent to the shader, and fireEnd is the life fraction by which
         * fire and tongue particles have cooled.
         */
        float heat;
        float fireEnd;

        float alpha;
        float buoy;
        float drag;
        /**
         * turb is the amplitude of the seeded sine and cosine wobble that tick adds to the
         * velocity each step.
         */
        float turb;

        /**
         * Rotation rate in radians per tick for billboarded quads; reset picks a random value in
         * about ±0.06.
         */
        float spin;

        /**
         * Height-to-width ratio of the quad; reset gives tongues 1.7 and the other kinds 1.
         */
        float aspect;

        /**
         * When set, emit looks for ground below the spawn point and tick keeps the quad from
         * sinking below it.
         */
        boolean floor;

        /**
         * Fills in every default so settings from the previous spawn never carry over; smoke gets
         * no heat and weaker buoyancy than fire.
         */
        Spec reset(int k, class_243 p, class_243 v, int life) {
            kind = k;

            this.floor = false;

            px = p.field_1352;
            py = p.field_1351;
            pz = p.field_1350;
            vx = v.field_1352;
            vy = v.field_1351;
            vz = v.field_1350;

            this.life = Math.max(2, life);

            s0 = 0.4F;
            s1 = 1.2F;

            heat = (k == SMOKE ? 0F : 1F);
            fireEnd = 0.72F;

            alpha = 1F;

            buoy = (k == SMOKE ? 0.004F : 0.012F);
            drag = 0.9F;
            turb = 0.012F;

            spin = (R.method_43057() - 0.5F) * 0.12F;

            albedo = 0x2C2220;

            aspect = (k == TONGUE ? 1.7F : 1F);

            return this;
        }

        public Spec size(float a, float b) {
            s0 = a;
            s1 = b;

            return this;
        }

        public Spec heat(float k) {
            heat = k;

            return this;
        }

        public Spec fireEnd(float k) {
            fireEnd = k;

            return this;
        }

        public Spec alpha(float a) {
            alpha = a;

            return this;
        }

        public Spec buoy(float b) {
            buoy = b;

            return this;
        }

        public Spec drag(float d) {
            drag = d;

            return this;
        }

        public Spec turb(float t) {
            turb = t;

            return this;
        }

        public Spec spin(float s) {
            spin = s;

            return this;
        }

        public Spec albedo(int rgb) {
            albedo = rgb;

            return this;
        }

        public Spec aspect(float a) {
            aspect = a;

            return this;
        }

        public Spec floor() {
            floor = true;

            return this;
        }

        /**
         * Claims slot n, or counts the spawn as dropped once the quality-dependent cap is reached;
         * cap never exceeds MAX, so the arrays cannot overflow.
         */
        public void emit() {
            if (n >= cap()) {
                dropped++;

                return;
            }

            int i = n++;

            // NaN marks "no floor" so that tick can skip the ground clamp for this slot.
            float yh = Float.NaN;

            if (floor) {
                double y = GroundFx.yNow(px, py, pz, FLOOR_GAP, GroundSnap.Fluid.STOP);

                if (!Double.isNaN(y)) {
                    yh = (float) y;
                    // Lifts the spawn point so the quad's bottom edge sits on the ground: for a
                    // FIRE with s0 0.4 the centre is at least 0.8·0.4·0.5 = 0.16 above the ground
                    // height.
                    py = Math.max(py, y + FLOOR_K * s0 * 0.5F * (kind == TONGUE ? aspect : 1F));
                }
            }

            FLOOR[i] = yh;
            // The old position equals the new one so the first interpolated frame does not streak
            // from a stale location.
            X[i] = OX[i] = (float) px;
            Y[i] = OY[i] = (float) py;
            Z[i] = OZ[i] = (float) pz;

            VX[i] = (float) vx;
            VY[i] = (float) vy;
            VZ[i] = (float) vz;

            AGE[i] = 0F;
            LIFE[i] = life;

            S0[i] = s0;
            S1[i] = s1;
            ROT[i] = R.method_43057() * 6.2832F;
            SPIN[i] = spin;

            HEAT[i] = heat;
            // Kept at least 0.05 because render divides by this value inside smooth, which would
            // otherwise divide by zero.
            FEND[i] = Math.max(0.05F, fireEnd);
            ALPHA[i] = alpha;

            BUOY[i] = buoy;
            DRAG[i] = drag;
            TURB[i] = turb;
            SEED[i] = R.method_43057() * 100F;

            KIND[i] = (byte) kind;
            ALB[i] = albedo;

            ASPECT[i] = aspect;

            // Smoke picks one of 8 atlas columns; fire and tongue pick 0 to 2, and for fire VAR/2
            // later shifts the flipbook by 0 or 1 frame.
            VAR[i] = (byte) (kind == SMOKE ? R.method_43048(8) : R.method_43048(3));

            // Light is sampled once at spawn so the first frame has a colour, then refreshed
            // periodically by tick.
            light(i);

            spawned++;

            if (n > peak) {
                peak = n;
            }
        }
    }

    static final class_2960 ATLAS = Draw.tex("fx/jogo_pyro");
    static final class_2960 FLAT = Draw.tex("fx/jogo_pyro_flat");

    @Nullable
    static class_5944 SHADER;

    static final class_5819 R = class_5819.method_43047();

    public static final int FIRE = 0;
    public static final int TONGUE = 1;
    public static final int SMOKE = 2;

    /**
     * Array capacity; cap() returns at most this value.
     */
    static final int MAX = 1000;

    /**
     * FLOOR_GAP is passed to the ground lookup as its search range, and FLOOR_K is the share of
     * the quad's half-height that is kept above ground.
     */
    static final double FLOOR_GAP = 3.0;
    static final float FLOOR_K = 0.8F;

    /**
     * Number of live particles, and also the index the next emit writes to.
     */
    static int n;

    static final float[] X = new float[MAX];
    static final float[] Y = new float[MAX];
    static final float[] Z = new float[MAX];

    /**
     * Positions at the start of the current tick, which render interpolates toward X, Y and Z.
     */
    static final float[] OX = new float[MAX];
    static final float[] OY = new float[MAX];
    static final float[] OZ = new float[MAX];

    static final float[] VX = new float[MAX];
    static final float[] VY = new float[MAX];
    static final float[] VZ = new float[MAX];

    static final float[] AGE = new float[MAX];
    static final float[] LIFE = new float[MAX];

    static final float[] S0 = new float[MAX];
    static final float[] S1 = new float[MAX];
    static final float[] ROT = new float[MAX];
    static final float[] SPIN = new float[MAX];

    static final float[] HEAT = new float[MAX];
    static final float[] FEND = new float[MAX];
    static final float[] ALPHA = new float[MAX];

    static final float[] BUOY = new float[MAX];
    static final float[] DRAG = new float[MAX];
    static final float[] TURB = new float[MAX];
    static final float[] SEED = new float[MAX];

    /**
     * Lit colour per channel, the albedo times the light sampled in light.
     */
    static final float[] LR = new float[MAX];
    static final float[] LG = new float[MAX];
    static final float[] LB = new float[MAX];

    static final float[] ASPECT = new float[MAX];

    static final float[] FLOOR = new float[MAX];

    static final byte[] KIND = new byte[MAX];
    static final byte[] VAR = new byte[MAX];

    static final int[] ALB = new int[MAX];

    /**
     * Sort keys built by render, each holding a distance and a particle index.
     */
    private static final long[] KEYS = new long[MAX];

    /**
     * Scratch array filled by JogoLight.sample and read straight away in light.
     */
    private static final float[] TMP = new float[3];

    /**
     * Simulation speed factor; tick and render both clamp it to the range 0.05 to 1.
     */
    public static float timeScale = 1F;

    /**
     * Counters for spawns, highest live count, quads drawn in the last frame, and spawns refused
     * at the cap.
     */
    public static int spawned;
    public static int peak;
    public static int drawn;
    public static int dropped;

    /**
     * Particle budget for the current quality level: 1000, 550 or 220.
     */
    public static int cap() {
        return switch (PostFx.quality()) {
            case 2 -> 1000;
            case 1 -> 550;
            default -> 220;
        };
    }

    /**
     * Lets callers scale their own counts by quality; any level other than 1 or 2 gets lo.
     */
    public static int q(int hi, int mid, int lo) {
        return switch (PostFx.quality()) {
            case 2 -> hi;
            case 1 -> mid;
            default -> lo;
        };
    }

    public static int alive() {
        return n;
    }

    /**
     * Only the count is reset; stale data beyond n is overwritten by the next emit.
     */
    static void clear() {
        n = 0;
    }

    private static final Spec SPEC = new Spec();

    public static Spec fire(class_243 p, class_243 v, int life) {
        return SPEC.reset(FIRE, p, v, life);
    }

    public static Spec tongue(class_243 p, class_243 v, int life) {
        return SPEC.reset(TONGUE, p, v, life);
    }

    public static Spec smoke(class_243 p, class_243 v, int life) {
        return SPEC.reset(SMOKE, p, v, life);
    }

    /**
     * Uniform random unit vector: z is uniform in [-1, 1) and the angle is uniform around the
     * axis, so points are spread evenly over the sphere.
     */
    public static class_243 dir() {
        double z = R.method_43058() * 2.0 - 1.0;

        double t = R.method_43058() * Math.PI * 2.0;

        double r = Math.sqrt(1.0 - z * z);

        return new class_243(r * Math.cos(t), z, r * Math.sin(t));
    }

    public static double g() {
        return R.method_43059();
    }

    public static float f() {
        return R.method_43057();
    }

    /**
     * Ages each particle by dt, removes it when the age reaches its life, and otherwise applies
     * turbulence, buoyancy and drag, moves it, clamps it to its floor and spins it.
     */
    static void tick() {
        float dt = class_3532.method_15363(timeScale, 0.05F, 1F);

        int i = 0;

        while (i < n) {
            if ((AGE[i] += dt) >= LIFE[i]) {
                // kill moves the last particle into slot i, so i is not advanced and the moved
                // particle is processed in this same pass.
                kill(i);

                continue;
            }

            OX[i] = X[i];
            OY[i] = Y[i];
            OZ[i] = Z[i];

            float a = AGE[i];
            float s = SEED[i];
            float t = TURB[i];

            // Turbulence uses each particle's seed as a phase offset, so neighbouring particles
            // wobble out of step with each other.
            VX[i] += dt * t * class_3532.method_15374(a * 0.37F + s);
            VZ[i] += dt * t * class_3532.method_15362(a * 0.31F + s * 2.3F);
            VY[i] += dt * (BUOY[i] + t * 0.3F * class_3532.method_15374(a * 0.23F + s * 1.7F));

            // At fractional dt the drag is raised to the power dt so that slowed time decays the
            // same per unit of time: with drag 0.9 and dt 0.5, two steps of 0.949 multiply back to
            // 0.9.
            float dr = (dt >= 1F ? DRAG[i] : (float) Math.pow(DRAG[i], dt));

            VX[i] *= dr;
            VY[i] *= dr;
            VZ[i] *= dr;

            X[i] += VX[i] * dt;
            Y[i] += VY[i] * dt;
            Z[i] += VZ[i] * dt;

            if (!Float.isNaN(FLOOR[i])) {
                float u = a / LIFE[i];

                // Recomputes the current size with the same curve as render: at u 0.5, (0.5)^2.2 ≈
                // 0.22, so s0 0.4 and s1 1.2 give about 1.03.
                float sz = S0[i] + (S1[i] - S0[i]) * (1F - (float) Math.pow(1F - Math.min(1F, u), 2.2));

                float hh = FLOOR_K * sz * 0.5F * (KIND[i] == TONGUE ? ASPECT[i] : 1F);

                float rest = FLOOR[i] + hh;

                if (Y[i] < rest) {
                    Y[i] = rest;

                    if (VY[i] < 0F) {
                        VY[i] = 0F;
                    }
                }
            }

            ROT[i] += SPIN[i] * dt;

            // Refreshes light about every sixth tick, and offsetting by the index spreads the
            // lookups over different ticks instead of all at once.
            if (((int) a + i) % 6 == 0) {
                light(i);
            }

            i++;
        }
    }

    /**
     * Removes slot i in constant time by copying the last live slot over it, so particle order is
     * not preserved; every array must be copied here or the moved particle would get mixed data.
     */
    private static void kill(int i) {
        int j = --n;

        if (i == j) {
            return;
        }

        X[i] = X[j];
        Y[i] = Y[j];
        Z[i] = Z[j];
        OX[i] = OX[j];
        OY[i] = OY[j];
        OZ[i] = OZ[j];

        VX[i] = VX[j];
        VY[i] = VY[j];
        VZ[i] = VZ[j];

        AGE[i] = AGE[j];
        LIFE[i] = LIFE[j];

        S0[i] = S0[j];
        S1[i] = S1[j];
        ROT[i] = ROT[j];
        SPIN[i] = SPIN[j];

        HEAT[i] = HEAT[j];
        FEND[i] = FEND[j];
        ALPHA[i] = ALPHA[j];

        BUOY[i] = BUOY[j];
        DRAG[i] = DRAG[j];
        TURB[i] = TURB[j];
        SEED[i] = SEED[j];

        LR[i] = LR[j];
        LG[i] = LG[j];
        LB[i] = LB[j];

        ASPECT[i] = ASPECT[j];

        KIND[i] = KIND[j];
        VAR[i] = VAR[j];
        ALB[i] = ALB[j];

        FLOOR[i] = FLOOR[j];
    }

    /**
     * Multiplies each albedo channel, scaled to 0..1, by the matching channel of the sampled
     * light.
     */
    private static void light(int i) {
        JogoLight.sample(X[i], Y[i], Z[i], TMP);

        int alb = ALB[i];

        LR[i] = ((alb >> 16) & 0xFF) / 255F * TMP[0];
        LG[i] = ((alb >> 8) & 0xFF) / 255F * TMP[1];
        LB[i] = (alb & 0xFF) / 255F * TMP[2];
    }

    /**
     * Uses the flat-texture path when the custom shader is absent or PostFx reports a shader pack.
     */
    static boolean fallback() {
        return SHADER == null || PostFx.shaderPack();
    }

    /**
     * td is the fraction of a tick between the old and current positions; every position is drawn
     * relative to the camera so the vertices stay small floats.
     */
    static void render(class_4587 ms, class_4184 cam, float td) {
        drawn = 0;

        if (n == 0) {
            return;
        }

        class_243 c = cam.method_19326();

        Quaternionf rot = cam.method_23767();

        Vector3f rgt = rot.transform(new Vector3f(1F, 0F, 0F));
        Vector3f up = rot.transform(new Vector3f(0F, 1F, 0F));
        Vector3f fwd = rot.transform(new Vector3f(0F, 0F, 1F));

        int cnt = 0;

        for (int j = 0; j < n; j++) {
            float rx = (float) (class_3532.method_16439(td, OX[j], X[j]) - c.field_1352);
            float ry = (float) (class_3532.method_16439(td, OY[j], Y[j]) - c.field_1351);
            float rz = (float) (class_3532.method_16439(td, OZ[j], Z[j]) - c.field_1350);

            // Rough radius of the largest quad, so a particle is only skipped when it lies more
            // than this far along the negative fwd axis.
            float r = S1[j] * 0.75F + 0.5F;

            if (rx * fwd.x + ry * fwd.y + rz * fwd.z < -r) {
                continue;
            }

            // distance bits in the high half, particle index in the low half
            KEYS[cnt++] = ((long) Float.floatToIntBits(rx * rx + ry * ry + rz * rz) << 32) | j;
        }

        if (cnt == 0) {
            return;
        }

        // Squared distances are never negative, and the bit patterns of non-negative floats sort
        // in the same order as their values, so sorting the longs sorts by distance; the index in
        // the low half only breaks ties.
        Arrays.sort(KEYS, 0, cnt);

        boolean fallback = fallback();

        Matrix4f mat = ms.method_23760().method_23761();

        class_287 buf = class_289.method_1348().method_1349();

        buf.method_1328(class_293.class_5596.field_27382, fallback ? class_290.field_1575 : class_290.field_20888);

        float u = 1F / 8F;
        float v = 1F / 6F;

        // Walks from the farthest key to the nearest, so nearer translucent quads blend over
        // farther ones; the int cast recovers the index from the low 32 bits.
        for (int k = cnt - 1; k >= 0; k--) {
            int i = (int) KEYS[k];

            // The age is advanced by the same clamped time scale as tick, so the animation stays
            // in step with motion between ticks.
            float t = class_3532.method_15363((AGE[i] + td * class_3532.method_15363(timeScale, 0.05F, 1F)) / LIFE[i], 0F, 1F);

            float rx = (float) (class_3532.method_16439(td, OX[i], X[i]) - c.field_1352);
            float ry = (float) (class_3532.method_16439(td, OY[i], Y[i]) - c.field_1351);
            float rz = (float) (class_3532.method_16439(td, OZ[i], Z[i]) - c.field_1350);

            float s = S0[i] + (S1[i] - S0[i]) * (1F - (float) Math.pow(1F - t, 2.2));

            byte k2 = KIND[i];

            // Fades in over the first 8% of life and out between 60% and 100%.
            float a = ALPHA[i] * Math.min(1F, t / 0.08F) * (1F - smooth(0.6F, 1F, t));

            float d = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);

            // Fades quads that surround the camera: with s = 1 the alpha is zero within 0.35
            // blocks and full from 1.85.
            a *= class_3532.method_15363((d - 0.35F * s) / (1.2F * s + 0.3F), 0F, 1F);

            if (a <= 0.004F) {
                continue;
            }

            float u0;
            float v0;

            float hot;
            float temp;

            // The atlas is 8 columns by 6 rows: smoke uses row 4, picking its column from VAR.
            if (k2 == SMOKE) {
                u0 = VAR[i] * u;
                v0 = 4F * v;

                hot = HEAT[i] * (float) Math.exp(-t * 3.0);
                temp = 2000F + t * 1000F;
            } else {
                // Fire and tongue play a 16-frame flipbook over their life across two rows, fire
                // in rows 0 to 1 and tongues in rows 2 to 3; min keeps the VAR offset from running
                // past frame 15.
                int f = Math.min(15, (int) (t * 16F) + (k2 == FIRE ? VAR[i] / 2 : 0));

                u0 = f % 8 * u;
                v0 = ((k2 == TONGUE ? 2 : 0) + f / 8) * v;

                float ft = FEND[i];

                float ta = 1F - 0.85F * smooth(0.0F, ft, t);

                hot = HEAT[i] * ta;
                // Temperature holds at 1000 until 55% of fireEnd and then eases to 0 by fireEnd,
                // and cooler flames are also drawn fainter.
                temp = 1000F * (1F - smooth(ft * 0.55F, ft, t));

                a *= 0.45F + 0.55F * (temp / 1000F);
            }

            float u1 = u0 + u;
            float v1 = v0 + v;

            // Odd seeds swap u0 and u1, mirroring the texture horizontally to add variety.
            if (((int) SEED[i] & 1) == 1) {
                float w = u0;

                u0 = u1;
                u1 = w;
            }

            float h = s * 0.5F;
            float hw = h * ASPECT[i];

            float ax;
            float ay;
            float az;
            float bx;
            float by;
            float bz;

            // Tongues stand along their velocity, biased upward, and turn about that axis to face
            // the camera; the cross product with the view offset gives the width axis.
            if (k2 == TONGUE) {
                Vector3f ff = new Vector3f(VX[i] * 0.6F, 1F + Math.max(0F, VY[i]) * 2F, VZ[i] * 0.6F).normalize();

                Vector3f rr = ff.cross(rx, ry, rz, new Vector3f());

                // If the axis points almost straight at the camera, the cross product vanishes,
                // and the camera's right vector is used instead.
                if (rr.lengthSquared() < 1e-6F) {
                    rr.set(rgt);
                }

                rr.normalize();

                ax = rr.x;
                ay = rr.y;
                az = rr.z;
                bx = ff.x;
                by = ff.y;
                bz = ff.z;
            } else {
                // Other kinds turn the camera's right and up vectors by ROT so the billboard spins
                // in the view plane.
                float cs = class_3532.method_15362(ROT[i]);
                float sn = class_3532.method_15374(ROT[i]);

                ax = rgt.x * cs + up.x * sn;
                ay = rgt.y * cs + up.y * sn;
                az = rgt.z * cs + up.z * sn;
                bx = -rgt.x * sn + up.x * cs;
                by = -rgt.y * sn + up.y * cs;
                bz = -rgt.z * sn + up.z * cs;
            }

            float r = LR[i];
            float g = LG[i];
            float b = LB[i];

            // Without the shader, colour is blended from the lit albedo (×2.2) toward white by
            // temperature, and it is multiplied by alpha because the blend mode below expects
            // premultiplied colour.
            if (fallback) {
                float T = (k2 == SMOKE ? 0F : temp / 1000F);

                float tr = class_3532.method_16439(T, r * 2.2F, 1F);
                float tg = class_3532.method_16439(T, g * 2.2F, 1F);
                float tb = class_3532.method_16439(T, b * 2.2F, 1F);

                int ai = (int) (class_3532.method_15363(a, 0F, 1F) * 255F);
                int ri = (int) (class_3532.method_15363(tr * a, 0F, 1F) * 255F);
                int gi = (int) (class_3532.method_15363(tg * a, 0F, 1F) * 255F);
                int bi = (int) (class_3532.method_15363(tb * a, 0F, 1F) * 255F);

                vf(buf, mat, rx - ax * h - bx * hw, ry - ay * h - by * hw, rz - az * h - bz * hw, u0, v1, ri, gi, bi, ai);
                vf(buf, mat, rx + ax * h - bx * hw, ry + ay * h - by * hw, rz + az * h - bz * hw, u1, v1, ri, gi, bi, ai);
                vf(buf, mat, rx + ax * h + bx * hw, ry + ay * h + by * hw, rz + az * h + bz * hw, u1, v0, ri, gi, bi, ai);
                vf(buf, mat, rx - ax * h + bx * hw, ry - ay * h + by * hw, rz - az * h + bz * hw, u0, v0, ri, gi, bi, ai);
            } else {
                int ri = (int) (class_3532.method_15363(r, 0F, 1F) * 255F);
                int gi = (int) (class_3532.method_15363(g, 0F, 1F) * 255F);
                int bi = (int) (class_3532.method_15363(b, 0F, 1F) * 255F);
                int ai = (int) (class_3532.method_15363(a, 0F, 1F) * 255F);

                // The shader path passes unmultiplied colour plus heat, clamped to 0..1.5 and
                // scaled to 0..1500, and the temperature, as two extra integers per vertex.
                int hi = (int) (class_3532.method_15363(hot, 0F, 1.5F) * 1000F);
                int ti = (int) temp;

                vs(buf, mat, rx - ax * h - bx * hw, ry - ay * h - by * hw, rz - az * h - bz * hw, u0, v1, ri, gi, bi, ai, hi, ti);
                vs(buf, mat, rx + ax * h - bx * hw, ry + ay * h - by * hw, rz + az * h - bz * hw, u1, v1, ri, gi, bi, ai, hi, ti);
                vs(buf, mat, rx + ax * h + bx * hw, ry + ay * h + by * hw, rz + az * h + bz * hw, u1, v0, ri, gi, bi, ai, hi, ti);
                vs(buf, mat, rx - ax * h + bx * hw, ry - ay * h + by * hw, rz - az * h + bz * hw, u0, v0, ri, gi, bi, ai, hi, ti);
            }

            drawn++;
        }

        // The buffer is still finished when nothing was drawn, so it is not left open.
        if (drawn == 0) {
            buf.method_1326().method_43585();

            return;
        }

        if (fallback) {
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, FLAT);
        } else {
            class_5944 s = SHADER;

            RenderSystem.setShader(() -> s);

            RenderSystem.setShaderTexture(0, ATLAS);
            RenderSystem.setShaderTexture(1, JogoDraw.RAMP);
        }

        class_5944 prog = RenderSystem.getShader();

        if (prog != null) {
            prog.method_34586();
            prog.method_34585();
        }

        RenderSystem.enableBlend();

        // ONE for the source factor matches the premultiplied colours written above.
        RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);

        RenderSystem.enableDepthTest();
        // Depth testing stays on so terrain hides particles, but depth writes are off so
        // overlapping translucent quads do not cut into one another.
        RenderSystem.depthMask(false);

        // Culling is off because mirrored UVs and turned tongue quads can present either face to
        // the camera.
        RenderSystem.disableCull();

        class_286.method_43433(buf.method_1326());

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);

        JogoLight.restoreBlendState();

        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Writes a vertex in the shader format's order: position, colour, UV, then the heat and
     * temperature pair.
     */
    private static void vs(class_287 buf, Matrix4f mat, float x, float y, float z, float u, float v, int r, int g, int b, int a, int h, int T) {
        buf.method_22918(mat, x, y, z).method_1336(r, g, b, a).method_22913(u, v).method_22921(h, T).method_1344();
    }

    /**
     * Writes a vertex in the fallback format's order: position, UV, colour.
     */
    private static void vf(class_287 buf, Matrix4f mat, float x, float y, float z, float u, float v, int r, int g, int b, int a) {
        buf.method_22918(mat, x, y, z).method_22913(u, v).method_1336(r, g, b, a).method_1344();
    }

    /**
     * Hermite smoothstep: 0 at or below e0, 1 at or above e1, and 3t² − 2t³ in between; e0 and e1
     * must differ.
     */
    static float smooth(float e0, float e1, float x) {
        float t = class_3532.method_15363((x - e0) / (e1 - e0), 0F, 1F);

        return t * t * (3F - 2F * t);
    }

    static void prepare() {
        class_310 mc = class_310.method_1551();

        // Both textures get the same filtering flags; any texture that throws is skipped so that
        // the other one is still set.
        for (class_2960 id : new class_2960[]{ATLAS, FLAT}) {
            try {
                mc.method_1531().method_4619(id).method_4527(true, false);
            } catch (RuntimeException ignored) {
                // textures that cannot be configured are skipped
            }
        }
    }
}
