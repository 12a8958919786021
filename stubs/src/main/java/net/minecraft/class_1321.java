// Stand-in for Minecraft's TameableEntity (net.minecraft.entity.passive.TameableEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1321 extends class_1429 implements class_6025 {
    public class_1321(class_1299<? extends class_1321> type, class_1937 world) { super(type, world); }
}
