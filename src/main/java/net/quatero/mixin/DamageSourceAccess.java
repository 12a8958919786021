/*
 * Exposes the damage source constructor that takes an explicit position, so other code can build a
 * damage source with a chosen type, source, attacker and position.
 */
package net.quatero.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_6880;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for the damage source constructor that takes an explicit position. */
@Mixin(class_1282.class)
public interface DamageSourceAccess {

    @Invoker("<init>")
    static class_1282 quatero$createAt(class_6880<class_8110> type, @Nullable class_1297 source,
                                      @Nullable class_1297 attacker, @Nullable class_243 position) {
        // Mixin replaces this body with the constructor call when it applies the invoker, so the
        // throw only runs if the mixin was not applied.
        throw new AssertionError();
    }
}
