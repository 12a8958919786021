/*
 * Draws blood ropes from the shared BloodFx collections: ropes radiating from each net, and
 * webbing loops plus four ground-pegged ropes around each bound or released entity. Everything
 * goes into one buffer opened by BloodDraw.begin and closed by BloodDraw.end, with every point
 * shifted by the camera position c so coordinates are camera-relative. Each effect's layout comes
 * from a Random seeded with its own seed, so the shape stays the same from frame to frame while
 * time-based terms animate it. Each drawn effect also bumps the netFrames and ropeFrames counters.
 */
package net.quatero.technique.blood.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.GroundFx;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.joml.Matrix4f;

/** Net rope arcs, and webbing around bound entities with ropes pegged to the ground. */
@Environment(EnvType.CLIENT)
final class BloodRopes {
    private BloodRopes() {
    }

    /** Snap curve: a damped oscillation that settles at 1. */
    static double snap(double p) {
        // The formula already gives 0 at p=0, but at p=1 it gives about 1.0006 (2^-9 times
        // cos(2.6π), which is about -0.31), so the clamps pin both ends exactly. In between it
        // overshoots, for example p=0.5 gives about 1.026.
        if (p <= 0) {
            return 0;
        }
        if (p >= 1) {
            return 1;
        }
        return 1 - Math.pow(2, -9.0 * p) * Math.cos(p * Math.PI * 2.6);
    }

    static void render(class_310 mc, class_4587 pose, class_4184 cam, class_243 c, double now, float partial) {
        // Returning here means no buffer is opened when all three collections are empty.
        if (BloodFx.NETS.isEmpty() && BloodFx.BOUND.isEmpty() && BloodFx.UNBOUND.isEmpty()) {
            return;
        }
        Matrix4f mat = pose.method_23760().method_23761();
        class_287 lines = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);

        int netRopes = BloodFx.n(7, 6, 4);
        for (BloodFx.NetFx f : BloodFx.NETS) {
            double age = now - f.born;
            // Progress runs over the net's tighten time. The Math.max(1, …) keeps a tighten of 0
            // from dividing by zero.
            double p = class_3532.method_15350(age / Math.max(1, f.tighten), 0, 1);
            // Cubic ease-out, so p=0.5 gives e=0.875 and the ropes reach most of their length
            // early.
            double e = 1 - Math.pow(1 - p, 3);
            // Once past tighten, the net fades linearly over 8 time units. For example, age =
            // tighten + 4 gives fade 0.5.
            double fade = age > f.tighten ? 1 - class_3532.method_15350((age - f.tighten) / 8.0, 0, 1) : 1;
            if (fade <= 0) {
                continue;
            }
            // The random calls below must stay in the same order, because adding or removing one
            // shifts every later value and reshapes the net.
            class_5819 rnd = class_5819.method_43049(f.seed);
            for (int i = 0; i < netRopes; i++) {
                // Ropes are spaced evenly around a circle, then each is jittered by up to 0.5
                // radians.
                double ang = i * Math.PI * 2 / netRopes + rnd.method_43058() * 0.5;
                double elev = -0.35 + rnd.method_43058() * 0.5;
                class_243 dir = new class_243(Math.cos(ang) * Math.cos(elev), Math.sin(elev),
                        Math.sin(ang) * Math.cos(elev));
                class_243 side = new class_243(-Math.sin(ang), 0, Math.cos(ang));
                // Each rope's length is 0.5 to 0.75 of the radius, scaled by the eased progress e.
                double reach = f.radius * (0.5 + 0.25 * rnd.method_43058()) * e;
                List<class_243> lift = new ArrayList<>();
                int segs = BloodFx.q() == 0 ? 5 : 9;
                for (int s = 0; s <= segs; s++) {
                    double t = (double) s / segs;
                    // The wobble is multiplied by t, so it is zero at the net centre. Its
                    // amplitude drops to 40% as p reaches 1.
                    double wob = Math.sin(t * 7 - age * 0.9 + i) * 0.16 * (1 - p * 0.6) * t;
                    // The rope sags by 0.3·t²·p, so the tip droops more as the net tightens.
                    lift.add(f.at.method_1019(dir.method_1021(reach * t)).method_1019(side.method_1021(wob))
                            .method_1031(0, -0.3 * t * t * p, 0).method_1020(c));
                }
                BloodDraw.strip(lines, mat, lift, BloodDraw.ramp(lift.size(), 0.15, 0.05),
                        BloodDraw.fill(lift.size(), fade), 2.0f, true, 0.05f, (float) (i * 0.13), 0);
            }
            // A shrinking drop marks the centre for the first 4 time units, going from size 0.22
            // down to 0.
            if (age < 4) {
                BloodDraw.drop(lines, mat, f.at.method_1020(c), class_243.field_1353,
                        (float) (0.22 * (1 - age / 4)), 1, 0.05f, 1);
            }
            BloodFx.netFrames++;
            BloodFx.ropeFrames++;
        }

