/*
 * Adjusts mob melee attacks. A staggered mob has tryAttack cancelled with false at HEAD. Otherwise
 * the damage amount passed to the target is first scaled by Combat.weapon and then by
 * Techniques.onMelee.
 */
package net.quatero.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
abstract class MobEntityMixin {

    /**
     * Index 1 picks the float amount argument of the damage call inside tryAttack.
     */
    @ModifyArg(method = "tryAttack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/Entity;damage(Lnet/minecraft/entity/damage/DamageSource;F)Z"),
            index = 1)
    private float quatero$roughEnergy(float amount, @Local(argsOnly = true) class_1297 target) {
        class_1308 attacker = (class_1308) (Object) this;
        // The order matters: Techniques.onMelee receives the amount after Combat.weapon has scaled
        // it, together with the attacking mob and its target.
        amount = Combat.weapon(attacker, amount);
        return Techniques.onMelee(attacker, target, amount);
    }

    @Inject(method = "tryAttack", at = @At("HEAD"), cancellable = true)
    private void quatero$staggered(class_1297 target, CallbackInfoReturnable<Boolean> cir) {
        // Cancelling with false means the attack is reported as failed and no damage call is made.
        if (Combat.staggered((class_1308) (Object) this)) cir.setReturnValue(false);
    }
}
