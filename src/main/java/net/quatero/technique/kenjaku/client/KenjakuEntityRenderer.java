package net.quatero.technique.kenjaku.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.technique.kenjaku.KenjakuEntity;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_909;

/**
 * Renders the Kenjaku entity as a plain biped wearing its synced skin, or the default
 * {@link #GETO} texture when the skin does not name one.
 */
@Environment(EnvType.CLIENT)
public class KenjakuEntityRenderer extends class_909<KenjakuEntity, class_591<KenjakuEntity>> {

    public static final class_2960 GETO = Quatero.id("textures/entity/geto.png");

    /**
     * The third argument is the shadow radius.
     */
    public KenjakuEntityRenderer(class_5617.class_5618 ctx) {
        // Plain biped model, no slim arms
        super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
    }

    /** A {@code "tex:"} skin names the texture directly; anything else falls back to {@link #GETO}. */
    public static class_2960 texture(KenjakuEntity e) {
        String s = e.skin();
        if (s != null && s.startsWith("tex:")) {
            // The "tex:" prefix is stripped. An unparsable id yields null and falls back to GETO.
            class_2960 id = class_2960.method_12829(s.substring(4));
            if (id != null) return id;
        }
        return GETO;
    }

    @Override
    public class_2960 method_3931(KenjakuEntity e) {
        return texture(e);
    }

    @Override
    public void method_4072(KenjakuEntity e, float entityYaw, float tickDelta, class_4587 ms,
            class_4597 vcp, int light) {
        // The posing hook may have hidden these parts on the shared model; show them again
        ((class_591<?>) method_4038()).field_3398.field_3665 = true;
        ((class_591<?>) method_4038()).field_3394.field_3665 = true;
        // Parts are re-shown before every render, so hiding done by the posing hook lasts for one
        // draw only.
        super.method_4072(e, entityYaw, tickDelta, ms, vcp, light);
    }

    /**
     * 0.9375 is 15/16 of the normal size.
     */
    @Override
    protected void method_4042(KenjakuEntity e, class_4587 ms, float tickDelta) {
        // Scale the model down slightly
        ms.method_22905(0.9375f, 0.9375f, 0.9375f);
    }
}
