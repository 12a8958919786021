// Stand-in for Minecraft's DimensionType (net.minecraft.world.dimension.DimensionType), for the build and the start example: a dimension's height range and fixed time, read from dimension_type JSON or the vanilla defaults.
package net.minecraft;

import java.nio.file.Path;
import java.util.OptionalLong;
import com.google.gson.JsonObject;

public class class_2874 {
    private final OptionalLong fixedTime;
    private final boolean hasSkyLight;
    private final boolean hasCeiling;
    private final int minY;
    private final int height;

    public class_2874(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
        this.fixedTime = fixedTime;
        this.hasSkyLight = hasSkyLight;
        this.hasCeiling = hasCeiling;
        this.minY = minY;
        this.height = height;
    }

    public static final class_2874 OVERWORLD = new class_2874(OptionalLong.empty(), true, false, -64, 384);
    public static final class_2874 THE_NETHER = new class_2874(OptionalLong.of(18000L), false, true, 0, 256);
    public static final class_2874 THE_END = new class_2874(OptionalLong.of(6000L), false, false, 0, 256);
    public static final class_2874 OVERWORLD_CAVES = new class_2874(OptionalLong.empty(), true, true, -64, 384);

    /** Reads the fields of a dimension_type JSON file that the stand-in uses. */
    public static class_2874 fromJson(JsonObject json) {
        OptionalLong fixed = json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty();
        return new class_2874(fixed,
                !json.has("has_skylight") || json.get("has_skylight").getAsBoolean(),
                json.has("has_ceiling") && json.get("has_ceiling").getAsBoolean(),
                json.has("min_y") ? json.get("min_y").getAsInt() : 0,
                json.has("height") ? json.get("height").getAsInt() : 256);
    }

    public boolean method_29960() { return fixedTime.isPresent(); }

    public OptionalLong getFixedTime() { return fixedTime; }

    public boolean hasSkyLight() { return hasSkyLight; }

    public boolean hasCeiling() { return hasCeiling; }

    public int minY() { return minY; }

    public int height() { return height; }

    /** Where a world keeps its files: the save folder itself for the overworld, DIM-1 and DIM1 for the nether and end, else dimensions/namespace/path. */
    public static Path method_12488(class_5321<class_1937> worldRef, Path worldDirectory) {
        if (worldRef.equals(class_1937.field_25179)) return worldDirectory;
        if (worldRef.equals(class_1937.field_25180)) return worldDirectory.resolve("DIM-1");
        if (worldRef.equals(class_1937.field_25181)) return worldDirectory.resolve("DIM1");
        class_2960 id = worldRef.method_29177();
        return worldDirectory.resolve("dimensions").resolve(id.method_12836()).resolve(id.method_12832());
    }
}
