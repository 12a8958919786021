// Stand-in for Minecraft's SaveProperties (net.minecraft.world.SaveProperties), for the build and the start example: a save's difficulty and main world properties.
package net.minecraft;

public interface class_5219 {
    boolean method_197();

    class_1267 method_207();

    class_5268 method_27859();
}
