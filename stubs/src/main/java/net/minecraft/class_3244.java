// Stand-in for Minecraft's ServerPlayNetworkHandler (net.minecraft.server.network.ServerPlayNetworkHandler), for the build and the start example: a player's connection; keeps the packets sent and hands them to a listener.
package net.minecraft;

import java.util.*;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;

public class class_3244 implements class_5629 {
    public final class_3222 field_14140; // player
    private final MinecraftServer server;
    private final List<class_2596<?>> sentPackets = new ArrayList<>();
    /** Where sent packets also go; the start example may print them. */
    public Consumer<class_2596<?>> packetListener = p -> { };

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public MinecraftServer getServer() { return server; }

    @Override public void method_14364(class_2596 packet) {
        sentPackets.add(packet);
        packetListener.accept(packet);
    }
    public List<class_2596<?>> getSentPackets() { return sentPackets; }

    public void method_14363(double x, double y, double z, float yaw, float pitch) { method_14360(x, y, z, yaw, pitch, Collections.emptySet()); }

    /** Puts the player at the position, the coordinates named in flags taken as relative to where it is. */
    public void method_14360(double x, double y, double z, float yaw, float pitch, Set<class_2709> flags) {
        class_3222 p = field_14140;
        double nx = flags.contains(class_2709.field_12400) ? p.method_23317() + x : x;
        double ny = flags.contains(class_2709.field_12398) ? p.method_23318() + y : y;
        double nz = flags.contains(class_2709.field_12403) ? p.method_23321() + z : z;
        float nyaw = flags.contains(class_2709.field_12401) ? p.method_36454() + yaw : yaw;
        float npitch = flags.contains(class_2709.field_12397) ? p.method_36455() + pitch : pitch;
        p.method_5808(nx, ny, nz, nyaw, npitch);
    }
}
