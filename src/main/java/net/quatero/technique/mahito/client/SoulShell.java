package net.quatero.technique.mahito.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.minecraft.class_1921;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_630;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/// Draws a pale, glowing shell over an already-posed model: a rim-lit pass plus a
/// fainter, wider halo pass, with an optional ripple travelling out from a contact point.
@Environment(EnvType.CLIENT)
final class SoulShell {
    private SoulShell() {}

    /// Diagnostic: successful glow-pass draws since load (proves it isn't silently throwing).
    static int draws;

    /// Render layer for the shell: the shared white texture.
    static class_1921 layer() {
        return class_1921.method_23026(Draw.WHITE);
    }

    /// Re-draws `model`'s posed parts with the shell. `strength` scales the glow;
    /// `expand` pushes the shell out along the vertex normals. When `parts` is given,
    /// only those parts are drawn.
    static void draw(class_583<?> model, class_4587 m,
                            class_4597 vcp, float strength, float expand,
                            @Nullable Vector3f center, float waveAge, @Nullable class_630[] parts) {
        if (strength <= 0.01f) return;
        try {
            // Biped models draw only these six part fields, not the whole model.
            if (parts == null && model instanceof class_572<?> bm)
                parts = new class_630[] {
                    bm.field_3398, bm.field_3391, bm.field_3401, bm.field_27433, bm.field_3392, bm.field_3397 };
            // Each pass wraps the layer's buffer in its own Buf with its own strength and push.
            Buf v = new Buf(vcp.getBuffer(layer()), strength, expand, center, waveAge);
            if (parts != null) {
                for (class_630 p : parts)
                    p.method_22699(m, v, 15728880,
                        class_4608.field_21444, 1f, 1f, 1f, 1f);
            } else {
                model.method_2828(m, v, 15728880,
                    class_4608.field_21444, 1f, 1f, 1f, 1f);
            }
            // secondary: a soft outer halo
            Buf v2 = new Buf(vcp.getBuffer(layer()), strength * 0.35f, expand * 2.4f + 0.02f, center, waveAge);
            if (parts != null) {
                for (class_630 p : parts)
                    p.method_22699(m, v2, 15728880,
                        class_4608.field_21444, 1f, 1f, 1f, 1f);
            } else
                model.method_2828(m, v2, 15728880,
                    class_4608.field_21444, 1f, 1f, 1f, 1f);
            // Counted only when both passes finish without throwing.
            draws++;
        } catch (RuntimeException ignored) { /* shell is cosmetic; never break the model */ }
    }

    /// Vertex wrapper: pushes each vertex out along its normal and replaces its colour
    /// with the shell glow, at full brightness.
    @Environment(EnvType.CLIENT)
    static final class Buf implements class_4588 {
        final class_4588 out;
        final float strength, width, age;
        @Nullable final Vector3f contact;
        /**
         * The setters below store these values, and method_1344 replays them.
         */
        float x, y, z, nx, ny, nz, u, v;
        Buf(class_4588 out, float strength, float width, @Nullable Vector3f contact, float age) {
            this.out = out; this.strength = strength; this.width = width;
            this.contact = contact; this.age = age;
        }
        @Override public void method_23919(float x, float y, float z, float r, float g, float b, float a,
                                     float u, float v, int ol, int lm, float rnx, float rny, float rnz) {
            // thickness: a baseline, a bright view-grazing rim, and a travelling contact band
            float rl = class_3532.method_15355(x*x + y*y + z*z);
            float nlen = class_3532.method_15355(rnx*rnx + rny*rny + rnz*rnz);
            // view is |cos| between the position vector and the normal: 1 head-on, 0 grazing.
            // Zero-length vectors count as head-on, so they get no rim.
            float view = (rl < 1e-4f || nlen < 1e-4f) ? 1f : Math.abs(-(x*rnx + y*rny + z*rnz) / (rl * nlen));

            float thick = width;
            float impulse = 0f;
            if (contact != null) {
                float dx = x - contact.x, dy = y - contact.y, dz = z - contact.z;
                float radial = class_3532.method_15355(dx * dx + dy * dy + dz * dz);
                // The band's radius grows by 0.18 per unit of age, with a width of about 0.35.
                float front = (radial - age * 0.18f) / 0.35f;
                // The band fades linearly to zero by age 18. For example, at age 10 it is centred
                // 1.8 out at 0.44 strength.
                impulse = (float) Math.exp(-front * front) * Math.max(0f, 1f - (age / 18f));
                thick += impulse * 0.09f;
            }
            // rim is 0.06 head-on and 1.0 at grazing.
            float rim = 0.06f + 0.94f * (float) Math.pow(1f - class_3532.method_15363(view, 0f, 1f), 2.2);
            // A ±15% flicker that varies with UV, so neighbouring faces shimmer out of step.
            float mist = 0.85f + 0.15f * class_3532.method_15374(age * 1.7f + u * 41f + v * 23f);
            float alpha = class_3532.method_15363(strength * 0.6f * (rim * mist + impulse * 0.45f), 0f, 0.85f);
            // brighter spots blend the pale blue toward white
            float coreMix = class_3532.method_15363(alpha - 0.5f, 0f, 1f);
            // Colour is scaled by alpha and written with alpha 1, so brightness carries the fade.
            // For example, alpha 0.2 gives red ≈ 0.089.
            float sr = class_3532.method_16439(coreMix, 0.37f + 0.38f * alpha, 0.96f) * alpha;
            float sg = class_3532.method_16439(coreMix, 0.61f + 0.29f * alpha, 0.98f) * alpha;
            float sb = class_3532.method_16439(coreMix, 0.84f + 0.16f * alpha, 1.0f) * alpha;
            // expand along the normal
            float px = nlen < 1e-4f ? 0 : (rnx / nlen) * thick;
            float py = nlen < 1e-4f ? 0 : (rny / nlen) * thick;
            float pz = nlen < 1e-4f ? 0 : (rnz / nlen) * thick;
            // Incoming colour, overlay and light are replaced by fixed values.
            out.method_23919(x + px, y + py, z + pz, Math.min(1f, sr), Math.min(1f, sg), Math.min(1f, sb), 1f,
                u, v, class_4608.field_21444,
                15728880, rnx, rny, rnz);
        }
        @Override public class_4588 method_22912(double x, double y, double z) { this.x=(float)x; this.y=(float)y; this.z=(float)z; return this; }
        /**
         * Colour, overlay and light from the fluent calls are dropped.
         */
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public class_4588 method_22913(float u, float v) { this.u=u; this.v=v; return this; }
        @Override public class_4588 method_22917(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { nx=x; ny=y; nz=z; return this; }
        /**
         * The colour arguments passed here are ignored by method_23919.
         */
        @Override public void method_1344() { method_23919(x, y, z, 1,1,1,1, u, v, 0, 0, nx, ny, nz); }
        @Override public void method_22901(int r, int g, int b, int a) {}
        @Override public void method_35666() {}
    }
}
