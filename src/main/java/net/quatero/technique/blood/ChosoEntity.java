package net.quatero.technique.blood;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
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
import net.minecraft.class_5132;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/** Choso NPC. ChosoNpcBrain picks the move from a View of the fight; this entity presses the blood technique's slots,
    keeps the target at range and commits to short melee bursts while a stance is armed. */
public class ChosoEntity extends JujutsuNpc {

    /** Per-mob fight memory and counters, kept in a side map keyed by UUID. */
    public static final class Mem {
        /**
         * The start value is -2^61, so tick - lastBindAt always passes chosoNpcBindGap on the
         * first view, and the subtraction cannot overflow a long for any nonnegative tick.
         */
        public long lastBindAt = -2305843009213693952L;  // tick of our last bind, for chosoNpcBindGap
        public long meleeFrom = -1L;                  // start tick of the current melee burst
        public int fightTicks, noTarget, closeTicks;  // engaged ticks, ticks without a target, ticks the target sat inside meleeIn
        public boolean producing;                     // a PRODUCE channel we started is running
        public boolean feintRolled;                   // one feint roll per charge
        public boolean spoke;                         // the start line fired for this fight
        public boolean stackSpoke;                    // the stack line fired for this fight
        // scheduled inputs as server ticks, -1 = none: relR releases the held charge, relV re-presses a nova
        public long relR = -1L, relV = -1L;

        // counters for every move and tick class, read by the tuning harness
        public int statSenketsu, statFull, statLeftover, statMeteor, statDisc, statBind, statNova, statFeint,
                statEdge, statScale, statStack, statProduce, statRecover;
        public int statFightTicks, statBandTicks, statCloseTicks, statFarTicks, statScaleCloseTicks, statProduceTicks,
                statMeleeTicks;
    }

    /**
     * One static map is shared by every Choso in every world and has no locking. An entry is
     * removed only when the mob is destroyed or clearAll runs, so unloading and reloading keeps
     * the same counters under the same UUID.
     */
    static final Map<UUID, Mem> MEM = new HashMap<>();
    public static Mem mem(UUID u) { return MEM.computeIfAbsent(u, k -> new Mem()); }
    static void clearAll() { MEM.clear(); }

    private int skillCd = 10;
    private int backoffT;          // ticks left retreating after a melee burst
    private int dodgeCd;           // dodge cooldown
    private boolean closeNow;      // the melee goal may run this tick; the range goal stands down
    private ChosoNpcBrain.Tuning tn;  // cached tuning, refreshed when the aggro knob changes

    public ChosoEntity(class_1299<? extends ChosoEntity> type, class_1937 world) { super(type, world); }

    static BloodConfig cfg() { return BloodModule.CONFIG; }
    public Mem mem() { return mem(method_5667()); }
    @Override protected QuateroConfig.CombatProfile profile() { return cfg().chosoNpcStats; }
    public static class_5132.class_5133 createAttributes() {
        return baseAttributes(BloodModule.CONFIG.chosoNpcStats, 40.0);
    }
    private ChosoNpcBrain.Tuning tn() {
        // The tuning is rebuilt only when the clamped config knob differs from the cached aggro.
        // The first call always builds it.
        if (tn == null || tn.aggro != class_3532.method_15363(cfg().chosoNpcAggro, 0f, 1f)) tn = ChosoNpcBrain.tuning();
        return tn;
    }

