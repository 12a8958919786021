/*
 * Tracks one water jet per entity id, advances it each client tick and draws it as a translucent
 * tube. start and stop create and end a Stream in the shared STREAMS map. tick turns each live
 * stream toward its user's aim, ray-casts its length, sprays drops and splashes along it and
 * prunes finished ones. render reads the same Stream fields with partial-tick time to build eased
 * point and width arrays, then hands them to WaterMesh inside WaterGl begin/end passes. Time
 * values come from ClientState and are compared against GROW and TAIL in those same units.
 */
package net.quatero.technique.dagon.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.PostFx;
import net.quatero.technique.dagon.DagonModule;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-side water torrents: per-entity stream state, drop and splash spawning, and the
 * water tube render.
 */
@Environment(EnvType.CLIENT)
final class TorrentFx {
    private TorrentFx() {}
    @Environment(EnvType.CLIENT)
    static final class Stream {
        final int id;
        final double start;
        double stopAt = Double.NaN;
        /**
         * Starts far in the past so the first splash is not held back by the two-unit spacing
         * check in tick.
         */
        double lastSplash = -100;
        class_243 dir;
        float len, maxLen;
        final int ticks;
        class_243 end = class_243.field_1353;
        Stream(int id, double start, class_243 dir, float len, int ticks) {
            this.id = id; this.start = start; this.dir = dir; this.len = len;
            this.maxLen = DagonModule.CONFIG.torrentLength; this.ticks = ticks;
        }
    }
    /**
     * Keyed by entity id, so starting a new jet for the same user replaces the old one outright.
     */
    static final Map<Integer, Stream> STREAMS = new HashMap<>();

    static void clear() { STREAMS.clear(); }
    static boolean active(int user) { return STREAMS.containsKey(user); }
    /**
     * The stream is stored under user.method_5628(), the same key that tick and render later
     * resolve back to an entity through method_8469.
     */
    static void start(class_1297 user, class_243 eye, class_243 dir, float len, int ticks) {
        STREAMS.put(user.method_5628(), new Stream(user.method_5628(), ClientState.now(), dir, len, ticks));
        TideFx.airRing(TideAnchors.tip(user, 1f), .1f, .9f, 6, .9f);
        // The FOV kick applies only when the user is the local player.
        if (user == class_310.method_1551().field_1724) PostFx.kickFov(.025f, 2, 10);
    }
    static void stop(int user) {
        var s = STREAMS.get(user);
        // The NaN self-compare is true only while stopAt is unset, so repeated stop calls keep the
        // first stop time and the tail timing does not restart.
        if (s != null && s.stopAt != s.stopAt) s.stopAt = ClientState.now();
    }
    /**
     * Both are durations in ClientState time: the jet extends over GROW and retracts over TAIL.
     */
    static final int GROW = 3, TAIL = 6;

    static class_243 look(class_1297 user, float pt) {
        // When the method_5968 result exists, the jet aims at the center of its bounding box from
        // the user's method_33571 point; otherwise it follows method_5828 at the given partial
        // tick.
        if (user instanceof class_1308 m && m.method_5968() != null)
            return m.method_5968().method_5829().method_1005().method_1020(user.method_33571()).method_1029();
        return user.method_5828(pt);
    }

