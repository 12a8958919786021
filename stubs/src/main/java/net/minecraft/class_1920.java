// Stand-in for Minecraft's BlockRenderView (net.minecraft.world.BlockRenderView), for the build and the start example: sky visibility and light levels, worked out from the blocks (no lighting engine).
package net.minecraft;

public interface class_1920 extends class_1922 {
    /** True when no block with collision or opacity stands above the position up to the top of the world. */
    default boolean method_8311(class_2338 pos) {
        for (int y = pos.method_10264() + 1; y < method_31600(); y++) {
            class_2680 state = method_8320(new class_2338(pos.method_10263(), y, pos.method_10260()));
            if (!state.method_26215() && state.method_51366()) return false;
        }
        return true;
    }

    /** Sky light is full where the sky is visible; block light is the luminance of the block there. */
    default int method_8314(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9284) return method_8311(pos) ? 15 : 0;
        return method_8320(pos).getLuminance();
    }
}
