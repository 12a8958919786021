package net.quatero.technique.jogo.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.GroundFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/** Ground-conforming geometry: squares, circles, lines and polylines whose
 *  samples are each projected onto the terrain height under them, with
 *  segments broken wherever the sampled heights jump or are missing. */
@Environment(EnvType.CLIENT)
final class JogoGround {
    private JogoGround() {}

    /** Ground-height fields used by the Jogo effects. */
    static final GroundSnap.Field SCORCH_WIDE = new GroundSnap.Field(0.5, 10, 10.0, GroundSnap.Fluid.REJECT, true);
    static final GroundSnap.Field CRATER = new GroundSnap.Field(0.5, 6, 12.0, GroundSnap.Fluid.STOP, true);
    static final GroundSnap.Field OMEN = new GroundSnap.Field(0.25, 6, 7.0, GroundSnap.Fluid.STOP);
    static final GroundSnap.Field CENTER = new GroundSnap.Field(0.5, 10, 48.0, GroundSnap.Fluid.STOP, true);

    /** Clears all Jogo ground-form caches. */
    static void forget() {
        SCORCH_WIDE.forget();
        CRATER.forget();
        OMEN.forget();
        CENTER.forget();
    }

    /** y if a floor surface is within `gap` blocks below p, else NaN. */
    static double below(GroundSnap.Field f, class_243 p, double gap) {
        double y = GroundFx.y(f, p.field_1352, p.field_1351, p.field_1350);
        return !Double.isNaN(y) && p.field_1351 - y <= gap + 0.05 ? y : Double.NaN;
    }

    /** Upward offsets tried in order when searching for the floor under a point. */
    private static final double[] UPS = {0, 2, 6};

    /** Floor height under s, sampled from each offset in {@link #UPS} in
     *  turn; the first hit wins, NaN if none finds ground. */
    static double centerY(class_243 s) {
        for (double d : UPS) {
            double y = GroundFx.y(CENTER, s.field_1352, s.field_1351 + d, s.field_1350);
            if (!Double.isNaN(y)) return y;
        }
        return Double.NaN;
    }

    /** Ground-conforming square of the given size and rotation centred at c. */
    static int flat(class_287 buf, class_4587 stack, class_243 c, class_243 camPos,
            float size, float rot, int argb, GroundSnap.Field f, double rise, String kind) {
        // Axes are half-extents, so size 4 gives axes of length 2 and a 4×4 square. rot is in
        // radians; at rot 0, axisU points along +X and axisV along +Z, and the two stay
        // perpendicular at any angle.
        double d = size * 0.5;
        double cos = Math.cos(rot);
        double sin = Math.sin(rot);
        class_243 axisU = new class_243(d * cos, 0, -d * sin);
        class_243 axisV = new class_243(d * sin, 0, d * cos);
        return GroundFx.plane(buf, stack.method_23760().method_23761(),
            camPos, c, axisU, axisV, 0, 0, 1, 1, argb, f, rise, kind);
    }

    /** Ground-conforming circle: each of the seg samples is projected onto
     *  the ground under it and drawn as a closed polyline. */
    static void ringLine(class_287 buf, Matrix4f m, class_243 camPos, class_243 c, double r, int seg,
            double up, double rise, float w, int argb, GroundSnap.Field f, String kind) {
        // A radius under 0.02 or fewer than three samples cannot form a loop, so nothing is drawn.
        if (r < 0.02 || seg < 3) return;
        double[] xs = new double[seg];
        double[] ys = new double[seg];
        double[] zs = new double[seg];
        for (int i = 0; i < seg; i++) {
            // Samples cover the full turn without repeating the first point; polyline closes the
            // loop itself.
            double a = Math.PI * 2 * i / seg;
            xs[i] = c.field_1352 + Math.cos(a) * r;
            zs[i] = c.field_1350 + Math.sin(a) * r;
            // Every sample searches down from the same start height, the centre's Y plus up.
            ys[i] = GroundFx.y(f, xs[i], c.field_1351 + up, zs[i]);
        }
        polyline(buf, m, camPos, xs, ys, zs, true, rise, w, 0, argb, f, kind);
    }

