package net.quatero.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.mission.Civilian;
import net.quatero.survival.mission.CursedObject;
import net.quatero.survival.mission.Protect;
import net.quatero.survival.mission.Terminal;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The per-player Fight Mode switch.
 *
 * The server keeps the set of players in Fight Mode; each client gets a mirror
 * of its own state and of whether combat currently requires Fight Mode. While
 * in Fight Mode a registered tool may be shown in the main hand, and item,
 * block and entity interactions are denied (mission targets and mission items
 * excepted).
 */
public final class FightMode {
    private FightMode() {}

    public static final class_2960 REQUEST = Quatero.id("fight_mode_req");
    public static final class_2960 STATE = Quatero.id("fight_mode");

    /**
     * Server-side record of who is in Fight Mode. Only set() adds to it. Disconnect and clear()
     * remove entries. The request receiver changes it through server.execute, so it is only
     * mutated on the server thread.
     */
    private static final Set<UUID> ON = new HashSet<>();
    /** Client-side mirror of the local player's state. */
    public static volatile boolean clientSelf;
    /** Client-side mirror of whether combat currently requires Fight Mode (synced on join and on change). */
    public static volatile boolean clientRequired = true;
    /** Diagnostics: techniques refused for lack of Fight Mode, refused combat, gate hints, disarms. */
    public static int refusedTechnique, refusedCombat, hints, disarms;
    /** Minimum ticks between gate hints per player. */
    public static final int HINT_TICKS = 20;

    /** Is combat currently gated behind Fight Mode? */
    public static boolean required(@Nullable class_1297 e) {
        // In a client world the synced mirror is the answer. On the server, or for a null entity,
        // the config and the fmcfg switch decide.
        if (e != null && e.method_37908().field_9236) return clientRequired;
        return Quatero.CONFIG.combatRequiresFightMode || FbBreak.on("fmcfg");
    }

    /** May this entity deal harm / use a technique right now? */
    public static boolean armed(@Nullable class_1297 e) {
        // Only players can be unarmed. Every other entity, and null, may always deal harm.
        if (!(e instanceof class_1657 p)) return true;          // non-players: always armed
        if (FbBreak.on("fmon")) return false;
        // Only when combat is gated does a player need Fight Mode to be armed.
        if (!required(p) || FbBreak.on("fmgate")) return true;
        return on(p);
    }

    /** True where ordinary vanilla player melee applies: a player who is not armed. */
    public static boolean vanillaMelee(class_1657 p) {
        return !armed(p) && !FbBreak.on("fmvanilla");
    }

    /** Record a refused technique attempt and hint the player, at most once per {@link #HINT_TICKS}. */
    public static void refuse(class_3222 p) {
        refusedTechnique++;
        // Without a server the clock reads as tick 0.
        long now = p.method_5682() == null ? 0 : p.method_5682().method_3780();
        Long last = HINT_AT.get(p.method_5667());
        // A hint goes out on the first refusal, once 20 ticks have passed, or when the clock has
        // gone backwards. Otherwise a stale entry could mute hints for good. Example: last hint at
        // 100, a refusal at 115 stays silent, one at 120 hints again. The refusal counter grows on
        // every call either way.
        if (last == null || now - last < 0 || now - last >= HINT_TICKS) {
            HINT_AT.put(p.method_5667(), now);
            hints++;
            p.method_7353(class_2561.method_43471("message.quatero.fight_required"), true);
        }
    }

    private static final Map<UUID, Long> HINT_AT = new HashMap<>();

    // ---- shown tool ----------------------------------------------------------
    /**
     * A source of the item to display in a player's main hand while in Fight
     * Mode. First non-empty result wins.
     */
    public interface ToolShow { class_1799 shown(class_1657 p); }
    /**
     * Registration order is priority: the first show to return a non-empty stack wins.
     */
    private static final List<ToolShow> SHOWS = new CopyOnWriteArrayList<>();
    public static void toolShow(ToolShow t) { SHOWS.add(t); }

    /** S2C: non-empty stack = show this; empty = restore the real hands. */
    public static final class_2960 TOOL = Quatero.id("fight_tool");
    /** Client-side: the item currently shown in the local player's main hand. */
    public static volatile class_1799 clientTool = class_1799.field_8037;

    /** Are tools shown in Fight Mode? Only when combat is gated, and not under the fmkatana switch. */
    public static boolean toolsInFight(class_1297 e) { return required(e) && !FbBreak.on("fmkatana"); }

