/*
 * Builds the client-side visuals for the Kuchisake, Land God and cursed womb curses. Four
 * Fx.Effect classes (QuestionRing, WhipFan, TatariMark, WombField) each keep an age that tick
 * advances once per game tick, while render draws every frame and interpolates with age +
 * tickDelta. The static hooks handle per-tick motes and phase changes, spawning one-off
 * QuateroParticle bursts, Fx.ring3d rings and PostFx shakes. Sizes and timings are read from
 * Curses.CONFIG at each use rather than cached. Public counters tally rendered frames and created
 * effects, and the finger bearer hooks pass straight through to FingerFx.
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
import net.quatero.survival.curse.CurseConfig;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.CursedWomb;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.FingerBearer;
import net.quatero.survival.curse.Kuchisake;
import net.quatero.survival.curse.LandGod;
import net.quatero.survival.curse.LandGodProp;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/**
 * Client effects for the C4 (Kuchisake-onna) and C5 curses: the Kuchisake
 * question ring, the Land God's whip fan, tatari mark and motes, and the
 * cursed womb's field and hatching burst.
 */
@Environment(EnvType.CLIENT)
final class C4C5Fx {

    /**
     * Holder of static hooks and nested effect classes only, so instances are not allowed.
     */
    private C4C5Fx() {
    }

    // ---- palette ----
    static final int RING_WHITE = 0xF4F2EC;
    static final int RING_PALE = 0xB8B4C8;
    static final int SCISSOR = 0xD8DCE4;
    static final int GOLD = 0xE8C060;
    static final int GOLD_LO = 0x6A4A18;
    static final int MOSS = 0x5A6A3A;
    static final int BLOOD = 0x6A0A0E;
    static final int BLOOD_HI = 0xB0161C;
    static final int FLESH = 0x4A1A1E;
    static final int VOID = 0x2A0A3A;
    static final int VOID_HI = 0xC060FF;
    static final int CRIMSON = 0xD02040;

    // ---- effect counters ----------------------------------------------
    public static int ringFrames, whipFans, tatariMarks, fieldFrames, burstMarks, shieldFlashes;

    /**
     * One shared random source for every effect and hook in this class, used for particle jitter,
     * angles, lifetimes and sizes.
     */
    private static final Random R = new Random();

    // ====================================================================
    // Kuchisake-onna: the question ring
    // ====================================================================

    /**
     * The question ring: grows to ringRadius over ringFormTicks while forming
     * (RING_FORMING); while open (RING_UP) a standing band rises from it; on RING_CRACKED
     * it cracks into white ash and fades out over 12 ticks.
     */
    @Environment(EnvType.CLIENT)
    static final class QuestionRing implements Fx.Effect {
        /**
         * The entity whose ringState and ringCenter drive both tick and render on every call; the
         * ring has no state of its own besides age and cracked.
         */
        final Kuchisake kuchi;
        /**
         * Ticks since creation. It is incremented before anything reads it, so the first tick sees
         * 1.
         */
        int age;
        /**
         * -1 means not yet cracked. Otherwise it holds the age of the first RING_CRACKED tick and
         * is the origin of the 12-tick fade.
         */
        int cracked = -1;

        QuestionRing(Kuchisake kuchi) {
            this.kuchi = kuchi;
        }

