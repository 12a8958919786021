/*
 * Draws extra layers after a living entity's model: scale and slit textures over two of the
 * model's parts, a wing model, and a belly mark decal. Each layer is timed by TideFx maps keyed by
 * entity id (SCALES, SLITS, WINGS, BELLY); the scales also show while a "tide:" animation plays,
 * and every fade uses ClientState.time. TideAnchors.capture runs for every entity, but the layers
 * need a renderer whose model is a class_572. Each drawn layer adds one to a TideClientState frame
 * counter.
 */
package net.quatero.technique.dagon.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_922;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Слои поверх модели тела: чешуя, разрезы, крылья и метка на животе.
 */
@Environment(EnvType.CLIENT)
final class TideBody {
    private TideBody() {}

    /** Текстуры чешуи для широкой и тонкой модели. */
    static final class_2960 SCALES_WIDE = Draw.tex("entity/tide_scales_wide");
    static final class_2960 SCALES_SLIM = Draw.tex("entity/tide_scales_slim");

    /** Текстуры разрезов для широкой и тонкой модели. */
    static final class_2960 SLIT_WIDE = Draw.tex("entity/tide_slit_wide");
    static final class_2960 SLIT_SLIM = Draw.tex("entity/tide_slit_slim");

    /** Вызывается после отрисовки модели живого существа. */
    static void afterLivingModel(class_1309 e, class_922<?, ?> r, class_4587 ms,
                                         class_4597 vcp, int light, float td) {
        TideAnchors.capture(e, r, ms);
        double time = ClientState.time(td);
        int id = e.method_5628();
        // Players with the "slim" model get the slim textures; everything else gets the wide ones.
        boolean slim = e instanceof class_742 p && "slim".equals(p.method_3121());
        String anim = Anim.playing(id);
        Double scaleStart = TideFx.SCALES.get(id);
        float op = 0f;
        // During a tide: animation the opacity pulses between 0.3 and 0.8.
        if (anim != null && anim.startsWith("tide:")) op = 0.55f + 0.25f * (float) Math.sin(time * 0.5);
        // A scale trigger starts at full opacity and fades to 0 over 30 ticks; the higher of the
        // two values wins.
        if (scaleStart != null) op = Math.max(op, (float) class_3532.method_15350(
                1.0 - (time - scaleStart) / 30.0, 0, 1));
        if (op > 0.02f && r.method_4038() instanceof class_572<?> ml) {
            class_4588 sb = vcp.getBuffer(class_1921.method_23026(slim ? SCALES_SLIM : SCALES_WIDE));
            // s is at most 0.45, and red is kept at 0.6 of it.
            float s = op * 0.45f;
            // чешуя на рукавах и штанинах, полная яркость
            ml.field_3401.method_22699(ms, sb, 0xF000F0, class_4608.field_21444, s * 0.6f, s, s, 1f);
            ml.field_27433.method_22699(ms, sb, 0xF000F0, class_4608.field_21444, s * 0.6f, s, s, 1f);
            TideClientState.scaleFrames++;
        }
        double[] op1 = TideFx.SLITS.get(id);
        // Slits are drawn only while TideFx.gore() is positive.
        if (op1 != null && TideFx.gore() > 0 && r.method_4038() instanceof class_572<?> ml) {
            // пока конец не задан (NaN) — проявляется, после — гаснет
            double o = op1[1] == op1[1] ? 1.0 - class_3532.method_15350((time - op1[1]) / 30.0, 0, 1)
                    : class_3532.method_15350((time - op1[0]) / 4.0, 0, 1);
            if (o > 0.02) {
                class_4588 cb = vcp.getBuffer(class_1921.method_23580(slim ? SLIT_SLIM : SLIT_WIDE));
                // Slits use the entity's own light, not full brightness like the scales.
                ml.field_3401.method_22699(ms, cb, light, class_4608.field_21444, 1f, 1f, 1f, (float) o);
                ml.field_27433.method_22699(ms, cb, light, class_4608.field_21444, 1f, 1f, 1f, (float) o);
                TideClientState.slitFrames++;
            }
        }
        if (r.method_4038() instanceof class_572<?> ml) {
            // Крылья: пока конец не задан (NaN) — раскрываются, после — складываются.
            BakedGeoModel wm;
            double[] wp = TideFx.WINGS.get(id);
            if (wp != null && (wm = FishDraw.model("dagon_wings")) != null) {
                // Opening eases with outBack over 6 ticks and may overshoot 1; closing falls
                // linearly over 10, so 5 ticks after the end k = 0.5.
                double k = wp[1] == wp[1] ? 1.0 - class_3532.method_15350((time - wp[1]) / 10.0, 0, 1)
                        : Easing.outBack(class_3532.method_15350((time - wp[0]) / 6.0, 0, 1), 1.7);
                if (k > 0.02) {
                    ms.method_22903();
                    // The wings follow the transform of the field_3391 part, then are offset and
                    // turned 180 degrees before scaling.
                    ml.field_3391.method_22703(ms);
                    ms.method_22904(0, 0.65625, 0.13125);
                    ms.method_22907(class_7833.field_40714.rotationDegrees(180f));
                    float s = (float) k * 1.15f;
                    // Size follows k up to 1.15, and more during the overshoot.
                    ms.method_22905(s, s, s);
                    // взмах крыльев и кончиков
                    float lift = (float) (34 * class_3532.method_15350(k, 0, 1.2))
                            + (float) Math.sin(time * 0.45) * 4f;
                    float sw = (float) Math.sin(time * 0.45) * 5f;
                    float card = (float) Math.sin(time * 0.45 - 0.8) * 8f + (float) Math.sin(time * 2.3) * 2.5f;
                    FishDraw.model(ms, vcp.getBuffer(class_1921.method_23578(FishDraw.tex("dagon_wings"))),
                            wm, new FishDraw.Poser() {
                        @Override public void pose(String bone, float[] pr, float[] pp) {
                            switch (bone) {
                                // The right bones mirror the left with negated angles.
                                case "wing_l": pr[1] = sw; pr[2] = lift; break;
                                case "wing_r": pr[1] = -sw; pr[2] = -lift; break;
                                case "wing_l_tip": pr[1] = card; break;
                                case "wing_r_tip": pr[1] = -card; break;
                                default:
                            }
                        }
                    }, light, -1);
                    // Pops the push made before the wings were placed.
                    ms.method_22909();
                    TideClientState.wingFrames++;
                }
            }
            // Метка на животе: разрастается за 24 тика, затем пульсирует.
            Double bel = TideFx.BELLY.get(id);
            if (bel != null) {
                double a = time - bel;
                // fill eases from 0 to 1 over 24 ticks; after that, settle swings between 0.4 and
                // 1.0.
                float fill = (float) Easing.outCubic(class_3532.method_15350(a / 24.0, 0, 1));
                float settle = a > 24.0 ? (float) (0.7 + 0.3 * Math.sin(a * 0.6)) : 1f;
                ms.method_22903();
                ml.field_3391.method_22703(ms);
                ms.method_22904(0, 0.5, -0.12875);
                // The half-size grows from 0.09 to 0.225.
                float sz = 0.225f * (0.4f + 0.6f * fill);
                // основной слой и светящийся поверх
                decal(ms, vcp.getBuffer(class_1921.method_23580(TideDraw.BELLY)), sz, light,
                        (int) (255 * Math.min(1f, fill * 1.5f) * settle));
                ms.method_46416(0, 0, -0.004f);   // чуть сдвинуть, чтобы не мерцало
                decal(ms, vcp.getBuffer(class_1921.method_23026(TideDraw.BELLY_GLOW)), sz, 0xF000F0,
                        (int) (255 * Math.min(1f, fill * 1.2f) * (a > 24 ? 0.45f + 0.35f * settle : 0.8f)));
                // Pops the push made for the belly mark.
                ms.method_22909();
                TideClientState.bellyFrames++;
            }
        }
    }

    /** Квадратная плашка с половиной стороны {@code h}; {@code alpha} — прозрачность. */
    static void decal(class_4587 ms, class_4588 vc, float h, int light, int alpha) {
        Matrix4f mx = ms.method_23760().method_23761();
        Matrix3f nx = ms.method_23760().method_23762();
        // Each corner is {x, y, u, v}, and y is negated when it is emitted, so the v = 1 corners
        // land at +h; the normal points along -z.
        for (float[] c : new float[][]{{-h, -h, 0, 1}, {h, -h, 1, 1}, {h, h, 1, 0}, {-h, h, 0, 0}})
            vc.method_22918(mx, c[0], -c[1], 0f).method_1336(255, 255, 255, alpha)
                    .method_22913(c[2], c[3]).method_22922(class_4608.field_21444).method_22916(light)
                    .method_23763(nx, 0, 0, -1f).method_1344();
    }

}
