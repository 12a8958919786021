// Stand-in for Minecraft's FluidState (net.minecraft.fluid.FluidState), for the build and the start example: a fluid and its level.
package net.minecraft;

import java.util.List;

public class class_3610 {
    private final class_3611 fluid;
    private final int level;
    private final boolean still;

    public class_3610(class_3611 fluid, int level, boolean still) {
        this.fluid = fluid;
        this.level = level;
        this.still = still;
    }

    public class_3611 getFluid() { return fluid; }

    public int getLevel() { return level; }

    public class_2680 method_15759() { return fluid.toBlockState(); }

    /** Height within the block: level / 9 of a block, none for no fluid. */
    public float method_15763(class_1922 world, class_2338 pos) { return level / 9.0F; }

    public boolean method_15767(class_6862<class_3611> tag) {
        return !method_15769() && class_6862.contains(tag, fluid.getId());
    }

    public boolean method_15769() { return fluid == class_3611.EMPTY; }

    public boolean method_15771() { return still; }

    public class_265 method_17776(class_1922 world, class_2338 pos) {
        if (method_15769()) return class_2248.emptyShape();
        return new class_265(List.of(new class_238(0, 0, 0, 1, method_15763(world, pos), 1)));
    }

    @Override
    public String toString() { return fluid + (still ? "[still]" : "[level=" + level + "]"); }
}
