// Stand-in for Minecraft's ClientPlayNetworkHandler (net.minecraft.client.network.ClientPlayNetworkHandler), for the build and the start example: the client's side of the connection; holds the player list.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class class_634 {
    private final class_310 client;
    private final Map<UUID, class_640> playerListEntries = new LinkedHashMap<>();

    public class_634(class_310 client) {
        this.client = client;
    }

    public class_640 method_2871(UUID uuid) { return playerListEntries.get(uuid); }

    public class_640 addPlayer(GameProfile profile) {
        return playerListEntries.computeIfAbsent(profile.getId(), id -> new class_640(profile));
    }
}
