package net.quatero.technique.tsukumo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Block cutting for Star Rage moves: the fist, the wall, the ball's path and stop,
 * grooves, the whirl, craters and the black hole. Every cell is queued through
 * {@link BlockCutter} under the module's block rule, and cells under the caster's
 * feet are left alone.
 */
public final class StarBlocks {

    /** Style id for cells queued by these moves. */
    public static final int STYLE = 30;
    /** Style id for suck-in cuts. */
    public static final int SUCK = 31;

    private StarBlocks() { }

    /** Block rule level for this world. */
    static int rule(class_3218 world) {
        return TsukumoModule.BLOCK_RULE.level(world);
    }

    /** Earth-like blocks that rule level 2 lets the moves cut. */
    static boolean earthy(class_2680 state) {
        return state.method_26164(class_3481.field_29822) || state.method_26164(class_3481.field_15466)
                || state.method_27852(class_2246.field_10255) || state.method_27852(class_2246.field_10477)
                || state.method_27852(class_2246.field_10491) || state.method_27852(class_2246.field_10460)
                || state.method_27852(class_2246.field_10114) || state.method_27852(class_2246.field_22090)
                || state.method_27852(class_2246.field_37576) || state.method_27852(class_2246.field_27879)
                || state.method_26164(class_3481.field_15481)
                || state.method_27852(class_2246.field_10359) || state.method_27852(class_2246.field_10343);
    }

    /** Queue one cell; returns cells queued (guard-skips count only into {@link #guarded}). */
    private static int put(class_3218 world, class_2338 pos, @Nullable class_1309 caster, int style) {
        // A null caster skips the foot guard entirely, so caster-less cuts can reach any cell,
        // including under extraGuard.
        if (caster != null && underFoot(caster, pos)) {
            // Guard skips return 0, so callers that add up put() results, like crater, count only
            // cells really queued.
            guarded++;
            return 0;
        }
        // pos may be a mutable position reused by the caller's box iteration, so a fixed copy is
        // queued.
        BlockCutter.enqueue(world, pos.method_10062(), caster, style, TsukumoModule.BLOCK_RULE);
        return 1;
    }

    /** True if {@code pos} lies under the caster's feet or under {@link #extraGuard}. */
    static boolean underFoot(class_1309 caster, class_2338 pos) {
        // The footguard switch turns off both the feet guard and extraGuard.
        if (StarBreak.on("footguard")) {
            return false;
        }
        return guards(caster.method_19538(), pos) || extraGuard != null && guards(extraGuard, pos);
    }

    /** Cells skipped because they lay under a guarded position. */
    public static int guarded;
    /** Craters dug, and the cells queued by the last one. */
    public static int craters, lastCrater;
    /** Extra position guarded besides the caster's feet. */
    @Nullable
    static class_243 extraGuard;

    private static boolean guards(class_243 feet, class_2338 pos) {
        var config = TsukumoModule.CONFIG;
        // The -0.01 makes feet resting on a block face guard that block. Feet at y=64.0 give floor
        // 63; feet at y=64.5 give floor 64.
        int floor = class_3532.method_15357(feet.field_1351 - 0.01);
        // Guarded layers run from floor down to floor - depth, inclusive. A negative depth counts
        // as 0, leaving only the floor layer. Cells above the floor are never guarded.
        if (pos.method_10264() > floor || pos.method_10264() < floor - Math.max(0, config.starFootGuardDepth)) {
            return false;
        }
        // horizontal circle around the guarded position
        double dx = pos.method_10263() + 0.5 - feet.field_1352;
        double dz = pos.method_10260() + 0.5 - feet.field_1350;
        // Measured from cell centres. With radius 1.5 and feet at x=10.5, z=10.5, the corner cells
        // give 1+1=2 <= 2.25, so a 3x3 column of cells is guarded.
        return dx * dx + dz * dz <= config.starFootGuardRadius * config.starFootGuardRadius;
    }

