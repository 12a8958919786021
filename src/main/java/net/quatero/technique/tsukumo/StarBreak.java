package net.quatero.technique.tsukumo;

import java.util.Set;

/** Switches read from the {@code quatero.starBreak} system property: comma-separated keys, or {@code all}. */
public final class StarBreak {
    private StarBreak() { }
    /**
     * Read once at class load. Keys are not trimmed, so "a, b" holds " b". A repeated key counts
     * once.
     */
    private static final Set<String> BREAK = Set.copyOf(java.util.Arrays.asList(
            System.getProperty("quatero.starBreak", "").split(",")));

    /** True if the part named {@code what} is switched off. */
    public static boolean on(String what) {
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(what));
    }
}
