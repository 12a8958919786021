/*
 * Keeps a registry of techniques keyed by id and works out, for each entity, a home technique
 * (JujutsuData.technique) and an optional lent one (JujutsuData.lent); of() returns the lent
 * technique whenever both are set and the lent id resolves. Most behaviour is delegated to static
 * lists of provider interfaces that other code appends to. Scaling providers are folded by
 * multiplying or by taking a minimum, while lock, gate and hold lists stop at the first hit. Hooks
 * such as busy, interrupt, onMelee and signingDomain call the home technique first and the live
 * one only when it is a different object. tick() walks every server world on each call, ticking
 * techniques and regenerating CE, and sync() writes the resolved state to a player over Net.SYNC.
 */
package net.quatero.jujutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.combat.FightMode;
import net.quatero.domain.DomainManager;
import net.quatero.entity.JujutsuNpc;
import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1676;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_270;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3966;
import net.minecraft.class_6025;
import net.minecraft.class_7923;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime glue for techniques.
 * - distinguishes the technique a caster comes from vs the one currently loaded
 *   (lending mechanic), and restores the home technique when a lend drops
 * - claims a technique's damage types for attribution
 * - runs the registered provider hooks
 */
public final class Techniques {
    /**
     * Holds only static members, so instances are never created.
     */
    private Techniques() {}

    /**
     * LinkedHashMap keeps insertion order, so ids() and selectableIds() list techniques in the
     * order register() was first called for each id.
     */
    private static final Map<class_2960, Technique> REGISTRY = new LinkedHashMap<>();

    public static <T extends Technique> T register(T t) {
        // A second technique with the same id replaces the earlier value but keeps its original
        // position in iteration order. The argument is returned so that a field can be initialised
        // in the same expression.
        REGISTRY.put(t.id(), t);
        return t;
    }

    /**
     * Both a null id and an unregistered id give null.
     */
    public static @Nullable Technique get(@Nullable class_2960 id) {
        return id == null ? null : REGISTRY.get(id);
    }

    /**
     * Returns the map's live key-set view rather than a copy, so it also shows techniques
     * registered later.
     */
    public static Set<class_2960> ids() {
        return REGISTRY.keySet();
    }

    public static boolean selectable(@Nullable class_2960 id) {
        Technique t = get(id);
        return t != null && t.selectable();
    }

    /**
     * Builds a fresh list on each call, in registry order.
     */
    public static List<class_2960> selectableIds() {
        List<class_2960> out = new ArrayList<>();
        for (Map.Entry<class_2960, Technique> e : REGISTRY.entrySet()) {
            if (e.getValue().selectable()) out.add(e.getKey());
        }
        return out;
    }

    /**
     * Null when no JujutsuData is attached to the entity.
     */
    public static @Nullable JujutsuData data(class_1309 e) {
        return e.getAttached(Quatero.JUJUTSU);
    }

    /**
     * The lent technique wins only while a home id is also set. A lent id that no longer resolves
     * falls back to the home technique instead of returning null; for example, technique=a and
     * lent=b with b unregistered gives get(a).
     */
    public static @Nullable Technique of(class_1309 e) {
        JujutsuData d = data(e);
        if (d == null) return null;
        if (d.lent != null && d.technique != null) {
            Technique lent = get(d.lent);
            if (lent != null) return lent;
        }
        return get(d.technique);
    }

    /**
     * Ignores any lend and reads only the stored home id.
     */
    public static @Nullable Technique home(class_1309 e) {
        JujutsuData d = data(e);
        return d == null ? null : get(d.technique);
    }

    /**
     * Sentinel a BodyProvider can return to force body() to null instead of falling through to the
     * next provider or to home().
     */
    public static final class_2960 NO_BODY = new class_2960("quatero", "no_body");

    private static final List<BodyProvider> BODY = new ArrayList<>();

    public static void bodyProvider(BodyProvider p) {
        BODY.add(p);
    }

    /**
     * Providers are asked in registration order, and the first non-null id decides. NO_BODY maps
     * to null, and an unregistered id also gives null through get(). Only when every provider
     * returns null does the result fall back to the home technique.
     */
    public static @Nullable Technique body(class_1309 e) {
        for (BodyProvider p : BODY) {
            class_2960 id = p.body(e);
            if (id != null) return NO_BODY.equals(id) ? null : get(id);
        }
        return home(e);
    }

    /**
     * Checks exactly the same conditions as of(), so this is true precisely when of() returns the
     * lent technique rather than the home one.
     */
    public static boolean lent(class_1309 e) {
        JujutsuData d = data(e);
        return d != null && d.lent != null && d.technique != null && get(d.lent) != null;
    }

    /**
     * input() and syncedView() use this to pick the technique that receives or reports a slot.
     * LEND_BREAK is read once, when the class loads.
     */
    public static @Nullable Technique forSlot(class_1309 e, Technique.Slot slot) {
        // The DOMAIN slot resolves to the home technique during a lend unless "domain" is among
        // the quatero.lendBreak flags. Every other slot uses the lent technique.
        return slot == Technique.Slot.DOMAIN && !LEND_BREAK.contains("domain") ? home(e) : of(e);
    }

