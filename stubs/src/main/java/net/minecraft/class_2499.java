// Stand-in for Minecraft's NbtList (net.minecraft.nbt.NbtList), for the build and the start example: a list tag.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class class_2499 extends java.util.AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();

    public class_2499() { }

    @Override public class_2520 get(int index) { return items.get(index); }
    @Override public class_2520 set(int index, class_2520 e) { return items.set(index, e); }
    @Override public void add(int index, class_2520 e) { items.add(index, e); }
    @Override public class_2520 remove(int index) { return items.remove(index); }
    @Override public int size() { return items.size(); }

    /** The type id of the elements (0 when empty). */
    public byte method_10601() { return items.isEmpty() ? 0 : items.get(0).method_10711(); }

    /** The compound at index, or an empty one when that is not a compound. */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof class_2487 c ? c : new class_2487();
    }

    /** The element at index as a string, or "" past the end. */
    public String method_10608(int index) { return index >= 0 && index < items.size() ? items.get(index).method_10714() : ""; }

    @Override public byte method_10711() { return 9; }
    @Override public class_2499 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 e : items) copy.add(e.method_10707());
        return copy;
    }
    @Override public String toString() { return items.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]")); }
}
