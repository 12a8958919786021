/*
 * Mixin accessor exposing the vanilla key-binding map keyed by id and read/write access to each
 * binding's timesPressed counter.
 */
package net.quatero.mixin.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes vanilla KeyBinding internals. */
@Environment(EnvType.CLIENT)
@Mixin(class_304.class)
public interface KeyBindingAccess {
    /**
     * The static accessor body never runs because Mixin replaces it; the AssertionError is only
     * reached if the mixin was not applied.
     */
    @Accessor("KEYS_BY_ID") static Map<String, class_304> quatero$byId() { throw new AssertionError(); }
    @Accessor("timesPressed") int quatero$timesPressed();
    @Accessor("timesPressed") void quatero$setTimesPressed(int v);
}
