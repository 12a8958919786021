/*
 * Builds and caches, per entity id, a client-side pose for a garuda: a chain of SEGS+1 joints, a
 * head frame, per-joint up vectors and WINGS wing placements. update is the entry point. It reads
 * the entity's mode and interpolated position and picks a head position and facing. It then drags
 * a follow-the-leader chain behind the head and eases that chain toward the target returned by
 * shape for the mode. Finally it transports an up vector down the spine, sets size and visibility,
 * and calls wings. Poses stay in the static BY map until clear or forget removes them, and the
 * frame field makes repeated calls within one frame return the stored pose.
 */
package net.quatero.technique.tsukumo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.tsukumo.GarudaEntity;
import net.quatero.technique.tsukumo.StarBreak;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

/**
 * Client-side garuda pose: a follow-the-leader spine with a parallel-transported up vector,
 * blended toward a per-mode target shape, plus eight wings hung off the spine.
 * Computed at most once per frame per entity, on render time.
 */
@Environment(EnvType.CLIENT)
public final class GarudaSpine {
    /**
     * SEGS counts segments, so every joint array holds SEGS+1 entries; wings pairs its WINGS
     * entries on joints 1, 3, 5 and 7 and reads joint ch+1, which therefore must stay within SEGS.
     */
    public static final int SEGS = 12, WINGS = 8;
    /** StarBreak.on("oldgaruda") → the older, larger garuda proportions. */
    static final boolean OLD = StarBreak.on("oldgaruda");
    public static final float S_OLD = 0.85f, S = OLD ? S_OLD : 0.57f;  // body scale
    public static final float HEAD = OLD ? 1.0f : 0.85f;               // head/neck scale
    public static final float THIN = OLD ? 1.0f : 0.8f;                // wing root offset multiplier
    public static final float S_BALL = 0.85f;                          // ball pose: kept at old garuda size
    /**
     * Segment and neck lengths: with OLD false, L = 0.375*0.57 = 0.21375 and NECK = 0.5*0.57*0.85
     * ≈ 0.242; with OLD true, L ≈ 0.319 and NECK = 0.425.
     */
    public static final double L = 0.375 * S, NECK = 0.5 * S * HEAD;

    @Environment(EnvType.CLIENT)
    public static final class Pose {
        public final class_243[] j = new class_243[SEGS + 1];        // joints, neck base → tail tip
        public final class_243[] up = new class_243[SEGS + 1];       // parallel-transported up
        public class_243 head = class_243.field_1353, headFwd = new class_243(0, 0, 1), headUp = new class_243(0, 1, 0);
        public final class_243[] wingRoot = new class_243[WINGS], wingDir = new class_243[WINGS], wingNormal = new class_243[WINGS];
        public class_243 tailDir = new class_243(0, 0, -1);
        public float form;          // 0 = free chain ↔ 1 = mode shape
        public float scale = 1f;    // vanish shrink
        public float base = S;      // eased between S_BALL and S
        public int mode = -1;
        public double modeAge;
        public boolean visible = true;
        /**
         * last < 0 marks the first update, which gets dt = 0; lastMode starts at -2 so that a
         * first mode differing from it restarts the modeAge clock at that update.
         */
        double last = -1, lastModeAt; int lastMode = -2; // frame timing + mode age clock
        /**
         * init stays false until update seeds the joints; frame alone cannot guard, because a new
         * Pose has frame 0 and would match a caller passing frame 0.
         */
        boolean init; public long frame; // computeOnce guard
        /**
         * Overwritten on every update with the interpolated entity position raised 0.31; wings
         * uses it as the ring centre in the ball modes.
         */
        class_243 ballCen = class_243.field_1353; // interpolated ball shell centre
    }
    /**
     * Poses keyed by entity id; entries persist across frames so the chain keeps its previous
     * joints, and are removed only through clear or forget.
     */
    static final Map<Integer, Pose> BY = new HashMap<>();
    /**
     * Incremented only on a real recompute, not on a same-frame cache hit.
     */
    public static int updates;

    private GarudaSpine() {}

    public static Pose get(int id) { return BY.get(id); }
    static void clear() { BY.clear(); }
    static void forget(int id) { BY.remove(id); }

