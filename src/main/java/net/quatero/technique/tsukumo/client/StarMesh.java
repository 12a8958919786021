package net.quatero.technique.tsukumo.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.tsukumo.StarBreak;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_3532;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Builds quad geometry into a buffer. World-space points are passed in;
 *  each vertex is written relative to cam through the model matrix. */
@Environment(EnvType.CLIENT)
public final class StarMesh {

    final class_287 buf;
    final Matrix4f model;
    final Matrix3f normal;
    final class_243 cam;
    final int mode;
    /** When set, {@code param()} precomputes a flat colour that every vertex writes. */
    final boolean fallback;
    final boolean additive;
    final int blend;
    final float[] colA, colB;
    /**
     * Counts calls to quad(), so a tri() or a disc wedge with a doubled corner adds one, the same
     * as a full quad.
     */
    int quads;
    /** quads whose normal points almost straight along the camera forward */
    public static int camFacing;
    /** calls to tube/torus/coneShell/crescent */
    public static int thinCalls;

    // StarBreak options, read once per mesh build.
    private final boolean flat = StarBreak.on("flat");      // flatten every vertex onto one depth plane
    private final boolean ribbon = StarBreak.on("ribbon");  // squash heights toward the target's y

    // camera forward and the target's depth along it, used by the flat option
    private final double flatDepth;
    private final class_243 fwd;

    /** tint carried from param()/rgb(), written by vert() when fallback is off */
    float pr = 1, pg = 1, pb = 1, pa = 1;
    /** RGB written for the current param() when fallback is on — precomputed so
     *  vert() does no colour maths per corner */
    private float fr, fg, fb, fa;

    /** ground field heights are snapped to (null = heights as given) */
    private GroundSnap.Field snap;
    private String snapKind = "mark";

    /**
     * kind is what markGround() later passes to StarGround.mark for every spot this mesh marks.
     */
    public StarMesh snap(GroundSnap.Field f, String kind) { snap = f; snapKind = kind; return this; }
    /** darkening factor for local ground colours; negative = off. Only used
     *  while snapping to a field, otherwise the given colour is kept */
    private float localFloor = -1;
    public StarMesh localColors(float floorK) { localFloor = floorK; return this; }
    /** which = 0 floor / 1 lip */
    int localRgb(int which, double x, double y, double z, int flat) {
        // Local colours need both a non-negative floor and a snap field; otherwise the caller's
        // flat colour comes back unchanged.
        if (localFloor < 0 || snap == null) return flat;
        int[] c = StarGround.colors(x, y, z);
        // which 0 returns c[0] darkened by localFloor; any other value returns c[1] as it is.
        return which == 0 ? darken(c[0], localFloor) : c[1];
    }
    /** y at the field, or {@code yRef} off it */
    double gy(double x, double yRef, double z) {
        // Callers treat a NaN result as no ground at that spot and skip the geometry that would
        // use it.
        return snap == null ? yRef : StarGround.y(snap, x, yRef, z);
    }
    /** true when the four heights span more than 0.6: a step one quad should not bridge */
    static boolean step(double a, double b, double c, double d) {
        // Example: heights 1.0, 1.2, 1.5 and 1.7 span 0.7, which is over 0.6, so the quad counts
        // as a step and is skipped.
        double mn = Math.min(Math.min(a, b), Math.min(c, d));
        double mx = Math.max(Math.max(a, b), Math.max(c, d));
        return mx - mn > 0.60;
    }
    /** tell StarGround this spot is marked; only while snapping to a field */
    void markGround(double x, double y, double z) {
        if (snap != null) StarGround.mark(snapKind, x, y, z);
    }

    StarMesh(class_287 buf, Matrix4f model, Matrix3f normal, class_243 cam, int mode,
             boolean fallback, float[] colA, float[] colB, boolean additive, int blend) {
        this.blend = blend;
        this.buf = buf;
        this.model = model;
        this.normal = normal;
        this.cam = cam;
        this.mode = mode;
        this.fallback = fallback;
        this.colA = colA;
        this.colB = colB;
        this.additive = additive;
        // Forward and the flat depth are sampled once here, so later camera movement does not
        // shift this mesh's flat plane.
        this.fwd = StarGl.camFwd;
        // depth (along forward) of the target point; flat holds every vertex's depth to this
        this.flatDepth = StarGl.lastAt.method_1020(cam).method_1026(fwd);
        // Sets both the tint and the fallback colour to white, so a vertex written before any
        // param() call still has a colour.
        param(1, 1, 1, 1);
    }

    public StarMesh param(float r, float g, float b, float a) {
        pr = r; pg = g; pb = b; pa = a;
        // With fallback on, the mode decides how r, g, b and a turn into the single flat colour.
        if (fallback) switch (mode) {
            // Example: r = 1 gives k = 0.55 and a colour of 0.45, 0.45 and 0.505 at full alpha.
            case 1: float k = class_3532.method_15363(r, 0, 1) * 0.55f;
                    fr = 1 - k; fg = 1 - k; fb = 1 - k * 0.9f; fa = 1; break;
            // Mode 4 ignores every argument and always writes a near-black opaque colour.
            case 4: fr = 0.01f; fg = 0.01f; fb = 0.02f; fa = 1; break;
            case 5: case 6: case 7: fr = r; fg = g; fb = b; fa = a; break;
            default:
                // g and b are not used here. r blends from colB at 0 to colA at 1, so r = 0.25
                // gives 75% colB and 25% colA.
                float v = class_3532.method_15363(r, 0, 1);
                fr = colB[0] * (1 - v) + colA[0] * v;
                fg = colB[1] * (1 - v) + colA[1] * v;
                fb = colB[2] * (1 - v) + colA[2] * v;
                // Additive meshes write only 60% of the given alpha, for example a = 1 becomes
                // 0.6.
                fa = a * (additive ? 0.6f : 1f);
                break;
        }
        return this;
    }

    /** explicit colour, alpha via param. */
    public StarMesh rgb(int c, float a) {
        // Example: 0xFF8000 becomes r 1.0, g 128/255 ≈ 0.502, b 0.
        return param(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, a);
    }

    void vert(double rx, double ry, double rz, float u, float v, double nx, double ny, double nz) {
        // flat: slide the vertex along forward onto the fixed depth
        if (flat) {
            // Depth of the vertex along forward, measured from the camera.
            double z = (rx - cam.field_1352) * fwd.field_1352 + (ry - cam.field_1351) * fwd.field_1351
                    + (rz - cam.field_1350) * fwd.field_1350;
            // Moving the vertex back along forward by this difference puts it at the target's
            // depth, so every vertex lands on one plane.
            double pull = z - flatDepth;
            rx -= fwd.field_1352 * pull; ry -= fwd.field_1351 * pull; rz -= fwd.field_1350 * pull;
            // the normal faces the camera
            nx = -fwd.field_1352; ny = -fwd.field_1351; nz = -fwd.field_1350;
        }
        // ribbon: squash height toward the target
        if (ribbon) ry = StarGl.lastAt.field_1351 + (ry - StarGl.lastAt.field_1351) * 0.04;
        // The camera is subtracted in double before the cast to float, so float only ever holds
        // the small camera-relative offsets.
        buf.method_22918(model, (float) (rx - cam.field_1352), (float) (ry - cam.field_1351), (float) (rz - cam.field_1350))
                .method_22913(u, v);
        if (fallback) {
            // colour precomputed by param()
            buf.method_22915(fr, fg, fb, class_3532.method_15363(fa, 0, 1));
        } else {
            // clamped tint from param()
            buf.method_22915(class_3532.method_15363(pr, 0, 1), class_3532.method_15363(pg, 0, 1),
                    class_3532.method_15363(pb, 0, 1), class_3532.method_15363(pa, 0, 1));
        }
        buf.method_23763(normal, (float) nx, (float) ny, (float) nz).method_1344();
    }

