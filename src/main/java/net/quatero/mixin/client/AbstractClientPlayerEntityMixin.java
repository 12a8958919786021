/*
 * Replaces the results of three vanilla player getters. The skin texture and model type are
 * checked at the head. The dev override applies only to the local player, LookClient is asked next
 * for any player, and when both give null the vanilla getter runs untouched. The FOV multiplier is
 * adjusted at return, after vanilla has computed it.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.DevSkin;
import net.quatero.client.look.LookClient;
import net.quatero.technique.gojo.client.GojoClientModule;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dev-only skin swap. While {@link DevSkin#texture} is set, the local player
 * renders with that skin; otherwise the look cosmetic may supply one. Null = vanilla.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_742.class)
abstract class AbstractClientPlayerEntityMixin {

    @Inject(method = "getSkinTexture", at = @At("HEAD"), cancellable = true)
    private void quatero$devSkin(CallbackInfoReturnable<class_2960> cir) {
        // The identity check against the client's current player keeps the dev skin off every
        // other rendered player.
        if (DevSkin.texture != null
                && (Object) this == class_310.method_1551().field_1724) {
            cir.setReturnValue(DevSkin.texture);
            return;
        }
        // a worn look cosmetic supplies its own skin
        class_2960 lookSkin = LookClient.skin(
                (class_1297) (Object) this);
        if (lookSkin != null) cir.setReturnValue(lookSkin);
    }

    @Inject(method = "getModel", at = @At("HEAD"), cancellable = true)
    private void quatero$devModel(CallbackInfoReturnable<String> cir) {
        // The model override needs both fields set; with a texture but no model, the look cosmetic
        // or vanilla still decides the model.
        if (DevSkin.texture != null && DevSkin.model != null
                && (Object) this == class_310.method_1551().field_1724) {
            cir.setReturnValue(DevSkin.model);
            return;
        }
        String lookModel = LookClient.model(
                (class_1297) (Object) this);
        if (lookModel != null) cir.setReturnValue(lookModel);
    }

    @Inject(method = "getFovMultiplier", at = @At("RETURN"), cancellable = true)
    private void quatero$paralysisFov(CallbackInfoReturnable<Float> cir) {
        if ((Object) this == class_310.method_1551().field_1724
                && GojoClientModule.selfFrozenForFov()) {
            // Doubles whatever vanilla returned, so 1.1 becomes 2.2, and only for the local player
            // while selfFrozenForFov reports true.
            cir.setReturnValue(cir.getReturnValueF() * 2f);
        }
    }
}
