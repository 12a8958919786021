/*
 * Scales every heal a living entity receives by a per-entity factor from ToolHooks.healMul, before
 * vanilla heal uses the amount.
 */
package net.quatero.survival.mixin;

import net.quatero.survival.tool.ToolHooks;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 魂の傷: 回復量に ToolHooks.healMul の倍率を掛ける。
 */
@Mixin(class_1309.class)
abstract class ToolHealMixin {

	@ModifyVariable(method = "heal", at = @At("HEAD"), argsOnly = true)
	private float quatero$soulWound(float amount) {
		// Example: healing 4.0 with a multiplier of 0.5 restores 2.0. A multiplier of 0 turns the
		// heal into a heal of zero.
		return amount * ToolHooks.healMul((class_1309) (Object) this);
	}
}
