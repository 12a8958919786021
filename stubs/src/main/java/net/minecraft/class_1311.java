// Stand-in for Minecraft's SpawnGroup (net.minecraft.entity.SpawnGroup), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public enum class_1311 {
    field_6302, field_17715;
}
