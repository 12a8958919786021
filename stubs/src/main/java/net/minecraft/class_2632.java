// Stand-in for Minecraft's DifficultyS2CPacket (net.minecraft.network.packet.s2c.play.DifficultyS2CPacket), for the build and the start example: tells the client the difficulty.
package net.minecraft;

public record class_2632(class_1267 difficulty, boolean difficultyLocked) implements class_2596<class_2602> {
}
