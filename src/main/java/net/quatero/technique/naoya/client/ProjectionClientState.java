/*
 * Holds the client's Projection state as static fields and maps keyed by integer ids. It stores
 * the technique values synced through ProjectionClientModule.readSync, draw records for drafts,
 * previews, freezes, screens, catches, rings, lanes and stories, and beat, palm and debug
 * counters. Records use -1 as "not yet" for their end, stop, smash, dash and hit times. Draft
 * turns a per-tick list of points into a position for any fractional time after its lead delay.
 * clear returns the synced values to their defaults and empties every map and list.
 */
package net.quatero.technique.naoya.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.technique.naoya.Frames;
import net.minecraft.class_3532;

/**
 * Client-side Projection state: synced technique values and draw data for drafts, freezes,
 * screens, catches, rings, lanes and stories.
 */
@Environment(EnvType.CLIENT)
public final class ProjectionClientState {

    private ProjectionClientState() {}

    /**
     * Bit field from sync: 1 burnt, 2 tracing, 4 self-frozen, 8 storyboarding and 16 subsonic
     * ready; e.g. 10 sets tracing and storyboarding.
     */
    public static int flags;
    public static boolean burnt() { return (flags & 1) != 0; }
    public static boolean tracing() { return (flags & 2) != 0; }
    public static boolean selfFrozen() { return (flags & 4) != 0; }
    public static boolean storyboarding() { return (flags & 8) != 0; }
    public static boolean subsonicReady() { return (flags & 16) != 0; }
    /**
     * The defaults of 1 and 180 match what readSync and clear apply when no value is synced.
     */
    public static int stage = 1;
    public static int traceProgress, selfFreezeLeft, storyKeys, screenWait, flurryWait, subsonicWait, storyWait;
    public static int turnLimit = 180;

    /** A drawn path, one point per tick, which starts after a lead delay. */
    @Environment(EnvType.CLIENT)
    public static final class Draft {
        public final List<net.minecraft.class_243> pts;
        public final int stage, kind;
        public final int lead;
        public final boolean red;
        public final double born, start;
        public int stopAt = -1;
        public double stopTime = -1;
        public double arriveTime = -1;

        Draft(List<net.minecraft.class_243> pts, int stage, int kind, int lead, boolean red, double born) {
            this.pts = pts;
            this.stage = stage;
            this.kind = kind;
            this.lead = lead;
            this.red = red;
            this.born = born;
            // Playback begins lead ticks after birth; e.g. born 100 with lead 5 starts at 105.
            this.start = born + lead;
        }

        /**
         * There is one point per tick, so n points span n - 1 ticks, and pts must hold at least
         * one point.
         */
        public int ticks() { return pts.size() - 1; }

        public net.minecraft.class_243 at(double t) {
            // Time is clamped to the first and last point; in between, it blends point i toward
            // i+1 by the fraction, e.g. t 2.25 lies a quarter of the way from pts[2] to pts[3].
            if (t <= 0) return pts.get(0);
            int last = pts.size() - 1;
            if (t >= last) return pts.get(last);
            int i = (int) Math.floor(t);
            return pts.get(i).method_35590(pts.get(i + 1), t - i);
        }

        public double progress(double now) {
            double t = now - start;
            // A stopped draft holds at stopAt; e.g. start 105 and now 108.5 give 3.5, which is
            // capped to 2 if stopAt is 2 and always clamped to 0..ticks.
            if (stopAt >= 0) t = Math.min(t, stopAt);
            return class_3532.method_15350(t, 0, ticks());
        }

        public int frames() { return Frames.framesOf(ticks()); }

        public net.minecraft.class_243 end() { return pts.get(pts.size() - 1); }

        /** Horizontal heading at the tail, taken from the nearest earlier point that differs from the end. */
        public net.minecraft.class_243 endDir() {
            for (int i = pts.size() - 2; i >= 0; i--) {
                var d = pts.get(pts.size() - 1).method_1020(pts.get(i));
                // Height is dropped so only the horizontal heading counts, and differences with a
                // squared length under 1.0e-4 are skipped.
                d = new net.minecraft.class_243(d.field_1352, 0, d.field_1350);
                if (d.method_1027() > 1.0e-4) return d.method_1029();
            }
            // Returns the zero vector when every earlier point matches the end horizontally or
            // when only one point exists.
            return net.minecraft.class_243.field_1353;
        }

        public boolean done(double now) {
            // Finished once it has arrived, was stopped, or more than one tick has passed after
            // its last point.
            return arriveTime >= 0 || stopAt >= 0 || now - start > ticks() + 1;
        }
    }
    /**
     * Keyed by entity id; ProjectionClientModule.tick looks up the local player's own entry here.
     */
    public static final Map<Integer, Draft> DRAFTS = new HashMap<>();

    @Environment(EnvType.CLIENT)
    public record Preview(List<net.minecraft.class_243> pts, int stage, boolean red, double at) {}

