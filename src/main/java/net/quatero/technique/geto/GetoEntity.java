/*
 * Runs a non-player fighter whose abilities come from a spirit technique, on top of JujutsuNpc.
 * Each server tick, method_5958 works out closeNow, which splits control between a melee
 * CombatGoal and RangeGoal's kiting and circling. It also tracks a health sample and the melee-set
 * timers that closeIn and pressedNow read. SkillGoal makes one decision per cooldown, in a fixed
 * order: Uzumaki charge handling, parade, absorbing a wild spirit, Uzumaki start, summon, then
 * command. AbsorbGoal walks toward the absorb target that SkillGoal picks. The stock is filled
 * once through ensureSetup, and a saved flag stops it from refilling after a reload.
 */
package net.quatero.technique.geto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Spirits;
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
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_5132;

import org.jetbrains.annotations.Nullable;

public class GetoEntity extends JujutsuNpc {

    /**
     * Set in method_5959 and null before that, so control() reports REAL until the goals are
     * registered.
     */
    private GetoNpcBrain.Control ctl;
    /**
     * Saved as GetoStocked, so fillStock runs once per entity, even across reloads.
     */
    private boolean stocked;
    /**
     * Cached tuning; tn() rebuilds it whenever aggro() returns a different value.
     */
    private GetoNpcBrain.Tuning tn;
    /**
     * Starts far in the past so that the first summon-gap and command-gap checks see a large
     * elapsed tick count.
     */
    private int lastSummon = -1000;
    private int lastCommand = -1000;
    /**
     * Initial delay, in SkillGoal decisions, before the first technique use.
     */
    private int skillCd = 10;
    /**
     * Ticks spent charging Uzumaki, or -1 while no charge is running.
     */
    private int uzuT = -1;
    /**
     * Ticks spent in the current melee set; reset whenever closeNow is false.
     */
    private int meleeT;
    /**
     * Ticks left before closeIn allows a full approach again; while it is positive, melee only
     * counts at 1.6 blocks or less.
     */
    private int meleeCd;
    /**
     * Consecutive ticks RangeGoal has spent retreating; standRun counts ticks spent standing after
     * the retreat limit.
     */
    private int backoffRun;
    private int standRun;
    /**
     * Consecutive RangeGoal ticks without method_6057 on the target; above 20, RangeGoal walks
     * straight at the target.
     */
    private int unseen;
    /**
     * Counts down SkillGoal passes between scans for an absorb candidate.
     */
    private int absorbScan;
    @Nullable
    private class_1309 lastCommanded;
    @Nullable
    private class_1309 absorbTarget;
    /**
     * hpMark is the latest 50-tick health sample and hpMarkOld the one before it; -1 means there
     * is no sample yet.
     */
    private float hpMark = -1f;
    private float hpMarkOld = -1f;
    /**
     * Recomputed at the start of each tick's method_5958; the melee goal and RangeGoal are gated
     * on opposite values of it.
     */
    private boolean closeNow;
    /**
     * Parade state from the previous tick, so that statParadeGo counts only the ticks where a
     * parade starts.
     */
    private boolean paradeWas;
    public int statSummons;
    public int statCommands;
    public int statUzuStarts;
    public int statParades;
    public int statParadeGo;
    public int statAbsorbStarts;
    public int statMelee;
    public int statMaxOut;
    public int statSets;
    public int statFightTicks;
    public int statBandTicks;
    public int statFarTicks;
    public int statCloseTicks;
    public int statBackoffMax;
    public int statCloseSet;
    public int statCloseCast;
    public int statCloseBack;
    public int statCloseStand;
    /**
     * Stays at MAX_VALUE until the first Uzumaki start records its feedable count.
     */
    public int statUzuFeedableMin = Integer.MAX_VALUE;
    /**
     * Incremented after each successful summon; its parity chooses which flank summonSpot uses.
     */
    protected int summonTurn;
    public final Map<GetoNpcBrain.Tactic, Integer> statTactics = new EnumMap<>(GetoNpcBrain.Tactic.class);
    public final Set<class_2960> statKinds = new HashSet<>();
    public GetoEntity(class_1299<? extends GetoEntity> type, class_1937 world) { super(type, world); }

