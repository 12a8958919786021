// Stand-in for Minecraft's PlayerAdvancementTracker (net.minecraft.advancement.PlayerAdvancementTracker), for the build and the start example: one player's progress in each advancement, read from and saved to <world>/advancements/<uuid>.json; completing an advancement that announces to chat tells every player.
package net.minecraft;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import com.google.gson.*;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_2985 {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerAdvancementTracker");
    private static final String DATE = "yyyy-MM-dd HH:mm:ss Z";
    private final Map<class_161, class_167> progress = new LinkedHashMap<>();
    private final Path file;
    private class_3222 owner;

    /** The tracker of the progress saved in file (none when it does not exist), for the loader's advancements. */
    public class_2985(Path file, class_2989 loader, class_3222 owner) {
        this.file = file;
        this.owner = owner;
        if (Files.isRegularFile(file)) load(loader);
    }

    /** The player entity it belongs to: a respawned player's new entity takes the same tracker. */
    public void setOwner(class_3222 owner) { this.owner = owner; }

    public class_167 method_12882(class_161 advancement) {
        return progress.computeIfAbsent(advancement, a -> new class_167(a.getCriteria()));
    }

    /**
     * Obtains the criterion; true when that changed the progress. When it completes the advancement and its display
     * announces to chat, every player is told (chat.type.advancement.<frame>, with the player's name and the title).
     */
    public boolean method_12878(class_161 advancement, String criterionName) {
        class_167 p = method_12882(advancement);
        boolean wasDone = p.method_740();
        if (!p.obtain(criterionName)) return false;
        class_161.Display d = advancement.getDisplay();
        if (!wasDone && p.method_740() && d != null && d.announceToChat())
            owner.method_5682().method_3760().method_43514(class_2561.method_43469("chat.type.advancement." + d.frame(),
                    owner.method_5476(), advancement.toHoverableText()), false);
        return true;
    }

    /** Writes the obtained criteria of each advancement begun, with when, and whether it is done (save). */
    public void save() {
        JsonObject root = new JsonObject();
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.ROOT);
        for (Map.Entry<class_161, class_167> e : progress.entrySet()) {
            JsonObject criteria = new JsonObject();
            for (String c : e.getValue().getObtainedCriteria()) criteria.addProperty(c, format.format(e.getValue().getObtainedDate(c)));
            if (criteria.size() == 0) continue;
            JsonObject one = new JsonObject();
            one.add("criteria", criteria);
            one.addProperty("done", e.getValue().method_740());
            root.add(e.getKey().getId().toString(), one);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.warn("Couldn't save player advancements to {}", file, ex);
        }
    }

    private void load(class_2989 loader) {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.ROOT);
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                class_161 advancement = e.getValue().isJsonObject() ? loader.method_12896(new class_2960(e.getKey())) : null;
                if (advancement == null) continue; // DataVersion, or an advancement no longer loaded
                class_167 p = method_12882(advancement);
                for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().getAsJsonObject("criteria").entrySet())
                    p.obtain(c.getKey(), format.parse(c.getValue().getAsString()));
            }
        } catch (IOException | ParseException | RuntimeException ex) {
            LOGGER.error("Couldn't parse player advancements in {}", file, ex);
        }
    }
}
