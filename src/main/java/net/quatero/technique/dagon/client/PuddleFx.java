package net.quatero.technique.dagon.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.GroundFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Shallow standing-water puddles laid on the ground. Each one is drawn as
 * a rippled water disc with caustics on its bed, and anything walking
 * through it splashes.
 */
@Environment(EnvType.CLIENT)
final class PuddleFx {

    private PuddleFx() {}

    @Environment(EnvType.CLIENT)
    static final class P {
        class_243 c;
        final float r;
        final double start;
        double until;
        /** Puddle kind; kind 2 is drawn deeper. */
        final int kind;
        /** Deterministic edge seed so the shoreline keeps its shape. */
        final float seed;
        /** Live ground pin; the puddle rests on the blocks as they settle. */
        GroundSnap.Anchor anchor;
        float support = 1f;
        P(class_243 c, float r, double s, double u, int kind, float seed) {
            this.c = c; this.r = r; this.start = s; this.until = u;
            this.kind = kind; this.seed = seed;
        }
    }

    static final List<P> LIST = new ArrayList<>();
    static int walkedSplashes;

    static void clear() {
        LIST.clear();
    }

    /** Adds a puddle, or lengthens one close by; returns the new puddle, or null where none was added. */
    static P add(class_243 center, float radius, int durationTicks, int kind) {
        // Snap to the ground under the impact; no ground, no puddle.
        double sy = TideGround.puddleY(center.field_1352, center.field_1351, center.field_1350, 4.0);
        // NaN means there is no ground within 4.0 of the impact height.
        if (Double.isNaN(sy)) return null;
        class_243 p = new class_243(center.field_1352, sy, center.field_1350);
        double now = ClientState.now();
        // A puddle already close by just lasts longer instead.
        for (int j = 0; j < LIST.size(); j++) {
            P pu = LIST.get(j);
            // Squared-distance test against 0.6 of the existing puddle's radius: r = 2 merges
            // within 1.2. Only the first match is extended, and the new radius and kind are
            // dropped.
            if (pu.c.method_1025(p) < pu.r * 0.6 * (pu.r * 0.6)) {
                pu.until = Math.max(pu.until, now + durationTicks);
                return null;
            }
        }
        // The oldest puddle is evicted before adding, so the list tops out at 121.
        if (LIST.size() > 120) LIST.remove(0);
        // Seed comes from position, so the same spot keeps its shoreline: x = 10, z = 20 gives
        // 33.5.
        P pu = new P(p, radius, now, now + durationTicks, kind,
                (float) (p.field_1352 * 0.73 + p.field_1350 * 1.31));
        // Keep the puddle pinned to the ground as the blocks under it settle.
        pu.anchor = new GroundSnap.Anchor(4.0, GroundSnap.Fluid.REJECT)
                .at(p.field_1352, sy, p.field_1350);
        LIST.add(pu);
        // The ground around stays wet a while after the puddle is gone.
        Drops.wet(p, radius * 1.35f, durationTicks + 260);
        return pu;
    }

    /** Wobbly shoreline factor at angle {@code ang}, so a puddle is not a
     *  perfect circle. */
    static double edge(P pu, double ang) {
        // The factor stays within 1 ± 0.27, so the rim spans 0.73r to 1.27r.
        return 1.0
                + 0.14 * Math.sin(ang * 3.0 + pu.seed)
                + 0.08 * Math.sin(ang * 5.0 + pu.seed * 1.7 + 1.1)
                + 0.05 * Math.sin(ang * 7.0 - pu.seed * 0.6 + 2.3);
    }

