/*
 * Builds untextured, vertex-coloured geometry (boxes, rotated boxes, tubes, dome shells and ring
 * columns) into a vertex consumer. Every shape ends in the per-vertex writer v, either through
 * quad (one shared normal for four corners) or through box (six faces written directly). Both read
 * the top pose's position and normal matrices from the matrix stack, so callers place shapes by
 * transforming the stack first. Shapes given in double vectors are turned into float vectors by
 * vec and v3. Each emitted quad adds to the static quads counter, and mix blends colours for tints
 * and shading.
 */
package net.quatero.technique.kenjaku.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Quad-building primitives for the technique renderers. Every face is
 * emitted explicitly with its own normal.
 */
@Environment(EnvType.CLIENT)
public final class KjDraw {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private KjDraw() {}

    /**
     * All three layers are built on Draw.WHITE, which v samples at the same texture point for
     * every vertex, so colour comes from the vertex tint.
     */
    public static class_1921 solid() { return class_1921.method_23578(Draw.WHITE); }
    public static class_1921 translucent() { return class_1921.method_23580(Draw.WHITE); }
    public static class_1921 translucentCull() { return class_1921.method_23689(Draw.WHITE); }

    /**
     * Splits the packed rgb into channels scaled to 0..1, so 0xFF8000 gives 1.0, about 0.502 and
     * 0. It uses the fixed texture point (0.5, 0.5), the default overlay, the given light, and
     * transforms the position by m and the normal by n before ending the vertex.
     */
    static void v(class_4588 vc, Matrix4f m, Matrix3f n, float x, float y, float z, float nx, float ny, float nz, int rgb, float alpha, int light) {
        vc.method_22918(m, x, y, z).method_22915(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, alpha).method_22913(0.5f, 0.5f).method_22922(class_4608.field_21444).method_22916(light).method_23763(n, nx, ny, nz).method_1344();
    }

    /** One quad with a single shared normal, [p0,p1,p2,p3] in winding order. */
    public static void quad(class_4587 ms, class_4588 vc, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, Vector3f nor, int rgb, float alpha, int light) {
        // The matrices are read once and shared by all four corners, so the quad must be emitted
        // under a single pose.
        Matrix4f m = ms.method_23760().method_23761();
        Matrix3f n = ms.method_23760().method_23762();
        v(vc, m, n, p0.x, p0.y, p0.z, nor.x, nor.y, nor.z, rgb, alpha, light);
        v(vc, m, n, p1.x, p1.y, p1.z, nor.x, nor.y, nor.z, rgb, alpha, light);
        v(vc, m, n, p2.x, p2.y, p2.z, nor.x, nor.y, nor.z, rgb, alpha, light);
        v(vc, m, n, p3.x, p3.y, p3.z, nor.x, nor.y, nor.z, rgb, alpha, light);
        // Each call counts as one quad, even when two corners coincide, as in tube caps or a rim
        // ring with zero inner radius.
        quads++;
    }

    /**
     * Running total of emitted quads. quad adds one and box adds six, and this class only
     * increments it.
     */
    public static int quads;

    /** Axis-aligned box spanning (ax,ay,az)..(bx,by,bz) with separate side/top/bottom tints. */
    public static void box(class_4587 ms, class_4588 vc, float ax, float ay, float az, float bx, float by, float bz, int side, int top, int bottom, float alpha, int light) {
        // Each face has a fixed normal, so normals point outward only when a is the minimum corner
        // and b the maximum.
        Matrix4f m = ms.method_23760().method_23761();
        Matrix3f n = ms.method_23760().method_23762();
        // bottom (-Y)
        v(vc, m, n, ax, ay, az, 0, -1, 0, bottom, alpha, light);
        v(vc, m, n, bx, ay, az, 0, -1, 0, bottom, alpha, light);
        v(vc, m, n, bx, ay, bz, 0, -1, 0, bottom, alpha, light);
        v(vc, m, n, ax, ay, bz, 0, -1, 0, bottom, alpha, light);
        // top (+Y)
        v(vc, m, n, ax, by, az, 0, 1, 0, top, alpha, light);
        v(vc, m, n, ax, by, bz, 0, 1, 0, top, alpha, light);
        v(vc, m, n, bx, by, bz, 0, 1, 0, top, alpha, light);
        v(vc, m, n, bx, by, az, 0, 1, 0, top, alpha, light);
        // -Z
        v(vc, m, n, ax, ay, az, 0, 0, -1, side, alpha, light);
        v(vc, m, n, ax, by, az, 0, 0, -1, side, alpha, light);
        v(vc, m, n, bx, by, az, 0, 0, -1, side, alpha, light);
        v(vc, m, n, bx, ay, az, 0, 0, -1, side, alpha, light);
        // +Z
        v(vc, m, n, ax, ay, bz, 0, 0, 1, side, alpha, light);
        v(vc, m, n, bx, ay, bz, 0, 0, 1, side, alpha, light);
        v(vc, m, n, bx, by, bz, 0, 0, 1, side, alpha, light);
        v(vc, m, n, ax, by, bz, 0, 0, 1, side, alpha, light);
        // -X
        v(vc, m, n, ax, ay, az, -1, 0, 0, side, alpha, light);
        v(vc, m, n, ax, ay, bz, -1, 0, 0, side, alpha, light);
        v(vc, m, n, ax, by, bz, -1, 0, 0, side, alpha, light);
        v(vc, m, n, ax, by, az, -1, 0, 0, side, alpha, light);
        // +X
        v(vc, m, n, bx, ay, az, 1, 0, 0, side, alpha, light);
        v(vc, m, n, bx, by, az, 1, 0, 0, side, alpha, light);
        v(vc, m, n, bx, by, bz, 1, 0, 0, side, alpha, light);
        v(vc, m, n, bx, ay, bz, 1, 0, 0, side, alpha, light);
        // Six faces are written here without going through quad, so the count is added by hand to
        // keep quads accurate.
        quads += 6;
    }

