/*
 * Writes coloured, textured and lit triangles into a vertex buffer as quads. Each shape builder
 * (tube, sphere, torus, box, scar, groove, blade and others) computes corner positions and normals
 * in world space and hands them to quad or quadUv, which pass each corner through vert. The
 * current colour, set with param or rgb, stays in effect for every later vertex until it is set
 * again, so callers pick a colour before each call. The camera position, the forward vector and
 * the flat and ribbon flags are captured once at construction and bend every vertex the same way.
 * Calling snap first switches scar, groundRing and groundDisc to sample floor heights through gy
 * and record contact points through markGround.
 */
package net.quatero.technique.okkotsu.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.okkotsu.CopyBreak;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_3532;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Quad/tube emitter with shared material. Screen-flat geometry uses -camForward as normal so
 *  Phong reads a uniform sheet. */
@Environment(EnvType.CLIENT)
public final class CopyMesh {
    final class_287 buf;
    final Matrix4f pose;
    final Matrix3f normal;
    /**
     * Every vertex is written relative to this position, so the buffer gets small offsets rather
     * than large world coordinates.
     */
    final class_243 cam;
    final int mode;
    /**
     * When set, param precomputes the fr/fg/fb/fa colour from mode, colorA and colorB, and vert
     * writes that colour instead of the raw pr..pa values.
     */
    final boolean fallback;
    final boolean additive;
    /**
     * Palette that the fallback colour modes draw on. In the default mode colorA is the end
     * reached at weight 1 and colorB the end at weight 0.
     */
    final float[] colorA, colorB;
    /**
     * Per-instance count of quads, raised by quad and quadUv and therefore also by every shape
     * built on them.
     */
    int quads;
    /**
     * Static, so the count adds up across all instances. Nothing in this class resets it.
     */
    public static int camFacing; /* subset of quads whose face is parallel to the screen plane */

    /**
     * Both flags are read once per mesh from CopyBreak and then change every vertex that vert
     * writes.
     */
    private final boolean flat = CopyBreak.on("flat");
    private final boolean ribbon = CopyBreak.on("ribbon");
    /**
     * Depth of CopyGl.lastAt along fwd, measured from the camera. vert measures each vertex with
     * the same dot product and moves it by the difference, so flat mode squashes every vertex onto
     * the plane through lastAt that faces the camera.
     */
    private final double flatDepth;
    private final class_243 fwd;

    /**
     * Colour last given to param. vert writes it unchanged when fallback is off and clamps each
     * channel to 0..1 only at write time, so values above 1 are stored but not emitted.
     */
    float pr = 1f, pg = 1f, pb = 1f, pa = 1f;
    /**
     * Colour worked out for the fallback path. It is only rewritten inside param while fallback is
     * set.
     */
    private float fr, fg, fb, fa;

    /** Optional ground mapping. */
    private GroundSnap.Field snap;
    /**
     * Kind label passed to CopyGround.mark. It stays at this default unless snap supplies another
     * one.
     */
    private String snapKind = "okkotsu.mark";

    /**
     * Returns this so the call can be chained straight after construction. Passing a null field
     * turns snapping back off.
     */
    public CopyMesh snap(GroundSnap.Field f, String kind) { snap = f; snapKind = kind; return this; }

    /** Floor y under (x,z) when snapping, else the given yRef. */
    double gy(double x, double yRef, double z) {
        // With no field set, the caller's reference height comes back unchanged. That is why the
        // unsnapped paths of groundRing and groundDisc stay at yRef.
        return snap == null ? yRef : CopyGround.y(snap, x, yRef, z);
    }

    /** Register a floor-hugging point in the ground index (no-op unless snapping). */
    void markGround(double x, double y, double z) {
        if (snap != null) CopyGround.mark(snapKind, snap, x, y, z);
    }

    /**
     * Field order matters here: fwd must be set before flatDepth is computed from it. param must
     * run last because it reads mode, fallback, colorA, colorB and additive.
     */
    CopyMesh(class_287 buf, Matrix4f pose, Matrix3f normal, class_243 cam, int mode, boolean fallback,
             float[] colorA, float[] colorB, boolean additive) {
        this.buf = buf;
        this.pose = pose;
        this.normal = normal;
        this.cam = cam;
        this.mode = mode;
        this.fallback = fallback;
        this.colorA = colorA;
        this.colorB = colorB;
        this.additive = additive;
        this.fwd = CopyGl.camFwd;
        // Offset of the anchor from the camera, dotted with the forward vector. For example, an
        // anchor 5 units straight ahead gives flatDepth = 5.
        this.flatDepth = CopyGl.lastAt.method_1020(cam).method_1026(fwd);
        // Starts in white at full alpha, so a shape drawn before any colour call is not left with
        // unset fallback channels.
        param(1, 1, 1, 1);
    }

    /** Set the linear color + alpha. */
    public CopyMesh param(float r, float g, float bl, float a) {
        pr = r; pg = g; pb = bl; pa = a;
        // Without fallback only pr..pa are stored. The switch below runs only in fallback mode.
        if (fallback) {
            switch (mode) {
                // Mode 3 ignores the r, g and b passed in. It adds a fifth of colorB onto colorA,
                // and only the alpha a is taken from the call.
                case 3 -> { fr = colorA[0] + colorB[0] * 0.2f; fg = colorA[1] + colorB[1] * 0.2f;
                            fb = colorA[2] + colorB[2] * 0.2f; fa = a; }
                // Mode 4 keeps the caller's colour only for faint input (a below 0.5) and
                // otherwise uses colorA. In both cases the alpha is forced to 1.
                case 4 -> { float[] c = a < 0.5f ? new float[]{r, g, bl} : colorA;
                            fr = c[0]; fg = c[1]; fb = c[2]; fa = 1; }
                case 5, 6, 7 -> { fr = r; fg = g; fb = bl; fa = a; }
                default -> {
                    // In the default mode r is used as a blend weight, not as a red channel. For
                    // example, r = 0.25 gives 0.75·colorB + 0.25·colorA, and additive meshes then
                    // keep 60 percent of a.
                    float t = class_3532.method_15363(r, 0, 1);
                    fr = colorB[0] * (1 - t) + colorA[0] * t;
                    fg = colorB[1] * (1 - t) + colorA[1] * t;
                    fb = colorB[2] * (1 - t) + colorA[2] * t;
                    fa = a * (additive ? 0.6f : 1f);
                }
            }
        }
        return this;
    }

    /** Set color from 0xRRGGBB + alpha. */
    public CopyMesh rgb(int rgb, float a) {
        // Pulls out each 8-bit channel and scales it to 0..1. For example, 0x80FF00 becomes
        // (128/255 ≈ 0.502, 1, 0).
        return param(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, a);
    }

