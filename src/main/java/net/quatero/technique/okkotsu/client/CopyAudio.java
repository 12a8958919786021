package net.quatero.technique.okkotsu.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.technique.okkotsu.CopySounds;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/**
 * Plays this module's sounds at world points, delayed by the distance to the camera entity.
 */
@Environment(EnvType.CLIENT)
final class CopyAudio {
    private CopyAudio() { }

    static final class_3414 LOVE_IMPACT = CopySounds.LOVE_IMPACT;
    static final class_3414 IMPACT = CopySounds.IMPACT;
    static int played; // number of sounds played

    /** a sound at a point, delayed by distance / 17 (capped at 40); near sounds (delay < 1) play at once, the rest are queued in CopyFx.LIVE. */
    static void at(class_243 pos, class_3414 event, float volume, float pitch) {
        class_310 mc = class_310.method_1551();
        // Without a world or camera entity the sound is dropped, not queued.
        if (mc.field_1687 == null || mc.method_1560() == null) return;
        // The delay is in CopyFx.now() units. A sound 34 blocks away waits 2, and anything past
        // 680 blocks waits the cap of 40.
        double delay = Math.min(40.0, mc.method_1560().method_19538().method_1022(pos) / 17.0);
        Runnable play = () -> {
            // The world is checked again when the sound fires, since it may have been unloaded
            // while the sound was queued.
            if (mc.field_1687 != null) mc.field_1687.method_8486(pos.field_1352, pos.field_1351, pos.field_1350, event, class_3419.field_15248, volume, pitch, false);
            CopyAudio.played++;
        };
        if (delay < 1.0) play.run();
        else CopyFx.LIVE.add(new CopyFx.Delayed(CopyFx.now() + delay, play));
    }

}
