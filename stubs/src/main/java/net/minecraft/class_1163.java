// Stand-in for Minecraft's BiomeColors (net.minecraft.client.color.world.BiomeColors), for the build and the start example: the biome stand-in carries no colours, so every place has the temperate grass colour.
package net.minecraft;

public class class_1163 {
    private static final int TEMPERATE_GRASS = 0x91BD59;

    private class_1163() { }

    public static int method_4962(class_1920 world, class_2338 pos) { return TEMPERATE_GRASS; }
}
