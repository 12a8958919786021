/*
 * Client-side visuals for a fuse-then-detonate sequence tied to an orb entity. onFx consumes a
 * packet and either registers a Fuse in the shared FUSES list or drops it and runs boom. boom
 * spawns the Dome effect, flash, shake, ejecta, an optional ground trace and a delayed sound. tick
 * must run each client tick: it expires old fuses, spawns motes and recomputes splitK, edgeK and
 * redLeft, which hudUnder reads to draw the screen split, while render draws the fuse bodies.
 * beforePost keeps the monochrome effect on while monoLeft counts down, and clear resets all of
 * this static state.
 */
package net.quatero.technique.gojo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Shaders;
import net.quatero.technique.gojo.BlueOrbEntity;
import net.quatero.technique.gojo.GojoSounds;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

/**
 * Unlimited visuals: the fuse phase (closing ring, spinning red / blue core),
 * the detonation (flash, shake, dome, ejecta, delayed sound), the ground
 * trace decal, and the screen red / blue split with edge strength.
 */
@Environment(EnvType.CLIENT)
final class UnlimitedFx {

    private UnlimitedFx() {}

    /**
     * One shared random source for every particle position, direction and colour pick in this
     * class.
     */
    private static final net.minecraft.class_5819 R = net.minecraft.class_5819.method_43047();

    // The duality colours: red and blue
    private static final int SIDE_RED = 0xDE0545;
    private static final int SIDE_BLUE = 0x1486EA;

    // ---- fuse state ----
    @Environment(EnvType.CLIENT)
    private record Fuse(int orb, net.minecraft.class_243 center, double born) {}

    /**
     * Holds at most one entry per orb id, because onFx removes any match before adding. Entries
     * leave on detonation or, in tick, once ClientState.now() is more than 20 past born.
     */
    private static final java.util.List<Fuse> FUSES = new java.util.ArrayList<>();
    /**
     * Rewritten every tick from the strongest qualifying fuse, and 0 when there is none; hudUnder
     * draws nothing at or below 0.01.
     */
    static float splitK;
    /** True: red side on the left half of the screen. */
    static boolean redLeft = true;
    static float edgeK;                          // screen-edge effect strength
    /** Ticks of monochrome post effect left after a nearby detonation. */
    private static int monoLeft;

    /** Drop all unlimited FX / fuse state. */
    static void clear() {
        FUSES.clear();
        splitK = 0f;
        edgeK = 0f;
        monoLeft = 0;
    }

    // ---- dispatcher ----

    static void onFx(int orb, net.minecraft.class_2540 b) {
        // The read order must match the sender: kind, vector, radius, rule. Everything is read
        // before the world check, so the buffer is fully consumed even on the early return.
        byte kind = b.readByte();
        net.minecraft.class_243 at = GojoDraw.readVec(b);
        float radius = b.readFloat();
        byte rule = b.readByte();
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        if (c.field_1687 == null || c.field_1724 == null) return;
        // kind 0: fuse start, kind 1: detonation
        if (kind == 0) {
            // A repeated start for the same orb restarts its timer instead of adding a duplicate.
            FUSES.removeIf(f -> f.orb == orb);
            FUSES.add(new Fuse(orb, at, net.quatero.client.ClientState.now()));
            GojoClientState.unlFuseAt = net.quatero.client.ClientState.ticks;
            // Fuse start: a single closing ring
            net.quatero.client.render.Fx.ring(at, new org.joml.Vector3f(0, 1, 0),
                    0xED99F5, 4.5f, 1.2f, 12, true);
        } else if (kind == 1) {
            // Ends the fuse visuals at once; if the orb has no fuse this removes nothing.
            FUSES.removeIf(f -> f.orb == orb);
            GojoClientState.unlBoomAt = net.quatero.client.ClientState.ticks;
            GojoClientState.unlBoomSeen++;
            boom(at, radius, rule);
        }
    }

    /** The ground trace: swirl decal plus two rings at the decal's anchor. */
    static void trace(net.minecraft.class_243 from, float range) {
        // The decal spans range + 4 and the swirl scales with range * 1.5. place can return null,
        // and then no rings are drawn.
        GojoDraw.GroundDecal decal = GojoDraw.GroundDecal.place(from, range + 4f, PurpleFx.SWIRL,
                range * 1.5f, 0xB768D6, 0.5f, 600, "gojo.unlimited");
        if (decal != null) {
            // Rings sit slightly above the decal
            net.minecraft.class_243 at = new net.minecraft.class_243(decal.anchor.x, decal.anchor.y + 0.015, decal.anchor.z);
            net.quatero.client.render.Fx.ring(at, 0xD90FEC, 1.0f, range, 22, true);
            net.quatero.client.render.Fx.ring(at, 0xFFFFFF, 0.5f, range * 0.7f, 18, true);
        }
    }

