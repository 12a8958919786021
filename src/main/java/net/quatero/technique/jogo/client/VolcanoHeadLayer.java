/*
 * Draws a glowing head model over living entities wearing the jogo head item and spawns smoke,
 * ember and steam particles from its crater and ears. register() has the glow model loaded and
 * attaches Layer to renderers whose model is class_572. Layer pulses brightness faster for
 * entities in VolcanoClientState.RAGING and dims it by COOL. tick() uses point() to turn
 * model-pixel offsets into world positions and switches to steam only while cooling.
 */
package net.quatero.technique.jogo.client;

import java.util.function.ToDoubleFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.QuateroParticle;
import net.quatero.technique.jogo.CraterCaster;
import net.quatero.technique.jogo.JogoModule;
import net.minecraft.class_1059;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_976;

/** 머리 글로우 레이어 — 레이지/냉각에 따라 밝기가 바뀌는 발광 모델과 분화구 FX. */
@Environment(EnvType.CLIENT)
public final class VolcanoHeadLayer {
    private VolcanoHeadLayer() {}

    /** 머리 발광 모델. */
    public static final net.minecraft.class_2960 GLOW =
            net.quatero.Quatero.id("item/jogo_head_glow");
    /** 분화구 위치 — 머리 상단 (모델 픽셀). */
    static final class_243 CRATER = new class_243(0, 13, 0);
    /** 양 귀 위치 (모델 픽셀), point()로 월드 좌표 변환. */
    static final class_243 EAR_R = new class_243(-8, 4.5, 0);
    static final class_243 EAR_L = new class_243(8, 4.5, 0);

    public static int glowFrames, smokePuffs, coolFrames;
    /** 냉각 정도 공급자 (0 = 냉각 없음). */
    public static ToDoubleFunction<class_1309> COOL = e -> 0;

    static void register() {
        // GLOW must be added here so getModel(GLOW) in the layer finds a baked model.
        net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin.register(
                ctx -> ctx.addModels(GLOW));
        net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback.EVENT
                .register((type, renderer, helper, ctx) -> {
                    // Only renderers with a class_572 model get the layer, because the layer casts
                    // its context model to class_572 to read the head part.
                    if (renderer.method_4038() instanceof class_572) {
                        helper.register(new Layer<>(renderer));
                    }
                });
    }

    /** 머리 슬롯에 조고 머리를 썼는지 — 레이어/틱 게이트. */
    public static boolean wears(class_1297 e) {
        // Any non-living entity, or a head-slot stack that does not match JogoModule.JOGO_HEAD,
        // gives false.
        return e instanceof class_1309 le
                && le.method_6118(class_1304.field_6169).method_31574(JogoModule.JOGO_HEAD);
    }

