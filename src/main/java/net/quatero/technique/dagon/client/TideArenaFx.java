/*
 * Keeps the client-side water effects of an arena and draws them: surface rectangles at a level,
 * timed waterfalls and vortices, and puddles handed to PuddleFx. setSurface, falls, vortex and
 * puddle only record state in static lists, while splash and drip spawn particles straight through
 * Drops. tick() removes entries whose ticks have run out since their start and sprays Drops
 * particles around the ones still live, and render() turns the same lists into water meshes
 * between WaterGl.begin and WaterGl.end calls. surfaceAt snaps effect positions onto fluid
 * actually present in the loaded world.
 */
package net.quatero.technique.dagon.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5321;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Клиентские эффекты воды арены: гладь, водопады и воронки.
 */
@Environment(EnvType.CLIENT)
public final class TideArenaFx {
    private TideArenaFx() {}

    /** Прямоугольники поверхности воды. */
    static List<class_238> SURF = List.of();
    /**
     * -1 means no surface is set; clear() puts it back to -1.
     */
    static int level = -1;
    @Environment(EnvType.CLIENT)
    record Falls(class_243 top, class_243 bottom, double start, int ticks) {}
    @Environment(EnvType.CLIENT)
    record Vortex(class_243 at, double start, int ticks) {}
    /**
     * tick() removes an entry once more than its ticks have passed since start.
     */
    static final List<Falls> FALLS = new ArrayList<>();
    static final List<Vortex> VORTEX = new ArrayList<>();
    /**
     * Only the puddles added through puddle(), tracked so clear() can take exactly these out of
     * PuddleFx.LIST.
     */
    static final List<PuddleFx.P> PUDDLES = new ArrayList<>();

    /** Счётчики кадров: гладь / водопады / воронки. */
    public static int surfFrames, fallsFrames, vortexFrames;

    /** Уровень воды и прямоугольники поверхности под него; запоминает текущее измерение. */
    public static void setSurface(int lv, List<class_238> rects) {
        level = lv;
        // The copy keeps later changes to the caller's list from reaching render().
        SURF = List.copyOf(rects);
        class_310 mc = class_310.method_1551();
        // render() draws only in the dimension stored here; with no world loaded it is null and
        // that check is skipped.
        world = mc.field_1687 == null ? null : mc.field_1687.method_27983();
    }

    public static int level() { return level; }
    public static int rects() { return SURF.size(); }

    public static void clear() {
        SURF = List.of();
        level = -1;
        FALLS.clear();
        VORTEX.clear();
        // Puddles that PuddleFx holds from other callers stay in place.
        PuddleFx.LIST.removeAll(PUDDLES);
        PUDDLES.clear();
    }

    /** Водопад от {@code top} до {@code bottom}. */
    public static void falls(class_243 top, class_243 bottom, int ticks) {
        FALLS.add(new Falls(top, bottom, ClientState.now(), ticks));
    }

    /** Воронка, прижатая к поверхности воды, если она рядом. */
    public static void vortex(class_243 at, int ticks) {
        // Looks up to 4 blocks down for a surface; with none found, the vortex keeps the given
        // point.
        class_243 surf = surfaceAt(at, 4);
        VORTEX.add(new Vortex(surf != null ? surf : at, ClientState.now(), ticks));
    }

    /**
     * Всплеск: корона, рябь и брызги. {@code k} — сила удара.
     */
    public static void splash(class_243 hint, float k) {
        class_243 surf = surfaceAt(hint, 3);
        class_243 at = surf != null ? surf : hint;
        // k scales every size: for k = 1 the crown's last argument is 18 + 8 = 26, the first
        // ripple's third is 4.6, and the burst's count is 16 + 22 = 38.
        Drops.crown(at, 0.8f * k, 1.6f * k, 18 + (int) (8 * k));
        Drops.ripple(at, 0.3f, 2.2f + 2.4f * k, 26, 0.07f, true);
        Drops.ripple(at, 0.2f, 1.2f + 1.5f * k, 18, 0.05f, true);
        Drops.burst(at.method_1031(0, 0.2, 0), new class_243(0, 0.16 * k, 0),
                (int) (16 + 22 * k), 0.24f * k, 1f + 0.4f * k);
    }

    /** Лужа через {@link PuddleFx}. */
    public static void puddle(class_243 at, float radius, int ticks) {
        PuddleFx.P added = PuddleFx.add(at, radius, ticks, 0);
        // PuddleFx.add may return null, and then nothing is tracked.
        if (added != null) PUDDLES.add(added);
    }

    /** Капля, падающая вниз. */
    public static void drip(class_243 at) {
        // The third argument is 0.03 plus a random share of 0.02 from Drops.nextFloat().
        Drops.add(at, new class_243(0, -0.02, 0), 0.03f + Drops.nextFloat() * 0.02f, 50, (byte) 0);
    }

