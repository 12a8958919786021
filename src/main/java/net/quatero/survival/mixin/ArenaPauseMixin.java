/*
 * Stops chosen entities from ticking on the server world. Before the world ticks an entity,
 * ArenaPause.skipTick is asked about it.
 */
package net.quatero.survival.mixin;

import net.quatero.survival.mission.ArenaPause;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * アリーナの一時停止。ServerWorld.tickEntity を HEAD でキャンセルし、
 * ArenaPause.skipTick が指すエンティティの tick を丸ごと止める。
 */
@Mixin(class_3218.class)
abstract class ArenaPauseMixin {

	@Inject(method = "tickEntity", at = @At("HEAD"), cancellable = true)
	private void quatero$arenaPause(class_1297 entity, CallbackInfo ci) {
		// Cancelling at HEAD skips the whole vanilla tick body, but the entity stays in the world
		// and ticks again once skipTick returns false.
		if (ArenaPause.skipTick(entity)) {
			ci.cancel();
		}
	}
}
