/*
 * Builds client-side tool models procedurally as lists of four-corner quads. A caller sets a local
 * frame and an along-range on a B builder, then chains primitive calls. Each primitive turns its
 * parameters into corner points through at() and dir() and passes them to quad(). quad() scales
 * positions to block units, makes normals unit length, maps UVs into the material's atlas cell,
 * records 0..1 along-values and appends a Q to the builder's out list. Every primitive reads the
 * current frame and range, so frame() and range() must come before the geometry they should shape;
 * bounds() measures a finished list.
 */
package net.quatero.survival.tool.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Procedural tool mesh builder.
 *
 * Geometry is authored in a local frame set with {@link B#frame frame}:
 * a runs along the tool, e across the edge and t out of the tool plane.
 * Every primitive (tube, disk, loft, box, path, plate, extrude, line, link)
 * ends up as quads carrying positions in block units (input / 16), unit
 * normals, atlas UVs and a 0..1 position along the {@link B#range range}.
 *
 * The material atlas is 256 px wide with 64 px cells, four per row;
 * {@link #CELL} maps each material id to its cell.
 */
@Environment(EnvType.CLIENT)
public final class ToolMesh {

    /**
     * Private, so the class only holds static tables, helpers and the nested types.
     */
    private ToolMesh() {
    }

    /**
     * Material ids are indexes into CELL, TINT and SHEEN, which all have 18 entries, one for each
     * id 0..17.
     */
    public static final int STEEL = 0;
    public static final int DARK = 1;
    public static final int BRASS = 2;
    public static final int WOOD = 3;
    public static final int WRAP = 4;
    public static final int RED = 5;
    public static final int BLACK = 6;
    public static final int ROPE = 7;
    public static final int FUR = 8;
    public static final int CLOTH = 9;
    public static final int CHAIN = 10;
    public static final int LEATHER = 11;
    public static final int PINK = 12;
    public static final int IRON = 13;
    public static final int GLOW = 14;
    public static final int BONE = 15;
    public static final int MAROON = 16;
    public static final int GUARD = 17;

    /**
     * Atlas cell per material id. MAROON (16) reuses cell 11 and GUARD (17) reuses cell 13, so
     * they share LEATHER's and IRON's image and differ only through TINT. Cell 13, for example,
     * sits at column 13 % 4 = 1 and row 13 / 4 = 3.
     */
    static final int[] CELL = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 11, 13};

    /**
     * Per-material {r,g,b} multiplier applied to the base colour.
     * Null = untinted (the map in its own colours).
     */
    static final float[][] TINT = {
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null,
            {0.86f, 0.50f, 0.62f},   /* MAROON */
            {1.12f, 1.10f, 0.95f},   /* GUARD  */
    };

    /** Per-material sheen factor, indexed by material id. */
    static final float[] SHEEN = {
            1.0f, 0.8f, 0.75f, 0.05f, 0.0f, 0.3f, 0.45f, 0.12f, 0.0f, 0.0f, 0.85f, 0.05f, 0.55f,
            0.4f, 0.0f, 0.2f, 0.05f, 0.35f,
    };

    /**
     * Scales one colour channel (ch is an index into the tint triple) and caps it at 255; ids
     * outside the table and untinted rows return base unchanged. For example, GUARD with base 240
     * on channel 0 gives round(240 * 1.12) = 269, capped to 255.
     */
    public static int tint(int mat, int base, int ch) {
        float[] t = mat < 0 || mat >= TINT.length ? null : TINT[mat];
        return t == null ? base : Math.min(255, Math.round(base * t[ch]));
    }

    /* ======================================================= data ====== */

    @Environment(EnvType.CLIENT)
    public record Q(float[] p, float[] n, float[] uv, int mat, float[] along) { }


    /**
     * Mutable builder: frame and range fields persist between calls, and every primitive appends
     * to out. The same instance can therefore hold parts built in several frames.
     */
    @Environment(EnvType.CLIENT)
    public static final class B {
        /**
         * Accumulates every quad the builder emits, in call order; nothing in B removes entries.
         */
        public final List<Q> out = new ArrayList<>();
        /**
         * Frame state read by at(), dir() and along(); these defaults hold until frame() replaces
         * them. The default axes are the x-y diagonals (1,1,0) and (1,-1,0), with t along +z.
         */
        class_243 o = class_243.field_1353;
        class_243 a = new class_243(1, 1, 0).method_1029();
        class_243 e = new class_243(1, -1, 0).method_1029();
        class_243 t = new class_243(0, 0, 1);
        /**
         * Along-range in frame units; with the default -4..16, a point projecting to 6 on a gets
         * along 0.5.
         */
        double s0 = -4, s1 = 16;
        /**
         * Sets the origin and builds a right-handed orthonormal frame: a is along normalised, e is
         * edge with its a-component removed, and t is a cross e.
         */
        public B frame(class_243 origin, class_243 along, class_243 edge) {
            o = origin;
            a = along.method_1029();
            // Removes the part of edge that lies along a, so a slanted edge still yields a
            // perpendicular e. For example, along (1,0,0) with edge (1,1,0) gives e = (0,1,0).
            class_243 ee = edge.method_1020(a.method_1021(edge.method_1026(a)));
            // An edge parallel to a leaves almost nothing after the subtraction, so perp() picks
            // some direction perpendicular to a instead.
            e = ee.method_1027() < 1.0e-9 ? perp(a) : ee.method_1029();
            t = a.method_1036(e).method_1029();
            return this;
        }

        /**
         * Sets which stretch of a along() maps onto 0..1; from equal to to is tolerated because
         * along() floors the span at 1e-6.
         */
        public B range(double from, double to) {
            s0 = from;
            s1 = to;
            return this;
        }

        /**
         * Maps local (u along a, v along e, h along t) to a point relative to the origin, still in
         * authoring units; quad() divides by 16 later.
         */
        public class_243 at(double u, double v, double h) {
            return o.method_1019(a.method_1021(u)).method_1019(e.method_1021(v)).method_1019(t.method_1021(h));
        }

        /**
         * Like at() but without the origin, so the result is a direction, used for normals.
         */
        public class_243 dir(double u, double v, double h) {
            return a.method_1021(u).method_1019(e.method_1021(v)).method_1019(t.method_1021(h));
        }

        /**
         * Projects the point's offset from the origin onto a, shifts it by s0 and divides by the
         * span, then clamps. With the default range, a projection of 26 gives 30/20 = 1.5, clamped
         * to 1.
         */
        float along(class_243 p) {
            return (float) class_3532.method_15350((p.method_1020(o).method_1026(a) - s0) / Math.max(1.0e-6, s1 - s0), 0.0, 1.0);
        }

        /**
         * Every primitive ends here with exactly four corners; triangles are passed as quads whose
         * last corner repeats the third. u holds four (u,v) pairs in 0..1 cell space.
         */
        public void quad(class_243[] p, class_243[] n, float[] u, int mat) {
            float[] P = new float[12];
            float[] N = new float[12];
            float[] U = new float[8];
            float[] along = new float[4];
            // An id outside CELL draws from cell 0, but the Q still records the id as given.
            int cell = mat < 0 || mat >= CELL.length ? 0 : CELL[mat];
            // Four cells per row: cell 5 gives cx 1 and cy 1.
            int cx = cell % 4;
            int cy = cell / 4;
            for (int i = 0; i < 4; i++) {
                // Converts authoring units (sixteenths) to block units.
                P[i * 3] = (float) (p[i].field_1352 / 16.0);
                P[i * 3 + 1] = (float) (p[i].field_1351 / 16.0);
                P[i * 3 + 2] = (float) (p[i].field_1350 / 16.0);
                // A zero-length normal would have no direction, so (0,1,0) stands in for it.
                class_243 q = n[i].method_1027() < 1.0e-12 ? new class_243(0, 1, 0) : n[i].method_1029();
                N[i * 3] = (float) q.field_1352;
                N[i * 3 + 1] = (float) q.field_1351;
                N[i * 3 + 2] = (float) q.field_1350;
                // Cell UVs are clamped to 0..1 and squeezed into the cell's inner 62 px, leaving a
                // 1 px border against neighbouring cells. For example, cx 1 with u 0.5 gives (64 +
                // 1 + 31) / 256 = 0.375.
                U[i * 2] = (cx * 64f + 1f + class_3532.method_15363(u[i * 2], 0f, 1f) * 62f) / 256f;
                U[i * 2 + 1] = (cy * 64f + 1f + class_3532.method_15363(u[i * 2 + 1], 0f, 1f) * 62f) / 256f;
                along[i] = along(p[i]);
            }
            // The new arrays go straight into the Q.
            out.add(new Q(P, N, U, mat, along));
        }

        /**
         * Emits a quad with one shared face normal taken from its own corners and turned to the
         * side of the hint normal. UVs span a rectangle: a0 gets (us,vs), b0 (ue,vs), c0 (ue,ve)
         * and d0 (us,ve).
         */
        public void flat(class_243 a0, class_243 b0, class_243 c0, class_243 d0, class_243 normal, int mat,
                         float us, float vs, float ue, float ve) {
            // Cross product of the edges from a0 to b0 and from a0 to d0.
            class_243 n = b0.method_1020(a0).method_1036(d0.method_1020(a0));
            // If a0 coincides with b0 or d0, as in a fan's degenerate quad, the other corner pair
            // is tried.
            if (n.method_1027() < 1.0e-12) n = c0.method_1020(b0).method_1036(a0.method_1020(b0));
            // With both crosses degenerate, the hint itself is used; quad() normalises it.
            if (n.method_1027() < 1.0e-12) n = normal;
            else n = n.method_1029();
            // Flips the computed normal to agree with the hint, so winding order does not matter.
            // A hint of zero length skips the flip.
            if (normal.method_1027() > 1.0e-9 && n.method_1026(normal) < 0) n = n.method_22882();
            quad(new class_243[]{a0, b0, c0, d0}, new class_243[]{n, n, n, n},
                    new float[]{us, vs, ue, vs, ue, ve, us, ve}, mat);
        }

        /**
         * Tube with an elliptical cross-section whose radii go from ea/ta at u0 to eb/tb at u1,
         * centred at (cEdge, cTan). It is cut into segs slices along a and sides facets around. No
         * end caps are made; disk() supplies them.
         */
        public B tube(double u0, double u1, double ea, double ta, double eb, double tb,
                      int sides, int mat, int segs, double cEdge, double cTan) {
            // A segs value below 1 still yields one slice; sides of 0 or less emits nothing.
            int n = Math.max(1, segs);
            for (int s = 0; s < n; s++) {
                // Fractions of the way through the tube at the slice's two ends, used for both
                // position and radius interpolation.
                double fa = s / (double) n, fb = (s + 1) / (double) n;
                double ua = u0 + (u1 - u0) * fa, ub = u0 + (u1 - u0) * fb;
                double ra = ea + (eb - ea) * fa, sa = ta + (tb - ta) * fa;
                double rb = ea + (eb - ea) * fb, sb = ta + (tb - ta) * fb;
                for (int k = 0; k < sides; k++) {
                    // Facet angles are shifted by half a step. With sides = 4, the corners fall at
                    // 45°, 135°, 225° and 315°, giving a square with faces flat to e and t rather
                    // than a diamond.
                    double s0 = (Math.PI * 2 * k / sides) + Math.PI / sides;
                    double s1 = (Math.PI * 2 * (k + 1) / sides) + Math.PI / sides;
                    class_243 p00 = at(ua, cEdge + Math.cos(s0) * ra, cTan + Math.sin(s0) * sa);
                    class_243 p01 = at(ua, cEdge + Math.cos(s1) * ra, cTan + Math.sin(s1) * sa);
                    class_243 p11 = at(ub, cEdge + Math.cos(s1) * rb, cTan + Math.sin(s1) * sb);
                    class_243 p10 = at(ub, cEdge + Math.cos(s0) * rb, cTan + Math.sin(s0) * sb);
                    // The normal of the ellipse (x/ra)^2 + (y/sa)^2 = 1 points along (cos/ra,
                    // sin/sa). The 1e-3 floor keeps a zero radius from dividing by zero. Only the
                    // slice's first-ring radii are used for both ends.
                    class_243 na = dir(0, Math.cos(s0) / Math.max(1e-3, ra), Math.sin(s0) / Math.max(1e-3, sa)).method_1029();
                    class_243 nb = dir(0, Math.cos(s1) / Math.max(1e-3, ra), Math.sin(s1) / Math.max(1e-3, sa)).method_1029();
                    /* taper tilt: a tube tapering along its length is a cone whose
                     * profile slopes, so every ring normal is tilted along the
                     * axis by that slope. */
                    double rs = (ra + sa - rb - sb) * 0.5 / Math.max(1e-3, ub - ua);
                    // The tilt averages how fast both radii shrink per unit length. Radii 2 at ua
                    // 0 and 1 at ub 4 give rs = (4 - 2) * 0.5 / 4 = 0.25, which leans the normals
                    // toward +a, the narrow end.
                    na = na.method_1019(a.method_1021(rs)).method_1029();
                    nb = nb.method_1019(a.method_1021(rs)).method_1029();
                    // v wraps once around the circumference, while u runs 0..1 within every slice,
                    // so the texture repeats per slice.
                    float v0 = (float) k / sides, v1 = (float) (k + 1) / sides;
                    quad(new class_243[]{p00, p01, p11, p10},
                            new class_243[]{na, nb, nb, na},
                            new float[]{0, v0, 0, v1, 1, v1, 1, v0}, mat);
                }
            }
            return this;
        }

        /**
         * Round, centred tube: the same radius on both cross axes at each end.
         */
        public B tube(double u0, double u1, double e0, double e1, int sides, int mat, int segs) {
            return tube(u0, u1, e0, e0, e1, e1, sides, mat, segs, 0, 0);
        }

        /**
         * Fan of triangles around the centre at station u, facing a times side. side is meant to
         * be positive or negative; its sign picks the winding so the front face agrees with the
         * normal. UVs map the unit circle into the cell centred on 0.5.
         */
        public B disk(double u, double ea, double ta, int sides, int mat, int side, double cEdge, double cTan) {
            class_243 nx = a.method_1021(side);
            class_243 c = at(u, cEdge, cTan);
            for (int k = 0; k < sides; k++) {
                double s0 = (Math.PI * 2 * k / sides) + Math.PI / sides;
                double s1 = (Math.PI * 2 * (k + 1) / sides) + Math.PI / sides;
                class_243 c0 = at(u, cEdge + Math.cos(s0) * ea, cTan + Math.sin(s0) * ta);
                class_243 c1 = at(u, cEdge + Math.cos(s1) * ea, cTan + Math.sin(s1) * ta);
                float v0 = 0.5f + 0.5f * (float) Math.cos(s0), w0 = 0.5f + 0.5f * (float) Math.sin(s0);
                float v1 = 0.5f + 0.5f * (float) Math.cos(s1), w1 = 0.5f + 0.5f * (float) Math.sin(s1);
                if (side > 0) quad(new class_243[]{c, c0, c1, c1}, new class_243[]{nx, nx, nx, nx},
                        new float[]{0.5f, 0.5f, v0, w0, v1, w1, v1, w1}, mat);
                else quad(new class_243[]{c, c1, c0, c0}, new class_243[]{nx, nx, nx, nx},
                        new float[]{0.5f, 0.5f, v1, w1, v0, w0, v0, w0}, mat);
            }
            return this;
        }

        /**
         * Round disk centred on the axis.
         */
        public B disk(double u, double e, int sides, int mat, int side) {
            return disk(u, e, e, sides, mat, side, 0, 0);
        }

        /**
         * Single-material loft: the pattern holds just one id.
         */
        public B loft(double[] stations, double[][][] rings, int mat, boolean capped) {
            return loft(stations, rings, new int[]{mat}, capped);
        }

        /**
         * Joins consecutive rings of (edge, tan) pairs at their stations with flat quads. Every
         * ring needs as many points as rings[0], and rings needs an entry per station. Facet k
         * takes material matPattern[k % length], so a two-entry pattern alternates around the
         * ring.
         */
        public B loft(double[] stations, double[][][] rings, int[] matPattern, boolean capped) {
            int n = rings[0].length;
            // u texture runs 0..1 over the whole loft: stations {0, 4, 8} give ta 0, 0.5 and 1.
            double spanU = Math.max(1.0e-6, stations[stations.length - 1] - stations[0]);
            for (int s = 0; s + 1 < stations.length; s++) {
                double[][] ra = rings[s], rb = rings[s + 1];
                float ta = (float) ((stations[s] - stations[0]) / spanU);
                float tb = (float) ((stations[s + 1] - stations[0]) / spanU);
                // Ring centres give each facet an outward hint, so flat() orients normals away
                // from the axis whatever the ring winding.
                class_243 ca = centroid(stations[s], ra), cb = centroid(stations[s + 1], rb);
                for (int k = 0; k < n; k++) {
                    int k2 = (k + 1) % n;
                    class_243 p00 = at(stations[s], ra[k][0], ra[k][1]);
                    class_243 p01 = at(stations[s], ra[k2][0], ra[k2][1]);
                    class_243 p11 = at(stations[s + 1], rb[k2][0], rb[k2][1]);
                    class_243 p10 = at(stations[s + 1], rb[k][0], rb[k][1]);
                    // Hint = facet centre minus the midpoint of the two ring centres.
                    flat(p00, p01, p11, p10,
                            p00.method_1019(p01).method_1019(p10).method_1019(p11).method_1021(0.25)
                                    .method_1020(ca.method_1019(cb).method_1021(0.5)),
                            matPattern[k % matPattern.length], ta, (float) k / n, tb, (float) (k + 1) / n);
                }
            }
            // Caps always use the pattern's first material: the start cap faces -a and the end cap
            // faces +a.
            if (capped) {
                cap(stations[0], rings[0], matPattern[0], -1);
                cap(stations[stations.length - 1], rings[rings.length - 1], matPattern[0], 1);
            }
            return this;
        }

        /**
         * Plain average of the ring's points, not an area centroid; a box ring gives its centre.
         */
        class_243 centroid(double u, double[][] ring) {
            double ce = 0, ct = 0;
            for (double[] v : ring) {
                ce += v[0];
                ct += v[1];
            }
            return at(u, ce / ring.length, ct / ring.length);
        }

        /**
         * Fan from the ring's centroid to each ring edge, facing a times side. The winding flips
         * with side, and the UVs stretch each triangle across the cell's top edge.
         */
        public void cap(double u, double[][] ring, int mat, int side) {
            class_243 c = centroid(u, ring);
            class_243 normal = a.method_1021(side);
            int n = ring.length;
            for (int k = 0; k < n; k++) {
                int k2 = (k + 1) % n;
                class_243 p0 = at(u, ring[k][0], ring[k][1]);
                class_243 p1 = at(u, ring[k2][0], ring[k2][1]);
                if (side > 0) quad(new class_243[]{c, p0, p1, p1},
                        new class_243[]{normal, normal, normal, normal},
                        new float[]{0.5f, 0.5f, 0, 0, 1, 0, 1, 0}, mat);
                else quad(new class_243[]{c, p1, p0, p0},
                        new class_243[]{normal, normal, normal, normal},
                        new float[]{0.5f, 0.5f, 1, 0, 0, 0, 0, 0}, mat);
            }
        }

        /**
         * The ring runs (eA,tA), (eB,tA), (eB,tB), (eA,tB); lofting it unchanged from u0 to u1
         * with caps yields the six faces of the box.
         */
        public B box(double u0, double u1, double eA, double eB, double tA, double tB, int mat) {
            double[][] ring = {{eA, tA}, {eB, tA}, {eB, tB}, {eA, tB}};
            return loft(new double[]{u0, u1}, new double[][][]{ring, ring}, mat, true);
        }

        /**
         * Sweeps a circular tube of radius along a polyline in absolute coordinates, without the
         * frame. Fewer than two points emit nothing. Each ring has seams + 1 points, so the seam
         * is duplicated and v can run to 1.
         */
        public B path(List<class_243> pts, double radius, int seams, int mat, double metresPerRepeat) {
            if (pts.size() < 2) return this;
            class_243 prevN = null;
            class_243[][] rings = new class_243[pts.size()][];
            class_243[][] rNorm = new class_243[pts.size()][];
            double[] dist = new double[pts.size()];
            for (int i = 0; i < pts.size(); i++) {
                // The tangent is a one-sided difference at the ends and a central difference in
                // between.
                class_243 tang = (i == 0 ? pts.get(1).method_1020(pts.get(0))
                        : i == pts.size() - 1 ? pts.get(i).method_1020(pts.get(i - 1))
                        : pts.get(i + 1).method_1020(pts.get(i - 1))).method_1029();
                // Carries the previous ring's normal forward by removing its tangent part, which
                // keeps rings from twisting. The first ring, or a collapse, falls back to perp().
                class_243 nn = prevN == null ? perp(tang)
                        : prevN.method_1020(tang.method_1021(prevN.method_1026(tang))).method_1029();
                if (nn.method_1027() < 1e-9) nn = perp(tang);
                prevN = nn;
                // Completes the ring's frame with a third axis perpendicular to both.
                class_243 bb = tang.method_1036(nn).method_1029();
                rings[i] = new class_243[seams + 1];
                rNorm[i] = new class_243[seams + 1];
                for (int j = 0; j <= seams; j++) {
                    // j = seams lands on angle 2π, the same position as j = 0.
                    double th = Math.PI * 2 * j / seams;
                    class_243 rad = nn.method_1021(Math.cos(th)).method_1019(bb.method_1021(Math.sin(th)));
                    rings[i][j] = pts.get(i).method_1019(rad.method_1021(radius));
                    rNorm[i][j] = rad;
                }
                // Cumulative arc length, which drives the texture's u.
                if (i > 0) dist[i] = dist[i - 1] + pts.get(i).method_1022(pts.get(i - 1));
            }
            for (int i = 0; i + 1 < pts.size(); i++) {
                // u advances by distance over metresPerRepeat, modulo 1. A segment that would pass
                // 1 restarts at 0 instead of wrapping. With a repeat of 6, distances 5 to 7 would
                // give 0.833..1.167, so they become 0..0.333.
                float s0 = (float) ((dist[i] / metresPerRepeat) % 1.0);
                float s1 = s0 + (float) ((dist[i + 1] - dist[i]) / metresPerRepeat);
                if (s1 > 1) {
                    s0 = 0;
                    s1 = (float) Math.min(1, (dist[i + 1] - dist[i]) / metresPerRepeat);
                }
                for (int j = 0; j < seams; j++) {
                    quad(new class_243[]{rings[i][j], rings[i][j + 1], rings[i + 1][j + 1], rings[i + 1][j]},
                            new class_243[]{rNorm[i][j], rNorm[i][j + 1], rNorm[i + 1][j + 1], rNorm[i + 1][j]},
                            new float[]{s0, (float) j / seams, s0, (float) (j + 1) / seams, s1, (float) (j + 1) / seams, s1, (float) j / seams}, mat);
                }
            }
            return this;
        }

        /* ================================================ sculptor ======
         * A blade plate over a station array: the edge span (loFn..hiFn plus curve)
         * and the thickness field are sampled per station and across cutsAcross
         * columns; cells where hole tests true are left open and get inner walls. */

        public B plate(double[] stations, int cutsAcross,
                       DoubleUnaryOperator loFn, DoubleUnaryOperator hiFn,
                       DoubleBinaryOperator thick,
                       DoubleUnaryOperator curve, BiPredicate<Double, Double> hole,
                       int mat) {
            // Samples a grid of front and back points: one row per station and cutsAcross + 1
            // columns. Edge position comes from lo..hi plus curve, and half of the thickness field
            // is offset along +t and -t.
            int n = stations.length;
            class_243[][] front = new class_243[n][cutsAcross + 1];
            class_243[][] back = new class_243[n][cutsAcross + 1];
            double[][] thickAt = new double[n][cutsAcross + 1];
            for (int s = 0; s < n; s++) {
                double u = stations[s];
                double lo = loFn.applyAsDouble(u), hi = hiFn.applyAsDouble(u);
                double c = curve.applyAsDouble(u);
                for (int k = 0; k <= cutsAcross; k++) {
                    // v is the column's fraction across the blade, 0 at lo and 1 at hi.
                    double v = k / (double) cutsAcross;
                    double e = lo + (hi - lo) * v + c;
                    // Negative thickness is treated as 0. w is the half-thickness, while thickAt
                    // keeps the full value for the pinch tests.
                    double w = Math.max(0, thick.applyAsDouble(u, v)) * 0.5;
                    thickAt[s][k] = w * 2.0;
                    front[s][k] = at(u, e, w);
                    back[s][k] = at(u, e, -w);
                }
            }
            double span = Math.max(1.0e-6, stations[n - 1] - stations[0]);
            class_243[][] nF = new class_243[n][cutsAcross + 1], nB = new class_243[n][cutsAcross + 1];
            for (int s = 0; s < n; s++) for (int k = 0; k <= cutsAcross; k++) {
                // Smooth per-vertex normals: cross of the along-difference and the
                // across-difference of neighbouring grid points, one-sided at the borders. The
                // result is flipped toward +t for the front and toward -t for the back.
                class_243 normal = front[Math.min(n - 1, s + 1)][k].method_1020(front[Math.max(0, s - 1)][k])
                        .method_1036(front[s][Math.min(cutsAcross, k + 1)].method_1020(front[s][Math.max(0, k - 1)]));
                if (normal.method_1027() < 1e-12) normal = t;
                normal = normal.method_1029();
                if (normal.method_1026(t) < 0) normal = normal.method_22882();
                nF[s][k] = normal;
                normal = back[Math.min(n - 1, s + 1)][k].method_1020(back[Math.max(0, s - 1)][k])
                        .method_1036(back[s][Math.min(cutsAcross, k + 1)].method_1020(back[s][Math.max(0, k - 1)]));
                if (normal.method_1027() < 1e-12) normal = t.method_22882();
                normal = normal.method_1029();
                if (normal.method_1026(t) > 0) normal = normal.method_22882();
                nB[s][k] = normal;
            }
            // Each cell is tested once at its centre (mid-station u, mid-column v); a null hole
            // leaves every cell solid.
            boolean[][] holed = new boolean[n][cutsAcross];
            for (int s = 0; s + 1 < n; s++) for (int k = 0; k < cutsAcross; k++)
                holed[s][k] = hole != null && hole.test((stations[s] + stations[s + 1]) * 0.5, (k + 0.5) / cutsAcross);
            /* u runs 0..1 over the station span; v runs 0..1 across the blade. */
            for (int s = 0; s + 1 < n; s++) {
                float ua = (float) ((stations[s] - stations[0]) / span);
                float ub = (float) ((stations[s + 1] - stations[0]) / span);
                for (int k = 0; k < cutsAcross; k++) {
                    if (holed[s][k]) continue;
                    float vLo = (float) k / cutsAcross, vHi = (float) (k + 1) / cutsAcross;
                    // The back face lists its corners in reverse order so its winding faces away
                    // from the front face.
                    quad(new class_243[]{front[s][k], front[s + 1][k], front[s + 1][k + 1], front[s][k + 1]},
                            new class_243[]{nF[s][k], nF[s + 1][k], nF[s + 1][k + 1], nF[s][k + 1]},
                            new float[]{ua, vLo, ub, vLo, ub, vHi, ua, vHi}, mat);
                    quad(new class_243[]{back[s][k + 1], back[s + 1][k + 1], back[s + 1][k], back[s][k]},
                            new class_243[]{nB[s][k + 1], nB[s + 1][k + 1], nB[s + 1][k], nB[s][k]},
                            new float[]{ua, vHi, ub, vHi, ub, vLo, ua, vLo}, mat);
                }
                /* side rims along both edges, skipped where both ends of the
                 * segment are pinched to near-zero thickness. */
                for (int side = 0; side < 2; side++) {
                    // Column 0 gets a rim facing -e and column cutsAcross one facing +e. Each
                    // samples a thin UV strip at the matching border of the cell.
                    int k = side == 0 ? 0 : cutsAcross;
                    if (thickAt[s][k] < 0.02 && thickAt[s + 1][k] < 0.02) continue;
                    flat(front[s][k], front[s + 1][k], back[s + 1][k], back[s][k],
                            e.method_1021(side == 0 ? -1 : 1), mat, ua, side == 0 ? 0 : 0.97f, ub, side == 0 ? 0.03f : 1f);
                }
                /* hole rims: walls between an open cell and its solid neighbours,
                 * facing into the recess. */
                for (int k = 0; k < cutsAcross; k++) {
                    // Each open cell gets a wall toward any solid neighbour in the four
                    // directions; the across-blade walls sample a thin band at v 0.5..0.55.
                    if (!holed[s][k]) continue;
                    if (k > 0 && !holed[s][k - 1])
                        flat(front[s][k], front[s + 1][k], back[s + 1][k], back[s][k],
                                e, mat, ua, 0.5f, ub, 0.55f);
                    if (k + 1 < cutsAcross && !holed[s][k + 1])
                        flat(front[s][k + 1], front[s + 1][k + 1], back[s + 1][k + 1], back[s][k + 1],
                                e.method_22882(), mat, ua, 0.5f, ub, 0.55f);
                    if (s > 0 && !holed[s - 1][k])
                        flat(front[s][k], front[s][k + 1], back[s][k + 1], back[s][k],
                                a, mat, ua, 0.5f, ua + 0.02f, 0.55f);
                    if (s + 2 < n && !holed[s + 1][k])
                        flat(front[s + 1][k], front[s + 1][k + 1], back[s + 1][k + 1], back[s + 1][k],
                                a.method_22882(), mat, ub, 0.5f, ub + 0.02f, 0.55f);
                }
            }
            // End walls at the first and last stations, facing -a and +a. Cells are skipped where
            // both corners are pinched thin or the two front corners coincide.
            for (int side = 0; side < 2; side++) {
                int s = side == 0 ? 0 : n - 1;
                class_243 na = a.method_1021(side == 0 ? -1 : 1);
                for (int k = 0; k < cutsAcross; k++) {
                    if (thickAt[s][k] < 0.02 && thickAt[s][k + 1] < 0.02) continue;
                    if (front[s][k].method_1025(front[s][k + 1]) < 1.0e-8) continue;
                    flat(front[s][k], front[s][k + 1], back[s][k + 1], back[s][k], na, mat,
                            (float) side, (float) k / cutsAcross, side + 0.02f, (float) (k + 1) / cutsAcross);
                }
            }
            return this;
        }

        /* ================================================ sculptor ======
         * Extrudes a 2D profile (along, edge) to the given thickness; both faces are
         * inset by the bevel and joined to the straight side walls by slanted bands.
         * The faces are triangulated by ear clipping. */

        public B extrude(double[][] profile, double thickness, double bevel, int mat,
                         float vLo, float vHi, float vCap) {
            // Twice the signed (shoelace) area of the profile. A negative value means clockwise,
            // so the points are reversed, making pts counter-clockwise. The unit square
            // (0,0),(1,0),(1,1),(0,1) gives +2 and is kept.
            int count = profile.length;
            double signed = 0;
            for (int k = 0; k < count; k++) {
                double[] pa = profile[k], pb = profile[(k + 1) % count];
                signed += pa[0] * pb[1] - pb[0] * pa[1];
            }
            double[][] pts = new double[count][];
            for (int k = 0; k < count; k++) pts[k] = signed >= 0 ? profile[k] : profile[count - 1 - k];
            double[][] ctr = new double[count][];
            // Moves each corner inward by bevel along the bisector of its two edge normals,
            // dividing by the cosine of the half-angle so the offset edges stay bevel away. At a
            // right angle the dot is 0.707, giving 1.414 * bevel along the diagonal. The 1/3 floor
            // caps sharp corners at 3 * bevel.
            for (int k = 0; k < count; k++) {
                double[] prev = pts[(k + count - 1) % count], cur = pts[k], nxt = pts[(k + 1) % count];
                double[] m1 = inward(prev, cur), m2 = inward(cur, nxt);
                double ix = m1[0] + m2[0], iy = m1[1] + m2[1];
                double im = Math.hypot(ix, iy);
                // Edges that fold straight back cancel to a zero sum, so the first edge's normal
                // is used alone.
                if (im < 1.0e-9) { ix = m1[0]; iy = m1[1]; im = 1; }
                ix /= im; iy /= im;
                double scale = Math.max(1.0 / 3.0, ix * m1[0] + iy * m1[1]);
                ctr[k] = new double[]{cur[0] + ix * bevel / scale, cur[1] + iy * bevel / scale};
            }
            // Bounding box of the outline, used to stretch cap and wall UVs over 0..1.
            double u0 = 1.0e9, u1 = -1.0e9, v0 = 1.0e9, v1 = -1.0e9;
            for (double[] cc : pts) {
                u0 = Math.min(u0, cc[0]);
                u1 = Math.max(u1, cc[0]);
                v0 = Math.min(v0, cc[1]);
                v1 = Math.max(v1, cc[1]);
            }
            // ht is half the thickness. inset is the straight wall's half-height, floored at 0.01
            // so a bevel as deep as ht still leaves a wall.
            double ht = thickness * 0.5, inset = Math.max(0.01, ht - bevel);
            // Each ear triangle is emitted twice on the inset outline: once on top at +ht and once
            // on the bottom at -ht. The bottom copy has two corners swapped so it faces -t.
            for (int[] tri : earcut(pts)) {
                for (int side = 0; side < 2; side++) {
                    double w = side == 0 ? ht : -ht;
                    class_243 capN = t.method_1021(side == 0 ? 1 : -1);
                    int[] ti = side == 0 ? tri : new int[]{tri[0], tri[2], tri[1]};
                    class_243[] qp = new class_243[4];
                    float[] qu = new float[8];
                    for (int k = 0; k < 4; k++) {
                        double[] q = ctr[ti[Math.min(k, 2)]];
                        qp[k] = at(q[0], q[1], w);
                        qu[k * 2] = (float) ((q[0] - u0) / Math.max(1.0e-6, u1 - u0));
                        qu[k * 2 + 1] = (float) (vLo + (vHi - vLo) * (q[1] - v0) / Math.max(1.0e-6, v1 - v0));
                    }
                    quad(qp, new class_243[]{capN, capN, capN, capN}, qu, mat);
                }
            }
            // Three bands per profile edge: a top bevel from the wall top to the inset outline at
            // +ht, the straight wall between ±inset, and a mirrored bottom bevel. All of them
            // sample a single v row at vCap.
            for (int k = 0; k < count; k++) {
                int kn = (k + 1) % count;
                double[] mn = inward(pts[k], pts[kn]);
                // Outward wall normal: the edge's inward normal negated and mapped from (u,v) onto
                // (a,e). The bevel normals lean halfway toward ±t.
                class_243 fn = dir(0, -mn[1], 0).method_1019(a.method_1021(-mn[0])).method_1029();
                float u0e = (float) ((pts[k][0] - u0) / Math.max(1.0e-6, u1 - u0));
                float u1e = (float) ((pts[kn][0] - u0) / Math.max(1.0e-6, u1 - u0));
                class_243 ta0 = at(pts[k][0], pts[k][1], inset), ta1 = at(pts[kn][0], pts[kn][1], inset);
                class_243 ba0 = at(pts[k][0], pts[k][1], -inset), ba1 = at(pts[kn][0], pts[kn][1], -inset);
                class_243 tb0 = at(ctr[k][0], ctr[k][1], ht), tb1 = at(ctr[kn][0], ctr[kn][1], ht);
                class_243 bb0 = at(ctr[k][0], ctr[k][1], -ht), bb1 = at(ctr[kn][0], ctr[kn][1], -ht);
                class_243 tiltT = fn.method_1019(t).method_1029(), tiltB = fn.method_1020(t).method_1029();
                quad(new class_243[]{ta0, ta1, tb1, tb0}, new class_243[]{tiltT, tiltT, tiltT, tiltT},
                        new float[]{u0e, vCap, u1e, vCap, u1e, vCap, u0e, vCap}, mat);
                quad(new class_243[]{ba0, ba1, ta1, ta0}, new class_243[]{fn, fn, fn, fn},
                        new float[]{u0e, vCap, u1e, vCap, u1e, vCap, u0e, vCap}, mat);
                quad(new class_243[]{bb0, bb1, ba1, ba0}, new class_243[]{tiltB, tiltB, tiltB, tiltB},
                        new float[]{u0e, vCap, u1e, vCap, u1e, vCap, u0e, vCap}, mat);
            }
            return this;
        }

        /**
         * Unit normal on the left of the edge from p to q, which points inside for a
         * counter-clockwise polygon. A zero-length edge gives a zero vector instead of NaN.
         */
        static double[] inward(double[] p, double[] q) {
            double dx = q[0] - p[0], dy = q[1] - p[1];
            double len = Math.max(1.0e-9, Math.hypot(dx, dy));
            return new double[]{-dy / len, dx / len};
        }

        /**
         * Ear clipping over a counter-clockwise polygon. The loop clips the first convex corner
         * whose triangle holds no other remaining vertex. If a full pass finds no ear, the
         * leftover polygon stays untriangulated. Triangles are index triples into poly in
         * counter-clockwise order.
         */
        static List<int[]> earcut(double[][] poly) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < poly.length; i++) idx.add(i);
            List<int[]> tris = new ArrayList<>();
            int guard = 0;
            while (idx.size() > 3 && guard++ < 100_000) {
                boolean clipped = false;
                int n = idx.size();
                for (int i = 0; i < n && !clipped; i++) {
                    int ia = idx.get((i + n - 1) % n), ib = idx.get(i), ic = idx.get((i + 1) % n);
                    double[] pa = poly[ia], pb = poly[ib], pc = poly[ic];
                    double cross = (pb[0] - pa[0]) * (pc[1] - pa[1]) - (pb[1] - pa[1]) * (pc[0] - pa[0]);
                    if (cross <= 1.0e-10) continue;
                    boolean empty = true;
                    for (int j : idx) if (j != ia && j != ib && j != ic && inTri(poly[j], pa, pb, pc)) { empty = false; break; }
                    if (!empty) continue;
                    tris.add(new int[]{ia, ib, ic});
                    idx.remove(i);
                    clipped = true;
                }
                if (!clipped) break;
            }
            // Only a remainder of exactly three vertices becomes the last triangle; fewer than
            // three input points give no triangles.
            if (idx.size() == 3) tris.add(new int[]{idx.get(0), idx.get(1), idx.get(2)});
            return tris;
        }

        /**
         * True unless p lies strictly outside one edge while strictly inside another, so points on
         * an edge count as inside. A collinear vertex therefore blocks an ear.
         */
        static boolean inTri(double[] p, double[] a, double[] b, double[] c) {
            double d0 = (p[0] - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (p[1] - b[1]);
            double d1 = (p[0] - c[0]) * (b[1] - c[1]) - (b[0] - c[0]) * (p[1] - c[1]);
            double d2 = (p[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (p[1] - a[1]);
            return !((d0 < -1.0e-12 || d1 < -1.0e-12 || d2 < -1.0e-12)
                    && (d0 > 1.0e-12 || d1 > 1.0e-12 || d2 > 1.0e-12));
        }

        /* ---- flat strip between two points, facing out of the plane ---- */
        public B line(double uA, double vA, double uB, double vB, double thickness, double h,
                      int mat, float vCentre) {
            // Flat strip of the given width from (uA,vA) to (uB,vB) at height h, facing +t or -t
            // by the sign of h, with +t for h = 0. It samples a thin UV band from vCentre to
            // vCentre + 0.02.
            double du = uB - uA, dv = vB - vA;
            double len = Math.max(1.0e-9, Math.hypot(du, dv));
            // Half-width offset perpendicular to the segment: A(0,0) to B(4,0) with thickness 1
            // gives nU 0 and nV 0.5, so the strip spans v -0.5..0.5.
            double nU = -dv / len * thickness * 0.5, nV = du / len * thickness * 0.5;
            class_243 n = t.method_1021(Math.signum(h) == 0 ? 1 : Math.signum(h));
            class_243 p00 = at(uA + nU, vA + nV, h), p01 = at(uB + nU, vB + nV, h);
            class_243 p11 = at(uB - nU, vB - nV, h), p10 = at(uA - nU, vA - nV, h);
            quad(new class_243[]{p00, p01, p11, p10}, new class_243[]{n, n, n, n},
                    new float[]{0, vCentre, 1, vCentre, 1, vCentre + 0.02f, 0, vCentre + 0.02f}, mat);
            return this;
        }

        /**
         * n + 1 evenly spaced values including both ends: steps(0, 8, 4) gives 0, 2, 4, 6, 8.
         */
        public static double[] steps(double a, double b, int n) {
            double[] o = new double[n + 1];
            for (int i = 0; i <= n; i++) o[i] = a + (b - a) * i / n;
            return o;
        }

        /**
         * Concatenates the ranges, dropping a value within 1e-6 of the one last kept, so shared
         * endpoints appear once. join(steps(0,4,2), steps(4,8,2)) gives 0, 2, 4, 6, 8; only
         * neighbouring repeats are removed.
         */
        public static double[] join(double[]... ranges) {
            List<Double> v = new ArrayList<>();
            for (double[] r : ranges) for (double x : r)
                if (v.isEmpty() || Math.abs(v.get(v.size() - 1) - x) > 1e-6) v.add(x);
            double[] o = new double[v.size()];
            for (int i = 0; i < o.length; i++) o[i] = v.get(i);
            return o;
        }

        /* ================================================ sculptor ======
         * A chain link: a stadium-shaped centreline (two half circles joined by
         * straights) swept with path(). */
        public B link(class_243 c, class_243 along, class_243 face, double half, double r, double tubR,
                      int arcSegs, int seams, int mat) {
            // L is the link's long axis. S is L crossed with face after face's L-part is removed,
            // so the link lies in the L-S plane and the adjusted face is that plane's normal.
            class_243 L = along.method_1029();
            class_243 S = L.method_1036(face.method_1020(L.method_1021(face.method_1026(L))).method_1029()).method_1029();
            List<class_243> spine = new ArrayList<>();
            for (int i = 0; i <= arcSegs; i++) {
                // q runs 0..4 in equal steps. From 0 to 1 the spine follows a half circle around
                // +half from -S through +L to +S, and from 1 to 2 a straight at +r back to -half.
                // From 2 to 3 it takes the half circle around -half, and from 3 to 4 a straight at
                // -r. The final point at q = 4 repeats the first.
                double q = i / (double) arcSegs * 4.0;
                class_243 p;
                if (q < 1) { double th = -Math.PI / 2 + Math.PI * q; p = c.method_1019(L.method_1021(half + Math.cos(th) * r)).method_1019(S.method_1021(Math.sin(th) * r)); }
                else if (q < 2) p = c.method_1019(L.method_1021(half - 2 * half * (q - 1))).method_1019(S.method_1021(r));
                else if (q < 3) { double th = Math.PI / 2 + Math.PI * (q - 2); p = c.method_1019(L.method_1021(-half + Math.cos(th) * r)).method_1019(S.method_1021(Math.sin(th) * r)); }
                else p = c.method_1019(L.method_1021(-half + 2 * half * (q - 3))).method_1019(S.method_1021(-r));
                spine.add(p);
            }
            // The spine is in absolute coordinates, so the frame plays no part; the texture
            // repeats every 6 units of spine length.
            return path(spine, tubR, seams, mat, 6.0);
        }
    }

    /* ==================================================== helpers ====== */

    static class_243 perp(class_243 a) {
        // Starts from +y, or from +x when a is nearly vertical (|y| at least 0.9), and removes the
        // part along a. a = (0,1,0) therefore gives (1,0,0).
        class_243 r = Math.abs(a.field_1351) < 0.9 ? new class_243(0, 1, 0) : new class_243(1, 0, 0);
        return r.method_1020(a.method_1021(r.method_1026(a))).method_1029();
    }

    /** Bounds of a quad list as {minX,minY,minZ,maxX,maxY,maxZ} in block units. */
    public static float[] bounds(List<Q> qs) {
        // Starts at ±1e9, so an empty list returns mins above maxes. Positions in Q are already in
        // block units.
        float[] b = {1e9f, 1e9f, 1e9f, -1e9f, -1e9f, -1e9f};
        for (Q q : qs) for (int i = 0; i < 4; i++) for (int k = 0; k < 3; k++) {
            b[k] = Math.min(b[k], q.p()[i * 3 + k]);
            b[k + 3] = Math.max(b[k + 3], q.p()[i * 3 + k]);
        }
        return b;
    }
}
