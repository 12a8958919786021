// Stand-in for Minecraft's Biome (net.minecraft.world.biome.Biome), for the build and the start example: a biome entry of the dynamic biome registry (no climate or generation here).
package net.minecraft;

public class class_1959 {
    public class_1959() { }
}
