// Stand-in for Minecraft's EnderDragonEntity (net.minecraft.entity.boss.dragon.EnderDragonEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public class class_1510 extends class_1308 implements class_1569 {
    public class_1510(class_1299<? extends class_1510> type, class_1937 world) { super(type, world); }
}
