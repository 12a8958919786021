/*
 * Both hooks ask Unseen.blocks whether a mob should ignore an entity. When it does, the target is
 * dropped or the attack fails before vanilla runs.
 */
package net.quatero.survival.mixin;

import net.quatero.survival.curse.Unseen;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Unseen が隠す相手をモブのターゲットにさせず、近接攻撃も当てさせない。
 */
@Mixin(class_1308.class)
abstract class UnseenMobMixin {

	@ModifyVariable(method = "setTarget", at = @At("HEAD"), argsOnly = true)
	private class_1309 quatero$unseenTarget(class_1309 target) {
		// Replacing the argument with null makes setTarget clear the target rather than skipping
		// the call, so a mob already chasing a hidden entity loses it.
		return Unseen.blocks((class_1308) (Object) this, target) ? null : target;
	}

	@Inject(method = "tryAttack", at = @At("HEAD"), cancellable = true)
	private void quatero$unseenAttack(class_1297 target, CallbackInfoReturnable<Boolean> cir) {
		// Returning false tells the caller the attack did not land, and the vanilla damage and
		// knockback code never runs.
		if (Unseen.blocks((class_1308) (Object) this, target)) cir.setReturnValue(false);
	}
}
