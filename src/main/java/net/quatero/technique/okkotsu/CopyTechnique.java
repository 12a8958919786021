/*
 * Runs a cursed technique whose per-entity runtime lives in a UUID-keyed State map, beside the
 * persistent CopyData attachment that data() creates on demand. init registers the singleton and
 * the server hooks: a damage filter, an incoming-damage scaler, per-tick helpers, and cleanup on
 * death, unload and server stop. Key presses reach onInput and release, which check cooldown slots
 * and CE before a cast starts through begin; tick then raises the cast's counter t and hands it to
 * tickCast, and finish or cancel clear it. A summon opens a timed full state that tickFull counts
 * down and endFull closes, and the END_* reason passed in picks the wait before the next summon.
 * slotView turns the same state into HUD bar codes.
 */
package net.quatero.technique.okkotsu;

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
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.combat.FightMode;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1675;
import net.minecraft.class_1676;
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
 * Okkotsu's copy technique: katana slashes and plunge, Rika's arm and summon, reverse cursed
 * technique, lending, and the Shingan Soai domain.
 */
public final class CopyTechnique implements Technique {

    /**
     * Registry id of the technique, and also the prefix of feature keys such as ID +
     * "#positive_edge" checked through Techniques.
     */
    public static final class_2960 ID = Quatero.id("copy");
    /**
     * The only instance; init registers it, and has() compares an entity's home technique against
     * it by identity.
     */
    public static final CopyTechnique INSTANCE = new CopyTechnique();

    /**
     * Phase lengths in ticks, compared against State.t by the cast tick handlers.
     */
    public static final int DRAW_END = 4;
    public static final int ISSEN_HIT = 3;
    public static final int ISSEN_END = 9;
    public static final int ISSEN_COMBO = 8;
    /**
     * R press-to-release under 6 ticks fires Issen in release; if R is still held at 6 ticks or
     * more, tick starts a charge instead.
     */
    public static final int CHARGE_AFTER = 6;
    public static final int PLUNGE_JUMP = 4;
    public static final int PLUNGE_LAND = 14;
    public static final int PLUNGE_END = 22;
    public static final int ARM_OUT = 3;
    public static final int ARM_HIT = 6;
    public static final int ARM_END = 14;
    public static final int RCT_FLOW = 10;
    public static final int RCT_END = 14;
    public static final int RCT_SELF_END = 10;
    /**
     * Rika manifests when t reaches 12 and the summon cast ends at 18, so the caster is held in
     * the cast for 6 more ticks after she appears.
     */
    public static final int SUMMON_AT = 12;
    public static final int SUMMON_END = 18;
    /**
     * Before t reaches SIGN_PAY, releasing Z or taking enough damage cancels the sign; after it,
     * neither does.
     */
    public static final int SIGN_PAY = 12;
    public static final int SIGN_ANCHOR = 16;
    public static final int SIGN_DONE = 20;
    public static final int PULL_PICK = 6;
    public static final int PULL_END = 12;
    /**
     * Ticks after a defeat during which the arm, the hands and a new summon are refused, and the
     * SKILL_2 bar shows the locked code.
     */
    public static final int NO_ARM_AFTER_DEFEAT = 200;

    // cooldown slots in State.ready
    public static final int CD_ISSEN = 0;
    public static final int CD_CHARGE = 1;
    public static final int CD_PLUNGE = 2;
    public static final int CD_ARM = 3;
    public static final int CD_HANDS = 4;
    public static final int CD_RCT_OTHER = 5;
    public static final int CD_RCT_SELF = 6;
    public static final int CD_DOIT = 7;
    public static final int CD_BITE = 8;
    public static final int CD_LOVE = 9;
    public static final int CD_PULL = 10;
    public static final int CD_AUTO = 11;
    public static final int CD_GUARD = 12;
    public static final int CD_SIGN = 13;
    public static final int CD_BURN = 14;
    /**
     * Equals the length of State.ready, which is written as the literal 15; slots 0 to 14 are the
     * CD_* indices above.
     */
    public static final int CD_N = 15;

    private CopyTechnique() {}

    /**
     * Read fresh on each call, so config changes take effect on the next use.
     */
    static CopyConfig cfg() { return OkkotsuModule.CONFIG; }

