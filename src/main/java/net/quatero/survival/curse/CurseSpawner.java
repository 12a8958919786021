/*
 * Spawns wild curses near players on a staggered server-tick schedule. tick picks which players
 * roll this tick and hands each to runFor, which checks per-player and per-world gates before
 * calling cycle. cycle checks caps and rolls chance, then tries candidate spots; each spot is
 * classified by env, turned into a tier by tier, matched against TABLE by pick, and filled by
 * spawnGroup. TABLE, LOG, spawned and testOn are shared static state: add edits the table, and
 * each successful cycle updates the counter and log. Each named broken(...) check lets one gate
 * (tier, dim, rule, cap, dark) be bypassed.
 */
package net.quatero.survival.curse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleFactory;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleRegistry;
import net.quatero.Quatero;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.Grades;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_1267;
import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_1972;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2902;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4153;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7473;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Wild cursed spirits spawning around players: a periodic per-player roll,
 * a candidate spot around the player, an environment tier from
 * dimension/depth, a weighted pick from the table below, mob-cap and
 * darkness checks, and a natural spawn.
 *
 * <p>Wild = a {@link CurseEntity} that is alive, has no mission, no owner,
 * is not a boss and maps to a known spirit kind.
 */
public final class CurseSpawner {
    private CurseSpawner() {}

    /** Game rule toggling wild spawning; on by default. */
    public static final class_1928.class_4313<class_1928.class_4310> RULE =
            GameRuleRegistry.register(
                    "jjkCurseSpawning", class_1928.class_5198.field_24096,
                    GameRuleFactory.createBooleanRule(true));

    /** In a test JVM spawning runs only while this is set; reset on server start. */
    public static volatile boolean testOn;

    /**
     * Looks up the named bypass in CurseBreak; callers pass one of "tier", "dim", "rule", "cap" or
     * "dark".
     */
    static boolean broken(String p) { return CurseBreak.on(p); }

    /** Structures that raise the spawn tier by one. */
    public static final class_6862<class_3195> HAUNTS = class_6862.method_40092(class_7924.field_41246,
            Quatero.id("curse_haunts"));

    // ---- env bits ----
    public static final int SURFACE = 1, CAVE = 2, NETHER = 4, END = 8, VILLAGE_ONLY = 16,
            /** Water entries: weight biased by nearby water. */ WATER = 32;

    /** A table entry: what env it fits and how often it rolls there. */
    public record Entry(String id, Supplier<class_1299<? extends CurseEntity>> type,
                        int minTier, int maxTier, int where, int weight, int groupMin, int groupMax) {
        /**
         * All three tests must pass: tier inside the inclusive band, the village requirement met,
         * and at least one shared env bit. For example possessed_doll (VILLAGE_ONLY | SURFACE)
         * fits a tier 1 surface spot only when nearVillage is true, and never fits a cave, since
         * CAVE shares no bit with it.
         */
        public boolean fits(int tier, int envWhere, boolean nearVillage) {
            if (tier < minTier || tier > maxTier) return false;
            if ((where & VILLAGE_ONLY) != 0 && !nearVillage) return false;
            return (where & envWhere) != 0;
        }

        /** Grade of the spirit kind with this id; null if there is none. */
        @Nullable
        public Spirits.Grade grade() {
            Spirits.Kind k = Spirits.byId(Quatero.id(id));
            return k == null ? null : k.grade();
        }
    }

    /** The spawn table; extended or overridden through {@link #add}. */
    public static final List<Entry> TABLE = new ArrayList<>(List.of(
            new Entry("fly_head",     () -> Curses.FLY_HEAD,      0, 3, SURFACE | CAVE | NETHER, 10, 3, 5),
            new Entry("crawling_eye", () -> Curses.CRAWLING_EYE,  0, 2, SURFACE | CAVE, 20, 1, 1),
            new Entry("teeth_pack",   () -> Curses.TEETH_PACK,    0, 2, SURFACE | CAVE, 6, 3, 3),
            new Entry("possessed_doll", () -> Curses.POSSESSED_DOLL, 0, 2, VILLAGE_ONLY | SURFACE, 8, 1, 1),
            new Entry("big_mouth",    () -> Curses.BIG_MOUTH,     1, 3, SURFACE | CAVE | NETHER, 10, 1, 1),
            new Entry("spider_legs",   () -> Curses.SPIDER_LEGS,   1, 4, CAVE, 8, 1, 1),
            new Entry("perch_tick",        () -> Curses.PERCH_TICK,        3, 4, CAVE | NETHER, 5, 1, 1),
            new Entry("insectoid", () -> Curses.INSECTOID, 3, 5, CAVE | NETHER | END, 5, 1, 1)
    ));

