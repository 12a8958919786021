/*
 * Lets a caster grip weakened spirit entities and turn them into orbs in a per-entity Stock. It
 * can later spawn those orbs back as bound spirits that take orders, carry the caster or march
 * together in a timed parade. Key presses only open channels (grip, summon sign, parade sign,
 * Uzumaki charge) and record them in a per-caster State held in a static map keyed by UUID. tick
 * then advances every channel in a fixed order and settles its costs. While spirits are out,
 * State.out maps each orb serial to its live entities. tickOuts charges upkeep, enforces the leash
 * and folds health back into the orb, and refusals from every entry point go through refuse.
 */
package net.quatero.technique.geto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2767;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Cursed Spirit Manipulation: subdue weakened cursed spirits into a stock of orbs, then summon,
 * ride, command and parade them.
 */
public final class SpiritTechnique implements Technique {

    /**
     * Returned by id(); built from the path string by Quatero.id.
     */
    public static final class_2960 ID = Quatero.id("cursed_spirit_manipulation");
    /**
     * The one instance; the constructor is private, and static helpers such as absorbHint and
     * callFree compare Techniques.of against it to tell whether an entity holds this technique.
     */
    public static final SpiritTechnique INSTANCE = new SpiritTechnique();

    private SpiritTechnique() {
    }

    /**
     * Reasons an action was refused, NONE meaning it may go ahead. refuse sends the ordinal as a
     * single byte, so the declaration order is part of what the receiver decodes; inserting or
     * reordering constants shifts every later value.
     */
    public enum Refuse {
        NONE, NOT_CURSE, OWNED, CANNOT, FULL, TOO_STRONG, NOT_WEAK, NO_CE, BURNOUT, BUSY, EMPTY, LIMIT, PARADE_FEW, COOLDOWN, SHELL, COMBAT, NO_ROOM;

        /**
         * Lower-cases the constant name for message keys, e.g. NO_CE gives no_ce and then
         * msg.quatero.csm.refuse.no_ce; Locale.ROOT keeps the result independent of the default
         * locale.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Per-caster transient state for every channel. Timers use -1 for idle and count up from 0
     * while running, and the grip fields only mean something while grip is non-null. Instances
     * live in STATES until onRemoved or clearAll.
     */
    public static final class State {
        /**
         * Captured at grip start so the orb can still be added after the target entity has been
         * removed at commit.
         */
        @Nullable Spirits.Kind gripKind;
        /** -1 = no grip. */
        public int gripT = -1;
        /**
         * Non-null from beginSubdue until the orb is added or the grip is cancelled; busy reports
         * true for that whole time.
         */
        @Nullable
        class_1309 grip;
        /**
         * Ratio of the target's method_6032 to method_6063 taken at commit and stored as the new
         * orb's hp; e.g. 6 of 20 gives 0.3.
         */
        float gripHp;
        /**
         * Set once gripT reaches gripTicks; from then on the target is gone, cancelGrip skips its
         * effects, and interrupt and damage no longer drop the grip.
         */
        boolean committed;

        /**
         * Ticks into the summon sign, -1 when idle; tickSummon releases the orb on the tick it
         * reaches summonTicks.
         */
        public int summonT = -1;
        /**
         * Only the serial is kept, and the orb is looked up again at completion, so an orb that
         * left the stock during the sign makes the summon end with nothing spawned.
         */
        long summonSerial;
        @Nullable class_243 summonAt;

        /** orb serial → live spirits. */
        public final Map<Long, List<class_1308>> out = new LinkedHashMap<>();

        /**
         * Ticks into the parade sign, -1 when idle.
         */
        public int paradeSignT = -1;
        /**
         * Ticks until the parade spirits are brought back; 0 when no parade is marching, and
         * recallAll resets it to 0.
         */
        public int paradeLeft;
        /**
         * Tick before which startParade refuses with COOLDOWN; set to cover the march plus
         * paradeCooldown.
         */
        public long paradeReady;

        /**
         * Last refusal and the tick it happened, both written by refuse.
         */
        public Refuse refuse = Refuse.NONE;
        public long refuseAt = -1000;
        /**
         * Kind of the most recently lost orb, written by lose.
         */
        @Nullable
        public class_2960 lastLost;
        /**
         * absorbed and lostCount are running totals; paradeReleased is overwritten with the last
         * parade's spawn count.
         */
        public int absorbed;
        public int lostCount;
        public int paradeReleased;

        /** Cursed Uzumaki hold-to-feed charge. */
        public final Uzumaki.Charge uzu = new Uzumaki.Charge();
        /** Tick of the last damage taken. */
        public long lastHurt = -100000;
        public int screenOpens;
        public int released;
        /**
         * Incremented by callFree for each free call that spawned at least one spirit.
         */
        public int freeCalls;

        /** Spirits already announced by the ready ping. */
        final Set<UUID> readyAnnounced = new HashSet<>();
        /**
         * Starting far in the past lets the first ping pass the readyPingGap test straight away.
         */
        long lastReadyPing = -100000;
        /**
         * Running count of ping sounds sent by tickReadyPing.
         */
        public int readyPings;
    }

    /**
     * Keyed by entity UUID. Entries are created on demand by state() and removed by onRemoved and
     * clearAll.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Most blocks groundBelow will descend looking for something solid.
     */
    static final int DROP_SEARCH = 96;

    /**
     * Creates the entry on first use; read-only paths such as busy, interrupt and allowDamage use
     * peek instead, so they never allocate state for entities that never used the technique.
     */
    public static State state(class_1309 e) {
        return STATES.computeIfAbsent(e.method_5667(), u -> new State());
    }

    /**
     * Null when the entity has no state yet.
     */
    @Nullable
    public static State peek(class_1309 e) {
        return STATES.get(e.method_5667());
    }

    /**
     * Uses peek and getAttached rather than state and stock, so clearing cooldowns never creates a
     * State or a Stock for an entity that has none.
     */
    @Override
    public void clearCooldowns(class_1309 e) {
        // Parade, Uzumaki and per-orb recall cooldowns.
        State st = peek(e);
        if (st != null) {
            st.paradeReady = 0;
            st.uzu.ready = 0;
        }
        Stock stock = e.getAttached(GetoModule.SPIRITS);
        if (stock != null) for (Stock.Orb o : stock.orbs) o.cdUntil = 0;
    }

    /**
     * Drops every caster's state at once, including any running timers; stocks attached to
     * entities are untouched.
     */
    public static void clearAll() {
        STATES.clear();
    }

    /**
     * Unlike getAttached, this creates and attaches an empty stock when none exists.
     */
    public static Stock stock(class_1309 e) {
        return e.getAttachedOrCreate(GetoModule.SPIRITS);
    }

    static GetoConfig cfg() {
        return GetoModule.CONFIG;
    }

    /**
     * Falls back to 0 when method_5682 returns null, so cooldown deadlines are then compared
     * against tick 0.
     */
    public static long now(class_1297 e) {
        return e.method_5682() == null ? 0 : e.method_5682().method_3780();
    }

    // ---- per-grade tables ----

    public static Spirits.Grade grade(class_1309 e) {
        // An unparseable gradeWhenNone becomes SPECIAL before being handed to Spirits.gradeOf as
        // its fallback.
        Spirits.Grade fb = Spirits.Grade.parse(cfg().gradeWhenNone);
        return Spirits.gradeOf(e, fb == null ? Spirits.Grade.SPECIAL : fb);
    }

    /**
     * Reads a per-grade table by grade ordinal, clamped to the last entry, and gives 0 for an
     * empty table; e.g. {2,4,6} with ordinal 4 reads index min(2,4)=2 and returns 6.
     */
    private static int table(int[] t, Spirits.Grade g) {
        return t.length == 0 ? 0 : t[Math.min(t.length - 1, g.ordinal())];
    }

    /**
     * Upper bound on total stock weight; checkSubdue and readyFor refuse when the current weight
     * plus the new kind's points would exceed it.
     */
    public static int capacity(class_1309 e) {
        return table(cfg().capacity, grade(e));
    }

    /**
     * Limits on how many orbs may be out at once and on their summed points; beginSummon and
     * rideOn refuse with LIMIT when one more orb would break either.
     */
    public static int maxOut(class_1309 e) {
        return table(cfg().maxOut, grade(e));
    }

    public static int outShare(class_1309 e) {
        return table(cfg().outShare, grade(e));
    }

    /**
     * Same test with freeBelow 0, which turns the free-below shortcut off.
     */
    public static boolean weakEnough(float kindWeakAt, int gap, float hpFrac, boolean staggered, float[] weakAt) {
        return weakEnough(kindWeakAt, gap, hpFrac, staggered, weakAt, 0);
    }

