/*
 * Wraps a class_4597 so vertices written through it are bent in a body-local frame and tinted
 * toward FLESH. getBuffer returns VC wrappers, an inner class that calls the enclosing Warp's warp
 * and tintColor. Callers therefore set base, the axes and the effect fields on the Warp, and each
 * VC reads the current values. warp projects a point onto up, right and fwd, applies stretch,
 * twist, lumps and shake in that order, then rebuilds world coordinates, and moved counts each
 * warped point.
 */
package net.quatero.technique.mahito.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Vector3f;

/**
 * Déformeur de sommets : pour chaque sommet, ré-exprime la position dans le
 * repère du corps (hauteur le long de l'axe, rayon, profondeur), applique
 * étirement, torsion, bosses et tremblement, puis teinte la couleur.
 * Chaque appel à getBuffer enveloppe le tampon dans un nouveau VC.
 */

@Environment(EnvType.CLIENT)
final class Warp implements class_4597
{
    final class_4597 inner;
    /**
     * The axes default to the world axes. The rebuild at the end of warp inverts its projection
     * only while up, right and fwd stay orthonormal.
     */
    final Vector3f base = new Vector3f(), up = new Vector3f(0, 1, 0), fwd = new Vector3f(0, 0, 1), right = new Vector3f(1, 0, 0);
    /**
     * twist is in degrees, and with stretch, twist, lump, shake and tint at zero the position and
     * color pass through unchanged.
     */
    float height = 1.8f, width = 0.6f, twist, stretch, lump, shake, tint, time;
    int seed;
    static int moved;

    static final int FLESH = 0xA3343A;

    Warp(class_4597 inner) { this.inner = inner; }

    @Override
    public class_4588 getBuffer(class_1921 layer) { return new VC(inner.getBuffer(layer)); }

    /** Déforme px/py/pz sur place (3 floats). */
    void warp(float[] p)
    {
        float dx = p[0] - base.x, dy = p[1] - base.y, dz = p[2] - base.z;
        float yLoc = dx * up.x + dy * up.y + dz * up.z;
        float radial = dx * right.x + dy * right.y + dz * right.z;
        float depth = dx * fwd.x + dy * fwd.y + dz * fwd.z;
        // Height is normalised to the body, with the divisor floored at 0.3, then clamped to
        // -0.2..1.3, so the twist keeps growing a little above the head.
        float y01 = class_3532.method_15363(yLoc / Math.max(0.3f, height), -0.2f, 1.3f); // extrapolé au-dessus

        // Étirement du corps : allonge le long de l'axe, amincit en largeur.
        float stretchUp = 1f + stretch, bulge = 1f - stretch * 0.45f;
        // A stretch of 0.2 lengthens the axis by 1.2 and thins radius and depth to 0.91.
        float h = yLoc * stretchUp, r = radial * bulge, dph = depth * bulge;

        // Torsion : angle croissant avec la hauteur, autour de l'axe du corps.
        float ang = twist * (float) (Math.PI / 180.0) * (y01 - 0.25f) * 1.4f;
        float cos = class_3532.method_15362(ang), sin = class_3532.method_15374(ang);
        float rr = r * cos - dph * sin, dd = r * sin + dph * cos;

        float outR = rr, outD = dd;

        // Bosses ponctuelles : pulsent, écartent radialement.
        if (lump > 0.001f) {
            float zone = Math.max(0.25f, width * 0.55f);

            for (int k = 0; k < 5; k++) {
                // The five lump positions come only from seed through frac, so they stay fixed for
                // a given seed. Heights span 0.15..0.9 of the stretched height, and angles cover a
                // full turn.
                float lh = 0.15f + 0.75f * frac(seed * 0.618f + k * 0.37f);
                float la = (float) (Math.PI * 2) * frac(seed * 0.414f + k * 0.29f);
                float pulse = 0.75f + 0.25f * class_3532.method_15374(time * 0.9f + k * 1.7f);
                // centre de la bosse dans l'espace corps
                float cx = class_3532.method_15362(la) * zone, cd = class_3532.method_15374(la) * zone, cy = lh * height * stretchUp;
                float ex = outR - cx, ey = h - cy, ed = outD - cd;
                // This is the squared distance, normalised so that d2 < 1 marks the lump's zone:
                // at height 1.8 the divisor is 0.2344, a radius near 0.48.
                float d2 = (ex * ex + ey * ey + ed * ed) / (height * height * 0.06f + 0.04f);

                if (d2 < 1f) {
                    // The push falls off as (1 - d2) squared, and odd lumps push at 70% strength.
                    float push = (1f - d2) * (1f - d2) * lump * pulse * (k % 2 == 0 ? 1f : 0.7f);
                    float rad = class_3532.method_15355(outR * outR + outD * outD);

                    // Points on the axis have no outward direction and are left radially unmoved.
                    if (rad > 0.0001f) {
                        outR += outR / rad * push;
                        outD += outD / rad * push;
                    }
                    h += ey * push * 0.6f; // éloigne verticalement du centre de la bosse
                }
            }
        }

        // Tremblement : vibre le long du corps.
        if (shake > 0.0001f) {
            outR += class_3532.method_15374(time * 7.3f + h * 9.1f) * shake;
            // Uses outR after it has already been shaken, so the two offsets are coupled.
            outD += class_3532.method_15362(time * 6.1f + outR * 11f) * shake * 0.7f;
        }

         // Reconstruit la position monde à partir du repère corps.
        p[0] = base.x + right.x * outR + up.x * h + fwd.x * outD;
        p[1] = base.y + right.y * outR + up.y * h + fwd.y * outD;
        p[2] = base.z + right.z * outR + up.z * h + fwd.z * outD;
        moved++;
    }

