package net.quatero.technique.megumi.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.megumi.SerpentEntity;
import net.minecraft.class_1297;
import net.minecraft.class_310;

/** Holds a captured mob in the serpent's grip on the client. */
@Environment(EnvType.CLIENT)
public final class SerpentCaptive {

    /**
     * Static holder only; never instantiated.
     */
    private SerpentCaptive() {}

    /**
     * Serpent entity ids to scan. Ids that no longer resolve to a SerpentEntity are skipped each
     * call but stay in the set until clear().
     */
    static final Set<Integer> SERPENTS = new HashSet<>();

    // Per-victim feet height from when it was first held; the pinned position never drops below it.
    private static final Map<Integer, Double> BASE = new HashMap<>();

    /**
     * Snaps every held mob to its serpent's grip point. With no world or no serpents, the recorded
     * base heights are dropped.
     */
    static void pin() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || SERPENTS.isEmpty()) {
            BASE.clear();
            return;
        }
        double now = ClientState.now();
        Set<Integer> live = new HashSet<>();
        for (int sid : SERPENTS) {
            if (!(mc.field_1687.method_8469(sid) instanceof SerpentEntity se)) continue;
            int id = se.heldId();
            // A grip not refreshed within 3 client-time units counts as released, so the mob is
            // left alone.
            if (id < 0 || se.clientGrip == null || now - se.clientGripAt > 3) continue;
            class_1297 held = mc.field_1687.method_8469(id);
            if (held == null || held == mc.field_1724) continue;
            live.add(id);
            // Recorded only on the first call that sees this victim, and kept while it stays held.
            double base = BASE.computeIfAbsent(id, k -> held.method_23318());
            double x = se.clientGrip.field_1352;
            // The grip point is the mob's centre, so half its height is taken off. For example,
            // grip y 70 and height 1.8 gives feet at 69.1, but never below the base.
            double y = Math.max(base, se.clientGrip.field_1351 - held.method_17682() * 0.5);
            double z = se.clientGrip.field_1350;
            held.method_5814(x, y, z); // pin position, and the previous-tick positions so it doesn't interpolate away
            held.field_6014 = x; held.field_5969 = z; held.field_6036 = y;
            held.field_6038 = x; held.field_5989 = z; held.field_5971 = y;
        }
        // Forgets victims not held this call, so a later capture records a fresh base.
        BASE.keySet().retainAll(live);
    }

    static void clear() {
        SERPENTS.clear();
        BASE.clear();
    }
}
