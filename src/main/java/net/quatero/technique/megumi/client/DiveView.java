package net.quatero.technique.megumi.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Muffle;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.LayerTex;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.megumi.DiveLook;
import net.quatero.technique.megumi.ShikigamiEntity;
import net.quatero.technique.megumi.SummonLook;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4720;
import net.minecraft.class_5819;
import net.minecraft.class_757;
import net.minecraft.class_922;

/**
 * Client visuals of the shadow dive: the body sinking and emerging, the coat pass
 * over the model and its feature layers, the ink pools, rings, tendrils, eyes and
 * drops, and the first-person ink grade.
 */
@Environment(EnvType.CLIENT)
public final class DiveView {

    private DiveView() {}

    /** One diver's dive timeline. */
    @Environment(EnvType.CLIENT)
    static final class Dive {
        /** When the sink / the emerge started (NaN = not yet). */
        double sinkAt = Double.NaN;
        double outAt = Double.NaN;
        /** Ground positions of the sink and the emerge pools. */
        class_243 sinkPos;
        class_243 outPos;
        /** Last seen animation time (cadence gates). */
        double lastT = -1.0;
        /** How close to the ground the emerge happened (pool fade). */
        float outNear = 1.0F;
        /** Holds the emerged diver at the emerge position until they move close to it or 12 ticks pass. */
        boolean pin;
        /** Last world position a trail ripple was dropped at. */
        class_243 trail;
        /** Entity height the sink depth and coat are scaled by. */
        double h = 1.8;
        /** Per-entity phase offset for the pool pattern and the eye blink. */
        float seed;
        int pinTicks;
    }

    /**
     * Keyed by entity id; entries outlive their entity until tick removes them.
     */
    private static final Map<Integer, Dive> BY_ID = new HashMap<>();
    private static final class_5819 R = class_5819.method_43047();
    /** The self-view ink value at the moment of emerging; the emerge fade starts from it. */
    private static float selfInkAtOut;

    // Counters of what actually rendered.
    public static int diveFrames, inkFrames;
    /**
     * Starts at 9, above any recorded value, so the first frame sets the minimum.
     */
    public static float inkMin = 9, inkMax;
    public static int coatDraws, eyeFrames, trailRipples, collarFrames, glowFrames;
    /** Feature quads routed through the coat pass, and the textures they came from. */
    public static int featCoatVerts, featCoatDraws;
    public static final Set<String> FEAT_TEX =
            new TreeSet<>();

    public static void resetStats() {
        diveFrames = inkFrames = coatDraws = eyeFrames = trailRipples = 0;
        collarFrames = glowFrames = 0;
        featCoatVerts = featCoatDraws = 0;
        FEAT_TEX.clear();
        inkMin = 9; inkMax = 0;
    }

    static double now() { return ClientState.now(); }

    static int q() { return PostFx.quality(); }

    static void clear() {
        BY_ID.clear();
    }

    /** Dive packet: stage 0 = sinking, 2 = emerging; other stages only refresh the entry. */
    static void onDive(int id, int stage, class_243 p) {
        var mc = class_310.method_1551();
        // The entity can be unloaded; the height then keeps its previous value.
        var self = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
        var d = BY_ID.computeIfAbsent(id, i -> new Dive());
        // Multiplying by 0.618 spreads consecutive ids over the phase range, e.g. id 1 gives 0.618
        // and id 2 gives 0.236; a negative id gives a negative seed because % keeps the sign.
        d.seed = (id * 0.6180339F) % 1f;
        if (self != null) d.h = self.method_17682();
        // The pool sits on the ground under the diver; poolNear fades it with the height above it.
        class_243 floor = ShadowFx.groundBelow(p.method_1031(0, 0.3, 0), 4.0);
        // With no ground within reach the emerge pool strength is 0, and render then skips that
        // pool.
        float dr = floor == null ? 0f : ShadowFx.poolNear(p.field_1351 - floor.field_1351);
        if (floor == null) floor = p;
        if (stage == 0) {
            TenShadowsClientState.DIVING.add(id);
            d.sinkAt = now();
            // A new sink drops any pending emerge.
            d.outAt = Double.NaN;
            d.sinkPos = floor;
            d.trail = floor;
            d.lastT = -1;
            d.pin = false;
        } else if (stage == 2) {
            TenShadowsClientState.DIVING.remove(id);
            d.outAt = now();
            d.outPos = floor;
            d.outNear = dr;
            d.lastT = -1;
            // Only other entities are pinned, and only when their current position is more than
            // 1.5 blocks from the packet position (compared squared).
            d.pin = self != null && self != mc.field_1724
                    && self.method_19538().method_1025(p) > 1.5 * 1.5;
            d.pinTicks = 0;
            // The self's emerge fade starts from the ink value it had when leaving.
            if (self == mc.field_1724) {
                // outAt is already set, but the sinking branch reads only sinkAt, so this is the
                // ink value the dive had right before leaving.
                selfInkAtOut = selfInk(d, now(), true);
            }
        }
    }

