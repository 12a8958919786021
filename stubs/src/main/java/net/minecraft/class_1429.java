// Stand-in for Minecraft's AnimalEntity (net.minecraft.entity.passive.AnimalEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1429 extends class_1296 {
    public class_1429(class_1299<? extends class_1429> type, class_1937 world) { super(type, world); }
}
