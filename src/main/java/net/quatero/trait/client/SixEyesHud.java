/*
 * Keeps the latest six-eyes reading in static fields and paints it as a three-row panel to the
 * right of and below screen centre. read decodes a packet and applies it through execute, clear
 * resets it, and hud draws it each frame. A present reading is drawn fully opaque; after an absent
 * packet the panel fades over KEEP_SECONDS counted from the last seenAt.
 */
package net.quatero.trait.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * 六眼の読取HUD。サーバのread指示(READ)で届いた対象の名前・術式・呪力・体力を
 * 画面中央の右下に描き、読み取りが途切れたらフェードアウトさせる。
 */
@Environment(EnvType.CLIENT)
public final class SixEyesHud {

    private SixEyesHud() {
    }

    /** 画面中央からの表示オフセット。 */
    private static final int PAD_X = 12;
    private static final int PAD_Y = 10;
    /** 読み取りが途切れてから消えるまでのフェード時間(秒)。 */
    private static final double KEEP_SECONDS = 10.0;

    /**
     * False after an absent packet or clear; the other fields keep the last reading, so the fade
     * still shows it.
     */
    static boolean present;
    static int id = -1;
    static class_2561 name = class_2561.method_43473();
    static class_2561 tech = class_2561.method_43473();
    static float ce;
    /**
     * Stays -1 until a reading arrives; any negative value makes hud print the no_ce line instead
     * of ce/max.
     */
    static float max = -1f;
    static float hp;
    static float mhp;
    /**
     * Stamped with ClientState.now() on each present reading; -100 puts age at least 100 seconds
     * past a non-negative clock, beyond the 30-second cutoff in hud.
     */
    static double seenAt = -100;

    /** 描画回数と直近に描いた行。 */
    public static int frames;
    public static String lastLines = "";

    static void read(class_2540 buf) {
        // Every field is read into locals before the deferred task, which then touches only those
        // copies and never the buffer.
        boolean present_ = buf.readBoolean();
        if (!present_) {
            class_310.method_1551().execute(() -> present = false);
            return;
        }
        int traitId = buf.method_10816();
        class_2561 nameText = buf.method_10808();
        class_2561 techText = buf.method_10808();
        float ceValue = buf.readFloat();
        float maxValue = buf.readFloat();
        float hpValue = buf.readFloat();
        float mhpValue = buf.readFloat();
        class_310.method_1551().execute(() -> {
            present = true;
            id = traitId;
            name = nameText;
            tech = techText;
            ce = ceValue;
            max = maxValue;
            hp = hpValue;
            mhp = mhpValue;
            seenAt = ClientState.now();
        });
    }

    static void clear() {
        present = false;
        id = -1;
        seenAt = -100;
    }

    static void hud(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842 || ClientState.cine || mc.field_1755 != null) {
            return;
        }
        double age = ClientState.time(td) - seenAt;
        // Example: absent with age 4 gives 1 - 4/10 = 0.6, so text alpha is 153 and background
        // alpha is 67; from age 9.8 the value is at most 0.02 and nothing is drawn.
        float twilight = present ? 1f
                : (float) class_3532.method_15350(1.0 - age / KEEP_SECONDS, 0.0, 1.0);
        if (age > 30.0 && !present) {
            return;
        }
        if (twilight <= 0.02f) {
            return;
        }
        class_327 tr = mc.field_1772;
        int sw = ctx.method_51421();
        int sh = ctx.method_51443();
        int x = sw / 2 + PAD_X;
        int y = sh / 2 + PAD_Y;

        class_2561 header = class_2561.method_43473().method_27661().method_10852(name)
                .method_10852(class_2561.method_43470("  "))
                .method_10852(tech.method_27661().method_27694(s -> s.method_36139(0x9FD8FF)));
        class_2561 ceLine = max < 0
                ? class_2561.method_43471("hud.quatero.trait.read.no_ce")
                : class_2561.method_43469("hud.quatero.trait.read.ce", Math.round(ce), Math.round(max));
        // Locale.ROOT keeps hp formatted like 12.5 with a dot, whatever the default locale.
        class_2561 hpLine = class_2561.method_43469("hud.quatero.trait.read.hp",
                String.format(java.util.Locale.ROOT, "%.1f", hp), Math.round(mhp));

        // The panel width follows the widest of the three lines; rows sit 10 px apart and the box
        // spans y-2 to y+30.
        int w = Math.max(tr.method_27525(header), Math.max(tr.method_27525(ceLine), tr.method_27525(hpLine)));
        ctx.method_25294(x - 3, y - 2, x + w + 3, y + 30, ((int) (112 * twilight) << 24) | 0x0A0E16);
        ctx.method_25294(x - 3, y - 2, x - 2, y + 30, ((int) (192 * twilight) << 24) | 0x8FD0FF);
        int alpha = Math.max(4, (int) (255 * twilight)) << 24;
        ctx.method_27535(tr, header, x, y, alpha | 0xF0F6FF);
        ctx.method_27535(tr, ceLine, x, y + 10, alpha | 0xBFE6FF);
        ctx.method_27535(tr, hpLine, x, y + 20, alpha | 0xFFD0D6);
        frames++;
        // frames and lastLines record each drawn panel, with the lines joined by " / ".
        lastLines = header.getString() + " / " + ceLine.getString() + " / " + hpLine.getString();
    }
}
