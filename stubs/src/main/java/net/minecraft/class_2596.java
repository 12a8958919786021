// Stand-in for Minecraft's Packet (net.minecraft.network.packet.Packet), for the build and the start example: data sent to a connection's listener.
package net.minecraft;

public interface class_2596<T> {
}
