// Stand-in for Minecraft's BlockMirror (net.minecraft.util.BlockMirror), for the build and the start example.
package net.minecraft;

public enum class_2415 {
    // none, left-right, front-back
    field_11302, field_11300, field_11301;
}
