// Stand-in for Minecraft's BlockRenderType (net.minecraft.block.BlockRenderType), for the build and the start example.
package net.minecraft;

public enum class_2464 {
    /** Not drawn. */
    field_11455,
    /** Drawn from its model. */
    field_11458;
}
