/*
 * Pure decision helpers for an NPC that fights with the Gojo technique. A config preset becomes a
 * Tuning snapshot. Each tick the caller fills a SkillIn or DomainIn with plain numbers and flags,
 * then choose or domainPlan returns a Choice or DomainChoice carrying a short reason string. The
 * remaining predicates (guard, closeIn, reset, dash, leash, counter, purple sizing) each take
 * plain values and return one verdict, so the world lookups stay with the caller. The one
 * non-final static field is lastTech: techDamage writes it, techRaw and techInterrupt read it, and
 * clearTech empties it. ReachWatch keeps its own state per instance.
 */
package net.quatero.technique.gojo;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.combat.Combo;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.Technique;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1890;
import net.minecraft.class_243;
import net.minecraft.class_4081;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/**
 * Has only static members and nested types; the private constructor stops anyone creating an
 * instance.
 */
public final class GojoNpcBrain {
    private GojoNpcBrain() {
    }

    /**
     * System property read by control(). If the property is absent, blank or not an enum name, the
     * result is REAL.
     */
    public static final String CONTROL_PROPERTY = "quatero.gojoNpcControl";
    /**
     * Preset indices. Tuning clamps the configured preset into the range 0..2, so any other value
     * falls back to the nearest end.
     */
    public static final int PRESET_LESSON = 0;
    public static final int PRESET_SERIOUS = 1;
    public static final int PRESET_SHINJUKU = 2;
    /**
     * Number of ticks after the latest stop, hurt or own hit during which inFight still reports
     * true.
     */
    public static final int FIGHT_WINDOW = 200;
    /**
     * Tick limit on the opening test against a BIG foe, in testOver. testAllows also uses it to
     * hold back every cast that is not a test cast.
     */
    public static final int BIG_TEST_MAX = 40;
    /**
     * A BIG foe's test also ends once this many ticks have passed since its first stop.
     */
    public static final int BECKON_TICKS = 15;
    public static final int DETOX_EVERY = 10;
    /**
     * hitIn sentinels. guard and mayThrow treat any negative value, or any value at or above
     * HIT_NEVER, as "no hit coming".
     */
    public static final int HIT_UNKNOWN = -1;
    public static final int HIT_NEVER = 999;
    public static final int HIT_SOON = 2;
    /**
     * Lead times in ticks used by guard: parry when the hit is at most 2 ticks out, dodge at 1,
     * guard at 6.
     */
    public static final int PARRY_LEAD = 2;
    public static final int GUARD_LEAD = 6;
    public static final int DODGE_LEAD = 1;
    public static final int ROLL_LEAD = 14;
    public static final int PARRY_HOLD = 6;
    /**
     * mayStepOut lets the retreat run only while it is more than this many ticks below its
     * maximum.
     */
    public static final int RETREAT_MARGIN = 3;
    public static final int RETREAT_COOL = 10;
    public static final int PURPLE_HOLD_NPC = 36;
    public static final float SWING_READY = 0.9f;

    /**
     * Behaviour override read from a system property. The code here checks IDLE (in avoidBoom) and
     * NOBAIT (in choose).
     */
    public enum Control {
        REAL,
        IDLE,
        FIST,
        KITE,
        FLEE,
        EAGER,
        NOBAIT;

        /**
         * Trims and upper-cases with the ROOT locale, so " fist " parses to FIST. Unknown text
         * falls back to REAL instead of throwing.
         */
        public static Control parse(@Nullable String s) {
            if (s == null || s.isBlank()) return REAL;
            try {
                return valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return REAL;
            }
        }

        /**
         * Lower-case name. parse accepts it back, so id() and parse round-trip.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Reads the property again on every call, so changing it at runtime takes effect on the next
     * decision.
     */
    public static Control control() {
        return Control.parse(System.getProperty(CONTROL_PROPERTY));
    }

    /**
     * Immutable per-preset numbers. For each keyed field, a non-negative config value overrides
     * the preset default and a negative one selects it.
     */
    public static final class Tuning {
        public final int preset;
        public final int testTicks;
        public final int bigGate;
        public final int skillGapPlayer;
        public final int skillGapMob;
        public final int parryBait;
        public final int purpleGapPlayer;
        public final int purpleLinesPlayer;
        public final int voidPerFight;
        public final int smugTicks;
        public final int smugInfinityOff;
        public final boolean purpleOpener;
        public final boolean purpleFleeOnly;
        public final boolean phase2;
        public final float voidCapPlayer;
        public final float techVsPlayerMul;
        public final float phase2Hp;
        public final float infinityMulNoCe;
        public final float infinityDecay;
        public final float bfNormal;
        public final float bfZone;

        Tuning(GojoConfig k) {
            // Clamps the preset, so 5 becomes SHINJUKU and -1 becomes LESSON.
            int p = Math.max(PRESET_LESSON, Math.min(PRESET_SHINJUKU, k.gojoNpcPreset));
            this.preset = p;
            // With gojoNpcTestTicks = -1, SERIOUS gets 200 and SHINJUKU gets 0. A value of 0 makes
            // holdTicks return 0 and ends a player test at once.
            this.testTicks = pick(k.gojoNpcTestTicks, p, 400, 200, 0);
            this.bigGate = pick(k.gojoNpcBigGate, p, 600, 400, 0);
            this.skillGapPlayer = pick(k.gojoNpcSkillGap, p, 60, 40, 25);
            // The mob skill gap has no preset default. A negative key is clamped to 0, which means
            // no gap.
            this.skillGapMob = Math.max(0, k.gojoNpcSkillGapMob);
            this.parryBait = pick(k.gojoNpcParryBait, p, 60, 80, 100);
            this.purpleGapPlayer = pick(k.gojoNpcPurpleGap, p, 1200, 800, 600);
            this.purpleLinesPlayer = pick(k.gojoNpcPurpleLinesPlayer, p, 0, 2, 2);
            this.voidPerFight = pick(k.gojoNpcVoidPerFight, p, 0, 1, 2);
            this.smugTicks = pick(k.gojoNpcSmugTicks, p, 40, 25, 12);
            // Capped by smugTicks. For example, key 50 with smugTicks 25 gives 25.
            this.smugInfinityOff = Math.min(this.smugTicks, pick(k.gojoNpcSmugInfinityOff, p, 30, 20, 10));
            // Tri-state key: negative means on only for SHINJUKU, 0 forces off, positive forces
            // on.
            this.purpleOpener = k.gojoNpcPurpleOpener < 0 ? p == PRESET_SHINJUKU : k.gojoNpcPurpleOpener > 0;
            // Under LESSON, purpleForm returns before any form other than FLEE is considered.
            this.purpleFleeOnly = p == PRESET_LESSON;
            this.voidCapPlayer = pickF(k.gojoNpcVoidCapPlayer, p, 0.20f, 0.25f, 0.40f);
            this.techVsPlayerMul = pickF(k.gojoNpcTechVsPlayerMul, p, 0.35f, 0.50f, 0.70f);
            this.phase2Hp = pickF(k.gojoNpcPhase2Hp, p, 0.0f, 0.40f, 0.50f);
            // Phase two exists only when its HP fraction is positive. LESSON's default of 0 turns
            // it off unless the key overrides it.
            this.phase2 = this.phase2Hp > 0.0f;
            // If no explicit key is set, LESSON uses 1.0 and the other presets reuse the general
            // infinityMulOther value.
            this.infinityMulNoCe = k.gojoNpcInfinityMulNoCe >= 0.0f
                    ? k.gojoNpcInfinityMulNoCe : (p == PRESET_LESSON ? 1.0f : k.infinityMulOther);
            this.infinityDecay = k.gojoNpcInfinityDecay >= 0.0f ? k.gojoNpcInfinityDecay : k.infinityLoadDecay;
            // SERIOUS takes both values from gojoNpcStats. LESSON and SHINJUKU use fixed numbers
            // that no key can override.
            this.bfNormal = p == PRESET_SERIOUS ? k.gojoNpcStats.bfNormal : (p == PRESET_LESSON ? 0.10f : 0.20f);
            this.bfZone = p == PRESET_SERIOUS ? k.gojoNpcStats.bfZone : (p == PRESET_LESSON ? 0.20f : 0.35f);
        }

        /**
         * A key of 0 is a real override. Only a negative key defers to the preset column chosen by
         * p.
         */
        private static int pick(int key, int p, int lesson, int serious, int shinjuku) {
            return key >= 0 ? key : (p == PRESET_LESSON ? lesson : p == PRESET_SERIOUS ? serious : shinjuku);
        }

        private static float pickF(float key, int p, float lesson, float serious, float shinjuku) {
            return key >= 0.0f ? key : (p == PRESET_LESSON ? lesson : p == PRESET_SERIOUS ? serious : shinjuku);
        }
    }

    /**
     * Builds a fresh snapshot on each call, so config changes apply to the next caller that asks.
     */
    public static Tuning tuning(GojoConfig k) {
        return new Tuning(k);
    }

    /**
     * Uses the latest of the three tick stamps. Negative stamps mean the event never happened, and
     * a stamp later than now fails the check. Example: now 1000 and lastHurt 850 gives a gap of
     * 150, which is within 200, so the result is true. If all three are -1, the result is false.
     */
    public static boolean inFight(long now, long lastStop, long lastHurt, long lastOwnHit) {
        long last = Math.max(lastStop, Math.max(lastHurt, lastOwnHit));
        return last >= 0 && last <= now && now - last <= FIGHT_WINDOW;
    }

    public static boolean dropRegen(boolean fromBaseRegen, boolean inFight) {
        return fromBaseRegen && inFight;
    }

    /**
     * IDLE never avoids. Otherwise avoid when Infinity is down or its load has reached dodgeLoad.
     */
    public static boolean avoidBoom(Control c, boolean infinityUp, float load01, float dodgeLoad) {
        if (c == Control.IDLE) return false;
        return !infinityUp || load01 >= dodgeLoad;
    }

    public enum Foe {
        PLAYER,
        BIG,
        SMALL
    }