    @Override protected void method_5959() {
        field_6201.method_6277(0, new class_1347(this));
        field_6185.method_6277(1, new class_1399(this));
        field_6185.method_6277(2, new TargetAttackersGoal(this));
        field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));
        // stand still and keep aiming while a cast is busy
        field_6201.method_6277(1, new HoldGoal());
        field_6201.method_6277(5, new SkillGoal());
        // melee only runs while closeNow is set by the server tick
        field_6201.method_6277(6, new CombatGoal(this, 1.15, Quatero.CONFIG.comboReach, profile()) {
            // Both the start and continue checks read closeNow, so the melee goal stops on the
            // tick the server tick clears it.
            @Override public boolean method_6264() { return ChosoEntity.this.closeNow && super.method_6264(); }
            @Override public boolean method_6266() { return ChosoEntity.this.closeNow && super.method_6266(); }
        });
        field_6201.method_6277(7, new RangeGoal());
        field_6201.method_6277(8, new class_1394(this, 0.8));
        field_6201.method_6277(9, new class_1361(this, class_1657.class, 8.0f));
        field_6201.method_6277(10, new class_1376(this));
    }

    /** one-time setup on the server: gives the NPC its cursed energy, the blood technique and a full blood pool. */
    public void ensureSetup() {
        if (method_37908().field_9236 || Blood.broken("chososetup")) return;
        // The attachment is the done-marker: once it exists, setup returns here every tick, so the
        // blood pool is filled only once.
        if (hasAttached(Quatero.JUJUTSU)) return;
        getAttachedOrCreate(Quatero.JUJUTSU).max = cfg().chosoNpcCeMax;
        Techniques.set(this, BloodTechnique.ID);
        BloodData bd = BloodTechnique.data(this);
        bd.kind = 1;
        bd.chosoUnlocked = true;
        bd.chosoShown = true;
        bd.blood = cfg().chosoNpcBloodMax;
    }

    @Override public void method_5773() {
        // Setup runs before the base tick so the technique exists before the AI runs in the same
        // tick.
        ensureSetup();
        super.method_5773();
    }

    boolean mine() { return Techniques.of(this) == BloodTechnique.INSTANCE; }
    long now() { MinecraftServer s = method_5682(); return s == null ? 0L : s.method_3780(); }

    @Override public void method_5650(class_1297.class_5529 reason) {
        if (!method_37908().field_9236 && reason.method_31486()) MEM.remove(method_5667());  // drop memory when destroyed; unloading keeps it
        super.method_5650(reason);
    }

    @Override public void method_6078(class_1282 src) {
        if (!method_37908().field_9236) {
            say("defeat");
        }
        super.method_6078(src);
    }

    boolean busyNow() { return mine() && BloodTechnique.INSTANCE.busy(this); }

    /** blood as a fraction of this body's own maximum. */
    public float bloodFrac() { return BloodTechnique.data(this).blood / Math.max(1f, BloodTechnique.bodyMax(this)); }
    /**
     * This can exceed the body's own maximum because the external pool is added.
     */
    float bloodAbs(BloodTechnique.State s) { return BloodTechnique.data(this).blood + s.external; }

    @Override protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236 || !mine()) return;
        Mem me = mem();
        BloodConfig c = cfg();
        long tick = now();
        class_1309 tgt = method_5968();
        // A target in another world counts as none. The 99 placeholder lies beyond every distance
        // band used below.
        boolean hasT = tgt != null && tgt.method_5805() && tgt.method_37908() == method_37908();
        double d = hasT ? method_5739(tgt) : 99;
        BloodTechnique.State s = BloodTechnique.state(this);

        if (hasT) {
            if (me.fightTicks == 0 && !me.spoke) { me.spoke = true; say("start"); }   // first tick we have a mark: before any move
            me.fightTicks++; me.noTarget = 0;
            me.statFightTicks++;
            // Distances between 14 and 18 fall in none of the close, band or far counters.
            if (d < 2.5) me.statCloseTicks++;
            else if (d <= 14) me.statBandTicks++;
            if (d > 18) me.statFarTicks++;
            if (d < 3.5 && s.scale) me.statScaleCloseTicks++;
            me.closeTicks = (d <= tn().meleeIn) ? me.closeTicks + 1 : 0;
        } else if (++me.noTarget > 600) {  // long without a target: the next one is a fresh fight
            me.fightTicks = 0; me.spoke = false; me.stackSpoke = false; me.closeTicks = 0;
        }
        if (dodgeCd > 0) dodgeCd--;

        // scheduled release of a held Senketsu charge
        if (me.relR >= 0) {
            if (s.cast != BloodTechnique.Cast.CHARGE) me.relR = -1;  // the charge ended some other way: drop the timer
            else {
                // one feint roll per charge once the target is in feint range
                if (hasT && !me.feintRolled && d <= c.chosoNpcFeintRange) {
                    me.feintRolled = true;
                    // The third argument is nova readiness (ready[CD_NOVA], the same slot view uses for
                    // novaReady). It is rolled once per charge because feintRolled is reset only
                    // when a new charge starts.
                    if (ChosoNpcBrain.feint(d, field_5974.method_43057(), tick >= s.ready[BloodTechnique.CD_NOVA], bloodAbs(s), c)) {
                        int f0 = s.feints;
                        aimAt(tgt);
                        Techniques.input(this, Technique.Slot.SKILL_3, true, false);
                        Techniques.input(this, Technique.Slot.SKILL_3, false, false);
                        // The feint is detected by the feints counter moving, not by the press
                        // itself. A press that did nothing leaves relR set, so the normal release
                        // still happens.
                        if (s.feints != f0) {         // the feint went out: the charge is spent
                            me.statFeint++; me.statNova++; me.relR = -1;
                        }
                    } else me.relR = Math.min(me.relR, tick);  // no feint: release now
                }
                if (me.relR >= 0 && tick >= me.relR) {
                    if (hasT) aimAt(tgt);
                    // The counters are snapshotted before the release so only a release that
                    // actually fired is counted. The 0.999 bound treats a float quality that is
                    // almost 1 as full.
                    int lq = s.senketsus; boolean wasFull = s.chargeFree;
                    Techniques.input(this, Technique.Slot.SKILL_1, false, false);
                    if (s.senketsus != lq) { me.statSenketsu++; if (s.lastQ >= 0.999f) me.statFull++; if (wasFull) me.statLeftover++; }
                    if (s.cast != BloodTechnique.Cast.CHARGE) me.relR = -1;
                }
            }
        }
        // a charge with no scheduled release gets let go right away
        if (s.cast == BloodTechnique.Cast.CHARGE && me.relR < 0) Techniques.input(this, Technique.Slot.SKILL_1, false, false);

        // scheduled nova follow-up press
        if (me.relV >= 0 && tick >= me.relV) {
            if (s.cast == BloodTechnique.Cast.NOVA && !s.feint) Techniques.input(this, Technique.Slot.SKILL_3, true, false);
            me.relV = -1;
        }

        // a running PRODUCE channel: stop it when the brain says so, or once refilled with nobody around
        if (me.producing) {
            if (s.cast == BloodTechnique.Cast.PRODUCE) {
                me.statProduceTicks++;
                if (ChosoNpcBrain.stopProduce(bloodFrac(), d, c)
                        || (!hasT && bloodFrac() >= c.chosoNpcProduceUntil)) {
                    Techniques.input(this, Technique.Slot.DOMAIN, false, false);
                    me.producing = false;
                }
            } else if (s.zDown < 0) me.producing = false; // the channel never started or was dropped
            else if (hasT && d < c.chosoNpcProduceRange - 3.0f) { s.zDown = -1; me.producing = false; } // target too close: abandon it
        }

        if (tick < s.stackUntil && !me.stackSpoke) { me.stackSpoke = true; say("stack"); }
        // melee bursts only while a stance (scale or stack) is armed
        boolean armed = s.scale || tick < s.stackUntil;
        boolean bind = BloodTechnique.rainLocked(this);
        // A running NOVA blocks melee even inside 3.2 blocks.
        boolean meleeHit = hasT && d < 3.2 && !busyNow() && s.cast != BloodTechnique.Cast.NOVA;
        if (meleeHit && armed && backoffT <= 0) {
            if (me.meleeFrom < 0) me.meleeFrom = tick;   // the burst opens here
            // The burst keeps swinging for as long as stack is active or the rain lock holds.
            // Otherwise it is capped: with chosoNpcMeleeTicks 20 and meleeFrom 100, ticks 100 to
            // 119 swing and tick 120 ends it.
            boolean swing = tick < s.stackUntil || bind
                    || (tick - me.meleeFrom) < c.chosoNpcMeleeTicks;
            if (!swing) {
                // burst over: back off and dodge out
                me.meleeFrom = -1;
                backoffT = tn().backoffMax;
                // A dodge needs both our own cooldown and the combat state's cooldown at zero.
                // Here it rearms for 40 ticks, while RangeGoal uses 60 when too close.
                if (dodgeCd == 0) { Combat.State cst = Combat.peek(this); if (cst == null || cst.dodgeCd == 0) { dodge(this, tgt, 0); dodgeCd = 40; } }
            }
            closeNow = swing;
        } else { if (!meleeHit) me.meleeFrom = -1; closeNow = false; }
        if (closeNow) me.statMeleeTicks++;
    }
    /** whether the target is currently held by a blood bind. */
    boolean boundNow(class_1309 t) {
        Binding.Bound b = Binding.BOUND.get(t.method_5667());
        return b != null && now() < b.until;
    }
    /** snap the look from our eyes to the center of the target's box; casts fire where we look. */
    void aimAt(class_1309 t) {
        class_243 ch = t.method_5829().method_1005().method_1020(method_33571());
        // 57.29577951308232 is 180/π. Example: a target straight along +z gives atan2(1, 0) = 90°,
        // so yaw is 0. One block up and one block out gives pitch -45.
        float yaw = (float) (class_3532.method_15349(ch.field_1350, ch.field_1352) * 57.29577951308232) - 90f;
        float pitch = (float) -(class_3532.method_15349(ch.field_1351, Math.sqrt(ch.field_1352 * ch.field_1352 + ch.field_1350 * ch.field_1350)) * 57.29577951308232);
        // The same yaw is written to all three rotations so the cast direction matches where the
        // body and head face.
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(pitch);
    }
    /** shows a translated line on the action bar of players within 24 blocks. */
    void say(String key) {
        if (!cfg().chosoNpcLines || !(method_37908() instanceof class_3218 sw)) return;
        class_5250 msg = class_2561.method_43471("message.quatero.choso." + key);
        // Squared distances are compared, so 24 * 24 = 576 avoids a square root per player.
        for (class_3222 sp : sw.method_18456()) if (sp.method_5858(this) < 24 * 24) sp.method_7353(msg, true);
    }

    class HoldGoal extends class_1352 {
        HoldGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        @Override public boolean method_6264() { return busyNow(); }
        @Override public boolean method_6266() { return method_6264(); }
        @Override public boolean method_38846() { return true; }
        @Override public void method_6268() { method_5942().method_6340(); class_1309 t = method_5968(); if (t != null && t.method_5805()) aimAt(t); }
    }

    class SkillGoal extends class_1352 {
        @Override public boolean method_6264() { return true; }
        @Override public boolean method_38846() { return true; }
        @Override public void method_6268() {
            if (!mine()) return;
            JujutsuData d = Techniques.data(ChosoEntity.this); class_1309 t = method_5968();
            if (d == null || t == null || !t.method_5805() || t.method_37908() != method_37908()) return;
            BloodTechnique.State s = BloodTechnique.state(ChosoEntity.this);
            Mem me = mem();
            if (s.cast != null && s.cast != BloodTechnique.Cast.FIRE) return;        // mid-cast: let it play out
            if (me.producing || me.relR >= 0 || me.relV >= 0) return;  // a scheduled input is pending
            // The countdown only advances on ticks that reach this line, so mid-cast ticks and
            // pending inputs pause it. The first pick comes on the tenth eligible tick.
            if (--skillCd > 0) return;
            skillCd = 3;
            act(ChosoNpcBrain.pick(view(t, s), cfg()), t, s);
        }
    }

    /** Apply one move picked by the brain: press its slot, count it, and set the next skill cooldown. */
    void act(ChosoNpcBrain.Move mv, class_1309 t, BloodTechnique.State s) {
        Mem me = mem(); BloodConfig c = cfg(); long tick = now();
        switch (mv) {
            case SENKETSU -> {
                aimAt(t);
                // This is read before the press so the release timing uses the leftover state as
                // it was at press time.
                boolean squared = tick < s.leftoverUntil;
                Techniques.input(this, Technique.Slot.SKILL_1, true, false);
                if (s.cast == BloodTechnique.Cast.CHARGE) {
                    float thrift = ChosoNpcBrain.senketsuQ(strongTarget(t), boundNow(t), method_5739(t),
                            bloodFrac() < c.chosoNpcThrift, squared);
                    float speed = c.chosoChargeMul * Senketsu.wetMul(this);
                    // with leftover charge release next tick, otherwise after the picked charge time
                    me.relR = squared ? tick + 1 : tick + ChosoNpcBrain.chargeTicks(thrift, c, speed);
                    me.feintRolled = false;    // a new charge gets a fresh feint roll
                }
                skillCd = 4;
            }
            // The count needs the casts counter to move, so a press during an existing METEOR is
            // not counted twice.
            case METEOR -> { aimAt(t); int casts0 = s.casts; press(Technique.Slot.SKILL_1, true); if (s.casts != casts0 && s.cast == BloodTechnique.Cast.METEOR) me.statMeteor++; skillCd = 6; }
            case DISC -> { aimAt(t); press(Technique.Slot.SKILL_2, false); if (s.cast == BloodTechnique.Cast.DISC) me.statDisc++; skillCd = 6; }
            case BIND -> { aimAt(t); press(Technique.Slot.SKILL_2, true); if (s.cast == BloodTechnique.Cast.BIND) { me.statBind++; me.lastBindAt = tick; } skillCd = 6; }
            case NOVA -> {
                Techniques.input(this, Technique.Slot.SKILL_3, true, false);
                Techniques.input(this, Technique.Slot.SKILL_3, false, false);
                // Example: novaArmMin 10 at tick 500 schedules the follow-up press for tick 512.
                // The follow-up is skipped if the cast is no longer NOVA or is a feint.
                if (s.cast == BloodTechnique.Cast.NOVA) { me.statNova++; me.relV = tick + c.novaArmMin + 2; }
                skillCd = 8;
            }
            case EDGE -> { press(Technique.Slot.SKILL_3, true); if (s.cast == BloodTechnique.Cast.EDGE) me.statEdge++; skillCd = 6; }
            case SCALE_ON -> { press(Technique.Slot.SKILL_4, false); if (s.scale) me.statScale++; skillCd = 4; }
            case SCALE_OFF -> { press(Technique.Slot.SKILL_4, false); skillCd = 10; }
            case STACK -> { press(Technique.Slot.SKILL_4, true); if (s.cast == BloodTechnique.Cast.STACK) me.statStack++; skillCd = 8; }
            case PRODUCE -> {
                // the DOMAIN key stays held; the server tick releases it when the channel should stop
                Techniques.input(this, Technique.Slot.DOMAIN, true, false);
                // A zDown of 0 or more means the hold registered. Otherwise producing stays false
                // and nothing waits on it.
                if (s.zDown >= 0) { me.producing = true; me.statProduce++; }
                skillCd = 10;
            }
            case RECOVER -> { press(Technique.Slot.DOMAIN, true); if (s.cast == BloodTechnique.Cast.RECOVER) me.statRecover++; skillCd = 10; }
        }
    }
    /** tap a slot: press and release, except DOMAIN which stays held. */
    private void press(Technique.Slot a, boolean alt) { Techniques.input(this, a, true, alt); if (a != Technique.Slot.DOMAIN) Techniques.input(this, a, false, alt); }

    ChosoNpcBrain.View view(class_1309 t, BloodTechnique.State s) {
        BloodConfig c = cfg(); Mem me = mem(); long tick = now();
        ChosoNpcBrain.View v = new ChosoNpcBrain.View();
        v.d = method_5739(t); v.see = method_6057(t);
        v.blood = bloodFrac();
        v.bloodAbs = bloodAbs(s);          // own blood plus the external pool
        v.external = s.external;
        v.closeTicks = me.closeTicks;
        v.hp = method_6032() / Math.max(1f, method_6063()); v.strong = strongTarget(t);
        v.near = near(t);
        v.bound = boundNow(t);
        v.rain = BloodTechnique.rainLocked(this);
        v.scale = s.scale; v.stack = tick < s.stackUntil; v.recoil = tick < s.recoilUntil;
        v.leftover = tick < s.leftoverUntil;
        v.stains = !Stains.recoverable(this, c.recoverRadius).isEmpty();
        v.senketsuReady = tick >= s.ready[BloodTechnique.CD_SENKETSU];
        v.meteorReady = tick >= s.ready[BloodTechnique.CD_METEOR];
        // A disc is only ready when none of our discs are still out.
        v.discReady = tick >= s.ready[BloodTechnique.CD_DISC] && s.discsOut <= 0;
        v.bindReady = tick >= s.ready[BloodTechnique.CD_BIND] && (tick - me.lastBindAt) >= c.chosoNpcBindGap;
        v.novaReady = tick >= s.ready[BloodTechnique.CD_NOVA];
        v.edgeReady = tick >= s.ready[BloodTechnique.CD_EDGE] && tick >= s.edgeUntil;
        v.scaleReady = tick >= s.ready[BloodTechnique.CD_SCALE];
        // Stack also waits for the recoil window to end.
        v.stackReady = tick >= s.ready[BloodTechnique.CD_STACK] && tick >= s.recoilUntil;
        v.recoverReady = tick >= s.ready[BloodTechnique.CD_RECOVER];
        return v;
    }
    /** number of foes within 5 blocks. */
    int near(class_1309 target) {
        double r = 5; int n = 0;
        // The box reaches 3 blocks vertically, and the squared check then keeps only foes within a
        // 5-block sphere.
        for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1009(r, 3, r), e -> foe(e, target)))
            if (e.method_5858(this) <= r * r) n++;
        return n;
    }
    boolean strongTarget(class_1309 t) {
        return ChosoNpcBrain.strong(t instanceof class_1657,
                t instanceof class_1657 p && (p.method_7337() || p.method_7325()),
                t instanceof JujutsuNpc || t.method_5864().method_20210(JujutsuTags.BOSSES) || t.method_5864().method_20210(JujutsuTags.BOSS_BAR),
                t.method_6063(), cfg().chosoNpcStrongHp);
    }

    /** a foe is our target, a mob targeting us, or a monster, that we may affect and that is not our own summon. */
    boolean foe(class_1309 e, class_1309 target) {
        if (e == this) return false;
        return e.method_5805() && !e.method_7325()
                && (e == target || (e instanceof class_1308 m && m.method_5968() == this)
                || e instanceof class_1569)
                && Techniques.canAffect(this, e, true) && !Techniques.ownSummon(this, e);
    }

    /** keeps the target within the tuned range band: closes in, backs off, or circles. */
    class RangeGoal extends class_1352 {
        private int repath; private int side = 1, sideT, stuckT;
        RangeGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
        @Override public boolean method_6264() {
            class_1309 t = method_5968();
            return t != null && t.method_5805() && !closeNow && !busyNow();
        }
        @Override public boolean method_6266() { return method_6264(); }
        @Override public void method_6270() { method_5942().method_6340(); }
        @Override public boolean method_38846() { return true; }
        @Override public void method_6268() {
            class_1309 t = method_5968();
            if (t == null) return;
            method_5988().method_6226(t, 30, 30);
            ChosoEntity e = ChosoEntity.this;
            ChosoNpcBrain.Tuning tn = tn();
            double d = method_5739(t);
            if (mem().producing) {
                // Paths are reissued only every few ticks. The repath counter is shared by all
                // branches of this goal.
                if (--repath <= 0) { repath = 4; moveAway(t, 1.0); }   // keep distance while producing
                return;
            }
            if (backoffT > 0) {
                backoffT--;
                // retreating after a melee burst: dodge if still in reach
                if (d < 2.4 && dodgeCd == 0) { Combat.State cst = Combat.peek(e); if (cst == null || cst.dodgeCd == 0) { dodge(e, t, 0); dodgeCd = 40; } }
                if (--repath <= 0) { repath = 3; moveAway(t, 1.2); }
                return;
            }
            // Example: with rangeMax 10, it paths at speed 1.0 beyond 14 blocks and at 0.9 between
            // 10 and 14. Lost sight always paths straight in.
            if (d > tn.rangeMax + 4 || !method_6057(t)) {
                stuckT = 0;  // far or out of sight: walk to the target
                if (--repath <= 0) { repath = 5; method_5942().method_6335(t, 1.0); }
                return;
            }
            if (d > tn.rangeMax) {
                stuckT = 0;
                if (--repath <= 0) { repath = 5; method_5942().method_6335(t, 0.9); }
            }
            else if (d < tn.rangeMin) {
                // too close: dodge if in reach, back away, and give up after commitMax ticks
                if (d < 2.4 && dodgeCd == 0) {
                    Combat.State cst = Combat.peek(e);
                    if (cst == null || cst.dodgeCd == 0) { dodge(e, t, 0); dodgeCd = 60; }
                }
                // After commitMax ticks too close, this tick skips moving and the count starts
                // over.
                if (++stuckT > tn.commitMax) { stuckT = 0; return; }
                if (--repath <= 0) { repath = 4; moveAway(t, 1.1); }
            } else {
                stuckT = 0;
                circle(t, tn.rangeMin, tn.rangeMax);   // in band: circle it (never stand still)
            }
        }
        private void circle(class_1309 t, double lo, double hi) {
            // The side flips at a random interval of 40 to 79 ticks.
            if (--sideT <= 0) { sideT = 40 + ChosoEntity.this.field_5974.method_43048(40); side = ChosoEntity.this.field_5974.method_43056() ? 1 : -1; }
            if (--repath <= 0) {
                repath = 10;
                // The offset is flattened to the horizontal plane. Standing almost exactly on the
                // target skips the step.
                class_243 rel = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1); if (rel.method_1027() < 1.0E-3) return;
                double want = Math.max(lo, Math.min(hi, rel.method_1033()));   // hold the current distance inside the band
                // Each repath moves the goal 0.4 rad (about 23°) around the target in the current
                // side direction.
                double ang = Math.atan2(rel.field_1350, rel.field_1352) + side * 0.4;
                class_243 goal = t.method_19538().method_1031(Math.cos(ang) * want, 0, Math.sin(ang) * want);
                method_5942().method_6337(goal.field_1352, goal.field_1351, goal.field_1350, 0.8);
            }
        }
        private void moveAway(class_1309 t, double s) {
            class_243 rel = method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
            // If we stand exactly on the target, +x is used as the away direction.
            class_243 d = rel.method_1027() < 1.0E-4 ? new class_243(1, 0, 0) : rel.method_1029();
            // The retreat point is 6 blocks straight away plus 2 blocks sideways along the current
            // circling side.
            class_243 away = method_19538().method_1019(d.method_1021(6)).method_1019(new class_243(-d.field_1350, 0, d.field_1352).method_1021(side * 2));
            method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, s);
        }
    }
}
