/*
 * Client-side water effects for the Tide: decoded effect packets become per-entity state, which a
 * per-tick update ages and a per-frame render draws. onFx reads an event byte and its payload from
 * the buffer and either records time windows and orbs in the static maps here or hands off to the
 * sibling effect classes. tick, run once per client tick, expires those windows by comparing their
 * stored times against ClientState.now(), spawns drips and orb particles, then advances the
 * sibling classes and Drops. render draws the layers in a fixed order and finishes with Drops.
 * clear resets every map here and in the sibling classes, which wantsAnchors also consults.
 */
package net.quatero.technique.dagon.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Sfx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.technique.dagon.DagonModule;
import net.quatero.technique.dagon.TideNet;
import net.quatero.technique.dagon.TideSounds;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Tide's FX entry. Owns the per-wielder state (orbs, wet windows,
 * belly and sign windows, slit/wing bookkeeping) and dispatches incoming FX
 * packets. One-off shapes (splashes, rings, crowns, blood, shard pops) live
 * here and emit through {@link Drops}, {@link WaterGl} and the shared
 * particle layer.
 */
@Environment(EnvType.CLIENT)
public final class TideFx {
    private TideFx() {
    }

    /**
     * One shared generator feeds every random choice in this class and its nested types (direction
     * samples, particle lifetimes, flipbook rotation).
     */
    static final Random R = new Random();

    /**
     * Uniform value in [0, 1); the particle code compares it against a threshold, so f() > 0.35
     * skips a drip about 65% of the time.
     */
    static float f() {
        return R.nextFloat();
    }

    static double g() {
        return R.nextGaussian();
    }

    /**
     * Samples each component from a standard Gaussian and returns method_1029 of the sample; when
     * its method_1027 falls below 1e-6, the fixed vector (0, 1, 0) is returned instead.
     */
    static class_243 dir() {
        class_243 v = new class_243(g(), g(), g());
        return v.method_1027() < 1e-6 ? new class_243(0, 1, 0) : v.method_1029();
    }

    // ---- Tracked wielder FX ----
    static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * One orb per entity id; putting a new orb replaces whichever kind was there before, so a wave
     * charge overwrites a torrent orb and the reverse.
     */
    static final Map<Integer, Orb> ORBS = new HashMap<>();

    /** Wet windows: target id → expiry time. While fresh the target drips. */
    static final Map<Integer, Double> WET = new HashMap<>();
    /** Belly windows: id → start. */
    static final Map<Integer, Double> BELLY = new HashMap<>();
    /** Sign windows: id → start. */
    static final Map<Integer, Double> SIGN = new HashMap<>();
    /**
     * Centre, start time and radius of the most recent sign or belly start; a later start from any
     * entity overwrites them.
     */
    static class_243 signAt;
    static double signTime = -100.0;
    /** When the seal last broke. */
    static double brokenAt = -100.0;
    static float signR;

    /** Slits: target id → [start, end (NaN while open)]. */
    static final Map<Integer, double[]> SLITS = new HashMap<>();
    /** Active wings: target id → [start, end (NaN while active)]. */
    static final Map<Integer, double[]> WINGS = new HashMap<>();

    /** Id → start of the scale effect. */
    static final Map<Integer, Double> SCALES = new HashMap<>();

    /**
     * Run first in render whenever it is non-null; it is public, so code outside the package can
     * install or remove it.
     */
    public static Runnable FRAME_HOOK;

    /**
     * Empties each map here and calls clear on every sibling effect class; signAt goes back to
     * null, but signTime, brokenAt and signR keep their values.
     */
    static void clear() {
        EFFECTS.clear();
        ORBS.clear();
        WET.clear();
        BELLY.clear();
        SIGN.clear();
        SLITS.clear();
        WINGS.clear();
        SCALES.clear();
        TorrentFx.clear();
        ShieldFx.clear();
        WaveFx.clear();
        PuddleFx.clear();
        Drops.clear();
        SwarmFx.clear();
        signAt = null;
    }

    /**
     * True when any tracked effect still holds this id: an orb, a torrent, a shield, a belly, a
     * sign, a slit, wings, scales or a swarm cast.
     */
    static boolean wantsAnchors(int id) {
        return ORBS.containsKey(id) || TorrentFx.active(id)
            || ShieldFx.active(id) || BELLY.containsKey(id) || SIGN.containsKey(id)
            || SLITS.containsKey(id) || WINGS.containsKey(id) || SCALES.containsKey(id)
            || SwarmFx.casting(id);
    }

    // ==== FX DISPATCH ====

