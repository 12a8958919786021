/*
 * Draws each pachinko ball in three passes: a trail ribbon that faces the camera, a wide glow
 * blob, and an animated sprite with 8 frames. Trail points live in the static TRAILS map, keyed by
 * entity id. method_3936 adds an empty deque the first time a ball is drawn. tickTrails, called
 * once per client tick, drops ids that no longer resolve to a ball. It then pushes each remaining
 * ball's position onto the front of its deque and keeps at most 10 points.
 */
package net.quatero.technique.quatero.client;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.Shaders;
import net.quatero.domain.DomainManager;
import net.quatero.technique.quatero.PachinkoBallEntity;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix4f;

/** パチンコ玉の描画: 軌跡リボン、グロー、フレームアニメのスプライト。 */
@Environment(EnvType.CLIENT)
public class BallRenderer extends class_897<PachinkoBallEntity> {

    /** entity id → 直近の軌跡 (新→古)。client tick で更新。 */
    private static final Map<Integer, ArrayDeque<class_243>> TRAILS = new HashMap<>();

    public BallRenderer(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public class_2960 method_3931(PachinkoBallEntity e) {
        return Fx.BALL;
    }

    /** 軌跡のサンプリング (最大 10 点)。消えた球の軌跡は捨てる。 */
    public static void tickTrails() {
        class_310 client = class_310.method_1551();
        // With no level loaded, all trails are dropped, so a later world starts with none.
        if (client.field_1687 == null) {
            TRAILS.clear();
            return;
        }
        // Pruning first lets the loop below cast without a check. An id that now belongs to
        // another entity type also loses its trail.
        TRAILS.entrySet().removeIf(en -> !(client.field_1687.method_8469(en.getKey()) instanceof PachinkoBallEntity));
        for (var en : TRAILS.entrySet()) {
            PachinkoBallEntity e = (PachinkoBallEntity) client.field_1687.method_8469(en.getKey());
            en.getValue().addFirst(e.method_19538());
            while (en.getValue().size() > 10) en.getValue().removeLast();
        }
    }

    @Override
    public void method_3936(PachinkoBallEntity e, float yaw, float td, class_4587 ms, class_4597 vcp, int light) {
        // Without the glow shader nothing is drawn for the ball, not even the super call at the
        // end.
        if (Shaders.GLOW == null) return;
        class_310 client = class_310.method_1551();
        class_4184 camera = client.field_1773.method_19418();

        // This only registers the id. Points are added later by tickTrails, so a ball draws no
        // ribbon in its first frames.
        TRAILS.computeIfAbsent(e.method_5628(), k -> new ArrayDeque<>());

        boolean inWorld = client.field_1687 != null && client.field_1687.method_27983() == DomainManager.WORLD;
        int noticeRgb = QuateroFx.noticeRgb(e.color(), ClientState.time(td));
        // D sets the size of every pass below: 0.62 for big balls and 0.3 otherwise.
        float D = e.big() ? 0.62f : 0.3f;
        class_243 ballPos = e.method_30950(td);
        // prog multiplies the opacity of every trail segment. It comes from Easing.prog on
        // ballPos.method_1022 of the camera value, over the range 1.0 to 4.0.
        double prog = Easing.prog(ballPos.method_1022(camera.method_19326()), 1.0, 4.0);

        // 軌跡: カメラに向くリボン。古い点ほど細く薄くなる。
        ArrayDeque<class_243> trail = TRAILS.get(e.method_5628());
        // A ribbon needs at least two points. Segment i joins point i-1 (prev) to point i, and
        // both are made relative to the interpolated ball position so they sit in the entity's
        // pose.
        if (trail.size() > 1) {
            var buf = Draw.glow(Draw.WHITE, inWorld ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            Matrix4f pose = ms.method_23760().method_23761();
            class_243 prev = class_243.field_1353;
            int i = 0;
            for (class_243 tp : trail) {
                class_243 rel = tp.method_1020(ballPos);
                if (i > 0) {
                    // 視線と区間のなす角の正弦で不透明度を絞る (視線に沿う区間は消える)。
                    class_243 segDir = rel.method_1020(prev);
                    class_243 side = segDir.method_1036(camera.method_19326().method_1020(ballPos.method_1019(rel)));
                    // Two equal samples give a near-zero segment, which gets sine 0 rather than a
                    // division by almost zero. The 1.0E-6 in the denominator does the same for the
                    // other factor.
                    double sine = segDir.method_1027() < 1.0E-6 ? 0.0
                            : side.method_1033() / (segDir.method_1033() * camera.method_19326().method_1020(ballPos.method_1019(rel)).method_1033() + 1.0E-6);
                    // The half-width shrinks with age. For D = 0.3 and i = 1 it is 0.3 × 0.45 ×
                    // 0.9 = 0.1215, and at i = 9 it is 0.0135.
                    class_243 n = side.method_1029().method_1021(D * 0.45 * (1 - i / 10.0));
                    double stretch = prog * Easing.prog(sine, 0.15, 0.5);
                    // The older end of each quad is dimmer. At i = 1, c0 gets 0.8 × stretch and c1
                    // gets 0.72 × stretch, so alpha fades evenly along the chain.
                    int c0 = Draw.argb(0.8 * stretch * (1 - (i - 1) / 10.0), noticeRgb);
                    int c1 = Draw.argb(0.8 * stretch * (1 - i / 10.0), noticeRgb);
                    // Four vertices per segment form a quad from prev to rel, with v running from
                    // 0 to 1 along it.
                    Draw.vtx(buf, pose, (float) (prev.field_1352 - n.field_1352), (float) (prev.field_1351 - n.field_1351), (float) (prev.field_1350 - n.field_1350), 0, 0, c0);
                    Draw.vtx(buf, pose, (float) (prev.field_1352 + n.field_1352), (float) (prev.field_1351 + n.field_1351), (float) (prev.field_1350 + n.field_1350), 1, 0, c0);
                    Draw.vtx(buf, pose, (float) (rel.field_1352 + n.field_1352), (float) (rel.field_1351 + n.field_1351), (float) (rel.field_1350 + n.field_1350), 1, 1, c1);
                    Draw.vtx(buf, pose, (float) (rel.field_1352 - n.field_1352), (float) (rel.field_1351 - n.field_1351), (float) (rel.field_1350 - n.field_1350), 0, 1, c1);
                }
                prev = rel;
                i++;
            }
            Draw.end();
        }

        // 胴: 広いグロー滴。
        Draw.billboard(Draw.glow(Draw.BLOB, inWorld ? Draw.Blend.ALPHA : Draw.Blend.ADD, true), ms, camera,
                new class_243(0, D * 0.5, 0), D * 3, D * 3, 0, 0, 0, 1, 1,
                Draw.argb(inWorld ? 0.55 : 0.9, noticeRgb));
        Draw.end();

        // 球本体: フレームアニメのスプライト (8 コマ)。
        var buf = Draw.begin(Shaders.GLOW, Fx.BALL, Draw.Blend.ALPHA, true, true);
        // The frame index advances by 1.5 per unit of e.field_6012 + td. Each of the 8 frames is
        // 0.125 of the texture width, hence u0 + 0.125f.
        float u0 = Draw.frameU((int) ((e.field_6012 + td) * 1.5), 8);
        Draw.billboard(buf, ms, camera, new class_243(0, D * 0.5, 0), D, D, 0, u0, 0, u0 + 0.125f, 1, 0xFFFFFFFF);
        Draw.end();
        super.method_3936(e, yaw, td, ms, vcp, light);
    }
}
