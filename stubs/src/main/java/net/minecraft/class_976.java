// Stand-in for Minecraft's HeadFeatureRenderer (net.minecraft.client.render.entity.feature.HeadFeatureRenderer), for the build and the start example: only its head-slot placement helper is used.
package net.minecraft;

public class class_976 {
    private class_976() { }

    /**
     * Moves from the head pivot to the middle of an 8-pixel head (half a block up) and sizes a
     * one-block item to the head plus a pixel each side; model space has y down, so y and z flip.
     * A villager's head is two pixels taller.
     */
    public static void method_32798(class_4587 matrices, boolean villager) {
        matrices.method_46416(0f, villager ? -0.3125f : -0.25f, 0f);
        matrices.method_22905(0.625f, -0.625f, -0.625f);
    }
}
