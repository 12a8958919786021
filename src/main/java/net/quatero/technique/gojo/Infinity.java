package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1668;
import net.minecraft.class_1676;
import net.minecraft.class_1678;
import net.minecraft.class_1682;
import net.minecraft.class_1685;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_270;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3857;
import net.minecraft.class_6862;
import net.minecraft.class_7260;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.class_8111;

import org.jetbrains.annotations.Nullable;

/**
 * Infinity: stops incoming damage and slows approaching projectiles around a Gojo holder.
 * Stopped hits fill a load meter; a full meter breaks the field for a while.
 */
public final class Infinity {
    private Infinity() {
    }

    /** Damage types that go through Infinity. */
    public static final class_6862<class_8110> PIERCES = class_6862.method_40092(class_7924.field_42534, Quatero.id("pierces_infinity"));
    /** Damage types that always count as cursed-energy hits for load. */
    public static final class_6862<class_8110> CE_LOAD = class_6862.method_40092(class_7924.field_42534, Quatero.id("infinity_ce_load"));
    /** Projectile entity types Infinity ignores. */
    public static final class_6862<class_1299<?>> PASSES = class_6862.method_40092(class_7924.field_41266, Quatero.id("infinity_passes"));

    static GojoConfig cfg() {
        return GojoModule.CONFIG;
    }

    // Comma-separated debug switches read from system properties.
    private static final boolean LEND_INF_BREAK = List.of(System.getProperty("quatero.lendBreak", "").split(",")).contains("inf");
    private static final List<String> KJ_BREAK = List.of(System.getProperty("quatero.kjBreak", "").split(","));

    /** True when the entity's body, not its home technique, carries Gojo's technique. */
    static boolean bodyHolds(class_1309 gojo) {
        return !KJ_BREAK.contains("bodyinf") && Techniques.home(gojo) != GojoTechnique.INSTANCE
                && Techniques.body(gojo) == GojoTechnique.INSTANCE;
    }

    public static boolean holder(class_1309 gojo) {
        return Techniques.of(gojo) == GojoTechnique.INSTANCE || bodyHolds(gojo);
    }

    public static boolean active(class_1309 gojo) {
        if (!holder(gojo)) return false;
        GojoTechnique.State st = GojoTechnique.peek(gojo);
        return st != null && active(gojo, st);
    }

    /** Runtime form — callers that already hold the state. */
    static boolean active(class_1309 gojo, net.quatero.technique.gojo.GojoTechnique.State st) {
        // A lent technique outside vessel mode drops the field, unless the body holds it.
        if (Techniques.lent(gojo) && Techniques.lendMode(gojo) != Techniques.LendMode.VESSEL
                && !LEND_INF_BREAK && !bodyHolds(gojo)
                && !(KJ_BREAK.contains("brainanyinf") && Techniques.lendMode(gojo) == Techniques.LendMode.BRAIN)) return false;
        // Also off while dead, in the spectator check, while viewing a domain, or when sealed.
        return gojo.method_5805() && !gojo.method_7325() && !DomainManager.viewing(gojo)
                && !sealed(gojo) && reason(gojo, Techniques.data(gojo), st) == 0;
    }

    /**
     * Why Infinity is not running: 0 = running, 1 = broken, 2 = staggered, 3 = out of CE,
     * 4 = no data, burnout or repairing, 5 = lowered. Checked in that precedence.
     */
    public static int reason(class_1309 gojo, @Nullable JujutsuData data,
            net.quatero.technique.gojo.GojoTechnique.State st) {
        // Missing data is tested first, so a null data never reaches the later fields. The order
        // sets which reason wins.
        if (data == null || data.burnout > 0 || st.cast == net.quatero.technique.gojo.GojoTechnique.Cast.REPAIR) return 4;
        if (st.breakLeft > 0) return 1;
        if (cfg().infinityOffWhenStaggered && Combat.staggered(gojo)) return 2;
        if (st.lowerLeft > 0) return 5;
        if (st.ceOff) return 3;
        return 0;
    }

