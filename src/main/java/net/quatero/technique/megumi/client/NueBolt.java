/*
 * Client-only visuals and sounds for the nue's lightning attack, with all shared state in static
 * maps keyed by entity id. A call to charge records a Charge, starts a ChargeArcs effect and plays
 * the charge sound. While charging reports true, feathers is expected to be fed the wing matrices
 * each frame, and ChargeArcs draws only from tip positions at most 2 ticks old. strike builds a
 * Bolt from the charge point to the hit, records fork and bolt counts per quality tier, flashes
 * the screen, adds sparks, a scorch decal and an Afterglow, then drops the charge, which moves
 * wingGlow from its charge branch to its afterglow branch.
 */
package net.quatero.technique.megumi.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.technique.megumi.HitLook;
import net.quatero.technique.megumi.NueEntity;
import net.quatero.technique.megumi.TenShadowsSounds;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Client-side effects for the nue's lightning: charge arcs between the wing feathers, the jagged
 * strike bolt with its forks, the afterglow, and per-quality bolt stats.
 */
@Environment(EnvType.CLIENT)
public final class NueBolt {
    private NueBolt() {}

    static final class_2960 BOLT = Draw.tex("fx/ts_bolt");
    static final class_2960 SCORCH = Draw.tex("fx/ts_scorch");
    static final int VIOLET = 0xA06BFF;
    private static final class_5819 RANDOM = class_5819.method_43047();

    /**
     * start is in ClientState.now units, ticks is at least 1, and at is the point 0.4 of the nue's
     * height above its position.
     */
    @Environment(EnvType.CLIENT) record Charge(double start, int ticks, class_243 at) {}
    static final Map<Integer, Charge> CHARGE = new HashMap<>();
    /**
     * Maps the nue id to the time its wing afterglow ends, which strike sets to the strike time
     * plus 20.
     */
    static final Map<Integer, Double> AFTERGLOW = new HashMap<>();
    /**
     * Indexed [wing][tip], with wing 0 built from the left matrix and six tips per wing.
     */
    static final Map<Integer, class_243[][]> FEATHERS = new HashMap<>();
    static final Map<Integer, Double> FEATHERS_AT = new HashMap<>();

    /**
     * Indexed by HitLook.tier; -1 means no bolt in that tier since the last reset.
     */
    public static final int[] lastForks = {-1, -1, -1};
    public static final int[] bolts = new int[3];
    /**
     * Counts ChargeArcs renders that actually drew, meaning their feathers were fresh.
     */
    public static int chargeArcFrames;

    public static void resetStats() { Arrays.fill(lastForks, -1); Arrays.fill(bolts, 0); chargeArcFrames = 0; }

    static double now() { return ClientState.now(); }
    /**
     * Leaves the stats arrays alone; resetStats clears those separately.
     */
    static void clear() { CHARGE.clear(); AFTERGLOW.clear(); FEATHERS.clear(); FEATHERS_AT.clear(); }

    // --- dispatch ----------------------------------------------------------

    static void charge(int nueId, int ticks) {
        var mc = class_310.method_1551();
        class_1297 nue = mc.field_1687 == null ? null : mc.field_1687.method_8469(nueId);
        if (nue == null) return;
        // Clamping ticks to 1 keeps the progress division in wingGlow from dividing by zero.
        CHARGE.put(nueId, new Charge(now(), Math.max(1, ticks),
                nue.method_19538().method_1031(0, nue.method_17682() * 0.4, 0)));
        Fx.add(new ChargeArcs(nueId, Math.max(1, ticks)), true);
        mc.field_1687.method_8486(nue.method_23317(), nue.method_23318(), nue.method_23321(),
                TenShadowsSounds.NUE_CHARGE, class_3419.field_15248, 1f, 1.0f, false);
    }

    static boolean charging(int id) {
        Charge c = CHARGE.get(id);
        // Stays true 2 ticks past the charge length, so feather positions keep updating to the end
        // of the arcs; start 100 with 20 ticks reads as charging until 122.
        return c != null && now() - c.start < c.ticks + 2;
    }

