package net.quatero.jujutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/** Curse vocabulary: grades, summonable kinds and the provider seams features
 *  hook into. */
public final class Spirits {

    private Spirits() {}

    /** Curse grades, lowest to highest, with SPECIAL on top. */
    public enum Grade {
        /**
         * Declaration order is the ranking, so ordinal and compareTo follow it; moving a constant
         * changes comparisons.
         */
        FLY,
        G4, G3, SEMI2, G2, SEMI1, G1,
        SPECIAL;

        /** Case-insensitive lookup by name; null for null or unknown input. */
        @Nullable
        public static Grade parse(@Nullable String s) {
            // Null input is handled before the scan; any unmatched name also gives null.
            if (s == null) return null;
            for (Grade g : values())
                if (g.name().equalsIgnoreCase(s)) return g;
            return null;
        }
    }

    /** A summonable kind, registered by id and by entity type. */
    public record Kind(
            class_2960 id,
            class_1299<?> type,
            Grade grade,
            int points,
            int perOrb,
            float weakAt,
            boolean absorbable
    ) {}

    /** Registry; walk order = registration order. */
    private static final Map<class_2960, Kind> BY_ID = new LinkedHashMap<>();
    private static final Map<class_1299<?>, Kind> BY_TYPE = new HashMap<>();

    public static Kind register(Kind k) {
        // Registering an existing id replaces it in BY_ID, and the entry keeps its original place
        // in the walk order.
        BY_ID.put(k.id(), k);
        // Last registration wins per entity type. Any old type mapping is kept when a replaced
        // kind had a different type.
        BY_TYPE.put(k.type(), k);
        return k;
    }

    /** Look a kind up by registry id. */
    @Nullable
    public static Kind byId(@Nullable class_2960 id) {
        return id == null ? null : BY_ID.get(id);
    }

    /** The kind of an entity by its type, or null when it has none. */
    @Nullable
    public static Kind of(@Nullable class_1297 e) {
        return e == null ? null : BY_TYPE.get(e.method_5864());
    }