    /** 99 when the phase has not started. */
    static double sinkT(Dive d) {
        // 99 lies past every threshold used here (6, 14, 18, 20), so a phase that has not started
        // reads as long finished.
        return Double.isNaN(d.sinkAt) ? 99 : now() - d.sinkAt;
    }
    static double outT(Dive d) {
        return Double.isNaN(d.outAt) ? 99 : now() - d.outAt;
    }

    // === Body / armour ===

    /** Fully sunk: the body is not rendered at all. */
    static boolean hidden(class_1297 e) {
        if (!TenShadowsClientState.DIVING.contains(e.method_5628())) return false;
        var d = BY_ID.get(e.method_5628());
        // A diving entity without a timeline counts as fully sunk and is hidden.
        return d == null || sinkT(d) >= 6.0;
    }

    /** Whether the dive currently changes how this living entity is rendered. */
    static boolean looks(class_1297 e) {
        var d = BY_ID.get(e.method_5628());
        if (d == null || !(e instanceof class_1309)) return false;
        return TenShadowsClientState.DIVING.contains(e.method_5628())
                ? sinkT(d) < 6.0
                : outT(d) < 14.0 || d.pin;
    }

    /** How far the body is pushed below its position. */
    static double depth(Dive d, boolean sinking) {
        return sinking ? DiveLook.sinkDepth(sinkT(d), d.h) : DiveLook.outDepth(outT(d), d.h);
    }

    /** Moves the body into the ground before it is rendered. */
    static void beforeEntity(class_1297 e, float td, class_4587 ps) {
        var d = BY_ID.get(e.method_5628());
        if (d == null || !looks(e)) return;
        boolean sink = TenShadowsClientState.DIVING.contains(e.method_5628());
        // A pinned emerger is drawn at the emerge position.
        if (!sink && d.pin && d.outPos != null) {
            class_243 p = e.method_30950(td);
            // Shifts the model by the gap between the emerge position and its interpolated
            // position.
            ps.method_22904(d.outPos.field_1352 - p.field_1352, d.outPos.field_1351 - p.field_1351,
                    d.outPos.field_1350 - p.field_1350);
        }
        double dep = depth(d, sink);
        // The body is only ever pushed down.
        if (dep > 0) ps.method_22904(0, -dep, 0);
    }

    /** Coat pass parameters for one living entity now, or null when there is nothing to coat.
     * ``[coat height, sink depth, pool Y]``. */
    static double[] coatNow(class_1309 e, float td) {
        if (ShadowRise.COAT == null
                || PostFx.shaderPack() || !looks(e)) return null;
        var d = BY_ID.get(e.method_5628());
        boolean sink = TenShadowsClientState.DIVING.contains(e.method_5628());
        double cy = sink ? DiveLook.sinkCoat(sinkT(d), d.h) : DiveLook.outCoat(outT(d), d.h);
        // Nothing to coat once the coat height reaches 0.
        if (cy <= 0) return null;
        double dep = depth(d, sink);
        // A pinned emerger keeps the pool at the emerge position; otherwise it follows the
        // entity's Y interpolated by td.
        double poolY = d.pin && !sink && d.outPos != null
                ? d.outPos.field_1351 : class_3532.method_16436(td, e.field_5971, e.method_23318());
        return new double[]{cy, dep, poolY};
    }

