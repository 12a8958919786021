// Stand-in for Minecraft's SpawnGroup (net.minecraft.entity.SpawnGroup), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public enum class_1311 {
    field_6302, field_17715;

    /** The distances beyond which a mob of the group despawns at once, and may start to despawn (the game's are these for both). */
    public final int immediateDespawnRange = 128, despawnStartRange = 32;
}