    void vert(double x, double y, double z, float u, float v, double nx, double ny, double nz) {
        // Depth of the vertex along fwd minus flatDepth, i.e. its signed distance from the
        // anchor's screen plane. Subtracting fwd·dd puts it on that plane. A vertex 1.5 units
        // behind the plane moves forward by 1.5.
        if (flat) {
            double dd = (x - cam.field_1352) * fwd.field_1352 + (y - cam.field_1351) * fwd.field_1351
                    + (z - cam.field_1350) * fwd.field_1350 - flatDepth;
            x -= fwd.field_1352 * dd; y -= fwd.field_1351 * dd; z -= fwd.field_1350 * dd;
            // On the flattened sheet every normal faces the camera, so lighting is the same
            // everywhere.
            nx = -fwd.field_1352; ny = -fwd.field_1351; nz = -fwd.field_1350;
        }
        // Ribbon mode keeps only 4 percent of each vertex's height above or below the anchor. A
        // point 2 units above lastAt ends up 0.08 above it.
        if (ribbon) y = CopyGl.lastAt.field_1351 + (y - CopyGl.lastAt.field_1351) * 0.04;
        buf.method_22918(pose, (float) (x - cam.field_1352), (float) (y - cam.field_1351), (float) (z - cam.field_1350))
                .method_22913(u, v);
        // The alpha is clamped at write time, so a fallback alpha above 1 (as from mode 3 with
        // large a) is still emitted at 1.
        if (fallback) buf.method_22915(fr, fg, fb, class_3532.method_15363(fa, 0, 1));
        else buf.method_22915(class_3532.method_15363(pr, 0, 1), class_3532.method_15363(pg, 0, 1),
                class_3532.method_15363(pb, 0, 1), class_3532.method_15363(pa, 0, 1));
        buf.method_23763(normal, (float) nx, (float) ny, (float) nz).method_1344();
    }

    /**
     * Helper that unpacks the vectors. It applies the same flat and ribbon changes as the scalar
     * form.
     */
    void vert(class_243 p, float u, float v, class_243 n) {
        vert(p.field_1352, p.field_1351, p.field_1350, u, v, n.field_1352, n.field_1351, n.field_1350);
    }

    /** Emit one quad (a,b,c,d in winding order) with explicit per-corner normals. Counts quads and
     *  the camera-facing subset. */
    public void quad(class_243 a, class_243 b, class_243 c, class_243 d, class_243 na, class_243 nb, class_243 nc,
                     class_243 nd, float u0, float v0, float u1, float v1) {
        // Corners get u0/v0 through u1/v1 around the loop, so a is (u0,v0), b is (u1,v0), c is
        // (u1,v1) and d is (u0,v1).
        vert(a, u0, v0, na); vert(b, u1, v0, nb); vert(c, u1, v1, nc); vert(d, u0, v1, nd);
        quads++;
        // In flat mode every vertex normal was replaced by -fwd, so that is the normal tested.
        // Otherwise only corner a's normal decides. The threshold 0.9995 means within about 1.8
        // degrees of the view axis, facing towards or away from it.
        class_243 fn = flat ? fwd.method_22882() : na;
        if (Math.abs(fn.field_1352 * fwd.field_1352 + fn.field_1351 * fwd.field_1351
                + fn.field_1350 * fwd.field_1350) > 0.9995) camFacing++;
    }

    /** Emit one quad with per-vertex uv coordinates. */
    public void quadUv(class_243[] p, class_243[] n, float[] v) {
        // v holds eight floats as (u,v) pairs, one per corner in order, so corner i reads v[2i]
        // and v[2i+1]. The arrays p and n need at least four entries.
        for (int i = 0; i < 4; i++) vert(p[i], v[i * 2], v[i * 2 + 1], n[i]);
        quads++;
        class_243 fn = flat ? fwd.method_22882() : n[0];
        if (Math.abs(fn.field_1352 * fwd.field_1352 + fn.field_1351 * fwd.field_1351
                + fn.field_1350 * fwd.field_1350) > 0.9995) camFacing++;
    }

    /** One katana frame: blade parts get remapped uv, the other parts are solid colours with
     *  tsukaCol for the grip. */
    public void katana(KatanaModel.Frame f, int lod, float uvLen, int tsukaCol, float from, float to, boolean bladeOnly) {
        // KatanaModel.build calls this back once per face, giving four positions, four normals,
        // eight uv floats and a part number.
        KatanaModel.build(f, lod, (p, n, uv, part) -> {
            if (part <= 2) {
                // A colour reset is needed because earlier non-blade faces left an rgb colour set
                // with alpha 0.2.
                param(1, 1, 1, 1);
                float[] o = new float[8];
                for (int ci = 0; ci < 4; ci++) {
                    // v is rescaled to a 0..64 range and mapped piece by piece. Up to 5 it climbs
                    // from 0.3 to 1.0, from 5 to 8 it falls from about 0.4 to 0.1, and beyond 8 it
                    // is 0.02. For example, uv 0.0625 gives vv = 4 and v ≈ 0.86.
                    float vv = uv[ci * 2 + 1] * 64f;
                    // u is stretched by 144/111.2 and then by uvLen. With uvLen 1, a uv of 0.5
                    // becomes about 0.647.
                    o[ci * 2] = uv[ci * 2] * 144f / 111.200005f * uvLen;
                    o[ci * 2 + 1] = vv <= 5.01f ? 0.3f + 0.7f * vv / 5f
                                  : vv <= 8.01f ? 0.1f + 0.2f * (8f - vv) / 2f : 0.02f;
                }
                quadUv(p, n, o);
            } else {
                int c = switch (part) {
                    case 3 -> 0xC0963A;
                    case 4 -> 0x26282E;
                    case 5 -> tsukaCol;
                    default -> 0x18181E;
                };
                // Solid parts are drawn at alpha 0.2 with their uv passed through unchanged. Any
                // part above 5 falls to the default colour.
                rgb(c, 0.2f);
                quadUv(p, n, uv);
            }
        }, from, to, bladeOnly);
    }

    /** Flat quad: normal from the (b-a)×(d-a) edges. */
    public void flat(class_243 a, class_243 b, class_243 c, class_243 d, float u0, float v0, float u1, float v1) {
        // The cross product of the two edges leaving a gives the normal, so its direction follows
        // the corner winding. All four corners share it, which shades the face flat.
        class_243 nn = b.method_1020(a).method_1036(d.method_1020(a));
        // Zero-area faces would otherwise normalise a zero vector, so they get straight up as
        // their normal instead.
        nn = nn.method_1027() < 1e-12 ? new class_243(0, 1, 0) : nn.method_1029();
        quad(a, b, c, d, nn, nn, nn, nn, u0, v0, u1, v1);
    }

