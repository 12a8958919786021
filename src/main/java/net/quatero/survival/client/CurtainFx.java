/*
 * Draws a dome-shaped curtain effect around entities, rings at plot exits, and full-screen fades,
 * all on the client. Calls to add record at most one Curtain per entity in the shared static LIST.
 * Phase 0 descends, phase 2 cancels a descending curtain, and any other phase lifts. render prunes
 * expired entries each frame, sends each nearby curtain in the current world to descend or lift
 * (both build the dome through shell and sph), then draws the exit rings from
 * MissionClient.inside. hud reads the same LIST and MissionClient's enter and leave times to paint
 * screen overlays.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.Shaders;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5321;

import org.joml.Matrix4f;

/**
 * The curtain effect: a ragged dark dome that descends over an entity and
 * lifts away again, the rings around the exits of the plot the player is in,
 * and the matching screen fades.
 */
@Environment(EnvType.CLIENT)
public final class CurtainFx {
    private CurtainFx() {}

    // dome fill and rim colours
    static final int INK = 0x07050C;
    static final int RIM = 0x4A3378;
    // warm rim used when the curtain lifts
    static final int DAWN = 0xFFE3B0;
    // exit ring colours
    static final int EDGE_DARK = 0x0B0814;
    static final int EDGE_LINE = 0x8F7BD0;

    /**
     * LON is the number of slices around the dome, LAT the number of rings from its top to its
     * lower edge, and DRIPS how many slices get a hanging drip.
     */
    static final int LON = 40, LAT = 12, DRIPS = 14;

    @Environment(EnvType.CLIENT)
    static final class Curtain {
        /**
         * render sends phase 0 to descend and every other phase to lift; entity is the id that hud
         * compares with the local player's id.
         */
        final int phase, entity, ticks;
        final class_243 pos;
        final float r;
        final double start;
        final class_5321<class_1937> world;
        /**
         * Per-slice raggedness in [0, 1), later scaled by 0.35 and a ragK factor and subtracted
         * from the edge angle; it has LON + 1 entries so slice i can read both rag[i] and rag[i +
         * 1].
         */
        final float[] rag = new float[LON + 1];
        /**
         * -1 means not cancelled; add sets it to the cancel time, which both starts the fade in
         * descend and switches expired to its 12-unit rule.
         */
        double cancelAt = -1;

        Curtain(int phase, int entity, class_243 pos, float r, int ticks, double start, class_5321<class_1937> world) {
            this.phase = phase;
            this.entity = entity;
            this.pos = pos;
            this.r = r;
            // The clamp keeps age from dividing by zero.
            this.ticks = Math.max(1, ticks);
            this.start = start;
            this.world = world;
            // Seeding from the entity id and the start time keeps one outline for the whole life
            // of the curtain while giving different outlines to different curtains.
            Random rnd = new Random((long) entity * 31 + (long) start);
            for (int i = 0; i < LON; i++) rag[i] = rnd.nextFloat();
            rag[LON] = rag[0]; // wrap seam joins exactly
        }

        /**
         * 0 at start and 1 once ticks have passed; not clamped, so descend sees values above 1
         * while a curtain lingers.
         */
        double age(double now) {
            return (now - start) / ticks;
        }
    }

    static final List<Curtain> LIST = new ArrayList<>();

    static void add(int phase, int id, class_243 pos, float r, int ticks) {
        class_310 mc = class_310.method_1551();
        // With no world loaded the request is dropped rather than queued.
        if (mc.field_1687 == null) return;
        double now = ClientState.now();
        if (phase == 2) {
            // cancel: fade out any descending curtain of this entity
            for (Curtain c : LIST)
                if (c.entity == id && c.phase == 0 && c.cancelAt < 0) c.cancelAt = now;
            // A cancel never adds an entry, and it skips curtains that are lifting or already
            // cancelled, so repeated cancels keep the first cancel time.
            return;
        }
        // one curtain per entity: the newest replaces older ones
        LIST.removeIf(c -> c.entity == id);
        // rest the curtain on the ground below it, if any is found
        class_243 ground = GroundFx.at(pos, 6.0);
        // Only the height changes: the curtain sits 0.015 below the ground found by GroundFx,
        // keeping the requested x and z.
        if (ground != null) pos = new class_243(pos.field_1352, ground.field_1351 - 0.015, pos.field_1350);
        // The world key is stored so that render and hud can ignore this curtain after a dimension
        // change.
        LIST.add(new Curtain(phase, id, pos, r, ticks, now, mc.field_1687.method_27983()));
    }

