// Stand-in for Minecraft's AbstractSkeletonEntity (net.minecraft.entity.mob.AbstractSkeletonEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1547 extends class_1588 {
    public class_1547(class_1299<? extends class_1547> type, class_1937 world) { super(type, world); }
}