    static boolean wantsFeathers(NueEntity e) { return charging(e.method_5628()); }

    /** Wing glow: flickers and rises through the charge, then fades over the afterglow. */
    static float wingGlow(NueEntity e, int frame) {
        int id = e.method_5628();
        Charge c = CHARGE.get(id);
        double now = now();
        if (c != null && now - c.start < c.ticks) {
            double p = (now - c.start) / c.ticks;
            // On frames where frame/2 is odd (2, 3, 6, 7...), it dips to 0.1 70% of the time;
            // otherwise it rises from 0.35 to 1.0, giving 0.675 halfway through.
            return frame / 2 % 2 != 0 && !(RANDOM.method_43057() < 0.3f) ? 0.1f : (float) (0.35 + 0.65 * p);
        }
        Double gt = AFTERGLOW.get(id);
        // Falls linearly from 1 at the strike to 0 twenty ticks later.
        if (gt != null && now < gt) return (float) ((gt - now) / 20.0);
        return 0;
    }

    /** Records where each wing's six feather tips sit in world space, from the nue's own wing
     * matrices, for the charge arcs to draw between. */
    static void feathers(NueEntity e, class_243 feet, Matrix4f wl, Matrix4f wr) {
        class_243[][] out = new class_243[2][6];
        for (int s = 0; s < 2; s++) {
            Matrix4f m = s == 0 ? wl : wr;
            double sign = s == 0 ? -1 : 1;
            // Tip coordinates are worked out in 1/16-block model units relative to the point (rx,
            // ry, rz), mirrored by sign for the right wing, then divided by 16.
            double rx = sign * 19.4, ry = 11.4, rz = 2.0;
            for (int k = 0; k < 6; k++) {
                // Tip k sits 2.1 units further out per step, angled 6 + 12k degrees, with a length
                // of 10.5 + 1.1k; the 0.68 factor scales each offset from the base.
                double x = sign * (20.4 + k * 2.1);
                double a = Math.toRadians(6 + k * 12);
                double len = 10.5 + k * 1.1;
                double py = 11.0 + (10.6 - 0.3 * k - 11.0) * 0.68;
                // This reduces to -1 - cos(a)·len·0.68; the -1 terms cancel.
                double pz = -1 + (-1 - Math.cos(a) * len - -1) * 0.68;
                // w = 1 makes the matrix translation apply. For left tip 0, the x input works out
                // to about -(-1.746/16) = 0.109.
                Vector4f tip = m.transform(new Vector4f(
                        (float) (-((x + (sign * Math.sin(a) * len) * 0.68 - rx) / 16.0)),
                        (float) ((py - ry) / 16.0),
                        (float) ((pz - rz) / 16.0), 1f));
                // The transformed offset is added to the feet position, so the wing matrices are
                // taken as relative to the feet.
                out[s][k] = feet.method_1031(tip.x, tip.y, tip.z);
            }
        }
        FEATHERS.put(e.method_5628(), out);
        FEATHERS_AT.put(e.method_5628(), now());
    }

    /** Charge arcs: thin violet channels with white cores jumping between neighbouring feather
     * tips while the feather positions are fresh. */
    @Environment(EnvType.CLIENT) static final class ChargeArcs extends ShadowFx.Timed {
        /**
         * Each arc instance owns a seed, so the jitter stays steady between reseeds.
         */
        final int id; long seed = RANDOM.method_43055(); int frame;
        ChargeArcs(int id, int ticks) { super(class_243.field_1353, ticks); this.id = id; }

