/*
 * Cancels an entity's boolean query at its head and answers false whenever any technique module
 * reports that it handles this entity's burning, so vanilla's own answer is never computed then.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.TechniqueClientModule;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hides vanilla's flames on an entity whose burning look a technique module draws itself. */
@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
abstract class EntityBurningMixin {
    @Inject(method = "method_5862()Z", at = @At("HEAD"), cancellable = true)
    private void quatero$customBurning(CallbackInfoReturnable<Boolean> cir) {
        // With no module claiming the entity, the callback is left alone and vanilla decides.
        if (TechniqueClientModule.burningAny((class_1297) (Object) this)) cir.setReturnValue(false);
    }
}
