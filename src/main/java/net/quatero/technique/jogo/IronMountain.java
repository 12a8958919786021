/*
 * Runs a closed domain anchored to a MountainShellEntity, with heat damage that grows over the
 * domain's life. create builds the rules from config, registers them with DomainManager.create and
 * links the returned domain; after that DomainManager calls tick and the other Rules hooks. Each
 * tick checks for ways to end: owner loss, a release request or time running out. From START on,
 * every heatEvery ticks it pulses heat that rises linearly from heatStart to heatEnd. Ending takes
 * two steps: collapse notifies clients and the shell and schedules finish COLLAPSE ticks later,
 * and finish ends the domain and burns out a live Volcano owner.
 */
package net.quatero.technique.jogo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.domain.DomainManager;
import net.quatero.domain.Imbue;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Iron Mountain — domain rules anchored to a mountain shell, pulsing heat
 * damage that rises over the domain's lifetime.
 */
public final class IronMountain implements DomainManager.Rules {
    /**
     * START is the domain age at which heat pulses begin, and the lowest age firstStrike uses.
     * COLLAPSE is both the delay from collapse to finish and the span held back at the end of the
     * lifetime.
     */
    public static final int START = 10;
    public static final int COLLAPSE = 10;
    /**
     * End-reason codes are sent to clients in the collapse event and kept in lastEndReason.
     */
    public static final int END_TIME = 0;
    public static final int END_RELEASE = 1;
    public static final int END_OWNER = 2;
    public static final int END_BREAK = 3;
    public static final int END_CLASH = 4;

    /** Owner may be off-world between dimensions for a moment before we abort. */
    private static final int OWNER_GRACE = 40;
    /**
     * These static counters are shared by every instance and are never reset here.
     */
    public static int opened;
    public static int ended;
    public static int lastEndReason = -1;
    public static int pulses;

    /**
     * Config values are copied at construction, so a config change does not affect a domain that
     * is already open.
     */
    final UUID owner;
    final MountainShellEntity anchor;
    final int ticks;
    final float heatStart;
    final float heatEnd;
    final float breakFrac;
    final int heatEvery;

    @Nullable
    public DomainManager.Domain domain;
    /**
     * ownerAway counts consecutive ticks the owner is missing or in another world. collapseAt is
     * -1 until collapse runs; after that it holds the domain age at which finish runs.
     */
    private int ownerAway;
    private int collapseAt = -1;
    private int endReason;
    private boolean wantRelease;
    private boolean finished;
    private float hurt;
    /**
     * Holds each victim's total health plus absorption actually lost to pulses, keyed by UUID.
     */
    public final Map<UUID, Float> dealt = new HashMap<>();

    private IronMountain(UUID owner, MountainShellEntity anchor, VolcanoConfig k) {
        this.owner = owner;
        this.anchor = anchor;
        // ticks is floored at 40. heatEvery is kept at least 1, so the modulo in tick never
        // divides by zero.
        this.ticks = Math.max(40, k.jogoDomainTicks);
        heatStart = k.jogoHeatStart;
        heatEnd = k.jogoHeatEnd;
        heatEvery = Math.max(1, k.jogoHeatEvery);
        breakFrac = k.jogoDomainBreakFrac;
    }

    static VolcanoConfig cfg() {
        return JogoModule.CONFIG;
    }

    /** Begin opening only after the caller's CE and conflict preflight succeed. */
    @Nullable
    static IronMountain create(class_1309 caster, MountainShellEntity shell) {
        VolcanoConfig k = cfg();
        // The rules object must exist before DomainManager.create, which takes it. The domain is
        // linked afterward, and a refused domain returns null without counting as opened.
        IronMountain rules = new IronMountain(caster.method_5667(), shell, k);
        DomainManager.Domain domain = DomainManager.create(caster, shell,
                k.jogoDomainRadius, k.jogoStageRadius, rules);
        if (domain == null) return null;
        rules.domain = domain;
        opened++;
        // The opening sound plays one block above the stage, and only if the server has the domain
        // world loaded.
        class_3218 sw = caster.method_5682().method_3847(DomainManager.WORLD);
        if (sw != null)
            sw.method_43128(null, domain.stage.field_1352, domain.stage.field_1351 + 1, domain.stage.field_1350,
                    VolcanoSounds.DOMAIN_OPEN, class_3419.field_15248, 3f, 1f);
        return rules;
    }

