// Stand-in for Minecraft's NativeImage (net.minecraft.client.texture.NativeImage), for the build and the start example: an RGBA image in a Java array (colours packed as ABGR), read from PNG with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage img = ImageIO.read(stream);
        if (img == null) throw new IOException("Not an image");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = img.getRGB(x, y);
                // ARGB to ABGR: swap red and blue.
                out.pixels[y * out.width + x] = argb & 0xFF00FF00 | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return out;
    }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    public int method_4315(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void method_4305(int x, int y, int color) {
        check(x, y);
        pixels[y * width + x] = color;
    }

    /** Reads back the bound GPU texture; there is none here, so the pixels stay as they are. */
    public void method_4327(int level, boolean removeAlpha) { }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    @Override
    public void close() { pixels = null; }
}
