package net.quatero.survival.curse;

import net.minecraft.class_243;

/**
 * A scripted jump arc toward a target point: launched straight up to an apex
 * above it, then steered horizontally each tick until it lands.
 */
final class Leap {

    static final double G = 0.08;

    final class_243 to;
    final int total;
    int t;

    private Leap(class_243 to, int total) { this.to = to; this.total = total; }

    static Leap start(CurseEntity e, class_243 to, double apexUp) {
        double apex = Math.max(e.method_23318(), to.field_1351) + Math.max(0.2, apexUp);
        // 0.16 is 2·G, so sqrt(2·G·h) is the launch speed that rises h under gravity G, and 1.06
        // adds margin. For h = 2: sqrt(0.32)·1.06 ≈ 0.60.
        double rise = Math.sqrt(0.16 * (apex - e.method_23318())) * 1.06;
        // Ticks spent climbing. At rise 0.60 this gives 0.60 / 0.08 ≈ 7.5.
        double up = rise / G;
        // Fall time from apex to target, with height floored at 0.05. A 2-block drop gives sqrt(4
        // / 0.08) ≈ 7.07, so total is ceil(14.57) = 15, never below 4.
        double down = Math.sqrt(2 * Math.max(0.05, apex - to.field_1351) / G);
        Leap l = new Leap(to, Math.max(4, (int) Math.ceil(up + down)));
        e.method_5942().method_6340();
        e.method_18800(0, rise, 0);
        l.steer(e);
        e.field_6037 = true;
        return l;
    }

    /** Steers horizontally toward the target. Call once a tick. */
    void steer(CurseEntity e) {
        // Kept at least 1 so the division below stays finite once t passes total.
        int left = Math.max(1, total - t);
        class_243 d = new class_243(to.field_1352 - e.method_23317(), 0, to.field_1350 - e.method_23321());
        class_243 now = e.method_18798();
        // Horizontal speed cap.
        double max = 1.6;
        class_243 cruise = d.method_1021(1.0 / left);
        if (cruise.method_1033() > max) cruise = cruise.method_1029().method_1021(max);
        // Slow the horizontal travel while still climbing below the target's height.
        if (e.method_23318() < to.field_1351 + 0.2 && now.field_1351 > 0) cruise = cruise.method_1021(0.3);
        e.method_18800(cruise.field_1352, now.field_1351, cruise.field_1350);
        e.field_6037 = true;
        t++;
    }

    /** Done once back on the ground after the launch, or after running too long. */
    boolean landed(CurseEntity e, int maxTicks) {
        // t ≥ 3 stops the ground contact at launch from counting as a landing. The timeout is the
        // larger of maxTicks and total + 10.
        return (t >= 3 && e.method_24828()) || t > Math.max(maxTicks, total + 10);
    }
}
