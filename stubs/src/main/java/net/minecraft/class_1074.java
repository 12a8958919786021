// Stand-in for Minecraft's I18n (net.minecraft.client.resource.language.I18n), for the build and the start example: which translation keys the loaded language knows; no language file is loaded, so none.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1074 {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private class_1074() { }

    public static void put(String key, String value) { TRANSLATIONS.put(key, value); }

    public static boolean method_4663(String key) {
        return TRANSLATIONS.containsKey(key);
    }
}
