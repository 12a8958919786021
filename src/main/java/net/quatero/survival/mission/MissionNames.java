/*
 * Supplies the town and surname lists used in mission names. On each resource reload registered in
 * init, both lists are rebuilt as the union of every mission_names JSON file. A list that comes
 * out empty falls back to its five-entry default. town and surname map any int onto an index, and
 * the reload also clears StageData after loading.
 */
package net.quatero.survival.mission;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.quatero.Quatero;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * ミッションの名前種（町・名字）。
 * データ＝すべての data/&lt;ns&gt;/mission_names/*.json から和集合で組む。空なら既定の表。
 */
public final class MissionNames {
    private MissionNames() {}

    static final List<String> DEFAULT_TOWNS = List.of("霜月市", "朽木町", "鳴沢市", "灰ヶ谷町", "月代市");
    static final List<String> DEFAULT_SURNAMES = List.of("佐伯", "日向", "三宅", "岩城", "桐野");
    /**
     * load replaces the whole list and never mutates it, so readers see either the old list or the
     * new one.
     */
    private static List<String> towns = DEFAULT_TOWNS;
    private static List<String> surnames = DEFAULT_SURNAMES;

    public static final int DAMAGES = 4;
    public static final int COMMONS = 4;

    public static List<String> towns() {
        return towns;
    }

    public static List<String> surnames() {
        return surnames;
    }

    public static String town(int entropy) {
        // floorMod keeps the index in range for negative input. With five towns, entropy -1 gives
        // index 4 and entropy 7 gives index 2.
        return towns.get(Math.floorMod(entropy, towns.size()));
    }

    public static String surname(int entropy) {
        return surnames.get(Math.floorMod(entropy, surnames.size()));
    }

    public static void init() {
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return Quatero.id("mission_names");
            }

            @Override
            public void method_14491(class_3300 manager) {
                load(manager);
                StageData.clear();
            }
        });
    }

    static void load(class_3300 manager) {
        List<String> towns = new ArrayList<>();
        List<String> surnames = new ArrayList<>();
        // Every .json under mission_names in any namespace is read. Entries are appended, so
        // duplicates are kept, and a name listed twice is picked twice as often.
        for (Map.Entry<class_2960, class_3298> entry : manager.method_14488("mission_names", id -> id.method_12832().endsWith(".json")).entrySet()) {
            try (Reader reader = entry.getValue().method_43039()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("towns")) {
                    for (JsonElement e : json.getAsJsonArray("towns")) towns.add(e.getAsString());
                }
                if (json.has("surnames")) {
                    for (JsonElement e : json.getAsJsonArray("surnames")) surnames.add(e.getAsString());
                }
            } catch (Exception e) {
                Quatero.LOG.warn("任務の名前の表 {} を読めない", entry.getKey(), e);
            }
        }
        // Each list falls back on its own. List.copyOf makes the loaded result unmodifiable.
        MissionNames.towns = towns.isEmpty() ? DEFAULT_TOWNS : List.copyOf(towns);
        MissionNames.surnames = surnames.isEmpty() ? DEFAULT_SURNAMES : List.copyOf(surnames);
    }

}
