// Stand-in for Minecraft's ModifiableWorld (net.minecraft.world.ModifiableWorld), for the build and the start example: setting blocks and adding entities.
package net.minecraft;

public interface class_1945 {
    boolean method_8652(class_2338 pos, class_2680 state, int flags);

    boolean method_8650(class_2338 pos, boolean move);

    boolean method_8649(class_1297 entity);
}
