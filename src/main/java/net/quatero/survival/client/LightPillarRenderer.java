/*
 * Draws the light-pillar entity in two phases set by its age against its fall time. Before
 * landing, a textured core prism and two additive glow prisms grow downward from a fixed top, with
 * a flat hexagonal ring at their lower end. After landing the same beam fades over 12 ticks, a
 * hexagonal ring is laid over sampled terrain, and one pair of impact rings is fired through Fx
 * per pillar. The prism, ring and vertex helpers build every shape as six-sided quads around the
 * entity origin inside one pushed pose.
 */
package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.survival.curse.LightPillar;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 광기둥 렌더러.
 * 하강 중: 하늘에서 내려오는 광채 + 기둥 아래 끝의 육각 고리
 * 착탄 후: 코어 빛기둥 + 외곽 광채 원통 + 지형을 따른 바닥 고리, 12틱에 걸쳐 스러진다
 * 기준 높이 22블록, 하강 시 아래 끝이 위에서 내려오며 기둥 길이가 자란다 (progress 연동).
 */
@Environment(EnvType.CLIENT)
public class LightPillarRenderer extends class_897<LightPillar> {
    /**
     * Beam top in blocks above the entity; the beam bottom moves from here down to 0 as the fall
     * progresses.
     */
    private static final float H = 22f;
    /**
     * Textured layer over Draw.WHITE, used only for the core prism.
     */
    private static final class_1921 CORE = class_1921.method_42600(Draw.WHITE);

