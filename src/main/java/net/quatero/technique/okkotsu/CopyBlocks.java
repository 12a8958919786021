/*
 * Decides which blocks copied techniques may break and queues them with BlockCutter, using a block
 * rule level that OkkotsuModule.BLOCK_RULE supplies per world. Level 0 or below disables cutting
 * entirely; level 1 admits only blocks tagged BlockCutter.SOFT; from level 2 each shape widens
 * this differently, with waves and craters adding earthy blocks, beams taking any non-air block,
 * and firstSolid deferring to BlockCutter.canCut. waveSweep, crater and beam sample points over a
 * shape and enqueue each allowed block with STYLE, while firstSolid instead traces a line for the
 * first block the rule does not let through.
 */
package net.quatero.technique.okkotsu;

import java.util.HashSet;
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
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

/**
 * Block-breaking geometry for copied techniques.
 */
public final class CopyBlocks {
    private CopyBlocks(){}

    /**
     * Style code passed with every enqueue in this class.
     */
    public static final int STYLE = 20;

    static int rule(class_3218 world){
        return OkkotsuModule.BLOCK_RULE.level(world);
    }

    // Loose ground blocks that block rule level 2 also lets copied techniques cut.
    static boolean earthy(class_2680 s){
        return s.method_26164(class_3481.field_29822)
            || s.method_26164(class_3481.field_15466)
            || s.method_27852(class_2246.field_10255) || s.method_27852(class_2246.field_10477)
            || s.method_27852(class_2246.field_10491) || s.method_27852(class_2246.field_10460)
            || s.method_27852(class_2246.field_10114) || s.method_27852(class_2246.field_22090)
            || s.method_27852(class_2246.field_37576) || s.method_27852(class_2246.field_27879)
            || s.method_26164(class_3481.field_15481);
    }

    /** Queues the block at {@code pos} for cutting by a wave if the block rule allows it. */
    static boolean waveCuts(class_3218 world, class_2338 pos, class_1309 source){
        // Besides the rule and tag checks, the block must pass BlockCutter.wouldCut at level 2,
        // given the caster's UUID only when it is a player; true means the block was queued.
        int s = rule(world);
        class_2680 state = world.method_8320(pos);
        if(s <= 0 || state.method_26215()) return false;
        boolean cut = state.method_26164(BlockCutter.SOFT)
            || (s >= 2 && earthy(state));
        if(!cut || !BlockCutter.wouldCut(world.method_8503(), world, pos, state,
            source instanceof class_3222 sp
                ? sp.method_5667() : null, 2)) return false;
        BlockCutter.enqueue(world, pos, source, STYLE, OkkotsuModule.BLOCK_RULE);
        return true;
    }

    /** Cuts across a wave's width × height cross-section at its start, midpoint and end. */
    static void waveSweep(class_3218 world, class_243 start, class_243 end, class_243 normal,
        float width, float height, class_1309 source){
        // side is the normal turned a quarter turn about the vertical, with its y dropped. The
        // wave is sampled at d of 0, 0.5 and 1 on a 0.9-block grid: width 3 gives offsets -1.5,
        // -0.6, 0.3 and 1.2, since the next step, 2.1, passes 1.5.
        if(rule(world) <= 0) return;
        class_243 side = new class_243(-normal.field_1350, 0, normal.field_1352);
        for(float d = 0f; d <= 1f; d += 0.5f){
            class_243 c = start.method_35590(end, d);
            for(float s = -width / 2f; s <= width / 2f; s += 0.9f)
                for(float y = -height / 2f; y <= height / 2f; y += 0.9f){
                    class_2338 p = class_2338.method_49638(c.method_1019(side.method_1021(s)).method_1031(0, y, 0));
                    if(world.method_8320(p).method_26215()) continue;
                    waveCuts(world, p, source);
                }
        }
    }

