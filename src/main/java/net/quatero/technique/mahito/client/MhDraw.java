/*
 * Emits coloured, untextured quads into a vertex consumer: boxes with shaded faces, and UV spheres
 * with a colour gradient by latitude. Each vertex passes through v, which uses the pose matrices
 * that box and sphere read once from the matrix stack when they start, so the caller must set up
 * the stack before calling them. boxAt does its own push, translate, rotate and pop around a box.
 * mix blends two RGB values and supplies all the face shading. quads is a running count that box
 * and sphere add to and that nothing here resets.
 */
package net.quatero.technique.mahito.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.minecraft.class_1921;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class MhDraw {

    /**
     * Running total of the quads emitted by box (6 per call) and sphere (lat*lon per call).
     */
    public static int quads;

    private MhDraw() {}

    public static class_1921 solid()       { return class_1921.method_23578(Draw.WHITE); }
    public static class_1921 translucent() { return class_1921.method_23580(Draw.WHITE); }
    public static class_1921 glow()        { return class_1921.method_42600(Draw.WHITE); }

    /** Вершина в локальных координатах (матрица уже в скоупе). */
    static void v(class_4588 vc, Matrix4f m, Matrix3f n,
                          float x, float y, float z, float nx, float ny, float nz,
                          int rgb, float a, int light) {
        // Splits rgb into 0..1 channels from bits 16, 8 and 0 and ignores any alpha byte, taking
        // alpha from a instead; every vertex gets UV 0.5,0.5, so each samples the same texture
        // point.
        vc.method_22918(m, x, y, z)
                .method_22915((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f,
                        (rgb & 255) / 255f, a)
                .method_22913(0.5f, 0.5f)
                .method_22922(class_4608.field_21444)
                .method_22916(light)
                .method_23763(n, nx, ny, nz)
                .method_1344();
    }

    /** Куб по локальным границам; верх/низ/бока. */
    public static void box(class_4587 ms, class_4588 vc,
                           float x0, float y0, float z0, float x1, float y1, float z1,
                           int side, int top, int bottom, float a, int light) {
        // The matrices are read once here, so every vertex of this box uses the same pose.
        Matrix4f m = ms.method_23760().method_23761();
        Matrix3f n = ms.method_23760().method_23762();
        // низ (y0), -Y
        v(vc, m, n, x0, y0, z0,  0, -1, 0, bottom, a, light);
        v(vc, m, n, x1, y0, z0,  0, -1, 0, bottom, a, light);
        v(vc, m, n, x1, y0, z1,  0, -1, 0, bottom, a, light);
        v(vc, m, n, x0, y0, z1,  0, -1, 0, bottom, a, light);
        // верх (y1)
        v(vc, m, n, x0, y1, z0,  0,  1, 0, top, a, light);
        v(vc, m, n, x0, y1, z1,  0,  1, 0, top, a, light);
        v(vc, m, n, x1, y1, z1,  0,  1, 0, top, a, light);
        v(vc, m, n, x1, y1, z0,  0,  1, 0, top, a, light);
        // -Z и +Z
        int mid = mix(side, 0x000000, 0.18f);
        v(vc, m, n, x0, y0, z0,  0, 0, -1, side, a, light);
        v(vc, m, n, x0, y1, z0,  0, 0, -1, side, a, light);
        v(vc, m, n, x1, y1, z0,  0, 0, -1, side, a, light);
        v(vc, m, n, x1, y0, z0,  0, 0, -1, side, a, light);
        v(vc, m, n, x0, y0, z1,  0, 0,  1, side, a, light);
        v(vc, m, n, x1, y0, z1,  0, 0,  1, side, a, light);
        v(vc, m, n, x1, y1, z1,  0, 0,  1, side, a, light);
        v(vc, m, n, x0, y1, z1,  0, 0,  1, side, a, light);
        // -X и +X — чуть темнее (рёбра)
        v(vc, m, n, x0, y0, z0, -1, 0, 0, mid, a, light);
        v(vc, m, n, x0, y0, z1, -1, 0, 0, mid, a, light);
        v(vc, m, n, x0, y1, z1, -1, 0, 0, mid, a, light);
        v(vc, m, n, x0, y1, z0, -1, 0, 0, mid, a, light);
        v(vc, m, n, x1, y0, z0,  1, 0, 0, mid, a, light);
        v(vc, m, n, x1, y1, z0,  1, 0, 0, mid, a, light);
        v(vc, m, n, x1, y1, z1,  1, 0, 0, mid, a, light);
        v(vc, m, n, x1, y0, z1,  1, 0, 0, mid, a, light);
        quads += 6;
    }

    /** Куб одного цвета: бока → rgb, верх → high, низ → low. */
    public static void box(class_4587 ms, class_4588 vc,
                           float x0, float y0, float z0, float x1, float y1, float z1,
                           int rgb, float a, int light) {
        // For rgb 0x646464, high = 100 + 155*0.12 = 118.6, which becomes 0x767676, and low = 100 -
        // 30 = 70, which becomes 0x464646.
        int high = mix(rgb, 0xFFFFFF, 0.12f);
        int low  = mix(rgb, 0x000000, 0.30f);
        box(ms, vc, x0, y0, z0, x1, y1, z1, rgb, high, low, a, light);
    }

    /** Куб с трансформом: центр (cx,cy,cz), повороты в градусах. */
    public static void boxAt(class_4587 ms, class_4588 vc, double cx, double cy, double cz,
                             float hx, float hy, float hz,
                             float yaw, float pitch, float roll, int rgb, float a, int light) {
        // The push/pop pair keeps the translate and rotations local to this box; rotations are
        // applied yaw, then pitch, then roll, zero angles are skipped, and hx/hy/hz are half
        // extents around the centre.
        ms.method_22903();
        ms.method_22904(cx, cy, cz);
        if (yaw   != 0) ms.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        if (pitch != 0) ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        if (roll  != 0) ms.method_22907(class_7833.field_40718.rotationDegrees(roll));
        box(ms, vc, -hx, -hy, -hz, hx, hy, hz, rgb, a, light);
        ms.method_22909();
    }

    /**
     * UV-сфера радиуса r вокруг локального центра. Цвет по широте: top → bot.
     * При inside нормали и порядок вершин развёрнуты внутрь.
     */
    public static void sphere(class_4587 ms, class_4588 vc, float r,
                              int lat, int lon, int top, int bot,
                              float a, int light, boolean inside) {
        Matrix4f m = ms.method_23760().method_23761();
        Matrix3f n = ms.method_23760().method_23762();
        // Bands step p over 0..pi in lat steps and t over 0..2pi in lon steps; with lat=4, band
        // i=1 blends from 0.25 to 0.5 of the way from top to bot, and a lat or lon of zero draws
        // nothing.
        for (int i = 0; i < lat; i++) {
            float p1 = 3.1415927f * i / lat;
            float p2 = 3.1415927f * (i + 1) / lat;
            int c1 = mix(top, bot, (float) i / lat);
            int c2 = mix(top, bot, (float) (i + 1) / lat);
            for (int j = 0; j < lon; j++) {
                float t1 = 6.2831855f * j / lon;
                float t2 = 6.2831855f * (j + 1) / lon;
                float[][] q = {pt(p1, t1), pt(p1, t2), pt(p2, t2), pt(p2, t1)};
                int[] cs = {c1, c1, c2, c2};
                // Inside spheres reverse the corner order so the winding faces inward. Inside
                // spheres also negate the normals.
                int[] order = inside ? new int[]{3, 2, 1, 0} : new int[]{0, 1, 2, 3};
                for (int idx : order) {
                    float[] q0 = q[idx];
                    float s = inside ? -1f : 1f;
                    v(vc, m, n, q0[0] * r, q0[1] * r, q0[2] * r,
                            q0[0] * s, q0[1] * s, q0[2] * s, cs[idx], a, light);
                }
                quads++;
            }
        }
    }

    /**
     * Builds one corner from the two angles; y depends on p alone, and the same unscaled triple
     * serves as the normal, with sphere multiplying by r for the position.
     */
    static float[] pt(float p, float t) {
        return new float[]{class_3532.method_15374(p) * class_3532.method_15362(t), class_3532.method_15362(p),
                class_3532.method_15374(p) * class_3532.method_15374(t)};
    }

    /**
     * Clamps k to 0..1 and truncates each channel, so mix(0xFF0000, 0x0000FF, 0.5) gives 0x7F007F;
     * the result has no alpha byte, which v never reads.
     */
    public static int mix(int a, int b, float k) {
        k = class_3532.method_15363(k, 0f, 1f);
        int r = (int) ((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * k);
        int g = (int) ((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * k);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * k);
        return r << 16 | g << 8 | bl;
    }
}
