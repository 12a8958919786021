/*
 * Draws civilians as player-shaped figures, using one of four textures chosen by the entity's skin
 * index. The entity's state and fear values drive both the renderer and the model. State 2 (being
 * saved) reshapes the body over 20 ticks, hides it once those ticks have run, and turns off the
 * base label check. Each frame, the Pose model sets arm and head angles from state and fear.
 * Adding the partial tick to savingAge keeps the save animation smooth between ticks.
 */
package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.survival.mission.Civilian;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_909;

@Environment(EnvType.CLIENT)
public class CivilianRenderer extends class_909<Civilian, CivilianRenderer.Pose> {
    /**
     * Holds exactly four textures, so skin() must return 0 to 3 or the lookup throws.
     */
    private static final class_2960[] TEX = new class_2960[4];
    static {
        // Builds the ids civilian_0.png through civilian_3.png under the mod's namespace.
        for (int i = 0; i < TEX.length; i++) TEX[i] = Quatero.id("textures/entity/civilian_" + i + ".png");
    }

    public CivilianRenderer(class_5617.class_5618 ctx) {
        // The model is built from the baked player layer, and 0.5f is the shadow radius.
        super(ctx, new Pose(ctx.method_32167(class_5602.field_27577)), 0.5f);
    }

    @Override public class_2960 method_3931(Civilian e) { return TEX[e.skin()]; }

    @Override
    protected void method_4042(Civilian e, class_4587 m, float tickDelta) {
        // The 0.9375 base scale is applied on every axis in both branches.
        float k = 0.9375f;
        if (e.state() == 2) {
            // Being saved: over 20 ticks the body rises, thins out and stretches upward.
            float a = class_3532.method_15363((e.savingAge + tickDelta) / 20.0f, 0.0f, 1.0f);
            // For example, at a = 0.5 this gives g = 0.5, so width becomes 0.9375 × 0.575 ≈ 0.539,
            // height 0.9375 × 1.05 ≈ 0.984, and the vertical offset is 0.125.
            float g = a * a * (3 - 2 * a); // smoothstep
            m.method_22904(0, -g * 0.25, 0);
            m.method_22905(k * (1 - g * 0.85f), k * (1 + g * 0.10f), k * (1 - g * 0.85f));
        } else {
            m.method_22905(k, k, k);
        }
    }

    @Override
    public void method_4072(Civilian e, float yaw, float tickDelta, class_4587 m, class_4597 vc, int light) {
        // Once the save has run its 20 ticks the civilian is no longer drawn at all.
        if (e.state() == 2 && e.savingAge + tickDelta >= 20.0f) return;
        super.method_4072(e, yaw, tickDelta, m, vc, light);
    }

    @Override
    protected boolean method_4071(Civilian e) {
        // The base label check is skipped entirely while the civilian is being saved.
        return e.state() != 2 && super.method_4071(e);
    }

    /** Player-shaped model whose arm and head pose follow the civilian's state and fear level. */
    @Environment(EnvType.CLIENT)
    public static final class Pose extends class_591<Civilian> {
        Pose(class_630 root) { super(root, false); }

        @Override
        public void method_17087(Civilian e, float limbAngle, float limbDist, float age, float headYaw, float headPitch) {
            byte st = e.state();
            byte fear = e.fear();
            // This is set before the super call so the base pose sees it, and it doubles below as
            // the standing-still test: it is true only in state 0 with limbDist under 0.05.
            field_3400 = st == 0 && limbDist < 0.05f;

            super.method_17087(e, limbAngle, limbDist, age, headYaw, headPitch);

            // idle is a small sine wobble whose amplitude and speed grow with fear: 0.025 at speed
            // 1.7 when calm, 0.05 at 1.7 for fear 1, and 0.09 at 2.6 for fear 2.
            float idle = (fear == 2 ? 0.09f : fear == 1 ? 0.05f : 0.025f)
                * class_3532.method_15374(age * (fear == 2 ? 2.6f : 1.7f));

            // Branches are tested in order, so state 2 overrides fear, and a still civilian in
            // state 0 cowers whatever its fear level.
            if (st == 2) {
                // Being saved: right arm reaching straight up and waving.
                field_3401.field_3654 = -2.7f;
                field_3401.field_3674 = 0.35f + 0.35f * class_3532.method_15374(age * 0.9f);
                field_27433.field_3654 = 0.1f;
                field_27433.field_3674 = -0.1f;
                field_3398.field_3654 = -0.15f;
            } else if (st == 0 && field_3400) {
                // Standing still: both arms over the head, head ducked, trembling.
                field_3401.field_3654 = -2.35f + idle;
                field_3401.field_3675 = -0.55f;
                field_3401.field_3674 = 0.25f;
                field_27433.field_3654 = -2.35f - idle;
                field_27433.field_3675 = 0.55f;
                field_27433.field_3674 = -0.25f;
                field_3398.field_3654 = 0.45f + idle * 0.6f;
                // This adds to the head yaw already set by the super call rather than replacing
                // it.
                field_3398.field_3675 += idle;
            } else if (fear == 2) {
                // Arms thrown up and flailing, head whipping around.
                field_3401.field_3654 = -2.4f + 0.35f * class_3532.method_15374(age * 1.3f);
                field_27433.field_3654 = -2.4f + 0.35f * class_3532.method_15362(age * 1.3f);
                field_3401.field_3674 = 0.3f;
                field_27433.field_3674 = -0.3f;
                field_3398.field_3675 += 0.35f * class_3532.method_15374(age * 0.5f);
            } else {
                // Nervous: head looking around, left arm half raised when alarmed.
                field_3398.field_3675 += 0.45f * class_3532.method_15374(age * 0.11f) * (fear == 1 ? 1.3f : 0.7f);
                if (fear == 1) {
                    field_27433.field_3654 = -1.1f + idle;
                    field_27433.field_3675 = 0.6f;
                }
                field_3401.field_3674 += idle * 0.5f;
            }

            // Copies the final angles of the head, arms, body and legs onto their paired parts so
            // those parts follow. This must run after every edit above.
            field_3394.method_17138(field_3398);
            field_3484.method_17138(field_27433);
            field_3486.method_17138(field_3401);
            field_3483.method_17138(field_3391);
            field_3482.method_17138(field_3397);
            field_3479.method_17138(field_3392);
        }
    }
}
