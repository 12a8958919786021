/*
 * Client-side flame effects for the entities keyed in VolcanoClientState.FLAMES. Each entry's
 * float array holds a start time at index 2, a value at index 3 that marks wind-up while below
 * 0.5, and, when present and positive, a withdrawal start time at index 4. tick raycasts each
 * released flame once per tick, stores the hit distance and face normal in HITS, and emits cone,
 * wisp, smoke, ember, surface-fire and scorch particles. lights and renderCones run per frame with
 * a partial tick and read HITS to size the light chain and the drawn jets, falling back to RANGE
 * when no hit is stored. inCone reuses origin, RANGE and HALF to test a point against other
 * entities' cones.
 */
package net.quatero.technique.jogo.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.technique.jogo.CraterCaster;
import net.minecraft.class_1297;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.joml.Matrix4f;

/** Client-side effects for the flame projection: wind-up glow, the live flame cone, impact
 *  fire and lighting, all driven by {@link VolcanoClientState#FLAMES}. */
@Environment(EnvType.CLIENT)
public final class FlameFx {
    private FlameFx() {}

    /**
     * Shared random source for all particle jitter, emission chances and lifetimes in this class.
     */
    static final class_5819 R = class_5819.method_43047();
    /**
     * RANGE is the longest flame reach in blocks and the raycast length. HALF is the cone
     * half-angle in degrees, since it is always passed through Math.toRadians; tan(13°) is about
     * 0.231, so at full range the cone radius is about 2.54.
     */
    static final float RANGE = 11f, HALF = 13f;

    /** Layered flame column from a to b: a main layer and, at full quality, a slightly
     *  shorter and narrower second layer with its own frame phase and tint. */
    public static void pillar(class_4587 ms, class_243 a, class_243 b, float w0, float w1,
                               double t, float heat, float collapse, int seed, float violet) {
        // The pose matrix is read once and reused for every pass and layer.
        Matrix4f mat = ms.method_23760().method_23761();
        // One layer normally, two when PostFx.quality() is at least 2.
        int micro = PostFx.quality() >= 2 ? 2 : 1;
        // When JogoDraw.sootPass() is true the geometry is drawn twice, as pass 0 then pass 1;
        // otherwise only pass 1 is drawn. Each pass opens its own buffer and closes it with
        // JogoDraw.end().
        for (int pass = JogoDraw.sootPass() ? 0 : 1; pass <= 1; pass++) {
            class_287 vc = JogoDraw.beginFlame(JogoDraw.Book.RISE, pass, heat, violet);
            // second, thinner layer only at full quality
            for (int i = 0; i < micro; i++) {
                // Each layer gets a different frame seed (seed*7, then +11), so the two layers
                // animate out of step at 24 units per cycle.
                float[] uv = JogoDraw.Book.RISE.uv(JogoDraw.Book.RISE.frameAt(t, 24f,
                    seed * 7 + i * 11));
                // The second layer is 82% as wide and, below, reaches only 92% of the way from a
                // to b.
                float k = i == 0 ? 1f : 0.82f;
                // The second layer's first colour channel drops to 0.85 and its alpha to 0.8;
                // collapse is passed through unchanged as the erosion channel.
                int colB = JogoDraw.col(1f - 0.15f * i, 1f, collapse, i == 0 ? 1f : 0.8f);
                JogoDraw.axial(vc, mat, a,
                    a.method_1019(b.method_1020(a).method_1021(i == 0 ? 1.0 : 0.92)),
                    w0 * k, w1 * k, uv, false, colB);
            }
            JogoDraw.end();
        }
    }

