/*
 * Redraws an entity's own model in flat, single-colour passes for stylised effects. swap wraps a
 * buffer source so that every model vertex in a textured layer of the expected vertex format goes
 * through Recolor into a replacement layer for the same texture. Layers builds and caches those
 * layers, and Recolor colours each vertex flat and can push it out along its normal. ghost draws a
 * detached copy of a living entity at a chosen spot, with a fill pass and an optional pushed-out
 * ink shell, and flushes after each pass. frozenBody draws an entity where it stands, with a
 * poster pass and an ink shell, into the caller's buffers.
 */
package net.quatero.technique.naoya.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.CombatFx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.LayerTex;
import net.quatero.client.render.PostFx;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_897;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

@Environment(EnvType.CLIENT)
public final class CelDraw {
    /**
     * Custom programs for the three layer kinds. While one is null, or while PostFx reports a
     * shader pack, its layers use the program returned by fallback().
     */
    @Nullable static class_5944 CEL;
    @Nullable static class_5944 INK;
    @Nullable static class_5944 POSTER;

    /**
     * Packed 0xRRGGBB colours. INK_RGB is the default outline colour, and ghost's shorter overload
     * passes the same value as a literal.
     */
    public static final int CEL_WHITE = 0xF5F1E4;
    public static final int GOLD = 0xE3C463;
    public static final int INK_RGB = 0x17161B;
    public static final int RED = 0xC8323A;
    public static final int BLUE = 0xBFDCE6;
    public static final int SOUND = 0xEAF3FF;

    private CelDraw() {
    }

    /**
     * Never constructed. Extending the layer type lets the static factories below call its
     * inherited builder and state constants without qualifying them.
     */
    @Environment(EnvType.CLIENT)
    static final class Layers extends class_1921 {
        private Layers() {
            super("quatero_naoya", class_290.field_1592, class_293.class_5596.field_27382, 0, false, false, () -> {
            }, () -> {
            });
        }

        /**
         * Turns culling on and culls front faces while a layer using this state draws, then sets
         * the cull face back to back faces; culling itself stays enabled on teardown. With
         * vertices pushed outward, only the inner side of the enlarged shell remains, and it shows
         * as a rim around the body.
         */
        private static final class_4668.class_4684 CULL_FRONT = new class_4668.class_4684(
                "quatero_naoya_cull_front", () -> {
            RenderSystem.enableCull();
            GL11.glCullFace(GL11.GL_FRONT);
        }, () -> GL11.glCullFace(GL11.GL_BACK));

        private static class_5944 fallback() {
            return class_757.method_34508();
        }

        /**
         * One cached layer per texture and kind, created on first request by computeIfAbsent.
         * Repeated calls for the same texture return the same instance.
         */
        static final Map<class_2960, class_1921> FILL = new HashMap<>();
        static final Map<class_2960, class_1921> INKS = new HashMap<>();
        static final Map<class_2960, class_1921> POST = new HashMap<>();

        static class_1921 fill(class_2960 tex) {
            // The program is chosen inside the supplier rather than when the layer is cached, so
            // CEL and the shader-pack state are checked again each time the supplier is called,
            // with no need to rebuild the map.
            return FILL.computeIfAbsent(tex, t -> method_24049("quatero_naoya_cel",
                    class_290.field_1580, class_293.class_5596.field_27382, 4096,
                    true, true,
                    class_1921.class_4688.method_23598()
                            .method_34578(new class_4668.class_5942(() -> CEL != null && !PostFx.shaderPack() ? CEL : fallback()))
                            .method_34577(new class_4668.class_4683(t, false, false))
                            .method_23615(field_21370).method_23603(field_21344).method_23608(field_21383)
                            .method_23611(field_21385).method_23616(field_21349).method_23617(false)));
        }

        static class_1921 ink(class_2960 tex) {
            // Differs from fill in the second flag, the front-face culling and one other state
            // constant. Like fill, it falls back when INK is null or a shader pack is active.
            return INKS.computeIfAbsent(tex, t -> method_24049("quatero_naoya_ink",
                    class_290.field_1580, class_293.class_5596.field_27382, 4096, false, true,
                    class_1921.class_4688.method_23598()
                            .method_34578(new class_4668.class_5942(() -> INK != null && !PostFx.shaderPack() ? INK : fallback()))
                            .method_34577(new class_4668.class_4683(t, false, false))
                            .method_23615(field_21370).method_23603(field_21344).method_23614(CULL_FRONT)
                            .method_23608(field_21383).method_23611(field_21385).method_23616(field_21350)
                            .method_23617(false)));
        }

        static class_1921 poster(class_2960 tex) {
            // Same as fill except for the last constructor flag and the POSTER program.
            return POST.computeIfAbsent(tex, t -> method_24049("quatero_naoya_poster",
                    class_290.field_1580, class_293.class_5596.field_27382, 4096, true, false,
                    class_1921.class_4688.method_23598()
                            .method_34578(new class_4668.class_5942(() -> POSTER != null && !PostFx.shaderPack() ? POSTER : fallback()))
                            .method_34577(new class_4668.class_4683(t, false, false))
                            .method_23615(field_21370).method_23603(field_21344).method_23608(field_21383)
                            .method_23611(field_21385).method_23616(field_21349).method_23617(false)));
        }
    }