    /** Drops the stance for {@code ticks}; only applies to entities whose technique is Gojo's. */
    public static void lower(class_1309 entity, int ticks) {
        // Max keeps a shorter lowering from cutting a longer one short.
        if (ticks <= 0 || Techniques.of(entity) != GojoTechnique.INSTANCE) return;
        net.quatero.technique.gojo.GojoTechnique.State st = net.quatero.technique.gojo.GojoTechnique.state(entity);
        st.lowerLeft = Math.max(st.lowerLeft, ticks);
    }

    /** Ticks of lowering left (0 = none). */
    public static int loweredLeft(class_1309 entity) {
        net.quatero.technique.gojo.GojoTechnique.State st = net.quatero.technique.gojo.GojoTechnique.peek(entity);
        return st == null ? 0 : st.lowerLeft;
    }

    public static boolean neutralizes(@Nullable class_1297 attacker) { return false; }
    /** Pluggable check: attackers whose damage passes Infinity. */
    public static BiPredicate<class_1297, class_1282> NEUTRALIZER = (attacker, source) -> false;
    /** Pluggable check: entities whose Infinity is sealed. */
    public static Predicate<class_1309> SEALER = e -> false;

    public static boolean sealed(class_1309 e) { return SEALER.test(e); }

    // ---- passive parry --------------------------------------------------------------------

    /** A push cast within its first 30 ticks; halves load gain and doubles decay. */
    static boolean pushing(net.quatero.technique.gojo.GojoTechnique.State st) {
        return st.cast == net.quatero.technique.gojo.GojoTechnique.Cast.PUSH && st.t < 30;
    }

    /**
     * Damage that Infinity lets through: pulses, piercing tags, self-inflicted or neutralized
     * hits, and environmental damage with no entity or position behind it.
     */
    public static boolean passes(class_1309 gojo, class_1282 src) {
        if (src.method_48789(JujutsuTags.PULSE) || src.method_48789(PIERCES)
                || src.method_48789(class_8103.field_42242)) return true;
        class_1297 direct = src.method_5529(), cause = src.method_5526();
        // Self-inflicted hits pass, including those with only a cause and no direct entity.
        if (direct == gojo || (direct == null && cause == gojo)) return true;
        if (neutralizes(direct) || (direct != null && NEUTRALIZER.test(direct, src))) return true;
        // Environmental damage has no entity at either end: it passes.
        return direct == null && cause == null && src.method_5510() == null
                && !src.method_48789(class_8103.field_42249)
                && !src.method_48789(class_8103.field_42247)
                && !src.method_49708(class_8111.field_42333);
    }

    /** Load multiplier for a stopped hit, by kind (cursed energy, heavy, other). */
    public static float mul(@Nullable class_1297 attacker, @Nullable class_1282 src) {
        GojoConfig c = cfg();
        int k = kind(attacker, src);
        return k == KIND_CE ? c.infinityMulCe : k == KIND_HEAVY ? c.infinityMulHeavy : c.infinityMulOther;
    }

    private static final int KIND_CE = 0, KIND_HEAVY = 1, KIND_OTHER = 2;
    private static int kind(@Nullable class_1297 attacker, @Nullable class_1282 src) {
        if (src != null && src.method_48789(CE_LOAD)) return KIND_CE;
        if (attacker instanceof class_1309 living) {
            JujutsuData d = Techniques.data(living);
            // An attacker with a technique or any CE counts as cursed energy, even if it is also
            // large.
            if (d != null && (d.technique != null || d.ce > 0)) return KIND_CE;
            // Wide or high-health attackers count as heavy.
            if (living.method_17681() >= 0.9F || living.method_6063() >= 100.0F) return KIND_HEAVY;
        }
        // Blast or sonic sources count as heavy when the attacker is not a qualifying entity.
        if (src != null && (src.method_48789(class_8103.field_42249) || src.method_49708(class_8111.field_42333)))
            return KIND_HEAVY;
        return KIND_OTHER;
    }

