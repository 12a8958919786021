/*
 * Keeps a map of ability cards keyed by kind and draws them as a stack of small panels on the left
 * side of the HUD. Cards come from two sources: CARD packets, which `init` must register before
 * any arrive, and a table of status effects checked against the local player on every frame. `hud`
 * syncs the effect cards, prunes expired ones and draws the rest from the bottom up. Each card
 * shows an icon, a label, the seconds left and a shrinking bar. The map is cleared on disconnect,
 * and `drawn`/`lastCount` report how many cards were drawn.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.survival.boss.BossCards;
import net.quatero.survival.curse.tech.AskBinding;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * ボス能力のカードHUD。サーバーからCARDで届くカード(回数・状態・カウントダウン)と、
 * ステータス効果由来のカードを画面左側に下から積み、アイコン＋名前＋残り秒数と残り時間バーを描く。
 */
@Environment(EnvType.CLIENT)
public final class BossCardHud {
    private BossCardHud() {
    }

    /**
     * `start` is the tick the card counts from, `ticks` is its full length, and `count` is 0 when
     * the card has no count to show.
     */
    @Environment(EnvType.CLIENT)
    private record Card(String kind, double start, int ticks, int icon, int argb, int count) {
        Card(String k, double s, int t, int i, int a) {
            this(k, s, t, i, a, 0);
        }
    }

    /**
     * Putting an existing kind again keeps its original slot, so the stacking order follows the
     * order in which kinds first arrived.
     */
    private static final Map<String, Card> CARDS = new LinkedHashMap<>();

    // drawn=描いたカードの累計、lastCount=今フレームに描いた枚数。
    public static int drawn;
    public static int lastCount;

    /**
     * An expired card still counts until the next `hud` pass prunes it.
     */
    public static boolean has(String kind) {
        return CARDS.containsKey(kind);
    }

    public static int count(String kind) {
        Card c = CARDS.get(kind);
        // Returns -1 when the card is absent and 0 when it carries no count.
        return c == null ? -1 : c.count;
    }

    public static double secondsLeft(String kind) {
        Card c = CARDS.get(kind);
        // For example, with `ticks` 100 and 40 ticks elapsed, (100 - 40) / 20 gives 3.0 seconds;
        // the result never drops below 0, and -1 means the card is absent.
        return c == null ? -1 : Math.max(0, c.ticks - (ClientState.now() - c.start)) / 20.0;
    }

