/*
 * Emits quad geometry straight into a vertex consumer, using the pose and normal matrices of the
 * current matrix-stack entry, so every shape lands in whatever frame the caller has pushed. Every
 * vertex passes through v, which scales the color by a fixed per-face brightness and by the
 * optional height darkening set through the shared static aoTop/aoBase. boxAt, limb and octo place
 * and rotate the plain axis-aligned box by pushing and popping the stack. cyl builds round drums
 * segment by segment. The static counter boxes rises once per box or cyl call.
 */
package net.quatero.technique.higuruma.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Procedural primitives (boxes/drums/limbs/cylinders) with fixed per-face shading.
 * <p>
 * Textures are vanilla Minecraft block textures; untextured geometry samples the center of a
 * white texture.
 */
@Environment(EnvType.CLIENT)
public final class HgDraw {
    private HgDraw() {
    }

    // Vanilla block textures
    public static final class_2960 PLANKS = new class_2960("minecraft", "textures/block/dark_oak_planks.png");
    public static final class_2960 FLOOR = new class_2960("minecraft", "textures/block/spruce_planks.png");
    public static final class_2960 LOG = new class_2960("minecraft", "textures/block/stripped_dark_oak_log.png");
    public static final class_2960 RED = new class_2960("minecraft", "textures/block/red_wool.png");
    public static final class_2960 BLACK = new class_2960("minecraft", "textures/block/black_wool.png");
    public static final class_2960 STONE = new class_2960("minecraft", "textures/block/polished_deepslate.png");
    public static final int FULL = 0xf000f0;

    public static int boxes;

    /**
     * Wraps a texture in the layer built by class_1921.method_23578; solid() uses this same
     * factory with Draw.WHITE, while glow() and translucent() use other factories on that same
     * texture.
     */
    public static class_1921 layer(class_2960 tex) {
        return class_1921.method_23578(tex);
    }

    public static class_1921 solid() {
        return layer(Draw.WHITE);
    }

    public static class_1921 glow() {
        return class_1921.method_42600(Draw.WHITE);
    }

    public static class_1921 translucent() {
        return class_1921.method_23580(Draw.WHITE);
    }

    /** Vertical shading window for {@link #v} (darkens low vertices); off while {@code aoTop <= 0}, disabled inside {@link #boxAt}. */
    public static float aoTop = 0, aoBase = 0;

    /**
     * Gives the height darkening as a factor from 0.62 at or below aoBase up to 1.0 at aoBase +
     * aoTop and above. For example, with aoBase 0 and aoTop 2, y = 1 gives 0.62 + 0.38 * 0.5 =
     * 0.81.
     */
    static float shade(float y) {
        if (aoTop <= 0)
            return 1;
        return 0.62f + 0.38f * class_3532.method_15363((y - aoBase) / aoTop, 0, 1);
    }

    static void v(
        class_4588 vc, Matrix4f m, Matrix3f n, float x, float y, float z, float u, float tv, float nx, float ny, float nz, int rgb,
        float alpha, int light, float k
    ) {
        // The shading uses the local y before the pose matrix is applied, so aoBase and aoTop are
        // in the caller's frame. Each channel becomes byte / 255 * k * shade; for example, rgb
        // 0xff8000 with k 0.55 and no darkening gives red 0.55, green about 0.276 and blue 0.
        float shadeF = k * shade(y);
        vc.method_22918(m, x, y, z).method_22915(((rgb >> 16) & 255) / 255f * shadeF, ((rgb >> 8) & 255) / 255f * shadeF, (rgb & 255) / 255f * shadeF, alpha)
            .method_22913(u, tv).method_22922(class_4608.field_21444).method_22916(light)
            .method_23763(n, nx, ny, nz).method_1344();
    }

