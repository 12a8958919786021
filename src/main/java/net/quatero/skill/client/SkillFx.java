/*
 * Keeps client-side skill effect state, updates it from server fx events and draws it each frame.
 * onFx turns each event into an entry in a static map keyed by entity id (RCT timing arrays,
 * wards, fields) or appends particles to the mote and shard lists. Once per tick, tick drops
 * entries whose entity is gone or whose timers ran out, moves the particles and caps the list
 * sizes. render and afterLivingModel read the same state with a partial-tick offset for smooth
 * motion. Ground rings go through Drape, which caches sampled ground heights that groundCircle and
 * band lay the band over, and ZONE reports active wards to SureHitView.
 */
package net.quatero.skill.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.SureHitView;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;

/**
 * Client-side skill effects: RCT glow, ward and domain ground rings, motes and shards.
 */
@Environment(EnvType.CLIENT)
public final class SkillFx {

    /**
     * Only static members are used; no instance is ever created.
     */
    private SkillFx() {}

    /**
     * One shared generator for every random spawn offset, speed, size and spin in this class.
     */
    private static final Random RNG = new Random();

    // Per-frame draw counters.
    public static int wardFrames, rctFrames, fieldFrames;

    /**
     * Cached ground heights around a ring, sampled with {@link GroundSnap}. Resampled when the center moves,
     * the ring size changes, or enough ticks have passed.
     */
    @Environment(EnvType.CLIENT)
    static final class Drape {
        /**
         * -1 means never sampled; groundCircle skips a drape in this state, and the first update
         * always passes both skip guards because a computed count is at least 48.
         */
        int seg = -1;
        /**
         * NaN makes the first update count as a move.
         */
        double cx = Double.NaN, cy, cz;
        float radius, width;
        long tick = Long.MIN_VALUE;
        /**
         * Each array has seg + 1 entries; the last entry repeats entry 0, so segment i can read i
         * and i + 1 without wrapping.
         */
        double[] hIn, hOut, hSk; boolean[] ok;
        /**
         * Counts resamples across all drapes.
         */
        static int measures;

        /** Resamples on segment/width/radius change or center move, otherwise at most every 10 ticks. */
        void update(net.minecraft.class_1922 w, net.minecraft.class_243 c, float rad, float wd, long curTick) {
            // One segment per about 0.16 of circumference, passed to method_15340 with 48 and 200;
            // radius 4 gives round(25.13 / 0.16) = 157 before that call.
            int seg = net.minecraft.class_3532.method_15340((int) Math.round(2 * Math.PI * rad / 0.16), 48, 200);
            // Manhattan distance over the three coordinates, so a center drift of 0.01 or less
            // does not force a resample.
            boolean moved = Double.isNaN(cx)
                    || Math.abs(c.field_1352 - cx) + Math.abs(c.field_1351 - cy) + Math.abs(c.field_1350 - cz) > 0.01;
            // Nothing changed and the last sample is under 10 ticks old. An unchanged ring still
            // resamples every 10 ticks, which picks up terrain that changed under it.
            if (seg == this.seg && !moved && Math.abs(rad - radius) < 1e-3 && Math.abs(wd - width) < 1e-2
                    && curTick - tick < 10) return;
            // At most one resample per tick for the same segment count, even when the center,
            // radius or width changed again within that tick.
            if (curTick == tick && seg == this.seg) return;
            // Arrays are reallocated only when the segment count changes; otherwise the old ones
            // are overwritten in place.
            if (seg != this.seg) {
                this.seg = seg;
                hIn = new double[seg + 1]; hOut = new double[seg + 1];
                hSk = new double[seg + 1]; ok = new boolean[seg + 1];
            }
            cx = c.field_1352; cy = c.field_1351; cz = c.field_1350;
            radius = rad; width = wd; tick = curTick; measures++;
            // Three rings are probed: outer at the radius, inner at radius minus width, and a
            // skirt further in by min(0.9, 30% of the radius). Radius 4 and width 0.2 give 4, 3.8
            // and 2.9.
            double rOut = rad, rIn = Math.max(0.05, rad - wd);
            double rSk = Math.max(0.05, rIn - Math.min(0.9, rad * 0.30));
            // Probes start 1.2 above the center and use the same 4.2 and Fluid.STOP arguments as
            // the other ground probes in this class.
            double feet = c.field_1351 + 1.2;
            for (int i = 0; i < seg; i++) {
                double t = i * 2 * Math.PI / seg;
                double ca = Math.cos(t), sa = Math.sin(t);
                double yi = GroundSnap.y(w, c.field_1352 + ca * rIn, feet, c.field_1350 + sa * rIn,
                        4.2, GroundSnap.Fluid.STOP);
                double yo = GroundSnap.y(w, c.field_1352 + ca * rOut, feet, c.field_1350 + sa * rOut,
                        4.2, GroundSnap.Fluid.STOP);
                double ys = GroundSnap.y(w, c.field_1352 + ca * rSk, feet, c.field_1350 + sa * rSk,
                        4.2, GroundSnap.Fluid.STOP);
                // A segment is drawable only when its inner and outer ground heights are close.
                ok[i] = !Double.isNaN(yi) && !Double.isNaN(yo) && Math.abs(yi - yo) <= 0.3;
                // A missing inner height falls back to the center height. A segment that is not ok
                // copies its inner height to the outer one, so the hidden piece stays flat.
                hIn[i] = Double.isNaN(yi) ? c.field_1351 : yi;
                hOut[i] = ok[i] ? yo : hIn[i];
                // NaN marks the skirt as missing, which groundCircle reads as no skirt quad for
                // that segment.
                hSk[i] = Double.isNaN(ys) || Math.abs(ys - hIn[i]) > 0.3 ? Double.NaN : ys;
            }
            // Closes the loop by repeating entry 0 at index seg.
            hIn[seg] = hIn[0]; hOut[seg] = hOut[0]; hSk[seg] = hSk[0]; ok[seg] = ok[0];
        }
    }