    void vert(class_243 p, float u, float v, class_243 n) {
        vert(p.field_1352, p.field_1351, p.field_1350, u, v, n.field_1352, n.field_1351, n.field_1350);
    }

    /** Four corners with one normal each, corner order NW, NE, SE, SW. */
    public void quad(class_243 nw, class_243 ne, class_243 se, class_243 sw,
                     class_243 n0, class_243 n1, class_243 n2, class_243 n3,
                     float u0, float v0, float u1, float v1) {
        // The four vertices go out in NW, NE, SE, SW order, so callers set the winding by the
        // order they pass corners in.
        vert(nw, u0, v0, n0); vert(ne, u1, v0, n1); vert(se, u1, v1, n2); vert(sw, u0, v1, n3);
        quads++;
        // flat forces every normal to -forward
        class_243 n = flat ? fwd.method_22882() : n0;
        // 0.9995 is a cosine of about 1.8°. With flat set, every quad outside mode 7 counts here,
        // because its normal is -forward.
        if (mode != 7 && Math.abs(n.field_1352 * fwd.field_1352 + n.field_1351 * fwd.field_1351 + n.field_1350 * fwd.field_1350) > 0.9995) camFacing++;
    }

    /** Quad with one face normal taken from its first, second and fourth corners. */
    public void flat(class_243 a, class_243 b, class_243 c, class_243 d,
                     float u0, float v0, float u1, float v1) {
        // The face normal comes from the edges a→b and a→d, so swapping b and d flips it. Callers
        // order corners to pick the facing side.
        class_243 n = b.method_1020(a).method_1036(d.method_1020(a));
        // Coincident corners give a near-zero normal; straight up is used so normalising never
        // divides by zero.
        if (n.method_1027() < 1e-12) n = new class_243(0, 1, 0); else n = n.method_1029();
        quad(a, b, c, d, n, n, n, n, u0, v0, u1, v1);
    }

    /** Flat triangle, drawn as a quad with the last corner doubled. */
    public void tri(class_243 a, class_243 b, class_243 c) {
        class_243 n = b.method_1020(a).method_1036(c.method_1020(a));
        if (n.method_1027() < 1e-12) n = new class_243(0, 1, 0); else n = n.method_1029();
        // The last corner is doubled to close the triangle. That is one degenerate edge, and quads
        // counts it once.
        quad(a, b, c, c, n, n, n, n, 0, 0, 1, 1);
    }

    // orthonormal pair around a direction, shared by every ring primitive below
    static class_243[] basis(class_243 d) {
        // Near-vertical directions switch the reference to +X, because crossing with a nearly
        // parallel +Y would give an unstable, near-zero result.
        class_243 ref = Math.abs(d.field_1351) > 0.92 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
        class_243 a = d.method_1036(ref).method_1029();
        // Second axis of the frame, so the pair and d are mutually perpendicular.
        class_243 b = a.method_1036(d).method_1029();
        return new class_243[] {a, b};
    }

    /** Ring-stitched tube along a polyline with a radius per point; with caps,
     *  a disc closes each end unless its radius is near zero. */
    public void tube(class_243[] path, float[] rad, int sides, boolean caps) {
        thinCalls++;
        int n = path.length;
        // thinCalls is counted even when fewer than two points mean nothing is drawn.
        if (n < 2) return;
        // parallel-transport frames so the ring does not twist along a long strand
        class_243[] e1 = new class_243[n], e2 = new class_243[n];
        class_243 lastB = null;
        for (int i = 0; i < n; i++) {
            // Central difference of the neighbours; the first and last points fall back to a
            // one-sided difference.
            class_243 tan = path[Math.min(n - 1, i + 1)].method_1020(path[Math.max(0, i - 1)]);
            // Coincident neighbours give no tangent, so straight up is used instead.
            if (tan.method_1027() < 1e-10) tan = new class_243(0, 1, 0);
            class_243 t = tan.method_1029();
            class_243 b;
            if (lastB == null) b = basis(t)[0];
            else {
                // Last frame's b is projected onto the plane perpendicular to the new tangent,
                // which carries the ring orientation forward without spin.
                class_243 proj = lastB.method_1020(t.method_1021(lastB.method_1026(t)));
                // If the tangent turned parallel to the old b, the projection collapses and a
                // fresh basis is taken.
                b = proj.method_1027() < 1e-8 ? basis(t)[0] : proj.method_1029();
            }
            e1[i] = b;
            // Second ring axis, perpendicular to both b and the tangent.
            e2[i] = b.method_1036(t).method_1029();
            lastB = b;
        }
        for (int i = 0; i < n - 1; i++) {
            // u runs 0→1 along the path and v 0→1 around the ring, so one texture wraps the whole
            // strand.
            float vu = (float) i / (n - 1), vu1 = (float) (i + 1) / (n - 1);
            for (int s = 0; s < sides; s++) {
                double a0 = Math.PI * 2 * s / sides, a1 = Math.PI * 2 * (s + 1) / sides;
                class_243 d0 = e1[i].method_1021(Math.cos(a0)).method_1019(e2[i].method_1021(Math.sin(a0)));
                class_243 d1 = e1[i].method_1021(Math.cos(a1)).method_1019(e2[i].method_1021(Math.sin(a1)));
                class_243 d2 = e1[i + 1].method_1021(Math.cos(a0)).method_1019(e2[i + 1].method_1021(Math.sin(a0)));
                class_243 d3 = e1[i + 1].method_1021(Math.cos(a1)).method_1019(e2[i + 1].method_1021(Math.sin(a1)));
                // The corners go d0 and d1 on ring i, then d3 and d2 on ring i+1, matching quad's
                // NW, NE, SE, SW order.
                quad(path[i].method_1019(d0.method_1021(rad[i])), path[i].method_1019(d1.method_1021(rad[i])),
                     path[i + 1].method_1019(d3.method_1021(rad[i + 1])), path[i + 1].method_1019(d2.method_1021(rad[i + 1])),
                     d0, d1, d3, d2, vu, (float) s / sides, vu1, (float) (s + 1) / sides);
            }
        }
        if (caps) {
            // Cap normals point away from the neighbouring point, so each end disc faces outward
            // along the strand.
            disc(path[0], path[0].method_1020(path[1]).method_1029(), e1[0], e2[0], rad[0], sides);
            disc(path[n - 1], path[n - 1].method_1020(path[n - 2]).method_1029(), e1[n - 1], e2[n - 1], rad[n - 1], sides);
        }
    }

    private void disc(class_243 c, class_243 n, class_243 e1, class_243 e2, float r, int sides) {
        // Radii of 1e-4 or less skip the cap, so tapered ends like flushRun's thinned tips get no
        // sliver disc.
        if (r <= 1e-4f) return;
        for (int s = 0; s < sides; s++) {
            double a0 = Math.PI * 2 * s / sides, a1 = Math.PI * 2 * (s + 1) / sides;
            class_243 p0 = c.method_1019(e1.method_1021(Math.cos(a0) * r)).method_1019(e2.method_1021(Math.sin(a0) * r));
            class_243 p1 = c.method_1019(e1.method_1021(Math.cos(a1) * r)).method_1019(e2.method_1021(Math.sin(a1) * r));
            // A triangle fan from the centre: each wedge is a quad with the last corner doubled.
            quad(c, p0, p1, p1, n, n, n, n, 0, 0, 1, 1);
        }
    }

