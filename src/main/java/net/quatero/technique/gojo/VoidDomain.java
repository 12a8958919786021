/*
 * Rules for the void domain. create builds them from config, registers the domain with
 * DomainManager and plays the opening sound; the manager then drives tick, the clash hooks and
 * onEnd. Each tick checks the end conditions in a fixed order: owner lost or away past a grace
 * period, a purple ending near the stage, a release request, then time. Any of these calls
 * collapse, which frees this domain's paralysis, broadcasts event 3, shatters the anchor and
 * schedules finish COLLAPSE ages later. Otherwise, from START the sure-hit paralyzes living
 * entities inside, players only in WAVES windows when waves are on, while stopStart keeps each
 * victim's health from the start of its window.
 */
package net.quatero.technique.gojo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.quatero.domain.Imbue;
import net.quatero.domain.SureHit;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Unlimited Void rules, driven by the DomainManager: a timed stage whose sure-hit
 * paralyzes those inside, in wave windows for players when waves are enabled.
 * Collapses on time, on release, on a purple ending near the stage, on losing
 * the owner, or when broken in a clash; the domain ends COLLAPSE ticks later.
 */
public final class VoidDomain implements DomainManager.Rules {

    /** The freeze starts this many ticks in, after the formation. */
    public static final int START = 10;
    /** Ticks between the collapse and the end of the domain. */
    public static final int COLLAPSE = 8;
    /** Paralysis windows [start, end) for players when waves are on. */
    public static final int[][] WAVES = {{10, 35}, {55, 75}, {100, 120}, {145, 165}};

    /**
     * End reasons, sent in event 3 and copied to lastEndReason by finish.
     */
    public static final int END_TIME = 0, END_RELEASE = 1, END_PURPLE = 2, END_OWNER = 3, END_CLASH = 4;

    /**
     * Number of consecutive ticks the owner may be null or outside the domain world; the 41st such
     * tick collapses with END_OWNER.
     */
    private static final int OWNER_GRACE = 40;

    /**
     * Static counters shared by every instance: opened counts successful creates, ended counts
     * finishes.
     */
    public static int opened, ended;
    public static int lastEndReason = -1;

    final UUID owner;
    final VoidAnchorEntity anchor;
    final int ticks;       // domain lifetime (config, floored above the formation and collapse)
    final float stageRadius;
    final float stopCap;
    final boolean waves;
    final boolean npcOwner;
    final float npcCapPlayer, npcCapNpc;
    /** The managed domain once created. */
    @Nullable public DomainManager.Domain domain;

    private int ownerAway;
    private int collapseAt = -1; // domain age at which the collapse ends the domain
    private int endReason;
    /**
     * wantRelease and purpleEnded are requests read on the next tick; released guards onEnd and
     * finished guards finish and tick.
     */
    private boolean wantRelease, purpleEnded, released, finished;
    /** Per victim: [window index, health + absorption at the window start]. */
    private final Map<UUID, float[]> stopStart = new HashMap<>();

    private VoidDomain(UUID owner, VoidAnchorEntity anchor, GojoConfig c, @Nullable GojoEntity npc) {
        this.owner = owner;
        this.anchor = anchor;
        // Example: with voidTicks 5, ticks becomes 19, so the time collapse comes at age 11, one
        // age after START.
        this.ticks = Math.max(START + COLLAPSE + 1, c.voidTicks);
        this.stageRadius = (float) c.voidStageRadius;
        this.stopCap = c.voidStopCap;
        this.waves = c.voidWavePlayers;
        this.npcOwner = npc != null;
        // npcCapPlayer only has a value when the caster is a GojoEntity; npcCapNpc is read from
        // config either way.
        this.npcCapPlayer = npc != null ? npc.tuning().voidCapPlayer : 0f;
        this.npcCapNpc = c.gojoNpcVoidCapNpc;
    }

    static GojoConfig cfg() {
        return GojoModule.CONFIG;
    }

    @Nullable
    public static VoidDomain owned(UUID player) {
        DomainManager.Domain d = DomainManager.owned(player);
        return d != null && d.rules instanceof VoidDomain v ? v : null;
    }

    /** Opens the domain around the anchor and plays the opening sound; null if it could not open. */
    @Nullable
    static VoidDomain create(class_1309 caster, VoidAnchorEntity anchor) {
        GojoConfig c = cfg();
        VoidDomain d = new VoidDomain(caster.method_5667(), anchor, c, caster instanceof GojoEntity ng ? ng : null);
        // If DomainManager refuses, nothing is counted, no sound plays and the new rules object is
        // dropped.
        DomainManager.Domain domain = DomainManager.create(caster, anchor, c.voidRadius, c.voidStageRadius, d);
        if (domain == null) return null;
        d.domain = domain;
        opened++;
        // The sound plays in the domain world, one block above the stage centre.
        class_3218 domainLevel =
                caster.method_5682().method_3847(DomainManager.WORLD);
        if (domainLevel != null) {
            domainLevel.method_43128(null, domain.stage.field_1352, domain.stage.field_1351 + 1.0, domain.stage.field_1350,
                    GojoSounds.UV_OPEN, class_3419.field_15248, 2f, 1f);
        }
        return d;
    }

