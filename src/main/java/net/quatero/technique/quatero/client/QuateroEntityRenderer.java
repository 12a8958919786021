package net.quatero.technique.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.technique.quatero.QuateroEntity;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_909;

/** Renders the {@link QuateroEntity} with a biped model, swapping to the jackpot texture while its round runs. */
@Environment(EnvType.CLIENT)
public class QuateroEntityRenderer extends class_909<QuateroEntity, class_591<QuateroEntity>> {

    public static final class_2960 TEX = Quatero.id("textures/entity/quatero.png");
    public static final class_2960 JACKPOT = Quatero.id("textures/entity/quatero_jackpot.png");

    public QuateroEntityRenderer(class_5617.class_5618 ctx) {
        // The biped model is built without the slim-arm variant, and 0.5 is the shadow radius
        // given to the base renderer.
        super(ctx, new class_591(ctx.method_32167(class_5602.field_27577), false), 0.5f);
    }

    @Override
    public class_2960 method_3931(QuateroEntity e) {
        // a round that has not ended yet shows the jackpot texture
        QuateroClientState.Round r = QuateroClientState.ROUNDS.get(e.method_5628());
        // Rounds are looked up by entity id. With no round entry, or once end is set to zero or
        // more, the normal texture shows.
        return (r != null && r.end < 0) ? JACKPOT : TEX;
    }

    @Override
    protected void method_4042(QuateroEntity e, class_4587 m, float t) {
        // Uniform 0.9375 scale, so the model draws at 15/16 of the biped size.
        m.method_22905(0.9375f, 0.9375f, 0.9375f);
    }
}
