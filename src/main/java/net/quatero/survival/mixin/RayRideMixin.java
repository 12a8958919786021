/*
 * Keeps a player seated on a spirit mount. Both hooks ask Spirits.mountOf for the player's mount
 * and override vanilla at HEAD when one exists. The raysneak switch in FbBreak is checked first so
 * vanilla can run instead.
 */
package net.quatero.survival.mixin;

import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.Spirits;
import net.minecraft.class_1657;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 霊に騎乗している間は、スニークで降りられず姿勢も立ちのままにする。
 * FbBreak の "raysneak" が有効なら元の挙動に戻す。
 */
@Mixin(class_1657.class)
abstract class RayRideMixin {

    @Inject(method = "shouldDismount", at = @At("HEAD"), cancellable = true)
    private void quatero$rayNoSneakDismount(CallbackInfoReturnable<Boolean> cir) {
        // Returning false from shouldDismount means holding sneak never ends the ride while the
        // mount exists.
        if (!FbBreak.on("raysneak") && Spirits.mountOf((class_1657) (Object) this) != null) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "updatePose", at = @At("HEAD"), cancellable = true)
    private void quatero$rayPose(CallbackInfo ci) {
        class_1657 player = (class_1657) (Object) this;
        if (!FbBreak.on("raysneak") && Spirits.mountOf(player) != null) {
            // Pose is forced to field_18076 and vanilla updatePose is skipped, so sneaking cannot
            // switch the mounted player into another pose. This applies on every updatePose call.
            player.method_18380(class_4050.field_18076);
            ci.cancel();
        }
    }
}
