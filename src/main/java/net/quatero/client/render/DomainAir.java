package net.quatero.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.TechniqueClientModule;
import net.quatero.domain.DomainManager;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5636;
import net.minecraft.class_758;

/**
 * Per-frame domain air state read by the world renderer: a fog tint and distance clamp, and a
 * sky dome. Technique modules fill it in each frame through {@link TechniqueClientModule#domainAir}.
 */
@Environment(EnvType.CLIENT)
public final class DomainAir {
    private DomainAir() {}

    public static float fog;     // fog strength 0..1, reset each frame
    public static int fogRgb;    // the color the fog mixes toward
    public static float fogStart, fogEnd; // fog distances the clamp eases toward (blocks)

    public static float sky;         // sky dome strength 0..1
    public static int skyTop, skyHorizon, skyBottom;
    public static float skyBand;
    public static boolean skyBlend;

    public static int fogFrames, skyFrames; // frames the fog clamp was applied and the sky dome was drawn

    public static void frame(float td) {
        // Zeroed before the modules run, so any early return leaves fog and sky off for this
        // frame.
        fog = 0; sky = 0; skyBlend = false;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1687.method_27983() == DomainManager.WORLD
            || PostFx.shaderPack()) return; // shader pack on -> no domain air
        for (TechniqueClientModule module : TechniqueClientModule.ALL) module.domainAir(td);
        // The modules may leave values outside 0..1. Clamping keeps the lerps below from
        // overshooting.
        fog = class_3532.method_15363(fog, 0, 1);
        sky = class_3532.method_15363(sky, 0, 1);
    }

    /** Eased blend of the background color toward the air color. */
    public static void mixBackground(float[] rgb) {
        // Values at or below 0.001 count as off.
        if (fog <= 0.001f) return;
        rgb[0] = class_3532.method_16439(fog, rgb[0], ((fogRgb >> 16) & 0xFF) / 255f);
        rgb[1] = class_3532.method_16439(fog, rgb[1], ((fogRgb >> 8) & 0xFF) / 255f);
        rgb[2] = class_3532.method_16439(fog, rgb[2], (fogRgb & 0xFF) / 255f);
    }

    /** Pulls the terrain fog distances in toward {@code fogStart}/{@code fogEnd} by {@code fog}. */
    public static void applyFog(class_4184 cam, class_758.class_4596 type) {
        if (fog <= 0.001f || type != class_758.class_4596.field_20946
            || cam.method_19334() != class_5636.field_27888) return; // submerged keeps its own murk
        float s0 = RenderSystem.getShaderFogStart(), e0 = RenderSystem.getShaderFogEnd();
        // Math.min means the clamp only pulls fog closer and never pushes it farther. With e0 192,
        // fogEnd 32 and fog 0.5, the end becomes 112.
        RenderSystem.setShaderFogStart(class_3532.method_16439(fog, s0, Math.min(s0, fogStart)));
        RenderSystem.setShaderFogEnd(class_3532.method_16439(fog, e0, Math.min(e0, fogEnd)));
        fogFrames++;
    }

    /** Draws the sky dome in the top, horizon and bottom colors at strength {@code sky}. */
    public static void drawSky(class_4587 ms) {
        // Skipped when the dome is off or the shader is unavailable.
        if (sky <= 0.001f || Shaders.SKY == null) return;
        Shaders.set(Shaders.SKY, "Top", DomainSky.r(skyTop), DomainSky.g(skyTop), DomainSky.b(skyTop), 1f);
        Shaders.set(Shaders.SKY, "Horizon", DomainSky.r(skyHorizon), DomainSky.g(skyHorizon), DomainSky.b(skyHorizon), skyBand);
        Shaders.set(Shaders.SKY, "Bottom", DomainSky.r(skyBottom), DomainSky.g(skyBottom), DomainSky.b(skyBottom), 1f);
        RenderSystem.setShader(() -> Shaders.SKY);
        if (skyBlend) { Shaders.SKY.method_34586(); Shaders.SKY.method_34585(); }
        // The dome strength goes in as the alpha, and it is reset after the draw so later draws
        // are not tinted.
        RenderSystem.setShaderColor(1, 1, 1, sky);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The dome writes no depth, so it cannot hide the world. Culling is off so its faces show
        // from inside.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        DomainSky.sphere(ms.method_23760().method_23761(), 16, 8);
        // Restores colour, blend, depth writes and culling in the reverse of the setup above.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        skyFrames++;
    }
}
