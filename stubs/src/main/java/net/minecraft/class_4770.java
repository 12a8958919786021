// Stand-in for Minecraft's AbstractFireBlock (net.minecraft.block.AbstractFireBlock), for the build and the start example: fire, with the damage it deals on contact (nothing burns or spreads here).
package net.minecraft;

public abstract class class_4770 extends class_2248 {
    protected final float damage;

    public class_4770(class_4970.class_2251 settings, float damage) {
        super(settings);
        this.damage = damage;
    }

    /** The fire state to place at a position. */
    public static class_2680 method_24416(class_1922 world, class_2338 pos) { return class_2246.field_10036.method_9564(); }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return method_9541(0, 0, 0, 16, 1, 16); }
}
