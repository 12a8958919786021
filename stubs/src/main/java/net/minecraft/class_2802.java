// Stand-in for Minecraft's ChunkManager (net.minecraft.world.chunk.ChunkManager), for the build and the start example: hands out chunks as views of the world.
package net.minecraft;

public abstract class class_2802 {
    protected final class_1937 world;

    protected class_2802(class_1937 world) { this.world = world; }

    /** Every chunk of the stand-in's worlds is loaded. */
    public class_2818 method_21730(int chunkX, int chunkZ) { return (class_2818) world.getChunk(chunkX, chunkZ); }

    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }
}
