// Stand-in for Minecraft's DefaultedList (net.minecraft.util.collection.DefaultedList), for the build and the start example: a list whose cleared slots hold a default value.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_2371<E> extends java.util.AbstractList<E> {
    private final List<E> delegate;
    private final E initialElement;

    protected class_2371(List<E> delegate, E initialElement) { this.delegate = delegate; this.initialElement = initialElement; }

    /** A list of fixed size, every slot holding defaultValue. */
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        Object[] slots = new Object[size];
        Arrays.fill(slots, defaultValue);
        @SuppressWarnings("unchecked") List<E> fixed = Arrays.asList((E[]) slots);
        return new class_2371<>(fixed, defaultValue);
    }

    /** An empty list that grows. */
    public static <E> class_2371<E> method_10211() { return new class_2371<>(new ArrayList<>(), null); }

    @Override public E get(int index) { return delegate.get(index); }
    @Override public E set(int index, E element) { return delegate.set(index, element); }
    @Override public void add(int index, E element) { delegate.add(index, element); }
    @Override public E remove(int index) { return delegate.remove(index); }
    @Override public int size() { return delegate.size(); }

    /** Puts the default back into every slot (or empties a list with no default). */
    @Override public void clear() {
        if (initialElement == null) delegate.clear();
        else for (int i = 0; i < size(); i++) set(i, initialElement);
    }
}
