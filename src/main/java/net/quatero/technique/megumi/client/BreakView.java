/*
 * Stages a summon's break on the client: hold, then burst into ink drops, then crumble. `onBreak`
 * records a `Brk` keyed by entity id, or plays only a splash when the entity or rendering setup
 * can't support the staged effect. Time since the break drives everything. Before 2.0s the model
 * is covered, at 2.0s `pop` sprays drops and a splash, until 4.5s `render` draws a fading ghost,
 * and `tick` drops the record after 5.5s. `tick` and `render` can both trigger the pop, and
 * `popped` makes it happen once. `cover`, `top0`, `hidden` and `frozen` let other render code
 * query the same map.
 */
package net.quatero.technique.megumi.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.megumi.Shikigami;
import net.quatero.technique.megumi.SummonLook;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_897;

import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.cache.texture.GeoAbstractTexture;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Break effect for summons: the model stays until 2.0s, then pops into ink drops and crumbles away. */
@Environment(EnvType.CLIENT)
public final class BreakView {

    private BreakView() {
    }

    /**
     * One break in progress; `start` is in `ClientState.now()` units and `at` is where the final
     * splash is placed.
     */
    @Environment(EnvType.CLIENT)
    static final class Brk {
        final class_1297 e;
        final int kind;
        final double start;
        final class_243 at;
        /** top value pinned once per break by top0() */
        double top0 = Double.NaN;
        /**
         * Set by `pop`, so whichever of `tick` or `render` reaches 2.0s first does the pop.
         */
        boolean popped;

        Brk(class_1297 e, int kind, double start, class_243 at) {
            this.e = e;
            this.kind = kind;
            this.start = start;
            this.at = at;
        }
    }

    /**
     * At most one break per entity id; a new break on the same id replaces the old record.
     */
    static final Map<Integer, Brk> BY_ID = new HashMap<>();
    private static final class_5819 R = class_5819.method_43047();
    /** own immediate buffer source, flushed at the end of render() */
    private static final class_4597.class_4598 IMM =
            class_4597.method_22991(new class_287(65536));
    /**
     * Accepts and discards every vertex; returned for layers the crumble must not draw.
     */
    private static final class_4588 NOOP = new NoopBuffer();

    /** diagnostic counters */
    public static int breaks, pops, coverFrames, ghostFrames, crumbleFrames, popDrops;
    /**
     * Sentinels chosen so the first real value wins: -1 below any delay or cover, and 9 above any
     * crumble residue, which stays ≤ 1.
     */
    public static double coverMax = -1, popLate = -1, crumbleMin = 9;

    public static void resetStats() {
        breaks = pops = coverFrames = ghostFrames = crumbleFrames = popDrops = 0;
        coverMax = popLate = -1;
        crumbleMin = 9;
    }

    static double now() {
        return ClientState.now();
    }

    static void clear() {
        BY_ID.clear();
    }

    /**
     * Only living GeckoLib entities get the staged effect, and only when the coat shader is loaded
     * and no shader pack is active. Anything else gets an immediate splash sized from half the
     * entity's height, or 1.0 when the id no longer resolves.
     */
    static void onBreak(int id, class_243 p, int kind) {
        class_310 mc = class_310.method_1551();
        class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
        if (e instanceof class_1309 && e instanceof GeoAnimatable
                && ShadowRise.COAT != null && !PostFx.shaderPack()) {
            BY_ID.put(id, new Brk(e, kind, now(), p));
            breaks++;
        } else
            ShadowFx.breakSplash(p, e != null ? e.method_17682() / 2 : 1.0); // burst-only fallback
    }

    /** active break for this entity, or null */
    private static Brk of(class_1297 e) {
        if (BY_ID.isEmpty()) return null;
        Brk b = BY_ID.get(e.method_5628());
        // Also matching the entity object keeps a reused id from inheriting a stale break.
        return b != null && b.e == e ? b : null;
    }

    /** break cover amount; -1 when the entity isn't breaking */
    static double cover(class_1297 e, float pt) {
        Brk b = of(e);
        return b == null ? -1 : SummonLook.breakCover(now() - b.start);
    }

    /** top value pinned once per break */
    static double top0(class_1297 e, double cur, double foot) {
        Brk b = of(e);
        if (b == null) return foot;
        // The first call pins the larger of `foot` and `cur`; later calls return that value
        // whatever they pass, so it stays fixed through the break.
        if (Double.isNaN(b.top0)) b.top0 = Math.max(foot, cur);
        return b.top0;
    }

    /** counts cover frames before the pop */
    static void noteCover(class_1297 e, double k) {
        Brk b = of(e);
        // Only frames before the pop count; later frames belong to the crumble.
        if (b == null || now() - b.start >= 2.0) return;
        coverFrames++;
        coverMax = Math.max(coverMax, k);
    }

