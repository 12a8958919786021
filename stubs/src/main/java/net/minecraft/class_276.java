// Stand-in for Minecraft's Framebuffer (net.minecraft.client.gl.Framebuffer), for the build and the start example: size and ids of a render target; allocates nothing on a GPU.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Resizing stores the size and takes fresh ids from a shared counter instead of creating GPU
 * objects; binding does nothing.
 */
public abstract class class_276 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    public int field_1476 = -1;
    public int field_1482;
    public int field_1481;
    public int textureFilter;
    protected int colorAttachment = -1;
    protected int depthAttachment = -1;
    public final boolean useDepthAttachment;

    public class_276(boolean useDepth) {
        this.useDepthAttachment = useDepth;
    }

    public void resize(int width, int height) {
        field_1482 = width;
        field_1481 = height;
        field_1476 = NEXT_ID.getAndIncrement();
        colorAttachment = NEXT_ID.getAndIncrement();
        depthAttachment = useDepthAttachment ? NEXT_ID.getAndIncrement() : -1;
    }

    public void method_1232(int filter) { textureFilter = filter; }

    public void method_1235(boolean setViewport) { }

    public void method_1238() {
        field_1476 = -1;
        colorAttachment = -1;
        depthAttachment = -1;
    }

    public int method_30277() { return colorAttachment; }

    public int method_30278() { return depthAttachment; }
}
