/*
 * Client-only visuals for the finger bearer curse. Static hooks receive a bearer, a phase change,
 * a server cue or an event position, and respond by spawning particles or registering timed
 * Fx.Effect objects. renderWorld draws door seams, field walls and the rift on every frame from
 * FingerClient's shared DOORS, FIELDS and rift state. hidden, glow and wholeGlow answer per-bone
 * and whole-model queries from the bearer's flags, phase, stage and health. Each nested effect
 * advances its own age in tick, which returns false to end the effect, and render interpolates
 * with tickDelta. Every draw opens a buffer with Draw.glow and closes it with Draw.end before the
 * next buffer opens.
 */
package net.quatero.survival.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.FingerBearer;
import net.quatero.survival.curse.FingerBullet;
import net.quatero.survival.curse.SukunaFinger;
import net.quatero.survival.curse.tech.InnateWarp;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side visuals for the finger bearer: bone hiding and glow, phase particles, door seams,
 * field walls, the rift marker and one-shot hit, burst and drop effects.
 */
@Environment(EnvType.CLIENT)
public final class FingerFx {
    /**
     * Colours are packed as 0xRRGGBB without alpha. Callers combine them with a separate alpha
     * through Draw.argb, or pass them to a particle's color.
     */
    static final int RED = 0xA8141A, RED_HI = 0xE8302A, RED_PALE = 0xFF8A6A;
    static final int INK = 0x0A080C, INK_RED = 0x1A0204, BONE = 0xE3DDD6, EDGE_WHITE = 0xF2F6FF;
    /**
     * ALLY and UZU tint fields, field rings and pass rings by InnateWarp kind; any other kind
     * falls back to a red.
     */
    static final int ALLY = 0x7A1030, UZU = 0xC81E24;

    private FingerFx() {}

    /**
     * DOOR is sampled as a vertical strip of eight frames by doors; the other textures are single
     * images.
     */
    static final class_2960 DOOR = Draw.tex("fx/finger_door");
    static final class_2960 HAZE = Draw.tex("fx/finger_haze");
    static final class_2960 RING = Draw.tex("fx/finger_ring");
    static final class_2960 CRACK = Draw.tex("fx/finger_crack");
    /**
     * A single shared generator scatters every particle here and also decides the core flicker, so
     * two glow calls in the same frame can return different values.
     */
    private static final Random rnd = new Random();

    // --- render and effect counters ---
    /** Door sets drawn; {@link #doorPlanes} holds the planes drawn for the last set. */
    public static int doorFrames, doorPlanes, hazeFrames, riftFrames;
    /**
     * These counters are only incremented by the matching effect methods. Nothing in this class
     * reads or resets them.
     */
    public static int ripples, inkDrips;
    public static int bulletHits, bursts;
    public static int sweeps, drops;
    public static int pulseRings, threadSparks;
    public static int passFx;

    /**
     * The code here treats 0 as low, 1 as medium and anything else as high.
     */
    static int quality() {
        return PostFx.quality();
    }

    /** Particle count scaled by quality: low keeps a third, medium two thirds, high all; never below one. */
    static int count(int high) {
        // Integer division rounds down. For example, count(24) gives 8, 16 or 24, and count(2) on
        // low gives 0, which is raised to 1.
        return Math.max(1,
                quality() == 0 ? high / 3 : quality() == 1 ? high * 2 / 3 : high);
    }

    /** Whether a named model bone is hidden for the bearer's current flags, phase and health. */
    static boolean hidden(FingerBearer bearer, String bone) {
        // F_HOLLOW selects exactly one of "core" and "core_hole" to be visible.
        boolean sun = bearer.flag(FingerBearer.F_HOLLOW);
        // Returning true hides the bone. Any bone name not matched here stays visible.
        return switch (bone) {
            case "core" -> sun;
            case "core_hole" -> !sun;
            // The orb shows only in SHOOT and THROW, which are the same phases that spawn ink at
            // the left hand.
            case "orb" -> bearer.phase() != CurseEntity.SHOOT && bearer.phase() != CurseEntity.THROW;
            // The grin stays hidden until the bearer reaches stage 1.
            case "grin" -> bearer.stage() < 1;
            // The shield is hidden when nothing is left of it, during PULSE, or while F_PULSE_STOP
            // is set.
            case "shield" -> bearer.shieldLeft() <= 0 || bearer.phase() == CurseEntity.PULSE
                    || bearer.flag(FingerBearer.F_PULSE_STOP);
            default -> {
                if (bone.startsWith("gash_") || bone.startsWith("thread_")) {
                    // the digit after the prefix picks the health fraction the bone opens at
                    int i = bone.charAt(bone.startsWith("gash_") ? 5 : 7) - '0';
                    // The divisor is clamped to at least 1, so a zero second value cannot divide
                    // by zero. The small epsilon lets a ratio that lands exactly on the threshold
                    // count as opened. For example, gash_1 opens at a ratio of 0.5 or below.
                    boolean opened = bearer.method_6032() / Math.max(1f, bearer.method_6063()) <= 0.75f - 0.25f * i + 1.0e-4f;
                    // Thread bones also need F_REGEN to show; gash bones depend on health alone.
                    yield bone.startsWith("gash_") ? !opened : (!opened || !bearer.flag(FingerBearer.F_REGEN));
                }
                // Bones not matched above are never hidden.
                yield false;
            }
        };
    }

    /** Emissive multiplier for a named bone: three beats then a slow pulse on the core in PULSE,
     *  flicker while F_PULSE_STOP is set, and a pulse on the thread bones. */
    static float glow(FingerBearer bearer, String bone, float td) {
        // t adds the partial tick to the bearer's tick counter, so pulses animate smoothly between
        // ticks.
        float t = bearer.field_6012 + td;
        return switch (bone) {
            case "core" -> {
                if (bearer.phase() == CurseEntity.PULSE) {
                    // since counts the ticks since the client saw the phase start. The same
                    // reference is used by wholeGlow.
                    float since = t - bearer.clientPhaseAge;
                    if (since < 20f) {
                        float beat = 0f;
                        // Beats fall at 0, 7 and 14 ticks, and each decays as exp(-0.45 *
                        // elapsed). Taking the maximum keeps the latest beat. For example, at
                        // since = 9 the beat at 7 gives about 0.41, so the glow is about 1.85. The
                        // factor of 0 masks out beats that have not happened yet.
                        for (int at : new int[]{0, 7, 14}) {
                            beat = Math.max(beat, (float) Math.exp(-Math.max(0f, since - at) * 0.45) * (since >= at ? 1 : 0));
                        }
                        yield 1.2f + 1.6f * beat;
                    }
                    // After the three beats (from tick 20 on), the core swings slowly around 1.5
                    // by plus or minus 0.4 until PULSE ends.
                    yield 1.5f + 0.4f * class_3532.method_15374(since * 0.25f);
                }
                // The core flickers while F_PULSE_STOP is set: about 30% of calls return 1.2 and
                // the rest return 0.4. Otherwise the core stays at 1.
                yield bearer.flag(FingerBearer.F_PULSE_STOP) ? 0.4f + 0.8f * (rnd.nextFloat() < 0.3f ? 1 : 0) : 1f;
            }
            // The third eye brightens from stage 1 on.
            case "eye3" -> bearer.stage() >= 1 ? 1.6f : 1f;
            // Thread bones oscillate between 0.85 and 1.55. Every other bone stays at 1.
            default -> bone.startsWith("thread_")
                    ? 1.2f + 0.35f * class_3532.method_15374(t * 0.5f) : 1f;
        };
    }

    /** Glow for the whole model by phase, or -1 when no override applies. */
    static float wholeGlow(FingerBearer bearer, float td) {
        byte phase = bearer.phase();
        if (phase == CurseEntity.PULSE) {
            // The glow starts at 0.4 on entering PULSE and reaches 1 after (1 - 0.4) * 12 = 7.2
            // ticks.
            return class_3532.method_15363(0.4f + (bearer.field_6012 + td - bearer.clientPhaseAge)
                    / 12f, 0f, 1f);
        }
        // AWAKEN and SWEEP force full glow. Outside these phases, stage 1 and above dims the model
        // to 0.35, and -1 leaves the caller's own glow in place.
        return phase == CurseEntity.AWAKEN || phase == CurseEntity.SWEEP ? 1f
                : bearer.stage() >= 1 ? 0.35f : -1f;
    }

