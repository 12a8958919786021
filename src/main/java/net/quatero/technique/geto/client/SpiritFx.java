/*
 * Client-side visual effects (particles, ribbons, billboards and ground rings) that are started
 * through static on* entry points, each of which either spawns particles at once or registers a
 * ticking Fx.Effect. Effects keep only entity ids and look the entities up in the current client
 * world on every tick and render, so a caster or target that disappears makes the effect stop or
 * skip drawing. Orb effects are also tracked per caster in ORBS, which lets onSwallow switch the
 * live orb into its swallow phase, and each orb removes its own entry when it expires. Swirl and
 * ParadeRing record the shared gen counter when they are built and end once it changes. Decorative
 * particles go through deco, which counts requests and shows them only while Fx.Budget grants a
 * slot.
 */
package net.quatero.technique.geto.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.technique.jogo.client.Pyro;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.quatero.technique.geto.GetoNet;

@Environment(EnvType.CLIENT)
public final class SpiritFx {
    private SpiritFx() {
    }

    public static final int INK = 722962; public static final int NIGHT = 2760506;
    public static final int VIOLET = 7228062; public static final int VIOLET_HI = 12033000;
    public static final int GOLD = 8287576;

    static final class_2960 ORB = Draw.tex("fx/csm_orb"), SWIRL = Draw.tex("fx/csm_swirl"),
            INKTEX = Draw.tex("fx/csm_ink"), PARADE = Draw.tex("fx/csm_parade");
    /**
     * One shared generator supplies every random offset, velocity and lifetime in this class.
     */
    private static final Random R = new Random();

    // ===== Decoration particles: always created, only added to the world when the budget allows =====
    public static int decoAsked, decoShown;
    /**
     * The particle is always built and returned, so callers can chain size, color and similar
     * settings unconditionally; it is only handed to the client particle manager when
     * Fx.Budget.take(1) succeeds. decoAsked and decoShown count requests against accepted ones, so
     * their gap shows how many were dropped.
     */
    public static QuateroParticle deco(String tex, net.minecraft.class_243 pos,
                                      net.minecraft.class_243 vel, int life) {
        decoAsked++;
        QuateroParticle p = QuateroParticle.create(tex, pos, vel, life);
        if (Fx.Budget.take(1)) {
            decoShown++;
            net.minecraft.class_310.method_1551().field_1713.method_3058(p);
        }
        return p;
    }

    // ===== ORB STATE =====
    static final Map<Integer, Orb> ORBS = new HashMap<>();
    /**
     * Generation stamp read by Swirl and ParadeRing at construction; once it changes, those
     * effects end on their next tick.
     */
    static int gen;

    /**
     * Only forgets the tracked orbs; effects already registered with Fx keep running until their
     * own tick ends them.
     */
    static void clear() { ORBS.clear(); }

    /** World position of the right hand (slightly in front of the body). */
    static class_243 hand(class_1297 c, float td) {
        // Yaw is interpolated between the previous and current value by the partial tick td, then
        // converted to radians, so the point follows the body smoothly between ticks.
        float yaw = net.minecraft.class_3532.method_16439(td, c.field_5982, c.method_36454()) * (float) (Math.PI / 180);
        class_243 fwd = new class_243(-class_3532.method_15374(yaw), 0, class_3532.method_15362(yaw));
        // Side vector built from the forward vector's components, giving a horizontal direction at
        // right angles to it.
        class_243 right = new class_243(-fwd.field_1350, 0, fwd.field_1352);
        // Offsets from the interpolated position: 62% of the entity height up, 0.55 along forward
        // and -0.35 along the side vector. onRecall reuses the same 0.62 height factor for its
        // homing target.
        return c.method_30950(td).method_1031(0, c.method_17682() * 0.62, 0)
                .method_1019(fwd.method_1021(0.55)).method_1019(right.method_1021(-0.35));
    }

