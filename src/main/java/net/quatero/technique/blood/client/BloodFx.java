/*
 * Runs the client side of the blood technique. onFx decodes server effect packets into shared
 * static state (charges, novas, binds, stains, beams, bursts) and spawns short-lived drops, puffs,
 * rings and glints. tick advances that state once per client tick: it moves drops, refreshes stain
 * support, spawns orbiting motes, tracks disc and blob trails, and expires entries by age. render
 * draws everything each frame in a fixed order, interpolating with the partial tick. Spawn counts
 * and caps scale with PostFx.quality() through n(), and worldChanged and clear reset the shared
 * collections.
 */
package net.quatero.technique.blood.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Sfx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.blood.Blood;
import net.quatero.technique.blood.BloodBlobEntity;
import net.quatero.technique.blood.BloodDiscEntity;
import net.quatero.technique.blood.BloodMeteoriteEntity;
import net.quatero.technique.blood.BloodNet;
import net.quatero.technique.blood.BloodSounds;
import net.quatero.technique.blood.Supernova;
import net.quatero.technique.dagon.client.TauunView;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side blood technique effects: charges, beams, novas, binds, stains,
 * drops, mist and rings, and the rendering of all of them.
 */
@Environment(EnvType.CLIENT)
public final class BloodFx {
    /**
     * Private constructor; everything here is static shared state plus static entry points.
     */
    private BloodFx() {}

    /**
     * One shared random source for spawn jitter, sizes and seeds. Burst spikes instead use a
     * generator re-seeded from Burst.seed every frame, so they hold their shape.
     */
    static final class_5819 R = class_5819.method_43047();

    // ── budgets ──────────────────────────────────────────────────────────────

    /** 0 minimal · 1 balanced · 2 full. */
    static int q() { return PostFx.quality(); }

    /**
     * The effect clock. The born, start and ...At stamps here come from it, and tick compares them
     * against it; render compares the same stamps against ClientState.time(pt).
     */
    static double now() { return ClientState.now(); }

    /** A per-quality particle/segment count, picked in one place. */
    static int n(int hi, int mid, int lo) {
        // Picks a value by current quality: n(8, 5, 3) gives 8 at full, 5 at balanced and 3 at
        // minimal. Any quality other than 2 or 1 falls through to lo.
        return q() == 2 ? hi : q() == 1 ? mid : lo;
    }

    static float f() { return R.method_43057(); }

    /**
     * A random offset whose three axes are each R.method_43059() scaled by s, used to scatter
     * spawn points such as rnd(0.04) around a spray origin.
     */
    static class_243 rnd(double s) {
        return new class_243(R.method_43059() * s, R.method_43059() * s, R.method_43059() * s);
    }

    // ── hyakuren charge ──────────────────────────────────────────────────────

    /** One compressing orb per caster. */
    @Environment(EnvType.CLIENT)
    public static final class Charge {
        public final double start;
        /**
         * q is overwritten by CHARGE_Q and set to 1 by CHARGE_FULL. renderOrbs moves qShown a
         * quarter of the remaining gap toward q on each rendered frame, so a jump from 0 to 1
         * shows as 0.25, 0.44, 0.58 and so on.
         */
        public float q, qShown;     // authoritative value; eased display value
        public boolean locked;
        /**
         * Comes from CHARGE_START; renderOrbs uses it to show the aim line from the first tick
         * instead of waiting six.
         */
        public boolean leftover;
        /**
         * Stamped by CHARGE_FULL. renderOrbs turns it into a flash that fades over five ticks and
         * reports it to BloodHud for 1.5 ticks.
         */
        public double fullAt = -1;  // when it reached full charge
        /**
         * Stays negative while the charge is held. The compress loop started in onFx plays only
         * while this is negative and the map still holds this same Charge, so setting it (on pop,
         * or in clear) ends the sound.
         */
        public double popAt = -1;   // when it was spent
        public int popReason;
        /** the compress loop, riding its caster while the charge is held. */
        public Sfx.Loop loop;
        Charge(double s, float q, boolean leftover) { start = s; this.q = q; this.qShown = q; this.leftover = leftover; }
    }

    /**
     * Maps a caster entity id to its charge. CHARGE_START replaces any entry; pops, fired bolts
     * and feints remove it. tick drops entries whose entity is missing or dead, or whose charge is
     * older than 400 ticks.
     */
    public static final Map<Integer, Charge> CHARGES = new HashMap<>();

    // ── beams ────────────────────────────────────────────────────────────────

    /** A fired bolt, with an optional ricochet leg. */
    @Environment(EnvType.CLIENT)
    static final class Beam {
        /**
         * from is the palm origin chosen in senketsu, not necessarily the packet's start point;
         * renderBeams draws the lane from it to to.
         */
        final class_243 from, to;
        final float power;
        final double born;
        /**
         * The positions read from the bolt packet's wave list, kept with the beam.
         */
        final List<class_243> hits;
        class_243 ricFrom, ricTo;
        /**
         * ricTo stays null when there is no ricochet, and tick and renderBeams test ricTo for
         * that. A ricochet stretches the beam's lifetime by its length divided by 2.5.
         */
        double ricBorn = -1;
        Beam(class_243 f, class_243 t, float p, double b, List<class_243> h) { from = f; to = t; power = p; born = b; hits = h; }
    }

    /**
     * Fired bolts; tick removes each one after 16 ticks plus any ricochet travel time.
     */
    static final List<Beam> BEAMS = new ArrayList<>();

    // ── rings, glints, puffs ─────────────────────────────────────────────────

    /** An expanding ring: billboarded without a normal, ground-planted with GROUND_N, oriented otherwise. */
    @Environment(EnvType.CLIENT)
    record Ring(class_243 pos, Vector3f normal, double born, int life, float r0, float r1, int rgb, float alpha, boolean add) {}
    /**
     * Expanding rings. renderRings skips a ring whose born lies in the future until its time
     * comes, which is how senketsu staggers them.
     */
    static final List<Ring> RINGS = new ArrayList<>();
    /**
     * The shared ground normal. renderRings recognises planted rings by identity with this
     * instance, so a separately built (0, 1, 0) vector would be drawn as an oriented ring rather
     * than laid on the ground.
     */
    static final Vector3f GROUND_N = new Vector3f(0, 1, 0);

    /**
     * A ring that wants to lie on the ground. With ground under the feet it is
     * planted there; otherwise two tilted, crossed rings stand in at the feet.
     */
    static void groundRing(class_243 feet, double born, int life, float r0, float r1, int rgb, float alpha) {
        // GroundFx.ground searches with reach 2.5 from the feet; a found seat gets one planted
        // ring at full size and life.
        class_243 seat = GroundFx.ground(feet, 2.5);
        if (seat != null) { RINGS.add(new Ring(seat, GROUND_N, born, life, r0, r1, rgb, alpha, true)); return; }
        // Fallback: a random roll angle, then two rings 90 degrees apart in azimuth, both tilted
        // 38 degrees from vertical so they cross.
        double roll = R.method_43058() * Math.PI;
        float tilt = (float) Math.toRadians(38);
        for (int i = 0; i < 2; i++) {
            double a = roll + i * Math.PI / 2;
            // A unit normal built from the tilt and azimuth: y is cos 38° (about 0.79), and the
            // horizontal part, sin 38° (about 0.62), points along angle a.
            Vector3f n = new Vector3f((float) (Math.sin(tilt) * Math.cos(a)), (float) Math.cos(tilt), (float) (Math.sin(tilt) * Math.sin(a)));
            RINGS.add(new Ring(feet.method_1031(0, 0.5, 0), n, born, Math.max(4, (int) (life * 0.8f)), r0 * 0.7f, r1 * 0.7f, rgb, alpha, true));
        }
    }
    /** A sharp point of light, cross-shaped. */
    @Environment(EnvType.CLIENT)
    record Glint(class_243 pos, double born, int life, float size, int rgb) {}
    /**
     * Cross-shaped flashes; tick expires each one once it is older than its life.
     */
    static final List<Glint> GLINTS = new ArrayList<>();

    /** A bloom of mist. */
    @Environment(EnvType.CLIENT)
    static final class Puff {
        /**
         * Mutable: tick adds vel to pos, then scales vel by 0.9 and adds 0.002 upward, so mist
         * slows down and drifts up.
         */
        class_243 pos, vel;
        final double born;
        final int life;
        final float sizeFrom, sizeTo, alphaFrom, rot;
        final int rgb;
        final boolean add;       // additive blending
        Puff(class_243 p, class_243 v, double b, int life, float s0, float s1, int rgb, float a, boolean add) {
            pos = p; vel = v; born = b; this.life = life; sizeFrom = s0; sizeTo = s1; this.rgb = rgb;
            // A random starting rotation, so overlapping puffs do not share one sprite
            // orientation; renderPuffs turns normal puffs a further 0.6 over their life.
            alphaFrom = a; this.add = add; rot = R.method_43057() * 6.28f;
        }
    }
    /**
     * Mist blooms. puff() refuses new ones once the list is over the quality cap, and tick drops
     * each one after its life.
     */
    static final List<Puff> PUFFS = new ArrayList<>();

    // ── novas & bursts ───────────────────────────────────────────────────────

    /** The arming supernova, per caster. feint = the nova was cut short. */
    @Environment(EnvType.CLIENT)
    public static final class Nova {
        public final double start;
        /**
         * Arm duration in ticks; tick keeps the nova until arm + 20 ticks after start.
         */
        public final int arm;
        /**
         * Set only by NOVA_FEINT, whose start is back-dated.
         */
        public final boolean feint;
        Nova(double s, int a, boolean f) { start = s; arm = a; feint = f; }
    }
    /**
     * Maps a caster id to its arming nova: NOVA_SET and NOVA_FEINT put entries, NOVA_BURST and
     * NOVA_POP remove them, and tick expires them.
     */
    public static final Map<Integer, Nova> NOVAS = new HashMap<>();

    /** The detonation, built from the segments the server sent. */
    @Environment(EnvType.CLIENT)
    record Burst(List<class_243[]> segs, double born, class_243 center, List<class_243> orbs, long seed) {}
    /**
     * Detonations. Each holds the server's segment pairs, the orb points taken from every sixth
     * segment start, a centre and a seed for the spikes. tick drops a burst 10 ticks after it was
     * born.
     */
    static final List<Burst> BURSTS = new ArrayList<>();

    // ── nets & binds ─────────────────────────────────────────────────────────

    /** A thrown net and its tightening. */
    @Environment(EnvType.CLIENT)
    static final class NetFx {
        /**
         * tighten is the tick count read from the net packet; tick keeps the net until tighten +
         * 10 ticks after born.
         */
        final class_243 at; final float radius; final double born; final int tighten; final long seed;
        /**
         * The seed is drawn once from R at construction.
         */
        NetFx(class_243 a, float r, double b, int t) { at = a; radius = r; born = b; tighten = t; seed = R.method_43055(); }
    }
    static final List<NetFx> NETS = new ArrayList<>();

    /** One bound entity, for as long as the bind holds. */
    @Environment(EnvType.CLIENT)
    public static final class Bound {
        public final double start; public final int len;
        /**
         * struggleAt starts at -100, so checks against it read as long past; end stays -1 until
         * the bind is released.
         */
        public double struggleAt = -100, end = -1;
        /**
         * cut is set when the release reason is BIND_CUT. tick sets snapped three ticks after
         * start, so the snap spray plays one time per bind.
         */
        public int struggles; public boolean cut, snapped;
        /**
         * ground is looked up once at BIND_ON with GroundFx.at(..., 4); worldChanged nulls it
         * because it belongs to the old world.
         */
        class_243 ground; final long seed = R.method_43055();  // ground found under the entity when bound
        Bound(double s, int l) { start = s; len = l; }
    }
    /**
     * Maps an entity id to its active bind. BIND_ON adds an entry, and any reason other than
     * struggle or net moves it into UNBOUND. tick also drops binds older than len + 40 ticks.
     */
    public static final Map<Integer, Bound> BOUND = new HashMap<>();
    /** Recently released binds. ent id -> release. */
    static final Map<Integer, Bound> UNBOUND = new HashMap<>();

    /** Per-host body state driven by the server. */
    @Environment(EnvType.CLIENT)
    public static final class Body {
        public boolean scale, choso, produce;
        public double stackUntil = -1;
        public double edgeUntil = -1;
        public double recoilUntil = -1;
        /**
         * Stamps default to -100 and deadlines to -1, so a fresh Body starts with every timer long
         * past or unset.
         */
        public double awakenAt = -100, recoverAt = -100, openAt = -100, fillAt = -100;
        public double scaleAt = -100, stackAt = -100, edgeAt = -100;
        public int orbs;
        /** Sound loops that follow their caster. */
        public Sfx.Loop beat, edge;
    }
    public static final Map<Integer, Body> BODIES = new HashMap<>();
    /**
     * Creates a Body on first request. renderOrbs checks BODIES.containsKey before reading choso,
     * so drawing an orb does not create one.
     */
    public static Body body(int id) { return BODIES.computeIfAbsent(id, k -> new Body()); }

    /** Poison stacks per entity, according to the server. ent id -> stacks. */
    public static final Map<Integer, Integer> POISON = new HashMap<>();
    /** When each entity was last hit by blood. */
    public static final Map<Integer, Double> LAST_HIT = new HashMap<>();
    /**
     * Ground reach passed to settle for server marks; local wall marks use 1.5 instead.
     */
    static final double STAIN_GAP = 1.6;

    // ── stains ───────────────────────────────────────────────────────────────

    /** A mark in the world, either sent by the server or grown locally from a drop. */
    @Environment(EnvType.CLIENT)
    public static final class CStain {
        /**
         * Server marks keep the server's id; local marks take negative ids from localStainId.
         */
        public final int id;
        public class_243 pos; public class_2350 face;
        public final float amount; public final int seed;
        public final double born;
        /**
         * Each stamp stays -1 until its packet arrives. washAt starts a 60-tick fade in
         * renderStains and removal 70 ticks later; dryAt is stamped by STAIN_DRY.
         */
        public double washAt = -1, dryAt = -1, goneAt = -1;
        /** the entity this mark flows back to, and when it started. */
        public double recoverAt = -1; public int recoverTo = -1;
        /** a client-only mark; local ids count down from -1. */
        public final boolean local;
        /**
         * kind 0 draws from the first atlas row at a seed-chosen angle; kind 1 draws from the
         * second row, 35 percent larger and turned to dir.
         */
        int kind; class_243 dir;              // kind 1 = spatter, stretched along dir
        /**
         * While set, at() follows the anchor and renderStains lays the mark with GroundFx.plane
         * instead of a flat quad.
         */
        GroundSnap.Anchor anchor;             // floor marks follow the ground that found them
        /**
         * For anchored marks this is what GroundFx.tick(anchor) returns each tick; for other marks
         * it is 1 or 0 from the solid-block check, made one tick in ten. Marks at 0.01 or below
         * are not drawn.
         */
        float support = 1f;                   // fades the mark out when its ground is gone
        /**
         * Set when settle finds no surface. tickStains, renderStains and the recovery streams all
         * skip hidden marks.
         */
        boolean hidden;                       // nothing to sit on: not drawn
        /**
         * The world at construction time; worldChanged removes marks whose world is not the
         * current one.
         */
        final Object world = class_310.method_1551().field_1687;
        CStain(int id, class_243 p, class_2350 f, float a, int s, double b, boolean local) {
            this.id = id; pos = p; this.face = f; this.amount = a; this.seed = s; this.born = b; this.local = local;
        }
        /**
         * Anchored marks report the anchor's current coordinates, so a floor mark follows its
         * ground; other marks report pos.
         */
        class_243 at() { return anchor != null ? new class_243(anchor.x, anchor.y, anchor.z) : pos; }
    }
    /**
     * Plants a fresh mark. Upward marks anchor to the ground (never over the sea)
     * and otherwise try the nearest open wall face; other faces stay only with a
     * solid block behind them. Anything that finds no surface is hidden.
     */
    static void settle(CStain s, double gap) {
        class_310 mc = class_310.method_1551();
        // Without a world no surface can be found, so the mark is hidden.
        if (mc.field_1687 == null) { s.hidden = true; return; }
        // Marks facing field_11036 (the face addLocalStain gives floor marks) try to anchor within
        // gap, refusing fluid.
        if (s.face == class_2350.field_11036) {
            // Over the sea, anchoring is skipped outright and the mark falls through to the wall
            // search.
            s.anchor = inSea(s.pos) ? null
                : GroundFx.anchor(s.pos, gap, 4, GroundSnap.Fluid.REJECT);
            if (s.anchor != null) return;
            // With no ground, a mark that sits inside a solid block moves to its nearest open side
            // face; any other mark is hidden.
            if (!toWall(mc, s)) s.hidden = true;
            return;
        }
        // Other faces keep the given position and need only solid material just behind them.
        s.hidden = !behindSolid(mc, s);
    }

