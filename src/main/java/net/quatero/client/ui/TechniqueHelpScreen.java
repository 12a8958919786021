/*
 * Builds a scrollable help screen for the technique held in ClientState.technique when the screen
 * is constructed. On the first init it collects that technique's gated feature ids from
 * Gates.FEATURES and sends them in one HELP_GATES_REQ packet. gatesReply stores the server's
 * answer in static fields, and rows() reads those fields. Rows are rebuilt on every render, so
 * changes to the slot locks in ClientState or to the reply show on the next frame. Rendering
 * clamps the scroll, clips to the text column and draws rows ten pixels apart.
 */
package net.quatero.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Net;
import net.quatero.client.ClientState;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.Gates;
import net.minecraft.class_1074;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * 術式ヘルプ画面 (technique_help キー): 枠ごとのキー・技名・説明と施錠理由、
 * それに術式の等級付き機能の開閉 (開いた時にサーバーへ HELP_GATES_REQ で問い合わせる)。
 */
@Environment(EnvType.CLIENT)
public final class TechniqueHelpScreen extends class_437 {

    /** 直近の HELP_GATES の答え: 施錠された問い合わせ → 理由。載っていない問い合わせは開いている。 */
    private static Map<String, class_2561> gates = Map.of();
    /** 今回の問い合わせに答えが届いたか。届くまで機能の行は「…」。 */
    private static boolean answered;
    /** サーバーが答える問い合わせの上限。 */
    static final int MAX_QUERIES = 16;
    /**
     * Indexed by Technique.Slot ordinal, so the order must follow the Slot enum; a sixth slot
     * would make rows() throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] SLOT_KEYS = {"z", "r", "g", "v", "h"};

    /**
     * Captured once, so the title, rows and questions stay on the opening technique even if
     * ClientState.technique changes; it may be null.
     */
    private final class_2960 tech;
    /**
     * Per instance: a new screen asks again, while a resize of the same screen does not.
     */
    private boolean asked;
    private int scroll;

    public TechniqueHelpScreen() {
        // With no technique the title is the generic help key, otherwise
        // "technique.<namespace>.<path>".
        super(ClientState.technique == null ? class_2561.method_43471("screen.quatero.help")
                : class_2561.method_43471("technique." + ClientState.technique.method_12836() + "."
                        + ClientState.technique.method_12832()));
        tech = ClientState.technique;
    }

    /** サーバーの答えを受け取る (クライアントスレッド)。 */
    public static void gatesReply(Map<String, class_2561> reply) {
        // The whole map is replaced, and any reply sets answered, whichever request it belongs to.
        gates = reply;
        answered = true;
    }

    /** この術式の等級付き機能 ("id#verb")、登録順で上限まで。 */
    private List<String> features() {
        List<String> out = new ArrayList<>();
        if (tech == null) return out;
        // A resource id prints as "namespace:path", so matching keys look like "ns:name#dash".
        String prefix = tech + "#";
        for (String k : Gates.FEATURES.keySet()) {
            // Matches past the sixteenth are skipped in the map's iteration order, keeping the
            // request within what the server answers.
            if (k.startsWith(prefix) && out.size() < MAX_QUERIES) out.add(k);
        }
        return out;
    }

    @Override
    protected void method_25426() {
        // init also runs on resize; the question goes out only once per opening.
        if (asked) return;
        asked = true;
        // Cleared before asking, so locks from an earlier screen never show against this
        // technique.
        gates = Map.of();
        answered = false;
        List<String> q = features();
        // With nothing to ask, no packet is sent and the rows leave the pending state at once.
        if (q.isEmpty()) {
            answered = true;
            return;
        }
        // Payload is the count first, then each id as a string, in features() order.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(q.size());
        for (String s : q) buf.method_10814(s);
        ClientPlayNetworking.send(Net.HELP_GATES_REQ, buf);
    }

    /**
     * One wrapped line and its ARGB colour; the blank spacer carries colour 0.
     */
    private record Row(class_5481 line, int color) {}

