package net.quatero.survival.tool;

import java.util.Set;

/** Debug switches, read from the comma-separated {@code quatero.toolBreak} system property;
 *  "all" turns every one on. */
public final class ToolBreak {
    private ToolBreak() {}

    /**
     * This is read once at class load. Entries aren't trimmed, and a repeated entry counts once.
     */
    private static final Set<String> BREAK = Set.copyOf(java.util.Arrays.asList(
        System.getProperty("quatero.toolBreak", "").split(",")));

    public static boolean on(String tag) {
        // "all" enables every tag, including ones not listed.
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(tag));
    }

}