    /**
     * td is the partial tick used for every interpolation; frame identifies the render frame for
     * the once-per-frame guard.
     */
    static Pose update(GarudaEntity g, float td, class_4184 cam, long frame) {
        Pose p = BY.computeIfAbsent(g.method_5628(), k -> new Pose());
        if (p.frame == frame && p.init) return p; // computeOnce
        p.frame = frame; updates++;
        // dt is the time since the previous update, 0 on the first call and clamped to [0, 3] so
        // that a long pause cannot overshoot the exponential easings below; a gap of 10 gives dt =
        // 3.
        double now = ClientState.time(td), dt = p.last < 0 ? 0 : class_3532.method_15350(now - p.last, 0, 3);
        p.last = now;
        int mode = g.mode();
        if (mode != p.lastMode) { p.lastMode = mode; p.lastModeAt = now; }
        p.mode = mode; p.modeAge = now - p.lastModeAt;

        // When the owner id does not resolve to a class_1309 the owner is null, and then the
        // anchors are null too, which disables the anchor-dependent branches below.
        class_1309 owner = g.method_37908().method_8469(g.method_5841().method_12789(GarudaEntity.OWNER_ID)) instanceof class_1309 o ? o : null;
        StarAnchors.A a = owner == null ? null : StarAnchors.of(owner, cam, td);

        // The same 0.31 lift is used for the ball centre in shape, so the head and the shell share
        // one origin.
        class_243 pos = g.method_30950(td).method_1031(0, 0.31, 0);
        p.ballCen = pos;
        float yw = class_3532.method_17821(td, g.field_6259, g.field_6241);
        // The default facing comes from the entity's interpolated angles; the mode branches below
        // may replace both pos and fwd.
        class_243 fwd = class_243.method_1030(class_3532.method_16439(td, g.field_6004, g.method_36455()), yw);

        // For mode 11 this only starts after modeAge 10, and the neck base slides from pos to the
        // shoulder point over modeAge 10 to 16; modeAge 13 gives the halfway point.
        if ((mode == 0 || (mode == 11 && p.modeAge > 10)) && a != null) {
            // idle: the neck rises from behind the left shoulder, head looking forward and up
            class_243 lat = a.lShoulder.method_1020(a.rShoulder); if (lat.method_1027() < 1e-6) lat = new class_243(1, 0, 0); else lat = lat.method_1029();
            // bk is the horizontal part of bodyFwd, with +Z as fallback when that part is empty.
            class_243 bk = a.bodyFwd.method_18805(1, 0, 1); if (bk.method_1027() < 1e-6) bk = new class_243(0, 0, 1); else bk = bk.method_1029();
            // The neck base sits 0.34 above the left shoulder, 0.22 behind it along bk and 0.16
            // further out along lat.
            class_243 hip = a.lShoulder.method_1031(0, 0.34, 0).method_1019(bk.method_1021(-0.22)).method_1019(lat.method_1021(0.16));
            class_243 neckBase = mode == 0 ? hip : pos.method_35590(hip, class_3532.method_15350((p.modeAge - 10) / 6, 0, 1));
            double look = Math.sin(now * 0.05) * 0.18; // small idle gaze
            // The facing mixes 0.72 along bk, 0.42 up and 0.30 ± 0.18 along lat before
            // normalizing, so the gaze sways with now while staying forward and raised.
            fwd = bk.method_1021(0.72).method_1019(new class_243(0, 0.42, 0)).method_1019(lat.method_1021(0.30 + look)).method_1029();
            pos = neckBase;
        }
        // Shape case 1 returns null under the same conditions (OLD or a focus id set), so in those
        // cases both the facing and the chain stay free.
        if (mode == 1 && !OLD && g.focusId() < 0) {
            // free flight: face along the owner's body yaw, tipped slightly down
            class_243 c = owner != null ? class_243.method_1030(0, owner.method_43078()) : fwd.method_18805(1, 0, 1);
            if (c.method_1027() < 1e-6) c = new class_243(0, 0, 1);
            // A vertical component of -0.12 ± 0.08 is added to a unit horizontal vector before
            // renormalizing, so the head always tips down, by between 0.04 and 0.20 before
            // normalization.
            fwd = c.method_1029().method_1031(0, -0.12 + 0.08 * Math.sin(now * 0.07), 0).method_1029();
        }
        if (mode == 6 && a != null) { // head sits on the whip past the right hand, facing back along it
            class_243 wd = StarFx.whipDir(owner, a, now, 0);
            // Shape case 6 starts joint 0 farther out along the same whip direction, at 1.625 S,
            // so the body runs outward while fwd points back toward the hand.
            pos = a.rHand.method_1019(wd.method_1021(1.125 * S));
            fwd = wd.method_22882();
        }
        if (mode == 7 && a != null) { // circling above the owner
            // The angle advances 0.62 per unit of now; the radius grows 0.25 per level, so level 2
            // gives R = 2.4.
            double a0 = now * 0.62;
            class_243 cloud = owner.method_30950(td).method_1031(0, owner.method_17682() + 0.55, 0);
            double R = 1.9 + 0.25 * g.level();
            pos = cloud.method_1031(Math.cos(a0) * R, 0.1 * Math.sin(a0 * 2), Math.sin(a0) * R);
            // fwd is the circle's tangent toward increasing angle, so the head leads; shape case 7
            // places joint i at an angle behind this one on the same circle.
            fwd = new class_243(-Math.sin(a0), 0, Math.cos(a0));
        }

        if (!p.init) {
            // On a pose's first update the joints are laid straight behind the head along fwd, so
            // the follow step below starts from real previous positions.
            for (int i = 0; i <= SEGS; i++) { p.j[i] = pos.method_1020(fwd.method_1021(NECK + L * i)); p.up[i] = new class_243(0, 1, 0); }
            p.init = true;
        }
        p.head = pos;
        p.headFwd = fwd.method_1027() < 1e-6 ? new class_243(0, 0, 1) : fwd.method_1029();

        // follow-the-leader: each joint trails its parent by exactly L; sinusoidal sway in the bending modes
        class_243[] tg = new class_243[SEGS + 1];
        // The neck base is exactly NECK behind the head.
        tg[0] = pos.method_1020(p.headFwd.method_1021(NECK));
        boolean bend = mode == 1 || mode == 5 || mode == 8 || mode == 4;
        // dNorm is horizontal and perpendicular to the facing; when the facing is vertical the
        // cross product vanishes and +X is used.
        class_243 dNorm = p.headFwd.method_1036(new class_243(0, 1, 0)); if (dNorm.method_1027() < 1e-6) dNorm = new class_243(1, 0, 0); dNorm = dNorm.method_1029();
        for (int i = 1; i <= SEGS; i++) {
            // d points from the new parent to the joint's old position, and renormalizing it to L
            // keeps every segment exactly L long however far the head moved.
            class_243 d = p.j[i].method_1020(tg[i - 1]);
            // The phase falls 0.62 per joint, so the wave travels toward the tail; the 0.06 offset
            // is added before normalizing, so it changes direction, not length.
            if (bend) d = d.method_1019(dNorm.method_1021(Math.sin(now * 0.45 - i * 0.62) * 0.06)); // travelling sway
            else d = d.method_1031(0, -0.025, 0); // slow sag
            // When a joint coincides with its parent the direction is undefined, so the chain
            // extends straight back from the head.
            if (d.method_1027() < 1e-8) d = p.headFwd.method_22882();
            tg[i] = tg[i - 1].method_1019(d.method_1029().method_1021(L));
        }

        // form targets: blend the free chain toward the mode's shape
        class_243[] shape = shape(g, p, owner, a, mode, now, td);
        float want = shape != null ? 1 : 0;
        // Blend rate per unit dt: 0.45 for whip and circle, 0.22 for ball-forming mode 2, 0.16
        // otherwise.
        float sp = (mode == 6 || mode == 7) ? 0.45f : (mode == 2 ? 0.22f : 0.16f);
        // With sp = 1, 1 - (1-sp)^dt is 1 for any dt > 0, so form reaches 1 in one update; at dt =
        // 0, pow(0, 0) is 1 and form does not move.
        if (mode == 4 || mode == 3) { want = 1; sp = 1; } // these modes always take the full shape
        // Frame-rate independent easing: with sp = 0.16, dt = 1 closes 16% of the gap, and dt = 2
        // closes 1 - 0.84² ≈ 29%.
        p.form += (want - p.form) * (float) (1 - Math.pow(1 - sp, dt));
        // Snapping near zero keeps a leftover blend value from lingering once the shape is gone.
        if (shape == null && p.form < 0.02f) p.form = 0;
        for (int i = 0; i <= SEGS; i++) {
            class_243 tt = shape == null ? tg[i] : shape[i];
            // With no shape the target is tg itself, so the result is the free chain whatever form
            // holds.
            p.j[i] = tg[i].method_35590(tt, p.form);
        }
        // Past 0.98 the shape replaces the joints outright, removing the last bit of lag toward
        // the free chain.
        if (shape != null && p.form > 0.98f) System.arraycopy(shape, 0, p.j, 0, SEGS + 1);

        // shaped poses: head placed one neck length beyond the first joint, facing outward
        if (shape != null && (mode == 3 || mode == 4 || mode == 2 || mode == 9)) {
            // facing points from joint 1 to joint 0, outward along the shape's first segment; the
            // target head sits NECK beyond joint 0, and both head and facing blend in by form.
            class_243 facing = shape[0].method_1020(shape[1]);
            class_243 hh = shape[0].method_1019(facing.method_1027() < 1e-6 ? class_243.field_1353 : facing.method_1029().method_1021(NECK));
            p.head = p.head.method_35590(hh, p.form);
            if (facing.method_1027() > 1e-6) p.headFwd = p.headFwd.method_35590(facing.method_1029(), p.form).method_1029();
        }
        // head up: keep world-up when possible
        class_243 wup = Math.abs(p.headFwd.field_1351) > 0.95 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
        // Gram-Schmidt step: removing the facing component from the reference leaves an up
        // perpendicular to headFwd.
        class_243 hu = wup.method_1020(p.headFwd.method_1021(wup.method_1026(p.headFwd))).method_1029();
        p.headUp = hu;
        class_243 prevU = hu;
        for (int i = 0; i <= SEGS; i++) { // parallel transport of the up vector along the spine
            class_243 tt = tangent(p, i);
            // Each joint's up is the previous up with its tangent component removed, which keeps
            // the frame from twisting along the spine; a degenerate result falls back to a world
            // axis.
            class_243 u = prevU.method_1020(tt.method_1021(prevU.method_1026(tt)));
            if (u.method_1027() < 1e-8) u = Math.abs(tt.field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
            p.up[i] = u.method_1029(); prevU = p.up[i];
        }
        // The tail direction comes from the last segment, or is the reversed head facing when the
        // last two joints coincide.
        p.tailDir = p.j[SEGS].method_1020(p.j[SEGS - 1]).method_1027() < 1e-8 ? p.headFwd.method_1021(-1) : p.j[SEGS].method_1020(p.j[SEGS - 1]).method_1029();

        boolean small = mode == 3 || mode == 4 || mode == 2;
        // ball modes ease toward S_BALL size; mode 12 shrinks as it ages
        p.base += ((small ? S_BALL : S) - p.base) * (float) (1 - Math.pow(0.7, dt));
        // base closes 30% of its gap per unit dt (factor 1 - 0.7^dt); in mode 12, scale further
        // multiplies by 1 - modeAge/22 clamped to [0.05, 1], so modeAge 11 gives half size.
        p.scale = p.base * (mode == 12 ? (float) class_3532.method_15350(1 - p.modeAge / 22.0, 0.05, 1) : 1f);
        // Mode 12 hides the pose once modeAge passes 22, the same point where the shrink bottoms
        // out; g.method_5767() returning true also hides it.
        p.visible = !(mode == 12 && p.modeAge > 22) && !g.method_5767();
        // Wings go last because they read the final joints, tangents, up vectors and base.
        wings(g, p, owner, a, mode, now);
        return p;
    }

    /**
     * Central difference from joint i+1 toward joint i-1, so the tangent points toward the head;
     * the ends use one-sided differences, and headFwd is the fallback when the neighbours
     * coincide.
     */
    public static class_243 tangent(Pose p, int i) {
        class_243 v = p.j[Math.max(0, i - 1)].method_1020(p.j[Math.min(SEGS, i + 1)]);
        return v.method_1027() < 1e-10 ? p.headFwd : v.method_1029();
    }

    /** Target joint positions for the mode, or null when the chain moves freely. */
    private static class_243[] shape(GarudaEntity g, Pose p, class_1309 owner, StarAnchors.A a, int mode, double now, float td) {
        class_243[] out = new class_243[SEGS + 1];
        switch (mode) {
            case 0, 11 -> { // wrapped around the owner's shoulders and back
                if (a == null || owner == null) return null;
                class_243 bf = a.bodyFwd.method_18805(1, 0, 1); if (bf.method_1027() < 1e-6) bf = new class_243(0, 0, 1); else bf = bf.method_1029();
                // lat is bf turned a quarter turn about the vertical, (z, 0, -x).
                class_243 lat = new class_243(bf.field_1350, 0, -bf.field_1352);
                class_243 cen = owner.method_30950(td);
                double breathe = Math.sin(now * 0.09) * 0.02, adjust = Math.sin(now * 0.05) * 0.04;
                // Each row is (offset along bf, height above the owner's position, offset along
                // lat); below, the bf offset is shifted by -0.08 and the lat offset is scaled by
                // 1.15.
                double[][] cp = {
                    {-0.30, 1.62, 0.36}, {-0.40, 1.50, 0.12}, {-0.40, 1.42, -0.18},
                    {-0.30, 1.30, -0.40}, {-0.42, 1.05, -0.30}, {-0.46, 0.86, 0.02},
                    {-0.30, 0.70, 0.36}, {-0.50, 0.52, 0.30}, {-0.85, 0.36, 0.10},
                    {-1.25, 0.24, -0.15}, {-1.65, 0.16, -0.30}};
                class_243[] v = new class_243[cp.length + 1];
                // Starting at the current neck base joins the wrapped curve to wherever the head
                // is.
                v[0] = p.head.method_1020(p.headFwd.method_1021(NECK)); // starts at the neck joint
                for (int i = 0; i < cp.length; i++) {
                    // Only points after index 6 get the drift bb, which grows with the index, and
                    // the lateral wobble.
                    double bb = (i > 6) ? adjust * (i - 6) : 0;
                    double wob = (i > 6) ? Math.sin(now * 0.07 + i) * 0.06 : 0; // the trailing end drifts
                    // breathe alternates its sign by index, so neighbouring points move vertically
                    // in opposite directions.
                    v[i + 1] = cen.method_1019(bf.method_1021(cp[i][0] - 0.08 + bb)).method_1031(0, cp[i][1] + breathe * (i % 2 == 0 ? 1 : -1), 0)
                        .method_1019(lat.method_1021((cp[i][2] + wob) * 1.15));
                }
                // Resampling spaces the curve into SEGS+1 joints L apart along its length,
                // matching the free chain's spacing whatever the control-point spacing is.
                class_243[] rs = resample(v, SEGS + 1, L);
                System.arraycopy(rs, 0, out, 0, SEGS + 1);
                if (mode == 11) { // arriving: joints gather in from scattered points around the back
                    // bk eases out cubically from 0 to 1 over modeAge 0 to 14; modeAge 7 gives 1 -
                    // 0.5³ = 0.875.
                    double bk = 1 - Math.pow(1 - class_3532.method_15350(p.modeAge / 14.0, 0, 1), 3);
                    for (int i = 0; i <= SEGS; i++) {
                        // The scatter offset is fixed per joint: angle i*2.3 around the vertical,
                        // radius 1.2, 1.5 or 1.8 and height between 0.2 and 1.0, measured from
                        // a.back.
                        double a0 = i * 2.3; class_243 outmove = new class_243(Math.cos(a0) * (1.2 + 0.3 * (i % 3)), 0.6 + 0.4 * Math.sin(i * 1.7), Math.sin(a0) * (1.2 + 0.3 * (i % 3)));
                        out[i] = a.back.method_1019(outmove).method_35590(out[i], bk);
                    }
                }
                return out;
            }
            case 1 -> { // free flight: body trails back and down from the head with a slow side swing
                // Returns null in exactly the cases where update skips its free-flight facing.
                if (OLD || g.focusId() >= 0) return null;
                class_243 bf = p.headFwd.method_18805(1, 0, 1); if (bf.method_1027() < 1e-6) bf = new class_243(0, 0, 1); else bf = bf.method_1029();
                class_243 lat = new class_243(bf.field_1350, 0, -bf.field_1352);
                class_243[] v = new class_243[SEGS + 1];
                v[0] = p.head.method_1020(p.headFwd.method_1021(NECK));
                for (int i = 1; i <= SEGS; i++) {
                    double swing = Math.sin(now * 0.07 - i * 0.5) * 0.45;
                    // Each step points 0.8 back and 0.5+0.03i down, plus a sideways swing, and is
                    // normalized to L, so lower joints fall more steeply while staying L apart.
                    class_243 d = bf.method_1021(-0.8).method_1031(0, -(0.5 + 0.03 * i), 0).method_1019(lat.method_1021(swing)).method_1029();
                    v[i] = v[i - 1].method_1019(d.method_1021(L));
                }
                return v;
            }
            case 2, 3, 4 -> {
                // ball shell: the chain winds over a sphere around the entity; mode 2 forms over modeAge 4 → 10
                double t = mode == 2 ? class_3532.method_15350((p.modeAge - 4) / 6.0, 0, 1) : 1;
                if (t <= 0) return null;
                class_243 c = g.method_30950(td).method_1031(0, 0.31, 0);
                // The radius grows 0.015 per level; at level 0 it is 0.44*0.85/0.8 = 0.4675.
                double R = (0.44 + 0.015 * g.level()) * S_BALL / 0.8;
                // orient the sphere around the direction of movement
                class_243 v = g.method_18798(); class_243 ax = v.method_1027() > 0.001 ? v.method_1036(new class_243(0, 1, 0)) : new class_243(1, 0, 0);
                if (ax.method_1027() < 1e-6) ax = new class_243(1, 0, 0); ax = ax.method_1029();
                // Mode 4 spins steadily with modeAge; the other modes only rock by ±0.15.
                double spin = mode == 4 ? -p.modeAge * 0.9 : Math.sin(now * 0.2) * 0.15;
                double u0 = 0.55, u1 = 2.791592653589793; // polar range of the winding
                double du = (u1 - u0) / SEGS;
                class_243[] v2 = new class_243[SEGS + 1]; double phi = 0;
                for (int i = 0; i <= SEGS; i++) {
                    double u = u0 + du * i;
                    // phi advances so that each step spans about L on the sphere: R*du comes from
                    // the polar step, and the rest, dl, comes from azimuth divided by the ring
                    // radius R*sin u, floored at 0.2 near the poles; when R*du exceeds L, dl is
                    // floored at 0.01.
                    if (i > 0) { double dl = Math.sqrt(Math.max(1e-4, L * L - Math.pow(R * du, 2))); phi += dl / (R * Math.max(0.2, Math.sin(u))); }
                    class_243 base = new class_243(Math.sin(u) * Math.cos(phi), Math.cos(u), Math.sin(u) * Math.sin(phi));
                    // The unit sphere point is rotated about ax by spin through rot, then scaled
                    // by R around c.
                    v2[i] = c.method_1019(rot(base, ax, spin).method_1021(R));
                }
                // Smoothstep t²(3-2t) from the current joints: t = 0.5 gives 0.5 and t = 0.25
                // gives about 0.156.
                if (t < 1) for (int i = 0; i <= SEGS; i++) v2[i] = p.j[i].method_35590(v2[i], t * t * (3 - 2 * t)); // smoothstep in from the current joints
                return v2;
            }
            case 6 -> { // follows the whip chain from the right hand
                if (a == null) return null;
                // Joint 0 sits 1.625 S out along whip index 0; each later joint follows the whip
                // direction for its own index, spaced 0.98 L.
                out[0] = a.rHand.method_1019(StarFx.whipDir(owner, a, now, 0).method_1021(1.625 * S));
                for (int i = 1; i <= SEGS; i++) {
                    class_243 d = StarFx.whipDir(owner, a, now, i);
                    out[i] = out[i - 1].method_1019(d.method_1021(L * 0.98));
                }
                return out;
            }
            case 7 -> { // circling above the owner's head, head leading
                if (owner == null) return null;
                class_243 cl = owner.method_30950(td).method_1031(0, owner.method_17682() + 0.55, 0);
                double R = 1.9 + 0.25 * g.level();
                double phi0 = now * 0.62;
                for (int i = 0; i <= SEGS; i++) {
                    // This is the same circle as update's mode 7, so the head position and the
                    // body agree; with R = 1.9 and the smaller proportions, joint 0 sits about
                    // 0.127 rad behind.
                    double s0 = (NECK + L * i) / R; // arc length → angle
                    double a0 = phi0 - s0;
                    out[i] = cl.method_1031(Math.cos(a0) * R, 0.1 * Math.sin(a0 * 2), Math.sin(a0) * R);
                }
                return out;
            }
            case 9 -> { // spiralling around the focused entity, head high, tail low
                // Returns null when the focus id does not resolve to a class_1309.
                if (!(g.method_37908().method_8469(g.focusId()) instanceof class_1309 tgt)) return null;
                class_243 cen = tgt.method_30950(td);
                // The radius shrinks 0.04 per unit of weight and pulses by ±0.02 at a rate that
                // also rises with weight.
                double wt = g.weight(), R = tgt.method_17681() * 0.5 + 0.4 * S / 0.8 - 0.04 * wt + 0.02 * Math.sin(now * (0.4 + wt));
                double zTop = tgt.method_17682() * 0.62, zBot = tgt.method_17682() * 0.22;
                double spin = now * 0.05;
                for (int i = 0; i <= SEGS; i++) {
                    double u = i / (double) SEGS;
                    // u from 0 to 1 sweeps 4.2π, about two turns, while the height falls linearly
                    // from zTop at the head to zBot at the tail.
                    double ang = spin + u * Math.PI * 2 * 2.1; // ~2 turns head→tail
                    out[i] = cen.method_1031(Math.cos(ang) * R, zTop + (zBot - zTop) * u, Math.sin(ang) * R);
                }
                return out;
            }
            case 12 -> { // vanish: a tight helix at the owner's middle that shrinks with age
                if (owner == null) return null;
                class_243 cen = owner.method_30950(td).method_1031(0, owner.method_17682() * 0.5, 0);
                // This is the same shrink factor update applies to p.scale, so the helix (radius
                // 0.4 s, height span 1.2 s) shrinks together with the rendered size.
                double s = class_3532.method_15350(1 - p.modeAge / 22.0, 0.05, 1);
                for (int i = 0; i <= SEGS; i++) {
                    double u = i / (double) SEGS, ang = now * 0.4 + u * Math.PI * 2 * 3; // three turns
                    out[i] = cen.method_1031(Math.cos(ang) * 0.4 * s, (0.6 - u * 1.2) * s, Math.sin(ang) * 0.4 * s);
                }
                return out;
            }
        }
        // Modes without a case, such as 5, 8 and 10, get null and keep the free chain.
        return null;
    }

    private static void wings(GarudaEntity g, Pose p, class_1309 owner, StarAnchors.A a, int mode, double now) {
        // cast swings between -1 and 1 and drives the mode 8 pulse.
        int tele = g.teleKind(); float cast = (float) Math.sin(now * 0.5);
        for (int i = 0; i < WINGS; i++) {
            // Wings come in pairs: i = 0 and 1 sit on joint 1, 2 and 3 on joint 3, up to 6 and 7
            // on joint 7; even i goes on one side, odd i on the other.
            int ch = 1 + (i / 2) * 2; int side = i % 2 == 0 ? 1 : -1;
            class_243 jp = p.j[ch].method_1019(p.j[ch + 1]).method_1021(0.5);
            class_243 tng = tangent(p, ch), up = p.up[ch];
            // right is perpendicular to both the tangent and up, flipped per side.
            class_243 right = tng.method_1036(up).method_1029().method_1021(side);
            double spread = 0.15;
            // ang opens the wing from pointing straight tailward at 0 toward straight sideways at
            // π/2; spread adds lift along up.
            double ang = switch (mode) {
                case 1 -> (OLD || g.focusId() >= 0) ? 0.78 + 0.28 * Math.sin(now * 0.5 + i * 0.7) // slow beat
                    : 0.42 + 0.10 * Math.sin(now * 0.08 + i); // free flight
                case 0 -> { spread = 0.05; yield 0.14 + 0.04 * Math.sin(now * 0.08 + i); } // folded while resting
                case 7 -> 0.55; // tucked for the circle
                case 6 -> { spread = 0.02; yield 0.08; } // held flat for the whip
                case 8 -> 1.05 + 0.25 * cast; // raised, pulsing
                default -> 0.78 + 0.28 * Math.sin(now * 0.5 + i * 0.7); // slow beat
            };
            // teleKind 3 with time left overrides the angle of every mode.
            if (tele == 3 && g.teleLeft() > 0) ang = 1.25; // lifted high
            // The root sits sideways by 0.5 (mode 0) or 0.625 times base and THIN, plus a ±0.05
            // wobble, then 0.1 along up; for the smaller proportions at full size, 0.625*0.57*0.8
            // = 0.285.
            class_243 root = jp.method_1019(right.method_1021((mode == 0 ? 0.5 : 0.625) * p.base * THIN + 0.05 * Math.sin(now * 0.3 + i * 1.3))).method_1019(up.method_1021(0.1));
            class_243 dir = tng.method_1021(-1).method_1021(Math.cos(ang)).method_1019(right.method_1021(Math.sin(ang))).method_1019(up.method_1021(spread)).method_1029();
            class_243 nrm = dir.method_1036(right).method_1029();
            // The normal is flipped to face the spine's up side, so both wings of a pair agree.
            if (nrm.method_1026(up) < 0) nrm = nrm.method_1021(-1);
            // ball modes: wings ring the shell around the movement axis
            if (mode == 3 || mode == 4 || (mode == 2 && p.form > 0.5f)) {
                // Ball modes, and mode 2 once form passes 0.5, discard the spine placement
                // computed above.
                class_243 cen = p.ballCen;
                // Eight wings are spaced π/4 around a ring; mode 4 turns the ring with modeAge,
                // and the other modes drift slowly with now.
                double ph = i * Math.PI / 4 + (mode == 4 ? p.modeAge * 0.5 : now * 0.05);
                class_243 ax = new class_243(0, 1, 0), v2 = g.method_18798();
                if (v2.method_1027() > 0.001) { class_243 c2 = v2.method_1036(new class_243(0, 1, 0)); if (c2.method_1027() > 1e-6) ax = c2.method_1029(); }
                // basis gives two perpendicular unit vectors across ax; r is this wing's radial
                // direction.
                class_243[] rb = basis(ax); class_243 r = rb[0].method_1021(Math.cos(ph)).method_1019(rb[1].method_1021(Math.sin(ph)));
                double tilt = Math.toRadians(25);
                // The wing runs along the ring's circumference, tilted 25° outward.
                dir = ax.method_1036(r).method_1029().method_1021(Math.cos(tilt)).method_1019(r.method_1021(Math.sin(tilt))).method_1029();
                // The ring radius is S_BALL*1.25 ≈ 1.06, larger than the shell radius from shape
                // at low levels.
                root = cen.method_1019(r.method_1021(S_BALL * 1.25f));
                nrm = ax;
            }
            // focus: wings ring the focused entity high on its body
            if (mode == 9 && g.method_37908().method_8469(g.focusId()) instanceof class_1309 tgt) {
                double ph = i * Math.PI / 4 + now * 0.03;
                class_243 rd = new class_243(Math.cos(ph), 0, Math.sin(ph));
                // The roots ring the target 0.7 beyond half of tgt.method_17681(), at 0.72 of
                // tgt.method_17682(), with a bob per wing.
                root = tgt.method_19538().method_1019(rd.method_1021(tgt.method_17681() * 0.5 + 0.7)).method_1031(0, tgt.method_17682() * 0.72 + 0.05 * Math.sin(now * 0.3 + i), 0);
                // The wings point mostly upward, 0.85 up and 0.55 outward before normalizing.
                dir = rd.method_1021(0.55).method_1031(0, 0.85, 0).method_1029();
                nrm = rd.method_1036(new class_243(0, 1, 0)).method_1029();
            }
            p.wingRoot[i] = root; p.wingDir[i] = dir; p.wingNormal[i] = nrm;
        }
    }

    /** Resample Catmull-Rom-ish control polyline to n points spaced by segLen (~L each). */
    static class_243[] resample(class_243[] cp, int n, double segLen) {
        // densify via uniform Catmull-Rom, then walk arc length with spacing segLen
        List<class_243> dense = new ArrayList<>();
        // Neighbours are clamped at both ends, so the first and last spans repeat an endpoint as
        // their outer control point.
        for (int i = 0; i < cp.length - 1; i++) {
            class_243 a0 = cp[Math.max(0, i - 1)], a1 = cp[i], a2 = cp[i + 1], a3 = cp[Math.min(cp.length - 1, i + 2)];
            // Eight samples per span at s = 0 to 7/8; s = 1 is the next span's start, and the
            // final control point is added after the loop.
            for (int k = 0; k < 8; k++) {
                double s = k / 8.0, s2 = s * s, s3 = s2 * s;
                // Uniform Catmull-Rom in polynomial form, 0.5*(2a1 + (a2-a0)s + (2a0-5a1+4a2-a3)s²
                // + (-a0+3a1-3a2+a3)s³); at s = 0 it returns a1 exactly.
                class_243 q = a1.method_1021(2).method_1019(a2.method_1020(a0).method_1021(s))
                    .method_1019(a0.method_1021(2).method_1020(a1.method_1021(5)).method_1019(a2.method_1021(4)).method_1020(a3).method_1021(s2))
                    .method_1019(a0.method_22882().method_1019(a1.method_1021(3)).method_1020(a2.method_1021(3)).method_1019(a3).method_1021(s3)).method_1021(0.5);
                dense.add(q);
            }
        }
        dense.add(cp[cp.length - 1]);
        class_243[] out = new class_243[n];
        out[0] = dense.get(0);
        // carry is the length already walked since the last emitted point.
        int oi = 1; double carry = 0; class_243 prev = dense.get(0);
        for (int i = 1; i < dense.size() && oi < n; i++) {
            class_243 c = dense.get(i); double d = c.method_1022(prev);
            // A point is emitted each time the walked length reaches segLen, interpolated inside
            // the current dense edge, and one long edge can emit several points; spacing is
            // measured along the path, so straight-line gaps shrink slightly at bends.
            while (carry + d >= segLen && oi < n) { double t = (segLen - carry) / d; class_243 q = prev.method_35590(c, t); out[oi++] = q; d -= segLen - carry; prev = q; carry = 0; }
            carry += d; prev = c;
        }
        // When the curve is too short for n points, the rest are extrapolated straight along the
        // last emitted segment, or straight down when fewer than two points exist.
        class_243 last = out[Math.max(0, oi - 1)], dir = oi >= 2 ? out[oi - 1].method_1020(out[oi - 2]).method_1029() : new class_243(0, -1, 0);
        while (oi < n) { last = last.method_1019(dir.method_1021(segLen)); out[oi++] = last; }
        return out;
    }

    /**
     * Rodrigues rotation of v about axis by ang; the result is a pure rotation only for a
     * unit-length axis, which both callers here supply.
     */
    static class_243 rot(class_243 v, class_243 axis, double ang) { // rodrigues
        double c = Math.cos(ang), s = Math.sin(ang);
        return v.method_1021(c).method_1019(axis.method_1036(v).method_1021(s)).method_1019(axis.method_1021(axis.method_1026(v) * (1 - c)));
    }

    static class_243[] basis(class_243 axis) {
        // The reference switches to +X when the axis is near vertical, so the cross product cannot
        // vanish.
        class_243 ref = Math.abs(axis.field_1351) > 0.92 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
        // For a unit axis, u = axis × ref and w = u × axis are unit vectors perpendicular to the
        // axis and to each other.
        class_243 u = axis.method_1036(ref).method_1029(), w = u.method_1036(axis).method_1029();
        return new class_243[]{u, w};
    }
    static boolean firstPerson() { return class_310.method_1551().field_1690.method_31044().method_31034(); }
}
