// Stand-in for Minecraft's GolemEntity (net.minecraft.entity.passive.GolemEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1427 extends class_1314 {
    public class_1427(class_1299<? extends class_1427> type, class_1937 world) { super(type, world); }
}
