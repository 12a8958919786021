package net.quatero.survival.tool.client;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.minecraft.class_1921;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared vertex emitter + shading math for tool effects.
 *
 * <p>Quads are DEFERRED: every quad is pushed into one of three float buffers —
 * {@link #TRANS} (standard alpha blend), {@link #ADD} (additive: color is
 * premultiplied by alpha, so overlaps brighten), {@link #SOLID} (opaque) —
 * with positions stored relative to the render camera, and written out once
 * per frame by {@link #flush}.</p>
 *
 * <p>Every vertex's alpha is faded by its true distance to the camera
 * (see {@link #near}). Per-vertex shading blends a facing term and a rim term
 * (see {@link #shade}) to pick between an inner and a rim colour.</p>
 */
@Environment(EnvType.CLIENT)
public final class ToolVfx {
    private ToolVfx() {
    } // everything here is static; no instances

    /** Buffer indices: translucent, additive, opaque. */
    public static final int TRANS = 0;
    public static final int ADD = 1;
    public static final int SOLID = 2;

    /** Stride in floats per vertex. */
    private static final int S = 11;
    /** Starting capacity in floats of the translucent and additive buffers (grows on demand). */
    private static final int INIT = S * 4 * 4096;
    /** Per-buffer hard ceiling in floats — beyond it quads are DROPPED, never
     *  allocated. */
    private static final int CAP = S * 1_048_576;

    private static final float[][] BUF = {
            new float[INIT], new float[INIT], new float[S * 4 * 1024]};
    private static final int[] N = new int[3];

    /** Render-camera position of the current frame (relative origin). */
    static double cx, cy, cz;
    static int frameQuads;
    /** Running totals (lifetime / worst single frame). */
    static int peakQuads;
    static long totalQuads;

    /** Kill switch: while set, no quads are queued. */
    static boolean hidden;

    /** Start a frame: latch the camera and reset all three buffers. */
    static void begin(class_243 cam) {
        // Must run before any quads of the frame, since put() subtracts these values.
        cx = cam.field_1352;
        cy = cam.field_1351;
        cz = cam.field_1350;
        N[0] = N[1] = N[2] = 0;
        frameQuads = 0;
    }

    /** The post-fx quality level (see PostFx). */
    public static int q() {
        return PostFx.quality();
    }

    /** Append one vertex to channel {@code L} — stored camera-relative,
     *  doubles narrowed to floats; packing happens at flush. Silently drops
     *  the vertex at the hard ceil. */
    private static void put(int L, double wx, double wy, double wz,
                            float r, float g, float b, float a, float nx, float ny, float nz, float wgt) {
        float[] b2 = BUF[L];
        int i = N[L];
        // Drops only ever happen on whole-quad boundaries. Every starting size and CAP is a
        // multiple of 4*S, and quad() always pushes exactly four vertices. INIT doubles six times
        // to reach exactly CAP; the opaque buffer doubles eight times.
        if (i + S > b2.length) {
            // A buffer at its ceiling drops every further vertex until emit() resets its count at
            // flush. Its grown capacity is kept across frames.
            if (b2.length >= CAP) return; // hard ceil: drop, never allocate
            b2 = Arrays.copyOf(b2, b2.length * 2);
            BUF[L] = b2;
        }
        // Subtracting the camera before narrowing to float keeps precision far from the world
        // origin. The matrix passed to flush() must therefore be camera-relative.
        b2[i] = (float) (wx - cx);
        b2[i + 1] = (float) (wy - cy);
        b2[i + 2] = (float) (wz - cz);
        b2[i + 3] = r;
        b2[i + 4] = g;
        b2[i + 5] = b;
        b2[i + 6] = a;
        b2[i + 7] = nx;
        b2[i + 8] = ny;
        b2[i + 9] = nz;
        b2[i + 10] = wgt;
        N[L] = i + S;
    }

    /**
     * Distance fade: a quad's true camera distance ramps 0.35→1.1 blocks so
     * near-plane / inside-the-mass quads dim out instead of smearing across the
     * screen before clipping; past 1.1 it stays at 1.
     */
    static float near(double x, double y, double z) {
        double dx = x - cx, dy = y - cy, dz = z - cz;
        // Example: distance 0.35 gives 0, 0.725 gives 0.5, and 1.1 or more gives 1.
        return (float) class_3532.method_15350((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.35) / 0.75, 0.0, 1.0);
    }

    /**
     * Emit one quad: winding flipped when it disagrees with the summed vertex
     * normals, per-vertex color {@code cols[i]} with per-vertex alpha
     * {@code a[i]}. Positions are flat absolute doubles
     * {@code [a0x,a0y,a0z,a1x,...]}; {@code nrm} parallel flat floats.
     */
    static void quad(int L, double[] p, float[] nrm,
                     int[] cols, float[] a, float wgt) {
        if (hidden) return;
        double e1x = p[3] - p[0], e1y = p[4] - p[1], e1z = p[5] - p[2];
        double e2x = p[6] - p[0], e2y = p[7] - p[1], e2z = p[8] - p[2];
        // Sign of (e1 x e2) dotted with the summed vertex normals. Negative means the geometric
        // winding of the first three corners points away from the normals. The fourth corner is
        // ignored, so degenerate quads from tri() still test correctly.
        boolean flip = (e1y * e2z - e1z * e2y) * (nrm[0] + nrm[3] + nrm[6] + nrm[9])
                + (e1z * e2x - e1x * e2z) * (nrm[1] + nrm[4] + nrm[7] + nrm[10])
                + (e1x * e2y - e1y * e2x) * (nrm[2] + nrm[5] + nrm[8] + nrm[11]) < 0;
        for (int k = 0; k < 4; k++) {
            // Flipping walks the corners 3,2,1,0, so each corner's colour, alpha and normal move
            // with its position.
            int idx = flip ? 3 - k : k;
            int c = cols[idx];
            float av = class_3532.method_15363(a[idx], 0.0F, 1.0F) * near(p[idx * 3], p[idx * 3 + 1], p[idx * 3 + 2]);
            float cr = ((c >> 16) & 255) / 255f, cg = ((c >> 8) & 255) / 255f,
                    cb = (c & 255) / 255f;
            if (L == ADD) {
                // additive: premultiply the color by alpha and keep alpha at 1,
                // so fading dims toward black
                cr *= av;
                cg *= av;
                cb *= av;
                av = 1f;
            } else if (L == SOLID) {
                av = 1f;
            }
            put(L, p[idx * 3], p[idx * 3 + 1], p[idx * 3 + 2], cr, cg, cb, av,
                    nrm[idx * 3], nrm[idx * 3 + 1], nrm[idx * 3 + 2], wgt);
        }
        // Counted even when put() dropped the vertices at the ceiling, so the totals measure
        // requested quads, not stored ones.
        frameQuads++;
    }

    private static final double[] QP = new double[12];
    private static final float[] QN = new float[12];
    private static final float[] QA = new float[4];
    /**
     * These scratch arrays are shared by every flat() call and overwritten each time; quad()
     * consumes them before flat() returns.
     */
    private static final int[] QC = new int[4];

    /** Fullbright packed light. */
    public static final int FULL = 0x00F000F0;

    /** Single flat-colored, flat-shaded quad. */
    public static void flat(int L, class_243 p0, class_243 p1, class_243 p2, class_243 p3,
                            class_243 n, int color, float a, float wgt) {
        set(QP, 0, p0);
        set(QP, 3, p1);
        set(QP, 6, p2);
        set(QP, 9, p3);
        for (int i = 0; i < 4; i++) {
            QN[i * 3] = (float) n.field_1352;
            QN[i * 3 + 1] = (float) n.field_1351;
            QN[i * 3 + 2] = (float) n.field_1350;
            QC[i] = color;
            QA[i] = a;
        }
        quad(L, QP, QN, QC, QA, wgt);
    }

    private static void set(double[] p, int i, class_243 v) {
        p[i] = v.field_1352;
        p[i + 1] = v.field_1351;
        p[i + 2] = v.field_1350;
    }

    // ============================== Flush ===================================

    /**
     * Write every buffer's vertices into its render layer (opaque, then
     * translucent, then additive) and reset the buffers.
     */
    public static void flush(class_4597 vcp, Matrix4f m, Matrix3f nm) {
        totalQuads += frameQuads;
        peakQuads = Math.max(peakQuads, frameQuads);
        if (N[SOLID] > 0)
            emit(vcp.getBuffer(class_1921.method_23578(Draw.WHITE)), SOLID, m, nm);
        if (N[TRANS] > 0)
            emit(vcp.getBuffer(class_1921.method_42600(Draw.WHITE)), TRANS, m, nm);
        if (N[ADD] > 0)
            emit(vcp.getBuffer(class_1921.method_23026(Draw.WHITE)), ADD, m, nm);
    }

    private static void emit(class_4588 vc, int L, Matrix4f m, Matrix3f nm) {
        float[] b = BUF[L];
        int n = N[L];
        for (int i = 0; i < n; i += S) {
            // The per-vertex weight slot comes back as the packed light value, after a round trip
            // through float. Floats hold integers exactly up to 2^24 (16777216), so FULL
            // (0x00F000F0 = 15728880) survives unchanged.
            int packed = (int) b[i + 10];
            vc.method_22918(m, b[i], b[i + 1], b[i + 2])
                    .method_22915(b[i + 3], b[i + 4], b[i + 5], b[i + 6])
                    .method_22913(0.5f, 0.5f).method_22922(class_4608.field_21444)
                    .method_22916(packed)
                    .method_23763(nm, b[i + 7], b[i + 8], b[i + 9]).method_1344();
        }
        // Clearing here lets the buffer refill next frame even if begin() is skipped.
        N[L] = 0;
    }

    // ============================== Shading =================================

    /** Brighter of sky light (dimmed by the world's ambient darkness) and block light at a point (floor .22). */
    public static float lightAt(class_243 at) {
        class_310 mc = class_310.method_1551();
        // Without a world, full brightness is assumed.
        if (mc.field_1687 == null) return 1f;
        class_2338 bp = class_2338.method_49638(at);
        float sky = mc.field_1687.method_8314(class_1944.field_9284, bp)
                / 15f * (1f - mc.field_1687.method_8594() / 11f);
        float blk = mc.field_1687.method_8314(class_1944.field_9282, bp) / 15f;
        // Example: sky 15 at darkness 0 gives 1.0; no light at all gives the 0.22 floor.
        return 0.22f + 0.78f * Math.max(sky, blk);
    }

    /** Packed world light at a point. */
    public static int packedLight(class_243 at) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return FULL;
        return class_761.method_23794(mc.field_1687, class_2338.method_49638(at));
    }

    /** Scale a 0xRRGGBB color by a brightness factor (clamped). */
    public static int mul(int c, float k) {
        // Channels are scaled and clamped separately, and any alpha byte is dropped. Example:
        // 0x804020 * 2 gives 0xFF8040.
        return (int) class_3532.method_15363(((c >> 16) & 255) * k, 0.0F, 255.0F) << 16
                | (int) class_3532.method_15363(((c >> 8) & 255) * k, 0.0F, 255.0F) << 8
                | (int) class_3532.method_15363((c & 255) * k, 0.0F, 255.0F);
    }

    /** Linear blend from color {@code aC} to {@code bC} by {@code t} in [0,1]. */
    public static int lerp(int aC, int bC, float t) {
        t = class_3532.method_15363(t, 0.0F, 1.0F);
        // Each channel is truncated toward zero, and any alpha byte is dropped.
        return (int) (((aC >> 16) & 255) + (((bC >> 16) & 255) - ((aC >> 16) & 255)) * t) << 16
                | (int) (((aC >> 8) & 255) + (((bC >> 8) & 255) - ((aC >> 8) & 255)) * t) << 8
                | (int) ((aC & 255) + ((bC & 255) - (aC & 255)) * t);
    }

    /**
     * Cheap sum-of-sines pseudo-noise in [-1,1].
     */
    static double noise(double a, double b, double c) {
        // 1.95 is the sum of the three term amplitudes (1 + 0.6 + 0.35), which bounds the result
        // to [-1,1].
        return (Math.sin(a * 1.7 + b * 0.6) * Math.cos(c * 1.3 - a * 0.4)
                + Math.sin(b * 2.3 + c * 1.1 + 1.7) * 0.6
                + Math.sin(a * 3.1 - c * 2.7 + b * 0.9) * 0.35) / 1.95;
    }

    /**
     * The two-tone brightness of a surface point: {@code rim} blends between
     * an edge-on term (1 - facing)^pow and a facing term facing^pow, where
     * facing is |cos| of the angle between the view ray and the normal.
     */
    static float shade(double px, double py, double pz, double nx, double ny, double nz, float pow, float rim) {
        double vx = px - cx, vy = py - cy, vz = pz - cz;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A point at the camera has no view direction, so it gets full brightness.
        if (vl < 1e-6) return 1;
        float facing = (float) Math.abs((vx * nx + vy * ny + vz * nz) / vl);
        // Example: pow 2, rim 1, facing 0.5 gives 0.25; rim 0 with facing 1 gives 1. The normal is
        // assumed to be unit length.
        return rim * (float) Math.pow(1f - facing, pow) + (1f - rim) * (float) Math.pow(facing, pow);
    }

    /**
     * An animated ellipsoid cap: the unit sphere from latitude asin(latFrom)
     * up to the pole, scaled per axis through basis (ax,ay,az), with a noise
     * field (amplitude {@code nAmp}, frequency {@code nFreq}, scrolling with
     * {@code t}) bulging/denting every point along its direction. Normals are
     * those of the undisplaced ellipsoid.
     */
    public static void ellipsoid(int L, class_243 c, class_243 ax, class_243 ay, class_243 az,
                                 double rx, double ry, double rz, double latFrom, int lat, int lon,
                                 int cIn, int cRim, float a, float pow, float rim, double nAmp,
                                 double nFreq, double t, float wgt) {
        // A lat or lon of 0 produces no quads, because the quad loops below never run.
        if (a <= 0.003f || hidden) return;
        // These locals shadow the static vertex-count array N, so inside this method N holds
        // per-vertex normals, not buffer fill levels.
        double[][] P = new double[(lat + 1) * (lon + 1)][];
        float[][] N = new float[(lat + 1) * (lon + 1)][];
        for (int i = 0; i <= lat; i++) {
            // latFrom must lie in [-1,1] or asin yields NaN. A value of 0 starts at the equator (a
            // hemisphere); -1 gives the whole sphere.
            double lat0 = Math.asin(latFrom);
            double lat1 = Math.PI / 2;
            double elev = lat0 + (lat1 - lat0) * i / lat;
            double ce = Math.cos(elev), se = Math.sin(elev);
            // j == lon repeats j == 0 so the seam closes without wraparound indexing. At i == lat
            // every vertex sits on the pole, so the top row of quads collapses to triangles.
            for (int j = 0; j <= lon; j++) {
                double azm = 2 * Math.PI * j / lon;
                double ca = Math.cos(azm), sa = Math.sin(azm);
                // unit direction, displaced by the noise field
                double ux = ce * ca, uy = se, uz = ce * sa;
                double disp = 1 + (nAmp > 0 ? nAmp * noise(ux * nFreq + t,
                        uy * nFreq - t * 0.7, uz * nFreq + t * 0.4) : 0);
                double ox = ux * rx * disp, oy = uy * ry * disp, oz = uz * rz * disp;
                double px = c.field_1352 + ax.field_1352 * ox + ay.field_1352 * oy + az.field_1352 * oz;
                double py = c.field_1351 + ax.field_1351 * ox + ay.field_1351 * oy + az.field_1351 * oz;
                double pz = c.field_1350 + ax.field_1350 * ox + ay.field_1350 * oy + az.field_1350 * oz;
                // smooth normal: gradient of the implicit ellipsoid transformed
                // by the axes (disp omitted — the smooth base normal)
                double gx = ux / Math.max(1e-4, rx), gy = uy / Math.max(1e-4, ry), gz = uz / Math.max(1e-4, rz);
                double nnx = ax.field_1352 * gx + ay.field_1352 * gy + az.field_1352 * gz;
                double nny = ax.field_1351 * gx + ay.field_1351 * gy + az.field_1351 * gz;
                double nnz = ax.field_1350 * gx + ay.field_1350 * gy + az.field_1350 * gz;
                double nl = Math.sqrt(nnx * nnx + nny * nny + nnz * nnz);
                P[i * (lon + 1) + j] = new double[]{px, py, pz};
                N[i * (lon + 1) + j] = new float[]{(float) (nnx / nl), (float) (nny / nl), (float) (nnz / nl)};
            }
        }
        double[] qp = new double[12];
        float[] qn = new float[12], qa = new float[4];
        int[] col = new int[4];
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int[] v = {i * (lon + 1) + j, i * (lon + 1) + j + 1,
                        (i + 1) * (lon + 1) + j + 1, (i + 1) * (lon + 1) + j};
                for (int k = 0; k < 4; k++) {
                    double[] pp = P[v[k]];
                    float[] nn = N[v[k]];
                    qp[k * 3] = pp[0];
                    qp[k * 3 + 1] = pp[1];
                    qp[k * 3 + 2] = pp[2];
                    qn[k * 3] = nn[0];
                    qn[k * 3 + 1] = nn[1];
                    qn[k * 3 + 2] = nn[2];
                    float f = shade(pp[0], pp[1], pp[2], nn[0], nn[1], nn[2], pow, rim);
                    // With a rim-dominant mix, bright edges take the rim colour. Otherwise the
                    // facing term is inverted, so the strongly facing centre stays at cIn.
                    col[k] = ToolVfx.lerp(cIn, cRim, rim > 0.5f ? f : 1 - f);
                    qa[k] = a * f;
                }
                quad(L, qp, qn, col, qa, wgt);
            }
        }
    }

    /** Ellipsoid with the default noise frequency 1.6. */
    public static void ellipsoid(int L, class_243 c, class_243 ax, class_243 ay, class_243 az,
                                 double rx, double ry, double rz, double latFrom, int lat, int lon,
                                 int cIn, int cRim, float a, float pow, float rim, double nAmp, double t, float wgt) {
        ellipsoid(L, c, ax, ay, az, rx, ry, rz, latFrom, lat, lon, cIn, cRim, a, pow, rim, nAmp, 1.6, t, wgt);
    }

    // ============================== Tube ====================================

    /** The world-axis basis vectors. */
    public static final class_243 X = new class_243(1, 0, 0);
    public static final class_243 Y = new class_243(0, 1, 0);
    public static final class_243 Z = new class_243(0, 0, 1);

    /** An orthonormal (right, up) pair perpendicular to {@code fwd}. */
    public static class_243[] basis(class_243 fwd) {
        // When fwd is (nearly) parallel to Y the cross product vanishes, so X is used instead.
        class_243 r = fwd.method_1036(Y);
        if (r.method_1027() < 1e-6) r = fwd.method_1036(X);
        r = r.method_1029();
        class_243 u = r.method_1036(fwd).method_1029();
        return new class_243[]{r, u};
    }

    /**
     * A tube through a frame sequence: each frame is an elliptic ring of
     * {@code sides} segments, rotated by {@code twist} per frame; alpha and
     * inner/rim colours come from the frame. Fully faded quads are skipped
     * except in the opaque channel.
     */
    public static void tube(int L, int n, Frames fr, int sides, float pow, float rim, double twist, float wgt) {
        // Fewer than two frames form no segment.
        if (n < 2 || hidden) return;
        // precompute rings' sample points + normals per frame
        double[][] P = new double[n * (sides + 1)][];
        float[][] N = new float[n * (sides + 1)][];
        float[] A = new float[n * (sides + 1)];
        int[] col = new int[n];
        int[] rimCol = new int[n];
        for (int i = 0; i < n; i++) {
            double[] FR = fr.at(i);
            col[i] = (int) FR[12];
            rimCol[i] = (int) FR[13];
            // Radii are floored so the normal's division by them stays finite.
            double rxI = Math.max(1e-4, FR[9]);
            double ryI = Math.max(1e-4, FR[10]);
            for (int s = 0; s <= sides; s++) {
                // Twist accumulates per frame index, so frame i is rotated by twist * i relative
                // to frame 0.
                double ang = 2 * Math.PI * s / sides + twist * i;
                double ca = Math.cos(ang), sa = Math.sin(ang);
                double cx0 = FR[0] + (FR[3] * ca * rxI + FR[6] * sa * ryI);
                double cy0 = FR[1] + (FR[4] * ca * rxI + FR[7] * sa * ryI);
                double cz0 = FR[2] + (FR[5] * ca * rxI + FR[8] * sa * ryI);
                // outward gradient normal, ∝ cos·right/rxI + sin·up/ryI
                double nx = FR[3] * ca / rxI + FR[6] * sa / ryI;
                double ny = FR[4] * ca / rxI + FR[7] * sa / ryI;
                double nz = FR[5] * ca / rxI + FR[8] * sa / ryI;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                P[i * (sides + 1) + s] = new double[]{cx0, cy0, cz0};
                N[i * (sides + 1) + s] = new float[]{(float) (nx / nl), (float) (ny / nl), (float) (nz / nl)};
                A[i * (sides + 1) + s] = (float) FR[11];
            }
        }
        double[] qp = new double[12];
        float[] qn = new float[12], qa = new float[4];
        int[] qc = new int[4];
        for (int i = 0; i + 1 < n; i++) {
            for (int s = 0; s < sides; s++) {
                int[] v = {i * (sides + 1) + s, i * (sides + 1) + s + 1,
                        (i + 1) * (sides + 1) + s + 1, (i + 1) * (sides + 1) + s};
                boolean any = false;
                for (int k = 0; k < 4; k++) {
                    double[] pp = P[v[k]];
                    float[] nn = N[v[k]];
                    qp[k * 3] = pp[0];
                    qp[k * 3 + 1] = pp[1];
                    qp[k * 3 + 2] = pp[2];
                    qn[k * 3] = nn[0];
                    qn[k * 3 + 1] = nn[1];
                    qn[k * 3 + 2] = nn[2];
                    float f = shade(pp[0], pp[1], pp[2], nn[0], nn[1], nn[2], pow, rim);
                    // Corners 0 and 1 lie on ring i and corners 2 and 3 on ring i+1, so each takes
                    // its own frame's colours.
                    int frIdx = k < 2 ? i : i + 1;
                    qc[k] = ToolVfx.lerp(col[frIdx], rimCol[frIdx], rim > 0.5f ? f : 1 - f);
                    qa[k] = A[v[k]] * f;
                    any |= qa[k] > 0.003f;
                }
                // Opaque alpha is forced to 1 in quad(), so a near-zero shaded alpha must not hide
                // opaque segments.
                if (!any && L != SOLID) continue; // opaque quads are always drawn
                quad(L, qp, qn, qc, qa, wgt);
            }
        }
    }

    /**
     * Provider of tube ring frames: [0..2] center, [3..5] and [6..8] ring axes,
     * [9] and [10] radii along them, [11] alpha, [12] inner colour, [13] rim colour.
     */
    @Environment(EnvType.CLIENT)
    public interface Frames {
        double[] at(int i);
    }

    // ============================ Shard =====================================

    /**
     * An eight-faced shard along {@code dir}: apex at center+dir*len, tail at
     * center-dir*0.45len, around a cross of four corners rotated by
     * {@code phase}; flat-shaded, each face wound OUTWARD.
     */
    public static void shard(int L, class_243 c, class_243 dir, double len, double width,
                             double phase, int color, float a, float wgt) {
        if (a <= 0.003f) return;
        // A zero direction falls back to pointing up.
        class_243 fwd = dir.method_1027() < 1e-9 ? Y : dir.method_1029();
        class_243[] bz = basis(fwd);
        double cp = Math.cos(phase), sp = Math.sin(phase);
        // r1 and r2 are the basis rotated by phase about fwd and stay perpendicular.
        class_243 r1 = bz[0].method_1021(cp).method_1019(bz[1].method_1021(sp));
        class_243 r2 = bz[1].method_1021(cp).method_1020(bz[0].method_1021(sp));
        class_243 tip = c.method_1019(fwd.method_1021(len));
        class_243 base = c.method_1020(fwd.method_1021(len * 0.45));
        // The r2 corners sit at 0.6 of the width, giving a flattened diamond cross-section.
        class_243[] corners = {
                c.method_1019(r1.method_1021(width)), c.method_1019(r2.method_1021(width * 0.6)),
                c.method_1020(r1.method_1021(width)), c.method_1020(r2.method_1021(width * 0.6))};
        for (int i = 0; i < 4; i++) {
            class_243 a1 = corners[i], b1 = corners[(i + 1) % 4];
            // Tip faces alternate alpha factors 0.75 and 1.0 so neighbouring faces read apart.
            tri(L, tip, a1, b1, c, color, a * (0.75f + 0.25f * (i % 2)), wgt);
            // Passing b1, a1 in reverse order does not affect facing. tri() points the normal away
            // from the centre, and quad() rewinds to match that normal.
            tri(L, base, b1, a1, c, mul(color, 0.7f), a * 0.85f, wgt);
        }
    }

    /**
     * A <b>box</b> flat-shaded six ways: corners ordered
     * bit0=+x,bit1=+y,bit2=+z (corner = center + rot*±half). Each face's normal
     * points OUTWARD; outside the opaque channel each face's colour is scaled
     * by a fixed per-face brightness.
     */
    public static void box(int L, class_243 c, double hx, double hy, double hz,
                           Quaternionf rot, int color, float a, float wgt) {
        class_243[] k = new class_243[8];
        for (int b = 0; b < 8; b++) {
            Vector3f v = new Vector3f(
                    (float) ((b & 1) == 0 ? -hx : hx),
                    (float) ((b & 2) == 0 ? -hy : hy),
                    (float) ((b & 4) == 0 ? -hz : hz));
            rot.transform(v);
            k[b] = c.method_1031(v.x, v.y, v.z);
        }
        // In box-local corner bits these are the -z, +z, -y, +y, -x and +x faces.
        int[][] fc = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        // Brightness is tied to local faces, so it rotates with the box rather than following
        // world light.
        float[] shade = {0.78f, 0.9f, 0.62f, 1.0f, 0.72f, 0.84f};
        for (int f = 0; f < 6; f++) {
            int[] q = fc[f];
            class_243 p0 = k[q[0]], p1 = k[q[1]], p2 = k[q[2]], p3 = k[q[3]];
            class_243 nn = (p1.method_1020(p0)).method_1036(p3.method_1020(p0));
            // The face centre is the midpoint of diagonal p0-p2. A normal pointing back toward the
            // box centre is negated.
            if (nn.method_1026(p0.method_1019(p2).method_1021(0.5).method_1020(c)) < 0) nn = nn.method_22882();
            // A zero half-extent leaves a face with no area; its normal then falls back to Y.
            flat(L, p0, p1, p2, p3, nn.method_1027() < 1e-12 ? Y : nn.method_1029(), L == SOLID ? color : mul(color, shade[f]), a, wgt);
        }
    }

    static void tri(int L, class_243 a, class_243 b, class_243 cc, class_243 center, int col, float al, float wgt) {
        class_243 n = (b.method_1020(a)).method_1036(cc.method_1020(a));
        class_243 fn = n.method_1027() < 1e-12 ? Y : n.method_1029();
        // outward check against the shard center
        if (fn.method_1026(a.method_1019(b).method_1019(cc).method_1021(1.0 / 3).method_1020(center)) < 0) fn = fn.method_22882();
        // The last corner is repeated, so the quad renders as one triangle.
        flat(L, a, b, cc, cc, fn, col, al, wgt); // degenerate quad
    }
}
