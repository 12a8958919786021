// Stand-in for Minecraft's Hand (net.minecraft.util.Hand), for the build and the start example.
package net.minecraft;

public enum class_1268 {
    // main hand, off hand
    field_5808, field_5810;
}
