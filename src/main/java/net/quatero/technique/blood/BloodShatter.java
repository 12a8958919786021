package net.quatero.technique.blood;

import java.util.ArrayDeque;
import java.util.UUID;

import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2389;
import net.minecraft.class_2404;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_4262;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Block breaking for blood attacks.
 *
 * Positions are queued and drained a limited number per tick through BlockCutter under the
 * blood block rule. Thin blocks such as plants need rule level 1, soft terrain needs level 2.
 */
public final class BloodShatter {

    public static final int STYLE = 22;

    private BloodShatter() {
    }

    static BloodConfig cfg() {
        return BloodModule.CONFIG;
    }

    /**
     * Whether a block can be broken at the given rule level.
     */
    public static boolean breakable(class_2680 s, int tier) {
        // A rule level of 0 or below disables breaking entirely.
        if (tier <= 0 || s.method_26215()) {
            return false;
        }
        // Fluid blocks themselves are never broken.
        if (!s.method_26227().method_15769() && s.method_26204() instanceof class_2404) {
            return false;
        }
        // && binds tighter than ||: thin blocks break at level 1 and up, soft blocks only at 2 and
        // up.
        return thin(s) || tier >= 2 && soft(s);
    }

    /** Checks whether the block at the position would be broken, without breaking it. */
    static boolean wouldBreak(class_3218 w, class_2338 p, @Nullable class_1309 cause) {
        final int tier = BloodModule.BLOCK_RULE.level(w);
        final UUID owner = cause instanceof class_1657 pl ? pl.method_5667() : null;
        final class_2680 s = w.method_8320(p);
        return breakable(s, tier)
            && BlockCutter.wouldCut(w.method_8503(), w, p, s, owner, Math.max(tier, 2));
    }

    /**
     * Only the world key, the packed position and the player id are kept. The world is looked up
     * again when the job runs and may be gone by then.
     */
    private record Job(class_5321<class_1937> world, long pos, @Nullable UUID player) {
    }

    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
    public static int broken;

    /**
     * Plants and similar blocks that break at any rule level.
     */
    static boolean thin(class_2680 s) {
        return s.method_26204() instanceof class_4262
            || s.method_26204() instanceof class_2389 && !s.method_27852(class_2246.field_10576)
            || s.method_26164(class_3481.field_15503) || s.method_26164(class_3481.field_20339)
            || s.method_26164(class_3481.field_15462) || s.method_27852(class_2246.field_10479)
            || s.method_27852(class_2246.field_10214) || s.method_27852(class_2246.field_10112)
            || s.method_27852(class_2246.field_10313) || s.method_27852(class_2246.field_10428)
            || s.method_27852(class_2246.field_10343);
    }


    static boolean soft(class_2680 s) {
        return s.method_26164(class_3481.field_29822) || s.method_26164(class_3481.field_15466)
            || s.method_27852(class_2246.field_10255) || s.method_26164(class_3481.field_15481)
            || s.method_27852(class_2246.field_10491) || s.method_27852(class_2246.field_10477);
    }

    static void enqueue(class_3218 w, class_2338 p, @Nullable class_1309 cause, boolean front) {
        // At most 4096 jobs are queued. Further requests are dropped silently, front requests
        // included.
        if (QUEUE.size() >= 4096) {
            return;
        }
        final Job j = new Job(w.method_27983(), p.method_10063(),
            cause instanceof class_1657 pl ? pl.method_5667() : null);
        if (front) {
            // Front jobs run before everything already queued.
            QUEUE.addFirst(j);
        } else {
            QUEUE.add(j);
        }
    }

    static void tick(MinecraftServer s) {
        if (QUEUE.isEmpty()) {
            return;
        }
        // At least one block per tick, even if bloodBlocksPerTick is 0 or negative.
        int budget = Math.max(1, cfg().bloodBlocksPerTick);
        int broke = 0;
        final BlockCutter.Dust parts = new BlockCutter.Dust();
        // broke sums the cost from the cutter, so one job can use several units and the last job
        // can overshoot the budget.
        while (!QUEUE.isEmpty() && broke < budget) {
            final Job j = QUEUE.peek();
            final class_3218 w = s.method_3847(j.world);
            final class_2338 p = class_2338.method_10092(j.pos);
            // The rule level is read when the job runs, not when it was queued.
            final int tier = w == null ? 0 : BloodModule.BLOCK_RULE.level(w);
            if (w == null || !breakable(w.method_8320(p), tier)) {
                // World gone or block no longer breakable: drop the job.
                QUEUE.poll();
                continue;
            }
            final int cost = BlockCutter.cutOne(s, w, p, j.player, STYLE,
                BloodModule.BLOCK_RULE, broke, budget, parts);
            // The job stays at the head, so nothing queued behind it runs this tick.
            if (cost == -1) {
                // Keep the job and retry next tick.
                break;
            }
            QUEUE.poll();
            // A zero cost removes the job without counting it or using budget.
            if (cost > 0) {
                broke += cost;
                broken++;
            }
        }
        // Particles from all jobs this tick go out in one send, even when nothing broke.
        parts.send();
    }

    static void clear() {
        QUEUE.clear();
    }
}
