/*
 * Runs Mahito's closed domain from the hand sign to its collapse. press starts a sign recorded in
 * the caster's St, then tickSign pays the cost, raises the barrier and calls open at set elapsed
 * ticks. open builds the domain through DomainManager with a new Endonka as its Rules.
 * DomainManager then drives tick, which checks the owner, release and timeout before firing
 * periodic soul pulses. collapse schedules finish COLLAPSE ticks later, and finish ends the domain
 * and burns the owner out. The static counters and DEALT are shared by all instances.
 */
package net.quatero.technique.mahito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.domain.Imbue;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Mahito's domain: a closed barrier whose sure-hit pulses strike the soul. */
public final class Endonka implements DomainManager.Rules {
    /**
     * Key of the damage type used by every damage source built here: pulses, imbued pulses, the
     * counter and the first strike.
     */
    public static final class_5321<class_8110> SURE =
        class_5321.method_29179(class_7924.field_42534, Quatero.id("mahito_domain"));

    /**
     * Settings are read from MahitoModule.CONFIG on each call rather than held in a field.
     */
    static TransfigConfig cfg() { return MahitoModule.CONFIG; }
    /**
     * COLLAPSE is the number of ticks from collapse to finish. D_* are the ids of the events sent
     * through Domain.event. END_* are the reasons stored in endReason and sent with D_END.
     */
    public static final int
        COLLAPSE = 12,
        D_PULSE = 0, D_COUNTER = 1, D_END = 2,
        END_TIME = 0, END_RELEASE = 1, END_OWNER = 2, END_BREAK = 3, END_CLASH = 4;

    /** Session counters. */
    public static int opened, pulses, ended, lastEnd = -1, counters;
    /**
     * signs counts each sign started by press, and signCancels counts each one ended through
     * cancelSign.
     */
    static int signs, signCancels;
    /** Health taken per target since the last domain opened. */
    public static final Map<UUID, Float> DEALT = new HashMap<>();

    final UUID owner;
    final DomainBarrierEntity anchor;
    @Nullable public DomainManager.Domain domain;
    /**
     * ownerAway counts consecutive ticks the owner spends outside the domain world. collapseAt is
     * the domain age at which finish runs, and stays -1 until collapse. endReason holds one of the
     * END_* values.
     */
    int ownerAway, collapseAt = -1, endReason;
    /**
     * wantRelease is set by a second press and handled on the next tick. finished stops tick,
     * hurtOwner and a second finish.
     */
    boolean wantRelease, finished;
    /**
     * Weighted damage the owner has taken inside this domain, compared against the break share in
     * hurtOwner.
     */
    float hurt;
    /**
     * Shrine holders who have already countered this domain, so each one counters only once.
     */
    final Set<UUID> countered = new HashSet<>();

    /**
     * Private; instances come only from create.
     */
    private Endonka(UUID owner, DomainBarrierEntity anchor) {
        this.owner = owner;
        this.anchor = anchor;
    }

    /** The owner's domain, if it is this one. */
    @Nullable public static Endonka owned(UUID owner) {
        DomainManager.Domain d = DomainManager.owned(owner);
        // Returns null both when the owner has no domain and when the open domain's rules belong
        // to another technique.
        return d != null && d.rules instanceof Endonka e ? e : null;
    }

    /** Whether the caster stands inside his own domain. */
    public static boolean inOwn(class_1309 c) {
        Endonka e = owned(c.method_5667());
        // False until a domain is attached, and false when the caster is inside some other domain.
        return e != null && e.domain != null && DomainManager.of(c) == e.domain;
    }

