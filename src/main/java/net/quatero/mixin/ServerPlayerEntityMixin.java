/*
 * Reports player-on-player hits to Clash at the start of server damage, before vanilla decides
 * whether the hit lands.
 */
package net.quatero.mixin;

import net.quatero.domain.Clash;
import net.minecraft.class_1282;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
abstract class ServerPlayerEntityMixin {

    // while a clash is active, report hits from another, non-teammate player
    @Inject(method = "damage", at = @At("HEAD"))
    private void quatero$clashTouch(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (Clash.idle()) return;
        class_3222 self = (class_3222) (Object) this;
        // Skips when the attacker from method_5529 is not a player, is the target itself,
        // method_5805 is false, method_5679(source) is true, or method_7256(attacker) is true.
        if (!(source.method_5529() instanceof class_1657 attacker) || attacker == self
                || !self.method_5805() || self.method_5679(source) || self.method_7256(attacker)) return;
        Clash.touch(self, attacker, source);
    }
}