    /** Inside the stage. */
    public boolean contains(class_1297 e) {
        // Membership goes by DomainManager.of, not by distance, so an entity counts only while the
        // manager maps it to this exact domain.
        return domain != null && DomainManager.of(e) == domain;
    }

    /** Requests a voluntary collapse on the next tick. */
    public void release() {
        wantRelease = true;
    }

    public int left() {
        // Ticks until the time collapse, or 0 once collapsing or before a domain is attached.
        // Example: ticks 200 at age 50 gives 200 - 8 - 50 = 142.
        return domain != null && collapseAt < 0 ? Math.max(0, ticks - COLLAPSE - domain.age) : 0;
    }

    public boolean collapsing() {
        return collapseAt >= 0;
    }

    public int ticks() {
        return ticks;
    }

    public static int @Nullable [] window(int age, boolean player, boolean waves, int total) {
        // Returns [window index, exclusive end], where total is the collapse age. Before START or
        // at total nothing is frozen; non-players, or anyone when waves are off, get a single
        // window 0 running to total.
        if (age < START || age >= total) return null;
        if (!player || !waves) return new int[]{0, total};
        for (int i = 0; i < WAVES.length; i++) {
            // A wave counts only if it starts before total, and its end is clipped to total.
            // Example: age 60 with total 70 matches {55, 75} and returns {1, 70}; age 40 falls
            // between waves and yields null.
            if (age >= WAVES[i][0] && age < WAVES[i][1] && WAVES[i][0] < total)
                return new int[]{i, Math.min(WAVES[i][1], total)};
        }
        return null;
    }

    public static boolean frozenAt(int age, boolean player, boolean waves, int total) {
        return window(age, player, waves, total) != null;
    }

    public static int nextWave(int age, boolean waves, int total) {
        // Without waves START is the only start, so later ages get -1; with waves it is the first
        // start after age that still lies before total. Example: with total 192, age 40 gives 55
        // and age 150 gives -1.
        if (!waves) return age < START ? START : -1;
        for (int[] w : WAVES) {
            if (w[0] > age && w[0] < total) return w[0];
        }
        return -1;
    }

    @Override
    public class_2960 technique() {
        return GojoTechnique.ID;
    }

    @Override
    public void writeEnter(class_2540 buf) {
        // Enter payload: a leading 0, the stage radius, the waves flag as 0 or 1, then the
        // lifetime; the reader must follow this order.
        buf.method_10804(0);
        buf.writeFloat(stageRadius);
        buf.method_10804(waves ? 1 : 0);
        buf.method_10804(ticks);
    }

    /** Blue, red and purple projectiles stay behind. */
    @Override
    public boolean leaveBehind(class_1297 e) {
        return e instanceof BlueOrbEntity || e instanceof RedOrbEntity || e instanceof PurpleEntity;
    }

    @Override
    public void tick(DomainManager.Domain d, MinecraftServer server, @Nullable class_1309 op) {
        // Once collapsing, tick only waits for the collapse age to finish; no other check or
        // sure-hit runs.
        if (finished) return;
        if (collapseAt >= 0) {
            if (d.age >= collapseAt) finish(server);
            return;
        }
        class_3218 world = server.method_3847(DomainManager.WORLD);
        // ownerAway resets only while the owner is present in the domain world; a null owner
        // counts as away on each tick.
        ownerAway = op != null && op.method_37908() == world ? 0 : ownerAway + 1;
        // The check order sets the end reason: owner loss beats purple, which beats release, which
        // beats time when several apply on one tick.
        if (op != null && (!op.method_5805() || Techniques.of(op) != GojoTechnique.INSTANCE) || ownerAway > OWNER_GRACE) {
            collapse(server, END_OWNER);
            return;
        }
        if (purpleEnded) {
            collapse(server, END_PURPLE);
            return;
        }
        if (wantRelease) {
            collapse(server, END_RELEASE);
            return;
        }
        int age = d.age;
        // Example: with ticks 200 the collapse starts at age 192 and finishes at 200, so the
        // domain lives for exactly ticks.
        if (age >= ticks - COLLAPSE) {
            collapse(server, END_TIME);
            return;
        }
        // The countdown starts 40 ticks before the collapse time.
        if (age == ticks - COLLAPSE - 40) {
            d.event(server, 2, buf -> buf.method_10804(40), true);
        }
        // The sure-hit pauses while the owner is away.
        if (ownerAway > 0 || op == null || world == null) return;

        if (age >= START) sureHit(d, world, op, age);

        // Event 1 goes out at each wave start and end, and at START when waves are off, carrying
        // whether a player is frozen now and the next wave start. Example: at age 35 with waves
        // on, frozen is false and next is 55.
        boolean sync = age == START && !waves;
        for (int[] w : WAVES) sync |= age == w[0] || age == w[1];
        if (sync) {
            boolean frozen = frozenAt(age, true, waves, ticks - COLLAPSE);
            int next = nextWave(age, waves, ticks - COLLAPSE);
            d.event(server, 1, buf -> {
                buf.method_10804(age);
                buf.writeBoolean(frozen);
                buf.method_10804(next);
            }, false);
        }
    }