    /** Tapered cylinder a to b, radius ra at a, rb at b. */
    public void cylinder(class_243 a, class_243 b, float ra, float rb, int sides, int rings, boolean caps) {
        // rings segments need rings+1 points; rings of 1 or more gives tube() the two points it
        // needs.
        class_243[] path = new class_243[rings + 1];
        float[] rad = new float[rings + 1];
        for (int i = 0; i <= rings; i++) {
            // k runs 0→1, so both the position and the radius go linearly from a/ra to b/rb.
            float k = (float) i / rings;
            path[i] = a.method_35590(b, k);
            rad[i] = ra + (rb - ra) * k;
        }
        tube(path, rad, sides, caps);
    }

    /** Warped sphere. wob 0 is a perfect ball, larger wob distorts it more;
     *  t animates it. */
    public void sphere(class_243 c, float r, int lat, int lon, float wob, float t) {
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                // Row i = 0 sits on the top pole, where every j maps to (0,1,0), so the quads
                // there have two coincident corners.
                class_243 n00 = sph(i, j, lat, lon), n01 = sph(i, j + 1, lat, lon);
                class_243 n11 = sph(i + 1, j + 1, lat, lon), n10 = sph(i + 1, j, lat, lon);
                quad(c.method_1019(n00.method_1021(rr(n00, r, wob, t))),
                     c.method_1019(n01.method_1021(rr(n01, r, wob, t))),
                     c.method_1019(n11.method_1021(rr(n11, r, wob, t))),
                     c.method_1019(n10.method_1021(rr(n10, r, wob, t))),
                     n00, n01, n11, n10, (float) j / lon, (float) i / lat, (float) (j + 1) / lon, (float) (i + 1) / lat);
            }
        }
    }

    public void ellipsoid(class_243 c, float rx, float ry, float rz, int lat, int lon, float wob, float t) {
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                class_243[] n = {sph(i, j, lat, lon), sph(i, j + 1, lat, lon), sph(i + 1, j + 1, lat, lon), sph(i + 1, j, lat, lon)};
                class_243[] p = new class_243[4], nn = new class_243[4];
                for (int k = 0; k < 4; k++) {
                    // The wobble scale comes from the unit-sphere direction with r = 1 and is
                    // applied to all three axes. The normal below ignores it and stays that of the
                    // smooth ellipsoid.
                    float sc = rr(n[k], 1f, wob, t);
                    p[k] = c.method_1031(n[k].field_1352 * rx * sc, n[k].field_1351 * ry * sc, n[k].field_1350 * rz * sc);
                    // normal from the gradient of the ellipsoid equation
                    nn[k] = new class_243(n[k].field_1352 / rx, n[k].field_1351 / ry, n[k].field_1350 / rz).method_1029();
                }
                quad(p[0], p[1], p[2], p[3], nn[0], nn[1], nn[2], nn[3], (float) j / lon, (float) i / lat, (float) (j + 1) / lon, (float) (i + 1) / lat);
            }
        }
    }

    /** Open cut along a path: lip and wall on both sides, and a floor between them. */
    public void scar(class_243[] path, float span, float depth, int lipRgb, int faceRgb, int floorRgb, float alpha, long seed) {
        int n = path.length;
        if (n < 2) return;
        // The same seed always gives the same widths and rim heights, so a scar keeps its shape
        // from frame to frame.
        Random rng = new Random(seed);
        double[] hw = new double[n], dz = new double[n];
        class_243[] side = new class_243[n];
        for (int i = 0; i < n; i++) {
            // side vector in the horizontal plane
            class_243 tan = path[Math.min(n - 1, i + 1)].method_1020(path[Math.max(0, i - 1)]);
            // A horizontal perpendicular to the tangent, so the cut spreads sideways even where
            // the path climbs.
            class_243 s = new class_243(-tan.field_1350, 0, tan.field_1352);
            side[i] = s.method_1027() < 1e-10 ? new class_243(1, 0, 0) : s.method_1029();
            // width tapers toward the ends, with per-joint variance
            double taper = Math.min(1, Math.min(i, n - 1 - i) / 1.5 + 0.3);
            // Half-width varies per joint between 0.72 and 1.28 of the tapered value; the rim lift
            // dz is 0.035 to 0.075.
            hw[i] = span * 0.5 * taper * (0.72 + 0.56 * rng.nextDouble());
            dz[i] = 0.035 + 0.04 * rng.nextDouble();
        }
        class_243 bot = new class_243(0, -depth, 0);
        for (int i = 0; i < n - 1; i++) {
            float u = (float) i / (n - 1), u1 = (float) (i + 1) / (n - 1);
            // bottom edge of each side's wall, shared with the floor strip
            class_243[] floorPts = new class_243[4];
            for (int s = 0; s < 2; s++) {
                double sgn = s == 0 ? 1 : -1;
                class_243 o0 = side[i].method_1021(sgn), o1 = side[i + 1].method_1021(sgn);
                // Each side has three lines: the outer edge at 1.5 half-widths, the raised rim at
                // 1 half-width, and the bottom at 0.38 half-widths, sunk by depth.
                class_243 out0 = path[i].method_1019(o0.method_1021(hw[i] * 1.5));
                class_243 out1 = path[i + 1].method_1019(o1.method_1021(hw[i + 1] * 1.5));
                class_243 rim0 = path[i].method_1019(o0.method_1021(hw[i])).method_1031(0, dz[i], 0);
                class_243 rim1 = path[i + 1].method_1019(o1.method_1021(hw[i + 1])).method_1031(0, dz[i + 1], 0);
                class_243 bot0 = path[i].method_1019(o0.method_1021(hw[i] * 0.38)).method_1019(bot);
                class_243 bot1 = path[i + 1].method_1019(o1.method_1021(hw[i + 1] * 0.38)).method_1019(bot);
                rgb(lipRgb, alpha);
                flat(out0, out1, rim1, rim0, u, 0, u1, 0.3f);
                rgb(faceRgb, alpha);
                flat(rim0, rim1, bot1, bot0, u, 0.3f, u1, 0.9f);
                // Slots 0 and 1 hold the +side bottom edge, 2 and 3 the −side bottom edge.
                floorPts[s * 2] = bot0;
                floorPts[s * 2 + 1] = bot1;
            }
            rgb(floorRgb, alpha);
            // The order 0, 1, 3, 2 walks the floor's outline without crossing it, so the face is a
            // proper quad between the two wall bottoms.
            flat(floorPts[0], floorPts[1], floorPts[3], floorPts[2], u, 0.9f, u1, 1f);
        }
    }

    static float rr(class_243 n, float r, float wob, float t) {
        // No wobble means an exact radius, and the sines are not evaluated.
        if (wob <= 0) return r;
        // product of two waves plus a third, so the surface wobbles unevenly over time
        double s = Math.sin(n.field_1352 * 5.1 + t * 3.1) * Math.sin(n.field_1351 * 4.3 - t * 2.3)
                 + Math.sin(n.field_1350 * 6.7 + t * 1.7) * 0.6;
        // s stays within ±1.6, so wob = 0.5 scales the radius between 0.6 and 1.4 of r.
        return (float) (r * (1.0 + wob * s * 0.5));
    }

    static class_243 sph(int i, int j, int lat, int lon) {
        // th goes 0→π from the top pole (y = 1) to the bottom; ph goes once around.
        double th = Math.PI * i / lat, ph = 2 * Math.PI * j / lon;
        return new class_243(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
    }

    /** Torus ring of major radius R, tube radius r, centred c with the given axis. */
    public void torus(class_243 c, class_243 axis, float R, float r, int seg, int tseg) {
        thinCalls++;
        class_243[] bs = basis(axis.method_1029());
        class_243 e1 = bs[0], e2 = bs[1];
        class_243 ax = axis.method_1029();
        for (int i = 0; i < seg; i++) {
            for (int j = 0; j < tseg; j++) {
                class_243[] p = new class_243[4], nn = new class_243[4];
                int[][] ij = {{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}};
                for (int k = 0; k < 4; k++) {
                    double a = Math.PI * 2 * ij[k][0] / seg, b = Math.PI * 2 * ij[k][1] / tseg;
                    class_243 ring = e1.method_1021(Math.cos(a)).method_1019(e2.method_1021(Math.sin(a)));
                    // Tube offset direction: in the plane of the ring direction and the axis. It
                    // doubles as the unit surface normal.
                    class_243 tube = ring.method_1021(Math.cos(b)).method_1019(ax.method_1021(Math.sin(b)));
                    p[k] = c.method_1019(ring.method_1021(R)).method_1019(tube.method_1021(r));
                    nn[k] = tube;
                }
                quad(p[0], p[1], p[2], p[3], nn[0], nn[1], nn[2], nn[3],
                        (float) i / seg, (float) j / tseg, (float) (i + 1) / seg, (float) (j + 1) / tseg);
            }
        }
    }

    /** Oriented box with half-extents along ax/ay/az. */
    public void box(class_243 c, class_243 ax, class_243 ay, class_243 az, double hx, double hy, double hz) {
        class_243 x = ax.method_1021(hx), y = ay.method_1021(hy), z = az.method_1021(hz);
        class_243[] v = new class_243[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks the sign along x, bit 1 along y and bit 2 along z, so v[7] is the
            // +,+,+ corner.
            v[i] = c.method_1019(x.method_1021((i & 1) == 0 ? -1 : 1))
                    .method_1019(y.method_1021((i & 2) == 0 ? -1 : 1))
                    .method_1019(z.method_1021((i & 4) == 0 ? -1 : 1));
        }
        // Each face is ordered so flat()'s edge normal points outward when ax, ay and az form a
        // right-handed set. Reordering a row turns that face inward.
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        for (int[] f : faces) flat(v[f[0]], v[f[1]], v[f[2]], v[f[3]], 0, 0, 1, 1);
    }

    public void box(class_243 c, double hx, double hy, double hz) {
        box(c, new class_243(1, 0, 0), new class_243(0, 1, 0), new class_243(0, 0, 1), hx, hy, hz);
    }

    /** box rotated by yaw, pitch and roll. */
    public void boxRot(class_243 c, double hx, double hy, double hz, double yaw, double pitch, double roll) {
        class_243[] a = axes(yaw, pitch, roll);
        box(c, a[0], a[1], a[2], hx, hy, hz);
    }

    static class_243[] axes(double yaw, double pitch, double roll) {
        // rotation order — roll (Z), then pitch (X), then yaw (Y)
        class_243 ax = new class_243(1, 0, 0), ay = new class_243(0, 1, 0), az = new class_243(0, 0, 1);
        ax = rotZ(ax, roll); ay = rotZ(ay, roll); az = rotZ(az, roll);
        ax = rotX(ax, pitch); ay = rotX(ay, pitch); az = rotX(az, pitch);
        // Yaw is narrowed to float for this call, unlike roll and pitch.
        ax = ax.method_1024((float) yaw); ay = ay.method_1024((float) yaw); az = az.method_1024((float) yaw);
        return new class_243[] {ax, ay, az};
    }

    static class_243 rotX(class_243 v, double a) {
        double cs = Math.cos(a), sn = Math.sin(a);
        return new class_243(v.field_1352, v.field_1351 * cs - v.field_1350 * sn, v.field_1351 * sn + v.field_1350 * cs);
    }

    static class_243 rotZ(class_243 v, double a) {
        double cs = Math.cos(a), sn = Math.sin(a);
        return new class_243(v.field_1352 * cs - v.field_1351 * sn, v.field_1352 * sn + v.field_1351 * cs, v.field_1350);
    }

    /** faceted polyhedron from a standard 20-face icosahedron, a shell of
     *  discrete facets so each one shades as its own plane. */
    public void ico(class_243 c, float r) {
        double phi = (1 + Math.sqrt(5)) / 2;
        double[][] v = {{-1, phi, 0}, {1, phi, 0}, {-1, -phi, 0}, {1, -phi, 0}, {0, -1, phi}, {0, 1, phi},
                {0, -1, -phi}, {0, 1, -phi}, {phi, 0, -1}, {phi, 0, 1}, {-phi, 0, -1}, {-phi, 0, 1}};
        int[][] f = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4},
                {11, 10, 2}, {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
                {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
        // Raw icosahedron corners lie at sqrt(1 + φ²) ≈ 1.902 from the centre; this scale puts
        // every corner at exactly r.
        double s = r / Math.sqrt(1 + phi * phi);
        for (int[] t : f) {
            tri(c.method_1031(v[t[0]][0] * s, v[t[0]][1] * s, v[t[0]][2] * s),
                c.method_1031(v[t[1]][0] * s, v[t[1]][1] * s, v[t[1]][2] * s),
                c.method_1031(v[t[2]][0] * s, v[t[2]][1] * s, v[t[2]][2] * s));
        }
    }

    /** Cone shell from apex along dir with the given half-angle, drawn twice:
     *  the second shell is offset outward by mouthLift. */
    public void coneShell(class_243 apex, class_243 dir, float len, float mouthHalf, int seg,
                          int rings, float mouthLift) {
        thinCalls++;
        class_243 ax = dir.method_1029();
        class_243[] bs = basis(ax);
        class_243 e1 = bs[0], e2 = bs[1];
        float half = mouthHalf;
        for (int L = 0; L < 2; L++) {
            // The lift is added at every ring, including the apex, so the second shell starts as a
            // ring of radius mouthLift rather than a point.
            float lift = L == 0 ? 0 : mouthLift; // second shell sits further out
            for (int i = 0; i < rings; i++) {
                float ti = (float) i / rings, ti1 = (float) (i + 1) / rings;
                for (int j = 0; j < seg; j++) {
                    double a0 = Math.PI * 2 * j / seg, a1 = Math.PI * 2 * (j + 1) / seg;
                    class_243[] p = new class_243[4], nn = new class_243[4];
                    double[][] t = {{ti, a0}, {ti, a1}, {ti1, a1}, {ti1, a0}};
                    for (int k = 0; k < 4; k++) {
                        double taper = t[k][0], a = t[k][1];
                        class_243 ring = e1.method_1021(Math.cos(a)).method_1019(e2.method_1021(Math.sin(a)));
                        double rr = Math.tan(half) * len * taper + lift;
                        p[k] = apex.method_1019(ax.method_1021(len * taper)).method_1019(ring.method_1021(rr));
                        // cone wall normal
                        nn[k] = ring.method_1021(Math.cos(half)).method_1020(ax.method_1021(Math.sin(half)));
                    }
                    // Each call draws 2 × rings × seg quads, one full set per shell.
                    quad(p[0], p[1], p[2], p[3], nn[0], nn[1], nn[2], nn[3],
                            ti, (float) j / seg, ti1, (float) (j + 1) / seg);
                }
            }
        }
    }

    /** crescent tube swept around c from angle a0 to a1 in the fwd/side plane,
     *  thinning toward both ends. */
    public void crescent(class_243 c, class_243 fwd, class_243 side, float r, float a0, float a1,
                         float tw, float rr, int segs, float taper) {
        thinCalls++;
        // Within this method fwd is the parameter, not the camera-forward field used by the flat
        // option.
        class_243 top = fwd.method_1036(side).method_1029();
        int nu = 8;
        class_243[] prevRing = null;
        class_243[] prevNorm = null;
        for (int i = 0; i <= segs; i++) {
            float k = (float) i / segs;
            double ang = a0 + (a1 - a0) * k;
            class_243 tan = fwd.method_1021(Math.cos(ang)).method_1019(side.method_1021(Math.sin(ang)));
            class_243 ctr = c.method_1019(tan.method_1021(r));
            // Example: k = 0 gives sin(0.08π) ≈ 0.25, k = 0.5 about 1.0, and k = 1 about 0.22 × (1
            // − taper). It is never below 0.05, so a ring never collapses to a point.
            float fade = Math.max(0.05f, (float) Math.sin(Math.PI * class_3532.method_15363(k * 0.85f + 0.08f, 0, 1)) * (1f - taper * k));
            class_243[] ring = new class_243[nu], norm = new class_243[nu];
            for (int s = 0; s < nu; s++) {
                double gtheta = Math.PI * 2 * s / nu;
                double px = Math.cos(gtheta) * tw * 0.5 * fade, py = Math.sin(gtheta) * rr * 0.5 * fade;
                ring[s] = ctr.method_1019(tan.method_1021(px)).method_1019(top.method_1021(py));
                // Normal of an ellipse with semi-axes tw and rr: each axis is weighted by the
                // other's radius.
                norm[s] = tan.method_1021(Math.cos(gtheta) * rr).method_1019(top.method_1021(Math.sin(gtheta) * tw)).method_1029();
            }
            // The first ring only seeds prevRing, so segs + 1 rings give segs bands of nu quads.
            if (prevRing != null) {
                for (int s = 0; s < nu; s++) {
                    int s1 = (s + 1) % nu;
                    quad(prevRing[s], prevRing[s1], ring[s1], ring[s], prevNorm[s], prevNorm[s1], norm[s1], norm[s],
                            (float) (i - 1) / segs, (float) s / nu, k, (float) (s + 1) / nu);
                }
            }
            prevRing = ring;
            prevNorm = norm;
        }
    }

    /** groove along a path, a raised lip to either side, walls down to the
     *  bottom line and, when glow is set, a thin strip along the bottom. */
    public void groove(class_243[] path, float w, float depth, boolean glow) {
        for (int i = 0; i < path.length - 1; i++) {
            class_243 a = path[i], b = path[i + 1];
            class_243 dir = b.method_1020(a);
            // Zero-length segments are skipped, because they have no direction to build a side
            // vector from.
            if (dir.method_1027() < 1e-8) continue;
            // A horizontal side vector of length w/2, perpendicular to the segment in plan view.
            class_243 sd = new class_243(-dir.field_1350, 0, dir.field_1352).method_1029().method_1021(w * 0.5);
            class_243 drop = new class_243(0, -depth, 0);
            class_243 lo0 = a.method_1019(sd), ro0 = a.method_1020(sd), lo1 = b.method_1019(sd), ro1 = b.method_1020(sd);
            class_243 lo0b = a.method_1019(drop), lo1b = b.method_1019(drop);
            float u0 = (float) i / (path.length - 1), u1 = (float) (i + 1) / (path.length - 1);
            // raised lips on both sides
            class_243 up = new class_243(0, 0.045, 0);
            // Lips reach 0.6 of the half-width beyond each edge and stand 0.045 up.
            class_243 out = sd.method_1021(0.6);
            flat(lo0.method_1019(out), lo1.method_1019(out), lo1.method_1019(up), lo0.method_1019(up), u0, 0, u1, 0.3f);
            flat(lo0.method_1019(up), lo1.method_1019(up), lo1, lo0, u0, 0, u1, 0.3f);
            flat(ro1.method_1020(out), ro0.method_1020(out), ro0.method_1019(up), ro1.method_1019(up), u0, 0, u1, 0.3f);
            flat(ro1.method_1019(up), ro0.method_1019(up), ro0, ro1, u0, 0, u1, 0.3f);
            // walls down to the bottom line
            flat(lo0, lo1, lo1b, lo0b, u0, 0.3f, u1, 0.9f);
            // Both walls meet on the centre line at depth, which makes a V-shaped cross-section;
            // the right wall's corners are reversed so it faces the other way.
            flat(ro1, ro0, lo0b, lo1b, u0, 0.3f, u1, 0.9f);
            if (glow) {
                double len = dir.method_1033();
                class_243 d = dir.method_1029();
                class_243 mid = lo0b.method_35590(lo1b, 0.5).method_1031(0, 0.02, 0);
                // The glow box is half the segment long each way, 0.025 high either side of a
                // point 0.02 above the bottom, and ±0.12 w wide.
                box(mid, d, new class_243(0, 1, 0), new class_243(-d.field_1350, 0, d.field_1352), len * 0.5, 0.025, w * 0.12);
            }
        }
    }

    /** swept blade from base along dir, tip closed to a point, with a slight
     *  curve toward bow. */
    public void blade(class_243 base, class_243 dir, class_243 bow, float len, float w, float th) {
        class_243 ax = dir.method_1029();
        // bow minus its component along the blade gives the curve direction, so bow must not be
        // parallel to dir.
        class_243 sd = bow.method_1020(ax.method_1021(bow.method_1026(ax))).method_1029();
        class_243 nrm = ax.method_1036(sd).method_1029();
        int n = 6;
        for (int i = 0; i < n; i++) {
            float t0 = (float) i / n, t1 = (float) (i + 1) / n;
            // taper to a point over the last 14%
            float w0 = t0 > 0.86f ? w * (1f - (t0 - 0.86f) / 0.14f) : w;
            // With n = 6 the near ends stop at t = 5/6 ≈ 0.83 and never taper; only the tip end of
            // the last segment does, down to the floor 0.02 w.
            float w1 = t1 > 0.86f ? w * Math.max(0.02f, 1f - (t1 - 0.86f) / 0.14f) : w;
            // Sideways bow peaks at 0.02 × len at mid-blade, for example 0.04 for len 2, and is
            // zero at both ends.
            double c0 = 0.02 * Math.sin(Math.PI * t0) * len, c1 = 0.02 * Math.sin(Math.PI * t1) * len;
            class_243 p0 = base.method_1019(ax.method_1021(len * t0)).method_1019(sd.method_1021(c0));
            class_243 p1 = base.method_1019(ax.method_1021(len * t1)).method_1019(sd.method_1021(c1));
            // one face on +nrm and one on -nrm, edges on +-w/2 across sd
            class_243 a0 = p0.method_1020(sd.method_1021(w0 * 0.5)), b0 = p0.method_1019(sd.method_1021(w0 * 0.5));
            class_243 a1 = p1.method_1020(sd.method_1021(w1 * 0.5)), b1 = p1.method_1019(sd.method_1021(w1 * 0.5));
            class_243 off = nrm.method_1021(th * 0.5);
            // Only the −sd edge is pushed out by ±th/2, so the cross-section is a wedge: thick at
            // the back edge and meeting at a sharp +sd edge.
            quad(a0.method_1019(off), a1.method_1019(off), b1, b0, nrm, nrm, nrm, nrm, t0, 0, t1, 1);
            quad(a0.method_1020(off), b0, b1, a1.method_1020(off), nrm.method_22882(), nrm.method_22882(), nrm.method_22882(), nrm.method_22882(), t0, 0, t1, 1);
            // back edge on the -sd side
            quad(a0.method_1019(off), a0.method_1020(off), a1.method_1020(off), a1.method_1019(off), sd.method_22882(), sd.method_22882(), sd.method_22882(), sd.method_22882(), t0, 0, t1, 0.05f);
        }
    }

    /** Annulus from radius r0 to r1 around axis, thickness u0 at the inner edge
     *  to u1 at the outer, closed along both rims. */
    public void disk(class_243 c, class_243 axis, float r0, float r1, float u0, float u1, int seg, int rings) {
        class_243 ax = axis.method_1029();
        class_243[] b = basis(ax);
        for (int i = 0; i < rings; i++) {
            float ta = (float) i / rings, tb = (float) (i + 1) / rings;
            float ra = r0 + (r1 - r0) * ta, rb = r0 + (r1 - r0) * tb;
            float ua = u0 + (u1 - u0) * ta, ub = u0 + (u1 - u0) * tb;
            // The thickness is split evenly above and below the disk plane.
            float ha = ua * 0.5f, hb = ub * 0.5f;
            for (int j = 0; j < seg; j++) {
                double a0 = Math.PI * 2 * j / seg, a1 = Math.PI * 2 * (j + 1) / seg;
                class_243 d0 = b[0].method_1021(Math.cos(a0)).method_1019(b[1].method_1021(Math.sin(a0)));
                class_243 d1 = b[0].method_1021(Math.cos(a1)).method_1019(b[1].method_1021(Math.sin(a1)));
                // Slope of the top surface is (ha − hb)/(rb − ra). When the disk thins outward,
                // the normals lean outward; the 1e-3 guard covers r0 == r1.
                float v0 = (float) j / seg, v1 = (float) (j + 1) / seg;
                // top normals tilt outward with the thickness slope
                class_243 nf0 = ax.method_1019(d0.method_1021((ha - hb) / Math.max(1e-3, (rb - ra)))).method_1029();
                class_243 nf1 = ax.method_1019(d1.method_1021((ha - hb) / Math.max(1e-3, (rb - ra)))).method_1029();
                quad(c.method_1019(d0.method_1021(ra)).method_1019(ax.method_1021(ha)),
                     c.method_1019(d1.method_1021(ra)).method_1019(ax.method_1021(ha)),
                     c.method_1019(d1.method_1021(rb)).method_1019(ax.method_1021(hb)),
                     c.method_1019(d0.method_1021(rb)).method_1019(ax.method_1021(hb)),
                     nf0, nf1, nf1, nf0, ta, v0, tb, v1);
                // bottom normals mirror the top ones across the disk plane
                class_243 nb0 = nf0.method_1020(ax.method_1021(2.0 * nf0.method_1026(ax)));
                class_243 nb1 = nf1.method_1020(ax.method_1021(2.0 * nf1.method_1026(ax)));
                // Corners run from the outer radius inward, the reverse of the top face, so the
                // bottom faces away from the axis direction.
                quad(c.method_1019(d0.method_1021(rb)).method_1020(ax.method_1021(hb)),
                     c.method_1019(d1.method_1021(rb)).method_1020(ax.method_1021(hb)),
                     c.method_1019(d1.method_1021(ra)).method_1020(ax.method_1021(ha)),
                     c.method_1019(d0.method_1021(ra)).method_1020(ax.method_1021(ha)),
                     nb0, nb1, nb1, nb0, tb, v0, ta, v1);
                // Inner rim wall only on the first ring, with normals pointing toward the centre.
                if (i == 0) quad(c.method_1019(d1.method_1021(ra)).method_1019(ax.method_1021(ha)),
                        c.method_1019(d0.method_1021(ra)).method_1019(ax.method_1021(ha)),
                        c.method_1019(d0.method_1021(ra)).method_1020(ax.method_1021(ha)),
                        c.method_1019(d1.method_1021(ra)).method_1020(ax.method_1021(ha)),
                        d1.method_22882(), d0.method_22882(), d0.method_22882(), d1.method_22882(), ta, v1, ta, v0);
                // Outer rim wall only on the last ring, with normals pointing outward.
                if (i == rings - 1) quad(c.method_1019(d0.method_1021(rb)).method_1019(ax.method_1021(hb)),
                        c.method_1019(d1.method_1021(rb)).method_1019(ax.method_1021(hb)),
                        c.method_1019(d1.method_1021(rb)).method_1020(ax.method_1021(hb)),
                        c.method_1019(d0.method_1021(rb)).method_1020(ax.method_1021(hb)),
                        d0, d1, d1, d0, tb, v0, tb, v1);
            }
        }
    }

    /** Shallow dent around c: a floor of concentric rings following the ground,
     *  a darkened inner rim rising to radius r and a lip out to 1.3 r. Quads that
     *  fall off the field or over a sheer step are skipped. */
    public void dent(class_243 c, float r, float dep, int n, int ringN, int lipRgb, int floorRgb, float alpha) {
        // Rim height above the ground, for example dep = 0.2 gives 0.14.
        double rise = 0.03 + dep * 0.55;
        double inner = r * 0.88;
        // ground heights: floor grid, inner rim edge, rim top and lip
        double[][] gh = new double[ringN + 1][n + 1];
        double[] rimH = new double[n + 1], lipH = new double[n + 1], outH = new double[n + 1];
        // band runs to n inclusive, and band n repeats angle 0 at 2π, so the last band closes onto
        // the first.
        for (int band = 0; band <= n; band++) {
            double a = Math.PI * 2 * band / n, ca = Math.cos(a), sa = Math.sin(a);
            // ±6% radius wobble. Its phase depends on r, so dents of different sizes get different
            // outlines.
            double wob = 1.0 + 0.06 * Math.sin(a * 5.0 + r); // uneven edge, not a clean circle
            for (int ring = 0; ring <= ringN; ring++) {
                double f = (double) ring / ringN;
                // Ring 0 is the centre itself for every band; the floor spans radius 0 to 0.88 r.
                gh[ring][band] = gy(c.field_1352 + ca * inner * f, c.field_1351, c.field_1350 + sa * inner * f);
            }
            outH[band] = gy(c.field_1352 + ca * inner * 0.98, c.field_1351, c.field_1350 + sa * inner * 0.98);
            rimH[band] = gy(c.field_1352 + ca * r * wob, c.field_1351, c.field_1350 + sa * r * wob);
            lipH[band] = gy(c.field_1352 + ca * r * 1.3, c.field_1351, c.field_1350 + sa * r * 1.3);
        }
        // floor: concentric rings from the centre out, fading toward the edge
        for (int ring = 0; ring < ringN; ring++) {
            float v0 = (float) ring / ringN, v1 = (float) (ring + 1) / ringN;
            // The floor sits 0.012 above the ground at the centre and 0.024 at the edge, keeping
            // it clear of the ground surface.
            double lift0 = 0.012 + 0.012 * v0, lift1 = 0.012 + 0.012 * v1;
            for (int band = 0; band < n; band++) {
                double h00 = gh[ring][band], h10 = gh[ring][band + 1];
                double h11 = gh[ring + 1][band + 1], h01 = gh[ring + 1][band];
                // Floor quads with any missing height, or spanning more than a 0.6 step, are
                // dropped rather than bridged.
                if (Double.isNaN(h00) || Double.isNaN(h10) || Double.isNaN(h11) || Double.isNaN(h01)
                        || step(h00, h10, h11, h01)) continue;
                double a0 = Math.PI * 2 * band / n, a1 = Math.PI * 2 * (band + 1) / n;
                double mA = (a0 + a1) * 0.5, rM = inner * (v0 + v1) * 0.5;
                int gum = localRgb(0, c.field_1352 + Math.cos(mA) * rM, h00 + 0.3, c.field_1350 + Math.sin(mA) * rM, floorRgb);
                // Example with ringN = 4, ring 0: the midpoint 0.125 gives a darken factor of
                // about 0.61 blended 12.5% back toward the local colour. Alpha falls from full on
                // ring 0 to alpha / ringN on the last ring.
                rgb(lerpRgb(darken(gum, 0.55f + 0.45f * (v0 + v1) * 0.5f), gum, (v0 + v1) * 0.5f), alpha * (1f - v0));
                class_243 nw = new class_243(c.field_1352 + Math.cos(a0) * inner * v0, h00 + lift0, c.field_1350 + Math.sin(a0) * inner * v0);
                class_243 ne = new class_243(c.field_1352 + Math.cos(a1) * inner * v0, h10 + lift0, c.field_1350 + Math.sin(a1) * inner * v0);
                class_243 se = new class_243(c.field_1352 + Math.cos(a1) * inner * v1, h11 + lift1, c.field_1350 + Math.sin(a1) * inner * v1);
                class_243 sw = new class_243(c.field_1352 + Math.cos(a0) * inner * v1, h01 + lift1, c.field_1350 + Math.sin(a0) * inner * v1);
                flat(nw, ne, se, sw, v0 * 0.9f, (float) band / n, v1 * 0.9f, (float) (band + 1) / n);
                // Only every other band is marked, which halves the marks per ring.
                if ((band & 1) == 0) markGround(nw.field_1352, h00 + lift0, nw.field_1350);
            }
        }
        // rim + lip: radial bands hugging the ground, skipped over any sheer step
        for (int band = 0; band < n; band++) {
            if (Double.isNaN(outH[band]) || Double.isNaN(outH[band + 1])
                    || Double.isNaN(rimH[band]) || Double.isNaN(rimH[band + 1])
                    || Double.isNaN(lipH[band]) || Double.isNaN(lipH[band + 1])
                    || step(outH[band], outH[band + 1], rimH[band], rimH[band + 1])
                    || step(rimH[band], rimH[band + 1], lipH[band], lipH[band + 1])) continue;
            double a0 = Math.PI * 2 * band / n, a1 = Math.PI * 2 * (band + 1) / n;
            double w0 = 1.0 + 0.06 * Math.sin(a0 * 5.0 + r), w1 = 1.0 + 0.06 * Math.sin(a1 * 5.0 + r);
            class_243 oa = new class_243(c.field_1352 + Math.cos(a0) * inner * 0.98, outH[band] + 0.024, c.field_1350 + Math.sin(a0) * inner * 0.98);
            class_243 ob = new class_243(c.field_1352 + Math.cos(a1) * inner * 0.98, outH[band + 1] + 0.024, c.field_1350 + Math.sin(a1) * inner * 0.98);
            // Rim points follow the same wobble as their radius, so an outlying point also sits
            // higher.
            class_243 ia = new class_243(c.field_1352 + Math.cos(a0) * r * w0, rimH[band] + rise * w0, c.field_1350 + Math.sin(a0) * r * w0);
            class_243 ib = new class_243(c.field_1352 + Math.cos(a1) * r * w1, rimH[band + 1] + rise * w1, c.field_1350 + Math.sin(a1) * r * w1);
            class_243 la = new class_243(c.field_1352 + Math.cos(a0) * r * 1.3, lipH[band] + 0.006, c.field_1350 + Math.sin(a0) * r * 1.3);
            class_243 lb = new class_243(c.field_1352 + Math.cos(a1) * r * 1.3, lipH[band + 1] + 0.006, c.field_1350 + Math.sin(a1) * r * 1.3);
            // Local colour is sampled 0.3 above the ground height, the same offset the floor uses.
            int rimc = darken(localRgb(0, ia.field_1352, rimH[band] + 0.3, ia.field_1350, floorRgb), 0.7f);
            rgb(rimc, 0f);
            flat(oa, ob, ib, ia, 0.9f, 0, 1, 1);
            int lipc = localRgb(1, la.field_1352, lipH[band] + 0.3, la.field_1350, lipRgb);
            rgb(lipc, 0f);
            flat(ia, ib, lb, la, 1, 0, 1, 1);
            if ((band & 1) == 0) markGround(la.field_1352, lipH[band] + 0.006, la.field_1350);
        }
    }

    /** scale each channel of an RGB int by k */
    static int darken(int c, float k) {
        // k above 1 can push a channel past 255 into the next one; the top byte of c is dropped.
        int r = (int) (((c >> 16) & 255) * k), g = (int) (((c >> 8) & 255) * k), b = (int) ((c & 255) * k);
        return (r << 16) | (g << 8) | b;
    }
    /** constant floor lift; the arguments are not used */
    static double depth(float u, float dep) {
        return 0.012;
    }
    static int lerpRgb(int a, int b, float t) {
        // Example: black to white at t = 0.5 gives 127 per channel (127.5 truncated), so 0x7F7F7F.
        t = class_3532.method_15363(t, 0, 1);
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bb = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | bb;
    }

    /** Octahedron around c, spun by ang about the vertical, poles 1.25 size up and down. */
    public void octa(class_243 c, float size, double ang) {
        // two perpendicular radii in the horizontal plane, plus a pole each way
        class_243 e1 = new class_243(Math.cos(ang), 0, Math.sin(ang)).method_1021(size);
        class_243 e2 = new class_243(-Math.sin(ang), 0, Math.cos(ang)).method_1021(size);
        class_243 up = new class_243(0, size * 1.25, 0);
        // Corners go around in order, so consecutive pairs are neighbouring corners of the square.
        class_243[] ring = {c.method_1019(e1), c.method_1019(e2), c.method_1020(e1), c.method_1020(e2)};
        for (int i = 0; i < 4; i++) {
            class_243 a = ring[i], b = ring[(i + 1) % 4];
            // faceted, each face shaded flat
            tri(c.method_1019(up), b, a);
            // The lower triangles take the pair in the opposite order, so their face normals point
            // downward and outward like the upper ones.
            tri(c.method_1020(up), a, b);
        }
    }

    /** Cube of half-size xy, stretched by z along dir and rolled about it. */
    public void stretchedBox(class_243 c, class_243 dir, double xy, double z, double roll) {
        // A zero direction falls back to straight up, so the box still gets a valid frame.
        class_243 ax = dir.method_1027() < 1e-8 ? new class_243(0, 1, 0) : dir.method_1029();
        // rotate the base basis about dir by `roll`
        class_243[] bs = basis(ax);
        class_243 e1 = bs[0], e2 = bs[1];
        class_243 h = e1.method_1021(Math.cos(roll)).method_1019(e2.method_1021(Math.sin(roll)));
        class_243 w = ax.method_1036(h).method_1029();
        // The half-extents are xy across both side axes and xy × z along dir.
        box(c, h, w, ax, xy, xy, xy * z);
    }

    /** Trench along a path: a floor strip, walls up to a raised rim of height h
     *  and an outer lip on both sides, each following the ground and tapered
     *  toward the ends. */
    public void trench(class_243[] path, float w, float h, int lipRgb, int floorRgb, float residue) {
        int n = path.length;
        if (n < 2) return;
        for (int i = 0; i < n - 1; i++) {
            class_243 a = path[i], b = path[i + 1];
            class_243 dir = b.method_1020(a);
            if (dir.method_1027() < 1e-8) continue;
            class_243 sd = new class_243(-dir.field_1350, 0, dir.field_1352).method_1029();
            // Taper at each end of the segment: 0.35 at the path ends, rising to 1 by the second
            // joint from either end.
            float k0 = Math.min(1f, Math.min(i, n - 1 - i) / 1.2f + 0.35f);
            float k1 = Math.min(1f, Math.min(i + 1, n - 2 - i) / 1.2f + 0.35f);
            // With two points both ends would sit at 0.35; a fixed 0.6 is used instead.
            if (n == 2) {
                k0 = 0.6f;
                k1 = 0.6f;
            }
            double hw0 = w * 0.5 * k0, hw1 = w * 0.5 * k1;
            float u0 = (float) i / (n - 1), u1 = (float) (i + 1) / (n - 1);
            // The floor spans 0.55 of the half-width each side, the rim top 0.85 and the outer lip
            // 1.5.
            class_243 fl0 = a.method_1019(sd.method_1021(hw0 * 0.55));
            class_243 fl1 = b.method_1019(sd.method_1021(hw1 * 0.55));
            class_243 fr0 = a.method_1020(sd.method_1021(hw0 * 0.55));
            class_243 fr1 = b.method_1020(sd.method_1021(hw1 * 0.55));
            // Ground is sampled at each floor corner, with the path point's own y as the
            // reference.
            double g0 = gy(fl0.field_1352, a.field_1351, fl0.field_1350);
            double g1 = gy(fl1.field_1352, b.field_1351, fl1.field_1350);
            double g2 = gy(fr0.field_1352, a.field_1351, fr0.field_1350);
            double g3 = gy(fr1.field_1352, b.field_1351, fr1.field_1350);
            boolean floorOk = !Double.isNaN(g0) && !Double.isNaN(g1) && !Double.isNaN(g2) && !Double.isNaN(g3)
                    && !step(g0, g1, g2, g3);
            // Both colours are sampled once per segment, at its start point.
            int floorC = localRgb(0, a.field_1352, g0 + 0.3, a.field_1350, floorRgb);
            int lipC = localRgb(1, a.field_1352, g0 + 0.3, a.field_1350, lipRgb);
            if (floorOk) {
                rgb(floorC, residue);
                // The floor sits 0.011 above the ground and takes alpha residue; the walls and
                // lips below are written with alpha 0.
                flat(new class_243(fl0.field_1352, g0 + 0.011, fl0.field_1350),
                     new class_243(fl1.field_1352, g1 + 0.011, fl1.field_1350),
                     new class_243(fr1.field_1352, g3 + 0.011, fr1.field_1350),
                     new class_243(fr0.field_1352, g2 + 0.011, fr0.field_1350), u0, 0.4f, u1, 0.6f);
                markGround(fl0.field_1352, g0 + 0.011, fl0.field_1350);
                markGround(fr1.field_1352, g3 + 0.011, fr1.field_1350);
            }
            for (int s = -1; s <= 1; s += 2) {
                // floor edge, rim top and outer lip on this side
                class_243 e0 = a.method_1019(sd.method_1021(s * hw0 * 0.55));
                class_243 e1 = b.method_1019(sd.method_1021(s * hw1 * 0.55));
                class_243 r0 = a.method_1019(sd.method_1021(s * hw0 * 0.85));
                class_243 r1 = b.method_1019(sd.method_1021(s * hw1 * 0.85));
                class_243 l0 = a.method_1019(sd.method_1021(s * hw0 * 1.5));
                class_243 l1 = b.method_1019(sd.method_1021(s * hw1 * 1.5));
                double ge0 = gy(e0.field_1352, a.field_1351, e0.field_1350);
                double ge1 = gy(e1.field_1352, b.field_1351, e1.field_1350);
                double gr0 = gy(r0.field_1352, a.field_1351, r0.field_1350);
                double gr1 = gy(r1.field_1352, b.field_1351, r1.field_1350);
                double gl0 = gy(l0.field_1352, a.field_1351, l0.field_1350);
                double gl1 = gy(l1.field_1352, b.field_1351, l1.field_1350);
                class_243 fe0 = new class_243(e0.field_1352, ge0 + 0.011, e0.field_1350);
                class_243 fe1 = new class_243(e1.field_1352, ge1 + 0.011, e1.field_1350);
                // The rim height shrinks with the same taper as the width, so the ends of the
                // trench are lower.
                class_243 top0 = new class_243(r0.field_1352, gr0 + h * k0, r0.field_1350);
                class_243 top1 = new class_243(r1.field_1352, gr1 + h * k1, r1.field_1350);
                class_243 lip0 = new class_243(l0.field_1352, gl0 + 0.006, l0.field_1350);
                class_243 lip1 = new class_243(l1.field_1352, gl1 + 0.006, l1.field_1350);
                if (!Double.isNaN(ge0) && !Double.isNaN(ge1) && !Double.isNaN(gr0) && !Double.isNaN(gr1)
                        && !step(ge0, ge1, gr0, gr1)) {
                    rgb(floorC, 0f);
                    // winding flips with the side so both walls face inward
                    if (s > 0) flat(fe0, fe1, top1, top0, u0, 0.3f, u1, 0.4f);
                    else flat(fe1, fe0, top0, top1, u0, 0.3f, u1, 0.4f);
                }
                if (!Double.isNaN(gr0) && !Double.isNaN(gr1) && !Double.isNaN(gl0) && !Double.isNaN(gl1)
                        && !step(gr0, gr1, gl0, gl1)) {
                    rgb(lipC, 0f);
                    if (s > 0) flat(top0, top1, lip1, lip0, u0, 0, u1, 0.3f);
                    else flat(top1, top0, lip0, lip1, u0, 0, u1, 0.3f);
                    markGround(lip0.field_1352, gl0 + 0.006, lip0.field_1350);
                }
            }
        }
    }

    /** Tube ring of radius R around c, lifted above the ground; breaks where
     *  the ground is missing, each unbroken run drawn as its own tube. */
    public void groundRing(class_243 c, float R, float lift, float tube, int seg, int sides) {
        // Rings with a radius of 0.01 or less draw nothing.
        if (R <= 0.01f) return;
        List<class_243> run = new ArrayList<>();
        // seg + 1 samples, with the last one back at angle 0, so an unbroken ring closes on
        // itself.
        for (int i = 0; i <= seg; i++) {
            double a = Math.PI * 2 * i / seg;
            double x = c.field_1352 + Math.cos(a) * R;
            double z = c.field_1350 + Math.sin(a) * R;
            double y = gy(x, c.field_1351, z);
            // A missing ground height ends the current run. Runs either side of a gap are drawn
            // separately and never joined across the angle-0 seam.
            if (Double.isNaN(y)) {
                flushRun(run, tube, sides);
            } else {
                run.add(new class_243(x, y + lift, z));
                // Every fourth sample is marked, at most 0.015 above the ground even when the tube
                // is lifted higher.
                if ((i & 3) == 0) markGround(x, y + Math.min(lift, 0.015), z);
            }
        }
        flushRun(run, tube, sides);
    }

    /** draws the collected run as a capped tube with thinned ends, then clears it */
    private void flushRun(List<class_243> run, float tube, int sides) {
        // A run of a single point is dropped, because tube() needs at least two.
        if (run.size() >= 2) {
            class_243[] path = run.toArray(new class_243[0]);
            float[] rad = new float[path.length];
            Arrays.fill(rad, tube);
            // The ends are thinned to 35% of the radius; tube's caps still close them with small
            // discs.
            rad[0] *= 0.35f;
            rad[path.length - 1] *= 0.35f;
            tube(path, rad, sides, true);
        }
        run.clear();
    }
}
