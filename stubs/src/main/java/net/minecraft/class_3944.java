// Stand-in for Minecraft's OpenScreenS2CPacket (net.minecraft.network.packet.s2c.play.OpenScreenS2CPacket), for the start example: the menu the server opened for a player, by its sync id, type and title; for an extended factory also the opening data it wrote (which Fabric API's own open packet carries).
package net.minecraft;

public record class_3944(int syncId, class_3917<?> type, class_2561 name, class_2540 data) implements class_2596<class_2602> {
}
