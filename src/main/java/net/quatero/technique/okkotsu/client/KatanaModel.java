package net.quatero.technique.okkotsu.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Procedural model for Okkotsu's katana, emitted as a quad list textured from one 144x64 atlas:
 * blade, HABAKI (blade collar), TSUBA (guard) and TSUKA (handle, fuchi and pommel). Stations s run
 * along the axis: s=0 the pommel end, s in [S_TSUBA0,S_TSUBA1] the guard, S_HABAKI1 the collar top,
 * S_KISSAKI the start of the tip taper and S_TIP the point.
 */
@Environment(EnvType.CLIENT)
public final class KatanaModel {
    private KatanaModel() {}

    /** Sub-part tags for part-colouring / per-bone bucketing (texture is shared across all of them). */
    public static final int JI = 0, SHINOGI = 1, MUNE = 2, HABAKI = 3, TSUBA = 4, TSUKA = 5, FUCHI = 6;

    public static final float S_KASHIRA = 0.0f;   // pommel end
    public static final float S_TSUKA0 = 0.4f;    // start of the handle wrap (TSUKA starts here)
    public static final float S_TSUKA1 = 4.6f;    // top of the handle wrap; the fuchi ring runs up to S_TSUBA0
    public static final float S_TSUBA0 = 4.8f;    // guard slab spans 4.8..5.2 (fuchi 4.6-4.8, blade 5.2+)
    public static final float S_TSUBA1 = 5.2f;    // top of the guard = blade base
    public static final float S_HABAKI1 = 6.0f;   // habaki collar top; blade taper and sori start here
    public static final float S_KISSAKI = 17.6f;  // tip drawn in from here
    public static final float S_TIP = 19.1f;
    /**
     * Equal to S_KISSAKI, so blade() starts the dense tip ribs exactly where the even ribs end.
     */
    public static final float OLD_TIP = 17.6f;       // tip station before the resize
    /**
     * 19.1 / 17.6 = 1.0852273. Keep this in step if S_TIP or OLD_TIP changes.
     */
    public static final float RESIZE = 1.0852273f;   // S_TIP / OLD_TIP
    /**
     * Habaki columns run 116..140, and the ring bands also reach u=140. Both stay inside the
     * 144-texel width.
     */
    public static final float HU = 116.0f;  // U origin of the habaki/fuchi texture columns
    /**
     * (19.1 - 5.2) * 8 = 111.2 texels, with float rounding. The strip ends short of HU, so the
     * blade and the habaki/fuchi columns never share texels.
     */
    public static final float BLADE_TEXELS = 111.200005f; // blade strip length in texels: (S_TIP - S_TSUBA1) * D
    static final float TC_U = 56.0f, TC_V = 25.0f, TC_R = 11.0f; // guard face texture centre + radius

    // texels per unit of blade length along the blade strip
    public static final float D = 8.0f;

    public static final float SORI = 0.60f;
    public static final float TEX_W = 144f, TEX_H = 64f;
    static float u(float px) { return px / TEX_W; }
    static float v(float px) { return px / TEX_H; }

    public static final float W0 = 0.92f, W1 = 0.76f, T0 = 0.26f, T1 = 0.18f;

    /** Back-edge sori offset along e: zero up to the habaki, then a quadratic curve toward the tip. */
    static float sori(float s) {
        if (s <= S_HABAKI1) return 0f;
        float p = (s - S_HABAKI1) / (S_TIP - S_HABAKI1);
        // Negative, so the curve bends toward -e. At the tip p=1 gives -0.6; at s=12.55, p=0.5
        // gives -0.15.
        return -SORI * p * p;
    }

    /** One quad of the model: four world points + per-corner normals + (u,v) in quad corner order. */
    @Environment(EnvType.CLIENT)
    public interface Sink {
        void quad(class_243[] p, class_243[] n, float[] uv, int part);
    }

    /** Blade/model frame: point = o + (s*a + e*edge + t*side) * k. */
    @Environment(EnvType.CLIENT)
    public record Frame(class_243 o, class_243 a, class_243 e, class_243 t, double k) {
        /**
         * Offsets are scaled by k here, while dir() ignores k and returns a unit vector.
         */
        class_243 at(double s, double de, double dt) {
            return o.method_1019(a.method_1021(s * k)).method_1019(e.method_1021(de * k)).method_1019(t.method_1021(dt * k));
        }
        class_243 dir(double s, double de, double dt) {
            return a.method_1021(s).method_1019(e.method_1021(de)).method_1019(t.method_1021(dt)).method_1029();
        }

