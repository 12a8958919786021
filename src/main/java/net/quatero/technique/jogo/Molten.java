/*
 * Keeps all server-side state for molten ground. This state is a per-dimension map of tracked
 * magma cells keyed by packed position, a queue of delayed melts, fake zones, a queue of timed
 * fire hops, and a per-entity last-hit tick shared by cell contact and zone scorching. Melts
 * happen at once through melt or convert, or later through pending, which tick releases when the
 * due tick arrives. Each tick ages cells through stages from their start tick and turns them to
 * rock at stage 4 or near water. It also scorches entities in fake zones and runs due fire hops
 * through burnAway. coolAll and clear empty the shared state, and the public counters are tallies
 * that the code here only increments.
 */
package net.quatero.technique.jogo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.combat.Wet;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Molten ground behind the Volcano technique, all server-side: melted cells
 * that scorch what touches them and cool to rock in stages, fake zones where
 * nothing melted, and fire that spreads in hops.
 */
public final class Molten {
    private Molten() {}

    static VolcanoConfig cfg() {
        return JogoModule.CONFIG;
    }

    /**
     * Returns the module's block rule level, forced to 0 in the domain world, so melt always falls
     * back to a fake zone there and ignite stays visual.
     */
    public static int level(class_3218 world) {
        if (world.method_27983() == DomainManager.WORLD) return 0; // nothing melts in the domain world
        return JogoModule.BLOCK_RULE.level(world);
    }

    /** Base age of each stage on a 300-tick scale; stage 4 means cooled to rock. */
    static final int[] STAGE_AT = {0, 100, 220, 280, 300};

    /** A tracked molten cell: stage 0 glowing -> 3 crust. */
    static final class Cell {
        final class_5321<class_1937> world;
        final long pos;
        /**
         * Back-dated start tick: place sets it to now minus the start age of the placing stage, so
         * a cell created at stage 2 cools from where stage 2 begins.
         */
        final long t0;
        @Nullable final UUID owner;
        /**
         * contact ignores entities on this cell before this tick; melt gives rim columns ten ticks
         * of grace, other cells none.
         */
        final long harmlessUntil;
        /**
         * The stage last written to the block's COOL property; tick compares against it so the
         * block is only rewritten when the stage changes.
         */
        int stage;

        Cell(class_5321<class_1937> world, long pos, long t0,
                @Nullable UUID owner, long harmlessUntil, int stage) {
            this.world = world; this.pos = pos; this.t0 = t0;
            this.owner = owner; this.harmlessUntil = harmlessUntil; this.stage = stage;
        }
    }

    /**
     * A delayed melt; at is the absolute world tick after which tick runs it, and the owner is
     * held by UUID only.
     */
    record Pending(class_3218 world, class_243 center, float radius, @Nullable UUID owner, long at) {
    }

    /** A melt that placed no blocks: a fake pool that still scorches until it cools. */
    record Zone(class_3218 world, class_243 center, float radius, long t0, @Nullable UUID owner) {
    }

    /** One burn in a spreading fire. */
    record Spread(class_3218 world, class_2338 pos, long at, int gen, @Nullable UUID owner) {
    }

    /**
     * Per-dimension cells keyed by packed block position; an entry lives only while its block is
     * still a MagmaBlock, because tick drops it otherwise.
     */
    private static final Map<class_5321<class_1937>, Map<Long, Cell>> CELLS = new HashMap<>();
    private static final List<Pending> PENDING = new ArrayList<>();
    private static final List<Zone> ZONES = new ArrayList<>();
    private static final List<Spread> SPREAD = new ArrayList<>();
    /**
     * One map for both cells and fake zones, so an entity is hit at most once per gap across both
     * sources; stale entries are pruned every 200 server ticks.
     */
    private static final Map<UUID, Long> LAST_HIT = new HashMap<>();

    public static int melted, rocked, fakes, burned, waterCooled;

