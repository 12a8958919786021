// Stand-in for Minecraft's Angerable (net.minecraft.entity.mob.Angerable), for the build and the start example: a mob that can be angry at someone.
package net.minecraft;

import java.util.UUID;

public interface class_5354 extends class_8152 {
    void method_5980(class_1309 target);
    class_1309 method_6065();
    boolean method_18395(class_1309 target);
    void method_29513(UUID angryAt);

    default void method_29922() {
        method_29513(null);
        method_5980(null);
    }
}
