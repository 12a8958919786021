/*
 * Runs the Star Rage technique for every entity that holds it. It keeps one mutable State per
 * entity in a UUID-keyed map and registers the server hooks that drop that state on death, unload
 * and server stop. Key presses and releases arrive through onInput and release, which start casts
 * with begin or hand them to the helper classes. tick then advances timers and calls tickCast,
 * which routes each tick to the handler of the active cast. A cast ends through finish or cancel,
 * and allowDamage counts incoming damage against the active cast to interrupt it. slotView reads
 * the same state to build the HUD icons.
 */
package net.quatero.technique.tsukumo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1675;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

import org.jetbrains.annotations.Nullable;

/**
 * Star Rage technique: per-entity cast state, input handling, ticking and
 * damage gating. All transient per-entity state lives in {@link #STATE} keyed
 * by UUID; death, removal and server stop clear it.
 */
public final class StarRageTechnique implements Technique {
    /**
     * Also used as the prefix of the feature key checked by stance, which appends "#garuda_free"
     * to it.
     */
    public static final class_2960 ID = Quatero.id("star_rage");
    /**
     * The only instance; has and home compare against it by identity.
     */
    public static final StarRageTechnique INSTANCE = new StarRageTechnique();

    // ---- cast timings, in ticks ----
    public static final int HOLD = 6;
    /**
     * RELEASE_END through KICK_END and the constants below are compared against State.t, the
     * number of ticks since begin.
     */
    public static final int RELEASE_HIT = 3;
    public static final int RELEASE_END = 14;
    public static final int KICK_JUMP = 4;
    public static final int KICK_LAND = 9;
    public static final int KICK_END = 17;
    public static final int BALL_FOLD = 10;
    public static final int BALL_KICK_HIT = 3;
    public static final int BALL_KICK_END = 12;
    public static final int BIND_CMD_END = 6;
    public static final int WHIRL_HIT = 5;
    public static final int WHIRL_END = 14;
    /**
     * tickRct heals at t == 5 and finishes at t >= 10, the same values as these two constants.
     */
    public static final int RCT_HEAL_AT = 5;
    public static final int RCT_END = 10;
    public static final int SIGN_END = 4;
    public static final int COLLAPSE_AT = 20;

    /**
     * Kinds of cast stored in State.cast, where null means idle; cancel and interrupt leave LAST
     * and COLLAPSE running.
     */
    public enum Cast {
        COMBO, CHARGE, RELEASE, KICK, BALL, BALL_KICK, BIND_CMD, WHIP, WHIRL, WHIRL_RELEASE, RCT, REVEAL, WARD_SET,
        SIGN, LAST, WILL, COLLAPSE
    }

    /**
     * Per-step wind-up and total lengths for the combo and the whip, indexed by step. tick reads
     * WHIP_LEN[max(0, whipStep - 1)], so with whipStep 2 a held whirl can start once the lash
     * reaches t >= 12.
     */
    public static final int[] COMBO_WIND = { 3, 3, 4 };
    public static final int[] COMBO_LEN = { 8, 9, 12 };
    public static final int[] WHIP_WIND = { 4, 4, 6 };
    public static final int[] WHIP_LEN = { 12, 12, 16 };
    // ---- ready[] slots ----
    public static final int CD_COMBO = 0;
    public static final int CD_FIST = 1;
    public static final int CD_KICK = 2;
    public static final int CD_BALL = 3;
    public static final int CD_BIND = 4;
    public static final int CD_WHIP = 5;
    public static final int CD_WHIRL = 6;
    public static final int CD_RCT = 7;
    public static final int CD_REVEAL = 8;
    public static final int CD_RECALL = 9;
    public static final int CD_INTERCEPT = 10;
    public static final int CD_RETALIATE = 11;
    public static final int CD_WILL = 12;
    public static final int CD_WARD = 13;
    public static final int CD_N = 14;

    /**
     * Fixed modifier UUID, so setSlow can remove the previous slow before adding a new one and
     * never stacks two.
     */
    private static final UUID MOD_SLOW = UUID.fromString("3f6c1b9e-58a2-4d7e-a913-6b0e2c7d4f15");

    // ---- slot view states ----
    private static final int S_AVAILABLE = 0;
    private static final int S_COOLDOWN = 1;
    private static final int S_CHARGING = 2;
    private static final int S_ACTIVE = 3;
    private static final int S_DISABLED = 4;
    private static final int S_NO_CE = 5;

