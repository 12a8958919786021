package net.quatero.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Per-technique hit looks: an attack that carries a technique
 * draws that technique's look on the victim.
 */
@Environment(EnvType.CLIENT)
public final class ImbueLook {
    /**
     * Static registry only; it has no instances.
     */
    private ImbueLook() {}

    /** One carried technique's look for an arriving hit. */
    @Environment(EnvType.CLIENT)
    public interface Look {
        void hit(class_1309 victim, int pulse);
    }

    private static final Map<class_2960, Look> MAP = new HashMap<>();
    /** Techniques that draw their own look and must not flash here. */
    private static final Set<class_2960> QUIET = new HashSet<>();

    /** Registers a carried technique's look; a later registration
     *  replaces an earlier one. */
    public static void register(class_2960 technique, Look look) {
        // One look per technique id.
        MAP.put(technique, look);
    }

    /** Marks a technique as drawing its own look. */
    public static void registerQuiet(class_2960 technique) {
        QUIET.add(technique);
    }

    /** Whether this technique draws its own look. */
    public static boolean quiet(@Nullable class_2960 technique) {
        // A null technique is never quiet.
        return technique != null && QUIET.contains(technique);
    }

    /** The registered look for a technique, or null when none is
     *  carried or none is registered. */
    @Nullable
    public static Look of(@Nullable class_2960 technique) {
        if (technique == null) return null;
        return MAP.get(technique);
    }

    /** Draws the carried look for a hit. False means nothing was
     *  drawn. */
    public static boolean hit(@Nullable class_2960 technique,
                              class_1309 victim, int pulse) {
        // A null or unregistered technique draws nothing and is not counted.
        Look look = of(technique);
        if (look == null) return false;
        look.hit(victim, pulse);
        // Counts successful draws only and is never reset here.
        drawn++;
        return true;
    }

    /** Number of looks drawn on this client. */
    public static int drawn;
}
