package net.quatero.jujutsu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Fb1235Break;
import net.quatero.domain.DomainManager;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2404;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7265;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Block damage from techniques.
 *
 * <p>Cuts are queued and applied at the end of each server tick, bounded by
 * {@code cutQueueMax} (queue size) and {@code cutBlocksPerTick} (units per
 * tick). Every cut goes through the player/mob-griefing checks and Fabric's
 * {@link PlayerBlockBreakEvents#BEFORE}, so protection mods can deny it.
 *
 * <p>{@link BlockRule} levels: 0 off, 1 soft blocks only, 2 any breakable block.
 */
public final class BlockCutter {
    private BlockCutter() {}

    /** The default rule, backed by {@code Quatero.CONFIG.defaultBlockDamage}. */
    public static final BlockRule RULE = new BlockRule("jjkSlashBlockDamage",
            () -> Quatero.CONFIG.defaultBlockDamage,
            v -> Quatero.CONFIG.defaultBlockDamage = v);

    /** Datapack tag: the only blocks cut at level 1. */
    public static final class_6862<class_2248> SOFT =
            class_6862.method_40092(class_7924.field_41254, Quatero.id("slash_soft"));

    /** Datapack tag: blocks never cut. */
    public static final class_6862<class_2248> IMMUNE =
            class_6862.method_40092(class_7924.field_41254, Quatero.id("slash_immune"));

    /** Budget cost of a block with a block entity, in plain-block units. */
    static final int BLOCK_ENTITY_UNITS = 8;

    /** Most queued jobs looked at in one tick. */
    static final int EXAMINE_PER_TICK = 4096;

    /** Dust styles sent to the client. */
    public static final int DUST = 0, SUCKED = 1, FLUNG = 2, PURPLE = 3, BORED = 4,
            MOLTEN = 5, VOLCANO = 6, FUGA = 7;

    public static final int SKIP = 0;
    public static final int LATER = -1;

    record Job(class_5321<class_1937> world, long pos, @Nullable UUID player, int style, BlockRule rule) {}

    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();

    /** Units spent by the last tick, decoration included. */
    public static int lastUnits;

    /** Units charged by {@link #spendDecor} since the last tick; counted against
        the next tick's budget. */
    private static int decorUnits;

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(BlockCutter::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
    }

    /**
     * Resolves the block's registry id so the three-argument overload can allow block entities
     * only from the "minecraft" namespace.
     */
    public static boolean canCut(class_2680 state, int level) {
        return canCut(state, level, class_7923.field_41175.method_10221(state.method_26204()));
    }

    /** Level 1: only {@link #SOFT}. Level 2: any block with non-negative
        hardness outside the excluded tags; block entities only from vanilla. */
    public static boolean canCut(class_2680 state, int level, class_2960 id) {
        if (level <= 0 || state.method_26215()) return false;
        // A class_2404 block whose fluid state isn't empty is never cut.
        if (!state.method_26227().method_15769() && state.method_26204() instanceof class_2404) return false;
        if (state.method_26164(IMMUNE)) return false;
        // Level 1 returns here, before the hardness test, so a block tagged SOFT is cut even with
        // negative hardness; any level above 2 is treated as 2.
        if (level == 1) return state.method_26164(SOFT);
        // Negative hardness marks an unbreakable block.
        return state.method_26204().method_36555() >= 0.0F && !state.method_26164(class_3481.field_17754)
                && (!state.method_31709() || "minecraft".equals(id.method_12836()));
    }

    public static void enqueue(class_3218 world, class_2338 pos, @Nullable class_1309 caster) {
        // Style 0 is DUST.
        enqueue(world, pos, caster, 0);
    }

    public static void enqueue(class_3218 world, class_2338 pos, @Nullable class_1309 caster, int style) {
        enqueue(world, pos, caster, style, RULE);
    }

    /**
     * Domain world and queue-cap rejections are silent: the caller gets no signal. Level, chunk
     * and permission checks happen only when the job runs, so a rule change after enqueue still
     * applies.
     */
    public static void enqueue(class_3218 world, class_2338 pos, @Nullable class_1309 caster, int style, BlockRule rule) {
        // No cutting in the domain dimension.
        if (world.method_27983() == DomainManager.WORLD) return;
        // Bound the backlog: past the cap further blocks are dropped.
        if (QUEUE.size() >= Quatero.CONFIG.cutQueueMax) return;
        // The position is packed to a long, so the job doesn't depend on the caller's position
        // object, which may be mutable. Only server players keep a UUID; other casters are queued
        // as ambient (null).
        QUEUE.add(new Job(world.method_27983(), pos.method_10063(),
                caster instanceof class_3222 ? caster.method_5667() : null, style, rule));
    }

    /** Rule by name, falling back to the default. */
    public static BlockRule ruleByName(String name) {
        BlockRule r = BlockRule.byName(name);
        // Never null: unknown names get the default rule.
        return r != null ? r : RULE;
    }

    /** Pending job count. */
    public static int backlog() {
        return QUEUE.size();
    }

    /** Drop all pending work and zero the counters. */
    public static void clear() {
        QUEUE.clear();
        lastUnits = 0;
        decorUnits = 0;
    }

    /** Charge a decoration entity against the per-tick cut budget
        ({@link #BLOCK_ENTITY_UNITS} for a {@code class_7265}, else 1). Returns
        false when over budget, not permitted, or an attack callback doesn't pass. */
    public static boolean spendDecor(class_3218 world, class_1297 decor, @Nullable class_1309 caster) {
        int units = decor instanceof class_7265 ? BLOCK_ENTITY_UNITS : 1;
        // Checked before any permission test, so a refused spend leaves decorUnits unchanged. The
        // limit is the whole per-tick budget, not what the queue leaves over.
        if (decorUnits + units > Quatero.CONFIG.cutBlocksPerTick) return false;
        class_1657 player = caster instanceof class_3222 sp ? sp : null;
        if (player != null) {
            if (!player.method_31549().field_7476
                    || !player.method_36971(world, decor.method_24515())) return false;
        } else if (!world.method_8450().method_8355(class_1928.field_19388)) return false;
        // A FakePlayer stands in for ambient casters so listeners always receive a player; any
        // result other than field_5811 vetoes.
        if (AttackEntityCallback.EVENT.invoker().interact(player != null ? player : FakePlayer.get(world),
                world, class_1268.field_5808, decor, null) != class_1269.field_5811) return false;
        // Charged only after every check has passed.
        decorUnits += units;
        return true;
    }

    /** Drain queued jobs within the per-tick budget that decoration ops pre-spend. */
    public static void tick(MinecraftServer server) {
        int budget = Quatero.CONFIG.cutBlocksPerTick;
        // Decoration spent since the last tick comes off this tick's budget. For example, budget
        // 64 with 16 decor units leaves 48 for the queue. Anything charged later counts against
        // the next tick.
        int units = decorUnits;
        int examined = 0;
        decorUnits = 0;
        Dust dust = new Dust();
        // Cap by examined jobs too so an inert backlog can't stall a tick.
        while (!QUEUE.isEmpty() && units < budget && examined < EXAMINE_PER_TICK) {
            Job job = QUEUE.peek();
            // method_3847 may return null for a world that is gone; cutOne then resolves level 0
            // and skips the job.
            int spent = cutOne(server, server.method_3847(job.world()), class_2338.method_10092(job.pos()),
                    job.player(), job.style(), job.rule(), units, budget, dust);
            // A LATER job is neither polled nor counted as examined.
            if (spent == LATER) break; // over budget: leave for next tick
            QUEUE.poll();
            // units can end above budget: the first block of a tick is never refused.
            units += spent;
            examined++;
        }
        // Includes the decoration units carried in from the previous interval.
        lastUnits = units;
        // One packet per (world, style) per tick.
        dust.send();
    }

    /** Cut one queued block. Returns the units spent, {@link #SKIP} when nothing
        was cut, and {@link #LATER} when the block would overrun {@code cap}
        given {@code used} units already spent. */
    public static int cutOne(MinecraftServer server, @Nullable class_3218 world, class_2338 pos,
                             @Nullable UUID player, int style, BlockRule rule,
                             int used, int cap, Dust dust) {
        // The mission override replaces the rule's level entirely, including the GLOBAL cap. A
        // null world gives level 0, so cutOneAt returns before it touches the world.
        return cutOneAt(server, world, pos, player, style, world == null ? 0
                : (MISSION_LEVEL.test(world) ? MISSION_LEVEL_VALUE.getAsInt() : rule.level(world)),
            used, cap, dust);
    }

    /** {@link #cutOne} with the rule already resolved to a {@code level}. */
    public static int cutOneAt(MinecraftServer server, @Nullable class_3218 world, class_2338 pos,
                               @Nullable UUID player, int style, int level, int used, int cap, Dust dust) {
        // >> 4 turns block coordinates into chunk coordinates, flooring for negatives: x = -17
        // gives chunk -2.
        if (level == 0 || !world.method_39425(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4)))
            return SKIP;
        class_2680 state = world.method_8320(pos);
        if (!canCut(state, level)) return SKIP;
        // A block whose state reports a block entity but has none at pos is charged 1 unit.
        class_2586 be = state.method_31709() ? world.method_8321(pos) : null;
        int units = be != null ? BLOCK_ENTITY_UNITS : 1;
        // A block bigger than the whole budget still goes through when it's first in the tick.
        if (used > 0 && used + units > cap) return LATER;
        // Permission is tested after the budget check, so a denied block is SKIP and costs
        // nothing.
        if (!allowed(server, world, pos, state, be, player)) return SKIP;
        // Drop the block entity's contents before the block is replaced.
        if (be != null) class_2248.method_9610(state, world, pos, be);
        // Gathered before the block goes: neighbours that are supported right now.
        List<class_2338> dependents = NO_PLANTS ? List.of() : supported(world, pos);
        // Replaced with the block form of its own fluid state, so a waterlogged block leaves its
        // fluid behind.
        world.method_8652(pos, world.method_8316(pos).method_15759(), 18);
        dust.add(world, style, pos, state);
        if (dependents.isEmpty()) return units;
        // Dependents cost a quarter unit each, at most what's left of the budget.
        return units + Math.min(
                (dropUnsupported(server, world, dependents, player, style, dust) + 3) / 4,
                Math.max(0, cap - used - units));
    }

    private static final boolean NO_PLANTS = Fb1235Break.on("plants");

    /** Most dependents dropped after one cut. */
    static final int DEPENDENTS_MAX = 24;

    /** A plain breakable block that isn't an opaque full cube. */
    private static boolean fragile(class_2680 state, class_1937 world, class_2338 pos) {
        // Unlike canCut, this ignores the level and the SOFT tag, so dependents drop even when the
        // cut ran at level 1.
        return !state.method_26215() && !state.method_31709() && !(state.method_26204() instanceof class_2404)
                && state.method_26204().method_36555() >= 0.0F && !state.method_26164(IMMUNE)
                && !state.method_26216(world, pos);
    }

    /** Fragile neighbours of {@code pos} that can currently stay where they are. */
    private static List<class_2338> supported(class_1937 world, class_2338 pos) {
        // Allocated lazily. The empty result is the immutable List.of(), so callers must not add
        // to it.
        List<class_2338> out = null;
        for (class_2350 d : class_2350.values()) {
            class_2338 q = pos.method_10093(d);
            class_2680 s = world.method_8320(q);
            // Only neighbours that can stay right now are collected; ones already unsupported are
            // left alone.
            if (fragile(s, world, q) && s.method_26184(world, q)) {
                if (out == null) out = new ArrayList<>(4);
                // Stored immutably, so the queued positions don't change later.
                out.add(q.method_10062());
            }
        }
        return out == null ? List.of() : out;
    }

    /** Remove {@code starts} and what they in turn supported, once they can no
        longer stay in place; at most {@link #DEPENDENTS_MAX}. */
    private static int dropUnsupported(MinecraftServer server, class_3218 world,
                                       List<class_2338> starts, @Nullable UUID player,
                                       int style, Dust dust) {
        // Breadth-first from the direct neighbours.
        ArrayDeque<class_2338> q = new ArrayDeque<>(starts);
        int dropped = 0;
        // Stops at DEPENDENTS_MAX; anything still queued is abandoned. Repeated positions are
        // harmless because a removed block fails fragile().
        while (!q.isEmpty() && dropped < DEPENDENTS_MAX) {
            class_2338 p = q.poll();
            class_2680 s = world.method_8320(p);
            // A position that is still supported is kept, so only blocks that lost their support
            // drop.
            if (!fragile(s, world, p) || s.method_26184(world, p)
                    || !world.method_39425(class_1923.method_8331(p.method_10263() >> 4, p.method_10260() >> 4))
                    || !allowed(server, world, p, s, null, player)) continue;
            // Collected before removal, because the support test needs this block still standing.
            List<class_2338> onward = supported(world, p);
            world.method_8652(p, world.method_8316(p).method_15759(), 18);
            dust.add(world, style, p, s);
            ++dropped;
            q.addAll(onward);
        }
        return dropped;
    }

    /** Whether a cut at {@code level} would break {@code state} at {@code pos}. */
    public static boolean wouldCut(MinecraftServer server, class_3218 world,
                                   class_2338 pos, class_2680 state, @Nullable UUID player,
                                   int level) {
        // The same mission override as cutOne, so the prediction matches the real cut.
        if (MISSION_LEVEL.test(world)) level = MISSION_LEVEL_VALUE.getAsInt();
        if (level <= 0 || !world.method_39425(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4))
                || !canCut(state, level)) return false;
        return allowed(server, world, pos, state,
                state.method_31709() ? world.method_8321(pos) : null, player);
    }

    /** Whether {@code player} (or an ambient source when null) may alter the block at {@code pos}. */
    public static boolean mayEdit(MinecraftServer server, class_3218 world, class_2338 pos,
                                  @Nullable UUID player) {
        // Refuses the domain world, as enqueue does.
        if (world.method_27983() == DomainManager.WORLD || !world.method_39425(
                class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4))) return false;
        class_2680 state = world.method_8320(pos);
        return allowed(server, world, pos, state,
                state.method_31709() ? world.method_8321(pos) : null, player);
    }

    /** Cut blocks collected per (world, style) and sent as one packet each. */
    public static final class Dust {
        /**
         * Keyed by world, then style, in insertion order. A Dust holds one tick's cuts.
         */
        private final Map<class_3218, Map<Integer, List<long[]>>> byWorld = new LinkedHashMap<>();
        /** Records kept per list; 0 = unlimited. */
        private final int cap;
        /**
         * Keyed by list identity: a List's equals and hashCode follow its contents, which keep
         * changing as records are added.
         */
        private final Map<List<long[]>, int[]> offered = new IdentityHashMap<>();

        public Dust() {
            this(0);
        }

        public Dust(int cap) {
            this.cap = cap;
        }

        public void add(class_3218 world, int style, class_2338 pos, class_2680 state) {
            List<long[]> list = byWorld.computeIfAbsent(world, k -> new LinkedHashMap<>())
                    .computeIfAbsent(style, k -> new ArrayList<>());
            long[] record = {pos.method_10063(), class_2248.method_9507(state)};
            // For example, with cap 100 the 150th record offered replaces a kept one with
            // probability 100/150.
            if (cap > 0 && list.size() >= cap) {
                // Reservoir sampling: keep a uniform sample of everything offered.
                int seen = ++offered.computeIfAbsent(list, k -> new int[1])[0];
                int slot = ThreadLocalRandom.current().nextInt(seen);
                if (slot < cap) list.set(slot, record);
                return;
            }
            list.add(record);
            // Offers are counted only when a cap is set.
            if (cap > 0) offered.computeIfAbsent(list, k -> new int[1])[0]++;
        }

        public void send() {
            byWorld.forEach((world, byStyle) -> byStyle.forEach((style, list) -> {
                // The packet is centred on the first kept record, which sampling may have
                // replaced; it goes to players within 96 blocks.
                class_243 center = class_243.method_24953(class_2338.method_10092(list.get(0)[0]));
                Net.fxNear(Net.FX, world, center, 96.0, 4, -1, b -> {
                    b.writeByte(style);
                    // Format: style byte, varint count, then for each record the packed position
                    // as a long and the state's raw id as a varint.
                    b.method_10804(list.size());
                    for (long[] record : list) {
                        b.writeLong(record[0]);
                        b.method_10804((int) record[1]);
                    }
                });
            }));
        }
    }

    /** Worlds whose cut level is overridden by {@link #MISSION_LEVEL_VALUE}. */
    public static Predicate<class_1937> MISSION_LEVEL = w -> false;

    /**
     * The defaults disable the override for every world.
     */
    public static IntSupplier MISSION_LEVEL_VALUE = () -> 0;

    // Set while a technique edits blocks, so break listeners can tell those
    // edits from ordinary ones.
    private static int cuttingDepth;
    public static boolean cutting() { return cuttingDepth > 0; }
    /**
     * A depth counter, so nested calls stay marked until the outermost one returns. The finally
     * block restores it when r throws.
     */
    public static void asTechnique(Runnable r) { cuttingDepth++; try { r.run(); } finally { cuttingDepth--; } }

    /** @param be     the block entity at {@code pos}, or {@code null}
        @param player the technique's owner ({@code null} for ambient/unattributed cuts) */
    private static boolean allowed(MinecraftServer server, class_3218 world, class_2338 pos, class_2680 state,
                                   @Nullable class_2586 be, @Nullable UUID player) {
        class_3222 owner = player != null ? server.method_3760().method_14602(player) : null;
        if (owner != null) {
            if (!owner.method_31549().field_7476 || !owner.method_36971(world, pos)) return false;
        } else if (!world.method_8450().method_8355(class_1928.field_19388)) return false;
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world,
                owner != null ? owner : FakePlayer.get(world), pos, state, be);
    }
}
