/*
 * Shortens the hand swing for an entity holding playful_cloud in its main hand by changing the
 * vanilla swing duration after it is computed.
 */
package net.quatero.survival.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * playful_cloud を利き手に持つと腕振りが 2 tick 短くなる（下限 3）。
 */
@Mixin(class_1309.class)
abstract class ToolSwingMixin {

	@Inject(method = "getHandSwingDuration", at = @At("RETURN"), cancellable = true)
	private void quatero$snappyCloud(CallbackInfoReturnable<Integer> cir) {
		class_1799 held = ((class_1309) (Object) this).method_6047();
		// Only the registry id's path is compared, so the playful_cloud path matches in any
		// namespace. The empty check keeps an empty hand out.
		if (!held.method_7960() && "playful_cloud".equals(class_7923.field_41178.method_10221(held.method_7909()).method_12832())) {
			// Example: a vanilla duration of 6 becomes 4, while 4 becomes 3 rather than 2 because
			// of the floor.
			cir.setReturnValue(Math.max(3, cir.getReturnValueI() - 2));
		}
	}
}
