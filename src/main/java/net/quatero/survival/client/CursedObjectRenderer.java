/*
 * Draws the cursed object entity through GeckoLib with a fixed model, texture and animation, plus
 * a glow layer. Each frame the entity's render method first moves the pose: behind and above its
 * carrier when held in state 2, or with a small random shake while eaten. GeckoLib then applies
 * rotations, runs preRender to pick which bones show for the current state, and draws the Glow
 * layer. The state, eat and seal values read from the entity drive all of these choices.
 */
package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.GeoFacing;
import net.quatero.survival.mission.CursedObject;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@Environment(EnvType.CLIENT)
public class CursedObjectRenderer extends GeoEntityRenderer<CursedObject> {

    /**
     * Glow-mask texture, drawn by the Glow layer as an emissive pass over the base model.
     */
    static final class_2960 GLOW = Quatero.id("textures/model/cursed_object_glowmask.png");

    /** Cursed Object renderer over {@code geo/cursed_object.geo.json}. */
    public CursedObjectRenderer(class_5617.class_5618 ctx) {
        super(ctx, new GeoModel<>() {
            @Override
            public class_2960 getModelResource(CursedObject entity) {
                return Quatero.id("geo/cursed_object.geo.json");
            }

            @Override
            public class_2960 getTextureResource(CursedObject entity) {
                return Quatero.id("textures/model/cursed_object.png");
            }

            @Override
            public class_2960 getAnimationResource(CursedObject entity) {
                return Quatero.id("animations/cursed_object.animation.json");
            }
        });
        // Shadow radius of the entity renderer, in blocks.
        this.field_4673 = 0.45f;
        this.addRenderLayer(new Glow());
    }

