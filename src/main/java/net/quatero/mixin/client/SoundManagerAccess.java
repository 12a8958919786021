/*
 * Accessor mixin returning the sound manager's private sound system instance, the type that
 * SoundSystemAccess targets.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the SoundManager's SoundSystem. */
@Environment(EnvType.CLIENT)
@Mixin(class_1144.class)
public interface SoundManagerAccess {
    @Accessor("soundSystem") class_1140 quatero$soundSystem();
}
