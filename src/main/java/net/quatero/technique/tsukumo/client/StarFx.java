/*
 * Decodes Star Rage effect packets on the client and draws what they describe. onFx reads each
 * packet by type and either records per-entity state in the static maps (CHARGE, RCT, WARD, BIND
 * and the rest) or appends one-shot effect objects to LIVE. tick prunes that state once its entity
 * leaves the world or its timer runs out, and trims LIVE to the newest 1200 entries. Each frame,
 * render draws in a fixed order: the map-driven held meshes through renderHeld, then black-hole
 * and pull pieces, then flung block models, then every LIVE effect (keeping only those whose
 * render returns true), and finally queued volumes. All of this state is static and shared by
 * these entry points, and clear resets every map, set and list together. Block debris from
 * blockDust feeds both FLUNG and LIVE, with counts that scale with q().
 */
package net.quatero.technique.tsukumo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Sfx;
import net.quatero.client.render.OmenView;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.tsukumo.GarudaEntity;
import net.quatero.technique.tsukumo.StarBreak;
import net.quatero.technique.tsukumo.StarNet;
import net.quatero.technique.tsukumo.StarRageConfig;
import net.quatero.technique.tsukumo.StarSounds;
import net.quatero.technique.tsukumo.TsukumoModule;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_776;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client effect dispatcher for the Tsukumo Star Rage effects.
 */
@Environment(EnvType.CLIENT)
public final class StarFx {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private StarFx() {}

    /**
     * Shared random source for the jitter, spin and spread values of every effect in this class.
     */
    static final  class_5819                       RNG       = class_5819.method_43047();
    /**
     * One-shot effects. render swaps in a new list each frame that holds only the effects whose
     * render returned true, and tick keeps at most the newest 1200.
     */
    static final  List<E>                          LIVE      = new ArrayList<>();
    /**
     * MASS_START writes a fresh array {tier, t, 1, t}, so the aura starts at tier 1. MASS_LEVEL
     * overwrites the last two slots in place, which keeps the array identity that the charge
     * sound's condition checks.
     */
    static final  Map<Integer, double[]>           CHARGE    = new HashMap<>(); // id -> [tier, since, auraTier, auraSince]
    /**
     * Maps a caster id to its RCT start time. tick drops the entry after 72 ticks, just past the
     * 70 at which rctGlow has faded to nothing.
     */
    static final  Map<Integer, Double>             RCT       = new HashMap<>();
    /**
     * Start time of the LAST state. tick expires it after 70 ticks, and a black-hole collapse
     * drops it for the victim.
     */
    static final  Map<Integer, Double>             LAST      = new HashMap<>();
    /**
     * Start time of WILL. renderHeld draws a tier-5 shell at the body centre for each entry until
     * tick expires it after 30 ticks.
     */
    static final  Map<Integer, Double>             WILL      = new HashMap<>();
    /**
     * Reveal start time. Unlike most maps here, tick expires it after 34 ticks without checking
     * that the entity still exists.
     */
    static final  Map<Integer, Double>             REVEALING = new HashMap<>();
    /**
     * Slots are the start time, the float sent with the packet (which wardDome uses as alpha) and
     * a raised flag. WARD_UP backdates the start by 6 ticks so the dome is at full height on its
     * first frame.
     */
    static final  Map<Integer, double[]>           WARD      = new HashMap<>();
    /**
     * whipDir plays the scripted swing while fewer than 24 ticks of segment time have passed since
     * slot 1. tick drops the entry 60 ticks after that start.
     */
    static final  Map<Integer, double[]>           WHIP      = new HashMap<>(); // step, since, yaw0
    /**
     * BIND_PIN sets both pull and depth to 1, while BIND_WEIGHT sets pull only. bindWeight reads
     * just the pull slot.
     */
    static final  Map<Integer, double[]>           BIND      = new HashMap<>(); // since, pull, depth
    /**
     * An entry is removed once its stored expiry is earlier than now. A reveal sets it 1200 ticks
     * ahead.
     */
    static final  Map<Integer, Double>             HEARD     = new HashMap<>(); // victims etched by a reveal -> expiry
    /**
     * Slot 2 is the life in ticks. tick removes the entry once more than that has passed since
     * slot 0, and a wall hit removes it at once.
     */
    static final  Map<Integer, double[]>           LAUNCH    = new HashMap<>(); // since, kind, life
    /**
     * Victim ids between a black-hole collapse and its evaporation. tick also removes ids whose
     * entity is missing or no longer alive.
     */
    static final  Set<Integer>                     COLLAPSED = new HashSet<>();
    // Event counters.
    public static int events, shells, fists, walls, kicks, balls, whips, whirls,
            binds, rcts, reveals, wards, lasts, crumbles, debris, sucked, intercepts,
            launches, rings;
    /** True when {@code id} is mid Star rage (charging, casting, or active). */
    static boolean active(int id) {
        // Only the presence of the id counts. LAUNCH and COLLAPSED entries do not make an id
        // active.
        return CHARGE.containsKey(id) || RCT.containsKey(id) || LAST.containsKey(id)
                || WILL.containsKey(id) || WARD.containsKey(id) || WHIP.containsKey(id)
                || REVEALING.containsKey(id) || BIND.containsKey(id) || HEARD.containsKey(id);
    }
    /**
     * Time base in ticks for every stored start time, so the ages below are differences of this
     * clock.
     */
    static double now() { return ClientState.now(); }
    /**
     * Returns null both while no world is loaded and for unknown ids, and callers treat the two
     * cases the same.
     */
    static @Nullable class_1297 ent(int id) {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
    }
    /**
     * Every count and detail choice in this class branches on this value being 2, 1 or anything
     * else.
     */
    static int q() { return StarGl.q(); }

    /** Recently hit entities; only these get a death burst. */
    static final Map<Integer, Double> RECENT = new HashMap<>();
    public static int deaths, flungMade;

    /** Whether there's solid ground within {@code below} of {@code at}. */
    static boolean solidBelow(class_243 at, double below) {
        // True whenever StarGround.at finds a ground point within the given depth.
        return StarGround.at(at, below) != null;
    }

    /** Ground near {@code at} (searching 4), or null. */
    static @Nullable class_243 groundAt(class_243 at) {
        return StarGround.at(at, 4.0);
    }

    /**
     * Death burst for recently hit entities: chunks in the creature's body colour plus one
     * grounded impact.
     */
    static boolean deathBurst(class_1297 entity) {
        // Bursts only for entities hit within the last 60 ticks. tick keeps RECENT entries for 80,
        // so this 60-tick window is the one that decides.
        Double recent = RECENT.get(entity.method_5628());
        if (recent == null || now() - recent > 60) return false;
        // Removing the entry makes the burst fire at most once per recorded hit.
        RECENT.remove(entity.method_5628());
        int col = bodyColor(entity);
        double t = now();
        class_243 at = entity.method_19538().method_1031(0, entity.method_17682() * 0.5, 0);
        // At level 2 a death throws 14 chunks, at level 1 eight, otherwise four.
        int n = q() == 2 ? 14 : q() == 1 ? 8 : 4;
        for (int i = 0; i < n; i++) {
            // Upward speed lies between 0.12 and 0.30, with a small random sideways part.
            class_243 v = new class_243(RNG.method_43059() * 0.12, 0.12 + RNG.method_43057() * 0.18,
                    RNG.method_43059() * 0.12);
            // Chunks start scattered over the body's width and height around its middle. Each is
            // tinted by a factor from 0.7 to 1.1, sized 0.07 to 0.15, and lives 40 ticks.
            LIVE.add(new Chunk(at.method_1031(RNG.method_43059() * entity.method_17681() * 0.3,
                    RNG.method_43059() * entity.method_17682() * 0.25,
                    RNG.method_43059() * entity.method_17681() * 0.3), v,
                    darken(col, 0.7f + 0.4f * RNG.method_43057()), 0.07f + RNG.method_43057() * 0.08f, t, 40, false));
        }
        // The impact sits at the entity's feet with an upward normal.
        LIVE.add(new StarImpact(entity.method_19538(), new class_243(0, 1, 0), null, 0.45f, true, t));
        deaths++;
        return true;
    }
    static int bodyColor(class_1297 entity) {
        // Matches on the registry path only, so the namespace is ignored. Unlisted types fall back
        // to the default colour.
        return switch (class_7923.field_41177.method_10221(entity.method_5864()).method_12832()) {
            case "zombie", "drowned" -> 0x4F7A45;
            case "husk" -> 0xA08A5E;
            case "skeleton", "stray" -> 0xC8C8C0;
            case "vindicator", "pillager", "evoker" -> 0x5E6670;
            case "ravager" -> 0x6E6A62;
            case "phantom" -> 0x4A5A8A;
            default -> 0x7A6E5E;
        };
    }

    /** A live effect; render returns false once it is finished. */
    @Environment(EnvType.CLIENT)
    interface E { boolean render(double t, float td); }

    // ── flung blocks (real block models) ──
    /** One flung block: gravity arc, rest, re-settle. */
    @Environment(EnvType.CLIENT)
    static final class Flung {
        final class_2680 state;
        /**
         * renderFlung advances position and velocity in place. last holds the time of the previous
         * render, from which the step count is taken.
         */
        class_243 p, v; final double born, spin, spinV;
        final float scale; final int life; double last; boolean rest;
        Flung(class_2680 state, class_243 p, class_243 v, double born,
              float scale, int life) {
            this.state = state; this.p = p; this.v = v; this.born = born; this.scale = scale; this.life = life;
            // The starting spin angle is 0 to 6 radians and the spin speed ±0.3 per tick; spin is
            // applied only while the block is not resting.
            last = born; spin = RNG.method_43058() * 6; spinV = (RNG.method_43058() - 0.5) * 0.6;
        }
    }
    /**
     * Kept apart from LIVE because these are drawn as block models in one buffer pass. flungCap
     * limits how many blockDust may add.
     */
    static final List<Flung> FLUNG = new ArrayList<>();
    /**
     * Runs at the very start of every render call, before the HIDE check.
     */
    public static Runnable FRAME_HOOK;
    /** When set, render skips every effect this frame. */
    public static volatile boolean HIDE;
    /** When set, the held masses (shells and lenses) are not drawn. */
    public static volatile boolean HIDE_MASS;
    /**
     * Counts render calls; the incremented value is passed to StarVolume.flush each frame.
     */
    private static long frameNo;
    /** Count of queued mass lenses. */
    public static int lenses;
    static final double GroundSnapOn = 0.015;

    /**
     * Level 2 allows 240 flung blocks, level 1 allows 120, otherwise 40.
     */
    static int flungCap() { return q() == 2 ? 240 : q() == 1 ? 120 : 40; }

    /** Flung blocks: gravity, ground rest, shrink at the end of life. */
    static void renderFlung(class_4587 ps, class_4184 cam, double t) {
        if (FLUNG.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        // Without a world there is nothing to light or collide with, so every flung block is
        // dropped.
        if (mc.field_1687 == null) { FLUNG.clear(); return; }
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        class_776 brd = mc.method_1541();
        class_243 camPos = cam.method_19326();
        // Survivors are collected here and swapped into FLUNG after the loop, so expired blocks
        // are removed without editing the list while iterating it.
        List<Flung> keep = new ArrayList<>();
        for (Flung f : FLUNG) {
            double age = t - f.born;
            if (age > f.life) continue;
            // Elapsed ticks since this block's last frame, clamped to 0–3 so that a long stall
            // runs at most three physics steps.
            double dt = Math.max(0, Math.min(3, t - f.last)); f.last = t;
            double half = 0.25 * f.scale;
            // A resting block re-checks its ground only on whole ticks divisible by 6. If no
            // ground is found, or the ground lies more than 0.2 below the block's base, the block
            // falls again from rest.
            if (f.rest) {
                // re-settle probe: the block falls again once its ground is gone
                if ((long) t % 6 == 0) {
                    double gy = StarGround.y(f.p.field_1352, f.p.field_1351, f.p.field_1350);
                    if (Double.isNaN(gy) || gy < f.p.field_1351 - half - 0.2) { f.rest = false; f.v = class_243.field_1353; }
                }
            }
            // Steps run while s is below dt, so any positive dt runs at least one step: 0.3 runs
            // one step and 2.5 runs three.
            for (double s = 0; s < dt && !f.rest; s++) {
                // Each step adds 0.05 of downward speed, then keeps 97.5% of the velocity.
                f.v = f.v.method_1031(0, -0.05, 0).method_1021(0.975);
                class_243 np = f.p.method_1019(f.v);
                // Ground is looked up from the higher of the old and new heights.
                double gy = StarGround.y(np.field_1352, Math.max(np.field_1351, f.p.field_1351), np.field_1350);
                // On contact the block is placed on the ground. A vertical speed under 0.12 ends
                // the fall; otherwise it bounces with half the horizontal speed and 30% of the
                // vertical speed reversed, so -0.4 becomes +0.12.
                if (!Double.isNaN(gy) && np.field_1351 - half < gy) {
                    np = new class_243(np.field_1352, gy + half, np.field_1350);
                    if (Math.abs(f.v.field_1351) < 0.12) { f.rest = true; f.p = np; break; }
                    f.v = new class_243(f.v.field_1352 * 0.5, -f.v.field_1351 * 0.3, f.v.field_1350 * 0.5);
                }
                f.p = np;
            }
            // With life 100 and age 90, growth is 0.4, so the drawn scale is scale × (0.35 + 0.26)
            // = 0.61 × scale.
            float growth = (float) class_3532.method_15350((f.life - age) / 25, 0, 1); // shrinks over the last 25 ticks
            float sc = f.scale * (0.35f + 0.65f * growth);
            ps.method_22903();
            // While shrinking, the model also sinks, by up to 0.3 × scale at the end of its life.
            ps.method_22904(f.p.field_1352 - camPos.field_1352, f.p.field_1351 - camPos.field_1351 - (1 - growth) * 0.3 * f.scale,
                    f.p.field_1350 - camPos.field_1350);
            // Tumble grows with age times the block's own spin speed; a resting block keeps only
            // its base angles.
            double spinMul = f.rest ? 0 : age * f.spinV; // at rest the tumble stops
            ps.method_22907(new Quaternionf().rotateXYZ((float) (f.spin + spinMul),
                    (float) (f.spin * 0.7 + spinMul * 0.6), (float) (f.spin * 0.3)));
            ps.method_22905(sc, sc, sc);
            // Shifts by half a unit so the block model, which spans a unit cube from its corner,
            // turns and scales about its centre.
            ps.method_22904(-0.5, -0.5, -0.5);
            // Light is sampled at the block cell the flung block currently occupies.
            int light = class_761.method_23794(mc.field_1687, class_2338.method_49638(f.p));
            brd.method_3353(f.state, ps, buffers, light, class_4608.field_21444);
            ps.method_22909();
            // Only a resting, full-size block reports a ground mark at its base.
            if (f.rest && growth >= 1) StarGround.mark("flung.block", f.p.field_1352, f.p.field_1351 - half, f.p.field_1350);
            keep.add(f);
        }
        // The buffered geometry is drawn once, after all blocks are queued.
        buffers.method_22993();
        FLUNG.clear(); FLUNG.addAll(keep);
    }

    /** Ground-matched base colour under {@code at}. */
    static int groundColor(class_243 at) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0x6B5A44;
        // Probes the cell 0.2 below the point; if that cell is air, the cell beneath it is used
        // instead.
        class_2338 gp = class_2338.method_49637(at.field_1352, at.field_1351 - 0.2, at.field_1350);
        class_2680 st = mc.field_1687.method_8320(gp);
        if (st.method_26215()) st = mc.field_1687.method_8320(gp.method_10074()); // air at the probe ⇒ match the block below
        // Blocks in the checked tag, and the one specific block checked here, get a fixed colour
        // rather than their map colour.
        if (st.method_26164(class_3481.field_29822) || st.method_27852(class_2246.field_10219))
            return 0x6F5638;
        // Otherwise the block's map colour is darkened to 82%. A map colour of zero falls back to
        // the default.
        int c = st.method_26205(mc.field_1687, gp).field_16011;
        return c == 0 ? 0x6B5A44 : darken(c, 0.82f);
    }

