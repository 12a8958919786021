// Stand-in for Minecraft's ModelTransform (net.minecraft.client.model.ModelTransform), for the build and the start example: a part's pivot and rotation.
package net.minecraft;

/**
 * A part's pivot and its pitch, yaw and roll; field_27701 has all six at zero.
 */
public class class_5603 {
    public static final class_5603 field_27701 = new class_5603(0f, 0f, 0f, 0f, 0f, 0f);
    public final float pivotX, pivotY, pivotZ;
    public final float pitch, yaw, roll;

    public class_5603(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
        this.pivotX = pivotX; this.pivotY = pivotY; this.pivotZ = pivotZ;
        this.pitch = pitch; this.yaw = yaw; this.roll = roll;
    }

    public static class_5603 method_32090(float pivotX, float pivotY, float pivotZ) {
        return new class_5603(pivotX, pivotY, pivotZ, 0f, 0f, 0f);
    }

    public static class_5603 method_32091(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
        return new class_5603(pivotX, pivotY, pivotZ, pitch, yaw, roll);
    }
}
