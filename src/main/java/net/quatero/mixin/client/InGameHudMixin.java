package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.Ui;
import net.quatero.combat.client.FightModeClient;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides vanilla crosshair/hotbar/xp while the reach reticle is up, swaps in the
 *  fight bar during fight mode, and replaces the whole HUD with the cinematic HUD. */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
abstract class InGameHudMixin {

    // hide vanilla aim/hotbar/xp while the reach reticle is up
    @Inject(method = {"renderCrosshair", "renderHotbar", "renderExperienceBar"},
            at = @At("HEAD"), cancellable = true)
    private void quatero$hideDuringReach(CallbackInfo ci) {
        // One handler serves three targets, so it takes only CallbackInfo and none of their
        // arguments.
        if (TechniqueClientModule.hideVanillaHudAny()) ci.cancel();
    }

    // during active fight mode, replace the vanilla hotbar with the fight bar
    @Inject(method = "renderHotbar", at = @At("HEAD"), cancellable = true)
    private void quatero$fightBar(float td, class_332 ctx, CallbackInfo ci) {
        if (!FightModeClient.active()) return;
        // Cancelling at HEAD also skips the TAIL handler below, so the off-hand tag never draws
        // alongside the fight bar.
        ci.cancel();
        Ui.renderFightBar(ctx, class_310.method_1551(), td);
    }

    // draws the fight-mode off-hand tag after the vanilla hotbar
    @Inject(method = "renderHotbar", at = @At("TAIL"))
    private void quatero$fightOffTag(float td, class_332 ctx, CallbackInfo ci) {
        // Runs only when no HEAD handler cancelled renderHotbar, because a cancelled method never
        // reaches TAIL.
        Ui.renderFightOffTag(ctx, class_310.method_1551(), td);
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void quatero$cinematic(class_332 ctx, float tickDelta, CallbackInfo ci) {
        // Cancelling here skips all of vanilla render, including the hotbar and crosshair that the
        // handlers above hook.
        if (ClientState.cine) { ci.cancel(); Hud.render(ctx, tickDelta); }
    }
}