    /** Uniform-color box helper. */
    public static void box(class_4587 ms, class_4588 vc, float ax, float ay, float az, float bx, float by, float bz, int rgb, float alpha, int light) {
        // The single colour is passed as the side, top and bottom tints.
        box(ms, vc, ax, ay, az, bx, by, bz, rgb, rgb, rgb, alpha, light);
    }

    // -- pixel-size helpers: model units are 1/16 of a block ---------------

    /** Box en píxeles de modelo (esquinas a..b) con tintes side/top/bottom. */
    public static void px(class_4587 ms, class_4588 vc, float ax, float ay, float az, float bx, float by, float bz, int side, int top, int bottom, float alpha, int light) {
        // Corners are in model pixels, 16 to a block, so px from 0 to 16 spans exactly one block.
        box(ms, vc, ax / 16f, ay / 16f, az / 16f, bx / 16f, by / 16f, bz / 16f, side, top, bottom, alpha, light);
    }

    /** Box en píxeles con un color uniforme. */
    public static void px(class_4587 ms, class_4588 vc, float ax, float ay, float az, float bx, float by, float bz, int rgb, int light) {
        // Uses full opacity, because this overload takes no alpha.
        px(ms, vc, ax, ay, az, bx, by, bz, rgb, rgb, rgb, 1f, light);
    }

    /**
     * A box of half-extents hw/hh/hd centred on {@code p}, rotated by yaw
     * (Y), pitch (X) and roll (Z); the bottom is the side tint darkened.
     */
    public static void boxAt(class_4587 ms, class_4588 vc, class_243 p, float hw, float hh, float hd, float yaw, float pitch, float roll, int side, int top, float alpha, int light) {
        // Pushes the stack so the translate and rotations below affect only this box; the pop at
        // the end must stay paired with it.
        ms.method_22903();
        ms.method_22904(p.field_1352, p.field_1351, p.field_1350);
        ms.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        ms.method_22907(class_7833.field_40718.rotationDegrees(roll));
        // The box is centred on the rotated origin. Its bottom keeps 65% of each side channel, so
        // a side of 0xFF0000 gives a bottom of 0xA50000.
        box(ms, vc, -hw, -hh, -hd, hw, hh, hd, side, top, mix(side, 0x000000, 0.35f), alpha, light);
        ms.method_22909();
    }