    // A ward is a shield area around its caster; {@link #ZONE} exposes wards to {@link SureHitView}.
    // Each ward keeps its own {@link Drape}.
    @Environment(EnvType.CLIENT)
    static final class Ward {
        /**
         * Time of the spawn event; it drives the birth sweep while state is 0.
         */
        double born;
        /**
         * stateAt is the time of the last state change, and blockAt starts far in the past so that
         * no block flash shows before a block event. seen is the time of the last event from the
         * caster, and tick drops unbroken wards that are unseen for more than 60.
         */
        double stateAt = -100, blockAt = -100, seen;
        float hp = 1, radius = 4f, blockYaw, faceYaw, height = 3f, below = 1.5f;
        /**
         * Set by onFx: 0 after spawn, 1 when active, 2 when broken, 3 when shattered.
         */
        int state;
        final Drape drape = new Drape();
    }

    /** A domain field's live state. */
    @Environment(EnvType.CLIENT)
    static final class Field {
        /**
         * on is the creation time. off stays -1 until the first turn-off event, and later
         * turn-offs leave the first time in place.
         */
        final double on; double off = -1; float radius; final Drape drape = new Drape();
        Field(double on, float r) { this.on = on; radius = r; }
    }

    /** A small spinning cube particle. */
    @Environment(EnvType.CLIENT)
    static final class Mote {
        /**
         * kind selects the draw pass (0 warm, 1 ward colours). rise is added to the vertical
         * velocity every tick.
         */
        net.minecraft.class_243 pos, vel; final int life, kind; final float size, spin; int age; final float rise;
        Mote(net.minecraft.class_243 pos, net.minecraft.class_243 vel, int life, float size, int kind, float rise) {
            this.pos = pos; this.vel = vel; this.life = life; this.size = size; this.kind = kind; this.rise = rise;
            // A random start angle below 6.28, so motes spawned together do not turn in step.
            spin = RNG.nextFloat() * 6.28f;
        }
    }

    /** A small tinted tile flying freely. */
    @Environment(EnvType.CLIENT)
    static final class Shard {
        /**
         * n is the tile normal and sets the tile's orientation in render; w and h are the tile's
         * full width and height.
         */
        net.minecraft.class_243 pos, vel; final net.minecraft.class_243 n; final float w, h; int age; final int life;
        final float[] rgb;
        Shard(net.minecraft.class_243 pos, net.minecraft.class_243 vel, net.minecraft.class_243 n, float w, float h,
                int life, float[] rgb) {
            this.pos = pos; this.vel = vel; this.n = n; this.w = w; this.h = h; this.life = life; this.rgb = rgb;
        }
    }

    // Per-entity effect states, keyed by entity id.
    // RCT: [0]=last update, [1]=start, [2]=last focus pulse (-100 if none).
    static final Map<Integer, double[]> RCT = new HashMap<>();
    static final Map<Integer, Ward> WARDS = new HashMap<>();          // key: caster entity id
    static final Map<Integer, Field> FIELDS = new HashMap<>();       // key: domain caster id
    static final List<Mote> MOTES = new ArrayList<>();
    static final List<Shard> SHARDS = new ArrayList<>();
    /**
     * Counts block events received.
     */
    public static int blocks;

    /** Drops every fx instance. */
    static void clear() {
        // Ground shards are cleared too, although they are declared further down.
        RCT.clear(); WARDS.clear(); FIELDS.clear(); MOTES.clear(); SHARDS.clear();
        GROUND_SHARDS.clear();
    }

    /** Ward zones for {@link SureHitView}. */
    static final SureHitView.Zone ZONE = new SureHitView.Zone() {
        // Counts wards in every state, including ones that are still forming or already broken.
        @Override public int count() { return WARDS.size(); }

        // Returns the largest strength-weighted SureHitView.cylinder value over all wards, with
        // each caster at its partial-tick position. Wards with zero strength, such as
        // still-forming ones, add nothing.
        @Override public float inside(double x, double y, double z) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            double now = net.quatero.client.ClientState.now();
            float partial = mc.method_1488();
            float best = 0;
            for (Map.Entry<Integer, Ward> en : WARDS.entrySet()) {
                Ward wd = en.getValue();
                float s = strength(wd, now);
                if (s <= 0) continue;
                var ent = ent(en.getKey());
                if (ent == null) continue;
                net.minecraft.class_243 e = ent.method_30950(partial);
                best = Math.max(best, s * SureHitView.cylinder(x, y, z, e.field_1352, e.field_1351, e.field_1350,
                        wd.radius, wd.height, wd.below));
                // Stops scanning once the best value reaches 1.
                if (best >= 1f) break;
            }
            return best;
        }

