// Stand-in for Minecraft's Arm (net.minecraft.util.Arm), for the build and the start example.
package net.minecraft;

public enum class_1306 {
    // left, right
    field_6182, field_6183;
}
