package net.quatero.technique.kenjaku.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.kenjaku.VesselEntity;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side state for the Kenjaku technique: vessel hops, render anchors, falling threads,
 * pulses, hits, crushes and debris chunks.
 *
 * <p>Everything is cleared on disconnect and whenever there is no client world.
 */
@Environment(EnvType.CLIENT)
public final class KenjakuClientState {
    /**
     * Static holder only; never instantiated.
     */
    private KenjakuClientState() {}

    // ================================================================ vessel hops

    /** hop target id -> the vessel hopping into it, this tick. */
    static final Map<Integer, VesselEntity> HOP_OF = new HashMap<>();

    /** vessel id -> {@code field_6012} on the first tick that vessel named a hop target. */
    static final Map<Integer, Integer> HOP_START = new HashMap<>();

    // ================================================================ anchors
    /**
     * Per-entity cut point and up vector, stamped with the frame it was last written.
     */
    @Environment(EnvType.CLIENT)
    static final class Anchor {
        class_243 cut = class_243.field_1353;
        class_243 up = new class_243(0, 1, 0);
        long frame;
    }
    static final Map<Integer, Anchor> ANCHORS = new HashMap<>();

    /** The client frame counter, used to expire stale anchors. */
    static long frame;

    // ================================================================ threads

    @Environment(EnvType.CLIENT)
    static final class Thread {
        class_243 pos, vel;
        float yaw, pitch, spin;
        double born;
        boolean rest;
    }
    static final List<Thread> THREADS = new ArrayList<>();

    // ================================================================ pulses, hits & crushes

    /** Pulled entity ids; pruned once no vessel hops into them. */
    static final Map<Integer, Integer> PULLED = new HashMap<>();
    /** entity id -> {startTime, height} of a rise. */
    static final Map<Integer, double[]> RISE = new HashMap<>();

    @Environment(EnvType.CLIENT) record Pulse(int tree, double start) {}
    @Environment(EnvType.CLIENT) record Hit(int entity, double start, int weight) {}
    @Environment(EnvType.CLIENT) record Crush(int entity, class_243 at, double start) {}

    static final List<Pulse> PULSES = new ArrayList<>();
    static final List<Hit> HITS = new ArrayList<>();
    static final List<Crush> CRUSHES = new ArrayList<>();

    static final Map<Integer, Integer> WEIGHT = new HashMap<>();
    static final Map<Integer, Double> WEIGHT_AT = new HashMap<>();

    // ================================================================ chunks
    // Debris chunks fall, bounce and settle on the floor; dust chunks drift and slow down.
    // A chunk born in the future waits until its birth time before moving.

    @Environment(EnvType.CLIENT)
    static final class Chunk {
        class_243 pos, vel;
        float size, yaw, pitch, spinY, spinX;
        int rgb;
        double born;
        boolean dust, rest;
        double life;   // ticks to live
    }
    static final List<Chunk> CHUNKS = new ArrayList<>();

    static double now() { return ClientState.now(); }

    // ================================================================ tick

