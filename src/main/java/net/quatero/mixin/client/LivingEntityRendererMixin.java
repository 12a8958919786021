package net.quatero.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.TechniqueClientModule;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Technique hooks around every living model: the render start, a pass after
 * the model (with its pose still on the stack), a sink for each feature layer
 * and the hurt tint.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
abstract class LivingEntityRendererMixin {
    private static final String RENDER =
            "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V";

    @Inject(method = RENDER, at = @At("HEAD"))
    private void quatero$renderStart(class_1309 entity, float yaw, float tickDelta, class_4587 ms,
            class_4597 vcp, int light, CallbackInfo ci) {
        TechniqueClientModule.livingRenderStartAll(entity);
    }

    // right after the model itself, while its transforms are still pushed
    @Inject(method = RENDER, at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/class_583;method_2828(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;IIFFFF)V"))
    private void quatero$afterModel(class_1309 entity, float yaw, float tickDelta, class_4587 ms,
            class_4597 vcp, int light, CallbackInfo ci) {
        TechniqueClientModule.afterLivingModelAll(entity, (class_922<?, ?>) (Object) this, ms, vcp, light, tickDelta);
    }

    // each feature layer draws into a module's sink when one asks, then the module sees it end
    @WrapOperation(method = RENDER, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_3887;method_4199(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1297;FFFFFF)V"))
    private void quatero$featureSink(class_3887<?, ?> feature, class_4587 ms, class_4597 vcp, int light,
            class_1297 entity, float limbAngle, float limbDistance, float tickDelta, float age, float headYaw,
            float headPitch, Operation<Void> render) {
        class_4597 sink = TechniqueClientModule.featureSinkAny((class_1309) entity, vcp, tickDelta);
        // A null sink keeps the real consumers.
        class_4597 used = sink != null ? sink : vcp;
        render.call(feature, ms, used, light, entity, limbAngle, limbDistance, tickDelta, age, headYaw, headPitch);
        TechniqueClientModule.afterFeatureAll((class_1309) entity, vcp, used);
    }

    /**
     * HEAD and cancellable: while a module asks for no hurt tint, the overlay keeps only its white
     * flash; otherwise vanilla decides.
     */
    @Inject(method = "method_23622", at = @At("HEAD"), cancellable = true)
    private static void quatero$noHurtTint(class_1309 entity, float whiteOverlayProgress,
            CallbackInfoReturnable<Integer> cir) {
        if (TechniqueClientModule.noHurtTintAny(entity)) {
            cir.setReturnValue(class_4608.method_23625(class_4608.method_23210(whiteOverlayProgress),
                    class_4608.method_23212(false)));
        }
    }
}
