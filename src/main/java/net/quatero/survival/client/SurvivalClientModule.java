/*
 * Client half of the survival module, plugged into the TechniqueClientModule hooks. initClient
 * registers the awaken packet receiver, the survival sub-systems, entity renderers and
 * ground-effect probes. The other overrides pass per-tick, world-render, HUD and entity hooks on
 * to the survival effect classes, joining their boolean answers with short-circuit OR. An awaken
 * packet is decoded on the network thread and replayed on the client thread by onAwaken. That
 * method spawns world effects for any entity, and for the local player only it records awakenAt,
 * awakenTech and awakenCaption, which awakenHud reads every frame to draw a fading screen flash
 * and a caption bar.
 */
package net.quatero.survival.client;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.CombatFx;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.client.ui.Theme;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.mission.MissionEntities;
import net.quatero.survival.tool.client.ToolClient;
import net.quatero.survival.tool.client.ToolFx;
import net.minecraft.class_1074;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5250;

/** サバイバル系のクライアント側初期化と描画フック。 */
@Environment(EnvType.CLIENT)
public final class SurvivalClientModule implements TechniqueClientModule {
    /**
     * Start time of the local player's last awaken, on the ClientState clock. With a non-negative
     * clock the -1000 default makes the age in awakenHud exceed CAPTION_TICKS, so nothing is drawn
     * until an awaken arrives, and the disconnect handler restores this value.
     */
    static double awakenAt = -1000.0;
    static String awakenTech = "";
    /**
     * Total lifetime of the awaken HUD in ticks; the caption's fade-out window is derived from it.
     */
    static final int CAPTION_TICKS = 100;
    /**
     * Length of the full-screen colour flash at the start of the awaken HUD.
     */
    static final int FLASH_TICKS = 12;
    private static final Random R = new Random();
    /**
     * Sound events built from mod ids; onAwaken plays them as UI sounds only for the local player.
     */
    private static final class_3414 RISE = class_3414.method_47908(Quatero.id("handsign_charge"));
    private static final class_3414 INJECT = class_3414.method_47908(Quatero.id("rules_inject"));

    @Override
    public void initClient() {
        // The payload is a varint entity id followed by a technique id string. Both are read here,
        // and only the decoded values are handed to mc.execute, so onAwaken runs on the client
        // thread where the world may be touched.
        ClientPlayNetworking.registerGlobalReceiver(SurvivalModule.AWAKEN,
                (mc, h, buf, s) -> {
                    int id = buf.method_10816();
                    String tech = buf.method_19772();
                    mc.execute(() -> onAwaken(mc, id, tech));
                });
        // # 切断時に演出状態を持ち越さない
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> awakenAt = -1000.0);

