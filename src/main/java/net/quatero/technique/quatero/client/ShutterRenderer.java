/*
 * Draws shutter entities with a GeckoLib model that is lifted, scaled and lightly tinted toward
 * the shutter's spin colour, plus a fading coloured halo and, for gold and rainbow, glint
 * particles. method_3936 sets the renderer's tint field before calling the GeckoLib render, and
 * getRenderColor reads that field during that call, so the field must be assigned on every frame
 * for every shutter. An omen cue adds two light beams during a shutter's first 12 ticks, and
 * glintTick keeps particle spawning to once per integer tick even though rendering runs every
 * frame.
 */
package net.quatero.technique.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.Shaders;
import net.quatero.domain.DomainManager;
import net.quatero.technique.quatero.ShutterEntity;
import net.quatero.technique.quatero.Spin;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

import java.util.Map;
import java.util.WeakHashMap;

/** Renders the {@link ShutterEntity} with its GeckoLib model, tinted toward the spin color it reveals.
 *  Big shutters draw at 1.5× scale. */
@Environment(EnvType.CLIENT)
public class ShutterRenderer extends GeoEntityRenderer<ShutterEntity> {

    /**
     * The model, texture and animation paths are the same for every shutter.
     */
    public ShutterRenderer(class_5617.class_5618 ctx) {
        super(ctx, new GeoModel<ShutterEntity>() {
            @Override
            public class_2960 getModelResource(ShutterEntity a) {
                return Quatero.id("geo/shutter.geo.json");
            }
            @Override
            public class_2960 getTextureResource(ShutterEntity a) {
                return Quatero.id("textures/model/shutter.png");
            }
            @Override
            public class_2960 getAnimationResource(ShutterEntity a) {
                return Quatero.id("animations/shutter.animation.json");
            }
        });
        // A shadow radius of 0 means no shadow is drawn.
        this.field_4673 = 0f; // no shadow
    }

    /** Never culled. */
    @Override
    public boolean method_3933(ShutterEntity animatable, class_4604 frustum, double x, double y, double z) {
        return true;
    }

    @Override
    protected void applyRotations(ShutterEntity animatable, class_4587 poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        // Turns the model by 180 minus the entity yaw so it faces the same way as the door.
        poseStack.method_22907(class_7833.field_40716
                .rotationDegrees(180 - animatable.method_36454()));
    }

    @Override
    public void method_3936(ShutterEntity entity, float yaw, float tickDelta,
                       class_4587 poseStack,
                       class_4597 bufferSource, int light) {
        // A shutter with no colour uses a fixed green for the beams, an untinted white model and
        // no halo.
        Spin.Color color = entity.color();
        double now = ClientState.time(tickDelta);
        double age = entity.field_6012 + tickDelta;
        int rgb = color == null ? 0x1E9E5A : QuateroFx.noticeRgb(color, now);
        // Inside the domain world the glows use alpha blending instead of additive blending, and
        // the halo is weaker (0.35 instead of 0.6).
        boolean crimson = class_310.method_1551().field_1687.method_27983() == DomainManager.WORLD;
        // For example, a big non-shield shutter with doorTop 3.0 gets lift 3.0 − 3.33 = −0.33.
        float size = entity.big() ? 1.5f : 1.0f;
        // the model's top sits at the door top unless this is a shield
        double lift = entity.isShield() ? 0.0 : entity.doorTop() - 2.22 * size;

        // omen cue: two vertical beams beside the shutter for its first 12 ticks
        if (OmenView.targetCue() && !entity.isShield() && age < 12 && Shaders.GLOW != null) {
            // The beams sit 1.25·size to either side, along the direction at yaw + 90, and reach
            // doorTop + 0.2 high.
            double k = Easing.life(age / 12.0, 0.2, 0.7);
            class_287 vc = Draw.glow(Fx.BEAM, crimson ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            class_243 f = class_243.method_1030(
                    0, entity.method_36454() + 90).method_1021(1.25 * size);
            class_4184 cam = class_310.method_1551().field_1773.method_19418();
            Draw.standing(vc, poseStack, cam, f, 0.25f * size, (float) (entity.doorTop() + 0.2),
                    0, 0, 1, 1, Draw.argb(k, rgb));
            Draw.standing(vc, poseStack, cam, f.method_1021(-1), 0.25f * size, (float) (entity.doorTop() + 0.2),
                    0, 0, 1, 1, Draw.argb(k, rgb));
            Draw.end();
        }

        // The lift and scale stay inside this push/pop pair, so the beams and halo keep the
        // unscaled pose.
        poseStack.method_22903();
        poseStack.method_22904(0, lift, 0);
        poseStack.method_22905(size, size, size);
        // light wash toward the spin hue
        tint = color == null ? 0xFFFFFF : QuateroParticle.lerpRgb(0xFFFFFF, rgb, 0.22f);
        // The tint must be assigned above this call because getRenderColor reads it during the
        // call; it is one field shared by every shutter this renderer draws.
        super.method_3936(entity, yaw, tickDelta, poseStack, bufferSource, light);
        poseStack.method_22909();
        // pulsing color halo behind the body, fading with age
        if (color != null && Shaders.GLOW != null) {
            // pulse moves between 0.5 and 1.0, and the halo's life runs over 52 ticks of age.
            double pulse = 0.75 + 0.25 * Math.sin(now * 0.4);
            class_287 hv = Draw.glow(Draw.BLOB,
                    crimson ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            Draw.billboard(hv, poseStack,
                    class_310.method_1551().field_1773.method_19418(),
                    new class_243(0, lift + 1.1 * size, 0),
                    5.2f * size, 3.0f * size, 0, 0, 0, 1, 1,
                    Draw.argb((crimson ? 0.35 : 0.6) * pulse * Easing.life(age / 52.0, 0.1, 0.8), rgb));
            Draw.end();
            // gold and rainbow shed glint particles every other tick early on
            if ((color == Spin.Color.GOLD || color == Spin.Color.RAINBOW)
                    && (int) now % 2 == 0 && age < 40
                    && !Integer.valueOf((int) now).equals(glintTick.put(entity, (int) now))) {
                // put returns the tick stored before, so only the first frame of each even tick,
                // within the first 40 ticks of age, spawns a glint.
                QuateroParticle.spawn("glint", entity.method_19538()
                        .method_1031((Math.random() - 0.5) * 3.0 * size, lift + Math.random() * 2.2 * size,
                                (Math.random() - 0.5) * 0.6), class_243.field_1353, 10)
                        .glow().size(0.35f, 0.05f).color(0xFFFFFF, rgb);
            }
        }
    }

    /**
     * Read by getRenderColor, and overwritten at the start of every method_3936 call.
     */
    private int tint = 0xFFFFFF;

    /** Last tick each shutter shed glints on, so they spawn once per tick rather than per frame. */
    private final Map<ShutterEntity, Integer> glintTick = new WeakHashMap<>();

    @Override
    public class_1921 getRenderType(ShutterEntity a,
                                    class_2960 texture,
                                    class_4597 bufferSource,
                                    float partialTick) {
        return class_1921.method_23578(texture);
    }

    @Override
    public Color getRenderColor(ShutterEntity a, float partialTick, int packedLight) {
        // Unpacks the 0xRRGGBB tint into channels with full opacity.
        return Color.ofRGBA((tint >> 16) & 0xFF, (tint >> 8) & 0xFF, tint & 0xFF, 255);
    }
}
