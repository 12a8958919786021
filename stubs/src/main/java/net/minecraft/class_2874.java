// Stand-in for Minecraft's DimensionType (net.minecraft.world.dimension.DimensionType), for the build and the start example: a dimension's height range and fixed time, read from dimension_type JSON or the vanilla defaults.
package net.minecraft;

import java.nio.file.Path;
import java.util.OptionalLong;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class class_2874 {
    private final OptionalLong fixedTime;
    private final boolean hasSkyLight;
    private final boolean hasCeiling;
    private final int minY;
    private final int height;
    /** monster_spawn_block_light_limit, and monster_spawn_light_level as an even pick from min to max. */
    private final int monsterBlockLightLimit, monsterLightMin, monsterLightMax;

    public class_2874(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height,
                      int monsterBlockLightLimit, int monsterLightMin, int monsterLightMax) {
        this.fixedTime = fixedTime;
        this.hasSkyLight = hasSkyLight;
        this.hasCeiling = hasCeiling;
        this.minY = minY;
        this.height = height;
        this.monsterBlockLightLimit = monsterBlockLightLimit;
        this.monsterLightMin = monsterLightMin;
        this.monsterLightMax = monsterLightMax;
    }

    public class_2874(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
        this(fixedTime, hasSkyLight, hasCeiling, minY, height, 0, 0, 7);
    }

    public static final class_2874 OVERWORLD = new class_2874(OptionalLong.empty(), true, false, -64, 384);
    public static final class_2874 THE_NETHER = new class_2874(OptionalLong.of(18000L), false, true, 0, 256, 15, 7, 7);
    public static final class_2874 THE_END = new class_2874(OptionalLong.of(6000L), false, false, 0, 256);
    public static final class_2874 OVERWORLD_CAVES = new class_2874(OptionalLong.empty(), true, true, -64, 384);

    /** Reads the fields of a dimension_type JSON file that the stand-in uses. */
    public static class_2874 fromJson(JsonObject json) {
        OptionalLong fixed = json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty();
        // monster_spawn_light_level: a constant, or a uniform int provider {"type", "value": {min_inclusive, max_inclusive}}.
        JsonElement light = json.has("monster_spawn_light_level") ? json.get("monster_spawn_light_level") : null;
        JsonObject range = light == null || light.isJsonPrimitive() ? null
                : light.getAsJsonObject().has("value") ? light.getAsJsonObject().getAsJsonObject("value") : light.getAsJsonObject();
        return new class_2874(fixed,
                !json.has("has_skylight") || json.get("has_skylight").getAsBoolean(),
                json.has("has_ceiling") && json.get("has_ceiling").getAsBoolean(),
                json.has("min_y") ? json.get("min_y").getAsInt() : 0,
                json.has("height") ? json.get("height").getAsInt() : 256,
                json.has("monster_spawn_block_light_limit") ? json.get("monster_spawn_block_light_limit").getAsInt() : 0,
                range != null ? range.get("min_inclusive").getAsInt() : light != null ? light.getAsInt() : 0,
                range != null ? range.get("max_inclusive").getAsInt() : light != null ? light.getAsInt() : 7);
    }

    public boolean method_29960() { return fixedTime.isPresent(); }

    public OptionalLong getFixedTime() { return fixedTime; }

    public boolean hasSkyLight() { return hasSkyLight; }

    public boolean hasCeiling() { return hasCeiling; }

    public int minY() { return minY; }

    public int height() { return height; }

    public int monsterSpawnBlockLightLimit() { return monsterBlockLightLimit; }

    /** A light level drawn from monster_spawn_light_level. */
    public int monsterSpawnLightTest(class_5819 random) { return monsterLightMin + random.method_43048(monsterLightMax - monsterLightMin + 1); }

    /** Where a world keeps its files: the save folder itself for the overworld, DIM-1 and DIM1 for the nether and end, else dimensions/namespace/path. */
    public static Path method_12488(class_5321<class_1937> worldRef, Path worldDirectory) {
        if (worldRef.equals(class_1937.field_25179)) return worldDirectory;
        if (worldRef.equals(class_1937.field_25180)) return worldDirectory.resolve("DIM-1");
        if (worldRef.equals(class_1937.field_25181)) return worldDirectory.resolve("DIM1");
        class_2960 id = worldRef.method_29177();
        return worldDirectory.resolve("dimensions").resolve(id.method_12836()).resolve(id.method_12832());
    }
}