    /** All kinds in registration order, read-only. */
    public static Collection<Kind> all() {
        // This is a live view, so later registrations show up. Registering while it is being
        // iterated throws ConcurrentModificationException.
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    // ===== ROLES =====
    /** What a kind does, declared where it registers. */
    public enum Role {
        NONE, RANGED, SHIELD;
        /** Lower-case key form. */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    private static final Map<class_2960, Role> ROLES = new HashMap<>();

    public static void role(class_2960 kind, Role r) { ROLES.put(kind, r); }

    public static Role role(@Nullable class_2960 kind) {
        // Unknown kinds and null both give NONE, never null.
        return kind == null ? Role.NONE : ROLES.getOrDefault(kind, Role.NONE);
    }

    /** Role straight off a spawned curse. */
    public static Role roleOf(@Nullable class_1297 e) {
        Kind k = of(e);
        // The role is resolved through the kind id, so an entity whose type has no registered kind
        // reads as NONE.
        return k == null ? Role.NONE : role(k.id());
    }

    // ===== SUMMON TERMS =====
    /** The price of one summon: {@code ceFraction} of CE as upkeep (0 = free
     *  upkeep) and a {@code recallCooldown} in ticks. */
    public record SummonTerms(float ceFraction, int recallCooldown) {
        /**
         * Only a strictly positive fraction is heavy; 0, negative values and NaN are not.
         */
        public boolean heavy() { return ceFraction > 0f; }
    }

    /** An entity that can carry a rider. */
    public interface Mount {
        /** Try to take on a passenger; false when it can't. */
        boolean carry(class_1309 passenger);
        /** Whether this mount is currently carrying the given rider. */
        boolean carrying(class_1309 rider);
    }

    private static final Map<class_2960, SummonTerms> TERMS = new HashMap<>();

    public static void summonTerms(class_2960 kind, SummonTerms t) { TERMS.put(kind, t); }

    @Nullable
    public static SummonTerms summonTerms(@Nullable class_2960 kind) {
        // Null when no terms are registered; heavySummon treats that as not heavy.
        return kind == null ? null : TERMS.get(kind);
    }

    /** Is this kind a summon with ongoing CE upkeep? */
    public static boolean heavySummon(@Nullable class_2960 kind) {
        SummonTerms t = summonTerms(kind);
        return t != null && t.heavy();
    }

    // ===== MOUNTS =====
    /** Kinds declared rideable. */
    private static final Set<class_2960> MOUNTS = new HashSet<>();

    public static void mount(class_2960 kind) { MOUNTS.add(kind); }

    public static boolean rideable(@Nullable class_2960 kind) {
        return kind != null && MOUNTS.contains(kind);
    }

    /** The mount this entity is riding and being carried by, or null. */
    @Nullable
    public static class_1297 mountOf(@Nullable class_1309 e) {
        class_1297 v = e == null ? null : e.method_5854();
        // The vehicle must be a Mount and must confirm it is carrying e; riding anything else
        // gives null.
        return v instanceof Mount m && m.carrying(e) ? v : null;
    }

    /** A summoned spirit bound to an owner.
     *  <p>
     *  {@code spiritOrder}: an order code with an optional position.
     *  {@code setGripped}/{@code gripped}: held in place.
     *  {@code shielded}: whether it is shielding right now.
     *  {@code shieldKey}: key of its shield; null = none. */
    public interface Owned {
        @Nullable UUID spiritOwner();
        long spiritSerial();
        void bindSpirit(@Nullable UUID owner, long serial);
        void spiritOrder(int order, @Nullable class_243 at);
        void setGripped(boolean gripped);
        boolean gripped();
        default boolean shielded() { return false; }
        @Nullable default String shieldKey() { return null; }
    }

    /** Told when a curse is absorbed. */
    public interface AbsorbListener { void absorbed(class_1297 curse, class_1309 by); }

    /** May summon a kind for free at a position; returns how many, 0 = not handled. */
    public interface Helper { int callFree(class_1309 owner, class_2960 kind, class_243 at); }

    /** Names the entity ids an owner can see. */
    public interface Revealer { Set<Integer> revealed(class_1309 owner); }

    /** Marks a victim on a tatari hit. */
    public interface TatariMarker { void mark(class_1309 by, class_1309 victim); }

    /** Reacts to a warp field placed at a position. */
    public interface WarpFielder { void field(class_1309 by, class_243 at); }

    /** Text explaining an absorb of a kind; null = no hint. */
    public interface AbsorbHint { @Nullable class_2561 hint(class_1309 who, class_2960 kind); }

    /** The owner of a summoned spirit, or null when it isn't one. */
    @Nullable
    public static UUID ownerOf(@Nullable class_1297 e) {
        // Null both for entities that are not Owned and for Owned spirits without an owner.
        return e instanceof Owned owned ? owned.spiritOwner() : null;
    }

    /**
     * Plain lists: registering a listener from inside a fire call throws
     * ConcurrentModificationException.
     */
    private static final List<AbsorbListener> ABSORBED = new ArrayList<>();

    // ===== MISSION PROVIDERS =====
    /** "Is this entity on a mission": any registered predicate may say yes. */
    private static final List<Predicate<class_1309>> IN_MISSION = new ArrayList<>();

    public static void absorbListener(AbsorbListener l) { ABSORBED.add(l); }

    public static void fireAbsorbed(class_1297 curse, class_1309 by) {
        // Every listener runs in registration order; a throwing listener stops the ones after it.
        for (AbsorbListener l : ABSORBED) l.absorbed(curse, by);
    }

    public static void missionProvider(Predicate<class_1309> p) { IN_MISSION.add(p); }

    private static final List<Helper> HELPERS = new ArrayList<>();

    public static void helper(Helper h) { HELPERS.add(h); }

    /** First positive answer wins, in registration order; 0 when none. */
    public static int callFree(class_1309 owner, class_2960 kind, class_243 at) {
        // Zero or negative counts as not handled, so the next helper is asked.
        for (Helper h : HELPERS) { int n = h.callFree(owner, kind, at); if (n > 0) return n; }
        return 0;
    }

    private static final List<Revealer> REVEALERS = new ArrayList<>();

    public static void revealer(Revealer r) { REVEALERS.add(r); }

    /** Union of every revealer's answer. */
    public static Set<Integer> revealed(class_1309 owner) {
        // A new set on every call; ids named by several revealers appear once.
        Set<Integer> out = new HashSet<>();
        for (Revealer r : REVEALERS) out.addAll(r.revealed(owner));
        return out;
    }

    private static final List<TatariMarker> MARKERS = new ArrayList<>();

    public static void tatariMarker(TatariMarker m) { MARKERS.add(m); }

    public static void tatariMark(class_1309 by, class_1309 victim) {
        // Every marker is called; no marker can stop the others.
        for (TatariMarker m : MARKERS) m.mark(by, victim);
    }

    private static final List<WarpFielder> FIELDERS = new ArrayList<>();

    public static void warpFielder(WarpFielder f) { FIELDERS.add(f); }

    public static void warpField(class_1309 by, class_243 at) {
        for (WarpFielder f : FIELDERS) f.field(by, at);
    }

    private static final List<AbsorbHint> HINTS = new ArrayList<>();

    public static void absorbHint(AbsorbHint h) { HINTS.add(h); }

    /** First non-null hint, or null. */
    @Nullable
    public static class_2561 absorbHint(class_1309 who, class_2960 kind) {
        for (AbsorbHint h : HINTS) { var s = h.hint(who, kind); if (s != null) return s; }
        return null;
    }

    /** What a read of an entity reports: a kind label, an optional grade and
     *  an optional origin id. */
    public record Read(String kind, @Nullable Grade grade, @Nullable class_2960 origin) {
        @Nullable public Grade grade() { return grade; }
        @Nullable public class_2960 origin() { return origin; }
    }

    /** Per-mob grade seam; null = no answer. */
    public interface GradeProvider { @Nullable Grade gradeOf(class_1309 e); }

    private static final Map<class_1299<?>, Read> READS = new HashMap<>();

    public static void read(class_1299<?> type, Read r) { READS.put(type, r); }

    /** The read registered for {@code e}'s type, else a "curse" read from its
     *  kind's grade, else null. */
    @Nullable
    public static Read readOf(@Nullable class_1297 e) {
        if (e == null) return null;
        // A read registered for the type takes precedence over one derived from the kind.
        Read r = READS.get(e.method_5864());
        if (r != null) return r;
        Kind k = of(e);
        // A derived read always has the "curse" label and no origin.
        return k == null ? null : new Read("curse", k.grade(), null);
    }

    private static final List<GradeProvider> GRADES = new ArrayList<>();
    public static void gradeProvider(GradeProvider p) { GRADES.add(p); }

    /** First non-null provider answer wins, else {@code fallback}. */
    public static Grade gradeOf(class_1309 e, Grade fallback) {
        // fallback is returned as given when no provider answers or none are registered.
        for (GradeProvider p : GRADES) { var g = p.gradeOf(e); if (g != null) return g; }
        return fallback;
    }

    public static boolean inMission(class_1309 e) {
        // Any single yes decides; with no providers nothing is on a mission.
        for (Predicate<class_1309> p : IN_MISSION)
            if (p.test(e)) return true;
        return false;
    }
}