    /**
     * The class_1657 check comes first. JujutsuNpc instances, or any target whose method_6063() is
     * at least 100, count as BIG. Everything else is SMALL.
     */
    public static Foe foe(class_1309 t) {
        if (t instanceof class_1657) return Foe.PLAYER;
        if (t instanceof JujutsuNpc || t.method_6063() >= 100.0f) return Foe.BIG;
        return Foe.SMALL;
    }

    /**
     * Crossing, a foe that is signing, or three or more attackers end the test for every foe kind.
     * A PLAYER test lasts testTicks, so 0 ends it at once. BIG ends at 40 ticks since start or 15
     * ticks since the first stop. SMALL is never tested.
     */
    public static boolean testOver(Foe f, Tuning tn, long sinceStart, long sinceFirstStop,
                                   boolean crossed, boolean foeSigning, int attackers) {
        if (crossed || foeSigning || attackers >= 3) return true;
        return switch (f) {
            case PLAYER -> sinceStart >= tn.testTicks;
            case BIG -> sinceStart >= BIG_TEST_MAX || sinceFirstStop >= BECKON_TICKS;
            case SMALL -> true;
        };
    }

    /**
     * Packed view: bits above 8 must equal 3 and the low byte must be below 255. For example,
     * (3<<8)|128 is true and (3<<8)|255 is false.
     */
    public static boolean signing(int domainView) {
        return (domainView >> 8) == 3 && (domainView & 255) < 255;
    }

    /**
     * DOMAIN with burnout yields REPAIR whatever alt is. The switch is exhaustive, so a new Slot
     * constant will not compile until it is mapped here.
     */
    public static GojoTechnique.Cast castOf(Technique.Slot slot, boolean alt, boolean burnout) {
        return switch (slot) {
            case SKILL_1 -> alt ? GojoTechnique.Cast.MAX_BLUE : GojoTechnique.Cast.BLUE;
            case SKILL_2 -> alt ? GojoTechnique.Cast.RED_CHANT : GojoTechnique.Cast.RED;
            case SKILL_3 -> alt ? GojoTechnique.Cast.PUSH : GojoTechnique.Cast.DASH;
            case SKILL_4 -> GojoTechnique.Cast.PURPLE;
            case DOMAIN -> burnout ? GojoTechnique.Cast.REPAIR : (alt ? GojoTechnique.Cast.FLASH : GojoTechnique.Cast.VOID);
        };
    }

    /**
     * Identity comparison of the effect's method_18792() category against class_4081.field_18272.
     */
    public static boolean harmful(class_1291 e) {
        return e.method_18792() == class_4081.field_18272;
    }

    public enum Guard {
        NONE,
        PARRY,
        GUARD,
        DODGE
    }

    /**
     * No reaction unless the hit is sure and hitIn lies in [0, HIT_NEVER). With Infinity up, the
     * only answer is a parry, which also needs readParry and enough load. Without Infinity,
     * readParry means parry-or-wait, then a half-step dodge, then a guard. Example: Infinity down,
     * no read, halfStep, hitIn 4 gives GUARD, because 4 is more than 1 and not more than 6.
     */
    public static Guard guard(boolean infinityUp, float load, float parryLoad, int hitIn, boolean sure,
                              boolean readParry, boolean halfStep) {
        if (!sure || hitIn < 0 || hitIn >= HIT_NEVER) return Guard.NONE;
        if (infinityUp) return readParry && load >= parryLoad && hitIn <= PARRY_LEAD ? Guard.PARRY : Guard.NONE;
        if (readParry) return hitIn <= PARRY_LEAD ? Guard.PARRY : Guard.NONE;
        if (halfStep && hitIn <= DODGE_LEAD) return Guard.DODGE;
        return hitIn <= GUARD_LEAD ? Guard.GUARD : Guard.NONE;
    }

    /**
     * A spent guard plans nothing. With Infinity down a guard is always planned. With Infinity up
     * it needs parry load, plus either no roll or a read parry.
     */
    public static boolean guardPlanned(boolean infinityUp, float load, float parryLoad,
                                       boolean rolled, boolean readParry, boolean spent) {
        if (spent) return false;
        return infinityUp ? (load >= parryLoad && (!rolled || readParry)) : true;
    }

    /**
     * The cast must finish before the guard's lead. Example: startIn 1, lock 6, hitIn 10, lead 2
     * gives 7 <= 8, so true; a lock of 14 gives false. If hitIn is unknown or no guard is planned,
     * throwing is allowed.
     */
    public static boolean mayThrow(int startIn, int lock, int hitIn, boolean guardPlanned, int lead) {
        if (!guardPlanned || hitIn < 0 || hitIn >= HIT_NEVER) return true;
        return startIn + lock <= hitIn - lead;
    }

    /**
     * Checks run in priority order. A cast in progress, an unreachable foe or a leash breach
     * forbid closing in. A crumbling foe invites it. With Infinity up, close in only below
     * resetLoad. With Infinity down, close in only in burnout or against SMALL.
     */
    public static boolean closeIn(boolean infinityUp, float load, float resetLoad,
                                  boolean foeCrumbling, boolean burnout, Foe f,
                                  boolean casting, boolean unreachable, boolean beyondLeash) {
        if (casting || unreachable || beyondLeash) return false;
        if (foeCrumbling) return true;
        if (infinityUp) return load < resetLoad;
        return burnout || f == Foe.SMALL;
    }

    /**
     * With Infinity up this is the negation of closeIn's load test, except that a crumbling foe
     * suppresses the reset.
     */
    public static boolean needReset(boolean infinityUp, float load, float resetLoad,
                                    boolean foeCrumbling) {
        return infinityUp && load >= resetLoad && !foeCrumbling;
    }

    /**
     * Example: resetLoad 0.75, walkLoadCe 0.5 and an unread sword CE give 0.5.
     */
    public static float resetThreshold(float resetLoad, float walkLoadCe, boolean swordCeUnread) {
        return swordCeUnread ? Math.min(resetLoad, walkLoadCe) : resetLoad;
    }

    /**
     * A reset Red is refused only against a player closer than playerMin, and a zero-distance
     * variant bypasses that refusal.
     */
    public static boolean resetRedAllowed(boolean zero, boolean player, double d, double playerMin) {
        return zero || !player || d >= playerMin;
    }

    public enum Reset {
        NONE,
        PUSH,
        RED,
        HALF_STEP
    }

    /**
     * Priority order is push, then red, then half-step.
     */
    public static Reset reset(boolean push, boolean red, boolean halfStep) {
        return push ? Reset.PUSH : (red ? Reset.RED : (halfStep ? Reset.HALF_STEP : Reset.NONE));
    }

    /**
     * Example: max 20 allows runs of 0..16, because 20 minus the margin of 3 is 17.
     */
    public static boolean mayStepOut(boolean infinityUp, boolean burnout, int run, int max) {
        return !infinityUp && !burnout && run < max - RETREAT_MARGIN;
    }

    /**
     * Ticks the caster is committed for. DASH and PUSH return 0, so castWindow passes them without
     * any threat check. The switch is exhaustive over Cast.
     */
    public static int lockTicks(GojoTechnique.Cast c) {
        return switch (c) {
            case DASH, PUSH -> 0;
            case BLUE -> 6;
            case RED_CLOSE -> 12;
            case RED -> 14;
            case VOID, FLASH -> 12;
            case MAX_BLUE -> 30;
            case RED_CHANT -> 36;
            case PURPLE -> 50;
            case REPAIR -> 60;
        };
    }

    /**
     * Needs one spare tick beyond the lock. For example, lock 6 needs hitIn of at least 7.
     */
    public static boolean window(int lock, int hitIn) {
        return lock <= 0 || hitIn >= lock + 1;
    }

    /**
     * The next hit cannot land before the slowest of the four waits has passed.
     */
    public static int wardenHitIn(int cooldown, int walk, int stagger, int boomLeft) {
        return Math.max(Math.max(stagger, boomLeft), Math.max(cooldown, walk));
    }

    /**
     * Speed is floored at 0.05, so gap 1 at speed 0 gives 20 ticks. Gap 2 at speed 0.5 gives 4.
     */
    public static int walkTicks(double gap, double speed) {
        return gap <= 0 ? 0 : (int) Math.ceil(gap / Math.max(0.05, speed));
    }

    /**
     * A perTick below 1 is treated as 1. At or above 0.90 progress the swing counts as landing
     * now.
     */
    public static int swingHitIn(float progress, float perTick) {
        return progress >= 0.90f ? 0 : (int) Math.ceil((0.90f - progress) * Math.max(1.0f, perTick));
    }

    /**
     * Steps 1..4 are valid; anything else returns unknown (-1). While windup remains, the result
     * is the ticks until it ends. After that, the result is the rest of this step plus the next
     * step's windup, and step 4 wraps to WINDUP[1] via (step % 4) + 1.
     */
    public static int comboHitIn(int step, int t) {
        if (step <= 0 || step > 4) return -1;
        int w = Combo.WINDUP[step] - t;
        if (w >= 0) return w;
        return Math.max(0, Combo.length(step) - t) + Combo.WINDUP[(step % 4) + 1];
    }

    /**
     * Example: last 100, interval 40, now 130 gives 10. The result is floored at 0 once overdue,
     * and a negative last or an interval of 0 or less gives -1.
     */
    public static int intervalHitIn(long now, long last, long interval) {
        if (last < 0 || interval <= 0) return -1;
        return (int) Math.max(0L, last + interval - now);
    }

    /**
     * Ticks without distance progress before ReachWatch marks the target blocked.
     */
    public static final int REACH_STALL = 20;

    /**
     * Distance must drop by more than this to count as progress and reset the stall timer.
     */
    public static final double REACH_PROGRESS = 0.5;

    public static final double REACH_MOVED = 2.0;

    // Marks the target as blocked when chasing makes no progress for REACH_STALL ticks.
    public static final class ReachWatch {
        /**
         * Reference distance and the tick it was taken. A refAt of -1 means no reference is held.
         */
        private double ref;
        private long refAt = -1L;
        private boolean blocked;

