/*
 * Accessor mixin reading the sound system's private channel object and its started flag; only
 * getters are generated, so neither field can be written through it.
 */
package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1140;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the SoundSystem's channel and started flag. */
@Environment(EnvType.CLIENT)
@Mixin(class_1140.class)
public interface SoundSystemAccess {
    @Accessor("channel") class_4235 quatero$channel();
    @Accessor("started") boolean quatero$started();
}
