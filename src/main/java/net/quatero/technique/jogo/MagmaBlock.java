/*
 * Defines the magma block, whose four-stage COOL property sets its light and how hard it slows
 * living entities. Placement schedules the first block tick; each tick asks HOLD and Molten
 * whether to wait or turn the block to rock, and server-side collisions go to Molten.contact. HOLD
 * and CLIENT_IMMUNE are public writable hooks whose defaults never hold and never exempt.
 */
package net.quatero.technique.jogo;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/** Magma left by the lava technique; cooling is driven by {@link Molten}. */
public class MagmaBlock extends class_2248 {

    /**
     * Stages 0 to 3 index LIGHT and choose the slowdown; new blocks start at 0.
     */
    public static final class_2758 COOL = class_2758.method_11867("cool", 0, 3);
    /**
     * 14/16 of a block tall and returned for all three shape queries, so entities stand 2 pixels
     * below a full block.
     */
    private static final class_265 SHAPE =
            class_2248.method_9541(0, 0, 0, 16, 14, 16);
    /** Light level by cool stage. */
    public static final int[] LIGHT = {15, 13, 8, 3};
    /** True while cooling at a position has to wait. */
    public static BiPredicate<class_1937, class_2338> HOLD =
            (w, p) -> false;
    /** Entities exempt from the client-side slowdown. */
    public static Predicate<class_1297> CLIENT_IMMUNE = e -> false;

    public MagmaBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9595().method_11664().method_11657(COOL, 0));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(COOL);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public class_265 method_25959(class_2680 state, class_1922 world, class_2338 pos) {
        return SHAPE;
    }

    @Override
    public boolean method_9526(class_2680 state) {
        return true;
    }

    @Override
    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
        super.method_9615(state, world, pos, oldState, notify);
        // Newly placed magma schedules its first cooling check.
        if (!world.field_9236 && !oldState.method_27852(this)) {
            world.method_39279(pos, this, JogoModule.CONFIG.lavaCoolTicks + 60);
        }
    }

    @Override
    public void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
        // HOLD and tracked magma re-check later; untracked magma turns to rock now.
        if (HOLD.test(world, pos)) {
            // Held blocks re-check every 200 ticks and tracked ones every 100, so a block turns to
            // rock here only once HOLD is false and Molten no longer tracks it.
            world.method_39279(pos, this, 200);
        } else if (!Molten.tracked(world, pos)) {
            Molten.toRock(world, pos);
        } else {
            world.method_39279(pos, this, 100);
        }
    }

    @Override
    public void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {
        if (!(entity instanceof class_1309 living)) return;
        int cool = state.method_11654(COOL);
        if (world.field_9236) {
            // Stages 0 and 1 scale motion by 0.5 horizontally and 0.6 vertically, stage 2 by 0.8
            // and 0.9, and stage 3 does not slow at all.
            if (cool <= 2 && !CLIENT_IMMUNE.test(entity)) {
                entity.method_5844(state, cool <= 1 ? new class_243(0.5, 0.6, 0.5) : new class_243(0.8, 0.9, 0.8));
            }
            return;
        }
        // Reached only off the client, so the world is cast to the server world type; non-living
        // entities returned at the top.
        Molten.contact((class_3218) world, pos, cool, living, state);
    }
}
