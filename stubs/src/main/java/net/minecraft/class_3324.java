// Stand-in for Minecraft's PlayerManager (net.minecraft.server.PlayerManager), for the build and the start example: the connected players, their saved data (and advancements) read on joining and written on leaving, and broadcasts; joining, leaving and respawning fire Fabric's connection and respawn events.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerManager");
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Map<UUID, class_3222> playerMap = new HashMap<>();
    private final Map<UUID, class_2985> advancementTrackers = new HashMap<>();

    public class_3324(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** A snapshot of the connected players, in joining order. */
    public List<class_3222> method_14571() { return new ArrayList<>(players); }

    public int getCurrentPlayerCount() { return players.size(); }

    public class_3222 method_14602(UUID uuid) { return playerMap.get(uuid); }

    /** The connected player of that name, ignoring case. */
    public class_3222 getPlayer(String name) {
        for (class_3222 p : players) if (p.method_7334().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @SuppressWarnings("rawtypes")
    public void method_14581(class_2596 packet) {
        for (class_3222 p : players) p.field_13987.method_14364(packet);
    }

    /** Makes a player for the profile in the overworld, at its spawn, and connects it. */
    public class_3222 connect(GameProfile profile) {
        class_3222 player = new class_3222(server, server.method_30002(), profile);
        return onPlayerConnect(player);
    }

    /** The player joins: its saved data is read, it gets a network handler if it has none, enters its world, and Fabric's JOIN fires. */
    public class_3222 onPlayerConnect(class_3222 player) {
        class_2487 saved = method_14600(player);
        class_3218 world = saved == null || !saved.method_10545("Dimension") ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960(saved.method_10558("Dimension"))));
        if (world != null) player.setWorld(world);
        if (player.field_13987 == null) new class_3244(server, player);
        // The client starts where the server put the player: the join's position packet.
        player.field_13987.method_14363(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
        players.add(player);
        playerMap.put(player.method_5667(), player);
        player.method_51469().onPlayerConnected(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, ServerPlayNetworking.getSender(player), server);
        return player;
    }

    /** The player leaves: Fabric's DISCONNECT fires, its open menu closes (what its cursor holds goes back), its data is saved, then it is taken out of the list and its world. */
    public void remove(class_3222 player) {
        if (!players.contains(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        player.closeHandledScreen();
        method_14577(player);
        players.remove(player);
        playerMap.remove(player.method_5667());
        advancementTrackers.remove(player.method_5667());
        player.method_5650(class_1297.class_5529.field_27001);
        // Its world unloads it at once (removePlayer), as the game's does, not on its next tick.
        player.method_51469().purgeEntities();
    }

    // ---- saved player data: <world>/playerdata/<uuid>.dat, the player's NBT (attachments, position, dimension, inventory)

    private File dataFile(class_3222 player) {
        return server.method_27050(class_5218.field_24182).resolve(player.method_5845() + ".dat").toFile();
    }

    /** Reads the player's saved data into it (loadPlayerData); null when it has none. */
    public class_2487 method_14600(class_3222 player) {
        File file = dataFile(player);
        if (!file.isFile()) return null;
        try {
            class_2487 nbt = class_2507.method_30613(file);
            player.method_5651(nbt);
            return nbt;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to load player data for {}", player.method_5477().getString(), e);
            return null;
        }
    }

    /** Writes the player's data (savePlayerData). */
    protected void method_14577(class_3222 player) {
        File file = dataFile(player);
        try {
            Files.createDirectories(file.toPath().getParent());
            class_2507.method_30614(player.method_5647(new class_2487()), file);
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.method_5477().getString(), e);
        }
        class_2985 advancements = advancementTrackers.get(player.method_5667());
        if (advancements != null) advancements.save();
    }

    /**
     * The player's advancement tracker (getAdvancementTracker): one per player id, kept while it is connected (so a
     * respawned entity keeps it), read from <world>/advancements/<uuid>.json when first asked for.
     */
    public class_2985 getAdvancementTracker(class_3222 player) {
        class_2985 tracker = advancementTrackers.computeIfAbsent(player.method_5667(), u -> new class_2985(
                server.method_27050(class_5218.field_24182).resolveSibling("advancements").resolve(u + ".json"), server.method_3851(), player));
        tracker.setOwner(player);
        return tracker;
    }

    /** Writes every connected player's data (saveAllPlayerData). */
    public void method_14617() {
        for (class_3222 p : players) method_14577(p);
    }

    /** Sends the message to every player (broadcast), as a chat line or, with overlay, above the hotbar. */
    public void method_43514(class_2561 message, boolean overlay) {
        for (class_3222 p : players) p.method_7353(message, overlay);
    }

    /** Every player leaves. */
    public void disconnectAllPlayers() {
        for (class_3222 p : new ArrayList<>(players)) remove(p);
    }

    /**
     * Replaces the player with a new entity at its spawn point (or the world spawn), carrying state
     * over with copyFrom (respawnPlayer); the new one keeps the old packet listener. Fabric's AFTER_RESPAWN fires.
     */
    public class_3222 method_14556(class_3222 old, boolean alive) {
        players.remove(old);
        old.method_5650(class_1297.class_5529.field_26999);
        // Unloaded at once, as the game's removePlayer does: the unload hooks see the old entity before the new one comes.
        old.method_51469().purgeEntities();
        class_3218 world = server.method_3847(old.method_26281());
        class_2338 spawn = old.method_26280();
        if (world == null || spawn == null) {
            world = server.method_30002();
            spawn = world.method_43126();
        }
        class_3222 player = new class_3222(server, world, old.method_7334());
        class_3244 handler = new class_3244(server, player);
        handler.packetListener = old.field_13987.packetListener;
        player.copyFrom(old, alive);
        player.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0.0F, 0.0F);
        world.onPlayerConnected(player);
        players.add(player);
        playerMap.put(player.method_5667(), player);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, alive);
        return player;
    }
}
