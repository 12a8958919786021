/*
 * Expands {K:name} and {k:name} placeholders into the player's current key names. fill() scans the
 * string, binding() maps each name to a binding, and longName() or shortName() turn it into text.
 * When no binding is found, fixed defaults are used; filled counts strings that contained a
 * placeholder prefix.
 */
package net.quatero.client.ui;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.quatero.client.QuateroClient;
import net.quatero.combat.client.CombatClient;
import net.quatero.combat.client.FightModeClient;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3675;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** 文字列中の {@code {K:name}} / {@code {k:name}} を現在のキー割り当て名で置き換える。 */
@Environment(EnvType.CLIENT)
public final class KeyText {
    private KeyText() {}
    public static int filled;

    /** {K:name} は長い名前、{k:name} は短いラベルに置き換える。閉じ括弧の無い残りはそのまま。 */
    public static String fill(String s) {
        // Returns the input unchanged, and uncounted, when no placeholder prefix appears.
        if (s == null || s.indexOf('{') < 0) return s;
        int i1 = s.indexOf("{K:"), i2 = s.indexOf("{k:");
        if (i1 < 0 && i2 < 0) return s;
        StringBuilder out = new StringBuilder(s.length() + 8);
        int at = 0;
        while (at < s.length()) {
            int open = s.indexOf('{', at);
            // A brace not followed by K or k, a colon and at least one more character is copied
            // with the text before it, and scanning resumes after it. With no brace left, the rest
            // is copied and the loop ends.
            if (open < 0 || open + 3 >= s.length() || (s.charAt(open + 1) != 'K' && s.charAt(open + 1) != 'k')
                    || s.charAt(open + 2) != ':') { out.append(s, at, open < 0 ? s.length() : open + 1); if (open < 0) break; at = open + 1; continue; }
            int close = s.indexOf('}', open);
            // Unclosed placeholder: everything from the current position is copied verbatim.
            if (close < 0) { out.append(s, at, s.length()); break; }
            out.append(s, at, open);
            // The name is matched case-sensitively; e.g. "{k:foo}" has no binding and becomes
            // "FOO".
            String name = s.substring(open + 3, close);
            out.append(s.charAt(open + 1) == 'K' ? longName(name) : shortName(name));
            at = close + 1;
        }
        filled++;
        return out.toString();
    }

    @Nullable
    static class_304 binding(String name) {
        class_310 mc = class_310.method_1551();
        class_315 o = mc == null ? null : mc.field_1690;
        // Names for the vanilla options give null when there is no client; other names read static
        // fields of the client classes, and unknown names give null.
        return switch (name) {
            case "z" -> QuateroClient.DOMAIN;
            case "r" -> QuateroClient.BALL;
            case "g" -> QuateroClient.SHUTTER;
            case "v" -> QuateroClient.PSEUDO;
            case "h" -> QuateroClient.RULES;
            case "shift" -> o == null ? null : o.field_1832;
            case "use" -> o == null ? null : o.field_1904;
            case "attack" -> o == null ? null : o.field_1886;
            case "dodge" -> CombatClient.DODGE;
            case "fight" -> FightModeClient.TOGGLE;
            case "rct" -> QuateroClient.RCT_KEY;
            case "ward" -> QuateroClient.WARD_KEY;
            case "tool" -> QuateroClient.TOOL_KEY;
            case "help" -> QuateroClient.HELP;
            default -> null;
        };
    }

    private static String fallback(String name) {
        // Used whenever binding() returns null; unknown names are shown upper-cased.
        return switch (name) { case "shift" -> "Shift"; case "use" -> "右クリック"; case "attack" -> "左クリック"; case "dodge" -> "Alt"; case "fight" -> "B"; case "rct" -> "N"; case "ward" -> "K"; case "tool" -> "J"; case "help" -> "I"; default -> name.toUpperCase(Locale.ROOT); };
    }

    /** HUD用の短いラベル ({@link KeyLabels})。割り当てが見つからなければ既定表記。 */
    public static String shortName(String name) {
        class_304 k = binding(name);
        return k == null ? fallback(name) : KeyLabels.shortName(k);
    }

    /** 読みやすい完全なキー名。マウスボタンと未割り当ては翻訳キーを使う。 */
    public static String longName(String name) {
        class_304 k = binding(name);
        if (k == null) return fallback(name);
        // Unbound and mouse-button names come from translation keys so they follow the game
        // language; buttons after the third use the numbered form with the code plus one.
        if (k.method_1415()) return class_2561.method_43471("key.quatero.label.unbound").getString();
        var b = KeyBindingHelper.getBoundKeyOf(k);
        int c = b.method_1444();
        if (b.method_1442() == class_3675.class_307.field_1672)
            return c == 0 ? class_2561.method_43471("key.quatero.label.mouse_left").getString()
                : c == 1 ? class_2561.method_43471("key.quatero.label.mouse_right").getString()
                : c == 2 ? class_2561.method_43471("key.quatero.label.mouse_middle").getString()
                : class_2561.method_43469("key.quatero.label.mouse", c + 1).getString();
        return switch (c) {
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "Shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "Ctrl";
            case GLFW.GLFW_KEY_LEFT_ALT -> "Alt";
            // One-character names are upper-cased, so "z" shows as "Z"; longer names stay as
            // given.
            default -> { String n = k.method_16007().getString(); yield n.length() == 1 ? n.toUpperCase(Locale.ROOT) : n; }
        };
    }
}
