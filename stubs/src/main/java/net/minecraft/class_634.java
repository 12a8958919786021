// Stand-in for Minecraft's ClientPlayNetworkHandler (net.minecraft.client.network.ClientPlayNetworkHandler), for the build and the start example: the client's side of the connection; holds the player list, and hands what the client sends to the server's handler of its player (in-process, as single player's connection does).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_634 {
    private final class_310 client;
    private final Map<UUID, class_640> playerListEntries = new LinkedHashMap<>();
    private MinecraftServer server;
    private UUID playerId;

    public class_634(class_310 client) {
        this.client = client;
    }

    public class_640 method_2871(UUID uuid) { return playerListEntries.get(uuid); }

    /** Connects to the server as the player with that id; null server disconnects. */
    public void connect(MinecraftServer server, UUID playerId) {
        this.server = server;
        this.playerId = playerId;
    }

    /** Sends a packet: the server's handler of the player does what it asks on the server's next tick; dropped when not connected. */
    public void send(Consumer<class_3244> packet) {
        MinecraftServer s = server;
        UUID id = playerId;
        if (s == null) return;
        s.execute(() -> {
            class_3222 player = s.method_3760().method_14602(id);
            if (player != null) packet.accept(player.field_13987);
        });
    }

    public class_640 addPlayer(GameProfile profile) {
        return playerListEntries.computeIfAbsent(profile.getId(), id -> new class_640(profile));
    }
}
