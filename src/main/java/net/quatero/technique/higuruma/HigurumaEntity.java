package net.quatero.technique.higuruma;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.combat.Fb1231Break;
import net.quatero.combat.Fb1232Break;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1400;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3988;
import net.minecraft.class_5132;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Higuruma's NPC. Opens his Court on a defendant, carries out the sentence with the sword, and
 * otherwise fights with the gavel techniques at range.
 */
public class HigurumaEntity extends JujutsuNpc {
    /**
     * What it remembers between ticks. Kept in a static map keyed by UUID rather than on the
     * entity.
     */
    public static final class Mem {
        public final Map<UUID, HigurumaNpcBrain.Trial> trials = new HashMap<>();

        // Far in the past, so the first attempt is never held back by a cooldown.
        public long lastDomainEnd = -2305843009213693952L, domainTryAt = -2305843009213693952L,
                lastStrikeAt = -2305843009213693952L, lastThrowAt = -2305843009213693952L;
        public int fightTicks, noTarget, strikes;
        /** The open court it is holding, if any. */
        @Nullable public Court court;
        /** Who it carries the sword for. Null = nobody. */
        @Nullable public UUID condemned;

        // Observable counters of what it actually did.
        public int statStrikes, statHeavy, statBigOn, statThrows, statBigThrows,
                statPounds, statSmashes, statDomains, statSwordCuts,
                statExecutions, statSpared, statRetrials, statFists;

        /** Ticks with a target, and where that target was relative to him. */
        public int statFightTicks, statBandTicks, statCloseTicks, statFarTicks;

        /** Why it let the last one go. */
        @Nullable
        public String lastSpare;
    }

    /**
     * Shared by every instance. An entry leaves only through clearAll, or when method_5650 runs on
     * the server with a reason whose method_31486() is true.
     */
    static final Map<UUID, Mem> MEM = new HashMap<>();

    /**
     * Creates the entry on first lookup, so reading a UUID's memory also adds it.
     */
    public static Mem mem(UUID u) {
        return MEM.computeIfAbsent(u, k -> new Mem());
    }

    static void clearAll() {
        MEM.clear();
    }

    private int skillCd = 10;
    private int commitT, backoffT, dodgeCd, swordCd;
    /** Close in and fight hand to hand this tick: target locked, no sword out, no court, gavel unusable. */
    private boolean closeNow;
    /** Cached tuning, rebuilt when the configured aggro changes. */
    private HigurumaNpcBrain.Tuning tn;

    static SentencingConfig cfg() {return HigurumaModule.CONFIG;}

    public Mem mem() {return mem(method_5667());}

    @Override
    protected QuateroConfig.CombatProfile profile() {return cfg().higurumaNpcStats;}

    public static class_5132.class_5133 createAttributes() {
        return baseAttributes(HigurumaModule.CONFIG.higurumaNpcStats, 40.0);
    }

    public HigurumaEntity(class_1299<? extends HigurumaEntity> type, class_1937 world) {
        super(type, world);
    }

    private HigurumaNpcBrain.Tuning tn() {
        // Built on first use, and rebuilt whenever tn.aggro differs from the configured aggro
        // clamped to 0..1.
        if(tn == null || tn.aggro != class_3532.method_15363(cfg().higurumaNpcAggro, 0, 1))
            tn = HigurumaNpcBrain.tuning();
        return tn;
    }

