package net.quatero.survival.curse.tech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.quatero.Net;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.LandGodRoot;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Root walls around a victim; pillars and clamped movement enforce them. */
public final class RootFence {
    private RootFence() { }

    /**
     * Wall thickness subtracted from the radius to give the circle that movement is clamped to.
     */
    public static final double INSET = 0.75;

    public static final class Cage {
        public final class_243 center;
        public final double radius;
        public int left;
        public final List<UUID> pillars = new ArrayList<>();
        @Nullable public UUID god;

        public Cage(class_243 center, double radius, int left) {
            this.center = center; this.radius = radius; this.left = left;
        }

        /** 0.75 is both the wall and the clearance margin used by movement clamp. */
        public double inner() { return Math.max(0.5, radius - INSET); }
    }

    private static final Map<UUID, Cage> SERVER = new HashMap<>();
    /**
     * Keyed by entity id because the fence packets carry the int id, not the UUID.
     */
    public static final Map<Integer, Cage> CLIENT = new ConcurrentHashMap<>();

    /**
     * Counters for open reasons 1 and 0. A gone victim (2) is not counted.
     */
    public static int closed = 0, opened = 0, timedOut = 0, clamped = 0;

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(RootFence::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> SERVER.clear());
    }

    /** Server table on the server (by UUID), client mirror on the client (by entity id). */
    @Nullable public static Cage get(class_1297 e) {
        return e.method_37908().field_9236 ? CLIENT.get(e.method_5628()) : SERVER.get(e.method_5667());
    }
    public static boolean caged(class_1297 e) { return get(e) != null; }

    /** Server side: registers the cage and tells nearby clients. */
    public static Cage close(class_1309 victim, class_243 center, double radius, int ticks,
                             @Nullable class_1297 god) {
        // A second close on the same victim replaces the old cage without opening it, so its
        // pillars are not withered.
        Cage c = new Cage(center, radius, ticks);
        if (god != null) c.god = god.method_5667();
        SERVER.put(victim.method_5667(), c);
        closed++;
        int id = victim.method_5628();
        Net.around(victim, CurseNet.LAND, b -> {
            // Layout: byte LAND_FENCE, varint id, center x, y, z as doubles, radius as float, varint ticks.
            b.writeByte(CurseNet.LAND_FENCE); // fence closed
            b.method_10804(id);
            b.writeDouble(center.field_1352); b.writeDouble(center.field_1351); b.writeDouble(center.field_1350);
            b.writeFloat((float) radius);
            b.method_10804(ticks);
        });
        return c;
    }

    /** why: 0 expired, 1 pillar broken, 2 victim gone. Every path reaches this one teardown. */
    public static void open(MinecraftServer srv, UUID victim, int why) {
        // Remove first so a repeated call for the same victim returns at once.
        Cage c = SERVER.remove(victim);
        if (c == null) return;
        if (why == 1) opened++; else if (why == 0) timedOut++;
        for (class_3218 w : srv.method_3738()) {
            class_1297 e = w.method_14190(victim);
            if (e != null) {
                int id = e.method_5628();
                // Open packet: byte LAND_FENCE_OPEN, varint id. It is sent from each world where the victim is
                // found.
                Net.around(e, CurseNet.LAND, b -> { b.writeByte(CurseNet.LAND_FENCE_OPEN); b.method_10804(id); });
            }
            // living pillars wither with the fence
            for (UUID pu : c.pillars) {
                // Pillars are looked up in every world, and only living ones get withered(why).
                if (w.method_14190(pu) instanceof LandGodRoot lr && lr.method_5805()) lr.withered(why);
            }
        }
    }

    /** A broken pillar opens every fence it belongs to. */
    public static void pillarBroken(class_1297 pillar) {
        MinecraftServer srv = pillar.method_5682();
        if (srv == null) return;
        // Iterates a copy because open removes entries.
        for (Map.Entry<UUID, Cage> me : new ArrayList<>(SERVER.entrySet())) {
            if (me.getValue().pillars.contains(pillar.method_5667())) open(srv, me.getKey(), 1);
        }
    }

    public static void clearForTest() { SERVER.clear(); CLIENT.clear(); }

    private static void tick(MinecraftServer srv) {
        if (SERVER.isEmpty()) return;
        for (Map.Entry<UUID, Cage> me : new ArrayList<>(SERVER.entrySet())) {
            Cage c = me.getValue();
            class_1297 v = null;
            for (class_3218 w : srv.method_3738()) {
                v = w.method_14190(me.getKey()); if (v != null) break;
            }
            // A vanished or dead victim opens the fence.
            if (v == null || !v.method_5805()) { open(srv, me.getKey(), 2); continue; }
            // A cage of N ticks opens on the Nth tick.
            if (--c.left <= 0) { open(srv, me.getKey(), 0); continue; }
        }
    }

    /**
     * Movement clamp: keep the victim inside the cage. Only takes effect on a caged entity;
     * a move that would leave the inner circle ends on its edge instead.
     */
    public static class_243 clamp(class_1297 e, class_243 mv) {
        if (SERVER.isEmpty() && CLIENT.isEmpty()) return mv; // zero cost outside of a cage
        Cage c = get(e);
        if (c == null) return mv;
        double inn = c.inner();
        // Only horizontal distance is tested. Vertical movement is never clamped.
        double nx = e.method_23317() + mv.field_1352 - c.center.field_1352, nz = e.method_23321() + mv.field_1350 - c.center.field_1350;
        if (nx * nx + nz * nz <= inn * inn) return mv;        // still inside
        double ox = e.method_23317() - c.center.field_1352, oz = e.method_23321() - c.center.field_1350;
        // Moves that do not increase the distance from the center are allowed, so the victim can
        // get back inside.
        if (ox * ox + oz * oz > inn * inn && nx * nx + nz * nz <= ox * ox + oz * oz) {
            // Already beyond the wall and not moving further out: let it move back in.
            return mv;
        }
        // Here the distance exceeds inn, which is at least 0.5, so the division is never by zero.
        // Example: center (0,0), inn 2.25, entity at x 2 moving +1 aims at 3. k = 0.75 puts it at
        // 2.25, so the returned x move is 0.25.
        double k = inn / Math.sqrt(nx * nx + nz * nz); // scale the target back onto the inner circle
        clamped++;
        return new class_243(c.center.field_1352 + nx * k - e.method_23317(), mv.field_1351, c.center.field_1350 + nz * k - e.method_23321());
    }
}