    /**
     * Whether a spirit is weak enough to subdue. Spirits at least {@code freeBelow} grades below the
     * caster always are; a kind with its own threshold uses it; otherwise two or more grades above
     * never are, and the rest use the per-gap HP threshold, needing a stagger when above the caster.
     */
    public static boolean weakEnough(float kindWeakAt, int gap, float hpFrac, boolean staggered, float[] weakAt, int freeBelow) {
        // Example: with freeBelow 2, a gap of -2 or lower passes here whatever the health; with
        // freeBelow 0 this line never applies.
        if (freeBelow > 0 && gap <= -freeBelow) return true;
        // The 0.0001 tolerance lets a ratio that lands a hair above the threshold through float
        // rounding still pass, e.g. 0.3 against weakAt 0.3.
        if (kindWeakAt >= 0) return hpFrac <= kindWeakAt + 0.0001f;
        if (gap >= 2) return false;
        // Gap -2 or lower uses weakAt[0], -1 uses weakAt[1], 0 uses weakAt[2] and 1 uses
        // weakAt[3]; gap 2 or more has already returned, so weakAt must have at least four
        // entries.
        float threshold = gap <= -2 ? weakAt[0] : gap == -1 ? weakAt[1] : gap == 0 ? weakAt[2] : weakAt[3];
        // One grade above also needs Combat.staggered; e.g. if weakAt[3] were 0.25, a ratio of 0.2
        // without a stagger still fails.
        return hpFrac <= threshold + 0.0001f && (gap < 1 || staggered);
    }

    /** Subdue refusal ladder for caster {@code c} and candidate {@code t}; NONE when a grip may start. */
    public static Refuse checkSubdue(class_1309 c, @Nullable class_1297 t) {
        // Checks run in a fixed order and the first failure wins, so a full stock reports FULL
        // even for a target that is also too strong. readyFor repeats most of this ladder and must
        // be kept in step with it.
        Spirits.Kind kind = Spirits.of(t);
        // A null target, one that is not a class_1309, one with no spirit kind or one failing
        // method_5805 all report NOT_CURSE.
        if (!(t instanceof class_1309 le) || kind == null || !le.method_5805()) return Refuse.NOT_CURSE;
        if (Spirits.ownerOf(le) != null) return Refuse.OWNED;
        if (!kind.absorbable()) return Refuse.CANNOT;
        if (le instanceof Spirits.Owned own && own.shielded()) return Refuse.SHELL;
        JujutsuData jd = Techniques.data(c);
        if (jd != null && jd.burnout > 0) return Refuse.BURNOUT;
        // Example: weight 8 plus a 3-point kind against capacity 10 gives 11 > 10, so FULL.
        if (stock(c).weight() + kind.points() > capacity(c)) return Refuse.FULL;
        int gap = kind.grade().ordinal() - grade(c).ordinal();
        // Kinds with their own weakAt skip this cap, so they can be subdued across any grade gap
        // once their threshold is met.
        if (gap >= 2 && kind.weakAt() < 0) return Refuse.TOO_STRONG;
        // The divisor is floored at 1 so the ratio never divides by zero.
        float hpFrac = le.method_6032() / Math.max(1, le.method_6063());
        if (!weakEnough(kind.weakAt(), gap, hpFrac, Combat.staggered(le), cfg().weakAt, freeBelow()))
            return Refuse.NOT_WEAK;
        // Missing JujutsuData also reports NO_CE; CE is only compared here, and beginSubdue is
        // what pays it.
        if (jd == null || jd.ce < subdueCost(kind)) return Refuse.NO_CE;
        return Refuse.NONE;
    }

    /** Spirits this many grades below the caster are subdued without weakening; 0 while the csmfree switch is on. */
    public static int freeBelow() {
        // A negative freeBelowGrades is clamped to 0, which, like the csmfree switch, disables the
        // shortcut.
        if (FbBreak.on("csmfree")) return 0;
        return Math.max(0, cfg().freeBelowGrades);
    }

    /** Hint at what {@code who} needs to absorb a spirit of {@code kind}; null when not applicable. */
    @Nullable
    public static class_2561 absorbHint(class_1309 who, class_2960 kind) {
        // Entities without this technique get no hint at all.
        if (Techniques.of(who) != INSTANCE) return null;
        Spirits.Kind kind2 = Spirits.byId(kind);
        if (kind2 == null) return null;
        if (!kind2.absorbable()) return class_2561.method_43471("msn.quatero.csm.hint.never");
        int gap = kind2.grade().ordinal() - grade(who).ordinal();
        // A kind threshold of 1 or more passes even at full ratio, so it is shown as free
        // alongside the free-below grades.
        if (kind2.weakAt() >= 1f || freeBelow() > 0 && gap <= -freeBelow())
            return class_2561.method_43471("msn.quatero.csm.hint.free");
        // Example: weakAt 0.35 is shown through hint.at with the argument 35.
        if (kind2.weakAt() >= 0)
            return class_2561.method_43469("msn.quatero.csm.hint.at", Math.round(kind2.weakAt() * 100));
        if (gap >= 2) return class_2561.method_43471("msn.quatero.csm.hint.too_strong");
        float[] wt = cfg().weakAt;
        // Same gap-to-threshold choice as weakEnough; gap 1 gets the stagger message because that
        // case also needs a stagger.
        float a = gap <= -2 ? wt[0] : gap == -1 ? wt[1] : gap == 0 ? wt[2] : wt[3];
        return class_2561.method_43469(gap >= 1 ? "msn.quatero.csm.hint.stagger" : "msn.quatero.csm.hint.at",
                Math.round(a * 100));
    }

    /**
     * Flat charge plus a per-point charge; e.g. if subdueCost were 20 and the per-point rate 5, a
     * 3-point kind would cost 35.
     */
    public static float subdueCost(Spirits.Kind k) {
        return cfg().subdueCost + cfg().subdueCostPerPoint * k.points();
    }

    /**
     * Flat summon price for a given point total, used by summonCostFor whenever the heavy rule
     * does not apply.
     */
    public static float summonCost(int points) {
        return cfg().summonBase + cfg().summonPerPoint * points;
    }

    /** Heavy summons cost a fraction of max CE; the rest use the flat formula. */
    public static float summonCostFor(class_1309 c, Stock.Orb o) {
        // Heavy kinds cost jd.max() times ceFraction, e.g. 0.4 of 1000 is 400. Without summon
        // terms or data, or when not heavy, the flat summonCost of the orb's points is used.
        Spirits.SummonTerms st = Spirits.summonTerms(o.kind);
        JujutsuData jd = Techniques.data(c);
        return st == null || jd == null || !st.heavy() ? summonCost(o.points()) : jd.max() * st.ceFraction();
    }

    /** Arms the recall cooldown on an orb whose spirits came back. */
    static void returned(class_1309 c, Stock.Orb o) {
        // Kinds without summon terms or with a non-positive recallCooldown leave cdUntil alone.
        // tickOuts, recallAll and the parade end call this; recallOne does not.
        Spirits.SummonTerms st = Spirits.summonTerms(o.kind);
        if (st == null || st.recallCooldown() <= 0) return;
        o.cdUntil = now(c) + st.recallCooldown();
    }

    /** Ticks left on this orb's recall cooldown (0 = may be released). */
    public static long cooldownLeft(class_1309 c, Stock.Orb o) {
        // Example: cdUntil 1200 at tick 1000 leaves 200; once the deadline passes, max clamps the
        // result to 0.
        return Math.max(0, o.cdUntil - now(c));
    }

    // ---- Technique ----

    @Override
    public class_2960 id() {
        return ID;
    }

    @Override
    public float cost(Slot s) {
        // Base price per slot only; the charges actually taken in beginSubdue, tickSummon and
        // tickParade add per-point or heavy terms, and SKILL_2 or any other slot returns 0.
        return switch (s) {
            case SKILL_3 -> cfg().subdueCost;
            case SKILL_1 -> cfg().summonBase;
            case DOMAIN -> cfg().paradeBase;
            case SKILL_4 -> cfg().uzuCost;
            default -> 0;
        };
    }

    @Override
    public boolean busy(class_1309 c) {
        // True while any channel runs: a grip before or after commit, a summon sign, a parade sign
        // or an active Uzumaki charge. A marching parade is not counted; startParade checks
        // paradeLeft itself.
        State st = peek(c);
        return st != null
                && (st.grip != null || st.summonT >= 0 || st.paradeSignT >= 0 || st.uzu.active());
    }

    @Override
    public void onInput(class_1309 c, Slot s, boolean down, boolean shift) {
        if (c.method_37908().field_9236) return;
        State st = state(c);
        // Skill 4 is held: press starts the Uzumaki charge, release fires it.
        if (s == Slot.SKILL_4) {
            if (down) Uzumaki.start(c, st);
            else Uzumaki.release(c, st);
            if (c instanceof class_3222 sp) Techniques.sync(sp);
            return;
        }
        // The other slots act on press only; releases are ignored.
        if (!down) return;
        switch (s) {
            case SKILL_3 -> {
                // Alt opens the stock screen.
                if (shift) openStock(c); else startSubdue(c, st);
            }
            case SKILL_1 -> {
                // Alt cycles the selected kind; otherwise ride or summon.
                if (shift) selectNext(c);
                else if (!rideKey(c, st)) startSummon(c, st);
            }
            case DOMAIN -> startParade(c, st);
            case SKILL_2 -> {
                if (shift) recallKey(c, st);
                else command(c, st);
            }
        }
        // A server player's technique data is resynced after every handled press.
        if (c instanceof class_3222 sp) Techniques.sync(sp);
    }

    @Override
    public boolean holdsSkill4() {
        return true;
    }

    // ---- per-tick: grip, orb ops, outs tether, parade ----