    @Environment(EnvType.CLIENT)
    static final class Layer<T extends class_1309, M extends net.minecraft.class_583<T>>
            extends class_3887<T, M> {
        private final class_5819 random = class_5819.method_43047();

        Layer(class_3883<T, M> ctx) { super(ctx); }

        @Override
        public void method_4199(class_4587 ms, class_4597 vcp, int light, T e,
                                float la, float ld, float td, float ap, float yaw, float pitch) {
            if (!wears(e)) return;
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            net.minecraft.class_1087 model = ((net.fabricmc.fabric.api.client.model.loading.v1
                    .FabricBakedModelManager) mc.method_1554()).getModel(GLOW);
            // Both early returns happen before the matrix push, so the final pop always balances
            // it.
            if (model == null || model == mc.method_1554().method_4744()) return;
            ms.method_22903();
            // 아기 모델 머리 변환
            if (e.method_6109()) {
                ms.method_46416(0, 0.03125f, 0);
                ms.method_22905(0.7f, 0.7f, 0.7f);
                ms.method_46416(0, 1, 0);
            }
            ((class_572<?>) method_17165()).method_2838().method_22703(ms);
            class_976.method_32798(ms, false);
            ms.method_46416(-0.5f, -0.5f, -0.5f);
            // 글로우 펄스 (레이지=빠르고 밝음, 평상시=느린 호흡). 냉각 시 어두워짐
            double now = net.quatero.client.ClientState.time(td);
            // Raging gives 0.90 to 1.00 on a fast wave; otherwise 0.64 to 0.92 on a slow wave
            // whose phase is offset by the entity id, so wearers do not pulse together.
            float b = VolcanoClientState.RAGING.containsKey(e.method_5628())
                    ? 0.95f + 0.05f * (float) Math.sin(now * 0.9)
                    : 0.78f + 0.14f * (float) Math.sin(now * 0.16 + e.method_5628());
            double cool = COOL.applyAsDouble(e);
            // Full cooling (1.0) multiplies by 0.18, so a resting 0.78 falls to about 0.14.
            if (cool > 0.0) { b *= (float) (1 - 0.82 * cool); coolFrames++; }
            class_4588 buf = vcp.getBuffer(class_1921.method_23026(class_1059.field_5275));
            // Reseeding every frame makes method_4707 return the same selection each frame.
            random.method_43052(42L); // 고정 시드로 쿼드 선택 고정
            int quads = 0;
            // Quads for each class_2350 value and then the face-less (null) ones are emitted with
            // colour b and a constant light value instead of the light argument.
            for (net.minecraft.class_2350 dir : net.minecraft.class_2350.values()) {
                for (class_777 q : model.method_4707(null, dir, random)) {
                    buf.method_22919(ms.method_23760(), q, b, b, b, 0xF000F0,
                            class_4608.field_21444);
                    quads++;
                }
            }
            for (class_777 q : model.method_4707(null, null, random)) {
                buf.method_22919(ms.method_23760(), q, b, b, b, 0xF000F0,
                        class_4608.field_21444);
                quads++;
            }
            // Counts only frames that actually drew a quad.
            if (quads > 0) glowFrames++;
            ms.method_22909();
        }
    }

    /** 머리 기준 모델 픽셀 좌표를 월드 좌표로 변환. */
    static class_243 point(class_1309 e, class_243 px, float td) {
        // by interpolates between field_6259 and field_6241 by td; with hy it builds fwd, right,
        // and a third axis from method_1030(hy - 90, by), all tilting with hy.
        float by = net.minecraft.class_3532.method_17821(td, e.field_6259, e.field_6241);
        float hy = e.method_5695(td);
        class_243 fwd = class_243.method_1030(hy, by);
        class_243 right = class_243.method_1030(hy - 90, by).method_1036(fwd);
        class_243 foot = e.method_30950(td);
        double s = 1.0;
        class_243 base;
        // CraterCaster entities use their model scale times 0.9375 and a base at their position
        // plus CraterCaster.neck; others use 0.5 for babies and 1 otherwise.
        if (e instanceof CraterCaster c) {
            s = c.modelScale() * 0.9375;
            base = e.method_30950(td).method_1031(0, CraterCaster.neck(e), 0);
        } else {
            s = e.method_6109() ? 0.5 : 1.0; // 아기=반스케일 모델
            // Base height is 1.5 (1.2 when method_18276 is true) times s times method_17682()/1.8,
            // so an adult whose value is 1.8 gets a base 1.5 above its feet.
            base = foot.method_1031(0, (e.method_18276() ? 1.2 : 1.5) * s
                    * e.method_17682() / 1.8, 0);
        }
        // Offsets divide model pixels by 16 and scale by s: CRATER (0, 13, 0) on an adult lies
        // 0.8125 along the third axis from the base.
        return base
                .method_1019(right.method_1021(px.field_1352 / 16 * s))
                .method_1019(net.minecraft.class_243.method_1030(hy - 90, by).method_1021(px.field_1351 / 16 * s))
                .method_1019(fwd.method_1021(px.field_1350 / 16 * s));
    }

