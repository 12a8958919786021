package net.quatero.survival.curse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.curse.tech.GazeFreeze;
import net.quatero.survival.curse.tech.ThousandEyes;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Eye Lord: a boss curse that hunts through a net of crawling eyes ({@link ThousandEyes}).
 * His eyes track targets for him, he stalks a lost target to its last known position, and he
 * fights with bites, a leaping slam, a scream that calls his eyes, births of young eyes and a
 * freezing gaze.
 */
public class EyeLord extends BossCurse {
    static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.crawling_eye.idle");
    static final RawAnimation WALK_A = RawAnimation.begin().thenLoop("animation.crawling_eye.walk");
    static final RawAnimation LUNGE_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.lunge");
    static final RawAnimation BITE_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.bite");
    static final RawAnimation RECOVER_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.recover");
    static final RawAnimation STUN_A = RawAnimation.begin().thenLoop("animation.crawling_eye.stun");
    static final RawAnimation SCREAM_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.scream");
    static final RawAnimation BITE_WINDUP_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.bite_windup");
    static final RawAnimation HEAVY_WINDUP_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.heavy_windup");
    static final RawAnimation HEAVY_LEAP_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.heavy_leap");
    static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.crawling_eye.death");
    static final RawAnimation GAZE_A = RawAnimation.begin().thenPlayAndHold("animation.eye_lord.gaze");
    static final RawAnimation SQUINT_A = RawAnimation.begin().thenPlayAndHold("animation.eye_lord.squint");
    static final RawAnimation BLINDED_A = RawAnimation.begin().thenLoop("animation.eye_lord.blinded");
    static final RawAnimation BIRTH_A = RawAnimation.begin().thenPlayAndHold("animation.eye_lord.birth");
    static final RawAnimation AWAKEN_A = RawAnimation.begin().thenPlayAndHold("animation.eye_lord.awaken");

    /** Gaze cue, played over {@link #gazeWindow()}. */
    public static final int CUE_GAZE = 1;
    /** Model-space position of the brow eye. */
    public static final double EYE_Y = 0.8125, EYE_Z = 0.53125;
    /** Same brow eye on a crawling eye. */
    static final double SMALL_EYE_Y = 0.5625, SMALL_EYE_Z = 0.375;

    /** The eye net's tracking state. */
    public final ThousandEyes net = new ThousandEyes();

    private int screamCd, heavyCd, biteCd, gazeCd, spawnTimer, allySpawnCd;
    /** Scream again below this HP; Float.MAX_VALUE = never yet. */
    private float screamedAtHp = Float.MAX_VALUE;
    private boolean slammed, bitten;
    private class_243 slamAim = class_243.field_1353;

    /** The current gaze target, how many ticks it has looked back, and how many it must. */
    @Nullable
    private UUID gazeTarget;
    private int gazeAim, gazeNeed;
    /** Ticks the gaze target has looked at each net eye during this gaze, keyed by entity id. */
    private final Map<Integer, Integer> relayAim = new HashMap<>();

    /** Last known position of a lost target, searched until {@link #searchLeft} runs out. */
    @Nullable
    private class_243 searchPos;
    /** Ticks left to search {@link #searchPos}. */
    private int searchLeft;
    /** Admission flag: no gaze and its own spawn cap. Persisted. */
    private boolean admission;
    /** Young eyes he birthed (capped by {@link #spawnCap()}). */
    private final List<UUID> young = new ArrayList<>();
    /** Sentry eyes posted around his owner. */
    private final List<UUID> sentries = new ArrayList<>();

    static CurseConfig cfg() {
        return Curses.CONFIG;
    }

    public EyeLord(class_1299<? extends EyeLord> type, class_1937 world) {
        super(type, world);
        CurseConfig.Lord c = Curses.CONFIG.lord;
        applyStats(c.hp, c.speed, c.armor, c.xp);
        setObjective(true);
    }

