// Stand-in for Minecraft's RegistryEntry (net.minecraft.registry.entry.RegistryEntry), for the build and the start example: a value, with its key and tags when it is registered.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    /** A value that is in no registry: no key, no tags. */
    static <T> class_6880<T> method_40223(T value) { return new class_6881<>(value); }

    T comp_349();

    Optional<class_5321<T>> method_40230();

    default boolean method_40225(class_5321<T> key) { return method_40230().map(key::equals).orElse(false); }
    default boolean method_40226(class_2960 id) { return method_40230().map(k -> k.method_29177().equals(id)).orElse(false); }

    /** Whether the tag's data files list this entry's id (tags of the same registry only). */
    default boolean method_40220(class_6862<T> tag) {
        return method_40230().map(k -> k.method_41185().equals(tag.comp_326().method_29177()) && tag.contains(k.method_29177())).orElse(false);
    }

    record class_6881<T>(T comp_349) implements class_6880<T> {
        @Override public Optional<class_5321<T>> method_40230() { return Optional.empty(); }
    }

    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        class_6883(class_5321<T> key, T value) { this.key = key; this.value = value; }

        public class_5321<T> method_40237() { return key; }
        @Override public T comp_349() { return value; }
        @Override public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
