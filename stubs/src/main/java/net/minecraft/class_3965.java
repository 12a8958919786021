// Stand-in for Minecraft's BlockHitResult (net.minecraft.util.hit.BlockHitResult), for the build and the start example: a raycast that hit (or missed) a block.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean missed, insideBlock;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) { this(false, pos, side, blockPos, insideBlock); }

    private class_3965(boolean missed, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos);
        this.missed = missed; this.side = side; this.blockPos = blockPos; this.insideBlock = insideBlock;
    }

    /** A raycast that reached pos without hitting a block. */
    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) { return new class_3965(true, pos, side, blockPos, false); }

    @Override public class_239.class_240 method_17783() { return missed ? class_239.class_240.field_1333 : class_239.class_240.field_1332; }
    public class_2338 method_17777() { return blockPos; }
    public class_2350 method_17780() { return side; }
    public boolean method_17781() { return insideBlock; }
}