        @Override
        public boolean tick() {
            // Because age is already 1 on the first tick, the RING_NONE cutoff (age >= 3)
            // tolerates RING_NONE on ticks 1 and 2, giving the entity's state time to arrive.
            age++;
            byte state = kuchi.ringState();
            // cracked latches the age at the first tick in RING_CRACKED, so the ash burst, ring and
            // shake fire once and later RING_CRACKED ticks don't repeat them.
            if (state == Kuchisake.RING_CRACKED && cracked < 0) {
                cracked = age;
                class_243 c = kuchi.ringCenter();
                // Read live from config, so the crack burst matches whatever radius render is
                // currently using.
                float r = Curses.CONFIG.kuchi.ringRadius;
                // the ring fractures into white ash
                for (int i = 0; i < 40; i++) {
                    // The 40 ash particles are spaced evenly by angle. For example, i = 10 gives
                    // ang = π/2, so the x term is 0 and the z term is r, placing that particle on
                    // the ring's +z side. The vector after the position reuses the same angle
                    // scaled by 0.08, so it points outward from the centre.
                    double ang = (i / 40.0) * Math.PI * 2.0;
                    class_243 pos = c.method_1031(Math.cos(ang) * r, 0.2 + R.nextDouble() * 2.0, Math.sin(ang) * r);
                    QuateroParticle.spawn("curse_ash", pos,
                            new class_243(Math.cos(ang) * 0.08, 0.04, Math.sin(ang) * 0.08), 26)
                            .glow().size(0.09f, 0.03f).spin((R.nextFloat() - 0.5f) * 0.5f)
                            .gravity(0.006f).color(RING_WHITE, RING_PALE).alpha(0.95f);
                }
                Fx.ring3d(c.method_1031(0, 0.05, 0), RING_WHITE, r, r * 1.5f, 14, true);
                if (CurseClient.near(kuchi, 16.0)) PostFx.shake(0.3f, 8);
            }
            // The effect ends when the entity is removed, when state stays RING_NONE past the first three
            // ticks, or 12 ticks after cracking, which is when the render fade reaches zero.
            return !kuchi.method_31481()
                    && !(state == Kuchisake.RING_NONE && age >= 3)
                    && (cracked < 0 || age - cracked < 12);
        }

        @Override
        public void render(class_4587 matrices, class_4184 camera, class_243 camPos, float tickDelta) {
            byte state = kuchi.ringState();
            float r = Curses.CONFIG.kuchi.ringRadius;
            // Math.max keeps the divisor at least 1, so a ringFormTicks of 0 cannot divide by
            // zero. With ringFormTicks 20 at age 10 and tickDelta 0, the value fed to the easing
            // is 0.5.
            float grow = (float) Easing.outCubic(class_3532.method_15363(
                    (age + tickDelta) / Math.max(1f, Curses.CONFIG.kuchi.ringFormTicks), 0f, 1f));
            // Stays 1 until the crack. After that, the input grows by 1/12 per tick, so at 6 ticks
            // after cracking it is 0.5. Every alpha below is multiplied by this value.
            float fade = cracked >= 0
                    ? 1f - class_3532.method_15363((age - cracked + tickDelta) / 12f, 0f, 1f) : 1f;
            // After cracking, the ring keeps drawing its fade even if the state drops back to RING_NONE.
            if (state == Kuchisake.RING_NONE && cracked < 0) return;
            // Only RING_FORMING scales by grow; RING_UP and a cracked ring draw at the full
            // configured radius.
            float radius = r * (state == Kuchisake.RING_FORMING ? grow : 1f);

            class_243 center = kuchi.ringCenter();
            // rel is only used by the standing band; the ground rings take center and camPos
            // separately.
            class_243 rel = center.method_1020(camPos);
            // One angle drives all the motion: the pale ring turns the opposite way 1.6 times as
            // fast, and the band turns twice as fast.
            float spin = (age + tickDelta) * 0.01f;
            // two counter-rotating ground rings
            class_287 buf = Draw.glow(Fx.RING, Draw.Blend.ADD, true);
            // Both rings go into one shared glow buffer before a single Draw.end. The pale ring's
            // size factor of 1.94 against 2 keeps it slightly inside the white one.
            GroundFx.flat(buf, matrices, center, camPos, radius * 2f, spin, Draw.argb(0.75 * fade, RING_WHITE), "curse.kuchiring");
            GroundFx.flat(buf, matrices, center, camPos, radius * 1.94f, -spin * 1.6f, Draw.argb(0.35 * fade, RING_PALE), "curse.kuchiring");
            Draw.end();
            // standing band while the ring is open or cracking
            if (state == Kuchisake.RING_UP || cracked >= 0) {
                // w varies around 2.6 with an amplitude of 0.15, driven by (age + tickDelta) *
                // 0.2.
                float w = 2.6f + 0.15f * class_3532.method_15374((age + tickDelta) * 0.2f);
                class_287 bb = Draw.glow(Fx.BEAM, Draw.Blend.ADD, true);
                // With face culling off, the band's faces stay visible from inside and outside the
                // ring. Culling is switched back on right after Draw.end so later draws are
                // unaffected.
                RenderSystem.disableCull();
                Draw.band(bb, matrices, rel, radius, 0f, w, 64, 6.0f,
                        spin * 2f, Draw.argb(0.22 * fade, RING_WHITE));
                Draw.end();
                RenderSystem.enableCull();
            }
            // Depth testing is left enabled on return, whatever state the glow buffers set while
            // drawing.
            RenderSystem.enableDepthTest();
            // Counts only frames that reached the drawing code; the early return for an uncracked
            // RING_NONE is not counted.
            ringFrames++;
        }
    }

