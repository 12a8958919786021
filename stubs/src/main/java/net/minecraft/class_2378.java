// Stand-in for Minecraft's Registry (net.minecraft.registry.Registry), for the build and the start example: values by id, each with its registry entry.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

public interface class_2378<T> extends Iterable<T> {
    /** Adds entry under id to a registry made by this stand-in (class_2370) and gives it back. */
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        ((class_2370<V>) registry).add(class_5321.method_29179(registry.method_30517(), id), entry);
        return entry;
    }

    class_5321<? extends class_2378<T>> method_30517();

    /** The value's id, or null when it is not registered. */
    class_2960 method_10221(T value);

    /** The value under id, or null. */
    T method_10223(class_2960 id);

    boolean method_10250(class_2960 id);

    Set<class_2960> method_10235();

    Optional<class_5321<T>> method_29113(T value);

    Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key);

    /** The entry under key; throws when there is none. */
    default class_6880.class_6883<T> method_40290(class_5321<T> key) {
        return method_40264(key).orElseThrow(() -> new IllegalStateException("Missing key in " + method_30517() + ": " + key));
    }

    /** The registered value's entry, or a direct entry (no key, no tags) for a value not registered here. */
    class_6880<T> method_47983(T value);

    class_7225.class_7226<T> method_46771();
}