    @Nullable
    public static IronMountain owned(UUID owner) {
        DomainManager.Domain d = DomainManager.owned(owner);
        return d != null && d.rules instanceof IronMountain im ? im : null;
    }

    public boolean contains(class_1297 e) {
        return domain != null && DomainManager.of(e) == domain;
    }

    public void release() {
        wantRelease = true;
    }

    public int ticks() {
        return ticks;
    }

    /**
     * Ticks left until the time-out collapse, or 0 once collapsing. For example, ticks 400 at age
     * 100 gives 400 - 10 - 100 = 290.
     */
    public int left() {
        return domain == null || collapseAt >= 0 ? 0
                : Math.max(0, ticks - COLLAPSE - domain.age);
    }

    public boolean collapsing() {
        return collapseAt >= 0;
    }

    public float heatFrac() {
        return domain == null ? 0f : heatAt(domain.age, ticks, heatStart, heatEnd);
    }

    /**
     * Interpolates linearly between start and end, with age/ticks clamped to [0,1]. For example,
     * age 100 of 400 with start 0.02 and end 0.1 gives t = 0.25, which yields 0.04.
     */
    public static float heatAt(int age, int ticks, float start, float end) {
        float t = Math.min(1f, Math.max(0f, (float) age / ticks));
        return start + (end - start) * t;
    }

    /** Portion of a successful hit converted into Iron Mountain heat. */
    public static float heatShare() {
        return cfg().jogoHeatShare;
    }

    @Override
    public class_2960 technique() {
        return VolcanoTechnique.ID;
    }

    @Override
    public void writeEnter(class_2540 b) {
        // Writes two var-ints and then two floats; readers must consume them in the same order.
        b.method_10804(ticks);
        b.method_10804(domain == null ? 0 : domain.age);
        b.writeFloat(heatStart);
        b.writeFloat(heatEnd);
    }

    @Override
    public boolean leaveBehind(class_1297 e) {
        return e instanceof BugEntity || e instanceof VentEntity
                || e instanceof MeteorEntity;
    }

    @Override
    public void tick(DomainManager.Domain d, MinecraftServer server,
            @Nullable class_1309 object) {
        // While collapsing, the only work is waiting for the age to reach collapseAt.
        if (finished) return;
        if (collapseAt >= 0) {
            if (d.age >= collapseAt) finish(server);
            return;
        }
        /* A dead or burned-out owner, or one away from the domain world too long, ends it. */
        class_3218 world = server.method_3847(DomainManager.WORLD);
        // A missing owner or one in another world adds 1; being back in the domain world resets
        // the count to 0.
        ownerAway = object == null || object.method_37908() != world ? ownerAway + 1 : 0;
        // A present owner that is dead or no longer uses the Volcano technique ends the domain at
        // once. An owner away for more than 40 consecutive ticks ends it too.
        if (object != null && (!object.method_5805()
                || Techniques.of(object) != VolcanoTechnique.INSTANCE)
                || ownerAway > 40) { collapse(server, END_OWNER); return; }
        if (wantRelease) { collapse(server, END_RELEASE); return; }
        // Collapsing at ticks - COLLAPSE makes finish land at age ticks.
        if (d.age >= ticks - COLLAPSE) { collapse(server, END_TIME); return; }
        // Exactly 60 ticks before the time-out collapse, event 1 carrying 60 goes to clients once.
        if (d.age == ticks - COLLAPSE - 60)
            d.event(server, 1, b -> b.method_10804(60), true);
        // No pulses while the owner is away, missing or has no world. Pulses fall at ages START,
        // START + heatEvery, and so on.
        if (ownerAway > 0 || object == null || world == null) return;
        /* Heat pulses start once the opening is done. */
        if (d.age >= START && (d.age - START) % heatEvery == 0) pulse(d, world, object);
    }

