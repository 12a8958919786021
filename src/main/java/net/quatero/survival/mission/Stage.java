package net.quatero.survival.mission;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

/**
 * What a mission is fought inside. Given a {@link Plot} a stage writes its blocks or
 * structures inside the plot and names the entry, the exits and the named points its
 * contents carry, so the rest of the mission finds places through here.
 *
 * <p>{@code bare} and {@code dojo} are placed block by block; {@link Template} and
 * {@link Composite} place compiled structures from {@link StageData}.
 */
public interface Stage {

    String id();

    /** Plot edge length this stage was laid out for. */
    default int size() {
        return 128;
    }

    /** Floor level of this stage's layout. */
    default int ground() {
        return 64;
    }

    /** Ceiling level of this stage's layout. */
    default int ceiling() {
        return 120;
    }

    /** Fill the plot with the site's shape. */
    void blocks(Plot p, Sink out);

    /**
     * Template-based sites place compiled structures here; block-placed sites place nothing.
     */
    default void templates(Plot p, TemplateSink out) {}

    /** Where the arrivals appear. */
    class_2338 entry(Plot p);

    /** All foyer cells that may receive arrivals. Default: just {@link #entry}. */
    default List<class_2338> entries(Plot p) { return List.of(entry(p)); }

    /** Where the ways out are. */
    List<class_2338> exits(Plot p);

    /** Named points the mission's objectives refer to: "boss", "civilian", "goal:object", "curse:1:a"… */
    default List<class_2338> markers(Plot p, String group) {
        return List.of();
    }

    /** Every marker group this layout carries. */
    default Collection<String> markerNames() {
        return List.of();
    }

