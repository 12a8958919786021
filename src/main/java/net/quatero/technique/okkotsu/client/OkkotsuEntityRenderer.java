/*
 * Draws the Okkotsu entity through the superclass, using a model built from the context's model
 * layer, one fixed texture for every instance, and a uniform shrink applied before rendering.
 */
package net.quatero.technique.okkotsu.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.technique.okkotsu.OkkotsuEntity;
import net.minecraft.class_4587;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_909;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public class OkkotsuEntityRenderer extends class_909<OkkotsuEntity, class_591<OkkotsuEntity>> {
    public static final class_2960 TEX = Quatero.id("textures/entity/okkotsu.png");

    public OkkotsuEntityRenderer(class_5617.class_5618 ctx) {
        super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
    }

    @Override
    public class_2960 method_3931(OkkotsuEntity entity) {
        // The same texture is returned whatever the entity's state.
        return TEX;
    }

    @Override
    protected void method_4042(OkkotsuEntity entity, class_4587 matrices, float tickDelta) {
        // Scales all three axes equally by 0.9375 (15/16), so a 2-unit-tall model draws 1.875
        // units tall without changing its proportions.
        matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
    }
}
