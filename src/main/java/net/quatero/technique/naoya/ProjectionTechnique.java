/*
 * Runs the server side of the Projection technique: it keeps one State per living entity in a
 * static map keyed by UUID, turns slot presses into casts, advances the active cast once per tick
 * and adjusts damage taken by its users. A press goes from onInput to start, which checks cooldown
 * and CE and hands off to the cast's helper. Each tick, tick dispatches on State.cast, and a cast
 * ends through finish, cancel or selfFreeze. The static maps STATE, COUNTER2, LAST_POS and VEL are
 * shared by all entities and cleared when the server stops. init must run before any of the hooks
 * take effect.
 */
package net.quatero.technique.naoya;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Projection technique: no DOMAIN; SKILL_1 traces or draws, SKILL_2 casts Palm
 * (alt: Screen), SKILL_3 casts Flurry (alt: Subsonic), SKILL_4 builds a storyboard.
 */
public final class ProjectionTechnique implements Technique {
    public static final class_2960 ID = Quatero.id("projection");
    /**
     * The only instance; allowDamage and incoming compare Techniques.of against it to pick out
     * Projection users.
     */
    public static final ProjectionTechnique INSTANCE = new ProjectionTechnique();

    /** Cooldown indices into State.ready. */
    public static final int CD_PALM = 0, CD_SCREEN = 1, CD_FLURRY = 2, CD_SUBSONIC = 3, CD_STORY = 4;

    /** Ticks before a trace ends in which a follow-up input is reserved. */
    public static final int RESERVE_TICKS = 4;
    /**
     * FLURRY_END is the divisor for the Flurry bar in slotView, so at t = 9 the bar reads 9 * 255
     * / 18 = 127.
     */
    public static final int PALM_END = 10, FLURRY_END = 18;

    /**
     * A null State.cast means idle, while RECOVER still counts as a cast. busy reports true during
     * it, yet onInput lets a new cast start from it.
     */
    public enum Cast { TRACE, RECOVER, PALM, SCREEN, FLURRY, SUBSONIC, STORY, DRAW }

    /**
     * A fixed UUID lets setSlow remove its own modifier by identity before adding a new one, so
     * repeated writes replace rather than stack.
     */
    private static final UUID MOD_SLOW = UUID.fromString("6a3e1c9b-2f7d-4e58-8b1a-0c4d7f2e9a63");

    /**
     * Supplies a destination, or null. The wind-up extras default to zero added ticks and the path
     * defaults to null.
     */
    public interface Aimer {
        @Nullable class_243 projectionDest();

        default int subsonicWindExtra() { return 0; }

        default int palmWindExtra() { return 0; }

        default int flurryWindExtra() { return 0; }

        @Nullable default List<class_243> projectionPath() { return null; }
    }

    /**
     * One entry of State.keys, whose size is synced and fills the SKILL_4 bar.
     */
    public record Key(int kind, class_243 pos, int targetId, boolean red) {}

