/*
 * Keeps a table of active shell signs keyed by id and draws each as a pulsing ground ring, a
 * shadow disc, a rising haze wall and, once the sign has a flash time, cracks. Each entry is a
 * six-number array of position, radius, start time and flash time. Both lights and render first
 * call expire, so entries older than MAX_AGE drop out on whichever pass runs first. Every glow
 * batch is closed with Draw.end before the next batch is opened.
 */
package net.quatero.technique.jogo.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/**
 * Клиентский визуал сигнала: кольцо-предупреждение, тень, стена дымки,
 * трещины и вспышка после взрыва.
 */
@Environment(EnvType.CLIENT)
final class ShellFx {
    private ShellFx() {}

    /**
     * Видимые сигналы: id → {@code x,y,z, r, age0, flash}. flash {@code -1}
     * — взрыва ещё не было, иначе момент. Самоочистка по возрасту.
     */
    static final Map<Integer, double[]> SIGNS = new HashMap<>();
    /** Предельный возраст сигнала до самоочистки. */
    static final double MAX_AGE = 60.0;
    /** Счётчик сигналов, снятых по возрасту. */
    static int expired;

    /**
     * Drops every sign at once without touching the expired counter.
     */
    static void clear() {
        SIGNS.clear();
    }

    /**
     * removeIf on the values view removes the matching map entries themselves; with MAX_AGE 60, a
     * sign started at 100 survives until now passes 160.
     */
    static void expire(double now) {
        SIGNS.values().removeIf(s -> {
            boolean dead = now - s[4] > MAX_AGE;
            if (dead) expired++;
            return dead;
        });
    }

    /** Свет сигнала: интро-нагрев + вспышка взрыва. */
    static void lights(float tickDelta) {
        double now = ClientState.time(tickDelta);
        expire(now);
        for (double[] s : SIGNS.values()) {
            // Heat ramps linearly over 20 time units after the start, and the flash falls from 1
            // to 0 over 10 units after the explosion. At age 10, five units after the flash, the
            // intensity is 0.35*0.5 + 0.6*0.5 = 0.475 at radius r*0.8.
            float heat = (float) class_3532.method_15350((now - s[4]) / 20.0, 0, 1);
            float flash = s[5] >= 0
                    ? (float) class_3532.method_15350(1 - (now - s[5]) / 10.0, 0, 1) : 0;
            JogoLight.add(new class_243(s[0], s[1] + 1, s[2]), (float) s[3] * 0.8f,
                    0.35f * heat + 0.6f * flash, 0xff3a18);
        }
    }

