// Stand-in for Minecraft's Structure (net.minecraft.world.gen.structure.Structure), for the build and the start example: a kind of generated structure (nothing generates here).
package net.minecraft;

public abstract class class_3195 {
    protected class_3195() { }
}
