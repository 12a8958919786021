package net.quatero.client;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client sound helpers: one-shot non-positional sounds and self-stopping loops.
 */
@Environment(EnvType.CLIENT)
public final class Sfx {

    private Sfx() {
    }

    /**
     * Bumping this marks every loop created before it as stopped
     * (see {@link Loop#stopped}).
     */
    public static int stopEpoch;

    /**
     * Fire-and-forget non-positional sound, played immediately with no
     * attenuation, relative to the listener.
     */
    public static void ui(net.minecraft.class_3414 sound, float volume, float pitch) {
        net.minecraft.class_310.method_1551().method_1483()
                .method_4873(new net.minecraft.class_1109(sound.method_14833(),
                        net.minecraft.class_3419.field_15248, volume, pitch, net.minecraft.class_5819.method_43047(),
                        false, 0, net.minecraft.class_1113.class_1114.field_5478, 0.0d, 0.0d, 0.0d, true));
    }

    public static void ui(net.minecraft.class_3414 sound) {
        ui(sound, 1f, 1f);
    }

    /**
     * A repeating non-positional loop. It fades out and stops once
     * {@code alive} turns false or {@link Loop#fadeOut} is called.
     */
    public static Loop loop(net.minecraft.class_3414 sound, float volume, BooleanSupplier alive) {
        // Created with no gain, so the volume stays at the base volume.
        Loop l = new Loop(sound, volume, alive, null);
        net.minecraft.class_310.method_1551().method_1483().method_4873(l);
        return l;
    }

    /**
     * As {@link #loop}, but the volume is the base volume times {@code gain},
     * re-read every tick while the loop is alive.
     */
    public static Loop loop(net.minecraft.class_3414 sound, float volume, DoubleSupplier gain, BooleanSupplier alive) {
        Loop l = new Loop(sound, volume, alive, null);
        // Gain is applied before the sound is queued, so the first played volume already includes
        // it.
        l.gain(gain);
        net.minecraft.class_310.method_1551().method_1483().method_4873(l);
        return l;
    }

    /**
     * As {@link #loop}, but POSITIONED: it follows {@code follow} and
     * attenuates with distance like any world sound. It also stops at once
     * when the followed entity is removed.
     */
    public static Loop follow(net.minecraft.class_3414 sound, float volume, net.minecraft.class_1297 follow,
            BooleanSupplier alive) {
        // Starts at the entity's position at construction; method_16896 moves it every tick after
        // that.
        Loop l = new Loop(sound, volume, alive, follow);
        net.minecraft.class_310.method_1551().method_1483().method_4873(l);
        return l;
    }

    @Environment(EnvType.CLIENT)
    public static final class Loop extends net.minecraft.class_1101 {
        private final BooleanSupplier alive;
        private final net.minecraft.class_1297 follow;
        private float fade = 1f;
        private boolean fading;
        private final float base;
        private DoubleSupplier gain;
        /**
         * Captured once; a later bump of Sfx.stopEpoch is what makes stopped() true.
         */
        private final int epoch = Sfx.stopEpoch;

        public Loop(net.minecraft.class_3414 sound, float volume, BooleanSupplier alive,
                net.minecraft.class_1297 follow) {
            super(sound, net.minecraft.class_3419.field_15248, net.minecraft.class_1113.method_43221());
            this.alive = alive;
            this.follow = follow;
            this.field_5446 = true;
            // Repeat with no gap.
            this.field_5451 = 0;
            this.field_5442 = volume;
            this.base = volume;
            // No followed entity: non-positional. Otherwise it starts at the entity's current
            // coordinates.
            if (follow == null) {
                this.field_18936 = true;
                this.field_5440 = net.minecraft.class_1113.class_1114.field_5478;
            } else {
                this.field_5439 = follow.method_23317();
                this.field_5450 = follow.method_23318();
                this.field_5449 = follow.method_23321();
                this.field_5440 = net.minecraft.class_1113.class_1114.field_5476;
            }
        }

        /** Fade this loop to silence and then stop it. */
        public void fadeOut() {
            this.fading = true;
        }

        /** True once it has stopped — self-stopped, or cut because an effect ended. */
        public boolean stopped() {
            return this.method_4793() || this.epoch != Sfx.stopEpoch;
        }

        public void gain(DoubleSupplier g) {
            this.gain = g;
            // Gain is floored at 0.001, so the volume stays at or above base × 0.001. For example,
            // base 0.5 with gain 0 gives 0.0005.
            this.field_5442 = (float) (this.base * Math.max(0.001, g.getAsDouble()));
        }

        @Override
        public void method_16896() {
            if (this.follow != null) {
                // A removed entity ends the loop at once, with no fade.
                if (this.follow.method_31481()) {
                    this.method_24876();
                    return;
                }
                this.field_5439 = this.follow.method_23317();
                this.field_5450 = this.follow.method_23318();
                this.field_5449 = this.follow.method_23321();
            }
            // alive is re-read every tick; fadeOut() latches and cannot be undone.
            boolean ending = this.fading || !this.alive.getAsBoolean();
            // Gain is not re-read while ending; otherwise it would reset the volume the fade is
            // lowering.
            if (this.gain != null && !ending) {
                this.field_5442 = (float) (this.base * Math.max(0.001, this.gain.getAsDouble()));
            }
            if (ending) {
                // fade falls 0.1 per tick, so the loop stops after about ten ticks. Meanwhile the
                // volume is scaled by 0.8 per tick, to roughly 0.11 of its start.
                this.fade -= 0.1f;
                this.field_5442 *= 0.8f;
                if (this.fade <= 0f) {
                    this.method_24876();
                }
            }
        }
    }
}
