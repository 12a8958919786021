// Stand-in for Minecraft's WorldChunk (net.minecraft.world.chunk.WorldChunk), for the build and the start example: a loaded chunk of a world.
package net.minecraft;

public class class_2818 extends class_2791 {
    public class_2818(class_1937 world, class_1923 pos) { super(world, pos); }

    public class_1937 getWorld() { return world; }
}