    /** 画面の行を作る。施錠理由と機能の開閉は毎回読み直す。 */
    private List<Row> rows(int w) {
        List<Row> rows = new ArrayList<>();
        Technique t = Techniques.get(tech);
        // An unknown or absent technique gives a single "none" message and no feature rows.
        if (t == null) {
            add(rows, class_2561.method_43471("screen.quatero.help.none"), 0xFFA0A8B0, w);
            return rows;
        }
        Theme th = Theme.of(tech);
        String path = tech.method_12832();
        for (Technique.Slot s : Technique.Slot.values()) {
            int i = s.ordinal();
            String slot = s.name().toLowerCase(Locale.ROOT);
            move(rows, "[" + KeyText.longName(SLOT_KEYS[i]) + "] ", MoveNameHud.key(tech, i, false),
                    ClientState.slotLock[i], "help.quatero." + path + "." + slot, th, w);
            // The alt form gets a row only when it has help of its own or a lock of its own.
            String alt = "help.quatero." + path + "." + slot + "_alt";
            if (t.hasAlt(s) && (class_1074.method_4663(alt) || ClientState.slotLockAlt[i] != null))
                move(rows, "[" + KeyText.longName("shift") + "+" + KeyText.longName(SLOT_KEYS[i]) + "] ",
                        MoveNameHud.key(tech, i, true), ClientState.slotLockAlt[i], alt, th, w);
        }
        List<String> fs = features();
        if (!fs.isEmpty()) {
            // An empty line separates the moves from the feature list.
            rows.add(new Row(class_5481.field_26385, 0));
            add(rows, class_2561.method_43471("screen.quatero.help.features"), 0xFF000000 | th.accent(), w);
            for (String q : fs) {
                // The verb is everything after the first '#', e.g. "ns:name#dash" gives "dash",
                // shown raw when it has no translation.
                String verb = q.substring(q.indexOf('#') + 1);
                String key = "help.quatero." + path + ".feature." + verb;
                var line = class_2561.method_43470(" ").method_10852(class_1074.method_4663(key)
                        ? class_2561.method_43471(key) : class_2561.method_43470(verb)).method_27693("  ");
                class_2561 why = gates.get(q);
                // Until the answer comes every feature shows as pending.
                line.method_10852(!answered ? class_2561.method_43470("…")
                        : why != null ? why : class_2561.method_43471("screen.quatero.help.open"));
                // Grey while pending, red when a reason came back, green when open.
                add(rows, line, !answered ? 0xFFA0A8B0 : why != null ? 0xFFFF6B6B : 0xFF9BE36A, w);
            }
        }
        return rows;
    }

    /** 技1つ: 見出し (キー・技名・施錠理由) と、あれば説明文 ({K:..} はキー名に置き換える)。 */
    private void move(List<Row> rows, String keys, String nameKey, class_2561 lock, String helpKey, Theme th, int w) {
        var head = class_2561.method_43470(keys).method_10852(class_2561.method_43471(nameKey));
        if (lock != null) head.method_27693("  ").method_10852(lock);
        // The theme colour gets full alpha OR'd in, so it always draws opaque.
        add(rows, head, lock != null ? 0xFFFF6B6B : 0xFF000000 | th.text(), w);
        if (class_1074.method_4663(helpKey))
            add(rows, class_2561.method_43470("  " + KeyText.fill(class_2561.method_43471(helpKey).getString())),
                    0xFFA0A8B0, w);
    }

    private void add(List<Row> rows, class_2561 text, int color, int w) {
        // Each wrapped piece of the text becomes its own row with the same colour.
        for (class_5481 l : field_22793.method_1728(text, w)) rows.add(new Row(l, color));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float pt) {
        method_25420(ctx);
        ctx.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF);
        // The column is at most 320 wide and keeps 20 pixels of margin on narrow screens, e.g.
        // width 400 gives w = 320 at x = 40.
        int w = Math.min(320, field_22789 - 40), x = (field_22789 - w) / 2, top = 30, bottom = field_22790 - 16;
        List<Row> rows = rows(w);
        // The scroll stops once the last row reaches the bottom edge.
        int visible = (bottom - top) / 10;
        // The wheel handler does not clamp, so it happens here; e.g. height 240 gives bottom 224
        // and 19 visible rows, and fewer rows than that keep scroll at 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visible));
        // Clips the rows to the text column until the matching call after the loop.
        ctx.method_44379(x, top, x + w, bottom);
        for (int i = scroll; i < rows.size() && (i - scroll) < visible; i++) {
            ctx.method_35720(field_22793, rows.get(i).line(), x, top + (i - scroll) * 10, rows.get(i).color());
        }
        ctx.method_44380();
        // The base screen draws last, over the rows.
        super.method_25394(ctx, mouseX, mouseY, pt);
    }

    @Override
    public boolean method_25401(double mx, double my, double amount) {
        // One notch moves three rows.
        scroll -= (int) Math.signum(amount) * 3;
        // Returning true marks the wheel event as handled.
        return true;
    }

    @Override
    public boolean method_25421() { return false; }
}