    /** Per-entity cast state. */
    public static final class State {
        /**
         * Null means idle; busy, interrupt, cancel and the slot views all branch on it.
         */
        @Nullable public Cast cast;
        /**
         * Set to 0 by begin and raised by tick before the cast handler runs, so a handler sees 1
         * on its first tick.
         */
        public int t;
        public boolean alt;
        /**
         * Sums damage toward projectionCastInterruptDamage during DRAW, STORY and the Subsonic
         * wind-up; begin and finish reset it.
         */
        public float dmg;
        /** Chain stage; reads as 1 after chainBreak idle. */
        public int stage = 1;
        /**
         * selfFreeze resets it to this same far-past value when it breaks the chain.
         */
        public long lastEnd = -10000;
        /**
         * chained requires it to be non-null, so null means no live chain regardless of lastEnd.
         */
        @Nullable public class_243 lastDir;
        @Nullable public Trace trace;
        /**
         * -1 means nothing is reserved; otherwise it holds the ordinal of SKILL_1 or SKILL_3, set
         * near a trace's end and consumed during RECOVER.
         */
        public int reserve = -1;
        public boolean reserveAlt;
        /** A heavy hit during an exposed cast; resolved as a self-freeze on the next tick. */
        public boolean breakPending;
        /**
         * Absolute tick deadlines tested inclusively (now <= until), with -1 as closed. onMelee
         * reads the first two and tick reads noFallUntil.
         */
        public long meleeUntil = -1, circleUntil = -1, noFallUntil = -1;
        /**
         * recoverLen is how many RECOVER ticks pass before finish when no input is reserved.
         */
        public int circleSide = 1, recoverLen = 3;
        /** Absolute-tick readiness per skill: palm, screen, flurry, subsonic, story. */
        public final long[] ready = new long[5];
        @Nullable public class_243 screenAt;
        public float screenYaw;
        /** Flurry aim points and the circle center. */
        @Nullable public List<class_243> marks;
        @Nullable public class_243 ring;
        /** Flurry target and stage, palm and flurry wind-up ticks. */
        public int flurryTarget = -1, flurryStage = 1, palmWind = 4, flurryWind = 6;
        /** Subsonic line: the trace in flight, stage index, wind-up, passed entities. */
        @Nullable public Trace line;
        /**
         * Up to subWind, Subsonic damage accumulates toward a cancel; after it, a single heavy hit
         * self-freezes.
         */
        public int subStage, subWind = 8;
        public final Set<Integer> passed = new HashSet<>();
        /** Storyboard: SKILL_4 down tick, stage, placed keys. */
        public long storyDown = -1;
        public int storyStage = 1;
        public final List<Key> keys = new ArrayList<>();
        /** Queued traces. */
        public final ArrayDeque<Trace> queue = new ArrayDeque<>();
        /** Counters. */
        public int casts, traces, chains, palms, touches, selfFreezes, flurryHits, subHits, screens, storyRuns;
        public int reserved, turnFreezes, blockFreezes, hitFreezes;
        /**
         * The reason string of the most recent selfFreeze.
         */
        public String lastFreeze = "";
        /** Whether SKILL_1 is currently held. */
        public boolean r1Held;
        /** Draw cast state. */
        public int drawStage = 1, drawPrevStage = 1;
        public boolean drawChained;
        @Nullable public class_243 drawLastDir;
        public final List<class_243> drawMarks = new ArrayList<>();
        @Nullable public class_243 headPos, headDir;
        /**
         * During DRAW the SKILL_1 bar is drawLen over Dash.range for the stage, e.g. 3 of 6 gives
         * 127.
         */
        public double drawLen;
        @Nullable public Trace drawPreview;
        public int draws, drawTaps;
        public double drawMaxTurn;
        /** Player step height saved while tracing, or -1. */
        public float savedStep = -1;

        /**
         * Instances come only from state(), through computeIfAbsent.
         */
        State() {}
    }

    /**
     * Filled lazily by state, emptied per entity by drop and cleared wholesale on server stop.
     */
    private static final Map<UUID, State> STATE = new HashMap<>();
    /** Counter window keyed by attacker: {victim uuid, deadline tick}. */
    static final Map<UUID, Object[]> COUNTER2 = new HashMap<>();

    /**
     * Both maps are written by motion for online players only and pruned every 200 ticks.
     */
    private static final Map<UUID, class_243> LAST_POS = new HashMap<>();
    private static final Map<UUID, class_243> VEL = new HashMap<>();

    private ProjectionTechnique() {}

    /**
     * Read on each call, so every check sees the config currently held by NaoyaModule.
     */
    static ProjectionConfig cfg() { return NaoyaModule.CONFIG; }

