package net.quatero.survival.curse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.curse.tech.InnateWarp;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Boss curse that carries a finger: spear strikes, charged bullets and
 * self-bursts, a front shield, regeneration and healing pulses, and a warp
 * field around its home. Owned, it guards its owner against projectiles and
 * casts fields for them.
 */
public class FingerBearer extends BossCurse {
    static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.finger_bearer.idle");
    static final RawAnimation WALK_A = RawAnimation.begin().thenLoop("animation.finger_bearer.walk");
    static final RawAnimation EMERGE_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.emerge");
    static final RawAnimation SPEAR_WINDUP_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.spear_windup");
    static final RawAnimation SPEAR_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.spear");
    static final RawAnimation SPEAR3_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.spear3");
    static final RawAnimation SHOOT_WINDUP_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.shoot_windup");
    static final RawAnimation SHOOT_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.shoot");
    static final RawAnimation SHOOT3_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.shoot3");
    static final RawAnimation BURST_WINDUP_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.burst_windup");
    static final RawAnimation BURST_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.burst");
    static final RawAnimation SHIELD_A = RawAnimation.begin().thenLoop("animation.finger_bearer.shield");
    static final RawAnimation SHIELD_BREAK_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.shield_break");
    static final RawAnimation STUN_A = RawAnimation.begin().thenLoop("animation.finger_bearer.stun");
    static final RawAnimation RECOVER_A = RawAnimation.begin().thenLoop("animation.finger_bearer.recover");
    static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.death");
    static final RawAnimation PULSE_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.pulse");
    static final RawAnimation PULSE_STOP_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.pulse_stop");
    static final RawAnimation SWEEP_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.sweep");
    static final RawAnimation AWAKEN_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.awaken");
    static final RawAnimation GUARD_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.guard");
    static final RawAnimation WARP_A = RawAnimation.begin().thenPlayAndHold("animation.finger_bearer.warp");

    /** Rule cue fired when a pulse starts. */
    public static final int CUE_PULSE = 1;

    /** Status bits in {@link #flags()}. */
    public static final int F_REGEN = 1;
    public static final int F_PULSE = 2;
    public static final int F_STOPPED = 4;
    public static final int F_HOLLOW = 8;
    public static final int F_PULSE_STOP = 16;
    public static final int F_BROKEN = 32;

    private static final class_2940<Byte> SHIELD =
        class_2945.method_12791(FingerBearer.class, class_2943.field_13319);
    /** {@link #flags}, synced to the client. */
    private static final class_2940<Byte> FLAGS =
        class_2945.method_12791(FingerBearer.class, class_2943.field_13319);

    /** Spear strikes landed. */
    public int spears;
    /** Spear combos started. */
    public int combos;
    /** Charged shots fired. */
    public int blasts;
    /** Foes the shots reached. */
    public int blastHits;
    /** Self-bursts fired. */
    public int bursts;
    /** Foes the bursts reached. */
    public int burstHits;
    /** Hits the front shield absorbed. */
    public int shieldBlocks;
    /** Times the shield broke. */
    public int shieldBreaks;
    /** Pulses begun. */
    public int pulses;
    /** Pulses stopped by chest damage. */
    public int pulseStops;
    /** Domains swept. */
    public int sweeps;
    /** Projectiles an owned bearer guarded against. */
    public int guards;
    /** Fields an owned bearer cast. */
    public int warps;
    /** Tick of the last shield block; blocks are at least ten ticks apart. */
    private int shieldHitAge = -1000;
    /** HP healed by pulses, lifetime. */
    public float pulseHealed;
    /** HP healed by regeneration, lifetime. */
    public float regenHealed;
    /** Where the last self-burst fired, if any. */
    @Nullable
    public class_243 burstAtLast;
    /** Fingers collected into a mission. */
    public int fingerCollected;

    private int cooldown, blastCd, burstCd;
    /** Tick the shield comes back, -1 when none is pending. */
    private int shieldRegenAt = -1;
    /** Tick the post-break window ends, -1 when not broken. */
    private int breakUntil = -1;
    /** Spear strikes dealt in the current combo. */
    private int comboAt;
    /** Guards left before the guard needs to recover. */
    private int guardLeft;
    /** Ticks until the guard returns after a break. */
    private int guardCd;
    /** Ticks until this Bearer casts a field again. */
    private int fieldCd;
    /** Paces the stitch sound to every third heal. */
    private int stitchCd;
    /** Regen is stopped by a soul hit until this tick. */
    private int soulStopUntil = Integer.MIN_VALUE >> 1;
    /** Regen is stopped by a stopped pulse until this tick. */
    private int pulseStopUntil = Integer.MIN_VALUE >> 1;
    /** Last tick regeneration healed. */
    private int regenAt = Integer.MIN_VALUE >> 1;
    /** Quarters of health lost so far, at most three; each one widens the field. */
    private int lostMax;
    private boolean chase;
    private boolean lastBurst;
    private boolean swept;
    private boolean pulsed1;
    private boolean pulsed2;
    /** An awakening waits for the emerge or the pulse to finish. */
    private boolean pendingAwaken;
    private boolean burstAfterBreak;
    /** The field or mission domain has been spread. */
    private boolean spread;
    /** An owned bearer has already swept once. */
    private boolean allySwept;
    /** The finger is gone: the body is hollow. */
    private boolean dropped;
    /** Damage taken from the front during the pulse. */
    private float chestTaken;
    /** Heal left to deliver this pulse. */
    private float pulseHealLeft;
    /** Lowest health fraction reached. */
    private float minFrac = 1f;

    /** Where the bearer started; the field is anchored here. */
    @Nullable
    private class_243 home;
    /** This bearer's own field, outside missions. */
    @Nullable
    private InnateWarp.Field field;
    /** The mission domain; a bearer spreads either this or {@link #field}. */
    @Nullable
    private InnateWarp.MissionDomain domain;
    /** Who the next field is cast at. */
    @Nullable
    private class_1309 skillFor;

    public FingerBearer(class_1299<? extends FingerBearer> type, class_1937 level) {
        super(type, level);
        CurseConfig.Finger f = Curses.CONFIG.finger;
        applyStats(f.hp, f.speed, f.armor, f.xp);
        // Replaces the default of 3 set in method_5693 with the configured charge count.
        field_6011.method_12778(SHIELD, (byte) f.shieldHits);
    }

