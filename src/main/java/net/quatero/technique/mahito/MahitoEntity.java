package net.quatero.technique.mahito;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.boss.SpecialCurse;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1543;
import net.minecraft.class_1640;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3988;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Mahito as an NPC special curse: Idle Transfiguration driven by
 * {@link MahitoNpcBrain}, with spirit form, shrinking, body forms, hunting
 * bodies for stock and his domain.
 */
public class MahitoEntity extends SpecialCurse {
    private static final RawAnimation NONE = RawAnimation.begin().thenLoop("animation.mahito.idle");

    /**
     * Per-instance memory, kept in a side map keyed by the entity's UUID rather
     * than on the entity itself.
     */
    public static final class Mem {
        /**
         * Stamps start at -HUGE so a gap test like "now - stamp >= gap" passes from the first
         * tick. 2^61 is about 2.3e18, so now + 2^61 stays far below Long.MAX_VALUE (about 9.2e18)
         * and the subtraction cannot overflow.
         */
        private static final long HUGE = 1L << 61;

        public long lastDomainAt = -HUGE;
        /** Last domain <em>attempt</em> (failed or not). Throttles the judgment so a
         *  blocked domain does not re-roll every tick. */
        public long domainTryAt = -HUGE;
        public long spiritEndAt = -1;
        public long spiritNextAt = -HUGE;
        public long shrinkNextAt = -HUGE;
        public long unshrinkAt = -1;
        public long legsOffAt = -1;
        public long wingsAt = -1;
        public long wingsOffAt = -1;
        public long huntNextAt = -HUGE;
        public long lastTouchAt = -HUGE;
        public long lastRangedAt = -HUGE;
        public long lastTauntAt = -HUGE;
        /** Last big hit taken, for reacting to a strong opponent (shrink). */
        public long bigHitAt = -HUGE;
        /** When he last left the hand form (-1 while he is in it). */
        public long handSince = -1;

        public int fightTicks;
        public int noTarget;
        public int holdH = -1, holdHFor, holdZ = -1, preyT;
        public boolean domainUsed, met;

        /** The body he is hunting; {@code null} when none. */
        @Nullable public UUID prey;

        /* ---- validation counters; not read by the AI ---- */
        public int statTouches, statHunts, statHuntTouches, statMorphs, statDrills, statFlicks, statRepels, statLegs, statWings, statShrinks, statForms, statWaves, statSpirits, statDomains, statFists, statTaunts;

        public int statFightTicks, statBandTicks, statCloseTicks, statFarTicks;

        /** When spirit form started/ended, so a duration can be measured. */
        public long spiritStartAt = -1, spiritEndedAt = -1;
    }

    /**
     * Static and shared by every Mahito, keyed by UUID. An entry outlives a chunk unload, so a
     * reloaded body with the same UUID finds its old timers. Entries are not saved, so a server
     * restart starts every Mahito with fresh memory.
     */
    static final Map<UUID, Mem> MEM = new HashMap<>();

    /**
     * Creates an entry on first lookup, so any UUID passed here stays in the map until it is
     * discarded or clearAll runs.
     */
    public static Mem mem(UUID u) { return MEM.computeIfAbsent(u, k -> new Mem()); }

    static void clearAll() { MEM.clear(); }

    private int skillCd = 10;
    /** Backoff after committing a touch, so he re-approaches instead of lunging in a row. */
    private int commitT, backoffT;
    /** Re-entry guard for evade, so successive hits do not re-roll every tick. */
    private int dodgeCd;
    private int repath, side = 1, sideT;
    /** Throttle subform switching so it does not cancel himself every tick. */
    private int formCd;
    private boolean stocked;
    /** Body to keep aiming at while the technique is busy; {@code null} otherwise. */
    @Nullable private net.minecraft.class_1309 aimFor;

    public MahitoEntity(class_1299<? extends MahitoEntity> type, class_1937 level) {
        super(type, level);
        TransfigConfig cfg = cfg();
        applyStats(cfg.mahitoNpcHp, cfg.mahitoNpcSpeed, cfg.mahitoNpcArmor, cfg.mahitoNpcXp);
    }

    static TransfigConfig cfg() { return MahitoModule.CONFIG; }

    /** Per-instance memory (side map, keyed by this entity's UUID). */
    public Mem mem() { return mem(method_5667()); }

    public static class_5132.class_5133 createAttributes() {
        TransfigConfig cfg = cfg();
        return net.minecraft.class_1588.method_26918()
                .method_26868(net.minecraft.class_5134.field_23716, cfg.mahitoNpcHp)
                .method_26868(net.minecraft.class_5134.field_23719, cfg.mahitoNpcSpeed)
                .method_26868(net.minecraft.class_5134.field_23721, cfg.mahitoNpcFist)
                .method_26868(net.minecraft.class_5134.field_23724, cfg.mahitoNpcArmor)
                .method_26868(net.minecraft.class_5134.field_23725, cfg.mahitoNpcToughness)
                .method_26868(net.minecraft.class_5134.field_23717, 40)
                .method_26868(net.minecraft.class_5134.field_23718, cfg.mahitoNpcKnockbackResist);
    }

    private MahitoNpcBrain.Tuning tn;

