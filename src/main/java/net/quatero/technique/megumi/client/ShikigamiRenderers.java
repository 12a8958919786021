/*
 * Registers the client renderers for the shikigami entities and draws a "shadow coat" over each
 * model while it emerges from, sinks into or is broken out of its shadow. Each frame, a renderer's
 * draw call lowers the model by a phase-dependent depth, and its coat layer then re-renders the
 * same baked model through the coat shader, clipped at a height that changes over time. The depth
 * and coat-height helpers share one phase clock: ticks since the client saw the phase begin, with
 * phase 0 rising, phase 2 sinking and phase 3 never drawn. The serpent is timed instead by a
 * static per-id table filled through serpent(id, dive). Mahoraga is timed by ShadowRise.riseAge,
 * and the shadow clone is drawn as a player model.
 */
package net.quatero.technique.megumi.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.render.GeoFacing;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.megumi.ElephantEntity;
import net.quatero.technique.megumi.MahoragaEntity;
import net.quatero.technique.megumi.MegumiModule;
import net.quatero.technique.megumi.NueEntity;
import net.quatero.technique.megumi.SerpentEntity;
import net.quatero.technique.megumi.ShadowCloneEntity;
import net.quatero.technique.megumi.ShikigamiEntity;
import net.quatero.technique.megumi.SummonLook;
import net.minecraft.class_1068;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_6344;
import net.minecraft.class_742;
import net.minecraft.class_909;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.texture.GeoAbstractTexture;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Client renderers for the Ten Shadows shikigami. */
@Environment(EnvType.CLIENT)
public final class ShikigamiRenderers {
    private ShikigamiRenderers() {}

    /**
     * Must run once during client setup, before any of these entity types is drawn. The GeckoLib
     * types pass their glow flag to Shiki: true adds an AutoGlowingGeoLayer, and the rabbit gets
     * none. Nue passes false but adds its own NueGlow, which is itself an auto-glowing layer. The
     * garden anchor gets class_6344 instead of a GeckoLib renderer.
     */
    public static void register() {
        EntityRendererRegistry.register(MegumiModule.DIVINE_DOG, ctx -> new Shiki<>(ctx, true));
        EntityRendererRegistry.register(MegumiModule.TOTALITY, ctx -> new Shiki<>(ctx, true));
        EntityRendererRegistry.register(MegumiModule.NUE, Nue::new);
        EntityRendererRegistry.register(MegumiModule.TOAD, ctx -> new Shiki<>(ctx, true));
        EntityRendererRegistry.register(MegumiModule.SERPENT, Serpent::new);
        EntityRendererRegistry.register(MegumiModule.ELEPHANT, Elephant::new);
        EntityRendererRegistry.register(MegumiModule.RABBIT, ctx -> new Shiki<>(ctx, false));
        EntityRendererRegistry.register(MegumiModule.MAHORAGA, Mahoraga::new);
        EntityRendererRegistry.register(MegumiModule.SHADOW_CLONE, Clone::new);
        EntityRendererRegistry.register(MegumiModule.GARDEN_ANCHOR, class_6344::new);
    }

    /** GeckoLib renderer shared by the shikigami: model, texture and animation are picked by the entity's model name. */
    @Environment(EnvType.CLIENT)
    public static class Shiki<T extends ShikigamiEntity> extends GeoEntityRenderer<T> {
        public Shiki(class_5617.class_5618 ctx, boolean glow) {
            // Resource paths are built from the entity's model() and texture() strings on every
            // lookup. For example, model "toad" resolves to geo/toad.geo.json and
            // animations/toad.animation.json, so any entity type can share this renderer if its
            // files follow that naming.
            super(ctx, new GeoModel<T>() {
                @Override
                public class_2960 getModelResource(T e) { return Quatero.id("geo/" + e.model() + ".geo.json"); }
                @Override
                public class_2960 getTextureResource(T e) { return Quatero.id("textures/model/" + e.texture() + ".png"); }
                @Override
                public class_2960 getAnimationResource(T e) { return Quatero.id("animations/" + e.model() + ".animation.json"); }

                @Override
                public void setCustomAnimations(T e, long instanceId, AnimationState<T> state) {
                    // Gait bone adjustments are applied after the base animation, so they override
                    // the keyframed pose for this frame.
                    super.setCustomAnimations(e, instanceId, state);
                    GaitView.bones(e, this.getAnimationProcessor());
                }
            });
            // Layers render in the order they are added, so the coat is drawn before the glow
            // layer.
            addRenderLayer(new CoatLayer<>(this));
            if (glow) addRenderLayer(new AutoGlowingGeoLayer<>(this));
            // Sets the ground-shadow radius to 0.4 for every Shiki subclass.
            this.field_4673 = 0.4F;
        }