    static void tick() {
        double now = ClientState.now();
        // Expired puddles go first, so the grounding pass never touches them.
        LIST.removeIf(pu -> pu.until < now);
        class_310 mc = class_310.method_1551();
        // Grounding pass: follow the ground under each puddle; support
        // fades the drawing where the footing is lost.
        for (P pu : LIST) {
            if (pu.anchor == null) continue;
            pu.support = GroundFx.tick(pu.anchor);
            // Only a grounded anchor moves the centre. The vector is replaced rather than edited.
            if (pu.anchor.grounded && pu.anchor.y != pu.c.field_1351) {
                pu.c = new class_243(pu.c.field_1352, pu.anchor.y, pu.c.field_1350);
            }
        }
        // Walking through it. Every other tick: a splash for any living
        // entity moving on the surface.
        if (LIST.isEmpty() || mc.field_1687 == null || (ClientState.ticks & 1) != 0) return;
        for (P pu : LIST) {
            float r = radius(pu, now);
            if (r < 0.3f) continue;
            class_238 box = new class_238(pu.c.method_1031(-r, -0.5, -r), pu.c.method_1031(r, 1.5, r));
            for (class_1297 e :
                    mc.field_1687.method_8333((class_1297) null, box,
                            x -> x instanceof class_1309 && x.method_5805())) {
                class_243 vel = e.method_18798();
                double hv = Math.hypot(vel.field_1352, vel.field_1350);
                // Slow entities are skipped unless it is the local player with nonzero movement
                // input.
                if (hv < 0.04 && !(e == mc.field_1724 && mc.field_1724.field_3913 != null
                        && (mc.field_1724.field_3913.field_3907 != 0
                            || mc.field_1724.field_3913.field_3905 != 0))) continue;
                double dx = e.method_23317() - pu.c.field_1352, dz = e.method_23321() - pu.c.field_1350;
                // Within about 0.95r: r = 2 allows dx²+dz² up to 3.6.
                if (dx * dx + dz * dz > r * r * 0.9) continue;
                double surf = TideGround.y(TideGround.PUDDLE, e.method_23317(), pu.c.field_1351, e.method_23321());
                // Same 0.55 reach as groundAt. Entities more than 0.4 above the surface, such as
                // mid-jump, do not splash.
                if (Double.isNaN(surf) || Math.abs(surf - pu.c.field_1351) > 0.55) continue;
                if (e.method_23318() - surf > 0.4) continue;
                class_243 ph = new class_243(e.method_23317(), surf + 0.03, e.method_23321());
                Drops.ripple(ph, 0.05f, 0.5f + (float) hv * 3f, 16, 0.02f);
                Drops.burst(ph.method_1031(0, 0.05, 0),
                        new class_243(vel.field_1352 * 0.6, 0.12 + hv * 0.4, vel.field_1350 * 0.6),
                        2 + (int) (hv * 14),
                        0.08f + (float) hv * 0.5f, 0.7f);
                walkedSplashes++;
            }
        }
    }

    /** Disc radius right now: quick initial spread, then shrinking as it runs out. */
    static float radius(P pu, double now) {
        double grow = 6.0;
        // Full size after 6 ticks with an eased spread. Over the last 20 ticks it shrinks to 35%:
        // r = 2 with 10 ticks left gives 1.35.
        double t = class_3532.method_15350((now - pu.start) / grow, 0, 1);
        double k = Easing.outCubic(t);
        double fade = class_3532.method_15350((pu.until - now) / 20.0, 0, 1);
        return (float) (pu.r * k * (0.35 + 0.65 * fade));
    }

    /** The ground height under a point of the puddle, or NaN where there
     *  is none within reach of the centre's height. */
    static double groundAt(P pu, double x, double z) {
        double gy = TideGround.y(TideGround.PUDDLE, x, pu.c.field_1351, z);
        return Double.isNaN(gy) || Math.abs(gy - pu.c.field_1351) > 0.55 ? Double.NaN : gy;
    }