    static boolean inSea(class_243 p) {
        // The sea test uses only x and z; height plays no part.
        return TauunView.inSea(p.field_1352, p.field_1350);
    }

    static boolean behindSolid(class_310 mc, CStain s) {
        // The face normal as a vector, e.g. (1, 0, 0) for a mark facing +x.
        class_243 n = class_243.method_24954(s.face.method_10163());
        // Checks the block 0.05 behind the mark, against its face. A mark facing +x at x = 10
        // samples x = 9.95, which is the block at x = 9.
        return GroundSnap.solid(mc.field_1687, class_2338.method_49638(s.pos.method_1020(n.method_1021(0.05))));
    }

    /** Moves a mark inside a solid block onto its nearest open horizontal face. */
    static boolean toWall(class_310 mc, CStain s) {
        class_2338 col = class_2338.method_49638(s.pos);
        // The mark must start inside a solid block; a point in open air is rejected.
        if (!GroundSnap.solid(mc.field_1687, col)) return false;
        // bd starts at 9, above any in-block distance (at most 1), so the first open side always
        // becomes the candidate.
        class_2350 best = null; double bd = 9;
        for (class_2350 d : class_2350.class_2353.field_11062) {
            // A side whose neighbouring block is solid has no open face to carry the mark.
            if (GroundSnap.solid(mc.field_1687, col.method_10093(d))) continue;
            // The distance from the mark to that side's plane within the block. For pos.x = 10.3
            // in block 10, the field_11034 side is 0.7 away and the field_11039 side is 0.3 away.
            double dist = switch (d) {
                case field_11034 -> col.method_10263() + 1 - s.pos.field_1352;
                case field_11039 -> s.pos.field_1352 - col.method_10263();
                case field_11035 -> col.method_10260() + 1 - s.pos.field_1350;
                default -> s.pos.field_1350 - col.method_10260();
            };
            // Strict less-than, so on a tie the side that comes earlier in field_11062 wins.
            if (dist < bd) { bd = dist; best = d; }
        }
        if (best == null) return false;
        // Only the coordinate across the chosen side snaps onto the block boundary. For best
        // field_11035 with block z 4, z becomes 5 and x is kept.
        double nx = best == class_2350.field_11034 ? col.method_10263() + 1 : best == class_2350.field_11039 ? col.method_10263() : s.pos.field_1352;
        double nz = best == class_2350.field_11035 ? col.method_10260() + 1 : best == class_2350.field_11043 ? col.method_10260() : s.pos.field_1350;
        // y is unchanged, and the face becomes the chosen side, pointing outward.
        s.pos = new class_243(nx, s.pos.field_1351, nz);
        s.face = best;
        return true;
    }

    /** Ground height under this column, trying up to two blocks above yRef. */
    static double crawlY(double x, double yRef, double z) {
        // Samples GroundFx.y at yRef, yRef + 1 and yRef + 2 in that order and keeps the first real
        // height, so a stream can climb a step of up to two blocks.
        for (int i = 0; i < 3; i++) {
            double gy = GroundFx.y(GroundFx.NEAR, x, yRef + i, z);
            if (!Double.isNaN(gy)) return gy;
        }
        // NaN tells callers to leave the point's height unchanged.
        return Double.NaN;
    }

    /** Refreshes each visible mark's support: anchored marks every tick, wall marks every tenth tick. */
    static void tickStains(class_310 mc) {
        // A shared tick counter, combined with each id to spread out the wall checks.
        long tick = GroundFx.tick();
        for (CStain s : STAINS.values()) {
            if (s.hidden) continue;
            // Anchored marks refresh every tick from their anchor.
            if (s.anchor != null) { s.support = GroundFx.tick(s.anchor); continue; }
            // floorMod keeps negative local ids in 0..9, so each wall mark is checked one tick in
            // ten and different ids land on different ticks: id -3 passes at tick 13.
            if (Math.floorMod(tick + s.id, 10) != 0) continue;
            // Support is all or nothing: a wall mark whose backing block is gone drops from view
            // at once.
            s.support = behindSolid(mc, s) ? 1f : 0f;
        }
    }

    /**
     * All marks by id, server and local together; tick expires them by age, wash and recovery.
     */
    public static final Map<Integer, CStain> STAINS = new HashMap<>();
    /** Ids for local marks. Negative, so they never collide with the server's. */
    private static int localStainId = -1;
    /** trail points per disc. ent id -> points */
    static final Map<Integer, ArrayDeque<class_243>> DISC_TRAIL = new HashMap<>();
    /** disc ent id -> [owner id, returning?1:0], so a despawn can be read as a catch */
    static final Map<Integer, int[]> DISC_OWNER = new HashMap<>();
    /**
     * The last seen position of each live disc, compared with the owner's palms when the disc
     * disappears.
     */
    static final Map<Integer, class_243> DISC_LAST = new HashMap<>();
    /**
     * Blob trails, newest point first and trimmed to 7 points; an entry is removed once its id no
     * longer resolves to a blob.
     */
    static final Map<Integer, ArrayDeque<class_243>> BLOB_TRAIL = new HashMap<>();

    /** Frame counters: proof that each kind of work happened. */
    public static int beamsDrawn, orbFrames, dottedFrames, discFrames, netFrames, novaOrbFrames, burstFrames;
    public static int stainFrames, dropsAlive, dropsSpawned, hitSprays, veinFrames, faceMarkFrames;
    public static int externalOrbFrames, awakenFrames, recoverFlows;
    public static int ringsDrawn, beamsSeen;
    public static int streamFrames, lensFrames, spikeFrames, ropeFrames, catches, puffsDrawn, edgeFrames, steamPuffs;
    /** The last drawn orb's charge and unscaled size. */
    public static float lastOrbQ, lastOrbSize;

    // ── drops ────────────────────────────────────────────────────────────────
    //
    // Spawners hand in {pos, vel, size, life, heat, flags}; tickDrops moves them
    // and the quality-scaled cap bounds the count.

    static final int MAXD = 900;
    /**
     * Drops live in parallel arrays indexed 0..nd-1: position, velocity, size (DS), age (DL),
     * maximum life (DM), heat (DH) and flag bits (DF).
     */
    static final double[] DX = new double[MAXD], DY = new double[MAXD], DZ = new double[MAXD];
    static final double[] VX = new double[MAXD], VY = new double[MAXD], VZ = new double[MAXD];
    static final float[] DS = new float[MAXD], DL = new float[MAXD], DM = new float[MAXD], DH = new float[MAXD];
    static final int[] DF = new int[MAXD];
    /**
     * The live drop count. tickDrops compacts survivors to the front, so slots at or past nd hold
     * stale data.
     */
    static int nd;
    /**
     * Flag bits: SPLAT drops can leave a mark where they land, DILUTE draws them at 0.55 strength,
     * FLOAT removes gravity and applies strong drag, and SPARK makes heat fade with age.
     */
    static final int SPLAT = 1, DILUTE = 2, FLOAT = 4, SPARK = 8;

    /**
     * The cap by quality index: 160 at minimal, 420 at balanced, 900 at full.
     */
    static int dropCap() { return new int[]{160, 420, MAXD}[q()]; }

    /** Spawns one drop, if the cap allows. */
    public static void drop(class_243 p, class_243 v, float size, int life, float heat, int flags) {
        // Spawns past the cap are dropped silently. Lowering quality leaves existing drops alive
        // but blocks new ones until the count falls under the new cap.
        if (nd >= Math.min(MAXD, dropCap())) return;
        // Appends at the end; age starts at 0, and the drop dies once age exceeds life.
        int i = nd++;
        DX[i] = p.field_1352; DY[i] = p.field_1351; DZ[i] = p.field_1350;
        VX[i] = v.field_1352; VY[i] = v.field_1351; VZ[i] = v.field_1350;
        DS[i] = size; DL[i] = 0; DM[i] = life; DH[i] = heat; DF[i] = flags;
        dropsSpawned++;
    }

    /** A directional spray of drops. */
    public static void spray(class_243 at, class_243 dir, int count, double spread, double speed, float size, int life) {
        // A near-zero direction falls back to straight up.
        class_243 d = dir.method_1027() < 1e-6 ? new class_243(0, 1, 0) : dir.method_1029();
        for (int i = 0; i < count; i++) {
            // Each velocity is the direction plus jitter from R.method_43059() scaled by spread,
            // renormalised, then given a speed between 0.45 and 1.35 times speed.
            class_243 v = d.method_1031(R.method_43059() * spread, R.method_43059() * spread, R.method_43059() * spread).method_1029()
                    .method_1021(speed * (0.45 + R.method_43058() * 0.9));
            // Sizes range over 0.45..1.35 times size, and drops 0, 9, 18 and so on are 1.8 times
            // larger.
            float sz = size * (0.45f + f() * 0.9f) * (i % 9 == 0 ? 1.8f : 1f); // occasional fat drop
            // Life gets a random extra from R.method_43048(10). Drops 0, 3, 6 and so on carry
            // SPLAT, so a spray of 9 yields three drops that may leave marks.
            drop(at.method_1019(rnd(0.04)), v, sz, life + R.method_43048(10), 0, (i % 3 == 0) ? SPLAT : 0);
        }
    }

    static void tickDrops(class_310 mc) {
        // k is the write index: survivors are copied down to slot k, which keeps the arrays dense
        // without allocating.
        int k = 0;
        for (int i = 0; i < nd; i++) {
            DL[i] += 1;
            // Age is bumped first; a drop past its life is skipped, so a later survivor overwrites
            // its slot.
            if (DL[i] > DM[i]) continue;
            boolean fl = (DF[i] & FLOAT) != 0;
            // Non-floating drops fall with a gravity of 0.04 per tick.
            if (!fl) VY[i] -= 0.04;
            double drag = fl ? 0.86 : 0.965;
            // Floating drops lose 14 percent of their speed per tick on every axis; others lose
            // 3.5 percent sideways and 2 percent vertically.
            VX[i] *= drag; VY[i] *= fl ? drag : 0.98; VZ[i] *= drag;
            // The candidate next position; only floating drops skip the collision test below.
            double nx = DX[i] + VX[i], ny = DY[i] + VY[i], nz = DZ[i] + VZ[i];
            if (!fl) {
                class_2338 bp = class_2338.method_49637(nx, ny, nz);
                boolean solid = !mc.field_1687.method_8320(bp).method_26220(mc.field_1687, bp).method_1110();
                // Reaching a solid block, or a block whose fluid passes method_15767(field_15517),
                // ends the drop. A mark needs SPLAT, a solid block, downward speed and fewer than
                // 500 marks in total.
                if (solid || mc.field_1687.method_8316(bp).method_15767(class_3486.field_15517)) {
                    // a falling splat drop that meets a solid block leaves a mark
                    if ((DF[i] & SPLAT) != 0 && solid && STAINS.size() < 500 && VY[i] < 0) {
                        class_243 horiz = new class_243(VX[i], 0, VZ[i]);
                        // Reach grows with fall speed, floored at 1.5: VY of -1.2 gives 1.8. Size
                        // is 16 times the drop size, floored at 0.35, so a 0.022 drop gives 0.352.
                        CStain st = addLocalStain(new class_243(DX[i], DY[i], DZ[i]), Math.max(1.5, -VY[i] + 0.6),
                                Math.max(0.35f, DS[i] * 16f));
                        // A drop still moving sideways leaves a spatter stretched along that
                        // motion.
                        if (st != null && horiz.method_1027() > 0.01) { st.kind = 1; st.dir = horiz.method_1029(); }
                    }
                    continue; // die on contact
                }
            }
            // The survivor is written to slot k with its new position.
            DX[k] = nx; DY[k] = ny; DZ[k] = nz; VX[k] = VX[i]; VY[k] = VY[i]; VZ[k] = VZ[i];
            DS[k] = DS[i]; DL[k] = DL[i]; DM[k] = DM[i]; DH[k] = DH[i]; DF[k] = DF[i]; k++;
        }
        // Truncates the count to the survivors.
        nd = k;
        dropsAlive = nd;
    }

    /** Grows a local floor mark where ground is found below, unless over the sea. */
    @Nullable
    static CStain addLocalStain(class_243 at, double reach, float size) {
        // Floor marks are refused over the sea.
        if (inSea(at)) return null;
        // Anchors within reach while rejecting fluid; with no anchor there is no mark, and the
        // method returns null.
        GroundSnap.Anchor anchor = GroundFx.anchor(at, reach, 4, GroundSnap.Fluid.REJECT);
        if (anchor == null) return null;
        // An id is consumed only when a mark will be stored.
        int id = localStainId--;
        // Placed at the anchor with the floor face, and amount floored at 0.3.
        CStain s = new CStain(id, new class_243(anchor.x, anchor.y, anchor.z), class_2350.field_11036, Math.max(0.3f, size),
                R.method_43054(), now(), true);
        s.anchor = anchor;
        STAINS.put(id, s);
        return s;
    }

    /** A local mark on a block face; upward faces go through addLocalStain. */
    @Nullable
    static CStain addWallStain(class_243 at, class_2350 face, float size) {
        // Floor faces reuse the ground path with reach 1.5.
        if (face == class_2350.field_11036) return addLocalStain(at, 1.5, size);
        // The id is taken before settle, so a mark that ends up hidden still uses one up.
        int id = localStainId--;
        CStain s = new CStain(id, at, face, Math.max(0.3f, size), R.method_43054(), now(), true);
        // settle may move the mark onto a side face or hide it.
        settle(s, 1.5);
        if (s.hidden) return null;
        STAINS.put(id, s);
        return s;
    }

    /** A spatter mark on the ground, stretched along the horizontal part of dir. */
    static void groundSpatter(class_310 mc, class_243 at, class_243 dir, float size, double reach) {
        // Grows a floor mark within reach; nothing happens where no ground is found.
        CStain s = addLocalStain(at, reach, size);
        if (s == null) return;
        class_243 horiz = new class_243(dir.field_1352, 0, dir.field_1350);
        // A mostly vertical dir leaves the mark as kind 0, a round mark.
        if (horiz.method_1027() > 1e-4) { s.kind = 1; s.dir = horiz.method_1029(); }
    }

    static void puff(class_243 at, class_243 v, int life, float s0, float s1, int rgb, float a, boolean additive) {
        // The check runs before adding, so the list can reach one past the cap: 91 puffs at
        // balanced.
        if (PUFFS.size() > n(140, 90, 40)) return;
        PUFFS.add(new Puff(at, v, now(), life, s0, s1, rgb, a, additive));
    }

