// Stand-in for Minecraft's Tameable (net.minecraft.entity.Tameable), for the build and the start example: an entity with an owner, found among the world's players.
package net.minecraft;

import java.util.UUID;

public interface class_6025 extends class_8046 {
    UUID method_6139();

    /** The world, as the view the owner is looked up in. */
    class_1924 method_48926();

    default class_1309 method_35057() {
        UUID id = method_6139();
        return id == null ? null : method_48926().method_18470(id);
    }

    @Override default class_1297 method_24921() { return method_35057(); }
}
