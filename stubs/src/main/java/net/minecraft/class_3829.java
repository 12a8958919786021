// Stand-in for Minecraft's Clearable (net.minecraft.util.Clearable), for the build and the start example: something whose contents can be emptied.
package net.minecraft;

public interface class_3829 {
    void method_5448();

    /** Clears o when it is clearable (e.g. a block entity with an inventory). */
    static void method_16825(Object o) {
        if (o instanceof class_3829 c) c.method_5448();
    }
}