    public static class_5132.class_5133 attributes() {
        CurseConfig.Lord c = Curses.CONFIG.lord;
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, c.hp).method_26868(class_5134.field_23719, c.speed)
                .method_26868(class_5134.field_23721, c.bite).method_26868(class_5134.field_23724, c.armor)
                .method_26868(class_5134.field_23717, 32).method_26868(class_5134.field_23718, 0.6);
    }

    /** He counts as an objective by default. */
    @Override protected boolean defaultObjective() { return true; }
    /** He finds targets through his own eye net, not vanilla targeting. */
    @Override protected boolean vanillaTargeting() { return false; }
    /** No automatic re-acquisition; the net picks his targets. */
    @Override protected boolean reacquires() { return false; }

    /** Admission flag; persisted in NBT. */
    public boolean admission() { return admission; }
    public void setAdmission(boolean v) { admission = v; }

    /** Server tick time, or the entity's age without a server. */
    private long now() {
        // Falls back to entity age when there is no server.
        return method_5682() == null ? (long) field_6012 : method_5682().method_3780();
    }

    /** Stage 2 starts at or below this HP fraction. */
    @Override protected byte stageFor(float frac) {
        // Stage 1 begins at or below stage2At; above it, stage 0.
        return frac <= Curses.CONFIG.lord.stage2At ? (byte) 1 : 0;
    }

    @Override
    protected void onStage(byte from, byte to, int why) {
        // Entering stage 2 plays the awakening unless a player holds him.
        if (to >= 1 && method_5805() && !gripped()) {
            method_5942().method_6340();
            setPhase(AWAKEN);
        }
    }

    /** The gaze cooldown, shorter once he is awakened. */
    private int gazeCooldown() {
        return stage() >= 1 ? Curses.CONFIG.lord.gazeCooldown2 : Curses.CONFIG.lord.gazeCooldown;
    }

    int spawnCap() {
        CurseConfig.Lord c = Curses.CONFIG.lord;
        // The admission cap wins over both stage caps.
        return admission ? c.admissionSpawnCap : stage() >= 1 ? c.spawnCap2 : c.spawnCap;
    }

    // ---------------------------------------------------------------------------------------------
    //  Eye geometry
    // ---------------------------------------------------------------------------------------------

    @Override public boolean shielded() { return phase() == GAZE; }
    @Nullable @Override public String shieldKey() { return phase() == GAZE ? "eye_lord" : null; }

    /** The brow eye's world position, tracking his yaw; it sits further forward while gazing. */
    public class_243 eyeCenter() {
        boolean seek = phase() == GAZE;
        // While gazing, the eye sits 0.0625 further forward, at 0.59375.
        return modelPoint(this, 0, EYE_Y, seek ? 0.59375 : EYE_Z, 1.0);
    }

    /** A crawling eye's brow eye, scaled like its body. */
    public static class_243 smallEyeCenter(CrawlingEye e) {
        // At 0.7 scale, a young eye's brow eye sits 0.39375 up and 0.2625 forward.
        return modelPoint(e, 0, SMALL_EYE_Y, SMALL_EYE_Z, e.young() ? 0.7 : 1.0);
    }

    /** A model-space point, scaled and rotated to the body's yaw, relative to the entity's feet. */
    static class_243 modelPoint(class_1297 e, double ox, double oy, double oz, double scale) {
        double yaw = Math.toRadians(e instanceof class_1309 l ? l.method_43078() : e.method_36454());
        // The forward vector is (-sin, cos) and the right vector is (cos, sin) in x/z. At yaw 0,
        // forward is +z and right is +x; at yaw 90, forward is -x. So the brow eye at yaw 0 sits
        // 0.8125 up and 0.53125 along +z.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw), rx = Math.cos(yaw), rz = Math.sin(yaw);
        return e.method_19538().method_1031((ox * rx + oz * fx) * scale, oy * scale,
                (ox * rz + oz * fz) * scale);
    }

    // ---------------------------------------------------------------------------------------------
    //  The net
    // ---------------------------------------------------------------------------------------------

    /** Whether a crawling eye belongs to his net: same owner (or his owned young) when owned, wild eyes otherwise. */
    private boolean eyeOf(CrawlingEye e) {
        if (!e.method_5805()) return false;
        // && binds tighter than ||, so when owned this reads: same owner, or (his own mother id
        // and owned).
        return owned() ? sameOwner(e) || method_5667().equals(e.mother) && e.owned() : !e.owned();
    }

    /** He and every net eye within the net radius. */
    public List<class_1309> eyes() {
        float r = Curses.CONFIG.lord.netRadius;
        List<class_1309> out = new ArrayList<>();
        out.add(this);
        // The box query is only coarse; the distance test keeps a true sphere of radius r.
        for (CrawlingEye e : method_37908().method_8390(CrawlingEye.class, method_5829().method_1014(r),
                e -> eyeOf(e) && e.method_5858(this) <= r * r))
            out.add(e);
        return out;
    }

    /**
     * The entities the net watches, nearest first. Owned: harmable living things within
     * {@code allyReveal} that are monsters, his target, mobs targeting his owner, or players, at
     * most 8. Wild: players within {@code netRadius + sight}, plus his target and his attacker,
     * at most {@code netTargets}.
     */
    private List<class_1309> netTargets() {
        CurseConfig.Lord c = Curses.CONFIG.lord;
        List<class_1309> out = new ArrayList<>();
        if (owned()) {
            class_1309 o = ownerEntity();
            double r = c.allyReveal;
            for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1014(r),
                    e -> e.method_5805() && !e.method_7325() && e.method_5858(this) <= r * r && e != o
                            && !(e instanceof CurseEntity ce && ce.sameOwner(this))
                            && e != this && canHarm(e) && (e instanceof class_1569 || e == method_5968()
                            || o != null && e instanceof class_1308 m && m.method_5968() == o
                            || e instanceof class_1657)))
                out.add(e);
            out.sort(Comparator.comparingDouble(this::method_5858));
            // The 8 nearest are copied out, so the result is not a view onto the sorted list.
            return out.size() > 8 ? new ArrayList<>(out.subList(0, 8)) : out;
        }
        double reach = c.netRadius + c.sight;
        for (class_1657 p : method_37908().method_18456())
            if (p.method_5805() && !p.method_7325() && !p.method_7337() && p.method_5858(this) <= reach * reach)
                out.add(p);
        class_1309 tgt = method_5968();
        if (tgt != null && tgt.method_5805() && !out.contains(tgt) && tgt.method_5858(this) <= reach * reach) out.add(tgt);
        // The attacker counts unless it is a wild curse.
        class_1309 a = method_6065();
        if (a != null && a.method_5805() && !out.contains(a) && (!(a instanceof CurseEntity ca) || ca.owned())
                && a.method_5858(this) <= reach * reach) out.add(a);
        out.sort(Comparator.comparingDouble(this::method_5858));
        return out.size() > c.netTargets ? new ArrayList<>(out.subList(0, c.netTargets)) : out;
    }

    /** Run the net: sweep the targets, then either publish what an owned lord sees to his owner, or
     *  (wild) send the seen/found cues, drop a target the net lost into a search and pick the
     *  nearest seen one. */
    private void scanNet() {
        CurseConfig.Lord c = Curses.CONFIG.lord; long now = now();
        // Make sure the current target has a track.
        class_1309 tgt = method_5968();
        // A target gained outside the net gets a track stamped now, so seenWithin below measures
        // from this tick.
        if (tgt != null && net.track(tgt) == null) net.saw(tgt, now);
        List<class_1309> targets = netTargets();
        net.scan(eyes(), eyeCenter(), targets, now, c);
        if (owned()) {
            revealed.clear();
            for (class_1309 t : targets) if (net.eyesOn(t) > 0) revealed.add(t.method_5628());
            // Share what he sees with his owner until just after the next sweep.
            class_1309 o = ownerEntity();
            if (o != null) {
                // The entry is an Object[] of {copy of the revealed ids, expiry tick}, and
                // revealedFor casts it back in that layout. The copy keeps the next
                // revealed.clear() from emptying what the owner sees. The expiry outlives one
                // sweep: with netEvery 10 at tick 100 it lasts through tick 112.
                OWNER_REVEAL.put(o.method_5667(), new Object[]{new HashSet<>(revealed), now + c.netEvery + 2});
                if (o instanceof class_3222 sp) ThousandEyes.sendIds(sp, CurseNet.REVEAL, method_5628(), revealed);
            }
            // An owned lord leaves here, so the net never drops or picks his targets; only the
            // reveal is published.
            net.prune(now, 400); return;
        }
        // Wild: send each tracked player what sees them, play the found sound once per find, and
        // tell nearby players which targets are found.
        List<Integer> foundIds = new ArrayList<>();
        for (class_1309 t : targets) {
            ThousandEyes.Track tr = net.track(t);
            if (tr == null) continue;
            if (t instanceof class_3222 sp) {
                net.sendSeen(method_5628(), sp);
                // Set.add returns true only on the first find, so the sound plays once per find.
                // Removing the target at the next line re-arms it once the target stops being
                // found.
                if (tr.found && foundNew.add(t.method_5667())) sp.method_17356(Curses.S_LORD_FOUND, class_3419.field_15251, 0.9f, 1.0f);
            }
            if (tr.found) foundIds.add(t.method_5628()); else foundNew.remove(t.method_5667());
        }
        if (!foundIds.isEmpty() || sentFound) {
            for (class_3222 sp : ((class_3218) method_37908()).method_18766(p -> p.method_5858(this) <= 64.0 * 64.0))
                ThousandEyes.sendIds(sp, CurseNet.FOUND, method_5628(), foundIds);
            // After a non-empty FOUND packet, exactly one empty packet follows, and then sending
            // stops until something is found again.
            sentFound = !foundIds.isEmpty();
        }
        // A target the net has not seen for too long is dropped and searched for at its last known position.
        if (tgt != null && tgt.method_5805() && !net.seenWithin(tgt, now, c.loseTrackTicks)) {
            ThousandEyes.Track tr = net.track(tgt);
            searchPos = tr == null ? null : tr.lastPos; searchLeft = c.searchTicks;
            lost++;
            method_5980(null); tgt = null;
        }
        if (tgt == null || !tgt.method_5805()) {
            // Take the nearest target the net currently sees.
            class_1309 best = null;
            for (class_1309 t : targets)
                if (net.eyesOn(t) > 0 && method_18395(t)
                        && (best == null || method_5858(t) < method_5858(best))) best = t;
            // A new target cancels any search in progress.
            if (best != null) { method_5980(best); searchPos = null; searchLeft = 0; }
        }
        net.prune(now, 400);
    }

    /** Targets the found sound already played for; cleared when they stop being found. */
    private final java.util.Set<UUID> foundNew = new java.util.HashSet<>();
    /** Whether the last FOUND packet was non-empty, so one empty packet follows to clear it. */
    private boolean sentFound;

    /** Run a net sweep right now. */
    public void scanNow() { scanNet(); }
    /** Make the gaze ready at once. */
    public void readyGaze() { gazeCd = 0; }
    /** Make the birth ready at once. */
    public void readyBirth() { spawnTimer = Curses.CONFIG.lord.spawnEvery; }
    /** Make the sentry posting ready at once. */
    public void readySentries() { allySpawnCd = 0; }
    /** Where he is searching for a lost target, or null. */
    @Nullable public class_243 searchPos() { return searchPos; }
    /** The gaze cooldown last applied. */
    public int lastGazeCdSet = -1;
    /** Tick of the last gaze start. */
    public long lastGazeTick = -1L;
    /** Tick of the last mutual-gaze freeze. */
    public long lastMutualTick = -1L;
    /** Gazes started. */
    public int gazes;
    /** Mutual-gaze freezes applied. */
    public int mutuals;
    /** Gazes broken by a hit on the eye. */
    public int counters;
    /** Relay freezes applied through net eyes. */
    public int relays;
    /** Birth and scatter events, and young eyes born. */
    public int births, born;
    /** The last leap's aim and the target's position when he leapt. */
    @Nullable public class_243 lastLeapAim, lastLeapTruth;
    /** Eyes that answered the last scream call, and its tick. */
    public int lastCalled = -1;
    public long lastCallTick = -1;
    /** Spirits recalled through the owner's free call. */
    public int freeCalled;
    /** Targets the net lost, and sentries scattered. */
    public int lost, scattered;
    /** Ids of targets his eyes see, while owned. */
    public final Set<Integer> revealed = new HashSet<>();

    /** Per-owner revealed ids and the tick they expire at; see {@link #revealedFor}. */
    private static final Map<UUID, Object[]> OWNER_REVEAL = new HashMap<>();

    /** Shorter heavy-slam cooldown against a found target. */
    public int heavyCooldownFor(class_1309 t) {
        return ThousandEyes.found(t, now()) ? Curses.CONFIG.lord.heavyCooldown / 2 : Curses.CONFIG.lord.heavyCooldown;
    }

    /** Seen by a net eye or by him directly. */
    boolean seenNow(class_1309 t) {
        return net.eyesOn(t) > 0 || method_6057(t);
    }

    /** The target's position if seen, otherwise its last tracked position. */
    class_243 knownPos(class_1309 t) {
        if (seenNow(t)) return t.method_19538();
        ThousandEyes.Track tr = net.track(t);
        return tr != null && tr.lastPos != null ? tr.lastPos : t.method_19538();
    }

    /** The ids the owner's Eye Lord currently reveals, or an empty set once they expired. */
    @SuppressWarnings("unchecked")
    public static Set<Integer> revealedFor(class_1309 owner) {
        Object[] entry = OWNER_REVEAL.get(owner.method_5667());
        if (entry == null) return Set.of();
        long tick = owner.method_5682() == null ? 0L : owner.method_5682().method_3780();
        // An entry is dropped lazily, on the first read after its expiry tick. With no server the
        // tick reads as 0.
        if (tick > (Long) entry[1]) {
            OWNER_REVEAL.remove(owner.method_5667());
            return Set.of();
        }
        return (Set<Integer>) entry[0];
    }

    public static void clearAll() {
        OWNER_REVEAL.clear();
    }

    // ---------------------------------------------------------------------------------------------
    //  AI
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236 || !method_5805()) return;
        CurseConfig.Lord c = Curses.CONFIG.lord;
        if (gazeCd > 0) gazeCd--;
        if (allySpawnCd > 0) allySpawnCd--;
        // While a player holds him, the brain does nothing.
        if (gripped()) return;

        // Math.max guards the modulo, so a netEvery of 0 or less sweeps every tick.
        if (field_6012 % Math.max(1, c.netEvery) == 0) scanNet();

        // Without a target, the awakening and birth phases end on their timers.
        if (method_5968() == null && ((phase() == AWAKEN && phaseTicks() >= c.awakenTicks)
                || (phase() == SUMMON && phaseTicks() >= c.birthTicks))) setPhase(IDLE);

        // Without a target, walk to the lost target's last known position until it is reached or the time runs out.
        if (method_5968() == null && searchPos != null && searchLeft > 0) {
            searchLeft--;
            if (field_6012 % 10 == 0) method_5942().method_6337(searchPos.field_1352, searchPos.field_1351, searchPos.field_1350, 0.9);
            if (method_5707(searchPos) < 1.5 * 1.5 || searchLeft == 0) { searchPos = null; searchLeft = 0; }
        }
        if (owned()) allyTick(c);
        // Forget dead young eyes and sentries.
        young.removeIf(u -> !(((class_3218) method_37908()).method_14190(u) instanceof CrawlingEye e) || !e.method_5805());
        sentries.removeIf(u -> !(((class_3218) method_37908()).method_14190(u) instanceof CrawlingEye e) || !e.method_5805());
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Blinded, he takes extra damage.
        if (!method_37908().field_9236 && phase() == BLINDED)
            amount *= Curses.CONFIG.lord.gazeStaggerMul;
        // A hit on the eye early in the gaze counters it.
        boolean counter = !method_37908().field_9236 && phase() == GAZE
                && phaseTicks() <= Curses.CONFIG.lord.gazeCounterTicks;
        // The counter window is judged before the hit is applied, from the phase and ticks as they
        // stood when he was struck.
        boolean hurt = super.method_5643(source, amount);
        if (hurt && !method_37908().field_9236) {
            // The net notes the attacker; a wild lord without a target takes it.
            if (source.method_5529() instanceof class_1309 atk && atk != this) {
                net.saw(atk, now());
                if (method_5968() == null && !owned() && method_18395(atk)) method_5980(atk);
            }
            // A killing blow does not blind; he must still be alive afterward.
            if (counter && method_5805() && hitsEye(source)) blind();
        }
        return hurt;
    }

    /** Whether the blow hit his eye: a projectile near the eye, or an attacker in front of him aiming at it. */
    boolean hitsEye(class_1282 source) {
        class_243 c = eyeCenter();
        double r = Curses.CONFIG.lord.gazeEyeHit;
        class_1297 direct = source.method_5526();
        // A direct entity other than the attacker counts as a projectile. It hits the eye within
        // gazeEyeHit plus 0.5, so 0.6 allows 1.1 blocks.
        if (direct != null && direct != source.method_5529())
            return direct.method_19538().method_1025(c) <= (r + 0.5) * (r + 0.5);
        if (!(source.method_5529() instanceof class_1309 atk)) return false;
        class_243 eye = atk.method_33571();
        class_243 look = atk.method_5828(1f);
        // The attacker must stand in front of him.
        class_243 toAtk = new class_243(atk.method_23317() - method_23317(), 0, atk.method_23321() - method_23321());
        // The zero-length check avoids normalizing when the attacker stands at his exact x/z; the
        // front test is then skipped. A dot product of 0.2 means the attacker must be within about
        // 78° of his facing.
        if (toAtk.method_1027() > 1e-6
                && toAtk.method_1029().method_1026(class_243.method_1030(0, method_43078())) < 0.2) return false;
        // And their look ray must pass within the hit radius of the eye.
        class_243 to = c.method_1020(eye);
        // A negative projection means the eye is behind the attacker's look. Otherwise the squared
        // distance from the look ray to the eye is compared with r squared.
        double ahead = to.method_1026(look);
        if (ahead < 0) return false;
        return to.method_1020(look.method_1021(ahead)).method_1027() <= r * r;
    }

    /** The gaze is countered: it ends and he is blinded. */
    void blind() {
        counters++;
        gazeTarget = null;
        relayAim.clear();
        gazeCd = lastGazeCdSet = gazeCooldown();
        method_5942().method_6340();
        setPhase(BLINDED);
    }

    @Override
    protected void fight(class_1309 target) {
        CurseConfig.Lord c = Curses.CONFIG.lord;
        int pt = phaseTicks();
        if (screamCd > 0) screamCd--;
        if (heavyCd > 0) heavyCd--;
        if (biteCd > 0) biteCd--;
        // The birth timer advances only while a wild lord fights.
        if (!owned()) spawnTimer++;

        switch (phase()) {
            case WINDUP -> { // bite windup
                method_5942().method_6340();
                face(target);
                // Clearing slammed makes the recover phase use the bite recover time.
                if (pt >= startup(c.biteWindupTicks)) { slammed = false; lunge(target); }
            }
            case LUNGE -> { // lunge
                // bitten allows only one bite per lunge.
                if (!bitten && touching(target, 0.35)) {
                    bitten = true;
                    strike(target, c.bite, 0.5);
                    setPhase(BITE);
                } else if (pt >= 10 || pt >= 3 && method_24828()) {
                    biteCd = c.biteCooldown; setPhase(RECOVER);
                }
            }
            case BITE -> { // bite
                method_5942().method_6340();
                if (pt >= 6) { biteCd = c.biteCooldown; setPhase(RECOVER); }
            }
            case RECOVER -> { // recover
                method_5942().method_6340();
                // Recovery after a slam uses heavyRecoverTicks, after a bite biteRecoverTicks.
                if (pt >= (slammed ? c.heavyRecoverTicks : c.biteRecoverTicks)) setPhase(STALK);
            }
            case SCREAM -> { // scream
                method_5942().method_6340();
                face(target);
                // The call fires only on this exact tick, so screamCallTick must stay below
                // screamTicks to fire at all.
                if (pt == c.screamCallTick) call(target, c);
                if (pt >= c.screamTicks) { screamCd = c.screamCooldown; setPhase(STALK); }
            }
            case HEAVY_WINDUP -> { // heavy windup
                // The slam aim follows the seen target until shortly before the leap.
                method_5942().method_6340();
                face(target);
                // Damp horizontal drift while he winds up.
                method_18799(method_18798().method_18805(0.2, 1, 0.2));
                // The aim stops following for the last 4 windup ticks. An unseen target leaves the
                // aim where it was, first set from knownPos.
                if (pt <= startup(c.heavyWindupTicks) - 4 && seenNow(target)) slamAim = target.method_19538();
                if (pt >= startup(c.heavyWindupTicks)) leap(target);
            }
            case HEAVY_LEAP -> { // heavy leap
                // Read as (landed from tick 4 on) or (heavyLeapMaxTicks reached).
                if (pt >= 4 && method_24828() || pt >= c.heavyLeapMaxTicks) slam(c);
            }
            case AWAKEN -> { // awaken
                method_5942().method_6340();
                face(target);
                if (pt >= c.awakenTicks) setPhase(STALK);
            }
            case SUMMON -> { // birth
                method_5942().method_6340();
                method_18799(method_18798().method_18805(0.2, 1, 0.2));
                // The pop is never earlier than birthPopTick, and it fires on that one tick only.
                if (pt == Math.max(startup(c.birthPopTick), c.birthPopTick) && !owned()) birth(target, c);
                if (pt >= c.birthTicks) setPhase(STALK);
            }
            case GAZE -> gazeTick(target, c, pt);
            case BLINDED -> { // blinded
                method_5942().method_6340();
                method_18799(method_18798().method_18805(0.3, 1, 0.3));
                if (pt >= c.gazeStaggerTicks) setPhase(STALK);
            }
            case SQUINT -> { // squint after a failed gaze
                method_5942().method_6340();
                face(target);
                if (pt >= c.squintTicks) setPhase(STALK);
            }
            default -> stalk(target, c);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Stalk: pick the next move or walk toward the target's known position.
    // ---------------------------------------------------------------------------------------------

    private void stalk(class_1309 target, CurseConfig.Lord c) {
        if (phase() != STALK) setPhase(STALK);
        method_5988().method_6226(target, 30.0F, 30.0F);
        double d = Math.sqrt(method_5707(seenNow(target) ? target.method_19538() : knownPos(target)));

        // A wild lord screams again once his HP falls a quarter of his max below where he last
        // screamed. With a max of 400 and a last scream at 300, the next comes at or below 200.
        // While screamedAtHp is still Float.MAX_VALUE, the first-scream test below applies
        // instead.
        boolean halfed = method_6032() <= screamedAtHp - method_6063() * 0.25f;
        // A wild lord screams on engaging and again after each quarter of his max HP lost; an owned one screams once.
        if (screamCd <= 0 && (screamedAtHp == Float.MAX_VALUE || halfed) && !owned()) {
            screamedAtHp = method_6032(); setPhase(SCREAM); return;
        }
        // screamedAtHp is set at once, so an owned lord screams only this one time.
        if (owned() && screamCd <= 0 && screamedAtHp == Float.MAX_VALUE) {
            screamedAtHp = method_6032(); setPhase(SCREAM); return;
        }

        if (canGaze(target, c)) { startGaze(target, c); return; }

        // A wild lord births young eyes to thicken the net.
        if (!owned() && spawnTimer >= c.spawnEvery && young.size() < spawnCap() && method_24828()) {
            spawnTimer = 0; setPhase(SUMMON); return;
        }

        // The heavy leap, only at mid range against a target the net still tracks.
        if (heavyCd <= 0 && d >= c.heavyFrom && d <= c.heavyTo && method_24828() && net.seenWithin(target, now(), c.loseTrackTicks)) {
            heavyCd = heavyCooldownFor(target); slamAim = knownPos(target); setPhase(HEAVY_WINDUP); return;
        }

        if (method_5739(target) < 2.6 && biteCd <= 0 && method_24828()) { setPhase(WINDUP); return; }

        // Walk to the known position, faster from afar.
        if (phaseTicks() % 4 == 1) {
            class_243 p = knownPos(target);
            method_5942().method_6337(p.field_1352, p.field_1351, p.field_1350, d > 6 ? 1.15 : 0.9);
        }
    }

    /** Whether he may gaze now: ready, grounded, the target can be frozen, and the gaze target is in
     *  range, in sight and inside his facing cone. */
    private boolean canGaze(class_1309 target, CurseConfig.Lord c) {
        if (admission || gazeCd > 0 || !method_24828() || !GazeFreeze.canFreeze(target)) return false;
        class_1309 lead = gazeTargetFor(target);
        if (lead == null || method_5858(lead) > c.gazeRange * c.gazeRange || !method_6057(lead)) return false;
        class_243 n = new class_243(lead.method_23317() - method_23317(), 0,
                lead.method_23321() - method_23321());
        // A target straight above or below has no flat direction and counts as inside the cone.
        if (n.method_1027() < 1e-4) return true;
        // The cone compares a dot product with its cosine: gazeConeDeg 60 needs at least 0.5.
        return n.method_1029().method_1026(class_243.method_1030(0, method_43078()))
                >= Math.cos(Math.toRadians(c.gazeConeDeg));
    }

    /** Who he gazes at: an owned lord's spirit focus if it is alive and harmable, else the given target. */
    @Nullable private class_1309 gazeTargetFor(class_1309 body) {
        if (owned() && spiritFocus() >= 0
                && method_37908().method_8469(spiritFocus()) instanceof class_1309 f
                && f.method_5805() && canHarm(f)) return f;
        return body;
    }

    /** Ticks a gaze target must look back before the gaze is mutual, by kind of target. */
    public int gazeNeedFor(class_1309 g, CurseConfig.Lord c) {
        boolean boss = g.method_5864().method_20210(JujutsuTags.BOSSES)
                || g.method_5864().method_20210(JujutsuTags.BOSS_BAR) || g instanceof JujutsuNpc;
        // Players always need gazeMutualTicks, owned lord or not.
        if (g instanceof class_1657) return c.gazeMutualTicks;
        if (owned()) return boss ? c.allyGazeBoss : c.allyGazeMob;
        return boss ? c.gazeMutualBoss : c.gazeMutualTicks;
    }

    /** Whether {@code g} looks at the eye: players by aim angle, others by facing angle. */
    public static boolean looksAt(class_1309 g, class_243 eye, CurseConfig.Lord c) {
        return g instanceof class_1657
                ? ThousandEyes.aimAngle(g, eye) <= c.gazeAimDeg
                : ThousandEyes.faceAngle(g, eye) <= c.gazeFaceDeg;
    }

    private void startGaze(class_1309 body, CurseConfig.Lord c) {
        class_1309 target = gazeTargetFor(body);
        if (target == null) return;
        gazeTarget = target.method_5667();
        gazeAim = 0;
        gazeNeed = gazeNeedFor(target, c);
        relayAim.clear();
        gazes++;
        lastGazeTick = now();
        method_5942().method_6340();
        face(target);
        setPhase(GAZE);
        // The cue length reads gazeNeed, so it has to be set before this call.
        ruleCue(CUE_GAZE, gazeWindow());
    }

    /** How long a gaze lasts: the configured window, stretched to fit the needed look-back time. */
    int gazeWindow() {
        // With gazeTicks 40 and gazeNeed 50 the window is 52. Counting starts at tick 1, so the
        // window always leaves room for gazeNeed look-back ticks plus a spare.
        return Math.max(Curses.CONFIG.lord.gazeTicks, gazeNeed + 2);
    }

    private void gazeTick(class_1309 body, CurseConfig.Lord c, int pt) {
        method_5942().method_6340();
        method_18799(method_18798().method_18805(0.2, 1, 0.2));
        // The target is resolved by UUID each tick. Once it is gone or dead, the gaze fails.
        class_1309 target = gazeTarget == null ? null
                : ((class_3218) method_37908()).method_14190(gazeTarget) instanceof class_1309 rt ? rt : null;
        if (target == null || !target.method_5805()) { endGaze(false); return; }
        face(target);
        method_5988().method_6226(target, 90.0F, 90.0F);
        if (pt >= 1) {
            // gazeAim counts all ticks looked back, not consecutive ones, and it is never reset
            // mid-gaze.
            if (looksAt(target, eyeCenter(), c) && method_6057(target)) gazeAim++;
            if (gazeAim >= gazeNeed) {
                // Mutual gaze: freeze the target and follow up at once.
                mutuals++;
                lastMutualTick = now();
                GazeFreeze.apply(target, c.gazeFreezeTicks, 0, c.gazeProtectTicks);
                // endGaze(true) leaves the phase alone, so the phase set by followUp stands.
                endGaze(true);
                followUp(target, c);
                return;
            }
            // Awakened and wild, his net eyes can freeze a player too.
            if (stage() >= 1 && !owned() && target instanceof class_1657) relayTick(target, c);
        }
        if (pt >= gazeWindow()) endGaze(false);
    }

    /** Counts how long the target looks at each net eye tracking it; holding one long enough freezes it. */
    private void relayTick(class_1309 target, CurseConfig.Lord c) {
        ThousandEyes.Track tr = net.track(target);
        if (tr == null || phase() != GAZE) return;
        for (int id : tr.ids) {
            // The track's ids include him; only live crawling eyes that the player looks at count.
            if (id == method_5628() || !(method_37908().method_8469(id) instanceof CrawlingEye e)
                    || !e.method_5805() || !looksAt(target, smallEyeCenter(e), c)) continue;
            // Each eye keeps its own tally for the gaze. The first to reach gazeMutualTicks
            // freezes the player, and clearing the tallies means the next relay must build up
            // again from zero.
            if (relayAim.merge(id, 1, Integer::sum) >= c.gazeMutualTicks && GazeFreeze.canFreeze(target)) {
                relays++;
                GazeFreeze.apply(target, c.relayFreezeTicks, 1, c.gazeProtectTicks);
                relayAim.clear();
                return;
            }
        }
    }

    /** Ends the gaze; a failed one leaves him squinting. */
    private void endGaze(boolean mutual) {
        gazeCd = lastGazeCdSet = gazeCooldown();
        gazeTarget = null;
        relayAim.clear();
        // A mutual gaze skips the squint, and followUp picks the next phase.
        if (!mutual) setPhase(SQUINT);
    }

    /** After a mutual gaze: take the frozen target as his target, then bite it up close, leap at it
     *  from mid range, or go back to stalking. */
    private void followUp(class_1309 target, CurseConfig.Lord c) {
        double d = method_5739(target);
        if (target != method_5968() && method_18395(target)) method_5980(target);
        if (d < 2.6) { biteCd = 0; setPhase(WINDUP); }
        else if (d >= c.heavyFrom && d <= c.heavyTo && method_24828()) {
            // The follow-up leap takes the full heavyCooldown, not the halved one for found
            // targets.
            heavyCd = c.heavyCooldown; slamAim = target.method_19538(); setPhase(HEAVY_WINDUP);
        } else setPhase(STALK);
    }

    // ---------------------------------------------------------------------------------------------
    //  Moves
    // ---------------------------------------------------------------------------------------------

    private void birth(@Nullable class_1309 target, CurseConfig.Lord c) {
        // Births never pass the cap: with a cap of 6, 5 young and spawnCount 3, one eye is born. A
        // full cap means no birth, and the counter does not change.
        int n = Math.min(c.spawnCount, spawnCap() - young.size());
        if (n <= 0 || !(method_37908() instanceof class_3218 sw)) return;
        births++;
        class_243 back = class_243.method_1030(0, method_43078()).method_1021(-0.85);
        for (int i = 0; i < n; i++) {
            CrawlingEye e = Curses.CRAWLING_EYE.method_5883(sw);
            // A failed spawn is skipped and not counted toward born.
            if (e == null) continue;
            // Alternate sides behind him.
            double side = (i % 2 == 0 ? 1 : -1) * (0.35 + field_5974.method_43058() * 0.2);
            class_243 sideV = class_243.method_1030(0, method_43078() + 90F).method_1021(side);
            class_243 pop = method_19538().method_1019(back).method_1019(sideV).method_1031(0, 0.9, 0);
            // Each eye faces away from him, turned by side*60 degrees, which is about 21° to 33°.
            e.method_5808(pop.field_1352, pop.field_1351, pop.field_1350, method_43078() + 180F + (float) (side * 60), 0);
            e.makeYoung(method_5667());
            adoptMinion(e);
            e.method_5971();
            // Pop outward and up.
            e.method_18799(back.method_1029().method_1021(0.3)
                    .method_1019(sideV.method_1029().method_1021(0.14)).method_1031(0, 0.3, 0));
            sw.method_8649(e);
            if (target != null && e.method_18395(target)) JujutsuNpc.provoke(e, target);
            // Young are tracked by UUID and pruned each tick once dead or unloaded.
            young.add(e.method_5667());
            born++;
        }
    }

    private void call(class_1309 target, CurseConfig.Lord c) {
        // His eyes within the call radius.
        List<CrawlingEye> posse = method_37908().method_8390(CrawlingEye.class,
                method_5829().method_1014(c.callRadius),
                e -> e.method_5805() && e.method_5858(this) <= c.callRadius * c.callRadius
                        && (owned() ? sameOwner(e) : !e.owned()));
        // An owned lord also recalls his owner's free crawling-eye spirits in front of him.
        class_1309 o = owned() ? ownerEntity() : null;
        if (o != null) {
            class_243 here = method_19538().method_1019(
                    class_243.method_1030(0, method_43078()).method_1021(1.6));
            freeCalled += Spirits.callFree(o, CurseKind.CRAWLING_EYE.id(), here);
        }
        for (CrawlingEye e : posse) {
            // Sentries stay at their posts.
            if (e.sentry()) continue;
            JujutsuNpc.provoke(e, target);
            e.frenzy = c.frenzyTicks;
            e.cooldown = 0;
        }
        // The count skips sentries the same way the loop does.
        lastCalled = (int) posse.stream().filter(e -> !e.sentry()).count();
        lastCallTick = now();
    }

    private void lunge(class_1309 target) {
        // Aim where the target will be, four ticks of horizontal motion ahead.
        class_243 lead = target.method_19538().method_1019(target.method_18798().method_18805(4.0, 0, 4.0));
        class_243 to = flatTo(lead);
        double dist = Math.sqrt(method_5707(lead));
        // Shorter lunges for closer targets, within limits.
        double runUp = class_3532.method_15350(dist / 3.0, 0.45, 1.0);
        face(target);
        method_18800(to.field_1352 * 0.55 * runUp, 0.18, to.field_1350 * 0.55 * runUp);
        field_6037 = true;
        bitten = false;
        setPhase(LUNGE);
    }

    private void leap(class_1309 target) {
        // The aim and the target's true position are both kept, so a stale aim can be compared
        // with the truth.
        lastLeapAim = slamAim;
        lastLeapTruth = target.method_19538();
        class_243 d = slamAim.method_1020(method_19538());
        double flat = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        // Leap speed is flat distance over 8.5, capped at 1.2. At 8.5 blocks it is 1.0, and from
        // 10.2 blocks on it is 1.2.
        double speed = class_3532.method_15350(flat / 8.5, 0.0, 1.2);
        // With the aim right under him there is no direction, so he jumps straight up.
        class_243 dir = flat < 0.001 ? class_243.field_1353 : new class_243(d.field_1352 / flat, 0, d.field_1350 / flat);
        method_18800(dir.field_1352 * speed, 0.62, dir.field_1350 * speed);
        field_6037 = true;
        setPhase(HEAVY_LEAP);
    }

    private void slam(CurseConfig.Lord c) {
        double r = c.slamRadius;
        // Owned, he hits whatever he may harm; wild, everything but curses.
        List<class_1309> hits = method_37908().method_8390(class_1309.class,
                method_5829().method_1009(r, 1.5, r), e -> e != this && e.method_5805() && !e.method_7325()
                        && (owned() ? canHarm(e) : !(e instanceof CurseEntity)));
        for (class_1309 e : hits) {
            double dx = e.method_23317() - method_23317(), dz = e.method_23321() - method_23321();
            // The reach widens by half the victim's width. The 1.5 height band matches the box's
            // vertical growth.
            if (dx * dx + dz * dz <= (r + e.method_17681() / 2.0) * (r + e.method_17681() / 2.0)
                    && Math.abs(e.method_23318() - method_23318()) <= 1.5)
                strike(e, c.slam, 0.9);
        }
        slammed = true;
        setPhase(RECOVER);
    }

    @Override protected void disengage() { bitten = false; }

    @Override protected byte afterStun() { return STALK; }

    // ---------------------------------------------------------------------------------------------
    //  Owned: sentries
    // ---------------------------------------------------------------------------------------------

    /** While owned and idle, post sentries around the owner whenever there are fewer than the maximum. */
    private void allyTick(CurseConfig.Lord c) {
        class_1309 o = ownerEntity();
        // Sentries are posted only from phase 0 or 1.
        if (o == null || allySpawnCd > 0 || (phase() != IDLE && phase() != STALK)) return;
        if (sentries.size() < c.allySpawnMax && method_24828()) {
            allySpawnCd = c.allySpawnCooldown;
            // With allySpawnMax 4, 1 sentry and spawnCount 3, three more are posted.
            scatterSentries(o, c, Math.min(c.spawnCount, c.allySpawnMax - sentries.size()));
        }
    }
    /** Spawn up to {@code n} sentry eyes behind him and send each toward its post around {@code o}. */
    void scatterSentries(class_1309 o, CurseConfig.Lord c, int n) {
        if (n <= 0 || !(method_37908() instanceof class_3218 sw)) return;
        List<class_243> posts = posts(o, c.allyScatter, n);
        births++;
        setPhase(SUMMON);
        UUID spirit = spiritOwner();
        for (class_243 post : posts) {
            CrawlingEye e = Curses.CRAWLING_EYE.method_5883(sw);
            // Without a spirit owner, no sentry spawns for this post.
            if (e == null || spirit == null) continue;
            // Spawn just behind him, facing away.
            class_243 anchor = method_19538().method_1019(
                    class_243.method_1030(0, method_43078()).method_1021(-0.55))
                    .method_1031(0, 0.9, 0);
            e.method_5808(anchor.field_1352, anchor.field_1351,
                    anchor.field_1350, method_43078() + 180F, 0);
            e.makeYoung(method_5667());
            e.makeSentry(spirit, spiritSerial(), post, c.allySpawnLife);
            // Launch toward the post.
            e.method_18799(post.method_1020(method_19538()).method_1029()
                    .method_1021(0.2).method_1031(0, 0.3, 0));
            sw.method_8649(e);
            sentries.add(e.method_5667());
            scattered++;
        }
    }
    /** Up to {@code count} posts around {@code o}: 16 rays cast outward, each post at 70% of the clear
     *  length (at least 1.5), dropped up to 4 blocks onto solid ground, longest rays first, at least
     *  4 blocks apart. May return fewer than {@code count}. */
    List<class_243> posts(class_1309 o, float radius, int count) {
        record Ray(class_243 at, double len) {}
        List<Ray> rays = new ArrayList<>();
        class_243 eye = o.method_33571();
        for (int i = 0; i < 16; i++) {
            // Sixteen rays 22.5° apart, each shifted by up to 10°.
            class_243 dir = class_243.method_1030(0, i * 22.5f + field_5974.method_43057() * 10f);
            class_243 far = eye.method_1019(dir.method_1021(radius));
            class_3965 hit = method_37908().method_17742(new class_3959(eye, far,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, o));
            // A ray that hits nothing counts as the full radius.
            double len = hit.method_17783() == class_239.class_240.field_1333
                    ? radius : hit.method_17784().method_1022(eye);
            // Posts sit at 70% of the clear length, at least 1.5. A clear radius of 8 gives 5.6,
            // and a hit at 2 gives 1.5 instead of 1.4.
            class_243 at = eye.method_1019(dir.method_1021(Math.max(1.5, len * 0.7)));
            // Start at the owner's height and sink up to 4 blocks until there is solid ground below.
            class_2338 b = class_2338.method_49637(at.field_1352, o.method_23318() + 0.5, at.field_1350);
            // The post sinks while the block under it is not solid, at most 4 times.
            for (int d = 0; d < 4 && !method_37908().method_8320(b.method_10074())
                    .method_26212(method_37908(), b.method_10074()); d++) b = b.method_10074();
            rays.add(new Ray(class_243.method_24955(b), len));
        }
        // The longest rays come first, so the most open directions are chosen first.
        rays.sort(Comparator.comparingDouble(r -> -r.len()));
        List<class_243> posts = new ArrayList<>();
        for (Ray r : rays) {
            if (posts.size() >= count) break;
            boolean spread = true;
            // 16 is 4 squared: posts stay at least 4 blocks apart.
            for (class_243 p : posts) if (p.method_1025(r.at()) < 16) spread = false;
            if (spread) posts.add(r.at());
        }
        return posts;
    }
    /** Live sentries. */
    public int sentryCount() { return sentries.size(); }
    /** Live young eyes he birthed. */
    public int youngCount() { return young.size(); }

    // ---------------------------------------------------------------------------------------------
    //  Sound / animation / persistence
    // ---------------------------------------------------------------------------------------------

    @Override
    protected @Nullable class_3414 phaseSound(byte from, byte to) {
        return switch (to) {
            case WINDUP -> Curses.S_BITE_WINDUP;
            case LUNGE -> Curses.S_EYE_LUNGE;
            case BITE -> Curses.S_BITE;
            case SCREAM -> Curses.S_LORD_SCREAM;
            case HEAVY_WINDUP -> Curses.S_LORD_WINDUP;
            // The slam sound plays only when recovery follows the leap.
            case RECOVER -> from == HEAVY_LEAP ? Curses.S_LORD_SLAM : null;
            case AWAKEN -> Curses.S_LORD_AWAKEN;
            case SUMMON -> Curses.S_LORD_BIRTH;
            case BLINDED -> Curses.S_LORD_BLINDED;
            default -> null;
        };
    }

    @Override protected float soundVolume(byte p) {
        return 1.6f;
    }
    @Override protected @Nullable class_3414 method_5994() { return Curses.S_EYE_IDLE; }
    /** A low pitch with slight variation. */
    @Override public float method_6017() {
        return 0.72f + (field_5974.method_43057() - 0.5f) * 0.15f;
    }

    @Override
    protected RawAnimation animation(byte phase, boolean moving) {
        return switch (phase) {
            // A moving recovering lord shows the walk.
            case RECOVER -> moving ? WALK_A : RECOVER_A;
            case WINDUP -> BITE_WINDUP_A;
            case LUNGE -> LUNGE_A;
            case BITE -> BITE_A;
            case STUN -> STUN_A;
            case SCREAM -> SCREAM_A;
            case HEAVY_WINDUP -> HEAVY_WINDUP_A;
            case HEAVY_LEAP -> HEAVY_LEAP_A;
            case AWAKEN -> AWAKEN_A;
            case SUMMON -> BIRTH_A;
            case GAZE -> GAZE_A;
            case BLINDED -> BLINDED_A;
            case SQUINT -> SQUINT_A;
            default -> moving ? WALK_A : IDLE_A;
        };
    }

    @Override protected RawAnimation death() { return DEATH_A; }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // The flag is written only when set, so unflagged lords carry no key.
        if (admission) nbt.method_10556("Admission", true);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        admission = nbt.method_10577("Admission");
    }
}
