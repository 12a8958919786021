// Stand-in for Minecraft's ChunkTicketType (net.minecraft.server.world.ChunkTicketType), for the build and the start example: a named kind of chunk ticket and how long its tickets last.
package net.minecraft;

import java.util.Comparator;

public class class_3230<T> {
    private final String name;
    private final Comparator<T> argumentComparator;
    private final long expiryTicks;

    protected class_3230(String name, Comparator<T> argumentComparator, long expiryTicks) {
        this.name = name;
        this.argumentComparator = argumentComparator;
        this.expiryTicks = expiryTicks;
    }

    public static <T> class_3230<T> method_20628(String name, Comparator<T> argumentComparator, int expiryTicks) {
        return new class_3230<>(name, argumentComparator, expiryTicks);
    }

    public Comparator<T> getArgumentComparator() { return argumentComparator; }

    public long getExpiryTicks() { return expiryTicks; }

    @Override
    public String toString() { return name; }
}
