// Stand-in for Minecraft's SpawnReason (net.minecraft.entity.SpawnReason), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public enum class_3730 {
    field_16459, field_16465, field_16471;
}