        /** Orthonormal frame: the edge direction is made perpendicular to the axis. */
        public static Frame of(class_243 origin, class_243 axis, class_243 edge, double scale) {
            class_243 ax = axis.method_1029();
            class_243 e = edge.method_1020(ax.method_1021(edge.method_1026(ax))); // orthonormalize vs the axis
            // An edge (nearly) parallel to the axis leaves no usable projection, so the CopyMesh
            // basis is used instead.
            e = e.method_1027() < 1e-9 ? CopyMesh.basis(ax)[0] : e.method_1029();
            // t = axis x e completes the frame.
            return new Frame(origin, ax, e, ax.method_1036(e).method_1029(), scale);
        }
    }

    public static void build(Frame f, int lod, Sink sink) {
        build(f, lod, sink, 0f, 1f, false);
    }

    /**
     * Build the katana along blade-progress [from,to] (1 = full blade). A partial build caps the cut ends
     * with flat fans so the cross-section walls never read as hollow tubes; {@code blade} skips the hilt.
     */
    public static void build(Frame f, int lod, Sink sink, float from, float to, boolean blade) {
        blade(f, lod, sink, from, to);
        // A blade-only build skips habaki, tsuba and tsuka.
        if (blade) return;
        habaki(f, lod, sink); tsuba(f, lod, sink); tsuka(f, lod, sink);
    }

    /**
     * Cross-section (e, t) points at station s: narrows from W0/T0 to W1/T1 up to the kissaki, collapses
     * toward a point past it and is shifted along e by the sori.
     */
    static float[][] section(float s, int lod) {
        // Clamped, so stations from the blade base up to the habaki keep full W0/T0. At s=11.8,
        // p=0.5 gives w=0.84 and th=0.22.
        float p = class_3532.method_15363((s - S_HABAKI1) / (S_KISSAKI - S_HABAKI1), 0f, 1f);
        float w = W0 + (W1 - W0) * p, th = T0 + (T1 - T0) * p;
        float[][] c;
        // Index 0 is always the back at e=-w/2 and index 2 the edge point (w/2, 0); cap() relies
        // on this order. lod>=2 drops the flat back face, leaving 4 points.
        if (lod >= 2) c = new float[][]{
            {-w/2,0},{-w/2+0.32f*w, th/2}, {w/2, 0}, {-w/2+0.32f*w,-th/2}};
        else          c = new float[][]{
            {-w/2,th*0.34f},{-w/2+0.32f*w, th/2}, {w/2, 0}, {-w/2+0.32f*w,-th/2}, {-w/2,-th*0.34f}};
        // past the kissaki every point blends toward one e position on the centre plane
        if (s > S_KISSAKI) {
            // tt runs from 0 at the kissaki to 1 at the tip, and the 1.35 exponent keeps the early
            // taper gentle. At the tip every point meets (tipE, 0), so the last quads have zero
            // area.
            float tt = (float) java.lang.Math.pow((s - S_KISSAKI) / (S_TIP - S_KISSAKI), 1.35);
            float tipE = -0.2128f;
            for (float[] q : c) { q[0] += (tipE - q[0]) * tt; q[1] *= 1f - tt; }
        }
        // Applied after the tip blend, so the point follows the curve too.
        float dr = sori(s); for (float[] q : c) q[0] += dr;
        return c;
    }