        @Override public void render(class_4587 m, class_4184 cam, class_243 cp, float pt) {
            class_243[][] F = FEATHERS.get(id);
            Double fs = FEATHERS_AT.get(id);
            // Stale or missing feathers skip both the drawing and the frame counter.
            if (F == null || fs == null || now() - fs > 2) return;
            // A reseed on frames 0, 2, 4... makes the arcs jump at half the frame rate.
            if ((frame++ & 1) == 0) seed = RANDOM.method_43055();
            class_5819 r = class_5819.method_43049(seed);
            int n = HitLook.chargeArcs(PostFx.quality());
            // Each arc joins two neighbouring tips on one wing; a tip pair is used at most once.
            List<List<class_243>> arcs = new ArrayList<>();
            // Ten slots cover 2 wings with 5 neighbouring tip pairs each; a taken pick probes
            // forward to the next free slot.
            boolean[] used = new boolean[10];
            for (int a = 0; a < n; a++) {
                int pick = r.method_43048(10);
                for (int t = 0; t < 10 && used[pick]; t++) pick = (pick + 1) % 10;
                used[pick] = true;
                // Picks 0–4 are the left wing and 5–9 the right; pick 7 gives wing 1, tips 2 and
                // 3.
                int s = pick / 5, k = pick % 5;
                // Points are made camera-relative by subtracting cp before they go to the ribbon
                // drawer.
                class_243 A = F[s][k].method_1020(cp), B = F[s][k + 1].method_1020(cp);
                List<class_243> arc = new ArrayList<>(); arc.add(A);
                // Three interior points at the quarter marks, each jittered by a Gaussian times
                // 0.05.
                for (int i = 1; i < 4; i++) arc.add(A.method_35590(B, i / 4.0)
                        .method_1031(r.method_43059() * 0.05, r.method_43059() * 0.05, r.method_43059() * 0.05));
                arc.add(B); arcs.add(arc);
            }
            // Glow alpha climbs from 0.45 to 0.85 across the effect's life.
            double prog = t() / life;
            Matrix4f p = m.method_23760().method_23761();
            var glow = Draw.glow(BOLT, Draw.Blend.ADD, true);
            for (List<class_243> arc : arcs) Draw.ribbon(glow, p, arc, 0.13f, 0.3f, false, Draw.argb(0.45 + 0.4 * prog, VIOLET));
            Draw.end();
            // White cores over the violet glow.
            var core = Draw.glow(BOLT, Draw.Blend.ADD, true);
            // The core ribbon is 0.035 wide against the glow's 0.13, so a thin bright line sits
            // over a wider haze.
            for (List<class_243> arc : arcs) Draw.ribbon(core, p, arc, 0.035f, 0.3f, false, Draw.argb(0.9, 0xFFFFFF));
            Draw.end();
            chargeArcFrames++;
        }
    }

    /** Horizontal direction from the charge point to the target. */
    static class_243 pushDir(int nueId, class_1297 tgt, class_243 fallback) {
        Charge c = CHARGE.get(nueId);
        // Measures from the charge point when one is recorded; otherwise from the fallback.
        class_243 o = c != null ? c.at : fallback;
        if (tgt == null) return new class_243(0, 0, 1);
        class_243 d = tgt.method_19538().method_1020(o);
        d = new class_243(d.field_1352, 0, d.field_1350);
        // Under 0.2 blocks of horizontal distance (squared length 0.04), it uses a direction built
        // from the target's yaw turned by 180 degrees instead.
        if (d.method_1027() < 0.04) d = class_243.method_1030(0, tgt.method_36454() + 180);
        return d.method_1029();
    }

    // --- the strike --------------------------------------------------------

