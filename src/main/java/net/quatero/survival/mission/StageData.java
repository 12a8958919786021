/*
 * Loads and holds one mission site's stage layout from its stage.json resource, read through Gson.
 * get() resolves a site name to a resource under the mod's namespace, reads it with load(), and
 * caches the outcome, including failures. parse() turns the JSON into a StageData in two steps.
 * The constructor fills the required plot, parts, orient and report values. The optional markers,
 * size, arena and layers sections are then assigned to public mutable fields, which keep their
 * empty or null defaults when a section is absent. The static helpers turn an orientation code
 * into a rotation, a mirror and an orient-map key.
 */
package net.quatero.survival.mission;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.quatero.Quatero;
import net.minecraft.class_2259;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 任務の型紙（{@code stage.json}）。任務の場所ごとに部品の一揃いと区画の寸法、向き別の印の座標、
 * 層分けの情報を持つ。
 */
public final class StageData {

    /** 部品1つ：名前・構造物ファイル・原点・寸法・役割（{@code role}）。 */
    public record Part(String name, class_2960 file, int[] offset, int[] size, String role) {
        /**
         * With this constructor the role is the empty string, so both dress() and burnt() return
         * false.
         */
        public Part(String name, class_2960 file, int[] offset, int[] size)
                { this(name, file, offset, size, ""); }
        /** 役割が {@code dress} の部品か。 */
        public boolean dress() { return "dress".equals(role); }
        /** 役割が {@code burnt} の部品か。 */
        public boolean burnt() { return "burnt".equals(role); }
    }

    /**
     * Holds the site name given to parse; title falls back to this same name when the JSON has no
     * title.
     */
    public final String id;
    public final String title;
    public final int size;               // plot.size（既定 128）
    public final int ground;             // plot.ground（既定 64）
    public final int ceiling;            // plot.ceiling（既定 120）
    public final List<Part> parts;
    /** 向き別の印と部品の座標（{@code orient} 節）。キーは {@link #orientKey}。 */
    public final Map<String, Orient> orient;
    /** {@code report.walkable_nodes}（無ければ -1）。 */
    public final int walkableNodes;

    /** 向き別の印の座標（{@code orient} 節の1項目）。 */
    public record Orient(Map<String, List<int[]>> markers, Map<String, int[]> parts) {}

    /** {@code layers.gate.box}。無ければ {@code null}。 */
    public @Nullable int[] gate;

    /**
     * Only parse calls this. Every field after walkableNodes is assigned later, so a missing
     * section leaves that field at its initializer value: an empty list or map, false, or null.
     */
    private StageData(String id, String title, int size, int ground, int ceiling,
                      List<Part> parts, Map<String, Orient> orient, int walkableNodes) {
        this.id = id; this.title = title; this.size = size;
        this.ground = ground; this.ceiling = ceiling;
        this.parts = parts; this.orient = orient; this.walkableNodes = walkableNodes;
    }

    /** 層分けされた型紙か（{@code layers.keep} が空でない）。 */
    public boolean layered() { return !keep.isEmpty(); }

    /** {@code layers.keep} の座標列。 */
    public List<int[]> keep = List.of();

    /** 灯り（{@code layers.lamps}＝[x,y,z,群,オン状態,オフ状態]。群と状態は添字）。 */
    public List<Lamp> lamps = List.of();

    /** 灯り1つ。オフ状態の添字が負なら {@code off} は {@code null}。 */
    public record Lamp(int x, int y, int z, String group, class_2680 on,
                       @Nullable class_2680 off) {
        @Nullable
        public class_2680 off() { return off; }
    }

    /** {@code layers.wear}。 */
    public boolean wear;
    /** 向きに依らない印の座標（{@code markers} 節）。 */
    public Map<String, List<int[]>> canonical = Map.of();
    /** 最上位の {@code size}。 */
    public @Nullable int[] size3;
    /** {@code arena} 節そのまま。 */
    public @Nullable JsonObject arena;
    /** {@code layers.burnt}。 */
    public @Nullable String burnt;
    /** {@code layers.burntSteam} の座標列。 */
    public List<int[]> burntSteam = List.of();

    /** 向き番号の回転（下位2ビット）。 */
    public static class_2470 rotation(int o) {
        // Only the low two bits count; for example 6 & 3 = 2 selects field_11464, and both 0 and 4
        // fall to the default.
        return switch (o & 3) {
            case 1 -> class_2470.field_11463;
            case 2 -> class_2470.field_11464;
            case 3 -> class_2470.field_11465;
            default -> class_2470.field_11467;
        };
    }

