/*
 * Reads the comma-separated quatero.curseBreak system property once, when the class loads, into a
 * set of hook names; on() is true for a listed hook or when "all" is listed.
 */
package net.quatero.survival.curse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 呪霊フックの切り替えスイッチ（既定では何もしない）。
 * -D quatero.curseBreak="a,b" のようにカンマ区切りでフック名を渡すと、該当フックが on になる。
 */
public final class CurseBreak {
    private CurseBreak() {
    }

    /** "all" で全フックが対象。 */
    private static final Set<String> BREAK = new HashSet<>(Arrays.asList(
            System.getProperty("quatero.curseBreak", "").split(",")));

    public static boolean on(String key) {
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(key));
    }
}