    /**
     * True whenever the caster already owns a domain. With clashes off, being inside any domain,
     * being in the domain world, or overlapping a domain within the radius also blocks. The centre
     * is taken one block above the feet. With clashes on, DomainManager.canOpen decides instead.
     */
    static boolean blocked(class_1309 c) {
        double r = cfg().mhDomainRadius;
        if (DomainManager.owned(c.method_5667()) != null) return true;
        if (!Quatero.CONFIG.clashEnabled)
            return DomainManager.inAny(c)
                || c.method_37908().method_27983() == DomainManager.WORLD
                || DomainManager.overlaps(c.method_37908(), c.method_19538().method_1031(0.0, 1.0, 0.0), r);
        return DomainManager.canOpen(c, DomainManager.Kind.CLOSED,
            c.method_19538().method_1031(0.0, 1.0, 0.0), r).denied();
    }

    /* ═════ cast — the sign ═════ */

    /** Starts the sign, or asks an open domain to release. */
    static void press(class_1309 c, TransfigTechnique.St st, long now) {
        Endonka own = owned(c.method_5667());
        // A second press while the domain is open only requests a release; tick carries it out.
        if (own != null) { own.wantRelease = true; return; }
        JujutsuData jd = Techniques.data(c);
        if (jd == null) return;
        if (jd.burnout > 0) { TransfigTechnique.tell(c, "burnout"); return; }
        if (blocked(c)) { TransfigTechnique.tell(c, "domain_blocked"); return; }
        // The cursed energy is only checked here. It is paid at mhSignPay in tickSign, after a
        // fresh blocked check.
        if (jd.ce < jd.cost(cfg().mhDomainCost)) { TransfigTechnique.tell(c, "no_ce"); return; }

        // A signAt of zero or more marks the sign as active. The barrier and signSoul are cleared
        // so that nothing from an earlier sign carries over.
        st.signAt = now;
        st.barrier = null;
        st.signSoul = 0.0F;
        DomainManager.signed(c);
        Moves.speed(c, 0.7);
        Net.anim(c, "mh:sign", 0, false, "");
        MahitoSounds.play(c, MahitoSounds.SIGN, 1.2F, 1.0F);
        signs++;
    }

    static boolean signing(class_1309 c) {
        TransfigTechnique.St st = TransfigTechnique.peek(c);
        return st != null && st.signAt >= 0L;
    }

    /** Pays at mhSignPay, raises the barrier at mhSignAnchor, opens at mhSignDone. */
    static void tickSign(class_1309 c, TransfigTechnique.St st, long now) {
        if (st.signAt < 0L) return;
        // e is the number of ticks since the press. The pay and anchor steps use ==, so each one
        // fires only on the tick that matches exactly.
        long e = now - st.signAt;
        Moves.speed(c, 0.7);
        // If the caster is blocked or cannot pay at this point, the sign is cancelled without
        // burnout.
        if (e == cfg().mhSignPay
            && (blocked(c) || !Techniques.data(c).tryPay(cfg().mhDomainCost))) {
            cancelSign(c, st, false);
            TransfigTechnique.tell(c, "domain_blocked");
            return;
        }
        // The barrier is spawned only in a server world. Without it, open treats the sign as
        // failed.
        if (e == cfg().mhSignAnchor && c.method_37908() instanceof class_3218)
            st.barrier = DomainBarrierEntity.spawn(c, cfg().mhDomainRadius);
        // Uses >= so that opening still happens if the exact tick is passed. open sets signAt to
        // -1, so this runs once.
        if (e >= cfg().mhSignDone) open(c, st);
    }

    /** Ends the sign; a failed opening dissolves the barrier and burns out. */
    static void open(class_1309 c, TransfigTechnique.St st) {
        // A barrier that was removed during the sign counts as missing.
        DomainBarrierEntity barrier = st.barrier != null && !st.barrier.method_31481() ? st.barrier : null;
        st.barrier = null;
        st.signAt = -1L;
        Net.anim(c, "-mh:", 0, false, "");
        Endonka e = barrier == null ? null : create(c, barrier);
        // Fails when there is no barrier or when DomainManager.create refuses. The cost was
        // already paid at mhSignPay, and the caster burns out as well.
        if (e == null) {
            if (barrier != null) barrier.dissolve();
            Techniques.burnout(c);
        }
    }

