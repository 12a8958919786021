/*
 * Both scaled window dimensions are divided by HudScale.active() after vanilla computes them; a
 * scale of exactly 1 leaves them alone.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ui.HudScale;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Divides the scaled window size by the active HUD scale, so vanilla HUD
 * layout anchored to it follows that scale.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
abstract class DrawContextMixin {

    @Inject(method = "getScaledWindowWidth", at = @At("RETURN"), cancellable = true)
    private void quatero$hudW(CallbackInfoReturnable<Integer> cir) {
        float s = HudScale.active();
        // Division is in floating point and rounds up, so a width of 427 at scale 2 gives 213.5
        // and then 214, never falling short of the scaled area.
        if (s != 1f) cir.setReturnValue((int) Math.ceil(cir.getReturnValue() / s));
    }

    @Inject(method = "getScaledWindowHeight", at = @At("RETURN"), cancellable = true)
    private void quatero$hudH(CallbackInfoReturnable<Integer> cir) {
        float s = HudScale.active();
        if (s != 1f) cir.setReturnValue((int) Math.ceil(cir.getReturnValue() / s));
    }
}
