// Stand-in for Minecraft's MovementType (net.minecraft.entity.MovementType), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public enum class_1313 {
    field_6308;
}