    // ====================================================================
    // C5 Land God effects (motes / stomp / offering / whip fan / tatari)
    // ====================================================================

    /** Per-tick Land God motes: core sparks in phase 23, drifting ash every
     *  9 ticks. */
    static void tickGod(LandGod g, byte phase, float pt) {
        // Each branch is gated by a modulo on field_6012. At a value of 18, for example, the
        // even-value spark branch (in EXPOSED) and the multiple-of-9 ash branch both fire in the
        // same call.
        if (phase == CurseEntity.EXPOSED && g.field_6012 % 2 == 0) {
            QuateroParticle.spawn("curse_core",
                    CurseClient.core(g).method_1031(R.nextGaussian() * 0.1, R.nextGaussian() * 0.1, R.nextGaussian() * 0.1),
                    new class_243(0, 0.01, 0), 6)
                    .glow().size(0.09f, 0.02f).color(0xFFF4D0, GOLD).alpha(0.95f);
        }
        if (g.field_6012 % 9 == 0) {
            QuateroParticle.spawnBudget("curse_ash",
                    g.method_19538().method_1031(R.nextGaussian() * 0.4, 1.4 + R.nextDouble() * 0.8, R.nextGaussian() * 0.4),
                    new class_243(R.nextGaussian() * 0.005, -0.01, R.nextGaussian() * 0.005), 40)
                    .size(0.03f, 0.02f).color(0xC8D0A0, MOSS).alpha(0.6f);
        }
    }

    /**
     * TatariMark uses this to pick its anchor and falls back to the god itself when the result is
     * null.
     */
    static class_1297 shrineOf(LandGod g) {
        return LandGodFx.shrineOf(g);
    }

