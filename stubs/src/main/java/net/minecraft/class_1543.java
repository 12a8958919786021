// Stand-in for Minecraft's IllagerEntity (net.minecraft.entity.mob.IllagerEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1543 extends class_3763 {
    public class_1543(class_1299<? extends class_1543> type, class_1937 world) { super(type, world); }
}