    public static void init() {
        // Payload order: kind string, varint remaining ticks, signed byte icon, int colour, then
        // an optional varint count and an optional varint full length.
        ClientPlayNetworking.registerGlobalReceiver(BossCards.CARD, (client, handler, buf, sender) -> {
            String kind = buf.method_19772();
            int total = buf.method_10816();
            int icon = buf.readByte();
            int argb = buf.readInt();
            int count = buf.isReadable() ? buf.method_10816() : 0;
            int full = buf.isReadable() ? buf.method_10816() : 0;
            // The map is changed on the client thread, the same thread on which `hud` reads it.
            client.execute(() -> {
                if (total <= 0) CARDS.remove(kind);
                else {
                    // 残りtickと全体長から過去の開始点を逆算し、バーが残りの割合を示すようにする。
                    int tot = Math.max(total, full);
                    // With 60 ticks left of a full length of 200, `tot` is 200 and the start is
                    // placed 140 ticks in the past, so the bar begins at 30%. When no full length
                    // is sent, the card starts now at full length.
                    CARDS.put(kind, new Card(kind, ClientState.ticks - (tot - total), tot, icon, argb, count));
                }
            });
        });
        // ワールド退出でカードをクリア。
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            CARDS.clear();
        });
    }

    // ステータス効果を介した能力：効果が乗っている間だけカードを出し、切れたら外す。
    private static final Map<class_1291, Object[]> EFFECT_CARDS = Map.of(AskBinding.SLIT_MOUTH,
            new Object[]{"kuchi_slit", 3, 0xFFD8454F});
    /**
     * Remembers the longest duration seen per effect card, so the bar measures against the initial
     * duration. Its entries also mark which cards this code added, so it only removes cards it put
     * there.
     */
    private static final Map<String, Integer> EFFECT_TOTAL = new HashMap<>();

    /**
     * A 300-tick effect whose duration has fallen to 120 gives a total of 300 and a start 180
     * ticks ago.
     */
    private static void effectCards(class_1657 player, double now) {
        for (var en : EFFECT_CARDS.entrySet()) {
            String kind = (String) en.getValue()[0];
            class_1293 inst = player.method_6112(en.getKey());
            if (inst != null && inst.method_5584() > 0) {
                int dur = inst.method_5584();
                int tot = Math.max(dur, EFFECT_TOTAL.getOrDefault(kind, 0));
                EFFECT_TOTAL.put(kind, tot);
                CARDS.put(kind, new Card(kind, now - (tot - dur), tot, (int) en.getValue()[1], (int) en.getValue()[2]));
            } else if (EFFECT_TOTAL.remove(kind) != null) CARDS.remove(kind);
        }
    }

    static void hud(class_332 ctx, float td) {
        final class_310 mc = class_310.method_1551();
        // The counter is reset before the early returns, so it reads 0 whenever nothing is drawn.
        lastCount = 0;
        // Nothing is drawn without a player or when the option flag `field_1842` is set.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        double now = ClientState.time(td);
        effectCards(mc.field_1724, now);
        if (CARDS.isEmpty()) return;
        // Cards are kept for 6 ticks past their end, which is exactly the length of the fade-out.
        CARDS.values().removeIf(c -> now > c.start + c.ticks + 6);
        if (CARDS.isEmpty()) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        // The stack starts just above whichever is higher, the chat area or the left HUD boundary.
        int bottomY = Math.min(ChatLayout.leftTopNow(sh) - 2, HudLayout.leftBottom(sh));
        int width = HudLayout.leftWidth(mc, sw);
        class_327 font = mc.field_1772;
        var list = new ArrayList<>(CARDS.values());
        // The list is walked backwards, so the newest map entry sits at the bottom and each
        // earlier one goes above it.
        for (int i = list.size() - 1; i >= 0; i--) {
            var c = list.get(i);
            double age = now - c.start;
            float left = (float) Math.max(0, c.ticks - age);
            // Alpha eases in over the first 4 ticks and falls linearly over the 6 ticks after the
            // end. For example, 3 ticks past the end gives half opacity.
            float a = (float) (Easing.outCubic(Easing.prog(age, 0, 4)) *
                    (1 - Easing.prog(age, c.ticks, c.ticks + 6)));
            if (a <= 0.02f) continue;
            // 名前は翻訳キー hud.quatero.card.<kind>、回数があれば引数として渡す。
            var label = c.count() > 0
                    ? class_2561.method_43469("hud.quatero.card." + c.kind(), c.count())
                    : class_2561.method_43471("hud.quatero.card." + c.kind());
            var value = class_2561.method_43470(String.format(Locale.ROOT, "%.1f", left / 20f));
            int vw = PixelText.width(font, value, 1);
            // The width covers a 14 px icon column, the label, a 5 px gap, the value and 3 px of
            // padding, capped at the left HUD width.
            int w = Math.min(width, 14 + PixelText.width(font, label, 1) + 5 + vw + 3);
            int h = 13, x = 4, y = bottomY - h;
            PixelUi.panel(ctx, x, y, x + w, y + h, PixelUi.withAlpha(0xC8101014, a));
            ctx.method_25294(x + 1, y + 1, x + 2, y + h - 1, PixelUi.withAlpha(c.argb(), a));
            icon(ctx, c.icon(), x + 3, y + 2, PixelUi.withAlpha(c.argb(), a), a);
            PixelText.draw(ctx, font, label, x + 14, y + 2, 1, PixelText.alpha(0xFFF2EAD8, a), 0);
            PixelText.draw(ctx, font, value, x + w - 3 - vw, y + 2, 1, PixelText.alpha(PixelUi.lighten(c.argb(), 0.35f), a), 0);
            HudLayout.claim("cards", x, y, x + w, y + h, true);
            // For example, with `w` 80 and 30 of 60 ticks left, the bar is round(76 × 0.5) = 38 px
            // wide.
            ctx.method_25294(x + 2, y + h - 2, x + 2 + Math.round((w - 4) * class_3532.method_15363(left / Math.max(1, c.ticks()), 0f, 1f)), y + h - 1, PixelUi.withAlpha(c.argb(), a));
            // The next card goes 2 px above this one, and the final value is what gets reserved
            // for chat.
            bottomY = y - 2;
            drawn++;
            lastCount++;
        }
        // 描いた最上段より上をチャット用に確保する。
        if (lastCount > 0) ChatLayout.reserveLeft(bottomY - 2);
    }

    // 8x8のドット絵アイコン：o=縁 b=暗部 r=赤 w=明部、それ以外(x, g)はカードの色。'.'は透明。
    private static final String[][] ICONS = {
            {"........", "...oo...", "..oxxo..", ".oxxxxo.", ".oxxxxo.", "..oxxo..", "...oo...", "........"},
            {"........", "..oooo..", ".owggwo.", "owgbbgwo", "owgbbgwo", ".owggwo.", "..oooo..", "........"},
            {"o......o", ".o....o.", "..o..o..", "...oo...", "...oo...", "..o..o..", ".o....o.", "o......o"},
            {"........", "........", "oooooooo", "orrrrrro", "oxxxxxxo", "oooooooo", "........", "........"},
            {"...oo...", "..oxxo..", ".oxxxxo.", "oxxggxxo", "oxxggxxo", ".oxxxxo.", "..oxxo..", "...oo..."},
            {"..oooo..", ".oxbxbo.", "obo..xbo", "ox....xo", "ob....bo", "oxb..bxo", ".obxbxo.", "..oxwo.."},
            {"...x....", "..xox...", "...x..x.", "x..o.xo.", "ox.o.o..", ".oxoxo..", "..ooo...", ".bbbbbb."},
    };

    private static void icon(class_332 ctx, int icon, int x, int y, int c, float a) {
        // `floorMod` wraps any index into range, so a negative byte such as -1 picks the last
        // icon.
        String[] rows = ICONS[Math.floorMod(icon, ICONS.length)];
        for (int r = 0; r < 8; r++)
            for (int col = 0; col < 8; col++) {
                char ch = rows[r].charAt(col);
                if (ch == '.') continue;
                int px = switch (ch) {
                    case 'b' -> PixelUi.withAlpha(0xFF120608, a);
                    case 'o' -> PixelUi.withAlpha(0xFF1A0B0E, a);
                    case 'r' -> PixelUi.withAlpha(0xFF86202A, a);
                    case 'w' -> PixelUi.withAlpha(0xFFE9DFCC, a);
                    default -> c;
                };
                // Each opaque pixel gets a translucent shadow one pixel down and right, drawn
                // before the pixel itself so the pixel stays on top.
                ctx.method_25294(x + col + 1, y + r + 1, x + col + 2, y + r + 2, PixelUi.withAlpha(0x80000000, a));
                ctx.method_25294(x + col, y + r, x + col + 1, y + r + 1, px);
            }
    }
}