        /**
         * A phase 3 shikigami is skipped outright, so neither the model nor its layers are
         * processed.
         */
        @Override
        public boolean method_3933(T e, class_4604 cull, double x, double y, double z) {
            if (e.phase() == 3) return false;
            return super.method_3933(e, cull, x, y, z);
        }

        /** Body yaw comes from the gait view; the model's front is +Z. */
        @Override
        protected void applyRotations(T e, class_4587 ms, float age, float yaw, float td) {
            // The yaw from the caller is replaced by the gait view's smoothed yaw for the partial
            // tick.
            super.applyRotations(e, ms, age, GaitView.yaw(e, td), td);
            GeoFacing.plusZFront(ms);
        }

        /** No topple on death. */
        @Override
        protected float getDeathMaxRotation(T e) { return 0.0f; }

        // Lowers the model by the current shadow depth while it rises out of or sinks into its shadow.
        @Override
        public void method_3936(T e, float yaw, float td, class_4587 ms, class_4597 src, int light) {
            if (e.phase() == 3) return;

            // Runs before depth() and the super render call, so the gait state is current when the
            // model's animations are set up.
            GaitView.update(e, e.model(), td);

            double dip = depth(e, td);
            // In phase 1 the dog-rise samples are taken only after the client saw an emergence and
            // the liquid look applies.
            if (e.phase() == 0 || (e.phase() == 1 && e.sawEmerge() && liquid(e))) {
                ShadowRise.sampleDog(e, dip, SummonLook.reach(e.model(), e.method_17682()) + ShadowRise.alt(e), td);
            }

            // The translate is pushed and popped around the super render, so the lowering reaches
            // the model and every layer but does not leak to later entities.
            ms.method_22903();
            if (dip > 0.0)
                ms.method_22904(0.0, -dip, 0.0);
            // Layers draw inside this call and inherit the -dip offset, which is why the coat
            // layer passes the same depth as its shift.
            super.method_3936(e, yaw, td, ms, src, light);
            ms.method_22909();
            HitStop.noteGeo(e);
            if (V5_MODELS.contains(e.model()))
                ShadowRise.noteClip(e.model(), e.shadowClip());
        }
    }

    /**
     * Models whose coat samples and shadow clip are also recorded in the ShadowRise v5 statistics.
     */
    static final Set<String> V5_MODELS = Set.of("toad", "totality", "max_elephant", "mahoraga");

    /** Whether the rise uses the liquid shadow look: not for the serpent, nor for an elephant that fell in. */
    static boolean rising(ShikigamiEntity e) {
        return !e.model().equals("serpent") && !(e instanceof ElephantEntity el && el.clientFell);
    }

    /**
     * Only the serpent sinks without the liquid shadow look.
     */
    static boolean sinking(ShikigamiEntity e) { return !e.model().equals("serpent"); }

    /**
     * Phase 2 is the sink, so it uses the sinking rule, and every other phase uses the rising
     * rule.
     */
    static boolean liquid(ShikigamiEntity e) { return e.phase() == 2 ? sinking(e) : rising(e); }

    /** Ticks since the client saw the current phase begin. */
    static double since(ShikigamiEntity e, float td) {
        // field_6012 is the client tick age. Adding td gives a fractional time, so a phase seen at
        // age 100 reads 2.5 at age 102 with td 0.5.
        return e.field_6012 + td - e.clientPhaseAge;
    }

    /**
     * Aligns the rise timeline across phases. Phase 1 starts 8 ticks in because the rise curve
     * already ran 8 ticks in phase 0, and each entity is delayed by its own lag. For example,
     * phase 1 with t = 2 and lag 0 gives 10.
     */
    static double riseT(ShikigamiEntity e, float td) {
        double t = since(e, td);
        return (e.phase() == 0 ? t : t + 8) - ShadowRise.lag(e.method_5628());
    }

