// Stand-in for Minecraft's Transformation (net.minecraft.client.render.model.json.Transformation), for the build and the start example: a display transform (rotation in degrees, translation, scale).
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_804 {
    public static final class_804 IDENTITY = new class_804(new Vector3f(), new Vector3f(), new Vector3f(1f, 1f, 1f));
    public final Vector3f field_4287;
    public final Vector3f field_4286;
    public final Vector3f field_4285;

    public class_804(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.field_4287 = new Vector3f(rotation);
        this.field_4286 = new Vector3f(translation);
        this.field_4285 = new Vector3f(scale);
    }

    /** Applies it to the matrices; for the left hand it is mirrored across x. */
    public void method_23075(boolean leftHanded, class_4587 matrices) {
        if (this == IDENTITY) return;
        float sign = leftHanded ? -1f : 1f;
        matrices.method_46416(sign * field_4286.x(), field_4286.y(), field_4286.z());
        final float rad = (float) Math.PI / 180f;
        matrices.method_22907(new Quaternionf().rotationXYZ(field_4287.x() * rad, sign * field_4287.y() * rad, sign * field_4287.z() * rad));
        matrices.method_22905(field_4285.x(), field_4285.y(), field_4285.z());
    }
}