    public static class_5132.class_5133 attributes() {
        CurseConfig.Finger f = Curses.CONFIG.finger;
        return class_1588.method_26918()
            .method_26868(class_5134.field_23716, f.hp)
            .method_26868(class_5134.field_23719, f.speed)
            .method_26868(class_5134.field_23721, f.spear)
            .method_26868(class_5134.field_23724, f.armor)
            .method_26868(class_5134.field_23725, 6.0)
            .method_26868(class_5134.field_23717, 40.0)
            .method_26868(class_5134.field_23718, 0.8);
    }

    static CurseConfig cfg() {
        return Curses.CONFIG;
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(SHIELD, (byte) 3);
        field_6011.method_12784(FLAGS, (byte) 0);
    }

    /** Immune to fall damage. */
    @Override
    public boolean method_5747(float d, float m, class_1282 src) {
        return false;
    }

    /** Shield hits left. */
    public int shieldLeft() {
        return field_6011.method_12789(SHIELD);
    }

    /** The synced status bits ({@code F_*}). */
    public int flags() {
        return field_6011.method_12789(FLAGS);
    }

    public boolean flag(int f) {
        return (flags() & f) != 0;
    }

    /** Write a status bit only if it changed. */
    private void setBit(int f, boolean on) {
        int flags = flags();
        int next = on ? flags | f : flags & ~f;
        // Skips the write when nothing changed, so bits set every tick do not resync each time.
        if (next != flags)
            field_6011.method_12778(FLAGS, (byte) next);
    }

    public boolean chase() {
        return chase;
    }

    /** Chase mode: max health is scaled by {@code chaseHpMul} and refilled. */
    public void setChase(boolean v) {
        chase = v;
        class_1324 attr = method_5996(class_5134.field_23716);
        if (attr != null)
            attr.method_6192(Curses.CONFIG.finger.hp * (v ? Curses.CONFIG.womb.chaseHpMul : 1f));
        // Health is refilled to the new maximum whichever way the mode switched.
        method_6033(method_6063());
    }

    /** Starts the emerge phase and spreads the warp. */
    public void startEmerge() {
        setPhase(EMERGE);
        spreadNow();
    }

    /** Owned or with the finger dropped: no regeneration and no pulses. */
    public boolean hollow() {
        return owned() || dropped;
    }

    /** Regeneration is stopped by a stopped pulse or a soul hit. */
    public boolean regenStopped() {
        return field_6012 < pulseStopUntil || field_6012 < soulStopUntil;
    }

    /** This bearer's field, or null if none stands. */
    @Nullable
    public InnateWarp.Field field() {
        return field;
    }

    /** The mission domain, or null off a mission. */
    @Nullable public InnateWarp.MissionDomain domain() {
        return domain;
    }

    /** Where the bearer started; the field is anchored here. */
    @Nullable
    public class_243 home() {
        return home;
    }

    /**
     * Spreads the warp once: a mission bearer casts the mission domain, any
     * other bearer outside a mission world a field around its home.
     */
    public void spreadNow() {
        // Only on the server, only once, and never for an owned bearer.
        if (spread || owned() || !(method_37908() instanceof class_3218 sl)) return;
        spread = true;
        // The home is fixed at the first spread if it was not set earlier.
        if (home == null) home = method_19538();
        Mission miss = mission() == null ? null : Missions.get(mission());
        if (miss != null) {
            domain = InnateWarp.spread(miss, sl, this);
            return;
        }
        if (inMissionWorld()) return;    // in a mission world without a mission: nothing to spread
        CurseConfig.Finger f = Curses.CONFIG.finger;
        UUID me = method_5667();
        // The starting radius already counts quarters lost before the spread. The field spares
        // this bearer and creative or spectator players.
        field = InnateWarp.field(sl, home, f.fieldRadius + f.fieldGrow * Math.min(3, lostMax),
            f.fieldHalfHeight, -1, (byte) 0, me,
            e -> !e.method_5667().equals(me)
                && !(e instanceof class_1657 pl && (pl.method_7337() || pl.method_7325())), false);
    }

    /** Widens the field for each quarter of health lost. */
    private void reviewWarp() {
        // Whole quarters of health lost, capped at three. For 45 of 100 HP, (1 - 0.45) / 0.25 =
        // 2.2, floored to 2. The 1e-4 keeps exactly 75 of 100 from landing on 0.9999 and counting
        // as 0. The max with 1 keeps a zero max health from dividing by zero.
        int paid = Math.min(3, (int) Math.floor((1f - method_6032() / Math.max(1f, method_6063())) / 0.25f + 1e-4f));
        // lostMax only grows, so healing never shrinks the field. A chasing bearer never widens
        // it.
        if (chase || paid <= lostMax) return;
        while (lostMax < paid) {
            lostMax++;
            // Restores the mission domain once per quarter, so a hit crossing two quarters
            // restores it twice.
            if (domain != null) domain.restore();
        }
        if (field != null)
            field.radius = Curses.CONFIG.finger.fieldRadius + Curses.CONFIG.finger.fieldGrow * lostMax;
    }

    /** Widens the field as owed, and ends it once the bearer is too far from home. */
    public void warpReviewNow() {
        reviewWarp();
        if (field != null && home != null && method_19538().method_1022(home) > Curses.CONFIG.finger.fieldBreak) { InnateWarp.end(field); field = null; }
    }

    /** Closes the mission domain and ends the field. */
    private void closeWarp() {
        if (domain != null) domain.close();
        domain = null;
        InnateWarp.end(field);
        field = null;
    }

    @Override
    protected byte stageFor(float frac) {
        return frac <= Curses.CONFIG.finger.stage2At ? (byte) 1 : (byte) 0;
    }

    @Override
    protected void onStage(byte from, byte to, int why) {
        // Only a rise to stage 1 or above, not from reason 2, and only while alive and not
        // gripped.
        if (to < 1 || why == 2 || !method_5805() || gripped()) return;
        // An awakening during the emerge or a pulse is held until that phase ends.
        if (phase() == PULSE || phase() == EMERGE) { pendingAwaken = true; return; }
        awaken();
    }

