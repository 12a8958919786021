// Stand-in for Minecraft's VehicleMoveS2CPacket (net.minecraft.network.packet.s2c.play.VehicleMoveS2CPacket), for the build and the start example: where the ridden entity is.
package net.minecraft;

public record class_2692(class_243 pos, float yaw, float pitch) implements class_2596<class_2602> {
    public class_2692(class_1297 entity) { this(entity.method_19538(), entity.method_36454(), entity.method_36455()); }
}
