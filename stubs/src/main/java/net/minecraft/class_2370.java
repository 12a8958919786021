// Stand-in for Minecraft's SimpleRegistry (net.minecraft.registry.SimpleRegistry), for the build and the start example: a registry held in maps, in registration order.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key) { this.key = key; }

    /** Registers value under key; an id or value may be registered once. */
    public synchronized class_6880.class_6883<T> add(class_5321<T> key, T value) {
        // This stub has no frozen check and accepts additions at any time, unlike Minecraft's
        // SimpleRegistry, which throws once the registry has been frozen.
        if (byId.containsKey(key.method_29177())) throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        class_6880.class_6883<T> entry = new class_6880.class_6883<>(key, value);
        byId.put(key.method_29177(), entry);
        byValue.put(value, entry);
        return entry;
    }

    @Override public class_5321<? extends class_2378<T>> method_30517() { return key; }
    @Override public class_2960 method_10221(T value) { var e = byValue.get(value); return e == null ? null : e.method_40237().method_29177(); }
    @Override public T method_10223(class_2960 id) { var e = id == null ? null : byId.get(id); return e == null ? null : e.comp_349(); }
    @Override public boolean method_10250(class_2960 id) { return byId.containsKey(id); }
    @Override public Set<class_2960> method_10235() { return java.util.Collections.unmodifiableSet(byId.keySet()); }
    @Override public Optional<class_5321<T>> method_29113(T value) { return Optional.ofNullable(byValue.get(value)).map(class_6880.class_6883::method_40237); }
    @Override public Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key) {
        return key.method_41185().equals(this.key.method_29177()) ? Optional.ofNullable(byId.get(key.method_29177())) : Optional.empty();
    }
    @Override public class_6880<T> method_47983(T value) { var e = byValue.get(value); return e != null ? e : class_6880.method_40223(value); }
    @Override public Iterator<T> iterator() { return byId.values().stream().map(class_6880.class_6883::comp_349).iterator(); }

    @Override public class_7225.class_7226<T> method_46771() {
        return new class_7225.class_7226<>() {
            @Override public class_5321<? extends class_2378<? extends T>> method_46765() { return key; }
            @Override public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> k) { return method_40264(k); }
            @Override public Stream<class_6880.class_6883<T>> method_42017() { return byId.values().stream(); }
        };
    }

    @Override public String toString() { return "Registry[" + key.method_29177() + " (" + byId.size() + ")]"; }
}
