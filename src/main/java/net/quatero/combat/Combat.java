/*
 * Runs a server-side melee layer on top of the technique system. Moves from input or playerInput
 * start combo steps, guard or dodges. tick advances each entity's Combo, strikes on hit frames,
 * counts down timers and drops the State once everything is idle. Strikes go through hit, which
 * publishes the swing in CURRENT. allowDamage, defend, blackFlash, interruptAmount and rawIncoming
 * can only recognise that swing if they run while hit's damage call is in progress. allowDamage
 * cancels hits during dodge iframes or an open parry window, and defend cuts damage for guard and
 * CE reinforcement. All state lives in the static STATES map, keyed by entity.
 */
package net.quatero.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1280;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1890;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_6025;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Melee fighting layer: chained attacks with lunge, guard, dodge, timed
 * parry and just-dodge.
 *
 * State is transient, present only while a fight is live.
 */
public final class Combat {
    /** Impact kinds, sent to the client for impact feedback. */
    public static final int HIT = 0, HEAVY = 1, BLACK_FLASH = 2, GUARD = 3, BREAK = 4, PARRY = 5, JUST = 6, DODGE = 7;

    /**
     * Static-only holder; no instances are made.
     */
    private Combat() {}

    /**
     * GUARD_UP is handled before the alive and enabled checks in input, so it is the only move
     * that still works for entities that cannot otherwise fight.
     */
    public enum Move {ATTACK, GUARD_DOWN, GUARD_UP, DODGE}

    // An entity with its own CE defense factor, used instead of the mob
    // default when reinforcement reduces incoming damage.
    public interface HasCeDef {
        /**
         * Replaces QuateroConfig.ceDefenseMob in defend for non-player victims; players always use
         * ceDefensePlayer whatever this returns.
         */
        float ceDef();
    }

    /**
     * Each sound is played through sound() at the struck or defending entity, with volume and
     * pitch chosen at each call site.
     */
    public static final class_3414 S_HIT = Quatero.sound("combat_hit");
    public static final class_3414 S_HEAVY = Quatero.sound("combat_heavy");
    public static final class_3414 S_GUARD = Quatero.sound("combat_guard");
    public static final class_3414 S_BREAK = Quatero.sound("combat_break");
    public static final class_3414 S_PARRY = Quatero.sound("combat_parry");
    public static final class_3414 S_DODGE = Quatero.sound("combat_dodge");
    public static final class_3414 S_JUST = Quatero.sound("combat_just");
    public static final class_3414 S_BLACK_FLASH = Quatero.sound("combat_black_flash");

    /**
     * A fixed modifier id lets setSlow remove the previous combat modifier by id before adding the
     * next, so at most one is present at a time.
     */
    private static final UUID SLOW = UUID.fromString("3c7e5a55-6a51-4c0f-9b1e-6f2d0c0b7a11");

    /**
     * Per-entity combat state. Fields such as lastHit, guardUpAt, parryUntil, counterUntil,
     * combatUntil and zoneUntil are absolute server ticks compared against now. dodgeCd, iframes,
     * stagger and flinch are counters that tick decrements once per tick. The -1000 and -1
     * starting values lie in the past, so a fresh State has no open window.
     */
    public static final class State {
        public final Combo combo = new Combo();
        /**
         * Starting far in the past lets tick's "more than 20 ticks since the last hit" idle check
         * pass from the first tick.
         */
        public long lastHit = -1000;
        public boolean guarding, wantGuard;   // wantGuard = held guard input
        public long guardUpAt = -1000;        // leaving guard arms the parry lockout
        public long parryUntil = -1;          // tick end of the parry timing window
        public float guardHp;                 // guard break "healthbar", refills over time
        public int dodgeCd, iframes, stagger, flinch;
        /**
         * airUsed allows one dodge per airborne stretch. justUsed allows one just-dodge reward per
         * dodge. pressedSinceHit stops a player from earning a just press after already pressing
         * once since the last landed hit.
         */
        boolean airUsed, justUsed, pressedSinceHit;
        public long counterUntil = -1, combatUntil = -1, zoneUntil = -1;
        public int flashes;                   // Black Flashes during the current zone
        /**
         * Last value handed to setSlow, so the attribute is only touched when the wanted slow
         * changes.
         */
        double slow;

        State(class_1309 e) {
            // A new State starts with a full guard bar for the entity's current max health.
            guardHp = guardMax(e);
        }
    }

    /**
     * Keyed by the entity object. Entries are created by state(), removed by tick once the entity
     * is dead or fully idle, and wiped by clear().
     */
    private static final Map<class_1309, State> STATES = new HashMap<>();

    // The melee hit currently being applied, matched against the damage
    // source's attacker.
    private static final class Hit {
        final class_1309 attacker;
        final int step;
        final float nominal; // difficulty-scaled damage for NPC vs player hits; -1 otherwise
        /**
         * guarded is set by defend and parried by parry while the damage call runs; hit reads both
         * afterwards to pick feedback and to decide whether the hit landed.
         */
        boolean guarded, parried, bf;

        Hit(class_1309 attacker, int step, float nominal) {
            this.attacker = attacker;
            this.step = step;
            this.nominal = nominal;
        }
    }

    /**
     * Non-null only inside the try block in hit. The finally resets it, so an exception from the
     * damage call cannot leave a stale swing visible to later damage.
     */
    @Nullable
    private static Hit CURRENT;

    /** Marker for entities that always take part in combat. */
    public interface Fighter {}

    /**
     * Any technique input breaks the user's combo chain through breakChain.
     */
    public static void init() {
        Techniques.inputHook((e, slot, owner) -> breakChain(e));
    }

    /** Using a technique breaks the entity's combo chain. */
    public static void breakChain(class_1309 e) {
        // Does nothing for entities without state, and nothing at all while FbBreak.on("chain") is
        // true.
        State s = STATES.get(e);
        if (s != null && !FbBreak.on("chain")) s.combo.breakChain();
    }

    public static State state(class_1309 e) {
        // Creates a State on first access, which keeps the entity in STATES until tick finds it
        // dead or idle; use peek to read without creating one.
        return STATES.computeIfAbsent(e, State::new);
    }

    @Nullable
    public static State peek(class_1309 e) {
        return STATES.get(e);
    }

    public static void clearCooldowns(class_1309 e) {
        State s = STATES.get(e);
        if (s != null) {
            s.dodgeCd = 0;
            s.guardUpAt = -1000; // no parry lockout left over
        }
    }

    public static void clear() {
        STATES.clear();
    }

    public static long now(class_1297 e) {
        // Returns the server tick count, or 0 when the entity has no server.
        return e.method_5682() == null ? 0 : e.method_5682().method_3780();
    }

    private static QuateroConfig c() {
        return Quatero.CONFIG;
    }

    /**
     * Weapon hook: the weapon profile of whatever a living entity swings.
     */
    public interface Weapon {
        /** Damage bonus over bare fists. */
        float bonus(class_1309 e);

        /** Blocks added to the strike reach. */
        default double reachAdd() {
            return 0;
        }

        /** Half angle in degrees of the swing cone for a combo step. */
        default double halfAngle(double base, int step) {
            return base;
        }

        /** Max victims one swing can catch. */
        default int maxTargets() {
            // The default cap of 3 matches the cap targets uses when no weapon resolves.
            return 3;
        }

