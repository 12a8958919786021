// Stand-in for Minecraft's ChainBlock (net.minecraft.block.ChainBlock), for the build and the start example; a block of that kind, draws nothing.
package net.minecraft;

public class class_5172 extends class_2248 {
    public class_5172(class_4970.class_2251 settings) { super(settings); }
}