    /**
     * Targets are living entities of this domain inside a box around the stage, reaching
     * stageRadius + 8 horizontally and 64 vertically. The owner, viewers and anyone canAffect
     * rejects are skipped. Each target is asked for maxHealth × frac × the SureHit factor.
     */
    private void pulse(DomainManager.Domain d, class_3218 dw, class_1309 object) {
        pulses++;
        float frac = heatAt(d.age, ticks, heatStart, heatEnd);
        class_238 box = new class_238(d.stage, d.stage).method_1009(
                d.stageRadius + 8, 64, d.stageRadius + 8);
        List<Integer> id = new ArrayList<>();
        for (class_1309 e : dw.method_8390(class_1309.class, box,
                x -> x != object && x.method_5805() && DomainManager.of(x) == d)) {
            if (d.viewer(e.method_5667())
                    || !Techniques.canAffect(object, e, true)) continue;
            float lands = SureHit.lands(e, SureHit.Kind.HEAT, object);
            if (lands <= 0f) continue;
            float requested = e.method_6063() * frac * lands;
            float before = e.method_6032() + e.method_6067();
            // Clearing this timer lets each pulse land even if the victim was hit moments before.
            e.field_6008 = 0;
            e.method_5643(Heat.source(dw, Heat.HEAT, object, object, null), requested);
            // Health is clamped at 0 so overkill is not counted. For example, 20 health plus 4
            // absorption falling to 15 health and 0 absorption records 9.
            float fell = Math.max(0,
                    before - Math.max(0, e.method_6032()) - e.method_6067());
            if (fell > 0f) dealt.merge(e.method_5667(), fell, Float::sum);
            // IDs are collected even when no health was lost, so clients are told about every
            // entity that was struck.
            id.add(e.method_5628());
        }
        // visual is frac relative to heatEnd, capped at 1. The 1e-4 floor avoids dividing by zero
        // when heatEnd is 0.
        float visual = Math.min(1f, frac / Math.max(1e-4f, heatEnd));
        d.event(dw.method_8503(), 0, b -> {
            b.writeFloat(visual);
            b.writeFloat(frac);
            b.method_10804(id.size());
            for (int i : id) b.method_10804(i);
        }, true);
        // The pulse sound plays only on ages divisible by 20, with pitch rising from 0.9 to 1.1 as
        // visual grows.
        if (d.age % 20 == 0)
            dw.method_43128(null, d.stage.field_1352, d.stage.field_1351 + 2, d.stage.field_1350,
                    VolcanoSounds.DOMAIN_PULSE, class_3419.field_15248,
                    2f, .9f + .2f * visual);
    }

    /** Heat damage dealt by an imbued pulse, scaled to the pulse's progress and cadence. */
    public static boolean imbued(Imbue.Pulse p, class_1309 e) {
        // Uses config values rather than an instance's. The factor every/jogoHeatEvery keeps
        // damage per unit of time steady: pulses every 40 ticks against a cadence of 20 deal twice
        // as much each. Returns true whenever the hit lands, whatever damage results.
        class_1309 caster = p.caster();
        float lands = SureHit.lands(e, SureHit.Kind.HEAT, caster);
        if (lands <= 0f) return false;
        VolcanoConfig c = cfg();
        float base = c.jogoHeatStart + (c.jogoHeatEnd - c.jogoHeatStart)
                * Math.max(0f, Math.min(1f, p.progress()));
        e.field_6008 = 0;
        e.method_5643(Heat.source(e.method_37908(), Heat.HEAT, caster, caster, null),
                e.method_6063() * base * ((float) p.every() / Math.max(1, c.jogoHeatEvery))
                        * p.power() * lands);
        return true;
    }