    /** post-pop: the 3D model must not also draw */
    static boolean hidden(class_1297 e) {
        Brk b = of(e);
        // Same 2.0s threshold as the pop, so once the drops appear the model stops drawing.
        return b != null && now() - b.start >= 2.0;
    }

    /** freeze animation once the entity is removed or has popped */
    static boolean frozen(class_1297 e) {
        Brk b = of(e);
        // Before the pop, the animation freezes only if the entity has already been removed.
        return b != null && (e.method_31481() || now() - b.start >= 2.0);
    }

    /** pops due breaks and drops finished ones */
    static void tick() {
        if (BY_ID.isEmpty()) return;
        for (Iterator<Brk> it = BY_ID.values().iterator(); it.hasNext();) {
            Brk b = it.next();
            double t = now() - b.start;
            if (!b.popped && t >= 2.0) pop(b, t);
            // Removal at 5.5s comes a second after `render` stops drawing at 4.5s. Until then
            // `hidden` and `frozen` still answer true.
            if (t > 5.5) it.remove();
        }
    }

    /** the pop: ink drops burst outward from inside the body */
    private static void pop(Brk b, double t) {
        b.popped = true;
        pops++;
        // Records the worst lateness of a pop past the 2.0s mark.
        popLate = Math.max(popLate, t - 2.0);
        int q = PostFx.quality();
        boolean monster = b.kind == Shikigami.MAHORAGA.ordinal();
        class_1297 e = b.e;
        double w = e.method_17681(), h = e.method_17682();
        class_243 gut = e.method_19538().method_1031(0, h * 0.45, 0); // chest height
        // Drop count depends on render quality and on whether this is the large Mahoraga form.
        int n = SummonLook.breakDrops(q, monster);
        for (int i = 0; i < n; i++) {
            // Drops stop as soon as the shared particle budget runs out, so fewer than `n` can
            // spawn.
            if (!Fx.Budget.take(1)) break;
            // Spawn points fill a box 0.9 of the width across and 0.95 of the height tall, around
            // the feet.
            class_243 start = e.method_19538().method_1031((R.method_43058() - 0.5) * w * 0.9, R.method_43058() * h * 0.95,
                    (R.method_43058() - 0.5) * w * 0.9);
            class_243 outward = start.method_1020(gut);
            class_243 ro = new class_243(outward.field_1352, 0, outward.field_1350);
            // A point almost straight above or below the chest has no usable horizontal direction,
            // so a random Gaussian one is used.
            if (ro.method_1027() < 1.0E-4) ro = new class_243(R.method_43059(), 0, R.method_43059());
            // Horizontal speed is 0.12–0.28, times 1.4 for Mahoraga. Lift is 0.05–0.21 plus 0.05
            // per block the point sits above the chest. Lifetime is 16–25 ticks.
            QuateroParticle.create("ts_drop_ink", start,
                            ro.method_1029().method_1021(0.12 + R.method_43058() * 0.16)
                                    .method_1021(monster ? 1.4 : 1.0)
                                    .method_1031(0, 0.05 + R.method_43058() * 0.16 + Math.max(0, outward.field_1351) * 0.05, 0),
                            16 + R.method_43048(10))
                    .size((0.08f + R.method_43057() * 0.07f) * (monster ? 1.4f : 1.0f), 0.05f)
                    .gravity(0.042f).drag(0.97f).fade(0.05f, 0.3f).collide(x -> {}).emit();
            popDrops++;
        }
        // The splash uses the recorded break position, not the entity's current one.
        ShadowFx.breakSplash(b.at, h / 2);
    }

