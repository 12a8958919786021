package net.quatero.technique.dagon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.domain.Imbue;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Domain rules of the tide technique. Inside the domain the swarm bites every
 *  affected target for a growing fraction of its max health; a death swarm can
 *  focus one target and swats on swinging targets raise the bite further. When
 *  no enemy is near on opening, the domain is a rest variant instead: no bites,
 *  periodic healing and ce regeneration for those inside, closing as soon as an
 *  enemy comes near the dome. */
public final class TauunHeisen implements DomainManager.Rules {
    /** age of the first bite, collapse length and minimum age for a death swarm, in ticks */
    public static final int START = 10;
    public static final int COLLAPSE = 12;
    public static final int DEATH_SWARM_MIN_AGE = 20;

    // end reasons
    public static final int END_TIME = 0, END_RELEASE = 1, END_OWNER = 2,
            END_BREAK = 3, END_CLASH = 4, END_REST = 5;
    private static final int OWNER_GRACE = 40;
    /**
     * Static counters shared by every domain of this type.
     */
    public static int opened, ended, lastEndReason = -1;
    public static int pulses, deathSwarms, swats, rests;

    final UUID owner;
    final DomainBarrierEntity anchor;
    final boolean rest;
    final int ticks;
    final float biteStart, biteEnd, breakFrac;
    @Nullable
    public DomainManager.Domain domain;
    // ticks the owner has been away from the domain world
    private int ownerAway;
    private int collapseAt = -1;
    private int endReason;
    private int deathSwarmAge = -1;
    // owner asked to release, the domain closes on the next tick
    private boolean wantRelease;
    private boolean finished;
    private boolean deathSwarm;
    private boolean deathSwarmUsed;
    @Nullable private UUID focus;
    // damage the owner took inside the domain, breaks it past breakFrac of max health
    private float hurt;
    // per target: age until which it counts as swatted, and age of its last swat
    private final Map<UUID, Integer> swatUntil = new HashMap<>();
    private final Map<UUID, Integer> lastSwat = new HashMap<>();
    // damage actually applied per target and bite count per target
    public final Map<UUID, Float> dealt = new HashMap<>();
    public final Map<UUID, Integer> bites = new HashMap<>();

    private TauunHeisen(UUID owner, DomainBarrierEntity anchor, boolean rest, TideConfig m) {
        this.owner = owner;
        this.anchor = anchor;
        this.rest = rest;
        // Floors keep the lifetime workable: a rest domain lasts at least 200 ticks and a normal
        // one at least COLLAPSE + 30 = 42, which leaves 30 ticks before the collapse starts. For
        // example, tideDomainTicks 20 becomes 42.
        this.ticks = rest ? Math.max(200, m.restMaxTicks) : Math.max(COLLAPSE + 30, m.tideDomainTicks);
        this.biteStart = m.tideBiteStart;
        this.biteEnd = m.tideBiteEnd;
        this.breakFrac = m.tideDomainBreakFrac;
    }

    static TideConfig cfg() {
        return DagonModule.CONFIG;
    }

    /** whether t counts as an enemy of the caster; the caster's own crabs never do */
    static boolean enemy(class_1309 caster, class_1309 t) {
        if (t == caster || !t.method_5805() || t.method_7325() || !Techniques.canAffect(caster, t, true)) return false;
        if (t instanceof CrabEntity c && caster.method_5667().equals(c.method_6139())) return false;
        // Any one of these makes t an enemy: its type, being a player, a mob targeting the caster,
        // or holding a technique.
        return (Object) t instanceof class_1569
                || t instanceof class_1657
                || t instanceof class_1308 m && m.method_5968() == caster
                || Techniques.of(t) != null;
    }

    static boolean enemiesNear(class_1309 caster, class_243 pos, double r) {
        for (class_1309 t : caster.method_37908().method_8390(class_1309.class,
                new class_238(pos, pos).method_1014(r), e -> e != caster && e.method_5805())) {
            if (t.method_5707(pos) <= r * r && enemy(caster, t)) return true;
        }
        return false;
    }