    public static final Map<Integer, Preview> PREVIEWS = new HashMap<>();
    public static int previewFrames;

    public static final Map<Integer, Double> LAST_MOVE = new HashMap<>();

    /** A freeze on an entity: its window, the yaw it holds and an optional smash. */
    @Environment(EnvType.CLIENT)
    public static final class Frozen {
        public final double start;
        public final int total;
        public final float yaw;
        public final boolean self;
        public double end = -1;
        /** -1 until smashed; then the smash time, with smashDir its direction. */
        public double smashAt = -1;
        public net.minecraft.class_243 smashDir = net.minecraft.class_243.field_1353;

        Frozen(double start, int total, float yaw, boolean self) {
            this.start = start;
            this.total = total;
            this.yaw = yaw;
            this.self = self;
        }

        /**
         * Active until an end time is set, and for at most total + 2 ticks after start.
         */
        public boolean active(double now) { return end < 0 && now - start < total + 2; }
    }
    public static final Map<Integer, Frozen> FROZEN = new HashMap<>();

    /** A placed screen panel. */
    @Environment(EnvType.CLIENT)
    public static final class Screen {
        public final net.minecraft.class_243 pos;
        public final float yaw, size;
        public final double start;
        public final int dur;
        public double down = -1;

        Screen(net.minecraft.class_243 pos, float yaw, float size, double start, int dur) {
            this.pos = pos;
            this.yaw = yaw;
            this.size = size;
            this.start = start;
            this.dur = dur;
        }
    }
    public static final Map<Integer, Screen> SCREENS = new HashMap<>();

    /** A caught entity, with where and when it was caught. */
    @Environment(EnvType.CLIENT)
    public record Caught(int id, net.minecraft.class_243 pos, double at, String kind) {}

    public static final java.util.List<Caught> CAUGHT = new java.util.ArrayList<>();

    /** A ring of marks around a center, with per-mark hit times. */
    @Environment(EnvType.CLIENT)
    public static final class Ring {
        public final List<net.minecraft.class_243> marks;
        public final net.minecraft.class_243 center;
        public final int target;
        public final double start;
        /**
         * There are six hit slots regardless of how many marks exist, and -1 means that mark is
         * not hit yet.
         */
        public final double[] hitAt = new double[6];
        public boolean cut;
        public double end = -1;

        Ring(List<net.minecraft.class_243> marks, net.minecraft.class_243 center, int target, double start) {
            this.marks = marks;
            this.center = center;
            this.target = target;
            this.start = start;
            java.util.Arrays.fill(hitAt, -1.0);
        }
    }
    public static final Map<Integer, Ring> RINGS = new HashMap<>();

    /** A lane path. */
    @Environment(EnvType.CLIENT)
    public static final class Lane {
        public final List<net.minecraft.class_243> pts;
        public final int stage, wind;
        public final double start;
        /** -1 until the dash starts. */
        public double dash = -1;
        public double end = -1;

        Lane(List<net.minecraft.class_243> pts, int stage, int wind, double start) {
            this.pts = pts;
            this.stage = stage;
            this.wind = wind;
            this.start = start;
        }
    }
    public static final Map<Integer, Lane> LANES = new HashMap<>();

    /** A story key point. */
    @Environment(EnvType.CLIENT)
    public record Key(int kind, net.minecraft.class_243 pos, boolean red) {}

    public static final Map<Integer, java.util.List<Key>> STORIES = new HashMap<>();

    public static final Map<Integer, Double> STORY_AT = new HashMap<>();

    /**
     * Beat and palm times start at -100, and clear sets them back to -100.
     */
    public static double beatStart = -100, beatResultAt = -100;
    public static float beatHalf = 1.5f, beatLag;
    public static int beatFail = 8, beatCaster = -1;
    public static int beatResult;

    public static int palmFrom = -1;
    public static double palmAt = -100;
    /**
     * These per-effect counters, like previewFrames, are left untouched by clear.
     */
    public static int ghostDraws, ghostLit, panelFrames, squashFrames, filmFrames, stutterFrames, beatFrames, ringFrames, laneFrames, storyFrames, screenFrames, caughtFrames, shardsSpawned, boomFx, followTicks, frozenInputTicks;

    static void clear() {
        flags = 0;
        stage = 1;
        // Synced values return to the same defaults readSync applies for other techniques.
        traceProgress = selfFreezeLeft = storyKeys = screenWait = flurryWait = subsonicWait = storyWait = 0;
        turnLimit = 180;
        DRAFTS.clear();
        PREVIEWS.clear();
        LAST_MOVE.clear();
        FROZEN.clear();
        SCREENS.clear();
        CAUGHT.clear();
        RINGS.clear();
        LANES.clear();
        STORIES.clear();
        STORY_AT.clear();
        // beatHalf, beatLag and beatFail keep their values across a clear.
        palmAt = beatResultAt = beatStart = -100;
        beatResult = 0;
        beatCaster = palmFrom = -1;
    }
}
