// Stand-in for Minecraft's Dilation (net.minecraft.client.model.Dilation), for the build and the start example: how far a cuboid grows past its size on each axis.
package net.minecraft;

public class class_5605 {
    public final float radiusX, radiusY, radiusZ;

    public class_5605(float radius) {
        this(radius, radius, radius);
    }

    public class_5605(float radiusX, float radiusY, float radiusZ) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.radiusZ = radiusZ;
    }
}
