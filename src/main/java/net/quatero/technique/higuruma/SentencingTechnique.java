/*
 * Runs a combat technique for living entities, built on one St record per entity UUID. The record
 * holds cooldown deadlines, windup start ticks, the big toggle and the entity id of a thrown
 * gavel. onInput checks each key press, pays through JujutsuData, then either acts at once (swing,
 * big toggle, throw, sword cut) or stamps a start tick (court signing, pound, smash). tick
 * completes those once their configured windups pass, clears a vanished thrown id and sends the
 * hand-look bit flags to clients. gavelWeapon reads those flags, from CLIENT_LOOK on the client or
 * handLook on the server, to pick the melee weapon wrapped into Combat.WEAPON, and init must run
 * for that wrapping and registration.
 */
package net.quatero.technique.higuruma;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.combat.Fb1230Break;
import net.quatero.combat.Fb1231Break;
import net.quatero.combat.Fb1232Break;
import net.quatero.combat.Fb1235Break;
import net.quatero.combat.FightMode;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Higuruma's Deadly Sentencing: the court domain, the gavel moves (swing, big
 * toggle, smash, throw, pound) and the executioner's sword.
 */
public final class SentencingTechnique implements Technique {

    public static final class_2960 ID = Quatero.id("deadly_sentencing");
    public static final SentencingTechnique INSTANCE = new SentencingTechnique();

    /** Damage type dealt by the gavel. */
    public static final class_5321<class_8110> GAVEL =
            class_5321.method_29179(class_7924.field_42534, Quatero.id("higuruma_gavel"));

    /**
     * Private, so INSTANCE is the only instance; is() compares Techniques.home(e) with it by
     * identity.
     */
    private SentencingTechnique() {}

    static SentencingConfig cfg() {
        return HigurumaModule.CONFIG;
    }

    /**
     * In signAt, poundAt and smashAt, -1 means no windup is running; the *Ready fields and
     * reopenAt are absolute server ticks compared with now; thrown is the entity id of the gavel
     * in flight, -1 while it is in hand.
     */
    static final class St {
        long signAt = -1, gavelReady, bigReady, throwReady;
        long poundAt = -1, poundReady, smashAt = -1, smashReady;
        boolean big;
        int thrown = -1;
        long reopenAt; // earliest tick at which the next court may open
    }

    /**
     * Entries are created lazily by state() and removed only by onRemoved and clear; readers such
     * as big, waitLeft, busy and slotView use get, so querying never adds an entry.
     */
    static final Map<UUID, St> STATE = new HashMap<>();

    static St state(class_1309 e) {
        return STATE.computeIfAbsent(e.method_5667(), u -> new St());
    }

    static long now(class_1309 e) {
        // With no server this returns 0, so every deadline comparison for such an entity is made
        // against tick 0.
        return e.method_5682() == null ? 0 : e.method_5682().method_3780();
    }

    public static boolean is(@Nullable class_1309 e) {
        return e != null && Techniques.home(e) == INSTANCE;
    }
    public static boolean big(class_1309 e) {
        St s = STATE.get(e.method_5667());
        // False for an entity that has never had state created.
        return s != null && s.big;
    }

    /** Usage counters and the key of the last message sent by {@link #tell}. */
    public static int pounds, smashes, throwsDone, poundBlocks, proRetrials;
    public static @Nullable String lastTell;