    /**
     * Held (state 2): follow the carrier's interpolated position every
     * frame; loose on the ground: jitter while eaten.
     */
    @Override
    public void method_3936(CursedObject entity, float yaw, float partialTick,
                              class_4587 matrices,
                              class_4597 vertexConsumers, int light) {
        // Paired with the pop after the super call, so the carrier offset or jitter only affects
        // this entity's draw.
        matrices.method_22903();
        // Only a carrier found by id in the entity's world counts as holding it; otherwise it
        // falls through to the loose branch.
        if (entity.state() == 2
                && entity.method_37908() != null
                && entity.method_37908().method_8469(entity.carrierId())
                        instanceof class_1309 carrier) {
            class_243 c = carrier.method_30950(partialTick);
            // The matrix origin is already at the object's own interpolated position, so
            // subtracting it here turns the carrier position into a local offset.
            class_243 ooze = entity.method_30950(partialTick);
            float body = class_3532.method_17821(partialTick,
                    carrier.field_6220, carrier.field_6283);
            // offset opposite the carrier's body facing, at a fixed height
            class_243 off = class_243.method_1030(0f, body).method_1021(-0.32);
            // Lowers the object by a quarter block while the carrier sneaks, so with it the height
            // is 0.78 - 0.25 = 0.53 above the carrier.
            float sneak = carrier.method_18276() ? -0.25f : 0f;
            matrices.method_22904(c.field_1352 - ooze.field_1352
                    + off.field_1352,
                    c.field_1351 - ooze.field_1351 + 0.78 + sneak,
                    c.field_1350 - ooze.field_1350 + off.field_1350);
            // counter-yaw into the body frame, tilt and shrink, then
            // re-apply the body yaw
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-body));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(8f));
            matrices.method_22905(0.8f, 0.8f, 0.8f);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(body));
        } else if (entity.eat() > 0.01f) {
            // jitter in place while being eaten
            float jitter = entity.eat() * 0.04f;
            // At eat = 1 the jitter is 0.04, so each frame X and Z move by a random amount within
            // ±0.02 blocks; Y is untouched so it stays on the ground.
            matrices.method_22904((Math.random() - 0.5) * jitter,
                    0.0, (Math.random() - 0.5) * jitter);
        }
        super.method_3936(entity, yaw, partialTick, matrices, vertexConsumers,
                light);
        matrices.method_22909();
    }

    @Override
    protected void applyRotations(CursedObject entity, class_4587 matrices,
                                    float age, float yaw, float partialTick) {
        super.applyRotations(entity, matrices, age, yaw, partialTick);
        // Runs after the standard entity rotations, so its extra turn is applied on top of them.
        GeoFacing.plusZFront(matrices);
    }

    /** State 0 shows the torn/ooze/inner bones; other states show bands and seals. */
    @Override
    public void preRender(class_4587 matrices, CursedObject entity,
                            BakedGeoModel model,
                            class_4597 vertexConsumers,
                            class_4588 buffer, boolean isReRender,
                            float partialTick, int light, int overlay,
                            float red, float green, float blue, float alpha) {
        boolean shut = entity.state() == 0;
        // getBone returns an Optional, so a bone missing from the model is skipped rather than
        // failing.
        for (String b : new String[] {"torn", "ooze", "inner"}) {
            model.getBone(b).ifPresent(bone -> bone.setHidden(!shut));
        }
        for (String b : new String[] {"bands", "seals"}) {
            model.getBone(b).ifPresent(bone -> bone.setHidden(shut));
        }
        super.preRender(matrices, entity, model, vertexConsumers, buffer,
                isReRender, partialTick, light, overlay, red, green, blue,
                alpha);
    }

    @Override
    protected float getDeathMaxRotation(CursedObject entity) {
        // Zero keeps the model from tipping over while the death animation plays.
        return 0f;
    }

    @Override
    public boolean method_3921(CursedObject entity) {
        // Never draws a name label above the entity.
        return false;
    }

    /**
     * State 0 only: fullbright glow mask, pulsing faster as the object
     * gets eaten.
     */
    @Environment(EnvType.CLIENT)
    private final class Glow extends GeoRenderLayer<CursedObject> {

        Glow() {
            super(CursedObjectRenderer.this);
        }

        @Override
        public void render(class_4587 matrices, CursedObject entity,
                            BakedGeoModel bakedModel,
                            class_1921 renderLayer,
                            class_4597 vertexConsumers,
                            class_4588 buffer, float partialTick,
                            int packedLight, int packedOverlay) {
            if (entity.state() != 0) return;
            float t = entity.field_6012 + partialTick;
            // pulse, faster and brighter as eat rises
            float eat = entity.eat();
            // Sine of time in ticks, with frequency 0.18 rad per tick at eat 0 rising to 0.68 at
            // eat 1; the pulse swings between 0.55 and 1.0.
            float pulse = 0.55f + 0.45f
                    * (0.5f + 0.5f * class_3532.method_15374(
                    t * (0.18f + eat * 0.5f)));
            // Example: seal 1 and eat 0.5 at peak pulse give 1 * 0.3 * 1.2 = 0.36; seal 0 and eat
            // 1 give 1.4, clamped to 1.
            float a = class_3532.method_15363(
                    pulse * (1f - 0.7f * entity.seal())
                            * (1f + 0.4f * eat), 0f, 1f);
            class_1921 rl = class_1921.method_23026(GLOW);
            // 15728880 is full-bright packed light, so the mask glows regardless of world light;
            // the alpha also scales the colour, so the glow dims rather than fades.
            getRenderer().reRender(bakedModel, matrices, vertexConsumers,
                    entity, rl, vertexConsumers.getBuffer(rl), partialTick,
                    15728880,
                    class_4608.field_21444, a, a, a, 1f);
        }
    }

    /**
     * Same world lookup as the held branch of the render method, returning null when the entity
     * has no world.
     */
    static class_1297 carrier(CursedObject entity) {
        return entity.method_37908() == null ? null
                : entity.method_37908().method_8469(entity.carrierId());
    }

}