    static void phaseGod(LandGod g, byte from, byte to) {
        // A fresh view is built on each call, so each stomp reads the config as it stands at that
        // moment.
        CurseConfigView cfg = new CurseConfigView();
        if (to == CurseEntity.HEAVY_LEAP) { // stomp: ground rings and ash
            class_243 gnd = CurseClient.groundOf(g, 3.0);
            // gnd is null when CurseClient.groundOf finds nothing within 3.0. In that case the
            // rings are still drawn, passing null as their ground and using the god's own position
            // raised by 0.06. With a stompRadius of 4, the two rings reach 4.4 and 6.0.
            class_243 c = gnd != null ? gnd.method_1031(0, 0.05, 0) : g.method_19538().method_1031(0, 0.06, 0);
            CurseClient.landRing(c, gnd, GOLD_LO, 0.3f, cfg.stompRadius() * 1.1f, 12, true);
            CurseClient.landRing(c, gnd, 0x0E0914, 0.2f, cfg.stompRadius() * 1.5f, 18, false);
            // Checking gnd != null in the loop condition spawns zero ash particles when there is
            // no ground. Otherwise 24 directions are spaced 15 degrees apart.
            for (int i = 0; gnd != null && i < 24; i++) {
                double ang = (i / 24.0) * Math.PI * 2.0;
                class_243 a = new class_243(Math.cos(ang), 0, Math.sin(ang));
                QuateroParticle.spawn("curse_ash", c.method_1019(a.method_1021(0.8)), a.method_1021(0.16).method_1031(0, 0.06, 0), 24)
                        .size(0.07f, 0.03f).color(0x6A6050, 0x3A3428).gravity(0.004f).drag(0.9f).alpha(0.9f);
            }
            if (CurseClient.near(g, 16.0)) PostFx.shake(0.55f, 9);
        }
        // This test is independent of the HEAVY_LEAP branch; since `to` holds a single value, at
        // most one of the two fires.
        if (to == CurseEntity.BITE) { // paper scattered in front of the god
            class_243 p = g.method_19538().method_1031(0, 1.4, 0)
                    .method_1019(class_243.method_1030(0f, g.method_43078()).method_1021(2.5));
            for (int i = 0; i < 10; i++) {
                QuateroParticle.spawn("paper",
                        p.method_1031(R.nextGaussian() * 0.8, R.nextGaussian() * 0.3, R.nextGaussian() * 0.8),
                        new class_243(R.nextGaussian() * 0.06, 0.03, R.nextGaussian() * 0.06), 26)
                        .size(0.07f, 0.05f).color(0xF2F0E8, 0xD0C8B0).spin((R.nextFloat() - 0.5f) * 0.5f)
                        .gravity(0.004f).alpha(0.95f);
            }
        }
    }

    /** local view of the Land God stomp settings */
    @Environment(EnvType.CLIENT)
    static final class CurseConfigView {
        float stompRadius() {
            return Curses.CONFIG.landGod.stompRadius;
        }

        int stompTicks() {
            return Curses.CONFIG.landGod.stompWindupTicks;
        }
    }

    /**
     * Called once per broken prop. The 16 paper pieces live 30 to 39 ticks, because nextInt(10)
     * yields 0 to 9, and the 10 ash pieces fall with a heavier gravity (0.02 against 0.005).
     */
    static void offeringBroken(LandGodProp p) {
        class_243 c = p.method_19538().method_1031(0, 0.5, 0);
        for (int i = 0; i < 16; i++) {
            QuateroParticle.spawn("paper", c,
                    new class_243(R.nextGaussian() * 0.09, 0.08 + R.nextDouble() * 0.08, R.nextGaussian() * 0.09), 30 + R.nextInt(10))
                    .size(0.07f, 0.05f).color(0xF4F0E4, 0xC8B890).spin((R.nextFloat() - 0.5f) * 0.5f)
                    .gravity(0.005f).alpha(0.95f);
        }
        for (int i = 0; i < 10; i++) {
            QuateroParticle.spawn("curse_ash", c,
                    new class_243(R.nextGaussian() * 0.1, 0.1, R.nextGaussian() * 0.1), 24)
                    .size(0.08f, 0.04f).color(0x8A8478, 0x4A463E).gravity(0.02f).alpha(0.95f);
        }
        Fx.ring3d(p.method_19538().method_1031(0, 0.05, 0), GOLD, 0.2f, 1.6f, 12, true);
    }

    /** one ground-snapped point of the whip fan, relative to the camera; null
     *  where there is no ground */
    static class_243 fanPoint(class_243 apex, double apexY, class_243 dir, double len, class_243 camPos) {
        // Only the x and z parts of dir are used, so the point lies at horizontal distance len
        // from apex. For example, apex x 10, z 5 with dir (0, 0, 1) and len 6 gives x 10, z 11.
        double x = apex.field_1352 + dir.field_1352 * len, z = apex.field_1350 + dir.field_1350 * len;
        double gy = GroundFx.y(GroundFx.NEAR, x, apexY, z);
        // A NaN height means no ground was found. The null return makes WhipFan skip every segment
        // that touches this ray.
        if (Double.isNaN(gy)) return null;
        // The cell is marked only for points that found ground, before the camera-relative vector
        // is built.
        CurseClient.markCell("curse.whipfan", GroundFx.NEAR, x, gy, z);
        return new class_243(x - camPos.field_1352, gy + GroundFx.lift(camPos, x, z) + 0.02 - camPos.field_1351, z - camPos.field_1350);
    }