        /** True if swings with this weapon get no CE scaling or cost. */
        default boolean noCe() {
            return false;
        }

        /** Damage source for this weapon's hits; null uses the default melee source. */
        @Nullable
        default class_1282 source(class_1309 p) {
            return null;
        }

        /**
         * Animation clip id for a combo step, played by begin through comboClip.
         */
        default String clip(int step) {
            return "combat:combo_" + step;
        }

        /**
         * Multiplies the per-step knockback in hit; Black Flash knockback is scaled by it too.
         */
        default float knockbackMul(int step) {
            return 1.0f;
        }

        /** Custom guard clip; fall back to the stock one. */
        default String guardClip() {
            return "combat:guard";
        }
    }

    /**
     * Lets hit overwrite the victim's recorded last damage with the nominal value after an
     * NPC-versus-player hit lands.
     */
    public interface LastDamageAccess {
        void quatero$setLastDamageTaken(float amount);

        float quatero$getLastDamageTaken();
    }

    /**
     * Supplies interruptAmount's value when no matching melee hit with a nominal value is in
     * flight.
     */
    public interface NominalHook {
        float nominal(class_1282 src, float amount);
    }

    public static String guardClip(class_1309 e) {
        Weapon w = weaponOf(e);
        return w == null ? "combat:guard" : w.guardClip();
    }

    /** Resolves the weapon an entity swings; null for none. */
    public static Function<class_1309, @Nullable Weapon> WEAPON = e -> null;

    /** Whether an entity's held weapon gets no CE bonus. */
    public static Predicate<class_1309> NO_CE_WEAPON = e -> false;

    /**
     * Any RuntimeException from the resolver is treated as no weapon, so a failing resolver falls
     * back to bare-fist values instead of aborting the tick or the hit.
     */
    @Nullable
    public static Weapon weaponOf(class_1309 e) {
        try { return WEAPON.apply(e); }
        catch (RuntimeException ex) { return null; }
    }

    public static String comboClip(class_1309 e, int step) {
        Weapon w = weaponOf(e);
        return w == null ? "combat:combo_" + step : w.clip(step);
    }

    public interface MoveHook {
        void onMove(class_1309 e, Move m);
    }

    /**
     * Hooks are called in registration order; a hook registered twice is called twice.
     */
    private static final List<MoveHook> MOVE_HOOKS = new ArrayList<>();

    /** Registers a hook notified of attack, guard and dodge moves. */
    public static void moveHook(MoveHook h) {
        MOVE_HOOKS.add(h);
    }

    private static void moved(class_1309 e, Move m) {
        // Runs synchronously inside input or dodge, so an exception from a hook propagates to that
        // caller.
        for (MoveHook h : MOVE_HOOKS) h.onMove(e, m);
    }

    public static boolean zoneOwnMul; // when set, zoneTechniqueMul applies no multiplier

    // Fallback for interruptAmount when no melee hit is being applied.
    @Nullable
    private static volatile NominalHook nominalHook;

    // ── Per-tick state machine: chain frames, guard/slow sync, release ──

    public static void tick(MinecraftServer server) {
        // Skips all work when no fight is live.
        if (STATES.isEmpty()) return;
        long now = server.method_3780();
        QuateroConfig config = c();
        // Iterates over a copy so entries can be removed from STATES inside the loop without a
        // ConcurrentModificationException.
        for (var entry : new ArrayList<>(STATES.entrySet())) {
            var e = entry.getKey();
            State s = entry.getValue();
            // Dead or removed entities get their speed modifier cleared before the state is
            // dropped, so it cannot linger on the attribute.
            if (e.method_31481() || !e.method_5805()) {
                setSlow(e, s, 0);
                STATES.remove(e);
                continue;
            }
            // A positive result from Combo.tick is a step number passed to begin, which plays that
            // step's clip and may lunge.
            int chainStep = s.combo.tick(config.comboChainTicks);
            if (chainStep > 0) begin(e, s, chainStep);
            // Damage is dealt on the combo's hit frame, not at the moment the step begins.
            if (s.combo.hitFrame()) strike(e, s, now);
            if (s.iframes > 0) s.iframes--;
            if (s.dodgeCd > 0) s.dodgeCd--;
            if (s.stagger > 0) s.stagger--;
            if (s.flinch > 0) s.flinch--;
            // Touching the ground re-enables the single air dodge.
            if (e.method_24828()) s.airUsed = false;
            float max = guardMax(e);
            // The guard bar regains 1 per tick only while not guarding, capped at the current
            // maximum. For example, with a max of 30 and guardHp 0 it is full again after 30
            // unguarded ticks.
            if (!s.guarding && s.guardHp < max) s.guardHp = Math.min(max, s.guardHp + 1);
            // Held guard input re-raises guard once nothing else owns the body.
            if (s.wantGuard && !s.guarding && s.stagger == 0
                    && s.combo.cancelable() && !busy(e)) startGuard(e, s, now);
            // The Black Flash streak resets once the zone has ended.
            if (now > s.zoneUntil) s.flashes = 0;
            // Actions apply a movement speed debuff.
            setSlow(e, s, s.stagger > 0 ? -0.85
                        : s.flinch > 0 ? -config.comboFlinchSlow
                        : s.guarding ? -0.65 : s.combo.step > 0 ? -0.5 : 0.0);
            // The state is dropped only when everything is idle. That means no combo step or
            // buffered step, no guard or guard intent, and every counter at 0. The guard bar must
            // be full and the combat, zone and counter windows past. The last hit must be more
            // than 20 ticks back, the air dodge unused and the parry lockout over. Until then the
            // entry keeps ticking.
            if (s.combo.step == 0 && s.combo.last == 0 && !s.guarding && !s.wantGuard
                    && s.stagger == 0 && s.flinch == 0 && s.dodgeCd == 0 && s.iframes == 0
                    && s.guardHp >= max && now > s.combatUntil && now > s.zoneUntil
                    && now > s.counterUntil && now - s.lastHit > 20 && !s.airUsed
                    && now - s.guardUpAt > config.parryLockout) STATES.remove(e);
        }
    }

    /**
     * Skipping unchanged values avoids re-adding the modifier every tick. Otherwise the old SLOW
     * modifier is removed first, and a new one is added only for non-zero values, so 0 leaves no
     * modifier.
     */
    private static void setSlow(class_1309 e, State s, double v) {
        if (s.slow == v) return;
        s.slow = v;
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        a.method_6200(SLOW);
        if (v != 0) a.method_26835(
                new class_1322(SLOW, "quatero combat", v, class_1322.class_1323.field_6331));
    }

    // ── Zone: entered by landing a Black Flash ──

    public static boolean inZone(@Nullable class_1309 e) {
        // The zone is active up to and including the tick equal to zoneUntil.
        if (e == null) return false;
        State s = STATES.get(e);
        return s != null && now(e) <= s.zoneUntil;
    }

    /** Multiplier k while in zone, otherwise 1; disabled by Fb1232Break "zone". */
    public static float zoneMul(@Nullable class_1309 e, float k) {
        // A negative k is clamped to 0, so a negative config value zeroes the effect instead of
        // inverting it.
        return !Fb1232Break.on("zone") && inZone(e) ? Math.max(0, k) : 1f;
    }

