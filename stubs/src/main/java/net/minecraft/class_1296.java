// Stand-in for Minecraft's PassiveEntity (net.minecraft.entity.passive.PassiveEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1296 extends class_1314 {
    public class_1296(class_1299<? extends class_1296> type, class_1937 world) { super(type, world); }
}