        // Only active (state 1) wards shield. The caster is always shielded, and another entity is
        // shielded when its feet lie inside the caster's cylinder: horizontal distance within
        // radius and height offset between -below and height. These positions are read without the
        // partial tick that inside uses.
        @Override public boolean shields(net.minecraft.class_1297 tgt) {
            for (Map.Entry<Integer, Ward> en : WARDS.entrySet()) {
                Ward wd = en.getValue();
                if (wd.state != 1) continue;
                var ent = ent(en.getKey());
                if (ent == null) continue;
                if (ent == tgt) return true;
                double dx = tgt.method_23317() - ent.method_23317();
                double dz = tgt.method_23321() - ent.method_23321();
                double dy = tgt.method_23318() - ent.method_23318();
                if (dx*dx + dz*dz <= wd.radius * wd.radius
                        && dy <= wd.height && dy >= -wd.below) return true;
            }
            return false;
        }
    };

    /**
     * Active wards ramp in from 0.25 and reach 1 three time units after activation (2 units in
     * gives 0.75). Broken and shattered wards fall from 1 to 0 over 6 units, and forming wards are
     * 0.
     */
    static float strength(Ward w, double now) {
        if (w.state == 1) return (float) net.minecraft.class_3532.method_15350((now - w.stateAt) / 4.0 + 0.25, 0, 1);
        if (w.state >= 2) return (float) net.minecraft.class_3532.method_15350(1 - (now - w.stateAt) / 6.0, 0, 1);
        return 0;
    }

    /**
     * Returns null when no world is loaded; otherwise looks the id up in the current world.
     */
    static net.minecraft.class_1297 ent(int id) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        return mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
    }

    static net.minecraft.class_243 chest(net.minecraft.class_1297 e, float td) {
        // Raises the interpolated position by 68% of the entity's height, or 55% when method_5715
        // is true; a height of 1.8 gives 1.224.
        return e.method_30950(td).method_1031(0, e.method_17682() * (e.method_5715() ? 0.55 : 0.68), 0);
    }

    static float bodyYaw(net.minecraft.class_1297 e, float td) {
        // class_1309 entities blend field_6220 into field_6283 by the partial tick; other entities
        // fall back to method_5705.
        return e instanceof net.minecraft.class_1309 L
                ? net.minecraft.class_3532.method_16439(td, L.field_6220, L.field_6283)
                : e.method_5705(td);
    }

    /** Handles an fx event sent from the server. */
    static void onFx(int eid, byte animId, float p, float q) {
        // A single timestamp is shared by every change this event makes.
        double now = net.quatero.client.ClientState.now();
        var e = ent(eid);
        switch (animId) {
            // RCT: p >= 2 marks a focus pulse, p >= 3 also bursts motes from the chest.
            case 3 -> {
                // A new entry starts with last update and start both at now, and with no focus
                // pulse.
                var ev = RCT.computeIfAbsent(eid, k -> new double[]{now, now, -100});
                ev[0] = now;
                if (p >= 2) ev[2] = now;
                // 18 motes spawn 0.5 above the chest with speed 0.18, life 22, kind 0 and rise
                // 0.012.
                if (p >= 3 && e != null)
                    for (int i = 0; i < 18; i++)
                        mote(chest(e, 0).method_1031(0, 0.5, 0), 0.18, 22, 0, 0.012f);
            }
            case 4 -> RCT.remove(eid);

            // Ward: p = hp, q = radius.
            case 5 -> {
                Ward w = new Ward();
                // A non-positive radius keeps the 4-block default.
                w.born = w.seen = now; w.state = 0; w.hp = p; w.radius = q > 0 ? q : 4f;
                if (e != null) w.faceYaw = e.method_36454();
                WARDS.put(eid, w);
            }
            case 6 -> {
                Ward w = WARDS.get(eid);
                // An activation without a prior spawn event still creates the ward. Its birth time
                // is set 6 units back, which matches a fully grown birth sweep.
                if (w == null) { w = new Ward(); w.born = now - 6; WARDS.put(eid, w); }
                // stateAt resets only on the transition into state 1, so repeated activations do
                // not restart the strength ramp.
                if (w.state != 1) { w.state = 1; w.stateAt = now; }
                w.seen = now; w.hp = p;
                if (q > 0) w.radius = q;
            }
            // A health update also counts as a sighting, which keeps the ward past the 60-unit
            // timeout in tick.
            case 7 -> { Ward w = WARDS.get(eid); if (w != null) { w.hp = p; w.seen = now; } }
            case 8, 9 -> {
                Ward w = WARDS.get(eid);
                // No ward means nothing to break; break leaves the switch.
                if (w == null) break;
                w.state = animId == 9 ? 3 : 2;
                w.stateAt = now;
                // A demolished ward shatters into ground shards.
                if (animId == 9 && e != null) shatter(e, w);
            }
            // p is the block direction in degrees; groundCircle converts it to radians for flash.
            case 10 -> { Ward w = WARDS.get(eid); if (w != null) { w.blockAt = now; w.blockYaw = p; blocks++; } }
            // Replaces any existing field of this caster, which restarts its grow.
            case 11 -> FIELDS.put(eid, new Field(now, p));
            case 12 -> { Field f = FIELDS.get(eid); if (f != null && f.off < 0) f.off = now; }
            case 13 -> {
                // Red shards burst from the chest of the entity with id p.
                var t = ent(Math.round(p));
                // Shards spawn only for a live target and when q is below 0.5.
                if (t != null && q < 0.5f) {
                    for (int i = 0; i < 8; i++) {
                        // A random direction with an upward bias, normalized, then scaled to a
                        // speed between 0.18 and 0.30. The same direction, normalized, becomes the
                        // tile normal.
                        net.minecraft.class_243 dir = new net.minecraft.class_243(
                                RNG.nextGaussian(), RNG.nextGaussian() * 0.5 + 0.4, RNG.nextGaussian())
                                .method_1029().method_1021(0.18 + RNG.nextDouble() * 0.12);
                        SHARDS.add(new Shard(chest(t, 0), dir, dir.method_1029(), 0.07f, 0.04f,
                                12,
                                new float[]{0.85f, 0.22f, 0.20f}));
                    }
                }
            }
            // Sets the cylinder bounds that inside and shields use.
            case 14 -> { Ward w = WARDS.get(eid); if (w != null) { w.height = p; w.below = q; } }
        }
    }

    private static void mote(net.minecraft.class_243 at, double speed, int life, int kind, float rise) {
        // A random direction biased upward (mean vertical part 0.2), normalized, then scaled to
        // the requested speed.
        net.minecraft.class_243 dir = new net.minecraft.class_243(RNG.nextGaussian(), RNG.nextGaussian() * 0.7 + 0.2,
                RNG.nextGaussian()).method_1029();
        // Size ranges from 0.04 to 0.11.
        MOTES.add(new Mote(at, dir.method_1021(speed), life, 0.04f + RNG.nextFloat() * 0.07f, kind, rise));
    }

    /**
     * Throws ground shards outward from points snapped to the ground along the ward's rim.
     */
    private static void shatter(net.minecraft.class_1297 e, Ward wd) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return;
        net.minecraft.class_243 c = e.method_19538();
        // Shards start on the middle line of the ward band, half the ring width inside the radius;
        // radius 4 gives 3.9.
        double r = wd.radius - WARD_W * 0.5;
        // About one shard per 0.36 of circumference, at least 24. Radius 4 gives round(24.5 /
        // 0.36) = 68, and radius 1 gives 16, which is raised to 24.
        int seg = Math.max(24, (int) Math.round(2 * Math.PI * r / 0.36));
        for (int i = 0; i < seg; i++) {
            // The half-step offset puts shards between segment ends rather than on them.
            double t = (i + 0.5) * 2 * Math.PI / seg;
            double px = c.field_1352 + Math.cos(t) * r, pz = c.field_1350 + Math.sin(t) * r;
            double gy = GroundSnap.y(mc.field_1687, px, c.field_1351 + 1.2, pz, 4.2, GroundSnap.Fluid.STOP);
            // Points with no ground found get no shard.
            if (Double.isNaN(gy)) continue;
            // Mostly outward, with some sideways jitter and a small upward pop.
            net.minecraft.class_243 out = new net.minecraft.class_243(Math.cos(t), 0, Math.sin(t));
            net.minecraft.class_243 tan = new net.minecraft.class_243(-Math.sin(t), 0, Math.cos(t));
            net.minecraft.class_243 vel = out.method_1021(0.07 + RNG.nextDouble() * 0.09)
                    .method_1019(tan.method_1021((RNG.nextDouble() - 0.5) * 0.08))
                    .method_1031(0, 0.05 + RNG.nextDouble() * 0.07, 0);
            // Shards spawn 0.015 above the ground. Lengths are 0.30–0.40 and lives 18–27 ticks.
            // Width is 0.2 at full hp and 0.158 at hp 0.3 or below, and spin lies within ±0.15.
            GROUND_SHARDS.add(new GroundShard(new net.minecraft.class_243(px, gy + 0.015, pz), vel, tan,
                    0.30f + RNG.nextFloat() * 0.10f,
                    0.20f * (0.7f + 0.3f * Math.max(0.3f, wd.hp)), 18 + RNG.nextInt(10), gy,
                    (RNG.nextFloat() - 0.5f) * 0.30f));
        }
    }

    /** A flat shard sliding along the ground after a ward shatters. */
    @Environment(EnvType.CLIENT)
    static final class GroundShard {
        net.minecraft.class_243 pos, vel, tan; final float len, wid, spin; final int life;
        /**
         * measuredX and measuredZ hold the spot where gy was last sampled; yawOff is the turn
         * accumulated since spawn.
         */
        int age; double gy, measuredX, measuredZ; float yawOff;
        GroundShard(net.minecraft.class_243 p, net.minecraft.class_243 v, net.minecraft.class_243 tan,
                float len, float wid, int life, double gy, float spin) {
            pos = p; vel = v; this.tan = tan; this.len = len; this.wid = wid; this.life = life; this.gy = gy; this.spin = spin;
            measuredX = p.field_1352; measuredZ = p.field_1350;
        }
    }

    static final List<GroundShard> GROUND_SHARDS = new ArrayList<>();

    static final float WARD_W = 0.20f, WARD_TH = 0.035f;   // Ward ring width and thickness.
    static final float FIELD_W = 0.45f, FIELD_TH = 0.05f;  // Field ring width and thickness.
    static final double STEP = 0.3;

    static void tick() {
        // Runs once per tick; nothing is advanced while no world is loaded.
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return;
        double now = net.quatero.client.ClientState.now();
        // RCT entries expire 30 time units after their last update event, or as soon as their
        // entity is missing.
        RCT.entrySet().removeIf(e -> now - e.getValue()[0] > 30 || ent(e.getKey()) == null);
        // Broken and shattered wards live 12 units past the state change, which outlasts the
        // 6-unit strength fall and the 10-unit breaking fade used in render.
        WARDS.entrySet().removeIf(e -> ent(e.getKey()) == null
                || (e.getValue().state >= 2 && now - e.getValue().stateAt > 12)
                || (e.getValue().state <= 1 && now - e.getValue().seen > 60));
        // Fields stay while on. After turn-off they stay 12 units, the same span over which render
        // fades them.
        FIELDS.entrySet().removeIf(e -> (e.getValue().off >= 0 && now - e.getValue().off > 12)
                || ent(e.getKey()) == null);

        // Healing motes around each RCT entity; quality scales the spawn rate.
        int q = PostFx.quality();
        for (var en : RCT.entrySet()) {
            var e = ent(en.getKey());
            // Each RCT entity spawns at most one mote per tick, with probability 0.30, 0.60 or 1.0
            // by quality level.
            if (e == null || RNG.nextFloat() >= (q == 0 ? 0.30f : q == 1 ? 0.60f : 1.0f)) continue;
            // The spawn point lies within ±0.35 of the feet horizontally and anywhere up to the
            // entity's height.
            net.minecraft.class_243 at = e.method_19538().method_1031((RNG.nextDouble() - 0.5) * 0.7,
                    RNG.nextDouble() * e.method_17682(), (RNG.nextDouble() - 0.5) * 0.7);
            MOTES.add(new Mote(at, new net.minecraft.class_243(0, 0.02 + RNG.nextDouble() * 0.02, 0),
                    26, 0.035f + RNG.nextFloat() * 0.04f, 0, 0.004f));
        }
        // Ground shards: drag and gravity, re-measuring the ground height after moving a quarter block.
        var gIt = GROUND_SHARDS.iterator();
        while (gIt.hasNext()) {
            GroundShard g = gIt.next();
            // The age increments before the check, so a shard is removed on the tick its age
            // passes life.
            if (++g.age > g.life) { gIt.remove(); continue; }
            // Horizontal drag of 0.9 per tick and gravity of 0.04.
            g.vel = new net.minecraft.class_243(g.vel.field_1352 * 0.9, g.vel.field_1351 - 0.04, g.vel.field_1350 * 0.9);
            g.pos = g.pos.method_1019(g.vel);
            // The turn grows with the shard's spin and with the velocity's method_37267 value.
            g.yawOff += g.spin * (float) g.vel.method_37267() * 4f;
            // The ground is re-probed only after 0.25 of Manhattan travel, which keeps GroundSnap
            // calls rare.
            if (Math.abs(g.pos.field_1352 - g.measuredX) + Math.abs(g.pos.field_1350 - g.measuredZ) > 0.25) {
                double y = GroundSnap.y(mc.field_1687, g.pos.field_1352, g.gy + 0.6, g.pos.field_1350,
                        3.0, GroundSnap.Fluid.STOP);
                // With no ground found, the floor drops by 3 so the shard can fall off an edge
                // instead of floating.
                g.gy = Double.isNaN(y) ? g.gy - 3.0 : y;
                g.measuredX = g.pos.field_1352; g.measuredZ = g.pos.field_1350;
            }
            // Landing: the shard sits 0.015 above the ground, and horizontal speed drops to 70%. A
            // fall faster than 0.06 bounces back at a quarter speed (a fall of 0.1 becomes a rise
            // of 0.025); a slower one stops.
            if (g.pos.field_1351 <= g.gy + 0.015) {
                g.pos = new net.minecraft.class_243(g.pos.field_1352, g.gy + 0.015, g.pos.field_1350);
                g.vel = new net.minecraft.class_243(g.vel.field_1352 * 0.7,
                        Math.abs(g.vel.field_1351) > 0.06 ? -g.vel.field_1351 * 0.25 : 0, g.vel.field_1350 * 0.7);
            }
        }

        var mIt = MOTES.iterator();
        while (mIt.hasNext()) {
            Mote m = mIt.next();
            if (++m.age > m.life) { mIt.remove(); continue; }
            // Drag comes first, then rise, so rise sets a steady drift of about rise / 0.14 per
            // tick.
            m.vel = m.vel.method_1021(0.86).method_1031(0, m.rise, 0);
            m.pos = m.pos.method_1019(m.vel);
        }
        var sIt = SHARDS.iterator();
        while (sIt.hasNext()) {
            Shard s = sIt.next();
            if (++s.age > s.life) { sIt.remove(); continue; }
            // Shards keep 92% of their velocity per tick and fall by 0.03.
            s.vel = s.vel.method_1021(0.92).method_1031(0, -0.03, 0);
            s.pos = s.pos.method_1019(s.vel);
        }
        // Particles are appended at the end, so trimming from index 0 drops the oldest first.
        if (MOTES.size() > 600) MOTES.subList(0, MOTES.size() - 600).clear();
        if (SHARDS.size() > 400) SHARDS.subList(0, SHARDS.size() - 400).clear();
        if (GROUND_SHARDS.size() > 400) GROUND_SHARDS.subList(0, GROUND_SHARDS.size() - 400).clear();
    }

    /** Hashes a 2D cell to a value in [0, 1]. */
    static float cellRnd(int x, int z) {
        // A fixed integer hash, so the same cell always gives the same value; bits 40–55 are
        // scaled by 1/65535.
        long h = x * 73856093L ^ z * 19349663L ^ 0x5DEECE66DL;
        h = (h ^ (h >>> 13)) * 0x9E3779B97F4A7C15L;
        return ((h >>> 40) & 0xFFFF) / 65535f;
    }

    static void render(float td) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return;
        // Render time includes the partial tick, so glows and fades move smoothly between ticks.
        double t = net.quatero.client.ClientState.time(td);

        // RCT: chest glow, plus a glow at eye height while focusing.
        if (!RCT.isEmpty()) {
            var camQ = mc.field_1773.method_19418().method_19326();
            // All RCT glows share one mesh, which is ended after the loop.
            SkillMesh A = SkillGl.begin(0, 1, SkillGl.WARM, SkillGl.GOLD, camQ);
            for (var en : RCT.entrySet()) {
                var e = ent(en.getKey());
                if (e == null) continue;
                rctFrames++;
                double age = t - en.getValue()[1];
                // Focus counts for 25 time units after the last pulse. While focusing, the glow
                // pulses at rate 0.6 instead of 0.25.
                boolean focusing = t - en.getValue()[2] < 25;
                float g = 0.75f + 0.25f * net.minecraft.class_3532.method_15374((float) (age * (focusing ? 0.6 : 0.25)));
                // Glow sits just in front of the chest, along the body yaw.
                float yaw = (float) Math.toRadians(bodyYaw(e, td));
                // The forward direction from the yaw is (-sin, 0, cos); the glow center sits 0.38
                // along it and 0.05 lower than the chest.
                net.minecraft.class_243 ang = new net.minecraft.class_243(-Math.sin(yaw), 0, Math.cos(yaw));
                net.minecraft.class_243 h = chest(e, td).method_1019(ang.method_1021(0.38))
                        .method_1031(0, -0.05, 0);
                // Two spheres: a small bright core and a larger, dimmer halo, both scaled by g.
                A.param(0.8f * g, 0, 0, 0.8f);
                A.sphere(h, 0.13 * g, 12, 8);
                A.param(0.45f * g, 0, 0, 0.45f);
                A.sphere(h, 0.26 * g, 12, 8);
                if (focusing) {
                    // The focus sphere sits 0.05 above the method_5751 height.
                    var ctr = e.method_30950(td).method_1031(0, e.method_5751() + 0.05, 0);
                    A.param(0.9f * g, 0, 0, 0.7f);
                    A.sphere(ctr, 0.30 * g, 14, 10);
                }
                if (net.quatero.skill.SkillBreak.on("thin"))
                    thinRing(A, e.method_19538().method_1031(0, 0.05, 0));
            }
            SkillGl.end(A);
        }

        // Domain fields and ward rings drawn on the ground around their casters.
        if (!WARDS.isEmpty() || !FIELDS.isEmpty()) {
            var camQ = mc.field_1773.method_19418().method_19326();
            // The world tick drives the drape resample limits, not render time.
            long tk = mc.field_1687.method_8510();
            for (var en : FIELDS.entrySet()) {
                var e = ent(en.getKey());
                if (e == null) continue;
                Field f = en.getValue();
                // Fields grow over 12 units after creation. Once turned off, they fade from 1 to 0
                // over 12 units.
                float grow = (float) net.minecraft.class_3532.method_15350((t - f.on) / 12.0, 0, 1);
                float fade = f.off < 0 ? 1f : (float) net.minecraft.class_3532.method_15350(1 - (t - f.off) / 12.0, 0, 1);
                // Each field gets its own mesh; all wards share one.
                SkillMesh F = SkillGl.begin(5, 0, SkillGl.FIELD, SkillGl.FIELD_DEEP, camQ);
                f.drape.update(mc.field_1687, e.method_19538(), f.radius, FIELD_W, tk);
                // Fields pass blockAt -100 and audit false, so they get no block flash, no damage
                // gaps and no audit marks.
                groundCircle(F, f.drape, e.method_30950(td), FIELD_TH, 1f, 0.85f * fade, grow,
                        e.method_5705(td), -100, 0, false, t); fieldFrames++;
                SkillGl.end(F);
            }
            SkillMesh W = SkillGl.begin(5, 0, SkillGl.WARD_HI, SkillGl.WARD, camQ);
            for (var en : WARDS.entrySet()) {
                var e = ent(en.getKey());
                if (e == null) continue;
                Ward w = en.getValue();
                if (w.state == 3) continue;                    // Shattered wards show only their shards.
                float grow = w.state == 0
                        ? (float) net.minecraft.class_3532.method_15350((t - w.born) / 6.0, 0, 1) : 1f; // Gradually grows during birth.
                // Breaking goes from 0 to 1 over 10 units after the break event.
                float breaking = w.state == 2
                        ? (float) net.minecraft.class_3532.method_15350((t - w.stateAt) / 10.0, 0, 1) : 0;
                float hp = net.minecraft.class_3532.method_15363(w.hp, 0f, 1f);
                // Ring narrows with lower hp and while breaking; breaking wards fade out.
                w.drape.update(mc.field_1687, e.method_19538(), w.radius,
                        WARD_W * (0.4f + 0.6f * hp) * (1 - breaking * 0.85f), tk);
                groundCircle(W, w.drape, e.method_30950(td), WARD_TH, hp, 0.95f * (1 - breaking), grow,
                        w.faceYaw, w.blockAt, w.blockYaw, true, t); wardFrames++;
            }
            SkillGl.end(W);
        }
        // Ground shards from a shattered ward.
        if (!GROUND_SHARDS.isEmpty()) {
            var camQ = mc.field_1773.method_19418().method_19326();
            SkillMesh S = SkillGl.begin(4, 0, SkillGl.SHARD_C, SkillGl.WARD_DEEP, camQ);
            for (GroundShard s : GROUND_SHARDS) {
                // Alpha stays full while the remaining life fraction is at least 0.625 (0.625 ×
                // 1.6 = 1), then drops linearly to 0.
                float a = 1f - (s.age + td) / s.life;
                S.param(SkillGl.SHARD_C[0], SkillGl.SHARD_C[1], SkillGl.SHARD_C[2], 0.85f * Math.max(0, Math.min(1, a * 1.6f)));
                // Never drawn below the measured ground height.
                double y = Math.max(s.gy + 0.015, s.pos.field_1351 + s.vel.field_1351 * td) + WARD_TH;
                net.minecraft.class_243 p = new net.minecraft.class_243(
                        s.pos.field_1352 + s.vel.field_1352 * td, y, s.pos.field_1350 + s.vel.field_1350 * td);
                // Flat tile with its long axis along the ring tangent, turned by yawOff.
                double cy = Math.cos(s.yawOff), sy = Math.sin(s.yawOff);
                // Rotates the ring tangent by yawOff around the vertical and scales it to half the
                // length; nL is its horizontal perpendicular at half the width.
                net.minecraft.class_243 lng = new net.minecraft.class_243(cy * s.tan.field_1352 - sy * s.tan.field_1350, 0,
                        sy * s.tan.field_1352 + cy * s.tan.field_1350).method_1021(s.len * 0.5);
                net.minecraft.class_243 nL = new net.minecraft.class_243(-lng.field_1350, 0, lng.field_1352).method_1029().method_1021(s.wid * 0.5);
                S.tile(p.method_1020(lng).method_1020(nL), p.method_1019(lng).method_1020(nL),
                        p.method_1019(lng).method_1019(nL), p.method_1020(lng).method_1019(nL),
                        new net.minecraft.class_243(0, 1, 0), WARD_TH);
            }
            SkillGl.end(S);
        }

        // Motes: small spinning cubes, kind 0 warm and kind 1 ward-colored.
        if (!MOTES.isEmpty()) {
            var camP = mc.field_1773.method_19418().method_19326();
            SkillMesh M = SkillGl.begin(3, 1, SkillGl.WARM, SkillGl.GOLD, camP);
            for (Mote m : MOTES) {
                // Kind 0 motes use the warm mesh; kind 1 gets a second pass below.
                if (m.kind != 0) continue;
                float a = 1f - (m.age + td) / m.life;
                M.param(Math.max(0, a), 0, 0, Math.max(0, a));
                // Alpha falls linearly over life, and the cube shrinks to 60% of its size at the
                // end.
                M.cube(m.pos.method_1019(m.vel.method_1021(td)), m.size * (0.6 + 0.4 * a),
                        m.spin + (m.age + td) * 0.15, m.spin * 0.5);
            }
            SkillGl.end(M);
            SkillMesh T = SkillGl.begin(3, 1, SkillGl.WARD, SkillGl.WARD_DEEP, camP);
            for (Mote m : MOTES) {
                if (m.kind != 1) continue;
                // Kind 1 fades in over the first 6 ticks and out toward the end, taking the
                // smaller of the two and capping at 0.7.
                float fade = Math.max(0, Math.min(1 - (m.age + td) / m.life, (m.age + td) / 6f)) * 0.7f;
                T.param(fade, 0, 0, fade);
                T.cube(m.pos.method_1019(m.vel.method_1021(td)), m.size, m.spin + (m.age + td) * 0.08, 0.6);
            }
            SkillGl.end(T);
        }
        // Shards: small tinted tiles facing along their normal.
        if (!SHARDS.isEmpty()) {
            var camH = mc.field_1773.method_19418().method_19326();
            SkillMesh Y = SkillGl.begin(4, 0, SkillGl.SHARD_C, SkillGl.WARD_DEEP, camH);
            for (Shard s : SHARDS) {
                float a = 1f - (s.age + td) / s.life;
                Y.param(s.rgb[0], s.rgb[1], s.rgb[2], 0.75f * Math.max(0, a));
                net.minecraft.class_243 p = s.pos.method_1019(s.vel.method_1021(td));
                // side is built from n and the up vector. When its method_1027 value is below
                // 1e-4, the x axis is used instead, then it is resized to half the tile width; b
                // is built from n and side at half the height.
                net.minecraft.class_243 side = s.n.method_1036(new net.minecraft.class_243(0, 1, 0));
                if (side.method_1027() < 1e-4) side = new net.minecraft.class_243(1, 0, 0);
                side = side.method_1029().method_1021(s.w * 0.5);
                net.minecraft.class_243 b = s.n.method_1036(side).method_1029().method_1021(s.h * 0.5);
                Y.tile(p.method_1020(side).method_1020(b), p.method_1019(side).method_1020(b), p.method_1019(side).method_1019(b),
                        p.method_1020(side).method_1019(b), s.n, 0.04);
            }
            SkillGl.end(Y);
        }
    }

    /** Debug ring of 32 thin prisms at radius 1.5. */
    private static void thinRing(SkillMesh m, net.minecraft.class_243 c) {
        // Each call bumps the shared thin-shape counter.
        SkillGl.thinShapes++;
        int segs = 32; double r = 1.5;
        for (int i = 0; i < segs; i++) {
            double a = i * 2 * Math.PI / segs, b = (i + 1) * 2 * Math.PI / segs;
            net.minecraft.class_243 p = c.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r);
            net.minecraft.class_243 q = c.method_1031(Math.cos(b) * r, 0, Math.sin(b) * r);
            // Each of the 32 chords becomes one thin prism from p toward q.
            m.prism(p, q.method_1020(p).method_1029(), q.method_1022(p), 0.01, 0.01, 4);
        }
    }

    /** Draws a ring band following the ground heights cached in the {@link Drape}. */
    private static void groundCircle(SkillMesh m, Drape dr, net.minecraft.class_243 c, float th,
            float hp, float alpha, float grow, float faceYaw, double blockAt, float blockYaw,
            boolean audit, double now) {
        // Width and radius come from the drape, so the band always matches the heights it sampled.
        float width = dr.width, rad = dr.radius;
        // Nothing is drawn if the ring is nearly invisible, not yet grown, too thin, or never
        // sampled.
        if (alpha <= 0.01f || grow <= 0.001f || width <= 0.005f || dr.seg < 0) return;
        int seg = dr.seg;
        // Same radii as Drape.update, so index i lines up with the cached heights.
        double rOut = rad, rIn = Math.max(0.05, rad - width), rSk = Math.max(0.05, rIn - Math.min(0.90, rad * 0.30));
        double[] yI = dr.hIn, yO = dr.hOut, yS = dr.hSk;
        float[] aOut = new float[seg + 1];
        // The facing direction (-sin, cos) of the yaw, turned into the ring's angle convention
        // where a ring point is at (cos, sin).
        double fx = Math.atan2(Math.cos(Math.toRadians(faceYaw)), -Math.sin(Math.toRadians(faceYaw)));
        for (int i = 0; i <= seg; i++) {
            if (i == seg) { aOut[i] = aOut[0]; break; }
            double ang = i * 2 * Math.PI / seg;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            float a = dr.ok[i] ? 1f : 0f;                               // Undrawable segments stay hidden.
            if (grow < 1) {                                        // Birth sweep spreads out from the facing direction.
                // da is the facing offset in degrees divided by 180. A segment appears once grow
                // passes da and reaches full strength 0.08 later; da 0.5 is hidden until grow 0.5
                // and full at 0.58.
                double da = Math.abs(net.minecraft.class_3532.method_15338(Math.toDegrees(ang - fx))) / 180.0;
                a *= (float) net.minecraft.class_3532.method_15350((grow - da) / 0.08, 0, 1);
            }
            if (audit && hp < 0.97f) {                  // Damaged wards get gaps and flicker.
                // Gaps are decided per group of 4 segments and re-rolled every 2 time units.
                int cell = i / 4, bw = (int) Math.floor(now / 2.0);          // Gaps change slowly.
                // A group drops out with probability (1 − hp) × 0.55, which is 0.275 at hp 0.5,
                // and is then dimmed to 15–45%.
                if (cellRnd(cell, bw) < (1 - hp) * 0.55f) a *= 0.15f + 0.30f * cellRnd(cell, 7);
                // Flicker re-rolls every time unit and dims by up to (1 − hp) × 25%, which is
                // 12.5% at hp 0.5.
                a *= 1f - (1 - hp) * 0.25f * cellRnd(cell + 31, (int) Math.floor(now)); // Flicker changes faster.
            }
            aOut[i] = a;
            // Audit marks are placed only for visible ward segments, at the sampled inner and
            // outer ground points.
            if (dr.ok[i] && a > 0.01f && audit && net.quatero.jujutsu.GroundSnap.Audit.on) {
                net.quatero.jujutsu.GroundSnap.Audit.mark("gen_ward", dr.cx + ca * rIn, yI[i], dr.cz + sa * rIn);
                net.quatero.jujutsu.GroundSnap.Audit.mark("gen_ward", dr.cx + ca * rOut, yO[i], dr.cz + sa * rOut);
            }
        }
        // Block flash spreading from blockYaw.
        float age = (float) (now - blockAt);
        double by = Math.toRadians(blockYaw), lift = 0.015;          // Lift above terrain to avoid z-fighting.
        for (int i = 0; i < seg; i++) {
            // A segment is skipped only when both of its ends are hidden.
            if (aOut[i] <= 0.01f && aOut[i + 1] <= 0.01f) continue;
            double ang0 = i * 2 * Math.PI / seg, ang1 = (i + 1) * 2 * Math.PI / seg;
            float f0 = flash(age, ang0, by), f1 = flash(age, ang1, by);
            double yi0 = (yI[i] + yO[i]) / 2, yi1 = (yI[i+1] + yO[i+1]) / 2; // Segment end mid heights.
            float u0 = (float) i / seg, u1 = (float) (i + 1) / seg;
            // A height jump over 0.3 between segment ends (a step) is not drawn as a slope.
            if (Math.abs(yi0 - yi1) > 0.3) {
                // Steps are split into two flat halves that fade toward the middle.
                double amid = (ang0 + ang1) / 2;
                float um = (u0 + u1) / 2, fm = (f0 + f1) / 2f;
                // Each half stays flat at its own end's heights, and its alpha drops to 30% at the
                // midpoint, so the step shows as a soft gap.
                band(m, c, rIn, rOut, th, lift, ang0, amid, yI[i], yO[i], yI[i], yO[i], aOut[i], aOut[i] * 0.3f, u0, um, hp, f0, fm, alpha);
                band(m, c, rIn, rOut, th, lift, amid, ang1, yI[i+1], yO[i+1], yI[i+1], yO[i+1], aOut[i+1] * 0.3f, aOut[i+1], um, u1, hp, fm, f1, alpha);
            } else {
                band(m, c, rIn, rOut, th, lift, ang0, ang1, yI[i], yO[i], yI[i+1], yO[i+1], aOut[i], aOut[i+1], u0, u1, hp, f0, f1, alpha);
                if (!Double.isNaN(yS[i]) && !Double.isNaN(yS[i+1])) {
                    // Skirt quad from rSk to rIn inside the band.
                    double cs0 = Math.cos(ang0), sn0 = Math.sin(ang0), cs1 = Math.cos(ang1), sn1 = Math.sin(ang1);
                    // The skirt is 1.3 times brighter for fields than for wards, and it sits at
                    // half the lift.
                    float sa = alpha * (audit ? 1f : 1.3f);
                    m.vertP(c.field_1352 + cs0 * rSk, yS[i]   + lift * 0.5, c.field_1350 + sn0 * rSk, u0, 0, 0, 1, 0, hp, 0, 1, sa * aOut[i]);
                    m.vertP(c.field_1352 + cs1 * rSk, yS[i+1] + lift * 0.5, c.field_1350 + sn1 * rSk, u1, 0, 0, 1, 0, hp, 0, 1, sa * aOut[i+1]);
                    m.vertP(c.field_1352 + cs1 * rIn, yI[i+1] + lift * 0.5, c.field_1350 + sn1 * rIn, u1, 1, 0, 1, 0, hp, 0, 1, sa * aOut[i+1]);
                    m.vertP(c.field_1352 + cs0 * rIn, yI[i]   + lift * 0.5, c.field_1350 + sn0 * rIn, u0, 1, 0, 1, 0, hp, 0, 1, sa * aOut[i]);
                    m.quads++;
                }
            }
        }
    }

    /** Block flash strength by angle from the block direction; rises until 1.5, gone by 8. {@code by} is in radians. */
    private static float flash(float age, double t, double by) {
        // Outside the 8-unit window after a block, there is no flash.
        if (age < 0 || age >= 8f) return 0f;
        double da = Math.abs(net.minecraft.class_3532.method_15338(Math.toDegrees(t - by)));
        // Full strength at the block direction and about 0.53 at 60° away, never below 0.25.
        float ang = 0.25f + 0.75f * (float) Math.exp(-Math.pow(da / 60.0, 2)); // Falls off over about 60 degrees.
        // Rises linearly to 1 at 1.5, then falls to 0 at 8; age 4 gives 1 − 2.5 / 6.5 ≈ 0.62.
        float tm = age < 1.5f ? age / 1.5f : 1f - (age - 1.5f) / 6.5f; // Rise, then fall.
        // Ages 1, 4 and 7 (whole units) dip to 60%, which gives a stutter. For example, age 1.2 at
        // the block direction gives 0.8 × 0.6 = 0.48.
        return ang * tm * ((int) age % 3 == 1 ? 0.6f : 1f);
    }

    /**
     * One ring segment between two angles: a top quad plus outer and inner side walls.
     */
    private static void band(SkillMesh m, net.minecraft.class_243 c, double rIn, double rOut, double th, double lift,
            double a0, double a1, double yi0, double yo0, double yi1, double yo1, float aa0, float aa1, float u0, float u1,
            float hp, float f0, float f1, float alpha) {
        // Cosines and sines of both segment ends, used for positions and for the wall normals.
        double c0a = Math.cos(a0), s0a = Math.sin(a0), c1a = Math.cos(a1), s1a = Math.sin(a1);
        double ix0 = c.field_1352 + c0a * rIn, iz0 = c.field_1350 + s0a * rIn;
        double ox0 = c.field_1352 + c0a * rOut, oz0 = c.field_1350 + s0a * rOut;
        double ix = c.field_1352 + c1a * rIn, iz = c.field_1350 + s1a * rIn;
        double ox = c.field_1352 + c1a * rOut, oz = c.field_1350 + s1a * rOut;
        float a0f = alpha * aa0, a1f = alpha * aa1;
        // The top quad sits at ground plus lift plus thickness, with inner vertices at v 0 and
        // outer ones at v 1, and passes (0, 1, 0).
        m.vertP(ix0, yi0 + lift + th, iz0, u0, 0, 0, 1, 0, hp, f0, 0, a0f);
        m.vertP(ix, yi1 + lift + th, iz, u1, 0, 0, 1, 0, hp, f1, 0, a1f);
        m.vertP(ox, yo1 + lift + th, oz, u1, 1, 0, 1, 0, hp, f1, 0, a1f);
        m.vertP(ox0, yo0 + lift + th, oz0, u0, 1, 0, 1, 0, hp, f0, 0, a0f); m.quads++;
        // Outer and inner side walls.
        m.vertP(ox0, yo0 + lift + th, oz0, u0, 1, c0a, 0, s0a, hp, f0, 0.5f, a0f);
        m.vertP(ox, yo1 + lift + th, oz, u1, 1, c1a, 0, s1a, hp, f1, 0.5f, a1f);
        m.vertP(ox, yo1 + lift, oz, u1, 1, c1a, 0, s1a, hp, f1, 0.5f, a1f);
        m.vertP(ox0, yo0 + lift, oz0, u0, 1, c0a, 0, s0a, hp, f0, 0.5f, a0f); m.quads++;
        // The inner wall passes the negated direction and lists its corners in the opposite order
        // from the outer wall.
        m.vertP(ix, yi1 + lift + th, iz, u1, 0, -c1a, 0, -s1a, hp, f1, 0.5f, a1f);
        m.vertP(ix0, yi0 + lift + th, iz0, u0, 0, -c0a, 0, -s0a, hp, f0, 0.5f, a0f);
        m.vertP(ix0, yi0 + lift, iz0, u0, 0, -c0a, 0, -s0a, hp, f0, 0.5f, a0f);
        m.vertP(ix, yi1 + lift, iz, u1, 0, -c1a, 0, -s1a, hp, f1, 0.5f, a1f); m.quads++;
    }

    /** Draws the RCT hull over a living entity's model, stronger while focusing. */
    static void afterLivingModel(net.minecraft.class_1309 e, net.minecraft.class_922<?, ?> r,
            net.minecraft.class_4587 ms, net.minecraft.class_4597 vc, float td) {
        // Entities without an RCT entry get no hull.
        var ev = RCT.get(e.method_5628());
        if (ev == null) return;
        double t = net.quatero.client.ClientState.time(td);
        // g pulses at rate 0.25 from the RCT start time.
        float g = 0.5f + 0.5f * net.minecraft.class_3532.method_15374((float) ((t - ev[1]) * 0.25));
        boolean focusing = t - ev[2] < 25;
        // While focusing, the two hull values are based at 0.34 and 0.60 instead of 0.16 and 0.34.
        // Each gains 0.10g and 0.16g, and t / 20 is passed as a time value.
        SkillHull.draw(e, r, ms, vc, (focusing ? 0.34f : 0.16f) + 0.10f * g, (focusing ? 0.60f : 0.34f) + 0.16f * g,
                (float) (t / 20.0));
    }
}
