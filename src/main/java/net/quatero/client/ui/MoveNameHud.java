/*
 * Briefly shows the name of a used move above the right panel. The network receiver reads an
 * identifier, a slot byte and a flag, then hands them to show() on the client thread. show()
 * builds the translation key and stores the text and time only when a translation exists. render()
 * fades and slides the text over LIFE time units and claims its rectangle in HudLayout while
 * drawing.
 */
package net.quatero.client.ui;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.client.ClientState;
import net.quatero.jujutsu.Technique;
import net.minecraft.class_1074;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_634;

/** 技名HUD: 右下の技パネルの上に、使用した技の名前を一時表示する。 */
@Environment(EnvType.CLIENT)
public final class MoveNameHud {
    private MoveNameHud() {}

    private static class_2561 name;

    private static double at = -1000; // client time
    public static int received; // 受信回数
    public static String lastKey = "";

    /** サーバーからの技名通知を受け取り、クライアントスレッドで表示する。 */
    public static void initClient() {
        ClientPlayNetworking.registerGlobalReceiver(Net.MOVE_NAME,
                (class_310 client, class_634 handler, class_2540 buf, PacketSender sender) -> {
                    // Reads identifier, byte, then boolean in the handler; show() changes static
                    // HUD state, so it runs later on the client thread via execute().
                    class_2960 id = buf.method_10810();
                    byte slot = buf.readByte();
                    boolean alt = buf.readBoolean();
                    client.execute(() -> show(id, slot, alt));
                });
    }

    /** 技と枠から翻訳キーを作る。alt指定で "_alt" 版の翻訳があればそちらを使う。 */
    public static String key(class_2960 tech, int slot, boolean alt) {
        Technique.Slot[] slots = Technique.Slot.values();
        // The slot byte is clamped into the Slot enum range, so out-of-range values select the
        // first or last slot.
        String base = "move.quatero." + tech.method_12832() + "." + slots[class_3532.method_15340(slot, 0, slots.length - 1)].name().toLowerCase(Locale.ROOT);
        return alt && class_1074.method_4663(base + "_alt") ? base + "_alt" : base;
    }

    public static void show(class_2960 tech, int slot, boolean alt) {
        String key = key(tech, slot, alt);
        // received and lastKey change even when the move has no translation, so they reflect every
        // notification.
        ++received;
        lastKey = key;
        if (!class_1074.method_4663(key)) return; // 翻訳の無い技は表示しない
        name = class_2561.method_43471(key);
        at = ClientState.now();
    }

    public static void clear() {name = null;}

    static final int LIFE = 30;

    /** 技名をフェードイン・フェードアウトしながら描画し、LIFEを過ぎたら消す。 */
    public static void render(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (name == null || !Quatero.CONFIG.moveNameHud || mc.field_1724 == null
                || ClientState.cine || Ui.level() == Ui.Level.MINIMAL) return;
        double age = ClientState.time(td) - at;
        // A negative age skips drawing; past LIFE the text is dropped, so later calls exit early.
        if (age < 0 || age > LIFE) {if (age > LIFE) name = null; return;}
        // Alpha rises over the first 3 units and falls over the last 8; e.g. age 1 gives 0.333 and
        // age 26 gives 0.5, and values at or below 0.02 are not drawn.
        float a = (float) Math.min(1.0, Math.min(age / 3.0, (LIFE - age) / 8.0));
        if (a <= 0.02f) return;
        class_327 tr = mc.field_1772;
        int sw = ctx.method_51421();
        int[] rightPos = HudLayout.right(mc, sw, ctx.method_51443());
        int w = tr.method_27525(name);
        int rEdge = sw - HudLayout.M; // 技パネルの右辺に揃える
        // Right-aligned M px from the screen edge, one ROW plus 1 above the panel top returned by
        // HudLayout.right().
        int x = rEdge - w, y = rightPos[1] - HudLayout.ROW - 1;
        // The offset shrinks from 6 px at age 0 to 0 at age 3; e.g. age 1.5 gives round(3) = 3.
        int slide = Math.round((1f - Math.min(1f, (float) age / 3f)) * 6); // 表示直後は右から滑り込む
        // Alpha sits in the top byte over the theme colour's low 24 bits; the background below
        // uses at most 0x90 alpha.
        int col = (int) (a * 255) << 24 | Theme.of(ClientState.technique).text() & 0xFFFFFF;
        ctx.method_25294(x - 3 + slide, y - 2, rEdge + 1 + slide, y + HudLayout.ROW - 1, (int) (a * 0x90) << 24 | 0x101014);
        ctx.method_25294(x - 3 + slide, y - 2, x - 2 + slide, y + HudLayout.ROW - 1, (int) (a * 255) << 24 | Theme.of(ClientState.technique).accent() & 0xFFFFFF);
        ctx.method_27535(tr, name, x + slide, y, col);
        // Claimed as non-steady and without the slide offset, so steadyCoverage() ignores it and
        // the rectangle stays fixed while the text slides.
        HudLayout.claim("right.move_name", x - 3, y - 2, rEdge + 1, y + HudLayout.ROW - 1, false);
    }
}
