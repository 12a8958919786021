// Stand-in for Blaze3D's RenderSystem (com.mojang.blaze3d.systems.RenderSystem), for the build and the start example; holds render state, draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class RenderSystem {
    private RenderSystem() {}

    private static final class_4587 MODEL_VIEW_STACK = new class_4587();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix3f INVERSE_VIEW_ROTATION = new Matrix3f();
    private static class_5944 shader;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static final float[] FOG_COLOR = {0f, 0f, 0f, 0f};
    private static float fogStart = 0f, fogEnd = 1f;

    /**
     * In this stub, this method and every setter down to polygonOffset has an empty body, so no
     * blend, depth, cull, mask or texture state is kept. The game's RenderSystem changes that
     * state in each of them.
     */
    public static void applyModelViewMatrix() {
    }

    public static void bindTexture(int texture) {
    }

    public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) {
    }

    public static void blendFuncSeparate(GlStateManager.class_4535 srcColor, GlStateManager.class_4534 dstColor,
                                         GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void defaultBlendFunc() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enablePolygonOffset() {
    }

    public static void disablePolygonOffset() {
    }

    public static void polygonOffset(float factor, float units) {
    }

    public static class_4587 getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return INVERSE_VIEW_ROTATION;
    }

    /** Takes the program at once, as the game does on its render thread. */
    public static void setShader(Supplier<class_5944> program) {
        shader = program.get();
    }

    public static class_5944 getShader() {
        return shader;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderTexture(int unit, class_2960 texture) {
    }

    public static void setShaderTexture(int unit, int glId) {
    }

    /**
     * In this stub this stays at its initial zeros, because nothing here writes the array. The
     * game's RenderSystem sets it through setShaderFogColor.
     */
    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }
}
