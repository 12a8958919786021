// Stand-in for Minecraft's WorldView (net.minecraft.world.WorldView), for the build and the start example: dimension, heights, chunks as views of the blocks, biomes and registries.
package net.minecraft;

public interface class_4538 extends class_1920, class_1941 {
    boolean method_8608();

    class_2874 method_8597();

    class_5455 method_30349();

    class_2791 getChunk(int chunkX, int chunkZ);

    class_6880<class_1959> method_23753(class_2338 pos);

    int getAmbientDarkness();

    /** No sky light in a dimension without a sky. */
    @Override default int method_8314(class_1944 type, class_2338 pos) {
        return type == class_1944.field_9284 && !method_8597().hasSkyLight() ? 0 : class_1920.super.method_8314(type, pos);
    }

    default int method_8594() { return getAmbientDarkness(); }

    /** Every chunk of the stand-in's worlds is loaded. */
    default boolean method_8393(int chunkX, int chunkZ) { return true; }

    default boolean method_22340(class_2338 pos) { return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    default class_2791 method_22350(class_2338 pos) { return getChunk(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    /** One above the highest block of the column that the heightmap counts, or the bottom of the world. */
    default int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (int y = method_31600() - 1; y >= method_31607(); y--) {
            if (heightmap.counts(method_8320(new class_2338(x, y, z)))) return y + 1;
        }
        return method_31607();
    }

    default class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos) {
        return new class_2338(pos.method_10263(), method_8624(heightmap, pos.method_10263(), pos.method_10260()), pos.method_10260());
    }

    default boolean method_22345(class_238 box) {
        int x0 = (int) Math.floor(box.field_1323), x1 = (int) Math.ceil(box.field_1320);
        int y0 = (int) Math.floor(box.field_1322), y1 = (int) Math.ceil(box.field_1325);
        int z0 = (int) Math.floor(box.field_1321), z1 = (int) Math.ceil(box.field_1324);
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                for (int z = z0; z < z1; z++)
                    if (!method_8320(new class_2338(x, y, z)).method_26227().method_15769()) return true;
        return false;
    }
}