    // =========================================================
    // 머리 FX 틱 — 연기, 불씨, 수증기
    // =========================================================
    static void tick(net.minecraft.class_310 mc) {
        // Nothing runs without a world and player, or while method_1493 is true.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1493()) return;
        long t = mc.field_1687.method_8510();
        for (class_1297 ent : mc.field_1687.method_18112()) {
            if (!(ent instanceof class_1309 e) || !wears(e) || e.method_5767()) continue;
            double d = e.method_5858(mc.field_1724);
            // Skips entities beyond 48 blocks (squared distance 2304), and the camera entity while
            // method_31044().method_31034() holds, keeping particles out of that view.
            if (d > 48 * 48
                    || (e == mc.method_1560()
                        && mc.field_1690.method_31044().method_31034())) continue;
            boolean rage = VolcanoClientState.RAGING.containsKey(e.method_5628());
            class_243 c = point(e, CRATER, 1f);
            // Staggers the schedule per entity: time 100 and id 5 give h = 135, so normal smoke
            // fires (135 % 3 = 0) but no ember (135 % 13 = 5).
            long h = t + e.method_5628() * 7L;
            // Cooling above 0.05 emits only steam, every 2nd tick from the crater and every 3rd
            // from each ear; the continue skips smoke and embers.
            if (COOL.applyAsDouble(e) > 0.05) {
                // 냉각: 분화구와 양 귀에서 수증기
                if (h % 2 == 0) QuateroParticle.spawnBudget("jogo_steam", c,
                        new class_243(FlameFx.R.method_43059() * 0.02, 0.09,
                                FlameFx.R.method_43059() * 0.02), 22)
                        .size(0.12f, 0.5f).color(0xF4F2EE, 0xC8C4BC).alpha(0.6f);
                for (class_243 ear : new class_243[] {EAR_R, EAR_L}) {
                    if (h % 3 == 0) {
                        class_243 ep = point(e, ear, 1f);
                        // Ear steam moves along the line from the head's midline at ear height out
                        // to the ear, normalised and scaled to 0.1 plus a small upward push.
                        QuateroParticle.spawnBudget("jogo_steam", ep,
                                ep.method_1020(point(e, new class_243(0, ear.field_1351, 0), 1f))
                                        .method_1029().method_1021(0.1).method_1031(0, 0.03, 0), 16)
                                .size(0.08f, 0.3f).color(0xF0EEE8, 0xB8B4AC).alpha(0.5f);
                    }
                }
                continue;
            }
            // 연기
            if (h % (rage ? 1 : 3) == 0) {
                QuateroParticle.spawnBudget("jogo_smoke", c
                                .method_1031(FlameFx.R.method_43059() * 0.04, 0, FlameFx.R.method_43059() * 0.04),
                        new class_243(FlameFx.R.method_43059() * 0.004, rage ? 0.07 : 0.035,
                                FlameFx.R.method_43059() * 0.004), rage ? 34 : 46)
                        .size(rage ? 0.16f : 0.09f, rage ? 0.62f : 0.42f)
                        .color(rage ? 0x3A302C : 0xB8B2AA, rage ? 0x15100E : 0x6E6862)
                        .alpha(rage ? 0.75f : 0.42f).drag(0.96f);
                smokePuffs++;
            }
            // 불씨
            if (h % (rage ? 3 : 13) == 0) {
                QuateroParticle.spawnBudget("jogo_ember", c,
                        new class_243(FlameFx.R.method_43059() * 0.03,
                                0.08 + FlameFx.R.method_43058() * 0.06,
                                FlameFx.R.method_43059() * 0.03), 14 + FlameFx.R.method_43048(8))
                        .glow().size(0.05f, 0.015f).color(0xFFD678, 0xF06018).gravity(0.008f);
            }
            // 레이지: 귀 수증기
            if (rage && h % 2 == 0) {
                for (class_243 ear : new class_243[] {EAR_R, EAR_L}) {
                    class_243 ep = point(e, ear, 1f);
                    QuateroParticle.spawnBudget("jogo_steam", ep,
                            ep.method_1020(point(e, new class_243(0, ear.field_1351, 0), 1f))
                                    .method_1029().method_1021(0.12).method_1031(0, 0.02, 0), 16)
                            .size(0.08f, 0.3f).color(0xF0EEE8, 0xB8B4AC).alpha(0.55f);
                }
            }
        }
    }
}
