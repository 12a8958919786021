/*
 * Makes each vanilla sound source implement Muffle.Src by returning its private int pointer field,
 * and passes that same pointer to Muffle.onPlay just before the source starts playing.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.Muffle;
import net.minecraft.class_4224;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Exposes the source pointer and reports it to Muffle at play time. */
@Environment(EnvType.CLIENT)
@Mixin(class_4224.class)
abstract class SourceMixin implements Muffle.Src {
    /**
     * Shadow of the source's private final pointer; it is only read here.
     */
    @Shadow @Final private int field_18893;

    @Override public int quatero$pointer() { return field_18893; }

    /**
     * Runs at HEAD of play, so Muffle receives the pointer before vanilla starts playback.
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void quatero$muffle(CallbackInfo ci) { Muffle.onPlay(field_18893); }
}
