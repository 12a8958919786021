/*
 * Reads the arena section of a composite stage into one object of world coordinates, and only when
 * its tier is "major". The factory of walks each known JSON key and fills the public fields below,
 * turning arena-relative numbers into world values through composite.arenaBlock and
 * composite.arenaVec, mostly via the helpers vec, block and box. Block states from swapStates are
 * parsed first into one list, and both swaps and lanternBlocks pick from it by index. A runtime
 * failure while reading is logged and gives null, so a caller gets either a fully read arena or
 * none.
 */
package net.quatero.survival.mission.cine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.quatero.Quatero;
import net.quatero.survival.mission.Plot;
import net.quatero.survival.mission.Stage;
import net.minecraft.class_2246;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3341;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * 主要ボスの闘技場の決まりを読む。tier が {@code major} の時に限って読む。
 */
public final class MajorArena {
    /**
     * Taken from composite.arena.id() when of builds the arena.
     */
    public final String id;

    /**
     * A world block position paired with the state to place there, the state picked by index from
     * swapStates.
     */
    public record Cell(class_2338 pos, class_2680 state) {}
    /**
     * Eye and look point of a named camera, both read through vec so fractional coordinates are
     * kept.
     */
    public record Cam(class_243 eye, class_243 look) {}
    /**
     * index is the gate's place in the gates array counting from 0, and side is "" when the JSON
     * has none.
     */
    public record Gate(int index, class_2338 pillar, class_243 mouth, List<class_243> path, String side) {}
    /** 座る点と見る点。 */
    public record Sit(class_243 at, class_243 look) {
        /** at から look を向く yaw。 */
        public float yaw() { return (float) Math.toDegrees(Math.atan2(-(look.field_1352 - at.field_1352), look.field_1350 - at.field_1350)); }
    }

    /** 状態タグごとの置き換えブロック（y の低い順）。 */
    public final Map<String, List<Cell>> swaps = new LinkedHashMap<>();
    /**
     * Cameras by name, kept in JSON order.
     */
    public final Map<String, Cam> cams = new LinkedHashMap<>();
    /**
     * Block positions from "vents", empty when the key is missing; hydrants, runPanels and pumps
     * are read the same way.
     */
    public final List<class_2338> vents = new ArrayList<>();
    public final List<class_2338> hydrants = new ArrayList<>();
    /**
     * Each entry is six numbers, two corners, made into a box by box; facades and trains are read
     * the same way.
     */
    public final List<class_3341> cars = new ArrayList<>();
    public final List<class_3341> facades = new ArrayList<>();
    /**
     * Fire points with x and z moved to the block centre, e.g. [3, 5, 7] becomes arenaVec(3.5, 5,
     * 7.5).
     */
    public final List<class_243> fires = new ArrayList<>();
    /** 名前つきの点。 */
    public final Map<String, class_243> points = new LinkedHashMap<>();
    /**
     * Ordered points, left empty when "risePath" is absent; escape works the same way.
     */
    public final List<class_243> risePath = new ArrayList<>();
    public final List<class_243> escape = new ArrayList<>();
    /**
     * Stays null when the JSON has no "trigger".
     */
    @Nullable
    public class_3341 trigger;
    /**
     * Replaced by of from the "center" key, which must be present, or reading fails and of returns
     * null.
     */
    public class_243 center = class_243.field_1353;
    /** 無ければ 0。 */
    public float ringR0, ringR1;
    /** 床の高さ（地面 + deckY、既定 10）。 */
    public int deckY;
    /**
     * Kept as "fire" unless the JSON gives "gimmick".
     */
    public String gimmick = "fire";
    public final List<class_2338> pumps = new ArrayList<>();
    /** y ごとの水のブロック。 */
    public final TreeMap<Integer, List<class_2338>> tideLayers = new TreeMap<>();
    /**
     * Keys are the JSON keys parsed as integers, kept ascending; a key that is not a number throws
     * NumberFormatException and the whole arena becomes null.
     */
    public final TreeMap<Integer, int[]> tideLevels = new TreeMap<>();
    /** 鍵ごとの水面の箱（[x0,z0,x1,z1,yOff]）。 */
    public final Map<Integer, List<class_238>> tideSurf = new LinkedHashMap<>();
    /**
     * Stays null when the JSON has no "hall".
     */
    @Nullable
    public class_3341 hall;
    public final List<class_3341> trains = new ArrayList<>();
    public final List<Gate> gates = new ArrayList<>();
    public final List<Sit> sits = new ArrayList<>();
    /** 闘技場全体の箱。 */
    @Nullable
    public class_3341 box;
    public final List<class_2338> runPanels = new ArrayList<>();
    /**
     * Each entry is [x, y, z, stateIndex], with the index into the same swapStates list that swaps
     * uses.
     */
    public final List<Cell> lanternBlocks = new ArrayList<>();