    /** Per-tick particles for the bearer: ink, threads and core sparks depending on phase, flags and stage. */
    static void tickFinger(FingerBearer bearer, byte p, float td) {
        // During LUNGE, ink is emitted from inside the body with the velocity reversed and scaled
        // by 0.3, so the trail streams backward. Continuous emitters here use spawnBudget, while
        // one-shot bursts use spawn.
        if (p == CurseEntity.LUNGE) {
            QuateroParticle.spawnBudget("finger_ink", CurseClient.inBody(bearer),
                    bearer.method_18798().method_1021(-0.3), 8)
                    .size(0.12f, 0.05f).alpha(0.7f);
        }
        // Every second tick of SHOOT, a blob appears at a Gaussian offset around the left hand.
        // Its velocity is a quarter of the vector back toward the hand, so the ink gathers inward
        // to the orb.
        if (p == CurseEntity.SHOOT && bearer.field_6012 % 2 == 0) {
            class_243 h = handL(bearer);
            class_243 cloud = h.method_1031(rnd.nextGaussian() * 0.5, rnd.nextGaussian() * 0.4,
                    rnd.nextGaussian() * 0.5);
            QuateroParticle.spawn("finger_ink", cloud, h.method_1020(cloud).method_1021(0.25), 5)
                    .size(0.12f, 0.04f).alpha(0.85f);
        }
        // The thread interval shrinks with quality. Low fires every 6 ticks, medium every 4 and
        // high every 2; the minimum of 2 keeps the modulo from reaching 1.
        if (bearer.flag(FingerBearer.F_REGEN) && bearer.field_6012 % Math.max(2, 6 - quality() * 2) == 0) {
            // threadSparks counts only the F_REGEN emissions. Pulse and awaken threads are not
            // counted here.
            threadSparks++;
            QuateroParticle.spawn("finger_thread", CurseClient.inBody(bearer),
                    new class_243(rnd.nextGaussian() * 0.02, 0.02, rnd.nextGaussian() * 0.02), 10 + rnd.nextInt(6))
                    .size(0.16f, 0.08f).alpha(0.95f);
        }
        // From stage 1, a thread drips every 9 ticks from near head height, 0.18 in front. Because
        // of the else-if, a staged bearer still gets a core spark on ticks divisible by 13 but not
        // by 9, such as tick 13.
        if (bearer.stage() >= 1 && bearer.field_6012 % 9 == 0) {
            QuateroParticle.spawnBudget("finger_thread", bearer.method_19538().method_1031(0,
                    bearer.method_17682() * 0.92, 0).method_1019(class_243.method_1030(0,
                    bearer.method_43078()).method_1021(0.18)), new class_243(0, -0.02, 0), 14)
                    .size(0.08f, 0.02f).alpha(0.9f);
        } else if (bearer.field_6012 % 13 == 0) {
            QuateroParticle.spawnBudget("curse_core", bearer.method_19538().method_1031(0,
                    bearer.method_17682() * 0.92, 0).method_1019(class_243.method_1030(0,
                    bearer.method_43078()).method_1021(0.15)), new class_243(0, 0.01, 0), 8)
                    .glow().size(0.05f, 0.01f).color(RED_PALE, RED).alpha(0.8f);
        }
        // While F_HOLLOW is set, ink sinks from the chest every 11 ticks. This stops once
        // method_29504 reports true for the bearer.
        if (bearer.flag(FingerBearer.F_HOLLOW) && bearer.field_6012 % 11 == 0
                && !bearer.method_29504()) {
            QuateroParticle.spawnBudget("finger_ink", chest(bearer),
                    new class_243(0, -0.015, 0), 14).size(0.08f, 0.04f).alpha(0.7f);
        }
    }

    /** One-shot effects when the bearer enters a new phase. */
    static void phaseFinger(FingerBearer bearer, byte from, byte to) {
        // EMERGE hands off to the hatch burst and can still combine with the checks below.
        if (to == CurseEntity.EMERGE) C4C5Fx.hatchBurst(bearer.method_19538());
        // A shield flash happens on BLOCK or GUARD, and on STUN only if F_BROKEN is set.
        if (to == CurseEntity.BLOCK || to == CurseEntity.GUARD
                || (to == CurseEntity.STUN && bearer.flag(FingerBearer.F_BROKEN))) {
            C4C5Fx.shieldFlashes++;
            // facing is built from the same angle that chest and handL use. The shell sits 1.3 up
            // and 0.7 in front of the bearer.
            class_243 facing = class_243.method_1030(0, bearer.method_43078());
            class_243 shell = bearer.method_19538().method_1031(0, 1.3, 0).method_1019(facing.method_1021(0.7));
            // the shield breaks on STUN or once nothing is left of it
            boolean broken = !(to != CurseEntity.STUN && bearer.shieldLeft() > 0);
            Fx.ring3d(shell, new Vector3f((float) facing.field_1352, 0, (float) facing.field_1350),
                    broken ? 0xFFFFFF : RED_HI, 0.2f, 1.3f, 8, true);
            if (broken) {
                // At most 24 shards are thrown, scaled down by quality, with a slight upward bias,
                // gravity and random spin.
                for (int i = 0; i < count(24); i++) QuateroParticle.spawn("finger_shard", shell,
                        new class_243(rnd.nextGaussian() * 0.15, rnd.nextGaussian() * 0.1 + 0.06,
                                rnd.nextGaussian() * 0.15), 16 + rnd.nextInt(8))
                        .size(0.2f, 0.12f).gravity(0.03f).spin((rnd.nextFloat() - 0.5f) * 0.5f).alpha(1f);
            }
        }
        // Entering THROW bursts ink at the left hand. This matches the orb bone, which shows only
        // in SHOOT and THROW.
        if (to == CurseEntity.THROW) {
            class_243 h = handL(bearer);
            for (int i = 0; i < count(8); i++) QuateroParticle.spawn("finger_ink", h, new class_243(
                            rnd.nextGaussian() * 0.06, rnd.nextGaussian() * 0.06, rnd.nextGaussian() * 0.06), 8)
                    .size(0.15f, 0.05f).alpha(0.9f);
        }
        // AWAKEN sends threads up from inside the body and a wide ground ring 0.06 above the
        // bearer's position. Nearby players within 24 blocks also get a shake.
        if (to == CurseEntity.AWAKEN) {
            for (int i = 0; i < count(30); i++) QuateroParticle.spawn("finger_thread", CurseClient.inBody(bearer),
                            new class_243(rnd.nextGaussian() * 0.12, 0.05 + rnd.nextDouble() * 0.1, rnd.nextGaussian() * 0.12),
                            20 + rnd.nextInt(12))
                    .size(0.2f, 0.06f).drag(0.9f).alpha(1f);
            Fx.ring3d(bearer.method_19538().method_1031(0, 0.06, 0), RED, 0.4f, 4f, 16, true);
            if (CurseClient.near(bearer, 24)) PostFx.shake(0.35f, 10);
        }
        // WARP gets only a smaller ground ring in the ally tint.
        if (to == CurseEntity.WARP) Fx.ring3d(bearer.method_19538().method_1031(0, 0.06, 0), ALLY, 0.3f, 3f, 12, true);
    }

    /** Server cue for the bearer; CUE_PULSE starts the chest heartbeat. */
    static void cue(FingerBearer bearer, int kind, int ticks) {
        // Only CUE_PULSE is acted on; any other kind does nothing. The beats come from a PulseBeat
        // effect rather than from per-tick checks.
        if (kind == FingerBearer.CUE_PULSE) Fx.add(new PulseBeat(bearer), true);
    }

    /** Three heartbeats at the bearer's chest, seven ticks apart. */
    @Environment(EnvType.CLIENT)
    static final class PulseBeat implements Fx.Effect {
        /**
         * The effect holds the bearer so the ring follows its chest and stops when the bearer is
         * removed.
         */
        final FingerBearer bearer;
        int age;

