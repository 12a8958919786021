// Stand-in for Minecraft's Brain (net.minecraft.entity.ai.brain.Brain), for the build and the start example: memories with optional expiry.
package net.minecraft;

import java.util.*;

public class class_4095<E extends class_1309> {
    private final Map<class_4140<?>, Object> memories = new HashMap<>();
    private final Map<class_4140<?>, Long> expiries = new HashMap<>();

    public class_4095() { }

    public <U> void method_18878(class_4140<U> type, U value) {
        if (value == null) { forget(type); return; }
        memories.put(type, value);
        expiries.remove(type);
    }
    public <U> void method_24525(class_4140<U> type, U value, long expiry) {
        method_18878(type, value);
        if (value != null) expiries.put(type, expiry);
    }
    public void forget(class_4140<?> type) {
        memories.remove(type);
        expiries.remove(type);
    }
    public boolean method_18896(class_4140<?> type) { return memories.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getOptionalMemory(class_4140<U> type) { return Optional.ofNullable((U) memories.get(type)); }
    /** Ticks left before the memory goes; 0 when it does not expire or is absent. */
    public <U> long method_36978(class_4140<U> type) { return expiries.getOrDefault(type, 0L); }

    /** One tick: expiring memories count down and go at zero. */
    public void tick() {
        for (Iterator<Map.Entry<class_4140<?>, Long>> it = expiries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_4140<?>, Long> e = it.next();
            long left = e.getValue() - 1;
            if (left <= 0) { memories.remove(e.getKey()); it.remove(); }
            else e.setValue(left);
        }
    }
}
