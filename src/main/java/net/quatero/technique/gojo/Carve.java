package net.quatero.technique.gojo;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

// Limitless terrain carving: each source keeps one job of queued cells, cut in the order they
// were added under the shared gojoBlocksPerTick budget and GojoModule.BLOCK_RULE.
final class Carve {
    private Carve() {}

    // most cells looked at in one tick, so a job of cells already gone can't stall a tick
    static final int EXAMINE_PER_TICK = 4096;

    // one source's cells; a cell is queued at most once per job
    static final class Job {
        final class_5321<class_1937> world;
        // only server players keep a UUID; other casters cut as ambient
        @Nullable final UUID player;
        // packed position and dust style, in cut order
        private final ArrayDeque<long[]> cells = new ArrayDeque<>();
        private final LongOpenHashSet seen = new LongOpenHashSet();
        // cells ever queued, and cells really cut
        int added, cut;
        private boolean live;

        Job(class_3218 world, @Nullable class_1309 owner) {
            this.world = world.method_27983();
            this.player = owner instanceof class_3222 ? owner.method_5667() : null;
        }

        // queues the cells not seen before, in list order; a drained job rejoins the tick
        void addAll(List<class_2338> ps, int style) {
            for (class_2338 p : ps) {
                long k = p.method_10063();
                if (seen.add(k)) {
                    cells.add(new long[] {k, style});
                    added++;
                }
            }
            if (!live && !cells.isEmpty()) {
                live = true;
                JOBS.add(this);
            }
        }
    }

    // jobs with cells left, oldest first
    static final List<Job> JOBS = new ArrayList<>();

    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Carve::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
    }

    static void clear() {
        for (Job j : JOBS) j.live = false;
        JOBS.clear();
    }

    // a new job for the path of {@code by}; null in the domain world or when the owner may not
    // cut at all (an NPC with block damage off)
    @Nullable
    static Job start(class_3218 world, @Nullable class_1309 owner, @Nullable class_1297 by) {
        if (world.method_27983() == DomainManager.WORLD || GojoNpcBrain.blockRule(owner, 1) < 1) return null;
        return new Job(world, owner);
    }

    // queues a sphere's solid cells centre-out on the job, or on a new one when none is given
    static void sphere(class_3218 world, @Nullable class_1309 owner, @Nullable Job job, class_243 c, double r, int style) {
        if (job == null) job = start(world, owner, null);
        if (job != null) job.addAll(Cut.sphereCells(world, c, r), style);
    }

    // the first block on from→to that the cut at {@code rule} would not take, where a boring orb
    // stops; null when everything on the way can be bored through
    @Nullable
    static class_3965 boreStop(class_3218 world, class_1297 orb, @Nullable class_1309 caster,
            class_243 from, class_243 to, int rule) {
        if (from.method_1025(to) < 1e-12) return null;
        MinecraftServer server = world.method_8503();
        UUID player = caster instanceof class_3222 ? caster.method_5667() : null;
        return class_1922.method_17744(from, to, null, (ctx, p) -> {
            class_2680 state = world.method_8320(p);
            class_265 shape = state.method_26220(world, p);
            // empty cells and cells the cut will take let the orb through
            if (shape.method_1110() || BlockCutter.wouldCut(server, world, p, state, player, rule)) return null;
            // null when the ray passes this cell's shape by: keep walking
            return shape.method_1092(from, to, p.method_10062());
        }, ctx -> null);
    }

    // drains the jobs in order within the per-tick budget
    static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) return;
        int cap = Math.max(1, GojoModule.CONFIG.gojoBlocksPerTick);
        int used = 0, examined = 0;
        BlockCutter.Dust dust = new BlockCutter.Dust();
        outer:
        for (Job job : JOBS) {
            class_3218 w = server.method_3847(job.world);
            while (!job.cells.isEmpty()) {
                if (used >= cap || examined >= EXAMINE_PER_TICK) break outer;
                long[] c = job.cells.peek();
                int spent = BlockCutter.cutOne(server, w, class_2338.method_10092(c[0]), job.player, (int) c[1],
                        GojoModule.BLOCK_RULE, used, cap, dust);
                // over budget: the cell waits for the next tick
                if (spent == BlockCutter.LATER) break outer;
                job.cells.poll();
                examined++;
                if (spent > 0) {
                    job.cut++;
                    used += spent;
                }
            }
        }
        JOBS.removeIf(j -> {
            if (!j.cells.isEmpty()) return false;
            j.live = false;
            return true;
        });
        dust.send();
    }
}