    // Re-emits each vertex in a flat colour, pushed out along its normal by w.
    @Environment(EnvType.CLIENT)
    static final class Recolor implements class_4588 {
        /**
         * Output sink plus the fixed colour, alpha, normal push and light policy applied to every
         * vertex.
         */
        final class_4588 out;
        final float r;
        final float g;
        final float b;
        final float a;
        final float w;
        final boolean keepLight;

        /**
         * Attribute values collected by the builder-style setters until method_1344 emits them as
         * one vertex.
         */
        float x;
        float y;
        float z;
        float u;
        float v;
        float nx;
        float ny;
        float nz;
        int light;

        /**
         * Splits the packed colour into 0..1 channels: 0xC8323A gives r = 200/255 ≈ 0.784, g =
         * 50/255 ≈ 0.196 and b = 58/255 ≈ 0.227.
         */
        Recolor(class_4588 out, int rgb, float a, float w, boolean keepLight) {
            this.out = out;
            this.r = ((rgb >> 16) & 0xFF) / 255f;
            this.g = ((rgb >> 8) & 0xFF) / 255f;
            this.b = (rgb & 0xFF) / 255f;
            this.a = a;
            this.w = w;
            this.keepLight = keepLight;
        }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha,
                float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // The incoming colour and overlay are ignored. With w = 0.04 and normal (0,1,0), a
            // vertex at y = 1.0 lands at 1.04. When keepLight is false, the light is forced to
            // 0xF000F0.
            out.method_23919(x + nx * w, y + ny * w, z + nz * w, r, g, b, a, u, v,
                    class_4608.field_21444, keepLight ? light : 0xF000F0, nx, ny, nz);
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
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
            // Packs the two light values into one int: 240 and 240 give 0xF000F0, the same value
            // used when light is not kept.
            this.light = u | (v << 16);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.nx = x;
            this.ny = y;
            this.nz = z;
            return this;
        }

        @Override
        public void method_1344() {
            // Sends the cached attributes through the bulk method above, so both ways of feeding
            // vertices get the same offset and recolouring. The placeholder colour and overlay
            // passed here are ignored.
            method_23919(x, y, z, 1f, 1f, 1f, 1f, u, v, 0, light, nx, ny, nz);
        }

        @Override
        public void method_22901(int red, int green, int blue, int alpha) {
        }