        /**
         * A reachable target clears everything. When not chasing, the reference is dropped but the
         * blocked flag is kept. While chasing, blocked stays set until the target is reachable
         * again. Example: ref 10 taken at tick 100; d 9.7 at tick 110 is not progress because it
         * is not below 9.5, so at tick 120 the target becomes blocked. d 9.4 at tick 115 would
         * have restarted the reference instead.
         */
        public boolean update(long now, double d, boolean chasing, boolean reachable) {
            if (reachable) {
                this.blocked = false;
                this.refAt = -1L;
                return false;
            }
            if (!chasing) {
                this.refAt = -1L;
                return blocked;
            }
            if (blocked) return true;
            if (refAt < 0 || d < ref - REACH_PROGRESS) {
                this.ref = d;
                this.refAt = now;
                return false;
            }
            if (now - refAt >= REACH_STALL) {
                blocked = true;
                refAt = -1L;
            }
            return blocked;
        }

        public boolean blocked() {
            return blocked;
        }

        public void clear() {
            blocked = false;
            refAt = -1L;
        }
    }

    /**
     * Dash distance band, inclusive. Beyond COME_SPEED the foe is considered to be approaching by
     * itself.
     */
    public static final double DASH_MIN = 8.0;
    public static final double DASH_MAX = 24.0;
    public static final double COME_SPEED = 0.05;
    /**
     * Dash caps: fewer than 2 dashes per chase and fewer than 3 in the caller's recent window.
     */
    public static final int DASH_PER_CHASE = 2;
    public static final int DASH_PER_WINDOW = 3;
    public static final int DASH_WINDOW = 200;
    public static final double CHASE_RESET = 6.0;

    public static final int LEASH_FORGET = 200;

    /**
     * Opening ticks during which choose and testAllows hold every cast against a player, unless
     * testTicks is 0.
     */
    public static final int PLAYER_HOLD = 40;

    /**
     * Every condition must hold. Example: d 15, foeCome 0.01, seen, 1 chase dash, 2 recent dashes,
     * foe in leash, Infinity up, not resetting gives true. d 25 fails the band.
     */
    public static boolean dash(double d, double foeCome, boolean seen, int chaseDashes,
                               int recentDashes, boolean foeInLeash, boolean infinityUp,
                               boolean resetting) {
        return d >= DASH_MIN && d <= DASH_MAX && foeCome < COME_SPEED && seen
                && chaseDashes < DASH_PER_CHASE && recentDashes < DASH_PER_WINDOW
                && foeInLeash && infinityUp && !resetting;
    }

    /**
     * Compares only the field_1352 and field_1350 offsets, squared, so field_1351 is ignored. A
     * null home never counts as beyond.
     */
    public static boolean beyondLeash(@Nullable class_243 home, class_243 p, double leash) {
        if (home == null) return false;
        double dx = p.field_1352 - home.field_1352, dz = p.field_1350 - home.field_1350;
        return dx * dx + dz * dz > leash * leash;
    }

    /**
     * Pulls p onto a circle of radius leash - 1 (at least 1) around home and keeps p's field_1351.
     * Example: home at 0,0, p at 20,0 and leash 11 give r 10, so the result is 10 with p's
     * field_1351 and 0.
     */
    public static class_243 clampLeash(@Nullable class_243 home, class_243 p, double leash) {
        if (home == null) return p;
        double r = Math.max(1.0, leash - 1.0);
        double dx = p.field_1352 - home.field_1352, dz = p.field_1350 - home.field_1350;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d <= r) return p;
        return new class_243(home.field_1352 + dx / d * r, p.field_1351, home.field_1350 + dz / d * r);
    }

    public static int holdTicks(Tuning tn) {
        return tn.testTicks <= 0 ? 0 : PLAYER_HOLD;
    }

    /**
     * Casts allowed during the test phase. testAllows passes them even while test is true.
     */
    public static boolean testCast(GojoTechnique.Cast c) {
        return c == GojoTechnique.Cast.BLUE || c == GojoTechnique.Cast.DASH;
    }

    /**
     * Heavy casts that a player fight withholds until bigGate ticks. The set is the same as
     * immortalBlocks.
     */
    public static boolean bigGateCast(GojoTechnique.Cast c) {
        return c == GojoTechnique.Cast.PURPLE || c == GojoTechnique.Cast.MAX_BLUE
                || c == GojoTechnique.Cast.VOID || c == GojoTechnique.Cast.FLASH;
    }

    /**
     * The order matters. The player hold blocks even test casts. Test casts then pass. During the
     * test, nothing else does. A BIG foe gets no other cast before 40 ticks. Example: SERIOUS
     * against a player at age 300 with the test over: BLUE and RED pass, but PURPLE fails because
     * 300 < 400.
     */
    public static boolean testAllows(GojoTechnique.Cast c, Foe f, boolean test,
                                     long fightAge, Tuning tn) {
        if (f == Foe.PLAYER && fightAge < holdTicks(tn)) return false;
        if (testCast(c)) return true;
        if (test) return false;
        if (f == Foe.BIG && fightAge < BIG_TEST_MAX) return false;
        return !(f == Foe.PLAYER && fightAge < tn.bigGate && bigGateCast(c));
    }

    /**
     * Foe HP fraction at or below which voidNear reports a domain finish as close.
     */
    public static final float VOID_NEAR_HP = 0.60f;

    public static final float RESERVE = 350.0f;

    public static final float RESERVE_VOID = 750.0f;

    public static final float RESERVE_REPAIR = 300.0f;

    public static boolean voidNear(boolean canOpen, float foeHpFrac) {
        return canOpen && foeHpFrac <= VOID_NEAR_HP;
    }

    /**
     * A repair plan outranks the void reserve. Otherwise the base reserve is 350.
     */
    public static float ceReserve(boolean voidNear, boolean repairPlan) {
        return repairPlan ? RESERVE_REPAIR : (voidNear ? RESERVE_VOID : RESERVE);
    }

    /**
     * Example: void near with finisherCost 200 gives 950. A negative finisher cost adds nothing.
     */
    public static float ceReserve(boolean voidNear, boolean repairPlan, float finisherCost) {
        return repairPlan ? RESERVE_REPAIR : (voidNear ? RESERVE_VOID + Math.max(0.0f, finisherCost) : RESERVE);
    }

    /**
     * Exhaustive switch. RED and RED_CLOSE share redCost.
     */
    public static float cost(GojoTechnique.Cast c, GojoConfig k) {
        return switch (c) {
            case BLUE -> k.blueCost;
            case RED, RED_CLOSE -> k.redCost;
            case VOID -> k.voidCost;
            case FLASH -> k.flashCost;
            case MAX_BLUE -> k.maxBlueCost;
            case RED_CHANT -> k.redChantCost;
            case PURPLE -> k.purpleCost;
            case REPAIR -> k.repairCost;
            case DASH -> k.dashCost;
            case PUSH -> k.pushCost;
        };
    }

    /**
     * VOID and REPAIR ignore the reserve. Example: ce 500, BLUE cost 100 and reserve 350 need 450,
     * so the result is true.
     */
    public static boolean affords(GojoTechnique.Cast c, float ce, float cost, float reserve) {
        float need = cost + (c == GojoTechnique.Cast.VOID || c == GojoTechnique.Cast.REPAIR ? 0.0f : reserve);
        return ce >= need;
    }

    public static int skillGap(Foe f, Tuning tn) {
        return f == Foe.PLAYER ? tn.skillGapPlayer : tn.skillGapMob;
    }

    /**
     * Phase two shortens the gap to 75%, floored. For example, 25 becomes 18 and 40 becomes 30.
     */
    public static int skillGap(Foe f, Tuning tn, boolean phase2) {
        int g = skillGap(f, tn);
        return phase2 ? (int) Math.floor(g * 0.75f) : g;
    }

    /**
     * Lets PUSH chain straight into FLASH, and RED_CLOSE into VOID against a player, ignoring the
     * global skill gap.
     */
    public static boolean gapExempt(@Nullable GojoTechnique.Cast prev, GojoTechnique.Cast c, Foe f) {
        if (prev == GojoTechnique.Cast.PUSH && c == GojoTechnique.Cast.FLASH) return true;
        return prev == GojoTechnique.Cast.RED_CLOSE && c == GojoTechnique.Cast.VOID && f == Foe.PLAYER;
    }

    /**
     * Per-cast cooldown that gates compares with ticks since that cast's last use. A PURPLE
     * against a player follows the tuning.
     */
    public static int minGap(GojoTechnique.Cast c, Foe f, Tuning tn) {
        boolean player = f == Foe.PLAYER;
        return switch (c) {
            case BLUE -> player ? 40 : 20;
            case RED_CLOSE -> player ? 100 : 40;
            case RED -> player ? 60 : 40;
            case VOID, FLASH, REPAIR -> 0;
            case MAX_BLUE -> 400;
            case RED_CHANT -> 300;
            case PURPLE -> player ? tn.purpleGapPlayer : 600;
            case DASH -> 40;
            case PUSH -> 200;
        };
    }

    /**
     * Casts with no lock pass at once. For a player foe, other than with RED_CLOSE, the reach flag
     * decides a dodge; otherwise window must fit lock plus lead. Threats landing within the lock
     * are then summed: RED_CLOSE needs none at all, and the others need the sum below interrupt.
     * Example: BLUE (lock 6), threats at 3 and 10 with raw 4 and 8, interrupt 5: only the first
     * counts, and 4 < 5, so true.
     */
    public static boolean castWindow(GojoTechnique.Cast c, Foe f, int hitIn, boolean playerReaches,
                                     int[] threatIn, float[] threatRaw, float interrupt, int lead) {
        int lock = lockTicks(c);
        if (lock <= 0) return true;
        boolean dodge = f == Foe.PLAYER && c != GojoTechnique.Cast.RED_CLOSE
                ? playerReaches : !window(lock + Math.max(0, lead), hitIn);
        if (dodge) return false;
        float sum = 0.0f;
        int hot = 0;
        // Walks only as far as the shorter of the two parallel arrays.
        for (int i = 0; i < threatIn.length && i < threatRaw.length; i++) {
            int in = threatIn[i] < 0 ? 0 : threatIn[i];
            // A negative arrival counts as immediate. !(raw > 0) also skips NaN and non-positive
            // damage.
            if (in > lock || !(threatRaw[i] > 0.0f)) continue;
            sum += threatRaw[i];
            hot++;
        }
        return c == GojoTechnique.Cast.RED_CLOSE ? hot == 0 : sum < interrupt;
    }

