package net.quatero.technique.kenjaku;

import java.util.Arrays;
import java.util.Set;

/**
 * Break switches read from -Dhakari.kjBreak=key[,key...]; "all" turns every
 * key on.
 */
public final class KenjakuBreak {
    private KenjakuBreak() {}

    /**
     * Keys are read once, when the class loads; later changes to the property are not seen.
     */
    private static final Set<String> KEYS = Set.copyOf(Arrays.asList(System.getProperty("quatero.kjBreak", "").split(",")));

    public static boolean on(String key) {
        return KEYS.contains(key) || KEYS.contains("all");
    }
}
