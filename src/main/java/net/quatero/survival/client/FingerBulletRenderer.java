/*
 * Draws the finger bullet as two camera-facing quads built by quad: a spinning textured core and a
 * larger, translucent red halo whose size and alpha follow a pulse. Both are drawn at light
 * 0xF000F0, and the base renderer runs after both pose pushes are undone.
 */
package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.survival.curse.FingerBullet;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders the finger bullet: a spinning fullbright core with a pulsing red halo. */
@Environment(EnvType.CLIENT)
public class FingerBulletRenderer extends class_897<FingerBullet> {
    /**
     * Returned as the entity texture and also bound by the CORE layer.
     */
    static final class_2960 TEX = Draw.tex("fx/finger_bullet");
    private static final class_1921 CORE = class_1921.method_23580(TEX);
    private static final class_1921 HALO = class_1921.method_42600(Draw.BLOB);

    public FingerBulletRenderer(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public class_2960 method_3931(FingerBullet bullet) {
        return TEX;
    }

    @Override
    public void method_3936(FingerBullet bullet, float yaw, float tickDelta, class_4587 poseStack,
                            class_4597 buffers, int light) {
        // Ticks lived plus the partial tick, so the spin and the pulse advance smoothly between
        // ticks.
        float age = bullet.field_6012 + tickDelta;
        poseStack.method_22903();
        // Lifts both quads 0.25 above the entity origin.
        poseStack.method_22904(0, 0.25, 0);
        // billboard to the camera, turned half a turn about Y
        poseStack.method_22907(field_4676.method_24197());
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180));
        // halo pulse
        float pulse = 0.85f + 0.15f * class_3532.method_15374(age * 1.3f);
        // The inner push confines the 24° per tick Z spin to the core; after the pop the halo is
        // drawn unrotated.
        poseStack.method_22903();
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(age * 24));
        quad(poseStack, buffers.getBuffer(CORE), 0.75f, 0xFFFFFFFF, 0xF000F0); // the bullet itself — fullbright, spinning
        poseStack.method_22909();
        // Alpha is 150 × pulse, packed into the top byte over the fixed RGB 0xC81E24.
        quad(poseStack, buffers.getBuffer(HALO), 1.35f * pulse, ((int) (150 * pulse) << 24) | 0xC81E24, 0xF000F0);
        poseStack.method_22909();
        // Called after both pops so the base renderer sees the pose stack as it was passed in.
        super.method_3936(bullet, yaw, tickDelta, poseStack, buffers, light);
    }

    /**
     * Emits a square of side size centred on the origin in the pose's XY plane, with v = 1 on the
     * lower edge. The ARGB value is split into 0..255 channels, using >>> for alpha so the sign
     * bit does not spread. All four vertices share the overlay, the light and normal (0, 1, 0).
     */
    private static void quad(class_4587 poseStack, class_4588 vc, float size, int argb, int light) {
        class_4587.class_4665 entry = poseStack.method_23760();
        Matrix4f matrix4f = entry.method_23761();
        Matrix3f matrix3f = entry.method_23762();
        float half = size / 2;
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255, a = argb >>> 24;
        vc.method_22918(matrix4f, -half, -half, 0).method_1336(r, g, b, a).method_22913(0, 1)
                .method_22922(class_4608.field_21444).method_22916(light).method_23763(matrix3f, 0, 1, 0).method_1344();
        vc.method_22918(matrix4f, half, -half, 0).method_1336(r, g, b, a).method_22913(1, 1)
                .method_22922(class_4608.field_21444).method_22916(light).method_23763(matrix3f, 0, 1, 0).method_1344();
        vc.method_22918(matrix4f, half, half, 0).method_1336(r, g, b, a).method_22913(1, 0)
                .method_22922(class_4608.field_21444).method_22916(light).method_23763(matrix3f, 0, 1, 0).method_1344();
        vc.method_22918(matrix4f, -half, half, 0).method_1336(r, g, b, a).method_22913(0, 0)
                .method_22922(class_4608.field_21444).method_22916(light).method_23763(matrix3f, 0, 1, 0).method_1344();
    }
}
