/*
 * Draws the client HUD for the copy technique from the fields of CopyClientState. owner stacks
 * rows upward from the bottom-left: Rika bar, blade cracks, copy band, throat pips, then domain or
 * burnout text. ownerLent instead draws a single line while a copy is lent; owner returns early in
 * that case, so at most one of the two draws. top calls ownerLent first, then draws the stopped
 * notice, the cue and edge flashes, and the domain title, whose timing comes from titleAt as set
 * by domainOpened and reset by clear. Both panels reserve chat space and claim the "left.copy"
 * layout region.
 */
package net.quatero.technique.okkotsu.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.OmenView;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.Ui;
import net.quatero.technique.okkotsu.CopyTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/** Okkotsu HUD: Rika bar, blade cracks, copy band, throat pips and domain lines. */
@Environment(EnvType.CLIENT)
final class CopyHud {
    /**
     * Colours are ARGB; every constant here is fully opaque except DARK, whose alpha is 0xD0, so
     * panel backdrops let the world show through.
     */
    static final int PINK = 0xFFFF6FA3;
    static final int PALE = 0xFFFFE3EE;
    static final int WHITE = 0xFFF4EEF2;
    static final int GREY = 0xFF8A8F98;
    static final int RED = 0xFFFF3B4A;
    static final int DARK = 0xD0101214;
    static final int GOLD = 0xFFFFD27A;

    /**
     * Holds only static drawing helpers and shared state, so it is never instantiated.
     */
    private CopyHud() {}

    /**
     * True only while the last CopyClientState stamp is positive, less than 40 ClientState.now()
     * units old, and the active domain technique is the copy technique; both panels use it to stay
     * hidden once that stamp goes stale.
     */
    static boolean mine() {
        return CopyClientState.at > 0 && ClientState.now() - CopyClientState.at < 40
                && CopyTechnique.ID.equals(ClientState.domainTechnique());
    }

    /** Bottom-left owner panel. */
    static void owner(class_332 ctx, float tickDelta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !mine() || ClientState.cine || Ui.level() == Ui.Level.MINIMAL) return;
        class_327 font = mc.field_1772;
        int screenH = ctx.method_51443();
        int x = 4;
        double now = ClientState.time(tickDelta);
        if (CopyClientState.lentNow()) return; // ownerLent draws the borrowed panel
        // Rows start 16 px above the shared left bottom edge and each drawn row moves y up by 11;
        // base keeps the start so the claimed region can reach back down to base + 16.
        int y = HudLayout.leftBottom(screenH) - 16;
        int base = y;

        // Rika ring: pink when full, red when she's gone, grey otherwise.
        int ring = CopyClientState.full() ? PINK : CopyClientState.has(2) ? RED : GREY;
        ring(ctx, x, y + 1, ring);
        String rline;
        float rfrac;
        int rbar;
        if (CopyClientState.full()) {
            rline = class_2561.method_43469("hud.quatero.copy.rika",
                    CopyClientState.fullLeft / 20 + 1).getString();
            rfrac = (float) CopyClientState.fullLeft / CopyClientState.fullMax;
            rbar = PINK;
        } else if (CopyClientState.has(2)) {
            rline = class_2561.method_43471("hud.quatero.copy.rika_gone").getString();
            rfrac = 0;
            rbar = RED;
        } else if (CopyClientState.rikaWait > 0) {
            rline = class_2561.method_43469("hud.quatero.copy.rika_wait",
                    CopyClientState.rikaWait / 20 + 1).getString();
            // The bar fills as the wait counts down: 30 left of 120 gives 1 - 0.25 = 0.75.
            rfrac = 1 - (float) CopyClientState.rikaWait / CopyClientState.rikaWaitMax;
            rbar = GREY;
        } else {
            rline = class_2561.method_43471("hud.quatero.copy.rika_ready").getString();
            rfrac = 1;
            rbar = 0xFFC9CED6;
        }
        Ui.bar(ctx, font, x + 11, y + 3, 56, 3, rfrac, rbar, rline,
                CopyClientState.full() ? PALE : WHITE);
        y -= 11;