    /**
     * The quatero.lendBreak property is split on commas. The flags read here are "domain" and
     * "fill", and without the property neither is set.
     */
    private static final Set<String> LEND_BREAK = Set.copyOf(List.of(System.getProperty("quatero.lendBreak", "").split(",")));

    /**
     * Lends in COPY mode.
     */
    public static boolean lend(class_1309 e, class_2960 id) {
        return lend(e, id, LendMode.COPY);
    }

    /**
     * Returning null defers to the next registered provider. See body() for how the returned id is
     * used.
     */
    public interface BodyProvider {
        @Nullable class_2960 body(class_1309 e);
    }

    /**
     * Stored on JujutsuData during a lend. lendMode() reports COPY whenever nothing is lent, so
     * VESSEL and BRAIN are only visible while a lend is active.
     */
    public enum LendMode {
        COPY,
        VESSEL,
        BRAIN
    }

    public interface LendScaleProvider {
        float lendScale(class_1309 e);
    }

    // something is holding the body; refuses new actions
    public interface BodyHold {
        /**
         * Consulted by bodyHeld(); one true result is enough to block a press in input() and to
         * make busy() true.
         */
        boolean held(class_1309 e);
    }

    public interface MasteryProvider {
        /**
         * Results are combined by minimum and clamped to [0,1] in mastery().
         */
        float mastery(class_1309 e);
    }

    public interface GuardScaleProvider {
        /**
         * src may be null. Results are clamped below at 0 and multiplied in guardScale().
         */
        float guardScale(class_1309 e, @Nullable class_1282 src);
    }

    public interface IncomingDamageProvider {
        /**
         * Receives the amount already changed by the providers registered before it, so
         * registration order affects the result.
         */
        float modify(class_1309 e, class_1282 src, float amount);
    }

    public interface RegenScaleProvider {
        /**
         * Each result is clamped to [0,1] in regenScale(), so a provider can slow regeneration but
         * not speed it up.
         */
        float regenScale(class_1309 e);
    }

    public interface OutputProvider {
        /**
         * Results are multiplied in output(). NaN and negative values are ignored.
         */
        float output(class_1309 e);
    }

    // growth cap in [0,1] - the binding floor among providers (1 = unrestricted)
    public interface GrowthProvider {
        float growth(class_1309 e);
    }

    // true = swallow this press entirely
    public interface InputLock {
        boolean locked(class_1309 e, Technique.Slot slot, boolean alt);
    }

    // notified after a press survives every lock and gate, before it reaches the technique
    public interface InputHook {
        void onInput(class_1309 e, Technique.Slot slot, boolean alt);
    }

    /**
     * Returns COPY when there is no data, nothing is lent, or no mode is stored, so a mode left
     * over from an earlier lend is never reported.
     */
    public static LendMode lendMode(class_1309 e) {
        JujutsuData d = data(e);
        return d == null || d.lent == null || d.lentMode == null ? LendMode.COPY : d.lentMode;
    }

    public static boolean lend(class_1309 e, class_2960 id, LendMode mode) {
        JujutsuData d = data(e);
        Technique t = get(id);
        // Fails when the entity has no data or no home technique, when the id is unregistered, or
        // when it names the home technique itself.
        if (d == null || d.technique == null || t == null || id.equals(d.technique)) return false;
        // Re-lending the id that is already lent only updates the mode; onLent and sync are
        // skipped.
        if (id.equals(d.lent)) { d.lentMode = mode; return true; }
        Technique oldLent = d.lent == null ? null : get(d.lent);
        // d.lent is cleared before onReturned runs, so during that callback of(e) already resolves
        // to the home technique.
        d.lent = null;
        if (oldLent != null) oldLent.onReturned(e);
        d.lentMode = mode;
        d.lent = id;
        // With the "fill" flag, CE is topped up to d.max() before onLent runs.
        if (LEND_BREAK.contains("fill")) d.ce = d.max();
        t.onLent(e);
        // The client state is pushed only for class_3222 entities; other entities get no sync.
        if (e instanceof class_3222 sp) sync(sp);
        return true;
    }

    /**
     * Does nothing when nothing is lent. The mode is reset to COPY, and d.lent is cleared before
     * onReturned, in the same order as lend().
     */
    public static void unlend(class_1309 e) {
        JujutsuData d = data(e);
        if (d == null || d.lent == null) return;
        Technique t = get(d.lent);
        d.lent = null;
        d.lentMode = LendMode.COPY;
        if (t != null) t.onReturned(e);
        // Sync is skipped when method_31481 reports true, the same check tick() uses to skip
        // entities.
        if (e instanceof class_3222 sp && !sp.method_31481()) sync(sp);
    }

    /**
     * Maps a damage-type id string to the technique that claimed it. A later claim for the same
     * type overwrites the earlier owner.
     */
    private static final Map<String, class_2960> TYPE_OWNER = new HashMap<>();

    public static void claimDamageTypes(class_2960 technique, Collection<String> types) {
        for (String t : types) TYPE_OWNER.put(t, technique);
    }

    /**
     * Null for any type no technique has claimed.
     */
    public static @Nullable class_2960 typeOwner(String typeId) {
        return TYPE_OWNER.get(typeId);
    }

    private static final List<LendScaleProvider> LEND_SCALE = new ArrayList<>();