    /** Age (ticks) at which the given stage begins, scaled to lavaCoolTicks. */
    static long stageAt(int stage) {
        // Worked example: with lavaCoolTicks 600, stage 1 begins at round(100 * 600 / 300) = 200
        // ticks and stage 4 at 600; with 300 the table values are used unchanged.
        return Math.round(STAGE_AT[stage] * cfg().lavaCoolTicks / 300.0);
    }

    /**
     * Scans from stage 4 down and returns the first stage whose start is reached; on the 300 scale
     * an age of 250 gives stage 2 (220 <= 250 < 280), and a negative age gives 0.
     */
    public static int stageOf(long age) {
        for (int s = 4; s >= 1; s--) if (age >= stageAt(s)) return s;
        return 0;
    }

    public static boolean tracked(class_3218 world, class_2338 pos) {
        Map<Long, Cell> m = CELLS.get(world.method_27983());
        return m != null && m.containsKey(pos.method_10063());
    }

    public static int cells() {
        int n = 0;
        for (var m : CELLS.values()) n += m.size();
        return n;
    }

    public static int zones() { return ZONES.size(); }

    /** Schedule an earth melt to happen after the given delay. */
    static void pending(class_3218 world, class_243 center, float radius, @Nullable class_1309 owner, int delayTicks) {
        // The owner is stored as a UUID, and the due time is an absolute tick in this world, so
        // tick compares it to the same world's clock.
        PENDING.add(new Pending(world, center, radius,
                owner == null ? null : owner.method_5667(), world.method_8510() + delayTicks));
    }

    // ---- what may melt, and where the heat lands --------------------------

    /** Soft ground that may melt below level 2. */
    static boolean softGround(class_2680 state) {
        return state.method_26164(class_3481.field_29822) || state.method_26164(class_3481.field_15466)
                || state.method_27852(class_2246.field_10255) || state.method_27852(class_2246.field_10460)
                || state.method_27852(class_2246.field_10491) || state.method_27852(class_2246.field_10362)
                || state.method_27852(class_2246.field_10194) || state.method_27852(class_2246.field_10114)
                || state.method_27852(class_2246.field_22090) || state.method_27852(class_2246.field_10219);
    }

    /** Terrain the melt may convert at the given level. */
    static boolean meltable(class_2680 state, int level) {
        // Refuses at level 0 and for air, blocks with a block entity, blocks holding fluid, blocks
        // tagged immune for BlockCutter, and existing magma, so a cell is never melted twice.
        if (level <= 0 || state.method_26215() || state.method_31709()
                || !state.method_26227().method_15769()
                || state.method_26164(BlockCutter.IMMUNE) || state.method_26204() instanceof MagmaBlock)
            return false;
        if (state.method_26204().method_36555() < 0 || state.method_26164(class_3481.field_17754))
            return false; // unbreakable or excluded blocks
        // Level 2 and up melts any remaining terrain; level 1 only melts soft ground.
        return level >= 2 || softGround(state);
    }

    /** The top-most solid block within three blocks of the column height
     * that has air, or a dry replaceable block, over it. */
    @Nullable
    static class_2338 surface(class_3218 world, class_2338 column) {
        // Scanning from three above down to three below means a ledge above the column height wins
        // over ground below it; null when none of the seven checked blocks qualifies.
        for (int y = 3; y >= -3; y--) {
            class_2338 p = column.method_10086(y);
            class_2680 s = world.method_8320(p);
            class_2680 above = world.method_8320(p.method_10084());
            if (s.method_26212(world, p)
                    && (above.method_26215() || above.method_45474() && above.method_26227().method_15769()))
                return p;
        }
        return null;
    }

    /** The attacking player, if still connected — block protection follows them. */
    @Nullable
    private static UUID player(@Nullable UUID ownerId, class_3218 world) {
        if (ownerId == null) return null;
        // Only a UUID found in the server's player list counts; a non-player or disconnected owner
        // is treated as no owner at all.
        return world.method_8503().method_3760().method_14602(ownerId) != null ? ownerId : null;
    }

