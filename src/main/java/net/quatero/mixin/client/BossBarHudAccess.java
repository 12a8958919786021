/*
 * Accessor interface over the boss-bar HUD; callers cast the vanilla HUD instance to it to read
 * its bars keyed by UUID.
 */
package net.quatero.mixin.client;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads Minecraft's boss-bar map for the jujutsu layout.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_337.class)
public interface BossBarHudAccess {
    @Accessor("bossBars")
    Map<UUID, class_345> quatero$bars();
}