    /**
     * Returns null when DomainManager refuses the domain. On success it clears DEALT, so DEALT
     * counts only since this opening, and plays the opening sound at the stage in the domain
     * world.
     */
    @Nullable
    static Endonka create(class_1309 c, DomainBarrierEntity barrier) {
        Endonka e = new Endonka(c.method_5667(), barrier);
        DomainManager.Domain d = DomainManager.create(c, barrier, cfg().mhDomainRadius,
            cfg().mhStageRadius, e);
        if (d == null) return null;
        e.domain = d;
        opened++;
        DEALT.clear();
        class_3218 world = c.method_5682().method_3847(DomainManager.WORLD);
        if (world != null) world.method_43128(null, d.stage.field_1352, d.stage.field_1351 + 1.0,
            d.stage.field_1350, MahitoSounds.DOMAIN_OPEN, class_3419.field_15248,
            3.0F, 1.0F);
        return e;
    }

    /** An abandoned sign. Burns out only if already paid and punish is set. */
    static void cancelSign(class_1309 c, TransfigTechnique.St st, boolean punish) {
        if (st.signAt < 0L) return;
        // True once the cost has been taken. For example, with mhSignPay 10, a cancel at tick 12
        // is charged and a cancel at tick 9 is not.
        boolean charged = TransfigTechnique.now(c) - st.signAt >= cfg().mhSignPay;
        st.signAt = -1L;
        if (st.barrier != null && !st.barrier.method_31481()) st.barrier.dissolve();
        st.barrier = null;
        Net.anim(c, "-mh:", 0, false, "");
        signCancels++;
        if (charged && punish) Techniques.burnout(c);
    }

    /** Opens at once, without the sign or its cost. */
    static boolean openNow(class_1309 c) {
        // Skips the burnout, blocked and cursed energy checks. It refuses only when the owner
        // already has a domain.
        if (DomainManager.owned(c.method_5667()) != null) return false;
        DomainBarrierEntity barrier = DomainBarrierEntity.spawn(c, cfg().mhDomainRadius);
        // The barrier spawned above is dissolved if the domain cannot be created.
        if (create(c, barrier) == null) { barrier.dissolve(); return false; }
        return true;
    }

    /* ═════ the rules ═════ */

    @Override
    public class_2960 technique() { return TransfigTechnique.ID; }

    /**
     * Writes four varints in this order: total duration, current age (0 before a domain is
     * attached), pulse start and pulse period. The reader must use the same order.
     */
    @Override
    public void writeEnter(class_2540 buf) {
        buf.method_10804(cfg().mhDomainTicks);
        buf.method_10804(domain == null ? 0 : domain.age);
        buf.method_10804(cfg().mhPulseStart);
        buf.method_10804(cfg().mhPulseEvery);
    }

    @Override
    public void tick(DomainManager.Domain d, MinecraftServer server, @Nullable class_1309 op) {
        if (finished) return;

        // While collapsing, tick only waits for collapseAt; none of the later checks run.
        if (collapseAt >= 0) {
            if (d.age >= collapseAt) finish(server);
            return;
        }

        class_3218 domainWorld = server.method_3847(DomainManager.WORLD);
        // The counter resets whenever the owner is in the domain world and grows on every other
        // tick, including ticks with no owner entity.
        ownerAway = op != null && op.method_37908() == domainWorld ? 0 : ownerAway + 1;
        // A dead owner, or one who no longer has this technique, collapses the domain at once. An
        // absent owner collapses it on the 41st consecutive tick away.
        if (op != null && (!op.method_5805() || !TransfigTechnique.is(op)) || ownerAway > 40) {
            collapse(server, END_OWNER);
            return;
        }
        if (wantRelease) { collapse(server, END_RELEASE); return; }
        if (d.age >= cfg().mhDomainTicks) { collapse(server, END_TIME); return; }

        // Pulses begin at mhPulseStart and repeat every mhPulseEvery ticks.
        if (ownerAway > 0 || op == null || domainWorld == null
            || d.age < cfg().mhPulseStart
            || (d.age - cfg().mhPulseStart) % Math.max(1, cfg().mhPulseEvery) != 0) return;
        // For example, with mhPulseStart 20 and mhPulseEvery 30, pulses fire at ages 20, 50 and
        // 80. Math.max keeps a zero period from dividing by zero.
        pulse(d, domainWorld, op);
    }

