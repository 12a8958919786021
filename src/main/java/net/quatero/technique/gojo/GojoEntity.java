/*
 * Drives a technique-using combat NPC. Each server tick it records fight state into fields: casts
 * it starts, hits it absorbs or lands, foe movement, reach, leash distance and the foe's signing
 * or busy stance. Inner goal classes read that state, build SkillIn and DomainIn snapshots for
 * GojoNpcBrain, and act on its choices by pressing or releasing technique slots, guarding, dodging
 * or walking. The goal set is fixed once in method_5959 from GojoNpcBrain.control(): REAL and
 * NOBAIT get the full planner, while the other controls get simpler scripted goals. counterAge
 * stamps the tick of a counter press so SkillGoal and DomainGoal skip that tick. Fight phase,
 * home, pose and usage counters go through NBT so a reload keeps the fight going.
 */
package net.quatero.technique.gojo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.combat.Combo;
import net.quatero.combat.FightMode;
import net.quatero.domain.DomainManager;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1400;
import net.minecraft.class_1439;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3988;
import net.minecraft.class_4051;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_6025;
import net.minecraft.class_7260;

import org.jetbrains.annotations.Nullable;

/**
 * Most fields are tick stamps or per-fight counters shared by the outer tick code and the inner
 * goals. A stamp of -1, or a far-back value such as -1000 or -100_000, means the event has not
 * happened, so now minus the stamp comes out large.
 */
public class GojoEntity extends JujutsuNpc {
    /**
     * Cap on the trace deque; event() drops the oldest entries past it, so styleTrace() shows at
     * most the last 16 events.
     */
    public static final int STYLE_TRACE_MAX = 16;
    /**
     * trackFight counts consecutive ticks with no living target in noTarget; once the count passes
     * this value, on the 101st such tick, the fight clock, phase, crossed flag and home are
     * cleared.
     */
    static final int FIGHT_FORGET = 100;
    /**
     * Fixed CE kept back by KiteShootGoal before a blue or red, and forced as the SkillIn reserve
     * while we stand in our own void domain that is not collapsing.
     */
    static final float CE_RESERVE = 350;
    /**
     * Ticks added to fleeUntil when a parry lands or a hit is stopped under the FLEE control;
     * FleeGoal runs until that tick.
     */
    static final int FLEE_TICKS = 40;
    /**
     * Default charge ticks before purple is released; purpleHold starts here and SkillGoal
     * replaces it per cast, while EagerGoal always uses this constant.
     */
    static final int PURPLE_HOLD = 36;
    /**
     * Distance band for KiteMoveGoal: closer than 12 it backs off toward the midpoint 16, farther
     * than 20 it walks in, and in between it stands.
     */
    static final double KITE_MIN = 12, KITE_MAX = 20;
    /**
     * Set once in method_5959; before that control() reports REAL.
     */
    private GojoNpcBrain.Control control;
    /**
     * The code here stores only TEST, MAIN or PHASE2 in the phase field; SMUG and BURN let phase()
     * report a smug pose or CE burnout on top of it.
     */
    public enum Phase {TEST, MAIN, PHASE2, SMUG, BURN}
    /**
     * Ticks of the last stopped hit, the last damage taken and the last landed hit; inFight()
     * compares them with the clock.
     */
    private long lastStopTick = -1, lastHurtTick = -1, lastOwnHitTick = -1;
    /**
     * Baselines for counters read each tick. -1 and Integer.MIN_VALUE mark the first read, which
     * only records the value, so a counter already above zero is not taken as new events.
     * targetHurtPrev holds the foe's field_6235 from the last tick to detect its rise from 0.
     */
    private int projStopsSeen = -1, breaksSeen = -1, lastAttackSeen = Integer.MIN_VALUE, targetHurtPrev;
    /**
     * True only inside super.method_5958, so method_6025 can tell healing applied during the base
     * tick from other healing.
     */
    private boolean inBaseMobTick;
    /**
     * Total healing refused by method_6025; saved bit-for-bit in GojoCounts.
     */
    private float regenBlocked;
    private int detoxed;
    /**
     * fightStart is -1 outside a fight. firstStop is the first absorbed hit or projectile stop
     * after the fight started, -1 until then, and drives the beckon and testOver timing.
     */
    private long fightStart = -1, firstStop = -1;
    private int noTarget;
    /**
     * Count of class_1308 mobs targeting us within THREAT_RANGE, refreshed every SCAN_EVERY ticks
     * and passed to testOver.
     */
    private int attackersCache;
    /**
     * Position recorded when the fight started. Together with homeWorld it anchors the leash, and
     * a leash drop sends ReturnGoal back to it.
     */
    @Nullable
    private class_243 home;
    private Phase phase = Phase.MAIN;
    private GojoNpcBrain.Foe foe = GojoNpcBrain.Foe.BIG;
    /**
     * Set when Infinity breaks or when damage gets through; testOver reads it, and startFight
     * clears it.
     */
    private boolean crossed;
    /**
     * Tuning derived from tuningOf; tuning() rebuilds it whenever GojoModule.CONFIG is a different
     * object.
     */
    private GojoNpcBrain.Tuning tuning;
    private GojoConfig tuningOf;
    /**
     * Per-cast counts of slot presses, and of casts that ended during an incoming hit; both
     * survive reloads through NBT.
     */
    private final EnumMap<GojoTechnique.Cast, Integer> presses = new EnumMap<>(GojoTechnique.Cast.class);
    private final EnumMap<GojoTechnique.Cast, Integer> cancels = new EnumMap<>(GojoTechnique.Cast.class);
    /**
     * Cast and reason of the latest press or plan, kept for inspection.
     */
    private String lastPlan = "-";
    private final ArrayDeque<String> trace = new ArrayDeque<>();
    private boolean retreating;
    /**
     * presign counts down from 20 while the veil pre-sign runs. presignFails counts pre-signs
     * broken by damage, and standTicks counts ticks spent waiting inside the sign window.
     */
    private int presign, presignFails, standTicks;
    /**
     * Cast seen on the previous tick, so a new cast is noticed exactly once.
     */
    @Nullable
    private GojoTechnique.Cast castSeen;
    /**
     * Maps an entity id to {tick of its last stopped hit, gap to the stop before that}; the gap
     * lets readHitIn predict a mob's next swing.
     */
    private final Map<Integer, long[]> stopBy = new HashMap<>();
    long fleeUntil = -1;
    /**
     * Cache for hitIn(t): the result, the field_6012 tick it was read on, and the foe id it
     * belongs to.
     */
    private int hitIn = -1, hitInAge = -1, hitInFor = -1;
    /**
     * hitSure is the certainty of the cached read. readSure is set by readHitIn as it runs and is
     * copied into hitSure by hitIn.
     */
    private boolean hitSure;
    private boolean readSure;
    /**
     * Predicted hit tick that the current parry roll belongs to; -100 keeps the first comparison
     * from matching.
     */
    private long parryFor = -100;
    /**
     * Tick the guard was lowered against a hit, -1 when not guarding; a planned parry is thrown
     * once the guard has been held 6 ticks.
     */
    private long guardSince = -1;
    /**
     * rolled marks that a roll exists for parryFor, readParry is its outcome, and parrySpent marks
     * that the parry was already thrown.
     */
    private boolean rolled, readParry, parrySpent;
    /**
     * Tick Infinity was first seen down, -1 while it is up; off() walks back in once it has been
     * down long enough.
     */
    private long offSince = -1;
    /**
     * The half-step dodge and the step-out are each used once while Infinity is down; trackMoves
     * clears both on every tick Infinity is up.
     */
    private boolean halfStepUsed;
    private boolean stepOutDone;
    /**
     * Consecutive step-away ticks, and the cooldown that stepAway starts as the run nears the
     * retreat limit.
     */
    private int retreatRun;
    private long retreatCoolUntil = -1;
    private boolean resetDone;
    /**
     * Watches whether closing in on reachFoe keeps failing; a block is kept only while the foe
     * stays near unreachAt.
     */
    private final GojoNpcBrain.ReachWatch reach = new GojoNpcBrain.ReachWatch();
    private int reachFoe = -1;
    @Nullable
    private class_243 unreachAt;
    /**
     * Ticks the foe has spent beyond the leash and out of sight; at 201 the foe is dropped.
     */
    private int unseenOut;
    private int returnTicks;
    /**
     * UUID of a foe dropped at the leash. method_5980 refuses it until leashDroppedUntil while it
     * stays beyond the leash measured from leashDropHome.
     */
    @Nullable
    private UUID leashDropped;
    private long leashDroppedUntil = -1;
    @Nullable
    private class_243 leashDropHome;
    /**
     * Where ReturnGoal walks after a leash drop; cleared whenever a living foe is present, or when
     * the walk ends.
     */
    @Nullable
    private class_243 returnTo;
    /**
     * Dashes used while chasing, reset once within 6 blocks. dashTimes keeps the dash ticks of the
     * last 200 ticks, and both feed GojoNpcBrain.dash.
     */
    private int chaseDashes;
    /**
     * foeHistN counts samples written into the foeHist ring for foe id foeHistFor.
     */
    private int foeHistN, foeHistFor = -1;
    private final ArrayDeque<Long> dashTimes = new ArrayDeque<>();
    private final class_243[] foeHist = new class_243[10];
    /**
     * Start tick of the latest cast; -1000 makes sinceCast large before any cast.
     */
    private long lastCastStart = -1000;
    private boolean foeStagPrev;
    /**
     * Span in ticks for the approach speed in foeCome; also the modulus of the foeHist ring.
     */
    static final int COME_SPAN = 10;
    /**
     * Assumed walk per tick for class_7260 foes, other mobs and class_1657 foes, used to turn a
     * gap into ticks; PLAYER_REACH is the reach assumed for class_1657 foes.
     */
    static final double WARDEN_STEP = 0.4, MOB_STEP = 0.4, PLAYER_STEP = 0.3, PLAYER_REACH = 3;
    /**
     * A class_7260 boom is treated as landing BOOM_FIRE ticks after CombatGoal.boomSince starts,
     * for BOOM_RAW damage.
     */
    static final int BOOM_FIRE = 34;
    static final float BOOM_RAW = 10;
    /**
     * off() keeps at least OFF_OUT_MIN from the foe, or the foe's reach plus OFF_OUT_PAD, and
     * walks in again once farther than OFF_WAIT_MAX.
     */
    static final double OFF_OUT_PAD = 1.4, OFF_OUT_MIN = 3.4, OFF_WAIT_MAX = 12;
    /**
     * Return walk limit, unveil pose length, and the period of scans and other refreshes keyed on
     * field_6012.
     */
    static final int RETURN_MAX = 600, UNVEIL_TICKS = 8, SCAN_EVERY = 10;
    /**
     * Radius of scanAround, and the radius within which threats are listed and attackers counted.
     */
    static final double SCAN_RANGE = 24, THREAT_RANGE = 16;
    /**
     * Idle ticks after a finisher for which skillIn still reports finisherJust.
     */
    static final int FINISH_IDLE = 1;
    public enum Pose {NONE, BECKON, UNVEIL, DECLARE, SMUG, NEXT}
    /**
     * Tick each cast kind last started; launchFlying and the SkillIn sinceUse map read it.
     */
    private final EnumMap<GojoTechnique.Cast, Long> castAt = new EnumMap<>(GojoTechnique.Cast.class);
    @Nullable
    private GojoTechnique.Cast lastCastKind;
    /**
     * Per-cast counts of plans chosen by the goals, including domain and repair plans.
     */
    private final EnumMap<GojoTechnique.Cast, Integer> plans = new EnumMap<>(GojoTechnique.Cast.class);
    /**
     * windowWaits counts ticks the planner chose to wait for a window. myStepPrev and myTPrev hold
     * our combo step and its tick from the last tick.
     */
    private int windowWaits, myStepPrev, myTPrev;
    /**
     * Tick our finisher passed its windup, and tick a parryable swing last started.
     */
    private long finisherAt = -1000, lastParryable = -1000;
    /**
     * holdRed keeps the finisher back for one tick while a close red is wanted; launchPush marks a
     * push meant to launch the foe.
     */
    private boolean holdRed, launchPush;

    // true only while the push cast that armed it is still up
    boolean launchPush() {
        // The flag clears itself lazily: the first read after the PUSH cast has ended sets it
        // false, and it stays false until SkillGoal or resetLoad arms it again.
        if (!launchPush) return false;
        var s = GojoTechnique.peek(this);
        if (s == null || s.cast != GojoTechnique.Cast.PUSH) launchPush = false;
        return launchPush;
    }

    /**
     * field_6012 tick holdRed was set on; mayThrow honours holdRed only on that same tick.
     */
    private int holdRedAge = -1;
    /**
     * Refilled by scanAround every SCAN_EVERY ticks; the target passed to that scan is never added
     * to either list.
     */
    private final List<class_1309> threats = new ArrayList<>(), bystanders = new ArrayList<>();
    /**
     * Players counted within the void and flash pre-sign ranges at the last scan.
     */
    private int playersVoidRange, playersFlashRange;
    /**
     * Last tick each player landed a hit on us or had one stopped. threat() and bystander() treat
     * a hit within 200 ticks as hostile, and stale entries are pruned once the map holds more than
     * 16.
     */
    private final Map<UUID, Long> playerHits = new HashMap<>();
    /**
     * First tick of the current reach block on the foe, -1 when there is none; gives
     * SkillIn.unreachTicks.
     */
    private long unreachSince = -1;
    private Pose pose = Pose.NONE;
    private long poseUntil = -1;
    /**
     * beckoned limits the beckon to once per fight; beckons counts it across fights.
     */
    private boolean beckoned;
    private int beckons;
    /**
     * Raw damage taken during the current pre-sign; reaching gojoCastInterruptDamage breaks the
     * pre-sign.
     */
    private float presignDmg;
    private long presignRetryAt = -1;
    /**
     * presignFails at fight start, so voidGivenUp counts only this fight's failures.
     */
    private int presignFailsFight0;
    static final int NEXT_TICKS = 10;
    /**
     * World key string of home; leashHome ignores home while the entity is in another world.
     */
    @Nullable
    private String homeWorld;
    /**
     * presignFlash records whether the pre-sign is for flash; presignDone marks it finished, so
     * the sign window is open.
     */
    private boolean presignFlash, presignDone;
    /**
     * signWaitUntil is the end of the sign window, -1 when there is none; domainRetryAt is set 100
     * ticks ahead after a wait is given up.
     */
    private long signWaitUntil = -1, domainRetryAt = -1;
    /**
     * Voids counted this fight; voidPaidCounted keeps one cast from being counted twice.
     */
    private int voidsFight;
    private boolean voidPaidCounted;
    /**
     * voidPrepAge is the tick DomainGoal chose ZERO_FIRST. crowd12 counts the target and the
     * threats within 12 blocks at the last scan.
     */
    private int voidPrepAge = -1, crowd12;
    /**
     * Distance to the nearest class_1657 or owned class_6025 bystander at the last scan; MAX_VALUE
     * when there is none.
     */
    private double shieldDist = Double.MAX_VALUE;
    /**
     * Our landed hits on the foe within the last 40 ticks, used by trackImmortal.
     */
    private final ArrayDeque<Long> ownHitsOnFoe = new ArrayDeque<>();
    /**
     * Ring of the foe's health over the last 40 ticks, with foeHpFor as the foe id it belongs to.
     * immortalFor and immortalUntil mark a foe that takes our hits without losing health.
     */
    private final float[] foeHpRing = new float[40];
    private int foeHpN, foeHpFor = -1, immortalFor = -1;
    private long immortalUntil = -1;
    /**
     * tauntFor keeps holdInDomain's taunt to once per foe. purpleHold is the release tick for the
     * running purple, and purpleUses counts purples this fight.
     */
    private int tauntFor = -1, purpleHold = PURPLE_HOLD, purpleUses;
    /**
     * Tick of the latest red chant, and tick of the latest big hit on the foe as judged by
     * bigType.
     */
    private long chantAt = -1000, bigHitAt = -1000;
    /**
     * Id of the max blue orb already fired into; startFight sets it back to -1.
     */
    private int unlimitedOrb = -1;
    /**
     * Consecutive ticks the foe has moved away at 0.1 blocks per tick or more.
     */
    private int awayRun;
    /**
     * Cached result of tubeBystander, and the field_6012 tick it was computed on.
     */
    private double tubeBystander = Double.MAX_VALUE;
    private int tubeAge = -100;
    /**
     * smugUntil ends the smug phase. lastSmugAt throttles new smugs and starts far back so the
     * first one is allowed.
     */
    private long smugUntil = -1, lastSmugAt = -100_000;
    private int smugs;
    /**
     * killSeen is the id of the last dead target already handled; saidMask has one bit per line
     * said this fight.
     */
    private int killSeen = -1, saidMask;
    private long lastTauntAt = -100_000;
    private int sayCount;
    /**
     * Ring point to walk to during the unlimited walk; null when the walk is off, which closeIn
     * also requires.
     */
    @Nullable
    private class_243 unlimitedRing;
    private int unlimitedWalkTicks, unlimitedWalkFor = -1, unlimitedWalks;
    /**
     * Last living target, kept so retargetInOwnDomain can pick it back up by UUID.
     */
    @Nullable
    private UUID lastFoeUuid;
    /**
     * Ticks the foe began signing a domain or being busy with a technique, -1 when it is not;
     * foeStanceFor is the foe they belong to.
     */
    private long foeSignSince = -1, foeBusySince = -1;
    private int foeStanceFor = -1;
    /**
     * Set after the sidestep counter to a chant, so the same chant is dodged only once.
     */
    private boolean chantDodged;
    /**
     * field_6012 tick of the last counter action; SkillGoal and DomainGoal skip that tick.
     */
    private int counterAge = -1;
    /**
     * Per counter kind: how many foe stances were answered, and the stance start tick counted
     * last.
     */
    private final int[] counterCount = new int[GojoNpcBrain.Counter.values().length];
    private final long[] counterEpisode = new long[GojoNpcBrain.Counter.values().length];