    /** builds a domain under an existing barrier. null = start rejected */
    @Nullable
    static TauunHeisen create(class_1309 caster, DomainBarrierEntity anchor) {
        TideConfig m = cfg();
        // rest variant = no enemy near the barrier
        boolean rest = !enemiesNear(caster, anchor.method_19538(), m.restRadius)
                && !TideBreak.on("rest");
        TauunHeisen heisen = new TauunHeisen(caster.method_5667(), anchor, rest, m);
        DomainManager.Domain domain = DomainManager.create(caster, anchor,
                m.tideDomainRadius, m.tideStageRadius, heisen);
        // On rejection the counters stay untouched and no sound plays.
        if (domain == null) return null;
        heisen.domain = domain;
        opened++;
        if (rest) rests++;
        class_3218 sw = caster.method_5682().method_3847(DomainManager.WORLD);
        if (sw != null) sw.method_43128(null, domain.stage.field_1352,
                domain.stage.field_1351 + 1, domain.stage.field_1350,
                TideSounds.DOMAIN_OPEN, class_3419.field_15248, 3f, 1f);
        return heisen;
    }

    @Nullable
    public static TauunHeisen owned(UUID owner) {
        DomainManager.Domain d = DomainManager.owned(owner);
        return d != null && d.rules instanceof TauunHeisen t ? t : null;
    }

    public boolean contains(class_1297 e) {
        return domain != null && DomainManager.of(e) == domain;
    }

    /** close the domain on the next tick */
    public void release() {
        wantRelease = true;
    }

    public int ticks() {
        return ticks;
    }

    public boolean rest() {
        return rest;
    }

    public boolean deathSwarm() {
        return deathSwarm;
    }

    @Nullable
    public UUID focus() {
        return focus;
    }

    /** ticks left before the domain starts to collapse */
    public int left() {
        // Counts down to the collapse start, not to the end. For example, ticks 400 at age 100
        // leaves 400 - 12 - 100 = 288. Once a collapse is scheduled this is 0.
        return domain == null || collapseAt >= 0 ? 0 : Math.max(0, ticks - COLLAPSE - domain.age);
    }

    public int age() {
        return domain == null ? 0 : domain.age;
    }

    public boolean collapsing() {
        return collapseAt >= 0;
    }

    // --- curves ---

    /** bite fraction of the victim's max hp at the current age, ramping from
     *  biteStart to biteEnd over the domain's lifetime */
    public float biteFrac() {
        return domain == null ? 0f : biteAt(domain.age, ticks, biteStart, biteEnd);
    }

    public static float biteAt(int age, int ticks, float start, float end) {
        // Progress is clamped to 0..1, and ticks is never 0 thanks to the constructor floors. For
        // example, start 0.02, end 0.10, ticks 400 and age 200 give 0.06.
        float p = Math.min(1f, Math.max(0f, (float) age / ticks));
        return start + (end - start) * p;
    }

    /** per-bite multiplier: during a death swarm the focus gets the focus
     *  multiplier and everyone else the others multiplier; swatted targets get
     *  the swat multiplier on top */
    public static float biteMul(boolean deathSwarm, boolean isFocus, boolean swat, TideConfig m) {
        float v = !deathSwarm ? 1f : (isFocus && !TideBreak.on("focus") ? m.tideFocusMul : m.tideOthersMul);
        if (swat && !TideBreak.on("swatmul")) v *= m.tideSwatMul;
        return v;
    }

    public int biteEvery() {
        // The floor of 1 keeps the modulo in tick from dividing by zero. The phase is measured
        // from START, so switching into a death swarm changes the spacing without resetting it.
        return Math.max(1, deathSwarm ? cfg().tideDeathSwarmEvery
                : (TideBreak.on("domain") ? 20 : cfg().tideBiteEvery));
    }

    // --- Rules ---

    @Override
    public class_2960 technique() {
        return TideTechnique.ID;
    }

    @Override
    public void writeEnter(class_2540 buf) {
        // Field order is the wire format the receiver must read in the same order.
        buf.method_10804(ticks);
        buf.method_10804(domain == null ? 0 : domain.age);
        buf.writeFloat(biteStart);
        buf.writeFloat(biteEnd);
        buf.writeBoolean(rest);
        buf.writeBoolean(deathSwarm);
        // -1 when there is no focus or the focus entity is not loaded in the domain world.
        buf.method_10804(focusId());
    }

