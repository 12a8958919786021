// Stand-in for Minecraft's BufferBuilder (net.minecraft.client.render.BufferBuilder), for the build and the start example: counts the vertices written between begin and end; uploads nothing.
package net.minecraft;

public class class_287 implements class_4588 {
    private final int initialCapacity;
    private boolean building;
    private class_293.class_5596 drawMode;
    private class_293 format;
    private int vertexCount;
    private int fixedColor = -1;

    /**
     * The capacity is only stored here, while Minecraft's BufferBuilder allocates a byte buffer of
     * that size.
     */
    public class_287(int initialCapacity) {
        this.initialCapacity = initialCapacity;
    }

    public void method_1328(class_293.class_5596 drawMode, class_293 format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.drawMode = drawMode;
        this.format = format;
        this.vertexCount = 0;
    }

    public class_287.class_7433 method_1326() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new class_7433(drawMode, format, vertexCount);
    }

    public boolean isBuilding() { return building; }

    public int vertexCount() { return vertexCount; }

    /**
     * These vertex calls ignore their arguments in this stub, unlike Minecraft, which writes each
     * into the buffer; only method_1344 leaves a trace, by counting a vertex.
     */
    @Override public class_4588 method_22912(double x, double y, double z) { return this; }
    @Override public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }
    @Override public class_4588 method_22913(float u, float v) { return this; }
    @Override public class_4588 method_22917(int u, int v) { return this; }
    @Override public class_4588 method_22921(int u, int v) { return this; }
    @Override public class_4588 method_22914(float x, float y, float z) { return this; }
    @Override public void method_1344() { vertexCount++; }
    @Override public void method_22901(int red, int green, int blue, int alpha) { fixedColor = (alpha << 24) | (red << 16) | (green << 8) | blue; }
    @Override public void method_35666() { fixedColor = -1; }

    /** What one begin/end pass produced. */
    public static class class_7433 {
        public final class_293.class_5596 drawMode;
        public final class_293 format;
        public final int vertexCount;
        private boolean released;

        public class_7433(class_293.class_5596 drawMode, class_293 format, int vertexCount) {
            this.drawMode = drawMode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        public void method_43585() { released = true; }

        public boolean isReleased() { return released; }
    }
}
