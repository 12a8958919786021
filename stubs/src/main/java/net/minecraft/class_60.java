// Stand-in for Minecraft's LootManager (net.minecraft.loot.LootManager), for the build and the start example: the loot tables of data/<namespace>/loot_tables/**.json on the class path, read when the server starts.
package net.minecraft;

import java.io.*;
import java.util.*;
import com.google.gson.JsonParser;

public class class_60 {
    private final Map<class_2960, class_52> tables = new HashMap<>();

    public class_60() { }

    /** Reads every loot table file the resource manager holds, by id (namespace:path without loot_tables/ and .json). */
    public void load(class_3300 manager) {
        tables.clear();
        for (Map.Entry<class_2960, class_3298> e : manager.method_14488("loot_tables", id -> id.method_12832().endsWith(".json")).entrySet()) {
            String path = e.getKey().method_12832();
            class_2960 id = new class_2960(e.getKey().method_12836(), path.substring("loot_tables/".length(), path.length() - ".json".length()));
            try (Reader reader = e.getValue().method_43039()) {
                tables.put(id, class_52.fromJson(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("Could not read loot table " + id, ex);
            }
        }
    }

    /** The table of that id, or the empty table. */
    public class_52 getLootTable(class_2960 id) { return tables.getOrDefault(id, class_52.EMPTY); }
}
