/*
 * Three independent hooks on the client world. The sky color comes from the client domain when
 * this world is the domain dimension. Every actual block state change is reported to GroundSnap,
 * and entity ticks are skipped while any technique module holds them.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client world hooks: the domain sky color, block change notifications for
 * ground snapping, and entity ticks held by technique modules.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
abstract class ClientWorldMixin {
    @Inject(method = "getSkyColor", at = @At("HEAD"), cancellable = true)
    private void quatero$domainSkyColor(class_243 cameraPos, float tickDelta,
            CallbackInfoReturnable<class_243> cir) {
        // inside the domain dimension an active domain may supply the sky color
        ClientDomain client = ClientState.domain;
        // The world key is compared by reference with DomainManager.WORLD; outside it, or with no
        // client domain, vanilla computes the sky.
        if (client != null && ((class_638)(Object)this).method_27983()
                == DomainManager.WORLD) {
            class_243 color = client.skyColor();
            if (color != null) cir.setReturnValue(color);
            // A null color returns without setting a value, so vanilla's sky color is used even
            // inside the domain.
            return;
        }
    }

    // every changed block state notifies ground snapping
    @Inject(method = "updateListeners", at = @At("HEAD"))
    private void quatero$groundTouch(class_2338 pos,
            class_2680 oldState, class_2680 newState,
            int flags, CallbackInfo ci) {
        // Identical old and new state objects mean nothing changed, so no notification is sent.
        if (oldState != newState) {
            GroundSnap.touch(pos);
        }
    }

    @Inject(method = "tickEntity", at = @At("HEAD"), cancellable = true)
    private void quatero$hitStop(class_1297 entity, CallbackInfo ci) {
        if (TechniqueClientModule.holdTickAny(entity)) {
            // Cancelling skips the whole vanilla tick for this entity, so it stays frozen for as
            // long as holdTickAny is true.
            ci.cancel();
        }
    }
}