    /** The item to render in a player's main hand right now. The server asks
     *  its registered shows; the client reads the synced tool. */
    public static class_1799 shownTool(class_1657 p) {
        // Nothing is shown unless the player is in Fight Mode and tools are enabled.
        if (!on(p) || !toolsInFight(p)) return class_1799.field_8037;
        if (p.method_37908().field_9236) {
            // A client only knows its own synced tool, so other players render with an empty hand.
            return p == clientPlayer() ? clientTool : class_1799.field_8037;
        }
        for (ToolShow t : SHOWS) {
            class_1799 s = t.shown(p);
            // A null result counts as empty and the next show is asked.
            if (s != null && !s.method_7960()) return s;
        }
        return class_1799.field_8037;
    }

    /**
     * Last key sent to each player. No entry means an empty tool was last sent, or nothing was
     * sent yet.
     */
    private static final Map<UUID, Object> SENT_TOOL = new HashMap<>();

    /** Send each player their shown tool whenever it changes; runs every server tick. */
    private static void syncTools(MinecraftServer server) {
        for (class_3222 q : server.method_3760().method_14571()) {
            class_1799 t = shownTool(q);
            // A change is detected by the item and the hash of its tag (0 when there is none).
            // Nothing else about the stack triggers a resend.
            Object key = t.method_7960() ? null
                : List.of(t.method_7909(), t.method_7969() == null ? 0 : t.method_7969().hashCode());
            // An unchanged key sends nothing. A player whose tool has always been empty never
            // receives a packet.
            if (Objects.equals(key, SENT_TOOL.get(q.method_5667()))) continue;
            if (key == null) SENT_TOOL.remove(q.method_5667()); else SENT_TOOL.put(q.method_5667(), key);
            // The packet carries a copy of the stack as it was this tick.
            class_1799 copy = t.method_7972();
            // The key is recorded even when no packet could be sent.
            if (q.field_13987 != null) Net.send(q, TOOL, b -> b.method_10793(copy));
        }
    }

    public static boolean on(class_1297 e) {
        if (!(e instanceof class_1657 p)) return false;
        // On the client only the local player can read as being in Fight Mode.
        if (p.method_37908().field_9236) return clientSelf && p == clientPlayer();
        return ON.contains(p.method_5667());
    }

    /** Resolves the local player for the client-side mirror. Default: no local player. */
    public static Supplier<class_1297> clientPlayerRef = () -> null;

    private static class_1297 clientPlayer() {
        return clientPlayerRef.get();
    }

    /** Raw-render depth; while above 0, {@link #hides} is false. */
    public static volatile int rawDepth;

    /** True when the main hand is empty, or for a player in Fight Mode. */
    public static boolean bareHanded(class_1309 e) {
        return e.method_6047().method_7960()
                || (on(e) && !FbBreak.on("fight"));
    }

    /** Is this player's avatar hidden: in Fight Mode and outside a raw render? */
    public static boolean hides(class_1657 p) {
        return rawDepth == 0 && on(p) && !FbBreak.on("fight");
    }

    /** What a visual layer should draw in this equipment slot: the shown tool
     *  in the main hand, nothing everywhere else. */
    public static class_1799 shownHand(class_1657 p, class_1304 slot) {
        return slot == class_1304.field_6173 ? shownTool(p) : class_1799.field_8037;
    }

    /** The real held item for game logic. */
    public static class_1799 realStack(class_1657 p, class_1268 hand) {
        // Read straight from the inventory, so game logic sees the real item and not the shown
        // tool. Main hand is the selected slot; any other hand is the first off-hand slot.
        return hand == class_1268.field_5808 ? p.method_31548().method_7391()
            : p.method_31548().field_7544.get(0);
    }

