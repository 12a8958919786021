/*
 * After each vanilla camera update, the current position, yaw and pitch are handed to
 * ClientState.cineHook.frame along with the tick delta. A non-null result replaces the camera
 * pose, and null keeps vanilla's. The third-person query is forced true at its head while the hook
 * reports detached.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the cinematic hook override the camera position and rotation after the
 * vanilla update, and reports third person while the hook is detached.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_4184.class, priority = 1100)
abstract class CineCameraMixin {
    @Shadow protected abstract void method_19327(double x, double y, double z);

    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Shadow public abstract class_243 method_19326();

    @Shadow public abstract float method_19330();

    @Shadow public abstract float method_19329();

    @Inject(method = "update", at = @At("TAIL"))
    private void quatero$cine(class_1922 area, class_1297 focused, boolean thirdPerson,
            boolean inverseView, float td, CallbackInfo ci) {
        class_243 p = this.method_19326();
        // The rig array is read as x, y, z at indices 0 to 2 and yaw, pitch at 3 and 4, so a
        // non-null result must hold at least five values.
        double[] rig = ClientState.cineHook.frame(td, p.field_1352, p.field_1351, p.field_1350,
                this.method_19330(), this.method_19329());
        if (rig == null) {
            return;
        }
        method_19325(((float) rig[3]), ((float) rig[4]));
        method_19327(rig[0], rig[1], rig[2]);
    }

    @Inject(method = "isThirdPerson", at = @At("HEAD"), cancellable = true)
    private void quatero$cineThird(CallbackInfoReturnable<Boolean> cir) {
        // while detached the player's own model must render
        if (ClientState.cineHook.detached()) {
            // Cancelling at the head means vanilla's own perspective check does not run.
            cir.setReturnValue(true);
        }
    }
}
