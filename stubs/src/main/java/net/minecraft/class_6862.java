// Stand-in for Minecraft's TagKey (net.minecraft.registry.tag.TagKey), for the build and the start example: a tag's id; its members come from the data files data/<ns>/tags/<registry>/<name>.json on the class path.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public record class_6862<T>(class_5321<? extends class_2378<T>> comp_326, class_2960 comp_327) {
    private static final Map<class_6862<?>, Set<class_2960>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) { return new class_6862<>(registry, id); }

    /** Whether the tag's data files list id, directly or through a #tag they include. */
    public boolean contains(class_2960 id) { return members().contains(id); }

    public static boolean contains(class_6862<?> tag, class_2960 id) { return tag.contains(id); }

    /** The ids this tag lists, with included tags expanded; empty when no data file defines it. */
    public Set<class_2960> members() {
        Set<class_2960> known = MEMBERS.get(this);
        if (known == null) {
            known = Collections.unmodifiableSet(resolve(new HashSet<>()));
            MEMBERS.put(this, known);
        }
        return known;
    }

    private Set<class_2960> resolve(Set<class_2960> visiting) {
        Set<class_2960> out = new LinkedHashSet<>();
        if (!visiting.add(comp_327)) return out;
        String path = "data/" + comp_327.method_12836() + "/tags/" + folder() + "/" + comp_327.method_12832() + ".json";
        try {
            Enumeration<URL> files = class_6862.class.getClassLoader().getResources(path);
            while (files.hasMoreElements()) {
                JsonObject json;
                try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(in).getAsJsonObject();
                }
                if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                for (JsonElement v : json.getAsJsonArray("values")) {
                    String ref = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                    if (ref.startsWith("#")) out.addAll(new class_6862<T>(comp_326, new class_2960(ref.substring(1))).resolve(visiting));
                    else out.add(new class_2960(ref));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read tag " + this, e);
        }
        visiting.remove(comp_327);
        return out;
    }

    /** The tag folder of the registry: the legacy plural names for blocks, items, entity types, fluids and game events. */
    private String folder() {
        String registry = comp_326.method_29177().method_12832();
        return switch (registry) {
            case "block", "item", "fluid", "game_event" -> registry + "s";
            case "entity_type" -> "entity_types";
            default -> registry;
        };
    }

    @Override public String toString() { return "TagKey[" + comp_326.method_29177() + " / " + comp_327 + "]"; }
}