    /** Per-entity runtime state, kept in a UUID-keyed map. */
    public static final class State {
        @Nullable
        public Cast cast;
        /**
         * Ticks since begin reset it to 0; tick increments it before tickCast, so handlers first
         * see 1.
         */
        public int t;
        public boolean alt;
        /**
         * Set by pay once energy is taken, and cleared again by begin.
         */
        public boolean paid;
        /**
         * Raw damage taken during the current cast, summed by allowDamage against the interrupt
         * thresholds; begin and finish reset it.
         */
        public float dmg;
        /** Id of the last entity hit in melee; -1 when none. */
        public int targetId = -1;
        @Nullable
        public class_243 dir;
        /**
         * All zeros at creation, so every slot is ready from the start, because now is never
         * negative.
         */
        public final long[] ready = new long[CD_N];
        /** charge state */
        public int level, lastLevel;
        public boolean rHeld;
        public long rDownAt;
        public int comboStep;
        public long comboUntil = -100;
        public boolean comboQueued;
        /** kick */
        @Nullable
        public class_243 kickFrom, kickTo;
        /**
         * Counts down once per tick; while it is above 0, allowDamage blocks fall damage.
         */
        public int fallSafe;
        /** garuda forms */
        public boolean gHeld, ballKickReady;
        public long gDownAt;
        public boolean vHeld, whipQueued;
        /**
         * tick only checks whipIdleAt > 0, so -100 means no idle timer is pending. With whipUntil
         * at -100, "now > whipUntil" holds at any tick, so the whip cooldown check in onInput
         * applies.
         */
        public long vDownAt, whipUntil = -100, whipIdleAt = -100;
        public int whipStep;
        /** skill 4 hold */
        public boolean hHeld;
        public long hDownAt;
        /** domain-slot hold */
        public boolean zHeld, zConsumed;
        public long zDownAt;
        /**
         * regenLeft is set to 60 by tickRct, and each tick heals one sixtieth of the configured
         * regen.
         */
        public int rctLeft, regenLeft;
        /**
         * Absolute tick; revealed is true while now < revealedUntil.
         */
        public long revealedUntil;
        /** garuda */
        @Nullable
        public UUID garuda;
        /**
         * Counts down in tick and respawns Garuda as a reform when it reaches 0. While it is above
         * 0, the Garuda HUD slots are disabled and stance and recall are denied.
         */
        public int reformLeft;
        /**
         * Ticks tick waits before spawning Garuda; set to 2 on assignment and 1 on lending.
         */
        public int spawnWait;
        /** ward */
        public boolean ward;
        public float wardHp = -1;
        public long wardLockUntil;
        /** last stand memory */
        public int lastLeft, lastHeld;
        public float lastHp, lastHealed;
        @Nullable
        public UUID lastAttacker;
        /** will */
        public long willLockUntil;
        /** black hole */
        @Nullable
        public UUID blackHole;
        /**
         * Counts down in tick, and BlackHole.spawn runs on the tick it reaches 0.
         */
        public int bhPending;
        public int grabId = -1;
        @Nullable
        public class_243 bhAnchor;
        // ---- stats (telemetry) ----
        public int casts, jabs, fists, fistHits, walls, kicks, kickHits, balls, ballPierces, binds, whips, whirls,
                whirlHits, rcts, reveals, wards, lastStands, blackHoles, intercepts, retaliates, tails, crumbles,
                reforms, stances, recalls, deflects;

        State() {
        }

        /**
         * True for any cast except WHIRL, so busy and the outside callers that use it let a held
         * whirl continue alongside other actions.
         */
        public boolean busyCast() {
            // A held whirl does not count as busy.
            return cast != null && cast != Cast.WHIRL;
        }
    }

    /**
     * Created lazily by state, read without creating by peek, removed by drop and emptied on
     * server stop.
     */
    private static final Map<UUID, State> STATE = new HashMap<>();

    private StarRageTechnique() {
    }

    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    // -------------------------------------------------------------------------
    // Registration
    // -------------------------------------------------------------------------

