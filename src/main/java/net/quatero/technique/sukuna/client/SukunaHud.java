/*
 * Draws the client-side HUD effects for the Sukuna technique and keeps their timing in static
 * fields. The trigger methods (edge, corner, cornerBreak, hitLines, caption, logo, ryouiki,
 * bigKai) only record a start time, plus a strength or length where they take one. render runs
 * every frame with the current time and turns each age into alpha, size and offset, so an effect
 * fades only while render keeps being called. onSync compares the latest synced flags, dust and
 * wait against the values kept from its previous call and plays a sound only on a transition.
 * label, cell, bar and arc map named rectangles of the 512x512 COOK atlas onto screen space for
 * other HUD code.
 */
package net.quatero.technique.sukuna.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.technique.sukuna.SukunaSounds;
import net.quatero.technique.sukuna.SukunaTechnique;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * 宿儺の術式まわりの HUD 演出。
 * 画面端の斬撃・四隅のハッチ・字幕とスラム・被術者UI・自分用HUD と、
 * COOK 格子の描画ヘルパ（{@link #label}/{@link #cell}/{@link #bar}/{@link #arc}）。
 * 演出の状態はここに持つ。
 */
@Environment(EnvType.CLIENT)
public final class SukunaHud {
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private SukunaHud() {}

    /** {@code ui/} 以下の HUD 素材。 */
    static class_2960 ui(String n) {
        // Prepends the folder, so ui("cook") asks Draw.tex for "ui/cook"; render also calls this
        // every frame to build the "cap_" + key caption texture.
        return Draw.tex("ui/" + n);
    }

    /**
     * Atlas sheet whose sub-rectangles are listed in CELLS as {u, v, width, height} in atlas
     * pixels.
     */
    static final class_2960 COOK = ui("cook");
    static final class_2960 EDGE = ui("edge_flash");
    static final class_2960 CORNER = ui("corner_hatch");
    static final class_2960 ARROW = ui("exit_arrow");
    static final class_2960 WARN = ui("warn_kamino");
    static final class_2960 LOGO = ui("logo_fukuma");
    static final class_2960 RYOUIKI = ui("ryouiki_tenkai");
    static final class_2960 KAI = ui("sfx_kai");
    /** COOK の格子座標（cx,cy,cw,ch）。 */
    static final java.util.Map<String, int[]> CELLS = java.util.Map.ofEntries(
            java.util.Map.entry("kai_off", new int[]{0, 0, 64, 80}),
            java.util.Map.entry("kai_on", new int[]{64, 0, 64, 80}),
            java.util.Map.entry("hachi_off", new int[]{128, 0, 64, 80}),
            java.util.Map.entry("hachi_on", new int[]{192, 0, 64, 80}),
            java.util.Map.entry("fuga_off", new int[]{256, 0, 64, 80}),
            java.util.Map.entry("fuga_on", new int[]{320, 0, 64, 80}),
            java.util.Map.entry("world_off", new int[]{384, 0, 64, 80}),
            java.util.Map.entry("world_on", new int[]{448, 0, 64, 80}),
            java.util.Map.entry("chain", new int[]{0, 80, 64, 80}),
            java.util.Map.entry("ring_track", new int[]{128, 80, 64, 64}),
            java.util.Map.entry("ring_fill", new int[]{192, 80, 64, 64}),
            java.util.Map.entry("dot_empty", new int[]{256, 80, 24, 24}),
            java.util.Map.entry("dot_full", new int[]{282, 80, 24, 24}),
            java.util.Map.entry("dot_hot", new int[]{308, 80, 24, 24}),
            java.util.Map.entry("tag_kamino", new int[]{336, 80, 64, 32}),
            java.util.Map.entry("dust_frame", new int[]{0, 160, 320, 32}),
            java.util.Map.entry("dust_fill", new int[]{0, 194, 268, 14}),
            java.util.Map.entry("collapse_frame", new int[]{0, 210, 320, 24}),
            java.util.Map.entry("collapse_fill", new int[]{0, 236, 276, 10}),
            java.util.Map.entry("time_frame", new int[]{0, 248, 320, 16}),
            java.util.Map.entry("time_fill", new int[]{0, 266, 312, 6}),
            java.util.Map.entry("ryurin_off", new int[]{0, 274, 170, 32}),
            java.util.Map.entry("hanpatsu_off", new int[]{170, 274, 170, 32}),
            java.util.Map.entry("tsugai_off", new int[]{340, 274, 170, 32}),
            java.util.Map.entry("ryurin_on", new int[]{0, 306, 170, 32}),
            java.util.Map.entry("hanpatsu_on", new int[]{170, 306, 170, 32}),
            java.util.Map.entry("tsugai_on", new int[]{340, 306, 170, 32})
    );
    /** dust_frame の溝＝充填域（50%に目盛）。 */
    static final int[] DUST_WIN = {44, 9, 312, 23};
    /** collapse_frame の溝＝崩壊帯（25/50/75%に目盛）。 */
    static final int[] COLLAPSE_WIN = {36, 7, 312, 17};
    /** time_frame の溝＝残り時間帯。 */
    static final int[] TIME_WIN = {4, 5, 316, 11};
    /**
     * One slash flash: the world position it came from, the time it started, its lifetime in the
     * same time units, and a multiplier applied to its alpha.
     */
    @Environment(EnvType.CLIENT)
    private record Edge(class_243 from, double start, int dur, float str) {}

    /**
     * Only edge() appends to this list and only edges() prunes it, dropping an entry once its age
     * exceeds its dur.
     */
    private static final List<Edge> EDGES = new ArrayList<>();
    /** 各演出の開始時刻（負＝未発生）。 */
    private static double cornerAt = -100, cornerBreak = -100, hitAt = -100, logoAt = -100, ryouikiAt = -100;

    /** 大きな「開」のスタンプ時刻。 */
    private static double bigKaiAt = -100;
    /**
     * cornerLen is how long the opening hatch builds up; corners keeps it on screen for cornerLen
     * + 2. capDur stays 0 until caption() sets it.
     */
    private static int cornerLen = 10, capDur;
    /** 被弾時の四隅の強さ。 */
    private static float hitStr = 0;
    /** 字幕スラムの素材キー（cap_＋キー）。 */
    private static String capKey = null;
    /**
     * Starts at -100 so that an age test against it fails until a trigger has set it.
     */
    private static double capAt = -100;
    /** 警告の強さ（0〜1・強いほど濃い）。{@link #planeBorder} が画面の端に描く。 */
    public static float planeWarn = 0f;

    /**
     * Unlike the other triggers, this one stamps the time itself through ClientState.now(), and
     * edges() later subtracts that stamp from render's time.
     */
    static void edge(class_243 from, int dur, float str) {
        EDGES.add(new Edge(from, ClientState.now(), dur, str));
    }

    /**
     * Clears any earlier break, so a break left over from a previous opening doesn't cut the new
     * one short.
     */
    static void corner(double now, int len) {
        cornerAt = now;
        cornerLen = len;
        cornerBreak = -100;
    }

    /** {@link #corner} の開始時刻。 */
    static double cornerAt() {
        return cornerAt;
    }

    static void cornerBreak(double now) {
        // A break counts only while the opening is still on screen. With cornerLen 10 and cornerAt
        // 100, a break at 111 is kept and one at 112 is ignored. Once it is set, corners stops
        // drawing the opening and draws the falling set instead.
        if (now - cornerAt < cornerLen + 2) cornerBreak = now;
    }

    /**
     * The strength scales the alpha of the hit hatch, which fades linearly to zero over 3.5 time
     * units.
     */
    static void hitLines(double now, float str) {
        hitAt = now;
        hitStr = str;
    }

    /**
     * Only one caption exists at a time, so a new call replaces the key, start and duration of any
     * caption still showing.
     */
    static void caption(String key, double now, int dur) {
        capKey = key;
        capAt = now;
        capDur = dur;
    }

    /**
     * render starts this slam 2 time units after the recorded time.
     */
    static void logo(double now) {
        logoAt = now;
    }

    /**
     * Sets the start time of the top-row slam in render.
     */
    static void ryouiki(double now) {
        ryouikiAt = now;
    }

    /**
     * Sets the start time of the large stamp slam in render.
     */
    static void bigKai(double now) {
        bigKaiAt = now;
    }

    // ---- 状態が切り替わった瞬間の効果音 ----
    private static int lastFlags = 0, lastDustHalf = 0;
    /**
     * Starts at 1, so a first sync that already has worldWait <= 0 plays no sound. The other two
     * start at 0, so a first sync with those states already on does play.
     */
    private static int lastWorldReady = 1;

    /** sukunaFlags/dust/worldWait を見て、状態が切り替わった瞬間だけ1回鳴らす。 */
    public static void onSync() {
        // Only lastFlags is reset here. The dust and wait memories keep their old values while
        // another technique is active.
        if (!SukunaTechnique.ID.equals(ClientState.technique)) {
            lastFlags = 0;
            return;
        }
        int now = SukunaClientState.sukunaFlags;
        // Bits 1 and 2 are the two cook steps, and bit 8 marks the shrine as running. Going from 1
        // to 3 plays COOK_READY. Going from 1 to 11 plays COOK_STEP instead, because bit 8 blocks
        // the ready sound and falls through to the newly set bit 2.
        boolean cookSingleNew = ((now & 1) != 0 && (lastFlags & 1) == 0) || ((now & 2) != 0 && (lastFlags & 2) == 0);
        boolean cookBoth = (now & 3) == 3;
        boolean cookBothLast = (lastFlags & 3) == 3;
        boolean roading = (now & 8) != 0;
        if (cookBoth && !cookBothLast && !roading) Sfx.ui(SukunaSounds.COOK_READY, 1f, 1f);
        else if (cookSingleNew) Sfx.ui(SukunaSounds.COOK_STEP, 0.6f, 1f);

        // The 50-dust mark counts only while bit 8 is set. Falling below 50 or clearing the bit
        // re-arms the sound.
        boolean dustHalf = (now & 8) != 0 && SukunaClientState.dust >= 50;
        if (dustHalf && lastDustHalf == 0) Sfx.ui(SukunaSounds.COOK_READY, 1f, 1.12f); // 塵が半分に達した
        boolean worldReady = SukunaClientState.worldWait <= 0;
        if (worldReady && lastWorldReady == 0) Sfx.ui(SukunaSounds.COOK_READY, 1f, 0.9f); // 待ちが明けた
        // The memories are written only after every comparison, so each comparison sees the
        // previous call's values.
        lastFlags = now;
        lastDustHalf = dustHalf ? 1 : 0;
        lastWorldReady = worldReady ? 1 : 0;
    }
    /** 毎フレーム。画面端・四隅・被術者UI・自分用HUD・字幕とスラムを描く。 */

    public static void render(class_332 ctx, float td) {
        // With no local player nothing is drawn this frame, and EDGES isn't pruned either.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // Every effect age in this frame is measured from this single partial-tick time.
        double now = ClientState.time(td);
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        boolean padCine = ClientState.cine; // 演出中かつリグ稼働中は画面端系を出さない
        // The screen-edge group is hidden only when the cinematic flag and the rig are both
        // active. The owner HUD further down hides on the flag alone.
        if (!padCine || !ClientState.dev.rigActive()) {
            edges(ctx, mc, now, sw, sh);
            planeBorder(ctx, now, sw, sh);
            corners(ctx, now, sw, sh);
        }
        // 範囲内にいる他人の御厨子を被術者UIの対象にする
        ShrineFx.View inRange = null;
        // A shrine qualifies when it is active or in phase 3, belongs to someone else, and the
        // player stands within its radius. The loop keeps the last match, so overlapping shrines
        // still give only one victim UI.
        for (var v : ShrineFx.SHRINES.values()) {
            if ((v.active() || v.phase == 3) && !v.isOwner(mc.field_1724) && mc.field_1724.method_19538().method_1022(v.pos) <= v.r) inRange = v;
        }
        if (inRange != null) victim(ctx, mc, inRange, now, sw, sh);
        if (SukunaTechnique.ID.equals(ClientState.technique) && !padCine) // 自分用HUD。演出中は隠す
            owner(ctx, mc, now, sw, sh);
        // 字幕スラム。警告中は kamino の字幕を出さない（警告は被術者UIが描く）
        boolean kaminoWarn = inRange != null && ShrineFx.warnActive(inRange, now);
        // The caption shows while its age is under capDur, except the "kamino" caption, which is
        // suppressed while that shrine's warning is up.
        if (capKey != null && now - capAt < capDur && !(kaminoWarn && capKey.equals("kamino"))) {
            double age = now - capAt;
            // Alpha comes from the normalized age age / capDur, so the fade scales with whatever
            // duration caption() was given.
            float cAlpha = (float) Easing.life(age / capDur, 0.08, 0.75);
            // Base width is half the screen width capped at 400, so sw 1000 gives 400. An extra up
            // to 10% is added and falls away as the eased 0–6 progress reaches 1.
            float cSize = Math.min(sw * 0.5f, 400f) * (float) (1.0 + 0.1 * (1.0 - Easing.outBack(Easing.prog(age, 0, 6), 2)));
            float baseY = sh * 0.74f; // 画面下部
            // With sh 480, 0.74·sh is 355.2 while sh − 150 is 330, so the caption moves up to 330
            // when a victim UI is shown.
            if (inRange != null) baseY = Math.min(baseY, sh - 150); // 被術者UIと重ならないよう上げる
            float capCy = ChatLayout.captionCy(mc, sw / 2f, baseY, cSize / 2f, (cSize / 16f));
            Hud.img(ctx, ui("cap_" + capKey), sw / 2f, capCy, cSize, 8, cAlpha, 0);
        }
        // Each slam gets its current age. Before a trigger the start is -100, so the age is large.
        Hud.slam(ctx, RYOUIKI, now - ryouikiAt, 24, sw / 2f, sh * 0.11f, sw * 0.30f, 4); // TENKAI=上段
        Hud.slam(ctx, LOGO, now - logoAt - 2, 42, sw / 2f, sh * 0.27f, sw * 0.46f, 4);
        Hud.slam(ctx, KAI, now - bigKaiAt, 22, sw / 2f, sh * 0.14f, sh * 0.20f, 1);
        // Resets the colour and blend that the helpers above may have changed, so later HUD
        // drawing isn't tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
    }

    // ---- 画面端の斬撃（来た方向の側に出す。方向は視点基準）----
    private static void edges(class_332 ctx, class_310 mc, double now, int sw, int sh) {
        // Pruning first keeps t at or below 1 for every entry drawn in the loop below.
        EDGES.removeIf(e -> now - e.start > e.dur);
        float yaw = mc.field_1773.method_19418().method_19330();
        for (Edge e : EDGES) {
            double t = (now - e.start) / e.dur;
            float a = (float) (Easing.life(t, 0.08, 0.55) * e.str);
            class_243 rel = e.from.method_1020(mc.field_1724.method_19538());
            // Turns the source's direction relative to the player into an angle, subtracts the
            // camera yaw, and wraps the result to a signed angle. A negative value lights the left
            // strip and a positive one the right.
            float rel2 = class_3532.method_15393((float) Math.toDegrees(Math.atan2(-rel.field_1352, rel.field_1350)) - yaw);
            // For example, −90 draws only the left strip, while 20 or 170 counts as front or back
            // and draws both strips at 0.75 strength.
            boolean front = Math.abs(rel2) < 35 || Math.abs(rel2) > 150; // 正面・真後ろは両側へ弱めに出す
            // The strip starts at 9% of screen width and narrows to 7.5% at t = 1; with sw 1000
            // that is 90 px down to 75 px.
            float wpx = sw * 0.075f * (1.2f - 0.2f * (float) t);
            if (front || rel2 < 0) edgeStrip(ctx, 0, wpx, sh, a * (front ? 0.75f : 1f), false);
            if (front || rel2 > 0) edgeStrip(ctx, sw, wpx, sh, a * (front ? 0.75f : 1f), true);
        }
    }

    private static void edgeStrip(class_332 ctx, int x, float w, int h, float a, boolean flip) {
        // Skips strips too faint to see, which also avoids touching render state for them.
        if (a <= 0.004f) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE); // 加算合成
        RenderSystem.setShaderColor(1, 1, 1, a);
        RenderSystem.disableCull();
        ctx.method_51448().method_22903();
        // The right strip is placed at x = sw and mirrored by a −1 x scale so it grows inward.
        // Culling is turned off above because the mirror reverses the quad's winding.
        ctx.method_51448().method_46416(x, 0, 0);
        if (flip) ctx.method_51448().method_22905(-1, 1, 1);
        // Stretches the whole 64x512 texture to width w (at least 1 px) and the full screen
        // height.
        ctx.method_25293(EDGE, 0, 0, Math.max(1, (int) w), h, 0, 0, 64, 512, 64, 512);
        ctx.method_51448().method_22909();
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
    }

    /** 警告の強さに応じて、画面の左右端と上下に帯を出す。 */
    private static void planeBorder(class_332 ctx, double now, int sw, int sh) {
        // planeWarn is public and is set outside this class; nothing here decays it.
        if (planeWarn <= 0.01f) return;
        // The pulse swings between 0.7 and 1.0, and above strength 0.5 it runs at the faster rate.
        float pulse = 0.85f + 0.15f * class_3532.method_15374((float) now * (planeWarn > 0.5f ? 1.6f : 0.6f)); // 強いほど速く脈打つ
        // The side band is 5% of screen width at strength 0 and 17% at strength 1.
        float wpx = sw * (0.05f + 0.12f * planeWarn); // 端の帯の幅
        edgeStrip(ctx, 0, wpx, sh, planeWarn * pulse, false);
        edgeStrip(ctx, sw, wpx, sh, planeWarn * pulse, true); // 左右＝EDGEと同じ縁をミラー
        // 上下にグラデーションの帯
        int bh = (int) (sh * (0.04 + 0.10 * planeWarn));
        // Alpha tops out at 200 when strength and pulse are both 1, giving 0xC8FFFFFF. Each band
        // runs from that colour at the screen edge to fully transparent toward the middle.
        int a = (int) (200 * planeWarn * pulse);
        int col = (a << 24) | 0xFFFFFF;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        ctx.method_25296(0, 0, sw, bh, col, col & 0xFFFFFF);
        ctx.method_25296(0, sh - bh, sw, sh, col & 0xFFFFFF, col);
        RenderSystem.defaultBlendFunc();
    }

    // ---- 四隅のハッチ（開幕／破り／被弾）----
    private static void corners(class_332 ctx, double now, int sw, int sh) {
        // Every hatch is sized from screen height, at 38% of it, so it keeps its shape across
        // aspect ratios.
        float s = sh * 0.38f;
        double t0 = now - cornerAt;
        // The opening set stays while its age is under cornerLen + 2 and no break has been
        // recorded.
        if (t0 >= 0 && t0 < cornerLen + 2 && cornerBreak < 0) {
            // 進むほど明るく、揺らぎと走りが速くなる
            double u = Easing.clamp01(t0 / cornerLen);
            // Brightness rises from 0.45 to 1 with progress u and is multiplied by a flicker
            // between 0.5 and 1. Both the flicker and the drift (run, wrapping at 24) speed up as
            // u grows.
            cornerSet(ctx, sw, sh, s, (float) ((0.45 + 0.55 * u) * (0.75 + 0.25 * Math.sin(now * (1.2 + 3.0 * u)))), (float) (now * (4 + 10 * u) % 24.0), 0, false);
        }
        double tb = now - cornerBreak;
        // After a break, alpha fades linearly over 10 units while drop grows with the square of
        // the age, so at tb = 5 every corner has fallen 40 px.
        if (cornerBreak >= 0 && tb < 10) cornerSet(ctx, sw, sh, s, (float) (1 - tb / 10), 0, (float) (tb * tb * 1.6), false);
        double th = now - hitAt;
        // The hit set is drawn at 80% size and blended additively; its run advances 18 per unit of
        // age.
        if (th >= 0 && th < 3.5) // 被弾＝加算
            cornerSet(ctx, sw, sh, s * 0.8f, (float) (hitStr * (1 - th / 3.5)), (float) (th * 18), 0, true);
    }

    private static void cornerSet(class_332 ctx, int sw, int sh, float s, float a, float run, float drop, boolean add) {
        if (a <= 0.004f) return;
        RenderSystem.enableBlend();
        if (add) RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, a);
        RenderSystem.disableCull();
        for (int k = 0; k < 4; k++) {
            // k takes the values 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Negative
            // scales mirror the single texture so that each copy faces inward from its corner.
            boolean rx = k % 2 == 1, by = k >= 2;
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(rx ? sw : 0, (by ? sh : 0) + drop, 0);
            ctx.method_51448().method_22905(rx ? -1 : 1, by ? -1 : 1, 1);
            // This offset is applied after the mirror, so positive run moves each copy inward
            // along its own diagonal, and the −20 pulls it back toward the edge at run 0.
            ctx.method_51448().method_46416(run * 0.5f, run * 0.9f - 20, 0); // 走り＝対角方向へずらす
            int px = Math.round(s);
            ctx.method_25293(CORNER, 0, 0, px, px, 0, 0, 256, 256, 256, 256);
            ctx.method_51448().method_22909();
        }
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
    }

    // ---- 被術者UI（脱出方向と距離／崩壊／残り時間／塵の段／警告）----
    private static void victim(class_332 ctx, class_310 mc, ShrineFx.View v, double now, int sw, int sh) {
        class_327 f = mc.field_1772;
        double age = v.age(0);
        // Horizontal vector from the shrine centre to the player, with height ignored; pointing
        // along it leads out of the range.
        class_243 rel = mc.field_1724.method_19538().method_1020(v.pos).method_18805(1, 0, 1);
        // Distance left to the edge, clamped at 0. For example, radius 30 at distance 22 leaves 8,
        // which is inside the 12 danger zone.
        double remain = Math.max(0, v.r - mc.field_1724.method_19538().method_1022(v.pos));
        boolean kaminoWarn = ShrineFx.warnActive(v, now);
        // The blink flips every 2.5 time units. The next line places the UI just above the status
        // display, and never lower than 62 px above the bottom.
        boolean blinkOn = ((int) Math.floor(now / 2.5)) % 2 == 0; // 点滅
        // ステータス表示のすぐ上に置く
        int top = Math.min(sh - 62, sh - HudLayout.statusHeight(mc) - 3);

        // 脱出方向の矢印と縁までの距離
        float yaw = mc.field_1773.method_19418().method_19330();
        // When the player stands almost exactly at the centre, the vector has no usable direction,
        // so the camera yaw is used and the arrow ends up pointing straight ahead.
        float dir = rel.method_1027() < 1e-4 ? yaw : (float) Math.toDegrees(Math.atan2(-rel.field_1352, rel.field_1350));
        float arrow = (float) Math.toRadians(class_3532.method_15393(dir - yaw));
        boolean danger = remain <= 12; // 縁まで12m以内
        float arrA = kaminoWarn ? (blinkOn ? 1f : 0.35f) : 0.95f;
        int arrCol = kaminoWarn && danger ? 0xFFF3C4 : 0xFFFFFF;
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(((arrCol >> 16) & 255) / 255f, ((arrCol >> 8) & 255) / 255f, (arrCol & 255) / 255f, 1f);
        Hud.img(ctx, ARROW, sw / 2f - 118, top + 4, 24, 1, arrA, arrow);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
        String rLbl = "伏魔御厨子の範囲内　脱出まで ";
        String rVal = String.format("%dm", (int) Math.ceil(remain));
        int w = f.method_1727(rLbl), vw = f.method_1727(rVal);
        // The value is drawn at scale 2, so its width counts twice when centring. With w 150 and
        // vw 12 the label starts at sw/2 − 87.
        int lx = (int) (sw / 2f - (w + vw * 2) / 2);
        ctx.method_25303(f, rLbl, lx, top, 0xFFE9E2E2);
        // The value is raised 8 px so the doubled text lines up with the normal-size label.
        PixelText.draw(ctx, f, rVal, lx + w, top - 8, 2, kaminoWarn && danger ? (blinkOn ? 0xFFFFF3C4 : 0xFFFBD45E) : 0xFFFFFFFF, 0);

        // 崩壊と残り時間のバー
        int bw = 180, bx = sw / 2 - bw / 2, by = top - 36;
        bar(ctx, "collapse_frame", "collapse_fill", COLLAPSE_WIN, bx, by, bw, v.crack / 100f, 1f);
        label(ctx, f, "崩", "collapse_frame", COLLAPSE_WIN, bx, by, bw, 0xFF45E7FF, 1f); // 帯の左端のラベル
        ctx.method_25303(f, "崩壊 " + v.crack + "%", bx + bw + 6, by + 3, 0xFF45E7FF); // 数値はバーの脇
        // remT is counted in the same units as v.total and v.age. The label divides it by 20 and
        // rounds up, so 41 shows 3 seconds.
        int remT = (int) Math.max(0, v.total - age);
        bar(ctx, "time_frame", "time_fill", TIME_WIN, bx, by + 17, bw, remT / (float) v.total, 1f);
        ctx.method_25303(f, "残り " + (remT / 20 + (remT % 20 > 0 ? 1 : 0)) + " 秒", bx + bw + 6, by + 15, 0xFFE2E2E2);
        // 塵を5段のドットで出す
        double dust = v.dust(age);
        // Each fifth of dust lights one dot. The tiny epsilon keeps a value that lands a hair
        // under a step boundary, such as 0.3999999 for 2/5, at 2 lit dots instead of 1.
        int lit = (int) Math.floor(dust * 5 + 1e-6);
        // During a warning every dot is hot. Otherwise lit dots turn hot once dust reaches half,
        // and unlit dots stay empty.
        for (int i = 0; i < 5; i++)
            dot(ctx, kaminoWarn ? "dot_hot" : (i < lit ? (dust >= 0.5 ? "dot_hot" : "dot_full") : "dot_empty"), bx + i * 14 + 2, by - 14);
        if (dust >= 0.5) { // 半分を超えたら「竈」の札
            float sa = kaminoWarn ? (blinkOn ? 1f : 0.5f) : 0.95f;
            PixelUi.box(ctx, bx + 74, by - 17, bx + 102, by - 3, PixelUi.withAlpha(0xF00A0608, sa), PixelUi.withAlpha(0xFF6A3010, sa), 0);
            PixelText.centered(ctx, f, "竈", bx + 74 + 14, by - 17 + 7, 1, PixelText.alpha(0xFFFBD45E, sa), 0);
        }

        if (kaminoWarn) { // 警告中は中央に大きな「竈」
            float sa = blinkOn ? 1f : 0.45f;
            // The big sign starts 25% larger at the moment of the warning and eases back to its
            // base size as the 0–6 progress completes.
            float pop2 = (float) (1 + 0.25 * (1 - Easing.outBack(Easing.prog(now - v.warnAt, 0, 6), 2)));
            // With sw 1000 the base width is min(200, 150) = 150. The box is ks wide and ks/2
            // tall, centred at 34% of screen height.
            float ks = Math.min(sw * 0.20f, 150f) * pop2;
            int x1 = Math.round(sw / 2f - ks / 2), x2 = Math.round(sw / 2f + ks / 2);
            int y1 = Math.round(sh * 0.34f - ks / 4), y2 = Math.round(sh * 0.34f + ks / 4); // 縦横比 1:2 の長方形
            PixelUi.box(ctx, x1, y1, x2, y2, PixelUi.withAlpha(0xF00A0608, sa), PixelUi.withAlpha(0xFF3A1A0C, sa), 0);
            ctx.method_25294(x1 + 8, y1 + 4, x2 - 8, y1 + 5, PixelUi.withAlpha(0xFFFBD45E, sa)); // 上下の飾り線
            ctx.method_25294(x1 + 8, y2 - 5, x2 - 8, y2 - 4, PixelUi.withAlpha(0xFFFBD45E, sa));
            // Text scale is ks/2 · 0.6 / 8, rounded and at least 2; ks 150 gives 22.5/8, which
            // rounds to 3.
            PixelText.centered(ctx, f, "竈", sw / 2f, sh * 0.34f, Math.max(2, Math.round(ks / 2 * 0.6f / 8)), PixelText.alpha(0xFFFBD45E, sa), 0xFF2C0D07);
        }
    }

    // ---- 自分用HUD（左下：御厨子の塵と残り時間／相手数／詠唱）----
    private static void owner(class_332 ctx, class_310 mc, double now, int sw, int sh) {
        class_327 f = mc.field_1772;
        int flags = SukunaClientState.sukunaFlags;
        boolean roading = (flags & 8) != 0;
        // Rows stack upward from baseY in 10 px steps. maxW keeps the widest row so the area
        // claimed at the end covers everything drawn.
        int x = 4, baseY = HudLayout.leftBottom(sh), dy = 10, colW = HudLayout.leftWidth(mc, sw);
        int y = baseY, maxW = 0;
        // 下から上へ積む
        if (roading) { // 御厨子の展開中：塵のメーターと残り時間
            y -= dy;
            String dval = SukunaClientState.dust >= 50 ? "開 可" : SukunaClientState.dust + "%";
            // The bar fills the space left in the column after the label and the widest value
            // text, kept between 24 and 70 px.
            int barW = Math.max(24, Math.min(70, colW - f.method_1727("塵") - f.method_1727("開 可") - 8));
            PixelText.draw(ctx, f, "塵", x, y, 1, 0xFFD9CFC2, 0);
            int brx = x + f.method_1727("塵") + 3;
            float frac = class_3532.method_15363(SukunaClientState.dust / 100f, 0, 1);
            int col = frac >= 0.5f ? 0xFFEC8529 : 0xFFB8AC9C;
            PixelUi.meter(ctx, brx, y + 1, barW, 6, frac, col, 0xFF1A1418, 0.5f);
            ctx.method_25303(f, dval, brx + barW + 3, y, SukunaClientState.dust >= 50 ? 0xFFFBD45E : 0xFFD9CFC2);
            // The width is measured with the longer "開 可" text, so the claimed width doesn't jump
            // when the value changes to a percentage.
            int dustRight = brx + barW + 3 + f.method_1727("開 可") - x;
            maxW = Math.max(maxW, dustRight);
            y -= dy;
            int sL = SukunaClientState.shrineLeft;
            // Under 60 left, the line turns red on alternate 3-unit spans; at the 20-per-second
            // rate shown in the label, that is the last 3 seconds.
            boolean worried = sL < 60 && ((int) (now / 3) % 2 == 0);
            String al = "伏魔御厨子 残り " + (sL / 20 + (sL % 20 > 0 ? 1 : 0)) + " 秒";
            ctx.method_25303(f, al, x, y, worried ? 0xFFFF6B6B : 0xFFE2E2E2); // 残り少ないと点滅
            maxW = Math.max(maxW, f.method_1727(al));
        } else if (SukunaClientState.foes > 1) { // 相手が複数だと開は使えない
            y -= dy;
            String al = "相手 " + SukunaClientState.foes + "（開は使えない）";
            ctx.method_25303(f, al, x, y, 0xFFFF8A8A);
            maxW = Math.max(maxW, f.method_1727(al));
        }
        int chant = SukunaClientState.chant;
        String[] chw = {"龍鱗", "反発", "番いの流星"};
        // Rows are drawn from c = 2 upward, so 龍鱗 ends up on top. A row is lit when chant exceeds
        // its index: chant 2 lights the first two, 4 adds 狙い to the last row, and 5 shows 固定.
        if (chant > 0) for (int c = 2; c >= 0; c--) {
            y -= dy;
            boolean lit2 = chant > c;
            PixelText.draw(ctx, f, "／", x, y, 1, lit2 ? 0xFFFBD45E : 0xFF6A6268, 0);
            PixelText.draw(ctx, f, chw[c], x + 12, y, 1, lit2 ? 0xFFFFFFFF : 0xFF6A6268, 0);
            int cw2 = 12 + f.method_1727(chw[c]);
            if (c == 2 && chant >= 4) { // 4段目以降は狙い／固定を添える
                String fence = chant >= 5 ? "固定" : "狙い";
                ctx.method_25303(f, fence, x + cw2 + 6, y, chant >= 5 ? 0xFFFFFFFF : 0xFFE2E2E2);
                cw2 += 6 + f.method_1727(fence);
            }
            maxW = Math.max(maxW, cw2);
        }
        // Space is reserved only when at least one row was drawn, that is, when y has moved above
        // baseY.
        if (y < baseY) { // 使った領域をチャットとHUDレイアウトに申告
            ChatLayout.reserveLeft(y - 2);
            HudLayout.claim("left.sukuna", x, y, x + maxW, baseY, true);
        }
    }

    // ---- COOK 格子の描画ヘルパ ----
    /** 枠の左端の溝の前にラベル文字を置く。 */
    static void label(class_332 ctx, class_327 f, String word, String cellName, int[] bar, float cx, float cy, float ww, int col, float a) {
        // Centres the word in the margin left of the groove. For collapse_frame at width 180 the
        // scale is 0.5625, giving an x offset of 19 · 0.5625 ≈ 10.7 and a y centre of 6.75. A cell
        // name missing from CELLS is not checked here.
        int[] c = CELLS.get(cellName);
        float s = ww / c[2];
        PixelText.centered(ctx, f, word, cx + (bar[0] + 2) / 2f * s, cy + c[3] * s / 2f, 1, PixelText.alpha(col, a), 0);
    }

    /** COOK の1マスを width x height に描く（name は {@link #CELLS} のキー）。 */
    static void cell(class_332 ctx, String name, float cx, float cy, float width, float height, float a) {
        // Returns without drawing for an unknown name or near-zero alpha.
        int[] c = CELLS.get(name);
        if (c == null || a <= 0.004f) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, a);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(cx, cy, 0);
        // The atlas region is drawn at its native size and the matrix scale stretches it to the
        // requested width and height.
        ctx.method_51448().method_22905(width / c[2], height / c[3], 1);
        ctx.method_25293(COOK, 0, 0, c[2], c[3], c[0], c[1], c[2], c[3], 512, 512);
        ctx.method_51448().method_22909();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** 枠の寸法に合わせた下地パネルと、溝に嵌めた充填メーター（{@link PixelUi#meter}）を描く。 */
    static void bar(class_332 ctx, String frameCell, String fillSprite, int[] win, float x, float y, float bw, float frac01, float a) {
        int[] fr = CELLS.get(frameCell);
        // The frame's scale comes from the requested width alone; the panel height is the frame
        // height times that scale, so collapse_frame at 180 wide gives 13.5, rounded to 14.
        float s = bw / fr[2];
        int x1 = Math.round(x), y1 = Math.round(y);
        PixelUi.panel(ctx, x1, y1, x1 + Math.round(bw), y1 + Math.round(fr[3] * s), PixelUi.withAlpha(0xE00A0608, a)); // 下地
        // Scales the groove corners. For COLLAPSE_WIN at scale 0.5625 they land at 20, 4, 176 and
        // 10, widened by 1 px on each side, and the meter is kept at least 3 px in each direction.
        int l = x1 + Math.round(win[0] * s) - 1, t = y1 + Math.round(win[1] * s) - 1; // 溝より1px外へ広げる
        int r = x1 + Math.round(win[2] * s) + 1, b = y1 + Math.round(win[3] * s) + 1;
        float frac = class_3532.method_15363(frac01, 0, 1);
        // The fill name only chooses the colour: dust turns orange from half full, collapse is
        // cyan, anything else is light grey.
        int col = switch (fillSprite) {
            case "dust_fill" -> frac >= 0.5f ? 0xFFEC8529 : 0xFFB8AC9C;
            case "collapse_fill" -> 0xFF45E7FF;
            default -> 0xFFE2E2E2;
        };
        // 枠ごとの目盛
        float[] ticks = frameCell.equals("dust_frame") ? new float[]{0.5f} : frameCell.equals("collapse_frame") ? new float[]{0.25f, 0.5f, 0.75f} : new float[0];
        PixelUi.meter(ctx, l, t, Math.max(3, r - l), Math.max(3, b - t), frac, PixelUi.withAlpha(col, a), PixelUi.withAlpha(0xFF1A1418, a), ticks);
    }

    /** 塵の段ドット（dot_hot／dot_full／それ以外は空）。 */
    static void dot(class_332 ctx, String kind, int px, int py) {
        // Each dot is an 8x8 box; any kind other than the two named ones draws the empty style.
        switch (kind) {
            case "dot_hot" -> PixelUi.box(ctx, px, py, px + 8, py + 8, 0xFFFBD45E, 0xFFFFF3C4, 0xFFEC8529);
            case "dot_full" -> PixelUi.box(ctx, px, py, px + 8, py + 8, 0xFFB8AC9C, 0xFFD9CFC2, 0xFF5E4E44);
            default -> PixelUi.box(ctx, px, py, px + 8, py + 8, 0xD00A0608, 0xFF3A3438, 0);
        }
    }

    /**
     * リングの扇形塗り（GUI座標・cx/cy=中心・size=外径）。frac（0..1）ぶん上から時計回りに、
     * ring_fill の絵を三角形の扇で貼る。
     */
    static void arc(class_332 ctx, float cx, float cy, float size, float frac) {
        if (frac <= 0f) return;
        int[] fc = CELLS.get("ring_fill");
        // UV centre and radius of the ring_fill cell in 0–1 atlas units: (192+32)/512 = 0.4375,
        // (80+32)/512 = 0.21875 and 32/512 = 0.0625.
        float cu = (fc[0] + fc[2] / 2f) / 512f, cv = (fc[1] + fc[3] / 2f) / 512f, accR = (fc[2] / 2f) / 512f;
        // Uses the current matrix, so any translate or scale already pushed on the context also
        // applies to the arc.
        Matrix4f m = ctx.method_51448().method_23760().method_23761();
        RenderSystem.setShader(class_757::method_34543); // posTexColor
        RenderSystem.setShaderTexture(0, COOK);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27379, class_290.field_1575); // TRIS
        final int ARC_ARMS = 48; // 一周あたりの分割数
        // The number of triangles grows with the fraction, with at least 1: frac 0.25 gives 12,
        // each spanning 7.5°.
        int arms = Math.max(1, (int) Math.ceil(ARC_ARMS * frac));
        float r = size / 2f;
        for (int i = 0; i < arms; i++) { // 時計回り＝上→右→下→左
            // Angles start at the top (−π/2). Screen y grows downward, so increasing angles sweep
            // clockwise.
            double a0 = -Math.PI / 2 + Math.PI * 2 * frac * i / arms;
            double a1 = -Math.PI / 2 + Math.PI * 2 * frac * (i + 1) / arms;
            // 中心と弧上の2点で1枚の三角形
            buf.method_22918(m, cx, cy, 0).method_22913(cu, cv).method_1336(255, 255, 255, 255).method_1344();
            // Each triangle is emitted as centre, far point, near point, and its texture
            // coordinates follow the same angles on the ring_fill circle.
            buf.method_22918(m, cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, 0)
                    .method_22913(cu + accR * (float) Math.cos(a1), cv + accR * (float) Math.sin(a1)).method_1336(255, 255, 255, 255).method_1344();
            buf.method_22918(m, cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r, 0)
                    .method_22913(cu + accR * (float) Math.cos(a0), cv + accR * (float) Math.sin(a0)).method_1336(255, 255, 255, 255).method_1344();
        }
        // Submits all the triangles in one draw call after the loop.
        class_286.method_43433(buf.method_1326());
    }
}
