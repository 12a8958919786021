// Stand-in for Minecraft's VertexConsumers (net.minecraft.client.render.VertexConsumers), for the build and the start example: a sink that writes every vertex to two sinks.
package net.minecraft;

public class class_4720 {
    private class_4720() { }

    public static class_4588 method_24037(class_4588 first, class_4588 second) {
        return new Dual(first, second);
    }

    static final class Dual implements class_4588 {
        private final class_4588 first;
        private final class_4588 second;

        /**
         * Takes the same sink as both delegates, where the game's constructor throws
         * IllegalArgumentException for duplicate delegates.
         */
        Dual(class_4588 first, class_4588 second) {
            this.first = first;
            this.second = second;
        }

        @Override public class_4588 method_22912(double x, double y, double z) { first.method_22912(x, y, z); second.method_22912(x, y, z); return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { first.method_1336(r, g, b, a); second.method_1336(r, g, b, a); return this; }
        @Override public class_4588 method_22913(float u, float v) { first.method_22913(u, v); second.method_22913(u, v); return this; }
        @Override public class_4588 method_22917(int u, int v) { first.method_22917(u, v); second.method_22917(u, v); return this; }
        @Override public class_4588 method_22921(int u, int v) { first.method_22921(u, v); second.method_22921(u, v); return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { first.method_22914(x, y, z); second.method_22914(x, y, z); return this; }
        @Override public void method_1344() { first.method_1344(); second.method_1344(); }
        @Override public void method_22901(int r, int g, int b, int a) { first.method_22901(r, g, b, a); second.method_22901(r, g, b, a); }
        @Override public void method_35666() { first.method_35666(); second.method_35666(); }
    }
}
