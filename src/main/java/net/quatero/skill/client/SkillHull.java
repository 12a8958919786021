/*
 * Draws an entity's model again, through a vertex consumer that recolours and inflates it, into
 * custom additive render layers. draw picks which copies to emit from the field and glow amounts.
 * Each copy goes through parts, which feeds the model's vertices into a Buf. Buf rewrites every
 * vertex: it is pushed out along its normal and coloured by shade, from how squarely it faces the
 * viewer. Layers supplies the render layers that decide culling and blending. The static counters
 * are shared by every call.
 */
package net.quatero.skill.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.skill.SkillBreak;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_5944;
import net.minecraft.class_630;
import net.minecraft.class_922;

import org.lwjgl.opengl.GL11;

/**
 * Draws a glowing hull around an entity: its own model again as an additive,
 * front-lit copy pushed slightly out along the normals, then inflated copies with
 * front faces culled so only a rim around the silhouette shows.
 */
@Environment(EnvType.CLIENT)
public final class SkillHull {
    public static int draws;
    public static int skinReplaced;
    public static volatile boolean probeHide;

    private SkillHull() {}

    // rim / interior colours
    static final float[] COL_A = { 1.0f, 0.95f, 0.84f }, COL_B = { 1.0f, 0.76f, 0.42f };

    static void draw(class_1309 entity, class_922<?, ?> renderer, class_4587 pose, class_4597 buffers,
            float field, float glow, float window) {
        // Below 0.01 an amount counts as off. probeHide is volatile and checked on each call, so
        // setting it from elsewhere suppresses the hull from the next draw on.
        if ((field <= 0.01f && glow <= 0.01f) || probeHide) return;
        class_583<?> model = renderer.method_4038();
        try {
            // "skin" break: a single flat grey copy instead of the glow layers.
            if (SkillBreak.on("skin")) {
                skinReplaced++;
                // The grey scales with the facing value, so a face seen edge-on (k=0) turns black
                // and a face seen head-on (k=1) gives 0.3 grey.
                Buf flat = new Buf(buffers.getBuffer(Layers.OLD), 0.012f, k -> new float[] { 0.3f * k, 0.3f * k, 0.3f * k });
                parts(model, pose, flat);
                draws++;
                return;
            }
            if (field > 0.01f) {
                // The field copy is inflated only 0.012 and its strength is scaled by 0.75. So
                // field=1 shades with amt 0.75.
                Buf skin = new Buf(buffers.getBuffer(Layers.FRONT), 0.012f, k -> shade(field * 0.75f, k, false));
                parts(model, pose, skin);
            }
            if (glow > 0.01f) {
                // The halo shells sit much further out (0.06, then 0.15) than the front copy.
                // Drawn in the front-culled HALO layer, they form the visible rim.
                Buf emissive = new Buf(buffers.getBuffer(Layers.HALO), 0.06f, k -> shade(glow, k, true));
                parts(model, pose, emissive);
                // a wider, fainter second halo above the lowest quality
                if (PostFx.quality() > 0)
                    parts(model, pose, new Buf(buffers.getBuffer(Layers.HALO), 0.15f, k -> shade(glow * 0.55f, k, true)));
            }
            // This counts only hulls that got this far. An exception from a model or buffer skips
            // the increment and drops whatever was left to draw.
            draws++;
        } catch (RuntimeException e) { /* ignored: the hull is simply not drawn */ }
    }

    /** A biped's head, body, arms and legs; other models are drawn whole. */
    private static void parts(class_583<?> model, class_4587 pose, Buf out) {
        // For a biped only these six parts are rendered, each with the same pose. Full-bright
        // light 0xF000F0 and the default overlay are passed, though Buf overrides the colour and
        // lighting anyway.
        if (model instanceof class_572 biped) {
            class_630[] parts = { biped.field_3398, biped.field_3391, biped.field_3401,
                    biped.field_27433, biped.field_3392, biped.field_3397 };
            for (class_630 part : parts) part.method_22699(pose, out, 0xF000F0, class_4608.field_21444, 1, 1, 1, 1);
        } else model.method_2828(pose, out, 0xF000F0, class_4608.field_21444, 1, 1, 1, 1);
    }

    /** Colour for |cos(facing)| in 0..1, mixed from COL_B toward COL_A and scaled
     * by {@code amt} times the facing curve, clamped to 0..1. */
    static float[] shade(float amt, float f, boolean outer) {
        // Outer shells fade sharply toward the silhouette: f=0.5 gives mix≈0.33. Inner copies keep
        // at least 0.35, so edges never go fully dark.
        float mix = outer ? (float) Math.pow(f, 1.6) : 0.35f + 0.65f * (float) Math.pow(f, 0.8);
        float k = net.minecraft.class_3532.method_15363(amt * mix, 0f, 1f);
        float shade = outer ? mix : 0.3f + 0.4f * mix;
        // Example: shade(1, 0, false) gives mix=0.35, k=0.35 and shade=0.44. The result is about
        // (0.35, 0.295, 0.22), a dim amber. With f=1 and outer=true it gives exactly COL_A.
        return new float[] { (COL_B[0] + (COL_A[0] - COL_B[0]) * shade) * k, (COL_B[1] + (COL_A[1] - COL_B[1]) * shade) * k,
                (COL_B[2] + (COL_A[2] - COL_B[2]) * shade) * k };
    }

    @Environment(EnvType.CLIENT)
    interface Shade {
        float[] at(float facing);
    }

    /** Vertex consumer that recolours the model by facing and pushes each vertex
     * out along its normal by {@code w}. */
    @Environment(EnvType.CLIENT)
    static final class Buf implements class_4588 {
        /**
         * Downstream consumer of the real render layer. x..v below hold the vertex being built
         * until method_1344 emits it.
         */
        final class_4588 out;
        final float w;
        final Shade shade;
        float x, y, z;
        float nx, ny, nz;
        float u, v;

