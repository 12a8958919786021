package net.quatero.technique.tsukumo.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_6089;
import net.minecraft.class_638;

/** Transient light from effects, cast by placing light blocks in the client world:
 *  <ul>
 *  <li>{@link #flash} — a brief light that expires on its own.</li>
 *  <li>{@link #hold} — a light kept alive while its owner keeps refreshing it.</li>
 *  </ul>
 *  At most {@link #MAX} cells are lit at once (see {@link #tick}). Placed blocks are
 *  tracked, removed when no longer wanted, and forgotten on world change. */
@Environment(EnvType.CLIENT)
public final class StarLight {
    private StarLight() {}

    /** A desired light: grid position, level (capped at 15), and the time it stays until. */
    @Environment(EnvType.CLIENT)
    private record Req(class_2338 pos, int level, double until) {}

    /**
     * Flash keys come from an ever-growing counter, so flashes never replace one another. A hold
     * under the same key replaces its previous request.
     */
    private static final Map<Object, Req> REQ = new HashMap<>();   // keyed: owner objects + "f"+n for flashes
    private static final Map<class_2338, Integer> PLACED = new HashMap<>();
    private static class_638 world;
    private static int seq;
    public static int flashes, holds, placedMax;    // debug: requests made and the most lights placed at once
    public static volatile boolean OFF;             // kill-switch: no new lights are requested

    /** A brief light (impacts/strikes) that lasts {@code ticks} and then expires. */
    public static void flash(class_243 at, int level, int ticks) {
        // Flashes need quality above 0, while holds need quality 2.
        if (StarGl.q() == 0 || level <= 0 || OFF) return;
        flashes++;
        // The position is floored to its block cell.
        REQ.put("f" + (seq++), new Req(class_2338.method_49638(at), Math.min(15, level),
                StarFx.now() + ticks));
    }

    /** A live light for {@code key}; each call refreshes it, and it lapses 2.0 after the
     *  last call. One per key. */
    public static void hold(Object key, class_243 at, int level) {
        if (StarGl.q() < 2 || level <= 0 || OFF) return;
        holds++;
        REQ.put(key, new Req(class_2338.method_49638(at), Math.min(15, level),
                StarFx.now() + 2.0));
    }

    /** Sync the placed lights to the current requests — the brightest requests win the
     *  fixed budget. Runs on the client tick. */
    static void tick() {
        class_310 c = class_310.method_1551();
        // On a world change the ledger is dropped rather than blocks being removed, since those
        // blocks belong to the old world.
        if (c.field_1687 != world) { PLACED.clear(); REQ.clear(); world = c.field_1687; }   // the ledger is per-world
        if (world == null) return;
        double now = StarFx.now();
        REQ.values().removeIf(r -> r.until < now);
        Map<class_2338, Integer> want = new HashMap<>();   // target cell → level (brightest source wins)
        // Requests are taken brightest first. Once MAX cells are chosen, a dimmer request only
        // counts if it lands on a cell that is already chosen.
        REQ.values().stream().sorted((a, b) -> Integer.compare(b.level, a.level)).forEach(r -> {
            class_2338 cell = cell(r.pos);
            if (cell == null) return;
            Integer prev = want.get(cell);
            if (prev != null) { if (r.level > prev) want.put(cell, r.level); } else if (want.size() < MAX)
                want.put(cell, r.level);
        });
        // remove placed lights whose cell is no longer wanted
        Iterator<Map.Entry<class_2338, Integer>> it = PLACED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_2338, Integer> e = it.next();
            Integer next = want.get(e.getKey());
            // Any cell that is still wanted is kept here. If its level changed, the loop below
            // rewrites it.
            if (Objects.equals(next, e.getValue()) || next != null) continue;   // unchanged or updated below
            // The cell is only cleared if it still holds a light block, so anything else placed
            // there meanwhile is left alone.
            if (world.method_8320(e.getKey()).method_27852(class_2246.field_31037))
                world.method_8652(e.getKey(), class_2246.field_10124.method_9564(), 3);
            it.remove();
        }
        // place new lights and update changed levels
        for (var e : want.entrySet()) {
            Integer prev = PLACED.get(e.getKey());
            if (prev != null && prev.equals(e.getValue())) continue;
            class_2680 st = world.method_8320(e.getKey());
            // Only replace air or our own previously placed light.
            if (!st.method_26215() && (prev == null
                    || !st.method_27852(class_2246.field_31037))) continue;
            // Flag 3 makes the client re-light and re-render the change.
            world.method_8652(e.getKey(), class_2246.field_31037.method_9564()
                    .method_11657(class_6089.field_31187, e.getValue()), 3);
            PLACED.put(e.getKey(), e.getValue());
        }
        placedMax = Math.max(placedMax, PLACED.size());
    }

    /** First usable cell at the source or up to two cells above it: air, or a light we placed. */
    private static class_2338 cell(class_2338 pos) {
        // Tries the source cell and up to two cells above it. If all three hold something else,
        // the request gets no light this tick.
        for (int i = 0; i <= 2; i++) {
            class_2338 cand = pos.method_10086(i);
            class_2680 st = world.method_8320(cand);
            if (st.method_26215() || PLACED.containsKey(cand)
                    && st.method_27852(class_2246.field_31037)) return cand;
        }
        return null;
    }

    /** Release every placed light (world unload / effects off). */
    static void clear() {
        // Only cells that still hold a light block are cleared. Afterwards the ledger and all
        // requests are emptied.
        if (world != null) for (class_2338 p : PLACED.keySet()) {
            if (world.method_8320(p).method_27852(class_2246.field_31037))
                world.method_8652(p, class_2246.field_10124.method_9564(), 3);
        }
        PLACED.clear();
        REQ.clear();
    }

    /**
     * At most six light cells are placed at once.
     */
    static final int MAX = 6;
}
