// Stand-in for Minecraft's EntityAttributeModifier (net.minecraft.entity.attribute.EntityAttributeModifier), for the build and the start example.
package net.minecraft;

import java.util.*;

public class class_1322 {
    private final UUID uuid;
    private final String name;
    private final double value;
    private final class_1322.class_1323 operation;

    public class_1322(String name, double value, class_1322.class_1323 operation) {
        this(UUID.randomUUID(), name, value, operation);
    }

    public class_1322(UUID uuid, String name, double value, class_1322.class_1323 operation) {
        this.uuid = uuid;
        this.name = name;
        this.value = value;
        this.operation = operation;
    }

    public UUID method_6189() { return uuid; }
    public String getName() { return name; }
    public double method_6186() { return value; }
    public class_1322.class_1323 method_6182() { return operation; }

    @Override public boolean equals(Object o) { return o instanceof class_1322 m && m.uuid.equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "AttributeModifier{amount=" + value + ", operation=" + operation + ", name='" + name + "', id=" + uuid + "}"; }

    /** ADDITION adds to the base; MULTIPLY_BASE adds amount times that sum; MULTIPLY_TOTAL multiplies the result by 1 + amount. */
    public enum class_1323 {
        field_6328, field_6330, field_6331;
    }
}
