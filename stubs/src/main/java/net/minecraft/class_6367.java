// Stand-in for Minecraft's SimpleFramebuffer (net.minecraft.client.gl.SimpleFramebuffer), for the build and the start example: a framebuffer sized on creation.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(int width, int height, boolean useDepth, boolean getError) {
        super(useDepth);
        resize(width, height);
    }
}