    @Override
    public void tick(class_1309 c, JujutsuData jd) {
        // The steps run in a fixed order: grip, summon, parade, Uzumaki, then tickOuts. Spirits
        // released by a summon or parade this tick are therefore already in State.out when upkeep
        // and the leash are checked.
        State st = state(c);
        Stock sk = stock(c);

        // Stocked orbs regenerate once a second.
        if (c.field_6012 % 20 == 0) for (Stock.Orb o : sk.orbs)
            if (!o.out && o.hp < 1f) o.hp = Math.min(1f, o.hp + cfg().stockRegenPerSec);

        tickGrip(c, st, sk);
        tickSummon(c, st, sk, jd);
        tickParade(c, st, sk, jd);
        Uzumaki.tick(c, st, sk, jd);
        tickOuts(c, st, sk, jd);
        tickReadyPing(c, st, sk);
    }

    /** Whether a subdue press on {@code t} would start a grip right now, ignoring CE and burnout. */
    public static boolean readyFor(class_1309 c, class_1309 t) {
        // Mirrors checkSubdue without the burnout and CE checks and returns a boolean instead of a
        // reason; if the two drift apart, the ready ping will disagree with what a press actually
        // does.
        Spirits.Kind kind = Spirits.of(t);
        if (kind == null || !t.method_5805() || Spirits.ownerOf(t) != null || !kind.absorbable()) return false;
        if (t instanceof Spirits.Owned own && own.shielded()) return false;
        if (stock(c).weight() + kind.points() > capacity(c)) return false;
        int gap = kind.grade().ordinal() - grade(c).ordinal();
        if (gap >= 2 && kind.weakAt() < 0) return false;
        float hpFrac = t.method_6032() / Math.max(1, t.method_6063());
        return weakEnough(kind.weakAt(), gap, hpFrac, Combat.staggered(t), cfg().weakAt, freeBelow());
    }

    /** Whether {@code t} would be weak enough even at full health. */
    static boolean readyUnweakened(class_1309 c, class_1309 t) {
        // Uses a ratio of 1 and no stagger. It passes for free-below grades, for kinds whose
        // threshold is at least 1, and for gaps below 1 whose configured threshold is at least 1.
        Spirits.Kind kind = Spirits.of(t);
        if (kind == null) return false;
        int gap = kind.grade().ordinal() - grade(c).ordinal();
        return weakEnough(kind.weakAt(), gap, 1f, false, cfg().weakAt, freeBelow());
    }

    /**
     * Plays a sound at the nearest newly ready spirit, to this player only. Checked every 10 ticks;
     * each spirit is announced once while it stays ready, with a global gap between pings.
     */
    private static void tickReadyPing(class_1309 c, State st, Stock sk) {
        // Only class_3222 casters get pings, and the sound packet goes to their own connection
        // alone.
        if (!(c instanceof class_3222 sp)) return;
        // Runs every tenth tick and not at all while method_7325 is true.
        if (c.field_6012 % 10 != 0 || c.method_7325()) return;
        if (!cfg().readyPing || FbBreak.on("csmping")) {
            // Clearing while disabled means spirits that are already ready when pings come back on
            // get announced again.
            st.readyAnnounced.clear();
            return;
        }
        double range = cfg().readyPingRange;
        Set<UUID> nowReady = new HashSet<>();
        class_1309 nearest = null;
        double nd = Double.MAX_VALUE;
        for (class_1309 spirit : c.method_37908().method_8390(class_1309.class,
                c.method_5829().method_1014(range), e -> e.method_5805() && e != c && Spirits.of(e) != null
                        && Spirits.ownerOf(e) == null)) {
            double d2 = c.method_5858(spirit);
            // The query box reaches past range at its corners; this squared check keeps only
            // spirits within the sphere.
            if (d2 > range * range) continue;
            // Spirits that need no weakening are not announced.
            if (readyUnweakened(c, spirit)) continue;
            if (!readyFor(c, spirit) || !c.method_6057(spirit)) continue;
            nowReady.add(spirit.method_5667());
            // Announced spirits still join nowReady, so they stay marked, but only unannounced
            // ones compete to be nearest.
            if (!st.readyAnnounced.contains(spirit.method_5667()) && d2 < nd) {
                nd = d2;
                nearest = spirit;
            }
        }
        st.readyAnnounced.retainAll(nowReady); // left the ready state → re-announceable.
        long now = now(c);
        // Announce only fresh targets, under the global gap.
        if (nearest == null || now - st.lastReadyPing < cfg().readyPingGap) return;
        // Every spirit ready now is marked, not just the nearest, so one ping covers a group that
        // became ready together.
        st.readyAnnounced.addAll(nowReady);
        st.lastReadyPing = now;
        st.readyPings++;
        sp.field_13987.method_14364(new class_2767(
                class_7923.field_41172.method_47983(GetoModule.S_READY),
                class_3419.field_15248, nearest.method_23317(), nearest.method_23320(), nearest.method_23321(),
                1f, 1f, c.method_6051().method_43055()));
    }

    @Override
    public void onAssigned(class_1309 c) {
        // Repairs the selected kind against the current stock before any input arrives; the
        // assigned message only goes to server players.
        stock(c).fixSelection();
        if (c instanceof class_3222 sp)
            sp.method_43496(class_2561.method_43471("msg.quatero.csm.assigned"));
    }

    @Override
    public void onLent(class_1309 c) {
        stock(c).fixSelection();
    }

    /** Technique removed: drop the grip, stop the charge and recall every spirit silently. */
    @Override
    public void onRemoved(class_1309 c) {
        // The grip, the charge and all out spirits are cleared using the state before its entry
        // leaves STATES; the recall plays no sound.
        State st = peek(c);
        if (st != null) {
            cancelGrip(c, st);
            Uzumaki.interrupt(c, st, false);
            recallAll(c, st, false);
        }
        STATES.remove(c.method_5667());
    }

    /** Drops an uncommitted grip and cancels the summon, parade sign and Uzumaki charge. */
    @Override
    public void interrupt(class_1309 c) {
        State st = peek(c);
        if (st == null) return;
        // A committed grip is left to finish, since its target has already been removed and only
        // the swallow and stock insert remain.
        if (st.grip != null && !st.committed) cancelGrip(c, st);
        st.summonT = -1;
        st.paradeSignT = -1;
        Uzumaki.interrupt(c, st, false);
    }

    // ---- skill 3: subdue and absorb ----

    private void startSubdue(class_1309 c, State st) {
        // Ignored while another channel runs; an entity from Techniques.aim wins over the
        // view-cone fallback.
        if (busy(c)) return;
        class_1309 t = Techniques.aim(c, cfg().subdueRange);
        // Fall back to the nearest spirit in a narrow view cone.
        if (t == null) t = nearestSpiritInView(c, cfg().subdueRange);
        beginSubdue(c, st, t);
    }

    /**
     * Starts a grip on {@code t} when allowed (CE paid; a too-strong target is staggered away),
     * otherwise reports the refusal.
     */
    public static Refuse beginSubdue(class_1309 c, State st, @Nullable class_1309 t) {
        Refuse deny = checkSubdue(c, t);
        // A too-strong target is staggered with repelStagger and the refuse sound plays before the
        // refusal itself is reported.
        if (deny == Refuse.TOO_STRONG && t != null) {
            Combat.stagger(t, cfg().repelStagger);
            play(c, GetoModule.S_REFUSE, 1f, .6f);
        }
        if (deny != Refuse.NONE) {
            refuse(c, st, deny, t);
            return deny;
        }
        Spirits.Kind kind = Spirits.of(t);
        JujutsuData jd = Techniques.data(c);
        // checkSubdue only compared CE; tryPay is what takes it, and a failed payment still
        // reports NO_CE.
        if (kind == null || jd == null || !jd.tryPay(subdueCost(kind))) {
            refuse(c, st, Refuse.NO_CE, t);
            return Refuse.NO_CE;
        }
        st.grip = t;
        st.gripKind = kind;
        st.gripT = 0;
        st.committed = false;
        // The gripped flag set here is cleared on commit or in cancelGrip, so any new exit from a
        // grip must also clear it.
        if (t instanceof Spirits.Owned own) own.setGripped(true);
        // The grip packet carries the target's id and gripTicks.
        GetoNet.fx(c, GetoNet.FX_GRIP, b -> {
            b.method_10804(t.method_5628());
            b.method_10804(cfg().gripTicks);
        });
        Net.anim(c, "csm:grip");
        play(c, GetoModule.S_GRIP, 1f, 1f);
        return Refuse.NONE;
    }

