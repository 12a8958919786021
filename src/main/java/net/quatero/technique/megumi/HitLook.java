package net.quatero.technique.megumi;

/**
 * Hit-effect policy: a quality tier scales effect densities, and per-style
 * tables and curves give the timings and sizes used by the renderers.
 */
public final class HitLook {
    private HitLook() {}

    /** Density multipliers for the three quality tiers. */
    private static final float[] TIER = { 0.30f, 0.60f, 1.00f };
    /**
     * Out-of-range quality is clamped into 0..2, so it uses the lowest or highest tier.
     */
    public static int tier(int quality) { return Math.max(0, Math.min(2, quality)); }
    /** Scales a full-strength value to the quality tier (at least 1 if positive). */
    public static int scaled(int strong, int quality) {
        if (strong <= 0) return 0;
        // Blood for style 0 at tier 0 is round(8 * 0.30) = 2. A strength of 1 rounds to 0 there
        // and is raised back to 1.
        return Math.max(1, Math.round(strong * TIER[tier(quality)]));
    }

    public static int stopTicks(int style) {
        return switch (style) { case 0 -> 2; case 1 -> 3; case 5 -> 4; case 6 -> 3; default -> 0; };
    }

    public static float contactTicks(int style) {
        return switch (style) { case 0 -> 4.0f; case 1 -> 3.5f; case 5 -> 2.0f; case 6 -> 3.2f; default -> 0.0f; };
    }
    /** Trail lifetime (ticks). */
    public static int streakTicks(int style) {
        return switch (style) { case 0 -> 2; case 1 -> 3; case 5 -> 4; case 6 -> 4; default -> 0; };
    }
    /** Star sprite size. */
    public static float starSize(int style) {
        return switch (style) { case 0 -> 0.9f; case 1 -> 1.15f; case 5 -> 1.7f; case 6 -> 1.4f; default -> 0.8f; };
    }
    public static int blood(int style, int quality) {
        int strong = switch (style) { case 0 -> 8; case 1 -> 12; case 6 -> 10; default -> 0; };
        return scaled(strong, quality);
    }
    public static int dust(int style, int quality) {
        return scaled(style == 5 || style == 6 ? 12 : 0, quality);
    }
    /** Shake amplitude. */
    public static float shake(int style) {
        return switch (style) { case 0 -> 0.14f; case 1 -> 0.22f; case 2 -> 0.20f; case 5 -> 0.35f; case 6 -> 0.35f; default -> 0.14f; };
    }
    /**
     * Every style except 3 flinches.
     */
    public static boolean flinches(int style) { return style != 3; }

    /** The flinch curve: a quick snap in over the first tick, then an ease
     *  out; 0-1 on [0, FLINCH_TICKS). */
    public static double flinch(double t) {
        // Zero outside (0, FLINCH_TICKS), including exactly at t = 0.
        if (t <= 0 || t >= FLINCH_TICKS) return 0;
        if (t < 1) {
            // Quadratic ease-out over the first tick: t = 0.5 gives 0.75, and it reaches 1 at t =
            // 1.
            double u = t; return 1.0 - (1.0 - u) * (1.0 - u);                  // snap in
        }
        // Smoothstep down over the remaining 3 ticks, starting from 1 so the curve is continuous:
        // t = 2.5 gives u = 0.5 and a value of 0.5.
        double u = (t - 1.0) / (FLINCH_TICKS - 1);
        return 1.0 - u * u * (3.0 - 2.0 * u);                            // ease out
    }

    public static final int FLINCH_TICKS = 4;
    public static final float FLINCH_PUSH = 0.4f;
    public static final float FLINCH_TILT = 14.0f;

    public static final int WOUND_TICKS = 160;
    public static final int CLAW_MARK_TICKS = 160;
    public static final int DRAG_TICKS = 120;
    public static final int SCORCH_TICKS = 200;

    public static final int NUE_CHARGE = 10;
    public static final int BOLT_RESHAPE_FRAMES = 3;
    /** Bolt lifetime in ticks. */
    public static final int BOLT_TICKS = 8;
    public static final float BOLT_CORE = 0.08f;
    public static final float BOLT_GLOW = 0.35f;
    public static final int VIOLET = 0xA06BFF;
    public static final float BOLT_FLASH = 0.15f;
    public static final int WING_AFTERGLOW = 20;
    public static final int OUTLINE_BLINKS = 2;
    public static final int OUTLINE_ON = 2;
    public static final int OUTLINE_OFF = 2;

    /**
     * These look up per-tier tables on the clamped tier, allocating a new array on every call.
     */
    public static int chargeArcs(int quality) { return new int[] {2, 4, 8}[tier(quality)]; }
    public static int boltForks(int quality) { return new int[] {1, 3, 6}[tier(quality)]; }
    public static int subForks(int quality) { return tier(quality); }
    public static int boltSparks(int quality) { return new int[] {4, 8, 16}[tier(quality)]; }
    public static int afterSparks(int quality) { return new int[] {2, 4, 6}[tier(quality)]; }

    /** Outline blink: on for 2 ticks of every 4 during the bolt's lifetime. */
    public static boolean outlineOn(double age) {
        if (age < 0 || age >= BOLT_TICKS) return false;
        // On for ages 0-2 and 4-6, off for 2-4 and 6-8. The 4 and 2 are literals here, so changing
        // OUTLINE_ON, OUTLINE_OFF or OUTLINE_BLINKS does not change this.
        return (age % 4.0) < 2.0;
    }

}
