package net.quatero.survival.tool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.BlockRule;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Tool abilities that dig terrain: blocks are queued through the JJK
 * {@link BlockCutter} under the "jjkToolBlockDamage" rule. Cells under the
 * caster's feet and anything in the plot world are spared.
 */
public final class ToolTerrain {
    private ToolTerrain() {}

    /** the per-world tool-damage gate. */
    public static final BlockRule RULE = new BlockRule("jjkToolBlockDamage",
            () -> ToolConfig.C.toolBlockDamage, v -> ToolConfig.C.toolBlockDamage = v);

    public static final int STYLE = 40;
    /** horizontal radius around the caster that is never dug out from under
     * their feet. */
    static final double FOOT_RADIUS = 1.5;
    /** how many planes below the feet that guard covers. */
    static final int FOOT_DEPTH = 2;
    /** hardness ceiling for non-soft cells at rule 2; {@link BlockCutter#SOFT}
     * tags always dig. */
    static final float MAX_HARDNESS = 6f;

    // ---- deferred actions (run after {@code ticks}, only while the caster is
    //      still online in the SAME world) ----
    private record Later(class_5321<class_1937> world, UUID caster, int at, Runnable run) {}
    /**
     * This is static, and clock counts tick() calls, so entries are due in server ticks after
     * later() ran.
     */
    private static final List<Later> LATER = new ArrayList<>();
    private static int clock;

    /** lifetime counters: blocks queued, and blocks spared under a player's feet. */
    public static int queued, guarded;

    static final int CONE_MAX = 28; // most blocks queued per blast

    /** effective rule: blocked outright during a /toolbreak nodig demo. */
    public static int rule(class_3218 w) {
        return ToolBreak.on("nodig") ? 0 : RULE.level(w);
    }

    /** run {@code r} now (0) or once {@code ticks} more ticks have passed
     * (guarded to the same world + still-online caster when it lands). */
    static void later(class_3222 p, int ticks, Runnable r) {
        if (ticks <= 0) { r.run(); return; }
        // The world key and UUID are stored rather than the player object, so a caster who relogs
        // still matches.
        LATER.add(new Later(p.method_37908().method_27983(), p.method_5667(), clock + ticks, r));
    }

    static void tick(net.minecraft.server.MinecraftServer server) {
        clock++;
        if (LATER.isEmpty()) return;
        // Due entries are gathered before any of them runs, so a run() calling later() does not
        // disturb this iteration. Its new entries land at a later clock value.
        List<Later> due = new ArrayList<>();
        for (var it = LATER.iterator(); it.hasNext();) {
            var l = it.next();
            if (l.at <= clock) { it.remove(); due.add(l); }
        }
        for (var l : due) {
            var p = server.method_3760().method_14602(l.caster);
            // An entry whose caster is offline or in another world is discarded, not retried.
            if (p != null && p.method_37908().method_27983() == l.world) l.run.run();
        }
    }

    /** drops every pending action. */
    static void clear() { LATER.clear(); }

    // ---- scanning ----

    /** worth cutting at this rule? (air, fluids and block entities never are).
     * Rule 1 digs the soft tags; rule 2 also cuts blocks up to
     * {@link #MAX_HARDNESS}. */
    static boolean wants(class_2680 s, int rule) {
        // Fluid-logged blocks and blocks with block entities never dig, whatever the rule.
        if (s.method_26215() || rule <= 0 || !s.method_26227().method_15769() || s.method_31709()) return false;
        if (s.method_26164(BlockCutter.SOFT)) return true;
        if (rule < 2) return false;
        float h = s.method_26204().method_36555();
        // Negative hardness (unbreakable blocks) fails the h >= 0 test.
        return h >= 0f && h <= MAX_HARDNESS && BlockCutter.canCut(s, 2);
    }

    /** soft, collision-free, dry blocks (grass, flowers, ferns, ...): the top
     * of a dig is cleared too, so nothing floats over the pit. */
    static boolean plant(class_3218 w, class_2338 q, class_2680 s) {
        return !s.method_26215() && s.method_26164(BlockCutter.SOFT)
                && s.method_26220(w, q).method_1110() && s.method_26227().method_15769();
    }