    static void onFx(int kind, int actorId, class_2540 b) {
        // Packets that arrive with no loaded world are ignored, and their payload is not read.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        // A negative actorId means no actor, so actor stays null; it is also null when the world
        // has no entity with that id.
        class_1297 actor = actorId >= 0 ? mc.field_1687.method_8469(actorId) : null;
        double now = ClientState.now();
        switch (kind) {
            // orb: 0 form, 1 torrent start {pos,dir,focus,hold}, 2 torrent stop, 3 end
            case TideNet.FX_TORRENT -> {
                // For these branches the event byte is read before the actor check, so a packet
                // for an unknown actor returns with the rest of its payload unread.
                byte ev = b.readByte();
                if (actor == null) {
                    return;
                }
                switch (ev) {
                    // Starts a torrent orb whose endAt stays at Double.MAX_VALUE, so only the
                    // 200-tick age limit, the entity going away, TORRENT_ON or TORRENT_CANCEL ends
                    // it.
                    case TideNet.TORRENT_ORB -> ORBS.put(actorId, new Orb(actorId, now, Orb.TORRENT));
                    case TideNet.TORRENT_ON -> {
                        class_243 at = TideNet.readPos(b);
                        class_243 aim = TideNet.readDir(b);
                        float focus = b.readFloat();
                        int hold = b.method_10816();
                        TorrentFx.start(actor, at, aim, focus, hold);
                        Orb o = ORBS.get(actorId);
                        if (o != null) {
                            // Example: now 500 and hold 60 give endAt 562, and tick drops the orb
                            // on the first update where now exceeds 562.
                            o.endAt = now + hold + 2.0; // linger two ticks past the hold
                        }
                    }
                    case TideNet.TORRENT_OFF -> TorrentFx.stop(actorId);
                    // A cancel stops the torrent and removes the orb; the splash at the hand tip
                    // plays only if an orb was actually there.
                    case TideNet.TORRENT_CANCEL -> {
                        TorrentFx.stop(actorId);
                        Orb o = ORBS.remove(actorId);
                        if (o != null) {
                            TideFx.splash(TideAnchors.tip(actor, 1), 0.5F, false);
                        }
                    }
                    default -> {
                    }
                }
            }
            // shield: 0 up {focus,hold}, 1 hit {pos,amount}, 2 shatter, 3 burst {amount}, 4 end
            case TideNet.FX_SHIELD -> {
                byte ev = b.readByte();
                if (actor == null) {
                    return;
                }
                switch (ev) {
                    // Argument order follows the payload: first the focus float, then the hold
                    // varint.
                    case TideNet.SHIELD_UP -> ShieldFx.up(actor, b.readFloat(), b.method_10816());
                    case TideNet.SHIELD_HIT -> ShieldFx.hit(actor, TideNet.readPos(b), b.readFloat());
                    case TideNet.SHIELD_BREAK -> ShieldFx.shatter(actor);
                    case TideNet.SHIELD_BURST -> ShieldFx.burst(actor, b.readFloat());
                    case TideNet.SHIELD_END -> ShieldFx.end(actor);
                    default -> {
                    }
                }
            }
            // swarm: 0 cast {node,dir}, 1 bite {node}, 2 swat {node,n}, 3 gone {node}
            case TideNet.FX_SWARM -> {
                byte ev = b.readByte();
                // The swarm node is read for every event before dispatch, and actor is passed on
                // even when it is null.
                class_243 node = TideNet.readPos(b);
                switch (ev) {
                    case TideNet.SWARM_CAST -> SwarmFx.cast(actor, node, TideNet.readDir(b));
                    case TideNet.SWARM_BITE -> SwarmFx.bite(actor, node);
                    case TideNet.SWARM_SWAT -> SwarmFx.swat(actor, node, b.method_10816());
                    case TideNet.SWARM_GONE -> SwarmFx.gone(actor, node);
                    default -> {
                    }
                }
            }
            // slits: 0 open, anything else closes
            case TideNet.FX_EEL -> {
                byte ev = b.readByte();
                if (actor == null) {
                    return;
                }
                if (ev == TideNet.EEL_OUT) {
                    // The NaN end marks an open slit. tick's removal tests end == end, which is
                    // false only for NaN, so an open slit can only expire through the 400-tick
                    // limit from its start; once closed, it goes 30 ticks after the close time.
                    SLITS.put(actorId, new double[]{now, Double.NaN});
                    for (int side : new int[]{1, -1}) {
                        class_243 arm = TideAnchors.forearm(actor, 1.0F, side);
                        spray(arm,
                            TideAnchors.arm(actor, 1.0F, side).method_1021(-0.2).method_1031(0, 0.1, 0),
                            TideDraw.q(10, 6, 3), 0.25F);
                        // blood also checks gore() itself, so this test only skips the loop when
                        // blood is off.
                        if (gore() > 0) {
                            blood(arm, TideDraw.q(3, 2, 1));
                        }
                    }
                } else {
                    // Closing only stamps the end time on an existing entry; the entry stays until
                    // tick removes it, so the close can still be drawn.
                    double[] slit = SLITS.get(actorId);
                    if (slit != null) {
                        slit[1] = now;
                    }
                    for (int side : new int[]{1, -1}) {
                        splash(TideAnchors.forearm(actor, 1.0F, side), 0.7F, false);
                    }
                }
            }
            // ground splashes: {variant, pos}
            case TideNet.FX_CRAB -> {
                byte ev = b.readByte();
                class_243 at = TideNet.readPos(b);
                switch (ev) {
                    case TideNet.CRAB_EMERGE -> {
                        crown(at, 2.2F, 10);
                        ring(at.method_1031(0, 0.03, 0), 0.6F, 3.2F, 16, 0.8F);
                        bubbles(at, TideDraw.q(16, 10, 5), 1.4F);
                    }
                    case TideNet.CRAB_BREAK -> {
                        crown(at.method_1031(0, 0.4, 0), 2.6F, 12);
                        shards(at.method_1031(0, 0.6, 0), TideDraw.q(26, 16, 8));
                        spray(at.method_1031(0, 0.6, 0), new class_243(0, 0.25, 0),
                            TideDraw.q(20, 12, 6), 0.55F);
                        PostFx.shake(0.15F, 6);
                    }
                    case TideNet.CRAB_RECALL -> {
                        ring(at.method_1031(0, 0.03, 0), 0.5F, 2.6F, 14, 0.7F);
                        bubbles(at, TideDraw.q(10, 6, 3), 1.2F);
                    }
                    default -> {
                    }
                }
            }
            // wings: 0 lift {base,height}, anything else ends; 2 ends with a burst
            case TideNet.FX_FLOAT -> {
                byte ev = b.readByte();
                if (actor == null) {
                    return;
                }
                // The lift branch reads a double base and a float height; every other event takes
                // the ending path below.
                if (ev == TideNet.FLOAT_UP) {
                    double base = b.readDouble();
                    float height = b.readFloat();
                    // Same NaN-as-open convention as SLITS: tick removes the entry 12 ticks after
                    // the end is stamped, or sooner if the entity leaves the world.
                    WINGS.put(actorId, new double[]{now, Double.NaN});
                    ring(actor.method_19538().method_1031(0, 0.03, 0), 0.4F, 2.4F, 12, 0.7F);
                    spray(actor.method_19538(), new class_243(0, -0.05, 0), TideDraw.q(14, 8, 4), 0.3F);
                    // Only the local player's float parameters go into TideClientState; other
                    // wielders get visuals only.
                    if (actor == mc.field_1724) {
                        TideClientState.floatBase = base;
                        TideClientState.floatHeight = height;
                        TideClientState.floatAt = now;
                    }
                } else {
                    double[] wing = WINGS.get(actorId);
                    if (wing != null) {
                        wing[1] = now;
                    }
                    if (actor == mc.field_1724) {
                        // NaN here marks that the local player is no longer floating.
                        TideClientState.floatBase = Double.NaN;
                    }
                    if (ev == TideNet.FLOAT_DROP) {
                        spray(actor.method_19538().method_1031(0, 1, 0), new class_243(0, 0.2, 0),
                            TideDraw.q(18, 10, 5), 0.45F);
                        if (actor == mc.field_1724) {
                            PostFx.shake(0.4F, 8);
                        }
                    }
                }
            }
            // scales: one-shot marker
            case TideNet.FX_SEA -> SCALES.put(actorId, now);
            // wave: 0 charge, 1 fizzle, 2 release, 3 backwash {center}
            case TideNet.FX_WAVE -> {
                byte ev = b.readByte();
                switch (ev) {
                    case TideNet.WAVE_CHARGE -> {
                        if (actor != null) {
                            // Starting a charge resets the orb's start time, so the wave size in
                            // Orb.size ramps from its smallest value again.
                            ORBS.put(actorId, new Orb(actorId, now, Orb.WAVE));
                            if (OmenView.own(actorId)) {
                                // Sound follows the wielder while the wave orb lives.
                                loop(TideSounds.WAVE_GROW, actor, 0.9F,
                                    () -> ORBS.containsKey(actorId) && ORBS.get(actorId).kind == Orb.WAVE);
                            }
                        }
                    }
                    case TideNet.WAVE_CANCEL -> {
                        // The cancel splash grows with the orb's size at removal; an orb of size
                        // 0.5 gives a splash size of 0.6 + 0.6 = 1.2.
                        Orb o = ORBS.remove(actorId);
                        if (actor != null && o != null) {
                            class_243 tip = o.at(actor, 1, o.size(1));
                            splash(tip, 0.6F + o.size(1) * 1.2F, false);
                            spray(tip, new class_243(0, 0.1, 0), TideDraw.q(16, 10, 5), 0.35F);
                        }
                    }
                    case TideNet.WAVE_RELEASE -> {
                        // The orb is removed before WaveFx.release reads the rest of the payload
                        // from the same buffer.
                        ORBS.remove(actorId);
                        WaveFx.release(actor, b);
                    }
                    case TideNet.WAVE_BACKWASH -> WaveFx.backwash(TideNet.readPos(b));
                    default -> {
                    }
                }
            }
            // sign/belly: {event, center, radius, arg}
            case TideNet.FX_SIGN -> {
                byte ev = b.readByte();
                class_243 wall = TideNet.readPos(b);
                float radius = b.readFloat();
                int arg = b.method_10816();
                // The ground rings below are drawn only when OmenView.own reports true for this
                // actor; the bubbles and other shapes play for everyone.
                boolean local = OmenView.own(actorId);
                switch (ev) {
                    case TideNet.SIGN_START -> {
                        SIGN.put(actorId, now);
                        // Sign and belly starts share signAt, signTime and signR, so whichever
                        // started last wins.
                        signAt = wall;
                        signTime = now;
                        signR = radius;
                        if (local) {
                            ring(wall.method_1031(0, 0.03, 0), 0.5F, 3.5F, 20, 0.6F);
                        }
                    }
                    // The paid ring spans 60% of the radius; with radius 5 it expands from 1.0 to
                    // 3.0.
                    case TideNet.SIGN_PAID, TideNet.BELLY_PAID -> {
                        if (local) {
                            ring(wall.method_1031(0, 0.03, 0), 1.0F, radius * 0.6F, 14, 0.8F);
                        }
                        bubbles(wall, TideDraw.q(20, 12, 6), 2.5F);
                    }
                    case TideNet.SIGN_CANCEL -> {
                        SIGN.remove(actorId);
                        BELLY.remove(actorId);
                    }
                    case TideNet.SIGN_OPEN -> {
                        SIGN.remove(actorId);
                        BELLY.remove(actorId);
                        // The crown and ring sit about one block below the wall centre, and the
                        // ring spreads to the full radius.
                        class_243 d0 = wall.method_1031(0, -1, 0);
                        crown(d0, 4.0F, 14);
                        ring(wall.method_1031(0, -0.97, 0), 1.0F, radius, 18, 0.9F);
                        // An arg of 1 is passed to the HUD as true, and any other value as false.
                        TideHud.outsideOpen(arg == 1);
                    }
                    case TideNet.SIGN_BROKEN -> {
                        SIGN.remove(actorId);
                        brokenAt = now;
                        if (actor != null) {
                            splash(TideAnchors.tip(actor, 1), 0.7F, false);
                        }
                    }
                    case TideNet.BELLY_START -> {
                        BELLY.put(actorId, now);
                        signAt = wall;
                        signTime = now;
                        signR = radius;
                        if (local) {
                            ring(wall.method_1031(0, 0.03, 0), 0.5F, 3.5F, 30, 0.6F);
                        }
                    }
                    default -> {
                    }
                }
            }
            // wet: {ticks}; zero or less clears
            case TideNet.FX_WET -> {
                int u = b.method_10816();
                // Stores an absolute expiry: now 100 and 40 ticks give 140. A value of zero or
                // less drops the window at once.
                if (u <= 0) {
                    WET.remove(actorId);
                } else {
                    WET.put(actorId, now + u);
                }
            }
            // puddle: {center, radius, life, tint}
            case TideNet.FX_PUDDLE -> PuddleFx.add(TideNet.readPos(b), b.readFloat(), b.method_10816(), b.readByte());
            // hit: {kind, amount, pos}
            case TideNet.FX_HIT -> TideHit.onHit(actorId, b.readByte(), b.readFloat(), TideNet.readPos(b));
            default -> {
            }
        }
    }