        UnseenClient.init();
        ClientState.dev.init("survival.1");
        MissionClient.init();
        MissionUi.init();
        MissionTypesFx.init();
        PartyClient.init();
        ClientState.dev.init("survival.2");
        GradeHud.init();
        ClientState.dev.init("survival.3");
        MissionSky.register();
        CineClient.init();
        EntityRendererRegistry.register(MissionEntities.HYDRANT, HydrantRenderer::new);
        EntityRendererRegistry.register(MissionEntities.DRAIN_PUMP, DrainPumpRenderer::new);
        EntityRendererRegistry.register(Bosses.GETO_BOSS, GetoBossRenderer::new);
        EntityRendererRegistry.register(Bosses.NAOYA_BOSS, NaoyaBossRenderer::new);
        ClientState.dev.init("survival.4");
        CurseClient.init();
        ToolClient.init();
        ClientState.dev.init("survival.5");
        registerGroundProbes();                              // # 地面プローブの演出を登録
    }

    /** # 地面プローブ/残留演出を種類（curse, combat）ごとに登録する。 */
    private static void registerGroundProbes() {
        // Each probe and linger body catches Throwable and logs it, so a failing effect never
        // escapes into GroundFx.
        GroundFx.probe("curse", at -> {
            try {
                class_310 mc = class_310.method_1551();
                CurseClient.landRing(at, GroundFx.at(at, 3.0), 0x6B2FA8, 0.30f, 2.6f, 18, true);
                C4C5Fx.hatchBurst(at);
                LandGodFx.inkStain(at, 2);
                LandGodFx.fenceUp(mc, at, Curses.CONFIG.landGod.fenceRadius);
                FingerFx.fieldUp(at, 8.0f, 0);
                FingerFx.bulletHit(mc, at, 1.2f, 0);
                Fx.add(new FingerFx.Shockwave(at, 6.0f, 18), true);
                // The field view is stored under the fixed key -1994 with the current time as its
                // start; put replaces any earlier entry with that key, so repeated probes do not
                // pile up entries.
                FingerClient.FIELDS.put(-1994,
                        new FingerClient.FieldView(-1994, 0, at, 8.0f, 4.0f, 40, ClientState.now()));
            } catch (Throwable t) { Quatero.LOG.warn("groundfx probe curse", t); }
        });
        GroundFx.linger("curse", at -> {
            try { LandGodFx.inkStain(at, 3); }
            catch (Throwable t) { Quatero.LOG.warn("groundfx linger curse", t); }
        });
        GroundFx.probe("combat", at -> {
            try { CombatFx.probe(at); }
            catch (Throwable t) { Quatero.LOG.warn("groundfx probe combat", t); }
        });
    }

    @Override
    public void worldChanged(class_310 mc) {
        MissionTypesFx.worldChanged();
        CurseClient.worldChanged();
    }

    @Override
    public boolean hideEntity(class_1297 e) {
        // Short-circuit: UnseenClient.hides is not consulted when the cinematic already hides the
        // entity.
        return CineClient.hideNear(e) || UnseenClient.hides(e);
    }

    @Override
    public boolean holdEntityTick(class_1297 e) {
        // Either the cinematic or a held tool can freeze the entity's tick; ToolFx.tickHeld is
        // skipped when CineClient already holds it.
        return CineClient.holdEntity(e) || ToolFx.tickHeld(e);
    }

    @Override
    public boolean holdEntityRender(class_1297 e) {
        return ToolFx.renderHeld(e);
    }

    @Override
    public void tick(class_310 mc) {
        CineClient.tick(mc);
        EyeLordClient.tick(mc);
        KuchisakeFx.tickScissors(mc);
        MissionClient.tick(mc);
        MissionUi.tick(mc);
        FingerClient.tick(mc);
    }

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        EyeLordFx.renderWorld(ctx);
        CurtainFx.render(ctx);
        FingerFx.renderWorld(ctx);
        Curses2Fx.renderWorld(ctx);
    }

    @Override
    public void hud(class_332 ctx, float td) {
        EyeLordClient.hud(ctx, td);
        FingerClient.hud(ctx, td);
    }

    @Override
    public boolean blockDust(int style, long[] pos, int[] states) {
        if (style != 40) return false;      // # スタイル40だけをここで扱う
        ToolFx.blockDust(pos, states);
        return true;
    }

    @Override
    public boolean entityLook(class_1297 e) {
        return EyeLordFx.looks(e) || LandGodFx.looks(e);
    }

    @Override
    public void afterEntity(class_1297 e, class_243 rel,
                            float td, class_4587 ms,
                            class_4597 vcp) {
        EyeLordFx.afterEntity(e, rel, td, ms, vcp);
        LandGodFx.afterEntity(e, rel, td, ms, vcp);
    }
    /** 覚醒演出：地面陣＋光柱＋上昇螺旋。自分なら画面演出と音も出す */
    private static void onAwaken(class_310 mc, int id, String techId) {
        // A late packet does nothing when no world is loaded or the id does not resolve to an
        // entity in the client world.
        if (mc.field_1687 == null) return;
        class_1297 e = mc.field_1687.method_8469(id);
        if (e == null) return;
        Theme th = Theme.of(techId);
        // # 地面に接地した位置で陣を張る。接地点が拾えないときは足元の少し上
        class_243 gy = GroundFx.ground(e.method_19538(), 2.5);
        // Fallback when no ground point is found: 0.05 above the entity's feet.
        class_243 sc = gy != null ? gy : e.method_19538().method_1031(0, 0.05, 0);
        Fx.ring3d(sc, th.accent(), 0.30f, 7.0f, 30, true);
        Fx.ring3d(sc, th.accent2(), 0.20f, 4.0f, 22, true);
        Fx.pillar(sc, 1.4f, 14.0f, th.accent(), 40);
        // # 上昇螺旋 ×36
        boolean self = (e == mc.field_1724);
        // The angle a = i/36·4π makes the 36 sparks wind two full turns, so i = 9 sits at π. Each
        // spark rises 0.03 per index for the local player (top at 1.15) and 0.06 for others (top
        // at 2.2). Its velocity is the tangent (-sin a, cos a)·0.05 plus a random upward
        // 0.08–0.13.
        for (int i = 0; i < 36; i++) {
            double a = i / 36.0 * Math.PI * 4;
            double rad = 0.9 + R.nextDouble() * 0.3;
            QuateroParticle.spawn("spark",
                    e.method_19538().method_1031(Math.cos(a) * rad, 0.1 + i * (self ? 0.03 : 0.06), Math.sin(a) * rad),
                    new class_243(-Math.sin(a) * 0.05, 0.08 + R.nextDouble() * 0.05, Math.cos(a) * 0.05),
                    18 + R.nextInt(10)).glow().size(0.22f, 0.04f).color(th.accent2(), th.accent());
        }
        // # 画面HUDと音は自分のみ
        if (!self) return;
        // The caption key is resolved once here rather than on every frame.
        awakenAt = ClientState.now();
        awakenTech = techId;
        awakenCaption = captionKey(techId);
        Sfx.ui(RISE, 1.0f, 0.90f);
        Sfx.ui(INJECT, 0.8f, 1.1f);
    }
    /** 技ごとの cap_ 画像があればその個別キー、無ければ共通 sv_awaken。 */
    static String awakenCaption = "sv_awaken";

    /**
     * Returns the fallback when techId is empty or fails to parse as an identifier. Otherwise
     * "ns:xyz" gives "sv_awaken_xyz", which is used only if the resource manager finds the image
     * Hud.ui("cap_sv_awaken_xyz").
     */
    static String captionKey(String techId) {
        class_2960 id = class_2960.method_12829(techId);
        if (id == null || techId.isEmpty()) return "sv_awaken";
        String k = "sv_awaken_" + id.method_12832();
        return class_310.method_1551().method_1478()
                .method_14486(Hud.ui("cap_" + k)).isPresent() ? k : "sv_awaken";
    }

    @Override
    public void hudTop(class_332 ctx, float td) {
        // # シーン中はシーンと暗転のHUDだけを描く
        if (CineClient.camera()) {
            CineClient.hud(ctx, td);
            CurtainFx.hud(ctx, td);
            return;
        }
        // Draw order sets stacking: later calls paint over earlier ones, so the cinematic and
        // curtain layers end up on top.
        BossCardHud.hud(ctx, td);
        KuchisakeScreen.hudSlit(ctx, td);
        KuchisakeScreen.hudWatch(ctx, td);
        awakenHud(ctx, td);
        MissionHud.render(ctx, td);
        PartyClient.hud(ctx, td);
        GradeHud.render(ctx, td);
        MissionClient.hud(ctx, td);
        CineClient.hud(ctx, td);
        CurtainFx.hud(ctx, td);
    }

    static final int[] lastCaption = new int[4];   // # 直近の caption 描画矩形（描かないフレームは 0）
    private static void awakenHud(class_332 ctx, float td) {
        // The rectangle is cleared on every frame, so it reads as all zeros whenever an early
        // return skips the caption.
        lastCaption[0] = lastCaption[1] = lastCaption[2] = lastCaption[3] = 0;
        // The partial tick td keeps the fades smooth between ticks; a negative age or an age past
        // 100 draws nothing.
        double age = ClientState.time(td) - awakenAt;
        if (age < 0 || age > CAPTION_TICKS) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        Theme th = Theme.of(awakenTech);
        if (age < FLASH_TICKS) {
            // Alpha is 0.55 at age 0 and falls toward 0 as the eased flash progress approaches 1.
            double a = 0.55 * (1 - Easing.outCubic(age / FLASH_TICKS));
            // The alpha is scaled to 0–255 and shifted into the top byte over the theme colour's
            // RGB.
            ctx.method_25294(0, 0, sw, sh, ((int) ((float) a * 255) << 24) | (th.accent2() & 0xFFFFFF));
        }
        // The caption starts 6 ticks in, on a clock shifted so that its own fade-in begins at 0
        // while the flash is still fading.
        if (age >= 6) awakenCaption(ctx, age - 6, sw, sh, th);
    }
    private static void awakenCaption(class_332 ctx, double age,
                                      int sw, int sh, Theme th) {
        class_327 tr = class_310.method_1551().field_1772;
        // # フェードイン 0→6t、フェードアウト 74→94t
        float a = (float) (Easing.outCubic(Easing.prog(age, 0, 6)) * (1 - Easing.prog(age, CAPTION_TICKS - 26, CAPTION_TICKS - 6)));
        // Near-invisible frames are skipped entirely, so no layout claim is made and lastCaption
        // stays zero.
        if (a <= 0.03f) return;
        final int CAP_H = 22;
        // # 技名の翻訳があれば技名入りの文、無ければ共通文
        class_2960 tid = class_2960.method_12829(awakenTech);
        // If a translation exists for "technique.quatero.<path>", the technique name, tinted with
        // a lightened accent, is inserted into "msg.quatero.sv.awakened". Otherwise the generic
        // "hud.quatero.awaken" text is used.
        String tkey = tid == null ? "" : "technique.quatero." + tid.method_12832();
        class_5250 core = !tkey.isEmpty() && class_1074.method_4663(tkey)
                ? class_2561.method_43469("msg.quatero.sv.awakened",
                        new Object[]{class_2561.method_43471(tkey).method_27694(s -> s.method_36139(0xFFFFFF & PixelUi.lighten(0xFF000000 | th.accent(), 0.2f)))})
                : class_2561.method_43471("hud.quatero.awaken");
        // The centre line sits at least 58 px above the bottom and 3 px plus half a bar above the
        // bottom HUD. Example: sh=240 and bottomHudTop=200 give min(182, 186) = 182.
        int y = Math.min(sh - 58, ChatLayout.bottomHudTop(class_310.method_1551(), sw, sh) - CAP_H / 2 - 3);
        int barL = 0, barR = sw;
        // # チャット欄と縦に重なるときは上へ逃がし、上が足りなければチャットの右へずらす
        int[] cr = ChatLayout.enabled ? ChatLayout.chatRectHud(class_310.method_1551()) : null;
        // cr is used as left, top, right, bottom. On vertical overlap the bar moves to 4 px above
        // the chat if its top would stay at least 15% down the screen. Example: sh=240 and chat
        // top 150 give yUp=135 and a top of 124 ≥ 36, so it moves up. Otherwise the bar starts
        // just right of the chat.
        if (cr != null && cr[1] < y + CAP_H / 2 + 1 && cr[3] > y - CAP_H / 2 - 1) {
            int yUp = cr[1] - CAP_H / 2 - 4;
            if (yUp - CAP_H / 2 >= sh * 0.15F) y = yUp;
            else barL = cr[2] + 4;
        }
        // Both lastCaption and the HudLayout claim include the 1 px black edges, so the full drawn
        // height is reserved.
        lastCaption[0] = barL; lastCaption[1] = y - CAP_H / 2 - 1;       // # 縁まで含めた領域
        lastCaption[2] = barR; lastCaption[3] = y + CAP_H / 2 + 1;
        HudLayout.claim("caption", barL, y - CAP_H / 2 - 1, barR, y + CAP_H / 2 + 1, false);
        // # 帯＋上下の黒縁＋上端のアクセント線
        ctx.method_25294(barL, y - CAP_H / 2, barR, y + CAP_H / 2, PixelUi.withAlpha(0xB0050608, a));
        ctx.method_25294(barL, y - CAP_H / 2 - 1, barR, y - CAP_H / 2, PixelUi.withAlpha(0xFF000000, a));
        ctx.method_25294(barL, y - CAP_H / 2, barR, y - CAP_H / 2 + 1, PixelUi.withAlpha(0xFFE9C46A, a * 0.8f));
        ctx.method_25294(barL, y + CAP_H / 2, barR, y + CAP_H / 2 + 1, PixelUi.withAlpha(0xFF000000, a));
        // The text is centred on the bar and fitted to its width minus 24 px, with both text
        // colours faded by a.
        PixelText.centered(ctx, tr, core, (barL + barR) / 2f, y, PixelText.fit(tr, core, barR - barL - 24, 2), PixelText.alpha(0xFFFFFFFF, a), PixelText.alpha(0xFF000000, a));
    }
}
