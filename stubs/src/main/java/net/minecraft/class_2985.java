// Stand-in for Minecraft's PlayerAdvancementTracker (net.minecraft.advancement.PlayerAdvancementTracker), for the build and the start example: one player's progress in each advancement.
package net.minecraft;

import java.util.*;

public class class_2985 {
    private final Map<class_161, class_167> progress = new LinkedHashMap<>();

    public class_2985() { }

    public class_167 method_12882(class_161 advancement) {
        return progress.computeIfAbsent(advancement, a -> new class_167(a.getCriteria()));
    }

    /** Obtains the criterion; true when that changed the progress. */
    public boolean method_12878(class_161 advancement, String criterionName) {
        return method_12882(advancement).obtain(criterionName);
    }
}
