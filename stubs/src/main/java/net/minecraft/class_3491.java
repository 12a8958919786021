// Stand-in for Minecraft's StructureProcessor (net.minecraft.structure.processor.StructureProcessor), for the build and the start example: changes or drops each block of a template as it is placed.
package net.minecraft;

public abstract class class_3491 {
    protected class_3491() { }

    /** The block to place instead of info (in world coordinates), or null to place nothing. */
    public abstract class_3499.class_3501 process(class_3499.class_3501 info);
}
