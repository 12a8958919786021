/*
 * Draws a segmented dragon body that trails behind the entity. spine turns the neck end and the
 * entity's trail into evenly spaced points along the trail's length. While a coil target is set,
 * spine eases those points into a sinking ring around it. drawBody walks the points in order and
 * orients a tapering stack of boxes for each section, adding fins, legs and a tail. It skips
 * sections right in front of the camera, and every box is emitted through box and quad.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.survival.curse.RainbowDragon;
import net.quatero.technique.jogo.client.Pyro;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A segmented rainbow dragon whose body follows the entity's trail, optionally coiling around a target.
 */
@Environment(EnvType.CLIENT)
public class RainbowDragonRenderer extends CurseRenderer<RainbowDragon> {

    /**
     * Number of body sections; spine returns SEGMENTS + 1 points because the neck end comes first.
     */
    public static final int SEGMENTS = 16;
    /**
     * Distance along the trail between sample points; section i is taken at (i - 0.5) * SPACING,
     * e.g. 0.675 for i = 1 and 21.6 for i = 16.
     */
    public static final double SPACING = 1.35;

    // Body half-width/half-height at the neck (0) and at the tail (1); the body tapers between them.
    static final float W0 = 0.74f, H0 = 0.66f, W1 = 0.22f, H1 = 0.2f;
    static final class_2960 SCALE = Quatero.id("textures/model/rainbow_dragon_scale.png");
    static final class_2960 BELLY = Quatero.id("textures/model/rainbow_dragon_belly.png");
    static final class_2960 FIN = Quatero.id("textures/model/rainbow_dragon_fin.png");

    public RainbowDragonRenderer(class_5617.class_5618 ctx) {
        super(ctx, "rainbow_dragon", "rainbow_dragon", 2f, 1.3f);
    }

    @Override
    protected void applyRotations(RainbowDragon e, class_4587 ms, float age, float yaw, float td) {
        super.applyRotations(e, ms, age, yaw, td);
        // The interpolated angle is applied as a tilt about a pivot 1.5 above the origin, through
        // the translate, rotate, translate-back steps below. It only applies beyond half a degree,
        // and never while the death counter that drawBody uses is running.
        float bank = class_3532.method_16439(td, e.field_6004, e.method_36455());
        if (Math.abs(bank) > 0.5f && e.field_6213 <= 0) {
            ms.method_22904(0, 1.5, 0);
            ms.method_22907(class_7833.field_40714.rotationDegrees(bank));
            ms.method_22904(0, -1.5, 0);
        }
    }

    @Override
    public void method_3936(RainbowDragon e, float yaw, float td, class_4587 ms, class_4597 vcp, int light) {
        // The body is drawn after the base model, and not at all when method_5767 reports true.
        super.method_3936(e, yaw, td, ms, vcp, light);
        if (!e.method_5767()) drawBody(e, td, ms, vcp, light);
    }

