/*
 * Runs the client-side visuals for vent entities: tracked entity ids in IDS and locally created
 * PROBES are merged into one list by vents(), which tick(), lights(), render() and threat() each
 * call. tick() runs once per client tick and spawns warning particles, a one-time eruption burst,
 * and either pillar particles or an advancing wave front with ground scorch. lights() and render()
 * run per frame with a partial tick td, adding point lights and drawing crack decals, magma rims,
 * the fire pillar, the wave jet and the aim line. Per-vent memory in erupted, crossed and scorched
 * is keyed by entity id and is pruned only in tick(), so ids that disappear lose their state
 * there; clear() drops everything. Timing compares each vent's age with warn() and branches on
 * phase() 0, 1 or 2 and on mode() 1 for the wave variant.
 */
package net.quatero.technique.jogo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.technique.jogo.JogoModule;
import net.quatero.technique.jogo.VentEntity;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Magma eruptions, wave beams, FX state. */
@Environment(EnvType.CLIENT)
final class VentFx {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private VentFx() {
    }

    /**
     * Ids registered from outside; vents() removes any id that no longer resolves to a VentEntity
     * in the current world.
     */
    static final Set<Integer> IDS = new HashSet<>();
    // edge-detect the eruption moment per vent so it fires exactly once
    private static final Set<Integer> erupted = new HashSet<>();
    /**
     * Ids of wave vents whose front has already reached the target, so the impact flash in wave()
     * is spawned once per vent.
     */
    private static final Set<Integer> crossed = new HashSet<>();
    // wave scorch trail: vent id -> how far along the aim line we've burned
    private static final Map<Integer, Double> scorched = new HashMap<>();

    /**
     * Empties all id sets, scorch progress and probes; after this vents() yields nothing until new
     * ids or probes are added.
     */
    static void clear() {
        IDS.clear();
        erupted.clear();
        crossed.clear();
        scorched.clear();
        PROBES.clear();
    }

    // Client-only stand-in vents; they expire shortly after their warning ends
    static final List<VentEntity> PROBES = new ArrayList<>();

