// Stand-in for Minecraft's VertexBuffer (net.minecraft.client.gl.VertexBuffer), for the build and the start example: keeps what was uploaded; draws nothing.
package net.minecraft;

import org.joml.Matrix4f;

public class class_291 implements AutoCloseable {
    private static class_291 bound;
    private final class_291.class_8555 usage;
    private int vertexCount;

    public class_291(class_291.class_8555 usage) {
        this.usage = usage;
    }

    public void method_1352(class_287.class_7433 buffer) {
        vertexCount = buffer.vertexCount;
        buffer.method_43585();
    }

    public int vertexCount() { return vertexCount; }

    public void method_1353() { bound = this; }

    public static void method_1354() { bound = null; }

    public void method_34427(Matrix4f viewMatrix, Matrix4f projectionMatrix, class_5944 program) { }

    @Override
    public void close() { vertexCount = 0; }

    /** Upload frequency; field_44793 is "static". */
    public enum class_8555 {
        field_44793;
    }
}
