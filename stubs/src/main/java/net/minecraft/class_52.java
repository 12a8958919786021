// Stand-in for Minecraft's LootTable (net.minecraft.loot.LootTable), for the build and the start example: the pools of a loot table file (constant rolls, weighted item entries, registered conditions on pools and entries), rolled into item stacks.
package net.minecraft;

import java.util.*;
import java.util.function.Consumer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class class_52 {
    /** A table with no pools (the game's LootTable.EMPTY): what an id without a file rolls. */
    public static final class_52 EMPTY = new class_52(List.of());

    private record Entry(class_1792 item, int weight, List<class_5341> conditions) { }
    private record Pool(int rolls, List<Entry> entries, List<class_5341> conditions) { }

    private final List<Pool> pools;

    private class_52(List<Pool> pools) { this.pools = pools; }

    /** Reads a loot table file; an item or condition the registries don't hold is an error, as when the game loads the table. */
    public static class_52 fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                String type = entry.has("type") ? entry.get("type").getAsString() : "";
                if (!type.equals("minecraft:item") && !type.equals("item")) throw new IllegalArgumentException("Unsupported loot entry type " + type);
                class_2960 id = new class_2960(entry.get("name").getAsString());
                if (!class_7923.field_41178.method_10250(id)) throw new IllegalArgumentException("Unknown item " + id);
                entries.add(new Entry(class_7923.field_41178.method_10223(id), entry.has("weight") ? entry.get("weight").getAsInt() : 1, conditions(entry)));
            }
            pools.add(new Pool(pool.get("rolls").getAsInt(), entries, conditions(pool)));
        }
        return new class_52(pools);
    }

    /** Each condition by its registered type (class_7923.field_41135), read by that type's serializer. */
    private static List<class_5341> conditions(JsonObject owner) {
        List<class_5341> out = new ArrayList<>();
        if (!owner.has("conditions")) return out;
        for (JsonElement c : owner.getAsJsonArray("conditions")) {
            JsonObject json = c.getAsJsonObject();
            class_2960 id = new class_2960(json.get("condition").getAsString());
            class_5342 type = class_7923.field_41135.method_10223(id);
            if (type == null) throw new IllegalArgumentException("Unknown loot condition " + id);
            out.add(type.getJsonSerializer().method_517(json, null));
        }
        return out;
    }

    private static boolean test(List<class_5341> conditions, class_47 context) {
        for (class_5341 c : conditions) if (!c.test(context)) return false;
        return true;
    }

    /** Each pool whose conditions pass rolls its times; a roll picks one entry by weight among those whose conditions pass. */
    public void generateLoot(class_47 context, Consumer<class_1799> out) {
        for (Pool pool : pools) {
            if (!test(pool.conditions(), context)) continue;
            for (int r = 0; r < pool.rolls(); r++) {
                List<Entry> open = new ArrayList<>();
                int total = 0;
                for (Entry e : pool.entries()) if (test(e.conditions(), context)) { open.add(e); total += Math.max(0, e.weight()); }
                if (total <= 0) continue;
                int pick = context.method_294().method_43048(total);
                for (Entry e : open) {
                    pick -= Math.max(0, e.weight());
                    if (pick < 0) { out.accept(new class_1799(e.item())); break; }
                }
            }
        }
    }
}