    /** Top-face colour: grass blocks are green, everything else takes the ground colour. */
    static int surfaceColor(class_243 at) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0x55703A;
        // Uses the same probe as groundColor: 0.2 below the point, then one cell lower on air.
        class_2338 gp = class_2338.method_49637(at.field_1352, at.field_1351 - 0.2, at.field_1350);
        class_2680 st = mc.field_1687.method_8320(gp);
        if (st.method_26215()) st = mc.field_1687.method_8320(gp.method_10074());
        // Only the one block checked here gets the separate top colour. Everything else defers to
        // groundColor, which probes again.
        if (st.method_27852(class_2246.field_10219)) return 0x4E6B33;
        return groundColor(at);
    }

    static int darken(int c, float k) {
        // Each 8-bit RGB channel is masked out, scaled and truncated, and any alpha bits in the
        // input are lost. For example, darken(0x808080, 0.5) gives 0x404040.
        return ((int) (((c >> 16) & 0xFF) * k) << 16) | ((int) (((c >> 8) & 0xFF) * k) << 8)
                | (int) ((c & 0xFF) * k);
    }

    // ── packet dispatch ─────────────────────────────
    static void onFx(int type, int id, class_2540 b) {
        // Reads the payload for one effect type in the exact field order of its packet. Each case
        // reads its fields before any early return, and in most cases a missing entity still
        // records map state.
        events++;
        // The entity may be null when it is not loaded on this client; each case checks before
        // using it.
        class_1297 e = ent(id);
        double t = now();
        switch (type) {
            case StarNet.FX_MASS -> {
                byte kind = b.readByte();
                if (kind == StarNet.MASS_START) { // start(tier): attach the aura + this tier's charge sound
                    byte tier = b.readByte();
                    double[] st = new double[]{tier, t, 1, t};
                    CHARGE.put(id, st);
                    boolean whirl = tier == 2;
                    // The charge sound follows the entity only for the whirl tier or when
                    // OmenView.own(id) holds. Its condition is true while this exact array stays
                    // in CHARGE, so a new MASS_START or a removal ends it.
                    if (e != null && (whirl || OmenView.own(id)))
                        Sfx.follow(whirl ? StarSounds.WHIRL : StarSounds.CHARGE, 0.75f,
                                e, () -> CHARGE.get(id) == st);
                } else if (kind == StarNet.MASS_LEVEL) { // aura(tier)
                    byte tier = b.readByte();
                    double[] st = CHARGE.get(id);
                    // Updates in place so the charge sound's identity check keeps passing. A level
                    // with no prior start changes nothing except the counter.
                    if (st != null) { st[2] = tier; st[3] = t; }
                    shells++;
                } else if (kind == StarNet.MASS_BREAK) { // break: shell break + dark impact where the shell was
                    double[] st = CHARGE.remove(id);
                    if (st != null && e != null) {
                        // The break is placed where the mass was held, using the stored tier, and
                        // sized from the aura tier: aura 3 gives 0.35 + 0.36 = 0.71.
                        class_243 at = massCenter(e, (int) st[0], t);
                        LIVE.add(new ShellBreak(at, (int) st[2], t));
                        LIVE.add(new StarImpact(at, new class_243(0, 1, 0), null, 0.35f + 0.12f * (float) st[2], false, t));
                    }
                } else {
                    // Any other kind removes the charge, which also ends its sound's condition.
                    CHARGE.remove(id); // anything else: dismiss
                }
            }
            case StarNet.FX_FIST -> {
                byte stage = b.readByte(), tier = b.readByte();
                class_243 dir = StarNet.readDir(b);
                int target = b.method_10816();
                // The fields have all been read by this point, so returning early still leaves the
                // buffer fully read.
                if (e == null) return;
                fists++;
                LIVE.add(new FistBlow(id, stage, tier, dir, target, t));
            }
            case StarNet.FX_WALL -> {
                class_243 at = StarNet.readPos(b), n = StarNet.readDir(b); byte tier = b.readByte();
                walls++;
                LIVE.add(new WallCrack(at, n, tier, t));
                // Tier 2 gives an impact of 0.6 + 0.7 = 1.3.
                LIVE.add(new StarImpact(at, n, n, 0.6f + 0.35f * tier, false, t));
                LAUNCH.remove(id); // the launch ends at the wall
            }
            case StarNet.FX_LAUNCH -> { // launch: kind + life in ticks
                byte kind = b.readByte(); int life = b.method_10816();
                // Stores {now, kind, life}; tick compares the elapsed time against life.
                LAUNCH.put(id, new double[]{t, kind, life});
                launches++;
            }
            case StarNet.FX_KICK -> {
                byte leg = b.readByte(); class_243 at = StarNet.readPos(b);
                kicks++;
                // A jump records a 10-tick trail. A landing puts a grounded impact on the ground
                // found near the landing point, or at the point itself. A crouch leaves a 14-tick
                // dent when the crush toggle is on.
                if (leg == StarNet.KICK_JUMP) LIVE.add(new Trail(id, t, 10, 3, 0.05f));
                if (leg == StarNet.KICK_LAND) { class_243 g = groundAt(at.method_1031(0, 0.3, 0));
                    LIVE.add(new StarImpact(g != null ? g : at, new class_243(0, 1, 0), null, 1.5f, g != null, t)); }
                if (leg == StarNet.KICK_CROUCH && StarBreak.on("crush")) LIVE.add(new Dent(at, 0.7f, 0.05f, t, 14, 0f));
            }
            case StarNet.FX_BALL -> {
                byte phase = b.readByte();
                if (phase == StarNet.BALL_KICK) { // throw
                    byte tier = b.readByte(); class_243 at = StarNet.readPos(b), n = StarNet.readDir(b);
                    balls++;
                    // A thrown ball gets an impact sized 0.45 plus 0.15 per tier, plus a BallTrail
                    // that follows the entity.
                    LIVE.add(new StarImpact(at, new class_243(0, 1, 0), n, 0.45f + 0.15f * tier, false, t));
                    LIVE.add(new BallTrail(id, tier, t));
                } else if (phase == StarNet.BALL_PIERCE) { // smash
                    int victim = b.method_10816(); class_243 vc = StarNet.readPos(b);
                    class_1297 ve = ent(victim);
                    // Gore flies along the victim's current velocity, or along +z when the victim
                    // is not loaded. Level 2 throws 10 pieces, level 1 six, otherwise three.
                    LIVE.add(new Gore(vc, ve == null ? new class_243(0, 0, 1) : ve.method_18798(), t,
                            q() == 2 ? 10 : q() == 1 ? 6 : 3));
                    LIVE.add(new StarImpact(vc, new class_243(0, 1, 0), e == null ? null : e.method_18798(), 0.75f, false, t));
                } else { // explode
                    class_243 at = StarNet.readPos(b), dv = StarNet.readDir(b); byte rim = b.readByte();
                    // The explosion snaps to ground found within 1.6, and each rim step adds 0.38
                    // to the impact size.
                    class_243 g = StarGround.at(at, 1.6);
                    LIVE.add(new StarImpact(g != null ? g : at, new class_243(0, 1, 0), dv, 0.7f + 0.38f * rim, g != null, t));
                }
            }
            case StarNet.FX_WHIP -> {
                byte step = b.readByte();
                // Steps 0 to 2 are swing casts; they store {step, now, yaw} for whipDir.
                if (step <= 2) { // cast step
                    class_243 dir = StarNet.readDir(b);
                    // Direction (0,0,1) gives yaw 0, and (1,0,0) gives -90.
                    double yaw = Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350)); // forward ⇒ compass yaw
                    WHIP.put(id, new double[]{step, t, yaw});
                    whips++;
                    // Only living entities get the crescent, whose owner must be of that type.
                    if (e instanceof class_1309 le) LIVE.add(new Crescent(le, step, t));
                } else if (step == StarNet.WHIP_WAVE) { // ground wave along the line
                    class_243 at = StarNet.readPos(b), dir = StarNet.readDir(b);
                    LIVE.add(new GroundWave(at, dir, t));
                    // Ground is searched from half a block above the wave start.
                    class_243 g = groundAt(at.method_1031(0, 0.5, 0));
                    LIVE.add(new StarImpact(g != null ? g : at, new class_243(0, 1, 0), dir, 1.2f, g != null, t));
                } else if (step == StarNet.WHIRL_RELEASE) { // whirl burst; the level rides in dir.y
                    class_243 dir = StarNet.readDir(b);
                    whirls++;
                    if (e != null) {
                        // The burst level travels in the y component of the direction and is
                        // truncated to an int.
                        LIVE.add(new WhirlRing(e.method_19538(), (int) dir.field_1351, t));
                        class_243 g = groundAt(e.method_19538().method_1031(0, 0.3, 0));
                        // Impact size grows by 0.25 per level, so level 2 gives 1.9.
                        LIVE.add(new StarImpact(g != null ? g : e.method_19538(),
                                new class_243(0, 1, 0), null, 1.4f + 0.25f * (float) dir.field_1351, g != null, t));
                    }
                }
            }
            case StarNet.FX_BIND -> {
                // Every action carries a float, which is read even though only BIND_WEIGHT uses
                // it.
                byte action = b.readByte(); float value = b.readFloat();
                if (action == StarNet.BIND_WRAP) {
                    double[] st = new double[]{t, 0, 0};
                    BIND.put(id, st); binds++;
                    // The squeeze sound lasts while this exact array is the one in BIND, so a
                    // rewrap or a release ends it.
                    if (e != null) Sfx.follow(StarSounds.SQUEEZE, 0.6f, e, () -> BIND.get(id) == st);
                } else if (action == StarNet.BIND_PIN) { // snap
                    double[] st = BIND.get(id);
                    // A snap sets pull and depth to 1, which makes bindWeight draw the darkest
                    // strap and a tier-3 dent.
                    if (st != null) { st[1] = 1; st[2] = 1; }
                    if (e != null) { class_243 g = groundAt(e.method_19538().method_1031(0, 0.3, 0));
                        LIVE.add(new StarImpact(g != null ? g : e.method_19538(), new class_243(0, 1, 0), null, 1.1f, g != null, t)); }
                } else if (action == StarNet.BIND_WEIGHT) { // pull stage
                    // Pull takes the sent value; at 1 or above, bindWeight switches its dent to
                    // tier 3.
                    double[] st = BIND.get(id); if (st != null) st[1] = value;
                } else BIND.remove(id); // released
            }
            case StarNet.FX_RCT -> {
                byte phase = b.readByte();
                // The start time drives rctGlow. RCT_HEAL adds rings only when the caster is
                // loaded.
                if (phase == StarNet.RCT_START) { RCT.put(id, t); rcts++; }
                else if (phase == StarNet.RCT_CANCEL) RCT.remove(id);
                else if (phase == StarNet.RCT_HEAL && e != null) {
                    LIVE.add(new HealRings(id, t));
                }
            }
            case StarNet.FX_REVEAL -> {
                // Victim ids follow the count only on REVEAL_DONE; other phases read just the
                // count.
                byte phase = b.readByte(); int sealed = b.method_10816();
                if (phase == StarNet.REVEAL_START) REVEALING.put(id, t);
                else if (phase == StarNet.REVEAL_DONE) {
                    REVEALING.remove(id); reveals++;
                    // The caster's ring lasts 160 ticks. Each sealed victim gets a 1200-tick ring
                    // and a HEARD expiry at the same horizon.
                    LIVE.add(new WaistRing(id, t, 160, true));
                    for (int n = 0; n < sealed; n++) {
                        int victim = b.method_10816();
                        HEARD.put(victim, t + 1200);
                        LIVE.add(new WaistRing(victim, t, 1200, false));
                    }
                } else REVEALING.remove(id);
            }
            case StarNet.FX_WARD -> {
                byte action = b.readByte(); float r = b.readFloat();
                // SET stores the dome lowered (flag 0) from now. UP stores it raised and backdated
                // by 6 ticks. HP only updates slot 1 of an existing dome. BREAK removes it with a
                // burst, and anything else just removes it.
                if (action == StarNet.WARD_SET) WARD.put(id, new double[]{t, r, 0});
                else if (action == StarNet.WARD_UP) { WARD.put(id, new double[]{t - 6, r, 1}); wards++; }
                else if (action == StarNet.WARD_HP) { double[] w = WARD.get(id); if (w != null) w[1] = r; }
                else if (action == StarNet.WARD_BREAK) {
                    WARD.remove(id);
                    if (e != null) {
                        // The break uses tier 4, placed 0.6 above the feet.
                        LIVE.add(new ShellBreak(e.method_19538().method_1031(0, 0.6, 0), 4, t));
                        class_243 g = groundAt(e.method_19538().method_1031(0, 0.3, 0));
                        LIVE.add(new StarImpact(g != null ? g : e.method_19538(), new class_243(0, 1, 0), null, 1.2f, g != null, t));
                    }
                } else WARD.remove(id);
            }
            case StarNet.FX_LAST -> {
                byte action = b.readByte();
                // LAST_IN and the WILL actions use separate maps; any unknown action ends LAST.
                if (action == StarNet.LAST_IN) { LAST.put(id, t); lasts++; }
                else if (action == StarNet.WILL_START) WILL.put(id, t);
                else if (action == StarNet.WILL_CANCEL) WILL.remove(id);
                else LAST.remove(id);
            }
            case StarNet.FX_BH -> {
                byte phase = b.readByte(); int victim = b.method_10816(), value = b.method_10816();
                // Every black-hole phase goes to BlackHoleFx first; the critical phase also starts
                // BodyPull on the victim.
                BlackHoleFx.event(id, phase, victim, value, t);
                if (phase == StarNet.BH_CRITICAL) BodyPull.begin(victim, id);
                // This pull sound plays only while the caster is alive and not removed.
                if (phase == StarNet.BH_CRITICAL && e != null) Sfx.follow(StarSounds.BH_PULL, 1.4f,
                        e, () -> e.method_5805() && !e.method_31481());
                // A collapsed victim loses its LAST and WILL effects at once; evaporation frees it
                // from COLLAPSED.
                if (phase == StarNet.BH_COLLAPSE) { COLLAPSED.add(victim); LAST.remove(victim); WILL.remove(victim); }
                if (phase == StarNet.BH_EVAPORATE) COLLAPSED.remove(victim);
            }
            case StarNet.FX_GARUDA -> {
                switch (b.readByte()) {
                    case StarNet.G_TAIL -> { // beam impact
                        class_243 at = StarNet.readPos(b);
                        LIVE.add(new StarImpact(at, new class_243(0, 1, 0), e == null ? null : e.method_5720(), 0.45f, false, t));
                    }
                    case StarNet.G_INTERCEPT -> { // orb burst
                        class_243 at = StarNet.readPos(b); byte mode = b.readByte();
                        intercepts++;
                        LIVE.add(new StarImpact(at, new class_243(0, 1, 0), null, 0.55f, false, t));
                        // Mode 0, mode 1 and anything else each pick a shard colour. Level 0
                        // throws 4 shards, higher levels 9.
                        shards(at, mode == 0 ? 0x8A6A44 : mode == 1 ? 0xFF7A2A : 0xC0141E, q() == 0 ? 4 : 9, t);
                    }
                    case StarNet.G_CRUMBLE -> { // death: crumble
                        if (e != null) { LIVE.add(new Crumble(e.method_5628(), t)); crumbles++; }
                        // The spine cache is forgotten on death even when the entity is not
                        // loaded.
                        GarudaSpine.forget(id);
                    }
                    case StarNet.G_REFORM, StarNet.G_EMERGE -> GarudaSpine.forget(id); // drop the spine cache
                    case StarNet.G_DEFLECT -> { // shot sparks
                        class_243 at = StarNet.readPos(b);
                        LIVE.add(new StarImpact(at, new class_243(0, 1, 0), null, 0.45f, false, t)); }
                    default -> { }
                }
            }
            case StarNet.FX_HIT -> { // hit on a body
                byte hurter = b.readByte(); float amount = b.readFloat(); class_243 point = StarNet.readPos(b);
                // The hit goes to StarHit only for living entities, but any loaded entity is
                // marked in RECENT for a later death burst.
                if (e instanceof class_1309 victim) StarHit.hit(victim, hurter, amount, point);
                if (e != null) RECENT.put(e.method_5628(), t);
                // Only hurter codes 5 and 6 add an impact. It sits at 55% of the body height, and
                // its direction runs from the hit point to the entity's position. Size is 0.25
                // plus 1.5% of the amount, capped at 0.6 in total, so an amount of 20 gives 0.55.
                if (e != null && (hurter == 5 || hurter == 6))
                    LIVE.add(new StarImpact(e.method_19538().method_1031(0, e.method_17682() * 0.55, 0),
                            new class_243(0, 1, 0), e.method_19538().method_1020(point), 0.25f + Math.min(0.35f, amount * 0.015f), false, t));
            }
            default -> { }
        }
    }

    /** Where a held mass sits: above the head for a whirl, else the right hand, else mid-body. */
    static class_243 massCenter(class_1297 e, int tier, double t) {
        // Garudas hold the mass 0.31 above their position whatever the tier.
        if (e instanceof GarudaEntity) return e.method_19538().method_1031(0, 0.31, 0);
        if (e instanceof class_1309 le) {
            StarAnchors.A a = StarAnchors.get(le);
            // Tier 2 is checked first, so a whirl always sits 0.55 above the head even when hand
            // anchors exist. Other tiers use the right hand when anchors are available.
            if (tier == 2) return le.method_19538().method_1031(0, le.method_17682() + 0.55, 0);
            if (a != null) return a.rHand;
        }
        // Non-living entities, and living ones without anchors, fall back to mid-body.
        return e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
    }

    // ── debris: broken blocks become visible matter ───────
    /**
     * Converts broken-block positions + their pre-break state ids into flung blocks,
     * block chunks, or sucked-in blocks depending on {@code style}.
     */
    static void blockDust(int style, long[] posArr, int[] stateArr) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // Every style except absorb reports each broken position to StarGround.touch first.
        if (style != 31) for (long p : posArr) StarGround.touch(class_2338.method_10092(p));
        double t = now();
        // Chunks per broken block for the default style: 3, 2 or 1 by level.
        int per = q() == 2 ? 3 : q() == 1 ? 2 : 1;
        if (style == 30) { // burst: blocks fly outward from the centre
            // For a burst, the centroid of the block positions is computed first.
            double cx = 0, cy = 0, cz = 0;
            for (long p : posArr) { class_2338 bp = class_2338.method_10092(p);
                cx += bp.method_10263() + 0.5; cy += bp.method_10264() + 0.5; cz += bp.method_10260() + 0.5; }
            // Moving the reference point one block below the centroid tilts the outward directions
            // upward.
            class_243 c = new class_243(cx / posArr.length, cy / posArr.length - 1.0, cz / posArr.length); // one block below the centre
            for (int i = 0; i < posArr.length; i++) {
                class_2338 bp = class_2338.method_10092(posArr[i]);
                class_2680 st = class_2248.method_9531(stateArr[i]);
                class_243 at = class_243.method_24953(bp);
                class_243 out = at.method_1020(c);
                // When a block sits on the reference point itself, a random, mostly upward
                // direction is used instead of normalising a zero vector.
                class_243 dir = out.method_1027() < 0.0001 ? new class_243(RNG.method_43059(), 1, RNG.method_43059()).method_1029()
                        : out.method_1029();
                // A flung block model is added only while FLUNG is under flungCap and the state's
                // render type matches the one checked. It gets 0.18–0.40 outward speed plus
                // 0.30–0.65 upward, a scale of 0.45–0.85 and a life of 70–109 ticks.
                if (FLUNG.size() < flungCap() && st.method_26217() == class_2464.field_11458) {
                    class_243 v = dir.method_1021(0.18 + RNG.method_43057() * 0.22)
                            .method_1031(0, 0.3 + RNG.method_43057() * 0.35, 0);
                    FLUNG.add(new Flung(st, at, v, t, 0.45f + RNG.method_43057() * 0.4f, 70 + RNG.method_43048(40)));
                    flungMade++;
                }
                int col = st.method_26205(mc.field_1687, bp).field_16011;
                // Every even index also sprays one small chunk, so a burst of 10 blocks adds five
                // chunks besides any flung models.
                if (i % 2 == 0) {
                    class_243 v = dir.method_1021(0.15).method_1031(RNG.method_43059() * 0.08, 0.2 + RNG.method_43057() * 0.2, RNG.method_43059() * 0.08);
                    LIVE.add(new Chunk(at, v, col == 0 ? 0x7A6E5E : col, 0.06f + RNG.method_43057() * 0.08f, t, 34, false));
                }
                debris++;
            }
            return;
        }
        if (style == 31) { // absorb: a capped share of the blocks is sucked in
            // For absorb, only the first max blocks are sucked in, one per block, where max is a
            // 40th of BlackHoleFx.suckCap() but at least 1. A cap of 200 allows 5.
            int max = Math.max(1, BlackHoleFx.suckCap() / 40);
            for (int i = 0; i < posArr.length && i < max; i++) {
                BlackHoleFx.suck(class_243.method_24953(class_2338.method_10092(posArr[i])),
                        class_2248.method_9531(stateArr[i]), 0, t);
                sucked++; debris++;
            }
            return;
        }
        // Any other style sprays per-level chunks jittered ±0.25 around each block. They take the
        // block's map colour, or a default when that colour is zero.
        for (int i = 0; i < posArr.length; i++) {
            class_2338 bp = class_2338.method_10092(posArr[i]);
            class_2680 st = class_2248.method_9531(stateArr[i]);
            int col = st.method_26205(mc.field_1687, bp).field_16011;
            for (int j = 0; j < per; j++) {
                class_243 at = class_243.method_24953(bp).method_1031(RNG.method_43059() * 0.25, RNG.method_43059() * 0.25,
                        RNG.method_43059() * 0.25);
                if (style == 31) { // absorb
                    BlackHoleFx.suck(at, st, col == 0 ? 0x7A6E5E : col, t);
                    sucked++;
                } else {
                    class_243 v = new class_243(RNG.method_43059() * 0.12, 0.15 + RNG.method_43057() * 0.2,
                            RNG.method_43059() * 0.12);
                    LIVE.add(new Chunk(at, v, col == 0 ? 0x7A6E5E : col, 0.08f + RNG.method_43057() * 0.1f, t, 30, false));
                }
                debris++;
            }
        }
    }

    /** Chunk spray in a base colour. */
    static void chunks(class_243 at, int col, int n, float spd, double t) {
        // Horizontal spread is half of spd, and upward speed is 0.12 plus up to spd. Each chunk is
        // darkened by 0.75–1.05 and lives 26 ticks.
        for (int i = 0; i < n; i++) {
            class_243 v = new class_243(RNG.method_43059() * spd * 0.5, 0.12 + RNG.method_43057() * spd, RNG.method_43059() * spd * 0.5);
            LIVE.add(new Chunk(at.method_1031(RNG.method_43059() * 0.2, 0.05, RNG.method_43059() * 0.2), v,
                    darken(col, 0.75f + RNG.method_43057() * 0.3f), 0.05f + RNG.method_43057() * 0.09f, t, 26, false));
            debris++;
        }
    }

    /** Small glowing shards. */
    static void shards(class_243 at, int col, int n, double t) {
        // Shards reuse Chunk with the glow flag set, a smaller size of 0.03–0.07 and an 18-tick
        // life.
        for (int i = 0; i < n; i++) {
            class_243 v = new class_243(RNG.method_43059() * 0.18, 0.1 + RNG.method_43057() * 0.18, RNG.method_43059() * 0.18);
            LIVE.add(new Chunk(at, v, col, 0.03f + RNG.method_43057() * 0.04f, t, 18, true));
        }
    }

    // ── tick (entity-gone management) ──────────────────────────────────────────
    static void tick() {
        // Nothing is pruned while no world is loaded, since ent would report every id as missing.
        if (class_310.method_1551().field_1687 == null) return;
        double t = now();
        // Maps without a timer keep their entries until the entity disappears. The timed maps also
        // expire entries by age, measured from the start time they store.
        CHARGE.keySet().removeIf(id -> ent(id) == null);
        RCT.entrySet().removeIf(en -> ent(en.getKey()) == null || t - en.getValue() > 72);
        LAST.entrySet().removeIf(en -> ent(en.getKey()) == null || t - en.getValue() > 70);
        WILL.entrySet().removeIf(en -> ent(en.getKey()) == null || t - en.getValue() > 30);
        REVEALING.entrySet().removeIf(en -> t - en.getValue() > 34);
        WARD.keySet().removeIf(id -> ent(id) == null);
        WHIP.entrySet().removeIf(en -> ent(en.getKey()) == null || t - en.getValue()[1] > 60);
        // HEARD stores expiry times, so entries are dropped once the expiry is in the past.
        HEARD.values().removeIf(until -> until < t);
        BIND.keySet().removeIf(id -> ent(id) == null);
        LAUNCH.entrySet().removeIf(en -> ent(en.getKey()) == null || t - en.getValue()[0] > en.getValue()[2]);
        // Collapsed victims are also dropped once they are no longer alive.
        COLLAPSED.removeIf(id -> { class_1297 en = ent(id); return en == null || !en.method_5805(); });
        BlackHoleFx.tick();
        BodyPull.tick();
        StarLight.tick();
        // RECENT entries expire 80 ticks after the last hit.
        RECENT.values().removeIf(v -> t - v > 80);
        // Effects are appended, so the oldest sit first; with 1300 live effects the first 100 are
        // removed.
        if (LIVE.size() > 1200) LIVE.subList(0, LIVE.size() - 1200).clear(); // keep the newest 1200
    }

    static void clear() {
        // Resets every map, set and list of this class along with the helper caches; the public
        // counters keep their values.
        LIVE.clear(); CHARGE.clear(); RCT.clear(); LAST.clear(); WILL.clear(); REVEALING.clear();
        WARD.clear(); WHIP.clear();
        BIND.clear(); HEARD.clear(); LAUNCH.clear(); COLLAPSED.clear();
        BlackHoleFx.clear();
        BodyPull.clear(); RECENT.clear(); FLUNG.clear(); StarLight.clear(); StarVolume.clear(); StarGround.forget();
    }

    // ── render ──────────────────────────────────────────────────────────────────
    static void render(class_4587 ps, class_4184 cam, float td) {
        // The hook runs even when HIDE is set.
        if (FRAME_HOOK != null) FRAME_HOOK.run();
        if (HIDE) return;
        // Uses time within the tick from the partial tick, so effects move smoothly between ticks.
        double t = ClientState.time(td);
        // The order is fixed: held meshes and black-hole pieces first, then flung models, then
        // one-shot effects, with queued volumes flushed last.
        renderHeld(cam, td, t);        // held meshes: shells, lenses, domes
        BlackHoleFx.render(cam, td, t);
        BodyPull.renderChunks(t, td);
        renderFlung(ps, cam, t);       // flung block models
        BlackHoleFx.renderSuckBlocks(ps, cam, t, td);
        // Copy, clear, then re-add. Effects that add new effects to LIVE during their own render,
        // such as impacts and chunks, land in the fresh list and draw from the next frame, while
        // finished effects are not re-added. StarVolume.flush then sends everything queued this
        // frame with the incremented frame number.
        List<E> live = new ArrayList<>(LIVE);
        LIVE.clear();
        for (E ef : live) if (ef.render(t, td)) LIVE.add(ef);
        // Queued volumes go out last.
        StarVolume.flush(++frameNo, StarGl.time(td));
    }

    /** Always-on attached meshes for the current pose state. */
    static void renderHeld(class_4184 cam, float td, double t) {
        class_310 mc = class_310.method_1551();
        // Without a world there is nothing to anchor to.
        if (mc.field_1687 == null) return;
        // Iterating a copy of the entries means CHARGE may change while the held meshes are drawn.
        for (var en : new ArrayList<>(CHARGE.entrySet())) {
            class_1297 e = ent(en.getKey());
            if (e == null) continue;
            double[] st = en.getValue();
            // Tier picks the pose (0 for the hand, 2 for the whirl); the aura tier and its age
            // drive size, corona and arcs.
            int tier = (int) st[0], auraTier = (int) st[2];
            float dur = (float) (t - st[1]), auraDur = (float) (t - st[3]);
            if (e instanceof GarudaEntity g) {
                GarudaSpine.Pose pose = GarudaSpine.get(g.method_5628());
                // With a spine pose, the mass sits halfway between the head and joint 6; otherwise
                // it sits 0.31 above the body. Modes 2 and 3 always use the body point.
                class_243 mid = pose != null ? pose.head.method_1023(0, 0, 0).method_35590(pose.j[6], 0.5)
                        : g.method_30950(td).method_1031(0, 0.31, 0);
                if (g.mode() == 3 || g.mode() == 2) mid = g.method_30950(td).method_1031(0, 0.31, 0);
                // Garudas draw at 1.55× scale and skip the tier switch below.
                massShell(mid, new class_243(0, 1, 0), auraTier, auraDur, t, 1.55f);
                massLens(mid, auraTier, auraDur, 1.5f);
                continue;
            }
            if (e instanceof class_1309 le) {
                StarAnchors.A an = StarAnchors.of(le, cam, td);
                // At aura 3 on the ground, the hand mass also dents the ground with radius 1.2 +
                // 1.05 = 2.25 and depth 0.18.
                if (tier == 0) { // hand mass
                    massShell(an.rHand, le.method_5828(td), auraTier, auraDur, t, 1.0f);
                    massLens(an.rHand, auraTier, auraDur, 1.0f);
                    if (auraTier >= 2 && le.method_24828()) dentNow(le.method_30950(td), 1.2f + 0.35f * auraTier, 0.06f * auraTier, auraTier, t);
                } else if (tier == 2) whirlBand(le, auraTier, t, td);
            }
        }
        // Each remaining map is drawn only for living entities that are currently loaded.
        for (var en : RCT.entrySet())
            if (ent(en.getKey()) instanceof class_1309 le)
                rctGlow(StarAnchors.of(le, cam, td), le, (float) (t - en.getValue()), t);
        for (var en : REVEALING.entrySet())
            if (ent(en.getKey()) instanceof class_1309 le)
                revealCue(StarAnchors.of(le, cam, td), (float) (t - en.getValue()), t);
        for (var en : WARD.entrySet())
            if (ent(en.getKey()) instanceof class_1309 le)
                wardDome(le.method_30950(td), en.getValue(), t);
        for (var en : LAST.entrySet())
            if (ent(en.getKey()) instanceof class_1309 le)
                bloodPool(le.method_30950(td), (float) (t - en.getValue()), t);
        // WILL reuses the mass shell at tier 5, 1.8 times larger and centred on the body.
        for (var en : WILL.entrySet())
            if (ent(en.getKey()) instanceof class_1309 le)
                massShell(le.method_30950(td).method_1031(0, le.method_17682() * 0.5, 0),
                        new class_243(0, 1, 0), 5, (float) (t - en.getValue()), t, 1.8f);
        for (var en : BIND.entrySet())
            if (ent(en.getKey()) instanceof class_1309 le)
                bindWeight(le, en.getValue(), t, td);
        // Launch entries accept any loaded entity, not just living ones.
        for (var en : LAUNCH.entrySet()) {
            class_1297 e = ent(en.getKey());
            if (e != null) launchTubes(e, en.getValue(), t, td);
        }
        // Visible garudas in mode 4 carry their shell.
        for (class_1297 e : mc.field_1687.method_18112())
            if (e instanceof GarudaEntity g && !g.method_5767()
                    && g.mode() == 4 && g.level() > 0)
                massShell(g.method_30950(td).method_1031(0, 0.31, 0), g.method_18798(),
                        g.level(), 10f, t, 1.55f);
    }

    /** Held mass: layered black husks around a gold core, with orbiting arcs. */
    static void massShell(class_243 c, class_243 axis, int tier, float dur, double t, float scale) {
        // Tier 0 or below draws nothing, and neither does HIDE_MASS.
        if (tier <= 0 || HIDE_MASS) return;
        shells++;
        // u rises through the tiers and ramps in over 4 ticks. Tier 3 at 2 ticks old gives u = 2.5
        // and a radius of (0.6 + 0.5) × scale = 1.1 × scale.
        float u = tier - 1 + class_3532.method_15363(dur / 4, 0, 1);
        float r = (0.6f + 0.2f * u) * scale;
        // Only tier 5 and above pulse, and not at all when reduced motion is on.
        boolean beat = tier >= 5 && !Quatero.CONFIG.reduceMotion;
        float pulse = beat ? 1 + 0.025f * (float) Math.sin(t * 9.1) : 1;
        float breathe = 1 + 0.03f * (float) Math.sin(t * 0.8);
        // Husk radii as fractions of r, innermost first; the outermost drawn layer also breathes.
        float[] s = {0.2f, 0.34f, 0.54f};
        // Level 0 draws two husks and other levels three; sphere detail rises at level 2.
        int layers = q() == 0 ? 2 : 3, detail = q() == 2 ? 10 : 8, vD = q() == 2 ? 16 : 12;
        // layered black husks
        StarMesh m = StarGl.begin(1, 2, StarGl.BLACK, StarGl.BLACK, c);
        for (int i = 0; i < layers; i++) {
            float rr = s[i] * r * pulse * (i == layers - 1 ? breathe : 1);
            // Opacity falls outward: 0.88, 0.62, 0.38.
            float a = i == 0 ? 0.88f : i == 1 ? 0.62f : 0.38f;
            m.param(a, 0, 0, 1);
            m.sphere(c, rr, detail, vD, 0, 0);
        }
        StarGl.end(m);
        // gold core + corona
        StarMesh core = StarGl.begin(11, 1, StarGl.GOLD_CORE, StarGl.GOLD, c);
        // Core radius is 0.07 plus 0.035 per unit of u and pulses with the shell. The corona
        // layers reach 1.9 and 3.2 times that radius with falling alpha.
        float cr = (0.07f + 0.035f * u) * scale * pulse;
        core.param(0.75f, 0, 0, 1);
        core.sphere(c, cr, detail, vD, 0.1f, (float) t * 0.3f);
        core.param(0.45f, 0, 0, 0.7f);
        core.sphere(c, cr * 1.9f, detail, vD, 0.14f, (float) t * 0.2f);
        core.param(0.2f, 0, 0, 0.5f);
        core.sphere(c, cr * 3.2f, detail, vD, 0.18f, (float) t * 0.15f);
        StarGl.end(core);
        // The light key comes from the centre's hash, so it changes as the mass moves. The light
        // level is 7 + 2 per tier, capped at 15 from tier 4 up.
        StarLight.hold(c.hashCode() >> 3, c, Math.min(15, 7 + 2 * tier));
        // orbiting arcs drifting in towards the core
        class_243 axn = axis.method_1027() < 1e-6 ? new class_243(0, 1, 0) : axis.method_1029();
        // Tier 3 gives 18 arcs at level 2, 12 at level 1 and 6 otherwise.
        int arcs = q() == 2 ? Math.min(30, 6 * tier) : q() == 1 ? Math.min(16, 4 * tier) : Math.min(6, 2 * tier);
        StarMesh arc = StarGl.begin(8, 1, StarGl.GOLD_CORE, StarGl.GOLD, c);
        class_243[] bs = GarudaSpine.basis(axn);
        for (int i = 0; i < arcs; i++) {
            // Each arc's phase fa advances 0.05 per tick, one cycle per 20 ticks, and is offset by
            // the golden-ratio fraction so the arcs are spread out. Its radius shrinks from 0.95r
            // + 0.05 to 0.05 over the cycle.
            double fa = (t * 0.05 + i * 0.6180339) % 1.0, rr = (1 - fa) * 0.95 * r + 0.05;
            double ang = i * 2.4 + fa * 6;
            class_243 from = c.method_1019(bs[0].method_1021(Math.cos(ang) * rr))
                    .method_1019(bs[1].method_1021(Math.sin(ang) * rr))
                    .method_1019(axn.method_1021(Math.sin(i * 1.3) * rr * 0.5));
            // Alpha is 3 × fa capped at 1, so a new arc fades in over the first third of its
            // cycle.
            arc.param(1, 0, 0, (float) Math.min(1, fa * 3)); // fades in towards the core
            arc.octa(from, 0.03f + 0.02f * (float) (1 - fa), ang);
        }
        StarGl.end(arc);
    }

    /** Volume lens through the held mass; skipped when the camera is too close to it. */
    static void massLens(class_243 c, int tier, float dur, float scale) {
        // Requires tier 2 or more, a non-zero level, visible masses and the lines toggle.
        if (tier < 2 || q() == 0 || HIDE_MASS) return;
        if (!StarBreak.on("lines")) return;
        float u = tier - 1 + class_3532.method_15363(dur / 4, 0, 1); // same ramp as the shell
        float l = (0.006f + 0.0095f * u) * scale;
        float half = (0.55f + 0.2f * u) * scale;
        // With scale 1 and u = 2, half is 0.95, so the lens is skipped when the camera is closer
        // than 1.52.
        if (StarGl.cam().method_1022(c) < half * 1.6f) return;
        StarVolume.queue(c, l, half, new class_243(0, 1, 0), 2.6f, 10, 0, 0, 1f, 1f, 0.45f,
                StarGl.GOLD_CORE, 1f, q() == 2 ? 40 : 28);
        lenses++;
    }

    /** A dent at {@code feet} drawn this frame, with radial cracks from level 3. */
    static void dentNow(class_243 feet, float r, float depth, int tier, double t) {
        int dirt = groundColor(feet), grass = surfaceColor(feet);
        // With the crush toggle off, only the pebbles are drawn.
        if (!StarBreak.on("crush")) { pebbles(feet, r, tier, t, dirt); return; }
        StarMesh m = StarGl.begin(7, 0, StarGl.GOLD, StarGl.GOLD, feet).snap(StarGround.NEAR, "charge.dent")
                .localColors(0.62f);
        // The bowl edge uses the surface colour, and its inside uses the dirt colour at 42%.
        m.dent(feet, r, depth, q() == 0 ? 16 : 24, q() == 0 ? 4 : 6, grass, darken(dirt, 0.42f), 0.5f);
        // From tier 3 up, 8 or 12 trenches run from 0.55r out to between 0.95r and 1.35r, with
        // their angles nudged by a fixed sine of the index.
        if (tier >= 3) {
            int n = q() == 0 ? 8 : 12;
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2 / n + 0.2 * Math.sin(i * 7.1);
                class_243 dir = new class_243(Math.cos(a), 0, Math.sin(a));
                m.trench(new class_243[]{
                        feet.method_1019(dir.method_1021(r * 0.55)),                 // breaks the bowl's rim
                        feet.method_1019(dir.method_1021(r * (0.95 + 0.2 * (i % 3))))
                }, 0.12f, 0.02f + 0.006f * tier, grass, darken(dirt, 0.5f), 0.3f);
            }
        }
        StarGl.end(m);
        pebbles(feet, r, tier, t, dirt);
    }

    /** Pebbles rolling in towards the dent (level 4 and up). */
    static void pebbles(class_243 feet, float r, int tier, double t, int dirt) {
        // Pebbles move in from 1.3r to the centre, each one completing the trip about every 33
        // ticks since its phase gains 0.03 per tick. Pebbles over no ground are skipped.
        if (tier >= 4) {
            StarMesh p = StarGl.begin(5, 0, StarGl.GOLD, StarGl.GOLD, feet);
            int n = q() == 2 ? 10 : q() == 1 ? 6 : 3;
            for (int i = 0; i < n; i++) {
                double phase = (t * 0.03 + i * 0.37) % 1.0, ang = i * 2.1;
                double x = feet.field_1352 + Math.cos(ang) * r * 1.3 * (1 - phase);
                double z = feet.field_1350 + Math.sin(ang) * r * 1.3 * (1 - phase);
                double gy = StarGround.y(x, feet.field_1351, z);
                if (Double.isNaN(gy)) continue;
                p.rgb(darken(dirt, 0.8f), 1);
                p.boxRot(new class_243(x, gy + 0.03, z), 0.035, 0.03, 0.035, ang, 0, 0);
                StarGround.mark("charge.pebble", x, gy + 0.015, z);
            }
            StarGl.end(p);
        }
    }

    /** Whip direction for segment {@code idx}: a scripted swing during a cast, an idle coil otherwise. */
    static class_243 whipDir(class_1309 le, StarAnchors.A an, double t, int idx) {
        // Body forward is flattened to the horizontal, and a vertical or zero forward falls back
        // to +z.
        class_243 f = an.bodyFwd.method_18805(1, 0, 1);
        f = f.method_1027() < 1e-6 ? new class_243(0, 0, 1) : f.method_1029();
        // The side vector is (f.z, 0, -f.x); for forward +z it is +x.
        class_243 r = new class_243(f.field_1350, 0, -f.field_1352), up = new class_243(0, 1, 0);
        double[] wf = WHIP.get(le.method_5628());
        double off = idx * 0.55; // later segments lag behind
        // ct is the segment's time into the cast. Later segments can go negative early on, and the
        // easing functions clamp that to the starting pose.
        double ct = wf == null ? -1 : t - wf[1] - off;
        // The cast path is used for 24 ticks of segment time. After that, or with no WHIP entry,
        // the idle coil applies.
        if (wf != null && ct <= 24) {
            double yaw, pitch;
            int kind = (int) wf[0];
            // Each step has a wind-up with ease-out, a fast 2.5-tick swing with ease-in, and an
            // 8-tick follow-through. Step 0 sweeps yaw from -150 to 85 degrees.
            if (kind == 0) { // step 0
                if (ct < 4) { double u = ease(ct / 4); yaw = lerp(-110, -150, u); pitch = lerp(-15, -5, u); }
                else if (ct < 6.5) { double u = easeIn((ct - 4) / 2.5); yaw = lerp(-150, 85, u); pitch = -5; }
                else { double u = ease(Math.min(1, (ct - 6.5) / 8)); yaw = lerp(85, 120, u); pitch = lerp(-5, -40, u); }
            } else if (kind == 1) { // step 1
                // Step 1 also sweeps pitch from 60 down to -45 while yaw goes from -120 to 50.
                if (ct < 4) { double u = ease(ct / 4); yaw = lerp(-100, -120, u); pitch = lerp(30, 60, u); }
                else if (ct < 6.5) { double u = easeIn((ct - 4) / 2.5); yaw = lerp(-120, 50, u); pitch = lerp(60, -45, u); }
                else { double u = ease(Math.min(1, (ct - 6.5) / 8)); yaw = lerp(50, 70, u); pitch = lerp(-45, -65, u); }
            } else { // step 2: overhead, yaw held at 0
                // Step 2 winds up over 6 ticks, so its swing runs from tick 6 to 8.5.
                if (ct < 6) { double u = ease(ct / 6); yaw = lerp(-20, 0, u); pitch = lerp(40, 135, u); }
                else if (ct < 8.5) { double u = easeIn((ct - 6) / 2.5); yaw = 0; pitch = lerp(135, -35, u); }
                else { double u = ease(Math.min(1, (ct - 8.5) / 8)); yaw = 0; pitch = lerp(-35, -55, u); }
            }
            // Yaw turns towards the side vector and pitch towards up. Yaw 0 with pitch 0 gives the
            // flat forward direction, and pitch 90 gives straight up.
            double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
            return f.method_1021(Math.cos(yr) * Math.cos(pr)).method_1019(r.method_1021(Math.sin(yr) * Math.cos(pr)))
                    .method_1019(up.method_1021(Math.sin(pr))).method_1029();
        }
        // idle: hangs back and down with a slow sway
        double orb = Math.sin(t * 0.12 - idx * 0.4) * 0.15;
        // At idle the whip points mostly down and back. Each later segment sits a little further
        // back and less far down, and sways ±0.15 sideways with a phase lag per segment.
        return f.method_1021(-0.45 - 0.03 * idx)
                .method_1019(r.method_1021(-0.25 + orb))
                .method_1019(up.method_1021(-0.9 + 0.035 * idx))
                .method_1029();
    }
    static double lerp(double a, double b, double u) { return a + (b - a) * u; }
    /**
     * For example, ease(0.5) = 0.75.
     */
    static double ease(double u) { double v = class_3532.method_15350(u, 0, 1); return 1 - (1 - v) * (1 - v); } // ease-out quad
    /**
     * For example, easeIn(0.5) = 0.25; both functions clamp u to 0–1 first.
     */
    static double easeIn(double u) { double v = class_3532.method_15350(u, 0, 1); return v * v; }

    /** Whirl charge: a gold band above the head with the mass orbiting on it. */
    static void whirlBand(class_1309 le, int tier, double t, float td) {
        // The band centre sits 0.55 above the head, the same point massCenter uses for tier 2.
        class_243 c = le.method_30950(td).method_1031(0, le.method_17682() + 0.55, 0);
        // Radius is 1.9 plus 0.25 per tier. w advances 0.62 radians per tick, about 10 ticks per
        // orbit.
        float R = 1.9f + 0.25f * tier;
        double w = t * 0.62;
        class_243 x = new class_243(1, 0, 0), z = new class_243(0, 0, 1);
        float drag = (float) w - (float) (2.4 + 0.25 * tier);
        int seg = q() == 2 ? 40 : q() == 1 ? 28 : 16;
        if (StarBreak.on("lines")) {
            StarMesh band = StarGl.begin(0, 1, StarGl.GOLD, StarGl.DEEP, c);
            band.param(0.8f, 0, 0, 0.9f);
            band.torus(c, new class_243(0, 1, 0), R, 0.05f, 32, 6);
            StarGl.end(band);
        }
        // dust ring under the caster every third tick
        class_243 feet = le.method_30950(td);
        // Smoke is drawn on every third whole tick, using t mod 12 as its age so the dust ring
        // repeats.
        if ((int) t % 3 == 0) smoke(feet, R * 0.9f, t % 12, 12, t);
        StarLight.hold("whirl" + le.method_5628(), c, 10 + tier);
        // The orbiting mass is drawn at duration 10, past its 4-tick ramp, so its size depends
        // only on the tier.
        massShell(c.method_1031(Math.cos(w) * R, 0, Math.sin(w) * R), new class_243(0, 1, 0), tier, 10, t, 1.0f);
    }

    /** Reverse cursed technique: a warm glow at the chest and a dark shell over the right hand. */
    static void rctGlow(StarAnchors.A an, class_1309 le, float dur, double t) {
        class_243 c = an.chest;
        // The glow ramps in over 6 ticks and fades out between 50 and 70 ticks; at 60 ticks the
        // fade is 0.5.
        float k = class_3532.method_15363(dur / 6, 0, 1), fade = class_3532.method_15363((70 - dur) / 20, 0, 1);
        StarMesh cloud = StarGl.begin(8, 1, StarGl.WARM, StarGl.GOLD_CORE, c);
        cloud.param(1, 0, 0, 0.85f * fade);
        cloud.sphere(c, 0.12f * k, 6, 10, 0.2f, (float) t * 0.1f);
        cloud.param(0, 0, 0, 0.4f * fade);
        cloud.sphere(c, 0.26f * k, 6, 10, 0.15f, (float) t * 0.13f);
        StarGl.end(cloud);
        // dark shell hugging the hand
        StarMesh rear = StarGl.begin(1, 2, StarGl.BLACK, StarGl.BLACK, an.rHand);
        rear.param(0.18f * fade, 0, 0, 1);
        rear.sphere(an.rHand, 0.09f, 6, 10, 0, 0);
        StarGl.end(rear);
    }

    /** Reveal charge cue; draws nothing. */
    static void revealCue(StarAnchors.A an, float dur, double t) {}

    /** Ward dome: a squashed hemisphere that rises over 6 ticks. */
    static void wardDome(class_243 base, double[] w, double t) {
        // k grows over 6 ticks from the stored start, which WARD_UP backdates so a raised dome
        // starts at full height.
        float k = class_3532.method_15363((float) (t - w[0]) / 6, 0, 1), a = (float) w[1];
        float R = TsukumoModule.CONFIG.wardRadius;
        StarMesh m = StarGl.begin(9, 0, StarGl.WHITE, StarGl.WING, base);
        // Level 0 uses 6 rings of 24 segments, level 1 uses 10 × 32, and level 2 uses 10 × 48.
        int cols = q() == 0 ? 6 : 10, rowsN = q() == 2 ? 48 : q() == 1 ? 32 : 24;
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rowsN; r++) {
                // Pitch limits scale with k, so at k = 0.5 the top row stops at 45 degrees and the
                // dome stays open at the top until it is fully grown.
                double u0 = Math.PI / 2 * c / cols * k, u1 = Math.PI / 2 * (c + 1) / cols * k; // height grows in
                double v0 = Math.PI * 2 * r / rowsN, v1 = Math.PI * 2 * (r + 1) / rowsN;
                class_243 d00 = dome(u0, v0), d01 = dome(u0, v1), d11 = dome(u1, v1), d10 = dome(u1, v0);
                m.param(a, 0, 0, 0.9f);
                m.quad(base.method_1019(d00.method_1021(R)), base.method_1019(d01.method_1021(R)),
                        base.method_1019(d11.method_1021(R)), base.method_1019(d10.method_1021(R)),
                        d00, d01, d11, d10,
                        (float) r / rowsN, (float) c / cols, (float) (r + 1) / rowsN, (float) (c + 1) / cols);
            }
        }
        StarGl.end(m);
        wards++;
    }
    /** Squashed hemisphere direction (unit) at pitch u / yaw v. */
    static class_243 dome(double u, double v) {
        // The height component is squashed to 55% before normalising, which gives a flatter dome.
        return new class_243(Math.cos(u) * Math.cos(v), Math.sin(u) * 0.55, Math.cos(u) * Math.sin(v)).method_1029();
    }

    static void bloodPool(class_243 feet, float dur, double t) {
        // The pool is never smaller than 15%, so it shows at once, and reaches full size after 50
        // ticks.
        float k = class_3532.method_15363(dur / 50, 0.15f, 1); // growth ramp, 50 ticks
        // Ground is searched from 0.2 above the feet; with no ground there is no pool.
        double gy = StarGround.y(feet.field_1352, feet.field_1351 + 0.2, feet.field_1350);
        if (Double.isNaN(gy)) return;
        class_243 g = new class_243(feet.field_1352, gy, feet.field_1350);
        StarMesh pool = StarGl.begin(5, 0, StarGl.GOLD, StarGl.GOLD, g);
        pool.rgb(0x6E0B12, 1);
        // Two flattened ellipsoids: a wide pool slightly off-centre, and a smaller patch in a
        // second colour whose offset grows with k.
        pool.ellipsoid(g.method_1031(0.1, 0.012, 0.15), 0.75f * k, 0.018f, 0.62f * k, 4, 18, 0.12f, (float) t * 0.02f);
        pool.rgb(0x8E141C, 1);
        pool.ellipsoid(g.method_1031(-0.25 * k, 0.016, -0.1 * k), 0.3f * k, 0.02f, 0.26f * k, 4, 14, 0.15f, (float) t * 0.03f);
        StarGl.end(pool);
        StarGround.mark("last.blood", g.field_1352, gy + 0.012, g.field_1350);
        lasts++;
    }

    /** Bind: a dark weight around the victim and a dent under it while grounded. */
    static void bindWeight(class_1309 v, double[] st, double t, float td) {
        class_243 c = v.method_30950(td);
        // Only the pull slot is read: 0 draws a faint strap and 1 the darkest.
        float k = (float) st[1];
        StarMesh strap = StarGl.begin(1, 2, StarGl.BLACK, StarGl.BLACK, c);
        strap.param(0.25f + 0.35f * k, 0, 0, 1); // darker as the pull grows
        // The strap is an ellipsoid at 42% of the body height, 0.42 wider than half the body
        // width.
        strap.ellipsoid(c.method_1031(0, v.method_17682() * 0.42, 0), v.method_17681() * 0.5f + 0.42f,
                v.method_17682() * 0.32f, v.method_17681() * 0.5f + 0.42f, 8, 14, 0, 0);
        StarGl.end(strap);
        // Grounded victims also get a dent whose depth grows with pull; a pull of 1 or more raises
        // it to tier 3, which adds cracks.
        if (v.method_24828()) dentNow(c, 0.9f, 0.04f + 0.08f * k, k >= 1 ? 3 : 1, t);
    }

    /** Launch tubes: works out the flight line but draws nothing. */
    static void launchTubes(class_1297 e, double[] st, double t, float td) {
        float since = (float) (t - st[0]);
        int kind = (int) st[1];
        class_3532.method_15363(1 - since / (float) st[2], 0, 1);
        class_243 v = e.method_18798();
        if (v.method_1027() < 0.01) return;
        class_243 dir = v.method_1029().method_22882();
        class_243 c = e.method_30950(td).method_1031(0, e.method_17682() * 0.5, 0);
    }

    // ═══ one-shot impacts ═════════════════════════════════════════════════════

    /**
     * Fist blow: impact at the target, a dark burst on a real hit, and a ground groove for
     * heavy grounded hits.
     */
    @Environment(EnvType.CLIENT)
    static final class FistBlow implements E {
        final int id, stage, tier, target;
        final class_243 dir;
        final double born;
        class_243 fist, at, g0, fwd; boolean grounded;

        FistBlow(int id, int stage, int tier, class_243 dir, int target, double born) {
            // The direction is stored normalised.
            this.id = id; this.stage = stage; this.tier = tier; this.dir = dir.method_1029();
            this.target = target; this.born = born;
        }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            class_1297 e = ent(id);
            // Stage 3 is a real hit and lasts 12 ticks. A hit at tier 4 or above also leaves a
            // groove, which keeps the effect alive for 70 ticks.
            boolean impact = stage == 3, land = impact && tier >= 4;
            double life = impact ? 12 : 5, groove = land ? 70 : life;
            if (age > groove) return false;
            // anchor on the first frame
            if (fist == null) {
                if (e == null) return false;
                StarAnchors.A an = e instanceof class_1309 le ? StarAnchors.get(le) : null;
                fist = an != null ? an.rHand : e.method_19538().method_1031(0, e.method_17682() * 0.62, 0)
                        .method_1019(dir.method_1021(0.5));
                class_1297 tv = ent(target);
                // The impact lands on the target's upper body, or 1.6 along the blow from the fist
                // when the target is not loaded.
                at = tv != null ? tv.method_19538().method_1031(0, tv.method_17682() * 0.55, 0)
                        : fist.method_1019(dir.method_1021(1.6));
                // A tier-4 hit gives 0.4 + 1.8 = 2.2, and a non-hit gives 0.35.
                float mag = impact ? 0.4f + 0.45f * tier : 0.35f; // real hits pop bigger
                LIVE.add(new StarImpact(at, new class_243(0, 1, 0), dir, mag, false, t));
                // Whether the entity is grounded is captured once here, and it decides the groove
                // for the effect's whole life.
                grounded = e.method_24828();
                fwd = (dir.method_18805(1, 0, 1).method_1027() < 1e-6 ? new class_243(0, 0, 1)
                        : dir.method_18805(1, 0, 1).method_1029());
                // The groove starts 0.6 ahead of the feet along the flattened blow direction.
                g0 = e.method_19538().method_1019(fwd.method_1021(0.6));
                // A grounded hit at tier 3 or above also places a grounded impact 1.2 ahead, if
                // ground is found there.
                if (impact && tier >= 3 && grounded) { // ground impact ahead of the feet
                    class_243 g = groundAt(e.method_19538().method_1019(dir.method_1021(1.2)).method_1031(0, 0.3, 0));
                    if (g != null) LIVE.add(new StarImpact(g, new class_243(0, 1, 0), null, 0.5f + 0.3f * tier, true, t));
                }
            }
            if (age <= life && e != null) {
                // appear falls from 1 to 0 over the life, while the dark sphere grows with ease
                // over its first 2 ticks.
                float appear = 1f - (float) (age / life), rise = impact ? tier : 1f;
                if (impact) { // dark burst at the target
                    StarMesh a = StarGl.begin(1, 2, StarGl.BLACK, StarGl.BLACK, at);
                    a.param(0.5f * appear, 0, 0, 1);
                    a.sphere(at, (0.25f + 0.1f * rise) * (float) ease(age / 2), 8, 12, 0, 0);
                    StarGl.end(a);
                    // Tier 5 and above also queues a lens for 9 ticks, whose thickness falls with
                    // the square of the remaining fraction.
                    if (tier >= 5 && age < 9 && StarBreak.on("lines")) {
                        float hit = (float) class_3532.method_15350(1 - age / 9, 0, 1);
                        StarVolume.queue(at, 0.075f * hit * hit + 0.005f, 2.4f, new class_243(0, 1, 0),
                                2.6f, 10, 0, 0, 1f, 1f, 0.8f, StarGl.GOLD_CORE, 1f, q() == 2 ? 48 : 32);
                    }
                }
            }
            // Effects without a groove, or started in the air, stop drawing here but stay in LIVE
            // until their life is over.
            if (groove == life || !grounded) return true;
            {
                // groove crawls out along the blow
                float appear = (float) Math.min(1, age / 4) * (3f + 1.5f * tier),
                      fade = (float) class_3532.method_15350((70 - age) / 25, 0, 1);
                // The groove length reaches 3 + 1.5 × tier over 4 ticks (9 blocks at tier 4) and
                // is split into 8 points. Width and depth fade out over the last 25 of its 70
                // ticks.
                int dirt = groundColor(g0);
                StarMesh g = StarGl.begin(7, 0, StarGl.GOLD, StarGl.GOLD, g0).snap(StarGround.NEAR, "fist.groove")
                        .localColors(0.62f);
                class_243[] pts = new class_243[8];
                for (int s = 0; s < pts.length; s++)
                    pts[s] = g0.method_1019(fwd.method_1021(appear * s / (pts.length - 1.0)));
                g.trench(pts, (0.55f + 0.1f * tier) * (0.4f + 0.6f * fade), 0.08f * fade,
                        surfaceColor(g0), darken(dirt, 0.5f),
                        (float) class_3532.method_15350(1 - age / 30, 0, 1));
                StarGl.end(g);
            }
            return true;
        }
    }

    /** Shell break; keeps its scattered bit directions but draws nothing. */
    @Environment(EnvType.CLIENT)
    static final class ShellBreak implements E {
        final class_243 c; final int tier; final double born;
        final class_243[] bits = new class_243[12];
        ShellBreak(class_243 c, int tier, double born) {
            this.c = c; this.tier = tier; this.born = born;
            // Twelve random unit directions, each scaled to a length of 0.08–0.14.
            for (int i = 0; i < bits.length; i++)
                bits[i] = new class_243(RNG.method_43059(), RNG.method_43059(), RNG.method_43059())
                        .method_1029().method_1021(0.08 + RNG.method_43057() * 0.06);
        }

        @Override public boolean render(double t, float td) {
            if (t - born > 10) return false;
            return false;
        }
    }

    /** Dark cracks radiating off the struck wall, with a chunk spray on the first frame. */
    @Environment(EnvType.CLIENT)
    static final class WallCrack implements E {
        final class_243 at, n; final int tier; final double born;
        final double[] len = new double[8], bend = new double[8];
        /**
         * Stays at -1 until the wall colour is sampled on the first frame.
         */
        int col = -1;
        /**
         * 1 means the wall is present; below 1 the cracks narrow and fade.
         */
        float support = 1;
        /**
         * Time of the last wall check; starting far in the past forces a check on the first frame.
         */
        double checked = -100;
        final class_2338 wall;
        WallCrack(class_243 at, class_243 n, int tier, double born) {
            // A zero normal falls back to +z; the wall cell is sampled 0.2 behind the hit surface.
            this.at = at; this.n = n.method_1027() < 1e-6 ? new class_243(0, 0, 1) : n.method_1029();
            this.tier = tier; this.born = born;
            this.wall = class_2338.method_49638(at.method_1020(this.n.method_1021(0.2)));
            // Eight crack lengths of 0.5–0.9 plus 0.15 per tier, each with a random bend.
            for (int i = 0; i < 8; i++) { len[i] = 0.5 + 0.4 * RNG.method_43057() + 0.15 * tier;
                bend[i] = RNG.method_43059() * 0.3; }
        }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            if (age > 100) return false;
            // Unless wallstay is on, the wall cell is checked every 6 ticks. Once it is no longer
            // solid, support drops below 1 and then loses 0.17 per frame, so the cracks vanish
            // within about six frames.
            if (t - checked >= 6 && !StarBreak.on("wallstay")) { // wall gone ⇒ the cracks fade out
                checked = t;
                if (!StarGround.solid(wall)) support = Math.min(support, 0.99f);
            }
            if (support < 1) support = Math.max(0, support - 0.17f);
            if (support <= 0) return false;
            // The wall colour is read once, on the first frame, while the block is still solid;
            // this also sprays chunks dated to the effect's birth.
            if (col < 0) { // sample on first frame: the block is solid then
                class_310 mc = class_310.method_1551();
                col = mc.field_1687 == null ? 0x707070
                        : mc.field_1687.method_8320(wall).method_26205(mc.field_1687, wall).field_16011;
                if (col == 0) col = 0x707070;
                chunks(at.method_1019(n.method_1021(0.2)), col, q() == 2 ? 16 : q() == 1 ? 9 : 5, 0.25f, born);
            }
            // Cracks grow out over 6 ticks and fade over the last 30 of 100.
            float grow = (float) ease(age / 6);
            float alpha = (float) class_3532.method_15350((100 - age) / 30, 0, 1) * support;
            // radial cracks
            class_243[] b = GarudaSpine.basis(n);
            class_243 c = at.method_1019(n.method_1021(0.012)); // hugs the surface
            StarMesh w = StarGl.begin(7, 0, StarGl.GOLD, StarGl.GOLD, at);
            w.rgb(darken(col, 0.35f), alpha * 0.6f);
            float wM = 0.3f + 0.7f * support; // cracks narrow as support fades
            for (int i = 0; i < 8; i++) {
                // Eight spokes 45 degrees apart, each bent through a shifted midpoint.
                double a = i * Math.PI / 4 + bend[i] * 0.3;
                class_243 dir = b[0].method_1021(Math.cos(a)).method_1019(b[1].method_1021(Math.sin(a)));
                class_243 mid = c.method_1019(dir.method_1021(len[i] * 0.5 * grow))
                        .method_1019(b[0].method_1021(bend[i] * 0.1)); // bent midpoint
                class_243 tip = c.method_1019(dir.method_1021(len[i] * grow));
                wallGroove(w, new class_243[]{c, mid, tip}, 0.07f * wM, 0.05f * wM);
            }
            int lat = 16; // 16-sided ring around the impact
            class_243[] outline = new class_243[lat + 1];
            for (int s = 0; s <= lat; s++) {
                double a2 = 2 * Math.PI * s / lat;
                // The outline radius grows to 0.32 along with the cracks.
                outline[s] = c.method_1019(b[0].method_1021(Math.cos(a2) * 0.32 * grow))
                        .method_1019(b[1].method_1021(Math.sin(a2) * 0.32 * grow));
            }
            wallGroove(w, outline, 0.06f * wM, 0.06f * wM);
            StarGl.end(w);
            return true;
        }

        /** Beveled groove along a polyline on the wall. */
        void wallGroove(StarMesh w, class_243[] pts, float bw, float dep) {
            // Each segment gets four quads: two trough walls from the surface edge down to dep
            // behind it, and two rims reaching out to 0.8 × bw on each side. Zero-length segments
            // are skipped.
            for (int s = 0; s < pts.length - 1; s++) {
                class_243 a = pts[s], b = pts[s + 1], dl = b.method_1020(a);
                if (dl.method_1027() < 1e-8) continue;
                // side is the segment direction crossed with the wall normal, so it lies in the
                // wall plane.
                class_243 side = dl.method_1036(n).method_1029().method_1021(bw * 0.5),
                     in = n.method_1021(-dep), surf = n.method_1021(0.02); // just out of the wall
                w.flat(a.method_1019(side).method_1019(surf), b.method_1019(side).method_1019(surf),
                        b.method_1019(in), a.method_1019(in), 0, 0, 1, 1);  // trough
                w.flat(b.method_1020(side).method_1019(surf), a.method_1020(side).method_1019(surf),
                        a.method_1019(in), b.method_1019(in), 0, 0, 1, 1);
                w.flat(a.method_1019(side.method_1021(1.6)), b.method_1019(side.method_1021(1.6)),
                        b.method_1019(side).method_1019(surf), a.method_1019(side).method_1019(surf), 0, 0, 1, 1); // + rims
                w.flat(b.method_1020(side.method_1021(1.6)), a.method_1020(side.method_1021(1.6)),
                        a.method_1020(side).method_1019(surf), b.method_1020(side).method_1019(surf), 0, 0, 1, 1);
            }
        }

    }

    /** Records a body trail path (durations in ticks); nothing is drawn from it. */
    @Environment(EnvType.CLIENT)
    static final class Trail implements E {
        final int id, life, n; final float r; final double born;
        final List<class_243> path = new ArrayList<>();
        Trail(int id, double born, int life, int n, float r) { this.id = id; this.born = born; this.life = life; this.n = n; this.r = r; }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            class_1297 e = ent(id);
            if (age > life + 10 || e == null) return false;
            if (age < life) {
                class_243 p = e.method_30950(td).method_1031(0, e.method_17682() * 0.45, 0);
                // A new point is recorded only after the entity moves more than 0.2 blocks, that
                // is a squared distance of 0.04.
                if (path.isEmpty() || path.get(path.size() - 1).method_1025(p) > 0.04) path.add(p);
            }
            if (path.size() < 2) return true;
            float envf = (float) class_3532.method_15350(1 - (age - life) / 10, 0, 1);
            path.get(path.size() - 1).method_1020(path.get(0));
            return envf > 0;
        }
    }

    /** Landing dust ring. */
    @Environment(EnvType.CLIENT)
    static final class LandRing implements E {
        final class_243 at; final float r; final double born; final int life;
        LandRing(class_243 at, float r, double born, int life) { this.at = at; this.r = r; this.born = born; this.life = life; }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            // Kept for 14 ticks past its life; smoke itself stops drawing 10 ticks after its own
            // life.
            if (age > life + 14) return false;
            smoke(at, r, age, 14, t);
            return true;
        }
    }

    /** Dust puffs in a ring on the ground around {@code at}, fading out. */
    static void smoke(class_243 at, float r, double age, int life, double t) {
        if (age > life + 10) return;
        // fade runs from 1 at age 0 down to 0 at life + 10.
        float fade = (float) class_3532.method_15350(1 - age / (life + 10), 0, 1);
        int puffs = q() == 2 ? 8 : q() == 1 ? 5 : 3;
        int dirt = groundColor(at);
        StarMesh m = StarGl.begin(6, 0, StarGl.GOLD, StarGl.GOLD, at);
        for (int i = 0; i < puffs; i++) {
            double a = i * Math.PI * 2 / puffs + 0.3;
            // Puffs spread outward from 0.5r to 1.4r as the ring ages, and grow from 0.8 to 1.3
            // times their base size.
            double d = r * (0.5 + 0.9 * ease(age / life));
            double x = at.field_1352 + Math.cos(a) * d, z = at.field_1350 + Math.sin(a) * d;
            double gy = StarGround.y(x, at.field_1351, z);
            // Puffs over no ground are skipped.
            if (Double.isNaN(gy)) continue;
            float size = (0.22f + 0.1f * (i % 3)) * (0.8f + 0.5f * (float) ease(age / life));
            class_243 c = new class_243(x, gy + size * 0.55 + 0.05 * Math.sin(i), z); // cloud, not a plate
            m.rgb(lighten(dirt, 0.25f), 0.55f * fade);
            m.ellipsoid(c, size, size * 0.7f, size, 5, 8, 0.25f, (float) t * 0.05f + i);
        }
        StarGl.end(m);
    }
    static int lighten(int c, float k) {
        // Moves each channel k of the way towards 255; for example, lighten(0x000000, 0.25) gives
        // 0x3F3F3F.
        int rr = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, bb = c & 0xFF;
        return (int) (rr + (255 - rr) * k) << 16 | (int) (gg + (255 - gg) * k) << 8 | (int) (bb + (255 - bb) * k);
    }

    /** Pop; draws nothing. */
    @Environment(EnvType.CLIENT)
    static final class Pop implements E {
        final class_243 at, dir; final float r; final double born; final int life;
        Pop(class_243 at, class_243 dir, float r, double born, int life) {
            this.at = at; this.dir = dir.method_1027() < 1e-6 ? new class_243(0, 1, 0) : dir.method_1029();
            this.r = r; this.born = born; this.life = life;
        }

        @Override public boolean render(double t, float td) {
            if (t - born > life) return false;
            return false;
        }
    }

    /**
     * Ground dent that eases in over 3 ticks and fades out; it also fades away once the
     * ground under it is gone.
     */
    @Environment(EnvType.CLIENT)
    static final class Dent implements E {
        final class_243 at; final float r, depth, residue; final double born;
        final int life; float support = 1;
        Dent(class_243 at, float r, float depth, double born, int life, float residue) {
            this.at = at; this.r = r; this.depth = depth; this.born = born; this.life = life;
            this.residue = residue;
        }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            if (age > life) return false;
            // Support rises or falls by 0.05 per frame depending on whether ground is found at the
            // dent, so a dent over removed ground is gone after at most 20 frames.
            support = Double.isNaN(StarGround.y(at.field_1352, at.field_1351, at.field_1350))
                    ? Math.max(0, support - 0.05f) : Math.min(1, support + 0.05f);
            if (support <= 0) return false;
            // k eases in over 3 ticks and out over the last 40% of the life; with a life of 14,
            // fading starts after 8.4 ticks.
            float k = (float) class_3532.method_15350(Math.min(age / 3, (life - age) / (life * 0.4)), 0, 1) * support;
            int dirt = groundColor(at), grass = surfaceColor(at);
            StarMesh m = StarGl.begin(7, 0, StarGl.GOLD, StarGl.GOLD, at).snap(StarGround.NEAR, "dent")
                    .localColors(0.62f);
            // Residue also scales with k.
            m.dent(at, r, depth * k, q() == 0 ? 16 : 24, q() == 0 ? 4 : 6, grass, darken(dirt, 0.42f), residue * k);
            StarGl.end(m);
            return true;
        }
    }

    /** Marks along a flying garuda ball's path. */
    @Environment(EnvType.CLIENT)
    static final class BallTrail implements E {
        final int id, tier; final double born;
        final List<double[]> marks = new ArrayList<>(); // x y z vx vy vz t
        class_243 last;
        BallTrail(int id, int tier, double born) { this.id = id; this.tier = tier; this.born = born; }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            class_1297 e = ent(id);
            // Marks are recorded only while the entity is a garuda in mode 4.
            boolean airborne = e instanceof GarudaEntity g && g.mode() == 4;
            if (airborne) {
                class_243 p = e.method_30950(td).method_1031(0, 0.31, 0), v = e.method_18798();
                int cap = q() == 2 ? 12 : q() == 1 ? 8 : 4;
                // A mark is added after moving 0.8 or more since the last one, keeping at most 12,
                // 8 or 4 marks by level.
                if (last == null || last.method_1025(p) > 0.8 * 0.8) {
                    marks.add(new double[]{p.field_1352, p.field_1351, p.field_1350, v.field_1352, v.field_1351, v.field_1350, t});
                    if (marks.size() > cap) marks.remove(0);
                    last = p;
                }
            }
            // Marks older than 8 ticks drop off.
            marks.removeIf(m -> t - m[6] > 8);
            // Once no marks remain and either the ball has stopped flying or 60 ticks have passed,
            // the effect survives only during its first 4 ticks.
            if (marks.isEmpty() && (!airborne || age > 60)) return age < 4;
            return true;
        }
    }

    /** Gore pieces thrown off a smashed body, settling into a blood smear. */
    @Environment(EnvType.CLIENT)
    static final class Gore implements E {
        final class_243 at;
        final double born;
        final class_243[] p, v;
        final int[] col;
        final float[] s;
        final boolean[] rest;
        double last;
        Gore(class_243 at, class_243 dir, double born, int n) {
            this.at = at; this.born = born;
            last = born;
            p = new class_243[n]; v = new class_243[n]; col = new int[n]; s = new float[n]; rest = new boolean[n];
            class_243 d = dir.method_1027() < 1e-6 ? new class_243(0, 0, 1) : dir.method_1029();
            for (int i = 0; i < n; i++) {
                p[i] = at;
                // All pieces start at the smash point, moving 0.15 along the body's direction plus
                // jitter and 0.12–0.27 upward.
                v[i] = d.method_1021(0.15).method_1031(RNG.method_43059() * 0.12, 0.12 + RNG.method_43057() * 0.15,
                        RNG.method_43059() * 0.12);
                // Indices 0, 4, 8 and so on take the first colour, other even indices the second,
                // and odd ones the third.
                col[i] = i % 4 == 0 ? 0xE8E1D2 : i % 2 == 0 ? 0x7A0F14 : 0xA3202A;
                s[i] = 0.05f + RNG.method_43057() * 0.06f;
            }
        }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            if (age > 90) return false;
            // Elapsed ticks are clamped to 0–3, as for flung blocks.
            double dt = Math.max(0, Math.min(3, t - last)); last = t;
            StarMesh m = StarGl.begin(5, 0, StarGl.GOLD, StarGl.GOLD, at);
            for (int i = 0; i < p.length; i++) {
                for (double step = 0; step < dt; step++) fall(i);
                // Resting pieces re-probe their ground on staggered ticks, where t + i is
                // divisible by 6, and fall again if the ground is gone or lies more than 0.2
                // below.
                if (rest[i] && ((long) t + i) % 6 == 0) {
                    double gy = StarGround.y(p[i].field_1352, p[i].field_1351, p[i].field_1350);
                    if (Double.isNaN(gy) || gy < p[i].field_1351 - s[i] - 0.2) { rest[i] = false; v[i] = class_243.field_1353; }
                }
                m.rgb(col[i], 1);
                double spinAge = rest[i] ? 0 : age;
                // Pieces are slightly flattened boxes, and their spin stops once they rest.
                m.boxRot(p[i], s[i], s[i] * 0.8, s[i] * 1.2, i + spinAge * 0.3, i * 0.7, 0);
                if (rest[i]) StarGround.mark("gore.piece", p[i].field_1352, p[i].field_1351 - s[i] * 0.8, p[i].field_1350);
            }
            StarGl.end(m);
            // After 4 ticks a smear grows in over 20 ticks and fades over the last 20 of 90,
            // provided ground is found under the smash point.
            if (age > 4) {
                double gy = StarGround.y(at.field_1352, at.field_1351, at.field_1350);
                if (!Double.isNaN(gy))
                    bloodSmear(new class_243(at.field_1352, gy, at.field_1350),
                            (float) class_3532.method_15350((age - 4) / 20, 0, 1)
                            * (float) class_3532.method_15350((90 - age) / 20, 0, 1), t);
            }
            return true;
        }

        void fall(int i) {
            if (rest[i]) return;
            // Gravity is 0.04 per step with 3% drag. Landing below 0.12 vertical speed rests the
            // piece; faster pieces bounce with 25% of the vertical speed.
            v[i] = v[i].method_1031(0, -0.04, 0).method_1021(0.97);
            class_243 np = p[i].method_1019(v[i]);
            double gy = StarGround.y(np.field_1352, Math.max(np.field_1351, p[i].field_1351), np.field_1350);
            if (!Double.isNaN(gy) && np.field_1351 - s[i] * 0.8 < gy) {
                np = new class_243(np.field_1352, gy + s[i] * 0.8, np.field_1350);
                if (Math.abs(v[i].field_1351) < 0.12) { rest[i] = true; v[i] = class_243.field_1353; }
                else v[i] = new class_243(v[i].field_1352 * 0.5, -v[i].field_1351 * 0.25, v[i].field_1350 * 0.5);
            }
            p[i] = np;
        }
    }

    static void bloodSmear(class_243 g, float k, double t) {
        // Near-zero weights skip both the drawing and the ground mark.
        if (k <= 0.01f) return;
        StarMesh m = StarGl.begin(5, 0, StarGl.GOLD, StarGl.GOLD, g);
        m.rgb(0x6E0B12, 1);
        m.ellipsoid(g.method_1031(0, 0.012, 0), 0.5f * k, 0.015f, 0.38f * k, 3, 14, 0.15f, (float) t * 0.02f);
        StarGl.end(m);
        StarGround.mark("gore.smear", g.field_1352, g.field_1351 + 0.012, g.field_1350);
    }

    @Environment(EnvType.CLIENT)
    static final class Crescent implements E {
        final class_1309 owner; final int step; final double born;
        Crescent(class_1309 owner, int step, double born) { this.owner = owner; this.step = step; this.born = born; }

        @Override public boolean render(double t, float td) {
            // Kept for 13 ticks, or 15 for step 2.
            if (t - born > (step == 2 ? 6 : 4) + 9) return false;
            return true;
        }
    }

    /** Whip ground wave: a groove along the line and a ridge of earth running out along it. */
    @Environment(EnvType.CLIENT)
    static final class GroundWave implements E {
        final class_243 at, dir; final double born;
        GroundWave(class_243 at, class_243 dir, double born) {
            // The direction is flattened to the horizontal and normalised.
            this.at = at; this.dir = dir.method_18805(1, 0, 1).method_1029(); this.born = born;
        }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            StarRageConfig config = TsukumoModule.CONFIG;
            if (age > 70) return false;
            int dirt = groundColor(at);
            // The groove starts whipReach + 1 − whipInner behind at, runs whipReach + whipWave
            // long, and grows out over 6 ticks.
            class_243 start = at.method_1020(dir.method_1021(config.whipReach + 1f - config.whipInner));
            float len = config.whipReach + config.whipWave;
            float grow = (float) Math.min(1, age / 6);
            // About one point per block, never fewer than 4; a fully grown 7.5-block wave has 8
            // points.
            int n = Math.max(4, (int) (len * grow / 1.0) + 1);
            class_243[] pts = new class_243[n];
            for (int i = 0; i < n; i++) pts[i] = start.method_1019(dir.method_1021(len * grow * i / (n - 1.0)));
            float fade = (float) class_3532.method_15350((70 - age) / 25, 0, 1);
            StarMesh m = StarGl.begin(7, 0, StarGl.GOLD, StarGl.GOLD, at).snap(StarGround.NEAR, "whip.groove")
                    .localColors(0.62f);
            // Width and depth fade over the last 25 of the 70 ticks.
            m.trench(pts, config.whipWaveWidth * 1.6f * (0.5f + 0.5f * fade), 0.1f * fade, surfaceColor(at),
                    darken(dirt, 0.5f), (float) class_3532.method_15350(1 - age / 40, 0, 1));
            StarGl.end(m);
            // For the first 8 ticks a ridge front sweeps the full length. It is made of seven
            // boxes across the line, 0.38 apart with the middle one highest, each dropped onto the
            // ground beneath it and followed by smoke.
            if (age < 8) {
                class_243 front = start.method_1019(dir.method_1021(age / 8 * len));
                class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
                StarMesh ridge = StarGl.begin(5, 0, StarGl.GOLD, StarGl.GOLD, front);
                ridge.rgb(dirt, 1);
                for (int i = -3; i <= 3; i++) {
                    class_243 q = front.method_1019(side.method_1021(i * 0.38));
                    double gy = StarGround.y(q.field_1352, at.field_1351, q.field_1350);
                    if (Double.isNaN(gy)) continue;
                    ridge.boxRot(new class_243(q.field_1352, gy + 0.14 - 0.025 * Math.abs(i), q.field_1350), 0.2, 0.15, 0.36,
                            Math.atan2(-dir.field_1352, dir.field_1350), 0.3, 0);
                    StarGround.mark("whip.ridge", q.field_1352, gy, q.field_1350);
                }
                StarGl.end(ridge);
                smoke(new class_243(front.field_1352, at.field_1351, front.field_1350), 0.6f, age, 8, t);
            }
            return true;
        }
    }

    /** Whirl burst: an expanding shell, radial grooves and a ring of dust. */
    @Environment(EnvType.CLIENT)
    static final class WhirlRing implements E {
        final class_243 at; final int tier; final double born;
        WhirlRing(class_243 at, int tier, double born) { this.at = at; this.tier = tier; this.born = born; }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            if (age > 70) return false;
            // The radius comes from the whirl config.
            float R = TsukumoModule.CONFIG.whirlRadius;
            float grow = (float) class_3532.method_15350(age / 8, 0, 1);
            int q = q();
            // For 14 ticks an expanding shell sits 0.9 above the ground; it reaches full radius at
            // 9 ticks and thins out to nothing at 14.
            if (age < 14)
                StarVolume.shell(at.method_1031(0, 0.9, 0),
                        R * (float) ease(class_3532.method_15350(age / 9, 0, 1)), 0.7f,
                        0.07f * (float) class_3532.method_15350(1 - age / 14, 0, 1), 0.9f, StarGl.GOLD, 1f);
            int dirt = groundColor(at), grass = surfaceColor(at);
            float fade = (float) class_3532.method_15350((70 - age) / 25, 0, 1);
            StarMesh m = StarGl.begin(7, 0, StarGl.GOLD, StarGl.GOLD, at).snap(StarGround.NEAR, "whirl.groove")
                    .localColors(0.62f);
            // Twelve grooves start 1.4 out and reach 55%, 65% or 75% of the radius by index mod 3,
            // growing fully in over 8 ticks. The tier rotates the pattern by 0.13 radians per
            // level.
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * 2 * i / 12 + 0.13 * tier;
                class_243 dir = new class_243(Math.cos(a), 0, Math.sin(a));
                class_243 start = at.method_1019(dir.method_1021(1.4));
                double reach = R * (0.55 + 0.1 * (i % 3)) * grow;
                // At least 3 points, about one per block of reach.
                int n = Math.max(3, (int) (reach / 1.0) + 1);
                class_243[] pts = new class_243[n];
                for (int s = 0; s < n; s++) pts[s] = start.method_1019(dir.method_1021(reach * s / (n - 1.0)));
                m.trench(pts, 0.9f * (0.5f + 0.5f * fade), 0.07f * fade, grass, darken(dirt, 0.5f),
                        (float) class_3532.method_15350(1 - age / 50, 0, 1) * 0.5f);
            }
            StarGl.end(m);
            // Dust puffs sit on a ring at 70% of the radius, which grows with the burst.
            int puffs = q == 2 ? 12 : q == 1 ? 6 : 3;
            for (int i = 0; i < puffs; i++) {
                double a = i * Math.PI * 2 / puffs;
                smoke(at.method_1031(Math.cos(a) * R * 0.7 * grow, 0, Math.sin(a) * R * 0.7 * grow), 0.7f, age, 16, t);
            }
            return true;
        }
    }

    @Environment(EnvType.CLIENT)
    static final class HealRings implements E {
        final int id; final double born;
        HealRings(int id, double born) { this.id = id; this.born = born; }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            class_1297 e = ent(id);
            // Lasts 14 ticks, and ends early if the caster is not loaded.
            return !(age > 14) && e != null;
        }
    }

    @Environment(EnvType.CLIENT)
    static final class WaistRing implements E {
        final int id, life; final double born; final boolean caster;
        WaistRing(int id, double born, int life, boolean caster) { this.id = id; this.born = born; this.life = life; this.caster = caster; }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            class_1297 e = ent(id);
            if (!(age > life) && e != null && e.method_5805()) {
                float grow = (float) ease(age / 8);
                float alpha = (float) class_3532.method_15350((life - age) / 20, 0, 1) * (caster ? 1f : 0.55f);
                e.method_30950(td).method_1031(0, e.method_17682() * 0.5, 0);
                return false;
            }
            return false;
        }
    }

    /** A dead garuda's spine and wing bones falling apart and settling on the ground. */
    @Environment(EnvType.CLIENT)
    static final class Crumble implements E {
        final double born;
        final class_243[] p, v;
        final boolean[] wing, rest;
        final class_243 at;
        double last;
        Crumble(int garudaId, double born) {
            this.born = born;
            last = born;
            GarudaSpine.Pose pose = GarudaSpine.get(garudaId);
            class_1297 e = ent(garudaId);
            at = e == null ? class_243.field_1353 : e.method_19538();
            // Positions come from the cached spine pose: 13 joints, then the wing roots. A missing
            // pose or wing root falls back to the entity position, or to the origin when the
            // entity is not loaded.
            int n = 21; // 13 spine joints + 8 wing roots
            p = new class_243[n]; v = new class_243[n]; wing = new boolean[n]; rest = new boolean[n];
            for (int i = 0; i < n; i++) {
                p[i] = pose != null && i <= 12 ? pose.j[i]
                        : pose != null && pose.wingRoot[i - 12 - 1] != null ? pose.wingRoot[i - 12 - 1] : at;
                // Each piece gets a random sideways kick and 0.15–0.30 of upward speed.
                v[i] = new class_243(RNG.method_43059() * 0.12, 0.15 + RNG.method_43057() * 0.15, RNG.method_43059() * 0.12);
                wing[i] = i > 12;
            }
        }

        /**
         * Spine boxes taper from 0.18 at joint 0 to 0.108 at joint 12, and wing pieces are thin.
         */
        float half(int i) { return wing[i] ? 0.035f : 0.18f - 0.006f * i; }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            if (age > 60) return false;
            // Elapsed ticks are clamped to 0–3. The fall uses 0.035 gravity and 3% drag, rests
            // below 0.1 vertical speed, and otherwise bounces with 55% of the horizontal and 30%
            // of the vertical speed.
            double dt = Math.max(0, Math.min(3, t - last)); last = t;
            // Fades out over the last 14 of 60 ticks.
            float fade = (float) class_3532.method_15350((60 - age) / 14, 0, 1);
            StarMesh m = StarGl.begin(5, 0, StarGl.GOLD, StarGl.GOLD, at);
            for (int i = 0; i < p.length; i++) {
                for (double s = 0; s < dt && !rest[i]; s++) {
                    v[i] = v[i].method_1031(0, -0.035, 0).method_1021(0.97);
                    class_243 np = p[i].method_1019(v[i]);
                    double gy = StarGround.y(np.field_1352, Math.max(np.field_1351, p[i].field_1351), np.field_1350);
                    if (!Double.isNaN(gy) && np.field_1351 - half(i) < gy) {
                        np = new class_243(np.field_1352, gy + half(i), np.field_1350);
                        if (Math.abs(v[i].field_1351) < 0.1) { rest[i] = true; v[i] = class_243.field_1353; }
                        else v[i] = new class_243(v[i].field_1352 * 0.55, -v[i].field_1351 * 0.3, v[i].field_1350 * 0.55);
                    }
                    p[i] = np;
                }
                // Resting pieces re-check the ground on staggered ticks and fall again from where
                // they lay.
                if (rest[i] && ((long) t + i) % 6 == 0) {
                    double gy = StarGround.y(p[i].field_1352, p[i].field_1351, p[i].field_1350);
                    if (Double.isNaN(gy) || gy < p[i].field_1351 - half(i) - 0.2) rest[i] = false;
                }
                double spinAge = rest[i] ? 0 : age;
                if (wing[i]) {
                    m.rgb(0xA9B0EA, fade);
                    m.boxRot(p[i], 0.09, 0.035, 0.55, i + spinAge * 0.2, rest[i] ? 0 : i, 0);
                } else {
                    // Spine boxes alternate two colours, while wing pieces are long, flat slats.
                    m.rgb(i % 2 == 0 ? 0xD8D6CC : 0x3A3632, fade);
                    double h = half(i);
                    m.boxRot(p[i], h, h, 0.18, i * 0.7 + spinAge * 0.25, rest[i] ? 0 : i, 0);
                }
                if (rest[i]) StarGround.mark("garuda.bone", p[i].field_1352, p[i].field_1351 - half(i), p[i].field_1350);
            }
            StarGl.end(m);
            return true;
        }
    }

    /** A small cube of debris: falls, bounces off walls and ground, then rests. */
    @Environment(EnvType.CLIENT)
    static final class Chunk implements E {
        class_243 p, v;
        final int col, life; final float s; final double born; final boolean glow;
        double last; boolean rest;
        final double spin = RNG.method_43058() * 6;
        Chunk(class_243 p, class_243 v, int col, float s, double born, int life, boolean glow) {
            this.p = p; this.v = v; this.col = col; this.s = s; this.born = born; this.life = life; this.glow = glow;
            last = born;
        }

        @Override public boolean render(double t, float td) {
            double age = t - born;
            if (age > life) return false;
            // Unlike the other falling effects, the elapsed time here is not capped, so every
            // elapsed tick runs a step.
            double dt = Math.max(0, t - last); last = t;
            class_310 mc = class_310.method_1551();
            for (double step = 0; step < dt && mc.field_1687 != null; step++) {
                if (rest) {
                    // While resting, each step on a tick divisible by 6 checks the ground. If the
                    // ground is still there the loop stops; otherwise falling resumes in the same
                    // step.
                    if ((long) (t + step) % 6 == 0) {
                        double gy = StarGround.y(p.field_1352, p.field_1351, p.field_1350);
                        if (Double.isNaN(gy) || gy < p.field_1351 - s - 0.2) rest = false;
                    }
                    if (rest) break;
                }
                // Gravity is 0.04 with 4% drag per step.
                v = v.method_1031(0, -0.04, 0).method_1021(0.96);
                class_243 np = p.method_1019(v);
                // blocked sideways but free straight down ⇒ bounce off the wall
                if (!GroundSnap.free(mc.field_1687, np.field_1352, np.field_1351, np.field_1350, GroundSnap.Fluid.IGNORE)
                        && GroundSnap.free(mc.field_1687, p.field_1352, np.field_1351, p.field_1350, GroundSnap.Fluid.IGNORE)) {
                    // If the new position is blocked but the point straight below the old one is
                    // free, the chunk hits a wall: it keeps its x and z and reverses its
                    // horizontal speed at 40%.
                    v = new class_243(-v.field_1352 * 0.4, v.field_1351, -v.field_1350 * 0.4);
                    np = new class_243(p.field_1352, np.field_1351, p.field_1350);
                }
                double gy = StarGround.y(np.field_1352, Math.max(np.field_1351, p.field_1351), np.field_1350);
                // Ground contact rests the chunk below 0.1 vertical speed; otherwise it bounces
                // with half the horizontal and 30% of the vertical speed.
                if (!Double.isNaN(gy) && np.field_1351 - s < gy) {
                    np = new class_243(np.field_1352, gy + s, np.field_1350);
                    if (Math.abs(v.field_1351) < 0.1) { rest = true; v = class_243.field_1353; }
                    else v = new class_243(v.field_1352 * 0.5, -v.field_1351 * 0.3, v.field_1350 * 0.5);
                }
                p = np;
            }
            // Chunks shrink to nothing over their last 8 ticks.
            float k = (float) class_3532.method_15350((life - age) / 8, 0, 1);
            StarMesh m = StarGl.begin(5, 0, StarGl.GOLD, StarGl.GOLD, p);
            m.rgb(col, 1);
            float sz = s * k;
            double spinAge = rest ? 0 : age;
            m.boxRot(p, sz, sz, sz, spin + spinAge * 0.2, spin * 0.5 + spinAge * 0.15, 0);
            StarGl.end(m);
            // Only resting chunks leave a ground mark at their base.
            if (rest) StarGround.mark("chunk", p.field_1352, p.field_1351 - s, p.field_1350);
            return true;
        }
    }
}