    /** How far the model is drawn below its position for the current phase. */
    static double depth(ShikigamiEntity e, float td) {
        // Height h scales the depth, so taller models sink further.
        double t = since(e, td), h = e.method_17682();
        // Without the liquid look, depth is a straight ramp. A rise with h = 2 at t = 4 gives (1 -
        // 0.5) * 2 * 1.05 = 1.05 and reaches 0 at t = 8. A sink at t = 3 gives 0.5 * 2 * 1.05 =
        // 1.05 and caps at 2.1 from t = 6.
        if (!liquid(e)) return e.phase() == 0 ? Math.max(0, 1 - t / 8.0) * h * 1.05
            : e.phase() == 2 ? Math.min(1, t / 6.0) * h * 1.05 : 0;
        double reach = SummonLook.reach(e.model(), h);
        return switch (e.phase()) {
            // A phase 1 entity whose emergence the client never saw is drawn at full height. The
            // toad uses its own depth curve.
            case 0, 1 -> (e.phase() == 1 && !e.sawEmerge()) ? 0
                : e.model().equals("toad") ? SummonLook.toadDepth(riseT(e, td), reach, ShadowRise.alt(e))
                : SummonLook.riseDepth(riseT(e, td), reach, ShadowRise.alt(e));
            // The sink uses the raw phase time t, not riseT, so no lag or 8-tick offset applies.
            case 2 -> SummonLook.recallSink(t, reach, ShadowRise.alt(e));
            default -> 0;
        };
    }

    /** Top of the shadow coat for the current phase; -1 = no coat. */
    static double coatTop(ShikigamiEntity e, float td) {
        // Phase 3 and any other value return -1, which the coat layer treats as having no coat.
        double t = since(e, td), h = e.method_17682();
        double reach = SummonLook.reach(e.model(), h), foot = SummonLook.footLevel(h);
        return switch (e.phase()) {
            case 0 -> SummonLook.coatLevel(riseT(e, td), reach, foot);
            // Without a seen emergence, the coat stays at foot level instead of following the rise
            // curve.
            case 1 -> e.sawEmerge() ? SummonLook.coatLevel(riseT(e, td), reach, foot) : foot;
            case 2 -> SummonLook.recallCoat(t, reach, foot);
            default -> -1;
        };
    }

    /**
     * Keyed by entity id. The value holds the ShadowFx.now() time when the serpent surfaced or
     * dived, plus a flag that is 1 for a dive. Entries are overwritten per id and are not removed
     * in this class.
     */
    static final java.util.Map<Integer, double[]> SERPENT = new java.util.HashMap<>(); // id -> {start time, 1 if diving}
    /**
     * Extreme coat heights sampled by serpentCoat, as fractions of entity height. Max values start
     * at -1 and the min starts at 9, so the first sample always replaces them.
     */
    public static double serpentOutMax = -1, serpentSlidMin = 9, serpentDiveMax = -1;
    /**
     * Restores the three starting values so a new measurement can begin.
     */
    public static void resetSerpentStats() { serpentOutMax = serpentDiveMax = -1; serpentSlidMin = 9; }
    static void serpent(int id, boolean dive) { SERPENT.put(id, new double[]{ShadowFx.now(), dive ? 1 : 0}); }

    /** Coat top for the serpent, timed from its recorded surface or dive; -1 = none recorded. */
    static double serpentCoat(ShikigamiEntity e, float td) {
        // Until serpent() has recorded this id, there is no timeline and no coat.
        double[] s = SERPENT.get(e.method_5628());
        if (s == null) return -1;
        double t = ShadowFx.now() - s[0], h = e.method_17682();
        double reach = SummonLook.reach(e.model(), h), foot = SummonLook.footLevel(h);
        // A surfacing serpent follows the rise coat curve, and a diving one follows the recall
        // curve.
        double y = s[1] == 0 ? SummonLook.coatLevel(t, reach, foot) : SummonLook.recallCoat(t, reach, foot);
        double f = y / h;
        // extremes of the coat height over parts of the cycle, as fractions of entity height
        if (s[1] == 0 && t <= 6) serpentOutMax = Math.max(serpentOutMax, f);
        if (s[1] == 0 && t >= 14 && t <= 20) serpentSlidMin = Math.min(serpentSlidMin, f);
        if (s[1] == 1 && t >= 4 && t <= 8) serpentDiveMax = Math.max(serpentDiveMax, f);
        return y;
    }

    /** Draws the shadow coat over the model while it rises, sinks or is being broken. */
    @Environment(EnvType.CLIENT)
    static final class CoatLayer<T extends ShikigamiEntity> extends GeoRenderLayer<T> {
        CoatLayer(GeoRenderer<T> render) { super(render); }

