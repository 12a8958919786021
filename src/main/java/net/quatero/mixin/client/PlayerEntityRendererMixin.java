/*
 * Brackets each first-person arm render. Anim.armPass is set on entry and cleared on return, and
 * after clearing it every technique module gets the player, the arm part, a right-arm flag, the
 * matrices, the buffers and the light so it can draw its own additions.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.TechniqueClientModule;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Raises {@link net.quatero.anim.Anim#armPass} while a first-person arm renders,
 *  then lets techniques draw after each arm, flagging whether it is the right arm. */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
abstract class PlayerEntityRendererMixin {

    /**
     * Set at HEAD so anything reading Anim.armPass during the vanilla arm draw sees true.
     */
    @Inject(method = "renderArm", at = @At("HEAD"))
    private void quatero$armBegin(CallbackInfo ci) { Anim.armPass = true; }

    @Inject(method = "renderArm", at = @At("RETURN"))
    private void quatero$armEnd(class_4587 matrices, class_4597 vcp, int light,
                               class_742 player, class_630 arm, class_630 sleeve,
                               CallbackInfo ci) {
        // Cleared before the technique callbacks, so their drawing runs with armPass false.
        Anim.armPass = false;
        // The right-arm flag compares the rendered part by identity with the model's field_3401
        // part, reached by casting the renderer's model.
        TechniqueClientModule.afterFirstPersonArmAll(player, arm,
                arm == ((class_591) ((class_1007) (Object) this).method_4038()).field_3401,
                matrices, vcp, light);
    }
}
