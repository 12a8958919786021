package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * A dash as a geometry, not a destination: the full path the body takes, sampled
 * uniformly in time.
 */
public final class Trace {
    /** Samples along the path; index = sample tick. */
    public final List<class_243> pts;
    /** Duration: pts[ticks] is where the body arrives. */
    public final int ticks;
    public final int stage, kind;
    /** Horizontal direction of travel at departure and arrival (zero if parked). */
    public final class_243 startDir, endDir;
    /** The path ends short of its goal because a wall stopped it. */
    public final boolean wallStop;

    public int lead;
    public boolean red, palmOnArrive;
    public float palmReachBonus;
    public int palmTarget = -1;

    Trace(List<class_243> pts, int stage, int kind, boolean wallStop) {
        this.pts = pts;
        // An empty list gives ticks = -1. build always produces at least 5 points.
        this.ticks = pts.size() - 1;
        this.stage = stage;
        this.kind = kind;
        this.wallStop = wallStop;
        this.startDir = dirAt(pts, true);
        this.endDir = dirAt(pts, false);
    }

    public class_243 at(int k) {
        return pts.get(class_3532.method_15340(k, 0, ticks));
    }

    public class_243 end() {
        return pts.get(ticks);
    }

    public class_243 start() {
        return pts.get(0);
    }

    /** Total horizontal (XZ) length of the line. */
    public double length() {
        double len = 0;
        for (int i = 1; i < pts.size(); i++) len += horiz(pts.get(i).method_1020(pts.get(i - 1))).method_1033();
        return len;
    }

    /**
     * Returns the unit horizontal direction to the first sample more than 0.01 away horizontally
     * (squared threshold 1e-4). Returns zero if every sample is that close.
     */
    private static class_243 dirAt(List<class_243> p, boolean head) {
        int n = p.size();
        if (head) {
            for (int i = 1; i < n; i++) {
                class_243 d = horiz(p.get(i).method_1020(p.get(0)));
                if (d.method_1027() > 1.0e-4) return d.method_1029();
            }
        } else {
            for (int i = n - 2; i >= 0; i--) {
                class_243 d = horiz(p.get(n - 1).method_1020(p.get(i)));
                if (d.method_1027() > 1.0e-4) return d.method_1029();
            }
        }
        return class_243.field_1353;
    }

    static class_243 horiz(class_243 v) {
        return new class_243(v.field_1352, 0, v.field_1350);
    }

    static final double STEP = 0.5;
    static final double DROP = 3.0;
    /** Stop this far short of a solid wall in the lane. */
    static final double WALL_GAP = 0.3;
    static final double GRAVITY = 0.08;
    static final double VERTICAL_RATE = 2.0;

    /**
     * Max obstacle height the dash path climbs over rather than stopping at; a live
     * config value ({@code traceClimb}), never below 0.6.
     */
    static double climb() {
        return Math.max(0.6, NaoyaModule.CONFIG.traceClimb);
    }

    static class_238 boxAt(class_1309 c, class_243 feet) {
        return c.method_18377(class_4050.field_18076).method_30757(feet).method_35580(0.001, 0, 0.001);
    }

    private static class_243 clip(class_1309 c, class_243 move, class_238 box) {
        return class_1297.method_20736(c, move, box, c.method_37908(), List.of());
    }

    /**
     * Simulate a dash through {@code marks} with the body's own collision box: each sample
     * moves at most {@link #STEP} toward the next mark, climbs obstacles up to
     * {@link #climb()}, steps down up to {@link #DROP} and free-falls past that.
     * Returns null when the path barely moves.
     */
    public static Trace build(class_1309 c, class_243 from, List<class_243> marks,
                              double hSpeed, int maxTicks, int stage, int kind) {
        return build(c, from, marks, hSpeed, maxTicks, stage, kind, null);
    }

