/*
 * Picks the block positions a cut should remove: a sphere, a tube along an axis, a trench carved
 * down to the ground under a horizontal axis, or the cells along a segment. Each shape scans a box
 * of candidate cells and keeps only those that pass solid, or in the trench case those that are
 * non-air below a ground block found by ground. Results come back ordered nearest the centre first
 * or along the axis. sphere hands its cells to BlockCutter one by one and reports how many it
 * queued.
 */
package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

// block selection geometry: solidity, sphere, tube, trench, ground test and
// line cells.
final class Cut {
    private Cut() {}

    // non-air block at p, only inside the build height and loaded chunks
    static boolean solid(class_3218 world, class_2338 p) {
        // The top bound is exclusive, so a y equal to the height limit is rejected before any
        // chunk lookup.
        if (p.method_10264() < world.method_31607() || p.method_10264() >= world.method_31600()) return false;
        // An arithmetic shift by four turns a block coordinate into a chunk coordinate and floors
        // negatives, so x = -1 maps to chunk -1. A null chunk counts as not solid.
        var chunk = world.method_14178().method_21730(p.method_10263() >> 4, p.method_10260() >> 4);
        return chunk != null && !chunk.method_8320(p).method_26215();
    }

    // block cut rule level, zero when off
    static int rule(class_3218 world, boolean hit) {
        return hit ? GojoModule.BLOCK_RULE.level(world) : 0;
    }

    // solid cells in a sphere, sorted centre-out
    static List<class_2338> sphereCells(class_3218 world, class_243 c, double r) {
        class_2338 centre = class_2338.method_49638(c);
        // Rounding the radius up makes the scanned cube cover the whole sphere: r = 2.3 gives ir =
        // 3, so 7³ = 343 candidates are tested.
        int ir = class_3532.method_15384(r);
        List<class_2338> out = new ArrayList<>();
        for (int dx = -ir; dx <= ir; dx++) for (int dy = -ir; dy <= ir; dy++) for (int dz = -ir; dz <= ir; dz++) {
            class_2338 p = centre.method_10069(dx, dy, dz);
            // Squared distances are compared, so no square root is taken per cell.
            if (class_243.method_24953(p).method_1025(c) <= r * r && solid(world, p)) out.add(p);
        }
        out.sort(Comparator.comparingDouble(p -> class_243.method_24953(p).method_1025(c)));
        return out;
    }

    // queues the sphere's solid cells for cutting; returns the queued count
    static int sphere(class_3218 world, @Nullable class_1309 owner, class_243 c, double r, int stage) {
        // When this check fails, no cells are scanned and 0 is returned.
        if (GojoNpcBrain.blockRule(owner, 1) < 1) return 0;
        List<class_2338> cells = sphereCells(world, c, r);
        // The returned count is the number of cells found and handed on, whatever the cutter later
        // does with each one.
        for (class_2338 p : cells) BlockCutter.enqueue(world, p, owner, stage, GojoModule.BLOCK_RULE);
        return cells.size();
    }