    static float frac(float v) { return v - class_3532.method_15375(v); }

    /** Mélange une couleur RGB 0..255 vers FLESH selon tint. */
    int tintColor(int r, int g, int b)
    {
        if (tint <= 0.001f)
            return (r << 16) | (g << 8) | b;

        int fr = (FLESH >> 16) & 0xFF, fg = (FLESH >> 8) & 0xFF, fb = FLESH & 0xFF;

        // Blends each channel linearly toward FLESH: tint 0.5 takes red 255 to 209.
        return ((int) (r + (fr - r) * tint) << 16) | ((int) (g + (fg - g) * tint) << 8) | (int) (b + (fb - b) * tint);
    }

    @Environment(EnvType.CLIENT)
    final class VC implements class_4588
    {
        final class_4588 out;
        final float[] p = new float[3];

        VC(class_4588 out) { this.out = out; }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                          int overlay, int light, float nx, float ny, float nz)
        {
            // The shared p array is overwritten for each vertex, and warp writes the result back
            // into it.
            p[0] = x;
            p[1] = y;
            p[2] = z;

            warp(p);

            // Color floats become 0..255 ints for tintColor and are converted back, while alpha
            // passes through untouched.
            int c = tintColor((int) (red * 255), (int) (green * 255), (int) (blue * 255));
            out.method_23919(p[0], p[1], p[2], ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, alpha,
                      u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            p[0] = (float) x;
            p[1] = (float) y;
            p[2] = (float) z;

            warp(p);
            out.method_22912(p[0], p[1], p[2]);

            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha)
        {
            int c = tintColor(red, green, blue);
            out.method_1336((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, alpha);

            return this;
        }

        /**
         * The remaining calls forward unchanged, so only position and color go through warp or
         * tintColor.
         */
        @Override
        public class_4588 method_22913(float u, float v) { out.method_22913(u, v); return this; }

        @Override
        public class_4588 method_22917(int u, int v) { out.method_22917(u, v); return this; }

        @Override
        public class_4588 method_22921(int u, int v) { out.method_22921(u, v); return this; }

        @Override
        public class_4588 method_22914(float x, float y, float z) { out.method_22914(x, y, z); return this; }

        @Override
        public void method_1344() { out.method_1344(); }

        /**
         * This path forwards the color without tintColor, unlike method_1336.
         */
        @Override
        public void method_22901(int red, int green, int blue, int alpha) { out.method_22901(red, green, blue, alpha); }

        @Override
        public void method_35666() { out.method_35666(); }
    }
}
