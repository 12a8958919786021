package net.quatero.technique.gojo.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.gojo.BlueOrbEntity;
import net.quatero.technique.gojo.Push;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

/**
 * Client effects for {@code gojo:push}: tracks the live shells sent by the server, drives the
 * {@link Ripple} ring, the ground dust and glow motes around each shell, the cue and tint values
 * for the local player, and the screen lensing in {@link #beforePost}.
 */
@Environment(EnvType.CLIENT)
final class PushFx {
    private PushFx() {
    }

    /** One live shell, keyed by its caster. */
    @Environment(EnvType.CLIENT)
    private static final class Shell {
        final int caster;
        final double born; // ClientState.now() when the shell started
        final float radius;

        Shell(int caster, float radius) {
            this.caster = caster;
            this.radius = radius;
            this.born = ClientState.now();
        }
    }

    /** Ticks a shell is kept after it started. */
    private static final int SHELL_LIFE = 34;
    /** Ticks the stronger cue lasts after the local player was crushed. */
    private static final int CRUSH_CUE = 8;
    private static final int DUST = 0xCFC8BE;

    private static final class_5819 RNG = class_5819.method_43047();
    private static final List<Shell> SHELLS = new ArrayList<>();
    /**
     * -100 keeps now - crushedAt far above CRUSH_CUE, so no crush boost applies until an op 2
     * names the local player.
     */
    private static double crushedAt = -100;

    /** Strength of the strongest shell reaching the local player, and that shell's centre. */
    static float cueStrength;
    static class_243 cueFrom = class_243.field_1353;
    /** Tint while the local player's own shell is active. */
    static float tint;

    static void clear() {
        SHELLS.clear();
        cueStrength = 0f;
        tint = 0f;
        crushedAt = -100;
    }

    /** FX ops from {@code gojo:push}: 0 = start, 1 = end, 2 = an entity was crushed. */
    static void onFx(int caster, class_2540 buf) {
        // The op and radius are read before the switch for every op, so op 2's victim id always
        // comes after them in the buffer.
        int op = buf.readByte();
        float radius = buf.readFloat();
        class_310 mc = class_310.method_1551();
        switch (op) {
            case 0 -> {
                GojoClientState.pushAt = ClientState.ticks;
                SHELLS.removeIf(s -> s.caster == caster); // a restart replaces the caster's previous shell
                SHELLS.add(new Shell(caster, radius));
                // The shell is tracked even when the caster isn't loaded; only the ripple needs
                // the entity.
                if (mc.field_1687 != null && mc.field_1687.method_8469(caster) != null) {
                    Fx.add(new Ripple(caster, radius), false);
                }
            }
            case 1 -> {
                SHELLS.removeIf(s -> s.caster == caster);
                Anim.release(caster, "gojo:push");
            }
            case 2 -> {
                int victim = buf.method_10816();
                // The victim id is already consumed here, so returning early leaves nothing
                // unread.
                if (mc.field_1687 == null) {
                    return;
                }
                class_1297 e = mc.field_1687.method_8469(victim);
                if (e != null) {
                    BlueFx.flat(e.method_5829().method_1005(), 1.3f, 4);
                }
                if (mc.field_1724 != null && victim == mc.field_1724.method_5628()) {
                    crushedAt = ClientState.now(); // boosts the cue in tick()
                }
            }
            default -> {
            }
        }
    }

