// Stand-in for Fabric API's ServerPlayNetworking (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking): server channel receivers, and sending to the client in this same process.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** False, and nothing changes, when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    /** Hands a copy of buf to the client receiver of channelName, when player is the attached client's player. */
    public static void send(class_3222 player, class_2960 channelName, class_2540 buf) {
        ClientPlayNetworking.deliver(player, channelName, PacketByteBufs.copy(buf));
    }

    /** True when player is the attached client and that client has a receiver for channelName. */
    public static boolean canSend(class_3222 player, class_2960 channelName) {
        return ClientPlayNetworking.canReceive(player, channelName);
    }

    /** Sends to player; what a join listener or receiver gets as its sender. */
    public static PacketSender getSender(class_3222 player) {
        return (channelName, buf) -> send(player, channelName, buf);
    }

    /** Runs the receiver of channelName for a buffer from player's client; a channel without one drops it. */
    public static void receive(class_3222 player, class_2960 channelName, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channelName);
        if (handler != null) handler.receive(player.method_5682(), player, player.field_13987, buf, getSender(player));
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