    /** Axial jet of {@code layers} flame layers, each with its own frame phase and a little
     *  shorter and narrower than the last; {@code outer} erodes the whole stack. */
    public static void jet(class_4587 ms, class_243 a, class_243 b, float w0, float w1, double t,
                           float heat, float outer, int seed, int layers, float alpha) {
        // Same pass structure as pillar, but the layer count comes from the caller, and the violet
        // argument to beginFlame is fixed at 0.
        Matrix4f mat = ms.method_23760().method_23761();
        for (int pass = JogoDraw.sootPass() ? 0 : 1; pass <= 1; pass++) {
            class_287 vc = JogoDraw.beginFlame(JogoDraw.Book.JET, pass, heat, 0f);
            for (int i = 0; i < layers; i++) {
                // Layer phases are spread by seed*5 + i*13 at 26 units per cycle.
                float[] uv2 = JogoDraw.Book.JET.uv(JogoDraw.Book.JET.frameAt(t, 26f,
                    seed * 5 + i * 13));
                // Layer i is scaled by 1 - 0.18i in width and 1 - 0.06i in length. For example,
                // layer 1 is 0.82 as wide and reaches 0.94 of the way to b. The second colour
                // channel also falls by 0.3 per layer.
                float k = 1f - 0.18f * i;
                float w1k = w1 * k;
                int cb = JogoDraw.col(1f, 1f - 0.3f * i, outer, alpha);
                JogoDraw.axial(vc, mat, a,
                    a.method_1019(b.method_1020(a).method_1021(1.0 - 0.06 * i)),
                    w0 * k, w1k, uv2, true, cb);
            }
            JogoDraw.end();
        }
    }

    /** Single flame-burst sprite at a point; frame and erosion follow the progress {@code u}. */
    public static void burst(class_4587 ms, class_4184 cam, class_243 p, float size, float u, float heat) {
        // Eight frames over the progress u: u = 0.5 gives frame 4, and u = 1 would give 8, so it
        // is capped at 7.
        int f = Math.min(7, (int) (u * 8f));
        float[] uv = JogoDraw.Book.BURST.uv(f);
        for (int pass = JogoDraw.sootPass() ? 0 : 1; pass <= 1; pass++) {
            class_287 vc = JogoDraw.beginFlame(JogoDraw.Book.BURST, pass, heat, 0f);
            JogoDraw.sprite(vc, ms, cam.method_23767(), p, size, size, 0f, uv,
                JogoDraw.col(1f, 1f, Math.max(0f, u - 0.6f) * 2f, 1f));
            JogoDraw.end();
        }
    }

    /** Vertical mushroom column stepping through the atlas frames with {@code u}, cooling as
     *  it goes and fading out over the last 15% of its lifetime. */
    public static void mushroom(class_4587 ms, class_4184 cam, class_243 p, float h, float u,
                                 float heat) {
        // Sixteen frames across u, clamped to frame 15 at the end.
        float wantF = u * 16f;
        float[] uv = JogoDraw.Book.MUSHROOM.uv(Math.min(15, (int) wantF));
        // Alpha is full until u = 0.85, then falls linearly to 0. At u = 0.925 it is 0.5.
        float a = u < 0.85f ? 1f : (1f - u) / 0.15f;
        // The column rises straight up by h from p and is 0.8h wide at both ends.
        class_243 top = p.method_1031(0, h, 0);
        for (int pass = JogoDraw.sootPass() ? 0 : 1; pass <= 1; pass++) {
            // Heat cools linearly with progress, down to 40% of the given heat at u = 1.
            class_287 vc = JogoDraw.beginFlame(JogoDraw.Book.MUSHROOM, pass,
                heat * (1f - 0.6f * u), 0f);
            JogoDraw.axial(vc, ms.method_23760().method_23761(), p, top, h * 0.8f, h * 0.8f,
                uv, false, JogoDraw.col(1f, 1f, 0f, a));
            JogoDraw.end();
        }
    }

    // Per-flame hit distance and surface normal, raycast once per tick.
    static final Map<Integer, float[]> HITS = new HashMap<>();

