// Stand-in for Fabric API's FakePlayer (net.fabricmc.fabric.api.entity.FakePlayer): a server player with no client, one per world, for acting where a player is required.
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class FakePlayer extends class_3222 {
    private static final GameProfile DEFAULT_PROFILE = new GameProfile(
            UUID.nameUUIDFromBytes("FakePlayer".getBytes(StandardCharsets.UTF_8)), "[Minecraft]");
    private static final Map<class_3218, FakePlayer> BY_WORLD = new WeakHashMap<>();

    protected FakePlayer(class_3218 world, GameProfile profile) {
        super(world.method_8503(), world, profile);
    }

    /** The world's fake player with the default profile, made on first use. */
    public static FakePlayer get(class_3218 world) {
        synchronized (BY_WORLD) {
            return BY_WORLD.computeIfAbsent(world, w -> new FakePlayer(w, DEFAULT_PROFILE));
        }
    }
}
