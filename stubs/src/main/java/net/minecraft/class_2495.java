// Stand-in for Minecraft's NbtIntArray (net.minecraft.nbt.NbtIntArray), for the build and the start example: an int array tag.
package net.minecraft;

import java.util.Arrays;

public final class class_2495 implements class_2520 {
    private final int[] value;

    public class_2495(int[] value) { this.value = value; }

    public int[] method_10588() { return value; }

    @Override public byte method_10711() { return 11; }
    @Override public class_2520 method_10707() { return new class_2495(value.clone()); }
    @Override public boolean equals(Object o) { return o instanceof class_2495 a && Arrays.equals(a.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return Arrays.stream(value).mapToObj(Integer::toString).collect(java.util.stream.Collectors.joining(",", "[I;", "]")); }
}