    /**
     * Neck end plus {@link #SEGMENTS} points sampled every {@link #SPACING} along the trail,
     * pulled into a ring around the coil target while coiling.
     */
    public static List<class_243> spine(RainbowDragon e, float td) {
        // The neck end comes from the entity's interpolated position and interpolated body angle,
        // so the first section follows the head smoothly between ticks.
        class_243 head = e.neckEnd(e.method_30950(td), class_3532.method_17821(td, e.field_6220, e.field_6283));
        List<class_243> out = new ArrayList<>();
        out.add(head);
        List<class_243> path = new ArrayList<>();
        path.add(head);
        path.addAll(e.trail);
        // cum[k] is the distance travelled along path from the head to point k, with cum[0] = 0.
        double[] cum = new double[path.size()];
        for (int i = 1; i < path.size(); i++) cum[i] = cum[i - 1] + path.get(i).method_1022(path.get(i - 1));
        // With only the head on the path, or a last step of near-zero length, the extension
        // direction falls back to straight down.
        class_243 tip = path.size() >= 2 ? path.get(path.size() - 1).method_1020(path.get(path.size() - 2))
                : new class_243(0, -1, 0);
        class_243 tipDir = tip.method_1027() < 1.0e-6 ? new class_243(0, -1, 0) : tip.method_1029();
        int seg = 1;
        for (int i = 1; i <= SEGMENTS; i++) {
            double want = (i - 0.5) * SPACING;
            while (seg < path.size() && cum[seg] < want) seg++;
            if (seg < path.size()) {
                double span = cum[seg] - cum[seg - 1];
                // Example: for cum = [0, 1, 2.5] and want 2.025, seg = 2, span = 1.5 and t =
                // (2.025 - 1) / 1.5 ≈ 0.68 between points 1 and 2.
                double t = span < 1.0e-6 ? 0 : (want - cum[seg - 1]) / span;
                out.add(path.get(seg - 1).method_35590(path.get(seg), class_3532.method_15350(t, 0, 1)));
            } else {
                // Trail too short for the body: extend along the direction of the trail's last step.
                out.add(path.get(path.size() - 1).method_1019(tipDir.method_1021(want - cum[path.size() - 1])));
            }
        }
        byte mode = e.coilMode();
        // Mode 0 means no coil, and a target id that does not resolve to an entity also leaves the
        // points on the trail.
        class_1297 coil = mode == 0 ? null : e.method_37908().method_8469(e.coilId());
        if (coil != null) {
            double rampT = class_3532.method_15350((e.field_6012 + td - e.coilSince) / 12.0, 0, 1);
            // Smoothstep over 12 ticks since coiling began: 3 ticks in gives rampT 0.25 and ramp
            // 0.156, and 6 ticks gives 0.5.
            double ramp = rampT * rampT * (3 - 2 * rampT);
            class_243 land = coil.method_30950(td);
            // The ring starts just outside the target's half-width: 0.75 beyond it in mode 1 and
            // 1.65 in any other mode.
            double base = coil.method_17681() * 0.5 + (mode == 1 ? 0.75 : 1.65);
            // The ring starts near the top of the target, and each later point sits lower by
            // unwind.
            double landY = land.field_1351 + coil.method_17682() * 0.95 + 0.35, unwind = mode == 1 ? 0.20 : 0.16;
            // The first ring point is placed on the head's own bearing from the target. wheel then
            // turns the whole ring over time, faster in mode 2.
            double ang = Math.atan2(head.field_1350 - land.field_1350, head.field_1352 - land.field_1352),
                    wheel = (e.field_6012 + td) * (mode == 2 ? 0.045 : 0.02);
            for (int i = 1; i < out.size(); i++) {
                // The radius grows only once the drop i * unwind passes the target's height. For
                // example, with height 1.8 and unwind 0.2, points up to 9 stay at base, and point
                // 16 adds (3.2 - 1.8) * 0.9 = 1.26.
                double radius = base + Math.max(0, i * unwind - coil.method_17682()) * 0.9;
                // The angle step of 1.107 / radius keeps neighbouring points about 1.107 apart
                // around the ring, whatever the radius.
                double ring = ang - i * (1.107 / radius) + wheel;
                // Points never drop below 0.15 above the target's feet.
                double ringY = Math.max(land.field_1351 + 0.15, landY - i * unwind);
                class_243 ringPos = new class_243(land.field_1352 + Math.cos(ring) * radius, ringY,
                        land.field_1350 + Math.sin(ring) * radius);
                // The head at index 0 is never moved, and the other points blend from the trail
                // toward the ring as ramp goes from 0 to 1.
                out.set(i, out.get(i).method_35590(ringPos, ramp));
            }
        }
        return out;
    }

    /** Render counters. */
    public static int bodyFrames, coilFrames, nearCulled;