    /** Server blood FX, tagged by type. */
    static void onFx(int type, int ent, class_2540 b) {
        // Fields are read from b in the order the server writes them. Each branch consumes its own
        // layout, so a changed packet layout has to be mirrored here read for read.
        class_310 mc = class_310.method_1551();
        // Without a world nothing is decoded, and the rest of the buffer stays unread.
        if (mc.field_1687 == null) return;
        // A negative id carries no entity, and e is also null when the id does not resolve.
        // Branches then fall back to packet positions or skip the effects that need the entity.
        class_1297 e = ent >= 0 ? mc.field_1687.method_8469(ent) : null;
        // One timestamp for the whole packet, stamped into every record created below.
        double t = now();
        switch (type) {
            case BloodNet.FX_CHARGE -> { // charge
                switch (b.readByte()) {
                    case BloodNet.CHARGE_START -> { // start
                        float q0 = b.readFloat(); boolean leftover = b.readBoolean();
                        // A new Charge replaces any earlier one for this caster; the older one's
                        // sound condition then fails because the map no longer holds it.
                        Charge c = new Charge(t, q0, leftover);
                        CHARGES.put(ent, c);
                        // The loop stops once this charge is replaced or removed, or once its
                        // popAt is set.
                        if (e != null) c.loop = Sfx.follow(BloodSounds.COMPRESS, 0.8f, e,
                                () -> CHARGES.get(ent) == c && c.popAt < 0);
                        // drops rise off each hand
                        if (e != null && !BloodAnchors.firstPersonSelf(e)) {
                            // Drops rise from both hands, 8, 5 or 3 per hand by quality; this is
                            // skipped in first person.
                            for (class_243 hH : new class_243[]{BloodAnchors.rHand(e, 1), BloodAnchors.lHand(e, 1)})
                                for (int i = 0, n = n(8, 5, 3); i < n; i++)
                                    drop(hH, new class_243(R.method_43059() * .03, .05 + f() * .04, R.method_43059() * .03),
                                            0.014f + f() * 0.01f, 10, 0, SPLAT);
                        }
                    }
                    case BloodNet.CHARGE_Q -> { // update
                        float q2 = b.readFloat(); boolean locked1 = b.readBoolean();
                        Charge c = CHARGES.get(ent);
                        // An update for an unknown caster is ignored.
                        if (c != null) { c.q = q2; c.locked = locked1; }
                    }
                    case BloodNet.CHARGE_FULL -> { // full
                        Charge c = CHARGES.get(ent);
                        // Reaching full forces q to 1 ahead of the next update.
                        if (c != null) { c.fullAt = t; c.q = 1; }
                        if (e != null) {
                            // A ring and a glint at the palms mark the full charge.
                            class_243 p = BloodAnchors.palms(e, 1);
                            RINGS.add(new Ring(p, null, t, 5, 0.05f, 0.42f, 0xFFD0C0, 0.7f, true));
                            GLINTS.add(new Glint(p, t, 6, 0.75f, 0xFFF4EE));
                        }
                    }
                    case BloodNet.CHARGE_POP -> { // spent; 2 leaves no spray, 1 drips downward
                        // The reason byte: 2 spends the charge silently, 1 drips downward with
                        // diluted drops and a pale puff, and any other value sprays along
                        // e.method_5828(1) with a dark puff.
                        int r = b.readByte();
                        // The charge is removed before the effects, so its sound condition fails
                        // at once.
                        Charge c = CHARGES.remove(ent);
                        if (e != null && r != 2) {
                            class_243 p = BloodAnchors.palms(e, 1);
                            spray(p, r == 1 ? new class_243(0, -1, 0) : e.method_5828(1),
                                    n(28, 16, 8), 0.7, r == 1 ? 0.12 : 0.24, 0.022f, 22);
                            puff(p, rnd(0.02), 12, 0.25f, 0.9f, r == 1 ? 0xB4545A : 0x5A0A10, 0.4f, false);
                            if (r == 1) for (int i = 0; i < 8; i++)
                                drop(p, new class_243(R.method_43059() * .05, -.05, R.method_43059() * .05),
                                        0.02f, 18, 0, DILUTE);
                        }
                        if (c != null) c.popAt = t;
                        // The hyakuren animation is released whatever the reason.
                        Anim.release(ent, "blood:hyakuren");
                    }
                    // Any other charge sub-type clears the charge with no effects.
                    default -> {
                        CHARGES.remove(ent);
                        Anim.release(ent, "blood:hyakuren");
                    }
                }
            }
            case BloodNet.FX_SENKETSU -> senketsu(mc, e, ent, b, t);
            case BloodNet.FX_NOVA -> { // supernova
                switch (b.readByte()) {
                    case BloodNet.NOVA_SET -> { // armed
                        // The arm time in ticks, kept as Nova.arm for expiry.
                        int arm = b.method_10816();
                        NOVAS.put(ent, new Nova(t, arm, false));
                        if (e != null) spray(BloodAnchors.chest(e, 1), new class_243(0, 0.2, 0),
                                n(16, 10, 5), 1.0, 0.12, 0.016f, 12);
                    }
                    case BloodNet.NOVA_BURST -> { // burst: segments from the server
                        // The seed fixes the spike pattern that renderBursts redraws each frame.
                        long seed = b.readLong();
                        int n = b.method_10816();
                        List<class_243[]> segs = new ArrayList<>(n);
                        // Each segment is a pair of positions, start then end.
                        for (int i = 0; i < n; i++) segs.add(new class_243[]{BloodNet.readPos(b), BloodNet.readPos(b)});
                        NOVAS.remove(ent);
                        List<class_243> outs = new ArrayList<>();
                        // Every sixth segment start becomes an orb: 30 segments give orbs from
                        // segments 0, 6, 12, 18 and 24.
                        for (int i = 0; i < segs.size(); i += 6) outs.add(segs.get(i)[0]);
                        // The centre is the caster's body centre, or else the first orb, or else
                        // field_1353.
                        class_243 c = e != null ? center(e, 1) : outs.isEmpty() ? class_243.field_1353 : outs.get(0);
                        BURSTS.add(new Burst(segs, t, c, outs, seed));
                        novaBurstFx(mc, e, c, outs, t);
                        for (class_243[] s : segs) {
                            // About one segment in three sprays drops from its end, outward along
                            // the segment.
                            if (R.method_43048(3) != 0) continue;
                            spray(s[1], s[1].method_1020(s[0]), n(3, 2, 1), 0.5, 0.12, 0.018f, 16);
                        }
                    }
                    case BloodNet.NOVA_POP -> { // cancelled: the orbs drain away
                        // Removing the nova returns it, so its start can place the draining orbs
                        // where they were being drawn.
                        Nova nv = NOVAS.remove(ent);
                        Anim.release(ent, "blood:supernova");
                        if (e != null && nv != null)
                            for (int i = 0; i < 5; i++) {
                                // Uses the same orb layout as renderOrbs, with radius 1.6 and the
                                // nova's current age, so the drops leave from the visible orbs.
                                class_243 p = Supernova.orb(center(e, 1), i, 5, t - nv.start, 1.6);
                                spray(p, new class_243(0, -1, 0), 6, 0.8, 0.1, 0.02f, 16);
                                puff(p, class_243.field_1353, 10, 0.2f, 0.6f, 0xB4545A, 0.35f, false);
                            }
                    }
                    case BloodNet.NOVA_FEINT -> { // feint
                        int ticks = b.method_10816();
                        // Back-dated so the nova's age equals 40 minus the remaining ticks. For
                        // ticks 15 the age is 25 now, and with arm 40 tick removes the nova 35
                        // ticks later.
                        NOVAS.put(ent, new Nova(t - (40 - ticks), 40, true));
                        // A feint also ends any held charge.
                        CHARGES.remove(ent);
                        if (e != null) {
                            class_243 p = BloodAnchors.palms(e, 1);
                            spray(p, new class_243(0, 1, 0), n(14, 9, 5), 0.9, 0.14, 0.02f, 14);
                            RINGS.add(new Ring(p, null, t, 5, 0.05f, 0.7f, 0xFFB0A0, 0.8f, true));
                        }
                    }
                    default -> { }
                }
            }
            case BloodNet.FX_BIND -> { // binds and nets
                byte r = b.readByte();
                switch (r) {
                    case BloodNet.BIND_ON -> { // bound
                        // A float and a position follow the length but are not used; they are only
                        // read past.
                        int len = b.method_10816(); b.readFloat(); BloodNet.readPos(b);
                        Bound bd = new Bound(t, len);
                        // The ground under the entity is looked up once, with reach 4.
                        if (e != null) bd.ground = GroundFx.at(e.method_19538(), 4);
                        BOUND.put(ent, bd);
                        // Binding again cancels any lingering release record.
                        UNBOUND.remove(ent);
                    }
                    case BloodNet.BIND_STRUGGLE -> { // struggle
                        Bound bd = BOUND.get(ent);
                        // struggles counts every struggle packet for this bind.
                        if (bd != null) { bd.struggleAt = t; bd.struggles++; }
                        if (e != null) spray(e.method_19538().method_1031(0, e.method_17682() * 0.5, 0),
                                new class_243(0, 1, 0), 8, 1.2, 0.14, 0.018f, 14);
                    }
                    case BloodNet.BIND_NET -> { // net thrown
                        class_243 at = BloodNet.readPos(b);
                        float radius = b.readFloat(); int tighten = b.method_10816();
                        // The net record lives tighten + 10 ticks.
                        NETS.add(new NetFx(at, radius, t, tighten));
                        spray(at, new class_243(0, 1, 0), n(30, 18, 8), 1.2, 0.2, 0.022f, 18);
                        puff(at, new class_243(0, 0.02, 0), 12, 0.3f, 1.2f, 0x5A0A10, 0.4f, false);
                        RINGS.add(new Ring(at, null, t, 6, 0.1f, 1.2f, 0xFFB0A0, 0.6f, true));
                    }
                    default -> { // release; 3 = cut
                        // Every other reason is a release; BIND_CUT also flags the record and adds
                        // a pale ring at mid-height.
                        Bound bd = BOUND.remove(ent);
                        if (bd != null) { bd.end = t; bd.cut = (r == BloodNet.BIND_CUT); UNBOUND.put(ent, bd); }
                        if (e != null) {
                            spray(e.method_19538().method_1031(0, e.method_17682() * 0.5, 0), new class_243(0, -0.3, 0),
                                    n(34, 20, 8), 1.4, 0.13, 0.022f, 20);
                            if (r == BloodNet.BIND_CUT) RINGS.add(new Ring(e.method_19538().method_1031(0, e.method_17682() * 0.5, 0),
                                    null, t, 4, 0.1f, 1.0f, 0xFFE0D8, 0.7f, true));
                        }
                    }
                }
            }
            case BloodNet.FX_HIT -> { // hit
                byte kind = b.readByte(); class_243 dir = BloodNet.readPos(b); float heat = b.readFloat();
                // Hit fields are read first, then the hit is dropped when the entity does not
                // resolve, because the effect is built around the entity's box.
                if (e == null) return;
                hit(mc, e, kind, dir, heat, t);
            }
            case BloodNet.FX_STAIN -> { // server stains
                switch (b.readByte()) {
                    case BloodNet.STAIN_ADD -> {
                        int sid = b.method_10816(); class_243 at = BloodNet.readPos(b);
                        class_2350 face = class_2350.method_10143(b.readByte());
                        // One field after the seed is read and dropped. ageTicks back-dates born,
                        // so fading and expiry continue from the server's age.
                        float amount = b.readFloat(); int seed = b.readInt(); b.method_10790(); int ageTicks = b.method_10816();
                        CStain s = new CStain(sid, at, face, amount, seed, t - ageTicks, false);
                        // Placed with STAIN_GAP reach. A mark that finds no surface is still
                        // stored, but hidden.
                        settle(s, STAIN_GAP);
                        STAINS.put(sid, s);
                    }
                    // Dry, wash and recover packets for unknown ids are ignored.
                    case BloodNet.STAIN_DRY -> { CStain s = STAINS.get(b.method_10816()); if (s != null) s.dryAt = t; }
                    case BloodNet.STAIN_WASH -> { CStain s = STAINS.get(b.method_10816()); if (s != null) s.washAt = t; }
                    case BloodNet.STAIN_GONE -> STAINS.remove(b.method_10816());
                    case BloodNet.STAIN_RECOVER -> {
                        CStain s = STAINS.get(b.method_10816()); int to = b.method_10816();
                        if (s != null) { s.recoverAt = t; s.recoverTo = to; recoverFlows++; }
                    }
                    // Clears local marks as well as server ones.
                    case BloodNet.STAIN_CLEAR -> STAINS.clear();
                    default -> { }
                }
            }
            case BloodNet.FX_SELF -> BloodBody.onSelf(mc, e, ent, b.readByte(), b.method_10816(), t);
            case BloodNet.FX_POISON -> { // poison
                int stacks = b.method_10816();
                // A stack count of zero or less removes the entry.
                if (stacks <= 0) POISON.remove(ent); else POISON.put(ent, stacks);
            }
            case BloodNet.FX_BREAK -> { // loose drops
                class_243 at = BloodNet.readPos(b);
                byte kind = b.readByte(); byte amount = b.readByte();
                // amount 0 gives the small spray. Fire breaks spray slower and add steam puffs,
                // water breaks add diluted drops, and parry breaks add a pale ring and a glint.
                spray(at, new class_243(0, 0.4, 0), amount == 0 ? n(10, 6, 3) : n(30, 18, 8),
                        1.3, kind == BloodNet.BREAK_FIRE ? 0.06 : 0.16, 0.02f, 16);
                if (kind == BloodNet.BREAK_FIRE) for (int i = 0, n = n(10, 6, 3); i < n; i++)
                    puff(at, new class_243(R.method_43059() * .02, .05, R.method_43059() * .02),
                            16, 0.2f, 0.8f, 0xD8C8C4, 0.35f, false);
                if (kind == BloodNet.BREAK_WATER) for (int i = 0; i < 8; i++)
                    drop(at, new class_243(R.method_43059() * .05, -.02, R.method_43059() * .05),
                            0.02f, 18, 0, DILUTE);
                if (kind == BloodNet.BREAK_PARRY) { // pale flash instead of a splat
                    RINGS.add(new Ring(at, null, t, 4, 0.1f, 0.9f, 0xFFF0E8, 0.9f, true));
                    GLINTS.add(new Glint(at, t, 4, 0.9f, 0xFFF0E8));
                }
            }
            default -> { }
        }
    }

    /** On-screen proximity 0..1 for a world point; 0 when too far or off screen. */
    static float nearScreen(class_243 p, double blocks) {
        // Distance from the camera's position to p; beyond blocks the result is 0.
        double d = class_310.method_1551().field_1773.method_19418().method_19326().method_1022(p);
        if (d > blocks) return 0;
        float[] sp = Fx.project(p);
        // Projected coordinates may stray 0.1 outside 0..1 before the point counts as off screen.
        if (sp == null || sp[0] < -0.1f || sp[0] > 1.1f || sp[1] < -0.1f || sp[1] > 1.1f) return 0;
        // Linear falloff: with blocks 14, a point 7 away gives 0.5.
        return (float) (1 - d / blocks);
    }

    /** Screen streak toward streakAt until streakUntil. */
    static double streakUntil = -1;
    /**
     * senketsu sets the streak's end time and target; beforePost fades the streak over its last
     * three ticks and centres it on screen when the target does not project.
     */
    static class_243 streakAt;
    /** Run at the start of every blood render frame. */
    public static Runnable FRAME_HOOK;

    /** A fired bolt: rings and glint at the palms, drops along the lane, a mark where it struck a wall. */
    private static void senketsu(class_310 mc, class_1297 e, int ent, class_2540 b, double t) {
        // The packet order is from, to, power, wall flag, face, then n wave entries and an
        // optional ricochet.
        class_243 from = BloodNet.readPos(b), to = BloodNet.readPos(b);
        float q = b.readFloat(); boolean wall = b.readBoolean();
        class_2350 face = class_2350.method_10143(b.readByte());
        int n = b.method_10816();
        List<class_243> wave = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Each wave entry begins with a varint that is read and dropped before its position.
            b.method_10816();
            wave.add(BloodNet.readPos(b));
        }
        // For other casters, or in third person, the origin is the anchored palms, falling back to
        // the packet's start point when no anchors exist.
        class_243 origin = e != null && BloodAnchors.get(e) != null && !BloodAnchors.firstPersonSelf(e)
                ? BloodAnchors.get(e).palms() : from;
        // In first person, the palm position from BloodAnchors.palms(e, 1) replaces it.
        if (e != null && BloodAnchors.firstPersonSelf(e)) origin = BloodAnchors.palms(e, 1);
        Beam bm = new Beam(origin, to, q, t, wave);
        // The optional ricochet: a start, a dropped varint, then an end.
        if (b.readBoolean()) {
            bm.ricFrom = BloodNet.readPos(b); b.method_10816(); bm.ricTo = BloodNet.readPos(b);
            bm.ricBorn = t;
        }
        BEAMS.add(bm);
        beamsSeen++;
        // Firing spends the charge.
        CHARGES.remove(ent);

