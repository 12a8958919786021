package net.quatero.skill.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Procedural surface-shader presets drawn as shaded quads by {@link SkillMesh}.
 * <p>
 * When {@code quatero_fx} ({@link #FX}) is loaded and no shader pack is active the
 * batch binds it and feeds it time, mode, light and two colours; otherwise it falls
 * back to the vanilla position-tex-color shader.
 */
@Environment(EnvType.CLIENT)
public final class SkillGl {
    private SkillGl() {}

    // ---- shared palette ---------------------------------------------------
    public static final float[] WARM = rgb(0xFFF4DE), GOLD = rgb(0xFFC978);
    public static final float[] AMBER = rgb(0xFF9A3C);
    public static final float[] WARD = rgb(0x8FD3FF), WARD_HI = rgb(0xD8EEFF), WARD_DEEP = rgb(0x3E7FB8);
    public static final float[] FIELD = rgb(0x6A62C8), FIELD_DEEP = rgb(0x1E1A4A);
    public static final float[] SHARD_C = rgb(0xB8E4FF);

    /**
     * Unpacks 0xRRGGBB into 0..1 floats, and any bits above 24 are masked off. For example,
     * 0xFF9A3C gives 1.0, 154/255 ≈ 0.604 and 60/255 ≈ 0.235.
     */
    public static float[] rgb(int rgb) {
        return new float[] { ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f };
    }

    // ---- counters ---------------------------------------------------------
    /** batches begun. */
    public static int draws;
    /** surface-shader quads submitted. */
    public static int quads;
    public static int thinShapes;

    /** The {@code quatero_fx} shader; null when it is not available. */
    @Nullable
    public static net.minecraft.class_5944 FX;

    // shader modes
    public static final int CORE = 0;
    public static final int SHAFT = 1;
    public static final int TILE = 2;
    public static final int MOTE = 3;
    public static final int SHARD = 4;
    public static final int RING = 5;
    // blend modes
    public static final int BLEND_NORMAL = 0;
    public static final int BLEND_ADD = 1;

    /**
     * An active shader pack takes precedence, so the batch falls back to the vanilla shader even
     * when FX is loaded.
     */
    static boolean usable() {
        return FX != null && !PostFx.shaderPack();
    }

    static int q() {
        return PostFx.quality();
    }

    /** Shader time in seconds, from {@link ClientState#time}. */
    static float time(float tickDelta) {
        // Divided by 20, so a value of 100 becomes 5.0 seconds.
        return (float) (ClientState.time(tickDelta) / 20.0);
    }

    // ---- per-pass parameters: captured once per pass ----------------------
    /** pass matrix and its normal matrix. */
    private static final Matrix4f M = new Matrix4f();
    private static final Matrix3f N = new Matrix3f();
    private static class_243 cam = class_243.field_1353;
    /** pass tick delta, used for the shader time. */
    private static float td;

    /**
     * Must run before begin in each pass, because begin reads the matrix, camera and tick delta
     * stored here rather than taking them as arguments. N is derived from the same matrix, so the
     * two always match.
     */
    static void frame(Matrix4f m, class_4184 camera, float tickDelta) {
        M.set(m);
        M.normal(N);
        cam = camera.method_19326();
        td = tickDelta;
    }

    static class_243 cam() {
        return cam;
    }

    /** The world's lighting at the effect's position: the brighter of sky light
     * (dimmed by sky darkness) and block light, mapped into 0.25..1. Without a
     * world it is full brightness. */
    static float light(class_243 at) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 1f;
        class_2338 pos = class_2338.method_49638(at);
        // Example: full sky light at darkness 0 gives l = 1.0 and a result of 1.0. Block light 7
        // alone gives 7/15 ≈ 0.47, so 0.25 + 0.75 × 0.47 ≈ 0.6.
        float l = Math.max(mc.field_1687.method_8314(class_1944.field_9284, pos) / 15f
                * (1f - mc.field_1687.method_8594() / 11f), mc.field_1687.method_8314(class_1944.field_9282, pos) / 15f);
        return 0.25f + 0.75f * Math.max(l, 0f);
    }

    // ---- the shaded-quad batch: `quatero_fx` when usable, the vanilla
    //      position_tex_color shader otherwise ----
    /** Starts a quad batch; {@link #end} draws it and restores the GL state. */
    static SkillMesh begin(int mode, int blend, float[] a, float[] b, class_243 at) {
        // When left is true the batch takes the fallback path. Uniforms are only ever set on FX,
        // never on the vanilla shader.
        boolean left = !usable();
        net.minecraft.class_5944 shader = left ? class_757.method_34549() : FX;
        if (!left) {
            Shaders.set(shader, "Time", time(td));
            Shaders.set(shader, "Mode", mode);
            Shaders.set(shader, "Light", light(at));
            Shaders.set(shader, "ColA", a[0], a[1], a[2]);
            Shaders.set(shader, "ColB", b[0], b[1], b[2]);
        }
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, Draw.WHITE);
        blend(blend);
        // depth test on: the effect hides behind terrain like everything else.
        RenderSystem.enableDepthTest();
        // No depth writes inside the batch, so overlapping translucent quads
        // do not hide each other.
        RenderSystem.depthMask(false);
        // No culling inside the batch: both sides of every quad are drawn.
        RenderSystem.disableCull();
        class_287 b2 = class_289.method_1348().method_1349();
        b2.method_1328(class_293.class_5596.field_27382, class_290.field_1577);
        // Counted once per batch begun, whether or not it ends up holding quads.
        draws++;
        // Every begin must be paired with end, which draws the buffer and undoes the depth-mask,
        // cull and blend changes made here.
        return new SkillMesh(b2, M, N, cam, mode, left, a, b, blend);
    }

    /** Additive (SRC_ALPHA, ONE) for {@link #BLEND_ADD}, the default blend otherwise. */
    static void blend(int blend) {
        RenderSystem.enableBlend();
        if (blend == BLEND_ADD) RenderSystem.blendFunc(
                GlStateManager.class_4535.SRC_ALPHA,
                GlStateManager.class_4534.ONE);
        else RenderSystem.defaultBlendFunc();
    }

    static void end(SkillMesh m) {
        quads += m.quads;
        // The shader is unbound and the batch's own blend is applied again just before drawing, so
        // the draw uses the blend the batch was begun with.
        class_5944 shader = RenderSystem.getShader();
        if (shader != null) {
            shader.method_34586();
            shader.method_34585();
        }
        blend(m.blend);
        class_287.class_7433 out = m.buf.method_1326();
        // An empty batch is released instead of drawn.
        if (m.quads != 0) class_286.method_43433(out);
        else out.method_43585();
        // Restores what begin changed. Depth test stays enabled.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