    static void strike(int nueId, class_1297 target, class_243 nuePos, class_243 at) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        Charge c = CHARGE.get(nueId);
        // The charge point is used only if the charge began within 60 ticks; otherwise the bolt
        // starts 6 blocks above the nue.
        class_243 top = c != null && now() - c.start < 60 ? c.at : nuePos.method_1031(0, 6, 0);
        // Forces at least 2.5 blocks of drop; with top at y 70 and a hit at y 68, top becomes
        // 72.5.
        if (top.field_1351 - at.field_1351 < 2.5) top = at.method_1031(0, 4.5, 0);
        int q = PostFx.quality();
        Bolt bolt = new Bolt(top, at, q);
        Fx.add(bolt, true);
        // builtForks already holds its value here because the Bolt constructor runs reshape once.
        lastForks[HitLook.tier(q)] = bolt.builtForks;
        bolts[HitLook.tier(q)]++;
        // Screen flash, weaker with distance to the strike.
        PostFx.flash(VIOLET, 0.15f * (float) class_3532.method_15350(
                1 - mc.field_1773.method_19418().method_19326().method_1022(at) / 40.0, 0.25, 1), 5);
        if (target != null) HitStop.outline(target, VIOLET);
        int sparks = HitLook.boltSparks(q);
        // The strike's sparks take from the per-frame effect budget too.
        for (int i = 0; i < sparks && Fx.Budget.take(1); i++) {
            // Direction is biased upward by the 0.4–1.4 y term, then normalised and scaled to a
            // speed of 0.18–0.38.
            class_243 v = new class_243(RANDOM.method_43059(), 0.4 + RANDOM.method_43058(), RANDOM.method_43059())
                    .method_1029().method_1021(0.18 + RANDOM.method_43058() * 0.2);
            QuateroParticle.create("ts_zap", at.method_1031(RANDOM.method_43059() * 0.15, RANDOM.method_43059() * 0.2, RANDOM.method_43059() * 0.15), v, 8 + RANDOM.method_43048(8))
                    .glow().color(0xFFFFFF, VIOLET).size(0.22f, 0.08f).gravity(0.025f).drag(0.88f).fade(0, 0.5f).emit();
        }
        HitFx.Decal.put(target != null ? target.method_19538() : at, SCORCH, 2.4f,
                RANDOM.method_43057() * 6.28f, 200, 0xFFFFFF, 0.92f, target != null ? 1.5 : 2.5);
        // Twenty ticks, matching the /20 fade in wingGlow.
        AFTERGLOW.put(nueId, now() + 20);
        // Lingering violet sparks and a delayed crackle at the strike point.
        Fx.add(new Afterglow(at, HitLook.afterSparks(q)));
        // Removing the charge makes charging false, so feather recording stops and wingGlow reads
        // the afterglow.
        CHARGE.remove(nueId);
    }

    // --- geometry ----------------------------------------------------------
    static void subdivide(List<class_243> out, class_243 a, class_243 b, double disp, int depth, class_5819 r) {
        if (depth <= 0) { out.add(b); return; }
        class_243 dir = b.method_1020(a);
        // Crossing with a fixed skewed vector gives two axes perpendicular to the segment; a
        // degenerate cross falls back to fixed axes.
        class_243 n = dir.method_1036(new class_243(0.3, 1, 0.7));
        class_243 n2 = dir.method_1036(n);
        n = n.method_1027() < 1e-8 ? new class_243(1, 0, 0) : n.method_1029();
        n2 = n2.method_1027() < 1e-8 ? new class_243(0, 0, 1) : n2.method_1029();
        // The midpoint shifts by a Gaussian times disp along each perpendicular, and disp halves
        // per level so the detail shrinks with the segments.
        class_243 mid = a.method_1019(dir.method_1021(0.5))
                .method_1019(n.method_1021(r.method_43059() * disp))
                .method_1019(n2.method_1021(r.method_43059() * disp));
        subdivide(out, a, mid, disp * 0.5, depth - 1, r);
        subdivide(out, mid, b, disp * 0.5, depth - 1, r);
    }

    static List<class_243> jag(class_243 a, class_243 b, int depth, double k, class_5819 r) {
        List<class_243> pts = new ArrayList<>();
        pts.add(a);
        // Initial displacement is k times the length: a 10-block span with k = 0.16 starts at 1.6.
        subdivide(pts, a, b, a.method_1022(b) * k, depth, r);
        return pts;
    }

    // =======================================================================

    /** One jagged bolt from top to the hit point with quality-dependent forks, drawn as a violet
     * glow pass under a white core pass. */
    @Environment(EnvType.CLIENT) static final class Bolt extends ShadowFx.Timed {
        final class_243 top, hit; final int q;
        final int forkCount; final double[] forkAt; final class_243[] forkEnd;
        final double[][] subAt; final class_243[][] subOff;
        /**
         * widths runs parallel to shape, index for index.
         */
        List<List<class_243>> shape; float[] widths; // [0]=main, then each fork followed by its sub-forks
        int builtForks, frames; boolean lit = true;  // the shape is rebuilt every 3rd frame
        Bolt(class_243 top, class_243 hit, int q) {
            // Lives 8 ticks, anchored at the top point.
            super(top, 8);
            this.top = top; this.hit = hit; this.q = q;
            forkCount = HitLook.boltForks(q);
            forkAt = new double[forkCount]; forkEnd = new class_243[forkCount];
            int subs = HitLook.subForks(q);
            subAt = new double[forkCount][subs]; subOff = new class_243[forkCount][subs];
            class_243 g0 = ShadowFx.groundBelow(hit.method_1031(0, 0.5, 0), 4);
            // Without ground within 4 blocks below the hit, ground is taken as one block under it.
            double ground = g0 != null ? g0.field_1351 : hit.field_1351 - 1;
            for (int i = 0; i < forkCount; i++) {
                // Fork i lands in [0.3 + 0.55i/n, 0.3 + 0.55(i+1)/n) along the trunk; with n = 2
                // that is [0.3, 0.575) and [0.575, 0.85), so forks stay ordered.
                forkAt[i] = 0.3 + 0.55 * (i + RANDOM.method_43058()) / forkCount;
                // Fork ends fall 0.9–3.1 blocks from the hit, in a random direction.
                double ang = RANDOM.method_43058() * Math.PI * 2, rad = 0.9 + RANDOM.method_43058() * 2.2;
                double ex = hit.field_1352 + Math.cos(ang) * rad, ez = hit.field_1350 + Math.sin(ang) * rad;
                // Each end searches for ground from 1.5 above the hit's ground, and only when
                // ground under the hit was found.
                class_243 ge = g0 != null ? ShadowFx.groundBelow(new class_243(ex, ground + 1.5, ez), 4.5) : null;
                double gy = ge != null ? ge.field_1351 : ground;
                forkEnd[i] = new class_243(ex, gy + 0.02, ez);
                for (int s = 0; s < subs; s++) {
                    subAt[i][s] = 0.25 + 0.5 * RANDOM.method_43058();
                    // The y part is always between -0.6 and -1.6, so before normalising every
                    // sub-fork leans downward.
                    subOff[i][s] = new class_243(RANDOM.method_43059(), -0.6 - RANDOM.method_43058(), RANDOM.method_43059());
                }
            }
            reshape();
        }
        void reshape() {
            // A fresh seed per reshape redraws every jag, while forkAt, forkEnd and the sub-fork
            // data stay fixed, so forks keep landing on the same ground points.
            class_5819 r = class_5819.method_43049(RANDOM.method_43055());
            shape = new ArrayList<>(); List<Float> ws = new ArrayList<>();
            List<class_243> main = jag(top, hit, 5, 0.16, r);
            shape.add(main); ws.add(1f);
            // Forks branch off the trunk and run to ground points around the hit; each carries
            // its own thinner sub-forks.
            builtForks = 0;
            for (int i = 0; i < forkCount; i++) {
                // The index is clamped to 1..size-2 so a fork never leaves from the trunk's ends;
                // the 33-point trunk with forkAt 0.5 uses point 16.
                class_243 boltPt = main.get(class_3532.method_15340((int) Math.round(forkAt[i] * (main.size() - 1)), 1, main.size() - 2));
                List<class_243> fork = jag(boltPt, forkEnd[i], 4, 0.2, r);
                shape.add(fork); ws.add(0.6f); builtForks++;
                for (int s = 0; s < subAt[i].length; s++) {
                    class_243 sp = fork.get(class_3532.method_15340((int) Math.round(subAt[i][s] * (fork.size() - 1)), 1, fork.size() - 2));
                    // Sub-fork s spans 25% + 15%·s of its fork's length: 0.25, then 0.40.
                    double len = boltPt.method_1022(forkEnd[i]) * (0.25 + 0.15 * s);
                    List<class_243> sub = jag(sp, sp.method_1019(subOff[i][s].method_1029().method_1021(len)), 3, 0.25, r);
                    shape.add(sub); ws.add(0.4f);
                    if (q >= 2) { // finest level: one more sub-fork off the sub
                        // The extra branch starts at the sub's middle point, with an offset of
                        // subOff scaled by len·0.25, jittered and dropped by 0.2.
                        class_243 tp = sub.get(sub.size() / 2);
                        shape.add(jag(tp, tp.method_1019(subOff[i][s].method_1021(len * 0.25)).method_1031(r.method_43059() * 0.2, -0.2, r.method_43059() * 0.2), 2, 0.3, r));
                        ws.add(0.25f);
                    }
                }
            }
            widths = new float[ws.size()];
            for (int i = 0; i < widths.length; i++) widths[i] = ws.get(i);
            // Flicker: after the first 2 ticks a reshape goes dark more often as the bolt ages.
            lit = t() < 2 || RANDOM.method_43057() < 1.0 - t() / life;
        }
        @Override public void render(class_4587 m, class_4184 cam, class_243 cp, float pt) {
            // frames>1 skips frame 0, whose shape the constructor already built, so reshapes
            // happen when the old count is 3, 6, 9...
            if (frames++ % 3 == 0 && frames > 1) reshape();
            double t = t();
            // Dark frames still advance frames, so a later reshape can relight the bolt.
            if (!lit) return;
            // Full strength for 2 ticks, then a linear fade to 0 at life; with life 8, t = 5 gives
            // 0.5.
            float f = (float) (t < 2 ? 1 : class_3532.method_15350(1 - (t - 2) / (life - 2), 0, 1));
            var p = m.method_23760().method_23761();
            // Pass 0: violet glow; pass 1: white core.
            for (int pass = 0; pass < 2; pass++) {
                var buf = Draw.glow(BOLT, Draw.Blend.ADD, true);
                for (int i = 0; i < shape.size(); i++) {
                    // Camera-relative copies are rebuilt in each pass.
                    List<class_243> cam2 = new ArrayList<>(shape.get(i).size());
                    for (class_243 pnt : shape.get(i)) cam2.add(pnt.method_1020(cp));
                    if (pass == 0) Draw.ribbon(buf, p, cam2, 0.35f * widths[i], 0.2f, false,
                            Draw.argb(0.85 * f, VIOLET));
                    else Draw.ribbon(buf, p, cam2, 0.08f * Math.max(0.6f, widths[i]), 0.2f, false,
                            Draw.argb(f, 0xFFFFFF));
                }
                Draw.end();
            }
        }
    }

    /** After the strike: violet sparks spread over the lifetime and one crackle sound. */
    @Environment(EnvType.CLIENT) static final class Afterglow extends ShadowFx.Timed {
        final int n; int spawned; boolean sounded;
        Afterglow(class_243 at, int n) { super(at, 20); this.n = n; }
        @Override public boolean tick() {
            var mc = class_310.method_1551();
            double t = t();
            // A single crackle a few ticks after the strike.
            if (!sounded && t >= 3 && mc.field_1687 != null) {
                sounded = true;
                mc.field_1687.method_8486(pos.field_1352, pos.field_1351, pos.field_1350,
                        TenShadowsSounds.NUE_CRACKLE, class_3419.field_15248, 0.8f, 1.0f, false);
            }
            // The target count n·t/life + 1 emits one spark at once and reaches n by the end; with
            // n = 10 and t = 10 of 20 it is 6.
            while (spawned < n && spawned < n * t / life + 1) {
                spawned++;
                // A refused spark still counts as spawned, so it is not retried.
                if (!Fx.Budget.take(1)) continue;
                class_243 off = pos.method_1031(RANDOM.method_43059() * 0.5, RANDOM.method_43059() * 0.4, RANDOM.method_43059() * 0.5);
                class_243 v = new class_243(RANDOM.method_43059() * 0.01, 0.015 + RANDOM.method_43058() * 0.02, RANDOM.method_43059() * 0.01);
                QuateroParticle.create("ts_zap", off, v, 14 + RANDOM.method_43048(10))
                        .glow().color(VIOLET).size(0.12f, 0.04f).drag(0.95f).fade(0.2f, 0.5f).emit();
            }
            return super.tick();
        }
        /**
         * Draws nothing; its output is only particles and the sound.
         */
        @Override public void render(class_4587 m, class_4184 cam, class_243 cp, float pt) {}
    }
}