    /**
     * Creates a local VentEntity that is never registered in the world; it does nothing when there
     * is no world or player. With an aim it uses mode byte 1 and passes 14, without one mode 0 and
     * 16, and always an upward normal and -1 as the last argument.
     */
    static void probe(class_243 at, @Nullable class_243 aim) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        PROBES.add(new VentEntity(mc.field_1687, mc.field_1724, at,
                new class_243(0, 1, 0), aim != null ? (byte) 1 : 0,
                aim, aim != null ? 14 : 16, -1));
    }

    /**
     * Always returns a new list, empty when no world is loaded; tracked entities come first, then
     * probes.
     */
    static List<VentEntity> vents() {
        class_310 mc = class_310.method_1551();
        List<VentEntity> out = new ArrayList<>();
        if (mc.field_1687 == null) {
            return out;
        }
        // Stale ids are removed before iterating, so IDS is never modified during the loop below.
        IDS.removeIf(id -> !(mc.field_1687.method_8469(id) instanceof VentEntity));
        for (int id : IDS) {
            if (mc.field_1687.method_8469(id) instanceof VentEntity v) {
                out.add(v);
            }
        }
        // Probes whose stored world reference is not the current world are dropped, so a world
        // change discards them.
        PROBES.removeIf(v -> v.method_37908() != mc.field_1687);
        out.addAll(PROBES);
        return out;
    }

    // Orthonormal basis for a plane
    static class_243[] basis(class_243 n) {
        // The first axis is n crossed with a reference axis; the reference switches to the x axis
        // when n's y component exceeds 0.9 in magnitude, since a near-parallel pair would give an
        // almost zero vector. The second axis is n crossed with the first, so the result is
        // orthonormal only when n is unit length.
        class_243 a = n.method_1036(Math.abs(n.field_1351) > 0.9
                ? new class_243(1, 0, 0) : new class_243(0, 1, 0)).method_1029();
        return new class_243[]{a, n.method_1036(a).method_1029()};
    }

    /**
     * Must run every client tick: it ages probes, prunes per-vent state and emits all particles,
     * and the one-shot sets rely on it seeing each vent.
     */
    static void tick() {
        // Probes are not ticked by the world, so their age is advanced here; one with warn 14 is
        // removed on the tick its age reaches 17.
        PROBES.removeIf(v -> ++v.field_6012 > v.warn() + 2);
        List<VentEntity> list = vents();
        Set<Integer> live = new HashSet<>();
        for (VentEntity lv : list) {
            live.add(lv.method_5628());
        }
        // Dropping ids of vanished vents means a reused id starts with a fresh eruption, crossing
        // and scorch state.
        erupted.retainAll(live);
        crossed.retainAll(live);
        scorched.keySet().retainAll(live);
        for (VentEntity v : list) {
            class_243 c = v.method_19538();
            class_243 naimg = v.normal();
            class_243[] b = basis(naimg);
            int warn = v.warn();
            int t = v.field_6012;
            float r = JogoModule.CONFIG.ventRadius;
            boolean cross = v.mode() == 1;

            // Phase 0 is the warning; only viewers for whom aimView(ownerId) holds get the
            // telegraph, and control never reaches the eruption code.
            if (v.phase() == 0) {
                if (!VolcanoClientState.aimView(v.ownerId())) {
                    continue;  // off-camera: absence of warning == surprise vent
                }
                // Warning progress 0..1; for warn 16 at t 11, k is about 0.69.
                float k = class_3532.method_15363((float) t / warn, 0, 1);
                // telegraph: increasingly frequent heat shimmer, magma creeping up
                if (t >= warn - 10 && FlameFx.R.method_43057() < 0.4f + 0.6f * k) {
                    // Each puff starts on a random point of a ring 0.3 to 1.4 wide in the vent
                    // plane, lifted 0.1 along the normal.
                    double ang = FlameFx.R.method_43058() * Math.PI * 2;
                    double rr = 0.3 + FlameFx.R.method_43058() * 1.1;
                    Pyro.smoke(c.method_1019(b[0].method_1021(Math.cos(ang) * rr))
                                    .method_1019(b[1].method_1021(Math.sin(ang) * rr))
                                    .method_1019(naimg.method_1021(0.1)),
                            naimg.method_1021(0.07 + 0.05 * k), 18 + FlameFx.R.method_43048(8))
                            .size(0.3f, 1.3f).alpha(0.38f).albedo(0xd8d4ce).heat(0.5f)
                            .buoy(0.008f).drag(0.9f).emit();
                }
                // In the last 6 warning ticks one ember rises every tick, plus a rock chunk at a
                // 35% chance when quality is at least 1.
                if (t >= warn - 6) {
                    class_243 v0 = naimg.method_1021(0.2).method_1031(
                            Pyro.g() * 0.06, 0, Pyro.g() * 0.06);
                    QuateroParticle.spawnBudget("jogo_ember",
                                    c.method_1019(naimg.method_1021(0.3)), v0, 14).glow()
                            .size(0.12f, 0.04f).color(0xfff6d8, 0xf06018).stretch(2).gravity(0.01f);
                    if (FlameFx.R.method_43057() < 0.35f && PostFx.quality() >= 1) {
                        QuateroParticle.spawnBudget("jogo_chunk",
                                        c.method_1031(Pyro.g() * 0.6, 0.1, Pyro.g() * 0.6),
                                        naimg.method_1021(0.18 + FlameFx.R.method_43058() * 0.12), 14)
                                .size(0.12f, 0.1f).gravity(0.04f).color(0xffffff, 0x9a9090).spin(0.3f)
                                .fade(0.02f, 0.12f);
                    }
                }
                // Skips the eruption code while the vent is still warning.
                continue;
            }

            // Erupting (phase 1), collapsing (phase 2)
            double age = t - warn;
            // add() is true only the first time an id is seen past the warning, so the burst fires
            // once even if the vent is first seen in phase 2.
            if (erupted.add(v.method_5628())) {
                erupt(v, c, naimg, cross);  // burst: once per vent
            }
            // Non-wave vents build a vertical fire column of height ventHeight; wave vents take
            // the last branch.
            if (!cross) {
                float h = JogoModule.CONFIG.ventHeight;
                if (v.phase() == 1) {
                    // Volumetric fire pillar
                    for (int i = 0; i < Pyro.q(6, 4, 2); i++) {
                        double ang = FlameFx.R.method_43058() * Math.PI * 2;
                        double rr = FlameFx.R.method_43058() * r * 0.7;
                        class_243 hd = b[0].method_1021(Math.cos(ang)).method_1019(b[1].method_1021(Math.sin(ang)));
                        // Crossing the horizontal direction with the normal gives a direction in
                        // the vent plane at right angles to it, which makes the column spin.
                        class_243 swirl = hd.method_1036(naimg);
                        Pyro.fire(c.method_1019(hd.method_1021(rr)).method_1019(naimg.method_1021(0.3)),
                                naimg.method_1021(0.62 + FlameFx.R.method_43058() * 0.28)
                                        .method_1019(swirl.method_1021(0.12))
                                        .method_1019(hd.method_1021(0.04)), 13 + FlameFx.R.method_43048(5))
                                .size(1.4f, 3.0f + FlameFx.R.method_43057()).heat(1.15f).fireEnd(0.72f)
                                .buoy(0.012f).drag(0.94f).turb(0.03f).albedo(0x2a2220).emit();
                    }
                    for (int i = 0; i < Pyro.q(2, 1, 1); i++) {
                        Pyro.tongue(c.method_1031(Pyro.g() * 0.4, 0, Pyro.g() * 0.4)
                                        .method_1019(naimg.method_1021(0.2)),
                                naimg.method_1021(0.35), 6 + FlameFx.R.method_43048(3))
                                .size(0.9f, 1.6f).heat(1.2f).fireEnd(0.95f).buoy(0.02f).emit();
                    }
                    // Smoke is spawned around 0.9 of the pillar height so it billows from the top.
                    class_243 top = c.method_1019(naimg.method_1021(h * 0.9));
                    for (int i = 0; i < Pyro.q(3, 2, 1); i++) {
                        class_243 d = Pyro.dir();
                        Pyro.smoke(top.method_1019(d.method_1021(0.6)),
                                naimg.method_1021(0.1).method_1031(d.field_1352 * 0.11,
                                        0.02, d.field_1350 * 0.11),
                                55 + FlameFx.R.method_43048(25)).size(1.6f, 4.8f).heat(1).alpha(0.85f)
                                .albedo(0x2a2220).buoy(0.004f).drag(0.94f).turb(0.012f).emit();
                    }
                    // Rock chunks are limited to every second tick.
                    if (t % 2 == 0) {
                        QuateroParticle.spawnBudget("jogo_chunk",
                                        c.method_1019(naimg.method_1021(0.3))
                                                .method_1031(Pyro.g() * r * 0.4, 0, Pyro.g() * r * 0.4),
                                        naimg.method_1021(0.5 + FlameFx.R.method_43058() * 0.4)
                                                .method_1031(Pyro.g() * 0.12, 0, Pyro.g() * 0.12), 30)
                                .size(0.16f, 0.13f).gravity(0.04f).color(0xffffff, 0x8a8282)
                                .spin(0.25f).fade(0.02f, 0.12f);
                    }
                } else if (age < 70) {
                    // residual puffs thin out as it hangs
                    float k = (float) class_3532.method_15350(1 - (age - 20) / 50.0, 0, 1);
                    // k stays 1 for the first 20 ticks of age and falls to 0 at 70, so at age 45 k
                    // is 0.5 and the smoke chance is 0.35.
                    if (FlameFx.R.method_43057() < 0.5f * k + 0.1f && PostFx.quality() >= 1) {
                        Pyro.smoke(c.method_1019(naimg.method_1021(0.4 + FlameFx.R.method_43058() * 2.0)),
                                naimg.method_1021(0.06).method_1031(Pyro.g() * 0.02, 0.02, Pyro.g() * 0.02),
                                50 + FlameFx.R.method_43048(20)).size(1, 3.4f).heat(0.6f * k)
                                .alpha(0.6f * k + 0.15f).albedo(0x3a3230).buoy(0.004f).turb(0.01f).emit();
                    }
                    // Embers fall slowly from 0.4 to 0.9 of the pillar height as the column dies.
                    if (FlameFx.R.method_43057() < 0.5f * k) {
                        QuateroParticle.spawnBudget("jogo_ember",
                                        c.method_1019(naimg.method_1021(h * (0.4 + FlameFx.R.method_43058() * 0.5)))
                                                .method_1031(Pyro.g() * 1.2, 0, Pyro.g() * 1.2),
                                        new class_243(Pyro.g() * 0.02, -0.04, Pyro.g() * 0.02), 30).glow()
                                .size(0.1f, 0.03f).color(0xffd678, 0x9a220c).gravity(0.004f);
                    }
                }
            } else if (v.phase() == 1 || v.phase() == 2) {
                // Wave vents only run the front logic during phases 1 and 2.
                wave(v, c, naimg, age);  // advancing beam ~2 blocks/tick
            }
        }
    }

    /**
     * Scales flash, debris and fire to 0.7 for wave vents; called once per vent from tick().
     */
    static void erupt(VentEntity v, class_243 c, class_243 naimg, boolean wave) {
        float s = wave ? 0.7f : 1.0f;
        VolcanoFx.add(new VolcanoFx.Flash(c.method_1019(naimg.method_1021(0.6)), 2.6f * s, 4, 8 * s, 1.4f));
        Debris.burst(c.method_1019(naimg.method_1021(0.4)),
                Pyro.q(wave ? 4 : 10, wave ? 2 : 6, wave ? 1 : 3), 0.48, 0.12f, 0.3f, 0.9, 50);
        for (int i = 0; i < Pyro.q(8, 5, 3); i++) {
            Pyro.fire(c.method_1019(naimg.method_1021(0.3)),
                    naimg.method_1021(0.4).method_1019(Pyro.dir().method_1021(0.25)),
                    8 + FlameFx.R.method_43048(4)).size(0.6f * s, 1.8f * s).heat(1.2f)
                    .fireEnd(0.7f).drag(0.86f).emit();
        }
    }

    // Advancing front along the aim line: crest fire, smoke and a charred trail.
    static void wave(VentEntity v, class_243 c, class_243 naimg, double age) {
        // The line runs from 0.5 along the normal to the aim point raised 0.6, extended by 3 so
        // the front overshoots the target; lights() and waveCard() repeat this geometry so light
        // and jet follow the same crest.
        class_243 mouth = c.method_1019(naimg.method_1021(0.5));
        class_243 tgt = v.aim().method_1031(0, 0.6, 0);
        class_243 axis = tgt.method_1020(mouth);
        double len = axis.method_1033() + 3.0;
        if (len < 0.1) {
            return;
        }
        class_243 d = axis.method_1029();
        // The front advances 2 per tick of age, capped at len.
        double front = Math.min(len, age * 2.0);
        // Stops emitting once the front would be 2 past the end: for a target 10 away, len is 13,
        // the front arrives at age 6.5 and effects stop after age 7.5.
        if (age * 2.0 > len + 2) {
            return;
        }
        class_243 tip = mouth.method_1019(d.method_1021(front));
        // crest: fire licks rising from the front
        for (int i = 0; i < Pyro.q(4, 3, 1); i++) {
            Pyro.fire(tip.method_1031(Pyro.g() * 0.35, -0.3, Pyro.g() * 0.35),
                    d.method_1021(0.35).method_1031(Pyro.g() * 0.05,
                            0.22 + FlameFx.R.method_43058() * 0.15, Pyro.g() * 0.05),
                    9 + FlameFx.R.method_43048(4)).size(0.6f, 2f).heat(1.1f).fireEnd(0.65f)
                    .buoy(0.015f).drag(0.9f).albedo(0x2a2220).emit();
        }
        // Smoke rises 1.2 behind the crest at a 60% chance when quality is at least 1.
        if (PostFx.quality() >= 1 && FlameFx.R.method_43057() < 0.6f) {
            Pyro.smoke(tip.method_1019(d.method_1021(-1.2)).method_1031(0, 0.2, 0),
                    new class_243(0, 0.06, 0), 40).size(0.8f, 2.6f).heat(0.6f)
                    .alpha(0.6f).albedo(0x2a2220).buoy(0.004f).emit();
        }
        // Char the earth behind the front
        double s = scorched.getOrDefault(v.method_5628(), 0.0);
        // Scorch marks go down at every whole unit the front has passed, and the stored distance
        // means each spot is marked once: with s 2 and front 4.6, marks fall at 3 and 4 and 4 is
        // stored.
        while (s + 1 <= front) {
            s += 1;
            class_243 gp = mouth.method_1019(d.method_1021(s));
            VolcanoFx.groundScorch(new class_243(gp.field_1352, gp.field_1351, gp.field_1350),
                    1.4f + FlameFx.R.method_43057() * 0.5f, 360);
        }
        scorched.put(v.method_5628(), s);
        // d is the unit direction of tgt minus mouth, so this dot product is the target distance
        // and the test fires when the crest reaches the target; crossed.add limits the flash and
        // fire fountain to once.
        if (front >= d.method_1026(tgt.method_1020(mouth)) && crossed.add(v.method_5628())) {
            VolcanoFx.add(new VolcanoFx.Flash(tgt, 2.8f, 5, 7, 1.5f));
            for (int i = 0; i < Pyro.q(18, 12, 6); i++) {
                Pyro.fire(tgt.method_1031(Pyro.g() * 0.3, -0.4, Pyro.g() * 0.3),
                        new class_243(Pyro.g() * 0.06, 0.45 + FlameFx.R.method_43058() * 0.35, Pyro.g() * 0.06),
                        10 + FlameFx.R.method_43048(5)).size(0.7f, 2.2f).heat(1.2f)
                        .fireEnd(0.7f).buoy(0.012f).drag(0.9f).albedo(0x2a2220).emit();
            }
        }
    }

    /**
     * Per-frame lights; td adds the partial tick so age is continuous between ticks.
     */
    static void lights(float td) {
        double t = ClientState.time(td);
        for (VentEntity v : vents()) {
            class_243 c = v.method_19538();
            class_243 naimg = v.normal();
            double age = v.field_6012 + td;
            int warn = v.warn();
            // slow per-vent pulse shared by all of this vent's lights
            float flicker = 0.9f + 0.1f * class_3532.method_15374((float) (t * 2.1 + v.method_5628()));
            boolean cross = v.mode() == 1;
            if (v.phase() == 0) {
                if (!VolcanoClientState.aimView(v.ownerId())) {
                    continue;
                }
                // During the warning the light's second argument grows from 3 (2.5 for wave vents)
                // to 6 (5.5), and its third from 0.3 to 0.9 times the flicker.
                float k = (float) class_3532.method_15350(age / warn, 0, 1);
                JogoLight.add(c.method_1019(naimg.method_1021(0.5)),
                        (cross ? 2.5f : 3) + 3 * k, (0.3f + 0.6f * k) * flicker, 0xff7a28);
                continue;
            }
            double lage = age - warn;
            if (cross) {
                class_243 mouth = c.method_1019(naimg.method_1021(0.5));
                class_243 axis = v.aim().method_1031(0, 0.6, 0).method_1020(mouth);
                double len = axis.method_1033() + 3.0;
                if (len < 0.1) {
                    continue;
                }
                // Same front formula as wave(), so the light rides the visible crest.
                double front = Math.min(len, lage * 2.0);
                // fades out over 8 blocks once the front runs past the end of the line
                float expiring = (float) class_3532.method_15350(1 - (lage * 2.0 - len) / 8.0, 0, 1);
                // light riding the wave front
                JogoLight.add(mouth.method_1019(axis.method_1029().method_1021(front)), 6f,
                        1f * expiring * flicker, 0xff8030);
                JogoLight.add(c.method_1019(naimg.method_1021(0.5)), 3f, 0.5f * expiring, 0xff7a28);
                continue;
            }
            // fade is 0 until 20 ticks after eruption and reaches 1 at 50; burst starts at 1 and
            // is gone after 6 ticks.
            float fade = (float) class_3532.method_15350((lage - 20) / 30.0, 0, 1);
            float burst = (float) class_3532.method_15350(1 - lage / 6.0, 0, 1);
            JogoLight.add(c.method_1019(naimg.method_1021(1)), 9 + 3 * burst,
                    (1.15f + 0.4f * burst) * (1 - fade) * flicker, 0xff9038);
            // second light higher up the column while the pillar lasts
            if (fade < 1) {
                JogoLight.add(c.method_1019(naimg.method_1021(4.5)), 8f,
                        0.7f * (1 - fade) * flicker, 0xff7028);
            }
            // The crater glow appears only once fading begins and decays to 0 by 100 ticks after
            // eruption.
            if (fade > 0) {
                // Fading ember glow over the collapsing crater
                JogoLight.add(c.method_1019(naimg.method_1021(0.4)), 3.5f,
                        0.45f * (float) class_3532.method_15350(1 - (lage - 20) / 80.0, 0, 1) * 1, 0xf04010);
            }
        }
    }

    /**
     * Positions are made camera-relative by subtracting the camera position before drawing.
     */
    static void render(class_4587 ms, class_4184 cam, float td) {
        List<VentEntity> list = vents();
        if (list.isEmpty()) {
            return;
        }
        class_243 cp = cam.method_19326();
        double t = ClientState.time(td);
        for (VentEntity v : list) {
            class_243 p = v.method_19538().method_1020(cp);
            class_243 naimg = v.normal();
            double age = v.field_6012 + td;
            int warn = v.warn();
            float r = JogoModule.CONFIG.ventRadius;
            boolean cross = v.mode() == 1;
            // Viewers outside the aim view never see the warning phase, matching tick() and
            // lights().
            boolean omen = VolcanoClientState.aimView(v.ownerId());
            if (!omen && v.phase() == 0) {
                continue;
            }

            // Crack decal: grows in from the start of its timeline and fades on collapse
            double rt = omen ? age : (age - warn) * 2.0;
            // In phase 2 collapse ramps toward 1 from 20 to 60 ticks after the warning and dims
            // both crack layers through (1 - collapse).
            double collapse = v.phase() == 2 ? Math.min(1, (age - warn - 20) / 40.0) : 0;
            float kCont = (float) Easing.outCubic(class_3532.method_15350(rt / 6.0, 0, 1));
            // the aim view heats up over the warning; everyone else sees it fully hot
            float kHeat = omen ? (float) class_3532.method_15350(age / warn, 0, 1) : 1;
            float spread = (cross ? 2.6f : 3.8f) * kCont;
            // The crack colour steps through three shades at heat 0.5 and 0.9.
            int glow = kHeat < 0.5f ? 0xf06018 : kHeat < 0.9f ? 0xffd678 : 0xfff6d8;
            // The rim rises from rt 6 to 12 with the 1.6 overshoot easing, so it briefly pops
            // above full height.
            float riseCont = (float) Easing.outBack(class_3532.method_15350((rt - 6) / 6.0, 0, 1), 1.6);

            // A near-vertical normal counts as a floor vent; if no ground is found within the
            // sampling range, nothing of the crack or rim is drawn.
            if (naimg.field_1351 > 0.9) {
                // Floor vent: lay the crack onto the sampled ground below it
                double grY = JogoGround.below(GroundFx.NEAR, v.method_19538(), 1.5);
                if (!Double.isNaN(grY)) {
                    class_243 at = new class_243(v.method_23317(), grY, v.method_23321());
                    class_287 glad = Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true);
                    if (spread > 0.05f) {
                        // Inner crack plus a wider, fainter halo lifted slightly above it
                        JogoGround.flat(glad, ms, at, cp, spread, v.method_5628() * 0.9f,
                                Draw.argb((0.55 + 0.45 * kHeat) * (1 - collapse), glow), GroundFx.NEAR, 0.5, "jogo.vent_crack");
                        // The push and pop confine the 0.005 lift to the halo, leaving later draws
                        // on the same stack unchanged.
                        ms.method_22903();
                        ms.method_22904(0, 0.005, 0);
                        JogoGround.flat(glad, ms, at, cp, spread * 1.5f, v.method_5628() * 0.9f + 0.6f,
                                Draw.argb(0.22 * kHeat * (1 - collapse), 0x9a220c), GroundFx.NEAR, 0.5, "jogo.vent_crack");
                        ms.method_22909();
                    }
                    Draw.end();
                    if (riseCont > 0.01f) {
                        rimGround(ms, v, cp, at, riseCont, cross ? 0.75f : 1, (float) collapse);
                    }
                }
            } else {
                // Other orientations draw flat quads facing the normal, with the halo 0.005
                // further out than the core so the two layers are separated.
                Vector3f n = new Vector3f((float) naimg.field_1352, (float) naimg.field_1351,
                        (float) naimg.field_1350);
                class_287 glad = Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true);
                Draw.oriented(glad, ms, p.method_1019(naimg.method_1021(0.03)), n, spread,
                        Draw.argb((0.55 + 0.45 * kHeat) * (1 - collapse), glow));
                Draw.oriented(glad, ms, p.method_1019(naimg.method_1021(0.035)), n, spread * 1.5f,
                        Draw.argb(0.22 * kHeat * (1 - collapse), 0x9a220c));
                Draw.end();
                if (riseCont > 0.01f) {
                    rim(ms, v, p, naimg, riseCont, cross ? 0.75f : 1, (float) collapse, t);
                }
            }

            if (v.phase() == 1 || v.phase() == 2) {
                double cage = age - warn;
                if (!cross) {
                    // Fire pillar: shoots up fast, then its base lifts and it thins out
                    float h = JogoModule.CONFIG.ventHeight;
                    // The pillar reaches full height within 3 ticks of eruption, while cut lifts
                    // its base from tick 20 to 50.
                    float frac = (float) Easing.outCubic(class_3532.method_15350(cage / 3.0, 0, 1));
                    float cut = (float) class_3532.method_15350((cage - 20) / 30.0, 0, 1);
                    // The pillar stops drawing once cut reaches 0.65, about 39.5 ticks after
                    // eruption; at 30 ticks cut is 1/3, so the width scale is about 0.49 and the
                    // base sits at 0.3 of the height.
                    if (cut < 0.65f) {
                        float s = 1 - cut / 0.65f;
                        FlameFx.pillar(ms, p.method_1019(naimg.method_1021(h * cut * 0.9)), p.method_1019(naimg.method_1021(h * frac)),
                                r * 1.5f * s, r * 2.1f * s, t, 1.1f - 0.4f * cut, cut, v.method_5628(), 0f);
                        // Counts drawn pillars in shared client state.
                        VolcanoClientState.pillarFrames++;
                    }
                } else {
                    waveCard(ms, v, p, naimg, cage, t);
                }
                continue;
            }

            // Crossfire vents show their aim line until they fire
            if (cross) {
                // Reached only in phase 0, so the aim line shows only to aim-view viewers and
                // disappears at eruption.
                line(ms, v, cp, naimg, age, warn);
            }
        }
    }

    // Magma lumps ringing the vent mouth, rising with heave, plus a hot mouth quad.
    static void rim(class_4587 ms, VentEntity v, class_243 p, class_243 naimg,
                    float heave, float radius, float cool, double t) {
        // Ten lumps share one magma buffer with the mouth quad, which is closed at the end.
        Matrix4f pose = ms.method_23760().method_23761();
        class_243[] b = basis(naimg);
        class_243 u = b[0];
        class_243 w = b[1];
        class_287 buffer = JogoDraw.beginMagma(32.0f, 0, 0, true);
        class_243 cc = v.method_19538();
        int lumps = 10;
        for (int k = 0; k < lumps; k++) {
            // The ring's start angle and each lump's radius step and size step come from the
            // entity id, so a vent keeps the same layout every frame: for k 0 and id 4, rr is 1.12
            // and s is 0.62 times the radius.
            double a = k / (double) lumps * Math.PI * 2 + v.method_5628();
            double rr = (1.0 + 0.12 * ((k * 5 + v.method_5628()) % 3)) * radius;
            double s = (0.48 + 0.14 * ((k * 7 + v.method_5628()) % 3)) * radius;
            class_243 pos = p.method_1019(u.method_1021(Math.cos(a) * rr))
                    .method_1019(w.method_1021(Math.sin(a) * rr))
                    .method_1019(naimg.method_1021(-s * 0.5 + s * 0.7 * heave));
            // The box is placed by its corner, hence the half-size shift, and each lump gets its
            // own offset of the vent position.
            JogoDraw.magmaBox(buffer, pose, pos.method_1023(s / 2, s / 2, s / 2), s, s, s,
                    cc.method_1031(k * 3.1, 0, k * 1.7),
                    JogoDraw.magma(0.6f + cool * 0.38f, 0.85f, 0f, 1f),
                    JogoDraw.magma(0.72f + cool * 0.26f, 0.7f, 0f, 1f));
        }
        // Mouth quad over the vent opening
        double hw = 0.75 * radius;
        // The mouth quad lifts from 0.06 to 0.2 along the normal as the rim rises.
        class_243 at = p.method_1019(naimg.method_1021(0.06 + 0.14 * heave));
        class_243 c0 = at.method_1019(u.method_1021(-hw)).method_1019(w.method_1021(-hw));
        class_243 c1 = at.method_1019(u.method_1021(hw)).method_1019(w.method_1021(-hw));
        class_243 c2 = at.method_1019(u.method_1021(hw)).method_1019(w.method_1021(hw));
        class_243 c3 = at.method_1019(u.method_1021(-hw)).method_1019(w.method_1021(hw));
        int hot = JogoDraw.magma(cool * 0.9f, 1f, 0.5f, 1f);
        // Corners go round the square in order, each paired with the vent's x and z shifted by
        // 0.7.
        JogoDraw.vtx(buffer, pose, c0, (float) cc.field_1352 - 0.7f, (float) cc.field_1350 - 0.7f, hot);
        JogoDraw.vtx(buffer, pose, c1, (float) cc.field_1352 + 0.7f, (float) cc.field_1350 - 0.7f, hot);
        JogoDraw.vtx(buffer, pose, c2, (float) cc.field_1352 + 0.7f, (float) cc.field_1350 + 0.7f, hot);
        JogoDraw.vtx(buffer, pose, c3, (float) cc.field_1352 - 0.7f, (float) cc.field_1350 + 0.7f, hot);
        JogoDraw.endMagma();
    }

    // Floor vent: lumps and mouth quad sit on the sampled ground height; lumps
    // whose ground differs from the vent's by more than 1.2 are skipped
    static void rimGround(class_4587 ms, VentEntity v, class_243 cp, class_243 g,
                          float heave, float radius, float cool) {
        // g is in world space, so each vertex subtracts cp to become camera-relative like the rest
        // of render().
        Matrix4f pose = ms.method_23760().method_23761();
        class_287 buffer = JogoDraw.beginMagma(32.0f, 0, 0, true);
        class_243 cc = v.method_19538();
        int lumps = 10;
        for (int k = 0; k < lumps; k++) {
            double a = k / (double) lumps * Math.PI * 2 + v.method_5628();
            double rr = (1.0 + 0.12 * ((k * 5 + v.method_5628()) % 3)) * radius;
            double s = (0.48 + 0.14 * ((k * 7 + v.method_5628()) % 3)) * radius;
            double px = g.field_1352 + Math.cos(a) * rr;
            double pz = g.field_1350 + Math.sin(a) * rr;
            // Ground is sampled from half a block above the crack height at each lump's own x and
            // z.
            double py = GroundFx.y(GroundFx.NEAR, px, g.field_1351 + 0.5, pz);
            // Lumps with no ground, or ground more than 1.2 off the crack height, are left out
            // instead of floating or sinking.
            if (Double.isNaN(py) || Math.abs(py - g.field_1351) > 1.2) {
                continue;
            }
            JogoGround.markCell("jogo.vent_rim", GroundFx.NEAR, px, py, pz);
            JogoDraw.magmaBox(buffer, pose,
                    new class_243(px - cp.field_1352, py - s * 0.5 + s * 0.7 * heave - cp.field_1351,
                            pz - cp.field_1350).method_1023(s / 2, s / 2, s / 2), s, s, s,
                    cc.method_1031(k * 3.1, 0, k * 1.7),
                    JogoDraw.magma(0.6f + cool * 0.38f, 0.85f, 0f, 1f),
                    JogoDraw.magma(0.72f + cool * 0.26f, 0.7f, 0f, 1f));
        }
        // Same quad half-width and lift as rim().
        double hw = 0.75 * radius;
        double lift = 0.06 + 0.14 * heave;
        // Mouth quad only when all four corners find ground without a step between them
        double[][] cornersLocal = new double[][]{{-hw, -hw}, {hw, -hw}, {hw, hw}, {-hw, hw}};
        double[] cy = new double[4];
        boolean ok = true;
        for (int q = 0; q < 4; q++) {
            double px = g.field_1352 + cornersLocal[q][0];
            double pz = g.field_1350 + cornersLocal[q][1];
            cy[q] = GroundFx.y(GroundFx.NEAR, px, g.field_1351 + 0.5, pz);
            if (Double.isNaN(cy[q])) {
                ok = false;
            }
        }
        // Any missing corner or a step reported by GroundFx.step skips the quad, but the buffer is
        // still ended below.
        if (ok && !GroundFx.step(cy[0], cy[1], cy[2], cy[3])) {
            int hot = JogoDraw.magma(cool * 0.9f, 1f, 0.5f, 1f);
            for (int q = 0; q < 4; q++) {
                double px = g.field_1352 + cornersLocal[q][0];
                double pz = g.field_1350 + cornersLocal[q][1];
                // Dividing by hw gives the same ±0.7 values that rim() pairs with its corners.
                JogoDraw.vtx(buffer, pose,
                        new class_243(px - cp.field_1352, cy[q] + lift - cp.field_1351, pz - cp.field_1350),
                        (float) (cc.field_1352 + cornersLocal[q][0] / hw * 0.7),
                        (float) (cc.field_1350 + cornersLocal[q][1] / hw * 0.7), hot);
                JogoGround.markCell("jogo.vent_mouth", GroundFx.NEAR, px, cy[q], pz);
            }
        }
        JogoDraw.endMagma();
    }

    // Warning line from the vent through the aim point, brightening and
    // shimmering faster as the warning runs out.
    static void line(class_4587 ms, VentEntity v, class_243 cp, class_243 naimg, double age, int warn) {
        // Starts 0.1 along the normal and returns early when the aim point coincides with that
        // start.
        class_243 aim = v.aim();
        class_243 a = v.method_19538().method_1019(naimg.method_1021(0.1));
        class_243 ab = aim.method_1020(a);
        if (ab.method_1027() < 1.0e-6) {
            return;
        }
        double maxlen = 3.0;  // how far the line runs past the aim point
        // The line continues 3 past the aim point in the same direction.
        class_243 e = aim.method_1019(ab.method_1029().method_1021(maxlen));
        float g = (float) class_3532.method_15350(age / warn, 0, 1);
        // shimmer swings between 0.2 and 1.0, its rate rising from 0.5 to 2.0 radians per tick as
        // the warning runs out.
        float shimmer = 0.6f + 0.4f * class_3532.method_15374((float) (age * (0.5 + 1.5 * g)));
        // About one segment per half block of horizontal length, clamped to 12..96; a 20-block
        // line gets 40.
        int segs = (int) class_3532.method_15350(Math.hypot(e.field_1352 - a.field_1352, e.field_1350 - a.field_1350) / 0.5, 12, 96);
        double rise = 0.6;
        double rise2 = 0.06;

        // Bright core plus a wider, faint shell
        class_287 beam = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
        // The core widens from 0.14 to 0.24 and brightens with progress; the 0.6 shell below only
        // gains alpha, up to 0.25.
        JogoGround.line(beam, ms.method_23760().method_23761(), cp, a, e, segs,
                rise, rise2, 0.14f + 0.10f * g, 0.2f,
                Draw.argb(shimmer * (0.4 + 0.6 * g), 0xfff6d8), JogoGround.OMEN, "jogo.cross_line");
        JogoGround.line(beam, ms.method_23760().method_23761(), cp, a, e, segs,
                rise, rise2, 0.6f, 0.2f, Draw.argb(0.25 * g, 0xf06018), JogoGround.OMEN, "jogo.cross_line");
        Draw.end();
    }

    // Flame jet trailing the wave front (about 3.2 blocks long), fading out
    // once the front has run past the end of the line.
    static void waveCard(class_4587 ms, VentEntity v, class_243 p, class_243 naimg,
                         double tage, double t) {
        // Since p is the vent position minus the camera, vp is the camera position, used to move
        // the aim into camera space.
        class_243 vp = v.method_19538().method_1020(p);
        class_243 a = p.method_1019(naimg.method_1021(0.5));
        class_243 ab = v.aim().method_1020(vp).method_1031(0, 0.6, 0).method_1020(a);
        // Same length as wave(), including the 3 overshoot.
        double len = ab.method_1033() + 3.0;
        if (len < 0.1) {
            return;
        }
        class_243 d = ab.method_1029();
        double front = Math.min(len, tage * 2.0);
        // The jet tail trails 3.2 behind the front but never goes behind the mouth.
        double rear = Math.max(0, front - 3.2);
        float beamFade = (float) class_3532.method_15350(1 - (tage * 2.0 - len) / 8.0, 0, 1);
        // Nothing is drawn once the front would be 8 past the end of the line.
        if (beamFade <= 0) {
            return;
        }
        // Counts drawn wave jets in shared client state.
        VolcanoClientState.crossFrames++;
        FlameFx.jet(ms, a.method_1019(d.method_1021(rear)), a.method_1019(d.method_1021(front)),
                0.8f, 1.6f, t, 1.1f, 1 - beamFade, v.method_5628(),
                (PostFx.quality() >= 1 ? 2 : 1), beamFade);
    }

    // Strongest pending vent threat: {warning progress 0..1, that vent's mode,
    // side of self it lies on (-1 or 1)}.
    static float[] threat(class_1297 self) {
        // Uses the default filter: vents owned by self or outside the aim view are ignored.
        return threat(self, false);
    }

    // own: also count vents owned by self and vents outside the aim view
    static float[] threat(class_1297 self, boolean own) {
        // With no qualifying vent the result is {0, 0, 0}.
        float best = 0, mode = 0, side = 0;
        for (VentEntity v : vents()) {
            // only vents still in their warning phase count
            if (v.phase() != 0 || !v.threatens(self)
                    || !own && !VolcanoClientState.aimView(v.ownerId())
                    || !own && v.ownerId() == self.method_5628()) {
                continue;
            }
            // The vent furthest through its warning wins; ties keep the earlier one because of the
            // strict comparison.
            float k = class_3532.method_15363((float) v.field_6012 / v.warn(), 0, 1);
            if (k > best) {
                best = k;
                mode = v.mode();
                class_243 rel = v.method_19538().method_1020(self.method_19538());
                // The horizontal heading to the vent from atan2 of -x and z, minus
                // self.method_36454() and wrapped by method_15393, gives -1 when negative and 1
                // otherwise.
                side = class_3532.method_15393((float) Math.toDegrees(Math.atan2(-rel.field_1352, rel.field_1350)) - self.method_36454()) < 0 ? -1 : 1;
            }
        }
        return new float[]{best, mode, side};
    }

}