        PulseBeat(FingerBearer bearer) {
            this.bearer = bearer;
        }

        @Override
        public boolean tick() {
            // The beats at ages 0, 7 and 14 match the core glow beats in glow. Each ring is
            // slightly larger than the last: radius 0.75, 0.89 and then 1.03.
            if (age == 0 || age == 7 || age == 14) {
                pulseRings++;
                class_243 n = class_243.method_1030(0, bearer.method_43078());
                class_243 c = FingerFx.chest(bearer);
                Fx.ring3d(c, new Vector3f((float) n.field_1352, 0.25f, (float) n.field_1350), RED_HI,
                        0.1f, 0.75f + age * 0.02f, 7, true);
                for (int i = 0; i < count(10); i++) QuateroParticle.spawn("finger_thread", c,
                        new class_243(rnd.nextGaussian() * 0.06, rnd.nextGaussian() * 0.06,
                                rnd.nextGaussian() * 0.06), 8)
                        .size(0.12f, 0.03f).alpha(1f);
                // The shake only applies to players within 16 blocks.
                if (CurseClient.near(bearer, 16)) PostFx.shake(0.12f, 3);
            }
            // The effect lasts 20 ticks, or ends earlier once method_31481 reports true for the
            // bearer.
            return ++age < 20 && !bearer.method_31481();
        }

