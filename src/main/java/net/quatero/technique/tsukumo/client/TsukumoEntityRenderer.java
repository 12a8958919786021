/*
 * Draws a TsukumoEntity with a class_591 model baked from layer field_27577, a shadow radius of
 * 0.5 and one fixed texture, shrinking it before each render.
 */
package net.quatero.technique.tsukumo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.technique.tsukumo.TsukumoEntity;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_909;

@Environment(EnvType.CLIENT)
public class TsukumoEntityRenderer extends class_909<TsukumoEntity, class_591<TsukumoEntity>> {
    public static final class_2960 TEX = Quatero.id("textures/entity/tsukumo.png");

    public TsukumoEntityRenderer(class_5617.class_5618 ctx) {
        super(ctx, new class_591<TsukumoEntity>(ctx.method_32167(class_5602.field_27577), false), 0.5F);
    }

    @Override
    public class_2960 method_3931(net.quatero.technique.tsukumo.TsukumoEntity entity) {
        return TEX;
    }

    @Override
    protected void method_4042(net.quatero.technique.tsukumo.TsukumoEntity entity, class_4587 ms, float tickDelta) {
        float s = 0.9375f;
        // Scales all three axes by 0.9375 (15/16) on every render.
        ms.method_22905(s, s, s);
    }

}