    /** Coat buffer for one draw: the coat (or feature coat) layer for ``tex``, with the
     * cut height relative to the camera and the quality flags. */
    static class_4588 coatOut(class_4597 buffers,
                              class_2960 tex,
                              double[] k,
                              boolean feature) {
        int qq = q();
        var cp = class_310.method_1551().field_1773.method_19418().method_19326();
        class_1921 layer = feature ? ShikigamiRenderers.CoatLayers.feature(tex)
                : ShikigamiRenderers.CoatLayers.coat(tex);
        // The cut height is camera Y minus pool Y plus depth. The depth factor is clamped (depth +
        // 4) / 16, e.g. depth 0 gives 0.25 and depth 12 or more gives 1.
        return new ShikigamiRenderers.CoatBuffer(buffers.getBuffer(layer),
                (float) (cp.field_1351 - k[2] + k[1]), (float) k[0],
                qq == 2 ? 1f : 0f,
                (float) class_3532.method_15350((k[1] + 4) / 16.0, 0.0, 1.0),
                qq > 0 ? 1f : 0f);
    }

    /** Draws the living model once more through the coat layer. */
    static void afterLivingModel(class_1309 e, class_922<?, ?> r,
                                 class_4587 ps, class_4597 buffers, int light, float td) {
        double[] k = coatNow(e, td);
        if (k == null) return;
        var tex = ((class_922) r).method_3931(e);
        if (tex == null) return;
        Shaders.set(ShadowRise.COAT, "Time", (float) (now() / 20.0));
        r.method_4038().method_2828(ps,
                coatOut(buffers, tex, k, false),
                light, class_4608.field_21444, 1f, 1f, 1f, 1f);
        coatDraws++;
    }

    /** One captured feature layer: its texture + the flattened (pos,u,v,light,n)
     * verts (9 floats each) the coat pass re-draws with its own setup. */
    @Environment(EnvType.CLIENT)
    static final class Rec implements class_4588 {
        final class_2960 tex;
        float[] v = new float[9 * 16];
        int n;
        Rec(class_2960 tex) { this.tex = tex; }
        @Override public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha,
                                           float u, float vv, int overlay, int light, float nx, float ny, float nz) {
            if ((n + 1) * 9 > v.length) v = Arrays.copyOf(v, v.length * 2);
            int i = n * 9;
            v[i] = x; v[i + 1] = y; v[i + 2] = z;
            v[i + 3] = u; v[i + 4] = vv;
            // The packed light int is stored bit for bit in a float slot; it is read back with
            // floatToRawIntBits, which returns the same bits, where floatToIntBits would collapse
            // NaN patterns.
            v[i + 5] = Float.intBitsToFloat(light);
            v[i + 6] = nx; v[i + 7] = ny; v[i + 8] = nz;
            n++;
        }
        /**
         * Only the all-in-one vertex call above is recorded; the chained per-attribute calls below
         * are accepted and dropped.
         */
        @Override public class_4588 method_22912(double x, double y, double z) { return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public class_4588 method_22913(float u, float w) { return this; }
        @Override public class_4588 method_22917(int u, int w) { return this; }
        @Override public class_4588 method_22921(int u, int w) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
        @Override public void method_1344() {}
        @Override public void method_22901(int r, int g, int b, int a) {}
        @Override public void method_35666() {}
    }

    /** Buffer source that also records every entity-format textured layer for the coat pass. */
    @Environment(EnvType.CLIENT)
    static final class FeatureRec implements class_4597 {
        final class_4597 base;
        final double[] k;
        final List<Rec> recs = new ArrayList<>();
        FeatureRec(class_4597 b, double[] k) { base = b; this.k = k; }
        @Override public class_4588 getBuffer(class_1921 t) {
            var inner = base.getBuffer(t);
            if (t.method_23031() != class_290.field_1580) return inner;
            var tex = LayerTex.of(t);
            if (tex == null) return inner;
            // Each getBuffer call gets its own record, even for a layer already seen this frame.
            Rec rec = new Rec(tex); recs.add(rec);
            // Every vertex written to this buffer goes both to the real layer and to the recorder,
            // so the normal draw is unchanged.
            return class_4720.method_24037(inner, rec);
        }
    }