    /**
     * Casts locking 30 ticks or more (MAX_BLUE, RED_CHANT, PURPLE, REPAIR) need load below
     * walkLoad, and either Infinity up or a foe that cannot reach.
     */
    public static boolean longOk(GojoTechnique.Cast c, float load, float walkLoad,
                                 boolean infinityUp, boolean foeReaches) {
        if (lockTicks(c) < 30) return true;
        return load < walkLoad && (infinityUp || !foeReaches);
    }

    /**
     * A value of -1 means the cast has no area to check, so collateral reports false.
     */
    public static double collateralRadius(GojoTechnique.Cast c, GojoConfig k) {
        return switch (c) {
            case RED, RED_CLOSE -> k.redRadius + 1.0;
            case MAX_BLUE -> k.maxBlueRadius;
            case RED_CHANT -> k.redRadius * 1.5 + 1.0;
            case PUSH -> k.pushRadius;
            default -> -1.0;
        };
    }

    public static boolean collateral(GojoTechnique.Cast c, double nearest, GojoConfig k) {
        double r = collateralRadius(c, k);
        return r >= 0.0 && nearest <= r;
    }

    public static boolean bystanderKind(boolean merchant, boolean golem, boolean ownedPet, boolean named) {
        return merchant || golem || ownedPet || named;
    }

    /**
     * A watcher is someone not in creative mode, not hit recently, and farther away than range.
     */
    public static boolean watcher(boolean creative, boolean hitRecently, double dist, double range) {
        return !creative && !hitRecently && dist > range;
    }

    public static final int READ_SKEW = 1;

    public static final int LONG_CAST = 30;

    /**
     * blueWant writes these same 4 and 12 bounds as literals.
     */
    public static final double BLUE_MIN = 4.0;
    public static final double BLUE_MAX = 12.0;

    /**
     * Same as the full form with closeOk false.
     */
    public static boolean blueWant(double d, boolean seen, boolean foeCrumbling, boolean unreachable,
                                   double blueRange) {
        return blueWant(d, seen, foeCrumbling, unreachable, blueRange, false);
    }

    /**
     * An unseen foe gets no Blue. An unreachable foe is judged by blueRange alone, even while
     * crumbling. Otherwise the distance must fall within 4..12 (0..12 with closeOk) and the foe
     * must not be crumbling.
     */
    public static boolean blueWant(double d, boolean seen, boolean foeCrumbling, boolean unreachable,
                                   double blueRange, boolean closeOk) {
        if (!seen) return false;
        if (unreachable) return d <= blueRange;
        return d >= (closeOk ? 0.0 : 4.0) && d <= 12.0 && !foeCrumbling;
    }

    /**
     * Close Blue applies only to BIG foes that are not NPCs, and only when the config enables it.
     */
    public static boolean blueCloseOk(SkillIn x, GojoConfig k) {
        return k.gojoNpcBlueClose && x.foe == Foe.BIG && !x.npcFoe;
    }

    /**
     * redWant's oncoming band. It writes 6 and 16 as literals and uses CHARGE_SPEED directly.
     * STILL_MIN starts the still band.
     */
    public static final double CHARGE_MIN = 6.0;
    public static final double CHARGE_MAX = 16.0;
    public static final double CHARGE_SPEED = 0.2;
    public static final double STILL_MIN = 12.0;
    public static final double STILL_MAX = 32.0;
    public static final double AFTER_SET_MIN = 4.0;
    public static final int AFTER_SET = 30;

    /**
     * chantWant needs at least 10 blocks against a crumbling foe, or 12 against a still one.
     */
    public static final double CHANT_MIN = 10.0, CHANT_STILL = 12.0;

    /**
     * unlimitedSeed needs the remnant within this distance of the foe.
     */
    public static final double UNLIMITED_FOE = 8.0;

    public static final int UNLIMITED_WALK_MAX = 30;

    public static final double UNLIMITED_WALK_PAD = 1.5;

    /**
     * Hard vetoes come first: unseen, fan occupied, out of range, or a player too close. An
     * unreachable foe then passes. Otherwise an oncoming foe, a still foe, or afterSet with d at
     * least 4 passes. Example: non-player at d 20 with a known foeCome of 0.01 is still (12..32,
     * below 0.05), so true.
     */
    public static boolean redWant(double d, boolean seen, double foeCome, boolean comeKnown,
                                  boolean afterSet, boolean unreachable,
                                  boolean player, double playerMin, double redRange,
                                  boolean fanOccupied) {
        if (!seen || fanOccupied || d > redRange) return false;
        if (player && d < playerMin) return false;
        if (unreachable) return true;
        boolean oncoming = comeKnown && d >= 6 && d <= 16 && foeCome >= CHARGE_SPEED;
        boolean still = comeKnown && d >= STILL_MIN && d <= 32 && foeCome < COME_SPEED;
        return oncoming || still || (afterSet && d >= 4);
    }

    /**
     * Bait and void prep (passed in as bait) beat everything except nobait and a fan that is not
     * the foe. A crumbling foe needs at least 9 ticks left and a closed counter; otherwise the
     * result follows finisherJust.
     */
    public static boolean zeroWant(boolean fanIsFoe, boolean foeCrumbling, int crumbleLeft,
                                   boolean counterOpen, boolean finisherJust,
                                   boolean bait, boolean nobait) {
        if (nobait || !fanIsFoe) return false;
        if (bait) return true;
        if (foeCrumbling) return crumbleLeft >= CRUMBLE_MIN && !counterOpen;
        return finisherJust;
    }

    public static final int CRUMBLE_MIN = 9;

    public static final int CHASE_TICKS = 50;

    public static final int LAUNCH_PUSH_TAIL = 2;

    /**
     * choose fires a launch only when launchRoll is below this.
     */
    public static final float LAUNCH_P = 0.25f;

    /**
     * Red chase wins over Blue only from this distance out.
     */
    public static final double CHASE_RED_MIN = 6.0;

    /**
     * A gap of 0 or less disables it.
     */
    public static boolean launchPushOnReset(Foe f, boolean npcFoe, boolean inOwnVoid, int gap) {
        return gap > 0 && f == Foe.BIG && !npcFoe && !inOwnVoid;
    }

    /**
     * Force.resist, raised to the configured floor when the owner is a GojoEntity.
     */
    public static double launchResist(@Nullable class_1297 owner, class_1297 e) {
        double r = Force.resist(e);
        if (owner instanceof GojoEntity) r = Math.max(r, GojoModule.CONFIG.gojoNpcLaunchFloor);
        return r;
    }

    /**
     * Also needs the fan to be the foe, and at least gap ticks since the last RED_CLOSE or PUSH.
     */
    public static boolean launchWant(Foe f, boolean npcFoe, boolean fanIsFoe,
                                     long sinceLaunch, int gap) {
        return gap > 0 && f == Foe.BIG && !npcFoe && fanIsFoe && sinceLaunch >= gap;
    }

    /**
     * Red and Blue skip the global skill gap while chasing a launched foe.
     */
    public static boolean chaseExempt(GojoTechnique.Cast c, SkillIn x) {
        return (c == GojoTechnique.Cast.RED || c == GojoTechnique.Cast.BLUE) && chasing(x);
    }

    /**
     * Ticks since the later of the last RED_CLOSE and PUSH. A missing entry counts as 10000,
     * meaning long ago.
     */
    public static long sinceLaunch(SkillIn x) {
        long clock = x.sinceUse.getOrDefault(GojoTechnique.Cast.RED_CLOSE, 10_000L);
        long push = x.sinceUse.getOrDefault(GojoTechnique.Cast.PUSH, 10_000L);
        return Math.min(clock, push);
    }

    /**
     * A launched BIG non-NPC foe counts as being chased for 50 ticks, while at least 4 blocks away
     * and outside the caster's own void.
     */
    public static boolean chasing(SkillIn x) {
        return x.foe == Foe.BIG && !x.npcFoe && !x.inOwnVoid
                && sinceLaunch(x) <= CHASE_TICKS && x.d >= 4.0;
    }

    public static final double MAXB_MIN = 4.0, MAXB_MAX = 10.0;

    public static final double MAXB_PLAYER_MIN = 6.0;

    public static final int MAXB_BOOM_START = 4;

    /**
     * PLAYER needs phase two or 60 hidden ticks, and d within 6..10. BIG, non-NPC, needs 0..4
     * ticks since boomSince started (a negative value fails) and d within 4..10. SMALL needs a
     * crowd of at least 3 within blueRange.
     */
    public static boolean maxBlueWant(Foe f, boolean npcFoe, double d, long boomSince,
                                      int crowdAtTarget, boolean phase2, int unreachTicks,
                                      double blueRange) {
        return switch (f) {
            case PLAYER -> (phase2 || unreachTicks >= HIDE_TICKS) && d >= MAXB_PLAYER_MIN && d <= MAXB_MAX;
            case BIG -> !npcFoe && boomSince >= 0 && boomSince <= MAXB_BOOM_START
                    && d >= MAXB_MIN && d <= MAXB_MAX;
            case SMALL -> crowdAtTarget >= CROWD_MIN && d <= blueRange;
        };
    }

    /**
     * The 0.30 literal equals CRUSH_HP. It also needs a wall behind the foe and the foe within
     * push radius.
     */
    public static boolean crushWant(float foeHpFrac, boolean wallBehind, double d, double pushRadius) {
        return foeHpFrac <= 0.30f && wallBehind && d <= pushRadius;
    }

    public static final int CROWD_MIN = 3;

    public static final int HIDE_TICKS = 60;

    public static final double CROWD_RADIUS = 6.0;

    public static final float CRUSH_HP = 0.3f;

    public static final double CRUSH_WALL = 1.5;

    /**
     * Pushes when at least 3 SMALL foes are around the caster.
     */
    public static boolean crowdPushWant(int smallAroundMe) {
        return smallAroundMe >= CROWD_MIN;
    }

    public static final double BAIT_RANGE = 4.0;

    public static final int BAIT_LEAD = 20;

