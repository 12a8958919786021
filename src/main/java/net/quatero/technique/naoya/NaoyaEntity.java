/*
 * Runs a boss-style NPC that fights by driving the projection technique through the same slot
 * presses a player would use. Goals are built once from the brain's control mode, and FightGoal's
 * tick picks one branch each tick: the live cast, storyboard keys, the drawn tanto, a taunt,
 * kiting, or a fresh decision. A dash stop travels to the technique only through pendingDest and
 * pendingPath, which projectionDest and then projectionPath consume in that order, once per press.
 * A run is the state spread over runActive, hopsLeft, finStep and fin. The server tick tracks
 * answered traces, script results, melee windows and stats.
 */
package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1400;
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
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Naoya opponent NPC. Drives the real {@link ProjectionTechnique}; decisions come from
 * {@link NaoyaNpcBrain}, tuning from {@link NaoyaModule#CONFIG}.
 */
public class NaoyaEntity extends JujutsuNpc implements ProjectionTechnique.Aimer {

    /**
     * Synced byte holding the tanto pose. The server writes 0, 1 or 2 and tantoLook reads it back.
     */
    private static final class_2940<Byte> TANTO =
            class_2945.method_12791(NaoyaEntity.class, class_2943.field_13319);

    public NaoyaEntity(class_1299<? extends NaoyaEntity> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Every setting is read through this call at the moment it is needed, so a replaced config
     * object takes effect on the next read.
     */
    static ProjectionConfig cfg() { return NaoyaModule.CONFIG; }

    /** @return active control mode (REAL by default) */
    public NaoyaNpcBrain.Control control() {
        // ctl stays null until the goals are built, so REAL is reported before that.
        return ctl == null ? NaoyaNpcBrain.Control.REAL : ctl;
    }
    private NaoyaNpcBrain.Control ctl;

    @Override
    protected QuateroConfig.CombatProfile profile() { return cfg().naoyaNpcStats; }

    public static class_5132.class_5133 createAttributes() {
        // Uses the same stats block that profile() returns for combat, so attributes and combat
        // tuning come from one config entry.
        return JujutsuNpc.baseAttributes(NaoyaModule.CONFIG.naoyaNpcStats, 40);
    }

    private NaoyaNpcBrain.Tuning tn;
    private ProjectionConfig tnOf;
    /**
     * Caches the brain's derived tuning against the config object's identity. A new config
     * instance triggers a rebuild, but changing fields inside the same instance does not.
     */
    public NaoyaNpcBrain.Tuning tuning() {
        if (tn == null || tnOf != cfg()) {
            tnOf = cfg();
            tn = NaoyaNpcBrain.tuning(tnOf);
        }
        return tn;
    }

    @Override protected void method_5693() {
        super.method_5693();
        // The pose starts at 0 and is registered after the parent's tracked values.
        field_6011.method_12784(TANTO, (byte) 0);   // 0 none · 1 drawn · 2 strike shown
    }

    /** @return the synced tanto pose: 0 none, 1 drawn, 2 strike shown. */
    public int tantoLook() {
        return field_6011.method_12789(TANTO);
    }

    @Override protected void method_5959() {
        // The control mode is captured once, here. Later changes in the brain do not rebuild the
        // goal set, and control() keeps returning this value.
        ctl = NaoyaNpcBrain.control();
        field_6201.method_6277(0, new class_1347(this));
        field_6185.method_6277(1, new class_1399(this));
        field_6185.method_6277(2, new JujutsuNpc.TargetAttackersGoal(this));
        field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));

        // IDLE: no fight goals at all, only looks at players
        if (ctl == NaoyaNpcBrain.Control.IDLE) {
            // IDLE returns early, so none of the fighting goals below exist for this entity.
            field_6201.method_6277(9, new class_1361(this, class_1657.class, 8.0F));
            return;
        }

        // FightGoal (priority 2) and the fist goal (priority 6) never run together. FightGoal
        // requires closeNow to be false and the fist goal requires it to be true, so melee() hands
        // the body over for the length of its window.
        field_6201.method_6277(2, new FightGoal());
        // fists: only while a melee window is open
        field_6201.method_6277(6, new CombatGoal(this, 1.15, Quatero.CONFIG.comboReach, profile()) {
            @Override public boolean method_6264() {
                return closeNow && super.method_6264();
            }
            @Override public boolean method_6266() {
                return closeNow && super.method_6266();
            }
            @Override protected boolean mayAttack() {
                return !ProjectionTechnique.INSTANCE.busy(NaoyaEntity.this)
                        && tantoT < 0 && tauntLeft <= 0;
            }
        });
        // Wandering sits below the fight goals in priority.
        field_6201.method_6277(8, new class_1394(this, 0.8));   // fallback only
        field_6201.method_6277(9, new class_1361(this, class_1657.class, 8.0F));
        field_6201.method_6277(10, new class_1376(this));
    }

    /** Idempotent: grant the real technique and its CE pool (server only). */
    public void ensureSetup() {
        // Only the server grants the technique and pool.
        if (method_37908().field_9236) return;
        // Runs only the first time the attachment is missing. An entity that already carries data,
        // such as one loaded from a save, keeps its stored max and technique.
        if (!hasAttached(Quatero.JUJUTSU)) {
            JujutsuData jd = getAttachedOrCreate(Quatero.JUJUTSU);
            jd.max = cfg().naoyaNpcCeMax;
            Techniques.set(this, ProjectionTechnique.ID);
        }
    }

    @Override public void method_5773() {
        // Setup runs before the parent tick, so the technique exists by the time the server-side
        // bookkeeping checks mine().
        ensureSetup();
        super.method_5773();
    }

    private boolean mine() {
        // Identity check. If the entity's technique is replaced, the bookkeeping tick and
        // FightGoal both stand down.
        return Techniques.of(this) == ProjectionTechnique.INSTANCE;
    }

    // ===== Behavior toggles; subclasses may turn moves off =====

    /** Naoya throws the Flurry. */
    protected boolean mayFlurry() { return true; }
    /** Naoya uses Subsonic as a finisher. */
    protected boolean maySubsonic() { return true; }
    /** Naoya opens with a storyboard strike. */
    protected boolean mayStory() { return true; }
    /** Naoya draws the tanto when the script allows it. */
    protected boolean mayTanto() { return true; }
    /** Answered traces needed before the tanto comes out. */
    protected int tantoNeed() { return 2; }
    /** Naoya hits the ground on death. */
    protected boolean fallOnDeath() { return true; }
    /** Proves dash routes against walls before committing to them. */
    protected boolean smartRoutes() { return false; }

    /**
     * Entity age in ticks. Every timer in this class is an absolute age compared against this
     * value.
     */
    private int now() { return field_6012; }
    /**
     * Starts true so that the first trace to arrive does not count as breaking a streak.
     */
    private boolean answeredThis = true;

    /** True when a catchable projectile nearby is headed at him. */
    private boolean threat(class_1309 foe) {
        // Eye point at 55 % of his height. The brain tests each projectile's course against it.
        var eye = method_19538().method_1031(0.0, method_17682() * 0.55, 0.0);
        // Offset from him to the foe, passed to the brain's threat test together with the eye
        // point.
        var rel = foe.method_19538().method_1020(method_19538());
        // Scans a box grown by 12 blocks on every side, limited to entities FrameLock accepts as
        // catchable.
        for (class_1297 e : method_37908().method_8333(this, method_5829().method_1014(12.0),
                FrameLock::catchable)) {
            if (e instanceof class_1676 p && p.method_24921() == this) continue;   // never catch his own
            // Projectiles already held by FrameLock and ones whose position and velocity miss him
            // are ignored. The first one left makes this return true.
            if (FrameLock.holding(e)
                    || !NaoyaNpcBrain.projectileThreat(e.method_5829().method_1005(), e.method_18798(), eye, rel)) continue;
            return true;
        }
        return false;
    }
    /**
     * Far in the past, so the 8-tick answer window after an arrival is closed at spawn.
     */
    private int arriveAge = -1000;     // age when the current trace arrived
    /**
     * Last seen values of the technique's trace and self-freeze counters. A difference means a new
     * event happened since the last tick.
     */
    private int tracesSeen;  private int selfSeen;
    private int palmBanUntil = -1;     // countered touch → skip palm briefly
    private int guardWaryUntil = -1;   // parried or foe guarding → avoid the palm a while
    /**
     * parriedSeen counts stagger onsets within 4.5 blocks of the foe and is never reset, so from
     * the second one onward each onset sets 200 ticks of wariness.
     */
    private int parriedSeen;  private boolean staggerWas;
    private @Nullable UUID touchVictim;   // our script running on this mob...
    private int touchAge;                 // ...since this age; script ended with 0 beats → countered, else froze
    private @Nullable UUID frozenVictim;  // froze this mob → a smash before it thaws counts
    /**
     * Compared with FrameLock.smashed when the victim thaws. Any increase in between counts as one
     * smash.
     */
    private int smashBase;                // FrameLock.smashed at freeze time
    /** Scripts that froze the foe / were countered. */
    public int statFroze, statCountered;
    /**
     * Far in the past, so the hop-out after a strike is not triggered at spawn.
     */
    private int lastStrikeAge = -1000;    // age of the last run strike
    private @Nullable class_243 storyA, storyB;   // the storyboard's stops, set on commit
    /**
     * lastTauntAge starts far back so the first taunt only waits on the brain's other checks.
     * tauntGap is re-rolled after each taunt.
     */
    private int tauntLeft, lastTauntAge = -100_000, tauntGap = 60;
    /**
     * tantoT is -1 when the blade is away and counts wind ticks while drawn. tantoShown counts
     * down the ticks until the pose returns to 0.
     */
    private int tantoT = -1, tantoShown;
    /**
     * The only piece of state written to the save, which keeps the tanto to one use per entity.
     */
    private boolean tantoUsed;
    /**
     * Streak of consecutive traces the foe answered. It feeds the tanto decision and is cleared
     * when the tanto is drawn.
     */
    private int answered;
    /**
     * meleeT counts up to meleeLen while closeNow is set. saidMask holds one bit per voice line
     * for the lines that play once.
     */
    private int meleeT, meleeLen, saidMask;
    private boolean closeNow;            // melee window open
    private int lastSayAge = -100_000;
    private NaoyaNpcBrain.Mode modeWas = NaoyaNpcBrain.Mode.PLAY;
    /** Per-mode move histogram. */
    public final int[][] used = new int[NaoyaNpcBrain.Mode.values().length][NaoyaNpcBrain.Move.values().length];
    /** Aggregated behavior stats. */
    public int statFightTicks, statTraceTicks, statBandTicks, statFarTicks, statCloseTicks;
    public int statFistTicks, statIdleRun, statIdleMax, statMaxStage, statStage5Ticks, statRuns, statTouches, statSmashes, statSelfHit, statSelfParry, statSelfTurn, statSelfBlocked, statCaught, statSays;
    public final int[] statModeTicks = new int[NaoyaNpcBrain.Mode.values().length];
    public int statDetours, statNoRoute;

    /** Next dash stop, handed to the technique through {@link #projectionDest()}. */
    private @Nullable class_243 pendingDest;
    /** Optional waypoints for {@link #pendingDest}; popped together with it. */
    private @Nullable List<class_243> pendingPath, poppedPath;
    /**
     * Consumes the stop and moves the waiting path into poppedPath, so a projectionPath call that
     * follows returns the waypoints that belong to this stop. A null stop also drops the path.
     * Both values are single-use.
     */
    @Override public @Nullable class_243 projectionDest() {
        var p = pendingDest; pendingDest = null;
        poppedPath = p == null ? null : pendingPath;
        pendingPath = null;
        return p;
    }
    /**
     * Single read. A second call, or a call made without a projectionDest call before it, returns
     * null.
     */
    @Override public @Nullable List<class_243> projectionPath() {
        var p = poppedPath; poppedPath = null; return p;
    }
    private boolean runActive;
    private int hopsLeft;
    /**
     * Orbit direction, +1 or -1. A successful hop keeps the sign it used, so later hops continue
     * around the same way.
     */
    private int side = 1;
    /** Finisher step: -1 = not started, 1 = landing is the strike, 2 = finished. */
    private int finStep = -1;
    private int paceCd = 20;      // ticks until the next run
    /**
     * Reset to 0 at the start of each run. retryOrEnd allows at most two extra hops when no
     * finisher path is found.
     */
    private int extraHops;        // retry budget on top of hopsLeft (cap 2)
    private NaoyaNpcBrain.Finish fin = NaoyaNpcBrain.Finish.FIST;
    /**
     * Holds the trace whose successor has already been planned, compared by identity, so each
     * landing plans exactly one follow-up.
     */
    private @Nullable Trace planned;   // live trace whose successor has been planned

    private int storyT = -1;
    /**
     * Set while the opener is wanted but the chain is busy. The opener is then taken at the next
     * chance without a new 45 % roll.
     */
    private boolean storyWant;           // storyboard wanted but chained → wait for a free slot

    void destForTest(@Nullable class_243 p) { this.pendingDest = p; }

    @Override public int subsonicWindExtra() { return tuning().subsonicWindExtra; }
    /**
     * Negative config values are clamped to zero extra wind.
     */
    @Override public int palmWindExtra() { return Math.max(0, cfg().naoyaNpcPalmWind); }
    @Override public int flurryWindExtra() { return Math.max(0, cfg().naoyaNpcFlurryWind); }

    /**
     * Presses SKILL_1 directly, skipping use() and routeGuard, with the given stop. Returns true
     * only if the technique's cast counter went up.
     */
    public boolean draftForTest(class_243 dest) {
        var st = ProjectionTechnique.state(this);
        int casts = st.casts;
        pendingDest = dest;
        pendingPath = null;
        Techniques.input(this, Technique.Slot.SKILL_1, true, false);
        pendingDest = null; pendingPath = null;
        return st.casts > casts;
    }
    void pathForTest(class_243 p, List<class_243> path) {
        pendingDest = p;
        pendingPath = path;
    }

    /** Presses the move's slot; true if the technique took it (cast, reserve, palm or storyboard). */
    private boolean use(NaoyaNpcBrain.Move move, class_1309 foe) {
        // Moves without a technique slot are never pressed here. Taunt and tanto are recorded
        // through count() instead.
        if (move.slot == null) return false;
        // With smart routes on, a move whose path cannot be proven is dropped before the press.
        // routeGuard may also fill in the stop.
        if (smartRoutes() && !routeGuard(move, foe)) return false;
        var st = ProjectionTechnique.state(this);
        // Counters are recorded before the press, so success can be read from what changed: a new
        // cast, a reservation, a palm, or the storyboard key going from up to down.
        int casts = st.casts;
        int reserved = st.reserved;
        int palms = st.palms;
        boolean storyWasDown = st.storyDown >= 0L;
        Techniques.input(this, move.slot, true, move.alt);
        // A stop filled in by routeGuard belongs to this one press. It is cleared even if the
        // technique never read it, so a later press cannot reuse it.
        if (guardSetDest) {   // the routed stop is for this move only
            pendingDest = null;
            pendingPath = null;
            guardSetDest = false;
        }
        boolean took = st.casts > casts || st.reserved > reserved || st.palms > palms
                || move == NaoyaNpcBrain.Move.STORY && !storyWasDown && st.storyDown >= 0L;
        if (took) used[mode(foe).ordinal()][move.ordinal()]++;
        return took;
    }

    /**
     * Records a move that is not routed through the technique, such as a taunt or the tanto.
     */
    private void count(NaoyaNpcBrain.Move move, class_1309 foe) {
        used[mode(foe).ordinal()][move.ordinal()]++;
    }

    /**
     * Health fraction with the max clamped to at least 1, which avoids a division by zero. For
     * example, 30 of 60 health gives 0.5, and the brain compares that against the seriousAt and
     * lastAt thresholds.
     */
    public NaoyaNpcBrain.Mode mode(@Nullable class_1309 foe) {
        var tune = tuning();
        return NaoyaNpcBrain.mode(method_6032() / Math.max(1.0F, method_6063()), NaoyaNpcBrain.strongFoe(foe),
                tune.seriousAt, tune.lastAt);
    }

    /** Server bookkeeping: CE regen, timers, answer tracking, melee windows and stats. */
    @Override protected void method_5958() {
        super.method_5958();
        // The client, and an entity whose technique is not the projection, skip everything below.
        if (method_37908().field_9236 || !mine()) return;
        var st = ProjectionTechnique.state(this);
        var jd = Techniques.data(this);
        if (jd != null && jd.burnout <= 0) {
            // Regenerates only outside burnout and is capped at the max. For example, ce 990, max
            // 1000, regen 5 and multiplier 3 gives min(1000, 1005) = 1000.
            jd.ce = Math.min(jd.max(), jd.ce + cfg().naoyaNpcCeRegen * tuning().ceRegenMul);
        }
        class_1309 foe = method_5968();
        if (paceCd > 0) paceCd--;
        if (tauntLeft > 0) tauntLeft--;
        // When the strike pose's countdown reaches zero, the synced pose goes back to 0.
        if (tantoShown > 0 && --tantoShown == 0) field_6011.method_12778(TANTO, (byte) 0);
        // a new trace arrived: an unanswered previous one breaks the streak
        if (st.traces != tracesSeen) {
            tracesSeen = st.traces;
            if (!answeredThis) answered = 0;
            arriveAge = now();
            answeredThis = false;
        }
        // No answer within 8 ticks also breaks the streak. For example, an arrival at age 100 that
        // is still unanswered at age 109 resets answered. Setting answeredThis stops the reset
        // from repeating every tick.
        if (!answeredThis && now() - arriveAge > 8) {
            answered = 0;
            answeredThis = true;
        }
        // A self-freeze is counted under its recorded reason. A parry or a hit also counts as the
        // foe's answer, and every self-freeze ends the run without rolling a pace delay.
        if (st.selfFreezes != selfSeen) {
            selfSeen = st.selfFreezes;
            switch (st.lastFreeze) {
                case "hit" -> statSelfHit++;
                case "parry" -> statSelfParry++;
                case "turn" -> statSelfTurn++;
                default -> statSelfBlocked++;
            }
            if (st.lastFreeze.equals("parry") || st.lastFreeze.equals("hit")) markAnswered();
            endRun(false);
        }
        boolean staggered = Combat.staggered(this);
        // Counts only the moment the stagger starts (the edge from not staggered to staggered),
        // with the foe within 4.5 blocks.
        if (staggered && !staggerWas && foe != null && method_5739(foe) < 4.5 && ++parriedSeen >= 2) {
            guardWaryUntil = now() + 200;
        }
        staggerWas = staggered;
        if (foe != null && foe.method_5805()) {
            var cs = Combat.peek(foe);
            // A guarding foe makes him wary of the palm for at least 40 more ticks. Math.max keeps
            // a longer wariness already set.
            if (cs != null && cs.guarding) guardWaryUntil = Math.max(guardWaryUntil, now() + 40);
            beatWatch(foe);
        }
        // When the melee window expires he lets go of the fists. Under REAL control he dodges away
        // if his dodge is off cooldown and the foe is not frozen, and the next run waits at least
        // 6 ticks.
        if (closeNow && ++meleeT >= meleeLen) {
            closeNow = false;
            if (foe != null && control() == NaoyaNpcBrain.Control.REAL) {
                var cs = Combat.peek(this);
                if ((cs == null || cs.dodgeCd == 0) && !FrameLock.frozen(foe)) JujutsuNpc.dodge(this, foe, 0);
            }
            paceCd = Math.max(paceCd, 6);
        }
        // Under FIST control the window is forced open every tick while the foe lives, so
        // FightGoal never starts and the fist goal keeps the body.
        if (control() == NaoyaNpcBrain.Control.FIST) closeNow = foe != null && foe.method_5805();
        stats(foe, st);
        var mode = mode(foe);
        if (foe != null && mode != modeWas) {
            if (mode == NaoyaNpcBrain.Mode.SERIOUS) say(3);
            if (mode == NaoyaNpcBrain.Mode.LAST) say(4);
            modeWas = mode;
        }
    }

    /** Tracks our script on the foe: touched, then frozen or countered, then smashed. */
    private void beatWatch(class_1309 foe) {
        Script.Entry entry = Script.get(foe);
        // First sight of a script we cast on this foe. The victim and start age are recorded, and
        // the stale LAST result is removed so the eventual outcome is read fresh.
        if (touchVictim == null && entry != null && entry.caster.equals(method_5667())) {
            touchVictim = foe.method_5667();
            touchAge = now();
            Script.LAST.remove(foe.method_5667());
            statTouches++;
        }
        // The script has ended. A recorded 0 beats means it was countered, any other count means
        // it froze the foe, and a missing record counts as neither.
        if (touchVictim != null && touchVictim.equals(foe.method_5667()) && entry == null) {
            Integer beats = Script.LAST.get(foe.method_5667());
            touchVictim = null;
            if (beats != null && beats == 0) {
                statCountered++;
                // After a counter the palm is banned for 60 ticks, the run ends without a pace
                // roll, and the next one waits at least 4 ticks.
                palmBanUntil = now() + 60;
                say(5);
                endRun(false);
                paceCd = Math.max(paceCd, 4);
            } else if (beats != null) {
                statFroze++;
                frozenVictim = foe.method_5667();
                smashBase = FrameLock.smashed;
                if (field_5974.method_43057() < 0.35F) say(7);
            }
        }
        // Gives up waiting on a script result 40 ticks after the touch was first seen.
        if (touchVictim != null && now() - touchAge > 40) touchVictim = null;
        // The frozen victim has thawed. A rise in FrameLock.smashed since the freeze counts one
        // smash, and the watch is cleared either way.
        if (frozenVictim != null && frozenVictim.equals(foe.method_5667()) && !FrameLock.frozen(foe)) {
            if (FrameLock.smashed > smashBase) statSmashes++;
            frozenVictim = null;
        }
    }

    private void markAnswered() {
        // At most one answer per trace. The flag is cleared again when the next trace arrives.
        if (answeredThis) return;
        answeredThis = true;
        answered++;
    }

    private void stats(@Nullable class_1309 foe, ProjectionTechnique.State st) {
        int stage = ProjectionTechnique.stageOf(this);
        statMaxStage = Math.max(statMaxStage, stage);
        // The stage peak is recorded even without a fight. Everything below needs a living foe in
        // the same world.
        if (foe == null || !foe.method_5805() || foe.method_37908() != method_37908()) return;
        statFightTicks++;
        statModeTicks[mode(foe).ordinal()]++;
        if (stage >= 5) statStage5Ticks++;
        double d = method_5739(foe);
        // Flurry and Subsonic count as trace time only after their wind-up ends.
        if (st.cast == ProjectionTechnique.Cast.TRACE
                || st.cast == ProjectionTechnique.Cast.FLURRY && st.t > st.flurryWind
                || st.cast == ProjectionTechnique.Cast.SUBSONIC && st.t > st.subWind) statTraceTicks++;
        // Distance bands are close below 2, band from 2 to 10 inclusive, and far above 10.
        if (d >= 2.0 && d <= 10.0) statBandTicks++;
        if (d > 10.0) statFarTicks++;
        if (d < 2.0) statCloseTicks++;
        if (closeNow) statFistTicks++;
        // Idle means no cast, no storyboard, no taunt, no tanto and no melee window, not frozen,
        // squared speed under 0.0004 (speed under 0.02), and the navigation check passing.
        boolean idle = st.cast == null && st.storyDown < 0L && storyT < 0 && tauntLeft <= 0 && tantoT < 0 && !closeNow
                && !FrameLock.frozen(this) && method_18798().method_37268() < 0.0004 && method_5942().method_6357();
        statIdleRun = idle ? statIdleRun + 1 : 0;
        statIdleMax = Math.max(statIdleMax, statIdleRun);
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // The parent damage handling runs first. Answers and taunt breaks are checked only when
        // the hit went through, and only on the server.
        boolean hurt = super.method_5643(source, amount);
        if (hurt && !method_37908().field_9236) {
            class_1309 foe = method_5968();
            class_1297 attacker = source.method_5529();
            var st = ProjectionTechnique.peek(this);
            // hit by the foe as a trace lands = the foe answered it
            boolean arriving = st != null && st.cast == ProjectionTechnique.Cast.TRACE && st.trace != null
                    && st.trace.lead + st.trace.ticks - st.t <= 3;
            // Only a hit from the current target, landing as the trace arrives or within 8 ticks
            // after, answers it.
            if (attacker != null && attacker == foe && (arriving || now() - arriveAge <= 8)) markAnswered();
            // Any damage that goes through cancels a held taunt immediately.
            if (tauntLeft > 0) {
                tauntLeft = 0;
                Net.anim(this, "", 0, true, "");
            }
        }
        return hurt;
    }

    @Override
    public void method_6078(class_1282 src) {
        if (!method_37908().field_9236 && fallOnDeath()) {
            Net.anim(this, "naoya:fall", 40, false, "");
            say(8);
        }
        super.method_6078(src);
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // Only the tanto flag is saved. Runs, timers and stats start fresh after a load.
        nbt.method_10556("NaoyaTantoUsed", tantoUsed);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        tantoUsed = nbt.method_10577("NaoyaTantoUsed");
    }

    /** Action-bar line to nearby players; lines 3, 4, 6 and 8 play once, others are throttled. */
    private void say(int line) {
        // Silent when taunts are disabled in the config or the world is not a server world.
        if (!cfg().naoyaNpcTaunts || !(method_37908() instanceof class_3218 sw)) return;
        boolean once = line == 3 || line == 4 || line == 6 || line == 8;
        if (once && (saidMask & 1 << line) != 0) return;
        if (!once && now() - lastSayAge < 100) return;
        saidMask |= 1 << line;
        lastSayAge = now();
        statSays++;
        class_5250 msg = class_2561.method_43471("npc.quatero.naoya." + NaoyaNpcBrain.LINES[line])
                .method_27692(class_124.field_1065);
        // 576 is 24 squared, so every player within 24 blocks gets the line in the action bar.
        for (class_3222 player : sw.method_18766(p -> p.method_5858(this) <= 576.0)) {
            player.method_7353(msg, true);
        }
    }

    /**
     * Clears every piece of run state, including an unread dash stop. With pace set, a new delay
     * before the next run is rolled from the brain.
     */
    private void endRun(boolean pace) {
        runActive = false;
        hopsLeft = 0;
        finStep = -1;
        planned = null;
        pendingDest = null;
        pendingPath = null;
        if (pace) {
            class_1309 foe = method_5968();
            paceCd = NaoyaNpcBrain.pace(field_5974.method_43057(), tuning(), mode(foe));
        }
    }

    /**
     * Main fight goal. Each tick it runs the first branch that applies, in this order: live cast,
     * storyboard keys, run cleanup, tanto, taunt, kite, decide.
     */
    class FightGoal extends class_1352 {
        private int repath, strafeT;
        private int strafeSide = 1;

        /**
         * Claims both movement and looking, so lower-priority goals that use either are held off
         * while this goal runs.
         */
        FightGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }

        /**
         * Needs a living target and no open melee window. melee() therefore hands control to the
         * fist goal, and FightGoal returns when the window closes.
         */
        @Override public boolean method_6264() {
            var foe = method_5968();
            return foe != null && foe.method_5805() && !closeNow && mine()
                    && control() != NaoyaNpcBrain.Control.FIST;   // FIST hands the body to CombatGoal
        }
        @Override public boolean method_6266() { return method_6264(); }
        /**
         * Ticked every game tick rather than every other one, because key presses and trace timing
         * are counted per tick.
         */
        @Override public boolean method_38846() { return true; }

        /**
         * Stops navigation so a leftover path does not keep moving him after the goal ends.
         */
        @Override public void method_6270() { method_5942().method_6340(); }

        @Override public void method_6268() {
            var foe = method_5968();
            if (foe == null) return;
            var st = ProjectionTechnique.state(NaoyaEntity.this);
            if (st.cast != null) { busyTick(foe, st); return; }
            // storyboard keys in progress
            if (storyT >= 0) { storyTick(foe, st); return; }
            // Reaching here with runActive set means the chain ended or was tripped without the
            // finisher closing it, so the run is ended with a pace delay.
            if (runActive) endRun(true);   // chain ended or tripped → backoff
            if (tantoT >= 0) { tantoTick(foe); return; }   // drawn blade tracks the foe
            if (tauntLeft > 0) {           // taunt hold: stand still facing the foe
                method_5942().method_6340();
                JujutsuNpc.face(NaoyaEntity.this, foe);
                return;
            }
            method_5988().method_6226(foe, 40.0F, 40.0F);
            // KITE control skips decide entirely.
            if (control() == NaoyaNpcBrain.Control.KITE) { kiteTick(foe, st); return; }
            decide(foe, st);
        }

        /**
         * Navigation stops during every cast. The technique moves the body while the cast runs.
         */
        private void busyTick(class_1309 foe, ProjectionTechnique.State st) {
            method_5942().method_6340();
            if (st.cast == ProjectionTechnique.Cast.STORY) { storyTick(foe, st); return; }
            // winds face the foe (palm aims; subsonic charges at the foe)
            if (st.cast == ProjectionTechnique.Cast.PALM || st.cast == ProjectionTechnique.Cast.SCREEN
                    || (st.cast == ProjectionTechnique.Cast.SUBSONIC && st.t < st.subWind))
                JujutsuNpc.face(NaoyaEntity.this, foe);
            // plan the successor once, in the last few ticks of the live run's trace
            if (st.cast == ProjectionTechnique.Cast.TRACE && st.trace != null && runActive && st.trace != planned) {
                // Waits until at most 4 ticks of the live trace remain. The `planned` identity
                // check makes the successor planning happen once per trace.
                if (st.trace.lead + st.trace.ticks - st.t > 4) return;
                planned = st.trace;
                planNext(foe, st, st.trace);
            }
        }

        /** Successor of a landing trace: remaining hops first, then the finisher. */
        private void planNext(class_1309 foe, ProjectionTechnique.State st, Trace tr) {
            // Plans the successor from the landing trace's end point and end direction, within the
            // turn limit of that trace's stage.
            var cfg = cfg();
            var from = tr.end();
            float limit = Frames.turnLimit(cfg.traceTurnLimits, tr.stage);
            // A zero end direction is passed as null.
            var lastDir = tr.endDir.method_1027() > 0 ? tr.endDir : null;
            if (hopsLeft > 0) {
                // The next hop uses the following stage. If no hop fits, the remaining hops are
                // dropped and the finisher starts from this landing.
                if (hop(foe, from, lastDir, limit, tr.stage + 1)) { hopsLeft--; return; }
                hopsLeft = 0;   // infeasible hop → finish from here
            }
            // -1 starts the finisher. 1 means this landing is the strike window. Any other value
            // ends the run with a pace delay.
            switch (finStep) {
                case -1 -> startFinish(foe, st, from, lastDir, limit);
                // landing IS the strike window
                case 1 -> strikeNow(foe);
                default -> endRun(true);
            }
        }

        /** The landing strike. */
        private void strikeNow(class_1309 foe) {
            // The palm and Flurry fire only if their cooldowns are ready. FIST opens a 12-tick
            // melee window. The run counts as finished either way.
            lastStrikeAge = now();
            switch (fin) {
                case PALM_FRONT, PALM_BEHIND -> {
                    if (ready(ProjectionTechnique.CD_PALM)) use(NaoyaNpcBrain.Move.PALM, foe);
                }
                case FLURRY -> { if (ready(ProjectionTechnique.CD_FLURRY)) use(NaoyaNpcBrain.Move.FLURRY, foe); }
                case FIST -> melee(12);
                default -> {}
            }
            finStep = 2;
            statRuns++;
            endRun(true);   // pace on the strike
        }

        /** One orbit hop around the foe at the configured ring. */
        private boolean hop(class_1309 foe, class_243 from,
                            @Nullable class_243 lastDir, float limit, int stage) {
            var cfg = cfg();
            return orbitHop(foe, from, lastDir, limit, stage, cfg.naoyaNpcOrbitMin,
                    cfg.naoyaNpcOrbitMax, cfg.naoyaNpcOrbitStep);
        }

        /** Orbit hop at `[rMin,rMax]` from the foe, toward side then the other side. */
        private boolean orbitHop(class_1309 foe, class_243 from,
                                 @Nullable class_243 lastDir, float limit, int stage,
                                 double rMin, double rMax, double step) {
            // At least one arc point, even if the config asks for fewer.
            int n = Math.max(1, cfg().naoyaNpcArcPoints);
            // Keeps the arc clear of both bodies plus 0.9. For example, two entities 0.6 wide give
            // 0.6 + 0.9 = 1.5.
            double yGap = (foe.method_17681() + method_17681()) / 2.0F + 0.9;   // clearance from the foe
            // base ring first, then a wider one
            for (double pl : new double[]{0.0, 1.5}) {
                for (int sgn : new int[]{side, -side}) {
                    List<class_243> arc = NaoyaNpcBrain.orbitArc(foe.method_19538(), from, sgn,
                            rMin + pl, rMax + pl, step, n);
                    var to = arc.get(arc.size() - 1);
                    if (NaoyaNpcBrain.turnOk(lastDir, from, arc.get(0), limit)
                            && NaoyaNpcBrain.pathAvoids(foe.method_19538(), from, arc, yGap)
                            && pathFree(from, arc, stage)) {
                        // Each arc must pass the turn limit at its first point, stay clear of the
                        // foe and simulate without a wall. The winning side is kept so the next
                        // hop keeps circling the same way.
                        side = sgn;
                        pendingDest = to;
                        pendingPath = arc;
                        if (use(NaoyaNpcBrain.Move.DASH, foe)) return true;
                        // A refused press clears the stop and path so they cannot leak into a
                        // later press.
                        pendingDest = null;
                        pendingPath = null;
                    }
                }
            }
            return false;
        }

        /** The finisher's first segment, from the run's current end state. */
        private void startFinish(class_1309 foe, ProjectionTechnique.State st,
                                 class_243 from,
                                 @Nullable class_243 lastDir, float limit) {
            // Checks whether turning from the landing toward the foe fits the stage's turn limit.
            boolean behindOk = NaoyaNpcBrain.turnOk(lastDir, from, foe.method_19538(), limit);
            switch (fin) {
                case PALM_BEHIND -> {
                    // A behind-palm also needs 45° of spare turn budget. For example, with a limit
                    // of 120°, the turn toward the foe must be at most 75°.
                    boolean taper = lastDir == null || Frames.turnAngle(
                            lastDir, foe.method_19538().method_1020(from)) <= limit - 45.0F;
                    if (behindOk && taper && use(NaoyaNpcBrain.Move.CIRCLE, foe)) {
                        finStep = 1;
                        return;
                    }
                    // If the circle cannot start, the finisher is downgraded to a front palm and
                    // retried. That retry goes through the default branch.
                    fin = NaoyaNpcBrain.Finish.PALM_FRONT;   // circle infeasible → front palm
                    startFinish(foe, st, from, lastDir, limit);
                }
                case SUBSONIC -> {
                    // Subsonic needs the minimum stage, its cooldown and a press that the
                    // technique accepts. Otherwise it falls back to a front palm through the same
                    // recursion.
                    if (ProjectionTechnique.stageOf(NaoyaEntity.this) < cfg().subsonicMinStage
                            || !ready(ProjectionTechnique.CD_SUBSONIC) || !use(NaoyaNpcBrain.Move.SUBSONIC, foe)) {
                        fin = NaoyaNpcBrain.Finish.PALM_FRONT;
                        startFinish(foe, st, from, lastDir, limit);
                        return;
                    }
                    // A Subsonic release ends the run right here, with its own pace roll, instead
                    // of going through endRun.
                    finStep = 2;
                    statRuns++;
                    runActive = false;
                    paceCd = NaoyaNpcBrain.pace(field_5974.method_43057(), tuning(), mode(foe));
                }
                default -> {
                    // aim at contact with the foe where it stands now
                    var away = Trace.horiz(from.method_1020(foe.method_19538()));
                    double dsFoe = away.method_1033();
                    // Already within 2.4 blocks, so he strikes without another dash.
                    if (dsFoe <= 2.4) {
                        strikeNow(foe);
                    } else {
                        var now = foe.method_19538().method_1019(away.method_1021(1.2 / dsFoe));
                        // The stage is the chain's stage plus one, capped at 5. The straight
                        // contact dash must fit the turn limit and simulate clear of walls.
                        if (NaoyaNpcBrain.turnOk(lastDir, from, now, limit) && pathFree(from, List.of(now),
                                Math.min(5, Math.max(1, st.stage) + 1))) {
                            pendingDest = now;
                            if (use(NaoyaNpcBrain.Move.DASH, foe)) {
                                finStep = 1;   // landing IS the strike
                                return;
                            }
                            pendingDest = null;
                        } else if (smartRoutes()) {
                            // the straight line is blocked → route to contact
                            var route = smartRoute(foe, from, lastDir, limit,
                                    Math.min(5, Math.max(1, st.stage) + 1));
                            if (route != null) {
                                pendingDest = route.get(route.size() - 1);
                                pendingPath = route.size() > 1 ? route : null;
                                if (use(NaoyaNpcBrain.Move.DASH, foe)) { finStep = 1; return; }
                                pendingDest = null; pendingPath = null;
                            }
                        }
                        // Fallbacks in order: a curved contact strike, then an extra orbit hop,
                        // then ending the run.
                        if (curvedStrike(foe, from, lastDir, limit, st)) return;
                        retryOrEnd(foe, from, lastDir, limit);
                    }
                }
            }
        }

        /**
         * Curved contact strike along {@link NaoyaNpcBrain#curvedStrike}, tried when the straight
         * strike failed. @return whether the dash was taken.
         */
        private boolean curvedStrike(class_1309 foe, class_243 from,
                @Nullable class_243 lastDir, float limit, ProjectionTechnique.State st) {
            // Needs an incoming direction to bend from.
            if (lastDir == null) return false;
            double dsFoe = Math.sqrt(Trace.horiz(foe.method_19538().method_1020(from)).method_1027());
            // Skips when the foe is closer than 2.5 blocks or farther than 14.
            if (dsFoe < 2.5 || dsFoe > 14) return false;   // contact, or beyond one dash's reach
            List<class_243> landing = NaoyaNpcBrain.curvedStrike(from, lastDir, foe.method_19538(), limit,
                    class_3532.method_15350(dsFoe * 0.4, 1.5, 3.0));
            if (!NaoyaNpcBrain.turnOk(lastDir, from, landing.get(0), limit)) return false;
            int stage = Math.min(5, Math.max(1, st.stage) + 1);
            if (!pathFree(from, landing, stage)) return false;
            // A curved landing is struck as a front palm, never as the behind variant.
            if (fin == NaoyaNpcBrain.Finish.PALM_BEHIND) fin = NaoyaNpcBrain.Finish.PALM_FRONT;
            pendingDest = landing.get(landing.size() - 1);
            pendingPath = landing;
            if (use(NaoyaNpcBrain.Move.DASH, foe)) { finStep = 1; return true; }
            pendingDest = null; pendingPath = null;
            return false;
        }

        /** No finisher path: retry an orbit hop (at most twice), else end the run. */
        private void retryOrEnd(class_1309 foe, class_243 from,
                                @Nullable class_243 lastDir, float limit) {
            // extraHops starts at 0 each run, so a run gets at most two retry hops before it ends
            // with a pace delay.
            if (extraHops < 2) {
                int stageNow = ProjectionTechnique.state(NaoyaEntity.this).stage;
                if (hop(foe, from, lastDir, limit, stageNow + 1)) { extraHops++; return; }
            }
            endRun(true);
        }

        private void decide(class_1309 foe, ProjectionTechnique.State st) {
            var cfg = cfg();
            var tn = tuning();
            NaoyaNpcBrain.Mode mode = mode(foe);
            double dist = method_5739(foe);
            float ce = ce();
            var gjd = Techniques.data(NaoyaEntity.this);
            // While burning out, the moves that spend CE are skipped. Fists and spacing still run.
            boolean burning = gjd != null && gjd.burnout > 0;   // CE-priced moves wait the burnout out
            boolean reach = method_6057(foe);   // line of sight to the foe

            // frozen foe: cash in
            if (FrameLock.frozen(foe) && !burning) {
                if (dist <= cfg.flurryRange - 0.3 && mayFlurry() && ready(ProjectionTechnique.CD_FLURRY) && ce >= cfg.flurryCost && use(NaoyaNpcBrain.Move.FLURRY, foe)) return;
                if (dist <= 2.6) { melee(12); return; }
                if (ce >= 60 && dist < 14 && straightOk(foe, st) && use(NaoyaNpcBrain.Move.DASH, foe)) {
                    runActive = true;
                    fin = NaoyaNpcBrain.Finish.FIST;
                    finStep = 1;   // landing IS the strike
                    hopsLeft = 0;
                    extraHops = 0;
                    return;
                }
            }
            Script.Entry s = Script.get(foe);
            // While our script runs on the foe, he stands still and faces it until beatWatch sees
            // the result.
            if (s != null && s.caster.equals(method_5667())) {   // our script runs on the foe: hold and watch
                method_5942().method_6340();
                JujutsuNpc.face(NaoyaEntity.this, foe);
                return;
            }
            // incoming projectile: screen it
            if (!burning && ready(ProjectionTechnique.CD_SCREEN) && ce >= cfg.screenCost && threat(foe) && use(NaoyaNpcBrain.Move.SCREEN, foe)) { statCaught++; return; }

            // The brain weighs config, toggle, one-time use and the answered streak against
            // tantoNeed. The draw also needs the foe within 6 blocks.
            if (NaoyaNpcBrain.tantoNow(cfg.naoyaNpcTanto && mayTanto(), tantoUsed, answered, tantoNeed()) && dist <= 6) { startTanto(foe); return; }
            // Taunts only while a pace delay is running and the foe is at least 3 blocks away.
            if (NaoyaNpcBrain.tauntNow(mode, NaoyaNpcBrain.strongFoe(foe), now() - lastTauntAge, tauntGap) && dist >= 3 && paceCd > 0) { startTaunt(foe); return; }

            boolean low = burning || ce < 160;
            // CE for a last-mode Subsonic: the cast plus a 1-stage run and a margin
            float runFloor = cfg.subsonicCost + NaoyaNpcBrain.runCost(cfg.traceCost, cfg.traceCostPerStage, 1,
                    NaoyaNpcBrain.hops(mode, NaoyaNpcBrain.Finish.SUBSONIC, 0)) + 20;
            // In LAST mode with Subsonic ready, having less CE than the floor means saving up for
            // the finisher.
            boolean lastBeat = mode == NaoyaNpcBrain.Mode.LAST && maySubsonic() && ready(ProjectionTechnique.CD_SUBSONIC) && ce < runFloor;
            // The CE needed for exit hops and to avoid short fists: the floor while saving,
            // otherwise 300.
            float full = lastBeat ? runFloor : 300;
            // Backoff branch: pacing, low or under 220 CE, or saving while 3+ blocks out. For
            // example, with 200 CE and no pace delay at 5 blocks, he only keeps the band.
            if (paceCd > 0 || low || ce < 220 || (lastBeat && dist >= 3)) {
                // When low on CE he fights up close with a long 24-tick window rather than
                // spending CE.
                if (low && dist < 2.3) { melee(24); return; }
                if (ce >= full && dist < 3.2 && exitHop(foe, st)) return;
                if (dist < 2.3 && ce < full) { melee(12); return; }
                keepBand(foe, dist);
                return;
            }
            if (!reach) { keepBand(foe, dist); return; }
            // storyboard opener (mode ≠ PLAY); taken on ~45 % of chances, or later if wanted while chained
            boolean opener = mode != NaoyaNpcBrain.Mode.PLAY && mayStory() && ready(ProjectionTechnique.CD_STORY)
                    && ce >= 3 * cfg.storyboardCostPerKey + 150 && dist >= 4 && dist <= 16;
            if (!opener) storyWant = false;
            else if (storyWant || field_5974.method_43057() < 0.45f) {
                // While chained the storyboard cannot start. storyWant keeps the wish, so the next
                // free tick takes it without a new roll.
                if (ProjectionTechnique.chained(NaoyaEntity.this, st)) { storyWant = true; keepBand(foe, dist); return; }
                storyWant = false;
                // If startStory fails, the choice falls through to the range checks below.
                if (startStory(foe)) return;
            }
            boolean palmShot = ready(ProjectionTechnique.CD_PALM) && now() >= palmBanUntil
                    && !NaoyaNpcBrain.infinityFoe(foe) && tn.palmWeight > 0 && ce >= cfg.palmCost;
            // close range
            if (dist < 2.8) {
                // just struck → hop out
                if (now() - lastStrikeAge < 30 && ce >= 150 && exitHop(foe, st)) { lastStrikeAge = -1000; return; }
                // One roll feeds both checks. With palm weight 1, r < 0.55 tries the palm and 0.55
                // ≤ r < 0.80 the circle. Weight 2 gives the palm 0.825.
                float r = field_5974.method_43057();
                boolean palmOk = palmShot && now() >= guardWaryUntil
                        && r < 0.55f * Math.min(1.5f, tn.palmWeight);
                if (palmOk && use(NaoyaNpcBrain.Move.PALM, foe)) { paceCd = 4; return; }
                boolean circFree = !ProjectionTechnique.chained(NaoyaEntity.this, st);
                if (ce >= 120 && r < 0.80f && circFree && use(NaoyaNpcBrain.Move.CIRCLE, foe)) {
                    runActive = true;
                    // The circle's landing is struck as a behind-palm when the palm is available,
                    // otherwise with fists.
                    fin = palmShot ? NaoyaNpcBrain.Finish.PALM_BEHIND : NaoyaNpcBrain.Finish.FIST;
                    finStep = 1;   // landing IS the strike
                    hopsLeft = 0;
                    extraHops = 0;
                    return;
                }
                if (ce >= 300 && exitHop(foe, st)) return;
                melee(12);
                return;
            }
            // plan a run: hops, then a finisher
            int planStage = ProjectionTechnique.chained(NaoyaEntity.this, st) ? st.stage : 0;
            // One spin value is shared by the hop count and the finisher choice, so the two picks
            // go together.
            int spin = field_5974.method_43048(1000);
            // A first guess at the hop count, made with FIST, gives the stage the finisher is
            // chosen for. The count is then recomputed for the finisher picked.
            int hopsN = NaoyaNpcBrain.hops(mode, NaoyaNpcBrain.Finish.FIST, spin);
            fin = NaoyaNpcBrain.finish(mode, planStage + hopsN + 1, FrameLock.frozen(foe),
                    NaoyaNpcBrain.infinityFoe(foe),
                    now() < palmBanUntil, now() < guardWaryUntil,
                    palmShot, mayFlurry() && ready(ProjectionTechnique.CD_FLURRY) && ce >= cfg.flurryCost + 200,
                    maySubsonic() && ready(ProjectionTechnique.CD_SUBSONIC) && ce >= runFloor, spin, tn.palmWeight);
            hopsN = NaoyaNpcBrain.hops(mode, fin, spin);
            // LAST mode with more than 700 CE adds two hops to any finisher except Subsonic.
            if (mode == NaoyaNpcBrain.Mode.LAST && ce > 700 && fin != NaoyaNpcBrain.Finish.SUBSONIC) hopsN += 2;
            runActive = true;
            hopsLeft = hopsN;
            extraHops = 0;
            finStep = -1;
            planned = null;   // the live trace plans the first successor
            float limit = Frames.turnLimit(cfg.traceTurnLimits, Math.max(1, st.stage));
            var lastDir = ProjectionTechnique.chained(NaoyaEntity.this, st) ? st.lastDir : null;
            // The first hop starts from his current position and only with the foe within 14
            // blocks. Later hops are planned in busyTick.
            if (hopsLeft > 0 && dist <= 14 && hop(foe, method_19538(), lastDir, limit,
                    ProjectionTechnique.nextStage(NaoyaEntity.this, st))) { hopsLeft--; return; }
            hopsLeft = 0;   // run from HERE
            // A behind-palm is downgraded to a front palm when the chain is already live.
            if (fin == NaoyaNpcBrain.Finish.PALM_BEHIND && ProjectionTechnique.chained(NaoyaEntity.this, st)) fin = NaoyaNpcBrain.Finish.PALM_FRONT;
            if (straightOk(foe, st)) {
                boolean begun = fin == NaoyaNpcBrain.Finish.PALM_BEHIND
                        ? use(NaoyaNpcBrain.Move.CIRCLE, foe) : use(NaoyaNpcBrain.Move.DASH, foe);
                if (begun) {
                    finStep = 1;   // landing IS the strike
                    // The run starts with a direct dash, and a Subsonic finisher changes to FIST,
                    // so the dash landing is struck with fists.
                    if (fin == NaoyaNpcBrain.Finish.SUBSONIC) fin = NaoyaNpcBrain.Finish.FIST;
                    return;
                }
            }
            // Nothing started, so the run ends with a pace delay and he keeps his spacing.
            endRun(true);
            keepBand(foe, dist);
        }

        /** A straight dash at the foe must stay inside the chain's turn budget. */
        private boolean straightOk(class_1309 foe, ProjectionTechnique.State st) {
            // Without a live chain any heading is allowed.
            return !ProjectionTechnique.chained(NaoyaEntity.this, st) || NaoyaNpcBrain.turnOk(st.lastDir,
                    method_19538(), foe.method_19538(),
                    Frames.turnLimit(cfg().traceTurnLimits, Math.max(1, st.stage)));
        }

        /** Hop away to a wider ring around the foe. */
        private boolean exitHop(class_1309 foe, ProjectionTechnique.State st) {
            var cfg = cfg();
            // needs CE for two stages plus a margin
            if (ce() < Frames.traceCost(cfg.traceCost, cfg.traceCostPerStage, 2) + 40) return false;
            boolean chained = ProjectionTechnique.chained(NaoyaEntity.this, st);
            float limit = Frames.turnLimit(cfg.traceTurnLimits, Math.max(1, st.stage));
            int stepTo = ProjectionTechnique.nextStage(NaoyaEntity.this, st);
            // The ring is at least 5.5 to 7.5 blocks out, and the step argument is fixed at 70.
            return orbitHop(foe, method_19538(), chained ? st.lastDir : null, limit, stepTo,
                    Math.max(5.5, cfg.naoyaNpcOrbitMin), Math.max(7.5, cfg.naoyaNpcOrbitMax), 70.0);
        }

        /** Idle spacing: a drifting orbit 5–8 blocks out, homing in when far. */
        private void keepBand(class_1309 foe, double dist) {
            // The strafe direction is re-rolled every 30 to 59 ticks.
            if (--strafeT <= 0) { strafeT = 30 + field_5974.method_43048(30); strafeSide = field_5974.method_43056() ? 1 : -1; }
            // Steers every 5 ticks. Between steers the current path continues.
            if (--repath > 0) return;   // steer every 5 ticks
            repath = 5;
            // More than 9 blocks out he paths straight to the foe.
            if (dist > 9) {
                method_5942().method_6335(foe, 1.0);
                return;
            }
            // Horizontal offset from the foe to him. A near-zero offset falls back to +X so the
            // angle is defined.
            var toFoe = method_19538().method_1020(foe.method_19538()).method_18805(1.0, 0.0, 1.0);
            double d = toFoe.method_1033();
            if (d < 1e-3) toFoe = new class_243(1, 0, 0);
            // Radius clamped to 5 to 8. For example, at 3 blocks he aims for the 5-block ring,
            // rotated 0.5 rad toward the strafe side, and runs at 1.1 because he is under 4
            // blocks.
            double r = class_3532.method_15350(d, 5.0, 8.0);   // orbit-band radius
            double ang = Math.atan2(toFoe.field_1350, toFoe.field_1352) + strafeSide * 0.5;
            var p = foe.method_19538().method_1031(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            method_5942().method_6337(p.field_1352, p.field_1351, p.field_1350, dist < 4 ? 1.1 : 0.8);
        }

        /** Kiting: dash and run away, keep 18–22 blocks. */
        private void kiteTick(class_1309 foe, ProjectionTechnique.State st) {
            double d = method_5739(foe);
            // Closer than 16 blocks with 80+ CE he dashes 10 blocks straight away from the foe. A
            // refused press falls through to running.
            if (d < 16 && ce() >= 80) {
                var away = method_19538().method_1020(foe.method_19538()).method_18805(1.0, 0.0, 1.0);
                var aw = away.method_1027() < 1e-4 ? new class_243(1, 0, 0) : away.method_1029();
                pendingDest = method_19538().method_1019(aw.method_1021(10.0));
                if (use(NaoyaNpcBrain.Move.DASH, foe)) return;
                pendingDest = null;
            }
            // Under 18 blocks he runs 6 blocks away, over 22 he closes in, and in between he
            // stands still.
            if (d < 18) {
                var away = method_19538().method_1020(foe.method_19538()).method_18805(1.0, 0.0, 1.0).method_1029().method_1021(6.0);
                method_5942().method_6337(method_23317() + away.field_1352, method_23318(), method_23321() + away.field_1350, 1.1);
            } else if (d > 22) method_5942().method_6335(foe, 0.9);
            else method_5942().method_6340();
        }
    }

    /**
     * Whether a trace from {@code from} along {@code path} stops without a wall within
     * 1.2 blocks of the last mark and within 3.2 blocks of the start height.
     */
    boolean pathFree(class_243 from, List<class_243> path, int stage) {
        // The stage is clamped to 1 to 5 and the trace is simulated at that stage's dash speed.
        int s = Math.max(1, Math.min(5, stage));
        Trace tr = Trace.build(this, from, path, Dash.speed(this, s), 20, s, 0);
        // A simulated wall stop, or a trace that cannot be built, fails the check.
        if (tr == null || tr.wallStop) return false;
        var e = tr.end();
        var target = path.get(path.size() - 1);
        double dx = e.field_1352 - target.field_1352, dz = e.field_1350 - target.field_1350;
        // 1.44 is 1.2 squared, so the simulated end must be within 1.2 blocks horizontally of the
        // target and within 3.2 vertically of the start.
        return dx * dx + dz * dz <= 1.44 && Math.abs(e.field_1351 - from.field_1351) <= 3.2;
    }

    /**
     * With smart routes on: proves dash, circle and subsonic legs before the move is pressed.
     * A dash without a set stop gets a routed one from {@link #smartRoute}; a circle may switch
     * to the mirrored side.
     */
    private boolean routeGuard(NaoyaNpcBrain.Move move, class_1309 foe) {
        // Only dashes, circles and Subsonic are checked. Other moves pass through.
        if (move != NaoyaNpcBrain.Move.DASH && move != NaoyaNpcBrain.Move.CIRCLE && move != NaoyaNpcBrain.Move.SUBSONIC) return true;
        var st = ProjectionTechnique.state(this);
        boolean stopping = st.cast == ProjectionTechnique.Cast.TRACE && st.trace != null;
        // With a trace in flight the new move chains from where that trace ends, so it is checked
        // from there.
        class_243 from = stopping ? st.trace.end() : method_19538();
        int stage = ProjectionTechnique.nextStage(this, st);
        if (move == NaoyaNpcBrain.Move.DASH) {
            // A stop set by a run plan or a test is not overridden.
            if (pendingDest != null) return true;   // a planned stop stays authoritative
            float limit = Frames.turnLimit(cfg().traceTurnLimits, Math.max(1, st.stage));
            boolean chained = stopping || ProjectionTechnique.chained(this, st);
            var lastDir = stopping ? (st.trace.endDir.method_1027() > 0 ? st.trace.endDir : null)
                    : chained ? st.lastDir : null;
            // A routed stop is filled in for this press only. A missing route counts as no route
            // and refuses the press.
            var route = smartRoute(foe, from, lastDir, limit, stage);
            if (route == null) { statNoRoute++; return false; }
            pendingDest = route.get(route.size() - 1);
            pendingPath = route.size() > 1 ? route : null;
            guardSetDest = true;   // cleared again after this move
            return true;
        }
        if (move == NaoyaNpcBrain.Move.SUBSONIC) {
            // the foe's position, or a point 1.2 blocks short of it on our side
            boolean fine = pathFree(from, List.of(foe.method_19538()), 5)
                    || pathFree(from, List.of(foe.method_19538()
                    .method_1019(Trace.horiz(from.method_1020(foe.method_19538())).method_1029().method_1021(1.2))), 5);
            if (!fine) statNoRoute++;
            return fine;
        }
        // circle: try the live side first, then the mirror; the winning side sticks
        var cfg = cfg();
        double speed = Dash.speed(this, stage);
        // The technique's live circle side is tried first, then its mirror. The side that passes
        // is written back into the technique state so the cast uses it.
        for (int sgn : new int[]{st.circleSide, -st.circleSide}) {
            List<class_243> pts = Dash.circleMarks(this, foe, sgn, speed, cfg);
            var tr = pts.isEmpty() ? null : Trace.build(this, from, pts, speed, 20, stage, 1);
            if (tr == null || tr.wallStop) continue;
            var e2 = tr.end();
            var tgt = pts.get(pts.size() - 1);
            // The same 1.2-block landing tolerance as pathFree.
            if ((e2.field_1352 - tgt.field_1352) * (e2.field_1352 - tgt.field_1352)
                    + (e2.field_1350 - tgt.field_1350) * (e2.field_1350 - tgt.field_1350) > 1.44) continue;
            if (sgn != st.circleSide) { st.circleSide = sgn; statDetours++; }
            return true;
        }
        statNoRoute++;
        return false;
    }

    /**
     * Shortest proven route to contact with the foe: direct, via side-stepped midpoints, or
     * wrapped around the foe. At most 32 candidates are traced; null when none passes.
     */
    @Nullable List<class_243> smartRoute(class_1309 foe, class_243 from,
            @Nullable class_243 lastDir, float limit, int stage) {
        // Sorts every candidate by horizontal length and returns the first one that passes, so the
        // shortest route that simulates clean wins.
        var at = foe.method_19538();
        var gap = Trace.horiz(from.method_1020(at));
        double ds = gap.method_1033();
        // Standing on the foe gives no direction to work from.
        if (ds < 1e-3) return null;
        var dirN = gap.method_1021(1.0 / ds);   // foe → us
        var toFoe = dirN.method_22882();
        // perp is toFoe turned a quarter-turn in the horizontal plane. Side steps are measured
        // along it.
        var perp = new class_243(-toFoe.field_1350, 0, toFoe.field_1352);
        // The longest leg one dash at this stage reaches. Candidates longer than this minus 0.2
        // are skipped.
        double maxLeg = Dash.range(this, Math.max(1, Math.min(5, stage)));
        double yGap = (foe.method_17681() + method_17681()) / 2.0F + 0.6;
        List<List<class_243>> sets = new ArrayList<>();
        // 1 direct route plus 2 sides × 4 radii × (3 midpoints + 1 wrap) gives 33 candidates.
        sets.add(List.of(at.method_1019(dirN.method_1021(1.2))));   // direct contact
        for (int sgn : new int[]{1, -1}) {
            for (double r : new double[]{2.0, 3.0, 4.5, 6.0}) {
                for (double f : new double[]{0.35, 0.55, 0.75}) {   // side-stepped midpoint, then contact
                    // For example, 8 blocks out with f 0.55 and r 3, the midpoint is 4.4 blocks
                    // toward the foe and 3 to the side.
                    var mid = from.method_1019(toFoe.method_1021(f * ds)).method_1019(perp.method_1021(sgn * r));
                    sets.add(List.of(mid, at
                            .method_1019(Trace.horiz(mid.method_1020(at)).method_1029().method_1021(1.2))));
                }
                // wrap around the foe's side
                sets.add(List.of(from.method_1019(perp.method_1021(sgn * r)),
                        at.method_1019(perp.method_1021(sgn * r)),
                        at.method_1019(perp.method_1021(sgn * 1.2))));
            }
        }
        // Lengths are recomputed inside the comparator rather than cached.
        sets.sort(Comparator.comparingDouble(path -> pathLen(from, path)));
        int sampled = 0;
        for (var path : sets) {
            // Candidates that are too long, whose first turn breaks the limit, or whose inner
            // points pass too close to the foe are skipped before the costly simulation.
            if (pathLen(from, path) > maxLeg - 0.2 || !NaoyaNpcBrain.turnOk(lastDir, from, path.get(0), limit)
                    || path.size() > 1
                            && !NaoyaNpcBrain.pathAvoids(at, from, path.subList(0, path.size() - 1), yGap))
                continue;
            // At most 32 candidates are simulated.
            if (++sampled > 32) break;
            // Taking any route with more than one point counts as a detour.
            if (pathFree(from, path, stage)) { if (path.size() > 1) statDetours++; return path; }
        }
        return null;
    }

    /**
     * Horizontal length along from, then each point in order. Height is ignored.
     */
    static double pathLen(class_243 from, List<class_243> p) {
        double s = 0; var prev = from;
        for (var pt : p) { s += Trace.horiz(pt.method_1020(prev)).method_1033(); prev = pt; }
        return s;
    }
    /** Set when routeGuard filled pendingDest for a single move. */
    private boolean guardSetDest;

    /**
     * Clears any stop before the press, so with smart routes on, routeGuard routes the dash.
     * Returns whether a cast started.
     */
    public boolean strikeForTest(class_1309 foe) {
        var st = ProjectionTechnique.state(this);
        int casts = st.casts;
        pendingDest = null;
        pendingPath = null;
        use(NaoyaNpcBrain.Move.DASH, foe);
        return st.casts > casts;
    }

    private void startTaunt(class_1309 foe) {
        var cfg = cfg();
        var tune = tuning();
        tauntLeft = cfg.naoyaNpcTauntTicks;
        lastTauntAge = now();
        // The gap is inclusive of both ends. For example, min 100 and max 200 gives 100 plus a
        // random 0 to 100.
        tauntGap = tune.tauntMin + field_5974.method_43048(Math.max(1, tune.tauntMax - tune.tauntMin + 1));
        method_5942().method_6340();
        JujutsuNpc.face(this, foe);
        Net.anim(this, field_5974.method_43056() ? "naoya:taunt" : "naoya:hair_sweep", cfg.naoyaNpcTauntTicks, false, "");
        say(field_5974.method_43048(3));
        count(NaoyaNpcBrain.Move.TAUNT, foe);
    }

    /** Draws the tanto: stands and faces the foe for the wind, then strikes in tantoTick. */
    private void startTanto(class_1309 foe) {
        tantoUsed = true;
        tantoT = 0;
        // Drawing the blade uses up the answered streak.
        answered = 0;
        method_5942().method_6340();
        JujutsuNpc.face(this, foe);
        field_6011.method_12778(TANTO, (byte) 1);
        int wind = cfg().naoyaNpcTantoWind;
        Net.anim(this, "naoya:tanto_draw", wind, false, "");
        // The glow, with its wind length, is sent through Omens.casterOnly applied to the players
        // watching him.
        ProjectionNet.to(Omens.casterOnly(this, Net.watching(this)), ProjectionNet.FX_NPC, method_5628(), b -> {
            b.writeByte(ProjectionNet.NPC_TANTO_GLOW);
            b.method_10804(wind);
        });
        Omens.sound(this, ProjectionSounds.PALM, class_3419.field_15251, 0.8F, 1.6F);
        say(6);
    }

    private void tantoTick(class_1309 foe) {
        var cfg = cfg();
        method_5942().method_6340();
        JujutsuNpc.face(this, foe);
        // During the wind he stays rooted and faces the foe. Beyond reach minus 0.6 he slides
        // toward it at 0.35 horizontally and keeps his vertical speed.
        if (++tantoT < cfg.naoyaNpcTantoWind) {
            // close in during the wind
            if (method_5739(foe) > cfg.naoyaNpcTantoReach - 0.6) {
                var to = foe.method_19538().method_1020(method_19538()).method_18805(1.0, 0.0, 1.0);
                if (to.method_1027() > 1e-4) {
                    method_18799(to.method_1029().method_1021(0.35).method_1031(0.0, method_18798().field_1351, 0.0));
                }
            }
            return;
        }
        // Wind over: the pose becomes the strike look for 18 ticks. The effect and sound play
        // whether or not the stab connects.
        tantoT = -1;
        field_6011.method_12778(TANTO, (byte) 2);
        tantoShown = 18;
        Net.anim(this, "naoya:tanto", 0, false, "");
        count(NaoyaNpcBrain.Move.TANTO, foe);
        var toFoe = foe.method_5829().method_1005().method_1020(method_33571());
        // Facing means the foe is within 60° of his yaw, since the dot product must exceed 0.5.
        boolean facing = toFoe.method_18805(1.0, 0.0, 1.0).method_1029()
                .method_1026(class_243.method_1030(0.0F, method_36454())) > 0.5;
        var hit = foe.method_5829().method_1005();
        var dir = toFoe.method_1029();
        ProjectionNet.fx(this, ProjectionNet.FX_NPC, b -> {
            b.writeByte(ProjectionNet.NPC_TANTO_STAB);
            ProjectionNet.pos(b, hit);
            ProjectionNet.pos(b, dir);
        });
        method_37908().method_43128(null, hit.field_1352, hit.field_1351, hit.field_1350, ProjectionSounds.TOUCH,
                class_3419.field_15251, 1.0F, 0.6F);
        // Misses when the foe is past reach plus 0.6, off his facing, or out of sight.
        if (method_5739(foe) > cfg.naoyaNpcTantoReach + 0.6 || !facing || !method_6057(foe)) return;
        foe.field_6008 = 0;
        // Bleed is scheduled only if the stab dealt damage.
        if (!foe.method_5643(method_48923().method_48812(this), cfg.naoyaNpcTantoDamage)) return;
        // bleed: one hit per second
        for (int i = 1; i <= cfg.naoyaNpcBleedTicks; i++) {
            Quatero.later(20 * i, () -> {
                if (!foe.method_5805()) return;
                foe.field_6008 = 0;
                foe.method_5643(foe.method_48923().method_48830(), cfg().naoyaNpcBleedDamage);
                ProjectionNet.fx(foe, ProjectionNet.FX_NPC, b -> b.writeByte(ProjectionNet.NPC_BLEED));
            });
        }
    }

    /** Storyboard: two orbit stops, then a strike at the foe; false if the turns or routes don't hold. */
    private boolean startStory(class_1309 foe) {
        var cfg = cfg();
        // Two orbit stops: a from here and b from a, both on the current side.
        int stage = ProjectionTechnique.nextStage(this, ProjectionTechnique.state(this));
        class_243 a = NaoyaNpcBrain.orbitPoint(foe.method_19538(), method_19538(), side, cfg.naoyaNpcOrbitMin,
                cfg.naoyaNpcOrbitMax, cfg.naoyaNpcOrbitStep);
        class_243 b = NaoyaNpcBrain.orbitPoint(foe.method_19538(), a, side, cfg.naoyaNpcOrbitMin,
                cfg.naoyaNpcOrbitMax, cfg.naoyaNpcOrbitStep);
        var inA = a.method_1020(method_19538());
        var inB = b.method_1020(a);
        // Turns are checked at each stop: here→a→b at the next stage, a→b→foe at one stage higher,
        // capped at 5.
        if (!NaoyaNpcBrain.turnOk(inA, a, b, Frames.turnLimit(cfg.traceTurnLimits, stage))) return false;
        if (!NaoyaNpcBrain.turnOk(inB, b, foe.method_19538(),
                Frames.turnLimit(cfg.traceTurnLimits, Math.min(5, stage + 1)))) return false;
        // With smart routes on, both legs must also simulate clear of walls.
        if (smartRoutes() && (!pathFree(method_19538(), List.of(a), stage)
                || !pathFree(a, List.of(b), Math.min(5, stage + 1)))) {
            statNoRoute++;
            return false;
        }
        // The stops are recorded only when the technique takes the storyboard key.
        if (!use(NaoyaNpcBrain.Move.STORY, foe)) return false;
        storyT = 0;
        storyA = a;
        storyB = b;
        return true;
    }

    /** Presses the storyboard keys on schedule, then releases. */
    private void storyTick(class_1309 foe, ProjectionTechnique.State st) {
        method_5942().method_6340();
        JujutsuNpc.face(this, foe);
        int t = ++storyT;
        // The cast has gone and the key is up, so the script stops. The stops are left in place
        // and are overwritten by the next opener.
        if (st.cast != ProjectionTechnique.Cast.STORY && st.storyDown < 0L) {
            storyT = -1;
            return;
        }
        if (st.cast != ProjectionTechnique.Cast.STORY) return;
        // Schedule: stop A at tick 8, stop B at tick 11, each pressed only once the previous key
        // has registered.
        if (t >= 8 && st.keys.size() == 0 && storyA != null) {
            pendingDest = storyA;
            Techniques.input(this, Technique.Slot.SKILL_1, true, false);
            pendingDest = null;
        } else if (t >= 11 && st.keys.size() == 1 && storyB != null) {
            pendingDest = storyB;
            Techniques.input(this, Technique.Slot.SKILL_1, true, false);
            pendingDest = null;
        } else if (t >= 14 && t < 90 && st.keys.size() == 2 && storyB != null) {
            var cfg = cfg();
            int stage = Math.min(5, st.storyStage + 1);
            if (NaoyaNpcBrain.turnOk(storyB.method_1020(storyA == null ? method_19538() : storyA), storyB,
                    foe.method_19538(), Frames.turnLimit(cfg.traceTurnLimits, stage))) {
                Techniques.input(this, Technique.Slot.SKILL_2, true, false);
            } else {
                storyT = 99;   // strike turn illegal → release next tick
            }
        } else if (t >= 17 || st.keys.size() >= 3) {
            Techniques.input(this, Technique.Slot.SKILL_4, false, false);
            storyT = -1;
            storyB = null;
            storyA = null;
            paceCd = NaoyaNpcBrain.pace(field_5974.method_43057(), tuning(), mode(foe));
        }
    }

    /** Opens a melee window of {@code duration} ticks. */
    private void melee(int duration) {
        // Restarts the count, so calling this again during an open window extends it to the new
        // length.
        closeNow = true;
        meleeT = 0;
        meleeLen = duration;
    }

    private boolean ready(int move) { return ProjectionTechnique.ready(this, move); }

    private float ce() {
        var jd = Techniques.data(this);
        // 0 when he has no CE data, which fails every cost check.
        return jd == null ? 0 : jd.ce;
    }
}