    static void tick(class_310 mc) {
        // Rebuilt from scratch every tick. If two vessels target the same id, the one iterated
        // last wins.
        HOP_OF.clear();
        if (mc.field_1687 == null) { clear(); return; }

        for (var e : mc.field_1687.method_18112()) {
            if (!(e instanceof VesselEntity v)) continue;
            int h = v.hopBy();
            if (h >= 0) {
                HOP_OF.put(h, v);
                // putIfAbsent keeps the age from the first hop tick. The entry is removed once the
                // vessel stops hopping, so the next hop starts from zero.
                HOP_START.putIfAbsent(v.method_5628(), v.field_6012);
            } else HOP_START.remove(v.method_5628());
        }
        // Drops start ticks of vessels that are no longer loaded.
        HOP_START.keySet().removeIf(id -> !(mc.field_1687.method_8469(id) instanceof VesselEntity));
        PULLED.keySet().removeIf(id -> !HOP_OF.containsKey(id));

        double now = now();
        // Lifetimes in now() units: pulses 40, hits 30, crushes 60, rises 40.
        PULSES.removeIf(p -> now - p.start > 40);
        HITS.removeIf(h -> now - h.start > 30);
        CRUSHES.removeIf(h -> now - h.start > 60);
        RISE.values().removeIf(r -> now - r[0] > 40);
        // drop anchors that have not been written for 200 frames
        ANCHORS.values().removeIf(a -> frame - a.frame > 200);

        // Threads fall under gravity and drag until they land on the floor below
        for (int i = THREADS.size() - 1; i >= 0; i--) {
            Thread th = THREADS.get(i);
            if (now - th.born > 120) { THREADS.remove(i); continue; }
            if (th.rest) continue;
            // Gravity is added before drag. From rest, the velocity becomes (0 - 0.045) * 0.9 =
            // -0.0405.
            th.vel = th.vel.method_1031(0, -0.045, 0).method_1021(0.9);
            class_243 next = th.pos.method_1019(th.vel);
            double floor = floorY(mc, next);
            // With no floor within range, floorY returns -1e9 and the thread falls until it
            // expires.
            if (next.field_1351 <= floor + 0.02) {
                next = new class_243(next.field_1352, floor + 0.02, next.field_1350);
                th.rest = true;
                th.pitch = 90.0F;   // it comes to lie down
            }
            th.pos = next;
            th.yaw += th.spin;
        }

        for (int i = CHUNKS.size() - 1; i >= 0; i--) {
            Chunk c = CHUNKS.get(i);
            // Expiry is measured from born, so a chunk born in the future still lives its full
            // span after birth.
            if (now - c.born > c.life) { CHUNKS.remove(i); continue; }
            if (now < c.born) continue;   // not born yet
            if (c.dust) {
                c.pos = c.pos.method_1019(c.vel);
                // Dust moves first, then loses 14% of its speed and gains a slight upward drift.
                c.vel = c.vel.method_1021(0.86).method_1031(0, 0.004, 0);
                continue;
            }
            if (c.rest) continue;         // on the floor now
            c.vel = c.vel.method_1031(0, -0.06, 0).method_1021(0.96);
            class_243 next = c.pos.method_1019(c.vel);
            double floor = floorY(mc, next);
            // size acts as a half-height, so the chunk's bottom is at pos.y - size.
            if (next.field_1351 - c.size <= floor) {
                next = new class_243(next.field_1352, floor + c.size, next.field_1350);
                // Rest is decided on the speed before the bounce. For example, vy -0.3 bounces to
                // +0.09, and horizontal speed is halved.
                if (Math.abs(c.vel.field_1351) < 0.12) c.rest = true;
                c.vel = new class_243(c.vel.field_1352 * 0.5, -c.vel.field_1351 * 0.3, c.vel.field_1350 * 0.5);
            }
            c.pos = next;
            c.yaw += c.spinY;
            c.pitch += c.spinX;
            if (c.rest) { c.spinY = 0; c.spinX = 0; }
        }
    }

    /** Top of the first collision shape at or up to 4 blocks below {@code p}, or {@code -1e9} if there is none. */
    static double floorY(class_310 mc, class_243 p) {
        var pos = new class_2338.class_2339();
        int x = (int) Math.floor(p.field_1352), z = (int) Math.floor(p.field_1350);
        int top = (int) Math.floor(p.field_1351);
        // Checks five blocks: the block containing p and the four below it.
        for (int y = top; y >= top - 4; y--) {
            pos.method_10103(x, y, z);
            class_2680 state = mc.field_1687.method_8320(pos);
            if (!state.method_26220(mc.field_1687, pos).method_1110())
                return y + state.method_26220(mc.field_1687, pos).method_1105(class_2350.class_2351.field_11052);
        }
        return -1e9;
    }

    // ================================================================ helpers

    static void clear() {
        // Also called every tick while there is no world.
        HOP_OF.clear(); HOP_START.clear();
        ANCHORS.clear();
        THREADS.clear(); PULLED.clear(); RISE.clear();
        PULSES.clear(); HITS.clear(); CRUSHES.clear();
        WEIGHT.clear(); WEIGHT_AT.clear();
        CHUNKS.clear();
    }

    /** Ticks (plus {@code td}) since the vessel hopping into {@code kenjakuId} started, or {@code -1} if there is none. */
    static double hopElapsed(int kenjakuId, float td) {
        VesselEntity v = HOP_OF.get(kenjakuId);
        if (v == null) return -1;
        // -1 also when the vessel's start tick is missing. This can only happen before tick() has
        // recorded it.
        Integer t0 = HOP_START.get(v.method_5628());
        return t0 == null ? -1 : (v.field_6012 - t0) + td;
    }

    /** Ticks (plus {@code td}) since {@code v} started hopping; {@code -1} if it is not hopping, {@code 0} if the start is unknown. */
    static double vesselElapsed(VesselEntity v, float td) {
        if (v.hopBy() < 0) return -1;
        Integer t0 = HOP_START.get(v.method_5628());
        return t0 == null ? 0 : (v.field_6012 - t0) + td;
    }

    /**
     * Reading does not refresh the frame stamp; only anchorFor keeps an anchor alive.
     */
    static @Nullable Anchor anchor(int id) { return ANCHORS.get(id); }

    /** The anchor for {@code id}, created on first use and stamped with the current frame. */
    static Anchor anchorFor(int id) {
        Anchor a = ANCHORS.computeIfAbsent(id, k -> new Anchor());
        a.frame = frame;
        return a;
    }
}
