/*
 * Draws the Domain's stage layers each frame from the current DomainView: the sky gradient, fog
 * colour, hologram floor, entity shadows, cabinet corridor, ticket gates and light motes, followed
 * by the Scenes and Reels passes. theme() blends the default look toward a reach's look over time,
 * and renderSky, fogColor, render and gates all read that blend. The GATE and CABINET props are
 * shared statics whose alpha and holo fields are set before each draw and restored afterwards.
 * render does nothing until a DomainView exists and the floor shader is loaded.
 */
package net.quatero.technique.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.DomainSky;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.Prop;
import net.quatero.client.render.Shaders;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Domain world, every frame: the gradient sky, the hologram floor,
 * shadows, the cabinet corridor, the ticket gates and the ambient light
 * motes. The colour theme shifts toward the active reach's look.
 */
@Environment(EnvType.CLIENT)
public final class Stage {

    private Stage() {}

    /**
     * Five 0xRRGGBB colours plus four weights: rings, tiles and edge go into the floor shader's
     * Pattern uniform, and gates scales ticket-gate opacity.
     */
    @Environment(EnvType.CLIENT)
    record Theme(int top, int horizon, int bottom, int floor, int line,
                 float rings, float tiles, float edge, float gates) {}

    /** Default Domain look. */
    static final Theme VOID = new Theme(0xF4F5F8, 0xFFFFFF, 0xE4E8EE, 0xF7F8FA,
            0xC3CBD6, 1f, 0f, 0f, 1f);
    /** TRANSIT reach. */
    static final Theme MORNING = new Theme(0xD8E8F6, 0xF6FAFF, 0xDDE3EA,
            0xE9EEF3, 0xB8C2CE, 0f, 1f, 0f, 0.35f);
    /** SEAT and POTTY reaches. */
    static final Theme CAR = new Theme(0xEDE6DA, 0xFBF7F0, 0xDAD3C6,
            0xD9D4CB, 0xB8B0A2, 0f, 0.6f, 0f, 0.2f);
    /** FRIDAY reach. */
    static final Theme NIGHT = new Theme(0x0B1024, 0x1B2650, 0x0B1024,
            0x151B33, 0x3A4C8C, 0f, 0f, 1f, 0.12f);

    /**
     * Shared instances whose alpha and holo fields are changed per draw, so every user must set
     * them before rendering.
     */
    private static final Prop GATE = new Prop("ticket_gate");
    private static final Prop CABINET = new Prop("cabinet");

    /**
     * 24 gates spaced evenly, 15 degrees apart, on a ring of radius 26 around the stage centre.
     */
    private static final int GATES = 24;
    private static final float GATE_R = 26f;
    /**
     * Per-gate pose; every third gate floats and sways. Derived from a
     * fixed seed: the same layout on every client.
     */
    private static final float[][] GATE_POSE = new float[GATES][4]; // {lift, tilt, tilt, sway phase}

    static {
        var rng = class_5819.method_43049(239L);
        for (int i = 0; i < GATES; i++) {
            // Gates 1, 4, 7 … 22 float, which makes 8 in all, with a lift of 2 to 8, tilts within
            // ±20 and ±25, and a phase in 0 to 6.28. Grounded gates skip the first three draws
            // because the ternary calls rng only when free is true, so changing this pattern
            // shifts every later gate's values.
            boolean free = i % 3 == 1;
            GATE_POSE[i][0] = free ? 2f + rng.method_43057() * 6f : 0f;
            GATE_POSE[i][1] = free ? (rng.method_43057() - 0.5f) * 40f : 0f;
            GATE_POSE[i][2] = free ? (rng.method_43057() - 0.5f) * 50f : 0f;
            GATE_POSE[i][3] = rng.method_43057() * 6.28f;
        }
    }

    /**
     * The blend weight k is nonzero only while a reach is set and the phase is REACH, JACKPOT or
     * MISS. It eases in between reachStart+8 and +28, then MISS fades it back over 30 after
     * missTime and JACKPOT over 6 to 20 after jackpotTime. The switch must name every reach
     * constant, or it will not compile.
     */
    static Theme theme(DomainView d, double now) {
        Theme target = VOID;
        double k = 0;
        if (d.reach != null && (d.phase == DomainView.Phase.REACH
                || d.phase == DomainView.Phase.JACKPOT || d.phase == DomainView.Phase.MISS)) {
            target = switch (d.reach) {
                case TRANSIT -> MORNING;
                case SEAT, POTTY -> CAR;
                case FRIDAY -> NIGHT;
            };
            k = Easing.inOutSine(Easing.prog(now, d.reachStart + 8, d.reachStart + 28));
            if (d.phase == DomainView.Phase.MISS) {
                k *= 1 - Easing.inOutSine(Easing.prog(now, d.missTime, d.missTime + 30));
            }
            if (d.phase == DomainView.Phase.JACKPOT) {
                k *= 1 - Easing.inOutSine(Easing.prog(now, d.jackpotTime + 6, d.jackpotTime + 20));
            }
        }
        return mix(VOID, target, (float) k);
    }