    /**
     * tick calls this with td = 1, while lights, renderCones and inCone pass the frame's partial
     * tick, so the per-frame emit point follows the entity smoothly between ticks.
     */
    static class_243 origin(class_1297 c, float td) {
        float eye = c.method_5705(td);
        class_243 look = class_243.method_1030(c.method_5695(td), eye);
        // Emit slightly ahead of the cast point along the look direction.
        return CraterCaster.castPoint(c, td).method_1019(look.method_1021(0.15));
    }

    // --- per-tick fire particles ---

    static void tick() {
        class_310 mc = class_310.method_1551();
        // Clearing HITS here stops stale hits being read by lights or renderCones once the world
        // is gone or no flames remain.
        if (mc.field_1687 == null || VolcanoClientState.FLAMES.isEmpty()) { HITS.clear(); return; }
        double now = ClientState.now();
        // Drops hits for flames that have ended, so only current flames keep an entry.
        HITS.keySet().removeIf(id -> !VolcanoClientState.FLAMES.containsKey(id));
        for (var e : VolcanoClientState.FLAMES.entrySet()) {
            class_1297 cand = mc.field_1687.method_8469(e.getKey());
            if (cand == null) continue;
            float[] f = e.getValue();
            // Particles are spawned in world space, so the emit point is not made camera-relative
            // here.
            class_243 pos = origin(cand, 1f);

            if (f[3] < 0.5f) {
                // Wind-up: small tongues at the caster's sides, growing toward release.
                double g = class_3532.method_15350((now - f[2]) / 12.0, 0, 1);
                class_243 look = cand.method_5720();
                // (-z, 0, x) of the look vector is a horizontal vector at right angles to it.
                // Scaling it by ±0.22 places one tongue on each side of the emit point.
                class_243 hand = new class_243(-look.field_1350, 0, look.field_1352).method_1029();
                for (int side = -1; side <= 1; side += 2) {
                    // Each side emits with probability 0.4 + 0.6g: 40% at the start of wind-up,
                    // every tick once g reaches 1.
                    if (R.method_43057() >= 0.4 + 0.6 * g) continue;
                    Pyro.tongue(pos.method_1019(hand.method_1021(0.22 * side))
                            .method_1031(Pyro.g() * 0.04, -0.05, Pyro.g() * 0.04),
                        new class_243(0, 0.03, 0), 5 + R.method_43048(3))
                        .size(0.12f + 0.12f * (float) g, 0.22f + 0.2f * (float) g)
                        .heat(1.1f).fireEnd(1f).buoy(0.01f).turb(0.004f).emit();
                }
                continue;
            }
            // The raycast below is also skipped, so a withdrawing flame keeps whatever HITS entry
            // it last had.
            if (f.length > 4 && f[4] > 0f) continue; // withdrawing: no new particles
            class_243 dir = VolcanoClientState.flameDir(f, now);
            // Age is measured from f[2], the same start time the wind-up used.
            double age = now - f[2];
            // Ignition ramp: full force after 4 ticks.
            float ramp = (float) class_3532.method_15350(age / 4.0, 0, 1);

            class_243 end = pos.method_1019(dir.method_1021(RANGE));
            // The ray runs from the emit point to RANGE blocks along dir, with the caster itself
            // passed to the context.
            class_3965 hit = mc.field_1687.method_17742(new class_3959(pos, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, cand));
            float dist = RANGE;
            // Only a result of type field_1332 stores a hit, as {distance, normal x, y, z}. Any
            // other result removes the entry so readers fall back to RANGE.
            if (hit.method_17783() == class_239.class_240.field_1332) {
                dist = (float) hit.method_17784().method_1022(pos);
                class_2350 nrm = hit.method_17780();
                HITS.put(e.getKey(), new float[]{dist, nrm.method_10148(), nrm.method_10164(), nrm.method_10165()});
            } else HITS.remove(e.getKey());

            // The entity id also staggers the scorch timing below.
            int id = e.getKey();
            // --- cone: miniature flamethrower jet along dir ---
            int n = Pyro.q(10, 6, 3);
            // The cone's basis vectors u and v are built at right angles to dir. When dir is
            // nearly vertical, its cross product with straight up would be near zero, so (1,0,0)
            // is used instead.
            double tan = Math.tan(Math.toRadians(HALF));
            class_243 u = Math.abs(dir.field_1351) > 0.95 ? new class_243(1, 0, 0)
                    : dir.method_1036(new class_243(0, 1, 0)).method_1029();
            class_243 v = dir.method_1036(u).method_1029();
            for (int i = 0; i < n; i++) {
                // The square root of a uniform draw spreads offsets evenly over the disc's area
                // rather than bunching them at the centre. Radii go up to 0.85 of the cone's edge,
                // about 0.196.
                double ang = R.method_43058() * Math.PI * 2, rmag = Math.sqrt(R.method_43058()) * tan * 0.85;
                class_243 cv = dir.method_1019(u.method_1021(Math.cos(ang) * rmag))
                        .method_1019(v.method_1021(Math.sin(ang) * rmag)).method_1029();
                // Lifetime is sized so the flame reaches the hit distance; speed ramps with ignition.
                double speed = (1.2 + R.method_43058() * 0.22) * (0.6 + 0.4 * ramp);
                // Life is about dist / (0.82·speed) plus 0 to 2 ticks, clamped to 4..15. For
                // example, dist 11 at speed 1.2 gives ceil(11.18) = 12, so 12 to 14 ticks. A
                // 2-block hit at ramp 0 gives 4 to 6.
                int life = (int) class_3532.method_15350(
                    java.lang.Math.ceil(dist / (speed * 0.82)) + R.method_43048(3), 4, 15);
                Pyro.fire(pos.method_1019(dir.method_1021(0.25 + R.method_43058() * 0.3))
                        .method_1031(Pyro.g() * 0.05, Pyro.g() * 0.05, Pyro.g() * 0.05),
                    cv.method_1021(speed), life)
                    .size(0.35f + R.method_43057() * 0.15f, (float) (dist * tan * 2.1) * (0.7f + 0.5f * R.method_43057()))
                    .heat(1.15f).fireEnd(0.84f + R.method_43057() * 0.1f).buoy(0.014f).drag(0.94f).turb(0.03f)
                    .albedo(0x3A3230).emit();
            }
            // Side wisps breaking off the jet; full quality only.
            if (PostFx.quality() >= 2) {
                for (int i = 0; i < 2; i++) {
                    double ang = R.method_43058() * Math.PI * 2;
                    // lat is a unit direction in the plane across the jet, used to push wisps 0.25
                    // out from the axis.
                    class_243 lat = u.method_1021(Math.cos(ang)).method_1019(v.method_1021(Math.sin(ang)));
                    class_243 wp = pos.method_1019(dir.method_1021(0.8 + R.method_43058() * 1.6))
                        .method_1019(lat.method_1021(0.25));
                    Pyro.tongue(wp, dir.method_1021(0.5).method_1019(lat.method_1021(0.18))
                            .method_1031(0, 0.06, 0), 6 + R.method_43048(3))
                        .size(0.35f, 0.9f).heat(1.05f).fireEnd(0.9f).buoy(0.02f).drag(0.88f).emit();
                }
            }
            // --- fading smoke plume rising out of the impact tip ---
            class_243 tip = pos.method_1019(dir.method_1021(dist * 0.92)).method_1031(0, 0.35 * ramp, 0);
            for (int i = 0; i < Pyro.q(3, 2, 1); i++) {
                Pyro.smoke(tip.method_1031(Pyro.g() * 0.6, Pyro.g() * 0.4 + 0.4, Pyro.g() * 0.6),
                    dir.method_1021(0.12).method_1031(0, 0.09, 0), 40 + R.method_43048(25))
                    .size(1.2f, 3.8f).heat(0.9f).alpha(0.55f).albedo(0x2C2420).buoy(0.007f).drag(0.93f).turb(0.012f).emit();
            }
            // Embers spawn on even world ticks only, three at a time.
            if (mc.field_1687.method_8510() % 2 == 0) {
                for (int i = 0; i < 3; i++) QuateroParticle
                    .spawnBudget("jogo_ember", tip.method_1031(Pyro.g() * 0.6, Pyro.g() * 0.4, Pyro.g() * 0.6),
                        dir.method_1021(0.25).method_1031(Pyro.g() * 0.12, 0.12 + R.method_43058() * 0.1, Pyro.g() * 0.12),
                        18 + R.method_43048(10))
                    .glow().size(0.16f, 0.05f).color(0xFFF6D8, 0xF06018).stretch(2.2f).drag(0.94f).gravity(-0.004f);
            }
            // --- visible burn: fire licks spreading across the struck surface, and now and
            // then a scorch decal once the jet is at full force.
            float[] h = HITS.get(e.getKey());
            if (h != null) {
                class_243 ip = hit.method_17784();
                class_243 n2 = new class_243(h[1], h[2], h[3]);
                // u2 and v2 span the struck face. The reference axis switches to (1,0,0) when the
                // normal is mostly vertical, so the cross product does not vanish.
                class_243 u2 = n2.method_1036(Math.abs(n2.field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0)).method_1029();
                class_243 v2 = n2.method_1036(u2).method_1029();
                for (int i = 0; i < Pyro.q(4, 3, 1); i++) {
                    double ang = R.method_43058() * Math.PI * 2;
                    class_243 lateral = u2.method_1021(Math.cos(ang)).method_1019(v2.method_1021(Math.sin(ang)));
                    // Surface fire starts 0.3 off the face and moves outward across it at 0.35 to
                    // 0.6, with a slight 0.05 drift away from the face.
                    Pyro.fire(ip.method_1019(n2.method_1021(0.3)),
                        lateral.method_1021(0.35 + R.method_43058() * 0.25).method_1019(n2.method_1021(0.05)),
                        9 + R.method_43048(4))
                        .size(0.6f, 2.0f).heat(1f).fireEnd(0.6f).buoy(0.016f).drag(0.88f).albedo(0x2A2220).emit();
                }
                // A scorch is placed once every 6 ticks of age, offset by entity id so different
                // casters do not scorch on the same tick. ramp > 0.9 means age above 3.6.
                if (((int) age + id) % 6 == 0 && ramp > 0.9f) {
                    VolcanoFx.scorch(ip.method_1019(n2.method_1021(0.02)),
                        new org.joml.Vector3f((float) n2.field_1352, (float) n2.field_1351, (float) n2.field_1350),
                        1.6f + R.method_43057() * 0.8f, 300, 1.5, false);
                }
            }
        }
    }

