// Stand-in for Minecraft's NativeImageBackedTexture (net.minecraft.client.texture.NativeImageBackedTexture), for the build and the start example: a texture that keeps its image.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1043(int width, int height, boolean useMipmaps) {
        this(new class_1011(width, height, true));
    }

    public class_1011 getImage() { return image; }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
        super.close();
    }
}
