// Stand-in for Minecraft's ItemScatterer (net.minecraft.util.ItemScatterer), for the build and the start example: drops a stack into the world.
package net.minecraft;

public final class class_1264 {
    private class_1264() { }

    /** Spawns the stack as an item entity at (x, y, z), with a small random push. */
    public static void method_5449(class_1937 world, double x, double y, double z, class_1799 stack) {
        if (stack.method_7960()) return;
        class_5819 r = world.field_9229;
        world.method_8649(new class_1542(world, x, y, z, stack.method_7972(),
                r.method_43059() * 0.05, r.method_43059() * 0.05 + 0.2, r.method_43059() * 0.05));
    }
}
