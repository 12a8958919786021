/*
 * Draws the client-side effects of a body hop, which is keyed by the elapsed time from
 * KenjakuClientState.hopElapsed, where a negative value means no hop. afterModel runs with the
 * player model: it builds a KenjakuHead.State for the current moment (threads left, split, lid
 * lift, brain, mouth), spawns loose threads once each, and stores the head's cut and up anchors
 * per entity. renderWorld then draws those threads in world space and flies the brain along a
 * Bézier curve between the stored anchors of the source and the vessel. beforeEntity eases a
 * rising body from a recorded yaw back to its live yaw. All shared state lives in
 * KenjakuClientState maps keyed by entity id.
 */
package net.quatero.technique.kenjaku.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.look.LookClient;
import net.quatero.technique.kenjaku.KenjakuEntity;

/**
 * 憑依跳轉特效：畫蠱首脹裂／縫線、飛散的線與飛行中的腦，並在起身時把身體轉角插回。
 */
@Environment(EnvType.CLIENT)
final class HopFx {
    private HopFx() {}

    /**
     * Overshooting ease: 0 at x = 0 and 1 at x = 1, but above 1 in between. For example, x = 0.5
     * gives 1 - 2.70158·0.125 + 1.70158·0.25 ≈ 1.088.
     */
    static float outBack(float x) {
        float s = 1.70158f;
        return 1 + (s + 1) * (float) Math.pow(x - 1, 3) + s * (float) Math.pow(x - 1, 2);
    }
    static float inCubic(float x) { return x * x * x; }
    static float inOutSine(float x) { return -(net.minecraft.class_3532.method_15362((float) Math.PI * x) - 1f) / 2f; }

    /**
     * Uses the same 9-tick threshold that afterModel sets on s.split.
     */
    static boolean split(net.minecraft.class_1309 e, float tickDelta) {
        return KenjakuClientState.hopElapsed(e.method_5628(), tickDelta) >= 9.0;
    }

    static void afterModel(net.minecraft.class_1309 e, net.minecraft.class_922<?, ?> feature,
                           net.minecraft.class_4587 mats, net.minecraft.class_4597 vcp, int light, float tickDelta) {
        KenjakuEntity kj = e instanceof KenjakuEntity k ? k : null;
        // Only players and KenjakuEntity instances get the head effect.
        if (!(e instanceof net.minecraft.class_1657) && kj == null) return;
        // 只處理玩家模型
        if (!(feature.method_4038() instanceof net.minecraft.class_572 pm)) return;
        double elapsed = KenjakuClientState.hopElapsed(e.method_5628(), tickDelta);
        // 非古手、無縫線且不在跳轉中則不畫
        if (kj == null && !LookClient.stitches(e) && elapsed < 0) return;

        KenjakuHead.State s = new KenjakuHead.State();
        // KenjakuEntity 用其 texture()；一般玩家用其皮膚貼圖。
        s.skin = kj != null ? KenjakuEntityRenderer.texture(kj) : ((net.minecraft.class_742) e).method_3117();
        s.light = light;
        s.anchor = new net.minecraft.class_243[2];
        s.baseInv = KenjakuClientModule.BASE_INV;
        s.cam = KenjakuClientModule.camPos;

        if (elapsed >= 0) {
            // All 18 stitches are pulled over the first 12 ticks. For example, at elapsed 6,
            // 6·18/12 = 9 are pulled and 9 remain drawn.
            int count = (int) net.minecraft.class_3532.method_15350(elapsed * 18.0 / 12.0, 0, 18);
            s.threads = 18 - count;
            spawnThreads(e, mats, pm.field_3398, count);
            s.split = elapsed >= 9.0;
            if (elapsed < 13.0) {
                // The lid rises between ticks 10 and 13. At 11.5, t = 0.5, so the lift is 4·1.088
                // ≈ 4.35 and the tilt is 5. Before 10, t clamps to 0 and outBack(0) = 0.
                s.lift = 4f * outBack(net.minecraft.class_3532.method_15363((float) (elapsed - 10) / 3, 0, 1));
                s.tilt = 10f * net.minecraft.class_3532.method_15363((float) (elapsed - 10) / 3, 0, 1);
            } else {
                s.lidHand = pm.field_27433;  // 收尾：蓋子蓋回去
                s.lidSlim = kj == null && "slim".equals(((net.minecraft.class_742) e).method_3121());
            }
            // The brain leaves the head at 21, the same tick renderWorld starts flying it.
            s.brain = elapsed < 21.0;
            // Between ticks 12 and 21 the mouth oscillates from 0 to 1.
            s.mouth = (elapsed >= 12.0 && elapsed < 21.0) ? 0.5f + 0.5f * net.minecraft.class_3532.method_15374((float) elapsed * 1.3f) : 0;
            s.empty = elapsed >= 21.0;
        }

        KenjakuHead.draw(mats, vcp, pm.field_3398, s);

        KenjakuClientState.Anchor ac = KenjakuClientState.anchorFor(e.method_5628());
        // The anchors are copied only if KenjakuHead.draw filled them; renderWorld reads them as
        // the brain's flight endpoints.
        if (s.anchor[0] != null) { ac.cut = s.anchor[0]; ac.up = s.anchor[1]; }
    }

