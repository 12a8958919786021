/*
 * Client-side animation of a creature prop. The prop rises at a water surface, throws bones over
 * its rim, opens its top in a swell, then sinks and fades. start replaces any running prop and its
 * bones. tick spawns, moves and expires props and bones, and render draws both from the same
 * static lists. All thresholds are ages in ClientState's clock, measured from the prop's start.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.technique.dagon.client.TideArenaFx;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
final class WombProp {
    private WombProp() {
    }

    static final class_2960 RED = new class_2960("block/red_concrete");
    static final class_2960 CREAM = new class_2960("block/white_terracotta");
    static final class_2960 WHITE = new class_2960("block/white_wool");
    static final class_2960 BLACK = new class_2960("block/black_concrete");
    static final class_2960 BONE = new class_2960("block/bone_block_side");
    static final class_2960 EYE = new class_2960("block/white_concrete");
    /**
     * Shared random source, used for bone launch values in tick and for the shake in render.
     */
    static final class_5819 R = class_5819.method_43047();

    /**
     * start is the ClientState time at launch and len is the lifetime in the same units; tick
     * drops the prop once its age exceeds len.
     */
    @Environment(EnvType.CLIENT)
    record Prop(class_243 at, float yaw, double start, int len) {
    }

    /**
     * A thrown bone: world position and per-tick velocity, two angles in degrees advanced by spin,
     * drawn length in blocks, and age in ticks.
     */
    @Environment(EnvType.CLIENT)
    static final class Bone {
        double x;
        double y;
        double z;
        double vx;
        double vy;
        double vz;
        float rx;
        float ry;
        float spin;
        float len;
        int age;
    }

    /**
     * Only start adds to LIST, and it clears the list first, so LIST never holds more than one
     * prop.
     */
    static final List<Prop> LIST = new ArrayList<>();
    static final List<Bone> BONES = new ArrayList<>();
    /**
     * Counters raised once per rendered prop and once per spawned bone; nothing here resets them.
     */
    static int frames;
    static int bones;

    /**
     * Clearing BONES too means bones still in flight from an earlier prop vanish when a new one
     * starts.
     */
    static void start(class_243 at, float yaw, int len) {
        LIST.clear();
        BONES.clear();
        LIST.add(new Prop(at, yaw, ClientState.now(), len));
    }

    static void clear() {
        LIST.clear();
        BONES.clear();
    }

    static void tick() {
        // Expired props are culled before spawning, so a prop throws nothing once its age passes
        // len.
        double now = ClientState.now();
        LIST.removeIf(p -> (now - p.start()) > p.len());
        for (Prop p : LIST) {
            double a = now - p.start();
            class_243 surface0 = surface(p);
            // every other tick in this window, throw two bones forward over the rim
            if (a >= 38 && a < 58 && ((int) a) % 2 == 0) {
                // Bones spawn while the age is in [38, 58) and its integer part is even. If the
                // clock advances one unit per call, that is ages 38, 40 … 56: ten bursts of two
                // bones. forward is the horizontal unit vector for the yaw: yaw 0 gives (0, 0, 1)
                // and yaw 90 gives (-1, 0, 0).
                double yr = Math.toRadians(p.yaw());
                class_243 forward = new class_243(-Math.sin(yr), 0, Math.cos(yr));
                for (int b = 0; b < 2; b++) {
                    Bone bone = new Bone();
                    // Each bone starts 0.45 ahead of the surface point and 0.55 above it.
                    class_243 o = surface0.method_1019(forward.method_1021(0.45)).method_1031(0, 0.55, 0);
                    bone.x = o.field_1352;
                    bone.y = o.field_1351;
                    bone.z = o.field_1350;
                    // Launch speed is 0.12 to 0.24 along forward, plus 0.10 to 0.20 upward and a
                    // small Gaussian sideways jitter.
                    class_243 v = forward.method_1021(0.12 + R.method_43057() * 0.12).method_1031(
                            R.method_43059() * 0.04, 0.10 + R.method_43057() * 0.10, R.method_43059() * 0.04);
                    bone.vx = v.field_1352;
                    bone.vy = v.field_1351;
                    bone.vz = v.field_1350;
                    bone.rx = R.method_43057() * 360;
                    bone.ry = R.method_43057() * 360;
                    // spin is -15 to 15 degrees per tick, and ry turns at 0.6 of that rate.
                    bone.spin = (R.method_43057() - 0.5f) * 30;
                    bone.len = 0.18f + R.method_43057() * 0.22f;
                    BONES.add(bone);
                    bones++;
                }
                // small splashes in front of the rim
                if (((int) a) % 6 == 0) {
                    TideArenaFx.splash(surface0.method_1019(forward.method_1021(1.2)), 0.35f);
                }
            }
            // the swell: one big splash as the top opens
            if (a >= 80 && a < 82) {
                TideArenaFx.splash(surface0, 1.2f);
            }
        }
        class_310 mc = class_310.method_1551();
        // advance thrown bones
        for (int i = BONES.size() - 1; i >= 0; i--) {
            Bone b = BONES.get(i);
            b.age++;
            // Gravity is applied before moving, so a bone launched with vy 0.15 peaks after about
            // four ticks.
            b.vy -= 0.035;
            b.x += b.vx;
            b.y += b.vy;
            b.z += b.vz;
            b.rx += b.spin;
            b.ry += b.spin * 0.6;
            // A bone counts as in fluid when the fluid state at its block is not empty. Pinning vy
            // at -0.01 makes it sink slowly. On the next tick gravity only brings vy to -0.045,
            // which is above the -0.05 threshold, so only the entering tick splashes.
            if (mc.field_1687 != null && !mc.field_1687.method_8316(
                    class_2338.method_49637(b.x, b.y, b.z)).method_15769()) {
                if (b.vy < -0.05 && b.age < 60) {
                    TideArenaFx.splash(new class_243(b.x, b.y, b.z), 0.12f);
                }
                b.vx *= 0.5;
                b.vz *= 0.5;
                b.vy = -0.01;
            }
            // A bone is removed after 140 ticks, wherever it is.
            if (b.age > 140) {
                BONES.remove(i);
            }
        }
    }

    /**
     * Probes from 0.6 above the anchor, passing 4 as the second argument, and falls back to the
     * anchor itself when the probe returns null.
     */
    static class_243 surface(Prop p) {
        class_243 hit = TideArenaFx.surfaceAt(p.at().method_1031(0, 0.6, 0), 4);
        return hit != null ? hit : p.at();
    }

    /**
     * Resolves a texture id to its sprite on the block atlas, the same atlas whose buffer render
     * draws into.
     */
    static class_1058 sp(class_2960 id) {
        return class_310.method_1551().method_1549(class_1059.field_5275).apply(id);
    }

    static void render(class_4587 m, class_4597 vcp, class_243 camPos, float td) {
        // Nothing is drawn and no buffer is requested when both lists are empty or no world is
        // loaded.
        if (LIST.isEmpty() && BONES.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        class_4588 c = vcp.getBuffer(class_1921.method_23580(class_1059.field_5275));
        class_1058 red = sp(RED);
        class_1058 cream = sp(CREAM);
        class_1058 white = sp(WHITE);
        class_1058 black = sp(BLACK);
        class_1058 bone = sp(BONE);
        class_1058 eye = sp(EYE);
        // Here the age comes from ClientState.time with td, unlike tick, which uses
        // ClientState.now().
        double now = ClientState.time(td);
        for (Prop p : LIST) {
            double a = now - p.start();
            class_243 base = surface(p);
            // The block light is floored at 7, so the prop does not go fully dark at night.
            int l = Draw.lightFloor(class_761.method_23794(mc.field_1687,
                    class_2338.method_49638(base.method_1031(0, 0.5, 0))), 7, 0);
            // sinks as it withdraws
            float sink = a > 96 ? (float) Math.min(1, (a - 96) / Math.max(1, p.len() - 96)) : 0f;
            // sink rises from 0 at age 96 to 1 at len, lowering the model by up to 0.9 blocks;
            // with len 120 and age 108 it is 12 / 24 = 0.5. fade stays 1 until the last 30 units,
            // then falls to 0: age 105 of 120 gives 0.5.
            float fade = (float) class_3532.method_15350((p.len() - a) / 30.0, 0, 1);
            m.method_22903();
            // Between ages 56 and 84 the model shakes sideways by a Gaussian offset whose scale
            // grows to 0.03 blocks; at age 70 the scale is 0.015.
            double ox = a > 56 && a < 84 ? R.method_43059() * 0.03 * ((float) ((a - 56) / 28.0)) : 0;
            m.method_22904(base.field_1352 - camPos.field_1352 + ox,
                    base.field_1351 - camPos.field_1351 - 0.25 - 0.9 * sink + 0.04 * Math.sin(a * 0.18),
                    base.field_1350 - camPos.field_1350);
            m.method_22907(class_7833.field_40716.rotationDegrees(-p.yaw() + 180));
            m.method_22907(class_7833.field_40718.rotationDegrees((float) (3 * Math.sin(a * 0.11))));
            // u is one sixteenth, so box coordinates read as model pixels.
            float u = 0.0625f;
            // body: stacked rings tapering along its length
            if (a < 82) {
                // Body, head, eyes, teeth and arms are drawn only before age 82. Ring half-widths
                // go 6, 5.2, 4.4, 3.6, and each ring sits 4.5 pixels further along +Z and 1.5
                // lower.
                for (int ring = 0; ring < 4; ring++) {
                    float w = 6.0f - ring * 0.8f;
                    float z0 = 3.0f + ring * 4.5f;
                    HydrantRenderer.box(m, c, cream, -w * u, (-6 - ring * 1.5f) * u, z0 * u,
                            w * u, (2 - ring * 1.5f) * u, (z0 + 4.0f) * u, l,
                            ring % 2 == 0 ? 0xffe8e2d2 : 0xffcfc8b6);
                }
                // head
                HydrantRenderer.box(m, c, red, -5 * u, 2 * u, -5 * u, 5 * u, 11 * u, 5 * u, l, 0xffffffff);
                HydrantRenderer.box(m, c, red, -6 * u, 3 * u, -4 * u, 6 * u, 10 * u, 4 * u, l, 0xffc0b8b8);
                HydrantRenderer.box(m, c, red, -4 * u, 3 * u, -6 * u, 4 * u, 10 * u, 6 * u, l, 0xffffffff);
                // eyes
                for (int e = -1; e <= 1; e += 2) {
                    // Eyes sit at x = -3 and +3; each pupil lies a little further toward -Z than
                    // its white plate.
                    HydrantRenderer.box(m, c, eye, (3 * e - 2) * u, 6 * u, -6.4f * u, (3 * e + 2) * u, 10 * u, -5.8f * u, l, 0xffffffff);
                    HydrantRenderer.box(m, c, black, (3 * e - 1) * u, 7 * u, -6.7f * u, (3 * e + 1) * u, 9 * u, -6.2f * u, l, 0xffffffff);
                }
                // a row of swaying teeth
                for (int t = 0; t < 6; t++) {
                    // Six teeth are centred from -3.75 to 3.75 in steps of 1.5. Each lower segment
                    // shifts sideways by a further 0.3 times len, so the tips sway most.
                    float tx = -3.75f + t * 1.5f;
                    float len = (float) Math.sin(a * 0.25 + t) * 1.2f;
                    for (int seg = 0; seg < 3; seg++) {
                        HydrantRenderer.box(m, c, seg % 2 == 0 ? red : cream,
                                (tx - 0.6f + len * seg * 0.3f) * u, (1 - seg * 2.2f) * u, (-5.5f - seg * 0.4f) * u,
                                (tx + 0.6f + len * seg * 0.3f) * u, (3 - seg * 2.2f) * u, (-4.3f - seg * 0.4f) * u,
                                l, seg % 2 == 0 ? 0xffffffff : 0xfff0e0d0);
                    }
                }
                // arms, raised higher while throwing
                float grip = a > 38 && a < 58 ? 1f : 0.4f;
                for (int arm = -1; arm <= 1; arm += 2) {
                    m.method_22903();
                    m.method_46416(arm * 6 * u, 3 * u, -1 * u);
                    m.method_22907(class_7833.field_40714.rotationDegrees(-60f * grip - 10));
                    HydrantRenderer.box(m, c, red, -1.6f * u, -7 * u, -1.6f * u, 1.6f * u, 0, 1.6f * u, l, 0xffc0b8b8);
                    for (int[] s : new int[][]{{0, -9}, {1, -9}, {2, -9}, {3, -9}}) {
                        HydrantRenderer.box(m, c, red, (-1.6f + s[0] * 0.85f) * u, s[1] * u, -0.6f * u,
                                (-1.0f + s[0] * 0.85f) * u, -7 * u, 0.6f * u, l, 0xff8a7a78);
                    }
                    m.method_22909();
                }
            }
            // the swell: the top lifts and tilts open
            float up = a < 80 ? 0 : (float) Math.min(1, (a - 80) / 16.0);
            m.method_22903();
            m.method_46416(0, (11 - 10.5f * up) * u, (1 + 3 * up) * u);
            m.method_22907(class_7833.field_40714.rotationDegrees(70f * up));
            // The alpha byte is 255 times fade, so fade 0.5 gives 127.
            HydrantRenderer.box(m, c, white, -6f * u, 0, -5.5f * u, 6f * u, 1.2f * u, 6f * u, l,
                    ((int) (255 * fade) << 24) | 0x00f0f0ec);
            // The outer lid teeth move in opposite directions by 0.3 times breathe; the middle one
            // stays still. All three collapse toward the lid as up reaches 1.
            float breathe = (float) Math.sin(a * 0.2) * 2.0f;
            for (int t = 0; t < 3; t++) {
                HydrantRenderer.box(m, c, white, (-6 + t * 4) * u,
                        (-9f + breathe * (t - 1) * 0.3f) * u * (1 - up), (5 + t % 2) * u,
                        (-2 + t * 4) * u, 0.6f * u, (6.2f + t % 2) * u, l, 0xffe4e4de);
            }
            m.method_22909();
            // From age 82 two red halves swing apart about Z at 6 degrees per unit, reaching the
            // 80 degree limit near age 95.3. They fade with the same alpha as the lid.
            if (a >= 82) {
                for (int side = -1; side <= 1; side += 2) {
                    m.method_22903();
                    m.method_46416(side * 2 * u, 0, 0);
                    m.method_22907(class_7833.field_40718.rotationDegrees((float) (side * Math.min(80.0, (a - 82) * 6.0))));
                    HydrantRenderer.box(m, c, red, (side > 0 ? 0 : -5) * u, 0, -5 * u, (side > 0 ? 5 : 0) * u,
                            6 * u, 5 * u, l, ((int) (255 * fade) << 24) | 0x009a5a58);
                    m.method_22909();
                }
            }
            m.method_22909();
            frames++;
        }
        // bones
        for (Bone b : BONES) {
            m.method_22903();
            m.method_22904(b.x - camPos.field_1352, b.y - camPos.field_1351, b.z - camPos.field_1350);
            m.method_22907(class_7833.field_40714.rotationDegrees(b.rx));
            m.method_22907(class_7833.field_40716.rotationDegrees(b.ry));
            // Bones use the raw light at their own block, with no floor.
            int l = class_761.method_23794(mc.field_1687, class_2338.method_49637(b.x, b.y, b.z));
            float L = b.len / 2.0f;
            // Each bone is a 0.08-block square shaft with a 0.12-block knob at each end; each knob
            // overlaps the shaft by 0.04.
            HydrantRenderer.box(m, c, bone, -0.04f, -L, -0.04f, 0.04f, L, 0.04f, l, 0xffe8e0cc);
            HydrantRenderer.box(m, c, bone, -0.06f, L - 0.04f, -0.06f, 0.06f, L + 0.02f, 0.06f, l, 0xffddd4c0);
            HydrantRenderer.box(m, c, bone, -0.06f, -L - 0.02f, -0.06f, 0.06f, -L + 0.04f, 0.06f, l, 0xffddd4c0);
            m.method_22909();
        }
    }
}