    @Nullable
    private static class_1309 nearestSpiritInView(class_1309 c, double range) {
        // class_1308 casters get no fallback. The cone is 15 degrees around the look vector (cos
        // 15° ≈ 0.966), measured to each candidate's box center, and the closest candidate in
        // sight wins.
        if (c instanceof class_1308) return null;
        class_243 eye = c.method_33571();
        class_243 look = c.method_5720();
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        for (class_1309 e : c.method_37908().method_8390(class_1309.class,
                c.method_5829().method_1014(range), e -> Spirits.of(e) != null && e.method_5805())) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            double d = to.method_1033();
            // Half a block past range is allowed, and near-zero distances are skipped before the
            // direction is normalized.
            if (d > range + .5 || d < .001) continue;
            if (to.method_1029().method_1026(look) < Math.cos(Math.toRadians(15))) continue;
            if (!c.method_6057(e)) continue;
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    private void tickGrip(class_1309 c, State st, Stock sk) {
        // Two phases share gripT, which counts from grip start: before commit the target is held
        // and pulled, after commit only the swallow effect and the stock insert remain. E.g. with
        // gripTicks 20, orbTicks 30 and swallowTicks 40, commit lands at 20, the swallow effect at
        // 30 and the orb at 40.
        class_1309 t = st.grip;
        if (t == null) return;
        GetoConfig cg = cfg();
        st.gripT++;

        if (!st.committed) {
            // The hold breaks if the target fails method_5805, is removed, is in another world or
            // gets beyond subdueRange + 3, e.g. past 11 blocks for a range of 8.
            if (!t.method_5805() || t.method_31481() || t.method_37908() != c.method_37908()
                    || c.method_5858(t) > (cg.subdueRange + 3) * (cg.subdueRange + 3)) {
                cancelGrip(c, st);
                return;
            }
            // Pull the gripped spirit slowly toward the caster.
            class_243 d = c.method_19538().method_1020(t.method_19538());
            if (d.method_1027() > 2.25)
                t.method_18799(d.method_1029().method_1021(.05).method_1031(0, t.method_18798().field_1351, 0));
            if (st.gripT >= cg.gripTicks) {
                st.committed = true;
                // The ratio is taken now because the target is removed just below, while the orb
                // is only created at swallowTicks.
                st.gripHp = t.method_6032() / Math.max(1, t.method_6063());
                class_243 tp = t.method_5829().method_1005();
                int tid = t.method_5628();
                GetoNet.fx(c, GetoNet.FX_ORB, b -> {
                    b.method_10804(tid);
                    GetoNet.pos(b, tp);
                    b.writeInt(0x6E4A9E);
                });
                play(c, GetoModule.S_ORB, 1f, 1f);
                // The absorb hook fires while the target still exists.
                Spirits.fireAbsorbed(t, c);
                if (t instanceof Spirits.Owned own) own.setGripped(false);
                t.method_31472();
            }
            return;
        }

        // Equality makes the swallow effect fire exactly once, at orbTicks counted from grip
        // start.
        if (st.gripT == cg.orbTicks) {
            class_243 cp = c.method_33571().method_1023(0, .25, 0);
            GetoNet.fx(c, GetoNet.FX_SWALLOW, b -> GetoNet.pos(b, cp));
            Net.anim(c, "csm:swallow");
            play(c, GetoModule.S_SWALLOW, 1f, 1f);
        }
        if (st.gripT >= cg.swallowTicks) {
            // The orb gets the ratio taken at commit; fixSelection follows the add, as after every
            // stock change in this class.
            if (st.gripKind != null) {
                sk.add(st.gripKind, st.gripHp);
                sk.fixSelection();
                st.absorbed++;
                actionbar(c, class_2561.method_43469("msg.quatero.csm.absorbed",
                        class_2561.method_43471(st.gripKind.type().method_5882())));
            }
            st.grip = null;
            st.gripKind = null;
            st.gripT = -1;
            st.committed = false;
        }
    }

    static void cancelGrip(class_1309 c, State st) {
        // Does nothing without a grip. The gripped flag and cancel effect are only touched before
        // commit, because after commit the target has already been removed.
        if (st.grip == null) return;
        if (!st.committed) {
            if (st.grip instanceof Spirits.Owned own) own.setGripped(false);
            int gid = st.grip.method_5628();
            GetoNet.fx(c, GetoNet.FX_CANCEL, b -> b.method_10804(gid));
        }
        st.grip = null;
        st.gripKind = null;
        st.gripT = -1;
        st.committed = false;
    }

    // ---- skill 1: summon and ride ----

    private void selectNext(class_1309 c) {
        // Cycles the selectable kinds: with [a, b, c] and c selected, (2+1)%3 picks a. No
        // selection, or one no longer in the list, gives index -1 and picks the first.
        Stock sk = stock(c);
        List<class_2960> kinds = sk.kindsSelectable();
        if (kinds.isEmpty()) {
            sk.selected = null;
            return;
        }
        int i = sk.selected == null ? -1 : kinds.indexOf(sk.selected);
        sk.selected = kinds.get((i + 1) % kinds.size());
        play(c, GetoModule.S_ORB, .4f, 1.6f);
    }

    private void startSummon(class_1309 c, State st) {
        if (busy(c)) return;
        class_243 at = summonPoint(c, cfg().summonRange);
        beginSummon(c, st, at);
    }

    /** Starts summoning the selected kind at {@code at}; returns the refusal. */
    public static Refuse beginSummon(class_1309 c, State st, class_243 at) {
        // Checks run in order BUSY, BURNOUT, EMPTY, LIMIT, COOLDOWN, NO_CE. BUSY returns without
        // calling refuse, so it sends no message and leaves State.refuse unchanged.
        if (INSTANCE.busy(c)) return Refuse.BUSY;
        Stock sk = stock(c);
        sk.fixSelection();
        Stock.Orb orb = sk.best(sk.selected);
        JujutsuData bjd = Techniques.data(c);
        if (bjd != null && bjd.burnout > 0) {
            refuse(c, st, Refuse.BURNOUT, null);
            return Refuse.BURNOUT;
        }
        if (orb == null) {
            refuse(c, st, Refuse.EMPTY, null);
            // Tell the player when only kept orbs are left.
            if (sk.orbs.stream().anyMatch(o -> !o.out && o.kept && o.spec() != null))
                actionbar(c, class_2561.method_43471("msg.quatero.csm.refuse.empty.kept"));
            return Refuse.EMPTY;
        }
        // Example: with maxOut 3 and three orbs out a fourth is refused; with outShare 10, 8
        // points out and a 3-point orb, 11 > 10 is refused.
        if (sk.outCount() + 1 > maxOut(c) || sk.outWeight() + orb.points() > outShare(c)) {
            refuse(c, st, Refuse.LIMIT, null);
            return Refuse.LIMIT;
        }
        // A recalled spirit comes back only after its cooldown.
        if (cooldownLeft(c, orb) > 0) {
            refuse(c, st, Refuse.COOLDOWN, null);
            return Refuse.COOLDOWN;
        }
        // CE is only checked here; it is paid when the summon completes.
        if (bjd == null || bjd.ce < summonCostFor(c, orb)) {
            refuse(c, st, Refuse.NO_CE, null);
            return Refuse.NO_CE;
        }
        st.summonT = 0;
        // Only the serial is stored; tickSummon looks the orb up again when the sign ends.
        st.summonSerial = orb.serial;
        st.summonAt = at;
        // Copied into a final local for use in the packet lambda.
        class_243 fat = st.summonAt;
        GetoNet.fx(c, GetoNet.FX_SIGN, b -> {
            GetoNet.pos(b, fat);
            // The sign is sent with a length six ticks longer than summonTicks.
            b.method_10804(cfg().summonTicks + 6);
            b.writeFloat(1.3f);
        });
        Net.anim(c, "csm:summon");
        play(c, GetoModule.S_SUMMON, 1f, 1f);
        return Refuse.NONE;
    }

    /** Where a summon appears: next to the block the look ray hits, else three blocks ahead. */
    public static class_243 summonPoint(class_1309 c, double range) {
        // A ray from the eye along the look vector out to range. A block hit uses the position
        // next to the face that was hit, so the spirit appears in front of the surface, not in it;
        // a miss uses the three-blocks-ahead point. Either result is then seated by groundBelow.
        class_243 eye = c.method_33571();
        class_243 end = eye.method_1019(c.method_5720().method_1021(range));
        class_3965 hr = c.method_37908().method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c));
        class_2338 p;
        if (hr.method_17783() == class_239.class_240.field_1332)
            p = hr.method_17777().method_10093(hr.method_17780());
        else {
            class_243 f = class_243.method_1030(0, c.method_36454()).method_1021(3);
            p = class_2338.method_49637(c.method_23317() + f.field_1352, c.method_23318(), c.method_23321() + f.field_1350);
        }
        return class_243.method_24955(groundBelow(c, p));
    }

    /** Releases an orb at once near {@code at}; 0 when it is already out. */
    public static int releaseNow(class_1309 c, Stock.Orb orb, class_243 at) {
        // Skips the sign, CE, out limits and cooldown; the point is only adjusted by ground, not
        // groundBelow.
        return orb.out ? 0 : release(c, state(c), orb, class_243.method_24955(ground(c, class_2338.method_49638(at))), false);
    }

    /** Drops a ground position onto the first solid block below, searching at most DROP_SEARCH blocks. */
    static class_2338 groundBelow(class_1309 c, class_2338 p) {
        // If g or the block under it is not air, g is kept. Otherwise the loop descends: e.g. from
        // y 100 over a drop to a floor at 60, ground stops at 96 and the loop returns y 61. With
        // nothing solid within DROP_SEARCH blocks or above the world bottom, g is kept.
        class_2338 g = ground(c, p);
        class_1937 w = c.method_37908();
        if (!w.method_8320(g.method_10074()).method_26215() || !w.method_8320(g).method_26215()) return g;
        class_2338 q = g;
        for (int s = 0; s < DROP_SEARCH && q.method_10264() > w.method_31607(); s++) {
            q = q.method_10074();
            if (!w.method_8320(q).method_26220(w, q).method_1110()) return q.method_10084();
        }
        return g;
    }

