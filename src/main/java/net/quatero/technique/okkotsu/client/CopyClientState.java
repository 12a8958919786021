/*
 * Holds the local player's copy resources as static fields. A STATE packet, run on the client
 * thread, overwrites them wholesale through read, and clear resets them on disconnect. flags is a
 * bitmask tested by has; full tests bit 1 and lentNow tests bit 4.
 */
package net.quatero.technique.okkotsu.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2540;

/** Local player's copy resources (S2C state push). */
@Environment(EnvType.CLIENT)
public final class CopyClientState {

    public static int flags;

    public static boolean has(int f) {
        return (flags & f) != 0;
    }

    public static boolean full() {
        return has(1);
    }

    public static boolean lentNow() {
        return has(4);
    }

    public static int fullLeft;
    public static int fullMax = 1;
    public static int rikaWait;
    public static int rikaWaitMax = 1;
    public static int cracks;
    public static int cracksMax = 6;
    public static int katanaWait;
    public static int throat;
    public static int selected;
    public static int bindUses;
    public static int domainLeft;
    public static int slots;
    public static int copies;
    public static float rikaHp = 0;
    public static float shade = 1;
    public static String lent = "";

    @Environment(EnvType.CLIENT)
    public record Card(String id, int kind, int bites, int weight) {}

    public static final List<Card> BAND = new ArrayList<>();
    public static String drawn = "";

    public static String sure = "";

    public static String imbued = "";

    /** Time of the last state push. */
    public static double at = -1000.0;

    /**
     * Fields are read in a fixed order that must match the packet's write order exactly; a single
     * mismatch shifts every value after it.
     */
    static void read(class_2540 b, double now) {
        flags = b.method_10816();
        fullLeft = b.method_10816();
        fullMax = b.method_10816();
        rikaWait = b.method_10816();
        rikaWaitMax = b.method_10816();
        rikaHp = b.readFloat();
        cracks = b.method_10816();
        cracksMax = b.method_10816();
        katanaWait = b.method_10816();
        throat = b.method_10816();
        // BAND is cleared before refilling, so a count of 0 leaves it empty. Each card is a
        // string, a byte kind and two var ints.
        int n = b.method_10816();
        BAND.clear();
        for (int i = 0; i < n; i++)
            BAND.add(new Card(b.method_19772(), b.readByte(), b.method_10816(), b.method_10816()));
        selected = b.method_10816();
        lent = b.method_19772();
        bindUses = b.method_10816();
        drawn = b.method_19772();
        shade = b.readFloat();
        domainLeft = b.method_10816();
        slots = b.method_10816();
        copies = b.method_10816();
        // The two trailing strings are optional: a shorter payload leaves sure and imbued empty
        // instead of failing.
        sure = b.isReadable() ? b.method_19772() : "";
        imbued = b.isReadable() ? b.method_19772() : "";
        at = now;
    }

    /**
     * Only flags, the strings, BAND and at are reset here; the counters and their maxima keep
     * their last pushed values.
     */
    static void clear() {
        flags = 0;
        BAND.clear();
        lent = "";
        drawn = "";
        imbued = "";
        sure = "";
        at = -1000.0;
    }

    private CopyClientState() {}
}
