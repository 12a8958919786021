/*
 * Breaks blocks for projection strikes without doing it all in one tick. carve and carveSwept
 * collect candidate cells around a path, keep only those breakable at the world's current
 * block-rule level, and enqueue jobs into one static queue that is shared across worlds. Each
 * server tick drains that queue through BlockCutter.cutOne under a unit budget, rechecking every
 * job first. softFor returns the same breakability test as a live predicate so callers can probe
 * cells without queueing them.
 */
package net.quatero.technique.naoya;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2389;
import net.minecraft.class_2404;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_4262;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Queued block breaking for projection strikes, worked off under a per-tick budget. */
public final class Shatter {
    public static final int GLASS = 20; // strength passed to BlockCutter for each cut

    private Shatter() {}

    /**
     * The position is stored as a packed long. player is the UUID of a player user, or null for
     * any other user.
     */
    private record Job(class_5321<class_1937> world, long pos, @Nullable UUID player) {}

    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
    /**
     * Counters for reporting: total blocks broken, units spent on the last tick, and the peak
     * units spent in one tick.
     */
    public static int broken, lastUnits, maxUnits;

    static ProjectionConfig cfg() { return NaoyaModule.CONFIG; }

    /** Whether a strike may break this state at the given block rule level. */
    public static boolean breakable(class_2680 s, int power) {
        // Power 0 or less never breaks anything. Level 1 admits a fixed set of block classes, tags
        // and blocks, and level 2 and up adds a second set. A class_2404 block carrying a
        // non-empty fluid is always rejected.
        return power > 0 && !s.method_26215()
                && (s.method_26227().method_15769() || !(s.method_26204() instanceof class_2404))
                && ((s.method_26204() instanceof class_4262
                || (s.method_26204() instanceof class_2389 && !s.method_27852(class_2246.field_10576))
                || s.method_26164(class_3481.field_15503) || s.method_26164(class_3481.field_20339)
                || s.method_26164(class_3481.field_15462)
                || s.method_27852(class_2246.field_10479) || s.method_27852(class_2246.field_10214)
                || s.method_27852(class_2246.field_10112) || s.method_27852(class_2246.field_10313)
                || s.method_27852(class_2246.field_10428))
                || (power >= 2 && (s.method_26164(class_3481.field_29822) || s.method_26164(class_3481.field_15466)
                || s.method_27852(class_2246.field_10255)
                || s.method_26164(class_3481.field_15481) || s.method_27852(class_2246.field_10491) || s.method_27852(class_2246.field_10477)))); // level 2 and up
    }

    /** Predicate for blocks this user's strike would cut; null when block breaking is off. */
    static @Nullable Predicate<class_2338> softFor(class_1309 user) {
        if (!(user.method_37908() instanceof class_3218 sw)) return null;
        int power = NaoyaModule.BLOCK_RULE.level(sw);
        if (power <= 0) return null;
        UUID owner = user instanceof class_1657 op ? op.method_5667() : null;
        // The predicate reads the block state each time it is called, so it reflects the world at
        // probe time rather than at creation.
        return pos -> {
            class_2680 s = sw.method_8320(pos);
            return breakable(s, power) && BlockCutter.wouldCut(sw.method_8503(), sw, pos, s, owner, power);
        };
    }

