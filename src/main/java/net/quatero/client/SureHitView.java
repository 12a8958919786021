package net.quatero.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Registry of [Zone]s that cover parts of the view. Client-simulated points
 * inside a zone are hidden, and entities a zone shields are reported as such.
 * Every query combines all non-empty zones.
 */
@Environment(EnvType.CLIENT)
public final class SureHitView {
    private SureHitView() {
    }

    /** Width of the falloff band outside a {@link #cylinder} zone. */
    public static final double EDGE = 0.75;

    /** A volume that covers the viewer's sight. */
    @Environment(EnvType.CLIENT)
    public interface Zone {
        /** 0..1 — how fully covered this point is. */
        float inside(double x, double y, double z);

        /** True when the zone shields the given entity. */
        boolean shields(net.minecraft.class_1297 e);

        /** Live count. Zones with a count of zero are skipped entirely. */
        int count();
    }

    /**
     * Copy-on-write: the query loops iterate a snapshot, so register() during a query doesn't
     * disturb it. Zones are never removed; they are skipped while count() is 0.
     */
    private static final List<Zone> ZONES = new CopyOnWriteArrayList<>();

    /** Diagnostic counters, updated by callers. */
    public static int culled, selfSkipped;

    /** When set, {@link #audit} counts draws and how many of them fall fully
     *  inside a zone. Off by default — it is a diagnostic, not behavior. */
    public static boolean auditing;
    public static int drawnSure, drawnInside;

    public static void register(Zone z) {
        ZONES.add(z);
    }

    /** Diagnostic: -Dhakari.skillBreak=nocull disables culling and shielding. */
    static final boolean NO_CULL =
            System.getProperty("quatero.skillBreak", "").contains("nocull");

    /** True when ANY registered zone is non-empty. */
    public static boolean any() {
        if (NO_CULL) return false;
        for (Zone z : ZONES) if (z.count() > 0) return true;
        return false;
    }

    /** Tally one draw while [auditing]; draws at 0.02 or below are ignored. */
    public static void audit(double x, double y, double z, double score) {
        // Draws scoring 0.02 or less are not counted at all.
        if (!auditing || score <= 0.02) return;
        drawnSure++;
        float inside = 0f;
        for (Zone zone : ZONES) {
            if (zone.count() > 0) inside = Math.max(inside, zone.inside(x, y, z));
        }
        // 0.999 absorbs float rounding in a zone's coverage, so such a draw counts as fully
        // inside.
        if (inside >= 0.999f) drawnInside++;
    }

    /** True when any non-empty zone shields the entity. */
    public static boolean shielded(net.minecraft.class_1297 e) {
        if (e == null || NO_CULL) return false;
        for (Zone z : ZONES) {
            if (z.count() > 0 && z.shields(e)) return true;
        }
        return false;
    }

    /** True when the LOCAL player is shielded. */
    public static boolean selfShielded() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null && shielded(mc.field_1724);
    }

    /** 0..1: how much of a client-simulated point should draw — one minus the
     *  highest coverage of any non-empty zone. */
    public static float visible(double x, double y, double z) {
        float inside = 0f;
        for (Zone z2 : ZONES) {
            if (z2.count() > 0) inside = Math.max(inside, z2.inside(x, y, z));
        }
        // With no non-empty zones this returns 1, meaning fully visible.
        return 1f - inside;
    }

    public static float visible(net.minecraft.class_243 p) {
        return visible(p.field_1352, p.field_1351, p.field_1350);
    }

    /**
     * Worst-cased visibility along a segment: the MINIMUM over [n] even steps
     * from [a] to [b], both ends included.
     */
    public static float visibleMin(net.minecraft.class_243 a, net.minecraft.class_243 b, int n) {
        float m = 1f;
        for (int i = 0; i <= n; i++) {
            // n must be at least 1; n = 0 divides 0 by 0. For n = 4 the points sampled are t = 0,
            // 0.25, 0.5, 0.75 and 1.
            double t = (double) i / n;
            double x = net.minecraft.class_3532.method_16436(t, a.field_1352, b.field_1352);
            double y = net.minecraft.class_3532.method_16436(t, a.field_1351, b.field_1351);
            double z = net.minecraft.class_3532.method_16436(t, a.field_1350, b.field_1350);
            m = Math.min(m, visible(x, y, z));
            // Coverage can't get worse than 0, so the remaining samples are skipped.
            if (m <= 0f) return 0f;
        }
        return m;
    }

    /**
     * Coverage for a cylinder: horizontal radius [r] around (cx, cz), running
     * from [y0] - [under] up to [y0] + [y1]. Coverage is 1 inside and falls
     * smoothly to 0 across [#EDGE] outside.
     */
    public static float cylinder(double x, double y, double z,
            double cx, double y0, double cz, double r, double y1, double under) {
        // Horizontal distance outside the radius; 0 anywhere within it.
        double h = Math.max(0d,
                Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz)) - r);
        double v = y - y0;
        // Vertical distance past the top (y0 + y1) or below the bottom (y0 - under); 0 between
        // them.
        double dv = v > y1 ? v - y1 : (v < -under ? -under - v : 0d);
        // Taking the larger distance makes the falloff band box-shaped around the rims, not
        // rounded.
        double d = Math.max(h, dv);
        if (d >= EDGE) return 0f;
        double t = 1d - d / EDGE;
        // Smoothstep of t. For example, d = 0.375 gives t = 0.5 and coverage 0.5; d = 0 gives 1.
        return (float) (t * t * (3d - 2d * t));
    }
}
