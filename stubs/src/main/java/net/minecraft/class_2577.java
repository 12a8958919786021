// Stand-in for Minecraft's CarpetBlock (net.minecraft.block.CarpetBlock), for the build and the start example; a block of that kind, draws nothing.
package net.minecraft;

public class class_2577 extends class_2248 {
    public class_2577(class_4970.class_2251 settings) { super(settings); }
}
