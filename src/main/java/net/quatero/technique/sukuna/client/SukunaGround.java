/*
 * Finds the ground height under effect positions and shapes snapped geometry for the Sukuna effect
 * renderers. top walks down a heightmap column past air and foliage, then hands the height and a
 * GroundSnap.Field to GroundFx.y, and below retries that call from a second height when the first
 * gives NaN. ring samples such heights around a circle and splits the result into polylines
 * wherever two neighbouring samples are unusable. feet, board and gap use the GroundFx.NEAR field
 * for footprints, spun quads and hover distance. forget resets all five shared fields in one call.
 */
package net.quatero.technique.sukuna.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.GroundFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_638;

/**
 * Shared ground-snap fields and lookups used by the Sukuna effect renderers.
 */
@Environment(EnvType.CLIENT)
final class SukunaGround {

    private SukunaGround() {
    }

    /**
     * Five static GroundSnap.Field instances shared by every caller; mark reads the cell size of
     * whichever one it is given.
     */
    static final GroundSnap.Field
            GROOVE = new GroundSnap.Field(0.25, 6, 24.0, GroundSnap.Fluid.STOP, true),
            SCORCH = new GroundSnap.Field(0.25, 6, 8.0, GroundSnap.Fluid.REJECT, true),
            SHRINE = new GroundSnap.Field(0.5, 10, 36.0, GroundSnap.Fluid.STOP, true),
            AREA = new GroundSnap.Field(0.5, 10, 6.0, GroundSnap.Fluid.STOP, true),
            DET = new GroundSnap.Field(1.0, 10, 12.0, GroundSnap.Fluid.STOP, true);

    /**
     * Calls forget on each field; a new field needs its own call here to be reset with the rest.
     */
    static void forget() {
        GROOVE.forget();
        SCORCH.forget();
        SHRINE.forget();
        AREA.forget();
        DET.forget();
    }

    static double top(GroundSnap.Field f, double x, double z) {
        return top(f, x, z, Double.POSITIVE_INFINITY);
    }

    /** Finds the solid surface under air and foliage; {@code yCap} clamps it before snapping. */
    static double top(GroundSnap.Field f, double x, double z, double yCap) {
        // Every early exit returns NaN, and callers such as gap and ring treat NaN as no ground.
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return Double.NaN;
        }

        // Floored block coordinates; shifting by 4 gives the chunk coordinates whose loaded state
        // is checked.
        int bx = class_3532.method_15357(x);
        int bz = class_3532.method_15357(z);
        if (!world.method_8393(bx >> 4, bz >> 4)) {
            return Double.NaN;
        }

        // Column top from the heightmap; a value at or below the world bottom means nothing was
        // found.
        int surface = world.method_8624(class_2902.class_2903.field_13197, bx, bz);
        if (surface <= world.method_31607()) {
            return Double.NaN;
        }

        class_2338.class_2339 at = new class_2338.class_2339(bx, surface - 1, bz);
        // Steps down at most 48 blocks and never below the world bottom, skipping air and foliage;
        // if all 48 are skipped, the position where it stopped is used anyway.
        for (int steps = 0; steps < 48 && at.method_10264() > world.method_31607(); steps++) {
            class_2680 s = world.method_8320(at);
            if (s.method_26215() || GroundSnap.foliage(s)) {
                at.method_10098(class_2350.field_11033);
                continue;
            }
            break;
        }