    static void render(class_4587 ms, class_243 cp, float pt) {
        if (BY_ID.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // Iterates a copy because `ghost` may remove an entry when its render throws.
        for (Brk b : new ArrayList<>(BY_ID.values())) {
            double t = now() - b.start;
            if (!b.popped && t >= 2.0) pop(b, t);
            // After 4.5s the break is invisible and only waits for `tick` to drop it.
            if (t >= 4.5) continue;
            boolean crumble = t >= 2.0;
            // Before the pop, a ghost is drawn only for a removed entity, since a live entity
            // still draws itself.
            if (!crumble && !b.e.method_31481()) continue;
            ghost(mc, b, t, crumble, ms, cp);
        }
        // One flush per frame for everything queued into `IMM`.
        IMM.method_22993();
    }

    private static void ghost(class_310 mc, Brk b, double t, boolean crumble, class_4587 ms, class_243 cp) {
        class_1297 e = b.e;
        class_897<?> raw = mc.method_1561().method_3953(e);
        if (raw == null) return;
        @SuppressWarnings("unchecked") class_897<class_1297> er = (class_897<class_1297>) raw;
        // Non-GeckoLib renderers give no texture, so the crumble phase draws nothing for them.
        class_2960 tex = raw instanceof GeoEntityRenderer geo
                ? geo.getTextureLocation((GeoAnimatable) e) : null;
        class_243 pos = e.method_19538();
        float h = e.method_17682();
        double swell = SummonLook.breakSwell(t);
        int light = mc.method_1561().method_23839(e, 1);
        class_4597 buf = IMM;
        if (crumble) {
            if (tex == null) return;
            // Residue left as the crumble advances; under 0.01 the body is treated as gone.
            float res = (float) (1.0 - SummonLook.breakCrumble(t));
            if (res <= 0.01f) return;
            crumbleMin = Math.min(crumbleMin, res);
            crumbleFrames++;
            class_243 camPos = mc.field_1773.method_19418().method_19326();
            Shaders.set(ShadowRise.COAT, "Time", (float) (now() / 20.0));
            class_1921 coat = ShikigamiRenderers.CoatLayers.coat(tex);
            class_1921 phantom = ShikigamiRenderers.CoatLayers.phantom(tex);
            class_1921 glow = class_1921.method_23026(GeoAbstractTexture.appendToPath(tex, "_glowmask"));
            class_1921 emiTex = AutoGlowingTexture.getRenderType(tex);
            int q = PostFx.quality();
            // Camera height above the entity's feet, handed to the coat buffer.
            float waistY = (float) (camPos.field_1351 - pos.field_1351);
            // coat layer is skipped, glow layers fade, entity-format layers draw through the phantom coat
            buf = rt -> {
                if (rt == coat) return NOOP;
                // Glow fades faster than the body, with the square of the residue: residue 0.5
                // scales glow colour by 0.25.
                if (rt == glow || rt == emiTex) return new Scaled(IMM.getBuffer(rt), res * res);
                // Only layers in the standard entity vertex format can be redirected into the
                // phantom coat; other layers are discarded.
                if (rt.method_23031() != class_290.field_1580) return NOOP;
                ShikigamiRenderers.CoatBuffer cb = new ShikigamiRenderers.CoatBuffer(IMM.getBuffer(phantom), waistY, 99.0f,
                        q == 2 ? 1.0f : 0.0f, 0, q > 0 ? 1.0f : 0.0f);
                // The coat buffer gets the current residue, so the phantom thins along with the
                // crumble.
                cb.r = res;
                return cb;
            };
        } else ghostFrames++;
        ms.method_22903();
        ms.method_22904(pos.field_1352 - cp.field_1352, pos.field_1351 - cp.field_1351, pos.field_1350 - cp.field_1350);
        // Scaling about 45% of the height swells the body around the chest instead of pushing it
        // upward from the feet.
        if (swell != 1.0) {
            ms.method_22904(0, h * 0.45, 0);
            ms.method_22905((float) swell, (float) swell, (float) swell);
            ms.method_22904(0, -h * 0.45, 0);
        }
        try {
            // Draws at partial tick 1.0 with the wrapped current yaw.
            er.method_3936(e, class_3532.method_15393(e.method_36454()), 1.0f, ms, buf, light);
        } catch (RuntimeException ignore) {
            BY_ID.remove(e.method_5628()); // a break whose render throws is dropped
        }
        ms.method_22909();
    }

    /** scales RGB by k, for the glow layers */
    @Environment(EnvType.CLIENT)
    static final class Scaled implements class_4588 {
        final class_4588 in;
        final float k;

        Scaled(class_4588 in, float k) {
            this.in = in;
            this.k = k;
        }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha, float u,
                float v, int overlay, int light, float nx, float ny, float nz) {
            in.method_23919(x, y, z, red * k, green * k, blue * k, alpha, u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            return in.method_22912(x, y, z);
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            return in.method_1336((int) (red * k), (int) (green * k), (int) (blue * k), alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return in.method_22913(u, v);
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            return in.method_22917(u, v);
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return in.method_22921(u, v);
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return in.method_22914(x, y, z);
        }

        @Override
        public void method_1344() {
            in.method_1344();
        }

        @Override
        public void method_22901(int red, int green, int blue, int alpha) {
            in.method_22901(red, green, blue, alpha);
        }

        @Override
        public void method_35666() {
            in.method_35666();
        }
    }

    @Environment(EnvType.CLIENT)
    static final class NoopBuffer implements class_4588 {
        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha, float u,
                float v, int overlay, int light, float nx, float ny, float nz) {
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void method_1344() {
        }

        @Override
        public void method_22901(int red, int green, int blue, int alpha) {
        }

        @Override
        public void method_35666() {
        }
    }
}