    /**
     * Example: parryBait 80 makes bait due once 60 ticks have passed since the last parryable
     * moment. parryBait 10 clamps to 0, so bait is due at once. The foe must be a player within 4
     * blocks, and Infinity must be up.
     */
    public static boolean baitDue(boolean player, double d, boolean infinityUp, long sinceParryable,
                                  int parryBait, boolean nobait, boolean unreachable) {
        return !nobait && !unreachable && player && d <= 4.0 && infinityUp
                && sinceParryable >= Math.max(0, parryBait - BAIT_LEAD);
    }

    /**
     * Mutable bag of per-tick facts for choose. The defaults describe a quiet state: casts long
     * ago, no hit coming, full foe HP, Infinity up.
     */
    public static final class SkillIn {
        public Control control = Control.REAL;
        public Foe foe = Foe.BIG;
        public boolean npcFoe;
        public boolean test;
        public boolean phase2;
        public long fightAge = 10_000;
        public long sinceCast = 10_000;
        public @Nullable GojoTechnique.Cast lastCast;
        /**
         * A missing cast means never used: gates then skips minGap, and sinceLaunch reads 10000.
         */
        public final EnumMap<GojoTechnique.Cast, Long> sinceUse = new EnumMap<>(GojoTechnique.Cast.class);
        public boolean infinityUp = true;
        public float load;
        public float walkLoad = 0.5f;
        public float ce = 1500.0f;
        /**
         * Reserve CE kept back by affords. The caller can set it from ceReserve.
         */
        public float reserve = RESERVE;
        public float foeHpFrac = 1.0f;
        public double d = 8.0;
        public double foeCome;
        public boolean seen = true;
        public boolean comeKnown = true;
        public boolean foeCrumbling;
        public boolean counterOpen;
        public boolean finisherJust;
        public boolean afterSet;
        public boolean unreachable;
        public boolean fanOccupied;
        public boolean fanIsFoe;
        public boolean wallBehind;
        public int crumbleLeft;
        public int crowdAtTarget;
        public int smallAroundMe;
        public int unreachTicks;
        /**
         * A value of -1 means no boom start is known, and maxBlueWant then fails for BIG.
         */
        public long boomSince = -1;

        public int hitIn = HIT_NEVER;
        public int lead;
        public boolean playerReaches;
        public boolean foeReaches;
        /**
         * Parallel arrays: tick of arrival and raw damage of each incoming threat, read pairwise
         * by castWindow.
         */
        public int[] threatIn = new int[0];
        public float[] threatRaw = new float[0];

        /**
         * Double.MAX_VALUE means no bystander, so collateral reports false.
         */
        public double bystanderToSelf = Double.MAX_VALUE;
        public double bystanderToTarget = Double.MAX_VALUE;

        public boolean baitDue;

        public boolean dashWant;

        /**
         * Every cast starts ready. gates rejects any cast missing from the set.
         */
        public final EnumSet<GojoTechnique.Cast> ready = EnumSet.allOf(GojoTechnique.Cast.class);

        /**
         * Compared with gojoNpcBlueBias when both Red and Blue fit.
         */
        public float roll = 0.5f;

        /**
         * The default of 1.0 is not below LAUNCH_P, so the launch branch stays off unless the
         * caller rolls.
         */
        public float launchRoll = 1.0f;

        public boolean immortal;

        public boolean inOwnVoid;

        /**
         * A value of -1 means unknown. VOID_FINISH then ignores the time left in the void.
         */
        public int voidLeft = -1;

        public float foeHp = 100.0f;

        public int awayRun;

        public double foeReach = 2.0;

        public double foeSpeed = 0.30;

        public double bystanderToTube = Double.MAX_VALUE;

        /**
         * The opener form needs this to be 0.
         */
        public int purpleUses;

        public boolean remnant;

        public boolean remnantUsed;
        public double remnantFoe = Double.MAX_VALUE;

        public double remnantSelf;

        public double bystanderToRemnant = Double.MAX_VALUE;
        public boolean voidPrep;
    }

    /**
     * Result of choose. A null cast means stand by, and why labels the branch taken. windowWait is
     * set when a wanted cast passed gates but castWindow blocked it. lines and unlimited apply
     * only to PURPLE and unlimited RED.
     */
    public static final class Choice {
        public final @Nullable GojoTechnique.Cast cast;
        public final String why;

        public final boolean windowWait;
        public final int lines;

        public final boolean unlimited;

        Choice(@Nullable GojoTechnique.Cast cast, String why, boolean windowWait) {
            this(cast, why, windowWait, 0, false);
        }

        Choice(@Nullable GojoTechnique.Cast cast, String why, boolean windowWait, int lines, boolean unlimited) {
            this.cast = cast;
            this.why = why;
            this.windowWait = windowWait;
            this.lines = lines;
            this.unlimited = unlimited;
        }
    }

    /**
     * A Purple fired inside the caster's own void spends no reserve.
     */
    static float reserveFor(GojoTechnique.Cast c, SkillIn x) {
        return c == GojoTechnique.Cast.PURPLE && x.inOwnVoid ? 0.0f : x.reserve;
    }

    /**
     * Cheap checks come first: test phase, readiness, immortality, cost plus reserve, global gap
     * (with exemptions), per-cast gap, collateral, long casts. While bait is due, only RED_CLOSE
     * passes.
     */
    public static boolean gates(GojoTechnique.Cast c, SkillIn x, Tuning tn, GojoConfig k) {
        if (!testAllows(c, x.foe, x.test, x.fightAge, tn)) return false;
        if (!x.ready.contains(c)) return false;
        if (x.immortal && immortalBlocks(c)) return false;
        if (!affords(c, x.ce, cost(c, k), reserveFor(c, x))) return false;
        if (x.sinceCast < skillGap(x.foe, tn, x.phase2) && !gapExempt(x.lastCast, c, x.foe)
                && !chaseExempt(c, x)) return false;
        Long used = x.sinceUse.get(c);
        if (used != null && used < minGap(c, x.foe, tn)) return false;
        if (k.gojoNpcNoCollateral) {
            // PUSH radiates from the caster, so its collateral is measured to bystanders near
            // itself. Every other cast is measured at the target.
            double area = c == GojoTechnique.Cast.PUSH ? x.bystanderToSelf : x.bystanderToTarget;
            if (collateral(c, area, k)) return false;
        }
        if (!longOk(c, x.load, x.walkLoad, x.infinityUp, x.foeReaches)) return false;
        return !x.baitDue || c == GojoTechnique.Cast.RED_CLOSE;
    }

    /**
     * windowWait is an out-parameter shared across every candidate in one choose call. It is set
     * only when gates pass but the timing window fails.
     */
    private static boolean ok(GojoTechnique.Cast c, SkillIn x, Tuning tn, GojoConfig k, boolean[] windowWait) {
        if (!gates(c, x, tn, k)) return false;
        if (castWindow(c, x.foe, x.hitIn, x.playerReaches, x.threatIn, x.threatRaw,
                k.gojoCastInterruptDamage, x.lead)) {
            return true;
        }
        windowWait[0] = true;
        return false;
    }

    /**
     * Candidates are tried in fixed priority: Purple, unlimited Red, Max Blue, Push, zero
     * (bait/prep/crumble/finisher), zero launch, bait hold, chant, Red/Blue, Dash, Blue. The first
     * that wants and passes ok wins.
     */
    public static Choice choose(SkillIn x, Tuning tn, GojoConfig k) {
        if (!x.infinityUp) return new Choice(null, "noInfinity", false);
        if (x.foe == Foe.PLAYER && x.fightAge < holdTicks(tn)) return new Choice(null, "hold", false);
        boolean[] wait = {false};
        boolean player = x.foe == Foe.PLAYER;
        boolean nobait = x.control == Control.NOBAIT;
        PurpleForm pf = purpleForm(x, tn, k);
        if (pf != PurpleForm.NONE && ok(GojoTechnique.Cast.PURPLE, x, tn, k, wait)) {
            // A form was found, but purpleLines can still return -1 when no line count fits CE and
            // timing. In that case choice falls through.
            int l = purpleLines(pf, x, tn, k);
            if (l >= 0) return new Choice(GojoTechnique.Cast.PURPLE,
                    "purple " + pf.name().toLowerCase(Locale.ROOT) + " lines=" + l, false, l, false);
        }

        // Unlimited is judged by RED's gates and window, but it also needs PURPLE in the ready set
        // and CE for Red plus the unlimited cost plus the reserve.
        if (unlimitedWant(x.phase2, x.remnant, x.remnantUsed, x.remnantFoe, x.remnantSelf,
                x.bystanderToRemnant, k)
                && x.ready.contains(GojoTechnique.Cast.PURPLE)
                && x.ce >= k.redCost + k.unlimitedCost + x.reserve && !x.immortal
                && ok(GojoTechnique.Cast.RED, x, tn, k, wait)) {
            return new Choice(GojoTechnique.Cast.RED, "unlimited", false, 0, true);
        }
        if (maxBlueWant(x.foe, x.npcFoe, x.d, x.boomSince, x.crowdAtTarget, x.phase2,
                x.unreachTicks, k.blueRange)
                && ok(GojoTechnique.Cast.MAX_BLUE, x, tn, k, wait)) {
            String why = x.foe == Foe.SMALL ? "maxBlue crowd" : (x.foe == Foe.BIG ? "maxBlue boomStart" : "maxBlue hide");
            return new Choice(GojoTechnique.Cast.MAX_BLUE, why, false);
        }
        boolean crush = crushWant(x.foeHpFrac, x.wallBehind, x.d, k.pushRadius);
        if ((crush || crowdPushWant(x.smallAroundMe))
                && ok(GojoTechnique.Cast.PUSH, x, tn, k, wait)) {
            return new Choice(GojoTechnique.Cast.PUSH, crush ? "crush" : "crowdPush", false);
        }
        if (zeroWant(x.fanIsFoe, x.foeCrumbling, x.crumbleLeft, x.counterOpen, x.finisherJust,
                x.baitDue || x.voidPrep, nobait)
                && ok(GojoTechnique.Cast.RED_CLOSE, x, tn, k, wait)) {
            String why = x.baitDue ? "zero bait" : (x.voidPrep ? "zero voidPrep"
                    : (x.foeCrumbling ? "zero crumble" : "zero finisher"));
            return new Choice(GojoTechnique.Cast.RED_CLOSE, why, false);
        }
        if (!nobait && !x.foeCrumbling && !x.inOwnVoid
                && x.launchRoll < LAUNCH_P && launchWant(x.foe, x.npcFoe, x.fanIsFoe,
                sinceLaunch(x), k.gojoNpcLaunchGap)
                && ok(GojoTechnique.Cast.RED_CLOSE, x, tn, k, wait)) {
            return new Choice(GojoTechnique.Cast.RED_CLOSE, "zero launch", false);
        }
        // Nothing above fired while bait is due, so the caster holds still and passes along
        // whether a window blocked a candidate.
        if (x.baitDue) return new Choice(null, "bait", wait[0]);
        if (chantWant(x.phase2, x.d, x.seen, x.foeCrumbling, x.foeCome, x.comeKnown, k.redRange)
                && ok(GojoTechnique.Cast.RED_CHANT, x, tn, k, wait)) {
            return new Choice(GojoTechnique.Cast.RED_CHANT, x.foeCrumbling ? "chant crumble" : "chant still", false);
        }
        boolean chasing = chasing(x);
        // An active chase is treated like afterSet, so Red fires at 4 blocks or more.
        boolean redOk = redWant(x.d, x.seen, x.foeCome, x.comeKnown, x.afterSet || chasing, x.unreachable,
                player, k.gojoNpcRedMinDistPlayer, k.redRange, x.fanOccupied)
                && ok(GojoTechnique.Cast.RED, x, tn, k, wait);
        boolean blueOk = blueWant(x.d, x.seen, x.foeCrumbling, x.unreachable, k.blueRange, blueCloseOk(x, k))
                && ok(GojoTechnique.Cast.BLUE, x, tn, k, wait);
        if (redOk && blueOk && chasing && x.d >= CHASE_RED_MIN) {
            return new Choice(GojoTechnique.Cast.RED, "red chase", false);
        }
        // Example: blue bias 0.4 and roll 0.3 pick BLUE, while roll 0.5 picks RED.
        if (redOk && blueOk) {
            return new Choice(x.roll < k.gojoNpcBlueBias ? GojoTechnique.Cast.BLUE : GojoTechnique.Cast.RED,
                    "nearMid", false);
        }
        if (redOk) {
            return new Choice(GojoTechnique.Cast.RED, x.unreachable ? "red reach"
                    : (x.afterSet ? "red afterSet" : (chasing ? "red chase" : "red")), false);
        }
        // Dash ranks below any Red but above plain Blue.
        if (x.dashWant && ok(GojoTechnique.Cast.DASH, x, tn, k, wait)) {
            return new Choice(GojoTechnique.Cast.DASH, "dash", false);
        }
        if (blueOk) {
            return new Choice(GojoTechnique.Cast.BLUE, x.unreachable ? "blue reach" : "blue", false);
        }
        // "window" means some candidate was held only by timing.
        return new Choice(null, wait[0] ? "window" : "-", wait[0]);
    }

