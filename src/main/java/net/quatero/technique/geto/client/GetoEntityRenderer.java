/*
 * Draws GetoEntity with a model baked from a layer of the renderer context, one fixed texture
 * shared by every instance, and a shadow size of 0.5.
 */
package net.quatero.technique.geto.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.technique.geto.GetoEntity;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_909;

@Environment(EnvType.CLIENT)
public class GetoEntityRenderer extends class_909<GetoEntity, class_591<GetoEntity>> {
    public static final class_2960 TEX = Quatero.id("textures/entity/geto.png");

    public GetoEntityRenderer(class_5617.class_5618 ctx) {
        super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
    }

    @Override public class_2960 method_3931(GetoEntity e) { return TEX; }

    @Override
    protected void method_4042(GetoEntity e, class_4587 ps, float pt) {
        // The scale hook shrinks the pose stack before the model is drawn: 0.9375 is 15/16, so the
        // entity renders at 93.75% of the model's size on every axis.
        ps.method_22905(0.9375f, 0.9375f, 0.9375f);
    }
}
