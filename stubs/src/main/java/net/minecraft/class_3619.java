// Stand-in for Minecraft's PistonBehavior (net.minecraft.block.piston.PistonBehavior), for the build and the start example: the one behaviour the files name (there are no pistons here).
package net.minecraft;

public enum class_3619 {
    field_15972;
}
