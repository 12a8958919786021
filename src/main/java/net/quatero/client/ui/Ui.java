/*
 * Static HUD helpers shared by the client's HUD code. initClient registers a disconnect hook that
 * resets boss picks, trails and press times. tick runs each client tick to keep up to three living
 * tagged bosses within 64 blocks, nearest first, and renderBossBars draws them with a trailing bar
 * held in SHOWN. renderFightBar draws nine cells where the hotbar sits: the fist, one cell per
 * technique slot fed by ClientState.slotViews, then EXTRA's cells, with WEAPON's cell to the left;
 * pressed() stamps drive a brief flash. WEAPON, EXTRA and COST_MUL are public mutable hooks whose
 * defaults add nothing and leave costs unchanged.
 */
package net.quatero.client.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.combat.FightMode;
import net.quatero.combat.client.FightModeClient;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1074;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * 共有HUD部品: HUDの表示段階、ラベル付きバー、戦闘モード中にhotbarの代わりに出す戦闘バー
 * (拳・術式5枠・追加枠・武器枠)、戦闘モードOFFの札、タグ付きボスの体力バー。
 */
@Environment(EnvType.CLIENT)
public final class Ui {
    private Ui() {}

    /** HUDの表示段階。MINIMALは戦闘に要る表示だけを残す。 */
    public enum Level { FULL, MINIMAL }

    /** 設定値 hudLevel を段階へ。範囲外は端の段階に丸める。 */
    public static Level level() {
        Level[] all = Level.values();
        // Out-of-range settings clamp, e.g. hudLevel 5 gives MINIMAL and -1 gives FULL.
        return all[class_3532.method_15340(Quatero.CONFIG.hudLevel, 0, all.length - 1)];
    }

    /** 戦闘バー左の武器枠に載せる物。既定は何も載せない。 */
    @Environment(EnvType.CLIENT)
    public interface WeaponSlot {
        /** 枠に描く武器。空スタックなら枠ごと描かない。 */
        class_1799 weapon(class_310 mc);
        boolean hasSkill(class_1799 s);
        /** 残りクールダウンの割合 0..1。 */
        float cooldown(class_310 mc, class_1799 s, float td);
        String skillGlyph();
        boolean worn(class_1799 s);
    }

    /**
     * Returns an empty stack, so weapon() draws no cell until another implementation is set.
     */
    public static WeaponSlot WEAPON = new WeaponSlot() {
        @Override
        public class_1799 weapon(class_310 mc) { return class_1799.field_8037; }
        @Override
        public boolean hasSkill(class_1799 s) { return false; }
        @Override
        public float cooldown(class_310 mc, class_1799 s, float td) { return 0f; }
        @Override
        public String skillGlyph() { return ""; }
        @Override
        public boolean worn(class_1799 s) { return false; }
    };

    /** 術式枠の後ろに並ぶ追加枠 (技能など)。 */
    @Environment(EnvType.CLIENT)
    public interface Extra {
        /** 今描く枠の数。 */
        int count();
        /** i番目の枠の中身を、(x, y) からの 20x20 の枠に描く。 */
        void draw(class_332 ctx, class_327 font, int i, int x, int y, float td);
    }

    /** null なら追加枠なし。 */
    public static Extra EXTRA;

    /** 消費表示に掛ける倍率。 */
    public static DoubleSupplier COST_MUL = () -> 1.0;

    /** 枠ごとの押下時刻 (client time)。押した枠を一瞬光らせる。 */
    private static final double[] PRESSED = new double[Technique.Slot.values().length];
    /** 術式枠に対応するキー名 (KeyText の名前)。Slotの順。 */
    private static final String[] SLOT_KEYS = {"z", "r", "g", "v", "h"};

    /** 体力バーを出すボス (近い順、最大 BOSS_MAX)。tickで選び直す。 */
    private static final List<class_1309> BOSSES = new ArrayList<>();
    /** エンティティidごとの表示中の体力割合 (減少を遅れて追う)。 */
    private static final Map<Integer, Float> SHOWN = new HashMap<>();
    static final int BOSS_MAX = 3;
    /**
     * Compared with the entity distance to the player, in blocks.
     */
    static final double BOSS_RANGE = 64;