    static void spawnThreads(net.minecraft.class_1309 e, net.minecraft.class_4587 mats, net.minecraft.class_630 head, int want) {
        // PULLED records how many threads each entity has already spawned, so only indices have
        // through want - 1 are created and each stitch spawns once.
        int have = KenjakuClientState.PULLED.getOrDefault(e.method_5628(), 0);
        if (want <= have) return;
        KenjakuClientState.PULLED.put(e.method_5628(), want);
        mats.method_22903();
        // The head part's transform is applied so that stitch centers, given in model pixels and
        // divided by 16, land on the head.
        head.method_22703(mats);
        for (int i = have; i < want; i++) {
            float[] sc = KenjakuHead.stitchCenter(i);
            org.joml.Vector4f p = new org.joml.Vector4f(sc[0] / 16f, sc[1] / 16f, sc[2] / 16f, 1f);
            mats.method_23760().method_23761().transform(p);
            // BASE_INV followed by adding camPos turns the render-space point into a world
            // position.
            KenjakuClientModule.BASE_INV.transform(p);
            net.minecraft.class_243 pos = new net.minecraft.class_243(p.x, p.y, p.z).method_1019(KenjakuClientModule.camPos);
            // The y of the point itself is subtracted, so the direction is horizontal and points
            // outward from the entity's centre.
            net.minecraft.class_243 dir = pos.method_1023(e.method_23317(), pos.field_1351, e.method_23321());
            // Below 1e-6 squared length, the constant field_1353 is used instead of normalizing a
            // near-zero vector.
            if (dir.method_1027() < 1e-6) dir = net.minecraft.class_243.field_1353;
            else dir = dir.method_1029();
            KenjakuClientState.Thread th = new KenjakuClientState.Thread();
            th.pos = pos; th.vel = dir.method_1021(0.05).method_1031(0, 0.04, 0);
            th.yaw = (float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350));
            // The spin cycles through 9, 14 and 19 by index.
            th.pitch = 0; th.spin = 9 + i % 3 * 5; th.born = KenjakuClientState.now();
            KenjakuClientState.THREADS.add(th);
        }
        mats.method_22909();
    }

    // ===== 世界空間：新落線 + 飛行中的腦 =====

    static void renderWorld(net.minecraft.class_4587 mats, net.minecraft.class_4597 vcp, net.minecraft.class_243 cam, float tickDelta) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return;
        var buf = vcp.getBuffer(net.quatero.technique.kenjaku.client.KjDraw.solid());
        // 新落線
        for (var th : KenjakuClientState.THREADS) {
            // Resting threads stay put; moving ones are extrapolated by vel·tickDelta between
            // updates.
            net.minecraft.class_243 w = th.rest ? th.pos : th.pos.method_1019(th.vel.method_1021(tickDelta));
            int tl = net.minecraft.class_761.method_23794(mc.field_1687, net.minecraft.class_2338.method_49638(w));
            mats.method_22903();
            mats.method_22904(w.field_1352 - cam.field_1352, w.field_1351 - cam.field_1351, w.field_1350 - cam.field_1350);
            mats.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(th.yaw));
            // Moving threads tumble 22 degrees per time unit since they were born; resting ones
            // keep their pitch.
            mats.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees(th.pitch + (th.rest ? 0f : (float) (KenjakuClientState.now() - th.born) * 22f)));
            net.quatero.technique.kenjaku.client.KjDraw.box(mats, buf, -0.018f, -0.06f, -0.012f, 0.018f, 0.06f, 0.012f, 0x2A1416, 0x5A3236, 0x2A1416, 1f, tl);
            mats.method_22909();
        }
        // 飛行中的腦：沿貝茲曲線從原身頭部飛到 vessel
        for (var e : KenjakuClientState.HOP_OF.entrySet()) {
            var v = e.getValue();
            double el = KenjakuClientState.hopElapsed(e.getKey(), tickDelta);
            // The flight spans ticks 21 to 30.5. k reaches 1 at 30, so the brain holds at the
            // target for the last half tick.
            if (el < 21 || el >= 30.5) continue;
            net.minecraft.class_1309 src = mc.field_1687.method_8469(e.getKey()) instanceof net.minecraft.class_1309 li ? li : null;
            KenjakuClientState.Anchor ac = KenjakuClientState.anchor(e.getKey());
            KenjakuClientState.Anchor av = KenjakuClientState.anchor(v.method_5628());
            // An anchor is used only if it was refreshed within the last 2 frames. Otherwise the
            // source's head height (+1.15) is used, or the vessel's position if the source entity
            // is gone.
            net.minecraft.class_243 from = (ac != null && KenjakuClientState.frame - ac.frame <= 2) ? ac.cut : (src != null ? src.method_30950(tickDelta).method_1031(0, 1.15, 0) : v.method_19538());
            net.minecraft.class_243 to = (av != null && KenjakuClientState.frame - av.frame <= 2) ? av.cut : v.method_30950(tickDelta).method_1031(0, 0.25, 0);
            net.minecraft.class_243 upF = ac != null ? ac.up : new net.minecraft.class_243(0, 1, 0);
            net.minecraft.class_243 upT = av != null ? av.up : new net.minecraft.class_243(0, 1, 0);
            float k = net.minecraft.class_3532.method_15363((float) (el - 21) / 9f, 0, 1);
            float kk = inOutSine(k);
            // The arc height scales with distance; for endpoints 4 apart, arc = 1.55, p1 rises
            // 1.55 along upF plus 0.25, and p2 rises 0.93 along upT plus 1.085.
            double arc = 0.55 + 0.25 * from.method_1022(to);
            net.minecraft.class_243 p0 = from, p1 = from.method_1019(upF.method_1021(arc)).method_1031(0, 0.25, 0);
            net.minecraft.class_243 p2 = to.method_1019(upT.method_1021(arc * 0.6)).method_1031(0, arc * 0.7, 0), p3 = to;
            net.minecraft.class_243 cur = bez(p0, p1, p2, p3, kk);
            // The tangent is a central difference of ±0.02 in eased time, clamped to [0, 1] at the
            // ends.
            net.minecraft.class_243 tan = bez(p0, p1, p2, p3, Math.min(1, kk + 0.02)).method_1020(bez(p0, p1, p2, p3, Math.max(0, kk - 0.02)));
            int tl = net.minecraft.class_761.method_23794(mc.field_1687, net.minecraft.class_2338.method_49638(cur));
            mats.method_22903();
            mats.method_22904(cur.field_1352 - cam.field_1352, cur.field_1351 - cam.field_1351, cur.field_1350 - cam.field_1350);
            float yaw = (float) Math.toDegrees(Math.atan2(-tan.field_1352, -tan.field_1350));
            mats.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(yaw));
            // The pitch peaks at 25 degrees mid-flight, and the roll swings ±12 degrees once over
            // the flight.
            mats.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees((float) (Math.sin(k * Math.PI) * 25)));
            mats.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees((float) (Math.sin(k * Math.PI * 2) * 12)));
            // The negative x and y scale flips the brain model into world orientation.
            mats.method_22905(-0.9375f, -0.9375f, 0.9375f);
            KenjakuHead.brain(mats, buf, tl, 0.5f + 0.5f * net.minecraft.class_3532.method_15374((float) el * 1.9f));
            mats.method_22909();
        }
    }

    /**
     * Cubic Bézier in Bernstein form: t = 0 gives a and t = 1 gives d.
     */
    static net.minecraft.class_243 bez(net.minecraft.class_243 a, net.minecraft.class_243 b, net.minecraft.class_243 c, net.minecraft.class_243 d, double t) {
        double u = 1 - t;
        return a.method_1021(u * u * u).method_1019(b.method_1021(3 * u * u * t))
                .method_1019(c.method_1021(3 * u * t * t)).method_1019(d.method_1021(t * t * t));
    }

    static void beforeEntity(net.minecraft.class_1309 e, net.minecraft.class_243 camRel, float tickDelta, net.minecraft.class_4587 mats) {
        // RISE holds, per entity, the start time and a recorded body yaw.
        double[] rot = KenjakuClientState.RISE.get(e.method_5628());
        if (rot == null) return;
        double age = KenjakuClientState.now() - rot[0];
        if (age > 22) return;
        float k = inOutSine(net.minecraft.class_3532.method_15363((float) age / 20f, 0, 1));
        // The wrapped difference between the interpolated body yaw and the recorded yaw shrinks to
        // zero as k goes from 0 to 1. At age 10, k = 0.5, so half the difference remains; from age
        // 20 to 22 none does.
        float bodyDiff = net.minecraft.class_3532.method_15393(net.minecraft.class_3532.method_17821(tickDelta, e.field_6220, e.field_6283) - (float) rot[1]);
        float angle = bodyDiff * (1f - k);
        // Translating to camRel, rotating, and translating back pivots the rotation on the
        // entity's own position rather than the camera.
        mats.method_22904(camRel.field_1352, camRel.field_1351, camRel.field_1350);
        mats.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(angle));
        mats.method_22904(-camRel.field_1352, -camRel.field_1351, -camRel.field_1350);
    }
}
