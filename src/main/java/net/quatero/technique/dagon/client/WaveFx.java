/*
 * Simulates and draws a client-side tidal wave from a release payload. release decodes the origin,
 * direction, size, speed and per-lane stop and terrain data into a Run kept in RUNS, and fires
 * one-off crown, ring, shake and field-of-view effects. tick, timed by ClientState.now, drops
 * expired runs, fires a crash burst once per wall lane and emits droplets along the moving front.
 * render draws, for all runs, a flat trailing sheet first and then the wave body (front face and
 * underside) interpolated between lanes. backwash flags runs near a point, which fades their sheet
 * and later removes them.
 */
package net.quatero.technique.dagon.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.PostFx;
import net.quatero.technique.dagon.TideNet;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** client-side tidal bore, rebuilt lane by lane from the release payload */
@Environment(EnvType.CLIENT)
final class WaveFx {

    private WaveFx() {}

    /**
     * Cross-section of the front face as {distance along dir, fraction of column height}, rising
     * from a flat toe 3.2 behind the centre line over the crest at 0.35 and curling back to 1.0 at
     * 0.6 height, exactly where UNDER begins; when TideDraw.q() is below 1, render keeps only
     * indices 0, 2, 4, 5, 6 and 8.
     */
    static final double[][] PROFILE = {
            {-3.2, 0}, {-2.4, 0.28}, {-1.6, 0.60}, {-0.85, 0.86}, {-0.2, 0.99}, {0.35, 1.03},
            {0.8, 0.96}, {1.05, 0.80}, {1.0, 0.60}};

    @Environment(EnvType.CLIENT)
    static final class Lane {
        /**
         * offset is the lane's sideways distance along the run's right vector; stop is the
         * arc-length where this lane stops advancing.
         */
        final double offset, stop;
        final boolean wall;
        /**
         * One terrain height per unit of arc-length, read from the payload as signed bytes.
         */
        final int[] ys;
        double crashAt = Double.NaN;              // set once, when the front reaches a wall

        Lane(double offset, double stop, boolean wall, int[] ys) {
            this.offset = offset; this.stop = stop; this.wall = wall; this.ys = ys;
        }

