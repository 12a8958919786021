package net.quatero.technique.okkotsu.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.okkotsu.RikaEntity;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_5617;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for Rika: scales her to the synced posture, records the bone points that
 * RikaView's mass, arms and effects read, and draws only the hands while RikaView renders the
 * local arm duplicate.
 */
@Environment(EnvType.CLIENT)
public class RikaRenderer extends GeoEntityRenderer<RikaEntity> {
    public static final class_2960 TEX = Quatero.id("textures/model/rika.png");

    /**
     * Set by RikaView around one duplicate draw: 0 draws the whole body, 1 the right hand from
     * its wrist root, 2 both hands.
     */
    static int armsOnly;
    /** The caster whose duplicate is being drawn, -1 outside that draw. */
    static int dummyOwner = -1;

    /** Bones whose world points are recorded each frame. */
    static final String[] POINTS = {"chest", "mouth", "palm_r", "palm_l", "root_r", "root_l",
            "tail_0", "tail_1", "tail_2", "tail_3", "tail_4", "tail_5"};

    /** Last act seen per Rika id: {actionSeq, client time it was first seen}. */
    private static final Map<Integer, double[]> ACT_SEEN = new HashMap<>();

    public RikaRenderer(class_5617.class_5618 ctx) {
        super(ctx, new GeoModel<RikaEntity>() {
            @Override
            public class_2960 getModelResource(RikaEntity e) { return Quatero.id("geo/rika.geo.json"); }
            @Override
            public class_2960 getTextureResource(RikaEntity e) { return TEX; }
            @Override
            public class_2960 getAnimationResource(RikaEntity e) { return Quatero.id("animations/rika.animation.json"); }
        });
        // She hovers, so she casts no shadow.
        this.field_4673 = 0.0f;
    }

    /**
     * Whether a strike act is still inside its aim window: 10 ticks for punches and the Do-It,
     * 16 for the blasts, counted from the first frame this client saw the act.
     */
    static boolean aimWindow(RikaEntity r) {
        if (r.mode() != RikaEntity.MODE_ACTIVE) return false;
        int a = r.action();
        int len = a == RikaEntity.ACT_PUNCH_L || a == RikaEntity.ACT_PUNCH_R || a == RikaEntity.ACT_DOIT ? 10
                : a == RikaEntity.ACT_BEAM_FIRE || a == RikaEntity.ACT_SOLO_BLAST ? 16 : 0;
        if (len == 0) return false;
        double[] seen = ACT_SEEN.get(r.method_5628());
        return seen != null && seen[0] == r.actionSeq() && ClientState.now() - seen[1] < len;
    }

    @Override
    public void method_3936(RikaEntity e, float yaw, float td, class_4587 ms, class_4597 src, int light) {
        double[] seen = ACT_SEEN.get(e.method_5628());
        if (seen == null || seen[0] != e.actionSeq())
            ACT_SEEN.put(e.method_5628(), new double[] {e.actionSeq(), ClientState.now()});
        float scale = e.renderScale(td);
        withScale(scale);
        super.method_3936(e, yaw, td, ms, src, light);
        capture(e, td, scale);
    }

    @Override
    public void preRender(class_4587 ms, RikaEntity e, BakedGeoModel model, class_4597 src, class_4588 buf,
                          boolean isReRender, float td, int light, int overlay, float r, float g, float b, float a) {
        // Tracking is switched on before the bones are walked, so their points are current this
        // frame.
        for (String name : POINTS) model.getBone(name).ifPresent(bone -> bone.setTrackingMatrices(true));
        super.preRender(ms, e, model, src, buf, isReRender, td, light, overlay, r, g, b, a);
    }

    /** In an arms-only draw, only bones under a kept wrist root draw their cubes. */
    @Override
    public void renderCubesOfBone(class_4587 ms, GeoBone bone, class_4588 buf, int light, int overlay,
                                  float r, float g, float b, float a) {
        if (armsOnly != 0 && !inHand(bone)) return;
        super.renderCubesOfBone(ms, bone, buf, light, overlay, r, g, b, a);
    }

    private static boolean inHand(GeoBone bone) {
        for (GeoBone p = bone; p != null; p = p.getParent()) {
            if (p.getName().equals("root_r") || armsOnly == 2 && p.getName().equals("root_l")) return true;
        }
        return false;
    }

    /**
     * In first person the viewer's own Rika, and the duplicate of the viewer's arms, fade near the
     * camera through the rika_fp shader.
     */
    @Override
    public class_1921 getRenderType(RikaEntity e, class_2960 tex, class_4597 src, float td) {
        boolean arms = armsOnly != 0;
        if (CopyFp.RIKA == null || PostFx.shaderPack() || !(arms ? CopyFp.mine(dummyOwner) : CopyFp.mineRika(e)))
            return super.getRenderType(e, tex, src, td);
        CopyFp.set(arms ? dummyOwner : e.method_5628(), arms ? CopyFp.RIKA_AIM : RikaView.fpKind(e));
        float[] u = CopyFp.uniforms();
        Shaders.set(CopyFp.RIKA, "FpNear", u[0], u[1]);
        Shaders.set(CopyFp.RIKA, "FpAim", u[2], u[3], u[4], u[5]);
        CopyFp.clear();
        return Layers.fp();
    }

    /** Stores this frame's bone points in the Rika's (or the duplicate's) point buffer. */
    private void capture(RikaEntity e, float td, float scale) {
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(e));
        if (model == null) return;
        RikaView.Points pts = e.armsDummy ? RikaView.captureDummy(e) : RikaView.capture(e);
        pts.origin = e.method_30950(td);
        for (String name : POINTS) {
            GeoBone bone = model.getBone(name).orElse(null);
            if (bone == null) continue;
            var p = bone.getWorldPosition();
            pts.put(name, new class_243(p.x, p.y, p.z));
        }
        pts.frame = CopyAnchors.frameNo();
        RikaView.pointFrames++;
        // posY is the root bone's animated height in model pixels, which the emerge and recede
        // clips move.
        GeoBone root = model.getBone("root").orElse(null);
        RikaView.probe(e, root == null ? 0f : root.getPosY(), scale, td);
    }

    @Environment(EnvType.CLIENT)
    static final class Layers extends class_1921 {
        private static class_1921 FP_LAYER;

        /** Never instantiated; extending the layer type gives fp() its factory and fields. */
        private Layers() {
            super("quatero_rika", class_290.field_1592, class_293.class_5596.field_27382, 0, false, false, () -> {},
                    () -> {});
        }

        static class_1921 fp() {
            if (FP_LAYER == null) {
                // The supplier reads CopyFp.RIKA at draw time, so a reloaded shader needs no new
                // layer.
                FP_LAYER = method_24049("quatero_rika_fp", class_290.field_1580,
                        class_293.class_5596.field_27382, 256 * 6, true, true,
                        class_1921.class_4688.method_23598()
                                .method_34578(new class_4668.class_5942(() -> CopyFp.RIKA))
                                .method_34577(new class_4668.class_4683(TEX, false, false))
                                .method_23615(field_21370).method_23603(field_21345).method_23616(field_21349)
                                .method_23617(true));
            }
            return FP_LAYER;
        }
    }
}
