/*
 * Shows a grade promotion card. A PROMOTE packet fills pending, and render moves it to shown only
 * after the mission outcome and report displays have been gone long enough, then draws it for
 * CARD_TICKS. The card dims the screen, slams a banner, shows the grade name, the cap and regen
 * values and the opened names wrapped to the card width, all faded by one Easing.life value.
 * shownGrade checks the same shown/shownAt window, and a disconnect drops both cards.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.survival.Grades;
import net.quatero.survival.mission.Grade;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * 級昇格カード。ミッションのリザルト表示が引けてから出す。
 */
@Environment(EnvType.CLIENT)
public final class GradeHud {
    private GradeHud() {}

    @Environment(EnvType.CLIENT)
    record Card(int grade, float cap, float regen, List<class_2561> opened) {}

    /**
     * pending holds only the latest packet; a second PROMOTE before display replaces the first.
     */
    static Card pending, shown;
    /**
     * Starts far in the past so el exceeds CARD_TICKS and nothing counts as visible before the
     * first card.
     */
    static double shownAt = -1000;
    static final int CARD_TICKS = 170;

    static void init() {
        ClientPlayNetworking.registerGlobalReceiver(Grades.PROMOTE, (mc, h, b, s) -> {
            int grade = b.method_10816();
            float cap = b.readFloat();
            float regen = b.readFloat();
            // At most 16 opened names are read.
            int captureN = Math.min(16, b.method_10816());
            List<class_2561> op = new ArrayList<>();
            for (int i = 0; i < captureN; i++) op.add(b.method_10808());
            mc.execute(() -> pending = new Card(grade, cap, regen, op));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> { pending = null; shown = null; });
    }

    /** リザルト表示が引け終わったか */
    private static boolean clear(double now) {
        // Needs 70 since outcomeAt and, if a report exists, 220 since reportAt; e.g. outcomeAt 100
        // and reportAt 120 wait until now passes 340.
        return now - MissionUi.outcomeAt > 70 && (MissionUi.report == null || now - MissionUi.reportAt > 220);
    }

    static void render(class_332 g, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        double now = ClientState.time(td);
        // Promotion happens inside render, so a card waiting in pending appears only on a frame
        // that has a player.
        if (pending != null && clear(now)) {
            shown = pending;
            pending = null;
            shownAt = now;
        }
        Card c = shown;
        if (c == null) return;
        double el = now - shownAt;
        // After CARD_TICKS the card is hidden but shown is not cleared.
        if (el < 0 || el > CARD_TICKS) return;

        var font = mc.field_1772;
        int sw = g.method_51421(), sh = g.method_51443();
        // fade scales every alpha, including the dimming, from el/CARD_TICKS.
        float fade = (float) Easing.life(el / CARD_TICKS, 0.05, 0.82);
        // Dimming reaches at most 0.3*255 ≈ 76 alpha.
        g.method_25294(0, 0, sw, sh, (int) (0.3f * fade * 255) << 24);

        // Card half-size is 60% of the screen width, capped at 300.
        float half = Math.min(sw * 0.6f, 300);
        float cy = ChatLayout.captionCy(mc, sw / 2f, sh * 0.32f, half / 2, half / 8);
        Hud.slam(g, Hud.ui("msn_res_success"), el, CARD_TICKS, sw / 2f, cy, half, 4);

        int shade = PixelText.alpha(0xFF07090B, fade);
        // The name's scale multiplier is 1.8 minus 0.8 times Easing.outBack of progress over the
        // first 7 time units.
        float slam = (float) (1.8 - 0.8 * Easing.outBack(Easing.prog(el, 0, 7), 2.0));
        class_2561 name = Grade.name(c.grade());
        int s = PixelText.fit(font, name, half * 0.7f, 3);
        // The label sits 4*s+7 above the name so it clears the name at its fitted scale.
        PixelText.centered(g, font, class_2561.method_43471("hud.quatero.grade.promoted"),
                sw / 2f, cy + 2 - 4 * s - 7, 1, PixelText.alpha(0xFFF2EEE6, fade), shade);
        PixelText.centered(g, font, name, sw / 2f, cy + 2, PixelText.snap(s * slam),
                PixelText.alpha(0xFFFFD86A, fade), shade);

        float y = cy + half / 8 + 6;
        // Locale.ROOT keeps '.' as the decimal point for regen.
        PixelText.centered(g, font, class_2561.method_43469("hud.quatero.grade.stats",
                Math.round(c.cap()), String.format(Locale.ROOT, "%.2f", c.regen())),
                sw / 2f, y, 1, PixelText.alpha(0xFFF2EEE6, fade), shade);
        y += 13;
        if (!c.opened().isEmpty()) {
            PixelText.centered(g, font, class_2561.method_43471("hud.quatero.grade.opened"),
                    sw / 2f, y, 1, PixelText.alpha(0xFFE9C46A, fade), shade);
            y += 11;
            // 開放された名前を幅で折り返す
            StringBuilder line = new StringBuilder();
            for (class_2561 cap : c.opened()) {
                String t = cap.getString();
                // Names are joined with a "・" separator.
                String next = line.length() == 0 ? t : line + "\u30fb" + t;
                // A line breaks only when the joined text exceeds half and the line already holds
                // a name, so one long name still gets its own line unsplit.
                if (font.method_1727(next) > half && line.length() > 0) {
                    PixelText.centered(g, font, line.toString(), sw / 2f, y, 1, PixelText.alpha(0xFFFFFFFF, fade), shade);
                    y += 11;
                    line = new StringBuilder(t);
                } else line = new StringBuilder(next);
            }
            // Draws the last partial line.
            if (line.length() > 0)
                PixelText.centered(g, font, line.toString(), sw / 2f, y, 1, PixelText.alpha(0xFFFFFFFF, fade), shade);
        }
    }

    /** 証跡：いま見えてる昇級カードの級（でなければ -1） */
    public static int shownGrade() {
        // Same window as render but measured with now() instead of time(td).
        double el = ClientState.now() - shownAt;
        return (shown == null || el < 0 || el > CARD_TICKS) ? -1 : shown.grade();
    }
}