    private void sureHit(DomainManager.Domain d, class_3218 world, class_1309 op, int age) {
        // Candidates come from a box around the stage widened by 8 blocks sideways and 64
        // vertically. They are then filtered to living entities other than the owner that
        // DomainManager places in this domain.
        class_238 box = new class_238(d.stage, d.stage).method_1009(d.stageRadius + 8.0, 64.0, d.stageRadius + 8.0);
        for (class_1309 v : world.method_8390(class_1309.class, box,
                x -> x != op && x.method_5805() && DomainManager.of(x) == d)) {
            Paralysis.Entry cur = Paralysis.get(v);
            // ours marks a kind-0 paralysis applied by this domain, the only kind this loop
            // releases.
            boolean ours = cur != null && cur.kind == 0 && cur.domainId == d.id;
            // Viewers, immune targets and those the owner cannot affect are skipped, and they lose
            // this domain's hold if they had one.
            if (d.viewer(v.method_5667()) || Paralysis.immune(v) || !Techniques.canAffect(op, v, true)) {
                if (ours) Paralysis.release(v, true);
                continue;
            }
            boolean priority = v instanceof class_1657;
            int[] w = window(age, priority, waves, ticks - COLLAPSE);
            float lands = SureHit.lands(v, SureHit.Kind.PARALYSIS, op);
            // Outside a window, touching the owner, or with a land chance below 0.5, the hold
            // ends.
            if (w == null || Paralysis.touching(v, op) || lands < 0.5F) {
                if (ours) Paralysis.release(v, true);
                continue;
            }
            // An existing paralysis from any source is left running; a new one is applied only
            // when none is active.
            if (cur != null) continue;
            float[] rec = stopStart.get(v.method_5667());
            // Within the same window the stored starting health is reused, so re-applications keep
            // the window's first value; a new window records current health plus absorption.
            float start = rec != null && (int) rec[0] == w[0] ? rec[1] : v.method_6032() + v.method_6067();
            stopStart.put(v.method_5667(), new float[]{w[0], start});
            // Players also carry the ticks until their next wave.
            int waveEnd = priority ? nextWave(w[1] - 1, waves, ticks - COLLAPSE) : -1;
            float cap = GojoNpcBrain.stopCap(npcOwner, priority, v instanceof JujutsuNpc,
                    stopCap, npcCapPlayer, npcCapNpc);
            // Duration is the ticks left in the window, scaled by lands capped at 1, with a
            // minimum of 1. Example: at age 20 in a window ending at 35 with lands 0.8, round(15 *
            // 0.8) gives 12 ticks.
            Paralysis.apply(op, v, Math.max(1, Math.round((w[1] - age) * Math.min(1f, lands))),
                    0, cap, d.id, start, waveEnd < 0 ? -1 : waveEnd - age);
        }
    }

    /** Imbue pulse inside the void: paralyzes the target; false if it cannot land. */
    public static boolean imbued(Imbue.Pulse p, class_1309 e) {
        class_1309 caster = p.caster();
        float lands = SureHit.lands(e, SureHit.Kind.PARALYSIS, caster);
        // A target signing a domain also blocks the pulse.
        if (lands < 0.5F || Paralysis.immune(e) || Paralysis.touching(e, caster)
                || Techniques.signingDomain(e)) return false;
        // An already frozen target counts as a hit without stacking a second paralysis.
        if (Paralysis.frozen(e)) return true;
        // Duration is the pulse interval times its control times lands capped at 1, with a minimum
        // of 1. It uses kind 1 with no domain id, and only players get the flashStopCap.
        Paralysis.apply(caster, e, Math.max(1, Math.round(p.every() * p.control() * Math.min(1f, lands))),
                1, e instanceof class_1657 ? cfg().flashStopCap : 0f, -1, Float.NaN, -1);
        return true;
    }

