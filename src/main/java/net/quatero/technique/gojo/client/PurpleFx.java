/*
 * Client-side visuals and sound for the purple technique, fed by two network handlers and driven
 * each tick and frame. onFx and onChant decode payloads into a per-caster Hold (chant progress,
 * lock, aim tube, end time) and a per-ball SHOTS record, and spawn one-shot effects through Fx.
 * tick() prunes finished holds, counts down the fire flash, computes how strongly another caster's
 * tube covers the local player, and records each flying ball's trail. render() draws forming balls
 * at the caster's hand and flying balls from those maps, and beforePost() sets the screen tint,
 * mono flash, lens and twist from the same state. All state is static and shared, and clear()
 * resets every map, the fire flash countdown and the mono flag.
 */
package net.quatero.technique.gojo.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.gojo.GojoSounds;
import net.quatero.technique.gojo.Purple;
import net.quatero.technique.gojo.PurpleEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import net.quatero.technique.gojo.GojoNet;

/**
 * Client-only and never instantiated; callers share one static copy of every map and counter until
 * clear() empties them.
 */
@Environment(EnvType.CLIENT)
final class PurpleFx {

    private PurpleFx() {}

    // ---- textures  ----
    static final class_2960 NEBULA      = Draw.tex("fx/purple_nebula");
    static final class_2960 FLARE8      = Draw.tex("fx/flare8");
    static final class_2960 GROOVE      = Draw.tex("fx/purple_groove");
    static final class_2960 CHANT_RING  = Draw.tex("fx/chant_ring_gojo");
    static final class_2960 THIN        = Draw.tex("fx/ring_thin");
    static final class_2960 SWIRL       = Draw.tex("fx/swirl_decal");

    // ---- palette ----
    static final int CORE = 0xfbf3fc;
    /**
     * Palette entries are packed RGB with no alpha; opacity is always supplied separately, either
     * through Draw.argb's first argument or a particle's fade.
     */
    static final int PURPLE = 0x8815e5;
    static final int MAGENTA = 0xd90fec;
    static final int DEEP = 0x3d03bf;
    static final int EDGE = 0xd9b8f5;
    static final int RED = 0xde0545;
    static final int BLUE = 0x1486ea;
    static final int MOTE = 0xed99f5;
    static final int BOLT = 0xb768d6;
    static final int BOLT_HI = 0xf4dcf8;
    static final int DARK = 0x24046a;

    // size factor for billboards drawn with the thin ring texture
    private static final float THIN_BOARD = 1.1428572F;

    private static final String[] CAPTION = {"kuko", "henko", "karasu", "hyori"};
    private static final String[] BLUE_CAPTION = {"b_isou", "tasogare", "chie"};

    /**
     * One random source shared by particle jitter, lifetimes and the hold bolts; renderBall seeds
     * its own per bolt instead so its shell lightning stays the same across frames within a step.
     */
    private static final class_5819 R = class_5819.method_43047();
    private static final int LENS_PRIORITY = 4;

    // ===================== per-entity client state =====================

    @Environment(EnvType.CLIENT)
    private static final class Hold {
        /**
         * Entity id of the caster; the key in HOLDS equals this value.
         */
        final int caster;
        /**
         * Creation time of the hold; renderForm and tick measure the 8-unit chant delay and the 8
         * to 30 convergence from it.
         */
        final double born;
        double formedAt = -1;   // -1 = still orbiting the hand
        /**
         * Set by a lock line or a flick; while not negative the cue reaches full strength and the
         * formed ball is drawn 15 percent larger.
         */
        double lockedAt = -1;
        /**
         * MAX_VALUE means the ball is still held; fire and cancel lower it with Math.min to start
         * the fade, and the first end time wins.
         */
        double endAt = Double.MAX_VALUE;
        /**
         * Highest chant line seen (1 to 4); renderForm sizes the formed ball as 0.62 + 0.13 *
         * lines, so four lines give 1.14.
         */
        int lines;
        /**
         * Charge value from the latest chant, lock, aim or fire payload; feeds hitRadius for the
         * cue tube test.
         */
        float out = 1f;
        /**
         * Tube geometry stays null until a lock, aim or fire payload sets it; the cue test in tick
         * requires origin and dir to be non-null.
         */
        class_243 origin, dir; float length;
        /**
         * Starts far in the past so the 9-unit recent-tube window in tick is closed until a form,
         * lock or aim message stamps it.
         */
        double tubeAt = -100;
        /**
         * cancelled stops the hand motes; cancelFormed stretches the fade from 4 to 8 units in
         * renderForm.
         */
        boolean cancelled, cancelFormed;

        /**
         * Every hold starts unformed, unlocked, still held and with the default charge of 1.
         */
        Hold(int caster, double born) { this.caster = caster; this.born = born; }

        /**
         * A hold expires 26 units after it ended or 160 after it was born, whichever comes first;
         * born 0 and endAt 50 drops it once now passes 76.
         */
        boolean over(double now) { return now > endAt + 26 || now - born > 160; }
    }

    /**
     * Keyed by caster entity id, not ball id.
     */
    private static final Map<Integer, Hold> HOLDS = new HashMap<>();
    /**
     * Keyed by ball (shot) id; each array is origin xyz, direction xyz, charge, length, in that
     * order, and end() reads it back by index.
     */
    private static final Map<Integer, double[]> SHOTS = new HashMap<>();
    /**
     * Keyed by ball entity id; newest centre first, capped at 12 entries by tick.
     */
    private static final Map<Integer, ArrayDeque<class_243>> TRAILS = new HashMap<>();

    /** 0..1 strength of a chant tube over me. */
    static float cueStrength;

    /**
     * Also zeroes the fire flash countdown and mono flag, so a flash cannot carry over once the
     * state is reset.
     */
    static void clear() { HOLDS.clear(); SHOTS.clear(); TRAILS.clear(); TrenchGlow.LIVE.clear(); cueStrength = 0f; fireSeq = 0; monoNow = false; }

    /** hit radius for a given charge */
    static double hitRadius(float out) { return Purple.hitRadius(out); }

    /** swollen radius at axial distance s */
    static double radiusAt(float out, double s) { return Purple.radiusAt(out, s); }

    /** the common muzzle flare size factor, linear in out. */
    static double flareBase(float out) { return 0.8 + 0.4 * out; }

    // ===================== chant FX -> state =====================

    static void forget(int entityId) {
        // Only the hold goes; shot records and trails are keyed by ball id and are removed by
        // end() and tick().
        HOLDS.remove(entityId);
    }

    private static Hold hold(int caster) {
        // A hold created lazily is backdated by 10 units, so its age already passes the 8-unit
        // chant delay in renderForm and tick when the unveil message was never seen.
        return HOLDS.computeIfAbsent(caster, k -> new Hold(k, ClientState.now() - 10));
    }

    /** is p within the tube around the segment o + d * [0, length]? */
    private static boolean inTube(class_243 o, class_243 d, float length, float out, class_243 p, double pad) {
        // Projects p onto the axis and clamps the axial distance to 0..length, so points before
        // the origin or past the end measure to an end point; for o=(0,0,0), d=(1,0,0), length 10,
        // p=(12,1,0) the nearest point is (10,0,0). This reads the dot product as axial distance,
        // which holds when d is unit length.
        class_243 nearest = o.method_1019(d.method_1021(class_3532.method_15350(p.method_1020(o).method_1026(d), 0, length)));
        // Inside when within the charge's hit radius plus the caller's padding.
        return nearest.method_1022(p) <= hitRadius(out) + pad;
    }

    /**
     * Tests the local player's body middle, 0.9 above the feet, with 0.3 of padding; no player
     * means not inside.
     */
    private static boolean meInTube(class_243 o, class_243 d, float length, float out) {
        class_310 c = class_310.method_1551();
        return c.field_1724 != null && inTube(o, d, length, out, c.field_1724.method_19538().method_1031(0, 0.9, 0), 0.3);
    }