    /** Mouth position (for swallowing the orb). */
    static class_243 mouth(class_1297 c, float td) {
        float yaw = net.minecraft.class_3532.method_16439(td, c.field_5982, c.method_36454()) * (float) (Math.PI / 180);
        class_243 fwd = new class_243(-class_3532.method_15374(yaw), 0, class_3532.method_15362(yaw));
        // Sits 0.22 below the entity's method_5751 height and 0.28 forward, using the same
        // interpolated yaw as hand.
        return c.method_30950(td).method_1031(0, c.method_5751() - 0.22, 0)
                .method_1019(fwd.method_1021(0.28));
    }

    // ===== EFFECTS =====
    /** Grip: 3 writhing ink-mist tendrils from the hand to the target + dark mist around it. */
    @Environment(EnvType.CLIENT)
    static final class Grip implements Fx.Effect {
        /**
         * len is the requested duration in ticks; age counts ticks run so far and also drives the
         * wave phase in render.
         */
        final int caster, target, len; int age;
        Grip(int c, int t, int len) {
            caster = c;
            target = t;
            this.len = len;
        }

        public boolean tick() {
            class_638 w = net.minecraft.class_310.method_1551().field_1687;
            class_1297 t = w == null ? null : w.method_8469(target);
            // Spawns one wisp every other tick, orbiting the target's box center at 0.7 times its
            // width, at a random height within its bounds, with velocity aimed back toward the
            // center.
            if (t != null && age % 2 == 0) {
                class_243 ctr = t.method_5829().method_1005();
                double a = age * 0.7;
                class_243 p = ctr.method_1031(Math.cos(a) * t.method_17681() * 0.7,
                        (R.nextDouble() - 0.5) * t.method_17682(), Math.sin(a) * t.method_17681() * 0.7);
                QuateroParticle.spawn("curse_wisp", p, ctr.method_1020(p).method_1021(0.08), 10)
                        .size(0.2f, 0.05f).color(NIGHT, INK).alpha(0.85f);
            }
            // Runs for len + 2 ticks, but ends earlier once the target is no longer found or
            // reports method_31481. Example: len = 10 keeps it alive until age reaches 12.
            return ++age < len + 2 && t != null && !t.method_31481();
        }

        @Override
        public void render(class_4587 ms, net.minecraft.class_4184 cam, class_243 cp, float td) {
            class_638 w = net.minecraft.class_310.method_1551().field_1687;
            if (w == null) return;
            class_1297 c = w.method_8469(caster), t = w.method_8469(target);
            // Both entities are needed for the tendril endpoints; if either is missing this frame
            // nothing is drawn, while tick still decides the lifetime.
            if (c == null || t == null) return;
            // Tendrils extend from the hand over the first 5 ticks: grow runs 0 to 1 with cubic
            // ease-out and scales how far along toVtgt each point sits.
            float grow = (float) Easing.outCubic(net.minecraft.class_3532.method_15363((age + td) / 5f, 0, 1));
            class_243 from = SpiritFx.hand(c, td);
            class_243 toTgt = t.method_30950(td).method_1031(0, t.method_17682() * 0.5, 0).method_1020(from);
            class_243 fwd2 = toTgt.method_1036(new class_243(0, 1, 0));
            // Guards the case where the computed vector is almost zero length, which would leave
            // no usable side direction; the x axis is used instead.
            class_243 side = fwd2.method_1027() < 1e-6 ? new class_243(1, 0, 0) : fwd2.method_1029();
            class_243 up = side.method_1036(toTgt).method_1029();
            var m = ms.method_23760().method_23761();
            var buf = Draw.glow(SpiritFx.INKTEX, Draw.Blend.ALPHA, true);
            for (int s = 0; s < 3; s++) {
                List<class_243> pts = new ArrayList<>();
                int n = 14;
                // 15 points per strand. The sin(f * PI) factor makes the sideways waves zero at f
                // = 0, so each strand starts exactly at the hand; s shifts the phase so the three
                // strands writhe out of step.
                for (int i = 0; i <= n; i++) {
                    float f = (float) i / n * grow;
                    double wav = Math.sin(f * 9f + (age + td) * 0.6 + s * 2.1) * 0.18 * Math.sin(f * Math.PI);
                    double wav2 = Math.cos(f * 7f + (age + td) * 0.5 + s * 1.3) * 0.18 * Math.sin(f * Math.PI);
                    // Points are made relative to the camera position cp before they reach the
                    // ribbon drawer.
                    pts.add(from.method_1019(toTgt.method_1021(f))
                            .method_1019(side.method_1021(wav)).method_1019(up.method_1021(wav2)).method_1020(cp));
                }
                // Strand widths grow with the index: 0.09, 0.12 and 0.15.
                Draw.ribbon(buf, m, pts, 0.09f + 0.03f * s, 0.6f, false, Draw.argb(0.9, INK));
            }
            // The alpha-blended batch is flushed before the additive buffer is opened for the core
            // strand.
            Draw.end();
            var b2 = Draw.glow(SpiritFx.INKTEX, Draw.Blend.ADD, true);
            List<class_243> core = new ArrayList<>();
            // The core follows the phase of strand 0 but only the side wave, giving a thin
            // additive highlight over the dark strands.
            for (int i = 0; i <= 14; i++) {
                float f = i / 14f * grow;
                double wav = Math.sin(f * 9f + (age + td) * 0.6) * 0.18 * Math.sin(f * Math.PI);
                core.add(from.method_1019(toTgt.method_1021(f)).method_1019(side.method_1021(wav)).method_1020(cp));
            }
            Draw.ribbon(b2, m, core, 0.05f, 0.6f, false, Draw.argb(0.55, VIOLET));
            Draw.end();
        }
    }

