// Stand-in for Minecraft's ServerWorldAccess (net.minecraft.world.ServerWorldAccess), for the build and the start example.
package net.minecraft;

public interface class_5425 extends class_1936 {
    class_3218 method_8410();

    /** Adds the entity and, after it, each of its passengers. */
    default void method_30771(class_1297 entity) {
        method_8649(entity);
        for (class_1297 passenger : entity.method_5685()) method_30771(passenger);
    }
}
