// Stand-in for Minecraft's ShapeContext (net.minecraft.block.ShapeContext), for the build and the start example: who a shape is asked for; the stand-in's shapes never depend on it.
package net.minecraft;

public interface class_3726 {
    class_3726 ABSENT = new class_3726() { };

    /** The context for no entity in particular. */
    static class_3726 method_16194() { return ABSENT; }
}