    /** Like {@link #mul}, but Gojo NPCs use their own tuning for hits without cursed energy. */
    static float mulFor(class_1309 gojo, @Nullable class_1297 attacker, @Nullable class_1282 src) {
        // NPC tuning applies only to the other kind; cursed-energy and heavy hits use the shared
        // multipliers.
        if (gojo instanceof GojoEntity ge && kind(attacker, src) == KIND_OTHER) return ge.tuning().infinityMulNoCe;
        return mul(attacker, src);
    }

    /** Load decay per tick; Gojo NPCs may override it. */
    static float decayFor(class_1309 gojo) {
        GojoConfig c = cfg();
        // A negative NPC decay means the shared decay is used.
        return gojo instanceof GojoEntity && c.gojoNpcInfinityDecay >= 0f
                ? c.gojoNpcInfinityDecay : c.infinityLoadDecay;
    }

    /** Load gained from stopping {@code raw} damage; pushing halves it. */
    public static float gain(float raw, float mul, boolean pushing) {
        // Negative damage gives no load. Raw 8 with mul 1.5 while pushing gives 6.
        return Math.max(0f, raw) * mul * (pushing ? 0.5f : 1.0f);
    }

    /** Per-tick load decay at the configured rate; pushing doubles the drain. */
    public static float decayed(float load, boolean pushing) { return decayed(load, pushing, cfg().infinityLoadDecay); }

    /** Decay at an explicit rate. */
    public static float decayed(float load, boolean pushing, float decay) {
        // Load 5 at decay 1 while pushing gives 3. Load never drops below 0.
        return Math.max(0f, load - decay * (pushing ? 2f : 1f));
    }

    /** CE cost for stopping {@code raw} damage: base plus per point. */
    public static float ceCost(float raw) {
        // Zero or negative damage costs nothing. Base 2 and 0.5 per point at raw 10 cost 7.
        return raw > 0f ? cfg().infinityCeBase + raw * cfg().infinityCePerDamage : 0f;
    }

    /** Adds {@code gain}; at the ceiling starts a break. Returns true when it broke. */
    public static boolean addLoad(net.quatero.technique.gojo.GojoTechnique.State st, float gain) {
        st.load += gain;
        // Reaching the max exactly also breaks. Load is pinned at the max for the length of the
        // break.
        if (st.load < cfg().infinityLoadMax) return false;
        st.load = cfg().infinityLoadMax;
        st.breakLeft = cfg().infinityBreakTicks;
        return true;
    }

    /** One load step: counts down a break, otherwise decays the load. */
    public static void stepLoad(net.quatero.technique.gojo.GojoTechnique.State st, boolean pushing) { stepLoad(st, pushing, cfg().infinityLoadDecay); }

    /** {@link #stepLoad} at an explicit decay rate. */
    public static void stepLoad(net.quatero.technique.gojo.GojoTechnique.State st, boolean pushing, float decay) {
        if (st.breakLeft > 0) {
            // While broken there is no decay. When the countdown hits 0, load jumps to
            // infinityResumeLoad rather than 0.
            if (--st.breakLeft == 0) st.load = cfg().infinityResumeLoad;
        } else st.load = decayed(st.load, pushing, decay);
    }

    // ---- per-hit tiers --------------------------------------------------------------------

    /** Per-hit feedback tier: 0 = chip, 1 = glitch, 2 = shatter. */
    public static int stage(float raw, float load) {
        // Worked tiers: raw 10 gives 2, raw 5 gives 1, raw 2 gives 1 only if load is at least 70%
        // of max, otherwise 0. send also uses 3 for a break and 4 for a vanish or fizzle.
        return raw >= 10f ? 2 : (raw >= 4f || load >= 0.7f * cfg().infinityLoadMax) ? 1 : 0;
    }

    // ---- projectile load estimate ---------------------------------------------------------