    /** One sure-hit pulse over everyone inside. */
    void pulse(DomainManager.Domain d, class_3218 world, class_1309 op) {
        pulses++;
        TransfigConfig cfg = cfg();
        // The search box is the stage padded by the stage radius plus 8 horizontally and by 64
        // vertically. The filter then keeps only living entities other than the owner that are
        // inside this domain.
        class_238 box = new class_238(d.stage, d.stage)
            .method_1009(d.stageRadius + 8.0, 64.0, d.stageRadius + 8.0);
        List<int[]> hits = new ArrayList<>();
        boolean shift = Techniques.featureOpen(op, TransfigTechnique.ID + "#shift");

        for (class_1309 e : world.method_8390(class_1309.class, box,
                x -> x != op && x.method_5805() && DomainManager.of(x) == d)) {
            // Skips viewers, anyone the owner may not affect, and the owner's own transfigured.
            if (d.viewer(e.method_5667())) continue;
            if (!Techniques.canAffect(op, e, true)) continue;
            if (e instanceof TransfiguredEntity te
                && op.method_5667().equals(te.method_6139())) continue;
            // A Shrine holder inside answers with a counter, once each.
            if (sukunaHolder(e)) {
                // add returns false for a repeat, so each holder counters once. A holder never
                // takes the pulse itself.
                if (countered.add(e.method_5667())) counter(d, world, op);
                continue;
            }
            // av scales the damage; a value of zero or less means the sure-hit does not land.
            float av = SureHit.lands(e, SureHit.Kind.SOUL, op);
            if (av <= 0.0F) continue;
            if (MahitoBreak.on("sure")) continue;
            Combat.State gst = Combat.peek(e);
            // A guard loses mhDomainGuardWear of guard health on each pulse, never dropping below
            // 0, and also scales the damage by mhDomainGuardMul.
            boolean guard = gst != null && gst.guarding && !MahitoBreak.on("guard");
            if (guard) gst.guardHp = Math.max(0.0F, gst.guardHp - cfg.mhDomainGuardWear);
            // The + 1 counts this hit ahead of time, so the extra fraction applies on the hit that
            // reaches mhShiftAt.
            boolean distort = shift && Soul.distortion(e) + 1 >= cfg.mhShiftAt;
            // For example, max health 20 with fractions 0.1 and 0.05, av 1 and guard multiplier
            // 0.5, when both distorting and guarding, gives 20 × 0.15 × 1 × 0.5 = 1.5.
            float dmg = e.method_6063()
                * (cfg.mhPulseSoulFrac + (distort ? cfg.mhDomainShiftFrac : 0.0F)) * av
                * (guard ? cfg.mhDomainGuardMul : 1.0F);

            float pre = e.method_6032();
            // Clears the hurt cooldown so that each pulse can land even right after another hit.
            e.field_6008 = 0;
            // Distortion, DEALT and the client list are updated only when the damage is accepted.
            if (e.method_5643(new class_1282((class_6880) world.method_30349()
                    .method_30530(class_7924.field_42534).method_40290(SURE), op, op), dmg)) {
                boolean now = Soul.distort(e, cfg.mhShiftAt, shift);
                // Records the health actually lost, never below 0, and adds it to the target's
                // earlier total.
                DEALT.merge(e.method_5667(), Math.max(0.0F, pre - e.method_6032()), Float::sum);
                // Each entry holds the entity's network id and 1 if Soul.distort reported a shift
                // on this hit.
                hits.add(new int[] { e.method_5628(), now ? 1 : 0 });
            }
        }
        world.method_43128(null, d.stage.field_1352, d.stage.field_1351 + 1.0, d.stage.field_1350,
            MahitoSounds.PULSE, class_3419.field_15248, 2.0F, 1.0F);

        // Who was hit, and whether each one distorted.
        d.event(world.method_8503(), D_PULSE, b -> {
            // Payload: the number of hits, then a varint id and one byte for each hit.
            b.method_10804(hits.size());
            for (int[] h : hits) { b.method_10804(h[0]); b.writeByte(h[1]); }
        }, true);
    }