    /** the block the entity stands on and the planes just below it, inside
     * FOOT_RADIUS, are guarded. */
    static boolean underFoot(class_1309 c, class_2338 q) {
        if (ToolBreak.on("footguard")) return false; // /toolbreak footguard: no guard
        var pos = c.method_19538();
        // The 0.01 offset picks the block stood on. Standing at y=64.0 gives foot 63.
        int foot = class_3532.method_15357(pos.field_1351 - 0.01);
        // Three planes are guarded: the foot block and the two beneath it.
        if (q.method_10264() > foot || q.method_10264() < foot - 2) return false; // only the lowest foot planes
        double dx = q.method_10263() + 0.5 - pos.field_1352, dz = q.method_10260() + 0.5 - pos.field_1350;
        // The distance is measured from cell centres. A diagonal neighbour (1,1) scores 2 ≤ 2.25
        // and is guarded. A cell two away scores 4 and is not.
        return dx * dx + dz * dz <= FOOT_RADIUS * FOOT_RADIUS;
    }

    // ---- queueing + guards ----

    private static void put(class_3218 w, class_2338 q, class_3222 c) {
        // The foot check runs before the plot check, so plot-world cells under the feet still
        // count as guarded.
        if (underFoot(c, q)) { guarded++; return; } // never dig under the feet
        // the plot world is never dug
        if (w.method_27983() == Plots.WORLD) { return; }
        // Positions from block iteration may be mutable and reused, so an immutable copy is
        // queued.
        BlockCutter.enqueue(w, q.method_10062(), c, STYLE, RULE);
        queued++;
    }

    /** topmost solid block with open space above it near refY in a (x,z) column. */
    static class_2338 surface(class_3218 w, double x, double refY, double z) {
        int top = class_3532.method_15357(refY);
        // The scan runs top-down from one above to two below floor(refY). It returns the highest
        // solid cell with open space above, or null if none of the four qualify.
        for (int dy = 1; dy >= -2; dy--) {
            var q = class_2338.method_49637(x, top + dy, z);
            class_2680 s = w.method_8320(q);
            if (s.method_26215() || s.method_26220(w, q).method_1110()) continue; // not solid
            class_2680 above = w.method_8320(q.method_10084());
            if (above.method_26215() || above.method_26220(w, q.method_10084()).method_1110()) return q;
        }
        return null;
    }

    /** one POSITION: the plant on top + the ground block itself, each at
     * most once per {@code seen}. */
    private static void dig(class_3218 w, class_2338 under, int rule,
                            class_3222 c, Set<Long> seen) {
        var above = under.method_10084();
        var as = w.method_8320(above);
        // A cell is marked seen before it is tested, so a rejected cell is never re-checked for
        // this cast.
        if (seen.add(above.method_10063()) && plant(w, above, as) && wants(as, rule)) put(w, above, c);
        var us = w.method_8320(under);
        if (seen.add(under.method_10063()) && wants(us, rule)) put(w, under, c);
    }

    // ---- the abilities ----

    /** forward line along {@code dir} with side offsets past 3 blocks: one
     * {@link #dig} per column. Returns blocks queued. */
    public static int slamLine(class_3218 w, class_3222 p, class_243 dir) {
        int rule = rule(w); if (rule <= 0) return 0;
        var flat = new class_243(dir.field_1352, 0, dir.field_1350);
        // A look straight up or down has no horizontal heading, so nothing is dug.
        if (flat.method_1027() < 1e-6) return 0;
        var f = flat.method_1029();
        var side = new class_243(-f.field_1350, 0, f.field_1352); // horizontal perpendicular
        var o = p.method_19538();
        int before = queued;
        var seen = new LinkedHashSet<Long>();
        // This samples t = 1.4, 1.85, … up to about 5.0, roughly nine columns.
        for (double t = 1.4; t <= 5.2; t += 0.45) {
            var c = o.method_1019(f.method_1021(t));
            // The reference height is always the caster's feet, so only ground within one above to
            // two below that level is found.
            var g = surface(w, c.field_1352, o.field_1351 - 0.5, c.field_1350);
            if (g != null) dig(w, g, rule, p, seen);
            // Side digs happen only where the truncated t·10 is a multiple of 3. For example, 36
            // (t≈3.65) is even and offsets to +side, and 45 (t≈4.55) is odd and offsets to −side.
            if (t > 3.0 && ((int) (t * 10)) % 3 == 0) {
                var offset = c.method_1019(side.method_1021(0.9 * (((int) (t * 10)) % 2 == 0 ? 1 : -1)));
                var go = surface(w, offset.field_1352, o.field_1351 - 0.5, offset.field_1350);
                if (go != null) dig(w, go, rule, p, seen);
            }
        }
        return queued - before;
    }

