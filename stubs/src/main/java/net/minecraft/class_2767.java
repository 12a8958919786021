// Stand-in for Minecraft's PlaySoundS2CPacket (net.minecraft.network.packet.s2c.play.PlaySoundS2CPacket), for the build and the start example: a sound the client plays.
package net.minecraft;

public record class_2767(class_6880<class_3414> sound, class_3419 category, double x, double y, double z, float volume, float pitch, long seed)
        implements class_2596<class_2602> {
}
