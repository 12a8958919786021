// Stand-in for Minecraft's Profiler (net.minecraft.util.profiler.Profiler), for the build and the start example; nothing is measured.
package net.minecraft;

public interface class_3695 {
}