    /**
     * Only damage taken while the owner is inside its own live domain counts. For example, max
     * health 40 with breakFrac 0.25 breaks the domain once 10 has accumulated.
     */
    void hurtOwner(class_1309 owner, float amount) {
        if (finished || collapseAt >= 0 || domain == null || DomainManager.of(owner) != domain) return;
        hurt += amount;
        if (hurt >= owner.method_6063() * breakFrac && owner.method_5682() != null)
            collapse(owner.method_5682(), END_BREAK);
    }

    public float hurt() {
        return hurt;
    }

    public void breakNow(MinecraftServer server) {
        collapse(server, END_BREAK);
    }

    /**
     * Runs at most once, so the first reason wins. It tells clients the reason and delay, sets the
     * shell to state 2 if alive and plays the end sound at the center in the origin world.
     */
    private void collapse(MinecraftServer server, int reason) {
        if (collapseAt >= 0 || domain == null) return;
        collapseAt = domain.age + COLLAPSE;
        endReason = reason;
        domain.event(server, 2, b -> {
            b.method_10804(reason);
            b.method_10804(COLLAPSE);
        }, true);
        if (anchor.method_5805()) anchor.setState(2);
        domain.origin.method_43128(null, domain.center.field_1352, domain.center.field_1351, domain.center.field_1350,
                VolcanoSounds.DOMAIN_END, class_3419.field_15248, 3f, 1f);
    }

    /**
     * The finished flag keeps ended from counting twice. Burnout applies only if domain.end
     * returns an owner that is alive and still uses the Volcano technique.
     */
    private void finish(MinecraftServer server) {
        if (finished || domain == null) return;
        finished = true;
        ended++;
        lastEndReason = endReason;
        class_1309 object = domain.end(server);
        if (object != null && object.method_5805()
                && Techniques.of(object) == VolcanoTechnique.INSTANCE)
            Techniques.burnout(object);
    }

    @Override
    public void attach(DomainManager.Domain d) {
        domain = d;
    }

    @Override
    public float refinement() {
        return cfg().jogoRefinement;
    }

    @Override
    public boolean yields() {
        return wantRelease;
    }

    /** Hits an intruding foe with heat at no less than the level heat pulses start at. */
    @Override
    public void firstStrike(DomainManager.Domain d, class_1309 foe, MinecraftServer server) {
        // The heat level is computed at no earlier age than START. For example, a foe entering at
        // age 3 is hit as if at age 10.
        class_1309 object = DomainManager.ownerOf(server, owner);
        if (object == null || !Techniques.canAffect(object, foe, true)
                || !(foe.method_37908() instanceof class_3218 fw)) return;
        float lands = SureHit.lands(foe, SureHit.Kind.HEAT, object);
        if (lands <= 0f) return;
        foe.field_6008 = 0;
        foe.method_5643(Heat.source(fw, Heat.HEAT, object, object, null),
                foe.method_6063() * heatAt(Math.max(START, d.age), ticks, heatStart, heatEnd) * lands);
    }

    /** After a won clash, hold the age just before heat pulses begin. */
    @Override
    public void onWin(DomainManager.Domain d, MinecraftServer server) {
        // Raises an age below START to START - 1 and leaves later ages unchanged.
        if (d.age < START) d.age = START - 1;
    }

    @Override
    public void onBroken(DomainManager.Domain d, MinecraftServer server) {
        collapse(server, END_CLASH);
    }

    /**
     * Marks the rules finished without a collapse event or end counters, burning out a living
     * owner.
     */
    @Override
    public void onAbort(MinecraftServer server, @Nullable class_1309 object) {
        finished = true;
        if (object != null && object.method_5805()) Techniques.burnout(object);
    }
}
