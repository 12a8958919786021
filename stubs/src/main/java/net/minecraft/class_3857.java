// Stand-in for Minecraft's ThrownItemEntity (net.minecraft.entity.projectile.thrown.ThrownItemEntity), for the build and the start example: a thrown entity that carries the item it was thrown as; draws nothing.
package net.minecraft;

public abstract class class_3857 extends class_1682 {
    public class_3857(class_1299<? extends class_3857> type, class_1937 world) { super(type, world); }
    public class_3857(class_1299<? extends class_3857> type, double x, double y, double z, class_1937 world) { super(type, x, y, z, world); }
    public class_3857(class_1299<? extends class_3857> type, class_1309 owner, class_1937 world) { super(type, owner, world); }

    private class_1799 item = class_1799.field_8037;

    /** The item it was thrown as, one of it (setItem). */
    public void method_16940(class_1799 stack) {
        item = stack.method_7972();
        item.setCount(1);
    }
    /** The item it carries (getStack). */
    public class_1799 method_7495() { return item; }
}
