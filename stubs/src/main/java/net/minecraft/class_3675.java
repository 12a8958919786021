// Stand-in for Minecraft's InputUtil (net.minecraft.client.util.InputUtil), for the build and the start example: keys as (type, code) and which keyboard keys are held down now, as the host reports them.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();
    public static final class_3675.class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private class_3675() { }

    /** Whether the host reports the keyboard key (a GLFW key code) as held. */
    public static boolean isKeyPressed(int keyCode) { return HELD.contains(keyCode); }

    public static void setKeyPressed(int keyCode, boolean pressed) {
        if (pressed) HELD.add(keyCode);
        else HELD.remove(keyCode);
    }

    /** A key: its input type and its code within that type. */
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public class_3675.class_307 method_1442() { return type; }

        public int method_1444() { return code; }

        @Override
        public String toString() { return type.name().toLowerCase() + "." + code; }
    }

    /** Input types; field_1668 is the keyboard (GLFW key codes), field_1672 the mouse buttons. */
    public enum class_307 {
        field_1668, field_1672;

        private final Map<Integer, class_306> keys = new HashMap<>();

        public synchronized class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, c -> new class_306(this, c));
        }
    }
}