        /** terrain baked into the payload, interpolated at the sheet's current arc-length */
        double ground(double s) {
            // An empty table gives height 0, so the lane sits at the run origin's height until
            // snapped.
            if (ys.length == 0) return 0;
            // For ys = {2, 5} and s = 0.5: k = 0, k1 = 1, f = 0.5, giving 2 + 3 * 0.5 = 3.5; at
            // the last index k1 equals k, so the value stays flat.
            int k = class_3532.method_15340((int) Math.floor(s), 0, ys.length - 1);
            int k1 = Math.min(ys.length - 1, k + 1);
            double f = class_3532.method_15350(s - k, 0.0, 1.0);
            return ys[k] + (ys[k1] - ys[k]) * f;
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Run {
        /**
         * right is horizontal and perpendicular to dir; lanes are laid out along it.
         */
        final class_243 origin, dir, right;
        final float width, height, speed;
        final List<Lane> lanes = new ArrayList<>();
        final double start;
        /**
         * Largest lane stop, starting from 0, so with no lanes or only negative stops it stays 0.
         */
        double maxStop;
        double backAt = Double.NaN;               // backwash start time
        class_243 backFrom = class_243.field_1353;

        Run(class_243 origin, class_243 dir, float width, float height, float speed, double start) {
            this.origin = origin; this.dir = dir;
            // Built as (-dir.z, 0, dir.x): for dir (1, 0, 0) this gives (0, 0, 1).
            this.right = new class_243(-dir.field_1350, 0, dir.field_1352);
            this.width = width; this.height = height; this.speed = speed; this.start = start;
        }

        /**
         * Arc-length the front has travelled: speed 0.5 and 10 time units since start give 5.
         */
        double front(double now) { return speed * (now - start); }
    }

    /**
     * Shared by release, backwash, tick and render; tick is the only place runs are removed apart
     * from clear.
     */
    static final List<Run> RUNS = new ArrayList<>();

    static void clear() { RUNS.clear(); }

    static void release(@Nullable class_1297 caster, class_2540 buf) {
        // Fields are read in the exact order the payload was written; a mismatch would misread
        // every later value.
        class_243 origin = TideNet.readPos(buf), dir = TideNet.readDir(buf);
        float width = buf.readFloat(), height = buf.readFloat(), speed = buf.readFloat();
        Run run = new Run(origin, dir, width, height, speed, ClientState.now());
        int n = buf.method_10816();
        for (int i = 0; i < n; i++) {
            double offset = buf.readFloat(), stop = buf.readFloat();
            boolean wall = buf.readBoolean();
            int n2 = buf.method_10816();
            int[] ys = new int[n2];
            for (int k = 0; k < n2; k++) ys[k] = buf.readByte();
            run.lanes.add(new Lane(offset, stop, wall, ys));
            run.maxStop = Math.max(run.maxStop, stop);
        }
        RUNS.add(run);

        // The crown sits on the ground GroundFx finds near the origin, or at the origin itself
        // when none is found.
        class_243 c = GroundFx.at(origin, 24.0);
        if (c == null) c = origin;
        TideFx.crown(c, 3f + height * 0.4f, 12);
        TideFx.ring(c.method_1031(0, 0.03, 0), 1f, width * 0.6f, 14, 0.8f);
        class_310 mc = class_310.method_1551();
        // Screen shake only when a local player exists and its method_5707 to the origin is under
        // 900.
        if (mc.field_1724 != null && mc.field_1724.method_5707(origin) < 900) PostFx.shake(0.35f, 14);
        // The field-of-view kick only reaches the player who cast the wave.
        if (caster == mc.field_1724) PostFx.kickFov(0.04f, 3, 14);
    }

    /** starts the backwash of every run that has none yet and reaches the given point */
    static void backwash(class_243 at) {
        double now = ClientState.now();
        for (Run r : RUNS) {
            // backAt equals itself only when it is not NaN, so runs whose backwash already started
            // are left alone.
            if (r.backAt == r.backAt) continue;
            // A run is reached when the point lies within its longest lane plus 4 of the origin.
            if (r.origin.method_1022(at) < r.maxStop + 4) { r.backAt = now; r.backFrom = at; }
        }
    }

    static void tick(class_310 mc) {
        if (RUNS.isEmpty()) return;
        double now = ClientState.now();
        // Runs are dropped 24 time units after backwash starts, or 200 after release whichever
        // comes first.
        RUNS.removeIf(r -> (r.backAt == r.backAt && now - r.backAt > 24) || now - r.start > 200);

        for (Run r : RUNS) {
            double front = r.front(now);
            // The front counts as alive until it is 1 past the longest lane's stop.
            boolean alive = front <= r.maxStop + 1;
            for (Lane lane : r.lanes) {
                double s = Math.min(front, lane.stop);
                class_243 p = point(r, lane, s);

                // crash against a wall: crown + spray
                if (lane.wall && front >= lane.stop && Double.isNaN(lane.crashAt)) {
                    lane.crashAt = now;
                    TideFx.crown(p.method_1019(r.dir.method_1021(0.3)), 2.2f + r.height * 0.5f, 12);
                    if (TideFx.f() < 0.5f) TideFx.splash(p.method_1031(0, r.height * 0.6, 0), 2.5f, false);
                    Drops.burst(p.method_1031(0, r.height * 0.6, 0), new class_243(0, 0.32, 0).method_1019(r.dir.method_1021(-0.12)), TideDraw.q(14, 8, 4), 0.25f, 1.6f);
                }
                // Lanes that have stopped, or runs no longer alive, get only the crash above and
                // no trailing droplets.
                if (!alive || front > lane.stop) continue;
                // The chance scales with the value TideDraw.q picks, from 1.2 down to 0.4.
                if (TideFx.f() < 0.40f * TideDraw.q(3, 2, 1)) {
                    Drops.burst(p.method_1019(r.dir.method_1021(0.6)).method_1031(0, r.height * rise(r, now) * 1.0, 0)
                                    .method_1031(TideFx.g() * 0.3, TideFx.f() * 0.3, TideFx.g() * 0.3),
                            r.dir.method_1021(r.speed * 0.9).method_1031(0, 0.14, 0), 3, 0.14f, 1.2f);
                }
                // Drops ride ahead of the lane point and climb with rise, so they start low and
                // reach 0.6 of the wave height.
                if (TideFx.f() < 0.35f) Drops.add(p.method_1019(r.dir.method_1021(0.95 * (0.6 + 0.4 * rise(r, now)))).method_1031(0, r.height * rise(r, now) * 0.6, 0),
                        r.dir.method_1021(r.speed * 0.7), 0.04f + TideFx.f() * 0.05f, 30, (byte) 0);
                if (TideFx.f() < 0.30f) {
                    Drops.Drop d = Drops.add(p.method_1019(r.dir.method_1021(0.7)).method_1031(TideFx.g() * 0.4, 0.2, TideFx.g() * 0.4),
                            r.dir.method_1021(r.speed * 0.8).method_1031(0, 0.05, 0), 0.15f + TideFx.f() * 0.14f, 10, (byte) 2);
                    // Drops.add may return null; only a returned drop gets its alpha set.
                    if (d != null) d.a = 0.5f;
                }
            }
        }
    }

    /** a point on a lane at arc-length s, snapped to the wave terrain where it is known */
    static class_243 point(Run r, Lane lane, double s) {
        // origin + right * offset + dir * s + up * ground(s); the terrain probe then replaces y
        // when it finds a surface.
        class_243 p = r.origin.method_1019(r.right.method_1021(lane.offset)).method_1019(r.dir.method_1021(s)).method_1031(0, lane.ground(s), 0);
        double gy = groundY(p.field_1352, p.field_1351, p.field_1350);
        return Double.isNaN(gy) ? p : new class_243(p.field_1352, gy, p.field_1350);
    }

    /** terrain top at the predicted height, retried one block higher if nothing is found */
    static double groundY(double x, double yPred, double z) {
        double g = TideGround.y(TideGround.WAVE, x, yPred, z);
        // A second probe one block higher catches a predicted height that fell just below the
        // surface; NaN from both means no surface.
        if (Double.isNaN(g)) g = TideGround.y(TideGround.WAVE, x, yPred + 1, z);
        return g;
    }

    static double rise(Run r, double now) {
        // The eased input goes from 0 at release to 1 at 6 time units later and stays there.
        return Easing.outCubic(class_3532.method_15350((now - r.start) / 6.0, 0.0, 1.0));
    }

    /** profile of the wave's underside */
    static final double[][] UNDER = {
            {1.0, 0.60}, {0.94, 0.47}, {0.82, 0.34}, {0.70, 0.20}, {0.62, 0.08}, {0.60, 0.00}};

    static void render(class_4587 matrices, class_4184 cam, float tickDelta) {
        if (RUNS.isEmpty()) return;
        class_243 cp = cam.method_19326();
        double now = ClientState.time(tickDelta);

        Matrix4f m = matrices.method_23760().method_23761();
        Matrix3f nm = matrices.method_23760().method_23762();

        // Columns drawn between each pair of neighbouring lanes.
        int slices = TideDraw.q(4, 3, 2);
        double[][] prof = TideDraw.q() >= 1 ? PROFILE
                : new double[][]{PROFILE[0], PROFILE[2], PROFILE[4], PROFILE[5], PROFILE[6], PROFILE[8]};
        // One light value from above the first run's origin is shared by every run this frame.
        float light = TideDraw.light(RUNS.get(0).origin.method_1031(0, 1, 0));

        // The sheet pass covers all runs before the body pass starts its own buffer.
        class_287 buf = WaterGl.begin(0, 1.2f, light, tickDelta, m, 1, true); // WATER SHEET
        for (Run run : RUNS) sheet(buf, m, nm, run, now, cp);
        WaterGl.end(buf);

        class_287 ubuf = WaterGl.begin(0, 1.8f, light, tickDelta, m, 1, true); // WAVE BODY
        for (Run run : RUNS) {
            double front = run.front(now);
            // The body is kept for 7 past the longest stop so collapse can finish shrinking it.
            if (front > run.maxStop + 7) continue;
            double lift = rise(run, now);
            int lanes = run.lanes.size();
            if (lanes < 2) continue;
            // With 4 lanes and 3 slices, N = 9 and the arrays hold 10 columns.
            int N = (lanes - 1) * slices;
            class_243[] center = new class_243[N + 1];
            double height[] = new double[N + 1], sway[] = new double[N + 1], bank[] = new double[N + 1];
            for (int i = 0; i <= N; i++) {
                // u is a fractional lane index: column 4 with 3 slices lies a third of the way
                // from lane 1 to lane 2.
                double u = i / (double) slices;                 // along the lanes
                int l0 = Math.min(lanes - 1, (int) Math.floor(u));
                int l1 = Math.min(lanes - 1, l0 + 1);
                double f = u - l0;
                Lane a = run.lanes.get(l0), b = run.lanes.get(l1);
                double off = a.offset + (b.offset - a.offset) * f;
                // each lane advances only up to its own stop
                double sA = Math.min(front, a.stop), sB = Math.min(front, b.stop);
                double dist = sA + (sB - sA) * f;
                double groundH = a.ground(sA) + (b.ground(sB) - a.ground(sA)) * f;
                // Each neighbour's collapse is blended, so a stopped lane pulls down the columns
                // beside it.
                double col = collapse(a, now, front) + (collapse(b, now, front) - collapse(a, now, front)) * f;
                // Edge taper: u = 0 gives 0.25, and from u = 1.125 inward it reaches 1, so the
                // wave is lower at both ends.
                bank[i] = class_3532.method_15350(Math.min(1.0, Math.min(u, lanes - 1 - u) / 1.5 + 0.25), 0.0, 1.0);
                // Even at bank 0 a column keeps 35% of the lifted height before collapse.
                height[i] = run.height * lift * (1 - col) * (0.35 + 0.65 * Easing.outCubic(bank[i]));
                // Two sine terms keyed on the offset make neighbouring columns lean by different
                // amounts.
                sway[i] = Math.sin(now * 0.35 + off * 0.9) * 0.18 + Math.sin(now * 0.9 + off * 2.1) * 0.06;
                center[i] = run.origin.method_1019(run.right.method_1021(off)).method_1019(run.dir.method_1021(dist)).method_1031(0, groundH, 0);
                double gy = groundY(center[i].field_1352, center[i].field_1351, center[i].field_1350);
                // Columns are snapped to the probed surface like lane points, falling back to the
                // baked height.
                if (!Double.isNaN(gy)) center[i] = new class_243(center[i].field_1352, gy, center[i].field_1350);
            }
            // The profile widens from 0.6 to full size as the wave rises.
            double scale = 0.6 + 0.4 * lift;
            // front face of the wave
            WaterMesh.grid(ubuf, m, nm, cp, N, prof.length - 1, (i, j, v) -> {
                // sway shifts higher profile points more, so the crest leans while the toe stays
                // put.
                double px = prof[j][0] * scale + sway[i] * prof[j][1];
                double py = prof[j][1] * height[i];
                double bob = Math.sin(now * 0.5 + i * 0.7 + j) * 0.04 * height[i] * prof[j][1];
                class_243 p = center[i].method_1019(run.dir.method_1021(px)).method_1031(0, py + bob, 0);
                v.set(p.field_1352, p.field_1351, p.field_1350);
                double t = j / (double) (prof.length - 1);
                v.u = (float) (i / (double) slices * 1.6);
                v.v = (float) (t * 4 - now * 0.12);
                v.shape = 1;
                // Thickness shrinks toward the crest but never drops below 1.2.
                v.thick = (float) Math.max(1.2, height[i] * (1.9 - t * 1.4));
                // Foam builds above 55% of the profile, marks the toe below 8% and grows toward
                // the tapered ends.
                v.foam = (float) class_3532.method_15350(
                        (t > 0.55 ? (t - 0.55) * 2.2 : 0) + (t < 0.08 ? 0.5 : 0) + (1 - bank[i]) * 0.35, 0.0, 1.0);
                // Columns fade once they fall under a third of the run's full height.
                v.a = (float) class_3532.method_15350(height[i] / Math.max(0.01, run.height) * 3.0, 0.0, 1.0);
            }, true);
            // underside of the wave
            WaterMesh.grid(ubuf, m, nm, cp, N, UNDER.length - 1, (i, j, v) -> {
                double px = UNDER[j][0] * scale + sway[i] * UNDER[j][1];
                double py = UNDER[j][1] * height[i];
                class_243 p = center[i].method_1019(run.dir.method_1021(px)).method_1031(0, py, 0);
                v.set(p.field_1352, p.field_1351, p.field_1350);
                v.u = (float) (i / (double) slices * 1.6);
                v.v = (float) (j * 0.6 - now * 0.12);
                v.shape = 1;
                v.thick = (float) Math.max(0.2, height[i] * 0.35);
                // The lowest underside row, where the curl meets the water, is the most foamed.
                v.foam = j == UNDER.length - 1 ? 0.8f : (float) (0.15 + (1 - bank[i]) * 0.30);
                v.a = (float) class_3532.method_15350(height[i] / Math.max(0.01, run.height) * 3.0, 0.0, 1.0);
            }, false);
            // Counts body draws and the widest column count seen.
            TideClientState.waveFrames++;
            TideClientState.waveMaxCols = Math.max(TideClientState.waveMaxCols, N + 1);
        }
        WaterGl.end(ubuf);
    }

    private static void vtx(class_287 b, Matrix4f m, class_243 p, float u, float v, int rgb, float a) {
        b.method_22918(m, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350).method_22913(u, v)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, (int) (a * 255.0F)).method_1344();
    }