    /**
     * A triangle is emitted as a quad whose last corner repeats c. It still counts as one quad.
     */
    public void tri(class_243 a, class_243 b, class_243 c) {
        class_243 n = b.method_1020(a).method_1036(c.method_1020(a));
        n = n.method_1027() < 1e-12 ? new class_243(0, 1, 0) : n.method_1029();
        quad(a, b, c, c, n, n, n, n, 0, 0, 1, 1);
    }

    /** Orthonormal basis around dir. */
    static class_243[] basis(class_243 d) {
        // The helper axis switches to X when d is close to vertical (|y| > 0.92), so the cross
        // product never shrinks towards zero. The two returned vectors are orthonormal only when d
        // is unit length. Every caller in this class normalises d first.
        class_243 t = d.method_1036(Math.abs(d.field_1351) > 0.92 ? new class_243(1, 0, 0) : new class_243(0, 1, 0))
                .method_1029();
        class_243 u = t.method_1036(d).method_1029();
        return new class_243[]{ t, u };
    }

    /** Tube along a polyline with per-point radius. Uses parallel transport (rotation-minimising
     *  frame) so the frame doesn't twist. */
    public void tube(class_243[] pts, float[] rad, int sides, boolean caps) {
        // rad must have at least as many entries as pts. Fewer than two points give no tube at
        // all.
        int n = pts.length;
        if (n < 2) return;
        class_243[] fr = new class_243[n];
        class_243[] bn = new class_243[n];
        class_243 prev = null;
        for (int i = 0; i < n; i++) {
            // Central difference of the neighbours. At the ends the index is clamped, so the first
            // and last tangents come from one side only.
            class_243 tan = pts[Math.min(n - 1, i + 1)].method_1020(pts[Math.max(0, i - 1)]);
            if (tan.method_1027() < 1e-10) tan = new class_243(0, 1, 0);
            tan = tan.method_1029();
            class_243 nrm;
            if (prev == null) {
                nrm = basis(tan)[0];
            } else {
                // Removes the tangent component from the previous normal, so the frame turns with
                // the curve instead of being rebuilt, which would let it spin.
                nrm = prev.method_1020(tan.method_1021(prev.method_1026(tan)));
                // If the previous normal was almost parallel to the new tangent, almost nothing is
                // left of it. The frame then restarts from basis and may turn suddenly at that
                // point.
                if (nrm.method_1027() < 1e-8) { nrm = basis(tan)[0]; }
                else { nrm = nrm.method_1029(); }
            }
            fr[i] = nrm;
            bn[i] = nrm.method_1036(tan).method_1029();
            prev = nrm;
        }
        for (int i = 0; i < n - 1; i++) {
            // Texture v along the tube grows by point index, not by distance. Unevenly spaced
            // points therefore stretch the texture.
            float v0 = i / (float) (n - 1), v1 = (i + 1) / (float) (n - 1);
            for (int j = 0; j < sides; j++) {
                double a0 = 2 * Math.PI * j / sides, a1 = 2 * Math.PI * (j + 1) / sides;
                class_243 no = fr[i].method_1021(Math.cos(a0)).method_1019(bn[i].method_1021(Math.sin(a0)));
                class_243 nx = fr[i].method_1021(Math.cos(a1)).method_1019(bn[i].method_1021(Math.sin(a1)));
                class_243 np = fr[i + 1].method_1021(Math.cos(a0)).method_1019(bn[i + 1].method_1021(Math.sin(a0)));
                class_243 nq = fr[i + 1].method_1021(Math.cos(a1)).method_1019(bn[i + 1].method_1021(Math.sin(a1)));
                // Corners i·a0, i·a1, (i+1)·a1 and (i+1)·a0 make a band going round the tube. Each
                // corner's normal is its own radial direction, which gives smooth shading.
                quad(
                    pts[i].method_1019(no.method_1021(rad[i])), pts[i].method_1019(nx.method_1021(rad[i])),
                    pts[i + 1].method_1019(nq.method_1021(rad[i + 1])), pts[i + 1].method_1019(np.method_1021(rad[i + 1])),
                    no, nx, nq, np,
                    v0, j / (float) sides, v1, (j + 1) / (float) sides);
            }
        }
        if (caps) {
            // Each end cap faces outward along the direction away from its neighbouring point and
            // uses the end frame, so the cap's rim matches the tube's last ring.
            disc(pts[0], pts[0].method_1020(pts[1]).method_1029(), fr[0], bn[0], rad[0], sides);
            disc(pts[n - 1], pts[n - 1].method_1020(pts[n - 2]).method_1029(), fr[n - 1], bn[n - 1], rad[n - 1], sides);
        }
    }

    private void disc(class_243 c, class_243 nn, class_243 t1, class_243 t2, float r, int sides) {
        // Caps with a radius of 1e-4 or less emit nothing. This is why the tapered ends from
        // flushRun can still close.
        if (r <= 1e-4f) return;
        for (int j = 0; j < sides; j++) {
            double a0 = 2 * Math.PI * j / sides, a1 = 2 * Math.PI * (j + 1) / sides;
            class_243 p0 = c.method_1019(t1.method_1021(Math.cos(a0) * r)).method_1019(t2.method_1021(Math.sin(a0) * r));
            class_243 p1 = c.method_1019(t1.method_1021(Math.cos(a1) * r)).method_1019(t2.method_1021(Math.sin(a1) * r));
            // A fan of triangles sent as quads whose last corner repeats. Each side adds one quad.
            quad(c, p0, p1, p1, nn, nn, nn, nn, 0, 0, 1, 1);
        }
    }

    /**
     * Builds segs+1 evenly spaced samples with linear radius. For example, with segs = 4, r0 = 1
     * and r1 = 0 the middle sample has radius 0.5. The result goes to tube.
     */
    public void cylinder(class_243 a, class_243 b, float r0, float r1, int sides, int segs, boolean caps) {
        class_243[] p = new class_243[segs + 1];
        float[] r = new float[segs + 1];
        for (int i = 0; i <= segs; i++) {
            float t = i / (float) segs;
            p[i] = a.method_35590(b, t);
            r[i] = r0 + (r1 - r0) * t;
        }
        tube(p, r, sides, caps);
    }