    /**
     * Capped tube between two points, start radius -> end radius,
     * {@code segments} around.
     */
    public static void tube(class_4587 ms, class_4588 vc, class_243 a, class_243 b, float ra, float rb, int segments, int rgb, float alpha, int light) {
        // Builds an orthonormal frame around the a-to-b axis and then sweeps segments slices
        // around it. Each slice emits one side quad and one quad for each cap, giving 3 times
        // segments quads in all.
        class_243 axis = b.method_1020(a);
        double len = axis.method_1033();
        // Stops for near-zero length before 1/len is used to normalise the axis.
        if (len < 1e-4) return;
        class_243 w = axis.method_1021(1 / len);
        // Crosses with X when the axis is nearly vertical, because crossing a nearly vertical axis
        // with Y would give an almost zero vector.
        class_243 u = w.method_1036(Math.abs(w.field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0)).method_1029();
        // u and vv are unit vectors perpendicular to the axis and to each other; cos and sin
        // weights on them trace each ring.
        class_243 vv = u.method_1036(w).method_1029();
        for (int i = 0; i < segments; i++) {
            // With segments of 8, each slice spans pi/4. A segments value of zero or less draws
            // nothing.
            double t0 = Math.PI * 2 * i / segments, t1 = Math.PI * 2 * (i + 1) / segments;
            class_243 d0 = u.method_1021(Math.cos(t0)).method_1019(vv.method_1021(Math.sin(t0)));
            class_243 d1 = u.method_1021(Math.cos(t1)).method_1019(vv.method_1021(Math.sin(t1)));
            // The side normal points outward through the middle of the slice.
            class_243 n = d0.method_1019(d1).method_1029();
            // The side quad runs at radius ra around a and radius rb around b, so different radii
            // give a cone section.
            quad(ms, vc, vec(a.method_1019(d0.method_1021(ra))), vec(a.method_1019(d1.method_1021(ra))), vec(b.method_1019(d1.method_1021(rb))), vec(b.method_1019(d0.method_1021(rb))), vec(n), rgb, alpha, light);
            // caps
            quad(ms, vc, vec(a), vec(a), vec(a.method_1019(d1.method_1021(ra))), vec(a.method_1019(d0.method_1021(ra))), vec(w.method_22882()), rgb, alpha, light);
            // Each cap quad repeats its centre point, so it draws a triangle. The start cap faces
            // along minus w and the end cap along w.
            quad(ms, vc, vec(b), vec(b.method_1019(d0.method_1021(rb))), vec(b.method_1019(d1.method_1021(rb))), vec(b), vec(w), rgb, alpha, light);
        }
    }

    /**
     * A UV-sphere dome from the equator up to the local +Y pole, with Y
     * scaled by {@code ySq}. Outer faces are tinted toward {@code colRim}
     * near the equator and their alpha fades toward {@code alphaLow} at the
     * top. With a usable inner radius an inner wall is drawn too, and a flat
     * ring closes the equator.
     */
    public static void shell(class_4587 ms, class_4588 vc, class_243 o, float rInner, float rOuter, float ySq, int rings, int slices, int colTop, float aTop, int colCore, float aCore, int colRim, float aRim, float alphaLow, int light) {
        // Stops for a near-zero outer radius.
        if (rOuter <= 0.01f) return;
        // Keeps the inner radius between 0 and rOuter minus 0.05; for example rInner 2 with rOuter
        // 1 becomes 0.95.
        float rin = Math.max(0, Math.min(rInner, rOuter - 0.05f));
        for (int i = 0; i < rings; i++) {
            // Latitude runs from 0 at the equator to pi/2 at the pole; with 4 rings each band
            // spans pi/8.
            double ph0 = (Math.PI / 2) * i / rings, ph1 = (Math.PI / 2) * (i + 1) / rings;
            // The band's mid-latitude is taken as a fraction of pi/2. For the top band of 4,
            // (3pi/8 + pi/2)/pi gives 0.875, and with alphaLow 0.2 the fade is 1 - 0.8 * 0.875 =
            // 0.3.
            float fade0 = 1 - (1 - alphaLow) * (float) ((ph0 + ph1) / Math.PI);
            // Falls from 1 at the equator band to 0 a third of the way up; with 6 rings, band 1
            // gets 0.5 and bands from 2 upward get 0.
            float freshness = Math.max(0, 1 - 3f * i / rings);
            // At most 60% of the rim colour is blended in, at the equator band.
            int cOuter = mix(colTop, colRim, freshness * 0.6f);
            for (int s = 0; s < slices; s++) {
                double th0 = Math.PI * 2 * s / slices, th1 = Math.PI * 2 * (s + 1) / slices;
                class_243 d00 = sph(ph0, th0), d10 = sph(ph0, th1), d11 = sph(ph1, th1), d01 = sph(ph1, th0);
                // The normal comes from the unscaled sphere directions, so ySq does not change it.
                class_243 n = d00.method_1019(d10).method_1019(d11).method_1019(d01).method_1029();
                quad(ms, vc, vec(sq(o, d00, rOuter, ySq)), vec(sq(o, d10, rOuter, ySq)), vec(sq(o, d11, rOuter, ySq)), vec(sq(o, d01, rOuter, ySq)), vec(n), cOuter, aTop * fade0, light);
                // inner wall, reversed winding
                if (rin > 0.05f && aCore > 0.01f) {
                    // Reversed corner order and a negated normal make the inner wall face the
                    // hollow. It is drawn only when rin exceeds 0.05 and aCore exceeds 0.01.
                    quad(ms, vc, vec(sq(o, d01, rin, ySq)), vec(sq(o, d11, rin, ySq)), vec(sq(o, d10, rin, ySq)), vec(sq(o, d00, rin, ySq)), vec(n.method_22882()), colCore, aCore * fade0, light);
                }
            }
        }
        // flat rim ring at the equator
        if (aRim > 0.01f) {
            for (int s = 0; s < slices; s++) {
                double th0 = Math.PI * 2 * s / slices, th1 = Math.PI * 2 * (s + 1) / slices;
                class_243 a = sph(0, th0), b = sph(0, th1);
                // Both edges lie at latitude 0, so the ring stays flat at the origin's height.
                // With rin at 0 each piece becomes a triangle and the ring fills a full disc.
                quad(ms, vc, vec(o.method_1019(a.method_1021(rin))), vec(o.method_1019(b.method_1021(rin))), vec(o.method_1019(b.method_1021(rOuter))), vec(o.method_1019(a.method_1021(rOuter))), new Vector3f(0, 1, 0), colRim, aRim, light);
            }
        }
    }

