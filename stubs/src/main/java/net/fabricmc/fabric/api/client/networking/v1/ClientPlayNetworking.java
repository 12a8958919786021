// Stand-in for Fabric API's ClientPlayNetworking (net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking): client channel receivers, and the one client attached to this process's server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();
    private static final PacketSender SENDER = ClientPlayNetworking::send;

    // The attached client, set by the client host; null when none is attached. The player is
    // matched by UUID and looked up again on send, so a respawned player entity still counts.
    private static volatile class_310 client;
    private static volatile class_634 handler;
    private static volatile class_3222 player;
    // What was sent to each other connected player while the client plays one, in order: that
    // player's own client would have had it, so it reaches the client when it moves over (replay).
    private static final Map<UUID, List<Map.Entry<class_2960, class_2540>>> AWAY = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** False, and nothing changes, when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    /** Hands a copy of buf to the server receiver of channelName, from the attached client's player; dropped when no client is attached. */
    public static void send(class_2960 channelName, class_2540 buf) {
        class_3222 p = player;
        if (p == null) return;
        class_3222 now = p.method_5682() == null ? null : p.method_5682().method_3760().method_14602(p.method_5667());
        ServerPlayNetworking.receive(now != null ? now : p, channelName, PacketByteBufs.copy(buf));
    }

    public static PacketSender getSender() {
        return SENDER;
    }

    /** For the client host: attaches client, its network handler and the server player it plays. */
    public static void attach(class_310 client, class_634 handler, class_3222 player) {
        ClientPlayNetworking.client = client;
        ClientPlayNetworking.handler = handler;
        ClientPlayNetworking.player = player;
    }

    /** For the client host: what was sent to the attached player while the client played another reaches it now. */
    public static void replay() {
        List<Map.Entry<class_2960, class_2540>> sent = AWAY.remove(player.method_5667());
        if (sent != null) for (Map.Entry<class_2960, class_2540> m : sent) RECEIVERS.get(m.getKey()).receive(client, handler, m.getValue(), SENDER);
    }

    /** For the client host: a player left; what was kept for its client goes. */
    public static void forget(class_3222 left) {
        AWAY.remove(left.method_5667());
    }

    /** For the client host: no client is attached any more. */
    public static void detach() {
        AWAY.clear();
        client = null;
        handler = null;
        player = null;
    }

    /** True, while a client is attached, for any player (each has its client) when a receiver exists for channelName. */
    public static boolean canReceive(class_3222 to, class_2960 channelName) {
        return player != null && to != null && RECEIVERS.containsKey(channelName);
    }

    /** Runs the client receiver of channelName when to is the attached client's player, else keeps it for to's client. */
    public static void deliver(class_3222 to, class_2960 channelName, class_2540 buf) {
        PlayChannelHandler h = RECEIVERS.get(channelName);
        if (h != null && isAttached(to)) h.receive(client, handler, buf, SENDER);
        else if (h != null && canReceive(to, channelName)) AWAY.computeIfAbsent(to.method_5667(), u -> new ArrayList<>()).add(Map.entry(channelName, buf));
    }

    private static boolean isAttached(class_3222 to) {
        class_3222 p = player;
        return p != null && to != null && p.method_5667().equals(to.method_5667());
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