        Buf(class_4588 out, float w, Shade shade) {
            this.out = out;
            this.w = w;
            this.shade = shade;
        }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha, float u,
                float v, int overlay, int light, float nx, float ny, float nz) {
            // Position and normal lengths are used to normalise the cosine. A zero-length either
            // way falls back to facing=1, which avoids dividing by zero.
            float len = class_3532.method_15355(x * x + y * y + z * z);
            float nLen = class_3532.method_15355(nx * nx + ny * ny + nz * nz);
            // |cos| between the view ray and the normal
            float facing = len < 0.0001f || nLen < 0.0001f ? 1f
                    : Math.abs(-(x * nx + y * ny + z * nz) / (len * nLen));
            // The clamp guards against rounding pushing the cosine slightly above 1.
            float[] c = shade.at(class_3532.method_15363(facing, 0f, 1f));
            // slow shimmer across the texture
            float flicker = 0.88f
                    + 0.12f * class_3532.method_15374((float) (ClientState.time(0f) * 0.11) + u * 37f + v * 29f);
            // The normal is normalised before scaling, so the offset is exactly w whatever the
            // normal's length. For example, normal (0,2,0) with w=0.06 moves y by 0.06.
            float dx = nLen < 0.0001f ? 0f : nx / nLen * w;
            float dy = nLen < 0.0001f ? 0f : ny / nLen * w;
            float dz = nLen < 0.0001f ? 0f : nz / nLen * w;
            // The incoming colour, overlay and light are discarded. Alpha is always 1, and light
            // is forced to full-bright so the hull ignores world lighting.
            out.method_23919(x + dx, y + dy, z + dz, c[0] * flicker, c[1] * flicker, c[2] * flicker, 1f, u, v,
                    class_4608.field_21444, 0xF000F0, nx, ny, nz);
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            // Position, texture and normal calls only record values. Nothing reaches out until
            // method_1344.
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // The model's own tint is ignored; colour comes only from shade.
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override
        public void method_1344() {
            // Emits the buffered vertex. The colour, overlay and light arguments here are
            // placeholders that method_23919 replaces.
            method_23919(x, y, z, 1f, 1f, 1f, 1f, u, v, 0, 0, nx, ny, nz);
        }

        @Override
        public void method_22901(int red, int green, int blue, int alpha) {}

        @Override
        public void method_35666() {}
    }

    @Environment(EnvType.CLIENT)
    static final class Layers extends net.minecraft.class_1921 {
        /**
         * Never instantiated. Subclassing gives the static fields below access to the inherited
         * method_24049 and the phase fields.
         */
        private Layers() { super("quatero_skill_glow", net.minecraft.class_290.field_1592, net.minecraft.class_293.class_5596.field_27382,
                0, false, false, () -> {}, () -> {}); }

        // Unbinds the current shader, then sets a ONE/ONE additive blend.
        private static void additive() {
            class_5944 shader = RenderSystem.getShader();
            if (shader != null) {
                shader.method_34586();
                shader.method_34585();
            }
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.class_4535.ONE,
                    GlStateManager.class_4534.ONE);
        }

        private static final class_4668.class_4684 ADD_CULL_BACK = new class_4668.class_4684("quatero_skill_glow_back",
                () -> { additive(); RenderSystem.enableCull(); }, () -> {});
        /**
         * Only this phase changes the cull face, so its teardown puts GL_BACK back for later
         * draws. ADD_CULL_BACK leaves the default cull face and needs no teardown.
         */
        private static final class_4668.class_4684 ADD_CULL_FRONT = new class_4668.class_4684("quatero_skill_glow_front",
                () -> { additive(); RenderSystem.enableCull(); GL11.glCullFace(GL11.GL_FRONT); },
                () -> GL11.glCullFace(GL11.GL_BACK));

        /**
         * Both glow layers share this setup: texture Draw.WHITE, no depth writes and translucent
         * sorting. They differ only in the cull phase.
         */
        private static net.minecraft.class_1921 layer(String name, class_4668.class_4684 cull) {
            return method_24049(name, net.minecraft.class_290.field_1580, net.minecraft.class_293.class_5596.field_27382, 0x1000,
                    false, true, class_1921.class_4688.method_23598().method_34578(field_29414)
                            .method_34577(new net.minecraft.class_4668.class_4683(Draw.WHITE, false, false)).method_23615(field_21366)
                            .method_23603(field_21344).method_23614(cull).method_23616(net.minecraft.class_4668.field_21350)
                            .method_23617(false));
        }

        /** The front copy culls back faces; the halo culls front faces, so only
         * the inflated shell's far side shows as a rim around the body. */
        static final net.minecraft.class_1921 FRONT = layer("quatero_skill_glow_front", ADD_CULL_BACK);
        /**
         * HALO is also used for the wider second shell. Both shells batch into the same buffer.
         */
        static final net.minecraft.class_1921 HALO = layer("quatero_skill_glow_halo", ADD_CULL_FRONT);
        /** Layer for the "skin" break: another transparency and no cull override. */
        static final net.minecraft.class_1921 OLD = method_24049("quatero_skill_glow_old",
                net.minecraft.class_290.field_1580, net.minecraft.class_293.class_5596.field_27382, 0x1000,
                false, true, class_1921.class_4688.method_23598().method_34578(field_29414)
                        .method_34577(new net.minecraft.class_4668.class_4683(Draw.WHITE, false, false)).method_23615(field_21364)
                        .method_23603(field_21344).method_23616(field_21350)
                        .method_23617(false));
    }
}
