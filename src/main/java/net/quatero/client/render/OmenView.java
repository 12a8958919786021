package net.quatero.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.jujutsu.Omens;
import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/** Omen render gate: only the local player's omens draw their custom body unless {@link Omens#broken} is set. */
@Environment(EnvType.CLIENT)
public final class OmenView {
    public static int skipped;

    private OmenView() {}

    /** Should this omen's custom body render? Always when broken, otherwise only for the local player; counts skips. */
    public static boolean own(int casterId) {
        if (Omens.broken) {
            return true;
        }
        class_310 mc = class_310.method_1551();
        boolean mine = mc.field_1724 != null && mc.field_1724.method_5628() == casterId;
        if (!mine) {
            // This counts every call that returns false, so the same omen adds one on each call.
            skipped++;
        }
        return mine;
    }

    public static boolean own(@Nullable class_1297 caster) {
        // A null caster returns false without being counted as skipped.
        return caster != null && own(caster.method_5628());
    }

    /** Whether the target cue is drawn. */
    public static boolean targetCue() {
        return Omens.broken;
    }
}