    MahitoNpcBrain.Tuning tn() {
        // The cached tuning is rebuilt only when the clamped aggro value changes. Aggro 1.5
        // compares as 1.0, and edits to other config values do not trigger a rebuild.
        if (tn == null || tn.aggro != net.minecraft.class_3532.method_15363(cfg().mahitoNpcAggro, 0F, 1F))
            tn = MahitoNpcBrain.tuning();
        return tn;
    }

    /**
     * Without a server this returns 0, so stamps taken off the server all read as tick 0.
     */
    long now() { var s = method_5682(); return s == null ? 0 : s.method_3780(); }

    /** Gives him Idle Transfiguration, the configured CE pool and his starting stock (server side). */
    public void ensureSetup() {
        if (method_37908().field_9236) return;
        TransfigConfig c = cfg();
        JujutsuData j = Techniques.data(this);
        if (j == null || !TransfigTechnique.ID.equals(j.technique)) {
            j = getAttachedOrCreate(Quatero.JUJUTSU);
            j.max = c.mahitoNpcCeMax;
            Techniques.set(this, TransfigTechnique.ID);
            j = Techniques.data(this);
        }
        // Config is re-applied every tick, so an edited CE max or regen reaches live entities
        // without respawning them.
        if (j != null && (j.max != c.mahitoNpcCeMax || j.regen != c.mahitoNpcCeRegen)) {
            j.max = c.mahitoNpcCeMax;
            j.regen = c.mahitoNpcCeRegen;
        }
        if (!stocked) {
            // This is set before the MahitoBreak check, so a skipped starting stock is skipped for
            // good for this body and is not retried on a later tick.
            stocked = true;
            // Under MahitoBreak the starting stock is skipped.
            if (MahitoBreak.on("npcsetup")) return;
            MahitoData st = Humans.data(this);
            // The fill cycles 0, 1, 2. For example, want = 5 on an empty stock gives [0, 1, 2, 0,
            // 1]. A stock already at or above want is left alone.
            int want = Math.min(c.mahitoNpcStartStock, c.mhStockMax);
            while (st.stock.size() < want) st.stock.add(st.stock.size() % 3);
        }
    }

    @Override public void method_5773() {
        if (!method_37908().field_9236) {
            ensureSetup();
            JujutsuData jz = Techniques.data(this);
            // Burnout is clamped to the configured cap before the base tick runs.
            if (jz != null && jz.burnout > cfg().mahitoNpcBurnoutTicks) jz.burnout = cfg().mahitoNpcBurnoutTicks;
        }
        super.method_5773();
    }

    @Override public class_4048 method_18377(class_4050 pose) {
        class_4048 dim = super.method_18377(pose);
        float scale = net.quatero.jujutsu.BodySize.scale(this);
        // A scale of exactly 1 keeps the base dimensions.
        return scale == 1.0F ? dim : dim.method_18383(scale);
    }

    /**
     * Drop the brain memory only when the body is truly gone. A chunk unload
     * keeps the memory.
     */
    @Override public void method_5650(class_1297.class_5529 reason) {
        if (!method_37908().field_9236 && reason.method_31486())
            MEM.remove(method_5667());
        super.method_5650(reason);
    }

    // Stage thresholds come from the config; entering the serious stage is announced.
    @Override protected float seriousAt() { return cfg().mahitoNpcSeriousAt; }
    @Override protected float climaxAt() { return cfg().mahitoNpcClimaxAt; }

    @Override protected void onStage(byte s, byte p, int rm) {
        if (p == 1) taunt("serious");
    }

    @Override public boolean shielded() {
        // Signing, domain open, in spirit form, or holding the domain cast.
        return Endonka.signing(this) || domainOpen()
                || Moves.inSpirit(this) || mem().holdZ >= 0;
    }

    @Override @Nullable public String shieldKey() { return "mahito"; }

    /** Asks his own domain, if any, to be released. */
    @Override protected void breakDomain() {
        Endonka en = Endonka.owned(method_5667());
        if (en != null) en.wantRelease = true;
    }