    /**
     * Drops any entry with the same id first, so the table never holds two entries for one id; a
     * re-added id moves to the end, which changes which entry a given roll lands on in pick.
     */
    public static void add(Entry entry) {
        TABLE.removeIf(ontry -> ontry.id().equals(entry.id()));
        TABLE.add(entry);
    }

    static CurseConfig.Wild cfg() { return Curses.CONFIG.wild; }

    /**
     * When built by env(), where holds exactly one of SURFACE, CAVE, NETHER or END. The
     * five-argument constructor sets wet to false, so WATER entries then get the reduced weight.
     */
    public record Env(int where, int y, boolean village, boolean haunt, boolean deepDark,
                      boolean wet) {
        public Env(int where, int y, boolean village, boolean haunt, boolean deepDark) {
            this(where, y, village, haunt, deepDark, false);
        }
    }

    /** Tier 0-5: surface by village, nether/end fixed, otherwise deep dark or
     *  depth band; a haunt adds one. */
    public static int tier(Env env) {
        // The bypass forces tier 0 with no haunt bonus. Example: a cave at y = -10 outside deep
        // dark falls in the -32..-1 band, giving 3; a haunt makes it 4. Deep dark with a haunt
        // gives 6, which the clamp cuts to 5. Any where value other than SURFACE, NETHER or END
        // takes the depth branch.
        if (broken("tier")) return 0;
        int t = switch (env.where()) {
            case SURFACE -> env.village() ? 1 : 0;
            case NETHER -> 3;
            case END -> 4;
            default -> env.deepDark() ? 5
                    : env.y() >= 32 ? 1 : env.y() >= 0 ? 2 : env.y() >= -32 ? 3 : 4;
        };
        if (env.haunt()) t++;
        return class_3532.method_15340(t, 0, 5);
    }

    /** Classifies the spot: env bit, village, haunt, deep dark and water. */
    public static Env env(class_3218 level, class_2338 pos) {
        // Nether and End are decided by the dimension key alone; in any other dimension a position
        // check on the level chooses SURFACE or CAVE.
        class_5321<class_1937> dim = level.method_27983();
        int where = dim == class_1937.field_25180 ? NETHER
                : dim == class_1937.field_25181 ? END
                : level.method_8311(pos) ? SURFACE : CAVE;
        boolean village = nearVillage(level, pos);
        boolean haunt = level.method_27056().method_41413(pos, HAUNTS).method_16657();
        boolean deepDark = level.method_23753(pos).method_40225(class_1972.field_37543);
        return new Env(where, pos.method_10264(), village, haunt, deepDark, nearWater(level, pos));
    }

    /** Water anywhere on a coarse grid (step 3, ±6) around pos, loaded chunks only. */
    public static boolean nearWater(class_3218 level, class_2338 pos) {
        // Probes offsets -6, -3, 0, 3, 6 on each axis, 125 blocks at most, and returns on the
        // first water found. Probes in chunks that are not loaded are skipped rather than loaded,
        // so a spot near unloaded terrain can miss water.
        class_2338.class_2339 curr = new class_2338.class_2339();
        for (int dx = -6; dx <= 6; dx += 3)
            for (int dy = -6; dy <= 6; dy += 3)
                for (int dz = -6; dz <= 6; dz += 3) {
                    curr.method_10103(pos.method_10263() + dx, pos.method_10264() + dy, pos.method_10260() + dz);
                    if (level.method_37116(class_1923.method_8331(curr.method_10263() >> 4, curr.method_10260() >> 4))
                            && level.method_8316(curr).method_15767(class_3486.field_15517)) return true;
                }
        return false;
    }

    /** Village POIs within the configured radius (at least 8); overworld only. */
    public static boolean nearVillage(class_3218 level, class_2338 pos) {
        // The radius never drops below 8, so a configured radius of 0 still searches 8 blocks; any
        // one matching POI counts.
        if (level.method_27983() != class_1937.field_25179) return false;
        int r = Math.max(8, cfg().villageRadius);
        return level.method_19494()
                .method_20252(poi -> poi.method_40220(class_7473.field_39263), pos, r,
                        class_4153.class_4155.field_18489) > 0;
    }

    /** Dimensions listed in the config; never the plot world. */
    public static boolean allowedDim(class_5321<class_1937> dim) {
        // The plot world is rejected before the list is read, so listing it in the config has no
        // effect; the bypass skips both checks. Matching compares the id's string form exactly.
        if (broken("dim")) return true;
        if (dim == Plots.WORLD) return false;
        for (String id : cfg().dims) if (dim.method_29177().toString().equals(id)) return true;
        return false;
    }