    /** Orb sequence: appears at its origin → arcs to the hand → on swallow, moves to the mouth and shrinks. */
    @Environment(EnvType.CLIENT)
    static final class Orb implements Fx.Effect {
        final int caster; final class_243 from; final int rgb;
        /**
         * swallowAge stays -1 until onSwallow sets it to 0; from then on it counts ticks of the
         * swallow phase.
         */
        int age, swallowAge = -1;

        Orb(int caster, class_243 from, int rgb) {
            this.caster = caster;
            this.from = from;
            this.rgb = rgb;
        }

        @Override
        public boolean tick() {
            age++;
            // Only counts while swallowing; -1 marks the plain flight phase.
            if (swallowAge >= 0) swallowAge++;
            // Burst on the first tick only: 14 wisps placed 0.6 to 1.0 from the origin in random
            // directions, with velocity pointing back inward.
            if (age == 1) {
                for (int i = 0; i < 14; i++) {
                    class_243 d = new class_243(R.nextGaussian(), R.nextGaussian(), R.nextGaussian())
                            .method_1029().method_1021(0.6 + R.nextDouble() * 0.4);
                    QuateroParticle.spawn("curse_wisp", from.method_1019(d), d.method_1021(-0.12), 8)
                            .size(0.22f, 0.04f).color(NIGHT, INK).alpha(0.9f);
                }
                Fx.airRing3d(from, VIOLET, 0.9f, 0.10f, 8, true);
            }
            // An orb that is never swallowed lives 60 ticks; once swallowed it ends when
            // swallowAge reaches 8, two ticks after pos arrives at the mouth.
            boolean alive = swallowAge < 0 ? age < 60 : swallowAge < 8;
            // The two-argument remove only deletes the entry if it still maps to this orb, so a
            // newer orb registered for the same caster is not evicted.
            if (!alive) ORBS.remove(caster, this);
            return alive;
        }

        /** World position of the orb: waits at its origin (3t) → arcs to the hand (5t); once swallowed, hand → mouth. */
        class_243 pos(class_1297 c, float td) {
            double t = age + td;
            class_243 h = SpiritFx.hand(c, td);
            if (swallowAge >= 0) { // swallowed: travels hand → mouth
                // Reaches the mouth when swallowAge + td hits 6, with sine ease-in-out.
                double k = Easing.inOutSine(net.minecraft.class_3532.method_15350((swallowAge + td) / 6.0, 0, 1));
                return h.method_35590(SpiritFx.mouth(c, td), k);
            }
            if (t < 3.0) return from; // waits at the creation point
            // Flight runs from t = 3 to t = 8. Example: t = 5.5 gives a raw fraction of 0.5, which
            // the sine easing maps to 0.5.
            double k = Easing.inOutSine(net.minecraft.class_3532.method_15350((t - 3.0) / 5.0, 0, 1));
            class_243 mid = from.method_35590(h, 0.5).method_1031(0, 0.6, 0); // bulge above the arc
            // Two rounds of interpolation through the raised midpoint trace a curved arc that
            // bulges above the straight path to the hand.
            return from.method_35590(mid, k).method_35590(mid.method_35590(h, k), k);
        }

