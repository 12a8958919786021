// Stand-in for Minecraft's EnumProperty (net.minecraft.state.property.EnumProperty), for the build and the start example: a property over an enum's constants, named in lower case.
package net.minecraft;

import java.util.*;

public class class_2754<T extends Enum<T>> extends class_2769<T> {
    private final List<T> values;

    protected class_2754(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> class_2754<T> of(String name, Class<T> type) {
        return new class_2754<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @Override
    public Collection<T> getValues() { return values; }

    /** An enum's toString() is its serialized name (the stand-in enums override it). */
    @Override
    public String name(T value) { return value.toString().toLowerCase(Locale.ROOT); }
}
