/*
 * Wraps one GeckoLib model as an animatable that runs on its own clock. play selects a clip and
 * flags a reset, and the controller added in registerControllers applies it. The static Model
 * feeds the part's speed-scaled clock to each animation pass in place of the shared time. render
 * scales and offsets the pose, picks an opaque or translucent render type from alpha, hides named
 * bones, and draws through a shared Renderer that colours with tint and alpha. Model and Renderer
 * are single static instances reused by every part, and a model that fails to draw goes into
 * BROKEN and is skipped afterwards.
 */
package net.quatero.technique.mahito.client;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 部材1つの再生体 — GeckoLib モデルを独自の時計で動かして描く。
 */
@Environment(EnvType.CLIENT)
final class MhPart implements GeoAnimatable {

    /** assets geo/<name>.geo.json + animations/<name>.animation.json, textures/model/<name>.png */
    final String model;
    /**
     * Derived once from model at construction, as textures/model/<model>.png under the mod's
     * namespace.
     */
    final class_2960 texture;

    /**
     * RGB tint combined with alpha in Renderer.getRenderColor.
     */
    int tint = 0xFFFFFF;
    float alpha = 1f;
    /**
     * Bone names to hide, applied before each render and again in every animation pass.
     */
    final Set<String> hidden = new HashSet<>();

    /**
     * The last requested clip name, which play compares to skip repeated requests.
     */
    private String clip;
    private RawAnimation anim;
    /**
     * Set by play and consumed by the controller on its next evaluation, which restarts the
     * animation once.
     */
    private boolean reset;

    private double clock;
    /**
     * NaN marks that clock() has not run yet, so the first call only records the time and returns
     * 0.
     */
    private double clockAt = Double.NaN;
    /**
     * clock() multiplies each elapsed interval by the speed in effect at that call, so 10 units at
     * speed 0.5 adds 5.
     */
    float speed = 1f;

    MhPart(String model) {
        this.model = model;
        this.texture = Quatero.id("textures/model/" + model + ".png");
    }

    /**
     * Advances by the time since the previous call. Math.max ignores a time source that steps
     * backward, so the clock does not decrease while speed is non-negative.
     */
    double clock() {
        double now = ClientState.now();
        if (!Double.isNaN(clockAt)) {
            clock += Math.max(0, now - clockAt) * speed;
        }
        clockAt = now;
        return clock;
    }

    MhPart play(String name, boolean loop, boolean restart) {
        // A request for the clip already playing returns early unless restart is set, so calling
        // play every frame keeps the animation running.
        if (!restart && name.equals(clip)) {
            return this;
        }
        clip = name;
        // Builds the clip key as animation.<model>.<name>, which is looked up in the part's
        // animation file.
        String key = "animation." + model + "." + name;
        // Looping clips repeat; the others play once and hold their last frame.
        anim = loop
                ? RawAnimation.begin().thenLoop(key)
                : RawAnimation.begin().thenPlayAndHold(key);
        reset = true;
        return this;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Adds one controller named main with a transition of 2. With no clip it stops; otherwise
        // it forces one reset after each play and keeps anim running.
        controllers.add(new AnimationController<>(this, "main", 2, s -> {
            if (anim == null) {
                return PlayState.STOP;
            }
            if (reset) {
                s.getController().forceAnimationReset();
                reset = false;
            }
            return s.setAndContinue(anim);
        }));
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Returns the shared time, but Model.handleAnimations overwrites the tick data with this
     * part's own clock.
     */
    @Override
    public double getTick(Object w) {
        return ClientState.now();
    }

    // ---------------- 描画(クライアント) ----------------

    private static final Model MODEL = new Model();
    /**
     * Declared after MODEL, so MODEL is already set when the Renderer constructor passes it to its
     * superclass.
     */
    private static final Renderer RENDERER = new Renderer();
    /** 描画に失敗した部材 — 以後は描かず、エラーも一度だけ記録する。 */
    static final Set<String> BROKEN = new HashSet<>();
    /**
     * Counts successful draws across all parts.
     */
    static int draws;

    /**
     * Skips parts that are nearly invisible (alpha ≤ 0.01) or whose model has failed before.
     */
    void render(class_4587 ms, class_4597 vcp, int light, float size) {
        if (alpha <= 0.01f || BROKEN.contains(model)) {
            return;
        }
        ms.method_22903();
        ms.method_22905(size, size, size);
        // The translation comes after the scale, so the offset is in model units and grows with
        // size.
        ms.method_22904(-0.5, -0.51, -0.5); // pivot と足元の中心を合わせる
        // Fully opaque parts (alpha ≥ 0.999) use the first render type and all others the second,
        // which carries the blended alpha from getRenderColor.
        class_1921 type = alpha >= 0.999f
                ? class_1921.method_23578(texture)
                : class_1921.method_23580(texture);
        try {
            // 先に焼いてボーンを登録させる
            MODEL.getBakedModel(MODEL.getModelResource(this));
            // Setting the hidden flags here, as well as in setCustomAnimations, applies them to
            // the bones before this draw.
            for (CoreGeoBone bone : MODEL.getAnimationProcessor().getRegisteredBones()) {
                bone.setHidden(hidden.contains(bone.getName()));
            }
            // The shared renderer keeps the light value of the current draw.
            RENDERER.light = light;
            RENDERER.render(ms, this, vcp, type, vcp.getBuffer(type), light);
            draws++;
        } catch (RuntimeException e) {
            if (BROKEN.add(model)) {
                Quatero.LOG.error("mahito part {} を描けない", model, e);
            }
        }
        ms.method_22909();
    }

    /** geo/<model>.geo.json をそのまま描く素のモデル。動きは animations/<model>.animation.json。 */
    @Environment(EnvType.CLIENT)
    static final class Model extends GeoModel<MhPart> {
        @Override
        public class_2960 getModelResource(MhPart p) {
            return Quatero.id("geo/" + p.model + ".geo.json");
        }

        @Override
        public class_2960 getTextureResource(MhPart p) {
            return p.texture;
        }

        @Override
        public class_2960 getAnimationResource(MhPart p) {
            return Quatero.id("animations/" + p.model + ".animation.json");
        }

        @Override
        public void handleAnimations(MhPart p, long id, AnimationState<MhPart> as) {
            // 部材ごとの時計(speed 倍)でアニメを進める
            as.setData(DataTickets.TICK, p.clock());
            super.handleAnimations(p, id, as);
        }

        @Override
        public void setCustomAnimations(MhPart p, long id, AnimationState<MhPart> as) {
            // Runs on every animation pass and reapplies the part's hidden set to all registered
            // bones.
            for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                bone.setHidden(p.hidden.contains(bone.getName()));
            }
        }
    }

    /** tint と alpha で色を付けて描く。 */
    @Environment(EnvType.CLIENT)
    static final class Renderer extends GeoObjectRenderer<MhPart> {
        /**
         * The light value of the current draw, set by MhPart.render.
         */
        int light;

        Renderer() {
            super(MODEL);
        }

        @Override
        public Color getRenderColor(MhPart p, float partial, int packed) {
            return Color.ofRGBA(
                    p.tint >> 16 & 0xFF, p.tint >> 8 & 0xFF, p.tint & 0xFF, (int) (p.alpha * 255));
        }
    }
}
