// Stand-in for Minecraft's class_7485, for the build and the start example; holds state, draws nothing.
package net.minecraft;

public interface class_7485<B, T extends B> {
}
