// Stand-in for Minecraft's EntityPose (net.minecraft.entity.EntityPose), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public enum class_4050 {
    field_18076, // standing
    field_18081; // crouching
}
