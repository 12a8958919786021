package net.quatero.technique.gojo.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.Easing;
import net.quatero.client.render.CombatFx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_898;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Rendering helpers and small utilities shared by the Gojo client effects. */
@Environment(EnvType.CLIENT)
final class GojoDraw {

    private GojoDraw() {}

    static final int WHITE = 0xFFFFFF;

    static class_310 mc() {
        return class_310.method_1551();
    }

    static class_243 readVec(class_2540 buf) {
        // Reads x, y, z in that order, so the writer must match.
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    static void sound(class_3414 event, class_243 at, float vol, float pitch) {
        class_310 client = mc();
        // Silent when no level is loaded.
        if (client.field_1687 != null) {
            client.field_1687.method_8486(at.field_1352, at.field_1351, at.field_1350, event, class_3419.field_15248,
                    vol, pitch, false);
        }
    }

    /** Plays `event` two blocks from the player's eyes in the direction of `from` (at the eyes if `from` is there). */
    static void soundToward(class_3414 event, class_243 from, float vol, float pitch) {
        class_310 client = mc();
        if (client.field_1724 == null) return;
        class_243 eye = client.field_1724.method_33571();
        class_243 delta = from.method_1020(eye);
        // Under 0.01 blocks the offset can't be normalised, so the sound plays at the eyes.
        // Otherwise it plays 2 blocks out, keeping the source's direction but not its distance.
        class_243 near = delta.method_1027() < 1.0E-4 ? eye : eye.method_1019(delta.method_1029().method_1021(2));
        sound(event, near, vol, pitch);
    }

    /** Approximate on-screen radius of a world-space radius `r` about `center`, measured vertically;
     * 0 when either point can't be projected. */
    static float screenRadius(class_243 center, double r) {
        float[] c = Fx.project(center);
        float[] a = Fx.project(center.method_1031(0, r, 0));
        if (c == null || a == null) return 0f;
        // Only the vertical screen offset is used, so the result shrinks when the view looks along
        // the vertical.
        return Math.abs(a[1] - c[1]);
    }

    /** Camera right/up axes in world space. */
    static class_243 camRight(class_4184 cam) {
        Vector3f r = new Vector3f(1, 0, 0).rotate(cam.method_23767());
        return new class_243(r.x, r.y, r.z);
    }

    static class_243 camUp(class_4184 cam) {
        Vector3f r = new Vector3f(0, 1, 0).rotate(cam.method_23767());
        return new class_243(r.x, r.y, r.z);
    }

    /** The map colour of the block at `p`, blended with `fallback` by `mix`. Falls back to `fallback`
     * when there's no level, the block is air, or its map colour is 0. */
    static int blockColor(class_243 p, int fallback, float mix) {
        class_310 client = mc();
        if (client.field_1687 == null) return fallback;
        class_2338 pos = class_2338.method_49638(p);
        class_2680 state = client.field_1687.method_8320(pos);
        if (state.method_26215()) return fallback;
        int c = state.method_26205(client.field_1687, pos).field_16011;
        return c == 0 ? fallback : QuateroParticle.lerpRgb(c, fallback, mix);
    }

    /** Floor below `from` within `maxDrop`, stopping at fluids and skipping foliage; null when none. */
    static class_243 groundBelow(class_243 from, double maxDrop) {
        return groundBelow(from, maxDrop, GroundSnap.Fluid.STOP, true);
    }

    /** Floor below `from` within `maxDrop`. Inside a domain footprint the domain's floor is used instead,
     * if it lies in range. Null when no floor is found. */
    static class_243 groundBelow(class_243 from, double maxDrop, GroundSnap.Fluid fluid, boolean skipFoliage) {
        class_310 client = mc();
        if (client.field_1687 == null) return null;
        double domainFloor = GroundFx.domainFloor(from.field_1352, from.field_1350);
        double y;
        // POSITIVE_INFINITY from domainFloor means no domain here, so the world is searched.
        // Inside a domain the world is never consulted. A NaN floor gives null, as does a floor
        // more than 0.8 above `from` or more than maxDrop below it.
        if (domainFloor == Double.POSITIVE_INFINITY) {
            y = GroundSnap.y(client.field_1687, from.field_1352, from.field_1351, from.field_1350, maxDrop,
                    fluid, skipFoliage);
        } else if (Double.isNaN(domainFloor) || domainFloor > from.field_1351 + 0.8
                || domainFloor < from.field_1351 - maxDrop) {
            y = Double.NaN;
        } else {
            y = domainFloor;
        }
        // The result sits 0.015 above the floor. Callers needing the floor itself subtract it
        // again, as place does.
        return Double.isNaN(y) ? null : new class_243(from.field_1352, y + 0.015, from.field_1350);
    }

    /** Ground-snap fields for decals, rejecting fluids: the regular one and a wider one for large decals. */
    static final GroundSnap.Field DECAL =
            new GroundSnap.Field(0.25, 6, 6.0, GroundSnap.Fluid.REJECT, true);
    static final GroundSnap.Field DECAL_WIDE =
            new GroundSnap.Field(0.5, 10, 10.0, GroundSnap.Fluid.REJECT, true);

    /** A ground-hugging square of side `size` centred at `pos`, turned by `rot` about the vertical,
     * laid on the floor through GroundFx. */
    static int groundFlat(class_287 buf, class_4587 matrices, class_243 pos, class_243 camPos, float size, float rot,
            int argb, GroundSnap.Field f, double rise, String kind) {
        double d = size / 2.0;
        double cos = Math.cos(rot);
        double sin = Math.sin(rot);
        // ax and ay are perpendicular half-axes of length size/2. With rot 0 and size 2, ax is
        // (1,0,0) and ay is (0,0,1).
        class_243 ax = new class_243(d * cos, 0, -d * sin);
        class_243 ay = new class_243(d * sin, 0, d * cos);
        return GroundFx.plane(buf, matrices.method_23760().method_23761(), camPos, pos, ax, ay, 0, 0, 1, 1, argb, f,
                rise, kind);
    }

    /** A plane lifted by `lift`. With `base` it is laid on the ground around that point through GroundFx
     * (its y axis flipped); without one, a plain camera-relative plane at `pos`. */
    static void chantPlane(class_287 buf, class_4587 matrices, class_243 camPos, class_243 pos,
            @Nullable class_243 base, double lift, class_243 ax, class_243 ay, float u0, float v0, float u1, float v1,
            int argb, String kind) {
        if (base == null) {
            Draw.plane(buf, matrices.method_23760().method_23761(),
                    pos.method_1020(camPos).method_1031(0, lift, 0), ax, ay, u0, v0, u1, v1, argb);
            return;
        }
        // The lift goes through the matrix so GroundFx still receives base itself. Push and pop
        // must stay paired.
        matrices.method_22903();
        matrices.method_22904(0, lift, 0);
        GroundFx.plane(buf, matrices.method_23760().method_23761(), camPos, base, ax, ay.method_22882(),
                u0, v0, u1, v1, argb, GroundFx.NEAR, 0, kind);
        matrices.method_22909();
    }

    /** Draws a strip along `pts` (camera-relative). Each segment is widened along the cross product of its
     * direction and its midpoint, i.e. sideways as seen from the camera; the width narrows toward both ends
     * by `taper`, and `u` runs from `u0` to `u1` along the strip. */
    static void ribbon(class_287 buf, Matrix4f matrix, List<class_243> pts, float w, float taper, float u0,
            float u1, int argb) {
        int n = pts.size();
        if (n < 2) return;
        for (int i = 0; i < n - 1; i++) {
            class_243 a = pts.get(i);
            class_243 b = pts.get(i + 1);
            class_243 seg = b.method_1020(a);
            class_243 mi = a.method_1019(b).method_1021(0.5);
            // Crossing the segment with its camera-relative midpoint gives a direction
            // perpendicular to both the segment and the view ray, so the strip faces the camera.
            // This holds only when pts are camera-relative. A segment pointing straight at the
            // camera gives a zero vector and is skipped, which leaves a gap.
            class_243 t = seg.method_1036(mi);
            if (t.method_1027() < 1.0e-12) continue;
            t = t.method_1029();
            float s0 = i / (float) (n - 1);
            float s1 = (i + 1) / (float) (n - 1);
            // Half-width peaks mid-strip and shrinks toward both ends. With taper 0.3, h is 0.5·w
            // at s=0.5 and 0.35·w at s=0 or s=1.
            float h0 = w * 0.5f * (1f - taper * Math.abs(2f * s0 - 1f));
            float h1 = w * 0.5f * (1f - taper * Math.abs(2f * s1 - 1f));
            Draw.quad(buf, matrix,
                    a.method_1019(t.method_1021(h0)), b.method_1019(t.method_1021(h1)),
                    b.method_1020(t.method_1021(h1)), a.method_1020(t.method_1021(h0)),
                    u0 + (u1 - u0) * s0, 0, u0 + (u1 - u0) * s1, 1, argb);
        }
    }

    /** Colours, alphas and size multipliers of an orb's layers. */
    @Environment(EnvType.CLIENT)
    record OrbLook(int halo, float haloA, float haloW,
                   int body, float bodyA,
                   int swirl, float swirlA,
                   int glow, float glowA, float glowW,
                   int core, float coreA, float coreW,
                   int rim, float rimA) {}

    static final class_2960 ORB_DISC = Draw.tex("fx/orb_disc");
    static final class_2960 ORB_RIM = Draw.tex("fx/orb_rim");

    static final class_2960 ORB_SWIRL = Draw.tex("fx/orb_swirl");

    /** Size of the disc, swirl and rim boards relative to the orb's diameter. */
    static final float ORB_BOARD = 1.0666667F;

    /** Draws a layered orb of radius `r` at camera-relative `rel`: halo, body disc, optional spinning
     * swirl, glow and core, then the rim. */
    static void orb(class_4587 matrices, class_4184 cam, class_243 rel, float r, float alpha, float angle,
            OrbLook o, boolean swirlOn, boolean depth) {
        // Nothing is drawn for a near-zero radius or alpha.
        if (r <= 1.0e-3f || alpha <= 0.004f) return;
        // Halo.
        Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, depth), matrices, cam,
                rel, r * o.haloW(), r * o.haloW(), 0, 0, 0, 1, 1, Draw.argb(o.haloA() * alpha, o.halo()));
        // Each layer ends its batch before the next because the texture or blend changes. Glow and
        // core both use BLOB with additive blend, so they share one batch.
        Draw.end();
        // For r=1 the board is 2·1·ORB_BOARD ≈ 2.13 across.
        float bd = 2f * r * ORB_BOARD;
        // Body disc.
        Draw.billboard(Draw.glow(ORB_DISC, Draw.Blend.ALPHA, depth), matrices, cam,
                rel, bd, bd, 0, 0, 0, 1, 1, Draw.argb(o.bodyA() * alpha, o.body()));
        Draw.end();
        // Swirl, rotated by `angle`.
        if (swirlOn && o.swirlA() > 0f) {
            Draw.billboard(Draw.glow(ORB_SWIRL, Draw.Blend.ADD, depth), matrices, cam,
                    rel, bd, bd, angle, 0, 0, 1, 1, Draw.argb(o.swirlA() * alpha, o.swirl()));
            Draw.end();
        }
        // Glow and core share one batch.
        class_287 lb = Draw.glow(Draw.BLOB, Draw.Blend.ADD, depth);
        Draw.billboard(lb, matrices, cam, rel, r * o.glowW(), r * o.glowW(),
                0, 0, 0, 1, 1, Draw.argb(o.glowA() * alpha, o.glow()));
        if (o.coreW() > 0f) {
            Draw.billboard(lb, matrices, cam, rel, r * o.coreW(), r * o.coreW(),
                    0, 0, 0, 1, 1, Draw.argb(o.coreA() * alpha, o.core()));
        }
        Draw.end();
        // Rim drawn last, above the glow.
        Draw.billboard(Draw.glow(ORB_RIM, Draw.Blend.ADD, depth), matrices, cam,
                rel, bd, bd, 0, 0, 0, 1, 1, Draw.argb(o.rimA() * alpha, o.rim()));
        Draw.end();
    }

    /** A trail path behind `origin`: the head point, the point at `rim`, then the points of `hist` that lie
     * progressively farther back along the trail direction, cut off at `maxLen`. `dir` may be null, in which
     * case it is taken from the first and last points of `hist`. Returns an empty list when fewer than
     * three points result or no direction is known. */
    static List<class_243> trailPath(class_243 origin, Collection<class_243> hist, class_243 dir, double head,
            double rim, double maxLen) {
        if (dir == null) {
            class_243 first = null;
            class_243 last = null;
            for (class_243 p : hist) {
                if (first == null) first = p;
                last = p;
            }
            if (first == null) return List.of();
            // First minus last is the direction from the last history point toward the first.
            dir = first.method_1020(last);
        }
        if (dir.method_1027() < 1.0e-6) return List.of();
        class_243 fwd = dir.method_1029();
        List<class_243> out = new ArrayList<>();
        out.add(origin.method_1020(fwd.method_1021(head)));
        class_243 prev = origin.method_1020(fwd.method_1021(rim));
        double prevD = rim;
        out.add(prev);
        for (class_243 p : hist) {
            double d = origin.method_1020(p).method_1026(fwd);
            // A point must lie at least 0.05 farther back than the last kept one, so the path only
            // moves away from origin along fwd. Points level with or ahead of it are dropped.
            if (d <= prevD + 0.05) continue;
            if (d >= maxLen) {
                // Interpolates to the exact maxLen depth. With prevD 2, d 5 and maxLen 3, the cut
                // lies a third of the way from prev to p.
                out.add(prev.method_35590(p, (maxLen - prevD) / (d - prevD)));  // cut at maxLen
                break;
            }
            out.add(p);
            prev = p;
            prevD = d;
        }
        // The head and rim points are always present, so at least one history point must be kept
        // for a path to result.
        return out.size() >= 3 ? out : List.of();
    }

    /** Head depth for a trail of width `w` on a body of radius `r`. */
    static double trailHead(double r, double w) {
        // This is the distance from the centre at which a chord of width w meets the sphere,
        // capped at 0.9·r, and 0 when w ≥ 2r. With r=1 and w=1 it is √0.75 ≈ 0.866. With w=0.4 it
        // is √0.96 ≈ 0.98, capped to 0.9.
        return Math.min(r * 0.9, Math.sqrt(Math.max(0, r * r - w * w / 4)));
    }

    /** Draws `pts` (world space) as an additive band that narrows and fades out along its length; the first
     * point is fully transparent. */
    static void trailFade(class_4587 matrices, class_243 cp, List<class_243> pts, float w, int rgb, double a,
            boolean depth) {
        int n = pts.size();
        if (n < 3 || a <= 0.004) return;
        double[] d = new double[n];  // cumulative distance along the path
        for (int i = 1; i < n; i++) d[i] = d[i - 1] + pts.get(i).method_1022(pts.get(i - 1));
        // The fade runs over the body from point 1. The head segment is excluded, so point 1 has
        // the full width and alpha a. The last point has a half-width of 0.05·w and alpha 0.
        double body = d[n - 1] - d[1];
        if (body <= 1.0e-4) return;
        float[] hw = new float[n];  // half-width per point
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            double k = i == 0 ? 0 : (d[i] - d[1]) / body;
            hw[i] = (float) (w * 0.5 * (1 - 0.9 * k));
            col[i] = Draw.argb(i == 0 ? 0 : a * Math.pow(1 - k, 1.2), rgb);
        }
        Matrix4f m = matrices.method_23760().method_23761();
        class_287 buf = Draw.glow(Draw.LINE, Draw.Blend.ADD, depth);
        for (int i = 0; i < n - 1; i++) {
            // Points are made camera-relative before the cross product, which the sideways
            // direction relies on, as in ribbon.
            class_243 p0 = pts.get(i).method_1020(cp);
            class_243 p1 = pts.get(i + 1).method_1020(cp);
            class_243 seg = p1.method_1020(p0);
            class_243 mi = p0.method_1019(p1).method_1021(0.5);
            class_243 t = seg.method_1036(mi);
            if (t.method_1027() < 1.0e-12) continue;
            t = t.method_1029();
            class_243 a0 = p0.method_1019(t.method_1021(hw[i]));
            class_243 b0 = p0.method_1020(t.method_1021(hw[i]));
            class_243 a1 = p1.method_1019(t.method_1021(hw[i + 1]));
            class_243 b1 = p1.method_1020(t.method_1021(hw[i + 1]));
            // Unlike the fade, v spans the whole path including the head segment.
            float v0 = (float) (d[i] / d[n - 1]);  // progress along the whole path
            float v1 = (float) (d[i + 1] / d[n - 1]);
            Draw.vtx(buf, m, (float) a0.field_1352, (float) a0.field_1351, (float) a0.field_1350, v0, 0, col[i]);
            Draw.vtx(buf, m, (float) a1.field_1352, (float) a1.field_1351, (float) a1.field_1350, v1, 0, col[i + 1]);
            Draw.vtx(buf, m, (float) b1.field_1352, (float) b1.field_1351, (float) b1.field_1350, v1, 1, col[i + 1]);
            Draw.vtx(buf, m, (float) b0.field_1352, (float) b0.field_1351, (float) b0.field_1350, v0, 1, col[i]);
        }
        Draw.end();
    }

    /** `a` then `b`, as a new list. */
    static List<class_243> concat(List<class_243> a, List<class_243> b) {
        List<class_243> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    /** Records in GojoClientState how far `pts` reaches ahead of `c` along `d`, in units of `L`, for the
     * trail kind `hand`: the maximum reach, the frame count and the count of frames reaching past `c`. */
    static void noteTrail(int hand, class_243 c, class_243 d, double L, List<class_243> pts) {
        if (d == null || d.method_1027() < 1.0e-9 || pts.isEmpty() || L <= 0) return;
        class_243 dir = d.method_1029();
        // Starts far below any real value so the first point always sets front. pts is non-empty
        // here.
        double front = -1.0e9;
        for (class_243 p : pts) front = Math.max(front, p.method_1020(c).method_1026(dir) / L);
        // trailFront keeps the maximum over all frames. `hand` must index GojoClientState's
        // arrays.
        GojoClientState.trailFront[hand] = Math.max(GojoClientState.trailFront[hand], front);
        GojoClientState.trailFrames[hand]++;
        if (front > 0.01) GojoClientState.trailAheadFrames[hand]++;
    }

    /** Fade factor by distance: 0 at 0.9·`r`, 1 at 1.6·`r`. */
    static float nearFade(double dist, double r) {
        // With r=10 the fade is 0 at distance 9 and 1 at distance 16.
        return (float) Easing.prog(dist, r * 0.9, r * 1.6);
    }

    /** One additive line from `a` to `b` (world space). */
    static void line(class_4587 matrices, class_243 cam, class_243 a, class_243 b, float width, int argb,
            boolean layer) {
        // Taper 0 keeps the width constant.
        Draw.ribbon(Draw.glow(Draw.LINE, Draw.Blend.ADD, layer), matrices.method_23760().method_23761(),
                List.of(a.method_1020(cam), b.method_1020(cam)), width, 0, false, argb);
        Draw.end();
    }

    /** Runs `action` once `ticks` calls of [#tickLater] have passed. */
    @Environment(EnvType.CLIENT)
    private record Later(int[] left, Runnable action) {}

    private static final List<Later> LATER = new ArrayList<>();

    static void later(int ticks, Runnable action) {
        // The count sits in a one-element array because record components are final. tickLater
        // decrements it in place.
        LATER.add(new Later(new int[]{ticks}, action));
    }

    static void tickLater() {
        if (LATER.isEmpty()) return;
        // Iterates a copy so an action may call later or clearLater while the loop runs. Each
        // entry is removed before its action runs, so an action that reschedules itself keeps its
        // new entry. A count of 1, 0 or less fires on the next call.
        for (Later s : new ArrayList<>(LATER)) {
            if (--s.left()[0] <= 0) {
                LATER.remove(s);
                s.action().run();
            }
        }
    }

    static void clearLater() {
        LATER.clear();
    }

    /** Generation counter; ground decals made under an older value expire on their next tick. */
    static int gen;

    /** A fading, tinted copy of an entity frozen at the spot and yaw it had when created. */
    @Environment(EnvType.CLIENT)
    static final class Ghost implements Fx.Effect {
        final class_1309 entity;
        final class_243 at;
        final float yaw;
        final float alpha;
        final int rgb;
        final int life;
        int age;

        Ghost(class_1309 entity, int rgb, float alpha, int life) {
            this.entity = entity;
            this.rgb = rgb;
            this.alpha = alpha;
            this.life = life;
            // Position is sampled at partial tick 0 and kept for the ghost's life. The ghost does
            // not follow the entity.
            this.at = entity.method_30950(0f);
            this.yaw = entity.method_36454();
        }

        @Override
        public boolean tick() {
            // Ends once life is reached or the entity is removed.
            return ++age < life && !entity.method_31481();
        }

        @Override
        public void render(class_4587 matrices, class_4184 cam, class_243 cp, float tickDelta) {
            class_310 client = mc();
            if (entity == client.method_1560() && client.field_1690.method_31044().method_31034()) return;
            double prog = (age + tickDelta) / life;
            class_898 dispatcher = client.method_1561();
            class_4597.class_4598 consumers = client.method_22940().method_23000();
            // ghostAlpha is set only around this render and reset in finally, so entities drawn
            // afterward are not tinted even if rendering throws. ghostRgb is left as set.
            CombatFx.ghostAlpha = (float) (alpha * (1 - Easing.inCubic(prog)));
            CombatFx.ghostRgb = rgb;
            try {
                dispatcher.method_3954(entity, at.field_1352 - cp.field_1352, at.field_1351 - cp.field_1351,
                        at.field_1350 - cp.field_1350, yaw, tickDelta, matrices, consumers,
                        dispatcher.method_23839(entity, tickDelta));
                // The batched consumers are flushed inside the try, while ghostAlpha still
                // applies.
                consumers.method_22993();
            } finally {
                CombatFx.ghostAlpha = 0f;
            }
        }
    }

    /**
     * A textured patch laid on the floor at a measured anchor, fading over its life and dropped when the
     * floor beneath it goes. `size` is the patch's full width.
     */
    @Environment(EnvType.CLIENT)
    static final class GroundDecal implements Fx.Effect {
        final GroundSnap.Anchor anchor;
        final class_2960 tex;
        final float size, alpha, rot;
        /**
         * born captures gen at construction. Changing gen ends every existing decal on its next
         * tick.
         */
        final int rgb, life, born = gen;
        final String kind;
        int age;

        private GroundDecal(GroundSnap.Anchor anchor, class_2960 tex,
                            float size, int rgb, float alpha, int life, String kind) {
            this.anchor = anchor;
            this.tex = tex;
            this.size = size;
            this.rgb = rgb;
            this.alpha = alpha;
            this.life = life;
            this.kind = kind;
            this.rot = (float) (Math.random() * Math.PI * 2);
        }

        /** Lays a decal `size` across at `hit`, measured downward within `gap`. Null when there's no floor. */
        static GroundDecal place(class_243 hit, double gap, class_2960 tex, float size,
                                 int rgb, float alpha, int life, String kind) {
            class_243 ground = GojoDraw.groundBelow(hit, gap, GroundSnap.Fluid.REJECT, true);
            if (ground == null) return null;
            GroundSnap.Anchor anchor = new GroundSnap.Anchor(6.0, GroundSnap.Fluid.REJECT)
                    .at(ground.field_1352, ground.field_1351 - 0.015, ground.field_1350);
            GroundDecal d = new GroundDecal(anchor, tex, size, rgb, alpha, life, kind);
            Fx.add(d, false);
            return d;
        }

        @Override
        public boolean tick() {
            if (born != gen) return false;  // made under an older generation
            GroundFx.tick(anchor);
            // Dropped only when the anchor is both ungrounded and without support.
            if (!anchor.grounded && anchor.support <= 0f) return false;  // floor gone
            return ++age < life;
        }

        @Override
        public void render(class_4587 matrices, class_4184 cam, class_243 cp, float tickDelta) {
            double prog = (age + tickDelta) / life;
            // Fades with age and with the support of the floor beneath it.
            float a = (float) (alpha * Easing.life(prog, 0.04, 0.5)) * anchor.support;
            if (a <= 0.005f) return;
            groundFlat(Draw.glow(tex, Draw.Blend.ALPHA, true), matrices,
                    new class_243(anchor.x, anchor.yRef, anchor.z), cp, size, rot, Draw.argb(a, rgb),
                    size > 12f ? DECAL_WIDE : DECAL, 0.6, kind);
            Draw.end();
        }
    }

    /** `segs + 1` jagged bolt points from `from` to `to`, jittered randomly, world space. */
    static List<class_243> bolt(class_243 from, class_243 to, int segs, double jitter, long seed) {
        // The same seed gives the same bolt, so a bolt can be redrawn every frame without changing
        // shape.
        class_5819 rnd = class_5819.method_43049(seed);
        class_243 span = to.method_1020(from);
        List<class_243> pts = new ArrayList<>();
        pts.add(from);
        for (int i = 1; i < segs; i++) {
            double t = (double) i / segs;
            // With segs 4, t is 0.25, 0.5 and 0.75 and taper is about 0.71, 1 and 0.71. The
            // endpoints are exactly `from` and `to`, and segs ≤ 1 yields just those two.
            double taper = Math.sin(Math.PI * t);  // pinned at both ends
            pts.add(from.method_1019(span.method_1021(t)).method_1019(
                    new class_243(rnd.method_43059(), rnd.method_43059(), rnd.method_43059())
                    .method_1021(jitter * taper)));
        }
        pts.add(to);
        return pts;
    }

    /** Draws a bolt as a tinted ribbon with a thinner white core. */
    static void boltDraw(class_4587 matrices, class_243 cp, List<class_243> pts, float w, int rgb, double a,
            boolean depth) {
        List<class_243> rel = new ArrayList<>();
        for (class_243 p : pts) rel.add(p.method_1020(cp));
        Matrix4f m = matrices.method_23760().method_23761();
        ribbon(Draw.glow(Draw.LINE, Draw.Blend.ADD, depth), m, rel, w, 0.3f, 0, 1,
                Draw.argb(a * 0.8, rgb));
        Draw.end();
        // The core is 35% as wide at full alpha a, drawn over the outer band at 0.8·a.
        ribbon(Draw.glow(Draw.LINE, Draw.Blend.ADD, depth), m, rel, w * 0.35f, 0.3f, 0, 1,
                Draw.argb(a, GojoDraw.WHITE));
        Draw.end();
    }
}