    private int focusId() {
        if (focus == null || domain == null) return -1;
        class_3218 sw = domain.origin.method_8503().method_3847(DomainManager.WORLD);
        class_1297 e = sw == null ? null : sw.method_14190(focus);
        return e == null ? -1 : e.method_5628();
    }

    /** swarms and eels stay behind when the domain ends */
    @Override
    public boolean leaveBehind(class_1297 e) {
        return e instanceof SwarmEntity || e instanceof EelEntity;
    }

    @Override
    public boolean admitsOpenInside(class_1309 e) {
        return !rest;
    }

    // --- lifecycle ---

    @Override
    public void tick(DomainManager.Domain d, MinecraftServer server, @Nullable class_1309 owner) {
        if (finished) return;
        // While collapsing nothing else runs; the domain ends once its age reaches collapseAt.
        if (collapseAt >= 0) {
            if (d.age >= collapseAt) finish(server);
            return;
        }
        class_3218 sw = server.method_3847(DomainManager.WORLD);
        // Counts consecutive ticks the owner is missing or in another world, and resets on return.
        // Collapse comes on the 41st tick away.
        ownerAway = owner == null || owner.method_37908() != sw ? ownerAway + 1 : 0;
        // && binds tighter than ||, so the owner check needs a present owner, while the away
        // counter collapses even with no owner at all.
        if (owner != null && (!owner.method_5805() || Techniques.of(owner) != TideTechnique.INSTANCE)
                || ownerAway > OWNER_GRACE) {
            collapse(server, END_OWNER);
            return;
        }
        if (wantRelease) {
            collapse(server, rest ? END_REST : END_RELEASE);
            return;
        }
        // Collapsing COLLAPSE ticks early makes finish land at age == ticks.
        if (d.age >= ticks - COLLAPSE) {
            collapse(server, END_TIME);
            return;
        }
        // No bites or healing happen while the owner is away, even within the grace period.
        if (ownerAway > 0 || owner == null || sw == null) return;

        if (rest) {
            tickRest(d, sw, owner);
            return;
        }
        // warning 60 ticks before the collapse starts
        if (d.age == ticks - COLLAPSE - 60) d.event(server, 3, buf -> buf.method_10804(60), true);
        if (deathSwarm) watchSwings(d, sw, owner);
        // the bite tick
        if (d.age >= START && (d.age - START) % biteEvery() == 0) pulse(d, sw, owner);
    }

    private void pulse(DomainManager.Domain d, class_3218 sw, class_1309 owner) {
        pulses++;
        float frac = biteAt(d.age, ticks, biteStart, biteEnd);
        // The box is a coarse search; membership is decided by the DomainManager.of filter.
        class_238 box = new class_238(d.stage, d.stage).method_1009(d.stageRadius + 8.0,
                64.0, d.stageRadius + 8.0);
        List<Integer> list = new ArrayList<>();
        List<Float> fx = new ArrayList<>();
        for (class_1309 t : sw.method_8390(class_1309.class, box,
                e -> e != owner && e.method_5805() && DomainManager.of(e) == d)) {
            if (d.viewer(t.method_5667()) || !Techniques.canAffect(owner, t, true)) continue;
            // never bite the owner's own crabs
            if (t instanceof CrabEntity c && owner.method_5667().equals(c.method_6139())) continue;
            float land = TideBreak.on("garden") ? 1f : SureHit.lands(t, SureHit.Kind.SWARM, owner);
            if (land <= 0f) continue;
            float mul = biteMul(deathSwarm, t.method_5667().equals(focus),
                    swatting(t, d.age), cfg());
            // For example, 20 max health, frac 0.05, mul 1 and land 1 give a 1.0 bite.
            float dmg = t.method_6063() * frac * mul * land;
            // measure health plus absorption lost to this bite
            float before = t.method_6032() + t.method_6067();
            // Clears the hurt cooldown so every bite registers even right after another hit.
            t.field_6008 = 0;
            TideDamage.damageNoKnockback(t,
                    TideDamage.source(sw, TideDamage.SWARM, owner, owner, null), dmg);
            // Health is floored at 0, so a killing bite counts only what the target had left,
            // absorption included.
            float after = Math.max(0f, t.method_6032()) + t.method_6067();
            float applied = Math.max(0f, before - after);
            if (applied > 0f) dealt.merge(t.method_5667(), applied, Float::sum);
            // The bite count rises even when nothing was applied, while dealt only records
            // positive damage.
            bites.merge(t.method_5667(), 1, Integer::sum);
            list.add(t.method_5628());
            // list and fx stay parallel: entry i pairs an entity id with its applied damage.
            fx.add(applied);
        }
        // Sent even with no targets, with a count of 0.
        d.event(sw.method_8503(), 0, buf -> {
            buf.writeFloat(frac);
            buf.method_10804(list.size());
            for (int i = 0; i < list.size(); i++) {
                buf.method_10804(list.get(i));
                buf.writeFloat(fx.get(i));
            }
        }, true);
    }