    // --- render-frame lighting ---

    static void lights(float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // Lighting uses the interpolated time for the frame, not the tick clock.
        double now = ClientState.time(td);
        for (var e : VolcanoClientState.FLAMES.entrySet()) {
            class_1297 cand = mc.field_1687.method_8469(e.getKey());
            if (cand == null) continue;
            float[] f = e.getValue();
            class_243 pos = origin(cand, td);
            // The flicker stays between 0.8 and 1.0. The entity id shifts its phase so separate
            // flames do not pulse together.
            float flutter = 0.9f + 0.1f * class_3532.method_15374((float) (now * 1.9 + e.getKey()));

            if (f[3] < 0.5f) {
                // Wind-up: dim warm point-light at the emit point.
                float g = (float) class_3532.method_15350((now - f[2]) / 12.0, 0, 1);
                // The light grows from radius 2.5 to 5.5 and from 0 to 0.6 brightness as g goes
                // from 0 to 1.
                JogoLight.add(pos, 2.5f + 3f * g, 0.6f * g * flutter, 0xFFB050);
                continue;
            }
            // Withdrawal: the warmth drains along with the jet over the 6-tick burn-off.
            float decay = f.length > 4 && f[4] > 0f
                    ? (float) class_3532.method_15350(1.0 - (now - f[4]) / 6.0, 0, 1) : 1f;
            class_243 dir = VolcanoClientState.flameDir(f, now);
            // The light chain follows the last raycast hit distance, so the far lights sit at the
            // struck surface rather than past it.
            float lit = HITS.get(e.getKey()) != null ? HITS.get(e.getKey())[0] : RANGE;
            JogoLight.add(pos.method_1019(dir.method_1021(1.2)), 5f, 0.9f * decay * flutter, 0xFFA040); // at the mouth
            JogoLight.add(pos.method_1019(dir.method_1021(lit * 0.5)), 7.5f, 1f * decay * flutter, 0xFF8030);
            JogoLight.add(pos.method_1019(dir.method_1021(lit * 0.95)), 8f, 0.85f * decay * flutter, 0xF06018);
        }
    }