    /**
     * Expected damage of a caught projectile: a configured per-type value wins, tridents count 8,
     * arrows {@code ceil(speed × base damage)}, anything else 0.
     */
    public static float expect(String typeId, boolean trident, double bowDamage, double speed) {
        Float ov = cfg().infinityProjectileDamage.get(typeId);
        // An override wins even over the trident value. Negative overrides count as 0.
        if (ov != null) return Math.max(0f, ov);
        if (trident) return 8f;
        // Arrow value is ceil(speed × base). Speed 3.0 × 2.0 gives 6. Speed 1.6 × 2.0 = 3.2 gives
        // 4. The clamp keeps the product within int range, and non-arrows pass -1 and fall through
        // to 0.
        if (bowDamage >= 0) return class_3532.method_15384(class_3532.method_15350(speed * bowDamage, 0.0, Integer.MAX_VALUE));
        return 0f;
    }

    /** {@link #expect(String, boolean, double, double)} for a live projectile. */
    public static float expect(class_1676 p, double speed) {
        return expect(class_7923.field_41177.method_10221(p.method_5864()).toString(),
                p instanceof class_1685, p instanceof class_1665 arrow ? arrow.method_7448() : -1, speed);
    }

    /** Per-holder counters of stopped hits and sent effects. */
    public static final class Stats {
        public int fx, hits, projectileStops, blasts, breaks, sonicStops;
        public int lastAttacker = -1, lastStage = -1;
        public float lastRaw;
    }

    /**
     * Keyed by UUID. Entries are removed only by clear.
     */
    public static final Map<UUID, Stats> STATS = new HashMap<>();
    static final int WARDEN_STOPPED_ANGER = 35;

    public static Stats stats(class_1309 gojo) {
        // Reading creates an entry. stopCount reads without creating one.
        return STATS.computeIfAbsent(gojo.method_5667(), u -> new Stats());
    }

    /** Hits stopped by {@code gojo}'s Infinity so far. */
    static int stopCount(class_1309 gojo) {
        if (!holder(gojo)) return 0;
        Stats s = STATS.get(gojo.method_5667());
        return s == null ? 0 : s.hits;
    }

    // ---- the stop -------------------------------------------------------------------------

    /** The parry decision for a hit about to land. Returns true = the hit lands; false = stopped. */
    static boolean allowDamage(class_1309 gojo, net.quatero.technique.gojo.GojoTechnique.State st,
            class_1282 src, float raw) {
        // Active and passes checks come first, so nothing that lands ever adds load.
        if (!active(gojo, st)) return true;
        if (passes(gojo, src)) return true;

        class_1297 direct = src.method_5529();
        class_1297 attacker = direct != null ? direct : src.method_5526();
        boolean blast = src.method_48789(class_8103.field_42249);
        boolean projectile = src.method_48789(class_8103.field_42247);
        // Contact point for the FX/sound: a living attacker's eyes unless it is a blast, else the source position.
        class_243 pos = stopPoint(gojo, attacker instanceof class_1309 living && !blast ? living.method_33571() : src.method_5510());

        float mart = mulFor(gojo, attacker, src);
        boolean push = pushing(st);
        float gainAmt = gain(raw, mart, push);
        // Zero-gain hits can never break the field. The hit that breaks it lands in full, and the
        // stop bookkeeping below is skipped.
        if (gainAmt > 0f && addLoad(st, gainAmt)) {
            onBreak(gojo, st, pos, attacker, raw);
            return true;
        }
        // CE is paid and combat marked only for positive damage. Zero-damage stops still count and
        // show effects.
        if (raw > 0f) {
            pay(gojo, st, raw);
            Combat.markCombat(gojo);
            if (direct != gojo) Combat.markCombat(direct);
        }
        Stats s = stats(gojo);
        s.hits++;
        if (blast) s.blasts++;
        if (src.method_49708(class_8111.field_42333)) s.sonicStops++;
        disturb(gojo, direct);
        int stage = stage(raw, st.load);
        send(gojo, attacker, pos, raw, stage, blast ? 1 : projectile ? 2 : 0);
        sound(gojo, pos, stage, blast);
        return false;
    }

    public static boolean wardenDisturb = true;

    /** A warden whose attack is stopped grows angrier at the holder. */
    static void disturb(class_1309 gojo, @Nullable class_1297 attacker) {
        // Only a living warden other than the holder is angered.
        if (!wardenDisturb || !(attacker instanceof class_7260 warden) || warden == gojo || !warden.method_5805()) return;
        warden.method_42212(gojo, WARDEN_STOPPED_ANGER, false);
    }