    /**
     * Both zone helpers go through zoneMul, so they return exactly 1 outside the zone or when
     * Fb1232Break.on("zone") is true.
     */
    public static float zoneRctHeal(@Nullable class_1309 e) {
        return zoneMul(e, c().zoneRctHealMul);
    }

    public static float zoneRctCost(@Nullable class_1309 e) {
        return zoneMul(e, c().zoneRctCostMul);
    }

    /** Technique damage multiplier from the attacker's zone, or from its
     *  owner's zone when the attacker itself is not in zone. */
    public static float zoneTechniqueMul(@Nullable class_1297 attacker) {
        // Non-living attackers and a set zoneOwnMul both yield 1.
        if (zoneOwnMul || !(attacker instanceof class_1309 mob)) return 1f;
        class_1309 owner = inZone(mob) ? mob : null;
        if (owner == null) {
            // Fall back to the tamed owner or the spirit's owner.
            if (mob instanceof class_6025 ow && ow.method_35057() != null) {
                owner = ow.method_35057();
            } else {
                // The spirit owner's UUID is only resolved to an entity when the mob's world is a
                // class_3218 and the lookup returns a living entity.
                UUID uuid = Spirits.ownerOf(mob);
                if (uuid != null && mob.method_37908() instanceof class_3218 sl
                        && sl.method_14190(uuid) instanceof class_1309 o) owner = o;
            }
        }
        // Adds only the bonus part of the owner's zone multiplier. With zoneTechniqueDamage 0.5
        // and the owner in zone, zoneMul returns 1.5 and the result is 1 + 0.5 = 1.5; outside the
        // zone zoneMul returns 1 and the result is 1.
        return 1f + (owner == null ? 0
                : zoneMul(owner, 1f + c().zoneTechniqueDamage) - 1f);
    }

    /** Regen multiplier: zone first, then combat when outside a domain. */
    public static float regenMul(class_1309 e, boolean domain) {
        // The zone takes priority, applying even inside a domain. The combat multiplier applies
        // only outside a domain and while combatUntil has not passed.
        State s = STATES.get(e);
        if (s == null) return 1f;
        long now = now(e);
        if (now <= s.zoneUntil) return c().zoneRegenMul;
        return !domain && now <= s.combatUntil ? c().combatRegenMul : 1f;
    }

    public static void markCombat(@Nullable class_1297 e) {
        // Only entities with a technique get their combat window extended; others, including null,
        // are ignored and get no state.
        if (e instanceof class_1309 l && Techniques.of(l) != null)
            state(l).combatUntil = now(l) + c().combatTicks;
    }

    // ── Aim / geometry ──

    static class_243 aim(class_1309 e) {
        return Techniques.aimDir(e);
    }

    /**
     * Projects onto the horizontal plane and normalises. Near-zero vectors return the shared
     * constant field_1353 instead, which callers detect by identity (==) as "no direction".
     */
    static class_243 flat(class_243 v) {
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        return f.method_1027() < 1.0E-6 ? class_243.field_1353 : f.method_1029();
    }

    /** True if t's hitbox is within melee range of e's eye. */
    public static boolean inFistReach(class_1309 e, class_1309 t) {
        // Clamping the eye position into t's box gives the box point nearest the eye. Its squared
        // distance is compared with the squared reach; for example, comboReach 3 plus a weapon
        // reachAdd of 1 allows up to 16.
        class_243 eye = e.method_33571();
        class_238 b = t.method_5829();
        class_243 p = new class_243(class_3532.method_15350(eye.field_1352, b.field_1323, b.field_1320),
                class_3532.method_15350(eye.field_1351, b.field_1322, b.field_1325),
                class_3532.method_15350(eye.field_1350, b.field_1321, b.field_1324));
        Weapon w = weaponOf(e);
        double reach = c().comboReach + (w == null ? 0 : w.reachAdd());
        if (p.method_1025(eye) > reach * reach) return false;
        // Targets too far above the eye or below the feet are out of reach.
        return !(b.field_1322 > e.method_23320() + 1.0) && !(b.field_1325 < e.method_23318() - 0.5);
    }

    /**
     * Uses step 1 for the cone angle; begin relies on this overload when deciding whether to
     * lunge.
     */
    public static List<class_1309> targets(class_1309 e) {
        return targets(e, 1);
    }

    /** Living targets in the swing cone and reach with line of sight,
     *  most frontal first, capped at the weapon's max targets. */
    public static List<class_1309> targets(class_1309 e, int step) {
        QuateroConfig c = c();
        class_243 fwd = flat(aim(e));
        e.method_33571();
        Weapon weapon = weaponOf(e);
        double half = weapon == null ? c.comboHalfAngle : weapon.halfAngle(c.comboHalfAngle, step);
        // At 180 degrees or more the cone is the whole circle, and -1.01 lies below any cosine, so
        // no target is rejected by angle. A half angle of 60 gives cosMax 0.5.
        double cosMax = half >= 180 ? -1.01 : Math.cos(Math.toRadians(half));
        double reach = c.comboReach + (weapon == null ? 0 : weapon.reachAdd());
        // A weapon cap below 1 is raised to 1, so a swing can always catch at least one target.
        int cap = weapon == null ? 3 : Math.max(1, weapon.maxTargets());
        // The candidate search uses the entity box grown by reach + 1; inFistReach then applies
        // the exact reach check to each candidate.
        class_238 box = e.method_5829().method_1014(reach + 1);
        List<class_1309> out = new ArrayList<>();
        Map<class_1309, Double> dot = new HashMap<>();
        // The filter drops self, dead entities, allies from Techniques.allied and the attacker's
        // own summons, among other checks.
        for (class_1309 t : e.method_37908().method_8390(class_1309.class, box,
                v -> v != e && v.method_5805() && !v.method_7325() && v.method_5732() && !e.method_5722(v)
                        && !Techniques.allied(e, v) && !Techniques.ownSummon(e, v) && !e.method_5794(v))) {
            if (!inFistReach(e, t)) continue;
            class_243 to = flat(t.method_5829().method_1005().method_1020(e.method_19538()));
            // A target centred on the attacker counts as dead ahead (dot 1), so it is never
            // rejected by angle.
            double d = to == class_243.field_1353 ? 1 : to.method_1026(fwd);
            if (d < cosMax) continue;
            if (!e.method_6057(t)) continue;
            out.add(t);
            dot.put(t, d);
        }
        // Sorting by descending dot puts the most frontal target first; strike treats index 0 as
        // the primary target for Black Flash.
        out.sort(Comparator.comparingDouble(a -> -dot.get(a)));
        // Returns at most cap entries, keeping the most frontal ones.
        return out.size() > cap ? out.subList(0, cap) : out;
    }

    public static boolean enabled(class_1309 e) {
        // Combat is on for technique users, for every player when combatAllPlayers is set, and for
        // Fighter entities.
        return Techniques.of(e) != null || e instanceof class_1657 && c().combatAllPlayers || e instanceof Fighter;
    }

    public static float reinforce(class_1309 e) {
        JujutsuData d = Techniques.data(e);
        if (d == null || Techniques.get(d.technique) == null) return 0; // no technique = no reinforcement
        // The ratio is current CE over ceReinforceFull, clamped to 0..1; for example, ce 50 with
        // ceReinforceFull 200 gives 0.25. Math.max(1, ...) keeps a zero or negative setting from
        // dividing by zero.
        return class_3532.method_15363(d.ce / Math.max(1, c().ceReinforceFull), 0, 1);
    }