    /** one imbued bite on a victim, scaled by the pulse's progress, interval
     *  and power. Returns whether it landed */
    public static boolean imbued(Imbue.Pulse p, class_1309 victim) {
        class_1309 caster = p.caster();
        if (victim instanceof CrabEntity c && caster.method_5667().equals(c.method_6139())) return false; // never bite your own crab
        float land = SureHit.lands(victim, SureHit.Kind.SWARM, caster);
        if (land <= 0f) return false;
        TideConfig m = cfg();
        // same curve as biteAt, driven by the pulse progress
        float f = m.tideBiteStart
                + (m.tideBiteEnd - m.tideBiteStart) * Math.max(0f, Math.min(1f, p.progress()));
        // Scales by the pulse interval against the configured interval. For example, bite every 20
        // and pulse every 10 halve each bite, so the damage rate matches.
        float every = Math.max(1, m.tideBiteEvery);
        float dmg = victim.method_6063() * f * (p.every() / every) * p.power() * land;
        victim.field_6008 = 0;
        TideDamage.damageNoKnockback(victim,
                TideDamage.source(victim.method_37908(), TideDamage.SWARM, caster, caster, null), dmg);
        return true;
    }

    /** why a death swarm cannot start right now, null if it can */
    @Nullable
    public String deathSwarmDenied(class_1309 owner) {
        if (Techniques.featureLocked(owner, TideTechnique.ID + "#death_swarm") != null) return "tide_swarm_grade";
        if (deathSwarmUsed) return "tide_swarm_used";
        // With no domain attached this reports "early".
        if (domain != null && domain.age >= DEATH_SWARM_MIN_AGE) return null;
        return "tide_swarm_early";
    }

    void startDeathSwarm(class_1309 owner, TideTechnique.State s) {
        // If paying fails, no state changes.
        if (!TideTechnique.pay(owner, s, cfg().tideDeathSwarmCost)) {
            TideTechnique.deny(owner, "ce");
            return;
        }
        // focus = aimed target if it's inside the domain, else the nearest foe in it
        class_1309 aim = Techniques.aim(owner, 48);
        // Falls back when the aim is outside the domain, is a viewer or is the owner's own crab. It
        // may still be null, in which case the swarm runs with no focus and everyone gets the
        // others multiplier.
        if (aim == null || !contains(aim) || domain.viewer(aim.method_5667())
                || aim instanceof CrabEntity c && owner.method_5667().equals(c.method_6139())) aim = nearestFoe(owner);
        focus = aim == null ? null : aim.method_5667();
        deathSwarm = true;
        deathSwarmUsed = true; // one per domain
        // Needs an attached domain; domain is dereferenced without a check.
        deathSwarmAge = domain.age;
        deathSwarms++;
        TideTechnique.begin(owner, s, TideTechnique.Cast.DEATH_SWARM, false, 0);
        s.paid = true;
        TideTechnique.anim(owner, "tide:death_swarm");
        int sid = aim == null ? -1 : aim.method_5628();
        MinecraftServer server = owner.method_5682();
        domain.event(server, 1, buf -> buf.method_10804(sid), true);
        class_3218 sw = server.method_3847(DomainManager.WORLD);
        if (sw != null) sw.method_43128(null, domain.stage.field_1352, domain.stage.field_1351 + 2,
                domain.stage.field_1350, TideSounds.DEATH_SWARM, class_3419.field_15248, 3f, 1f);
    }

