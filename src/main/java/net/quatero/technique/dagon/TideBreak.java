package net.quatero.technique.dagon;

import java.util.List;
import java.util.Set;

/// Debug switches read from the `quatero.tideBreak` system property: a comma-separated list of keys, or `all`.
public final class TideBreak {
    private TideBreak() {
    }

    /**
     * Read once when the class loads, so later changes to the property have no effect. Keys are
     * matched exactly, without trimming.
     */
    private static final Set<String> BREAK = Set.copyOf(List.of(System.getProperty("quatero.tideBreak", "").split(",")));

    public static boolean on(String key) {
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(key));
    }
}
