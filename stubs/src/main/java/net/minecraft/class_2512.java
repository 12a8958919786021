// Stand-in for Minecraft's NbtHelper (net.minecraft.nbt.NbtHelper), for the build and the start example: UUIDs as four-int array tags.
package net.minecraft;

import java.util.UUID;

public final class class_2512 {
    private class_2512() { }

    public static class_2495 method_25929(UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new class_2495(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public static UUID method_25930(class_2520 tag) {
        if (!(tag instanceof class_2495 a) || a.method_10588().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type int array of length 4, but found " + tag);
        int[] v = a.method_10588();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
}
