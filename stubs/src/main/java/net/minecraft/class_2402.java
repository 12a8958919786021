// Stand-in for Minecraft's FluidFillable (net.minecraft.block.FluidFillable), for the build and the start example: a block that can hold a fluid (the stand-in's blocks do not).
package net.minecraft;

public interface class_2402 {
}
