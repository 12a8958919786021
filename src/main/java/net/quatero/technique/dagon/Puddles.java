/*
 * Keeps a shared list of tidal puddles, each tied to a world, an owner and an expiry tick, and
 * applies their effects on the server. `add` snaps a new puddle to the ground, merges it into a
 * nearby puddle of the same owner when one exists, and broadcasts it to nearby clients. `tick`
 * must run each server tick: it drops expired puddles, puts out fires on others standing in them,
 * and adds or removes a movement modifier as entities enter or leave. `waterAt` and `onOwn` let
 * other code query the same list.
 */
package net.quatero.technique.dagon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/** Server-side registry of tidal puddles that slow others standing in them. */
final class Puddles {

    private Puddles() {}

    /**
     * One puddle: dimension key, ground-snapped center, radius, expiry tick from the server tick
     * counter, owning entity's UUID, and a kind byte that is passed on to clients.
     */
    record P(class_5321<class_1937> world, class_243 c, float r, long until, UUID owner, int kind) {}

    /**
     * Oldest first; when full, `add` evicts from the front.
     */
    static final List<P> LIST = new ArrayList<>();
    /**
     * Entities currently carrying the puddle modifier, so it is added once and removed when they
     * step out.
     */
    private static final Set<UUID> SLOWED = new HashSet<>();
    /**
     * Fixed modifier id, so it can be checked for and removed by id alone.
     */
    private static final UUID MOD = UUID.fromString("b8e2c4a6-1d3f-4a5b-9c7e-6f2a8d1b3e57");
    private static final int MAX = 96;
    /**
     * Counts new puddles only; a merge into an existing one does not count.
     */
    public static int made;
    public static int slowedNow;

    static TideConfig cfg() { return DagonModule.CONFIG; }