        // Blade cracks: one katana icon per crack slot, cracked ones shortened.
        int bx = x;
        // The first `cracks` slots are drawn dark and shortened, 6 px apart; with cracksMax 4 and
        // cracks 1, only slot 0 is cracked.
        for (int i = 0; i < CopyClientState.cracksMax; i++) {
            boolean gone = i < CopyClientState.cracks;
            blade(ctx, bx + i * 6, y, gone ? 0xFF5A4048 : 0xFFC9D2DA, gone);
        }
        if (CopyClientState.katanaWait > 0)
            ctx.method_25303(font, class_2561.method_43469("hud.quatero.copy.katana_wait",
                            String.format(Locale.ROOT, "%.0f",
                                    CopyClientState.katanaWait / 20f + 0.5f)).getString(),
                    bx + 40, y, GREY);
        y -= 11;

        // Copy band: one tsuba per card, up to eight.
        if (!CopyClientState.BAND.isEmpty()) {
            int ox = x;
            for (int i = 0; i < Math.min(8, CopyClientState.BAND.size()); i++) {
                CopyClientState.Card card = CopyClientState.BAND.get(i);
                // Kind 0 cards are off-white and drawn without the dark core; other cards take
                // their id's theme colour, forced opaque.
                int col = card.kind() == 0 ? 0xFFF5F2EA : (0xFF000000 | CopyFx.theme(card.id()));
                // Alpha 0x80 keeps the RGB but makes kind 3 cards half see-through, and their
                // remaining bites are printed 8 px above the glyph.
                if (card.kind() == 3) col = (col & 0x00FFFFFF) | 0x80000000; // kind 3: translucent
                tsuba(ctx, ox, y, col, i == CopyClientState.selected, card.kind() == 0);
                if (card.kind() == 3) // bites left
                    ctx.method_25303(font, String.valueOf(card.bites()), ox + 2, y - 8, PALE);
                ox += 10;
            }
            // ox now sits just past the last glyph, so the copies/slots count follows the band;
            // the selected tag is placed after that text's measured width.
            String slots = class_2561.method_43469("hud.quatero.copy.band",
                    CopyClientState.copies, CopyClientState.slots).getString();
            ctx.method_25303(font, slots, ox + 3, y, CopyClientState.full() ? WHITE : GREY);
            if (CopyClientState.has(256) && CopyClientState.full())
                ctx.method_25303(font, class_2561.method_43471("hud.quatero.copy.selected").getString(),
                        ox + 6 + font.method_1727(slots), y, PALE);
            // The band row uses vertical space only when there is at least one card.
            y -= 11;
        }

        // Throat pips, or the mute line.
        if (CopyClientState.throat > 0 || CopyClientState.has(64)) {
            String line = class_2561.method_43471(
                    CopyClientState.has(64) ? "hud.quatero.copy.mute"
                            : "hud.quatero.copy.throat").getString();
            ctx.method_25303(font, line, x, y, CopyClientState.has(64) ? RED : WHITE);
            int tx = x + font.method_1727(line) + 4;
            // Three 3x3 pips 5 px apart; the first `throat` of them are red, so throat 2 lights
            // two.
            for (int i = 0; i < 3; i++)
                ctx.method_25294(tx + i * 5, y + 2, tx + i * 5 + 3, y + 5,
                        i < CopyClientState.throat ? RED : 0x60FFFFFF);
            y -= 11;
        }