    /**
     * Grid of lat by lon quads on the unit directions from sph, pushed out by rr. Normals stay on
     * the unit sphere even when wob bends the surface, and the rows at the poles form triangles
     * because two corners coincide.
     */
    public void sphere(class_243 c, float r, int lat, int lon, float wob, float t) {
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                class_243 n00 = sph(i, j, lat, lon), n01 = sph(i, j + 1, lat, lon),
                     n11 = sph(i + 1, j + 1, lat, lon), n10 = sph(i + 1, j, lat, lon);
                quad(c.method_1019(n00.method_1021(rr(n00, r, wob, t))), c.method_1019(n01.method_1021(rr(n01, r, wob, t))),
                     c.method_1019(n11.method_1021(rr(n11, r, wob, t))), c.method_1019(n10.method_1021(rr(n10, r, wob, t))),
                    n00, n01, n11, n10,
                    j / (float) lon, i / (float) lat, (j + 1) / (float) lon, (i + 1) / (float) lat);
            }
        }
    }

    public void ellipsoid(class_243 c, float rx, float ry, float rz, int lat, int lon, float wob, float t) {
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                class_243[] q = { sph(i, j, lat, lon), sph(i, j + 1, lat, lon),
                             sph(i + 1, j + 1, lat, lon), sph(i + 1, j, lat, lon) };
                class_243[] p = new class_243[4], n = new class_243[4];
                for (int k = 0; k < 4; k++) {
                    float rk = rr(q[k], 1, wob, t);
                    // The unit direction is scaled on each axis, with rr adding the wobble on top.
                    p[k] = c.method_1031(q[k].field_1352 * rx * rk, q[k].field_1351 * ry * rk, q[k].field_1350 * rz * rk);
                    // Dividing each component by its radius gives the normal of the stretched
                    // surface, which scaling the positions alone would not keep. For example, with
                    // rx = 2, ry = 1 and direction (0.707, 0.707, 0), the normal becomes (0.354,
                    // 0.707, 0) normalised.
                    n[k] = new class_243(q[k].field_1352 / rx, q[k].field_1351 / ry, q[k].field_1350 / rz).method_1029();
                }
                quad(p[0], p[1], p[2], p[3], n[0], n[1], n[2], n[3],
                    j / (float) lon, i / (float) lat, (j + 1) / (float) lon, (i + 1) / (float) lat);
            }
        }
    }

    /** Cut along a ground polyline: raised lip, sloped walls and a sunken floor. Every breadth is
     *  deterministic from seed so repeated frames match. */
    public void scar(class_243[] pts, float w, float dep, int lip, int wall, int floor, float a, long seed) {
        // Fewer than two points give nothing. Because seed fixes the random sequence, the same
        // call gives the same widths every time.
        int n = pts.length;
        if (n < 2) return;
        Random rcut = new Random(seed);
        double[] hw = new double[n], lp = new double[n];
        class_243[] side = new class_243[n];
        for (int i = 0; i < n; i++) {
            class_243 t = pts[Math.min(n - 1, i + 1)].method_1020(pts[Math.max(0, i - 1)]);
            // Horizontal vector perpendicular to the ground tangent. The tangent's y is ignored,
            // so a steep run still cuts sideways.
            class_243 s = new class_243(-t.field_1350, 0, t.field_1352);
            side[i] = s.method_1027() < 1e-10 ? new class_243(1, 0, 0) : s.method_1029();
            // Narrows the cut near both ends. With n = 5 the width factor is 0.30 at i = 0, about
            // 0.97 at i = 1 and 1 at i = 2. Each point is then scaled randomly by 0.72 to 1.28.
            double ends = Math.min(i, n - 1 - i) / 1.5;
            hw[i] = (w * 0.5) * Math.min(1.0, 0.30 + ends) * (0.72 + 0.56 * rcut.nextDouble());
            // Lip height falls between 0.035 and 0.075. Two random draws are taken per point in a
            // fixed order, and both happen before the snap branch, so the snapped and unsnapped
            // paths share the same widths.
            lp[i] = 0.035 + 0.04 * rcut.nextDouble();
        }
        if (snap != null) {         /* snapped: follow the floor */
            scarSnap(pts, side, hw, lp, dep, lip, wall, floor, a);
            return;
        }
        // In the unsnapped path each cross-section has three ribs per side. The outer edge sits at
        // 1.5·hw at ground level, the lip at hw raised by lp, and the floor edge at 0.38·hw
        // lowered by dep.
        class_243 drop = new class_243(0, -dep, 0);
        for (int i = 0; i < n - 1; i++) {
            float u0 = i / (float) (n - 1), u1 = (i + 1) / (float) (n - 1);
            class_243[] fb = new class_243[4];
            for (int sgn = 0; sgn < 2; sgn++) {
                int s = sgn == 0 ? 1 : -1;
                class_243 topA = pts[i].method_1019(side[i].method_1021(s * hw[i] * 1.5));
                class_243 topB = pts[i + 1].method_1019(side[i + 1].method_1021(s * hw[i + 1] * 1.5));
                class_243 lipA = pts[i].method_1019(side[i].method_1021(s * hw[i])).method_1031(0, lp[i], 0);
                class_243 lipB = pts[i + 1].method_1019(side[i + 1].method_1021(s * hw[i + 1])).method_1031(0, lp[i + 1], 0);
                class_243 fl0 = pts[i].method_1019(side[i].method_1021(s * hw[i] * 0.38)).method_1019(drop);
                class_243 fl1 = pts[i + 1].method_1019(side[i + 1].method_1021(s * hw[i + 1] * 0.38)).method_1019(drop);
                // Texture v is split into bands: 0 to 0.30 for the lip, 0.30 to 0.90 for the wall
                // and 0.90 to 1 for the floor, matching the colour of each band.
                rgb(lip, a); flat(topA, topB, lipB, lipA, u0, 0f, u1, 0.30f);
                rgb(wall, a); flat(lipA, lipB, fl1, fl0, u0, 0.30f, u1, 0.90f);
                // fb keeps the floor edges, the +side in slots 0 and 1 and the -side in slots 2
                // and 3. The order 0, 1, 3, 2 then goes round the floor strip as a closed loop.
                fb[sgn * 2] = fl0;
                fb[sgn * 2 + 1] = fl1;
            }
            rgb(floor, a);
            flat(fb[0], fb[1], fb[3], fb[2], u0, 0.90f, u1, 1f);
        }
    }

    /** Scar mapped to the floor: every rib height comes from the ground beneath it. Quads over
     *  bad ground samples are skipped. */
    private void scarSnap(class_243[] pts, class_243[] side, double[] hw, double[] lp,
                          float dep, int lip, int wall, int floor, float a) {
        int n = pts.length;
        // Each point has six columns: 0 to 2 are the outer, inner and bottom ribs on the +side,
        // and 3 to 5 the same ribs on the -side.
        double[] t = {1.5, 1.0, 0.38};   /* rib fractions: rim outer, rim inner, bottom */
        double[][] ry = new double[n][6], rx = new double[n][6], rz = new double[n][6];
        for (int i = 0; i < n; i++) {
            for (int sgn = 0; sgn < 2; sgn++) {
                int s = sgn == 0 ? 1 : -1;
                for (int k = 0; k < 3; k++) {
                    double x = pts[i].field_1352 + side[i].field_1352 * s * hw[i] * t[k];
                    double z = pts[i].field_1350 + side[i].field_1350 * s * hw[i] * t[k];
                    rx[i][sgn * 3 + k] = x;
                    rz[i][sgn * 3 + k] = z;
                    // Every rib point gets its own floor height, so a cut across a step follows
                    // both levels instead of floating.
                    ry[i][sgn * 3 + k] = gy(x, pts[i].field_1351, z);
                }
            }
        }
        for (int i = 0; i < n - 1; i++) {
            float u0 = i / (float) (n - 1), u1 = (i + 1) / (float) (n - 1);
            for (int sgn = 0; sgn < 2; sgn++) {
                int o = sgn * 3;                               /* outer/inner/bottom row offsets */
                // The outer rim is lifted only 0.006 above the floor, which keeps it from sinking
                // into the surface.
                class_243 ot0 = new class_243(rx[i][o],     ry[i][o]     + 0.006, rz[i][o]);
                class_243 ot1 = new class_243(rx[i + 1][o], ry[i + 1][o] + 0.006, rz[i + 1][o]);
                class_243 ti0 = new class_243(rx[i][o + 1],     ry[i][o + 1]     + lp[i],     rz[i][o + 1]);
                class_243 ti1 = new class_243(rx[i + 1][o + 1], ry[i + 1][o + 1] + lp[i + 1], rz[i + 1][o + 1]);
                class_243 bo0 = new class_243(rx[i][o + 2],     ry[i][o + 2]     - dep, rz[i][o + 2]);
                class_243 bo1 = new class_243(rx[i + 1][o + 2], ry[i + 1][o + 2] - dep, rz[i + 1][o + 2]);
                /* a quad touching a bad rib sample is skipped whole */
                if (!CopyGround.bad(ry[i][o], ry[i + 1][o], ry[i][o + 1], ry[i + 1][o + 1])) {
                    rgb(lip, a); flat(ot0, ot1, ti1, ti0, u0, 0f, u1, 0.30f);
                    // A contact point is recorded only where a lip was actually drawn, 0.015 above
                    // its outer rib.
                    markGround(ot0.field_1352, ry[i][o] + 0.015, ot0.field_1350);
                }
                if (!CopyGround.bad(ry[i][o + 1], ry[i + 1][o + 1], ry[i][o + 2], ry[i + 1][o + 2])) {
                    rgb(wall, a); flat(ti0, ti1, bo1, bo0, u0, 0.30f, u1, 0.90f);
                }
            }
            // The floor joins the bottom ribs of both sides (columns 2 and 5), so it needs all
            // four of those samples to pass.
            if (!CopyGround.bad(ry[i][2], ry[i + 1][2], ry[i][5], ry[i + 1][5])) {
                rgb(floor, a);
                flat(new class_243(rx[i][2],     ry[i][2]     - dep, rz[i][2]),
                     new class_243(rx[i + 1][2], ry[i + 1][2] - dep, rz[i + 1][2]),
                     new class_243(rx[i + 1][5], ry[i + 1][5] - dep, rz[i + 1][5]),
                     new class_243(rx[i][5],     ry[i][5]     - dep, rz[i][5]),
                     u0, 0.90f, u1, 1f);
            }
        }
    }

    /** Ground-contact circle. Snapped: lifted over the surface beneath each sample; where the
     *  ground breaks or jumps the ring splits into capped runs. */
    public void groundRing(class_243 c, float R, float lift, float tube, int seg, int sides, double yRef) {
        // Radii of 0.01 or less draw nothing.
        if (R <= 0.01f) return;
        if (snap == null) {
            // Without snapping the ring is a flat torus lying horizontally at yRef + lift.
            torus(new class_243(c.field_1352, yRef + lift, c.field_1350), new class_243(0, 1, 0), R, tube, seg, sides);
            return;
        }
        List<class_243> run = new ArrayList<>();
        double last = Double.NaN;
        boolean clean = true;
        // Takes seg+1 samples, so the last one repeats the first angle and a ring with no breaks
        // closes on itself.
        for (int i = 0; i <= seg; i++) {
            double th = 2 * Math.PI * i / seg;
            double x = c.field_1352 + Math.cos(th) * R, z = c.field_1350 + Math.sin(th) * R;
            double y = gy(x, yRef, z);
            // A break happens at a missing height (NaN) or at a jump of more than 0.6 from the
            // previous sample. The open run is flushed as a capped, tapered piece, and the current
            // sample starts the next run unless it is NaN.
            if (Double.isNaN(y) || (!Double.isNaN(last) && Math.abs(y - last) > 0.6)) {
                clean = false;      /* split rather than stretch across the step */
                flushRun(run, tube, sides);
                // Storing NaN here means the sample after a gap is not compared with anything and
                // always starts a new run.
                last = y;
                if (Double.isNaN(y)) continue;
            }
            run.add(new class_243(x, y + lift, z));
            // Records every fourth sample as a contact point. With seg = 32 those are i = 0, 4, …,
            // 32, which is nine marks.
            if ((i & 3) == 0) markGround(x, y + 0.015, z);
            last = y;
        }
        // Once any break has happened, the remaining run is drawn with tapered caps as well. Only
        // a ring that never broke is drawn as one uncapped tube.
        if (!clean || run.size() < 2) {
            flushRun(run, tube, sides);
            return;
        }
        class_243[] pts = run.toArray(new class_243[0]);
        float[] rr = new float[pts.length];
        Arrays.fill(rr, tube);
        tube(pts, rr, sides, false);
        run.clear();
    }

    private void flushRun(List<class_243> run, float tube, int sides) {
        // A run of a single point cannot form a tube and is thrown away. Either way the list is
        // cleared for the next run.
        if (run.size() >= 2) {
            class_243[] pts = run.toArray(new class_243[0]);
            float[] rr = new float[pts.length];
            Arrays.fill(rr, tube);
            // Both ends shrink to 35 percent of the tube radius, so pieces taper where the ring
            // breaks.
            rr[0] *= 0.35f;                 /* break end: thin taper */
            rr[pts.length - 1] *= 0.35f;
            tube(pts, rr, sides, true);
        }
        run.clear();
    }

    /** Radial ellipse disc with height profile h(t) over the radius fraction t. Rim wobble fades
     *  in from the centre. Snapped: vertices follow their ground and quads over bad samples are
     *  skipped. Returns the number of quads emitted. */
    public int groundDisc(class_243 c, float rx, float rz, int rings, int seg, Profile prof,
                          double yRef, float wob, long seed) {
        // Either radius at 0.01 or below returns 0 without using the seed.
        if (rx <= 0.01f || rz <= 0.01f) return 0;
        double[] jr = new double[seg + 1];
        Random wob2 = new Random(seed);
        // One radius factor per spoke, between 1 - wob and 1 + wob. Copying the first into the
        // last closes the seam. For example, wob = 0.1 gives factors from 0.9 to 1.1.
        for (int j = 0; j < seg; j++) jr[j] = 1 + wob * (wob2.nextDouble() - 0.5) * 2;
        jr[seg] = jr[0];
        double[][] px = new double[rings + 1][seg + 1], pz = new double[rings + 1][seg + 1];
        double[][] py = new double[rings + 1][seg + 1];
        for (int i = 0; i <= rings; i++) {
            for (int j = 0; j <= seg; j++) {
                double t = i / (double) rings;
                double a = 2 * Math.PI * j / seg;
                // At the centre (t = 0) the factor is 1, and it reaches the full spoke factor at
                // the rim. Halfway out, a factor of 1.1 becomes 1.05.
                double s = 1 + (jr[j] - 1) * t;            /* wobble fades in from centre to rim */
                double wx = c.field_1352 + Math.cos(a) * rx * t * s;
                double wz = c.field_1350 + Math.sin(a) * rz * t * s;
                px[i][j] = wx; pz[i][j] = wz;
                // Every point of ring 0 sits at the centre, so its height is looked up once at j =
                // 0 and copied to the rest instead of sampling the same spot seg times.
                py[i][j] = i == 0 && j > 0 ? py[0][0] : gy(wx, yRef, wz);
            }
        }
        // This local count is separate from the quads field, which flat raises as well. The
        // returned value covers only this disc.
        int quads = 0;
        for (int i = 0; i < rings; i++) {
            // The profile height for the inner and outer radius fractions of the band is added on
            // top of the floor height, so h(t) = 0 lies directly on the ground.
            double h0 = prof.h(i / (double) rings), h1 = prof.h((i + 1) / (double) rings);
            for (int j = 0; j < seg; j++) {
                double y00 = py[i][j], y01 = py[i][j + 1], y11 = py[i + 1][j + 1], y10 = py[i + 1][j];
                if (CopyGround.bad(y00, y01, y11, y10)) continue;   /* floor break: skip, not spike */
                flat(new class_243(px[i][j], y00 + h0, pz[i][j]),
                     new class_243(px[i][j + 1], y01 + h0, pz[i][j + 1]),
                     new class_243(px[i + 1][j + 1], y11 + h1, pz[i + 1][j + 1]),
                     new class_243(px[i + 1][j], y10 + h1, pz[i + 1][j]),
                    j / (float) seg, i / (float) rings, (j + 1) / (float) seg, (i + 1) / (float) rings);
                quads++;
                // Rim contact points are only recorded where the profile does not dip below the
                // floor. Their lift is at most 0.015.
                if (i + 1 == rings && (j & 1) == 0 && h1 >= 0) {    /* every other rim point becomes a ground mark */
                    markGround(px[i + 1][j], y10 + Math.min(h1, 0.015), pz[i + 1][j]);
                }
            }
        }
        return quads;
    }

    @Environment(EnvType.CLIENT)
    public interface Profile { double h(double t); }

    static float rr(class_243 p, float r, float wob, float t) {
        if (wob <= 0) return r;
        // Product of two sines plus 0.6 of a third, so n lies within -1.6 to 1.6. t moves the
        // phases over time. For example, wob = 0.2 and n = 1 give 1.1·r.
        double n = Math.sin(p.field_1352 * 5.1 + t * 3.1) * Math.sin(p.field_1351 * 4.3 - t * 2.3)
                + Math.sin(p.field_1350 * 6.7 + t * 1.7) * 0.6;
        return (float) (r * (1 + wob * n * 0.5));
    }

    static class_243 sph(int i, int j, int lat, int lon) {
        // i goes from pole to pole and j goes once around. i = 0 gives (0, 1, 0) for any j, and j
        // = lon gives the same point as j = 0, which closes the grid.
        double th = Math.PI * i / lat, ph = 2 * Math.PI * j / lon;
        return new class_243(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
    }

    public void torus(class_243 c, class_243 axis, float R, float r, int seg, int sides) {
        // The basis is built from the normalised axis, which keeps the ring directions at unit
        // length for any axis length.
        class_243[] bs = basis(axis.method_1029());
        class_243 ax = axis.method_1029();
        for (int i = 0; i < seg; i++) {
            for (int j = 0; j < sides; j++) {
                class_243[] pos = new class_243[4], nrm = new class_243[4];
                int[][] uv = { {i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j} };
                for (int k = 0; k < 4; k++) {
                    double a = 2 * Math.PI * uv[k][0] / seg, b = 2 * Math.PI * uv[k][1] / sides;
                    class_243 ring = bs[0].method_1021(Math.cos(a)).method_1019(bs[1].method_1021(Math.sin(a)));
                    // Normal of the tube section: b = 0 points away from the centre and b = π/2
                    // points along the axis. Positions then lie R along the ring direction and r
                    // along this normal.
                    class_243 nrmk = ring.method_1021(Math.cos(b)).method_1019(ax.method_1021(Math.sin(b)));
                    pos[k] = c.method_1019(ring.method_1021(R)).method_1019(nrmk.method_1021(r));
                    nrm[k] = nrmk;
                }
                quad(pos[0], pos[1], pos[2], pos[3], nrm[0], nrm[1], nrm[2], nrm[3],
                    i / (float) seg, j / (float) sides, (i + 1) / (float) seg, (j + 1) / (float) sides);
            }
        }
    }

    /** Box along the given axes with half extents hx/hy/hz. Flat-shaded. */
    public void box(class_243 c, class_243 ax, class_243 ay, class_243 az, double hx, double hy, double hz) {
        // The axes are scaled by the half extents, so ax, ay and az should be unit length and
        // perpendicular for hx, hy and hz to be true half sizes.
        class_243 ex = ax.method_1021(hx), ey = ay.method_1021(hy), ez = az.method_1021(hz);
        class_243[] v = new class_243[8];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the sign on x, y and z. For example, i = 5 (binary 101) is
            // the +x, -y, +z corner.
            v[i] = c.method_1019(ex.method_1021((i & 1) == 0 ? -1.0 : 1.0))
                    .method_1019(ey.method_1021((i & 2) == 0 ? -1.0 : 1.0))
                    .method_1019(ez.method_1021((i & 4) == 0 ? -1.0 : 1.0));
        }
        // Six faces given by corner index. flat takes each face's normal from the order of its
        // corners, and each face gets the full 0..1 uv square.
        int[][] f = { {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5} };
        for (int[] q : f) flat(v[q[0]], v[q[1]], v[q[2]], v[q[3]], 0, 0, 1, 1);
    }

    public void box(class_243 c, double hx, double hy, double hz) {
        box(c, new class_243(1, 0, 0), new class_243(0, 1, 0), new class_243(0, 0, 1), hx, hy, hz);
    }

    /** Box with euler rotation (pitch about X, yaw about Y, roll about Z), radians. */
    public void boxRot(class_243 c, double hx, double hy, double hz, double yaw, double pitch, double roll) {
        class_243[] b = axes(yaw, pitch, roll);
        box(c, b[0], b[1], b[2], hx, hy, hz);
    }

    static class_243[] axes(double yaw, double pitch, double roll) {
        class_243 ax = new class_243(1, 0, 0), ay = new class_243(0, 1, 0), az = new class_243(0, 0, 1);
        // Roll about Z is applied first, then pitch about X, then yaw through method_1024 last.
        // Changing this order changes the resulting orientation.
        ax = rotZ(ax, roll); ay = rotZ(ay, roll); az = rotZ(az, roll);
        ax = rotX(ax, pitch); ay = rotX(ay, pitch); az = rotX(az, pitch);
        ax = ax.method_1024((float) yaw); ay = ay.method_1024((float) yaw); az = az.method_1024((float) yaw);
        return new class_243[]{ ax, ay, az };
    }

    static class_243 rotX(class_243 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // Standard rotation of y and z by angle a, with x unchanged. For example, (0, 1, 0) turned
        // by π/2 becomes (0, 0, 1).
        return new class_243(v.field_1352, v.field_1351 * c - v.field_1350 * s, v.field_1351 * s + v.field_1350 * c);
    }

    static class_243 rotZ(class_243 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // Rotates x and y, with z unchanged. For example, (1, 0, 0) turned by π/2 becomes (0, 1,
        // 0).
        return new class_243(v.field_1352 * c - v.field_1351 * s, v.field_1352 * s + v.field_1351 * c, v.field_1350);
    }

    /** Icosahedron of radius r around c. */
    public void ico(class_243 c, float r) {
        // g is the golden ratio, about 1.618. The twelve points below are the corners of a regular
        // icosahedron.
        double g = (1 + Math.sqrt(5)) / 2;
        double[][] v = { {-1, g, 0}, {1, g, 0}, {-1, -g, 0}, {1, -g, 0}, {0, -1, g}, {0, 1, g},
            {0, -1, -g}, {0, 1, -g}, {g, 0, -1}, {g, 0, 1}, {-g, 0, -1}, {-g, 0, 1} };
        int[][] f = { {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9},
            {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6},
            {3, 6, 8}, {3, 8, 9}, {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1} };
        // Every listed vertex has length sqrt(1 + g²) ≈ 1.902, so this scale puts each one exactly
        // r from c. For r = 1, s ≈ 0.526.
        double s = r / Math.sqrt(1 + g * g);
        // Each of the twenty faces goes through tri, which adds twenty quads.
        for (int[] t : f) tri(
            c.method_1031(v[t[0]][0] * s, v[t[0]][1] * s, v[t[0]][2] * s),
            c.method_1031(v[t[1]][0] * s, v[t[1]][1] * s, v[t[1]][2] * s),
            c.method_1031(v[t[2]][0] * s, v[t[2]][1] * s, v[t[2]][2] * s));
    }

    /** Two cone layers from the apex, the second pushed out by thick. Normals are tilted by the
     *  half angle. */
    public void coneShell(class_243 apex, class_243 dir, float len, float half, int sides, int rings, float thick) {
        class_243 axis = dir.method_1029();
        class_243[] bs = basis(axis);
        for (int layer = 0; layer < 2; layer++) {
            // The outer layer is pushed sideways by thick, not along its normal, so the gap
            // between the layers is a little less than thick.
            float off = layer == 0 ? 0 : thick;
            for (int i = 0; i < rings; i++) {
                float v0 = i / (float) rings, v1 = (i + 1) / (float) rings;
                for (int j = 0; j < sides; j++) {
                    double a0 = 2 * Math.PI * j / sides, a1 = 2 * Math.PI * (j + 1) / sides;
                    class_243[] p = new class_243[4], n = new class_243[4];
                    int k = 0;
                    for (double[] w : new double[][]{ {v0, a0}, {v0, a1}, {v1, a1}, {v1, a0} }) {
                        double u = w[0], a = w[1];
                        class_243 rad = bs[0].method_1021(Math.cos(a)).method_1019(bs[1].method_1021(Math.sin(a)));
                        // The radius grows linearly from the apex. With half = π/6, len = 2 and u
                        // = 0.5 it is tan(π/6)·1 ≈ 0.577 before adding off.
                        double rd = Math.tan(half) * len * u + off;
                        p[k] = apex.method_1019(axis.method_1021(len * u)).method_1019(rad.method_1021(rd));
                        // Tilting the radial direction back along the axis by half makes the
                        // normal perpendicular to the sloping surface. Both layers share the same
                        // normals.
                        n[k] = rad.method_1021(Math.cos(half)).method_1020(axis.method_1021(Math.sin(half)));
                        k++;
                    }
                    quad(p[0], p[1], p[2], p[3], n[0], n[1], n[2], n[3],
                        v0, j / (float) sides, v1, (j + 1) / (float) sides);
                }
            }
        }
    }

    /** Crescent ribbon along an arc in the fwd/side plane. Section shrinks toward the ends so
     *  both tips terminate. */
    public void crescent(class_243 c, class_243 fwd, class_243 side, float r, float a0, float a1,
                         float w, float th, int segs, float taper) {
        // Normal of the plane of the arc. The ring's thickness is laid out along it.
        class_243 nrm = fwd.method_1036(side).method_1029();
        // Each cross-section has eight points.
        int ns = 8;
        class_243[] prev = null, prevN = null;
        for (int i = 0; i <= segs; i++) {
            float t = i / (float) segs;
            double a = a0 + (a1 - a0) * t;
            class_243 dir = fwd.method_1021(Math.cos(a)).method_1019(side.method_1021(Math.sin(a)));
            class_243 cen = c.method_1019(dir.method_1021(r));
            // The section peaks near the middle and falls towards both tips. With taper 0, t = 0
            // gives about 0.25, t = 0.5 about 1 and t = 1 about 0.22. It never drops below 0.05.
            float shrink = Math.max(0.05f, (float) Math.sin(Math.PI * class_3532.method_15363(t * 0.85f + 0.08f, 0, 1))
                    * (1 - taper * t));
            class_243[] ring = new class_243[ns], nr = new class_243[ns];
            for (int k = 0; k < ns; k++) {
                double ak = 2 * Math.PI * k / ns;
                // Elliptical section: w runs along the radial direction dir and th along the plane
                // normal.
                double x = Math.cos(ak) * w * 0.5 * shrink, y = Math.sin(ak) * th * 0.5 * shrink;
                ring[k] = cen.method_1019(dir.method_1021(x)).method_1019(nrm.method_1021(y));
                // The semi-axes are swapped on purpose when building the normal. This gives the
                // normal of the ellipse, which points more along the thin axis.
                nr[k] = dir.method_1021(Math.cos(ak) * th).method_1019(nrm.method_1021(Math.sin(ak) * w)).method_1029();
            }
            // The first ring only sets up prev. Quads start at i = 1 and join each ring to the one
            // before it.
            if (prev != null) {
                for (int k = 0; k < ns; k++) {
                    int k1 = (k + 1) % ns;
                    quad(prev[k], prev[k1], ring[k1], ring[k], prevN[k], prevN[k1], nr[k1], nr[k],
                        (i - 1) / (float) segs, k / (float) ns, t, (k + 1) / (float) ns);
                }
            }
            prev = ring;
            prevN = nr;
        }
    }

    /** Groove along a polyline: raised rims, sloped walls and an optional glowing bottom bar. */
    public void groove(class_243[] pts, float w, float dep, boolean glowBottom) {
        for (int i = 0; i < pts.length - 1; i++) {
            class_243 p0 = pts[i], p1 = pts[i + 1];
            class_243 dir = p1.method_1020(p0);
            // Segments of zero length are skipped. They have no direction from which to build a
            // side vector.
            if (dir.method_1027() < 1e-8) continue;
            // Horizontal half-width vector perpendicular to the segment. a is its +side and b its
            // -side.
            class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352).method_1029().method_1021(w * 0.5);
            class_243 drop = new class_243(0, -dep, 0);
            class_243 a0 = p0.method_1019(side), b0 = p0.method_1020(side), a1 = p1.method_1019(side), b1 = p1.method_1020(side);
            class_243 c0 = p0.method_1019(drop), c1 = p1.method_1019(drop);
            float u0 = i / (float) (pts.length - 1), u1 = (i + 1) / (float) (pts.length - 1);
            /* rims on both sides, then the two walls */
            class_243 lip = new class_243(0, 0.045, 0);
            // Each rim's outer edge is 0.6 half-widths beyond the cut at ground level, and it
            // rises to a lip 0.045 high above the cut edge.
            flat(a0.method_1019(side.method_1021(0.6)), a1.method_1019(side.method_1021(0.6)), a1.method_1019(lip),
                    a0.method_1019(lip), u0, 0, u1, 0.30f);
            flat(a0.method_1019(lip), a1.method_1019(lip), a1, a0, u0, 0, u1, 0.30f);
            flat(b1.method_1020(side.method_1021(0.6)), b0.method_1020(side.method_1021(0.6)), b0.method_1019(lip),
                    b1.method_1019(lip), u0, 0, u1, 0.30f);
            flat(b1.method_1019(lip), b0.method_1019(lip), b0, b1, u0, 0, u1, 0.30f);
            // The two walls meet at the centre line, which is lowered by dep, so the groove has a
            // V-shaped section.
            flat(a0, a1, c1, c0, u0, 0.30f, u1, 0.90f);
            flat(b1, b0, c0, c1, u0, 0.30f, u1, 0.90f);
            if (glowBottom) {
                class_243 mid = c0.method_35590(c1, 0.5).method_1031(0, 0.02, 0);
                class_243 dn = dir.method_1029();
                // The bar sits along the bottom line, lifted 0.02. It is as long as the segment,
                // 0.05 tall and 0.24·w wide, and uses whatever colour is current.
                box(mid, dn, new class_243(0, 1, 0), new class_243(-dn.field_1350, 0, dn.field_1352),
                    dir.method_1033() * 0.5, 0.025, w * 0.12);
            }
        }
    }

    /** Tapered blade ribbon: two faces plus the edge strip. */
    public void blade(class_243 base, class_243 dir, class_243 up, float len, float w, float th) {
        blade(base, dir, up, len, w, th, 1f);
    }

    public void blade(class_243 base, class_243 dir, class_243 up, float len, float w, float th, float uvLen) {
        class_243 axis = dir.method_1029();
        // Removes the axis component from up so the width direction is perpendicular to the blade.
        // up must not be parallel to dir, or nothing is left to normalise.
        class_243 wdir = up.method_1020(axis.method_1021(up.method_1026(axis))).method_1029();
        class_243 nrm = axis.method_1036(wdir).method_1029();
        int segs = 6;
        for (int i = 0; i < segs; i++) {
            float t0 = i / (float) segs, t1 = (i + 1) / (float) segs;
            // Only the last segment tapers, since t0 = 5/6 ≈ 0.83 is below 0.86. Its far end
            // shrinks to max(0.02, 0) of w, giving a 2 percent tip.
            float w0 = t0 > 0.86f ? w * (1 - (t0 - 0.86f) / 0.14f) : w;
            float w1 = t1 > 0.86f ? w * Math.max(0.02f, 1 - (t1 - 0.86f) / 0.14f) : w;
            /* slight sinusoidal bend (2% of len) along the blade */
            double s0 = 0.02 * Math.sin(Math.PI * t0) * len, s1 = 0.02 * Math.sin(Math.PI * t1) * len;
            class_243 c0 = base.method_1019(axis.method_1021(len * t0)).method_1019(wdir.method_1021(s0));
            class_243 c1 = base.method_1019(axis.method_1021(len * t1)).method_1019(wdir.method_1021(s1));
            class_243 l0 = c0.method_1020(wdir.method_1021(w0 * 0.5)), r0 = c0.method_1019(wdir.method_1021(w0 * 0.5));
            class_243 l1 = c1.method_1020(wdir.method_1021(w1 * 0.5)), r1 = c1.method_1019(wdir.method_1021(w1 * 0.5));
            class_243 off = nrm.method_1021(th * 0.5);
            float u0 = t0 * uvLen, u1 = t1 * uvLen;
            /* one uv tile across the blade width per segment */
            quad(l0.method_1019(off), l1.method_1019(off), r1, r0, nrm, nrm, nrm, nrm, u0, 0, u1, 1);
            quad(l0.method_1020(off), r0, r1, l1.method_1020(off), nrm.method_22882(), nrm.method_22882(),
                    nrm.method_22882(), nrm.method_22882(), u0, 0, u1, 1);
            // Strip that closes the thick l edge. Its v only covers 0 to 0.05.
            quad(l0.method_1019(off), l0.method_1020(off), l1.method_1020(off), l1.method_1019(off),
                wdir.method_22882(), wdir.method_22882(), wdir.method_22882(), wdir.method_22882(), u0, 0, u1, 0.05f);
        }
    }
}
