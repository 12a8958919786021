// Stand-in for Minecraft's UseAction (net.minecraft.util.UseAction), for the build and the start example: how an item is held while used.
package net.minecraft;

public enum class_1839 {
    // none, eat, drink, block, bow, spear
    field_8952, field_8950, field_8946, field_8949, field_8953, field_8951;
}