    static void onFx(int id, class_2540 b) {
        // The kind byte is always taken first; each case then reads its own fields in the exact
        // order the sender wrote them.
        byte kind = b.readByte();
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || c.field_1724 == null) return;
        double now = ClientState.now();
        // True when the event's entity is the local player, which gates hand poses and the FOV
        // kick.
        boolean mine = id == c.field_1724.method_5628();
        switch (kind) {
            case GojoNet.PURPLE_UNVEIL -> {
                // Replaces any existing hold with a fresh one born now, so a repeated unveil
                // restarts the 8-unit chant delay and drops earlier lock, end and tube state.
                HOLDS.put(id, new Hold(id, now));
                GojoClientState.purpleUnveilAt = net.quatero.client.ClientState.ticks;
                if (mine) GojoHands.set("veil_up", "purple_form", 8, 400);
                class_1297 e = c.field_1687.method_8469(id);
                // The expanding ring is only drawn when OmenView.own accepts the caster.
                if (e != null && net.quatero.client.render.OmenView.own(id)) Fx.ring(e.method_19538(), EDGE, 0.6f, 2.4f, 12, true);
            }
            case GojoNet.PURPLE_FORM -> {
                Hold h = hold(id);
                class_1297 e = c.field_1687.method_8469(id);
                if (e != null) for (int i = 0; i < 8; i++) {
                    // Eight shards scattered around the caster near head height (1.4 up, with
                    // Gaussian spread), standing still and fading out.
                    QuateroParticle.spawn("glass", e.method_19538().method_1031(R.method_43059() * 0.5, 1.4 + R.method_43059() * 0.4, R.method_43059() * 0.5), class_243.field_1353, 14)
                            .glow().size(0.16f, 0.02f).color(EDGE).fade(0.1f, 0.5f);
                }
                // Before forming, each form message reopens the recent-tube window used by the
                // cue; Math.max keeps a later stamp from an aim or lock.
                if (h.formedAt < 0) h.tubeAt = Math.max(h.tubeAt, now);
            }
            case GojoNet.PURPLE_FORMED -> {
                Hold h = hold(id);
                // Setting formedAt switches renderForm from the orbiting red and blue pair to the
                // formed ball, and enables the formed motes in tick.
                h.formedAt = now;
                class_1297 e = c.field_1687.method_8469(id);
                if (e != null) {
                    class_243 at = pinch(e, 1f);
                    Fx.ring(at, new Vector3f(0, 1, 0), MAGENTA, 0.3f, 1.6f, 10, true);
                    for (int i = 0; i < 14; i++) {
                        QuateroParticle.spawn("glow_mote", at, new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1021(0.07), 18)
                                .glow().size(0.18f, 0.03f).color(MOTE).fade(0.05f, 0.5f);
                    }
                }
                // Only the caster's own view gets the FOV kick.
                if (mine) PostFx.kickFov(0.03f, 3, 6);
            }
            case GojoNet.PURPLE_FIRE -> {
                // Payload order is origin, direction, charge, length, layer byte, varint shot id,
                // then an optional flag byte.
                class_243 o = GojoDraw.readVec(b), d = GojoDraw.readVec(b);
                float out = b.readFloat(), length = b.readFloat();
                byte layer = b.readByte();
                int shotId = b.method_10816();
                // A payload that stops before the flag byte counts as false, so no trench glow is
                // started.
                boolean rich = b.isReadable() && b.readByte() != 0;
                fire(id, o, d, out, length, layer, shotId);
                // Registered under the shot id in TrenchGlow.LIVE, where end() later finds it to
                // report the stopping point.
                if (rich) TrenchGlow.start(shotId, o, d, out, length);
            }
            // Payload is the target id as a varint, the impact position, then a byte that is
            // non-zero when the target died.
            case GojoNet.PURPLE_HIT -> hit(b.method_10816(), GojoDraw.readVec(b), b.readByte() != 0);
            // Here id is the ball's id, which end() uses to find the SHOTS record and any trench
            // glow.
            case GojoNet.PURPLE_END -> end(id, GojoDraw.readVec(b), b.readFloat(), b.readByte(), b.readByte());
        }
    }

    static void onChant(int caster, class_2540 b) {
        byte kind = b.readByte();
        byte line = b.readByte();
        class_310 c = class_310.method_1551();
        if (kind == GojoNet.CHANT_RED) { if (line >= 1 && line <= 3) RedFx.onChantWord(caster, line); return; }
        // blue chant: caption only
        if (kind == GojoNet.CHANT_BLUE) {
            // Blue lines only bump the shared chant counters and show a caption, within 48 blocks
            // of the caster or when the caster is not loaded.
            if (line >= 1 && line <= 3 && c.field_1687 != null && c.field_1724 != null) {
                GojoClientState.chantSeen++;
                GojoClientState.lastChantLine = line;
                GojoClientState.blueChantLine = line;
                class_1297 e = c.field_1687.method_8469(caster);
                if (e == null || e.method_19538().method_1022(c.field_1724.method_19538()) <= 48)
                    GojoHud.caption(BLUE_CAPTION[line - 1], 26);
            }
            return;
        }
        // From here on only purple chants remain, and a missing world or player drops the message.
        if (kind != GojoNet.CHANT_PURPLE || c.field_1687 == null || c.field_1724 == null) return;
        double now = ClientState.now();
        boolean mine = caster == c.field_1724.method_5628();
        if (line >= 1 && line <= 4) {
            float out = b.readFloat();
            Hold h = hold(caster);
            h.lines = line; h.out = out;
            GojoClientState.chantSeen++;
            GojoClientState.lastChantLine = line;
            class_1297 e = c.field_1687.method_8469(caster);
            // Purple captions reach twice as far as blue ones (96 blocks); an unloaded caster
            // still shows the caption.
            if (e == null || e.method_19538().method_1022(c.field_1724.method_19538()) <= 96)
                GojoHud.caption(CAPTION[line - 1], 30);
            // Ground ring at the caster's feet, lifted 0.04, with its texture frame chosen by the
            // chant line.
            if (e != null && net.quatero.client.render.OmenView.own(caster))
                Fx.add(new ChantRing(e.method_19538().method_1031(0, 0.04, 0), line - 1), true);
            if (mine) GojoHands.set("purple_chant_" + Math.min(3, line), null, 400, 400);
        } else if (line == GojoNet.CHANT_LOCK || line == GojoNet.CHANT_AIM) {
            // Lock and aim share the tube layout of PURPLE_FIRE without the layer and shot id.
            class_243 o = GojoDraw.readVec(b), d = GojoDraw.readVec(b);
            float out = b.readFloat(), length = b.readFloat();
            Hold h = hold(caster);
            // Stamping tubeAt opens the 9-unit window in which tick shows a cue even before any
            // lock.
            h.origin = o; h.dir = d; h.out = out; h.length = length; h.tubeAt = now;
            boolean inTube = meInTube(o, d, length, out);
            if (line == GojoNet.CHANT_AIM) {
                GojoClientState.purpleAimAt = net.quatero.client.ClientState.ticks;
                // The "Me" timestamp is only set when the local player's body is inside the aimed
                // tube.
                if (inTube) GojoClientState.purpleAimMeAt = net.quatero.client.ClientState.ticks;
            } else {
                // A non-negative lockedAt raises the cue to full strength and enlarges the formed
                // ball and its flare.
                h.lockedAt = now;
                GojoClientState.purpleLockAt = net.quatero.client.ClientState.ticks;
                if (inTube) GojoClientState.purpleLockMeAt = net.quatero.client.ClientState.ticks;
                // The lock sound plays only for someone else's shot, more than 12 blocks from its
                // origin, and when OmenView.targetCue allows it; it is aimed toward the origin.
                if (inTube && !mine && c.field_1724.method_19538().method_1022(o) > 12 && net.quatero.client.render.OmenView.targetCue())
                    GojoDraw.soundToward(GojoSounds.PURPLE_LOCK, o, 1.3f, 1f);
                // A charge of at least 1.449 uses 12 for both hand timing arguments, anything
                // lower uses 8; 1.45 gives 12, 1.4 gives 8.
                if (mine) GojoHands.set("purple_flick", null, out >= 1.449f ? 12 : 8, out >= 1.449f ? 12 : 8);
                // The flash sits 0.6 along the aim direction from the tube origin.
                Fx.add(new LockFlash(o.method_1019(d.method_1021(0.6)), d), true);
            }
        } else if (line == GojoNet.CHANT_FLICK) {
            Hold h = hold(caster);
            // A flick counts as a lock only if none came before, keeping the earlier lock time.
            if (h.lockedAt < 0) h.lockedAt = now;
            GojoClientState.purpleLockAt = net.quatero.client.ClientState.ticks;
            GojoClientState.purpleFlickAt = net.quatero.client.ClientState.ticks;
            // Flick flashes need a living caster, using its eye position and look direction rather
            // than a tube.
            if (c.field_1687.method_8469(caster) instanceof class_1309 p) {
                class_243 dir = p.method_5720();
                Fx.add(new LockFlash(p.method_33571().method_1019(dir.method_1021(0.6)), dir), true);
            }
        } else if (line == GojoNet.CHANT_CANCEL) {
            // The byte says whether the ball had formed before the cancel, which picks the larger
            // unravel and the longer fade.
            boolean withBall = b.readByte() != 0;
            GojoClientState.purpleCancelAt = net.quatero.client.ClientState.ticks;
            Hold h = HOLDS.get(caster);
            // An unknown caster has no hold to end; otherwise the fade starts now, and over()
            // drops the hold 26 units later.
            if (h != null) { h.endAt = Math.min(h.endAt, now); h.cancelled = true; h.cancelFormed = withBall; }
            // Anim.release gets the caster and the "gojo:" prefix whether or not a hold existed.
            Anim.release(caster, "gojo:");
            if (mine) GojoHands.release();
            class_1297 e = c.field_1687.method_8469(caster);
            // Unravels at the hand point even when no hold was recorded.
            if (e != null) unravel(pinch(e, 1f), withBall);
        }
    }

    private static void unravel(class_243 at, boolean formed) {
        // Formed: 30 motes placed at their own offset (0.05 to 0.15 out) and flying outward at
        // that speed. Unformed: 10 motes placed 0.1 out and drifting inward at 0.02, collapsing
        // toward the hand.
        for (int i = 0; i < (formed ? 30 : 10); i++) {
            class_243 d = new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1029()
                    .method_1021(formed ? 0.05 + 0.1 * R.method_43058() : 0.02);
            QuateroParticle.spawn("glow_mote", at.method_1019(d.method_1021(formed ? 1.0 : 5.0)), formed ? d : d.method_1021(-1),
                    20 + R.method_43048(10)).glow().size(formed ? 0.25f : 0.16f, 0.02f).color(formed ? MOTE : DEEP).fade(0.05f, 0.6f);
        }
        // Only a formed ball leaves a horizontal ring.
        if (formed) Fx.ring(at, new Vector3f(0, 1, 0), BOLT, 1.2f, 0.2f, 8, true);
    }

    // ===================== the shot =====================

    private static int fireSeq;
    /**
     * Strength of the current fire flash sequence; 1 for the caster, otherwise based on distance
     * and on being inside the tube.
     */
    private static float fireK;
    /**
     * Set by tick during the dark phase of a strong flash and read by beforePost the same frame;
     * tick clears it every tick.
     */
    private static boolean monoNow;

    private static void fire(int caster, class_243 o, class_243 d, float out, float length, int layer, int ball) {
        class_310 c = class_310.method_1551();
        double now = ClientState.now();
        boolean mine = caster == c.field_1724.method_5628();
        Hold h = hold(caster);
        // Ending the hold here stops its hand motes and cue and starts the formed ball's fade as
        // the shot leaves.
        h.endAt = Math.min(h.endAt, now);
        h.origin = o; h.dir = d; h.out = out; h.length = length;
        // Stored by ball id so ballRadius can measure how far the ball has flown, and end() can
        // rebuild the path for the groove.
        SHOTS.put(ball, new double[]{o.field_1352, o.field_1351, o.field_1350, d.field_1352, d.field_1351, d.field_1350, out, length});

        GojoClientState.purpleFireAt = net.quatero.client.ClientState.ticks;
        GojoClientState.purpleFireSeen++;
        boolean inTube = meInTube(o, d, length, out);
        if (inTube) GojoClientState.purpleFireMeAt = net.quatero.client.ClientState.ticks;
        double dist = c.field_1724.method_19538().method_1022(o);
        // Falls off with distance and is clamped at a floor of 0.6 inside the tube, otherwise 0.2;
        // at 30 blocks outside the tube 1.2 - 0.5 gives 0.7, at 60 blocks it clamps to 0.2.
        fireK = mine ? 1f : (float) class_3532.method_15350(1.2 - dist / 60.0, inTube ? 0.6 : 0.2, 1.0);
        // Eight ticks of flash: with counts 8 down to 4 tick flashes white, 3 and 2 flash black
        // when Q.q() is above 0, and 1 does nothing.
        fireSeq = 8;

        // Shake within 48 blocks or for the caster, scaled by the same strength.
        if (dist < 48 || mine) PostFx.shake(0.7f * fireK, 8);

        // Muzzle flare half a block out along the shot.
        Fx.add(new FireBurst(o.method_1019(d.method_1021(0.5)), d, out), true);
        for (int i = 0; i < 16; i++) {
            QuateroParticle.spawn("glow_mote", o.method_1019(d.method_1021(0.5)),
                    d.method_1021(0.4 + R.method_43058() * 0.6)
                            .method_1031(R.method_43059() * 0.1, R.method_43059() * 0.1, R.method_43059() * 0.1), 14)
                    .glow().size(0.22f, 0.03f).color(MOTE).fade(0.05f, 0.5f);
        }
        // The nearest path point is taken from where the player stands at fire time; six later the
        // rumble plays there only if the player is still within length + 16 of it.
        class_243 near = nearestOnPath(o, d, length, c.field_1724.method_19538());
        GojoDraw.later(6, () -> {
            if (c.field_1724 != null && c.field_1724.method_19538().method_1022(near) < length + 16)
                GojoDraw.sound(GojoSounds.PURPLE_RUMBLE, near, 3f, 1f);
        });
    }

    private static class_243 nearestOnPath(class_243 o, class_243 d, float length, class_243 p) {
        // Same clamped projection as inTube, so a player behind the origin hears the rumble at the
        // origin.
        double s = class_3532.method_15350(p.method_1020(o).method_1026(d), 0, length);
        return o.method_1019(d.method_1021(s));
    }

    private static void hit(int target, class_243 at, boolean died) {
        class_310 c = class_310.method_1551();
        GojoClientState.purpleHitAt = net.quatero.client.ClientState.ticks;
        GojoClientState.purpleHitSeen++;
        Fx.add(new HitFlash(at, died ? 1.6f : 1f), true);
        // The mote count passes through Q.scale; a kill starts from 28, a hit from 10, and every
        // third mote uses the core colour.
        for (int i = 0, n = Q.scale(died ? 28 : 10); i < n; i++) {
            class_243 v = new class_243(R.method_43059() * 0.07, 0.03 + R.method_43058() * (died ? 0.12 : 0.05), R.method_43059() * 0.07);
            QuateroParticle.spawn("glow_mote",
                    at.method_1031(R.method_43059() * 0.35, R.method_43059() * 0.5, R.method_43059() * 0.35), v, died ? 34 : 20)
                    .glow().size(died ? 0.3f : 0.2f, 0.03f).color(i % 3 == 0 ? CORE : MOTE).fade(0.05f, 0.6f);
        }
        // Shake only within 24 blocks of the impact.
        if (c.field_1724 != null && c.field_1724.method_19538().method_1022(at) < 24) PostFx.shake(0.25f, 4);
    }

    private static void end(int ball, class_243 at, float out, int reason, int layer) {
        class_310 c = class_310.method_1551();
        // ---- the ball's end burst
        GojoClientState.purpleEndAt = net.quatero.client.ClientState.ticks;
        GojoClientState.lastPurpleEnd = reason;
        // The burst scales with charge: charge 1 gives 3, charge 1.6 gives 4.5.
        Fx.add(new EndBurst(at, 3f + 1.5f * (out - 1f) / 0.6f), true);
        // radial burst of motes
        for (int i = 0, n = Q.scale(24); i < n; i++) {
            class_243 d = new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1029().method_1021(0.12 + 0.2 * R.method_43058());
            QuateroParticle.spawn("glow_mote", at, d, 30 + R.method_43048(30))
                    .glow().size(0.3f, 0.04f).color(R.method_43048(3) == 0 ? CORE : MAGENTA).fade(0.05f, 0.7f);
        }
        // Dark chips fly out slowly, sink with gravity and lose speed through drag.
        for (int i = 0, n = Q.scale(10); i < n; i++) {
            QuateroParticle.spawn("chip", at, new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1021(0.1), 40 + R.method_43048(20))
                    .size(0.3f, 0.1f).color(DARK).gravity(0.01f).drag(0.94f).spin(0.2f).fade(0.05f, 0.6f);
        }
        // Shake within 40 blocks of the end point.
        if (c.field_1724 != null && c.field_1724.method_19538().method_1022(at) < 40) PostFx.shake(0.5f, 6);

        // The shot record and trench glow are removed whatever the layer, so nothing lingers for a
        // finished ball.
        double[] s = SHOTS.remove(ball);
        TrenchGlow rich = TrenchGlow.LIVE.remove(ball);
        // Telling the glow where the ball stopped caps how far it keeps queuing rim samples.
        if (rich != null) rich.ended(at);
        // Only layer 0 with a known shot leaves a ground groove.
        if (s != null && layer == 0) {
            class_243 o = new class_243(s[0], s[1], s[2]), d = new class_243(s[3], s[4], s[5]);
            // Groove length is the distance actually flown from the stored origin to the end
            // point, not the stored range.
            double len = at.method_1022(o);
            // Groove width comes from the stored charge, not the charge in the end message.
            Groove g = Groove.build(o, d, len, (float) hitRadius((float) s[6]));
            if (g != null) Fx.add(g, false);
        }
    }

    // ===================== ground level stages =====================

    /** debug probe: chant ring and a test groove at a point. */
    static void groundProbe(class_243 at, boolean linger) {
        // Without linger the probe also plays the chant ring effects; the groove is always built.
        if (!linger) {
            Fx.ring(at, EDGE, 0.6f, 2.4f, 12, true);
            Fx.add(new ChantRing(at.method_1031(0, 0.04, 0), 0), true);
        }
        // A fixed test groove 12 long in +x, starting 6 back, 1.5 up and 3 to the side of the
        // point, with radius 2.
        Groove g = Groove.build(at.method_1031(-6, 1.5, 3), new class_243(1, 0, 0), 12, 2f);
        if (g != null) Fx.add(g, false);
    }

    /** block-colored dust and motes at broken block positions */
    static void dust(long[] packed, int[] states) {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null) return;
        // Integer division spreads the samples so at most 79 are taken: 100 positions give step 2
        // and 50 samples, 1000 give step 25 and 40. states is read at the same indexes, so it must
        // be at least as long as packed.
        int step = Math.max(1, packed.length / 40);
        for (int i = 0; i < packed.length; i += step) {
            class_2338 pos = class_2338.method_10092(packed[i]);
            class_243 at = class_243.method_24953(pos);
            // Uses the block state's map colour; a colour of 0 falls back to a fixed tint.
            int col = class_2248.method_9531(states[i]).method_26205(c.field_1687, pos).field_16011;
            if (col == 0) col = 0x9a8fa8;
            QuateroParticle.spawn("chip", at,
                            new class_243(R.method_43059() * 0.03, 0.03 + R.method_43058() * 0.05, R.method_43059() * 0.03), 18 + R.method_43048(10))
                    .size(0.26f, 0.05f).color(col, MAGENTA).gravity(-0.004f).drag(0.95f).spin(0.25f).fade(0.05f, 0.6f);
            // About half of the sampled blocks also release a rising glow mote.
            if (R.method_43048(2) == 0) QuateroParticle.spawn("glow_mote", at, new class_243(0, 0.05, 0), 24).glow().size(0.22f, 0.03f).color(MOTE).fade(0.05f, 0.6f);
        }
    }

    // ===================== swollen radius per ball =====================

    /** swollen radius of a live ball at its own position */
    static double ballRadius(PurpleEntity p) {
        double[] r = SHOTS.get(p.method_5628());
        // Without a shot record, for example before the fire message arrives, the plain hit radius
        // is used.
        if (r == null) return hitRadius(p.out());
        // The swollen radius at the distance flown from the stored origin.
        return radiusAt(p.out(), p.center().method_1022(new class_243(r[0], r[1], r[2])));
    }

    // ===================== tick: trails + carried motes + cue =====================

    static void tick() {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || c.field_1724 == null) return;
        double now = ClientState.now();

        // A hold is dropped when it has expired, or when its caster is loaded and living-type but
        // no longer alive; an unloaded caster is only removed by expiry.
        HOLDS.values().removeIf(h -> h.over(now) || c.field_1687.method_8469(h.caster) instanceof class_1309 p && !p.method_5805());
        // Cleared every tick, so the mono flag only holds for ticks that actually flash black.
        monoNow = false;
        if (fireSeq > 0) {
            // White flashes are at least 0.15 strong even for distant viewers.
            if (fireSeq >= 4) PostFx.flash(0xffffff, 0.15f + 0.85f * fireK, 1);
            else if (fireSeq >= 2 && Q.q() > 0) { PostFx.flash(0x000000, 0.9f * fireK, 1); monoNow = fireK > 0.5f; }
            fireSeq--;
        }

        // Cue is the highest value over all holds: 1 once locked, 0.45 formed, 0.25 otherwise. It
        // needs someone else's tube that is still held and either locked or stamped within the
        // last 9 units, and OmenView.targetCue must allow it.
        float cue = 0f;
        // Same body-middle point and 0.3 padding as meInTube.
        class_243 eye = c.field_1724.method_19538().method_1031(0, 0.9, 0);
        for (Hold h : HOLDS.values()) {
            class_1297 e = c.field_1687.method_8469(h.caster);
            double age = now - h.born;
            // Hand motes only while the ball is still held: not cancelled, not fired, caster
            // loaded.
            if (e != null && !h.cancelled && h.endAt == Double.MAX_VALUE) {
                class_243 center = pinch(e, 1f);
                if (h.formedAt >= 0 && R.method_43048(2) == 0) {
                    QuateroParticle.spawnBudget("glow_mote", center.method_1031(R.method_43059() * 0.2, R.method_43059() * 0.2, R.method_43059() * 0.2),
                            class_243.field_1353, 12).glow().size(0.14f, 0.02f).color(MOTE).fade(0.1f, 0.5f);
                }
                // Before forming, sparks start at age 8, matching the delay after which renderForm
                // draws the orbiting pair.
                if (age >= 8 && h.formedAt < 0 && R.method_43048(2) == 0) {
                    QuateroParticle.spawnBudget("glow_mote", center.method_1031(R.method_43059() * 0.5, R.method_43059() * 0.3, R.method_43059() * 0.5),
                            class_243.field_1353, 8).glow().size(0.1f, 0.02f).color(BOLT_HI).fade(0.1f, 0.5f);
                }
            }
            // cue only when someone else's tube covers me
            if (net.quatero.client.render.OmenView.targetCue() && h.caster != c.field_1724.method_5628() && h.origin != null && h.dir != null
                    && (h.lockedAt >= 0 || now - h.tubeAt <= 9)
                    && h.endAt == Double.MAX_VALUE && inTube(h.origin, h.dir, h.length, h.out, eye, 0.3))
                cue = Math.max(cue, h.lockedAt >= 0 ? 1f : h.formedAt >= 0 ? 0.45f : 0.25f);
        }
        // Written every tick, so the cue drops to zero as soon as no tube covers the player.
        cueStrength = cue;

        // trail history and surface motes for each live ball
        Set<Integer> live = new HashSet<>();
        for (class_1297 e : c.field_1687.method_18112()) {
            if (!(e instanceof PurpleEntity p)) continue;
            live.add(e.method_5628());
            ArrayDeque<class_243> trail = TRAILS.computeIfAbsent(e.method_5628(), k -> new ArrayDeque<>());
            class_243 now2 = p.center();
            // Newest centre goes first and the oldest beyond 12 is dropped, which renderBall
            // relies on for the travel axis.
            trail.addFirst(now2);
            while (trail.size() > 12) trail.removeLast();
            // No surface motes within 3 blocks of the camera (squared distance 9).
            if (now2.method_1025(c.field_1773.method_19418().method_19326()) <= 9) continue;
            double rr = ballRadius(p);
            // Centre of the entity box at tick time; the axis runs from it to the ball's own
            // centre.
            class_243 mid = p.method_30950(0).method_1031(0, p.method_17682() / 2f, 0);
            class_243 up = now2.method_1020(mid);
            // Normalising is skipped for a near-zero offset, where the fallback constant is used.
            class_243 axis = up.method_1027() > 1e-6 ? up.method_1029() : class_243.field_1353;
            // Q.pick chooses how many motes spawn per ball each tick.
            for (int i = 0, n = Q.pick(1, 1, 2); i < n; i++) {
                class_243 d = new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1029();
                double dot = d.method_1026(axis);
                if (dot > 0) d = d.method_1020(axis.method_1021(2 * dot)); // mirror into the hemisphere facing away from the axis
                // Motes start 0.9 to 1.2 radii from the box centre and drift back at 5 percent of
                // the ball's velocity.
                QuateroParticle.spawnBudget("glow_mote", mid.method_1019(d.method_1021(rr * (0.9 + 0.3 * R.method_43058()))),
                        p.method_18798().method_1021(-0.05), 10).glow().size(0.32f, 0.04f)
                        .color(R.method_43048(3) == 0 ? CORE : MOTE).fade(0.05f, 0.6f);
            }
        }
        // Trails of balls that left the world are dropped here, not in end().
        TRAILS.keySet().retainAll(live);
    }

    // ===================== hand anchor =====================

    /** point in front of the holder's eyes where the ball is held */
    static class_243 pinch(class_1297 e, float pt) {
        class_243 look = e.method_5828(pt);
        // Living entities use the interpolated eye height; others fall back to their feet.
        class_243 eye = e instanceof class_1309 l ? l.method_5836(pt) : e.method_19538();
        class_310 c = class_310.method_1551();
        // The flag named sneak is true only for the local player when the perspective reports
        // first person; it moves the hand point further out (0.9 instead of 0.75) and lower (0.45
        // instead of 0.35).
        boolean sneak = e == c.field_1724 && c.field_1690.method_31044().method_31034();
        return eye.method_1019(look.method_1021(sneak ? 0.9 : 0.75)).method_1031(0, sneak ? -0.45 : -0.35, 0);
    }

    private static class_243 rightOf(class_1297 e, float pt) {
        class_243 look = e.method_5828(pt);
        // Horizontal right-hand vector from the look direction; looking straight up or down makes
        // it vanish, so +x is used.
        class_243 r = new class_243(-look.field_1350, 0, look.field_1352);
        return r.method_1027() < 1e-6 ? new class_243(1, 0, 0) : r.method_1029();
    }

    // ===================== world render =====================

    static void render(class_4587 ms, class_4184 cam, float pt) {
        class_310 c = class_310.method_1551();
        // Nothing is drawn until the glow shader exists.
        if (c.field_1687 == null || c.field_1724 == null || Shaders.GLOW == null) return;
        class_243 cp = cam.method_19326();
        // Partial-tick time, so everything below is interpolated between ticks.
        double now = ClientState.time(pt);

        for (var it = HOLDS.values().iterator(); it.hasNext(); ) {
            Hold h = it.next();
            class_1297 e = c.field_1687.method_8469(h.caster);
            // Holds whose caster is not loaded are skipped but kept.
            if (e != null) renderForm(ms, cam, cp, h, e, now, pt);
        }
        for (class_1297 e : c.field_1687.method_18112()) {
            // Flying balls farther than 200 blocks from the camera are skipped.
            if (!(e instanceof PurpleEntity p) || e.method_5707(cp) >= 200 * 200) continue;
            renderBall(ms, cam, cp, p, pt, now);
        }
    }

    private static void renderForm(class_4587 ms, class_4184 cam, class_243 cp, Hold h, class_1297 e, double now, float pt) {
        class_310 c = class_310.method_1551();
        double age = now - h.born;
        if (age < 8) return; // chant first, ball later
        // 1 while held; after the end it falls to 0 over 4 units, or 8 when a formed ball was
        // cancelled. With a 4-unit fade, endAt 100 and now 102 give 0.5.
        double fadeOut = h.endAt == Double.MAX_VALUE ? 1 : 1 - Easing.prog(now, h.endAt, h.endAt + (h.cancelFormed ? 8 : 4));
        if (fadeOut <= 0.01) return;
        // own ball in first person is drawn smaller
        boolean mine = e == c.field_1724 && c.field_1690.method_31044().method_31034();
        // The caster's own first-person ball is drawn at 55 percent size, and its bolts are
        // hidden.
        float otherScale = mine ? 0.55f : 1f;
        // Hand point relative to the camera; Draw.billboard works in camera-relative space here.
        class_243 hand = pinch(e, pt).method_1020(cp);
        class_243 right = rightOf(e, pt);
        class_243 up = new class_243(0, 1, 0);
        // ---- DUMBBELL: orbit then converge into the pinch ------
        if (h.formedAt < 0) {
            // k falls from 1 at age 8 to 0 at age 30, so the pair's orbit radius 0.85 * k shrinks
            // into the hand point.
            double k = 1 - Easing.inOutSine(Easing.prog(age, 8, 30));
            // Phase advances 0.4 radians per unit, and the vertical swing is squashed to 60
            // percent.
            double r = 0.85 * k * otherScale, ph = age * 0.4;
            class_243 a = right.method_1021(Math.cos(ph) * r).method_1019(up.method_1021(Math.sin(ph) * r * 0.6));
            // b is exactly the negation of a, so the two balls stay opposite each other across the
            // hand.
            class_243 b = right.method_1021(-Math.cos(ph) * r).method_1019(up.method_1021(-Math.sin(ph) * r * 0.6));
            ball(ms, cam, hand.method_1019(a), RED, 0.5f * otherScale, (float) fadeOut);
            ball(ms, cam, hand.method_1019(b), BLUE, 0.5f * otherScale, (float) fadeOut);
            // bolts from either side of the hand to each orbiting ball, alternating below high quality
            if (!mine) {
            class_243 lh = hand.method_1019(right.method_1021(0.9)).method_1031(0, -0.25, 0);
            class_243 rh = hand.method_1020(right.method_1021(0.9)).method_1031(0, -0.25, 0);
            // The seed and side flag change every two units, so bolt shapes hold still for that
            // step; adding the caster id keeps different casters apart.
            long hs = (long) (now / 2) * 131 + h.caster;
            boolean hot = (long) (now / 2) % 2 == 1;
            // When Q.high() is false only one bolt is drawn per step, alternating sides. hand
            // minus a is hand plus b, so the second bolt reaches the blue ball.
            if (Q.high() || !hot) GojoDraw.boltDraw(ms, class_243.field_1353, GojoDraw.bolt(lh, hand.method_1019(a), 5, 0.12, hs), 0.09f, BOLT, 0.8 * fadeOut, false);
            if (Q.high() || hot) GojoDraw.boltDraw(ms, class_243.field_1353, GojoDraw.bolt(rh, hand.method_1020(a), 5, 0.12, hs + 7), 0.09f, BOLT, 0.8 * fadeOut, false);
            }
            return;
        }
        // ---- formed ball, in the pinch ------
        double t = now - h.formedAt;
        boolean locked = h.lockedAt >= 0;
        float grow = 0.62f + 0.13f * h.lines;
        float s = grow * otherScale * (locked ? 1.15f : 1f);
        // parallax nebula sphere
        int frame = (int) Math.min(15, t * 2);
        // Clearing the low bit rounds odd frames down to even ones.
        if (!Q.high()) frame &= ~1; // even frames only below high quality
        Draw.billboard(Draw.glow(NEBULA, Draw.Blend.ADD, true), ms, cam, hand, s * 2.2f, s * 2.2f,
                (float) (t * (frame >= 14 ? 0.06 : 0)), Draw.frameU(frame, 16), 0, Draw.frameU(frame, 16) + 1 / 16f, 1,
                Draw.argb(0.95 * fadeOut, 0xffffff));
        Draw.end();
        // glow layers: outer magenta, bright core
        class_287 q = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        // Wide soft magenta halo at 3.2 times the size, under a small core that brightens once
        // locked.
        Draw.billboard(q, ms, cam, hand, s * 3.2f, s * 3.2f, 0, 0, 0, 1, 1, Draw.argb(0.35 * fadeOut, MAGENTA));
        Draw.billboard(q, ms, cam, hand, s * 0.9f, s * 0.9f, 0, 0, 0, 1, 1, Draw.argb((locked ? 1.0 : 0.85) * fadeOut, CORE));
        Draw.end();
        // star flare that opens after forming, larger once locked
        class_287 fb = Draw.glow(FLARE8, Draw.Blend.ADD, true);
        // The flare opens over the first 6 units after forming and ends about a quarter larger
        // when locked.
        float beam = s * (locked ? 5.2f : 4.2f) * (float) Easing.outCubic(Easing.prog(t, 0, 6));
        Draw.billboard(fb, ms, cam, hand, beam, beam, (float) (t * 0.03), 0, 0, 1, 1,
                Draw.argb((locked ? 0.9 : 0.65) * fadeOut, 0xffffff));
        Draw.end();
        // two pulsing thin rings
        class_287 rb = Draw.glow(THIN, Draw.Blend.ADD, true);
        for (int i = 0; i < 2; i++) {
            // Two rings at 1.6 and 2.5 times the size, each pulsing by 0.15 with a phase offset of
            // 1.
            float r = s * (1.6f + 0.9f * i + 0.15f * class_3532.method_15374((float) (now * 0.5 + i))) * THIN_BOARD;
            Draw.billboard(rb, ms, cam, hand, r, r, 0, 0, 0, 1, 1,
                    Draw.argb((0.6 - 0.2 * i) * fadeOut, i == 0 ? MAGENTA : BOLT));
        }
        Draw.end();
        // inner lightning, hidden in first person
        if (mine) return;
        // A bolt is drawn on one frame in 3 or in 6, depending on Q.high().
        if (R.method_43048(Q.high() ? 3 : 6) == 0) {
            class_243 a = hand.method_1019(new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1029().method_1021(s * 0.5));
            class_243 b = hand.method_1019(new class_243(R.method_43059(), R.method_43059(), R.method_43059()).method_1029().method_1021(s * 1.3));
            // Joins a point at half the size to one at 1.3 times it, with a seed that changes
            // seven times per unit.
            GojoDraw.boltDraw(ms, class_243.field_1353, GojoDraw.bolt(a, b, 4, 0.08, (long) (now * 7) + h.caster), 0.07f, BOLT, 0.7 * fadeOut, true);
        }
    }

    private static void ball(class_4587 ms, class_4184 cam, class_243 at, int color, float r, float a) {
        class_287 q = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        // Three stacked blobs: a faint halo at 2.6 r, the coloured body at 1.3 r, and a white
        // centre at 0.7 r.
        Draw.billboard(q, ms, cam, at, r * 2.6f, r * 2.6f, 0, 0, 0, 1, 1, Draw.argb(0.55 * a, color));
        Draw.billboard(q, ms, cam, at, r * 1.3f, r * 1.3f, 0, 0, 0, 1, 1, Draw.argb(0.9 * a, color));
        Draw.billboard(q, ms, cam, at, r * 0.7f, r * 0.7f, 0, 0, 0, 1, 1, Draw.argb(1.0 * a, 0xffffff));
        Draw.end();
    }

    // ===================== flying ball — parallax shell =====================

    /** shell look of the flying ball */
    static final GojoDraw.OrbLook LOOK = new GojoDraw.OrbLook(MAGENTA, 0.38f, 3.1f, DARK, 0.9f, MAGENTA, 0.85f,
            PURPLE, 0.75f, 1.55f, CORE, 1.0f, 0.8f, EDGE, 1.0f);

    private static void renderBall(class_4587 ms, class_4184 cam, class_243 cp, PurpleEntity p, float pt, double now) {
        // The swollen radius from the distance flown sets every size below.
        double r = ballRadius(p);
        // Interpolated box centre, the same point tick uses for surface motes.
        class_243 at = p.method_30950(pt).method_1031(0, p.method_17682() / 2f, 0);
        class_243 rel = at.method_1020(cp);
        // Breathes by 3 percent.
        float sway = 1f + 0.03f * class_3532.method_15374((float) (now * 1.3));
        float s = (float) r * sway;
        ArrayDeque<class_243> trail = TRAILS.get(p.method_5628());
        // A trail needs at least two recorded centres; the head layer is four times wider than the
        // tail.
        if (trail != null && trail.size() >= 2) { // two trail layers: wide magenta, narrow core
            float headRel = s * 2.0f, tailRel = s * 0.5f;
            // Swirl scales with the charge's speed.
            double swirl = Purple.speed(p.out()) * 11.0;
            java.util.List<class_243> head = GojoDraw.trailPath(at, trail, null, GojoDraw.trailHead(s, headRel), s, swirl);
            java.util.List<class_243> tail = GojoDraw.trailPath(at, trail, null, GojoDraw.trailHead(s, tailRel), s, swirl);
            // Newest minus oldest centre, which points along recent travel.
            class_243 axis = trail.getFirst().method_1020(trail.getLast());
            GojoDraw.noteTrail(1, at, axis, s, GojoDraw.concat(head, tail));
            GojoDraw.trailFade(ms, cp, head, headRel, MAGENTA, 0.4, true);
            GojoDraw.trailFade(ms, cp, tail, tailRel, CORE, 0.8, true);
        }
        // fade out when the camera is very close to the ball
        float nf = GojoDraw.nearFade(rel.method_1033(), s);
        // Nothing more is drawn once the near fade has hidden the ball.
        if (nf <= 0.01f) return;
        // Q.q() >= 1 also decides whether the last nebula frame and the flare are layered on top.
        GojoDraw.orb(ms, cam, rel, s, nf, (float) (now * 0.08), LOOK, Q.q() >= 1, true);
        if (Q.q() >= 1) {
            Draw.billboard(Draw.glow(NEBULA, Draw.Blend.ADD, true), ms, cam, rel, s * 1.9f, s * 1.9f,
                    (float) (-now * 0.05), Draw.frameU(15, 16), 0, Draw.frameU(15, 16) + 1 / 16f, 1, Draw.argb(0.7 * nf, 0xffffff));
            Draw.end();
            Draw.billboard(Draw.glow(FLARE8, Draw.Blend.ADD, true), ms, cam, rel, s * 1.8f, s * 1.8f,
                    (float) (now * 0.05), 0, 0, 1, 1, Draw.argb(0.55 * nf, 0xffffff));
            Draw.end();
        }
        // crossing lightning on the shell
        long seed = (long) (now / 2) * 977 + p.method_5628();
        // Q.pick sets the bolt count; the shared seed changes every two units and includes the
        // ball id, so shapes hold steady for that step.
        for (int i = 0, n = Q.pick(1, 2, 4); i < n; i++) {
            // A separate source per bolt makes its endpoints repeat exactly on every frame of the
            // step.
            class_5819 rr = class_5819.method_43049(seed + i * 31);
            GojoDraw.boltDraw(ms, cp, GojoDraw.bolt(
                            at.method_1019(new class_243(rr.method_43059(), rr.method_43059(), rr.method_43059()).method_1029().method_1021(s * 0.95)),
                            at.method_1019(new class_243(rr.method_43059(), rr.method_43059(), rr.method_43059()).method_1029().method_1021(s * 1.25)),
                            6, s * 0.12, seed + i), 0.14f, BOLT, 0.85 * nf, true);
        }
    }

    // ===================== post stack =====================

    static void beforePost(float pt) {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || c.field_1724 == null) return;
        double now = ClientState.time(pt);
        class_243 me = c.field_1724.method_19538();
        float held = 0f;
        for (Hold h : HOLDS.values()) {
            class_1297 e = c.field_1687.method_8469(h.caster);
            // Only holds within 24 blocks whose caster OmenView.own accepts tint the screen.
            if (e == null || e.method_19538().method_1022(me) > 24 || !OmenView.own(h.caster)) continue;
            // Tint rises over 20 units from the hold's birth and falls over 20 units starting 2
            // after it ends; the caster gets half. The strongest hold wins.
            held = Math.max(held, (float) (Easing.prog(now, h.born, h.born + 20)
                    * (h.endAt == Double.MAX_VALUE ? 1 : 1 - Easing.prog(now, h.endAt + 2, h.endAt + 22)))
                    * (h.caster == c.field_1724.method_5628() ? 0.5f : 1f));
        }
        // Called every frame, with 0 when no hold qualifies.
        GojoPost.keepHue(held);
        if (monoNow) PostFx.mono = Math.max(PostFx.mono, 1f); // full mono flash
        // screen-space lens and twist around the nearest ball
        PurpleEntity focus = null;
        // Picks the ball nearest the camera within 120 blocks.
        double best = 1e9;
        class_243 camPos = c.field_1773.method_19418().method_19326();
        for (class_1297 e : c.field_1687.method_18112()) if (e instanceof PurpleEntity p
                && e.method_5707(camPos) < best && e.method_5707(camPos) < 120 * 120) { focus = p; best = e.method_5707(camPos); }
        if (focus != null) {
            class_243 at = focus.method_30950(pt).method_1031(0, focus.method_17682() / 2f, 0);
            // A null projection, such as a ball behind the camera, skips the lens and twist.
            float[] sc = Fx.project(at);
            // The lens covers 1.35 times the swollen radius on screen.
            float scrR = GojoDraw.screenRadius(at, ballRadius(focus) * 1.35);
            if (sc != null && scrR > 0) {
                PostFx.lens(sc[0], sc[1], scrR, -0.55f, 4);
                // The twist array holds screen x, screen y, a radius 1.3 times the lens, then a
                // strength swinging between -0.9 and 0.9.
                PostFx.twist[0] = sc[0]; PostFx.twist[1] = sc[1];
                PostFx.twist[2] = scrR * 1.3f; PostFx.twist[3] = 0.9f * (float) Math.sin(now * 0.5);
            }
        }
    }

    // ===================== effect classes =====================

    /** rising ground ring shown with each chant line */
    @Environment(EnvType.CLIENT)
    private static final class ChantRing implements Fx.Effect {
        final class_243 pos; final int frame;
        /**
         * Random start angle, so overlapping rings do not line up.
         */
        final double rot0 = R.method_43058() * 6.28;
        /**
         * Ground found near the spawn point within 2.5; when it is null, render adds a small fixed
         * lift.
         */
        final class_243 base;
        int age;
        static final int LIFE = 60;

        ChantRing(class_243 pos, int frame) {
            this.pos = pos; this.frame = frame; this.base = GroundFx.ground(pos, 2.5);
        }

        /**
         * Lives 60 ticks; returning false removes it.
         */
        public boolean tick() { return ++age < LIFE; }

        public void render(class_4587 ms, class_4184 cam, class_243 cp, float pt) {
            double t = (age + pt) / LIFE;
            // Grows from 70 to 100 percent of 3.4 during the first quarter of its life.
            float size = 3.4f * (float) (0.7 + 0.3 * Easing.outCubic(Math.min(1, t * 4)));
            float a = (float) Easing.life(t, 0.06, 0.6);
            // lift above the ground as it plays
            double lift = (base == null ? 0.02 : 0) + 0.6 * Easing.inOutSine(t);
            double Cang = rot0 + (age + pt) * 0.03;
            // U and V are perpendicular horizontal half-extents, turning 0.03 radians per tick.
            class_243 U = new class_243(Math.cos(Cang) * size / 2, 0, Math.sin(Cang) * size / 2);
            class_243 V = new class_243(-Math.sin(Cang) * size / 2, 0, Math.cos(Cang) * size / 2);
            GojoDraw.chantPlane(Draw.glow(CHANT_RING, Draw.Blend.ALPHA, true), ms, cp, pos, base,
                    lift, U, V, Draw.frameU(frame, 4), 0, Draw.frameU(frame, 4) + 0.25f, 1, Draw.argb(0.9 * a, BOLT), "gojo.purplechant");
            Draw.end();
        }
    }

    /** shrinking ring flash at the moment of lock */
    @Environment(EnvType.CLIENT)
    private static final class LockFlash implements Fx.Effect {
        final class_243 pos, dir; int age;

        LockFlash(class_243 pos, class_243 dir) { this.pos = pos; this.dir = dir; }

        /**
         * Lives 7 ticks.
         */
        public boolean tick() { return ++age < 7; }

        public void render(class_4587 ms, class_4184 cam, class_243 cp, float pt) {
            double t = (age + pt) / 7f;
            // Shrinks from 2.6 to 0.5 in size.
            float s = (float) (2.6 - 2.1 * Easing.outCubic(t)) * THIN_BOARD;
            Draw.billboard(Draw.glow(THIN, Draw.Blend.ADD, false), ms, cam, pos.method_1020(cp), s, s, 0, 0, 0, 1, 1,
                    Draw.argb(Easing.life(t, 0.05, 0.5), 0xffffff));
            Draw.end();
        }
    }

    /** muzzle flare when the ball is fired */
    @Environment(EnvType.CLIENT)
    private static final class FireBurst implements Fx.Effect {
        final class_243 pos, dir; final float out; int age;

        FireBurst(class_243 pos, class_243 dir, float out) { this.pos = pos; this.dir = dir; this.out = out; }

        /**
         * Lives 8 ticks.
         */
        public boolean tick() { return ++age < 8; }

        public void render(class_4587 ms, class_4184 cam, class_243 cp, float pt) {
            double t = (age + pt) / 8f;
            // Grows from 3.5 to 6.5 times flareBase; at charge 1 that is 4.2 to 7.8.
            float size = (float) (flareBase(out) * (3.5 + 3.0 * Easing.outCubic(t)));
            Draw.billboard(Draw.glow(FLARE8, Draw.Blend.ADD, false), ms, cam, pos.method_1020(cp), size, size,
                    (float) (t * 0.6), 0, 0, 1, 1, Draw.argb(1 - Easing.inCubic(t), 0xffffff));
            Draw.end();
            Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, false), ms, cam, pos.method_1020(cp), size * 0.7f, size * 0.7f,
                    0, 0, 0, 1, 1, Draw.argb(0.8 * (1 - Easing.inCubic(t)), MAGENTA));
            Draw.end();
        }
    }

    /** a flash on impact, larger when the target died */
    @Environment(EnvType.CLIENT)
    private static final class HitFlash implements Fx.Effect {
        final class_243 pos;
        final float size;
        int age;

        HitFlash(class_243 pos, float size) {
            this.pos = pos;
            this.size = size;
        }

        public boolean tick() {
            return ++age < 8;
        }

        public void render(class_4587 ms, class_4184 cam, class_243 cp, float pt) {
            double t = (age + pt) / 8f;
            // Grows from 1.5 to 3.5 times its size, with a magenta halo 1.8 times wider that fades
            // linearly.
            float s = size * (float) (1.5 + 2.0 * Easing.outCubic(t));
            class_287 q = Draw.glow(Draw.BLOB, Draw.Blend.ADD, false);
            Draw.billboard(q, ms, cam, pos.method_1020(cp), s, s, 0, 0, 0, 1, 1, Draw.argb(1 - Easing.inCubic(t), 0xffffff));
            Draw.billboard(q, ms, cam, pos.method_1020(cp), s * 1.8f, s * 1.8f, 0, 0, 0, 1, 1, Draw.argb(0.5 * (1 - t), MAGENTA));
            Draw.end();
        }
    }

    /** layered burst where the ball ends: outer shell, purple mass, white core, then a ring */
    @Environment(EnvType.CLIENT)
    private static final class EndBurst implements Fx.Effect {
        final class_243 pos;
        final float size;
        int age;
        /**
         * Lives 40 ticks.
         */
        static final int LIFE = 40;

        EndBurst(class_243 pos, float size) {
            this.pos = pos;
            this.size = size;
        }

        public boolean tick() {
            return ++age < LIFE;
        }

        public void render(class_4587 ms, class_4184 cam, class_243 cp, float pt) {
            double t = (age + pt) / LIFE;
            // Expansion finishes in the first third of the life.
            double out = Easing.outQuint(Math.min(1, t * 3));
            // The local size shadows the field: it runs from 0.8 to 2 times the field value.
            float size = (float) (this.size * 2f * (0.4 + 0.6 * out));
            class_243 rel = pos.method_1020(cp);
            class_287 q = Draw.glow(Draw.BLOB, Draw.Blend.ADD, false);
            // Q.high() adds the outer shell and Q.q() >= 1 the purple mass; the white core and
            // ring always draw, each fading faster than the last.
            if (Q.high()) Draw.billboard(q, ms, cam, rel, size * 1.4f, size * 1.4f, 0, 0, 0, 1, 1,
                    Draw.argb(0.55 * (1 - Easing.inCubic(t)), MAGENTA)); // outer shell
            if (Q.q() >= 1) Draw.billboard(q, ms, cam, rel, size, size, 0, 0, 0, 1, 1,
                    Draw.argb(0.8 * (1 - Easing.inCubic(Math.min(1, t * 1.6))), PURPLE));
            Draw.billboard(q, ms, cam, rel, size * 0.55f, size * 0.55f, 0, 0, 0, 1, 1,
                    Draw.argb(1 - Easing.inCubic(Math.min(1, t * 2.4)), 0xffffff)); // white core
            Draw.end();
            class_287 rb = Draw.glow(THIN, Draw.Blend.ADD, false);
            float r = size * 1.1f * THIN_BOARD;
            Draw.billboard(rb, ms, cam, rel, r, r, 0, 0, 0, 1, 1,
                    Draw.argb(0.7 * (1 - Easing.inCubic(Math.min(1, t * 2))), 0xffffff)); // ring snap
            Draw.end();
        }
    }

    /** glowing seam left on the ground along the ball's path */
    @Environment(EnvType.CLIENT)
    private static final class Groove implements Fx.Effect {
        /**
         * Ground points along the path; render draws one plane per point.
         */
        final java.util.List<class_243> spots;
        /**
         * dirFlat is the unit horizontal shot direction; half is the half-width.
         */
        final class_243 dirFlat; final float half;
        int age;
        /**
         * Lives 600 ticks.
         */
        static final int LIFE = 600;
        /**
         * A groove lasts only while GojoDraw.gen keeps the value it had when the groove was made.
         */
        final int born = GojoDraw.gen;

        Groove(java.util.List<class_243> spots, class_243 dirFlat, float half) {
            this.spots = spots; this.dirFlat = dirFlat; this.half = half;
        }

        static Groove build(class_243 o, class_243 d, double len, float radius) {
            class_310 c = class_310.method_1551();
            if (c.field_1687 == null || c.field_1724 == null) return null;
            class_243 flat = new class_243(d.field_1352, 0, d.field_1350);
            // Nearly vertical shots have no horizontal direction and leave no groove.
            if (flat.method_1027() < 1e-4) return null;
            java.util.List<class_243> spots = new ArrayList<>();
            // One sample every 2.5 blocks along the path, capped at 60 spots (up to 147.5 blocks);
            // a point without ground is skipped, not ended on.
            for (double s = 0; s <= len && spots.size() < 60; s += 2.5) {
                // Searches from 0.8 below the path down radius plus 1.2.
                class_243 sample = GojoDraw.groundBelow(o.method_1019(d.method_1021(s)).method_1023(0, 0.8, 0), radius + 2 - 0.8, GroundSnap.Fluid.STOP, true);
                if (sample != null) spots.add(sample);
            }
            // No ground anywhere means no effect.
            if (spots.isEmpty()) return null;
            // Half-width is capped at 2.2 however large the shot.
            return new Groove(spots, flat.method_1029(), Math.min(radius, 2.2f));
        }

        public boolean tick() { return born == GojoDraw.gen && ++age < LIFE; }

        public void render(class_4587 ms, class_4184 cam, class_243 cp, float pt) {
            double t = (age + pt) / LIFE;
            // Between 30 and 90 ticks the seam eases from white toward the bolt colour.
            double dark = Easing.inOutSine(Easing.prog(age + pt, 30, 90)); // white fades toward the bolt color
            // Alpha dims from 0.85 to 0.30 as it darkens, under the life fade.
            float a = (float) (Easing.life(t, 0.02, 0.6) * (0.85 - 0.55 * dark));
            int col = QuateroParticle.lerpRgb(0xffffff, BOLT, (float) dark);
            // Horizontal vector perpendicular to the groove, used for its width.
            class_243 U = new class_243(-dirFlat.field_1350, 0, dirFlat.field_1352);
            Matrix4f mat = ms.method_23760().method_23761();
            class_287 b = Draw.glow(GROOVE, Draw.Blend.ADD, true);
            for (class_243 c : spots) {
                // Spots over 96 blocks from the camera are skipped.
                if (c.method_1025(cp) > 96 * 96) continue;
                // Each plane is 1.35 long along the path and half wide across it.
                GroundFx.plane(b, mat, cp, c, dirFlat.method_1021(1.35), U.method_1021(-half),
                        0, 0, 1, 1, Draw.argb(a, col), GroundFx.CUT, 0.5, "gojo.groove");
            }
            Draw.end();
        }
    }

    /** glowing rims along both edges of the trench the ball digs, sampled from the world as it is carved */
    @Environment(EnvType.CLIENT)
    static final class TrenchGlow implements Fx.Effect {
        /**
         * Keyed by shot id; entries leave when end() takes them or tick finds no work left.
         */
        static final Map<Integer, TrenchGlow> LIVE = new HashMap<>();
        /**
         * Rims last as long as a groove.
         */
        static final int LIFE = Groove.LIFE;
        /**
         * LAG delays sampling behind the ball by 4 ticks, WAIT retries an uncarved sample for up
         * to 40 ticks, and TRIES caps the pending entries checked per tick at 24.
         */
        static final int LAG = 4, WAIT = 40, TRIES = 24;

        /**
         * side is the unit horizontal perpendicular; hz is the horizontal length of d, and step =
         * 1/hz is the axial distance covering one horizontal block, so d=(0.6, -0.8, 0) gives a
         * step of about 1.67.
         */
        final class_243 o, d, side; final float out; final double range, hz, step, speed;
        /**
         * endS stays NaN until the ball ends; queuedTo is the last axial distance queued; lastBorn
         * is the age of the newest rim spot.
         */
        double endS = Double.NaN, queuedTo; int age, endAge = -1, lastBorn = -1;
        /**
         * Each entry holds the axial distance, the side (-1 or 1) and the age when it was queued.
         */
        final ArrayDeque<double[]> pending = new ArrayDeque<>();
        /**
         * Index 0 is the -1 side and index 1 the +1 side.
         */
        final java.util.List<List<Spot>> rims = List.of(new ArrayList<>(), new ArrayList<>());
        boolean dirty;

        @Environment(EnvType.CLIENT)
        private record Spot(double s, class_243 p, int born) {}

        private TrenchGlow(class_243 o, class_243 d, float out, double range, double hz) {
            this.o = o; this.d = d; this.out = out; this.range = range; this.hz = hz;
            side = new class_243(-d.field_1350 / hz, 0, d.field_1352 / hz);
            // Starts one step early, so the first sample lands at 1.2 + 0.35 times the hit radius.
            step = 1 / hz; speed = Purple.speed(out); queuedTo = 1.2 + 0.35 * hitRadius(out) - step;
        }

        static void start(int ball, class_243 o, class_243 d, float out, float range) {
            double hz = Math.hypot(d.field_1352, d.field_1350);
            // Shots with horizontal length under 0.15 get no rim glow.
            if (hz < 0.15) return;
            TrenchGlow g = new TrenchGlow(o, d, out, range, hz);
            LIVE.put(ball, g); Fx.add(g, false);
            GojoClientState.trenchGlowShots++;
        }

        /**
         * Axial distance of the stop point and the age it came in; both shape the queue bound and
         * the taper.
         */
        void ended(class_243 at) { endS = at.method_1020(o).method_1026(d); endAge = age; }

        public boolean tick() {
            age++;
            class_310 c = class_310.method_1551();
            if (c.field_1687 == null) return false;
            // Distance the ball should have covered LAG ticks ago at its charge speed, capped at
            // range; speed 2 at age 10 gives 12.
            double emitted = Math.min(range, speed * (age - LAG));
            // Before the end it follows the ball; for LAG ticks after the end it stops at the end
            // point; after that it reaches one radius (in horizontal blocks) past the end.
            double bound = Double.isNaN(endS) ? emitted : age - endAge >= LAG ? endS + radiusAt(out, endS) / hz : Math.min(endS, emitted);
            // Without an end report within range/speed + 80 ticks, queuing stops.
            if (Double.isNaN(endS) && age > range / speed + 80) bound = -1;
            // Each step queues one sample for each side.
            while (queuedTo + step <= bound) { queuedTo += step; pending.add(new double[] { queuedTo, -1, age }); pending.add(new double[] { queuedTo, 1, age }); }
            Iterator<double[]> cur = pending.iterator();
            // Only the first 24 entries are checked per tick; an uncarved one stays queued for up
            // to 40 ticks and is counted as given up after that, while every other result is
            // dropped.
            for (int tries = 0; cur.hasNext() && tries < TRIES; tries++) {
                double[] q = cur.next();
                int state = find(c.field_1687, q[0], (int) q[1]);
                if (state == 1 && age - q[2] <= WAIT) GojoClientState.trenchGlowWaits++;
                else { if (state == 1) GojoClientState.trenchGlowGaveUp++; cur.remove(); }
            }
            // Alive while queuing can continue, samples are pending, or the newest spot is still
            // within its life; LIFE * 4 caps it whatever happens.
            boolean more = bound >= 0 && (Double.isNaN(endS) || queuedTo + step <= endS + radiusAt(out, endS) / hz) || !pending.isEmpty() || age <= lastBorn + LIFE;
            // Taken out of LIVE as it stops, so a later end() no longer reaches it.
            if (!more || age >= LIFE * 4) LIVE.values().remove(this);
            return more && age < LIFE * 4;
        }

        // 0 = rim spot added, 1 = not carved yet (retry later), 2 = nothing to mark
        private int find(class_638 world, double s, int side) {
            // Past the end the sample keeps the end's radius and height while its horizontal
            // position runs on.
            double scanS = Double.isNaN(endS) ? s : Math.min(s, endS), r = radiusAt(out, scanS);
            // Past the end the trench narrows; a taper at or under 0.05 marks nothing.
            double taper = Double.isNaN(endS) ? 1 : Purple.trenchEndTaper(r, (s - endS) * hz);
            if (taper <= 0.05) return 2;
            double y0 = o.field_1351 + d.field_1351 * scanS;
            class_243 c = new class_243(o.field_1352 + d.field_1352 * s, y0, o.field_1350 + d.field_1350 * s);
            // Probes the ground beside the trench, one block beyond the tapered radius.
            class_243 probe = c.method_1019(this.side.method_1021(side * (r * taper + 1)));
            // Looks down up to r + 22 from the axis height; starting in a solid block counts as no
            // ground.
            double top = groundTop(world, probe.field_1352, y0, probe.field_1350, r + 22, true);
            // Self-inequality is the NaN test: no ground beside the trench.
            if (top != top) return 2;
            // How far the side ground lies below the ball's bottom; it feeds the width and depth
            // model in Purple.
            double halfDepth = y0 - r - top;
            double half = Purple.trenchHalfWidth(r, halfDepth) * taper, depth = Purple.trenchDepth(out, s, r, halfDepth) * taper;
            // Trenches narrower than 0.8 or shallower than 0.6 get no rim.
            if (half < 0.8 || depth < 0.6) return 2;
            double groundY = top - 0.5;
            // Half a block below the side ground, solid ground on the axis means the ball has not
            // carved there yet, so the sample is retried.
            if (ground(world, c.field_1352, groundY, c.field_1350)) return 1;
            // Walks outward in quarter blocks up to half + 1.5 for the first solid block, which is
            // the trench wall.
            double edge = -1; for (double dis = 0.25; dis <= half + 1.5; dis += 0.25) {
                class_243 q = c.method_1019(this.side.method_1021(side * dis));
                if (ground(world, q.field_1352, groundY, q.field_1350)) { edge = dis; break; }
            }
            if (edge < 0) return 2;
            // A wall closer than 40 percent of the expected half-width counts as not yet carved.
            if (edge < 0.4 * half) return 1;
            class_243 outer = c.method_1019(this.side.method_1021(side * (edge + 0.12)));
            // Rim height is read just past the wall, from 1.5 above the side ground down 3.
            double outerTop = groundTop(world, outer.field_1352, top + 1.5, outer.field_1350, 3, false);
            if (outerTop != outerTop) return 2;
            class_243 rim = c.method_1019(this.side.method_1021(side * edge));
            // The spot stores the axial distance used for sorting and joining, the rim point and
            // the age for fading.
            rims.get(side < 0 ? 0 : 1).add(new Spot(s, new class_243(rim.field_1352, outerTop, rim.field_1350), age));
            lastBorn = age; dirty = true; GojoClientState.trenchGlowSpots++;
            return 0;
        }

        private static boolean ground(class_638 world, double x, double y, double z) {
            class_2338 p = class_2338.method_49637(x, y, z);
            class_2680 st = world.method_8320(p);
            // Solid means a non-air state with a non-empty collision shape that is in neither of
            // the two excluded block tags.
            return !st.method_26215() && !st.method_26220(world, p).method_1110() && !st.method_26164(class_3481.field_15503) && !st.method_26164(class_3481.field_15475);
        }

        /**
         * Returns the top of the first solid collision shape found walking down, for example 63.5
         * for a half-height shape in block 63; NaN when the column's chunk is not loaded, nothing
         * is found, or solidStart is set and the first block is solid.
         */
        private static double groundTop(class_638 world, double x, double startY, double z, double down, boolean solidStart) {
            int wx = class_3532.method_15357(x), wz = class_3532.method_15357(z), top = class_3532.method_15357(startY), low = class_3532.method_15357(startY - down);
            // Chunk coordinates are the block coordinates shifted right by 4.
            if (!world.method_8393(wx >> 4, wz >> 4)) return Double.NaN;
            class_2338.class_2339 pos = new class_2338.class_2339();
            for (int y = top; y >= low; y--) {
                class_2680 st = world.method_8320(pos.method_10103(wx, y, wz));
                if (st.method_26215() || st.method_26164(class_3481.field_15503) || st.method_26164(class_3481.field_15475)) continue;
                class_265 shape = st.method_26220(world, pos);
                if (!shape.method_1110()) {
                    if (y == top && solidStart) return Double.NaN; // starting inside a solid block gives no floor
                    return y + shape.method_1105(class_2350.class_2351.field_11052);
                }
            }
            return Double.NaN;
        }

        private boolean joined(Spot a, Spot b) {
            // Neighbours join into one strip when no more than 2.6 horizontal blocks apart and
            // within 1.6 in height.
            return (b.s() - a.s()) * hz <= 2.6 && Math.abs(a.p().field_1351 - b.p().field_1351) <= 1.6;
        }

        @Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float pt) {
            // Spots arrive out of order because of retries, so rims are re-sorted by axial
            // distance only after new spots.
            if (dirty) { for (var rim : rims) rim.sort(Comparator.comparingDouble(Spot::s)); dirty = false; }
            class_310 c = class_310.method_1551();
            // px is about the world size of one screen pixel at distance 1, from the field-of-view
            // setting and window height; widths are kept a few pixels wide at range.
            double t = age + pt, px = 2.0 * Math.tan(Math.toRadians(c.field_1690.method_41808().method_41753() / 2.0)) / Math.max(1, c.method_22683().method_4506());
            Matrix4f mat = ms.method_23760().method_23761();
            // Pass 0 is a wide soft line (0.7 or at least 4 pixels), pass 1 a thin bright one
            // (0.12 or at least 1.5 pixels); pass 0 is skipped when Q.q() is 0.
            for (int pass = Q.q() == 0 ? 1 : 0; pass < 2; pass++) {
                float core = pass == 0 ? 0.7f : 0.12f, floor = pass == 0 ? 4 : 1.5f;
                class_287 b = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
                // Runs of joined spots become separate strips.
                for (var rim : rims) for (int i = 0; i < rim.size();) {
                    int e = i;
                    while (e + 1 < rim.size() && joined(rim.get(e), rim.get(e + 1))) e++;
                    strip(b, mat, cp, rim, i, e, pass, core, floor, px, t); i = e + 1;
                }
                Draw.end();
            }
        }

        private void strip(class_287 b, Matrix4f mat, class_243 cp, List<Spot> rim, int first, int last, int pass, float core, float floor, double px, double t) {
            java.util.List<class_243> ps = new ArrayList<>(); java.util.List<Integer> cols = new ArrayList<>();
            // Unit horizontal track direction, used for single-spot dashes and as the tangent
            // fallback.
            class_243 track = new class_243(d.field_1352 / hz, 0, d.field_1350 / hz);
            for (int i = first; i <= last; i++) {
                Spot q = rim.get(i); class_243 p = q.p().method_1020(cp); double dist = p.method_1033();
                // Spots beyond 128 become nulls that break the strip.
                if (dist > 128) { ps.add(null); cols.add(0); continue; }
                double born = (t - q.born()) / LIFE, dark = Easing.inOutSine(Easing.prog(t - q.born(), 30, 90));
                // Alpha combines the life fade, darkening from 0.8 to 0.3, half strength on the
                // wide pass, and a dimming factor once the pixel floor makes the line wider than
                // its core.
                double a = Easing.life(born, 0.02, 0.6) * (0.8 - 0.5 * dark) * (pass == 0 ? 0.5 : 1) * Math.min(1, core / Math.max(core, floor * px * dist) * 1.6);
                int col = pass == 0 ? QuateroParticle.lerpRgb(BOLT_HI, MAGENTA, (float) dark) : QuateroParticle.lerpRgb(0xffffff, BOLT, (float) dark);
                p = p.method_1031(0, 0.05 + 0.004 * dist, 0); // lift grows with distance to stay above the ground
                // A lone spot becomes a dash 0.9 long along the track.
                if (first == last) { ps.add(p.method_1020(track.method_1021(0.45))); cols.add(Draw.argb(a, col)); ps.add(p.method_1019(track.method_1021(0.45))); cols.add(Draw.argb(a, col)); }
                else { ps.add(p); cols.add(Draw.argb(a, col)); }
            }
            int n = ps.size(); class_243 prev = null;
            class_243[] a = new class_243[n], z = new class_243[n];
            for (int i = 0; i < n; i++) {
                class_243 p = ps.get(i); if (p == null) { prev = null; continue; }
                class_243 before = i > 0 && ps.get(i - 1) != null ? ps.get(i - 1) : p, after = i + 1 < n && ps.get(i + 1) != null ? ps.get(i + 1) : p;
                // Crossing the tangent with the camera-relative position gives a side vector
                // across the view ray, so the strip faces the camera.
                class_243 tangent = after.method_1020(before); if (tangent.method_1027() < 1e-9) tangent = track; class_243 raw = tangent.method_1036(p); class_243 side = raw.method_1027() < 1e-12 ? prev != null ? prev : new class_243(0, 1, 0) : raw.method_1029();
                // Flips the side to agree with the previous point so the strip does not twist.
                if (prev != null && side.method_1026(prev) < 0) side = side.method_1021(-1); prev = side;
                // Half-width is half of the core width or the pixel floor at that distance,
                // whichever is larger.
                double hw = Math.max(core, floor * px * p.method_1033()) / 2;
                a[i] = p.method_1019(side.method_1021(hw)); z[i] = p.method_1020(side.method_1021(hw));
            }
            // One quad per pair of neighbouring points, skipped where either is null; u runs 0 to
            // 1 along the strip and v across it.
            for (int i = 0; i + 1 < n; i++) {
                if (a[i] == null || a[i + 1] == null) continue;
                int c0 = cols.get(i), c1 = cols.get(i + 1); float u0 = (float) i / Math.max(1, n - 1), u1 = (float) (i + 1) / Math.max(1, n - 1);
                Draw.vtx(b, mat, (float) a[i].field_1352, (float) a[i].field_1351, (float) a[i].field_1350, u0, 0, c0);
                Draw.vtx(b, mat, (float) a[i + 1].field_1352, (float) a[i + 1].field_1351, (float) a[i + 1].field_1350, u1, 0, c1);
                Draw.vtx(b, mat, (float) z[i + 1].field_1352, (float) z[i + 1].field_1351, (float) z[i + 1].field_1350, u1, 1, c1);
                Draw.vtx(b, mat, (float) z[i].field_1352, (float) z[i].field_1351, (float) z[i].field_1350, u0, 1, c0);
            }
        }
    }
}