    public static void lendScaleProvider(LendScaleProvider p) {
        LEND_SCALE.add(p);
    }

    /**
     * Product of the provider results. A NaN (v == v is false) or a negative value is skipped, so
     * with no providers, or only such values, the scale is 1. Values above 1 are allowed; for
     * example, 0.5 and 0.8 give 0.4, and 0.5 and 3 give 1.5.
     */
    public static float lendScale(class_1309 e) {
        float s = 1f;
        for (LendScaleProvider p : LEND_SCALE) {
            float v = p.lendScale(e);
            if (v == v && v >= 0f) s *= v;
        }
        return s;
    }

    private static final List<Consumer<class_1309>> CLEANSERS = new ArrayList<>();

    public static void cleanser(Consumer<class_1309> c) {
        CLEANSERS.add(c);
    }

    /**
     * Runs every registered cleanser in registration order, with no early exit.
     */
    public static void cleanse(class_1309 e) {
        for (Consumer<class_1309> c : CLEANSERS) c.accept(e);
    }

    /**
     * The live technique is asked only when it is a different object from home. A body hold alone
     * is enough to count as busy.
     */
    public static boolean busy(class_1309 e) {
        Technique home = home(e), live = of(e);
        return (home != null && home.busy(e))
                || (live != null && live != home && live.busy(e)) || bodyHeld(e);
    }

    private static final List<BodyHold> BODY_HOLDS = new ArrayList<>();

    public static void bodyHold(BodyHold h) {
        BODY_HOLDS.add(h);
    }

    public static boolean bodyHeld(class_1309 e) {
        // Shortcut only: the loop would also return false for an empty list.
        if (BODY_HOLDS.isEmpty()) return false;
        for (BodyHold h : BODY_HOLDS) if (h.held(e)) return true;
        return false;
    }

    private static final List<MasteryProvider> MASTERY = new ArrayList<>();
    /**
     * Kept apart from MASTERY because guard scales are multiplied, while mastery values are
     * combined by minimum.
     */
    private static final List<GuardScaleProvider> GUARD_SCALE = new ArrayList<>();

    public static void masteryProvider(MasteryProvider p) {
        MASTERY.add(p);
    }

    public static void guardScaleProvider(GuardScaleProvider p) {
        GUARD_SCALE.add(p);
    }

    private static final List<IncomingDamageProvider> INCOMING = new ArrayList<>();

    public static void incomingDamageProvider(IncomingDamageProvider p) {
        INCOMING.add(p);
    }

    private static final List<RegenScaleProvider> REGEN_SCALE = new ArrayList<>();

    public static void regenScaleProvider(RegenScaleProvider p) {
        REGEN_SCALE.add(p);
    }

    /**
     * Each value is clamped to [0,1] before multiplying, and NaN is skipped. For example, 0.5 and
     * 1.5 give 0.5 * 1 = 0.5, and any value of 0 or below makes the scale 0.
     */
    public static float regenScale(class_1309 e) {
        float s = 1f;
        for (RegenScaleProvider p : REGEN_SCALE) {
            float v = p.regenScale(e);
            if (v == v) s *= Math.max(0f, Math.min(1f, v));
        }
        return s;
    }

    /**
     * Chains the providers: each receives the current amount. A NaN or negative result is ignored,
     * and the previous amount carries on. For example, 10 halved to 5, then a provider returning
     * -1, still gives 5. There is no upper clamp.
     */
    public static float incomingDamage(class_1309 victim, class_1282 src, float amount) {
        float a = amount;
        for (IncomingDamageProvider p : INCOMING) {
            float v = p.modify(victim, src, a);
            if (v == v && v >= 0f) a = v;
        }
        return a;
    }

    private static final List<OutputProvider> OUTPUT = new ArrayList<>();

    public static void outputProvider(OutputProvider p) {
        OUTPUT.add(p);
    }

    /**
     * Same folding as lendScale(): NaN and negative values are skipped, the rest are multiplied,
     * and the neutral result is 1.
     */
    public static float output(class_1309 e) {
        float m = 1f;
        for (OutputProvider p : OUTPUT) {
            float v = p.output(e);
            if (v == v && v >= 0f) m *= v;
        }
        return m;
    }

    private static final List<GrowthProvider> GROWTH = new ArrayList<>();

    public static void growthProvider(GrowthProvider p) {
        GROWTH.add(p);
    }

    /**
     * Takes the minimum over all providers and then clamps it to [0,1]. Because the start value is
     * 1, a provider can never raise the cap. For example, 0.7 and 0.4 give 0.4, and a lone -0.3
     * gives 0.
     */
    public static float growth(class_1309 e) {
        float g = 1f;
        for (GrowthProvider p : GROWTH) {
            float v = p.growth(e);
            if (v == v) g = Math.min(g, v);
        }
        return Math.max(0f, Math.min(1f, g));
    }

    /**
     * Uses the same minimum-then-clamp rule as growth(), with NaN results skipped, so the result
     * is always within [0,1].
     */
    public static float mastery(class_1309 e) {
        float m = 1f;
        for (MasteryProvider p : MASTERY) {
            float v = p.mastery(e);
            if (v == v) m = Math.min(m, v);
        }
        return Math.max(0f, Math.min(1f, m));
    }

