/*
 * Resolves model and texture ids, looks up baked GeckoLib models and writes their geometry into a
 * vertex consumer through a matrix stack. model starts bone at each top-level bone, and bone
 * recurses through children inside its own push and pop, so each child inherits its parent's pivot
 * rotation and Poser offset. cubes does the vertex output for one bone, and boneAtOrigin reuses it
 * to draw a single bone scaled about its pivot. face only changes the stack and leaves drawing to
 * the caller.
 */
package net.quatero.technique.dagon.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Tiny static helpers for drawing baked GeckoLib models bone by bone.
 */
@Environment(EnvType.CLIENT)
public final class FishDraw {

    private FishDraw() {}

    public static class_2960 geo(String name) {
        // For example, geo("fin") gives the path "geo/fin.geo.json" under the Quatero namespace.
        return Quatero.id("geo/" + name + ".geo.json");
    }

    public static class_2960 tex(String name) {
        return Quatero.id("textures/model/" + name + ".png");
    }

    @Nullable
    public static BakedGeoModel model(String name) {
        // Returns null when no baked model is cached under that id, so callers must check before
        // drawing.
        return GeckoLibCache.getBakedModels().get(geo(name));
    }

    /** Optional per-bone pose override; default pose keeps the rest pose. */
    @Environment(EnvType.CLIENT)
    public interface Poser {
        /** Extra rotation in degrees (x/y/z applied as euler) and offset in model pixels. */
        default void pose(String bone, float[] rot, float[] pos) {}

        /** Skip drawing this bone's own cubes; its children still draw. */
        default boolean hidden(String bone) { return false; }
    }

    /**
     * Uses both defaults, so every bone draws at its rest pose with no offset and nothing hidden.
     */
    public static final Poser REST = new Poser() {};

    /**
     * Compose a yaw+pitch orientation so a modelled +Z axis lines up with
     * {@code dir}.
     */
    public static void face(class_4587 ps, class_243 dir) {
        // A direction of (0, 0, 1) gives zero yaw and zero pitch, leaving the stack unchanged.
        double yaw = Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
        // Clamping keeps asin from returning NaN when dir is not exactly unit length.
        double pitch = Math.asin(class_3532.method_15350(dir.field_1351, -1.0, 1.0));
        ps.method_22907(class_7833.field_40716.rotationDegrees((float) -yaw));
        ps.method_22907(class_7833.field_40714.rotation((float) -pitch));
    }

    public static void model(class_4587 ps, class_4588 vc, BakedGeoModel model,
                             Poser poser, int light, int argb) {
        for (GeoBone bone : model.topLevelBones()) {
            bone(ps, vc, bone, poser, light, argb, true);
        }
    }

    public static void bone(class_4587 ps, class_4588 vc, GeoBone bone,
                            Poser poser, int light, int argb, boolean children) {
        String name = bone.getName();
        float[] rot = new float[3];
        float[] pos = new float[3];
        poser.pose(name, rot, pos);
        ps.method_22903();
        // Poser offsets are in model pixels, so dividing by 16 turns them into stack units before
        // the pivot move.
        ps.method_46416(pos[0] / 16.0f, pos[1] / 16.0f, pos[2] / 16.0f);
        ps.method_46416(bone.getPivotX() / 16.0f, bone.getPivotY() / 16.0f, bone.getPivotZ() / 16.0f);
        // Saves the snapshot on first use, so the snapshot's rotation becomes the fixed base that
        // Poser degrees are added to.
        if (bone.getInitialSnapshot() == null) bone.saveInitialSnapshot();
        BoneSnapshot init = bone.getInitialSnapshot();
        // Degrees are converted to radians; the z term is added while y and x are subtracted.
        float rz = init.getRotZ() + rot[2] * ((float) Math.PI / 180f);
        float ry = init.getRotY() - rot[1] * ((float) Math.PI / 180f);
        float rx = init.getRotX() - rot[0] * ((float) Math.PI / 180f);
        // Rotations apply in z, y, x order, and any zero angle is skipped.
        if (rz != 0) ps.method_22907(class_7833.field_40718.rotation(rz));
        if (ry != 0) ps.method_22907(class_7833.field_40716.rotation(ry));
        if (rx != 0) ps.method_22907(class_7833.field_40714.rotation(rx));
        // Undoes the pivot translation, so the rotation above turns the bone about its pivot
        // rather than the origin.
        ps.method_46416(-bone.getPivotX() / 16.0f, -bone.getPivotY() / 16.0f, -bone.getPivotZ() / 16.0f);
        if (!poser.hidden(name)) {
            cubes(ps, vc, bone, light, argb);
        }
        // Children draw before the pop at the end, so they inherit this bone's transform even when
        // its own cubes are hidden.
        if (children) {
            for (GeoBone child : bone.getChildBones()) {
                bone(ps, vc, child, poser, light, argb, true);
            }
        }
        ps.method_22909();
    }

    public static void cubes(class_4587 ps, class_4588 vc, GeoBone bone, int light, int argb) {
        // The unsigned shift keeps alpha from sign-extending; 0x80FF0000 gives a about 0.50, r 1,
        // and g and b 0.
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f,
                b = (argb & 0xFF) / 255f, a = (argb >>> 24) / 255f;
        for (GeoCube cube : bone.getCubes()) {
            ps.method_22903();
            RenderUtils.translateToPivotPoint(ps, cube);
            RenderUtils.rotateMatrixAroundCube(ps, cube);
            RenderUtils.translateAwayFromPivotPoint(ps, cube);
            Matrix4f pm = ps.method_23760().method_23761();
            Matrix3f nm = ps.method_23760().method_23762();
            for (GeoQuad quad : cube.quads()) {
                // Null entries in a cube's quads are skipped.
                if (quad == null) continue;
                // The normal is copied first because JOML transform writes its result into the
                // vector it is called on.
                Vector3f n3 = nm.transform(new Vector3f(quad.normal()));
                RenderUtils.fixInvertedFlatCube(cube, n3);
                for (GeoVertex v : quad.vertices()) {
                    Vector4f p = pm.transform(new Vector4f(
                            v.position().x(), v.position().y(), v.position().z(), 1.0f));
                    vc.method_23919(p.x(), p.y(), p.z(), r, g, b, a, v.texU(), v.texV(),
                            class_4608.field_21444, light, n3.x(), n3.y(), n3.z());
                }
            }
            ps.method_22909();
        }
    }

    @Nullable
    public static GeoBone find(BakedGeoModel model, String bone) {
        // An absent bone becomes null rather than an empty Optional.
        return model.getBone(bone).orElse(null);
    }

    /**
     * Draw a bone's own cubes scaled, with its pivot moved to the origin;
     * {@code scaleZ} stretches the Z axis on top of {@code scale}.
     */
    public static void boneAtOrigin(class_4587 ps, class_4588 vc, GeoBone bone,
                                    float scaleZ, float scale, int light, int argb) {
        ps.method_22903();
        // Scale is pushed before the pivot shift, so the shift is scaled too; scale 2 with scaleZ
        // 1.5 stretches z by 3.
        ps.method_22905(scale, scale, scale * scaleZ);
        ps.method_46416(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        cubes(ps, vc, bone, light, argb);
        ps.method_22909();
    }
}
