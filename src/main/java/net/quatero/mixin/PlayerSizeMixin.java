/*
 * Multiplies a player's vanilla dimensions and eye height by the factor from BodySize.scale after
 * vanilla computes them.
 */
package net.quatero.mixin;

import net.quatero.jujutsu.BodySize;
import net.minecraft.class_1657;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scales the player's dimensions and eye height by their body size scale. */
@Mixin(class_1657.class)
abstract class PlayerSizeMixin {

    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void quatero$size(class_4050 pose, CallbackInfoReturnable<class_4048> cir) {
        float s = BodySize.scale((class_1657) (Object) this);
        // A scale of exactly 1 leaves the vanilla dimensions untouched; otherwise they are
        // rescaled with method_18383(s).
        if (s != 1f) cir.setReturnValue(cir.getReturnValue().method_18383(s));
    }

    @Inject(method = "getActiveEyeHeight", at = @At("RETURN"), cancellable = true)
    private void quatero$eye(class_4050 pose, class_4048 dims, CallbackInfoReturnable<Float> cir) {
        float s = BodySize.scale((class_1657) (Object) this);
        // With s = 0.5, a vanilla eye height of 1.62 becomes 0.81; s of exactly 1 leaves it
        // unchanged.
        if (s != 1f) cir.setReturnValue(cir.getReturnValueF() * s);
    }
}