    /** Steps down over up to four air blocks, then up out of up to four solid ones. */
    static class_2338 ground(class_1309 c, class_2338 p) {
        class_1937 w = c.method_37908();
        int i = 0;
        // Descends at most four blocks while p and the block under it are both air, so short drops
        // are closed and deeper ones are left to groundBelow.
        while (i < 4 && w.method_8320(p).method_26215() && w.method_8320(p.method_10074()).method_26215()) {
            p = p.method_10074();
            ++i;
        }
        // Then rises at most four blocks out of anything with a collision shape, so a point just
        // inside terrain ends on top of it.
        for (int e = 0; e < 4 && !w.method_8320(p).method_26220(w, p).method_1110(); ++e) p = p.method_10084();
        return p;
    }

    private void tickSummon(class_1309 c, State st, Stock sk, JujutsuData jd) {
        // The pre-increment means the release happens on the tick summonT reaches summonTicks;
        // summonT is back to -1 before any further check, so a failed completion cannot repeat.
        if (st.summonT < 0) return;
        if (++st.summonT < cfg().summonTicks) return;
        st.summonT = -1;
        Stock.Orb orb = sk.bySerial(st.summonSerial);
        class_243 at = st.summonAt;
        // If the orb was lost, is already out or the point is missing, the summon ends silently
        // and nothing is charged.
        if (orb == null || orb.out || at == null) return;
        // CE is taken now rather than at sign start, so a caster who spent it during the sign is
        // refused with NO_CE.
        if (!jd.tryPay(summonCostFor(c, orb))) {
            refuse(c, st, Refuse.NO_CE, null);
            return;
        }
        release(c, st, orb, at, false);
    }

    /** Spawns this orb's spirits around {@code at}, bound to the caster; returns how many appeared. */
    static int release(class_1309 c, State st, Stock.Orb orb, class_243 at, boolean parade) {
        // Spawns orb.count copies, at least one. Each copy is placed, given its health, and bound
        // to the caster's UUID and the orb serial before method_8649 is called on it.
        Spirits.Kind kind = orb.spec();
        if (kind == null || !(c.method_37908() instanceof class_3218 sw)) return 0;
        List<class_1308> made = new ArrayList<>();
        for (int i = 0; i < Math.max(1, orb.count); i++) {
            class_1297 e = kind.type().method_5883(sw);
            // Entities that are not both class_1308 and Spirits.Owned are discarded and skipped.
            if (!(e instanceof class_1308 m) || !(e instanceof Spirits.Owned own)) {
                if (e != null) e.method_31472();
                continue;
            }
            // The first copy sits on the point; later ones are spread 2.4 radians apart on a 0.6
            // circle and 0.3 higher, e.g. copy 1 lands at about (-0.44, +0.3, +0.41).
            double ox = i == 0 ? 0 : Math.cos(i * 2.4) * .6, oz = i == 0 ? 0 : Math.sin(i * 2.4) * .6;
            m.method_5808(at.field_1352 + ox, at.field_1351 + (i == 0 ? 0 : .3), at.field_1350 + oz, c.method_36454(), 0);
            // method_6063 times the orb's hp, floored at 1: 20 × 0.5 gives 10, while 20 × 0.01
            // gives 1.
            m.method_6033(Math.max(1, m.method_6063() * orb.hp));
            own.bindSpirit(c.method_5667(), orb.serial);
            sw.method_8649(m);
            made.add(m);
            int mid = m.method_5628();
            class_243 mp = m.method_19538();
            GetoNet.fx(c, GetoNet.FX_RISE, b -> {
                b.method_10804(mid);
                GetoNet.pos(b, mp);
            });
        }
        // When nothing spawned, the orb stays in stock unchanged and the caller gets 0.
        if (made.isEmpty()) return 0;
        orb.out = true;
        orb.parade = parade;
        // put replaces any list already stored under this serial.
        st.out.put(orb.serial, made);
        sw.method_43128(null, at.field_1352, at.field_1351, at.field_1350, GetoModule.S_RISE, class_3419.field_15248, 1f,
                .9f + sw.field_9229.method_43057() * .2f);
        return made.size();
    }

    /** Skill 1 on a rideable kind: mount it, or dismount when already riding. True when the key acted. */
    static boolean rideKey(class_1309 c, State st) {
        // Returns false when riding does not apply, so onInput falls through to a normal summon:
        // non-class_1657 casters, the rayride switch, or a selected kind that is not rideable.
        if (!(c instanceof class_1657) || FbBreak.on("rayride")) return false;
        Stock sk = stock(c);
        sk.fixSelection();
        class_2960 kind = sk.selected;
        if (!Spirits.rideable(kind)) return false;
        if (Spirits.mountOf(c) != null) dismount(c, st);
        else rideOn(c, st, kind);
        return true;
    }

    /** Steps off the mount; the spirit stays out. */
    public static void dismount(class_1309 c, State st) {
        if (Spirits.mountOf(c) == null) return;
        c.method_5848();
        play(c, GetoModule.S_RECALL, .6f, 1.5f);
        actionbar(c, class_2561.method_43471("msg.quatero.csm.ride.off"));
    }

    /** Mounts the caster on a spirit of {@code kind}, releasing one when none is out; returns the refusal. */
    public static Refuse rideOn(class_1309 c, State st, class_2960 kind) {
        // A matching spirit already out within the leash is reused. Otherwise the best orb is
        // released at the caster's position with the same limit and cooldown checks as
        // beginSummon, but without a sign.
        if (INSTANCE.busy(c)) {
            refuse(c, st, Refuse.BUSY, null);
            return Refuse.BUSY;
        }
        JujutsuData jd = Techniques.data(c);
        if (jd != null && jd.burnout > 0) {
            refuse(c, st, Refuse.BURNOUT, null);
            return Refuse.BURNOUT;
        }
        Stock sk = stock(c);
        class_1308 m = outMount(c, st, kind);
        if (m == null) {
            Stock.Orb orb = sk.best(kind);
            if (orb == null) {
                refuse(c, st, Refuse.EMPTY, null);
                return Refuse.EMPTY;
            }
            if (sk.outCount() + 1 > maxOut(c) || sk.outWeight() + orb.points() > outShare(c)) {
                refuse(c, st, Refuse.LIMIT, null);
                return Refuse.LIMIT;
            }
            if (cooldownLeft(c, orb) > 0) {
                refuse(c, st, Refuse.COOLDOWN, null);
                return Refuse.COOLDOWN;
            }
            // CE is checked before the spirit appears and paid once it carries the rider.
            float fee = summonCostFor(c, orb);
            // Nothing is charged until the spirit has accepted the rider, so a NO_ROOM outcome
            // costs nothing.
            if (jd == null || jd.ce < jd.cost(fee)) {
                refuse(c, st, Refuse.NO_CE, null);
                return Refuse.NO_CE;
            }
            if (release(c, st, orb, c.method_19538(), false) <= 0) {
                refuse(c, st, Refuse.EMPTY, null);
                return Refuse.EMPTY;
            }
            List<class_1308> made = st.out.get(orb.serial);
            m = made == null || made.isEmpty() ? null : made.get(0);
            // The first copy must be a Mount that accepts the caster; otherwise the orb goes back
            // through recallOne, which arms no cooldown, and NO_ROOM is reported.
            if (!(m instanceof Spirits.Mount mount) || !mount.carry(c)) {
                recallOne(c, st, orb);
                refuse(c, st, Refuse.NO_ROOM, null);
                return Refuse.NO_ROOM;
            }
            jd.tryPay(fee);
        } else {
            // A spirit already out that will not carry the caster stays out and nothing is
            // charged.
            if (!(m instanceof Spirits.Mount mount) || !mount.carry(c)) {
                refuse(c, st, Refuse.NO_ROOM, null);
                return Refuse.NO_ROOM;
            }
            // Already out: replay the release effect on the mount.
            class_243 bodyAt = m.method_19538();
            int mid = m.method_5628();
            GetoNet.fx(c, GetoNet.FX_RISE, b -> {
                b.method_10804(mid);
                GetoNet.pos(b, bodyAt);
            });
        }
        Net.anim(c, "csm:summon");
        play(c, GetoModule.S_RISE, .8f, 1.3f);
        actionbar(c, class_2561.method_43471("msg.quatero.csm.ride.on"));
        return Refuse.NONE;
    }

    /** A live rideable spirit of {@code kind} that is out (not in a parade or a free call) and within leash range. */
    @Nullable
    static class_1308 outMount(class_1309 c, State st, @Nullable class_2960 kind) {
        // Walks State.out in insertion order and returns the first match; parade and free-call
        // orbs are skipped, so they are never taken as a mount.
        if (kind == null) return null;
        Stock sk = stock(c);
        float leash = cfg().leashRange;
        for (var e : st.out.entrySet()) {
            Stock.Orb o = sk.bySerial(e.getKey());
            if (o == null || o.parade || o.free || !o.kind.equals(kind)) continue;
            for (var m : e.getValue()) if (m.method_5805() && !m.method_31481() && m instanceof Spirits.Mount
                    && m.method_37908() == c.method_37908() && m.method_5858(c) < leash * leash) return m;
        }
        return null;
    }