        float size(float td) {
            double t = age + td;
            // The orb shrinks from 0.75 toward 0.32 over the first 3 ticks, then stays at 0.32.
            float s = t < 3 ? (float) net.minecraft.class_3532.method_16436(t / 3.0, 0.75, 0.32) : 0.32f;
            // Swallowing scales the size down to 30% over 6 ticks. Example: after 6 ticks 0.32
            // becomes about 0.096.
            if (swallowAge >= 0) s *= (float) (1.0 - 0.7 * net.minecraft.class_3532.method_15350((swallowAge + td) / 6.0, 0, 1));
            return s;
        }

        @Override
        public void render(class_4587 ms, net.minecraft.class_4184 cam, class_243 cp, float td) {
            class_638 w = net.minecraft.class_310.method_1551().field_1687;
            class_1297 c = w == null ? null : w.method_8469(caster);
            if (c == null) return;
            var buf = Draw.glow(SpiritFx.ORB, Draw.Blend.ALPHA, true);
            class_243 p = pos(c, td).method_1020(cp);
            float s = size(td);
            float spin = (age + td) * 0.08f;
            Draw.billboard(buf, ms, cam, p, s, s, spin, 0, 0, 0.5f, 1f, Draw.argb(1, 0xFFFFFF));
            Draw.end();
            var b2 = Draw.glow(SpiritFx.ORB, Draw.Blend.ADD, true);
            // Pulse swings between 0.3 and 1.0, modulating only the additive halo; the inner
            // billboard stays at full alpha.
            float pulse = 0.65f + 0.35f * class_3532.method_15374((age + td) * 0.5f);
            // The halo is 35% larger and spins the other way.
            Draw.billboard(b2, ms, cam, p, s * 1.35f, s * 1.35f, -spin, 0.5f, 0, 1, 1,
                    Draw.argb(0.8 * pulse, rgb));
            Draw.end();
        }
    }

    static void onGrip(int caster, int target, int len) { Fx.add(new Grip(caster, target, len), true); }

    static void onOrb(int caster, class_243 from, int rgb) {
        Orb o = new Orb(caster, from, rgb);
        // Replaces any orb already tracked for this caster; the replaced one keeps running in Fx
        // until its own lifetime ends.
        ORBS.put(caster, o);
        Fx.add(o, true);
    }

    static void onSwallow(int caster) {
        Orb o = ORBS.get(caster);
        // Ignored when the caster has no tracked orb; a second call restarts the swallow phase
        // from zero.
        if (o != null) o.swallowAge = 0;
    }

    static void onCancel(int target) {
        // Wisps burst outward from the target's center.
        class_638 w = net.minecraft.class_310.method_1551().field_1687;
        class_1297 t = w == null ? null : w.method_8469(target);
        if (t == null) return;
        class_243 c = t.method_5829().method_1005();
        // Ten wisps with a nonnegative vertical component before normalizing, so the burst never
        // heads downward, slowed by drag 0.85.
        for (int i = 0; i < 10; i++)
            QuateroParticle.spawn("curse_wisp", c,
                            new class_243(R.nextGaussian(), R.nextDouble() * 0.5, R.nextGaussian()).method_1029().method_1021(0.15), 12)
                    .size(0.15f, 0.4f).color(NIGHT, INK).alpha(0.7f).drag(0.85f);
    }

    // ===== SIGN: smoke swirling around a ground point =====
    @Environment(EnvType.CLIENT)
    static final class Swirl implements Fx.Effect {
        /**
         * born copies SpiritFx.gen when the instance is created; at is the point returned by
         * GroundFx.ground, or the given point when that returns null.
         */
        final @org.jetbrains.annotations.Nullable class_243 g; final class_243 at; final int len, born = SpiritFx.gen; final float r; int age;

