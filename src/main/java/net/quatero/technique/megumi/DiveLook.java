package net.quatero.technique.megumi;

/**
 * Timings, radii and easing curves for the shadow dive visuals.
 */
public final class DiveLook {

  private DiveLook() {}

  // --- dive timings, in ticks ------------------------------------------------

  /** Length of the sink. */
  public static final int SINK = 6;
  /** Phases of the way out. */
  public static final int OUT_RISE = 5, OUT_SLIDE0 = 5, OUT_SLIDE1 = 11, OUT_GONE = 14;
  /** Total life of the way-out effect. */
  public static final int OUT_LIFE = 18;
  /** Length of the ink fade on the way out. */
  public static final int INK_OUT = 6;

  // --- radii -------------------------------------------------------------------

  public static final float SINK_R = 1.05f;
  public static final float DIVE_R = 0.72f;
  public static final float OUT_R = 1.15f;

  /** Ink strengths. */
  public static final float INK_FULL = 0.55f, INK_DIVE = 0.42f;

  /** Strength of the colour grade. */
  public static final float GRADE = 0.22f;

  /** Colour of the grade. */
  public static final int GRADE_RGB = 0x1B2050;

  /** Spacing of the dive trail, in blocks. */
  public static final double TRAIL_STEP = 0.85;

  static double clamp01(double u) {
    // Every easing curve clamps its input, so it holds its end value before the start and after
    // the end of its phase.
    return u < 0 ? 0 : u > 1 ? 1 : u;
  }

  public static double easeOutCubic(double u) {
    u = clamp01(u);
    return 1 - Math.pow(1 - u, 3);
  }

  public static double easeInCubic(double u) {
    u = clamp01(u);
    return u * u * u;
  }

  public static double easeInOutSine(double u) {
    // Maps 0, 0.5 and 1 to 0, 0.5 and 1.
    return -(Math.cos(Math.PI * clamp01(u)) - 1) / 2;
  }

  public static double easeOutBack(double u) {
    u = clamp01(u);
    double c = 1.70158;
    // Starts at 0, overshoots to about 1.1 near u = 0.58, then settles at exactly 1 at u = 1.
    return 1 + (c + 1) * Math.pow(u - 1, 3) + c * Math.pow(u - 1, 2);
  }

  /** Full depth of the dive for a body of the given height. */
  public static double reach(double waterHeight) {
    return waterHeight + 0.18;
  }

  /** Depth during the sink; starts a tick in and reaches full depth at {@link #SINK}. */
  public static double sinkDepth(double t, double water) {
    // Stays at 0 until t = 1, then reaches full depth at t = SINK. At t = 3.5 it is 1/8 of reach.
    return easeInCubic((t - 1) / (SINK - 1)) * reach(water);
  }

  /** Height of the dark coat rising over the body during the sink. */
  public static double sinkCoat(double t, double water) {
    // Rises from 0.05 to full reach by t = 3, ahead of the depth.
    return 0.05 + easeOutCubic(t / 3) * (reach(water) - 0.05);
  }

  /** Scale of the pool during the sink. */
  public static double sinkPoolScale(double t) {
    // The pool pops past full size, then settles at 1 by t = 4.
    return easeOutBack(t / 4);
  }

  /** Depth on the way out. */
  public static double outDepth(double t, double water) {
    // The body is back at the surface by t = OUT_SLIDE0 (5).
    return (1 - easeOutCubic(t / OUT_SLIDE0)) * reach(water);
  }

  /** Height of the coat on the way out: held, then slid down, then gone. */
  public static double outCoat(double t, double water) {
    if (t < OUT_SLIDE0) return reach(water);
    if (t < OUT_SLIDE1) return 0.12 + (1 - easeInOutSine((t - OUT_SLIDE0) / (OUT_SLIDE1 - OUT_SLIDE0))) * (reach(water) - 0.12);
    // Falls from 0.12 at OUT_SLIDE1 and ends at -0.02 from OUT_GONE on, leaving the coat just
    // below zero.
    return 0.12 * (1 - clamp01((t - OUT_SLIDE1) / (OUT_GONE - OUT_SLIDE1))) - 0.02;
  }

  /** Scale of the pool on the way out. */
  public static double outPoolScale(double t) {
    // Grows over the first 2 ticks, then shrinks from t = 10 to zero at t = 18, which matches
    // OUT_LIFE.
    return easeOutBack(t / 2) * (1 - easeInOutSine((t - 10) / 8));
  }

  /** Scale of the collar on the way out: grows quickly, then shrinks away. */
  public static double outCollar(double t) {
    // Full from t = 2 to t = 5, then gone by t = 9.
    return easeOutCubic(t / 2) * (1 - easeOutCubic((t - 5) / 4));
  }

  // --- dive ink ----------------------------------------------------------------

  /** Ink building up during the sink. */
  public static float inkSink(double t) {
    // Goes from 0.06 at t = 0 up to INK_FULL at t = 6.
    return (float) (0.06 + easeOutCubic(t / 6) * (INK_FULL - 0.06));
  }

  /** Ink at the bottom of the screen while under. */
  public static float inkBottom(double sinkT) {
    // Holds at 1 until sinkT = 3, then eases down to 0.3 at sinkT = 15.
    return (float) (1 - 0.7 * easeInOutSine((sinkT - 3) / 12));
  }

  /** Ink while under: eases from full to dive strength, with a slow pulse. */
  public static float inkDive(double sinkT) {
    // Moves from INK_FULL at SINK to INK_DIVE twelve ticks later. The ±0.02 pulse repeats about
    // every 39 ticks.
    return (float) (INK_FULL + (INK_DIVE - INK_FULL) * easeInOutSine((sinkT - SINK) / 12) + 0.02 * Math.sin(sinkT * 0.16));
  }

  /** Ink fading out from the given strength on the way out. */
  public static float inkOut(double t, float from) {
    // The weights 0.15 and 0.85 sum to 1, so the ink reaches 0 at t = INK_OUT. At t = 3 about 24%
    // of from is left.
    return (float) (from * (1 - easeInCubic(t / INK_OUT) * 0.15 - easeOutCubic(t / INK_OUT) * 0.85));
  }

  // --- per-quality accents -------------------------------------------------

  public static float inkRim(int quality) {
    // Any quality other than 1 or 2 gets the lowest value.
    return quality == 2 ? 1.0f : quality == 1 ? 0.8f : 0.6f;
  }

  /** Volume scale for muffled sounds at the given strength. */
  public static float muffle(float p) {
    // Example: p = 0 keeps full volume, and p = 1 leaves 0.18.
    return 1 - 0.82f * p;
  }

  public static int sinkDrops(int q) {
    return q == 2 ? 18 : q == 1 ? 10 : 5;
  }

  public static int outDrops(int q) {
    return q == 2 ? 40 : q == 1 ? 24 : 10;
  }

  public static int selfDrops(int q) {
    return q == 2 ? 16 : q == 1 ? 10 : 5;
  }

  public static int pullTendrils(int q) {
    return q == 2 ? 4 : q == 1 ? 3 : 0;
  }
}
