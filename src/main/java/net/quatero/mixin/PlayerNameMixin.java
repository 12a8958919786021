/*
 * Passes the player's vanilla display name through NameView.decorate and returns whatever it gives
 * back.
 */
package net.quatero.mixin;

import net.quatero.jujutsu.NameView;
import net.minecraft.class_1657;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets NameView decorate the player's display name. */
@Mixin(class_1657.class)
abstract class PlayerNameMixin {

    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
    private void quatero$nameView(CallbackInfoReturnable<class_2561> cir) {
        class_2561 out = NameView.decorate(
                (class_1657) (Object) this, cir.getReturnValue());
        // Compares by reference, so the return value is replaced only when decorate returned a
        // different object.
        if (out != cir.getReturnValue()) cir.setReturnValue(out);
    }
}
