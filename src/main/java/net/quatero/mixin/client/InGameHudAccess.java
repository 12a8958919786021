package net.quatero.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_337;
import net.minecraft.class_359;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes vanilla {@code InGameHud} sub-HUDs.
 *  Uses {@link class_359} (SubtitlesHud) and {@link class_337} (BossBarHud). */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public interface InGameHudAccess {
    /**
     * Accessor names must match the vanilla field names exactly, or the mixin fails when it is
     * applied.
     */
    @Accessor("subtitlesHud") class_359 quatero$subtitles();
    @Accessor("bossBarHud") class_337 quatero$bossBars();
}