    private void awaken() {
        pendingAwaken = false;
        method_5942().method_6340();
        setPhase(AWAKEN);
        method_5783(Curses.S_FINGER_IDLE, 1.8f, 0.7f);
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        // The rest runs on the server only, and not while gripped or dead.
        if (method_37908().field_9236 || gripped() || !method_5805()) return;
        CurseConfig.Finger f = Curses.CONFIG.finger;
        if (home == null) home = method_19538();
        if (phase() == EMERGE) {
            // hold still while emerging
            method_5942().method_6340();
            method_18800(0.0, method_18798().field_1351, 0.0);
            if (phaseTicks() >= f.emergeTicks)
                if (pendingAwaken) awaken();
                else setPhase(method_5968() != null ? STALK : IDLE);
        }
        if (shieldLeft() <= 0 && shieldRegenAt >= 0 && field_6012 >= shieldRegenAt) {
            // An owned bearer refills to its guard count, an unowned one to its shield count.
            field_6011.method_12778(SHIELD, (byte) (owned() ? f.allyGuardHits : f.shieldHits));
            shieldRegenAt = -1;
        }
        if (breakUntil >= 0 && field_6012 >= breakUntil) { breakUntil = -1; setBit(F_BROKEN, false); }
        if (blastCd > 0) blastCd--;
        if (burstCd > 0) burstCd--;
        if (fieldCd > 0) fieldCd--;
        // The guard comes back only on the tick the cooldown reaches zero.
        if (guardCd > 0 && --guardCd == 0) guardLeft = f.allyGuardHits;
        // sync the status bits
        setBit(F_STOPPED, regenStopped());
        setBit(F_PULSE_STOP, field_6012 < pulseStopUntil);
        setBit(F_HOLLOW, hollow());

        // An owned bearer stops here: no warp, regeneration or pulses.
        if (owned()) { allyTick(f); return; }

        // The warp spreads the first time the target is in sight.
        if (!spread && method_5968() != null && method_6057(method_5968())) spreadNow();
        if (domain != null) domain.tick(this, stage() >= 1, chase);
        if (field != null && home != null && method_19538().method_1022(home) > f.fieldBreak) {
            // too far from home: the field ends
            InnateWarp.end(field); field = null;
        }
        reviewWarp();
        regenTick(f);
        if (phase() == AWAKEN && method_5968() == null && phaseTicks() >= f.awakenTicks)
            setPhase(IDLE);
        pulseCheck(f);
        if (phase() == PULSE) pulseTick(f);
    }

    /** Regeneration: untouched for a while and not stopped, the body heals every half second. */
    private void regenTick(CurseConfig.Finger f) {
        if (!hollow() && !regenStopped() && phase() != PULSE
            && method_6032() < method_6063() && !hurtWithin(f.regenAfterTicks - 1)
            && field_6012 % 10 == 0) {
            float before = method_6032();
            method_6025(method_6063() * f.regenPerSec / 2f);
            regenHealed += method_6032() - before;
            regenAt = field_6012;
            // stitch sound on every third heal
            if (--stitchCd <= 0) { stitchCd = 3; method_5783(Curses.S_FINGER_STITCH, 0.9f, 0.95f + field_5974.method_43057() * 0.1f); }
        }
        // Heals come every ten ticks, and the bit stays on for twelve, so it stays lit without a
        // gap while regeneration keeps running.
        setBit(F_REGEN, field_6012 - regenAt <= 12);
    }

    /** Starts a pulse when the lowest health fraction reached crosses {@code pulseAt1} or {@code pulseAt2}. */
    private void pulseCheck(CurseConfig.Finger f) {
        if (chase || hollow()) return;
        // minFrac only falls, so healing does not re-arm a pulse. Each threshold fires at most
        // once, and the flags are saved.
        minFrac = Math.min(minFrac, method_6032() / Math.max(1f, method_6063()));
        byte ph = phase();
        // No pulse starts during emerge, pulse, awaken, sweep or a stagger.
        if (ph == PULSE || ph == EMERGE || ph == AWAKEN
            || ph == SWEEP || Combat.staggered(this)) return;
        float frac = minFrac;
        if (!pulsed1 && frac <= f.pulseAt1) {
            pulsed1 = true;
            // When both thresholds are crossed at once, only one pulse starts and the second
            // threshold is spent.
            if (frac <= f.pulseAt2) pulsed2 = true;     // past both thresholds at once: one pulse
            startPulse();
        } else if (!pulsed2 && frac <= f.pulseAt2) {
            pulsed2 = true;
            startPulse();
        }
    }

    /** Starts a healing pulse: the bearer stands still and the chest opens. */
    public void startPulse() {
        CurseConfig.Finger f = Curses.CONFIG.finger;
        method_5942().method_6340();
        chestTaken = 0;
        pulseHealLeft = method_6063() * f.pulseHeal;
        pulses++;
        // Leaving phase 57 first restarts its tick count when a pulse begins mid-pulse.
        if (phase() == PULSE) setPhase(STALK);      // leave the phase so it restarts
        setPhase(PULSE);
        setBit(F_PULSE, true);
        ruleCue(CUE_PULSE, f.pulseCueTicks);
        method_5783(Curses.S_FINGER_PULSE, 2.2f, 1f);
    }

    private void pulseTick(CurseConfig.Finger f) {
        int t = phaseTicks();
        method_5942().method_6340();
        method_18800(0.0, method_18798().field_1351, 0.0);
        // after the cue, the heal is spread over pulseHealTicks
        if (t > f.pulseCueTicks && pulseHealLeft > 0) {
            // The pulse heal is split evenly over pulseHealTicks and clipped to what is left. With
            // 300 max HP, pulseHeal 0.2 and 40 ticks, that is 1.5 HP per tick, 60 in all.
            // pulseHealed counts only what health really gained, which can be less near max.
            float step = Math.min(pulseHealLeft, method_6063() * f.pulseHeal / Math.max(1, f.pulseHealTicks));
            float before = method_6032();
            method_6025(step);
            pulseHealed += method_6032() - before;
            pulseHealLeft -= step;
        }
        // The pulse lasts pulseCueTicks + pulseHealTicks, then returns to chasing or idle.
        if (t >= f.pulseCueTicks + f.pulseHealTicks)
            endPulse(method_5968() != null ? STALK : IDLE);
    }

    private void endPulse(byte next) {
        setBit(F_PULSE, false);
        pulseHealLeft = 0;
        if (phase() == PULSE) setPhase(next);
        // A held awakening runs once the pulse ends.
        if (pendingAwaken) awaken();
    }

