// Stand-in for Fabric API's PlayerLookup (net.fabricmc.fabric.api.networking.v1.PlayerLookup): which server players see an entity or stand near a point.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import java.util.Collection;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    /** The players that track entity: every other player in its (server) world, as the stand-in world keeps all of it loaded. */
    public static Collection<class_3222> tracking(class_1297 entity) {
        return ((class_3218) entity.method_37908()).method_18766(p -> p != entity);
    }

    /** The players of world within radius of pos. */
    public static Collection<class_3222> around(class_3218 world, class_243 pos, double radius) {
        return world.method_18766(p -> p.method_5707(pos) <= radius * radius);
    }
}
