package net.quatero.technique.gojo.client;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.technique.gojo.GojoEntity;
import net.quatero.technique.gojo.GojoNpcBrain;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_909;

// Renders Gojo on the biped player model, switching between the blindfolded and the unveiled skin and adding a glowing eyes layer.
@Environment(EnvType.CLIENT)
public class GojoEntityRenderer extends class_909<GojoEntity, class_591<GojoEntity>> {

    // Blindfolded skin, eyes-open skin (chosen via GojoNpcBrain.skinUnveiled) and the fullbright eyes overlay.
    public static final class_2960 TEX = Quatero.id("textures/entity/gojo.png");
    public static final class_2960 UNVEILED = Quatero.id("textures/entity/gojo_unveiled.png");
    public static final class_2960 EYES = Quatero.id("textures/entity/gojo_eyes.png");

    // Ids of entities currently showing the unveiled skin; cleared once it holds 64 entries.
    private final Set<Integer> unveiled = new HashSet<>();

    public GojoEntityRenderer(class_5617.class_5618 ctx) {
        super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
        method_4046(new EyesLayer(this));
    }

    @Override
    public class_2960 method_3931(GojoEntity entity) {
        return isUnveiled(entity) ? UNVEILED : TEX;
    }

    @Override
    protected void method_4042(GojoEntity e, class_4587 m, float t) {
        // Scales the model to 0.9375 (15/16) of player size; the 0.5 shadow radius passed to the
        // constructor is not scaled with it.
        m.method_22905(.9375f, .9375f, .9375f);
    }

    /**
     * Has side effects: each call updates the remembered skin for this entity, so calling it
     * outside texture lookup also changes that state.
     */
    boolean isUnveiled(GojoEntity entity) {
        int id = entity.method_5628();
        boolean was = unveiled.contains(id);
        SightFx.Veil veil = SightFx.veilOf(id);
        // The previous choice is passed in so skinUnveiled can keep a skin across frames; with no
        // veil state it gets state 3 and Float.MAX_VALUE as the time since the state began.
        boolean want = GojoNpcBrain.skinUnveiled(was, veil == null ? 3 : veil.state, veil == null ? Float.MAX_VALUE : (float) (ClientState.now() - veil.stateAt));
        if (want && !was) {
            // Clearing drops every entity's remembered choice, not only the oldest; each one
            // decides again from was = false on its next render.
            if (unveiled.size() >= 64) unveiled.clear(); // bounded
            unveiled.add(id);
        } else if (!want && was) {
            unveiled.remove(id);
        }
        return want;
    }

    // Both entry points defer to the mob renderer's check.
    protected boolean method_4055(class_1309 e) { return super.method_4071((GojoEntity) e); }
    protected boolean method_3921(GojoEntity e) { return super.method_4071(e); }

    // Fullbright glow over the skin.
    @Environment(EnvType.CLIENT)
    static final class EyesLayer extends class_3887<GojoEntity, class_591<GojoEntity>> {
        EyesLayer(class_3883<GojoEntity, class_591<GojoEntity>> ctx) { super(ctx); }

        @Override
        public void method_4199(class_4587 m, class_4597 buf, int light, GojoEntity e,
                                float l, float s, float pt, float b, float y, float x) {
            if (e.method_5767()) return; // no eyes while invisible
            // Veil state drives the glow.
            var veil = SightFx.veilOf(e.method_5628());
            if (veil == null) return; // no glow without veil state
            float glow = GojoNpcBrain.eyeGlow(veil.state, veil.shown);
            // Below 0.02 the glow is skipped instead of drawing a near-invisible layer.
            if (glow < 0.02f) return;
            class_4588 vc = buf.getBuffer(class_1921.method_23026(EYES));
            // RGB carries the glow strength
            this.method_17165().method_2828(m, vc, 15 << 20 | 15 << 4, class_4608.field_21444, glow, glow, glow, 1f);
        }
    }
}