    protected void method_5959() {
        field_6201.method_6277(0, new class_1347(this));
        field_6185.method_6277(1, new class_1399(this));
        field_6185.method_6277(2, new TargetAttackersGoal(this));
        field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));

        // Hold still while a court or a technique is running, then the sword.
        field_6201.method_6277(1, new HoldGoal());
        field_6201.method_6277(2, new ExecuteGoal());

        field_6201.method_6277(5, new SkillGoal());
        // Melee only when closeNow says the gavel and the sword are out of play.
        field_6201.method_6277(6, new CombatGoal(this, 1.15, Quatero.CONFIG.comboReach, profile()) {
            public boolean method_6264() {return closeNow && super.method_6264();}
            public boolean method_6266() {return closeNow && super.method_6266();}
        });
        field_6201.method_6277(7, new RangeGoal());
        field_6201.method_6277(8, new class_1394(this, 0.8));
        field_6201.method_6277(9, new class_1361(this, class_1657.class, 8));
        field_6201.method_6277(10, new class_1376(this));
    }

    /**
     * Gives him his CE and technique on the server. Only once: nothing happens if the jujutsu
     * data is already attached.
     */
    public void ensureSetup() {
        if(method_37908().field_9236) return;
        if(HgBreak.on("npcsetup")) return;
        if(!hasAttached(Quatero.JUJUTSU)) {
            var d = getAttachedOrCreate(Quatero.JUJUTSU);
            d.max = cfg().higurumaNpcCeMax;
            Techniques.set(this, SentencingTechnique.ID);
        }
    }

    @Override
    public void method_5773() {
        ensureSetup();
        super.method_5773();
    }

    boolean mine() {return Techniques.home(this) == SentencingTechnique.INSTANCE;}

    /** Server tick count, 0 without a server. */
    long now() {var s = method_5682(); return s == null ? 0 : s.method_3780();}

    @Override
    public void method_5650(class_1297.class_5529 reason) {
        if(!method_37908().field_9236 && reason.method_31486()) MEM.remove(method_5667());
        super.method_5650(reason);
    }

    protected void method_5958() {
        super.method_5958();
        if(method_37908().field_9236) return;
        var m = mem();
        class_1309 t = method_5968();
        boolean locked = t != null && t.method_5805() && t.method_37908() == method_37908();
        if(locked) {
            m.fightTicks++;
            m.noTarget = 0;
            m.statFightTicks++;
            double d = method_5739(t);
            // Distance buckets: under 2.2 is close, 2.2 to 12 is band, over 16 is far. Between 12
            // and 16 only statFightTicks grows.
            if(d < 2.2)      m.statCloseTicks++;
            else if(d <= 12) m.statBandTicks++;
            if(d > 16)       m.statFarTicks++;
        }
        // Forget the fight only after a long stretch without a target and with no court of his own.
        else if(++m.noTarget > 600 && Court.owned(method_5667()) == null) {
            m.fightTicks = 0;
            m.trials.clear();
        }
        if(dodgeCd > 0) dodgeCd--;
        if(swordCd > 0) swordCd--;

        // Must run before closeNow is worked out, because a verdict here can draw or sheathe the
        // sword, and closeNow reads swordReady.
        trackCourt(m);

        JujutsuData jd = Techniques.data(this);
        closeNow = locked && !Penalties.swordReady(this) && Court.of(this) == null
                && (jd == null || !mine() || jd.ce < cfg().hgGavelCost || Penalties.confiscated(this));
        // Counted only on ticks where field_6012 is a multiple of 20, so one unit is 20 ticks of
        // hand-to-hand.
        if(closeNow && field_6012 % 20 == 0) m.statFists++;
    }

    /** A court of his is tracked while it stands; when it ends, the trial is recorded and the sentence decided. */
    private void trackCourt(Mem m) {
        Court c = Court.owned(method_5667());
        if(c != null) { m.court = c; return; }
        var gone = m.court;
        if(gone == null) return;
        m.court = null;

        long at = now();
        // A court that ends before CLOSING, or without an outcome, is still recorded, with closed
        // = false.
        boolean closed = gone.phase == Court.Phase.CLOSING && gone.outcome != null;
        // One trial per defendant: a later court replaces the earlier record.
        m.trials.put(gone.defendant, new HigurumaNpcBrain.Trial(closed, gone.outcome, gone.prosecutorRetried, at));
        // Set for every ending court, closed or not, so any court starts the Domain cooldown.
        m.lastDomainEnd = at;

        if(!closed || gone.outcome != Verdicts.Outcome.GUILTY) return;
        if(Penalties.sword(this) == null) return;
        var p = find(gone.defendant);
        boolean villager = p instanceof class_3988 || (p != null && Deeds.civilian(p));
        if(HigurumaNpcBrain.spare(villager, gone.charge != null && gone.charge.selfDefence,
                cfg().higurumaNpcSpareVillagers, cfg().higurumaNpcSpareSelfDefence)) {
            // A spared defendant gets the sword sheathed if it was drawn, and is dropped as
            // target.
            if(Penalties.swordReady(this)) Penalties.togglePause(this);
            m.condemned = null;
            m.statSpared++;
            m.lastSpare = villager ? "villager" : "self_defence";
            if(p instanceof class_3222 sp)
                sp.method_7353(class_2561.method_43469("msg.quatero.court.npc_spare." + m.lastSpare, method_5476()), false);
            if(method_5968() == p) method_5980(null);
            return;
        }
        m.condemned = gone.defendant;
        // togglePause flips the sword, so the current state is checked first to make sure it ends
        // up drawn.
        if(!Penalties.swordReady(this)) Penalties.togglePause(this);
        if(p != null && p.method_5805()) method_5980(p);
    }

    /** The player, or failing that the living entity, with this UUID. */
    @Nullable
    class_1309 find(UUID u) {
        var s = method_5682();
        if(s == null) return null;
        // Players are looked up first. Other entities are found only in a class_3218 world, and
        // only if they are class_1309; otherwise the result is null.
        var p = s.method_3760().method_14602(u);
        if(p != null) return p;
        return method_37908() instanceof class_3218 sw && sw.method_14190(u) instanceof class_1309 m ? m : null;
    }

    /** The condemned, if alive, in this world, within 48 blocks and not a spectator. Null = none. */
    @Nullable
    class_1309 condemnedNear() {
        UUID u = mem().condemned;
        if(u == null) return null;
        class_1309 p = find(u);
        if(p == null || !p.method_5805() || p.method_37908() != method_37908()) return null;
        // Compared squared, against 48 * 48 = 2304, to avoid a square root.
        if(method_5858(p) > 48 * 48) return null;
        if(p.method_7325()) return null;
        return p;
    }

    /** Rolls whether to ask for a retrial of this verdict. */
    boolean wantsRetrial(Court c) {
        boolean r = HigurumaNpcBrain.wantRetrial(c.outcome,
            cfg().higurumaNpcRetrialChance, field_5974.method_43058());
        if(r) mem().statRetrials++;
        return r;
    }

    /** Turn body, head and eyes to the centre of t. */
    void aimAt(class_1309 t) {
        class_243 l = t.method_5829().method_1005().method_1020(method_33571());
        // Yaw comes from atan2 of the horizontal offset, in degrees, minus 90. An offset of
        // field_1350 = 1, field_1352 = 0 gives 90 - 90 = 0.
        method_36456((float) (class_3532.method_15349(l.field_1350, l.field_1352) * (180 / Math.PI)) - 90);
        method_5636(method_36454());
        method_5847(method_36454());
        // Pitch is negated: a target above gives a negative value, a level one gives 0.
        method_36457((float) -(class_3532.method_15349(l.field_1351, Math.sqrt(l.field_1352 * l.field_1352 + l.field_1350 * l.field_1350)) * (180 / Math.PI)));
    }

    /** Stand still while his technique is busy or a court of his is running. */
    class HoldGoal extends class_1352 {
        HoldGoal() {method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));}

        public boolean method_6264() {
            return (mine() && SentencingTechnique.INSTANCE.busy(HigurumaEntity.this))
                || Court.of(HigurumaEntity.this) != null;
        }

        public boolean method_6266() {return method_6264();}

        public boolean method_38846() {return true;}

        public void method_6268() {
            method_5942().method_6340();
            var t = method_5968();
            if(t != null && Court.of(HigurumaEntity.this) == null) aimAt(t);
        }
    }

    /** Walk the sword to the condemned and cut. */
    class ExecuteGoal extends class_1352 {
        private int repath;

        ExecuteGoal() {method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));}

        public boolean method_6264() {
            // Besides answering, this has a side effect: with the sword drawn and no condemned
            // within reach, it clears condemned and sheathes. Polling it is what puts the sword
            // away.
            if(HgBreak.on("npcsword") || Court.of(HigurumaEntity.this) != null
                || mem().court != null || !Penalties.swordReady(HigurumaEntity.this)) return false;
            if(condemnedNear() != null) return true;
            // Sword is out with nobody left in reach to carry it to: put it away.
            mem().condemned = null;
            Penalties.togglePause(HigurumaEntity.this);
            return false;
        }

        public boolean method_6266() {
            return Penalties.swordReady(HigurumaEntity.this) && condemnedNear() != null;
        }

        public void method_6269() {repath = 0;}

        public void method_6270() {method_5942().method_6340();}

        public boolean method_38846() {return true;}

        public void method_6268() {
            var t = condemnedNear();
            if(t == null) return;
            if(method_5968() != t) method_5980(t);
            method_5988().method_6226(t, 40, 40);
            double d = method_5739(t);
            if(--repath <= 0) { repath = 4; method_5942().method_6335(t, cfg().higurumaNpcSwordChase); }
            // The 0.3 margin keeps him from swinging at the edge of reach. swordCd leaves 8 ticks
            // between cuts.
            if(d > cfg().hgSwordReach - 0.3 || swordCd != 0) return;
            aimAt(t);
            // Only swing when the condemned is the first thing in front of the blade.
            var hit = SentencingTechnique.front(HigurumaEntity.this, cfg().hgSwordReach, 40.0);
            // Anything standing between him and the condemned blocks the swing.
            if(hit.isEmpty() || hit.get(0) != t) return;
            // Press and release in the same tick make one tap of the slot.
            Techniques.input(HigurumaEntity.this, Technique.Slot.SKILL_1, true, false);
            Techniques.input(HigurumaEntity.this, Technique.Slot.SKILL_1, false, false);
            swordCd = 8;
            Mem m = mem();
            m.statSwordCuts++;
            // A kill is counted only if the target is dead right after this tick's cut. That also
            // ends the sentence.
            if(!t.method_5805() || t.method_29504()) {m.statExecutions++; m.condemned = null;}
        }
    }

    class SkillGoal extends class_1352 {
        public boolean method_6264() {return true;}
        public boolean method_38846() {return true;}

        public void method_6268() {
            var entity = HigurumaEntity.this;
            if(!mine() || Court.of(entity) != null || Penalties.swordReady(entity) || Penalties.confiscated(entity)) return;
            if(SentencingTechnique.INSTANCE.busy(entity)) return;
            JujutsuData jd = Techniques.data(entity);
            class_1309 t = method_5968();
            if(jd == null || t == null || !t.method_5805() || t.method_37908() != method_37908()) return;
            // No skills against a target that is already inside a court.
            if(Court.of(t) != null) return;

            // The countdown runs only once every check above has passed, so ticks spent blocked do
            // not use it up. Starting at 10, the tenth passing tick is the first to act.
            if(--skillCd > 0) return;
            // The default gap of 4 ticks is kept by STRIKE; the other moves and a signed Domain
            // overwrite it.
            skillCd = 4;

            if(tryDomain(t, jd)) {skillCd = 30; return;}

            var s = SentencingTechnique.state(entity);
            var m = HigurumaNpcBrain.pick(view(t, jd, s), cfg());
            Mem me = mem();
            switch(m) {
                case STRIKE -> {
                    // Counted only if the press went through, which moves gavelReady.
                    long was = s.gavelReady;
                    boolean big = s.big;
                    aimAt(t);
                    Techniques.input(entity, Technique.Slot.SKILL_1, true, false);
                    Techniques.input(entity, Technique.Slot.SKILL_1, false, false);
                    // The slot press can be refused. Only a press that moved gavelReady counts,
                    // resets the chase, and starts the backoff that RangeGoal carries out.
                    if(s.gavelReady != was) {
                        me.statStrikes++;
                        if(big) me.statHeavy++;
                        me.strikes++;
                        me.lastStrikeAt = now();
                        commitT = 0;
                        backoffT = tn().backoffMax;
                    }
                }
                case BIG_ON, BIG_OFF -> {
                    boolean was = s.big;
                    Techniques.input(entity, Technique.Slot.SKILL_2, true, false);
                    Techniques.input(entity, Technique.Slot.SKILL_2, false, false);
                    // Counted only when the size actually flipped on.
                    if(s.big != was && s.big) me.statBigOn++;
                    skillCd = 2;
                }
                case THROW, THROW_BIG -> {
                    aimAt(t);
                    boolean big = m == HigurumaNpcBrain.Move.THROW_BIG;
                    boolean wasBig = s.big;
                    Techniques.input(entity, Technique.Slot.SKILL_3, true, big);
                    Techniques.input(entity, Technique.Slot.SKILL_3, false, big);
                    // A refused press leaves nothing thrown and counts as nothing.
                    if(s.thrown >= 0) {
                        me.statThrows++;
                        // Counted as big if the gavel was already big or this was a big throw.
                        if(wasBig || big) me.statBigThrows++;
                        me.lastThrowAt = now();
                    }
                    skillCd = 10;
                }
                case POUND -> {
                    JujutsuNpc.face(entity, t);
                    Techniques.input(entity, Technique.Slot.SKILL_4, true, false);
                    Techniques.input(entity, Technique.Slot.SKILL_4, false, false);
                    // Counted on the technique's own timestamp, not the slot press.
                    if(s.poundAt >= 0) me.statPounds++;
                    skillCd = 12;
                }
                case SMASH -> {
                    JujutsuNpc.face(entity, t);
                    // Same slot as the size toggle. The last argument set to true selects the
                    // smash instead.
                    Techniques.input(entity, Technique.Slot.SKILL_2, true, true);
                    Techniques.input(entity, Technique.Slot.SKILL_2, false, true);
                    if(s.smashAt >= 0) me.statSmashes++;
                    skillCd = 12;
                }
            }
        }
    }

    /** Read the world into a snapshot for the brain. */
    HigurumaNpcBrain.View view(class_1309 t, JujutsuData jd, SentencingTechnique.St s) {
        var cfg = cfg();
        long now = now();
        var v = new HigurumaNpcBrain.View();
        v.d = method_5739(t);
        v.see = method_6057(t);

        // Count foes inside the pound circle ahead of him and along the smash line towards t.
        class_243 to = t.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
        // With the target straight above or below, falls back to his own facing.
        class_243 fw = to.method_1027() < 1e-4 ? class_243.method_1030(0, method_36454()) : to.method_1029();
        class_243 rt = new class_243(-fw.field_1350, 0, fw.field_1352);
        class_243 probe = method_19538().method_1019(fw.method_1021(cfg.hgPoundAhead));
        for(var e : method_37908().<class_1309>method_8390(class_1309.class, method_5829().method_1009(cfg.hgSmashLength + 1, 3, cfg.hgSmashLength + 1),
            e -> foe(e, t))) {
            class_243 o = e.method_19538().method_1020(method_19538());
            // Measured at e's own height, so only horizontal distance to the probe counts, with
            // 0.3 of margin inside the radius.
            if(Math.sqrt(e.method_5649(probe.field_1352, e.method_23318(), probe.field_1350)) <= cfg.hgPoundRadius - 0.3) v.group++;
            double along = o.method_1026(fw), side = Math.abs(o.method_1026(rt));
            // Along the line from 0.3 up to length - 0.5, and within the half-width to either
            // side.
            if(along >= 0.3 && along <= cfg.hgSmashLength - 0.5 && side <= cfg.hgSmashHalfWidth) v.line++;
        }

        // The target is open: staggered, busy with its own technique, or rising in the air.
        var re = Techniques.home(t);
        v.punish = Combat.staggered(t) || (re != null && re.busy(t))
            || (!t.method_24828() && !t.method_5740() && !t.method_5799() && t.method_18798().field_1351 > 0.05);

        // Every heavyEvery-th strike is heavy, and always against large targets.
        var st = HigurumaEntity.this.tn();
        // Guards the modulo against a heavyEvery of zero or less. With every = 3, strikes 2, 5, 8…
        // are heavy, that is the 3rd, 6th and 9th.
        int every = Math.max(1, st.heavyEvery);
        v.heavy = mem().strikes % every == every - 1
            || t.method_17681() >= 0.9          // wide
            || t.method_17682() >= 2.6;         // tall
        v.big = s.big;
        v.thrown = s.thrown >= 0;
        v.strikeReady = now >= s.gavelReady && now - mem().lastStrikeAt >= strikeGap();
        v.sizeReady = now >= s.bigReady;
        v.throwReady = now >= s.throwReady && now - mem().lastThrowAt >= st.throwGap;
        v.poundReady = now >= s.poundReady;
        v.smashReady = now >= s.smashReady;
        v.ce = jd.ce;
        return v;
    }

    /** Minimum ticks between strikes, from 40 at no aggro down to 16 at full. */
    int strikeGap() {
        // Linear in aggro: at 0.5, halfway from 40 to 16 gives 28 ticks.
        return Math.round(class_3532.method_16439(tn().aggro, 40.0F, 16.0F));
    }

    boolean foe(class_1309 e, class_1309 t) {
        if(e == this || !e.method_5805() || e.method_7325()) return false;
        // Besides the target, counts mobs targeting him and any class_1569. Anything his technique
        // cannot affect, or his own summon, is left out.
        if(!(e == t || (e instanceof class_1308 mb && mb.method_5968() == this)
            || e instanceof class_1569)) return false;
        return Techniques.canAffect(this, e, true) && !Techniques.ownSummon(this, e);
    }

    /**
     * Open the Domain on the target's defendant when {@link HigurumaNpcBrain#wantDomain} says so.
     * True only if the Domain is actually being signed.
     */
    boolean tryDomain(class_1309 t, JujutsuData jd) {
        class_1309 anyone = SentencingTechnique.defendantOf(this, t);
        if(anyone == null) return false;
        var cfg = cfg();
        var m = mem();
        long now = now();
        // The -2^61 start values keep now - domainTryAt, now - lastDomainEnd and the other gaps
        // from overflowing; Long.MIN_VALUE would wrap negative. At now = 0 the gap is 2^61, so no
        // cooldown blocks the first try.
        if(now - m.domainTryAt < 100 || jd.burnout > 0 || SentencingTechnique.waitLeft(this) > 0
            || HgBreak.on("npcdomain")) return false;

        // Players qualify only if neither method_7337 nor method_7325 holds. Others qualify if
        // they are a JujutsuNpc, or the config allows mobs.
        boolean eligible = anyone instanceof class_1657 p ? !p.method_7337() && !p.method_7325()
            : anyone instanceof JujutsuNpc || cfg.higurumaNpcDomainVsMobs;
        List<?> open = Deeds.of(anyone.method_5667());
        boolean hunted = Fb1231Break.on("npconce") ? !m.trials.containsKey(anyone.method_5667())
            : Court.judgeable(anyone.method_5667());
        boolean want = HigurumaNpcBrain.wantDomain(eligible, !open.isEmpty(), m.fightTicks,
            cfg.higurumaNpcDomainAfter, now - m.lastDomainEnd,
            Fb1232Break.on("hgcd") ? 400 : cfg.higurumaNpcDomainCooldown, hunted,
            jd.ce, jd.cost(cfg.hgDomainCost) + cfg.higurumaNpcDomainReserve,
            method_5739(anyone),
            Math.min(cfg.higurumaNpcDomainRange, cfg.hgDomainRadius * 0.9 - 0.3),
            method_6057(anyone));
        if(!want) return false;
        // Checked before domainTryAt is set, so a blocked attempt does not start the 100-tick wait
        // between tries.
        if(SentencingTechnique.blocked(this)) return false;
        m.domainTryAt = now;
        aimAt(anyone);
        Techniques.input(this, Technique.Slot.DOMAIN, true, false);
        Techniques.input(this, Technique.Slot.DOMAIN, false, false);
        // The press can still be refused; only count a Domain that is actually being signed.
        if(SentencingTechnique.INSTANCE.signingDomain(this)) {m.statDomains++; return true;}
        return false;
    }

    /**
     * Keep the target inside the tuned range band: close in for the gavel, back off after a
     * strike, and circle while holding the band.
     */
    class RangeGoal extends class_1352 {
        private int repath;
        // Circling direction (+1 or -1), re-rolled every sideT ticks.
        private int side = 1, sideT;

        RangeGoal() {method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));}

        public boolean method_6264() {
            var t = method_5968();
            return t != null && t.method_5805() && !closeNow
                && Court.of(HigurumaEntity.this) == null;
        }

        public boolean method_6266() {return method_6264();}

        public void method_6270() {
            method_5942().method_6340();
            // Leaving the goal drops any chase or retreat in progress, so a later start begins
            // fresh.
            commitT = 0;
            backoffT = 0;
        }

        public boolean method_38846() {return true;}

        public void method_6268() {
            var t = method_5968();
            if(t == null) return;
            method_5988().method_6226(t, 30, 30);

            var me = HigurumaEntity.this;
            var st = HigurumaEntity.this.tn();
            double d = method_5739(t);
            var s = SentencingTechnique.state(me);
            long now = now();
            JujutsuData jd = Techniques.data(me);
            boolean gavel = jd != null && jd.ce >= cfg().hgGavelCost && s.thrown < 0
                && now >= s.gavelReady && now - HigurumaEntity.this.mem().lastStrikeAt >= strikeGap()
                && !HgBreak.on("npcgavel");
            // Aims to stop 0.4 inside the gavel's reach, which is longer when the gavel is big.
            double maintain = (s.big ? cfg().hgGavelBigReach : cfg().hgGavelReach) - 0.4;

            // Back off after a strike, dodging if the target is on top of him.
            if(backoffT > 0) {
                backoffT--;
                // Dodges only when his own cooldown and the one in Combat have both run out. It
                // then waits 50 ticks.
                if(d < 2.2 && dodgeCd == 0) {
                    var cbt = Combat.peek(me);
                    if(cbt == null || cbt.dodgeCd == 0) {
                        JujutsuNpc.dodge(me, t, 0);
                        dodgeCd = 50;
                    }
                }
                if(--repath <= 0) {repath = 3; moveAway(t, 1.1);}
                return;
            }

            // Close in for the gavel; a chase that runs too long gives up and backs off.
            if(gavel && d > maintain && d <= st.rangeMax + 4 && method_6057(t)) {
                // A chase longer than commitMax ticks is treated like a strike. Setting
                // lastStrikeAt holds off the next strike for strikeGap ticks, and backoffT starts
                // a full retreat.
                if(++commitT > st.commitMax) {
                    commitT = 0;
                    backoffT = st.backoffMax;
                    mem().lastStrikeAt = now;
                    return;
                }
                if(--repath <= 0) {repath = 3; method_5942().method_6335(t, 1.2);}
                return;
            }
            commitT = 0;


            // Past the band plus 4 he walks in at speed 1. Out of sight he does the same, and just
            // past the band he uses 0.9.
            if(d > st.rangeMax + 4) {
                if(--repath <= 0) {repath = 5; method_5942().method_6335(t, 1);}
                return;
            }

            if(!method_6057(t)) {
                if(--repath <= 0) {repath = 5; method_5942().method_6335(t, 1);}
                return;
            }
            if(d > st.rangeMax) {
                if(--repath <= 0) {repath = 5; method_5942().method_6335(t, 0.9);}
                return;
            }
            // Too close, he backs away only when the gavel is not ready; a ready gavel keeps him
            // in place.
            if(d < st.rangeMin && !gavel) {
                if(--repath <= 0) {repath = 4; moveAway(t, 1);}
                return;
            }
            if(--sideT <= 0) {
                // Circling keeps one direction for 40 to 79 ticks.
                sideT = 40 + HigurumaEntity.this.field_5974.method_43048(40);
                side = HigurumaEntity.this.field_5974.method_43056() ? 1 : -1;
            }
            if(--repath <= 0) {
                // Step sideways around the target, staying inside the band.
                repath = 10;
                class_243 out = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                double r = Math.max(st.rangeMin, Math.min(st.rangeMax, out.method_1033()));
                // Standing on the target's position leaves no direction to circle from.
                if(out.method_1027() < 1e-3) return;
                // Each step moves 0.45 rad around the target, at a radius clamped to the band.
                double th = Math.atan2(out.field_1350, out.field_1352) + side * 0.45;
                class_243 q = t.method_19538().method_1031(Math.cos(th) * r, 0, Math.sin(th) * r);
                method_5942().method_6337(q.field_1352, q.field_1351, q.field_1350, 0.75);
            }
        }

        private void moveAway(class_1309 t, double speed) {
            class_243 out = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
            // Retreats 5 blocks straight out and 1.5 to the circling side. If he stands on the
            // target, he retreats along +field_1352.
            class_243 fw = out.method_1027() < 1e-4 ? new class_243(1, 0, 0) : out.method_1029();
            class_243 q = method_19538().method_1019(fw.method_1021(5))
                .method_1019(new class_243(-fw.field_1350, 0, fw.field_1352).method_1021(side * 1.5));
            method_5942().method_6337(q.field_1352, q.field_1351, q.field_1350, speed);
        }
    }
}