    // ==== FRAME TICK ====

    static void tick(class_310 mc) {
        if (mc.field_1687 == null) {
            return;
        }
        double now = ClientState.now();
        // Effects whose tick returns false are removed before this tick's other work, so they are
        // not drawn again.
        EFFECTS.removeIf(e -> !e.tick());
        // Removal goes through the iterator so the map can change during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<Integer, Orb>> oi = ORBS.entrySet().iterator();
        while (oi.hasNext()) {
            Orb o = oi.next().getValue();
            class_1297 e = mc.field_1687.method_8469(o.id);
            // An orb goes when its entity is missing or fails method_5805, when now passes endAt,
            // or when it is more than 200 ticks old.
            if (e == null || !e.method_5805() || now > o.endAt || now - o.start > 200) {
                oi.remove();
                continue;
            }
            o.tick(e);
        }
        // Wet entities drip while their window lasts.
        WET.entrySet().removeIf(e -> e.getValue() < now);
        // Expired windows were removed just above, so every entry left here is still fresh.
        for (Map.Entry<Integer, Double> we : WET.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(we.getKey());
            // Each wet entity drips on about 35% of ticks.
            if (e == null || f() > 0.35f) {
                continue;
            }
            // Once the shared particle budget is used up, drips for the remaining wet entities are
            // skipped for this tick rather than retried.
            if (!Fx.Budget.take(1)) {
                break;
            }
            // Drips start at a random height up to 90% of method_17682, with a Gaussian horizontal
            // offset scaled by 40% of method_17681, and fall slowly for 40 ticks.
            Drops.add(e.method_19538().method_1031(g() * e.method_17681() * 0.4, f() * e.method_17682() * 0.9, g() * e.method_17681() * 0.4),
                new class_243(0, -0.05, 0), 0.022F + f() * 0.02F, 40, (byte) 0);
            TideClientState.wetDrips++;
        }
        // Slits expire 30 after closing, or 400 after opening.
        SLITS.entrySet().removeIf(e -> e.getValue()[1] == e.getValue()[1] && now - e.getValue()[1] > 30
            || now - e.getValue()[0] > 400);
        // Wings expire 12 after ending, or once the entity is gone.
        WINGS.entrySet().removeIf(e -> e.getValue()[1] == e.getValue()[1] && now - e.getValue()[1] > 12
            || mc.field_1687.method_8469(e.getKey()) == null);
        // Active wings drip.
        for (int id : WINGS.keySet()) {
            // Wings that have ended keep dripping until their 12-tick removal, because the loop
            // walks every remaining entry.
            class_1297 e = mc.field_1687.method_8469(id);
            if (e == null || f() > 0.45f) {
                continue;
            }
            Drops.add(e.method_19538().method_1031(g() * 0.25, f() * e.method_17682() * 0.6, g() * 0.25),
                new class_243(g() * 0.01, -0.04, g() * 0.01), 0.025F + f() * 0.025F, 50, (byte) 0);
        }
        // Belly, sign and scale windows time out.
        BELLY.entrySet().removeIf(e -> now - e.getValue() > 60);
        // Windows measured from their start: belly lasts 60 ticks, sign 40 and scales 30; a window
        // still present on a later tick is still open.
        SIGN.entrySet().removeIf(e -> now - e.getValue() > 40);
        SCALES.entrySet().removeIf(e -> now - e.getValue() > 30);
        // The sibling effect classes advance after this class's own maps, and Drops goes last, so
        // particles added earlier in this tick are updated in the same pass.
        TorrentFx.tick(mc);
        ShieldFx.tick(mc);
        WaveFx.tick(mc);
        PuddleFx.tick();
        SwarmFx.tick(mc);
        TideArenaFx.tick();
        Drops.tick(mc);
    }

