package net.quatero.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class Arms {
    private Arms() {}

    /**
     * Renders one first-person arm with its local +Y turned along {@code dir}, placed so that
     * the local point (±0.375, 0.75, 0) lands on {@code hand}.
     */
    public static void firstPerson(class_4587 stack, class_4597 vertices, int light,
                                    class_742 player, class_1007 renderer,
                                    boolean right, Vector3f hand, Vector3f dir) {
        // The anchor sits on opposite sides for the two arms: x = -0.375 for the right arm and
        // +0.375 for the left.
        float side = right ? -0.375f : 0.375f;
        Quaternionf quaternionf = new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z);
        // The anchor is rotated first so the translation below cancels it. With dir = +Y there is
        // no rotation, and the right arm shifts by (hand.x + 0.375, hand.y - 0.75, hand.z).
        Vector3f offset = quaternionf.transform(new Vector3f(side, 0.75f, 0));
        stack.method_22903();
        stack.method_46416(hand.x - offset.x, hand.y - offset.y, hand.z - offset.z);
        // Translate, then rotate, so the rotation turns about the placed origin and the rotated
        // anchor lands exactly on hand.
        stack.method_22907(quaternionf);
        if (right) renderer.method_4220(stack, vertices, light, player);
        else renderer.method_4221(stack, vertices, light, player);
        // Pops the matrix pushed above, so the caller's transform is unchanged.
        stack.method_22909();
    }

    /** Blends a model part's rotation toward a target pose by {@code delta}. */
    public static void lerp(class_630 part, float delta, float pitch, float yaw, float roll) {
        // delta 0 keeps the current angle and 1 snaps to the target. Each call closes that
        // fraction of the remaining gap.
        part.field_3654 = class_3532.method_16439(delta, part.field_3654, pitch);
        part.field_3675 = class_3532.method_16439(delta, part.field_3675, yaw);
        part.field_3674 = class_3532.method_16439(delta, part.field_3674, roll);
    }
}
