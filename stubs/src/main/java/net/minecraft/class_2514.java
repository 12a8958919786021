// Stand-in for Minecraft's AbstractNbtNumber (net.minecraft.nbt.AbstractNbtNumber), for the build and the start example: one number tag (byte, short, int, long, float or double).
package net.minecraft;

public final class class_2514 implements class_2520 {
    private final byte type;
    private final Number value;

    private class_2514(byte type, Number value) { this.type = type; this.value = value; }

    /** The tag of the number's own Java type (Byte, Short, Integer, Long, Float; anything else as a double). */
    public static class_2514 of(Number n) {
        if (n instanceof Byte) return new class_2514((byte) 1, n);
        if (n instanceof Short) return new class_2514((byte) 2, n);
        if (n instanceof Integer) return new class_2514((byte) 3, n);
        if (n instanceof Long) return new class_2514((byte) 4, n);
        if (n instanceof Float) return new class_2514((byte) 5, n);
        return new class_2514((byte) 6, n.doubleValue());
    }

    public Number method_10702() { return value; }

    @Override public byte method_10711() { return type; }
    @Override public class_2520 method_10707() { return this; }
    @Override public boolean equals(Object o) { return o instanceof class_2514 n && n.type == type && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + type; }
    @Override public String toString() { return value + switch (type) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; }; }
}
