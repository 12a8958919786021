// Stand-in for Fabric API's PacketByteBufs (net.fabricmc.fabric.api.networking.v1.PacketByteBufs): makes packet buffers.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;

public final class PacketByteBufs {
    private PacketByteBufs() {
    }

    public static class_2540 create() {
        return new class_2540();
    }

    public static class_2540 empty() {
        return new class_2540();
    }

    /** A new buffer holding the readable bytes of buf; reading one leaves the other as it was. */
    public static class_2540 copy(class_2540 buf) {
        return buf.copy();
    }
}