    /**
     * As {@link #build(class_1309, class_243, List, double, int, int, int)}, but also treating
     * the blocks matched by {@code soft} as passable.
     */
    public static Trace build(class_1309 c, class_243 from, List<class_243> marks,
                              double hSpeed, int maxTicks, int stage, int kind,
                              @Nullable Predicate<class_2338> soft) {
        class_1937 world = c.method_37908();
        Predicate<class_2338> pass = withArena(c, soft);
        List<class_243> pts = new ArrayList<>();
        List<Double> time = new ArrayList<>();
        pts.add(from);
        time.add(0d);
        class_238 box = boxAt(c, from);
        int phase = 0; // 0=dashing, 1=falling
        boolean wallStop = false;
        double vy = 0;
        double t = 0;
        double maxT = maxTicks;
        double climb = climb();
        class_243 p = from;
        dashLoop:
        for (class_243 mark : marks) {
            class_243 delta = horiz(mark.method_1020(p));
            double dist = delta.method_1033();
            // Only the horizontal offset to a mark counts. Marks within 1e-3 of the current
            // position are skipped.
            if (dist < 1.0e-3) continue;
            class_243 dir = delta.method_1021(1.0 / dist);
            double done = 0;
            // The 1e-4 tolerance prevents a tiny trailing step caused by rounding.
            while (done < dist - 1.0e-4) {
                double step = Math.min(STEP, dist - done);
                class_243 want = dir.method_1021(step);
                // Dashing through water is half as fast.
                double slow = inWater(world, p) ? 0.5 : 1.0;
                // For example, hSpeed 0.5 in water gives an effective 0.25, so a 0.5 step takes 2
                // ticks.
                double dt = step / (hSpeed * slow);
                // Intermediate samples (step-up, ledge) recorded before this sample's end box.
                List<class_238> extraBoxes = new ArrayList<>(2);
                List<Double> extraTimes = new ArrayList<>(2);
                double vRate = hSpeed * slow * VERTICAL_RATE;
                class_238 next;
                if (phase == 0) {
                    class_243 m = clip(c, want, box);
                    // A footprint that is entirely soft advances in full.
                    if (horiz(m).method_1033() < step - 1.0e-3 && pass != null
                            && onlySoft(world, box.method_997(want), pass)) {
                        m = want;
                    }
                    if (horiz(m).method_1033() >= step - 1.0e-3) {
                        next = box.method_997(m);
                    } else {
                        // Blocked: try to climb onto the obstacle.
                        class_243 up = clip(c, new class_243(0, climb + 0.05, 0), box);
                        class_238 topBox = box.method_997(up);
                        class_243 take = clip(c, want, topBox);
                        class_238 landed = null;
                        class_238 over = null;
                        // Crossing is only tried if the body could rise at least 0.55 and then
                        // make the full step at that height.
                        if (up.field_1351 >= 0.55 && horiz(take).method_1033() >= step - 1.0e-3) {
                            over = topBox.method_997(take);
                            landed = over.method_997(clip(c, new class_243(0, -up.field_1351, 0), over));
                            // Reject landings higher than climb above where the step began, even
                            // when the rise itself succeeded.
                            if (landed.field_1322 - box.field_1322 > climb + 0.001) {
                                landed = null;
                            }
                        }
                        if (landed == null) {
                            // No way over: stop just short of the wall.
                            double free = Math.max(0, horiz(m).method_1033() - WALL_GAP);
                            if (free > 1.0e-3) {
                                double sd = free / (hSpeed * slow);
                                // An approach that would overrun the time limit ends the path
                                // without setting wallStop.
                                if (t + sd > maxT) break dashLoop;
                                box = box.method_997(dir.method_1021(free));
                                t += sd;
                                pts.add(feet(box));
                                time.add(t);
                            }
                            wallStop = true;
                            break dashLoop;
                        }
                        // Rise only as high as the landing needs, then cross at that height.
                        class_238 lift = box.method_989(0, Math.min(up.field_1351,
                                Math.max(0, landed.field_1322 - box.field_1322) + 0.02), 0);
                        class_238 lifted = horiz(clip(c, want, lift)).method_1033() >= step - 1.0e-3
                                ? lift.method_997(want) : null;
                        // If crossing at the lower lift collides, fall back to the full rise
                        // measured above.
                        if (lifted == null) {
                            lift = topBox;
                            lifted = over;
                        }
                        extraBoxes.add(lift);
                        // Vertical moves take height / vRate. For example, hSpeed 1 out of water
                        // gives vRate 2, so a 0.52 lift takes 0.26 ticks.
                        extraTimes.add((lift.field_1322 - box.field_1322) / vRate);
                        extraBoxes.add(lifted);
                        extraTimes.add(dt);
                        next = landed;
                        dt = Math.abs(lifted.field_1322 - landed.field_1322) / vRate;
                    }
                    // Step down up to DROP; anything deeper switches to free fall.
                    class_243 fall = clip(c, new class_243(0, -3.05, 0), next);
                    if (fall.field_1351 > -3.049) {
                        // Drops under 0.01 are absorbed without a sample. Deeper drops record the
                        // pre-drop box first, then descend at vRate.
                        if (fall.field_1351 < -0.01) {
                            extraBoxes.add(next);
                            extraTimes.add(dt);
                            dt = -fall.field_1351 / vRate;
                        }
                        next = next.method_997(fall);
                    } else {
                        phase = 1;
                        vy = 0;
                    }
                } else {
                    // Falling: keep the horizontal dash while gravity acts.
                    double dy = vy * dt - 0.04 * dt * dt;
                    class_243 m = clip(c, new class_243(want.field_1352, dy, want.field_1350), box);
                    if (horiz(m).method_1033() < step - 1.0e-3) {
                        double free = Math.max(0, horiz(m).method_1033() - WALL_GAP);
                        if (free > 1.0e-3) {
                            if (t + free / (hSpeed * slow) > maxT) break dashLoop;
                            box = box.method_997(dir.method_1021(free)
                                    .method_1031(0, Math.min(0, m.field_1351), 0));
                            t += free / (hSpeed * slow);
                            pts.add(feet(box));
                            time.add(t);
                        }
                        wallStop = true;
                        break dashLoop;
                    }
                    next = box.method_997(m);
                    vy -= GRAVITY * dt;
                    // The clip returned less downward motion than requested, so something is under
                    // the body.
                    if (m.field_1351 > dy + 0.001) {
                        // landed
                        phase = 0;
                        vy = 0;
                    }
                }
                double total = dt;
                for (Double extra : extraTimes) total += extra;
                // A step and its extra samples are kept or dropped together, so the time budget is
                // never exceeded and a climb is never cut off halfway.
                if (t + total > maxT + 1e-6) break dashLoop;
                for (int i = 0; i < extraBoxes.size(); i++) {
                    t += extraTimes.get(i);
                    pts.add(feet(extraBoxes.get(i)));
                    time.add(t);
                }
                box = next;
                t += dt;
                p = feet(box);
                pts.add(p);
                time.add(t);
                done += step;
            }
            // The next mark's direction is measured from where the body actually ended up,
            // including any climb or fall.
            p = feet(box);
        }
        // Free-fall to the ground so the trace terminates on the floor, not mid-air.
        while (phase == 1 && t < maxT - 1.0e-6) {
            double dt = Math.min(1.0, maxT - t);
            double vertical = vy * dt - 0.04 * dt * dt;
            class_243 m = clip(c, new class_243(0, vertical, 0), box);
            box = box.method_997(m);
            vy -= GRAVITY * dt;
            t += dt;
            pts.add(feet(box));
            time.add(t);
            if (m.field_1351 > vertical + 1.0e-3) phase = 0; // settled
        }
        double horiz = 0;
        for (int i = 1; i < pts.size(); i++) {
            horiz += pts.get(i).method_1022(pts.get(i - 1));
        }
        // This sums full 3D distances, so climbs and falls count toward the 0.25 minimum.
        if (pts.size() < 2 || horiz < 0.25) return null; // no meaningful move
        // Re-sample uniformly by time.
        int seconds = class_3532.method_15340((int) Math.ceil(t - 1.0e-6), 4, Math.max(4, maxTicks));
        List<class_243> out = new ArrayList<>(seconds + 1);
        for (int k = 0; k <= seconds; k++) out.add(sample(pts, time, t * k / seconds));
        return new Trace(out, stage, kind, wallStop);
    }