    /**
     * Negative values count as 0, and NaN is skipped. There is no upper clamp, so 2 and 0.5 give
     * 1, and a single 0 zeroes the result.
     */
    public static float guardScale(class_1309 e, @Nullable class_1282 src) {
        float s = 1f;
        for (GuardScaleProvider p : GUARD_SCALE) {
            float v = p.guardScale(e, src);
            if (v == v) s *= Math.max(0f, v);
        }
        return s;
    }

    /**
     * Creates the attachment if it is missing. Any active lend is dropped first, with onReturned
     * called after d.lent is cleared.
     */
    public static void set(class_1309 e, @Nullable class_2960 id) {
        JujutsuData d = e.getAttachedOrCreate(Quatero.JUJUTSU);
        if (d.lent != null) {
            Technique lent = get(d.lent);
            d.lent = null;
            if (lent != null) lent.onReturned(e);
        }
        Technique old = get(d.technique);
        Technique t = get(id);
        // onRemoved fires only when the technique actually changes. Setting the same id again
        // skips onRemoved but still refills CE and calls onAssigned.
        if (old != null && old != t) old.onRemoved(e);
        d.technique = id;
        // Clearing the technique with null leaves CE as it is.
        if (id != null) d.ce = d.max();
        if (t != null) t.onAssigned(e);
        if (t != null && e instanceof class_3222 sp) {
            sp.method_43496(class_2561.method_43471("message.quatero.help_hint"));
        }
        // Syncs even when the technique is cleared, so the client sees the empty state.
        if (e instanceof class_3222 sp) sync(sp);
    }

    /**
     * Only presses (down) go through the method_7325, stagger, body-hold, lock, alt, seal and gate
     * checks. Releases skip all of them and reach the technique directly.
     */
    public static void input(class_1309 caster, Technique.Slot slot, boolean down, boolean alt) {
        if (down && (caster.method_7325() || Combat.staggered(caster) || bodyHeld(caster))) return;
        if (down && inputLocked(caster, slot, alt)) return;
        // When method_5805 is false, no technique is resolved, and the rest of the method does
        // nothing.
        Technique t = caster.method_5805() ? forSlot(caster, slot) : null;
        // An alt press is dropped when the technique has no alt for that slot.
        if (t != null && down && alt && !t.hasAlt(slot)) return;
        if (t != null && down && TraitHooks.sealed(caster)) return;
        if (t != null && down) {
            class_2561 why = gate(caster, slot, alt);
            if (why != null) {
                // On a denial, every registered GateProvider gets denied(), not only the one whose
                // reason was returned.
                for (GateProvider g : GATES) g.denied(caster, slot, alt, why);
                return;
            }
        }
        if (t != null && down) {
            // Hooks run only after every lock, seal and gate has passed, just before the technique
            // sees the press.
            for (InputHook h : INPUT_HOOKS) h.onInput(caster, slot, alt);
        }
        // For class_3222 presses, the slot view, busy flag and CE are recorded before onInput and
        // compared afterwards. When moveBegan() reports a start, MOVE_NAME is sent with the
        // technique id, slot ordinal and alt flag, and moveNames is incremented.
        if (t != null && down && caster instanceof class_3222 sp) {
            int viewBefore = t.slotView(caster, slot);
            boolean busyBefore = t.busy(caster);
            JujutsuData d = data(caster);
            float ceBefore = d == null ? 0f : d.ce;
            t.onInput(caster, slot, true, alt);
            if (moveBegan(viewBefore, t.slotView(caster, slot), busyBefore, t.busy(caster), ceBefore,
                    d == null ? 0f : d.ce)) {
                class_2960 id = t.id();
                Net.send(sp, Net.MOVE_NAME, b -> {
                    b.method_10812(id);
                    b.writeByte(slot.ordinal());
                    b.writeBoolean(alt);
                });
                moveNames++;
            }
            // This return keeps the shared lines below from calling onInput a second time for the
            // same press.
            Cooldowns.afterInput(caster);
            return;
        }
        // Reached by releases and by presses from entities that are not class_3222.
        if (t != null) t.onInput(caster, slot, down, alt);
        if (t != null) Cooldowns.afterInput(caster);
    }

    private static final List<InputLock> INPUT_LOCKS = new ArrayList<>();
    /**
     * Counts MOVE_NAME sends. It is only ever incremented here, never reset.
     */
    public static int moveNames;

    public static void inputLock(InputLock l) {
        INPUT_LOCKS.add(l);
    }

    public static boolean inputLocked(class_1309 e, Technique.Slot slot, boolean alt) {
        // The first lock that returns true decides; later locks are not asked.
        for (InputLock l : INPUT_LOCKS) if (l.locked(e, slot, alt)) return true;
        return false;
    }

    // a move began if the caster turned busy, spent CE, or the slot view's state (bits above 8) entered 1-3
    public static boolean moveBegan(int viewBefore, int viewAfter, boolean busyBefore, boolean busyAfter,
            float ceBefore, float ceAfter) {
        if (!busyBefore && busyAfter) return true;
        // CE must drop by more than 0.01 to count: 50 to 49.995 does not, and 50 to 49 does.
        if (ceAfter < ceBefore - 0.01f) return true;
        // Shifting right by 8 drops the low eight bits, so a view of 0x203 has state 2, and 0x0FF
        // has state 0.
        int stateBefore = viewBefore >> 8;
        int stateAfter = viewAfter >> 8;
        // Only a change into state 1, 2 or 3 counts. Going from 2 to 3 counts; going to 0 or 4, or
        // staying in the same state, does not.
        return stateBefore != stateAfter && (stateAfter == 2 || stateAfter == 3 || stateAfter == 1);
    }

