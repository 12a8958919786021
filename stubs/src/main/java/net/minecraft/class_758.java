// Stand-in for Minecraft's BackgroundRenderer (net.minecraft.client.render.BackgroundRenderer), for the build and the start example: the fog colour and distances for this frame.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_758 {
    private static float field_4034;
    private static float field_4033;
    private static float field_4032;

    private class_758() { }

    /** Takes the fog colour from the sky colour at the camera. */
    public static void render(class_4184 camera, float tickDelta, class_638 world) {
        class_243 sky = world.method_23777(camera.method_19326(), tickDelta);
        field_4034 = (float) sky.field_1352;
        field_4033 = (float) sky.field_1351;
        field_4032 = (float) sky.field_1350;
    }

    /** Sets the fog distances: the terrain fog starts at nine tenths of the view distance (a tenth with thick fog). */
    public static void applyFog(class_4184 camera, class_758.class_4596 fogType, float viewDistance, boolean thickFog) {
        float start = fogType == class_4596.field_20946 ? viewDistance * (thickFog ? 0.1f : 0.9f) : 0f;
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(viewDistance);
    }

    /** What fog is for; field_20946 is the terrain fog. */
    public enum class_4596 {
        FOG_SKY, field_20946;
    }
}
