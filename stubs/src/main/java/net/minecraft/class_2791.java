// Stand-in for Minecraft's Chunk (net.minecraft.world.chunk.Chunk), for the build and the start example: a 16-wide column of the world's blocks, seen through the world (there is no chunk storage).
package net.minecraft;

public abstract class class_2791 implements class_1922 {
    protected final class_1937 world;
    protected final class_1923 pos;

    protected class_2791(class_1937 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    public class_1923 getPos() { return pos; }

    @Override
    public class_2680 method_8320(class_2338 pos) { return world.method_8320(pos); }

    @Override
    public int getHeight() { return world.getHeight(); }

    @Override
    public int method_31607() { return world.method_31607(); }

    /** The 16-high section at that index from the bottom of the world. */
    public class_2826 method_38259(int index) {
        return new class_2826(world, pos.field_9181, method_31604(index), pos.field_9180);
    }
}
