package net.quatero.survival.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.Spirits;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps the player out of the sneaking pose while riding a spirit mount, unless "raysneak" is switched on. */
@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
abstract class RayRideClientMixin {
    @Inject(method = "isInSneakingPose", at = @At("HEAD"), cancellable = true)
    private void quatero$rayNoCrouch(CallbackInfoReturnable<Boolean> cir) {
        // The switch is checked first, so with "raysneak" on the original pose logic always
        // decides. Pose is forced off only while a mount resolves.
        if (!FbBreak.on("raysneak") && Spirits.mountOf((class_746) (Object) this) != null) {
            cir.setReturnValue(false);
        }
    }
}
