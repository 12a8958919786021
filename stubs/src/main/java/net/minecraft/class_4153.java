// Stand-in for Minecraft's PointOfInterestStorage (net.minecraft.world.poi.PointOfInterestStorage), for the build and the start example: the points of interest added to a world (nothing generates any).
package net.minecraft;

import java.util.*;
import java.util.function.*;

public class class_4153 {
    private final Map<class_2338, class_6880<class_4158>> points = new HashMap<>();

    public class_4153() { }

    public void add(class_2338 pos, class_6880<class_4158> type) { points.put(pos, type); }

    public void remove(class_2338 pos) { points.remove(pos); }

    /** How many points of a matching type lie within radius of pos (no point is ever occupied here). */
    public long method_20252(Predicate<class_6880<class_4158>> typePredicate, class_2338 pos, int radius, class_4153.class_4155 occupationStatus) {
        long n = 0;
        for (Map.Entry<class_2338, class_6880<class_4158>> e : points.entrySet()) {
            if (e.getKey().method_10262(pos) <= (double) radius * radius && typePredicate.test(e.getValue())
                    && occupationStatus != class_4155.field_18488) n++;
        }
        return n;
    }

    public enum class_4155 {
        /** Any point. */
        field_18489,
        /** Only occupied points. */
        field_18488;
    }
}
