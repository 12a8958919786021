package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.technique.gojo.Infinity;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/**
 * Decisions of the Naoya NPC as pure functions: control mode, fight mode, run planning (hops,
 * finisher, pacing) and the orbit geometry its dashes follow. {@link NaoyaEntity} drives the real
 * technique with the answers.
 */
public final class NaoyaNpcBrain {
    private NaoyaNpcBrain() {}

    /** System property that overrides how the NPC fights (see {@link Control}). */
    public static final String CONTROL_PROPERTY = "quatero.naoyaNpcControl";

    /** Action-bar line keys under npc.quatero.naoya: 0–2 taunts, then serious, last, countered, tanto, froze, fall. */
    public static final String[] LINES = {"taunt_slow", "taunt_frames", "taunt_behind", "serious", "last",
            "countered", "tanto", "froze", "fall"};

    /** REAL fights with the technique, IDLE only looks, FIST only brawls, KITE keeps away. */
    public enum Control {
        REAL,
        IDLE,
        FIST,
        KITE;

        public static Control parse(@Nullable String s) {
            if (s == null || s.isBlank()) return REAL;
            try {
                return valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return REAL;
            }
        }
    }

    public static Control control() {
        return Control.parse(System.getProperty(CONTROL_PROPERTY));
    }

    /** PLAY toys with the foe, SERIOUS commits, LAST throws everything. */
    public enum Mode { PLAY, SERIOUS, LAST }

    /** A move and the technique slot it presses; a null slot is never pressed. */
    public enum Move {
        DASH(Technique.Slot.SKILL_1, false),
        CIRCLE(Technique.Slot.SKILL_1, true),
        PALM(Technique.Slot.SKILL_2, false),
        SCREEN(Technique.Slot.SKILL_2, true),
        FLURRY(Technique.Slot.SKILL_3, false),
        SUBSONIC(Technique.Slot.SKILL_3, true),
        STORY(Technique.Slot.SKILL_4, false),
        TAUNT(null, false),
        TANTO(null, false);

        @Nullable public final Technique.Slot slot;
        public final boolean alt;

        Move(@Nullable Technique.Slot slot, boolean alt) {
            this.slot = slot;
            this.alt = alt;
        }
    }

    /** How a run ends: a fist window, a palm from the front or from behind, a Flurry or a Subsonic. */
    public enum Finish { FIST, PALM_FRONT, PALM_BEHIND, FLURRY, SUBSONIC }

    /** Preset scale: "easy" is slower and gentler, "hard" faster; anything else is "standard". */
    static float preset(@Nullable String name) {
        if ("easy".equals(name)) return 0.8f;
        if ("hard".equals(name)) return 1.25f;
        return 1f;
    }

    /** NPC tuning read once from a config instance. */
    public static final class Tuning {
        public final float seriousAt, lastAt;
        public final float palmWeight;
        /** Runs per pace: higher starts runs sooner. */
        public final float traceRate;
        public final float draftGapMul;
        public final float ceRegenMul;
        public final int tauntMin, tauntMax;
        public final int subsonicWindExtra;
        /** Recover ticks after a landing; 0 or less ends the cast at once. */
        public final int recover;
        public final float speedScale, topSpeedScale;

        Tuning(ProjectionConfig k) {
            float p = preset(k.naoyaNpcPreset);
            this.seriousAt = k.naoyaNpcSeriousAt;
            this.lastAt = k.naoyaNpcLastAt;
            this.palmWeight = Math.max(0f, k.naoyaNpcPalmRate);
            this.traceRate = Math.max(0.05f, k.naoyaNpcTraceRate * p);
            this.draftGapMul = Math.max(0f, k.naoyaNpcDraftGapMul);
            this.ceRegenMul = p;
            this.tauntMin = Math.max(0, k.naoyaNpcTauntMin);
            this.tauntMax = Math.max(this.tauntMin, k.naoyaNpcTauntMax);
            this.subsonicWindExtra = Math.max(0, k.naoyaNpcSubsonicWind);
            // A negative value keeps the player recover.
            this.recover = k.naoyaNpcRecover >= 0 ? k.naoyaNpcRecover : k.traceRecover;
            this.speedScale = k.naoyaNpcSpeedScale;
            this.topSpeedScale = k.naoyaNpcTopSpeedScale;
        }
    }

