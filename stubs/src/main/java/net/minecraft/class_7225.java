// Stand-in for Minecraft's RegistryWrapper (net.minecraft.registry.RegistryWrapper), for the build and the start example: read-only lookup of a registry's entries.
package net.minecraft;

import java.util.Optional;
import java.util.stream.Stream;

public interface class_7225<T> {
    Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key);

    Stream<class_6880.class_6883<T>> method_42017();

    interface class_7226<T> extends class_7225<T> {
        class_5321<? extends class_2378<? extends T>> method_46765();
    }
}