    public static boolean staggered(class_1309 e) {
        State s = STATES.get(e);
        // allowDamage uses this to cancel all damage from a staggered attacker.
        return s != null && s.stagger > 0;
    }

    /** Whether a technique currently occupies the entity. */
    static boolean busy(class_1309 e) {
        return Techniques.busy(e);
    }

    public static float guardMax(class_1309 e) {
        // For example, guardHpBase 10 and guardHpPerMaxHp 1 give a 30-point bar at 20 max health.
        return c().guardHpBase + e.method_6063() * c().guardHpPerMaxHp;
    }

    /** Player combat gate: everything but GUARD_UP is refused and counted
     *  unless fight mode is armed. GUARD_UP is always honoured. */
    public static boolean playerInput(class_3222 p, Move m, int dir, boolean validJust) {
        if (m != Move.GUARD_UP && !FightMode.armed(p)) {
            // refusedCombat counts every refused input.
            FightMode.refusedCombat++;
            return false;
        }
        // The client's validJust is only a request; input re-checks the timing on the server
        // before granting a just press.
        input(p, m, dir, validJust);
        return true;
    }

    /** Releases guard, cancels any in-flight combo and returns to the idle
     *  clip unless staggered. */
    public static void disarm(class_1309 e) {
        State s = STATES.get(e);
        if (s == null) return;
        // Clearing wantGuard first stops tick from raising guard again on the next tick.
        s.wantGuard = false;
        if (s.guarding) stopGuard(e, s, now(e));
        s.combo.cancel();
        if (s.stagger <= 0) Net.anim(e, "", 0, false, "");
    }

    // ── API ─────────────────────────────────────────────────────────────

    public static void input(class_1309 e, Move m, int steer, boolean validJust) {
        // GUARD_UP never creates state and runs even for dead or non-combat entities.
        if (m == Move.GUARD_UP) {
            State s0 = STATES.get(e);
            if (s0 != null) {
                s0.wantGuard = false;
                if (s0.guarding) {
                    stopGuard(e, s0, now(e));
                    // The hook fires only if a guard was actually lowered.
                    moved(e, Move.GUARD_UP);
                }
            }
            return;
        }
        if (!e.method_5805() || e.method_7325() || !enabled(e)) return;
        State s = state(e);
        // Stagger or an active technique swallows every other move, including dodge.
        if (s.stagger > 0 || busy(e)) return;
        long now = now(e);
        // Hooks see ATTACK and GUARD_DOWN even if the attack is then refused below; DODGE is
        // reported by dodge only when the dodge goes through.
        if (m == Move.ATTACK || m == Move.GUARD_DOWN) moved(e, m);
        switch (m) {
            case ATTACK -> {
                // Attacks need bare hands and are ignored while guarding.
                if (!FightMode.bareHanded(e) || s.guarding) return;
                // A just press needs the client flag, no earlier press since the last landed hit,
                // and the server-side timing check.
                boolean just = validJust && !s.pressedSinceHit && validJust(e, s, now);
                // Only players set pressedSinceHit, so NPC just presses are not limited this way.
                if (e instanceof class_1657) s.pressedSinceHit = true;
                // A positive result from press starts that step immediately through begin.
                int go = s.combo.press(just, c().comboChainTicks);
                if (go > 0) begin(e, s, go);
            }
            case GUARD_DOWN -> {
                // Hold to guard; the parry window opens when guard goes up.
                s.wantGuard = true;
                // Guard rises now only if the combo can be cancelled; otherwise wantGuard lets
                // tick raise it once the body is free.
                if (s.combo.cancelable()) startGuard(e, s, now);
            }
            case DODGE -> dodge(e, s, steer, now);
            default -> {
            }
        }
    }

    static boolean validJust(class_1309 e, State s, long now) {
        // Ticks since the last landed hit, which is what the just window is measured from.
        long d = now - s.lastHit;
        // Players get ping tolerance: +1 tick per 50ms of latency, capped.
        int tol = e instanceof class_3222 p
                ? class_3532.method_15340(6 + p.field_13967 / 50, 6, 12) : 6;
        // A just press must come 2 to tol ticks after the last landed hit, from a technique user
        // whose next combo step is 2 or later. For example, a player with 150 ms latency gets tol
        // = 6 + 3 = 9; at 400 ms the sum is 14, capped to 12.
        return Techniques.of(e) != null && s.combo.next(c().comboChainTicks) >= 2
                && d >= 2 && d <= tol;
    }

    // ── Black Flash ─────────────────────────────────────────────────────

    /** Rolls a Black Flash for a chained swing; the zone rate applies while
     *  the zone is active. */
    public static boolean rollBlackFlash(class_1309 e, float normal, float zoneBf) {
        // Calls state(), so rolling creates a State for the entity if it has none.
        State s = state(e);
        // Only technique users on a chained swing, with next step 2 or later, can roll.
        if (Techniques.of(e) == null || s.combo.next(c().comboChainTicks) < 2) return false;
        return e.method_6051().method_43057() < blackFlashChance(e, normal, zoneBf, now(e) <= s.zoneUntil);
    }

    /** Per-entity Black Flash affinity, scaling both chance and window. */
    public static ToDoubleFunction<class_1309> blackFlashAffinity = e -> 1.0;

    /** Black Flash chance: the base rate, raised toward the zone rate while
     *  in zone, scaled by rate and affinity. */
    public static float blackFlashChance(@Nullable class_1309 e,
                                         float normal, float zoneRate, boolean zone) {
        // Example with rate 1 and affinity 1: normal 0.1, zoneRate 0.5 and zone boost 0.5 give
        // (0.1 + 0.4 * 0.5) = 0.3 in zone and 0.1 outside it. A zoneRate below normal adds
        // nothing.
        return (normal + (zone ? Math.max(0, zoneRate - normal) * bfZoneBoost() : 0)) * bfRate()
                * (e == null ? 1f : (float) blackFlashAffinity.applyAsDouble(e));
    }

    /** Black Flash timing window in ms, widened in zone and scaled by rate
     *  and affinity. */
    public static double blackFlashWindowMs(@Nullable class_1309 e, boolean zone) {
        QuateroConfig c = c();
        // Follows the same formula as the chance. For example, a 100 ms window, a 300 ms zone
        // window and boost 0.5 give 200 ms in zone before rate and affinity scaling.
        return (double) (c.blackFlashWindowMs
                + (zone ? Math.max(0, c.blackFlashZoneWindowMs - c.blackFlashWindowMs) * bfZoneBoost() : 0))
                * bfRate() * (e == null ? 1f : blackFlashAffinity.applyAsDouble(e));
    }

    /** Black Flash tuning; Fb1232Break "bf" forces fixed values. */
    public static float bfMul() {
        // bfMul multiplies the damage dealt to the primary target of a Black Flash swing in
        // strike.
        return Fb1232Break.on("bf") ? 2.5f : c().blackFlashMul;
    }
    public static float bfRate() {
        return Fb1232Break.on("bf") ? 0.25f : c().blackFlashRate;
    }
    public static float bfZoneBoost() {
        return Fb1232Break.on("bf") ? 0.25f : c().blackFlashZoneBoost;
    }

    // ── Chain skeleton ──────────────────────────────────────────────────

