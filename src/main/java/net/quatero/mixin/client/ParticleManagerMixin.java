/*
 * Hooks the particle manager in two places: after its static initializer it appends an extra
 * render sheet to the sheet list, and at the start of each particle add it feeds the tool probe's
 * tally while the probe is on.
 */
package net.quatero.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.QuateroParticle;
import net.quatero.survival.tool.client.ToolProbe;
import net.minecraft.class_3999;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Appends QuateroParticle's ADDITIVE sheet to the vanilla particle sheet list. */
@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
abstract class ParticleManagerMixin {

    /**
     * Marked Mutable so the final static list can be replaced once class initialization has filled
     * it.
     */
    @Shadow @Final @Mutable private static List<class_3999> field_17820;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void quatero$additive(CallbackInfo ci) {
        // The additions go into a copy that is then swapped in, so the original list is never
        // modified; the copy keeps vanilla order with the new sheet last.
        List<class_3999> l = new ArrayList<>(field_17820);
        l.add(QuateroParticle.ADDITIVE);
        field_17820 = l;
    }

    // counts added particles while the tool probe is on
    @Inject(method = "addParticle(Lnet/minecraft/client/particle/Particle;)V", at = @At("HEAD"))
    private void quatero$tally(class_703 p, CallbackInfo ci) {
        // Counting runs at HEAD, before vanilla handles the particle.
        if (ToolProbe.on) ToolProbe.count(p);
    }
}
