// Stand-in for Minecraft's ServerAdvancementLoader (net.minecraft.server.ServerAdvancementLoader), for the build and the start example: the advancements of data/<namespace>/advancements/**.json on the class path, with their criteria names and display.
package net.minecraft;

import java.io.*;
import java.util.*;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class class_2989 {
    private final Map<class_2960, class_161> advancements = new LinkedHashMap<>();

    public class_2989() { }

    /** Reads every advancement file the resource manager holds. */
    public void load(class_3300 manager) {
        advancements.clear();
        for (Map.Entry<class_2960, class_3298> e : manager.method_14488("advancements", id -> id.method_12832().endsWith(".json")).entrySet()) {
            String path = e.getKey().method_12832();
            class_2960 id = new class_2960(e.getKey().method_12836(), path.substring("advancements/".length(), path.length() - ".json".length()));
            try (Reader reader = e.getValue().method_43039()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Set<String> criteria = json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : Set.of();
                advancements.put(id, new class_161(id, criteria, json.has("display") ? display(json.getAsJsonObject("display")) : null));
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("Could not read advancement " + id, ex);
            }
        }
    }

    /** A display's title and description (text components), frame (task by default) and announce_to_chat (true by default). */
    private static class_161.Display display(JsonObject d) {
        return new class_161.Display(class_5250.fromJson(d.get("title")), class_5250.fromJson(d.get("description")),
                d.has("frame") ? d.get("frame").getAsString() : "task",
                !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean());
    }

    public class_161 method_12896(class_2960 id) { return advancements.get(id); }

    public Collection<class_161> getAdvancements() { return advancements.values(); }
}
