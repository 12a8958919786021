package net.quatero.combat;

import java.util.Arrays;
import java.util.Set;

/**
 * Switches read from the comma-separated system property {@code quatero.fbBreak};
 * {@code all} turns every key on.
 */
public final class FbBreak {
    private FbBreak() {}

    /**
     * This is parsed once at class load. Keys are not trimmed, and a repeated key counts once.
     */
    private static final Set<String> BREAK =
            Set.copyOf(Arrays.asList(System.getProperty("quatero.fbBreak", "").split(",")));

    /** Whether the named key is switched on ({@code all} switches on every key). */
    public static boolean on(String key) {
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(key));
    }
}