    /** Action-bar feedback under the translation key {@code message.quatero.higuruma.<key>}. */
    static void tell(class_1309 c, String key, Object... a) {
        // Set before the player check, so lastTell records the key even when the caster is not a
        // player and nothing is shown.
        lastTell = key;
        if (c instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43469("message.quatero.higuruma." + key, a), true);
        }
    }

    /**
     * The rebuild wait: ticks the caster waits after a court closes before the next
     * may open.
     */
    public static int reopenTicks() {
        // When Fb1232Break.on("hgcd") is true the wait is a fixed 200 ticks; otherwise a negative
        // config value such as -40 is clamped to 0.
        return Fb1232Break.on("hgcd") ? 200 : Math.max(0, cfg().hgDomainReopenTicks);
    }

    static void startWait(UUID owner, MinecraftServer server) {
        // The owner may have no record yet, so one is created; the deadline is the current server
        // tick plus reopenTicks().
        STATE.computeIfAbsent(owner, u -> new St()).reopenAt = server.method_3780() + reopenTicks();
    }

    public static long waitLeft(class_1309 e) {
        St s = STATE.get(e.method_5667());
        // Example: reopenAt 1200 at tick 1150 gives 50; once the deadline has passed the result is
        // clamped to 0.
        return s == null ? 0 : Math.max(0, s.reopenAt - now(e));
    }

    static void init() {
        // Registration and weapon wrapping happen together; each installWeapon call wraps whatever
        // Combat.WEAPON lookup is current at that moment.
        Techniques.register(INSTANCE);
        installWeapon();
    }

    /** Client-side hand look by entity id, mirrored from the server. */
    public static IntUnaryOperator CLIENT_LOOK = id -> 0;

    static void installWeapon() {
        // The previous lookup is captured so entities without a gavel in hand fall through to it
        // unchanged.
        var wrapped = Combat.WEAPON;
        Combat.WEAPON = e -> {
            // The gavel takes precedence over the wrapped weapon lookup.
            Combat.Weapon w = gavelWeapon(e);
            return w != null ? w : wrapped.apply(e);
        };
    }

    /** What his hand should be showing right now, from his own server state (bit flags). */
    static int handLook(class_1309 c, St s) {
        // Bit 1 means gavel in hand, 2 big, 4 sword ready, 8 pound windup, 16 smash windup; all
        // stay 0 unless the caster is armed with an empty main hand. Example: gavel in hand, big,
        // no sword, no windups gives 1|2 = 3.
        int look = 0;
        if (FightMode.armed(c)
                && Penalties.held(c, class_1268.field_5808).method_7960()) {
            if (s.thrown < 0) look |= 1;
            if (Penalties.swordReady(c)) look |= 4;
            else {
                // A ready sword suppresses the big bit; otherwise big shows only while the gavel
                // is in hand, unless Fb1230Break.on("gavelbig") is true.
                if (s.big && (s.thrown < 0 || Fb1230Break.on("gavelbig"))) look |= 2;
            }
            if (s.poundAt >= 0) look |= 8;
            if (s.smashAt >= 0) look |= 16;
        }
        return look;
    }

    /** The gavel weapon for the current hand look, or null when the gavel is not in hand or the sword is. */
    public static Combat.@Nullable Weapon gavelWeapon(class_1309 e) {
        // Break gavelmoves: no gavel weapon.
        if (Fb1230Break.on("gavelmoves")) return null;
        int look;
        // On the client the St map is not consulted; the synced value comes through CLIENT_LOOK,
        // whose default returns 0 and so yields no gavel.
        if (e.method_37908().field_9236) look = CLIENT_LOOK.applyAsInt(e.method_5628());
        else if (is(e)) look = handLook(e, state(e));
        else return null;
        // Example: look 3 has bit 1 set and bit 4 clear, so the big gavel is returned; look 5 has
        // the sword bit, so null.
        if ((look & 1) == 0) return null;
        if ((look & 4) != 0) return null;
        return (look & 2) != 0 ? GAVEL_BIG_W : GAVEL_W;
    }

    /** The normal and the big gavel as melee weapons. */
    record GavelWeapon(boolean big) implements Combat.Weapon {
        @Override
        public float bonus(class_1309 e) { return 0f; }
        @Override
        public double reachAdd() {
            // The big gavel uses its own reach bonus unless Fb1231Break.on("bigreach") is true, in
            // which case it falls back to the normal fight reach.
            return big && !Fb1231Break.on("bigreach") ? cfg().hgGavelBigReachAdd : cfg().hgFightReachAdd;
        }
        @Override
        public String clip(int step) { return (big ? "combat:gavel_big_" : "combat:gavel_") + step; }
        @Override
        public float knockbackMul(int step) {
            // The multiplier depends only on size; the combo step is ignored.
            return big ? cfg().hgFightBigKnock : cfg().hgFightKnock;
        }
        @Override
        public String guardClip() { return big ? "combat:gavel_big_guard" : "combat:gavel_guard"; }
    }

    /**
     * Shared instances, so gavelWeapon returns one of the same two records every time.
     */
    static final GavelWeapon GAVEL_W = new GavelWeapon(false);
    static final GavelWeapon GAVEL_BIG_W = new GavelWeapon(true);

    static void clear() {
        // Drops every entity's state, including pending windups, thrown ids and rebuild waits.
        STATE.clear();
    }


    @Override
    public class_2960 id() {
        return ID;
    }

    @Override
    public float cost(Slot slot) {
        // The SKILL_2 entry is the big-toggle cost; the alternate smash and the big throw pay
        // their own costs in onInput.
        return switch (slot) {
            case DOMAIN -> cfg().hgDomainCost;
            case SKILL_1 -> cfg().hgGavelCost;
            case SKILL_2 -> cfg().hgBigCost;
            case SKILL_3 -> cfg().hgThrowCost;
            case SKILL_4 -> cfg().hgPoundCost;
        };
    }

    @Override
    public boolean hasAlt(Slot slot) {
        // Every slot but SKILL_4 has an alternate input.
        return slot != Slot.SKILL_4;
    }

    @Override
    public void clearCooldowns(class_1309 e) {
        St s = STATE.get(e.method_5667());
        if (s != null) {
            // Only deadlines are reset; the big toggle, a thrown gavel and any running windup are
            // left as they are.
            s.gavelReady = s.bigReady = s.throwReady = s.poundReady = s.smashReady = 0;
            s.reopenAt = 0; // the next court may open without the rebuild wait
        }
    }

    @Override
    public boolean burnsOutAfterDomain() {
        // The same flag also makes tickSign call Techniques.burnout when a court fails to open.
        return Fb1231Break.on("burnout");
    }

    @Override
    public void onAssigned(class_1309 c) {
        if (c instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43471("message.quatero.higuruma.start"), false);
        }
    }

    @Override
    public void onRemoved(class_1309 c) {
        STATE.remove(c.method_5667());
        // Sending look 0 clears the hand display on clients after the state is gone.
        HigurumaNet.look(c, 0);
    }

    static boolean pay(class_1309 c, float cost) {
        JujutsuData d = Techniques.data(c);
        // Missing data is reported as "no_ce" as well, since tryPay is never reached.
        if (d != null && d.tryPay(cost)) return true;
        tell(c, "no_ce");
        return false;
    }

    @Override
    public void onInput(class_1309 c, Slot slot, boolean down, boolean alt) {
        // Only key presses on a server world act; releases and client calls return at once.
        if (!down || !(c.method_37908() instanceof class_3218)) return;
        St s = state(c);
        long now = now(c);
        switch (slot) {
            case DOMAIN -> {
                if (alt) requestRetrial(c);
                else pressDomain(c, s, now);
            }
            case SKILL_1 -> {
                if (alt) {
                    // togglePause returning false is reported as "no_sword".
                    if (!Penalties.togglePause(c)) tell(c, "no_sword");
                    return;
                }
                // A ready sword takes priority over the gavel; while the gavel is thrown the press
                // does nothing.
                if (Penalties.swordReady(c)) swordCut(c);
                else if (s.thrown < 0) gavel(c, s, now);
            }
            case SKILL_2 -> {
                // Both the big toggle and the smash are refused while the gavel is thrown or a
                // signing or windup is running.
                if (s.thrown >= 0 || busy(c)) return;
                if (alt) startSmash(c, s, now);
                else if (now >= s.bigReady && pay(c, cfg().hgBigCost)) {
                    s.big = !s.big;
                    s.bigReady = now + cfg().hgBigCooldown;
                    // Pitch 0.8 when the gavel grows, 1.3 when it shrinks.
                    HigurumaSounds.play(c, HigurumaSounds.GROW, 1f, s.big ? 0.8f : 1.3f);
                }
            }
            case SKILL_3 -> {
                if (s.thrown >= 0 || busy(c) || now < s.throwReady) return;
                // No throwing while the sword is ready.
                if (Penalties.swordReady(c)) return;
                // Example: the alternate input always throws big; without it the toggle decides,
                // unless Fb1231Break.on("bigthrow") is true.
                boolean big = alt || (s.big && !Fb1231Break.on("bigthrow"));
                if (!pay(c, big ? cfg().hgThrowBigCost : cfg().hgThrowCost)) return;
                c.method_23667(class_1268.field_5808, true);
                GavelEntity g = GavelEntity.throwFrom(c, big);
                // While this id is set, SKILL_1 swings and SKILL_2 to SKILL_4 are refused until
                // caught or tick clears it.
                s.thrown = g.method_5628();
                // A fixed 8-tick delay, not taken from the config.
                s.throwReady = now + 8;
                throwsDone++;
                HigurumaSounds.play(c, HigurumaSounds.GAVEL_SWING, 1f, big ? 0.7f : 1f);
            }
            case SKILL_4 -> {
                if (s.thrown >= 0 || busy(c) || now < s.poundReady) return;
                if (Penalties.swordReady(c)) return;
                if (!pay(c, cfg().hgPoundCost)) return;
                // Only the windup starts here; tick calls pound once hgPoundWindup ticks have
                // passed, and the cooldown counts from this press.
                s.poundAt = now;
                s.poundReady = now + cfg().hgPoundCooldown;
                HigurumaSounds.play(c, HigurumaSounds.GROW, 1.2f, 0.6f);
            }
        }
    }

    /** A thrown gavel came back: re-arm the throw. */
    static void caught(class_1309 o, GavelEntity g) {
        St s = STATE.get(o.method_5667());
        // The id must match, so an older gavel returning after a newer throw does not re-arm the
        // throw.
        if (s != null && s.thrown == g.method_5628()) s.thrown = -1;
    }

    /** Domain press: releases an open court, otherwise starts signing a new one. */
    void pressDomain(class_1309 c, St s, long now) {
        Court mine = Court.owned(c.method_5667());
        if (mine != null) {
            // An open court is not closed here; the flag asks the Court to release it.
            mine.wantRelease = true;
            return;
        }
        // A repeated press while signing is ignored.
        if (s.signAt >= 0) return;
        JujutsuData d = Techniques.data(c);
        if (d == null) return;
        if (d.burnout > 0) {
            tell(c, "burnout");
            return;
        }
        long wait = waitLeft(c);
        if (wait > 0) {
            // Ticks become whole seconds rounded up: 21 ticks gives (21+19)/20 = 2, 20 ticks gives
            // 1.
            tell(c, "reopen_wait", (wait + 19) / 20);
            return;
        }
        if (blocked(c)) {
            tell(c, "domain_blocked");
            return;
        }
        class_1309 def = defendantFor(c);
        if (def == null) {
            tell(c, "no_defendant");
            return;
        }
        // Only a defendant with a charge can be tried.
        if (!Court.judgeable(def.method_5667())) {
            tell(c, "no_charge");
            return;
        }
        // Only affordability is checked here; the cost is taken in tickSign when signing
        // completes.
        if (d.ce < d.cost(cfg().hgDomainCost)) {
            tell(c, "no_ce");
            return;
        }
        s.signAt = now;
        // From here tickSign finishes the court after hgSignTicks; interrupt can cancel it by
        // resetting signAt.
        DomainManager.signed(c);
        c.method_23667(class_1268.field_5808, true);
        HigurumaSounds.play(c, HigurumaSounds.GAVEL_BANG, 1.2f, 0.9f);
    }

    /** Alternate domain input: submits a retrial while the own court is in its retrial phase. */
    static void requestRetrial(class_1309 c) {
        Court mine = Court.owned(c.method_5667());
        // Only the caster's own court, in its RETRIAL phase with retrialFor equal to 2, takes the
        // request, and HgBreak.on("proretrial") disables it.
        if (mine != null && mine.phase == Court.Phase.RETRIAL && mine.retrialFor == 2
                && c.method_5682() != null && !HgBreak.on("proretrial")) {
            // The counter rises only when submitRetrial accepts; a refused submission returns
            // without a message.
            if (mine.submitRetrial(c.method_5682(), 2, true)) proRetrials++;
            return;
        }
        tell(c, "no_retrial");
    }

    /** True when the court may not open here. */
    static boolean blocked(class_1309 c) {
        double r = cfg().hgDomainRadius;
        // Any domain the caster already owns blocks a new court.
        if (DomainManager.owned(c.method_5667()) != null) return true;
        // Without clashes, any domain presence or overlap blocks the court.
        if (!Quatero.CONFIG.clashEnabled) {
            // Being inside any domain, standing in DomainManager.WORLD or overlapping another
            // domain around a point one block above the feet all block it.
            return DomainManager.inAny(c) || c.method_37908().method_27983() == DomainManager.WORLD
                    || DomainManager.overlaps(c.method_37908(), c.method_19538().method_1031(0, 1, 0), r);
        }
        // With clashes on, DomainManager.canOpen decides for a CLOSED domain at the same raised
        // centre and radius.
        return DomainManager.canOpen(c, DomainManager.Kind.CLOSED, c.method_19538().method_1031(0, 1, 0), r).denied();
    }

    /** Break summon: summons are judged as themselves, not through their masters. */
    private static final boolean SUMMON_OFF = Fb1235Break.on("summon");

    /**
     * The distance test is squared: radius 20 gives 400 × 0.9 = 360, about 18.97 blocks, while the
     * searches in defendantFor use radius × 0.9 = 18. SUMMON_OFF is read once when the class
     * loads.
     */
    static boolean candidate(class_1309 c, class_1297 e) {
        return e instanceof class_1309 l && l != c && l.method_5805()
                && !l.method_7325() && !(l instanceof class_1531)
                && l.method_5858(c) <= cfg().hgDomainRadius * cfg().hgDomainRadius * 0.9
                && Techniques.canAffect(c, l, true)
                // the caster's own summons are never on trial
                && !Techniques.ownSummon(c, l)
                && (SUMMON_OFF || Techniques.summonMaster(l) == null);
    }

    /**
     * The body actually in the court: the cursor's entity when it is itself a candidate,
     * else the owner of a summon under the cursor (whoever summoned it stands trial).
     */
    public static @Nullable class_1309 defendantOf(class_1309 c, @Nullable class_1309 hit) {
        if (hit == null) return null;
        if (candidate(c, hit)) return hit;
        // The master is looked up first in the player list, then as an entity in the caster's
        // server world, and must itself pass candidate or the result is null.
        UUID master = SUMMON_OFF ? null : Techniques.summonMaster(hit);
        if (master != null && c.method_5682() != null) {
            class_1297 m = c.method_5682().method_3760().method_14602(master);
            if (m == null && c.method_37908() instanceof class_3218 sw) m = sw.method_14190(master);
            return m instanceof class_1309 ml && candidate(c, ml) ? ml : null;
        }
        return null;
    }

    @Nullable
    public static class_1309 defendantFor(class_1309 c) {
        // The aimed entity wins when it, or its summoner, qualifies as a candidate.
        class_1309 aimed = defendantOf(c, Techniques.aim(c, cfg().hgDomainRadius * 0.9));
        if (aimed != null) return aimed;
        // Otherwise the nearest judgeable candidate, else the nearest candidate at all.
        class_1309 nearest = null, judged = null;
        for (class_1309 l : c.method_37908().method_8390(class_1309.class,
                c.method_5829().method_1014(cfg().hgDomainRadius * 0.9), e -> candidate(c, e))) {
            // Both comparisons use squared distance to the caster.
            if (nearest == null || l.method_5858(c) < nearest.method_5858(c)) nearest = l;
            if (Court.judgeable(l.method_5667())
                    && (judged == null || l.method_5858(c) < judged.method_5858(c))) judged = l;
        }
        // Example: an uncharged candidate at 3 blocks and a charged one at 8 give the charged one;
        // with no charged candidate the 3-block one is returned.
        return judged != null ? judged : nearest;
    }

    void tickSign(class_1309 c, St s, long now) {
        // Fires once, when elapsed ticks reach hgSignTicks; signAt is cleared first, so a failed
        // check below does not repeat every tick.
        if (s.signAt < 0 || now - s.signAt < cfg().hgSignTicks) return;
        s.signAt = -1;
        class_1309 def = defendantFor(c);
        JujutsuData d = Techniques.data(c);
        if (def == null) {
            tell(c, "no_defendant");
            return;
        }
        if (!Court.judgeable(def.method_5667())) {
            tell(c, "no_charge");
            return;
        }
        // tryPay is the real payment and is reached only when the court is not blocked and data
        // exists.
        if (blocked(c) || d == null || !d.tryPay(cfg().hgDomainCost)) {
            tell(c, "domain_blocked");
            return;
        }
        // The cost is already paid at this point, so a failed open also starts the rebuild wait.
        if (Court.open(c, def) == null) {
            if (c.method_5682() != null) startWait(c.method_5667(), c.method_5682());
            if (Fb1231Break.on("burnout")) Techniques.burnout(c);
            tell(c, "domain_blocked");
        }
    }

    /** Living entities in the cone ahead, nearest first. */
    static List<class_1309> front(class_1309 c, double reach, double maxAngleDeg) {
        class_243 eye = c.method_33571();
        class_243 look = c.method_5720();
        // Example: 38 degrees gives a minimum dot of about 0.788, 50 degrees about 0.643.
        double minDot = Math.cos(Math.toRadians(maxAngleDeg));
        List<class_1309> out = new ArrayList<>(c.method_37908().method_8390(class_1309.class,
                new class_238(eye, eye).method_1014(reach + 1), e -> {
                    if (e == c || !e.method_5805() || e.method_7325()
                            || e instanceof class_1531) return false;
                    class_243 d = e.method_5829().method_1005().method_1020(eye);
                    double dist = d.method_1033();
                    // A target counts up to half its width beyond the reach.
                    if (dist > reach + e.method_17681() * 0.5) return false;
                    // Anything within 0.8 blocks of the eye is kept whatever its direction.
                    return dist < 0.8 || d.method_1029().method_1026(look) >= minDot;
                }));
        // Sorted by squared distance to the caster's position, not the eye.
        out.sort(Comparator.comparingDouble(e -> e.method_5858(c)));
        return out;
    }

    static class_1282 gavelSource(class_3218 w, class_1309 c) {
        // The caster is passed as both the direct and the attacking entity.
        return new class_1282(w.method_30349().method_30530(class_7924.field_42534)
                .method_40290(GAVEL), c, c);
    }

    static int gavelCooldown(St s) {
        return s.big ? cfg().hgGavelBigCooldown : cfg().hgGavelCooldown;
    }

    /** One gavel swing; the big gavel reaches further and may hit several targets. */
    void gavel(class_1309 c, St s, long now) {
        // Cooldown and busy are checked before pay, so a refused swing costs nothing.
        if (now < s.gavelReady || busy(c) || !pay(c, cfg().hgGavelCost)) return;
        // The cooldown comes from the current toggle, so toggling afterwards does not change it.
        s.gavelReady = now + gavelCooldown(s);
        c.method_23667(class_1268.field_5808, true);
        class_3218 w = (class_3218) c.method_37908();
        double reach = s.big ? cfg().hgGavelBigReach : cfg().hgGavelReach;
        float dmg = s.big ? cfg().hgGavelBigDamage : cfg().hgGavelDamage;
        int hit = 0;
        for (class_1309 t : front(c, reach, s.big ? 50 : 38)) {
            if (!Techniques.canAffect(c, t, false)) continue;
            if (t.method_5643(gavelSource(w, c), dmg)) {
                // Knockback is horizontal, directed away from the caster and scaled to 0.9 for the
                // big gavel and 0.5 for the normal one.
                class_243 away = t.method_19538().method_1020(c.method_19538()).method_18805(1, 0, 1).method_1029()
                        .method_1021(s.big ? 0.9 : 0.5);
                t.method_5762(away.field_1352, s.big ? 0.35 : 0.2, away.field_1350);
                t.field_6037 = true;
                // impact effect at the target, facing away from the caster
                HigurumaNet.fxAt(w, t.method_19538().method_1031(0, t.method_17682() * 0.6, 0), HigurumaNet.FX_HIT, s.big ? 1 : 0, away);
                hit++;
            }
            // The normal gavel stops after the first entity in the cone, hit or not; the big gavel
            // continues until hgGavelBigTargets hits have landed, for example the third hit when
            // the limit is 3.
            if (!s.big || hit >= cfg().hgGavelBigTargets) break;
        }
        HigurumaSounds.play(c, hit > 0 ? HigurumaSounds.GAVEL_HIT : HigurumaSounds.GAVEL_SWING,
                hit > 0 ? 1f : 0.8f, s.big ? 0.8f : 1.1f);
    }

    /** The drawn sword executes the first condemned target in front. */
    void swordCut(class_1309 c) {
        c.method_23667(class_1268.field_5808, true);
        HigurumaSounds.play(c, HigurumaSounds.SWORD_CUT, 1f, 1f);
        // Only the first condemned target in the 40-degree cone is executed; the cut sound plays
        // even when nothing is hit.
        for (class_1309 t : front(c, cfg().hgSwordReach, 40)) {
            if (!Techniques.canAffect(c, t, false)) continue;
            if (Penalties.condemns(c, t)) {
                Penalties.execute(c, t);
                return;
            }
        }
    }

    /** A condemned body dies to a landed melee hit. */
    @Override
    public void onMeleeLanded(class_1309 attacker, class_1297 target, float damage, boolean blackFlash) {
        // Any landed melee hit counts here, not only a gavel hit.
        if (target instanceof class_1309 lv && lv.method_5805()
                && Penalties.condemns(attacker, lv) && Techniques.canAffect(attacker, lv, false)) {
            Penalties.execute(attacker, lv);
        }
    }

    /** Starts the smash windup. */
    void startSmash(class_1309 c, St s, long now) {
        // Thrown and busy checks are made by onInput before this is called.
        if (now < s.smashReady || Penalties.swordReady(c) || !pay(c, cfg().hgSmashCost)) return;
        s.smashAt = now;
        s.smashReady = now + cfg().hgSmashCooldown;
        HigurumaSounds.play(c, HigurumaSounds.GROW, 1.2f, 0.7f);
    }

    /** The horizontal walking direction of the caster's yaw. */
    static class_243 flatLook(class_1309 c) {
        // Degrees to radians; yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0).
        float yaw = c.method_36454() * 0.017453292F;
        return new class_243(-class_3532.method_15374(yaw), 0, class_3532.method_15362(yaw));
    }

    /** Slams the ground along the facing line, hitting everyone in the band. */
    void smash(class_1309 c) {
        class_3218 w = (class_3218) c.method_37908();
        smashes++;
        c.method_23667(class_1268.field_5808, true);
        class_243 look = flatLook(c);
        // Horizontal unit vector at right angles to the facing, used for the sideways distance
        // test.
        class_243 side = new class_243(-look.field_1350, 0, look.field_1352);
        class_243 origin = c.method_19538();
        double len = cfg().hgSmashLength, w2 = cfg().hgSmashHalfWidth;
        // The box runs from the caster to len ahead, widened by half-width + 1 sideways and 0.6
        // vertically, then raised 3 blocks at the top.
        class_238 band = new class_238(origin, origin.method_1019(look.method_1021(len)))
                .method_1009(w2 + 1, 0.6, w2 + 1).method_1012(0, 3, 0); // also reach entities above the band
        for (class_1309 t : w.method_8390(class_1309.class, band, e ->
                e != c && e.method_5805() && !e.method_7325() && !(e instanceof class_1531))) {
            class_243 d = t.method_19538().method_1020(origin);
            double fwd = d.method_1026(look);
            // Example with len 8: a target 0.2 ahead or 8.5 ahead along the facing is skipped.
            if (fwd < 0.3 || fwd > len) continue;
            // The sideways offset may reach the half-width plus half the target's width.
            if (Math.abs(d.method_1026(side)) > w2 + t.method_17681() * 0.5) continue;
            // HgBreak.on("smash") skips every target, while the sound, effect and crater below
            // still happen.
            if (!Techniques.canAffect(c, t, true) || Techniques.ownSummon(c, t) || HgBreak.on("smash")) continue;
            if (t.method_5643(gavelSource(w, c), cfg().hgSmashDamage)) {
                // Keeps 30% of the target's motion, adds 0.3 along the facing and 0.4 downward.
                t.method_18799(t.method_18798().method_1021(0.3).method_1019(look.method_1021(0.3)).method_1031(0, -0.4, 0));
                t.field_6037 = true;
            }
        }
        // Sound and effect sit at 62% of the band length, and the crater of radius 1.8 sits half a
        // block below the feet.
        class_243 p = origin.method_1019(look.method_1021(len * 0.62));
        HigurumaSounds.play(w, p, HigurumaSounds.SMASH, 1.6f, 1f);
        HigurumaNet.fxAt(w, p, HigurumaNet.FX_SMASH, 0, look);
        crater(w, c, class_2338.method_49637(p.field_1352, origin.field_1351 - 0.5, p.field_1350), 1.8);
    }

    /** Pounds the ground ahead, hurting and launching those around the impact. */
    void pound(class_1309 c) {
        class_3218 w = (class_3218) c.method_37908();
        pounds++;
        c.method_23667(class_1268.field_5808, true);
        var cfg = cfg();
        // The impact point is hgPoundAhead blocks along the horizontal facing, at the caster's
        // feet height.
        class_243 p = c.method_19538().method_1019(flatLook(c).method_1021(cfg.hgPoundAhead));
        double r = cfg.hgPoundRadius;
        for (class_1309 t : w.method_8390(class_1309.class,
                new class_238(p, p).method_1009(r, 2.5, r), e ->
                e != c && e.method_5805() && !e.method_7325() && !(e instanceof class_1531))) {
            // Distance is horizontal only, because the target's own height is used for the y
            // coordinate.
            double dist = Math.sqrt(t.method_5649(p.field_1352, t.method_23318(), p.field_1350));
            if (dist > r || !Techniques.canAffect(c, t, true)) continue;
            if (Techniques.ownSummon(c, t)) continue;
            if (HgBreak.on("pound")) continue;
            // Falloff from 1 at the centre to 0.5 at the edge: radius 4 and distance 2 give 0.75,
            // so damage 10 becomes 7.5.
            float scale = (float) (1 - 0.5 * dist / r);
            if (t.method_5643(gavelSource(w, c), cfg.hgPoundDamage * scale)) {
                class_243 out = t.method_19538().method_1020(p).method_18805(1, 0, 1);
                // A target almost exactly at the centre gets no horizontal push, only the upward
                // 0.75 × scale.
                out = out.method_1027() < 1.0E-4 ? class_243.field_1353 : out.method_1029().method_1021(0.45 * scale);
                t.method_5762(out.field_1352, 0.75 * scale, out.field_1350);
                t.field_6037 = true;
            }
        }
        HigurumaSounds.play(w, p, HigurumaSounds.POUND, 2f, 1f);
        HigurumaNet.fxAt(w, p, HigurumaNet.FX_POUND, 0, class_243.field_1353);
        crater(w, c, class_2338.method_49637(p.field_1352, c.method_23318() - 0.5, p.field_1350), cfg.hgPoundCrater);
    }

    /**
     * A shallow crater through the Block Cutter: one layer deep, two near the center.
     */
    static void crater(class_3218 w, class_1309 c, class_2338 center, double r) {
        // Example r 1.8: ir is 2; only the centre (distance 0 < 0.72) goes two layers deep, (1,0)
        // and (1,1) one layer, and (2,0) at distance 2 is skipped.
        int ir = (int) Math.ceil(r);
        for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > r) continue;
            int depth = d < r * 0.4 ? 2 : 1;
            for (int dy = 0; dy < depth; dy++) {
                class_2338 bp = center.method_10069(dx, -dy, dz);
                // Air is skipped; solid blocks are only queued through BlockCutter, so poundBlocks
                // counts queued blocks, not broken ones.
                if (!w.method_8320(bp).method_26215()) {
                    BlockCutter.enqueue(w, bp, c, 2, HigurumaModule.BLOCK_RULE);
                    poundBlocks++;
                }
            }
        }
    }


    /** Server tick: completions. */
    @Override
    public void tick(class_1309 c, JujutsuData d) {
        // Creates state for every ticked caster, even one that never pressed a key.
        St s = state(c);
        long now = now(c);
        // Signing completes first, then smash, then pound, all within the same tick when both are
        // due.
        tickSign(c, s, now);
        if (s.smashAt >= 0 && now - s.smashAt >= cfg().hgSmashWindup) {
            // Each start tick is cleared before the action runs, so it fires exactly once.
            s.smashAt = -1;
            smash(c);
        }
        if (s.poundAt >= 0 && now - s.poundAt >= cfg().hgPoundWindup) {
            s.poundAt = -1;
            pound(c);
        }
        // safety net: a vanished thrown gavel must not block the next throw
        if (s.thrown >= 0 && !(c.method_37908().method_8469(s.thrown) instanceof GavelEntity)) {
            s.thrown = -1;
        }
        // sync the hand look to clients
        HigurumaNet.look(c, handLook(c, s));
    }

    @Override
    public boolean busy(class_1309 c) {
        St s = STATE.get(c.method_5667());
        // Only signing and windups count; a thrown gavel does not make the caster busy.
        return s != null && (s.signAt >= 0 || s.poundAt >= 0 || s.smashAt >= 0);
    }

    @Override
    public boolean signingDomain(class_1309 c) {
        St s = STATE.get(c.method_5667());
        return s != null && s.signAt >= 0;
    }

    @Override
    public void interrupt(class_1309 c) {
        St s = STATE.get(c.method_5667());
        // Cancels signing and both windups without refund; cooldowns set at the press remain.
        if (s != null) s.signAt = s.poundAt = s.smashAt = -1;
    }

    @Override
    public int slotView(class_1309 c, Slot slot) {
        St s = STATE.get(c.method_5667()); // view never creates state
        long now = now(c);
        JujutsuData d = Techniques.data(c);
        if (slot == Slot.DOMAIN) {
            if (Court.owned(c.method_5667()) != null) return Technique.view(3, 255);
            // Progress scaled to 0..255: hgSignTicks 40 with 10 ticks elapsed gives 63;
            // Math.max(1, …) avoids division by zero.
            if (s != null && s.signAt >= 0) return Technique.view(2, (int) Math.min(255, (now - s.signAt) * 255 / Math.max(1, cfg().hgSignTicks)));
            if (d != null && d.burnout > 0) return Technique.view(1, 0);
            // The rebuild wait shows the remaining fraction, 255 right after the court closes,
            // falling to 0.
            if (s != null && now < s.reopenAt)
                return Technique.view(1, (int) ((s.reopenAt - now) * 255 / Math.max(1, reopenTicks())));
        }
        if (s != null) {
            // A drawn sword shows SKILL_1 as active before any gavel cooldown.
            if (slot == Slot.SKILL_1 && Penalties.sword(c) != null) return Technique.view(3, 255);
            if (slot == Slot.SKILL_1 && now < s.gavelReady) return Technique.view(1, (int) ((s.gavelReady - now) * 255 / Math.max(1, gavelCooldown(s))));
            if (slot == Slot.SKILL_2 && s.big) return Technique.view(3, 255);
            if (slot == Slot.SKILL_3 && s.thrown >= 0) return Technique.view(3, 255);
            if (slot == Slot.SKILL_4 && s.poundAt >= 0) return Technique.view(2, (int) Math.min(255, (now - s.poundAt) * 255 / Math.max(1, cfg().hgPoundWindup)));
            if (slot == Slot.SKILL_4 && now < s.poundReady) return Technique.view(1, (int) ((s.poundReady - now) * 255 / Math.max(1, cfg().hgPoundCooldown)));
        }
        // Uses the base slot cost, so SKILL_3 is compared with the normal throw cost, not the big
        // one.
        if (d != null && cost(slot) > 0 && d.ce < d.cost(cost(slot))) return Technique.view(5, 0);
        return 0;
    }

    // ---- shared visual-state stamp ----

    /** For the sync stamp: 0 normal, 1 big, 2 gavel thrown. */
    static int gavelState(class_1309 c) {
        St s = STATE.get(c.method_5667());
        // A thrown gavel outranks the big toggle, so a big thrown gavel reports 2.
        return s == null ? 0 : s.thrown >= 0 ? 2 : s.big ? 1 : 0;
    }

}
