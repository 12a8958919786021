// Stand-in for GeckoLib's RenderUtils (software.bernie.geckolib.util.RenderUtils): the matrix steps that place bones and cubes (pivots in model pixels, 16 to a block).
package software.bernie.geckolib.util;

import net.minecraft.class_243;
import net.minecraft.class_4587;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public final class RenderUtils {
    private RenderUtils() { }

    public static void translateMatrixToBone(class_4587 poseStack, CoreGeoBone bone) {
        poseStack.method_46416(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
    }

    public static void rotateMatrixAroundBone(class_4587 poseStack, CoreGeoBone bone) {
        if (bone.getRotZ() != 0 || bone.getRotY() != 0 || bone.getRotX() != 0) {
            poseStack.method_22907(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        }
    }

    public static void rotateMatrixAroundCube(class_4587 poseStack, GeoCube cube) {
        class_243 r = cube.rotation();
        poseStack.method_22907(new Quaternionf().rotationZYX((float) r.field_1350, (float) r.field_1351, (float) r.field_1352));
    }

    public static void scaleMatrixForBone(class_4587 poseStack, CoreGeoBone bone) {
        poseStack.method_22905(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    public static void translateToPivotPoint(class_4587 poseStack, GeoCube cube) {
        class_243 p = cube.pivot();
        poseStack.method_22904(p.field_1352 / 16, p.field_1351 / 16, p.field_1350 / 16);
    }

    public static void translateToPivotPoint(class_4587 poseStack, CoreGeoBone bone) {
        poseStack.method_46416(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
    }

    public static void translateAwayFromPivotPoint(class_4587 poseStack, GeoCube cube) {
        class_243 p = cube.pivot();
        poseStack.method_22904(-p.field_1352 / 16, -p.field_1351 / 16, -p.field_1350 / 16);
    }

    public static void translateAwayFromPivotPoint(class_4587 poseStack, CoreGeoBone bone) {
        poseStack.method_46416(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    /** Moves, turns and scales the matrices into the bone's space, all about its pivot. */
    public static void prepMatrixForBone(class_4587 poseStack, CoreGeoBone bone) {
        translateMatrixToBone(poseStack, bone);
        translateToPivotPoint(poseStack, bone);
        rotateMatrixAroundBone(poseStack, bone);
        scaleMatrixForBone(poseStack, bone);
        translateAwayFromPivotPoint(poseStack, bone);
    }

    /** A cube flat on an axis (size 0) can end up with its normal turned inward; this turns it back out. */
    public static void fixInvertedFlatCube(GeoCube cube, Vector3f normal) {
        class_243 s = cube.size();
        if (normal.x() < 0 && (s.field_1351 == 0 || s.field_1350 == 0)) normal.mul(-1, 1, 1);
        if (normal.y() < 0 && (s.field_1352 == 0 || s.field_1350 == 0)) normal.mul(1, -1, 1);
        if (normal.z() < 0 && (s.field_1352 == 0 || s.field_1351 == 0)) normal.mul(1, 1, -1);
    }
}
