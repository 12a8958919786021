package net.quatero.technique.megumi.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.technique.megumi.TenShadowsSync;
import net.minecraft.class_243;

/**
 * Client-side mirror of the synced Ten Shadows state, held in static fields and reset by clear().
 */
@Environment(EnvType.CLIENT)
public final class TenShadowsClientState {

    private TenShadowsClientState() {}

    /** Last synced data; null until the first sync. */
    public static TenShadowsSync.Data sync;

    /** Entity ids currently diving. */
    public static final Set<Integer> DIVING = new HashSet<>();
    /** Scent value per entity id. */
    public static final Map<Integer, Double> SCENT = new HashMap<>();
    /** Rabbits to render, by id, as packed doubles. */
    public static final Map<Integer, double[]> RABBITS = new HashMap<>();
    /** Water data per entity id, as packed doubles. */
    public static final Map<Integer, double[]> WATER = new HashMap<>();
    /** Current sink level (0 = none). */
    public static int sink;
    /** Client time the sink began. */
    public static double sinkAt;
    /** Client time until which the emerge warning shows (-1 = off). */
    public static double emergeWarnUntil = -1;
    /** Caption text to show, or {@code null}. */
    public static String caption;
    /** Client time the current caption began. */
    public static double captionAt;
    /** Duration of the current caption. */
    public static double captionLen;

    /** Ritual rings to render, each packed as doubles. */
    public static final List<double[]> RITUAL_RINGS = new ArrayList<>();
    /** Entity ids of closed gardens. */
    public static final Set<Integer> CLOSED_GARDENS = new HashSet<>();
    /** The current taming ring, packed as doubles, or {@code null}. */
    public static double[] tameRing;

    /** Resets the client state. */
    public static void clear() {
        // sinkAt, captionAt and captionLen are not reset here and keep their old values.
        sync = null;
        DIVING.clear();
        SCENT.clear();
        RABBITS.clear();
        WATER.clear();
        sink = 0;
        emergeWarnUntil = -1;
        caption = null;
        RITUAL_RINGS.clear();
        CLOSED_GARDENS.clear();
        tameRing = null;
    }

    /** Reads a vector from the three doubles starting at index {@code i}. */
    static class_243 vec(double[] r, int i) {
        // Reads r[i], r[i+1] and r[i+2] with no length check, so i must be at most r.length - 3.
        // For example, vec(r, 3) reads r[3] to r[5].
        return new class_243(r[i], r[i + 1], r[i + 2]);
    }
}
