package net.quatero.technique.megumi;

import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

/**
 * Footfall clock for the creatures. While the creature's gait clip is running,
 * this controller plays it on its own accumulated clock, advanced at a rate
 * proportional to the creature's horizontal speed, so the feet move with the
 * body. Other clips advance at the normal rate; creatures without a gait use
 * the default timing.
 * <p>
 * The playhead is this controller's own accumulated tick clock, returned from
 * {@link #adjustTick}.
 */
public final class GaitClock<T extends class_1297 & GeoAnimatable>
        extends AnimationController<T> {

    private final @Nullable GaitLook.Gait gait;
    private final T owner;

    /** The accumulated clip clock (ticks), wrapped to the clip on swap. */
    private double phase;
    /** Tick seen on the last call — the per-frame dt source. */
    private double last = Double.NaN;

    private double speed;
    /**
     * MIN_VALUE marks "never sampled", so the first sample seeds speed directly instead of easing
     * up from 0.
     */
    private int speedAge = Integer.MIN_VALUE;
    private boolean moving, clamped;
    /** Last tick at which a gait clip actually advanced; not updated while parked. */
    private double lastAdvance = Double.NaN;

    public GaitClock(T animatable, String name, AnimationStateHandler<T> handler) {
        super(animatable, name, 6, handler);
        this.owner = animatable;
        // Shikigami look their gait up by model name and Mahoraga by a fixed key; anything else
        // gets a null gait and the default timing from adjustTick.
        this.gait = animatable instanceof ShikigamiEntity s
                ? GaitLook.of(s.model())
                : animatable instanceof MahoragaEntity ? GaitLook.of("mahoraga") : null;
    }

    public @Nullable GaitLook.Gait gait() { return gait; }

    /** Horizontal blocks/tick, sampled ONCE per entity tick (the position delta
     *  is constant within a tick, so resampling is just wasted math). */
    public double speed() {
        int age = owner.field_6012;
        if (age != speedAge) {
            double s = Math.hypot(owner.method_23317() - owner.field_6014, owner.method_23321() - owner.field_5969);
            // Treated as a teleport: a move over 2 blocks in one tick counts as standing still.
            if (s > 2.0) s = 0.0; // a one-tick jump, not a stride
            // Exponential smoothing: from 0.0 with a sample of 0.2 and weight 0.65, speed becomes
            // 0.13.
            speed = speedAge == Integer.MIN_VALUE
                    ? s : speed + (s - speed) * GaitLook.SPEED_SMOOTH;
            speedAge = age;
            // Hysteresis: moving switches on above 0.022 and off below 0.010; between the two it
            // keeps its previous state.
            if (!moving && speed > GaitLook.MOVE_ON) moving = true;
            else if (moving && speed < GaitLook.MOVE_OFF) moving = false;
        }
        return speed;
    }

    public boolean moving() { speed(); return moving; }

    /** The raw accumulated gait-local clip clock, in ticks. */
    public double phase() { return phase; }

    public boolean clamped() { return clamped; }

    /** Whether the currently running clip is this creature's gait loop. */
    public boolean runningGait() {
        return gait != null && getAnimationState() == State.RUNNING && currentAnimation != null &&
                currentAnimation.animation().name().endsWith("." + gait.clip());
    }

    /** Last tick at which the gait clip advanced, or {@code NaN} if it never has. */
    public double lastAdvance() { return lastAdvance; }

    @Override
    protected double adjustTick(double tick) {
        if (gait == null) return super.adjustTick(tick);
        // Advance by the real elapsed time (tick - last), not a flat +1/frame.
        double dt = Double.isNaN(last) ? 0 : Math.max(0, tick - last);
        last = tick;
        boolean run = runningGait();
        double rate = 1.0;
        clamped = false;
        if (run) {
            double raw = GaitLook.rawRate(gait, speed());
            rate = GaitLook.rate(gait, speed());
            // This reports whether the unclamped rate fell outside [RATE_MIN, RATE_MAX], not the
            // applied rate.
            clamped = raw < GaitLook.RATE_MIN || raw > GaitLook.RATE_MAX;
        }
        // Animation swap: restart the offset unless stopped, and carry the
        // phase (wrapped to the clip length) only while the gait keeps running.
        if (shouldResetTick) {
            if (getAnimationState() != State.STOPPED) tickOffset = tick;
            shouldResetTick = false;
            var outgoing = currentAnimation;
            double length = outgoing != null ? outgoing.animation().length() : 0;
            // Phase carries over only while the gait keeps running and has passed the clip length
            // (length 10, phase 23 gives 3). Otherwise, including a phase still inside the clip,
            // it restarts at 0.
            phase = run && length > 0 && phase >= length ? phase % length : 0;
            // On the swap call the phase is not advanced by this call's dt.
            return phase;
        }
        if (dt > 0) {
            phase += dt * rate;
            // lastAdvance moves only when the gait clip is running and time actually passed.
            if (run) lastAdvance = tick;
        }
        return phase;
    }
}