    private static final List<InputHook> INPUT_HOOKS = new ArrayList<>();

    public static void inputHook(InputHook h) {
        INPUT_HOOKS.add(h);
    }

    public interface GateProvider {
        /**
         * Returns a reason to block the press, or null to allow it. denied() is called on every
         * provider after any denial.
         */
        @Nullable class_2561 locked(class_1309 e, Technique.Slot slot, boolean alt);

        default void denied(class_1309 e, Technique.Slot slot, boolean alt, class_2561 why) {}
    }

    private static final List<GateProvider> GATES = new ArrayList<>();

    public static void gateProvider(GateProvider g) {
        GATES.add(g);
    }

    public static @Nullable class_2561 gate(class_1309 e, Technique.Slot slot, boolean alt) {
        // Always null when field_9236 is set on the entity's world. Otherwise the first non-null
        // reason in registration order wins.
        if (e.method_37908().field_9236) return null;
        for (GateProvider g : GATES) {
            class_2561 why = g.locked(e, slot, alt);
            if (why != null) return why;
        }
        return null;
    }

    public interface FeatureGate {
        @Nullable class_2561 locked(class_1309 e, String feature);

        /**
         * By default a gate grants nothing, so featureGranted() needs a gate that overrides this.
         */
        default boolean granted(class_1309 e, String feature) { return false; }
    }

    public interface AllyProvider {
        boolean allied(UUID a, UUID b);
    }

    private static final List<FeatureGate> FEATURES = new ArrayList<>();

    public static void featureGate(FeatureGate g) {
        FEATURES.add(g);
    }

    /**
     * Mirrors gate(), but for named features: null when field_9236 is set, otherwise the first
     * reason given.
     */
    public static @Nullable class_2561 featureLocked(class_1309 e, String feature) {
        if (e.method_37908().field_9236) return null;
        for (FeatureGate g : FEATURES) {
            class_2561 why = g.locked(e, feature);
            if (why != null) return why;
        }
        return null;
    }

    /**
     * Also true whenever field_9236 is set, because featureLocked() returns null there.
     */
    public static boolean featureOpen(class_1309 e, String feature) {
        return featureLocked(e, feature) == null;
    }

    public static boolean featureGranted(class_1309 e, String feature) {
        // Opposite default to featureOpen(): false when field_9236 is set, and otherwise true if
        // any gate grants the feature.
        if (e.method_37908().field_9236) return false;
        for (FeatureGate g : FEATURES) if (g.granted(e, feature)) return true;
        return false;
    }

    public static boolean signingDomain(class_1309 e) {
        // The live technique is asked only when it is a different object from home.
        Technique home = home(e), live = of(e);
        return (home != null && home.signingDomain(e))
                || (live != null && live != home && live.signingDomain(e));
    }

    public static void interrupt(class_1309 e) {
        // Home is interrupted first, then the lent technique if it is a different object, so
        // neither is interrupted twice.
        Technique home = home(e), live = of(e);
        if (home != null) home.interrupt(e);
        if (live != null && live != home) live.interrupt(e);
    }

    public static void dropHolds(class_1309 e) {
        // Uses the same home-then-distinct-live order as interrupt().
        Technique home = home(e), live = of(e);
        if (home != null) home.dropHolds(e);
        if (live != null && live != home) live.dropHolds(e);
    }

    public static boolean playerInput(class_3222 p, Technique.Slot slot, boolean down, boolean alt) {
        // Only presses need FightMode.armed; releases always go through. Returns false only when a
        // press was refused, and true does not mean the technique acted.
        if (down && !FightMode.armed(p)) { FightMode.refuse(p); return false; }
        input(p, slot, down, alt);
        return true;
    }

    public static float onMelee(class_1309 attacker, class_1297 target, float amount) {
        // The amount is chained: home's result is passed to the live technique. It is returned
        // unchanged when field_9236 is set.
        if (attacker.method_37908().field_9236) return amount;
        Technique home = home(attacker), live = of(attacker);
        if (home != null) amount = home.onMelee(attacker, target, amount);
        if (live != null && live != home) amount = live.onMelee(attacker, target, amount);
        return amount;
    }

    public static void onMeleeLanded(class_1309 attacker, class_1297 target, float amount, boolean blackFlash) {
        // Same home-then-distinct-live order as onMelee(), with nothing returned.
        if (attacker.method_37908().field_9236) return;
        Technique home = home(attacker), live = of(attacker);
        if (home != null) home.onMeleeLanded(attacker, target, amount, blackFlash);
        if (live != null && live != home) live.onMeleeLanded(attacker, target, amount, blackFlash);
    }

    public static boolean canAffect(@Nullable class_1309 caster, class_1297 target, boolean area) {
        // Passes casterWasPlayer as false, so the pvp check relies only on the caster being a
        // class_1657.
        return canAffect(caster, false, target, area);
    }

