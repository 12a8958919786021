package net.quatero.combat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

/**
 * Wetness: an entity is wet while in water or until a timed server tick.
 * Pluggable sources answer whether a position counts as water.
 */
public final class Wet {
    private Wet() {}

    /**
     * Absolute server tick at which each entity's wetness ends.
     */
    private static final Map<UUID, Long> UNTIL = new HashMap<>();
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();
    private static boolean inited;

    public static void init() {
        // Guards against registering the tick and stop handlers twice.
        if (inited) return;
        inited = true;
        // Once a second, drop expired timers.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The sweep runs every 20 ticks. Expired entries left between sweeps still read as
            // dry, because every read compares against the current tick.
            if (server.method_3780() % 20 != 0) return;
            long now = server.method_3780();
            UNTIL.values().removeIf(u -> u <= now);
        });
        ServerLifecycleEvents.SERVER_STOPPED
            .register(server -> UNTIL.clear());
    }

    private static long now(class_1309 e) {
        // Without a server the clock reads as tick 0.
        return e.method_5682() == null ? 0
            : e.method_5682().method_3780();
    }

    /** In water, or wet until a tick not yet reached. */
    public static boolean is(class_1309 e) {
        if (e.method_5637()) return true;
        Long until = UNTIL.get(e.method_5667());
        // Strictly greater: at the end tick itself the entity is already dry.
        return until != null && until > now(e);
    }

    /** Ticks left on the wet timer (0 when not set). */
    public static int left(class_1309 e) {
        Long until = UNTIL.get(e.method_5667());
        // Clamped to 0 for expired entries the sweep has not yet removed.
        return until == null ? 0 : (int) Math.max(0L, until - now(e));
    }

    /** Make wet for ticks (a longer remaining timer is kept, never stacked). */
    public static void set(class_1309 e, int ticks) {
        // A non-positive duration changes nothing; it does not dry the entity.
        if (ticks <= 0) return;
        // Example: at tick 100 with the timer ending at 180, set(e, 40) gives 140, so 180 is kept.
        UNTIL.merge(e.method_5667(), now(e) + ticks, Math::max);
    }

    public static void dry(class_1309 e) {
        UNTIL.remove(e.method_5667());
    }

    /** A pluggable source of water positions. */
    public interface Source { boolean at(class_1937 w, class_2338 p); }

    public static void source(Source s) { SOURCES.add(s); }

    /** Does any registered source count this position as water? */
    public static boolean waterAt(class_1937 w, class_2338 p) {
        // The first source that matches wins. With no sources, no position is water.
        for (Source s : SOURCES) if (s.at(w, p)) return true;
        return false;
    }

    /** Clear all wet timers. */
    public static void clearAll() { UNTIL.clear(); }
}