        class_243 d = to.method_1020(origin).method_1029();
        double len = to.method_1022(origin);
        Vector3f n0 = d.method_46409();
        // Rings fade near the camera: (distance - 0.8) / 3 clamped to 0.3..1, so an origin 2
        // blocks away gives 0.4, and one 3.8 or more away gives 1.
        float camNear = (float) class_3532.method_15350((mc.field_1773.method_19418().method_19326().method_1022(origin) - 0.8) / 3.0,
                0.3, 1);
        // Two muzzle rings facing along the shot, a bright one 0.3 out and a wide dim one 0.55
        // out, both larger for stronger shots.
        RINGS.add(new Ring(origin.method_1019(d.method_1021(0.3)), n0, t, 6, 0.08f, 0.6f + 0.25f * q,
                0xFFC0B0, 0.55f * camNear, true));
        RINGS.add(new Ring(origin.method_1019(d.method_1021(0.55)), n0, t, 8, 0.2f, 1.1f + 0.3f * q,
                0xE04A3A, 0.25f * camNear, true));

        // staggered rings further along the lane
        for (int i = 0, dogs = n(3, 2, 1); i < dogs; i++) {
            // Rings at 1.6, 3.8 and 6.0 blocks, stopping at the lane's end. born is pushed 0.5
            // tick later per ring, so renderRings shows them in sequence.
            double x = 1.6 + i * 2.2;
            if (x > len) break;
            // The same near-camera fade with a 0.15 floor, measured at each ring.
            float fanCam = (float) class_3532.method_15350((mc.field_1773.method_19418().method_19326()
                    .method_1022(origin.method_1019(d.method_1021(x))) - 0.8) / 3.0, 0.15, 1);
            RINGS.add(new Ring(origin.method_1019(d.method_1021(x)), n0, t + 0.5 * (i + 1), 5,
                    0.05f, 0.4f + 0.15f * q, 0xFFD0C0, 0.4f * fanCam, true));
        }
        float camSeen = (float) class_3532.method_15350((mc.field_1773.method_19418().method_19326().method_1022(origin) - 0.8) / 3.0,
                0.25, 1);
        GLINTS.add(new Glint(origin, t, 4, (0.45f + 0.2f * q) * camSeen, 0xFFF0E8));
        // Backspray opposite the shot, lifted by 0.35.
        spray(origin, d.method_22882().method_1031(0, 0.35, 0), n(18, 11, 5), 0.55,
                0.2, 0.016f, 14);
        puff(origin, d.method_1021(-0.03).method_1031(0, 0.01, 0), 12, 0.2f, 0.7f, 0x5A0A10, 0.35f, false);

        // fine drops scattered along the lane
        for (int i = 0, count = n(40, 24, 10); i < count; i++) {
            // Raising a 0..1 fraction to the power 0.8 moves it toward 1, so lane drops gather
            // slightly toward the target.
            class_243 p = origin.method_1019(d.method_1021(Math.pow(f(), 0.8) * len)).method_1019(rnd(0.03));
            // Small drops drifting forward with heat 0.15.
            drop(p, d.method_1021(0.02 + 0.03 * f()).method_1019(rnd(0.008)), 0.006f + 0.008f * f(),
                    10 + R.method_43048(14), 0.15f, 0);
        }