    /** 向き番号の鏡像（ビット2が鏡像指示）。 */
    public static class_2415 mirror(int o) {
        // For example 5 >> 2 & 1 = 1 gives field_11301, while 3 gives 0 and so field_11302.
        return (o >> 2 & 1) == 1
                ? class_2415.field_11301 : class_2415.field_11302;
    }

    /** 向きの印（無ければ {@code r0m0} で代替）。 */
    public Orient orient(int code) {
        // Returns null when neither the requested key nor r0m0 exists, for example when the JSON
        // had no orient section and the map is empty.
        var face = orient.get(orientKey(code));
        return face != null ? face : orient.get("r0m0");
    }

    /**
     * Uses the same bits as rotation and mirror, and higher bits are ignored: 6 becomes "r2m1" and
     * 10 becomes "r2m0".
     */
    public static String orientKey(int code) { return "r" + (code & 3) + "m" + (code >> 2 & 1); }

    /** {@code dress} 部品の数。 */
    public int dressSets() {
        int n = 0;
        for (var p : parts) if (p.dress()) n++;
        return n;
    }

    // ===== 読み込み =====
    private static final Map<String, Optional<StageData>> CACHE = new HashMap<>();

    /**
     * Clearing also forgets remembered misses, so the next get for a failed site reads the
     * resource again.
     */
    public static void clear() { CACHE.clear(); }

    /**
     * 任務の場所の {@code stage.json} を読む（結果は無い場合も含めて覚えておく）。
     * 見つからないか読めなければ {@code null}。
     */
    public static @Nullable StageData get(MinecraftServer server, String site) {
        // A failed load is stored as Optional.empty, so a missing or broken file is logged once
        // and later calls return null without reading again until clear().
        return CACHE.computeIfAbsent(site, s -> Optional.ofNullable(load(server, s))).orElse(null);
    }

