/*
 * Cancels the vanilla music tracker's tick for as long as the current client domain reports quiet
 * music, so none of that tick's logic runs.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.minecraft.class_1142;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pauses vanilla music ticking while the active domain asks for quiet music. */
@Environment(EnvType.CLIENT)
@Mixin(class_1142.class)
abstract class MusicTrackerMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void quatero$quietDomain(CallbackInfo ci) {
        // The static is read once into a local, so the null check and the quietMusic call both act
        // on the same domain object.
        ClientDomain d = ClientState.domain;
        if (d != null && d.quietMusic()) ci.cancel();
    }
}
