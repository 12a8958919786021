// Stand-in for Minecraft's BlockEntityTicker (net.minecraft.block.entity.BlockEntityTicker), for the build and the start example.
package net.minecraft;

@FunctionalInterface
public interface class_2580<T extends class_2586> {
    void method_16896(class_1937 world, class_2338 pos, class_2680 state, T blockEntity);
}
