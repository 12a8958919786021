// Stand-in for Minecraft's OverlayTexture (net.minecraft.client.render.OverlayTexture), for the build and the start example: packing of the hurt/white-flash overlay coordinates.
package net.minecraft;

public class class_4608 {
    public static final int field_21444 = method_23625(0, 10);

    private class_4608() { }

    public static int method_23210(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15f);
    }

    public static int method_23212(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int method_23625(int u, int v) {
        return u | v << 16;
    }
}
