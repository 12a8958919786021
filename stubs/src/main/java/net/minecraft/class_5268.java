// Stand-in for Minecraft's ServerWorldProperties (net.minecraft.world.level.ServerWorldProperties), for the build and the start example.
package net.minecraft;

public interface class_5268 extends class_5217 {
}