    /**
     * Whether a block should be cut at rule level {@code rule}: soft blocks from level 1,
     * earth ({@code earth}) or any cuttable solid ({@code solid}) from level 2.
     */
    private static boolean wants(class_3218 world, class_2338 pos, class_2680 state,
                                 int rule, boolean earth, boolean solid) {
        // Air is never cut, and rule 0 turns off all cutting, soft blocks included.
        if (state.method_26215() || rule <= 0) {
            return false;
        }
        // Soft blocks need only rule 1 and ignore the earth and solid flags.
        if (state.method_26164(BlockCutter.SOFT)) {
            return true;
        }
        if (rule < 2) {
            return false;
        }
        // Either flag is enough: earth takes earthy blocks, and solid takes anything canCut allows
        // at level 2.
        return earth && earthy(state) || solid && BlockCutter.canCut(state, 2);
    }

    // ── fist ────────────────────────────────────────────────────────
    /**
     * From level 3, cuts soft and earth blocks in a 3x3x3 cube just ahead of the fist.
     */
    static void fist(class_3218 world, class_243 from, class_243 dir, int grade, class_1309 caster) {
        int rule = rule(world);
        if (rule <= 0 || grade < 3) {
            return;
        }
        // The centre is 0.8 times dir ahead of from, so the cube sits ahead of the fist only as
        // far as dir's length allows.
        class_2338 center = class_2338.method_49638(from.method_1019(dir.method_1021(0.8)));
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-1, -1, -1), center.method_10069(1, 1, 1))) {
            if (wants(world, pos, world.method_8320(pos), rule, true, false)) {
                put(world, pos, caster, STYLE);
            }
        }
    }

    // ── wall ────────────────────────────────────────────────────────
    /**
     * Cuts at the hit cell; from level 5 with rule level 2 this widens to a 3x3x3
     * cube and also takes cuttable solids.
     */
    static void wall(class_3218 world, class_2338 hit, class_2350 normal, int grade, class_1309 caster) {
        int rule = rule(world);
        if (rule <= 0) {
            return;
        }
        // Reach 1 spans a 3x3x3 cube around hit; reach 0 is the hit cell alone.
        int reach = grade >= 5 && rule >= 2 ? 1 : 0;
        for (class_2338 pos : class_2338.method_10097(hit.method_10069(-reach, -reach, -reach),
                hit.method_10069(reach, reach, reach))) {
            // Solids follow grade alone here, but wants() only reaches them from rule 2.
            if (wants(world, pos, world.method_8320(pos), rule, true, grade >= 5)) {
                put(world, pos, caster, STYLE);
            }
        }
    }

    // ── ball ────────────────────────────────────────────────────────
    /**
     * Cuts blocks along the ball's path. Returns a point half a block short of the
     * first solid block that is not cut, or {@code null} if nothing stops the path.
     */
    @Nullable
    static class_243 ballPath(class_3218 world, class_243 start, class_243 end, int grade, class_1309 caster) {
        int rule = rule(world);
        class_243 delta = end.method_1020(start);
        double len = delta.method_1033();
        // A zero-length path cuts nothing and has no stop point.
        if (len < 0.0001) {
            return null;
        }
        class_243 step = delta.method_1021(1.0 / len);
        class_2338 last = null;
        // Samples every 0.3 blocks from the start. The last sample can fall up to 0.3 short of
        // end, and a path shorter than one step checks only the start.
        for (double d = 0; d <= len; d += 0.3) {
            class_243 p = start.method_1019(step.method_1021(d));
            class_2338 pos = class_2338.method_49638(p);
            // Only back-to-back repeats are skipped. A cell that the path leaves and re-enters is
            // checked again.
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            class_2680 state = world.method_8320(pos);
            // Air and cells with an empty collision shape are passed over unless they are soft.
            if (state.method_26215() || state.method_26220(world, pos).method_1110()
                    && !state.method_26164(BlockCutter.SOFT)) {
                continue;
            }
            // Soft blocks need rule 1. Earth needs rule 2 and grade 3.
            boolean cuttable = rule >= 1 && state.method_26164(BlockCutter.SOFT)
                    || rule >= 2 && grade >= 3 && earthy(state);
            // Only server players pass their UUID to wouldCut. Other casters pass null.
            if (cuttable && BlockCutter.wouldCut(world.method_8503(), world, pos, state,
                    caster instanceof class_3222 player ? player.method_5667() : null, rule)) {
                put(world, pos, caster, STYLE);
                if (rule >= 2 && grade >= 3) {
                    // stronger hits also take the six neighbours
                    for (class_2350 dir : class_2350.values()) {
                        class_2338 side = pos.method_10093(dir);
                        if (wants(world, side, world.method_8320(side), rule, true, false)) {
                            put(world, side, caster, STYLE);
                        }
                    }
                }
            } else if (!state.method_26220(world, pos).method_1110()) {
                return p.method_1020(step.method_1021(0.5));
            }
        }
        return null;
    }

    /**
     * Cuts where a ball stops: one cell, or a 3x3x3 pocket (cuttable solids included)
     * from level 4 with rule level 2.
     */
    static void ballStop(class_3218 world, class_243 tip, class_243 at, int grade, class_1309 caster) {
        int rule = rule(world);
        if (rule <= 0) {
            return;
        }
        // The centre is 0.8 times at beyond tip.
        class_2338 center = class_2338.method_49638(tip.method_1019(at.method_1021(0.8)));
        // Reach 1 gives a 3x3x3 pocket, and grade 4 also lets wants() take solids.
        int reach = grade >= 4 && rule >= 2 ? 1 : 0;
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-reach, -reach, -reach),
                center.method_10069(reach, reach, reach))) {
            if (wants(world, pos, world.method_8320(pos), rule, true, grade >= 4)) {
                put(world, pos, caster, STYLE);
            }
        }
    }

    /**
     * Cuts a groove along {@code dir} on the horizontal plane: soft blocks at the path
     * line and one cell above and below it, earth below it from rule level 2.
     */
    static void groove(class_3218 world, class_243 start, class_243 dir, float length, class_1309 caster) {
        // With halfWidth 0 each step samples only the path line.
        groove(world, start, dir, length, 0, caster);
    }

    /**
     * Variant where {@code halfWidth} widens the groove across the path.
     */
    static void groove(class_3218 world, class_243 start, class_243 dir, float length, float halfWidth,
                       class_1309 caster) {
        int rule = rule(world);
        if (rule <= 0) {
            return;
        }
        // Only the horizontal heading counts: y is dropped before normalizing.
        class_243 forward = dir.method_18805(1.0, 0.0, 1.0).method_1029();
        // forward turned a quarter turn in the horizontal plane: forward (1,0,0) gives right
        // (0,0,1).
        class_243 right = new class_243(-forward.field_1350, 0.0, forward.field_1352);
        // Samples overlap every 0.5 along and across at three heights, so packed positions make
        // each cell queue once.
        Set<Long> done = new HashSet<>();
        for (double d = 0; d <= length; d += 0.5) {
            // The 1e-6 keeps the far edge when rounding leaves w just past it. halfWidth 1 samples
            // -1, -0.5, 0, 0.5, 1.
            for (double w = -halfWidth; w <= halfWidth + 1e-6; w += 0.5) {
                class_243 p = start.method_1019(forward.method_1021(d)).method_1019(right.method_1021(w));
                for (int dy = -1; dy <= 1; dy++) {
                    class_2338 pos = class_2338.method_49637(p.field_1352, p.field_1351 + dy, p.field_1350);
                    if (!done.add(pos.method_10063())) {
                        continue;
                    }
                    class_2680 state = world.method_8320(pos);
                    // Earth is only taken in the layer below the path, never at or above it.
                    boolean under = dy < 0;
                    if (state.method_26164(BlockCutter.SOFT) || rule >= 2 && under && earthy(state)) {
                        put(world, pos, caster, STYLE);
                    }
                }
            }
        }
    }

    // ── whirl ───────────────────────────────────────────────────────
    /**
     * Clears soft blocks in a cylinder of {@code radius} from the centre's level up to
     * three cells above it, nearest first, then cuts twelve grooves fanning outwards.
     */
    static void whirl(class_3218 world, class_243 center, float radius, int grade, class_1309 caster) {
        if (rule(world) <= 0) {
            return;
        }
        class_2338 origin = class_2338.method_49638(center);
        int r = (int) Math.ceil(radius);
        List<class_2338> candidates = new ArrayList<>();
        // The box runs r cells out and 0 to 3 cells up from the centre's cell. The circle test
        // below trims it to radius.
        for (class_2338 pos : class_2338.method_10097(origin.method_10069(-r, 0, -r), origin.method_10069(r, 3, r))) {
            double dx = pos.method_10263() + 0.5 - center.field_1352;
            double dz = pos.method_10260() + 0.5 - center.field_1350;
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }
            // Only soft blocks are cleared here, at every rule level.
            if (!world.method_8320(pos).method_26164(BlockCutter.SOFT)) {
                continue;
            }
            candidates.add(pos.method_10062());
        }
        // Cells are queued nearest to center first.
        candidates.sort(Comparator.comparingDouble(p -> p.method_19770(center)));
        for (class_2338 pos : candidates) {
            put(world, pos, caster, STYLE);
        }
        int spokes = 12;
        for (int k = 0; k < spokes; k++) {
            // Spokes are 30 degrees apart. Each grade turns the whole fan a further 0.13 rad.
            double angle = 2 * Math.PI * k / spokes + 0.13 * grade;
            // Each spoke starts 1.4 blocks out. Lengths cycle 0.55, 0.65 and 0.75 of radius, so
            // radius 10 gives 5.5, 6.5 and 7.5.
            groove(world, center.method_1031(Math.cos(angle) * 1.4, 0.0, Math.sin(angle) * 1.4),
                    new class_243(Math.cos(angle), 0.0, Math.sin(angle)),
                    (float) (radius * (0.55 + 0.1 * (k % 3))), caster);
        }
    }

    // ── crater ──────────────────────────────────────────────────────
    /**
     * Dig out a dome: cuttable blocks in an ellipsoid, nearest first, capped at
     * {@code cap} cells. Returns the cells actually queued after caps/guards.
     */
    static int crater(class_3218 world, class_243 center, float radius, float squash,
                      @Nullable class_1309 caster, int cap) {
        int rule = rule(world);
        // A radius of 0.3 or less, like the crater switch below, returns before the crater counter
        // is touched.
        if (rule <= 0 || radius <= 0.3F) {
            return 0;
        }
        if (StarBreak.on("crater")) {
            return 0;
        }
        int rx = (int) Math.ceil(radius);
        // squash is floored at 0.3 so the vertical axis never collapses: radius 4 with squash 0.1
        // gives ry = ceil(1.2) = 2.
        int ry = (int) Math.ceil(radius * Math.max(squash, 0.3F));
        class_2338 origin = class_2338.method_49638(center);
        List<class_2338> candidates = new ArrayList<>();
        for (class_2338 pos : class_2338.method_10097(origin.method_10069(-rx, -ry, -rx),
                origin.method_10069(rx, ry, rx))) {
            // Offsets are scaled by each semi-axis. A cell centre is inside when the squared sum
            // is at most 1.
            double dx = (pos.method_10263() + 0.5 - center.field_1352) / radius;
            double dy = (pos.method_10264() + 0.5 - center.field_1351) / (radius * Math.max(squash, 0.3F));
            double dz = (pos.method_10260() + 0.5 - center.field_1350) / radius;
            if (dx * dx + dy * dy + dz * dz > 1.0) {
                continue;
            }
            class_2680 state = world.method_8320(pos);
            // Earth is always allowed; cuttable solids only from rule 2.
            if (!wants(world, pos, state, rule, true, rule >= 2)) {
                continue;
            }
            candidates.add(pos.method_10062());
        }
        // Nearest first, so the cap trims the outer shell.
        candidates.sort(Comparator.comparingDouble(p -> p.method_19770(center)));
        int queued = 0;
        for (class_2338 pos : candidates) {
            // A cap of 0 or less queues nothing but still counts a crater. Guard-skipped cells do
            // not use up the cap.
            if (queued >= cap) {
                break;
            }
            queued += put(world, pos, caster, STYLE);
        }
        // Counted even when no cell was queued.
        craters++;
        lastCrater = queued;
        return queued;
    }

    // ── black hole ──────────────────────────────────────────────────
    /**
     * Starts a {@link BlackHoleCarve} at {@code center}; returns its cell count, or 0
     * when no carve was started.
     */
    static int blackHole(class_3218 world, class_243 center, @Nullable class_1309 caster) {
        BlackHoleCarve.Job job = BlackHoleCarve.start(world, class_2338.method_49638(center), caster);
        return job == null ? 0 : job.cells();
    }
}
