/*
 * After vanilla sets up the background, the three shadowed color components are blended by
 * DomainAir when domain air is present, written back, and the clear color is reissued from them.
 * After vanilla fog setup, DomainAir.applyFog is always handed the camera and fog type.
 */
package net.quatero.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.DomainAir;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixes the domain air into the background and clear color, and applies the
 * domain fog after the vanilla fog setup.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_758.class)
abstract class BackgroundRendererMixin {
    /**
     * Shadowed static color components, passed to clearColor in red, green, blue order, which is
     * the order they travel in the rgb array.
     */
    @Shadow private static float field_4034;
    @Shadow private static float field_4033;
    @Shadow private static float field_4032;

    @Inject(method = "render", at = @At("TAIL"))
    private static void quatero$domainAirColor(class_4184 camera, float tickDelta, class_638 world,
            int viewDistance, float skyDarkness, CallbackInfo ci) {
        // A fog weight at or below 0.001 leaves vanilla's color and clear color untouched.
        if (DomainAir.fog <= 0.001f) return;
        float[] rgb = { field_4034, field_4033, field_4032 };
        DomainAir.mixBackground(rgb);
        field_4034 = rgb[0];
        field_4033 = rgb[1];
        field_4032 = rgb[2];
        RenderSystem.clearColor(field_4034, field_4033, field_4032, 0f);
    }

    @Inject(method = "applyFog", at = @At("TAIL"))
    private static void quatero$domainAirFog(class_4184 camera,
            class_758.class_4596 fogType, float viewDistance, boolean thickFog,
            float tickDelta, CallbackInfo ci) {
        DomainAir.applyFog(camera, fogType);
    }
}
