// Stand-in for Minecraft's RaycastContext (net.minecraft.world.RaycastContext), for the build and the start example: a ray, which block shape it hits, and which fluids.
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3959.class_3960 shapeType;
    private final class_3959.class_242 fluidHandling;
    private final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3959.class_3960 shapeType, class_3959.class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.entity = entity;
    }

    public class_243 getStart() { return start; }

    public class_243 getEnd() { return end; }

    public class_1297 getEntity() { return entity; }

    /** Collider and visual rays hit the collision shape; outline rays hit the outline. */
    public class_265 getBlockShape(class_2680 state, class_1922 world, class_2338 pos) {
        return shapeType == class_3960.field_17559 ? state.getOutlineShape(world, pos, class_3726.method_16194())
                : state.method_26202(world, pos, class_3726.method_16194());
    }

    public boolean handles(class_3610 fluid) { return fluidHandling.handled(fluid); }

    public enum class_242 {
        /** Any fluid. */
        field_1347,
        /** No fluid. */
        field_1348;

        boolean handled(class_3610 fluid) { return this == field_1347 && !fluid.method_15769(); }
    }

    public enum class_3960 {
        /** The collision shape. */
        field_17558,
        /** The outline shape. */
        field_17559,
        /** What sight stops at: the collision shape here. */
        field_23142;
    }
}