    static void blade(Frame f, int lod, Sink sink, float from, float to) {
        float s0 = S_TSUBA1 + (S_TIP - S_TSUBA1) * from;
        float s1 = S_TSUBA1 + (S_TIP - S_TSUBA1) * to;
        // Any lod other than 0 or 1 gets the coarsest counts.
        int lattice = lod == 0 ? 14 : (lod == 1 ? 8 : 3), tip = lod == 0 ? 5 : (lod == 1 ? 3 : 1);
        List<Float> st = new ArrayList<>();
        // ribs: evenly spaced up to the kissaki, then denser through the tip
        for (int i = 0; i <= lattice; i++) st.add(S_TSUBA1 + (S_KISSAKI - S_TSUBA1) * i / lattice);
        // For lod 0 this adds 5 tip ribs 0.3 apart (1.5 / 5).
        for (int i = 1; i <= tip; i++) st.add(OLD_TIP + (S_TIP - OLD_TIP) * i / tip);
        List<Float> cuts = new ArrayList<>();
        cuts.add(s0);
        // Ribs within 1e-3 of either end are dropped so no zero-length segment is emitted. s0 and
        // s1 are always kept.
        for (float x : st) if (x > s0 + 1e-3f && x < s1 - 1e-3f) cuts.add(x);
        cuts.add(s1);
        int sides = lod >= 2 ? 4 : 5;
        int[] tags = lod >= 2 ? new int[]{SHINOGI, JI, JI, SHINOGI} : new int[]{SHINOGI, JI, JI, SHINOGI, MUNE};
        // texel V range of each side face in the blade strip
        float[][] vr = lod >= 2 ? new float[][]{{8f, 6f}, {0f, 5f}, {5f, 0f}, {6f, 8f}}
                                : new float[][]{{8f, 6f}, {0f, 5f}, {5f, 0f}, {6f, 8f}, {9f, 10.5f}};
        for (int k = 0; k + 1 < cuts.size(); k++) {
            float sa = cuts.get(k), sb = cuts.get(k + 1);
            float[][] rA = section(sa, lod), rB = section(sb, lod);
            // U follows distance from the blade base at D texels per unit.
            float u0 = u((sa - S_TSUBA1) * D), u1 = u((sb - S_TSUBA1) * D);
            for (int c = 0; c < sides; c++) {
                int nc = (c + 1) % sides;
                class_243 ap = f.at(sa, rA[c][0], rA[c][1]), anP = f.at(sa, rA[nc][0], rA[nc][1]);
                class_243 bnP = f.at(sb, rB[nc][0], rB[nc][1]), bbP = f.at(sb, rB[c][0], rB[c][1]);
                class_243 na = faceN(ap, anP, bnP, bbP, f, sa, rA[c], rA[nc]);
                sink.quad(new class_243[]{ap, anP, bnP, bbP}, new class_243[]{na, na, na, na},
                    new float[]{u0, v(vr[c][0]), u0, v(vr[c][1]), u1, v(vr[c][1]), u1, v(vr[c][0])}, tags[c]);
            }
        }
        // Caps are added only at ends that are actually cut; a full 0..1 build is closed by the
        // hilt and the tip point.
        if (from > 1e-3f) cap(f, sink, s0, lod, true);
        if (to < 1f - 1e-3f) cap(f, sink, s1, lod, false);
    }

    static void cap(Frame f, Sink sink, float s, int lod, boolean back) {
        // flat end cap at a truncated station: fan over the section, facing back or forward along the axis
        float[][] rc = section(s, lod);
        // Midway between back and edge, on the centre plane. The sori is included because
        // section() already added it.
        class_243 c = f.at(s, (rc[0][0] + rc[2][0]) * 0.5f, 0.0);
        class_243 n = back ? f.a().method_22882() : f.a();
        for (int c2 = 0; c2 < rc.length; c2++) {
            int i = c2, j = (c2 + 1) % rc.length;
            class_243 a = f.at(s, rc[i][0], rc[i][1]), b = f.at(s, rc[j][0], rc[j][1]);
            // The repeated vertex makes a triangle. The back cap reverses the order so its winding
            // matches the negated normal.
            sink.quad(back ? new class_243[]{c, b, a, a} : new class_243[]{c, a, b, b},
                new class_243[]{n, n, n, n},
                new float[]{u(1f), v(6.5f), u(2f), v(6.5f), u(2f), v(7.5f), u(1f), v(7.5f)}, SHINOGI);
        }
    }

    /** Winding-verified face normal (toward the OUTSIDE = away from the axis centroid). */
    static class_243 faceN(class_243 pa, class_243 an, class_243 ap, class_243 pp, Frame f, float sa, float[] up, float[] dn) {
        class_243 na = an.method_1020(pa).method_1036(pp.method_1020(pa));
        // Near the tip points coincide, so the other diagonal is tried, then f.t() as a last
        // resort.
        if (na.method_1027() < 1e-14) na = ap.method_1020(an).method_1036(pp.method_1020(an));
        na = na.method_1027() < 1e-14 ? f.t() : na.method_1029();
        // Sori is subtracted because up/dn already contain it. Outward is measured from e=-0.1 on
        // the centre plane, not from the axis.
        class_243 out = f.e().method_1021((up[0] + dn[0]) * 0.5 - sori(sa) + 0.1).method_1019(f.t().method_1021((up[1] + dn[1]) * 0.5));
        if (out.method_1027() > 1e-9 && na.method_1026(out) < 0) na = na.method_22882();
        return na;
    }

