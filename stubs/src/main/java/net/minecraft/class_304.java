// Stand-in for Minecraft's KeyBinding (net.minecraft.client.option.KeyBinding), for the build and the start example: a named binding to a key in a category; the host presses and releases it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    /** Every binding by translation key, for lookup. */
    private static final Map<String, class_304> field_1657 = new HashMap<>();
    private final String translationKey;
    private final String category;
    public class_3675.class_306 field_1655;
    private boolean pressed;
    private int field_1661; // timesPressed

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.field_1655 = type.method_1447(code);
        field_1657.put(translationKey, this);
    }

    /** The binding with that translation key, or null. */
    public static class_304 byTranslationKey(String translationKey) {
        return field_1657.get(translationKey);
    }

    public static Map<String, class_304> all() { return field_1657; }

    /** One press of the key: counts for wasPressed and holds until release. */
    public void press() {
        field_1661++;
        pressed = true;
    }

    /** The input reports the key down or up: every binding to it is held or let go. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 b : field_1657.values()) if (b.field_1655.equals(key)) b.method_23481(pressed);
    }

    /** The input reports a press of the key: every binding to it counts one for wasPressed. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 b : field_1657.values()) if (b.field_1655.equals(key)) b.field_1661++;
    }

    public void release() { pressed = false; }

    /** unpressAll, as opening a screen calls it: every binding let go and its pending presses dropped. */
    public static void unpressAll() {
        for (class_304 b : field_1657.values()) { b.field_1661 = 0; b.pressed = false; }
    }

    public boolean method_1436() {
        if (field_1661 == 0) return false;
        field_1661--;
        return true;
    }

    public boolean method_1434() { return pressed; }

    public void method_23481(boolean pressed) { this.pressed = pressed; }

    public boolean method_1415() { return field_1655.equals(class_3675.field_16237); }

    public boolean method_1417(int keyCode, int scanCode) {
        return field_1655.method_1442() == class_3675.class_307.field_1668 && field_1655.method_1444() == keyCode;
    }

    public String method_1431() { return translationKey; }

    public String getCategory() { return category; }

    /** The bound key's name: the character for letter and digit keys, else a key translation. */
    public class_2561 method_16007() {
        int code = field_1655.method_1444();
        if (field_1655.method_1442() == class_3675.class_307.field_1668 && (code >= 48 && code <= 57 || code >= 65 && code <= 90)) {
            return class_2561.method_43470(String.valueOf((char) code));
        }
        return class_2561.method_43471("key." + field_1655);
    }

    @Override
    public String toString() { return translationKey + "=" + field_1655 + (pressed ? " (held)" : ""); }
}
