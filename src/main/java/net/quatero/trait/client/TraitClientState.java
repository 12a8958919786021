/*
 * Mirrors the server's trait sync: read decodes a STATE payload and, in a deferred task, replaces
 * HELD and the Traits client fields, while clear resets them. drawTerminal renders HELD as a
 * right-aligned row and stores a pending tooltip in tip. flushTip draws that tooltip and discards
 * it, so it belongs after drawTerminal in the same frame.
 */
package net.quatero.trait.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;

/** サーバから届く特性の保持状態の同期を受ける。 */
@Environment(EnvType.CLIENT)
public final class TraitClientState {

    private TraitClientState() {
    }

    /** 直近の同期結果（traitId → 有効か）。 */
    public static final java.util.Map<String, Boolean> HELD = new java.util.LinkedHashMap<>();

    static void read(class_2540 buf) {
        java.util.Map<String, Boolean> map = new java.util.LinkedHashMap<>();
        // At most 16 entries are decoded even if the sent count is larger. Each id is read with a
        // 64-character limit, and a repeated id keeps its first position but takes the later flag.
        int n = Math.min(16, buf.method_10816());
        for (int i = 0; i < n; i++) {
            map.put(buf.method_10800(64), buf.readBoolean());
        }
        float sparkMul = buf.readFloat();
        // The trailing fields are optional: a payload ending after sparkMul gives costMul 1 and
        // sixOther false.
        float costMul = buf.isReadable() ? buf.readFloat() : 1f; // 省略時は1
        boolean sixOther = buf.isReadable() && buf.readBoolean();
        class_310.method_1551().execute(() -> {
            HELD.clear();
            HELD.putAll(map);
            net.quatero.trait.Traits.CLIENT_ACTIVE.clear();
            for (var e : map.entrySet()) {
                if (e.getValue()) {
                    net.quatero.trait.Traits.CLIENT_ACTIVE.add(e.getKey());
                }
            }
            net.quatero.trait.Traits.clientSparkMul = sparkMul;
            net.quatero.trait.Traits.clientCostMul = costMul;
            net.quatero.trait.Traits.clientSixOther = sixOther;
            // clientSelf is only updated while a player exists; TraitClientModule.tick compares it
            // with the current player.
            if (class_310.method_1551().field_1724 != null) {
                net.quatero.trait.Traits.clientSelf = class_310.method_1551().field_1724.method_5667();
            }
        });
    }

    public static boolean has(String id) {
        return HELD.containsKey(id);
    }

    static void clear() {
        HELD.clear();
        net.quatero.trait.Traits.CLIENT_ACTIVE.clear();
        net.quatero.trait.Traits.clientSelf = null;
        net.quatero.trait.Traits.clientCostMul = 1f;
        net.quatero.trait.Traits.clientSixOther = false;
    }

    // ---- ターミナルの特性行の描画 -----------------------

    /** クライアントの経過秒。 */
    static double now() {
        return net.quatero.client.ClientState.now();
    }

    private static int tipX = -1;
    private static int tipY = -1;

    private static java.util.List<class_2561> tip;

    public static boolean forceTip;

    /** 保持している特性を右詰めで一行に描き、ホバー中（またはforceTip時）に出すツールチップを積む。 */
    public static void drawTerminal(class_332 ctx,
                                    class_327 tr,
                                    int x0, int y, int x1, int mx, int my) {
        java.util.List<class_2561> parts = new java.util.ArrayList<>();
        java.util.List<class_2561> kard = new java.util.ArrayList<>();
        for (Map.Entry<String, Boolean> e : HELD.entrySet()) {
            // Ids this client does not know are skipped, so parts and kard always stay the same
            // length.
            net.quatero.trait.Trait t = net.quatero.trait.Trait.byId(e.getKey());
            if (t == null) {
                continue;
            }
            parts.add(class_2561.method_43471(t.key()));
            // Each tooltip line is the trait name tinted 0xE6CCFF when active or 0x8A8A96 when
            // inactive, followed by the description chosen by active state and clientSixOther.
            kard.add(class_2561.method_43471(t.key())
                    .method_27694(s -> s.method_36139(e.getValue() ? 0xE6CCFF : 0x8A8A96))
                    .method_10852(class_2561.method_43470("："))
                    .method_10852(class_2561.method_43471(
                                    net.quatero.trait.Traits.textKey(t, e.getValue(),
                                            net.quatero.trait.Traits.clientSixOther))
                            .method_27694(s -> s.method_36139(0xD8D8E0))));
        }
        // ラベルと保持一覧を右端に右詰めで並べる。左端x0を越える場合はx0から並べる
        class_2561 h = class_2561.method_43471("screen.quatero.terminal.traits");
        class_2561 b;
        if (parts.isEmpty()) {
            b = class_2561.method_43471("screen.quatero.terminal.traits.none");
        } else {
            class_5250 joined = class_2561.method_43473().method_27661();
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) {
                    joined.method_10852(class_2561.method_43470("・"));
                }
                joined.method_10852(parts.get(i));
            }
            b = joined;
        }
        int bw = tr.method_27525(b);
        int hw = tr.method_27525(h);
        int gap = 4;
        // Example: x1 300, bw 80 and hw 40 give bx 220 and lx 176; with x0 200 the label moves to
        // 200 and the body starts at 244, running past x1 to 324.
        int bx = x1 - bw;
        int lx = bx - gap - hw;
        if (lx < x0) {
            lx = x0;
            bx = lx + hw + gap;
        }
        ctx.method_27535(tr, h, lx, y + 2, 0xFF8A93A8);
        ctx.method_27535(tr, b, bx, y + 2, parts.isEmpty() ? 0xFF5A6278 : 0xFFE6CCFF);
        terminalRows++;
        lastTerminal = h.getString() + " " + b.getString();

        // The hover area runs from the label start to x1, and 12 px down from y.
        boolean hov = mx >= lx && mx < x1 && my >= y && my < y + 12;
        tip = !kard.isEmpty() && (hov || forceTip) ? kard : null;
        // With no known traits, the tooltip becomes the howto hint instead.
        if (parts.isEmpty() && (hov || forceTip)) {
            tip = java.util.List.of(class_2561.method_43471("screen.quatero.terminal.traits.howto"));
        }
        // The anchor is fixed only when the tooltip is forced without hover; -1 makes flushTip
        // follow the mouse.
        tipX = (forceTip && !hov) ? lx - 12 : -1;
        tipY = (forceTip && !hov) ? (y + 30) : -1;
    }

    /** drawTerminalで積んだツールチップを出す。 */
    public static void flushTip(class_332 ctx,
                                class_327 tr, int mx, int my) {
        if (tip != null) {
            ctx.method_51434(tr, tip, tipX >= 0 ? tipX : mx, tipY >= 0 ? tipY : my);
        }
        // Cleared after drawing, so a tooltip shows only in frames where drawTerminal set it.
        tip = null;
    }

    public static int terminalRows;
    public static String lastTerminal = "";
}
