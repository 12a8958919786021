// Stand-in for Minecraft's ChunkSection (net.minecraft.world.chunk.ChunkSection), for the build and the start example: a 16x16x16 cube of the world's blocks, seen through the world.
package net.minecraft;

public class class_2826 {
    private final class_1937 world;
    private final int chunkX, sectionY, chunkZ;

    public class_2826(class_1937 world, int chunkX, int sectionY, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.sectionY = sectionY;
        this.chunkZ = chunkZ;
    }

    public class_2680 method_12254(int x, int y, int z) {
        return world.method_8320(new class_2338((chunkX << 4) + x, (sectionY << 4) + y, (chunkZ << 4) + z));
    }

    /** True when the cube holds no block but air. */
    public boolean method_38292() { return world.countBlocksInSection(chunkX, sectionY, chunkZ) == 0; }
}
