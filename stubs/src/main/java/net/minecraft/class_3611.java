// Stand-in for Minecraft's Fluid (net.minecraft.fluid.Fluid), for the build and the start example: empty, water and lava, each with its still state; nothing flows.
package net.minecraft;

public class class_3611 {
    public static final class_3611 EMPTY = new class_3611("empty");
    public static final class_3611 WATER = new class_3611("water");
    public static final class_3611 LAVA = new class_3611("lava");

    private final String name;
    private final class_3610 still;
    private final class_3610 empty;

    protected class_3611(String name) {
        this.name = name;
        this.still = new class_3610(this, 8, true);
        this.empty = new class_3610(this, 0, false);
    }

    public class_2960 getId() { return new class_2960("minecraft", name); }

    public class_3610 getStill() { return this == EMPTY ? empty : still; }

    public class_3610 getDefaultState() { return this == EMPTY ? empty : still; }

    /** The block that holds this fluid: the fluid blocks, or air for no fluid. */
    public class_2680 toBlockState() {
        if (this == WATER) return class_2246.field_10382.method_9564();
        if (this == LAVA) return class_2246.field_10164.method_9564();
        return class_2246.field_10124.method_9564();
    }

    @Override
    public String toString() { return getId().toString(); }
}
