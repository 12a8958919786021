// Stand-in for Minecraft's WardenEntity (net.minecraft.entity.mob.WardenEntity), for the build and the start example: anger per entity and an attack target; draws nothing.
package net.minecraft;

import java.util.*;

public class class_7260 extends class_1588 {
    private final Map<UUID, Integer> anger = new HashMap<>();

    public class_7260(class_1299<? extends class_7260> type, class_1937 world) { super(type, world); }

    /** Adds to the anger at entity, up to 150. */
    public void method_42212(class_1297 entity, int amount, boolean listening) {
        anger.merge(entity.method_5667(), amount, (a, b) -> Math.min(150, a + b));
    }
    public int getAngerAt(class_1297 entity) { return anger.getOrDefault(entity.method_5667(), 0); }

    public void method_43274(class_1309 target) {
        method_5980(target);
        method_18868().method_18878(class_4140.field_22355, target);
    }
}