    private static void boom(net.minecraft.class_243 at, float radius, int rule) {
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        double dist = c.field_1724.method_19538().method_1022(at);
        net.quatero.client.render.Fx.add(new Dome(at, radius), true);
        // Proximity falls linearly with distance, clamped to 0..1: 12 blocks gives 1.0, 30 gives
        // 0.7, 60 gives 0.2, and 72 or more gives 0.
        float prox = (float) net.minecraft.class_3532.method_15350(1.2 - dist / 60.0, 0, 1);
        if (dist < 64) {
            // The flash keeps a floor of 0.35: at 60 blocks, 0.9 * max(0.35, 0.2) = 0.315. Shake
            // has no floor and fades with prox alone.
            net.quatero.client.render.PostFx.flash(0xFFFFFF, 0.9f * Math.max(0.35f, prox), 4);
            net.quatero.client.render.PostFx.shake(1.2f * prox, 14);
            // Close to the detonation: brief monochrome screen
            if (dist < 48 && Q.q() > 0) monoLeft = 6;
        }
        // Ejecta: 60, scaled by quality
        int ej = Q.scale(60);
        for (int i = 0; i < ej; i++) {
            // A random direction with its vertical part damped to 0.6, normalised, then scaled to
            // a speed between 0.25 and 0.75.
            net.minecraft.class_243 dir = new net.minecraft.class_243(R.method_43059(),
                    R.method_43059() * 0.6, R.method_43059()).method_1029()
                    .method_1021(0.25 + 0.5 * R.method_43058());
            // Every third particle is a chip, the rest glow motes
            if (i % 3 == 0) {
                net.quatero.client.render.QuateroParticle.spawn("chip", at,
                        dir, 50 + R.method_43048(30)).size(0.42f, 0.1f)
                        .color(0x24046A).gravity(0.006f).drag(0.96f).spin(0.2f)
                        .fade(0.05f, 0.7f);
            } else {
                // Motes alternate colour: i % 3 == 1 is pink and i % 3 == 2 is near-white.
                net.quatero.client.render.QuateroParticle.spawn("glow_mote", at,
                        dir, 40 + R.method_43048(40)).glow().size(0.4f, 0.05f)
                        .color(i % 3 == 1 ? 0xED99F5 : 0xFBF3FC)
                        .fade(0.05f, 0.7f);
            }
        }
        // Only rule 0 leaves a ground trace, sized by the detonation radius. The sound below is
        // scheduled 8 later and re-checks the player, because the player may be gone by then.
        if (rule == 0) trace(at, radius);
        // Delayed detonation sound
        GojoDraw.later(8, () -> { if (c.field_1724 != null) GojoDraw.sound(
                GojoSounds.PURPLE_UNLIMITED, at, 5, 1); });
    }

    // ---- per-tick maintenance ----

    /** Fuse particles + screen split / edge tracking. */
    static void tick() {
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        if (c.field_1687 == null || c.field_1724 == null) return;
        double now = net.quatero.client.ClientState.now();
        FUSES.removeIf(f -> now - f.born > 20);
        float wantSplit = 0, wantEdge = 0;
        net.minecraft.class_243 eye = c.field_1724.method_33571();
        for (Fuse f : FUSES) {
            double age = now - f.born;
            double dist = eye.method_1022(f.center);
            // Eases from 0 to 1 over the first 3 units of fuse age.
            double ramp = Easing.outCubic(Math.min(1, age / 3.0));
            // Only fuses of an orb the local view owns drive the split / edge
            boolean mine = net.quatero.client.render.OmenView.own(c.field_1687.method_8469(f.orb) instanceof
                    BlueOrbEntity bo ? bo.ownerEntityId() : -1);
            // Split strength falls from ramp at distance 0 to 0.6 * ramp at 24 blocks, and the
            // strongest fuse wins. Every qualifying fuse rewrites redLeft, so the last one in list
            // order sets the side.
            if (dist <= 24 && mine) {
                wantSplit = Math.max(wantSplit, (float) (ramp * (1 - dist / 24 * 0.4)));
                // Which side is which — relative to where the camera faces
                float yaw = c.field_1773.method_19418().method_19330();
                net.minecraft.class_243 rel = f.center.method_1020(c.field_1724.method_19538());
                // The bearing from player to fuse, taken with atan2(-x, z), minus the camera yaw.
                // A wrapped result of zero or below puts red on the left.
                float ang = (float) Math.toDegrees(Math.atan2(-rel.field_1352, rel.field_1350)) - yaw;
                redLeft = net.minecraft.class_3532.method_15393(ang) <= 0;
            }
            // Edge strength drops linearly to 0 at 16 blocks: a fully ramped fuse 8 blocks away
            // gives 0.5.
            if (dist <= 16 && mine) wantEdge = Math.max(wantEdge, (float) (ramp * (1 - dist / 16)));
            // Red / blue motes around the fuse
            if (R.method_43048(2) == 0) {
                // The mote ring tightens with age, from radius 2.9 at age 0 to 0.5 at age 14.
                double r = 2.4 * (1 - age / 14.0) + 0.5;
                double a = R.method_43058() * 6.28;
                net.quatero.client.render.QuateroParticle.spawnBudget("glow_mote",
                        f.center.method_1031(Math.cos(a) * r, R.method_43059() * 0.4, Math.sin(a) * r),
                        net.minecraft.class_243.field_1353, 8).glow().size(0.2f, 0.03f)
                        .color(R.method_43056() ? SIDE_RED : SIDE_BLUE).fade(0.1f, 0.5f);
            }
        }
        // Because both values are overwritten rather than decayed, split and edge vanish the tick
        // after the last qualifying fuse expires or moves out of range.
        splitK = wantSplit; edgeK = wantEdge;
        // boom sets 6, so the monochrome effect lasts about six ticks.
        if (monoLeft > 0) monoLeft--;
    }

