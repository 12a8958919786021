/*
 * Draws GetoBoss with GetoEntityRenderer.TEX, a uniform 0.9375 scale and a single model built in
 * the constructor, setting two of the model's fields on every frame before the normal draw. It
 * also counts drawn frames in static counters.
 */
package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.survival.boss.GetoBoss;
import net.quatero.technique.geto.client.GetoEntityRenderer;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_909;

/**
 * GetoBoss の描画。frames=描画フレーム / noYuun=そのうち未装備 / sitFrames=poseState 2 のフレーム（証跡カウンタ）。
 */
@Environment(EnvType.CLIENT)
public class GetoBossRenderer extends class_909<GetoBoss, class_591<GetoBoss>> {
    /**
     * frames and noYuun count only when method_5805 is true and method_5767 is false; sitFrames
     * counts every draw with poseState 2.
     */
    public static int frames, noYuun, sitFrames;
    public GetoBossRenderer(class_5617.class_5618 ctx) {
        super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
    }
    @Override public class_2960 method_3931(GetoBoss e) { return GetoEntityRenderer.TEX; }
    @Override protected void method_4042(GetoBoss e, class_4587 ps, float pt) { ps.method_22905(0.9375f, 0.9375f, 0.9375f); }
    /**
     * Keeps the default value only in poseState 0; every other pose returns 0.
     */
    @Override protected float method_4039(GetoBoss e) { return e.poseState() == 0 ? super.method_4039(e) : 0f; }

    @Override public void method_4072(GetoBoss e, float yaw, float pt, class_4587 ps, class_4597 mb, int light) {
        class_591<GetoBoss> m = method_4038();
        // Set on each call before super draws, because this one model object is reused for every
        // GetoBoss this renderer draws and would otherwise keep the previous entity's value.
        m.field_3395 = (e.method_6047().method_7960() ? class_572.class_573.field_3409 : class_572.class_573.field_3410);
        m.field_3399 = class_572.class_573.field_3409;
        if (e.method_5805() && !e.method_5767()) {
            frames++;
            if (!e.wieldsYuun()) noYuun++;
        }
        if (e.poseState() == 2) sitFrames++;
        super.method_4072(e, yaw, pt, ps, mb, light);
    }
}