    public static Tuning tuning(ProjectionConfig k) {
        return new Tuning(k);
    }

    /** Speed multiplier at a stage: speedScale at stage 1 easing to topSpeedScale at stage 5. */
    public static double speedMul(Tuning tn, int stage) {
        return tn.speedScale + (tn.topSpeedScale - tn.speedScale) * (Math.max(1, Math.min(5, stage)) - 1) / 4.0;
    }

    /**
     * Fight mode from the health fraction: LAST at or below lastAt; SERIOUS at or below seriousAt,
     * but only against a strong foe, since a weak one is toyed with until the end.
     */
    public static Mode mode(float hp, boolean strongFoe, float seriousAt, float lastAt) {
        if (hp <= lastAt) return Mode.LAST;
        return strongFoe && hp <= seriousAt ? Mode.SERIOUS : Mode.PLAY;
    }

    /** Players (outside creative and spectator), sorcerers, bosses and anything with 100 or more max health. */
    public static boolean strongFoe(@Nullable class_1309 foe) {
        if (foe == null) return false;
        if (foe instanceof class_1657 p) return !p.method_7337() && !p.method_7325();
        return foe instanceof JujutsuNpc || foe.method_5864().method_20210(JujutsuTags.BOSSES)
                || foe.method_5864().method_20210(JujutsuTags.BOSS_BAR) || foe.method_6063() >= 100f;
    }

    /** A foe behind a running Infinity, which a palm cannot touch. */
    public static boolean infinityFoe(@Nullable class_1309 foe) {
        return foe != null && Infinity.active(foe);
    }

    /** The tanto comes out once, after the foe answered enough traces in a row. */
    public static boolean tantoNow(boolean enabled, boolean used, int answered, int need) {
        return enabled && !used && answered >= need;
    }

    /** Taunts only while playing, once the gap has passed; a strong foe waits twice the gap. */
    public static boolean tauntNow(Mode mode, boolean strong, int sinceLast, int gap) {
        return mode == Mode.PLAY && sinceLast >= (strong ? 2 * gap : gap);
    }

    /**
     * Backoff before the next run, in ticks: 40–70 while playing, 24–44 serious, 10–24 last, drawn
     * by {@code roll} in 0..1, stretched by draftGapMul and shortened by traceRate.
     */
    public static int pace(float roll, Tuning tn, Mode mode) {
        float lo, hi;
        switch (mode) {
            case PLAY -> { lo = 40; hi = 70; }
            case SERIOUS -> { lo = 24; hi = 44; }
            default -> { lo = 10; hi = 24; }
        }
        return Math.max(4, Math.round((lo + (hi - lo) * roll) * tn.draftGapMul / tn.traceRate));
    }

    /** CE of {@code hops} chained traces starting at {@code stage}, each one stage up (capped at 5). */
    public static float runCost(float traceCost, float perStage, int stage, int hops) {
        float sum = 0;
        for (int i = 0; i < hops; i++) sum += Frames.traceCost(traceCost, perStage, Math.min(5, stage + i));
        return sum;
    }

    /**
     * Orbit hops before the finisher: 0–1 playing, 1–2 serious, 2–3 last, picked by the low digit
     * of {@code spin}. A Subsonic finisher needs enough hops to reach its stage.
     */
    public static int hops(Mode mode, Finish fin, int spin) {
        int base = switch (mode) {
            case PLAY -> 0;
            case SERIOUS -> 1;
            case LAST -> 2;
        } + Math.floorMod(spin, 2);
        if (fin == Finish.SUBSONIC) base = Math.max(base, NaoyaModule.CONFIG.subsonicMinStage);
        return Math.min(4, base);
    }