    /** The domain's sure-hit carried by an imbued pulse.
     *  @return whether the pulse landed on {@code e}. */
    public static boolean imbued(Imbue.Pulse p, class_1309 e) {
        // Unlike pulse, this skips the viewer, canAffect, domain and MahitoBreak sure/guard
        // checks, and a Shrine holder gets no counter. Damage is also scaled by p.every() over
        // mhPulseEvery and by p.power(). For example, every 10 against 40 gives a quarter. Once av
        // is positive it returns true, whether or not the damage is accepted.
        class_1309 caster = p.caster();
        if (e instanceof TransfiguredEntity te && caster.method_5667().equals(te.method_6139())) return false;
        if (sukunaHolder(e)) return false;
        float av = SureHit.lands(e, SureHit.Kind.SOUL, caster);
        if (av <= 0.0F) return false;
        TransfigConfig cfg = cfg();
        Combat.State gst = Combat.peek(e);
        boolean guard = gst != null && gst.guarding;
        if (guard) gst.guardHp = Math.max(0.0F, gst.guardHp - cfg.mhDomainGuardWear);
        boolean shift = Techniques.featureOpen(caster, TransfigTechnique.ID + "#shift");
        boolean distort = shift && Soul.distortion(e) + 1 >= cfg.mhShiftAt;
        float dmg = e.method_6063() * (cfg.mhPulseSoulFrac + (distort ? cfg.mhDomainShiftFrac : 0.0F))
            * ((float) p.every() / Math.max(1, cfg.mhPulseEvery)) * p.power() * av
            * (guard ? cfg.mhDomainGuardMul : 1.0F);
        e.field_6008 = 0;
        if (e.method_5643(new class_1282((class_6880) e.method_37908().method_30349()
                .method_30530(class_7924.field_42534).method_40290(SURE), caster, caster), dmg)) {
            Soul.distort(e, cfg.mhShiftAt, shift);
        }
        return true;
    }

    /**
     * MahitoBreak "counter" turns off Shrine-holder handling here and in imbued.
     */
    static boolean sukunaHolder(class_1309 e) {
        Technique t = Techniques.of(e);
        return t != null && t.id().equals(Soul.SHRINE) && !MahitoBreak.on("counter");
    }

    /** The Shrine holder's counter strikes the owner. */
    void counter(DomainManager.Domain d, class_3218 world, class_1309 op) {
        // The damage source names no attacker. The hit is also fed to hurtOwner as soul damage, so
        // it can collapse the domain with END_BREAK. The event carries the owner's network id.
        counters++;
        float dmg = op.method_6063() * cfg().mhSukunaCounterFrac;
        op.field_6008 = 0;
        op.method_5643(new class_1282((class_6880) world.method_30349()
            .method_30530(class_7924.field_42534).method_40290(SURE)), dmg);
        hurtOwner(op, dmg, true);
        d.event(world.method_8503(), D_COUNTER, b -> b.method_10804(op.method_5628()), true);
    }

    /** Damage to the owner inside; past the break share the domain collapses. */
    void hurtOwner(class_1309 v, float amount, boolean soul) {
        // Damage is ignored once the domain has finished or is collapsing, and when v is not
        // inside this domain.
        if (finished || collapseAt >= 0 || domain == null || DomainManager.of(v) != domain) return;
        // Non-soul damage counts at mhBreakNonSoulMul. For example, with max health 20 and
        // mhDomainBreakFrac 0.5, the domain breaks once the weighted total reaches 10.
        hurt += soul ? amount : amount * cfg().mhBreakNonSoulMul;
        if (hurt >= v.method_6063() * cfg().mhDomainBreakFrac && v.method_5682() != null)
            collapse(v.method_5682(), END_BREAK);
    }