    /**
     * Replaceable hook. By default it accepts no block.
     */
    public static BiPredicate<class_1309, class_2338> ARENA_SOFT = (c, p) -> false;

    /**
     * Replaceable hook. By default it does nothing.
     */
    public static BiConsumer<class_1309, class_243> PASS = (c, v) -> {};

    /** A block is passable if {@code soft} or {@link #ARENA_SOFT} accepts it. */
    public static Predicate<class_2338> withArena(class_1309 c, @Nullable Predicate<class_2338> soft) {
        // A null soft leaves only ARENA_SOFT deciding.
        return p -> (soft != null && soft.test(p)) || ARENA_SOFT.test(c, p);
    }

    /** Adopt an already-computed path as a {@code Trace}. */
    public static Trace of(List<class_243> pts, int stage, int kind) {
        // The list is copied, so later changes by the caller do not reach the Trace. No resampling
        // is done, and wallStop is false.
        return new Trace(new ArrayList<>(pts), stage, kind, false);
    }

    private static class_243 sample(List<class_243> geo, List<Double> time, double t) {
        if (t <= 0) return geo.get(0);
        for (int i = 1; i < geo.size(); i++) {
            double t1 = time.get(i);
            if (t <= t1 + 1.0e-9) {
                double t0 = time.get(i - 1);
                // A zero-length time segment returns its later point.
                double f = t1 - t0 < 1.0e-9 ? 1 : (t - t0) / (t1 - t0);
                return geo.get(i - 1).method_35590(geo.get(i), f);
            }
        }
        return geo.get(geo.size() - 1);
    }

