/*
 * Client effects for PerchTick and Insectoid curses, and for the ground warning marks shown before
 * their attacks. tickTick and tickInsect trail wisps while the entity is airborne in a leap or
 * drop phase. phaseTick and phaseInsect react to phase changes and send landings to the shared
 * impact routine, which draws rings, a dust burst and, when close, a screen shake. LandingMark is
 * an Fx.Effect that follows the entity's aim target, lives only while the entity stays in matching
 * phases, and draws a growing ring on the omen surface; its constructor bumps landingMarks or
 * behindMarks.
 */
package net.quatero.survival.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.Insectoid;
import net.quatero.survival.curse.PerchTick;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

/**
 * {@link PerchTick} と {@link Insectoid} の演出、および着地予兆マーク。
 */
@Environment(EnvType.CLIENT)
final class TickInsectFx {
    /**
     * RGB colours without alpha; callers add alpha through color() or Draw.argb.
     */
    static final int OCHRE = 0x8A7448;
    static final int OCHRE_LO = 0x3E3424;
    static final int DUST = 0x6A6258;
    static final int DUST_LO = 0x3A342E;
    static final int CHITIN = 0x9AB06A;

    private TickInsectFx() {}

    private static final Random R = new Random();
    /** 生成したマークの累計 */
    public static int landingMarks, behindMarks;

    static void tickTick(PerchTick n, byte ph, float td) {
        // Emitted only off the ground. The velocity is reversed and scaled by 0.15, so wisps trail
        // behind the body point.
        if ((ph == CurseEntity.DROP || ph == CurseEntity.HEAVY_LEAP) && !n.method_24828()) {
            QuateroParticle.spawnBudget("curse_wisp", CurseClient.inBody(n),
                    n.method_18798().method_1021(-0.15), 8)
                    .size(0.16f, 0.05f).color(OCHRE_LO, 0x0E0914).alpha(0.55f);
        }
    }

    static void phaseTick(PerchTick n, byte from, byte to) {
        // DROP→RECOVER gives the purple impact with radius 2.4 and shake 0.45; phaseInsect uses
        // the dust colour, radius 1.8 and shake 0.20.
        if (from == CurseEntity.DROP && to == CurseEntity.RECOVER) impact(n, true, 2.4f, 0.45f);
        if (from == CurseEntity.HEAVY_LEAP && to == CurseEntity.CLING) {        // # 土煙
            // Eight ash motes, scattered by a Gaussian around the feet, drift up slowly.
            for (int i = 0; i < 8; i++)
                QuateroParticle.spawnBudget("curse_ash", n.method_19538().method_1031(R.nextGaussian() * 0.4, 0.05,
                        R.nextGaussian() * 0.4), new class_243(R.nextGaussian() * 0.03, 0.03, R.nextGaussian() * 0.03), 20)
                        .size(0.05f, 0.02f).color(DUST, DUST_LO).gravity(0.004f).alpha(0.8f);
        }
    }

    private static void impact(CurseEntity n, boolean blood, float r, float loud) {
        // Ground is searched within 3 blocks. If none is found, effects sit 0.06 above the entity
        // and the radial burst below is skipped, because the loop also tests at != null.
        class_243 at = CurseClient.groundOf(n, 3.0), pt = at != null ? at.method_1031(0, 0.05, 0) : n.method_19538().method_1031(0, 0.06, 0);
        CurseClient.landRing(pt, at, blood ? 0x6B2FA8 : DUST, 0.30f, r, 12, blood);
        CurseClient.landRing(pt, at, 0x0E0914, 0.20f, r * 1.4f, 18, false);
        // 18 particles at 20° steps start 0.6 out from the centre and move outward at 0.14 with a
        // 0.05 lift.
        for (int i = 0; at != null && i < 18; i++) {
            double a = i / 18.0 * Math.PI * 2;
            class_243 d = new class_243(Math.cos(a), 0, Math.sin(a));
            QuateroParticle.spawn("curse_ash", pt.method_1019(d.method_1021(0.6)), d.method_1021(0.14).method_1031(0, 0.05, 0), 22)
                    .size(0.06f, 0.03f).color(DUST, DUST_LO).gravity(0.004f).drag(0.90f).alpha(0.9f);
        }
        // The screen shakes only when the player is within 12 blocks of the entity.
        if (CurseClient.near(n, 12)) PostFx.shake(loud, 7);
    }

