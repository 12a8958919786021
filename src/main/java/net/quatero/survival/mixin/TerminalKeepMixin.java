/*
 * Hooks the player's death-time removal of vanishing-cursed items and lets Terminal.keep act on
 * the player first.
 */
package net.quatero.survival.mixin;

import net.quatero.survival.mission.Terminal;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 端末保全: 死亡時に消滅の呪いのアイテムが消される段を HEAD で迎え、
 * Terminal.keep に端末を守らせる。
 */
@Mixin(class_1657.class)
abstract class TerminalKeepMixin {

	/**
	 * The injection does not cancel, so Terminal.keep runs before vanilla touches any cursed item,
	 * and vanilla removal still runs afterwards.
	 */
	@Inject(method = "vanishCursedItems", at = @At("HEAD"))
	private void quatero$keepTerminal(CallbackInfo ci) {
		Terminal.keep((class_1657) (Object) this);
	}
}
