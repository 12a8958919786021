// Stand-in for Minecraft's AbstractTexture (net.minecraft.client.texture.AbstractTexture), for the build and the start example: a texture with an id and filter settings; nothing is uploaded.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1044 implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int glId = -1;
    protected boolean bilinear;
    protected boolean mipmap;

    public class_1044() { }

    public void method_4527(boolean bilinear, boolean mipmap) {
        this.bilinear = bilinear;
        this.mipmap = mipmap;
    }

    public int method_4624() {
        if (glId == -1) glId = NEXT_ID.getAndIncrement();
        return glId;
    }

    @Override
    public void close() { glId = -1; }
}
