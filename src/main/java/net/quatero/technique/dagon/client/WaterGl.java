/*
 * Configures and runs translucent water draw passes. Callers set the palette with sky or station,
 * optionally darken it with tint, then pair begin, which binds shader, uniforms, textures and GL
 * state and returns a quad buffer, with end, which draws that buffer and restores state. When
 * refraction is requested, begin calls grab to copy the main framebuffer into a reusable target at
 * most once per frame and pass id. Public counters record grabs and draws by kind.
 */
package net.quatero.technique.dagon.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.dagon.TideBreak;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_5944;
import net.minecraft.class_6367;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30;

/**
 * Stylized-water GL pass container. Owns one shader program and serves the
 * water effects through a mode uniform (surface, drop, wet). When the program
 * is not usable, passes fall back to a vanilla shader with a white texture.
 */
@Environment(EnvType.CLIENT)
public final class WaterGl {
    private WaterGl() {}

    /**
     * While this is null, usable() is false and every pass takes the fallback path.
     */
    @Nullable public static class_5944 PROGRAM;
    public static final int MODE_SURFACE = 0;
    public static final int MODE_DROP = 1;
    public static final int MODE_WET = 2;

    /** Pass ids used to key the per-frame scene grab. */
    public static final int PASS_BACK = 0;
    public static final int PASS_WORLD = 1;

    @Nullable private static class_6367 scene;
    /**
     * grabbedFrame and grabbedPass identify the last copy, so a later refracting pass with the
     * same frame number and pass id reuses it.
     */
    private static long grabbedFrame = -1;
    private static int grabbedPass = -1;

    /** True when the current pass uses the vanilla fallback shader instead of the program. */
    static boolean fallback;

    /**
     * The program is used only when it is loaded, PostFx.shaderPack() is false and
     * TideBreak.on("vis") is false.
     */
    static boolean usable() {
        return PROGRAM != null && !PostFx.shaderPack() && !TideBreak.on("vis");
    }

    public static int grabs;
    public static int meshDraws;
    public static int dropDraws;
    public static int refractDraws;