    /** First open block resting on solid ground, scanning down up to five blocks from a point. */
    static double ground(class_1937 w, class_243 at) {
        // Starts half a block above the point and checks that block and the four below it.
        // Example: y=64.2 gives the block at 64, then checks 64 down to 60. It returns the first
        // block Y whose own collision shape is empty but whose lower neighbour's is not. If none
        // matches, it keeps the raw Y.
        class_2338 b = class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350);
        for (int i = 0; i < 5; i++) {
            class_2338 p = b.method_10087(i);
            if (!w.method_8320(p.method_10074()).method_26220(w, p.method_10074()).method_1110()
                && w.method_8320(p).method_26220(w, p).method_1110()) return p.method_10264();
        }
        return at.field_1351;
    }

    static void add(class_3218 w, class_243 at, float r, int ticks, UUID owner, int kind) {
        class_243 c = new class_243(at.field_1352, ground(w, at), at.field_1350);
        for (int i = 0; i < LIST.size(); i++) {
            P o = LIST.get(i);
            // Merge rule: same world, same owner, and the new center lies within 0.6 of the old
            // radius. For r=4 that is 2.4 blocks (5.76 squared). The old center and kind are kept,
            // with the larger radius and the later expiry.
            if (o.world == w.method_27983() && o.owner.equals(owner)
                && o.c.method_1025(c) < o.r * 0.6 * (o.r * 0.6)) {
                LIST.set(i, new P(o.world, o.c, Math.max(o.r, r),
                    Math.max(o.until, w.method_8503().method_3780() + ticks), owner, o.kind));
                send(w, LIST.get(i), ticks);
                return;
            }
        }
        while (LIST.size() >= MAX) LIST.remove(0);
        P p = new P(w.method_27983(), c, r, w.method_8503().method_3780() + ticks, owner, kind);
        LIST.add(p);
        made++;
        send(w, p, ticks);
    }

    private static void send(class_3218 w, P p, int ticks) {
        // Sent to clients within 80 blocks of the center. The payload is written as position,
        // radius, duration in ticks, then kind byte, and the reader must take them in that order.
        TideNet.near(w, p.c, 80, TideNet.FX_PUDDLE, -1, b -> {
            TideNet.pos(b, p.c);
            b.writeFloat(p.r);
            b.method_10804(ticks);
            b.writeByte(p.kind);
        });
    }

    static boolean covers(P p, class_243 pos) {
        double dx = pos.field_1352 - p.c.field_1352, dz = pos.field_1350 - p.c.field_1350;
        // Horizontal disc of radius r plus a vertical band strictly between 1.2 below and 1.0
        // above the center. With center y=64, y=63.0 counts and y=65.0 does not.
        return dx * dx + dz * dz <= p.r * p.r
            && pos.field_1351 > p.c.field_1351 - 1.2 && pos.field_1351 < p.c.field_1351 + 1.0;
    }

    /**
     * True when any puddle owned by this entity in its current world covers its position.
     */
    static boolean onOwn(class_1309 e) {
        for (P p : LIST)
            if (p.world == e.method_37908().method_27983()
                && p.owner.equals(e.method_5667()) && covers(p, e.method_19538())) return true;
        return false;
    }

    /** Whether a block counts as water because of a puddle or a torrent. */
    static boolean waterAt(class_1937 w, class_2338 pos) {
        // A set field_9236 returns false here; an empty list goes straight to the torrent check.
        if (w.field_9236) return false;
        if (LIST.isEmpty()) return Torrent.waterAt(w, pos);
        // Uses the block's center and pads the radius by half a block. With a puddle center at
        // y=64, blocks 63, 64 and 65 pass the vertical test, and block 62 does not.
        class_243 pc = class_243.method_24953(pos);
        for (P p : LIST) {
            if (p.world != w.method_27983()) continue;
            double dx = pc.field_1352 - p.c.field_1352, dz = pc.field_1350 - p.c.field_1350;
            if (dx * dx + dz * dz <= (p.r + 0.5) * (p.r + 0.5)
                && Math.abs(pc.field_1351 - (p.c.field_1351 + 0.5)) <= 1.0) return true;
        }
        return Torrent.waterAt(w, pos);
    }

    static void tick(MinecraftServer server) {
        long now = server.method_3780();
        // Expire first so stale puddles neither slow nor extinguish anyone this tick.
        LIST.removeIf(p -> p.until <= now);

        // --- slow everyone but the owner and their crabs standing in puddles, and put out their fires
        Set<UUID> hit = new HashSet<>();
        // Keyed by UUID so an entity inside overlapping puddles is handled once.
        Map<UUID, class_1309> targets = new HashMap<>();
        for (P p : LIST) {
            class_3218 w = server.method_3847(p.world);
            if (w == null) continue;
            // Cube of half-width r and half-height 1.2 around the center; `covers` then trims it
            // to the disc and band.
            class_238 box = new class_238(p.c, p.c).method_1009(p.r, 1.2, p.r);
            for (class_1309 e : w.method_8390(class_1309.class, box,
                x -> x.method_5805() && !x.method_7325())) {
                if (e.method_5667().equals(p.owner)) continue;
                if (!covers(p, e.method_19538())) continue;
                // The owner's crabs are recognised by their owner UUID matching the puddle's
                // owner.
                if (e instanceof CrabEntity c && p.owner.equals(c.method_6139())) continue;
                hit.add(e.method_5667());
                targets.put(e.method_5667(), e);
                if (e.method_5809()) e.method_5646();
            }
        }
        for (var en : targets.entrySet()) {
            // Already slowed from an earlier tick, so it is skipped. The id check on the attribute
            // also guards against stacking.
            if (SLOWED.contains(en.getKey())) continue;
            var attr = en.getValue().method_5996(class_5134.field_23719);
            if (attr != null && attr.method_6199(MOD) == null) attr.method_26835(
                new class_1322(MOD, "quatero tide puddle", cfg().puddleSlow - 1.0F,
                    class_1322.class_1323.field_6331));
            // Recorded even when the entity has no such attribute, so it is not retried every
            // tick.
            SLOWED.add(en.getKey());
        }
        // Anyone tracked but not inside a puddle this tick loses the modifier. The id is dropped
        // from the set even when the entity cannot be found.
        for (Iterator<UUID> it = SLOWED.iterator(); it.hasNext();) {
            UUID id = it.next();
            if (hit.contains(id)) continue;
            it.remove();
            class_1309 e = find(server, id);
            if (e == null) continue;
            var attr = e.method_5996(class_5134.field_23719);
            if (attr != null) attr.method_6200(MOD);
        }
        slowedNow = SLOWED.size();
    }

    /**
     * Searches each loaded world for the UUID and returns the first living entity found, or null.
     */
    static class_1309 find(MinecraftServer s, UUID id) {
        for (class_3218 w : s.method_3738()) {
            var e = w.method_14190(id);
            if (e instanceof class_1309 l) return l;
        }
        return null;
    }

    /**
     * Resets the state only; modifiers already on entities stay.
     */
    static void clear() { LIST.clear(); SLOWED.clear(); }

    /**
     * Strips the modifier from each tracked entity still found before wiping the state.
     */
    static void clear(MinecraftServer server) {
        for (UUID id : SLOWED) {
            class_1309 e = find(server, id);
            if (e == null) continue;
            var attr = e.method_5996(class_5134.field_23719);
            if (attr != null) attr.method_6200(MOD);
        }
        clear();
    }
}