    private static void begin(class_1309 e, State s, int step) {
        // The step's clip always starts; the lunge part is skipped when the step distance is 0 or
        // less.
        Net.anim(e, comboClip(e, step), 0, true, "");
        // Players use comboStepPlayer unless FbBreak.on("lunge") is true, in which case they get
        // the NPC distance.
        double lunge = e instanceof class_1657 && !FbBreak.on("lunge")
                ? c().comboStepPlayer : c().comboStepNpc;
        if (lunge <= 0) return;
        // The lunge check uses the step-1 cone, not the current step's cone.
        List<class_1309> hits = targets(e);
        // NPCs do not lunge at big targets.
        if (!hits.isEmpty() && !(e instanceof class_1657)
                && hits.get(0).method_6063() >= 100) return;
        // Lunge only when no target is already close.
        if (hits.isEmpty() || hits.get(0).method_5739(e) > 1.6) {
            // The push follows the flat aim direction with length lunge and adds no vertical
            // component.
            class_243 v = flat(aim(e)).method_1021(lunge);
            e.method_5762(v.field_1352, 0, v.field_1350);
            e.field_6037 = true;
            // Counts each player lunge that actually pushed the entity.
            if (e instanceof class_1657) playerLunges++;
        }
    }

    /** Count of player lunges. */
    public static int playerLunges;

    private static void startGuard(class_1309 e, State s, long now) {
        // A second call while guarding does nothing, so it cannot reopen the parry window.
        if (s.guarding) return;
        // Raising guard cancels any combo in progress.
        s.combo.cancel();
        s.guarding = true;
        // The parry window opens only if guard was lowered more than parryLockout ticks ago. With
        // a lockout of 10 and guard lowered 5 ticks back, parryUntil becomes -1, so quickly
        // re-raising guard gives no parry.
        s.parryUntil = now - s.guardUpAt > c().parryLockout ? now + c().parryTicks : -1;
        Net.anim(e, guardClip(e), -1, true, "");
    }

    private static void stopGuard(class_1309 e, State s, long now) {
        s.guarding = false;
        // Records the drop time that startGuard and tick compare against parryLockout.
        s.guardUpAt = now;
        s.parryUntil = -1;
        Net.anim(e, "", 0, true, ""); // stop the hold clip
    }

    private static void dodge(class_1309 e, State s, int input, long now) {
        QuateroConfig c = c();
        // A running cooldown or a combo that cannot be cancelled refuses the dodge with no side
        // effects.
        if (s.dodgeCd > 0 || !s.combo.cancelable()) return;
        boolean air = !e.method_24828();
        if (air && s.airUsed) return; // one reposition per leap
        JujutsuData d = Techniques.of(e) != null ? Techniques.data(e) : null;
        // A successful tryPay of dodgeCost gives dodgeCooldown; entities without a technique, or
        // unable to pay, get dodgeCooldownNoCe.
        s.dodgeCd = (d != null && d.tryPay(c.dodgeCost)) ? c.dodgeCooldown : c.dodgeCooldownNoCe;
        // Marks the air dodge as used; tick clears the flag on landing.
        s.airUsed |= air;
        s.combo.cancel();
        if (s.guarding) stopGuard(e, s, now);
        s.wantGuard = false;
        s.iframes = c.dodgeIframes;
        // Each new dodge re-arms the just-dodge reward.
        s.justUsed = false;
        class_243 fwd = class_243.method_1030(0, e.method_36454());
        class_243 right = new class_243(-fwd.field_1350, 0, fwd.field_1352);
        // Input bits: 1 forward, 2 back, 4 left, 8 right.
        int f = (input & 1) - (input >> 1 & 1);
        // For example, input 1|8 = 9 gives f 1 and r 1, a diagonal forward-right dash, while 1|2
        // cancels to f 0.
        int r = (input >> 3 & 1) - (input >> 2 & 1);
        class_243 dir = fwd.method_1021(f).method_1019(right.method_1021(r));
        // With no net direction (no keys, or only opposing keys) the dash uses a direction derived
        // from fwd, and f = -1 selects the back clip.
        if (dir.method_1027() < 1e-4) {
            dir = fwd.method_22882();
            f = -1;
        }
        // Air dashes use dodgeAirImpulse and ground dashes use dodgeImpulse, both along the
        // normalised direction.
        class_243 dash = dir.method_1029().method_1021(air ? c.dodgeAirImpulse : c.dodgeImpulse);
        // Airborne dodges keep the current vertical speed, but at least 0.05; ground dodges use
        // dodgeUp instead.
        e.method_18800(dash.field_1352, air ? Math.max(e.method_18798().field_1351, 0.05) : c.dodgeUp, dash.field_1350);
        e.field_6037 = true;
        // The clip suffix follows the dominant axis, with forward/back winning ties; f 1, r 1
        // gives dodge_f, and f 0, r -1 gives dodge_l.
        String name = "combat:dodge_" + ((f != 0 && (r == 0 || Math.abs(f) >= Math.abs(r)))
                ? (f > 0 ? "f" : "b") : (r > 0 ? "r" : "l"));
        Net.anim(e, name, 0, true, "");
        // DODGE feedback names the dodger as both the victim and the other entity.
        impact(e, e, DODGE, 1, s, "");
        sound(e, S_DODGE, 0.8f, 1.0f);
        moved(e, Move.DODGE);
    }

    // ── Hits ────────────────────────────────────────────────────────────

    private static void strike(class_1309 e, State s, long now) {
        QuateroConfig c = c();
        int step = s.combo.step;
        List<class_1309> hits = targets(e, step);
        // A swing with no targets costs no CE, consumes no counter and changes no chain or zone
        // state.
        if (hits.isEmpty()) return;
        class_1309 first = hits.get(0);
        boolean just = s.combo.just;
        // The counter window from a parry or just dodge boosts this swing and is consumed below,
        // but only when there are targets.
        boolean counter = now <= s.counterUntil;
        boolean zone = now <= s.zoneUntil;
        float reinforce = reinforce(e);
        Weapon weapon = weaponOf(e);
        boolean ce = weapon == null || !weapon.noCe();
        JujutsuData d = Techniques.of(e) != null ? Techniques.data(e) : null;
        // CE is charged once per swing that has targets, before any hit is resolved, and only for
        // CE weapons or bare hands.
        if (d != null && ce) d.tryPay(c.ceHitCost);
        // Base is FightMode.bareAttack when the attribute check passes, otherwise 1; a weapon
        // bonus below 0 adds nothing.
        float base = e.method_6127().method_27306(class_5134.field_23721) ? FightMode.bareAttack(e) : 1;
        if (weapon != null) base += Math.max(0, weapon.bonus(e));
        // Only players with technique data on a CE weapon get the fist bonus, scaled by
        // reinforcement and Techniques.guardScale.
        float damage = base + (e instanceof class_1657 && d != null && ce
                ? c.ceFistBonus * reinforce * Techniques.guardScale(e, null) : 0);
        // The step index is clamped into comboMul, so later steps reuse the last entry. For
        // example, comboMul {1, 1.1, 1.2, 1.6} at step 4 with counterMul 1.5 and zoneDamage 0.2
        // gives 1.6 * 1.5 * 1.2 = 2.88.
        float mul = c.comboMul[class_3532.method_15340(step - 1, 0, c.comboMul.length - 1)]
                * (counter ? c.counterMul : 1) * (zone ? 1 + c.zoneDamage : 1);
        // The first swing with targets consumes the counter, even if none of its hits land.
        if (counter) s.counterUntil = -1;
        boolean landed = false, flashed = false;
        for (class_1309 t : hits) {
            // Only the primary target of a just press takes the Black Flash.
            boolean bf = just && t == first;
            // Each target gets the same damage, except that the Black Flash target also takes
            // bfMul.
            if (hit(e, t, damage * mul * (bf ? bfMul() : 1), step, bf, s)) {
                landed = true;
                flashed |= bf;
            }
        }
        // When every hit was refused or parried, nothing below runs, so lastHit, pressedSinceHit
        // and the zone stay as they were.
        if (!landed) return;
        s.lastHit = now;
        s.pressedSinceHit = false;
        markCombat(e);
        // A landed Black Flash opens or extends the zone, counts toward the streak and refunds
        // blackFlashCe times the entity's max CE.
        if (flashed) {
            s.zoneUntil = now + c.zoneTicks;
            s.flashes++;
            if (d != null) d.refund(d.max() * c.blackFlashCe);
        }
    }

