/*
 * Bounds movement for every entity: RootFence.clamp may rewrite the requested displacement before
 * Entity.move applies it, so collision and position updates use the clamped vector.
 */
package net.quatero.survival.mixin;

import net.quatero.survival.curse.tech.RootFence;
import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 領域の境界。Entity.move の HEAD で移動ベクトルを RootFence.clamp に通して詰める。
 */
@Mixin(class_1297.class)
abstract class LandGodCageMixin {

	@ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
	private class_243 quatero$rootFence(class_243 movement, class_1313 movementType) {
		// The movement type is received but not passed on, so the same clamp applies whatever the
		// movement type is.
		return RootFence.clamp((class_1297) (Object) this, movement);
	}
}
