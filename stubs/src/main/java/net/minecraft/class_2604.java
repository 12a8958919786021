// Stand-in for Minecraft's EntitySpawnS2CPacket (net.minecraft.network.packet.s2c.play.EntitySpawnS2CPacket), for the build and the start example: tells the client an entity appeared.
package net.minecraft;

import java.util.UUID;

public record class_2604(int id, UUID uuid, class_1299<?> type, class_243 pos, float pitch, float yaw, int entityData, class_243 velocity)
        implements class_2596<class_2602> {
    public class_2604(class_1297 entity) { this(entity, 0); }

    public class_2604(class_1297 entity, int entityData) {
        this(entity.method_5628(), entity.method_5667(), entity.method_5864(), entity.method_19538(), entity.method_36455(),
                entity.method_36454(), entityData, entity.method_18798());
    }
}