    /** whip-fan telegraph: a gold fan in the god's facing that grows to
     *  whipRange over the windup, with a brighter outer edge. */
    @Environment(EnvType.CLIENT)
    static final class WhipFan implements Fx.Effect {
        final LandGod god;
        int age;

        WhipFan(LandGod g) {
            this.god = g;
            // Counted at construction, so the tally is of fans created, not of frames drawn.
            whipFans++;
        }

        @Override
        public boolean tick() {
            age++;
            // Age is incremented first, so the fan lives through ages 1 to whipWindupTicks + 3.
            // With a windup of 20, the last tick returning true is age 23. The fan also ends as
            // soon as the god leaves WINDUP or is removed.
            return age < Curses.CONFIG.landGod.whipWindupTicks + 4
                    && !god.method_31481() && god.phase() == CurseEntity.WINDUP;
        }

        @Override
        public void render(class_4587 matrices, class_4184 camera, class_243 camPos, float tickDelta) {
            CurseConfig.LandGod cfg = Curses.CONFIG.landGod;
            float warn = (float) Easing.outCubic(class_3532.method_15363(
                    (age + tickDelta) / Math.max(1f, cfg.whipWindupTicks), 0f, 1f));
            float pulse = 0.6f + 0.4f * class_3532.method_15374((age + tickDelta) * 1.3f);
            class_243 gp = god.method_30950(tickDelta);
            // Without a ground height under the god, nothing is drawn this frame, unlike
            // TatariMark, which falls back to the entity's own height.
            double baseY = CurseClient.omenY(gp.field_1352, gp.field_1351, gp.field_1350);
            if (Double.isNaN(baseY)) return;
            float yaw = class_3532.method_16439(tickDelta, god.field_6220, god.field_6283);
            // 16 segments need 17 rays, which is why the edge arrays hold segs + 1 points. Ray i
            // sits at yaw - halfAngle + 2 * halfAngle * i / 16. With a half angle of 45, i = 8
            // gives exactly yaw, and i = 0 and i = 16 give the two outer edges.
            int segs = 16;
            Matrix4f pose = matrices.method_23760().method_23761();
            class_287 buf = Draw.glow(Draw.WHITE, Draw.Blend.ADD, true);
            // L scales the whole fan by warn, so the fan grows outward from the god over the
            // windup.
            float L = cfg.whipRange * warn;
            class_243 apex = new class_243(gp.field_1352 - camPos.field_1352,
                    baseY + GroundFx.lift(camPos, gp.field_1352, gp.field_1350) + 0.02 - camPos.field_1351, gp.field_1350 - camPos.field_1350);
            class_243[] edgeO = new class_243[segs + 1], edgeI = new class_243[segs + 1];
            for (int i = 0; i <= segs; i++) {
                float ry = yaw - cfg.whipHalfAngle + 2f * cfg.whipHalfAngle * i / segs;
                class_243 d = class_243.method_1030(0f, ry);
                edgeO[i] = fanPoint(gp, baseY, d, L, camPos);
                // The inner edge sits at 0.93 of the length; at L = 10 it is at 9.3, leaving a
                // 0.7-wide bright rim.
                edgeI[i] = fanPoint(gp, baseY, d, L * 0.93, camPos);
            }
            for (int i = 0; i < segs; i++) {
                class_243 o1 = edgeO[i], o2 = edgeO[i + 1], i1 = edgeI[i], i2 = edgeI[i + 1];
                // A segment with any ray lacking ground drops both its fill and its rim, leaving a
                // gap in the fan.
                if (o1 == null || o2 == null || i1 == null || i2 == null) continue;
                // Passing apex twice collapses the quad into a triangle from the god to the outer
                // edge. It is much fainter (0.12 times pulse) than the rim (0.6 times pulse).
                Draw.quad(buf, pose, apex, apex, o2, o1, 0, 0, 1, 1, Draw.argb(0.12 * pulse, GOLD));
                // outer edge, skipped across ground steps
                if (GroundFx.step(o1.field_1351, o2.field_1351, i2.field_1351, i1.field_1351)) continue;
                Draw.quad(buf, pose, i1, i2, o2, o1, 0, 0, 1, 1, Draw.argb(0.6 * pulse, GOLD));
            }
            Draw.end();
            RenderSystem.enableDepthTest();
        }
    }

