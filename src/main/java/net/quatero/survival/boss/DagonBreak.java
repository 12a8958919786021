package net.quatero.survival.boss;

import java.util.Set;

/** Debug switches for Dagon, read from the system property quatero.dagonBreak as a comma-separated
 *  list of keys, or "all" to turn every switch on. */
public final class DagonBreak {
    private DagonBreak() {}

    /**
     * Read once at class load. Keys are not trimmed, and a repeated key counts once.
     */
    private static final Set<String> BREAK = Set.copyOf(java.util.Arrays.asList(
            System.getProperty("quatero.dagonBreak", "").split(",")));

    /** True when the given switch, or "all", is listed. */
    public static boolean on(String key) {
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(key));
    }
}