        if (CopyClientState.has(16)) {
            // domainLeft / 20 shown to one decimal, so 130 reads "6.5".
            ctx.method_25303(font, class_2561.method_43469("hud.quatero.copy.domain",
                    String.format(Locale.ROOT, "%.1f", CopyClientState.domainLeft / 20f)).getString(),
                    x, y, PALE);
            y -= 11;
            ctx.method_25303(font, class_2561.method_43469("hud.quatero.copy.sure_of",
                    sureName(CopyClientState.sure)).getString(), x, y, PINK);
            y -= 11;
            // Blinks between white and pink.
            ctx.method_25303(font, class_2561.method_43471("hud.quatero.copy.pull").getString(), x, y,
                    (int) (now / 6) % 2 == 0 ? WHITE : PINK);
            y -= 11;
        } else if (CopyClientState.has(8)) {
            ctx.method_25303(font, class_2561.method_43469("hud.quatero.copy.burnt",
                    ClientState.burnout / 20 + 1).getString(), x, y, RED);
            y -= 11;
        }
        // Keep chat above this panel.
        ChatLayout.reserveLeft(y + 10);
        HudLayout.claim("left.copy", x, y + 10, x + 110, base + 16, true);
    }

    /** One-line panel shown while a copy is lent. */
    static void ownerLent(class_332 ctx, float tickDelta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !mine() || ClientState.cine || Ui.level() == Ui.Level.MINIMAL
                || !CopyClientState.lentNow()) return;
        class_327 font = mc.field_1772;
        int screenH = ctx.method_51443();
        int x = 4;
        // Whichever is higher on screen, the chat's top or the left HUD bottom, sets the baseline;
        // the line goes 12 px above it.
        int y = Math.min(ChatLayout.leftTopNow(screenH), HudLayout.leftBottom(screenH)) - 12;
        String who = name(CopyClientState.lent);
        String left = CopyClientState.full() ? String.valueOf(CopyClientState.fullLeft / 20) : "-";
        String line = class_2561.method_43469("hud.quatero.copy.lent", who, left).getString();
        // Later assignments win, so a drawn copy overrides the sure-hit line, which overrides the
        // plain lent text.
        if (CopyClientState.has(16))
            line = class_2561.method_43469("hud.quatero.copy.sure_line", sureName(CopyClientState.sure),
                    String.format(Locale.ROOT, "%.1f", CopyClientState.domainLeft / 20f)).getString();
        if (!CopyClientState.drawn.isEmpty())
            line = class_2561.method_43469("hud.quatero.copy.drawn", name(CopyClientState.drawn)).getString();
        int col = 0xFF000000 | CopyFx.theme(CopyClientState.lent);
        ctx.method_25294(x - 1, y - 1, x + 6, y + 8, DARK);
        ctx.method_25294(x, y, x + 5, y + 7, col);
        ctx.method_25303(font, line, x + 9, y, WHITE);
        int tx = x + 9 + font.method_1727(line) + 4;
        // The multiplier appears only above 1.01, formatted to two decimals, so 1.25 shows as
        // "×1.25" in gold.
        if (CopyClientState.shade > 1.01f)
            ctx.method_25303(font, String.format(Locale.ROOT, "\u00d7%.2f", CopyClientState.shade), tx, y, GOLD);
        if (CopyClientState.has(128))
            ctx.method_25303(font, class_2561.method_43469("hud.quatero.copy.bind",
                    CopyClientState.bindUses).getString(), tx + 30, y, PALE);
        // The swatch and text occupy y - 1 to y + 8, so chat is reserved from just above them; the
        // claim extends 60 px past the text to cover the optional extras.
        ChatLayout.reserveLeft(y - 2);
        HudLayout.claim("left.copy", x - 1, y - 1, tx + 60, y + 9, true);
    }

    /** An empty id means the blade's own sure-hit name. */
    static String sureName(String id) {
        if (id.isEmpty()) return class_2561.method_43471("hud.quatero.copy.sure_blade").getString();
        return name(id);
    }

    static String name(String id) {
        class_2960 rl = class_2960.method_12829(id);
        // When parsing the id as a resource identifier yields null, the raw string is shown;
        // otherwise the key is built from namespace and path, so "quatero:foo" becomes
        // "technique.quatero.foo".
        return rl == null ? id : class_2561.method_43471("technique." + rl.method_12836() + "." + rl.method_12832())
                .getString();
    }

    /** Small octagonal ring with a gem on top. */
    static void ring(class_332 ctx, int x, int y, int col) {
        // An 8x8 outline: four 4-px straight edges plus four single corner pixels give the cut
        // corners, and the gem pokes 1 px above the top.
        ctx.method_25294(x + 2, y, x + 6, y + 1, col);
        ctx.method_25294(x + 2, y + 7, x + 6, y + 8, col);
        ctx.method_25294(x, y + 2, x + 1, y + 6, col);
        ctx.method_25294(x + 7, y + 2, x + 8, y + 6, col);
        ctx.method_25294(x + 1, y + 1, x + 2, y + 2, col);
        ctx.method_25294(x + 6, y + 1, x + 7, y + 2, col);
        ctx.method_25294(x + 1, y + 6, x + 2, y + 7, col);
        ctx.method_25294(x + 6, y + 6, x + 7, y + 7, col);
        ctx.method_25294(x + 3, y - 1, x + 5, y + 1, PALE); // gem
    }

    static void blade(class_332 ctx, int x, int y, int col, boolean half) {
        // A cracked blade starts 3 px lower, so it is 3 px tall instead of 6; guard and grip keep
        // fixed colours.
        ctx.method_25294(x + 1, y + (half ? 3 : 0), x + 3, y + 6, col); // blade
        ctx.method_25294(x, y + 6, x + 4, y + 7, 0xFF3A3530); // tsuba
        ctx.method_25294(x + 1, y + 7, x + 3, y + 9, 0xFF2B2420); // tsuka
    }

    /** Card glyph: dark frame, coloured field, dark core unless self, outline when selected. */
    static void tsuba(class_332 ctx, int x, int y, int col, boolean selected, boolean blade) {
        // An 8x8 frame around a 6x6 field; the optional outline is 1 px outside the frame, so a
        // selected glyph spans 10x10.
        ctx.method_25294(x, y, x + 8, y + 8, DARK);
        ctx.method_25294(x + 1, y + 1, x + 7, y + 7, col);
        if (!blade) ctx.method_25294(x + 3, y + 3, x + 5, y + 5, 0xFF141016);
        if (selected) {
            ctx.method_25294(x - 1, y - 1, x + 9, y, WHITE); // top
            ctx.method_25294(x - 1, y + 8, x + 9, y + 9, WHITE); // bottom
            ctx.method_25294(x - 1, y, x, y + 8, WHITE); // left
            ctx.method_25294(x + 8, y, x + 9, y + 8, WHITE); // right
        }
    }

    /**
     * Starting at -100 means the 60-unit title window is already past for any time at or after
     * zero.
     */
    static double titleAt = -100;
    static double signSeenAt = -100;
    /**
     * Records the flavour of the last opened domain and is reset to empty by clear.
     */
    static String flavor = "";

    static void domainOpened(SoaiView view) {
        titleAt = ClientState.now();
        flavor = view.flavor;
    }

    /** Top HUD layer: lent panel, stopped notice, cues and domain title. */
    static void top(class_332 ctx, float tickDelta) {
        ownerLent(ctx, tickDelta);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || ClientState.cine) return;
        class_327 font = mc.field_1772;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        double now = ClientState.time(tickDelta);

        // Shown while our player is stopped.
        Double stopped = CopyFx.STOPPED.get(mc.field_1724.method_5628());
        // STOPPED maps entity ids to an end time; the notice is centred 14 px below screen centre
        // until that time passes.
        if (stopped != null && stopped > now) {
            String msg = class_2561.method_43471("hud.quatero.copy.stopped").getString();
            ctx.method_25303(font, msg, sw / 2 - font.method_1727(msg) / 2,
                    sh / 2 + 14, 0xFFE9B8FF);
        }

        boolean senseBought = OmenView.targetCue();

        // Someone else's sign ring nearby: show the cue, flash the edges when inside it.
        if (senseBought) for (CopyFx.E e : CopyFx.LIVE)
            if (e instanceof CopyFx.SignRing ring
                    && ring.owner != mc.field_1724.method_5628()
                    && mc.field_1724.method_19538().method_1025(ring.at) < 400
                    && now - ring.t0 < 20) {
                String msg = class_2561.method_43471("hud.quatero.copy.sign_cue").getString();
                // Inside the ring radius, again compared squared; the edge alpha 0.35 ± 0.25
                // pulses between 0.1 and 0.6.
                boolean here = mc.field_1724.method_19538().method_1025(ring.at) < ring.r * ring.r;
                ctx.method_25303(font, msg, sw / 2 - font.method_1727(msg) / 2,
                        sh / 2 - 22, here && ((int) (now / 3) % 2 == 0) ? PINK : WHITE);
                if (here) edge(ctx, sw, sh, PINK, 0.35f + 0.25f * (float) Math.sin(now * 0.8));
                // Only the first matching ring is handled.
                break;
            }
        // Flash the edges when a marked entity is looking towards us.
        if (senseBought) for (var e : CopyFx.LOVE.entrySet()) {
            // Entries whose stored time is less than 10 units before now are skipped.
            if (now - e.getValue()[0] < 10) continue;
            class_1297 who = CopyFx.ent(e.getKey());
            if (who == null || who == mc.field_1724) continue;
            class_243 look = who.method_5720();
            class_243 to = mc.field_1724.method_19538().method_1020(who.method_19538());
            double d = to.method_1026(look);
            // d is how far along the entity's look direction we lie, and the remainder is our
            // sideways offset from that line; 10 ahead and 1 aside flashes, while 3 aside does
            // not. Each matching entity draws another translucent layer.
            if (d > 0 && d < 48 && to.method_1020(look.method_1021(d)).method_1033() < 2.5) {
                edge(ctx, sw, sh, PINK, 0.6f);
            }
        }

        if (ClientState.domain instanceof SoaiView view) {
            if (now - titleAt < 60) {
                String t = class_2561.method_43471("hud.quatero.copy.title").getString();
                float a = (float) class_3532.method_15350(
                        Math.min((now - titleAt) / 8, (60 - (now - titleAt)) / 12), 0, 1);
                // Near-zero alpha is skipped because the font renderer draws a colour whose top
                // alpha bits are zero as fully opaque.
                if ((int) (a * 255) >= 4)
                    ctx.method_25303(font, t, sw / 2 - font.method_1727(t) / 2, sh / 4,
                            ((int) (a * 255) << 24) | 0xF4EEF2);
            }
            // The domain owner sees the title but not the sure-hit line, which is for others,
            // placed 12 px above the right layout anchor.
            if (view.owner.equals(mc.field_1724.method_5667())) return;
            int[] pos = HudLayout.right(mc, sw, sh);
            String sure = class_2561.method_43469("hud.quatero.copy.sure_of", sureName(view.flavor)).getString();
            int y = pos[1] - 12;
            ctx.method_25303(font, sure, pos[0], y, PINK);
        }
    }

    /** Tints the four screen edges. */
    static void edge(class_332 ctx, int sw, int sh, int rgb, float alpha) {
        // The clamped alpha becomes the top byte over the given RGB, so 0.6 gives 0x99; the
        // corners are covered by two strips and come out darker.
        int a = (int) (class_3532.method_15363(alpha, 0.0F, 1.0F) * 255) << 24 | rgb & 0xFFFFFF;
        ctx.method_25294(0, 0, sw, 3, a); // top
        ctx.method_25294(0, sh - 3, sw, sh, a); // bottom
        ctx.method_25294(0, 0, 3, sh, a); // left
        ctx.method_25294(sw - 3, 0, sw, sh, a); // right
    }

    /**
     * Ends any showing domain title and forgets the flavour; signSeenAt is left unchanged.
     */
    static void clear() {
        titleAt = -100;
        flavor = "";
    }

    static int sureNum() {
        return 0;
    }
}