    // --- render-frame cones ---

    static void renderCones(class_4587 ms, class_4184 cam, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || VolcanoClientState.FLAMES.isEmpty()) return;
        class_243 c = cam.method_19326();
        double now = ClientState.time(td);
        for (var e : VolcanoClientState.FLAMES.entrySet()) {
            class_1297 cand = mc.field_1687.method_8469(e.getKey());
            if (cand == null) continue;
            float[] f = e.getValue();
            double age = now - f[2];
            class_243 pos = origin(cand, td);
            // Wind-up draws the glow instead of jets, with the position made relative to the
            // camera.
            if (f[3] < 0.5f) { windup(ms, cam, cand, pos.method_1020(c), age, td); continue; }
            // Incremented once per released flame drawn per frame.
            VolcanoClientState.flameFrames++;
            class_243 dir = VolcanoClientState.flameDir(f, now);

            // In first person the camera entity's jets start further out from the camera.
            boolean fpOwner = cand == mc.method_1560() && mc.field_1690.method_31044().method_31034();
            float ramp = (float) class_3532.method_15350(age / 4.0, 0, 1);
            float decay = f.length > 4 && f[4] > 0f
                    ? (float) class_3532.method_15350(1.0 - (now - f[4]) / 6.0, 0, 1) : 1f;
            // The drawn length grows with ramp. For example, at age 2 a hit at 8 blocks draws 4
            // blocks of flame.
            float dist = (HITS.get(e.getKey()) != null ? HITS.get(e.getKey())[0] : RANGE) * ramp;
            // Drawing coordinates are camera-relative, so the camera position is subtracted from
            // the emit point. The tip lifts by up to 0.35 as the flame ramps up.
            class_243 base = pos.method_1020(c), tip = base.method_1019(dir.method_1021(dist))
                .method_1031(0, 0.35 * ramp, 0);
            // The cone's diameter at the drawn length, about 0.462·dist. It sets the far widths of
            // both jets.
            float range = (float) (2 * Math.tan(Math.toRadians(HALF)) * dist) * (fpOwner ? 1.0f : 1f);
            int tier = PostFx.quality();
            int jid = e.getKey();
            float outer = 1f - decay; // withdrawal erodes the jets
            // The stub jet ends at 60% of the length, lifted slightly.
            class_243 jmid = base.method_1019(dir.method_1021(dist * 0.6)).method_1031(0, 0.1 * ramp, 0);
            jet(ms, base.method_1019(dir.method_1021(fpOwner ? 0.9 : 0.05)), jmid,
                0.22f, range * 0.32f, age, 1.25f, outer, jid, 1, decay); // nozzle stub
            // The main jet is dropped for the first-person owner below tier 2. Its erosion is 0.25
            // above the stub's and capped at 1, and its alpha is 0.55 of decay.
            if (!fpOwner || tier >= 2)
                jet(ms, base.method_1019(dir.method_1021(fpOwner ? 1.6 : 0.3)), tip,
                    0.35f, range * 0.8f, age, 0.95f, Math.min(1f, outer + 0.25f), jid + 7,
                    tier >= 2 ? 2 : 1, 0.55f * decay);
            // Sparks spawn on every frame whose world time is a multiple of 3, at tier 1 or above.
            if (mc.field_1687.method_8510() % 3 == 0 && tier >= 1)
                QuateroParticle.spawnBudget("jogo_spark",
                    pos.method_1031(R.method_43059() * 0.1, R.method_43059() * 0.1, R.method_43059() * 0.1),
                    dir.method_1021(0.4), 4).glow().size(0.4f, 0.1f).color(0xFFF6D8);
        }
    }

    /** Wind-up glow at the emit point, additive: a growing core and a shrinking halo, plus
     *  embers drawn inward. */
    static void windup(class_4587 ms, class_4184 cam, class_1297 c, class_243 pos, double age, float td) {
        // Same 12-unit growth as the wind-up particles in tick.
        float g = (float) class_3532.method_15350(age / 12.0, 0, 1);
        // Daylight dims the halo.
        float dim = 1f - JogoLight.day() * 0.6f;
        class_287 vc = Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true);
        // The core grows from 0.35 to 0.7 while the halo below shrinks from 1.4 to 0.8. Both quads
        // go into one additive batch before Draw.end().
        Draw.billboard(vc, ms, cam, pos, 0.35f + 0.35f * g, 0.35f + 0.35f * g, 0, 0, 0, 1, 1,
            Draw.argb(0.5 + 0.5 * g, 0xFFF6D8));
        Draw.billboard(vc, ms, cam, pos, 1.4f - 0.6f * g, 1.4f - 0.6f * g, 0, 0, 0, 1, 1,
            Draw.argb(0.22 * g * dim, 0xF06018));
        Draw.end();
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null && mc.field_1687.method_8510() % 2 == 0) {
            // The camera position is added back, since pos arrived camera-relative but particles
            // spawn in world space.
            class_243 o = pos.method_1019(cam.method_19326());
            for (int i = 0; i < 3; i++) { // embers drawn toward the emit point
                class_243 p = o.method_1031(R.method_43059() * 1.4, R.method_43059() * 0.8, R.method_43059() * 1.4);
                // Each ember's velocity is 12% of its offset back toward the emit point.
                QuateroParticle.spawnBudget("jogo_ember", p, o.method_1020(p).method_1021(0.12), 8)
                    .glow().size(0.12f, 0.04f).color(0xF06018, 0xFFF6D8).stretch(1.5f).drag(1f);
            }
        }
    }

    /** True if the center of {@code self}'s bounding box lies inside another entity's active
     *  flame cone. */
    static boolean inCone(class_1297 self, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        for (var e : VolcanoClientState.FLAMES.entrySet()) {
            float[] f = e.getValue();
            // The entity's own flame is skipped by comparing its id with the map key.
            if (f[3] < 0.5f || e.getKey() == self.method_5628()) continue; // skip wind-up and own flame
            class_1297 cand = mc.field_1687.method_8469(e.getKey());
            if (cand == null) continue;
            class_243 pos = origin(cand, td);
            class_243 dir = VolcanoClientState.flameDir(f, ClientState.time(td));
            // The test point is the centre of the entity's bounding box, measured from the other
            // caster's emit point.
            class_243 rel = self.method_5829().method_1005().method_1020(pos);
            double along = rel.method_1026(dir);
            // along is the projection onto dir. Points behind the emitter or beyond RANGE + 0.5
            // are rejected.
            if (along < 0 || along > RANGE + 0.5) continue;
            // The allowed radius is the cone's radius at that depth plus 0.7. For example, at
            // along = 10 it is about 2.31 + 0.7 = 3.01.
            if (rel.method_1020(dir.method_1021(along)).method_1033() <= Math.tan(Math.toRadians(HALF)) * along + 0.7)
                return true;
        }
        return false;
    }

}
