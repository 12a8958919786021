/*
 * Lets other code call PlayerEntity.dropShoulderEntities directly, which vanilla would otherwise
 * invoke only internally.
 */
package net.quatero.survival.mixin;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// PlayerEntity.dropShoulderEntities を外から呼ぶための Invoker。
@Mixin(class_1657.class)
public interface PlayerShoulderInvoker {
    @Invoker("dropShoulderEntities")
    void quatero$dropShoulderEntities();
}