    /** how far the front has run past a lane's stop: ramps 0 → 1 */
    static double collapse(Lane l, double now, double front) {
        // Lanes still advancing have not collapsed at all.
        if (front <= l.stop) return 0;
        // Past the stop by 2.7 gives 2.7 / 0.9 / 6 = 0.5; full collapse comes at 5.4 past.
        return class_3532.method_15350((front - l.stop) / Math.max(0.01, 0.9) / 6.0, 0.0, 1.0);
    }

    /** the flat water SHEET trailing behind the front, one mesh across all lanes; it
     *  fades out once the backwash has started */
    private static void sheet(class_287 b, Matrix4f m, Matrix3f nm, Run r, double now, class_243 cp) {
        double front = r.front(now);
        // back goes from 0 to 1 over 20 time units after backwash starts, and sheetA falls with
        // it.
        double back = r.backAt == r.backAt ? class_3532.method_15350((now - r.backAt) / 20, 0.0, 1.0) : 0;
        double sheetA = r.backAt == r.backAt ? 1 - back : 1;
        // A sheet this faint is skipped entirely.
        if (sheetA <= 0.02) return;

        int lanes = r.lanes.size();
        // The grid needs two lanes to span; with fewer nothing is drawn.
        if (lanes < 2) return;
        int depth = TideDraw.q(12, 8, 5);

        // Grid column i uses lane i directly and row j runs from the tail (0) to the leading edge
        // (depth).
        WaterMesh.grid(b, m, nm, cp, lanes - 1, depth, (i, j, v) -> {
            Lane l = r.lanes.get(i);
            double head = Math.min(front, l.stop);
            // The sheet ends 2.2 behind the lane's head so it sits under the wave body.
            double body = head - 2.2;
            // Front 20, stop 30: body 17.8, from 8.8; with back 0.5 the tail moves to 8.8 + 8.9 =
            // 17.7, shrinking the strip toward the front.
            double from = Math.max(0, body - 9) + back * body;
            double f = j / (double) depth;
            // Arc-length never goes below 0, so the sheet never extends behind the origin.
            double s = Math.max(0, from + (body - from) * f);
            class_243 g = r.origin.method_1019(r.right.method_1021(l.offset)).method_1019(r.dir.method_1021(s)).method_1031(0, l.ground(s), 0);

            double gy = groundY(g.field_1352, g.field_1351, g.field_1350);
            class_243 base = Double.isNaN(gy) ? g : new class_243(g.field_1352, gy, g.field_1350);
            // Only a probe that found a surface records the height on the vertex and marks it with
            // TideGround.
            if (!Double.isNaN(gy)) {
                v.gy = gy;
                TideGround.mark("dagon.sheet", TideGround.WAVE, base.field_1352, gy, base.field_1350);
            }
            // Lifted 0.05 above the ground with a 0.015 ripple so it does not sit inside the
            // surface.
            class_243 p = base.method_1031(0, 0.05 + Math.sin(now * 0.4 + s * 1.3 + i) * 0.015, 0);
            v.set(p.field_1352, p.field_1351, p.field_1350);
            // Texture coordinates follow world x and z, so the pattern stays fixed while the sheet
            // grows.
            v.u = (float) p.field_1352;
            v.v = (float) p.field_1350;
            v.shape = 0;
            v.thick = 0.12f;
            // Foam only on the last 15% of rows, up to 0.75 at the leading edge.
            v.foam = (float) (f > 0.85 ? (f - 0.85) * 5 : 0);
            // Alpha fades in from the tail, scales with sheetA, and is zero once the strip is 0.3
            // or shorter.
            v.a = (float) (class_3532.method_15350(f * 1.6, 0.0, 1.0) * sheetA * (body <= from + 0.3 ? 0 : 1));
        }, false);
    }
}