        // Standing on the top face: with heightmap 70, grass at 69 and dirt at 68, the walk stops
        // at 68 and y is 69.
        double y = at.method_10264() + 1;
        // One block type lowers the surface to 0.81 below its block coordinate instead.
        if (world.method_8320(at).method_27852(class_2246.field_10499)) {
            y = at.method_10264() - 0.8 - 0.01;
        }
        // The cap applies before GroundFx.y, so with yCap 65 and y 69 the call starts from 65.
        if (y > yCap) {
            y = yCap;
        }
        return GroundFx.y(f, x, y, z);
    }

    /** Snaps from just above {@code top}, retrying from {@code top + r0} if that misses. */
    static double below(GroundSnap.Field f, double cx, double top, double cz, double r0) {
        // ring passes its reference height as top and its sink as r0, so a miss from one block
        // above is retried from sink blocks above, and only when sink exceeds 1.
        double yy = GroundFx.y(f, cx, top + 1.0, cz);
        if (Double.isNaN(yy) && r0 > 1.0) {
            yy = GroundFx.y(f, cx, top + r0, cz);
        }
        return yy;
    }

    static int feet(class_287 buf, class_4587 matrices, class_243 baseRel, class_243 camPos,
                    float size, float spin, double a, int rgb, String tag) {
        // Near-invisible alpha draws nothing and returns 0, as do the no-ground and too-high cases
        // below.
        if (a <= 0.003) {
            return 0;
        }
        double y = GroundFx.y(GroundFx.NEAR, baseRel.field_1352, baseRel.field_1351 + 0.1, baseRel.field_1350);
        if (Double.isNaN(y)) {
            return 0;
        }
        // Fades over three blocks of height: 0 gives head 1, 1.5 gives 0.5, and 2.97 or more
        // reaches the 0.01 cutoff.
        double head = 1.0 - class_3532.method_15350((baseRel.field_1351 - y) / 3.0, 0.0, 1.0);
        if (head <= 0.01) {
            return 0;
        }
        // At head 0.5 the size is 0.775 of full, and alpha is scaled by head.
        return GroundFx.flat(buf, matrices, new class_243(baseRel.field_1352, y, baseRel.field_1350), camPos,
                (float) (size * (0.55 + 0.45 * head)), spin, Draw.argb(a * head, rgb),
                GroundFx.NEAR, tag);
    }

    static int board(class_287 buf, class_4587 matrices, class_243 rel, class_243 camPos,
                     double side, double spin, float u0, float v0, float u1, float v1,
                     int argb, GroundSnap.Field f, String tag) {
        // Quads narrower than 0.05 are skipped and return 0.
        if (side < 0.05) {
            return 0;
        }

        double half = side / 2;
        double c = Math.cos(spin), s = Math.sin(spin);
        // Two perpendicular half-side axes rotated by spin about Y; at spin 0 they are (half,0,0)
        // and (0,0,half).
        class_243 sx = new class_243(half * c, 0, -half * s);
        class_243 sz = new class_243(half * s, 0, half * c);
        return GroundFx.plane(buf, matrices.method_23760().method_23761(), camPos,
                rel, sx, sz, u0, v0, u1, v1, argb, f, 2.0, tag);
    }

    /** Positive distance from camera-relative {@code rel} to the audited snap surface. */
    static double gap(class_243 rel) {
        // Probes from 0.1 above the point; no ground gives infinity, and points below the surface
        // give 0.
        double yy = GroundFx.y(GroundFx.NEAR, rel.field_1352, rel.field_1351 + 0.1, rel.field_1350);
        return Double.isNaN(yy) ? Double.POSITIVE_INFINITY : Math.max(0.0, rel.field_1351 - yy);
    }

    /** True if both ends of segment {@code i} snapped and differ by at most {@code maxStep}. */
    private static boolean seg(double[] ys, int i, double maxStep) {
        double a = ys[i];
        // The last index pairs with index 0, closing the ring; a NaN at either end breaks the
        // segment.
        double b = ys[(i + 1) % ys.length];
        return !Double.isNaN(a) && !Double.isNaN(b) && Math.abs(a - b) <= maxStep;
    }

    private static class_243 pt(GroundSnap.Field f, class_243 c, double r, int i, int n, double yy, String tag) {
        // Uses the same angle formula as ring's sampling, so point i lands where ys[i] was
        // measured.
        double a = i * Math.PI * 2.0 / n;
        double x = c.field_1352 + Math.cos(a) * r, z = c.field_1350 + Math.sin(a) * r;
        mark(f, tag, x, yy, z);
        return new class_243(x, yy, z);
    }

    static void mark(GroundSnap.Field f, String tag, double x, double y, double z) {
        // Does nothing unless GroundSnap.Audit.on is set.
        if (!GroundSnap.Audit.on) {
            return;
        }

        // Reports the centre of the point's cell, e.g. cell 0.25 and x 1.3 gives floor(5.2)=5, so
        // x is 1.375.
        GroundFx.mark(tag, (Math.floor(x / f.cell) + 0.5) * f.cell, y,
                (Math.floor(z / f.cell) + 0.5) * f.cell);
    }

    /** Samples a snapped ring and splits it into polylines wherever a segment breaks. */
    static List<List<class_243>> ring(GroundSnap.Field f, class_243 c, double r0, double r, int n, double sink,
                                      double maxStep, String tag) {
        // n of 0 leaves every loop empty and returns an empty list.
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2.0 / n;
            ys[i] = below(f, c.field_1352 + Math.cos(a) * r, r0, c.field_1350 + Math.sin(a) * r, sink);
        }

        List<List<class_243>> out = new ArrayList<>();
        // start right after a broken segment so no polyline wraps around the seam
        int start = -1;
        for (int i = 0; i < n; i++) {
            if (!seg(ys, i, maxStep)) {
                start = i;
                break;
            }
        }

        List<class_243> cur = new ArrayList<>();
        // With no broken segment, start is -1 and one closed polyline of n+1 points is built,
        // ending on point 0 again.
        for (int k = 1; k <= n; k++) {
            // Example: n=4 with segment 1 broken visits 2,3,0,1, so segments 2,3,0 give one
            // polyline through points 2,3,0,1 and the break then flushes it.
            int i = start < 0 ? k - 1 : (start + k) % n;
            int j = (i + 1) % n;
            if (!seg(ys, i, maxStep)) {
                if (cur.size() > 1) {
                    out.add(cur);
                }
                cur = new ArrayList<>();
                continue;
            }

            if (cur.isEmpty()) {
                cur.add(pt(f, c, r, i, n, ys[i], tag));
            }
            cur.add(pt(f, c, r, j, n, ys[j], tag));
        }

        // Flushes the last run, which ends at the seam when a break exists.
        if (cur.size() > 1) {
            out.add(cur);
        }
        return out;
    }
}
