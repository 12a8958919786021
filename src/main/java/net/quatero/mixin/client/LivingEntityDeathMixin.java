/*
 * Cancels the vanilla death-particle spawn for a living entity at its start whenever any technique
 * module asks to hide that entity's death.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.TechniqueClientModule;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses the vanilla death particles when a technique hides the death. */
@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
abstract class LivingEntityDeathMixin {
    @Inject(method = "addDeathParticles", at = @At("HEAD"), cancellable = true)
    private void quatero$hideDeath(CallbackInfo ci) {
        // The double cast through Object is needed because the mixin class is not a compile-time
        // subtype of the target; at runtime this is the entity itself.
        if (TechniqueClientModule.hideDeathAny((class_1309) (Object) this)) ci.cancel();
    }
}
