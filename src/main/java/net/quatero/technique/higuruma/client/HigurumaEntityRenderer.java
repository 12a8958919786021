package net.quatero.technique.higuruma.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.technique.higuruma.HigurumaEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_909;

/**
 * Renders the Higuruma entity on the player model with its own texture.
 */
@Environment(EnvType.CLIENT)
public class HigurumaEntityRenderer extends class_909<HigurumaEntity, class_591<HigurumaEntity>> {

    public static final class_2960 TEX = Quatero.id("textures/entity/higuruma.png");

    public HigurumaEntityRenderer(class_5617.class_5618 ctx) {
        // The entity uses the humanoid model with a 0.5 shadow radius.
        super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
    }

    @Override
    public class_2960 method_3931(HigurumaEntity entity) { return TEX; }

    @Override
    protected void method_4042(HigurumaEntity entity, class_4587 matrices, float amount) {
        // Scales the model uniformly to 15/16 every frame.
        matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
    }

    protected boolean method_4055(class_1309 entity) {
        // The cast throws ClassCastException if the entity is not a HigurumaEntity.
        return super.method_4071((HigurumaEntity) entity);
    }

    protected boolean method_3921(HigurumaEntity entity) {
        // Takes the renderer's own entity type, so no cast is needed.
        return super.method_4071(entity);
    }
}