        Swirl(class_243 at, int len, float r) { g = GroundFx.ground(at, 6); this.at = g == null ? at : g; this.len = len; this.r = r; }
        public boolean tick() {
            if (born != SpiritFx.gen) return false;
            if (age % 2 == 0) {
                double a = R.nextDouble() * Math.PI * 2;
                // One smoke puff every other tick on a circle at 0.6 r, with velocity at right
                // angles to its offset from the center plus a small upward part, which makes the
                // smoke circle the point.
                Pyro.smoke(at.method_1031(Math.cos(a) * r * 0.6, 0.1, Math.sin(a) * r * 0.6),
                        new class_243(-Math.sin(a), 0, Math.cos(a)).method_1021(0.04).method_1031(0, 0.025, 0),
                        30 + R.nextInt(14)).size(0.35f, 1.3f).albedo(0x100A16).alpha(0.6f).heat(0f).drag(0.92f).turb(0.006f).emit();
            }
            // Ends after len ticks or as soon as gen changes.
            return ++age < len;
        }
        public void render(class_4587 ms, net.minecraft.class_4184 cam, class_243 cp, float td) {
            double k = (age + td) / len; float go = (float) (k < 0.3 ? Easing.outCubic(k / 0.3) : k > 0.8 ? 1 - Easing.inCubic((k - 0.8) / 0.2) : 1);
        }
    }

    static void onSign(class_243 at, int len, float r) { Fx.add(new Swirl(at, len, r), true); }

    // ===== SPIRIT RISE: wisps rise around the point, sized to the entity =====
    static void onRise(int target, class_243 at) {
        class_638 w = net.minecraft.class_310.method_1551().field_1687;
        class_1297 t = w == null ? null : w.method_8469(target);
        // Falls back to a height of 1 and a width of 0.8 when the entity is not found, so the
        // wisps still appear at the point.
        float tall = t == null ? 1f : t.method_17682(), wide = t == null ? 0.8f : t.method_17681();
        // 16 wisps spread across the width and the lower half of the height, rising at 0.05 to
        // 0.10 per tick.
        for (int i = 0; i < 16; i++)
            deco("curse_wisp", at.method_1031((R.nextDouble() - 0.5) * wide, R.nextDouble() * tall * 0.5, (R.nextDouble() - 0.5) * wide),
                    new class_243(R.nextGaussian() * 0.01, 0.05 + R.nextDouble() * 0.05, R.nextGaussian() * 0.01),
                    16 + R.nextInt(8)).size(0.25f, 0.55f).color(NIGHT, INK).alpha(0.8f).drag(0.9f);
        Fx.ring3d(at, INK, 0.3f, 1.2f, 10, false);
    }

    // ===== RECALL: the summon is called back =====
    static void onRecall(int caster, class_243 at) {
        class_638 w = net.minecraft.class_310.method_1551().field_1687;
        class_1297 c = w == null ? null : w.method_8469(caster);
        for (int i = 0; i < 14; i++) {
            var p = deco("curse_core", at.method_1031(R.nextGaussian() * 0.35, R.nextGaussian() * 0.35, R.nextGaussian() * 0.35),
                    net.minecraft.class_243.field_1353, 14 + R.nextInt(6)).glow().size(0.09f, 0.03f).color(VIOLET_HI, VIOLET).alpha(0.9f);
            // Each particle homes toward the caster at 62% of its height; without a caster the
            // particles stay where they spawned.
            if (c != null) p.home(c, new class_243(0, c.method_17682() * 0.62, 0));
        }
        Fx.airRing3d(at, VIOLET, 0.8f, 0.05f, 8, true);
    }

    // ===== COMMAND: no visuals =====
    static void onCommand(int target, class_243 at, int mode) {
    }

    // ===== PARADE =====
    /** Ground ring: grows in while charging, then expands and fades once released. */
    @Environment(EnvType.CLIENT)
    static final class ParadeRing implements Fx.Effect {
        /**
         * g is null when GroundFx.ground finds no point, and then render draws nothing; go selects
         * the released behavior over the charging one.
         */
        final @org.jetbrains.annotations.Nullable class_243 g; final float r; final int len; final int born = SpiritFx.gen; final boolean go; int age;

