// Stand-in for Minecraft's BufferRenderer (net.minecraft.client.render.BufferRenderer), for the build and the start example: takes a built buffer and draws nothing.
package net.minecraft;

public class class_286 {
    private class_286() { }

    public static void method_43433(class_287.class_7433 buffer) {
        buffer.method_43585();
    }
}