        // Bound and released entities: webbing loops around the body plus ropes to the ground.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 draws BOUND and pass 1 draws UNBOUND. Only pass 1 gets a nonzero release
            // factor rel.
            for (var en : (pass == 0 ? BloodFx.BOUND : BloodFx.UNBOUND).entrySet()) {
                // The entity is looked up by the map key and skipped if the world returns null.
                class_1297 ent = mc.field_1687.method_8469(en.getKey());
                if (ent == null) {
                    continue;
                }
                BloodFx.Bound b = en.getValue();
                double age = now - b.start;
                // The snap curve runs over 5 time units, so the loops overshoot once before
                // settling tight.
                double p = snap(class_3532.method_15350(age / 5.0, 0, 1));
                // After b.end, rel ramps from 0 to 1 over 10 time units. It widens and drops the
                // loops and fades their alpha to 1 - rel.
                double rel = pass == 1 ? class_3532.method_15350((now - b.end) / 10.0, 0, 1) : 0;
                // A struggle sets strain to 1, and it decays to 0 over 8 time units.
                double strain = Math.max(0, 1 - (now - b.struggleAt) / 8.0);
                class_243 pos = ent.method_30950(partial);
                double r = ent.method_17681() * 0.5 + 0.07;
                double h = ent.method_17682();
                class_5819 rnd = class_5819.method_43049(b.seed);
                // Loops and ropes draw from the same rnd, so changing the coat count also changes
                // the rope angles.
                int coats = BloodFx.n(3, 3, 2);
                for (int s = 0; s < coats; s++) {
                    // Coat s starts at 0.12h, 0.39h and then 0.66h, and each rises another 0.3h as
                    // it winds.
                    double y0 = h * (0.12 + 0.27 * s);
                    double y1 = y0 + h * 0.3;
                    double t0 = rnd.method_43058() * Math.PI * 2;
                    List<class_243> loop = new ArrayList<>();
                    int segs = BloodFx.q() == 0 ? 10 : 18;
                    for (int k = 0; k <= segs; k++) {
                        double t = (double) k / segs;
                        // Each loop sweeps 2.2π, a little over one full turn, so its ends overlap.
                        double ang = t0 + t * Math.PI * 2.2;
                        // At p=0 the radius is 2.6r, and it shrinks to r at the snap. Strain adds
                        // a ±10% ripple, and release pushes the loop out by up to 0.25.
                        double rad = r * (1 + 1.6 * (1 - p)) * (1 + 0.1 * strain * Math.sin(t * 12 + now * 1.3))
                                + rel * 0.25;
                        // On release the loop slides down by up to 0.6h. The 0.02 floor keeps the
                        // offset above the entity's feet.
                        double y = y0 + (y1 - y0) * t - rel * rel * h * 0.6
                                * (0.5 + 0.5 * Math.sin(t * 5 + s));
                        loop.add(pos.method_1031(Math.cos(ang) * rad, Math.max(0.02, y), Math.sin(ang) * rad)
                                .method_1020(c));
                    }
                    BloodDraw.strip(lines, mat, loop, BloodDraw.fill(loop.size(), 0.075),
                            BloodDraw.fill(loop.size(), 1 - rel), 1.5f, true, 0.05f, (float) (s * 0.21), 0);
                }
                // Four ropes pegged to the ground around the anchor; they sag before the snap and when released.
                class_243 anchor = b.ground != null ? b.ground : pos;
                for (int ro = 0; ro < 4; ro++) {
                    // The four ropes are a quarter turn apart, offset by 0.6 radians plus up to
                    // 0.3 of jitter.
                    double ba = ro * Math.PI / 2 + 0.6 + rnd.method_43058() * 0.3;
                    class_243 from = pos.method_1031(Math.cos(ba) * r, h * 0.42, Math.sin(ba) * r);
                    double gx = anchor.field_1352 + Math.cos(ba) * 1.25;
                    double gz = anchor.field_1350 + Math.sin(ba) * 1.25;
                    // The search height is the higher of the anchor and the entity. A NaN result
                    // skips that rope entirely, peg included.
                    double gy = BloodFx.crawlY(gx, Math.max(anchor.field_1351, pos.field_1351), gz);
                    if (Double.isNaN(gy)) {
                        continue;
                    }
                    GroundFx.mark("blood.peg", gx, gy, gz);
                    class_243 to = new class_243(gx, gy + 0.02, gz);
                    // The sag is 0.5 before the snap, 0.05 once tight, and release adds up to 0.5
                    // more.
                    double drop = 0.45 * (1 - p) + 0.05 + rel * 0.5;
                    List<class_243> line = new ArrayList<>();
                    for (int k = 0; k <= 6; k++) {
                        double t = k / 6.0;
                        // The sine term is zero at both ends, so the sag never moves the body or
                        // peg endpoints.
                        double jy = -drop * Math.sin(t * Math.PI) + strain * 0.05 * Math.sin(now * 5 + ro + t * 9);
                        line.add(from.method_35590(to, t).method_1031(0, jy, 0).method_1020(c));
                    }
                    double unfurl = class_3532.method_15350(age / 3.0, 0, 1);
                    // The rope extends over 3 time units and always keeps at least 2 points. For
                    // example, age 1.5 gives round(7 × 0.5) = 4 points.
                    List<class_243> drawn = line.subList(0, Math.max(2, (int) Math.round(line.size() * unfurl)));
                    BloodDraw.strip(lines, mat, drawn, BloodDraw.ramp(drawn.size(), 0.06, 0.04),
                            BloodDraw.fill(drawn.size(), 1 - rel), 1.5f, true, 0.05f, (float) (ro * 0.3), 0);
                }
                BloodFx.netFrames++;
                BloodFx.ropeFrames++;
            }
        }
        // One end call closes the buffer opened above, for nets and entities alike.
        BloodDraw.end();
    }
}
