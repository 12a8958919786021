package net.quatero.technique.higuruma.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.technique.higuruma.GavelEntity;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

/**
 * Thrown gavel: the procedural gavel from {@link GavelRender}, turned to its throw yaw and
 * tumbling end over end, enlarged when thrown big.
 */
@Environment(EnvType.CLIENT)
public class GavelEntityRenderer extends class_897<GavelEntity> {

    public GavelEntityRenderer(class_5617.class_5618 ctx) {
        super(ctx);
        this.field_4673 = 0.15f;
    }

    @Override
    public class_2960 method_3931(GavelEntity e) {
        // The geometry is untextured and samples the white texture.
        return Draw.WHITE;
    }

    @Override
    public void method_3936(GavelEntity e, float yaw, float td, class_4587 ms, class_4597 vcp, int light) {
        ms.method_22903();
        float scale = e.big() ? GavelRender.BIG : 1f;
        // Centred on the entity's box; the tumble is 40 degrees a tick, reversed on the way back.
        ms.method_46416(0, 0.15f * scale, 0);
        ms.method_22907(class_7833.field_40716.rotationDegrees(-e.method_5705(td)));
        float spin = (e.field_6012 + td) * 40f * (e.returning() ? -1 : 1);
        ms.method_22907(class_7833.field_40714.rotationDegrees(spin));
        // The gavel is modelled with its handle from -0.1 to 0.4 along Z; this centres it.
        ms.method_46416(0, 0, -0.15f * scale);
        GavelRender.gavel(ms, vcp, light, scale);
        ms.method_22909();
        super.method_3936(e, yaw, td, ms, vcp, light);
    }
}