    private static boolean hit(class_1309 e, class_1309 t, float amount, int step, boolean bf, State s) {
        Weapon weapon = weaponOf(e);
        // A weapon-provided source wins; otherwise players and non-players get different default
        // sources.
        class_1282 custom = weapon == null ? null : weapon.source(e);
        class_1282 src = custom != null ? custom
                : e instanceof class_1657 p ? e.method_48923().method_48802(p)
                : e.method_48923().method_48812(e);
        // The technique layer adjusts the amount before any NPC-versus-player conversion.
        float dealt = Techniques.onMelee(e, t, amount);
        float nominal = -1;
        // For NPC hits on players, nominal is the bare-multiplied amount after difficulty scaling,
        // while dealt becomes the pre-armor value from npcVsPlayer.
        if (!(e instanceof class_1657) && t instanceof class_1657 victim) {
            nominal = difficultyScale(victim, src, dealt * c().npcVsPlayerBareMul);
            dealt = npcVsPlayer(victim, src, dealt);
        }
        class_243 velocity = t.method_18798();
        t.field_6008 = 0;
        // Publishes the swing so that callbacks during the damage call can mark it guarded or
        // parried and can recognise a Black Flash.
        Hit hit = new Hit(e, step, nominal);
        hit.bf = bf;
        CURRENT = hit;
        boolean hurt;
        try {
            hurt = t.method_5643(src, dealt);
        } finally {
            CURRENT = null;
        }
        // Replaces the victim's recorded damage with the nominal value, but only when the hit went
        // through.
        if (hurt && nominal >= 0 && t instanceof LastDamageAccess access) {
            access.quatero$setLastDamageTaken(nominal);
        }
        // A refused or parried hit counts as not landed: no knockback, no flinch and no feedback.
        if (!hurt || hit.parried) return false;
        // Knockback is applied from the swing, not from the vanilla hurt.
        t.method_18799(velocity);
        Techniques.onMeleeLanded(e, t, dealt, bf);
        e.method_6114(t);
        class_243 away = flat(t.method_19538().method_1020(e.method_19538()));
        // While FbBreak.on("lunge") is true, a fixed table replaces the configured knockback.
        float[] kb = FbBreak.on("lunge") ? new float[]{0.15f, 0.15f, 0.15f, 1.2f} : c().comboKnockback;
        // A Black Flash uses a fixed strength of 1.5; otherwise the step picks from kb with
        // clamping. The weapon multiplier applies in both cases.
        t.method_6005((bf ? 1.5 : kb[class_3532.method_15340(step - 1, 0, kb.length - 1)])
                * (weapon == null ? 1f : weapon.knockbackMul(step)), -away.field_1352, -away.field_1350);
        t.field_6037 = true;
        // Only a player's non-final, non-Black-Flash hit on a non-player flinches the target,
        // raising its flinch to at least comboFlinchTicks and creating its state if needed.
        if (step < 4 && !bf && e instanceof class_1657 && !(t instanceof class_1657) && c().comboFlinchTicks > 0
                && !FbBreak.on("lunge")) {
            State ts = state(t);
            ts.flinch = Math.max(ts.flinch, c().comboFlinchTicks);
            if (t instanceof class_1308 mob) mob.method_5942().method_6340();
        }
        String technique = techniqueId(e);
        // Black Flash feedback carries zoneTicks and the streak including this flash, because
        // strike only increments flashes after all hits resolve.
        if (bf) {
            impact(t, e, BLACK_FLASH, dealt, null, technique, c().zoneTicks, s.flashes + 1);
            sound(t, S_BLACK_FLASH, 2.0f, 1.0f);
        } else if (!hit.guarded) {
            impact(t, e, step == 4 ? HEAVY : HIT, dealt, null, technique);
            sound(t, step == 4 ? S_HEAVY : S_HIT, step == 4 ? 1.2f : 0.9f,
                    0.9f + t.method_6051().method_43057() * 0.2f);
        }
        return true;
    }

    /** NPC damage against a player, so that after armor the player takes the
     *  bare-multiplied damage softened by the armor exponent. */
    public static float npcVsPlayer(class_1657 t, class_1282 src, float raw) {
        QuateroConfig c = c();
        float scaled = raw * c.npcVsPlayerBareMul;
        // Raw values of zero, below zero or NaN skip the armour calculation and return the plain
        // scaled value.
        if (!(raw > 0)) return scaled;
        // Sources with the first tag ignore armour; sources with either of the other two tags skip
        // enchantment protection.
        float armor = src.method_48789(class_8103.field_42241) ? 0 : t.method_6096();
        float tough = (float) t.method_26825(class_5134.field_23725);
        int epf = !src.method_48789(class_8103.field_42243) && !src.method_48789(class_8103.field_42245)
                ? class_1890.method_8219(t.method_5661(), src) : 0;
        // When armour and enchantments would not reduce raw, the plain scaled value is returned.
        float left = armorLeft(raw, armor, tough, epf);
        if (left >= raw) return scaled;
        // The target is the difficulty-scaled bare value times (left/raw)^npcVsPlayerArmorExp. For
        // example, raw 10 leaving 6, exponent 0.5 and a scaled value of 10 give about 10 * 0.775 =
        // 7.75.
        float target = difficultyScale(t, src, scaled) * (float) Math.pow(left / raw, c.npcVsPlayerArmorExp);
        // Bisect for the pre-armor damage that leaves the target amount.
        float lo = 0;
        // The search covers 0 to 25 times the target; if even the top bound leaves less than the
        // target, the result is that top bound.
        float hi = target * 25;
        for (int i = 0; i < 32; i++) {
            float mid = (lo + hi) / 2;
            // The bisection relies on armorLeft rising with its input; 32 halvings narrow the
            // interval to well below float precision.
            if (armorLeft(mid, armor, tough, epf) < target) lo = mid;
            else hi = mid;
        }
        // hi is converted back through difficultyUnscale, so the returned value lands on hi once
        // difficulty scaling is applied to it.
        return difficultyUnscale(t, src, hi);
    }

