// Stand-in for Minecraft's AdvancementProgress (net.minecraft.advancement.AdvancementProgress), for the build and the start example: which criteria of an advancement a player has obtained; done when all are.
package net.minecraft;

import java.util.*;

public class class_167 {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public class_167(Collection<String> criteria) {
        for (String c : criteria) this.criteria.put(c, false);
    }

    public boolean method_740() { return !criteria.isEmpty() && !criteria.containsValue(false); }

    public Iterable<String> method_731() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : criteria.entrySet()) if (!e.getValue()) out.add(e.getKey());
        return out;
    }

    public Iterable<String> getObtainedCriteria() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : criteria.entrySet()) if (e.getValue()) out.add(e.getKey());
        return out;
    }

    /** Marks the criterion obtained; true when it was not before. */
    public boolean obtain(String name) {
        Boolean had = criteria.get(name);
        if (had == null || had) return false;
        criteria.put(name, true);
        return true;
    }
}
