// Stand-in for Minecraft's PlayerListS2CPacket (net.minecraft.network.packet.s2c.play.PlayerListS2CPacket), for the build and the start example: a change to the tab list's entry of a player.
package net.minecraft;

import java.util.UUID;

public record class_2703(class_2703.class_5893 action, UUID player, class_2561 displayName) implements class_2596<class_2602> {
    public class_2703(class_2703.class_5893 action, class_3222 player) { this(action, player.method_5667(), player.method_14206()); }

    public enum class_5893 {
        // update display name
        field_29139;
    }
}
