// Stand-in for Minecraft's FluidBlock (net.minecraft.block.FluidBlock), for the build and the start example: a block of a fluid; level 0 is a source, higher levels flow (nothing spreads here).
package net.minecraft;

public class class_2404 extends class_2248 {
    public static final class_2758 LEVEL = class_2758.method_11867("level", 0, 15);

    protected final class_3611 fluid;

    public class_2404(class_3611 fluid, class_4970.class_2251 settings) {
        super(settings);
        this.fluid = fluid;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(LEVEL); }

    @Override
    public class_3610 getFluidState(class_2680 state) {
        int level = state.method_11654(LEVEL);
        return level == 0 ? fluid.getStill() : new class_3610(fluid, Math.max(1, 8 - Math.min(level, 7)), false);
    }
}
