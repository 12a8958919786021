// Stand-in for Minecraft's RotationAxis (net.minecraft.util.math.RotationAxis), for the build and the start example: a rotation about an axis as a quaternion.
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
    class_7833 field_40713 = r -> new Quaternionf().rotationAxis(r, -1, 0, 0);
    class_7833 field_40714 = r -> new Quaternionf().rotationAxis(r, 1, 0, 0);
    class_7833 field_40716 = r -> new Quaternionf().rotationAxis(r, 0, 1, 0);
    class_7833 field_40718 = r -> new Quaternionf().rotationAxis(r, 0, 0, 1);

    /** The rotation by an angle in radians. */
    Quaternionf rotation(float radians);

    /** The rotation by an angle in degrees. */
    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
