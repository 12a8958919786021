/*
 * Simulates and draws client-side magma debris chunks, kept as parallel static arrays whose slots
 * 0..n-1 are live. spawn and burst fill the next free slot, and tick advances each live chunk
 * through gravity, drag, landing, bounce, rest and re-fall. kill keeps the live range packed by
 * moving the last chunk into the freed slot. tick saves each chunk's previous position and angle
 * before moving it, so render can interpolate between the two using the frame fraction td. tick
 * and render share the same arrays, and tick discards every chunk when the client world is null.
 */
package net.quatero.technique.jogo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;

// Jogo gravel (client). Tumbling magma chunks kept in parallel arrays: gravity, drag, ground snap,
// bounce and settle, walk-off re-fall, rendered as flattened cubes.
@Environment(EnvType.CLIENT)
public final class Debris {
    private Debris() {}
    /**
     * Fixed array size; spawn refuses new chunks once n reaches cap(), so cap() is the effective
     * live limit.
     */
    static final int MAX = 48;
    static int n;  // live count
    /**
     * The O-prefixed arrays hold the previous tick's values, which render blends with the current
     * ones.
     */
    static final float[] X = new float[MAX], Y = new float[MAX], Z = new float[MAX];
    static final float[] OX = new float[MAX], OY = new float[MAX], OZ = new float[MAX];
    static final float[] VX = new float[MAX], VY = new float[MAX], VZ = new float[MAX];
    static final float[] S = new float[MAX], AGE = new float[MAX], LIFE = new float[MAX];
    static final float[] ANG = new float[MAX], OANG = new float[MAX], SPIN = new float[MAX];
    static final float[] AX = new float[MAX], AY = new float[MAX], AZ = new float[MAX];
    static final float[] HOT = new float[MAX];
    static final boolean[] REST = new boolean[MAX];
    static final int[] SEED = new int[MAX];
    /**
     * Running totals of chunks launched and chunks that came to rest; nothing here resets them.
     */
    public static int spawned;
    public static int settled;

    public static int cap() { return Pyro.q(MAX, 24, 10); }

    static void clear() { n = 0; }

    /** Launch one gravel chunk; {@code hot} sets how glowing it starts before cooling with age. */
    public static void spawn(net.minecraft.class_243 pos, net.minecraft.class_243 vel, float size, int life, float hot) {
        if (n >= cap()) return;
        int i = n++;
        // Old and current positions start equal so the first rendered frame does not streak from
        // elsewhere.
        X[i] = OX[i] = (float) pos.field_1352;
        Y[i] = OY[i] = (float) pos.field_1351;
        Z[i] = OZ[i] = (float) pos.field_1350;
        VX[i] = (float) vel.field_1352;
        VY[i] = (float) vel.field_1351;
        VZ[i] = (float) vel.field_1350;
        S[i] = size;
        AGE[i] = 0;
        LIFE[i] = life;
        HOT[i] = hot;
        var v = new org.joml.Vector3f(Pyro.f() - 0.5f, Pyro.f() - 0.5f, Pyro.f() - 0.5f);
        // A near-zero random vector cannot be normalized reliably, so it falls back to straight up
        // as the spin axis.
        if (v.lengthSquared() < 1.0e-4f) v.set(0, 1, 0);
        v.normalize();
        AX[i] = v.x;
        AY[i] = v.y;
        AZ[i] = v.z;
        ANG[i] = OANG[i] = Pyro.f() * 6.28f;
        // Spin magnitude lies between 0.15 and 0.5 radians per tick, and the next line gives it a
        // random sign.
        float spin = 0.15f + Pyro.f() * 0.35f;
        SPIN[i] = (Pyro.f() < 0.5f ? -1 : 1) * spin;
        REST[i] = false;
        // The seed staggers periodic work across chunks and offsets each chunk's texture patch.
        SEED[i] = Pyro.R.method_43048(997);
        spawned++;
    }

    /** Burst of chunks from a point. */
    public static void burst(net.minecraft.class_243 center, int count,
                             double speed, float s0, float s1, double up, int life) {
        for (int i = 0; i < count; i++) {
            var dir = Pyro.dir();
            // The vertical part is forced upward as |dy| * 0.6 plus up, so chunks never launch
            // downward when up is not negative.
            var vel = new net.minecraft.class_243(dir.field_1352,
                    Math.abs(dir.field_1351) * 0.6 + up, dir.field_1350)
                    .method_1029()
                    .method_1021(speed * (0.55 + Pyro.f() * 0.6));
            // Starts slightly out from the centre along dir. Life is jittered with a bound of life
            // / 3 + 1; for life 30 the bound is 11.
            spawn(center.method_1019(dir.method_1021(0.3)), vel,
                    s0 + (s1 - s0) * Pyro.f(), life + Pyro.R.method_43048(life / 3 + 1), 1f);
        }
    }

