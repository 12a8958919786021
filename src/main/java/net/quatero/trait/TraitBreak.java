package net.quatero.trait;

/**
 * {@code -Dhakari.traitBreak=<keys>} switches on the named break keys (comma-separated, or {@code all}).
 */
public final class TraitBreak {
    private TraitBreak() {}

    /**
     * Keys are not trimmed, so "a, b" holds " b". A repeated key counts once.
     */
    private static final java.util.Set<String> BREAK = java.util.Set.copyOf(java.util.Arrays.asList(
            System.getProperty("quatero.traitBreak", "").split(",")));

    /** True iff {@code key}, or {@code all}, is in the break set. */
    public static boolean on(String key) {
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(key));
    }
}
