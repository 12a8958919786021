package net.quatero.survival.curse.tech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.boss.BossCards;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.Curses;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Gaze freeze: holds a target in place for a number of ticks. A frozen player gets maximum
 *  slowness (-100% movement speed) and cannot interact (use item/block/entity, attack entity/block
 *  are cancelled). Death or the end of the timer releases it; afterwards a protection window
 *  blocks a new freeze on the same entity. */
public final class GazeFreeze {
    private GazeFreeze() { }

    /**
     * Kind codes. The freeze packets carry them as a byte, and RELAY also raises the freeze
     * sound's pitch from 1.0 to 1.25.
     */
    public static final int GAZE = 0, RELAY = 1, ALLY = 2;

    /**
     * Fixed UUID so the modifier can be found and removed by id, including on a later join when
     * the table no longer has an entry.
     */
    private static final UUID MOD_FREEZE =
            UUID.fromString("7c41e2a9-5d0b-4f3e-a8c6-2b9d1e4f6a73");

    /**
     * total is the starting length and left counts down by one on each tick the entity is found.
     * missing counts consecutive ticks it was not found.
     */
    public static final class Entry {
        public final int total;
        public int left;
        public final int kind;
        int missing;
        Entry(int total, int kind) { this.total = total; this.left = total; this.kind = kind; }
    }

    /**
     * Keyed by entity UUID and filled only by apply, which refuses worlds where field_9236 is set.
     */
    private static final Map<UUID, Entry> TABLE = new HashMap<>();
    /** server forbid table: entity → server tick at which the freeze may re-apply (freeze length + protection). */
    private static final Map<UUID, Long> PROTECT = new HashMap<>();

