// Stand-in for Minecraft's CampfireBlock (net.minecraft.block.CampfireBlock), for the build and the start example: a campfire, lit or not.
package net.minecraft;

public class class_3922 extends class_2248 {
    public static final class_2746 LIT = class_2746.of("lit");

    public class_3922(class_4970.class_2251 settings) { super(settings.method_22488()); }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(LIT, class_2741.field_12508); }

    public static boolean method_23896(class_2680 state) {
        return state.method_26204() instanceof class_3922 && state.method_11654(LIT);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return method_9541(0, 0, 0, 16, 7, 16); }
}
