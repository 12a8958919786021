package net.quatero.technique.higuruma;

import java.util.Arrays;
import java.util.Set;

/**
 * Debug breakpoints, enabled via -Dhakari.hgBreak=name[,name...]; "all" enables every one.
 * Each check is a lookup in a set that is normally empty.
 */
public final class HgBreak {
    private HgBreak() {}

    /**
     * Read once when the class loads. Later changes to the property are ignored.
     */
    private static final Set<String> KEYS = Set.copyOf(Arrays.asList(System.getProperty("quatero.hgBreak", "").split(",")));

    public static boolean on(String key) {
        return KEYS.contains(key) || KEYS.contains("all");
    }
}