    /** Recalls one orb's spirits without updating its HP. */
    static void recallOne(class_1309 c, State st, Stock.Orb orb) {
        // Leaves hp, count and cooldown untouched; only the map entry and the out, parade and free
        // flags are reset.
        List<class_1308> made = st.out.remove(orb.serial);
        if (made != null) for (var m : made) {
            recallFx(c, m);
            m.method_31472();
        }
        orb.out = false;
        orb.parade = false;
        orb.free = false;
    }

    /** Recalls everything except the spirit being ridden. */
    static void recallKey(class_1309 c, State st) {
        // Without a mount everything is recalled. Otherwise the mount's list is taken out of
        // State.out so recallAll skips it, then put back; that orb keeps out set because recallAll
        // only sees orbs in the map.
        class_1297 r = Spirits.mountOf(c);
        if (r == null) {
            recallAll(c, st, true);
            return;
        }
        Long serial = null;
        for (var e : st.out.entrySet()) if (e.getValue().contains(r)) serial = e.getKey();
        var list = serial == null ? null : st.out.remove(serial);
        recallAll(c, st, true);
        if (list != null) st.out.put(serial, list); // the mount stays out.
    }

    // ---- out tether + upkeep ----

    private void tickOuts(class_1309 c, State st, Stock sk, JujutsuData jd) {
        // Each tick, upkeep is charged first. Then each out orb is pruned of dead or removed
        // spirits, follows dimension changes, has its hp averaged back and is checked against the
        // leash.
        if (st.out.isEmpty()) return;
        float maint = 0f;
        // While the rayupkeep switch is on, rr stays null and the ridden spirit's orb is charged
        // like any other; otherwise that orb pays no upkeep.
        class_1297 rr = FbBreak.on("rayupkeep") ? null : Spirits.mountOf(c);
        for (Stock.Orb o : sk.orbs)
            if (o.out && !o.parade && !o.free && (rr == null || !st.out.getOrDefault(o.serial, List.of()).contains(rr)))
                maint += o.points() * cfg().upkeepPerPoint;
        // Burnout, or an upkeep payment that fails, recalls everything with sound before any
        // tether work. E.g. out orbs of 2 and 3 points at 0.01 per point cost 0.05 per tick.
        if (jd.burnout > 0 || maint > 0 && !jd.tryPay(maint)) {
            recallAll(c, st, true);
            return;
        }
        float leash = cfg().leashRange;
        var it = st.out.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Stock.Orb o = sk.bySerial(e.getKey());
            var list = e.getValue();
            float hpSum = 0;
            int alive = 0;
            boolean far = false;
            var li = list.listIterator();
            while (li.hasNext()) {
                var m = li.next();
                // Killed spirits are gone for good and leave the orb's count.
                if (!m.method_5805() && (m.method_29504() || m.method_35049() == class_1297.class_5529.field_26998)) {
                    li.remove();
                    // o may be null here; spirits of a missing orb are dealt with after the loop.
                    if (o != null) o.count--;
                    continue;
                }
                // A spirit that changed dimension is followed to its new copy.
                if (m.method_35049() == class_1297.class_5529.field_27002) {
                    class_1308 copy = moved(c, m);
                    if (copy != null) {
                        li.set(copy);
                        m = copy;
                    }
                }
                // Spirits removed for any other reason leave the list without lowering the orb's
                // count.
                if (m.method_31481()) {
                    li.remove();
                    continue;
                }
                alive++;
                hpSum += m.method_6032() / Math.max(1, m.method_6063());
                // Spirits held in a domain are exempt from the leash.
                boolean tethered = DomainManager.owned(m.method_5667()) == null;
                if (tethered && (m.method_37908() != c.method_37908() || m.method_5858(c) > leash * leash))
                    far = true;
            }
            // Spirits whose orb has left the stock are removed and the entry is dropped.
            if (o == null) {
                for (var m : list) m.method_31472();
                it.remove();
                continue;
            }
            // o.hp becomes the mean ratio of the live spirits, floored at 0.05: ratios 0.5 and
            // 0.25 give 0.375.
            if (alive > 0) o.hp = Math.max(.05f, hpSum / alive);
            // Any spirit past the leash recalls the whole orb.
            if (far && alive > 0) {
                for (var m : list) {
                    recallFx(c, m);
                    m.method_31472();
                }
                list.clear();
            }
            // An emptied list, whether through kills, removals or the leash, returns the orb and
            // arms its cooldown; an orb whose count reached 0 is lost.
            if (list.isEmpty()) {
                it.remove();
                o.out = false;
                returned(c, o);
                o.parade = false;
                o.free = false;
                if (o.count <= 0) lose(c, st, sk, o);
            }
        }
    }

    /** Finds the copy of a spirit that changed dimension, by UUID. */
    @Nullable
    static class_1308 moved(class_1309 c, class_1308 old) {
        // Checks each world from method_3738 for an entity with the same UUID that is a different
        // object, not removed and owned by the caster; null without a server or when there is no
        // such copy.
        if (c.method_5682() == null) return null;
        for (class_3218 w : c.method_5682().method_3738())
            if (w.method_14190(old.method_5667()) instanceof class_1308 m && m != old
                    && !m.method_31481() && c.method_5667().equals(Spirits.ownerOf(m))) return m;
        return null;
    }

    private static void lose(class_1309 c, State st, Stock sk, Stock.Orb o) {
        // Removes the orb from the stock for good and records lastLost and lostCount. The loss
        // effect and actionbar only go to a server player, while the sound plays in the world.
        sk.orbs.remove(o);
        sk.fixSelection();
        st.lastLost = o.kind;
        st.lostCount++;
        class_243 p = c.method_19538();
        String kind = o.kind.toString();
        if (c instanceof class_3222 sp) {
            GetoNet.fxTo(sp, GetoNet.FX_LOST, c.method_5628(), b -> {
                GetoNet.pos(b, p);
                b.method_10814(kind);
            });
            // Name the lost kind on the actionbar.
            Spirits.Kind k = o.spec();
            if (k != null) actionbar(c, class_2561.method_43469("msg.quatero.csm.lost",
                    class_2561.method_43471(k.type().method_5882())));
        }
        play(c, GetoModule.S_LOST, .8f, 1f);
    }

    private static void recallFx(class_1309 c, class_1308 m) {
        // Sends the recall effect at the spirit's box center; removing the spirit is left to the
        // caller.
        class_243 p = m.method_5829().method_1005();
        GetoNet.fx(c, GetoNet.FX_RECALL, b -> GetoNet.pos(b, p));
    }

    /** Recalls every out spirit into its orb, keeping its HP; returns how many came back. */
    public static int recallAll(class_1309 c, State st, boolean sfx) {
        // No leash check here. Each live spirit, followed across a dimension change, is averaged
        // into hp and removed, and each killed one lowers the count. The map is then cleared and
        // paradeLeft zeroed, so tickParade will not count down a parade that was recalled.
        Stock sk = stock(c);
        int n = 0;
        for (var e : st.out.entrySet()) {
            Stock.Orb o = sk.bySerial(e.getKey());
            float hpSum = 0;
            int alive = 0;
            for (class_1308 m : e.getValue()) {
                if (m.method_35049() == class_1297.class_5529.field_27002) {
                    class_1308 copy = moved(c, m);
                    if (copy != null) m = copy;
                }
                if (m.method_5805() && !m.method_31481()) {
                    hpSum += m.method_6032() / Math.max(1, m.method_6063());
                    alive++;
                    recallFx(c, m);
                    m.method_31472();
                    n++;
                } else if (!m.method_5805() && o != null
                        && (m.method_29504() || m.method_35049() == class_1297.class_5529.field_26998)) o.count--;
            }
            if (o != null) {
                if (alive > 0) o.hp = Math.max(.05f, hpSum / alive);
                o.out = false;
                returned(c, o);
                o.parade = false;
                o.free = false;
                // An orb with no spirits left is lost.
                if (o.count <= 0) lose(c, st, sk, o);
            }
        }
        // Cleared after the loop rather than during it, since the loop iterates this map; lose
        // only changes the stock.
        st.out.clear();
        st.paradeLeft = 0;
        if (n > 0 && sfx) play(c, GetoModule.S_RECALL, 1f, 1f);
        return n;
    }

    /**
     * Owner died: every channel unwinds. Outside a mission the spirits are recalled; in a mission
     * they are killed and their orbs are lost.
     */
    public static void onOwnerDeath(class_1309 c) {
        // In a mission every orb that was out is lost whatever its count, after method_5768 is
        // called on its live spirits; returned is never called, so no cooldown is armed.
        State st = peek(c);
        if (st == null) return;
        cancelGrip(c, st);
        st.summonT = -1;
        st.paradeSignT = -1;
        Uzumaki.interrupt(c, st, false);
        if (!Spirits.inMission(c)) {
            recallAll(c, st, false);
            return;
        }
        Stock sk = stock(c);
        for (var e : st.out.entrySet()) {
            Stock.Orb o = sk.bySerial(e.getKey());
            for (var m : e.getValue()) if (m.method_5805()) m.method_5768();
            if (o != null) lose(c, st, sk, o);
        }
        st.out.clear();
        st.paradeLeft = 0;
    }

    // ---- command ----

    /**
     * Orders every out spirit except the mount: attack the aimed entity (mode 1), move to the looked-at
     * block (mode 2), or return to the caster when sneaking or nothing is hit (mode 0).
     */
    private void command(class_1309 c, State st) {
        // With nothing out the press is refused as EMPTY.
        if (st.out.isEmpty()) {
            refuse(c, st, Refuse.EMPTY, null);
            return;
        }
        class_1309 aimed = Techniques.aim(c, cfg().commandRange);
        if (aimed == null) aimed = revealedAim(c, cfg().commandRange); // fall back to revealed entities.
        int tid = -1;
        class_243 target = null;
        int mode;
        class_243 at;
        // The aimed entity must be neither the caster nor one of its own spirits and must pass
        // Techniques.canAffect; otherwise the look ray decides between a block target and return.
        if (aimed != null && aimed != c && !c.method_5667().equals(Spirits.ownerOf(aimed))
                && Techniques.canAffect(c, aimed, false)) {
            mode = 1;
            tid = aimed.method_5628();
            at = aimed.method_19538();
        } else {
            class_243 eye = c.method_33571();
            class_243 end = eye.method_1019(c.method_5720().method_1021(cfg().commandRange));
            class_3965 hr = c.method_37908().method_17742(new class_3959(eye, end,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c));
            // Sneaking forces mode 0 even when a block is hit.
            if (hr.method_17783() == class_239.class_240.field_1332 && !c.method_5715()) {
                mode = 2;
                target = class_243.method_24955(hr.method_17777().method_10093(hr.method_17780()));
                at = target;
            } else {
                mode = 0;
                at = c.method_19538();
            }
        }
        class_1297 steed = Spirits.mountOf(c);
        // Every out spirit gets the order, parade and free ones included, except the one being
        // ridden: mode 0 passes (-1, null), mode 1 the id and null, mode 2 -1 and the point.
        for (var list : st.out.values()) for (var m : list)
            if (m != steed && m instanceof Spirits.Owned own) own.spiritOrder(tid, target);
        // Copied into a final local for the packet lambda.
        int ft = tid;
        GetoNet.fx(c, GetoNet.FX_COMMAND, b -> {
            b.method_10804(ft);
            GetoNet.pos(b, at);
            b.writeByte(mode);
        });
        Net.anim(c, "csm:command");
        play(c, GetoModule.S_GRIP, .5f, 1.5f);
        // The mode number picks the message key, e.g. msg.quatero.csm.command.2.
        actionbar(c, class_2561.method_43471("msg.quatero.csm.command." + mode));
    }

    /** The revealed living entity closest to the crosshair, within 6 degrees and {@code range}. */
    @Nullable
    public static class_1309 revealedAim(class_1309 c, double range) {
        // Only ids from Spirits.revealed are tried. bd starts at cos 6° ≈ 0.9945, the 6-degree
        // limit, and each accepted candidate raises it, so the one closest to the crosshair wins,
        // not the nearest in distance.
        Set<Integer> ids = Spirits.revealed(c);
        if (ids.isEmpty()) return null;
        class_243 eye = c.method_33571();
        class_243 look = c.method_5720();
        class_1309 best = null;
        double bd = Math.cos(Math.toRadians(6));
        for (int id : ids) {
            if (!(c.method_37908().method_8469(id) instanceof class_1309 e)
                    || !e.method_5805() || e == c) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            double d = to.method_1033();
            if (d > range || d < .001) continue;
            double dot = to.method_1021(1 / d).method_1026(look);
            if (dot > bd) {
                bd = dot;
                best = e;
            }
        }
        return best;
    }

    // ---- domain: spirit parade ----

    public static void startParade(class_1309 c, State st) {
        // Ignored while busy or while a parade is still marching. The CE check prices only the
        // first paradeMin picks, the smallest parade tickParade would accept after trimming; the
        // full price is settled when the sign ends.
        if (INSTANCE.busy(c) || st.paradeLeft > 0) return;
        JujutsuData bjd = Techniques.data(c);
        if (bjd != null && bjd.burnout > 0) {
            refuse(c, st, Refuse.BURNOUT, null);
            return;
        }
        if (now(c) < st.paradeReady) {
            refuse(c, st, Refuse.COOLDOWN, null);
            return;
        }
        List<Stock.Orb> picks = paradePick(stock(c));
        if (picks.size() < cfg().paradeMin) {
            refuse(c, st, Refuse.PARADE_FEW, null);
            return;
        }
        if (bjd == null || bjd.ce < paradeCost(picks.subList(0, cfg().paradeMin))) {
            refuse(c, st, Refuse.NO_CE, null);
            return;
        }
        st.paradeSignT = 0;
        class_243 gp = c.method_19538();
        // The sign effect goes to the watchers passed through Omens.casterOnly.
        Net.fxTo(GetoNet.FX, Omens.casterOnly(c, Net.watching(c)), GetoNet.FX_PARADE, c.method_5628(), b -> {
            b.writeByte(GetoNet.PARADE_SIGN);
            GetoNet.pos(b, gp);
            b.writeFloat(cfg().paradeRadius);
            b.method_10804(cfg().paradeSignTicks);
        });
        Net.anim(c, "csm:parade_sign");
        play(c, GetoModule.S_PARADE, 1f, 1f);
    }

    /** Orbs eligible for a parade (stocked, not kept, not heavy), biggest then healthiest first, capped at paradeMax. */
    public static List<Stock.Orb> paradePick(Stock sk) {
        List<Stock.Orb> picks = new ArrayList<>();
        for (Stock.Orb o : sk.orbs) if (!o.out && !o.kept && o.spec() != null && !Spirits.heavySummon(o.kind)) picks.add(o);
        picks.sort(Comparator.comparingInt(Stock.Orb::points).reversed().thenComparing(o -> -o.hp));
        if (picks.size() > cfg().paradeMax) picks = new ArrayList<>(picks.subList(0, cfg().paradeMax));
        return picks;
    }

    /**
     * Example: if paradeBase were 50 and the per-point rate 4, picks of 3, 3 and 2 points would
     * cost 50 + 4 × 8 = 82.
     */
    public static float paradeCost(List<Stock.Orb> picks) {
        float pts = 0;
        for (Stock.Orb o : picks) pts += o.points();
        return cfg().paradeBase + cfg().paradePerPoint * pts;
    }

    private void tickParade(class_1309 c, State st, Stock sk, JujutsuData jd) {
        // Sign phase: on the tick paradeSignT reaches paradeSignTicks, the picks are chosen again
        // from the current stock, since orbs may have changed during the sign.
        if (st.paradeSignT >= 0 && ++st.paradeSignT >= cfg().paradeSignTicks) {
            st.paradeSignT = -1;
            List<Stock.Orb> picks = paradePick(sk);
            // Drop the smallest picks until the cost fits.
            while (!picks.isEmpty() && jd.ce < paradeCost(picks)) picks.remove(picks.size() - 1);
            // If trimming leaves fewer than paradeMin orbs or payment fails, the parade is refused
            // with NO_CE and no cooldown is set.
            if (picks.size() < cfg().paradeMin || !jd.tryPay(paradeCost(picks))) {
                refuse(c, st, Refuse.NO_CE, null);
                return;
            }
            int n = 0;
            for (int i = 0; i < picks.size(); i++) {
                // Each pick gets an equal share of the circle, offset by method_36454 converted
                // from degrees with 0.017453292, which is π/180.
                double ang = Math.PI * 2 * i / picks.size() + c.method_36454() * 0.017453292F;
                // The radius factor cycles 0.6, 0.8, 1.0, 0.7, 0.9 for i = 0 to 4, then repeats,
                // so the ring is staggered.
                double r = cfg().paradeRadius * (0.6 + .4 * ((i * 7) % 5) / 4.0);
                // Seat each spirit on the ground in a ring around the caster.
                class_243 at = class_243.method_24955(groundBelow(c,
                        class_2338.method_49637(c.method_23317() + Math.cos(ang) * r, c.method_23318(), c.method_23321() + Math.sin(ang) * r)));
                n += release(c, st, picks.get(i), at, true);
            }
            st.paradeReleased = n;
            st.paradeLeft = cfg().paradeTicks;
            // The cooldown runs from the start of the march, so paradeReady lies paradeTicks plus
            // paradeCooldown ahead.
            st.paradeReady = now(c) + cfg().paradeTicks + cfg().paradeCooldown;
            class_243 gp = c.method_19538();
            GetoNet.fx(c, GetoNet.FX_PARADE, b -> {
                b.writeByte(GetoNet.PARADE_GO);
                GetoNet.pos(b, gp);
                b.writeFloat(cfg().paradeRadius);
                b.method_10804(cfg().paradeTicks);
            });
            actionbar(c, class_2561.method_43469("msg.quatero.csm.parade", n));
            return;
        }
        // March phase: when paradeLeft drops to 0, only parade orbs are brought back, with hp
        // averaged, killed spirits taken off the count and cooldowns armed, as in recallAll; other
        // out orbs stay.
        if (st.paradeLeft > 0 && --st.paradeLeft == 0) {
            var it = st.out.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                Stock.Orb o = sk.bySerial(e.getKey());
                if (o == null || !o.parade) continue;
                float hpSum = 0;
                int alive = 0;
                for (class_1308 m : e.getValue())
                    if (m.method_5805() && !m.method_31481()) {
                        hpSum += m.method_6032() / Math.max(1, m.method_6063());
                        alive++;
                        recallFx(c, m);
                        m.method_31472();
                    } else if (!m.method_5805()
                            && (m.method_29504() || m.method_35049() == class_1297.class_5529.field_26998)) o.count--;
                if (alive > 0) o.hp = Math.max(.05f, hpSum / alive);
                o.out = false;
                returned(c, o);
                o.parade = false;
                o.free = false;
                it.remove();
                if (o.count <= 0) lose(c, st, sk, o);
            }
            class_243 gp = c.method_19538();
            GetoNet.fx(c, GetoNet.FX_PARADE, b -> {
                b.writeByte(GetoNet.PARADE_END);
                GetoNet.pos(b, gp);
                b.writeFloat(cfg().paradeRadius);
                b.method_10804(0);
            });
            play(c, GetoModule.S_RECALL, 1f, .8f);
        }
    }

    // ---- damage, refusal and feedback ----

    static boolean allowDamage(class_1309 v, class_1282 src, float amt) {
        // Records the tick of any positive amount in lastHurt. If a channel is running and
        // Combat.interruptAmount reaches subdueInterrupt, it cancels the signs, an uncommitted
        // grip and a charging Uzumaki. Every path returns true, so the damage itself is never
        // blocked here.
        State st = peek(v);
        if (st == null || v.method_37908().field_9236) return true;
        if (amt > 0) st.lastHurt = now(v);
        // Only the Uzumaki charge phase can be interrupted, not its release.
        boolean uzuHold = st.uzu.active() && st.uzu.releaseT < 0;
        // A committed grip and an Uzumaki already releasing are not counted as channeling and
        // survive any hit.
        boolean channeling = (st.grip != null && !st.committed) || st.summonT >= 0 || st.paradeSignT >= 0 || uzuHold;
        if (channeling) {
            if (Combat.interruptAmount(src, amt) < cfg().subdueInterrupt) return true;
            // Interrupted: drop an uncommitted grip and cancel every channel.
            if (st.grip != null && !st.committed) cancelGrip(v, st);
            st.summonT = -1;
            st.paradeSignT = -1;
            // The Uzumaki interrupt is passed true and no interrupted message is sent; other
            // interruptions show msg.quatero.csm.interrupted.
            if (uzuHold) Uzumaki.interrupt(v, st, true);
            else actionbar(v, class_2561.method_43471("msg.quatero.csm.interrupted"));
            return true;
        }
        return true;
    }

    /**
     * Always records the reason and tick. Only server players get the packet (ordinal byte, target
     * id or -1) and the actionbar text, e.g. msg.quatero.csm.refuse.no_ce, or for SHELL with a
     * shield key, msg.quatero.csm.refuse.shell followed by a dot and that key.
     */
    static void refuse(class_1309 c, State st, Refuse why, @Nullable class_1297 target) {
        st.refuse = why;
        st.refuseAt = now(c);
        if (c instanceof class_3222 sp) {
            int tid = target == null ? -1 : target.method_5628();
            GetoNet.fxTo(sp, GetoNet.FX_REFUSE, c.method_5628(), b -> {
                b.writeByte(why.ordinal());
                b.method_10804(tid);
            });
            // Shell refusals name the shield type when the spirit has one.
            String sub = why == Refuse.SHELL && target instanceof Spirits.Owned own ? own.shieldKey() : null;
            actionbar(c, class_2561.method_43471(
                    "msg.quatero.csm.refuse." + why.key() + (sub == null ? "" : "." + sub)));
        }
    }

    /**
     * Casters that are not class_3222 get nothing.
     */
    static void actionbar(class_1309 c, class_2561 msg) {
        if (c instanceof class_3222 sp) sp.method_7353(msg, true);
    }

    /**
     * Plays at the caster's position in the caster's world.
     */
    static void play(class_1309 c, class_3414 s, float vol, float pitch) {
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(), s,
                class_3419.field_15248, vol, pitch);
    }

    /**
     * Delegates to StockActions.act with zero and empty arguments; non-player casters do nothing.
     */
    private void openStock(class_1309 c) {
        if (c instanceof class_3222 sp) StockActions.act(sp, 0, 0L, "", 0);
    }

    /** Releases one orb of {@code kind} as a free call (no upkeep), at most one such call per kind at a time. */
    static int callFree(class_1309 owner, class_2960 kind, class_243 at) {
        // Needs lordFreeCall and this technique, and skips CE, out limits and cooldown. A kind
        // whose free call is still out returns 0. The free flag exempts the orb from upkeep and
        // from outMount.
        if (!cfg().lordFreeCall || Techniques.of(owner) != INSTANCE) return 0;
        State st = state(owner);
        Stock sk = stock(owner);
        for (Stock.Orb o : sk.orbs) if (o.out && o.free && o.kind.equals(kind)) return 0;
        Stock.Orb orb = sk.best(kind);
        if (orb == null) return 0;
        int n = release(owner, st, orb, at, false);
        if (n > 0) {
            orb.free = true;
            st.freeCalls++;
            if (owner instanceof class_3222 sp) Techniques.sync(sp);
        }
        return n;
    }

    // ---- HUD view ----

    @Override
    public int slotView(class_1309 c, Technique.Slot s) {
        // Burnout overrides every slot. Otherwise each slot scales its running timer to 0–255 in
        // the second view argument, e.g. summonT 10 of 20 gives 127, and a cooldown with 100 of
        // 400 ticks left gives 255 - 63 = 192.
        State st = state(c);
        Stock sk = stock(c);
        JujutsuData jd = Techniques.data(c);
        if (jd != null && jd.burnout > 0) return Technique.view(4, 0);
        float ce = jd == null ? 0 : jd.ce;
        return switch (s) {
            case SKILL_4 -> {
                Uzumaki.Charge uzu = st.uzu;
                if (uzu.active())
                    yield Technique.view(uzu.releaseT >= 0 ? 3 : 2, 255 * uzu.fed.size() / Math.max(1, cfg().uzuMaxFeed));
                long rem = uzu.ready - now(c);
                if (rem > 0) yield Technique.view(1, (int) (255 - 255 * rem / Math.max(1, cfg().uzuCooldown)));
                if (Uzumaki.feedOrder(sk).isEmpty()) yield Technique.view(4, 0);
                yield ce < cfg().uzuCost ? Technique.view(5, 0) : Technique.view(0, 0);
            }
            case SKILL_3 -> st.grip != null
                    ? Technique.view(3, 255 * Math.max(0, st.gripT) / Math.max(1, cfg().swallowTicks))
                    : ce < cfg().subdueCost ? Technique.view(5, 0) : Technique.view(0, 0);
            case SKILL_1 -> {
                if (st.summonT >= 0) yield Technique.view(2, 255 * st.summonT / Math.max(1, cfg().summonTicks));
                // Riders see mounted / ready without a CE check.
                if (c instanceof class_1657 && Spirits.rideable(sk.selected)) {
                    if (Spirits.mountOf(c) != null) yield Technique.view(3, 255);
                    if (outMount(c, st, sk.selected) != null) yield Technique.view(0, 0);
                }
                Stock.Orb o = sk.best(sk.selected);
                if (o == null) yield Technique.view(4, 0);
                if (cooldownLeft(c, o) > 0) yield Technique.view(4, 0);
                yield ce < summonCostFor(c, o) ? Technique.view(5, 0) : Technique.view(0, 0);
            }
            case DOMAIN -> {
                if (st.paradeSignT >= 0) yield Technique.view(2, 255 * st.paradeSignT / Math.max(1, cfg().paradeSignTicks));
                if (st.paradeLeft > 0) yield Technique.view(3, 255 * st.paradeLeft / Math.max(1, cfg().paradeTicks));
                long rem = st.paradeReady - now(c);
                // The span is paradeCooldown plus paradeTicks, matching how paradeReady was set.
                if (rem > 0) yield Technique.view(1, (int) (255 - 255 * rem / Math.max(1, cfg().paradeCooldown + cfg().paradeTicks)));
                if (paradePick(sk).size() < cfg().paradeMin) yield Technique.view(4, 0);
                // Compares against paradeBase only, not the per-point price startParade checks.
                yield ce < cfg().paradeBase ? Technique.view(5, 0) : Technique.view(0, 0);
            }
            // Shows a full value whenever anything is out, since command has something to order
            // then.
            case SKILL_2 -> st.out.isEmpty() ? Technique.view(4, 0) : Technique.view(3, 255);
        };
    }

    @Override
    public void writeSync(class_1309 c, class_2540 buf) {
        // Goes through state and stock, so syncing creates both when they are missing.
        GetoSync.write(c, state(c), stock(c), buf);
    }
}
