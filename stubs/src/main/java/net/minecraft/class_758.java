// Stand-in for Minecraft's BackgroundRenderer (net.minecraft.client.render.BackgroundRenderer), for the build and the start example: the fog colour and distances for this frame.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_758 {
    private static float field_4034;
    private static float field_4033;
    private static float field_4032;

    private class_758() { }

    /** Takes the fog colour from the sky colour at the camera, darkened by the sky darkness (0 to 1), and clears to it. */
    public static void method_3210(class_4184 camera, float tickDelta, class_638 world, int viewDistance, float skyDarkness) {
        class_243 sky = world.method_23777(camera.method_19326(), tickDelta);
        float keep = 1f - skyDarkness;
        field_4034 = (float) sky.field_1352 * keep;
        field_4033 = (float) sky.field_1351 * keep;
        field_4032 = (float) sky.field_1350 * keep;
        RenderSystem.clearColor(field_4034, field_4033, field_4032, 0f);
    }

    /** Sets the fog distances: the terrain fog starts at nine tenths of the view distance (a tenth with thick fog). */
    public static void method_3211(class_4184 camera, class_758.class_4596 fogType, float viewDistance, boolean thickFog, float tickDelta) {
        float start = fogType == class_4596.field_20946 ? viewDistance * (thickFog ? 0.1f : 0.9f) : 0f;
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(viewDistance);
    }

    /** What fog is for; field_20945 is the sky's, field_20946 the terrain's. */
    public enum class_4596 {
        field_20945, field_20946;
    }
}
