// Stand-in for GeckoLib's GeoEntityRenderer (software.bernie.geckolib.renderer.GeoEntityRenderer): renders an animated entity through its GeoModel: turns it to its body yaw, animates it for the frame and runs the model pass; draws nothing itself.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.class_897;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends class_1297 & GeoAnimatable> extends class_897<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected Matrix4f entityRenderTranslations = new Matrix4f();
    protected Matrix4f modelRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(class_5617.class_5618 renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }

    @Override public T getAnimatable() { return animatable; }

    @Override public long getInstanceId(T animatable) { return animatable.method_5628(); }

    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    @Override public class_2960 method_3931(T animatable) { return getTextureLocation(animatable); }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override
    public void method_3936(T entity, float entityYaw, float partialTick, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        this.animatable = entity;
        defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
        super.method_3936(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(class_4587 poseStack, T animatable, BakedGeoModel model, class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (!isReRender) entityRenderTranslations = new Matrix4f(poseStack.method_23760().method_23761());
        scaleModelForRender(scaleWidth, scaleHeight, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    public void actuallyRender(class_4587 poseStack, T animatable, BakedGeoModel model, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        poseStack.method_22903();
        class_1309 living = animatable instanceof class_1309 l ? l : null;
        float bodyYaw = living != null ? class_3532.method_17821(partialTick, living.field_6220, living.field_6283) : animatable.method_5705(partialTick);
        float headYaw = living != null ? class_3532.method_17821(partialTick, living.field_6259, living.field_6241) : bodyYaw;
        float ageInTicks = animatable.field_6012 + partialTick;
        float limbSwing = living != null ? living.field_42108.getPos() : 0f;
        float limbSwingAmount = living != null ? Math.min(living.field_42108.getSpeed(), 1f) : 0f;
        applyRotations(animatable, poseStack, ageInTicks, bodyYaw, partialTick);
        if (!isReRender) {
            class_243 v = animatable.method_18798();
            // This stub counts any entity whose summed horizontal speed passes 0.015 as moving.
            // GeckoLib instead averages the two speeds and also requires a nonzero limb swing
            // amount.
            boolean moving = Math.abs(v.field_1352) + Math.abs(v.field_1350) > 0.015f;
            AnimationState<T> state = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick, moving);
            state.setData(DataTickets.TICK, animatable.getTick(animatable));
            state.setData(DataTickets.ENTITY, animatable);
            this.model.handleAnimations(animatable, getInstanceId(animatable), state);
        }
        modelRenderTranslations = new Matrix4f(poseStack.method_23760().method_23761());
        // This stub skips the model for any invisible entity. GeckoLib checks whether the entity
        // is invisible to the local player instead.
        if (!animatable.method_5767()) {
            GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.method_22909();
    }

    /** Records where tracked bones are, in model, entity and world space, then renders as usual. */
    @Override
    public void renderRecursively(class_4587 poseStack, T animatable, GeoBone bone, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (bone.isTrackingMatrices()) {
            poseStack.method_22903();
            software.bernie.geckolib.util.RenderUtils.prepMatrixForBone(poseStack, bone);
            Matrix4f pose = new Matrix4f(poseStack.method_23760().method_23761());
            poseStack.method_22909();
            Matrix4f local = new Matrix4f(entityRenderTranslations).invert().mul(pose);
            bone.setModelSpaceMatrix(new Matrix4f(modelRenderTranslations).invert().mul(pose));
            bone.setLocalSpaceMatrix(local);
            class_243 at = animatable.method_30950(partialTick);
            bone.setWorldSpaceMatrix(new Matrix4f(local).translateLocal((float) at.field_1352, (float) at.field_1351, (float) at.field_1350));
        }
        GeoRenderer.super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /** Turns the model to the body yaw and tips a dying entity over. */
    protected void applyRotations(T animatable, class_4587 poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180f - rotationYaw));
        if (animatable instanceof class_1309 living && living.field_6213 > 0) {
            // The tilt grows linearly over 20 ticks in this stub, while GeckoLib, like the vanilla
            // living-entity renderer, eases it in through a square root of the elapsed death time.
            // Its applyRotations also handles further poses, such as sleeping, which this stub
            // leaves out.
            float fall = Math.min((living.field_6213 + partialTick) / 20f, 1f);
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(fall * getDeathMaxRotation(animatable)));
        }
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90f;
    }

    @Override
    public int getPackedOverlay(T animatable, float u) {
        if (!(animatable instanceof class_1309 living)) return class_4608.field_21444;
        return class_4608.method_23625(class_4608.method_23210(u), class_4608.method_23212(living.field_6235 > 0 || living.field_6213 > 0));
    }
}