    /** Server: set/unset, run the enter/exit hooks, disarm on leaving while
     *  combat is gated, sync. Returns true if the state changed. */
    public static boolean set(class_3222 p, boolean want) {
        // The previous state is read before the change, so hooks fire only on a real transition.
        boolean was = ON.contains(p.method_5667());
        if (want) ON.add(p.method_5667()); else ON.remove(p.method_5667());
        // Entering Fight Mode stops any item use in progress.
        if (want && p.method_6115()) p.method_6075();
        if (want && !was) for (Consumer<class_3222> c : ENTER) c.accept(p);
        if (was && !want) for (Consumer<class_3222> c : EXIT) c.accept(p);
        // The disarm runs after the EXIT hooks, only while combat is gated and the fmcancel switch
        // is off.
        if (was && !want && required(p) && !FbBreak.on("fmcancel")) {
            disarm(p);
        }
        // Under the fmsummon switch, leaving Fight Mode discards the player's summons.
        if (was && !want && FbBreak.on("fmsummon")) {
            recallForFake(p);
        }
        // State is sent even when nothing changed, so a client whose request was refused (a
        // spectator) is corrected.
        sendState(p);
        if (Quatero.trace != null && was != want)
            Quatero.trace.accept("fightmode.set",
                new Object[]{p.method_5477().getString(), want});
        return was != want;
    }

    public static void sendState(class_3222 p) {
        // Both flags come from the server's view, including whether combat is gated.
        boolean on = ON.contains(p.method_5667()), req = required(p);
        if (p.field_13987 != null)
            Net.send(p, STATE, b -> { b.writeBoolean(on); b.writeBoolean(req); });
    }

    /** Interrupt every active technique, drop holds, disarm, then run the DISARM hooks. */
    public static void disarm(class_3222 p) {
        // Techniques are interrupted and holds dropped before Combat.disarm, and the DISARM hooks
        // run last.
        Techniques.interrupt(p);
        Techniques.dropHolds(p);
        Combat.disarm(p);
        for (Consumer<class_3222> c : DISARM) c.accept(p);
        disarms++;
    }

    // --- lifecycle hooks ----------------------------------------------------
    /** Fight Mode turned on. */
    public static final List<Consumer<class_3222>> ENTER = new CopyOnWriteArrayList<>();
    /** Fight Mode turned off. */
    public static final List<Consumer<class_3222>> EXIT = new CopyOnWriteArrayList<>();
    /** Run on every {@link #disarm}. */
    public static final List<Consumer<class_3222>> DISARM = new CopyOnWriteArrayList<>();

    /** Discard every entity in the player's world that the player summoned. */
    private static void recallForFake(class_3222 p) {
        // Only server worlds hold summons to discard.
        if (!(p.method_37908() instanceof class_3218 sw)) return;
        // Matches are collected first and discarded afterwards, so the world's entity iteration is
        // not changed while it runs.
        List<class_1297> dead = new ArrayList<>();
        for (class_1297 en : sw.method_27909()) {
            // The player never counts as its own summon.
            if (en != p && p.method_5667().equals(Techniques.summonOwner(en))) dead.add(en);
        }
        for (class_1297 en : dead) en.method_31472();
    }

    /** Drop all Fight Mode state, hint cooldowns and sent tools. */
    public static void clear() { ON.clear(); HINT_AT.clear(); SENT_TOOL.clear(); }

    /** Attack damage for a bare swing. For a player in Fight Mode the attack
     *  modifiers of the held items and the shown tool are left out; otherwise
     *  the attribute value is used as is. */
    public static float bareAttack(class_1309 e) {
        class_1324 ai = e.method_5996(class_5134.field_23721);
        // An entity without an attack attribute deals 1.
        if (ai == null) return 1f;   // no attack attribute
        if (!(e instanceof class_1657 p) || !on(e) || FbBreak.on("fight")) {
            return (float) ai.method_6194();
        }
        // Ids of attack-damage modifiers on the main hand, the off hand and the shown tool are
        // collected. Those modifiers are left out of the total.
        Set<UUID> skip = new HashSet<>();
        for (var en : realStack(p, class_1268.field_5808).method_7926(class_1304.field_6173).entries()) {
            if (en.getKey() == class_5134.field_23721) skip.add(en.getValue().method_6189());
        }
        for (var en : realStack(p, class_1268.field_5810).method_7926(class_1304.field_6171).entries()) {
            if (en.getKey() == class_5134.field_23721) skip.add(en.getValue().method_6189());
        }
        for (var en : shownTool(p).method_7926(class_1304.field_6173).entries()) {
            if (en.getKey() == class_5134.field_23721) skip.add(en.getValue().method_6189());
        }
        // With nothing to skip, the attribute's own value is used.
        if (skip.isEmpty()) return (float) ai.method_6194();
        return (float) compute(ai, class_5134.field_23721, skip);
    }

