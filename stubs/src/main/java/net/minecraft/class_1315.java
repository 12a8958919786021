// Stand-in for Minecraft's EntityData (net.minecraft.entity.EntityData), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public interface class_1315 {
}
