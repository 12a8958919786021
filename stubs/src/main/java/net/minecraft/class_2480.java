// Stand-in for Minecraft's ShulkerBoxBlock (net.minecraft.block.ShulkerBoxBlock), for the build and the start example; a block of that kind, draws nothing.
package net.minecraft;

public class class_2480 extends class_2248 {
    public class_2480(class_4970.class_2251 settings) { super(settings); }
}
