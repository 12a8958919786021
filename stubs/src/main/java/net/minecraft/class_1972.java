// Stand-in for Minecraft's BiomeKeys (net.minecraft.world.biome.BiomeKeys), for the build and the start example: the biome keys the files name, and plains, the biome of the stand-in's worlds.
package net.minecraft;

public class class_1972 {
    private static final class_5321<class_2378<class_1959>> REGISTRY = class_5321.method_29180(new class_2960("minecraft", "worldgen/biome"));
    public static final class_5321<class_1959> PLAINS = of("plains");
    public static final class_5321<class_1959> field_37543 = of("deep_dark");

    static class_5321<class_1959> of(String path) {
        return class_5321.method_29179(REGISTRY, new class_2960("minecraft", path));
    }
}
