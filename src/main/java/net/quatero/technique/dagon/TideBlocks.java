package net.quatero.technique.dagon;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1309;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2402;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/// Block changes made by the tide: some blocks are doused, others washed away.
///
/// Positions are queued and applied a budgeted number per tick; each one is checked again when it is applied,
/// against the world's block rule, the mob game rule for non-player casters, and [BlockCutter#mayEdit].
final class TideBlocks {
    private TideBlocks() {}

    /// One queued block: its world, packed position, the player behind it (if any) and whether a non-player caster queued it.
    record Job(class_5321<class_1937> world, long pos, @Nullable UUID player, boolean mob) {
        @Nullable
        public UUID player() {
            return player;
        }
    }

    static TideConfig cfg() {
        return DagonModule.CONFIG;
    }

    /**
     * One queue serves all worlds; each job carries its world key and jobs are applied in the
     * order they were queued.
     */
    private static final Deque<Job> QUEUE = new ArrayDeque<>();
    // Counters of applied and refused block changes.
    public static int washed;
    public static int doused;
    public static int skipped;

    /**
     * 0 turns tide block changes off, 1 allows dousing only, and 2 or more also allows washing;
     * the "rule0" switch forces 2.
     */
    static int level(class_1937 world) {
        return TideBreak.on("rule0") ? 2 : DagonModule.BLOCK_RULE.level(world);
    }

    static void disc(class_3218 world, class_243 c, double r, @Nullable class_1309 caster) {
        // The rule is checked here and again when each job is applied.
        if (level(world) == 0) return;
        int reach = (int) Math.ceil(r);
        class_2338 origin = class_2338.method_49638(c);
        // A flat disc of radius r, one block below and above the centre.
        for (int cx = -reach; cx <= reach; cx++)
            for (int cz = -reach; cz <= reach; cz++) {
                // Example r = 2.5: reach is 3, (3, 0) gives 9 > 6.25 and is skipped, while (2, 1)
                // gives 5 and is kept.
                if (cx * cx + cz * cz > r * r) continue;
                for (int dy = -1; dy <= 1; dy++)
                    push(world, origin.method_10069(cx, dy, cz), caster);
            }
    }

    // A single column: the given block and the one above it.
    static void column(class_3218 world, class_2338 floor, @Nullable class_1309 caster) {
        if (level(world) == 0) return;
        push(world, floor, caster);
        push(world, floor.method_10084(), caster);
    }

    private static void push(class_3218 world, class_2338 pos, @Nullable class_1309 caster) {
        // Full queue: the new block is dropped.
        if (QUEUE.size() > 6000) return;
        // A player caster is recorded by UUID; any other non-null caster sets mob, and a null
        // caster sets neither.
        UUID player = caster instanceof class_3222 p ? p.method_5667() : null;
        QUEUE.add(new Job(world.method_27983(), pos.method_10063(), player, caster != null && player == null));
    }

    /// Whether the tide may wash this block away.
    static boolean washable(class_2680 st) {
        if (TideBreak.on("wash")) return false;
        // Air and blocks holding a fluid are never washed.
        if (st.method_26215() || !st.method_26227().method_15769()) return false;
        class_2248 b = st.method_26204();
        if (b instanceof class_2402 || b instanceof class_2323 || st.method_26164(class_3481.field_15500)) return false;
        if (st.method_27852(class_2246.field_9983)) return false;
        if (st.method_27852(class_2246.field_10424) || st.method_27852(class_2246.field_10422) || st.method_27852(class_2246.field_10316)
                || st.method_27852(class_2246.field_10027) || st.method_27852(class_2246.field_10613) || st.method_27852(class_2246.field_10369)) return false;
        return !st.method_51366();
    }

    /// Blocks the tide removes as doused rather than washing them away.
    static boolean douse(class_2680 st) {
        return st.method_26164(class_3481.field_21952) || st.method_27852(class_2246.field_10477);
    }

    static void tick(MinecraftServer server) {
        // A setting of 0 or below still applies one change per tick.
        int budget = Math.max(1, cfg().dagonBlocksPerTick);
        while (budget > 0 && !QUEUE.isEmpty()) {
            Job e = QUEUE.poll();
            class_3218 world = server.method_3847(e.world());
            // Jobs whose world is not loaded are dropped.
            if (world == null) continue;
            // The rule can change while blocks are queued.
            int level = level(world);
            if (level == 0) continue;

            class_2338 pos = class_2338.method_10092(e.pos());
            class_2680 st = world.method_8320(pos);
            boolean doused = douse(st);
            boolean wash = level >= 2 && washable(st);
            // Jobs that would change nothing are dropped without using budget.
            if (!doused && !wash) continue;

            // The budget counts blocks that would change, refused ones included.
            budget--;
            // Non-player casters are checked against the mob game rule.
            if (e.mob() && !world.method_8450().method_8355(class_1928.field_19388)) {
                skipped++;
                continue;
            }
            if (!BlockCutter.mayEdit(server, world, pos, e.player())) {
                skipped++;
                continue;
            }

            // Dousing takes priority over washing when a block qualifies for both.
            if (doused) {
                // Doused blocks are removed without drops.
                world.method_8650(pos, false);
                // Qualified because the local doused shadows this counter.
                TideBlocks.doused++;
                continue;
            }
            // Drops are taken from the state and block entity before the block becomes air.
            class_2248.method_9610(st, world, pos, st.method_31709() ? world.method_8321(pos) : null);
            // Flag 3 notifies neighbours and sends the change to clients.
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            washed++;
        }
    }

    /// How many block jobs are still queued.
    static int backlog() {
        return QUEUE.size();
    }

    static void clear() {
        // Pending jobs are discarded, not applied.
        QUEUE.clear();
    }
}