    /** Queue blocks along the segment a to b, sampled every ~0.5 blocks, ahead of other pending jobs. */
    static void carveSwept(class_1309 user, class_243 a, class_243 b) {
        if (!(user.method_37908() instanceof class_3218 sw)) return;
        int power = NaoyaModule.BLOCK_RULE.level(sw);
        if (power <= 0) return;
        UUID owner = user instanceof class_1657 op ? op.method_5667() : null;
        Set<Long> cells = new LinkedHashSet<>();
        // The path is sampled about every 0.5 blocks. For example, a length of 3 gives n=6 and
        // seven samples at i/6.
        int n = Math.max(1, (int) Math.ceil(a.method_1022(b) / 0.5));
        for (int i = 0; i <= n; i++) {
            class_243 p = a.method_35590(b, (double) i / n);
            // Each sample covers a 3×3 column, three cells tall, starting at its own height. The
            // LinkedHashSet drops duplicate cells while keeping path order.
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy <= 2; dy++) for (int dz = -1; dz <= 1; dz++)
                cells.add(class_2338.method_49637(p.field_1352 + dx * 0.6, p.field_1351 + dy, p.field_1350 + dz * 0.6).method_10063());
        }
        for (long c : cells) {
            if (QUEUE.size() >= 4096) break;
            // addFirst reverses the collected order, so cells near b sit at the very head and are
            // cut before older jobs. The 4096 cap stops collection as soon as it is reached.
            if (breakable(sw.method_8320(class_2338.method_10092(c)), power)) QUEUE.addFirst(new Job(sw.method_27983(), c, owner));
        }
    }

    /** Queue blocks along the trace up to `upto`, then a sphere of radius r around `around`. */
    static void carve(class_1309 user, Trace line, int upto, class_243 around, double r) {
        if (!(user.method_37908() instanceof class_3218 sw)) return;
        int power = NaoyaModule.BLOCK_RULE.level(sw);
        if (power <= 0) return;
        Set<Long> cand = new LinkedHashSet<>();
        // Trace samples are offset by whole blocks and taken only up to the trace's own length.
        for (int t = 0; t <= Math.min(upto, line.ticks); t++) {
            class_243 p = line.at(t);
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy <= 2; dy++) for (int dz = -1; dz <= 1; dz++)
                cand.add(class_2338.method_49637(p.field_1352 + dx, p.field_1351 + dy, p.field_1350 + dz).method_10063());
        }
        int ri = (int) Math.ceil(r);
        class_2338 c0 = class_2338.method_49638(around);
        for (int dx = -ri; dx <= ri; dx++) for (int dy = -ri; dy <= ri; dy++) for (int dz = -ri; dz <= ri; dz++) {
            // This is a sphere test with a 0.5 slack. For r=2.5 (ri=3), offset (2,1,1) with d²=6
            // is inside, while (2,2,0) with d²=8 is outside.
            if (dx * dx + dy * dy + dz * dz <= r * r + 0.5)
                cand.add(c0.method_10069(dx, dy, dz).method_10063());
        }
        UUID owner = user instanceof class_1657 op ? op.method_5667() : null;
        for (long c : cand) {
            if (QUEUE.size() >= 4096) break;
            if (breakable(sw.method_8320(class_2338.method_10092(c)), power))
                QUEUE.add(new Job(sw.method_27983(), c, owner));
        }
    }

    static void tick(MinecraftServer server) {
        // The value resets first so it reads 0 on idle ticks.
        lastUnits = 0;
        if (QUEUE.isEmpty()) return;
        int cap = Math.max(1, cfg().projectionBlocksPerTick);
        int used = 0;
        BlockCutter.Dust dust = new BlockCutter.Dust();
        while (!QUEUE.isEmpty() && used < cap) {
            Job j = QUEUE.peek();
            class_3218 sw = server.method_3847(j.world);
            class_2338 pos = class_2338.method_10092(j.pos);
            // The rule level is read again for each job because it may have changed since
            // queueing. A missing world or a block that is no longer breakable is dropped without
            // spending budget.
            int power = sw == null ? 0 : NaoyaModule.BLOCK_RULE.level(sw);
            if (sw == null || !breakable(sw.method_8320(pos), power)) { QUEUE.poll(); continue; }
            int r = BlockCutter.cutOne(server, sw, pos, j.player, GLASS, NaoyaModule.BLOCK_RULE, used, cap, dust);
            if (r == -1) break; // budget spent — keep the job for the next tick
            QUEUE.poll();
            // A result of 0 still removes the job but adds neither units nor a broken count.
            if (r > 0) { used += r; broken++; }
        }
        lastUnits = used; maxUnits = Math.max(maxUnits, used);
        // Dust gathered across the whole drain is sent once, after the loop.
        dust.send();
    }

    static void clear() { QUEUE.clear(); }

    public static int pending() { return QUEUE.size(); }
}