    /** Impact crater around {@code center}; its radius grows with the block rule level. */
    static void crater(class_3218 world, class_2338 center, class_1309 source){
        // Radius is 1.5 at level 1 and 2.5 from level 2, checked by squared distance inside a box
        // only three blocks tall. At level 2 reach is 3, and offset (2,0,1) at squared distance 5
        // is kept while (2,1,2) at 9 is skipped.
        int s = rule(world);
        if(s <= 0) return;
        double limit = s >= 2 ? 2.5 : 1.5;
        int reach = (int)Math.ceil(limit);
        for(class_2338 p : class_2338.method_10097(center.method_10069(-reach, -1, -reach), center.method_10069(reach, 1, reach))){
            if(p.method_10262(center) > limit * limit) continue;
            class_2680 bs = world.method_8320(p);
            if(bs.method_26215() || !(bs.method_26164(BlockCutter.SOFT)
                || (s >= 2 && earthy(bs)))) continue;
            BlockCutter.enqueue(world, p.method_10062(), source, STYLE, OkkotsuModule.BLOCK_RULE);
        }
    }

    /** First solid block between {@code eye} and {@code end} that the block rule
     *  does not let a copied technique cut, or null if there is none. */
    @Nullable
    static class_3965 firstSolid(class_1309 caster, class_243 eye, class_243 end, boolean livingBlocks){
        // Samples every 0.5 blocks from eye toward end; a sample passes if it is air, has an empty
        // collision shape, or is cuttable under the rule (canCut at level 2 and up, the SOFT tag
        // at level 1, nothing at level 0). The hit is placed at the sample point, not the block
        // face, with a fixed direction constant.
        if(!(caster.method_37908() instanceof class_3218 world)) return null;
        int s = rule(world);
        class_243 axis = end.method_1020(eye);
        double len = axis.method_1033();
        class_243 step = axis.method_1029();
        for(double d = 0; d <= len; d += 0.5){
            class_243 p = eye.method_1019(step.method_1021(d));
            class_2338 bp = class_2338.method_49638(p);
            class_2680 bs = world.method_8320(bp);
            if(bs.method_26215() || bs.method_26220(world, bp).method_1110()
                || (s >= 2 ? BlockCutter.canCut(bs, 2)
                : (s == 1 && bs.method_26164(BlockCutter.SOFT)))) continue;
            return new class_3965(p, class_2350.field_11036, bp, false);
        }
        return null;
    }

    /** Cuts a cylinder along the beam axis; the cross-section radius is capped at 2.6 blocks. */
    static void beam(class_3218 world, class_243 eye, class_243 axis, float len, float radius, class_1309 source){
        // side and up form a frame across the axis; the helper vector becomes x when the axis's y
        // exceeds 0.9 in magnitude, keeping the cross product away from zero. The disc radius is
        // capped at 2.6, so a radius of 5 cuts like 2.6.
        int s = rule(world);
        if(s <= 0) return;
        class_243 side = axis.method_1036(Math.abs(axis.field_1351) > 0.9
            ? new class_243(1, 0, 0) : new class_243(0, 1, 0)).method_1029();
        class_243 up = axis.method_1036(side).method_1029();
        Set<class_2338> seen = new HashSet<>();
        float maxRadius = Math.min(radius, 2.6f);
        for(double d = 0; d <= len; d += 0.6){
            class_243 c = eye.method_1019(axis.method_1021(d));
            for(float a = -maxRadius; a <= maxRadius; a += 0.7f)
                for(float b = -maxRadius; b <= maxRadius; b += 0.7f){
                    if(a * a + b * b > maxRadius * maxRadius) continue;
                    class_2338 p = class_2338.method_49638(c.method_1019(side.method_1021(a)).method_1019(up.method_1021(b)));
                    // Overlapping samples, 0.6 apart along the axis and 0.7 across it, often land
                    // in the same block; the set queues each block once.
                    if(!seen.add(p)) continue;
                    class_2680 bs = world.method_8320(p);
                    // At level 2 and above any non-air block is queued here, with no SOFT, earthy
                    // or wouldCut check.
                    if(bs.method_26215() || (s == 1 && !bs.method_26164(BlockCutter.SOFT))) continue;
                    BlockCutter.enqueue(world, p.method_10062(), source, STYLE, OkkotsuModule.BLOCK_RULE);
                }
        }
    }
}