    /**
     * Local axis-aligned box, flat-shaded per face, with optional vertical shading via {@link #aoTop}.
     */
    public static void box(class_4587 ms, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1, int rgb, float alpha, int light, float tex) {
        // The matrices are read on every call, so the box is emitted in the stack's current local
        // frame and is unaffected by pushes made later.
        Matrix4f matrix4f = ms.method_23760().method_23761();
        Matrix3f matrix3f = ms.method_23760().method_23762();
        // UVs scale with the box size (tiling); tex == 0 samples the texture center
        float du = (x1 - x0) * tex, dv = (y1 - y0) * tex, dz = (z1 - z0) * tex;
        // When tex is 0, every corner gets UV 0.5, so the whole box samples a single texel.
        // Otherwise UVs grow with the size; for example, a box 0.5 wide with tex 2 runs u from 0
        // to 1.0.
        float s0 = tex == 0 ? 0.5f : 0, s1 = tex == 0 ? 0.5f : du, t0 = tex == 0 ? 0.5f : dv, t1 = tex == 0 ? 0.5f : dz;
        // Fixed face brightness: bottom 0.55, top 1, -z 0.8, +z 0.86, -x 0.72, +x 0.76. Each one
        // is then multiplied by shade(y).
        v(vc, matrix4f, matrix3f, x0, y0, z0, s0, s0, 0, -1, 0, rgb, alpha, light, 0.55f);
        v(vc, matrix4f, matrix3f, x1, y0, z0, s1, s0, 0, -1, 0, rgb, alpha, light, 0.55f);
        v(vc, matrix4f, matrix3f, x1, y0, z1, s1, t1, 0, -1, 0, rgb, alpha, light, 0.55f);
        v(vc, matrix4f, matrix3f, x0, y0, z1, s0, t1, 0, -1, 0, rgb, alpha, light, 0.55f);
        v(vc, matrix4f, matrix3f, x0, y1, z0, s0, s0, 0, 1, 0, rgb, alpha, light, 1);
        v(vc, matrix4f, matrix3f, x0, y1, z1, s0, t1, 0, 1, 0, rgb, alpha, light, 1);
        v(vc, matrix4f, matrix3f, x1, y1, z1, s1, t1, 0, 1, 0, rgb, alpha, light, 1);
        v(vc, matrix4f, matrix3f, x1, y1, z0, s1, s0, 0, 1, 0, rgb, alpha, light, 1);
        v(vc, matrix4f, matrix3f, x0, y0, z0, s1, t0, 0, 0, -1, rgb, alpha, light, 0.8f);
        v(vc, matrix4f, matrix3f, x0, y1, z0, s1, s0, 0, 0, -1, rgb, alpha, light, 0.8f);
        v(vc, matrix4f, matrix3f, x1, y1, z0, s0, s0, 0, 0, -1, rgb, alpha, light, 0.8f);
        v(vc, matrix4f, matrix3f, x1, y0, z0, s0, t0, 0, 0, -1, rgb, alpha, light, 0.8f);
        v(vc, matrix4f, matrix3f, x0, y0, z1, s0, t0, 0, 0, 1, rgb, alpha, light, 0.86f);
        v(vc, matrix4f, matrix3f, x1, y0, z1, s1, t0, 0, 0, 1, rgb, alpha, light, 0.86f);
        v(vc, matrix4f, matrix3f, x1, y1, z1, s1, s0, 0, 0, 1, rgb, alpha, light, 0.86f);
        v(vc, matrix4f, matrix3f, x0, y1, z1, s0, s0, 0, 0, 1, rgb, alpha, light, 0.86f);
        v(vc, matrix4f, matrix3f, x0, y0, z0, s0, t0, -1, 0, 0, rgb, alpha, light, 0.72f);
        v(vc, matrix4f, matrix3f, x0, y0, z1, t1, t0, -1, 0, 0, rgb, alpha, light, 0.72f);
        v(vc, matrix4f, matrix3f, x0, y1, z1, t1, s0, -1, 0, 0, rgb, alpha, light, 0.72f);
        v(vc, matrix4f, matrix3f, x0, y1, z0, s0, s0, -1, 0, 0, rgb, alpha, light, 0.72f);
        v(vc, matrix4f, matrix3f, x1, y0, z0, t1, t0, 1, 0, 0, rgb, alpha, light, 0.76f);
        v(vc, matrix4f, matrix3f, x1, y1, z0, t1, s0, 1, 0, 0, rgb, alpha, light, 0.76f);
        v(vc, matrix4f, matrix3f, x1, y1, z1, s0, s0, 1, 0, 0, rgb, alpha, light, 0.76f);
        v(vc, matrix4f, matrix3f, x1, y0, z1, s0, t0, 1, 0, 0, rgb, alpha, light, 0.76f);
        boxes++;
    }

