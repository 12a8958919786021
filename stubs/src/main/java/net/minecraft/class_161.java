// Stand-in for Minecraft's Advancement (net.minecraft.advancement.Advancement), for the build and the start example: an advancement's id and the names of its criteria.
package net.minecraft;

import java.util.*;

public class class_161 {
    private final class_2960 id;
    private final Set<String> criteria;

    public class_161(class_2960 id, Collection<String> criteria) {
        this.id = id;
        this.criteria = Collections.unmodifiableSet(new LinkedHashSet<>(criteria));
    }

    public class_2960 getId() { return id; }

    public Set<String> getCriteria() { return criteria; }

    @Override
    public String toString() { return "Advancement{" + id + "}"; }
}
