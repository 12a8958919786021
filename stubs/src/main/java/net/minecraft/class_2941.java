// Stand-in for Minecraft's TrackedDataHandler (net.minecraft.entity.data.TrackedDataHandler), for the build and the start example: the kind of a tracked value.
package net.minecraft;

public interface class_2941<T> {
    /** A copy of value that later changes to value do not reach; the kinds here are immutable. */
    default T copy(T value) { return value; }
}