        @Override
        public void render(class_4587 m, class_4184 cam, class_243 cp, float tickDelta) {
            // t restarts every 7 ticks, so the blob peaks on each beat. At t = 0 it is 1.6 wide at
            // alpha 0.55. Near t = 7 it shrinks to about 1.14 with alpha close to zero.
            float t = (age + tickDelta) % 7f;
            float beat = (float) Math.exp(-t * 0.35);
            Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), m, cam,
                    chest(bearer).method_1020(cp), 1.1f + 0.5f * beat, 1.1f + 0.5f * beat,
                    0, 0, 0, 1, 1, Draw.argb(0.55 * beat, RED_HI));
            // The buffer is closed per effect so each beat blob is drawn straight away.
            Draw.end();
        }
    }

    /** A point slightly in front of the entity at chest height. */
    static class_243 chest(class_1297 e) {
        // The point is 0.22 forward and at 62% of the entity's height. Bearers face by
        // method_43078, and other entities face by method_36454.
        return e.method_19538().method_1019(class_243.method_1030(0, e instanceof FingerBearer f
                ? f.method_43078() : e.method_36454()).method_1021(0.22))
                .method_1031(0, e.method_17682() * 0.62, 0);
    }

    /** The bearer's left hand position. */
    static class_243 handL(FingerBearer bearer) {
        // Starting at 62% height and 0.5 forward, the point moves 0.45 along the negated
        // perpendicular (z, 0, -x). For n = (0, 0, 1) this gives an offset of (-0.45, 0, 0.5).
        class_243 n = class_243.method_1030(0, bearer.method_43078());
        return bearer.method_19538().method_1031(0, bearer.method_17682() * 0.62, 0)
                .method_1019(n.method_1021(0.5))
                .method_1019(new class_243(n.field_1350, 0, -n.field_1352).method_1021(-0.45));
    }

    // -------------------------------------------------------------------- world pass

    /** Draws door seams, field walls and, in the mission world, the rift. */
    static void renderWorld(WorldRenderContext ctx) {
        // Nothing is drawn without a world or before the GLOW shader is ready.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || Shaders.GLOW == null) return;
        class_4184 cam = ctx.camera();
        class_243 cp = cam.method_19326();
        class_4587 m = ctx.matrixStack();
        // Doors, fields and the rift compare this time with their own stored at() values, so they
        // all share this clock.
        double time = ClientState.time(ctx.tickDelta());
        if (!FingerClient.DOORS.isEmpty()) doors(m, cp, time);
        if (!FingerClient.FIELDS.isEmpty()) fields(m, cp, time);
        FingerClient.Rift rift = FingerClient.rift;
        // The rift is drawn only while the client is in the Plots.WORLD dimension.
        if (rift != null && mc.field_1687.method_27983() == Plots.WORLD)
            rift(m, cam, cp, rift, time);
    }

    /** Door planes with an animated texture, and glowing frames on nearby doors. */
    static void doors(class_4587 m, class_243 cp, double now) {
        Matrix4f p = m.method_23760().method_23761();
        final int DOOR_FRAMES = 8;
        // the door texture steps through its frames except on low quality
        int frame = quality() == 0 ? 0 : (int) (now / 2.5) % DOOR_FRAMES;
        for (FingerClient.DoorSet set : FingerClient.DOORS.values()) {
            // a freshly changed set wobbles, decaying over its ripple time
            double lurch = now - set.at();
            // After a set changes, it wobbles as sin(1.9 * lurch) damped linearly to zero at
            // ripple(). For example, with ripple 4 and lurch 1, wob is 0.946 * 0.75, about 0.71.
            // Once lurch reaches ripple, wob stays 0.
            float wob = lurch < set.ripple() ? (float) Math.sin(lurch * 1.9) * (float) (1 - lurch / set.ripple()) : 0f;
            // One alpha-blended buffer holds every door plane of the set.
            class_287 solid = Draw.glow(DOOR, Draw.Blend.ALPHA, true);
            int planes = 0;
            for (FingerClient.DoorView w : set.doors()) {
                // Doors more than 72 blocks away are skipped, comparing squared distances.
                if (w.center().method_1025(cp) > 72 * 72) continue;
                class_243 width = w.alongX() ? new class_243(1, 0, 0) : new class_243(0, 0, 1);
                class_243 shear = w.alongX() ? new class_243(0, 0, 1) : new class_243(1, 0, 0);
                // Offsetting by three frames per id keeps neighbouring doors out of step. For
                // example, id 1 with frame 6 shows frame 1.
                int frameIdx = (frame + w.id() * 3) % DOOR_FRAMES;
                // The wobble shears the plane sideways, widens it by up to 4% and squashes its
                // height by up to 3%. The V range selects one eighth of the strip. Alpha rises
                // from 0.88 to at most 0.98 with the wobble.
                Draw.plane(solid, p,
                        w.center().method_1031(0, 1.5, 0).method_1019(shear.method_1021(0.06 * wob)).method_1020(cp),
                        width.method_1021(w.half() * (1 + 0.04 * wob)), new class_243(0, 1.5 * (1 - 0.03 * wob), 0),
                        0, frameIdx / (float) DOOR_FRAMES, 1, (frameIdx + 1) / (float) DOOR_FRAMES,
                        Draw.argb(0.88 + 0.1 * Math.abs(wob), 0xFFFFFF));
                // planes counts only doors inside the 72-block cull.
                planes++;
            }
            Draw.end();
            // frame bars on both sides and the top of each nearby door
            if (quality() > 0 || wob != 0) {
                class_287 frm = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
                for (FingerClient.DoorView w : set.doors()) {
                    // Frame bars use a tighter 48-block cull than the planes.
                    if (w.center().method_1025(cp) > 48 * 48) continue;
                    class_243 sh = w.alongX() ? new class_243(1, 0, 0) : new class_243(0, 0, 1);
                    // Bar alpha breathes between 0.15 and 0.35 with a phase offset by door id,
                    // plus up to 0.6 from the wobble. On low, only the wobble term remains.
                    double pull = (quality() > 0 ? 0.25 + 0.1 * Math.sin(now * 0.3 + w.id()) : 0) + 0.6 * Math.abs(wob);
                    class_243 base = w.center().method_1020(cp);
                    // s = -1 and s = 1 place a 0.24-wide, 3-tall bar at each edge of the door.
                    for (int s = -1; s <= 1; s += 2) {
                        class_243 a = base.method_1019(sh.method_1021(s * w.half()));
                        Draw.quad(frm, p, a.method_1019(sh.method_1021(-0.12)), a.method_1019(sh.method_1021(0.12)),
                                a.method_1019(sh.method_1021(0.12)).method_1031(0, 3, 0),
                                a.method_1019(sh.method_1021(-0.12)).method_1031(0, 3, 0),
                                0, 0, 1, 1, Draw.argb(pull, RED_HI));
                    }
                    // The top bar spans the full door width at height 3 and is 0.24 thick.
                    class_243 top = base.method_1031(0, 3, 0);
                    Draw.quad(frm, p, top.method_1020(sh.method_1021(w.half())).method_1031(0, -0.12, 0),
                            top.method_1019(sh.method_1021(w.half())).method_1031(0, -0.12, 0),
                            top.method_1019(sh.method_1021(w.half())).method_1031(0, 0.12, 0),
                            top.method_1020(sh.method_1021(w.half())).method_1031(0, 0.12, 0),
                            0, 0, 1, 1, Draw.argb(pull, RED_HI));
                }
                Draw.end();
            }
            // doorFrames counts door sets per frame, not frames. doorPlanes is overwritten for
            // each set, so it ends with the last set's count.
            doorFrames++;
            doorPlanes = planes;
        }
        // Depth testing is switched back on after all sets, as the other world draws do.
        RenderSystem.enableDepthTest();
    }

    /** Ring walls around active fields, clipped to a band around the camera, plus a rim at foot level. */
    static void fields(class_4587 m, class_243 cp, double now) {
        Matrix4f p = m.method_23760().method_23761();
        for (FingerClient.FieldView f : FingerClient.FIELDS.values()) {
            // cull large fields by distance to the boundary, not to the centre
            double dToEdge = Math.abs(Math.hypot(cp.field_1352 - f.center().field_1352,
                    cp.field_1350 - f.center().field_1350) - f.radius());
            // Fields of radius 6 or less are never culled here.
            if (dToEdge > 30 && f.radius() > 6) continue;
            // fades out over its last ten seconds; a negative left never expires
            double vis = f.left() < 0 ? 1
                    : class_3532.method_15350((f.left() - (now - f.at())) / 10.0, 0, 1);
            // The wall fades in over the first 10 time units after at().
            double fadeIn = class_3532.method_15350((now - f.at()) / 10.0, 0, 1);
            // the wall gets fainter the farther the camera is from the boundary
            double baseA = (0.62 - 0.4 * class_3532.method_15350((dToEdge - 3) / 18, 0, 1)) * vis * Easing.outCubic(fadeIn);
            // Walls use INK_RED for kinds other than ALLY and UZU, whereas fieldUp uses RED for
            // them.
            int col = f.kind() == InnateWarp.ALLY ? ALLY : f.kind() == InnateWarp.UZU ? UZU : INK_RED;
            // clip the wall to a vertical band around the camera
            float yLo = (float) Math.max(f.center().field_1351 - f.half(), cp.field_1351 - 9);
            float yHi = (float) Math.min(f.center().field_1351 + f.half(), cp.field_1351 + 12);
            // small fields get a fixed low wall from their centre up
            if (f.radius() <= 6) { yLo = (float) f.center().field_1351; yHi = (float) f.center().field_1351 + 3.2f; }
            // If the camera band misses the wall entirely, the field is skipped.
            if (yHi <= yLo) continue;
            // The segment count grows with size. For example, radius 10 gives 50 segments;
            // anything under radius 3.2 uses 16.
            int seg = Math.max(16, (int) (f.radius() * 5));
            // The V span is a quarter of the wall height, and scroll drifts it upward over time.
            // The texture therefore stretches with height instead of tiling.
            float band = (yHi - yLo) / 4;
            float scroll = (float) (now * 0.02 % 1);
            // The second pass adds a RED_HI glow at 55% alpha; low quality draws only the tinted
            // base.
            int passes = quality() == 0 ? 1 : 2;
            for (int pass = 0; pass < passes; pass++) {
                class_287 b = Draw.glow(HAZE, pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
                double circ = 2 * Math.PI * f.radius();
                for (int i = 0; i < seg; i++) {
                    double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
                    double x0 = f.center().field_1352 + Math.cos(a0) * f.radius(), z0 = f.center().field_1350 + Math.sin(a0) * f.radius();
                    double x1 = f.center().field_1352 + Math.cos(a1) * f.radius(), z1 = f.center().field_1350 + Math.sin(a1) * f.radius();
                    // large fields skip segments more than 28 blocks from the camera
                    double mx = (x0 + x1) / 2 - cp.field_1352, mz = (z0 + z1) / 2 - cp.field_1350;
                    // Large fields draw only segments whose midpoint is within 28 blocks of the
                    // camera horizontally.
                    if (f.radius() > 6 && mx * mx + mz * mz > 28 * 28) continue;
                    // Dividing the arc length by 4 repeats the haze texture every 4 blocks along
                    // the wall.
                    double u0 = circ * i / seg / 4, u1 = circ * (i + 1) / seg / 4;
                    float v0 = scroll + band * 0;
                    float v1 = scroll + band;
                    double a = baseA * (pass == 0 ? 1 : 0.55);
                    int c = pass == 0 ? col : RED_HI;
                    int argb = Draw.argb(a, c);
                    // bottom and top edges are transparent, the middle row carries the colour
                    Draw.vtx(b, p, (float) (x0 - cp.field_1352), yLo - (float) cp.field_1351, (float) (z0 - cp.field_1350), (float) u0, v1, argb & 0xFFFFFF);
                    Draw.vtx(b, p, (float) (x1 - cp.field_1352), yLo - (float) cp.field_1351, (float) (z1 - cp.field_1350), (float) u1, v1, argb & 0xFFFFFF);
                    Draw.vtx(b, p, (float) (x1 - cp.field_1352), (yLo + yHi) / 2 - (float) cp.field_1351, (float) (z1 - cp.field_1350), (float) u1, (v0 + v1) / 2, argb);
                    Draw.vtx(b, p, (float) (x0 - cp.field_1352), (yLo + yHi) / 2 - (float) cp.field_1351, (float) (z0 - cp.field_1350), (float) u0, (v0 + v1) / 2, argb);
                    Draw.vtx(b, p, (float) (x0 - cp.field_1352), (yLo + yHi) / 2 - (float) cp.field_1351, (float) (z0 - cp.field_1350), (float) u0, (v0 + v1) / 2, argb);
                    Draw.vtx(b, p, (float) (x1 - cp.field_1352), (yLo + yHi) / 2 - (float) cp.field_1351, (float) (z1 - cp.field_1350), (float) u1, (v0 + v1) / 2, argb);
                    Draw.vtx(b, p, (float) (x1 - cp.field_1352), yHi - (float) cp.field_1351, (float) (z1 - cp.field_1350), (float) u1, v0, argb & 0xFFFFFF);
                    Draw.vtx(b, p, (float) (x0 - cp.field_1352), yHi - (float) cp.field_1351, (float) (z0 - cp.field_1350), (float) u0, v0, argb & 0xFFFFFF);
                }
                // Each pass needs its own buffer because the blend mode differs.
                Draw.end();
            }
            // rim strip along the boundary; large fields break it up beyond 32 blocks from the camera
            class_287 rim = Draw.glow(Draw.WHITE, Draw.Blend.ADD, true);
            // Rim alpha is 0.7 times vis and fadeIn, with an unpowered fade-in, pulsing between
            // 50% and 100%. Kind 1 gets its own colour and every other kind uses RED_HI.
            int rimArgb = Draw.argb(0.7 * vis * fadeIn * (0.75 + 0.25 * Math.sin(now * 0.25)),
                    f.kind() == 1 ? 0xD03050 : RED_HI);
            List<class_243> run = new ArrayList<>();
            // The rim runs 2 above the centre for large fields and 0.5 above it for small ones.
            double footY = f.center().field_1351 + (f.radius() > 6 ? 2.0 : 0.5);
            // Vertices are spaced about half a block apart. For example, radius 20 gives 251;
            // never fewer than the wall's seg.
            int vSeg = Math.max(seg, (int) (2 * Math.PI * f.radius() / 0.5));
            // Iterating up to vSeg inclusive repeats the starting angle, so an unbroken rim closes
            // on itself.
            for (int i = 0; i <= vSeg; i++) {
                double a = Math.PI * 2 * i / vSeg;
                double vx = f.center().field_1352 + Math.cos(a) * f.radius();
                double vz = f.center().field_1350 + Math.sin(a) * f.radius();
                double rdx = vx - cp.field_1352, rdz = vz - cp.field_1350;
                // A far vertex ends the current run. A run with two or more points is drawn as its
                // own strip, then cleared. This leaves gaps instead of lines bridging the culled
                // arc.
                if (f.radius() > 6 && rdx * rdx + rdz * rdz > 32 * 32) {
                    if (run.size() >= 2) GroundFx.strip(rim, p, cp, run, 0.24f, rimArgb, GroundFx.WIDE, "curse.fingeredge");
                    run.clear();
                    continue;
                }
                run.add(new class_243(vx, footY, vz));
            }
            // Whatever run remains after the loop is flushed into the same rim buffer.
            if (run.size() >= 2) GroundFx.strip(rim, p, cp, run, 0.24f, rimArgb, GroundFx.WIDE, "curse.fingeredge");
            Draw.end();
            // hazeFrames counts every field that passed the culls and drew a wall.
            hazeFrames++;
        }
        RenderSystem.enableDepthTest();
    }

    /** Rift marker: two crossed vertical planes and a ground glow, blinking when little time is left. */
    static void rift(class_4587 m, class_4184 cam, class_243 cp, FingerClient.Rift r, double now) {
        class_243 pos = class_243.method_24955(r.pos());
        // Rifts more than 128 blocks from the camera are not drawn.
        if (pos.method_1022(cp) > 128) return;
        double left = r.leftNow(now);
        // vis grows in over the first 8 time units after at() and fades over the last 20 units of
        // remaining time. For example, 10 units left gives 0.5 times the grow-in.
        double vis = class_3532.method_15350(left / 20, 0, 1) * Easing.outCubic(class_3532.method_15350((now - r.at()) / 8, 0, 1));
        // Below 60 units remaining, the marker blinks between 20% and 100% of its alpha.
        double blink = left < 60 ? 0.6 + 0.4 * Math.sin(now * 1.3) : 1.0;
        Matrix4f p = m.method_23760().method_23761();
        class_243 anchor = pos.method_1020(cp);
        class_287 b = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
        // Two planes along x and z cross at the rift, each 0.9 across, with their centre 2.4 above
        // the anchor.
        for (int s = 0; s < 2; s++) {
            class_243 w = s == 0 ? new class_243(1, 0, 0) : new class_243(0, 0, 1);
            class_243 corner = anchor.method_1031(0, 2.4, 0);
            Draw.plane(b, p, corner, w.method_1021(0.9), new class_243(0, 2.4, 0),
                    0, 0, 1, 1, Draw.argb(0.55 * vis * blink, EDGE_WHITE));
        }
        Draw.end();
        // The ground blob rotates slowly with time and shares the blink and fade.
        GroundFx.flat(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), m, pos, cp, 3.4f,
                (float) (now * 0.02), Draw.argb(0.45 * vis * blink, EDGE_WHITE), "curse.rift");
        Draw.end();
        RenderSystem.enableDepthTest();
        riftFrames++;
    }

    // -------------------------------------------------------------------- particles

    /** Ink trails behind nearby bullets, sparks at the rift and, on high quality, ink from nearby door seams. */
    static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        for (class_1297 e : mc.field_1687.method_18112()) {
            // Only finger bullets within 64 blocks of the local player leave trails.
            if (!(e instanceof FingerBullet dart) || dart.method_5858(mc.field_1724) > 64 * 64) continue;
            class_243 vel = dart.method_18798();
            // a second, offset sample above low quality
            for (int i = 0; i < (quality() == 0 ? 1 : 2); i++)
                QuateroParticle.spawnBudget("finger_ink", dart.method_19538().method_1031(0, 0.25, 0)
                                .method_1020(vel.method_1021(i * 0.5)), vel.method_1021(-0.05)
                                .method_1031(0, -0.01, 0), 10 + rnd.nextInt(5))
                        .size(0.22f, 0.04f).alpha(0.85f);
        }
        FingerClient.Rift rift = FingerClient.rift;
        if (rift != null && mc.field_1687.method_27983() == Plots.WORLD
                && mc.field_1687.method_8510() % 3 == 0) {
            QuateroParticle.spawnBudget("curse_core", class_243.method_24955(rift.pos())
                            .method_1031(rnd.nextGaussian() * 0.7, rnd.nextDouble() * 0.4,
                                    rnd.nextGaussian() * 0.7),
                    new class_243(0, 0.06, 0), 24).glow().size(0.06f, 0.01f)
                    .color(0xFFFFFF, EDGE_WHITE).alpha(0.9f);
        }
        // on high quality, door seams within 24 blocks drip ink
        if (PostFx.quality() == 2 && mc.field_1687.method_8510() % 4 == 0)
            for (FingerClient.DoorSet set : FingerClient.DOORS.values())
                for (FingerClient.DoorView w : set.doors()) {
                    // Dripping is checked per door against the player's position, not per set.
                    if (w.center().method_1025(mc.field_1724.method_19538()) > 24 * 24) continue;
                    class_243 width = w.alongX() ? new class_243(1, 0, 0) : new class_243(0, 0, 1);
                    QuateroParticle.spawnBudget("finger_ink", w.center()
                                    .method_1019(width.method_1021((rnd.nextDouble() * 2 - 1) * w.half()))
                                    .method_1031(0, rnd.nextDouble() * 3, 0),
                            new class_243(0, -0.01, 0), 16).size(0.08f, 0.02f).alpha(0.6f);
                }
    }

    /** Rings on the ground and rising ink along the boundary of a field that just went up. */
    static void fieldUp(class_243 c, float r, int kind) {
        // The default tint is RED here, whereas the field walls use INK_RED.
        int tint = kind == InnateWarp.ALLY ? ALLY : kind == InnateWarp.UZU ? UZU : RED;
        // If GroundFx.at finds no ground, both rings are skipped but the rising ink still spawns.
        class_243 land = GroundFx.at(c, 6);
        if (land != null) {
            // A tinted ring at the field radius sits inside an ink ring 5% wider.
            Fx.ring3d(land, tint, 0.5f, r, 18, true);
            Fx.ring3d(land, INK, 0.5f, r * 1.05f, 24, false);
        }
        // The particle count is twice the radius, capped at 40, then scaled. For example, r = 5
        // gives 10, or 3 on low. A radius under 0.5 truncates to 0, and count raises that to 1.
        for (int i = 0; i < count(Math.min(40, (int) (r * 2))); i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            QuateroParticle.spawn("finger_ink", c.method_1031(Math.cos(a) * r, rnd.nextDouble() * 2,
                    Math.sin(a) * r), new class_243(0, 0.03, 0), 20 + rnd.nextInt(10))
                    .size(0.25f, 0.08f).alpha(0.8f);
        }
    }

    /** Ink rising along the boundary of a field that went down; for large fields only points within
     *  40 blocks of the camera. */
    static void fieldDown(FingerClient.FieldView f) {
        // The camera position is read so large fields can limit their burst to the part near the
        // viewer.
        class_243 eye = class_310.method_1551().field_1773.method_19418().method_19326();
        // Points on large fields farther than 40 blocks from the camera are skipped after being
        // drawn from the count, so fewer particles may appear than count gives.
        int count = count(f.radius() > 6 ? 60 : 16);
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            class_243 d = f.center().method_1031(Math.cos(a) * f.radius(), 0.1 + rnd.nextDouble() * 1.2,
                    Math.sin(a) * f.radius());
            if (f.radius() > 6 && d.method_1025(eye) > 40 * 40) continue;
            QuateroParticle.spawn("finger_ink", d, new class_243(0, 0.04 + rnd.nextDouble() * 0.04, 0),
                    16 + rnd.nextInt(10)).size(0.25f, 0.05f).alpha(0.85f);
        }
    }

    /** Ink falling from nearby doors after they were rewired. */
    static void rewired(List<FingerClient.DoorView> seams) {
        // ripples counts every call, including ones that return early without a player.
        ripples++;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        for (FingerClient.DoorView w : seams) {
            // Only seams within 40 blocks of the player drip.
            if (w.center().method_1025(mc.field_1724.method_19538()) > 40 * 40) continue;
            class_243 width = w.alongX() ? new class_243(1, 0, 0) : new class_243(0, 0, 1);
            for (int i = 0; i < count(10); i++) {
                // Each drop starts at a random point across the door's width and up to 3 blocks
                // high.
                class_243 pos = w.center().method_1019(width.method_1021((rnd.nextDouble() * 2 - 1) * w.half()))
                        .method_1031(0, rnd.nextDouble() * 3, 0);
                QuateroParticle.spawn("finger_ink", pos, new class_243(rnd.nextGaussian() * 0.03,
                        -0.02, rnd.nextGaussian() * 0.03), 18 + rnd.nextInt(8)).size(0.2f, 0.06f).alpha(0.9f);
            }
        }
    }

    /**
     * Ink and a ground ring at both ends of a pass; if the local player is within 2.5 blocks of the
     * exit, the screen shakes and flashes red.
     */
    static void pass(class_310 mc, class_243 own, class_243 foe, int ownClan) {
        passFx++;
        // The ring colour follows the passer's clan, using RED for anything but ALLY or UZU.
        int c = ownClan == InnateWarp.ALLY ? ALLY : ownClan == InnateWarp.UZU ? UZU : RED;
        // Both ends of the pass get the same ink cloud and ground ring.
        for (class_243 side : new class_243[]{own, foe}) {
            for (int i = 0; i < count(14); i++) QuateroParticle.spawn("finger_ink", side.method_1031(
                            rnd.nextGaussian() * 0.3, 0.3 + rnd.nextDouble() * 1.4, rnd.nextGaussian() * 0.3),
                    new class_243(rnd.nextGaussian() * 0.06, rnd.nextGaussian() * 0.04,
                            rnd.nextGaussian() * 0.06), 12 + rnd.nextInt(8)).size(0.22f, 0.05f).alpha(0.9f);
            Fx.ring3d(side.method_1031(0, 0.06, 0), c, 0.2f, 1.6f, 10, true);
        }
        // The shake and flash only apply when the local player stands within 2.5 blocks of the foe
        // end.
        if (mc.field_1724 != null && mc.field_1724.method_19538().method_1025(foe) < 2.5 * 2.5) {
            PostFx.shake(0.3f, 6);
            PostFx.flash(RED, 0.12f, 5);
        }
    }

    /** An edge marker went away: ink drips around it. */
    static void edgeGone(class_2338 pos) {
        inkDrips++;
        class_243 center = class_243.method_24955(pos);
        // The drip runs as a timed effect so it can keep emitting for its lifetime.
        Fx.add(new InkDrip(center), true);
    }

    /** An edge marker came back: a ring, a pillar and rising sparks. */
    static void edgeBack(class_2338 pos, boolean bound) {
        class_243 center = class_243.method_24955(pos);
        // A ring, a pillar and rising white sparks mark the spot. The bound flag does not change
        // the effect.
        Fx.ring3d(center.method_1031(0, 0.06, 0), EDGE_WHITE, 0.3f, 3.2f, 16, true);
        Fx.pillar(center, 1.2f, 5f, EDGE_WHITE, 16);
        for (int i = 0; i < count(20); i++) QuateroParticle.spawn("curse_core", center.method_1031(
                        rnd.nextGaussian() * 0.6, rnd.nextDouble() * 0.5, rnd.nextGaussian() * 0.6),
                new class_243(0, 0.08 + rnd.nextDouble() * 0.06, 0), 24).glow().size(0.07f, 0.01f)
                .color(0xFFFFFF, EDGE_WHITE).alpha(1);
    }

    /** Ink dripping from a circle above a spot, over a fading dark ground stain. */
    @Environment(EnvType.CLIENT)
    static final class InkDrip implements Fx.Effect {
        /**
         * center is fixed when the effect is created, and age drives both the dripping and the
         * stain fade.
         */
        final class_243 center;
        int age;

        InkDrip(class_243 center) {
            this.center = center;
        }

        @Override
        public boolean tick() {
            // On every even age, a wave of up to four drops falls from a ring of radius about 1.4
            // at 2.6 to 3.4 blocks up. Over 40 ticks this gives 20 waves.
            if (age % 2 == 0) for (int i = 0; i < count(4); i++) {
                double a = rnd.nextDouble() * Math.PI * 2, r = (INNER + rnd.nextGaussian() * 0.1);
                QuateroParticle.spawn("finger_ink", center.method_1031(Math.cos(a) * r,
                                2.6 + rnd.nextDouble() * 0.8, Math.sin(a) * r), new class_243(0, -0.12 - rnd.nextDouble() * 0.08, 0),
                        14 + rnd.nextInt(6)).size(0.16f, 0.1f).gravity(0.02f).alpha(0.95f);
            }
            // The effect ends after LIFE ticks.
            return ++age < LIFE;
        }

        @Override
        public void render(class_4587 m, class_4184 cam, class_243 cp, float tickDelta) {
            // k falls from 1 to 0 over LIFE, fading the 3.8-wide ground stain in step with the
            // dripping.
            double k = 1 - Easing.prog(age + tickDelta, 0, LIFE);
            GroundFx.flat(Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true), m, center, cp, 3.8f,
                    0, Draw.argb(0.7 * k, INK), "curse.inkdrip");
            Draw.end();
            RenderSystem.enableDepthTest();
        }

        private static final int LIFE = 40;
        private static final double INNER = 1.4;
    }

    /** Bullet impact: an ink spray; unless covered also shards, a shell, a ground ring and a nearby shake,
     *  otherwise a small air ring. */
    static void bulletHit(class_310 mc, class_243 pos, float radius, int what) {
        bulletHits++;
        // A what of 2 marks a covered hit, which gets less ink and only an air ring. A what of 1
        // tints the shell ALLY.
        boolean sheltered = what == 2;
        // Directions are normalised with a non-negative vertical part, so the ink sprays outward
        // and up at 0.12 to 0.28 per tick.
        for (int i = 0; i < count(sheltered ? 8 : 22); i++) QuateroParticle.spawn("finger_ink", pos, new class_243(
                        rnd.nextGaussian(), rnd.nextDouble() * 0.9, rnd.nextGaussian()).method_1029()
                        .method_1021(0.12 + rnd.nextDouble() * 0.16), 14 + rnd.nextInt(8))
                .size(0.3f, 0.08f).drag(0.9f).gravity(0.01f).alpha(0.95f);
        if (sheltered) Fx.airRing3d(pos, RED_PALE, 0.1f, 0.9f, 6, true);
        else {
            for (int i = 0; i < count(10); i++) QuateroParticle.spawn("finger_shard", pos,
                            new class_243(rnd.nextGaussian() * 0.15, 0.1 + rnd.nextDouble() * 0.15,
                                    rnd.nextGaussian() * 0.15), 18 + rnd.nextInt(8))
                    .size(0.16f, 0.1f).gravity(0.035f).spin((rnd.nextFloat() - 0.5f) * 0.6f).alpha(1f);
            // The shell lasts 7 ticks at the hit's radius.
            Fx.add(new Shell(pos, radius, 7, what == 1 ? ALLY : RED), false);
            // ring on the ground below the hit, or in the air when there is none
            class_243 ground = GroundFx.ground(pos, 1.5);
            if (ground != null) Fx.ring3d(ground, INK, 0.3f, radius * 1.6f, 12, false);
            else Fx.burstRing3d(pos, INK, 0.3f, radius * 1.6f, 12, false);
            // The shake applies only if method_1560 gives an entity within 12 blocks of the hit.
            if (mc.method_1560() != null && mc.method_1560().method_5707(pos) < 12 * 12)
                PostFx.shake(0.3f, 6);
        }
    }

    /** Burst around an entity: a shell, two ground rings, shards and ink, and a shake nearby. */
    static void selfBurst(class_310 mc, int id, float radius) {
        bursts++;
        // An id the client world cannot resolve produces no burst, but still counts in bursts.
        class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
        if (e == null) return;
        // The shell and particles centre 1.2 above the entity's position, while the rings lie 0.06
        // above it.
        class_243 center = e.method_19538().method_1031(0, 1.2, 0);
        Fx.add(new Shell(center, radius, 9, RED), true);
        Fx.ring3d(e.method_19538().method_1031(0, 0.06, 0), RED_HI, 0.3f, radius * 1.3f, 12, true);
        Fx.ring3d(e.method_19538().method_1031(0, 0.06, 0), INK, 0.3f, radius * 1.8f, 18, false);
        // Every third particle is a shard and the rest are ink, thrown outward and upward at 0.25
        // to 0.45.
        for (int i = 0; i < count(36); i++) {
            class_243 d = new class_243(rnd.nextGaussian(), rnd.nextDouble() * 0.7,
                    rnd.nextGaussian()).method_1029().method_1021(0.25 + rnd.nextDouble() * 0.2);
            QuateroParticle.spawn(i % 3 == 0 ? "finger_shard" : "finger_ink", center, d, 16 + rnd.nextInt(10))
                    .size(0.25f, 0.08f).drag(0.88f).gravity(0.02f)
                    .spin((rnd.nextFloat() - 0.5f) * 0.5f).alpha(0.95f);
        }
        // Shake applies within 16 blocks of the centre.
        if (mc.method_1560() != null && mc.method_1560().method_5707(center) < 16 * 16)
            PostFx.shake(0.55f, 9);
    }

    /** Shockwave around the entity (or the local player), sky cracks when scattered, and a shake and
     *  flash nearby. */
    static void sweep(class_310 mc, int id, float radius, boolean scattered) {
        sweeps++;
        class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
        // The fallback order is the entity, then the local player, then the constant vector that
        // FallingFinger uses as its stopped velocity.
        class_243 c = e != null ? e.method_19538() : mc.field_1724 != null
                ? mc.field_1724.method_19538() : class_243.field_1353;
        // The shockwave reaches 2.2 times the radius over 16 ticks. Sky cracks spread to 1.4 times
        // the radius over 24 ticks, and only when scattered.
        Fx.add(new Shockwave(c, radius * 2.2f, 16), true);
        if (scattered) Fx.add(new SkyCracks(c, radius * 1.4f, 24), true);
        // Shake and flash apply within 32 blocks.
        if (mc.method_1560() != null && mc.method_1560().method_5707(c) < 32 * 32) {
            PostFx.shake(0.9f, 14);
            PostFx.flash(RED_HI, 0.25f, 6);
        }
    }

    /** Threads and blood burst from the entity's chest with a flat white ring. */
    static void pulseStopped(class_310 mc, int id, int what) {
        class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
        if (e == null) return;
        class_243 chest = chest(e);
        // Particles alternate between thread and blood, bursting from the chest point.
        for (int i = 0; i < count(26); i++) QuateroParticle.spawn(i % 2 == 0 ? "finger_thread" : "ts_blood",
                        chest, new class_243(rnd.nextGaussian() * 0.14, rnd.nextDouble() * 0.12,
                                rnd.nextGaussian() * 0.14), 16 + rnd.nextInt(8))
                .size(0.14f, 0.05f).gravity(0.03f).alpha(1f);
        // The up normal lays this ring flat, unlike the facing rings of the shield and pulse.
        Fx.ring3d(chest, new Vector3f(0, 1, 0), 0xFFFFFF, 0.2f, 2.4f, 10, true);
        if (CurseClient.near(e, 16)) PostFx.shake(0.4f, 8);
    }

    /** Blood and ink burst where a finger dropped; in the mission world a finger model also falls. */
    static void drop(class_310 mc, int id, class_243 tip) {
        drops++;
        // Every third particle is blood, and the rest are ink.
        for (int i = 0; i < count(30); i++) QuateroParticle.spawn(i % 3 == 0 ? "ts_blood" : "finger_ink",
                        tip, new class_243(rnd.nextGaussian() * 0.1, 0.05 + rnd.nextDouble() * 0.1,
                                rnd.nextGaussian() * 0.1), 18 + rnd.nextInt(10))
                .size(0.12f, 0.05f).gravity(0.03f).alpha(1f);
        Fx.ring3d(tip, new Vector3f(0, 1, 0), RED_PALE, 0.1f, 1.4f, 10, true);
        // The falling finger model appears only in the mission world; elsewhere only the burst and
        // ring show.
        if (mc.field_1687 != null && mc.field_1687.method_27983() == Plots.WORLD)
            Fx.add(new FallingFinger(tip), true);
    }

    // -------------------------------------------------------------------- world effects

    /** Expanding sphere: a dark body plus an additive layer that is brightest at the silhouette. */
    @Environment(EnvType.CLIENT)
    static final class Shell implements Fx.Effect {
        /**
         * The shell is tessellated as a sphere on each frame; rings and slices depend on quality.
         */
        final class_243 center;
        final float radius;
        final int life;
        final int accent;
        int age;

        Shell(class_243 center, float radius, int life, int accent) {
            this.center = center;
            this.radius = radius;
            this.life = life;
            this.accent = accent;
        }

        @Override
        public boolean tick() {
            return ++age < life;
        }

        @Override
        public void render(class_4587 m, class_4184 cam, class_243 cp, float tickDelta) {
            float p = class_3532.method_15363((age + tickDelta) / life, 0, 1);
            // The size eases out and reaches the full radius at p = 1/1.4, about 0.71, then holds.
            // The 0.2 keeps it visible on the first frame.
            float size = radius * (float) Easing.outCubic(Math.min(1.0, p * 1.4)) + 0.2f;
            // Opacity falls linearly to zero over the life.
            double a = 1 - p;
            class_243 rel = center.method_1020(cp);
            // n points from the camera to the centre. If the camera sits at the centre, a fixed
            // axis avoids normalising a zero vector.
            class_243 n = rel.method_1027() < 1.0e-4 ? new class_243(0, 0, 1) : rel.method_1029();
            int rings = FingerFx.quality() == 0 ? 6 : 10;
            int slices = FingerFx.quality() == 0 ? 10 : 18;
            Matrix4f p4 = m.method_23760().method_23761();
            for (int pass = 0; pass < 2; pass++) {
                class_287 b = Draw.glow(Draw.WHITE, pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
                for (int ring = 0; ring < rings; ring++) {
                    // th runs over latitude from 0 to pi and ph over longitude, giving rings times
                    // slices quads.
                    double th0 = Math.PI * ring / rings;
                    double th1 = Math.PI * (ring + 1) / rings;
                    for (int slice = 0; slice < slices; slice++) {
                        double ph0 = Math.PI * 2 * slice / slices;
                        double ph1 = Math.PI * 2 * (slice + 1) / slices;
                        class_243[] d = {dir(th0, ph0), dir(th0, ph1), dir(th1, ph1), dir(th1, ph0)};
                        // The patch direction is the normalised midpoint of two opposite corners.
                        // front is its absolute cosine with the view direction, so visible is near
                        // 1 at the silhouette. A facing patch gets body alpha 0.25a and no rim; an
                        // edge patch gets 0.75a and 0.7a.
                        double front = Math.abs(d[0].method_1019(d[2]).method_1029().method_1026(n));
                        double visible = 1.0 - front;
                        double alpha = pass == 0 ? (0.25 + 0.5 * visible * visible) * a
                                : 0.7 * Math.pow(visible, 3) * a;
                        // A RED accent is brightened to RED_HI for the additive rim; ALLY is used
                        // as given.
                        int color = pass == 0 ? INK_RED : accent == RED ? RED_HI : accent;
                        Draw.quad(b, p4, rel.method_1019(d[0].method_1021(size)),
                                rel.method_1019(d[1].method_1021(size)),
                                rel.method_1019(d[2].method_1021(size)),
                                rel.method_1019(d[3].method_1021(size)), 0, 0, 1, 1,
                                Draw.argb(alpha, color));
                    }
                }
                Draw.end();
            }
            RenderSystem.enableDepthTest();
        }

        /**
         * Returns a unit vector with th measured from +Y.
         */
        static class_243 dir(double th, double ph) {
            return new class_243(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
        }
    }

    /** Ground ring expanding to {@code maxRadius}, throwing shards and ink during its first ticks. */
    @Environment(EnvType.CLIENT)
    static final class Shockwave implements Fx.Effect {
        final class_243 center;
        final float maxRadius;
        final int life;
        int age;

        Shockwave(class_243 center, float maxRadius, int life) {
            this.center = center;
            this.maxRadius = maxRadius;
            this.life = life;
        }

        @Override
        public boolean tick() {
            // During the first 6 ticks, up to 12 particles per tick are thrown outward from the
            // ring's current radius.
            if (age < 6) for (int i = 0; i < count(12); i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The particle radius uses age + 1, so it leads the drawn ring slightly. For
                // example, with life 16 and age 0, it eases from 1/16.
                double r = maxRadius * Easing.outCubic((age + 1) / (double) life);
                QuateroParticle.spawn(i % 2 == 0 ? "finger_shard" : "finger_ink", center.method_1031(
                        Math.cos(a) * r, 0.2, Math.sin(a) * r), new class_243(Math.cos(a) * 0.2,
                        0.12 + rnd.nextDouble() * 0.15, Math.sin(a) * 0.2), 16 + rnd.nextInt(8))
                        .size(0.22f, 0.08f).gravity(0.03f).alpha(1f);
            }
            return ++age < life;
        }

        @Override
        public void render(class_4587 m, class_4184 cam, class_243 cp, float tickDelta) {
            float p = class_3532.method_15363((age + tickDelta) / life, 0, 1);
            // The size passed to GroundFx.flat ends at twice maxRadius plus 0.5.
            float size = maxRadius * 2 * (float) Easing.outCubic(p) + 0.5f;
            double a = 1 - class_3532.method_15363((age + tickDelta) / life, 0, 1);
            GroundFx.flat(Draw.glow(FingerFx.RING, Draw.Blend.ALPHA, true), m, center, cp,
                    size, 0, Draw.argb(0.95 * a, 0xFFFFFF), "curse.fingersweep");
            Draw.end();
            // A second, additive red layer on the built-in ring texture sits over the finger ring.
            GroundFx.flat(Draw.glow(Fx.RING, Draw.Blend.ADD, true), m, center, cp, size,
                    0, Draw.argb(0.6 * a, RED_HI), "curse.fingersweep");
            Draw.end();
            RenderSystem.enableDepthTest();
        }

    }

    /** Crack billboards floating around a point; they grow in, shed shards and fade at the end. */
    @Environment(EnvType.CLIENT)
    static final class SkyCracks implements Fx.Effect {
        final class_243 center;
        final float spread;
        final int life;
        // each entry: angle, height, distance, rotation, size
        final List<double[]> cracks = new ArrayList<>();
        int age;

        SkyCracks(class_243 center, float spread, int life) {
            this.center = center;
            this.spread = spread;
            this.life = life;
            // Each crack stores an angle, a height of 2.5 to 6.5, a distance of 0.7 to 1.3 times
            // the spread, a rotation up to pi and a size of 1.6 to 3.4. Up to 12 cracks are made.
            for (int i = 0; i < count(12); i++) cracks.add(new double[]{rnd.nextDouble() * Math.PI * 2,
                    2.5 + rnd.nextDouble() * 4, spread * (0.7 + rnd.nextDouble() * 0.6),
                    rnd.nextDouble() * Math.PI, 1.6 + rnd.nextDouble() * 1.8});
        }

        @Override
        public boolean tick() {
            // Eight ticks before the end, each crack sheds three shards. With life 24 this happens
            // at age 16; a life under 8 never reaches it.
            if (age == life - 8) for (double[] c : cracks) for (int i = 0; i < 3; i++)
                QuateroParticle.spawn("finger_shard", center.method_1031(Math.cos(c[0]) * c[2],
                        c[1], Math.sin(c[0]) * c[2]), new class_243(rnd.nextGaussian() * 0.08,
                        -0.05, rnd.nextGaussian() * 0.08), 20).size(0.2f, 0.1f).gravity(0.03f).alpha(1f);
            return ++age < life;
        }

        @Override
        public void render(class_4587 m, class_4184 cam, class_243 cp, float tickDelta) {
            double t = age + tickDelta;
            // Cracks grow in over 5 ticks and fade out over the final 8.
            double grow = Easing.outCubic(class_3532.method_15350(t / 5, 0, 1));
            double fade = 1 - Easing.prog(t, life - 8, life);
            class_287 b = Draw.glow(FingerFx.CRACK, Draw.Blend.ADD, false);
            for (double[] c : cracks)
                Draw.billboard(b, m, cam, center.method_1031(Math.cos(c[0]) * c[2],
                        c[1], Math.sin(c[0]) * c[2]).method_1020(cp), (float) (c[4] * grow),
                        (float) (c[4] * grow), (float) c[3], 0, 0, 1, 1, Draw.argb(0.95 * fade, 0xFFF0E8));
            Draw.end();
            RenderSystem.enableDepthTest();
        }

    }

    /** A finger item model that is tossed up, falls, bounces once, settles and fades out. */
    @Environment(EnvType.CLIENT)
    static final class FallingFinger implements Fx.Effect {
        /**
         * The rendered stack comes from SukunaFinger.stack(0, false) and is built once per effect.
         */
        final class_1799 stack = SukunaFinger.stack(0, false);
        class_243 position;
        class_243 previous;
        /**
         * The finger is tossed up at 0.18 with a slight random horizontal drift.
         */
        class_243 velocity = new class_243(rnd.nextGaussian() * 0.05, 0.18,
                rnd.nextGaussian() * 0.05);
        int age;
        boolean grounded;

        FallingFinger(class_243 dropped) {
            position = dropped;
            previous = dropped;
        }

        @Override
        public boolean tick() {
            // previous keeps the last position so render can interpolate between ticks.
            previous = position;
            class_310 mc = class_310.method_1551();
            // Gravity adds -0.04 per tick before the move.
            velocity = velocity.method_1031(0, -0.04, 0);
            class_243 next = position.method_1019(velocity);
            // The ground is sampled at the next x and z but the current height. Without a world,
            // NaN skips collision and the finger keeps falling.
            double ground = mc.field_1687 == null ? Double.NaN
                    : GroundFx.y(GroundFx.DEEP, next.field_1352, position.field_1351, next.field_1350);
            // Landing counts within 0.03 above the sampled ground.
            if (!Double.isNaN(ground) && next.field_1351 <= ground + 0.03) {
                // bounce once if falling fast enough, otherwise stop
                velocity = grounded || velocity.field_1351 > -0.12 ? class_243.field_1353
                        : new class_243(velocity.field_1352 * 0.4, -velocity.field_1351 * 0.3,
                                velocity.field_1350 * 0.4);
                grounded = true;
                // Snapping 0.03 above the ground keeps the model from sinking.
                next = new class_243(next.field_1352, ground + 0.03, next.field_1350);
            }
            position = next;
            // The model lives for 50 ticks.
            return ++age < 50;
        }

        @Override
        public void render(class_4587 m, class_4184 cam, class_243 cp, float tickDelta) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) return;
            // Blends previous and position by tickDelta, relative to the camera.
            class_243 pos = previous.method_35590(position, tickDelta).method_1020(cp);
            // The model fades out over ages 38 to 50, and drawing stops once alpha reaches 0.05.
            float alpha = 1 - (float) Easing.prog(age + tickDelta, 38, 50);
            if (alpha <= 0.05f) return;
            class_4597.class_4598 consumers = mc.method_22940().method_23000();
            // The push is matched by the pop below, so the caller's matrix stack is left
            // unchanged.
            m.method_22903();
            m.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
            // In the air it spins 18 degrees per tick on one axis and 11 on the other. Once
            // grounded it turns 2 degrees per tick and lies at a fixed 90 degrees.
            m.method_22907(class_7833.field_40716.rotationDegrees(
                    (age + tickDelta) * (grounded ? 2f : 18f)));
            m.method_22907(class_7833.field_40714.rotationDegrees(
                    grounded ? 90f : (age + tickDelta) * 11f));
            // The model shrinks as it fades, from 0.6 scale.
            float size = 0.6f * alpha;
            m.method_22905(size, size, size);
            // The light value and overlay constant are passed as fixed values rather than read
            // from the world.
            mc.method_1480().method_23178(stack, class_811.field_4318, 15728880,
                    class_4608.field_21444, m, consumers, mc.field_1687, 0);
            m.method_22909();
            // Flushing the consumers draws the item now, inside this effect's render.
            consumers.method_22993();
        }

    }
}
