/*
 * Wraps the sonic boom's knockback call in a condition so the velocity push can be skipped per
 * target.
 */
package net.quatero.mixin;

import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_7260;
import net.minecraft.class_7396;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Skips the sonic boom's knockback on targets whose techniques repel it. */
@Mixin(class_7396.class)
abstract class SonicBoomTaskMixin {

    @WrapWithCondition(
            method = "method_43265",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;addVelocity(DDD)V"))
    private static boolean quatero$repelBoom(class_1309 target, double x, double y, double z,
            @Local(argsOnly = true) class_7260 warden) {
        // Returning false skips addVelocity for this target only; Techniques.repels receives the
        // target and the value from method_48923().method_48821 for the warden.
        return !Techniques.repels(target,
                target.method_48923().method_48821(warden));
    }
}
