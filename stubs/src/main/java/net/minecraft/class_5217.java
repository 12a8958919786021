// Stand-in for Minecraft's WorldProperties (net.minecraft.world.WorldProperties), for the build and the start example.
package net.minecraft;

public interface class_5217 {
    boolean method_197();

    class_1267 method_207();
}
