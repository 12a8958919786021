// Stand-in for Minecraft's ItemConvertible (net.minecraft.item.ItemConvertible), for the build and the start example: something that has an item form.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389();
}
