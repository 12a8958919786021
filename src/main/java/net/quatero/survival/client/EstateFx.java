/*
 * Keeps five client-side lists of short-lived effects: dash runs, dropped haori props, film-freeze
 * frame stacks, toppling block columns and debris shards. Public entry points fill the lists, and
 * tick and render drain them. tick steps each list once per client tick in the order runs, props,
 * freezes, topples, shards, so shards thrown by a shatter or an impact in that call move at once.
 * Runs, freezes and topples are timed against ClientState time, which film quantises into held
 * steps, while props and shards count their own ages. render interpolates by the partial tick,
 * draws by render layer and flushes an immediate batch between groups; the shard list is capped
 * and spawners stop once shard returns null.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.technique.jogo.client.Pyro;
import net.quatero.technique.naoya.client.CelDraw;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_773;
import net.minecraft.class_776;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side estate effects: dash afterimages, the dropped haori prop, film-freeze frames, toppling
 * columns and the shards they throw off.
 */
@Environment(EnvType.CLIENT)
public final class EstateFx {
    /** Debug counters. */
    public static int ghostsDrawn, haoriProps, haoriPropFrames, freezeFrames, freezeShards, toppleFrames, thinFrames, shojiBursts;

    // Effects advance in held steps at this rate, like film.
    static final double FPS = 1.2;
    static final int CEL_WHITE = 0xF5F1E4;
    static final int GOLD = 0xE3C463;
    static final int INK = 0x17161B;
    static final float S = 0.9375F;
    /**
     * How long each afterimage stays, in the same time units as a run's start and
     * ClientState.now(); with FPS at 1.2 that is floor(7 * 1.2) = 8 film steps.
     */
    static final double GHOST_LIFE = 7.0;
    static final double REST_H = 0.085;
    static final int STAY = 400;
    static final int SINK = 40;

    private EstateFx() {}

    /**
     * Rounds t down to the last film step: for t = 2.0, 2.0 * 1.2 = 2.4 floors to 2, giving 2 /
     * 1.2 ≈ 1.667. The 1e-6 stops a time that lies exactly on a step boundary, give or take
     * rounding error, from falling back to the previous step.
     */
    static double film(double t) { return Math.floor(t * FPS + 1e-6) / FPS; }

    /**
     * Quality level from PostFx, read afresh at each use; the code treats 0 as the lowest level
     * and tests q >= 1 and q >= 2 for extra detail.
     */
    static int q() { return PostFx.quality(); }

    /**
     * A recorded dash path replayed as afterimages; {@code emitted} counts the points that have already
     * left their puffs.
     */
    @Environment(EnvType.CLIENT)
    record Run(int eid, List<class_243> pts, float step, float yaw, double start, int[] emitted) {}

    /**
     * Active dash replays, oldest first, with at most one per entity id and at most four in total.
     */
    static final List<Run> RUNS = new ArrayList<>();

    public static void ghostRun(int entityId, List<class_243> pts, float stepTicks, float yaw) {
        if (pts == null || pts.isEmpty()) return;
        // Keeps consecutive recorded points at least half a time unit apart in the replay.
        float step = Math.max(0.5f, stepTicks);
        // A new run for the same entity replaces its old one; when four runs remain, the oldest at
        // index 0 is dropped.
        RUNS.removeIf(r -> r.eid == entityId);
        if (RUNS.size() >= 4) RUNS.remove(0);
        // The points are copied, so later changes to the caller's list do not move the replay;
        // emitted is a one-element array so the record can keep a counter it can change.
        RUNS.add(new Run(entityId, List.copyOf(pts), step, yaw, ClientState.now(), new int[] { 0 }));
        // Starts the dash animation only when the entity has none playing, with a length covering
        // the whole path: step 2 over 5 points gives round(2 * 4) + 1 = 9.
        if (Anim.playing(entityId) == null) {
            Anim.play(entityId, "projection:dash", Math.round(step * (pts.size() - 1)) + 1, "");
        }
    }

    static void tickRuns(double now) {
        Iterator<Run> it = RUNS.iterator();
        while (it.hasNext()) {
            Run r = it.next();
            double t = now - r.start;
            // Fires a burst for every point whose replay time i * step has been reached; several
            // can fire in one tick when step is short, and the counter stops a point from firing
            // twice.
            while (r.emitted[0] < r.pts.size() && r.emitted[0] * r.step <= t + 1e-6) {
                burst(r, r.emitted[0]);
                r.emitted[0]++;
            }
            // A run is dropped two time units after its last point's ghost has aged past
            // GHOST_LIFE: 5 points at step 2 are removed once t exceeds 8 + 7 + 2 = 17.
            if (t > (r.pts.size() - 1) * r.step + GHOST_LIFE + 2) it.remove();
        }
    }

    /**
     * Horizontal unit facing for a yaw in degrees: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
     * 0).
     */
    static class_243 fwd(float yaw) {
        double y = Math.toRadians(yaw);
        return new class_243(-Math.sin(y), 0, Math.cos(y));
    }

    /** Dust puffs and paper scraps left behind at one recorded step of the dash. */
    static void burst(Run r, int i) {
        class_243 pos = r.pts.get(i);
        // Backward, opposite the dash facing, so dust and scraps trail behind the path.
        class_243 bwd = fwd(r.yaw).method_1021(-1);
        int puffs = Pyro.q(5, 3, 2);
        for (int k = 0; k < puffs; k++) {
            Pyro.smoke(pos.method_1031(Pyro.g() * 0.35, 0.12 + Pyro.f() * 0.45, Pyro.g() * 0.35),
                    bwd.method_1021(0.04 + 0.05 * Pyro.f()).method_1031(Pyro.g() * 0.03, 0.02 + 0.02 * Pyro.f(), Pyro.g() * 0.03),
                    16 + (int) (Pyro.f() * 10)).size(0.25f, 1.0f).albedo(0xE4DED0).alpha(0.5f)
                    .heat(0).drag(0.86f).turb(0.006f).floor().emit();
        }
        Pyro.smoke(pos.method_1031(0, 1.0, 0), bwd.method_1021(0.02), 12).size(0.5f, 1.4f).albedo(0xF2EEE2).alpha(0.3f).heat(0).drag(0.8f).emit();
        // Paper scraps drifting off the trail.
        int shards = Pyro.q(4, 2, 1);
        for (int k = 0; k < shards; k++) {
            Shard px = shard(pos.method_1031(Pyro.g() * 0.3, 0.6 + Pyro.f() * 1.1, Pyro.g() * 0.3),
                    bwd.method_1021(0.04 + 0.04 * Pyro.f()).method_1031(Pyro.g() * 0.05, 0.05 + Pyro.f() * 0.05, Pyro.g() * 0.05),
                    0.07f + Pyro.f() * 0.03f, 0.05f + Pyro.f() * 0.02f, 0.03f, 0xFFF0EBDD, false, null, new Quaternionf());
            // shard returns null when the cap is full and would refuse the remaining scraps too,
            // so the loop stops.
            if (px == null) break;
            // Overrides the defaults from shard so scraps fall slowly, sway in tickShards and last
            // longer.
            px.paper = true; px.grav = 0.012f; px.drag = 0.92f; px.life = 40 + (int) (Pyro.f() * 20);
        }
    }

