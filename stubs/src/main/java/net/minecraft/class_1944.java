// Stand-in for Minecraft's LightType (net.minecraft.world.LightType), for the build and the start example.
package net.minecraft;

public enum class_1944 {
    /** Sky light. */
    field_9284,
    /** Block light. */
    field_9282;
}
