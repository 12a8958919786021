// Stand-in for Minecraft's RaiderEntity (net.minecraft.entity.raid.RaiderEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_3763 extends class_1588 {
    public class_3763(class_1299<? extends class_3763> type, class_1937 world) { super(type, world); }
}