    public static final int PRESIGN_TICKS = 20;

    public static final int PRESIGN_RETRY = 100;

    public static final int PRESIGN_WAIT_MAX = 20;

    public static final int IMMORTAL_WINDOW = 40;

    public static final int IMMORTAL_HITS = 2;

    public static final int IMMORTAL_HOLD = 100;

    public static final double VOID_REACH = 10.0;

    /**
     * A player closer than this gets a zero first, before any presign.
     */
    public static final double PRESIGN_MIN_DIST = 9.0;

    public static final double FLASH_CROWD_RANGE = 12.0;

    public static final int FLASH_AFTER_PUSH = 10;

    public static final int BEING_HIT = 20;

    /**
     * Domain step: zero first, presign, sign, wait for a window, or nothing.
     */
    public enum DomainAct {
        NONE,
        ZERO_FIRST,
        PRESIGN,
        SIGN,
        WAIT
    }

    /**
     * Domain radius plus a 2-block margin.
     */
    public static double presignRange(boolean flash, GojoConfig k) {
        return (flash ? k.flashRadius : k.voidRadius) + 2.0;
    }

    public static boolean presignNeeded(int playersInRange) {
        return playersInRange > 0;
    }

    public static boolean presignCounts(boolean byPlayer, boolean stopped, boolean passed) {
        return passed || (byPlayer && stopped);
    }

    /**
     * A max of 0 or less turns the give-up off.
     */
    public static boolean voidGivenUp(int presignFails, int max) {
        return max > 0 && presignFails >= max;
    }

    // Hit repeatedly while staying at full health.
    public static boolean immortal(int hitsInWindow, float hpAtStart, float hpNow, float maxHp) {
        // The 0.01 tolerance absorbs float noise. For example, maxHp 20 and hpNow 19.995 still
        // count as full. Both the start and the current HP must be full.
        return hitsInWindow >= IMMORTAL_HITS && hpAtStart >= maxHp - 0.01f && hpNow >= maxHp - 0.01f;
    }

    public static boolean immortalBlocks(GojoTechnique.Cast c) {
        return c == GojoTechnique.Cast.PURPLE || c == GojoTechnique.Cast.MAX_BLUE
                || c == GojoTechnique.Cast.VOID || c == GojoTechnique.Cast.FLASH;
    }

    /**
     * Mutable inputs for domainPlan, with the same conventions as SkillIn.
     */
    public static final class DomainIn {
        public Control control = Control.REAL;
        public Foe foe = Foe.BIG;
        public boolean npcFoe;
        public boolean immortal;
        public boolean test;
        public boolean phase2;
        public boolean infinityUp = true;
        public boolean voidBlocked;
        public boolean flashBlocked;
        public boolean voidReady = true;
        public long fightAge = 10_000;
        public long now = 10_000;
        /**
         * The default of -1 never exceeds now, so no retry delay applies.
         */
        public long retryAt = -1;
        public long sinceCast = 10_000;
        public @Nullable GojoTechnique.Cast lastCast;
        public float ce = 1500.0f;
        public float load;
        public float walkLoad = 0.5f;
        public float resetLoad = 0.75f;
        public float foeHpFrac = 0.3f;
        public float reserve = RESERVE;
        public double d = 4.0;

        public int hitIn = HIT_NEVER;
        public int lead;
        public boolean playerReaches;
        public int[] threatIn = new int[0];
        public float[] threatRaw = new float[0];
        public int voidsThisFight;
        public boolean givenUp;

        public int playersVoidRange;
        public int playersFlashRange;
        /**
         * Distance to the nearest bystander, checked against the domain radius plus 2.
         */
        public double shieldDist = Double.MAX_VALUE;

        public int crowd;

        public boolean maxBlueReady;

        public boolean maxBlueBlocked;

        public boolean beingHit;

        public boolean presignDone;
    }

    public static final class DomainChoice {
        public final DomainAct act;
        public final boolean flash;
        public final String why;

        public DomainChoice(DomainAct act, boolean flash, String why) {
            this.act = act;
            this.flash = flash;
            this.why = why;
        }
    }

    /**
     * Uses the fixed RESERVE_VOID floor rather than affords with voidCost. It also requires
     * Infinity up, load below resetLoad, and the foe within 10 blocks.
     */
    public static boolean voidAllowed(DomainIn x, Tuning tn, GojoConfig k) {
        if (!testAllows(GojoTechnique.Cast.VOID, x.foe, x.test, x.fightAge, tn)) return false;
        if (x.voidBlocked || !x.voidReady || x.now < x.retryAt) return false;
        if (x.immortal) return false;
        if (x.ce < RESERVE_VOID) return false;
        if (x.load >= x.resetLoad) return false;
        if (!x.infinityUp) return false;
        if (x.d > 10.0) return false;
        if (k.gojoNpcNoCollateral && x.shieldDist <= k.voidRadius + 2.0) return false;
        if (x.sinceCast < skillGap(x.foe, tn, x.phase2)
                && !gapExempt(x.lastCast, GojoTechnique.Cast.VOID, x.foe)) return false;
        return switch (x.foe) {
            // Players need phase two and a void count below voidPerFight, so LESSON's default of 0
            // never opens a void. A given-up flag also blocks it.
            case PLAYER -> x.phase2 && x.voidsThisFight < tn.voidPerFight && !x.givenUp;
            // BIG foes qualify below an HP cap that differs for NPC foes. SMALL foes never
            // qualify.
            case BIG -> x.foeHpFrac <= (x.npcFoe ? k.gojoNpcVoidCapNpc : k.gojoNpcVoidFinishHp);
            case SMALL -> false;
        };
    }

    /**
     * Unlike the void, this uses affords with the normal reserve and needs a crowd. It prefers
     * Flash when Max Blue is not ready, is blocked, or the caster is being hit.
     */
    public static boolean flashAllowed(DomainIn x, Tuning tn, GojoConfig k) {
        if (!testAllows(GojoTechnique.Cast.FLASH, x.foe, x.test, x.fightAge, tn)) return false;
        if (x.flashBlocked || !x.voidReady || x.now < x.retryAt) return false;
        if (x.immortal || !x.infinityUp) return false;
        if (!affords(GojoTechnique.Cast.FLASH, x.ce, k.flashCost, x.reserve)) return false;
        if (x.crowd < k.gojoNpcFlashCrowd) return false;
        if (k.gojoNpcNoCollateral && x.shieldDist <= k.flashRadius + 2.0) return false;
        if (x.sinceCast < skillGap(x.foe, tn, x.phase2)
                && !gapExempt(x.lastCast, GojoTechnique.Cast.FLASH, x.foe)) return false;
        return !x.maxBlueReady || x.maxBlueBlocked || x.beingHit;
    }

    public static boolean flashTiming(DomainIn x, GojoConfig k) {
        // Within 40 ticks after a PUSH, the timing window is skipped.
        if (x.lastCast == GojoTechnique.Cast.PUSH && x.sinceCast <= 40) return true;
        return castWindow(GojoTechnique.Cast.FLASH, x.foe, x.hitIn, x.playerReaches,
                x.threatIn, x.threatRaw, k.gojoCastInterruptDamage, x.lead);
    }