    // solid cells inside a tube along o+t*d, range (a,b], radius rAt(t)
    static List<class_2338> tubeCells(class_3218 world, class_243 o, class_243 d, double a, double b,
            DoubleUnaryOperator rAt) {
        class_243 lo = o.method_1019(d.method_1021(a)), hi = o.method_1019(d.method_1021(b));
        // The box is padded by the larger of the two end radii, rounded up, plus one block.
        int ir = class_3532.method_15384(Math.max(rAt.applyAsDouble(a), rAt.applyAsDouble(b))) + 1;
        int minX = class_3532.method_15357(Math.min(lo.field_1352, hi.field_1352)) - ir, maxX = class_3532.method_15357(Math.max(lo.field_1352, hi.field_1352)) + ir;
        int minY = class_3532.method_15357(Math.min(lo.field_1351, hi.field_1351)) - ir, maxY = class_3532.method_15357(Math.max(lo.field_1351, hi.field_1351)) + ir;
        int minZ = class_3532.method_15357(Math.min(lo.field_1350, hi.field_1350)) - ir, maxZ = class_3532.method_15357(Math.max(lo.field_1350, hi.field_1350)) + ir;
        record Cell(class_2338 p, double t) {}
        List<Cell> out = new ArrayList<>();
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 p = new class_2338(x, y, z);
                    class_243 w = class_243.method_24953(p).method_1020(o);
                    // t is the dot product with d, so the perpendicular test below measures to the
                    // nearest axis point only when d has length one.
                    double t = w.method_1026(d);
                    // The range is half-open, so adjacent ranges such as (0,4] and (4,8] never
                    // select the same cell twice.
                    if (t <= a || t > b) continue;
                    double r = rAt.applyAsDouble(t);
                    if (w.method_1020(d.method_1021(t)).method_1027() > r * r) continue;
                    if (!solid(world, p)) continue;
                    out.add(new Cell(p, t));
                }
        // ordered along the axis
        out.sort(Comparator.comparingDouble(Cell::t));
        List<class_2338> poss = new ArrayList<>(out.size());
        for (Cell c : out) poss.add(c.p());
        return poss;
    }

    // trench cells along the horizontal projection of (o,d) from a to b,
    // carved down from the ground below the axis
    static List<class_2338> trenchCells(class_3218 world, class_243 o, class_243 d, double a, double b,
            float strength, double endClamp) {
        List<class_2338> out = new ArrayList<>();
        double dsq = d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350;
        double dl = Math.sqrt(dsq);
        // A nearly vertical direction, with horizontal length below 0.15, or an empty range yields
        // no cells.
        if (dl < 0.15 || b <= a) return out;
        double rMax = Purple.radiusAt(strength,
                Double.isNaN(endClamp) ? b : Math.min(b, endClamp)) + 1;
        double sa = o.field_1352 + d.field_1352 * a, sza = o.field_1350 + d.field_1350 * a;
        double sb = o.field_1352 + d.field_1352 * b, szb = o.field_1350 + d.field_1350 * b;
        int minX = class_3532.method_15357(Math.min(sa, sb) - rMax), maxX = class_3532.method_15357(Math.max(sa, sb) + rMax);
        int minZ = class_3532.method_15357(Math.min(sza, szb) - rMax), maxZ = class_3532.method_15357(Math.max(sza, szb) + rMax);
        record Cell(class_2338 p, double s) {}
        List<Cell> cells = new ArrayList<>();
        var mu = new class_2338.class_2339();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            double rx = x + 0.5 - o.field_1352, rz = z + 0.5 - o.field_1350;
            // The division by the horizontal squared length maps a column back to the parameter of
            // d. For example, with d = (1,0,0), a column at rx = 3.5 gets s = 3.5.
            double s = (rx * d.field_1352 + rz * d.field_1350) / dsq; // projection on the axis
            // Columns with s below 1.2 are skipped, so the trench never starts right at the
            // origin.
            if (s <= a || s > b || s < 1.2) continue;
            // The horizontal cross product divided by the horizontal length gives the column's
            // sideways distance from the axis.
            double perp = Math.abs(rx * d.field_1350 - rz * d.field_1352) / dl;
            double e = Double.isNaN(endClamp) ? s : Math.min(s, endClamp);
            double r = Purple.radiusAt(strength, e);
            // width taper past endClamp
            double taper = Double.isNaN(endClamp) ? 1
                    : Purple.trenchEndTaper(r, (s - endClamp) * dl);
            if (taper <= 0 || perp > r * taper) continue;
            var chunk = world.method_14178().method_21730(x >> 4, z >> 4);
            if (chunk == null) continue;
            double ys = o.field_1351 + d.field_1351 * e; // axis height over this column
            int yTop = Math.min(world.method_31600() - 1, class_3532.method_15357(ys));
            // The scan reaches r + 21 blocks below the axis. With ys = 70.4 and r = 3, it runs
            // from 70 down to 45.
            int yBot = Math.max(world.method_31607(), class_3532.method_15357(ys - r - 20 - 1));
            if (yTop < yBot) continue;
            int gy = Integer.MIN_VALUE; // topmost ground in the span
            for (int y = yTop; y >= yBot; y--)
                if (ground(chunk, mu.method_10103(x, y, z), chunk.method_8320(mu))) { gy = y; break; }
            // A column is skipped when it has no ground, or when its ground is the block the axis
            // itself passes through.
            if (gy == Integer.MIN_VALUE || gy == class_3532.method_15357(ys)) continue;
            // height of the bore bottom above the ground top
            double rr = ys - r - (gy + 1);
            double wHere = Purple.trenchHalfWidth(r, rr) * taper;
            if (perp > wHere) continue;
            double depth = Purple.trenchDepth(strength, s, r, rr) * taper;
            // With gy = 64 and a depth of 3, the floor is ceil(64 + 1 - 3 - 0.5) = 62, so ground
            // blocks 64, 63 and 62 are cut.
            int floor = class_3532.method_15384(gy + 1 - Purple.trenchDepthAt(depth, wHere, perp) - 0.5);
            // Every non-air block from the axis height down to the floor is taken, including
            // blocks standing above the ground.
            for (int y = yTop; y >= Math.max(floor, world.method_31607()); y--) {
                if (chunk.method_8320(mu.method_10103(x, y, z)).method_26215()) continue; // skip air
                cells.add(new Cell(new class_2338(x, y, z), s));
            }
        }
        // ordered along the axis
        cells.sort(Comparator.comparingDouble(Cell::s));
        List<class_2338> poss = new ArrayList<>(cells.size());
        for (Cell c : cells) poss.add(c.p());
        return poss;
    }

    // standing floor: non-air, non-empty collision shape, not logs or leaves
    static boolean ground(class_1922 view, class_2338 p, class_2680 state) {
        // Because of this test, trenchCells skips tree trunks and canopy and keeps scanning down
        // to the real floor.
        return !state.method_26215() && !state.method_26220(view, p).method_1110()
                && !state.method_26164(class_3481.field_15503) && !state.method_26164(class_3481.field_15475);
    }

    // solid cells along the ray from one point to another
    static List<class_2338> lineCells(class_3218 world, class_243 from, class_243 to) {
        List<class_2338> out = new ArrayList<>();
        // Coincident endpoints return an empty list without walking.
        if (from.method_1025(to) < 1e-12) return out;
        class_1922.method_17744(from, to, out, (acc, p) -> {
            if (solid(world, p)) acc.add(p.method_10062());
            // Returning null keeps the traversal going over the whole segment. Cells are collected
            // in out, and the traversal's own result is discarded.
            return null; // keep walking
        }, acc -> null);
        return out;
    }
}
