// Stand-in for Minecraft's AbstractDecorationEntity (net.minecraft.entity.decoration.AbstractDecorationEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1530 extends class_1297 {
    public class_1530(class_1299<? extends class_1530> type, class_1937 world) { super(type, world); }
}
