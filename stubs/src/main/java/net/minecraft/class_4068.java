// Stand-in for Minecraft's Drawable (net.minecraft.client.gui.Drawable), for the build and the start example: something drawn each frame.
package net.minecraft;

@FunctionalInterface
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