    /**
     * A test JVM needs testOn in addition to the game rule; the "rule" bypass skips only the game
     * rule, not the test gate.
     */
    public static boolean enabled(@Nullable MinecraftServer server) {
        if (server == null) return false;
        if (SurvivalModule.TEST_JVM && !testOn) return false;
        return broken("rule") || server.method_3767().method_8355(RULE);
    }

    /**
     * Dead curses, mission or owned curses, bosses and entities without a spirit kind are left out
     * of every cap count.
     */
    public static boolean isWild(CurseEntity e) {
        return e.method_5805() && e.mission() == null && !e.owned()
                && !(e instanceof BossCurse) && Spirits.of(e) != null;
    }

    /**
     * The box is a cube grown by radius on each side, so corners past the radius still count.
     */
    public static int countNear(class_3218 level, class_2338 center, double radius) {
        return level.method_8390(CurseEntity.class, new class_238(center).method_1014(radius),
                CurseSpawner::isWild).size();
    }

    /**
     * The box spans the whole chunk column, bottom to top; the chunk-position test also drops
     * curses whose boxes reach in from a neighbouring chunk.
     */
    public static int countChunk(class_3218 level, class_2338 pos) {
        class_1923 chunk = new class_1923(pos);
        class_238 box = new class_238(chunk.method_8326(), level.method_31607(), chunk.method_8328(),
                chunk.method_8327() + 1, level.method_31600(), chunk.method_8329() + 1);
        return level.method_8390(CurseEntity.class, box,
                e -> isWild(e) && e.method_31476().equals(chunk)).size();
    }

    @Nullable
    public static Entry pick(int tier, int where, boolean nearVillage,
                             @Nullable Spirits.Grade gradeCap, class_5819 rnd) {
        // Passes inWater = false, so entries with the WATER bit get the reduced weight.
        return pick(tier, where, nearVillage, false, gradeCap, rnd);
    }

    /** Weighted pick among entries fitting the env and under the grade cap;
     *  null if nothing fits. */
    @Nullable
    public static Entry pick(int tier, int where, boolean nearVillage, boolean inWater,
                             @Nullable Spirits.Grade gradeCap, class_5819 rnd) {
        // Entries without a known grade are never removed by the grade cap; only a known grade
        // above the cap is skipped.
        List<Entry> cands = new ArrayList<>();
        int total = 0;
        for (Entry e : TABLE) {
            if (!e.fits(tier, where, nearVillage)) continue;
            Spirits.Grade g = e.grade();
            if (gradeCap != null && g != null && g.ordinal() > gradeCap.ordinal()) continue;
            int w = weight(e, inWater);
            if (w <= 0) continue;
            cands.add(e);
            total += w;
        }
        if (total <= 0) return null;
        // Draws r in [0, total) and walks the candidates in table order. Example: weights 10, 20,
        // 6 give total 36; r = 25 leaves 15 after the first, then -5, so the second entry is
        // chosen. The weights recomputed here match the first pass, so the fallback below is only
        // reached if they differ.
        int r = rnd.method_43048(total);
        for (Entry e : cands) {
            r -= weight(e, inWater);
            if (r < 0) return e;
        }
        return cands.get(cands.size() - 1);
    }

    /** Effective weight: the config override by id, else the table's. */
    static int weight(Entry e) {
        // The config may set a weight to zero or below, which makes pick skip that entry.
        Integer co = cfg().weights.get(e.id());
        return co == null ? e.weight() : co;
    }

    /** WATER entries: ×3 near water, ÷3 (at least 1) elsewhere. */
    public static int weight(Entry e, boolean inWater) {
        // Non-positive weights pass through unchanged, so a disabled entry stays disabled.
        // Example: weight 10 becomes 30 near water and 3 elsewhere; weight 2 away from water
        // becomes max(1, 0) = 1.
        int w = weight(e);
        if (w <= 0 || (e.where() & WATER) == 0) return w;
        return inWater ? w * 3 : Math.max(1, w / 3);
    }

