// Stand-in for Minecraft's Properties (net.minecraft.state.property.Properties), for the build and the start example: the shared block-state properties the files use.
package net.minecraft;

public class class_2741 {
    public static final class_2746 field_12508 = class_2746.of("waterlogged");
}
