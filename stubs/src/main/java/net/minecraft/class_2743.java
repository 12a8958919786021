// Stand-in for Minecraft's EntityVelocityUpdateS2CPacket (net.minecraft.network.packet.s2c.play.EntityVelocityUpdateS2CPacket), for the build and the start example: an entity's new velocity.
package net.minecraft;

public record class_2743(int id, class_243 velocity) implements class_2596<class_2602> {
    public class_2743(class_1297 entity) { this(entity.method_5628(), entity.method_18798()); }
}
