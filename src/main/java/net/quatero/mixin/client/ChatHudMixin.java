/*
 * Adjusts the vanilla chat layout from ChatLayout without replacing it. The render pass is
 * bracketed: the head pushes the matrix stack and moves the chat up, and the return pops it.
 * quatero$pushed carries whether a push happened from one hook to the other. Mouse-to-line
 * mapping, width and height are corrected after vanilla computes them.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ui.ChatLayout;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vanilla chat still owns message types, colors and fade; the jujutsu
 * interface only lifts, narrows and height-limits the chat window.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
abstract class ChatHudMixin {
    @Shadow @Final private class_310 field_2062;

    @Unique private boolean quatero$pushed;

    @Inject(method = "render", at = @At("HEAD"))
    private void quatero$liftStart(class_332 ctx, int tick, int mx, int my, CallbackInfo ci) {
        // The height read here goes through DrawContextMixin, so it is already divided by the
        // active HUD scale.
        int lift = ChatLayout.offset(ctx.method_51443());
        quatero$pushed = lift > 0;
        if (quatero$pushed) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0f, -lift, 0f);
        }
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void quatero$liftEnd(class_332 ctx, int tick, int mx, int my, CallbackInfo ci) {
        // Popping only after a matching push keeps the matrix stack balanced; a RETURN injection
        // runs before each return in render, including early ones.
        if (quatero$pushed) ctx.method_51448().method_22909();
        quatero$pushed = false;
    }

    // hover and the scrolled window must keep tracking the text when it lifts
    @Inject(method = "toChatLineY", at = @At("RETURN"), cancellable = true)
    private void quatero$liftMouse(double y, CallbackInfoReturnable<Double> cir) {
        double lift = ChatLayout.lineShift(field_2062);
        // Subtracts the same shift the drawn text received, so a vanilla 5.0 with a shift of 2.0
        // becomes 3.0; a zero shift keeps vanilla's value.
        if (lift != 0.0) cir.setReturnValue(cir.getReturnValue() - lift);
    }

    @Inject(method = "getWidth()I", at = @At("RETURN"), cancellable = true)
    private void quatero$narrow(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(ChatLayout.clampWidth(field_2062, cir.getReturnValue()));
    }

    @Inject(method = "getHeight()I", at = @At("RETURN"), cancellable = true)
    private void quatero$fit(CallbackInfoReturnable<Integer> cir) {
        // Without a window no limit can be computed, so vanilla's height stands.
        if (field_2062.method_22683() == null) return;
        int limit = ChatLayout.heightLimit(field_2062.method_22683().method_4502(),
                ((class_338) (Object) this).method_1814());
        // The limit can only lower the height, never raise it.
        if (cir.getReturnValue() > limit) cir.setReturnValue(limit);
    }
}
