/*
 * Client-only hook at the start of block interaction: when Protect.passThrough reports a
 * pass-through for the player's world, the hit block's position and the player, it ends the call
 * early with a fixed result.
 */
package net.quatero.survival.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.survival.mission.Protect;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips block interaction (returns PASS) where mission protection says the click passes through. */
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
abstract class MissionInteractMixin {
    @Inject(method = "interactBlock", at = @At("HEAD"), cancellable = true)
    private void quatero$missionPassThrough(class_746 player, class_1268 hand, class_3965 hit,
            CallbackInfoReturnable<class_1269> cir) {
        if (Protect.passThrough(player.method_37908(), hit.method_17777(), player)) {
            // Setting a return value on a cancellable callback also cancels it, so the original
            // method body is skipped; when passThrough is false nothing is set and normal handling
            // goes on.
            cir.setReturnValue(class_1269.field_5811);
        }
    }
}