    /** Flat single-color box (no texture), fully opaque. */
    public static void box(class_4587 ms, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1, int rgb, int light) {
        // Uses alpha 1 and tex 0, so all UVs are 0.5 and only the vertex color shows.
        box(ms, vc, x0, y0, z0, x1, y1, z1, rgb, 1, light, 0);
    }

    /** A box centered at {@code (cx, cy, cz)}, rotated by yaw, pitch and roll around its own center. */
    public static void boxAt(
        class_4587 ms, class_4588 vc, double cx, double cy, double cz, float hx, float hy, float hz, float yaw, float pitch, float roll, int rgb,
        float alpha, int light, float tex
    ) {
        ms.method_22903();
        // Translating before rotating makes the rotations turn the box around its own center. The
        // rotations apply yaw, then pitch, then roll, so roll acts in the frame already turned by
        // the other two.
        ms.method_22904(cx, cy, cz);
        if (yaw != 0)
            ms.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        if (pitch != 0)
            ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        if (roll != 0)
            ms.method_22907(class_7833.field_40718.rotationDegrees(roll));
        // aoTop is zeroed for this box, so boxes placed through boxAt get no height darkening.
        // Restoring it afterwards keeps the caller's setting for its later plain box calls.
        float aoTop = HgDraw.aoTop;
        HgDraw.aoTop = 0;
        HgDraw.box(ms, vc, -hx, -hy, -hz, hx, hy, hz, rgb, alpha, light, tex);
        HgDraw.aoTop = aoTop;
        ms.method_22909();
    }