    /**
     * A shoji breaking apart: dust, paper panels and wooden splinters thrown outward from {@code center}.
     * {@code k} scales the amount and speed of the debris.
     */
    public static void shojiBurst(List<class_243> cells, class_243 center, float k) {
        // With no cells there is nothing to spread debris over, so it returns before the burst is
        // counted.
        if (cells.isEmpty()) return;
        shojiBursts++;
        // Samples every stride-th cell to stay near the budget from Pyro.q: 120 cells over a
        // budget of 60 gives stride 2, and fewer cells than the budget give stride 1.
        int stride = Math.max(1, cells.size() / Pyro.q(60, 36, 18));
        for (int i = 0; i < cells.size(); i += stride) {
            class_243 c = cells.get(i);
            class_243 radial = new class_243(c.field_1352 - center.field_1352, 0, c.field_1350 - center.field_1350);
            // Debris flies along the horizontal offset from center; a cell lying on the center has
            // no such offset, so a horizontal direction built from Pyro.g() values is used
            // instead.
            class_243 dir = radial.method_1027() < 1e-4 ? new class_243(Pyro.g(), 0, Pyro.g()).method_1029() : radial.method_1029();
            Pyro.smoke(c.method_1031(Pyro.g() * 0.3, Pyro.g() * 0.3, Pyro.g() * 0.3),
                    dir.method_1021(0.05 + 0.06 * k * Pyro.f()).method_1031(0, 0.015, 0),
                    18 + (int) (Pyro.f() * 14)).size(0.35f, 1.3f + 0.4f * k).albedo(0xEDE8DA).alpha(0.45f)
                    .heat(0).drag(0.88f).turb(0.008f).emit();
            // Paper panels.
            int panels = Math.max(1, Math.round(Pyro.q(4, 3, 1) * k));
            for (int p = 0; p < panels; p++) {
                Shard px = shard(c.method_1031(Pyro.g() * 0.25, Pyro.g() * 0.3, Pyro.g() * 0.25),
                        dir.method_1021((0.18 + 0.22 * Pyro.f()) * k).method_1031(Pyro.g() * 0.05, 0.06 + 0.08 * Pyro.f(), Pyro.g() * 0.05),
                        0.09f + Pyro.f() * 0.05f, 0.07f + Pyro.f() * 0.04f, 0.03f, 0xFFF3EEE2, false, null, new Quaternionf());
                // Stops this cell's panels once the cap refuses one.
                if (px == null) break;
                // Panels are a little heavier than trail scraps (0.014 against 0.012) but still
                // fall under the paper speed cap.
                px.paper = true; px.grav = 0.012f + 0.002f; px.drag = 0.93f; px.life = 50 + (int) (Pyro.f() * 30);
            }
            // Occasional heavy wooden splinter from the frame, more likely at higher k.
            if (Pyro.f() < 0.45f * k) {
                Shard wood = shard(c.method_1031(Pyro.g() * 0.2, Pyro.g() * 0.3, Pyro.g() * 0.2),
                        dir.method_1021((0.2 + 0.2 * Pyro.f()) * k).method_1031(0, 0.1 + 0.08 * Pyro.f(), 0),
                        0.05f, 0.32f + Pyro.f() * 0.18f, 0.05f, 0xFF4A3524, false, null, new Quaternionf());
                // A refused splinter is just skipped, and later cells still emit their dust.
                if (wood != null) { wood.grav = 0.04f; wood.life = 60 + (int) (Pyro.f() * 30); }
            }
        }
    }

    /** Afterimages of the dashing entity at each recorded point, shifting to gold and fading with age. */
    static void renderGhosts(class_4587 ms, class_243 cam, float td, double now, class_310 mc) {
        int q = q();
        // Anim.nowOverride is set per ghost to pose the entity at a past instant, so the old value
        // is saved here and restored in the finally block even when drawing throws.
        double prevPhase = Anim.nowOverride;
        try {
            for (Run r : RUNS) {
                // Runs whose entity is missing or is not a class_1309 are skipped but kept;
                // tickRuns still retires them by time.
                if (!(mc.field_1687.method_8469(r.eid) instanceof class_1309 le)) continue;
                int last = r.pts.size() - 1;
                // Film steps in a ghost's life, 8 with the current constants; the alpha ramp below
                // reaches zero at this step.
                int epoch = (int) Math.floor(GHOST_LIFE * FPS);
                for (int i = 0; i <= last; i++) {
                    double earlier = r.start + i * r.step;
                    double age = now - earlier;
                    if (age < 0) break;                              // later points are not reached yet
                    if (age >= GHOST_LIFE) continue;
                    // At quality 0 odd points are left out to halve the draw count, but the last
                    // point is kept so the end of the path still shows.
                    if (q == 0 && (i % 2 == 1) && i != last) continue;
                    int step = (int) Math.floor(age * FPS + 1e-6);   // film steps since this point
                    int tint; float alpha;
                    if (step <= 1) { tint = CEL_WHITE; alpha = 0.85f; }
                    else {
                        // From step 2 the tint moves toward GOLD and arrives by step 3, while
                        // alpha falls linearly: step 2 gives 0.85 * (1 - 1/7) ≈ 0.73, and step 8
                        // gives 0, which the next check drops.
                        tint = lerpRgb(CEL_WHITE, GOLD, Math.min(1f, (step - 1) / 2f));
                        alpha = 0.85f * (1f - (float) (step - 1) / Math.max(1, epoch - 1));
                    }
                    if (alpha <= 0.03f) continue;
                    class_243 p = r.pts.get(i);
                    // Skips a ghost whose head height (1.0 above the point) is within 1.2 of the
                    // camera, 1.44 being 1.2 squared, and any point farther than 96.
                    if (p.method_1031(0, 1.0, 0).method_1025(cam) < 1.44 || p.method_1025(cam) > 96 * 96) continue;
                    float lit = q >= 1 ? 1.0f : 0.0f;
                    Anim.nowOverride = earlier;                       // evaluate the pose of that past instant
                    // The haori ghost is drawn only when the body ghost reports it drew, so the
                    // two always appear together.
                    if (CelDraw.ghostOf(ms, cam, le, p, r.yaw, tint, alpha, lit, td)) {
                        ghostsDrawn++;
                        NaoyaBossRenderer.drawHaoriGhost(ms, cam, le, p, r.yaw, tint, alpha, lit);
                    }
                    if (step == 0 && i > 0 && q >= 1) {              // faint in-between image on the newest step
                        // The phantom lies halfway between this point and the previous one and is
                        // posed half a step earlier.
                        class_243 phantom = r.pts.get(i - 1).method_35590(p, 0.5);
                        Anim.nowOverride = earlier - r.step * 0.5;
                        if (CelDraw.ghostOf(ms, cam, le, phantom, r.yaw, CEL_WHITE, 0.26f, 0, td)) {
                            ghostsDrawn++;
                            NaoyaBossRenderer.drawHaoriGhost(ms, cam, le, phantom, r.yaw, CEL_WHITE, 0.26f, 0);
                        }
                    }
                }
            }
        } finally {
            Anim.nowOverride = prevPhase;
        }
    }

    /**
     * Blends two 0xRRGGBB colours one 8-bit channel at a time; the top byte is masked away, so
     * callers add their own alpha.
     */
    static int lerpRgb(int a, int b, float t) {
        int r = class_3532.method_48781(t, (a >> 16) & 255, (b >> 16) & 255);
        int g = class_3532.method_48781(t, (a >> 8) & 255, (b >> 8) & 255);
        int bl = class_3532.method_48781(t, a & 255, b & 255);
        return (r << 16) | (g << 8) | bl;
    }

    /** The dropped haori: flies off tumbling, lands flat, rests, then sinks away. */
    @Environment(EnvType.CLIENT)
    static final class Prop {
        final float yaw;
        /**
         * Current position, previous-tick position and velocity; the p-prefixed copies let
         * renderProps interpolate by the partial tick.
         */
        double x, y, z, px, py, pz, vx, vy, vz;
        /**
         * yLand is the height at landing; floorY stays NaN when no floor was found, and the settle
         * then aims 0.30 below the landing height.
         */
        double yLand, floorY = Double.NaN;
        /**
         * pitchFrom and pitchTo bound the settle ease, w is the pitch spin rate, and rest and sink
         * run from 0 to 1 to drive flattening and fading.
         */
        float pitch, ppitch, w, roll, proll, rest, prest, sink, psink, pitchFrom, pitchTo;
        /**
         * landAge is -1 while the prop is airborne and holds the age at landing afterwards.
         */
        int age, landAge = -1;
        Prop(float yaw) { this.yaw = yaw; }
    }

    /**
     * At most three props, the oldest removed first.
     */
    static final List<Prop> PROPS = new ArrayList<>();

    public static void haori(int entityId, class_243 at, float yaw) {
        if (class_310.method_1551().field_1687 == null || at == null) return;
        Prop p = new Prop(yaw);
        // The prop starts 0.85 above the given point.
        class_243 start = at.method_1031(0, 0.85, 0);
        p.x = p.px = start.field_1352; p.y = p.py = start.field_1351; p.z = p.pz = start.field_1350;
        class_243 fwd = fwd(yaw);
        // right is fwd turned a quarter turn about the vertical: yaw 0 gives fwd (0, 0, 1) and
        // right (-1, 0, 0).
        class_243 right = new class_243(-fwd.field_1350, 0, fwd.field_1352);
        class_243 v = fwd.method_1021(-0.20).method_1019(right.method_1021(0.05)).method_1031(0, 0.30, 0);  // back, a little side, up
        p.vx = v.field_1352; p.vy = v.field_1351; p.vz = v.field_1350;
        p.w = -21;                                          // pitch spin, degrees per tick
        if (PROPS.size() >= 3) PROPS.remove(0);
        PROPS.add(p);
        haoriProps++;
        int puffs = Pyro.q(4, 3, 1);
        for (int k = 0; k < puffs; k++)
            Pyro.smoke(start.method_1031(Pyro.g() * 0.3, 0.5 + Pyro.f() * 0.3, Pyro.g() * 0.3),
                    v.method_1021(0.25).method_1031(Pyro.g() * 0.02, 0, Pyro.g() * 0.02), 18)
                    .size(0.3f, 1.1f).albedo(0xD8D2C4).alpha(0.35f).heat(0).drag(0.85f).emit();
    }