    @Nullable
    private class_1309 nearestFoe(class_1309 owner) {
        if (!(owner.method_37908() instanceof class_3218 sw)) return null;
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        for (class_1309 t : sw.method_8390(class_1309.class,
                owner.method_5829().method_1014(48), e -> e != owner && e.method_5805() && contains(e))) {
            if (domain.viewer(t.method_5667()) || !Techniques.canAffect(owner, t, true)) continue;
            // the owner's own crabs are never bitten, so they are never the focus
            if (t instanceof CrabEntity c && owner.method_5667().equals(c.method_6139())) continue;
            // Squared distance is enough for ordering.
            double dd = t.method_5858(owner);
            if (dd < bd) {
                bd = dd;
                best = t;
            }
        }
        return best;
    }

    /** whether t is still inside its swat window at this age */
    boolean swatting(class_1309 t, int age) {
        Integer until = swatUntil.get(t.method_5667());
        // The window end is exclusive.
        return until != null && age < until;
    }

    /** a target swung inside the domain during a death swarm: it gets swatted,
     *  at most once per swat cooldown */
    void onSwing(class_1309 t) {
        if (!deathSwarm || domain == null || finished || collapseAt >= 0
                || !contains(t) || domain.viewer(t.method_5667()) || t.method_5667().equals(owner)) return;
        int age = domain.age;
        Integer last = lastSwat.get(t.method_5667());
        // The cooldown runs from the last swat. For example, with cooldown 40, a swat at 100
        // allows the next one at 140.
        if (last != null && age - last < cfg().tideSwatCooldown) return;
        lastSwat.put(t.method_5667(), age);
        swatUntil.put(t.method_5667(), age + cfg().tideSwatTicks);
        swats++;
        int sid = t.method_5628();
        domain.event(t.method_5682(), 2, buf -> buf.method_10804(sid), true);
    }

    private void watchSwings(DomainManager.Domain d, class_3218 sw, class_1309 owner) {
        class_238 box = new class_238(d.stage, d.stage).method_1009(d.stageRadius + 8.0,
                64.0, d.stageRadius + 8.0);
        // any target swinging right now
        for (class_1309 t : sw.method_8390(class_1309.class, box,
                e -> e != owner && e.method_5805() && DomainManager.of(e) == d)) {
            // Only a swing in its first tick or so counts, so one swing is not picked up again on
            // later ticks.
            if (t.field_6252 && t.field_6279 <= 1) onSwing(t);
        }
    }

    public void swatForTest(class_1309 t) {
        onSwing(t);
    }

    /** force a death swarm for tests (bypasses cost and age gate) */
    public void deathSwarmForTest(@Nullable class_1309 focusOn) {
        deathSwarm = true;
        deathSwarmUsed = true;
        this.focus = focusOn == null ? null : focusOn.method_5667();
        deathSwarmAge = domain == null ? 0 : domain.age;
    }

    // --- rest variant ---

    private void tickRest(DomainManager.Domain d, class_3218 sw, class_1309 owner) {
        // every 10 ticks: an enemy near the dome outside closes the domain
        if (d.age % 10 == 0) {
            // Looks in the origin world, only at entities that are in no domain, within radius + 2
            // of the dome center.
            class_3218 outer = d.origin;
            boolean hostile = false;
            for (class_1309 t : outer.method_8390(class_1309.class,
                    new class_238(d.center, d.center).method_1014(d.radius + 2.0),
                    e -> e.method_5805() && DomainManager.of(e) == null)) {
                // Squared comparison, so the check is a sphere rather than the box.
                if (t.method_5707(d.center) <= (d.radius + 2.0) * (d.radius + 2.0) && enemy(owner, t)) {
                    hostile = true;
                    break;
                }
            }
            if (hostile) {
                // Event 5 goes out before the collapse event.
                d.event(sw.method_8503(), 5, buf -> buf.method_10804(1), true);
                collapse(sw.method_8503(), END_REST);
                return;
            }
        }
        // every 40 ticks: heal and restore ce for everyone inside
        if (d.age % 40 != 0) return;
        class_238 box = new class_238(d.stage, d.stage).method_1009(d.stageRadius + 8.0,
                64.0, d.stageRadius + 8.0);
        for (class_1309 t : sw.method_8390(class_1309.class, box,
                e -> e.method_5805() && DomainManager.of(e) == d)) {
            if (d.viewer(t.method_5667())) continue;
            if (t.method_6032() < t.method_6063())
                t.method_6025(0.5f * (cfg().restRegenMul - 1f) * 2f * 1f);
            JujutsuData data = Techniques.data(t);
            if (data != null && data.technique != null)
                data.ce = Math.min(data.max(), data.ce + data.regen(true) * 40f * (cfg().restCeMul - 1f));
        }
    }

