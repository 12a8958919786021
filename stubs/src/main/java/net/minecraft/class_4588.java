// Stand-in for Minecraft's VertexConsumer (net.minecraft.client.render.VertexConsumer), for the build and the start example: the vertex sink that model and effect code writes into.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface class_4588 {
    class_4588 method_22912(double x, double y, double z);

    class_4588 method_1336(int red, int green, int blue, int alpha);

    class_4588 method_22913(float u, float v);

    class_4588 method_22917(int u, int v);

    class_4588 method_22921(int u, int v);

    class_4588 method_22914(float x, float y, float z);

    void method_1344();

    void method_22901(int red, int green, int blue, int alpha);

    void method_35666();

    default void method_23919(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
            int overlay, int light, float normalX, float normalY, float normalZ) {
        method_22912(x, y, z);
        method_22915(red, green, blue, alpha);
        method_22913(u, v);
        method_22922(overlay);
        method_22916(light);
        method_22914(normalX, normalY, normalZ);
        method_1344();
    }

    default class_4588 method_22915(float red, float green, float blue, float alpha) {
        return method_1336((int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f));
    }

    default class_4588 method_22916(int light) {
        return method_22921(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    default class_4588 method_22922(int overlay) {
        return method_22917(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1f));
        return method_22912(v.x(), v.y(), v.z());
    }

    default class_4588 method_23763(Matrix3f matrix, float x, float y, float z) {
        Vector3f n = matrix.transform(new Vector3f(x, y, z));
        return method_22914(n.x(), n.y(), n.z());
    }

    /** Writes a baked quad's four vertices, posed by the entry and tinted by the colour. */
    default void method_22919(class_4587.class_4665 entry, class_777 quad, float red, float green, float blue, int light, int overlay) {
        int[] data = quad.vertexData;
        Vector3f n = entry.method_23762().transform(new Vector3f(quad.face.method_10148(), quad.face.method_10164(),
                quad.face.method_10165()));
        // Always writes four vertices at a stride of a quarter of the array, while the game reads
        // vertices at a fixed stride of eight ints and takes their count from the array length
        // over eight; both agree for standard 32-int quad data.
        int stride = data.length / 4;
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            Vector4f p = entry.method_23761().transform(new Vector4f(Float.intBitsToFloat(data[o]),
                    Float.intBitsToFloat(data[o + 1]), Float.intBitsToFloat(data[o + 2]), 1f));
            method_23919(p.x(), p.y(), p.z(), red, green, blue, 1f, Float.intBitsToFloat(data[o + 4]),
                    Float.intBitsToFloat(data[o + 5]), overlay, light, n.x(), n.y(), n.z());
        }
    }
}
