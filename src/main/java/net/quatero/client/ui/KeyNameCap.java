/*
 * Shortens translated key texts whose key has the key.quatero. prefix, so their drawn width fits
 * within MAX_PX, ending them with an ellipsis. of() builds the translatable text, limit() filters
 * by prefix and font availability, and cap() measures and trims, counting each trim in capped.
 */
package net.quatero.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5348;

/** Hakariのキー名翻訳が長すぎる場合、幅 MAX_PX に収まるよう末尾を「…」で切り詰める。 */
@Environment(EnvType.CLIENT)
public final class KeyNameCap {
    private KeyNameCap() {}
    private static final boolean BREAK = Boolean.getBoolean("quatero.ctlBreak"); // デバッグ用: 切り詰めを無効化
    public static final int MAX_PX = 180;
    public static final String PREFIX = "key.quatero.";
    public static int capped; // 切り詰めた回数

    public static class_5250 of(String translationKey) {
        return limit(translationKey, class_2561.method_43471(translationKey));
    }

    public static class_5250 limit(String translationKey, class_5250 t) {
        // Other translation keys pass through unchanged, as they do when the debug property is set
        // or no client or font exists yet.
        if (BREAK || !translationKey.startsWith(PREFIX)) return t;
        class_310 mc = class_310.method_1551();
        return mc == null || mc.field_1772 == null ? t : cap(t, mc.field_1772, MAX_PX);
    }

    /** 幅が max を超えるテキストを「…」付きで切り詰める。スタイルは元のテキストのまま。 */
    public static class_5250 cap(class_5250 t, class_327 tr, int max) {
        if (tr.method_27525(t) <= max) return t;
        // Trims to max minus the ellipsis width, so the result fits within max with the ellipsis
        // included.
        class_5348 cut = tr.method_1714(t, Math.max(0, max - tr.method_1727("…")));
        capped++;
        return class_2561.method_43470(cut.getString() + "…").method_10862(t.method_10866());
    }
}
