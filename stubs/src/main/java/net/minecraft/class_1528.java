// Stand-in for Minecraft's WitherEntity (net.minecraft.entity.boss.WitherEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public class class_1528 extends class_1588 {
    public class_1528(class_1299<? extends class_1528> type, class_1937 world) { super(type, world); }
}