    /**
     * Returns true only if none of the refusals below applies. caster may be null: the
     * caster-based checks are then skipped, and the pvp rule then depends only on casterWasPlayer.
     */
    public static boolean canAffect(@Nullable class_1309 caster, boolean casterWasPlayer, class_1297 target,
            boolean area) {
        if (target == caster || !target.method_5805() || target.method_7325() || DomainManager.viewing(target)
                || DomainManager.viewing(caster)) return false;
        if (caster != null && (caster.method_7325() || caster.method_5794(target))) return false;
        if (caster != null && allied(caster, target)) return false;
        if (caster != null && ownSummon(caster, target)) return false;
        if (target instanceof class_1657 pl) {
            if (pl.method_7337() && pl.method_31549().field_7479) return false;
            // no player-caused harm to players when the server has pvp off
            if ((casterWasPlayer || caster instanceof class_1657) && pl.method_5682() != null
                    && !pl.method_5682().method_3852()) return false;
        }
        // Refuses when the caster's Spirits owner is the target itself or is also the target's
        // Spirits owner.
        UUID owner = Spirits.ownerOf(caster);
        if (owner != null && (owner.equals(target.method_5667()) || owner.equals(Spirits.ownerOf(target)))) {
            return false;
        }
        // Area effects also spare targets for which method_5722(caster) holds on a caster team
        // where method_1205 is false, and class_6025 targets whose method_6139 equals the caster's
        // UUID. Single-target effects skip both checks.
        if (caster != null && area) {
            class_270 team = caster.method_5781();
            if (team != null && target.method_5722(caster) && !team.method_1205()) return false;
            return !(target instanceof class_6025 tame && caster.method_5667().equals(tame.method_6139()));
        }
        return true;
    }

    /**
     * Copy-on-write, so iterating in allied() does not fail if a provider is added at the same
     * time.
     */
    private static final List<AllyProvider> ALLIES = new CopyOnWriteArrayList<>();

    public static void allyProvider(AllyProvider p) {
        ALLIES.add(p);
    }

    // "who's doing this?" - follows owners up to four links
    public static @Nullable UUID controller(@Nullable class_1297 e) {
        // Each iteration follows one link. A class_1657 returns its own UUID. A class_6025 returns
        // its method_6139 UUID unless method_35057 gives an entity to continue from. A Spirits
        // owner is returned directly, and a class_1676 steps to method_24921. Anything else gives
        // null, for example projectile, then owned summon, then player resolves on the third pass.
        for (int i = 0; i < 4 && e != null; i++) {
            if (e instanceof class_1657 pl) return pl.method_5667();
            if (e instanceof class_6025 owned) {
                UUID master = owned.method_6139();
                if (master == null) return null;
                class_1309 host = owned.method_35057();
                if (host == null) return master;
                e = host;
                continue;
            }
            UUID spiritOwner = Spirits.ownerOf(e);
            if (spiritOwner != null) return spiritOwner;
            if (!(e instanceof class_1676 proj)) return null;
            e = proj.method_24921();
        }
        return null;
    }

    public static boolean allied(@Nullable UUID a, @Nullable UUID b) {
        // The same UUID on both sides counts as not allied, as do nulls.
        if (a == null || b == null || a.equals(b) || ALLIES.isEmpty()) return false;
        for (AllyProvider p : ALLIES) if (p.allied(a, b)) return true;
        return false;
    }

    public static boolean allied(@Nullable class_1297 a, @Nullable class_1297 b) {
        if (a == null || b == null || ALLIES.isEmpty()) return false;
        // a duel pairing overrides alliances
        if (Duel.paired(a, b)) return false;
        // Both sides are reduced to their controllers first. Two entities with the same controller
        // give false here, and canAffect covers that case through ownSummon.
        return allied(controller(a), controller(b));
    }

    public static boolean alliedHit(class_1309 victim, class_1282 src) {
        if (ALLIES.isEmpty() || victim.method_37908().field_9236) return false;
        // The attacker is method_5529 when present, and method_5526 otherwise.
        class_1297 attacker = src.method_5529() != null ? src.method_5529() : src.method_5526();
        return attacker != null && attacker != victim && allied(attacker, victim);
    }

    public static @Nullable UUID summonOwner(@Nullable class_1297 e) {
        // Players and class_1676 instances are never summons.
        if (e == null || e instanceof class_1657 || e instanceof class_1676) return null;
        // Only entities whose type id namespace is "quatero" count as summons. summonOwner follows
        // the full controller chain, while summonMaster reads only the direct owner.
        if (!"quatero".equals(class_7923.field_41177.method_10221(e.method_5864()).method_12836())) return null;
        return controller(e);
    }

    /**
     * Applies the same "quatero" namespace filter as summonOwner, but returns only the direct
     * method_6139 or Spirits owner, without following the chain.
     */
    public static @Nullable UUID summonMaster(@Nullable class_1297 e) {
        if (e == null || e instanceof class_1657 || e instanceof class_1676) return null;
        if (!"quatero".equals(class_7923.field_41177.method_10221(e.method_5864()).method_12836())) return null;
        if (e instanceof class_6025 owned) return owned.method_6139();
        return Spirits.ownerOf(e);
    }

