/*
 * Takes over the rendering of any entity a technique module claims. It computes a
 * technique-adjusted tick delta and a camera-relative position, then runs the vanilla draw between
 * before and after technique hooks inside a pushed matrix. Geometry can be routed through a
 * substitute vertex consumer provider, and the original call is then cancelled. It also draws the
 * domain air sky after vanilla's sky and cancels vanilla clouds when EarlyClouds says to skip
 * them.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.DomainAir;
import net.quatero.client.render.EarlyClouds;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Per-entity technique visuals around vanilla entity rendering, plus the
 *  domain air sky and the early-clouds skip. */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
abstract class WorldRendererMixin {

    /**
     * Shadow of the same vanilla entity render method that the HEAD hook targets; calling it
     * re-enters that hook.
     */
    @Shadow protected abstract void method_22977(class_1297 entity, double cameraX, double cameraY,
            double cameraZ, float tickDelta, class_4587 matrices, class_4597 consumers);

    /**
     * Re-entrancy guard: it is true while the shadowed call runs, so the HEAD hook that call
     * triggers returns early and vanilla draws normally instead of recursing.
     */
    @Unique private static boolean quatero$inner;

    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true)
    private void quatero$entityLook(class_1297 e, double cx, double cy, double cz, float tickDelta,
                                   class_4587 ms, class_4597 vcp, CallbackInfo ci) {
        // Entities that no technique claims go straight to vanilla rendering.
        if (quatero$inner || !TechniqueClientModule.entityLookAny(e)) return;
        // holdRenderAny pins interpolation at delta 1, the current tick position. The chosen delta
        // then passes through renderDeltaAll, and its result drives both the position below and
        // the vanilla draw.
        float td = TechniqueClientModule.renderDeltaAll(e,
                TechniqueClientModule.holdRenderAny(e) ? 1f : tickDelta);
        // entity position relative to the camera at the adjusted render delta
        class_243 rel = new class_243(
                class_3532.method_16436(td, e.field_6038, e.method_23317()) - cx,
                class_3532.method_16436(td, e.field_5971, e.method_23318()) - cy,
                class_3532.method_16436(td, e.field_5989, e.method_23321()) - cz);
        // Matched by the pop in the outer finally, so technique transforms never leak into later
        // entities even if a hook throws.
        ms.method_22903();
        try {
            TechniqueClientModule.beforeEntityAll(e, rel, td, ms);
            // A null sink means no substitution, and the vanilla provider is used.
            class_4597 sink = TechniqueClientModule.entitySinkAny(e, rel, td, ms, vcp);
            // The flag is cleared in a finally, so an exception cannot leave every later entity
            // skipping the technique path.
            quatero$inner = true;
            try {
                method_22977(e, cx, cy, cz, td, ms, sink != null ? sink : vcp);
            } finally { quatero$inner = false; }
            // After-hooks receive the original provider, not the substitute sink.
            TechniqueClientModule.afterEntityAll(e, rel, td, ms, vcp);
        } finally {
            // Always pops the matrix pushed above, whether the hooks and draw complete or throw.
            ms.method_22909();
        }
        // Cancelling stops the outer vanilla call, which would otherwise draw the entity a second
        // time.
        ci.cancel();
    }

    // draws the domain air sky after vanilla's sky
    @Inject(method = "renderSky(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V",
            at = @At("RETURN"))
    private void quatero$domainAirSky(class_4587 matrices, org.joml.Matrix4f projectionMatrix, float tickDelta,
            class_4184 camera, boolean thickFog, Runnable fogCallback, CallbackInfo ci) {
        // Injected at RETURN, so the domain sky is drawn over whatever vanilla's sky pass
        // produced.
        DomainAir.drawSky(matrices);
    }

    // skips vanilla clouds when EarlyClouds says so
    @Inject(method = "renderClouds(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;FDDD)V",
            at = @At("HEAD"), cancellable = true)
    private void quatero$earlyClouds(class_4587 matrices, org.joml.Matrix4f projectionMatrix, float tickDelta,
            double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla cloud pass for this frame.
        if (EarlyClouds.skip()) ci.cancel();
    }
}
