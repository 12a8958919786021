/*
 * Holds per-tick grip offsets that SerpentEntity reads to carry a victim through the rise, lift
 * and sink animations, and a clamped lookup into them.
 */
package net.quatero.technique.megumi;

public final class SerpentGrip {
    private SerpentGrip() {}

    // Grip offsets per animation tick, {x, y, z} in the serpent's local frame.
    public static final float[][] RISE = {
        {0.000F,-0.598F,0.699F},{0.000F,0.888F,0.715F},{0.000F,1.386F,0.712F},{0.000F,1.807F,0.730F},
        {0.000F,2.053F,0.729F},{0.000F,2.380F,0.790F},{0.000F,2.683F,0.847F},{0.000F,2.940F,0.895F},
        {0.000F,3.137F,0.931F},{0.000F,3.260F,0.953F},{0.000F,3.301F,0.961F},
    };

    /**
     * LIFT starts on RISE's last row and SINK starts on LIFT's last row, so the victim does not
     * jump between stages.
     */
    public static final float[][] LIFT = {
        {0.000F,3.301F,0.961F},{0.000F,4.102F,1.132F},{0.000F,4.627F,1.244F},{0.000F,4.945F,1.312F},
        {0.000F,5.112F,1.347F},{0.000F,5.170F,1.359F},{0.000F,5.154F,1.356F},{0.000F,5.101F,1.345F},
        {0.000F,5.043F,1.332F},{0.000F,5.015F,1.327F},{-0.062F,5.020F,1.317F},{-0.157F,5.018F,1.314F},
        {-0.117F,5.026F,1.305F},{0.092F,5.030F,1.303F},{0.175F,5.017F,1.322F},{0.036F,5.031F,1.310F},
        {-0.103F,5.020F,1.331F},{-0.047F,5.024F,1.331F},{0.096F,5.021F,1.339F},{0.126F,5.017F,1.349F},
        {0.061F,5.020F,1.353F},{-0.004F,5.016F,1.364F},{-0.008F,5.015F,1.368F},{-0.012F,5.017F,1.362F},
        {-0.022F,5.021F,1.349F},{-0.035F,5.026F,1.331F},{-0.049F,5.030F,1.313F},{-0.058F,5.033F,1.301F},
        {-0.062F,5.034F,1.296F},{-0.055F,5.032F,1.299F},{-0.037F,5.028F,1.307F},{-0.013F,5.020F,1.319F},
        {0.012F,5.010F,1.334F},{0.033F,4.999F,1.348F},{0.047F,4.991F,1.359F},{0.051F,4.988F,1.362F},
        {0.047F,4.991F,1.359F},{0.035F,4.998F,1.349F},{0.019F,5.007F,1.338F},{0.005F,5.013F,1.330F},
        {0.000F,5.015F,1.327F},
    };

    /**
     * The curve ends below the feet (y -3.424), but the serpent lets go first: the last row a
     * victim follows is row 3, sink tick 5 minus LAG.
     */
    public static final float[][] SINK = {
        {0.000F,5.015F,1.327F},{0.000F,4.860F,1.530F},{0.000F,4.224F,2.013F},{0.000F,3.421F,2.238F},
        {0.000F,3.139F,2.248F},{0.000F,3.283F,2.269F},{0.000F,3.571F,2.310F},{0.000F,3.792F,2.340F},
        {0.000F,3.730F,2.332F},{0.000F,3.174F,2.253F},{0.000F,1.911F,2.049F},{0.000F,-0.248F,1.616F},
        {0.000F,-3.424F,0.798F},
    };

    /**
     * Clamps t into the curve, so negative ticks read row 0 and ticks past the end, such as a long
     * configured hold, repeat the last row. The row array itself is returned, so callers must not
     * change it.
     */
    public static float[] at(float[][] c, int t) {
        return c[Math.max(0, Math.min(c.length - 1, t))];
    }
}
