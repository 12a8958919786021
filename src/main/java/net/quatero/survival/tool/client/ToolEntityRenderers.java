/*
 * Draws two tool entities on the client from meshes supplied by ToolItemRenderer.drawMesh and
 * ToolMesh.B. Nail places one scaled nail mesh along the entity's facing, shifted onto the body it
 * is stuck in. Chain samples the rope path from ToolRope between the owner's hand (handPos) and
 * the hook, and builds a link at each sample, alternating their orientation. It then draws a clasp
 * at the hook, plus a spear for spear hooks. Both renderers report ToolItemRenderer.ATLAS as their
 * texture, and each Chain render adds to the static links total and overwrites lastSag.
 */
package net.quatero.survival.tool.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.survival.tool.ChainHookEntity;
import net.quatero.survival.tool.CursedNailEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5498;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renderers for the cursed nail and chain hook entities. */
@Environment(EnvType.CLIENT)
public final class ToolEntityRenderers {
    /**
     * Running total of chain links built across Chain renders; nothing here resets it, so it only
     * grows.
     */
    public static int links;
    public static double lastSag;

    private ToolEntityRenderers() {}

    @Environment(EnvType.CLIENT)
    public static final class Nail
            extends class_897<CursedNailEntity> {
        public Nail(class_5617.class_5618 c) {
            super(c);
        }

        @Override
        public void method_3936(CursedNailEntity e,
                float yaw, float td,
                class_4587 ms,
                class_4597 vc,
                int light) {
            ms.method_22903();
            // When stuck in a living entity, draw at the stuck position instead.
            int stuck = e.stuckId();
            // The nail's interpolated position is the matrix origin, so translating by stuckPos
            // minus that position moves the mesh onto the body. A negative id, or an id that
            // resolves to a missing or non-living entity, leaves the nail where it is.
            if (stuck >= 0 && e.method_37908().method_8469(stuck) instanceof class_1309 l) {
                class_243 at = e.stuckPos(l, td), mine = e.method_30950(td);
                ms.method_22904(at.field_1352 - mine.field_1352, at.field_1351 - mine.field_1351, at.field_1350 - mine.field_1350);
            }
            // align the model's +Y axis with the entity's facing, so the tip always leads
            float yr = (float) Math.toRadians(e.method_36454()), pr = (float) Math.toRadians(e.method_36455());
            // Unit forward vector from yaw and pitch; yaw 0 and pitch 0 give (0, 0, 1), so
            // rotationTo turns the model's +Y onto +Z.
            class_243 f = new class_243(Math.sin(yr) * Math.cos(pr), Math.sin(pr), Math.cos(yr) * Math.cos(pr));
            ms.method_22907(new org.joml.Quaternionf().rotationTo(0f, 1f, 0f, (float) f.field_1352, (float) f.field_1351, (float) f.field_1350));
            // Read in vertex order: the translate acts first, moving the mesh point (0.5, 0.55,
            // 0.5) to the origin, then the 1.8 scale and the rotation apply.
            ms.method_22905(1.8f, 1.8f, 1.8f);
            ms.method_46416(-0.5f, -0.55f, -0.5f);
            ToolItemRenderer.drawMesh("nail", ms, vc, light, class_4608.field_21444);
            ms.method_22909();
        }

        @Override
        public class_2960 method_3931(CursedNailEntity e) { return ToolItemRenderer.ATLAS; }
    }

