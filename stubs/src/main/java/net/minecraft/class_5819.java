// Stand-in for Minecraft's Random (net.minecraft.util.math.random.Random), for the build and the start example; backed by java.util.Random.
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43047() { return method_43049(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().getId()); }

    /**
     * Unlike Minecraft, whose seeded factory returns its own generator class, this stub wraps
     * java.util.Random; it also lacks Random's splitting and skipping methods.
     */
    static class_5819 method_43049(long seed) {
        java.util.Random r = new java.util.Random(seed);
        return new class_5819() {
            @Override public void method_43052(long s) { r.setSeed(s); }
            @Override public int method_43054() { return r.nextInt(); }
            @Override public int method_43048(int bound) { return r.nextInt(bound); }
            @Override public long method_43055() { return r.nextLong(); }
            @Override public boolean method_43056() { return r.nextBoolean(); }
            @Override public float method_43057() { return r.nextFloat(); }
            @Override public double method_43058() { return r.nextDouble(); }
            @Override public double method_43059() { return r.nextGaussian(); }
        };
    }

    void method_43052(long seed);
    int method_43054();
    int method_43048(int bound);
    long method_43055();
    boolean method_43056();
    float method_43057();
    double method_43058();
    double method_43059();

    /** Uniform in [min, max]. */
    default int method_39332(int min, int max) { return min + method_43048(max - min + 1); }
}
