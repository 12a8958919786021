package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.combat.client.CombatClient;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands each attack press to the combat client first; a click it eats never reaches vanilla. */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
abstract class MinecraftClientMixin {
    @Inject(method = "method_1536()Z", at = @At("HEAD"), cancellable = true)
    private void quatero$combo(CallbackInfoReturnable<Boolean> cir) {
        // False: no block was broken by the eaten click.
        if (CombatClient.attack()) cir.setReturnValue(false);
    }
}
