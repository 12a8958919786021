package net.quatero.technique.mahito;

import java.util.Arrays;
import java.util.Set;

/**
 * Test switches that disable single parts of Mahito's technique. Keys are comma-separated under
 * {@code -Dhakari.mahitoBreak=}; {@code all} turns on every one.
 */
public final class MahitoBreak {
    private MahitoBreak() {}

    /**
     * Read once at class load; a key named twice counts once.
     */
    private static final Set<String> KEYS =
            Set.copyOf(Arrays.asList(System.getProperty("quatero.mahitoBreak", "").split(",")));

    public static boolean on(String key) { return KEYS.contains(key) || KEYS.contains("all"); }
}