        ParadeRing(class_243 at, float r, int len, boolean go) { g = GroundFx.ground(at, 6); this.r = r; this.len = len; this.go = go; }

        /**
         * Ends after len ticks or once gen has changed since construction.
         */
        public boolean tick() { return born == SpiritFx.gen && ++age < len; }

        @Override
        public void render(class_4587 ms, net.minecraft.class_4184 cam, class_243 cp, float td) {
            if (g == null) return;
            double k = (age + td) / len;
            // Charging: scale eases from 0 and reaches full size near k = 0.77, with opacity
            // reaching full at k = 0.5. Released: scale eases from 1 to 1.25 while opacity fades
            // linearly, e.g. k = 0.5 gives 0.5.
            float sc = go ? (float) (1 + 0.25 * Easing.outCubic(k)) : (float) Easing.outCubic(Math.min(1, k * 1.3));
            float op = go ? (float) (1 - k) : (float) Math.min(1, k * 2);
            float spin = (float) ((age + td) * (go ? 0.02 : 0.05)); // spins slower once released
            var b1 = Draw.glow(SpiritFx.PARADE, Draw.Blend.ALPHA, true);
            // The dark alpha layer uses radius 2.4 r times the scale; the additive layer uses 2.45
            // r and a stronger color once released.
            GroundFx.flat(b1, ms, g, cp, r * 2.4f * sc, spin, Draw.argb(0.9 * op, NIGHT), GroundFx.WIDE, "geto.parade");
            Draw.end();
            var b2 = Draw.glow(SpiritFx.PARADE, Draw.Blend.ADD, true);
            GroundFx.flat(b2, ms, g, cp, r * 2.45f * sc, spin, Draw.argb((go ? 0.8 : 0.45) * op, VIOLET), GroundFx.WIDE, "geto.parade");
            Draw.end();
        }
    }

    static void onParade(int stage, class_243 at, float r, int len) {
        if (stage == GetoNet.PARADE_SIGN) {
            // The charging ring lasts 4 ticks longer than the stage length; the released ring
            // always lasts 30 ticks.
            Fx.add(new ParadeRing(at, r, len + 4, false), true);
        } else if (stage == GetoNet.PARADE_GO) {
            Fx.add(new ParadeRing(at, r, 30, true), true);
            // Shake the camera only when within 24 blocks.
            if (net.minecraft.class_310.method_1551().method_1560() != null
                    && net.minecraft.class_310.method_1551().method_1560().method_5707(at) < 576)
                net.quatero.client.render.PostFx.shake(0.5f, 14);
            // Stores the current ClientState.now() value in GetoClientState.paradeAt when the ring
            // is released.
            GetoClientState.paradeAt = net.quatero.client.ClientState.now();
        } else { // any other stage: closing ring
            Fx.ring3d(at, INK, r * 1.2f, 0.5f, 14, false);
        }
    }

    // ===== RELEASED: wisps and sparks burst where the spirit was let go =====
    static void onReleased(class_243 at, String kind) {
        class_243 c = at.method_1031(0, 0.6, 0);
        // 18 dark wisps thrown outward and upward from 0.6 above the point, then 8 short-lived
        // glowing sparks in fully random directions.
        for (int i = 0; i < 18; i++)
            deco("curse_wisp", c, new class_243(R.nextGaussian(), R.nextDouble() * 0.8, R.nextGaussian()).method_1029()
                            .method_1021(0.16), 14 + R.nextInt(8))
                    .size(0.2f, 0.55f).color(NIGHT, INK).alpha(0.85f).drag(0.86f);
        for (int i = 0; i < 8; i++)
            deco("curse_core", c, new class_243(R.nextGaussian(), R.nextGaussian(), R.nextGaussian()).method_1029()
                            .method_1021(0.2), 8)
                    .glow().size(0.08f, 0.02f).color(0xFFD0D0, 0xB0243A).alpha(0.9f);
        Fx.ring3d(c, 0xB0243A, 0.2f, 1.5f, 10, true);
        Fx.ring3d(at, INK, 0.2f, 1.8f, 16, false);
    }

    /**
     * Plain instanceof test against class_1309.
     */
    static boolean isLiving(class_1297 e) { return e instanceof class_1309; }

}
