// Stand-in for Minecraft's AbstractGlassBlock (net.minecraft.block.AbstractGlassBlock), for the build and the start example; a block of that kind, draws nothing.
package net.minecraft;

public abstract class class_4262 extends class_2248 {
    public class_4262(class_4970.class_2251 settings) { super(settings); }
}