    /** accumulates damage taken by the owner inside the domain; past breakFrac
     *  of max health the domain breaks. Not used by the rest variant */
    void hurtOwner(class_1309 owner, float amount) {
        if (finished || collapseAt >= 0 || domain == null || DomainManager.of(owner) != domain
                || rest) return;
        hurt += amount;
        // For example, 20 max health with breakFrac 0.5 breaks after 10 accumulated damage.
        if (hurt >= owner.method_6063() * breakFrac && owner.method_5682() != null)
            collapse(owner.method_5682(), END_BREAK);
    }

    public float hurt() {
        return hurt;
    }

    public void breakNow(MinecraftServer server) {
        collapse(server, END_BREAK);
    }

    /** starts the COLLAPSE-tick closing, shatters the anchor */
    private void collapse(MinecraftServer server, int reason) {
        // Only the first reason counts; later calls do nothing once a collapse is scheduled.
        if (collapseAt >= 0 || domain == null) return;
        collapseAt = domain.age + COLLAPSE;
        endReason = reason;
        domain.event(server, 4,
                buf -> {
                    buf.method_10804(reason);
                    buf.method_10804(COLLAPSE);
                }, true);
        if (anchor.method_5805()) anchor.shatter();
        domain.origin.method_43128(null, domain.center.field_1352, domain.center.field_1351,
                domain.center.field_1350, TideSounds.DOMAIN_END, class_3419.field_15248, 3f, 1f);
    }

    private void finish(MinecraftServer server) {
        // Guards against ending twice.
        if (finished || domain == null) return;
        finished = true;
        ended++;
        lastEndReason = endReason;
        class_1309 owner = domain.end(server);
        // a living owner still using this technique burns out
        if (owner != null && owner.method_5805() && Techniques.of(owner) == TideTechnique.INSTANCE)
            Techniques.burnout(owner);
    }

    @Override
    public void onEnd(DomainManager.Domain d, MinecraftServer server, boolean stopping) {
        // Swat state is dropped; dealt and bites are kept.
        swatUntil.clear();
        lastSwat.clear();
    }

    @Override
    public void attach(DomainManager.Domain d) {
        domain = d;
    }

    @Override
    public float refinement() {
        return cfg().tideRefinement;
    }

    /** yields while the owner has asked to release */
    @Override
    public boolean yields() {
        return wantRelease;
    }

    // --- clash ---

    /** one bite on the foe at no less than the START curve value, without the
     *  focus and swat multipliers */
    @Override
    public void firstStrike(DomainManager.Domain d, class_1309 foe, MinecraftServer server) {
        class_1309 owner = DomainManager.ownerOf(server, this.owner);
        if (owner == null || !Techniques.canAffect(owner, foe, true)
                || !(foe.method_37908() instanceof class_3218 sw)) return;
        float land = SureHit.lands(foe, SureHit.Kind.SWARM, owner);
        if (land <= 0f) return;
        foe.field_6008 = 0;
        TideDamage.damageNoKnockback(foe,
                TideDamage.source(sw, TideDamage.SWARM, owner, owner, null),
                foe.method_6063() * biteAt(Math.max(START, d.age), ticks, biteStart, biteEnd) * land);
    }

    /** clash won: jump the age so bites start on the next tick */
    @Override
    public void onWin(DomainManager.Domain d, MinecraftServer server) {
        // Ages already past START are left as they are.
        if (d.age < START) d.age = START - 1;
    }

    @Override
    public void onBroken(DomainManager.Domain d, MinecraftServer server) {
        collapse(server, END_CLASH);
    }

    /** aborted: mark finished and burn out a living owner */
    @Override
    public void onAbort(MinecraftServer server, @Nullable class_1309 owner) {
        // Marking finished stops tick for good; no collapse, end counters or end reason are
        // recorded.
        finished = true;
        if (owner != null && owner.method_5805()) Techniques.burnout(owner);
    }
}
