package net.quatero.jujutsu;

import net.minecraft.class_2709;
import net.minecraft.class_3222;

/** Moves a server player to a position while keeping their view. */
public final class PlayerMove {
    private PlayerMove() {}

    /** Set by the quatero.lookBreak system property: sends zero angles instead
     *  of the player's current ones. */
    static final boolean BREAK = Boolean.getBoolean("quatero.lookBreak");

    public static void keepLook(class_3222 p, double x, double y, double z) {
        // The current yaw and pitch are passed back so the view does not change; BREAK sends 0 for
        // both instead.
        p.field_13987.method_14360(x, y, z,
                BREAK ? 0f : p.method_36454(), BREAK ? 0f : p.method_36455(),
                class_2709.field_40711);
    }
}