    @Environment(EnvType.CLIENT)
    public static final class Chain
            extends class_897<ChainHookEntity> {
        public Chain(class_5617.class_5618 c) {
            super(c);
        }

        /**
         * The rope reaches back to the owner's hand, which can lie well outside the hook's own
         * bounds, so the frustum test is bypassed.
         */
        @Override // never culled
        public boolean method_3933(
                ChainHookEntity e,
                net.minecraft.class_4604 f,
                double x,
                double y,
                double z) { return true; }

        @Override
        public void method_3936(ChainHookEntity e,
                float yaw, float td,
                class_4587 ms,
                class_4597 vc,
                int light) {
            class_1657 owner = e.owner();
            class_243 hook = e.method_30950(td);
            // The chain starts at the owner's hand, or at the hook itself without an owner.
            class_243 shoot = owner == null ? hook : handPos(owner, td);
            class_243 to = hook.method_1020(shoot);
            double span = to.method_1033();
            // A near-zero span would divide by zero, so the fallback (0, 0, 1) seeds the link
            // direction instead.
            class_243 look = span < 1.0E-4 ? new class_243(0, 0, 1) : to.method_1021(1 / span);
            // state 3 draws the rope slightly stretched
            double stretch = e.state() == 3 ? 1.12 : 1.0;
            List<class_243> rope = ToolRope.line(e.method_5628(), shoot, hook, stretch);
            lastSag = ToolRope.sag(rope);
            // The rendered links sample the rope path; spacing grows with the total length.
            double full = 0;
            for (int i = 0; i + 1 < rope.size(); i++) full += rope.get(i).method_1022(rope.get(i + 1));
            // Spacing is at least 0.17 and otherwise keeps the count near 180: a 10-block rope
            // gives 58 links of 0.17, and a 60-block rope about 180 links of 0.333.
            double link = Math.max(0.17, full / 180.0);
            // A rope with fewer than two points has length 0, so links is 0 and the loop never
            // reads rope.get(si + 1).
            int links = (int) Math.floor(full / link);
            ToolMesh.B b = new ToolMesh.B();
            double along = 0, segL = rope.size() > 1 ? rope.get(0).method_1022(rope.get(1)) : 0;
            int si = 0;
            class_243 prev = look;
            for (int i = 0; i < links; i++) {
                double t = (i + 0.5) * link;
                // Advance to the segment holding arc position t; si stops at rope.size() - 2 so si
                // + 1 stays valid, and overshoot on the last segment is clamped through u.
                while (si < rope.size() - 2 && t > along + segL) { along += segL; si++; segL = rope.get(si).method_1022(rope.get(si + 1)); }
                class_243 a = rope.get(si), bb = rope.get(si + 1);
                double u = segL < 1.0E-6 ? 0 : (t - along) / segL;
                // The point is taken relative to the hook because the render matrix sits at the
                // hook's interpolated position.
                class_243 p = a.method_1019(bb.method_1020(a).method_1021(net.minecraft.class_3532.method_15350(u, 0, 1))).method_1020(hook);
                // A degenerate segment keeps the previous direction, which starts as look, so the
                // axis is never zero.
                class_243 tangent = bb.method_1020(a); if (tangent.method_1027() > 1.0e-9) prev = tangent.method_1029();
                class_243 axis = prev;
                class_243 side = ToolModels.perpTo(axis);
                // Link dimensions scale with the spacing, in model units (1/16 block); alternate links are turned 90°.
                double a16 = link * 16.0 / 0.72, h = a16 * 0.22, r = Math.max(0.01, a16 / 2 - h);
                b.link(p.method_1021(16.0), axis, (i & 1) == 0 ? side : axis.method_1036(side), r, h, a16 * 0.075, 8, 4, 10);
            }
            class_243 last = prev;
            // The local links shadows this static field, hence the qualified name.
            ToolEntityRenderers.links += links;
            class_4588 vcs = vc.getBuffer(class_1921.method_23578(ToolItemRenderer.ATLAS));
            Matrix4f pm = ms.method_23760().method_23761();
            Matrix3f nm = ms.method_23760().method_23762();
            for (ToolMesh.Q q : b.out) ToolItemRenderer.emit(vcs, pm, nm, q, 255, 255, 255, 255, light, class_4608.field_21444);
            // clasp at the hook end, aligned with the last link
            ms.method_22903();
            ms.method_22907(new org.joml.Quaternionf()
                    .rotationTo(0f, 1f, 0f, (float) last.field_1352, (float) last.field_1351, (float) last.field_1350));
            // In vertex order the clasp mesh is first centred on the hook, then turned onto the
            // last link direction.
            ms.method_46416(-0.5f, -0.5f, -0.5f);
            ToolItemRenderer.drawMesh("clasp", ms, vc, light, class_4608.field_21444);
            if (e.spear()) {
                // Spear mounted on the clasp: its grip axis is turned to +Y and its grip point moved to the clasp.
                ms.method_22903();
                ms.method_46416(0.5f, 0.68f, 0.5f);
                class_243 spearUp = ToolModels.A;
                ms.method_22907(new org.joml.Quaternionf().rotationTo((float) spearUp.field_1352, (float) spearUp.field_1351, (float) spearUp.field_1350, 0, 1, 0));
                // In vertex order the grip point G moves to (0, 0.18, 0) in the spear's own frame,
                // the grip axis A turns onto +Y, and the result lands at (0.5, 0.68, 0.5) in the
                // clasp's space.
                ms.method_22904(-ToolModels.G.field_1352 / 16.0, -ToolModels.G.field_1351 / 16.0 + 0.18, -ToolModels.G.field_1350 / 16.0);
                ToolItemRenderer.drawMesh("inverted_spear", ms, vc, light, class_4608.field_21444);
                ms.method_22909();
            }
            ms.method_22909();
        }

        /** Where the chain leaves the player: in front of the camera in first person, else beside the body. */
        static class_243 handPos(class_1657 pl, float td) {
            class_310 mc = class_310.method_1551();
            class_243 eye = pl.method_30950(td).method_1031(0, pl.method_5751(), 0);
            float yaw = (float) Math.toRadians(net.minecraft.class_3532.method_16439(td, pl.field_5982, pl.method_36454()));
            float pitch = (float) Math.toRadians(net.minecraft.class_3532.method_16439(td, pl.field_6004, pl.method_36455()));
            // For yaw 0, forward is (0, 0, 1) and right is (-1, 0, 0), the horizontal direction to
            // its right.
            class_243 forward = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
            class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
            // Only the local player in first-person perspective gets the camera-relative point:
            // 0.55 ahead of the eye, 0.32 to the right and 0.32 down.
            if (pl == mc.field_1724 && mc.field_1690.method_31044() == net.minecraft.class_5498.field_26664) {
                return eye.method_1019(forward.method_1021(0.55)).method_1019(right.method_1021(0.32)).method_1031(0, -0.32, 0);
            }
            float body = (float) Math.toRadians(net.minecraft.class_3532.method_16439(td, pl.field_6220, pl.field_6283));
            // bRight is actually the body's facing direction and third its right side, both from
            // the interpolated body yaw.
            class_243 bRight = new class_243(-Math.sin(body), 0, Math.cos(body));
            class_243 third = new class_243(-Math.cos(body), 0, -Math.sin(body));
            // The point sits 1.0 above the feet, 0.45 ahead of the body and 0.36 to its right.
            return pl.method_30950(td).method_1031(0, 1.0, 0).method_1019(bRight.method_1021(0.45)).method_1019(third.method_1021(0.36));
        }

        @Override
        public class_2960 method_3931(ChainHookEntity e) { return ToolItemRenderer.ATLAS; }
    }

    static List<ToolMesh.Q> mesh(String id) {
        return ToolModels.of(id);
    }

    static boolean isPlayer(class_1297 e) { return e instanceof class_1657; }
}