    /** tatari mark: gold ground circle and standing column at the shrine (or
     *  the god), pulsing faster as the count runs out, with a shrinking inner
     *  ring. */
    @Environment(EnvType.CLIENT)
    static final class TatariMark implements Fx.Effect {
        final LandGod god;
        int age;

        TatariMark(LandGod g) {
            this.god = g;
            // Counted once per mark created.
            tatariMarks++;
        }

        @Override
        public boolean tick() {
            age++;
            // The mark lives through ages 1 to tatariTicks + 5, or until the god leaves TATARI or
            // is removed.
            return age < Curses.CONFIG.landGod.tatariTicks + 6
                    && !god.method_31481() && god.phase() == CurseEntity.TATARI;
        }

        @Override
        public void render(class_4587 matrices, class_4184 camera, class_243 camPos, float tickDelta) {
            class_1297 pl = shrineOf(god);
            // The anchor is the shrine when shrineOf finds one, otherwise the god.
            class_243 pp = pl != null ? pl.method_30950(tickDelta) : god.method_30950(tickDelta);
            double feetYd = CurseClient.omenY(pp.field_1352, pp.field_1351, pp.field_1350);
            // If no ground height is found, the anchor's own y is used, so the mark is still
            // drawn.
            class_243 feet = new class_243(pp.field_1352, Double.isNaN(feetYd) ? pp.field_1351 : feetYd, pp.field_1350);
            float r = Curses.CONFIG.landGod.tatariRadius;
            // This is a linear fraction of the count, with no easing, and Math.max guards against
            // a tatariTicks of 0.
            float warn = class_3532.method_15363((age + tickDelta) / Math.max(1f, Curses.CONFIG.landGod.tatariTicks), 0f, 1f);
            // The pulse rate rises from 0.4 to 1.6 per tick as warn goes from 0 to 1, so the
            // flashing speeds up toward the end of the count.
            float pulse = 0.55f + 0.45f * class_3532.method_15374((age + tickDelta) * (0.4f + 1.2f * warn));
            // ground rune circle
            class_287 buf = Draw.glow(Fx.RING, Draw.Blend.ADD, true);
            // The outer circle's alpha climbs from 0.35 to 0.8, before the pulse is applied, as
            // the count runs down.
            GroundFx.flat(buf, matrices, feet, camPos, r * 2f, (age + tickDelta) * 0.02f, Draw.argb((0.35 + 0.45 * warn) * pulse, GOLD), GroundFx.WIDE, "curse.tatari");
            // The inner ring's size falls from 2r to 0; with r = 5 and warn 0.5 it is 5. It is
            // dropped once warn reaches 0.98, when it would be nearly invisible.
            if (warn < 0.98f) GroundFx.flat(buf, matrices, feet, camPos, r * 2f * (1f - warn), 0f, Draw.argb(0.5 * pulse, 0xFFF0C0), "curse.tatari");
            Draw.end();
            // rune column above the mark
            class_243 col = feet.method_1031(0, 0.05, 0).method_1020(camPos);
            // The column's two size arguments grow from 0.8 and 5.0 to 2.2 and 11.0 over the
            // count.
            Draw.standing(Draw.glow(Fx.BEAM, Draw.Blend.ADD, true), matrices, camera, col,
                    0.8f + 1.4f * warn, 5.0f + 6.0f * warn, 0, 0, 1, 1, Draw.argb(0.5 * pulse, GOLD));
            Draw.end();
            RenderSystem.enableDepthTest();
        }
    }

