/*
 * Turns a key binding into a very short HUD label. Unbound gives a dash, and mouse buttons become
 * M plus the button number counted from 1. Keyboard keys map to symbols, N or F numbers, or the
 * first two characters of the key's display name.
 */
package net.quatero.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/** HUD用の短いキーラベル: "Z", "F4", "N3", "M4", "⇧"。未割り当ては "–"。 */
@Environment(EnvType.CLIENT)
public final class KeyLabels {
    private KeyLabels() {}

    public static String shortName(class_304 k) {
        if (k == null || k.method_1415()) return "–";
        var b = KeyBindingHelper.getBoundKeyOf(k);
        int code = b.method_1444();
        // Button codes start at 0, so code 0 shows as M1.
        if (b.method_1442() == class_3675.class_307.field_1672) return "M" + (code + 1);
        // Keypad / symbol keys: raw key names are too wide for HUD labels
        return switch (code) {
            case GLFW.GLFW_KEY_ENTER -> "↵";
            case GLFW.GLFW_KEY_KP_ENTER -> "↵";
            case GLFW.GLFW_KEY_SPACE -> "␣";
            case GLFW.GLFW_KEY_TAB -> "⇥";
            case GLFW.GLFW_KEY_BACKSPACE -> "⌫";
            case GLFW.GLFW_KEY_CAPS_LOCK -> "⇪";
            case GLFW.GLFW_KEY_LEFT -> "←";
            case GLFW.GLFW_KEY_RIGHT -> "→";
            case GLFW.GLFW_KEY_UP -> "↑";
            case GLFW.GLFW_KEY_DOWN -> "↓";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "⇧";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "Ct";
            case GLFW.GLFW_KEY_LEFT_ALT -> "Al";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "R⇧";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "RCt";
            case GLFW.GLFW_KEY_RIGHT_ALT -> "RAl";
            default -> {
                // Keypad digits and function keys are contiguous GLFW code ranges, so the offset
                // from KP_0 or F1 gives the number; e.g. F12 yields "F12" and keypad 3 yields
                // "N3".
                if (code >= GLFW.GLFW_KEY_KP_0 && code <= GLFW.GLFW_KEY_KP_9) yield "N" + (code - GLFW.GLFW_KEY_KP_0);
                if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) yield "F" + (code - GLFW.GLFW_KEY_F1 + 1);
                String raw = k.method_16007().getString();
                yield raw.length() > 2 ? raw.substring(0, 2) : raw; // other keys: first two characters
            }
        };
    }
}