    public static boolean ownSummon(@Nullable class_1297 a, @Nullable class_1297 t) {
        // FbBreak.on("own") turns the check off entirely.
        if (a == null || t == null || a == t || FbBreak.on("own")) return false;
        UUID owner = summonOwner(t);
        // Both sides go through controller(), so two "quatero" summons with the same controller
        // count as each other's own summons, not only master and summon.
        return owner != null && owner.equals(controller(a));
    }

    public static boolean ownSummonHit(class_1309 victim, class_1282 src) {
        // Sources tagged class_8103.field_42242 never count as own-summon hits.
        if (victim.method_37908().field_9236 || src.method_48789(class_8103.field_42242)) return false;
        class_1297 attacker = src.method_5529() != null ? src.method_5529() : src.method_5526();
        return attacker != null && attacker != victim && ownSummon(attacker, victim);
    }

    /**
     * Entity-level holds checked by held(). This list is separate from BODY_HOLDS, which only
     * bodyHeld() reads.
     */
    private static final List<Predicate<class_1297>> HOLDS = new ArrayList<>();

    public static void registerHold(Predicate<class_1297> p) {
        HOLDS.add(p);
    }

    public static boolean held(@Nullable class_1297 e) {
        if (e == null || e.method_37908().field_9236) return false;
        for (Predicate<class_1297> p : HOLDS) if (p.test(e)) return true;
        return false;
    }

    public static boolean wards(class_1309 v, class_1282 src) {
        if (v.method_37908().field_9236) return false;
        // Asks the live technique and the body technique, skipping body when it is the same
        // object. body comes from the BodyProviders, so it can differ from both home and lent.
        Technique live = of(v), body = body(v);
        return (live != null && live.wards(v, src))
                || (body != null && body != live && body.wards(v, src));
    }

    public static boolean repels(class_1297 v, @Nullable class_1282 src) {
        // Anything that is not a class_1309 never repels. Otherwise this uses the same
        // live-then-distinct-body rule as wards().
        if (!(v instanceof class_1309 e) || v.method_37908().field_9236) return false;
        Technique live = of(e), body = body(e);
        return (live != null && live.repels(e, src))
                || (body != null && body != live && body.repels(e, src));
    }

    /**
     * Public and replaceable. The default pauses nothing; an entity it matches is skipped for the
     * whole tick, including CE regen and the burnout countdown.
     */
    public static Predicate<class_1309> PAUSED = e -> false;

    public static void tick(MinecraftServer server) {
        // Entities are collected first and processed afterwards, so technique ticks never run
        // inside a world's entity iteration.
        List<class_1309> live = new ArrayList<>();
        for (class_3218 w : server.method_3738()) {
            for (class_1297 e : w.method_27909()) {
                if (!(e instanceof class_1309 le)
                        || !le.hasAttached(Quatero.JUJUTSU)) continue;
                // class_3222 entities are always included; others only when method_37118 is true
                // for their method_24515 position.
                if (e instanceof class_3222 || w.method_37118(e.method_24515())) live.add(le);
            }
        }
        for (class_1309 e : live) {
            if (e.method_31481() || !e.method_5805() || PAUSED.test(e)) continue;
            JujutsuData d = data(e);
            // d is non-null here, because the collection step kept only entities with the
            // attachment.
            Technique home = get(d.technique);
            boolean npcInfinite = npcInfiniteCe(e);
            // CE is forced to max both before the techniques tick and again after regen, so
            // spending during the tick never carries over.
            if (npcInfinite) d.ce = d.max();
            if (home != null) home.tick(e, d);
            Technique active = d.lent != null && home != null ? get(d.lent) : null;
            // The lent technique ticks only with a home technique, after home, and only if home's
            // tick left the entity passing the method_31481 and method_5805 checks.
            if (active != null && active != home && !e.method_31481() && e.method_5805()) active.tick(e, d);
            boolean inDomain = DomainManager.inAny(e) && !DomainManager.viewing(e);
            // Adds regen(inDomain) * Combat.regenMul * regenScale, capped at d.max(). For example,
            // ce 40, regen 2, regenMul 1.5 and scale 0.5 give 41.5.
            d.ce = Math.min(d.max(), d.ce + d.regen(inDomain) * Combat.regenMul(e, inDomain) * regenScale(e));
            if (npcInfinite) d.ce = d.max();
            // Counts down one per tick and stops at zero.
            if (d.burnout > 0) d.burnout--;
            // Players with a home technique are synced whenever field_6012 is a multiple of 4.
            if (home != null && e instanceof class_3222 sp && sp.field_6012 % 4 == 0) sync(sp);
        }
    }

    // owned NPCs only get endless CE while their owner is found and is not a player
    public static boolean npcInfiniteCe(class_1309 e) {
        // Applies only with the config flag on, and only to JujutsuNpc or CurseEntity instances in
        // a class_3218 world.
        if (!Quatero.CONFIG.npcInfiniteCe
                || !(e instanceof JujutsuNpc || e instanceof CurseEntity)
                || !(e.method_37908() instanceof class_3218 w)) return false;
        // The class_6025 owner is used first, then the Spirits owner.
        UUID owner = e instanceof class_6025 t ? t.method_6139() : null;
        if (owner == null) owner = Spirits.ownerOf(e);
        if (owner == null) return true; // unowned npc
        // The first world where method_14190 finds the owner decides. If no world has the owner,
        // this returns false, so an owned NPC whose owner is absent gets normal CE.
        for (class_3218 ww : w.method_8503().method_3738()) {
            class_1297 master = ww.method_14190(owner);
            if (master != null) return !(master instanceof class_3222);
        }
        return false;
    }