    /** Chest damage stopped the pulse: regeneration stops and the bearer is staggered. */
    private void stopPulse() {
        CurseConfig.Finger f = Curses.CONFIG.finger;
        pulseStops++;
        pulseStopUntil = field_6012 + f.pulseStaggerTicks;
        setBit(F_PULSE, false);
        setBit(F_PULSE_STOP, true);
        setBit(F_STOPPED, true);
        pulseHealLeft = 0;
        method_5783(Curses.S_FINGER_SHIELD_BREAK, 1.6f, 0.7f);
        // FINGER_PULSE is a stopped pulse. This class also sends FINGER_BURST for a self-burst,
        // FINGER_SWEEP for a sweep and FINGER_DROP for a finger drop.
        Net.around(this, CurseNet.FINGER, b -> { b.writeByte(CurseNet.FINGER_PULSE); b.method_10804(method_5628()); b.writeByte(1); });
        Combat.stagger(this, f.pulseStaggerTicks);
        setPhase(STUN);
    }

    @Override
    protected void fight(class_1309 t) {
        CurseConfig.Finger f = Curses.CONFIG.finger;
        int t0 = phaseTicks();
        if (cooldown > 0) cooldown--;
        switch (phase()) {
            case WINDUP -> {     // spear wind-up
                method_5942().method_6340(); face(t);
                method_5988().method_6226(t, 90.0F, 90.0F);
                if (t0 < startup(f.spearWindupTicks)) return;
                // the dash: close most of the gap
                class_243 go = flatTo(t.method_19538());
                // Dash speed is 0.32 per block of gap past 1.6, kept between 0.15 and 0.9. At 4
                // blocks, 2.4 * 0.32 = 0.768. At 6 blocks it is capped at 0.9.
                double gap = method_5739(t) - 1.6;
                double s = class_3532.method_15350(gap * 0.32, 0.15, 0.9);
                method_18800(go.field_1352 * s, 0.08, go.field_1350 * s);
                field_6037 = true;
                comboAt = 0;
                if (combo()) combos++;
                setPhase(LUNGE);
            }
            case LUNGE -> {     // spear strikes
                face(t);
                int hits = combo() ? 3 : 1;
                // At least two ticks between strikes, even when configured lower.
                int interval = Math.max(2, f.comboGapTicks);
                // Strike k lands at tick 1 + k * interval. With an interval of 5, strikes land at
                // ticks 1, 6 and 11, and recovery starts at 1 + 2 * 5 + 4 = 15.
                if (comboAt < hits && t0 >= 1 + comboAt * interval) {
                    if (comboAt > 0) {
                        // each later strike steps in
                        class_243 in = flatTo(t.method_19538());
                        method_18800(in.field_1352 * 0.35, 0.04, in.field_1350 * 0.35);
                        field_6037 = true;
                    }
                    if (comboAt > 0) t.field_6008 = 0;    // let every strike of the combo land
                    // A strike connects only within spearReach - 1.4. The first strike uses spear
                    // damage and later ones spear2. The last strike knocks back 0.8, the others
                    // 0.25. Missed strikes still play the sound and count toward the combo.
                    if (method_5739(t) <= f.spearReach - 1.4 && strike(t,
                        comboAt == 0 ? f.spear : f.spear2, comboAt == hits - 1 ? 0.8 : 0.25))
                        spears++;
                    method_5783(Curses.S_FINGER_SPEAR, 1.3f, 1f + comboAt * 0.08f);
                    comboAt++;
                }
                if (comboAt >= hits && t0 >= 1 + (hits - 1) * interval + 4) {
                    lastBurst = false; setPhase(RECOVER);
                }
            }
            case RECOVER -> {     // recover
                method_5942().method_6340();
                // After a shot or a burst, recovery waits for the longer of the two recover times.
                if (t0 >= (lastBurst ? Math.max(f.blastRecoverTicks, f.selfBurstRecoverTicks)
                        : f.spearRecoverTicks)) {
                    // Random cooldown from cooldownMin to cooldownMax inclusive. With 20 and 40,
                    // nextInt(21) gives 20 to 40. The max with 1 keeps nextInt valid when max is
                    // below min.
                    cooldown = f.cooldownMin + field_5974.method_43048(Math.max(1, f.cooldownMax - f.cooldownMin + 1));
                    setPhase(STALK);
                }
            }
            case SHOOT -> {    // shot wind-up
                method_5942().method_6340(); face(t);
                if (t0 >= startup(f.blastWindupTicks)) {
                    fire(t);
                    setPhase(THROW);
                }
            }
            case THROW -> {    // shot
                method_5942().method_6340();
                if (t0 >= 8) { lastBurst = true; setPhase(RECOVER); }
            }
            case HEAVY_WINDUP -> {     // burst wind-up
                method_5942().method_6340(); face(t);
                if (t0 >= startup(f.burstWindupTicks)) {
                    selfBurst();
                    burstCd = f.selfBurstCooldown;
                    lastBurst = true;
                    setPhase(CHARGE);
                }
            }
            case CHARGE -> {    // burst
                method_5942().method_6340();
                if (t0 >= 8) setPhase(RECOVER);
            }
            case BLOCK -> {    // shield block
                face(t);
                if (t0 >= f.blockTicks) setPhase(STALK);
            }
            case SWEEP -> {    // sweep
                method_5942().method_6340(); face(t);
                int sweep = startup(4);
                // The exact-tick checks make the sweep and the cast fire only once per phase.
                if (t0 == sweep) sweep();
                if (t0 >= sweep + f.sweepRecoverTicks) setPhase(STALK);
            }
            case WARP -> {    // field cast
                method_5942().method_6340();
                int cast = startup(4) + 2;
                // Casts at the chosen focus only if it is still alive, else at the bearer.
                if (t0 == cast) castField(skillFor != null && skillFor.method_5805() ? skillFor : null);
                if (t0 >= cast + 12) setPhase(STALK);
            }
            case GUARD -> {    // guard
                if (t0 >= 8) setPhase(STALK);
            }
            case AWAKEN -> {    // awaken
                method_5942().method_6340();
                face(t);
                if (t0 >= f.awakenTicks) setPhase(STALK);
            }
            case EMERGE, PULSE -> face(t);
            default -> stalk(t, f);
        }
    }

    /** The three-strike combo and the three-bolt volley: from stage 1, or when owned. */
    public boolean combo() {
        return stage() >= 1 || owned();
    }