    // Attribute arithmetic excluding a set of modifier ids, computed without
    // touching the instance's state.
    private static double compute(class_1324 a,
                                  class_1320 type,
                                  Set<UUID> skip) {
        // Three passes, in this order. First, flat amounts are added to the base. Second, each
        // amount of the second kind adds amount times that base. Third, each amount of the last
        // kind multiplies the sum by (1 + amount). Then the result is clamped to the attribute's
        // range. Example: base 1 plus 3 gives 4; a 0.5 in the second pass gives 4 + 2 = 6; a 0.1
        // in the last pass gives 6.6.
        double base = a.method_6201();
        for (var m : a.method_6193(class_1322.class_1323.field_6328))
            if (!skip.contains(m.method_6189())) base += m.method_6186();
        double sum = base;
        for (var m : a.method_6193(class_1322.class_1323.field_6330))
            if (!skip.contains(m.method_6189())) sum += base * m.method_6186();
        for (var m : a.method_6193(class_1322.class_1323.field_6331))
            if (!skip.contains(m.method_6189())) sum *= 1.0 + m.method_6186();
        return type.method_6165(sum);
    }

    /** Does Fight Mode deny this player's interactions? Server side only. */
    private static boolean blocks(class_1657 p, class_1937 w) {
        // Interactions are only denied on the server; client worlds always pass.
        return !w.field_9236 && on(p) && !FbBreak.on("fight");
    }

    /**
     * Is this entity a mission target: a civilian, a cursed object, or a player
     * while a mission runs in their world? Off under the fightuse client-break
     * switch.
     */
    public static boolean missionUse(@Nullable class_1297 e) {
        // The property is read on every call. A "fightuse" entry makes every entity count as no
        // target. An unset property enables no switch.
        if (e != null && (Arrays.asList(System.getProperty("quatero.clientBreak", "").split(",")).contains("fightuse"))) e = null;
        return e instanceof Civilian || e instanceof CursedObject
            || (e instanceof class_1657 pp && Protect.inMission(pp.method_37908()));
    }

    /** Mission items (the terminal) stay usable in Fight Mode. */
    public static boolean missionItem(class_1799 stack) {
        return stack.method_7909() instanceof Terminal.TerminalItem
            && !Arrays.asList(System.getProperty("quatero.clientBreak", "").split(",")).contains("fightuse");
    }

    /** Register the toggle request, join sync, disconnect cleanup, tool sync and interaction gates. */
    public static void init() {
        // The packet is handled off the server thread, so the change is deferred to it. A
        // spectator's request always turns Fight Mode off.
        ServerPlayNetworking.registerGlobalReceiver(REQUEST, (server, player, handler, buf, sender) -> {
            boolean want = buf.readBoolean();
            server.execute(() -> set(player, want && !player.method_7325()));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // All per-player state is dropped, so a rejoining player starts out of Fight Mode with
            // no tool recorded as sent.
            ON.remove(handler.field_14140.method_5667());
            HINT_AT.remove(handler.field_14140.method_5667());
            SENT_TOOL.remove(handler.field_14140.method_5667());
        });
        ServerTickEvents.END_SERVER_TICK.register(FightMode::syncTools);
        // Joining sends the state, so the client's copy of the gate is correct before any toggle.
        ServerPlayConnectionEvents.JOIN.register(
            (h, s, server) -> sendState(h.field_14140));

        // In Fight Mode: deny item use (mission items excepted), block use,
        // entity use (mission targets excepted), block breaking when configured,
        // and entity attacks.
        UseItemCallback.EVENT.register((p, w, hand) -> blocks(p, w) && !missionItem(p.method_5998(hand))
            ? class_1271.method_22431(p.method_5998(hand)) : class_1271.method_22430(class_1799.field_8037));
        // FAIL cancels the interaction; PASS leaves it to other handlers. Block use has no mission
        // exception.
        UseBlockCallback.EVENT.register((p, w, hand, hit) -> blocks(p, w) ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register((p, w, hand, ent, hit) -> blocks(p, w) && !missionUse(ent) ? class_1269.field_5814 : class_1269.field_5811);
        // Block breaking is only denied when fightModeNoBreak is set.
        AttackBlockCallback.EVENT.register((p, w, hand, pos, dir) -> blocks(p, w) && Quatero.CONFIG.fightModeNoBreak ? class_1269.field_5814 : class_1269.field_5811);
        AttackEntityCallback.EVENT.register((p, w, hand, ent, hit) -> blocks(p, w) ? class_1269.field_5814 : class_1269.field_5811);
    }
}