    public static void burnout(class_1309 c) {
        JujutsuData d = data(c);
        // The burnout counter is set only when data exists, but the effect and the BURNOUT sound
        // play regardless.
        if (d != null) d.burnout = Quatero.CONFIG.burnoutTicks;
        Net.fx(c, 0, b -> {});
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(),
                Quatero.BURNOUT, class_3419.field_15248, 1f, 1f);
    }

    public static @Nullable class_1309 aim(class_1309 c, double range) {
        // Class_1308 casters use their method_5968 target with no raycast. The target must pass
        // method_5805, lie within range (a squared distance, so range 16 compares against 256) and
        // pass method_6057.
        if (c instanceof class_1308 m) {
            class_1309 t = m.method_5968();
            return t != null && t.method_5805() && m.method_5858(t) <= range * range
                    && m.method_6057(t) ? t : null;
        }
        class_243 look = c.method_33571();
        // The ray runs from method_33571 along method_5720 scaled by range, in a swept box grown
        // by 1. It accepts only living, non-method_7325 entities that are not method_5794 with the
        // caster.
        class_3966 hit = class_1675.method_18075(
                c, look, look.method_1019(c.method_5720().method_1021(range)),
                c.method_5829().method_18804(c.method_5720().method_1021(range)).method_1014(1.0),
                e -> e instanceof class_1309 && e.method_5805() && !e.method_7325()
                        && !c.method_5794(e),
                range * range);
        // The cast holds because the filter admits only class_1309 entities.
        return hit != null && c.method_6057(hit.method_17782()) ? (class_1309) hit.method_17782() : null;
    }

    // a mob aims at its target's center, everyone else where they look
    public static class_243 aimDir(class_1309 c) {
        if (c instanceof class_1308 m && m.method_5968() != null) {
            return m.method_5968().method_5829().method_1005().method_1020(c.method_33571()).method_1029();
        }
        return c.method_5720();
    }

    /**
     * Returns 0 without a technique. Any non-alt gate reason replaces the view with
     * Technique.view(4, 0). Otherwise the view comes from forSlot's choice, so the DOMAIN slot
     * follows the LEND_BREAK rule.
     */
    public static int syncedView(class_3222 p, Technique.Slot slot) {
        Technique t = forSlot(p, slot);
        return t == null ? 0 : gate(p, slot, false) != null
                ? Technique.view(4, 0) : t.slotView(p, slot);
    }

    /**
     * The reader must follow this exact order: technique flag and id, domainOnHome flag and home
     * id, CE, max (config ceMax without data), burnout, one view per slot, then per-slot locked
     * and alt-locked flags with their reasons, and finally the technique's writeSync data.
     */
    public static void sync(class_3222 p) {
        JujutsuData d = data(p);
        Technique t = d == null ? null : of(p);
        Technique home = d == null ? null : home(p);
        // True whenever a lent technique differs from home. The DOMAIN view then comes from home,
        // whatever the LEND_BREAK flags are.
        boolean domainOnHome = t != null && home != null && t != home;
        Net.send(p, Net.SYNC, b -> {
            b.writeBoolean(t != null);
            if (t != null) b.method_10812(t.id());
            b.writeBoolean(domainOnHome);
            if (domainOnHome) b.method_10812(home.id());
            b.writeFloat(d == null ? 0f : d.ce);
            b.writeFloat(d == null ? Quatero.CONFIG.ceMax : d.max());
            b.method_10804(d == null ? 0 : d.burnout);
            Technique.Slot[] slots = Technique.Slot.values();
            class_2561[] locked = new class_2561[slots.length];
            class_2561[] lockedAlt = new class_2561[slots.length];
            // Without a technique the gates are not queried, so every entry stays null and every
            // lock flag is written as false.
            if (t != null) {
                for (int i = 0; i < slots.length; i++) {
                    locked[i] = gate(p, slots[i], false);
                    lockedAlt[i] = gate(p, slots[i], true);
                }
            }
            for (int i = 0; i < slots.length; i++) {
                // Each slot writes 0 without a technique, Technique.view(4, 0) when non-alt gated,
                // and otherwise the slot view, taken from home for DOMAIN during a lend.
                b.method_10804(t == null ? 0
                        : locked[i] != null ? Technique.view(4, 0)
                        : (domainOnHome && slots[i] == Technique.Slot.DOMAIN ? home : t).slotView(p, slots[i]));
            }
            for (int i = 0; i < slots.length; i++) {
                b.writeBoolean(locked[i] != null);
                if (locked[i] != null) b.method_10805(locked[i]);
                b.writeBoolean(lockedAlt[i] != null);
                if (lockedAlt[i] != null) b.method_10805(lockedAlt[i]);
            }
            // writeSync comes last, so any data it appends follows the fixed-layout fields.
            if (t != null) t.writeSync(p, b);
        });
    }
}