    // ====================================================================
    // C5 cursed womb (motes / field / hatch)
    // ====================================================================

    /** Per-tick womb motes: wisps on the ground around it, a pulse ring every
     *  20 ticks, and blood and core sparks in phase 25. */
    static void tickWomb(CursedWomb w, byte phase, float pt) {
        // Every fourth value of field_6012, one wisp is placed at a random angle and a random
        // distance of 1.2 to 5.2 from the womb.
        if (w.field_6012 % 4 == 0) {
            double ang = R.nextDouble() * Math.PI * 2.0, rr = 1.2 + R.nextDouble() * 4.0;
            double by = CurseClient.omenY(w.method_23317() + Math.cos(ang) * rr, w.method_23318(), w.method_23321() + Math.sin(ang) * rr);
            class_243 b = new class_243(w.method_23317() + Math.cos(ang) * rr, by + 0.06, w.method_23321() + Math.sin(ang) * rr);
            // b is built even when by is NaN, but it is only used after the NaN check, so no wisp
            // is spawned where there is no ground.
            if (!Double.isNaN(by)) QuateroParticle.spawnBudget("curse_wisp", b, new class_243(Math.cos(ang) * 0.03, 0.002, Math.sin(ang) * 0.03), 40)
                    .size(0.12f, 0.3f).color(BLOOD_HI, FLESH).alpha(0.5f);
        }
        // This pulse ring fires every 20th value of field_6012 in every phase, not only during
        // HATCH.
        if (w.field_6012 % 20 == 0) Fx.ring3d(w.method_19538().method_1031(0, 0.05, 0), BLOOD_HI, 0.8f, 2.6f, 18, true);
        if (phase == CurseEntity.HATCH) {
            if (w.field_6012 % 2 == 0) {
                QuateroParticle.spawn("ts_blood", w.method_19538().method_1031(R.nextGaussian() * 0.4, 1.4, R.nextGaussian() * 0.4),
                        new class_243(R.nextGaussian() * 0.04, 0.02, R.nextGaussian() * 0.04), 26)
                        .size(0.08f, 0.04f).color(BLOOD_HI, BLOOD).gravity(0.02f).alpha(0.95f);
                QuateroParticle.spawn("curse_core", w.method_19538().method_1031(0, 1.0, 0),
                        new class_243(R.nextGaussian() * 0.03, 0.05, R.nextGaussian() * 0.03), 10)
                        .glow().size(0.1f, 0.03f).color(0xFF6080, CRIMSON).alpha(0.9f);
                // Counts each HATCH spawn pair in the shared CurseClient tally.
                CurseClient.telegraphMotes++;
            }
        }
    }

    static void phaseWomb(CursedWomb w, byte from, byte to) {
        // The burst keys on the phase being left, so leaving SUMMON for any next phase sprays 18
        // blood particles.
        if (from == CurseEntity.SUMMON) {
            for (int i = 0; i < 18; i++) {
                QuateroParticle.spawn("ts_blood", w.method_19538().method_1031(0, 0.6, 0),
                        new class_243(R.nextGaussian() * 0.12, 0.1 + R.nextDouble() * 0.1, R.nextGaussian() * 0.12), 26)
                        .size(0.07f, 0.04f).color(BLOOD_HI, BLOOD).gravity(0.03f).alpha(0.95f);
            }
        }
    }

    /** the womb's field: two counter-rotating ground rings, drawn only when
     *  the camera is within fieldRadius + 24 blocks. */
    @Environment(EnvType.CLIENT)
    static final class WombField implements Fx.Effect {
        final CursedWomb w;
        int age;

        WombField(CursedWomb w) {
            this.w = w;
        }