    /** Walk in and pick a move: sweep, burst, field, shot or spear. */
    private void stalk(class_1309 t, CurseConfig.Finger f) {
        if (phase() != STALK) setPhase(STALK);
        method_5988().method_6226(t, 30.0F, 30.0F);
        double d = method_5739(t);
        // Move priority: sweep, then self-burst, then an owned bearer's field, and only then the
        // shot or the spear. A shot is preferred when the range also allows a spear.
        if (canSweep()) { setPhase(SWEEP); return; }
        if (burstCd <= 0 && foesAround(f.selfBurstRadius) >= f.selfBurstMinFoes) { setPhase(HEAVY_WINDUP); return; }
        if (owned() && fieldCd <= 0) {
            fieldCd = f.allyFieldEvery;
            // cast at the owner's spirit focus, if one is alive
            skillFor = spiritFocus() >= 0 && method_37908().method_8469(spiritFocus()) instanceof class_1309 c
                && c.method_5805() ? c : null;
            setPhase(WARP); return;
        }
        boolean reach = method_6057(t);
        // repath every fifth tick
        if (phaseTicks() % 5 == 1) {
            // Walks in while out of spear reach or out of sight, and stops once close.
            if (d > f.spearReach - 0.8 || !reach) method_5942().method_6335(t, 1.1);
            else method_5942().method_6340();
        }
        // Out of line of sight it keeps walking but never starts a shot or a spear.
        if (cooldown > 0 || !reach) return;
        if (blastCd <= 0 && d >= f.blastFrom && d <= f.blastTo) { setPhase(SHOOT); return; }
        if (d <= f.spearReach) setPhase(WINDUP);
    }

    /** Number of foes inside {@code r}. */
    int foesAround(double r) {
        return around(r).size();
    }

