// Stand-in for Minecraft's HitResult (net.minecraft.util.hit.HitResult), for the build and the start example: where a raycast ended.
package net.minecraft;

public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) { this.pos = pos; }

    public abstract class_239.class_240 method_17783();
    public class_243 method_17784() { return pos; }

    public enum class_240 {
        // miss, block, entity
        field_1333, field_1332, field_1331;
    }
}