    // ── AUDIT HELPERS (only called when the ground-snap audit is on) ──────────
    /** Marks a resting chunk's footprint for the ground-snap audit. */
    private static void markRest(int i) {
        var w = net.minecraft.class_310.method_1551().field_1687;
        if (w == null) return;
        // Sample the centre and four corners; pick the sample whose ground is nearest the feet.
        float r = S[i] * 0.5f;
        double feet = Y[i] - r;
        double bx = X[i], bz = Z[i], by = Double.NaN;
        for (int k = 0; k < 5; k++) {
            double sx = X[i] + (k == 0 ? 0 : ((k % 2 == 0 ? 1 : -1) * r * 0.9));
            double sz = Z[i] + (k == 0 ? 0 : ((k < 3 ? 1 : -1) * r * 0.9));
            double sy = GroundSnap.y(w, sx, feet, sz, 0.6,
                    GroundSnap.Fluid.IGNORE);
            if (!Double.isNaN(sy) && (Double.isNaN(by) || Math.abs(sy - feet) < Math.abs(by - feet))) {
                by = sy; bx = sx; bz = sz;
            }
        }
        GroundSnap.Audit.mark("jogo.debris", bx, feet, bz);
    }

    /** One step for all live chunks. */
    static void tick() {
        var w = net.minecraft.class_310.method_1551().field_1687;
        if (w == null) { n = 0; return; }
        // Gravity is subtracted from the vertical velocity each tick before drag scales all three
        // axes by 0.985.
        final float G = 0.045f, VDRAG = 0.985f;
        final boolean smoke = PostFx.quality() >= 1;
        for (int i = 0; i < n; ) {
            // After kill, the last chunk now occupies slot i, so the loop continues without
            // incrementing i to process it.
            if ((AGE[i] += 1) >= LIFE[i]) { kill(i); continue; }
            OX[i] = X[i];
            OY[i] = Y[i];
            OZ[i] = Z[i];
            OANG[i] = ANG[i];
            // Support is re-checked only every sixth tick, offset by the seed so resting chunks do
            // not all query on the same tick.
            if (REST[i] && ((int) AGE[i] + SEED[i]) % 6 == 0) {
                float r = S[i] * 0.5f;
                double snap = GroundSnap.y(w, X[i], Y[i] - r, Z[i],
                        0.3, GroundSnap.Fluid.IGNORE);
                // Counts as supported when the snapped floor lies no more than 0.05 below the
                // chunk's bottom; otherwise it falls back to the block directly under the feet.
                boolean supported = !Double.isNaN(snap) && snap >= Y[i] - r - 0.05;
                if (!supported) {
                    float sup = ground(w, X[i], Y[i] - r - 0.02f, Z[i]);
                    supported = !Float.isNaN(sup) && sup >= Y[i] - r - 0.05f;
                }
                // A small downward velocity restarts the fall on the next tick's physics.
                if (!supported) { REST[i] = false; VY[i] = -0.05f; }  // walked off — re-fall
            }
            // Resting chunks skip motion and particles. Their old and new values were already made
            // equal above, so they render still.
            if (REST[i]) { i++; continue; }  // resting (support re-checked above)
            VY[i] -= G;
            VX[i] *= VDRAG;
            VY[i] *= VDRAG;
            VZ[i] *= VDRAG;
            float nx = X[i] + VX[i], ny = Y[i] + VY[i], nz = Z[i] + VZ[i];
            float r = S[i] * 0.5f;
            // ground() samples only the end point, so a fast drop could pass over a thin floor
            // lying between the old and new feet.
            float gy = ground(w, nx, ny - r, nz);
            // swept ground snap over this step's drop
            if (VY[i] < 0) {  // support semantics: nearest floor within one drop step
                double yOld = Y[i] - r, yNew = ny - r;
                double snap = GroundSnap.y(w, nx, yOld, nz,
                        yOld - yNew + 0.02, GroundSnap.Fluid.IGNORE);
                // Accepts the swept hit only when it lies between just below the new feet and 0.3
                // above the old feet, which stops the chunk snapping to far-off ledges.
                if (!Double.isNaN(snap) && snap <= yOld + 0.3 && snap >= yNew - 0.02) gy = (float) snap;
            }
            // Landing requires downward motion, so a chunk rising through a floor block is not
            // caught.
            if (!Float.isNaN(gy) && ny - r <= gy && VY[i] < 0) {
                ny = gy + r;
                // Restitution is 0.32: a -0.3 impact bounces at 0.096 and keeps moving, while a
                // -0.15 impact gives 0.048, which is below 0.06, so the chunk rests.
                VY[i] = -VY[i] * 0.32f;
                VX[i] *= 0.55f;
                VZ[i] *= 0.55f;
                SPIN[i] *= 0.5f;
                if (Math.abs(VY[i]) < 0.06f) { REST[i] = true; VX[i] = VY[i] = VZ[i] = 0; settled++; }
                if (HOT[i] > 0.3f) {
                    // contact ember on bounce while still hot
                    QuateroParticle.spawnBudget("jogo_ember", new net.minecraft.class_243(nx, ny, nz),
                        new net.minecraft.class_243(Pyro.g() * 0.05, 0.12, Pyro.g() * 0.05), 10)
                        .glow().size(0.12f, 0.03f)
                        .color(0xFFD678, 0xF06018)
                        .stretch(1.6f).gravity(0.02f);
                }
            }
            X[i] = nx;
            Y[i] = ny;
            Z[i] = nz;
            ANG[i] += SPIN[i];
            float life = AGE[i] / LIFE[i];
            // thermal smudge rising off hot chunks (quality tier 1+)
            if (smoke && ((int) AGE[i] + SEED[i]) % 3 == 0 && life < 0.5f) {
                Pyro.smoke(new net.minecraft.class_243(X[i], Y[i], Z[i]),
                                new net.minecraft.class_243(0, 0.02, 0), 26 + SEED[i] % 10)
                        .size(S[i] * 0.9f, S[i] * 2.6f)
                        .heat(0.6f * HOT[i] * (1f - life)).alpha(0.55f).albedo(0x3A3230)
                        .buoy(0.003f).drag(0.90f).emit();
            }
            // ember trail while fresh and hot
            if (((int) AGE[i] + SEED[i]) % 2 == 0 && life < 0.35f && HOT[i] > 0.3f) {
                // The trail is emitted every second tick during the first 35% of life; its
                // velocity opposes the motion at one fifth of the speed.
                QuateroParticle.spawnBudget("jogo_ember", new net.minecraft.class_243(X[i], Y[i], Z[i]),
                    new net.minecraft.class_243(-VX[i] * 0.2, -VY[i] * 0.2, -VZ[i] * 0.2), 8)
                    .glow().size(0.1f, 0.03f)
                    .color(0xFFD678, 0xF06018)
                    .stretch(2.0f);
            }
            i++;
        }
    }

