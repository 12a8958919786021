// Stand-in for Minecraft's DefaultedRegistry (net.minecraft.registry.DefaultedRegistry), for the build and the start example: a registry that answers unknown ids with its default value.
package net.minecraft;

public class class_7922<T> extends class_2370<T> {
    private final class_2960 defaultId;

    public class_7922(String defaultId, class_5321<? extends class_2378<T>> key) {
        super(key);
        this.defaultId = new class_2960(defaultId);
    }

    public class_2960 method_10137() { return defaultId; }

    /** The value under id, or the default value (null until that is registered). */
    @Override public T method_10223(class_2960 id) {
        T value = super.method_10223(id);
        return value != null ? value : super.method_10223(defaultId);
    }

    /** The value's id, or the default id for a value not registered here. */
    @Override public class_2960 method_10221(T value) {
        class_2960 id = super.method_10221(value);
        return id != null ? id : defaultId;
    }
}
