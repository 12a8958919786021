/*
 * Wraps one model name as a GeckoLib animatable that a caller drives by choosing a clip and
 * drawing it at a position. play() selects a clip, and the single "main" controller picks it up on
 * the next animation pass. The nested Model resolves geo, animation and texture resources from the
 * model name and replaces the animation tick with the prop's own clock. Renderer colours the
 * output with tint and alpha. render() positions and scales the pose, picks the plain or hologram
 * layer, applies hidden bones and draws into a static buffer that it flushes at once. MODEL,
 * RENDERER, IMMEDIATE and BROKEN are static, so every Prop shares them.
 */
package net.quatero.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 自作モデル（{@code geo/<model>.geo.json} ＋
 * {@code animations/<model>.animation.json}）を GeckoLib で描く小道具ハンドル。
 * 1 インスタンス＝1 モデル。
 */
@Environment(EnvType.CLIENT)
public final class Prop implements GeoAnimatable {

    /**
     * The texture name defaults to the model name, so new Prop("crate") loads
     * textures/model/crate.png.
     */
    public Prop(String model) {
        this(model, model);
    }

    /** model＝geo/animation 名、texture＝textures/model/&lt;texture&gt;.png 名。 */
    public Prop(String model, String texture) {
        this.model = model;
        // The texture id is built once here; texture is a public field, so it can be replaced
        // later without touching model.
        this.texture = Quatero.id("textures/model/" + texture + ".png");
    }

    /** holo＝ホログラム層で描く。env は HOLO シェーダーの Solid に渡す。 */
    public boolean env = false;
    public boolean holo = false;

    /** 再生中のクリップ名 */
    private String clip;
    private RawAnimation anim;
    /** 次の再生でコントローラーを最初からやり直すか */
    private boolean reset;

    public double clock() {
        double now = ClientState.now();
        // On the first call clockAt is NaN, so only the start time is recorded. Later calls add
        // elapsed time times speed, and time that runs backwards counts as 0, so the clock never
        // decreases. Example: clockAt 10, now 12, speed 0.5 adds 1.
        if (!Double.isNaN(clockAt)) clock += Math.max(0, now - clockAt) * speed;
        clockAt = now;
        return clock;
    }

    public Prop play(String name, boolean loop) { return play(name, loop, false); }

    /**
     * 再生を切り替える（同名なら何もしない——force で最初から）。loop＝
     * 循環、そうでない＝一度きりで最終姿勢を保持。
     * 名前は必ず {@code animation.&lt;model&gt;.&lt;name&gt;}。
     */
    public Prop play(String name, boolean loop, boolean force) {
        // Repeating the current clip without force returns early, so calling play every frame does
        // not restart the clip.
        if (!force && name.equals(clip)) return this; clip = name;
        // Example: model "crate" and name "open" give "animation.crate.open".
        String id = "animation." + model + "." + name;
        anim = loop ? RawAnimation.begin().thenLoop(id)
                : RawAnimation.begin().thenPlayAndHold(id);
        // The controller lambda in registerControllers consumes this flag.
        reset = true;
        return this;
    }

