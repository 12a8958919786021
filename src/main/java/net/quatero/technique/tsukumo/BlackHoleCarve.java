/*
 * Carves a terrain figure around an origin block, a few cells per server tick. start builds a Job
 * whose offset list comes from shape, sorted nearest first and cached for the last radius/depth/up
 * triple, and queues it in JOBS. tick is registered by init for the end of each server tick. It
 * walks the jobs in list order, cutting one offset at a time through BlockCutter.cutOne under a
 * unit budget and an examine budget shared by all jobs, then drops finished jobs. Static counters
 * keep totals and timings, and clear empties the queue when the server stops.
 */
package net.quatero.technique.tsukumo;

import it.unimi.dsi.fastutil.longs.LongArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Terrain carve: shape зависит только от config (radius/depth/up), а не от origin. */
public final class BlackHoleCarve {
    private BlackHoleCarve() {}

    /** Job: выкусывание шара/купола вокруг origin, блоки по 1. */
    public static final class Job {
        final class_5321<class_1937> world;
        @Nullable final UUID player;
        public final class_2338 origin;
        /** Offsets, отсортированные по distance² от origin. */
        final long[] order;
        public final float radius;
        public final float depth;
        public final float up;
        /**
         * Index of the next offset to try; the job counts as done once it reaches order.length.
         */
        int next;
        public int cut;       // сколько ячеек реально разрушено
        public int examined;  // сколько ячеек обработано
        /**
         * Set from the tick's running unit count, which includes units spent on jobs earlier in
         * the list during the same tick.
         */
        public int maxUnits;  // максимум units за тик
        /**
         * Distance of the last examined offset from origin, taken from the packed key as
         * sqrt(key/4); for example, offset (3,0,4) has key 100, giving front 5.
         */
        public float front;
        public long startedAt;
        /**
         * Stays -1 until tick records the finishing server tick, which keeps finished from being
         * counted twice.
         */
        public long doneAt = -1L;

        Job(class_3218 w, class_2338 origin, @Nullable class_1309 player, long[] order,
            float radius, float depth, float up) {
            this.world = w.method_27983();
            // Any attacker not of type class_3222 is stored as null.
            this.player = player instanceof class_3222 ? player.method_5667() : null;
            this.origin = origin;
            this.order = order;
            this.radius = radius;
            this.depth = depth;
            this.up = up;
            startedAt = w.method_8503().method_3780();
        }

        public boolean done() {
            return next >= order.length;
        }

        public int pending() {
            return order.length - next;
        }

        public int cells() {
            return order.length;
        }

        public float doneRadius() {
            return done() ? radius : BlackHoleCarve.doneRadius(front, radius, depth);
        }
    }

    /** Активные выкусывания. */
    static final List<Job> JOBS = new ArrayList<>();
    /** Суммарные stats. */
    public static int started, finished, lastUnits, maxUnits, totalCut;
    /** Время последнего тика и максимум. */
    public static long lastNanos, maxNanos;
    /** Последний запущенный job. */
    @Nullable public static Job last;
    /** Кэш отсортированных offsets. */
    private static long[] cached;

    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(BlackHoleCarve::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
    }

    public static void clear() {
        JOBS.clear();
        lastUnits = 0;
        last = null;
    }

    public static int pending() {
        int n = 0;
        for (Job job : JOBS) {
            n += job.pending();
        }
        return n;
    }

    /**
     * Turns the spherical front distance into a horizontal radius for an ellipsoid with vertical
     * semi-axis d: it gives 0 at front = d and r at front = r. For example, r=10, d=6, front=8
     * gives sqrt(28/0.64) ≈ 6.61. If d ≥ r, the front itself is used, capped at r.
     */
    public static float doneRadius(float front, float r, float d) {
        if (d >= r) return Math.min(r, front);
        if (front <= d) return 0f;
        return (float) Math.min(r, Math.sqrt((front * front - d * d) / (1f - d * d / (r * r))));
    }

    /** Параметры закэшированной фигуры. */
    private static float cR = -1, cD = -1, cU = -1;

    /**
     * Layout: bits from 32 up hold d2x4, and bits 20–29, 10–19 and 0–9 hold dx, dy and dz offset
     * by 512. Each offset must lie in -512..511 to fit its 10 bits. Because the distance sits
     * highest, sorting the raw longs orders cells by distance.
     */
    static long pack(int d2x4, int dx, int dy, int dz) {
        return ((long) d2x4 << 32) | ((long) (dx + 512) << 20) | ((long) (dy + 512) << 10) | (dz + 512);
    }

    /**
     * Reverses pack's dx field; uy and uz do the same for their fields.
     */
    static int ux(long v) {
        return (int) (v >> 20 & 1023) - 512;
    }

    static int uy(long v) {
        return (int) (v >> 10 & 1023) - 512;
    }

    static int uz(long v) {
        return (int) (v & 1023) - 512;
    }

