// Stand-in for Minecraft's RegistryKey (net.minecraft.registry.RegistryKey), for the build and the start example: a value's id within a registry's id.
package net.minecraft;

public final class class_5321<T> {
    private static final class_2960 ROOT = new class_2960("minecraft", "root");

    private final class_2960 registry;
    private final class_2960 value;

    /** Keys are interned, as the game's are, so the same registry and id give the same key (== holds). */
    private static final java.util.Map<java.util.List<class_2960>, class_5321<?>> INTERNED = new java.util.concurrent.ConcurrentHashMap<>();

    private class_5321(class_2960 registry, class_2960 value) { this.registry = registry; this.value = value; }

    @SuppressWarnings("unchecked")
    static <T> class_5321<T> of(class_2960 registry, class_2960 value) {
        return (class_5321<T>) INTERNED.computeIfAbsent(java.util.List.of(registry, value), k -> new class_5321<>(registry, value));
    }

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
        return of(registry.value, value);
    }

    /** The key of a registry itself (e.g. "minecraft:block"). */
    public static <T> class_5321<class_2378<T>> method_29180(class_2960 registry) { return of(ROOT, registry); }

    public class_2960 method_29177() { return value; }
    /** The id of the registry this key belongs to. */
    public class_2960 method_41185() { return registry; }
    public boolean method_31163(class_5321<? extends class_2378<?>> registry) { return this.registry.equals(registry.method_29177()); }

    @Override public boolean equals(Object o) { return o instanceof class_5321<?> k && k.registry.equals(registry) && k.value.equals(value); }
    @Override public int hashCode() { return 31 * registry.hashCode() + value.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