    /** Ground-conforming straight line between two world points: sampled
     *  along its length and built through the shared step-aware polyline
     *  builder. */
    static void line(class_287 buf, Matrix4f m, class_243 camPos, class_243 from, class_243 to,
            int seg, double up, double rise, float w, float taper, int argb, GroundSnap.Field f, String kind) {
        if (seg < 1) return;
        // seg+1 samples include both ends; seg 4 gives t = 0, 0.25, 0.5, 0.75, 1.
        double[] xs = new double[seg + 1], ys = new double[seg + 1], zs = new double[seg + 1];
        for (int i = 0; i <= seg; i++) {
            double t = (double) i / seg;
            xs[i] = from.field_1352 + (to.field_1352 - from.field_1352) * t;
            zs[i] = from.field_1350 + (to.field_1350 - from.field_1350) * t;
            // The search starts at the interpolated height between the endpoints, raised by up.
            ys[i] = GroundFx.y(f, xs[i], from.field_1351 + (to.field_1351 - from.field_1351) * t + up, zs[i]);
        }
        polyline(buf, m, camPos, xs, ys, zs, false, rise, w, taper, argb, f, kind);
    }

    /** Largest height difference between two consecutive samples that
     *  still counts as a connected segment. */
    static final double STEP = 0.6;

    /** Emits a ground polyline (or loop) as ribbons. Segments whose end
     *  heights are NaN or differ by more than {@link #STEP} are dropped,
     *  splitting the line into separate runs; a closed loop with a break
     *  starts right after its first break. */
    static void polyline(class_287 buf, Matrix4f m, class_243 camPos, double[] xs, double[] ys,
            double[] zs, boolean closed, double rise, float w, float taper, int argb, GroundSnap.Field f, String kind) {
        int N = xs.length;
        if (N < 2) return;
        // A closed loop has N segments, including the wrap from N-1 to 0; an open line has N-1,
        // and ok[N-1] stays unused.
        int segs = closed ? N : N - 1;
        boolean[] ok = new boolean[N]; // ok[i]: candidate segment i..i+1 connects
        boolean allOk = true;
        for (int i = 0; i < segs; i++) {
            int j = (i + 1) % N;
            // With STEP 0.6, heights 64.0 and 64.5 connect, but 64.0 and 65.0 split the line.
            ok[i] = !Double.isNaN(ys[i]) && !Double.isNaN(ys[j]) && Math.abs(ys[i] - ys[j]) <= STEP;
            if (!ok[i]) allOk = false;
        }
        boolean on = GroundSnap.Audit.on;
        // An unbroken loop is emitted as one closed ribbon, so it has no seam at index 0.
        if (closed && allOk) {
            List<class_243> pts = new ArrayList<>(N);
            for (int i = 0; i < N; i++) {
                pts.add(rel(camPos, xs[i], ys[i] + rise, zs[i]));
                if (on) markCell(kind, f, xs[i], ys[i], zs[i]);
            }
            Draw.ribbon(buf, m, pts, w, taper, true, argb);
            return;
        }
        int start = 0;
        if (closed) // begin after a break so no run is split across the wrap
            for (int i = 0; i < N; i++) if (!ok[i]) { start = (i + 1) % N; break; }
        List<class_243> run = new ArrayList<>();
        for (int s = 0; s < segs; s++) {
            int i = (start + s) % N;
            int j = (i + 1) % N;
            if (ok[i]) {
                // A run's first point is added only when the run opens; after that each segment
                // adds just its far end, so shared points are not duplicated.
                if (run.isEmpty()) {
                    run.add(rel(camPos, xs[i], ys[i] + rise, zs[i]));
                    if (on) markCell(kind, f, xs[i], ys[i], zs[i]);
                }
                run.add(rel(camPos, xs[j], ys[j] + rise, zs[j]));
                if (on) markCell(kind, f, xs[j], ys[j], zs[j]);
            } else if (!run.isEmpty()) {
                if (run.size() >= 2) Draw.ribbon(buf, m, run, w, taper, false, argb);
                run = new ArrayList<>();
            }
        }
        // Flushes the last run, which no break followed.
        if (run.size() >= 2) Draw.ribbon(buf, m, run, w, taper, false, argb);
    }

    /** World sample -> camera-relative vertex position, with the ground
     *  lift applied as a Y offset. */
    static class_243 rel(class_243 cp, double x, double y, double z) {
        // The lift is looked up at the world x,z, and the result is made relative to the camera
        // position.
        return new class_243(x - cp.field_1352, y + GroundFx.lift(cp, x, z) - cp.field_1351, z - cp.field_1350);
    }

    /** Records the centre of the field cell containing world point (x,y,z)
     *  in {@link GroundSnap.Audit}. */
    static void markCell(String kind, GroundSnap.Field f, double x, double y, double z) {
        if (!GroundSnap.Audit.on) return;
        // Snaps x and z to the centre of their cell; y is kept as is. With cell 0.5, x = 3.7 maps
        // to 3.75 and x = -0.2 maps to -0.25.
        GroundSnap.Audit.mark(kind, (Math.floor(x / f.cell) + 0.5) * f.cell, y,
            (Math.floor(z / f.cell) + 0.5) * f.cell);
    }
}