    /**
     * At or beyond the ends this returns one of the two existing Theme objects unchanged rather
     * than building a new one. Colours are blended per RGB through lerpRgb, and the four weights
     * are blended linearly with t as the first argument.
     */
    static Theme mix(Theme a, Theme b, float t) {
        if (t <= 0) return a;
        if (t >= 1) return b;
        return new Theme(
                lerp(a.top, b.top, t), lerp(a.horizon, b.horizon, t),
                lerp(a.bottom, b.bottom, t), lerp(a.floor, b.floor, t),
                lerp(a.line, b.line, t),
                class_3532.method_16439(t, a.rings, b.rings),
                class_3532.method_16439(t, a.tiles, b.tiles),
                class_3532.method_16439(t, a.edge, b.edge),
                class_3532.method_16439(t, a.gates, b.gates));
    }

    static int lerp(int a, int b, float t) {
        return QuateroParticle.lerpRgb(a, b, t);
    }

    /**
     * Unpacks an 0xRRGGBB channel to 0..1, ignoring any bits above 24; for example, 0xF4F5F8 gives
     * r = 244/255 ≈ 0.957.
     */
    static float r(int c) { return ((c >> 16) & 255) / 255f; }
    static float g(int c) { return ((c >> 8) & 255) / 255f; }
    static float b(int c) { return (c & 255) / 255f; }

    /** World fog color tracks the sky horizon. */
    static class_243 fogColor(DomainView d) {
        // Uses ClientState.now() rather than the tick-interpolated time used by the render passes.
        int h = theme(d, ClientState.now()).horizon;
        return new class_243(r(h), g(h), b(h));
    }

    static void renderSky(WorldRenderContext ctx, DomainView d) {
        if (Shaders.SKY == null) return;
        double now = ClientState.time(ctx.tickDelta());
        Theme t = theme(d, now);
        // During a non-jackpot collapse, bright ramps from 0 to 1 over 18 time units from
        // collapseTime, so the gradient's last argument falls from 1 to 0.
        float bright = d.phase == DomainView.Phase.COLLAPSE && !d.collapseJackpot
                ? (float) Easing.prog(now, d.collapseTime, d.collapseTime + 18) : 0;
        DomainSky.gradient(ctx, t.top, t.horizon, t.bottom, 1 - bright);
    }

    public static void render(WorldRenderContext ctx) {
        DomainView d = DomainView.current();
        if (d == null || Shaders.FLOOR == null) return;
        class_4587 ms = ctx.matrixStack();
        class_4184 cam = ctx.camera();
        class_243 cp = cam.method_19326();
        float tickDelta = ctx.tickDelta();
        double now = ClientState.time(tickDelta);
        Theme t = theme(d, now);
        // Geometry is built relative to the camera position, so every draw below subtracts cp from
        // world positions.
        class_243 s = d.stage.method_1020(cp); // stage relative to camera

        double entered = now - d.enter;
        // Fixed directional light for hologram props, in view space.
        Vector3f light = ms.method_23760().method_23762()
                .transform(new Vector3f(-0.4f, 0.8f, 0.45f).normalize());
        Shaders.set(Shaders.HOLO, "LightDir", light.x, light.y, light.z);
        // The same collapse ramp as renderSky, so the floor dims in step with the sky.
        float bright = d.phase == DomainView.Phase.COLLAPSE && !d.collapseJackpot
                ? (float) Easing.prog(now, d.collapseTime, d.collapseTime + 18) : 0;

        // --- Hologram floor quad.
        float grid = (float) Easing.prog(entered, 2, 30);
        Shaders.set(Shaders.FLOOR, "LineColor", r(t.line), g(t.line), b(t.line), 0.55f);
        // The third component carries the grid's reveal progress while it is below 1 and drops to
        // 0 once complete.
        Shaders.set(Shaders.FLOOR, "Pattern", t.rings, t.tiles,
                grid < 1 ? grid : 0, t.edge);
        Shaders.set(Shaders.FLOOR, "ColorModulator",
                1 - bright, 1 - bright, 1 - bright, 1);
        class_287 vb = Draw.begin(Shaders.FLOOR, Draw.WHITE, Draw.Blend.ALPHA, true, true);
        Matrix4f m = ms.method_23760().method_23761();
        // Sits just above stage height and below the shadows, which are drawn at +0.01.
        float fy = (float) s.field_1351 + 0.002f;
        // Half-size 160 gives a 320 by 320 square centred on the stage, and the second pair of
        // coordinates passes offsets from the centre, from -160 to 160.
        float hs = 160f;
        int floor = Draw.argb(1.0, t.floor);
        Draw.vtx(vb, m, (float) s.field_1352 - hs, fy, (float) s.field_1350 - hs, -hs, -hs, floor);
        Draw.vtx(vb, m, (float) s.field_1352 - hs, fy, (float) s.field_1350 + hs, -hs, hs, floor);
        Draw.vtx(vb, m, (float) s.field_1352 + hs, fy, (float) s.field_1350 + hs, hs, hs, floor);
        Draw.vtx(vb, m, (float) s.field_1352 + hs, fy, (float) s.field_1350 - hs, hs, -hs, floor);
        Draw.end();
        Shaders.set(Shaders.FLOOR, "ColorModulator", 1f, 1f, 1f, 1f);

        // --- Circular shadows under living entities near the stage.
        shadows(ms, cp, d, tickDelta);

        // --- Cabinet corridor: slots stream past on both sides.
        corridor(ms, cam, cp, d, now);

        // --- Ticket gates around the stage, opacity following the theme.
        gates(ms, cp, d, now, t);

        // --- Light motes drifting around the stage.
        ambientBalls(ms, cam, cp, d, now);
        // Scenes and Reels draw after every stage layer, with ghosts last.
        Scenes.render(ms, cam, cp, d, tickDelta);
        Reels.render(ms, cam, cp, d, tickDelta);
        Scenes.renderGhosts(ms, cp, tickDelta);
    }