    static void render(class_4587 ps, class_4184 cam, float pt) {
        if (LIST.isEmpty()) return;
        class_243 cp = cam.method_19326();
        double t = ClientState.time(pt);
        Matrix4f m = ps.method_23760().method_23761();
        Matrix3f n = ps.method_23760().method_23762();
        int nLon = TideDraw.q(6, 4, 3);
        int nAng = TideDraw.q(32, 22, 14);
        // Water surface pass, lit at the first puddle.
        class_287 vc = WaterGl.begin(0, 0.6f,
                TideDraw.light(LIST.get(0).c.method_1031(0, 0.5, 0)), pt, m, 1, true);
        int bodies = 0;
        for (P pu : LIST) {
            float r = radius(pu, t);
            if (r < 0.05f || pu.support < 0.02f) continue;
            // Squared distance: puddles beyond 96 blocks are not drawn.
            if (pu.c.method_1025(cp) > 96 * 96) continue;
            float thick = (pu.kind == 2 ? 0.09f : 0.06f);
            double k = r / pu.r;
            // Polar grid over the puddle, each vertex dropped onto the
            // ground; vertices with no ground in reach are cut.
            WaterMesh.grid(vc, m, n, cp, nLon, nAng, (i, jj, out) -> {
                double ang = 2 * Math.PI * jj / nAng;
                double frac = (double) i / nLon;
                // frac runs from 0 at the centre to 1 at the wobbly rim.
                double rr = r * edge(pu, ang) * frac;
                double wx = pu.c.field_1352 + Math.cos(ang) * rr;
                double wz = pu.c.field_1350 + Math.sin(ang) * rr;
                double gy = groundAt(pu, wx, wz);
                // A cut vertex still needs a position, so it takes the centre height.
                if (Double.isNaN(gy)) { out.cut = true; gy = pu.c.field_1351; }
                else {
                    out.gy = gy;
                    TideGround.mark("dagon.puddle", TideGround.PUDDLE, wx, gy, wz);
                }
                // Domed surface: kind 2 sits 0.057 above ground at the centre and 0.012 at the
                // rim.
                out.set(wx, gy + 0.012
                        + (1.0 - frac * frac) * thick * 0.5
                        + ripples(wx, wz, gy, t),
                        wz);
                // World-space UVs keep the texture continuous across neighbouring puddles.
                out.u = (float) wx;
                out.v = (float) wz;
                out.shape = 0f;
                out.thick = thick * (float) (1.0 - frac * 0.6);
                out.foam = 0f;
                // Opaque out to frac 0.7, fading to 0 at the rim (frac 0.85 gives 0.5). Also
                // scaled by growth/fade and by ground support.
                out.a = (float) (class_3532.method_15350((1.0 - frac) / 0.3, 0, 1)
                        * (0.55 + 0.45 * k)) * pu.support;
            }, false);
            bodies++;
        }
        WaterGl.end(vc);
        TideClientState.puddleFrames += bodies > 0 ? 1 : 0;
        // Caustics on the puddle beds at higher quality levels.
        if (TideDraw.q() >= 1) {
            class_287 vc2 = TideDraw.caustic(pt);
            for (P pu : LIST) {
                float r = radius(pu, t) * 0.8f;
                if (r < 0.1f || pu.support < 0.02f) continue;
                // Caustics cover 0.8 of the radius and only within 48 blocks.
                if (pu.c.method_1025(cp) > 48 * 48) continue;
                TideGround.disc(vc2, m, cp, pu.c, r, 2, nAng,
                        0xCFF6FF, r * 0.6f, 0.1f, 0.35f, TideGround.PUDDLE, "dagon.caustic");
            }
            TideDraw.end(vc2);
            TideClientState.causticFrames++;
        }
    }

    /** Height offset from the expanding ripple rings near this point. */
    static double ripples(double x, double z, double gy, double t) {
        double off = 0;
        for (Drops.Ripple rp : Drops.RIPPLES) {
            // Rings more than 0.6 above or below this ground are ignored.
            if (Math.abs(rp.y() - gy) > 0.6) continue;
            double d = Math.sqrt((x - rp.x()) * (x - rp.x()) + (z - rp.z()) * (z - rp.z()));
            double age = (t - rp.born()) / rp.life();
            if (age < 0 || age >= 1) continue;
            // Ease-out growth from r0 to r1: at age 0.5 the ring is 75% of the way.
            double rad = rp.r0() + (rp.r1() - rp.r0()) * (1 - Math.pow(1 - age, 2));
            double diff = d - rad;
            if (Math.abs(diff) > 0.35) continue;
            // Gaussian-damped wave within ±0.35 of the ring, peak 0.025, fading linearly with age.
            off += Math.cos(diff * 18.0) * Math.exp(-diff * diff * 40.0) * 0.025 * (1 - age);
        }
        return off;
    }
}
