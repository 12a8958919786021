package net.quatero.technique.megumi;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Gait data and shared numbers for the creatures that use {@link GaitClock}.
 */
public final class GaitLook {
    private GaitLook() {}

    /** A creature's walk loop: the clip name plus seconds-per-cycle and
     *  blocks-per-cycle. */
    public record Gait(String model, String clip, float seconds, float stride) {
        /**
         * At 20 ticks per second, divine_dog's 0.5 s cycle is 10 ticks.
         */
        public double ticks() { return seconds * 20.0; }
        /**
         * divine_dog: 10 ticks / 1.3 blocks is about 7.69 clip ticks per block.
         */
        public double ticksPerBlock() { return ticks() / stride; }
    }

    /**
     * This is a HashMap, so all() has no fixed order, and registering a model twice keeps only the
     * later gait.
     */
    private static final Map<String, Gait> BY_MODEL = new HashMap<>();
    static {
        gait("divine_dog", "run", 0.5f, 1.3f);
        gait("totality",   "run", 0.6f, 2.3f);
        gait("toad",       "hop", 0.5f, 1.0f);
        gait("max_elephant", "walk", 1.2f, 1.2f);
        gait("rabbit",     "hop", 0.4f, 1.4f);
        gait("mahoraga",   "walk", 1.2f, 2.4f);
    }

    private static void gait(String model, String clip, float seconds, float stride) {
        BY_MODEL.put(model, new Gait(model, clip, seconds, stride));
    }

    /** @return the gait for a creature model, or {@code null} if it has none. */
    public static @Nullable Gait of(String model) { return BY_MODEL.get(model); }

    /** Every gait creature. */
    public static Iterable<Gait> all() { return BY_MODEL.values(); }

    // --- locomotion thresholds ---

    /** Speed hysteresis for "moving" (blocks/tick). */
    public static final double MOVE_ON = 0.022;
    public static final double MOVE_OFF = 0.010;
    /** The locomotion swap's crossfade, in ticks. */
    public static final int BLEND = 6;
    /** Clip rate clamp. */
    public static final double RATE_MIN = 0.12;
    public static final double RATE_MAX = 3.2;
    /** Speed smoothing weight. */
    public static final double SPEED_SMOOTH = 0.65;

    public static final double TAIL_SHARE = -0.35;

    // --- creature follow laws ---

    /** Follow lag (yaw ease time constant) per model. */
    public static double bodyLag(String model) {
        return switch (model) {
            case "max_elephant" -> 4.0;
            case "mahoraga" -> 3.4;
            case "totality", "toad" -> 2.8;
            case "serpent" -> 3.0;
            default -> 2.2;
        };
    }

    /** Wraps an angle into [-180,180). */
    public static double wrap(double a) {
        // Java's % keeps the sign. -190 stays -190 and then becomes 170; 540 becomes 180 and then
        // -180.
        a %= 360.0;
        if (a >= 180.0) a -= 360.0;
        if (a < -180.0) a += 360.0;
        return a;
    }

    // --- the look law ---

    /** Maximum lag behind the target, in degrees. */
    public static final double MAX_LAG = 75.0;
    public static final double MAX_HEAD = 70.0;
    public static final double NECK_SHARE = 0.4;

    /** Exponential chase ({@code dt / lag} weighting, lag capped at {@link #MAX_LAG}). */
    public static double follow(double cur, double target, double dt, double lag) {
        // dt 1 with lag 2.2 gives a weight of about 0.365. Lag is floored at 0.01 so it never
        // divides by zero, and a negative dt moves nothing.
        double a = 1.0 - Math.exp(-Math.max(0, dt) / Math.max(0.01, lag));
        double next = cur + wrap(target - cur) * a;
        double rem = wrap(target - next);
        // The angle still left to cover is capped, so the result is never more than MAX_LAG
        // degrees from the target, whatever dt is.
        if (Math.abs(rem) > MAX_LAG) next = target - Math.signum(rem) * MAX_LAG;
        return next;
    }

    public static double rawRate(Gait g, double hs) {
        // Clip ticks per game tick. divine_dog at 0.13 blocks/tick gives 0.13 * 10 / 1.3 = 1.0,
        // the clip's normal rate. The stride must be nonzero.
        return hs * g.ticks() / g.stride();
    }

    public static double rate(Gait g, double hs) {
        return Math.max(RATE_MIN, Math.min(RATE_MAX, rawRate(g, hs)));
    }
}