        @Override
        public boolean tick() {
            age++;
            // There is no age cap: age > 0 holds on every call, so the field lasts until the womb
            // is removed or method_5805 returns false.
            return age > 0 && !w.method_31481() && w.method_5805();
        }

        @Override
        public void render(class_4587 matrices, class_4184 camera, class_243 camPos, float tickDelta) {
            float r = Curses.CONFIG.womb.fieldRadius;
            // The squared form avoids a square root. For example, a fieldRadius of 8 compares
            // against 32 squared, which is 1024.
            if (camPos.method_1025(w.method_19538()) > (r + 24) * (r + 24)) return;
            class_243 gp = w.method_30950(tickDelta);
            float dread = 0.6f + 0.4f * class_3532.method_15374((w.field_6012 + tickDelta) * 0.15f);
            // This uses ALPHA blending rather than the ADD used by the other ground rings, so the
            // dark blood and flesh colours darken the ground instead of brightening it.
            class_287 buf = Draw.glow(Fx.RING, Draw.Blend.ALPHA, true);
            // The outer ring turns at 0.004 per tick, and the inner ring turns the other way at
            // twice that rate. Both are driven by the womb's field_6012 rather than by age.
            GroundFx.flat(buf, matrices, gp, camPos, r * 2f, (w.field_6012 + tickDelta) * 0.004f, Draw.argb(0.45 * dread, BLOOD), GroundFx.WIDE, "curse.wombfield");
            GroundFx.flat(buf, matrices, gp, camPos, r * 1.2f, -(w.field_6012 + tickDelta) * 0.008f, Draw.argb(0.3 * dread, FLESH), GroundFx.WIDE, "curse.wombfield");
            Draw.end();
            RenderSystem.enableDepthTest();
            // Counts only frames past the distance cull.
            fieldFrames++;
        }
    }

    /** the hatching burst: blood, flesh chunks, two rings and a camera shake */
    static void hatchBurst(class_243 c) {
        // 40 blood particles live 30 to 43 ticks, with a first size argument between 0.08 and
        // 0.13.
        for (int i = 0; i < 40; i++) {
            QuateroParticle.spawn("ts_blood", c.method_1031(0, 0.8, 0),
                    new class_243(R.nextGaussian() * 0.2, 0.15 + R.nextDouble() * 0.2, R.nextGaussian() * 0.2), 30 + R.nextInt(14))
                    .size(0.08f + R.nextFloat() * 0.05f, 0.04f).color(BLOOD_HI, BLOOD).gravity(0.035f).alpha(0.95f);
        }
        // The 12 larger chunks fade from FLESH to BLOOD and spin while falling.
        for (int i = 0; i < 12; i++) {
            QuateroParticle.spawn("curse_ash", c.method_1031(0, 0.8, 0),
                    new class_243(R.nextGaussian() * 0.15, 0.2 + R.nextDouble() * 0.1, R.nextGaussian() * 0.15), 30)
                    .size(0.14f, 0.08f).color(FLESH, BLOOD).spin((R.nextFloat() - 0.5f) * 0.4f).gravity(0.04f).alpha(1f);
        }
        Fx.ring3d(c.method_1031(0, 0.05, 0), CRIMSON, 0.5f, 5.0f, 18, true);
        Fx.ring3d(c.method_1031(0, 0.05, 0), 0x0E0914, 0.5f, 7.0f, 24, false);
        // The shake here is not gated on CurseClient.near, unlike the stomp and ring-crack shakes,
        // so it fires whenever this is called.
        PostFx.shake(0.6f, 12);
    }

    // ---- finger bearer: delegated to FingerFx ----
    static void tickFinger(FingerBearer f, byte phase, float pt) {
        // Both finger bearer hooks forward their arguments unchanged to FingerFx.
        FingerFx.tickFinger(f, phase, pt);
    }

    static void phaseFinger(FingerBearer f, byte from, byte to) {
        FingerFx.phaseFinger(f, from, to);
    }

}
