package net.quatero.client.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Places ground effects on the floor.
 *
 * <ul>
 *   <li>{@link #y} / {@link #at} / {@link #ground} - one point or a ring's centre.</li>
 *   <li>{@link #anchor} - a plane whose height is locked at placement.</li>
 *   <li>{@link #flat} / {@link #plane} / {@link #strip} - quads snapped per grid cell,
 *       every height read against the {@link GroundSnap.Field} that owns it.</li>
 * </ul>
 *
 * Inside the client's domain the domain's floor replaces the world's.
 */
@Environment(EnvType.CLIENT)
public final class GroundFx {
    private GroundFx() {}

    /** The default field for small {@link #flat} plates. */
    public static final GroundSnap.Field NEAR = new GroundSnap.Field(0.25, 6, 4.0, GroundSnap.Fluid.STOP);
    public static final GroundSnap.Field DEEP = new GroundSnap.Field(0.5, 6, 18.0, GroundSnap.Fluid.STOP);
    /** The field {@link #flat} uses for plates wider than 12 blocks. */
    public static final GroundSnap.Field WIDE = new GroundSnap.Field(0.5, 10, 10.0, GroundSnap.Fluid.STOP, true);
    /** The placement probe. Under water it rejects instead of stopping. */
    public static final GroundSnap.Field MARK = new GroundSnap.Field(0.25, 6, 4.0, GroundSnap.Fluid.REJECT);
    public static final GroundSnap.Field CUT = new GroundSnap.Field(0.25, 6, 6.0, GroundSnap.Fluid.STOP, true);

    /** Whole-tick clock passed to the fields. */
    public static long tick() {
        // All samples taken within one frame share the same whole tick.
        return (long) Math.floor(ClientState.now());
    }

    /** Total quads drawn by {@link #plane} and {@link #strip}. */
    public static int quads;

    private static class_638 last;

    /** While set, a world change does not reset the ground caches. */
    public static volatile boolean breakWorldChange;

    /** Resets the ground caches and notifies the technique modules when the client world changes. */
    public static void worldTick(class_310 mc) {
        // Worlds are compared by identity. `last` is updated before the breakWorldChange check, so
        // while that flag is set the reset for this change is skipped, not deferred to a later
        // tick.
        if (mc.field_1687 == last) return;
        last = mc.field_1687;
        if (breakWorldChange) return;
        GroundSnap.newWorld();
        NEAR.forget();
        DEEP.forget();
        WIDE.forget();
        MARK.forget();
        CUT.forget();
        for (TechniqueClientModule module : TechniqueClientModule.ALL) module.worldChanged(mc);
    }

    /** The domain's floor when it lies between {@code maxDepth} below and {@code 0.8 + windowAbove}
     *  above {@code eyeY}, else {@link Double#NaN}; outside a domain, the world height from
     *  {@code world}. While the ground is broken the reference height itself is used. */
    private static double floorOr(double x, double eyeY, double z, double maxDepth, double windowAbove, DoubleSupplier world) {
        double f = domainFloor(x, z);
        // POSITIVE_INFINITY means no domain applies, so the world height is used. NaN means the
        // domain has no floor at this column, and then the world is not consulted.
        if (f == Double.POSITIVE_INFINITY) return world.getAsDouble();
        if (Double.isNaN(f)) return Double.NaN;
        if (GroundSnap.broken) return eyeY;
        // The floor is accepted from maxDepth below the reference up to 0.8 + windowAbove above
        // it. With ref 64, maxDepth 4 and windowAbove 0, that is 60 to 64.8.
        return (f <= eyeY + 0.8 + windowAbove && f >= eyeY - maxDepth) ? f : Double.NaN;
    }

    /** The domain's visible floor at this column, or {@link Double#POSITIVE_INFINITY} when no domain applies. */
    public static double domainFloor(double x, double z) {
        var d = ClientState.domain;
        var mc = class_310.method_1551();
        // Only a domain in the level being rendered owns this space.
        if (d == null || mc.field_1687 == null || mc.field_1687.method_27983() != DomainManager.WORLD) return Double.POSITIVE_INFINITY;
        return d.visibleFloor(x, z);
    }

    /** The field's ground height at this column near {@code ref}, or {@link Double#NaN}. */
    public static double y(GroundSnap.Field f, double x, double ref, double z) {
        var w = class_310.method_1551().field_1687;
        if (w == null) return Double.NaN;
        return floorOr(x, ref, z, f.maxDepth, 0, () -> f.y(w, x, ref, z, tick()));
    }

    /** An immediate fit with an explicit depth and fluid policy instead of a field. */
    public static double yNow(double x, double ref, double z, double maxDepth, GroundSnap.Fluid fluid) {
        var w = class_310.method_1551().field_1687;
        if (w == null) return Double.NaN;
        return floorOr(x, ref, z, maxDepth, 0, () -> GroundSnap.y(w, x, ref, z, maxDepth, fluid));
    }

    /** The ground point under {@code eye}, or {@code null} when there is none. */
    @Nullable
    public static class_243 at(class_243 eye, double minDepth) {
        return at(eye, minDepth, GroundSnap.Fluid.STOP);
    }

    /** {@link #at} with a chosen fluid policy; the point sits 0.015 above the ground. */
    @Nullable
    public static class_243 at(class_243 eye, double minDepth, GroundSnap.Fluid fluid) {
        double y = yNow(eye.field_1352, eye.field_1351, eye.field_1350, minDepth, fluid);
        if (Double.isNaN(y)) return null; // no ground here
        return new class_243(eye.field_1352, y + 0.015, eye.field_1350);
    }

    /** Same as {@link #at}, for effect centres. */
    @Nullable
    public static class_243 ground(class_243 eye, double gap) {
        return at(eye, gap, GroundSnap.Fluid.STOP);
    }

    @Nullable
    public static class_243 ground(class_243 eye, double gap, GroundSnap.Fluid fluid) {
        return at(eye, gap, fluid);
    }

    /**
     * When there is no ground, the eye position itself is returned, never null.
     */
    public static class_243 atOr(class_243 eye, double minDepth) {
        class_243 p = at(eye, minDepth);
        return p == null ? eye : p;
    }

    /**
     * A plane whose height is locked at placement, or {@code null} when it cannot be placed
     * under {@code eye}.
     */
    @Nullable
    public static GroundSnap.Anchor anchor(class_243 eye, double depth, double maxDepth, GroundSnap.Fluid fluid) {
        var w = class_310.method_1551().field_1687;
        if (w == null) return null;
        GroundSnap.Anchor a = new GroundSnap.Anchor(maxDepth, fluid);
        double f = domainFloor(eye.field_1352, eye.field_1350);
        // Inside a domain its floor is used directly, within the same window as the points.
        if (f != Double.POSITIVE_INFINITY) {
            // This uses the same 0.8 upper window as the points, but the lower limit is the
            // placement depth, not maxDepth.
            if (Double.isNaN(f) || f > eye.field_1351 + 0.8 || f < eye.field_1351 - depth) return null;
            return a.at(eye.field_1352, f, eye.field_1350);
        }
        return a.place(w, eye, depth) ? a : null;
    }

    /** Updates an anchored plane for this tick and returns its support. On a domain's floor
     *  the stored support is returned unchanged. */
    public static float tick(GroundSnap.Anchor a) {
        var w = class_310.method_1551().field_1687;
        if (w == null) return 0;
        // An anchor on a domain floor was placed with a fixed height, so it is never re-ticked
        // against the world.
        if (domainFloor(a.x, a.z) != Double.POSITIVE_INFINITY) return a.support;
        return a.tick(w, tick());
    }

    /** Records an audit mark at the given point. */
    public static void mark(String technique, double x, double term, double z) {
        GroundSnap.Audit.mark(technique, x, term, z);
    }

    /** How far above the snapped ground a vertex floats; grows slightly with horizontal
     *  distance from {@code c}, capped at 0.06. */
    public static double lift(class_243 c, double x, double z) {
        // Example: 50 blocks from the camera, the extra lift is 50 * 0.0006 = 0.03, for 0.045 in
        // total. The 0.045 cap is reached at 75 blocks, for 0.06 in total.
        return 0.015 + Math.min(0.045, Math.sqrt((x - c.field_1352) * (x - c.field_1352) + (z - c.field_1350) * (z - c.field_1350)) * 0.0006);
    }

    /** {@code true} when the four corner heights spread more than 0.6 blocks: a step, not a floor. */
    public static boolean step(double loX, double hiX, double loZ, double hiZ) {
        double min = Math.min(Math.min(loX, hiX), Math.min(loZ, hiZ));
        double max = Math.max(Math.max(loX, hiX), Math.max(loZ, hiZ));
        // Corner heights 64, 64, 64.7 and 64 spread 0.7, so the cell is treated as a step and
        // skipped. A 0.5 slab edge still counts as floor.
        return max - min > 0.6;
    }

    /**
     * A square plate of {@code size} blocks centred on {@code c}, rotated by {@code rotation},
     * drawn snapped to the ground through {@link #plane}.
     */
    public static int flat(class_287 b, class_4587 m, class_243 c, class_243 eye, float size, float rotation, int rgba,
            String technique) {
        // Plates wider than 12 blocks use WIDE, smaller ones NEAR.
        return flat(b, m, c, eye, size, rotation, rgba, size > 12 ? WIDE : NEAR, technique);
    }

    public static int flat(class_287 b, class_4587 m, class_243 c, class_243 eye, float size, float rotation, int rgba,
            GroundSnap.Field f, String technique) {
        double half = size / 2;
        double cs = Math.cos(rotation), sn = Math.sin(rotation);
        // These are half-extent vectors. At rotation 0, ux = (half, 0, 0) and uz = (0, 0, half).
        class_243 ux = new class_243(half * cs, 0, -half * sn);
        class_243 uz = new class_243(half * sn, 0, half * cs);
        // Wide plates are sampled with a 2-block rise allowance.
        return plane(b, m.method_23760().method_23761(), eye, c, ux, uz, 0, 0, 1, 1, rgba, f, size > 12 ? 2 : 0, technique);
    }

    /**
     * Draws the parallelogram {@code c ± ux ± uz} as a grid of quads relative to the camera
     * position {@code eye}, each grid vertex snapped to the ground through {@code field}.
     * Cells with missing ground or spanning a step are skipped. Returns the quads drawn.
     */
    public static int plane(class_287 b, Matrix4f mat, class_243 eye, class_243 c, class_243 ux, class_243 uz,
                            float u0, float v0, float u1, float v1, int rgba, GroundSnap.Field field, double jagged,
                            String technique) {
        var w = class_310.method_1551().field_1687;
        if (w == null) return 0;
        double span = Math.max(ux.method_1033() * 2, uz.method_1033() * 2);
        // The field's own cell size, coarsened so the longer side needs at most 48 cells.
        double cell = Math.max(field.cell, span / 48);
        // The clamp keeps at least one cell on a zero-length side. It also caps the count at 64.
        int nu = class_3532.method_15340((int) Math.ceil(ux.method_1033() * 2 / cell), 1, 64);
        int nv = class_3532.method_15340((int) Math.ceil(uz.method_1033() * 2 / cell), 1, 64);

        // Vertices are stored row-major, (nu + 1) per row, so vertex (i, j) is at index j * (nu +
        // 1) + i.
        double[] y = new double[(nu + 1) * (nv + 1)];
        double[] wx = new double[y.length], wz = new double[y.length];
        long t = tick();
        // jagged raises only the upper reference. In the domain branch below, the depth limit is
        // still measured from the unraised centre height.
        double ref = c.field_1351 + jagged;
        // Ground height at every grid vertex.
        for (int j = 0; j <= nv; j++) for (int i = 0; i <= nu; i++) {
            double u = -1 + 2.0 * i / nu, v = -1 + 2.0 * j / nv;
            double x = c.field_1352 + ux.field_1352 * u + uz.field_1352 * v;
            double z = c.field_1350 + ux.field_1350 * u + uz.field_1350 * v;
            int k = j * (nu + 1) + i;
            wx[k] = x; wz[k] = z;
            double f = domainFloor(x, z);
            if (f == Double.POSITIVE_INFINITY) {
                y[k] = field.y(w, x, ref, z, t);
            } else {
                y[k] = Double.isNaN(f) ? Double.NaN
                        : GroundSnap.broken ? c.field_1351
                        : (f <= ref + 0.8 && f >= c.field_1351 - field.maxDepth) ? f : Double.NaN;
            }
        }

        boolean aud = GroundSnap.Audit.on;
        // `>>>` keeps alpha in 0..255. A signed shift would make alpha negative whenever the top
        // bit is set.
        int a = rgba >>> 24, r = (rgba >> 16) & 0xff, gg = (rgba >> 8) & 0xff, bb = rgba & 0xff;
        int n = 0;
        for (int j = 0; j < nv; j++) for (int i = 0; i < nu; i++) {
            // These are the corners (i, j), (i+1, j), (i+1, j+1) and (i, j+1). For example, with
            // nu = 4 and the cell at i = 0, j = 0, they are indices 0, 1, 6 and 5.
            int i0 = j * (nu + 1) + i, i1 = i0 + 1, i2 = i0 + nu + 2, i3 = i0 + nu + 1;
            double h0 = y[i0], h1 = y[i1], h2 = y[i2], h3 = y[i3];
            if (Double.isNaN(h0) || Double.isNaN(h1) || Double.isNaN(h2) || Double.isNaN(h3)) continue; // no ground here
            if (step(h0, h1, h2, h3)) continue; // a cliff face, not a floor
            float fu0 = u0 + (u1 - u0) * i / nu, fu1 = u0 + (u1 - u0) * (i + 1) / nu;
            float fv0 = v0 + (v1 - v0) * j / nv, fv1 = v0 + (v1 - v0) * (j + 1) / nv;
            // The corners are emitted as i0, i3, i2, i1, one consistent turn around the cell.
            // Changing the order changes the winding.
            vert(b, mat, eye, wx[i0], h0, wz[i0], fu0, fv0, r, gg, bb, a);
            vert(b, mat, eye, wx[i3], h3, wz[i3], fu0, fv1, r, gg, bb, a);
            vert(b, mat, eye, wx[i2], h2, wz[i2], fu1, fv1, r, gg, bb, a);
            vert(b, mat, eye, wx[i1], h1, wz[i1], fu1, fv0, r, gg, bb, a);
            ++n;
            // Each drawn quad records two opposite corners, snapped to the centres of the field's
            // cells.
            if (aud) { cell(technique, field, wx[i0], h0, wz[i0]); cell(technique, field, wx[i2], h2, wz[i2]); }
        }
        quads += n;
        return n;
    }

    private static void cell(String technique, GroundSnap.Field field, double x, double y, double z) {
        // Example: x = 3.3 with a cell of 0.5 gives floor(6.6) = 6, so the mark goes to 6.5 * 0.5
        // = 3.25.
        GroundSnap.Audit.mark(technique, (Math.floor(x / field.cell) + .5) * field.cell, y, (Math.floor(z / field.cell) + .5) * field.cell);
    }

    private static void vert(class_287 b, Matrix4f mat, class_243 c, double wx, double y, double wz,
                             float u, float v, int r, int g, int bb, int a) {
        // Positions are made relative to the camera so the float casts keep their precision far
        // from the origin. Lift is therefore measured from the camera, not from the plate's
        // centre.
        b.method_22918(mat, (float) (wx - c.field_1352), (float) (y + lift(c, wx, wz) - c.field_1351), (float) (wz - c.field_1350))
        .method_22913(u, v).method_1336(r, g, bb, a).method_1344();
    }

    /**
     * A ribbon of {@code width} along {@code pts}, both edges snapped to the ground; u runs
     * along the path's horizontal length. Segments with missing ground or spanning a step
     * are skipped. Returns the quads drawn.
     */
    public static int strip(class_287 b, Matrix4f mat, class_243 eye, List<class_243> pts, float width, int rgba,
                            GroundSnap.Field field, String technique) {
        var w = class_310.method_1551().field_1687;
        // Fewer than two points form no segment.
        if (w == null || pts.size() < 2) return 0;
        long t = tick();
        int a = rgba >>> 24, r = (rgba >> 16) & 0xff, gg = (rgba >> 8) & 0xff, bb = rgba & 0xff;
        int n = 0;
        // Horizontal distance along the path, for the u coordinate.
        int last = pts.size();
        double run = 0;
        double[] arc = new double[last];
        for (int i = 1; i < last; ++i) {
            run += Math.hypot(pts.get(i).field_1352 - pts.get(i - 1).field_1352, pts.get(i).field_1350 - pts.get(i - 1).field_1350);
            arc[i] = run;
        }
        // A path with no horizontal length would divide by zero in the u coordinate below.
        if (run < 1e-6) return 0;
        // Sample each cross-section's two edge heights once: neighbouring quads share them.
        double[][] ed = new double[last][3], eu = new double[last][3];
        for (int i = 0; i < last; ++i) {
            // The direction at each point comes from its neighbours. At the two ends it uses the
            // single adjacent segment.
            class_243 p = pts.get(i), next = pts.get(Math.min(last - 1, i + 1)), prev = pts.get(Math.max(0, i - 1));
            double fx = next.field_1352 - prev.field_1352, fz = next.field_1350 - prev.field_1350;
            double fl = Math.hypot(fx, fz);
            // The offset is half the width, perpendicular to the direction. When the neighbours
            // coincide horizontally, the offset is zero and both edges collapse onto the point.
            double sx = fl < 1e-6 ? 0 : -fz / fl * width / 2, sz = fl < 1e-6 ? 0 : fx / fl * width / 2;
            ed[i][0] = p.field_1352 + sx; ed[i][2] = p.field_1350 + sz; ed[i][1] = ySample(w, field, ed[i][0], p.field_1351, ed[i][2], t);
            eu[i][0] = p.field_1352 - sx; eu[i][2] = p.field_1350 - sz; eu[i][1] = ySample(w, field, eu[i][0], p.field_1351, eu[i][2], t);
        }
        boolean aud = GroundSnap.Audit.on;
        for (int i = 0; i < last - 1; ++i) {
            double y0 = ed[i][1], y1 = ed[i + 1][1], y2 = eu[i + 1][1], y3 = eu[i][1];
            if (Double.isNaN(y0) || Double.isNaN(y1) || Double.isNaN(y2) || Double.isNaN(y3)) continue;
            if (step(y0, y1, y2, y3)) continue;
            // Example: with arc lengths 0, 3 and 5 (run 5), the first segment spans u 0 to 0.6.
            float u0 = (float) (arc[i] / run), u1 = (float) (arc[i + 1] / run);
            vert(b, mat, eye, ed[i][0], y0, ed[i][2], u0, 0, r, gg, bb, a);
            vert(b, mat, eye, ed[i + 1][0], y1, ed[i + 1][2], u1, 0, r, gg, bb, a);
            vert(b, mat, eye, eu[i + 1][0], y2, eu[i + 1][2], u1, 1, r, gg, bb, a);
            vert(b, mat, eye, eu[i][0], y3, eu[i][2], u0, 1, r, gg, bb, a);
            ++n;
            if (aud) { cell(technique, field, ed[i][0], y0, ed[i][2]); cell(technique, field, eu[i + 1][0], y2, eu[i + 1][2]); }
        }
        quads += n;
        return n;
    }

    /** A ribbon edge's height: the field's fit, or the domain's floor within the same window as {@link #floorOr}. */
    private static double ySample(class_638 w, GroundSnap.Field field, double x, double ref, double z, long t) {
        double f = domainFloor(x, z);
        if (f == Double.POSITIVE_INFINITY) return field.y(w, x, ref, z, t);
        if (Double.isNaN(f)) return Double.NaN;
        if (GroundSnap.broken) return ref;
        // Unlike plane, both limits here are measured from the point's own height.
        return (f <= ref + 0.8 && f >= ref - field.maxDepth) ? f : Double.NaN;
    }

    /** Audit probes, keyed by group, in registration order. */
    public static final Map<String, Consumer<class_243>> PROBES = new LinkedHashMap<>();

    /** Linger placements, keyed by group, in registration order. */
    public static final Map<String, Consumer<class_243>> LINGER = new LinkedHashMap<>();

    /** Register a probe for a group, replacing any earlier one. */
    public static void probe(String id, Consumer<class_243> cast) { PROBES.put(id, cast); }
    public static void linger(String id, Consumer<class_243> place) { LINGER.put(id, place); }

    public static String group = "fx";
}
