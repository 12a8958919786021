// Stand-in for Minecraft's VertexFormat (net.minecraft.client.render.VertexFormat), for the build and the start example: a named vertex layout.
package net.minecraft;

public class class_293 {
    private final String name;

    public class_293(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    /** How vertices join into primitives; field_27382 is quads. */
    public enum class_5596 {
        field_27379(3), field_27382(4);

        public final int size;

        class_5596(int size) { this.size = size; }
    }
}