    /**
     * Only of creates arenas.
     */
    private MajorArena(String id) { this.id = id; }

    /** tier が {@code major} なら読む。それ以外や読めない時は null。 */
    @Nullable
    public static MajorArena of(Plot plot, Stage.Composite composite) {
        JsonObject data = composite.arenaData.arena;
        // A missing arena section or any tier other than "major" returns null without logging.
        if (data == null || !data.has("tier") || !"major".equals(data.get("tier").getAsString())) return null;
        MajorArena arena = new MajorArena(composite.arena.id());
        // Everything below is inside one try, so a missing required key (swapStates, swaps, cams,
        // center) or an out-of-range state index ends in the catch below.
        try {
        List<class_2680> states = new ArrayList<>();
        // Tags that cannot be parsed become air in state, so a bad tag does not stop the arena
        // from loading.
        for (JsonElement e : data.getAsJsonArray("swapStates")) states.add(state(e.getAsString()));
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("swaps").entrySet()) {
            List<Cell> cells = new ArrayList<>();
            for (JsonElement c : e.getValue().getAsJsonArray()) {
                JsonArray p = c.getAsJsonArray();
                // Each cell is [x, y, z, stateIndex].
                cells.add(new Cell(composite.arenaBlock(plot, p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt()),
                        states.get(p.get(3).getAsInt())));
            }
            // y の低い順に並べる
            cells.sort((x, y) -> Integer.compare(x.pos().method_10264(), y.pos().method_10264()));
            // Stored as an unmodifiable copy; List.sort is stable, so cells on the same y keep
            // their JSON order.
            arena.swaps.put(e.getKey(), List.copyOf(cells));
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("cams").entrySet()) {
            JsonArray p = e.getValue().getAsJsonArray();
            arena.cams.put(e.getKey(), new Cam(
                    vec(plot, composite, p.get(0).getAsJsonArray()),
                    vec(plot, composite, p.get(1).getAsJsonArray())));
        }
        if (data.has("gimmick")) arena.gimmick = data.get("gimmick").getAsString();
        // arr gives an empty array for a missing key, so optional lists just stay empty.
        for (JsonElement e : arr(data, "vents")) arena.vents.add(block(plot, composite, e.getAsJsonArray()));
        for (JsonElement e : arr(data, "hydrants")) arena.hydrants.add(block(plot, composite, e.getAsJsonArray()));
        for (JsonElement e : arr(data, "cars")) arena.cars.add(box(plot, composite, e.getAsJsonArray()));
        for (JsonElement e : arr(data, "facades")) arena.facades.add(box(plot, composite, e.getAsJsonArray()));
        for (JsonElement e : arr(data, "fires")) {
            JsonArray p = e.getAsJsonArray();
            arena.fires.add(composite.arenaVec(plot, p.get(0).getAsInt() + 0.5, p.get(1).getAsInt(), p.get(2).getAsInt() + 0.5));
        }
        // The two hill-top points go in first, so a "points" entry with the same name replaces
        // them.
        for (String k : new String[]{"hillTop0", "hillTop1"})
            if (data.has(k)) arena.points.put(k, vec(plot, composite, data.getAsJsonArray(k)));
        if (data.has("points"))
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("points").entrySet())
                arena.points.put(e.getKey(), vec(plot, composite, e.getValue().getAsJsonArray()));
        for (JsonElement e : arr(data, "pumps")) arena.pumps.add(block(plot, composite, e.getAsJsonArray()));
        // The key is the arena-relative y, and each row [x0, x1, z] expands to every block from x0
        // to x1 inclusive; [2, 4, 9] gives three blocks at x 2, 3 and 4, and x1 < x0 gives none.
        if (data.has("tideLayers")) for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("tideLayers").entrySet()) {
            int y = Integer.parseInt(e.getKey());
            List<class_2338> bs = new ArrayList<>();
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                JsonArray p = r.getAsJsonArray();
                for (int x = p.get(0).getAsInt(); x <= p.get(1).getAsInt(); x++)
                    bs.add(composite.arenaBlock(plot, x, y, p.get(2).getAsInt()));
            }
            arena.tideLayers.put(y, bs);
        }
        if (data.has("tideLevels")) for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("tideLevels").entrySet()) {
            JsonArray arr = e.getValue().getAsJsonArray();
            int[] levels = new int[arr.size()];
            for (int i = 0; i < levels.length; i++) levels[i] = arr.get(i).getAsInt();
            arena.tideLevels.put(Integer.parseInt(e.getKey()), levels);
        }
        // Each row is [x0, z0, x1, z1, yOff]; the corners go through arenaBlock only for their
        // world x and z, while the box's y is yOff + plot.groundY and one block tall. Adding 1 to
        // the max x and z covers whole blocks, so corners at world x 10 and 12 give a box from x
        // 10 to 13.
        if (data.has("tideSurf")) for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("tideSurf").entrySet()) {
            List<class_238> cs = new ArrayList<>();
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                JsonArray p = r.getAsJsonArray();
                int yOff = p.get(4).getAsInt();
                var c0 = composite.arenaBlock(plot, p.get(0).getAsInt(), yOff, p.get(1).getAsInt());
                var c1 = composite.arenaBlock(plot, p.get(2).getAsInt(), yOff, p.get(3).getAsInt());
                cs.add(new class_238(Math.min(c0.method_10263(), c1.method_10263()), yOff + plot.groundY,
                        Math.min(c0.method_10260(), c1.method_10260()), Math.max(c0.method_10263(), c1.method_10263()) + 1,
                        yOff + plot.groundY + 1, Math.max(c0.method_10260(), c1.method_10260()) + 1));
            }
            arena.tideSurf.put(Integer.parseInt(e.getKey()), cs);
        }
        if (data.has("hall")) arena.hall = box(plot, composite, data.getAsJsonArray("hall"));
        // Counts gates in JSON order to give each its index.
        int gi = 0;
        for (JsonElement e : arr(data, "gates")) {
            JsonObject g = e.getAsJsonObject();
            List<class_243> path = new ArrayList<>();
            for (JsonElement p : arr(g, "path")) path.add(vec(plot, composite, p.getAsJsonArray()));
            // 整数の x/z はブロックの中心に寄せる
            var m = g.getAsJsonArray("mouth");
            // A whole-number mouth coordinate gets +0.5 while fractions stay as they are: [3, 1,
            // 4.25] becomes x 3.5, y 1, z 4.25.
            arena.gates.add(new Gate(gi++, block(plot, composite, g.getAsJsonArray("pillar")),
                    composite.arenaVec(plot, m.get(0).getAsDouble() + (m.get(0).getAsDouble() % 1 == 0 ? 0.5 : 0),
                            m.get(1).getAsDouble(), m.get(2).getAsDouble() + (m.get(2).getAsDouble() % 1 == 0 ? 0.5 : 0)),
                    List.copyOf(path),
                    g.has("side") ? g.get("side").getAsString() : ""));
        }
        // Each sit is [[at], [look]].
        for (JsonElement e : arr(data, "sits")) {
            JsonArray p = e.getAsJsonArray();
            arena.sits.add(new Sit(vec(plot, composite, p.get(0).getAsJsonArray()),
                    vec(plot, composite, p.get(1).getAsJsonArray())));
        }
        for (JsonElement e : arr(data, "trains")) arena.trains.add(box(plot, composite, e.getAsJsonArray()));
        // Without at least three sizes, box stays null; with size [20, 8, 30] it spans arena
        // blocks (0, 0, 0) to (19, 7, 29).
        if (composite.arenaData.size3 != null && composite.arenaData.size3.length >= 3) {
            var size = composite.arenaData.size3;
            arena.box = class_3341.method_34390(composite.arenaBlock(plot, 0, 0, 0),
                    composite.arenaBlock(plot, size[0] - 1, size[1] - 1, size[2] - 1));
        }
        for (JsonElement e : arr(data, "runPanels")) arena.runPanels.add(block(plot, composite, e.getAsJsonArray()));
        for (JsonElement e : arr(data, "lanternBlocks")) {
            JsonArray p = e.getAsJsonArray();
            arena.lanternBlocks.add(new Cell(composite.arenaBlock(plot, p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt()),
                    states.get(p.get(3).getAsInt())));
        }
        if (data.has("risePath")) for (JsonElement e : data.getAsJsonArray("risePath")) arena.risePath.add(vec(plot, composite, e.getAsJsonArray()));
        if (data.has("escape")) for (JsonElement e : data.getAsJsonArray("escape")) arena.escape.add(vec(plot, composite, e.getAsJsonArray()));
        if (data.has("trigger")) arena.trigger = box(plot, composite, data.getAsJsonArray("trigger"));
        // x and z are moved to the block centre, like fires.
        JsonArray c = data.getAsJsonArray("center");
        arena.center = composite.arenaVec(plot, c.get(0).getAsInt() + 0.5, c.get(1).getAsInt(), c.get(2).getAsInt() + 0.5);
        // ringRadius is read as [r0, r1]; when absent both radii stay 0.
        var rr = data.has("ringRadius") ? data.getAsJsonArray("ringRadius") : null;
        arena.ringR0 = rr == null ? 0 : rr.get(0).getAsFloat();
        arena.ringR1 = rr == null ? 0 : rr.get(1).getAsFloat();
        // Relative to the ground: groundY 64 and no deckY give 74.
        arena.deckY = plot.groundY + (data.has("deckY") ? data.get("deckY").getAsInt() : 10);
        } catch (RuntimeException ex) {
            // Logs the arena id with the exception, then discards the partly filled arena.
            Quatero.LOG.error("\u4e3b\u8981\u30dc\u30b9\u306e\u95d8\u6280\u5834 {} \u306e\u6c7a\u307e\u308a\u3092\u8aad\u3081\u306a\u3044", composite.arena.id(), ex);
            return null;
        }
        return arena;
    }

    /** 名前つきの点。無ければ null。 */
    @Nullable
    public class_243 point(String k) { return points.get(k); }

    // ── 闘技場相対の座標を world に ──

    static JsonArray arr(JsonObject o, String k) { return o.has(k) ? o.getAsJsonArray(k) : new JsonArray(); }

    /**
     * Keeps fractional coordinates, unlike block.
     */
    static class_243 vec(Plot p, Stage.Composite c, JsonArray coords) {
        return c.arenaVec(p, coords.get(0).getAsDouble(), coords.get(1).getAsDouble(), coords.get(2).getAsDouble());
    }

    /**
     * Reads the three numbers as ints for a block position.
     */
    static class_2338 block(Plot p, Stage.Composite c, JsonArray coords) {
        return c.arenaBlock(p, coords.get(0).getAsInt(), coords.get(1).getAsInt(), coords.get(2).getAsInt());
    }

    /**
     * Six numbers: first corner x, y, z, then second corner x, y, z, each through arenaBlock.
     */
    static class_3341 box(Plot p, Stage.Composite c, JsonArray coords) {
        return class_3341.method_34390(
                c.arenaBlock(p, coords.get(0).getAsInt(), coords.get(1).getAsInt(), coords.get(2).getAsInt()),
                c.arenaBlock(p, coords.get(3).getAsInt(), coords.get(4).getAsInt(), coords.get(5).getAsInt()));
    }

    /** ブロック状態の文字列をブロックに。読めなければ空気。 */
    static class_2680 state(String tag) {
        // Air is returned directly without going through the parser.
        if (tag.equals("minecraft:air")) return class_2246.field_10124.method_9564();
        try {
            // Parses the tag against the block registry; any exception is caught here rather than
            // reaching the catch in of.
            return class_2259.method_41957(class_7923.field_41175.method_46771(), tag, false).comp_622();
        } catch (Exception e) {
            // Only warns and falls back to air, so one bad tag leaves the rest of the arena
            // usable.
            Quatero.LOG.warn("\u4e3b\u8981\u30dc\u30b9\u306e\u95d8\u6280\u5834\u306e\u72b6\u614b {} \u3092\u8aad\u3081\u306a\u3044", tag);
            return class_2246.field_10124.method_9564();
        }
    }
}