    /**
     * Frame render: the optional {@link #FRAME_HOOK}, the sky, arena, puddles,
     * waves, torrents, shields, orbs, queued effects, then the shared drops.
     */
    static void render(class_4587 ms, class_4184 cam, float td) {
        // The order of these calls sets the draw order; Drops is drawn last, over every surface.
        if (FRAME_HOOK != null) {
            FRAME_HOOK.run();
        }
        WaterGl.sky(cam, td);
        TideArenaFx.render(ms, cam, td);
        PuddleFx.render(ms, cam, td);
        WaveFx.render(ms, cam, td);
        TorrentFx.render(ms, cam, td);
        ShieldFx.render(ms, cam, td);
        renderOrbs(ms, cam, td);
        if (!EFFECTS.isEmpty()) {
            for (Effect e : EFFECTS) {
                e.render(ms, cam, td);
            }
        }
        Drops.render(ms, cam, td);
    }

    // ==== RENDER: wielder WaterGl surface ====

    private static void renderOrbs(class_4587 ms, class_4184 cam, float td) {
        if (ORBS.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_243 cp = cam.method_19326();
        Matrix4f m = ms.method_23760().method_23761();
        Matrix3f nrm = ms.method_23760().method_23762();
        double time = ClientState.time(td);
        float sl = TideDraw.light(cp);
        // A single WaterGl buffer covers every orb this frame; all spheres are written between
        // this begin and the end call below.
        class_287 buf = WaterGl.begin(0, 1.4F, sl, td, m, 1, true);
        // Mesh density comes from TideDraw.q, so all orbs share one ring and segment count for the
        // frame.
        int rings = TideDraw.q(18, 13, 9);
        int segs = TideDraw.q(28, 20, 12);
        for (Orb o : ORBS.values()) {
            class_1297 e = mc.field_1687.method_8469(o.id);
            if (e == null) {
                continue;
            }
            // Size and position use the partial tick td, so an orb grows and moves smoothly
            // between ticks.
            float sz = o.size(td);
            class_243 c = o.at(e, td, sz);
            // Skip orbs that contain or touch the camera.
            if (c.method_1020(cp).method_1033() < sz + 0.12) {
                continue;
            }
            // Phase from the client clock, offset per orb id.
            double a = (time - o.start) / 20.0 * 6.0;
            // Phase example: 10 ticks after start gives a = 3.0, and adding the id keeps two orbs
            // started together out of step. A wave orb of size 0.5 gets 0.085 in the next
            // argument, while a torrent orb always gets 0.09.
            WaterMesh.sphere(buf, m, nrm, cp, c,
                sz, rings, segs,
                o.kind == Orb.WAVE ? 0.07 + 0.03 * Math.min(1.0F, sz) : 0.09,
                a + o.id,
                o.kind == Orb.WAVE ? 0.08F : 0.04F, 1.0F);
            // Debug counters: the number of orb frames drawn and the centre of the last orb drawn.
            TideClientState.orbFrames++;
            TideClientState.lastOrb = c;
        }
        // Ends the shared buffer even when every orb was skipped.
        WaterGl.end(buf);
    }

    // ==== SHARED HELPERS ====

    @Environment(EnvType.CLIENT)
    interface Effect {
        /**
         * Advances one tick; returning false makes tick remove the effect from EFFECTS.
         */
        boolean tick();

        /**
         * Called every frame with the partial tick, in the order the effects sit in EFFECTS.
         */
        void render(class_4587 ms, class_4184 cam, float pt);
    }

    /** Per-wielder water orb, either a torrent orb or a wave orb. */
    @Environment(EnvType.CLIENT)
    static final class Orb {
        /**
         * Kind constants; size, at and tick branch on these, and the wave sound's supplier checks
         * for WAVE.
         */
        static final int TORRENT = 0;
        static final int WAVE = 1;

        final int id;
        final int kind;
        final double start;
        /**
         * Stays at Double.MAX_VALUE unless TORRENT_ON sets a hold, so otherwise only the age limit
         * in tick applies.
         */
        double endAt = Double.MAX_VALUE;

        Orb(int id, double start, int kind) {
            this.id = id;
            this.start = start;
            this.kind = kind;
        }

        /**
         * Wave orbs of the local first-person player drift toward a point in
         * front of the camera as they grow; otherwise the orb sits at the hand tip.
         */
        class_243 at(class_1297 e, float pt, float sz) {
            if (kind == WAVE && TideAnchors.firstPersonSelf(e)) {
                // The 0.12→0.25 size ramp blends toward the view anchor.
                float prox = (sz - 0.12F) / 0.13F;
                class_243 tip = TideAnchors.tip(e, pt);
                class_243 right = TideAnchors.view(
                    class_310.method_1551().field_1773.method_19418(), 0.4F, 0.5F + sz * 0.95F, -1.0F - sz * 0.55F);
                // With bounds 0 and 1 on the factor, a fully grown wave orb stays at the view
                // anchor and never overshoots it.
                return tip.method_35590(right, class_3532.method_15363(prox, 0.0F, 1.0F));
            }
            return TideAnchors.tip(e, pt);
        }

        float size(float pt) {
            // Age in ticks, including the partial tick; tick calls this with 1 and render with the
            // frame's td.
            double t = (ClientState.time(pt) - start);
            if (kind == TORRENT) {
                // Torrent orb grows from 0.11 to about 0.19, with a slight wobble.
                return (float) (0.11 + 0.08 * Math.min(1.0, t / 4.0) + 0.015 * Math.sin(t * 1.7));
            }
            // Wave: 0.12→0.25 over the first 20 of charge, then 0.25→1.0 over
            // the next 60, with charge capped at the configured maximum.
            double c = Math.min(DagonModule.CONFIG.waveMax, t);
            // Examples: charge 10 gives 0.185, charge 50 gives 0.625 and charge 80 gives 1.0. Any
            // charge past 80 that waveMax allows keeps the second line rising.
            double ease = c < 20 ? 0.12 + 0.13 * (c / 20.0)
                : 0.25 + 0.75 * ((c - 20) / 60.0);
            // A 4% sine wobble multiplies the eased size; it runs on the uncapped age t, so it
            // keeps moving after the charge stops growing.
            return (float) (ease * (1.0 + 0.04 * Math.sin(t * 1.3)));
        }

        /**
         * Per-tick orb particles: core droplets drawn inward, rising bubbles,
         * tangential arcs, and for wave orbs drips falling below.
         */
        void tick(class_1297 e) {
            float sz = size(1);
            class_243 c = at(e, 1, sz);
            // Wave orbs emit more core droplets per tick than torrent orbs at every quality level.
            int n = kind == WAVE ? TideDraw.q(4, 3, 2) : TideDraw.q(2, 1, 1);
            for (int i = 0; i < n; i++) {
                // Each core droplet starts 1.8 to 3.2 sizes out from the centre.
                class_243 d = dir().method_1021(sz * (1.8 + f() * 1.4));
                // Its velocity is -0.2 times that offset, and 5 ticks at that speed cover the
                // whole offset toward the centre; grav and drag are set only when Drops.add
                // returned a drop.
                Drops.Drop core = Drops.add(c.method_1019(d), d.method_1021(-0.2),
                    0.022F + sz * 0.03F, 5, (byte) 0);
                if (core != null) {
                    core.grav = 0;
                    core.drag = 1.0F;
                }
            }
            // About 60% of ticks add one type-1 drop near the centre, drifting slightly upward
            // with no gravity.
            if (f() < 0.6f) {
                Drops.Drop mult = Drops.add(c.method_1019(dir().method_1021(sz * 0.55 * f())),
                    dir().method_1021(0.01).method_1031(0, 0.006, 0), 0.015F + sz * 0.04F, 6 + R.nextInt(4), (byte) 1);
                if (mult != null) {
                    mult.grav = 0;
                    mult.drag = 0.9F;
                }
            }
            if (f() < 0.5f) {
                class_243 d = dir();
                // perp comes from method_1036 of d with the up vector; results whose method_1027
                // is at or below 1e-4 are skipped before normalizing.
                class_243 perp = d.method_1036(new class_243(0, 1, 0));
                if (perp.method_1027() > 1e-4) {
                    Drops.add(c.method_1019(d.method_1021(sz * 1.05)), perp.method_1029().method_1021(0.05 + sz * 0.04),
                        0.02F + sz * 0.025F, 24, (byte) 0);
                }
            }
            // Drip chance rises with size: 0.25 at size 0 and 0.45 at size 1.0. Drips start below
            // the orb's lower edge.
            if (kind == WAVE && f() < 0.25f + sz * 0.2f) {
                Drops.add(c.method_1031(g() * sz, -sz - f() * 0.3,
                        g() * sz),
                    new class_243(0, -0.02, 0),
                    0.03F + sz * 0.03F, 40, (byte) 0);
            }
        }
    }

    // ---- Gore level: 0 disables blood ----

    static int gore() {
        // Values of zero or less turn blood off; blood and the slit-opening branch of onFx check
        // it.
        return DagonModule.CONFIG.tideGore;
    }

    static void emit(QuateroParticle p) {
        // When the shared budget refuses, the particle is dropped silently.
        if (Fx.Budget.take(1)) {
            p.emit();
        }
    }

    /** Droplet burst around a base velocity. */
    static void spray(class_243 p, class_243 base, int n, float spread) {
        // Uses a fixed final argument of 1.0 to Drops.burst, while splash varies it with size.
        Drops.burst(p, base, n, spread, 1.0F);
    }

    /** Bubbles around a point. */
    static void bubbles(class_243 p, int n, float spread) {
        Drops.bubbles(p, n, spread);
    }

    /** Blood particles; skipped when gore is off. */
    static void blood(class_243 p, int n) {
        // Returns before any random draws, so turning gore off also leaves R's sequence unchanged.
        if (gore() <= 0) {
            return;
        }
        for (int i = 0; i < n; i++) {
            QuateroParticle.spawnBudget("tide_blood", p.method_1031(g() * 0.12, g() * 0.12, g() * 0.12),
                dir().method_1021(0.03 + f() * 0.05), 14 + R.nextInt(10))
                .size(0.14F + f() * 0.16F, 0.32F).drag(0.9F).gravity(0.008F)
                .color(0x9A1218, 0x5E0A10);
        }
    }

    /** Foam shards flung upward with gravity and a little spin. */
    static void shards(class_243 p, int n) {
        for (int i = 0; i < n; i++) {
            emit(QuateroParticle.create("tide_foam",
                    p.method_1031(g() * 0.4, g() * 0.3, g() * 0.4),
                    dir().method_1021(0.20 + f() * 0.25).method_1031(0, 0.2, 0),
                    24 + R.nextInt(14))
                .size(0.12F + f() * 0.10F, 0.08F).gravity(0.08F).spin(0.3F)
                .color(0x8A8478, 0x5E584E).collide(x -> {}));
        }
    }

    static void splash(class_243 p, float size, boolean big) {
        TideClientState.splashes++;
        // Drop count example: at the top tier with size 0.7, 10 + (int)(0.7 × 5) = 13 drops,
        // spread 0.18 + 0.063 = 0.243.
        Drops.burst(p, new class_243(0, 0.05, 0), TideDraw.q(10, 6, 3) + (int) (size * TideDraw.q(5, 3, 2)),
            0.18F + size * 0.09F, 0.8F + size * 0.15F);
        // A few large type-2 drops, with alpha set to 0.45 when Drops.add returns one.
        for (int i = 0; i < TideDraw.q(3, 2, 1); i++) {
            Drops.Drop d = Drops.add(p.method_1031(g() * 0.15 * size, g() * 0.1 * size, g() * 0.15 * size),
                dir().method_1021(0.03 * size).method_1031(0, 0.02, 0), 0.1F + size * 0.06F, 9 + R.nextInt(5),
                (byte) 2);
            if (d != null) {
                d.a = 0.45F;
            }
        }
        // Big splashes add a ground crown 0.4 below the point, at 1.2 times the size.
        if (big) {
            crown(p.method_1031(0, -0.4, 0), size * 1.2F, 10);
        }
    }

    /** Splash crown on the ground below the point, if there is ground within reach. */
    static void crown(class_243 p, float size, int life) {
        // The ground lookup reaches 2.5 below the point; with no ground in reach nothing is
        // spawned and the splash counter is left alone.
        class_243 ground = TideGround.splashAt(p, 2.5);
        if (ground == null) {
            return;
        }
        // Example: size 2.2 gives 0.532 and 1.048 for the two size arguments, and the crown lives
        // four ticks longer than asked.
        Drops.crown(ground, 0.18F + size * 0.16F, 0.3F + size * 0.34F, life + 4);
        TideClientState.splashes++;
    }

    /** Ground ripple below the point, if there is ground within reach. */
    static void ring(class_243 p, float r0, float r1, int life, float alpha) {
        class_243 ground = TideGround.splashAt(p, 2.5);
        if (ground == null) {
            return;
        }
        // Alpha is scaled into a small range: 0.8 or more maps to 0.02, and 0.6 maps to 0.016.
        Drops.ripple(ground, r0, r1, life, 0.02F * Math.min(1.0F, alpha + 0.2F), true);
        TideClientState.rings++;
    }

    static void airRing(class_243 p, float r0, float r1, int life, float alpha) {
        // Same ripple as ring, but at the point itself with no ground lookup, and with false as
        // the last argument to Drops.ripple.
        Drops.ripple(p, r0, r1, life, 0.02F * Math.min(1.0F, alpha + 0.2F), false);
        TideClientState.rings++;
    }

    /** Animated sprite-sheet flipbook, standing or as a randomly rotated billboard. */
    @Environment(EnvType.CLIENT)
    static final class Flip implements Effect {
        final class_2960 tex;
        final class_243 p;
        final float size;
        final int frames;
        final int life;
        final boolean standing;
        final float rot;
        int age;

        Flip(class_2960 tex, class_243 p, float size, int frames, int life, boolean standing, float rot) {
            this.tex = tex;
            this.p = p;
            this.size = size;
            this.frames = frames;
            this.life = life;
            this.standing = standing;
            // Standing flips always use rotation 0; billboards get a random angle in [0, 2π).
            this.rot = standing ? 0.0F : (float) (TideFx.f() * Math.PI * 2.0);
        }

        @Override
        public boolean tick() {
            // With life 10, tick returns true for ages 1 through 9 and false on the tenth call, so
            // the effect is removed.
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 cam, float td) {
            // Progress includes the partial tick; frames at or past the end draw nothing.
            double t = (age + td) / life;
            if (t >= 1.0) {
                return;
            }
            // Example: 8 frames at t = 0.5 picks frame 4, which uses u from 0.5 to 0.625; the min
            // keeps the index inside the strip.
            int frame = Math.min(frames - 1, (int) (t * frames));
            float u0 = (float) frame / frames;
            float u1 = (float) (frame + 1) / frames;
            class_243 rel = p.method_1020(cam.method_19326());
            // Flipbooks within 0.8 of the camera are skipped.
            if (rel.method_1033() < 0.8) {
                return;
            }
            float light = TideDraw.light(p);
            // At light above 0.6 the tint is white; below that it blends from 0x506070, so light
            // 0.3 gives a tint halfway between the two.
            int argb = Draw.argb(1.0, light > 0.6F ? 0xFFFFFF : TideFx.lerp(0x506070, 0xFFFFFF, light / 0.6F));
            class_287 buf = Draw.begin(class_757.method_34543(), tex, Draw.Blend.ALPHA, true, false);
            if (standing) {
                Draw.standing(buf, ms, cam, rel, size, size, u0, 0.0F, u1, 1.0F, argb);
            } else {
                Draw.billboard(buf, ms, cam, rel, size, size, rot, u0, 0.0F, u1, 1.0F, argb);
            }
            Draw.end();
        }
    }

    static int lerp(int a, int b, float t) {
        // t is clamped to [0, 1] before QuateroParticle.lerpRgb is called, so out-of-range light
        // values yield an end colour.
        return QuateroParticle.lerpRgb(a, b, class_3532.method_15363(t, 0.0F, 1.0F));
    }

    /** Expanding flat ring that eases out and fades. */
    @Environment(EnvType.CLIENT)
    static final class Ring implements Effect {
        final class_243 p;
        final float r0;
        final float r1;
        final float alpha;
        final int life;
        int age;

        Ring(class_243 p, float r0, float r1, int life, float alpha) {
            this.p = p;
            this.r0 = r0;
            this.r1 = r1;
            this.life = life;
            this.alpha = alpha;
        }

        @Override
        public boolean tick() {
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 cam, float td) {
            double t = (age + td) / life;
            if (t >= 1.0) {
                return;
            }
            // Ease-out growth: at t = 0.5, 1 - 0.25 gives 75% of the way from r0 to r1.
            float radius = (float) (r0 + (r1 - r0) * (1.0 - Math.pow(1.0 - t, 2.0)));
            class_243 rel = p.method_1020(cam.method_19326());
            // The quad faces straight up and its size is the diameter; alpha falls linearly to
            // zero over the ring's life.
            Draw.oriented(Draw.begin(class_757.method_34543(), TideDraw.RING, Draw.Blend.ALPHA, true, false), ms,
                rel, new Vector3f(0.0F, 1.0F, 0.0F), radius * 2.0F, Draw.argb(alpha * (1.0 - t), 0xF2FBFC));
            Draw.end();
        }
    }

    static void loop(class_3414 s, class_1297 e, float vol, BooleanSupplier alive) {
        // The supplier is handed to Sfx.follow together with the entity and volume.
        Sfx.follow(s, vol, e, alive);
    }

    static void reset() {
        // Same effect as clear.
        clear();
    }

    static boolean wet(int id) {
        // Checks only whether an entry exists; an expired window still counts until the next
        // tick's removal runs.
        return WET.containsKey(id);
    }

    static boolean living(class_1297 e) {
        // False for anything that is not a class_1309, and for one whose method_5805 returns
        // false.
        return e instanceof class_1309 livingEntity && livingEntity.method_5805();
    }

}