    void drawBody(RainbowDragon e, float td, class_4587 ms, class_4597 vcp, int light) {
        List<class_243> sp = spine(e, td);
        // Sections are placed relative to this interpolated entity position, because the matrix
        // stack is already at the entity.
        class_243 rp = e.method_30950(td);
        double tt = ClientState.time(td);
        // While dying, the body shrinks back from the tail with smoke where it ends.
        int n = SEGMENTS;
        if (e.field_6213 > 0) {
            // The section count shrinks linearly over 30 ticks: at a death counter of 15 with td
            // 0, n = 8, and at 30 no section is drawn.
            n = (int) Math.floor(SEGMENTS * (1f - class_3532.method_15363((e.field_6213 + td) / 30f, 0f, 1f)));
            // Smoke comes from the point just past the last drawn section, clamped to the spine's
            // end, on even counter values and only early in the tick.
            if (e.field_6213 % 2 == 0 && n < SEGMENTS && n >= 0 && td < 0.34f) Pyro.smoke(sp.get(Math.min(sp.size() - 1, n + 1)),
                    Pyro.dir().method_1021(0.04).method_1031(0, 0.03, 0), 50).size(0.6f, 2f).albedo(0x2A2236).alpha(0.6f).heat(0).emit();
        }
        bodyFrames++;
        if (e.coilMode() != 0) coilFrames++;
        class_4588 sBuf = vcp.getBuffer(class_1921.method_23578(SCALE));
        class_4588 bBuf = vcp.getBuffer(class_1921.method_23578(BELLY));
        class_4588 fBuf = vcp.getBuffer(class_1921.method_23578(FIN));
        // The hurt tint fades from 1 to 0 over 10 ticks, e.g. 0.5 at a counter of 5 with td 0, and
        // stays 0 while dying.
        float hurt = e.field_6235 > 0 && e.field_6213 <= 0 ? class_3532.method_15363((e.field_6235 - td) / 10f, 0, 1) : 0;
        class_4184 cam = class_310.method_1551().field_1773.method_19418();
        class_243 camPos = cam.method_19326();
        // camFwd is a forward vector built from the camera's pitch and yaw, used for the view-line
        // test.
        class_243 camFwd = class_243.method_1030(cam.method_19329(), cam.method_19330());
        boolean cine = CineClient.camera();
        for (int i = 1; i <= n && i < sp.size(); i++) {
            class_243 p = sp.get(i);
            class_243 prev = sp.get(i - 1);
            // dir points from this section back toward the neck, and yaw and pitch turn the box's
            // z axis onto it.
            class_243 dir = prev.method_1020(p);
            // Coincident points fall back to +z, so normalising never divides by zero.
            if (dir.method_1027() < 1.0e-6) dir = new class_243(0, 0, 1);
            dir = dir.method_1029();
            float yaw = (float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350));
            float pitch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(dir.field_1351, -1, 1)));
            float f = (i - 1) / (SEGMENTS - 1f);
            // The taper eases in: f = 0.5 gives 0.35 of the way, so wW = 0.74 + (0.22 - 0.74) *
            // 0.35 ≈ 0.56.
            float wW = class_3532.method_16439(f * f * 0.6f + f * 0.4f, W0, W1), wH = class_3532.method_16439(f * f * 0.6f + f * 0.4f, H0, H1);
            // A box is 1.566 long, more than SPACING, so neighbouring sections overlap and leave
            // no gaps on bends.
            float wL = 0.783f;
            // Sections right at the camera, or just ahead of it along the view line, are skipped.
            class_243 dv = p.method_1020(camPos);
            float wR = Math.max(wW, wH);
            if (dv.method_1033() < wR + 0.9) { nearCulled++; continue; }
            double proj = dv.method_1026(camFwd);
            // Cylinder test: dv minus its projection on camFwd is the distance from the view line.
            // The test reaches 2.5 ahead, or 5.0 when the cinematic camera is active.
            if (proj > 0 && proj < (cine ? 5.0 : 2.5) && dv.method_1020(camFwd.method_1021(proj)).method_1033() < wR + 0.6) { nearCulled++; continue; }
            int v = sheen(i, tt, hurt);
            ms.method_22903();
            ms.method_22904(p.field_1352 - rp.field_1352, p.field_1351 - rp.field_1351, p.field_1350 - rp.field_1350);
            ms.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
            // A roll wobble of up to 7 degrees travels down the body, since each section's phase
            // lags by 0.6.
            ms.method_22907(class_7833.field_40718.rotationDegrees((float) (Math.sin(tt * 0.08 - i * 0.6) * 7.0)));
            class_4587.class_4665 en = ms.method_23760();
            // Body box and belly plate.
            sBuf = vcp.getBuffer(class_1921.method_23578(SCALE));
            box(sBuf, en, -wW, -wH, -wL, wW, wH, wL, light, v);
            bBuf = vcp.getBuffer(class_1921.method_23578(BELLY));
            // The belly plate sits under the body box, slightly narrower and at 92% brightness.
            box(bBuf, en, -wW * 0.82f, -wH - 0.07f, -wL * 0.94f, wW * 0.82f, -wH + 0.16f, wL * 0.94f, light,
                    mul(v, 0.92f));
            // Dorsal fin, taller toward the neck.
            fBuf = vcp.getBuffer(class_1921.method_23578(FIN));
            // Fin height above the back runs from 0.58 at the neck to 0.16 at the tail; -1 is
            // opaque white, so the texture is not tinted.
            box(fBuf, en, -0.05f, wH - 0.02f, -wL * 0.75f, 0.05f, wH + (0.16f + 0.42f * (1f - f)), wL * 0.45f, light, -1);
            // Side crests.
            sBuf = vcp.getBuffer(class_1921.method_23578(SCALE));
            box(sBuf, en, -wW - 0.08f, -wH * 0.2f, -wL * 0.6f, -wW + 0.02f, wH * 0.55f, wL * 0.6f, light, mul(v, 0.9f));
            box(sBuf, en, wW - 0.02f, -wH * 0.2f, -wL * 0.6f, wW + 0.08f, wH * 0.55f, wL * 0.6f, light, mul(v, 0.9f));
            // Legs go on sections 2 and 9.
            if (i == 2 || i == SEGMENTS - 7) legs(vcp, en, wW, wH, tt, i, light, v);
            // The tail is drawn only on the last section, so a dying body whose n is below
            // SEGMENTS has no tail.
            if (i == SEGMENTS) tail(vcp.getBuffer(class_1921.method_23578(FIN)), en, wW, wH, wL, tt, light);
            ms.method_22909();
        }
    }

    void legs(class_4597 vcp, class_4587.class_4665 en, float wW, float wH, double tt, int i, int light,
            int v) {
        for (int side = -1; side <= 1; side += 2) {
            // dx puts each leg just outside the body's side, mirrored by side = -1 and 1.
            float sway = (float) Math.sin(tt * 0.12 + i + side) * 0.12f, dx = side * (wW + 0.12f);
            class_4588 sBuf = vcp.getBuffer(class_1921.method_23578(SCALE));
            box(sBuf, en, dx - 0.13f, -wH - 0.45f, -0.18f + sway, dx + 0.13f, -wH * 0.2f, 0.18f + sway, light,
                    mul(v, 0.85f));
            box(sBuf, en, dx - 0.11f, -wH - 0.75f, 0f + sway, dx + 0.11f, -wH - 0.42f, 0.34f + sway, light,
                    mul(v, 0.8f));
            class_4588 bBuf = vcp.getBuffer(class_1921.method_23578(BELLY));
            // Three claws spaced 0.07 apart in a fixed gold colour.
            for (int c = -1; c <= 1; c++) // claws
                box(bBuf, en, dx + c * 0.07f - 0.03f, -wH - 0.82f, 0.3f + sway,
                        dx + c * 0.07f + 0.03f, -wH - 0.74f, 0.5f + sway, light, 0xFFE8C060);
        }
    }

    void tail(class_4588 fBuf, class_4587.class_4665 en, float wW, float wH, float wL, double tt, int light) {
        // A vertical fin plus two flat flukes that sway sideways together.
        float sway = (float) Math.sin(tt * 0.15) * 0.15f;
        box(fBuf, en, -0.05f, -wH * 0.6f, -wL - 0.9f, 0.05f, wH + 0.5f, -wL + 0.1f, light, -1);
        box(fBuf, en, -0.55f + sway, -0.05f, -wL - 0.75f, -0.05f + sway, 0.05f, -wL, light, -1);
        box(fBuf, en, 0.05f + sway, -0.05f, -wL - 0.75f, 0.55f + sway, 0.05f, -wL, light, -1);
    }

    /** The hide sheens with a slow hue shift along the body, dimmed when hurt. */
    static int sheen(int i, double tt, float hurt) {
        // The first argument wraps into 0..1, so hue moves 0.071 per section and drifts slowly
        // with time.
        int c = class_3532.method_15369(((float) ((i * 0.071 + tt * 0.0035) % 1.0)), 0.17f, 1f);
        int r = (c >> 16) & 255, g = (c >> 8) & 255, n = c & 255;
        if (hurt > 0) {
            // Compound assignment truncates back to int; at hurt = 1 red keeps 55%, green 40% and
            // blue 75%, so the hide shifts toward blue.
            r *= 1 - 0.45f * hurt;
            g *= 1 - 0.60f * hurt;
            n *= 1 - 0.25f * hurt;
        }
        return 0xff000000 | (r << 16) | (g << 8) | n;
    }

    /** Scales the colour channels by k, keeping alpha. */
    static int mul(int argb, float k) {
        // Each channel is truncated after scaling; 0x80 * 0.9 = 115.2 gives 0x73.
        return (argb & 0xff000000) | (((int) (((argb >> 16) & 255) * k)) << 16)
                | (((int) (((argb >> 8) & 255) * k)) << 8) | (int) ((argb & 255) * k);
    }

    static void box(class_4588 c, class_4587.class_4665 e, float x0, float y0, float z0, float x1, float y1, float z1,
                    int light, int a) {
        Matrix4f m = e.method_23761();
        Matrix3f n = e.method_23762();
        // Six faces, in order -z, +z, -x, +x, +y and -y, each with its outward normal and corners
        // in a consistent winding.
        quad(c, m, n, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, a, light, 0, 0, -1);
        quad(c, m, n, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, a, light, 0, 0, 1);
        quad(c, m, n, x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, a, light, -1, 0, 0);
        quad(c, m, n, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, a, light, 1, 0, 0);
        quad(c, m, n, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, a, light, 0, 1, 0);
        quad(c, m, n, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, a, light, 0, -1, 0);
    }

    static void quad(class_4588 c, Matrix4f m, Matrix3f n, float ax, float ay, float az, float bx, float by,
                     float bz, float cx, float cy, float cz, float dx, float dy, float dz, int a, int light,
                     float nx, float ny, float nz) {
        // The unsigned shift takes alpha without sign extension, and every face maps the full
        // texture from (0,0) to (1,1).
        int i = a >>> 24, r = (a >> 16) & 255, g = (a >> 8) & 255, b = a & 255;
        c.method_22918(m, ax, ay, az).method_1336(r, g, b, i).method_22913(0, 0)
                .method_22922(class_4608.field_21444).method_22916(light).method_23763(n, nx, ny, nz).method_1344();
        c.method_22918(m, bx, by, bz).method_1336(r, g, b, i).method_22913(1, 0)
                .method_22922(class_4608.field_21444).method_22916(light).method_23763(n, nx, ny, nz).method_1344();
        c.method_22918(m, cx, cy, cz).method_1336(r, g, b, i).method_22913(1, 1)
                .method_22922(class_4608.field_21444).method_22916(light).method_23763(n, nx, ny, nz).method_1344();
        c.method_22918(m, dx, dy, dz).method_1336(r, g, b, i).method_22913(0, 1)
                .method_22922(class_4608.field_21444).method_22916(light).method_23763(n, nx, ny, nz).method_1344();
    }
}
