// Stand-in for Minecraft's EntityDimensions (net.minecraft.entity.EntityDimensions), for the build and the start example: an entity's width and height.
package net.minecraft;

public class class_4048 {
    public final float width;
    public final float height;
    public final boolean fixed;

    public class_4048(float width, float height, boolean fixed) {
        this.width = width;
        this.height = height;
        this.fixed = fixed;
    }

    public static class_4048 method_18384(float width, float height) { return new class_4048(width, height, false); }
    public static class_4048 method_18385(float width, float height) { return new class_4048(width, height, true); }
    public class_4048 method_18383(float ratio) { return fixed || ratio == 1f ? this : method_18384(width * ratio, height * ratio); }
    /** The box of this size standing at pos: centred on x and z, from y up. */
    public class_238 method_30757(class_243 pos) {
        double h = width / 2.0;
        return new class_238(pos.field_1352 - h, pos.field_1351, pos.field_1350 - h, pos.field_1352 + h, pos.field_1351 + height, pos.field_1350 + h);
    }

    @Override public String toString() { return "EntityDimensions w=" + width + ", h=" + height + ", fixed=" + fixed; }
}
