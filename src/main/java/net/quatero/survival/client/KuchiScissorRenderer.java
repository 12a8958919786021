package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.Easing;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.KuchiScissor;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Model transform for the flying Kuchi weapon.
 *
 * <p><b>Spin.</b> {@code applyRotations} applies the body yaw. Mode 1 in state 0 spins about
 * the vertical axis at {@link #SPIN_DEG} per tick and lies on its side; everything else takes
 * the pitch, then state 1 tumbles (47°/t X, 23°/t Z) and state 3 tilts up to at most 80°.
 *
 * <p><b>Open.</b> In mode 0 the two blades swing apart by up to {@link #OPEN_DEG} over the
 * windup (ease-out-back), then snap shut in the last two ticks of the cage close. State 1
 * holds them at 60% of full open; every other state keeps them closed.
 *
 * <p><b>Scale.</b> In mode 0 the body grows {@code 0.25 + 0.75·outCubic(charge)} so it pops
 * into being over the windup. States 2 and 3 shrink it to nothing between 4 and 10 ticks
 * past {@code clientStateAge}.
 */
@Environment(EnvType.CLIENT)
public class KuchiScissorRenderer extends GeoEntityRenderer<KuchiScissor> {

    static final float SPIN_DEG = 64f;
    /** Max open/close blade swing, degrees. */
    static final float OPEN_DEG = 28f;

    public KuchiScissorRenderer(class_5617.class_5618 ctx) {
        super(ctx, new GeoModel<KuchiScissor>() {
            // Model and texture follow the entity's mode (kuchi_shears.* / kuchi_scissor.*);
            // both share a single animation file.
            @Override public class_2960 getModelResource(KuchiScissor e) {
                return Quatero.id("geo/" + name(e) + ".geo.json");
            }
            @Override public class_2960 getTextureResource(KuchiScissor e) {
                return Quatero.id("textures/model/" + name(e) + ".png");
            }
            @Override public class_2960 getAnimationResource(KuchiScissor e) {
                return Quatero.id("animations/kuchi_scissor.animation.json");
            }
        });
        // No shadow.
        this.field_4673 = 0f;
        // Full-bright glow-mask pass: the per-mode _glowmask texture self-illuminates
        // against the body.
        addRenderLayer(new GeoRenderLayer<KuchiScissor>(this) {
            @Override
            public void render(class_4587 stack, KuchiScissor e, BakedGeoModel bakedModel, class_1921 coloured,
                               class_4597 buffer, class_4588 vc, float t, int l, int o) {
                class_1921 glowLayer = class_1921.method_23026(Quatero.id("textures/model/" + name(e) + "_glowmask.png"));
                // 0xF000F0 is full-bright packed light, so the mask ignores world lighting; it is
                // tinted to 90%.
                getRenderer().reRender(bakedModel, stack, buffer, e, glowLayer, buffer.getBuffer(glowLayer), t,
                        0xF000F0, class_4608.field_21444, 0.9f, 0.9f, 0.9f, 1.0f);
            }
        });
    }

    static String name(KuchiScissor e) { return e.mode() == 1 ? "kuchi_shears" : "kuchi_scissor"; }

    @Override
    public boolean method_3933(KuchiScissor e, class_4604 frustum, double camX, double camY, double camZ) {
        // Always true: the frustum and camera position are ignored, so this check never rejects
        // the entity.
        return true;
    }

    @Override
    public class_1921 getRenderType(KuchiScissor e, class_2960 tex, class_4597 buffer, float partial) {
        return class_1921.method_23578(tex);
    }

    @Override
    protected void applyRotations(KuchiScissor e, class_4587 stack, float ageInTicks, float rotationYaw, float partialTick) {
        float yaw = class_3532.method_17821(partialTick, e.field_5982, e.method_36454());
        float pitch = class_3532.method_16439(partialTick, e.field_6004, e.method_36455());
        float age = e.field_6012 + partialTick;

        stack.method_22907(class_7833.field_40716.rotationDegrees(-yaw));

        // Mode 1 in state 0: continuous spin about the vertical axis, laid on its side.
        if (e.mode() == 1 && e.state() == 0) {
            // 64 degrees per tick is one full turn every 5.625 ticks.
            stack.method_22907(class_7833.field_40716.rotationDegrees(age * SPIN_DEG));
            stack.method_22907(class_7833.field_40718.rotationDegrees(90f));
            // Returns early, so this spin never takes the pitch or the state tumble and tilt.
            return;
        }
        stack.method_22907(class_7833.field_40714.rotationDegrees(pitch));

        if (e.state() == 1) {
            // Tumble: steady roll on two axes, counted from the state change
            // (no state stamp yet counts as zero).
            float t = e.clientStateAge < 0 ? 0f : age - e.clientStateAge;
            stack.method_22907(class_7833.field_40714.rotationDegrees(t * 47f));
            stack.method_22907(class_7833.field_40718.rotationDegrees(t * 23f));
        } else if (e.state() == 3) {
            // Tilt the point up, capped at 80 degrees.
            float t = e.clientStateAge < 0 ? 0f : age - e.clientStateAge;
            // At 14 degrees per tick the cap is hit after about 5.7 ticks.
            stack.method_22907(class_7833.field_40714.rotationDegrees(Math.min(80f, t * 14f)));
        }
    }

    @Override
    public void scaleModelForRender(float width, float height, class_4587 stack, KuchiScissor e,
                                     BakedGeoModel bakedModel, boolean isReRender, float partialTick,
                                     int packedLight, int packedOverlay) {
        // Spawn-in: scale up with the charge curve so the weapon visibly materialises rather
        // than existing full-size for the whole windup. At 1.0 by the end of the windup.
        float scale = 1.0f;
        if (e.mode() == 0) {
            // Floor of one tick keeps a zero or negative windup setting from dividing by zero.
            float total = Math.max(1f, Curses.CONFIG.kuchi.cageWindupTicks);
            scale = (float) (0.25 + 0.75 * Easing.outCubic(class_3532.method_15363((e.field_6012 + partialTick) / total, 0f, 1f)));
        }
        // States 2 and 3: shrink from full size to nothing between 4 and 10 ticks past the
        // state change (clientStateAge).
        if (e.state() == 2 || e.state() == 3) {
            // With no state stamp t is 0, which clamps to full size.
            float t = e.clientStateAge < 0 ? 0f : (e.field_6012 + partialTick - e.clientStateAge);
            // Examples: t = 4 gives 1, t = 7 gives 0.5, t ≥ 10 gives 0. This multiplies into the
            // mode 0 spawn-in scale rather than replacing it.
            scale *= class_3532.method_15363(1f - (t - 4f) / 6f, 0f, 1f);
        }
        super.scaleModelForRender(width * scale, height * scale, stack, e, bakedModel, isReRender,
                partialTick, packedLight, packedOverlay);
    }

    /** Open angle in degrees for the current state/tick. 0 = closed. Mode 1 is always closed;
     *  state 1 holds 60% open; state 0 blossoms open over the windup and snaps shut at the end
     *  of the cage close; every other state is closed. */
    static float openDeg(KuchiScissor e, float partialTick) {
        if (e.mode() == 1) {
            return 0f;
        }
        float age = e.field_6012 + partialTick;
        // Fixed at 60% of OPEN_DEG (0.6 × 28 = 16.8, float rounding included), so it won't follow
        // a change to OPEN_DEG.
        if (e.state() == 1) return 16.800001f;
        if (e.state() != 0) return 0f;
        // Windup blossom: ease-out-back (overshoot 1.7) to full open, then close over the last
        // two ticks of the cage close.
        float total = Curses.CONFIG.kuchi.cageWindupTicks;
        // Sum of both config phases; the snap-shut is timed against this total.
        float end = total + Curses.CONFIG.kuchi.cageCloseTicks;
        // The overshoot can push the curve above 1 mid-windup, so the blades briefly open past
        // OPEN_DEG.
        float curve = (float) Easing.outBack(class_3532.method_15363(age / Math.max(1f, total), 0f, 1f), 1.7);
        // 0 until two ticks before the end, then ramps to 1 at the end. With windup 20 and close
        // 10, end is 30; at age 29 release is 0.5.
        float release = class_3532.method_15363((age - (end - 2f)) / 2f, 0f, 1f);
        // Squared release eases the shut: at release 0.5 the blades keep 75% of their angle, and
        // reach 0 exactly at the end.
        return OPEN_DEG * curve * (1f - release * release);
    }

    @Override
    public void preRender(class_4587 stack, KuchiScissor e, BakedGeoModel bakedModel,
                          class_4597 buffer, class_4588 vc, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay,
                          float r, float g, float b, float a) {
        // Bone rotations take radians; openDeg returns degrees.
        float open = (float) Math.toRadians(openDeg(e, partialTick));
        // Opposing X rotations on the two blade halves.
        var half_a = bakedModel.getBone("half_a").orElse(null);
        var half_b = bakedModel.getBone("half_b").orElse(null);
        // A model lacking either bone just skips that half instead of failing.
        if (half_a != null) half_a.setRotX(open);
        if (half_b != null) half_b.setRotX(-open);
        // Blade angles are set before the base pass so they apply in this frame.
        super.preRender(stack, e, bakedModel, buffer, vc, isReRender, partialTick, packedLight, packedOverlay, r, g, b, a);
    }
}