    public static float difficultyScale(class_1657 t, class_1282 src, float x) {
        // Only sources for which method_5514 is true are scaled.
        if (!src.method_5514()) return x;
        return switch (t.method_37908().method_8407()) {
            // With field_5805, x 6 gives min(4, 6) = 4 and x 1 gives min(1.5, 1) = 1; with
            // field_5807, x 6 gives 9.
            case field_5805 -> Math.min(x / 2 + 1, x);
            case field_5807 -> x * 3 / 2;
            default -> x;
        };
    }

    /** Inverse of difficultyScale. */
    public static float difficultyUnscale(class_1657 t, class_1282 src, float y) {
        if (!src.method_5514()) return y;
        return switch (t.method_37908().method_8407()) {
            // Inverts the field_5805 branch: outputs up to 2 came from the identity side and
            // larger ones from x/2 + 1, so y 4 gives 2 * (4 - 1) = 6.
            case field_5805 -> y <= 2 ? y : 2 * (y - 1);
            case field_5807 -> y * 2 / 3;
            default -> y;
        };
    }

    public static float armorLeft(float x, float armor, float tough, int epf) {
        // Armour reduction runs first and enchantment protection second; each is skipped when its
        // value is zero.
        if (armor > 0) x = class_1280.method_5496(x, armor, tough);
        return epf > 0 ? class_1280.method_5497(x, epf) : x;
    }

    private static String techniqueId(class_1309 e) {
        Technique technique = Techniques.of(e);
        // Returns an empty string when there is no technique; the id is sent inside impact
        // feedback.
        return technique == null ? "" : technique.id().toString();
    }

    public static boolean blackFlash(class_1282 src) {
        Hit hit = CURRENT;
        // True only during the damage call of a Black Flash swing, and only for a source whose
        // attacker is that swing's attacker.
        return hit != null && hit.bf && src.method_5529() == hit.attacker;
    }

    public static float interruptAmount(class_1282 src, float amount) {
        Hit hit = CURRENT;
        // Returns the nominal amount of an in-flight NPC-versus-player hit. Other damage goes to
        // nominalHook, or is returned unchanged when no hook is set.
        if (hit != null && hit.nominal >= 0 && src.method_5529() == hit.attacker) return hit.nominal;
        NominalHook hook = nominalHook;
        return hook == null ? amount : hook.nominal(src, amount);
    }

    public static void nominalHook(@Nullable NominalHook h) {
        nominalHook = h;
    }

    // ── Defense ─────────────────────────────────────────────────────────

    /** False cancels the damage: staggered attackers, dodged or parried hits. */
    public static boolean allowDamage(class_1309 v, class_1282 src, float amount) {
        // Sources with either of these tags always pass, before stagger, dodge or parry are
        // checked.
        if (src.method_48789(JujutsuTags.PULSE) || src.method_48789(class_8103.field_42242)) return true;
        // Damage from a staggered attacker is cancelled against any victim other than itself.
        if (src.method_5529() instanceof class_1309 attacker && attacker != v && staggered(attacker)) return false;
        State s = STATES.get(v);
        if (s == null) return true;
        long now = now(v);
        // During iframes only dodgeable damage is cancelled; the first such hit that has an
        // attacker also triggers the just dodge, once per dodge.
        if (s.iframes > 0) {
            if (!dodgeable(src)) return true;
            if (!s.justUsed && src.method_5529() != null) justDodge(v, s, src, now);
            return false;
        }
        // A parry needs an active guard, an open window, a frontal source and no UNGUARDABLE tag;
        // parry then closes the window, so one guard raise gives one parry.
        if (s.guarding && now <= s.parryUntil && fromFront(v, src) && !src.method_48789(JujutsuTags.UNGUARDABLE)) {
            parry(v, s, src, now);
            return false;
        }
        return true;
    }

    private static boolean dodgeable(class_1282 src) {
        // Damage is dodgeable when it carries the tag or type checked here, or when it is a direct
        // hit whose source entity is the attacker itself.
        if (src.method_48789(class_8103.field_42247) || src.method_49708(class_8111.field_42333)) return true;
        class_1297 attacker = src.method_5529();
        return attacker instanceof class_1309 && src.method_5526() == attacker;
    }

    /** Applies guard and CE reinforcement to incoming damage. */
    public static float defend(class_1309 v, class_1282 src, float amount, float raw) {
        // Zero or negative damage is returned untouched and marks no combat.
        if (amount <= 0) return amount;
        QuateroConfig c = c();
        // For an in-flight NPC-versus-player hit, guard drain uses the nominal value instead of
        // the raw argument.
        if (CURRENT != null && CURRENT.attacker == src.method_5529() && CURRENT.nominal >= 0) raw = CURRENT.nominal;
        markCombat(v);
        // markCombat ignores null and non-technique attackers, so environmental damage only marks
        // the victim.
        if (src.method_5529() != v) markCombat(src.method_5529());
        State s = STATES.get(v);
        // Frontal, guardable damage drains guardHp by raw, doubled for a step-4 combo hit, and
        // cuts amount by guardCut, or guardCutNoCe without reinforcement. For example, a heavy raw
        // 8 drains 16, and guardCut 0.7 leaves 30% of amount.
        if (s != null && s.guarding && fromFront(v, src) && !src.method_48789(JujutsuTags.UNGUARDABLE)) {
            boolean reinforced = reinforce(v) > 0;
            boolean heavy = CURRENT != null && CURRENT.attacker == src.method_5529() && CURRENT.step == 4;
            s.guardHp -= raw * (heavy ? 2 : 1);
            amount *= 1 - (reinforced ? c.guardCut : c.guardCutNoCe);
            if (CURRENT != null && CURRENT.attacker == src.method_5529()) CURRENT.guarded = true;
            class_1297 attacker = src.method_5529();
            // A break clamps the bar to 0, drops guard and guard intent, and staggers for
            // guardBreakTicks; BREAK feedback replaces GUARD.
            if (s.guardHp <= 0) {
                s.guardHp = 0;
                stopGuard(v, s, now(v));
                s.wantGuard = false;
                impact(v, attacker, BREAK, raw, s, techniqueId(v));
                sound(v, S_BREAK, 1.2f, 1.0f);
                stagger(v, c.guardBreakTicks);
            } else {
                impact(v, attacker, GUARD, raw, s, techniqueId(v));
                sound(v, S_GUARD, 1.0f, 0.9f + v.method_6051().method_43057() * 0.2f);
            }
        }
        float reinforce = reinforce(v);
        // CE reinforcement applies after guard, so the two cuts stack. For example, 3 left after
        // guard, reinforce 0.5, a defense factor of 0.6 and guardScale 1 block 0.9 and leave 2.1.
        if (reinforce > 0 && !exempt(v, src, raw)) {
            float mobDef = v instanceof HasCeDef def ? def.ceDef() : c.ceDefenseMob;
            float blocked = amount * reinforce * (v instanceof class_1657 ? c.ceDefensePlayer : mobDef)
                    * Techniques.guardScale(v, src);
            JujutsuData d = Techniques.data(v);
            // Drain is clamped at 0. A reinforce above 0 already implies that technique data
            // exists here.
            d.ce = Math.max(0, d.ce - blocked * c.ceDrainPerHp);
            amount -= blocked;
        }
        return amount;
    }

