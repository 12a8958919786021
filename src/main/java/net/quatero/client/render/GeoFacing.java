package net.quatero.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Facing helpers for GeckoLib-rendered models.
 */
@Environment(EnvType.CLIENT)
public final class GeoFacing {
    private GeoFacing() {}

    /** Turns the stack 180 degrees so the model's +Z side faces front. */
    public static void plusZFront(class_4587 ms) {
        // Applying it twice restores the original orientation, so do not call it in both a parent
        // and a child transform.
        ms.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
    }

}
