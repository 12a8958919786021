// Stand-in for Minecraft's PositionFlag (net.minecraft.network.packet.s2c.play.PositionFlag), for the build and the start example: which teleport coordinates are relative.
package net.minecraft;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum class_2709 {
    // x, y, z, yaw, pitch
    field_12400, field_12398, field_12403, field_12401, field_12397;

    /** Yaw and pitch. */
    public static final Set<class_2709> field_40711 = Collections.unmodifiableSet(EnumSet.of(field_12401, field_12397));
}
