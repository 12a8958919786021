// Stand-in for Minecraft's HostileEntity (net.minecraft.entity.mob.HostileEntity), for the build and the start example; draws nothing.
package net.minecraft;

public abstract class class_1588 extends class_1314 implements class_1569 {
    public class_1588(class_1299<? extends class_1588> type, class_1937 world) { super(type, world); }

    public static class_5132.class_5133 method_26918() { return class_1308.method_26828().method_26867(class_5134.field_23721); }

    /** The stand-in world keeps no light levels, so every place counts as dark. */
    public static boolean method_20679(class_5425 world, class_2338 pos, class_5819 random) { return true; }

    @Override public class_3419 method_5634() { return class_3419.field_15251; }
}