    /**
     * Casts a ray of length len along dir; on a field_1332 hit it returns the distance to the hit
     * point, never below 1, and otherwise the full len.
     */
    static float reach(class_1297 user, class_243 eye, class_243 dir, float len) {
        class_3965 hit = user.method_37908().method_17742(new class_3959(
                eye, eye.method_1019(dir.method_1021(len)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, user));
        return hit.method_17783() == class_239.class_240.field_1332
                ? (float) Math.max(1, hit.method_17784().method_1022(eye)) : len;
    }

    static void tick(class_310 mc) {
        if (STREAMS.isEmpty()) return;
        double t = ClientState.now();
        // Operator precedence groups the first two terms, so a stream is removed once its
        // retraction is more than TAIL old, once it outlives its ticks budget by 40, or once its
        // entity id no longer resolves.
        STREAMS.values().removeIf(s -> s.stopAt == s.stopAt && t - s.stopAt > TAIL
                || t - s.start > s.ticks + 40 || mc.field_1687.method_8469(s.id) == null);
        for (var s : STREAMS.values()) {
            class_1297 user = mc.field_1687.method_8469(s.id);
            if (user == null) continue;
            // Turning at most 2.5 degrees per tick makes the jet lag and sweep behind fast aim
            // changes instead of snapping to them.
            s.dir = turn(s.dir, look(user, 1), Math.toRadians(2.5));
            class_243 eye = TideAnchors.tip(user, 1f);
            s.len = reach(user, eye, s.dir, s.maxLen);
            // end is the droop-lowered tip; the splashes and crowns below are placed relative to
            // it.
            s.end = eye.method_1019(s.dir.method_1021(s.len)).method_1031(0, -droop(s.len), 0);
            boolean flowing = s.stopAt != s.stopAt;
            int n = TideDraw.q(7, 4, 2);
            for (int i = 0; i < n; i++) {
                // Drops are spread over the last 85% of the jet, skipping the part closest to the
                // user.
                double u = .15 + TideFx.f() * .85;
                class_243 p = eye.method_1019(s.dir.method_1021(s.len * u))
                        .method_1031(0, -droop(s.len * u), 0);
                double w = width(u) * .5;
                class_243 off = TideFx.dir().method_1021(w * (.85 + TideFx.f() * .2));
                // The outward velocity is off scaled by .12/max(.3,w); with off about w long that
                // is roughly .12, and less where the local half-width is under .3.
                Drops.add(p.method_1019(off), s.dir.method_1021(.25 + TideFx.f() * .3)
                        .method_1019(off.method_1021(.12 / Math.max(.3, w))),
                        .03f + TideFx.f() * .05f, 30, (byte) 0);
                if (i % 2 == 0) {
                    var d = Drops.add(p.method_1019(off.method_1021(1.05)),
                            s.dir.method_1021(.2).method_1019(off.method_1021(.05)),
                            .07f + TideFx.f() * .09f, 7 + TideFx.R.nextInt(5), (byte) 2);
                    // Drops.add can return null, so the alpha is set only on a drop it actually
                    // created.
                    if (d != null) d.a = .45f;
                }
            }
            // Splashes fire only while flowing, no sooner than 3 after start and at most once per
            // 2 time units; they sit .4 back from end toward the user.
            if (flowing && t - s.lastSplash >= 2 && t - s.start > 3) {
                s.lastSplash = t;
                TideFx.splash(s.end.method_1020(s.dir.method_1021(.4)), 2.6f + TideFx.f(), false);
                if (TideFx.f() < .5f) TideFx.crown(s.end.method_1031(0, -.6, 0), 2.4f, 10);
            }
            if (flowing && TideFx.f() < .5f)
                TideFx.airRing(eye, .12f, .7f, 5, .7f);
        }
    }

    // Gravity sag grows with distance; width ramps up over the first 12% of the jet,
    // then eases toward the configured end width.
    static double droop(double len) { return .012 * len * len; }
    /**
     * With torrentWidth 1 and torrentWidthEnd 2, u=0 gives .18, u=.12 gives .75 after the cubic
     * ease, and u=1 gives 2, with the 1.4 power pushing most of that last growth toward the far
     * end.
     */
    static double width(double u) {
        float w0 = DagonModule.CONFIG.torrentWidth, w1 = DagonModule.CONFIG.torrentWidthEnd;
        if (u < .12)
            return .18 + (w0 * .75 - .18) * Easing.outCubic(u / .12);
        return w0 * .75 + (w1 - w0 * .75) * Math.pow((u - .12) / .88, 1.4);
    }

    /**
     * Expects unit vectors; it gets the angle a from the clamped dot product and returns to
     * directly when a fits within maxR. Otherwise it blends linearly by maxR/a and renormalizes,
     * so a 10 degree gap with maxR 2.5 degrees gives t=.25, which turns roughly, not exactly, 2.5
     * degrees.
     */
    static class_243 turn(class_243 from, class_243 to, double maxR) {
        double a = Math.acos(class_3532.method_15350(from.method_1026(to), -1, 1));
        if (a <= maxR || a < 1e-5) return to;
        double t = maxR / a;
        return from.method_1021(1 - t).method_1019(to.method_1021(t)).method_1029();
    }

    // ---- Volumetric water render ------------------------------------------

    static void render(class_4587 ms, class_4184 cam, float pt) {
        if (STREAMS.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        class_243 camPos = cam.method_19326();
        double now = ClientState.time(pt);
        int segs = TideDraw.q(26, 18, 11), rs = TideDraw.q(18, 12, 8);
        Matrix4f model = ms.method_23760().method_23761();
        Matrix3f nmat = ms.method_23760().method_23762();

        class Def { List<class_243> pts; float[] wBody, wHalo, aB, glow, aBack, fBack; float light; double phase; }
        List<Def> defs = new ArrayList<>();
        for (var s : STREAMS.values()) {
            class_1297 user = mc.field_1687.method_8469(s.id);
            if (user == null) continue;
            class_243 eye = TideAnchors.tip(user, pt);
            // grow and retract are fractions of the jet length: the head eases from 0 to 1 over
            // GROW after start and the tail eases from 0 to 1 over TAIL after stopAt, so only the
            // span between them is drawn.
            double grow = Easing.outCubic(class_3532.method_15350((now - s.start) / GROW, 0, 1));
            double retract = Easing.inCubic(s.stopAt == s.stopAt
                    ? class_3532.method_15350((now - s.stopAt) / TAIL, 0, 1) : 0);
            double head = grow, tail = retract;
            // Skips jets whose visible span is under 2% of their length, such as the first instant
            // or the very end of a retraction.
            if (head - tail < .02) continue;
            Def d = new Def();
            d.pts = new ArrayList<>();
            d.wBody = new float[segs + 1]; d.wHalo = new float[segs + 1];
            d.aB = new float[segs + 1]; d.glow = new float[segs + 1];
            d.aBack = new float[segs + 1]; d.fBack = new float[segs + 1];
            for (int i = 0; i <= segs; i++) {
                // Samples are spaced evenly over [tail, head], so all segs+1 points stay on the
                // visible part as it grows or shrinks.
                double u = tail + (head - tail) * (i / (double) segs);
                double l = s.len * u;
                // Both the vertical sag and the sideways wobble scale with u, keeping the base
                // near the user while the far end waves; adding the id shifts the phase per
                // stream.
                double sag = Math.sin(now * .9 + u * 9 + s.id) * .08 * u;
                class_243 right = new class_243(-s.dir.field_1350, 0, s.dir.field_1352);
                class_243 p = eye.method_1019(s.dir.method_1021(l))
                        .method_1031(0, -droop(l) + sag, 0)
                        .method_1019(right.method_1021(Math.cos(now * .7 + u * 7) * .06 * u));
                d.pts.add(p);
                // tipKeep rises from 0 to 1 over the last .08 before head; with head 1 and u .96
                // it is .5, narrowing the body to 62.5% of its width while alpha gains .3.
                double tipKeep = 1 - class_3532.method_15350((head - u) / .08, 0, 1);
                // surv falls from 1 to 0 over the .05 just past a retracting tail, shrinking body
                // width to 60% and fading back faces to 0 there.
                double surv = tail > 0 ? 1 - class_3532.method_15350((tail + .05 - u) / .05, 0, 1) : 1;
                d.wBody[i] = (float) (width(u) * .5 * .86 * (1 - .75 * tipKeep)
                        * (.6 + .4 * surv));
                d.wHalo[i] = (float) (d.wBody[i] * 1.16 + .05);
                d.aB[i] = (float) (.22 + .40 * u + .60 * tipKeep);
                d.glow[i] = (float) (.55 + .35 * u);
                double bf = surv;
                d.fBack[i] = (float) bf;
                d.aBack[i] = (float) (bf * .55);
            }
            d.light = TideDraw.light(eye);
            d.phase = s.id;
            defs.add(d);
            TideClientState.torrentFrames++; TideClientState.tubeFrames++;
            TideClientState.torrentMaxSegs = Math.max(TideClientState.torrentMaxSegs, segs);
        }
        if (defs.isEmpty()) return;
        // Both passes use the first jet's light value for every jet they draw.
        float sharedLight = defs.get(0).light;

        // Core water body.
        var b = WaterGl.begin(WaterGl.MODE_SURFACE, 2.6f, sharedLight, pt, model, WaterGl.PASS_WORLD, true);
        // Each jet's tube radius wobbles by two sine waves around and along it, phase-shifted by
        // the stream id so overlapping jets do not ripple in step.
        for (var d : defs) {
            double phase = d.phase;
            WaterMesh.tube(b, model, nmat, camPos, d.pts, d.wBody, d.aB, d.fBack, null,
                    rs, 0f, (i, ang, sl, t) -> 1 + .07 * Math.sin(ang * 3 + sl * 2.2 - t * 1.6 + phase)
                            + .045 * Math.sin(ang * 7 - sl * 3.4 + t * 2.4),
                    now / 20.0 * 8.0);
        }
        WaterGl.end(b);

        // The halo is a wider tube (body width times 1.16 plus .05) using glow alpha, back alpha,
        // a constant .12 edge array and offset .37, drawn only when TideDraw.q() is at least 1.
        if (TideDraw.q() >= 1) {
            var h = WaterGl.begin(WaterGl.MODE_SURFACE, 3.6f, sharedLight, pt, model, WaterGl.PASS_WORLD, true);
            for (var d : defs) {
                double phase = d.phase * 1.7;
                float[] edge = new float[d.wHalo.length];
                Arrays.fill(edge, .12f);
                WaterMesh.tube(h, model, nmat, camPos, d.pts, d.wHalo, d.glow, d.aBack,
                        edge, rs, .37f,
                        (i, ang, sl, t) -> 1 + .14 * Math.sin(ang * 4 + sl * 3.1 - t * 2.2 + phase)
                                + .08 * Math.sin(ang * 9 + sl * 1.3 + t * 3.1),
                        now / 20.0 * 8.0);
            }
            WaterGl.end(h);
        }
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<class_243> castPts(Object o) {
        return (java.util.List<class_243>) o;
    }
}