    /** 再生中の名前（未指定なら null＝静止姿勢）。 */
    public String clip() { return clip; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // The controller is given a transition length of 3. While no clip has been chosen it
        // returns STOP, which leaves the model in its rest pose.
        c.add(new AnimationController<>(this, "main", 3, st -> {
            if (anim == null) return PlayState.STOP;
            // The flag is cleared after one use, so each play call restarts the controller at most
            // once.
            if (reset) { st.getController().forceAnimationReset(); reset = false; }
            return st.setAndContinue(anim);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    /**
     * alpha is scaled to 0..255 in Renderer. At 0.01 or below, render skips drawing entirely.
     */
    public float alpha = 1f;
    /**
     * Packed 0xRRGGBB; Renderer reads only the low three bytes.
     */
    public int tint = 0xFFFFFF;
    /** 隠す骨の名前 */
    public final java.util.Set<String> hidden = new java.util.HashSet<>();
    /** 再生速度（1＝通常） */
    public float speed = 1f;
    public class_2960 texture;
    /** geo/animation 名 */
    private final String model;

    /** 内部時計——clock() 呼び出しごとに経過時間×speed だけ進む */
    private double clock, clockAt = Double.NaN;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Model.handleAnimations overwrites the TICK data with clock(), so speed still takes effect.
     */
    public double getTick(Object o) { return ClientState.now(); }

    private static final Model MODEL = new Model();
    private static final Renderer RENDERER = new Renderer();

    /** 描画ごとに即時に流す専用バッファ */
    private static final class_4597.class_4598 IMMEDIATE =
            class_4597.method_22991(new class_287(1 << 16));

    /** 横回転と拡大だけで描く。 */
    public void render(class_4587 ms, double x, double y, double z, float yaw, float scale) {
        render(ms, x, y, z, yaw, 0, 0, scale);
    }

    /** yaw・pitch・roll（度）と拡大を掛けて描く。 */
    public void render(class_4587 ms, double x, double y, double z,
                       float yaw, float pitch, float roll, float scale) {
        // ほぼ透明なら描かない
        if (alpha <= 0.01f) return;
        ms.method_22903();
        ms.method_22904(x, y, z);
        // Yaw is negated. Pitch and roll rotations are applied only when they are non-zero.
        ms.method_22907(class_7833.field_40716.rotationDegrees(-yaw));
        if (pitch != 0) ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        if (roll != 0) ms.method_22907(class_7833.field_40718.rotationDegrees(roll));
        ms.method_22905(scale, scale, scale);
        // This shift comes after the scale, so it is in model units and grows with scale.
        ms.method_22904(-0.5, -0.51, -0.5);
        var layer = !holo ? class_1921.method_23578(texture)
                : Shaders.Layers.holo(texture);
        // HOLO is one shared program, so each hologram prop sets Solid from its own env just
        // before it draws. Shaders.set does nothing if the shader has not loaded.
        if (holo) Shaders.set(Shaders.HOLO, "Solid", env ? 1f : 0f);
        try {
            // 骨を隠す前にモデルを焼いておく
            MODEL.getBakedModel(MODEL.getModelResource(this));
            // The bone list belongs to the shared MODEL, so every draw must reapply this prop's
            // hidden set, or another prop's hidden set would remain in effect.
            for (var b : MODEL.getAnimationProcessor().getRegisteredBones())
                b.setHidden(hidden.contains(b.getName()));
            // The packed light 0xF000F0 is full block and sky light, so the surroundings do not
            // darken the prop.
            RENDERER.render(ms, this, IMMEDIATE, layer,
                    IMMEDIATE.getBuffer(layer), 0xF000F0);
        } catch (RuntimeException e) { // 壊れた geo/animation で描画全体を落とさない
            // add returns false for a name that is already stored, so each broken model is logged
            // once. Entries are never removed.
            if (BROKEN.add(model))
                Quatero.LOG.error("prop {} を描けない", model, e);
        }
        // 溜まった頂点を流す
        IMMEDIATE.method_22993();
        ms.method_22909();
    }

    /** 一度ログに出した描けないモデル（毎フレームの再ログを防ぐ） */
    private static final java.util.Set<String> BROKEN = new java.util.HashSet<>();

    /** Prop の名前から geo/animation/テクスチャの資源を引くモデル */
    @Environment(EnvType.CLIENT)
    public static final class Model extends software.bernie.geckolib.model.GeoModel<Prop> {
        @Override public class_2960 getModelResource(Prop p) { return Quatero.id("geo/" + p.model + ".geo.json"); }
        @Override public class_2960 getTextureResource(Prop p) { return p.texture; }
        @Override public class_2960 getAnimationResource(Prop p) { return Quatero.id("animations/" + p.model + ".animation.json"); }

        @Override
        public void handleAnimations(Prop p, long id, software.bernie.geckolib.core.animation.AnimationState<Prop> s) {
            // Feeding clock() as the tick makes speed scale playback; speed 0 freezes the pose.
            s.setData(software.bernie.geckolib.constant.DataTickets.TICK, p.clock());
            super.handleAnimations(p, id, s);
        }

        @Override public void setCustomAnimations(Prop p, long id,
                software.bernie.geckolib.core.animation.AnimationState<Prop> s) {
            // This runs during animation processing, so hidden also holds for poses computed on
            // that pass.
            for (var b : getAnimationProcessor().getRegisteredBones())
                b.setHidden(p.hidden.contains(b.getName()));
        }
    }

    /** tint と alpha を描画色にするレンダラー */
    @Environment(EnvType.CLIENT)
    public static final class Renderer
            extends software.bernie.geckolib.renderer.GeoObjectRenderer<Prop> {
        public Renderer() { super(MODEL); }

        @Override public software.bernie.geckolib.core.object.Color getRenderColor(
                Prop p, float pt, int packed) {
            // Example: alpha 0.5 gives (int) 127.5, which is 127. Tint 0x336699 splits into 0x33,
            // 0x66 and 0x99.
            return software.bernie.geckolib.core.object.Color.ofRGBA(
                    p.tint >> 16 & 0xFF, p.tint >> 8 & 0xFF, p.tint & 0xFF, (int) (p.alpha * 255));
        }
    }
}