    /** Circular shadow on the stage floor under living entities. */
    private static void shadows(class_4587 ms, class_243 cp, DomainView d, float tickDelta) {
        var client = class_310.method_1551();
        class_287 vb = Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true);
        for (class_1297 e : client.field_1687.method_18112()) {
            if (!(e instanceof class_1309)) continue;
            // Only living entities within radius+6 of the stage centre, and not hidden or ghosted
            // by Scenes, get a shadow.
            if (e.method_19538().method_1022(d.stage) > d.radius + 6) continue;
            if (Scenes.hides(e) || Scenes.ghosts(e)) continue;
            class_243 pos = e.method_30950(tickDelta);
            // Shadows widen and fade as the entity rises above the stage floor. A 0.6-wide entity
            // at height 0 gives width 1.32 and alpha 0.32, and at height 5 it gives width 2.82 and
            // alpha 0.08.
            double height = Math.max(0, pos.field_1351 - d.stage.field_1351);
            float width = e.method_17681() * 2.2f + (float) height * 0.3f;
            float alpha = (float) (0.32 / (1 + height * 0.6));
            Draw.flat(vb, ms, new class_243(pos.field_1352 - cp.field_1352,
                    d.stage.field_1351 + 0.01 - cp.field_1351,
                    pos.field_1350 - cp.field_1350),
                    width, 0f, Draw.argb(alpha, 0x2B3140));
        }
        Draw.end();
    }

    /**
     * Hologram slot cabinets stream past along both sides of the view
     * shortly after entering, then fade out.
     */
    private static void corridor(class_4587 ms, class_4184 cam, class_243 cp,
                                 DomainView d, double now) {
        double t = now - d.enter;
        // The corridor lasts 26 time units after entering: it fades in over 1 to 5 and out over 16
        // to 26.
        if (t > 26) return;
        double appear = Easing.prog(t, 1, 5);
        double scroll = Easing.outCubic(t / 26.0) * 60.0;
        float fade = (float) (appear * (1 - Easing.prog(t, 16, 26)));
        CABINET.alpha = fade;
        CABINET.holo = true;
        // dir is the horizontal facing from camera yaw alone, and side is perpendicular to it, so
        // cabinets stand 3.6 to each side, with rows at stage height and 2.7 above.
        class_243 dir = class_243.method_1030(0, cam.method_19330());
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        for (int sign = -1; sign <= 1; sign += 2) {
            for (int row = 0; row < 2; row++) {     // two cabinets stacked
                for (int i = 0; i < 18; i++) {
                    // The modulo makes each slot's spacing wrap every 1.6 while the extra
                    // 0.2*scroll drifts the whole line backward. With scroll = 10 the first slot
                    // sits at 4 − 0.4 − 2 = 1.6, just past the 1.5 cut that drops slots too close
                    // to the camera.
                    double ahead = 4.0 + i * 1.6 - (scroll % 1.6) - scroll * 0.2;
                    if (ahead < 1.5) continue;
                    class_243 spot = cp.method_1019(dir.method_1021(ahead))
                            .method_1019(side.method_1021(sign * 3.6));
                    class_243 pos = spot.method_1020(cp);
                    double y = d.stage.field_1351 - cp.field_1351 + row * 2.7;
                    // Yaw ±90 from the camera turns each cabinet to face the corridor between the
                    // two sides.
                    CABINET.render(ms, pos.field_1352, y, pos.field_1350,
                            cam.method_19330() + (sign > 0 ? -90f : 90f), 1.05f);
                }
            }
        }
        // Resets holo so other CABINET draws are not rendered as holograms.
        CABINET.holo = false;
    }

    private static void gates(class_4587 ms, class_243 cp, DomainView d,
                              double now, Theme t) {
        double t0 = now - d.enter;
        double fade = 0; // gates toward the scene anchor fade out during a reach
        if (d.reach != null && (d.phase == DomainView.Phase.REACH
                || d.phase == DomainView.Phase.MISS || d.phase == DomainView.Phase.JACKPOT)) {
            fade = Easing.inOutSine(Easing.prog(now, d.reachStart + 4, d.reachStart + 20));
        }
        // Horizontal unit vector from the camera toward the scene anchor.
        class_243 toStage = new class_243(d.sceneAnchor.field_1352 - cp.field_1352, 0,
                d.sceneAnchor.field_1350 - cp.field_1350).method_1029();
        for (int i = 0; i < GATES; i++) {
            // Each gate starts 0.8 later than the one before, from 14 for gate 0 to 32.4 for gate
            // 23, and grows over 10 units with a back-ease overshoot; nearly invisible gates are
            // skipped.
            double in = Easing.outBack(Easing.prog(t0, 14 + i * 0.8, 24 + i * 0.8), 2.0);
            if (in <= 0.01) continue;
            double a = i * Math.PI * 2 / GATES;
            float[] pose = GATE_POSE[i]; // {lift, tilt, tilt, sway phase}
            // Only lifted gates sway, by ±0.4, each with its own phase.
            double sway = pose[0] > 0 ? Math.sin(now * 0.03 + pose[3]) * 0.4 : 0.0;
            class_243 p = d.stage.method_1031(Math.cos(a) * GATE_R, pose[0] + sway,
                    Math.sin(a) * GATE_R).method_1020(cp);
            // How closely this gate lines up with the direction of the scene anchor.
            double dot = toStage.method_1026(new class_243(p.field_1352, 0,
                    p.field_1350).method_1029());
            // near goes from 0 to 1 as the gate's direction comes within about 44 to 33 degrees of
            // the anchor direction. With NIGHT fully blended, a fully aligned gate gets 0.12 × (1
            // − 1) = 0 alpha.
            double near = Easing.prog(dot, 0.72, 0.84);
            GATE.alpha = (float) ((t.gates) * (1 - fade * near));
            float yaw = (float) Math.toDegrees(-a) + 90f;
            GATE.render(ms, p.field_1352, p.field_1351, p.field_1350,
                    yaw, pose[1], pose[2], (float) (2.2 * in));
        }
        // Restores the shared prop's alpha for any other GATE user.
        GATE.alpha = 1f;
    }

    private static void ambientBalls(class_4587 ms, class_4184 cam,
                                     class_243 cp, DomainView d, double now) {
        class_287 vb = Draw.begin(Shaders.GLOW, Fx.BALL, Draw.Blend.ALPHA, true, true);
        // Even motes orbit one way and odd ones the other, at radii 34 to 52 from (i*7)%19, and
        // heights 4 to 26 with a ±1.5 bob.
        for (int i = 0; i < 40; i++) {
            double ang = i * 2.39996 + now * 0.002 * (i % 2 == 0 ? 1 : -1);
            double radius = 34 + (i * 7) % 19;
            double y = 4 + (i * 13) % 23 + Math.sin(now * 0.02 + i) * 1.5;
            class_243 p = d.stage.method_1031(Math.cos(ang) * radius, y, Math.sin(ang) * radius)
                    .method_1020(cp);
            // The texture holds 8 frames side by side, each 0.125 wide; the frame advances once
            // per 5 time units, offset by i so motes animate out of step.
            float u0 = Draw.frameU((int) (now * 0.2 + i), 8);
            float size = 0.5f + (i % 3) * 0.25f;
            Draw.billboard(vb, ms, cam, p, size, size, 0, u0, 0, u0 + 0.125f, 1f, -1);
        }
        Draw.end();
    }
}