    /** Starts the collapse: releases this domain's paralysis and shatters the anchor. */
    private void collapse(MinecraftServer server, int reason) {
        // Runs once per domain, so a later cause keeps the first reason.
        if (collapseAt >= 0 || domain == null) return;
        // collapseAt is a domain age, so tick calls finish COLLAPSE ticks from now.
        collapseAt = domain.age + COLLAPSE;
        endReason = reason;
        Paralysis.releaseDomain(server, domain.id);
        domain.event(server, 3, buf -> {
            buf.method_10804(reason);
            buf.method_10804(COLLAPSE);
        }, true);
        // If the anchor is merged, setState ignores this shatter.
        if (anchor.method_5805()) anchor.setState(VoidAnchorEntity.SHATTER);
        domain.origin.method_43128(null, domain.center.field_1352, domain.center.field_1351, domain.center.field_1350,
                GojoSounds.UV_END, class_3419.field_15248, 3f, 1f);
    }

    private void finish(MinecraftServer server) {
        // finished makes this run once; it bumps ended and records endReason before domain.end.
        if (finished || domain == null) return;
        finished = true;
        ended++;
        lastEndReason = endReason;
        class_1309 owner = domain.end(server);
        if (owner != null && owner.method_5805() && Techniques.of(owner) == GojoTechnique.INSTANCE) {
            // Burnout only hits an owner that is still alive and still using this technique.
            Techniques.burnout(owner);
        }
    }

    /** Clears this domain's paralysis, once. */
    @Override
    public void onEnd(DomainManager.Domain d, MinecraftServer server, boolean shatter) {
        if (released) return;
        // stopStart is cleared with the holds so no stale window health survives.
        released = true;
        Paralysis.releaseDomain(server, d.id);
        stopStart.clear();
    }

    @Override
    public void attach(DomainManager.Domain d) {
        domain = d;
    }

    @Override
    public float refinement() {
        return cfg().voidRefinement;
    }

    @Override
    public boolean yields() {
        return wantRelease;
    }

    /** Open to everyone during the formation, then only to those the paralysis cannot hold. */
    @Override
    public boolean counterSignOpen(DomainManager.Domain d, class_1309 defender) {
        if (d.age < START) return true;
        class_1309 owner = defender.method_5682() == null ? null : d.ownerEntity(defender.method_5682());
        // When the defender has no server the owner stays null, which keeps the domain closed.
        return owner != null && (Paralysis.touching(defender, owner) || Paralysis.immune(defender)
                || !Techniques.canAffect(owner, defender, true));
    }

    @Override
    public void onClashStart(DomainManager.Domain d, MinecraftServer server) {
        // A clash drops the sure-hit's holds and window records; later ticks may apply them anew.
        Paralysis.releaseDomain(server, d.id);
        stopStart.clear();
    }

    /** Clash opening strike: a brief paralysis of the foe. */
    @Override
    public void firstStrike(DomainManager.Domain d, class_1309 foe, MinecraftServer server) {
        class_1309 owner = DomainManager.ownerOf(server, this.owner);
        if (owner != null && !Techniques.canAffect(owner, foe, true)) return;
        float lands = SureHit.lands(foe, SureHit.Kind.PARALYSIS, owner);
        if (lands < 0.5F || Paralysis.immune(foe)) return;
        // Length is clashFirstStun scaled by lands capped at 1, with a minimum of 1, no cap and no
        // domain id.
        Paralysis.apply(owner, foe, Math.max(1, Math.round(Quatero.CONFIG.clashFirstStun * Math.min(1f, lands))),
                0, 0f, -1, Float.NaN, -1);
    }

    @Override
    public void onWin(DomainManager.Domain d, MinecraftServer server) {
        // Winning a clash clears a pending purple end.
        purpleEnded = false;
        if (d.age < START) d.age = START - 1; // skip to the start of the sure-hit
    }

    @Override
    public void onBroken(DomainManager.Domain d, MinecraftServer server) {
        collapse(server, END_CLASH);
    }

    /** A purple of the owner ending in the domain world near our stage collapses the void. */
    static void onPurpleEnd(PurpleEntity p) {
        UUID o = p.ownerUuid();
        // Only purples in the domain world count, and only when their owner holds a live,
        // uncollapsed void they are currently inside.
        if (o == null || p.method_37908().method_27983() != DomainManager.WORLD) return;
        VoidDomain v = owned(o);
        if (v == null || v.domain == null || v.finished || v.collapseAt >= 0
                || DomainManager.of(o) != v.domain) return;
        if (p.method_19538().method_1025(v.domain.stage) > 1024 * 1024) return; // too far from the stage
        v.purpleEnded = true;
    }
}