    /** Forces the monochrome post effect while monoLeft runs. */
    static void beforePost(float td) {
        // Uses max so a stronger mono value set elsewhere is never lowered.
        if (monoLeft > 0) net.quatero.client.render.PostFx.mono = Math.max(net.quatero.client.render.PostFx.mono, 1);
    }

    // ---- 3D effects ----

    /** Fuse body: glowing core, counter-spinning red / blue rings and orbiting arcs. */
    static void render(class_4587 ms, class_4184 cam, float td) {
        // Skips all drawing when there are no fuses or the glow shader is unavailable.
        if (FUSES.isEmpty() || Shaders.GLOW == null) return;
        class_243 camPos = cam.method_19326();
        double time = ClientState.time(td);
        for (Fuse f : FUSES) {
            // grow runs 0 to 1 over 14 units. The spin rate accelerates from 0.25 to 1.15 as grow
            // reaches 1, while fade shrinks the rings and arcs.
            double grow = Math.min(1, (time - f.born) / 14.0);
            class_243 rel = f.center.method_1020(camPos);
            float fade = (float) (1 - Easing.inCubic(grow));
            double spin = (time - f.born) * (0.25 + 0.9 * grow * grow);
            // Core glow
            class_287 core = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
            // The purple outer core grows from 2.6 to 5.6 and the white inner core from 1 to 1.9
            // as grow reaches 1.
            Draw.billboard(core, ms, cam, rel, 2.6f + 3f * (float) grow, 2.6f + 3f * (float) grow,
                    0, 0, 0, 1, 1, Draw.argb(0.35 + 0.4 * grow, 0xD90FEC));
            Draw.billboard(core, ms, cam, rel, 1f + 0.9f * (float) grow, 1f + 0.9f * (float) grow,
                    0, 0, 0, 1, 1, Draw.argb(0.5 + 0.5 * grow, 0xFFFFFF));
            Draw.end();
            // Red and blue rings spinning against each other
            class_287 rings = Draw.glow(BlueFx.THIN, Draw.Blend.ADD, true);
            // With fade 1 the red ring is 3.8 * 1.1428572 ≈ 4.34 and the blue ring ≈ 3.09; with
            // fade 0 they are ≈ 2.51 and ≈ 1.71.
            float redSize = (2.2f + 1.6f * fade) * 1.1428572f;
            float blueSize = (1.5f + 1.2f * fade) * 1.1428572f;
            Draw.billboard(rings, ms, cam, rel, redSize, redSize, (float) spin, 0, 0, 1, 1,
                    Draw.argb(0.9, SIDE_RED));
            Draw.billboard(rings, ms, cam, rel, blueSize, blueSize, (float) -spin, 0, 0, 1, 1,
                    Draw.argb(0.9, SIDE_BLUE));
            Draw.end();
            // Six animated arcs orbiting in the camera plane
            class_287 arcs = Draw.glow(BlueFx.ARC, Draw.Blend.ALPHA, true);
            // Cycles through 4 frames of the arc texture, each a quarter of its width in u.
            int frame = Math.floorMod((int) (time * 0.8), 4);
            for (int i = 0; i < 6; i++) {
                // Even arcs follow spin at radius 1.9; odd arcs turn the other way 1.3 times
                // faster at radius 1.3. All six are spaced 60 degrees apart, and their radii
                // shrink to 40% as fade reaches 0.
                double a = (i % 2 == 0 ? spin : -spin * 1.3) + i * Math.PI / 3.0;
                double r = (i % 2 == 0 ? 1.9 : 1.3) * (0.4 + 0.6 * fade);
                class_243 p = rel.method_1019(GojoDraw.camRight(cam).method_1021(Math.cos(a) * r))
                        .method_1019(GojoDraw.camUp(cam).method_1021(Math.sin(a) * r));
                // Rotating by a - π/2 lines each arc up along its orbit.
                Draw.billboard(arcs, ms, cam, p, 1.3f, 0.33f, (float) (a - Math.PI / 2),
                        Draw.frameU(frame, 4), 0, Draw.frameU(frame, 4) + 0.25f, 1,
                        Draw.argb(0.9, i % 2 == 0 ? 0xF1A2A7 : 0xA6ECF9));
            }
            Draw.end();
        }
    }

