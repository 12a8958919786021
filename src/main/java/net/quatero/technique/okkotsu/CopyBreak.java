package net.quatero.technique.okkotsu;

import java.util.Arrays;
import java.util.Set;

/**
 * Switches read from the {@code quatero.copyBreak} system property: a comma-separated
 * list of hook names, or {@code all}.
 */
public final class CopyBreak {
    private CopyBreak(){}

    /**
     * Read once when the class loads, so later changes to the property have no effect.
     */
    private static final Set<String> BREAK =
        Set.copyOf(Arrays.asList(System.getProperty("quatero.copyBreak", "").split(",")));

    public static boolean on(String hook){
        // "all" turns on every hook; otherwise a hook must be named exactly.
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(hook));
    }
}