    /**
     * For each sign, age drives the fade-in of the shadow and the wall, while the ring alpha
     * follows the pulse value.
     */
    static void render(class_4587 stack, class_4184 cam, float tickDelta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_243 camPos = cam.method_19326();
        double now = ClientState.time(tickDelta);
        expire(now);
        for (var en : SIGNS.entrySet()) {
            double[] s = en.getValue();
            // высота земли под центром; без земли сигнал не рисуется
            double sy = JogoGround.centerY(new class_243(s[0], s[1], s[2]));
            // A NaN height means JogoGround found no ground under the centre, so nothing is drawn
            // for that sign this frame.
            if (Double.isNaN(sy)) continue;
            class_243 c = new class_243(s[0], sy, s[2]);
            float r = (float) s[3];
            double age = now - s[4];
            float heatIn = (float) class_3532.method_15350(age / 20.0, 0, 1);
            float pulse = 0.65f + 0.35f * class_3532.method_15374((float) (age * 0.6));

            // кольцо в два слоя, второй чуть приподнят
            class_287 ring = Draw.glow(Fx.RING, Draw.Blend.ADD, true);
            JogoGround.flat(ring, stack, c, camPos, r * 2.04f, 0, Draw.argb(pulse, 0xff4020),
                    GroundFx.WIDE, 2, "jogo.sign_ring");
            // The outer ring is lifted 0.005 inside a push/pop so the two layers do not sit in the
            // same plane, and the offset does not carry over to the shadow drawn next.
            stack.method_22903();
            stack.method_22904(0, 0.005, 0);
            JogoGround.flat(ring, stack, c, camPos, r * 2.16f, 0, Draw.argb(0.5 * pulse, 0xf06018),
                    GroundFx.WIDE, 2, "jogo.sign_ring");
            stack.method_22909();
            Draw.end();

            // Тень: диск по радиусу зоны.
            JogoGround.flat(Draw.glow(JogoDraw.SHADOW, Draw.Blend.ALPHA, true), stack, c,
                    camPos, r * 2f, 0, Draw.argb(0.3 * heatIn, 0x100606), GroundFx.WIDE, 2,
                    "jogo.sign_shadow");
            Draw.end();

            // Стена дымки по окружности, растёт вместе с нагревом.
            double shellA = 0.55 * heatIn;
            // The wall has 48 segments with the texture repeated 12 times around it, and it
            // scrolls slowly with age. Its height is 4*outCubic(heatIn), so it starts at 0 and
            // reaches 4 at age 20.
            wall(Draw.glow(JogoDraw.HAZE, Draw.Blend.ADD, true), stack, camPos, c, r,
                    (float) (4.0 * Easing.outCubic(heatIn)), 48, 12f, (float) (age * 0.01),
                    Draw.argb(shellA, 0xf06018));
            Draw.end();

            if (s[5] >= 0) {
                // The cracks fade in over 6 time units after the flash. Three units after it,
                // flash is 0.5 and the alpha is 0.425.
                double afterMs = (now - s[5]) / 6.0;
                double flash = class_3532.method_15350(afterMs, 0, 1);
                class_287 wave = Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true);
                // трещины после взрыва
                stack.method_22903();
                stack.method_22904(0, 0.01, 0);
                JogoGround.flat(wave, stack, c, camPos, r * 2.1f, (float) s[0],
                        Draw.argb(0.85 * flash, 0xffd678), GroundFx.WIDE, 2, "jogo.sign_crack");
                stack.method_22909();
                Draw.end();
            }
        }
    }

    /**
     * Стена по окружности радиуса {@code r}: низ следует земле, сегменты без
     * земли или с резким перепадом высоты пропускаются.
     */
    static void wall(class_287 buf, class_4587 stack, class_243 cp, class_243 c, float r,
                     float h, int seg, float rep, float uOff, int argb) {
        // At age 0 the height is 0, so the wall is skipped until it has grown past 0.01.
        if (h <= 0.01f) return;
        Matrix4f m = stack.method_23760().method_23761();
        double[] gx = new double[seg + 1], gz = new double[seg + 1], gy = new double[seg + 1];
        // seg+1 samples are taken so the last angle lands on 2π and repeats the first point,
        // closing the ring. Ground is searched from two blocks above the centre height.
        for (int i = 0; i <= seg; i++) {
            double ang = i * Math.PI * 2 / seg;
            gx[i] = c.field_1352 + Math.cos(ang) * r;
            gz[i] = c.field_1350 + Math.sin(ang) * r;
            gy[i] = GroundFx.y(GroundFx.WIDE, gx[i], c.field_1351 + 2, gz[i]);
        }
        for (int i = 0; i < seg; i++) {
            // The segment is skipped if either end has no ground or the ends differ in height by
            // more than 1.2, so the wall does not stretch across cliffs.
            if (Double.isNaN(gy[i]) || Double.isNaN(gy[i + 1])
                    || Math.abs(gy[i] - gy[i + 1]) > 1.2) continue;
            // With rep 12 and 48 segments, u grows by 0.25 per segment, giving one texture repeat
            // every four segments.
            float u0 = uOff + rep * i / seg;
            float u1 = uOff + rep * (i + 1) / seg;
            // Coordinates are taken relative to the camera before going through the stack matrix.
            float ax = (float) (gx[i] - cp.field_1352), az = (float) (gz[i] - cp.field_1350);
            float bx = (float) (gx[i + 1] - cp.field_1352), bz = (float) (gz[i + 1] - cp.field_1350);
            float ay = (float) (gy[i] - cp.field_1351), by = (float) (gy[i + 1] - cp.field_1351);
            // The quad runs bottom-a, bottom-b, top-b, top-a, with v 1 at the ground and 0 at the
            // top.
            Draw.vtx(buf, m, ax, ay, az, u0, 1, argb);
            Draw.vtx(buf, m, bx, by, bz, u1, 1, argb);
            Draw.vtx(buf, m, bx, by + h, bz, u1, 0, argb);
            Draw.vtx(buf, m, ax, ay + h, az, u0, 0, argb);
            JogoGround.markCell("jogo.sign_wall", GroundFx.WIDE, gx[i], gy[i], gz[i]);
        }
    }

}