    /**
     * True while the orb still has a fuse entry, that is before detonation or expiry.
     */
    static boolean fusing(int orbId) {
        for (Fuse f : FUSES) {
            if (f.orb == orbId) return true;
        }
        return false;
    }

    /** Screen split: red / blue edge glow on either half plus a thin centre line. */
    static void hudUnder(class_332 ctx) {
        if (splitK <= 0.01f) return;
        int w = ctx.method_51421();
        int h = ctx.method_51443();
        int left = redLeft ? SIDE_RED : SIDE_BLUE;
        int right = redLeft ? SIDE_BLUE : SIDE_RED;
        // Peaks at 0.36 when splitK is 1.
        float alpha = class_3532.method_15363(0.36f * splitK, 0f, 1f);
        GojoGui.edgeX(ctx, 0f, w / 2f, 0f, h, left & 0xFFFFFF, alpha, 1.3);
        GojoGui.edgeX(ctx, w, w / 2f, 0f, h, right & 0xFFFFFF, alpha, 1.3);
        // A one-pixel centre line whose alpha byte is 0.4 * splitK * 255, which is 102 at full
        // split.
        ctx.method_25294(w / 2, 0, w / 2 + 1, h, (int) (0.4f * splitK * 255f) << 24 | 0xFFFFFF);
    }

    /** Detonation dome: an expanding white flash with concentric fading shells. */
    @Environment(EnvType.CLIENT)
    private static final class Dome implements net.quatero.client.render.Fx.Effect {
        /**
         * tick reports the dome alive until age reaches LIFE.
         */
        final net.minecraft.class_243 pos; final float radius; int age; static final int LIFE = 24;
        Dome(net.minecraft.class_243 a, float r) { pos = a; radius = r; }
        public boolean tick() { return ++age < LIFE; }
        public void render(net.minecraft.class_4587 m, net.minecraft.class_4184 cam, net.minecraft.class_243 cp, float td) {
            // t runs 0 to 1 over the dome's life. grow reaches 1 by t = 0.4, so the flash reaches
            // its full diameter of 2 * radius early.
            double t = (age + td) / (float) LIFE;
            double grow = Easing.outQuint(Math.min(1, t * 2.5));
            float size = (float) (radius * 2 * grow);
            net.minecraft.class_243 rel = pos.method_1020(cp);
            // Flash
            class_287 blob = Draw.glow(Draw.BLOB, Draw.Blend.ADD, false);
            if (Q.high()) { // high quality: outer bloom
                Draw.billboard(blob, m, cam, rel, size * 1.15f, size * 1.15f,
                        0, 0, 0, 1, 1, Draw.argb(0.6 * (1 - Easing.inCubic(t)), 0xD90FEC));
            }
            // The white flash fades faster than the bloom and is gone by t ≈ 0.77.
            Draw.billboard(blob, m, cam, rel, size, size,
                    0, 0, 0, 1, 1, Draw.argb(0.95 * (1 - Easing.inCubic(Math.min(1, t * 1.3))), 0xFFFFFF));
            Draw.end();
            // At the lowest quality only the flash is drawn and the shells are skipped.
            if (Q.q() == 0) return;
            // Concentric shells
            class_287 shells = Draw.glow(BlueFx.THIN, Draw.Blend.ADD, false);
            for (int i = 0; i < 4; i++) {
                // Each shell is 16% smaller than the last, and their alphas start at 0.85, 0.7,
                // 0.55 and 0.4 before the shared fade.
                float s = size * (1 - 0.16f * i) * 1.1428572f;
                Draw.billboard(shells, m, cam, rel, s, s,
                        0, 0, 0, 1, 1, Draw.argb((0.85 - 0.15 * i) * (1 - Easing.inCubic(t)), 0xFFFFFF));
            }
            Draw.end();
        }
    }
}