    /** Habaki: collar prism from the guard to S_HABAKI1, narrowing slightly, with a cap on top. */
    static void habaki(Frame f, int lod, Sink sink) {
        float s0 = S_TSUBA1, s1 = S_HABAKI1;
        float[][] hb = lod >= 2 ? new float[][]{{-0.60f, 0},{0.06f, 0.24f},{0.62f, 0},{0.06f, -0.24f}}
                                : new float[][]{{-0.62f, 0.20f},{-0.12f,0.25f},{0.62f,0.06f},{0.62f,-0.06f},{-0.12f,-0.25f},{-0.62f,-0.20f}};
        int nh = hb.length;
        double such = 0.94;
        for (int k = 0; k < nh; k++) {
            int k2 = (k + 1) % nh;
            class_243 p0 = f.at(s0, hb[k][0], hb[k][1]), p1 = f.at(s0, hb[k2][0], hb[k2][1]);
            // The top ring shrinks to 94% along e and 90% along t.
            class_243 p2 = f.at(s1, hb[k2][0] * such, hb[k2][1] * 0.9), p3 = f.at(s1, hb[k][0] * such, hb[k][1] * 0.9);
            class_243 nv = f.e().method_1021((hb[k][0]+hb[k2][0])*0.5).method_1019(f.t().method_1021((hb[k][1]+hb[k2][1])*0.5 * 3)).method_1029();
            // The 24-texel band is split evenly across the nh sides.
            float ua = HU + 24f * k / nh, ub = HU + 24f * (k+1) / nh;
            sink.quad(new class_243[]{p0,p1,p2,p3}, new class_243[]{nv,nv,nv,nv},
                new float[]{u(ua),v(0),u(ub),v(0),u(ub),v(6),u(ua),v(6)}, HABAKI);
        }
        // top cap facing along the axis
        class_243 cen = f.at(s1, 0, 0), ca = f.a();
        for (int k = 0; k < nh; k++) {
            int k2 = (k + 1) % nh;
            class_243 p0 = f.at(s1, hb[k][0] * such, hb[k][1] * 0.9), p1 = f.at(s1, hb[k2][0] * such, hb[k2][1] * 0.9);
            sink.quad(new class_243[]{cen, p0, p1, p1}, new class_243[]{ca, ca, ca, ca},
                new float[]{u(126), v(2), u(128), v(2), u(128), v(4), u(126), v(4)}, HABAKI);
        }
    }

    /** Guard: elliptical slab, a ring of side quads plus a fan on each face. */
    static void tsuba(Frame f, int lod, Sink sink) {
        int seg = lod == 0 ? 18 : (lod == 1 ? 12 : 6);
        float ex = 1.5f, ty = 1.25f, sa = S_TSUBA0, sb = S_TSUBA1;
        class_243[] fa = new class_243[seg + 1], fb = new class_243[seg + 1], fn = new class_243[seg + 1];
        float[][] uvr = new float[seg + 1][2];
        // Runs to seg inclusive, so point seg repeats point 0 and the ring closes without a
        // modulo.
        for (int i = 0; i <= seg; i++) {
            double ang = (double) 2.0f * java.lang.Math.PI * i / seg;
            // Ellipse radii are 1.5 by 1.25, centred at e=0.12; cen0 and cen1 use the same offset.
            double ce = java.lang.Math.cos(ang) * ex + 0.12, cy = java.lang.Math.sin(ang) * ty;
            fa[i] = f.at(sa, ce, cy);
            fb[i] = f.at(sb, ce, cy);
            // The normal comes from the ellipse gradient (cos/ex, sin/ty), not from the radial
            // direction.
            fn[i] = f.e().method_1021(java.lang.Math.cos(ang) / ex).method_1019(f.t().method_1021(java.lang.Math.sin(ang) / ty)).method_1029();
            uvr[i][0] = TC_U + (float) (java.lang.Math.cos(ang) * TC_R);  // <=TC_R from centre
            uvr[i][1] = TC_V + (float) (java.lang.Math.sin(ang) * TC_R);
        }
        for (int i = 0; i < seg; i++) {
            // The 32-texel side strip repeats twice around the guard. Every lod gives an even seg,
            // which keeps seg/2 exact.
            float u0 = (float) (i % (seg / 2)) / (seg / 2), u1 = (float) (i % (seg / 2) + 1) / (seg / 2);
            sink.quad(new class_243[]{fa[i], fa[i + 1], fb[i + 1], fb[i]},
                new class_243[]{fn[i], fn[i + 1], fn[i + 1], fn[i]},
                new float[]{u(72 + 32f * u0), v(12), u(72 + 32f * u1), v(12), u(72 + 32f * u1), v(15), u(72 + 32f * u0), v(15)}, TSUBA);
        }
        // face fans: the lower face looks down the axis, the upper one up it
        class_243 cen0 = f.at(sa, 0.12, 0), cen1 = f.at(sb, 0.12, 0);
        class_243 up0 = f.a().method_22882(), up1 = f.a();
        for (int i = 0; i < seg; i++) {
            // The lower fan winds opposite to the upper one to match its negated normal.
            sink.quad(new class_243[]{cen0, fa[i + 1], fa[i], fa[i]}, new class_243[]{up0, up0, up0, up0},
                new float[]{u(TC_U), v(TC_V), u(uvr[i + 1][0]), v(uvr[i + 1][1]), u(uvr[i][0]), v(uvr[i][1]), u(uvr[i][0]), v(uvr[i][1])}, TSUBA);
            sink.quad(new class_243[]{cen1, fb[i], fb[i + 1], fb[i + 1]}, new class_243[]{up1, up1, up1, up1},
                new float[]{u(TC_U), v(TC_V), u(uvr[i][0]), v(uvr[i][1]), u(uvr[i + 1][0]), v(uvr[i + 1][1]), u(uvr[i + 1][0]), v(uvr[i + 1][1])}, TSUBA);
        }
    }

