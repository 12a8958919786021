// Stand-in for Minecraft's AbstractMinecartEntity (net.minecraft.entity.vehicle.AbstractMinecartEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_1688 extends class_1297 {
    public class_1688(class_1299<?> type, class_1937 world) { super(type, world); }
}