    /** May this block change at all? Without a connected player owner the game
     * rule must allow it; BlockCutter decides the rest. */
    static boolean mayEdit(class_3218 world, class_2338 pos, @Nullable UUID ownerId) {
        UUID pid = player(ownerId, world);
        if (pid == null && !world.method_8450().method_8355(class_1928.field_19388))
            return false;
        // BlockCutter gets the connected player's UUID, or null, so a player's own protection
        // rules apply to their melts and fires.
        return BlockCutter.mayEdit(world.method_8503(), world, pos, pid);
    }

    // ---- melt -------------------------------------------------------------

    /**
     * Turn the terrain under a dome into molten cells. Columns that refuse
     * are skipped; if none accept, a fake zone is tracked instead.
     */
    static int melt(class_3218 world, class_243 center, float radius, @Nullable UUID ownerId) {
        // When lavaBlocks is off, level stays 0, placement is skipped and the melt always becomes
        // a fake zone.
        int level = cfg().lavaBlocks ? level(world) : 0;
        List<class_2338> made = new ArrayList<>();
        if (level >= 1) {
            // Scans the square of side 2r + 1 and keeps columns inside the circle; with radius
            // 2.5, r is 3 and the column at (3, 0), distance 3, is skipped.
            int r = (int) Math.ceil(radius);
            long now = world.method_8510();
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    if (dist > radius) continue;
                    // The column starts at the block containing the point half a block below the
                    // center, and surface then searches three blocks up and down from it.
                    class_2338 col = class_2338.method_49637(center.field_1352 + dx, center.field_1351 - 0.5, center.field_1350 + dz);
                    class_2338 pos = surface(world, col);
                    if (pos == null) continue;
                    // Columns within half a block of the edge stay harmless for 10 ticks; with
                    // radius 3, columns farther than 2.5 get the grace.
                    long harmlessUntil = dist > radius - 0.5 ? now + 10 : now;
                    if (place(world, pos, ownerId, now, harmlessUntil, 0, level)) made.add(pos);
                }
        }
        boolean empty = made.isEmpty();
        // With nothing placed, whether refused or at level 0, a fake zone does the scorching until
        // lavaCoolTicks pass.
        if (empty) { fakes++; ZONES.add(new Zone(world, center, radius, world.method_8510(), ownerId)); }
        else melted += made.size();