    /** Drains the per-hit CE cost; switches Infinity off below the CE floor. */
    private static void pay(class_1309 gojo, net.quatero.technique.gojo.GojoTechnique.State st, float raw) {
        JujutsuData d = Techniques.data(gojo);
        if (d == null) return;
        // CE never goes below 0. Dropping under the floor switches the field off at once, without
        // waiting for the tick.
        d.ce = Math.max(0, d.ce - d.cost(ceCost(raw)));
        if (d.ce < cfg().infinityOffCe) st.ceOff = true;
    }

    /** The field breaks: effects, sound, state change and release of held projectiles. */
    private static void onBreak(class_1309 gojo, net.quatero.technique.gojo.GojoTechnique.State st,
            class_243 pos, @Nullable class_1297 attacker, float raw) {
        stats(gojo).breaks++;
        // A break is sent as stage 3, fx kind 0.
        send(gojo, attacker, pos, raw, 3, 0);
        gojo.method_37908().method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, GojoSounds.INF_BREAK, class_3419.field_15248, 1.2f, 1.0f);
        notifyState(gojo, st, 1);
        releaseOf(gojo);
    }

    /** Clamps a contact point into the slightly grown body box; no point = a chest-height center. */
    static class_243 stopPoint(class_1309 gojo, @Nullable class_243 p) {
        // The box grows by 0.35 on every side, so effects sit just outside the body.
        class_238 box = gojo.method_5829().method_1014(0.35);
        // With no point given, the stop point is the box center at 65% of body height. A height of
        // 1.8 puts it 1.17 above the feet.
        if (p == null) return new class_243(box.method_1005().field_1352, gojo.method_23318() + gojo.method_17682() * 0.65, box.method_1005().field_1350);
        return new class_243(class_3532.method_15350(p.field_1352, box.field_1323, box.field_1320),
                class_3532.method_15350(p.field_1351, box.field_1322, box.field_1325),
                class_3532.method_15350(p.field_1350, box.field_1321, box.field_1324));
    }

    /** Records the stop and sends the catch effect (fx kind 1). */
    static void send(class_1309 gojo, @Nullable class_1297 attacker, class_243 pos, float raw, int stage, int kind) {
        Stats s = stats(gojo);
        s.fx++;
        s.lastAttacker = attacker == null ? -1 : attacker.method_5628();
        s.lastStage = stage;
        s.lastRaw = raw;
        final int aid = s.lastAttacker;
        GojoNet.fx(gojo, GojoNet.FX_INF, buf -> {
            buf.method_10804(aid);
            buf.writeDouble(pos.field_1352);
            buf.writeDouble(pos.field_1351);
            buf.writeDouble(pos.field_1350);
            buf.writeFloat(raw);
            buf.writeByte(stage);
            buf.writeByte(kind);
        });
    }

    /** Stop sound, plus a glitch sound for stages 1 and 2. */
    private static void sound(class_1309 gojo, class_243 pos, int stage, boolean blast) {
        var lvl = gojo.method_37908();
        lvl.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, GojoSounds.INF_STOP, class_3419.field_15248,
                blast ? 1.2f : 0.8f, blast ? 0.6f : 1.0f);
        // Only stages 1 and 2 add the glitch sound; stage 2 plays it lower.
        if (stage >= 1 && stage <= 2)
            lvl.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, GojoSounds.INF_GLITCH, class_3419.field_15248,
                    0.8f, stage == 2 ? 0.7f : 1.0f);
    }

    /** Sends state changes only (fx kind 2); any non-running state releases held projectiles. */
    private static void notifyState(class_1309 gojo, net.quatero.technique.gojo.GojoTechnique.State st, int state) {
        // Only changes are sent, deduplicated by infState. Any state other than running releases
        // this holder's held projectiles.
        if (state == st.infState) return;
        st.infState = state;
        GojoNet.fx(gojo, GojoNet.FX_INF_STATE, buf -> buf.writeByte(state));
        if (state != 0) releaseOf(gojo);
        if (gojo instanceof class_3222 sp) Techniques.sync(sp);
    }

    // ---- per-tick, server -----------------------------------------------------------------

    /** Load decay, CE on/off hysteresis, state sync and the lowering countdown. */
    static void tick(class_1309 gojo, JujutsuData d, net.quatero.technique.gojo.GojoTechnique.State st) {
        // Registration is refreshed each tick; worldTick drops holders that die, are removed or
        // stop holding.
        GOJOS.add(gojo);                                     // registers for the projectile scan
        // Load steps before reason is read, so a break that ends this tick is already reported as
        // running.
        stepLoad(st, pushing(st), decayFor(gojo));
        // Hysteresis: off below infinityOffCe, back on only at infinityOnCe. Values in between
        // keep the current flag.
        if (d.ce < cfg().infinityOffCe) st.ceOff = true;   // switches OFF below the floor
        else if (st.ceOff && d.ce >= cfg().infinityOnCe) st.ceOff = false; // back ON with margin
        notifyState(gojo, st, reason(gojo, d, st));
        // Counted down after the state is sent, so lower(e, 1) still reports reason 5 for one
        // tick.
        if (st.lowerLeft > 0) st.lowerLeft--;
    }

    // ---- projectile field -----------------------------------------------------------------

    /**
     * Per-projectile state. {@code hold}: {@code <0} = not yet stopped, {@code 0} = done (never
     * grabbed again), {@code >0} = held N more ticks.
     */
    static final class Track {
        final class_1676 p;
        final class_1309 gojo;
        final double speed0;
        int hold = -1;
        boolean grav0;
        long seen;

        Track(class_1676 p, class_1309 gojo, double speed0) {
            this.p = p;
            this.gojo = gojo;
            this.speed0 = speed0;
        }
    }

    private static final Set<class_1309> GOJOS = new HashSet<>();
    private static final Map<class_1676, Track> TRACK = new HashMap<>();

    /** Reason code for a lowered stance. */
    public static final int STATE_LOWERED = 5;

    /** Scans around each active holder and advances held projectiles. */
    static void worldTick(class_3218 world) {
        if (GOJOS.isEmpty() && TRACK.isEmpty()) return;
        long now = world.method_8510();
        // Both loops iterate over copies because entries are removed while iterating.
        for (class_1309 gojo : new ArrayList<>(GOJOS)) {
            if (gojo.method_31481() || !gojo.method_5805() || !holder(gojo)) {
                GOJOS.remove(gojo);
                releaseOf(gojo);
                continue;
            }
            // Holders in other worlds are left for that world's tick.
            if (gojo.method_37908() != world) continue;
            GojoTechnique.State st = GojoTechnique.peek(gojo);
            if (st != null && active(gojo, st)) scan(world, gojo, st, now);
        }
        for (Track tr : new ArrayList<>(TRACK.values())) {
            if (tr.p.method_31481()) {
                TRACK.remove(tr.p);
                continue;
            }
            if (tr.p.method_37908() != world) continue;
            // When the owner is gone or inactive, a held projectile is released before its track
            // is dropped.
            if (tr.gojo.method_31481() || tr.gojo.method_37908() != world || !active(tr.gojo)) {
                if (tr.hold > 0) release(tr);
                TRACK.remove(tr.p);
                continue;
            }
            // A release leaves the track at hold 0, so a scan never grabs it again while it stays
            // seen. Tracks unseen for over 20 ticks are dropped and can then be tracked afresh.
            if (tr.hold > 0) {
                if (--tr.hold == 0) release(tr);
                continue;
            }
            // Forget projectiles not seen by a scan for a second.
            if (now - tr.seen > 20L) TRACK.remove(tr.p);
        }
    }

    /** Own, friendly-team, allied and tagged projectiles are ignored. */
    private static boolean skip(class_1309 gojo, class_1676 p) {
        class_1297 owner = p.method_24921();
        if (owner == gojo) return true;
        class_270 team = gojo.method_5781();
        // A same-team owner is ignored only when the team flag read here is false.
        if (owner != null && team != null && owner.method_5722(gojo) && !team.method_1205()) return true;
        if (owner != null && Techniques.allied(owner, gojo)) return true;
        return p.method_5864().method_20210(PASSES);
    }

    /** Distance between two boxes (0 when they overlap). */
    public static double gap(class_238 a, class_238 b) {
        double dx = Math.max(0.0, Math.max(a.field_1323 - b.field_1320, b.field_1323 - a.field_1320));
        double dy = Math.max(0.0, Math.max(a.field_1322 - b.field_1325, b.field_1322 - a.field_1325));
        double dz = Math.max(0.0, Math.max(a.field_1321 - b.field_1324, b.field_1321 - a.field_1324));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Speed cap that halves the remaining gap each tick, never reaching the body. */
    public static double zeno(double speed, double gap) {
        // Caps speed at half the distance left to a shell 0.6 beyond the box, so the shell is
        // approached but not crossed. Gap 2.6 gives 1.0. Gap 1.6 gives 0.5, and the next tick
        // gives about 0.25. A gap of 0.6 or less gives 0.
        return Math.min(speed, 0.5 * Math.max(0.0, gap - 0.6));
    }

    private static void scan(class_3218 world, class_1309 gojo, GojoTechnique.State st, long now) {
        GojoConfig c = cfg();
        class_238 box = gojo.method_5829();
        class_243 center = box.method_1005();
        for (class_1676 p : world.method_8390(class_1676.class,
                box.method_1014(c.infinityStopRadius + c.infinityScanPad), e -> !e.method_31481())) {
            if (skip(gojo, p)) continue;
            Track tr = TRACK.get(p);
            class_243 vel = p.method_18798();
            class_243 toGojo = center.method_1020(p.method_5829().method_1005());
            // A positive dot product with the vector to the center means the projectile is
            // approaching.
            boolean approaching = vel.method_1026(toGojo) > 0.0;
            if (tr == null) {
                if (!approaching) continue;
                tr = new Track(p, gojo, vel.method_1033());
                TRACK.put(p, tr);
            } else if (tr.gojo != gojo) {
                continue;
            }
            tr.seen = now;
            // Hold 0 means done. The track only stays to keep the projectile from being grabbed
            // again.
            if (tr.hold == 0) continue;
            double gap = gap(p.method_5829(), box);
            if (tr.hold < 0 && gap <= c.infinityStopRadius) {
                // On a break, the projectile keeps its direction at no less than its speed when
                // first tracked. The scan then ends for this holder, because the break has already
                // released its tracks.
                if (!stopStart(gojo, st, tr)) {
                    // The field broke: the projectile flies on at full speed.
                    if (vel.method_1027() > 1e-12)
                        p.method_18799(vel.method_1029().method_1021(Math.max(vel.method_1033(), tr.speed0)));
                    p.field_6037 = true;
                    TRACK.remove(p);
                    return;
                }
                // Vanishing types are discarded in stopStart, so their track goes here.
                if (p.method_31481()) {
                    TRACK.remove(p);
                    continue;
                }
            }
            double speed = vel.method_1033();
            double zeno = zeno(speed, gap);
            if (tr.hold > 0) {
                // A held projectile is turned toward the center at the capped speed. At the exact
                // center it gets a zero vector, which avoids normalizing zero.
                p.method_18799(toGojo.method_1027() > 1e-12 ? toGojo.method_1029().method_1021(zeno) : class_243.field_1353);
                p.field_6037 = true;
                continue;
            }
            // Projectiles that are not held keep their direction and are only scaled down. Speed
            // 2.0 with a cap of 0.5 scales the velocity by 0.25. Receding ones are left alone.
            if (approaching && speed > zeno) {
                p.method_18799(vel.method_1021(zeno / speed));
                p.field_6037 = true;
            }
        }
    }

    /** Stops a projectile at the field edge; returns false when its load broke the field. */
    private static boolean stopStart(class_1309 gojo, GojoTechnique.State st, Track tr) {
        class_1676 p = tr.p;
        class_1297 owner = p.method_24921();
        // Uses the speed from first sight, not the slowed speed, so slowing a projectile never
        // lowers its load.
        float expect = expect(p, tr.speed0);
        class_243 pos = p.method_5829().method_1005();
        // A projectile expected to deal 0 is held with no load, CE cost or combat mark.
        if (expect > 0.0F) {
            if (addLoad(st, gain(expect, mulFor(gojo, owner, null), pushing(st)))) {
                onBreak(gojo, st, pos, owner, expect);
                return false;
            }
            pay(gojo, st, expect);
            Combat.markCombat(gojo);
            if (owner != gojo) Combat.markCombat(owner);
            GojoTechnique.addCastDamage(gojo, expect);
        }
        tr.hold = cfg().infinityHoldTicks;
        tr.grav0 = Force.cutGravity(p);
        // The three fields of this type are zeroed while held. This type fizzles on release, so
        // they are not restored.
        if (p instanceof class_1668 powered) {
            powered.field_7599 = 0.0;
            powered.field_7600 = 0.0;
            powered.field_7601 = 0.0;
        }
        // Vanishing types are sent as stage 4, play no glitch sound, and are discarded at once.
        boolean vanishes = p instanceof class_1678;
        stats(gojo).projectileStops++;
        send(gojo, owner, pos, expect, vanishes ? 4 : stage(expect, st.load), 2);
        sound(gojo, pos, vanishes ? 0 : stage(expect, st.load), false);
        if (vanishes) p.method_31472();
        return true;
    }

    /** Projectiles that are discarded instead of dropped on release. */
    private static boolean fizzles(class_1676 p) {
        return p instanceof class_1668 || p instanceof RedOrbEntity
                || p instanceof class_1682 && !(p instanceof class_3857);
    }

    private static void release(Track tr) {
        class_1676 p = tr.p;
        // Marked done first, so a projectile removed during its hold still counts as finished.
        tr.hold = 0;
        if (p.method_31481()) return;
        if (fizzles(p)) {
            // Fizzling projectiles are sent as stage 4 with zero damage, then discarded.
            send(tr.gojo, p.method_24921(), p.method_5829().method_1005(), 0.0F, 4, 2);
            p.method_31472();
            return;
        }
        // All other projectiles drop in place, with their gravity state as it was before the hold.
        p.method_18799(class_243.field_1353);
        Force.restoreGravity(p, tr.grav0);
        p.field_6037 = true;
    }

    /** True for a projectile currently held on the server side. */
    public static boolean suspended(@Nullable class_1297 e) {
        // The client side never reports holding. An empty map skips the lookup.
        return e instanceof class_1676 p
                && !p.method_37908().field_9236 && !TRACK.isEmpty() && holding(p);
    }

    static void releaseOf(class_1309 gojo) {
        for (Track tr : new ArrayList<>(TRACK.values())) {
            if (tr.gojo != gojo) continue;
            if (tr.hold > 0) release(tr);
            TRACK.remove(tr.p);
        }
    }

    static void releaseAll() {
        for (Track tr : new ArrayList<>(TRACK.values())) {
            // Held projectiles are released first. The clear then also drops done and unheld
            // tracks.
            if (tr.hold > 0) release(tr);
        }
        TRACK.clear();
    }

    /**
     * Forgets all state without releasing held projectiles.
     */
    static void clear() {
        TRACK.clear();
        GOJOS.clear();
        STATS.clear();
    }

    public static boolean holding(class_1676 p) {
        Track tr = TRACK.get(p);
        return tr != null && tr.hold > 0;
    }

    /** Hold ticks left, or -1 when not held. */
    public static int holdLeft(class_1676 p) {
        Track tr = TRACK.get(p);
        return tr != null && tr.hold > 0 ? tr.hold : -1;
    }

    /** Gravity state stored in the entity's command tags, or null when unmarked. */
    public static Boolean gravityMark(class_1297 p) {
        // ng1 is checked first, so it wins if both tags are present.
        return p.method_5752().contains("quatero_gj_ng1") ? Boolean.TRUE
                : p.method_5752().contains("quatero_gj_ng0") ? Boolean.FALSE : null;
    }
}
