// Stand-in for Minecraft's BlockRotation (net.minecraft.util.BlockRotation), for the build and the start example.
package net.minecraft;

public enum class_2470 {
    // none, clockwise 90, 180, counterclockwise 90
    field_11467, field_11463, field_11464, field_11465;
}
