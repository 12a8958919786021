package net.quatero.technique.tsukumo.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.GeoFacing;
import net.quatero.technique.tsukumo.GarudaEntity;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the Garuda: the head through the GeckoLib model, the spine, tail and wing bones
 * placed one by one from the pose {@link GarudaSpine} computes each frame, and a glow
 * layer. In the owner's own first-person view, parts near the camera or close to its
 * view direction are faded out.
 */
@Environment(EnvType.CLIENT)
public class GarudaRenderer extends GeoEntityRenderer<GarudaEntity> {
    static final class_2960 TEX = Quatero.id("textures/model/garuda.png");
    static final class_2960 GLOW = Quatero.id("textures/model/garuda_glowmask.png");

    /**
     * Bone names seg_0..seg_11 and wing_0..wing_7, matching the prefixes proceduralBone() checks.
     */
    private static final String[] SEG = new String[12];
    private static final String[] WING = new String[8];
    /** Per bone name, the point of its baked mesh that is placed at the bone's root. */
    private final Map<String, Vector3f> anchor = new HashMap<>();
    static Matrix4f tmp;

    static {
        for (int i = 0; i < SEG.length; i++) {
            SEG[i] = "seg_" + i;
        }
        for (int i = 0; i < WING.length; i++) {
            WING[i] = "wing_" + i;
        }
        tmp = new Matrix4f();
    }

    private boolean procedural;
    /** This frame's simulation state from {@link GarudaSpine#update}, or null when hidden. */
    private GarudaSpine.Pose cur;
    public static int boneDraws, frames, aimCulled;
    /** When set, no Garuda is drawn. */
    public static volatile boolean probeHide = false;

    /**
     * Angle band, degrees off the camera's view direction: culled at or below AIM0,
     * fully drawn beyond AIM1.
     */
    public static final double AIM0 = 11.0, AIM1 = 18.0;
    /**
     * Distance band, metres from the camera: culled at or below NEAR0, fully drawn
     * beyond NEAR1.
     */
    public static final double NEAR0 = 0.55, NEAR1 = 1.2;

    /** Whether the entity being rendered is the viewer's own Garuda seen in first person. */
    private boolean aimWindow;
    /** Interpolated position of the entity being rendered, captured in {@link #method_3936}. */
    private class_243 curBase = class_243.field_1353;
    private static long frameNo;

    /** True for the viewer's own Garuda while in first person. */
    static boolean ownFirstPerson(GarudaEntity e) {
        class_310 mc = class_310.method_1551();
        return !GarudaSpine.OLD && mc.field_1724 != null && mc.field_1690.method_31044()
                .method_31034()
                && e.method_5841()
                        .method_12789(
                                GarudaEntity.OWNER_ID)
                == mc.field_1724.method_5628();
    }

    /**
     * Fade factor for a world position: 0 near the camera or close to its view direction,
     * 1 further out, smoothstepped in between. The angle test only applies within
     * {@link #AIM_FAR} metres.
     */
    static double aimScale(class_243 world) {
        class_4184 cam = class_310.method_1551().field_1773.method_19418();
        class_243 rel = world.method_1020(cam.method_19326());
        double d = rel.method_1033(), r;
        // Distance band: at d = 0.875, halfway between 0.55 and 1.2, the factor is smooth(0.5) =
        // 0.5.
        r = d >= NEAR1 ? 1 : (d <= NEAR0 ? 0 : smooth((d - NEAR0) / (NEAR1 - NEAR0)));
        // The angle test is skipped at the camera itself, where dividing by d is unsafe, and
        // beyond 9 metres, the AIM_FAR value.
        if (d < 1e-4 || d > 9) {
            return r;
        }
        // fwd / d is the cosine of the angle off the view direction; clamping keeps acos defined
        // under rounding. At 14.5° the angle factor is 0.5.
        double fwd = rel.method_1026(class_243.method_1030(cam.method_19329(), cam.method_19330()));
        double ang = Math.toDegrees(Math.acos(class_3532.method_15350(fwd / d, -1, 1)));
        // The smaller of the two factors wins.
        return Math.min(r, ang >= AIM1 ? 1 : (ang <= AIM0 ? 0 : smooth((ang - AIM0) / (AIM1 - AIM0))));
    }

