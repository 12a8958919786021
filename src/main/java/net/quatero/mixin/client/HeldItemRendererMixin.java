/*
 * Intercepts first-person rendering at two levels. For the whole hand pass, each technique module
 * in ALL order gets a chance to draw, then Anim does, and the first to return true cancels
 * vanilla. For each single hand, the local player's main hand in fight mode is redrawn through
 * vanilla with an empty stack when no tool is shown.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.TechniqueClientModule;
import net.quatero.combat.FightMode;
import net.quatero.combat.client.FightModeClient;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person hands: technique modules and {@link Anim} may take over the
 * render, and in fight mode the main hand is drawn empty unless a tool is
 * shown. The held stack itself is never changed.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
abstract class HeldItemRendererMixin {

    @Inject(method = "renderItem(FLnet/minecraft/client/util/math/MatrixStack;" +
            "Lnet/minecraft/client/render/VertexConsumerProvider$Immediate;" +
            "Lnet/minecraft/client/network/ClientPlayerEntity;I)V", at = @At("HEAD"), cancellable = true)
    private void quatero$hands(float td, class_4587 ms, class_4597.class_4598 vcp,
                              class_746 player, int light, CallbackInfo ci) {
        for (TechniqueClientModule module : TechniqueClientModule.ALL) {
            if (module.firstPerson(td, ms, vcp, player, light)) { ci.cancel(); return; }
        }
        if (Anim.firstPerson(td, ms, vcp, player, light)) {
            ci.cancel();
            return;
        }
        // Reached only when nothing drew; cancelling here leaves both hands undrawn while any
        // module hides the vanilla HUD.
        if (TechniqueClientModule.hideVanillaHudAny()) ci.cancel();
    }

    /**
     * Shadows the vanilla per-hand renderer so it can be called again with a substitute item.
     */
    @Shadow
    protected abstract void method_3228(
            class_742 player, float tickDelta,
            float pitch, class_1268 hand, float swingProgress, class_1799 item,
            float equipProgress, class_4587 matrices,
            class_4597 vertexConsumers, int light);

    @Inject(method = "renderFirstPersonItem", at = @At("HEAD"), cancellable = true)
    private void quatero$fightFist(class_742 player,
                                  float td, float pitch, class_1268 hand, float swing,
                                  class_1799 item, float equip, class_4587 ms,
                                  class_4597 vcp,
                                  int light, CallbackInfo ci) {
        // in fight mode without a shown tool the main hand is drawn empty
        if (hand != class_1268.field_5808 || item.method_7960() || !FightModeClient.active()
                || player != class_310.method_1551().field_1724) return;
        class_1799 shown = FightMode.shownTool(player);
        // A non-empty shown tool lets vanilla draw the held stack as usual.
        if (!shown.method_7960()) return;
        ci.cancel();
        // This call re-enters the injector above, but the empty stack makes its first check return
        // at once, so there is no loop.
        this.method_3228(player, td, pitch, hand, swing, class_1799.field_8037, equip, ms, vcp, light);
    }
}
