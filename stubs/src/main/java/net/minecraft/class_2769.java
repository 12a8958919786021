// Stand-in for Minecraft's Property (net.minecraft.state.property.Property), for the build and the start example: a named block-state property with its possible values.
package net.minecraft;

import java.util.*;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public Class<T> getType() { return type; }

    /** Every value this property can take, in order. */
    public abstract Collection<T> getValues();

    /** The value as written in a block state string or NBT. */
    public String name(T value) { return value.toString(); }

    public Optional<T> parse(String text) {
        for (T v : getValues()) if (name(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() { return name; }
}