    static class_4597 featureSink(class_1309 e, class_4597 buffers, float td) {
        // Quick exit before any lookups when no dive is tracked.
        if (BY_ID.isEmpty()) return null;
        double[] k = coatNow(e, td);
        return k == null ? null : new FeatureRec(buffers, k);
    }

    /** Draws the recorded feature layers (whole quads only) through the coat layer. */
    static void afterFeature(class_1309 e, class_4597 buffers, class_4597 sink) {
        if (!(sink instanceof FeatureRec fr) || fr.recs.isEmpty()) return;
        Shaders.set(ShadowRise.COAT, "Time", (float) (now() / 20.0));
        for (Rec rec : fr.recs) {
            // Only whole quads are replayed: a record with 0 or, say, 6 vertices is skipped so the
            // coat layer never gets a partial quad.
            if (rec.n == 0 || rec.n % 4 != 0) continue;
            class_4588 buf = coatOut(buffers, rec.tex, fr.k, true);
            for (int i = 0; i < rec.n; i++) {
                int o = i * 9;
                // Colour is forced to white and overlay to none; position, UV, light and normal
                // come from the recording.
                buf.method_23919(rec.v[o], rec.v[o + 1], rec.v[o + 2], 1f, 1f, 1f, 1f,
                        rec.v[o + 3], rec.v[o + 4], class_4608.field_21444,
                        Float.floatToRawIntBits(rec.v[o + 5]),
                        rec.v[o + 6], rec.v[o + 7], rec.v[o + 8]);
            }
            featCoatDraws++;
            featCoatVerts += rec.n;
            FEAT_TEX.add(rec.tex.toString());
        }
    }

    // === Particles ===

    static void tick() {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        int qq = q();
        for (var it = BY_ID.entrySet().iterator(); it.hasNext(); ) {
            var pair = it.next();
            var d = pair.getValue();
            var ent = mc.field_1687.method_8469(pair.getKey());
            boolean sinking = TenShadowsClientState.DIVING.contains(pair.getKey());

            // Both timers read 99 when unset, so an entry whose phases never started, such as one
            // made by a refresh-only packet, is removed on the next tick.
            if (!sinking && outT(d) > 20.0
                    && sinkT(d) > 10.0) {
                it.remove();
                continue;
            }

            // Pin release: entity gone, no emerge position, 12 ticks up, or back near the emerge position.
            if (d.pin && (ent == null || d.outPos == null
                    || ++d.pinTicks > 12
                    || ent.method_19538().method_1025(d.outPos) < 0.6 * 0.6)) {
                d.pin = false;
            }

            if (sinking) {
                double s = sinkT(d);
                // A cue fires once, on the tick the timer first reaches the mark, even if a tick
                // jumps past it; resetting lastT to -1 on each packet re-arms the cues.
                if (cross(d.lastT, s, 1.5) && d.sinkPos != null) {
                    ring(d.sinkPos, DiveLook.sinkDrops(qq), 0.55, 0.12, 0.10);
                }
                // Fully under: leave ripples on the ground the diver moves along.
                class_243 gp = s >= 6.0 && ent != null ? ground(ent.method_19538()) : null;
                if (gp != null) {
                    if (d.trail == null) d.trail = gp;
                    // A ripple is left at the previous trail point each time the diver has moved
                    // 0.85 blocks from it.
                    if (gp.method_1025(d.trail) >= 0.85 * 0.85) {
                        Fx.add(new ShadowFx.Ground(d.trail, ShadowFx.RIPPLE,
                                1.25f, 0f, 0x6F7BFF, 20, true, true, false, -1)
                                .gap(2.5, "megumi.dive"));
                        trailRipples++;
                        d.trail = gp;
                    }
                }
                d.lastT = s;
                continue;
            }
            if (Double.isNaN(d.outAt)) continue;
            double o = outT(d);
            class_243 op = d.outPos;
            if (cross(d.lastT, o, 0.5) && op != null) {
                burst(op, DiveLook.outDrops(qq));
                // The splash in front of the view is only for the self in first person.
                if (ent == mc.field_1724 && mc.field_1690.method_31044().method_31034())
                    selfSplash(mc, qq);
            }
            if (cross(d.lastT, o, 5.0) && op != null) {
                ring(op, DiveLook.sinkDrops(qq), 0.7, 0.08, 0.14); // the expanding out ring
            }
            d.lastT = o;
        }
        // Muffle the sound while the self is under, deeper the longer it sinks.
        if (mc.field_1724 != null) {
            var sd = BY_ID.get(mc.field_1724.method_5628());
            if (sd != null && TenShadowsClientState.DIVING.contains(mc.field_1724.method_5628())) {
                // Clamped to 0.3..1: 0.3 at the start of the sink, 0.5 after 3, 1 from 6 on.
                Muffle.want((float) class_3532.method_15350(sinkT(sd) / 6.0, 0.3, 1.0));
            }
        }
    }