    /** Highest grade that may spawn for this player; null = no cap. */
    @Nullable
    public static Spirits.Grade gradeCap(@Nullable class_3222 player) {
        // Null on any missing piece (no player, inactive module, no progress, ungraded) means no
        // cap. Otherwise n = eff + 1 + gradeAbove, with a negative gradeAbove treated as 0,
        // clamped to 1..length-1, so ordinal 0 is never the cap. Example: eff 2 and gradeAbove 1
        // give index 4, and pick then skips grades with a higher ordinal.
        if (player == null || !SurvivalModule.active(player.method_5682())) return null;
        Progress p = SurvivalModule.progress(player);
        if (p == null || !Grades.graded(p)) return null;
        int n = Grades.eff(p) + 1 + Math.max(0, cfg().gradeAbove);
        Spirits.Grade[] all = Spirits.Grade.values();
        return all[class_3532.method_15340(n, 1, all.length - 1)];
    }

    /** Recent spawns as {@code id@tier:where}, the last 64. */
    public static final List<String> LOG = new ArrayList<>();
    /**
     * Running total of curses placed by successful cycles, never reset here.
     */
    public static int spawned;

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(CurseSpawner::tick);
        // Clears the test switch on each server start so a test run must turn spawning on itself.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> testOn = false);
    }

    private static void tick(MinecraftServer server) {
        if (!enabled(server)) return;
        // The interval never drops below 10 ticks.
        int interval = Math.max(10, cfg().intervalTicks);
        var players = server.method_3760().method_14571();
        for (class_3222 curr : players) {
            // Offsetting by entity id × 7 spreads players over different ticks. Example: interval
            // 200, id 5 fires whenever the tick count plus 35 is a multiple of 200.
            if (((server.method_3780() + curr.method_5628() * 7) % interval) == 0) {
                runFor(curr, false);
            }
        }
    }

    /** One spawn cycle around a player; {@code force} skips the chance roll. */
    public static int runFor(class_3222 player, boolean force) {
        // Spectators and dead players get no cycle. The level is rejected on one difficulty
        // setting, for a disallowed dimension, or when the game rule field_19390 is off; the
        // level's own random drives the cycle.
        if (!enabled(player.method_5682()) || player.method_7325() || !player.method_5805()) return 0;
        class_3218 level = player.method_51469();
        if (level.method_8407() == class_1267.field_5801 || !allowedDim(level.method_27983())) return 0;
        if (!level.method_8450().method_8355(class_1928.field_19390)) return 0;
        return cycle(level, player.method_24515(), player, level.method_8409(), force);
    }

    /** A spawn cycle at {@code center}; returns the number spawned.
     *  {@code player} null = no grade cap and no distance check. */
    public static int cycle(class_3218 level, class_2338 center, @Nullable class_3222 player,
                            class_5819 rnd, boolean force) {
        // Checked again here because cycle is public and can be called without runFor.
        if (!allowedDim(level.method_27983())) return 0;
        CurseConfig.Wild c = cfg();
        boolean nearVillage = nearVillage(level, center);
        // The cap is counted around the centre before the chance roll, so a full area skips the
        // roll entirely; the village bonus and multiplier apply only when the centre is near a
        // village.
        int cap = c.perPlayer + (nearVillage ? c.villageBonus : 0);
        if (!broken("cap") && countNear(level, center, c.capRadius) >= cap) return 0;
        float chance = c.chance * (nearVillage ? c.villageMul : 1F);
        if (!force && rnd.method_43057() >= chance) return 0;
        Spirits.Grade gradeCap = gradeCap(player);
        // Runs at least one attempt; the first attempt that places anything ends the cycle, and a
        // failed attempt just moves on to a new spot.
        for (int tk = 0; tk < Math.max(1, c.attempts); tk++) {
            class_2338 curr = candidate(level, center, rnd, player != null);
            if (curr == null || (!broken("dark") && !class_1588.method_20679(level, curr, rnd))) continue;
            int cap2 = countChunk(level, curr);
            if (!broken("cap") && cap2 >= c.perChunk) continue;
            Env env = env(level, curr);
            int tier = tier(env);
            Entry entry = pick(tier, env.where(), env.village(), env.wet(), gradeCap, rnd);
            if (entry == null) continue;
            // Room left under both caps. Example: cap 6 with 4 nearby and perChunk 3 with 1 in the
            // chunk gives min(2, 2) = 2. With the cap bypass the limit is 99.
            int max = broken("cap") ? 99
                    : Math.min(cap - countNear(level, center, c.capRadius), c.perChunk - cap2);
            int n = spawnGroup(level, curr, entry, rnd, max);
            if (n > 0) {
                spawned += n;
                LOG.add(entry.id() + "@" + tier + ":" + env.where());
                while (LOG.size() > 64) LOG.remove(0);
                return n;
            }
        }
        return 0;
    }

    /** Spawns a group of the entry's type at {@code at}, kept inside its
     *  chunk; returns how many were added. */
    static int spawnGroup(class_3218 level, class_2338 at, Entry entry, class_5819 rnd, int max) {
        // Group size is uniform over groupMin..groupMax inclusive, e.g. fly_head 3 + nextInt(3)
        // gives 3 to 5, then trimmed to max, with at least one curse even when max is zero or
        // negative.
        class_1299<? extends CurseEntity> type = entry.type().get();
        int n = entry.groupMax() > entry.groupMin()
                ? entry.groupMin() + rnd.method_43048(entry.groupMax() - entry.groupMin() + 1)
                : entry.groupMin();
        n = Math.min(n, Math.max(1, max));
        List<CurseEntity> spawned = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The first member stands at the block centre; the others jitter up to ±1.1 blocks and
            // are clamped into the spot's chunk (0.3 from its edges), so countChunk keeps counting
            // them.
            double dx = i == 0 ? 0 : (rnd.method_43058() - 0.5) * 2.2;
            double dz = i == 0 ? 0 : (rnd.method_43058() - 0.5) * 2.2;
            class_1923 ck = new class_1923(at);
            double x = class_3532.method_15350(at.method_10263() + 0.5 + dx, ck.method_8326() + 0.3, ck.method_8327() + 0.7);
            double y = at.method_10264();
            double z = class_3532.method_15350(at.method_10260() + 0.5 + dz, ck.method_8328() + 0.3, ck.method_8329() + 0.7);
            // If the first position is blocked the whole group is dropped; later blocked members
            // are just skipped.
            if (!level.method_18026(type.method_17683(x, y, z))) {
                if (i == 0) return 0;
                continue;
            }
            CurseEntity e = type.method_5883(level);
            if (e == null) continue;
            e.method_5808(x, y, z, rnd.method_43057() * 360F, 0);
            e.method_5943(level, level.method_8404(at),
                    class_3730.field_16459, null, null);
            e.setWild(true);
            spawned.add(e);
        }
        if (spawned.isEmpty()) return 0;
        // Teeth packs are linked before they enter the world.
        if (spawned.get(0) instanceof TeethPack) TeethPack.group(spawned);
        // Curses are added to the world only after the whole group is built and linked.
        for (CurseEntity e : spawned) level.method_30771(e);
        return spawned.size();
    }

    /** A random standable spot between minDist and maxDist around center,
     *  scanning down from the heightmap or a random height; null if none. */
    @Nullable
    static class_2338 candidate(class_3218 level, class_2338 center, class_5819 rnd, boolean nearPlayers) {
        // The distance is minDist plus a random share of the gap; when maxDist is below minDist
        // the gap is 0 and minDist is used.
        CurseConfig.Wild c = cfg();
        double ang = rnd.method_43058() * Math.PI * 2;
        double dist = c.minDist + rnd.method_43058() * Math.max(0, c.maxDist - c.minDist);
        int x = center.method_10263() + class_3532.method_15357(Math.cos(ang) * dist);
        int z = center.method_10260() + class_3532.method_15357(Math.sin(ang) * dist);
        // An unloaded chunk returns null, so candidates never force chunk loads.
        if (!level.method_37116(class_1923.method_8331(x >> 4, z >> 4))) return null;
        int top = level.method_8624(class_2902.class_2903.field_13203, x, z);
        // The scan starts at the heightmap top or a random height within ±yRange of the centre,
        // whichever is lower, then steps down at most 2 × yRange + 2 blocks, stopping just above
        // the world bottom.
        int y = Math.min(top, center.method_10264() + rnd.method_39332(-c.yRange, c.yRange));
        class_2338.class_2339 curr = new class_2338.class_2339(x, y, z);
        for (int dy = 0; dy < c.yRange * 2 + 2; dy++) {
            if (curr.method_10264() <= level.method_31607() + 1) break;
            // A spot needs empty blocks at pos and above, a sturdy top face below, and no fluid at
            // pos.
            if (level.method_8320(curr).method_26215() && level.method_8320(curr.method_10084()).method_26215()
                    && level.method_8320(curr.method_10074()).method_26206(level, curr.method_10074(), class_2350.field_11036)
                    && level.method_8316(curr).method_15769()) {
                // The first spot found is final: if it fails either check below the result is null
                // rather than scanning further. With player checks on, a player within minDist −
                // 0.5 of the block centre rejects it.
                class_2338 pos = curr.method_10062();
                if (!level.method_37118(pos)) return null;
                if (nearPlayers && c.minDist > 1
                        && level.method_18458(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5,
                        c.minDist - 0.5)) return null;
                return pos;
            }
            curr.method_10098(class_2350.field_11033);
        }
        return null;
    }
}