    /** Foes inside {@code r}. */
    List<class_1309> around(double r) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : method_37908().method_8390(class_1309.class,
            method_5829().method_1009(r, 2.0, r), l -> l != this && l.method_5805()))
            if (method_5858(e) <= r * r && foeOf(e)) out.add(e);
        return out;
    }

    /** Whether this bearer treats {@code e} as a foe. */
    public boolean foeOf(class_1309 e) {
        if (e == this || !e.method_5805()) return false;
        if (e instanceof class_1657 pl && (pl.method_7337() || pl.method_7325())) return false;
        if (e instanceof LandGodProp || e instanceof LandGodRoot) return false;  // not the props, not the roots
        // An owned bearer hurts only what canHarm allows, never curses sharing its owner.
        if (owned()) return canHarm(e)
            && !(e instanceof CurseEntity ce && ce.sameOwner(this));
        // An unowned bearer treats every living thing as a foe except unowned curses.
        return !(e instanceof CurseEntity ce && !ce.owned());
    }

    /**
     * The charged shot: one bolt from the shooting hand, or a three-bolt
     * volley fanned by {@code blastSpread} once the combo is open.
     */
    void fire(class_1309 t) {
        if (!(method_37908() instanceof class_3218 sl)) return;
        CurseConfig.Finger f = Curses.CONFIG.finger;
        class_243 look = class_243.method_1030(0.0F, method_43078());
        // (-z, 0, x) is the horizontal perpendicular to the look. The muzzle sits at 72% of the
        // height, 0.6 ahead and 0.35 to that side.
        class_243 right = new class_243(-look.field_1350, 0.0, look.field_1352);
        class_243 muzzle = method_19538().method_1031(0.0, method_17682() * 0.72, 0.0).method_1019(look.method_1021(0.6)).method_1019(right.method_1021(0.35));
        class_243 base = t.method_5829().method_1005().method_1020(muzzle);
        int n = combo() ? 3 : 1;
        for (int i = 0; i < n; i++) {
            if (FingerBullet.shoot(sl, this, muzzle,
                InnateWarp.turn(base, n == 1 ? 0.0 : (i - 1) * f.blastSpread)) != null) blasts++;
        }
        blastCd = f.blastCooldown;
        method_5783(Curses.S_FINGER_BULLET, 1.6f, 1f);
    }

    /** Validation: fire now, no wind-up. */
    public void debugFire(class_1309 t) {
        fire(t);
    }

    /** Damages every foe within {@code selfBurstRadius} and throws them back. */
    void selfBurst() {
        CurseConfig.Finger f = Curses.CONFIG.finger;
        bursts++;
        burstAtLast = method_19538();
        class_1282 blast = blast(method_37908(), this, this);
        for (class_1309 e : around(f.selfBurstRadius)) {
            if (e.method_5643(blast, f.selfBurst)) {
                burstHits++;
                class_243 out = new class_243(e.method_23317() - method_23317(), 0.0, e.method_23321() - method_23321());
                // A foe standing on the bearer's spot is thrown along the body's yaw.
                if (out.method_1027() < 1.0E-4) out = class_243.method_1030(0.0F, method_36454());
                out = out.method_1029();
                // The direction is negated so the foe is pushed outward, away from the bearer.
                e.method_6005(f.selfBurstKnock, -out.field_1352, -out.field_1350);
                e.method_5762(0.0, 0.25, 0.0);
                e.field_6037 = true;
            }
        }
        method_5783(Curses.S_FINGER_BURST, 2.0f, 1f);
        float radius = f.selfBurstRadius;
        Net.around(this, CurseNet.FINGER, b -> {
            b.writeByte(CurseNet.FINGER_BURST); b.method_10804(method_5628()); b.writeFloat(radius);
        });
    }

    /** The dropped finger item, if it was dropped into the world. */
    @Nullable public class_1542 fingerItem;

    /** The finger's blast damage type. */
    public static final class_5321<class_8110> FINGER_BLAST =
        class_5321.method_29179(class_7924.field_42534, Quatero.id("finger_blast"));

    /** A finger blast damage source that keeps its attacker. */
    static class_1282 blast(class_1937 level, class_1297 source, @Nullable class_1297 attacker) {
        return new class_1282(level.method_30349().method_30530(class_7924.field_42534)
            .method_40290(FINGER_BLAST), source, attacker);
    }

    /** Validation: self-burst now. */
    public void debugSelfBurst() {
        selfBurst();
    }

    /**
     * A domain over {@code who} not owned by this bearer with refinement at most
     * {@code sweepRefinement}, else such an open area around them; null if none.
     */
    @Nullable
    public Object weakDomain(@Nullable class_1309 who) {
        if (who == null) return null;
        float max = Curses.CONFIG.finger.sweepRefinement;
        DomainManager.Domain d = DomainManager.of(who);
        // The 1e-4 lets a refinement equal to sweepRefinement pass despite float rounding. The
        // bearer's own domains are never swept.
        if (d != null && !d.owner.equals(method_5667()) && d.rules != null && d.rules.refinement() <= max + 1e-4f) return d;
        for (DomainManager.Area a : DomainManager.OPEN.values()) {
            if (!a.anchor().method_31481() && a.world() == who.method_37908()
                && !a.owner().equals(method_5667()) && !(a.center().method_1022(who.method_19538()) > a.radius())
                && DomainManager.refinementOf(a) <= max + 1e-4f) return a;
        }
        return null;
    }

    /** A weak domain is there to sweep: once per bearer, from stage 1, or once when owned. */
    boolean canSweep() {
        // an owned bearer sweeps only the domain both it and its owner stand in
        if (owned()) return !allySwept && weakDomain(ownerEntity()) != null
            && weakDomain(ownerEntity()).equals(weakDomain(this));
        return stage() >= 1 && !swept && weakDomain(this) != null;
    }

    /** Sweeps the weak domain away with a self-burst. */
    void sweep() {
        if (!(method_37908() instanceof class_3218 sl)) return;
        Object dom = weakDomain(owned() ? ownerEntity() : this);
        // The once-only flag is set before the burst, even if no domain is found.
        if (owned()) allySwept = true; else swept = true;
        sweeps++;
        selfBurst();
        boolean collapsed = false;
        // A scattered domain always counts as collapsed. An open area counts only if scatter
        // reports it.
        if (dom instanceof DomainManager.Domain dm) { DomainManager.scatter(dm, sl.method_8503()); collapsed = true; }
        else if (dom instanceof DomainManager.Area ar) collapsed = DomainManager.scatter(ar, sl.method_8503());
        method_5783(Curses.S_FINGER_SWEEP, 3.0f, 1f);
        class_243 c = method_19538();
        float radius = Curses.CONFIG.finger.sweepRadius;
        // The lambda needs an effectively final copy.
        final boolean collapsedFinal = collapsed;
        Net.around(this, CurseNet.FINGER, b -> { b.writeByte(CurseNet.FINGER_SWEEP); b.method_10804(method_5628()); b.writeFloat(radius); b.writeBoolean(collapsedFinal); });
    }

    /** Validation: sweep now. */
    public void debugSweep() {
        sweep();
    }

    /**
     * Bound to an owner: the warp closes, the body is hollow, and the bearer
     * gets a full guard and stage 1.
     */
    @Override
    public void bindSpirit(@Nullable UUID owner, long serial) {
        super.bindSpirit(owner, serial);
        if (method_37908().field_9236) return;
        if (owner != null) {
            closeWarp();
            dropped = true;
            allySwept = false;
            guardLeft = Curses.CONFIG.finger.allyGuardHits;
            guardCd = 0;
            fieldCd = 40;   // a short wait before the first field
            field_6011.method_12778(SHIELD, (byte) Curses.CONFIG.finger.allyGuardHits);
            // Reason 2 is the one onStage ignores, so binding raises the stage without an
            // awakening.
            raiseStage((byte) 1, 2);
            setBit(F_HOLLOW, true);
        }
    }

    /** Owned behavior: guard the owner while guards are left. */
    private void allyTick(CurseConfig.Finger f) {
        class_1309 own = ownerEntity();
        if (own == null) return;
        if (guardLeft > 0 && guardCd <= 0) guard(own, f);
    }

    /**
     * Directional guard: the bearer steps between its owner and the first
     * projectile headed at them, and destroys it.
     */
    void guard(class_1309 o, CurseConfig.Finger f) {
        // Guards only when the owner is within allyGuardRange + 4.
        if (method_5858(o) > (f.allyGuardRange + 4.0F) * (f.allyGuardRange + 4.0F)) return;
        class_243 c = o.method_5829().method_1005();
        UUID me = o.method_5667();
        // Any projectile counts, whatever its size. Cursed-energy entities count only when at most
        // 1.5 wide.
        for (class_1297 e : method_37908().method_8333(this, o.method_5829().method_1014(f.allyGuardRange + 1.5),
            ent -> ent instanceof class_1676 || ent.method_5864().method_20210(Curses.CURSED_ENERGY_ENTITY)
                && ent.method_17681() <= 1.5)) {
            if (e.method_31481()) continue;
            // skip shots from the owner, this bearer or the owner's spirits
            class_1297 bo = e instanceof class_1676 pr ? pr.method_24921() : null;
            // Shots from the owner, from this bearer, or from anything the owner owns are let
            // through.
            if (bo == o || bo == this || bo != null && me.equals(Spirits.ownerOf(bo))) continue;
            class_243 vel = e.method_18798();
            // A squared speed under 0.04 is under 0.2 blocks per tick.
            if (vel.method_1027() < 0.04) continue;   // too slow to matter
            class_243 to = c.method_1020(e.method_19538());
            if (to.method_1033() > f.allyGuardRange) continue;
            class_243 along = vel.method_1029();
            // The projectile's distance along its heading to the owner's center. Only shots still
            // approaching, and passing within 1.6 blocks of that center, are guarded. A shot 5
            // blocks out that would miss by 2 is ignored.
            double ahead = to.method_1026(along);
            // only what is headed at the owner
            if (ahead <= 0 || e.method_19538().method_1019(along.method_1021(ahead)).method_1022(c) > 1.6) continue;
            // step in front of the owner, facing the shot
            class_243 away = e.method_19538().method_1020(c);
            class_243 ba = new class_243(away.field_1352, 0.0, away.field_1350);
            if (ba.method_1027() < 1.0E-4) ba = class_243.method_1030(0.0F, o.method_36454());
            ba = ba.method_1029();
            // The bearer stands 1.3 blocks from the owner toward the shot. The yaw atan2(-x, z)
            // turns it to face along that line.
            method_5808(o.method_23317() + ba.field_1352 * 1.3, o.method_23318(), o.method_23321() + ba.field_1350 * 1.3,
                (float) Math.toDegrees(Math.atan2(-ba.field_1352, ba.field_1350)), 0.0F);
            method_5636(method_36454()); method_5847(method_36454());
            e.method_31472();
            guards++;
            guardLeft--;
            // The synced shield count mirrors the guards left, so the client shows guard charges.
            field_6011.method_12778(SHIELD, (byte) Math.max(0, guardLeft));
            // guardCd brings guardLeft back when it counts down to zero in the tick. shieldRegenAt
            // refills the synced count at the same tick.
            if (guardLeft <= 0) { guardCd = f.allyGuardRegenTicks; shieldRegenAt = field_6012 + f.allyGuardRegenTicks; method_5783(Curses.S_FINGER_SHIELD_BREAK, 1.4f, 1f); }
            else method_5783(Curses.S_FINGER_SHIELD, 1.4f, 1f);
            // Leaving phase 60 first makes a second guard restart the phase and its animation.
            if (phase() == GUARD) setPhase(STALK);
            setPhase(GUARD);
            return;
        }
    }

    /** Casts a field for the owner at {@code at}, or at the bearer, catching foes. */
    void castField(@Nullable class_1309 at) {
        if (!(method_37908() instanceof class_3218 sl)) return;
        CurseConfig.Finger f = Curses.CONFIG.finger;
        class_243 center = at != null ? at.method_19538() : method_19538();
        UUID owner = spiritOwner();
        InnateWarp.field(sl, center, f.allyFieldRadius, 4.0, f.allyFieldTicks, (byte) 1,
            owner != null ? owner : method_5667(),
            e -> e != this && foeOf(e) && (owner == null || !owner.equals(e.method_5667())), true);
        warps++;
        method_5783(Curses.S_FINGER_REWIRE, 1.8f, 0.8f);
    }

    /** Validation: cast a field now. */
    public void debugField(@Nullable class_1309 at) {
        castField(at);
    }

    /** Guards left before the guard needs to recover. */
    public int guardLeft() { return guardLeft; }

    /** Ticks until the guard comes back after a break. */
    public int guardCooldown() { return guardCd; }

    /** Whether {@code e} is in front of the bearer. */
    public boolean fromFront(@Nullable class_1297 e) {
        return e != null && e != this && fromFront(e.method_19538());
    }

    /** Whether {@code from} lies within {@code shieldHalfAngle} of the head's facing. */
    public boolean fromFront(@Nullable class_243 from) {
        if (from == null) return false;
        class_243 fwd = class_243.method_1030(0.0F, method_43078());
        class_243 to = new class_243(from.field_1352 - method_23317(), 0.0, from.field_1350 - method_23321());
        // A source at the bearer's own position counts as front.
        if (to.method_1027() < 1.0E-4) return true;
        // Cosine of the angle between the head's horizontal facing and the direction to the
        // source. With shieldHalfAngle 60 the limit is 0.5, so a hit 45 degrees off (0.707) counts
        // as front and one from the side (0) does not.
        return (fwd.field_1352 * to.field_1352 + fwd.field_1350 * to.field_1350) / Math.sqrt(to.method_1027()) >= Math.cos(Math.toRadians(Curses.CONFIG.finger.shieldHalfAngle));
    }

    /** Where a hit came from: the direct entity, else the attacker, else the source position. */
    @Nullable
    private class_243 hitFrom(class_1282 src) {
        // A projectile is judged by where it is, not by where its shooter stands, so a shot fired
        // from behind that hits from the front is still blocked.
        if (src.method_5526() != null && src.method_5526() != src.method_5529())
            return src.method_5526().method_19538();
        if (src.method_5529() != null) return src.method_5529().method_19538();
        return src.method_5510();
    }

    /** The core is open: during a pulse, a stopped pulse, or the shield-break window. */
    public boolean coreOpen() {
        return phase() == PULSE || field_6012 < pulseStopUntil
            || breakUntil >= 0 && field_6012 < breakUntil;
    }

    /** Hits that stop regeneration: black flash, pulse-tagged damage, or uzumaki. */
    public static boolean soulHit(class_1282 src) {
        return Combat.blackFlash(src)
            || src.method_48789(class_6862.method_40092(class_7924.field_42534, Quatero.id("pulse")))
            || src.method_48793().method_40226(Quatero.id("uzumaki"));
    }

    @Override
    public boolean method_5643(class_1282 src, float dmg) {
        if (method_37908().field_9236) return super.method_5643(src, dmg);
        // Damage in this tag gets through the emerge immunity, the shield, the core multiplier and
        // the chase clamp.
        boolean router = src.method_48789(class_8103.field_42242);
        if (phase() == EMERGE && !router) return false;
        CurseConfig.Finger f = Curses.CONFIG.finger;
        if (dmg > 0 && !hollow() && soulHit(src)) soulStopUntil = field_6012 + f.soulStopTicks;
        class_243 from = hitFrom(src);
        boolean apex = phase() == PULSE;
        // the shield takes hits from the front
        if (!router && dmg > 0 && shieldLeft() > 0 && !apex && !owned() && !Combat.staggered(this) && fromFront(from)) {
            // at most one block per ten ticks
            if (field_6008 > 10 || field_6012 - shieldHitAge < 10) return false;
            shieldHitAge = field_6012;
            int left = shieldLeft() - 1;
            field_6011.method_12778(SHIELD, (byte) left);
            shieldBlocks++;
            field_6008 = 20;
            if (left <= 0) {
                shieldBreaks++;
                shieldRegenAt = field_6012 + f.shieldRegenTicks;
                breakUntil = field_6012 + f.shieldBreakTicks;
                burstAfterBreak = true;
                setBit(F_BROKEN, true);
                method_5783(Curses.S_FINGER_SHIELD_BREAK, 1.5f, 1f);
                Combat.stagger(this, f.shieldBreakTicks);
                setPhase(STUN);
            } else {
                method_5783(Curses.S_FINGER_SHIELD, 1.3f, 1f);
                if (phase() == STALK || phase() == IDLE) setPhase(BLOCK);
            }
            return false;
        }
        // hits on the open core are multiplied; during a pulse only from the front
        boolean core = !router && dmg > 0 && coreOpen() && (!apex || fromFront(from));
        // The core multiplier applies during the pulse, the stopped-pulse window and the
        // shield-break window. During the pulse itself it applies only to hits from the front.
        if (core) dmg *= f.coreMul;
        // a chasing bearer cannot be killed by ordinary damage
        if (chase && !router && dmg >= method_6032() - 1f) dmg = Math.max(0, method_6032() - 1f);
        if (chase && dmg <= 0) return false;
        boolean hit = super.method_5643(src, dmg);
        // front damage during a pulse fills the chest; enough of it stops the pulse
        if (hit && apex && fromFront(from)) {
            chestTaken += dmg;
            // chestTaken adds the damage after the core multiplier and the chase clamp. With 400
            // max HP and pulseStopFrac 0.1, 40 front damage stops the pulse. A bearer the hit
            // killed is not staggered.
            if (chestTaken >= method_6063() * f.pulseStopFrac && method_5805()) stopPulse();
        }
        return hit;
    }

    @Override
    protected byte afterStun() {
        // An awakening held through a stopped pulse runs when the stun ends.
        if (pendingAwaken && !owned()) { awaken(); return AWAKEN; }
        // The burst after a shield break happens only once, on the first stun end.
        if (burstAfterBreak && !owned()) { burstAfterBreak = false; return HEAVY_WINDUP; }
        return STALK;
    }

    @Override
    protected void disengage() {
        setAim(null);
        if (phase() == PULSE) endPulse(IDLE);
    }

    @Override
    public boolean shielded() {
        // A chasing bearer is always shielded. Otherwise it is shielded only until regeneration is
        // stopped.
        return !owned() && (chase || !regenStopped());
    }

    @Override
    @Nullable
    public String shieldKey() {
        return "finger_bearer";
    }

    /**
     * The finger leaves the body: on a mission it is credited to the player
     * behind {@code by}, otherwise it drops as an item.
     */
    public void dropFinger(@Nullable class_1297 by) {
        // The dropped flag makes the finger leave at most once. Owned bearers never drop one.
        if (dropped || owned() || !(method_37908() instanceof class_3218 sl)) return;
        dropped = true;
        setBit(F_HOLLOW, true);
        class_243 at = method_19538().method_1019(class_243.method_1030(0.0F, method_43078()).method_1021(0.3))
            .method_1031(0.0, method_17682() * 0.62, 0.0);
        method_5783(Curses.S_FINGER_DROP, 1.8f, 1f);
        Net.around(this, CurseNet.FINGER, b -> {
            b.writeByte(CurseNet.FINGER_DROP); b.method_10804(method_5628());
            b.writeDouble(at.field_1352); b.writeDouble(at.field_1351); b.writeDouble(at.field_1350);
        });
        Mission miss = mission() == null ? null : Missions.get(mission());
        if (miss != null) {
            // credit the player behind the hit, else the first on the roster
            class_3222 p = person(by);
            // Only the first credit sticks. Without a player behind the hit, the first roster key
            // is used, in whatever order the roster map yields.
            if (miss.fingerBy == null)
                miss.fingerBy = p != null ? p.method_5667()
                    : miss.roster.keySet().stream().findFirst().orElse(null);
            for (class_3222 co : Missions.online(sl.method_8503(), miss))
                co.method_7353(class_2561.method_43471("hud.quatero.finger.collected"), true);
            fingerCollected++;
        } else {
            class_1542 item = new class_1542(sl, at.field_1352, at.field_1351, at.field_1350, SukunaFinger.stack(0, true));
            item.method_18799(class_243.method_1030(0.0F, method_43078()).method_1021(0.12).method_1031(0.0, 0.22, 0.0));
            // Nobody can pick up the item for 20 ticks.
            item.method_6982(20);
            sl.method_8649(item);
            fingerItem = item;
        }
    }

    /** The player credited for an entity: its shooter, its owner, or itself. */
    @Nullable
    static class_3222 person(@Nullable class_1297 e) {
        if (e instanceof class_1676 pr) e = pr.method_24921();
        if (e instanceof class_3222 p) return p;
        if (e instanceof CurseEntity ce && ce.ownerEntity() instanceof class_3222 p) return p;
        return null;
    }

    @Override
    public void method_6078(class_1282 src) {
        super.method_6078(src);
        if (!method_37908().field_9236) {
            // The finger drops with the killer's credit, and then the warp closes.
            dropFinger(src.method_5529());
            closeWarp();
        }
    }

    /** A removed bearer still closes its warp. */
    @Override
    public void method_5650(class_1297.class_5529 reason) {
        // Closes the warp before removal so the field does not outlive the bearer.
        if (!method_37908().field_9236) closeWarp();
        super.method_5650(reason);
    }

    @Override @Nullable protected class_3414 phaseSound(byte from, byte to) {
        return to == WINDUP ? Curses.S_FINGER_SPEAR_WINDUP
            : to == HEAVY_WINDUP ? Curses.S_FINGER_BURST_WINDUP : null;
    }

    @Override protected float soundVolume(byte phase) { return 1.4f; }
    @Nullable protected class_3414 method_5994() { return Curses.S_FINGER_IDLE; }

    @Override
    protected RawAnimation animation(byte phase, boolean moving) {
        return switch (phase) {
            case WINDUP -> SPEAR_WINDUP_A;
            case LUNGE -> combo() ? SPEAR3_A : SPEAR_A;
            case SHOOT -> SHOOT_WINDUP_A;
            case THROW -> combo() ? SHOOT3_A : SHOOT_A;
            case HEAVY_WINDUP -> BURST_WINDUP_A;
            case CHARGE -> BURST_A;
            case RECOVER -> RECOVER_A;
            case BLOCK -> SHIELD_A;
            // A stopped pulse takes precedence over a shield break for the stun animation.
            case STUN -> flag(F_PULSE_STOP) ? PULSE_STOP_A : flag(F_BROKEN) ? SHIELD_BREAK_A : STUN_A;
            case EMERGE -> EMERGE_A;
            case PULSE -> PULSE_A;
            case SWEEP -> SWEEP_A;
            case AWAKEN -> AWAKEN_A;
            case WARP -> WARP_A;
            case GUARD -> GUARD_A;
            default -> moving ? WALK_A : IDLE_A;
        };
    }

    @Override
    protected RawAnimation death() {
        return DEATH_A;
    }

    @Override
    public boolean storyCap() { return true; }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10556("Chase", chase);
        tag.method_10556("Pulsed1", pulsed1);
        tag.method_10556("Pulsed2", pulsed2);
        tag.method_10556("Swept", swept);
        tag.method_10556("Dropped", dropped);
        tag.method_10569("Lost", lostMax);
        if (home != null) {
            tag.method_10549("HomeX", home.field_1352);
            tag.method_10549("HomeY", home.field_1351);
            tag.method_10549("HomeZ", home.field_1350);
        }
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        chase = tag.method_10577("Chase");
        pulsed1 = tag.method_10577("Pulsed1");
        pulsed2 = tag.method_10577("Pulsed2");
        swept = tag.method_10577("Swept");
        dropped = tag.method_10577("Dropped");
        lostMax = tag.method_10550("Lost");
        // With no saved home, it is set again from the position on the next tick.
        home = tag.method_10545("HomeX")
            ? new class_243(tag.method_10574("HomeX"), tag.method_10574("HomeY"), tag.method_10574("HomeZ")) : null;
    }

}