    static boolean cross(double lastT, double t, double at) {
        return lastT < at && t >= at;
    }

    /** Ground surface under a position, searched from 0.3 above it up to 4 blocks down. */
    static class_243 ground(class_243 feet) {
        return ShadowFx.groundBelow(feet.method_1031(0, 0.3, 0), 4.0);
    }

    static void ring(class_243 c, int n, double rad, double up, double out) {
        for (int i = 0; i < n; i++) {
            // When the particle budget runs out the rest of the drops are not emitted.
            if (!Fx.Budget.take(1)) return;
            // Evenly spaced around the circle, each jittered by up to 0.4 radians.
            double a = i * Math.PI * 2 / n + R.method_43058() * 0.4;
            var dir = new class_243(Math.cos(a), 0, Math.sin(a));
            QuateroParticle.create("ts_drop_ink", c.method_1019(dir.method_1021(rad)).method_1031(0, 0.05, 0),
                            dir.method_1021(out * (0.5 + R.method_43058() * 0.5))
                                    .method_1031(0, up * (0.6 + R.method_43058() * 0.8), 0),
                            12 + R.method_43048(6))
                    .size(0.05f + R.method_43057() * 0.04f, 0.03f).gravity(0.045f).drag(0.97f)
                    .fade(0.05f, 0.3f).collide(t -> {}).emit();
        }
    }

    static void burst(class_243 c, int n) {
        for (int i = 0; i < n; i++) {
            if (!Fx.Budget.take(1)) return;
            double a = R.method_43058() * Math.PI * 2;
            double sp = 0.15 + R.method_43058() * 0.45;
            var dir = new class_243(Math.cos(a), 0, Math.sin(a));
            QuateroParticle.create("ts_drop_ink", c.method_1019(dir.method_1021(sp)).method_1031(0, 0.1, 0),
                            dir.method_1021(0.04 + R.method_43058() * 0.06)
                                    .method_1031(0, 0.22 + R.method_43058() * 0.2, 0),
                            14 + R.method_43048(8))
                    .size(0.06f + R.method_43057() * 0.05f, 0.04f).gravity(0.045f).drag(0.98f)
                    .fade(0.05f, 0.3f).collide(t -> {}).emit();
        }
        // motes drifting up from the pool
        int m = SummonLook.motes(q());
        for (int i = 0; i < m; i++) {
            if (!Fx.Budget.take(1)) return;
            double a = R.method_43058() * Math.PI * 2;
            double r = 0.2 + R.method_43058() * 0.7;
            QuateroParticle.create("ts_mote", c.method_1031(Math.cos(a) * r, 0.1, Math.sin(a) * r),
                            new class_243(0, 0.03 + R.method_43058() * 0.03, 0), 20 + R.method_43048(10))
                    .size(0.05f + R.method_43057() * 0.04f, 0.02f)
                    .color(0x6F7BFF, 0x2A2F6B).alpha(0.85f).drag(0.98f).fade(0.2f, 0.5f).emit();
        }
    }

