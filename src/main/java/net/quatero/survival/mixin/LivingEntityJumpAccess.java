/*
 * Exposes LivingEntity's jumping flag as a read-only getter, so other code can check it.
 */
package net.quatero.survival.mixin;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// LivingEntity の `jumping` フィールドを読むアクセサ。
@Mixin(class_1309.class)
public interface LivingEntityJumpAccess {
    @Accessor("jumping")
    boolean quatero$jumping();
}
