/*
 * Snapshots two hurt counters at the head of updateHealth and writes them back at its return, so
 * any change vanilla makes to them inside that call is undone.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The player's hurt phase is kept unchanged across the server health sync, so
 * an update cannot restart the hurt animation mid-flight.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
abstract class ClientPlayerEntityMixin {
    /**
     * These hold the snapshot only between the head and return of a single updateHealth call;
     * nothing else reads them.
     */
    @Unique private int quatero$hurt;
    @Unique private int quatero$maxHurt;

    @Inject(method = "updateHealth", at = @At("HEAD"))
    private void quatero$keepHurtBegin(float health, CallbackInfo ci) {
        class_746 self = (class_746) (Object) this;
        this.quatero$hurt = self.field_6235;
        this.quatero$maxHurt = self.field_6254;
    }

    @Inject(method = "updateHealth", at = @At("RETURN"))
    private void quatero$keepHurtEnd(float health, CallbackInfo ci) {
        class_746 self = (class_746) (Object) this;
        // If updateHealth throws, this return hook does not run and the vanilla values remain.
        self.field_6235 = this.quatero$hurt;
        self.field_6254 = this.quatero$maxHurt;
    }
}