    /**
     * Falls back to REAL when method_5959 has not yet set ctl.
     */
    public GetoNpcBrain.Control control() { return ctl == null ? GetoNpcBrain.Control.REAL : ctl; }
    @Override protected QuateroConfig.CombatProfile profile() { return GetoModule.CONFIG.getoNpcStats; }

    public static class_5132.class_5133 createAttributes() {
        return baseAttributes(GetoModule.CONFIG.getoNpcStats, 40.0);
    }

    /**
     * Compares the cached tuning's aggro to the current aggro() with exact float equality, so any
     * config change rebuilds it.
     */
    private GetoNpcBrain.Tuning tn() {
        float a = aggro();
        if (tn == null || tn.aggro != a) tn = new GetoNpcBrain.Tuning(a);
        return tn;
    }

    protected float aggro() { return GetoModule.CONFIG.getoNpcAggro; }
    protected boolean burnoutMelee() { return true; }

    @Override
    protected void method_5959() {
        ctl = GetoNpcBrain.control();
        field_6201.method_6277(0, new class_1347(this));
        field_6185.method_6277(1, new class_1399(this));
        field_6185.method_6277(2, new TargetAttackersGoal(this));
        field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));
        // IDLE keeps only the targeting goals plus one look goal, with no casting, movement or
        // melee goals.
        if (ctl == GetoNpcBrain.Control.IDLE) {
            field_6201.method_6277(9, new class_1361(this, class_1657.class, 8f));
            return;
        }
        field_6201.method_6277(1, new CastGoal());
        field_6201.method_6277(3, new AbsorbGoal());
        field_6201.method_6277(5, new SkillGoal());
        // The melee goal starts and continues only while closeNow holds, and it never attacks
        // while the spirit technique is busy casting.
        field_6201.method_6277(6, new CombatGoal(this, 1.15, Quatero.CONFIG.comboReach, profile()) {
            @Override public boolean method_6264() { return closeNow && super.method_6264(); }
            @Override public boolean method_6266() { return closeNow && super.method_6266(); }
            @Override protected boolean mayAttack() { return !SpiritTechnique.INSTANCE.busy(GetoEntity.this); }
        });
        field_6201.method_6277(7, new RangeGoal());
        field_6201.method_6277(8, new class_1394(this, 0.8));
        field_6201.method_6277(9, new class_1361(this, class_1657.class, 8f));
        field_6201.method_6277(10, new class_1376(this));
    }

    /**
     * Returns early when field_9236 is set. A missing JUJUTSU attachment gets the configured CE
     * maximum and the spirit technique. Afterwards the stock is filled once from stockSpec, capped
     * by the technique's capacity.
     */
    public void ensureSetup() {
        if (method_37908().field_9236) return;
        if (!hasAttached(Quatero.JUJUTSU)) {
            getAttachedOrCreate(Quatero.JUJUTSU).max = GetoModule.CONFIG.getoNpcCeMax;
            Techniques.set(this, SpiritTechnique.ID);
        }
        if (!stocked) {
            stocked = true;
            GetoNpcBrain.fillStock(SpiritTechnique.stock(this), GetoNpcBrain.parseStock(stockSpec()), SpiritTechnique.capacity(this));
        }
    }

    public boolean stocked() { return stocked; }

    /**
     * Appends the extra stock entries after the base ones, with a null extra list treated as
     * empty; for example, 3 base entries and 2 extra give 5, with the base entries first.
     */
    protected String[] stockSpec() {
        String[] base = GetoModule.CONFIG.getoNpcStock;
        String[] mix = GetoModule.CONFIG.getoNpcStockExtra == null ? new String[0] : GetoModule.CONFIG.getoNpcStockExtra;
        String[] out = Arrays.copyOf(base, base.length + mix.length);
        System.arraycopy(mix, 0, out, base.length, mix.length);
        return out;
    }

    /**
     * Setup runs before the parent tick, so the attachment and stock exist before any goal reads
     * them.
     */
    @Override public void method_5773() { ensureSetup(); super.method_5773(); }

    private boolean mine() { return Techniques.of(this) == SpiritTechnique.INSTANCE; }

    @Override
    public void method_6114(class_1297 target) {
        super.method_6114(target);
        if (!method_37908().field_9236) statMelee++;
    }

    /**
     * Lets the technique clean up on removal, except for reason field_27002, and only on the
     * server while the spirit technique is the active one.
     */
    @Override
    public void method_5650(class_1297.class_5529 r) {
        if (!method_37908().field_9236 && r != class_1297.class_5529.field_27002 && mine()) SpiritTechnique.INSTANCE.onRemoved(this);
        super.method_5650(r);
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("GetoStocked", stocked);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        stocked = nbt.method_10577("GetoStocked");
    }

    /**
     * Per-tick bookkeeping after the parent's update: health sampling, the closeNow decision, the
     * melee-set timers and the statistics counters.
     */
    @Override
    protected void method_5958() {
        super.method_5958();
        class_1309 t = method_5968();
        // Samples every 50 ticks, so hpMarkOld holds health from 50 to 100 ticks ago.
        if (field_6012 % 50 == 0) {
            hpMarkOld = hpMark;
            hpMark = method_6032();
        }
        closeNow = closeIn();
        // meleeT is left unchanged when closeNow holds but there is no target.
        if (closeNow && t != null) meleeT++;
        else if (meleeT > 0 && !closeNow) meleeT = 0;
        if (meleeCd > 0) meleeCd--;

        // after a full melee set, dodge out and cool down before closing in again
        GetoNpcBrain.Tuning tn = tn();
        // Applies only in REAL mode and once meleeT reaches setTicks plus stayTicks.
        if (closeNow && t != null && meleeT >= tn.setTicks + tn.stayTicks && control() == GetoNpcBrain.Control.REAL) {
            Combat.State cs = Combat.peek(this);
            // Dodges only when there is no combat state or its dodge cooldown is 0; the set ends
            // either way.
            if (cs == null || cs.dodgeCd == 0) JujutsuNpc.dodge(this, t, 0);
            meleeT = 0;
            meleeCd = Math.round(class_3532.method_16439(tn.aggro, 40f, 15f));
            statSets++;
            // Clearing closeNow here hands this tick to RangeGoal, and meleeCd then keeps closeIn
            // strict.
            closeNow = false;
        }

        if (t != null && t.method_5805() && t.method_37908() == method_37908()) {
            double d = method_5739(t);
            statFightTicks++;
            // Distance bands: 3 to 14 counts as the preferred band and above 16 as far. Close
            // range below 3 is split by the first matching cause: melee set, casting, retreating,
            // otherwise standing.
            if (d >= 3 && d <= 14) statBandTicks++;
            if (d > 16) statFarTicks++;
            if (d < 3) {
                statCloseTicks++;
                if (closeNow) statCloseSet++;
                else if (SpiritTechnique.INSTANCE.busy(this)) statCloseCast++;
                else if (backoffRun > 0) statCloseBack++;
                else statCloseStand++;
            }
        }

        Stock st = SpiritTechnique.stock(this);
        statMaxOut = Math.max(statMaxOut, st.outCount());
        SpiritTechnique.State s = SpiritTechnique.peek(this);
        boolean now = s != null && s.paradeLeft > 0;
        if (now && !paradeWas) statParadeGo++;
        paradeWas = now;
    }

    /**
     * Health lost since the older sample, as a fraction of max health; for example, hpMarkOld 30,
     * current health 22 and max 40 give 0.2. It returns 0 until two samples exist, and healing
     * also gives 0.
     */
    private float recentLoss() {
        if (hpMarkOld < 0) return 0;
        return Math.max(0, hpMarkOld - method_6032()) / Math.max(1f, method_6063());
    }

    /**
     * Counts mobs within a 12-block box that target this entity and whose spirit owner is not this
     * entity's method_5667 value. A player target within 12 blocks adds 1, since 144 is 12
     * squared.
     */
    private int foesNear() {
        int n = 0;
        for (class_1308 m : method_37908().method_8390(class_1308.class, method_5829().method_1014(12), m -> m.method_5805() && m.method_5968() == this && !method_5667().equals(Spirits.ownerOf(m)))) n++;
        class_1309 t = method_5968();
        if (t instanceof class_1657 && t.method_5805() && method_5858(t) <= 144) n++;
        return n;
    }

    protected boolean mayTechnique() { return true; }
    protected boolean mayUzumaki() { return true; }
    protected boolean mayParade() { return true; }
    protected boolean mayCall(class_2960 kind) { return true; }
    protected int uzuMinHold() { return 0; }
    protected int maxOutNow() { return GetoModule.CONFIG.getoNpcMaxOut; }

    /**
     * Health fraction, recent loss and foe count are passed with their config thresholds to
     * GetoNpcBrain.pressed; a parade in SkillGoal requires this to be true.
     */
    public boolean pressedNow() {
        GetoConfig c = GetoModule.CONFIG;
        return GetoNpcBrain.pressed(method_6032() / Math.max(1f, method_6063()), c.getoNpcParadeHp, recentLoss(), c.getoNpcPressedLoss, foesNear(), c.getoNpcCrowd);
    }

    /**
     * FIST always closes and every mode other than REAL never does; REAL also stays out while
     * casting.
     */
    private boolean closeIn() {
        class_1309 t = method_5968();
        if (t == null || !t.method_5805()) return false;
        GetoNpcBrain.Control ctl0 = control();
        if (ctl0 == GetoNpcBrain.Control.FIST) return true;
        if (ctl0 != GetoNpcBrain.Control.REAL) return false;
        if (SpiritTechnique.INSTANCE.busy(this)) return false;
        JujutsuData jd = Techniques.data(this);
        double d = method_5739(t);
        // With data present, no blocking burnout and at least 60 CE, the normal rules apply. In
        // that case, a melee cooldown limits closing to 1.6 blocks; otherwise it closes inside
        // meleeIn, keeps an ongoing set up to 5 blocks, or presses a staggered target within 5
        // blocks when the tuning allows it.
        if (jd != null && (jd.burnout <= 0 || !burnoutMelee()) && !(jd.ce < 60f)) {
            if (meleeCd > 0) return d <= 1.6;
            GetoNpcBrain.Tuning tn = tn();
            if (d <= tn.meleeIn) return true;
            if (meleeT > 0 && d <= 5) return true;
            return tn.pressStaggered && Combat.staggered(t) && d <= 5;
        }
        // without data, in burnout or low on energy, fall back to fists
        return true;
    }

    /**
     * Holds position and faces the target for as long as the technique is busy, stopping
     * navigation each tick.
     */
    class CastGoal extends class_1352 {
        CastGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        @Override public boolean method_6264() { return SpiritTechnique.INSTANCE.busy(GetoEntity.this); }
        @Override public boolean method_6266() { return method_6264(); }
        @Override public void method_6269() { method_5942().method_6340(); }
        @Override public boolean method_38846() { return true; }
        @Override public void method_6268() {
            method_5942().method_6340();
            class_1309 t = method_5968();
            if (t != null) {
                method_5988().method_6226(t, 40f, 40f);
                JujutsuNpc.face(GetoEntity.this, t);
            }
        }
    }

    /**
     * Walks toward absorbTarget until within subdueRange minus 0.6; SkillGoal subdues inside
     * subdueRange minus 0.3. For example, with subdueRange 3, walking stops inside 2.4 blocks and
     * the subdue check passes at 2.7, so the goal always ends within reach.
     */
    class AbsorbGoal extends class_1352 {
        private int repath;
        private int walked;
        AbsorbGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        @Override public boolean method_6264() {
            class_1309 t = absorbTarget;
            // Distances are compared squared, so sq() converts the reach limit.
            return t != null && t.method_5805() && method_5858(t) > sq(GetoModule.CONFIG.subdueRange - 0.6);
        }
        /**
         * Gives up after 120 ticks of walking; method_6270 then drops the target, so SkillGoal has
         * to scan again.
         */
        @Override public boolean method_6266() { return method_6264() && walked < 120; }
        @Override public void method_6269() { repath = 0; walked = 0; }
        @Override public void method_6270() { method_5942().method_6340(); if (walked >= 120) absorbTarget = null; }
        @Override public void method_6268() {
            class_1309 t = absorbTarget;
            if (t == null) return;
            walked++;
            method_5988().method_6226(t, 30f, 30f);
            // Because repath starts at 0, the first tick paths at once, then every 5 ticks.
            if (--repath <= 0) { repath = 5; method_5942().method_6335(t, 1.1); }
        }
    }

    /**
     * Active whenever a live target exists and closeNow is false. It approaches when too far or
     * out of sight, retreats when too close, and circles when inside the band. KITE uses a fixed
     * 16 to 20 band.
     */
    class RangeGoal extends class_1352 {
        private int repath;
        private int side = 1;
        private int sideT;
        RangeGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        @Override public boolean method_6264() {
            class_1309 t = method_5968();
            return t != null && t.method_5805() && !closeNow;
        }
        @Override public boolean method_6266() { return method_6264(); }
        /**
         * Stopping resets the retreat count, so the next spell of range play starts with a fresh
         * retreat.
         */
        @Override public void method_6270() { method_5942().method_6340(); backoffRun = 0; }
        @Override public boolean method_38846() { return true; }
        @Override public void method_6268() {
            class_1309 t = method_5968();
            if (t == null) return;
            method_5988().method_6226(t, 30f, 30f);
            unseen = method_6057(t) ? 0 : unseen + 1;
            double d = method_5739(t);
            GetoNpcBrain.Tuning tn = tn();
            boolean kite = control() == GetoNpcBrain.Control.KITE;
            double rmin = kite ? 16 : tn.rangeMin;
            double rmax = kite ? 20 : tn.rangeMax;
            // This reads as (far beyond the band and not kiting) or unseen for over 20 ticks. The
            // far limit is at least 16; for example, rangeMax 12 gives max(16, 15) = 16.
            if (d > Math.max(16, rmax + 3) && !kite || unseen > 20) {
                backoffRun = 0;
                if (--repath <= 0) { repath = 5; method_5942().method_6335(t, 1.0); }
            } else if (d > rmax) {
                backoffRun = 0;
                if (--repath <= 0) { repath = 5; method_5942().method_6335(t, 0.9); }
            } else if (d < rmin) {
                // backed off long enough: stand ground, or commit to melee when already in reach
                if (backoffRun >= tn.backoffMax && !kite) {
                    method_5942().method_6340();
                    if (d <= tn.meleeIn && !kite) {
                        // Setting meleeT to 1 with no cooldown lets closeIn's ongoing-set rule
                        // hold within 5 blocks, so melee starts next tick.
                        meleeCd = 0;
                        meleeT = 1;
                        backoffRun = 0;
                        standRun = 0;
                    } else if (++standRun >= 40) {
                        backoffRun = 0;
                        standRun = 0;
                    }
                } else {
                    // Dodges only on the first retreat tick and only when the target is within 4.5
                    // blocks.
                    if (backoffRun == 0 && !kite && d < 4.5 && !SpiritTechnique.INSTANCE.busy(GetoEntity.this)) {
                        Combat.State cs = Combat.peek(GetoEntity.this);
                        if (cs == null || cs.dodgeCd == 0) JujutsuNpc.dodge(GetoEntity.this, t, 0);
                    }
                    backoffRun++;
                    standRun = 0;
                    statBackoffMax = Math.max(statBackoffMax, backoffRun);
                    if (--repath <= 0) { repath = 3;
                        // The retreat point is 5 blocks straight away from the target on the
                        // horizontal plane, shifted 1.5 blocks to the current side. When the two
                        // positions coincide, it uses the +x direction instead.
                        class_243 f = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                        if (f.method_1027() < 0.0001) f = new class_243(1, 0, 0); else f = f.method_1029();
                        class_243 away = method_19538().method_1019(f.method_1021(5)).method_1019(new class_243(-f.field_1350, 0, f.field_1352).method_1021(side * 1.5));
                        method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, 1.1);
                    }
                }
            } else {
                // in the preferred band: circle around the target
                backoffRun = 0;
                // Chooses a new circling direction at random each time sideT runs out.
                if (--sideT <= 0) { sideT = 40 + field_5974.method_43048(40); side = field_5974.method_43056() ? 1 : -1; }
                if (--repath <= 0) {
                    repath = 10;
                    class_243 fw = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                    double lf = fw.method_1033();
                    if (lf < 0.001) return;
                    // Rotates this entity's bearing around the target by 0.45 rad at the same
                    // radius. For example, 10 blocks along +x with side 1 gives about (9.0, 0,
                    // 4.35) from the target, at the target's height.
                    double a = Math.atan2(fw.field_1350, fw.field_1352) + side * 0.45;
                    class_243 tgt = t.method_19538().method_1031(Math.cos(a) * lf, 0, Math.sin(a) * lf);
                    method_5942().method_6337(tgt.field_1352, tgt.field_1351, tgt.field_1350, 0.7);
                }
            }
        }
    }

    private static double sq(double v) { return v * v; }

    /**
     * Always running, it decides at most one action per pass, in this order: Uzumaki charge,
     * parade, absorb, Uzumaki start, summon, command.
     */
    class SkillGoal extends class_1352 {
        @Override public boolean method_6264() { return true; }
        @Override public boolean method_38846() { return true; }
        @Override public void method_6268() {
            GetoNpcBrain.Control ctl0 = control();
            if (ctl0 == GetoNpcBrain.Control.FIST || ctl0 == GetoNpcBrain.Control.IDLE) return;
            if (!mine()) return;
            GetoEntity me = GetoEntity.this;
            SpiritTechnique.State s = SpiritTechnique.state(me);
            Stock st = SpiritTechnique.stock(me);
            JujutsuData jd = Techniques.data(me);
            if (jd == null) return;
            GetoConfig c = GetoModule.CONFIG;

            class_1309 t = method_5968();
            boolean target = t != null && t.method_5805() && t.method_37908() == method_37908();
            double d = target ? method_5739(t) : 99;
            boolean seen = target && method_6057(t);

            // While Uzumaki is active, nothing else is tried. The charge is released at once if
            // the target is lost. Otherwise, once uzuMinHold has passed, it releases when
            // uzuRelease agrees, with urgent meaning the target is within 4 blocks.
            if (s.uzu.active()) {
                if (s.uzu.charging()) {
                    uzuT++;
                    boolean urgent = target && d < 4;
                    if (!target || uzuT >= uzuMinHold() && GetoNpcBrain.uzuRelease(s.uzu.points, c.getoNpcUzuPoints, uzuT, c.getoNpcUzuMaxCharge, urgent, c.uzuMinPoints)) {
                        Techniques.input(me, Technique.Slot.SKILL_4, false, false);
                    }
                }
                return;
            }
            uzuT = -1;
            // skillCd only counts down past these checks, so the decision cooldown pauses while
            // casting, in burnout, or when techniques are disallowed.
            if (SpiritTechnique.INSTANCE.busy(me) || jd.burnout > 0 || !mayTechnique()) return;
            if (--skillCd > 0) return;
            // The default gap between decisions is 5 passes; actions that succeed set 10, 8 or 4
            // instead.
            skillCd = 5;
            boolean kite = control() == GetoNpcBrain.Control.KITE;

            if (!kite && target && seen && d <= 16 && s.paradeLeft <= 0 && SpiritTechnique.now(me) >= s.paradeReady && mayParade()
                    && SpiritTechnique.paradePick(st).size() >= c.paradeMin) {
                boolean pr = pressedNow();
                // Starts only when pressedNow holds and the target is at least 5 blocks off or has
                // been free of melee for paradeSignTicks; success is judged by paradeSignT
                // becoming non-negative.
                boolean win = d >= 5 || CombatGoal.meleeFreeFor(t, c.paradeSignTicks);
                if (pr && win) {
                    SpiritTechnique.startParade(me, s);
                    if (s.paradeSignT >= 0) {
                        statParades++;
                        skillCd = 10;
                        return;
                    }
                }
            }

            if (!kite) {
                class_1309 tg = absorbTarget;
                // Drops a stale absorb target that died or that checkSubdue now refuses.
                if (tg != null && (!tg.method_5805() || SpiritTechnique.checkSubdue(me, tg) != SpiritTechnique.Refuse.NONE)) {
                    tg = absorbTarget = null;
                }
                if (tg != null && method_5858(tg) <= sq(c.subdueRange - 0.3) && method_6057(tg)) {
                    if (SpiritTechnique.beginSubdue(me, s, tg) == SpiritTechnique.Refuse.NONE) statAbsorbStarts++;
                    // The target is cleared whether or not the subdue started, so a refusal leads
                    // to a fresh scan.
                    absorbTarget = null;
                    skillCd = 8;
                    return;
                }
                // Scans only when there is no target, on every 10th pass that reaches this point.
                if (tg == null && --absorbScan <= 0) { absorbScan = 10; absorbTarget = absorbCandidate(); }
            }

            if (!kite && target && mayUzumaki()) {
                int feedable = GetoNpcBrain.feedable(st);
                // The press is treated as a start only if Uzumaki becomes active; uzuT then begins
                // the charge count from 0.
                if (GetoNpcBrain.uzuStart(feedable, c.getoNpcUzuStock, d, c.getoNpcUzuMin, c.getoNpcUzuMax, seen, d < 4, SpiritTechnique.now(me) >= s.uzu.ready, jd.ce, c.uzuCost, 100f)) {
                    Techniques.input(me, Technique.Slot.SKILL_4, true, false);
                    if (s.uzu.active()) {
                        statUzuStarts++;
                        statUzuFeedableMin = Math.min(statUzuFeedableMin, feedable);
                        uzuT = 0;
                        return;
                    }
                }
            }

            if (target && trySummon(me, s, st, jd, t, d)) { skillCd = 10; return; }

            // Commands the spirits that are out when the target is seen and within commandRange.
            // The same target is commanded again only after getoNpcCommandGap ticks, and a new
            // target at once.
            if (target && seen && !s.out.isEmpty() && d <= c.commandRange
                    && (t != lastCommanded || field_6012 - lastCommand >= c.getoNpcCommandGap)) {
                Techniques.input(me, Technique.Slot.SKILL_2, true, false);
                lastCommanded = t;
                lastCommand = field_6012;
                statCommands++;
                skillCd = 4;
            }
        }
    }

    // nearest unowned spirit that can be subdued; none while a non-spirit target is close
    @Nullable
    private class_1309 absorbCandidate() {
        // Returns null while fighting a non-spirit within 4 blocks, since 16 is 4 squared.
        class_1309 fight = method_5968();
        if (fight != null && fight.method_5805() && Spirits.of(fight) == null && method_5858(fight) < 16) return null;
        double r = GetoModule.CONFIG.getoNpcAbsorbRange;
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        // Among live spirits with no owner that checkSubdue accepts, it keeps the one with the
        // smallest squared distance.
        for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1014(r),
                e -> e.method_5805() && Spirits.of(e) != null && Spirits.ownerOf(e) == null)) {
            if (SpiritTechnique.checkSubdue(this, e) != SpiritTechnique.Refuse.NONE) continue;
            double dd = method_5858(e);
            if (dd < bd) { bd = dd; best = e; }
        }
        return best;
    }

    /**
     * Collects kinds that can be summoned: they have a best orb, are not heavy, are off cooldown
     * and are allowed by mayCall. It tallies summoned orbs by tactic, leaving out parade and free
     * orbs, and lets pickTactical choose. wantSummon then checks the count and weight caps, the
     * gap and CE against the cost before placing the spirit.
     */
    private boolean trySummon(GetoEntity me, SpiritTechnique.State s, Stock st, JujutsuData jd, class_1309 t, double d) {
        GetoConfig c = GetoModule.CONFIG;
        List<class_2960> have = new ArrayList<>();
        for (class_2960 k : st.kindsInStock()) {
            Stock.Orb o = st.best(k);
            if (o == null) continue;
            if (Spirits.heavySummon(k)) continue;
            if (SpiritTechnique.cooldownLeft(me, o) > 0) continue;
            if (!mayCall(k)) continue;
            have.add(k);
        }
        Map<GetoNpcBrain.Tactic, Integer> spread = new EnumMap<>(GetoNpcBrain.Tactic.class);
        for (Stock.Orb o : st.orbs) {
            if (o.out && !o.parade && !o.free) {
                spread.merge(GetoNpcBrain.tactic(o.kind, c.getoNpcFront, c.getoNpcBack), 1, Integer::sum);
            }
        }
        class_2960 pick = GetoNpcBrain.pickTactical(have, spread, d, summonTurn, c.getoNpcFront, c.getoNpcBack);
        if (pick == null) return false;
        Stock.Orb o = st.best(pick);
        if (o == null) return false;
        float cost = SpiritTechnique.summonCostFor(me, o);
        if (!GetoNpcBrain.wantSummon(st.outCount(), maxOutNow(), SpiritTechnique.maxOut(me), st.outWeight(), o.points(), SpiritTechnique.outShare(me),
                field_6012 - lastSummon, c.getoNpcSummonGap, jd.ce, cost)) return false;

        class_243 f = t.method_19538().method_1020(method_19538()).method_18805(1, 0, 1);
        // The forward direction is horizontal toward the target; when the two overlap, it comes
        // from method_36454 instead.
        class_243 fw = f.method_1027() < 1.0E-4 ? class_243.method_1030(0f, method_36454()) : f.method_1029();
        GetoNpcBrain.Tactic tac = GetoNpcBrain.tactic(pick, c.getoNpcFront, c.getoNpcBack);
        class_243 base = summonSpot(tac, t, fw, d);
        class_243 spot = class_243.method_24955(SpiritTechnique.ground(me, class_2338.method_49638(base)));
        // selected stays set to pick even if beginSummon refuses.
        st.selected = pick;
        if (SpiritTechnique.beginSummon(me, s, spot) != SpiritTechnique.Refuse.NONE) return false;
        lastSummon = field_6012;
        statSummons++;
        // Incrementing flips the flank parity for the next summon's spot.
        summonTurn++;
        statTactics.merge(tac, 1, Integer::sum);
        statKinds.add(pick);
        return true;
    }

    /**
     * Places the spirit according to its tactic. FRONT and WALL go ahead of the caster by a
     * distance scaled by d, SWARM, SKY and AMBUSH go near the target, and RANGED and SHIELD go
     * beside the caster.
     */
    protected class_243 summonSpot(GetoNpcBrain.Tactic tac, class_1309 t, class_243 fw, double d) {
        // alternate the flank on every summon
        class_243 side = new class_243(-fw.field_1350, 0, fw.field_1352).method_1021(summonTurn % 2 == 0 ? 1 : -1);
        class_243 self = method_19538();
        class_243 tp = t.method_19538();
        class_243 base;
        switch (tac) {
            case FRONT: base = self.method_1019(fw.method_1021(class_3532.method_15350(d / 3, 1.5, 4))); break;
            case WALL: base = self.method_1019(fw.method_1021(class_3532.method_15350(d * 0.4, 1.5, 3.5))); break;
            case SWARM: base = tp.method_1019(side.method_1021(1.5)).method_1020(fw.method_1021(1.5)); break;
            case RANGED: base = self.method_1019(side.method_1021(2.5)).method_1020(fw.method_1021(1.5)); break;
            case SKY: base = tp.method_1019(side.method_1021(2.5)).method_1020(fw.method_1021(2)); break;
            case AMBUSH: base = tp.method_1020(fw.method_1021(Math.min(d * 0.45, 5))).method_1019(side.method_1021(2.5)); break;
            case SHIELD: base = self.method_1019(side.method_1021(1.8)).method_1019(fw.method_1021(0.5)); break;
            default: throw new IncompatibleClassChangeError();
        }
        // keep the spot within 14 blocks of the caster
        class_243 spot = base;
        class_243 rad = spot.method_1020(method_19538());
        // For example, a base 20 blocks from the caster is pulled back to 14 blocks along the same
        // direction.
        if (rad.method_1027() > 14 * 14) spot = method_19538().method_1019(rad.method_1029().method_1021(14));
        return spot;
    }
}