    /**
     * Only the vertical offset is scaled by ySq; for example a direction of (0,1,0) with r 2 and
     * ySq 0.5 moves up by 1.
     */
    static class_243 sq(class_243 o, class_243 d, double r, double ySq) { return new class_243(o.field_1352 + d.field_1352 * r, o.field_1351 + d.field_1351 * r * ySq, o.field_1350 + d.field_1350 * r); }
    /**
     * Latitude ph is measured from the XZ plane and th runs around Y; ph of 0 gives the unit
     * circle at y 0 and ph of pi/2 gives the top point.
     */
    static class_243 sph(double ph, double th) { return new class_243(Math.cos(ph) * Math.cos(th), Math.sin(ph), Math.cos(ph) * Math.sin(th)); }

    /**
     * A ring column: a vertical band of height {@code h} and outer radius
     * {@code r} with wall thickness {@code w}; outer wall and top/bottom
     * bands use aOut, the inner wall aIn.
     */
    public static void column(class_4587 ms, class_4588 vc, class_243 o, float r, float h, float w, int segs, int colWall, float aOut, int colIn, float aIn, int light) {
        // The inner radius is never below 0.02; for example r 1 with w 1.5 gives 0.02.
        float rin = Math.max(0.02f, r - w);
        for (int s = 0; s < segs; s++) {
            double a0 = Math.PI * 2 * s / segs, a1 = Math.PI * 2 * (s + 1) / segs;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            // The horizontal outward normal is the average of the slice's two edge directions.
            // Each slice emits four quads, rising from the origin's height to that height plus h.
            Vector3f n = new Vector3f((float) ((c0 + c1) / 2), 0, (float) ((s0 + s1) / 2)).normalize();
            // outer side wall
            quad(ms, vc, v3(o, r * c0, 0, r * s0), v3(o, r * c1, 0, r * s1), v3(o, r * c1, h, r * s1), v3(o, r * c0, h, r * s0), n, colWall, aOut, light);
            // inner side wall
            quad(ms, vc, v3(o, rin * c0, h, rin * s0), v3(o, rin * c1, h, rin * s1), v3(o, rin * c1, 0, rin * s1), v3(o, rin * c0, 0, rin * s0), new Vector3f(n).negate(), colIn, aIn, light);
            // top band
            quad(ms, vc, v3(o, rin * c0, h, rin * s0), v3(o, r * c0, h, r * s0), v3(o, r * c1, h, r * s1), v3(o, rin * c1, h, rin * s1), new Vector3f(0, 1, 0), colWall, aOut, light);
            // bottom band
            quad(ms, vc, v3(o, rin * c0, 0, rin * s0), v3(o, rin * c1, 0, rin * s1), v3(o, r * c1, 0, r * s1), v3(o, r * c0, 0, r * s0), new Vector3f(0, -1, 0), colWall, aOut, light);
        }
    }

    /**
     * Adds the offset to the origin and narrows the result to float.
     */
    static Vector3f v3(class_243 o, double x, double y, double z) { return new Vector3f((float) (o.field_1352 + x), (float) (o.field_1351 + y), (float) (o.field_1350 + z)); }

    /**
     * Narrows a double vector to the float vector that quad takes.
     */
    static Vector3f vec(class_243 v) { return new Vector3f((float) v.field_1352, (float) v.field_1351, (float) v.field_1350); }

    /** Linear blend of two RGB ints, by t. */
    public static int mix(int a, int b, float t) {
        // Clamps t to 0..1, so out-of-range blend factors act like the nearer end.
        t = Math.max(0, Math.min(1, t));
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        // Channels are truncated toward zero before packing, and the result has no alpha byte.
        return (r << 16) | (g << 8) | bl;
    }
}