    /** Distance beyond which the angle band no longer applies. */
    public static final double AIM_FAR = 9;

    private static double smooth(double x) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends; callers pass x only
        // within 0..1.
        return x * x * (3 - 2 * x);
    }

    public GarudaRenderer(class_5617.class_5618 ctx) {
        super(ctx, new GeoModel<>() {
            @Override
            public class_2960 getModelResource(GarudaEntity e) {
                return Quatero.id("geo/garuda.geo.json");
            }

            @Override
            public class_2960 getTextureResource(GarudaEntity e) {
                return TEX;
            }

            @Override
            public class_2960 getAnimationResource(GarudaEntity e) {
                return Quatero.id("animations/garuda.animation.json");
            }
        });
        addRenderLayer(new Glow());
        field_4673 = 0.25f;
    }

    /** Advances the frame counter passed to {@link GarudaSpine#update}. */
    static void nextFrame() {
        frameNo++;
    }

    private class_243 baseOf() {
        return curBase;
    }

    /** Bones placed one by one by {@link #drawBone} rather than by the model itself. */
    static boolean proceduralBone(String n) {
        return n.startsWith("seg_") || n.equals("tail") || n.startsWith("wing_");
    }

    /** Cutout rendering without back-face culling. */
    @Override
    public class_1921 getRenderType(GarudaEntity e, class_2960 tex, class_4597 vcp, float pt) {
        return class_1921.method_23578(tex);
    }

    /**
     * Turns and scales the head to this frame's pose, pivoting 0.31 above the origin;
     * without a pose, falls back to the default rotations.
     */
    @Override
    protected void applyRotations(GarudaEntity e, class_4587 ps, float age, float yaw, float pt) {
        GarudaSpine.Pose c = cur;
        if (c == null) {
            super.applyRotations(e, ps, age, yaw, pt);
            GeoFacing.plusZFront(ps);
            return;
        }
        class_243 fwd = c.headFwd, up = c.headUp;
        // Turns and scales about a point 0.31 above the origin; method_3936 lowers the head by the
        // same 0.31, so this pivot lands on the pose's head point.
        ps.method_22904(0, 0.31, 0);
        ps.method_22907(frame(fwd, up));
        float ws = c.scale * GarudaSpine.HEAD;
        ps.method_22905(ws, ws, ws);
        ps.method_22904(0, -0.31, 0);
    }

    @Override
    public void method_3936(GarudaEntity e, float yaw, float pt, class_4587 ps, class_4597 vcp, int light) {
        class_310 mc = class_310.method_1551();
        if (e.method_5767() || mc.field_1773 == null || probeHide) {
            return;
        }
        // cur is set only for this call: applyRotations and drawBody read it, and it is cleared
        // before returning.
        cur = GarudaSpine.update(e, pt, mc.field_1773.method_19418(), frameNo);
        if (!cur.visible) {
            // A hidden frame draws and counts nothing.
            cur = null;
            return;
        }
        StarAnchors.OWNERS.add(e.method_5841()
                .method_12789(
                        GarudaEntity.OWNER_ID));
        frames++;
        curBase = e.method_30950(pt); // interpolated position, shared by everything drawn this frame
        aimWindow = ownFirstPerson(e);
        // in own first person, the head is only drawn when clear of the view
        boolean drawHead = !aimWindow || aimScale(cur.head) > 0.5;
        if (!drawHead) {
            aimCulled++;
        } else {
            ps.method_22903();
            class_243 c = cur.head;
            ps.method_22904(c.field_1352 - baseOf().field_1352, c.field_1351 - baseOf().field_1351 - 0.31,
                    c.field_1350 - baseOf().field_1350);
            // With procedural false, the GeckoLib pass, Glow layer included, skips seg, tail and
            // wing bones through renderCubesOfBone, so they never appear at their model positions.
            procedural = false;
            super.method_3936(e, yaw, pt, ps, vcp, light);
            ps.method_22909();
        }
        // body bones, then their full-bright glow pass
        BakedGeoModel baked = getGeoModel().getBakedModel(getGeoModel().getModelResource(e));
        if (baked != null) {
            procedural = true;
            // The finally restores procedural even if drawing throws, so later GeckoLib passes
            // keep skipping these bones.
            try {
                drawBody(e, baked, ps, vcp, light, curBase, false);
                // 15728880 is full packed light. The glow pass skips segments and tail, so only
                // the wings get the glow mask.
                drawBody(e, baked, ps, vcp, 15728880, curBase, true);
            } finally {
                procedural = false;
            }
        }
        cur = null;
    }

    private void drawBody(GarudaEntity e, BakedGeoModel baked, class_4587 ps, class_4597 vcp, int light,
            class_243 base, boolean glow) {
        GarudaSpine.Pose c = this.cur;
        class_4588 out = vcp.getBuffer(
                glow ? class_1921.method_23026(GLOW) : class_1921.method_23578(TEX));
        int ov = class_4608.field_21444;
        // Glow pulses between 0.65 and 0.85, a period of about 31 ticks; the plain pass uses 1.
        float m = glow ? 0.65f + 0.20f * class_3532.method_15374(e.field_6012 * 0.2f) : 1.0f;
        for (int i = 0; i < SEG.length && !glow; i++) {
            // j needs at least 13 points: segment i spans j[i]..j[i+1], drawn at their middle and
            // pointing from j[i+1] towards j[i].
            class_243 mid = c.j[i].method_1019(c.j[i + 1])
                    .method_1021(0.5), dir = c.j[i].method_1020(c.j[i + 1]);
            drawBone(baked,
                    SEG[i],
                    ps,
                    out,
                    mid.method_1020(base),
                    dir,
                    c.up[i],
                    light,
                    ov,
                    m,
                    false,
                    GarudaSpine.THIN);
        }
        if (!glow) {
            // Tail and wings pass their direction negated with +Z-face anchors: the mesh lies on
            // the -fwd side of its anchor, so it extends from the root along the original
            // direction.
            drawBone(baked,
                    "tail",
                    ps,
                    out,
                    c.j[12].method_1020(base),
                    c.tailDir.method_22882(),
                    c.up[12],
                    light,
                    ov,
                    m,
                    true,
                    GarudaSpine.THIN);
        }
        for (int i = 0; i < WING.length; i++) {
            // Wing slots without a root this frame are skipped.
            if (c.wingRoot[i] == null) {
                continue;
            }
            drawBone(baked,
                    WING[i],
                    ps,
                    out,
                    c.wingRoot[i].method_1020(base),
                    c.wingDir[i].method_22882(),
                    c.wingNormal[i],
                    light,
                    ov,
                    m,
                    true,
                    1.0f);
        }
    }

    /**
     * Draws one bone as a rigid segment at {@code root} (relative to the entity), long axis
     * along {@code fwd}, turned by {@code up}, scaled by the pose scale and, in own first
     * person, by {@link #aimScale}.
     */
    private void drawBone(BakedGeoModel baked, String name, class_4587 ps, class_4588 out, class_243 root,
            class_243 fwd, class_243 up, int light, int ov, float m, boolean root0, float scaleXY) {
        GeoBone bone = baked.getBone(name).orElse(null);
        if (bone == null || bone.getCubes().isEmpty()) {
            return;
        }
        // In own first person the fade is taken at the bone's world position; at 0.02 or below the
        // bone is skipped.
        float dA = aimWindow ? (float) aimScale(root.method_1019(baseOf())) : 1;
        if (dA <= 0.02f) {
            aimCulled++;
            return;
        }
        // Keyed with #r when root0, so both anchors of one bone can be cached; each is computed
        // once per renderer and never refreshed.
        Vector3f origin = anchor.computeIfAbsent(name + (root0 ? "#r" : ""), n -> bounds(bone, root0));
        ps.method_22903();
        ps.method_22904(root.field_1352, root.field_1351, root.field_1350);
        ps.method_22907(frame(fwd, up));
        float s = cur.scale;
        // Width takes scaleXY but length does not, so THIN segments keep their length; dA shrinks
        // all three axes towards the root.
        ps.method_22905(s * scaleXY * dA, s * scaleXY * dA, s * dA);
        // Puts the anchor point at root; it comes after rotation and scale, so the anchor is in
        // model units.
        ps.method_46416(-origin.x, -origin.y, -origin.z);
        super.renderCubesOfBone(ps, bone, out, light, ov, m, m, m, 1);
        ps.method_22909();
        boneDraws++;
    }

    /** Centre of the bone's bounding box; with {@code root0}, moved onto the box's +Z face. */
    static Vector3f bounds(GeoBone bone, boolean root0) {
        // lo and hi start at the extremes so the first vertex sets both.
        Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
        for (GeoCube cube : bone.getCubes()) {
            for (GeoQuad q : cube.quads()) {
                if (q == null) {
                    continue;
                }
                for (GeoVertex v : q.vertices()) {
                    lo.min(v.position());
                    hi.max(v.position());
                }
            }
        }
        Vector3f out = new Vector3f(lo).add(hi).mul(0.5f);
        if (root0) {
            // With the anchor on the +Z face, the whole mesh lies at or behind the root along Z.
            out.z = hi.z;
        }
        return out;
    }

    /**
     * Rotation whose Z axis is {@code fwd} and whose Y axis is {@code up} made perpendicular
     * to it; falls back to a fixed up when the two are parallel.
     */
    static Quaternionf frame(class_243 fwd, class_243 up) {
        class_243 f = fwd.method_1027() < 1e-10 ? new class_243(0, 0, 1) : fwd.method_1029();
        // Removes up's component along f, leaving the part perpendicular to fwd.
        class_243 u = up.method_1020(f.method_1021(up.method_1026(f))); // -> Y
        if (u.method_1027() < 1e-8) {
            // For up parallel to fwd, X serves as up when fwd is near vertical, Y otherwise.
            u = Math.abs(f.field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
        }
        class_243 r = u.method_1036(f).method_1029(); // up x fwd -> X
        u = f.method_1036(r).method_1029(); // fwd x right; orthonormal rotation
        // The nine values fill columns, so the rotation takes X to r, Y to u and Z to f; r × u = f
        // keeps it right-handed.
        return new Quaternionf().setFromNormalized(new Matrix3f(
                (float) r.field_1352,
                (float) r.field_1351,
                (float) r.field_1350,
                (float) u.field_1352,
                (float) u.field_1351,
                (float) u.field_1350,
                (float) f.field_1352,
                (float) f.field_1351,
                (float) f.field_1350));
    }

    // Procedural bones are only drawn through drawBone.
    @Override
    public void renderCubesOfBone(class_4587 ps, GeoBone bone, class_4588 out, int light, int overlay, float r,
            float g, float b, float a) {
        if (!procedural && proceduralBone(bone.getName())) {
            return;
        }
        // When procedural is true this is drawBone's own call, and every bone passes.
        super.renderCubesOfBone(ps, bone, out, light, overlay, r, g, b, a);
    }

    @Environment(EnvType.CLIENT)
    private final class Glow extends GeoRenderLayer<GarudaEntity> {
        Glow() {
            super(GarudaRenderer.this);
        }

        @Override
        public void render(class_4587 ps, GarudaEntity e, BakedGeoModel baked, class_1921 rt,
                class_4597 vcp, class_4588 out, float pt, int light, int ov) {
            class_1921 glowType = class_1921.method_23026(GLOW);
            // Pulses between 0.7 and 0.9, smoothed by partial ticks, at full light.
            float m = 0.7f + 0.2f * class_3532.method_15374((e.field_6012 + pt) * 0.2f);
            getRenderer().reRender(baked,
                    ps,
                    vcp,
                    e,
                    glowType,
                    vcp.getBuffer(glowType),
                    pt,
                    15728880,
                    class_4608.field_21444,
                    m,
                    m,
                    m,
                    1f);
        }
    }

    @Override
    public int getPackedOverlay(GarudaEntity e, float u, float pt) {
        // Always the default overlay, the same value drawBone uses, whatever state the entity is
        // in.
        return class_4608.field_21444;
    }
}