    /**
     * Returns NaN for an empty block state or an empty collision shape. Otherwise it returns the
     * block's y plus the shape's extent along the given axis, used as the floor height.
     */
    private static float ground(net.minecraft.class_638 w, float x, float y, float z) {
        var bp = net.minecraft.class_2338.method_49637(x, y, z);
        var st = w.method_8320(bp);
        if (st.method_26215()) return Float.NaN;
        var sh = st.method_26202(w, bp, net.minecraft.class_3726.method_16194());
        if (sh.method_1110()) return Float.NaN;
        return (float) (bp.method_10264() + sh.method_1105(net.minecraft.class_2350.class_2351.field_11052));
    }

    /**
     * Swap-remove: the last live chunk's fields are copied into slot i, so chunk order is not
     * preserved.
     */
    private static void kill(int i) {
        n--;
        if (i == n) return;
        X[i] = X[n];
        Y[i] = Y[n];
        Z[i] = Z[n];
        OX[i] = OX[n];
        OY[i] = OY[n];
        OZ[i] = OZ[n];
        VX[i] = VX[n];
        VY[i] = VY[n];
        VZ[i] = VZ[n];
        S[i] = S[n];
        AGE[i] = AGE[n];
        LIFE[i] = LIFE[n];
        ANG[i] = ANG[n];
        OANG[i] = OANG[n];
        SPIN[i] = SPIN[n];
        AX[i] = AX[n];
        AY[i] = AY[n];
        AZ[i] = AZ[n];
        HOT[i] = HOT[n];
        REST[i] = REST[n];
        SEED[i] = SEED[n];
    }

