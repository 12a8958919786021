/*
 * Extends the game renderer's camera work. Before vanilla tilts the view for damage, PostFx shake
 * and CombatFx camera transforms are applied to the same matrices. The field of view is resolved
 * at return. The hand is skipped while the cinematic hook is detached, and the block outline is
 * hidden whenever ClientState.cine is set.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.CombatFx;
import net.quatero.client.render.PostFx;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Camera seams: shake and combat camera effects, the field of view (cinematic
 * rig first, then the dev override, then the post-effect multiplier), and
 * hiding the hand and block outline during cinematics.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
abstract class GameRendererMixin {
    @Inject(method = "tiltViewWhenHurt", at = @At("HEAD"))
    private void quatero$shake(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        // Both run at the head, so their transforms precede vanilla's hurt tilt on the stack, with
        // shake applied before the combat camera.
        PostFx.applyShake(matrices, tickDelta);
        CombatFx.camera(matrices, tickDelta);
    }

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void quatero$rigFov(class_4184 camera, float tickDelta, boolean changingFov,
            CallbackInfoReturnable<Double> cir) {
        // With changingFov false none of the overrides apply, and vanilla's value is returned
        // unchanged.
        double take = changingFov ? ClientState.cineHook.fov(tickDelta) : 0.0;
        // Only a positive rig value counts; zero or less falls through to the dev override.
        if (take > 0) {
            cir.setReturnValue(take);
            return;
        }
        double override = ClientState.dev.fovOverride();
        if (override > 0 && changingFov) {
            cir.setReturnValue(override);
        } else if (changingFov) {
            double mul = PostFx.fov(tickDelta);
            if (mul != 1.0) {
                // The multiplier scales vanilla's value, so 70 times 1.2 gives 84; the rig and dev
                // values above replace it outright.
                cir.setReturnValue(cir.getReturnValueD() * mul);
            }
        }
    }

    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void quatero$cineHand(class_4587 m, class_4184 cam, float td, CallbackInfo ci) {
        if (ClientState.cineHook.detached()) ci.cancel();
    }

    @Inject(method = "shouldRenderBlockOutline", at = @At("HEAD"), cancellable = true)
    private void quatero$cineOutline(CallbackInfoReturnable<Boolean> cir) {
        if (ClientState.cine) cir.setReturnValue(false);
    }
}