    /**
     * Finisher for a run landing at {@code stage}. A ready Subsonic ends runs in LAST (and one in
     * five serious ones), a frozen foe is cashed in with a Flurry, a wary or guarding foe gets the
     * palm from behind, and otherwise the palm is drawn against palmWeight before a Flurry or fists.
     */
    public static Finish finish(Mode mode, int stage, boolean frozen, boolean infinity, boolean palmBanned,
                                boolean guardWary, boolean palmShot, boolean flurryOk, boolean subsonicOk,
                                int spin, float palmWeight) {
        int roll = Math.floorMod(spin / 10, 100);
        if (subsonicOk && (mode == Mode.LAST || mode == Mode.SERIOUS && roll % 5 == 0)) return Finish.SUBSONIC;
        if (frozen && flurryOk) return Finish.FLURRY;
        boolean palm = palmShot && !infinity && !palmBanned;
        if (palm && guardWary) return Finish.PALM_BEHIND;
        if (palm && roll < 50 * palmWeight) return stage >= 2 && roll % 2 == 1 ? Finish.PALM_BEHIND : Finish.PALM_FRONT;
        if (flurryOk && mode != Mode.PLAY && roll % 3 == 0) return Finish.FLURRY;
        return Finish.FIST;
    }

    /** Whether a projectile at {@code pos} moving by {@code vel} will pass within 1.5 blocks of the eye, from the side the screen faces ({@code rel}, toward the foe). */
    public static boolean projectileThreat(class_243 pos, class_243 vel, class_243 eye, class_243 rel) {
        double v2 = vel.method_1027();
        // Slower than 0.2 blocks a tick is drifting, not incoming.
        if (v2 < 0.04) return false;
        double t = eye.method_1020(pos).method_1026(vel) / v2;
        // Already past the eye, or more than a second out.
        if (t <= 0 || t > 20) return false;
        class_243 fwd = Trace.horiz(rel);
        // The screen is raised toward the foe, so only shots in front of him can be caught.
        if (fwd.method_1027() > 1e-4 && Trace.horiz(pos.method_1020(eye)).method_1026(fwd) <= 0) return false;
        return pos.method_1019(vel.method_1021(t)).method_1025(eye) <= 2.25;
    }

    /** Whether a trace leaving {@code from} toward {@code to} stays inside the turn limit from {@code lastDir}; no last heading is always fine. */
    public static boolean turnOk(@Nullable class_243 lastDir, class_243 from, class_243 to, float limit) {
        if (lastDir == null || lastDir.method_1027() < 1e-8) return true;
        class_243 dir = Trace.horiz(to.method_1020(from));
        if (dir.method_1027() < 1e-8) return true;
        return !Frames.overTurn(Frames.turnAngle(lastDir, dir), limit);
    }

    /** Angle of {@code p} around {@code c} in the horizontal plane, in radians. */
    private static double angleAround(class_243 c, class_243 p) {
        return Math.atan2(p.field_1350 - c.field_1350, p.field_1352 - c.field_1352);
    }

    /** Point on the ring around the foe: {@code step} degrees on from our angle toward {@code side}, at our distance clamped to rMin..rMax. */
    public static class_243 orbitPoint(class_243 foe, class_243 from, int side, double rMin, double rMax, double step) {
        List<class_243> arc = orbitArc(foe, from, side, rMin, rMax, step, 1);
        return arc.get(0);
    }