        // tell nearby clients about the melt, fake or real
        int cool = cfg().lavaCoolTicks;
        VolcanoNet.near(world, center, 96, VolcanoNet.FX_LAVA, -1, buf -> {
            buf.writeByte(VolcanoNet.LAVA_MELT);
            VolcanoNet.pos(buf, center);
            buf.writeFloat(radius);
            buf.writeBoolean(empty);
            buf.method_10804(cool);
        });
        // Only called with a non-empty list, since sendCells reads the first position.
        if (!empty) sendCells(world, made);
        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                VolcanoSounds.LAVA_BUBBLE, class_3419.field_15248, 1.6f, 1.0f);
        return made.size();
    }

    /** Place one molten cell: clear the block above, set magma, track it. */
    private static boolean place(class_3218 world, class_2338 pos, @Nullable UUID ownerId,
            long now, long harmlessUntil, int stage, int level) {
        // Both checks run before any block changes, so a refused cell leaves the world untouched.
        if (!meltable(world.method_8320(pos), level) || !mayEdit(world, pos, ownerId)) return false;
        class_2338 surf = pos.method_10084();
        class_2680 above = world.method_8320(surf);
        // A block above is cleared only if it is replaceable, has no block entity and holds no
        // fluid; otherwise the cell is refused, so magma is never placed under such a block.
        if (!above.method_26215()) {
            if (above.method_45474() && !above.method_31709() && above.method_26227().method_15769())
                world.method_8652(surf, class_2246.field_10124.method_9564(), 2);
            else return false;
        }
        // COOL is clamped to 3, the crust look, even if a higher stage is passed in.
        world.method_8652(pos, JogoModule.MAGMA.method_9564()
                .method_11657(MagmaBlock.COOL, Math.min(3, stage)), 2);
        // A new cell replaces any earlier entry at the same position; t0 is set so the cooling
        // curve resumes at the given stage.
        CELLS.computeIfAbsent(world.method_27983(), k -> new HashMap<>())
                .put(pos.method_10063(), new Cell(world.method_27983(), pos.method_10063(),
                        now - stageAt(stage), ownerId, harmlessUntil, stage));
        return true;
    }

    /**
     * Convert specific places into molten cells at the given stage. Places
     * that refuse are skipped.
     */
    static int convert(class_3218 world, List<class_2338> places, @Nullable class_1309 owner,
            int stage, int level, @Nullable class_2350 spreadDir) {
        long now = world.method_8510();
        UUID ownerId = owner == null ? null : owner.method_5667();
        List<class_2338> made = new ArrayList<>();
        for (class_2338 pos : places)
            if (place(world, pos, ownerId, now, now, stage, level)) made.add(pos);
        if (!made.isEmpty()) sendCells(world, made);
        return made.size();
    }

    static void sendCells(class_3218 world, List<class_2338> made) {
        // The 128-block broadcast is centred on the first cell and carries the count followed by
        // each packed position.
        VolcanoNet.near(world, class_243.method_24953(made.get(0)), 128, VolcanoNet.FX_CELLS, -1, buf -> {
            buf.method_10804(made.size());
            for (class_2338 p : made) buf.writeLong(p.method_10063());
        });
    }

    // ---- contact ----------------------------------------------------------

    /** An entity touching a molten cell: slowed, and hurt once its hit gap has passed. */
    static void contact(class_3218 world, class_2338 pos, int cool, class_1309 e, class_2680 state) {
        // Crust and beyond never hurts, whether the magma is tracked or not.
        if (cool >= 3) return;
        Map<Long, Cell> m = CELLS.get(world.method_27983());
        // Untracked magma has no cell, and so no caster, no owner and no grace time.
        Cell cell = m == null ? null : m.get(pos.method_10063());
        long now = world.method_8510();
        if (cell != null && now < cell.harmlessUntil) return; // fresh rim cells are harmless for a moment
        // The caster counts only while the world can find it as a living entity; otherwise the
        // damage has no source and the canAffect check is skipped.
        class_1309 caster = cell != null && cell.owner != null
                ? (world.method_14190(cell.owner) instanceof class_1309 l ? l : null) : null;
        if (caster != null && (e == caster || !Techniques.canAffect(caster, e, true))) return;
        // The owner is spared by UUID even when the caster entity cannot be found.
        if (cell != null && cell.owner != null && e.method_5667().equals(cell.owner)) return;
        // a Volcano user is not hurt by untracked magma
        if (Techniques.of(e) == VolcanoTechnique.INSTANCE && cell == null) return;

        // Non-players are slowed inside the block, more at stages 0-1 (0.5 horizontally) than at
        // stage 2 (0.8).
        if (!(e instanceof class_1657))
            e.method_5844(state, cool <= 1 ? new class_243(0.5, 0.6, 0.5) : new class_243(0.8, 0.9, 0.8));
        // Stages 0-1 hit every 10 ticks for lavaDamage, stage 2 every 20 ticks for 1; with a last
        // hit at tick 100 at stage 1, the next can land at tick 110.
        int gap = cool <= 1 ? 10 : 20;
        Long last = LAST_HIT.get(e.method_5667());
        if (last != null && now - last < gap) return;
        LAST_HIT.put(e.method_5667(), now);
        float dmg = cool <= 1 ? cfg().lavaDamage : 1f;
        // Burn is added only at stages 0-1, and only when Heat.hurt reports the hit landed.
        if (Heat.hurt(caster, e, Heat.MAGMA, dmg, null, class_243.method_24953(pos), true) && cool <= 1)
            Burn.apply(caster, e, 40);
    }

    // ---- ticking ----------------------------------------------------------

    static void tick(MinecraftServer server) {
        if (!PENDING.isEmpty()) {
            var it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // Each melt waits on its own world's clock; melts not yet due stay queued.
                if (p.world().method_8510() < p.at()) continue;
                it.remove();
                melt(p.world(), p.center(), p.radius(), p.owner());
            }
        }
        for (var en : CELLS.entrySet()) {
            // Cells of a dimension the server doesn't return are left untouched until it does.
            class_3218 world = server.method_3847(en.getKey());
            if (world == null) continue;
            long now = world.method_8510();
            // Water is checked only on every tenth world tick.
            boolean sprinkle = now % 10 == 0;
            List<class_2338> cooled = new ArrayList<>();
            var it = en.getValue().values().iterator();
            while (it.hasNext()) {
                Cell c = it.next();
                class_2338 pos = class_2338.method_10092(c.pos);
                // Cells in unloaded chunks are skipped but keep their t0, so they can jump several
                // stages when loaded again.
                if (!world.method_22340(pos)) continue;
                class_2680 state = world.method_8320(pos);
                // Tracking ends once the block is no longer magma, for example after it was broken
                // or replaced.
                if (!(state.method_26204() instanceof MagmaBlock)) { it.remove(); continue; }
                int stage = stageOf(now - c.t0);
                if (sprinkle && touchesWater(world, pos)) { stage = 4; waterCooled++; }
                // However many cells turn to rock in a dimension this tick, at most three cooling
                // sounds play.
                if (stage >= 4) { toRockBlock(world, pos); it.remove();
                    if (cooled.size() < 3) cooled.add(pos); }
                else if (stage != c.stage) {
                    c.stage = stage;
                    world.method_8652(pos, state.method_11657(MagmaBlock.COOL, stage), 2);
                }
            }
            for (class_2338 p : cooled)
                world.method_43128(null, p.method_10263() + 0.5, p.method_10264() + 1, p.method_10260() + 0.5,
                        VolcanoSounds.LAVA_COOL, class_3419.field_15248, 0.8f, 1.0f);
        }

        // fake zones scorch until the crust forms
        if (!ZONES.isEmpty()) {
            var it = ZONES.iterator();
            while (it.hasNext()) {
                Zone z = it.next();
                class_3218 world = z.world();
                long age = world.method_8510() - z.t0();
                // Zones expire at lavaCoolTicks, stop scorching from stage 3 on, and only scorch
                // on every fifth world tick.
                if (age >= cfg().lavaCoolTicks) { it.remove(); continue; }
                int stage = stageOf(age);
                if (stage >= 3 || world.method_8510() % 5 != 0) continue;
                class_1309 owner = z.owner() != null
                        ? (world.method_14190(z.owner()) instanceof class_1309 l ? l : null) : null;
                // The box reaches radius sideways and 1.2 up and down; the checks below narrow it
                // to the circle and to entities no more than one block above the center.
                class_238 box = new class_238(z.center(), z.center()).method_1009(z.radius(), 1.2, z.radius());
                for (class_1309 e : world.method_8390(class_1309.class, box, class_1309::method_5805)) {
                    double ex = e.method_23317() - z.center().field_1352, ez = e.method_23321() - z.center().field_1350;
                    if (Math.sqrt(ex * ex + ez * ez) > z.radius()) continue;
                    if (e.method_23318() > z.center().field_1351 + 1) continue;
                    // During the first 10 ticks the outer half block is spared, matching melt's
                    // harmless rim.
                    if (age < 10 && Math.sqrt(ex * ex + ez * ez) > z.radius() - 0.5) continue;
                    if (owner != null && (e == owner || !Techniques.canAffect(owner, e, true))) continue;
                    if (z.owner() != null && z.owner().equals(e.method_5667())) continue;
                    // Same gap and damage rule as contact, sharing LAST_HIT so cells and zones
                    // can't stack hits.
                    int gap = stage <= 1 ? 10 : 20;
                    Long last = LAST_HIT.get(e.method_5667());
                    if (last != null && world.method_8510() - last < gap) continue;
                    LAST_HIT.put(e.method_5667(), world.method_8510());
                    if (Heat.hurt(owner, e, Heat.MAGMA, stage <= 1 ? cfg().lavaDamage : 1f, null, z.center(), true) && stage <= 1)
                        Burn.apply(owner, e, 40);
                    // Fake zones have no block to slow movement, so non-players have horizontal
                    // velocity scaled instead: halved at stages 0-1, times 0.8 at stage 2.
                    if (!(e instanceof class_1657))
                        e.method_18799(e.method_18798()
                                .method_18805(stage <= 1 ? 0.5 : 0.8, 1.0, stage <= 1 ? 0.5 : 0.8));
                }
            }
        }

        // spreading fire, a measured hop at a time
        if (!SPREAD.isEmpty()) {
            // Due hops are collected and removed first and burned afterwards, because burnAway
            // appends to SPREAD and would break a live iterator.
            List<Spread> ready = new ArrayList<>();
            var it = SPREAD.iterator();
            while (it.hasNext()) {
                Spread s = it.next();
                if (s.world().method_8510() >= s.at()) { ready.add(s); it.remove(); }
            }
            // Hops queued during this pass are due at least 8 ticks later, so they wait for a
            // later tick.
            for (Spread s : ready) burnAway(s.world(), s.pos(), s.owner(), s.gen());
        }

        // Every 200 server ticks, entries older than 200 ticks by the overworld clock are dropped.
        if (server.method_3780() % 200 == 0)
            LAST_HIT.entrySet().removeIf(e -> server.method_30002().method_8510() - e.getValue() > 200);
    }

    /** Water at or beside a molten cell cools it on the next sprinkle. */
    static boolean touchesWater(class_3218 world, class_2338 pos) {
        // Checks the cell itself with Wet, then each of the six neighbours for water fluid or
        // Wet's own check.
        if (Wet.waterAt(world, pos)) return true;
        for (class_2350 d : class_2350.values())
            if (world.method_8316(pos.method_10093(d)).method_15767(class_3486.field_15517) || Wet.waterAt(world, pos.method_10093(d)))
                return true;
        return false;
    }

    static void toRockBlock(class_3218 world, class_2338 pos) {
        // hash of the position, so the choice of rock is stable per block
        long h = pos.method_10063() * 0x9E3779B97F4A7C15L >>> 40;
        // Seven of the ten remainders choose the first rock and the other three choose the second.
        world.method_8652(pos, h % 10 < 7
                ? class_2246.field_23869.method_9564() : class_2246.field_22091.method_9564(),
                2);
        // Counts every conversion, whether from tick, toRock or coolAll.
        rocked++;
    }

    /** Cool one known magma cell into rock. */
    static void toRock(class_3218 world, class_2338 pos) {
        // The cell entry is not removed here; tick drops it on its next pass because the block is
        // no longer magma.
        if (world.method_8320(pos).method_26204() instanceof MagmaBlock) toRockBlock(world, pos);
    }

    /** Cool every tracked cell to rock at once and drop pending melts and zones. */
    static void coolAll(MinecraftServer server) {
        // Cells in unloaded chunks or dimensions are not converted, yet their entries are still
        // cleared below.
        for (var en : CELLS.entrySet()) {
            class_3218 world = server.method_3847(en.getKey());
            if (world == null) continue;
            for (Cell c : en.getValue().values()) {
                class_2338 pos = class_2338.method_10092(c.pos);
                if (world.method_22340(pos) && world.method_8320(pos).method_26204() instanceof MagmaBlock)
                    toRockBlock(world, pos);
            }
        }
        CELLS.clear();
        // SPREAD and LAST_HIT are kept; clear also empties those.
        PENDING.clear();
        ZONES.clear();
    }

    public static void coolNowForTest(MinecraftServer server) { coolAll(server); }

    static void clear() {
        // No blocks change, so magma already placed stays as untracked blocks that contact still
        // treats as hot.
        CELLS.clear();
        PENDING.clear();
        ZONES.clear();
        SPREAD.clear();
        LAST_HIT.clear();
    }

    // ---- fire --------------------------------------------------------------

    /** Number of fire spreads still queued. */
    public static int spreading() {
        return SPREAD.size();
    }

    static boolean isPlayer(class_1297 e) {
        return e instanceof class_3222;
    }

    /**
     * Also decides which neighbours a fire hop may be queued into.
     */
    static boolean burnable(class_2680 state) {
        return state.method_26164(class_3481.field_15503) || state.method_26164(class_3481.field_15481)
                || state.method_26164(class_3481.field_15479) || state.method_27852(class_2246.field_10359)
                || state.method_27852(class_2246.field_10597) || state.method_26164(class_3481.field_20339)
                || state.method_27852(class_2246.field_10479) || state.method_27852(class_2246.field_10214)
                || state.method_27852(class_2246.field_10112) || state.method_27852(class_2246.field_10313)
                || state.method_27852(class_2246.field_10428) || state.method_27852(class_2246.field_28680)
                || state.method_26164(class_3481.field_15462);
    }

    /** Ignite a struck face: show the flare, then burn the block and its neighbour on that side. */
    static void ignite(class_3218 world, class_2338 hit, class_2350 side, class_1309 caster, boolean lava) {
        // Without the lava flag, or at level 0, only the flare is sent and no block changes.
        int level = lava ? level(world) : 0;
        // The flare sits 0.51 blocks out from the hit block's center along the side normal, just
        // outside the struck face.
        class_243 face = class_243.method_24953(hit).method_1019(class_243.method_24954(side.method_10163()).method_1021(0.51));
        VolcanoNet.near(world, face, 48, VolcanoNet.FX_SCORCH, -1, buf -> {
            VolcanoNet.pos(buf, face);
            buf.writeFloat(side.method_10148());
            buf.writeFloat(side.method_10164());
            buf.writeFloat(side.method_10165());
            buf.writeFloat(1.8f);
            buf.method_10804(400);
        });
        if (level < 1) return; // visual only
        UUID owner = caster.method_5667();
        // The struck block and the block beyond that face each start a chain at generation 0.
        burnAway(world, hit, owner, 0);
        burnAway(world, hit.method_10093(side), owner, 0);
    }

    /** One block catches: scorchable ground is swapped for another block; anything
     * burnable is removed and may spread the fire in hops. */
    static void burnAway(class_3218 world, class_2338 pos, @Nullable UUID owner, int gen) {
        class_2680 s = world.method_8320(pos);
        // These three blocks are replaced rather than removed and never spread the fire.
        boolean scorch = s.method_27852(class_2246.field_10219) || s.method_27852(class_2246.field_10520)
                || s.method_27852(class_2246.field_10402);
        if (!scorch && !burnable(s)) return;
        if (!mayEdit(world, pos, owner)) return; // protection refuses the change
        // Counted only after protection allows the change.
        burned++;
        if (scorch) {
            world.method_8652(pos, class_2246.field_10566.method_9564(), 2);
            return;
        }
        world.method_8652(pos, class_2246.field_10124.method_9564(), 18);
        dust(world, pos, s);
        // Chains stop after generation 4 or when the game rule is off; ignite's generation 0 can
        // reach generation 4 blocks, but those burn without spreading further.
        if (gen >= 4 || !world.method_8450().method_8355(class_1928.field_19387)) return;
        for (class_2350 d : class_2350.values()) {
            class_2338 n = pos.method_10093(d);
            // Each burnable neighbour gets its own 45% roll and is queued 8 to 21 ticks later; a
            // block may be queued twice, and the later hop returns early once the block is no
            // longer burnable.
            if (!burnable(world.method_8320(n)) || !(world.field_9229.method_43057() < 0.45f)) continue;
            SPREAD.add(new Spread(world, n,
                    world.method_8510() + 8 + world.field_9229.method_43048(14), gen + 1, owner));
        }
    }

    private static void dust(class_3218 world, class_2338 pos, class_2680 state) {
        // Sends effect type 6 with one packed position and the raw state id of the block that was
        // removed.
        Net.fxNear(Net.FX, world, class_243.method_24953(pos), 64, 4, -1, buf -> {
            buf.writeByte(6);
            buf.method_10804(1);
            buf.writeLong(pos.method_10063());
            buf.method_10804(class_2248.method_9507(state));
        });
    }
}
