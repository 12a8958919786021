// Stand-in for Minecraft's NbtElement (net.minecraft.nbt.NbtElement), for the build and the start example: one value of an NBT tree.
package net.minecraft;

public interface class_2520 {
    /** The type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 11 int array. */
    byte method_10711();

    /** A deep copy (immutable values give themselves). */
    class_2520 method_10707();

    /** The value as a plain string: a string's text, otherwise its SNBT form. */
    default String method_10714() { return toString(); }
}