    /**
     * Registers the singleton and wires the server events; the end-of-tick hook advances slash
     * waves, arm grabs and Jugon bindings once per server tick, whether or not any caster ticks.
     */
    static void init() {
        Techniques.register(INSTANCE);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(CopyTechnique::allowDamage);
        Techniques.incomingDamageProvider(CopyTechnique::incoming);
        ServerTickEvents.END_SERVER_TICK.register(s -> { Slash.tickWaves(s); RikaArm.tickGrabs(s); Jugon.tickBound(s); });
        // Feeding sees every death first; drop then runs only for entities that have state, with
        // died = true so endFull records END_DIED.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> { Feeding.onDeath(e, src); if (STATE.containsKey(e.method_5667())) drop(e, true); });
        // a dimension change is not an unload: the state travels with the entity
        ServerEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
            // Only living entities with state are dropped, with died = false, which makes endFull
            // use END_DROP.
            if (e instanceof class_1309 le && e.method_35049() != class_1297.class_5529.field_27002 && STATE.containsKey(e.method_5667()))
                drop(le, false);
        });
        // Clears the maps directly without calling drop, so no endFull, barrier dissolve or unlend
        // runs at server stop.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            STATE.clear(); Slash.clear(); RikaArm.clear(); Jugon.clear();
        });
    }

    // -------------------------------------------------------------- runtime state

    public enum Cast { DRAW, ISSEN, CHARGE, PLUNGE, ARM, HANDS, RCT_OTHER, RCT_SELF, SUMMON, LOVE, WEAVE, SIGN, PULL }

    /** Server-only runtime state beyond the attachment payload. */
    public static final class State {
        // --- slot casts (one at a time) ---
        public @Nullable Cast cast;
        /**
         * Ticks since begin reset it to 0; phase constants are compared against it.
         */
        public int t;
        /** Branch selector for the active cast. */
        public boolean alt;
        /** Set once a payment was taken by {@link #pay} during the active cast. */
        public boolean paid;
        /**
         * Raw damage summed by allowDamage during the active cast; begin and finish reset it to 0.
         */
        public float dmg;
        /**
         * Entity id of the last melee target, -1 when none; target() falls back to it when nothing
         * is aimed at.
         */
        public int targetId = -1;
        public @Nullable class_243 aim;
        public @Nullable class_243 dir;
        public @Nullable class_243 from;
        /**
         * Absolute server tick at which each CD_* slot becomes usable again; 0 means ready.
         */
        public final long[] ready = new long[15];
        // --- Issen ---
        public int issenStep;
        public long issenEnd = -100;
        // --- charge inputs ---
        public boolean rHeld;
        /**
         * Server tick when R went down; the gap to now is compared with CHARGE_AFTER.
         */
        public long rDownAt;
        /**
         * Set when R is released during the draw cast; dropHolds clears it.
         */
        public boolean rAfterDraw;
        /**
         * Last tick on which the blade shows; -1 keeps it hidden from the start.
         */
        public long bladeUntil = -1;
        /** Charge level 0..1. */
        public float q;
        // --- domain hold / Soai ---
        public boolean zHeld;
        /**
         * Server tick when Z went down; holds of copyDomainHold ticks or more act in tick, shorter
         * ones become a tap in release.
         */
        public long zDownAt;
        public int bandIdle = -1;
        public int bandAt;
        // --- hands ---
        public boolean hHeld;
        /**
         * While above 0, tick drives RikaArm.tickHands and both damage hooks let the hands stop or
         * absorb hits.
         */
        public int handsLeft;
        public float handsTaken;
        // --- plunge ---
        public @Nullable class_243 plungeTo;
        public @Nullable class_243 plungeFrom;
        // --- fall damage grace ---
        public int fallSafe;
        // --- self RCT regen ---
        public int regenLeft;
        // --- Rika ---
        public @Nullable UUID rika;
        /**
         * Consecutive ticks on which Rika could not be found; tickFull ends the full state as a
         * defeat at 60.
         */
        public int rikaLost;
        /**
         * Ticks left in the full state and its starting total, used for the SKILL_4 bar and the
         * dismiss wait.
         */
        public int fullLeft;
        public int fullMax;
        /**
         * Server tick until which the arm and summon are locked after a defeat; -1 means never
         * locked.
         */
        public long noArmUntil = -1;
        /** CE mark kept while lending during a summon; -1 when unset. */
        public float ceMark = -1f;
        public @Nullable class_2960 weaveTo;
        public int bindUses;
        public @Nullable class_2960 bindId;
        /**
         * When set, shift-Z shatters it first, tick runs ShinganSoai.tickDrawn, and endFull skips
         * its Lend.end step.
         */
        public @Nullable class_2960 drawn;
        public int drawnIdle;
        public int drawnAfter = -1;
        public boolean drawnUsed;
        /**
         * Toggled by shift-Z inside your own imbued domain; set when that press ends a lend,
         * cleared by the next press.
         */
        public boolean imbueOff;
        public boolean allOut;
        public boolean eyeOpen;
        /** The barrier raised by a domain sign in progress. */
        public @Nullable DomainBarrierEntity barrier;
        // --- grab ---
        public int grabId = -1;
        public int grabLeft;
        // --- counters ---
        public int casts, issens, charges, waves, plunges, arms, grabs, handsUp, rcts, heals, burns;
        public int selfs, summons, loves, allOuts, weaves, signs, pulls, guards, autoGuards, doIts, bitesTried;

        State() {}

        /**
         * Needs both a running timer and a recorded Rika; tick clears a stale Rika UUID once
         * fullLeft reaches 0.
         */
        public boolean full() { return fullLeft > 0 && rika != null; }
    }

    /**
     * Entries are made lazily by state(), removed by drop and cleared on server stop; peek never
     * creates one.
     */
    private static final Map<UUID, State> STATE = new HashMap<>();

    /**
     * Ticks the blade stays visible after the last showBlade or hold refresh.
     */
    public static final int BLADE_GRACE = 6;

    // endFull reasons
    public static final int END_TIME = 0;
    /**
     * Passed to endFull: DEFEATED, DISMISS and ALLOUT each set their own wait, and every other
     * code gets the plain waitTicks() wait.
     */
    public static final int END_DEFEATED = 1;
    public static final int END_DISMISS = 2;
    public static final int END_DIED = 3;
    public static final int END_DROP = 4;
    public static final int END_ALLOUT = 5;

    /**
     * Returns null when the entity has no runtime state, without creating one.
     */
    public static @Nullable State peek(class_1309 e) { return STATE.get(e.method_5667()); }

    @Override
    public void clearCooldowns(class_1309 e) {
        var s = peek(e);
        if (s != null) Arrays.fill(s.ready, 0L);
        var copy = e.getAttached(OkkotsuModule.COPY);
        if (copy != null) { copy.rikaWait = 0; copy.katanaWait = 0; }
        Jugon.clearReady(e);
    }

    /**
     * Creates the state on first use, so HUD and input calls give an entity a state entry.
     */
    public static State state(class_1309 e) { return STATE.computeIfAbsent(e.method_5667(), u -> new State()); }

    public static @Nullable Cast cast(class_1309 e) { var s = peek(e); return s == null ? null : s.cast; }

    /**
     * Server tick count, or 0 when the entity has no server.
     */
    static long now(class_1297 e) { return e.method_5682() == null ? 0 : e.method_5682().method_3780(); }

    /**
     * Identity check against the singleton through the entity's home technique.
     */
    public static boolean has(class_1309 e) { return Techniques.home(e) == INSTANCE; }

    /**
     * Creates the attachment when missing, so calling this after removeAttached recreates it.
     */
    public static CopyData data(class_1309 e) { return e.getAttachedOrCreate(OkkotsuModule.COPY); }

    // animations are skipped while the "vis" break is on
    static void anim(class_1309 c, String clip) { if (!CopyBreak.on("vis")) Net.anim(c, clip); }
    /**
     * Same "vis" switch as the short overload, with clip length, movement flag and a follow-up
     * clip passed through.
     */
    static void anim(class_1309 c, String clip, int len, boolean movement, String chain) {
        if (!CopyBreak.on("vis")) Net.anim(c, clip, len, movement, chain);
    }

    // -------------------------------------------------------------- cooldowns / helpers

    static void cooldown(class_1309 c, State s, int cd, int len) { s.ready[cd] = now(c) + len; }

    /**
     * An entity without state counts as ready for every slot.
     */
    public static boolean ready(class_1309 c, int cd) {
        var s = peek(c); return s == null || now(c) >= s.ready[cd];
    }

    /** Rika of this player if she is summoned and alive. */
    public static @Nullable RikaEntity rika(class_1309 c) {
        // Searches every server world because Rika may stand in another dimension; null off the
        // server, or when she is unset, missing or dead.
        var s = peek(c);
        if (s == null || s.rika == null || !(c.method_37908() instanceof class_3218)) return null;
        for (var w : c.method_5682().method_3738()) {
            if (w.method_14190(s.rika) instanceof RikaEntity r && r.method_5805()) return r;
        }
        return null;
    }

    /**
     * Null-safe form of State.full for callers that may lack state.
     */
    public static boolean full(class_1309 c) { var s = peek(c); return s != null && s.full(); }

    /**
     * True only when the caster owns a Soai domain and stands inside it.
     */
    static boolean inOwnDomain(class_1309 c) {
        var d = ShinganSoai.owned(c.method_5667());
        return d != null && d.contains(c);
    }

    // -------------------------------------------------------------- contract + holds

    @Override public class_2960 id() { return ID; }
    /**
     * Skill 1 (R: tap Issen or hold to charge) and skill 4 (H: the summon and Pure Love hold)
     * report hold behaviour to the shared input layer.
     */
    @Override public boolean holdsSkill1() { return true; }
    @Override public boolean holdsSkill4() { return true; }

    @Override
    public float cost(Slot slot) {
        return switch (slot) {
            case DOMAIN -> cfg().copyDomainCost;
            case SKILL_1 -> cfg().slashCost;
            case SKILL_2 -> cfg().armCost;
            case SKILL_3 -> cfg().rctOtherCost;
            case SKILL_4 -> 0f;
        };
    }

    /**
     * Creates the runtime state and attachment at once and hands over the katana if it is missing.
     */
    @Override
    public void onAssigned(class_1309 e) {
        state(e); data(e); Katana.giveIfMissing(e);
        if (e instanceof class_3222 p) {
            p.method_43496(class_2561.method_43471("message.quatero.copy.assigned"));
        }
    }

    /**
     * drop runs before the attachment is removed because endFull calls data(), which would
     * recreate it if it were already gone.
     */
    @Override
    public void onRemoved(class_1309 e) {
        drop(e, false);
        e.removeAttached(OkkotsuModule.COPY);
    }

    @Override public boolean busy(class_1309 c) { return cast(c) != null; }

    @Override
    public boolean signingDomain(class_1309 c) { return cast(c) == Cast.SIGN; }

    @Override
    public void interrupt(class_1309 c) {
        var s = peek(c);
        if (s != null && s.cast != null) cancel(c, s, false);
    }

    @Override
    public void dropHolds(class_1309 c) {
        var s = peek(c); if (s == null) return;
        s.zHeld = false; s.rHeld = false; s.hHeld = false; s.rAfterDraw = false;
    }

    /** Shows the blade for a short grace window. */
    static void showBlade(class_1309 c, State s) {
        // For example, at tick 100 the blade stays shown through tick 106 unless tick keeps
        // extending it.
        s.bladeUntil = now(c) + BLADE_GRACE;
    }

    /**
     * The blade only counts as shown while fight mode is on.
     */
    public static boolean bladeShown(class_1309 c) {
        var s = peek(c); return s != null && FightMode.on(c) && now(c) <= s.bladeUntil;
    }

    @Override
    public float onMelee(class_1309 attacker, class_1297 target, float amount) {
        if (Katana.inHand(attacker) && !FightMode.on(attacker)) {
            amount += cfg().katanaMeleeBonus;
            if (target instanceof class_1309 le && Reverse.isCurse(le)
                    && Techniques.featureOpen(attacker, ID + "#positive_edge"))
                amount *= cfg().katanaCurseMul;                      // extra damage against curses
        }
        return amount;
    }

    @Override
    public void onMeleeLanded(class_1309 attacker, class_1297 target, float amount, boolean blackFlash) {
        // A black flash landed with the katana outside fight mode cracks it by 1.
        if (blackFlash && Katana.inHand(attacker) && !FightMode.on(attacker))
            Katana.crack(attacker, 1);
        // Records the entity id so target() can fall back to the last creature struck.
        if (target instanceof class_1309 l) {
            var s = peek(attacker);
            if (s != null) s.targetId = l.method_5628();
        }
    }

    // -------------------------------------------------------------- lifecycle

    static void drop(class_1309 e, boolean died) {
        // Removes all runtime state for the entity; died picks END_DIED over END_DROP for the full
        // state, and a sign in progress dissolves its barrier first.
        var s = STATE.get(e.method_5667());
        if (s == null) return;
        if (s.cast != null) {
            if (s.cast == Cast.SIGN && s.barrier != null && !s.barrier.method_31481())
                s.barrier.dissolve();
            s.cast = null;
            // Clears the cast without finish, so only the slow modifier is removed here and no
            // sync is sent.
            setSlow(e, 0);
        }
        // endFull runs while s.drawn is still set, so its
        // Lend.end step is skipped when a reality is drawn. The unlend on the next line then
        // handles that case.
        if (s.full()) endFull(e, s, died ? END_DIED : END_DROP);
        if (Techniques.lent(e)) Techniques.unlend(e);
        s.drawn = null;
        // Removed last so that endFull and unlend above still read this state.
        STATE.remove(e.method_5667());
    }

    // -------------------------------------------------------------- HUD

    private static int view(int s, int f) { return Technique.view(s, f); }

    /**
     * Returns -1 once the slot is ready, otherwise a fill that grows as the cooldown drains; len
     * 100 with 25 ticks left gives 255 - 25 * 255 / 100 = 255 - 63 = 192.
     */
    private static int cdView(State s, int cd, int len, long now) {
        long left = s.ready[cd] - now;
        return left <= 0 ? -1 : view(1, 255 - (int) class_3532.method_15363(left * 255 / Math.max(1, len), 0f, 255f));
    }

    @Override
    public int slotView(class_1309 c, Slot slot) {
        var j = Techniques.data(c);
        // state() creates an entry, so a HUD query alone gives the entity runtime state.
        var s = state(c);
        var copy = data(c);
        long now = now(c);
        boolean burnout = j != null && j.burnout > 0;
        var cfg = cfg();
        return switch (slot) {
            case DOMAIN -> {
                // SIGN_DONE is 20: for example, tick 10 shows 10 * 255 / 20 = 127.
                if (s.cast == Cast.SIGN) yield view(3, s.t * 255 / SIGN_DONE);
                if (s.cast == Cast.WEAVE || s.cast == Cast.PULL) yield view(3, 255);
                var d = ShinganSoai.owned(c.method_5667());
                // Remaining domain time as a fill; 100 ticks left of 400 gives 63.
                if (d != null) yield view(3, d.left() * 255 / Math.max(1, d.ticks()));
                if (burnout) yield view(4, 0);
                if (Techniques.lent(c)) yield view(3, 255);
                if (j != null && j.ce < cfg.copyDomainCost && !s.full()) yield view(5, 0);
                yield view(0, 0);
            }
            case SKILL_1 -> {
                if (s.cast == Cast.CHARGE) yield view(2, (int) (class_3532.method_15363(s.q, 0f, 1f) * 255));
                if (s.cast == Cast.ISSEN || s.cast == Cast.PLUNGE || s.cast == Cast.DRAW) yield view(3, 255);
                int v;
                // The plunge cooldown is shown only while the caster is sneaking, matching the
                // Shift+R input; otherwise the charge cooldown shows.
                if ((v = cdView(s, CD_PLUNGE, cfg.plungeCooldown, now)) >= 0 && c.method_5715()) yield v;
                if ((v = cdView(s, CD_CHARGE, cfg.chargeCooldown, now)) >= 0) yield v;
                if (j != null && j.ce < cfg.slashCost) yield view(5, 0);
                yield view(0, 0);
            }
            case SKILL_2 -> {
                if (s.cast == Cast.ARM || s.cast == Cast.HANDS) yield view(3, 255);
                if (now < s.noArmUntil) yield view(4, 0);         // Rika was just defeated
                int v;
                if (s.full() && (v = cdView(s, CD_DOIT, cfg.doItCooldown, now)) >= 0) yield v;
                if (!s.full() && (v = cdView(s, CD_ARM, cfg.armCooldown, now)) >= 0) yield v;
                // The CE check uses the DO IT cost while Rika is out and the arm cost otherwise.
                if (j != null && j.ce < (s.full() ? cfg.doItCost : cfg.armCost)) yield view(5, 0);
                yield view(0, 0);
            }
            case SKILL_3 -> {
                if (s.cast == Cast.RCT_OTHER || s.cast == Cast.RCT_SELF) yield view(3, 255);
                int v;
                if ((v = cdView(s, CD_RCT_OTHER, cfg.rctOtherCooldown, now)) >= 0) yield v;
                if (j != null && j.ce < cfg.rctOtherCost) yield view(5, 0);
                yield view(0, 0);
            }
            case SKILL_4 -> {
                // The bar is full at SUMMON_AT, as she manifests. For example, tick 6 shows
                // 127.
                if (s.cast == Cast.SUMMON) yield view(2, Math.min(255, s.t * 255 / SUMMON_AT));
                if (s.cast == Cast.LOVE)
                    yield view(2, Math.min(255, Math.max(0, s.t - cfg.loveMin) * 255 / Math.max(1, cfg.loveFull - cfg.loveMin)));
                if (s.full()) {
                    int v;
                    if ((v = cdView(s, CD_LOVE, cfg.loveCooldown, now)) >= 0) yield v;
                    if (j != null && j.ce < cfg.loveCost) yield view(5, 0);
                    // With no cooldown and enough CE, the bar shows the full time left, so 300 of
                    // 600 ticks gives 127.
                    yield view(3, s.fullLeft * 255 / Math.max(1, s.fullMax));
                }
                if (copy.rikaWait > 0)
                    yield view(1, 255 - Math.min(255, copy.rikaWait * 255 / Math.max(1, cfg.waitTicks())));
                yield view(0, 0);
            }
        };
    }

    // -------------------------------------------------------- input

    @Override
    public void onInput(class_1309 c, Slot slot, boolean down, boolean shift) {
        // The "input" break drops releases as well as presses, so hold flags stay as they were.
        if (CopyBreak.on("input")) return;
        State s = state(c);
        // Releases are handled before the busy check, since they must reach charges, summons and
        // signs in progress.
        if (!down) { release(c, s, slot); return; }
        var j = Techniques.data(c);
        var cfg = cfg();
        long now = now(c);

        // Z is handled before the busy check so shift-Z and the hold timer work during other
        // casts.
        if (slot == Slot.DOMAIN) {
            if (shift) shiftZ(c, s); else { s.zHeld = true; s.zDownAt = now; }
            return;
        }
        if (s.cast != null) return;                   // busy with another cast

        switch (slot) {
            case SKILL_1 -> {
                if (shift) {   // Shift+R: plunge
                    // Checks run in the order cooldown, CE, katana, and a denied press leaves no
                    // cost or cooldown.
                    if (now < s.ready[CD_PLUNGE]) { deny(c, "wait"); return; }
                    if (j.ce < cfg.plungeCost) { deny(c, "ce"); return; }
                    if (!Katana.ensure(c, s)) return;
                    Plunge.start(c, s);
                    return;
                }
                // The press only records the hold; release fires Issen or tick starts the charge.
                s.rHeld = true;
                s.rDownAt = now;                                            // tap = Issen on release
                if (!Katana.inHand(c) && !Katana.ensure(c, s)) return;
            }
            case SKILL_2 -> {
                // While Rika is out, F commands her instead of reaching for the arm or hands.
                if (s.full()) {
                    if (shift) {   // Shift+F: BITE
                        if (now < s.ready[CD_BITE]) { deny(c, "wait"); return; }
                        if (Techniques.featureLocked(c, ID + "#copy") != null) { deny(c, "copy_grade"); return; }
                        if (j.ce < cfg.biteCost) { deny(c, "ce"); return; }
                        var rk = rika(c);
                        // A missing Rika or a refused devour denies before any CE or cooldown is
                        // taken.
                        if (rk == null || !rk.devour(c)) { deny(c, "copy_no_target"); return; }
                        pay(c, s, cfg.biteCost);
                        cooldown(c, s, CD_BITE, cfg.biteCooldown);
                        anim(c, "copy:command");
                        s.bitesTried++;
                    } else {       // plain F with Rika: DO IT
                        if (now < s.ready[CD_DOIT]) { deny(c, "wait"); return; }
                        if (j.ce < cfg.doItCost) { deny(c, "ce"); return; }
                        var rk = rika(c);
                        // The target is chosen within 16 blocks before Rika is asked; a missing
                        // Rika reports as busy.
                        var t = target(c, 16);
                        if (t == null) { deny(c, "copy_no_target"); return; }
                        if (rk == null || !rk.doIt(t)) { deny(c, "copy_rika_busy"); return; }
                        pay(c, s, cfg.doItCost);
                        cooldown(c, s, CD_DOIT, cfg.doItCooldown);
                        anim(c, "copy:command");
                        s.doIts++;
                    }
                    return;
                }
                // After a defeat, both hands and arm are refused until noArmUntil.
                if (now < s.noArmUntil) { deny(c, "copy_rika_gone"); return; }
                if (shift) {
                    if (now < s.ready[CD_HANDS]) { deny(c, "wait"); return; }
                    if (j.ce < cfg.handsCost) { deny(c, "ce"); return; }
                    RikaArm.startHands(c, s);
                    return;
                }
                if (now < s.ready[CD_ARM]) { deny(c, "wait"); return; }
                if (j.ce < cfg.armCost) { deny(c, "ce"); return; }
                RikaArm.startArm(c, s);
            }
            case SKILL_3 -> {
                if (shift) {
                    if (now < s.ready[CD_RCT_SELF]) { deny(c, "wait"); return; }
                    // The self-heal cost depends on the caster and state, while the other-heal
                    // cost depends on the caster only.
                    if (j.ce < Reverse.selfCost(c, s)) { deny(c, "ce"); return; }
                    Reverse.startSelf(c, s);
                    return;
                }
                if (now < s.ready[CD_RCT_OTHER]) { deny(c, "wait"); return; }
                if (j.ce < Reverse.otherCost(c)) { deny(c, "ce"); return; }
                Reverse.startOther(c, s);
            }
            case SKILL_4 -> {
                // Shift+H has no action.
                if (shift) return;
                s.hHeld = true;
                if (s.full()) {   // with Rika out: Pure Love
                    if (now < s.ready[CD_LOVE]) { deny(c, "wait"); return; }
                    if (Techniques.featureLocked(c, ID + "#love") != null) { deny(c, "copy_love_grade"); return; }
                    if (j.ce < cfg.loveCost) { deny(c, "ce"); return; }
                    PureLove.start(c, s);
                    return;
                }
                // The summon wait lives on the attachment and is counted down in tick.
                if (data(c).rikaWait > 0) { deny(c, "copy_rika_wait"); return; }
                if (now < s.noArmUntil) { deny(c, "copy_rika_gone"); return; }   // she was just defeated
                startSummon(c, s);
            }
            default -> {}
        }
    }

    /**
     * Turns key releases into actions; only DOMAIN, SKILL_1 and SKILL_4 react.
     */
    private static void release(class_1309 c, State s, Slot slot) {
        long now = now(c);
        switch (slot) {
            case DOMAIN -> {
                boolean held = s.zHeld;
                s.zHeld = false;
                // Letting go of Z before SIGN_PAY aborts the sign; after that the sign runs on
                // without the key.
                if (s.cast == Cast.SIGN && s.t < SIGN_PAY) { cancel(c, s, false); return; }
                // A tap needs a recorded hold, no cast and a short press; pressed at 100 and
                // released at 105 with copyDomainHold 10 is a tap.
                if (held && s.cast == null && now - s.zDownAt < cfg().copyDomainHold) zTap(c, s);
            }
            case SKILL_1 -> {
                boolean held = s.rHeld;
                s.rHeld = false;
                if (s.cast == Cast.CHARGE) { Slash.release(c, s); return; }
                if (s.cast == Cast.DRAW) { s.rAfterDraw = true; return; }
                // Pressed at 200 and released at 204 fires Issen; by 206 tick has already started
                // a charge, so the release goes to Slash.release instead.
                if (held && s.cast == null && now - s.rDownAt < CHARGE_AFTER)
                    Slash.issen(c, s);                                         // tap: Issen
            }
            case SKILL_4 -> {
                s.hHeld = false;
                if (s.cast == Cast.SUMMON && s.t < SUMMON_AT) cancel(c, s, false); // released before she manifested
                if (s.cast == Cast.LOVE) PureLove.release(c, s);
            }
            default -> {}
        }
    }

    /** Z tap: pull inside your own domain, otherwise the band tap. */
    static void zTap(class_1309 c, State s) {
        // Burnout blocks the tap unless the "burnout" break is on.
        if (Techniques.data(c).burnout > 0 && !CopyBreak.on("burnout")) { deny(c, "copy_burnout"); return; }
        if (inOwnDomain(c)) { ShinganSoai.startPull(c, s); return; }
        Lend.bandTap(c, s);
    }

    /**
     * Shift-Z: shatters a drawn reality, toggles the imbue inside your own domain, takes a lent
     * technique back, or dismisses Rika.
     */
    static void shiftZ(class_1309 c, State s) {
        // Checked in priority order: shatter a drawn reality, toggle the imbue in your own domain,
        // take a lend back, dismiss Rika, else deny.
        if (s.drawn != null) { ShinganSoai.shatter(c, s); return; }
        var d = inOwnDomain(c) ? ShinganSoai.owned(c.method_5667()) : null;
        if (d != null && d.imbued() != null) {
            // While imbued and lending, the press records imbueOff and ends the lend with false; a
            // second press with imbueOff set only clears the flag.
            if (Techniques.lent(c)) { s.imbueOff = true; Lend.end(c, s, false); return; }
            if (s.imbueOff) { s.imbueOff = false; return; }
        }
        if (Techniques.lent(c)) { Lend.back(c, s); return; }
        // END_DISMISS gives the shortened wait.
        if (s.full() && s.cast == null) { endFull(c, s, END_DISMISS); return; } // dismiss Rika
        deny(c, "copy_nothing");
    }

    // -------------------------------------------------------- targeting

    /** Aimed target within range, else the last melee target if it is still valid. */
    static @Nullable class_1309 target(class_1309 c, double range) {
        // class_1308 casters use the shared aim helper, other casters the ray trace below.
        class_1309 t = c instanceof class_1308
                ? Techniques.aim(c, range)
                : aimPast(c, range);
        // Rika is never a valid aimed target, even if the aim helper returns her.
        if (t != null && Techniques.canAffect(c, t, false) && !(t instanceof RikaEntity))
            return t;
        var s = peek(c);
        // The stored target must still exist, be alive, be within range (squared distances are
        // compared, so 16 blocks means 256) and be affectable.
        if (s == null || s.targetId < 0
                || !(c.method_37908().method_8469(s.targetId) instanceof class_1309 l
                && l.method_5805() && l.method_5858(c) <= range * range
                && Techniques.canAffect(c, l, false))) return null;
        return l;
    }

    /** Ray trace along the look vector for a visible living entity, skipping Rika. */
    static @Nullable class_1309 aimPast(class_1309 c, double range) {
        // Sweeps the caster's box along the look vector, grown by 1, for the nearest match within
        // range squared; the hit must also pass c.method_6057 from the caster.
        class_243 eye = c.method_33571(), look = c.method_5720();
        class_3966 ent = class_1675.method_18075(c, eye, eye.method_1019(look.method_1021(range)),
                c.method_5829().method_18804(look.method_1021(range)).method_1014(1.0),
                e -> e instanceof class_1309 && e.method_5805() && !e.method_7325()
                        && !(e instanceof RikaEntity) && !c.method_5794(e), range * range);
        return ent != null && c.method_6057(ent.method_17782()) ? (class_1309) ent.method_17782() : null;
    }

    // -------------------------------------------------------- cast machinery

    static void begin(class_1309 c, State s, Cast cast, boolean alt, double moveMul) {
        // Resets the per-cast fields; issen and charge data outside this list carry over between
        // casts.
        s.cast = cast; s.t = 0; s.alt = alt; s.dmg = 0; s.paid = false; s.casts++;
        setSlow(c, moveMul);
        if (c instanceof class_3222 p) Techniques.sync(p);
    }

    /** Movement multiplier for the active cast; 0 removes it. */
    static void setSlow(class_1309 c, double mul) {
        // The movement attribute; entities without it get no slow.
        class_1324 attr = c.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // Removing first keeps at most one modifier under MOD_SLOW, so re-adding does not clash
        // with an existing one.
        attr.method_6200(MOD_SLOW);
        // Multiplies total speed, so begin's -0.4 leaves 60% speed; 0 only removes the modifier.
        if (mul != 0) attr.method_26835(new class_1322(
                MOD_SLOW, "quatero copy", mul, class_1322.class_1323.field_6331));
    }

    /**
     * Fixed UUID so the modifier can be found and removed by setSlow later.
     */
    private static final UUID MOD_SLOW = UUID.fromString("7c1e5a3d-2b9f-4e81-9d6a-0f4b8c2e7a51");

    /** Takes CE for the active cast and marks it paid. */
    static boolean pay(class_1309 c, State s, float amount) {
        // A failed payment leaves paid unset and CE untouched, and nothing is synced.
        var j = Techniques.data(c);
        if (j == null || !j.tryPay(amount)) return false;
        s.paid = true;
        // While a mark is kept, payments lower it by the same amount as CE.
        if (s.ceMark >= 0) s.ceMark -= amount;
        if (c instanceof class_3222 p) Techniques.sync(p);
        return true;
    }

    static void finish(class_1309 c, State s) {
        // Does not reset t or set cooldowns; callers set their own cooldown slots.
        s.cast = null; s.dmg = 0;
        setSlow(c, 0);
        if (c instanceof class_3222 p) Techniques.sync(p);
    }

    static void cancel(class_1309 c, State s, boolean byHit) {
        // Runs the cast's own cleanup, then finish; does nothing when no cast is active.
        if (s.cast == null) return;
        switch (s.cast) {
            case SIGN -> SoaiSign.cancel(c, s);
            case CHARGE -> Slash.cancelCharge(c, s);
            case LOVE -> PureLove.cancel(c, s, byHit);
            case RCT_OTHER -> Reverse.cancel(c, s, byHit);
            case SUMMON -> { anim(c, "copy:summon_end"); RikaArm.massFx(c, 11, -1); }
            // A cancelled plunge sends a plunge effect with code byte 3 at the caster's position
            // and value 0.
            case PLUNGE -> CopyNet.fx(c, CopyNet.FX_PLUNGE, b -> { b.writeByte(3); CopyNet.pos(b, c.method_19538()); b.writeFloat(0); });
            case DRAW -> {}
            case HANDS -> RikaArm.endHands(c, s, false);
            case ARM, ISSEN -> {}
            // A pull in progress is ended by shattering.
            case PULL -> ShinganSoai.shatter(c, s);
            case RCT_SELF, WEAVE -> {}
        }
        finish(c, s);
    }

    /** Show a deny reason to a player. */
    static void deny(class_1309 c, String key) {
        // Only players get the message, trace and sound; other casters are refused silently.
        if (c instanceof class_3222 p) {
            p.method_7353(class_2561.method_43471("message.quatero.deny." + key), true);
            if (Quatero.trace != null)
                Quatero.trace.accept("copy.deny", new Object[]{ key, now(c), Techniques.data(c).ce });
            p.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4f, 1.4f);
        }
    }

    // -------------------------------------------------------- tick

    @Override
    public void tick(class_1309 c, JujutsuData j) {

        // Per-tick order: blade refresh, lend and imbue upkeep, extra CE regen, timers, hold
        // checks, full state, hands and drawn reality, then the active cast, then the HUD.
        var s = state(c);
        var copy = data(c);
        var cfg = cfg();
        long now = now(c);

        // keep the blade shown while R is held or a blade cast runs
        if (now <= s.bladeUntil && (s.rHeld || s.cast == Cast.ISSEN || s.cast == Cast.CHARGE || s.cast == Cast.PLUNGE)) s.bladeUntil = now + BLADE_GRACE;

        Lend.tick(c, j, s, copy);
        ShinganSoai.keepImbued(c, s, j);
        // extra CE regen for the copy kit, more while Rika is out
        float regen = j.regen(DomainManager.inAny(c) && !DomainManager.viewing(c))
                * Combat.regenMul(c, DomainManager.inAny(c)) * Techniques.regenScale(c);
        float copyMul = cfg.ceRegenMul * (s.full() ? cfg.rikaRegenMul : 1f);
        if (copyMul > 1f && regen > 0) j.ce = Math.min(j.max(), j.ce + regen * (copyMul - 1f));
        // A set mark follows current CE each tick, after the regen above.
        if (s.ceMark >= 0) s.ceMark = j.ce;

        // attachment timers
        if (copy.rikaWait > 0) copy.rikaWait--;
        if (copy.katanaWait > 0) copy.katanaWait--;
        if (copy.mute > 0) copy.mute--;
        // Each throatHealTicks ticks with throat above 0 remove one throat step and restart the
        // count.
        if (copy.throat > 0 && ++copy.throatHeal >= cfg.throatHealTicks) { copy.throat--; copy.throatHeal = 0; }
        if (s.regenLeft > 0) { s.regenLeft--; c.method_6025(cfg.rctSelfRegen / 60f * Combat.zoneRctHeal(c)); }
        if (s.fallSafe > 0) s.fallSafe--;

        // Z held: release your own domain, or start signing one
        if (s.zHeld && s.cast == null && now - s.zDownAt >= cfg.copyDomainHold) {
            s.zHeld = false;
            var d = ShinganSoai.owned(c.method_5667());
            if (d != null) {
                if (d.contains(c)) d.release();
                else deny(c, "domain");
            } else SoaiSign.tryStart(c, s, j);
        }
        // R held long enough: charge
        if (s.rHeld && s.cast == null && now - s.rDownAt >= CHARGE_AFTER) Slash.startCharge(c, s);

        // A Rika UUID left behind with no time remaining is cleared here.
        if (s.full()) tickFull(c, s, copy);
        else if (s.rika != null) { s.rika = null; s.fullLeft = 0; }

        // Hands tick apart from the HANDS cast, which only finishes once handsLeft reaches 0.
        if (s.handsLeft > 0) RikaArm.tickHands(c, s);
        if (s.drawn != null) ShinganSoai.tickDrawn(c, s);

        if (s.cast != null) {
            // t is incremented before the cast ticks, so the first tick a cast sees is t = 1.
            // tickSummon's t == SUMMON_AT check therefore fires on the twelfth tick after begin.
            s.t++;
            tickCast(c, j, s);
        }

        // HUD every 5 ticks
        if (c instanceof class_3222 p && p.field_6012 % 5 == 0) CopyHudState.send(p, s, copy, j);
    }

    /**
     * Sends the active cast to its handler; handlers end the cast through finish or cancel.
     */
    private static void tickCast(class_1309 c, JujutsuData j, State s) {
        // a stagger breaks every cast except WEAVE
        if (Combat.staggered(c) && s.cast != Cast.WEAVE) { cancel(c, s, true); return; }
        switch (s.cast) {
            case SIGN -> SoaiSign.tick(c, j, s);
            case CHARGE -> Slash.tickCharge(c, s);
            case LOVE -> PureLove.tick(c, s);
            case RCT_OTHER -> Reverse.tickOther(c, s);
            case SUMMON -> tickSummon(c, s);
            case PLUNGE -> Plunge.tick(c, s);
            // The hands cast stays open until RikaArm.tickHands runs the count out.
            case HANDS -> { if (s.handsLeft <= 0) finish(c, s); }
            case PULL -> ShinganSoai.tickPull(c, s);
            case DRAW -> Katana.tickDraw(c, s);
            case ISSEN -> Slash.tickIssen(c, s);
            case ARM -> RikaArm.tickArm(c, s);
            // The self-heal cast ends at t 10, while regenLeft keeps healing afterwards in tick.
            case RCT_SELF -> { if (s.t >= RCT_SELF_END) finish(c, s); }
            case WEAVE -> Lend.tickWeave(c, s);
        }
    }

    // -------------------------------------------------------- summon

    static void startSummon(class_1309 c, State s) {
        // Slows to 60% speed; no CE is taken when the summon starts.
        begin(c, s, Cast.SUMMON, false, -0.4);
        anim(c, "copy:summon", 0, false, "copy:summon_hold");
        RikaArm.massFx(c, 0, -1);
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(), CopySounds.EMERGE,
                class_3419.field_15248, 1.2f, 1.2f);
    }

    private static void tickSummon(class_1309 c, State s) {
        // If manifest fails, the cast still ends at SUMMON_END without Rika.
        if (s.t == SUMMON_AT) manifest(c, s);
        // Manifest at t 12, then the closing animation and finish at t 18.
        if (s.t >= SUMMON_END) {
            anim(c, "copy:summon_end");
            finish(c, s);
        }
    }

    /** Spawns Rika behind and beside the caster and starts the full state. */
    static boolean manifest(class_1309 c, State s) {
        // Fails without a server world or a spawned entity; the caller still ends the cast.
        if (!(c.method_37908() instanceof class_3218 sw)) return false;
        RikaEntity rk = OkkotsuModule.RIKA.method_5883(sw);
        if (rk == null) return false;
        var flat = c.method_5720().method_18805(1.0, 0.0, 1.0);
        // Looking straight up or down leaves no horizontal direction, so +Z is used.
        if (flat.method_1027() < 1.0E-4) flat = new class_243(0, 0, 1);
        flat = flat.method_1029();
        // 1.5 behind and 1.2 to the side: looking along +Z, rotating (0,0,1) by a quarter turn
        // gives (1,0,0), so she stands at position + (1.2, 0, -1.5).
        var at = c.method_19538().method_1020(flat.method_1021(1.5))
                .method_1019(flat.method_1024(1.5707964f).method_1021(1.2));
        var rp = at;
        rk.method_5808(rp.field_1352, c.method_23318(), rp.field_1350, c.method_36454(), 0);
        // Binds her to the caster's UUID before she is added to the world.
        rk.bindSpirit(c.method_5667(), 0);
        rk.method_5847(c.method_36454());
        sw.method_8649(rk);
        s.rika = rk.method_5667();
        s.fullMax = cfg().fullTicks();
        s.fullLeft = s.fullMax;
        s.summons++;
        var j = Techniques.data(c);
        // CE is refilled to max unless the "nofill" break is on.
        if (!CopyBreak.on("nofill")) j.ce = j.max();                    // summoning refills CE
        // The CE mark is kept only when the caster is lending at the moment she appears.
        s.ceMark = Techniques.lent(c) ? j.ce : -1f;
        var rkPos = rk.method_19538();
        CopyNet.fx(rk, CopyNet.FX_RIKA, b -> { b.writeByte(0); CopyNet.pos(b, rkPos); });
        sw.method_43128(null, rp.field_1352, rp.field_1351, rp.field_1350, CopySounds.EMERGE, class_3419.field_15248, 2f, 0.8f);
        if (c instanceof class_3222 p) {
            Techniques.sync(p);
            if (cfg().rikaSubtitles) p.method_7353(class_2561.method_43471("message.quatero.copy.rika_voice"), true);
        }
        return true;
    }

    /**
     * Counts the full state down and handles a Rika that cannot be found.
     */
    private static void tickFull(class_1309 c, State s, CopyData d) {
        var rk = rika(c);
        if (rk == null) {
            // While she is missing, the timer still drains for up to 59 ticks; at 60 ticks, or at
            // once with the "summonmove" break on, it counts as a defeat.
            if (++s.rikaLost < 60 && !FbBreak.on("summonmove")) {
                if (--s.fullLeft <= 0) endFull(c, s, END_TIME);
                return;
            }
            // END_DEFEATED sets the longer wait and the arm lockout.
            endFull(c, s, END_DEFEATED);   // lost for too long: counts as defeated
            return;
        }
        s.rikaLost = 0;
        // If she is in another world than the caster, she is moved along with them.
        if (rk.method_37908() != c.method_37908()) rk.followOwnerAcrossWorlds(c);
        if (--s.fullLeft <= 0) endFull(c, s, END_TIME);
    }

    /** Ends the full state; reason is one of the END_* codes. */
    static void endFull(class_1309 c, State s, int reason) {
        // Rika is looked up before s.rika is cleared, since rika() reads it; the time left is
        // saved for the dismiss wait.
        var cfg = cfg();
        var d = data(c);
        var rk = rika(c);
        int left = s.fullLeft;
        s.fullLeft = 0;
        s.rika = null;
        // Pure Love in progress is cancelled before Rika leaves.
        if (s.cast == Cast.LOVE) PureLove.cancel(c, s, false);
        if (rk != null) {
            // A defeat plays her defeat; every other reason makes her recede.
            if (reason == END_DEFEATED) rk.defeated(); else rk.recede();
        }
        if (Techniques.lent(c) && s.drawn == null) Lend.end(c, s, true);
        switch (reason) {
            case END_DEFEATED -> {
                d.rikaWait = CopyBreak.on("defeat") ? cfg.waitTicks()
                        : cfg.rikaDefeatedCooldown;
                s.noArmUntil = now(c) + NO_ARM_AFTER_DEFEAT;
                if (c instanceof class_3222 p) p.method_7353(class_2561.method_43471("message.quatero.copy.rika_defeated"), true);
            }
            // waitTicks 1200 with 600 ticks left gives 900; with 2000 left the result is floored
            // at 400.
            case END_DISMISS -> d.rikaWait = Math.max(400, cfg.waitTicks() - left / 2);
            case END_ALLOUT -> d.rikaWait = cfg.allOutCooldown;
            default -> d.rikaWait = cfg.waitTicks();
        }
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(), CopySounds.RECEDE,
                class_3419.field_15248, 1.2f, 1);
        if (c instanceof class_3222 p) Techniques.sync(p);
    }

    static void rikaDied(RikaEntity r) {
        // Only the Rika whose UUID is recorded for the owner ends the full state, so a stale one
        // is ignored.
        class_1309 owner = r.ownerEntity();
        if (owner == null) return;
        var s = peek(owner);
        if (s != null && r.method_5667().equals(s.rika)) endFull(owner, s, END_DEFEATED);
    }

    // -------------------------------------------------------- hooks

    static boolean projectile(class_1282 src) {
        // Projectile by damage tag, or by a source entity of type class_1676.
        return src.method_48789(class_8103.field_42247) || src.method_5526() instanceof class_1676;
    }

    static boolean techniqueHit(class_1282 src) {
        // A hit counts as a technique hit by either the technique tag or cursed energy.
        return src.method_48789(JujutsuTags.TECHNIQUE) || src.method_48789(Balance.CURSED_ENERGY);
    }

    /**
     * Returns false to cancel damage outright; otherwise it lets damage through and adds its raw
     * amount to the cast's interrupt total.
     */
    private static boolean allowDamage(class_1309 e, class_1282 src, float amount) {
        if (!has(e)) return true;
        var s = peek(e);
        if (s == null) return true;
        // safe landing while plunging or during the fall grace
        if (src.method_49708(class_8111.field_42345) && (s.cast == Cast.PLUNGE || s.fallSafe > 0)) return false;
        // Self-damage and throat damage always pass and never count toward interrupts.
        if (src.method_5529() == e || src.method_49708(CopyDamage.THROAT)) return true;
        if (s.handsLeft > 0 && RikaArm.stopsProjectile(e, s, src)) return false;
        if (s.cast == null) return true;
        // Pulses do not add to a sign's interrupt total.
        if (s.cast == Cast.SIGN && src.method_48789(JujutsuTags.PULSE)) return true;
        float raw = Combat.rawIncoming(e, src, amount);
        if (raw <= 0) return true;
        // enough damage taken during a cast interrupts it
        s.dmg += raw;
        var cfg = cfg();
        switch (s.cast) {
            // With copyCastInterruptDamage 10, two raw hits of 6 during a charge sum to 12 and
            // cancel it as a hit.
            case SIGN -> { if (s.t < SIGN_PAY && s.dmg >= cfg.copyCastInterruptDamage) cancel(e, s, true); }
            case CHARGE, RCT_OTHER -> { if (s.dmg >= cfg.copyCastInterruptDamage) cancel(e, s, true); }
            case LOVE -> { if (s.dmg >= cfg.summonInterruptDamage) cancel(e, s, true); }
            case SUMMON -> { if (s.t < SUMMON_AT && s.dmg >= cfg.summonInterruptDamage) cancel(e, s, true); }
            default -> {}
        }
        return true;
    }

    /**
     * Returns the damage after the hands and Rika's guard take their shares; self, throat and
     * class_8103.field_42242 damage pass unchanged.
     */
    private static float incoming(class_1309 v, class_1282 src, float amount) {
        if (!has(v) || amount <= 0) return amount;
        var s = peek(v);
        if (s == null) return amount;
        var atk = src.method_5529();
        if (atk == v || src.method_49708(CopyDamage.THROAT) || src.method_48789(class_8103.field_42242)) return amount;

        float scaled = amount;
        // The hands reduce the scaled amount first, while guard thresholds use raw from the
        // unabsorbed amount.
        if (s.handsLeft > 0) scaled = RikaArm.absorb(v, s, src, scaled);
        float raw = Combat.rawIncoming(v, src, amount);
        // Rika guards heavy blows while she is close
        var rk = s.full() ? rika(v) : null;
        // She guards raw hits of 4 or more from an attacker other than herself within 4 blocks (16
        // squared); with share 0.5, 10 damage becomes 5 and she takes 5.
        if (rk != null && raw >= 4f && atk != null && atk != rk && !CopyBreak.on("guard")
                && now(v) >= s.ready[CD_GUARD] && rk.method_5858(v) <= 16
                && !src.method_48789(JujutsuTags.PULSE)) {
            float eaten = scaled * cfg().rikaGuardShare;
            scaled -= eaten;
            cooldown(v, s, CD_GUARD, cfg().rikaGuardEvery);
            s.guards++;
            rk.guard(v, atk, src, eaten);
        }
        // without Rika out, a big enough blow from a close attacker triggers the auto guard
        if (rk == null && cfg().rikaAutoGuard && atk instanceof class_1309 la
                && la.method_5858(v) <= 25
                && raw >= v.method_6063() * cfg().rikaAutoGuardFrac
                && now(v) >= s.ready[CD_AUTO] && now(v) >= s.noArmUntil)
            RikaArm.autoGuard(v, s, la);
        var soai = ShinganSoai.owned(v.method_5667());
        // The domain's share is capped at current health plus absorption.
        if (soai != null && atk != null && scaled > 0)
            soai.hurtOwner(v, Math.min(scaled, v.method_6032() + v.method_6067()));
        return scaled;
    }

    // -------------------------------------------------------- test-kit hooks

    /** Forces a summon regardless of cooldown. Returns whether she manifested. */
    public static boolean manifestForTest(class_1309 c) {
        // Skips cooldowns, CE checks and the cast; still needs a server world.
        State s = state(c);
        return manifest(c, s);
    }

    /** Ends the full state with the given reason if Rika is out. */
    public static void endFullForTest(class_1309 c, int reason) {
        // Does nothing unless Rika is out.
        var s = peek(c);
        if (s != null && s.full()) endFull(c, s, reason);
    }

    /**
     * Returns an empty list.
     */
    static List<String> clipNames() {
        return List.of();
    }

}
