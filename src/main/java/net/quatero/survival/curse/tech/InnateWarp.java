package net.quatero.survival.curse.tech;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.CurseConfig;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.MissionCurses;
import net.quatero.survival.mission.MissionNet;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Walkable;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Spatial warping: {@link Field}s wrap units crossing their border back to the
 * opposite face, and a {@link MissionDomain} pairs the doors of a mission map
 * so that stepping through one door comes out of its partner.
 */
public final class InnateWarp {
    private InnateWarp() {
    }

    /** The S2C payload channel; the first byte of each packet is one of the NET_ types. */
    public static final class_2960 NET = Quatero.id("finger_warp");
    public static final int NET_FIELD = 0, NET_FIELD_END = 1, NET_DOORS = 2, NET_DOORS_END = 3, NET_PASS = 4;

    /* ============================= kinds / wiring =========================== */

    static CurseConfig.Finger cfg() {
        return Curses.CONFIG.finger;
    }

    /** Field flavour — also sent to the client as the visual key. */
    public static final byte WILD = 0, ALLY = 1, UZU = 2;

    private static final List<Field> FIELDS = new ArrayList<>();
    private static final List<MissionDomain> DOMAINS = new ArrayList<>();
    /**
     * Ids come from one counter that clearAll() does not reset, so an id is not reused while the
     * class stays loaded.
     */
    private static int nextId = 1;
    public static int wrapsTotal, passesTotal;

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(InnateWarp::tick);
        // Stopping the server drops every field and domain without sending end packets.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clearAll());
    }

    public static void clearAll() {
        FIELDS.clear();
        DOMAINS.clear();
    }

    public static List<Field> fields() {
        return Collections.unmodifiableList(FIELDS);
    }

    public static List<MissionDomain> domains() {
        return Collections.unmodifiableList(DOMAINS);
    }

    /* =========================== the plane ================================== */

    /**
     * A door: a vertical rectangle of marker cells, with a horizontal normal
     * across it and a tangent along it.
     */
    public record Door(int id, class_243 center, class_243 normal, class_243 tangent,
                       double half, List<class_2338> cells) {
        /** + or − along the door's normal. */
        public double side(class_243 at) {
            // Positive on the side the normal points to, and zero exactly on the plane through the
            // center.
            return normal.method_1026(at.method_1020(center));
        }

        public boolean within(class_243 at, double pad) {
            // The height band runs from 0.7 below to 2.4 above the center's y. pad widens only the
            // sideways limit.
            return Math.abs(tangent.method_1026(at.method_1020(center))) <= half + pad
                    && at.field_1351 >= center.field_1351 - 0.7 && at.field_1351 <= center.field_1351 + 2.4;
        }

        /** The door cells shifted one block along the normal (times {@code s}). */
        public List<class_2338> sideCells(int s) {
            List<class_2338> out = new ArrayList<>(cells.size());
            // The normal has a single unit horizontal component, so each cell moves exactly one
            // block.
            var n = class_2338.method_49637(normal.field_1352 * s, 0, normal.field_1350 * s);
            for (class_2338 c : cells) {
                out.add(c.method_10081(n));
            }
            return out;
        }
    }

    /** Build a door from its marker cells; planarity on whichever axis varies. */
    @Nullable
    public static Door door(int id, List<class_2338> cells) {
        // Fewer than two cells cannot show which axis the door runs along.
        if (cells.size() < 2) {
            return null;
        }
        // The door runs along X when its cells differ in X, otherwise along Z.
        boolean xVaries = cells.stream().mapToInt(class_2382::method_10263).distinct().count() > 1;
        class_243 tangent = xVaries ? new class_243(1, 0, 0) : new class_243(0, 0, 1);
        class_243 normal = xVaries ? new class_243(0, 0, 1) : new class_243(1, 0, 0);
        double x = 0, y = 0, z = 0;
        for (class_2338 c : cells) {
            x += c.method_10263() + 0.5;
            y += c.method_10264();
            z += c.method_10260() + 0.5;
        }
        int n = cells.size();
        // Cells (10,64,5) and (11,64,5) give a door along X with normal Z and center (11.0, 64.0,
        // 5.5). The center's y stays at the cells' own y.
        return new Door(id, new class_243(x / n, y / n, z / n), normal, tangent, n / 2.0, List.copyOf(cells));
    }

    /** All `door:` markers of the mission's stage, ordered by their number. */
    public static List<Door> doorsOf(Mission m) {
        List<Door> out = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String s : m.stage.markerNames()) {
            if (s.startsWith("door:")) {
                names.add(s);
            }
        }
        // The sort is stable, so markers with equal numbers keep their listed order.
        names.sort((a, b) -> Integer.compare(num(a), num(b)));
        for (String s : names) {
            // Each door's id is its index in out, so ids run from 0 with no gaps and pair[d.id]
            // and doors.get(id) always line up. A marker whose door is null takes no id.
            Door d = door(out.size(), m.stage.markers(m.plot, s));
            if (d != null) {
                out.add(d);
            }
        }
        return out;
    }

    private static int num(String s) {
        try {
            // The prefix "door:" is five characters long. A suffix that is not a number sorts as
            // 0.
            return Integer.parseInt(s.substring(5));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Rotate a vector about the vertical axis by {@code degrees}. */
    public static class_243 turn(class_243 v, double degrees) {
        double r = Math.toRadians(degrees);
        double c = Math.cos(r), s = Math.sin(r);
        return new class_243(v.field_1352 * c - v.field_1350 * s, v.field_1351, v.field_1350 * c + v.field_1352 * s);
    }

    static double yawOf(class_243 d) {
        // A direction of (0,0,1) gives 0 degrees and (1,0,0) gives -90.
        return Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
    }

    /* ======================= shared transportation ========================== */

    /**
     * Put an entity at a spot, facing {@code yaw}, with the given velocity.
     * Players are teleported through their connection; other entities are
     * repositioned directly and mobs drop their current path.
     */
    static void move(class_1309 e, class_243 to, float yaw, class_243 vel) {
        if (e instanceof class_3222 p) {
            p.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, yaw, p.method_36455());
        } else {
            e.method_5808(to.field_1352, to.field_1351, to.field_1350, yaw, e.method_36455());
            e.method_5636(yaw);
            e.method_5847(yaw);
            if (e instanceof class_1308 mob) {
                mob.method_5942().method_6340();
            }
        }
        e.method_18799(vel);
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    /** A collision-free spot near a wanted pose: heights probed nearest-first,
     *  preferring one with solid footing, else the wanted pose itself if free. */
    @Nullable
    static class_243 room(class_3218 w, class_1309 e, class_243 want) {
        // Heights are tried nearest-first, alternating up and down, up to 3 blocks either way.
        int[] dy = {0, 1, -1, 2, -2, 3, -3};
        for (int d : dy) {
            class_243 c = new class_243(want.field_1352, Math.floor(want.field_1351) + d, want.field_1350);
            var box = e.method_18377(e.method_18376()).method_30757(c);
            if (w.method_8587(e, box)) {
                // Footing: the cell under the feet must be something to stand on.
                class_2338 below = class_2338.method_49637(c.field_1352, c.field_1351 - 0.5, c.field_1350);
                // Half a block below the feet lies in the cell under the unit. A non-empty
                // collision shape there counts as footing.
                if (!w.method_8320(below).method_26220(w, below).method_1110()) {
                    return c;
                }
            }
        }
        // When no height has footing, the wanted pose is used as given if it is free. A null
        // result leaves the unit where it is.
        if (w.method_8587(e, e.method_18377(e.method_18376()).method_30757(want))) {
            return want;
        }
        return null;
    }

    /* ============================== fields ================================== */

    /**
     * A cylindrical field.  Affected units leaving it are wrapped to the
     * opposite face; movement that jumped farther than the configured limit in
     * one tick slips through and is counted as an escape.
     */
    public static final class Field {
        public final int id;
        public final class_3218 world;
        public class_243 center;
        public double radius;
        public double halfHeight;
        public int left;
        public final byte kind;
        public final UUID owner;
        /** Targets the field treats as its units. */
        final Predicate<class_1309> affects;
        /** Also make the units wander mindlessly. */
        final boolean confuse;
        /** id -> {x, y, z, insideAtLastTick (0/1)} as last seen. */
        final Map<Integer, double[]> last = new HashMap<>();
        final Map<Integer, Integer> lost = new HashMap<>();
        boolean dead;
        /** Last broadcast: when, and with which radius. */
        int sentAt = Integer.MIN_VALUE / 2, age;
        double sentR = -1;
        public int wraps, confused, escapes;

        Field(class_3218 w, class_243 c, double r, double h, int left, byte kind, @Nullable UUID owner,
              Predicate<class_1309> affects, boolean confuse) {
            this.id = nextId++;
            this.world = w;
            this.center = c;
            this.radius = r;
            this.halfHeight = h;
            this.left = left;
            this.kind = kind;
            this.owner = owner;
            this.affects = affects;
            this.confuse = confuse;
        }

        public boolean alive() {
            return !dead;
        }

        public boolean inside(class_243 p) {
            double dx = p.field_1352 - center.field_1352, dz = p.field_1350 - center.field_1350;
            return dx * dx + dz * dz <= radius * radius && Math.abs(p.field_1351 - center.field_1351) <= halfHeight;
        }

        boolean column(class_243 p) {
            return Math.abs(p.field_1351 - center.field_1351) <= halfHeight;
        }
    }

    public static Field field(class_3218 w, class_243 c, double r, double h, int ticks, byte kind,
                              @Nullable UUID owner, Predicate<class_1309> affects, boolean confuse) {
        Field f = new Field(w, c, r, h, ticks, kind, owner, affects, confuse);
        // Record the initial occupants so the first sweep knows where they were.
        for (class_1309 e : w.method_8390(class_1309.class, new class_238(c, c).method_1009(r + 1, h, r + 1),
                e -> e.method_5805())) {
            f.last.put(e.method_5628(), new double[]{e.method_23317(), e.method_23318(), e.method_23321(),
                    f.inside(e.method_19538()) ? 1 : 0});
        }
        FIELDS.add(f);
        send(f);
        return f;
    }

    public static void end(@Nullable Field f) {
        // Ending twice, or ending null, does nothing. The end reaches players within radius plus
        // 64, the same reach as send().
        if (f == null || f.dead) {
            return;
        }
        f.dead = true;
        FIELDS.remove(f);
        for (var p : PlayerLookupNear.around(f.world, f.center, f.radius + 64)) {
            sendTo(p, b -> {
                b.writeByte(NET_FIELD_END);
                b.method_10804(f.id);
            });
        }
    }

    /** A confusing field affecting everything but the caster, its spirits and
     *  creative or spectating players. */
    public static Field uzuField(class_1309 caster, class_243 at) {
        class_3218 w = (class_3218) caster.method_37908();
        UUID self = caster.method_5667();
        // The caster's spirits are excluded by matching their owner's UUID. The half-height is
        // fixed at 3.
        return field(w, at, cfg().uzuFieldRadius, 3.0, cfg().uzuFieldTicks, UZU, self,
                e -> e != caster && !self.equals(Spirits.ownerOf(e))
                        && !(e instanceof class_1657 p && (p.method_7337() || p.method_7325()))
                        && Techniques.canAffect(caster, e, true),
                true);
    }

    private static void tickField(Field f) {
        f.age++;
        // A field with left at 0 or below never times out. One that is counting down ends on the
        // tick it reaches 0, before any sweep.
        if (f.left > 0 && --f.left == 0) {
            end(f);
            return;
        }
        // Nothing to do for a world without a server.
        if (f.world.method_8503() == null) {
            return;
        }
        double maxJump = cfg().fieldJump;
        // Querying beyond the radius keeps units that stepped out during the last tick in view.
        // With radius 8 and fieldJump 3 the box reaches 13 blocks from the center.
        double reach = f.radius + maxJump + 2;
        var near = f.world.method_8390(class_1309.class,
                new class_238(f.center, f.center).method_1009(reach, f.halfHeight + 2, reach),
                e -> e.method_5805() && !e.method_7325());
        // Rebuilt from scratch — a dead id can never linger.
        Map<Integer, double[]> nextLast = new HashMap<>();
        for (class_1309 e : near) {
            class_243 at = e.method_19538();
            boolean in = f.inside(at);
            double[] prev = f.last.get(e.method_5628());
            // A unit with no record from the last sweep is never wrapped, including one seen for
            // the first time this tick.
            boolean wasIn = prev != null && prev[3] > 0;
            // A horizontal jump of more than maxJump since last tick: let it through.
            boolean blink = prev != null && Math.sqrt((at.field_1352 - prev[0]) * (at.field_1352 - prev[0])
                    + (at.field_1350 - prev[2]) * (at.field_1350 - prev[2])) > maxJump;
            // Leaving above or below the column is not enforced.
            if (wasIn && !in && f.column(at) && f.affects.test(e)) {
                if (blink) {
                    f.escapes++;
                } else if (wrap(f, e)) {
                    // After a wrap the unit is stored as inside at its new spot. When wrap fails
                    // it is stored as outside and is not held on later ticks.
                    at = e.method_19538();
                    in = true;
                }
            }
            if (f.confuse && in && e instanceof class_1308 mob && f.affects.test(e)) {
                // Adding the entity id spreads the rolls over the ticks: each mob rolls once every
                // 20 ticks, and a hit keeps it lost for the next 20.
                if ((f.age + e.method_5628()) % 20 == 0 && e.method_6051().method_43057() < cfg().allyLoseChance) {
                    f.lost.put(e.method_5628(), f.age + 20);
                    f.confused++;
                }
                Integer until = f.lost.get(e.method_5628());
                if (until != null && until > f.age) {
                    // Lost: drop the target and walk towards the mirrored point.
                    mob.method_5980(null);
                    if ((f.age + e.method_5628()) % 10 == 0) {
                        // This is the point mirrored through the center. A mob at (3, y, 4) with
                        // the center at (0, y, 0) heads for (-3, y, -4), and the path is renewed
                        // every 10 ticks.
                        class_243 away = new class_243(2 * f.center.field_1352 - at.field_1352, at.field_1351,
                                2 * f.center.field_1350 - at.field_1350);
                        mob.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, 1.0);
                    }
                }
            }
            nextLast.put(e.method_5628(), new double[]{at.field_1352, at.field_1351, at.field_1350, in ? 1 : 0});
        }
        // Only ids seen this sweep are kept.
        f.last.clear();
        f.last.putAll(nextLast);
        // Resync every 2 s, or sooner when the radius changed.
        if (f.age - f.sentAt >= 40 || Math.abs(f.sentR - f.radius) > 0.01) {
            send(f);
        }
    }

    /** Wrap the unit to the opposite face of the field at the same angle.
     *  False when there is no room there nor on the side it left by. */
    static boolean wrap(Field f, class_1309 e) {
        class_243 p = e.method_19538();
        class_243 out = new class_243(p.field_1352 - f.center.field_1352, 0, p.field_1350 - f.center.field_1350);
        // A unit on the center axis has no outward direction, so it cannot be wrapped.
        if (out.method_1027() < 1e-6) {
            return false;
        }
        out = out.method_1029();
        // Units land 1.2 blocks inside the edge, but never nearer the center than 0.5. With radius
        // 6 that is 4.8 blocks from the center.
        double inside = Math.max(0.5, f.radius - 1.2);
        class_243 mirrored = new class_243(f.center.field_1352 - out.field_1352 * inside, p.field_1351,
                f.center.field_1350 - out.field_1350 * inside);
        class_243 spot = room(f.world, e, mirrored);
        if (spot == null) { // opposite face blocked: back in on the same side
            spot = room(f.world, e,
                    new class_243(f.center.field_1352 + out.field_1352 * inside, p.field_1351,
                            f.center.field_1350 + out.field_1350 * inside));
            if (spot == null) {
                return false;
            }
            // Flipping the direction keeps the facing and the push pointing inwards from the side
            // the unit is set down on.
            out = out.method_1021(-1);
        }
        float yaw = (float) yawOf(out);
        class_243 motion = e.method_18798();
        // The 0.15 push along out points towards the center from the landing spot. Upward motion
        // is dropped and falling is kept.
        move(e, spot, yaw, new class_243(out.field_1352 * 0.15, Math.min(0, motion.field_1351), out.field_1350 * 0.15));
        f.wraps++;
        wrapsTotal++;
        f.world.method_43128(null, spot.field_1352, spot.field_1351, spot.field_1350, Curses.S_FINGER_DOOR,
                class_3419.field_15251, 0.9f, 1.15f);
        final class_243 from = p;
        final class_243 to = spot;
        for (var pl : PlayerLookupNear.around(f.world, to, 48)) {
            sendTo(pl, b -> {
                b.writeByte(NET_PASS);
                pos(b, from);
                pos(b, to);
                b.writeByte(f.kind);
            });
        }
        return true;
    }

    private static void send(Field f) {
        // sentAt starts at half of Integer.MIN_VALUE. The first resync check in tickField
        // therefore passes without the subtraction overflowing, as age minus Integer.MIN_VALUE
        // would.
        f.sentAt = f.age;
        f.sentR = f.radius;
        for (var p : PlayerLookupNear.around(f.world, f.center, f.radius + 64)) {
            sendTo(p, b -> {
                b.writeByte(NET_FIELD);
                b.method_10804(f.id);
                b.writeByte(f.kind);
                pos(b, f.center);
                b.writeFloat((float) f.radius);
                b.writeFloat((float) f.halfHeight);
                b.method_10804(f.left);
            });
        }
    }

    static void pos(class_2540 b, class_243 p) {
        b.writeDouble(p.field_1352);
        b.writeDouble(p.field_1351);
        b.writeDouble(p.field_1350);
    }

    static void sendTo(class_3222 p, Consumer<class_2540> w) {
        // Players that cannot receive the channel are skipped without error.
        if (!ServerPlayNetworking.canSend(p, NET)) {
            return;
        }
        Net.send(p, NET, w);
    }

    /** Players of a world within a radius of a point. */
    static final class PlayerLookupNear {
        static List<class_3222> around(class_3218 w, class_243 c, double r) {
            List<class_3222> out = new ArrayList<>();
            for (class_3222 p : w.method_18456()) {
                // Squared distance is compared with r squared.
                if (p.method_5707(c) <= r * r) {
                    out.add(p);
                }
            }
            return out;
        }
    }

    /* ============================ mission domain ============================= */

    /**
     * The doors of a mission map, paired so that walking through one door comes
     * out of its partner.  A pairing is only applied when the goal, the way back
     * to the entry and every candidate exit stay reachable.
     */
    public static final class MissionDomain {
        /** The mission's id; a random one for test domains. */
        public final UUID mission;
        public final UUID bearer;
        public final class_3218 world;
        public final List<Door> doors;
        /** Current pairing: door id -> partner door id (-1 = unpaired). */
        public int[] pair;
        public int serial, rewires, passes, rewireFails, cd, edgeCd, restored, appears;
        /** Exits and rift markers reachable from the entry. */
        public final List<class_2338> candidates = new ArrayList<>();
        public final List<class_2338> exits;
        /** The rift opened last: never chosen twice running. */
        @Nullable
        public class_2338 lastRift;

        /** Builds the walkable graph a little each tick until it is done. */
        @Nullable
        Walkable.Builder builder;
        @Nullable
        public Walkable.Graph graph;
        long entryNode = Long.MIN_VALUE, goalNode = Long.MIN_VALUE;
        /** Last side per (unit, door) — for the crossing test. */
        final Map<Long, Double> lastSide = new HashMap<>();
        /** Unit -> tick until which it may not pass again. */
        final Map<Integer, Integer> cool = new HashMap<>();
        int age;
        /** Last door broadcast. */
        int sentDoorsAt = Integer.MIN_VALUE / 2;
        boolean closed;
        /** Test domains have no mission. */
        public boolean test;
        final class_5819 random;

        /** Test-only ctor: a prebuilt graph and given candidates. */
        MissionDomain(class_3218 w, UUID bearer, List<Door> doors, Walkable.Graph graph,
                      class_2338 entry, class_2338 goal, List<class_2338> candidates, class_5819 random) {
            this.mission = UUID.randomUUID(); // synthetic: never a live mission
            this.bearer = bearer;
            this.world = w;
            this.doors = List.copyOf(doors);
            this.pair = new int[this.doors.size()];
            Arrays.fill(this.pair, -1);
            this.exits = List.of();
            this.random = random;
            this.test = true;
            this.graph = graph;
            this.builder = null;
            this.entryNode = graph.nearest(class_243.method_24955(entry));
            this.goalNode = graph.nearest(class_243.method_24955(goal));
            this.candidates.addAll(candidates);
        }

        /** Doors read from the mission, graph prepared for incremental build
         *  seeded at the stage entries. */
        MissionDomain(Mission m, class_3218 w, class_1309 bearer) {
            this.mission = m.id;
            this.bearer = bearer.method_5667();
            this.world = w;
            this.doors = InnateWarp.doorsOf(m);
            this.pair = new int[this.doors.size()];
            Arrays.fill(pair, -1);
            this.exits = List.copyOf(m.exits);
            this.random = bearer.method_6051();
            List<class_2338> seeds = new ArrayList<>(m.stage.entries(m.plot));
            this.builder = Walkable.Builder.of(w, m.plot, seeds).recordEdges();
        }

        @Nullable
        public Mission mission() {
            return Missions.get(mission);
        }

        public boolean ready() {
            return graph != null;
        }

        /** Run a half-built graph to the end right now. */
        public void buildNow() {
            if (builder != null) {
                builder.step(world, Long.MAX_VALUE);
                finishGraph();
            }
        }

        private void finishGraph() {
            Mission m = mission();
            // While the mission is gone the builder is kept and graph stays null, so the domain
            // never becomes ready.
            if (builder == null || m == null) {
                return;
            }
            graph = builder.graph();
            builder = null;
            entryNode = graph.nearest(class_243.method_24955(m.entry));
            goalNode = graph.nearest(class_243.method_24955(MissionCurses.bossPos(m)));
            // Reachable candidates only: exits and "rift" markers.
            Long2IntOpenHashMap d = graph.reach(entryNode, new LongOpenHashSet(), new Long2ObjectOpenHashMap<>());
            candidates.clear();
            List<class_2338> found = new ArrayList<>(m.exits);
            found.addAll(m.stage.markers(m.plot, "rift"));
            for (class_2338 e : found) {
                // Each candidate is kept once, and only when it is reachable from the entry
                // without door links.
                if (d.get(graph.nearest(class_243.method_24955(e))) >= 0 && !candidates.contains(e)) {
                    candidates.add(e);
                }
            }
        }

        /** Pairs currently laid (each counts once). */
        public int pairs() {
            int n = 0;
            for (int p : pair) {
                if (p >= 0) {
                    n++;
                }
            }
            // Each pair is stored at both of its doors, so the count is halved.
            return n / 2;
        }

        /* ---- the re-solve ----------------------------------------------- */

        /**
         * Re-pair the doors within range of {@code near}: try to lay up to
         * {@code pairs} pairs (fewer when that fails), 24 shuffles each, and
         * apply the first pairing that {@link #valid} accepts.  Returns false
         * when none is found.
         */
        public boolean rewire(class_243 near, int pairs) {
            if (graph == null || doors.size() < 2) {
                return false;
            }
            List<Integer> in = new ArrayList<>();
            double r = InnateWarp.cfg().rewireRange;
            for (Door d : doors) {
                if (d.center.method_1025(near) <= r * r) {
                    in.add(d.id);
                }
            }
            // With fewer than two doors in range this loop runs zero times, which counts as a
            // failure. Otherwise each lower pair count gets its own 24 attempts.
            for (int want = Math.min(pairs, in.size() / 2); want >= 1; want--) {
                for (int attempt = 0; attempt < 24; attempt++) {
                    // Each shuffle draws a fresh seed from the domain's random, so the same random
                    // state yields the same sequence of trials.
                    Collections.shuffle(in, new Random(random.method_43055()));
                    // The trial covers every door, and doors out of range stay at -1. Applying it
                    // therefore unpairs any door that was paired far from near.
                    int[] trial = new int[doors.size()];
                    Arrays.fill(trial, -1);
                    List<Integer> free = new ArrayList<>(in);
                    int made = 0;
                    while (made < want && free.size() >= 2) {
                        // Doors are paired greedily in shuffled order. A door with no remaining
                        // partner at least 6 blocks away is dropped unpaired, and the attempt is
                        // skipped when fewer than want pairs result.
                        int a = free.remove(0);
                        // Partner: the first remaining door at least 6 blocks away.
                        int b = -1;
                        for (int i = 0; i < free.size(); i++) {
                            if (doors.get(free.get(i)).center.method_1022(doors.get(a).center) >= 6) {
                                b = i;
                                break;
                            }
                        }
                        if (b >= 0) {
                            int bi = free.remove(b);
                            trial[a] = bi;
                            trial[bi] = a;
                            made++;
                        }
                    }
                    if (made < want) {
                        continue;
                    }
                    if (valid(trial)) {
                        apply(trial);
                        return true;
                    }
                }
            }
            // On failure the current pairing is kept as it was.
            rewireFails++;
            return false;
        }

        /** A trial pairing is legal only if, through the graph with its door
         *  links, the goal and every candidate exit are reachable from the
         *  entry, and the entry is reachable from the goal. */
        public boolean valid(int[] trial) {
            if (graph == null) {
                return false;
            }
            LongOpenHashSet blocked = new LongOpenHashSet();
            Long2ObjectOpenHashMap<LongArrayList> links = new Long2ObjectOpenHashMap<>();
            links(trial, blocked, links);
            Long2IntOpenHashMap fromEntry = graph.reach(entryNode, blocked, links);
            // A negative distance from reach is treated as unreachable throughout this class.
            if (fromEntry.get(goalNode) < 0) {
                return false;
            }
            for (class_2338 c : candidates) {
                if (fromEntry.get(graph.nearest(class_243.method_24955(c))) < 0) {
                    return false;
                }
            }
            Long2IntOpenHashMap fromGoal = graph.reach(goalNode, blocked, links);
            // The way back is checked with its own reach from the goal rather than inferred from
            // the reach out of the entry.
            return fromGoal.get(entryNode) >= 0;
        }

        /** Fill {@code blocked} with the cells of every paired door and
         *  {@code links} with the connections between the sides of each pair. */
        void links(int[] p, LongOpenHashSet blocked, Long2ObjectOpenHashMap<LongArrayList> links) {
            for (int i = 0; i < p.length; i++) {
                if (p[i] < 0) {
                    continue;
                }
                Door a = doors.get(i), b = doors.get(p[i]);
                for (class_2338 c : a.cells) {
                    blocked.add(c.method_10063());
                }
                // Every paired door's cells are blocked, but each pair is linked only once, from
                // its lower id. join() adds both directions, so the higher id needs no second
                // pass.
                if (i > p[i]) {
                    continue; // this pair already linked from its lower id
                }
                // A unit approaching door a from its −1 side crosses towards + and pass() sets it
                // down on b's +1 side. Each approach side is therefore linked to the exit side
                // pass() uses.
                join(a.sideCells(-1), b.sideCells(1), links);
                join(b.sideCells(-1), a.sideCells(1), links);
            }
        }

        private void join(List<class_2338> from, List<class_2338> to, Long2ObjectOpenHashMap<LongArrayList> links) {
            for (class_2338 f : from) {
                // Only side cells that are graph nodes get links. A door with no walkable cell
                // beside it adds no connection, so valid() sees that pair as a wall.
                if (graph == null || !graph.nodes.contains(f.method_10063())) {
                    continue;
                }
                for (class_2338 t : to) {
                    if (!graph.nodes.contains(t.method_10063())) {
                        continue;
                    }
                    links.computeIfAbsent(f.method_10063(), k -> new LongArrayList()).add(t.method_10063());
                    links.computeIfAbsent(t.method_10063(), k -> new LongArrayList()).add(f.method_10063());
                }
            }
        }

        /** Lay a pairing: play the rewire sound at each paired door and send
         *  the doors. */
        public void apply(int[] p) {
            // The array is stored as given; rewire passes a fresh one each time.
            pair = p;
            serial++;
            rewires++;
            lastSide.clear(); // a new pairing invalidates every side
            for (Door d : doors) {
                if (p[d.id] < 0) {
                    continue;
                }
                world.method_43128(null, d.center.field_1352, d.center.field_1351 + 1, d.center.field_1350,
                        Curses.S_FINGER_REWIRE, class_3419.field_15251, 1.1f, 0.9f + random.method_43057() * 0.2f);
            }
            sendDoors();
        }

        /* ---- reasoning --------------------------------------------------- */

        /** Steps from a point to a cell through the current pairing, or -1. */
        public int steps(class_243 from, class_2338 to) {
            if (graph == null) {
                return -1;
            }
            LongOpenHashSet blocked = new LongOpenHashSet();
            Long2ObjectOpenHashMap<LongArrayList> links = new Long2ObjectOpenHashMap<>();
            links(pair, blocked, links);
            return graph.reach(graph.nearest(from), blocked, links).get(graph.nearest(class_243.method_24955(to)));
        }

        /* ---- the rips ------------------------------------------------------ */

        /** Hide the mission's exits. */
        public void hideEdges() {
            Mission m = mission();
            if (m == null) {
                return;
            }
            if (m.warp == null) {
                m.warp = new Mission.EdgeWarp(bearer);
            }
            m.warp.serial++;
            for (class_2338 e : m.exits) {
                world.method_43128(null, e.method_10263() + 0.5, e.method_10264() + 0.5, e.method_10260() + 0.5,
                        Curses.S_FINGER_EXIT_GONE, class_3419.field_15251, 2f, 1f);
            }
            sendEdges(m);
        }

        /** Open a rift at a candidate for {@code ticks}: a random one within
         *  walking reach of {@code from}, else the nearest reachable one. */
        @Nullable
        public class_2338 appear(class_243 from, int ticks) {
            Mission m = mission();
            // Both the edge state made by hideEdges and a finished graph are needed.
            if (m == null || m.warp == null || graph == null) {
                return null;
            }
            LongOpenHashSet blocked = new LongOpenHashSet();
            Long2ObjectOpenHashMap<LongArrayList> links = new Long2ObjectOpenHashMap<>();
            links(pair, blocked, links);
            Long2IntOpenHashMap d = graph.reach(graph.nearest(from), blocked, links);
            // Walking reach in steps within edgeWalkTicks.
            int walk = Math.round(InnateWarp.cfg().edgeWalkTicks / 20f * InnateWarp.cfg().walkSpeed);
            List<class_2338> near = new ArrayList<>();
            class_2338 best = null;
            int bestD = Integer.MAX_VALUE;
            for (class_2338 c : candidates) {
                // Candidates already open for good, and the rift opened last, are never chosen.
                if (m.warp.open.contains(c) || c.equals(lastRift)) {
                    continue;
                }
                int dd = d.get(graph.nearest(class_243.method_24955(c)));
                if (dd < 0) {
                    continue;
                }
                // The reach is edgeWalkTicks / 20 × walkSpeed steps, rounded. With 100 ticks and a
                // speed of 4 that is 20 steps.
                if (dd <= walk) {
                    near.add(c);
                }
                if (dd < bestD) {
                    bestD = dd;
                    best = c;
                }
            }
            // The pick is random among those within walking reach, else the nearest reachable one.
            // The result is null when none is reachable.
            class_2338 pick = !near.isEmpty() ? near.get(random.method_43048(near.size())) : best;
            if (pick == null) {
                return null;
            }
            m.warp.rift = pick;
            m.warp.riftLeft = ticks;
            m.warp.riftTotal = ticks;
            m.warp.serial++;
            lastRift = pick;
            appears++;
            world.method_43128(null, pick.method_10263() + 0.5, pick.method_10264() + 1, pick.method_10260() + 0.5,
                    Curses.S_FINGER_EXIT_APPEAR, class_3419.field_15251, 2.5f, 1f);
            sendEdges(m);
            return pick;
        }

        /**
         * Reopen one closed candidate for good: the one nearest the goal on the
         * unlinked graph (squared distance to the boss while no graph exists),
         * exits before rifts.
         */
        @Nullable
        public class_2338 restore() {
            Mission m = mission();
            if (m == null || m.warp == null) {
                return null;
            }
            class_2338 best = null;
            int bestScore = Integer.MAX_VALUE;
            // These are distances from the goal over the plain graph, without door links or
            // blocked door cells.
            Long2IntOpenHashMap east = graph == null ? null
                    : graph.reach(goalNode, new LongOpenHashSet(), new Long2ObjectOpenHashMap<LongArrayList>());
            int guard = 0;
            // guard is 1 on the first pass and 2 on the second. The second pass runs only when the
            // first found nothing.
            while (guard++ < 2 && best == null) {
                // Pass 1: authored exits only.  Pass 2: the other candidates.
                for (class_2338 c : candidates) {
                    boolean door = exits.contains(c);
                    if (m.warp.open.contains(c) || door != (guard == 1)) {
                        continue;
                    }
                    // The squared distance is cast to int.
                    int score = east == null ? (int) c.method_10262(MissionCurses.bossPos(m))
                            : east.get(graph.nearest(class_243.method_24955(c)));
                    if (score < 0) {
                        // Integer.MAX_VALUE - 1 still beats the starting bestScore, so an
                        // unreachable candidate is taken when nothing better exists.
                        score = Integer.MAX_VALUE - 1; // unreachable: worst choice, not none
                    }
                    if (score < bestScore) {
                        bestScore = score;
                        best = c;
                    }
                }
            }
            if (best == null) {
                return null;
            }
            m.warp.open.add(best);
            m.warp.serial++;
            restored++;
            world.method_43128(null, best.method_10263() + 0.5, best.method_10264() + 1, best.method_10260() + 0.5,
                    Curses.S_FINGER_EXIT_APPEAR, class_3419.field_15251, 2.5f, 1.25f);
            for (var p : Missions.online(world.method_8503(), m)) {
                p.method_7353(class_2561.method_43471("msg.quatero.finger.edge_back"), true);
            }
            sendEdges(m);
            return best;
        }

        /* ---- the tick ------------------------------------------------------- */

        /** Per-tick work: build the graph, rewire, open and expire rifts, resync.
         *  @param confused stage 2: rewire on the faster cadence.
         *  @param chasing rifts open on the chase cadence. */
        public void tick(class_1309 bearer, boolean confused, boolean chasing) {
            age++;
            Mission m = mission();
            if (m == null && !test) {
                return;
            }
            // Incremental build first, about 2 ms per tick.
            if (builder != null) {
                // The deadline is an absolute System.nanoTime value 2 ms ahead, and step returns
                // true once the graph is done. buildNow passes Long.MAX_VALUE for no deadline.
                if (builder.step(world, System.nanoTime() + 2_000_000L)) {
                    finishGraph();
                    // The first pairing is laid on the tick the graph completes, and both
                    // countdowns start from then. Until that tick the domain neither rewires nor
                    // opens rifts.
                    rewire(bearer.method_19538(), InnateWarp.cfg().rewirePairs);
                    cd = confused ? InnateWarp.cfg().rewireEvery2 : InnateWarp.cfg().rewireEvery;
                    edgeCd = chasing ? InnateWarp.cfg().chaseEdgeEvery : InnateWarp.cfg().edgeEvery;
                }
                return;
            }
            // Clamp a running countdown to the stage-2 cadence.
            if (confused && cd > InnateWarp.cfg().rewireEvery2) {
                cd = InnateWarp.cfg().rewireEvery2;
            }
            // cd counts down only once the graph is built.
            if (--cd <= 0) {
                rewire(bearer.method_19538(), InnateWarp.cfg().rewirePairs);
                cd = confused ? InnateWarp.cfg().rewireEvery2 : InnateWarp.cfg().rewireEvery;
            }
            if (m == null) {
                return; // test domain: rewires only, no edges
            }
            // ew stays null until hideEdges runs. riftLeft at 0 means no timed rift is running,
            // and a rift closes on the tick its count reaches 0.
            Mission.EdgeWarp ew = m.warp;
            // Close the open rift when its time runs out.
            if (ew != null && ew.riftLeft > 0 && --ew.riftLeft == 0) {
                class_2338 gone = ew.rift;
                ew.rift = null;
                ew.serial++;
                if (gone != null) {
                    world.method_43128(null, gone.method_10263() + 0.5, gone.method_10264() + 0.5,
                            gone.method_10260() + 0.5, Curses.S_FINGER_EXIT_GONE, class_3419.field_15251, 1.6f, 1.1f);
                }
                sendEdges(m);
            }
            if (--edgeCd <= 0) {
                edgeCd = chasing ? InnateWarp.cfg().chaseEdgeEvery : InnateWarp.cfg().edgeEvery;
                // Open near the hunted member, else the first online member in
                // this world, else the bearer.
                class_243 here = bearer.method_19538();
                // A hunted player counts only as a member of this mission.
                if (bearer instanceof class_1308 mob && mob.method_5968() instanceof class_3222 hunted
                        && m.member(hunted.method_5667()) != null) {
                    here = hunted.method_19538();
                } else {
                    for (class_3222 p : Missions.online(world.method_8503(), m)) {
                        // Members in other worlds are skipped.
                        if (p.method_51469() == world) {
                            here = p.method_19538();
                            break;
                        }
                    }
                }
                appear(here, InnateWarp.cfg().edgeOpenTicks);
            }
            // Doors resync every 3 s.
            if (age - sentDoorsAt >= 60) {
                sendDoors();
            }
            // Edge state resyncs every 2 s so late joiners catch up.
            if (ew != null && age % 40 == 0) {
                sendEdges(m);
            }
        }

        /* ---- units ----------------------------------------------------------- */

        /** Called every server tick: pass every unit that crossed a paired door
         *  (either way) through to its partner. */
        void watch() {
            for (Door d : doors) {
                int partner = pair[d.id];
                if (partner < 0) {
                    continue;
                }
                // The crossing band: the door plus 2.5 blocks on each side.
                class_238 band = new class_238(d.center, d.center).method_1009(
                        Math.abs(d.tangent.field_1352) * (d.half + 1) + Math.abs(d.normal.field_1352) * 2.5, 0,
                        Math.abs(d.tangent.field_1350) * (d.half + 1) + Math.abs(d.normal.field_1350) * 2.5)
                        .method_1012(0, 3, 0).method_1009(0, 0.8, 0);
                for (class_1309 e : world.method_8390(class_1309.class, band, e -> e.method_5805() && !e.method_7325())) {
                    if (e.method_5667().equals(bearer)) {
                        continue; // the bearer is never passed
                    }
                    // The low 8 bits hold the door id, so keys stay distinct only while door ids
                    // are below 256. pass() builds the same key for the partner door and must keep
                    // this layout.
                    long key = (long) e.method_5628() << 8 | d.id;
                    double sideNow = d.side(e.method_19538());
                    // The side is stored before the cooldown check. Once a unit's cooldown ends,
                    // its next crossing is judged from its latest position, not from one taken
                    // before the pass.
                    Double sideThen = lastSide.put(key, sideNow);
                    Integer c = cool.get(e.method_5628());
                    if (c != null && c > age) {
                        continue;
                    }
                    // Crossed = the side changed since the last tick.
                    if (sideThen == null || sideThen * sideNow >= 0) {
                        // No earlier side means a first sighting, and a product of zero or more
                        // means the unit stayed on one side or touched the plane. Neither counts
                        // as a crossing.
                        continue;
                    }
                    // A previous side beyond 1.6 blocks means the unit reached the far side in one
                    // tick rather than walking through. within() limits passes to the door's width
                    // plus 0.3 and to its height band.
                    if (Math.abs(sideThen) > 1.6 || !d.within(e.method_19538(), 0.3)) {
                        continue; // came from too far or off to the side
                    }
                    // The sign of the new side picks the partner's side, so the unit comes out
                    // moving the same way it went in.
                    pass(e, d, doors.get(partner), sideNow > 0 ? 1 : -1);
                }
            }
            if (age % 40 == 0) {
                // Every 40 ticks the expired cooldowns are purged.
                cool.values().removeIf(t -> t < age);
            }
            // Clearing only makes the next sighting of each unit a first one, so crossings under
            // way on that tick are missed.
            if (lastSide.size() > 4096) {
                lastSide.clear();
            }
        }

        /** Move a unit from one door to its partner: same offset along the
         *  door, at least 0.65 out on the matching side, turned by the yaw
         *  difference between the two doors' facings. */
        void pass(class_1309 e, Door from, Door to, int side) {
            class_243 before = e.method_19538();
            class_243 fA = from.normal.method_1021(side), fB = to.normal.method_1021(side);
            double turn = yawOf(fB) - yawOf(fA); // world turn from one facing to the other
            class_243 rel = before.method_1020(from.center);
            // The offset along the door keeps its sign when the source tangent, once turned,
            // points with the partner's tangent, and flips it when it points against.
            double along = from.tangent.method_1026(rel) * turn(from.tangent, turn).method_1026(to.tangent);
            // Keep inside the partner door's width.
            along = Math.max(-(to.half - 0.35), Math.min(to.half - 0.35, along));
            // along has just been clamped to half minus 0.35, so a door with half 1.5 keeps it
            // within ±1.15. Units land at least 0.65 out of the partner door, and farther if they
            // were deeper past the source door.
            double depth = Math.max(0.65, Math.abs(from.normal.method_1026(rel)));
            // The height above the source door's center is carried over to the partner.
            class_243 wantedAt = to.center.method_1019(to.tangent.method_1021(along))
                    .method_1019(fB.method_1021(depth))
                    .method_1031(0, before.field_1351 - from.center.field_1351, 0);
            class_243 spot = room(world, e, wantedAt);
            if (spot == null) {
                return; // blocked on the far side
            }
            // The velocity is turned by the same angle as the facing, so the unit keeps moving out
            // of the partner.
            move(e, spot, (float) (e.method_36454() + turn), turn(e.method_18798(), turn));
            // Two things stop the next watch() from reading the arrival as a crossing of the
            // partner and sending the unit straight back: the side recorded here at the partner
            // door, and the 6-tick cooldown.
            lastSide.put((long) e.method_5628() << 8 | to.id, to.side(spot));
            cool.put(e.method_5628(), age + 6);
            passes++;
            passesTotal++;
            world.method_43128(null, spot.field_1352, spot.field_1351 + 1, spot.field_1350,
                    Curses.S_FINGER_DOOR, class_3419.field_15251, 1.2f, 0.95f + random.method_43057() * 0.1f);
            world.method_43128(null, before.field_1352, before.field_1351 + 1, before.field_1350,
                    Curses.S_FINGER_DOOR, class_3419.field_15251, 0.6f, 0.8f);
            final class_243 fromP = before, toP = spot;
            // Players near either end see the pass.
            for (var pl : world.method_18766(p -> p.method_5707(toP) < 64 * 64 || p.method_5707(fromP) < 64 * 64)) {
                sendTo(pl, b -> {
                    b.writeByte(InnateWarp.NET_PASS);
                    pos(b, fromP);
                    pos(b, toP);
                    b.writeByte(InnateWarp.WILD);
                });
            }
        }

        /** Remove the domain and its visible state. */
        public void close() {
            // Closing twice does nothing.
            if (closed) {
                return;
            }
            closed = true;
            DOMAINS.remove(this);
            Mission m = mission();
            // The edge state is cleared only when it belongs to this domain's bearer.
            if (m != null && m.warp != null && bearer.equals(m.warp.bearer)) {
                m.warp = null;
                // The exits come back.
                for (class_2338 e : m.exits) {
                    world.method_43128(null, e.method_10263() + 0.5, e.method_10264() + 1, e.method_10260() + 0.5,
                            Curses.S_FINGER_EXIT_APPEAR, class_3419.field_15251, 2f, 1.1f);
                }
                sendEdges(m);
            }
            // With every door unpaired, watch() passes no one through this domain.
            Arrays.fill(pair, -1);
            for (var p : world.method_18456()) {
                sendTo(p, b -> {
                    b.writeByte(NET_DOORS_END);
                    b.method_10797(bearer);
                });
            }
        }

        void sendEdges(Mission m) {
            // Nothing to send for a world without a server.
            if (world.method_8503() == null) {
                return;
            }
            for (var p : Missions.online(world.method_8503(), m)) {
                MissionNet.edges(p, m);
            }
        }

        void sendDoors() {
            // The time is stamped before the early return, so the 60-tick cadence holds even when
            // nothing is sent. The starting value, half of Integer.MIN_VALUE, lets the first check
            // pass without overflow.
            sentDoorsAt = age;
            Mission m = mission();
            if (m == null || world.method_8503() == null) {
                return;
            }
            List<Door> shown = new ArrayList<>();
            for (Door d : doors) {
                if (pair[d.id] >= 0) {
                    shown.add(d);
                }
            }
            // Sent to every player inside the mission plot.
            for (var p : world.method_18766(pl -> m.plot.contains(pl.method_19538()))) {
                sendTo(p, b -> {
                    b.writeByte(NET_DOORS);
                    b.method_10797(bearer);
                    b.method_10804(serial);
                    b.method_10804(InnateWarp.cfg().rippleTicks);
                    b.method_10804(shown.size());
                    for (Door d : shown) {
                        pos(b, d.center);
                        // True when the door runs along X.
                        b.writeBoolean(d.tangent.field_1352 != 0); // which axis runs
                        b.writeFloat((float) d.half);
                        b.method_10804(pair[d.id]);
                        b.method_10804(d.id);
                    }
                });
            }
        }
    }

    /**
     * A test domain over an already-built graph, not bound to a live mission.
     */
    public static MissionDomain testDomain(class_3218 w, UUID bearer, List<Door> doors, Walkable.Graph graph,
                                           class_2338 entry, class_2338 goal, List<class_2338> candidates) {
        MissionDomain d = new MissionDomain(w, bearer, doors, graph, entry, goal, candidates, w.method_8409());
        // Test domains start with a full countdown, so their first rewire waits rewireEvery ticks.
        d.cd = cfg().rewireEvery;
        DOMAINS.add(d);
        return d;
    }

    /**
     * Open the domain of this bearer, or return its open one, and hide the
     * mission's exits.
     */
    public static MissionDomain spread(Mission m, class_3218 w, class_1309 bearer) {
        for (MissionDomain d : DOMAINS) {
            if (d.bearer.equals(bearer.method_5667()) && !d.closed) {
                return d; // one open domain per bearer
            }
        }
        MissionDomain d = new MissionDomain(m, w, bearer);
        DOMAINS.add(d);
        // Only a newly opened domain hides the exits.
        d.hideEdges();
        return d;
    }

    /* ============================ the tick ================================== */

    static void tick(MinecraftServer server) {
        // Iterate a copy: ends/closes below remove from the live lists.
        for (Field f : new ArrayList<>(FIELDS)) {
            // Fields whose world belongs to another server are dropped without an end packet.
            if (f.world.method_8503() != server) {
                FIELDS.remove(f);
                continue;
            }
            tickField(f);
        }
        for (MissionDomain d : new ArrayList<>(DOMAINS)) {
            if (d.world.method_8503() != server || d.closed) {
                DOMAINS.remove(d);
                continue;
            }
            // Real domains close when the mission is gone or the bearer has left
            // the world; a bearer that is present but dead is skipped.
            if (d.test
                    || (d.mission() != null && d.world.method_14190(d.bearer) instanceof class_1309 bearer
                    && bearer.method_5805())) {
                d.watch();
            } else if (d.mission() == null || d.world.method_14190(d.bearer) == null) {
                d.close();
            }
        }
    }
}