        @Override
        public void render(class_4587 ms, T e, BakedGeoModel model, class_1921 type, class_4597 src, class_4588 vc,
                float td, int light, int overlay) {
            // Without the coat shader, or while a shader pack is active, no coat is drawn at all.
            if (ShadowRise.COAT == null || PostFx.shaderPack()) return;
            if (e.phase() == 3) return;
            // A non-negative cover means the shikigami is being broken. This path runs first and
            // returns, so it takes priority over the serpent and liquid paths.
            double cover = BreakView.cover(e, td);
            if (cover >= 0) {
                // The break coat grows from top0 toward 1.2 times the model's reach. With top0 =
                // 0.5, maxY = 2.4 and cover 0.5, it is drawn up to 0.5 + 1.9 * 0.5 = 1.45.
                double h = e.method_17682(), maxY = SummonLook.reach(e.model(), h) * 1.2;
                // The starting height comes from the liquid coat, from the serpent's recorded
                // coat, or from -1 when neither applies. BreakView.top0 also receives the foot
                // level.
                double top0 = BreakView.top0(e, liquid(e) ? coatTop(e, td)
                    : e.model().equals("serpent") ? serpentCoat(e, td) : -1.0, SummonLook.footLevel(h));
                // Shift cancels the -dip translate only when the liquid depth is in use.
                double shift = liquid(e) ? depth(e, td) : 0.0;
                drawCoat(getRenderer(), model, ms, src, e, getTextureResource(e), td, light,
                    top0 + (maxY - top0) * cover, shift, -4.0);
                // Records the drawn top as a fraction of maxY, so 1.45 / 2.4 gives about 0.60.
                BreakView.noteCover(e, (top0 + (maxY - top0) * cover) / maxY);
                return;
            }
            // The serpent never takes the liquid path. Its coat is drawn only while a recorded
            // timeline gives a positive height.
            if (e.model().equals("serpent")) {
                double top = serpentCoat(e, td);
                if (top > 0)
                    drawCoat(getRenderer(), model, ms, src, e, getTextureResource(e), td, light, top, 0.0, -4.0);
                return;
            }
            // Coat tops at or below zero are skipped.
            if (!liquid(e)) return;
            double top = coatTop(e, td);
            if (top <= 0) return; // below the feet, or not started

            double h = e.method_17682(), dip = depth(e, td);
            double t = since(e, td);
            // Records the coat height as a fraction of model height against the raw phase time.
            ShadowRise.sampleCoat(e, t, top / h);
            // V5 samples use the shared rise timeline: t in phase 0, t + 8 in phase 1, and -1 in
            // phase 2. In phase 1 they are taken only after a seen emergence.
            if (V5_MODELS.contains(e.model()) && (e.sawEmerge() || e.phase() == 0))
                ShadowRise.sampleV5(e.model(), switch (e.phase()) {
                    case 0 -> t;
                    case 1 -> t + 8;
                    default -> -1;
                }, top / h);
            // The base becomes the shader's blue channel through (base + 4) / 16 clamped to 0..1.
            // So -4 gives 0, and dip - alt = 4 gives 0.5.
            drawCoat(getRenderer(), model, ms, src, e, getTextureResource(e), td, light, top, dip,
                e.phase() == 1 ? -4.0 : dip - ShadowRise.alt(e));
        }
    }

    /** Re-renders the model through the coat shader, clipped at {@code top}. */
    static <T extends class_1297 & GeoAnimatable> void drawCoat(GeoRenderer<T> renderer, BakedGeoModel model,
            class_4587 ms, class_4597 src, T e, class_2960 tex, float td, int light,
            double top, double shift, double base) {
        // Quality 2 sets the green flag, and any quality above 0 sets the alpha flag in
        // CoatBuffer.
        int mode = PostFx.quality();
        net.minecraft.class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
        // Interpolates between the previous and current feet Y for the partial tick, so the clip
        // height does not jitter between ticks.
        double ay = net.minecraft.class_3532.method_16436(td, e.field_5971, e.method_23318()); // lerped feet Y
        Shaders.set(ShadowRise.COAT, "Time", (float) (ShadowFx.now() / 20.0));
        // The render type is cached per texture, so repeated frames reuse one instance.
        class_1921 coatType = CoatLayers.coat(tex);
        // off = camera Y - feet Y + shift. Adding a vertex's camera-relative height gives its
        // height above the feet of the model as drawn lowered by dip. Overlay and colours from the
        // caller are replaced inside CoatBuffer.
        renderer.reRender(model, ms, src, e, coatType,
            new CoatBuffer(src.getBuffer(coatType), (float) (cam.field_1351 - ay + shift), (float) top,
                mode == 2 ? 1 : 0, (float) net.minecraft.class_3532.method_15350((base + 4) / 16.0, 0, 1),
                mode > 0 ? 1 : 0),
            td, light, class_4608.field_21444, 1, 1, 1, 1);
        // Counts coat re-renders in ShadowRise.
        ShadowRise.coatPasses++;
    }

