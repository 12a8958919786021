// Stand-in for Minecraft's ClientPlayPacketListener (net.minecraft.network.listener.ClientPlayPacketListener), for the build and the start example: the client side that play packets are sent to.
package net.minecraft;

public interface class_2602 {
}