    /**
     * Offsets выкусывания, сортированы по distance².
     */
    static synchronized long[] shape(float radius, float depth, float up) {
        // A hit needs the exact same float triple, and it returns the same array instance each
        // time.
        if (cached != null && cR == radius && cD == depth && cU == up) {
            return cached;
        }
        // The bounding box has (2r+1)²·(d+u+1) slots, so raw can never overflow; for example,
        // radius 12, depth 6, up 3 gives 25·25·10 = 6250.
        int r = (int) Math.ceil(radius), d = (int) Math.ceil(depth), u = (int) Math.ceil(up);
        long[] raw = new long[(2 * r + 1) * (2 * r + 1) * (d + u + 1)];
        int n = 0;
        for (int dy = -d; dy <= u; dy++) {
            // эллипсоид: вниз полуось depth, вверх полуось up.
            double rr = dy < 0 ? dy / Math.max(0.5, depth) : dy / Math.max(0.5, up);
            // k is the squared horizontal scale of this layer. A layer is skipped when |dy|
            // exceeds its semi-axis, and Math.max(0.5, …) avoids dividing by zero when depth or up
            // is 0. For example, depth 6 and dy=-3 give k=0.75.
            double k = 1 - rr * rr;
            if (k < 0) continue;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if ((double) (dx * dx + dz * dz) / (radius * radius) > k) continue;
                    // The sort key is the true 3D squared distance, even though the figure is an
                    // ellipsoid.
                    raw[n++] = pack((dx * dx + dy * dy + dz * dz) * 4, dx, dy, dz);
                }
            }
        }
        long[] out = Arrays.copyOf(raw, n);
        // Sorts by distance, breaking ties by the packed dx, dy, dz.
        LongArrays.radixSort(out);
        cached = out;
        cR = radius;
        cD = depth;
        cU = up;
        return out;
    }

    /**
     * Строит фигуру из config заранее, в фоне.
     */
    static void prewarm() {
        // Skips the work when the cache already matches config; otherwise shape runs on the common
        // async pool, so a later start with the same config gets a cache hit.
        StarRageConfig c = cfg();
        if (cached != null
                && cR == c.bhCarveRadius
                && cD == c.bhCarveDepth
                && cU == c.bhCarveUp) {
            return;
        }
        CompletableFuture.runAsync(() -> shape(c.bhCarveRadius, c.bhCarveDepth, c.bhCarveUp));
    }

    @Nullable
    static Job start(class_3218 w, class_2338 at, @Nullable class_1309 attacker) {
        // No job is started in the domain world unless "domaincarve" is on, nor when
        // StarBlocks.rule is ≤ 0 or "crater" is on.
        if (w.method_27983() == DomainManager.WORLD && !StarBreak.on("domaincarve")) return null;
        if (StarBlocks.rule(w) <= 0 || StarBreak.on("crater")) return null;
        StarRageConfig c = cfg();
        // carve196: фиксированная фигура 12 вместо config.
        boolean mouths = StarBreak.on("carve196");
        float r = mouths ? 12f : c.bhCarveRadius, d = mouths ? 12f : c.bhCarveDepth, u = mouths ? 12f : c.bhCarveUp;
        Job job = new Job(w, at, attacker, shape(r, d, u), r, d, u);
        JOBS.add(job);
        started++;
        // BlackHoleEntity reads last to find its own job, so last has to point at the job just
        // added.
        last = job;
        return job;
    }

    /**
     * Per-tick: продолжает все активные jobs с общим бюджетом.
     */
    static void tick(MinecraftServer server) {
        // Cleared even when idle, so the stats show 0 units on ticks with no jobs.
        lastUnits = 0;
        if (JOBS.isEmpty()) return;
        long t0 = System.nanoTime();
        StarRageConfig c = cfg();
        // Both budgets are shared by every job and have floors of 1 unit and 64 cells. Jobs
        // earlier in JOBS are served first, and later ones wait while the budget runs out.
        int limit = Math.max(1, c.bhCarvePerTick);
        int examineLimit = Math.max(64, c.bhCarveExaminePerTick);
        int n = 0, examined = 0;
        // One dust collector serves the whole tick and is sent once at the end.
        BlockCutter.Dust dust = new BlockCutter.Dust(Math.max(0, c.bhCarveDustPerTick));
        for (Job job : JOBS) {
            if (n >= limit || examined >= examineLimit) break;
            class_3218 w = server.method_3847(job.world);
            // When the world can't be resolved, the job is forced to done; it is counted as
            // finished below and then removed.
            if (w == null) {
                job.next = job.order.length;
                continue;
            }
            while (!job.done() && n < limit && examined < examineLimit) {
                long v = job.order[job.next];
                // cutOne receives the running unit count and the limit. It returns -1 to stop this
                // job for now; otherwise it returns the units spent, where 0 means nothing was
                // cut.
                int was = BlockCutter.cutOne(server, w, job.origin.method_10069(ux(v), uy(v), uz(v)),
                        job.player, 31, TsukumoModule.BLOCK_RULE, n, limit, dust);
                // next is not advanced, so the same offset is retried on the next tick.
                if (was == -1) break; // застрял — на следующий тик
                job.next++;
                job.examined++;
                examined++;
                job.front = (float) Math.sqrt((v >>> 32) / 4.0);
                if (was > 0) {
                    n += was;
                    job.cut++;
                    totalCut++;
                }
            }
            job.maxUnits = Math.max(job.maxUnits, n);
            if (job.done() && job.doneAt < 0) {
                job.doneAt = server.method_3780();
                finished++;
            }
        }
        // Removal happens after the loop, so JOBS is not modified while it is being iterated.
        JOBS.removeIf(Job::done);
        lastUnits = n;
        maxUnits = Math.max(maxUnits, n);
        dust.send();
        lastNanos = System.nanoTime() - t0; // включая send
        maxNanos = Math.max(maxNanos, lastNanos);
    }
}