    static void tickProps(class_1937 w) {
        Iterator<Prop> it = PROPS.iterator();
        while (it.hasNext()) {
            Prop p = it.next();
            p.age++;
            // Previous values are saved before any change, so renderProps interpolates across
            // exactly this tick's motion.
            p.px = p.x; p.py = p.y; p.pz = p.z;
            p.ppitch = p.pitch; p.proll = p.roll; p.prest = p.rest; p.psink = p.sink;
            if (p.landAge < 0) {
                p.vy -= 0.034;                               // gravity
                p.vx *= 0.965; p.vz *= 0.965;
                p.vy *= 0.975;                               // air drag
                // Caps the fall speed at 0.34 per tick.
                if (p.vy < -0.34) p.vy = -0.34;
                p.x += p.vx; p.y += p.vy; p.z += p.vz;
                p.pitch += p.w; p.w *= 0.985f;               // spin bleeds off
                // Roll is a sine wobble under a shrinking envelope: at age 20 the amplitude is 14
                // * e^-0.8 ≈ 6.3 degrees.
                p.roll = 14 * class_3532.method_15374(p.age * 0.35f) * (float) Math.exp(-p.age * 0.04);
                // The floor search starts 0.6 above the prop, so a prop that dipped slightly into
                // a block still finds that block's top.
                double floor = floorAt(w, p.x, p.y + 0.6, p.z);
                // How far the hem hangs below the centre at this pitch: 0.6 when upright at pitch
                // 0, 0.1 when flat at pitch ±90.
                float hemReach = 0.1f + 0.5f * Math.abs(class_3532.method_15362(p.pitch * 0.017453292F));
                // The prop lands on touching a floor, or after 160 ticks in the air, which covers
                // falls where no floor is found.
                if ((!Double.isNaN(floor) && p.y - hemReach <= floor) || p.age > 160) land(p, floor);
            } else {
                int la = p.age - p.landAge;
                // Settle: ease pitch and height to the flat pose chosen at landing.
                float u = Math.min(1f, la / 6f);
                // Cubic ease-out: la = 3 gives u = 0.5 and s = 0.875, so most of the settle
                // happens in the first few ticks.
                float s = 1 - (1 - u) * (1 - u) * (1 - u);
                p.pitch = class_3532.method_16439(s, p.pitchFrom, p.pitchTo);
                p.roll *= 0.6f;
                p.rest = s;
                double fy = Double.isNaN(p.floorY) ? p.yLand - 0.30 : p.floorY;
                // Eases from the landing height to 0.085 above the floor, plus a small hop that
                // peaks mid-settle and is gone when u reaches 1.
                p.y = class_3532.method_16436(s, p.yLand, fy + 0.085) + 0.07 * Math.sin(Math.PI * u) * (1 - u);
                // Leftover horizontal speed, scaled by 0.4 and fading to zero, lets the prop slide
                // a little while it settles.
                p.x += p.vx * (1 - u) * 0.4; p.z += p.vz * (1 - u) * 0.4;
                // After resting a while, sink into the floor and go.
                if (la > 400) p.sink = Math.min(1f, (la - 400) / 40f);
                // Sinking runs over 40 ticks after a 400-tick rest, and the prop is removed once
                // fully sunk.
                if (la > 440) it.remove();
            }
        }
    }

    static void land(Prop p, double floor) {
        p.landAge = p.age;
        p.pitchFrom = p.pitch;
        // Picks the nearest pitch of the form 360n - 90: pitch -200 gives round(-110 / 360) = 0
        // and so -90, while pitch -300 gives round(-0.583) = -1 and so -450.
        p.pitchTo = Math.round((p.pitch + 90) / 360) * 360f - 90;   // nearest flat-lying pitch
        p.yLand = p.y;
        // NaN is stored when there was no floor, and then no landing dust is made.
        p.floorY = floor;
        if (!Double.isNaN(floor)) {
            class_243 g = new class_243(p.x, floor + 0.05, p.z);
            int puffs = Pyro.q(8, 5, 3);
            for (int k = 0; k < puffs; k++) {
                class_243 dir = new class_243(Pyro.g(), 0, Pyro.g()).method_1029();
                Pyro.smoke(g.method_1019(dir.method_1021(0.4)), dir.method_1021(0.06 + 0.04 * Pyro.f()).method_1031(0, 0.01, 0),
                        22 + (int) (Pyro.f() * 12)).size(0.3f, 1.2f).albedo(0xBDB4A2).alpha(0.42f)
                        .heat(0).drag(0.86f).turb(0.004f).floor().emit();
            }
        }
    }

    /** Draws each haori prop with the boss haori model, squashed as it rests and fading as it sinks. */
    static void renderProps(class_4587 ms, class_4597 vcp, class_243 cam, float td, class_310 mc) {
        // One shared haori model is reposed for each prop just before it renders.
        NaoyaBossRenderer.Haori h = NaoyaBossRenderer.haori();
        for (Prop p : PROPS) {
            double x = class_3532.method_16436(td, p.px, p.x), y = class_3532.method_16436(td, p.py, p.y), z = class_3532.method_16436(td, p.pz, p.z);
            if (new class_243(x, y, z).method_1025(cam) > 128 * 128) continue;
            float pitch = class_3532.method_16439(td, p.ppitch, p.pitch);
            float roll = class_3532.method_16439(td, p.proll, p.roll);
            float rest = class_3532.method_16439(td, p.prest, p.rest);
            float sink = class_3532.method_16439(td, p.psink, p.sink);
            float ghost = 1f - sink;
            // A nearly sunk prop is not drawn at all.
            if (ghost <= 0.02f) continue;
            // Light is sampled 0.3 above the prop and passed through Draw.lightFloor.
            int light = Draw.lightFloor(class_761.method_23794(mc.field_1687, class_2338.method_49637(x, y + 0.3, z)), 3, 0);
            h.poseLoose(p.age + td, rest);
            ms.method_22903();
            // Sinking also lowers the prop by up to 0.25.
            ms.method_22904(x - cam.field_1352, y - cam.field_1351 - 0.25 * sink, z - cam.field_1350);
            ms.method_22907(class_7833.field_40716.rotationDegrees(180 - p.yaw));
            ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
            ms.method_22907(class_7833.field_40718.rotationDegrees(roll));
            // This scale and the offset below place the model about its pivot; the scale after
            // them flattens local Z by up to 60% as rest reaches 1.
            ms.method_22905(-15f / 16, -15f / 16, 15f / 16);
            ms.method_46416(0, -19 / 32f, 0);
            ms.method_22905(1, 1, 1 - 0.6f * rest);         // flatten as it settles
            // One layer over HAORI_TEX is used while fully shown and a second once fading starts,
            // with ghost passed to render as the alpha.
            class_4588 vc = ghost >= 0.99f
                    ? vcp.getBuffer(class_1921.method_23578(NaoyaBossRenderer.HAORI_TEX))
                    : vcp.getBuffer(class_1921.method_23580(NaoyaBossRenderer.HAORI_TEX));
            h.render(ms, vc, light, class_4608.field_21444, 1, 1, 1, ghost);
            ms.method_22909();
            haoriPropFrames++;
        }
    }