    static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        double now = ClientState.now();
        // SHELL_LIFE outlasts the 30-tick lensing window so the caster's tint can fade out over
        // ticks 30 to 34.
        SHELLS.removeIf(s -> now - s.born > SHELL_LIFE);
        float cue = 0f;
        float tintNow = 0f;
        class_243 cueAt = class_243.field_1353;
        for (Shell s : SHELLS) {
            class_1297 caster = mc.field_1687.method_8469(s.caster);
            if (caster == null) {
                continue;
            }
            // Truncated to whole ticks, so Push.shell sees the same age for a full tick.
            int age = (int) (now - s.born);
            double r = Push.shell(age, s.radius);
            class_243 center = caster.method_5829().method_1005();
            boolean meIsCaster = caster == mc.field_1724;
            if (meIsCaster) {
                // The caster gets a tint that ramps in and out instead of a cue.
                tintNow = 0.30f * (float) Math.min(1.0, Math.min(age / 4.0, (double) (30 - age) / 4.0 + 1.0));
                // Skips the cue, dust and motes too, so the caster never sees particles from their
                // own shell.
                continue;
            }
            // The strongest shell reaching the local player wins; stronger shortly after being crushed.
            if (age <= 26 && BlueOrbEntity.boxDistance(mc.field_1724.method_5829(), center) <= r) {
                // This is 0.60 normally, or 1.0 within CRUSH_CUE ticks of the local player being
                // crushed.
                float c = 0.60f + (now - crushedAt < CRUSH_CUE ? 0.40f : 0f);
                if (c > cue) {
                    cue = c;
                    cueAt = center;
                }
            }
            // Dust kicked up on the ground along the shell's edge, only near the camera.
            if (age >= 1 && age <= 7
                    && mc.field_1773.method_19418().method_19326().method_1025(center) < 48.0 * 48.0) {
                class_243 ped = GojoDraw.groundBelow(caster.method_19538(), 2.5, GroundSnap.Fluid.STOP, false);
                if (ped != null) {
                    // Ground dust is spawned on each tick of ages 1 to 7, at 4, 7 or 10 sources
                    // per tick by quality tier.
                    int bursts = Q.pick(4, 7, 10);
                    for (int i = 0; i < bursts; i++) {
                        double ang = RNG.method_43058() * Math.PI * 2;
                        class_243 out = new class_243(Math.cos(ang), 0, Math.sin(ang));
                        // The source lies at 85 to 100% of the shell radius from the caster's
                        // ground point.
                        class_243 foot = ped.method_1019(out.method_1021(r * (0.85 + 0.15 * RNG.method_43058())));
                        // Snap each source to actual ground so the dust hugs the slope, not the ring's flat Y.
                        double fy = GroundFx.y(GroundFx.NEAR, foot.field_1352, ped.field_1351 + 1, foot.field_1350);
                        // NaN means no ground was found near that spot, so the source is skipped.
                        if (!Double.isNaN(fy)) {
                            QuateroParticle.spawnBudget("smoke",
                                    new class_243(foot.field_1352, fy + 0.15, foot.field_1350),
                                    out.method_1021(0.22 + 0.12 * RNG.method_43058()).method_1031(0, 0.015, 0),
                                    16 + RNG.method_43048(10))
                                    .size(0.35f, 1.1f)
                                    .color(DUST, 0xB9B4AE)
                                    .alpha(0.32f).drag(0.86f).soft();
                        }
                    }
                }
            }
            // Glow motes scattered inside the shell, drifting outward.
            if (age > 0 && age <= 26 && mc.field_1773.method_19418().method_19326()
                    .method_1025(center) < 40.0 * 40.0 && RNG.method_43048(2) == 0) {
                // Halving Y before normalizing makes the spread flatter than a sphere.
                class_243 dir = new class_243(RNG.method_43059(), RNG.method_43059() * 0.5, RNG.method_43059())
                        .method_1029();
                QuateroParticle.spawnBudget("glow_mote",
                        center.method_1019(dir.method_1021(r * (0.5 + 0.5 * RNG.method_43058()))),
                        dir.method_1021(0.18), 8)
                        .glow().size(0.20f, 0.04f).color(0x90ADB0).fade(0.10f, 0.50f);
            }
        }
        // Published only after the loop. The early return above leaves the previous values in
        // place.
        cueStrength = cue;
        cueFrom = cueAt;
        tint = tintNow;
    }

    /**
     * A short-lived ring at the caster plus a ring on the ground under it. The radius follows
     * {@link Push#shell} up to age 6 and then grows 0.35 blocks per tick.
     */
    @Environment(EnvType.CLIENT)
    static final class Ripple implements Fx.Effect {
        final int caster;
        final float radius;
        int age;

        Ripple(int caster, float radius) {
            this.caster = caster;
            this.radius = radius;
        }

        static final int LIFE = 9;
        /**
         * Scales the ring diameter 2 * f to the billboard side.
         */
        static final float THIN_BOARD = 1.1428572F;

        @Override
        public boolean tick() {
            // Returns false once age reaches 9, so the ripple renders for ages 0 to 8.
            return ++age < LIFE;
        }

        @Override
        public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
            class_310 mc = class_310.method_1551();
            class_1297 caster = mc.field_1687 == null ? null : mc.field_1687.method_8469(this.caster);
            if (caster == null) {
                return;
            }
            double ageF = age + td;
            // Example: at ageF 8 the radius is Push.shell(6, radius) + 0.7.
            float f = (float) Push.shell((int) Math.min(ageF, 6), radius)
                    + (float) (ageF > 6 ? (ageF - 6) * 0.35 : 0);
            // Alpha eases in over ages 0 to 1.5 and eases out over ages 2 to 9.
            float a = (float) (Easing.outCubic(Easing.prog(ageF, 0, 1.5))
                    * (1 - Easing.inCubic(Easing.prog(ageF, 2.0, 9.0))));
            if (a <= 0.01f) {
                return;
            }
            // Camera-relative, 60% up the caster's height, at the interpolated position.
            class_243 c = caster.method_30950(td).method_1031(0, caster.method_17682() * 0.6, 0).method_1020(cp);
            class_287 vc = Draw.glow(BlueFx.THIN, Draw.Blend.ADD, true);
            float s = 2 * f * THIN_BOARD;
            Draw.billboard(vc, ms, cam, c, s, s, 0, 0, 0, 1, 1, Draw.argb(0.32 * a, 0xC6DEF1));
            // An inner ring at 93% size and lower alpha.
            Draw.billboard(vc, ms, cam, c, s * 0.93f, s * 0.93f, 0, 0, 0, 1, 1, Draw.argb(0.18 * a, 0x8DA6C7));
            class_243 gp = GojoDraw.groundBelow(caster.method_30950(td), 2.5, GroundSnap.Fluid.STOP, false);
            if (gp != null) {
                GroundFx.flat(vc, ms, gp, cp, s, 0, Draw.argb(0.45 * a, 0xE9F0F7), "gojo.push");
            }
            Draw.end();
        }
    }

    /**
     * Screen lensing for each live shell: a {@link PostFx#lens} disc at the screen projection of the
     * caster, sized to the shell on screen (ramp 0..6, steady 6..26, fade 26..30).
     */
    static void beforePost(float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        // Uses partial-tick time so the lens moves smoothly between ticks.
        double t = ClientState.time(td);
        for (Shell s : SHELLS) {
            class_1297 caster = mc.field_1687.method_8469(s.caster);
            if (caster == null) {
                continue;
            }
            double age = t - s.born;
            // Shells 30 to 34 ticks old are kept only for the tint and get no lens.
            if (age > 30) {
                continue;
            }
            class_243 c = caster.method_30950(td).method_1031(0, caster.method_17682() * 0.6, 0);
            float[] p = Fx.project(c);
            float screenR = GojoDraw.screenRadius(c, Push.shell((int) age, s.radius));
            int breakAge = 6;
            // Strength peaks at 0.20 at age 3, then falls 55% to 0.09 by age 6, matching the
            // steady base. It wobbles between 0.065 and 0.115 until age 26, then fades to 0 at age
            // 30.
            double str = age < breakAge
                    ? 0.20 * Math.sin(Math.PI / 2 * Math.min(1.0, age / (breakAge * 0.5)))
                    * (1 - 0.55 * Easing.prog(age, breakAge * 0.5, breakAge))
                    : (age < 26 ? 0.090 + 0.025 * Math.sin(age * 0.55) : 0.090 * (1 - Easing.prog(age, 26, 30)));
            if (p != null && screenR > 0 && str > 0.005) {
                PostFx.lens(p[0], p[1], screenR, (float) str, 1);
            }
        }
    }
}
