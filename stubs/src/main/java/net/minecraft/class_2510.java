// Stand-in for Minecraft's StairsBlock (net.minecraft.block.StairsBlock), for the build and the start example: a stair with its half (top or bottom).
package net.minecraft;

public class class_2510 extends class_2248 {
    public static final class_2754<class_2760> field_11572 = class_2754.of("half", class_2760.class);

    public class_2510(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_11572, class_2760.field_12617));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11572, class_2741.field_12508); }
}
