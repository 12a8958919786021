// Stand-in for Minecraft's Ownable (net.minecraft.entity.Ownable), for the build and the start example.
package net.minecraft;

public interface class_8046 {
    class_1297 method_24921();
}