    /** First-person emerge: ink drops thrown up to both sides just in front of the viewer. */
    static void selfSplash(class_310 mc, int qq) {
        var eye = mc.field_1724.method_33571();
        var look = mc.field_1724.method_5828(1f);
        int n = DiveLook.selfDrops(qq);
        for (int i = 0; i < n; i++) {
            if (!Fx.Budget.take(1)) return;
            // Even drops go to one side, odd ones to the other, 0.35 to 0.7 out.
            double side = (i % 2 == 0 ? 1 : -1) * (0.35 + R.method_43058() * 0.35);
            // Horizontal right-angle to the look; looking straight up or down leaves no horizontal
            // part, so the drops get no side offset.
            var sdir = new class_243(-look.field_1350, 0, look.field_1352).method_1029();
            QuateroParticle.create("ts_drop_ink",
                            eye.method_1019(look.method_1021(0.55 + R.method_43058() * 0.3))
                                    .method_1019(sdir.method_1021(side))
                                    .method_1031(0, -0.45 - R.method_43058() * 0.2, 0),
                            sdir.method_1021(Math.signum(side) * (0.03 + R.method_43058() * 0.04))
                                    .method_1031(0, 0.12 + R.method_43058() * 0.1, 0), 12 + R.method_43048(6))
                    .size(0.035f + R.method_43057() * 0.025f, 0.02f).gravity(0.05f).drag(0.98f)
                    .fade(0.05f, 0.3f).emit();
        }
    }

    /** Pools, tendrils, eyes and collars of every tracked dive, plus the self-diver's
     * glow on nearby living entities in first person. */
    static void render(class_4587 ps, class_4184 cam, class_243 camPos, float td) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        int qq = q();
        boolean first = mc.field_1690.method_31044().method_31034();
        for (var pair : BY_ID.entrySet()) {
            var d = pair.getValue();
            var ent = mc.field_1687.method_8469(pair.getKey());
            boolean sinking = TenShadowsClientState.DIVING.contains(pair.getKey());
            boolean self = ent == mc.field_1724;

            if (sinking) {
                if (ent == null) continue;
                double s = sinkT(d);
                class_243 pos = ent.method_30950(td);
                class_243 surf = ground(pos);
                if (surf == null) continue;
                float near = ShadowFx.poolNear(pos.field_1351 - surf.field_1351);
                // Skipped when the diver is too high above the surface for a visible pool.
                if (near <= 0.02f) continue;
                // The pool grows while sinking, then eases down to a smaller size.
                double r = s < 6.0
                        ? 1.05F * DiveLook.sinkPoolScale(s)
                        : class_3532.method_16436(DiveLook.easeInOutSine((s - 6.0) / 4.0),
                        1.05F, 0.72F);
                // Fixed size for the self seen in first person once fully under.
                if (self && first && s >= 6.0) r = 0.576F;
                // A pool far above the ground is drawn half size: r 1.05 with near 0.5 gives 0.79.
                r *= 0.5 + 0.5 * near;
                float[] rr = new float[4];
                float[] kk = new float[4];
                rings(s, rr, kk, qq, true);
                ShadowRise.plainPool(ps, camPos, surf, (float) r, d.seed, 0f, rr, kk, 1f, near);
                // Tendrils are drawn only during the first 8 of the sink.
                if (s < 8.0) {
                    pullTendrils(ps, camPos, surf, (float) r, s, qq);
                }
                // Eyes only on a pool on the ground, and not for the self in first person.
                if (s >= 5.0
                        && (!self || !first) && near > 0.5f) {
                    eyes(ps, cam, camPos, surf, ent, s, td, d.seed);
                }
                continue;
            }

            if (Double.isNaN(d.outAt) || d.outPos == null) continue;
            double o = outT(d);
            // Nothing is drawn 18 after emerging.
            if (o > 18.0) continue;
            float[] rr = new float[4];
            float[] kk = new float[4];
            // Emerge ripples start 1.5 into their cycle.
            rings(o + 1.5, rr, kk, qq, false);
            // The emerge pool stays full until 15 and reaches zero at 18.
            float fade = (float) class_3532.method_15350((18.0 - o) / 3.0, 0, 1);
            // An emerge far above the ground leaves no pool.
            float op = d.outNear;
            if (op <= 0.02f) continue;
            ShadowRise.plainPool(ps, camPos, d.outPos,
                    (float) (1.15F * DiveLook.outPoolScale(o) * (0.5 + 0.5 * op)),
                    d.seed, 0f, rr, kk, fade, op);
            double cn = DiveLook.outCollar(o);
            int cn2 = SummonLook.collarSpikes(qq);
            // The collar is drawn only for an emerge near the ground.
            if (cn > 0.02 && cn2 > 0 && op > 0.5f) {
                var ad = Draw.begin(class_757.method_34543(),
                        ShadowRise.INKBOX, Draw.Blend.ALPHA, true, true);
                ShadowRise.collar(ad, ps.method_23760().method_23761(), d.outPos.method_1020(camPos),
                        cn, cn2, 1.15F);
                Draw.end();
                collarFrames++;
            }
        }