    /**
     * {@code n} points along the same orbit step, evenly spaced in angle, the last one the orbit
     * point; all sit at the foe's height.
     */
    public static List<class_243> orbitArc(class_243 foe, class_243 from, int side, double rMin, double rMax,
                                           double step, int n) {
        double a0 = angleAround(foe, from);
        double dx = from.field_1352 - foe.field_1352, dz = from.field_1350 - foe.field_1350;
        double r = Math.max(rMin, Math.min(rMax, Math.sqrt(dx * dx + dz * dz)));
        double sweep = Math.toRadians(step) * (side < 0 ? -1 : 1);
        int k = Math.max(1, n);
        List<class_243> out = new ArrayList<>(k);
        for (int i = 1; i <= k; i++) {
            double a = a0 + sweep * i / k;
            out.add(new class_243(foe.field_1352 + Math.cos(a) * r, foe.field_1351, foe.field_1350 + Math.sin(a) * r));
        }
        return out;
    }

    /** Horizontal distance from {@code p} to the segment a→b. */
    private static double segmentGap(class_243 a, class_243 b, class_243 p, boolean[] interior) {
        double abx = b.field_1352 - a.field_1352, abz = b.field_1350 - a.field_1350;
        double len2 = abx * abx + abz * abz;
        double t = len2 < 1e-12 ? 0 : ((p.field_1352 - a.field_1352) * abx + (p.field_1350 - a.field_1350) * abz) / len2;
        interior[0] = t > 0 && t < 1;
        t = Math.max(0, Math.min(1, t));
        double x = a.field_1352 + abx * t - p.field_1352, z = a.field_1350 + abz * t - p.field_1350;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Whether the path from {@code from} through {@code pts} keeps {@code gap} blocks from the foe:
     * every stop does, and no leg cuts past the foe closer than that. The start may be close, as
     * long as the path leads away.
     */
    public static boolean pathAvoids(class_243 foe, class_243 from, List<class_243> pts, double gap) {
        boolean[] interior = new boolean[1];
        class_243 prev = from;
        for (class_243 p : pts) {
            if (Trace.horiz(p.method_1020(foe)).method_1033() < gap) return false;
            if (segmentGap(prev, p, foe, interior) < gap && interior[0]) return false;
            prev = p;
        }
        return true;
    }

    /**
     * Two-leg strike to contact: a midpoint bowed {@code bulge} blocks to the side the last heading
     * leans, then a landing 1.2 blocks short of the foe on the midpoint's side. When the first leg
     * still turns too far, it leaves along the last heading turned by 90% of the limit instead.
     */
    public static List<class_243> curvedStrike(class_243 from, class_243 lastDir, class_243 foe, float limit, double bulge) {
        class_243 gap = Trace.horiz(foe.method_1020(from));
        double ds = gap.method_1033();
        class_243 n = ds < 1e-4 ? Trace.horiz(lastDir).method_1029() : gap.method_1021(1.0 / ds);
        class_243 perp = new class_243(-n.field_1350, 0, n.field_1352);
        double side = Math.signum(perp.method_1026(lastDir));
        if (side == 0) side = 1;
        double y = (from.field_1351 + foe.field_1351) / 2.0;
        class_243 mid = from.method_1019(n.method_1021(ds * 0.5)).method_1019(perp.method_1021(side * bulge));
        mid = new class_243(mid.field_1352, y, mid.field_1350);
        if (!turnOk(lastDir, from, mid, limit)) {
            // Turn the last heading toward the foe by 90% of the limit and go half the way along it.
            class_243 h = Trace.horiz(lastDir).method_1029();
            double cross = h.field_1352 * n.field_1350 - h.field_1350 * n.field_1352;
            double r = Math.toRadians(limit * 0.9) * (cross >= 0 ? 1 : -1);
            double cos = Math.cos(r), sin = Math.sin(r);
            class_243 d = new class_243(h.field_1352 * cos - h.field_1350 * sin, 0, h.field_1352 * sin + h.field_1350 * cos);
            mid = from.method_1019(d.method_1021(ds * 0.5));
            mid = new class_243(mid.field_1352, y, mid.field_1350);
        }
        class_243 back = Trace.horiz(mid.method_1020(foe));
        if (back.method_1027() < 1e-4) back = n.method_1021(-1);
        class_243 land = foe.method_1019(back.method_1029().method_1021(1.2));
        return List.of(mid, land);
    }
}
