// Stand-in for Minecraft's Monster (net.minecraft.entity.mob.Monster), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public interface class_1569 {
}