    /**
     * Void is considered before Flash. For a player inside 9 blocks with no presign done yet,
     * ZERO_FIRST comes before PRESIGN. The sign is placed only when castWindow allows it;
     * otherwise the result is WAIT.
     */
    public static DomainChoice domainPlan(DomainIn x, Tuning tn, GojoConfig k) {
        if (voidAllowed(x, tn, k)) {
            boolean pre = presignNeeded(x.playersVoidRange) && !x.presignDone;
            if (x.foe == Foe.PLAYER && x.d < PRESIGN_MIN_DIST && !x.presignDone) {
                return new DomainChoice(DomainAct.ZERO_FIRST, false, "void zeroFirst");
            }
            if (pre) return new DomainChoice(DomainAct.PRESIGN, false, "void presign");
            if (castWindow(GojoTechnique.Cast.VOID, x.foe, x.hitIn, x.playerReaches,
                    x.threatIn, x.threatRaw, k.gojoCastInterruptDamage, x.lead)) {
                return new DomainChoice(DomainAct.SIGN, false, "void");
            }
            return new DomainChoice(DomainAct.WAIT, false, "void window");
        }
        if (flashAllowed(x, tn, k)) {
            if (presignNeeded(x.playersFlashRange) && !x.presignDone) {
                return new DomainChoice(DomainAct.PRESIGN, true, "flash presign");
            }
            if (flashTiming(x, k)) {
                return new DomainChoice(DomainAct.SIGN, true,
                        x.lastCast == GojoTechnique.Cast.PUSH ? "flash afterPush" : "flash");
            }
            return new DomainChoice(DomainAct.WAIT, true, "flash window");
        }
        return new DomainChoice(DomainAct.NONE, false, "-");
    }

    /**
     * Example: d 6, reach 2 and speed 0.5 give 8 ticks to close; with paralysis 10 the result is
     * 10. Speed is floored at 0.05.
     */
    public static int safeLeft(int paralysisLeft, int staggerLeft, double d, double foeReach, double foeSpeed) {
        int closing = (int) Math.floor(Math.max(0.0, d - foeReach) / Math.max(0.05, foeSpeed));
        return Math.max(closing, Math.max(paralysisLeft, staggerLeft));
    }

    /**
     * Example: repairTicks 60, progress 20 and safe 40 give true. A repairTicks of 0 or less is
     * false.
     */
    public static boolean repairOk(int safe, int progress, int repairTicks) {
        return repairTicks > 0 && safe >= repairTicks - Math.max(0, progress);
    }

    /**
     * Owners that are not NPCs cap only players. NPC owners use separate caps for players and NPC
     * targets, and 0 for anything else.
     */
    public static float stopCap(boolean npcOwner, boolean player, boolean npcTarget,
                                float techCap, float npcPlayerCap, float npcNpcCap) {
        if (!npcOwner) return player ? techCap : 0.0f;
        if (player) return npcPlayerCap;
        if (npcTarget) return npcNpcCap;
        return 0.0f;
    }

    /**
     * FLEE applies only within this distance.
     */
    public static final double PURPLE_FLEE_MAX = 48.0;

    public static final double PURPLE_FLEE_SPEED = 0.10;

    public static final double PURPLE_NEAR_CANCEL = 6.0;

    /**
     * The foe must have run away for this many ticks before FLEE applies.
     */
    public static final int PURPLE_FLEE_TICKS = 20;

    public static final int PURPLE_STOP_PAD = 12;

    /**
     * Inside its own void, Purple finishes once the void has at most this many ticks left.
     */
    public static final int PURPLE_VOID_LEFT = 60;

    /**
     * The opener applies only before this fight age.
     */
    public static final int PURPLE_OPENER_AGE = 100;

    public enum PurpleForm {
        NONE,
        FLEE,
        STOPPED,
        VOID_FINISH,
        OPENER
    }

    /**
     * The foe's reach plus 50 ticks of its speed. Example: reach 2 and speed 0.3 give 17, which
     * beats a key of 10.
     */
    public static double purpleMinDist(double key, double foeReach, double foeSpeed) {
        return Math.max(key, foeReach + foeSpeed * 50.0);
    }

    /**
     * Zero lines hold 36 ticks. Line counts above the table length reuse its last entry.
     */
    public static int purpleHoldTicks(int lines) {
        return lines <= 0 ? 36 : GojoTechnique.PURPLE_LINE[Math.min(lines, GojoTechnique.PURPLE_LINE.length) - 1];
    }

    /**
     * Example: bonus 0.25 with 2 lines gives 1.5, which reaches 1.449, so 18; with 1 line it gives
     * 1.25, so 14.
     */
    public static int purpleFlick(int lines, GojoConfig k) {
        return 1.0f + k.purpleLineBonus * lines >= 1.449f ? 18 : 14;
    }

    /**
     * Example: bonus 0.25 with 2 lines gives 1.5 + 0.75 + 1 = 3.25.
     */
    public static double purpleTubeRadius(int lines, GojoConfig k) {
        return 1.5 + 1.5 * k.purpleLineBonus * lines + 1.0;
    }

    /**
     * Inside the caster's own void, only VOID_FINISH is possible: the foe must be crumbling, some
     * line count must fit, and either the damage kills or the void is closing. Outside, the foe
     * must be seen, in the distance band and clear of bystanders. Then the checks run FLEE, the
     * LESSON cutoff, STOPPED, and the opener.
     */
    public static PurpleForm purpleForm(SkillIn x, Tuning tn, GojoConfig k) {
        if (x.immortal) return PurpleForm.NONE;
        if (x.inOwnVoid) {
            if (!x.foeCrumbling) return PurpleForm.NONE;
            int l = purpleLines(PurpleForm.VOID_FINISH, x, tn, k);
            if (l < 0) return PurpleForm.NONE;
            // Example: purpleDamage 40, bonus 0.25 and 2 lines give 60.
            float damage = k.purpleDamage * (1.0f + k.purpleLineBonus * l);
            if (x.foeHp <= damage || (x.voidLeft >= 0 && x.voidLeft <= PURPLE_VOID_LEFT)) {
                return PurpleForm.VOID_FINISH;
            }
            return PurpleForm.NONE;
        }
        if (!x.seen) return PurpleForm.NONE;
        if (x.d < purpleMinDist(k.gojoNpcPurpleMinDist, x.foeReach, x.foeSpeed)
                || x.d > k.purpleRange) return PurpleForm.NONE;
        // The bystander check uses the tuning's player line count, whatever line count is later
        // chosen.
        if (x.bystanderToTube <= purpleTubeRadius(Math.max(0, tn.purpleLinesPlayer), k)) {
            return PurpleForm.NONE;
        }
        if (x.awayRun >= PURPLE_FLEE_TICKS && x.d <= PURPLE_FLEE_MAX) {
            return PurpleForm.FLEE;
        }
        if (tn.purpleFleeOnly) return PurpleForm.NONE;
        if (x.foeCrumbling && x.crumbleLeft >= 48) return PurpleForm.STOPPED;
        if (tn.purpleOpener && x.purpleUses == 0 && x.fightAge < PURPLE_OPENER_AGE
                && x.comeKnown && x.foeCome < COME_SPEED) {
            return PurpleForm.OPENER;
        }
        return PurpleForm.NONE;
    }

    // Most lines affordable that still finish before the next hit (and before the void closes).
    public static int purpleLines(PurpleForm f, SkillIn x, Tuning tn, GojoConfig k) {
        // FLEE and STOPPED add lines only against a phase-two player; otherwise they try only 0
        // lines.
        int max = switch (f) {
            case FLEE, STOPPED -> x.foe == Foe.PLAYER && x.phase2 ? Math.max(0, tn.purpleLinesPlayer) : 0;
            case OPENER -> 2;
            case VOID_FINISH -> GojoTechnique.PURPLE_LINE.length;
            case NONE -> -1;
        };
        if (max < 0) return -1;
        float reserve = f == PurpleForm.VOID_FINISH ? 0.0f : x.reserve;
        // Searches downward, so the first fit is the most lines. Example: cost 300, lineCost 100,
        // reserve 350, ce 800: 2 lines needs 850, so it is skipped, and 1 line fits at 750.
        for (int l = Math.min(max, GojoTechnique.PURPLE_LINE.length); l >= 0; l--) {
            float cost = k.purpleCost + k.purpleLineCost * l;
            if (x.ce < cost + reserve) continue;
            int dur = purpleHoldTicks(l) + purpleFlick(l, k);
            // Against non-players, the hold and flick must end before the next hit. Player fights
            // skip this check.
            if (x.foe != Foe.PLAYER && x.hitIn < dur + 1) continue;
            if (f == PurpleForm.VOID_FINISH && x.voidLeft >= 0 && x.voidLeft < dur + 1) continue;
            return l;
        }
        return -1;
    }

    public static final float PHASE2_GAP_MUL = 0.75f;

    public static final float PHASE2_BF_BONUS = 0.05f;

    /**
     * Phase two only. Chant at 10+ blocks against a crumbling foe, or 12+ against a still foe.
     */
    public static boolean chantWant(boolean phase2, double d, boolean seen,
                                    boolean foeCrumbling, double foeCome,
                                    boolean comeKnown, double redRange) {
        if (!phase2 || !seen || d > redRange) return false;
        return (foeCrumbling && d >= CHANT_MIN) || (comeKnown && d >= CHANT_STILL && foeCome < COME_SPEED);
    }

    /**
     * Adds to the seed that the caster is itself outside the unlimited radius around the remnant.
     */
    public static boolean unlimitedWant(boolean phase2, boolean remnant, boolean used,
                                        double remnantFoe, double remnantSelf, double bystanderToRemnant,
                                        GojoConfig k) {
        return unlimitedSeed(phase2, remnant, used, remnantFoe, bystanderToRemnant, k)
                && remnantSelf >= k.unlimitedRadius;
    }

    /**
     * Needs an unused phase-two remnant within 8 blocks of the foe. When collateral is off, no
     * bystander may be within the radius.
     */
    public static boolean unlimitedSeed(boolean phase2, boolean remnant, boolean used,
                                        double remnantFoe, double bystanderToRemnant, GojoConfig k) {
        return phase2 && remnant && !used && remnantFoe <= UNLIMITED_FOE
                && (!k.gojoNpcNoCollateral || bystanderToRemnant > k.unlimitedRadius);
    }

