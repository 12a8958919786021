package net.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Easing functions; inputs are normalised [0,1] progress. */
@Environment(EnvType.CLIENT)
public final class Easing {
    private Easing() {
    }

    public static double clamp01(double x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    /** Linear sub-progress of {@code t} over the window [{@code a},{@code b}], clamped to [0,1]. */
    public static double prog(double t, double a, double b) {
        // a must differ from b. Equal values divide by zero and give NaN, which clamp01 passes
        // through.
        return clamp01((t - a) / (b - a));
    }

    public static double outCubic(double x) {
        return 1 - Math.pow(1 - clamp01(x), 3);
    }

    public static double inCubic(double x) {
        x = clamp01(x);
        return x * x * x;
    }

    public static double outQuint(double x) {
        return 1 - Math.pow(1 - clamp01(x), 5);
    }

    public static double inOutSine(double x) {
        return -(Math.cos(Math.PI * clamp01(x)) - 1) / 2;
    }

    public static double outExpo(double x) {
        x = clamp01(x);
        // The tail is forced to 1 because 1 - 2^-10 would stop near 0.999.
        return x >= 1 ? 1 : 1 - Math.pow(2, -10 * x);
    }

    public static double outBack(double x, double s) {
        x = clamp01(x);
        // s sets the overshoot above 1. The curve still gives 0 at x=0 and exactly 1 at x=1.
        return 1 + (s + 1) * Math.pow(x - 1, 3) + s * Math.pow(x - 1, 2);
    }

    public static double outElastic(double x) {
        x = clamp01(x);
        // The endpoints are returned exactly, since the formula is slightly off at 0.
        if (x == 0 || x == 1) {
            return x;
        }
        return Math.pow(2, -10 * x) * Math.sin((x * 10 - 0.75) * (2 * Math.PI / 3)) + 1;
    }

    /** Envelope over [0,1] lifetime: eases in until {@code in}, holds at 1, eases out after {@code out}; 0 outside [0,1]. */
    public static double life(double x, double in, double out) {
        if (x < 0 || x > 1) {
            return 0;
        }
        if (x < in) {
            // Example: life(0.05, 0.1, 0.8) = outCubic(0.5) = 0.875.
            return outCubic(x / in);
        }
        if (x > out) {
            return 1 - inCubic((x - out) / (1 - out));
        }
        return 1;
    }
}
