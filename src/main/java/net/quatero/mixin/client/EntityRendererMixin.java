/*
 * After vanilla computes an entity's block light, technique modules may replace it through
 * entityBlockLightAll. Name labels are suppressed at the head of hasLabel while the cinematic hook
 * is detached.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets technique modules adjust an entity's block light, and hides name labels
 * while the cinematic camera is detached.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
abstract class EntityRendererMixin<T extends class_1297> {
    @Inject(method = "getBlockLight", at = @At("RETURN"), cancellable = true)
    private void quatero$blockLight(T entity, class_2338 pos, CallbackInfoReturnable<Integer> cir) {
        int base = cir.getReturnValueI();
        // Vanilla's value is passed in as the base the modules adjust from.
        int mixed = TechniqueClientModule.entityBlockLightAll(entity, base);
        // The result is replaced only when the modules changed it, so an unchanged value leaves
        // vanilla's return untouched.
        if (mixed != base) {
            cir.setReturnValue(mixed);
        }
    }

    @Inject(method = "hasLabel", at = @At("HEAD"), cancellable = true)
    private void quatero$cineLabel(T entity, CallbackInfoReturnable<Boolean> cir) {
        // When not detached, hasLabel runs normally and vanilla decides.
        if (ClientState.cineHook.detached()) {
            cir.setReturnValue(false);
        }
    }
}
