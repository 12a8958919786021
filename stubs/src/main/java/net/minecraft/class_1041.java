// Stand-in for Minecraft's Window (net.minecraft.client.util.Window), for the build and the start example: the window's size and GUI scale; no window is opened, so its handle is 0.
package net.minecraft;

public final class class_1041 {
    private int framebufferWidth;
    private int framebufferHeight;
    private double scaleFactor = 1.0;
    private int scaledWidth;
    private int scaledHeight;

    public class_1041(int width, int height) {
        setSize(width, height);
    }

    /** Sets the size and picks the largest GUI scale that leaves at least 320x240 GUI pixels. */
    public void setSize(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        setScaleFactor(scale);
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
        int w = (int) (framebufferWidth / scaleFactor);
        int h = (int) (framebufferHeight / scaleFactor);
        this.scaledWidth = framebufferWidth / scaleFactor > w ? w + 1 : w;
        this.scaledHeight = framebufferHeight / scaleFactor > h ? h + 1 : h;
    }

    public long method_4490() { return 0L; }

    public int method_4489() { return framebufferWidth; }

    public int method_4506() { return framebufferHeight; }

    public double method_4495() { return scaleFactor; }

    public int method_4486() { return scaledWidth; }

    public int method_4502() { return scaledHeight; }
}