    /**
     * Limb: box of width {@code w} and depth {@code d} spanning from {@code from} to {@code to}.
     */
    public static void limb(class_4587 ms, class_4588 vc, class_243 from, class_243 to, float w, float d, int rgb, int light) {
        class_243 dir = to.method_1020(from);
        double len = dir.method_1033();
        // A length under 0.0001 draws nothing, which also keeps the division by len below from
        // becoming a division by zero.
        if (len < 0.0001)
            return;
        // The yaw is atan2(x, z), so a direction along +z gives 0. The pitch comes from asin of y
        // / len, clamped to [-1, 1] in case rounding pushes it just outside. For example, a
        // direction of (0, 1, 0) gives yaw 0 and pitch -90.
        float yaw = (float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350));
        float pitch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(dir.field_1351 / len, -1, 1)));
        class_243 mid = from.method_1019(dir.method_1021(0.5));
        // The long half-axis is the box's z, set to len / 2 around the midpoint; w sets the width
        // and d the height.
        boxAt(ms, vc, mid.field_1352, mid.field_1351, mid.field_1350, w / 2, d / 2, (float) len / 2, yaw, pitch, 0, rgb, 1, light, 0);
    }

    /** Octagonal upright-Y drum at local center (cx,cy,cz), radius {@code half}, half-height {@code hy}. */
    public static void octo(
        class_4587 ms, class_4588 vc, double cx, double cy, double cz, float half, float hy, float yaw, int rgb, float alpha, int light
    ) {
        // Four boxes, each turned 45 degrees further, with half-width half * 0.4142 (tan 22.5
        // degrees) and half-depth half. Together they form a regular octagonal prism whose faces
        // sit at distance half from the center.
        for (int i = 0; i < 4; i++)
            HgDraw.boxAt(ms, vc, cx, cy, cz, half * 0.4142f, hy, half, yaw + i * 45, 0, 0, rgb, alpha, light, 0);
    }

    // -- parametric cylinder/frustum ---------------------------------------------
    /** XZ drum from ring radius {@code r0} @ {@code y0} to {@code r1} @ {@code y1}, {@code n} side quads. */
    public static void cyl(
        class_4587 ms, class_4588 vc, double cx, double cz, float y0, float r0, float y1, float r1, int n, int rgb, float alpha,
        int light, boolean caps
    ) {
        Matrix4f matrix4f = ms.method_23760().method_23761();
        Matrix3f matrix3f = ms.method_23760().method_23762();
        float cxf = (float) cx, czf = (float) cz;
        // Splits the circle into n equal segments. With n of 0 or less no vertices are emitted,
        // but boxes still rises.
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n, am = (a0 + a1) / 2;
            float s0 = (float) Math.sin(a0), c0 = (float) Math.cos(a0), s1 = (float) Math.sin(a1), c1 = (float) Math.cos(a1), sm = (float) Math.sin(am), cm = (float) Math.cos(am);
            // Side brightness follows the segment's middle angle, from 0.86 facing +z (cos 1) down
            // to 0.62 facing -z.
            float k = 0.74f + 0.12f * cm;
            v(vc, matrix4f, matrix3f, cxf + r0 * s0, y0, czf + r0 * c0, 0.5f, 0.5f, sm, 0, cm, rgb, alpha, light, k);
            v(vc, matrix4f, matrix3f, cxf + r0 * s1, y0, czf + r0 * c1, 0.5f, 0.5f, sm, 0, cm, rgb, alpha, light, k);
            v(vc, matrix4f, matrix3f, cxf + r1 * s1, y1, czf + r1 * c1, 0.5f, 0.5f, sm, 0, cm, rgb, alpha, light, k);
            v(vc, matrix4f, matrix3f, cxf + r1 * s0, y1, czf + r1 * c0, 0.5f, 0.5f, sm, 0, cm, rgb, alpha, light, k);
            if (caps) {
                // Each cap is a triangle sent as a quad by repeating the center vertex. The bottom
                // cap lists its rim vertices in the opposite order, so it winds the other way from
                // the top.
                v(vc, matrix4f, matrix3f, cxf, y1, czf, 0.5f, 0.5f, 0, 1, 0, rgb, alpha, light, 1);
                v(vc, matrix4f, matrix3f, cxf, y1, czf, 0.5f, 0.5f, 0, 1, 0, rgb, alpha, light, 1);
                v(vc, matrix4f, matrix3f, cxf + r1 * s1, y1, czf + r1 * c1, 0.5f, 0.5f, 0, 1, 0, rgb, alpha, light, 1);
                v(vc, matrix4f, matrix3f, cxf + r1 * s0, y1, czf + r1 * c0, 0.5f, 0.5f, 0, 1, 0, rgb, alpha, light, 1);
                v(vc, matrix4f, matrix3f, cxf, y0, czf, 0.5f, 0.5f, 0, -1, 0, rgb, alpha, light, 0.55f);
                v(vc, matrix4f, matrix3f, cxf + r0 * s0, y0, czf + r0 * c0, 0.5f, 0.5f, 0, -1, 0, rgb, alpha, light, 0.55f);
                v(vc, matrix4f, matrix3f, cxf + r0 * s1, y0, czf + r0 * c1, 0.5f, 0.5f, 0, -1, 0, rgb, alpha, light, 0.55f);
                v(vc, matrix4f, matrix3f, cxf, y0, czf, 0.5f, 0.5f, 0, -1, 0, rgb, alpha, light, 0.55f);
            }
        }
        boxes++;
    }

    /** Linear mix between two RGB colors. */
    public static int mix(int colA, int colB, float k) {
        // k is clamped to [0, 1], and each channel is blended linearly and then truncated by the
        // int cast. For example, mix(0xff0000, 0x0000ff, 0.5) gives 127 for red and blue, which is
        // 0x7f007f. Any bits above the low 24 are dropped.
        float t = class_3532.method_15363(k, 0, 1);
        return (int) (((colA >> 16) & 255) * (1 - t) + ((colB >> 16) & 255) * t) << 16
            | (int) (((colA >> 8) & 255) * (1 - t) + ((colB >> 8) & 255) * t) << 8
            | (int) ((colA & 255) * (1 - t) + (colB & 255) * t);
    }

    /**
     * Shorthand for the vertex consumer of layer(tex) in the given provider.
     */
    public static class_4588 buf(class_4597 vcp, class_2960 tex) {
        return vcp.getBuffer(HgDraw.layer(tex));
    }
}