    private static class_243 feet(class_238 b) {
        return new class_243((b.field_1323 + b.field_1320) / 2, b.field_1322, (b.field_1321 + b.field_1324) / 2);
    }

    private static boolean inWater(class_1937 w, class_243 feet) {
        return w.method_8316(class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.2, feet.field_1350))
                .method_15767(class_3486.field_15517);
    }

    /** True when every block whose collision shape touches {@code box} is matched by {@code soft}. */
    static boolean onlySoft(class_1937 w, class_238 box, Predicate<class_2338> soft) {
        // The upper corner is pulled in by 1e-6 so a box ending exactly on a block boundary does
        // not include the next block.
        for (class_2338 q : class_2338.method_10097(
                class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321),
                class_2338.method_49637(box.field_1320 - 1.0e-6, box.field_1325 - 1.0e-6, box.field_1324 - 1.0e-6))) {
            class_2680 state = w.method_8320(q);
            // Blocks with an empty collision shape cannot block.
            if (state.method_26220(w, q).method_1110()) continue;
            boolean touches = state.method_26220(w, q)
                    .method_1096(q.method_10263(), q.method_10264(), q.method_10260())
                    .method_1090().stream().anyMatch(b -> b.method_994(box));
            if (!touches || soft.test(q.method_10062())) continue;
            return false;
        }
        return true;
    }

    public static boolean blocked(class_1309 c, class_243 feet) {
        return blocked(c, feet, null);
    }

    /**
     * Whether the body cannot stand at {@code feet}: its slightly grown box collides with
     * a non-soft block or an entity collision, overlaps a {@code field_10343} block, or
     * meets a living entity at least 0.9 wide or an entity whose type id contains "shutter".
     */
    public static boolean blocked(class_1309 c, class_243 feet, @Nullable Predicate<class_2338> soft0) {
        class_1937 w = c.method_37908();
        Predicate<class_2338> soft = withArena(c, soft0);
        class_238 fp = boxAt(c, feet).method_35580(0.05, 0.05, 0.05);
        // && binds tighter than ||, so the box is standable if the first test passes alone, or if
        // it touches only soft blocks and the entity query returns an empty list.
        boolean ground = w.method_8587(c, fp) || onlySoft(w, fp, soft)
                && w.method_20743(c, fp).isEmpty();
        if (!ground) return true;
        // Unlike onlySoft, the upper corner here is not pulled in, so a block meeting the box
        // exactly at a boundary is still checked.
        for (class_2338 q : class_2338.method_10097(class_2338.method_49637(fp.field_1323, fp.field_1322, fp.field_1321),
                class_2338.method_49637(fp.field_1320, fp.field_1325, fp.field_1324))) {
            if (w.method_8320(q).method_27852(class_2246.field_10343)) return true;
        }
        for (class_1297 e : w.method_8333(c,
                fp.method_1014(0.1),
                e -> e.method_5805() && !e.method_7325() && !c.method_5794(e))) {
            // Other entities of at least 0.9 width block standing.
            if (e instanceof class_1309 l && l.method_17681() >= 0.9f) return true;
            if (class_7923.field_41177.method_10221(e.method_5864()).method_12832().contains("shutter")) {
                return true;
            }
        }
        return false;
    }
}