        @Override
        public void method_35666() {
        }
    }

    @Environment(EnvType.CLIENT)
    interface LayerFor {
        class_1921 of(class_2960 tex);
    }

    /**
     * Swallows every vertex. swap hands it out for layers it does not redraw, so those parts of
     * the model are left out of the pass.
     */
    static final class_4588 NOOP = new class_4588() {
        @Override
        public class_4588 method_22912(double x, double y, double z) {
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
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
            return this;
        }

        @Override
        public void method_1344() {
        }

        @Override
        public void method_22901(int r, int g, int b, int a) {
        }

        @Override
        public void method_35666() {
        }
    };

    /**
     * Returns a buffer source that replaces whatever layer the renderer asks for. A layer with a
     * different vertex format, or one whose texture LayerTex cannot find, gets NOOP. Any other
     * request gets a new Recolor writing into vcp's replacement layer for that same texture, so
     * the model keeps its texture but takes the flat colour.
     */
    static class_4597 swap(class_4597 vcp, LayerFor layer, int rgb, float a, float w, boolean keepLight) {
        return l -> {
            if (l.method_23031() != class_290.field_1580) {
                return NOOP;
            }
            class_2960 texture = LayerTex.of(l);
            if (texture == null) {
                return NOOP;
            }
            return new Recolor(vcp.getBuffer(layer.of(texture)), rgb, a, w, keepLight);
        };
    }

    static boolean ghost(class_4587 ms, class_243 camPos, class_1309 e, class_243 at, float yaw,
                         int rgb, float alpha, float ink, float td) {
        // Shorthand that uses the default ink colour and a 0.035 shell push.
        return ghost(ms, camPos, e, at, yaw, rgb, alpha, ink, 0x17161B, 0.035f, td);
    }

    /**
     * Draws e at position at instead of where it stands, and returns false if no renderer exists
     * or a pass throws. The finally block always pops the matrix push. The CombatFx ghost colour
     * and alpha are saved, set to white and 1 for the passes, and restored in that same finally
     * block.
     */
    static boolean ghost(class_4587 ms, class_243 camPos, class_1309 e, class_243 at, float yaw,
                         int rgb, float alpha, float ink, int hullRgb, float hullW, float td) {
        class_310 mc = class_310.method_1551();
        class_897<? super class_1309> renderer = mc.method_1561().method_3953(e);
        if (renderer == null) {
            return false;
        }
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        // The rotation applies the difference between the interpolated body yaw and the requested
        // yaw: body yaw 90 and yaw 30 rotate the copy by 60 degrees about the vertical axis.
        float bodyYaw = class_3532.method_17821(td, e.field_6220, e.field_6283);
        ms.method_22903();
        // Positions are camera-relative, so the copy is placed by subtracting camPos from at.
        ms.method_22904(at.field_1352 - camPos.field_1352, at.field_1351 - camPos.field_1351,
                at.field_1350 - camPos.field_1350);
        ms.method_22907(new Quaternionf().rotateY((float) Math.toRadians(bodyYaw - yaw)));
        float ghostAlpha = CombatFx.ghostAlpha;
        int ghostRgb = CombatFx.ghostRgb;
        CombatFx.ghostAlpha = 1f;
        CombatFx.ghostRgb = 0xFFFFFF;
        try {
            renderer.method_3936(e, e.method_36454(), td, ms,
                    swap(buffers, Layers::fill, rgb, alpha, 0f, false), 0xF000F0);
            // Flushes the shared buffers right after each pass, so the fill is drawn before the
            // ink shell is queued.
            buffers.method_22993();
            // The shell is skipped when ink is 0 or a shader pack is active. Its alpha is alpha
            // times ink, capped at 1: alpha 0.6 with ink 0.5 gives 0.3, and with ink 2 it gives 1.
            if (ink > 0f && !PostFx.shaderPack()) {
                renderer.method_3936(e, e.method_36454(), td, ms,
                        swap(buffers, Layers::ink, hullRgb, Math.min(1f, alpha * ink), hullW, false), 0xF000F0);
                buffers.method_22993();
            }
            return true;
        } catch (RuntimeException e1) {
            return false;
        } finally {
            CombatFx.ghostAlpha = ghostAlpha;
            CombatFx.ghostRgb = ghostRgb;
            ms.method_22909();
        }
    }

    /**
     * Public entry to the shorter ghost overload.
     */
    public static boolean ghostOf(class_4587 ms, class_243 camPos, class_1309 e, class_243 at,
                                  float yaw, int rgb, float alpha, float ink, float td) {
        return ghost(ms, camPos, e, at, yaw, rgb, alpha, ink, td);
    }

    /**
     * Wraps a caller's buffer source for one pass. ink true gives the front-culled ink layer
     * pushed out by hullW; false gives the fill layer with no push.
     */
    public static class_4597 celOf(class_4597 vcp, boolean ink, int rgb, float alpha, float hullW) {
        return ink
                ? swap(vcp, Layers::ink, rgb, alpha, hullW, false)
                : swap(vcp, Layers::fill, rgb, alpha, 0f, false);
    }

    /**
     * Unlike ghost, this returns false outright while a shader pack is active rather than using
     * the fallback program. It also does not flush buffers or touch CombatFx, so drawing happens
     * when the caller flushes vcp.
     */
    static boolean frozenBody(class_1297 e, class_243 rel, float td, class_4587 ms,
                              class_4597 vcp, int tint, float inkA) {
        class_310 mc = class_310.method_1551();
        class_897<?> raw = mc.method_1561().method_3953(e);
        if (raw == null || PostFx.shaderPack()) {
            return false;
        }
        @SuppressWarnings("unchecked")
        class_897<class_1297> renderer = (class_897<class_1297>) raw;

        // Adds the renderer's own position offset to rel, so the body sits where the normal render
        // would place it.
        class_243 offset = renderer.method_23169(e, td);
        float lerpYaw = class_3532.method_16439(td, e.field_5982, e.method_36454());
        int light = mc.method_1561().method_23839(e, td);
        ms.method_22903();
        ms.method_22904(rel.field_1352 + offset.field_1352, rel.field_1351 + offset.field_1351,
                rel.field_1350 + offset.field_1350);
        try {
            // The poster pass keeps the entity's light and is pushed out 0.006. The ink pass that
            // follows is pushed out 0.04 at full brightness, so it wraps the poster body as an
            // outline.
            renderer.method_3936(e, lerpYaw, td, ms,
                    swap(vcp, Layers::poster, tint, 1f, 0.006f, true), light);
            renderer.method_3936(e, lerpYaw, td, ms,
                    swap(vcp, Layers::ink, INK_RGB, inkA, 0.04f, false), light);
            return true;
        } catch (RuntimeException e1) {
            return false;
        } finally {
            ms.method_22909();
        }
    }

    /**
     * Prefixes the effect folder, so "projection_film" becomes "fx/projection_film" before
     * Draw.tex resolves it.
     */
    static class_2960 tex(String path) {
        return Draw.tex("fx/" + path);
    }

    public static final class_2960 FILM = tex("projection_film");
    public static final class_2960 CORNER = tex("projection_corner");
    public static final class_2960 PANEL = tex("projection_panel");
    public static final class_2960 SHARDS = tex("projection_shards");
    public static final class_2960 RING = tex("projection_ring");
    public static final class_2960 CONE = tex("projection_cone");
    public static final class_2960 SQUARE = tex("projection_square");
    public static final class_2960 STREAK = tex("projection_streak");
}
