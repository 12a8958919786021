package net.quatero.technique.megumi.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.megumi.ElephantEntity;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;

/**
 * Max Elephant's water: the jet from the trunk nozzle to its target, the short drain once the
 * spray stops, and the puddles it leaves on the ground. Keyed by the elephant's entity id.
 */
@Environment(EnvType.CLIENT)
public final class WaterFx {

    private WaterFx() {}

    /** Water surface shader; null until loaded, and then the vanilla shader is used. */
    public static class_5944 SHADER;

    /** Ticks the jet takes to drain after the stop. */
    static final double DRAIN = 10.0;
    /** Ticks between splashes at the target. */
    static final double SPLASH = 8.0;
    /** Vertical reach of a puddle when asking whether a spot lies under it. */
    static final double DEPTH = 1.5;

    @Environment(EnvType.CLIENT)
    static final class Jet {
        final int target;
        /** Client time of the stop, -1 while spraying. */
        double stopAt = -1;
        double splashAt = -1e9;

        Jet(int target) { this.target = target; }
    }

    @Environment(EnvType.CLIENT)
    record Puddle(class_243 at, float r, int life, double born) {}

    static final Map<Integer, Jet> JETS = new HashMap<>();
    static final List<Puddle> PUDDLES = new ArrayList<>();

    static void onStart(int id, int target) {
        JETS.put(id, new Jet(target));
    }

    static void onStop(int id) {
        Jet j = JETS.get(id);
        if (j != null && j.stopAt < 0) j.stopAt = ShadowFx.now();
    }

    /** Whether the jet of {@code id} has stopped and is still draining. */
    static boolean stopping(int id) {
        Jet j = JETS.get(id);
        return j != null && j.stopAt >= 0 && ShadowFx.now() - j.stopAt < DRAIN;
    }

    static void clear() {
        JETS.clear();
        PUDDLES.clear();
    }

    /** Wet patch of radius r at the ground below {@code at}. */
    static void puddle(class_243 at, float r, int life) {
        PUDDLES.add(new Puddle(at, r, life, ShadowFx.now()));
    }

    /** Expanding ring on the ground below {@code at}, r across at its widest. */
    static void ripple(class_243 at, float r, int life) {
        Fx.add(new ShadowFx.Ground(at, ShadowFx.RIPPLE, r, 0f, ShadowFx.WATER, life, true, true, false, -1)
                .gap(2.5, "megumi.water"));
    }

    /** Whether a ground spot lies under a live puddle. */
    static boolean underWater(GroundSnap.Anchor spot) {
        for (Puddle p : PUDDLES) {
            double dx = spot.x - p.at.field_1352, dz = spot.z - p.at.field_1350;
            if (dx * dx + dz * dz < p.r * p.r && Math.abs(spot.y - p.at.field_1351) < DEPTH) return true;
        }
        return false;
    }

    static void render(class_4587 ms, class_4184 cam, class_243 eye, float td) {
        var mc = class_310.method_1551();
        double now = ShadowFx.now();
        PUDDLES.removeIf(p -> now - p.born >= p.life);
        if (mc.field_1687 == null) { JETS.clear(); return; }
        // A lost stop packet still ends the jet once the synced duration runs out.
        JETS.entrySet().removeIf(en -> {
            Jet j = en.getValue();
            double[] w = TenShadowsClientState.WATER.get(en.getKey());
            if (j.stopAt < 0 && (w == null || now > w[1])) j.stopAt = now;
            return j.stopAt >= 0 && now - j.stopAt >= DRAIN;
        });

        boolean own = SHADER != null && !PostFx.shaderPack();
        if (own) Shaders.set(SHADER, "Time", (float) (now / 20.0));
        class_5944 sh = own ? SHADER : class_757.method_34543();

        if (!PUDDLES.isEmpty()) {
            var buf = Draw.begin(sh, ShadowFx.WATER_TEX, Draw.Blend.ALPHA, true, false);
            var m = ms.method_23760().method_23761();
            for (Puddle p : PUDDLES) {
                double t = now - p.born;
                // Spreads over the first 6 ticks and dries over the last 40% of its life.
                float grow = (float) Math.min(1, t / 6);
                float a = (float) class_3532.method_15350((p.life - t) / (p.life * 0.4), 0, 1);
                ShadowFx.poolDisc(buf, m, eye, p.at, p.r * (0.5f + 0.5f * grow), 0.7f * a, ShadowFx.WATER);
            }
            Draw.end();
        }

        if (JETS.isEmpty()) return;
        var buf = Draw.begin(sh, ShadowFx.WATER_TEX, Draw.Blend.ALPHA, true, false);
        var m = ms.method_23760().method_23761();
        for (var en : JETS.entrySet()) {
            Jet j = en.getValue();
            class_1297 src = mc.field_1687.method_8469(en.getKey());
            class_1297 dst = mc.field_1687.method_8469(j.target);
            if (!(src instanceof ElephantEntity e) || dst == null) continue;
            class_243 from, dir;
            // The nozzle bone is used while the renderer keeps it fresh; otherwise the muzzle the
            // server sprays from.
            if (e.clientNozzle != null && now - e.clientNozzleAt < 2.0) {
                from = e.clientNozzle; dir = e.clientNozzleDir;
            } else {
                class_243 fwd = class_243.method_1030(0, e.method_36454());
                from = e.method_30950(td).method_1019(fwd.method_1021(e.method_17681() * 0.6))
                        .method_1031(0, e.method_17682() * 0.55, 0);
                dir = fwd;
            }
            class_243 to = dst.method_30950(td).method_1031(0, dst.method_17682() * 0.5, 0);
            double len = to.method_1022(from);
            // Quadratic curve: leaves along the nozzle axis and sags by a tenth of its length.
            class_243 mid = from.method_1019(dir.method_1021(len * 0.5)).method_1031(0, -len * 0.1, 0);
            // Once stopped the tail runs from the nozzle toward the target.
            double t0 = j.stopAt < 0 ? 0 : class_3532.method_15350((now - j.stopAt) / DRAIN, 0, 1);
            List<class_243> pts = new ArrayList<>();
            int n = 12;
            for (int i = 0; i <= n; i++) {
                double u = t0 + (1 - t0) * i / n, v = 1 - u;
                class_243 p = from.method_1021(v * v).method_1019(mid.method_1021(2 * u * v)).method_1019(to.method_1021(u * u));
                pts.add(p.method_1020(eye));
            }
            // The width wobbles a little so the stream reads as running water.
            float wob = 0.9f + 0.1f * (float) Math.sin(now * 1.7 + en.getKey());
            Draw.ribbon(buf, m, pts, 0.45f * wob, 0.3f, false, Draw.argb(0.8 * (1 - t0), ShadowFx.WATER));
            if (j.stopAt < 0 && now - j.splashAt >= SPLASH) {
                j.splashAt = now;
                double gy = GroundFx.yNow(to.field_1352, to.field_1351, to.field_1350, 4.0, GroundSnap.Fluid.REJECT);
                if (!Double.isNaN(gy)) {
                    class_243 g = new class_243(to.field_1352, gy, to.field_1350);
                    puddle(g, 1.4f, 160);
                    ripple(g, 1.6f, 20);
                }
            }
        }
        Draw.end();
    }
}
