/*
 * Lets NameView override the tab-list name of a server player before vanilla computes it.
 */
package net.quatero.mixin;

import net.quatero.jujutsu.NameView;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tab list uses NameView's list name when it provides one; otherwise vanilla. */
@Mixin(class_3222.class)
abstract class ServerPlayerListNameMixin {

    @Inject(method = "getPlayerListName", at = @At("HEAD"), cancellable = true)
    private void quatero$listName(CallbackInfoReturnable<class_2561> cir) {
        class_2561 out = NameView.listName((class_3222) (Object) this);
        // A null from NameView.listName lets the vanilla body run; any other value cancels it at
        // HEAD and is returned.
        if (out != null) cir.setReturnValue(out);
    }
}