    static void init() {
        Techniques.register(INSTANCE);

        // Damage while casting can interrupt the cast.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(StarRageTechnique::allowDamage);
        // Last Stand can prevent death.
        ServerLivingEntityEvents.ALLOW_DEATH.register(LastStand::allowDeath);
        // Death cleanup.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
            // Dropped with died = true, so Garuda is dismissed as by a death.
            if (STATE.containsKey(e.method_5667()))
                drop(e, true);
        });
        // Unloading (except a dimension change) drops the state too, but not as a death.
        ServerEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
            // drop with died = false dismisses Garuda as a plain removal; the instanceof pattern
            // also supplies the living-entity type drop needs.
            if (e instanceof class_1309 le && e.method_35049() != class_1297.class_5529.field_27002
                    && STATE.containsKey(e.method_5667()))
                drop(le, false);
        });
        // Server-wide ticks for fist walls, binds and reveals.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // These run once per server tick for all entities, apart from the per-entity tick
            // below.
            Fists.tickWalls(s);
            Bind.tick(s);
            Reveal.tick(s);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Clears the per-entity map and every helper registry, so nothing stays behind for the
            // next server start.
            STATE.clear();
            Fists.clear();
            Bind.clear();
            Reveal.clear();
            BlackHole.clear();
        });
        BlackHoleCarve.init();
    }

    @Nullable
    public static State peek(class_1309 e) {
        // Read-only lookup that returns null instead of creating state, so queries on entities
        // without the technique allocate nothing.
        return STATE.get(e.method_5667());
    }

    @Override
    public void clearCooldowns(class_1309 e) {
        State st = peek(e);
        if (st == null)
            return;
        Arrays.fill(st.ready, 0L);
        st.wardLockUntil = 0;
        st.willLockUntil = 0;
        // A pending reform is shortened to the next tick, not skipped.
        if (st.reformLeft > 1)
            st.reformLeft = 1;
    }

    public static State state(class_1309 e) {
        // Creates an empty State on first use; tick, onInput, slotView and the assignment hooks
        // all go through this.
        return STATE.computeIfAbsent(e.method_5667(), k -> new State());
    }

    @Nullable
    public static Cast cast(class_1309 e) {
        State st = peek(e);
        return st == null ? null : st.cast;
    }

    static long now(class_1297 e) {
        // Falls back to 0 when the entity has no server, which makes every zero-filled slot count
        // as ready.
        return e.method_5682() == null ? 0 : e.method_5682().method_3780();
    }

    public static boolean has(class_1309 e) {
        return Techniques.of(e) == INSTANCE;
    }

    /**
     * True when this technique is the entity's own and is not currently lent out.
     */
    public static boolean home(class_1309 e) {
        return Techniques.home(e) == INSTANCE && !Techniques.lent(e);
    }

    public static StarData data(class_1309 e) {
        // Creates the persistent StarData attachment on first access; unlike State, it survives
        // drop and is removed only in onRemoved.
        return e.getAttachedOrCreate(TsukumoModule.STAR);
    }

    // ---- animation wrappers that respect the "vis" break switch ----
    static void anim(class_1309 c, String clip) {
        if (!StarBreak.on("vis"))
            Net.anim(c, clip);
    }

    static void anim(class_1309 c, String clip, int len, boolean bl, String loopClip) {
        if (!StarBreak.on("vis"))
            Net.anim(c, clip, len, bl, loopClip);
    }

    /** Starts cooldown slot {@code cd} for {@code len} ticks. */
    static void cooldown(class_1309 c, State st, int cd, int len) {
        // Stores an absolute end tick; for example, at now 1000 with len 40, ready[cd] becomes
        // 1040 and the slot frees at tick 1040.
        st.ready[cd] = now(c) + len;
    }

    public static boolean ready(class_1309 c, int cd) {
        State st = peek(c);
        // An entity with no state counts as ready on every slot.
        return st == null || now(c) >= st.ready[cd];
    }

    @Nullable
    public static GarudaEntity garuda(class_1309 c) {
        State st = peek(c);
        if (st == null || st.garuda == null || !(c.method_37908() instanceof class_3218 sw))
            return null;
        return sw.method_14190(st.garuda) instanceof GarudaEntity g && g.method_5805() && !g.method_31481() ? g : null;
    }

    static boolean revealed(class_1309 c, State st) {
        return now(c) < st.revealedUntil;
    }

    /** Mass step, depending on whether the entity is currently revealed. */
    static int step(class_1309 c, State st) {
        // Mass.step receives only the revealed flag, so the step changes while a reveal is
        // running.
        return Mass.step(revealed(c, st));
    }

    // -------------------------------------------------------------------------
    // Technique SPI
    // -------------------------------------------------------------------------

    @Override
    public class_2960 id() {
        return ID;
    }

    @Override
    public boolean holdsSkill1() {
        return true;
    }

    @Override
    public boolean holdsSkill2() {
        // Skills 2 and 3 stop being hold inputs when the "gate" break switch is on; skills 1 and 4
        // always are.
        return !StarBreak.on("gate");
    }

    @Override
    public boolean holdsSkill3() {
        return !StarBreak.on("gate");
    }

    @Override
    public boolean holdsSkill4() {
        return true;
    }

    @Override
    public boolean hasAlt(Technique.Slot slot) {
        // Skill 3's alt only exists behind the kit196 switch.
        return slot != Technique.Slot.SKILL_3 || StarBreak.on("kit196");
    }

    @Override
    public float cost(Technique.Slot slot) {
        // Skill 2's cost is the first ball rung, the same value onInput and slotView test before
        // starting a ball.
        StarRageConfig c = cfg();
        return switch (slot) {
            case DOMAIN -> 0;
            case SKILL_1 -> c.comboCost;
            case SKILL_3 -> c.whipCost;
            case SKILL_2 -> Mass.at(c.ballCost, 1);
            case SKILL_4 -> 0;
        };
    }

    @Override
    public void onAssigned(class_1309 e) {
        // data(e) creates the attachment now. spawnWait holds the Garuda spawn in tick for two
        // ticks.
        State st = state(e);
        data(e);
        st.spawnWait = 2; // ticks before Garuda appears
        if (e instanceof class_3222 sp)
            sp.method_43496(class_2561.method_43471("message.quatero.star.assigned"));
    }

    @Override
    public void onLent(class_1309 e) {
        // A lent copy gets state with a one-tick spawn delay.
        state(e).spawnWait = 1;
    }

    @Override
    public void onReturned(class_1309 e) {
        // Returning a lent technique ends casts, ward, binds and Garuda but keeps the StarData
        // attachment.
        drop(e, false);
    }

    @Override
    public void onRemoved(class_1309 e) {
        // drop runs first, while the attachment still exists, and then the attachment is removed
        // for good.
        drop(e, false);
        e.removeAttached(TsukumoModule.STAR);
    }

    @Override
    public boolean busy(class_1309 c) {
        State st = peek(c);
        return st != null && st.busyCast();
    }

    @Override
    public void interrupt(class_1309 c) {
        // Returns without effect when idle, and for LAST and COLLAPSE; every other cast goes
        // through cancel as a non-damage interruption.
        State st = peek(c);
        // Last Stand and Collapse cannot be interrupted.
        if (st == null || st.cast == null || st.cast == Cast.LAST || st.cast == Cast.COLLAPSE)
            return;
        cancel(c, st, false);
    }

    @Override
    public void dropHolds(class_1309 c) {
        State st = peek(c);
        if (st == null)
            return;
        st.zHeld = false;
        st.hHeld = false;
        st.vHeld = false;
        st.gHeld = false;
        st.rHeld = false;
        st.whipQueued = false;
    }

    @Override
    public float onMelee(class_1309 attacker, class_1297 target, float amount) {
        // Only bare-handed hits get the star bonus and damage multiplier.
        if (!FightMode.bareHanded(attacker))
            return amount;
        float out = amount + cfg().starMeleeBonus;
        if (target instanceof class_1309 le)
            out *= StarDamage.mul(attacker, le);
        return out;
    }

    @Override
    public void onMeleeLanded(class_1309 attacker, class_1297 target, float landed, boolean blackFlash) {
        if (target instanceof class_1309 le) {
            // Remember the target; bare-handed hits scale the horizontal knockback.
            state(attacker).targetId = le.method_5628();
            if (FightMode.bareHanded(attacker)) {
                class_243 v = le.method_18798();
                le.method_18800(v.field_1352 * cfg().starKnockMul, v.field_1351, v.field_1350 * cfg().starKnockMul);
                le.field_6037 = true;
            }
            return;
        }
    }

    // -------------------------------------------------------------------------
    // Teardown
    // -------------------------------------------------------------------------

    /**
     * Removes the entity's transient state, ending its cast, ward, binds and
     * Garuda.
     */
    static void drop(class_1309 e, boolean died) {
        State st = STATE.get(e.method_5667());
        if (st == null)
            return;
        if (st.cast != null && st.cast != Cast.COLLAPSE) {
            st.cast = null;
            setSlow(e, 0);
        }
        if (st.bhAnchor != null) {
            st.bhAnchor = null;
            e.method_5875(false);
        }
        if (st.ward)
            Ward.end(e, st, false);
        Bind.releaseBy(e);
        GarudaEntity g = garuda(e);
        if (g != null)
            g.dismiss(died);
        st.garuda = null;
        STATE.remove(e.method_5667());
    }

    // -------------------------------------------------------------------------
    // slot views (HUD)
    // -------------------------------------------------------------------------

    /** Local alias for {@link Technique#view}. */
    private static int view(int state, int vis) {
        return Technique.view(state, vis);
    }

    /**
     * Returns -1 when the slot is ready, so callers test for >= 0. Otherwise fill rises as the
     * cooldown runs out: ready 1040, now 1020 and len 40 give left 20, 20*255/40 = 127, fill 128.
     */
    private static int cdView(State st, int cd, int len, long now) {
        long left = st.ready[cd] - now;
        if (left <= 0)
            return -1;
        return view(S_COOLDOWN, 255 - (int) class_3532.method_15363(left * 255L / Math.max(1, len), 0, 255));
    }

    @Override
    public int slotView(class_1309 c, Technique.Slot s) {
        JujutsuData j = Techniques.data(c);
        State st = state(c);
        long now = now(c);
        StarRageConfig cfg = cfg();

        // A pending Garuda reform disables the Garuda slots.
        boolean slow = st.reformLeft > 0;
        switch (s) {
            case DOMAIN -> {
                if (slow)
                    return view(S_DISABLED, 0);
                if (st.cast == Cast.SIGN)
                    return view(S_ACTIVE, 255);
                // The recall cooldown shows while sneaking (the Alt convention).
                int rv;
                if ((rv = cdView(st, CD_RECALL, cfg.garudaRecallCooldown, now)) >= 0 && c.method_5715())
                    return rv;
                return view(S_AVAILABLE, 0);
            }
            case SKILL_1 -> {
                // Charge level is mapped onto the fill by dividing by 5; level 3 gives 3*255/5 =
                // 153.
                if (st.cast == Cast.CHARGE)
                    return view(S_CHARGING, st.level * 255 / 5);
                if (st.cast == Cast.COMBO || st.cast == Cast.RELEASE || st.cast == Cast.KICK)
                    return view(S_ACTIVE, 255);
                // The kick cooldown shows while sneaking; otherwise the fist cooldown.
                int rv;
                if ((rv = cdView(st, CD_KICK, cfg.kickCooldown, now)) >= 0 && c.method_5715())
                    return rv;
                if ((rv = cdView(st, CD_FIST, cfg.fistCooldownBase + 5 * cfg.fistCooldownPerMass, now)) >= 0)
                    return rv;
                if (j != null && j.ce < cfg.comboCost)
                    return view(S_NO_CE, 0);
            }
            case SKILL_2 -> {
                if (slow)
                    return view(S_DISABLED, 0);
                if (st.cast == Cast.BALL)
                    return view(S_CHARGING, Math.max(0, st.level) * 255 / 5);
                if (st.cast == Cast.BALL_KICK || st.cast == Cast.BIND_CMD)
                    return view(S_ACTIVE, 255);
                GarudaEntity sh = garuda(c);
                if (sh != null && sh.away())
                    return view(S_ACTIVE, 255);
                int rv;
                if ((rv = cdView(st, CD_BIND, cfg.bindCooldown, now)) >= 0 && c.method_5715())
                    return rv;
                if ((rv = cdView(st, CD_BALL, cfg.ballCooldownBase + 5 * cfg.ballCooldownPerMass, now)) >= 0)
                    return rv;
                if (j != null && j.ce < Mass.at(cfg.ballCost, 1))
                    return view(S_NO_CE, 0);
            }
            case SKILL_3 -> {
                // Whirl and whip are checked before the reform-disabled test, so a cast already
                // running still shows while Garuda reforms.
                if (st.cast == Cast.WHIRL)
                    return view(S_CHARGING, st.level * 255 / 5);
                if (st.cast == Cast.WHIP || st.cast == Cast.WHIRL_RELEASE)
                    return view(S_ACTIVE, 255);
                if (slow)
                    return view(S_DISABLED, 0);
                int rv;
                if ((rv = cdView(st, CD_WHIRL, cfg.whirlCooldownBase + 5 * cfg.whirlCooldownPerMass, now)) >= 0)
                    return rv;
                if ((rv = cdView(st, CD_WHIP, cfg.whipCooldown, now)) >= 0)
                    return rv;
                if (j != null && j.ce < cfg.whipCost)
                    return view(S_NO_CE, 0);
            }
            case SKILL_4 -> {
                if (st.cast == Cast.REVEAL)
                    return view(S_CHARGING, st.t * 255 / Math.max(1, cfg.revealTicks));
                if (st.cast == Cast.WILL)
                    return view(S_CHARGING, st.t * 255 / Math.max(1, cfg.willHoldTicks));
                if (st.cast == Cast.LAST)
                    return view(S_CHARGING, st.lastHeld * 255 / Math.max(1, cfg.lastStandHoldTicks));
                if (st.cast == Cast.COLLAPSE)
                    return view(S_ACTIVE, 255);
                if (BlackHole.willOpen(c, st))
                    return view(S_ACTIVE, 255);
                int rv;
                if ((rv = cdView(st, CD_REVEAL, cfg.revealCooldown, now)) >= 0)
                    return rv;
            }
        }
        return view(S_AVAILABLE, 0);
    }

    // -------------------------------------------------------------------------
    // input
    // -------------------------------------------------------------------------

    @Override
    public void onInput(class_1309 c, Technique.Slot slot, boolean down, boolean alt) {
        if (StarBreak.on("input"))
            return;
        State st = state(c);
        if (!down) {
            release(c, st, slot);
            return;
        }

        JujutsuData j = Techniques.data(c);
        StarRageConfig cfg = cfg();
        long now = now(c);

        // Nothing answers during a collapse; during Last Stand only the skill 4 hold counts.
        if (st.cast == Cast.COLLAPSE)
            return;
        if (st.cast == Cast.LAST) {
            // During Last Stand only a plain skill 4 press counts, and it only marks the hold for
            // LastStand to read.
            if (slot == Technique.Slot.SKILL_4 && !alt)
                st.hHeld = true;
            return;
        }

        if (slot == Technique.Slot.DOMAIN) {
            if (alt) {
                recall(c, st);
                return;
            }
            // With kit196 the domain key is a hold: tap toggles the stance, hold starts the ward.
            if (StarBreak.on("kit196")) {
                // zConsumed is reset so this press can still become a tap or a hold; tick and
                // release decide which.
                st.zHeld = true;
                st.zConsumed = false;
                st.zDownAt = now;
                return;
            }
            if (st.cast == null)
                stance(c, st);
            return;
        }
        // A skill 1 tap during a combo queues the next hit.
        if (slot == Technique.Slot.SKILL_1 && !alt && st.cast == Cast.COMBO) {
            st.comboQueued = true;
            return;
        }
        // A skill 3 tap during a whip queues the next lash.
        if (slot == Technique.Slot.SKILL_3 && !alt && st.cast == Cast.WHIP) {
            // Re-arming vHeld with a fresh vDownAt lets a continued hold turn into a whirl after
            // the current lash.
            st.vHeld = true;
            st.vDownAt = now;
            st.whipQueued = true;
            return;
        }

        if (st.cast != null)
            return; // busy

        switch (slot) {
            case SKILL_1 -> {
                if (alt) {
                    Fists.startKick(c, st);
                    return;
                }
                // Tap vs hold is decided on release or in tick.
                st.rHeld = true;
                st.rDownAt = now;
            }
            case SKILL_2 -> {
                if (alt) {
                    Bind.command(c, st);
                    return;
                }
                if (!GarudaEntity.canCommand(c, st, true))
                    return;
                // The cooldown, then energy for the first rung, are checked before the hold is
                // marked, so a denied press leaves no hold behind.
                if (now < st.ready[CD_BALL]) {
                    deny(c, "wait");
                    return;
                }
                if (j.ce < Mass.at(cfg.ballCost, 1)) {
                    deny(c, "ce");
                    return;
                }
                st.gHeld = true;
                st.gDownAt = now;
                GarudaForms.startBall(c, st);
            }
            case SKILL_3 -> {
                if (alt) {
                    if (StarBreak.on("kit196"))
                        startRct(c, st);
                    return;
                }
                if (!GarudaEntity.canCommand(c, st, true))
                    return;
                // While now <= whipUntil the whip cooldown is ignored, so presses inside that
                // window can grip again.
                if (now < st.ready[CD_WHIP] && now > st.whipUntil) {
                    deny(c, "wait");
                    return;
                }
                st.vHeld = true;
                st.vDownAt = now;
                GarudaForms.grip(c, st);
            }
            case SKILL_4 -> {
                if (alt)
                    return;
                st.hHeld = true;
                st.hDownAt = now;
                // While a black hole can open, the press starts the will instead of a reveal.
                if (BlackHole.willOpen(c, st)) {
                    BlackHole.startWill(c, st);
                    return;
                }
                Reveal.start(c, st);
            }
        }
    }

    /**
     * A tap is a hold shorter than six ticks. At six or more, tick has already turned the hold
     * into a CHARGE or WHIRL, and the release fires or lets go of that cast instead.
     */
    private static void release(class_1309 c, State st, Technique.Slot slot) {
        long now = now(c);
        switch (slot) {
            case SKILL_1 -> {
                // Releasing a charge fires it; a short tap starts the combo.
                boolean was = st.rHeld;
                st.rHeld = false;
                if (st.cast == Cast.CHARGE) {
                    Fists.release(c, st);
                    return;
                }
                // rHeld is captured before it is cleared, so a release with no matching press does
                // nothing; for example, down at 100 and up at 104 starts the combo.
                if (was && st.cast == null && now - st.rDownAt < 6)
                    Fists.combo(c, st);
            }
            case DOMAIN -> {
                boolean was = st.zHeld;
                st.zHeld = false;
                if (!StarBreak.on("kit196"))
                    return;
                // Releasing early in the ward set-up cancels it.
                if (st.cast == Cast.WARD_SET && st.t < 2) {
                    cancel(c, st, false);
                    return;
                }
                // A short tap toggles the stance.
                if (was && !st.zConsumed && st.cast == null && now - st.zDownAt < 6)
                    stance(c, st);
            }
            case SKILL_2 -> {
                // The ball is a hold; release lets it go.
                st.gHeld = false;
                if (st.cast == Cast.BALL)
                    GarudaForms.ballReleased(c, st);
            }
            case SKILL_3 -> {
                boolean was = st.vHeld;
                st.vHeld = false;
                if (st.cast == Cast.WHIRL) {
                    GarudaForms.whirlRelease(c, st);
                    return;
                }
                // A running whip ignores the release.
                if (st.cast == Cast.WHIP)
                    return;
                if (was && st.cast == null && now - st.vDownAt < 6)
                    GarudaForms.whip(c, st);
            }
            case SKILL_4 -> {
                // Releasing early cancels the will.
                st.hHeld = false;
                // A release before willCancelTicks aborts the will; after that it runs on.
                if (st.cast == Cast.WILL && st.t < cfg().willCancelTicks)
                    BlackHole.cancelWill(c, st, false);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Shared cast plumbing
    // -------------------------------------------------------------------------

    /** Toggles Garuda between free and guarding stance. */
    static void stance(class_1309 c, State st) {
        GarudaEntity g = garuda(c);
        if (g == null || st.reformLeft > 0) {
            deny(c, "star_garuda_gone");
            return;
        }
        StarData d = data(c);
        if (!d.garudaFree && Techniques.featureLocked(c, ID + "#garuda_free") != null) {
            deny(c, "star_free_grade");
            return;
        }
        d.garudaFree = !d.garudaFree;
        g.setStance(d.garudaFree);
        st.stances++;
        begin(c, st, Cast.SIGN, false, 0);
        anim(c, "star:garuda_sign");
    }

    /** Calls Garuda back, ending any Garuda cast and bind first. */
    static void recall(class_1309 c, State st) {
        GarudaEntity g = garuda(c);
        if (g == null || st.reformLeft > 0) {
            deny(c, "star_garuda_gone");
            return;
        }
        if (now(c) < st.ready[CD_RECALL]) {
            deny(c, "wait");
            return;
        }
        if (st.cast == Cast.BALL || st.cast == Cast.WHIP || st.cast == Cast.WHIRL)
            cancel(c, st, false);
        Bind.releaseBy(c);
        data(c).garudaFree = false;
        g.recall();
        st.recalls++;
        cooldown(c, st, CD_RECALL, cfg().garudaRecallCooldown);
        anim(c, "star:garuda_sign");
    }

    /**
     * The aimed target within {@code range}, falling back to the last melee target
     * if it is still alive, in range and affectable.
     */
    @Nullable
    static class_1309 target(class_1309 c, double range) {
        class_1309 hit = c instanceof class_1308 ? Techniques.aim(c, range) : aimPast(c, range);
        if (hit != null && Techniques.canAffect(c, hit, false) && !mine(c, hit))
            return hit;
        State st = peek(c);
        if (st != null && st.targetId >= 0
                && c.method_37908().method_8469(st.targetId) instanceof class_1309 last
                && last.method_5805()
                && last.method_5858(c) <= range * range
                && Techniques.canAffect(c, last, false)
                && !mine(c, last))
            return last;
        return null;
    }

    /** True if {@code e} is this entity's own Garuda. */
    static boolean mine(class_1309 c, class_1297 e) {
        return e instanceof GarudaEntity g && c.method_5667().equals(g.method_6139());
    }

    /** Ray-traces along the look direction, skipping own Garuda, spectators and passengers. */
    @Nullable
    static class_1309 aimPast(class_1309 c, double range) {
        class_243 eye = c.method_33571();
        class_243 look = c.method_5720();
        class_3966 hit = class_1675.method_18075(c, eye, eye.method_1019(look.method_1021(range)),
                c.method_5829().method_18804(look.method_1021(range)).method_1014(1.0),
                e -> e instanceof class_1309 && e.method_5805() && !e.method_7325() && !mine(c, e) && !c.method_5794(e),
                range * range);
        if (hit != null && c.method_6057(hit.method_17782()))
            return (class_1309) hit.method_17782();
        return null;
    }

    /**
     * Resets every per-cast field and sets the slow in one place; any code starting a cast must
     * call this before it expects tickCast to run.
     */
    static void begin(class_1309 c, State st, Cast cast, boolean alt, double slow) {
        st.cast = cast;
        st.t = 0;
        st.alt = alt;
        st.dmg = 0;
        st.paid = false;
        st.casts++;
        setSlow(c, slow);
        if (c instanceof class_3222 p)
            Techniques.sync(p);
    }

    /**
     * Removing the fixed-UUID modifier first means a new amount replaces the old one. An amount of
     * 0 only removes it, and -0.5 is the value RCT and the ward use.
     */
    static void setSlow(class_1309 c, double amount) {
        class_1324 a = c.method_5996(class_5134.field_23719);
        if (a == null)
            return;
        a.method_6200(MOD_SLOW);
        if (amount != 0)
            a.method_26835(
                    new class_1322(MOD_SLOW, "quatero star", amount, class_1322.class_1323.field_6331));
    }

    /**
     * Returns false without changes when there is no data or tryPay refuses. Players are synced
     * only after a successful payment.
     */
    static boolean pay(class_1309 c, State st, float cost) {
        JujutsuData j = Techniques.data(c);
        if (j == null || !j.tryPay(cost))
            return false;
        st.paid = true;
        if (c instanceof class_3222 p)
            Techniques.sync(p);
        return true;
    }

    /**
     * Highest level from {@code level} down to 1 whose cost the entity can pay,
     * or 0 if none.
     */
    static int affordable(class_1309 c, List<Float> rungs, int level) {
        JujutsuData j = Techniques.data(c);
        for (int l = level; l >= 1; l--)
            if (j != null && j.ce >= Mass.at(rungs, l))
                return l;
        return 0;
    }

    /**
     * Clears the cast but keeps an active ward's slow at -0.5 instead of removing it.
     */
    static void finish(class_1309 c, State st) {
        st.cast = null;
        st.dmg = 0;
        setSlow(c, st.ward ? -0.5 : 0); // an active ward keeps its slow
        if (c instanceof class_3222 p)
            Techniques.sync(p);
    }

    /**
     * Ends the current cast with its cleanup; {@code byDamage} marks an
     * interruption by a hit. Last Stand and Collapse are left running.
     */
    static void cancel(class_1309 c, State st, boolean byDamage) {
        if (st.cast == null)
            return;
        switch (st.cast) {
            case CHARGE -> Fists.cancelCharge(c, st, byDamage);
            case BALL -> GarudaForms.cancelBall(c, st, byDamage);
            case WHIRL -> GarudaForms.cancelWhirl(c, st, byDamage);
            case WHIP -> GarudaForms.endWhip(c, st);
            case RCT -> {
                // Only an interruption by damage refunds half the zone-scaled RCT cost.
                if (byDamage)
                    Techniques.data(c).refund(cfg().starRctCost * Combat.zoneRctCost(c) * 0.5f);
                StarNet.fx(c, StarNet.FX_RCT, b -> b.writeByte(StarNet.RCT_CANCEL));
            }
            case REVEAL -> Reveal.cancel(c, st, byDamage);
            case WILL -> { BlackHole.cancelWill(c, st, byDamage); return; }
            case KICK -> StarNet.fx(c, StarNet.FX_KICK, b -> { b.writeByte(StarNet.KICK_LAND); StarNet.pos(b, c.method_19538()); });
            case WARD_SET -> StarNet.fx(c, StarNet.FX_WARD, b -> { b.writeByte(StarNet.WARD_END); b.writeFloat(0f); });
            case LAST, COLLAPSE -> { return; }
            default -> {}
        }
        finish(c, st);
    }

    static void deny(class_1309 c, String key) {
        if (c instanceof class_3222 p) {
            // The message key is "message.quatero.deny." plus key, so every key passed in needs a
            // matching translation.
            p.method_7353(class_2561.method_43471("message.quatero.deny." + key), true);
            if (Quatero.trace != null)
                Quatero.trace.accept("star.deny", new Object[] { key, now(c), Techniques.data(c).ce });
            p.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4f, 1.4f);
        }
    }

    // -------------------------------------------------------------------------
    // RCT (Reverse Cursed Technique)
    // -------------------------------------------------------------------------

    static void startRct(class_1309 c, State st) {
        StarRageConfig cfg = cfg();
        if (now(c) < st.ready[CD_RCT]) {
            deny(c, "wait");
            return;
        }
        if (!pay(c, st, cfg.starRctCost * Combat.zoneRctCost(c))) {
            deny(c, "ce");
            return;
        }
        // -50% movement while it runs.
        begin(c, st, Cast.RCT, true, -0.5);
        st.paid = true;
        anim(c, "star:rct");
        st.rctLeft = cfg.rctWeakenTicks;
        cooldown(c, st, CD_RCT, cfg.starRctCooldown);
        StarNet.fx(c, StarNet.FX_RCT, b -> b.writeByte(StarNet.RCT_START));
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(), StarSounds.RCT,
                class_3419.field_15248, 1.0f, 1.0f);
        GarudaEntity g = garuda(c);
        if (g != null)
            g.loosen();
    }

    /**
     * Fires once, when t is exactly 5, and starts the 60-tick regen counter that tick spends.
     */
    private static void tickRct(class_1309 c, State st) {
        // The heal lands at tick 5, followed by 60 ticks of regeneration.
        if (st.t == 5) {
            c.method_6025(cfg().starRctHeal * Combat.zoneRctHeal(c));
            st.regenLeft = 60;
            st.rcts++;
            StarNet.fx(c, StarNet.FX_RCT, b -> b.writeByte(StarNet.RCT_HEAL));
        }
        if (st.t >= 10)
            finish(c, st);
    }

    // -------------------------------------------------------------------------
    // Tick
    // -------------------------------------------------------------------------

    @Override
    public void tick(class_1309 c, JujutsuData j) {
        State st = state(c);
        StarRageConfig cfg = cfg();
        long now = now(c);

        // ---- reform / spawn ----
        if (st.reformLeft > 0) {
            if (--st.reformLeft == 0) {
                st.reforms++;
                GarudaEntity.spawnFor(c, st, true);
            }
        } else if (st.cast == Cast.COLLAPSE) {
            // no spawn during a collapse
        } else if (st.blackHole != null) {
            // no spawn while a black hole is open
        } else if (st.spawnWait > 0) {
            st.spawnWait--;
        } else if (garuda(c) == null && c.method_37908() instanceof class_3218
                && !c.method_7325()
                && !StarBreak.on("garuda")) {
            GarudaEntity.spawnFor(c, st, false);
        }

        // ---- garuda follow ----
        GarudaEntity g = garuda(c);
        if (g != null && g.method_37908() != c.method_37908())
            g.followAcrossWorlds(c);

        // ---- timers ----
        if (st.rctLeft > 0)
            st.rctLeft--;
        if (st.regenLeft > 0) {
            st.regenLeft--;
            // For example, a configured regen of 6 heals 0.1 per tick, times the zone factor, over
            // the 60 ticks.
            c.method_6025((cfg.starRctRegen / 60.0f) * Combat.zoneRctHeal(c)); // starRctRegen spread over 60 ticks
        }
        if (st.fallSafe > 0)
            st.fallSafe--;

        // ---- coiled garuda intercepts ----
        if (g != null && g.coiled()) {
            GarudaForms.intercept(c, st, g);
        }

        // ---- ward drain ----
        if (st.ward)
            Ward.tick(c, st, j);

        // ---- domain hold starts the ward ----
        if (StarBreak.on("kit196") && st.zHeld && !st.zConsumed && st.cast == null && now - st.zDownAt >= 6) {
            // Marks the hold as used before trying to start the ward, whether or not Ward.tryStart
            // succeeds.
            st.zConsumed = true; // the release must not also toggle the stance
            Ward.tryStart(c, st, j);
        }

        // The same six-tick threshold release uses; at now - rDownAt == 6 the tap window is closed
        // and the charge begins.
        if (st.rHeld && st.cast == null && now - st.rDownAt >= 6)
            Fists.startCharge(c, st);

        // A held skill 3 starts the whirl, when idle or once the current lash has finished.
        if (st.vHeld
                && (st.cast == null || (st.cast == Cast.WHIP && st.t >= WHIP_LEN[Math.max(0, st.whipStep - 1)]))
                && now - st.vDownAt >= 6)
            GarudaForms.startWhirl(c, st);

        // An idle whip ends by itself.
        if (st.cast == null && st.whipIdleAt > 0 && now - st.whipIdleAt >= cfg.whipIdleReturn)
            GarudaForms.endWhip(c, st);

        // Decrements only while pending, so 0 stays inert and BlackHole.spawn runs once.
        if (st.bhPending > 0 && --st.bhPending == 0)
            BlackHole.spawn(c, st);

        // ---- cast timeline ----
        if (st.cast != null) {
            st.t++;
            tickCast(c, j, st);
        }

        // ---- hud (every 5 ticks) ----
        if (c instanceof class_3222 sp && sp.field_6012 % 5 == 0)
            StarHudState.send(sp, st, j);
    }

    /**
     * A stagger cancels the cast as a damage interruption before its handler runs this tick; LAST,
     * COLLAPSE and WILL are exempt.
     */
    private static void tickCast(class_1309 c, JujutsuData j, State st) {
        // A staggered entity loses its cast, except Last Stand, Collapse and Will.
        if (Combat.staggered(c) && st.cast != Cast.LAST && st.cast != Cast.COLLAPSE && st.cast != Cast.WILL) {
            cancel(c, st, true);
            return;
        }
        switch (st.cast) {
            case CHARGE -> Fists.tickCharge(c, st);
            case BALL -> GarudaForms.tickBall(c, st);
            case WHIRL -> GarudaForms.tickWhirl(c, st);
            case WHIP -> GarudaForms.tickWhip(c, st);
            case RCT -> tickRct(c, st);
            case REVEAL -> Reveal.tick(c, st);
            case WILL -> BlackHole.tickWill(c, st);
            case KICK -> Fists.tickKick(c, st);
            case WARD_SET -> Ward.tickSet(c, st, j);
            case LAST -> LastStand.tick(c, st);
            case COLLAPSE -> BlackHole.tickCollapse(c, st);
            case COMBO -> Fists.tickCombo(c, st);
            case RELEASE -> Fists.tickRelease(c, st);
            case BALL_KICK -> GarudaForms.tickBallKick(c, st);
            case BIND_CMD -> {
                if (st.t >= BIND_CMD_END)
                    finish(c, st);
            }
            case WHIRL_RELEASE -> GarudaForms.tickWhirlRelease(c, st);
            case SIGN -> {
                if (st.t >= SIGN_END)
                    finish(c, st);
            }
            default -> {
            }
        }
    }

    // -------------------------------------------------------------------------
    // Damage gate
    // -------------------------------------------------------------------------

    private static boolean allowDamage(class_1309 e, class_1282 src, float amount) {
        if (e instanceof GarudaEntity g)
            return g.allowDamage(src, amount);
        if (!has(e))
            return true;
        State st = peek(e);
        if (st == null)
            return true;

        // No fall damage during a kick or its safe window.
        if (src.method_49708(class_8111.field_42345) && (st.cast == Cast.KICK || st.fallSafe > 0))
            return false;
        if (!src.method_49708(StarDamage.SELF) && !src.method_49708(StarDamage.LAST)) {
            // ---- during a collapse only invulnerability-bypassing damage lands ----
            if (st.cast == Cast.COLLAPSE)
                return src.method_48789(class_8103.field_42242);

            // ---- Last Stand: grace window, then the first hit from another source triggers its finish ----
            if (st.cast == Cast.LAST && !src.method_48789(class_8103.field_42242)) {
                // Within the grace window, damage that does not bypass invulnerability is fully
                // blocked unless the "grace" switch is on.
                if (st.t < cfg().lastStandGraceTicks && !StarBreak.on("grace"))
                    return false;
                // After the grace window, the first positive hit from another attacker ends Last
                // Stand through LastStand.finish instead of landing.
                if (amount > 0 && src.method_5529() != e) {
                    LastStand.finish(e, st, src.method_5529());
                    return false;
                }
            }

            // Damage the entity caused itself passes without retaliation or cast accounting.
            if (src.method_5529() == e)
                return true;

            // A coiled Garuda retaliates against close direct attackers.
            if (src.method_5529() instanceof class_1309 retal
                    && retal != e
                    && retal.method_5858(e) <= 9.0
                    && src.method_5526() == retal) {
                // Needs a direct attacker within 3 blocks (squared distance 9), and both attacker
                // fields must be the same entity. It still requires a coiled Garuda and a ready
                // CD_RETALIATE slot; the hit itself is never blocked here.
                GarudaEntity g = garuda(e);
                if (g != null && g.coiled() && now(e) >= st.ready[CD_RETALIATE]) {
                    cooldown(e, st, CD_RETALIATE, cfg().garudaRetaliateEvery);
                    g.retaliate(retal);
                    st.retaliates++;
                }
            }
            if (st.cast == null)
                return true;

            // Raw damage is summed across hits. With a threshold of 6, a hit of 4 then one of 3
            // makes 7 and cancels on the second. Non-positive raw damage is ignored.
            float raw = Combat.rawIncoming(e, src, amount);
            if (raw <= 0)
                return true;
            st.dmg += raw;
            StarRageConfig cfg = cfg();
            // Accumulated damage past the threshold interrupts the cast.
            switch (st.cast) {
                case CHARGE, BALL, RCT, WARD_SET -> {
                    if (st.dmg >= cfg.starCastInterruptDamage)
                        cancel(e, st, true);
                }
                case REVEAL -> {
                    if (st.dmg >= cfg.starRevealInterruptDamage)
                        cancel(e, st, true);
                }
                case WILL -> {
                    // WILL uses the reveal threshold and calls cancelWill directly instead of
                    // cancel.
                    if (st.dmg >= cfg.starRevealInterruptDamage)
                        BlackHole.cancelWill(e, st, true);
                }
                default -> {}
            }
            return true;
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Test-only helpers
    // -------------------------------------------------------------------------

    /** Test-only: spawn (or recover) the guardian for {@code owner}. */
    @Nullable
    public static GarudaEntity spawnGarudaForTest(class_1309 owner) {
        State st = state(owner);
        st.reformLeft = 0;
        GarudaEntity g = garuda(owner);
        if (g != null)
            return g;
        return GarudaEntity.spawnFor(owner, st, false);
    }
}