    static void tickInsect(Insectoid n, byte ph, float td) {
        if (ph == CurseEntity.HEAVY_LEAP && !n.method_24828()) {
            QuateroParticle.spawnBudget("curse_wisp", CurseClient.inBody(n),
                    n.method_18798().method_1021(-0.2), 7)
                    .size(0.12f, 0.04f).color(0x2A1340, 0x0E0914).alpha(0.5f);
        }
    }

    static void phaseInsect(Insectoid n, byte from, byte to) {
        // Every transition out of HEAVY_LEAP triggers the impact, whatever the new phase.
        if (from == CurseEntity.HEAVY_LEAP) impact(n, false, 1.8f, 0.20f);
    }

/** 狙われた対象の足元（behind では背後）に出す予兆マーク。 */
    @Environment(EnvType.CLIENT)
    static final class LandingMark implements Fx.Effect {
        /**
         * last caches the most recent spot, so the mark holds still if the target stops resolving.
         */
        final CurseEntity e; final int len; final boolean behind; int age; class_243 last;

        LandingMark(CurseEntity e, int len, boolean behind) {
            this.e = e; this.len = len; this.behind = behind;
            if (behind) behindMarks++; else landingMarks++;
        }
        private class_243 spot(float td) {
            // The target is looked up by aimId each frame. If it is not a living entity, the
            // cached spot is returned, which is null before the first hit, and render then skips.
            if (!(e.method_37908().method_8469(e.aimId()) instanceof class_1309 t)) return last;
            class_243 p = t.method_30950(td);
            if (behind) {   // # 向きの反対側へ behindDist だけずらす
                // Players use the interpolated view yaw and other entities the body yaw. The
                // horizontal look vector is normalized and subtracted, so a target facing +Z gets
                // its mark behindDist blocks toward -Z.
                class_243 lk = class_243.method_1030(0, t instanceof class_1657 ? t.method_5705(td) : t.field_6283);
                p = p.method_1020(new class_243(lk.field_1352, 0, lk.field_1350).method_1029().method_1021(Curses.CONFIG.insect.behindDist));
            }
            return last = p;
        }
        @Override
        public boolean tick() {
            byte ph = e.phase();
            boolean ok = behind ? (ph == CurseEntity.HEAVY_WINDUP || ph == CurseEntity.HEAVY_LEAP) : (ph == CurseEntity.CURL || ph == CurseEntity.DROP);
            // The mark ends after len+20 ticks, on entity removal, or once the phase leaves its
            // pair: HEAVY_WINDUP/HEAVY_LEAP for behind marks, CURL/DROP for landing marks.
            return ++age < len + 20 && !e.method_31481() && ok;
        }
        @Override
        public void render(class_4587 ms, class_4184 cam, class_243 camPos, float td) {
            class_243 p = spot(td); if (p == null) return;
            // Growth runs over crouchTicks for behind marks and over len otherwise. Math.max(1, …)
            // avoids dividing by zero, and k is clamped at 1 once the period is over.
            int life = behind ? Curses.CONFIG.insect.crouchTicks : len;
            double k = Easing.outCubic(Math.min(1.0f, (age + td) / Math.max(1, life)));
            // pulse swings between 0.2 and 1.0 at 1.2 radians per tick.
            float pulse = (float) (0.6 + 0.4 * Math.sin(((age + td) * 1.2)));
            // # 予兆面の高さへ接地
            double by = CurseClient.omenY(p.field_1352, p.field_1351, p.field_1350); if (Double.isNaN(by)) return;
            class_243 at = new class_243(p.field_1352, by, p.field_1350);
            // Landing marks grow from half the entity's width by 0.9; for width 1.0 that is
            // 0.5→1.4, with a ring of 2.3× that size. Behind marks grow from 0.5 by 0.4.
            float sz = (float) ((behind ? 0.5 : e.method_17681() * 0.5) + (behind ? 0.4 : 0.9) * k);
            int col = behind ? CHITIN : OCHRE;
            if (!behind) {
                // # 中央の暗い円
                GroundFx.flat(Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true), ms, at, camPos,
                        sz * 2, 0, Draw.argb(0.60 * k, 0x0E0914), "curse.landingmark");
                // Each flat quad is flushed with end() before the next glow draw begins.
                Draw.end();
            }
            // # 回転しながら広がるリング
            GroundFx.flat(Draw.glow(Fx.RING, Draw.Blend.ADD, true), ms, at, camPos,
                    sz * 2.3f, (age + td) * 0.06f, Draw.argb(0.50 * k * pulse, col),
                    "curse.landingmark");
            Draw.end();
            // Depth testing is left enabled for whatever renders after the mark.
            RenderSystem.enableDepthTest();
        }
    }
}
