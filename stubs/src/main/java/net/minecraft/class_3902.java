// Stand-in for Minecraft's Unit (net.minecraft.util.Unit), for the build and the start example: the one value of a type with no information.
package net.minecraft;

public enum class_3902 {
    field_17274;
}