    /**
     * The done flag latches, so phase two starts once.
     */
    public static boolean phase2Now(Tuning tn, boolean done, float hpFrac) {
        return tn.phase2 && !done && hpFrac <= tn.phase2Hp;
    }

    public static final int SMUG_EVERY = 600;

    public static final float SMUG_HP = 0.25f;

    /**
     * Big hits on a non-SMALL foe at or below 25% HP, outside the test, at most once per 600
     * ticks.
     */
    public static boolean smugWant(Foe f, boolean test, boolean bigHit, boolean foeAlive,
                                   float foeHpFrac, long sinceLastSmug) {
        return bigHit && foeAlive && f != Foe.SMALL && !test
                && foeHpFrac <= SMUG_HP && sinceLastSmug >= SMUG_EVERY;
    }

    public static final int TAUNT_GAP = 300;
    public static final double SAY_RANGE = 24.0;
    public static final String[] LINES = {"beckon", "next", "domain", "phase2", "smug"};
    /**
     * Indices into LINES. They double as bit positions in saidMask.
     */
    public static final int LINE_BECKON = 0, LINE_NEXT = 1, LINE_DOMAIN = 2, LINE_PHASE2 = 3, LINE_SMUG = 4;

    public static boolean taunt(int line) {
        return line == LINE_BECKON || line == LINE_NEXT || line == LINE_SMUG;
    }

    /**
     * The domain line bypasses the enabled flag and the mask. Other lines play once per mask, and
     * taunts need 300 ticks since the last taunt. Example: mask 0b1 (beckon said) allows next once
     * sinceTaunt is at least 300.
     */
    public static boolean sayNow(boolean enabled, int saidMask, int line, long sinceTaunt) {
        if (line == LINE_DOMAIN) return true;
        return enabled && (saidMask & (1 << line)) == 0 && (!taunt(line) || sinceTaunt >= TAUNT_GAP);
    }

    // Finds the pre-armor damage that lands the scaled technique damage after the player's armor.
    public static float techVsPlayer(class_1657 t, class_1282 src, float raw, float mul, float armorExp) {
        // Non-positive or NaN damage, or a multiplier of 1 or more, passes through unchanged.
        if (!(raw > 0.0f) || mul >= 1.0f) return raw;
        float scaled = raw * mul;
        // Tag field_42241 on the source zeroes tgh. Tags field_42243 or field_42245 zero prot.
        float tgh = src.method_48789(class_8103.field_42241) ? 0.0f : t.method_6096();
        float armor = (float) t.method_26825(class_5134.field_23725);
        int prot = src.method_48789(class_8103.field_42243) || src.method_48789(class_8103.field_42245)
                ? 0 : class_1890.method_8219(t.method_5661(), src);
        float afterOnce = Combat.armorLeft(raw, tgh, armor, prot);
        // If armor removes nothing, the scaled damage is used directly.
        if (afterOnce >= raw) return scaled;
        // Goal after armor: the difficulty-scaled damage times the armor's pass-through ratio
        // raised to armorExp.
        float target = Combat.difficultyScale(t, src, scaled)
                * (float) Math.pow(afterOnce / raw, armorExp);
        // 32 halvings of [0, 25 × target]: lo rises when armorLeft(mid) falls short of target,
        // otherwise hi drops. hi is then unscaled and returned.
        float lo = 0.0f, hi = target * 25.0f;
        for (int iter = 0; iter < 32; iter++) {
            float mid = (lo + hi) / 2.0f;
            if (Combat.armorLeft(mid, tgh, armor, prot) < target) lo = mid; else hi = mid;
        }
        return Combat.difficultyUnscale(t, src, hi);
    }

    /**
     * Record of the last adjusted technique hit: source, victim id, world time, raw amount and
     * interrupt value.
     */
    private static final class TechHit {
        final class_1282 src;
        final int victim;
        final long time;
        final float raw;
        final float interrupt;

        TechHit(class_1282 src, int victim, long time, float raw, float interrupt) {
            this.src = src;
            this.victim = victim;
            this.time = time;
            this.raw = raw;
            this.interrupt = interrupt;
        }
    }

    /**
     * A single slot shared by every entity. Each techDamage call overwrites it.
     */
    private static @Nullable TechHit lastTech;

    static void clearTech() {
        lastTech = null;
    }

    /**
     * The source must be the same object, and a given victim must match both the stored id and the
     * stored world time. A null victim skips that match.
     */
    private static @Nullable TechHit techHit(@Nullable class_1309 victim, class_1282 src) {
        TechHit r = lastTech;
        if (r == null || r.src != src) return null;
        if (victim != null && (victim.method_5628() != r.victim || victim.method_37908().method_8510() != r.time)) {
            return null;
        }
        return r;
    }

    public static float techRaw(class_1309 victim, class_1282 src, float amount) {
        TechHit r = techHit(victim, src);
        // Without a matching record, falls back to Combat.rawIncoming.
        return r != null ? r.raw : Combat.rawIncoming(victim, src, amount);
    }

    public static float techInterrupt(class_1282 src, float amount) {
        TechHit r = techHit(null, src);
        return r != null ? r.interrupt : amount;
    }

    /**
     * Applies only to a GojoEntity attacker hitting a class_1657 with positive damage. It records
     * the unscaled amount and an interrupt value scaled by min(1, mul) for later lookups by
     * techRaw and techInterrupt.
     */
    public static float techDamage(@Nullable class_1309 attacker, class_1297 target, class_1282 src, float amount) {
        if (!(attacker instanceof GojoEntity t) || !(target instanceof class_1657 pl) || !(amount > 0.0f)) {
            return amount;
        }
        float mul = t.tuning().techVsPlayerMul;
        float out = techVsPlayer(pl, src, amount, mul, Quatero.CONFIG.npcVsPlayerArmorExp);
        lastTech = new TechHit(src, pl.method_5628(), pl.method_37908().method_8510(), amount,
                Combat.difficultyScale(pl, src, amount * Math.min(1.0f, mul)));
        return out;
    }

    /**
     * Blocks only a switch from a live foe to another non-null foe sooner than switchTicks. A
     * value of 0 or less disables it.
     */
    public static boolean switchBlocked(boolean curLive, boolean sameFoe, boolean toNull, long sinceLastSwitch,
                                        int switchTicks) {
        return switchTicks > 0 && curLive && !sameFoe && !toNull && sinceLastSwitch < switchTicks;
    }

    /**
     * GojoEntity owners get rule 0 while gojoNpcBlocks is off.
     */
    public static int blockRule(@Nullable class_1297 owner, int rule) {
        return owner instanceof GojoEntity && !GojoModule.CONFIG.gojoNpcBlocks ? 0 : rule;
    }

    public static final int CHANT_LONG = 20;

    public enum Counter {
        NONE,
        FIST,
        RED,
        SIDESTEP
    }

    public static final double RED_SPEED = 3.0;

    public static final int SIDESTEP_MAX_LEFT = 14;

    public static final int SIDESTEP_MIN_LEFT = 3;

    /**
     * Once a sign is seen, fist only after react ticks and within reach. For chants longer than 20
     * ticks, fist when in reach; otherwise Red if it lands before the chant ends, otherwise a
     * sidestep with 3..14 ticks left. Example: d 9 gives impact 3, so Red needs chantLeft of at
     * least 18 or an unknown value of -1.
     */
    public static Counter counter(int signAge, int busyAge, int chantLeft, boolean reach,
                                  boolean redOk, double d, double redRange, boolean sideFree, int react) {
        if (signAge >= 0) {
            return (signAge >= react && reach) ? Counter.FIST : Counter.NONE;
        }
        if (busyAge <= CHANT_LONG) return Counter.NONE;
        if (reach) return Counter.FIST;
        int impact = (int) Math.ceil(Math.max(0.0, d) / RED_SPEED);
        boolean beatsRed = chantLeft < 0 || chantLeft >= lockTicks(GojoTechnique.Cast.RED) + impact + 1;
        if (redOk && beatsRed && d <= redRange) return Counter.RED;
        if (sideFree && chantLeft >= SIDESTEP_MIN_LEFT && chantLeft <= SIDESTEP_MAX_LEFT) {
            return Counter.SIDESTEP;
        }
        return Counter.NONE;
    }

    // Remaining chant ticks, extrapolated from elapsed ticks and progress out of 255.
    public static int chantLeft(int progress255, int busyAge) {
        // Outside 1..254 progress, or with no elapsed ticks, the result is -1. Example: progress
        // 64 after 10 ticks gives round(39.84) = 40 total, so 30 left.
        if (progress255 <= 0 || progress255 >= 255 || busyAge <= 0) return -1;
        return Math.max(0, (int) Math.round(busyAge * 255.0 / progress255) - busyAge);
    }

    /**
     * Like signing, but progress 0 also gives -1.
     */
    public static int viewProgress(int view) {
        int p = view & 255;
        return (view >> 8) == 3 && p > 0 && p < 255 ? p : -1;
    }

    public static final float SKIN_SWAP_TICKS = 4.0f;
    public static final float SKIN_BACK_TICKS = 8.0f;

    /**
     * blind == 2 unveils after 4 ticks and latches; otherwise the unveil lingers for under 8
     * ticks.
     */
    public static boolean skinUnveiled(boolean was, int blind, float since) {
        if (blind == 2) return was || since >= SKIN_SWAP_TICKS;
        return was && since < SKIN_BACK_TICKS;
    }

    public static final float EYE_GLOW_DOWN = 0.35f, EYE_GLOW_MAX = 1.0f;

    /**
     * Never goes below the shown value and is clamped to 0..1. Example: shown 0.2 with blind 2
     * gives 0.35, and shown 0.6 stays 0.6.
     */
    public static float eyeGlow(int blind, float shown) {
        float target = blind == 2 ? EYE_GLOW_DOWN : 0.0f;
        return Math.max(0.0f, Math.min(EYE_GLOW_MAX, Math.max(shown, target)));
    }

}
