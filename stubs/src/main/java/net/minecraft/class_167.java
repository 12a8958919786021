// Stand-in for Minecraft's AdvancementProgress (net.minecraft.advancement.AdvancementProgress), for the build and the start example: which criteria of an advancement a player has obtained and when; done when all are.
package net.minecraft;

import java.util.*;

public class class_167 {
    private final Map<String, Date> criteria = new LinkedHashMap<>();

    public class_167(Collection<String> criteria) {
        for (String c : criteria) this.criteria.put(c, null);
    }

    public boolean method_740() { return !criteria.isEmpty() && !criteria.containsValue(null); }

    public Iterable<String> method_731() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Date> e : criteria.entrySet()) if (e.getValue() == null) out.add(e.getKey());
        return out;
    }

    public Iterable<String> getObtainedCriteria() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Date> e : criteria.entrySet()) if (e.getValue() != null) out.add(e.getKey());
        return out;
    }

    /** When the criterion was obtained; null when it is not. */
    public Date getObtainedDate(String name) { return criteria.get(name); }

    /** Marks the criterion obtained at the time; true when it was not before. */
    public boolean obtain(String name, Date when) {
        if (!criteria.containsKey(name) || criteria.get(name) != null) return false;
        criteria.put(name, when);
        return true;
    }

    public boolean obtain(String name) { return obtain(name, new Date()); }
}
