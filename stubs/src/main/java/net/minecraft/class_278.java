// Stand-in for Minecraft's Uniform (net.minecraft.client.gl.Uniform), for the build and the start example: holds the last values set; uploads nothing.
package net.minecraft;

import org.joml.Matrix4f;

public class class_278 {
    protected final String name;
    protected final float[] values = new float[16];
    protected int count;

    public class_278(String name) {
        this.name = name;
    }

    public float[] getValues() { return java.util.Arrays.copyOf(values, count); }

    public void method_1251(float a) { put(a); }

    public void method_1255(float a, float b) { put(a, b); }

    public void method_1249(float a, float b, float c) { put(a, b, c); }

    public void method_35657(float a, float b, float c, float d) { put(a, b, c, d); }

    public void method_1250(Matrix4f m) { m.get(values); count = 16; }

    private void put(float... v) {
        System.arraycopy(v, 0, values, 0, v.length);
        count = v.length;
    }
}
