/*
 * Wraps subtitle rendering in a matrix push, translate and pop. At HEAD it asks HudLayout for a
 * lift computed from ctx.method_51443() and pushes an upward translation; at RETURN it pops only
 * if HEAD pushed.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ui.HudLayout;
import net.minecraft.class_332;
import net.minecraft.class_359;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shifts the subtitle overlay up by the lift HudLayout asks for. */
@Environment(EnvType.CLIENT)
@Mixin(class_359.class)
abstract class SubtitlesHudMixin {

    /**
     * Records whether HEAD pushed a matrix, so RETURN pops exactly once and the caller's matrix
     * stack stays balanced.
     */
    @Unique private boolean quatero$lifted;

    // lift the entire subtitle rendering with a translate push/pop
    @Inject(method = "render", at = @At("HEAD"))
    private void quatero$liftStart(class_332 ctx, CallbackInfo ci) {
        int lift = HudLayout.subtitleLift(ctx.method_51443());
        // A lift of zero or less skips the push entirely; for example, a lift of 0 leaves the
        // subtitles where vanilla puts them.
        quatero$lifted = lift > 0;
        if (quatero$lifted) {
            ctx.method_51448().method_22903();
            // Screen Y grows downward, so a negative offset moves content up; a lift of 12 shifts
            // every subtitle 12 units higher.
            ctx.method_51448().method_46416(0, -lift, 0);
        }
    }
    @Inject(method = "render", at = @At("RETURN"))
    private void quatero$liftEnd(class_332 ctx, CallbackInfo ci) {
        if (quatero$lifted) ctx.method_51448().method_22909();
        // Reset so that a later render whose HEAD skipped the push cannot pop on a stale flag.
        quatero$lifted = false;
    }
}