    /** Entry yaw that faces the plot centre. */
    default float entryYaw(Plot p) {
        class_2338 e = entry(p);
        // The entry's cell centre is used, hence +0.5.
        double dx = p.x0 + p.size / 2.0 - (e.method_10263() + 0.5);
        double dz = p.z0 + p.size / 2.0 - (e.method_10260() + 0.5);
        // atan2 is measured from +x; subtracting 90 turns it into a yaw where 0 faces +z. For a
        // target due north (dx 0, dz < 0), atan2 gives -90 and the yaw is -180, the same facing as
        // 180.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

    /** Authored light sources; none by default. */
    default void lamps(Plot p, LampSink out) {}

    /**
     * late is true for the lamps of an arena joined onto a site.
     */
    interface LampSink { void lamp(class_2338 pos, class_2680 state, boolean late); }

    default SiteDress dress() { return SiteDress.NONE; }

    /**
     * Bits for the keep-set: every cell a structure placed as intended, in plot-local
     * keep-index order. Null = unlayered site (keep everything).
     */
    @org.jetbrains.annotations.Nullable
    default BitSet keep(Plot p) { return null; }

    /** The plot's entry gate box, if the stage has one. */
    @org.jetbrains.annotations.Nullable
    default net.minecraft.class_3341 gate(Plot p) { return null; }

    /** Sky override from the stage's dress; 0 = none. */
    default int sky() { return 0; }

    // ---- the event layer: data in the template, resolved per plot ----------------

    /**
     * An arena's fight data resolved into one plot's world coordinates: boss spawn,
     * reveal point, approach path, lamps by group, timed phases and the arena box.
     */
    record ArenaRun(String id, class_2338 bossSpawn, class_2338 revealFrom, List<class_2338> approach,
                    java.util.Map<String, List<class_2338>> lampsByGroup,
                    List<Phase> phases, net.minecraft.class_3341 box) {}

    /**
     * One timed directive of an arena fight, in world coordinates. {@code group}
     * names a lamp group (empty if none).
     */
    record Phase(int stage, String action, String group,
                 java.util.List<net.minecraft.class_3341> boxes) {}

    @org.jetbrains.annotations.Nullable
    default ArenaRun arena(Plot p) { return null; }

    // ---- sinks -------------------------------------------------------------------

    interface Sink {
        /** Inclusive corners. */
        void fill(int x1, int y1, int z1, int x2, int y2, int z2, class_2680 state);

        /**
         * A single cell is a fill whose two inclusive corners coincide.
         */
        default void set(int x, int y, int z, class_2680 state) {
            fill(x, y, z, x, y, z, state);
        }
    }

    interface TemplateSink {
        void place(class_2960 file, class_2415 mirror, class_2470 rotation, int x, int y, int z);

        /** Wear and late placement are ignored unless the sink overrides this. */
        default void place(class_2960 file, class_2415 mirror, class_2470 rotation, int x, int y, int z,
                           int wear, boolean late) {
            // Sinks that don't override this drop wear and late.
            place(file, mirror, rotation, x, y, z);
        }
    }

    // ---- registry ----------------------------------------------------------------

    /** The sites a mission can be fought in, by name. */
    java.util.Map<String, java.util.function.BiFunction<net.minecraft.server.MinecraftServer, Integer, Stage>> SITES =
            new java.util.LinkedHashMap<>(java.util.Map.of(
                    "bare", (server, v) -> new Bare(),
                    "haikyo", (server, v) -> Template.of(server, "haikyo", v),
                    "keidai", (server, v) -> Template.of(server, "keidai", v),
                    "dojo", (server, v) -> new Dojo()));

    /**
     * Entries in SITES take precedence over the layout registry; any other name needs a layout
     * row, else null. The variant becomes the orientation. Template.of also returns null when no
     * data exists.
     */
    @org.jetbrains.annotations.Nullable
    static Stage create(net.minecraft.server.MinecraftServer server, String site, int variant) {
        var f = SITES.get(site);
        if (f != null) return f.apply(server, variant);
        return SiteRegistry.layout(site) >= 0 ? Template.of(server, site, variant) : null;
    }

    /**
     * The spec-driven twin. Sites with neither a layout row nor a row in the site table take the
     * name-only path above.
     * Otherwise the site gets its dress rolled and, for exorcise, exam and trait
     * missions whose objective has a matching arena on a site that arena lists and
     * that has a gate, the arena is joined onto the same plot. Without a matching
     * arena the site stage is returned alone.
     */
    @org.jetbrains.annotations.Nullable
    static Stage create(net.minecraft.server.MinecraftServer server, MissionSpec spec) {
        // The name-only path applies no dress and no arena; a site the site table lists (haikyo,
        // keidai) goes on, so its arena can join.
        if (SiteRegistry.layout(spec.site) < 0 && SiteRegistry.site(server, spec.site) == null)
            return create(server, spec.site, spec.orient);
        var site = StageData.get(server, spec.site);
        // A site with a layout row but no compiled data yields null rather than a fallback.
        if (site == null) return null;
        // A broken dress catalog leaves the plot undressed.
        var row = SiteRegistry.site(server, spec.site);
        SiteDress dress = MissionTasks.broken("dress") ? SiteDress.NONE
                : SiteDress.of(row, spec.grade, spec.seed, site.dressSets());
        MissionSpec.Spawn objSpawn = spec.objective();
        // Arenas are looked up only for these three kinds, and only when the spec has an objective
        // spawn, whose type picks the arena.
        SiteRegistry.Arena arena = (spec.kind == MissionSpec.Kind.EXORCISE
                || spec.kind == MissionSpec.Kind.EXAM
                || spec.kind == MissionSpec.Kind.TRAIT) && objSpawn != null
                ? SiteRegistry.arenaFor(server, objSpawn.type()) : null;
        // The arena must list the site's base name, and the site must carry a gate box.
        boolean arenaOk = arena != null && site.gate != null
                && arena.sites().contains(SiteRegistry.base(spec.site));
        if (arenaOk && !MissionTasks.broken("arena")) {
            // The seed is xor'ed with a fixed constant before mixing, so the arena variant is a
            // separate draw; the same seed always yields the same variant.
            long h = MissionGen.mix(spec.seed ^ 0xA3E7A115EED0001L);
            // floorMod keeps v in [0, variants) even when h is negative. Math.max(1, …) stops a
            // zero count from dividing by zero and then gives variant 0. With 3 variants, v is 0,
            // 1 or 2, and "arena/<id>/v1" is one possible path.
            int v = Math.floorMod(h, Math.max(1, arena.variants()));
            StageData arenaData = StageData.get(server, "arena/" + arena.id() + "/v" + v);
            // Missing arena data falls through to the plain site stage, which keeps the dress but
            // without the arena's sky and light.
            if (arenaData != null)
                return new Composite(site, arenaData, arena, spec.orient,
                        dress.withArenaSky(arena.sky()).withLight(arena.light()), row);
        }
        return new Template(site, spec.orient, dress, row);
    }

    // ---- shared geometry ---------------------------------------------------------
    // Every transform of (x,z) by a stage orientation goes through these.

    /** A plan coordinate transformed by {@code o} (bits 0-1 = quarter turns, bit 2 = mirror) inside a {@code size}-wide square. */
    static int[] tf(int x, int z, int size, int o) {
        // Mirroring comes first and flips x only; then up to three quarter turns follow. Each turn
        // maps (x,z) to (size-1-z, x). In a 4-wide square with o=1, (0,0) goes to (3,0) and (3,0)
        // goes to (3,3). Inputs within 0..size-1 stay within it.
        if (((o >> 2) & 1) == 1) x = size - 1 - x;
        for (int i = 0; i < (o & 3); i++) { int nz = size - 1 - z; z = x; x = nz; }
        return new int[] {x, z};
    }

    /** Fractional variant of {@link #tf}. */
    static double[] tfd(double x, double z, int size, int o) {
        // This uses size rather than size-1 because points here are fractional. A cell centre at
        // 0.5 maps to size-0.5, the centre of the last cell, which agrees with tf on whole cells.
        // With size 0 only the sign flips and axis swaps remain.
        if (((o >> 2) & 1) == 1) x = size - x;
        for (int i = 0; i < (o & 3); i++) { double nz = size - z; z = x; x = nz; }
        return new double[] {x, z};
    }

    /**
     * Stamp each box's rotated footprint into the keep bits: spans normalized across
     * the rotated corners, heights kept as authored. Plot-local keep indices.
     */
    static void keepInto(java.util.BitSet keep, Plot p,
                         java.util.List<int[]> boxes, int ox, int oz, int size, int o) {
        for (int[] b : boxes) {
            // Boxes are {x1,y1,z1,x2,y2,z2} in plan coordinates before the offset; only the two xz
            // corners are transformed.
            int[] a = tf(b[0] + ox, b[2] + oz, size, o);
            int[] c = tf(b[3] + ox, b[5] + oz, size, o);
            // A turn or mirror can swap which corner is lower, so the spans are rebuilt from min
            // and max.
            int x1 = Math.min(a[0], c[0]), x2 = Math.max(a[0], c[0]);
            int z1 = Math.min(a[1], c[1]), z2 = Math.max(a[1], c[1]);
            for (int y = b[1]; y <= b[4]; y++)
                for (int z = z1; z <= z2; z++) {
                    // Each z row is set as one run of x2-x1+1 bits, starting at the index of its
                    // low-x cell, so the run takes a row's keep indices as consecutive along x. A
                    // negative index skips the row.
                    int base = p.keepIndex(p.x0 + x1, p.groundY + y, p.z0 + z);
                    if (base >= 0) keep.set(base, base + (x2 - x1) + 1);
                }
        }
    }

    /**
     * Emit one site's authored lamps at orientation {@code o}. The dress decides per
     * lamp, deterministically by position, whether its on or off state is used; a
     * missing state emits nothing.
     */
    static void lampsInto(Stage.LampSink sink, Plot p, StageData site, SiteDress dress,
                          @org.jetbrains.annotations.Nullable SiteRegistry.Site row,
                          int ox, int oz, int size, int o, boolean late) {
        var mirror = StageData.mirror(o);
        var rot = StageData.rotation(o);
        for (StageData.Lamp l : site.lamps) {
            // The key below is built from the untransformed plan position, so a lamp's on or off
            // pick is the same under every orientation.
            int[] c = tf(l.x() + ox, l.z() + oz, size, o);
            class_2338 pos = new class_2338(p.x0 + c[0], p.groundY + l.y(), p.z0 + c[1]);
            // The key packs x at bit 40, y at bit 20 and z at bit 0; the shifts bind before ^.
            class_2680 on = dress.lampOn(row, l.group(),
                    (long) (l.x() + ox) << 40 ^ (long) l.y() << 20 ^ (l.z() + oz))
                    ? l.on() : l.off();
            if (on == null) continue;
            // The state is mirrored and then rotated, as the structures are, so directional lamps
            // keep their facing after the transform.
            sink.lamp(pos, on.method_26185(mirror).method_26186(rot), late);
        }
    }

    // ---- bare --------------------------------------------------------------------

    /**
     * 39×39 floor with a mark on each corner, entry near the south edge, exits at
     * both ends.
     */
    final class Bare implements Stage {

        /**
         * The floor is 2*HALF+1 = 39 wide. ENTRY_Z is 12 and EXIT_Z is 16, so the 3×3 exit frames
         * reach z ±17, inside the floor edge at ±19.
         */
        public static final int HALF = 19;
        public static final int ENTRY_Z = HALF - 7;
        public static final int EXIT_Z = HALF - 3;

        @Override
        public String id() {
            return "bare";
        }

        @Override
        public void blocks(Plot p, Sink out) {
            int cx = p.x0 + p.size / 2, cz = p.z0 + p.size / 2;
            int g = p.groundY;

            // floor
            out.fill(cx - HALF, g, cz - HALF, cx + HALF, g, cz + HALF,
                    class_2246.field_10056.method_9564());

            // corner marks
            class_2680 mark = class_2246.field_10174.method_9564();
            for (int sx : new int[] {-1, 1})
                for (int sz : new int[] {-1, 1})
                    out.set(cx + sx * HALF, g, cz + sz * HALF, mark);

            // gate frames at both ends
            for (class_2338 ex : exits(p)) {
                // The frames lie in the floor layer under the exit cells and overwrite the floor
                // there.
                out.fill(ex.method_10263() - 1, g, ex.method_10260() - 1, ex.method_10263() + 1, g,
                        ex.method_10260() + 1, class_2246.field_10458.method_9564());
            }
        }

        @Override
        public class_2338 entry(Plot p) {
            // One above the floor so arrivals stand on it.
            return new class_2338(p.x0 + p.size / 2, p.groundY + 1, p.z0 + p.size / 2 + ENTRY_Z);
        }

        /** Four cells along the foyer threshold so arrivals don't stack on one tile. */
        @Override
        public java.util.List<class_2338> entries(Plot p) {
            class_2338 c = entry(p);
            // The entry comes first so entry() and entries().get(0) agree; the others are offset
            // -2, +2 and +4 along x.
            return java.util.List.of(c, c.method_10069(-2, 0, 0), c.method_10069(2, 0, 0), c.method_10069(4, 0, 0));
        }

        @Override
        public List<class_2338> exits(Plot p) {
            int cx = p.x0 + p.size / 2, cz = p.z0 + p.size / 2;
            int y = p.groundY + 1;
            return List.of(new class_2338(cx, y, cz + EXIT_Z), new class_2338(cx, y, cz - EXIT_Z));
        }

        @Override
        public List<class_2338> markers(Plot p, String group) {
            int cx = p.x0 + p.size / 2, cz = p.z0 + p.size / 2;
            int y = p.groundY + 1;
            var out = new java.util.ArrayList<class_2338>();
            // Boss cells sit 12 north of centre. Unknown groups return an empty, fresh, mutable
            // list.
            if (group.equals("boss")) {
                // three candidate ground cells
                for (int dx : new int[] {-8, 0, 8}) out.add(new class_2338(cx + dx, y, cz - HALF + 7));
            } else if (group.startsWith("curse:") && group.endsWith(":a")) {
                // Every "curse:<n>:a" group gets the same four cells, whatever n is.
                for (int dx : new int[] {-9, -3, 3, 9}) out.add(new class_2338(cx + dx, y, cz + 4));
            } else if (group.startsWith("curse:") && group.endsWith(":b")) {
                for (int dx : new int[] { -12, 12}) out.add(new class_2338(cx + dx, y, cz - 4));
            } else if (group.equals("civilian")) {
                for (int[] off : new int[][] {{-14, 2}, {14, 2}, {0, -6}})
                    out.add(new class_2338(cx + off[0], y, cz + off[1]));
            } else if (group.equals("goal:object")) {
                out.add(new class_2338(cx + 10, y, cz - 8));
            } else if (group.equals("entry")) {
                out.addAll(entries(p));
            } else if (group.equals("exit")) {
                out.addAll(exits(p));
            }
            return out;
        }

        @Override
        public float entryYaw(Plot p) {
            return 180.0F; // face north, into the hall
        }
    }

    // ---- dojo --------------------------------------------------------------------

    /**
     * 33×33 floor around a 25×25 yard, a dais on the north, a lantern post at each
     * corner and two lanterns by the dais.
     */
    final class Dojo implements Stage {

        /**
         * 33 and 25 are 2*HALF+1 and 2*YARD+1. With EXIT_Z 15, the exit frames reach ±16, the
         * floor edge.
         */
        public static final int HALF = 16;
        public static final int YARD = 12;
        public static final int ENTRY_Z = HALF - 3;
        public static final int EXIT_Z = HALF - 1;

        @Override
        public String id() {
            return "dojo";
        }

        @Override
        public void blocks(Plot p, Sink out) {
            int cx = p.x0 + p.size / 2, cz = p.z0 + p.size / 2;
            int g = p.groundY;

            // outer floor + the yard at its centre
            out.fill(cx - HALF, g, cz - HALF, cx + HALF, g, cz + HALF,
                    class_2246.field_10056.method_9564());
            // This must follow the outer floor, because it overwrites that floor's centre.
            out.fill(cx - YARD, g, cz - YARD, cx + YARD, g, cz + YARD,
                    class_2246.field_9975.method_9564());

            // dais at the north
            out.fill(cx - 4, g + 1, cz - YARD + 3, cx + 4, g + 1, cz - YARD + 7,
                    class_2246.field_10500.method_9564());

            // one post to a corner, a lantern on top
            for (int sx : new int[] {-1, 1})
                for (int sz : new int[] {-1, 1}) {
                    // Posts are inset one cell, at ±15, run three blocks tall from g+1 to g+3, and
                    // carry a lantern at g+4.
                    int px = cx + sx * (HALF - 1), pz = cz + sz * (HALF - 1);
                    out.fill(px, g + 1, pz, px, g + 3, pz, class_2246.field_10010.method_9564());
                    out.set(px, g + 4, pz, class_2246.field_16541.method_9564());
                }

            // lanterns either side of the dais
            for (int sx : new int[] {-2, 2}) {
                // These sit at x ±6, outside the dais (±4), on its north row at cz-9.
                out.set(cx + sx * 3, g + 1, cz - YARD + 3, class_2246.field_10252.method_9564());
                out.set(cx + sx * 3, g + 2, cz - YARD + 3, class_2246.field_16541.method_9564());
            }

            // gate frames
            for (class_2338 ex : exits(p)) {
                out.fill(ex.method_10263() - 1, g, ex.method_10260() - 1, ex.method_10263() + 1, g,
                        ex.method_10260() + 1, class_2246.field_10458.method_9564());
            }
        }

        @Override
        public class_2338 entry(Plot p) {
            return new class_2338(p.x0 + p.size / 2, p.groundY + 1, p.z0 + p.size / 2 + ENTRY_Z);
        }

        @Override
        public List<class_2338> exits(Plot p) {
            int cx = p.x0 + p.size / 2, cz = p.z0 + p.size / 2;
            int y = p.groundY + 1;
            return List.of(new class_2338(cx, y, cz + EXIT_Z), new class_2338(cx, y, cz - EXIT_Z));
        }

        @Override
        public List<class_2338> markers(Plot p, String group) {
            int cx = p.x0 + p.size / 2, cz = p.z0 + p.size / 2;
            int y = p.groundY + 1;
            return switch (group) {
                // The dais spans z cz-9..cz-5 at height g+1, so this cell at cz-7, g+2 stands on
                // its middle.
                case "boss" -> List.of(new class_2338(cx, y + 1, cz - YARD + 5)); // on the dais
                case "entry" -> List.of(entry(p));
                case "exit" -> exits(p);
                default -> List.of();
            };
        }

        @Override
        public float entryYaw(Plot p) {
            return 180.0F;
        }
    }

    // ---- template ----------------------------------------------------------------

    /**
     * Places a site's compiled structures under one of eight orientations.
     */
    final class Template implements Stage {

        public final StageData data;
        public final int orient;
        private final StageData.Orient d;
        /** This plot's dress: picks the dress part, the wear and which lamps light. {@link SiteDress#NONE} for stages built by name. */
        private final SiteDress dress;
        /** The site's layout row, passed on for lamp groups. Null for stages built by name. */
        @org.jetbrains.annotations.Nullable private final SiteRegistry.Site site;

        private Template(StageData data, int orient) {
            this(data, orient, SiteDress.NONE, null);
        }

        Template(StageData data, int orient, SiteDress dress,
                 @org.jetbrains.annotations.Nullable SiteRegistry.Site site) {
            this.data = data;
            // Only the low three bits count, giving eight orientations.
            this.orient = orient & 7;
            // Part and marker positions come from StageData already oriented for this orientation.
            this.d = data.orient(this.orient);
            this.dress = dress;
            this.site = site;
        }

        public static @org.jetbrains.annotations.Nullable Template of(net.minecraft.server.MinecraftServer server,
                                                                     String id, int orient) {
            StageData data = StageData.get(server, id);
            return data == null ? null : new Template(data, orient);
        }

        @Override
        public String id() {
            return data.id;
        }

        @Override
        public int size() {
            return data.size;
        }

        @Override
        public int ground() {
            return data.ground;
        }

        @Override
        public int ceiling() {
            return data.ceiling;
        }

        @Override
        public SiteDress dress() { return dress; }

        @Override
        public int sky() { return dress.sky(); }

        @Override
        public void blocks(Plot p, Sink out) {
            // structures are placed by templates(); blocks() is intentionally empty.
        }

        @Override
        public void templates(Plot p, TemplateSink out) {
            var mirror = StageData.mirror(orient);
            var rot = StageData.rotation(orient);
            // Burnt parts are skipped; dress parts are alternatives, and only the one
            // this plot's dress picks is placed.
            int dressIndex = 0;
            for (StageData.Part part : data.parts) {
                if (part.burnt()) continue;
                // Burnt parts are skipped before counting, so they never take a dress slot.
                // dressIndex counts only dress parts, in authored order.
                if (part.dress() && dressIndex++ != dress.dress()) continue;
                int[] o = d.parts().get(part.name());
                // Parts with no position under this orientation are skipped.
                if (o == null) continue;
                // Only x and z come from the oriented table; the height is the authored offset.
                out.place(part.file(), mirror, rot,
                        p.x0 + o[0], p.groundY + part.offset()[1], p.z0 + o[1],
                        data.wear ? dress.wear() : 0, false);
            }
        }

        @Override
        public void lamps(Plot p, LampSink out) {
            lampsInto(out, p, data, dress, site, 0, 0, data.size, orient, false);
        }

        @Override
        @org.jetbrains.annotations.Nullable
        public java.util.BitSet keep(Plot p) {
            if (!data.layered()) return null;                     // unlayered: keep all
            java.util.BitSet keep = new java.util.BitSet();
            keepInto(keep, p, data.keep, 0, 0, data.size, orient);
            return keep;
        }

        // ---- marker/entry/exit resolution -----------------------------------------

        @Override
        public Collection<String> markerNames() { return d.markers().keySet(); }

        @Override
        public List<class_2338> markers(Plot p, String group) {
            // The coordinates are already oriented, so only the plot origin and ground are added.
            // A missing group gives an immutable empty list.
            List<int[]> raw = d.markers().get(group);
            if (raw == null) return List.of();
            List<class_2338> out = new java.util.ArrayList<>(raw.size());
            for (int[] c : raw) out.add(new class_2338(p.x0 + c[0], p.groundY + c[1], p.z0 + c[2]));
            return out;
        }

        @Override
        public class_2338 entry(Plot p) {
            List<class_2338> e = entries(p);
            // With no entry markers the plot centre is used, so entry() is never null.
            return e.isEmpty() ? class_2338.method_49638(p.center()) : e.get(0);
        }

        @Override
        public List<class_2338> entries(Plot p) { return sortedEntries(markers(p, "entry")); }

        @Override
        public List<class_2338> exits(Plot p) { return markers(p, "exit"); }

        /** Entry faces the first boss marker, else the plot centre. */
        @Override
        public float entryYaw(Plot p) {
            List<class_2338> boss = markers(p, "boss");
            class_2338 e = entry(p);
            // With no boss marker the plot-centre yaw applies. Height is ignored, and block
            // corners are compared, not centres.
            if (boss.isEmpty()) return Stage.super.entryYaw(p);
            double dx = boss.get(0).method_10263() - e.method_10263(), dz = boss.get(0).method_10260() - e.method_10260();
            return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        }
    }

    /**
     * Returns the input list itself for 0 or 1 entries, otherwise a sorted copy. Example: entries
     * at x 0, 2 and 4 on one z have a centroid of 2, so they sort as 2, 0, 4, with the tie between
     * 0 and 4 kept in authored order.
     */
    static List<class_2338> sortedEntries(List<class_2338> e) {
        if (e.size() <= 1) return e;
        // Sort by distance from the entries' centroid; the sort is stable, so ties
        // keep authored order.
        List<class_2338> out = new java.util.ArrayList<>(e);
        double cx = 0, cz = 0;
        for (class_2338 b : e) { cx += b.method_10263(); cz += b.method_10260(); }
        cx /= e.size(); cz /= e.size();
        double mx = cx, mz = cz;
        // Squared distance is enough for ordering.
        out.sort(java.util.Comparator.comparingDouble(b ->
                (b.method_10263() - mx) * (b.method_10263() - mx) + (b.method_10260() - mz) * (b.method_10260() - mz)));
        return out;
    }

    /**
     * A site and an arena sharing one plot. The site is offset to (sx,sz) and the
     * arena to (ax,az) on the plot grid, and both are transformed by {@code orient}.
     * Markers of both parts are served in plot coordinates under their own names;
     * the site's own boss marker is dropped.
     */
    final class Composite implements Stage {
        public final StageData site;
        public final StageData arenaData;
        public final SiteRegistry.Arena arena;
        public final int orient;
        /** The dress rolled for this plot. */
        private final SiteDress dress;
        /** The site's layout row, passed on for lamp groups. */
        @org.jetbrains.annotations.Nullable private final SiteRegistry.Site siteRow;
        /**
         * plotSize comes from the arena, not the site, and every transform of both parts uses it.
         */
        private final int plotSize;
        private final int sx, sz, ax, az;
        private final java.util.Map<String, List<int[]>> marks = new java.util.LinkedHashMap<>();

        Composite(StageData site, StageData arenaData, SiteRegistry.Arena arena, int orient,
                  SiteDress dress, @org.jetbrains.annotations.Nullable SiteRegistry.Site siteRow) {
            this.site = site;
            this.arenaData = arenaData;
            this.arena = arena;
            this.orient = orient & 7;
            this.dress = dress;
            this.siteRow = siteRow;
            this.plotSize = arena.plot();
            int[] so = arena.siteOffset(), ao = arena.arenaOffset();
            this.sx = so[0]; this.sz = so[1]; this.ax = ao[0]; this.az = ao[1];
            // Markers are resolved once, here, into oriented plot-grid cells. Site groups are
            // inserted before arena groups, and within a shared group the site's points come
            // first, which decides sortedEntries ties.
            for (var e : site.canonical.entrySet())
                // The arena supplies the boss spawn; the site's own is dropped.
                if (!e.getKey().equals("boss"))
                    for (int[] c : e.getValue()) put(e.getKey(), c[0] + sx, c[1], c[2] + sz);
            for (var e : arenaData.canonical.entrySet())
                for (int[] c : e.getValue()) put(e.getKey(), c[0] + ax, c[1], c[2] + az);
        }

        /** Store a plot-grid point under {@code group}, transformed through {@link #tf}. */
        private void put(String group, int x, int y, int z) {
            // Height is stored as authored; only x and z are transformed.
            int[] c = tf(x, z, plotSize, orient);
            marks.computeIfAbsent(group, g -> new java.util.ArrayList<>()).add(new int[] {c[0], y, c[1]});
        }

        @Override
        public String id() {
            return site.id + "+" + arenaData.id;
        }

        @Override
        public int size() {
            return plotSize;
        }

        @Override
        public int ground() {
            return site.ground;
        }

        @Override
        public int ceiling() {
            return site.ceiling;
        }

        @Override
        public SiteDress dress() {
            return dress;
        }

        @Override
        public int sky() { return dress.sky(); }

        @Override
        public void blocks(Plot p, Sink out) {
            // structures are placed by templates(); blocks() is intentionally empty.
        }

        /** The site renders burnt when the arena asks for it and the site has burnt data. */
        public boolean burntSite() { return "burnt".equals(arena.siteDress()) && site.burnt != null; }

        /** Place one part list at offset {@code ox,oz}, each part's footprint transformed by the plot orientation. */
        private void parts(Plot p, TemplateSink out, StageData d, int ox, int oz, boolean late, int wear) {
            var mirror = StageData.mirror(orient);
            var rot = StageData.rotation(orient);
            int door = 0;
            // Only the site can render burnt; arena parts always take the unburnt branch.
            boolean broken = d == site && burntSite();
            // On a burnt site only burnt parts are placed in place of the dress parts;
            // otherwise burnt parts are skipped and only the dress part this plot's
            // dress picks is placed.
            for (StageData.Part part : d.parts) {
                // Burnt parts are placed only on a burnt site. Dress parts are skipped on a burnt
                // site; otherwise door counts dress parts in authored order and only the one
                // matching dress.dress() is kept. Because || short-circuits, door is not advanced
                // on a burnt site. Plain parts are always placed, and arena parts use the same
                // dress index as the site.
                if (part.burnt() ? !broken : (part.dress() && (broken || door++ != dress.dress()))) continue;
                // Corners normalized across the rotation.
                int ix = part.offset()[0] + ox, iz = part.offset()[2] + oz;
                var a = tf(ix, iz, plotSize, orient);
                // Subtracting 1 gives the far inclusive corner. Placing at the min of both
                // transformed corners keeps the rotated footprint on the part's own cells.
                var b = tf(ix + part.size()[0] - 1, iz + part.size()[2] - 1, plotSize, orient);
                out.place(part.file(), mirror, rot,
                        p.x0 + Math.min(a[0], b[0]), p.groundY + part.offset()[1],
                        p.z0 + Math.min(a[1], b[1]), wear, late);
            }
        }

        @Override
        public void templates(Plot p, TemplateSink out) {
            // Site parts come first and are not late, worn only if the site allows it; arena parts
            // follow, late and never worn.
            parts(p, out, site, sx, sz, false, site.wear ? dress.wear() : 0);
            parts(p, out, arenaData, ax, az, true, 0);
        }

        /** Site lamps first, then the arena's, which are emitted as late. */
        @Override
        public void lamps(Plot p, LampSink out) {
            lampsInto(out, p, site, dress, siteRow, sx, sz, plotSize, orient, false);
            // Arena lamps also use the site's row and this plot's dress for their on/off pick.
            lampsInto(out, p, arenaData, dress, siteRow, ax, az, plotSize, orient, true);
        }

        /** The keep boxes of both the site and the arena. */
        @Override
        @org.jetbrains.annotations.Nullable
        public java.util.BitSet keep(Plot p) {
            // Unlike Template, this always returns a bitset, even for unlayered data.
            java.util.BitSet keep = new java.util.BitSet();
            keepInto(keep, p, site.keep, sx, sz, plotSize, orient);
            keepInto(keep, p, arenaData.keep, ax, az, plotSize, orient);
            return keep;
        }

        /** The site's authored gate box, transformed by {@link #tf} into plot coordinates. */
        @Override
        public @org.jetbrains.annotations.Nullable net.minecraft.class_3341 gate(Plot p) {
            int[] b = site.gate;
            if (b == null) return null;
            var a = tf(b[0] + sx, b[2] + sz, plotSize, orient);
            var c = tf(b[3] + sx, b[5] + sz, plotSize, orient);
            return new net.minecraft.class_3341(
                    p.x0 + Math.min(a[0], c[0]), p.groundY + b[1], p.z0 + Math.min(a[1], c[1]),
                    p.x0 + Math.max(a[0], c[0]), p.groundY + b[4], p.z0 + Math.max(a[1], c[1]));
        }

        // ---- field geometry ------------------------------------------------------

        private class_2338 at(Plot p, int[] c, int ox, int oz) {
            var o = tf(c[0] + ox, c[2] + oz, plotSize, orient);
            return new class_2338(p.x0 + o[0], p.groundY + c[1], p.z0 + o[1]);
        }

        public class_2338 arenaBlock(Plot p, int x, int y, int z) {
            return at(p, new int[] {x, y, z}, ax, az);
        }

        public class_243 arenaVec(Plot p, double x, double y, double z) {
            var r = tfd(x + ax, z + az, plotSize, orient);
            return new class_243(p.x0 + r[0], p.groundY + y, p.z0 + r[1]);
        }

        /** A plan direction vector rotated by the plot orientation (no translation). */
        public class_243 arenaDir(double dx, double dz) {
            // Size 0 removes translation. A turn maps (dx,dz) to (-dz,dx), and the mirror negates
            // dx.
            double[] r = tfd(dx, dz, 0, orient);
            return new class_243(r[0], 0, r[1]);
        }

        public boolean floodedSite() { return "flooded".equals(arena.siteDress()); }

        /**
         * Deterministic puddle points around the arena gate on a flooded site, on
         * walkable cells inside the plot, at most 48. Empty when the plot has no
         * walkable map or no arena gate.
         */
        public List<class_243> floodedPuddles(Plot p) {
            List<class_243> out = new java.util.ArrayList<>();
            Walkable walk = p.walk;
            List<class_2338> gates = markers(p, "arena_gate");
            // Any missing precondition returns the empty list. The first arena_gate marker is the
            // centre.
            if (!floodedSite() || walk == null || gates.isEmpty()) return out;
            class_2338 g = gates.get(0);
            // The seed depends only on the plot slot and the arena data's id, so the same slot and
            // arena always give the same puddles.
            long seed = p.slot * -7046029254386353131L + arenaData.id.hashCode();
            // A lattice every 3 blocks within a radius of 28 around the gate.
            for (int dx = -28; dx <= 28; dx += 3)
                for (int dz = -28; dz <= 28; dz += 3) {
                    // Lattice cells beyond a radius of 28 from the gate are skipped.
                    if (dx * dx + dz * dz > 28 * 28) continue;
                    long h = seed ^ (long) (g.method_10263() + dx) * 73856093L
                                  ^ (long) (g.method_10260() + dz) * 19349663L;
                    // The multiply spreads the mixed coordinates into the high bits tested below.
                    h *= 2685821657736338717L;
                    // 3 cells in 8 get a puddle.
                    if (((h >>> 40) & 7) > 2) continue;
                    // The first walkable cell from one above the gate level down to two below.
                    for (int y = 1; y >= -2; y--) {
                        class_2338 b = new class_2338(g.method_10263() + dx, g.method_10264() + y, g.method_10260() + dz);
                        // The cell must be walkable and inside the plot. The jitter uses four bits
                        // per axis, so (0..15)/20 - 0.37 ranges from -0.37 to 0.38.
                        if (walk.contains(b) && p.contains(class_243.method_24953(b))) {
                            // Each puddle is jittered off its lattice cell.
                            out.add(class_243.method_24955(b)
                                    .method_1031((h >>> 8 & 0xF) / 20.0 - 0.37, 0, (h >>> 16 & 0xF) / 20.0 - 0.37));
                            break;
                        }
                    }
                    // At most one puddle is added per lattice cell, so this stops at exactly 48.
                    if (out.size() >= 48) return out;
                }
            return out;
        }

        /** {@code burntSteam} anchors as world points, only on a burnt site. */
        public List<class_243> burntSteam(Plot p) {
            List<class_243> out = new java.util.ArrayList<>();
            if (!burntSite()) return out;
            for (int[] c : site.burntSteam) {
                // Adding 0.5 aims at the cell centre before the fractional transform; the steam
                // sits 0.1 above the authored height.
                var r = tfd(c[0] + sx + 0.5, c[2] + sz + 0.5, plotSize, orient);
                out.add(new class_243(p.x0 + r[0], p.groundY + c[1] + 0.1, p.z0 + r[1]));
            }
            return out;
        }

        // ---- the event layer -----------------------------------------------------

        @Override
        public @org.jetbrains.annotations.Nullable ArenaRun arena(Plot p) {
            JsonObject a = arenaData.arena;
            if (a == null) return null;
            // bossSpawn and revealFrom are required. Arena-local points pass through the arena
            // offset and the orientation.
            class_2338 boss = at(p, StageData.ints(a.getAsJsonArray("bossSpawn")), ax, az);
            class_2338 rev = at(p, StageData.ints(a.getAsJsonArray("revealFrom")), ax, az);
            List<class_2338> appr = new java.util.ArrayList<>();
            if (a.has("approach")) for (JsonElement e : a.getAsJsonArray("approach"))
                appr.add(at(p, StageData.ints(e.getAsJsonArray()), ax, az));
            java.util.Map<String, List<class_2338>> lamps = new java.util.LinkedHashMap<>();
            for (StageData.Lamp l : arenaData.lamps)
                lamps.computeIfAbsent(l.group(), g -> new java.util.ArrayList<>())
                        .add(at(p, new int[] {l.x(), l.y(), l.z()}, ax, az));
            List<Phase> phases = new java.util.ArrayList<>();
            if (a.has("phases")) for (JsonElement e : a.getAsJsonArray("phases")) {
                var o = e.getAsJsonObject();
                // "on" and "do" are required on every phase.
                String on = o.get("on").getAsString();
                // A trigger of "stage:N" gives stage N, and any other trigger gives 0. A
                // non-number after "stage:" throws NumberFormatException.
                int pstage = on.startsWith("stage:") ? Integer.parseInt(on.substring(6)) : 0;
                List<net.minecraft.class_3341> boxes = new java.util.ArrayList<>();
                if (o.has("boxes")) for (JsonElement be : o.getAsJsonArray("boxes")) {
                    int[] b = StageData.ints(be.getAsJsonArray());
                    // Both corners are transformed separately and the box is built from the pair,
                    // so a turn that swaps them still gives a valid box.
                    boxes.add(net.minecraft.class_3341.method_34390(
                            at(p, new int[] {b[0], b[1], b[2]}, ax, az),
                            at(p, new int[] {b[3], b[4], b[5]}, ax, az)));
                }
                phases.add(new Phase(pstage, o.get("do").getAsString(),
                        o.has("group") ? o.get("group").getAsString() : "", boxes));
            }
            // Without size3 the arena box defaults to 128×32×64 from the arena origin.
            int[] sz = arenaData.size3 != null ? arenaData.size3 : new int[] {128, 32, 64};
            class_2338 lo = at(p, new int[] {0, 0, 0}, ax, az);
            // Subtracting 1 per axis gives the inclusive far corner.
            class_2338 hi = at(p, new int[] {sz[0] - 1, sz[1] - 1, sz[2] - 1}, ax, az);
            return new ArenaRun(arena.id(), boss, rev, appr, lamps, phases,
                    net.minecraft.class_3341.method_34390(lo, hi));
        }

        @Override
        public Collection<String> markerNames() { return marks.keySet(); }

        @Override
        public List<class_2338> markers(Plot p, String group) {
            List<int[]> raw = marks.get(group);
            if (raw == null) return List.of();
            List<class_2338> out = new java.util.ArrayList<>(raw.size());
            for (int[] c : raw) out.add(new class_2338(p.x0 + c[0], p.groundY + c[1], p.z0 + c[2]));
            return out;
        }

        @Override
        public class_2338 entry(Plot p) {
            List<class_2338> e = entries(p);
            return e.isEmpty() ? class_2338.method_49638(p.center()) : e.get(0);
        }

        @Override
        public List<class_2338> entries(Plot p) { return sortedEntries(markers(p, "entry")); }

        @Override
        public List<class_2338> exits(Plot p) { return markers(p, "exit"); }

        /** Entry faces the arena gate, else the plot centre. */
        @Override
        public float entryYaw(Plot p) {
            List<class_2338> g = markers(p, "arena_gate");
            class_2338 e = entry(p);
            // Height is ignored; block corners are compared.
            if (g.isEmpty()) return Stage.super.entryYaw(p);
            double dx = g.get(0).method_10263() - e.method_10263(), dz = g.get(0).method_10260() - e.method_10260();
            return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        }
    }
}