    public static void initClient() {
        // Boss picks and press times belong to the world that is left.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            BOSSES.clear();
            SHOWN.clear();
            // Far in the past, so no cell falls inside the six-tick flash window.
            Arrays.fill(PRESSED, -1000);
        });
        // The array starts at zero, which would flash every cell near time zero, so it is reset at
        // startup as well.
        Arrays.fill(PRESSED, -1000);
    }

    /** 毎tick: 10tickごとにボスを選び直し、その間は死んだものだけを外す。 */
    public static void tick(class_310 mc) {
        // Without a world or player the list is emptied and nothing is scanned.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            BOSSES.clear();
            return;
        }
        // Dead bosses leave every tick, so a kill removes its bar without waiting for the next
        // rescan.
        BOSSES.removeIf(b -> !b.method_5805());
        // Rescans only when ClientState.ticks is a multiple of 10.
        if (ClientState.ticks % 10 != 0) return;
        BOSSES.clear();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof class_1309 l && l.method_5805() && l.method_5864().method_20210(JujutsuTags.BOSS_BAR)
                    && l.method_5739(mc.field_1724) <= BOSS_RANGE) BOSSES.add(l);
        }
        // Sorting nearest first before trimming keeps the closest three, e.g. bosses at 10, 30, 50
        // and 60 blocks keep the first three.
        BOSSES.sort((a, b) -> Float.compare(a.method_5739(mc.field_1724), b.method_5739(mc.field_1724)));
        while (BOSSES.size() > BOSS_MAX) BOSSES.remove(BOSSES.size() - 1);
        // Entries for bosses no longer shown are dropped, so a returning boss starts from its real value.
        SHOWN.keySet().removeIf(id -> BOSSES.stream().noneMatch(b -> b.method_5628() == id));
    }

    /** 術式枠の押下を記録する (送信した down ごと)。 */
    public static void pressed(Technique.Slot s) {
        // Compared against ClientState.time in techCell to time the flash.
        PRESSED[s.ordinal()] = ClientState.now();
    }

    /**
     * ラベル付きの細いバー。ラベルはバーの右に、バーのyから3px上を行の頭として描く。
     * label が null ならバーだけ。
     */
    public static void bar(class_332 ctx, class_327 font, int x, int y, int w, int h, float frac,
                           int fill, String label, int labelColor) {
        // The well is one pixel larger on every side than the bar. E.g. w = 40, frac 0.25 fills 10 px.
        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xA0000000);
        // The fraction is clamped first, so values outside 0..1 never overflow or invert the fill.
        int fw = Math.round(w * class_3532.method_15363(frac, 0f, 1f));
        if (fw > 0) ctx.method_25294(x, y, x + fw, y + h, fill);
        if (label != null) ctx.method_25303(font, label, x + w + 4, y + h / 2 - 4, labelColor);
    }

    // ------------------------------------------------------------- fight bar

    /** 戦闘バー: hotbarと同じ位置の9枠。枠0は拳、術式があれば枠1〜5が術式、その後ろが追加枠。 */
    public static void renderFightBar(class_332 ctx, class_310 mc, float td) {
        if (mc.field_1724 == null) return;
        class_327 font = mc.field_1772;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        // A 182-pixel bar centred on the screen and 22 pixels tall at the bottom, the vanilla
        // hotbar's footprint.
        int x0 = sw / 2 - 91, y0 = sh - 22;
        double now = ClientState.time(td);
        Theme th = Theme.of(ClientState.technique);
        int accent = 0xFF000000 | th.accent();
        ctx.method_25294(x0, y0, x0 + 182, y0 + 22, 0x90101014);
        // Nine 20-pixel cells, starting one pixel inside the background.
        for (int i = 0; i < 9; i++) cell(ctx, x0 + 1 + i * 20, y0 + 1, 0xFF1A1C22);
        glyph(ctx, font, "拳", x0 + 1, y0 + 1, 0xFFE8E9F0);
        Technique t = Techniques.get(ClientState.technique);
        // Index of the first extra cell: 1 right after the fist when there is no technique, 6
        // after the technique cells.
        int base = 1;
        if (t != null) {
            double mul = COST_MUL.getAsDouble();
            for (Technique.Slot s : Technique.Slot.values()) {
                int i = s.ordinal();
                techCell(ctx, font, t, s, x0 + 1 + (i + 1) * 20, y0 + 1, mul, now, accent);
            }
            base = 6;
        }
        if (EXTRA != null) {
            // Extra cells stop at the ninth cell, e.g. three extras after the technique use 6, 7 and 8.
            for (int s = 0; s < EXTRA.count() && base + s < 9; s++)
                EXTRA.draw(ctx, font, s, x0 + 1 + (base + s) * 20, y0 + 1, td);
        }
        // The weapon cell sits 29 pixels left of the bar and one pixel higher, framed as a
        // 22-pixel box.
        weapon(ctx, mc, font, x0 - 29, y0 - 1, td);
    }

    private static void cell(class_332 ctx, int x, int y, int body) {
        // Highlight is the body lightened by 18%, shadow darkened by 35%.
        PixelUi.box(ctx, x, y, x + 20, y + 20, body, PixelUi.lighten(body, 0.18f), PixelUi.darken(body, 0.35f));
    }

    /** 枠の中央に1文字。 */
    private static void glyph(class_332 ctx, class_327 font, String s, int x, int y, int argb) {
        // Centred horizontally on the 20-pixel cell and lowered 6 pixels from its top.
        ctx.method_25303(font, s, x + 10 - font.method_1727(s) / 2, y + 6, argb);
    }

    private static void techCell(class_332 ctx, class_327 font, Technique t, Technique.Slot s, int x, int y,
                                 double mul, double now, int accent) {
        int i = s.ordinal();
        int view = ClientState.slotViews[i];
        // A view packs the state above the low byte and progress in the low byte, e.g. 0x0380
        // gives state 3 and progress 128/255, about 0.5.
        int state = view >> 8;
        float prog = (view & 0xFF) / 255f;
        // The glyph is the move name's first character, or the slot's key when the move has no name.
        String key = MoveNameHud.key(t.id(), i, false);
        String g = class_1074.method_4663(key) ? class_2561.method_43471(key).getString() : "";
        // offsetByCodePoints keeps a surrogate pair whole, so a character outside the BMP is not
        // split in half.
        g = g.isEmpty() ? KeyText.shortName(SLOT_KEYS[i]) : g.substring(0, g.offsetByCodePoints(0, 1));
        int cost = (int) Math.round(t.cost(s) * mul);
        // Cost is scaled before rounding, e.g. base 30 at multiplier 1.5 shows 45; infinite CE
        // never counts as short.
        boolean poor = cost > 0 && !ClientState.ceInfinite && ClientState.ce < cost;
        glyph(ctx, font, g, x, y, state == Technique.VIEW_LOCKED || state == Technique.VIEW_NO_CE || poor
                ? 0xFF8A8A92 : 0xFFF2F3F7);
        switch (state) {
            // Cooldown darkens the part still to wait, from the top: progress 0.25 covers 3/4.
            case Technique.VIEW_COOLDOWN -> ctx.method_25294(x + 1, y + 1, x + 19,
                    y + 1 + Math.round(18 * (1f - prog)), 0xA0000000);
            // Charge fills a 2-pixel strip along the bottom, left to right, up to 16 pixels.
            case Technique.VIEW_CHARGE -> ctx.method_25294(x + 2, y + 16, x + 2 + Math.round(16 * prog), y + 18, accent);
            // The active outline is drawn one pixel outside the cell.
            case Technique.VIEW_ACTIVE -> PixelUi.outline(ctx, x - 1, y - 1, x + 21, y + 21, accent);
            case Technique.VIEW_LOCKED -> {
                ctx.method_25294(x + 1, y + 1, x + 19, y + 19, 0xB0000000);
                ctx.method_25303(font, "×", x + 13, y + 1, 0xFFFF3B4A);
            }
            case Technique.VIEW_NO_CE -> ctx.method_25294(x + 1, y + 1, x + 19, y + 19, 0x50FF3B4A);
            default -> {}
        }
        // Cost sits bottom-right like an item count, red while the CE does not cover it.
        if (cost > 0) {
            String c = String.valueOf(cost);
            ctx.method_25303(font, c, x + 19 - font.method_1727(c), y + 12, poor ? 0xFFFF3B4A : 0xFF8FD8D2);
        }
        // A press lights the cell for 6 ticks, fading out.
        double since = now - PRESSED[i];
        // The flash alpha falls linearly from 0x70, e.g. 3 ticks after a press gives 0x38.
        if (since >= 0 && since < 6)
            ctx.method_25294(x + 1, y + 1, x + 19, y + 19, (int) (0x70 * (1 - since / 6)) << 24 | 0xFFFFFF);
    }

    /** 武器枠: アイテム、耐久、クールダウンの覆い、技キーの印。摩耗していれば赤い縁。 */
    private static void weapon(class_332 ctx, class_310 mc, class_327 font, int x, int y, float td) {
        class_1799 st = WEAPON.weapon(mc);
        // An empty stack skips the cell, its frame and everything drawn on it.
        if (st.method_7960()) return;
        cell(ctx, x + 1, y + 1, 0xFF1A1C22);
        if (WEAPON.worn(st)) PixelUi.outline(ctx, x, y, x + 22, y + 22, 0xFFFF3B4A);
        ctx.method_51427(st, x + 3, y + 3);
        ctx.method_51431(font, st, x + 3, y + 3);
        float cd = class_3532.method_15363(WEAPON.cooldown(mc, st, td), 0f, 1f);
        // The cover grows up from the bottom, e.g. cd 0.25 starts 12 of 16 pixels down and covers
        // the last 4.
        if (cd > 0) ctx.method_25294(x + 3, y + 3 + Math.round(16 * (1f - cd)), x + 19, y + 19, 0x7FFFFFFF);
        if (WEAPON.hasSkill(st)) {
            String k = WEAPON.skillGlyph();
            // The skill mark sits above the cell, grey while cooling down and gold when ready.
            ctx.method_25303(font, k, x + 11 - font.method_1727(k) / 2, y - 9, cd > 0 ? 0xFF8A8A92 : 0xFFE9C46A);
        }
    }

    /** 戦闘モードOFFの札: 戦闘が戦闘モード必須のとき、hotbarの左に切替キーとOFFを出す。 */
    public static void renderFightOffTag(class_332 ctx, class_310 mc, float td) {
        // Shown only while fight mode is required and inactive, and only with a player present.
        if (!FightMode.clientRequired || mc.field_1724 == null || mc.field_1724.method_7325()
                || FightModeClient.active()) return;
        class_327 font = mc.field_1772;
        String s = "[" + KeyText.shortName("fight") + "] " + class_2561.method_43471("hud.quatero.fight.off").getString();
        int w = font.method_1727(s);
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        // Moves left past the off-hand slot when it holds something.
        int x = sw / 2 - 91 - 6 - w - (mc.field_1724.method_6079().method_7960() ? 0 : 29), y = sh - 15;
        // Bright for 40 ticks after the mode changes, then dimmed.
        boolean fresh = ClientState.time(td) - FightModeClient.changedAt < 40;
        ctx.method_25294(x - 3, y - 3, x + w + 3, y + 10, fresh ? 0xC0101014 : 0x70101014);
        ctx.method_25303(font, s, x, y, fresh ? 0xFFE9C46A : 0x90E8E9F0);
    }

    // ------------------------------------------------------------- boss bars

    /** タグ付きボスの体力バーを、vanillaのボスバーの下に上から積む。 */
    public static void renderBossBars(class_332 ctx, class_310 mc, double time, int sw, int sh) {
        if (BOSSES.isEmpty()) return;
        class_327 font = mc.field_1772;
        // Stacking starts 4 pixels below the vanilla boss bars.
        int y = HudLayout.vanillaBossBottom(mc) + 4, top = y;
        int x = sw / 2 - 91;
        for (class_1309 b : BOSSES) {
            // The max health divisor is held at least 1, so zero max health cannot divide by zero.
            float frac = class_3532.method_15363(b.method_6032() / Math.max(1f, b.method_6063()), 0f, 1f);
            // The trail closes 8% of the gap each frame, and never trails below the real value.
            float shown = SHOWN.getOrDefault(b.method_5628(), frac);
            // Shown 1.0 and real 0.5 give 0.96 on the next frame; healing snaps the trail up to
            // the real value at once.
            shown = Math.max(frac, shown + (frac - shown) * 0.08f);
            SHOWN.put(b.method_5628(), shown);
            ctx.method_27534(font, b.method_5476(), sw / 2, y, 0xFFF2F3F7);
            int by = y + 10;
            ctx.method_25294(x - 1, by - 1, x + 183, by + 6, 0xFF000000);
            ctx.method_25294(x, by, x + 182, by + 5, 0xFF2A0E12);
            // The pale trail is drawn first and the red real value over it, so only the recently
            // lost part stays pale.
            ctx.method_25294(x, by, x + Math.round(182 * shown), by + 5, 0xFFE8D9A8);
            // Under a quarter the bar pulses, about once every 12 ticks.
            int red = frac < 0.25f ? PixelUi.lighten(0xFFC8283A, 0.25f * (0.5f + 0.5f * (float) Math.sin(time * 0.5)))
                    : 0xFFC8283A;
            ctx.method_25294(x, by, x + Math.round(182 * frac), by + 5, red);
            // Each boss takes 19 pixels: a 10-pixel name line, then the bar and its frame.
            y += 19;
        }
        // The claimed bottom is y - 3, the lower edge of the last bar's black frame.
        HudLayout.claim("boss", x - 1, top, x + 183, y - 3, true);
    }
}