    /** Draws the chunks as cubes — UVs offset by seed so rubble reads varied. */
    static void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam, float td) {
        if (n == 0) return;
        var c = cam.method_19326();
        var buf = JogoDraw.beginMagma(16f, 0f, 0f, true);
        var m = ms.method_23760().method_23761();
        var q = new org.joml.Quaternionf();
        var cc = new org.joml.Vector3f[8];
        for (int k = 0; k < 8; k++) {
            cc[k] = new org.joml.Vector3f();
        }
        for (int i = 0; i < n; i++) {
            // Life fraction p includes the partial tick td and is clamped to [0, 1].
            float p = net.minecraft.class_3532.method_15363((AGE[i] + td) / LIFE[i], 0, 1);
            // cooling: rises with age and with lower starting heat
            float hot = net.minecraft.class_3532.method_15363(
                    0.08f + (1f - HOT[i]) * 0.5f + p * 1.4f, 0f, 0.97f);
            // Past 85% of life the size shrinks linearly to zero; at p 0.9 it is two thirds of S.
            float s = S[i] * (p > 0.85f ? (1f - p) / 0.15f : 1f);  // quick burn-out
            if (s < 0.01f) continue;
            float x = (float) (net.minecraft.class_3532.method_16439(td, OX[i], X[i]) - c.field_1352);
            float y = (float) (net.minecraft.class_3532.method_16439(td, OY[i], Y[i]) - c.field_1351);
            float z = (float) (net.minecraft.class_3532.method_16439(td, OZ[i], Z[i]) - c.field_1350);
            float a = net.minecraft.class_3532.method_16439(td, OANG[i], ANG[i]);
            q.identity().rotateAxis(a, AX[i], AY[i], AZ[i]);
            float h = s * 0.5f;
            // flattened slab: z-half compressed to 0.8 for a tumbling-slab silhouette.
            for (int k = 0; k < 8; k++) {
                // Bit 0 of k picks x, bit 1 picks y and bit 2 picks z, so the corners are ±h with
                // z scaled by 0.8, then rotated and moved relative to the camera.
                cc[k].set(((k & 1) == 0 ? -h : h), ((k & 2) == 0 ? -h : h), ((k & 4) == 0 ? -h * 0.8f : h * 0.8f))
                        .rotate(q).add(x, y, z);
            }
            int col = JogoDraw.magma(hot, 0.85f, hot < 0.3f ? 0.3f : 0f, 1f);

            // audit: mark resting chunks against the collision world
            if (REST[i] && GroundSnap.Audit.on) markRest(i);
            // 6 faces, per-seed offset UV patches
            float u0 = SEED[i] * 0.37f, v0 = SEED[i] * 0.61f;
            // The six quads are -z, +z, -y, +y, -x and +x, named by the corner bit each one holds
            // fixed.
            face(buf, m, cc[0], cc[1], cc[3], cc[2], u0, v0, s, col);
            face(buf, m, cc[4], cc[6], cc[7], cc[5], u0 + 3, v0, s, col);
            face(buf, m, cc[0], cc[4], cc[5], cc[1], u0, v0 + 3, s, col);
            face(buf, m, cc[2], cc[3], cc[7], cc[6], u0 + 5, v0 + 1, s, col);
            face(buf, m, cc[0], cc[2], cc[6], cc[4], u0 + 1, v0 + 5, s, col);
            face(buf, m, cc[1], cc[5], cc[7], cc[3], u0 + 7, v0 + 2, s, col);
        }
        JogoDraw.endMagma();
    }

    private static void face(net.minecraft.class_287 b, org.joml.Matrix4f m,
                             org.joml.Vector3f a, org.joml.Vector3f bb, org.joml.Vector3f c, org.joml.Vector3f d,
                             float fu, float fv, float s, int rgb) {
        // The packed 0xRRGGBB colour is split into channels, and every vertex is written fully
        // opaque.
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, bl = rgb & 0xFF;
        // UVs run round an s-by-s square starting at (fu, fv), so bigger chunks sample a larger
        // texture patch.
        b.method_22918(m, a.x, a.y, a.z).method_22913(fu, fv).method_1336(r, g, bl, 255).method_1344();
        b.method_22918(m, bb.x, bb.y, bb.z).method_22913(fu + s, fv).method_1336(r, g, bl, 255).method_1344();
        b.method_22918(m, c.x, c.y, c.z).method_22913(fu + s, fv + s).method_1336(r, g, bl, 255).method_1344();
        b.method_22918(m, d.x, d.y, d.z).method_22913(fu, fv + s).method_1336(r, g, bl, 255).method_1344();
    }
}
