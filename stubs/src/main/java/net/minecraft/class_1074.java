// Stand-in for Minecraft's I18n (net.minecraft.client.resource.language.I18n), for the build and the start example: which translation keys the loaded language (the en_us files on the class path) knows.
package net.minecraft;

public class class_1074 {
    private class_1074() { }

    public static boolean method_4663(String key) {
        return class_5250.Lang.get(key) != null;
    }
}
