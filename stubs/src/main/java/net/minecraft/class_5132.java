// Stand-in for Minecraft's DefaultAttributeContainer (net.minecraft.entity.attribute.DefaultAttributeContainer), for the build and the start example: the attributes an entity type starts with, and those of each type.
package net.minecraft;

import java.util.*;
import java.util.function.Consumer;

public class class_5132 {
    private static final Map<class_1299<?>, class_5132> BY_TYPE = new HashMap<>();

    private final Map<class_1320, Double> baseValues;

    public class_5132(Map<class_1320, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    /** Sets the default attributes of type (what FabricDefaultAttributeRegistry.register does). */
    public static void register(class_1299<? extends class_1309> type, class_5132 container) { BY_TYPE.put(type, container); }
    public static class_5132 of(class_1299<?> type) {
        class_5132 c = BY_TYPE.get(type);
        if (c == null) throw new IllegalStateException("No default attributes for " + type);
        return c;
    }
    public static boolean has(class_1299<?> type) { return BY_TYPE.containsKey(type); }

    public boolean has(class_1320 attribute) { return baseValues.containsKey(attribute); }
    public double getBaseValue(class_1320 attribute) {
        Double v = baseValues.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }
    /** A fresh instance of attribute at its default base value, or null when the type has none. */
    public class_1324 createInstance(class_1320 attribute, Consumer<class_1324> updateCallback) {
        if (!has(attribute)) return null;
        return new class_1324(attribute, updateCallback, baseValues.get(attribute));
    }
    public Set<class_1320> attributes() { return baseValues.keySet(); }

    public static class class_5133 {
        private final Map<class_1320, Double> baseValues = new LinkedHashMap<>();

        public class_5133() { }

        public class_5132.class_5133 method_26867(class_1320 attribute) { baseValues.put(attribute, attribute.getDefaultValue()); return this; }
        public class_5132.class_5133 method_26868(class_1320 attribute, double baseValue) { baseValues.put(attribute, baseValue); return this; }
        public class_5132 method_26866() { return new class_5132(baseValues); }
    }
}