    /** Ближайший сверху вниз контакт вода/воздух под точкой, иначе {@code null}.
     *  {@code peek} — на сколько блоков вниз заглядывать. */
    public static class_243 surfaceAt(class_243 at, int peek) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return null;
        class_2338 p = class_2338.method_49638(at);
        // d starts at -1, so one block above the point is checked too; method_10087(d) steps d
        // blocks down, and the first hit from the top wins.
        for (int d = -1; d <= peek; d++) {
            class_2338 b = p.method_10087(d);
            class_3610 fs = mc.field_1687.method_8316(b);
            // A block is the surface when it holds fluid and the block above holds none; y is the
            // block's base plus the fluid height there plus 0.02. Example: water in block 63 with
            // height 0.9 gives 63.92, with x and z kept from the input.
            if (!fs.method_15769() && mc.field_1687.method_8316(b.method_10084()).method_15769())
                return new class_243(at.field_1352, b.method_10264() + fs.method_15763(mc.field_1687, b) + 0.02, at.field_1350);
        }
        // No world loaded, or no fluid under air from one block above down to peek blocks below.
        return null;
    }

    /** Вызывается каждый клиентский тик. */
    static void tick() {
        double now = ClientState.now();
        // Expiry runs before the world and pause check, so entries age out even with no world or
        // while paused.
        FALLS.removeIf(f -> now - f.start() > f.ticks());
        VORTEX.removeIf(v -> now - v.start() > v.ticks());

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.method_1493()) return;
        for (Falls f : FALLS) {
            double age = now - f.start();
            if (age < 6) continue;  // брызги только после того, как струя долетела
            // брызги — на поверхности воды у подножия
            class_243 hit = surfaceAt(f.bottom(), 4);
            class_243 at = hit != null ? hit : f.bottom();
            // Throttled by the global tick counter: spray and ripple every 2nd tick, a crown every
            // 9th, drips at the top every 3rd.
            if (ClientState.ticks % 2 == 0) {
                Drops.burst(at.method_1031(Drops.nextGaussian() * 0.4, 0.1, Drops.nextGaussian() * 0.4),
                        new class_243(0, 0.12, 0), 6, 0.22f, 1.1f);
                Drops.ripple(at, 0.4f, 2.6f, 22, 0.06f, true);
            }
            if (ClientState.ticks % 9 == 0) Drops.crown(at, 1f, 1f, 14);
            // капли у верхнего края водопада
            if (ClientState.ticks % 3 == 0)
                Drops.add(f.top().method_1031(Drops.nextGaussian() * 1.4, -0.4, Drops.nextGaussian() * 1.4),
                        new class_243(0, -0.1, 0), 0.04f, 40, (byte) 0);
        }
        for (Vortex v : VORTEX) {
            double age = now - v.start();
            // Vortices spawn one drop each on even ticks only.
            if (ClientState.ticks % 2 != 0) continue;
            // The base angle turns 0.35 rad per tick of age, and a random offset up to a full turn
            // spreads the drops around; the radius is 1.8 to 3.0.
            double ang = age * 0.35 + Drops.nextFloat() * 6.28;
            double r = 1.8 + Drops.nextFloat() * 1.2;
            class_243 from = v.at().method_1031(Math.cos(ang) * r, 0.05, Math.sin(ang) * r);
            // по касательной и немного к центру
            Drops.Drop drop = Drops.add(from,
                    new class_243(-Math.sin(ang), 0, Math.cos(ang)).method_1021(0.12)
                            .method_1019(v.at().method_1020(from).method_1021(0.06)),
                    0.035f, 22, (byte) 2);
            // A null return from Drops.add is skipped.
            if (drop != null) { drop.grav = 0; drop.a = 0.6f; }
        }
    }

    /** Рисует гладь, водопады и воронки. */
    static void render(class_4587 pose, class_4184 cam, float tickDelta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // The surface belongs to the dimension stored by setSurface; in any other dimension
        // nothing is drawn.
        if (world != null && mc.field_1687.method_27983() != world) return;  // другое измерение
        if (SURF.isEmpty() && FALLS.isEmpty() && VORTEX.isEmpty()) return;

        class_243 co = cam.method_19326();
        Matrix4f pm = pose.method_23760().method_23761();
        Matrix3f nm = pose.method_23760().method_23762();
        double time = ClientState.time(tickDelta);
        // time is in ticks with the partial tick added; st is the same time divided by 20.
        double st = time / 20.0;

        WaterGl.station();
        // The finally block calls WaterGl.sky after WaterGl.station even when a draw throws.
        try {
        if (!SURF.isEmpty()) {
            class_287 buf = WaterGl.begin(0, 0.35f, Math.max(0.35f, TideDraw.light(co)), tickDelta, pm, 1, true);
            int q = TideDraw.q(1, 1, 2);
            int live = 0;
            for (class_238 s : SURF) {
                // дальше 80 блоков от камеры не рисуем
                if (s.field_1323 - co.field_1352 > 80 || co.field_1352 - s.field_1320 > 80
                        || s.field_1321 - co.field_1350 > 80 || co.field_1350 - s.field_1324 > 80) continue;
                // surfFrames grows only in frames where at least one rectangle was within range.
                live++;
                // The sheet sits 0.905 above the rectangle's lower y.
                double sy = s.field_1322 + 0.905;
                // Cells are q blocks wide with at least one per axis; a 10-block side with q = 2
                // gives 5 cells.
                WaterMesh.grid(buf, pm, nm, co,
                        Math.max(1, (int) Math.ceil((s.field_1320 - s.field_1323) / q)),
                        Math.max(1, (int) Math.ceil((s.field_1324 - s.field_1321) / q)),
                        (i, k, o) -> {
                    // Clamping to the far edge makes the last cell end on the rectangle when a
                    // side isn't a multiple of q.
                    double x = Math.min(s.field_1320, s.field_1323 + i * q), z = Math.min(s.field_1324, s.field_1321 + k * q);
                    // лёгкая зыбь плюс рябь от луж
                    o.set(x, sy + Math.max(-0.004, 0.006 * Math.sin(x * 0.8 + st * 1.3)
                                    + 0.005 * Math.sin(z * 0.95 - st * 1.05)
                                    + PuddleFx.ripples(x, z, sy, time) * 0.6), z);
                    // UVs are world x and z, so the texture lines up across neighbouring
                    // rectangles.
                    o.u = (float) x; o.v = (float) z;
                    o.shape = 0f; o.thick = 2.4f; o.foam = 0f;
                    o.a = 0.94f;
                }, false);
            }
            WaterGl.end(buf);
            if (live > 0) surfFrames++;
        }

        if (!FALLS.isEmpty()) {
            class_287 buf = WaterGl.begin(0, 2.2f, Math.max(0.5f, TideDraw.light(co)), tickDelta, pm, 1, true);
            int q = TideDraw.q(16, 12, 8);
            for (Falls f : FALLS) {
                double age = time - f.start();
                // Fades in over 8 ticks and out over the last 30: with ticks = 100 and age 85, a =
                // 1 × 0.5 = 0.5.
                double a = class_3532.method_15350(age / 8, 0, 1) * class_3532.method_15350((f.ticks() - age) / 30, 0, 1);
                if (a <= 0.01) continue;
                // The foot is snapped to the water each frame, so it follows a changing level.
                class_243 lip = surfaceAt(f.bottom(), 4);
                class_243 b = lip != null ? lip : f.bottom();
                // струя дорастает до низа за 10 тиков
                double grow = class_3532.method_15350(age / 10, 0, 1);
                int seg = 14;
                List<class_243> pts = new ArrayList<>(seg + 1);
                float[] rw = new float[seg + 1], aa = new float[seg + 1];
                float[] sh = new float[seg + 1], nap = new float[seg + 1];
                for (int i = 0; i <= seg; i++) {
                    // t only reaches grow, so before age 10 the tube stops partway down.
                    double t = (double) i / seg * grow;
                    class_243 p = f.top().method_35590(b, t);
                    // Sideways wobble on x, with 0.6 of it on z.
                    double jag = 0.08 * Math.sin(st * 3 + t * 9);
                    pts.add(p.method_1031(jag, 0, 0.6 * jag));
                    rw[i] = (float) ((0.55 + 0.75 * t * t) * a);   // сверху тоньше
                    aa[i] = (float) (0.35 + 0.55 * t);
                    sh[i] = (float) (0.9 * a);
                    nap[i] = rw[i] * 2.2f;
                }
                WaterMesh.tube(buf, pm, nm, co, pts, rw, aa, sh, nap, q, (float) (st * 6),
                        (s, a1, spin, time1) -> 1.0 + 0.12 * Math.sin(a1 * 5 + spin * 3 - time1 * 9), st);
                // Counted once per waterfall drawn, not once per frame.
                fallsFrames++;
            }
            WaterGl.end(buf);
        }

        if (!VORTEX.isEmpty()) {
            class_287 buf = WaterGl.begin(0, 1.6f, Math.max(0.4f, TideDraw.light(co)), tickDelta, pm, 1, true);
            int q = TideDraw.q(28, 20, 12);
            for (Vortex v : VORTEX) {
                double age = time - v.start();
                // Fades in over 10 ticks and out over the last 30.
                double a = class_3532.method_15350(age / 10, 0, 1)
                        * class_3532.method_15350((v.ticks() - age) / 30, 0, 1);
                // четыре кольца, сходящиеся к центру
                for (int i = 0; i < 4; i++) {
                    // Each ring's phase runs 0 to 1 every 25 ticks, offset a quarter per ring; the
                    // radius shrinks from 3.0 at phase 0 to 0.2 at 1, and the last argument rises
                    // to a and back to 0 through sin(π·ph).
                    double ph = (age * 0.04 + i / 4.0) % 1.0;
                    WaterMesh.ring(buf, pm, nm, co, v.at(), 2.8 * (1 - ph) + 0.2,
                            0.12 + 0.2 * (1 - ph), 0.05 * a,
                            (float) (a * Math.sin(ph * 3.141592653589793)), q);
                }
                // Counted once per vortex drawn.
                vortexFrames++;
            }
            WaterGl.end(buf);
        }
        } finally { WaterGl.sky(cam, tickDelta); }
    }

    /** Измерение, для которого задана поверхность. */
    static class_5321<class_1937> world;
}