    static void tsuka(Frame f, int lod, Sink sink) {
        int n = lod == 0 ? 8 : (lod == 1 ? 6 : 4);
        // tapered ring bands for the handle, fuchi and pommel
        ring(f, sink, n, S_TSUKA0, S_TSUKA1, 0.40f, 0.30f, 0.38f, 0.29f, 0, 34, 12, 30, TSUKA);    // handle
        // Starts wider than the handle top (0.45 vs 0.38), so the fuchi steps out as a collar.
        ring(f, sink, n, S_TSUKA1, S_TSUBA0, 0.45f, 0.34f, 0.47f, 0.36f, HU, 140, 12, 16, FUCHI); // fuchi
        ring(f, sink, n, 0.0f, S_TSUKA0, 0.34f, 0.26f, 0.43f, 0.33f, HU, 140, 16, 20, FUCHI);     // pommel
        // pommel end cap fan
        class_243 capC = f.at(0, 0, 0), capN = f.a().method_22882();
        for (int i = 0; i < n; i++) {
            double a0 = 2.0f * java.lang.Math.PI * i / n + java.lang.Math.PI / n;
            class_243 p0 = f.at(0, java.lang.Math.cos(a0) * 0.34, java.lang.Math.sin(a0) * 0.26);
            class_243 p1 = f.at(0, java.lang.Math.cos(2 * java.lang.Math.PI * (i + 1) / n + java.lang.Math.PI / n) * 0.34, java.lang.Math.sin(2 * java.lang.Math.PI * (i + 1) / n + java.lang.Math.PI / n) * 0.26);
            // p1 before p0 reverses the winding to face down the axis along with capN.
            sink.quad(new class_243[]{capC, p1, p0, p0}, new class_243[]{capN, capN, capN, capN},
                new float[]{u(HU + 12), v(18), u(HU + 14), v(18), u(HU + 14), v(20), u(HU + 12), v(20)}, FUCHI);
        }
    }

    static void ring(Frame f, Sink sink, int n, float s0, float s1, float r00, float r01, float r10, float r11, float u0, float u1, float v0, float v1, int part) {
        for (int i = 0; i < n; i++) {
            // Both angles are shifted by half a step (pi/n).
            double a0 = 2 * java.lang.Math.PI * i / n + java.lang.Math.PI / n, a1 = 2 * java.lang.Math.PI * (i + 1) / n + java.lang.Math.PI / n;
            class_243 p0 = f.at(s0, java.lang.Math.cos(a0) * r00, java.lang.Math.sin(a0) * r01), p1 = f.at(s0, java.lang.Math.cos(a1) * r00, java.lang.Math.sin(a1) * r01);
            class_243 p2 = f.at(s1, java.lang.Math.cos(a1) * r10, java.lang.Math.sin(a1) * r11), p3 = f.at(s1, java.lang.Math.cos(a0) * r10, java.lang.Math.sin(a0) * r11);
            // Normals use the start radii only, even where the band tapers.
            class_243 n0 = f.e().method_1021(java.lang.Math.cos(a0) / r00).method_1019(f.t().method_1021(java.lang.Math.sin(a0) / r01)).method_1029();
            class_243 n1 = f.e().method_1021(java.lang.Math.cos(a1) / r00).method_1019(f.t().method_1021(java.lang.Math.sin(a1) / r01)).method_1029();
            // V is spread around the sides and U along the length.
            float vv0 = v0 + (v1 - v0) * i / n, vv1 = v0 + (v1 - v0) * (i + 1) / n;
            sink.quad(new class_243[]{p0, p1, p2, p3}, new class_243[]{n0, n1, n1, n0},
                new float[]{u(u0), v(vv0), u(u0), v(vv1), u(u1), v(vv1), u(u1), v(vv0)}, part);
        }
    }
}
