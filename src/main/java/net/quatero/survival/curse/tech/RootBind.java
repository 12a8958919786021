/*
 * Keeps a server-side table of rooted living entities keyed by UUID, each with a tick countdown,
 * an optional root entity and the card to show. apply adds the entry, puts a full slowdown
 * modifier on a player and notifies its client, or stops a mob's navigation. The end-of-tick pass
 * holds mobs still and releases a bind when the target gets i-frames, its root is missing or dead,
 * or the countdown runs out. release removes the entry, counts the reason, restores the player and
 * lets a LandGodRoot wither. init must run once so the tick, death, join and stop hooks are
 * registered.
 */
package net.quatero.survival.curse.tech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.combat.Combat;
import net.quatero.survival.boss.BossCards;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.LandGodRoot;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Shared root containment for player and non-player targets. */
public final class RootBind {
    private RootBind() { }

    /**
     * Fixed UUID lets setRooted remove exactly this modifier before adding it, so repeated binds
     * never stack. It differs from the gaze-freeze UUID, so lifting one never lifts the other.
     */
    private static final UUID MOD_ROOT =
            UUID.fromString("1b7f0c3e-9a24-4e6d-b1f5-7a0d2c9e4b58");

    public static final class Entry {
        public final int total;
        public int left;
        @Nullable public final UUID root;
        final String card;
        final int argb;
        /**
         * Consecutive ticks the target was not found in any world; reset to 0 whenever it is
         * found.
         */
        int missing;
        Entry(int total, @Nullable UUID root, String card, int argb) {
            this.total = total; this.left = total; this.root = root; this.card = card; this.argb = argb;
        }
    }
    /**
     * A second apply on an already bound entity replaces its entry and restarts the countdown.
     */
    private static final Map<UUID, Entry> TABLE = new HashMap<>();