    /**
     * Film-freeze frames: stacks of film frames that slam in on film steps, puff dust at their corners and
     * shatter into shards when the freeze ends or is replaced.
     */
    static final List<Freeze> FREEZES = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    static final class Frame {
        final class_243 center;
        /**
         * w and h are the outer size, z an offset along the frame's local Z, side and bar the
         * stile and rail widths, and paneA the pane alpha, zero for a layer with no pane.
         */
        final float yaw, tilt, roll, w, h, z, side, bar, depth, paneA;
        /**
         * Film time after the freeze start at which this frame slams in.
         */
        final double appear;
        /**
         * idx is the layer index in its stack; seed feeds hash for jitter and pane pulse.
         */
        final int idx, seed;
        /**
         * boss marks frames of the entry stack; its first layer takes PLATE_BOSS.
         */
        final boolean boss;
        /**
         * Set once this frame's corner puffs have been made.
         */
        boolean puffed;
        Frame(class_243 center, float yaw, float tilt, float roll, float w, float h, float z,
              float side, float bar, float paneA, double appear, int idx, int seed, boolean boss) {
            this.center = center; this.yaw = yaw; this.tilt = tilt; this.roll = roll;
            this.w = w; this.h = h; this.z = z; this.side = side; this.bar = bar;
            this.depth = 0.3f; this.paneA = paneA; this.appear = appear;
            this.idx = idx; this.seed = seed; this.boss = boss;
        }
        // Same yaw, tilt, roll order the renderer uses, so shards start where the frame was drawn.
        Quaternionf rot() {
            return new Quaternionf().rotateY(yaw * 0.017453292F).rotateX(tilt * 0.017453292F).rotateZ(roll * 0.017453292F);
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Freeze {
        final double start;
        /**
         * Age at which the freeze shatters, in the same units as ClientState.now().
         */
        final int ticks;
        final List<Frame> frames;
        /**
         * Once set, renderFrames skips the freeze and tickFreezes removes it.
         */
        boolean shattered;
        Freeze(double start, int ticks, List<Frame> frames) {
            this.start = start; this.ticks = ticks; this.frames = frames;
        }
    }

    static final int BEAM = 0xFF17161B, PLATE = 0xFF34313D, PLATE_BOSS = 0xFF8E7639, CORNER = 0xFF0E0D12,
            SPROCKET = 0xFFF5F1E4, PANE_LIT = 0xBFDCE6, PANE_SHADE = 0x86A9C0;

    public static void filmFreeze(int ticks, List<class_243> pts, float k) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || pts == null || pts.isEmpty()) return;
        // Any freeze still standing shatters first, so its frames break apart rather than vanish.
        for (Freeze op : FREEZES) if (!op.shattered) shatter(op, mc.field_1687);
        FREEZES.clear();                                  // a new freeze replaces the old one
        class_243 cam = mc.field_1773.method_19418().method_19326();
        // k scales frame sizes; NaN is read as 1 and the result is held within 0.5 to 2.
        float kk = class_3532.method_15363(Float.isNaN(k) ? 1 : k, 0.5f, 2f);
        int q = q();
        // One stack per point, up to 1 + Pyro.q(6, 4, 2) stacks.
        int n = Math.min(pts.size(), 1 + Pyro.q(6, 4, 2));
        List<Frame> frames = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            class_243 p = pts.get(i);
            boolean entry = (i == 0);
            class_243 faceTo = new class_243(cam.field_1352 - p.field_1352, 0, cam.field_1350 - p.field_1350);
            // When the camera is within 2 horizontally (squared distance under 4), the facing
            // toward it is unsteady, so the stack faces the next point (entry) or the first point
            // (others).
            if (faceTo.method_1027() < 4) {                // camera too close: face along the path instead
                // An entry with no second point faces +Z.
                class_243 anchor = entry ? (pts.size() > 1 ? pts.get(1) : p.method_1031(0, 0, 1)) : pts.get(0);
                faceTo = new class_243(anchor.field_1352 - p.field_1352, 0, anchor.field_1350 - p.field_1350);
            }
            if (faceTo.method_1027() < 1e-4) faceTo = new class_243(0, 0, 1);
            // yaw = atan2(x, z) in degrees: a target straight along +Z gives 0 and one along +X
            // gives 90.
            float yaw = (float) Math.toDegrees(Math.atan2(faceTo.field_1352, faceTo.field_1350));
            double floor = floorAt(mc.field_1687, p.field_1352, p.field_1351, p.field_1350);
            // Layers per stack: the entry gets 3 at quality 1 or above, else 2; other stacks get 2
            // or 1.
            int frontN = entry ? (q >= 1 ? 3 : 2) : (q >= 1 ? 2 : 1);
            for (int j = 0; j < frontN; j++) {
                // Each layer is larger than the last: with kk = 1 the entry layers measure 1.75 x
                // 2.55, 2.35 x 3.17 and 2.95 x 3.79.
                float w = ((entry ? 1.75f : 1.45f) + 0.6f * j) * kk;
                float h = ((entry ? 2.55f : 2.20f) + 0.62f * j) * kk;
                // Each layer leans and turns a little more, alternating sides, so the stack reads as a pile.
                float sd = (j % 2 == 0 ? 1f : -1f);
                // Alternating signs fan the layers: entry layers j = 0, 1, 2 get roll 3, -6.5 and
                // 10, and yaw offsets +4, -8 and +12.
                float roll = sd * (3 + 3.5f * j) + (entry ? 0 : 2);
                float yawd = yaw + sd * (4 + 4f * j);
                float tilt = -4f + 2f * j;
                // Keep the bottom edge above the floor when there is one.
                double fy = p.field_1351 + 0.1;
                if (!Double.isNaN(floor)) fy = Math.max(fy, floor + h / 2 + 0.04);
                // Only the first two layers get a pane, the front one more opaque.
                float paneA = j == 0 ? 0.30f : (j == 1 ? 0.12f : 0f);
                float t = entry ? 0 : 1.0f;              // other stacks appear one film step after the entry
                // Layer z runs 0.42, -0.08 and -0.58, so later layers sit behind; appear adds two
                // film steps per layer, so entry layers slam in at 0, about 1.67 and 3.33, and
                // other stacks start at about 0.83.
                frames.add(new Frame(new class_243(p.field_1352, fy, p.field_1350), yawd, tilt, roll, w, h,
                        0.42f - 0.50f * j, Math.max(0.3f, 0.34f * kk), Math.max(0.25f, 0.26f * kk),
                        paneA, t / FPS + j * 2 / FPS, j, i * 17 + j * 5 + 3, entry));
            }
        }
        // ticks is held to at least 1.
        FREEZES.add(new Freeze(ClientState.now(), Math.max(1, ticks), frames));
    }

    static void tickFreezes(class_310 mc, double now) {
        Iterator<Freeze> it = FREEZES.iterator();
        while (it.hasNext()) {
            Freeze op = it.next();
            double t = now - op.start;
            double film = film(t);
            for (Frame f : op.frames) {
                // Puffs fire once per frame, on the first tick whose film time reaches its appear
                // time.
                if (!f.puffed && film >= f.appear) { f.puffed = true; slamPuffs(f); }
            }
            // Shattering at the end of the freeze also removes it in this same pass.
            if (!op.shattered && t >= op.ticks) shatter(op, mc.field_1687);
            if (op.shattered) it.remove();
        }
    }

    static void slamPuffs(Frame f) {
        Quaternionf rot = f.rot();
        int per = Pyro.q(2, 1, 1);
        // Visits the four corners; each corner's rotated offset from the centre is also the
        // outward direction of its puffs.
        for (int cx = -1; cx <= 1; cx += 2) for (int cy = -1; cy <= 1; cy += 2) {
            Vector3f c = rot.transform(new Vector3f(cx * f.w / 2, cy * f.h / 2, f.z));
            class_243 wc = f.center.method_1031(c.x, c.y, c.z);
            class_243 out = new class_243(c.x, c.y, c.z).method_1029();
            for (int k = 0; k < per; k++)
                Pyro.smoke(wc, out.method_1021(0.05 + 0.03 * Pyro.f()).method_1031(Pyro.g() * 0.02, 0.01, Pyro.g() * 0.02),
                        14 + (int) (Pyro.f() * 8)).size(0.25f, 0.9f).albedo(0xEDE8DA).alpha(0.4f)
                        .heat(0).drag(0.84f).emit();
        }
    }

    /** Breaks every frame that has already appeared into shards laid out on its stiles, rails and pane. */
    static void shatter(Freeze op, class_1937 w) {
        // Marked first, so tickFreezes and filmFreeze do not shatter the same freeze twice.
        op.shattered = true;
        int q = q();
        // Pieces are smaller at higher quality.
        float cell = q >= 2 ? 0.36f : (q == 1 ? 0.50f : 0.80f);
        double now = ClientState.now();
        for (Frame f : op.frames) {
            if (film(now - op.start) < f.appear) continue;   // never appeared — nothing to shatter
            Quaternionf rot = f.rot();
            float hw = f.w / 2, hh = f.h / 2, hd = f.depth / 2;
            // Stiles split along their height, rails along their length.
            for (int side = -1; side <= 1; side += 2) {
                float cx = side * (hw - f.side / 2);
                // Stile pieces: h / cell rounded, at least 2; h = 2.55 at cell 0.50 gives 5
                // pieces, each with half-height 0.46 of its slot, so gaps show between them.
                int cols = Math.max(2, Math.round(f.h / cell));
                for (int i = 0; i < cols; i++)
                    frameShard(f, rot, cx, -hh + (i + 0.5f) * f.h / cols, f.side / 2,
                            f.h / cols * 0.46f, hd, BEAM, false);
            }
            for (int side = -1; side <= 1; side += 2) {
                float cy = side * (hh - f.bar / 2);
                // Rails span the width between the stiles: w = 1.75 with side 0.34 leaves 1.07,
                // which at cell 0.50 gives 2 pieces.
                float len = f.w - 2 * f.side;
                int rows = Math.max(1, Math.round(len / cell));
                for (int i = 0; i < rows; i++)
                    frameShard(f, rot, -len / 2 + (i + 0.5f) * len / rows, cy, len / rows * 0.46f, f.bar / 2, hd,
                            f.boss && f.idx == 0 ? PLATE_BOSS : PLATE, false);
            }
            if (f.paneA > 0) {
                float ew = f.w - 2 * f.side, eh = f.h - 2 * f.bar;
                int nc = q >= 2 ? 3 : 2, nr = q >= 2 ? 4 : 3;
                for (int i = 0; i < nc; i++) for (int j = 0; j < nr; j++) {
                    float cx = -ew / 2 + (i + 0.5f) * ew / nc, cy = -eh / 2 + (j + 0.5f) * eh / nr;
                    // Rows at or above nr / 2 lie higher and take the lit tint; with nr = 3 those
                    // are rows 1 and 2.
                    int tint = j >= nr / 2 ? PANE_LIT : PANE_SHADE;
                    // Pane shard alpha is paneA * 1.6: 0.30 gives 122 of 255 and 0.12 gives 48,
                    // and quad = true sends them to the translucent pass.
                    frameShard(f, rot, cx, cy, ew / nc * 0.42f, eh / nr * 0.42f, 0.04f,
                            ((int) (f.paneA * 1.6f * 255) << 24) | tint, true);
                }
            }
        }
    }

    static void frameShard(Frame f, Quaternionf rot, float lx, float ly, float hx, float hy, float hz, int argb, boolean quad) {
        // The start point is the piece centre at the frame's local z, turned by the same rotation
        // used for drawing.
        Vector3f rp = rot.transform(new Vector3f(lx, ly, f.z));
        class_243 at = f.center.method_1031(rp.x, rp.y, rp.z);
        // Thrown outward within the frame plane, with a little jitter along the frame normal and a lift.
        Vector3f rv = rot.transform(new Vector3f(lx, ly, 0));
        // A piece at the exact centre has no radial direction, so the fixed field_1353 value is
        // used.
        class_243 radial = rv.lengthSquared() < 1e-6 ? class_243.field_1353 : new class_243(rv.x, rv.y, rv.z).method_1029();
        Vector3f normal = rot.transform(new Vector3f(0, 0, 1));
        class_243 launch = radial.method_1021(0.07 + 0.09 * Pyro.f())
                .method_1031(normal.x * Pyro.g() * 0.04, 0.05 + 0.05 * Pyro.f() + normal.y * Pyro.g() * 0.04,
                        normal.z * Pyro.g() * 0.04);
        // The base orientation is a copy of the frame rotation, so the shard starts aligned with
        // the frame.
        Shard px = shard(at, launch, hx, hy, hz, argb, quad, null, new Quaternionf(rot));
        // Only shards the cap accepted are counted.
        if (px != null) freezeShards++;
    }

    /**
     * A column of blocks tipping over about a horizontal hinge at its foot, drawn as rendered blocks; the
     * world blocks themselves are not touched.
     */
    @Environment(EnvType.CLIENT)
    static final class Topple {
        /**
         * pivot is the hinge point, axis the hinge line and dir the horizontal fall direction, all
         * set by topple.
         */
        final class_243 pivot, axis, dir;
        final int ticks;
        final double start;
        /**
         * cells and states are parallel lists of the same length.
         */
        final List<class_2338> cells;
        final List<class_2680> states;
        /**
         * Set once the landing effects have been made.
         */
        boolean hit;
        Topple(class_243 pivot, class_243 axis, class_243 dir, int ticks, double start, List<class_2338> cells, List<class_2680> states) {
            this.pivot = pivot; this.axis = axis; this.dir = dir; this.ticks = ticks;
            this.start = start; this.cells = cells; this.states = states;
        }
        // Accelerates down to 90° at the hit, then a small rebound over three ticks.
        double hitAt() { return Math.max(3, ticks - 3); }
        float angle(double t) {
            double hit = hitAt();
            if (t <= 0) return 0f;
            // Quadratic in time, so the fall speeds up: ticks = 10 gives hit = 7, and t = 3.5
            // gives 90 * 0.25 = 22.5 degrees.
            if (t <= hit) return (float) (90 * (t / hit) * (t / hit));
            double recover = t - hit;
            // After the hit the angle dips to 82 degrees at 1.5 and is back at 90 by 3.
            return recover < 3 ? (float) (90 - 8 * Math.sin(Math.PI * recover / 3)) : 90f;
        }
    }

    /**
     * Each entry removes itself two ticks after its duration ends.
     */
    static final List<Topple> TOPPLES = new ArrayList<>();

    public static void topple(class_243 pivot, class_243 impactAt, int ticks, List<class_2338> cells, List<class_2680> states) {
        if (pivot == null || impactAt == null || cells == null || states == null || cells.isEmpty()) return;
        class_243 toImpact = new class_243(impactAt.field_1352 - pivot.field_1352, 0, impactAt.field_1350 - pivot.field_1350);
        // When impactAt is straight above or below the pivot, the column falls along +X.
        if (toImpact.method_1027() < 1e-6) toImpact = new class_243(1, 0, 0);
        class_243 dir = toImpact.method_1029();          // fall direction
        // For dir (1, 0, 0) this gives axis (0, 0, -1), and a +90 degree turn about it carries (0,
        // 1, 0) to (1, 0, 0), so the column falls toward impactAt.
        class_243 axis = new class_243(dir.field_1350, 0, -dir.field_1352);  // horizontal, perpendicular: the hinge
        // Entries beyond the shorter list are ignored, and both lists are copied.
        int n = Math.min(cells.size(), states.size());
        // ticks is held to at least 4, which puts hitAt at 3 or more.
        TOPPLES.add(new Topple(pivot, axis, dir, Math.max(4, ticks), ClientState.now(),
                List.copyOf(cells.subList(0, n)), List.copyOf(states.subList(0, n))));
        int puffs = Pyro.q(5, 3, 2);
        for (int k = 0; k < puffs; k++)
            Pyro.smoke(pivot.method_1031(Pyro.g() * 0.4, 0.1, Pyro.g() * 0.4),
                    new class_243(Pyro.g() * 0.03, 0.02, Pyro.g() * 0.03), 26).size(0.3f, 1.2f)
                    .albedo(0x9A9488).alpha(0.4f).heat(0).drag(0.88f).floor().emit();
    }

    /** The centre of a cell rotated about the hinge, in world space. */
    static class_243 turned(Topple t, Quaternionf q, class_2338 cp) {
        // Offsets use the cell centre, +0.5 on each axis, taken relative to the pivot.
        Vector3f r = q.transform(new Vector3f(
                (float) (cp.method_10263() + 0.5 - t.pivot.field_1352),
                (float) (cp.method_10264() + 0.5 - t.pivot.field_1351),
                (float) (cp.method_10260() + 0.5 - t.pivot.field_1350)));
        return t.pivot.method_1031(r.x, r.y, r.z);
    }

    static Quaternionf turn(Topple t, float a) {
        // The angle in degrees becomes radians about the hinge axis.
        return new Quaternionf().rotationAxis(a * 0.017453292F, (float) t.axis.field_1352, (float) t.axis.field_1351, (float) t.axis.field_1350);
    }

    static void tickTopples(class_310 mc, double now) {
        Iterator<Topple> it = TOPPLES.iterator();
        while (it.hasNext()) {
            Topple t = it.next();
            double at = now - t.start;
            // Landing effects fire once, on the first tick at or after hitAt.
            if (!t.hit && at >= t.hitAt()) { t.hit = true; impact(mc, t); }
            // Kept two ticks past its duration so the rebound finishes drawing.
            if (at > t.ticks + 2) it.remove();
        }
    }

    /** The landing: dust along the fallen column and block-textured chips thrown from it. */
    static void impact(class_310 mc, Topple t) {
        // Uses the final 90 degree pose, so dust and chips start where the fallen column lies.
        Quaternionf rot = turn(t, 90);
        int stride = Pyro.q(1, 2, 3);
        for (int i = 0; i < t.cells.size(); i += stride) {
            class_243 wc = turned(t, rot, t.cells.get(i));
            for (int k = 0; k < 2; k++) {
                // Dust spreads sideways to the fall direction, to one side or the other for each
                // puff.
                class_243 band = new class_243(-t.dir.field_1350, 0, t.dir.field_1352).method_1021(Pyro.g() > 0 ? 1 : -1);
                Pyro.smoke(wc.method_1031(Pyro.g() * 0.3, -0.3, Pyro.g() * 0.3),
                        band.method_1021(0.06 + 0.05 * Pyro.f()).method_1019(t.dir.method_1021(0.03)).method_1031(0, 0.03, 0),
                        30 + (int) (Pyro.f() * 16)).size(0.5f, 2.0f).albedo(0x8E897E).alpha(0.55f)
                        .heat(0).drag(0.88f).turb(0.008f).floor().emit();
            }
        }
        class_773 bs = mc.method_1541().method_3351();
        int n = Pyro.q(14, 9, 5);
        for (int i = 0; i < n; i++) {
            // Clamped, so a product equal to the list size still picks the last cell.
            int pick = class_3532.method_15340((int) (Pyro.f() * t.cells.size()), 0, t.cells.size() - 1);
            class_2680 s = t.states.get(pick);
            class_1058 sprite;
            // A state whose sprite lookup throws is skipped.
            try { sprite = bs.method_3339(s); } catch (RuntimeException e) { continue; }
            class_243 origin = turned(t, rot, t.cells.get(pick)).method_1031(Pyro.g() * 0.3, -0.2, Pyro.g() * 0.3);
            class_243 v = new class_243(Pyro.g() * 0.08, 0.15 + Pyro.f() * 0.16, Pyro.g() * 0.08)
                    .method_1019(t.dir.method_1021(0.05));
            float sz = 0.06f + Pyro.f() * 0.05f;
            // A white colour with a sprite sends the chip to the sprite pass of renderShards.
            Shard px = shard(origin, v, sz, sz * (0.7f + Pyro.f() * 0.5f), sz, 0xFFFFFFFF, false, sprite,
                    new Quaternionf().rotateXYZ(Pyro.f() * 6.28f, Pyro.f() * 6.28f, Pyro.f() * 6.28f));
            if (px != null) px.life = 30 + (int) (Pyro.f() * 16);
        }
    }

    /** Draws each toppling column rotated about its hinge. */
    static void renderTopples(class_4587 ms, class_4597 vcp, class_243 cam, double now, class_310 mc) {
        class_776 dispatcher = mc.method_1541();
        boolean drew = false;
        for (Topple t : TOPPLES) {
            double at = now - t.start;
            // Drawn over the same time window that tickTopples keeps the entry.
            if (at < 0 || at > t.ticks + 2) continue;
            Quaternionf q = turn(t, t.angle(at));
            for (int i = 0; i < t.cells.size(); i++) {
                class_2338 cp = t.cells.get(i);
                class_2680 s = t.states.get(i);
                // States for which method_26215 is true are not drawn; floorAt passes over the
                // same test.
                if (s.method_26215()) continue;
                // Light is the brighter of the block at the turned centre and the one above it.
                class_2338 probe = class_2338.method_49638(turned(t, q, cp));
                int light = Math.max(class_761.method_23794(mc.field_1687, probe),
                        class_761.method_23794(mc.field_1687, probe.method_10084()));
                ms.method_22903();
                // The pose moves to the pivot, rotates, then moves to the block's corner relative
                // to the pivot, so each block turns about the hinge.
                ms.method_22904(t.pivot.field_1352 - cam.field_1352, t.pivot.field_1351 - cam.field_1351, t.pivot.field_1350 - cam.field_1350);
                ms.method_22907(q);
                // Block origin relative to the pivot.
                ms.method_22904(cp.method_10263() - t.pivot.field_1352, cp.method_10264() - t.pivot.field_1351, cp.method_10260() - t.pivot.field_1350);
                // A block that fails to render is skipped, and the rest of the column still draws.
                try { dispatcher.method_3353(s, ms, vcp, light, class_4608.field_21444); drew = true; }
                catch (RuntimeException ignored) {}
                ms.method_22909();
            }
        }
        // Counts one per render call, however many columns drew.
        if (drew) toppleFrames++;
    }

    /** Debris pieces: flat-coloured boxes, or block-textured chips when a sprite is set. */
    @Environment(EnvType.CLIENT)
    static final class Shard {
        /**
         * Current, previous-tick and velocity values, as for Prop.
         */
        double x, y, z, px, py, pz, vx, vy, vz;
        /**
         * ang is the spin angle in degrees, pang its previous-tick value.
         */
        float ang, pang, spin;
        /**
         * Defaults that callers change after spawning.
         */
        float grav = 0.045f, drag = 0.985f;
        /**
         * Half-extents of the box.
         */
        final float hx, hy, hz;
        final Quaternionf base;   // starting orientation
        final Vector3f axis;      // spin axis for the shard's whole life
        /**
         * argb holds the colour with alpha in the top byte; quad sends the shard to the
         * translucent pass.
         */
        final int argb;
        final boolean quad;
        @Nullable
        final class_1058 sprite;
        boolean paper; // flutters and falls slowly
        /**
         * life is set again in shard.
         */
        int age, life = 44;
        /**
         * Phase offset for the paper sway.
         */
        final float seed;
        Shard(float hx, float hy, float hz, Quaternionf base, Vector3f axis, int argb, boolean quad, @Nullable class_1058 sprite) {
            this.hx = hx; this.hy = hy; this.hz = hz; this.base = base; this.axis = axis; this.argb = argb;
            this.quad = quad; this.sprite = sprite; this.seed = Pyro.f() * 6.28f;
        }
    }

    /**
     * Kept within shardCap, which comes from Pyro.q.
     */
    static final List<Shard> SHARDS = new ArrayList<>();

    static int shardCap() { return Pyro.q(320, 200, 100); }

    /** Spawns a shard, or returns null once the cap is reached. */
    @Nullable
    static Shard shard(class_243 at, class_243 v, float hx, float hy, float hz, int argb, boolean quad, @Nullable class_1058 sprite, Quaternionf base) {
        // Over the cap no shard is made, and each caller here checks for null.
        if (SHARDS.size() >= shardCap()) return null;
        Vector3f axis = new Vector3f((float) Pyro.g(), (float) Pyro.g(), (float) Pyro.g());
        // A near-zero axis falls back to +Y, so normalize gets a nonzero length.
        if (axis.lengthSquared() < 1e-6f) axis.set(0, 1, 0);
        axis.normalize();
        Shard s = new Shard(hx, hy, hz, base, axis, argb, quad, sprite);
        s.x = s.px = at.field_1352; s.y = s.py = at.field_1351; s.z = s.pz = at.field_1350;
        s.vx = v.field_1352; s.vy = v.field_1351; s.vz = v.field_1350;
        s.spin = (8 + 16 * Pyro.f()) * (Pyro.f() < 0.5f ? -1 : 1);   // degrees per tick
        // Default life, which callers may overwrite after spawning.
        s.life = 40 + (int) (Pyro.f() * 16);
        SHARDS.add(s);
        return s;
    }

    static void tickShards(class_1937 w) {
        Iterator<Shard> it = SHARDS.iterator();
        while (it.hasNext()) {
            Shard s = it.next();
            s.age++;
            // Expired shards are removed before they move.
            if (s.age > s.life) { it.remove(); continue; }
            s.px = s.x; s.py = s.y; s.pz = s.z; s.pang = s.ang;
            s.vy -= s.grav;
            // Gravity is added before drag, so drag also scales this tick's gravity.
            s.vx *= s.drag; s.vy *= s.drag; s.vz *= s.drag;
            // Paper sways side to side and falls no faster than a set speed.
            if (s.paper) {
                s.vx += class_3532.method_15374(s.age * 0.3f + s.seed) * 0.004;
                s.vz += class_3532.method_15362(s.age * 0.27f + s.seed) * 0.004;
                if (s.vy < -0.06) s.vy = -0.06;
            }
            s.x += s.vx; s.y += s.vy; s.z += s.vz;
            s.ang += s.spin;
            // Every other tick while falling: find the ground below and bounce or settle on it.
            if (s.vy <= 0 && (s.age & 1) == 0) {
                double floor = floorAt(w, s.x, s.y + 0.5, s.z);
                // The largest half-extent serves as reach, so a tumbling box stays above the floor
                // at any angle.
                float reach = Math.max(s.hx, Math.max(s.hy, s.hz));
                if (!Double.isNaN(floor) && s.y - reach <= floor) {
                    s.y = floor + reach;
                    // Falling faster than 0.06 bounces back at 30% speed, so vy = -0.2 rebounds at
                    // 0.06; paper cannot bounce, since its fall is capped at 0.06.
                    if (s.vy < -0.06 && !s.paper) { s.vy = -s.vy * 0.3; s.spin *= 0.5f; }
                    else { s.vy = 0; s.spin *= s.paper ? 0 : 0.7f; }        // paper settles flat and still
                    // Ground contact also cuts sliding speed by 40%.
                    s.vx *= 0.6; s.vz *= 0.6;
                }
            }
        }
    }

    /** pass 0 = solid, 1 = translucent, 2 = sprite (cutout atlas). */
    static void renderShards(class_4587 ms, class_4588 vc, class_243 cam, float td, int pass, class_310 mc) {
        for (Shard s : SHARDS) {
            // Each shard belongs to one pass: sprite first, then quad, else solid; a call draws
            // only the shards of its pass.
            int sPass = s.sprite != null ? 2 : (s.quad ? 1 : 0);
            if (sPass != pass) continue;
            double x = class_3532.method_16436(td, s.px, s.x), y = class_3532.method_16436(td, s.py, s.y), z = class_3532.method_16436(td, s.pz, s.z);
            float af = s.age + td;
            // Shrinks over the last 10 ticks: with life 44, age plus partial tick 39 gives scale
            // 0.5.
            float sc = af > s.life - 10 ? class_3532.method_15363((s.life - af) / 10f, 0, 1) : 1f;
            if (sc <= 0.02f) continue;
            float ang = class_3532.method_16439(td, s.pang, s.ang);
            ms.method_22903();
            ms.method_22904(x - cam.field_1352, y - cam.field_1351, z - cam.field_1350);
            // The spin about the shard's own axis is applied on top of its base orientation.
            ms.method_22907(new Quaternionf().rotationAxis(ang * 0.017453292F, s.axis.x, s.axis.y, s.axis.z).mul(s.base));
            ms.method_22905(sc, sc, sc);
            if (pass == 2) {
                int light = Draw.lightFloor(class_761.method_23794(mc.field_1687, class_2338.method_49637(x, y + 0.2, z)), 4, 0);
                checkThin(s.hx, s.hy, s.hz);
                HydrantRenderer.box(ms, vc, s.sprite, -s.hx, -s.hy, -s.hz, s.hx, s.hy, s.hz, light, 0xFFFFFFFF);
            } else {
                // Paper takes world light; other colour boxes are drawn at full brightness.
                int light = s.paper ? Draw.lightFloor(class_761.method_23794(mc.field_1687, class_2338.method_49637(x, y, z)), 6, 0) : 0xF000F0;
                cbox(ms, vc, -s.hx, -s.hy, -s.hz, s.hx, s.hy, s.hz, s.argb, light);
            }
            ms.method_22909();
        }
    }

    /** The freeze frames themselves — frame bodies on the solid pass, panes on the translucent pass. */
    static boolean renderFrames(class_4587 ms, class_4588 vc, class_243 cam, double now, int pass) {
        boolean drew = false;
        int q = q();
        for (Freeze op : FREEZES) {
            // Frames of a shattered freeze are gone; their shards take over.
            if (op.shattered) continue;
            double film = film(now - op.start);
            int band = (int) Math.floor(film * FPS / 2);  // jitter phase, changes every second film step
            for (Frame f : op.frames) {
                double e = film - f.appear;               // time since this frame appeared
                if (e < -1e-6) continue;                  // not appeared yet
                // Whole film steps since this frame appeared.
                int step = (int) Math.floor(e * FPS + 1e-6);
                // Slam in: oversized and pushed forward, then stepping back to rest.
                float stamp = step == 0 ? 1.42f : (step == 1 ? 1.10f : (step == 2 ? 0.97f : 1f));
                // drop pushes the frame forward along its local Z on the first two steps.
                float drop = step == 0 ? 0.90f : (step == 1 ? 0.28f : 0f);
                // From step 3 on, each frame jitters by up to 0.018 per axis, changing only when
                // band changes.
                float jx = step >= 3 ? hash(band * 31 + f.seed) * 0.018f : 0f;
                float jy = step >= 3 ? hash(band * 57 + f.seed * 3 + 1) * 0.018f : 0f;
                if (f.center.method_1025(cam) > 96 * 96) continue;
                double dx = f.center.field_1352 - cam.field_1352, dz = f.center.field_1350 - cam.field_1350;
                if (dx * dx + dz * dz < 1.2 * 1.2 && Math.abs(cam.field_1351 - f.center.field_1351) < f.h / 2 + 0.5)
                    continue;                             // skip frames the camera stands inside
                ms.method_22903();
                ms.method_22904(f.center.field_1352 - cam.field_1352, f.center.field_1351 - cam.field_1351, f.center.field_1350 - cam.field_1350);
                ms.method_22907(class_7833.field_40716.rotationDegrees(f.yaw));
                ms.method_22907(class_7833.field_40714.rotationDegrees(f.tilt));
                ms.method_22907(class_7833.field_40718.rotationDegrees(f.roll));
                // Order here is translate, yaw, tilt, roll, then local offset and stamp scale;
                // Frame.rot follows the same rotation order.
                ms.method_46416(jx, jy, f.z + drop);
                ms.method_22905(stamp, stamp, stamp);
                // Pass 0 draws frame bodies; pass 1 draws panes, and only for layers that have
                // one.
                if (pass == 0) drawFrameSolid(ms, vc, f, q);
                else if (f.paneA > 0) {
                    // pulse changes pane alpha by up to 8% for each band.
                    float pulse = 1 + 0.08f * hash(band * 13 + f.seed * 7);
                    drawPane(ms, vc, f, f.paneA * pulse);
                }
                ms.method_22909();
                drew = true;
            }
        }
        // True when any frame was drawn; render uses the solid-pass result to count freeze frames.
        return drew;
    }

    /** Frame body: stiles, rails, face plates, corner plates and sprocket holes, all full-bright. */
    static void drawFrameSolid(class_4587 ms, class_4588 vc, Frame f, int q) {
        int L = 0xF000F0;
        float hw = f.w / 2, hh = f.h / 2, hd = f.depth / 2, t = f.side, b = f.bar;
        int plate = f.boss && f.idx == 0 ? PLATE_BOSS : PLATE;
        // Stiles and rails at full depth.
        cbox(ms, vc, -hw, -hh, -hd, -hw + t, hh, hd, BEAM, L);
        cbox(ms, vc, hw - t, -hh, -hd, hw, hh, hd, BEAM, L);
        cbox(ms, vc, -hw + t, hh - b, -hd, hw - t, hh, hd, BEAM, L);
        cbox(ms, vc, -hw + t, -hh, -hd, hw - t, -hh + b, hd, BEAM, L);
        // Face plates inset on each stile and rail, standing proud of the front.
        float ins = 0.05f, fz0 = hd - 0.02f, fz = hd + 0.07f;
        cbox(ms, vc, -hw + ins, -hh + ins, fz0, -hw + t - ins, hh - ins, fz, plate, L);
        cbox(ms, vc, hw - t + ins, -hh + ins, fz0, hw - ins, hh - ins, fz, plate, L);
        cbox(ms, vc, -hw + t + ins, hh - b + ins, fz0, hw - t - ins, hh - ins, fz, plate, L);
        cbox(ms, vc, -hw + t + ins, -hh + ins, fz0, hw - t - ins, -hh + b - ins, fz, plate, L);
        if (q >= 1) {                                     // corner plates
            // Corner plates span both faces, from -z to z.
            float c = Math.max(t, b) * 0.62f, z = hd + 0.05f;
            for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
                float px = sx * (hw - t / 2), py = sy * (hh - b / 2);
                cbox(ms, vc, px - c, py - c, -z, px + c, py + c, z, CORNER, L);
            }
        }
        // Sprocket holes down both stiles, on the front and, at higher quality, the back.
        float pd = 0.085f, pw = 0.065f;                      // half-height / half-width of a hole
        float spacing = 0.36f;                               // distance between holes
        // Holes fill the height between the rails: h = 2.55 and bar = 0.26 give floor(2.03 / 0.36)
        // = 5 holes, centred with y0 = -0.72.
        int count = (int) Math.floor((f.h - 2 * f.bar) / spacing);
        float y0 = -(count - 1) * spacing / 2;
        for (int side = -1; side <= 1; side += 2) {
            float cx = side * (hw - t / 2);
            for (int i = 0; i < count; i++) {
                float y = y0 + i * spacing;
                // Front holes stand a little proud of the face plates so they show over them.
                cbox(ms, vc, cx - pw, y - pd, fz - 0.04f, cx + pw, y + pd, fz + 0.05f, SPROCKET, L);
                if (q >= 1)
                    cbox(ms, vc, cx - pw, y - pd, -hd - 0.05f, cx + pw, y + pd, -hd + 0.04f, SPROCKET, L);
            }
        }
    }

    /** Pane: a lighter upper part over a darker lower part. */
    static void drawPane(class_4587 ms, class_4588 vc, Frame f, float a) {
        int L = 0xF000F0;
        float px0 = -f.w / 2 + f.side, px1 = f.w / 2 - f.side;
        float py0 = -f.h / 2 + f.bar, py1 = f.h / 2 - f.bar;
        // The split lies 42% of the way up the inner opening.
        float mid = class_3532.method_16439(0.42f, py0, py1);
        // The lower part is 1.2 times as opaque: a = 0.30 gives 76 on top and 91 below.
        int lit = (int) (class_3532.method_15363(a, 0, 1) * 255), shade = (int) (class_3532.method_15363(a * 1.2f, 0, 1) * 255);
        cbox(ms, vc, px0, mid, -0.04f, px1, py1, 0.04f, (lit << 24) | PANE_LIT, L);
        cbox(ms, vc, px0, py0, -0.04f, px1, mid, 0.04f, (shade << 24) | PANE_SHADE, L);
    }

    static float hash(int i) {
        // Integer hash mapped to roughly [-1, 1]; the same input always gives the same offset.
        int h = (i ^ i >>> 16) * 0x7FEB352D;
        h = (h ^ h >>> 15) * 0x846CA68B;
        h ^= h >>> 16;
        // Takes 16 bits and maps 0 to 65535 onto -1 to 1.
        return ((h >>> 8) & 0xFFFF) / 32767.5f - 1f;
    }

    /** Set when any box drawn this frame is thinner than 0.05 on some axis. */
    static boolean thin;

    /**
     * The same test as in cbox, for sprite boxes, which HydrantRenderer draws instead of cbox.
     */
    static void checkThin(float hx, float hy, float hz) {
        if (hx * 2 < 0.05f || hy * 2 < 0.05f || hz * 2 < 0.05f) thin = true;
    }

    static void cbox(class_4587 ms, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1, int argb, int light) {
        // Flags any box under 0.05 on some axis; render counts the frames where this happened.
        if (x1 - x0 < 0.05f || y1 - y0 < 0.05f || z1 - z0 < 0.05f) thin = true;
        Matrix4f m = ms.method_23760().method_23761();
        Matrix3f n = ms.method_23760().method_23762();
        // Six faces, -Z, +Z, -X, +X, +Y and -Y, each with its outward normal.
        quad(vc, m, n, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, argb, light, 0, 0, -1);
        quad(vc, m, n, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, argb, light, 0, 0, 1);
        quad(vc, m, n, x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, argb, light, -1, 0, 0);
        quad(vc, m, n, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, argb, light, 1, 0, 0);
        quad(vc, m, n, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, argb, light, 0, 1, 0);
        quad(vc, m, n, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, argb, light, 0, -1, 0);
    }

    static void quad(class_4588 vc, Matrix4f m, Matrix3f n, float ax, float ay, float az, float bx, float by, float bz,
                     float cx, float cy, float cz, float dx, float dy, float dz, int argb, int light, float nx, float ny, float nz) {
        // Splits 0xAARRGGBB into separate channel values for the vertex colour.
        int a = argb >>> 24, r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
        // The four vertices take the corners of the unit UV square in the order (0,0), (1,0),
        // (1,1), (0,1).
        vc.method_22918(m, ax, ay, az).method_1336(r, g, b, a).method_22913(0, 0).method_22922(class_4608.field_21444)
                .method_22916(light).method_23763(n, nx, ny, nz).method_1344();
        vc.method_22918(m, bx, by, bz).method_1336(r, g, b, a).method_22913(1, 0).method_22922(class_4608.field_21444)
                .method_22916(light).method_23763(n, nx, ny, nz).method_1344();
        vc.method_22918(m, cx, cy, cz).method_1336(r, g, b, a).method_22913(1, 1).method_22922(class_4608.field_21444)
                .method_22916(light).method_23763(n, nx, ny, nz).method_1344();
        vc.method_22918(m, dx, dy, dz).method_1336(r, g, b, a).method_22913(0, 1).method_22922(class_4608.field_21444)
                .method_22916(light).method_23763(n, nx, ny, nz).method_1344();
    }

    static double floorAt(class_1937 w, double x, double y, double z) {
        class_2338.class_2339 m = new class_2338.class_2339();
        // Block coordinates of the starting point.
        int bx = class_3532.method_15357(x), by = class_3532.method_15357(y), bz = class_3532.method_15357(z);
        // Scans 13 blocks downward, beginning with the block that holds y.
        for (int i = 0; i <= 12; i++) {
            m.method_10103(bx, by - i, bz);
            class_2680 st = w.method_8320(m);
            // Blocks for which method_26215 is true, and blocks with an empty shape, are both
            // passed over.
            if (st.method_26215()) continue;
            class_265 sh = st.method_26220(w, m);
            // Returns the block's y plus the offset that method_1105 reports for its shape.
            if (!sh.method_1110()) return m.method_10264() + sh.method_1105(class_2350.class_2351.field_11052);
        }
        // NaN when nothing was found; callers test for it with Double.isNaN.
        return Double.NaN;
    }

    /** Advances all effects by one client tick; drops everything when there is no world. */
    public static void tick(class_310 mc) {
        if (mc.field_1687 == null) { clear(); return; }
        // Nothing to step while every list is empty.
        if (RUNS.isEmpty() && PROPS.isEmpty() && FREEZES.isEmpty() && TOPPLES.isEmpty() && SHARDS.isEmpty()) return;
        double now = ClientState.now();
        tickRuns(now);
        tickProps(mc.field_1687);
        tickFreezes(mc, now);
        tickTopples(mc, now);
        tickShards(mc.field_1687);
    }

    /**
     * Draws all effects. When the consumers are an immediate batch it is flushed before and between the
     * groups: toppling blocks, haori props, then solid, sprite and translucent shards and frames.
     */
    public static void render(class_4587 ms, class_4597 vcp, class_243 cam, float td) {
        if (RUNS.isEmpty() && PROPS.isEmpty() && FREEZES.isEmpty() && TOPPLES.isEmpty() && SHARDS.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // The time includes the partial tick, so film steps and topple angles advance between
        // ticks.
        double now = ClientState.time(td);
        // thin is reset on each call, so thinFrames counts render calls.
        thin = false;
        class_4597.class_4598 batch = vcp instanceof class_4597.class_4598 imm ? imm : null;
        // Pending geometry in an immediate batch is drawn first, so the effect groups start from
        // an empty batch.
        if (batch != null) batch.method_22993();
        if (!RUNS.isEmpty()) renderGhosts(ms, cam, td, now, mc);
        if (!TOPPLES.isEmpty()) {
            renderTopples(ms, vcp, cam, now, mc);
            if (batch != null) batch.method_22993();
        }
        if (!PROPS.isEmpty()) {
            renderProps(ms, vcp, cam, td, mc);
            if (batch != null) batch.method_22993();
        }
        boolean builds = !FREEZES.isEmpty();
        if (builds || !SHARDS.isEmpty()) {
            // Frame bodies and opaque shards share one buffer over Draw.WHITE.
            class_4588 solid = vcp.getBuffer(class_1921.method_23572(Draw.WHITE));
            // With no freezes renderFrames is skipped; sawFrame keeps whether any frame body drew.
            boolean sawFrame = builds && renderFrames(ms, solid, cam, now, 0);
            renderShards(ms, solid, cam, td, 0, mc);
            if (batch != null) batch.method_22993();
            // Sprite chips use a layer over the block atlas, where their sprites come from.
            renderShards(ms, vcp.getBuffer(class_1921.method_23576(class_1059.field_5275)), cam, td, 2, mc);
            if (batch != null) batch.method_22993();
            // Panes and translucent shards go last, after every opaque group has been flushed.
            class_4588 glass = vcp.getBuffer(class_1921.method_23689(Draw.WHITE));
            if (builds) renderFrames(ms, glass, cam, now, 1);
            renderShards(ms, glass, cam, td, 1, mc);
            if (batch != null) batch.method_22993();
            if (sawFrame) freezeFrames++;
        }
        if (thin) thinFrames++;
    }

    /**
     * Drops every effect; the debug counters keep their values.
     */
    public static void clear() {
        RUNS.clear();
        PROPS.clear();
        FREEZES.clear();
        TOPPLES.clear();
        SHARDS.clear();
    }
}
