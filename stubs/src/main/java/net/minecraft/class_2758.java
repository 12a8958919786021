// Stand-in for Minecraft's IntProperty (net.minecraft.state.property.IntProperty), for the build and the start example: an integer property from min to max.
package net.minecraft;

import java.util.*;

public class class_2758 extends class_2769<Integer> {
    private final List<Integer> values = new ArrayList<>();

    protected class_2758(String name, int min, int max) {
        super(name, Integer.class);
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range for property " + name + ": " + min + ".." + max);
        for (int i = min; i <= max; i++) values.add(i);
    }

    public static class_2758 method_11867(String name, int min, int max) { return new class_2758(name, min, max); }

    @Override
    public Collection<Integer> getValues() { return values; }
}