    /**
     * Copies the main framebuffer's color into the scene target so refracting
     * water can sample what is behind it; reused for the same frame and pass.
     */
    static boolean grab(int pass) {
        // Returning false here makes begin bind FLOW in slot 2 and set Refract to 0; this happens
        // when the program is not usable, TideDraw.q() is below 1 or the main target has no area.
        if (!usable() || !(TideDraw.q() >= 1)) return false;
        var mc = class_310.method_1551();
        var main = mc.method_1522();
        int w = main.field_1482, h = main.field_1481;
        if (w <= 0 || h <= 0) return false;
        long frame = TideAnchors.frameNo();
        if (scene != null && frame == grabbedFrame && pass == grabbedPass
                && scene.field_1482 == w && scene.field_1481 == h)
            return true;
        try {
            // On a resize the target is recreated at the new size, releasing the old one first
            // through method_1238.
            if (scene == null || scene.field_1482 != w || scene.field_1481 != h) {
                if (scene != null) scene.method_1238();
                scene = new class_6367(w, h, false, class_310.field_1703);
                scene.method_1232(GL30.GL_LINEAR);
            }
            com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(
                    GL30.GL_READ_FRAMEBUFFER, main.field_1476);
            com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(
                    GL30.GL_DRAW_FRAMEBUFFER, scene.field_1476);
            // Both targets have the same size, so the nearest-filtered color blit copies pixels
            // one to one.
            com.mojang.blaze3d.platform.GlStateManager._glBlitFrameBuffer(
                    0, 0, w, h, 0, 0, w, h,
                    GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
            // Rebinding the main target afterwards makes later drawing go to it rather than to the
            // copy.
            main.method_1235(false);
            grabbedFrame = frame;
            grabbedPass = pass;
            grabs++;
            return true;
        } catch (RuntimeException e) {
            // On failure the main target is rebound and the cache fields stay unchanged, so the
            // next call tries the copy again.
            main.method_1235(false);
            return false;
        }
    }

    // ---- per-frame sky uniforms -------------------------------------------
    private static final Vector3f SUN_W = new Vector3f();
    private static final Vector3f ZENITH = new Vector3f(), HORIZON = new Vector3f();
    private static final Vector3f SHALLOW = new Vector3f(), DEEP = new Vector3f();

    /** Derive sun direction and palette from the current sky. */
    static void sky(class_4184 cam, float pt) {
        var mc = class_310.method_1551();
        if (ClientState.domain instanceof TauunView) {
            SUN_W.set(0.32f, 0.86f, 0.4f).normalize();
            ZENITH.set(0.05f, 0.27f, 0.93f);
            HORIZON.set(0.42f, 0.86f, 0.97f);
            SHALLOW.set(0.47f, 0.86f, 0.9f);
            DEEP.set(0.02f, 0.25f, 0.58f);
            return;
        }
        // With no world loaded the previous palette is kept.
        if (mc.field_1687 == null) return;
        // The method_30274 value becomes an angle in radians; .25 gives π/2 and a sun vector of
        // (-1, 0, .18) before normalizing.
        double ang = mc.field_1687.method_30274(pt) * Math.PI * 2;
        SUN_W.set((float) (-Math.sin(ang)), (float) Math.cos(ang), 0.18f).normalize();
        // The height is raised to at least .05 and renormalized, so the sun used for shading never
        // drops below the horizon.
        if (SUN_W.y < 0.05f) SUN_W.set(SUN_W.x, 0.05f, SUN_W.z).normalize();

        class_243 c = mc.field_1687.method_23777(cam.method_19326(), pt);
        float[] fog = RenderSystem.getShaderFogColor();
        ZENITH.set((float) c.field_1352, (float) c.field_1351, (float) c.field_1350);
        // The horizon color is the fog color brightened 5% and clamped to [0,1].
        HORIZON.set(class_3532.method_15363(fog[0] * 1.05f, 0, 1),
                class_3532.method_15363(fog[1] * 1.05f, 0, 1),
                class_3532.method_15363(fog[2] * 1.05f, 0, 1));
        SHALLOW.set(0.45f, 0.82f, 0.88f);
        DEEP.set(0.03f, 0.24f, 0.42f);
    }

    /**
     * Sets a fixed dim palette, used in place of sky.
     */
    static void station() {
        SUN_W.set(0.15f, 0.97f, 0.2f).normalize();
        ZENITH.set(0.30f, 0.33f, 0.34f); HORIZON.set(0.10f, 0.11f, 0.12f);
        SHALLOW.set(0.20f, 0.30f, 0.27f); DEEP.set(0.02f, 0.07f, 0.08f);
    }

    /** Blends the water palette toward a darker blue by {@code amt}. */
    static void tint(float amt) {
        if (amt <= 0) return;
        // lerp changes SHALLOW and DEEP in place, so each call builds on the current palette; they
        // reset only when sky or station runs again.
        SHALLOW.lerp(new Vector3f(0.18f, 0.42f, 0.50f), amt);
        DEEP.lerp(new Vector3f(0.02f, 0.10f, 0.22f), amt);
    }

    // ---- session ----------------------------------------------------------

    /** Begin a quad pass. {@code mode} picks the look; {@code speed} scrolls flow and
     *  caustics; {@code refract} samples the grabbed scene when available. */
    static class_287 begin(int mode, float speed, float light, float pt,
                           Matrix4f model, int pass, boolean refract) {
        // fallback is a static field set on every call, so it reflects the most recent begin.
        fallback = !usable();
        var shader = fallback ? class_757.method_34549() : PROGRAM;
        boolean wantRefract = refract && !fallback && grab(pass);
        if (!fallback) {
            // transformDirection applies the model matrix without its translation, giving sun and
            // up in the vertices' space; begin reads the palette vectors, so they must be set
            // before it.
            Vector3f sun = model.transformDirection(new Vector3f(SUN_W)).normalize();
            Vector3f up = model.transformDirection(new Vector3f(0, 1, 0)).normalize();
            Shaders.set(shader, "Time", TideDraw.time(pt));
            Shaders.set(shader, "Mode", mode);
            Shaders.set(shader, "Speed", speed);
            Shaders.set(shader, "Light", light);
            // Detail is .35 plus .65 times half of TideDraw.q(), e.g. .675 when q() returns 1.
            Shaders.set(shader, "Detail", .35f + .65f * TideDraw.q() / 2f);
            Shaders.set(shader, "Refract", wantRefract ? 1f : 0f);
            Shaders.set(shader, "SunV", sun.x, sun.y, sun.z);
            Shaders.set(shader, "UpV", up.x, up.y, up.z);
            Shaders.set(shader, "Zenith", ZENITH.x, ZENITH.y, ZENITH.z);
            Shaders.set(shader, "Horizon", HORIZON.x, HORIZON.y, HORIZON.z);
            Shaders.set(shader, "Shallow", SHALLOW.x, SHALLOW.y, SHALLOW.z);
            Shaders.set(shader, "Deep", DEEP.x, DEEP.y, DEEP.z);
            if (wantRefract) refractDraws++;
        }
        RenderSystem.setShader(() -> shader);
        // Slot 0 gets Draw.WHITE under the fallback shader and FLOW otherwise.
        RenderSystem.setShaderTexture(0, fallback ? Draw.WHITE : TideDraw.FLOW);
        RenderSystem.setShaderTexture(1, TideDraw.CAUSTIC_TEX);
        // Slot 2 always gets a texture: the grabbed scene when refracting, FLOW otherwise.
        if (wantRefract && scene != null)
            RenderSystem.setShaderTexture(2, scene.method_30277());
        else
            RenderSystem.setShaderTexture(2, TideDraw.FLOW);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so water is hidden behind solid geometry, but depth writes are
        // off so overlapping translucent layers do not hide each other; end turns writes back on.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();   // both faces are visible
        var b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_1577);
        // Counted once per begin, however many quads the pass holds.
        if (mode == MODE_DROP) dropDraws++; else meshDraws++;
        return b;
    }

    /** Draws the buffered pass and restores render state. */
    static void end(class_287 b) {
        // The current shader is read back here, so end draws with whatever begin bound unless
        // something rebound it in between.
        var sh = RenderSystem.getShader();
        if (sh != null) { sh.method_34586(); sh.method_34585(); }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Blend is re-asserted before the draw; afterwards cull, depth writes and blend are set to
        // on, on and off, whatever they were before begin.
        class_286.method_43433(b.method_1326());
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }
}