    static boolean exempt(class_1309 v, class_1282 src, float raw) {
        // These sources bypass CE reinforcement: technique damage, the second tag, any hit of at
        // least twice the victim's max health, and direct sources whose entity type is tagged
        // TECHNIQUE_ENTITY. For example, raw 40 against 20 max health is exempt.
        return src.method_48789(JujutsuTags.TECHNIQUE) || src.method_48789(class_8103.field_42242)
                || raw >= v.method_6063() * 2 || src.method_5526() != null
                && src.method_5526().method_5864().method_20210(JujutsuTags.TECHNIQUE_ENTITY);
    }

    static boolean fromFront(class_1309 v, class_1282 src) {
        // Damage without a position never counts as frontal, so it can be neither guarded nor
        // parried.
        class_243 pos = src.method_5510();
        if (pos == null) return false;
        class_243 to = flat(pos.method_1020(v.method_19538()));
        // A source at the victim's own horizontal position counts as frontal.
        if (to == class_243.field_1353) return true;
        // Players face by method_36454 and others by method_5791. A guardHalfAngle of 90 gives a
        // threshold of 0, accepting the whole front half.
        return to.method_1026(class_243.method_1030(0,
                v instanceof class_1657 ? v.method_36454() : v.method_5791()))
                >= Math.cos(Math.toRadians(c().guardHalfAngle));
    }

    private static void parry(class_1309 v, State s, class_1282 src, long now) {
        QuateroConfig c = c();
        s.parryUntil = -1;
        // Opens the counter window that boosts the next swing with targets in strike.
        s.counterUntil = now + c.counterTicks;
        JujutsuData d = Techniques.of(v) != null ? Techniques.data(v) : null;
        if (d != null) d.refund(c.parryCe);
        class_1297 attacker = src.method_5529();
        // Marks the in-flight swing so that hit treats it as not landed.
        if (CURRENT != null && CURRENT.attacker == attacker) CURRENT.parried = true;
        // Only direct melee staggers the attacker.
        if (attacker instanceof class_1309 living && src.method_5526() == attacker
                && !src.method_48789(class_8103.field_42247) && !src.method_49708(class_8111.field_42333)) {
            // Attackers counted as big by big() use staggerTicksBig instead of staggerTicks.
            stagger(living, big(living) ? c.staggerTicksBig : c.staggerTicks);
        }
        impact(v, attacker, PARRY, 1, s, techniqueId(v));
        sound(v, S_PARRY, 1.3f, 1.0f);
        Net.anim(v, "combat:parry", 0, false, guardClip(v));
    }

    private static void justDodge(class_1309 v, State s, class_1282 src, long now) {
        QuateroConfig c = c();
        // The flag is set first, so further hits during the same iframes give no extra refund or
        // counter.
        s.justUsed = true;
        s.counterUntil = now + c.counterTicks;
        JujutsuData d = Techniques.of(v) != null ? Techniques.data(v) : null;
        if (d != null) d.refund(c.justDodgeCe);
        impact(v, src.method_5529(), JUST, 1, s, techniqueId(v));
        sound(v, S_JUST, 1.0f, 1.0f);
    }

    static boolean big(class_1309 e) {
        // Either test alone makes the entity count as big; the result picks the parry stagger
        // length.
        return e.method_17681() >= 0.9f || e.method_6063() >= 100;
    }

    public static void stagger(class_1309 e, int ticks) {
        State s = state(e);
        // The longer of the current and new stagger wins, so a shorter stagger never cuts a
        // running one short.
        s.stagger = Math.max(s.stagger, ticks);
        // Staggering also drops guard, guard intent and the combo, and creates state if the entity
        // has none.
        if (s.guarding) stopGuard(e, s, now(e));
        s.wantGuard = false;
        s.combo.cancel();
        if (e instanceof class_1308 mob) mob.method_5942().method_6340();
        Net.anim(e, "combat:stagger", ticks, false, "");
    }

    // ── Feedback ────────────────────────────────────────────────────────

    private static void impact(class_1309 v, @Nullable class_1297 other, int kind, float strength, @Nullable State s,
                               String technique) {
        // This short form sends 0 for both extra fields.
        impact(v, other, kind, strength, s, technique, 0, 0);
    }

    private static void impact(class_1309 v, @Nullable class_1297 other, int kind, float strength, @Nullable State s,
                               String technique, int extra, int extra2) {
        // Guard fill as a percentage, or -1 when no state is passed; for example, 15 of 30 sends
        // 50.
        int guardPct = s == null ? -1 : (int) (100 * s.guardHp / guardMax(v));
        // The write order here is the layout the receiving side reads, so fields cannot be
        // reordered or dropped on one side only.
        Net.fx(v, 3, b -> {
            b.method_10804(kind);
            b.method_10804(other == null ? -1 : other.method_5628());
            b.writeFloat(strength);
            b.writeByte(guardPct);
            b.method_10814(technique);
            b.method_10804(extra);
            b.method_10804(extra2);
        });
    }

    private static void sound(class_1297 e, class_3414 s, float volume, float pitch) {
        // Played at the entity's position in its own world, on the class_3419.field_15248 channel.
        e.method_37908().method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(), s,
                class_3419.field_15248, volume, pitch);
    }

    /** CE bonus for weapon hits. */
    public static float weapon(class_1309 attacker, float amount) {
        // Client-side calls, bare hands and NO_CE_WEAPON all return amount unchanged, with no CE
        // cost.
        if (attacker.method_37908().field_9236 || FightMode.bareHanded(attacker) || NO_CE_WEAPON.test(attacker))
            return amount;
        float reinforce = reinforce(attacker);
        if (reinforce <= 0) return amount;
        // A reinforce above 0 guarantees technique data here. For example, ceWeaponMul 0.5 and
        // reinforce 0.4 turn 10 into 12.
        Techniques.data(attacker).tryPay(c().ceHitCost);
        markCombat(attacker);
        return amount * (1 + c().ceWeaponMul * reinforce);
    }

    /** Unscaled incoming damage of the current NPC hit. */
    public static float rawIncoming(class_1309 v, class_1282 src, float amount) {
        Hit hit = CURRENT;
        float bareMul = c().npcVsPlayerBareMul;
        // Undoes difficulty scaling for players and then the bare multiplier. For example, a
        // nominal of 9 for a player on field_5807 unscales to 6, and dividing by a bareMul of 2
        // gives 3. Self-hits and a bareMul of 0 or less return amount.
        if (hit != null && !(hit.nominal < 0) && hit.attacker == src.method_5529() && hit.attacker != v
                && bareMul > 0) {
            return (v instanceof class_1657 p ? difficultyUnscale(p, src, hit.nominal) : hit.nominal) / bareMul;
        }
        return amount;
    }

    public static boolean breakGuard(class_1309 v, class_1282 src) {
        State s = STATES.get(v);
        // Only a guarding entity hit from the front can break; otherwise it returns false and
        // changes nothing.
        if (s == null || !s.guarding || !fromFront(v, src)) return false;
        float guardHp = s.guardHp;
        s.guardHp = 0;
        stopGuard(v, s, now(v));
        s.wantGuard = false;
        // The feedback strength is the guard that was left before the break, at least 1.
        impact(v, src.method_5529(), BREAK, Math.max(1, guardHp), s, techniqueId(v));
        sound(v, S_BREAK, 1.2f, 1.0f);
        stagger(v, c().guardBreakTicks);
        return true;
    }
}