    /** Packs the camera-space height and the clip top into the overlay slot; the colour carries shader flags. */
    @Environment(EnvType.CLIENT)
    static final class CoatBuffer implements class_4588 {
        final class_4588 in;
        /**
         * g, b and a are shader flags and the base fraction, and they replace the real vertex
         * colour.
         */
        final float off, g, b, a;
        final int top;
        /**
         * Copied at construction, so each buffer uses the view rotation current when drawCoat ran.
         */
        final Matrix3f inv = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());

        /**
         * Red is always written as 1, whatever colour the model supplies.
         */
        float r = 1;
        CoatBuffer(class_4588 in, float off, float top, float g, float b, float a) {
            this.in = in;
            this.off = off;
            // The clip top is encoded once, since it is the same for every vertex in a pass.
            this.top = enc(top);
            this.g = g;
            this.b = b;
            this.a = a;
        }

        /**
         * Fixed-point height in thousandths, offset by 8000 and clamped to 0..32767. For example,
         * 1.5 gives 9500, -8 or lower gives 0, and 24.767 or higher gives 32767.
         */
        static int enc(double y) { return net.minecraft.class_3532.method_15340((int) Math.round(8000 + y * 1000), 0, 32767); }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int o, int l, float nx, float ny, float nz) {
            // Row 1 of the inverse view rotation maps the view-space position back to its world-up
            // component relative to the camera.
            float f = inv.m01 * x + inv.m11 * y + inv.m21 * z; // world-up height of the view-space vertex
            // The low 16 bits hold the vertex height and the high 16 bits hold the clip top. Both
            // values stay at or below 32767, so top << 16 never reaches the sign bit. The caller's
            // overlay and colour are discarded.
            in.method_23919(x, y, z, r, g, b, a, u, v, enc(f + off) | top << 16, l, nx, ny, nz);
        }

        /**
         * The remaining vertex-builder calls are forwarded unchanged. Only the single-call vertex
         * form above rewrites colour and overlay.
         */
        @Override public class_4588 method_22912(double y, double w, double d) { return in.method_22912(y, w, d); }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return in.method_1336(r, g, b, a); }
        @Override public class_4588 method_22913(float u, float v) { return in.method_22913(u, v); }
        @Override public class_4588 method_22917(int u, int v) { return in.method_22917(u, v); }
        @Override public class_4588 method_22921(int u, int v) { return in.method_22921(u, v); }
        @Override public class_4588 method_22914(float x, float y, float z) { return in.method_22914(x, y, z); }
        @Override public void method_1344() { in.method_1344(); }
        @Override public void method_22901(int r, int g, int b, int a) { in.method_22901(r, g, b, a); }
        @Override public void method_35666() { in.method_35666(); }
    }

    /** Render types for the coat shader, cached per texture. */
    @Environment(EnvType.CLIENT)
    static final class CoatLayers extends class_1921 {
        private CoatLayers() { super("quatero_ts_coat", class_290.field_1592, class_293.class_5596.field_27382, 0, false, false, () -> {}, () -> {}); }
        /**
         * Separate caches exist for each coat variant, keyed by texture id. Each computeIfAbsent
         * builds one render type per texture on first use.
         */
        private static final java.util.Map<class_2960, class_1921> BY_TEX = new java.util.HashMap<>();
        static class_1921 coat(class_2960 tex) {
            // The plain coat variant with a 4096-byte buffer and the coat shader bound through a
            // supplier. The supplier reads ShadowRise.COAT at draw time, so a reloaded shader is
            // picked up.
            return BY_TEX.computeIfAbsent(tex, t -> method_24049("quatero_ts_coat", class_290.field_1580, class_293.class_5596.field_27382, 4096, true, true,
                class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(() -> ShadowRise.COAT))
                    .method_34577(new class_4668.class_4683(t, false, false)).method_23615(field_21370).method_23603(field_21345).method_23608(field_21383)
                    .method_23616(field_21350).method_23617(false)));
        }
        private static final java.util.Map<class_2960, class_1921> FEATURE = new java.util.HashMap<>();
        /**
         * Same as coat(), plus one more state (field_22241) and a different state for
         * method_23616.
         */
        static class_1921 feature(class_2960 tex) {
            return FEATURE.computeIfAbsent(tex, t -> method_24049("quatero_ts_coat_feature", class_290.field_1580, class_293.class_5596.field_27382, 4096, true, true,
                class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(() -> ShadowRise.COAT))
                    .method_34577(new class_4668.class_4683(t, false, false)).method_23615(field_21370).method_23603(field_21345).method_23608(field_21383)
                    .method_23607(field_22241).method_23616(field_21349).method_23617(false)));
        }
        private static final java.util.Map<class_2960, class_1921> PHANTOM = new java.util.HashMap<>();
        static class_1921 phantom(class_2960 tex) {
            // Uses an 8192-byte buffer and a different state for method_23615. Its fifth argument
            // is false, where the other two variants pass true.
            return PHANTOM.computeIfAbsent(tex, t -> method_24049("quatero_ts_phantom", class_290.field_1580, class_293.class_5596.field_27382, 8192, true, false,
                class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(() -> ShadowRise.COAT))
                    .method_34577(new class_4668.class_4683(t, false, false)).method_23615(field_21364).method_23603(field_21345).method_23608(field_21383)
                    .method_23617(false)));
        }
    }

    @Environment(EnvType.CLIENT)
    public static class Serpent extends Shiki<SerpentEntity> {
        public Serpent(class_5617.class_5618 ctx) { super(ctx, true); }

        // Tracks the grip bone only while holding a target, and records its world position.
        @Override
        public void method_3936(SerpentEntity e, float yaw, float td, class_4587 ms, class_4597 src, int light) {
            // Tracking matrices are enabled only while the serpent holds a target in phase 1, so
            // the world position is valid only then.
            GeoBone grip = null;
            if (e.heldId() >= 0 && e.phase() == 1) {
                // If the baked model or the grip bone is missing, grip stays null and nothing is
                // recorded.
                var baked = getGeoModel().getBakedModel(getGeoModel().getModelResource(e));
                grip = baked == null ? null : baked.getBone("grip").orElse(null);
                if (grip != null) grip.setTrackingMatrices(true);
            }
            super.method_3936(e, yaw, td, ms, src, light);
            // The bone's world position is read after the super render, because GeckoLib fills the
            // tracked matrices during that render.
            if (grip == null) return;
            var p = grip.getWorldPosition();
            // Stores a copy of the grip position and the ClientState time it was taken.
            e.clientGrip = new net.minecraft.class_243(p.x, p.y, p.z);
            e.clientGripAt = ClientState.now();
        }
    }

    @Environment(EnvType.CLIENT)
    public static class Nue extends Shiki<NueEntity> {
        public Nue(class_5617.class_5618 ctx) {
            super(ctx, false);
            addRenderLayer(new NueGlow(this));
        }

        /**
         * Counts this renderer's draw calls. It is shared by every Nue drawn with this instance
         * and passed to NueBolt.wingGlow.
         */
        int frame;

        // Tracks the wing-tip bones while feathers are wanted, then hands their matrices to NueBolt.
        @Override
        public void method_3936(NueEntity e, float yaw, float td, class_4587 ms, class_4597 src, int light) {
            frame++;
            GeoBone tipL = null, tipR = null;
            // The wing tips are tracked only in phase 1 while NueBolt wants feathers.
            if (NueBolt.wantsFeathers(e) && e.phase() == 1) {
                var baked = getGeoModel().getBakedModel(getGeoModel().getModelResource(e));
                if (baked != null) {
                    tipL = baked.getBone("wing_l_tip").orElse(null);
                    tipR = baked.getBone("wing_r_tip").orElse(null);
                }
                if (tipL != null) tipL.setTrackingMatrices(true);
                if (tipR != null) tipR.setTrackingMatrices(true);
            }
            super.method_3936(e, yaw, td, ms, src, light);
            // Both tips are required, and their matrices are copied before being handed on.
            // NueBolt also receives the entity's interpolated position for this partial tick.
            if (tipL != null && tipR != null)
                NueBolt.feathers(e, e.method_30950(td), new Matrix4f(tipL.getLocalSpaceMatrix()), new Matrix4f(tipR.getLocalSpaceMatrix()));
        }

    }

    /** Redraws the glow mask full-bright, tinted by the wing charge, when no shader pack is active. */
    @Environment(EnvType.CLIENT)
    static final class NueGlow extends AutoGlowingGeoLayer<NueEntity> {
        final Nue owner;
        NueGlow(Nue render) { super(render); this.owner = render; }

        @Override
        public void render(class_4587 ms, NueEntity e, BakedGeoModel model, class_1921 type, class_4597 src,
                class_4588 vc, float td, int light, int overlay) {
            super.render(ms, e, model, type, src, vc, td, light, overlay);
            // The base glow layer has already drawn at this point, and this extra pass adds the
            // charge tint.
            float hot = NueBolt.wingGlow(e, owner.frame);
            // Charge at or below 0.02 draws nothing, as does an active shader pack.
            if (hot <= 0.02f || PostFx.shaderPack()) return;
            var emit = class_1921.method_23026(GeoAbstractTexture.appendToPath(getTextureResource(e), "_glowmask"));
            // The tint is (hot, 0.8 * hot, hot), so green is dimmer than red and blue at every
            // charge level.
            getRenderer().reRender(model, ms, src, e, emit, src.getBuffer(emit),
                td, 15728880, class_4608.field_21444, hot, hot * 0.8f, hot, 1f); // full-bright light
        }
    }

    @Environment(EnvType.CLIENT)
    public static class Elephant extends Shiki<ElephantEntity> {
        public Elephant(class_5617.class_5618 ctx) { super(ctx, true); }

        @Override
        public void method_3936(ElephantEntity e, float yaw, float td, class_4587 ms, class_4597 src, int light) {
            // track the nozzle bones only while water is active or stopping
            GeoBone nozzle = null, back = null;
            // Tracking is enabled only while the elephant has an active water entry or its water
            // is stopping.
            if (net.quatero.technique.megumi.client.TenShadowsClientState.WATER.containsKey(e.method_5628()) || WaterFx.stopping(e.method_5628())) {
                var baked = getGeoModel().getBakedModel(getGeoModel().getModelResource(e));
                if (baked != null) {
                    nozzle = baked.getBone("nozzle").orElse(null);
                    back = baked.getBone("nozzle_back").orElse(null);
                }
                if (nozzle != null) nozzle.setTrackingMatrices(true);
                if (back != null) back.setTrackingMatrices(true);
            }
            super.method_3936(e, yaw, td, ms, src, light);
            // Both bones must be found. Otherwise position and direction are left as they were.
            if (nozzle == null || back == null) return;
            var p = nozzle.getWorldPosition();
            var b = back.getWorldPosition();
            e.clientNozzle = new net.minecraft.class_243(p.x, p.y, p.z);
            // nozzle_back -> nozzle is the pipe axis
            e.clientNozzleDir = new net.minecraft.class_243(p.x - b.x, p.y - b.y, p.z - b.z).method_1029();
            e.clientNozzleAt = ClientState.now();
        }
    }

    @Environment(EnvType.CLIENT)
    public static class Mahoraga extends GeoEntityRenderer<MahoragaEntity> {
        public Mahoraga(class_5617.class_5618 ctx) {
            // Mahoraga always uses fixed resource paths, unlike Shiki's model-name lookup.
            super(ctx, new GeoModel<MahoragaEntity>() {
                @Override
                public class_2960 getModelResource(MahoragaEntity e) { return Quatero.id("geo/mahoraga.geo.json"); }
                @Override
                public class_2960 getTextureResource(MahoragaEntity e) { return Quatero.id("textures/model/mahoraga.png"); }
                @Override
                public class_2960 getAnimationResource(MahoragaEntity e) { return Quatero.id("animations/mahoraga.animation.json"); }

                @Override
                public void setCustomAnimations(MahoragaEntity e, long instanceId, AnimationState<MahoragaEntity> state) {
                    super.setCustomAnimations(e, instanceId, state);
                    // If the model has no wheel bone, the turn effects and the gait bone updates
                    // are both skipped.
                    var wheel = this.getAnimationProcessor().getBone("wheel");
                    if (wheel == null) return;

                    double now = ShadowFx.now();
                    // Age is the time since the last wheel turn. It feeds both the rotation jolt
                    // and the vertical drop.
                    double age = now - ShadowFx.turnAt(e, now);
                    float jolt = ShadowFx.wheelJoltDeg(age), drop = ShadowFx.wheelDrop(age);
                    // post-turn wheel jolt (degrees) and drop on top of the animation
                    if (jolt != 0) wheel.setRotY(wheel.getRotY() - jolt * 0.017453292F);
                    if (drop != 0) wheel.setPosY(wheel.getPosY() + drop);

                    GaitView.bones(e, getAnimationProcessor());
                    double drift = GaitView.head(e);
                    // Head drift is added to the wheel's Y rotation, also converted from degrees
                    // to radians.
                    if (drift != 0) wheel.setRotY((float) (wheel.getRotY() + drift * 0.017453292384743690));
                }
            });
            // The coat layer is added before the glow layer, as in Shiki.
            addRenderLayer(new MahoragaCoat(this));
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
            // Ground-shadow radius of 1.0.
            this.field_4673 = 1.0f;
        }

        /**
         * Always true, so Mahoraga is never culled.
         */
        @Override
        public boolean method_3933(MahoragaEntity e, class_4604 cull, double x, double y, double z) { return true; }

        @Override
        protected float getDeathMaxRotation(MahoragaEntity e) { return 0.0f; } // no toppling on death

        @Override
        public void method_3936(MahoragaEntity e, float yaw, float td, class_4587 ms, class_4597 src, int light) {
            // Updates the gait state under the fixed "mahoraga" key before rendering. Unlike
            // Shiki, it has no phase check.
            GaitView.update(e, "mahoraga", td);
            // Depth depends only on riseAge, not on the partial tick.
            double dip = mahoDepth(e);
            ms.method_22903();
            if (dip > 0) ms.method_22904(0.0, -dip, 0.0);
            super.method_3936(e, yaw, td, ms, src, light);
            ms.method_22909();
            HitStop.noteGeo(e);
            ShadowRise.noteClip("mahoraga", e.shadowClip());
        }

        @Override
        protected void applyRotations(MahoragaEntity e, class_4587 ms, float age, float yaw, float td) {
            super.applyRotations(e, ms, age, GaitView.yaw(e, td), td);
            GeoFacing.plusZFront(ms);
        }

    }

    /** How far Mahoraga is drawn below his position during the first 8 ticks of his rise. */
    static double mahoDepth(MahoragaEntity e) {
        // A negative rise age means no rise is recorded, so the model is drawn at its normal
        // height.
        double t = ShadowRise.riseAge(e.method_5628());
        if (t < 0 || t >= 8) return 0;
        // Alt is 0 here. For example, a rise age of 8 or more always returns 0.
        return SummonLook.riseDepth(t, SummonLook.reach("mahoraga", e.method_17682()), 0);
    }

    @Environment(EnvType.CLIENT)
    static final class MahoragaCoat extends GeoRenderLayer<MahoragaEntity> {
        MahoragaCoat(GeoRenderer<MahoragaEntity> render) { super(render); }

        @Override
        public void render(class_4587 ms, MahoragaEntity e, BakedGeoModel model, class_1921 type, class_4597 src,
                class_4588 vc, float td, int light, int overlay) {
            double age = ShadowRise.riseAge(e.method_5628());
            // The break coat takes priority and still draws when no rise age is recorded, with -1
            // passed as the base coat height.
            double cover = BreakView.cover(e, td);
            if (cover >= 0 && ShadowRise.COAT != null && !PostFx.shaderPack()) {
                double h = e.method_17682(), maxY = SummonLook.reach("mahoraga", h) * 1.2;
                double top0 = BreakView.top0(e, age >= 0 ? SummonLook.coatLevel(age, SummonLook.reach("mahoraga", h),
                    SummonLook.footLevel(h)) : -1, SummonLook.footLevel(h));
                drawCoat(getRenderer(), model, ms, src, e, getTextureResource(e), td, light,
                    top0 + (maxY - top0) * cover, mahoDepth(e), -4.0);
                BreakView.noteCover(e, (top0 + (maxY - top0) * cover) / maxY);
                return;
            }
            // A dead Mahoraga gets no rise coat.
            if (ShadowRise.COAT == null || PostFx.shaderPack() || age < 0 || e.method_29504()) return;

            double h = e.method_17682();
            // Rise age is used directly as the coat time, with no 8-tick offset or lag.
            double top = SummonLook.coatLevel(age, SummonLook.reach("mahoraga", h), SummonLook.footLevel(h));
            double dip = mahoDepth(e);
            ShadowRise.sampleV5("mahoraga", age, top / h);
            drawCoat(getRenderer(), model, ms, src, e, getTextureResource(e), td, light, top, dip,
                age < 8 ? dip : -4.0);
        }
    }

    /** Shadow clone drawn as a player model with its owner's skin. */
    @Environment(EnvType.CLIENT)
    public static class Clone extends class_909<ShadowCloneEntity, class_591<ShadowCloneEntity>> {
        public Clone(class_5617.class_5618 ctx) {
            // A player model whose second argument is false, with a ground-shadow radius of 0.5.
            super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.5f);
        }

        @Override
        public class_2960 method_3931(ShadowCloneEntity e) {
            // Uses the owner's skin only if the owner id resolves, in the loaded client world, to
            // a client player. Otherwise it falls back to the default skin.
            var level = class_310.method_1551().field_1687;
            if (level != null && level.method_8469(e.ownerId()) instanceof class_742 player)
                return player.method_3117();
            return class_1068.method_4649();
        }

        @Override
        protected void method_4042(ShadowCloneEntity e, class_4587 ms, float td) {
            ms.method_22905(0.9375f, 0.9375f, 0.9375f); // 15/16 scale
        }

        @Override
        public void method_4072(ShadowCloneEntity e, float yaw, float td, class_4587 ms, class_4597 src, int light) {
            // Passes packed light 0 instead of the given light, so the clone is always lit at the
            // lowest light level.
            super.method_4072(e, yaw, td, ms, src, 0);
        }

    }
}
