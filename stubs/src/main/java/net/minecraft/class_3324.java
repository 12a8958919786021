// Stand-in for Minecraft's PlayerManager (net.minecraft.server.PlayerManager), for the build and the start example: the connected players; joining, leaving and respawning fire Fabric's connection and respawn events.
package net.minecraft;

import java.util.*;
import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Map<UUID, class_3222> playerMap = new HashMap<>();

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

    /** The player joins: it gets a network handler if it has none, enters its world, and Fabric's JOIN fires. */
    public class_3222 onPlayerConnect(class_3222 player) {
        if (player.field_13987 == null) new class_3244(server, player);
        players.add(player);
        playerMap.put(player.method_5667(), player);
        player.method_51469().onPlayerConnected(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, ServerPlayNetworking.getSender(player), server);
        return player;
    }

    /** The player leaves: Fabric's DISCONNECT fires, then it is taken out of the list and its world. */
    public void remove(class_3222 player) {
        if (!players.contains(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        players.remove(player);
        playerMap.remove(player.method_5667());
        player.method_5650(class_1297.class_5529.field_27001);
    }

    /** Every player leaves. */
    public void disconnectAllPlayers() {
        for (class_3222 p : new ArrayList<>(players)) remove(p);
    }

    /**
     * Replaces the player with a new entity at its spawn point (or the world spawn), carrying state
     * over with copyFrom; the new one keeps the old packet listener. Fabric's AFTER_RESPAWN fires.
     */
    public class_3222 respawnPlayer(class_3222 old, boolean alive) {
        players.remove(old);
        old.method_5650(class_1297.class_5529.field_26999);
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