    /**
     * Registers the technique, then its damage, input, tick, death, unload and shutdown hooks.
     */
    static void init() {
        Techniques.register(INSTANCE);
        FrameLock.init();
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(ProjectionTechnique::allowDamage);
        Techniques.incomingDamageProvider(FrameLock::incoming);
        // Both incoming providers are registered; FrameLock's goes in first.
        Techniques.incomingDamageProvider(ProjectionTechnique::incoming);

        // Feed combat moves and technique inputs into Script as actions.
        Combat.moveHook((e, m) -> Script.onAction(e, switch (m) {
            case DODGE -> Script.Act.DODGE;
            case ATTACK -> Script.Act.ATTACK;
            default -> Script.Act.GUARD;
        }));
        Techniques.inputHook((e, slot, alt) -> Script.onAction(e, Script.Act.TECHNIQUE));
        UseItemCallback.EVENT.register((p, w, hand) -> {
            if (!w.field_9236) Script.onAction(p, Script.Act.USE);
            return class_1271.method_22430(class_1799.field_8037);
        });
        AttackEntityCallback.EVENT.register((p, w, hand, e, hit) -> {
            if (!w.field_9236) Script.onAction(p, Script.Act.ATTACK);
            return class_1269.field_5811;
        });
        // At each tick end Script, FrameLock and Shatter run before motion, so VEL is sampled
        // after the rest of that tick's work.
        ServerTickEvents.END_SERVER_TICK.register(s -> { Script.tick(s); FrameLock.tick(s); Shatter.tick(s); motion(s); });
        // Death drops this technique's state and the Script record for the entity.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> { drop(e); Script.forget(e.method_5667()); });
        // Unloading drops state too, except when the entity only changes dimension.
        ServerEntityEvents.ENTITY_UNLOAD
                .register((e, w) -> {
                    if (e instanceof class_1309 le
                            && e.method_35049() != class_1297.class_5529.field_27002) {
                        // Only living entities hold State, so other unloads are skipped.
                        drop(le); Script.forget(e.method_5667());
                    }
                });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Clears every static map and the Script and Shatter stores, so no entry outlives the
            // server.
            STATE.clear(); COUNTER2.clear(); LAST_POS.clear(); VEL.clear(); Script.clearForTest(); Shatter.clear();
        });
    }

    /** State for display/tests, null if never touched. */
    @Nullable public static State peek(class_1309 e) { return STATE.get(e.method_5667()); }

    @Override public void clearCooldowns(class_1309 e) {
        // Setting every deadline to 0 makes each now >= ready check pass for a non-negative tick
        // count.
        var s = peek(e); if (s != null) Arrays.fill(s.ready, 0);
    }

    public static State state(class_1309 e) {
        // Unlike peek it never returns null, so the display paths that call it also create state.
        return STATE.computeIfAbsent(e.method_5667(), u -> new State());
    }

    /**
     * Returns null both when the entity has no state and when it is idle.
     */
    @Nullable public static Cast cast(class_1309 e) { var s = peek(e); return s == null ? null : s.cast; }

    /**
     * Returns 0 for an entity with no server, so cooldown checks then compare against 0.
     */
    static long now(class_1297 e) { return e.method_5682() == null ? 0 : e.method_5682().method_3780(); }

    public static int stageOf(class_1309 c) {
        var s = peek(c); if (s == null) return 1;
        // The checks go in order: a live trace, then DRAW, FLURRY and SUBSONIC each report their
        // own stage.
        if (s.trace != null) return s.trace.stage; // mid-chain hops file as their stage
        if (s.cast == Cast.DRAW) return s.drawStage; // mid-draw hops too
        if (s.cast == Cast.FLURRY) return s.flurryStage;
        if (s.cast == Cast.SUBSONIC) return s.subStage;
        // Idle, the stored stage holds while within chainBreak of lastEnd. With lastEnd 100 and
        // chainBreak 20, tick 115 keeps it and tick 125 falls back to 1; max guards a stored 0.
        return now(c) - s.lastEnd <= cfg().chainBreak ? Math.max(1, s.stage) : 1;
    }

    /** The stage a Trace started now would file at. */
    static int nextStage(class_1309 c, State s) {
        // Passes the ticks elapsed since the last trace ended, with both window sizes.
        return Frames.nextStage(s.stage, now(c) - s.lastEnd, cfg().chainWindow, cfg().chainBreak);
    }

    static boolean chained(class_1309 c, State s) {
        // A chain is live only with a stored direction and within chainBreak ticks of the last
        // end.
        return s.lastDir != null && now(c) - s.lastEnd <= cfg().chainBreak;
    }

    public static boolean ready(class_1309 c, int cd) {
        // An entity with no state counts as ready for every slot.
        var s = peek(c); return s == null || now(c) >= s.ready[cd];
    }

    /**
     * Stores an absolute deadline: at tick 500 with len 40, the slot is ready again from tick 540.
     */
    static void cooldown(class_1309 c, State s, int cd, int len) { s.ready[cd] = now(c) + len; }

    /** Flat-XZ velocity: players use the per-tick position delta, others their motion. */
    static class_243 velocity(class_1309 e) {
        // A player with no sample yet reads as zero velocity; the Y component is dropped in both
        // cases.
        var v = e instanceof class_3222 ? VEL.getOrDefault(e.method_5667(), class_243.field_1353) : e.method_18798();
        return new class_243(v.field_1352, 0, v.field_1350);
    }

    /** 1-tick finite-diff velocity per player, sampled at END_SERVER_TICK. */
    private static void motion(MinecraftServer s) {
        for (var p : s.method_3760().method_14571()) {
            // put returns the previous sample. A first sample, or a jump whose squared distance
            // exceeds 16 (over 4 blocks), yields zero instead of a spike.
            var prev = LAST_POS.put(p.method_5667(), p.method_19538());
            VEL.put(p.method_5667(), prev == null || prev.method_1025(p.method_19538()) > 16 // teleport outlier
                    ? class_243.field_1353 : p.method_19538().method_1020(prev));
        }
        // Every 200 ticks, drops entries whose UUID no longer finds an online player.
        if (s.method_3780() % 200 == 0) { // bound growth; server-stop clears too
            LAST_POS.keySet().removeIf(u -> s.method_3760().method_14602(u) == null);
            VEL.keySet().removeIf(u -> s.method_3760().method_14602(u) == null);
            long now = s.method_3780(); // prune expired counter windows
            // Prunes strictly before the deadline, matching incoming's inclusive now <= deadline
            // test.
            COUNTER2.values().removeIf(e -> (long) e[1] < now);
        }
    }

    @Override public class_2960 id() { return ID; }
    @Override public boolean holdsSkill4() { return true; }
    @Override public boolean holdsSkill1() { return true; } // the draw-on-hold cast

    /**
     * Also drives the CE-short view in slotView.
     */
    @Override public float cost(Slot slot) {
        var c = cfg();
        return switch (slot) {
            // SKILL_1 always costs the base plus one per-stage step, whatever the current stage.
            case SKILL_1 -> c.traceCost + c.traceCostPerStage;
            case SKILL_2 -> c.palmCost;
            case SKILL_3 -> c.flurryCost;
            case SKILL_4 -> c.storyboardCostPerKey;
            case DOMAIN -> 0;
        };
    }

    @Override public void onAssigned(class_1309 e) {
        // Creates the state at once so the first sync and bar reads find it.
        state(e);
        if (e instanceof class_3222 sp) sp.method_43496(
                class_2561.method_43471("message.quatero.projection.assigned"));
    }

    @Override public void onRemoved(class_1309 e) { drop(e); }

    @Override public void onLent(class_1309 e) { state(e); }

    /**
     * RECOVER counts as busy even though a new cast may start from it.
     */
    @Override public boolean busy(class_1309 c) { return cast(c) != null; }

    /**
     * Interrupting uses cancel, so it never self-freezes the caster.
     */
    @Override public void interrupt(class_1309 c) { var s = peek(c); if (s != null && s.cast != null) cancel(c, s); }

    /**
     * Clears the hold flag without calling Dash.release, so no hop is sent.
     */
    @Override public void dropHolds(class_1309 c) { var s = peek(c); if (s != null) s.r1Held = false; }

    /** Adds the stage melee bonus and the circle multiplier while their windows are open. */
    @Override public float onMelee(class_1309 attacker, class_1297 target, float amount) {
        // Non-living targets and casters without state get the amount unchanged.
        var s = peek(attacker); if (s == null || !(target instanceof class_1309)) return amount;
        long now = now(attacker);
        if (now <= s.meleeUntil) amount += cfg().stageMeleeBonus * Math.max(1, s.stage);
        // The bonus is added before the multiplier: 4 + 1 * stage 3 = 7, then times 1.5 gives
        // 10.5.
        if (now <= s.circleUntil) amount *= cfg().circleFistMul;
        return amount;
    }

    static void drop(class_1309 e) {
        // Removing first means a later state() call starts from a fresh State.
        var s = STATE.remove(e.method_5667());
        if (s != null && s.cast != null) setSlow(e, 0); // never leave the slow modifier orphaned
        if (s != null && s.savedStep >= 0) e.method_49477(s.savedStep); // restore the player step
    }

    /** Bar view of a state and 0..255 progress. */
    private static int view(int state, int progress) { return Technique.view(state, progress); }

    /** Cooldown view: -1 when ready, else blocked with a depleting segment. */
    private static int cdView(State s, int cd, int len, long now) {
        // Remaining ticks until the slot is ready; zero or less shows as ready.
        long rem = s.ready[cd] - now;
        if (rem <= 0) return -1;
        // With len 100 and 25 ticks left, 25 * 255 / 100 = 63, so progress is 192. The clamp
        // covers a remaining time longer than len.
        return view(1, 255 - (int) class_3532.method_15363(rem * 255 / Math.max(1, len), 0, 255));
    }

    /** A slot's whole-button view. */
    @Override public int slotView(class_1309 c, Slot slot) {
        var j = Techniques.data(c); var s = state(c);
        // Without jujutsu data, neither the burnout view nor the CE-short view applies.
        long now = now(c); boolean exhausted = j != null && j.burnout > 0;
        boolean ce = !exhausted && j != null && j.ce < cost(slot);
        var cfg = cfg();
        // Burnout outranks CE shortage, which outranks the plain idle view.
        int idle = exhausted ? view(4, 0) : ce ? view(5, 0) : view(0, 0);
        int cd;
        return switch (slot) {
            case DOMAIN -> view(4, 0); // permanently dark
            // Progress counts only ticks past the lead and clamps to 0 before it: lead 2, ticks
            // 10, t 7 gives 5 * 255 / 10 = 127.
            case SKILL_1 -> s.cast == Cast.TRACE && s.trace != null
                    ? view(3, class_3532.method_15340(
                        (s.t - s.trace.lead) * 255 / Math.max(1, s.trace.ticks), 0, 255))
                    : s.cast == Cast.DRAW
                    ? view(2, class_3532.method_15340(
                        (int) (s.drawLen * 255 / Math.max(1f, Dash.range(c, s.drawStage))), 0, 255))
                    : idle;
            // Palm fills over palmWind and Screen drains over screenTicks. When idle, only the
            // Palm cooldown shows, not Screen's.
            case SKILL_2 -> s.cast == Cast.PALM ? view(2, Math.min(255, s.t * 255 / Math.max(1, s.palmWind)))
                    : s.cast == Cast.SCREEN ? view(3, 255 - s.t * 255 / Math.max(1, cfg.screenTicks))
                    : (cd = cdView(s, CD_PALM, cfg.palmCooldown, now)) >= 0 ? cd : idle;
            // Subsonic shows its wind-up filling and then a full bar. When idle, only the Flurry
            // cooldown shows.
            case SKILL_3 -> s.cast == Cast.FLURRY ? view(3, s.t * 255 / FLURRY_END)
                    : s.cast == Cast.SUBSONIC ? (s.t < s.subWind ? view(2, s.t * 255 / Math.max(1, s.subWind))
                        : view(3, 255))
                    : (cd = cdView(s, CD_FLURRY, cfg.flurryCooldown, now)) >= 0 ? cd : idle;
            // The storyboard bar fills with the key count relative to storyboardMax.
            case SKILL_4 -> s.cast == Cast.STORY ? view(2, s.keys.size() * 255 / Math.max(1, cfg.storyboardMax))
                    : (cd = cdView(s, CD_STORY, cfg.storyboardCooldown, now)) >= 0 ? cd : idle;
        };
    }

    /**
     * Sync: status bits (bit0 exhausted, bit1 trace, bit2 self-frozen, bit3
     * storyboard, bit4 subsonic available), display stage, trace progress,
     * self-freeze ticks left, key count, four cooldowns, then the turn-cap degrees.
     */
    @Override public void writeSync(class_1309 c, class_2540 b) {
        // Writes ten ints in this fixed order; the order is the format.
        var s = state(c); var j = Techniques.data(c); long now = now(c);
        var lock = FrameLock.get(c); int disp = stageOf(c);
        b.method_10804((j != null && j.burnout > 0 ? 1 : 0) | (s.trace != null ? 2 : 0)
            | (lock != null && lock.self ? 4 : 0) | (s.cast == Cast.STORY ? 8 : 0)
            | (disp >= cfg().subsonicMinStage && now >= s.ready[CD_SUBSONIC] ? 16 : 0));
        b.method_10804(disp);
        // Uses the same lead-excluding progress as the SKILL_1 bar.
        b.method_10804(s.trace == null ? 0
            : class_3532.method_15340((s.t - s.trace.lead) * 255 / Math.max(1, s.trace.ticks), 0, 255));
        b.method_10804(lock != null && lock.self ? lock.left : 0);
        b.method_10804(s.keys.size());
        // Palm's cooldown is not among the four written.
        for (int sl : new int[] {CD_SCREEN, CD_FLURRY, CD_SUBSONIC, CD_STORY})
            b.method_10804((int) Math.max(0, s.ready[sl] - now));
        // Sends 180 when no chain is live; otherwise the turn limit for the current stage,
        // rounded.
        b.method_10804(chained(c, s) ? Math.round(Frames.turnLimit(
                cfg().traceTurnLimits, Math.max(1, s.stage))) : 180);
    }

    @Override public void onInput(class_1309 c, Slot slot, boolean down, boolean alt) {
        var j = Techniques.data(c); var s = state(c);
        // Releases are handled before the freeze check, so a release while frozen still clears
        // holds and sends a draw hop.
        if (!down) {
            if (slot == Slot.SKILL_4) Storyboard.release(c, s); // tap vs hold decides here
            if (slot == Slot.SKILL_1) { s.r1Held = false;
                if (s.cast == Cast.DRAW) Dash.release(c, s); } // hold-release sends the hop
            return;
        }
        // The hold is recorded before the freeze check, so a later release finds it.
        if (slot == Slot.SKILL_1) s.r1Held = true;
        if (FrameLock.frozen(c)) return; // no input while frozen
        // While charting, only SKILL_1 and SKILL_2 do anything; other presses are swallowed.
        if (s.cast == Cast.STORY) { // mid-chart: SKILL_1/SKILL_2 place keys
            if (slot == Slot.SKILL_1) Storyboard.addKey(c, s, 0);
            else if (slot == Slot.SKILL_2) Storyboard.addKey(c, s, 1);
            return;
        }
        if (slot == Slot.SKILL_4 && alt) return;
        if (s.cast == Cast.TRACE && s.trace != null) { // reserve edges
            // Remaining ticks are lead + ticks - t. With lead 2 and ticks 10, t = 8 leaves 4,
            // which opens the window. Every press during a trace returns, so input never
            // interrupts one.
            if (s.trace.lead + s.trace.ticks - s.t <= RESERVE_TICKS && s.queue.isEmpty()) {
                if (slot == Slot.SKILL_2 && !alt) { // palm fires when the trace arrives
                    // Palm is reserved only with its cooldown ready, and CE is not checked here.
                    // Each repeated press raises reserved again.
                    if (now(c) >= s.ready[CD_PALM]) { s.trace.palmOnArrive = true;
                        s.trace.palmReachBonus = cfg().palmArriveReach; s.reserved++; }
                } else if (slot == Slot.SKILL_1 || slot == Slot.SKILL_3) {
                    // A later SKILL_1 or SKILL_3 press overwrites an earlier reserve.
                    s.reserve = slot.ordinal(); s.reserveAlt = alt; s.reserved++;
                }
            }
            return;
        }
        // Starting from RECOVER lets a new cast replace the recovery tail.
        if (s.cast != null && s.cast != Cast.RECOVER) return; // only idle or recovering casters start
        if (j.burnout > 0) { deny(c, "burnout"); return; }
        if (slot == Slot.SKILL_4) {
            if (now(c) < s.ready[CD_STORY]) { deny(c, "wait"); return; }
            // Only the press tick is stored here; holdTick and release decide tap or hold.
            s.storyDown = now(c); // resolved tap-vs-hold across ticks
            return;
        }
        start(c, s, slot, alt);
    }

    /** Starts the cast bound to a slot. */
    static void start(class_1309 c, State s, Slot slot, boolean alt) {
        // Checks run cooldown, then stage for Subsonic, then CE. The CE check only compares; it
        // does not pay.
        var j = Techniques.data(c);
        long now = now(c);
        var cfg = cfg();
        switch (slot) {
            case DOMAIN -> deny(c, "projection_domain");
            case SKILL_1 -> {
                // Mobs, and the alt press, start a trace directly instead of the press-to-draw
                // path.
                if (!alt && c instanceof class_3222) Dash.press(c, s); // players press to draw
                else Dash.start(c, s, alt);
            }
            case SKILL_2 -> {
                if (alt) { if (now < s.ready[CD_SCREEN]) { deny(c, "wait"); return; }
                    if (j.ce < cfg.screenCost) { deny(c, "ce"); return; }
                    Screen.start(c, s); }
                else { if (now < s.ready[CD_PALM]) { deny(c, "wait"); return; }
                    if (j.ce < cfg.palmCost) { deny(c, "ce"); return; }
                    Palm.start(c, s); }
            }
            case SKILL_3 -> {
                if (alt) {
                    if (now < s.ready[CD_SUBSONIC]) { deny(c, "wait"); return; }
                    if (stageOf(c) < cfg.subsonicMinStage) { deny(c, "projection_stage"); return; }
                    if (j.ce < cfg.subsonicCost) { deny(c, "ce"); return; }
                    Subsonic.start(c, s);
                } else {
                    if (now < s.ready[CD_FLURRY]) { deny(c, "wait"); return; }
                    if (j.ce < cfg.flurryCost) { deny(c, "ce"); return; }
                    Flurry.start(c, s);
                }
            }
            // SKILL_4 never reaches here from onInput, which handles it separately.
            default -> {}
        }
    }

    /** Shared cast start: resets per-cast state and syncs. */
    static void begin(class_1309 c, State s, Cast cast, boolean alt) {
        // Leaves the trace, chain stage, reserve and cooldowns untouched; only per-cast fields
        // reset.
        s.cast = cast; s.t = 0; s.alt = alt; s.dmg = 0; s.breakPending = false;
        s.casts++;
        if (c instanceof class_3222 sp) Techniques.sync(sp);
    }

    /** Idempotent slow modifier writer (0 clears). */
    static void setSlow(class_1309 c, double slow) {
        class_1324 attr = c.method_5996(class_5134.field_23719);
        if (attr == null) return;
        attr.method_6200(MOD_SLOW);
        if (slow != 0) attr.method_26835(new class_1322(
            MOD_SLOW, "quatero projection", slow,
            class_1322.class_1323.field_6331));
    }

    /**
     * Returns false with no jujutsu data or when tryPay refuses; the player is synced only on
     * success.
     */
    static boolean pay(class_1309 c, float cost) {
        var j = Techniques.data(c);
        if (j == null || !j.tryPay(cost)) return false;
        if (c instanceof class_3222 sp) Techniques.sync(sp);
        return true;
    }

    static void finish(class_1309 c, State s) {
        // Clears only the cast fields and the slow; cancel and selfFreeze clear the trace fields
        // themselves.
        s.cast = null; s.dmg = 0; s.breakPending = false;
        setSlow(c, 0);
        if (c instanceof class_3222 sp) Techniques.sync(sp);
    }

    /** Cancel an active cast without the self-freeze. */
    static void cancel(class_1309 c, State s) {
        if (s.cast == null) return;
        switch (s.cast) {
            case TRACE -> Dash.stop(c, s, false);
            case DRAW -> Dash.endPreview(c, s);
            case STORY -> Storyboard.cancel(c, s);
            // Each of these three casts sends its cut effect to clients.
            case SUBSONIC -> ProjectionNet.fx(c, ProjectionNet.FX_SUBSONIC, b -> b.writeByte(ProjectionNet.SUB_CUT));
            case FLURRY -> ProjectionNet.fx(c, ProjectionNet.FX_FLURRY, b -> b.writeByte(ProjectionNet.FLURRY_CUT));
            case SCREEN -> ProjectionNet.fx(c, ProjectionNet.FX_SCREEN, b -> b.writeByte(ProjectionNet.SCREEN_DOWN));
            default -> {}
        }
        // Cleared after the per-cast cleanup so Dash.stop and the others still see the trace.
        s.trace = null; s.queue.clear(); s.reserve = -1;
        Net.anim(c, "projection:dash", 1, false, ""); // stop the dash animation
        finish(c, s);
    }

    /** Backfire: drops the chain to stage 1 and freezes the caster. */
    static void selfFreeze(class_1309 c, State s, String why) {
        // Dash.stop is called with true only when a trace is in flight.
        if (s.trace != null) Dash.stop(c, s, true);
        s.cast = null; s.trace = null; s.queue.clear(); s.reserve = -1;
        // Resetting lastEnd and lastDir together means neither stageOf nor chained sees a live
        // chain after the freeze.
        s.stage = 1; s.lastEnd = -10000; s.lastDir = null;
        s.selfFreezes++; s.lastFreeze = why;
        if (Quatero.trace != null) Quatero.trace.accept("projection.selfFreeze",
                new Object[] {why, s.stage, s.trace == null ? "-" : s.trace.stage + "/" + s.trace.kind, c.method_19538()});
        // Any other reason counts only toward selfFreezes.
        switch (why) { case "turn" -> s.turnFreezes++; case "blocked", "pulled" -> s.blockFreezes++;
            case "hit", "parry" -> s.hitFreezes++; default -> {} }
        setSlow(c, 0); // FrameLock owns the freeze now: a real lock, not a slow
        var csl = Combat.peek(c); if (csl != null) csl.stagger = 0; // no double freeze
        FrameLock.apply(c, c, cfg().selfFreezeTicks, true,
                class_3532.method_15393(c.method_36454() + 90 + 12));
        if (c instanceof class_3222 sp) Techniques.sync(sp);
    }

    /**
     * Only players get the message and sound; mobs are denied silently.
     */
    static void deny(class_1309 c, String why) {
        if (c instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43471("message.quatero.deny." + why), true);
            sp.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4f, 1.4f);
        }
    }

    @Override public void tick(class_1309 c, JujutsuData j) {
        var s = state(c); long now = now(c);
        // Players get a raised step height while tracing so the trace can climb; it is restored after.
        if (c instanceof class_3222) {
            // Step height is saved once on entering TRACE and restored once on leaving it, with
            // savedStep = -1 marking that nothing is saved.
            boolean climb = s.cast == Cast.TRACE;
            if (climb && s.savedStep < 0) { s.savedStep = c.method_49476();
                c.method_49477(Math.max(s.savedStep, (float) Trace.climb() + 0.1f)); }
            else if (!climb && s.savedStep >= 0) { c.method_49477(s.savedStep); s.savedStep = -1; }
        }
        if (now <= s.noFallUntil) { // no fall damage while the window is open
            c.field_6017 = 0;
            // Landing closes the window only within its last 30 ticks: with a deadline of 200,
            // landing at 165 keeps it open, while landing at 175 closes it.
            if (c.method_24828() && now > s.noFallUntil - 30) s.noFallUntil = -1; // landing closes it
        }
        // The storyboard press resolves only while no cast is running.
        if (s.storyDown >= 0 && s.cast == null) Storyboard.holdTick(c, s);
        if (s.cast == null) return;
        // t advances before the interrupt checks, so the exposure tests see this tick's value.
        s.t++;
        if (j.burnout > 0) { cancel(c, s); return; } // burnout mid-cast cancels, never freezes
        // Traces, and flurry/subsonic past their wind-up, self-freeze on a hit or parry;
        // other casts are simply cancelled by a stagger.
        boolean exposed = s.cast == Cast.TRACE || (s.cast == Cast.FLURRY && s.t > s.flurryWind)
            || (s.cast == Cast.SUBSONIC && s.t > s.subWind);
        // breakPending, set by allowDamage, reports as "hit"; a stagger without it reports as
        // "parry".
        if (exposed && (s.breakPending || Combat.staggered(c))) { selfFreeze(c, s, s.breakPending ? "hit" : "parry"); return; }
        // RECOVER is exempt, so a stagger during recovery neither cancels nor freezes.
        if (!exposed && Combat.staggered(c) && s.cast != Cast.RECOVER) { cancel(c, s); return; }
        switch (s.cast) {
            case TRACE -> Dash.tick(c, s);
            case DRAW -> Dash.drawTick(c, s);
            case STORY -> Storyboard.tick(c, s);
            case SUBSONIC -> Subsonic.tick(c, s);
            case FLURRY -> Flurry.tick(c, s);
            case SCREEN -> Screen.tick(c, s);
            case RECOVER -> { // the reserved input first, else plain recovery
                // A reserved input starts at once, on the first RECOVER tick.
                if (s.reserve >= 0) Dash.startReserved(c, s);
                else if (s.t >= s.recoverLen) finish(c, s);
            }
            case PALM -> Palm.tick(c, s);
            default -> {}
        }
    }

    /** Runs for every living entity; only Projection users get past the identity check. */
    private static boolean allowDamage(class_1309 e, class_1282 src, float amount) {
        // Held sources are blocked for every entity, before the Projection check.
        if (FrameLock.heldSource(src)) return false;
        if (Techniques.of(e) != INSTANCE) return true;
        var s = peek(e);
        // Idle users and self-inflicted damage take damage normally.
        if (s == null || s.cast == null || src.method_5529() == e) return true;
        // Thresholds compare against Combat's raw incoming amount, not the amount passed in.
        var c = cfg(); float amt = Combat.rawIncoming(e, src, amount);
        switch (s.cast) {
            case TRACE -> { // a heavy hit after the lead defers to a self-freeze
                if (amt >= c.traceBreakDamage && s.trace != null && s.t > s.trace.lead)
                    { s.breakPending = true; }
            }
            case SCREEN -> {
                if (Screen.meleeFromFront(e, s, src) && src.method_5529() instanceof class_1309 att
                        && Techniques.canAffect(e, att, false))
                    Script.touch(e, att);
            }
            case DRAW, STORY -> { // damage accumulates toward the interrupt threshold
                s.dmg += amt;
                Cast was = s.cast;
                // The cancel is deferred so this hit lands first; the cast comparison stops it
                // from cancelling a different cast started meanwhile.
                if (s.dmg >= c.projectionCastInterruptDamage) // let this hit land, cancel after
                    Quatero.later(0, () -> { if (s.cast == was) cancel(e, s); });
            }
            case SUBSONIC -> { // before the wind-up ends damage accumulates; after, a heavy hit breaks
                if (s.t > s.subWind) { if (amt >= c.traceBreakDamage) s.breakPending = true; }
                else { s.dmg += amt;
                    if (s.dmg >= c.projectionCastInterruptDamage)
                        Quatero.later(0, () -> { if (s.cast == Cast.SUBSONIC) cancel(e, s); }); }
            }
            case FLURRY -> {
                if (amt >= c.traceBreakDamage && s.t > s.flurryWind) s.breakPending = true;
            }
            default -> {}
        }
        // Apart from held sources, damage is never blocked here; casts only mark or schedule their
        // own ends.
        return true;
    }

    /** Screen melee reduction and the subsonic counter multiplier. */
    private static float incoming(class_1309 v, class_1282 src, float amount) {
        // Non-users pass through unchanged.
        if (Techniques.of(v) != INSTANCE) return amount;
        var s = peek(v); float a = amount;
        if (s != null && s.cast == Cast.SCREEN && Screen.meleeFromFront(v, s, src))
            a *= cfg().screenMeleeMul;
        var att = src.method_5529();
        if (att != null) { var ca = COUNTER2.get(att.method_5667());
            // A counter window is keyed by attacker and holds a victim UUID and a deadline. It
            // applies once and is removed, and only against that victim up to the deadline
            // inclusive.
            if (ca != null && v.method_5667().equals(ca[0]) && now(v) <= (long) ca[1])
                { COUNTER2.remove(att.method_5667()); a *= cfg().subsonicCounterMul; } }
        return a;
    }

    /** Flat horizontal aim direction. */
    static class_243 flatAim(class_1309 c) {
        var aim = Techniques.aimDir(c);
        var f = new class_243(aim.field_1352, 0, aim.field_1350);
        // A near-vertical aim has no usable horizontal part, so the body yaw supplies the
        // direction.
        if (f.method_1027() < 1e-6) f = class_243.method_1030(0, c.method_36454());
        return f.method_1029();
    }

    /** Face a direction instantly (body + head) for mobs. */
    static void face(class_1309 c, class_243 dir) {
        if (dir.method_37268() < 1e-6) return;
        // The yaw comes from atan2(-x, z): (0, 0, 1) gives 0 and (1, 0, 0) gives -90. Only mobs
        // are turned, and a zero-length direction returns early.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
        if (c instanceof class_1308) { c.method_36456(yaw); c.method_5636(yaw); c.method_5847(yaw); }
    }

}