    public float hurt() { return hurt; }

    /**
     * Only the first call takes effect. It sets collapseAt to age plus COLLAPSE, sends the reason
     * and delay, shatters a living anchor, and plays the end sound at both the centre in the
     * origin world and the stage in the domain world.
     */
    void collapse(MinecraftServer server, int reason) {
        if (collapseAt >= 0 || domain == null) return;
        collapseAt = domain.age + COLLAPSE;
        endReason = reason;
        domain.event(server, D_END, b -> {
            b.method_10804(reason);
            b.method_10804(COLLAPSE);
        }, true);
        if (anchor.method_5805()) anchor.shatter();
        domain.origin.method_43128(null, domain.center.field_1352, domain.center.field_1351,
            domain.center.field_1350, MahitoSounds.DOMAIN_END, class_3419.field_15248, 3.0F, 1.0F);
        class_3218 world = server.method_3847(DomainManager.WORLD);
        if (world != null) world.method_43128(null, domain.stage.field_1352, domain.stage.field_1351 + 1.0,
            domain.stage.field_1350, MahitoSounds.DOMAIN_END, class_3419.field_15248, 3.0F, 1.0F);
    }

    /**
     * Records the reason in lastEnd. domain.end returns the owner, who burns out if still alive
     * and still using this technique.
     */
    void finish(MinecraftServer server) {
        if (finished || domain == null) return;
        finished = true;
        ended++;
        lastEnd = endReason;
        class_1309 o = domain.end(server);
        if (o != null && o.method_5805() && TransfigTechnique.is(o) && !MahitoBreak.on("burnout"))
            Techniques.burnout(o);
    }

    /**
     * Lets DomainManager set the domain it built for these rules.
     */
    @Override public void attach(DomainManager.Domain d) { this.domain = d; }

    @Override public float refinement() { return cfg().mhRefinement; }

    /**
     * A pending release makes the domain yield.
     */
    @Override public boolean yields() { return wantRelease; }

    /**
     * One soul hit at the base pulse fraction, with no distortion or guard terms. It needs the
     * owner to be loaded and the foe to be in a server world.
     */
    @Override public void firstStrike(DomainManager.Domain d, class_1309 foe,
            MinecraftServer server) {
        class_1309 o = DomainManager.ownerOf(server, owner);
        if (o == null || !Techniques.canAffect(o, foe, true)
            || !(foe.method_37908() instanceof class_3218 world)) return;
        float av = SureHit.lands(foe, SureHit.Kind.SOUL, o);
        if (av <= 0.0F) return;
        foe.field_6008 = 0;
        foe.method_5643(new class_1282((class_6880) world.method_30349()
            .method_30530(class_7924.field_42534).method_40290(SURE), o, o),
            foe.method_6063() * cfg().mhPulseSoulFrac * av);
    }

    /**
     * Moves the age to just before mhPulseStart; does nothing once the age has passed it.
     */
    @Override public void onWin(DomainManager.Domain d, MinecraftServer server) {
        // Winning the clash brings the first pulse forward.
        if (d.age < cfg().mhPulseStart) d.age = cfg().mhPulseStart - 1;
    }

    @Override public void onBroken(DomainManager.Domain d, MinecraftServer s) {
        // A lost clash collapses the domain like any other end.
        collapse(s, END_CLASH);
    }

    /**
     * Marks the domain finished without touching ended or lastEnd, and burns out a living owner.
     */
    @Override public void onAbort(MinecraftServer server,
            @Nullable class_1309 o) {
        finished = true;
        if (o != null && o.method_5805()) Techniques.burnout(o);
    }

    @Override public boolean leaveBehind(class_1297 e) {
        // Entities of these three types are left behind by the domain.
        return e instanceof RepelEntity || e instanceof DrillEntity || e instanceof FlickEntity;
    }
}