    public LightPillarRenderer(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public class_2960 method_3931(LightPillar e) {
        return Draw.WHITE;
    }

    @Override
    public boolean method_3933(LightPillar pillar, class_4604 frustum, double x, double y, double z) {
        // Returns true for any frustum, so this check never culls the pillar.
        return true;
    }

    /** Pillars whose impact rings have already fired, held weakly so removed entities drop out. */
    private final Set<LightPillar> landedFired = Collections.newSetFromMap(new WeakHashMap<>());

    @Override
    public void method_3936(LightPillar pillar, float yaw, float tickDelta, class_4587 ps, class_4597 buffers, int light) {
        // Age in ticks, field_6012 plus the partial tick; e.g. fall 20 and t 26 give progress 1,
        // landed 6 and fade 0.5, and from t 32 fade is 0 and nothing is drawn.
        float t = pillar.field_6012 + tickDelta;
        float fall = pillar.fall();
        float r = pillar.radius();
        float progress = class_3532.method_15363(t / fall, 0.0F, 1.0F);       // 하강 진행도
        float landed = Math.max(0.0F, t - fall);                 // 착탄 후 경과
        // 착탄 후 12틱에 걸쳐 스러진다 — 0이 되면 더 그릴 게 없어
        float fade = landed <= 0 ? 1.0F : class_3532.method_15363(1.0F - landed / 12.0F, 0.0F, 1.0F);
        if (fade <= 0.0F) return;

        // 착탄 순간 1회: 사방으로 퍼지는 충격 고리
        if (landed > 0.0F && landedFired.add(pillar)) {
            class_243 c = pillar.method_19538().method_1031(0, 0.05, 0);
            Fx.ring3d(c, 0xFFF2B0, 0.2f, r * 1.7f, 12, true);
            Fx.ring3d(c.method_1031(0, 0.3, 0), 0xFFFFFF, 0.1f, r * 1.1f, 8, true);
        }

        // E.g. progress 0.5 puts the bottom at 11, giving an 11-block beam from 11 to 22.
        float beamBottom = H * (1 - progress); // 아래 끝이 위에서 내려오며 기둥 길이가 자람
        float beamTop = H;
        // Core radius goes from 0.32r at full fade down to 0.192r as fade reaches 0.
        float coreR = r * 0.32f * (0.6f + 0.4f * fade); // 굵기도 마무리와 함께 스러진다
        // Outer radius grows from 0.75r at the start of the fall to r at landing, then shrinks
        // toward 0.7r as it fades.
        float outerR = r * (0.75f + 0.25f * progress) * (0.7f + 0.3f * fade);

        // All vertices use this pose, which is popped before the base renderer is called.
        ps.method_22903();
        Matrix4f m = ps.method_23760().method_23761();
        Matrix3f n = ps.method_23760().method_23762();

        // 코어 빛기둥: 6면 프리즘, 풀브라이트
        prismTex(buffers.getBuffer(CORE), m, n, coreR, beamBottom - 0.02f, beamTop, 0xFFFFFFFF, (int) (230 * fade));
        // This second buffer, from class_1921.method_23593, takes both glow prisms and whichever
        // ring is drawn.
        class_4588 add = buffers.getBuffer(class_1921.method_23593());
        // 외곽 은은한 광채 원통들 (겹쳐서 부드러운 가장자리)
        prism(add, m, outerR, beamBottom, beamTop, 0xFFE9A0, (int) (90 * fade), 0.3f);
        // The inner glow is brighter and keeps more of its alpha at the top (0.5 against 0.3), so
        // the overlap softens the edge.
        prism(add, m, outerR * 0.62f, beamBottom, beamTop, 0xFFF6D2, (int) (130 * fade), 0.5f);

        // Landed is positive only after the fall, so exactly one of the two rings is drawn each
        // frame.
        if (landed > 0.0F) {
            // 착탄 후: 바닥 고리 (지형을 따라 굽어진다)
            hexRingGround(add, m, pillar.method_30950(tickDelta), r * 0.86f, r * 1.06f, 0xFFC860, (int) (200 * fade));
        } else {
            // 하강 중: 기둥 아래 끝의 육각 고리
            float ringR = r * (0.75f + 0.25f * progress) * (0.7f + 0.3f * fade);
            // Sits at the beam bottom with a fixed alpha of 160 and an outer edge 1.25 times the
            // inner.
            hexRing(add, m, ringR, ringR * 1.25f, beamBottom, 0xFFFFFF, 160);
        }

        ps.method_22909();
        // The base call comes after the pop so it sees the caller's pose.
        super.method_3936(pillar, yaw, tickDelta, ps, buffers, light);
    }

    /**
     * 6면 프리즘(원통 근사) — 옆면 사각형 × 6. 위쪽 알파는 alpha × yTop.
     */
    private static void prism(class_4588 lines, Matrix4f m, float radius, float y0, float y1, int rgb, int alpha, float yTop) {
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        // Each face spans 60 degrees between corners at 30+60i and 90+60i degrees; vertices go
        // bottom a, bottom b, top b, top a.
        for (int i = 0; i < 6; i++) {
            double a0 = Math.toRadians(i * 60 + 30), a1 = Math.toRadians(i * 60 + 90);
            float ax = (float) Math.cos(a0) * radius, az = (float) Math.sin(a0) * radius;
            float bx = (float) Math.cos(a1) * radius, bz = (float) Math.sin(a1) * radius;
            // E.g. alpha 90 with yTop 0.3 gives a top alpha of 27.
            int top = (int) (alpha * yTop);
            lines.method_22918(m, ax, y0, az).method_1336(rr, gg, bb, alpha).method_1344();
            lines.method_22918(m, bx, y0, bz).method_1336(rr, gg, bb, alpha).method_1344();
            lines.method_22918(m, bx, y1, bz).method_1336(rr, gg, bb, top).method_1344();
            lines.method_22918(m, ax, y1, az).method_1336(rr, gg, bb, top).method_1344();
        }
    }

    /**
     * 코어 빛기둥 텍스처면 — 풀브라이트 광량으로 그린다.
     * 면마다 UV (0,1)-(1,1)-(1,0)-(0,0).
     */
    private static void prismTex(class_4588 vc, Matrix4f m, Matrix3f n, float radius, float y0, float y1, int rgb, int alpha) {
        for (int i = 0; i < 6; i++) {
            double a0 = Math.toRadians(i * 60 + 30), a1 = Math.toRadians(i * 60 + 90);
            float ax = (float) Math.cos(a0) * radius, az = (float) Math.sin(a0) * radius;
            float bx = (float) Math.cos(a1) * radius, bz = (float) Math.sin(a1) * radius;
            // The face normal points at the face's middle angle, 60+60i degrees, and has no
            // vertical part.
            float nx = (float) Math.cos(Math.toRadians(i * 60 + 60)), nz = (float) Math.sin(Math.toRadians(i * 60 + 60));
            // V is 1 at the bottom edge and 0 at the top.
            vertex(vc, m, n, ax, y0, az, 0, 1, alpha, nx, nz);
            vertex(vc, m, n, bx, y0, bz, 1, 1, alpha, nx, nz);
            vertex(vc, m, n, bx, y1, bz, 1, 0, alpha, nx, nz);
            vertex(vc, m, n, ax, y1, az, 0, 0, alpha, nx, nz);
        }
    }

    private static void vertex(class_4588 vc, Matrix4f m, Matrix3f n, float x, float y, float z, float u, float v, int alpha, float nx, float nz) {
        // Colour is white with the given alpha, with overlay field_21444 and the fixed light
        // 0xF000F0 used instead of the light passed to render.
        vc.method_22918(m, x, y, z).method_1336(0xFF, 0xFF, 0xFF, alpha).method_22913(u, v)
                .method_22922(class_4608.field_21444).method_22916(0xF000F0)
                .method_23763(n, nx, 0, nz).method_1344();
    }

    /** 지형을 따라 굽어진 바닥 고리 — GroundFx로 지면 높이를 잰다 */
    private static void hexRingGround(class_4588 lines, Matrix4f m, class_243 anchor, float inner, float outer, int rgb, int alpha) {
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        for (int i = 0; i < 6; i++) {
            double a0 = Math.toRadians(i * 60 + 30), a1 = Math.toRadians(i * 60 + 90);
            // Each hexagon edge is split into four segments with their own ground samples, so the
            // ring bends over uneven terrain: 6 edges give 24 segments.
            int sub = 4;
            for (int s = 0; s < sub; s++) {
                double st0 = s / (double) sub, st1 = (s + 1) / (double) sub;
                // Points are lerped along the straight edge between two unit-circle corners, then
                // scaled by the inner or outer radius.
                double x0 = class_3532.method_16436(st0, Math.cos(a0), Math.cos(a1)), z0 = class_3532.method_16436(st0, Math.sin(a0), Math.sin(a1));
                double x1 = class_3532.method_16436(st1, Math.cos(a0), Math.cos(a1)), z1 = class_3532.method_16436(st1, Math.sin(a0), Math.sin(a1));
                double y0 = groundY(anchor, x0 * inner, z0 * inner);
                double y1 = groundY(anchor, x0 * outer, z0 * outer);
                double y2 = groundY(anchor, x1 * outer, z1 * outer);
                double y3 = groundY(anchor, x1 * inner, z1 * inner);
                // A segment is skipped when any corner has no ground height (NaN from groundY) or
                // when GroundFx.step rejects the four heights.
                if (Double.isNaN(y0) || Double.isNaN(y1) || Double.isNaN(y2) || Double.isNaN(y3)) continue;
                if (GroundFx.step(y0, y1, y2, y3)) continue;
                // Small lift above the sampled ground.
                float lift = 0.03f;
                lines.method_22918(m, (float) (x0 * inner), (float) y0 + lift, (float) (z0 * inner)).method_1336(rr, gg, bb, alpha).method_1344();
                // Outer corners get a third of the inner alpha so the band fades outward.
                lines.method_22918(m, (float) (x0 * outer), (float) y1 + lift, (float) (z0 * outer)).method_1336(rr, gg, bb, alpha / 3).method_1344();
                lines.method_22918(m, (float) (x1 * outer), (float) y2 + lift, (float) (z1 * outer)).method_1336(rr, gg, bb, alpha / 3).method_1344();
                lines.method_22918(m, (float) (x1 * inner), (float) y3 + lift, (float) (z1 * inner)).method_1336(rr, gg, bb, alpha).method_1344();
                // 안쪽 테두리에서 위로 옅어지는 세로 면
                lines.method_22918(m, (float) (x0 * inner), (float) y0 + lift, (float) (z0 * inner)).method_1336(rr, gg, bb, alpha).method_1344();
                lines.method_22918(m, (float) (x1 * inner), (float) y3 + lift, (float) (z1 * inner)).method_1336(rr, gg, bb, alpha).method_1344();
                // Top edge 0.35 above the inner edge with alpha 0 makes the wall fade upward.
                lines.method_22918(m, (float) (x1 * inner), (float) y3 + lift + 0.35f, (float) (z1 * inner)).method_1336(rr, gg, bb, 0).method_1344();
                lines.method_22918(m, (float) (x0 * inner), (float) y0 + lift + 0.35f, (float) (z0 * inner)).method_1336(rr, gg, bb, 0).method_1344();
            }
        }
    }

    private static double groundY(class_243 anchor, double dx, double dz) {
        // Sample point in world coordinates: the anchor plus the offset.
        double x = anchor.field_1352 + dx, z = anchor.field_1350 + dz;
        double y = GroundFx.y(GroundFx.NEAR, x, anchor.field_1351, z);
        if (Double.isNaN(y)) return Double.NaN;
        // Each sampled cell is passed to CurseClient.markCell under the key curse.pillarhex.
        CurseClient.markCell("curse.pillarhex", GroundFx.NEAR, x, y, z);
        // Returned relative to the anchor height, because the ring's vertices are placed relative
        // to the pillar's origin.
        return y - anchor.field_1351;
    }

    /** 수평 육각 테두리(림라인)만 */
    private static void hexRing(class_4588 lines, Matrix4f m, float inner, float outer, float y, int rgb, int alpha) {
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        // Flat form of the ground ring: per edge, one band and one fading wall, all at height y
        // with no ground sampling.
        for (int i = 0; i < 6; i++) {
            double a0 = Math.toRadians(i * 60 + 30), a1 = Math.toRadians(i * 60 + 90);
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // 수평 띠: 안쪽이 진하고 바깥으로 옅어진다
            lines.method_22918(m, c0 * inner, y, s0 * inner).method_1336(rr, gg, bb, alpha).method_1344();
            lines.method_22918(m, c0 * outer, y, s0 * outer).method_1336(rr, gg, bb, alpha / 3).method_1344();
            lines.method_22918(m, c1 * outer, y, s1 * outer).method_1336(rr, gg, bb, alpha / 3).method_1344();
            lines.method_22918(m, c1 * inner, y, s1 * inner).method_1336(rr, gg, bb, alpha).method_1344();
            // 안쪽 테두리에서 위로 옅어지는 세로 면
            lines.method_22918(m, c0 * inner, y, s0 * inner).method_1336(rr, gg, bb, alpha).method_1344();
            lines.method_22918(m, c1 * inner, y, s1 * inner).method_1336(rr, gg, bb, alpha).method_1344();
            lines.method_22918(m, c1 * inner, y + 0.35f, s1 * inner).method_1336(rr, gg, bb, 0).method_1344();
            lines.method_22918(m, c0 * inner, y + 0.35f, s0 * inner).method_1336(rr, gg, bb, 0).method_1344();
        }
    }
}