    /**
     * digs the ground under a target; {@code ravine} also digs the four
     * neighbouring columns. Returns blocks queued.
     */
    public static int pit(class_3218 w, class_3222 p, class_1309 t,
                          boolean ravine) {
        int rule = rule(w); if (rule <= 0) return 0;
        int before = queued;
        var seen = new LinkedHashSet<Long>();
        var c = t.method_19538();
        // the floor under the target
        var g0 = surface(w, c.field_1352, c.field_1351 - 0.5, c.field_1350);
        if (g0 == null) return 0;
        dig(w, g0, rule, p, seen);
        if (ravine) {
            for (var d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                // The +0.5 centres each neighbour column. The height reference stays at the
                // target's feet.
                var g = surface(w, g0.method_10263() + d[0] + 0.5, c.field_1351 - 0.5, g0.method_10260() + d[1] + 0.5);
                if (g != null) dig(w, g, rule, p, seen);
            }
        }
        return queued - before;
    }

    /**
     * forward cone from {@code eye} along {@code look} (20° half-angle);
     * {@code pwr} scales the reach. At most {@link #CONE_MAX} blocks are
     * queued, nearest first. Returns blocks queued.
     */
    public static int blastCone(class_3218 w, class_3222 p, class_243 eye, class_243 look, float pwr) {
        int rule = rule(w); if (rule <= 0) return 0;
        var f = look.method_1027() < 1e-6 ? null : look.method_1029();
        if (f == null) return 0;
        // pwr 0 gives 6.6·0.85 ≈ 5.61. pwr 40 reaches the 1.1 cap, giving 7.26, and higher pwr
        // adds nothing.
        double range = 6.6 * class_3532.method_15350(0.85 + pwr / 160.0, 0.85, 1.1);
        double cosHalf = Math.cos(Math.toRadians(20.0)); // half-angle of the cone
        int before = queued;
        List<class_2338> cands = new ArrayList<>();
        for (class_2338 q : class_2338.method_10097(class_2338.method_49638(eye.method_1031(-range, -range, -range)),
                class_2338.method_49638(eye.method_1031(range, range, range)))) {
            class_243 v = class_243.method_24953(q).method_1020(eye);
            double along = v.method_1026(f);
            // Cells closer than 2.6 along the axis are skipped, which also excludes the eye cell,
            // so the normalised vector below is never zero.
            if (along < 2.6 || along > range) continue; // skip the near shell and past the reach
            if (v.method_1029().method_1026(f) < cosHalf) continue;
            if (wants(w.method_8320(q), rule)) cands.add(q.method_10062());
        }
        // Sorting before the cap keeps the nearest CONE_MAX.
        cands.sort(Comparator.comparingDouble(q -> q.method_19770(eye))); // nearest first
        int placed = 0;
        for (var q : cands) {
            if (placed >= CONE_MAX) break;
            // Cells spared by the foot or plot guard still use up a slot, so fewer than CONE_MAX
            // may be queued.
            put(w, q, p);
            placed++;
        }
        return queued - before;
    }

    /**
     * clears plants within {@code r} of the player, from one block below to
     * two above their feet. Returns blocks queued.
     */
    public static int mow(class_3218 w, class_3222 p, double r) {
        // Mowing skips wants(). Any rule above 0 clears plants regardless of hardness.
        if (rule(w) <= 0) return 0;
        int before = queued;
        var o = p.method_19538();
        int span = (int) Math.ceil(r);
        var at = class_2338.method_49638(o);
        // The box spans ceil(r) horizontally. The circle test below trims its corners.
        for (class_2338 q : class_2338.method_10097(at.method_10069(-span, -1, -span), at.method_10069(span, 2, span))) {
            double dx = q.method_10263() + 0.5 - o.field_1352, dz = q.method_10260() + 0.5 - o.field_1350;
            if (dx * dx + dz * dz > r * r || !plant(w, q, w.method_8320(q))) continue;
            put(w, q, p);
        }
        return queued - before;
    }
}
