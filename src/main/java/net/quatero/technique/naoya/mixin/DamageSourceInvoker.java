/*
 * Mixin invoker that exposes the constructor of class_1282 as a static factory taking a class_8110
 * holder, two nullable class_1297 entities and a nullable class_243 position.
 */
package net.quatero.technique.naoya.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_6880;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1282.class)
public interface DamageSourceInvoker {
    @Invoker("<init>")
    static class_1282 quatero$createProjection(
        class_6880<class_8110> type,
        @Nullable class_1297 source,
        @Nullable class_1297 attacker,
        @Nullable class_243 pos){
        // Mixin swaps this body for the constructor call when the invoker is applied, so the throw
        // is reached only if it is not.
        throw new AssertionError();
    }
}
