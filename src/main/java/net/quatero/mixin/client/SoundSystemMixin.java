/*
 * Increments Sfx.stopEpoch each time the sound system's stopAll is called, giving a counter of how
 * many stop-all events have occurred.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.Sfx;
import net.minecraft.class_1140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Bumps the one-shot stop epoch whenever vanilla stops all sounds. */
@Environment(EnvType.CLIENT)
@Mixin(class_1140.class)
abstract class SoundSystemMixin {
    /**
     * Injected at HEAD, so the counter rises before vanilla stops anything, even if stopAll later
     * throws.
     */
    @Inject(method = "stopAll", at = @At("HEAD"))
    private void quatero$epoch(CallbackInfo ci) { Sfx.stopEpoch++; }
}
