// Stand-in for Minecraft's PathAwareEntity (net.minecraft.entity.mob.PathAwareEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1314 extends class_1308 {
    public class_1314(class_1299<? extends class_1314> type, class_1937 world) { super(type, world); }
}
