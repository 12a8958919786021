package net.quatero.technique.kenjaku.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;

/**
 * Draws a skin-textured player model forced into a lying pose. The parts
 * are set to fixed keyframe rotations and the whole model is wrapped in a
 * root offset and rotation.
 */
@Environment(EnvType.CLIENT)
final class LyingBody {
    /**
     * Built once and reused for every draw, so any pose or visibility left on them carries over to
     * the next call.
     */
    final class_591<class_1309> wide, slim;

    LyingBody(class_5617.class_5618 ctx) {
        this.wide = new class_591(ctx.method_32167(class_5602.field_27577), false);
        this.slim = new class_591(ctx.method_32167(class_5602.field_27581), true);
    }

    // Pose keyframes, in degrees and model pixels. POS is the root offset,
    // ROT the root rotation, and each part entry is that part's own
    // rotation.
    static final float[] SUPINE_POS   = {0, -8.25f, 0};
    /**
     * These arrays are shared constants: lerp and set only read them, and writing into one would
     * alter every later pose that uses it.
     */
    static final float[] SUPINE_ROT   = {-90, 0, 0};
    static final float[] SUPINE_HEAD  = {0, 25, 0}, SUPINE_RARM = {0, 0, 7}, SUPINE_LARM = {0, 0, -7};
    static final float[] SUPINE_RLEG  = {0, 0, 3},  SUPINE_LLEG = {0, 0, -3};
    static final float[] SLUMP_POS    = {0, -5, 0};
    static final float[] SLUMP_ROT    = {40, 0, 0};
    static final float[] SLUMP_HEAD   = {45, 0, 0}, SLUMP_RARM = {-20, 0, 8}, SLUMP_LARM = {-20, 0, -8};
    static final float[] SLUMP_RLEG   = {-94, 0, 0}, SLUMP_LLEG = {14, 0, 0};
    // Lying on its side: rolled 90 deg about Z.
    static final float[] SIDE_POS     = {0, -8.3f, 0};
    static final float[] SIDE_ROT     = {0, 0, 90};
    static final float[] SIDE_HEAD    = {-10, 0, 12}, SIDE_RARM = {-55, 0, 10}, SIDE_LARM = {-35, 0, -5};
    static final float[] SIDE_RLEG    = {-25, 0, 0},  SIDE_LLEG = {15, 0, 0};

    /** Root offset (pixels), then rotation (degrees) about a pivot 0.75 above the origin. */
    static void root(class_4587 ms, float[] pos, float[] rot) {
        // Pixels are divided by 16 to get blocks, and Z is negated.
        ms.method_46416(pos[0] / 16f, pos[1] / 16f, -pos[2] / 16f);
        // The rotation pivots 0.75 above the origin: shift up, rotate yaw, pitch, then roll with
        // negated angles, then shift back.
        ms.method_22904(0, 0.75, 0);
        ms.method_22907(class_7833.field_40716.rotationDegrees(-rot[1]));
        ms.method_22907(class_7833.field_40714.rotationDegrees(-rot[0]));
        ms.method_22907(class_7833.field_40718.rotationDegrees(-rot[2]));
        ms.method_22904(0, -0.75, 0);
    }

    /** Linear blend between two keyframes. */
    static float[] lerp(float[] a, float[] b, float t) {
        // A fresh array is returned, so the keyframe constants are never modified.
        return new float[]{class_3532.method_16439(t, a[0], b[0]), class_3532.method_16439(t, a[1], b[1]), class_3532.method_16439(t, a[2], b[2])};
    }

    static void set(class_630 part, float[] deg) {
        // Degrees become radians: 90 becomes about 1.5708.
        part.field_3654 = deg[0] * (float) (Math.PI / 180);
        part.field_3675 = deg[1] * (float) (Math.PI / 180);
        part.field_3674 = deg[2] * (float) (Math.PI / 180);
    }

    /** The slim-armed or the wide model. */
    class_591<class_1309> model(boolean slimArms) {
        return slimArms ? slim : wide;
    }

    // --- pose + render -------------------------------------------------

    /**
     * Writes a humanoid pose on to the model. Each {@code float[3]} is
     * pitch(X), yaw(Y), roll(Z) in degrees, applied to the matching part;
     * the body itself is left unrotated.
     */
    static void pose(class_591<class_1309> m, float[] head, float[] rArm, float[] lArm, float[] rLeg, float[] lLeg) {
        m.method_2805(true);
        // clear state flags, then reset every part to its default transform
        m.field_3448 = false;
        m.field_3400 = false;
        m.field_3449 = false;
        // set writes only the three rotation fields, so these calls are what clear everything else
        // a part may have kept from an earlier pose.
        m.field_3398.method_41923();
        m.field_3391.method_41923();
        m.field_3401.method_41923();
        m.field_27433.method_41923();
        m.field_3392.method_41923();
        m.field_3397.method_41923();
        set(m.field_3398, head);
        set(m.field_3391, new float[]{0, 0, 0});
        set(m.field_3401, rArm);
        set(m.field_27433, lArm);
        set(m.field_3392, rLeg);
        set(m.field_3397, lLeg);
        // outer layers copy the transform of the part they cover
        m.field_3394.method_17138(m.field_3398);
        m.field_3483.method_17138(m.field_3391);
        m.field_3486.method_17138(m.field_3401);
        m.field_3484.method_17138(m.field_27433);
        m.field_3479.method_17138(m.field_3392);
        m.field_3482.method_17138(m.field_3397);
    }

    static void render(class_591<class_1309> model, class_4587 ms, class_4597 vcp, class_2960 skin, int light, boolean hideHead, float alpha) {
        // Head and head overlay are hidden together for this draw only.
        model.field_3398.field_3665 = !hideHead;
        model.field_3394.field_3665 = !hideHead;
        // Vertex color stays white; only alpha changes. The layer is chosen per skin texture.
        model.method_2828(ms, vcp.getBuffer(class_1921.method_23580(skin)), light, class_4608.field_21444, 1, 1, 1, alpha);
        // Restored to visible unconditionally because the models are shared between calls.
        model.field_3398.field_3665 = true;
        model.field_3394.field_3665 = true;
    }

    /**
     * Moves the matrix into model space: turn to the yaw, apply the root
     * offset and rotation, then flip, scale and shift down as for a
     * living-entity model.
     */
    static void toModel(class_4587 ms, float yaw, float[] pos, float[] rot) {
        ms.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
        // The root transform comes before the flip and scale, so its offsets are in block units in
        // the yaw-turned frame, not in flipped model space.
        root(ms, pos, rot);
        ms.method_22905(-1.0F, -1.0F, 1.0F);
        // 0.9375 is 15/16.
        ms.method_22905(0.9375F, 0.9375F, 0.9375F);
        ms.method_46416(0.0F, -1.501F, 0.0F);
    }

}
