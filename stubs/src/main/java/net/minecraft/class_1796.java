// Stand-in for Minecraft's ItemCooldownManager (net.minecraft.entity.player.ItemCooldownManager), for the build and the start example: per-item cooldowns in ticks.
package net.minecraft;

import java.util.*;

public class class_1796 {
    private final Map<class_1792, int[]> entries = new HashMap<>();
    private int tick;

    public class_1796() { }

    public boolean method_7904(class_1792 item) { return method_7905(item, 0f) > 0f; }

    /** Share of the cooldown still to run, from 1 just after set to 0 at the end. */
    public float method_7905(class_1792 item, float tickDelta) {
        int[] e = entries.get(item);
        if (e == null) return 0f;
        float total = e[1] - e[0];
        float left = e[1] - (tick + tickDelta);
        return Math.max(0f, Math.min(1f, left / total));
    }

    public void method_7906(class_1792 item, int duration) { entries.put(item, new int[] { tick, tick + duration }); }
    public void remove(class_1792 item) { entries.remove(item); }

    public void update() {
        tick++;
        entries.values().removeIf(e -> e[1] <= tick);
    }
}
