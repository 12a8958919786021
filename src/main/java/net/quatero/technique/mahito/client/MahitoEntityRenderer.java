package net.quatero.technique.mahito.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.combat.Fb1230Break;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.technique.mahito.MahitoEntity;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_909;

/**
 * Renderer for the Mahito mob: a player-model mob that switches between a slim model with its
 * normal texture and a wide model with the spirit texture.
 */
@Environment(EnvType.CLIENT)
public class MahitoEntityRenderer extends class_909<MahitoEntity, class_591<MahitoEntity>> {

    public static final class_2960 TEX = Quatero.id("textures/entity/mahito.png");
    /** Texture used in spirit form. */
    public static final class_2960 SPIRIT = Quatero.id("textures/entity/mahito_spirit.png");

    /** Slim-armed model, used outside spirit form. */
    private final class_591<MahitoEntity> slim;
    /** Wide-armed model, used in spirit form. */
    private final class_591<MahitoEntity> wide;

    public MahitoEntityRenderer(class_5617.class_5618 ctx) {
        super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27581), true), 0.5f);
        // Keeps the constructor's model, because field_4737 is swapped on every render.
        slim = field_4737;
        wide = new class_591<>(ctx.method_32167(class_5602.field_27577), false);
    }

    /** Whether the entity's look flags mark it as being in spirit form. */
    static boolean spirit(MahitoEntity e) {
        return (MhFx.flags(e.method_5628()) & 2) != 0;
    }

    @Override
    public class_2960 method_3931(MahitoEntity e) {
        return spirit(e) ? SPIRIT : TEX;
    }

    /** Whether both legs were visible in the entity's last render, by entity id. */
    public static final Map<Integer, Boolean> LEGS_SHOWN = new HashMap<>();

    private float dying;

    @Override
    public void method_4072(MahitoEntity e, float yaw, float td, class_4587 ms, class_4597 buffers, int light) {
        // The model is chosen anew each frame from the spirit flag.
        field_4737 = spirit(e) ? wide : slim;
        if (!Fb1230Break.on("legsleak")) {
            slim.method_2805(true);
            wide.method_2805(true);
        }
        // Render without the vanilla hurt flash and death tilt; death is drawn as a shrink instead.
        int ticks = e.field_6235, dt = e.field_6213;
        // The death progress runs from 0 to 1 over dustTicks, and the divisor is at least 1.
        dying = dt > 0 ? class_3532.method_15363((dt + td) / Math.max(1, e.dustTicks()), 0, 1) : 0;
        e.field_6235 = 0;
        e.field_6213 = 0;
        try {
            super.method_4072(e, yaw, td, ms, buffers, light);
            // Recorded after rendering, so this reflects any leg hiding done during this render.
            LEGS_SHOWN.put(e.method_5628(), field_4737.field_3392.field_3665 && field_4737.field_3397.field_3665);
        } finally {
            e.field_6235 = ticks;
            e.field_6213 = dt;
            dying = 0;
        }
    }

    /** While dying, the body rises and shrinks to half size. */
    @Override
    protected void method_4042(MahitoEntity e, class_4587 ms, float td) {
        float s = 0.98437494f;
        if (dying > 0) {
            // Eased quadratically: at dying 0.5, p is 0.25, so the body rises 0.225 and its scale
            // drops by 12.5%.
            float p = dying * dying;
            ms.method_22904(0d, -0.9 * p, 0d);
            s *= 1f - 0.5f * p;
        }
        ms.method_22905(s, s, s);
    }

    /** Death FX for the Mahito mob: a shell on the first death tick and motes every third tick. */
    public static boolean tick(CurseEntity e) {
        if (!(e instanceof MahitoEntity m)) return false;
        int dt = m.field_6213;
        if (dt > 0) {
            // The effect point sinks from 0.55 to 0.275 of the height as dt approaches dustTicks.
            var at = m.method_19538().method_1031(0, m.method_17682() * 0.55 * (1 - 0.5 * dt / Math.max(1d, m.dustTicks())), 0);
            // The shell is spawned only on the first death tick and lasts at least 10 ticks.
            if (dt == 1) MhFx.shell(m.method_5628(), 1.2, at, Math.max(10, m.dustTicks()));
            if (dt % 3 == 0) MhFx.motes(at, new class_243(0, 0.6, 0), 5, 1.2f);
        }
        // Returns true only for a MahitoEntity.
        return true;
    }

    public static boolean hurt(CurseEntity e) {
        return e instanceof MahitoEntity;
    }

    public static boolean phase(CurseEntity e) {
        return e instanceof MahitoEntity;
    }
}