    public static int applied = 0;
    /**
     * Release tallies by reason, incremented only in release.
     */
    public static int dodged = 0, broken = 0, expired = 0;

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(RootBind::tick);
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
            // Death releases with reason 0, so it is counted as expired.
            if (TABLE.containsKey(e.method_5667())) release(e, 0);
        });
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> {
            // Strips a root modifier still on a joining player who is no longer in the table.
            if (!bound(h.field_14140)) setRooted(h.field_14140, false);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> TABLE.clear());
    }

    public static boolean bound(class_1297 e) { return TABLE.containsKey(e.method_5667()); }
    @Nullable public static Entry get(class_1297 e) { return TABLE.get(e.method_5667()); }

    public static boolean apply(class_1309 t, int ticks, @Nullable class_1297 root) {
        // Default card and colour for a land root.
        return apply(t, ticks, root, "land_root", 0xFF8A9A4A);
    }

    /** card and argb choose the card shown to a bound player; the mechanics are shared. */
    public static boolean apply(class_1309 t, int ticks, @Nullable class_1297 root,
                                String card, int argb) {
        // There is no protection window and no already-bound check here, so binding a bound target
        // simply overwrites it.
        if (ticks <= 0 || t.method_37908().field_9236 || !t.method_5805() || t.method_7325()
                || (t instanceof class_1657 p && p.method_7337())) return false;
        Combat.State st = Combat.peek(t);
        // A target already in i-frames dodges before the bind starts; tick applies the same test
        // afterwards and releases with reason 1.
        if (st != null && st.iframes > 0) return false;

        // With a null root, only the timer, i-frames or death end the bind.
        TABLE.put(t.method_5667(), new Entry(ticks, root == null ? null : root.method_5667(), card, argb));
        if (t instanceof class_3222 pl) {
            setRooted(pl, true);
            send(pl, ticks);
            BossCards.show(pl, card, ticks, 6, argb);
        } else if (t instanceof class_1308 mob) {
            mob.method_5942().method_6340();
        }
        applied++;
        return true;
    }

    /** 0 expired, 1 dodged, 2 root broken. */
    public static void release(class_1309 t, int reason) {
        Entry en = TABLE.remove(t.method_5667());
        if (en == null) return;
        // Any reason other than 1 or 2 counts as expired.
        if (reason == 1) dodged++; else if (reason == 2) broken++; else expired++;
        if (t instanceof class_3222 pl) {
            setRooted(pl, false);
            send(pl, 0);
            BossCards.show(pl, en.card, 0, 6, en.argb);
        }
        // The root is looked up only in the target's world and is told the same reason.
        if (en.root != null && t.method_37908() instanceof class_3218 w
                && w.method_14190(en.root) instanceof LandGodRoot lr) lr.withered(reason);
    }

    /** A broken root releases every target it binds. */
    public static void rootBroken(class_1297 root) {
        if (!(root.method_37908() instanceof class_3218 w)) return;
        // Iterates a copy because release removes entries from TABLE; only targets in the root's
        // world are found and released.
        for (Map.Entry<UUID, Entry> me : new ArrayList<>(TABLE.entrySet())) {
            if (root.method_5667().equals(me.getValue().root)
                    && w.method_14190(me.getKey()) instanceof class_1309 t) release(t, 2);
        }
    }

    public static void clearForTest() { TABLE.clear(); }

    /** i-frames break the bind; a missing or dead root breaks it too. */
    private static void tick(MinecraftServer srv) {
        if (TABLE.isEmpty()) return;
        for (Map.Entry<UUID, Entry> me : new ArrayList<>(TABLE.entrySet())) {
            Entry en = me.getValue();
            class_1309 t = find(srv, me.getKey());
            if (t == null) {
                // drop the entry once the entity has been unfound for more than 40 ticks
                if (++en.missing > 40) TABLE.remove(me.getKey());
                continue;
            }
            en.missing = 0;
            Combat.State st = Combat.peek(t);
            // i-frames gained while bound release the target as dodged.
            if (st != null && st.iframes > 0) { release(t, 1); continue; }
            // a dead or missing root breaks the bind
            if (en.root != null
                    && (!(t.method_37908() instanceof class_3218 w)
                        || !(w.method_14190(en.root) instanceof LandGodRoot lr) || !lr.method_5805())) {
                // A root in a different world from the target also counts as missing, so the bind
                // breaks.
                release(t, 2);
                continue;
            }
            if (t instanceof class_1308 mob) {
                // hold the mob in place; only downward motion is kept
                mob.method_5942().method_6340();
                mob.method_18800(0, Math.min(mob.method_18798().field_1351, 0), 0);
                mob.method_6100(false);
            }
            // Example: with ticks 60, left reaches 0 on the 60th pass after apply and the target
            // is released as expired.
            if (--en.left <= 0) release(t, 0);
        }
    }

    /**
     * Searches every world, so a target that changes world stays tracked; returns null if the
     * entity is not living or not loaded.
     */
    @Nullable private static class_1309 find(MinecraftServer srv, UUID u) {
        for (class_3218 w : srv.method_3738()) {
            class_1297 e = w.method_14190(u);
            if (e instanceof class_1309 l) return l;
        }
        return null;
    }

    /** Root in place: maximum slowness through the same persistent attribute route as gaze freeze. */
    private static void setRooted(class_3222 pl, boolean on) {
        class_1324 at = pl.method_5996(class_5134.field_23719);
        if (at == null) return;
        // Removing first means on=true replaces any earlier modifier and on=false only strips it.
        at.method_6200(MOD_ROOT);
        if (on) at.method_26835(new class_1322(MOD_ROOT, "quatero kodama root", -1.0,
                class_1322.class_1323.field_6331));
    }

    private static void send(class_3222 pl, int left) {
        // left is sent as a varint; 0 tells the client the bind is over.
        TatariMark.sendSelf(pl, CurseNet.ROOTED, b -> b.method_10804(left));
    }
}