    public GojoEntity(class_1299<? extends GojoEntity> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Stats profile; also the source of the parry chance used in rollParry.
     */
    @Override
    protected QuateroConfig.CombatProfile profile() {
        return GojoModule.CONFIG.gojoNpcStats;
    }

    /**
     * Built from the same config profile that profile() returns.
     */
    public static class_5132.class_5133 createAttributes() {
        return baseAttributes(GojoModule.CONFIG.gojoNpcStats, 40);
    }

    /**
     * Registers goals once. field_6185 gets the three targeting goals for every control;
     * field_6201 gets movement and combat goals chosen by control. Lower numbers win conflicts. In
     * the default branch, CounterGoal and DomainGoal share priority 3, and goals that set no
     * control flags run beside movement goals. IDLE adds nothing to field_6201.
     */
    @Override
    protected void method_5959() {
        // Read only here, so the goals do not follow a later change of control; the default branch
        // covers every value not listed, including REAL and NOBAIT.
        control = GojoNpcBrain.control();
        var cp = profile();
        field_6185.method_6277(1, new class_1399(this));
        field_6185.method_6277(2, new JujutsuNpc.TargetAttackersGoal(this));
        field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));
        switch (control) {
            case IDLE -> {}
            case FIST -> { field_6201.method_6277(0, new class_1347(this)); field_6201.method_6277(5, fist(cp)); idleGoals(); }
            case KITE -> { field_6201.method_6277(0, new class_1347(this)); field_6201.method_6277(1, new CastGoal());
                field_6201.method_6277(4, new KiteShootGoal()); field_6201.method_6277(6, new KiteMoveGoal()); idleGoals(); }
            case FLEE -> { field_6201.method_6277(0, new class_1347(this)); field_6201.method_6277(2, new FleeGoal()); field_6201.method_6277(5, fist(cp)); idleGoals(); }
            case EAGER -> { field_6201.method_6277(0, new class_1347(this)); field_6201.method_6277(1, new CastGoal());
                field_6201.method_6277(4, new EagerGoal()); field_6201.method_6277(5, fist(cp)); idleGoals(); }
            default -> {
                field_6201.method_6277(0, new class_1347(this));
                field_6201.method_6277(1, new CastGoal());
                field_6201.method_6277(2, new PoseGoal());
                field_6201.method_6277(3, new CounterGoal());
                field_6201.method_6277(3, new DomainGoal());
                field_6201.method_6277(4, new SkillGoal());
                field_6201.method_6277(5, new GojoFistGoal(this));
                field_6201.method_6277(6, new PressureGoal());
                field_6201.method_6277(7, new ReturnGoal());
                idleGoals();
            }
        }
    }

    /**
     * Plain melee goal for the scripted controls, using the shared combo reach.
     */
    private CombatGoal fist(QuateroConfig.CombatProfile p) {
        return new CombatGoal(this, 1.1, Quatero.CONFIG.comboReach, p);
    }

    /**
     * Wander, look and idle goals at priorities 8 to 10, below every combat goal.
     */
    private void idleGoals() {
        field_6201.method_6277(8, new class_1394(this, 0.8));
        field_6201.method_6277(9, new class_1361(this, class_1657.class, 8f));
        field_6201.method_6277(10, new class_1376(this));
    }

    /**
     * On the first server tick without a JUJUTSU attachment, creates one with the NPC CE maximum
     * and assigns the technique before the base tick runs, so technique lookups in this tick find
     * data.
     */
    @Override
    public void method_5773() {
        if (!method_37908().field_9236 && !hasAttached(Quatero.JUJUTSU)) {
            getAttachedOrCreate(Quatero.JUJUTSU).max = GojoModule.CONFIG.gojoNpcCeMax;
            Techniques.set(this, GojoTechnique.ID);
        }
        super.method_5773();
    }

    /**
     * Server order each tick: fight bookkeeping; the base tick with inBaseMobTick raised;
     * own-domain retarget; periodic detox; cast-change logging and void counting; the pre-sign
     * countdown and sign window; releases when the foe is gone; then clock clean-up and movement
     * tracking. The client side runs only the base tick.
     */
    @Override
    protected void method_5958() {
        if (method_37908().field_9236) {
            super.method_5958();
            return;
        }
        long now = now();
        trackFight(now);
        inBaseMobTick = true;
        // finally lowers the flag even when the base tick throws, so method_6025 does not keep
        // treating later healing as base-tick healing.
        try { super.method_5958(); } finally { inBaseMobTick = false; }
        retargetInOwnDomain();
        if (field_6012 % SCAN_EVERY == 0 && GojoModule.CONFIG.gojoNpcDetox) detox();
        var gs = GojoTechnique.peek(this);
        var cur = gs == null ? null : gs.cast;
        // A cast that differs from last tick's is a new cast: it is logged, stamped in
        // lastCastStart and castAt, and counted once. RED_CLOSE also counts as a parryable moment,
        // and RED_CHANT starts the chant window used by bigType.
        if (cur != null && cur != castSeen) { event(now, code(cur)); lastCastStart = now;
            lastCastKind = cur; castAt.put(cur, now);
            if (cur == GojoTechnique.Cast.RED_CLOSE) lastParryable = now;
            if (cur == GojoTechnique.Cast.PURPLE) purpleUses++;
            if (cur == GojoTechnique.Cast.RED_CHANT) chantAt = now; }
        castSeen = cur;
        // a void counts once the cast has run 12 ticks
        if (cur == GojoTechnique.Cast.VOID && gs.t >= 12) {
            // The latch counts a void once per cast. It resets only when the cast is no longer
            // VOID, so a VOID still under 12 ticks leaves the latch as it is.
            if (!voidPaidCounted) { voidPaidCounted = true; voidsFight++; }
        } else if (cur != GojoTechnique.Cast.VOID) voidPaidCounted = false;
        // Pre-sign countdown: a stagger aborts it without counting a failure, and losing the foe
        // drops it. Reaching zero opens a 20-tick sign window with the veil held down for those
        // ticks.
        if (presign > 0) {
            if (Combat.staggered(this)) { presign = 0; presignDone = false; event(now, "VPRE-S"); }
            else if (!hasFoe()) {
                dropPresign(now, "VPRE-C");
            }
            else if (--presign == 0) { presignDone = true; signWaitUntil = now + 20; Net.anim(this, "gojo:veil_down", 20, false, ""); }
        }
        // When the window expires without a sign, endSignWait(true) schedules a domain retry 100
        // ticks later.
        if (signWaitUntil >= 0) {
            if (!hasFoe()) dropPresign(now, "VWAIT-C");
            else if (now >= signWaitUntil) endSignWait(true);
        }
        if (!hasFoe()) releaseWithoutFoe(now);
        sanitizeClock(now);
        trackMoves(now);
    }

    /**
     * Clears the countdown, the finished flag and the window together, and replays the veil
     * animation for 1 tick; callers pass the event code for the trace.
     */
    private void dropPresign(long now, String code) {
        presign = 0;
        presignDone = false;
        signWaitUntil = -1;
        Net.anim(this, "gojo:veil_down", 1, false, "");
        event(now, code);
    }

    /**
     * Without a foe, lets go of charging casts that are not locked. A purple under 30 ticks is
     * cancelled and logged, one at or past purpleHold is released as usual, and one in between
     * keeps charging. VOID and FLASH under 12 ticks are cancelled; from 12 on they have already
     * counted toward voidsFight and are left running.
     */
    private void releaseWithoutFoe(long now) {
        GojoTechnique.State s = GojoTechnique.peek(this);
        if (s == null || s.cast == null || s.locked) return;
        switch (s.cast) {
            case PURPLE -> {
                if (s.t < 30) {
                    release(Technique.Slot.SKILL_4);
                    lastPlan = "PURPLE cancel noFoe";
                    event(now, "PURP-X");
                } else if (s.t >= purpleHold) {
                    release(Technique.Slot.SKILL_4);
                }
            }
            case VOID, FLASH -> {
                if (s.t < 12) {
                    release(Technique.Slot.DOMAIN);
                    lastPlan = s.cast + " cancel noFoe";
                    event(now, "SIGN-X");
                }
            }
            default -> {
            }
        }
    }

    // stamps from a later clock than now are reset
    private void sanitizeClock(long now) {
        // A stamp ahead of the clock makes now minus the stamp negative and keeps the smug and
        // taunt throttles closed, so those stamps are reset far into the past. Pose or smug ends
        // more than 1200 ticks ahead are cleared.
        if (lastSmugAt > now) lastSmugAt = -100_000;
        if (lastTauntAt > now) lastTauntAt = -100_000;
        if (smugUntil > now + 1200) smugUntil = -1;
        if (poseUntil > now + 1200) { poseUntil = -1; pose = Pose.NONE; }
    }

    /**
     * Runs after the base tick. Without a living foe in our world it clears the per-foe readings
     * and stops. Otherwise it clears returnTo, then refreshes the hit read, stance, unlimited
     * walk, parry edge, combo stamps, periodic scan, reach, approach samples and leash, in that
     * order.
     */
    private void trackMoves(long now) {
        // Infinity up resets the off period, so offSince, the half-step and the step-out are all
        // available again when it next drops.
        if (Infinity.active(this)) { offSince = -1; halfStepUsed = false; stepOutDone = false; }
        else if (offSince < 0) offSince = now;
        var t = method_5968();
        if (t == null || !t.method_5805() || t.method_37908() != method_37908()) {
            reach.clear(); unseenOut = 0; foeStagPrev = false; hitIn = -1; hitSure = false;
            foeBusySince = foeSignSince = -1;
            return;
        }
        // A living foe cancels any leash return walk.
        returnTo = null;
        hitIn(t);
        trackStance(t, now);
        trackUnlimitedWalk(t);
        // resetDone lets resetLoad act once per reset need; it is re-armed once no reset is
        // needed.
        if (!needReset(t)) resetDone = false;
        // parry: the foe went staggered while we were guarding
        boolean staggered = Combat.staggered(t);
        var cs = Combat.peek(this);
        // Logged only on the tick the foe becomes staggered while our guard is up; under FLEE this
        // also extends the flee.
        if (staggered && !foeStagPrev && cs != null && cs.guarding) {
            event(now, "PARRY");
            if (control() == GojoNpcBrain.Control.FLEE) fleeUntil = now + FLEE_TICKS;
        }
        foeStagPrev = staggered;
        int step = cs == null ? 0 : cs.combo.step, t1 = cs == null ? 0 : cs.combo.t;
        // A new swing is a step change or the step's tick going backwards; either one is stamped
        // as a parryable moment.
        if (step > 0 && (step != myStepPrev || t1 < myTPrev)) lastParryable = now;
        // finisherAt is stamped only on the tick step 4 first reaches its windup, because the
        // previous tick's values are checked too.
        if (step == 4 && t1 >= Combo.WINDUP[4] && !(myStepPrev == 4 && myTPrev >= Combo.WINDUP[4])) finisherAt = now;
        myStepPrev = step; myTPrev = t1;
        if (field_6012 % SCAN_EVERY == 0) scanAround(t, now);
        trackReach(t, now);
        // unreachSince holds the first tick of an ongoing block on this foe.
        var reach = this.reach.blocked() && reachFoe == t.method_5628();
        if (reach) { if (unreachSince < 0) unreachSince = now; } else unreachSince = -1;
        // A new foe restarts the samples, so foeCome waits for COME_SPAN fresh ones.
        if (t.method_5628() != foeHistFor) { foeHistFor = t.method_5628(); foeHistN = 0; }
        foeHist[foeHistN % COME_SPAN] = t.method_19538();
        foeHistN++;
        double c = foeCome(t);
        // awayRun grows while the foe averages at least 0.1 blocks per tick away. Example: 8
        // blocks ten ticks ago and 10 now gives (8 - 10) / 10 = -0.2, so the run continues; a
        // closer or unknown reading resets it to 0.
        awayRun = c != Double.MAX_VALUE && c <= -0.1 ? awayRun + 1 : 0;
        // Close range ends the chase, so the dash count restarts.
        if (flat(t) <= 6.0) chaseDashes = 0;
        while (!dashTimes.isEmpty() && now - dashTimes.peekFirst() > 200) dashTimes.removeFirst();
        trackLeash(t, now);
    }

    /**
     * A new foe clears both stance stamps and chantDodged. Each stamp holds the first tick of an
     * unbroken run of signing or busy ticks. chantDodged is cleared whenever the foe stops being
     * busy, so the next chant can be sidestepped again.
     */
    private void trackStance(class_1309 t, long now) {
        if (t.method_5628() != foeStanceFor) { foeStanceFor = t.method_5628(); foeBusySince = foeSignSince = -1; chantDodged = false; }
        var f = Techniques.of(t);
        boolean sign = f != null && GojoNpcBrain.signing(f.slotView(t, Technique.Slot.DOMAIN));
        boolean busy = f != null && f.busy(t);
        if (sign) { if (foeSignSince < 0) foeSignSince = now; } else foeSignSince = -1;
        if (busy) { if (foeBusySince < 0) foeBusySince = now; } else { foeBusySince = -1; chantDodged = false; }
    }

    // in phase 2, with a max blue remnant pulling us, walk to a ring point past the orb
    private void trackUnlimitedWalk(class_1309 t) {
        // Cleared every tick and set again only when every check below passes, so any failed check
        // stops the walk at once.
        unlimitedRing = null;
        if (phase != Phase.PHASE2 || !realBrain() || !GojoTechnique.remnant(this)) return;
        var s = GojoTechnique.peek(this);
        if (s == null || !(s.maxBlue instanceof BlueOrbEntity b) || b.method_31481()) return;
        var k = k();
        var c = b.center();
        if (BlueOrbEntity.boxDistance(method_5829(), c) >= k.unlimitedRadius) return; // not pulling me
        var data = Techniques.data(this);
        if (data == null || data.burnout > 0 || !Infinity.active(this) || immortalFoe(t)) return;
        // The brain decides from whether this orb was already fired into, the foe's distance to
        // the orb centre and the nearest bystander's distance to it; only a true result continues.
        boolean back = GojoNpcBrain.unlimitedSeed(
                true, true, b.method_5628() == unlimitedOrb, BlueOrbEntity.boxDistance(t.method_5829(), c),
                nearestBystander(c), k);
        if (!back) return;
        if (!GojoTechnique.ready(this, GojoTechnique.CD_PURPLE)) return;
        // CE must cover red, the unlimited cost and the reserve for this foe.
        if (data.ce < k.redCost + k.unlimitedCost + ceReserve(t)) return;
        // the walk per orb is capped at 30 ticks
        if (b.method_5628() != unlimitedWalkFor) { unlimitedWalkFor = b.method_5628(); unlimitedWalkTicks = 0; unlimitedWalks++; }
        // The post-increment lets ticks 0 to 29 through and stops from the 30th on, even if the
        // orb is still pulling.
        if (unlimitedWalkTicks++ >= 30) return;
        // Horizontal direction from the orb to us; if we stand on the centre it falls back to away
        // from the foe, then to +Z.
        class_243 dir = method_19538().method_1020(c).method_18805(1, 0, 1);
        if (dir.method_1027() < 1e-4) dir = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
        if (dir.method_1027() < 1e-4) dir = new class_243(0, 0, 1);
        // The ring point lies unlimitedRadius + 1.5 from the orb centre along that direction, e.g.
        // 7.5 blocks for a radius of 6, and keeps our own height.
        var p = c.method_1019(dir.method_1029().method_1021(k.unlimitedRadius + 1.5));
        unlimitedRing = new class_243(p.field_1352, method_23318(), p.field_1350);
    }

    public int unlimitedWalks() { return unlimitedWalks; }

    // progress of the first foe slot that shows any
    private static int foeCastProgress(Technique tt, class_1309 t) {
        // Slots are checked in enum order; -1 means no slot shows progress.
        for (var s : Technique.Slot.values()) {
            int pr = GojoNpcBrain.viewProgress(tt.slotView(t, s));
            if (pr > 0) return pr;
        }
        return -1;
    }

    /**
     * A new foe resets the watch. ReachWatch.update returns whether the foe is blocked, and
     * unreachAt and the NOREACH event are set only on the tick the block starts.
     */
    private void trackReach(class_1309 t, long now) {
        if (t.method_5628() != reachFoe) { reach.clear(); reachFoe = t.method_5628(); unreachAt = null; }
        // a block only holds while the foe stays near where it was recorded
        if (reach.blocked() && (unreachAt == null || t.method_19538().method_1025(unreachAt) > 4)) {
            // The foe moved from where the block was recorded by more than the threshold of 4, so
            // the block no longer describes its spot.
            reach.clear(); unreachAt = null;
        }
        // Closing in is judged without the reach block itself, and only counts while we are free
        // to act: not staggered and not casting.
        boolean close = closeIn(true) && !Combat.staggered(this) && GojoTechnique.cast(this) == null;
        boolean wasBlocked = reach.blocked();
        if (reach.update(now, flat(t), close, Combat.inFistReach(this, t))
                && !wasBlocked) { unreachAt = t.method_19538(); event(now, "NOREACH"); }
    }

    /**
     * Only REAL and NOBAIT keep a leash. The counter resets whenever the foe is inside the leash
     * or visible. After more than 200 consecutive ticks beyond it and unseen, the foe is dropped,
     * refused for 200 ticks, and ReturnGoal walks back home.
     */
    private void trackLeash(class_1309 t, long now) {
        if (control() != GojoNpcBrain.Control.REAL && control() != GojoNpcBrain.Control.NOBAIT) return;
        if (!GojoNpcBrain.beyondLeash(leashHome(), t.method_19538(), GojoModule.CONFIG.gojoNpcLeash)
                || method_5985().method_6369(t)) { unseenOut = 0; return; }
        if (++unseenOut > 200) {
            unseenOut = 0;
            leashDropped = t.method_5667();
            leashDroppedUntil = now + 200;
            // home is copied before the target is cleared, so returnTo and leashDropHome both
            // point at the fight's home.
            var h = home;
            event(now, "LEASH");
            method_5980(null);
            returnTo = h;
            leashDropHome = h;
            returnTicks = 0;
        }
    }

    /**
     * On the server, refuses a leash-dropped foe while the refusal lasts and it is still beyond
     * the leash. GojoNpcBrain.switchBlocked may also veto leaving a living current target within
     * gojoNpcSwitchTicks of the last switch. Only a real change to a non-null target restarts that
     * timer.
     */
    @Override
    public void method_5980(@Nullable class_1309 target) {
        if (target != null && leashDropped != null && !method_37908().field_9236
                && target.method_5667().equals(leashDropped)) {
            // a foe dropped at the leash is refused while it stays beyond it
            if (now() < leashDroppedUntil
                    && GojoNpcBrain.beyondLeash(leashDropHome, target.method_19538(), GojoModule.CONFIG.gojoNpcLeash)) return;
            // Once the refusal has lapsed, or the foe came back inside the leash, the drop is
            // forgotten.
            leashDropped = null;
        }
        if (!method_37908().field_9236) {
            var cur = method_5968();
            long t = now();
            boolean blocked = GojoNpcBrain.switchBlocked(cur != null && cur.method_5805() && cur.method_37908() == method_37908(),
                    cur == target, target == null, t - lastSwitchAt, k().gojoNpcSwitchTicks);
            if (blocked) return;
            if (target != null && cur != target) lastSwitchAt = t;
        }
        super.method_5980(target);
    }

    /**
     * Far in the past, so the first switch is never throttled.
     */
    private long lastSwitchAt = -100_000;
    /**
     * A red hit within 80 ticks of a red chant counts as big for the smug pose.
     */
    static final int CHANT_HIT_WINDOW = 80;
    /**
     * In our own domain, holdInDomain walks in once the foe is farther than DOMAIN_HOLD_MAX and
     * aims for DOMAIN_HOLD_TO from it.
     */
    static final double DOMAIN_HOLD_MAX = 4.0;
    static final double DOMAIN_HOLD_TO = 3.2;
    /**
     * Minimum horizontal speed away from us that launchFlying needs.
     */
    static final double LAUNCH_AWAY = 0.15;

    /**
     * On the server, healing is dropped and tallied when dropRegen says so for the current
     * base-tick flag and fight state.
     */
    @Override
    public void method_6025(float amount) {
        if (!method_37908().field_9236 && GojoNpcBrain.dropRegen(inBaseMobTick, inFight())) { regenBlocked += amount; return; }
        super.method_6025(amount);
    }

    /**
     * Wraps base damage handling. The Infinity counters and the running cast are read before
     * super, so their changes can be put down to this hit. An absorbed hit is noted as a stop, a
     * break or real damage sets crossed, and a cast that ended counts as a cancel. A player source
     * is stamped in playerHits, and pre-sign damage builds toward an interrupt.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_37908().field_9236) return super.method_5643(source, amount);
        var ss = Infinity.stats(this);
        int hs = ss.hits, ks = ss.breaks;
        var castBefore = GojoTechnique.cast(this);
        // Raw incoming damage is measured before super handles the hit, and only while a pre-sign
        // runs.
        float pdmgBefore = presign > 0 ? Combat.rawIncoming(this, source, amount) : 0;
        boolean hurt = super.method_5643(source, amount);
        long now = now();
        boolean absorbed = ss.hits > hs;
        if (absorbed) noteStop(source.method_5529() != null ? source.method_5529() : source.method_5526(), now);
        if (ss.breaks > ks) crossed = true;
        if (hurt) { lastHurtTick = now; crossed = true; }
        if (castBefore != null && GojoTechnique.cast(this) == null) cancels.merge(castBefore, 1, Integer::sum);
        var att = source.method_5529();
        if (att instanceof class_1657 p && (absorbed || hurt)) {
            playerHits.put(p.method_5667(), now);
            // Pruning starts only past 16 entries, and then removes players whose last hit is more
            // than 200 ticks old.
            if (playerHits.size() > 16) playerHits.values().removeIf(tt -> now - tt > 200);
        }
        // presignCounts picks which hits count. Example: with an interrupt threshold of 10, hits
        // of 6 and 5 add up to 11 on the second hit. That breaks the pre-sign, adds a failure and
        // blocks retries for 100 ticks.
        if (presign > 0 && GojoNpcBrain.presignCounts(att instanceof class_1657, absorbed, hurt)) {
            presignDmg += pdmgBefore;
            if (presignDmg >= k().gojoCastInterruptDamage) { presign = 0; presignDmg = 0; presignFails++; presignRetryAt = now + 100; event(now, "VPRE-X"); }
        }
        return hurt;
    }

    /**
     * GojoNpcBrain decides from control, Infinity, the current load and the config load limit.
     */
    @Override
    protected boolean avoidBoom() {
        return GojoNpcBrain.avoidBoom(
                control(), Infinity.active(this), GojoTechnique.load(this), GojoModule.CONFIG.gojoNpcBoomDodgeLoad);
    }

    /**
     * Server tick count, or 0 when no server is attached.
     */
    private long now() {
        return method_5682() == null ? 0 : method_5682().method_3780();
    }

    // a stopped hit: refresh the fight clock and remember the gap between this attacker's hits
    private void noteStop(@Nullable class_1297 by, long now) {
        // firstStop is set only once per fight, and only after fightStart exists.
        lastStopTick = now;
        if (firstStop < 0 && fightStart >= 0) firstStop = now;
        if (control() == GojoNpcBrain.Control.FLEE) fleeUntil = now + FLEE_TICKS;
        if (by != null) {
            // Per attacker, s[0] is the last stop tick and s[1] the gap before it. Example: stops
            // at 100 and 130 leave {130, 30}, so readHitIn expects the next swing about 30 ticks
            // after 130. Two stops on the same tick keep the old gap.
            var s = stopBy.computeIfAbsent(by.method_5628(), k -> new long[]{-1, -1});
            if (s[0] >= 0 && now > s[0]) s[1] = now - s[0];
            s[0] = now;
        }
        // Attackers with no stop for 400 ticks are pruned, but only once more than 32 are tracked.
        if (stopBy.size() > 32) stopBy.values().removeIf(r -> now - r[0] > 400);
    }

    /**
     * Runs before the base tick. It counts new projectile stops and breaks from Infinity's stats,
     * treats a change in method_6083 as a landed fist, and handles the target's death. After
     * FIGHT_FORGET targetless ticks it resets the fight; otherwise it starts or advances it:
     * attackers, the immortal check, the TEST-phase beckon and exit, phase 2 and the smug pose.
     */
    private void trackFight(long now) {
        var st = Infinity.stats(this);
        // A projectile stop has no attacker, so it refreshes the fight clock without touching
        // stopBy.
        if (projStopsSeen >= 0 && st.projectileStops > projStopsSeen) noteStop(null, now);
        projStopsSeen = st.projectileStops;
        if (breaksSeen >= 0 && st.breaks > breaksSeen) event(now, "BREAK");
        breaksSeen = st.breaks;
        int lastAttack = method_6083();
        boolean hit = false;
        if (lastAttack != lastAttackSeen) {
            // The first reading only sets the baseline.
            if (lastAttackSeen != Integer.MIN_VALUE) {
                lastOwnHitTick = now;
                event(now, "FIST");
                hit = true;
            }
            lastAttackSeen = lastAttack;
        }
        var t = method_5968();
        // killSeen makes the death handling run once per target; the NEXT pose needs us as the
        // attacker in the last damage source and a running fight.
        if (t != null && !t.method_5805() && t.method_5628() != killSeen) {
            killSeen = t.method_5628();
            class_1282 lh = t.method_6081();
            if (realBrain() && fightStart >= 0 && lh != null && lh.method_5529() == this) {
                startPose(Pose.NEXT, NEXT_TICKS, now);
                say(1, now);
                event(now, "NEXT");
            }
        }
        if (t == null || !t.method_5805()) {
            targetHurtPrev = 0;
            // Reached only after more than FIGHT_FORGET ticks in a row without a living target;
            // with fightStart back at -1, phase() reports MAIN until the next startFight.
            if (fightStart >= 0 && ++noTarget > FIGHT_FORGET) { firstStop = -1; fightStart = -1; phase = Phase.MAIN; crossed = false; home = null; homeWorld = null; }
            return;
        }
        // Counts a landed hit on the tick field_6235 rises from 0 with us as the last attacker, so
        // each hurt period counts once; a big damage type also stamps bigHitAt for the smug check
        // below.
        if (t.field_6235 > 0 && targetHurtPrev == 0) {
            class_1282 lh = t.method_6081();
            if (lh != null && lh.method_5529() == this) {
                lastOwnHitTick = now;
                hit = true;
                if (bigType(lh, now)) bigHitAt = now;
            }
        }
        targetHurtPrev = t.field_6235;
        noTarget = 0;
        lastFoeUuid = t.method_5667();
        // A fightStart later than now, as after a clock reset, also starts a fresh fight.
        if (fightStart < 0 || fightStart > now) startFight(t, now);
        if (field_6012 % SCAN_EVERY == 0) attackersCache = countAttackers();
        trackImmortal(t, now, hit);
        if (phase == Phase.TEST) {
            // Beckon once per fight, after the first stopped hit, for non-SMALL foes under the
            // real brain.
            if (firstStop >= 0 && !beckoned && foe != GojoNpcBrain.Foe.SMALL && realBrain()) {
                beckoned = true;
                beckons++;
                startPose(Pose.BECKON, 15, now);
                say(0, now);
                event(now, "BECKON");
            }
            var dst = Techniques.of(t);
            boolean sign = dst != null && GojoNpcBrain.signing(dst.slotView(t, Technique.Slot.DOMAIN));
            // TEST ends when testOver says so, judging from fight age, time since the first stop,
            // whether the foe got through or staggered us, whether it is signing a domain, and the
            // attacker count.
            if (GojoNpcBrain.testOver(foe, tuning(), now - fightStart,
                    firstStop < 0 ? -1 : now - firstStop, crossed || Combat.staggered(this), sign, attackersCache)) {
                phase = Phase.MAIN;
                if (foe != GojoNpcBrain.Foe.SMALL && realBrain()) {
                    startPose(Pose.UNVEIL, UNVEIL_TICKS, now);
                    Net.anim(this, "gojo:unveil", UNVEIL_TICKS, false, "");
                    event(now, "UNVEIL");
                }
            }
        }
        // Phase 2 is checked every tick after TEST from our health fraction; Math.max(1f, ...)
        // keeps the divisor at 1 or more.
        if (realBrain() && phase != Phase.TEST && GojoNpcBrain.phase2Now(tuning(), phase == Phase.PHASE2,
                method_6032() / Math.max(1f, method_6063()))) enterPhase2(now);
        // bigHitAt == now limits the smug check to the tick the big hit landed.
        if (realBrain() && bigHitAt == now && GojoNpcBrain.smugWant(foe, phase == Phase.TEST,
                true, t.method_5805(), t.method_6032() / Math.max(1f, t.method_6063()), now - lastSmugAt))
            startSmug(now);
    }

    /**
     * Resets everything scoped to one fight and classifies the foe once. presignFails itself is
     * kept, but its current value is stored so voidGivenUp counts only this fight's failures.
     */
    private void startFight(class_1309 t, long now) {
        fightStart = now;
        firstStop = -1;
        home = method_19538();
        homeWorld = method_37908().method_27983().method_29177().toString();
        crossed = false;
        foe = GojoNpcBrain.foe(t);
        phase = Phase.TEST;
        trace.clear();
        beckoned = false;
        pose = Pose.NONE;
        presignFailsFight0 = presignFails;
        voidsFight = 0;
        purpleUses = 0;
        unlimitedOrb = -1;
        saidMask = 0;
        lastTauntAt = -100_000;
        presignDone = false;
        domainRetryAt = -1;
        signWaitUntil = -1;
        smugUntil = -1;
    }

    @Nullable
    public class_243 chaseHome() {
        return leashHome();
    }

    /**
     * home only counts in the world it was recorded in; elsewhere, and before any fight, this is
     * null.
     */
    @Nullable
    private class_243 leashHome() {
        return home != null && homeWorld != null && homeWorld.equals(method_37908().method_27983().method_29177().toString())
                ? home : null;
    }

    // damage types that count as a big hit for the smug pose
    private boolean bigType(class_1282 src, long now) {
        // Reads the path of the damage type's registry key; an unkeyed type maps to an empty path
        // and is not big. Example: chant at tick 1000, red hit at 1070 gives 70 <= 80, so it is
        // big; a hit at 1090 is not.
        return switch (src.method_48793().method_40230().map(k -> k.method_29177().method_12832()).orElse("")) {
            case "purple", "purple_burst", "blue_max", "infinity_crush" -> true;
            case "red" -> now - chantAt <= CHANT_HIT_WINDOW;
            default -> false;
        };
    }

    /**
     * Samples the foe's health every tick into a 40-slot ring and keeps our hits from the last 40
     * ticks. After the increment, slot foeHpN % 40 holds the sample from 40 ticks ago, which
     * immortal compares with health now. No verdict comes until 40 samples exist, and a positive
     * one marks the foe for 100 ticks.
     */
    private void trackImmortal(class_1309 t, long now, boolean hit) {
        int win = 40;
        if (t.method_5628() != foeHpFor) { foeHpFor = t.method_5628(); foeHpN = 0; ownHitsOnFoe.clear(); }
        foeHpRing[foeHpN % win] = t.method_6032();
        foeHpN++;
        if (hit) ownHitsOnFoe.addLast(now);
        while (!ownHitsOnFoe.isEmpty() && now - ownHitsOnFoe.peekFirst() >= win) ownHitsOnFoe.removeFirst();
        if (foeHpN < win || !GojoNpcBrain.immortal(ownHitsOnFoe.size(),
                foeHpRing[foeHpN % win], t.method_6032(), t.method_6063())) return;
        immortalFor = t.method_5628();
        immortalUntil = now + 100;
    }

    boolean immortalFoe(class_1309 t) {
        // True only for the foe id marked by trackImmortal, and only until the mark runs out.
        return t.method_5628() == immortalFor && now() < immortalUntil;
    }

    /**
     * The declare pose and the veil animation last gojoNpcPhase2Ticks, and at least 1 tick.
     */
    private void enterPhase2(long now) {
        phase = Phase.PHASE2;
        int hold = Math.max(1, k().gojoNpcPhase2Ticks);
        startPose(Pose.DECLARE, hold, now);
        Net.anim(this, "gojo:veil_down", hold, false, "");
        say(3, now);
        event(now, "P2");
    }

    /**
     * Smug lasts tuning.smugTicks from now; Infinity is lowered for smugInfinityOff when that is
     * positive.
     */
    private void startSmug(long now) {
        var tu = tuning();
        smugUntil = now + tu.smugTicks;
        lastSmugAt = now;
        smugs++;
        startPose(Pose.SMUG, tu.smugTicks, now);
        if (tu.smugInfinityOff > 0) Infinity.lower(this, tu.smugInfinityOff);
        say(4, now);
        event(now, "SMUG");
    }

    /**
     * Speaks only on a server level, and only when sayNow allows the line given the taunt setting,
     * the lines already said this fight and the time since the last taunt. Every spoken line sets
     * its saidMask bit; only lines that taunt() marks restart the taunt timer.
     */
    private void say(int line, long now) {
        if (!(method_37908() instanceof class_3218 sl) || !GojoNpcBrain.sayNow(
                k().gojoNpcTaunts, saidMask, line, now - lastTauntAt)) return;
        saidMask |= 1 << line;
        if (GojoNpcBrain.taunt(line)) lastTauntAt = now;
        sayCount++;
        class_5250 msg = class_2561.method_43471("npc.quatero.gojo." + GojoNpcBrain.LINES[line]).method_27692(class_124.field_1075);
        // Squared so the filter can compare squared distances: 24 blocks gives 576.
        double r2 = SCAN_RANGE * SCAN_RANGE;
        for (class_3222 p : sl.method_18766(q -> q.method_5858(this) <= r2))
            p.method_7353(msg, true);
    }

    /**
     * REAL and NOBAIT use the full planner; the other controls skip poses, smug, void planning and
     * the leash.
     */
    boolean realBrain() {
        return control() == GojoNpcBrain.Control.REAL || control() == GojoNpcBrain.Control.NOBAIT;
    }

    /**
     * Sets the pose and its end tick; a later call simply replaces both.
     */
    private void startPose(Pose p, int ticks, long now) {
        pose = p;
        poseUntil = now + ticks;
        // committed poses drop the queued step and cancel a combo still in windup
        if (p == Pose.DECLARE || p == Pose.SMUG || p == Pose.NEXT) {
            var s = Combat.peek(this);
            if (s != null) {
                s.combo.queued = false;
                // Only a step still in windup is cancelled, with its animation cleared; a step
                // past windup plays out.
                if (s.combo.step > 0 && s.combo.t < Combo.WINDUP[s.combo.step]) {
                    s.combo.cancel();
                    Net.anim(this, "", 0, true, "");
                }
            }
        }
    }

    /**
     * An expired pose reads as not posing, even though pose keeps its old value until something
     * clears it.
     */
    boolean posing() {
        return pose != Pose.NONE && now() < poseUntil;
    }

    boolean committedPose() {
        return posing() && (pose == Pose.DECLARE || pose == Pose.SMUG || pose == Pose.NEXT);
    }

    /**
     * Committed poses always hold. Other poses hold only while nothing urgent applies: we are not
     * staggered, no reset is needed, and load is below this foe's parry load.
     */
    boolean poseActive(@Nullable class_1309 t) {
        if (!posing()) return false;
        if (committedPose()) return true;
        return t != null && !Combat.staggered(this) && !needReset(t) && GojoTechnique.load(this) < parryLoad(t);
    }

    /**
     * class_1308 mobs within THREAT_RANGE of our box whose target is us.
     */
    private int countAttackers() {
        return method_37908().method_8390(class_1308.class,
                method_5829().method_1014(THREAT_RANGE),
                m -> m != this && m.method_5805() && m.method_5968() == this).size();
    }

    /**
     * Rebuilt lazily when GojoModule.CONFIG is replaced by another object; the same object with
     * changed fields keeps the old tuning.
     */
    GojoNpcBrain.Tuning tuning() {
        if (tuning == null || tuningOf != GojoModule.CONFIG) {
            tuningOf = GojoModule.CONFIG;
            tuning = GojoNpcBrain.tuning(tuningOf);
        }
        return tuning;
    }

    // inside our own domain, pick the last foe back up, else the nearest threat
    private void retargetInOwnDomain() {
        // Acts only inside our own void domain, and only when the target is missing or dead. The
        // last foe is re-taken at once if it is alive, not excluded by method_7325 or by domain
        // viewing, and passes the 40-block predicate. Otherwise, every SCAN_EVERY ticks, the
        // nearest threat within 40 that is not a bystander becomes the target, which may be null.
        var domain = VoidDomain.owned(method_5667());
        if (domain == null || !domain.contains(this)) return;
        var cur = method_5968();
        if (cur != null && cur.method_5805()) return;
        if (lastFoeUuid != null && method_37908() instanceof class_3218 sl
                && sl.method_14190(lastFoeUuid) instanceof class_1309 lf && lf.method_5805() && !lf.method_7325()
                && !DomainManager.viewing(lf)
                && class_4051.method_36625().method_18418(40).method_18419(this, lf)) { method_5980(lf); return; }
        if (field_6012 % SCAN_EVERY != 0) return;
        long now = now();
        var pick = method_37908().method_8390(class_1309.class, method_5829().method_1014(40), e -> e != this && e.method_5805()
                && e.method_5732() && !e.method_7325() && !DomainManager.viewing(e)
                && threat(e, now) && !bystander(e, now));
        method_5980(method_37908().method_18468(
                pick, class_4051.method_36625().method_18418(40),
                this, method_23317(), method_23318(), method_23321()));
    }

    private void detox() {
        // Iterates a copy because removing an effect changes the collection being read; only
        // effects that GojoNpcBrain.harmful reports and that were actually removed are counted.
        for (class_1293 fx : new ArrayList<>(method_6026()))
            if (GojoNpcBrain.harmful(fx.method_5579()) && method_6016(fx.method_5579())) detoxed++;
    }

    /**
     * Maps slot, alt and burnout to the cast that press starts, counts the press and records the
     * reason before sending the press input.
     */
    void press(Technique.Slot slot, boolean alt, String why) {
        var data = Techniques.data(this);
        var cast = GojoNpcBrain.castOf(slot, alt, data != null && data.burnout > 0);
        presses.merge(cast, 1, Integer::sum);
        lastPlan = cast + " " + why;
        Techniques.input(this, slot, true, alt);
    }

    /**
     * Sends the release input for the slot; a charging purple or a running sign ends here.
     */
    void release(Technique.Slot slot) {
        Techniques.input(this, slot, false, false);
    }

    private void event(long now, String code) {
        var t = method_5968();
        long age = fightStart >= 0 ? now - fightStart : -1;
        String dd = t == null || t.method_37908() != method_37908() ? "x" : String.format(Locale.ROOT, "%.1f", flat(t));
        trace.addLast(age + ":" + code + "@" + dd);
        while (trace.size() > STYLE_TRACE_MAX) trace.removeFirst();
    }

    private static String code(GojoTechnique.Cast c) {
        return switch (c) {
            case PURPLE -> "PURP";
            case VOID -> "VOID";
            case FLASH -> "FLASH";
            case BLUE -> "BLUE";
            case DASH -> "DASH";
            case MAX_BLUE -> "MAXB";
            case PUSH -> "PUSH";
            case RED -> "RED";
            case RED_CLOSE -> "RED0";
            case RED_CHANT -> "REDC";
            case REPAIR -> "REPAIR";
        };
    }

    // horizontal distance
    double flat(class_1297 t) {
        return Math.sqrt(class_3532.method_33723(t.method_23317() - method_23317()) + class_3532.method_33723(t.method_23321() - method_23321()));
    }

    // staggered or frozen by Paralysis
    static boolean crumbling(class_1309 t) {
        return Combat.staggered(t) || Paralysis.frozen(t);
    }

    private GojoConfig k() {
        return GojoModule.CONFIG;
    }

    boolean closeIn() {
        return closeIn(false);
    }

    // ignoreReach skips the reach-block condition
    private boolean closeIn(boolean ignoreReach) {
        // GojoNpcBrain.closeIn weighs Infinity, load against the reset load, a crumbling foe,
        // burnout, a running cast or pre-sign, the reach block and the leash; a domain hold or an
        // unlimited walk also rules closing in out.
        var t = method_5968();
        if (t == null || !t.method_5805() || t.method_37908() != method_37908()) return false;
        var k = k();
        var data = Techniques.data(this);
        return GojoNpcBrain.closeIn(Infinity.active(this), GojoTechnique.load(this), resetLoadFor(t),
                crumbling(t), data != null && data.burnout > 0, GojoNpcBrain.foe(t),
                GojoTechnique.cast(this) != null || presign > 0 || signWaiting(),
                !ignoreReach && reach.blocked() && reachFoe == t.method_5628(),
                GojoNpcBrain.beyondLeash(leashHome(), t.method_19538(), k.gojoNpcLeash))
                && !domainHold(t)
                && unlimitedRing == null;
    }

    /**
     * Inside our own unpaused domain, we hold instead of closing in when the foe's Paralysis cap
     * is used up, or when the foe is a class_1657 not frozen by Paralysis.
     */
    boolean domainHold(class_1309 t) {
        var s = VoidDomain.owned(method_5667());
        if (s == null || !s.contains(this)) return false;
        if (s.domain != null && s.domain.paused) return false;
        return capReached(t)
                || (t instanceof class_1657 && !Paralysis.frozen(t));
    }

    // the Paralysis damage cap is already used up for this foe
    static boolean capReached(class_1309 t) {
        // Damage dealt since Paralysis began is its start health minus health and method_6067 now;
        // stopCapAllow at 0.01 or below counts as used up. A missing entry, or a cap of 0 or less,
        // never counts as reached.
        var e = Paralysis.get(t);
        if (e == null || e.cap <= 0) return false;
        float dealt = e.startHp - (t.method_6032() + t.method_6067());
        return Paralysis.stopCapAllow(t.method_6063(), e.cap, dealt, 1f) <= 0.01f;
    }

    public boolean signWaiting() {
        return signWaitUntil >= 0;
    }

    /**
     * Added to both black flash chances in the counter swing, only during phase 2 of a running
     * fight.
     */
    float bfBonus() {
        return phase == Phase.PHASE2 && fightStart >= 0 ? 0.05f : 0;
    }

    boolean veilHeldDown() {
        return phase == Phase.PHASE2 && fightStart >= 0;
    }

    /**
     * The brain compares Infinity's load with this foe's reset threshold, taking a crumbling foe
     * into account.
     */
    boolean needReset(class_1309 t) {
        return GojoNpcBrain.needReset(
                Infinity.active(this), GojoTechnique.load(this), resetLoadFor(t), crumbling(t));
    }

    /**
     * The reach flag is raised only for an armed class_1657 foe (combat off or not bare-handed)
     * whose Infinity multiplier reaches infinityMulCe, whose hit read is unsure and who already
     * reaches us; the brain then picks the reset threshold.
     */
    float resetLoadFor(class_1309 t) {
        boolean armed = t instanceof class_1657 p && (!Combat.enabled(p) || !FightMode.bareHanded(p));
        boolean reach = false;
        if (armed && Infinity.mul(t, null) >= k().infinityMulCe) {
            hitIn(t);
            reach = !hitSure && reachGap(t) <= 0;
        }
        return GojoNpcBrain.resetThreshold(k().gojoNpcResetLoad, k().gojoNpcWalkLoadCe, reach);
    }

    /**
     * Foes whose multiplier reaches infinityMulCe use the CE walk load, others the plain walk
     * load.
     */
    float parryLoad(class_1309 t) {
        return Infinity.mul(t, null) >= k().infinityMulCe ? k().gojoNpcWalkLoadCe : k().gojoNpcWalkLoad;
    }

    /**
     * Slower approach while testing the foe.
     */
    double walkSpeed() {
        return phase() == Phase.TEST ? 0.8 : 1.0;
    }

    void notRetreating() {
        retreatRun = 0;
        retreating = false;
    }

    /**
     * While avoiding booms, keeps the dodge free from 16 to 32 ticks into a boom.
     */
    private boolean reserveForBoom(class_1309 t) {
        long age = CombatGoal.boomSince(t);
        return avoidBoom() && age >= 16 && age <= 32;
    }

    /**
     * A dodge is free with no cooldown, a cancelable combo and no boom reserve.
     */
    boolean dodgeFree(class_1309 t, Combat.State s) {
        return s.dodgeCd == 0 && s.combo.cancelable() && !reserveForBoom(t);
    }

    // cached once per tick and foe; hitSure tells whether the read is certain
    int hitIn(class_1309 t) {
        // Repeat calls in the same tick for the same foe return the cached value and keep hitSure;
        // a new read resets readSure so that only this read sets it.
        if (hitInAge == field_6012 && hitInFor == t.method_5628()) return hitIn;
        hitInAge = field_6012;
        hitInFor = t.method_5628();
        readSure = false;
        hitIn = readHitIn(t);
        hitSure = readSure;
        return hitIn;
    }

    // ticks until this foe can hit us; 999 for a mob not targeting us, -1 when unknown
    private int readHitIn(class_1309 t) {
        // Returns the earliest tick the foe can land a hit, setting readSure when the read is
        // firm. Checks in order: a Paralysis lock; a class_7260 (999 unless it targets us); other
        // mobs not targeting us (999); stagger; an in-reach combo; a busy technique (-1); a
        // class_1657 swing; a mob's stop interval; then plain reach (2) or walk ticks.
        if (!t.method_5805() || t.method_37908() != method_37908()) return -1;
        var state = Combat.peek(t);
        int stg = state == null ? 0 : state.stagger;
        var pe = Paralysis.get(t);
        // Paralysis time left is a firm lock, and stagger extends it when longer.
        if (pe != null && pe.left > 0) { readSure = true; return Math.max(pe.left, stg); }
        if (t instanceof class_7260 w) {
            if (w.method_5968() != this) return 999;
            readSure = true;
            long bsW = CombatGoal.boomSince(t);
            // Within 60 ticks of a boom starting, the remaining boom ticks feed wardenHitIn.
            int boomLeft = bsW >= 0 && bsW <= 60 ? (int) (60 - bsW) : 0;
            class_4095<?> bw = w.method_18868();
            int attackIn = bw.method_18896(class_4140.field_22475)
                    ? (int) Math.min(100, bw.method_36978(class_4140.field_22475)) : 0;
            double reach = Math.sqrt(class_3532.method_27285(w.method_17681() * 2) + method_17681());
            return GojoNpcBrain.wardenHitIn(attackIn, GojoNpcBrain.walkTicks(
                    Math.sqrt(w.method_5858(this)) - reach, WARDEN_STEP), stg, boomLeft);
        }
        if (t instanceof class_1308 m && m.method_5968() != this) return 999;
        if (stg > 0) { readSure = true; return stg; }
        boolean player = t instanceof class_1657;
        boolean bfCombo = Combat.enabled(t) && FightMode.bareHanded(t);
        // Gap to being in reach. Bare-handed combo users and class_1657 foes measure from their
        // eyes with their reach; others use centre distance minus a reach built from both body
        // widths.
        double gap = bfCombo ? eyeGap(t, Quatero.CONFIG.comboReach)
                : player ? eyeGap(t, PLAYER_REACH)
                : Math.sqrt(t.method_5858(this))
                        - Math.sqrt(class_3532.method_27285(t.method_17681() * 2) + method_17681());
        boolean inReach = gap <= 0;
        int walk = GojoNpcBrain.walkTicks(gap, player ? PLAYER_STEP : MOB_STEP);
        // An in-reach combo gives a firm time from its step and tick.
        if (bfCombo && state != null && state.combo.step > 0 && inReach) {
            readSure = true;
            return GojoNpcBrain.comboHitIn(state.combo.step, state.combo.t);
        }
        var f = Techniques.of(t);
        if (f != null && f.busy(t)) return -1;
        if (player && !bfCombo) {
            var fp = (class_1657) t;
            // A class_1657 foe outside combo mode needs both its swing cooldown and its walk; the
            // read is firm only when it is in reach and a swing time is known.
            int sw = GojoNpcBrain.swingHitIn(fp.method_7261(0.5f), fp.method_7279());
            readSure = sw > 0 && inReach;
            return Math.max(sw, walk);
        }
        // a mob in reach: predict from the gap between its last stopped hits
        if (!player && !bfCombo && inReach) {
            var st = stopBy.get(t.method_5628());
            // The interval from stopBy is tried first and the base class's predictedHitIn second;
            // either value of 0 or more is taken as firm.
            int cyc = st == null ? -1 : GojoNpcBrain.intervalHitIn(now(), st[0], st[1]);
            if (cyc < 0) cyc = predictedHitIn();
            if (cyc >= 0) { readSure = true; return cyc; }
        }
        // In reach with nothing known: assume 2 ticks, unsure.
        if (inReach) return 2;
        return walk;
    }

    // distance from the foe's eyes to our box, minus its reach
    private double eyeGap(class_1309 t, double reach) {
        var eye = t.method_33571();
        var box = method_5829();
        // Clamping the eye into our box gives the box point nearest the eye. E.g. 4 blocks away
        // with reach 3 gives a gap of 1; 0 or less means in reach.
        return new class_243(class_3532.method_15350(eye.field_1352, box.field_1323, box.field_1320), class_3532.method_15350(eye.field_1351, box.field_1322, box.field_1325),
                class_3532.method_15350(eye.field_1350, box.field_1321, box.field_1324)).method_1022(eye) - reach;
    }

    // one parry roll per expected hit; a lead within 3 ticks of the last one keeps its roll
    private void rollParry(long now, int hi) {
        // Reads outside 0 to 14 ticks clear the roll, and unsure reads keep whatever roll exists.
        // A new roll is made only when the expected hit tick moves by more than 3, e.g. from 105
        // to 109, and it succeeds with chance profile().parry.
        if (hi < 0 || hi > 14) { rolled = false; parrySpent = false; return; }
        if (!hitSure) return;
        long t2 = now + hi;
        if (rolled && Math.abs(t2 - parryFor) <= 3) return;
        parryFor = t2;
        rolled = true;
        parrySpent = false;
        readParry = method_6051().method_43057() < profile().parry;
    }

    // returns true while the defense should hold the swing (caller skips the attack)
    boolean defend(class_1309 t, Combat.State s) {
        // GojoNpcBrain.guard picks parry, guard, dodge or none from Infinity, load, the hit read,
        // an unspent parry roll and whether the half-step is free. A guard held 6 or more ticks
        // for a planned parry is lifted into the parry, and false lets the caller swing. A plain
        // guard stops, faces and lowers the guard, stamping guardSince. A dodge sets halfStepUsed,
        // which trackMoves clears each tick Infinity is up.
        long now = now();
        int hitIn = hitIn(t);
        rollParry(now, hitIn);
        var a = GojoNpcBrain.guard(Infinity.active(this), GojoTechnique.load(this), parryLoad(t),
                hitIn, hitSure, readParry && !parrySpent,
                !halfStepUsed && dodgeFree(t, s));
        switch (a) {
            case PARRY, GUARD -> {
                if (a == GojoNpcBrain.Guard.PARRY && guardSince >= 0
                        && now - guardSince >= 6) {
                    parrySpent = true;
                    Combat.input(this, Combat.Move.GUARD_UP, 0, false);
                    guardSince = -1;
                    return false;
                }
                method_5942().method_6340();
                JujutsuNpc.face(this, t);
                if (!s.guarding && !s.wantGuard) { Combat.input(this, Combat.Move.GUARD_DOWN, 0, false); guardSince = now; }
                return true;
            }
            case DODGE -> {
                halfStepUsed = true;
                stepOutDone = true;
                method_5942().method_6340();
                JujutsuNpc.dodge(this, t, 0);
                event(now, "STEP");
                return true;
            }
            default -> {
                // No defence wanted: lift any guard and forget when it started.
                if (s.guarding || s.wantGuard) Combat.input(this, Combat.Move.GUARD_UP, 0, false);
                guardSince = -1;
                return false;
            }
        }
    }

    // a big foe still flying away from us after a recent close red or push
    boolean launchFlying(class_1309 t) {
        // Only BIG foes that are not JujutsuNpc, within 50 ticks of the later of our last
        // RED_CLOSE and PUSH. Example: a horizontal velocity of 0.3 straight away from us projects
        // to 0.3 > 0.15 and counts, while sideways motion projects near 0.
        if (GojoNpcBrain.foe(t) != GojoNpcBrain.Foe.BIG || t instanceof JujutsuNpc) return false;
        if (now() - Math.max(castAt.getOrDefault(GojoTechnique.Cast.RED_CLOSE, -100_000L),
                castAt.getOrDefault(GojoTechnique.Cast.PUSH, -100_000L)) > 50) return false;
        var out = new class_243(t.method_23317() - method_23317(), 0, t.method_23321() - method_23321());
        if (out.method_1027() < 1e-4) return false;
        var v = t.method_18798();
        return new class_243(v.field_1352, 0, v.field_1350).method_1026(out.method_1029()) > LAUNCH_AWAY;
    }

    /**
     * Gates a melee swing. It holds back early in a fight against class_1657 foes, at NOBAIT close
     * range with Infinity up, in a committed pose or domain hold, and on a tick holdRed reserved
     * the finisher. Then the brain compares ticks left in our current step, and the windup plus
     * active ticks of the next (4 more for a finisher), with the foe's hit read; a planned parry
     * binds the swing. During boom avoidance, ticks 24 to 33 of a boom are refused.
     */
    boolean mayThrow(class_1309 t, Combat.State s) {
        if (realBrain() && foe == GojoNpcBrain.Foe.PLAYER && fightStart >= 0
                && now() - fightStart < GojoNpcBrain.holdTicks(tuning())) return false;
        if (control() == GojoNpcBrain.Control.NOBAIT && t instanceof class_1657 && Infinity.active(this)
                && flat(t) <= 4) return false;
        if (committedPose()) return false;
        if (domainHold(t)) return false;
        if (s.combo.step == 4 && holdRed && holdRedAge == field_6012) return false;
        int next = s.combo.next(Quatero.CONFIG.comboChainTicks);
        int locked = s.combo.step > 0 ? Math.max(0, Combo.length(s.combo.step) - s.combo.t) : 0;
        int throwTicks = Combo.WINDUP[next] + Combo.ACTIVE[next] + (next == 4 ? 4 : 0);
        int hit = hitIn(t);
        boolean active = Infinity.active(this);
        boolean parryBinds = hitSure && GojoNpcBrain.guardPlanned(active,
                GojoTechnique.load(this), parryLoad(t), rolled, readParry, parrySpent);
        // The last argument is a margin of 1 tick when Infinity is down with no parry planned,
        // else 2.
        if (!GojoNpcBrain.mayThrow(locked, throwTicks, hit, parryBinds, !active && (!rolled || !readParry) ? 1 : 2))
            return false;
        long boom = CombatGoal.boomSince(t);
        return !avoidBoom() || boom < 24 || boom > 33;
    }

    // how fast the foe closed in per tick over the last COME_SPAN ticks
    double foeCome(class_1309 t) {
        // MAX_VALUE until COME_SPAN samples exist for this foe. After that, slot foeHistN %
        // COME_SPAN holds the sample from COME_SPAN ticks ago, and the result is the drop in
        // horizontal distance per tick: 10 blocks then and 7 now gives 0.3, positive when closing.
        if (foeHistFor != t.method_5628() || foeHistN < COME_SPAN) return Double.MAX_VALUE;
        var old = foeHist[foeHistN % COME_SPAN];
        var me = method_19538();
        var cur = t.method_19538();
        return (Math.sqrt(class_3532.method_33723(old.field_1352 - me.field_1352) + class_3532.method_33723(old.field_1350 - me.field_1350))
                - Math.sqrt(class_3532.method_33723(cur.field_1352 - me.field_1352) + class_3532.method_33723(cur.field_1350 - me.field_1350))) / COME_SPAN;
    }

    public GojoNpcBrain.Control control() {
        return control == null ? GojoNpcBrain.Control.REAL : control;
    }

    public Phase phase() {
        // During a fight, a smug end still ahead wins over burnout, and burnout wins over the
        // stored phase; outside a fight MAIN is reported.
        if (fightStart >= 0 && now() < smugUntil) return Phase.SMUG;
        var data = Techniques.data(this);
        if (data != null && data.burnout > 0) return Phase.BURN;
        return fightStart < 0 ? Phase.MAIN : phase;
    }

    public boolean phase2() { return fightStart >= 0 && phase == Phase.PHASE2; }

    public int voidsThisFight() { return voidsFight; }

    public int purpleUses() { return purpleUses; }

    public int smugs() { return smugs; }

    public int sayCount() { return sayCount; }

    public int saidMask() { return saidMask; }

    @Nullable
    public int[] sentVeil() { return Sight.lastVeil(this); }

    public boolean immortalNow() {
        var t = method_5968();
        return t != null && immortalFoe(t);
    }

    public int presignTicks() { return presign; }

    boolean presigning() { return presign > 0 || signWaitUntil >= 0; }

    long presignVeilAt = -1;

    /**
     * True for 42 ticks from presignVeilAt, and never while it is -1.
     */
    public boolean veilFromPresign() { return presignVeilAt >= 0 && now() - presignVeilAt <= 42; }

    public int presses(GojoTechnique.Cast c) { return presses.getOrDefault(c, 0); }

    public int cancels(GojoTechnique.Cast c) { return cancels.getOrDefault(c, 0); }

    public boolean retreating() { return retreating; }

    public int presignFails() { return presignFails; }

    public int standTicks() { return standTicks; }

    public int plans(GojoTechnique.Cast c) { return plans.getOrDefault(c, 0); }

    public int windowWaits() { return windowWaits; }

    /**
     * An expired pose reports NONE.
     */
    public Pose pose() { return posing() ? pose : Pose.NONE; }

    public int beckons() { return beckons; }

    public long lastParryable() { return lastParryable; }

    public int bystanderCount() { return bystanders.size(); }

    public int playersInPresignRange(boolean flash) { return flash ? playersFlashRange : playersVoidRange; }

    public long presignRetryAt() { return presignRetryAt; }

    public int hitIn() { return hitIn; }

    public boolean hitSure() { return hitSure; }

    public boolean unreachable() { return reach.blocked(); }

    public String lastPlan() { return lastPlan; }

    public String goalName() {
        // Names the first running goal that holds the field_18405 control, showing CombatGoal as
        // Fist, or - when there is none.
        return field_6201.method_19048()
                .filter(g -> g.method_6271().contains(class_1352.class_4134.field_18405)).findFirst()
                .map(g -> g.method_19058() instanceof CombatGoal ? "Fist" : g.method_19058().getClass().getSimpleName())
                .orElse("-");
    }

    boolean hasGoal(Class<?> type) {
        return field_6201.method_35115().stream().anyMatch(g -> type.isInstance(g.method_19058()));
    }

    public String styleTrace() { return String.join(" ", trace); }

    public boolean inFight() {
        // The brain decides from the latest stop, hurt and own-hit ticks against now.
        return GojoNpcBrain.inFight(now(), lastStopTick, lastHurtTick, lastOwnHitTick);
    }

    public float regenBlocked() { return regenBlocked; }

    public int detoxed() { return detoxed; }

    public long fightStartTick() { return fightStart; }

    @Nullable
    public class_243 home() { return home; }

    /**
     * Fight fields are written only while a fight runs, and GojoFightLast stores the latest of the
     * three fight stamps. Per-cast counts are written by cast ordinal, and regenBlocked is packed
     * into GojoCounts as raw float bits.
     */
    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        long last = Math.max(lastStopTick, Math.max(lastHurtTick, lastOwnHitTick));
        if (last >= 0) nbt.method_10544("GojoFightLast", last);
        if (fightStart >= 0) {
            nbt.method_10544("GojoFightStart", fightStart);
            nbt.method_10544("GojoFirstStop", firstStop);
            nbt.method_10569("GojoPhase", phase.ordinal());
            nbt.method_10569("GojoFoe", foe.ordinal());
            nbt.method_10556("GojoCrossed", crossed);
            nbt.method_10556("GojoBeckoned", beckoned);
            if (home != null) {
                nbt.method_10549("GojoHomeX", home.field_1352);
                nbt.method_10549("GojoHomeY", home.field_1351);
                nbt.method_10549("GojoHomeZ", home.field_1350);
            }
            if (homeWorld != null) nbt.method_10582("GojoHomeWorld", homeWorld);
            nbt.method_10539("GojoFight45",
                    new int[]{voidsFight, presignFailsFight0, saidMask, purpleUses, pose.ordinal()});
            nbt.method_10544("GojoPoseUntil", poseUntil);
            nbt.method_10544("GojoSmugUntil", smugUntil);
            nbt.method_10544("GojoLastSmug", lastSmugAt);
            nbt.method_10544("GojoLastTaunt", lastTauntAt);
        }
        int[] pr = new int[GojoTechnique.Cast.values().length];
        int[] cn = new int[pr.length];
        for (var c : GojoTechnique.Cast.values()) {
            pr[c.ordinal()] = presses(c);
            cn[c.ordinal()] = cancels(c);
        }
        nbt.method_10539("GojoPresses", pr);
        nbt.method_10539("GojoCancels", cn);
        nbt.method_10539("GojoCounts",
                new int[]{presignFails, standTicks, detoxed, Float.floatToIntBits(regenBlocked), smugs, sayCount});
        if (lastFoeUuid != null) nbt.method_25927("GojoLastFoe", lastFoeUuid);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        // Mirrors method_5652. GojoFightLast goes into lastStopTick alone, which is enough for
        // inFight's check of the latest stamp. Enum ordinals are clamped into range, and arrays
        // shorter than expected leave their fields untouched.
        super.method_5749(nbt);
        if (nbt.method_10545("GojoFightLast")) lastStopTick = nbt.method_10537("GojoFightLast");
        if (nbt.method_10545("GojoFightStart")) {
            fightStart = nbt.method_10537("GojoFightStart");
            firstStop = nbt.method_10537("GojoFirstStop");
            phase = Phase.values()[class_3532.method_15340(nbt.method_10550("GojoPhase"), 0, Phase.values().length - 1)];
            foe = GojoNpcBrain.Foe.values()[class_3532.method_15340(nbt.method_10550("GojoFoe"), 0,
                    GojoNpcBrain.Foe.values().length - 1)];
            crossed = nbt.method_10577("GojoCrossed");
            beckoned = nbt.method_10577("GojoBeckoned");
            if (nbt.method_10545("GojoHomeX"))
                home = new class_243(nbt.method_10574("GojoHomeX"), nbt.method_10574("GojoHomeY"), nbt.method_10574("GojoHomeZ"));
            if (nbt.method_10545("GojoHomeWorld")) homeWorld = nbt.method_10558("GojoHomeWorld");
            int[] f = nbt.method_10561("GojoFight45");
            if (f.length >= 5) {
                voidsFight = f[0];
                presignFailsFight0 = f[1];
                saidMask = f[2];
                purpleUses = f[3];
                pose = Pose.values()[class_3532.method_15340(f[4], 0, Pose.values().length - 1)];
            }
            if (nbt.method_10545("GojoPoseUntil")) poseUntil = nbt.method_10537("GojoPoseUntil");
            if (nbt.method_10545("GojoSmugUntil")) smugUntil = nbt.method_10537("GojoSmugUntil");
            if (nbt.method_10545("GojoLastSmug")) lastSmugAt = nbt.method_10537("GojoLastSmug");
            if (nbt.method_10545("GojoLastTaunt")) lastTauntAt = nbt.method_10537("GojoLastTaunt");
        }
        int[] pr = nbt.method_10561("GojoPresses");
        int[] cn = nbt.method_10561("GojoCancels");
        int[] counts = nbt.method_10561("GojoCounts");
        for (var c : GojoTechnique.Cast.values()) {
            // Zero counts are skipped, so the maps keep only cast kinds used at least once.
            if (c.ordinal() < pr.length && pr[c.ordinal()] > 0) presses.put(c, pr[c.ordinal()]);
            if (c.ordinal() < cn.length && cn[c.ordinal()] > 0) cancels.put(c, cn[c.ordinal()]);
        }
        if (counts.length >= 4) {
            presignFails = counts[0];
            standTicks = counts[1];
            detoxed = counts[2];
            regenBlocked = Float.intBitsToFloat(counts[3]);
        }
        if (counts.length >= 6) {
            smugs = counts[4];
            sayCount = counts[5];
        }
        if (nbt.method_25928("GojoLastFoe")) lastFoeUuid = nbt.method_25926("GojoLastFoe");
    }

    /**
     * Runs while a cast, pre-sign or sign window is active and claims the movement and look
     * controls, so movement goals at lower priority yield. Each tick it stops navigation and looks
     * at the foe.
     */
    final class CastGoal extends class_1352 {
        CastGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }

        @Override public boolean method_6264() { return GojoTechnique.cast(GojoEntity.this) != null || presign > 0 || signWaiting(); }

        @Override public boolean method_6266() { return method_6264(); }

        @Override public boolean method_38846() { return true; }

        @Override
        public void method_6269() { method_5942().method_6340(); }

        @Override
        public void method_6268() {
            method_5942().method_6340();
            var t = method_5968();
            if (t != null && t.method_5805()) method_5988().method_6226(t, 30, 30);
        }
    }

    /**
     * A living target in our own world; most goals require one.
     */
    private boolean hasFoe() {
        var t = method_5968();
        return t != null && t.method_5805() && t.method_37908() == method_37908();
    }

    /**
     * Paths to the point dist from the foe on the line from the foe through us, or along +Z when
     * we stand on the foe's spot. Example: foe at the origin, us at (3, 0, 4) and dist 16 gives
     * (9.6, 0, 12.8).
     */
    private void moveAway(class_1309 t, double dist, double speed) {
        var d = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
        if (d.method_1027() < 1e-4) d = new class_243(0, 0, 1);
        var p = t.method_19538().method_1019(d.method_1029().method_1021(dist));
        method_5942().method_6337(p.field_1352, p.field_1351, p.field_1350, speed);
    }

    /**
     * Runs while a foe exists and either closeIn() is false or our combat is disabled. repath
     * counts down the ticks between path requests.
     */
    final class PressureGoal extends class_1352 {
        private int repath;
        PressureGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }

        @Override public boolean method_6264() { return hasFoe() && (!closeIn() || !Combat.enabled(GojoEntity.this)); }

        @Override public boolean method_6266() { return method_6264(); }

        @Override public boolean method_38846() { return true; }

        @Override public void method_6269() { repath = 0; }

        /**
         * On stop, clears retreat state, stops navigation and lifts the guard.
         */
        @Override
        public void method_6270() { notRetreating(); method_5942().method_6340(); Combat.input(GojoEntity.this, Combat.Move.GUARD_UP, 0, false); }

        @Override
        public void method_6268() {
            // Order: face the foe, stop when staggered, defend, hold in our domain, wait at the
            // leash clamp, fight with Infinity down, stand during a reset, walk the unlimited
            // ring, hold when the reach is blocked within 3 blocks, else approach. Each branch
            // returns, so only one acts per tick.
            var t = method_5968();
            if (!hasFoe()) return;
            method_5988().method_6226(t, 30, 30);
            if (Combat.staggered(GojoEntity.this)) { notRetreating(); method_5942().method_6340(); return; }
            var stc = Combat.state(GojoEntity.this);
            if (defend(t, stc)) { notRetreating(); return; }
            double d = flat(t);
            if (domainHold(t)) {
                holdInDomain(t, d);
                return;
            }
            var home = leashHome();
            if (GojoNpcBrain.beyondLeash(home, t.method_19538(), k().gojoNpcLeash)) {
                // the foe is past the leash: wait at the clamped point instead
                notRetreating();
                home = GojoNpcBrain.clampLeash(home, t.method_19538(), k().gojoNpcLeash);
                // Stops within 1.5 blocks of the clamp point; otherwise repaths every 10 ticks or
                // when navigation is idle.
                if (method_5707(home) < 1.5 * 1.5) method_5942().method_6340();
                else if (--repath <= 0 || method_5942().method_6357()) {
                    repath = 10;
                    method_5942().method_6337(home.field_1352, home.field_1351, home.field_1350, walkSpeed());
                }
                return;
            }
            var cdata = Techniques.data(GojoEntity.this);
            boolean burn = cdata != null && cdata.burnout > 0;
            // Burnout skips the Infinity-down branch and continues below.
            if (!Infinity.active(GojoEntity.this) && !burn) {
                off(t, stc, d);
                return;
            }
            notRetreating();
            if (needReset(t)) {
                method_5942().method_6340();
                return;
            }
            if (unlimitedRing != null) {
                // Repaths to the ring every 4 ticks or when idle, at speed 1.15.
                if (--repath <= 0 || method_5942().method_6357()) { repath = 4; method_5942().method_6337(
                        unlimitedRing.field_1352, unlimitedRing.field_1351, unlimitedRing.field_1350, 1.15); }
                return;
            }
            // reach blocked at close range: hold in place
            if (reach.blocked() && d <= 3.0) { method_5942().method_6340(); return; }
            approach(t);
        }

        /**
         * Non-class_1657 foes get one taunt per foe id. Farther than DOMAIN_HOLD_MAX it walks to
         * DOMAIN_HOLD_TO from the foe on our side, or onto the foe when we share its spot;
         * otherwise it stands facing it.
         */
        private void holdInDomain(class_1309 t, double d) {
            notRetreating();
            if (!(t instanceof class_1657) && tauntFor != t.method_5628()) {
                tauntFor = t.method_5628();
                event(now(), "TAUNT");
                say(4, now());
            }
            if (d > DOMAIN_HOLD_MAX) {
                if (--repath <= 0 || method_5942().method_6357()) {
                    repath = 4;
                    var d1 = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                    var p = d1.method_1027() < 1e-4 ? t.method_19538() : t.method_19538().method_1019(
                            d1.method_1029().method_1021(DOMAIN_HOLD_TO));
                    method_5942().method_6337(p.field_1352, p.field_1351, p.field_1350, 1.0);
                }
                return;
            }
            method_5942().method_6340();
            JujutsuNpc.face(GojoEntity.this, t);
        }

        // without Infinity: step out of the foe's reach, then hold there facing it
        private void off(class_1309 t, Combat.State s, double d) {
            // outMax is at least OFF_OUT_MIN; a class_1657 foe gives 3 + 1.4 = 4.4.
            long now = now();
            var k = k();
            double outMax = Math.max(OFF_OUT_MIN, (t instanceof class_1657 ? PLAYER_REACH
                    : Math.sqrt(class_3532.method_27285(t.method_17681() * 2) + method_17681())) + OFF_OUT_PAD);
            // Inside outMax before the step-out: use the half-step dodge if free, else back off to
            // outMax + 0.3; when stepAway refuses, the step-out counts as done.
            if (!stepOutDone && d < outMax) {
                if (!halfStepUsed && dodgeFree(t, s)) {
                    halfStepUsed = true;
                    stepOutDone = true;
                    notRetreating();
                    method_5942().method_6340();
                    JujutsuNpc.dodge(GojoEntity.this, t, 0);
                    event(now, "STEP");
                    return;
                }
                if (stepAway(t, outMax + 0.3)) return;
                stepOutDone = true;
            } else if (d >= outMax) stepOutDone = true;
            notRetreating();
            // Walks in when farther than OFF_WAIT_MAX, or past outMax once Infinity has been down
            // gojoNpcRetreatMax ticks; otherwise stands facing the foe.
            long off = offSince < 0 ? 0 : now - offSince;
            if (d > OFF_WAIT_MAX || (d > outMax && off >= k.gojoNpcRetreatMax))
                approach(t);
            else { method_5942().method_6340(); JujutsuNpc.face(GojoEntity.this, t); }
        }

        private boolean stepAway(class_1309 t, double to) {
            long now = now();
            var data = Techniques.data(GojoEntity.this);
            // Refused during the cooldown, or when mayStepOut denies another retreat tick. Once
            // retreatRun reaches gojoNpcRetreatMax - 3, e.g. 17 of 20, a 10-tick cooldown starts.
            if (now < retreatCoolUntil
                    || !GojoNpcBrain.mayStepOut(Infinity.active(GojoEntity.this), data != null && data.burnout > 0, retreatRun,
                    k().gojoNpcRetreatMax)) return false;
            retreatRun++;
            retreating = true;
            if (retreatRun >= k().gojoNpcRetreatMax - 3) retreatCoolUntil = now + 10;
            if (--repath <= 0 || method_5942().method_6357()) { repath = 4; moveAway(t, to, 1.15); }
            return true;
        }

        private void approach(class_1309 t) {
            // Repaths every 4 ticks or when idle; past the leash it walks to the clamped point
            // instead of the foe.
            if (--repath > 0 && !method_5942().method_6357()) return;
            repath = 4;
            var home = leashHome();
            if (GojoNpcBrain.beyondLeash(home, t.method_19538(), k().gojoNpcLeash)) {
                var hp = GojoNpcBrain.clampLeash(home, t.method_19538(), k().gojoNpcLeash);
                method_5942().method_6337(hp.field_1352, hp.field_1351, hp.field_1350, walkSpeed());
            } else method_5942().method_6335(t, walkSpeed());
        }
    }

    /**
     * Picks and presses skills. It sets no control flags, so it runs beside the movement goals. A
     * counter press this tick, a running purple, a pre-sign, stagger, committed poses, burnout and
     * domain holds all come before planning.
     */
    final class SkillGoal extends class_1352 {
        @Override public boolean method_6264() { return hasFoe(); }
        @Override public boolean method_6266() { return hasFoe(); }
        @Override public boolean method_38846() { return true; }

        @Override
        public void method_6268() {
            // Cleared every tick; mayThrow honours it only on the tick it was set.
            holdRed = false;
            if (counterAge == field_6012) return; // a counter press owns this tick
            var cs = GojoTechnique.peek(GojoEntity.this);
            if (cs != null && cs.cast == GojoTechnique.Cast.PURPLE) {
                // A running purple is only managed, never re-planned.
                managePurple(hasFoe() ? method_5968() : null, cs);
                return;
            }
            if (!hasFoe() || (cs != null && cs.cast != null) || presign > 0 || signWaiting() || Combat.staggered(GojoEntity.this) || committedPose()) return;
            var data = Techniques.data(GojoEntity.this);
            if (data == null || data.burnout > 0) return;
            var t = method_5968();
            if (domainHold(t)) return;
            // Once a reset action is taken, resetDone stops further ones until trackMoves sees
            // that no reset is needed.
            if (needReset(t)) {
                pose = Pose.NONE;
                if (!resetDone) resetLoad(t, data);
                return;
            }
            if (poseActive(t)) return;
            var state = Combat.state(GojoEntity.this);
            var c = skillIn(t, data, state);
            var tune = tuning();
            // On finisher step 4, with the close-red fan already on the foe and its gates passing,
            // the finisher is held back for a close red.
            if (state.combo.step == 4 && c.fanIsFoe && c.control != GojoNpcBrain.Control.NOBAIT
                    && GojoNpcBrain.gates(GojoTechnique.Cast.RED_CLOSE, c, tune, k()))
                { holdRed = true; holdRedAge = field_6012; }
            if (!state.combo.cancelable()) return;
            // Planned first without the threat lists; a cast with lock ticks is planned again
            // after collectThreats fills them in.
            var a = GojoNpcBrain.choose(c, tune, k());
            // casts with a lock are re-planned with the incoming threats filled in
            if (a.cast != null && GojoNpcBrain.lockTicks(a.cast) > 0) {
                threatsInto(c, t);
                a = GojoNpcBrain.choose(c, tune, k());
            }
            if (a.windowWait) windowWaits++;
            if (a.cast == null) return;
            String why = String.format(Locale.ROOT, "%s d=%.1f hitIn=%d load=%.2f", a.why, c.d, c.hitIn, c.load);
            // The unlimited red counts as planned only if the press actually started RED.
            if (a.unlimited) { if (pressUnlimited(t, why)) plans.merge(a.cast, 1, Integer::sum); return; }
            plans.merge(a.cast, 1, Integer::sum);
            switch (a.cast) {
                // purpleHold is set before pressing, so managePurple and releaseWithoutFoe release
                // at the planned tick.
                case PURPLE -> { purpleHold = GojoNpcBrain.purpleHoldTicks(a.lines); press(Technique.Slot.SKILL_4, false, why); }
                case BLUE -> press(Technique.Slot.SKILL_1, false, why);
                case DASH -> { press(Technique.Slot.SKILL_3, false, why); chaseDashes++; dashTimes.addLast(now()); }
                case MAX_BLUE -> press(Technique.Slot.SKILL_1, true, why);
                // The push launches only when the plan reason starts with launch.
                case PUSH -> { press(Technique.Slot.SKILL_3, true, why); launchPush = a.why.startsWith("launch"); }
                case RED, RED_CLOSE -> press(Technique.Slot.SKILL_2, false, why);
                case RED_CHANT -> press(Technique.Slot.SKILL_2, true, why);
                default -> {}
            }
        }

        private void managePurple(@Nullable class_1309 t, GojoTechnique.State gs) {
            if (gs.locked) return;
            // Cancels a charge under 30 ticks if the foe is within 6 blocks and not crumbling;
            // otherwise releases it on reaching purpleHold. Locked charges are left alone.
            if (gs.t < 30 && t != null && flat(t) <= 6.0
                    && !crumbling(t)) {
                // the foe got too close during the charge: cancel it
                release(Technique.Slot.SKILL_4);
                lastPlan = "PURPLE cancel near d=" + String.format(Locale.ROOT, "%.1f", flat(t));
                event(now(), "PURP-X");
                return;
            }
            if (gs.t >= purpleHold) release(Technique.Slot.SKILL_4);
        }

        // face the max blue orb with no target set and fire red into it
        private boolean pressUnlimited(class_1309 t, String why) {
            // Needs a live max blue orb. Yaw and pitch point our eyes at the orb centre,
            // converting radians to degrees.
            var s = GojoTechnique.peek(GojoEntity.this);
            if (s == null || !(s.maxBlue instanceof BlueOrbEntity b) || b.method_31481() || !b.isMax()) return false;
            var tgt = b.center().method_1020(method_33571());
            float yaw = (float) (class_3532.method_15349(tgt.field_1350, tgt.field_1352) * 57.29577951308232) - 90f;
            float pitch = (float) -(class_3532.method_15349(tgt.field_1351, tgt.method_37267()) * 57.29577951308232);
            method_36456(yaw); method_5847(yaw); method_5636(yaw); method_36457(pitch);
            // The target is cleared through super, bypassing this class's leash and switch checks,
            // so red has no target and fires along our facing; finally restores the target even if
            // the press throws.
            GojoEntity.super.method_5980(null);
            boolean live = false;
            try {
                if (Red.closeTarget(GojoEntity.this) == null) {
                    press(Technique.Slot.SKILL_2, false, why);
                    live = GojoTechnique.cast(GojoEntity.this) == GojoTechnique.Cast.RED;
                    if (live) { unlimitedOrb = b.method_5628(); event(now(), "UNLIM"); }
                }
            } finally { GojoEntity.super.method_5980(t); }
            return live;
        }

        /**
         * Chooses how to shed Infinity load: a push, a red or the half-step. Push needs TEST-phase
         * permission, cooldown, CE over cost plus reserve, push radius, Infinity up and no
         * forbidden collateral. Red uses RED_CLOSE when a close target exists, and also needs
         * range, sight, a timing window, the class_1657 minimum distance and no NOBAIT clamp.
         */
        private void resetLoad(class_1309 t, JujutsuData j) {
            var k = k();
            long now = now();
            var cs = Combat.state(GojoEntity.this);
            var tune = tuning();
            var ph = GojoNpcBrain.foe(t);
            boolean ph1 = phase() == Phase.TEST;
            long fage = fightStart < 0 ? 0 : now - fightStart;
            double d = flat(t);
            int hitIn = hitIn(t);
            // A firm read leads by one tick: hitIn 5 gives a window of 4, while 999 and unsure
            // values pass through.
            int window = hitSure && hitIn > 0 && hitIn < 999 ? Math.max(0, hitIn - 1) : hitIn;
            float reserve = ceReserve(t);
            // space means collateral is allowed, so the bystander checks are skipped.
            boolean space = !k.gojoNpcNoCollateral;
            boolean pushOk = GojoNpcBrain.testAllows(GojoTechnique.Cast.PUSH, ph, ph1, fage, tune)
                    && GojoTechnique.ready(GojoEntity.this, GojoTechnique.CD_PUSH) && j.ce >= k.pushCost + reserve
                    && d <= k.pushRadius && Infinity.active(GojoEntity.this)
                    && (space || !GojoNpcBrain.collateral(GojoTechnique.Cast.PUSH,
                            nearestBystander(method_5829().method_1005()), k));
            boolean clamp = Red.closeTarget(GojoEntity.this) != null;
            var redc = clamp ? GojoTechnique.Cast.RED_CLOSE : GojoTechnique.Cast.RED;
            boolean redOk = GojoNpcBrain.testAllows(redc, ph, ph1, fage, tune)
                    && GojoTechnique.ready(GojoEntity.this, GojoTechnique.CD_RED) && j.ce >= k.redCost + reserve
                    && d <= k.redRange && method_5985().method_6369(t)
                    && !(clamp && control() == GojoNpcBrain.Control.NOBAIT)
                    && GojoNpcBrain.resetRedAllowed(clamp, t instanceof class_1657, d, k.gojoNpcRedMinDistPlayer)
                    && GojoNpcBrain.window(GojoNpcBrain.lockTicks(redc), window)
                    && (space || !GojoNpcBrain.collateral(redc,
                            nearestBystander(t.method_5829().method_1005()), k));
            boolean step = dodgeFree(t, cs);
            String why = String.format(Locale.ROOT, "reset load=%.2f hitIn=%d d=%.1f",
                    GojoTechnique.load(GojoEntity.this), hitIn, d);
            switch (GojoNpcBrain.reset(pushOk, redOk, step)) {
                case PUSH -> {
                    press(Technique.Slot.SKILL_3, true, why);
                    resetDone = true;
                    var dom = VoidDomain.owned(method_5667());
                    boolean inDom = dom != null && dom.contains(GojoEntity.this) && !dom.collapsing();
                    launchPush = GojoNpcBrain.launchPushOnReset(ph, t instanceof JujutsuNpc,
                            inDom, k.gojoNpcLaunchGap);
                }
                case RED -> { press(Technique.Slot.SKILL_2, false, why); resetDone = true; }
                case HALF_STEP -> {
                    lastPlan = "HALF_STEP " + why;
                    method_5942().method_6340();
                    JujutsuNpc.dodge(GojoEntity.this, t, 0);
                    event(now, "STEP");
                    resetDone = true;
                }
                default -> {}
            }
        }
    }

    /**
     * Only for the real brain. SMALL and immortal foes never get a void, and class_1657 foes get
     * one only in phase 2, under the per-fight limit and before giving up; beyond that only
     * VoidSign can block it.
     */
    boolean voidPlanned(class_1309 t) {
        if (!realBrain()) return false;
        var f = GojoNpcBrain.foe(t);
        if (f == GojoNpcBrain.Foe.SMALL || immortalFoe(t)) return false;
        if (f == GojoNpcBrain.Foe.PLAYER
                && (phase != Phase.PHASE2 || voidsFight >= tuning().voidPerFight || voidGivenUp())) return false;
        return VoidSign.blocked(this, false) == null;
    }

    /**
     * The brain raises the reserve when a void is near and the foe is at 60% health or less;
     * non-class_1657 foes also pass purpleCost into it.
     */
    float ceReserve(class_1309 t) {
        var data = Techniques.data(this);
        float frac = t.method_6032() / Math.max(1f, t.method_6063());
        return GojoNpcBrain.ceReserve(frac <= 0.6f && GojoNpcBrain.voidNear(voidPlanned(t), frac),
                data != null && data.burnout > 0, t instanceof class_1657 ? 0 : k().purpleCost);
    }

    /**
     * Snapshot of what GojoNpcBrain.choose reads; the threat lists are left empty here and filled
     * by threatsInto only when needed.
     */
    GojoNpcBrain.SkillIn skillIn(class_1309 t, JujutsuData j, Combat.State cs) {
        var k = k();
        long now = now();
        var in = new GojoNpcBrain.SkillIn();
        in.control = control();
        in.foe = GojoNpcBrain.foe(t);
        in.npcFoe = t instanceof JujutsuNpc;
        in.test = phase() == Phase.TEST;
        in.fightAge = fightStart < 0 ? 0 : now - fightStart;
        in.sinceCast = now - lastCastStart;
        in.lastCast = lastCastKind;
        for (var e : castAt.entrySet()) in.sinceUse.put(e.getKey(), now - e.getValue());
        in.infinityUp = Infinity.active(this);
        in.load = GojoTechnique.load(this);
        in.walkLoad = k.gojoNpcWalkLoad;
        in.ce = j.ce;
        in.foeHpFrac = t.method_6032() / Math.max(1f, t.method_6063());
        in.reserve = ceReserve(t);
        in.d = flat(t);
        in.seen = method_5985().method_6369(t);
        double come = foeCome(t);
        in.comeKnown = come != Double.MAX_VALUE;
        in.foeCome = in.comeKnown ? come : 0;
        in.foeCrumbling = crumbling(t);
        in.crumbleLeft = crumbleLeft(t);
        in.counterOpen = cs.counterUntil >= now;
        // A finisher counts while step 4 is past windup, or just after it ended with at most
        // FINISH_IDLE idle ticks.
        in.finisherJust = cs.combo.step == 4 && cs.combo.t >= Combo.WINDUP[4]
                || cs.combo.step == 0 && cs.combo.last == 4 && cs.combo.idle <= FINISH_IDLE;
        // afterSet covers the 30 ticks after the finisher went live.
        in.afterSet = now - finisherAt <= 30;
        in.unreachable = reach.blocked() && reachFoe == t.method_5628();
        // Clamped so a long block cannot overflow the int.
        in.unreachTicks = unreachSince < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, now - unreachSince);
        var fan = Red.closeTarget(this);
        in.fanOccupied = fan != null;
        in.fanIsFoe = fan == t;
        // The wall check runs only when the foe is at 30% health or less and within push radius.
        in.wallBehind = in.foeHpFrac <= 0.3f && in.d <= k.pushRadius && wallBehind(t);
        in.smallAroundMe = smallNear(method_5829().method_1005(), k.pushRadius);
        in.crowdAtTarget = smallNear(t.method_5829().method_1005(), 6);
        in.boomSince = CombatGoal.boomSince(t);
        int hit = hitIn(t);
        // Firm reads lead by one tick, as in resetLoad.
        in.hitIn = hitSure && hit > 0 && hit < 999 ? Math.max(0, hit - 1) : hit;
        in.foeReaches = reachGap(t) <= 0;
        in.playerReaches = t instanceof class_1657 && in.foeReaches;
        in.lead = hitSure
                && GojoNpcBrain.guardPlanned(in.infinityUp, in.load, parryLoad(t), rolled, readParry, parrySpent) ? 2 : 0;
        if (k.gojoNpcNoCollateral) {
            in.bystanderToSelf = nearestBystander(method_5829().method_1005());
            in.bystanderToTarget = nearestBystander(t.method_5829().method_1005());
        }
        // Bait time counts from the later of the last parryable moment and the end of the opening
        // hold.
        in.baitDue = GojoNpcBrain.baitDue(in.foe == GojoNpcBrain.Foe.PLAYER, in.d, in.infinityUp,
                now - Math.max(lastParryable, fightStart + GojoNpcBrain.holdTicks(tuning())), tuning().parryBait,
                in.control == GojoNpcBrain.Control.NOBAIT, in.unreachable);
        in.dashWant = GojoNpcBrain.dash(in.d, come, in.seen, chaseDashes, dashTimes.size(),
                !GojoNpcBrain.beyondLeash(leashHome(), t.method_19538(), k.gojoNpcLeash), in.infinityUp,
                needReset(t));
        in.ready.clear();
        in.ready.addAll(readySet());
        // Two separate random rolls, so the launch decision does not depend on the main roll.
        in.roll = method_6051().method_43057();
        in.launchRoll = method_6051().method_43057();
        in.phase2 = phase == Phase.PHASE2;
        in.immortal = immortalFoe(t);
        var domain = VoidDomain.owned(method_5667());
        in.inOwnVoid = domain != null && domain.contains(this) && !domain.collapsing();
        in.voidLeft = in.inOwnVoid ? domain.left() : -1;
        // Inside our own domain the reserve is the fixed CE_RESERVE.
        if (in.inOwnVoid) in.reserve = CE_RESERVE;
        in.foeHp = t.method_6032();
        in.awayRun = awayRun;
        in.foeReach = foeReach(t);
        in.foeSpeed = foeStep(t);
        in.purpleUses = purpleUses;
        if (k.gojoNpcNoCollateral) in.bystanderToTube = tubeBystander(t);
        var gs = GojoTechnique.peek(this);
        if (GojoTechnique.remnant(this) && gs != null && gs.maxBlue instanceof BlueOrbEntity b) {
            var c = b.center();
            in.remnant = true;
            in.remnantUsed = b.method_5628() == unlimitedOrb;
            in.remnantFoe = BlueOrbEntity.boxDistance(t.method_5829(), c);
            in.remnantSelf = BlueOrbEntity.boxDistance(method_5829(), c);
            in.bystanderToRemnant = nearestBystander(c);
        }
        in.voidPrep = voidPrepAge == field_6012;
        return in;
    }

    // the foe's reach in blocks: player reach, combo reach, or body span
    double foeReach(class_1309 t) {
        if (t instanceof class_1657 p && (!Combat.enabled(p) || !FightMode.bareHanded(p))) return PLAYER_REACH;
        if (Combat.enabled(t) && FightMode.bareHanded(t)) return Quatero.CONFIG.comboReach;
        return Math.sqrt(class_3532.method_27285(t.method_17681() * 2) + method_17681());
    }

    // the foe's assumed walk per tick
    double foeStep(class_1309 t) {
        if (t instanceof class_1657) return PLAYER_STEP;
        if (t instanceof class_7260) return WARDEN_STEP;
        // The speed attribute's value, never below MOB_STEP.
        class_1324 sp = t.method_5996(class_5134.field_23719);
        return Math.max(MOB_STEP, sp == null ? 0 : sp.method_6194());
    }

    // nearest bystander to the purple line ahead of us, refreshed every 10 ticks
    private double tubeBystander(class_1309 t) {
        // Recomputed at most every 10 ticks, and left at MAX_VALUE when purple is on cooldown or
        // the foe is closer than gojoNpcPurpleMinDist - 2. The line runs from our eyes along the
        // aim for purpleRange × (1 + 2 × purpleLineBonus), e.g. 30 × 1.2 = 36 for a bonus of 0.1.
        // Only non-threat bystanders in its box grown by 3 are measured.
        if (field_6012 - tubeAge < 10) return tubeBystander;
        tubeAge = field_6012;
        tubeBystander = Double.MAX_VALUE;
        if (!GojoTechnique.ready(this, GojoTechnique.CD_PURPLE)) return tubeBystander;
        if (flat(t) < k().gojoNpcPurpleMinDist - 2) return tubeBystander;
        var eye = method_33571();
        var tip = eye.method_1019(Techniques.aimDir(this).method_1021(
                k().purpleRange * (1 + 2 * k().purpleLineBonus)));
        long now = now();
        for (var o : method_37908().method_8390(class_1309.class, new class_238(eye, tip).method_1014(3),
                e -> e != this && e != t && e.method_5805() && !e.method_7325()))
            if (!threat(o, now) && bystander(o, now))
                tubeBystander = Math.min(tubeBystander, Unlimited.segmentPointDistance(
                        eye, tip, o.method_5829().method_1005()));
        return tubeBystander;
    }

    /**
     * Blue needs fewer live orbs than blueMaxOrbs; dash needs ground or no dashAir flag; red
     * readiness adds both RED and RED_CLOSE; push needs Infinity up; max blue needs no live max
     * orb.
     */
    private EnumSet<GojoTechnique.Cast> readySet() {
        var k = k();
        var s = GojoTechnique.peek(this);
        var ready = EnumSet.noneOf(GojoTechnique.Cast.class);
        int orbs = 0;
        if (s != null) for (var b : s.orbs) if (!b.method_31481()) orbs++;
        if (GojoTechnique.ready(this, GojoTechnique.CD_BLUE) && orbs < k.blueMaxOrbs) ready.add(GojoTechnique.Cast.BLUE);
        if (GojoTechnique.ready(this, GojoTechnique.CD_DASH) && (method_24828() || s == null || !s.dashAir))
            ready.add(GojoTechnique.Cast.DASH);
        if (GojoTechnique.ready(this, GojoTechnique.CD_RED)) { ready.add(GojoTechnique.Cast.RED); ready.add(GojoTechnique.Cast.RED_CLOSE); }
        if (GojoTechnique.ready(this, GojoTechnique.CD_PUSH) && Infinity.active(this)) ready.add(GojoTechnique.Cast.PUSH);
        if (GojoTechnique.ready(this, GojoTechnique.CD_MAX_BLUE) && (s == null || s.maxBlue == null || s.maxBlue.method_31481()))
            ready.add(GojoTechnique.Cast.MAX_BLUE);
        if (GojoTechnique.ready(this, GojoTechnique.CD_RED_CHANT)) ready.add(GojoTechnique.Cast.RED_CHANT);
        if (GojoTechnique.ready(this, GojoTechnique.CD_PURPLE)) ready.add(GojoTechnique.Cast.PURPLE);
        return ready;
    }

    /**
     * The longer of the stagger and the Paralysis time left.
     */
    static int crumbleLeft(class_1309 t) {
        var s = Combat.peek(t);
        var p = Paralysis.get(t);
        return Math.max(s == null ? 0 : s.stagger, p == null ? 0 : p.left);
    }

    // a collision within 0.75 or 1.5 blocks behind the foe, away from us
    private boolean wallBehind(class_1309 t) {
        // Returns false when we share the foe's spot, since there is then no direction to test.
        var dir = t.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
        if (dir.method_1027() < 1e-4) return false;
        var step = dir.method_1029();
        for (double r : new double[]{0.75, 1.5}) {
            if (!method_37908().method_8587(t, t.method_5829().method_989(
                    step.field_1352 * r, 0, step.field_1350 * r))) return true;
        }
        return false;
    }

    /**
     * Same gap formula as readHitIn; 0 or less means the foe reaches us.
     */
    private double reachGap(class_1309 t) {
        boolean player = t instanceof class_1657;
        return (Combat.enabled(t) && FightMode.bareHanded(t)) ? eyeGap(t, Quatero.CONFIG.comboReach)
                : player ? eyeGap(t, PLAYER_REACH)
                : Math.sqrt(t.method_5858(this))
                        - Math.sqrt(class_3532.method_27285(t.method_17681() * 2) + method_17681());
    }

    // small foes within r of a point
    private int smallNear(class_243 p, double r) {
        int n = 0;
        // The target is counted once, and the threats loop skips it.
        var t = method_5968();
        if (t != null && t.method_5805() && t.method_37908() == method_37908() && GojoNpcBrain.foe(t) == GojoNpcBrain.Foe.SMALL
                && BlueOrbEntity.boxDistance(t.method_5829(), p) <= r) n++;
        for (var o : threats) if (o != t && o.method_5805() && o.method_37908() == method_37908() && GojoNpcBrain.foe(o) == GojoNpcBrain.Foe.SMALL
                && BlueOrbEntity.boxDistance(o.method_5829(), p) <= r) n++;
        return n;
    }

    /**
     * Box distance to the nearest living bystander in our world from the last scan; MAX_VALUE when
     * there is none.
     */
    double nearestBystander(class_243 p) {
        double best = Double.MAX_VALUE;
        for (var b : bystanders)
            if (!b.method_31481() && b.method_5805() && b.method_37908() == method_37908())
                best = Math.min(best, BlueOrbEntity.boxDistance(b.method_5829(), p));
        return best;
    }

    private static float attackRaw(class_1309 e) {
        // Value of the field_23721 attribute floored at 0, or 2 when the attribute is missing.
        class_1324 atk = e.method_5996(class_5134.field_23721);
        return atk == null ? 2 : (float) Math.max(0, atk.method_6194());
    }

    private void threatsInto(GojoNpcBrain.SkillIn x, class_1309 t) {
        // collectThreats replaces the buffers with new arrays on each call, so arrays already
        // handed out keep their contents.
        collectThreats(t);
        x.threatIn = threatInBuf;
        x.threatRaw = threatRawBuf;
    }

    private int[] threatInBuf = new int[0];
    private float[] threatRawBuf = new float[0];

    private void boomThreat(class_1309 e, List<Integer> ins, List<Float> raws) {
        // Only a class_7260 targeting us. A boom at age 20 lands in 34 - 20 - 1 = 13 ticks.
        if (!(e instanceof class_7260 w) || !w.method_5805() || w.method_37908() != method_37908() || w.method_5968() != this) return;
        long age = CombatGoal.boomSince(w);
        if (age >= 0 && age < BOOM_FIRE) { ins.add((int) Math.max(0, BOOM_FIRE - age - 1)); raws.add(BOOM_RAW); }
    }

    // every incoming threat besides the target as (hitIn, raw damage): mobs, warden booms, projectiles
    private void collectThreats(class_1309 t) {
        List<Integer> ins = new ArrayList<>();
        List<Float> raws = new ArrayList<>();
        for (var o : threats) {
            // The target's own melee is left out. Mobs aiming elsewhere and 999 reads are skipped,
            // and firm reads lead by one tick.
            if (o == t || !o.method_5805() || o.method_37908() != method_37908() || flat(o) > THREAT_RANGE) continue;
            if (o instanceof class_1308 m && m.method_5968() != this) continue;
            readSure = false;
            int hi = readHitIn(o);
            if (hi >= 999) continue;
            ins.add(readSure && hi > 0 ? Math.max(0, hi - 1) : hi);
            raws.add(attackRaw(o));
        }
        // The target's boom is included, as are the booms of other threats.
        boomThreat(t, ins, raws);
        for (var o : threats) if (o != t) boomThreat(o, ins, raws);
        var box = method_5829();
        var here = box.method_1005();
        // Projectiles that are not ours and not held by Infinity count when moving toward us.
        // Ticks to reach the stop radius are ceil(gap / speed), e.g. a gap of 5 at speed 2 gives
        // 3.
        for (var p : method_37908().method_8390(class_1676.class,
                box.method_1014(THREAT_RANGE), q -> !q.method_31481() && q.method_24921() != this && !Infinity.holding(q))) {
            var v = p.method_18798();
            double spd = v.method_1033();
            if (spd < 1e-3 || v.method_1026(here.method_1020(p.method_5829().method_1005())) <= 0) continue; // not coming our way
            float raw = Infinity.expect(p, spd);
            if (raw > 0) {
                double gap = Infinity.gap(p.method_5829(), box) - k().infinityStopRadius;
                ins.add(gap <= 0 ? 0 : (int) Math.ceil(gap / spd));
                raws.add(raw);
            }
        }
        threatInBuf = new int[ins.size()];
        threatRawBuf = new float[raws.size()];
        for (int i = 0; i < ins.size(); i++) { threatInBuf[i] = ins.get(i); threatRawBuf[i] = raws.get(i); }
    }

    /**
     * Rebuilds the lists on each scan. crowd12 starts at 1 when the target is within 12 and adds
     * threats within 12. Players count toward the pre-sign ranges unless method_7337 or domain
     * viewing excludes them, the target included; otherwise the target is skipped.
     */
    private void scanAround(@Nullable class_1309 t, long now) {
        threats.clear();
        bystanders.clear();
        playersFlashRange = playersVoidRange = 0;
        shieldDist = Double.MAX_VALUE;
        crowd12 = (t != null && t.method_5805() && t.method_37908() == method_37908() && flat(t) <= 12) ? 1 : 0;
        var k = k();
        double vr = GojoNpcBrain.presignRange(false, k), fr = GojoNpcBrain.presignRange(true, k);
        for (var e : method_37908().method_8390(class_1309.class, method_5829().method_1014(SCAN_RANGE),
                x -> x != this && x.method_5805() && !x.method_7325() && !(x instanceof class_1531))) {
            double d = flat(e);
            if (e instanceof class_1657 p && !p.method_7337() && !DomainManager.viewing(p)) {
                if (d <= vr) playersVoidRange++;
                if (d <= fr) playersFlashRange++;
            }
            if (e == t) continue;
            if (threat(e, now)) { if (d <= THREAT_RANGE) threats.add(e); if (d <= 12) crowd12++; }
            else if (bystander(e, now)) {
                bystanders.add(e);
                // shieldDist tracks the nearest class_1657 bystander or class_6025 bystander with
                // an owner.
                if (e instanceof class_1657 || (e instanceof class_6025 tm
                        && tm.method_6139() != null)) shieldDist = Math.min(shieldDist, d);
            }
        }
    }

    // a mob targeting us, or a non-creative player near us who hit us within 200 ticks
    private boolean threat(class_1309 e, long now) {
        // Mobs are threats only when targeting us; players only when method_7337 is false, they
        // hit us within 200 ticks, and they are within bystander range.
        if (e instanceof class_1308 m) return m.method_5968() == this;
        if (e instanceof class_1657 p) {
            var t = playerHits.get(p.method_5667());
            return !p.method_7337() && t != null && now - t <= 200
                    && flat(p) <= k().gojoNpcBystanderRange;
        }
        return false;
    }

    private boolean bystander(class_1309 e, long now) {
        // Domain viewers never count; other players go through watcher, which weighs their mode, a
        // recent hit and distance.
        if (e instanceof class_1657 p) {
            var t = playerHits.get(p.method_5667());
            return !DomainManager.viewing(p) && GojoNpcBrain.watcher(p.method_7337(),
                    t != null && now - t <= 200, flat(p), k().gojoNpcBystanderRange);
        }
        // Non-players are judged only by kind, ownership and method_16914.
        return GojoNpcBrain.bystanderKind(e instanceof class_3988,
                e instanceof class_1439,
                e instanceof class_6025 tm && tm.method_6139() != null,
                e.method_16914());
    }

    void scanNow() { scanAround(method_5968(), now()); }

    boolean seesBystander(class_1309 e) { return bystanders.contains(e); }

    boolean seesThreat(class_1309 e) { return threats.contains(e); }

    /**
     * Starts a 20-tick pre-sign with a fresh damage tally and no window, and the veil animation
     * covers the same 20 ticks. say(2) runs only when Omens.broken, and flash raises the sound
     * pitch to 1.15.
     */
    void startPresign(boolean flash) {
        presign = 20;
        presignDmg = 0;
        presignFlash = flash;
        presignDone = false;
        signWaitUntil = -1;
        Net.anim(this, "gojo:veil_down", 20, false, "");
        long now = now();
        if (Omens.broken) say(2, now);
        Omens.sound(this, GojoSounds.VEIL_PRESIGN, class_3419.field_15251, 1.4f, flash ? 1.15f : 1.0f);
        event(now, flash ? "FPRE" : "VPRE");
    }

    private void endSignWait(boolean giveUp) {
        // Does nothing without a window or a finished pre-sign. Giving up sets a domain retry 100
        // ticks ahead and drops the veil.
        if (signWaitUntil < 0 && !presignDone) return;
        signWaitUntil = -1;
        presignDone = false;
        if (giveUp) {
            long now = now();
            domainRetryAt = now + 100;
            Net.anim(this, "gojo:veil_down", 1, false, "");
            event(now, "VWAIT-X");
        }
    }

    /**
     * Plans domain signs and the burnout repair; it sets no control flags, so it runs beside
     * movement.
     */
    final class DomainGoal extends class_1352 {
        @Override public boolean method_6264() { return hasFoe(); }
        @Override public boolean method_6266() { return hasFoe(); }
        @Override public boolean method_38846() { return true; }

        @Override
        public void method_6270() {
            // On stop, a pre-sign without a foe is dropped; otherwise the window ends without
            // penalty.
            if (presign > 0 && !hasFoe()) dropPresign(now(), "VPRE-C");
            else endSignWait(false);
        }

        @Override
        public void method_6268() {
            // Burnout leads to repair. A running cast or pre-sign makes it wait, and stagger or a
            // committed pose closes the window quietly. domainPlan runs only for a clampable foe,
            // a crowd reaching gojoNpcFlashCrowd, or an open window.
            if (!hasFoe()) return;
            if (counterAge == field_6012) return; // a counter press owns this tick
            var t = method_5968();
            long now = now();
            var data = Techniques.data(GojoEntity.this);
            if (data == null) return;
            var s = GojoTechnique.peek(GojoEntity.this);
            var cur = s == null ? null : s.cast;
            if (data.burnout > 0) {
                endSignWait(false);
                repair(t, data, s, cur, now);
                return;
            }
            if (cur != null || presign > 0) return;
            if (Combat.staggered(GojoEntity.this) || committedPose()) {
                endSignWait(false);
                return;
            }
            var foe = GojoNpcBrain.foe(t);
            float foeFrac = t.method_6032() / Math.max(1f, t.method_6063());
            // BIG foes are clampable at or below the larger of the two health fractions, e.g. 0.3
            // and 0.25 give 0.3; class_1657 foes only in phase 2; other foes never.
            boolean clampable = foe == GojoNpcBrain.Foe.BIG ? foeFrac <= Math.max(k().gojoNpcVoidFinishHp, k().gojoNpcVoidCapNpc)
                    : foe == GojoNpcBrain.Foe.PLAYER && phase == Phase.PHASE2;
            if (!clampable && crowd12 < k().gojoNpcFlashCrowd && !signWaiting()) return;
            var ci = domainIn(t, data, now);
            var ch = GojoNpcBrain.domainPlan(ci, tuning(), k());
            // SIGN and WAIT are planned again with the incoming threats filled in.
            if (ch.act == GojoNpcBrain.DomainAct.SIGN || ch.act == GojoNpcBrain.DomainAct.WAIT) {
                collectThreats(t); ci.threatIn = threatInBuf; ci.threatRaw = threatRawBuf;
                ch = GojoNpcBrain.domainPlan(ci, tuning(), k());
            }
            // a combo step that can't be cancelled turns a sign into a wait
            if (!Combat.state(GojoEntity.this).combo.cancelable()
                    && (ch.act == GojoNpcBrain.DomainAct.SIGN || ch.act == GojoNpcBrain.DomainAct.PRESIGN))
                ch = new GojoNpcBrain.DomainChoice(GojoNpcBrain.DomainAct.WAIT, ch.flash, ch.why + " (step)");
            // Inside the window, only a SIGN of the same kind signs. A matching WAIT stands until
            // the deadline and then gives up, and anything else gives up at once.
            if (signWaiting()) {
                if (ch.act == GojoNpcBrain.DomainAct.SIGN && ch.flash == presignFlash) {
                    endSignWait(false);
                    sign(ch, ci);
                } else if (ch.act == GojoNpcBrain.DomainAct.WAIT && ch.flash == presignFlash) {
                    standTicks++;
                    windowWaits++;
                    if (now >= signWaitUntil) endSignWait(true);
                } else endSignWait(true);
                return;
            }
            switch (ch.act) {
                // Marks this tick, so skillIn reports voidPrep only on the same tick.
                case ZERO_FIRST -> voidPrepAge = field_6012;
                case PRESIGN -> {
                    lastPlan = (ch.flash ? "FLASH " : "VOID ") + ch.why + String.format(Locale.ROOT, " d=%.1f", ci.d);
                    startPresign(ch.flash);
                }
                case SIGN -> sign(ch, ci);
                case WAIT -> windowWaits++;
                default -> {}
            }
        }

        private void sign(GojoNpcBrain.DomainChoice ch, GojoNpcBrain.DomainIn ci) {
            // Counts the plan and presses the domain slot, with alt set for flash.
            plans.merge(ch.flash ? GojoTechnique.Cast.FLASH : GojoTechnique.Cast.VOID, 1, Integer::sum);
            press(Technique.Slot.DOMAIN, ch.flash, String.format(Locale.ROOT,
                    "%s d=%.1f hitIn=%d load=%.2f foeHp=%.2f crowd=%d", ch.why,
                    ci.d, ci.hitIn, ci.load, ci.foeHpFrac, ci.crowd));
        }

        /**
         * repairSafe estimates the ticks before the foe can act. A running repair is released once
         * repairOk fails for the ticks already spent. A new one starts only when idle, not
         * staggered or posing, with CE for repairCost and repairOk passing at tick 0.
         */
        private void repair(class_1309 t, JujutsuData j, @Nullable GojoTechnique.State s,
                @Nullable GojoTechnique.Cast cur, long now) {
            var k = k();
            int safe = repairSafe(t);
            if (cur == GojoTechnique.Cast.REPAIR) {
                if (!GojoNpcBrain.repairOk(safe, s.t, k.repairTicks)) {
                    release(Technique.Slot.DOMAIN);
                    lastPlan = "REPAIR stop safe=" + safe + " t=" + s.t;
                    event(now, "REPAIR-X");
                }
                return;
            }
            if (cur == null && !Combat.staggered(GojoEntity.this) && !committedPose()
                    && j.ce >= k.repairCost && GojoNpcBrain.repairOk(safe, 0, k.repairTicks)) {
                plans.merge(GojoTechnique.Cast.REPAIR, 1, Integer::sum);
                press(Technique.Slot.DOMAIN, false, "repair safe=" + safe + String.format(Locale.ROOT, " d=%.1f", flat(t)));
            }
        }
    }

    /**
     * Runs counterTick while the foe holds a stance; it sets no control flags.
     */
    final class CounterGoal extends class_1352 {
        @Override public boolean method_6264() { return hasFoe() && stanceActive(); }
        @Override public boolean method_6266() { return method_6264(); }
        @Override public boolean method_38846() { return true; }
        @Override public void method_6268() { counterTick(); }
    }

    // answers a foe that is signing or has been busy casting for over 20 ticks
    void counterTick() {
        if (!hasFoe() || !stanceActive()) return;
        var t = method_5968();
        if (Combat.staggered(this) || committedPose() || presign > 0 || signWaiting()) return;
        var gs = GojoTechnique.peek(this);
        if (gs != null && gs.cast != null) return;
        var data = Techniques.data(this);
        long now = now();
        // sign is -1 when not signing and busy is 0 when not busy; a chant is busy for over 20
        // ticks without signing.
        int sign = foeSignSince < 0 ? -1 : (int) (now - foeSignSince);
        int busy = foeBusySince < 0 ? 0 : (int) (now - foeBusySince);
        boolean chant = sign < 0 && busy > 20;
        var cs = Combat.state(this);
        boolean inFist = Combat.inFistReach(this, t);
        double d = flat(t);
        var tech = Techniques.of(t);
        // left estimates the chant's remaining ticks from its slot progress and busy time, and is
        // -1 without a chant.
        int left = chant && tech != null ? GojoNpcBrain.chantLeft(foeCastProgress(tech, t), busy) : -1;
        boolean redOk = chant && !inFist && counterRedOk(t, data, d);
        boolean stepOk = chant && !chantDodged && dodgeFree(t, cs);
        var counter = GojoNpcBrain.counter(sign, busy, left, inFist, redOk, d, k().redRange, stepOk,
                k().gojoNpcReact);
        if (counter == GojoNpcBrain.Counter.NONE) return;
        long episode = sign >= 0 ? foeSignSince : foeBusySince;
        String why = String.format(Locale.ROOT, "counter %s sign=%d busy=%d left=%d d=%.1f", counter,
                sign, busy, left, d);
        switch (counter) {
            case FIST -> {
                method_5942().method_6340();
                JujutsuNpc.face(this, t);
                // With the guard up, FIST only lifts it this tick; otherwise it swings with a
                // black flash roll that includes the phase-2 bonus.
                if (cs.guarding) {
                    Combat.input(this, Combat.Move.GUARD_UP, 0, false);
                } else {
                    var tu = tuning();
                    float bf = bfBonus();
                    Combat.input(this, Combat.Move.ATTACK, 0,
                            Combat.rollBlackFlash(this, tu.bfNormal + bf, tu.bfZone + bf));
                }
            }
            case RED -> {
                if (!cs.combo.cancelable()) return;
                plans.merge(GojoTechnique.Cast.RED, 1, Integer::sum);
                press(Technique.Slot.SKILL_2, false, why);
            }
            case SIDESTEP -> {
                chantDodged = true;
                method_5942().method_6340();
                JujutsuNpc.dodge(this, t, method_6051().method_43056() ? 8 : 4);
            }
            // NONE and any other value leave counterAge untouched.
            default -> {
                return;
            }
        }
        // Stamping the tick makes SkillGoal and DomainGoal skip it.
        counterAge = field_6012;
        lastPlan = why;
        // count each foe stance once per counter kind
        if (counterEpisode[counter.ordinal()] != episode) {
            // The stance start tick marks an episode, so a stance held for many ticks adds only
            // one to its kind's count.
            counterEpisode[counter.ordinal()] = episode;
            counterCount[counter.ordinal()]++;
            event(now, counter == GojoNpcBrain.Counter.FIST ? "CTR-F"
                    : counter == GojoNpcBrain.Counter.RED ? "CTR-R" : "CTR-S");
        }
    }

    /**
     * Red needs no burnout, Infinity up, red ready, CE over cost plus reserve, sight, no close
     * target, and no collateral when that is forbidden. castWindow then judges the collected
     * threats against gojoCastInterruptDamage, with 999 passed as the foe's own hit time.
     */
    private boolean counterRedOk(class_1309 t, @Nullable JujutsuData j, double d) {
        var k = k();
        if (j == null || j.burnout > 0 || !Infinity.active(this) || !GojoTechnique.ready(this, GojoTechnique.CD_RED)) return false;
        if (j.ce < k.redCost + ceReserve(t) || !method_5985().method_6369(t) || Red.closeTarget(this) != null) return false;
        if (k.gojoNpcNoCollateral && GojoNpcBrain.collateral(GojoTechnique.Cast.RED,
                nearestBystander(t.method_5829().method_1005()), k)) return false;
        collectThreats(t);
        return GojoNpcBrain.castWindow(GojoTechnique.Cast.RED, GojoNpcBrain.foe(t), 999, false, threatInBuf,
                threatRawBuf, k.gojoCastInterruptDamage, 0);
    }

    private boolean stanceActive() {
        // && binds tighter than ||, so this means signing at all, or busy for more than 20 ticks.
        return foeSignSince >= 0 || foeBusySince >= 0 && now() - foeBusySince > 20;
    }

    /**
     * Runs stance tracking and the counter directly, outside the goal selector.
     */
    void stanceTickForTest() {
        var t = method_5968();
        if (t == null || !t.method_5805()) return;
        trackStance(t, now());
        counterTick();
    }

    void smugForTest() { startSmug(now()); }

    public int counters(GojoNpcBrain.Counter c) { return counterCount[c.ordinal()]; }

    /**
     * Feeds Paralysis time, stagger, distance, reach and walk per tick to safeLeft.
     */
    int repairSafe(class_1309 t) {
        var pe = Paralysis.get(t);
        var ts = Combat.peek(t);
        return GojoNpcBrain.safeLeft(pe == null ? 0 : pe.left, ts == null ? 0 : ts.stagger,
                flat(t), foeReach(t), foeStep(t));
    }

    /**
     * Snapshot for domainPlan. retryAt is the later of the pre-sign retry and the domain retry,
     * beingHit means a stop or hurt within 20 ticks, and a firm hit read leads by one tick.
     */
    GojoNpcBrain.DomainIn domainIn(class_1309 t, JujutsuData j, long now) {
        var k = k();
        var in = new GojoNpcBrain.DomainIn();
        in.control = control();
        in.foe = GojoNpcBrain.foe(t);
        in.npcFoe = t instanceof JujutsuNpc;
        in.immortal = immortalFoe(t);
        in.test = phase == Phase.TEST;
        in.phase2 = phase == Phase.PHASE2;
        in.infinityUp = Infinity.active(this);
        in.voidBlocked = VoidSign.blocked(this, false) != null;
        in.flashBlocked = VoidSign.blocked(this, true) != null;
        in.voidReady = GojoTechnique.ready(this, GojoTechnique.CD_VOID_RETRY);
        in.fightAge = fightStart < 0 ? 0 : now - fightStart;
        in.now = now;
        in.retryAt = Math.max(presignRetryAt, domainRetryAt);
        in.sinceCast = now - lastCastStart;
        in.lastCast = lastCastKind;
        in.ce = j.ce;
        in.load = GojoTechnique.load(this);
        in.walkLoad = k.gojoNpcWalkLoad;
        in.resetLoad = k.gojoNpcResetLoad;
        in.foeHpFrac = t.method_6032() / Math.max(1f, t.method_6063());
        in.reserve = ceReserve(t);
        in.d = flat(t);
        int hit = hitIn(t);
        in.hitIn = hitSure && hit > 0 && hit < 999 ? Math.max(0, hit - 1) : hit;
        in.lead = hitSure
                && GojoNpcBrain.guardPlanned(in.infinityUp, in.load, parryLoad(t), rolled, readParry, parrySpent) ? 2 : 0;
        in.playerReaches = t instanceof class_1657 && reachGap(t) <= 0;
        in.voidsThisFight = voidsFight;
        in.givenUp = voidGivenUp();
        in.playersVoidRange = playersVoidRange;
        in.playersFlashRange = playersFlashRange;
        in.shieldDist = shieldDist;
        in.crowd = crowd12;
        in.maxBlueReady = readySet().contains(GojoTechnique.Cast.MAX_BLUE);
        in.maxBlueBlocked = k.gojoNpcNoCollateral && GojoNpcBrain.collateral(GojoTechnique.Cast.MAX_BLUE,
                nearestBystander(t.method_5829().method_1005()), k);
        in.beingHit = now - Math.max(lastStopTick, lastHurtTick) <= 20;
        in.presignDone = presignDone;
        return in;
    }

    boolean voidGivenUp() {
        // Counts failures since fight start against gojoNpcPresignFails.
        return GojoNpcBrain.voidGivenUp(presignFails - presignFailsFight0, k().gojoNpcPresignFails);
    }

    /**
     * Holds still facing the foe while a pose is active, and committed poses run even without a
     * foe. Stopping clears the pose, and during DECLARE it still defends.
     */
    final class PoseGoal extends class_1352 {
        PoseGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        @Override public boolean method_6264() { return committedPose() || (hasFoe() && poseActive(method_5968())); }

        @Override public boolean method_6266() { return method_6264(); }

        @Override public boolean method_38846() { return true; }

        @Override public void method_6269() { method_5942().method_6340(); }

        @Override
        public void method_6270() { pose = Pose.NONE; method_5942().method_6340(); }

        @Override
        public void method_6268() {
            var t = method_5968();
            method_5942().method_6340();
            if (t != null && t.method_5805()) method_5988().method_6226(t, 30, 30);
            if (pose == Pose.DECLARE && posing() && hasFoe() && !Combat.staggered(GojoEntity.this)) defend(t, Combat.state(GojoEntity.this));
        }
    }

    /**
     * Claims only movement; runs while returnTo is set and there is no target.
     */
    final class ReturnGoal extends class_1352 {
        ReturnGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405)); }
        @Override public boolean method_6264() { return returnTo != null && method_5968() == null; }

        @Override public boolean method_6266() { return method_6264(); }

        @Override public void method_6269() { returnTicks = 0; }

        @Override public void method_6270() { method_5942().method_6340(); }

        @Override
        public void method_6268() {
            var to = returnTo;
            if (to == null) return;
            // Walks for at most RETURN_MAX ticks while method_5707 to the spot is 4 or more. It
            // repaths on ticks 1, 21, 41 and so on, or whenever navigation is idle, then clears
            // returnTo and stops.
            if (++returnTicks <= RETURN_MAX && method_5707(to) >= 4) {
                if (returnTicks % 20 == 1 || method_5942().method_6357())
                    method_5942().method_6337(to.field_1352, to.field_1351, to.field_1350, 1.0);
                return;
            }
            returnTo = null;
            method_5942().method_6340();
        }
    }

    /**
     * Holds the KITE_MIN to KITE_MAX band, repathing every 5 ticks or when navigation is idle;
     * retreating is true only while backing off.
     */
    final class KiteMoveGoal extends class_1352 {
        KiteMoveGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        @Override public boolean method_6264() { return hasFoe(); }
        @Override public boolean method_6266() { return hasFoe(); }
        @Override public boolean method_38846() { return true; }

        @Override
        public void method_6270() { retreating = false; method_5942().method_6340(); }

        @Override
        public void method_6268() {
            if (!hasFoe()) return;
            var t = method_5968();
            method_5988().method_6226(t, 30, 30);
            double d = flat(t);
            if (d < KITE_MIN) {
                retreating = true;
                if (field_6012 % 5 == 0 || method_5942().method_6357()) moveAway(t, (KITE_MIN + KITE_MAX) / 2, 1.1);
            } else if (d > KITE_MAX) {
                retreating = false;
                if (field_6012 % 5 == 0 || method_5942().method_6357()) method_5942().method_6335(t, 1.0);
            } else { retreating = false; method_5942().method_6340(); }
        }
    }

    /**
     * Alternates blue and red while the foe is seen. Each needs cooldown, CE over cost plus
     * CE_RESERVE, and range, and after a press it waits gojoNpcSkillGapMob ticks. With both ready,
     * blue goes first, then red.
     */
    final class KiteShootGoal extends class_1352 {
        private long next;
        private boolean blueTurn = true;
        @Override public boolean method_6264() { return hasFoe(); }
        @Override public boolean method_6266() { return hasFoe(); }
        @Override public boolean method_38846() { return true; }

        @Override
        public void method_6268() {
            if (!hasFoe() || GojoTechnique.cast(GojoEntity.this) != null) return;
            long now = now();
            if (now < next) return;
            var t = method_5968();
            var data = Techniques.data(GojoEntity.this);
            if (data == null || data.burnout > 0) return;
            if (!method_5985().method_6369(t)) return;
            var k = GojoModule.CONFIG;
            double d = flat(t);
            boolean blue = GojoTechnique.ready(GojoEntity.this, GojoTechnique.CD_BLUE) && data.ce >= k.blueCost + CE_RESERVE
                    && d <= k.blueRange;
            boolean red = GojoTechnique.ready(GojoEntity.this, GojoTechnique.CD_RED) && data.ce >= k.redCost + CE_RESERVE
                    && d <= k.redRange;
            if (blue && (blueTurn || !red)) { press(Technique.Slot.SKILL_1, false, "kite"); blueTurn = false; }
            else if (red) { press(Technique.Slot.SKILL_2, false, "kite"); blueTurn = true; }
            else return;
            next = now + k.gojoNpcSkillGapMob;
        }
    }

    /**
     * Runs until fleeUntil while a foe exists, moving to 10 blocks from it every 5 ticks or when
     * idle; stopping lifts the guard.
     */
    final class FleeGoal extends class_1352 {
        FleeGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        @Override public boolean method_6264() { return hasFoe() && now() < fleeUntil; }
        @Override public boolean method_6266() { return method_6264(); }
        @Override public boolean method_38846() { return true; }

        @Override
        public void method_6269() { retreating = true; }

        @Override
        public void method_6270() { retreating = false; method_5942().method_6340(); Combat.input(GojoEntity.this, Combat.Move.GUARD_UP, 0, false); }

        @Override
        public void method_6268() {
            if (!hasFoe()) return;
            var t = method_5968();
            method_5988().method_6226(t, 30, 30);
            if (field_6012 % 5 == 0 || method_5942().method_6357()) moveAway(t, 10, 1.2);
            var s = Combat.state(GojoEntity.this);
            int hi = hitIn(t);
            // guard only against a certain hit at most 2 ticks away
            if (hitSure && hi >= 0 && hi <= 2) {
                JujutsuNpc.face(GojoEntity.this, t);
                if (!s.guarding && !s.wantGuard) Combat.input(GojoEntity.this, Combat.Move.GUARD_DOWN, 0, false);
            } else if (s.guarding || s.wantGuard) Combat.input(GojoEntity.this, Combat.Move.GUARD_UP, 0, false);
        }
    }

    /**
     * Scripted caster for EAGER. It releases purple once the charge reaches PURPLE_HOLD;
     * otherwise, after the press gap, it tries in order one void, purple when the foe is seen,
     * blue at 4 to 12 blocks, then red in range.
     */
    final class EagerGoal extends class_1352 {
        private long next;
        private boolean voidTried;
        @Override public boolean method_6264() { return hasFoe(); }
        @Override public boolean method_6266() { return hasFoe(); }
        @Override public boolean method_38846() { return true; }

        @Override
        public void method_6268() {
            // release purple once it has charged PURPLE_HOLD ticks
            var s = GojoTechnique.peek(GojoEntity.this);
            var cur = s == null ? null : s.cast;
            if (cur == GojoTechnique.Cast.PURPLE && s.t >= PURPLE_HOLD && !s.locked) { release(Technique.Slot.SKILL_4); return; }
            if (!hasFoe()) return;
            if (cur != null) return;
            long now = now();
            if (now < next) return;
            var t = method_5968();
            var data = Techniques.data(GojoEntity.this);
            if (data == null || data.burnout > 0) return;
            var k = GojoModule.CONFIG;
            double d = flat(t);
            if (!voidTried && d <= k.voidRadius - 4 && VoidSign.blocked(GojoEntity.this, false) == null
                    && GojoTechnique.ready(GojoEntity.this, GojoTechnique.CD_VOID_RETRY) && data.ce >= k.voidCost) {
                press(Technique.Slot.DOMAIN, false, "eager");
                // voidTried is never cleared in this class, so the void press is tried once per
                // goal instance.
                voidTried = true;
            } else if (GojoTechnique.ready(GojoEntity.this, GojoTechnique.CD_PURPLE) && data.ce >= k.purpleCost
                    && method_5985().method_6369(t)) {
                press(Technique.Slot.SKILL_4, false, "eager");
            } else if (d >= 4 && d <= 12 && GojoTechnique.ready(GojoEntity.this, GojoTechnique.CD_BLUE) && data.ce >= k.blueCost) {
                press(Technique.Slot.SKILL_1, false, "eager");
            } else if (d <= k.redRange && GojoTechnique.ready(GojoEntity.this, GojoTechnique.CD_RED) && data.ce >= k.redCost) {
                press(Technique.Slot.SKILL_2, false, "eager");
            } else return;
            // The gap starts only after a press.
            next = now + k.gojoNpcSkillGapMob;
        }
    }
}
