/*
 * Runs charged wave casts. While charging, the charge tracks the technique's tick count, and on
 * release it sets width, damage and height. Release pays the cost, plans terrain-following lanes
 * once and adds the run to ACTIVE. The server tick then moves each run through RUN, where nearby
 * living entities are hit and carried and blocks and puddles are placed as the front crosses
 * whole-block steps, then BACKWASH, where carried entities are pulled back, then DONE, when it is
 * dropped. The static counters are only ever incremented in this class.
 */
package net.quatero.technique.dagon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.combat.Wet;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class Wave {

    /**
     * Phases of a Run, in order RUN, BACKWASH, DONE; the server tick drops a run from ACTIVE once
     * it reaches DONE.
     */
    public static final int RUN = 0, BACKWASH = 1, DONE = 2;

    private Wave() {}

    /**
     * One sideways strip of a wave at a fixed offset along right, whose heights and end point are
     * fixed by plan().
     */
    public static final class Lane {
        public final double offset;
        /**
         * Distance along dir where this lane ends: the full range, or half a block before a wall
         * cell, and never below 0.5.
         */
        public double stop;
        /**
         * Height of each cell relative to the floor of the origin's Y; index i is the cell i
         * blocks along dir.
         */
        public final int[] ys;
        public boolean wall;
        /**
         * Set once by run() when the front reaches a wall lane's stop, so each lane counts toward
         * the crash sound only once.
         */
        public boolean crashed;

        Lane(double o, double stop, int[] ys, boolean wall) {
            this.offset = o;
            this.stop = stop;
            this.ys = ys;
            this.wall = wall;
        }
    }

    /**
     * State of one released wave. Lanes, sizes and direction are fixed at release, while t, state
     * and the entity sets change each tick.
     */
    public static final class Run {
        public final class_5321<class_1937> world;
        public final UUID caster;
        public final class_243 origin;
        public final class_243 dir;
        public final class_243 right;
        public final float width;
        public final float damage;
        public final float height;
        public final float speed;
        public final List<Lane> lanes = new ArrayList<>();
        public int t;
        public int state = RUN;
        public int backT;
        /**
         * These sets are keyed by entity id. hit holds entities already damaged, passed holds
         * entities skipped by the ally, dodge or ward checks so they are not tested again, and
         * carried maps each struck entity to the index of its lane.
         */
        public final Set<Integer> hit = new HashSet<>();
        public final Set<Integer> passed = new HashSet<>();
        public final Map<Integer, Integer> carried = new HashMap<>();
        /**
         * Largest stop over all lanes; it sizes the search box and decides when the run turns to
         * BACKWASH.
         */
        public double maxStop;

        Run(class_5321<class_1937> world, UUID caster, class_243 origin, class_243 dir, float width, float damage, float height, float speed) {
            this.world = world;
            this.caster = caster;
            this.origin = origin;
            this.dir = dir;
            // Swaps dir's first and third components, negates the new first one and zeroes the
            // middle, giving a flat sideways axis; dir (1,0,0) gives right (0,0,1).
            this.right = new class_243(-dir.field_1350, 0.0, dir.field_1352);
            this.width = width;
            this.damage = damage;
            this.height = height;
            this.speed = speed;
        }

        /**
         * Distance the front has travelled; t is ticks since release, so speed 0.5 at t 10 gives
         * 5.0.
         */
        public double front() {
            return speed * t;
        }
    }

    /**
     * Every wave in flight, shared by release(), the server tick and clear().
     */
    public static final List<Run> ACTIVE = new ArrayList<>();

    public static int released;
    public static int hits;
    public static int dodged;
    public static int carriedTotal;
    public static int pulled;
    public static int walls;

    static TideConfig cfg() {
        return DagonModule.CONFIG;
    }

    /**
     * Each *At method interpolates linearly between its config min and max by frac; frac 0.5 gives
     * the midpoint.
     */
    public static float widthAt(int charge, TideConfig c) {
        return c.waveWidthMin + (c.waveWidthMax - c.waveWidthMin) * frac(charge, c);
    }

    public static float damageAt(int charge, TideConfig c) {
        return c.waveDamageMin + (c.waveDamageMax - c.waveDamageMin) * frac(charge, c);
    }

    public static float heightAt(int charge, TideConfig c) {
        return c.waveHeightMin + (c.waveHeightMax - c.waveHeightMin) * frac(charge, c);
    }

    /**
     * Maps charge from the waveMin..waveMax span to 0..1 and keeps it within those limits; min 10,
     * max 40, charge 25 gives 0.5. Math.max(1, ...) avoids a zero divisor when min equals max.
     */
    static float frac(int charge, TideConfig c) {
        return class_3532.method_15363((charge - c.waveMin) / (float) Math.max(1, c.waveMax - c.waveMin), 0.0F, 1.0F);
    }

    static void start(class_1309 caster, TideTechnique.State st) {
        TideTechnique.begin(caster, st, TideTechnique.Cast.WAVE, false, -0.5);
        st.waveCharge = 0;
        TideTechnique.anim(caster, "tide:wave_charge", 0, false, "tide:wave_hold");
        TideNet.fx(caster, TideNet.FX_WAVE, b -> b.writeByte(TideNet.WAVE_CHARGE));
    }

    /**
     * Before payment the charge follows st.t and auto-releases at waveMax. After payment, release
     * has set waveCharge to the release tick, so the cast finishes 8 ticks later.
     */
    static void tick(class_1309 caster, TideTechnique.State st) {
        if (st.paid) {
            if (st.t >= st.waveCharge + 8) {
                TideTechnique.finish(caster, st);
            }
            return;
        }
        st.waveCharge = st.t;
        if (st.waveCharge >= cfg().waveMax) {
            release(caster, st);
        }
    }

    /**
     * Only an unpaid charge plays the pop effect; a released wave is left alone.
     */
    static void cancel(class_1309 caster, TideTechnique.State st) {
        if (st.paid) {
            return;
        }
        TideTechnique.anim(caster, "tide:wave_pop");
        TideNet.fx(caster, TideNet.FX_WAVE, b -> b.writeByte(TideNet.WAVE_CANCEL));
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318() + 1.8, caster.method_23321(),
                TideSounds.SPLASH, class_3419.field_15248, 0.9F, 1.2F);
    }

    static void release(class_1309 caster, TideTechnique.State st) {
        if (st.paid) {
            return;
        }
        if (!(caster.method_37908() instanceof class_3218 world)) {
            return;
        }
        // A charge below waveMin is raised to it, so an early release still gets the minimum
        // stats.
        int charge = Math.max(cfg().waveMin, st.waveCharge);
        // If payment fails, the caster is denied and the charge is cancelled, and no wave is
        // created.
        if (!TideTechnique.pay(caster, st, cfg().waveCost)) {
            TideTechnique.deny(caster, "ce");
            TideTechnique.cancel(caster, st, false);
            return;
        }
        // Reused as the release tick for the 8-tick finish in tick(); the stats above already use
        // the earlier charge.
        st.waveCharge = st.t;
        st.waves++;
        released++;

        class_243 look = Techniques.aimDir(caster);
        class_243 flat = new class_243(look.field_1352, 0.0, look.field_1350);
        // When the flattened aim is near zero length (looking straight up or down), the direction
        // comes from the caster's yaw instead.
        class_243 dir = flat.method_1027() < 1.0E-6 ? class_243.method_1030(0.0F, caster.method_36454()) : flat.method_1029();
        class_243 foot = new class_243(caster.method_23317(), Puddles.ground(world, caster.method_19538().method_1031(0, 0.2, 0)), caster.method_23321());
        // Ground more than 3.5 blocks below the caster is replaced by a straight-down search from
        // the caster's position.
        if (foot.field_1351 < caster.method_23318() - 3.5) {
            foot = new class_243(caster.method_23317(), groundBelow(world, caster.method_19538()), caster.method_23321());
        }
        // The wave starts 1.5 blocks ahead of the caster's feet.
        class_243 origin = foot.method_1019(dir.method_1021(1.5));

        Run wave = new Run(world.method_27983(), caster.method_5667(), origin, dir,
                widthAt(charge, cfg()), damageAt(charge, cfg()), heightAt(charge, cfg()), cfg().waveSpeed);
        // Planned before being added and sent, so the packet below and the first tick both see the
        // finished lanes.
        plan(world, wave, cfg().waveRange);
        ACTIVE.add(wave);

        TideTechnique.anim(caster, "tide:wave_release");
        // Field order here is the wire layout. Each lane's heights are clamped to -100..100 so
        // each fits in a single byte.
        TideNet.fx(caster, TideNet.FX_WAVE, b -> {
            b.writeByte(TideNet.WAVE_RELEASE);
            TideNet.pos(b, wave.origin);
            TideNet.dir(b, wave.dir);
            b.writeFloat(wave.width);
            b.writeFloat(wave.height);
            b.writeFloat(wave.speed);
            b.method_10804(wave.lanes.size());
            for (Lane l : wave.lanes) {
                b.writeFloat((float) l.offset);
                b.writeFloat((float) l.stop);
                b.writeBoolean(l.wall);
                b.method_10804(l.ys.length);
                for (int y : l.ys) {
                    b.writeByte(class_3532.method_15340(y, -100, 100));
                }
            }
        });
        world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, TideSounds.WAVE_RELEASE,
                class_3419.field_15248, 2.4F, 1.0F);
        TideTechnique.cooldown(caster, st, TideTechnique.CD_WAVE, TideTechnique.waveCooldown(caster));
    }

    /**
     * Walks down up to 24 blocks from the block at `at` and returns the Y of the first position
     * whose block below has a non-empty collision shape; otherwise returns at's own Y.
     */
    static double groundBelow(class_1937 world, class_243 at) {
        class_2338 base = class_2338.method_49638(at);
        for (int dy = 0; dy < 24; dy++) {
            class_2338 p = base.method_10087(dy);
            if (!world.method_8320(p.method_10074()).method_26220(world, p.method_10074()).method_1110()) {
                return p.method_10264();
            }
        }
        return at.field_1351;
    }

    static boolean solid(class_1937 world, class_2338 p) {
        return !world.method_8320(p).method_26220(world, p).method_1110();
    }

    /**
     * Lane count is max(3, rounded width), spread evenly and centred on the origin. Width 5 gives
     * 5 lanes one block apart at -2..2; width 2 gives 3 lanes at about -0.67, 0 and 0.67. Each
     * lane then walks cells 0..ceil(range), tracking a running height y.
     */
    public static void plan(class_1937 world, Run wave, double range) {
        int lanes = Math.max(3, Math.round(wave.width));
        double step = wave.width / lanes;
        int baseY = (int) Math.floor(wave.origin.field_1351);
        int cells = (int) Math.ceil(range);
        wave.maxStop = 0.0;
        for (int li = 0; li < lanes; li++) {
            double s = (li - (lanes - 1) / 2.0) * step;
            int[] raw = new int[cells + 1];
            int y = baseY;
            double stop = range;
            boolean wall = false;
            for (int i = 0; i <= cells; i++) {
                class_243 at = wave.origin.method_1019(wave.right.method_1021(s)).method_1019(wave.dir.method_1021(i));
                int x = class_3532.method_15357(at.field_1352);
                int z = class_3532.method_15357(at.field_1350);
                // climb over solid blocks; a step that is too tall ends the lane as a wall
                int up = 0;
                // The `up <= 3` guard lets y climb at most 4 blocks in one cell.
                while (solid(world, new class_2338(x, y, z)) && up <= 3) {
                    y++;
                    up++;
                }
                // A climb of 3 or more, or of waveWallHeight or more, ends the lane unless
                // TideBreak.on("wall") is true. A wall at cell 6 gives stop 5.5, and raw[6] keeps
                // the height before the climb.
                if ((up >= cfg().waveWallHeight || up > 2) && !TideBreak.on("wall")) {
                    stop = Math.max(0.5, i - 0.5);
                    raw[i] = y - up - baseY;
                    wall = true;
                    break;
                }
                // drop down onto the ground below, at most four blocks
                int down = 0;
                // Drops at most four blocks per cell, so deep holes are crossed at a partial
                // height.
                while (!solid(world, new class_2338(x, y - 1, z)) && down < 4) {
                    y--;
                    down++;
                }
                raw[i] = y - baseY;
            }
            if (wall) {
                walls++;
            }
            // Heights are trimmed to the reachable cells; stop 5.5 keeps 7 entries, indices 0..6.
            int[] ys = new int[Math.min((int) Math.ceil(stop) + 1, raw.length)];
            System.arraycopy(raw, 0, ys, 0, ys.length);
            wave.lanes.add(new Lane(s, stop, ys, wall));
            wave.maxStop = Math.max(wave.maxStop, stop);
        }
    }

    /**
     * Runs whose world is no longer returned are dropped. The caster may be null when not found,
     * and run() and backwash() accept that.
     */
    static void tick(MinecraftServer server) {
        Iterator<Run> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Run w = it.next();
            class_3218 world = server.method_3847(w.world);
            if (world == null || w.state == DONE) {
                it.remove();
                continue;
            }
            class_1309 caster = world.method_14190(w.caster) instanceof class_1309 le ? le : null;
            // Incremented before moving, so on the first tick the front is already at speed.
            w.t++;
            if (w.state == RUN) {
                run(world, w, caster);
            } else {
                backwash(world, w, caster);
            }
            if (w.state == DONE) {
                it.remove();
            }
        }
    }

    private static void run(class_3218 world, Run w, class_1309 caster) {
        double front = w.front();
        // Half the wave width plus 0.6; entities further sideways are ignored.
        double band = w.width / 2.0F + 0.6;
        // Box from the origin to maxStop + 2 along dir, padded for the band, the wave height and
        // sideways spread, so only candidates in reach are fetched.
        class_238 area = new class_238(w.origin, w.origin.method_1019(w.dir.method_1021(w.maxStop + 2.0)))
                .method_1009(band + 1.0, w.height + 3.0F, band + 1.0)
                .method_1009(Math.abs(w.right.field_1352) * band, 0, Math.abs(w.right.field_1350) * band);
        for (class_1309 target : world.method_8390(class_1309.class, area,
                e -> e.method_5805() && !e.method_7325() && !e.method_5667().equals(w.caster))) {
            class_243 rel = target.method_19538().method_1020(w.origin);
            double along = rel.method_1026(w.dir);
            double side = rel.method_1026(w.right);
            if (Math.abs(side) > band) {
                continue;
            }
            // The nearest lane by offset; it is null only when the run has no lanes.
            Lane lane = laneAt(w, side);
            if (lane == null || along > lane.stop + 0.3) {
                continue;
            }
            // Entity distance is rounded to a cell and clamped into ys, so entities past the last
            // cell use its height. Only entities from 2 blocks below to height + 0.5 above that
            // lane height count.
            int ci = class_3532.method_15340((int) Math.round(along), 0, lane.ys.length - 1);
            double base = w.origin.field_1351 + lane.ys[ci];
            if (target.method_23318() > base + w.height + 0.5 || target.method_23318() < base - 2.0) {
                continue;
            }
            int id = target.method_5628();
            Integer carriedLane = w.carried.get(id);
            // Carried entities are pushed forward at 95% of wave speed while the front is short of
            // their lane's stop. They are never hit again.
            if (carriedLane != null) {
                Lane cl = w.lanes.get(carriedLane);
                if (front < cl.stop) {
                    class_243 slide = w.dir.method_1021(w.speed * 0.95);
                    target.method_18800(slide.field_1352, Math.max(target.method_18798().field_1351, 0.08), slide.field_1350);
                    target.field_6037 = true;
                    target.field_6017 = 0.0F;
                }
                continue;
            }
            // Only entities in a window 1.6 blocks behind to 0.8 ahead of the front, and not yet
            // handled, are considered.
            if (w.hit.contains(id) || w.passed.contains(id) || along < front - 1.6 || along > front + 0.8) {
                continue;
            }
            // Entities the caster cannot affect, and crabs whose method_6139 matches the caster,
            // are marked passed so they are skipped for the rest of the run.
            if (caster != null && (!Techniques.canAffect(caster, target, true)
                    || target instanceof CrabEntity crab && w.caster.equals(crab.method_6139()))) {
                w.passed.add(id);
                continue;
            }
            if (TideDamage.dodging(target) && !TideBreak.on("wavedodge")) {
                w.passed.add(id);
                dodged++;
                continue;
            }
            if (Techniques.wards(target, TideDamage.source(world, TideDamage.WAVE, null, caster,
                    target.method_19538().method_1020(w.dir)))) {
                w.passed.add(id);
                continue;
            }
            // Marked hit before damage is applied, so a failed hurt() is not retried. The entity
            // is carried either way, but hits counts only when hurt() returns true.
            w.hit.add(id);
            if (TideDamage.hurt(caster, target, TideDamage.WAVE, w.damage, null,
                    target.method_19538().method_1020(w.dir.method_1021(1.5)), true)) {
                hits++;
            }
            w.carried.put(id, w.lanes.indexOf(lane));
            carriedTotal++;
            Wet.set(target, cfg().wetTicks);
            target.method_5646();
            TideNet.fx(target, TideNet.FX_WET, b -> b.method_10804(cfg().wetTicks));
        }

        // Block work runs only when the front crosses into a new whole block; with speed 0.4,
        // going from 1.2 to 1.6 stays on tile 1 and is skipped.
        int tile = (int) Math.floor(front);
        if (tile != (int) Math.floor(front - w.speed)) {
            for (int li = 0; li < w.lanes.size(); li++) {
                Lane lane = w.lanes.get(li);
                // Tiles beyond a lane's stop or its stored heights are skipped.
                if (tile > lane.stop || tile >= lane.ys.length) {
                    continue;
                }
                class_243 at = w.origin.method_1019(w.right.method_1021(lane.offset)).method_1019(w.dir.method_1021(tile));
                class_2338 sp = class_2338.method_49637(at.field_1352, w.origin.field_1351 + lane.ys[tile], at.field_1350);
                TideBlocks.column(world, sp, caster);
                // Puddles go on lanes 1, 4, 7 and so on, at tiles 2, 6, 10 and so on, to thin them
                // out.
                if (li % 3 == 1 && tile % 4 == 2) {
                    Puddles.add(world, new class_243(at.field_1352, sp.method_10264(), at.field_1350), 2.0F, cfg().puddleTicks, w.caster, 1);
                }
            }
            for (Lane lane : w.lanes) {
                if (lane.wall && !lane.crashed && front >= lane.stop) {
                    lane.crashed = true;
                    // Every wall lane is marked crashed, but only the first three to crash play
                    // the sound.
                    long crashes = w.lanes.stream().filter(l -> l.crashed).count();
                    if (crashes <= 3) {
                        class_243 at = w.origin.method_1019(w.right.method_1021(lane.offset)).method_1019(w.dir.method_1021(lane.stop));
                        world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, TideSounds.WAVE_CRASH,
                                class_3419.field_15248, 2.0F, 0.9F + world.field_9229.method_43057() * 0.2F);
                    }
                }
            }
        }

        // Turns to BACKWASH one block past the furthest stop; the effect and sound play at 60% of
        // maxStop.
        if (front > w.maxStop + 1.0) {
            w.state = BACKWASH;
            w.backT = 0;
            class_243 mouth = w.origin.method_1019(w.dir.method_1021(w.maxStop * 0.6));
            TideNet.near(world, mouth, 96.0, TideNet.FX_WAVE, -1, b -> {
                b.writeByte(TideNet.WAVE_BACKWASH);
                TideNet.pos(b, mouth);
            });
            world.method_43128(null, mouth.field_1352, mouth.field_1351, mouth.field_1350, TideSounds.BACKWASH,
                    class_3419.field_15248, 2.0F, 1.0F);
        }
    }

    /**
     * Pulls each carried, still-living entity toward the caster, or toward the origin if the
     * caster is null, at wavePull / waveBackwash per tick. Vertical speed is capped at 0.05, and
     * entities already close to the anchor are left alone.
     */
    private static void backwash(class_3218 world, Run w, class_1309 caster) {
        w.backT++;
        double speed = (double) cfg().wavePull / Math.max(1, cfg().waveBackwash);
        for (int id : w.carried.keySet()) {
            class_1309 e = world.method_8469(id) instanceof class_1309 le ? le : null;
            if (e == null || !e.method_5805()) {
                continue;
            }
            class_243 anchor = caster != null ? caster.method_19538() : w.origin;
            class_243 toward = anchor.method_1020(e.method_19538()).method_18805(1.0, 0.0, 1.0);
            if (toward.method_1027() < 1.5) {
                continue;
            }
            class_243 vel = toward.method_1029().method_1021(speed);
            if (!TideBreak.on("backwash")) {
                e.method_18800(vel.field_1352, Math.min(e.method_18798().field_1351, 0.05), vel.field_1350);
            }
            e.field_6037 = true;
            e.field_6017 = 0.0F;
            // Each living carried entity that is still far from the anchor counts once toward
            // pulled, on the first backwash tick.
            if (w.backT == 1) {
                pulled++;
            }
        }
        // After waveBackwash ticks the run becomes DONE, and the server tick removes it on this
        // same pass.
        if (w.backT >= cfg().waveBackwash) {
            w.state = DONE;
            TideNet.near(world, w.origin, 96.0, TideNet.FX_WAVE, -1,
                    b -> b.writeByte(TideNet.WAVE_DONE));
        }
    }

    /**
     * Returns the lane whose offset is nearest to side; on a tie the first such lane wins, because
     * the comparison is strict.
     */
    static Lane laneAt(Run w, double side) {
        Lane best = null;
        double bd = Double.MAX_VALUE;
        for (Lane l : w.lanes) {
            double d = Math.abs(l.offset - side);
            if (d < bd) {
                bd = d;
                best = l;
            }
        }
        return best;
    }

    /**
     * Drops every wave in flight without running backwash or sending DONE effects.
     */
    static void clear() {
        ACTIVE.clear();
    }
}