        // A wall hit sprays back off the face and leaves a mark and a ring aligned with the face.
        if (wall) {
            class_243 nv = class_243.method_24954(face.method_10163());
            spray(to, nv.method_1019(d.method_1021(-0.3)), n(18, 11, 5), 0.6, 0.22, 0.02f, 18);
            // The mark sits 0.01 off the face, sized 1.4 plus power.
            CStain st = addWallStain(to.method_1019(nv.method_1021(0.01)), face, 1.4f + q);
            // The shot direction with its component along the face normal removed, giving the
            // in-plane direction that stretches the spatter. A shot straight into the wall leaves
            // nothing here, and the mark stays round.
            class_243 along = d.method_1020(nv.method_1021(d.method_1026(nv)));
            if (st != null && along.method_1027() > 0.001) { st.kind = 1; st.dir = along.method_1029(); }
            RINGS.add(new Ring(to.method_1019(nv.method_1021(0.03)), face.method_23955(),
                    t, 5, 0.05f, 0.7f, 0xFFD0C0, 0.7f, true));
        }
        // The local player's own first-person shot gets a shake, a field-of-view kick, a flash, a
        // three-tick streak toward the hit and a HUD fire stamp.
        if (e == mc.field_1724 && BloodAnchors.firstPersonSelf(e)) {
            PostFx.shake(0.26f * PostFx.motion(0.3f), 5);
            PostFx.kickFov(0.035f * PostFx.motion(0.3f), +1, 7);
            PostFx.flash(0x5A0408, 0.28f, 2);
            streakUntil = t + 3.0;
            streakAt = to;
            BloodHud.fireAt = t;
        } else {
            // The local player seen in third person still shakes, less strongly.
            if (e == mc.field_1724) {
                PostFx.shake(0.18f * PostFx.motion(0.3f), 4);
                BloodHud.fireAt = t;
            }
            // Shots within 14 blocks and on screen add a shockwave and flash scaled by closeness;
            // in cine mode, a close one also starts a 1.6-tick streak.
            float k = nearScreen(origin, 14);
            if (k > 0) {
                float[] sp = Fx.project(origin);
                if (sp != null) PostFx.shock(sp[0], sp[1], 0.18f + 0.22f * k, 8);
                PostFx.flash(0x5A0408, 0.22f * k, 2);
                if (k > 0.45f && ClientState.cine) { streakUntil = t + 1.6; streakAt = to; }
            }
        }
    }

    static void hit(class_310 mc, class_1297 e, int kind, class_243 dir, float heat, double t) {
        // The centre of the entity's box, the base for most sprays.
        class_243 c = e.method_5829().method_1005();
        hitSprays++;
        // Recorded for deathByBlood and noHurtTint. tick removes stamps older than 60 ticks.
        LAST_HIT.put(e.method_5628(), t);
        BloodHit.onHit(e, kind, dir, heat);
        // A near-zero direction falls back to (0, 0, 1).
        class_243 dn = dir.method_1027() < 1e-6 ? new class_243(0, 0, 1) : dir.method_1029();
        switch (kind) {
            // Kinds 0, 1 and 7 share the full wound; kind 1 uses the heavy spray counts.
            case 0, 1, 7 -> {
                // directional spray, mist, exit spray and marks on the ground beyond
                boolean heavy = kind == 1;
                // The impact sits on the body's surface: half the width plus 0.05 along the
                // direction from the centre.
                class_243 impact = c.method_1019(dn.method_1021(e.method_17681() * 0.5 + 0.05));
                spray(impact, dn, heavy ? n(64, 38, 14) : n(36, 22, 9),
                        0.26, 0.5 + 0.3 * heat, 0.022f, 24);
                // A few large, slow drops angled upward.
                spray(impact, dn.method_1031(0, 0.25, 0), n(8, 5, 2), 0.35, 0.3, 0.045f, 28);
                // Puffs stepped 0.2 apart along the direction, each one larger, longer-lived and
                // faster than the last.
                for (int i = 0, n = n(4, 3, 1); i < n; i++)
                    puff(impact.method_1019(dn.method_1021(0.2 * i)), dn.method_1021(0.05 + 0.03 * i).method_1031(0, 0.008, 0),
                            14 + 3 * i, 0.25f, 1.1f + 0.3f * i, 0x5A0A10, 0.42f, false);
                // A smaller spray from the opposite side of the body, pointing back against the
                // direction.
                spray(c.method_1020(dn.method_1021(e.method_17681() * 0.5)), dn.method_22882(),
                        n(8, 5, 2), 0.5, 0.12, 0.014f, 12);
                // Ground marks 1.0, 2.1 and 3.2 blocks beyond the feet along the direction, raised
                // 0.4 and jittered, sized 3.2, 4.0 and 4.8, each searching 1.9 for ground.
                for (int i = 0, n = n(3, 2, 1); i < n; i++)
                    groundSpatter(mc, e.method_19538().method_1019(dn.method_1021(1.0 + i * 1.1))
                            .method_1031(R.method_43059() * .25, 0.4, R.method_43059() * .25), dn,
                            3.2f + i * 0.8f, 1.9);
            }
            // Kind 2: a spray plus SPARK drops thrown back against the direction, with heat 1 and
            // life 5.
            case 2 -> {
                spray(c, dn, n(10, 6, 3), 0.5, 0.18, 0.016f, 14);
                for (int i = 0, n = n(5, 3, 2); i < n; i++)
                    drop(c, dn.method_22882().method_1019(rnd(0.5)).method_1029().method_1021(0.25),
                            0.012f, 5, 1, SPARK);
            }
            case 3 -> {
                // Kind 3 throws sideways: the direction crossed with up, falling back to the
                // direction itself when it points straight up or down.
                class_243 side = dn.method_1036(new class_243(0, 1, 0));
                side = side.method_1027() < 1e-4 ? dn : side.method_1029();
                spray(c, side.method_1019(dn.method_1021(0.5)), n(22, 13, 6), 0.25, 0.3, 0.016f, 16);
                for (int i = 0, n = n(8, 5, 3); i < n; i++)
                    drop(c, side.method_1019(rnd(0.4)).method_1029().method_1021(0.3 + 0.2 * f()), 0.01f, 5 + R.method_43048(3), 1, SPARK);
                // The reach spans from the box centre down to the feet plus 1.5, so the search
                // reaches the ground under the entity.
                groundSpatter(mc, c.method_1019(side.method_1021(0.8)), side, 1.3f, c.field_1351 - e.method_23318() + 1.5);
            }
            // Kind 4 adds nothing beyond BloodHit.onHit and the bookkeeping above.
            case 4 -> { }
            case 5 -> {
                spray(c, dn, n(24, 14, 7), 0.6, 0.28, 0.018f, 18);
                puff(c, dn.method_1021(0.04), 12, 0.25f, 0.9f, 0x5A0A10, 0.35f, false);
                groundSpatter(mc, e.method_19538().method_1019(dn.method_1021(0.8)).method_1031(0, 0.4, 0), dn, 1.4f, 1.9);
            }
            case 6 -> {
                spray(c, dn.method_1031(0, 0.2, 0), n(14, 8, 4), 0.55, 0.2, 0.016f, 12);
                // Kind 6 hands the slash to BloodBody.
                BloodBody.slash(e, dn, t);
            }
            // Unknown kinds get a fixed six-drop spray.
            default -> spray(c, dn, 6, 0.6, 0.15, 0.016f, 12);
        }
    }

    // ── supernova burst impact ───────────────────────────────────────────────

    static void novaBurstFx(class_310 mc, class_1297 e, class_243 c, List<class_243> orbs, double t) {
        // A wide ground ring at the caster's feet, from 0.6 to 7.0, in groundRing's planted or
        // crossed form.
        if (e != null) groundRing(e.method_19538(), t, 12, 0.6f, 7.0f, 0xE04A3A, 0.5f);
        RINGS.add(new Ring(c, null, t, 7, 0.4f, 2.6f, 0xFF9080, 0.45f, true));
        for (class_243 o : orbs) {
            // Each orb puffs outward from the centre and flashes.
            puff(o, o.method_1020(c).method_1029().method_1021(0.06), 14, 0.3f, 1.2f, 0x5A0A10, 0.4f, false);
            GLINTS.add(new Glint(o, t, 3, 0.55f, 0xFFE0D8));
        }
        float k = nearScreen(c, 16);
        if (k > 0) {
            float[] sp = Fx.project(c);
            if (sp != null) PostFx.shock(sp[0], sp[1], 0.5f + 0.5f * k, 10);
            PostFx.flash(0x5A0408, 0.3f * k, 3);
        }
        // Shakes the view for the caster, or when method_5858 from the local player to the caster
        // is below 100. && binds tighter than ||, so the second clause is one whole test.
        if (e == mc.field_1724 || mc.field_1724 != null && e != null && mc.field_1724.method_5858(e) < 100) {
            PostFx.shake(0.45f * PostFx.motion(0.4f), 8);
        }
    }

    // ── ticking ──────────────────────────────────────────────────────────────

    static void tick(class_310 mc) {
        // With no world, everything is cleared and nothing ticks.
        if (mc.field_1687 == null) { clear(); return; }
        // Drops and stains advance before the charge loop spawns new drops, so motes spawned this
        // tick first move on the next tick.
        tickDrops(mc);
        tickStains(mc);
        double now = now();
        BloodHit.tick();

        // held charges: motes orbit the palms; dead or stale charges are dropped
        Iterator<Map.Entry<Integer, Charge>> it = CHARGES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Charge> en = it.next();
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            // Charges are dropped when their entity is missing or dead, or when they are older
            // than 400 ticks.
            if (e == null || !e.method_5805() || now - en.getValue().start > 400) { it.remove(); continue; }
            Charge c = en.getValue();
            // While Blood.broken("vis") holds, the hyakuren animation is stopped; renderOrbs also
            // draws q as 0 in that state.
            if (Blood.broken("vis")) Anim.stop(e.method_5628(), "blood:hyakuren");
            boolean self = BloodAnchors.firstPersonSelf(e);
            class_243 palms = BloodAnchors.palms(e, 1);
            // One mote in first person; otherwise 3, 2 or 1 by quality.
            int motes = self ? 1 : n(3, 2, 1);
            class_243 look = e.method_5828(1);
            // ax and ay span the plane across the look direction.
            class_243 ax = BloodDraw.perp(look);
            class_243 ay = look.method_1036(ax);
            for (int i = 0; i < motes; i++) {
                double a = f() * Math.PI * 2;
                // Orbit radius is 0.18..0.35 for others and 0.12..0.20 in first person, plus a
                // small jitter along the look.
                double r = (self ? 0.12 : 0.18) + f() * (self ? 0.08 : 0.17);
                class_243 off = ax.method_1021(Math.cos(a) * r).method_1019(ay.method_1021(Math.sin(a) * r))
                        .method_1019(look.method_1021((f() - 0.5) * 0.2));
                class_243 tan = ax.method_1021(-Math.sin(a)).method_1019(ay.method_1021(Math.cos(a)));
                // The velocity pulls 30 percent of the offset inward and adds a tangential swirl
                // that speeds up with qShown.
                class_243 vel = off.method_1021(-0.3).method_1019(tan.method_1021(0.07 + 0.06 * c.qShown));
                // FLOAT drops: no gravity, heavy drag, a 4-tick life and heat rising with the
                // charge.
                drop(palms.method_1019(off), vel, (self ? 0.006f : 0.013f) + 0.005f * f(), 4, 0.25f * c.qShown, FLOAT);
            }
            // Weak charges (below 0.6) seen from outside drip a SPLAT drop on about one tick in
            // four.
            if (!self && c.qShown < 0.6f && R.method_43048(4) == 0)
                drop(palms.method_1031(0, -0.08, 0), new class_243(0, -0.02, 0), 0.014f, 20, 0, SPLAT);
        }

        // disc and blob trails
        Set<Integer> liveDiscs = new HashSet<>();
        // Discs seen this tick are collected in liveDiscs for the catch test below.
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof BloodDiscEntity disc) {
                int id = disc.method_5628();
                liveDiscs.add(id);
                ArrayDeque<class_243> trail = DISC_TRAIL.computeIfAbsent(id, k -> new ArrayDeque<>());
                // The newest trail point goes first, 0.15 above the disc; the trail is trimmed to
                // 9, 6 or 3 points by quality.
                trail.addFirst(disc.method_19538().method_1031(0, 0.15, 0));
                while (trail.size() > n(9, 6, 3)) trail.removeLast();
                class_1297 owner = disc.method_24921();
                // The owner id (-1 without one) and the returning flag are refreshed every tick,
                // so the catch test reads the disc's final state.
                DISC_OWNER.put(id, new int[]{owner == null ? -1 : owner.method_5628(), disc.returning() ? 1 : 0});
                DISC_LAST.put(id, disc.method_19538());
                // The side drip fires when R.method_43048(3 - q()) is 0: bound 1 at full quality,
                // bound 2 at balanced, bound 3 at minimal.
                if (R.method_43048(3 - q()) == 0) {
                    class_243 v = disc.method_18798();
                    // The horizontal perpendicular to the velocity, 0.16 long and signed by
                    // disc.side(). The drop starts 2.5 times that, 0.4 blocks, to that side.
                    class_243 side = new class_243(-v.field_1350, 0, v.field_1352).method_1029().method_1021(0.16 * disc.side());
                    drop(disc.method_19538().method_1031(0, 0.15, 0).method_1019(side.method_1021(2.5)),
                            side.method_1019(v.method_1021(0.25)), 0.012f, 12, 0, SPLAT);
                }
                // A disc is not also checked as a blob.
                continue;
            }
            if (e instanceof BloodBlobEntity blob) {
                ArrayDeque<class_243> trail = BLOB_TRAIL.computeIfAbsent(blob.method_5628(), k -> new ArrayDeque<>());
                trail.addFirst(blob.method_19538().method_1031(0, blob.method_17682() * 0.5, 0));
                while (trail.size() > 7) trail.removeLast();
                // Blobs shed a SPLAT drop on about half of the ticks, carrying a fifth of their
                // velocity.
                if (R.method_43048(2) == 0)
                    drop(blob.method_19538().method_1031(0, blob.method_17682() * 0.5, 0),
                            blob.method_18798().method_1021(0.2).method_1031(R.method_43059() * 0.03, -0.02, R.method_43059() * 0.03),
                            0.02f, 14, 0, SPLAT);
            }
        }
        // a returning disc that vanished near its owner's palms was caught
        Iterator<Map.Entry<Integer, int[]>> owners = DISC_OWNER.entrySet().iterator();
        while (owners.hasNext()) {
            Map.Entry<Integer, int[]> en = owners.next();
            // Only discs absent this tick are settled, and their bookkeeping is removed.
            if (liveDiscs.contains(en.getKey())) continue;
            owners.remove();
            class_243 last = DISC_LAST.remove(en.getKey());
            DISC_TRAIL.remove(en.getKey());
            int[] info = en.getValue();
            class_1297 owner = info[0] >= 0 ? mc.field_1687.method_8469(info[0]) : null;
            // It counts as a catch when the disc was returning and vanished within 3.6 of the
            // owner's palms.
            if (owner != null && last != null && info[1] == 1
                    && last.method_1022(BloodAnchors.palms(owner, 1)) < 3.6)
                catchDisc(owner, last);
        }
        // A blob trail goes once its id stops resolving to a blob.
        BLOB_TRAIL.keySet().removeIf(k -> !(mc.field_1687.method_8469(k) instanceof BloodBlobEntity));

        // a bind snaps tight once, three ticks in
        for (Map.Entry<Integer, Bound> en : BOUND.entrySet()) {
            Bound bd = en.getValue();
            // Three ticks after start, once per bind, guarded by snapped.
            if (bd.snapped || now - bd.start < 3.0) continue;
            bd.snapped = true;
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            // snapped is set even when the entity does not resolve, so the snap is not retried.
            if (e == null) continue;
            class_243 mid = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
            // A ring of outward, slightly rising drops around the body, 0.6 of its width out.
            for (int i = 0, n = n(18, 11, 5); i < n; i++) {
                double a = f() * Math.PI * 2;
                drop(mid.method_1031(Math.cos(a) * e.method_17681() * 0.6, (f() - 0.5) * e.method_17682() * 0.7,
                                Math.sin(a) * e.method_17681() * 0.6),
                        new class_243(Math.cos(a) * 0.18, 0.06 + f() * 0.08, Math.sin(a) * 0.18), 0.013f, 14, 0, SPLAT);
            }
        }
        // BloodBody ticks before the expiry pass below.
        BloodBody.tick(mc, now);
        for (Puff p : PUFFS) {
            p.pos = p.pos.method_1019(p.vel);
            p.vel = p.vel.method_1021(0.9).method_1031(0, 0.002, 0);
        }
        // Expiry by age. Rings and glints go at the end of their life, bursts after 10 ticks and
        // nets after tighten + 10.
        PUFFS.removeIf(p -> now - p.born > p.life);
        // Bolts last 16 ticks plus ricochet length / 2.5, because the ricochet head moves 2.5
        // blocks per tick: a 10-block ricochet keeps the beam 20 ticks.
        BEAMS.removeIf(bm -> now - bm.born > 16 + (bm.ricTo != null ? bm.ricTo.method_1022(bm.ricFrom) / 2.5 : 0));
        RINGS.removeIf(r -> now - r.born() > r.life());
        GLINTS.removeIf(g -> now - g.born() > g.life());
        BURSTS.removeIf(bu -> now - bu.born() > 10);
        NETS.removeIf(nt -> now - nt.born > nt.tighten + 10);
        // A fallback removal for binds whose release never arrived.
        BOUND.entrySet().removeIf(en -> now - en.getValue().start > en.getValue().len + 40);
        UNBOUND.entrySet().removeIf(en -> now - en.getValue().end > 12);
        // 60 ticks matches the window that deathByBlood checks.
        LAST_HIT.entrySet().removeIf(en -> now - en.getValue() > 60);
        NOVAS.entrySet().removeIf(en -> now - en.getValue().start > en.getValue().arm + 20);
        // && binds tighter than ||. A mark goes when it is local and over 1200 ticks old, washed
        // over 70 ticks ago, a server mark over 2600 ticks old, or recovering for over 22 ticks;
        // renderStains has faded each of these out by then.
        STAINS.values().removeIf(s -> s.local && now - s.born > 1200 || s.washAt >= 0 && now - s.washAt > 70
                || !s.local && now - s.born > 2600 || s.recoverAt >= 0 && now - s.recoverAt > 22);
    }

    static void catchDisc(class_1297 o, class_243 at) {
        // catchDisc draws the caught disc back into the owner's hands.
        catches++;
        class_243 palms = BloodAnchors.palms(o, 1);
        for (int i = 0, n = n(14, 8, 4); i < n; i++) {
            class_243 p = at.method_1019(rnd(0.2));
            // Drops aimed 30 percent of the way to the palms per tick, with strong FLOAT drag, so
            // they streak toward the hands over their 4-tick life.
            drop(p, palms.method_1020(p).method_1021(0.3), 0.012f, 4, 0.1f, FLOAT);
        }
        spray(palms, new class_243(0, 0.3, 0), n(8, 5, 2), 0.9, 0.08, 0.012f, 10);
        RINGS.add(new Ring(palms, null, now(), 4, 0.05f, 0.5f, 0xFFB0A0, 0.5f, true));
        // Plays the catch animation on the owner and a sound at the palms.
        Anim.play(o.method_5628(), "blood:kariharai_catch");
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null)
            mc.field_1687.method_8486(palms.field_1352, palms.field_1351, palms.field_1350, BloodSounds.DRAW,
                    class_3419.field_15248, 0.5f, 1.4f, false);
    }

    // ── anchor guesses ───────────────────────────────────────────────────────

    static class_243 palmsGuess(class_1297 e, float pt) {
        // The interpolated position, raised to 0.66 of height and 0.5 forward along the yaw.
        // Living entities use their yaw interpolated between field_6220 and field_6283; others use
        // method_36454.
        class_243 p = e.method_30950(pt);
        float yaw = e instanceof class_1309 le
                ? class_3532.method_17821(pt, le.field_6220, le.field_6283) : e.method_36454();
        return p.method_1031(0, e.method_17682() * 0.66, 0).method_1019(class_243.method_1030(0, yaw).method_1021(0.5));
    }

    static class_243 center(class_1297 e, float pt) {
        // 0.62 of height above the interpolated position; used for nova orbs and burst centres.
        return e.method_30950(pt).method_1031(0, e.method_17682() * 0.62, 0);
    }

    static class_243 handGuess(class_1297 e, float pt, int s) {
        class_243 feet = e.method_30950(pt);
        float yaw = e instanceof class_1309 le
                ? class_3532.method_17821(pt, le.field_6220, le.field_6283) : e.method_36454();
        // Right is the forward vector's horizontal perpendicular. Hands sit at 0.48 height, 0.25
        // forward and 0.38 times s to the side, so s = 1 and s = -1 give opposite hands.
        class_243 fwd = class_243.method_1030(0, yaw);
        class_243 right = new class_243(-fwd.field_1350, 0, fwd.field_1352);
        return feet.method_1031(0, e.method_17682() * 0.48, 0).method_1019(fwd.method_1021(0.25)).method_1019(right.method_1021(0.38 * s));
    }

    // ── rendering ────────────────────────────────────────────────────────────

    static void render(class_4587 ms, class_4184 cam, float pt) {
        // FRAME_HOOK runs first, before the world check.
        if (FRAME_HOOK != null) FRAME_HOOK.run();
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // Lighting is prepared once per frame, before any pass.
        BloodDraw.frameLight(pt);
        // C is the camera position; the passes below subtract it so vertices are camera-relative.
        class_243 C = cam.method_19326();
        double t = ClientState.time(pt);
        var M = ms.method_23760().method_23761();

        // A fixed pass order, with each pass opening and closing its own buffers.
        renderStains(mc, ms, cam, C, t);
        BloodRopes.render(mc, ms, cam, C, t, pt);
        renderEntities(mc, ms, cam, C, t, pt);
        BloodBody.render(mc, ms, cam, C, t, pt);
        renderOrbs(mc, ms, cam, C, t, pt);
        renderBeams(ms, cam, C, t);
        renderBursts(ms, cam, C, t);
        // Drops take the pose matrix directly and interpolate with pt.
        renderDrops(M, C, pt);
        renderPuffs(ms, cam, C, t);
        renderRings(ms, cam, C, t);
        BloodHit.render(ms, cam, C, t);
    }

    static void renderStains(class_310 mc, class_4587 ms, class_4184 cam, class_243 C, double t) {
        if (STAINS.isEmpty()) return;
        // At most 110, 56 or 24 marks per frame, by quality.
        int cap = n(110, 56, 24);
        // over budget, the nearest marks are the ones drawn
        List<CStain> seen = new ArrayList<>(STAINS.size());
        // Hidden marks, and marks with support at 0.01 or below, are never candidates.
        for (CStain s : STAINS.values()) if (!s.hidden && s.support > 0.01f) seen.add(s);
        // Sorting by squared distance happens only when over the cap, so the nearest marks come
        // first.
        if (seen.size() > cap)
            seen.sort((a, b) -> Double.compare(a.pos.method_1025(C), b.pos.method_1025(C)));
        // The camera yaw passed through method_15393, shifted by 180 and divided by 360: a value
        // of 90 gives 0.75 for the shader.
        float facingTint = (float) ((class_3532.method_15393(cam.method_19330()) + 180f) / 360.0);
        var buf = BloodDraw.begin(BloodDraw.Kind.STAIN, Draw.Blend.ALPHA, false);
        var M = ms.method_23760().method_23761();
        int drawn = 0;
        for (var s : seen) {
            if (drawn >= cap) break;
            // Far marks are skipped before drawn is counted, so they do not use up the cap.
            if (s.pos.method_1025(C) > 3136) continue; // drawn within 56 blocks
            drawn++;
            double age = t - s.born;
            // present fades the colour from fresh to old: between ages 260 and 760 for local
            // marks, and between 600 and 1800 for server marks.
            float present = (float) (s.local ? 1 - class_3532.method_15350((age - 260) / 500, 0, 1)
                    : 1 - class_3532.method_15350((age - 600) / 1200, 0, 1));
            // dying fades alpha to zero by age 1200 (local) or 2600 (server), the same ages at
            // which tick removes the marks.
            float dying = (float) (s.local ? 1 - class_3532.method_15350((age - 1000) / 200.0, 0, 1)
                    : 1 - class_3532.method_15350((age - 2200) / 400.0, 0, 1));
            // Washing runs from 0 to 1 over 60 ticks.
            float wash = s.washAt >= 0 ? (float) class_3532.method_15350((t - s.washAt) / 60.0, 0, 1) : 0;
            // Growth eases from 0.35 to 1 over the first 8 ticks with a cubic ease-out: at age 4,
            // 0.35 + 0.65 × 0.875 gives about 0.92.
            float growth = (float) (0.35 + 0.65 * (1 - Math.pow(1 - class_3532.method_15350(age / 8.0, 0, 1), 3)));
            // Size comes from the square root of amount: amount 4 gives 1.1 for a local mark
            // (clamped 0.22..1.6) and 2 for a server mark (clamped 0.7..2.8).
            float scale = (float) (s.local ? class_3532.method_15350(Math.sqrt(s.amount) * 0.55, 0.22, 1.6)
                    : class_3532.method_15350(Math.sqrt(s.amount) * 1.0, 0.7, 2.8)) * growth;
            if (s.kind == 1) scale *= 1.35f;
            // Recovering marks shrink to nothing over 20 ticks while their stream flows away.
            if (s.recoverAt >= 0) scale *= (float) (1.0 - class_3532.method_15350((t - s.recoverAt) / 20.0, 0, 1));
            // Washing spreads a mark by up to 40 percent while fading it.
            if (wash > 0) { scale *= 1f + wash * 0.4f; dying *= 1f - wash; }
            float a = dying * s.support;
            if (scale < 0.02f || a <= 0.01f) continue;
            // atlas cells: body 0..3, spatter 4..7
            int cell = (s.kind == 1 ? 4 : 0) + Math.floorMod(s.seed, 4);
            // The seed picks one of four variants, and floorMod keeps negative seeds in range. The
            // atlas has 4 columns by 2 rows, each cell 0.25 by 0.5: a spatter with seed 6 gives
            // cell 6, u0 0.5, v0 0.5.
            float u0 = (cell % 4) / 4f, v0 = (cell / 4) / 2f;
            // The fallback path lerps a flat colour by present; otherwise the shader gets present,
            // wash, the facing value and alpha.
            int col = BloodDraw.fallback() ? Draw.argb(a, BloodDraw.lerp(0x2A0A0A, 0x7A1020, present))
                    : BloodDraw.params(present, wash, facingTint, a);
            class_243 nrm = class_243.method_24954(s.face.method_10163());
            // Lifted off the face by 0.012 plus up to 0.0042 depending on id, so overlapping marks
            // sit at slightly different depths.
            class_243 mid = s.pos.method_1019(nrm.method_1021(0.012 + Math.floorMod(s.id, 7) * 0.0007)).method_1020(C);
            class_243 ra, up; // in-plane axes
            // Faces on the field_11052 axis use x and z as in-plane axes; the others use the
            // horizontal axis along the face plus vertical.
            if (s.face.method_10166() == class_2350.class_2351.field_11052) { ra = new class_243(1, 0, 0); up = new class_243(0, 0, 1); }
            else { ra = new class_243(nrm.field_1350, 0, -nrm.field_1352); up = new class_243(0, 1, 0); }
            // Spatters turn toward dir as projected into the face plane; other marks take an angle
            // from the seed's low 8 bits.
            double theta = s.kind == 1 && s.dir != null
                    ? Math.atan2(s.dir.method_1026(up), s.dir.method_1026(ra))
                    : (s.seed & 255) / 255.0 * Math.PI * 2;
            class_243 er = ra.method_1021(Math.cos(theta)).method_1019(up.method_1021(Math.sin(theta)));
            class_243 eu = up.method_1021(Math.cos(theta)).method_1020(ra.method_1021(Math.sin(theta)));
            // Half extents, so the quad spans scale in total along each axis.
            er = er.method_1021(scale * 0.5); eu = eu.method_1021(scale * 0.5);
            if (s.anchor != null) {
                // Anchored marks are laid by GroundFx.plane at the anchor's position with eu
                // flipped. Only a positive return bumps stainFrames.
                if (GroundFx.plane(buf, M, C, s.at(), er, eu.method_22882(), u0, v0, u0 + 0.25f, v0 + 0.5f, col,
                        GroundFx.MARK, 0, "blood.stain") > 0) stainFrames++;
                continue;
            }
            var p00 = mid.method_1020(er).method_1019(eu);
            var p10 = mid.method_1019(er).method_1019(eu);
            var p11 = mid.method_1019(er).method_1020(eu);
            var p01 = mid.method_1020(er).method_1020(eu);
            Draw.quad(buf, M, p00, p10, p11, p01, u0, v0, u0 + 0.25f, v0 + 0.5f, col);
            stainFrames++;
        }
        BloodDraw.end();

        // recovering marks flow back along the ground to their entity
        List<Object[]> streams = new ArrayList<>();
        for (var s : STAINS.values()) {
            // Needs a recovering, visible mark with a target id, and that target must resolve.
            if (s.recoverAt < 0 || s.recoverTo < 0 || s.hidden) continue;
            class_1297 tgt = mc.field_1687.method_8469(s.recoverTo);
            if (tgt != null) streams.add(new Object[]{s, tgt});
        }
        if (streams.isEmpty()) return;
        var liq = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
        for (var rec : streams) {
            CStain s = (CStain) rec[0]; class_1297 tgt = (class_1297) rec[1];
            // Progress from 0 to 1 over 20 ticks.
            double p = class_3532.method_15350((t - s.recoverAt) / 20.0, 0, 1);
            class_243 head = tgt.method_19538().method_1031(0, 0.05, 0);
            class_243 tail = s.at().method_1031(0, 0.03, 0);
            class_243 run = head.method_1020(tail);
            // The horizontal perpendicular of the run, for the sideways wobble.
            class_243 side = new class_243(-run.field_1350, 0, run.field_1352).method_1029();
            List<class_243> c = new ArrayList<>();
            // Three points per block of horizontal run, clamped to 10..36.
            int seg = class_3532.method_15340((int) (Math.hypot(run.field_1352, run.field_1350) * 3), 10, 36);
            // The visible piece is a window at most 0.6 long that slides along the run: p 0.25
            // shows 0..0.4, p 0.5 shows 0.2..0.8, and p 0.875 shows 0.8..1.
            double from = Math.max(0, p * 1.6 - 0.6), to = Math.min(1, p * 1.6);
            for (int i = 0; i <= seg; i++) {
                double u = from + (to - from) * i / seg;
                // A sideways wobble of 0.08 that travels with time.
                class_243 w = tail.method_1019(run.method_1021(u)).method_1019(side.method_1021(Math.sin(u * 9 + t * 0.6) * 0.08));
                // Each point is set 0.03 above crawlY's ground, and left as it is when no ground
                // is found.
                double gy = crawlY(w.field_1352, w.field_1351, w.field_1350);
                if (!Double.isNaN(gy)) {
                    w = new class_243(w.field_1352, gy + 0.03, w.field_1350);
                    GroundFx.mark("blood.flow", w.field_1352, gy, w.field_1350);
                }
                // A slight arch, 0.03 at the middle.
                c.add(w.method_1031(0, Math.sin(u * Math.PI) * 0.03, 0).method_1020(C));
            }
            BloodDraw.strip(liq, M, c, BloodDraw.ramp(c.size(), 0.07, 0.04),
                    BloodDraw.fill(c.size(), 1.0), 1.5f, true, 0, (float) (t * 0.05 % 1.0), 0);
        }
        BloodDraw.end();
    }

    static void renderEntities(class_310 mc, class_4587 ms, class_4184 cam, class_243 C, double t, float pt) {
        List<BloodDiscEntity> discs = new ArrayList<>();
        List<class_1297> meteors = new ArrayList<>(), blobs = new ArrayList<>();
        // One scan sorts the world's entities into the three drawn kinds.
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof BloodDiscEntity d) discs.add(d);
            else if (e instanceof BloodMeteoriteEntity) meteors.add(e);
            else if (e instanceof BloodBlobEntity) blobs.add(e);
        }
        var M = ms.method_23760().method_23761();

        // meteors: a spinning box, a glow and a wake line behind the motion
        if (!meteors.isEmpty()) {
            var meat = BloodDraw.begin(BloodDraw.Kind.WET, Draw.Blend.ALPHA, true);
            for (class_1297 e : meteors) {
                class_243 p = e.method_30950(pt).method_1031(0, e.method_17682() * 0.5, 0).method_1020(C);
                class_243 v = e.method_18798();
                class_243[] bx = BloodDraw.axes(v, 0.075, 0.06);
                // The spin angle grows 0.9 per tick of entity age, interpolated by pt.
                double spin = (e.field_6012 + pt) * 0.9;
                BloodDraw.box(meat, M, p, bx[0].method_1021(Math.cos(spin)).method_1019(bx[1].method_1021(Math.sin(spin))),
                        bx[1].method_1021(Math.cos(spin)).method_1020(bx[0].method_1021(Math.sin(spin))),
                        bx[2], 0xB0281A, 1f);
            }
            BloodDraw.end();
            var fire = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
            for (class_1297 e : meteors)
                Draw.billboard(fire, ms, cam, e.method_30950(pt).method_1031(0, e.method_17682() * 0.5, 0).method_1020(C),
                        .5f, .5f, 0, 0, 0, 1, 1, Draw.argb(0.45, 0xFF5A20));
            Draw.end();
            var ln = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            for (class_1297 e : meteors) {
                class_243 p = e.method_30950(pt).method_1031(0, e.method_17682() * 0.5, 0);
                // A wake from 1.6 ticks of motion behind the meteor up to its body, fading in
                // toward the body.
                BloodDraw.strip(ln, M, List.of(p.method_1020(e.method_18798().method_1021(1.6)).method_1020(C), p.method_1020(C)),
                        new double[]{0, .07}, new double[]{0, .7}, 2f, false, 0, 0, 0xFF2A1A);
            }
            Draw.end();
        }

        // blobs: a liquid drop with a trail; packed blobs are drawn as two boxes
        if (!blobs.isEmpty()) {
            var lq = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
            for (class_1297 e : blobs) {
                BloodBlobEntity bl = (BloodBlobEntity) e;
                class_243 p = e.method_30950(pt).method_1031(0, e.method_17682() * 0.5, 0);
                // The radius pulses at 0.2 ± 0.025.
                float rad = 0.2f + (float) Math.sin((e.field_6012 + pt) * 0.9) * 0.025f;
                // Unpacked blobs draw as a stretched liquid drop; packed ones get the boxes below
                // instead.
                if (!bl.pack()) BloodDraw.drop(lq, M, p.method_1020(C), e.method_18798().method_1021(0.4), rad, 1f, 0.05f, 1);
                ArrayDeque<class_243> bt = BLOB_TRAIL.get(e.method_5628());
                // The trail runs from the current interpolated point through the stored ones,
                // thinning and fading toward its tail.
                if (bt != null && bt.size() > 1) {
                    List<class_243> tr = new ArrayList<>(); tr.add(p.method_1020(C));
                    for (class_243 w : bt) tr.add(w.method_1020(C));
                    BloodDraw.strip(lq, M, tr, BloodDraw.ramp(tr.size(), 0.12, 0.01),
                            BloodDraw.ramp(tr.size(), 1.0, 0.2), 1.5f, true, 0f, 0, 0);
                }
            }
            BloodDraw.end();
            class_287 bodyBuf = null;
            for (class_1297 e : blobs) {
                if (!((BloodBlobEntity) e).pack()) continue;
                // The buffer is opened lazily, only when a packed blob exists.
                if (bodyBuf == null) bodyBuf = BloodDraw.begin(BloodDraw.Kind.WET, Draw.Blend.ALPHA, true);
                class_243 bp = e.method_30950(pt).method_1031(0, e.method_17682() * 0.5, 0).method_1020(C);
                double nod = Math.sin((e.field_6012 + pt) * 0.9) * 0.03;
                // A body box that breathes against its own height, plus a pale band 0.24 above it.
                BloodDraw.box(bodyBuf, M, bp, new class_243(0.16 + nod, 0, 0), new class_243(0, 0.2 - nod, 0),
                        new class_243(0, 0, 0.06), 0x5A0810, 1f);
                BloodDraw.box(bodyBuf, M, bp.method_1031(0, 0.24, 0), new class_243(0.08, 0, 0), new class_243(0, 0.03, 0),
                        new class_243(0, 0, 0.03), 0xE8E2DA, 1f);
            }
            if (bodyBuf != null) BloodDraw.end();
        }

        if (discs.isEmpty()) return;
        // discs: a flat plate tilted by side(), spinning with it
        var wet = BloodDraw.begin(BloodDraw.Kind.DISC, Draw.Blend.ALPHA, false);
        List<Object[]> plates = new ArrayList<>();
        for (BloodDiscEntity d : discs) {
            class_243 p = d.method_30950(pt).method_1031(0, 0.15, 0).method_1020(C);
            class_243 v = d.method_18798();
            class_243 hd = new class_243(v.field_1352, 0, v.field_1350);
            // A stalled disc faces +x.
            if (hd.method_1027() < 1e-5) hd = new class_243(1, 0, 0);
            class_243 fwd = hd.method_1029(), right = new class_243(-fwd.field_1350, 0, fwd.field_1352);
            // The plate tilts by 0.34 radians times side(), raising one edge.
            double tilt = 0.34 * d.side();
            class_243 plA = fwd.method_1021(0.64);
            class_243 plB = right.method_1021(Math.cos(tilt) * 0.64).method_1031(0, Math.sin(tilt) * 0.64, 0);
            // Spin phase in 0..1; adding 1 before the second modulo keeps it positive when side()
            // is negative.
            float phase = (float) (((d.field_6012 + pt) * 0.42 * d.side() % 1.0 + 1.0) % 1.0);
            // Opacity grows with speed: 0.35 + 0.8 × speed, capped at 1.
            float a = (float) class_3532.method_15350(0.35 + v.method_1033() * 0.8, 0.35, 1);
            Draw.plane(wet, M, p, plA, plB, 0, 0, 1, 1,
                    BloodDraw.fallback() ? Draw.argb(1, 0xFFFFFF) : BloodDraw.params(phase, a, 0.7f, 1));
            plates.add(new Object[]{d, p, plA, plB});
            discFrames++;
        }
        BloodDraw.end();
        // rim outline when seen edge-on, plus a wet trail
        var lq = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
        for (var rec : plates) {
            BloodDiscEntity d = (BloodDiscEntity) rec[0];
            class_243 p = (class_243) rec[1];
            class_243 plA = ((class_243) rec[2]).method_1029(), plB = ((class_243) rec[3]).method_1029();
            // The plate normal, from the two in-plane axes.
            class_243 nrm = plA.method_1036(plB);
            // p is camera-relative, so its direction is the view ray to the disc.
            double edge = 1 - Math.abs(nrm.method_1026(p.method_1029())); // 0 face-on .. 1 edge-on
            // The rim appears when the plate is more edge-on than 0.55 and reaches full alpha near
            // 0.88.
            if (edge > 0.55) {
                List<class_243> ring = new ArrayList<>();
                for (int i = 0; i <= 18; i++) {
                    double ang = i * Math.PI * 2 / 18;
                    ring.add(p.method_1019(plA.method_1021(Math.cos(ang) * 0.5)).method_1019(plB.method_1021(Math.sin(ang) * 0.5)));
                }
                BloodDraw.strip(lq, M, ring, BloodDraw.fill(ring.size(), 0.07),
                        BloodDraw.fill(ring.size(), class_3532.method_15350((edge - 0.55) * 3, 0, 1)),
                        1.5f, true, 0.15f, 0, 0);
            }
            ArrayDeque<class_243> tr = DISC_TRAIL.get(d.method_5628());
            // The wet trail needs more than two stored points; the glow line below needs at least
            // three.
            if (tr != null && tr.size() > 2) {
                List<class_243> t2 = new ArrayList<>(); t2.add(p);
                for (class_243 w : tr) t2.add(w.method_1020(C));
                BloodDraw.strip(lq, M, t2, BloodDraw.ramp(t2.size(), 0.09, 0.0),
                        BloodDraw.ramp(t2.size(), 0.95, 0.0), 1.2f, true, 0, 0, 0);
            }
        }
        BloodDraw.end();
        var add = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        // The glow dims in darker ambient light, down to 40 percent at zero.
        for (var rec : plates)
            Draw.billboard(add, ms, cam, (class_243) rec[1], 1.25f, 1.25f, 0, 0, 0, 1, 1,
                    Draw.argb(0.14 * (0.4 + 0.6 * BloodDraw.ambient), 0xFF2A1A));
        Draw.end();
        // glowing line along each disc trail
        var fx = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
        for (var rec : plates) {
            BloodDiscEntity d = (BloodDiscEntity) rec[0];
            ArrayDeque<class_243> tr = DISC_TRAIL.get(d.method_5628());
            if (tr == null || tr.size() < 3) continue;
            List<class_243> t2 = new ArrayList<>(); t2.add((class_243) rec[1]);
            for (class_243 w : tr) t2.add(w.method_1020(C));
            BloodDraw.strip(fx, M, t2, BloodDraw.ramp(t2.size(), 0.55, 0.05),
                    BloodDraw.ramp(t2.size(), 0.35, 0.0), 2f, false, 0, 0, 0xFF2A1A);
        }
        Draw.end();
    }

    /**
     * Filled by renderOrbs, cleared at its start each frame, and pushed to PostFx by beforePost.
     */
    static final List<float[]> LENS = new ArrayList<>(); // x, y, radius, distortion

    static void renderOrbs(class_310 mc, class_4587 ms, class_4184 cam,
                           class_243 C, double t, float pt) {
        // Cleared before the early return, so no lens from an earlier frame reaches beforePost.
        LENS.clear();
        if (CHARGES.isEmpty() && NOVAS.isEmpty()) return;
        // Orb records share one layout, {position, size, pulse, stable, choso}, for both charge
        // and nova orbs.
        List<Object[]> orbBuf = new ArrayList<>();
        var M = ms.method_23760().method_23761();
        class_287 plasma = null;
        // hand streams and nova streams share one liquid pass
        List<Object[]> streams = new ArrayList<>();

        // ── hyakuren orbs ────────────────────────────────────────────────────
        for (var en : CHARGES.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (e == null) continue;
            Charge c = en.getValue();
            // Closes a quarter of the gap per rendered frame.
            c.qShown += (c.q - c.qShown) * 0.25f;
            double age = t - c.start;
            // Under Blood.broken("vis") the orb is drawn as uncharged and the hand streams are
            // skipped.
            float q = Blood.broken("vis") ? 0 : c.qShown;
            boolean self = BloodAnchors.firstPersonSelf(e);
            class_243 hand = BloodAnchors.palms(e, pt);
            // size settles in over the first ticks, then shrinks as the charge rises
            double ct = class_3532.method_15350(age / 4.0, 0, 1);
            // The settle curve is 0 at age 0, about 1.03 at age 2 and back to 1 at 4 ticks, so the
            // orb pops in with a small overshoot.
            float settle = (float) (1 + 2.2 * Math.pow(ct - 1, 3) + 1.2 * Math.pow(ct - 1, 2));
            // The orb shrinks as it charges: 0.4 at q 0 and 0.15 at q 1, scaled to 55 percent in
            // first person.
            float size = (float) (0.4 - 0.25 * Math.pow(q, 0.8)) * settle * (self ? 0.55f : 1f);
            // The full-charge flash fades from 1 to 0 over five ticks.
            float flash = (float) (c.fullAt >= 0 ? Math.max(0, 1 - (t - c.fullAt) / 5.0) : 0);
            boolean choso = BODIES.containsKey(en.getKey()) && BODIES.get(en.getKey()).choso;
            orbBuf.add(new Object[]{hand, size, q, flash, choso});
            lastOrbQ = q; lastOrbSize = size / (self ? 0.55f : 1f); orbFrames++;
            // one sagging, swirling stream from each hand into the orb
            class_243 rH = BloodAnchors.rHand(e, pt), lH = BloodAnchors.lHand(e, pt);
            for (int h = 0; h < (Blood.broken("vis") ? 0 : 2); h++) {
                class_243 hp = h == 0 ? rH : lH;
                class_243 toH = hand.method_1020(hp);
                double hl = toH.method_1033();
                if (hl < 0.02) continue;
                class_243 tDir = toH.method_1021(1 / hl);
                // The horizontal offset from the body axis to the hand, used to sag the stream
                // outward.
                class_243 elbow = hp.method_1020(e.method_30950(pt).method_1031(0, hp.field_1351 - e.method_23318(), 0));
                class_243 side0 = new class_243(elbow.field_1352, 0, elbow.field_1350);
                side0 = side0.method_1027() < 1e-6 ? BloodDraw.perp(tDir) : side0.method_1029();
                class_243 up = new class_243(0, 1, 0);
                class_243 red = BloodDraw.perp(tDir);
                class_243 blu = tDir.method_1036(red);
                List<class_243> cw = new ArrayList<>();
                // 7 segments at minimal quality, 14 otherwise.
                int seg = q() == 0 ? 7 : 14;
                // Sag and swirl ease off as the charge rises.
                double sag0 = (self ? 0.08 : 0.24) * (1.0 - 0.45 * q);
                double swirl = (self ? 0.04 : 0.10) * (1.0 - 0.5 * q);
                for (int i = 0; i <= seg; i++) {
                    double s = (double) i / seg;
                    double w = Math.sin(s * Math.PI);        // sag peaks mid-run
                    // The phase shifts by π between hands and moves with time, so the twists turn.
                    double ph = s * Math.PI * 3.0 + t * 0.7 + h * Math.PI;
                    class_243 base = hp.method_1019(toH.method_1021(s)).method_1019(side0.method_1021(w * sag0 * (1 - s * 0.5)))
                            .method_1019(up.method_1021(w * sag0 * 0.45));
                    // The swirl radius grows with the square of progress, widest at the orb.
                    double r = swirl * s * s;
                    cw.add(base.method_1019(red.method_1021(Math.cos(ph) * r)).method_1019(blu.method_1021(Math.sin(ph) * r)).method_1020(C));
                }
                // The tube radius fades in over the first 3 ticks of age.
                double rr = (self ? 0.014 : 0.026) * (1.0 - 0.35 * q) * Math.min(1, age / 3.0);
                streams.add(new Object[]{cw, BloodDraw.ramp(cw.size(), rr, rr * 0.5),
                        BloodDraw.ramp(cw.size(), 1.0, 0.9), 0.15f * q});
                streamFrames++;
            }
            // screen-space lens at the orb, for other casters near the view
            if (q() > 0 && !self) {
                // Lenses are made only at balanced or full quality, for orbs seen from outside
                // within 12 blocks.
                float k = nearScreen(hand, 12);
                float[] sp = k > 0 ? Fx.project(hand) : null;
                // The radius shrinks and the pull strengthens with charge; the negative distortion
                // is scaled by closeness.
                if (sp != null)
                    LENS.add(new float[]{sp[0], sp[1], (float) (0.05 + 0.12 * k) * (1.2f - 0.5f * q),
                            -(0.06f + 0.26f * q) * k});
            }
            // The aim line waits six ticks (no wait for a leftover charge) and is drawn only when
            // OmenView.own accepts the caster.
            if (age < 6 - (c.leftover ? 6 : 0) || !OmenView.own(en.getKey())) continue;
            // aim line: dashes from the orb to where the caster's view hits
            if (plasma == null) plasma = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            class_243 eye = e.method_5836(pt), dir = e.method_5828(pt);
            double rng = 48;
            // A ray from the eye along the look, up to 48 blocks, ignoring e; a hit shortens the
            // range to the hit point.
            class_3965 hitRes = mc.field_1687.method_17742(new class_3959(eye, eye.method_1019(dir.method_1021(rng)),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, e));
            if (hitRes.method_17783() != class_239.class_240.field_1333)
                rng = hitRes.method_17784().method_1022(eye);
            // Measured from the orb, not the eye, to the hit.
            class_243 end = eye.method_1019(dir.method_1021(rng)).method_1020(hand);
            double endLen = end.method_1033();
            class_243 dn = end.method_1029();
            // Dash brightness grows with charge and flickers, offset by the caster id.
            float ra = (0.22f + 0.38f * q) * (0.7f + 0.3f
                    * (float) Math.sin(t * 2.7 + en.getKey()));
            // dashes 0.32 long, one block apart, drifting toward the target
            for (double d0 = 0.8 + t * 0.6 % 1.0; d0 < endLen; d0 += 1.0) {
                // Dashes start 0.8 + ((0.6 t) mod 1) out, since * and % bind left to right, so
                // they creep 0.6 blocks per tick and wrap every block; the last dash is cut at the
                // hit.
                class_243 a = hand.method_1019(dn.method_1021(d0)), b = hand.method_1019(dn.method_1021(Math.min(endLen, d0 + 0.32)));
                Draw.ribbon(plasma, M, List.of(a.method_1020(C), b.method_1020(C)),
                        0.022f + 0.014f * q, 0, false, Draw.argb(ra, 0xFF7A68));
            }
            dottedFrames++;
        }
        if (plasma != null) Draw.end();

        // ── supernova orbs ───────────────────────────────────────────────────
        List<Object[]> tailsBuf = new ArrayList<>();
        for (var en : NOVAS.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (e == null) continue;
            double age = t - en.getValue().start;
            // Nova orbs fade in between ages 8 and 18.
            float fade = (float) class_3532.method_15350((age - 8) / 10.0, 0, 1);
            double u = class_3532.method_15350(age / 5.0, 0, 1);
            // The orbit radius factor rises from 0 at age 0 to 1 at age 5.
            float grow = (float) (1 + 2.0 * Math.pow(u - 1, 3) + 1.0 * Math.pow(u - 1, 2));
            class_243 c = center(e, pt), chest = BloodAnchors.chest(e, pt);
            for (int i = 0; i < 5; i++) {
                class_243 p = Supernova.orb(c, i, 5, age, 1.6 * grow);
                // one orb at a time lights up
                float glint = (float) Math.pow(Math.max(0, Math.sin(age * 0.6 + i)), 4) * fade;
                orbBuf.add(new Object[]{p, 0.4f + 0.08f * glint, 0.45f + 0.50f * fade, glint, false});
                // tail along the orb's recent orbit
                List<class_243> tail = new ArrayList<>();
                for (int j = 0; j <= 5; j++)
                    tail.add(Supernova.orb(c, i, 5, age - j * 0.9, 1.6 * Math.max(0.2, grow)).method_1020(C));
                tailsBuf.add(new Object[]{tail, 0.17 + 0.05 * glint});
                // a stream from the chest to the orb while it forms
                if (age < 6) {
                    List<class_243> s2 = new ArrayList<>();
                    for (int j = 0; j <= 6; j++)
                        s2.add(chest.method_35590(p, j / 6.0).method_1031(0, Math.sin(j / 6.0 * Math.PI) * 0.12, 0).method_1020(C));
                    // The chest streams fade out over the first six ticks.
                    streams.add(new Object[]{s2, BloodDraw.ramp(s2.size(), 0.06, 0.035),
                            BloodDraw.fill(s2.size(), 1 - age / 6.0), 0.10f});
                }
            }
            novaOrbFrames++;
        }
        // Charge streams and nova streams share one liquid pass.
        if (!streams.isEmpty()) {
            var tube = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
            for (var rec : streams) BloodDraw.strip(tube, M, (List) rec[0], (double[]) rec[1],
                    (double[]) rec[2], 1.5f, true, (float) rec[3], (float) (t * 0.07 % 1.0), 0);
            BloodDraw.end();
        }
        if (!tailsBuf.isEmpty()) {
            var tails = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            for (var rec : tailsBuf) {
                List<class_243> tail = (List<class_243>) rec[0];
                BloodDraw.strip(tails, M, tail, BloodDraw.ramp(tail.size(), (double) rec[1], 0.02),
                        BloodDraw.ramp(tail.size(), 0.55, 0.0), 2f, false, 0, 0, 0xFF2A1A);
            }
            Draw.end();
        }
        // orb core
        var orbs = BloodDraw.begin(BloodDraw.Kind.ORB, Draw.Blend.ALPHA, false);
        for (Object[] rec : orbBuf) {
            class_243 p = ((class_243) rec[0]).method_1020(C);
            float s = (float) rec[1];
            float pulse = (float) rec[2];
            float stable = (float) rec[3];
            boolean choso = (boolean) rec[4];
            Draw.billboard(orbs, ms, cam, p, s, s, 0, 0, 0, 1, 1,
                    BloodDraw.fallback() ? Draw.argb(1, 0xFFFFFF)
                            : BloodDraw.params(pulse, stable, choso ? 0.6f : 0, 1));
        }
        BloodDraw.end();
        // corona: a wide halo and a bright centre
        var corona = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        for (Object[] rec : orbBuf) {
            class_243 p = ((class_243) rec[0]).method_1020(C);
            float s = (float) rec[1], pulse = (float) rec[2], stable = (float) rec[3];
            // Halo alpha rises with pulse and stable; a full-charge flash adds up to 0.4.
            double a = 0.1 + 0.26 * pulse + 0.4 * stable;
            Draw.billboard(corona, ms, cam, p, s * (2.4f + 1.6f * pulse), s * (2.4f + 1.6f * pulse), 0, 0, 0, 1, 1,
                    Draw.argb(a, 0xE0141E));
            Draw.billboard(corona, ms, cam, p, s * 0.8f, s * 0.8f, 0, 0, 0, 1, 1,
                    Draw.argb(0.08 + 0.55 * pulse * pulse + stable, 0xFFE6D8));
        }
        Draw.end();
        // glow on the ground under each orb
        if (q() > 0) {
            var pool = Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true);
            for (Object[] rec : orbBuf) {
                class_243 p = (class_243) rec[0];
                float q = (float) rec[2];
                // Ground glow is drawn only at balanced or full quality, under orbs near the
                // ground.
                double gy = GroundFx.y(GroundFx.NEAR, p.field_1352, p.field_1351, p.field_1350);
                if (Double.isNaN(gy)) continue;
                // 1 within a block of the ground, 0 at 3.5 above: 2.25 above gives 0.5.
                float lift = (float) class_3532.method_15350((3.5 - (p.field_1351 - gy)) / 2.5, 0, 1);
                if (lift <= .01f) continue;
                GroundFx.flat(pool, ms, new class_243(p.field_1352, gy, p.field_1350), C, 1.3f + 1.4f * q, 0,
                        Draw.argb((0.08 + 0.16 * q) * (1.3f - BloodDraw.ambient * 0.5f) * lift, 0xA0101A),
                        GroundFx.NEAR, "blood.orbglow");
            }
            Draw.end();
        }

        // tell the HUD when the local player's charge just became full
        for (var en : CHARGES.entrySet()) {
            Charge c = en.getValue();
            // For 1.5 ticks after reaching full, the local player's own charge passes its full
            // time to BloodHud.
            if (c.fullAt >= 0 && t - c.fullAt < 1.5) {
                class_1297 e = mc.field_1687.method_8469(en.getKey());
                if (e != null && e == mc.field_1724)
                    BloodHud.fullFlashAt = c.fullAt;
            }
        }
    }

    static void renderBeams(class_4587 ms, class_4184 cam, class_243 C, double t) {
        if (BEAMS.isEmpty()) return;
        var M = ms.method_23760().method_23761();
        var ln = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
        for (Beam b : BEAMS) {
            double age = t - b.born;
            class_243 d = b.to.method_1020(b.from);
            double full = d.method_1033();
            // Zero-length bolts draw nothing in this pass.
            if (full < 0.001) continue;
            d = d.method_1021(1 / full);
            if (age < 7) {
                // three stacked strips; after 1.6 ticks the start of the lane
                // retreats toward the target while it cools
                double cook = age < 1.6 ? 0 : class_3532.method_15350((age - 1.6) / 5.4, 0, 1);
                // front eases cook: at age 4.3, cook is 0.5 and the lane's start sits 75 percent
                // of the way along.
                double front = 1 - Math.pow(1 - cook, 2);
                class_243 tip = b.from.method_1019(d.method_1021(full * front));
                List<class_243> lane = new ArrayList<>();
                // Seven points from the retreating start to the target.
                int k = 6;
                for (int i = 0; i <= k; i++) lane.add(tip.method_35590(b.to, (double) i / k).method_1020(C));
                // The outer, core and filament strips narrow and dim as cook rises. The core turns
                // darker once cook passes 0.3, and the filament is gone at cook 0.625.
                double[] wCut = BloodDraw.fill(lane.size(), (0.42 + 0.2 * b.power) * (1 - 0.6 * cook));
                double[] aCut = BloodDraw.fill(lane.size(), 0.22 * (1 - cook));
                BloodDraw.strip(ln, M, lane, wCut, aCut, 6f, false, 0, 0, 0xC8141E);
                double[] wCore = BloodDraw.fill(lane.size(), 0.085 * (1 - 0.5 * cook));
                double[] aCore = BloodDraw.fill(lane.size(), 0.95 * (1 - cook));
                BloodDraw.strip(ln, M, lane, wCore, aCore, 4f, false, 0, 0, cook < 0.3 ? 0xFF2A1A : 0xD0101A);
                double[] wFil = BloodDraw.fill(lane.size(), 0.028 * (1 - 0.6 * cook));
                double[] aFil = BloodDraw.fill(lane.size(), 1.0 * Math.max(0, 1 - cook * 1.6));
                BloodDraw.strip(ln, M, lane, wFil, aFil, 2f, false, 0, 0, 0xFFF4EE);
                beamsDrawn++;
            }
            // ricochet: a short streak crossing to its own target
            if (b.ricTo != null) {
                double rl = b.ricFrom.method_1022(b.ricTo);
                // The ricochet head moves 2.5 blocks per tick, and the tail trails 3 behind it.
                double p = age * 2.5;
                // Drawn until p passes the length by 6, fading over that stretch.
                if (p < rl + 6) {
                    class_243 rd = b.ricTo.method_1020(b.ricFrom).method_1029();
                    class_243 head = b.ricFrom.method_1019(rd.method_1021(Math.min(rl, p)));
                    class_243 tail = b.ricFrom.method_1019(rd.method_1021(Math.max(0, Math.min(rl, p) - 3)));
                    float rfd = (float) class_3532.method_15350(1 - (p - rl) / 6.0, 0, 1);
                    List<class_243> r = List.of(tail.method_1020(C), head.method_1020(C));
                    BloodDraw.strip(ln, M, r, new double[]{0.02, 0.09}, new double[]{0, 0.9 * rfd},
                            3.5f, false, 0, 0, 0xFF2A1A);
                    BloodDraw.strip(ln, M, r, new double[]{0.01, 0.03}, new double[]{0, rfd},
                            1.8f, false, 0, 0, 0xFFF4EE);
                }
            }
        }
        Draw.end();
        // glow at the origin and at the impact
        var glow = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        for (Beam b : BEAMS) {
            double age = t - b.born;
            // The origin and impact glows last three ticks.
            if (age >= 3) continue;
            float f = (float) (1 - age / 3.0);
            // The origin glow shrinks and dims near the camera, with a 0.2 floor.
            float cd = (float) class_3532.method_15350((b.from.method_1022(C) - 0.8) / 3.0, 0.2, 1);
            Draw.billboard(glow, ms, cam, b.from.method_1020(C), (0.5f + 0.9f * f) * cd, (0.5f + 0.9f * f) * cd, 0, 0, 0, 1, 1,
                    Draw.argb(0.85 * f * cd, age < 1 ? 0xFFF0E8 : 0xFF5040));
            Draw.billboard(glow, ms, cam, b.to.method_1020(C), 0.7f * f + 0.2f, 0.7f * f + 0.2f, 0, 0, 0, 1, 1,
                    Draw.argb(0.7 * f, 0xFF6A5A));
        }
        Draw.end();
        // a sagging, dripping trail left along the lane
        var drip = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
        for (Beam b : BEAMS) {
            double age = t - b.born;
            // The drip trail shows between ages 1 and 11.
            if (age < 1 || age > 11) continue;
            float cook = (float) class_3532.method_15350((age - 1) / 10.0, 0, 1);
            List<class_243> curve = new ArrayList<>();
            int k = 12;
            for (int i = 0; i <= k; i++) {
                double u = (double) i / k;
                // Sag of 0.012 × age² at mid-lane: 1.2 blocks by age 10.
                class_243 p = b.from.method_35590(b.to, u).method_1031(0, -0.012 * age * age * Math.sin(u * Math.PI), 0);
                curve.add(p.method_1020(C));
            }
            double[] wDrip = BloodDraw.fill(curve.size(), 0.016);
            double[] adv = new double[curve.size()];
            for (int i = 0; i < adv.length; i++)
                adv[i] = (1 - cook) * (0.4 + 0.6 * Math.abs(Math.sin(i * 1.7 + b.born)));
            BloodDraw.strip(drip, M, curve, wDrip, adv, 1f, true, 0.1f * (1 - cook), 0, 0);
        }
        BloodDraw.end();
    }

    static void renderBursts(class_4587 ms, class_4184 cam, class_243 C, double t) {
        if (BURSTS.isEmpty()) return;
        var M = ms.method_23760().method_23761();
        var add = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        for (Burst b : BURSTS) {
            double age = t - b.born();
            // The orb and centre glows last 2.5 ticks, white during the first tick.
            if (age > 2.5) continue;
            float f = (float) (1 - age / 2.5);
            for (class_243 o : b.orbs())
                Draw.billboard(add, ms, cam, o.method_1020(C), .5f + .9f * f, .5f + .9f * f,
                        0, 0, 0, 1, 1, Draw.argb(0.95 * f, age < 1 ? 0xFFFFFF : 0xFF4A3A));
            Draw.billboard(add, ms, cam, b.center().method_1020(C), 2.6f * f + 0.5f, 2.6f * f + 0.5f,
                    0, 0, 0, 1, 1, Draw.argb(0.3 * f, 0xFF3A2A));
        }
        Draw.end();
        var cut = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
        // Spikes per orb: 10, 7 or 4 by quality.
        int cuts = n(10, 7, 4);
        for (Burst b : BURSTS) {
            double age = t - b.born();
            // seeded spikes unfold out of each orb for the first five ticks
            if (age < 5) {
                // A fresh generator from the burst seed on every frame yields the same bends and
                // lengths, so spikes grow in place instead of flickering.
                class_5819 rng = class_5819.method_43049(b.seed());
                // Unfolds over 1.4 ticks with a cubic ease-out, then fades out by age 5.
                double unfold = 1 - Math.pow(1 - class_3532.method_15350(age / 1.4, 0, 1), 3);
                float life = (float) (age < 1.4 ? 1 : 1 - (age - 1.4) / 3.6);
                for (class_243 slot : b.orbs()) {
                    class_243 out = slot.method_1020(b.center());
                    class_243 dir = out.method_1027() < 1e-6 ? new class_243(1, 0, 0) : out.method_1029();
                    // Each spike takes the next values in the seeded sequence, so changing cuts
                    // shifts every later spike.
                    for (int k = 0; k < cuts; k++) {
                        class_243 bend = dir.method_1031(rng.method_43059() * .75, rng.method_43059() * .55,
                                rng.method_43059() * .75).method_1029();
                        double len = (1.2 + rng.method_43058() * 1.8) * unfold;
                        List<class_243> tendril = List.of(slot.method_1020(C), slot.method_1019(bend.method_1021(len)).method_1020(C));
                        BloodDraw.strip(cut, M, tendril, new double[]{0.15, 0}, new double[]{0.9 * life, 0},
                                4f, false, 0, 0, 0xFF1A10);
                        BloodDraw.strip(cut, M, tendril, new double[]{0.045, 0}, new double[]{life, 0},
                                2f, false, 0, 0, 0xFFB8A8);
                    }
                }
                spikeFrames++;
            }
            for (class_243[] seg : b.segs()) {
                double L = seg[0].method_1022(seg[1]);
                // The head's position along the segment, capped at its length.
                double head = Math.min(L, age * 5.0); // front travels 5 blocks per tick
                // The visible tail is 0.8, 1.6 or 2.6 blocks long by quality.
                double win = q() == 0 ? 0.8 : q() == 1 ? 1.6 : 2.6;
                // Skipped once the window's tail has passed the end.
                if (head - win > L) continue;
                class_243 d = seg[1].method_1020(seg[0]).method_1029();
                class_243 h = seg[0].method_1019(d.method_1021(head)), tl = seg[0].method_1019(d.method_1021(Math.max(0, head - win)));
                // Brightness holds until the front reaches the end, then fades over 3 more blocks
                // of travel.
                float lit = (float) class_3532.method_15350(1 - ((age * 5.0) - L) / 3.0, 0, 1);
                List<class_243> cs = List.of(tl.method_1020(C), h.method_1020(C));
                BloodDraw.strip(cut, M, cs, new double[]{0.01, 0.08}, new double[]{0, 0.85 * lit}, 3f, false, 0, 0, 0xFF2A1A);
                BloodDraw.strip(cut, M, cs, new double[]{0.005, 0.03}, new double[]{0, lit}, 1.5f, false, 0, 0, 0xFFF4EE);
            }
            burstFrames++;
        }
        Draw.end();
        // one drop rides each segment's front
        var trails = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
        for (Burst b : BURSTS) {
            double age = t - b.born();
            for (class_243[] seg : b.segs()) {
                double L = seg[0].method_1022(seg[1]);
                double head = age * 5.0;
                // The riding drop disappears once the front passes the end.
                if (head > L) continue;
                class_243 d = seg[1].method_1020(seg[0]).method_1029();
                class_243 h = seg[0].method_1019(d.method_1021(head));
                BloodDraw.drop(trails, M, h.method_1020(C), d.method_1021(5), 0.045f, .35f, .85f, 1);
            }
        }
        BloodDraw.end();
    }

    static void renderDrops(Matrix4f M, class_243 C, float pt) {
        if (nd == 0) return;
        var lq = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
        for (int i = 0; i < nd; i++) {
            // Interpolated with velocity times pt and made camera-relative.
            class_243 p = new class_243(DX[i] + VX[i] * pt - C.field_1352, DY[i] + VY[i] * pt - C.field_1351, DZ[i] + VZ[i] * pt - C.field_1350);
            double d2 = p.method_1027();
            // Skips drops beyond 64 blocks or within 0.3 of the camera.
            if (d2 > 64 * 64 || d2 < 0.09) continue;
            // Size falls to 40 percent as life runs out: DL equal to DM gives age 0.4, so the drop
            // is drawn at 0.64 of DS.
            float age = (float) Math.min(1.0, (DM[i] - DL[i] + 2f) / 5.0); // shrink at the end of life
            float s = DS[i] * (0.4f + 0.6f * age);
            boolean spark = (DF[i] & SPARK) != 0;
            // SPARK heat runs from 1 down to 0 across the drop's life; other drops keep DH.
            float h = spark ? Math.max(0, 1 - DL[i] / Math.max(1, DM[i])) : DH[i];
            class_243 vv = new class_243(VX[i], VY[i], VZ[i]);
            // Sparks stretch more (3 against 1.6), and DILUTE drops draw at 0.55.
            BloodDraw.drop(lq, M, p, vv, s, spark ? 3f : 1.6f, h, (DF[i] & DILUTE) != 0 ? 0.55f : 1f);
        }
        BloodDraw.end();
    }

    // ── puffs ────────────────────────────────────────────────────────────────
    static void renderPuffs(class_4587 ms, class_4184 cam, class_243 C, double t) {
        if (PUFFS.isEmpty()) return;
        // Farthest first, so alpha-blended mist composites back to front.
        PUFFS.sort((a, b) -> Double.compare(b.pos.method_1025(C), a.pos.method_1025(C)));
        var normal = Draw.glow(BloodDraw.MIST, Draw.Blend.ALPHA, true);
        for (Puff p : PUFFS) {
            if (p.add) continue;
            double u = class_3532.method_15350((t - p.born) / p.life, 0, 1);
            // Ease-out growth from sizeFrom to sizeTo.
            float s = (float) (p.sizeFrom + (p.sizeTo - p.sizeFrom) * (1 - Math.pow(1 - u, 2)));
            // Fades in over the first 15 percent of life, then out linearly.
            float a = (float) (p.alphaFrom * (1 - u) * (u < 0.15 ? u / 0.15 : 1));
            // The colour darkens with ambient light, down to 45 percent.
            int shade = BloodDraw.shadeRgb(p.rgb, 0.45f + 0.55f * BloodDraw.ambient);
            Draw.billboard(normal, ms, cam, p.pos.method_1020(C), s, s, p.rot + (float) u * 0.6f, 0, 0, 1, 1, Draw.argb(a, shade));
            puffsDrawn++;
        }
        Draw.end();
        var add = Draw.glow(BloodDraw.MIST, Draw.Blend.ADD, true);
        for (Puff p : PUFFS) {
            if (!p.add) continue;
            double u = class_3532.method_15350((t - p.born) / p.life, 0, 1);
            // Additive puffs grow and fade linearly, with no spin.
            float s = (float) (p.sizeFrom + (p.sizeTo - p.sizeFrom) * u);
            Draw.billboard(add, ms, cam, p.pos.method_1020(C), s, s, p.rot, 0, 0, 1, 1, Draw.argb(p.alphaFrom * (1 - u), p.rgb));
        }
        Draw.end();
    }

    // ── rings and glints ─────────────────────────────────────────────────────

    static void renderRings(class_4587 ms, class_4184 cam, class_243 C, double t) {
        if (!RINGS.isEmpty()) {
            var shock = Draw.glow(BloodDraw.SHOCK, Draw.Blend.ADD, true);
            for (Ring r : RINGS) {
                // f is the fraction of life; rings born in the future (f < 0) wait.
                double f = (t - r.born()) / r.life();
                if (f < 0 || f > 1) continue;
                // The radius eases out cubically from r0 to r1.
                float rr = (float) (r.r0() + (r.r1() - r.r0()) * (1 - Math.pow(1 - f, 3)));
                // Alpha is (1 - f)(1 - 0.3 f): halfway through life gives 0.425 of alpha.
                int col = Draw.argb(r.alpha() * (1 - f) * (1 - f * 0.3), r.rgb());
                // A null normal is camera-facing, the GROUND_N instance is laid flat on the
                // ground, and any other normal is oriented.
                if (r.normal() == null) Draw.billboard(shock, ms, cam, r.pos().method_1020(C), rr * 2, rr * 2, 0, 0, 0, 1, 1, col);
                else if (r.normal() == GROUND_N) // planted on the ground
                    GroundFx.flat(shock, ms, r.pos(), C, rr * 2, 0, col, "blood.ring");
                else Draw.oriented(shock, ms, r.pos().method_1020(C), r.normal(), rr * 2, col);
                ringsDrawn++;
            }
            Draw.end();
        }
        if (!GLINTS.isEmpty()) {
            var add = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            for (Glint g : GLINTS) {
                double f = (t - g.born()) / g.life();
                if (f < 0 || f > 1) continue;
                float a = (float) (1 - f);
                class_243 pp = g.pos().method_1020(C);
                // The glint grows from 0.7 to 1.3 of its size while its arms thin along with
                // alpha.
                float s = g.size() * (0.7f + 0.6f * (float) f);
                float cross = g.size() * 0.06f * a;
                // four thin cards at 45° steps, alternating long and short
                for (int i = 0; i < 4; i++) {
                    // Even cards are long and odd cards 60 percent, rotated 0.785 radians apart
                    // starting from 0.3.
                    float len = (i & 1) == 0 ? s : s * 0.6f;
                    Draw.billboard(add, ms, cam, pp, len, cross, 0.3f + i * 0.785f, 0, 0, 1, 1,
                            Draw.argb(0.95 * a, g.rgb()));
                }
            }
            Draw.end();
        }
    }

    /** Called before post-processing: pushes the orb lenses and the streak. */
    static void beforePost(float pt) {
        // Pushes the lenses that renderOrbs recorded this frame.
        for (var l : LENS) {
            PostFx.lens(l[0], l[1], l[2], l[3], 1);
            lensFrames++;
        }
        double t = ClientState.time(pt);
        // Streak strength fades over the last three ticks before streakUntil and is weaker in cine
        // mode; it is centred on screen when the target does not project.
        if (streakAt != null && t < streakUntil) {
            float f = (float) class_3532.method_15350((streakUntil - t) / 3.0, 0, 1);
            float[] sp = Fx.project(streakAt);
            PostFx.streak[0] = sp != null ? sp[0] : 0.5f;
            PostFx.streak[1] = sp != null ? sp[1] : 0.5f;
            PostFx.streak[2] = (ClientState.cine ? 0.30f : 0.45f) * f * PostFx.motion(0.3f);
            PostFx.streak[3] = 2f;
        }
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    static void worldChanged(class_310 mc) {
        STAINS.values().removeIf(s -> s.world != mc.field_1687); // marks belong to the world they were made in
        // Drops and rings are wiped.
        nd = 0;
        RINGS.clear();
        // Bind ground points belong to the old world.
        for (Bound bd : BOUND.values()) bd.ground = null;
        UNBOUND.clear();
    }

    static void clear() {
        // Setting popAt ends each compress sound loop, whose condition needs popAt below 0, before
        // the map is cleared.
        for (var c : CHARGES.values()) c.popAt = 1;
        CHARGES.clear();
        BEAMS.clear();
        RINGS.clear();
        GLINTS.clear();
        PUFFS.clear();
        NOVAS.clear();
        BURSTS.clear();
        NETS.clear();
        BOUND.clear();
        UNBOUND.clear();
        BODIES.clear();
        POISON.clear();
        STAINS.clear();
        DISC_TRAIL.clear();
        DISC_OWNER.clear();
        DISC_LAST.clear();
        BLOB_TRAIL.clear();
        LENS.clear();
        BloodHit.clear();
        BloodAnchors.clear();
        nd = 0;
        streakAt = null;
    }

    /** Death burst for an entity hit by blood within the last 60 ticks; true if it played. */
    static boolean deathByBlood(class_1297 e) {
        Double t0 = LAST_HIT.get(e.method_5628());
        // The window matches the 60-tick expiry of LAST_HIT in tick.
        if (t0 == null || now() - t0 > 60) return false;
        class_243 c = e.method_19538().method_1031(0, e.method_17682() * 0.4, 0);
        // An upward burst of SPLAT drops, a few puffs, and one floor mark searched from half a
        // block up with reach 2.
        for (int i = 0, n = n(30, 18, 8); i < n; i++)
            drop(c.method_1019(rnd(e.method_17681() * 0.3)), new class_243(R.method_43059() * .09, .08 + f() * .12, R.method_43059() * .09),
                    0.016f + 0.012f * f(), 24, 0, SPLAT);
        for (int i = 0, n = n(4, 3, 2); i < n; i++)
            puff(c.method_1019(rnd(0.2)), new class_243(R.method_43059() * .02, .015, R.method_43059() * .02), 16, 0.3f, 1.2f, 0x5A0A10, 0.4f, false);
        if (class_310.method_1551().field_1687 != null)
            addLocalStain(e.method_19538().method_1031(0, 0.5, 0), 2, 3.5f);
        return true;
    }

    /** True while an entity was hit by blood within the last 40 ticks. */
    static boolean noHurtTint(class_1297 e) {
        Double t0 = LAST_HIT.get(e.method_5628());
        // Uses the same LAST_HIT stamp with a shorter 40-tick window.
        return t0 != null && now() - t0 < 40;
    }

    /** Shards and a glass sound for broken blocks, at most 64 of them. */
    static void glass(long[] positions, int[] ents) {
        class_310 mc = class_310.method_1551();
        // At most 64 positions are handled, and any extras are ignored.
        for (int i = 0; i < Math.min(positions.length, 64); i++) {
            // Each long is unpacked with method_10092 and turned into a point with method_24953.
            class_243 p = class_243.method_24953(class_2338.method_10092(positions[i]));
            for (int k = 0, n = n(5, 3, 2); k < n; k++)
                drop(p.method_1019(rnd(0.25)), new class_243(R.method_43059() * .12, .08 + f() * .1, R.method_43059() * .12),
                        0.020f, 20, 0.6f, SPARK);
            // A sound on every fourth block (0, 4, 8 ...), with pitch 1.1 plus up to 0.2.
            if (i % 4 == 0 && mc.field_1687 != null)
                mc.field_1687.method_8486(p.field_1352, p.field_1351, p.field_1350,
                        class_7923.field_41172.method_10223(Quatero.id("projection_glass")),
                        class_3419.field_15245, 0.7f, 1.1f + R.method_43057() * 0.2f, false);
        }
    }
}
