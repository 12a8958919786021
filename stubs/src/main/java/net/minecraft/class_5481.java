// Stand-in for Minecraft's OrderedText (net.minecraft.text.OrderedText), for the build and the start example: one laid-out line of styled characters.
package net.minecraft;

public interface class_5481 {
    class_5481 field_26385 = new class_5481() { };
}