        // First person while under: a pulsing glow on every nearby living entity.
        if (mc.field_1724 != null && first
                && TenShadowsClientState.DIVING.contains(mc.field_1724.method_5628())) {
            var sd = BY_ID.get(mc.field_1724.method_5628());
            // The glow fades in from 6 to 12 into the sink; without a timeline the sink time reads
            // 99, so it is full.
            float a = (float) class_3532.method_15350(((sd == null ? 99 : sinkT(sd)) - 6.0)
                    / 6.0, 0, 1);
            if (a > 0) {
                var glow = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
                boolean any = false;
                for (class_1297 t : mc.field_1687.method_8333(mc.field_1724,
                        mc.field_1724.method_5829().method_1014(16.0),
                        x -> x instanceof class_1309 le && le.method_5805() && !(x instanceof ShikigamiEntity))) {
                    class_243 c = t.method_30950(td).method_1031(0, t.method_17682() * 0.55, 0)
                            .method_1020(camPos);
                    // Glow is at least 0.9 tall.
                    float sz = (float) Math.max(0.9, t.method_17682() * 1.1);
                    // Pulse between 0.11 and 0.21, phased by entity id so entities do not pulse
                    // together.
                    float b = 0.16F + 0.05F * (float) Math.sin(now() * 0.2 + t.method_5628());
                    Draw.billboard(glow, ps, cam, c, sz * 0.8f, sz,
                            0, 0, 0, 1, 1, Draw.argb(a * b, 0x6F7BFF));
                    any = true;
                }
                Draw.end();
                if (any) glowFrames++;
            }
        }
    }

    /** Ripple radii and strengths; ``loop`` repeats the ripple cycle while sinking. */
    static void rings(double s, float[] rr, float[] kk, int qq, boolean loop) {
        // While sinking, the ripple clock runs 2 ahead until 6, then restarts every 24 from 3: s =
        // 29 gives 26, s = 30 gives 3.
        double dt = !loop ? s
                : s < 6.0 ? s + 2.0
                : (s - 6.0) % 24.0 + 3.0;
        int rn = SummonLook.ripples(qq);
        for (int i = 0; i < 4; i++) {
            rr[i] = (float) (SummonLook.rippleR(i, dt) * 0.85);
            // Radii are filled for all four slots; slots past the quality's ripple count get
            // strength 0.
            kk[i] = i < rn ? (float) SummonLook.rippleK(i, dt) * 0.8f : 0f;
        }
    }

    /** Tendrils reaching out of the pool while the diver sinks; they grow, then pull back. */
    static void pullTendrils(class_4587 ps, class_243 camPos, class_243 surf, float pool,
                             double s, int qq) {
        int n = DiveLook.pullTendrils(qq);
        if (n <= 0) return;
        // The first factor grows the tendrils over the first 2.5; the second starts pulling them
        // back at 4 is reached... see below.
        double pull = SummonLook.easeOutCubic(s / 2.5)
                * (1 - SummonLook.easeOutCubic(
                (s - 6.0 + 1.0) / 3.0));
        if (pull <= 0.02) return;
        var ad = Draw.begin(class_757.method_34543(),
                ShadowRise.INKBOX, Draw.Blend.ALPHA, true, true);
        ShadowRise.tendrils(ad, ps.method_23760().method_23761(), camPos, surf, pool * 0.7f, pull, n,
                SummonLook.tendrilSegs(qq), 0.75F, true);
        Draw.end();
    }

    /** A pair of glowing eyes in the pool in front of the sunk body, fading in, with an
     * occasional blink. */
    static void eyes(class_4587 ps, class_4184 cam, class_243 camPos, class_243 surf,
                     class_1297 e, double s, float td, float seed) {
        // Eyes fade in from 5 to 8.
        float afa = (float) class_3532.method_15350((s - 6.0 + 1.0) / 3.0, 0, 1);
        // the blink: a short dim stretch near the end of every 64-unit cycle
        double t = (s + seed * 60.0F) % 64;
        if (t > 60 && t < 63) afa *= 0.1f;
        if (afa <= 0.02f) return;
        // Living entities use their interpolated body yaw, others their yaw.
        float yb = e instanceof class_1309 le
                ? class_3532.method_17821(td, le.field_6220, le.field_6283) : e.method_36454();
        // Placed along the body's facing.
        var look = class_243.method_1030(0, yb);
        // Eyes sit 0.11 to either side, 0.20 ahead of the pool centre and 0.06 above it.
        var side = new class_243(-look.field_1350, 0, look.field_1352);
        var headC = surf.method_1019(look.method_1021(0.20)).method_1031(0, 0.06, 0).method_1020(camPos);
        var glow = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        for (int s2 = -1; s2 <= 1; s2 += 2) {
            var p = headC.method_1019(side.method_1021(0.11 * s2));
            Draw.billboard(glow, ps, cam, p, 0.34f, 0.26f, 0, 0, 0, 1, 1,
                    Draw.argb(0.4 * afa, 0x6F7BFF)); // aura
            Draw.billboard(glow, ps, cam, p, 0.09f, 0.07f, 0, 0, 0, 1, 1,
                    Draw.argb(0.95 * afa, 0xE4E6FF)); // bright core
        }
        Draw.end();
        eyeFrames++;
    }

    // === First-person ink grade ===

    /** The self-view ink amount at ``now``; after emerging it decays from the value saved at the emerge. */
    static float selfInk(Dive d, double now, boolean sinking) {
        if (sinking) {
            // Uses the passed partial-tick time instead of now().
            double t = Double.isNaN(d.sinkAt) ? 99 : now - d.sinkAt;
            return t < 6.0 ? DiveLook.inkSink(t) : DiveLook.inkDive(t);
        }
        double t = Double.isNaN(d.outAt) ? 99 : now - d.outAt;
        // The emerge fade lasts 6; after it the self ink is 0.
        return t < 6.0 ? DiveLook.inkOut(t, selfInkAtOut) : 0f;
    }

    /** Feeds ``PostFx.ink`` and the colour grade with the self's dive ink in first person. */
    static void beforePost(float td) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        var d = BY_ID.get(mc.field_1724.method_5628());
        boolean sinking = TenShadowsClientState.DIVING.contains(mc.field_1724.method_5628());
        // A self that is diving before its packet arrived gets an entry with no sink time, so
        // selfInk uses the value at 99.
        if (d == null && sinking)
            d = BY_ID.computeIfAbsent(mc.field_1724.method_5628(), i -> new Dive());
        if (d == null) return;
        double now = ClientState.time(td);
        boolean first = mc.field_1690.method_31044().method_31034();
        float a = first ? selfInk(d, now, sinking) : 0f;
        // This is the time since the sink started, not an ink amount; 99 when it has not started.
        double ink = Double.isNaN(d.sinkAt) ? 99 : now - d.sinkAt;
        // Another effect with stronger ink keeps the slot; 2 in slot 1 marks the value as the
        // self's.
        if (a > 0.001f && a > PostFx.ink[0]) {
            PostFx.ink[0] = a;
            PostFx.ink[1] = 2f; // self
            PostFx.ink[2] = sinking ? DiveLook.inkBottom(ink) : 0.3f;
            PostFx.ink[3] = DiveLook.inkRim(q());
            // Grade weight is a / 0.42 capped at 1, times 0.22: a = 0.21 gives 0.11.
            float f = Math.min(1.0F, a / 0.42F);
            float gw = 0.22F * f;
            if (gw > PostFx.grade) {
                PostFx.grade = gw;
                PostFx.gradeRgb = 0x1B2050;
                PostFx.gradeOwnTone = true;
            }
        }
        // Stats only count first-person frames at least 1 into the sink.
        if (sinking && first && ink >= 1) {
            diveFrames++;
            // Counts ink as shown only while the slot carries the self mark.
            float shown = PostFx.ink[1] == 2f ? PostFx.ink[0] : 0f;
            if (shown > 0.001f) inkFrames++;
            inkMin = Math.min(inkMin, shown);
            inkMax = Math.max(inkMax, shown);
        }
    }
}
