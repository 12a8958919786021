/*
 * Keeps the latest Tsukumo state payload in static fields for client code to read. read must take
 * its fifteen values, varints and floats interleaved, in exactly the order the sender writes them,
 * then stamps at with the arrival time. clear resets only flags, level, mode and at, so the other
 * fields keep their last values.
 */
package net.quatero.technique.tsukumo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2540;

/**
 * Client-side mirror of the synced Tsukumo state payload.
 */
@Environment(EnvType.CLIENT)
public final class StarClientState {

    private StarClientState() {}

    public static int flags, level, cap = 5, gradeCap = 5, mode = -1,
        reformLeft, heard, revealLeft, lastLeft, lastHeld, lastGrace, willT;
    public static float w = 1f;
    public static float wardHp = 1f;
    public static float bindW;
    // Client time the last state payload arrived at
    public static double at = -1000;

    public static boolean has(int f) {
        // True if any bit of f is set. For example, with flags 0b0110, has(0b0100) is true and
        // has(0b1001) is false.
        return (flags & f) != 0;
    }

    static void read(class_2540 buf, double now) {
        flags = buf.method_10816();
        level = buf.method_10816();
        cap = buf.method_10816();
        gradeCap = buf.method_10816();
        w = buf.readFloat();
        mode = buf.method_10816();
        reformLeft = buf.method_10816();
        heard = buf.method_10816();
        revealLeft = buf.method_10816();
        wardHp = buf.readFloat();
        lastLeft = buf.method_10816();
        lastHeld = buf.method_10816();
        lastGrace = buf.method_10816();
        willT = buf.method_10816();
        bindW = buf.readFloat();

        at = now;
    }

    static void clear() {
        flags = 0;
        level = 0;
        mode = -1;
        at = -1000;
    }
}
