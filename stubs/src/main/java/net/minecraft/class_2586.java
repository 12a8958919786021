// Stand-in for Minecraft's BlockEntity (net.minecraft.block.entity.BlockEntity), for the build and the start example: data kept with a block at a position (the stand-in's worlds hold none).
package net.minecraft;

public abstract class class_2586 {
    protected final class_2338 pos;
    private class_2680 cachedState;
    private boolean dirty;

    public class_2586(class_2338 pos, class_2680 state) {
        this.pos = pos.method_10062();
        this.cachedState = state;
    }

    public class_2338 getPos() { return pos; }

    public class_2680 getCachedState() { return cachedState; }

    public void method_5431() { dirty = true; }

    public boolean isDirty() { return dirty; }
}