    @Override protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236) return;
        Mem m = mem();
        class_1309 t = method_5968();
        // 600 ticks without a living target, and with no domain of his own open, count as a real
        // leash. The reset repeats harmlessly on every later idle tick.
        if (t != null && t.method_5805()) m.noTarget = 0;
        else if (++m.noTarget > 600 && Endonka.owned(method_5667()) == null) {
            // Resetting fightTicks pushes the next domain back behind mahitoNpcDomainAfter again.
            m.fightTicks = 0; // leashed for real — fresh opener next time
            m.domainUsed = false; m.met = false;
        }
        if (dodgeCd > 0) dodgeCd--;
        if (formCd > 0) formCd--;
    }

    /** Records non-soul hits of at least {@code mahitoNpcShrinkHit}, which he answers by shrinking. */
    @Override public boolean method_5643(class_1282 src, float amt) {
        boolean hit = super.method_5643(src, amt);
        // Self-inflicted hits and soul hits never count. Since bigWound only looks back 2 ticks,
        // this stamp triggers a shrink at most twice, on the hit tick and the two after.
        if (hit && !method_37908().field_9236 && src.method_5529() != this
                && amt >= cfg().mahitoNpcShrinkHit && !Soul.isSoulHit(src))
            mem().bigHitAt = now();
        return hit;
    }

    /** Press and release a slot in the same tick. */
    void press(Technique.Slot s, boolean alt) {
        // A tap: down and up in one tick. alt picks the alternate action of the slot.
        Techniques.input(this, s, true, alt);
        Techniques.input(this, s, false, alt);
    }

    @Override
    protected void fight(class_1309 t) {
        if (method_37908().field_9236) return;
        ensureSetup();
        TransfigConfig c = cfg();
        Mem m = mem();
        long now = now();
        TransfigTechnique.St st = TransfigTechnique.state(this);
        JujutsuData j = Techniques.data(this);
        if (j == null) return;
        double d = method_5739(t);
        count(m, d);

        // First sight of a foe: greet him.
        if (!m.met) { m.met = true; taunt("meet"); }
        if (skillCd > 0) skillCd--;

        // A held repel is released once it has been held long enough.
        if (m.holdH >= 0) { holdH(t, st, m); return; }
        // Domain hold is a windup the human can read: hold, pose, release.
        if (m.holdZ >= 0) { holdZ(t, st, m, now); return; }
        // While signing a domain he stands still and faces the foe.
        if (Endonka.signing(this)) { stand(); face(t); return; }

        // While the technique is busy he only aims. aimFor keeps him turned to a hunted body
        // during its touch instead of swinging back to the foe.
        if (TransfigTechnique.INSTANCE.busy(this)) {
            // Keep aiming at the hunted body if there is one, else at the foe.
            var tgt = aimFor != null && aimFor.method_5805() ? aimFor : t;
            // During a dash only turn to face; otherwise aim and stop pathing.
            if (st.dashLeft > 0) face(tgt); else { aimAt(tgt); method_5942().method_6340(); }
            return;
        }
        aimFor = null;

        boolean amb = Moves.inSpirit(this);
        // The max(1) guard keeps a zero max health from dividing by zero.
        float frac = method_6032() / Math.max(1f, method_6063());

        // SPIRIT END — leave spirit form once its time is up, or note that it already ended.
        if (m.spiritEndAt >= 0 && (!amb || now >= m.spiritEndAt)) {
            if (amb) press(Technique.Slot.DOMAIN, true);
            // amb is re-read so the checks after this see him out of spirit form in the same tick.
            m.spiritEndAt = -1; m.spiritEndedAt = now; m.spiritNextAt = now + c.mahitoNpcSpiritCooldown; amb = Moves.inSpirit(this);
        }

        // SPIRIT — at low HP, off cooldown, and only if he can pay the cast.
        if (MahitoNpcBrain.wantSpirit(frac, c.mahitoNpcSpiritHp, now >= m.spiritNextAt && now >= st.spiritReady, amb)
                && j.ce >= j.cost(c.mhSpiritCost)) {
            press(Technique.Slot.DOMAIN, true);
            if (Moves.inSpirit(this)) { m.spiritEndAt = now + c.mahitoNpcSpiritTicks; m.spiritStartAt = now; m.statSpirits++; taunt("spirit"); return; }
            // A press that failed to enter spirit form is retried after 100 ticks, not on the next
            // tick.
            m.spiritNextAt = now + 100;
        }

        // DOMAIN — judged by the brain, at most once every 100 ticks.
        if (!amb && tryDomain(t, m, j, now, d, frac)) return;

        // SHRINK — a big hit triggers it; while shrunk he keeps his distance.
        if (Moves.shrunk(this)) { shrunkTick(t, m, st, now); return; }
        Technique fc = Techniques.home(t);
        boolean foeBusy = fc != null && fc.busy(t);
        // Example: hit at tick 100 with health under 90 % gives a wound on ticks 100 to 102 only.
        boolean bigWound = now - m.bigHitAt <= 2 && frac < 0.9F;
        if (MahitoNpcBrain.wantShrink(bigWound, foeBusy, d, now >= m.shrinkNextAt && now >= st.shrinkReady,
                amb, false)) {
            press(Technique.Slot.SKILL_3, true);
            if (Moves.shrunk(this)) {
                m.shrinkNextAt = now + c.mahitoNpcShrinkCooldown; m.unshrinkAt = now + c.mahitoNpcShrinkTicks;
                m.statShrinks++; shrunkTick(t, m, st, now); return;
            }
            // A shrink that did not take is retried after 40 ticks.
            m.shrinkNextAt = now + 40;
        }

        // FORMS — legs and wings are handled before anything else.
        if (forms(t, m, st, now, d, amb)) return;

        // HUNT — go after a body to transfigure.
        if (!amb && hunt(t, m, st, now)) return;

        // SKILLS — rate-limited so the form cycle stays visibly slow.
        if (skillCd <= 0) {
            // This is the default gap after a move fires. A successful ranged move raises it to 8,
            // and a pick that failed to fire raises it to 6.
            skillCd = 4;
            if (useMove(t, m, st, j, now, d, amb)) return;
        }

        move(t, m, st, now, d, amb);
    }

    /** Classify his own fight for the validation report. */
    private void count(Mem m, double d) {
        // Close is under 2.2 and band is 2.2 to 12. Far is above 16, so 12 to 16 counts as
        // neither. statFightTicks is never reset, unlike fightTicks.
        m.fightTicks++; m.statFightTicks++;
        if (d < 2.2) m.statCloseTicks++;
        else if (d <= 12) m.statBandTicks++;
        if (d > 16) m.statFarTicks++;
    }

    private void stand() {
        var nav = method_5942();
        // Stop pathing and, on the ground, bleed off horizontal speed.
        nav.method_6340();
        // Each call halves horizontal speed on the ground and leaves vertical speed alone.
        if (method_24828()) method_18799(method_18798().method_18805(0.5, 1.0, 0.5));
    }

    /** Aim at the centre of a foe's bounding box. */
    void aimAt(class_1309 t) { aimAt(t.method_5829().method_1005()); }

    /** Turn body, head and pitch towards a point, measured from the eyes. */
    void aimAt(class_243 at) {
        class_243 to = at.method_1020(method_33571());
        // atan2(z, x) in degrees minus 90 gives the game's yaw, where 0 faces +Z. For a point
        // straight along +Z: 90 - 90 = 0. Pitch is negated, so a point above gives a negative
        // (upward) pitch.
        float yaw = (float) (net.minecraft.class_3532.method_15349(to.field_1350, to.field_1352) * (180 / Math.PI)) - 90;
        float pitch = (float) -(net.minecraft.class_3532.method_15349(to.field_1351,
                Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350)) * (180 / Math.PI));
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(pitch);
    }

    /**
     * Everything {@link MahitoNpcBrain#pick} reads, gathered here because only the entity
     * can see it.
     */
    MahitoNpcBrain.View view(class_1309 t, TransfigTechnique.St st, long now, double d, boolean amb) {
        TransfigConfig c = cfg();
        MahitoNpcBrain.Tuning tn = tn();
        Mem m = mem();
        MahitoNpcBrain.View v = new MahitoNpcBrain.View();
        v.d = d;
        v.see = method_6057(t);
        v.ground = method_24828();
        v.spirit = amb;
        v.stock = Humans.stock(this);
        v.active = Humans.activeUnits(this);
        v.cap = Humans.cap(this);
        // His legs answer further out, so judge against whichever of the two he holds.
        v.reach = (now < st.reachUntil ? c.mhLegsReach : c.mhTouchReach) + (amb ? 0.6 : 0) + t.method_17681() / 2;
        // In spirit form the touch gap is not enforced.
        v.touchReady = now >= st.touchReady && st.touchAt < 0 && (amb || now - m.lastTouchAt >= tn.touchGap)
            && !MahitoBreak.on("npctouch");
        v.legsReady = now >= st.legsReady && now >= st.formGuard
            && !Moves.legsOn(st, now) && !Moves.wingsOn(st, now);
        // Drill and flick share lastRangedAt. A drill needs 30 ticks since any ranged move, a
        // flick 20.
        v.drillReady = now >= st.drillReady && st.drillAt < 0 && now - m.lastRangedAt >= 30;
        v.flickReady = now >= st.flickReady && now - m.lastRangedAt >= 20;
        v.repelReady = now >= st.repelReady && st.hDown < 0;
        v.waveReady = now >= st.waveReady;

        // Count foes within 11 blocks inside a 28° cone towards the target.
        class_243 fwd = t.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
        // With the foe straight above or below there is no horizontal heading, so his own facing
        // is used instead.
        class_243 to = fwd.method_1027() < 1.0e-4 ? class_243.method_1030(0, method_36454()) : fwd.method_1029();
        // cos 28° is about 0.883. A unit offset whose dot with the heading reaches this lies
        // within 28° of it.
        double cone = Math.cos(Math.toRadians(28));
        // The box is 11 wide each way and 3 high. The distance test below trims its corners, and
        // the target itself passes foe() and is counted.
        for (class_1309 e : method_37908().method_8390(class_1309.class,
                method_5829().method_1009(11, 3, 11), e -> foe(e, t))) {
            class_243 off = e.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
            double od = off.method_1033();
            // Bodies almost exactly at his position have no direction, so they always count.
            if (od <= 11 && (od < 1.0e-3 || off.method_1021(1 / od).method_1026(to) >= cone))
                v.group++;
        }
        return v;
    }

    /** Whether {@code e} is a foe he would answer: the target, a mob targeting him, or any
     *  monster other than Mahito, provided he may affect it. */
    boolean foe(class_1309 e, class_1309 t) {
        if (e == this || !e.method_5805() || e.method_7325()) return false;
        // Transfigured bodies tied to his UUID are never foes.
        if (e instanceof TransfiguredEntity te && method_5667().equals(te.method_6139())) return false;
        if (e == t || (e instanceof class_1308 mob && mob.method_5968() == this)
                || (e instanceof net.minecraft.class_1569 && !(e instanceof MahitoEntity)))
            return Techniques.canAffect(this, e, true);
        return false;
    }

    /** Take the move the brain picks. Returns whether one fired. */
    private boolean useMove(class_1309 t, Mem m, TransfigTechnique.St st, JujutsuData j, long now, double d, boolean amb) {
        TransfigConfig c = cfg();
        MahitoNpcBrain.Move mv = MahitoNpcBrain.pick(view(t, st, now, d, amb), c);
        switch (mv) {
            case NONE:
                return false;
            case TOUCH:
                aimAt(t); press(Technique.Slot.SKILL_1, false);
                // A touch that started skips backoff in spirit form, where he keeps brawling
                // close.
                if (st.touchAt >= 0) { m.statTouches++; m.lastTouchAt = now; commitT = 0; backoffT = amb ? 0 : tn().backoffMax; return true; }
                break;
            case LEGS:
                aimAt(t); press(Technique.Slot.SKILL_3, false);
                // Legs count as used if they came on or a dash started. He drops them 70 ticks
                // later.
                if (Moves.legsOn(st, now) || st.dashLeft > 0) { m.statLegs++; m.legsOffAt = now + 70; return true; }
                break;
            case WAVE:
                aimAt(t);
                // Success is detected by the wave cooldown changing across the press.
                long w = st.waveReady;
                press(Technique.Slot.SKILL_3, true);
                if (st.waveReady != w) { m.statWaves++; return true; }
                break;
            case FLICK:
                // Aimed just above his feet.
                aimAt(t.method_19538().method_1031(0, 0.2, 0));
                // A flick spends a soul, so a drop in stock is the sign that it fired.
                int sb = Humans.stock(this);
                press(Technique.Slot.SKILL_1, true);
                if (Humans.stock(this) < sb) { m.statFlicks++; m.lastRangedAt = now; skillCd = 8; return true; }
                break;
            case DRILL:
                aimAt(t); press(Technique.Slot.SKILL_2, true);
                if (st.drillAt >= 0) { m.statDrills++; m.lastRangedAt = now; skillCd = 8; return true; }
                break;
            case REPEL:
                face(t);
                // Hold the repel long enough to fuse the wanted number of souls.
                Techniques.input(this, Technique.Slot.SKILL_4, true, false);
                if (st.hDown >= 0) {
                    int want = net.minecraft.class_3532.method_15340(c.mahitoNpcRepelSouls,
                        2, Math.min(c.mhFuseMax, Humans.stock(this)));
                    // Example: tap 10, every 5, want 4 gives 10 + 5·2 + 1 = 21 ticks held.
                    m.holdH = 0; m.holdHFor = c.mhFuseTap + c.mhFuseEvery * (want - 2) + 1;
                    return true;
                }
                break;
            default:
                break;
        }
        // Reached only when the picked move did not fire.
        skillCd = 6;
        return false;
    }

    /** Keep the repel held until {@code holdHFor} ticks have passed, then release it. */
    private void holdH(class_1309 t, TransfigTechnique.St st, Mem m) {
        stand();
        face(t);
        // If the technique dropped the hold itself, stop waiting and do not release.
        if (st.hDown < 0) { m.holdH = -1; return; }
        if (++m.holdH < m.holdHFor) return;
        // The release counts as a repel only if the global Fuse.repels counter moved.
        int before = Fuse.repels;
        Techniques.input(this, Technique.Slot.SKILL_4, false, false);
        if (Fuse.repels != before) m.statRepels++;
        m.holdH = -1;
        skillCd = 10;
    }

    /** Whether {@code t} is worth a domain: a player not in creative or spectator; otherwise
     *  a jujutsu NPC, a boss, or anything with enough max health. */
    static boolean strong(class_1309 t) {
        if (t instanceof class_1657 pl) return !pl.method_7337() && !pl.method_7325();
        return t instanceof net.quatero.entity.JujutsuNpc || net.quatero.combat.Balance.bossClass(t) || t.method_6063() >= cfg().mahitoNpcDomainMinHp;
    }

    /** Start the domain: press {@code DOMAIN} and hold it; {@link #holdZ} releases it. */
    private boolean tryDomain(class_1309 t, Mem m, JujutsuData j, long now, double d, float frac) {
        TransfigConfig c = cfg();
        // Both a blocked and a started attempt are stamped. A failed judgment or a lack of CE or
        // burnout is not, so those are re-checked every tick.
        if (now - m.domainTryAt < 100) return false;
        if (j.burnout > 0 || j.ce < j.cost(c.mhDomainCost)) return false;
        if (!MahitoNpcBrain.wantDomain(strong(t), Endonka.sukunaHolder(t), m.domainUsed, now - m.lastDomainAt,
                c.mahitoNpcDomainCooldown, m.fightTicks, c.mahitoNpcDomainAfter, frac, c.mahitoNpcDomainHp,
                d, c.mahitoNpcDomainRange, method_6057(t))) return false;
        // Blocked: stamp the attempt so it is re-judged later, not every tick.
        if (Endonka.blocked(this)) { m.domainTryAt = now; return false; }
        m.domainTryAt = now;
        aimAt(t);
        Techniques.input(this, Technique.Slot.DOMAIN, true, false);
        // 0 starts the windup. holdZ counts the ticks held, and -1 means no hold.
        m.holdZ = 0;
        return true;
    }

    /** Hold the domain cast until it is signing or has been held {@code mhDomainHold} + 3
     *  ticks, then release. */
    private void holdZ(class_1309 t, TransfigTechnique.St st, Mem m, long now) {
        stand();
        face(t);
        m.holdZ++;
        boolean signing = Endonka.signing(this);
        // Let go once signing, or give up after the hold has run out.
        if (signing || m.holdZ > cfg().mhDomainHold + 3) {
            Techniques.input(this, Technique.Slot.DOMAIN, false, false);
            m.holdZ = -1;
            if (signing) {
                m.domainUsed = true; m.lastDomainAt = now; m.statDomains++;
                taunt("domain");
            }
        }
    }

    /** While shrunk: grow back once the shrink time is up, otherwise keep away from the foe. */
    private void shrunkTick(class_1309 t, Mem m, TransfigTechnique.St st, long now) {
        if (now >= m.unshrinkAt) {
            // Growing back needs the shrink cooldown over. Until then he stays small and keeps
            // retreating.
            if (now >= st.shrinkReady) press(Technique.Slot.SKILL_3, true);
            if (!Moves.shrunk(this)) { m.unshrinkAt = -1; return; }
        }
        face(t);
        // Keep away from him while small.
        if (--repath <= 0) { repath = 4; moveAway(t, 1.3); }
    }

    /** Body forms. Returns {@code true} while one of them demands the tick. */
    private boolean forms(class_1309 t, Mem m, TransfigTechnique.St st, long now, double d, boolean amb) {
        boolean legs = Moves.legsOn(st, now), wings = Moves.wingsOn(st, now);
        // Drop the legs once their time is up, or in spirit form.
        if (legs && now >= st.formGuard && (now >= m.legsOffAt || amb)) {
            press(Technique.Slot.SKILL_3, false);
            return false;
        }
        // Fold the wings once back on the ground and their time is up.
        if (wings && method_24828() && now >= st.formGuard && now >= m.wingsOffAt) {
            press(Technique.Slot.SKILL_3, false);
            return false;
        }
        // Pending wing jump: wait for the hop, then open the wings in the air.
        if (m.wingsAt >= 0) {
            if (now < m.wingsAt) { face(t); return true; }
            m.wingsAt = -1;
            // If he already landed, or a form came on meanwhile, the hop is spent without wings.
            if (!method_24828() && !legs && !wings && now >= st.formGuard) {
                // Re-aim before committing: the foe may have moved since the hop.
                aimAt(t);
                press(Technique.Slot.SKILL_3, false);
                if (Moves.wingsOn(st, now)) { m.statWings++; m.wingsOffAt = now + 40; return true; }
            }
            return false;
        }
        if (amb || legs || wings || now < st.formGuard) return false;
        double dy = t.method_23318() - method_23318();
        double flat = Math.hypot(t.method_23317() - method_23317(), t.method_23321() - method_23321());
        // Foe well above and close: hop towards him and open wings a few ticks later.
        if (method_24828() && dy >= 2.8 && flat <= 9 && now >= st.legsReady) {
            aimAt(t);
            // A 0.2 push along his facing plus 0.5 upward.
            class_243 fa = class_243.method_1030(0, method_36454()).method_1021(0.2);
            method_18800(fa.field_1352, 0.5, fa.field_1350);
            field_6007 = true; field_6037 = true; method_5942().method_6340();
            m.wingsAt = now + 3; return true;
        }
        // Falling: open the wings.
        if (!method_24828() && field_6017 > 5 && now >= st.legsReady) {
            press(Technique.Slot.SKILL_3, false);
            if (Moves.wingsOn(st, now)) { m.statWings++; m.wingsOffAt = now + 30; return true; }
        }
        return false;
    }

    /** Whether {@code e} is a body worth eating: a living, not-yet-transfigured
     *  creature he could actually affect, within its hunt range. */
    boolean preyFor(class_1309 e, class_1309 t) {
        if (e == t || !e.method_5805() || !TransfigTechnique.transfigurable(e) || Humans.morphing(e)
                || !Techniques.canAffect(this, e, false)) return false;
        // Villagers, illagers and witches use the hunt range; other monsters the mob range.
        double r = (e instanceof class_3988 || e instanceof class_1543
            || e instanceof class_1640) ? cfg().mahitoNpcHuntRange
            : e instanceof net.minecraft.class_1569 ? cfg().mahitoNpcHuntMobRange : -1;
        return r > 0 && method_5858(e) <= r * r;
    }

    /**
     * Hunt a nearby body to transfigure. Returns whether the tick is spent on it.
     */
    private boolean hunt(class_1309 t, Mem m, TransfigTechnique.St st, long now) {
        TransfigConfig c = cfg();
        if (m.prey != null) {
            // The prey is looked up by UUID in his own world. If that lookup finds nothing, the
            // body counts as gone.
            class_1309 e = method_37908() instanceof net.minecraft.class_3218 w && w.method_14190(m.prey) instanceof class_1309 pl ? pl : null;
            boolean eaten = e != null && Humans.morphing(e);
            // Give up on a body that is gone, dead, already morphing, no longer
            // transfigurable, or chased for too long.
            if (e == null || !e.method_5805() || eaten || !TransfigTechnique.transfigurable(e)
                    || ++m.preyT > c.mahitoNpcHuntGiveUp) {
                if (eaten) { m.statMorphs++; taunt("morph"); }
                m.prey = null; m.huntNextAt = now + c.mahitoNpcHuntGap;
                return false;
            }
            // The 0.2 margin makes him touch from just inside reach, not at its very edge.
            if (method_5739(e) <= c.mhTouchReach + e.method_17681() / 2 - 0.2 && now >= st.touchReady
                    && st.touchAt < 0 && !MahitoBreak.on("npctouch")) {
                aimAt(e); method_5942().method_6340();
                press(Technique.Slot.SKILL_1, false);
                if (st.touchAt >= 0) { m.statHuntTouches++; aimFor = e; }
                // The tick is spent even if the touch did not start, and it is retried next tick.
                return true;
            }
            method_5988().method_6226(e, 30, 30);
            if (--repath <= 0) { repath = 4; method_5942().method_6335(e, 1.25); }
            return true;
        }
        // Whether there is room for another soul, in stock or in the field.
        boolean spaceOn = Humans.stock(this) < c.mhStockMax || Humans.activeUnits(this) < Humans.cap(this);
        // The scan runs on one tick in ten, and never while he is owned.
        if (!c.mahitoNpcHunt || owned() || now < m.huntNextAt || field_6012 % 10 != 0) return false;
        class_1309 pick = null; double best = Double.MAX_VALUE;
        // The box uses the larger of the two ranges. preyFor then trims each body to its own
        // range.
        double range = Math.max(c.mahitoNpcHuntRange, c.mahitoNpcHuntMobRange);
        for (var e : method_37908().method_8390(class_1308.class,
                method_5829().method_1009(range, 4, range), e -> preyFor(e, t))) {
            double dd = method_5858(e);
            if (dd < best && method_6057(e)) { best = dd; pick = e; }
        }
        float frac = method_6032() / Math.max(1f, method_6063());
        if (!MahitoNpcBrain.wantHunt(pick == null ? -1 : Math.sqrt(best), range, spaceOn ? 1 : 0, frac, true, Moves.inSpirit(this))) {
            // A body was in view but declined, so the next scan comes 20 ticks later.
            if (pick != null) m.huntNextAt = now + 20; // retry soon rather than after the full gap
            return false;
        }
        m.prey = pick.method_5667(); m.preyT = 0; m.statHunts++;
        // 0 makes the next hunting tick path at once.
        repath = 0; return true;
    }

    /**
     * Switch to the wanted subform when ready; counts successful switches to
     * any form other than the hand.
     */
    private void wantForm(TransfigTechnique.St st, TransfigTechnique.Form want, long now) {
        if (st.form == want || formCd > 0 || now < st.formReady) return;
        press(Technique.Slot.SKILL_2, false);
        formCd = 3;
        // One press per call. If that does not reach the wanted form, the next call presses again
        // once formCd runs out. Returning to the hand is not counted.
        if (st.form != want || want == TransfigTechnique.Form.HAND) return;
        mem().statForms++;
    }

    /** Stand, face the foe and swing whichever body is held while within combo reach. */
    private void brawl(class_1309 t, double d) {
        face(t);
        method_5942().method_6340();
        net.quatero.combat.Combat.Weapon w = net.quatero.combat.Combat.WEAPON.apply(this);
        // Comboreach plus whatever reach his held weapon adds.
        if (d <= net.quatero.Quatero.CONFIG.comboReach + (w == null ? 0 : w.reachAdd())) {
            net.quatero.combat.Combat.input(this, net.quatero.combat.Combat.Move.ATTACK, 0, false);
            // Counted about once per 10 ticks, not per swing.
            if (field_6012 % 10 == 0) mem().statFists++;
        }
    }

    private void move(class_1309 t, Mem m, TransfigTechnique.St st, long now, double d, boolean amb) {
        MahitoNpcBrain.Tuning tn = tn();
        method_5988().method_6226(t, 30, 30);
        if (amb) {
            // Spirit form: close in and brawl.
            if (d > 3.4) {
                if (--repath <= 0) { repath = 3; method_5942().method_6335(t, 1.25); }
            } else brawl(t, d);
            return;
        }
        boolean canTouch = now >= st.touchReady && now - m.lastTouchAt >= tn.touchGap && !MahitoBreak.on("npctouch");

        // Backoff after a touch: step away before re-approaching.
        if (backoffT > 0) {
            backoffT--;
            // Dodge when the foe is on top of him during the backoff.
            if (d < 2.0 && dodgeCd == 0) {
                Combat.State cs = Combat.peek(this);
                if (cs == null || cs.dodgeCd == 0) {
                    JujutsuNpc.dodge(this, t, 0);
                    dodgeCd = 60; // 3 s
                }
            }
            if (--repath <= 0) { repath = 3; moveAway(t, 1.15); }
            return;
        }

        // Up close with no touch ready: pick a melee form and brawl.
        if (d < 2.4 && !canTouch) {
            // The target counts too, so two or more foes within 3.5 blocks means at least one more
            // besides him.
            int group = 0; for (var e : method_37908().method_8390(class_1309.class, method_5829().method_1009(3.5, 2, 3.5), e -> foe(e, t))) group++;
            wantForm(st, group >= 2 ? TransfigTechnique.Form.BLADE : TransfigTechnique.Form.MACE, now);
            // Clearing handSince restarts the 40-tick count toward the hand after brawling.
            m.handSince = -1; brawl(t, d); return;
        }

        // Return to the hand after 40 ticks in another form.
        if (st.form != TransfigTechnique.Form.HAND) {
            if (m.handSince < 0) m.handSince = now;
            if (now - m.handSince >= 40) wantForm(st, TransfigTechnique.Form.HAND, now);
        } else m.handSince = -1;

        // APPROACH for a touch; after too long committed, back off instead.
        if (canTouch && d <= tn.rangeMax + 4 && method_6057(t)) {
            // Chasing longer than commitMax is treated like a spent touch: stamping lastTouchAt
            // makes touchGap apply before the next try.
            if (++commitT > tn.commitMax) {
                commitT = 0; backoffT = tn.backoffMax; m.lastTouchAt = now; return;
            }
            if (--repath <= 0) { repath = 3; method_5942().method_6335(t, 1.25); }
            return;
        }
        commitT = 0;
        if (d > tn.rangeMax + 4 || !method_6057(t)) {
            if (--repath <= 0) { repath = 5; method_5942().method_6335(t, 1.05); }
            return;
        }
        if (d > tn.rangeMax) { if (--repath <= 0) { repath = 5; method_5942().method_6335(t, 0.95); } return; }
        // too close between touches: keep distance, do not hug
        if (d < tn.rangeMin) { if (--repath <= 0) { repath = 4; moveAway(t, 1); } return; }
        // orbit for variety, then re-path when due
        if (--sideT <= 0) { sideT = 40 + field_5974.method_43048(40); side = field_5974.method_43056() ? 1 : -1; }
        if (--repath > 0) return;
        repath = 10;
        class_243 toMe = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
        // Standing on the foe gives no heading to orbit from.
        if (toMe.method_1027() < 1.0e-3) return;
        // Example: 5 blocks east of the foe, side 1, band 5: angle 0.45 rad puts the goal at about
        // (4.50, 0, 2.17) from the foe.
        double band = Math.max(tn.rangeMin, Math.min(tn.rangeMax, toMe.method_1033()));
        double ang = Math.atan2(toMe.field_1350, toMe.field_1352) + side * 0.45;
        class_243 goal = t.method_19538().method_1031(Math.cos(ang) * band, 0, Math.sin(ang) * band);
        // The goal keeps the foe's height.
        method_5942().method_6337(goal.field_1352, goal.field_1351, goal.field_1350, 0.8);
    }

    /** Step away from {@code t}, offset sideways by the strafe side. */
    private void moveAway(class_1309 t, double speed) {
        class_243 away = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
        // Standing on the foe, he retreats along +X.
        if (away.method_1027() < 1.0e-4) away = new class_243(1, 0, 0);
        away = away.method_1029();
        // The goal is 5 blocks straight out plus 1.5 blocks sideways on the strafe side.
        class_243 goal = method_19538().method_1019(away.method_1021(5))
            .method_1019(new class_243(-away.field_1350, 0, away.field_1352).method_1021(side * 1.5));
        method_5942().method_6337(goal.field_1352, goal.field_1351, goal.field_1350, speed);
    }

    /** Release any held input and drop the hunt and touch backoff. */
    @Override protected void disengage() {
        Mem m = mem();
        // Held inputs are let go so no slot stays pressed after the fight.
        if (m.holdH >= 0) { Techniques.input(this, Technique.Slot.SKILL_4, false, false); m.holdH = -1; }
        if (m.holdZ >= 0) { Techniques.input(this, Technique.Slot.DOMAIN, false, false); m.holdZ = -1; }
        m.prey = null;
        commitT = 0; backoffT = 0;
    }

    /**
     * Show a line above the hotbar of players within 32 blocks. Rate-limited, and
     * each line has two variants picked at random.
     */
    void taunt(String key) {
        if (!cfg().mahitoNpcTaunts || owned() || !(method_37908() instanceof net.minecraft.class_3218 w)) return;
        Mem m = mem();
        long now = now();
        // The stamp is taken only when a line is actually sent, so a suppressed key does not delay
        // the next one.
        if (now - m.lastTauntAt < 80) return; // 4 s between lines
        m.lastTauntAt = now; m.statTaunts++;
        net.minecraft.class_5250 line = net.minecraft.class_2561.method_43471(
            "msg.quatero.mahito_npc." + key + "." + field_5974.method_43048(2));
        net.minecraft.class_5250 msg = net.minecraft.class_2561.method_43469("msg.quatero.mahito_npc.say",
            new Object[]{ method_5476(), line });
        // 1024 is 32 squared, since squared distances are compared.
        for (var pl : w.method_18766(p -> p.method_5858(this) < 1024)) pl.method_7353(msg, true);
    }

    // ---- persistence: brain state that must survive reload ----
    @Override public void method_5652(net.minecraft.class_2487 tag) {
        super.method_5652(tag);
        // Only this flag is saved. Everything in Mem starts fresh after a restart.
        tag.method_10556("MahitoStocked", stocked);
    }

    @Override public void method_5749(net.minecraft.class_2487 tag) {
        super.method_5749(tag);
        // A tag without this key reads as false, so such a body is given its starting stock again.
        stocked = tag.method_10577("MahitoStocked");
    }

    /**
     * Every action and death play the same idle loop.
     */
    @Override protected software.bernie.geckolib.core.animation.RawAnimation animation(byte act, boolean parry) { return NONE; }

    @Override protected software.bernie.geckolib.core.animation.RawAnimation death() { return NONE; }
}
