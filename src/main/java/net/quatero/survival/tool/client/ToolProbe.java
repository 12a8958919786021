package net.quatero.survival.tool.client;

import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Render probe: counts particles by class, split into own ("2d:") and vanilla ones.
 */
@Environment(EnvType.CLIENT)
public final class ToolProbe {
    private ToolProbe() {}

    /** the switch */
    public static volatile boolean on;

    /**
     * All access is synchronized on this map; TreeMap keeps the keys sorted.
     */
    public static final Map<String, Integer> SEEN = new TreeMap<>();

    public static void count(Object particle) {
        // Classes under net.quatero count as "2d:", all others as "vanilla:".
        String key = particle.getClass().getName().startsWith("net.quatero") ? "2d:" + particle.getClass().getSimpleName() : "vanilla:" + particle.getClass().getSimpleName();
        synchronized (SEEN) {
            SEEN.merge(key, 1, Integer::sum);
        }
    }

    public static void reset() {
        synchronized (SEEN) {
            SEEN.clear();
        }
    }

    /**
     * The prefix "2d:" sums own particles; "" sums every particle.
     */
    public static int total(String prefix) {
        int n = 0;
        synchronized (SEEN) {
            for (var e : SEEN.entrySet()) if (e.getKey().startsWith(prefix)) n += e.getValue();
        }
        return n;
    }
}
