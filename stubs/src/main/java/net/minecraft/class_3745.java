// Stand-in for Minecraft's CrossbowUser (net.minecraft.entity.CrossbowUser), for the build and the start example.
package net.minecraft;

public interface class_3745 extends class_8152 {
}
