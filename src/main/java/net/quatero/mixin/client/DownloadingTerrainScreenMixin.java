/*
 * While a transition is active, the loading screen draws only a full-screen fill in
 * ClientState.transitionColor and skips vanilla rendering.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.minecraft.class_332;
import net.minecraft.class_434;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Covers the loading screen with a solid color during dimension transitions. */
@Environment(EnvType.CLIENT)
@Mixin(class_434.class)
abstract class DownloadingTerrainScreenMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void quatero$cover(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // The cover stays while now is at or before transitionUntil; with transitionUntil 10.0, a
        // now of 10.0 still covers and 10.1 renders vanilla.
        if (ClientState.transitionUntil < ClientState.now()) return;
        ctx.method_25294(0, 0, ctx.method_51421(), ctx.method_51443(),
                ClientState.transitionColor);
        ci.cancel();
    }
}