    private static @Nullable StageData load(MinecraftServer server, String site) {
        class_2960 id = Quatero.id("structures/mission/" + site + "/stage.json");
        Optional<class_3298> res = server.method_34864().method_14486(id);
        if (res.isEmpty()) {
            Quatero.LOG.error("\u4efb\u52d9\u306e\u5834\u6240 {} \u306e stage.json \u304c\u7121\u3044\uff08{}\uff09", site, id);
            return null;
        }

        // Any exception is caught here and the result becomes null after an error log; this
        // includes read errors, malformed JSON, missing required keys, wrong value types and
        // out-of-range lamp indices raised inside parse.
        try (Reader r = res.get().method_43039()) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            return parse(site, root);
        } catch (Exception e) {
            Quatero.LOG.error("\u4efb\u52d9\u306e\u5834\u6240 {} \u306e stage.json \u3092\u8aad\u3081\u306a\u3044", site, e);
            return null;
        }
    }

    public static StageData parse(String site, JsonObject root) {
        // The plot section is all or nothing: the defaults apply only when plot is absent, and a
        // plot missing size, ground or ceiling makes get return null, so getAsInt throws.
        JsonObject plot = root.has("plot") ? root.getAsJsonObject("plot") : null;
        int size = plot != null ? plot.get("size").getAsInt() : 128;
        int ground = plot != null ? plot.get("ground").getAsInt() : 64;
        int ceiling = plot != null ? plot.get("ceiling").getAsInt() : 120;

        List<Part> parts = new ArrayList<>();
        // The parts section is required: without it partsObj is null and the loop throws. Each
        // part's name is its JSON key, and file, offset and size are all required.
        JsonObject partsObj = root.getAsJsonObject("parts");
        for (var e : partsObj.entrySet()) {
            JsonObject pd = e.getValue().getAsJsonObject();
            parts.add(new Part(
                    e.getKey(),
                    new class_2960(pd.get("file").getAsString()),
                    ints(pd.getAsJsonArray("offset")),
                    ints(pd.getAsJsonArray("size")),
                    pd.has("role") ? pd.get("role").getAsString() : ""));
        }

        // orient 節：向き別の印と部品の座標。節が無ければ空のまま。
        Map<String, Orient> orient = new LinkedHashMap<>();
        // Every orient entry must contain both a markers object and a parts object; keys such as
        // r1m0 are matched later through orientKey.
        if (root.has("orient"))
            for (var e : root.getAsJsonObject("orient").entrySet()) {
                JsonObject ov = e.getValue().getAsJsonObject();
                Map<String, List<int[]>> markers = new LinkedHashMap<>();
                for (var m : ov.getAsJsonObject("markers").entrySet()) {
                    List<int[]> pts = new ArrayList<>();
                    for (var p : m.getValue().getAsJsonArray()) pts.add(ints(p.getAsJsonArray()));
                    // Each marker list is stored unmodifiable through List.copyOf; the maps
                    // themselves stay modifiable.
                    markers.put(m.getKey(), List.copyOf(pts));
                }
                Map<String, int[]> oparts = new LinkedHashMap<>();
                for (var p : ov.getAsJsonObject("parts").entrySet()) oparts.put(p.getKey(), ints(p.getValue().getAsJsonArray()));
                orient.put(e.getKey(), new Orient(markers, oparts));
            }

        // The value stays -1 unless report exists and holds walkable_nodes.
        int walkable = -1;
        if (root.has("report") && root.getAsJsonObject("report").has("walkable_nodes"))
            walkable = root.getAsJsonObject("report").get("walkable_nodes").getAsInt();
        StageData sd = new StageData(site, root.has("title") ? root.get("title").getAsString() : site,
                size, ground, ceiling, List.copyOf(parts), orient, walkable);
        // Top-level markers are orientation-independent; without the section, canonical remains
        // the empty Map.of().
        if (root.has("markers")) {
            Map<String, List<int[]>> canon = new LinkedHashMap<>();
            for (var e : root.getAsJsonObject("markers").entrySet()) {
                List<int[]> pts = new ArrayList<>();
                for (var p : e.getValue().getAsJsonArray()) pts.add(ints(p.getAsJsonArray()));
                canon.put(e.getKey(), List.copyOf(pts));
            }
            sd.canonical = canon;
        }
        if (root.has("size")) sd.size3 = ints(root.getAsJsonArray("size"));
        if (root.has("arena")) sd.arena = root.getAsJsonObject("arena");
        if (root.has("layers")) {
            JsonObject layers = root.getAsJsonObject("layers");
            if (layers.has("keep")) {
                List<int[]> kc = new ArrayList<>();
                for (var p : layers.getAsJsonArray("keep")) kc.add(ints(p.getAsJsonArray()));
                sd.keep = List.copyOf(kc);
            }
            // Only the box array inside gate is kept, and gate stays null if layers lacks gate.
            if (layers.has("gate")) sd.gate = ints(layers.getAsJsonObject("gate").getAsJsonArray("box"));
            // A missing wear key gives false, and so does a missing layers section, through the
            // field default.
            sd.wear = layers.has("wear") && layers.get("wear").getAsBoolean();
            if (layers.has("burnt")) sd.burnt = layers.get("burnt").getAsString();
            if (layers.has("burntSteam")) {
                List<int[]> bs = new ArrayList<>();
                for (var p : layers.getAsJsonArray("burntSteam")) bs.add(ints(p.getAsJsonArray()));
                sd.burntSteam = List.copyOf(bs);
            }
            // Lamps are read only when all three arrays are present; otherwise lamps stays empty.
            if (layers.has("lamps") && layers.has("lampStates") && layers.has("lampGroups")) {
                List<String> groups = new ArrayList<>();
                for (var g : layers.getAsJsonArray("lampGroups")) groups.add(g.getAsString());
                List<class_2680> states = new ArrayList<>();
                for (var s : layers.getAsJsonArray("lampStates")) states.add(state(s.getAsString()));
                List<Lamp> lamps = new ArrayList<>();
                for (var l : layers.getAsJsonArray("lamps")) {
                    // Each lamp row holds x, y, z, a group index, an on-state index and an
                    // off-state index; for example [3,65,7,0,2,-1] takes groups[0], states[2] as
                    // on and null as off.
                    int[] a = ints(l.getAsJsonArray());
                    class_2680 on = states.get(a[4]);
                    // A lamp whose on state failed to parse is dropped. A failed off state is not
                    // checked, so that lamp keeps a null off.
                    if (on == null) continue;
                    lamps.add(new Lamp(a[0], a[1], a[2], groups.get(a[3]), on,
                            a[5] < 0 ? null : states.get(a[5])));
                }
                sd.lamps = List.copyOf(lamps);
            }
        }
        return sd;
    }

    /** 器具の状態文字列を状態へ。読めなければ警告して {@code null}。 */
    @Nullable static class_2680 state(String spec) {
        try {
            // Parses the spec against the lookup from class_7923.field_41175 through class_2259
            // and returns comp_622 of the result; any parse exception becomes a warning and null.
            return class_2259.method_41957(class_7923.field_41175.method_46771(), spec, false).comp_622();
        } catch (Exception e) {
            Quatero.LOG.warn("\u4efb\u52d9\u306e\u578b\u7d19\u306e\u5668\u5177\u306e\u72b6\u614b {} \u3092\u8aad\u3081\u306a\u3044", spec);
            return null;
        }
    }

    static int[] ints(JsonArray a) {
        // Every element must be numeric or getAsInt throws. The length is not checked, so offset,
        // size and marker arrays take whatever length the JSON gives.
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }
}