    /**
     * Counts successful applies only. Nothing here resets it.
     */
    public static int applied = 0;

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(GazeFreeze::tick);
        // Release on death so a player's slowdown is lifted and the client is told. The protection
        // deadline stays in place.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
            if (TABLE.containsKey(e.method_5667())) release(e);
        });
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> {
            // clear a leftover slowdown modifier from a freeze that is no longer tracked
            if (!frozen(h.field_14140)) setFreeze(h.field_14140, false);
        });
        // Both maps are cleared so no freeze or protection deadline carries into the next server
        // run.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { TABLE.clear(); PROTECT.clear(); });

        // frozen players cannot interact
        UseItemCallback.EVENT.register((p, w, h) ->
                !w.field_9236 && frozen(p) ? class_1271.method_22431(p.method_5998(h))
                        : class_1271.method_22430(class_1799.field_8037));
        UseBlockCallback.EVENT.register((p, w, h, r) ->
                !w.field_9236 && frozen(p) ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register((p, w, h, e, r) ->
                !w.field_9236 && frozen(p) ? class_1269.field_5814 : class_1269.field_5811);
        AttackEntityCallback.EVENT.register((p, w, h, e, r) ->
                !w.field_9236 && frozen(p) ? class_1269.field_5814 : class_1269.field_5811);
        AttackBlockCallback.EVENT.register((p, w, h, pos, d) ->
                !w.field_9236 && frozen(p) ? class_1269.field_5814 : class_1269.field_5811);
    }

    public static boolean frozen(class_1297 e) { return TABLE.containsKey(e.method_5667()); }
    @Nullable public static Entry get(class_1297 e) { return TABLE.get(e.method_5667()); }

    /** Whether a freeze can be newly placed (alive, not spectator or creative, not already frozen, not protected). */
    public static boolean canFreeze(class_1309 e) {
        // Spectators, the dead and already-frozen entities are refused, so apply never overwrites
        // a running entry.
        if (!e.method_5805() || e.method_7325() || frozen(e)) return false;
        if (e instanceof class_1657 pl && pl.method_7337()) return false;
        MinecraftServer srv = e.method_5682();
        // A missing PROTECT entry defaults to Long.MIN_VALUE, so it never blocks. Without a server
        // the protection check is skipped.
        return srv == null
                || srv.method_3780() >= PROTECT.getOrDefault(e.method_5667(), Long.MIN_VALUE);
    }

    /** Freezes t for the given ticks. Returns whether the freeze was applied. */
    public static boolean apply(class_1309 t, int ticks, int kind, int protectExtra) {
        // Zero or negative lengths are rejected before any side effect.
        if (ticks <= 0 || t.method_37908().field_9236 || !canFreeze(t)) return false;
        MinecraftServer srv = t.method_5682();
        Techniques.interrupt(t);      // a running technique is cut off
        Combat.stagger(t, ticks);     // lock the victim's hits and blocks for the full freeze
        Net.anim(t, "curse:frozen", ticks, false, ""); // frozen pose for the whole freeze
        if (t instanceof class_3222 pl) {
            setFreeze(pl, true);
            pl.method_6075();
            send(pl, ticks, kind);
            // warn the victim with a card
            BossCards.show(pl, "eye_freeze", ticks, 1, 0xFFE0B040);
        } else if (t instanceof class_1308 mob) {
            mob.method_5942().method_6340();
        }
        // Stored after the player or mob setup, and only reached when canFreeze passed.
        TABLE.put(t.method_5667(), new Entry(ticks, kind));
        int vid = t.method_5628();
        // Nearby clients get: varint entity id, varint ticks, byte kind.
        Net.around(t, CurseNet.FROZEN_FX, b -> { b.method_10804(vid); b.method_10804(ticks); b.writeByte(kind); });
        // Re-freeze deadline = now + ticks + protectExtra, added as long. Example: tick 1000, 60
        // ticks, protectExtra 40 gives 1100, so a new freeze is refused until 40 ticks after this
        // one ends. Without a server the base is 0.
        PROTECT.put(t.method_5667(),
                (long) (srv == null ? 0 : srv.method_3780()) + ticks + protectExtra);
        // freeze sound, played by the server
        t.method_37908().method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(), Curses.S_LORD_FREEZE,
                class_3419.field_15251, 1.2f, kind == RELAY ? 1.25f : 1.0f);
        applied++;
        return true;
    }

    /** Ends the freeze; a player gets the slowdown lifted and is told it is over. */
    public static void release(class_1309 t) {
        // Remove first so a second release (death, then timer) does nothing.
        Entry en = TABLE.remove(t.method_5667());
        if (en == null) return;
        if (t instanceof class_3222 pl) {
            setFreeze(pl, false);
            // left 0 tells the client the freeze is over.
            send(pl, 0, en.kind);
        }
    }

    public static void clearForTest() { TABLE.clear(); PROTECT.clear(); }

    /** Counts every freeze down and releases it at the end. An entry whose entity cannot be
     *  found for more than 40 ticks is dropped. */
    private static void tick(MinecraftServer srv) {
        if (TABLE.isEmpty()) return;
        // Iterates a copy because release removes from TABLE during the loop.
        for (Map.Entry<UUID, Entry> me : new ArrayList<>(TABLE.entrySet())) {
            Entry en = me.getValue();
            class_1309 t = find(srv, me.getKey());
            if (t == null) {
                // After 41 consecutive unfound ticks the entry is dropped without release: no
                // modifier removal and no packet. The JOIN handler strips the modifier later.
                // Unfound ticks do not count down left.
                if (++en.missing > 40) TABLE.remove(me.getKey());
                continue;
            }
            en.missing = 0;
            // Re-assert every tick.
            if (t instanceof class_1308 mob) {
                mob.method_5942().method_6340();
                // keep only downward motion so the mob can still fall
                mob.method_18800(0, Math.min(mob.method_18798().field_1351, 0), 0);
            }
            // A freeze of N ticks ends on the Nth tick the entity is found. For example, 3 ticks
            // releases on the third found tick.
            if (--en.left <= 0) release(t);
        }
    }

    @Nullable private static class_1309 find(MinecraftServer srv, UUID u) {
        // Searches every world and returns the first living-entity match.
        for (class_3218 w : srv.method_3738()) {
            class_1297 e = w.method_14190(u);
            if (e instanceof class_1309 l) return l;
        }
        return null;
    }

    /** Maximum slowness via a movement-speed attribute modifier (-100%), removed by UUID.
     *  Cancel-interact is guaranteed by the events above. */
    private static void setFreeze(class_3222 pl, boolean on) {
        class_1324 at = pl.method_5996(class_5134.field_23719);
        if (at == null) return;
        // Always removed first, so the add never meets an existing modifier with this UUID, and
        // on=false simply strips it.
        at.method_6200(MOD_FREEZE);
        if (on) at.method_26835(new class_1322(MOD_FREEZE, "quatero gaze freeze", -1.0,
                class_1322.class_1323.field_6331));
    }

    private static void send(class_3222 pl, int left, int kind) {
        // Clients that cannot receive this channel are skipped. The server-side freeze still
        // applies.
        if (!ServerPlayNetworking.canSend(pl, CurseNet.FREEZE)) return;
        class_2540 b = PacketByteBufs.create();
        // Layout: varint ticks left (0 = ended), then byte kind.
        b.method_10804(left);
        b.writeByte(kind);
        ServerPlayNetworking.send(pl, CurseNet.FREEZE, b);
    }
}