    static void clear() {
        LIST.clear();
    }

    /**
     * A cancel takes priority over phase and removes the curtain 12 units after the cancel, two
     * after descend's 10-unit fade ends. For a descending curtain with ticks 60, removal comes
     * after 260.
     */
    private static boolean expired(Curtain c, double now) {
        if (c.cancelAt >= 0) return now - c.cancelAt > 12;
        if (c.phase == 1) return now - c.start > c.ticks;
        return now - c.start > c.ticks + 200; // descending curtains linger past their duration
    }

    static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || Shaders.GLOW == null) return;
        // The partial tick is included so the motion stays smooth between game ticks.
        double now = ClientState.time(ctx.tickDelta());
        // Pruning happens only here, before drawing; hud iterates LIST without pruning.
        LIST.removeIf(c -> expired(c, now));

        class_4184 cam = ctx.camera();
        class_243 camPos = cam.method_19326();
        class_4587 mx = ctx.matrixStack();
        for (Curtain c : LIST) {
            if (c.world != mc.field_1687.method_27983()) continue;
            if (c.pos.method_1022(camPos) > 160) continue;
            if (c.phase == 0) descend(mx, cam, camPos, c, now);
            else lift(mx, camPos, c, now);
        }
        // Exit rings are drawn even when no curtain is active.
        edges(mx, camPos, now);
    }

    private static class_243 sph(class_243 center, double r, double th, double ph) {
        // ph is measured from +Y and th runs around it: ph = 0 gives the top point center + (0, r,
        // 0), and ph = π/2 gives the circle at center height. The maximum π/2 + 0.06 therefore
        // dips about 0.06r below center.
        return center.method_1031(Math.sin(ph) * Math.cos(th) * r, Math.cos(ph) * r, Math.sin(ph) * Math.sin(th) * r);
    }

    private static void descend(class_4587 mx, class_4184 cam, class_243 camPos, Curtain c, double now) {
        double age = c.age(now);
        // a cancelled curtain fades out
        double fade = c.cancelAt < 0 ? 1.0 : 1.0 - Easing.prog(now, c.cancelAt, c.cancelAt + 10);
        // Spreads the closing over age 0.10 to 0.95. The dome's edge angle is ease × (π/2 + 0.06)
        // and shell's ragK is 1 − ease, so the edge starts ragged and evens out as the dome
        // closes.
        double ease = Easing.inOutSine(Easing.prog(age, 0.10, 0.95));

        // a dark blob at the top swells, then fades
        if (age < 0.40) {
            // p swells over age 0 to 0.15 and drops back over 0.25 to 0.40; its size is 0.20 +
            // 1.6p.
            double p = Easing.outCubic(Easing.prog(age, 0.0, 0.15)) * (1.0 - Easing.prog(age, 0.25, 0.40));
            class_287 v = Draw.glow(Draw.BLOB, net.quatero.client.render.Draw.Blend.ALPHA, true);
            float s = (float) (0.20 + 1.6 * p);
            // Angles (0, 0) put the blob at the top of the sphere.
            Draw.billboard(v, mx, cam, sph(c.pos, c.r, 0, 0).method_1020(camPos),
                    s, s, 0, 0, 0, 1, 1, Draw.argb(0.95 * fade * p, INK));
            Draw.end();
        }

        // the dome grows downward
        if (ease > 0.002) shell(mx, camPos, c, ease * (Math.PI / 2 + 0.06), 1.0 - ease, 0.93 * fade, RIM, 0.35 * fade, false, now);

        // hanging drips below the dome's edge
        double ca = Easing.prog(age, 0.08, 0.30) * (1.0 - Easing.prog(age, 0.85, 1.0));
        // Drips grow over age 0.08 to 0.30 and retract over 0.85 to 1.0.
        if (ca > 0.01) {
            class_287 v2 = Draw.glow(Draw.WHITE, net.quatero.client.render.Draw.Blend.ALPHA, true);
            double uMax = ease * (Math.PI / 2 + 0.06);
            for (int i = 0; i < DRIPS; i++) {
                // Spreads the drips over the slices by integer division, e.g. i = 1, 7, 13 give j
                // = 2, 20, 37.
                int j = i * LON / DRIPS;
                double th = Math.PI * 2 * j / LON;
                // Uses shell's edge formula with ragK = 1 − ease, so each drip head sits on the
                // ragged rim; the 0.05 floor keeps it off the very top.
                double crown = Math.max(0.05, uMax - c.rag[j] * 0.35 * (1.0 - ease));
                class_243 head = sph(c.pos, c.r, th, crown);
                // Example: r = 4, ca = 1, rag = 0.5, ease = 0.5 gives 4 × 0.45 × 0.7 × 0.65 ≈
                // 0.82.
                double len = c.r * 0.45 * ca * (0.4 + 0.6 * c.rag[(j + 7) % LON]) * (1.0 - ease * 0.7);
                if (len < 0.05) continue;
                // The anchor point is len below the head, and len is passed as the height.
                Draw.standing(v2, mx, cam, head.method_1031(0, -len, 0).method_1020(camPos),
                        0.09f + 0.05f * c.rag[(j + 3) % LON], (float) len, 0, 0, 1, 1, Draw.argb(0.9 * fade, INK));
            }
            Draw.end();
        }
    }

    private static void lift(class_4587 mx, class_243 camPos, Curtain c, double now) {
        // Clamped so that a lift past its duration does not make remain negative.
        double age = Easing.clamp01(c.age(now));
        // remain falls from 1 to 0 and scales the edge angle, so the lower edge rises to the top.
        // ragK grows as 0.25 × age, fill alpha drops from 0.85 to 0.425, and rim alpha drops from
        // 0.6 to 0.
        double remain = 1.0 - Easing.inOutSine(age);
        if (remain < 0.004) return;
        // the dome shrinks back up with a warm rim
        shell(mx, camPos, c, remain * (Math.PI / 2 + 0.06), 0.25 * age, 0.85 * (1.0 - age * 0.5), DAWN, 0.6 * (1.0 - age), true, now);
    }

    /** Draws the dome: ragged ink fill with a slight gradient, scrolling
     *  sheen bands and the rim along its lower edge. */
    private static void shell(class_4587 mx, class_243 camPos, Curtain c, double uMax,
                              double ragK, double alpha, int rimColor, double rimA, boolean dawn, double now) {
        // Every vertex is the world point minus camPos, transformed by this pose.
        Matrix4f pose = mx.method_23760().method_23761();
        double[] umax = new double[LON + 1];
        // Example: uMax = 1.0, ragK = 1, rag = 0.8 gives 1.0 − 0.28 = 0.72. The 0.02 floor keeps
        // each slice a sliver even when it is almost fully raised.
        for (int i = 0; i <= LON; i++) umax[i] = Math.max(0.02, uMax - c.rag[i] * 0.35 * ragK);

        class_287 v = Draw.glow(Draw.WHITE, net.quatero.client.render.Draw.Blend.ALPHA, true);
        for (int i = 0; i < LON; i++) {
            double t0 = Math.PI * 2 * i / LON, t1 = Math.PI * 2 * (i + 1) / LON;
            // f runs from the top (0) to the slice's edge (1), giving 40 × 12 quads.
            for (int s = 0; s < LAT; s++) {
                double f0 = (double) s / LAT, f1 = (double) (s + 1) / LAT;
                // Opacity rises from 0.85 × alpha at the top to the full alpha at the edge.
                int i0 = Draw.argb(alpha * (0.85 + 0.15 * f0), INK);
                int i1 = Draw.argb(alpha * (0.85 + 0.15 * f1), INK);
                v(v, pose, sph(c.pos, c.r, t0, umax[i] * f0).method_1020(camPos), i0);
                v(v, pose, sph(c.pos, c.r, t1, umax[i + 1] * f0).method_1020(camPos), i0);
                v(v, pose, sph(c.pos, c.r, t1, umax[i + 1] * f1).method_1020(camPos), i1);
                v(v, pose, sph(c.pos, c.r, t0, umax[i] * f1).method_1020(camPos), i1);
            }
        }
        Draw.end();

        // scrolling sheen bands just outside the fill
        class_287 ls = Draw.glow(Draw.LINE, net.quatero.client.render.Draw.Blend.ADD, true);
        // Growing scroll moves each band peak, where 9u − scroll = π/2, toward larger u, so the
        // bands slide downward.
        double scroll = now * 0.12;
        for (int i = 0; i < LON; i++) {
            double t0 = Math.PI * 2 * i / LON, t1 = Math.PI * 2 * (i + 1) / LON;
            // The texture coordinate runs 0 to 16 around the dome, so the line texture repeats 16
            // times.
            float c0 = 16f * i / LON, c1 = 16f * (i + 1) / LON;
            for (int s = 0; s < LAT; s++) {
                double f0 = (double) s / LAT, f1 = (double) (s + 1) / LAT;
                double h0 = SHEEN * alpha * band(umax[i] * f0, scroll);
                double h1 = SHEEN * alpha * band(umax[i] * f1, scroll);
                // Quads whose sheen is too faint at both rings are skipped.
                if (h0 < 0.004 && h1 < 0.004) continue;
                // The radius of 1.004 keeps the sheen from sharing the fill's surface.
                class_243 a = sph(c.pos, c.r * 1.004, t0, umax[i] * f0).method_1020(camPos);
                class_243 b = sph(c.pos, c.r * 1.004, t1, umax[i + 1] * f0).method_1020(camPos);
                class_243 d = sph(c.pos, c.r * 1.004, t1, umax[i + 1] * f1).method_1020(camPos);
                class_243 cr = sph(c.pos, c.r * 1.004, t0, umax[i] * f1).method_1020(camPos);
                Draw.vtx(ls, pose, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350, 0, c0, Draw.argb(h0, SHEEN_COLOR));
                Draw.vtx(ls, pose, (float) b.field_1352, (float) b.field_1351, (float) b.field_1350, 0, c1, Draw.argb(h0, SHEEN_COLOR));
                Draw.vtx(ls, pose, (float) d.field_1352, (float) d.field_1351, (float) d.field_1350, 1, c1, Draw.argb(h1, SHEEN_COLOR));
                Draw.vtx(ls, pose, (float) cr.field_1352, (float) cr.field_1351, (float) cr.field_1350, 1, c0, Draw.argb(h1, SHEEN_COLOR));
            }
        }
        Draw.end();
        // The rim is skipped once it would be nearly invisible, as at the end of a lift.
        if (rimA <= 0.01) return;

        // rim along the dome's lower edge, additive when lifting
        class_287 v3 = Draw.glow(Draw.WHITE, dawn ? net.quatero.client.render.Draw.Blend.ADD : net.quatero.client.render.Draw.Blend.ALPHA, true);
        for (int i = 0; i < LON; i++) {
            double t0 = Math.PI * 2 * i / LON, t1 = Math.PI * 2 * (i + 1) / LON;
            class_243 p0 = sph(c.pos, c.r, t0, umax[i]), p1 = sph(c.pos, c.r, t1, umax[i + 1]);
            // The inner ring sits 0.08 rad higher on the sphere, clamped at the top.
            class_243 q0 = sph(c.pos, c.r, t0, Math.max(0, umax[i] - 0.08)), q1 = sph(c.pos, c.r, t1, Math.max(0, umax[i + 1] - 0.08));
            // The strip is opaque at the edge and transparent toward the top.
            int edge = Draw.argb(rimA, rimColor), out = Draw.argb(0, rimColor);
            v(v3, pose, p0.method_1020(camPos), edge);
            v(v3, pose, p1.method_1020(camPos), edge);
            v(v3, pose, q1.method_1020(camPos), out);
            v(v3, pose, q0.method_1020(camPos), out);
        }
        Draw.end();
    }

    /**
     * SHEEN scales band output and SHEEN_COLOR tints it; band values are below 1, so the sheen
     * alpha stays under 0.22 × alpha.
     */
    static final double SHEEN = 0.22;
    static final int SHEEN_COLOR = 0x8F7BD0;

    static double band(double u, double scroll) {
        double s = Math.sin(u * 9.0 - scroll);
        // Keeps only the positive half of the sine, squared, weighted from 0.35 at the top up to
        // 1.0 at u ≥ π/2. With scroll 0 and u = π/18 the sine is 1 and the result is about 0.46.
        return Math.max(0, s) * Math.max(0, s) * (0.35 + 0.65 * Math.sin(Math.min(Math.PI * 0.5, u) * 1));
    }

    private static void v(class_287 v, Matrix4f pose, class_243 at, int argb) {
        // The fixed UV samples one texel, so the quad gets a flat colour.
        Draw.vtx(v, pose, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350, 0.5f, 0.5f, argb);
    }

    // rings around each exit of the plot the player is in, with a gauge
    // while the player holds at the edge
    private static void edges(class_4587 mx, class_243 camPos, double now) {
        class_310 mc = class_310.method_1551();
        MissionClient.Inside ins = MissionClient.inside;
        // field_1687 is not checked here; render checks it before calling.
        if (ins == null || mc.field_1724 == null || mc.field_1687.method_27983() != Plots.WORLD) return;
        Matrix4f pose = mx.method_23760().method_23761();
        // r is the ring radius from the plot; h is the height of the wall.
        float r = ins.edgeR(), h = 3.6f;
        int seg = 28;
        boolean band = MissionClient.held > 0;
        for (class_2338 b : ins.exits()) {
            // The ring is centred on the exit block and set 0.02 below its y.
            class_243 c = new class_243(b.method_10263() + 0.5, b.method_10264() - 0.02, b.method_10260() + 0.5);
            if (c.method_1022(camPos) > 96) continue;
            // the gauge only shows near this exit while at the edge
            double prog = 0;
            // The gauge shows only while a hold is counting, the player is at the edge, and this
            // exit is within r + edgeH + 0.5 of the player.
            if (band && MissionClient.atEdge(ins, mc.field_1724.method_19538()) && c.method_1022(mc.field_1724.method_19538()) <= r + ins.edgeH() + 0.5) {
                // Example: held 15 of need 60 gives 0.25. A need of 0 makes the division infinite,
                // which the clamp turns into 1.
                prog = class_3532.method_15350((double) MissionClient.held / MissionClient.need, 0, 1);
            }
            class_287 v = Draw.glow(Draw.WHITE, net.quatero.client.render.Draw.Blend.ALPHA, true);
            // dark band fading upward
            for (int i = 0; i < seg; i++) {
                double t0 = Math.PI * 2 * i / seg, t1 = Math.PI * 2 * (i + 1) / seg;
                class_243 p0 = c.method_1031(Math.cos(t0) * r, 0, Math.sin(t0) * r).method_1020(camPos);
                class_243 p1 = c.method_1031(Math.cos(t1) * r, 0, Math.sin(t1) * r).method_1020(camPos);
                // The dark wall goes from 0.62 alpha at ground level to clear at height h.
                int in = Draw.argb(0.62, EDGE_DARK), out = Draw.argb(0, EDGE_DARK);
                v(v, pose, p0, in);
                v(v, pose, p1, in);
                v(v, pose, p1.method_1031(0, h, 0), out);
                v(v, pose, p0.method_1031(0, h, 0), out);
            }
            Draw.end();
            // scrolling line ring
            class_287 ls = Draw.glow(Draw.LINE, net.quatero.client.render.Draw.Blend.ADD, true);
            // Offsets the texture coordinate so the line pattern drifts around the ring.
            float scroll = (float) ((now * 0.01) % 1.0);
            // brighter as the hold progresses
            double ringA = 0.22 + 0.55 * prog;
            for (int i = 0; i < seg; i++) {
                double t0 = Math.PI * 2 * i / seg, t1 = Math.PI * 2 * (i + 1) / seg;
                float c0 = 10f * i / seg + scroll, c1 = 10f * (i + 1) / seg + scroll;
                class_243 p0 = c.method_1031(Math.cos(t0) * r * 1.01, 0, Math.sin(t0) * r * 1.01).method_1020(camPos);
                class_243 p1 = c.method_1031(Math.cos(t1) * r * 1.01, 0, Math.sin(t1) * r * 1.01).method_1020(camPos);
                int in = Draw.argb(ringA, SHEEN_COLOR), out = Draw.argb(0, SHEEN_COLOR);
                Draw.vtx(ls, pose, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350, 0, c0, in);
                Draw.vtx(ls, pose, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350, 0, c1, in);
                Draw.vtx(ls, pose, (float) p1.field_1352, (float) (p1.field_1351 + h), (float) p1.field_1350, 1, c1, out);
                Draw.vtx(ls, pose, (float) p0.field_1352, (float) (p0.field_1351 + h), (float) p0.field_1350, 1, c0, out);
            }
            if (prog > 0) {
                // a warm line rising with the hold progress
                double lift = prog * h;
                for (int i = 0; i < seg; i++) {
                    double t0 = Math.PI * 2 * i / seg, t1 = Math.PI * 2 * (i + 1) / seg;
                    class_243 p0 = c.method_1031(Math.cos(t0) * r * 1.02, lift, Math.sin(t0) * r * 1.02).method_1020(camPos);
                    class_243 p1 = c.method_1031(Math.cos(t1) * r * 1.02, lift, Math.sin(t1) * r * 1.02).method_1020(camPos);
                    // Each segment is a 0.5-tall band centred on the lift height, at radius 1.02r
                    // so it stays outside the line ring.
                    Draw.vtx(ls, pose, (float) p0.field_1352, (float) (p0.field_1351 - 0.25), (float) p0.field_1350, 0, 0, Draw.argb(0.8, DAWN));
                    Draw.vtx(ls, pose, (float) p1.field_1352, (float) (p1.field_1351 - 0.25), (float) p1.field_1350, 0, 1, Draw.argb(0.8, DAWN));
                    Draw.vtx(ls, pose, (float) p1.field_1352, (float) (p1.field_1351 + 0.25), (float) p1.field_1350, 1, 1, Draw.argb(0.8, DAWN));
                    Draw.vtx(ls, pose, (float) p0.field_1352, (float) (p0.field_1351 + 0.25), (float) p0.field_1350, 1, 0, Draw.argb(0.8, DAWN));
                }
            }
            // A single end flushes both the line ring and the warm band.
            Draw.end();
        }
    }

    /** Screen fades: darkens as the player's own curtain closes and after
     *  entering a plot, and shows a warm flash after leaving one. */
    static void hud(class_332 ctx, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        double now = ClientState.time(td);
        double fade = 0, dawn = 0;
        for (Curtain c : LIST) {
            // Only the local player's own curtain counts, and only while it is descending and not
            // cancelled.
            if (c.entity != mc.field_1724.method_5628() || c.phase != 0 || c.cancelAt >= 0) continue;
            if (c.world != mc.field_1687.method_27983()) continue;
            // The screen darkens over the last 28% of the curtain's age, taking the strongest
            // value if there are several.
            fade = Math.max(fade, Easing.prog(c.age(now), 0.72, 1.0));
        }
        double since = now - MissionClient.enterAt;
        // After entering a plot the screen stays fully dark until 4 units have passed and then
        // clears by 26.
        if (since >= 0 && since < 26) fade = Math.max(fade, 1.0 - Easing.prog(since, 4, 26));
        double since2 = now - MissionClient.leaveAt;
        if (since2 >= 0 && since2 < 44) {
            fade = Math.max(fade, 1.0 - Easing.prog(since2, 2, 16));
            // After leaving, the screen is dark until 2 units and clears by 16, while a warm glow
            // rises to 0.38 by 10 and fades from 12 to 44.
            dawn = 0.38 * Easing.prog(since2, 2, 10) * (1.0 - Easing.prog(since2, 12, 44));
        }
        int w = ctx.method_51421(), h = ctx.method_51443();
        // The warm overlay is drawn second, so it tints over the dark one.
        if (fade > 0.004) ctx.method_25294(0, 0, w, h, Draw.argb(fade, 0x050308));
        if (dawn > 0.004) ctx.method_25294(0, 0, w, h, Draw.argb(dawn, 0xFFE3B0));
    }
}
