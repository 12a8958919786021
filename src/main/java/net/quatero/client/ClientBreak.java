package net.quatero.client;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Client-side break switches, read from the comma-separated {@code quatero.clientBreak} system property;
 *  the key {@code all} turns every switch on. */
@Environment(EnvType.CLIENT)
public final class ClientBreak {
    private ClientBreak() {}

    /**
     * The property is read once at class load and entries are not trimmed; a value like
     * "x,x" holds x once.
     */
    private static final Set<String> BREAK =
            Set.copyOf(java.util.Arrays.asList(System.getProperty("quatero.clientBreak", "").split(",")));

    public static boolean on(String key) {
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(key));
    }
}
