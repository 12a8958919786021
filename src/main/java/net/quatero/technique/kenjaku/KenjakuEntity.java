/*
 * Runs an npc that carries the transplant technique, keeping its per-fight state in a Mem record
 * stored in a static map keyed by uuid. Each tick, method_5958 updates that record: engagement
 * timers, womb and sign edges, summon changes and release of held keys, and every 10 ticks it
 * looks for a vessel to hop into. Three goals act on the same record. KjHoldGoal keeps the npc
 * still while a technique is busy, HopGoal walks to the found vessel and holds the domain key, and
 * KjSkillGoal opens the womb, switches bands and casts alt skills. Keys are pressed by a goal and
 * released later by the tick, through zHold or relSlot. Slots are coded as -1 for the body's
 * technique, a brain index, or -2 for none.
 */
package net.quatero.technique.kenjaku;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.CombatGoal;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.geto.GetoEntity;
import net.quatero.technique.geto.GetoModule;
import net.quatero.technique.geto.GetoNpcBrain;
import net.quatero.technique.geto.SpiritTechnique;
import net.quatero.technique.sukuna.SukunaTechnique;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class KenjakuEntity extends GetoEntity {
    // zHold values.
    public static final int Z_WOMB = 1, Z_HOP = 2;

    // per-npc runtime memory, keyed by uuid.
    public static final class Mem {
        public int fightTicks, noTarget;                          // since engage / since lost
        public int altUses;                                       // casts since the alt slot was selected
        public int hops;                                          // completed hops
        public int bandSteps;                                     // presses spent on the current band
        public int lastSummons;                                   // summon count last seen
        public boolean spoke, wombUsed, wombOpen, signSeen;
        /**
         * the Long.MIN_VALUE / 4 starts make now - x huge without overflowing a long, so first
         * checks such as now - wombTryAt >= 100 pass at once.
         */
        public long bandAt = Long.MIN_VALUE / 4;                  // last band switch
        /**
         * -1 while the home slot is selected; the tick stamps it on the first tick away from home.
         */
        public long altSince = -1L;                               // when the alt slot was selected
        public long wombTryAt = Long.MIN_VALUE / 4;               // womb attempt debounce
        public long lastSummonAt = Long.MIN_VALUE / 4;            // last change in summon count
        public long lastCastAt = Long.MIN_VALUE / 4;              // last alt cast
        // -- domain key holds --
        public int zHold;                                         // 0 / Z_WOMB / Z_HOP
        public long zSince;                                       // when Z went down
        public long bodyAt;                                       // selected body's at, snapshot at hop start
        // -- alt-skill casts are pressed, then released later --
        public int relSlot = -1;                                  // which slot is released next
        /**
         * tick at which relSlot is released; castAlt sets it 2 ticks after the press.
         */
        public long relAt = -1L;
        /**
         * a goal of -1 means the body's technique, the same coding slotOf uses.
         */
        public int bandGoal = -2;                                 // -2 idle, else the goal slot
        // -- counters --
        public int statBands, statBacks, statAltUses, statKai, statHachi,
                statAltTicks, statBrainTicks,                     // of which brain lends
                statWombSigns, statWombs, statHopStarts, statHops;
    }

    /**
     * entries stay until method_5650 removes them or clearAll runs, so they outlive any single
     * tick or goal.
     */
    static final Map<UUID, Mem> MEM = new HashMap<>();

    /**
     * creates an empty Mem on first lookup, so callers never get null.
     */
    public static Mem mem(UUID id) { return MEM.computeIfAbsent(id, k -> new Mem()); }
    /** drops all memory */
    static void clearAll() { MEM.clear(); }

    // -- synced skin uri; "" when there is no body. --
    private static final class_2940<String> SKIN =
        class_2945.method_12791(KenjakuEntity.class, class_2943.field_13326);

    public KenjakuEntity(class_1299<? extends KenjakuEntity> t, class_1937 w) { super(t, w); }

    static TransplantConfig cfg() { return KenjakuModule.CONFIG; }
    /** this npc's memory (created on first touch) */
    public Mem mem() { return mem(method_5667()); }

    @Override protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(SKIN, "");
    }

    public String skin() { return field_6011.method_12789(SKIN); }
    @Override protected QuateroConfig.CombatProfile profile() { return cfg().kenjakuNpcStats; }

    public static class_5132.class_5133 createAttributes() {
        return baseAttributes(KenjakuModule.CONFIG.kenjakuNpcStats, 40);
    }
    @Override protected float aggro() { return cfg().kenjakuNpcAggro; }
    @Override protected boolean burnoutMelee() { return false; }
    @Override protected int maxOutNow() { return cfg().kenjakuNpcMaxOut; }
    /**
     * falls back to the parent's spec when the config gives null or an empty array.
     */
    @Override protected String[] stockSpec() {
        String[] spec = cfg().kenjakuNpcStock;
        return spec == null || spec.length == 0 ? super.stockSpec() : spec;
    }

    /** techniques are held back while a domain key is held or a transplant is busy. */
    @Override protected boolean mayTechnique() {
        Mem u = mem();
        return u.zHold == 0 && !TransplantTechnique.INSTANCE.busy(this);
    }

    /**
     * when control() is IDLE, only the parent's goals are registered and none of the three below
     * are added.
     */
    @Override protected void method_5959() {
        super.method_5959();
        if (control() == GetoNpcBrain.Control.IDLE) return;
        field_6201.method_6277(1, new KjHoldGoal());   // stand still while a technique is busy
        field_6201.method_6277(2, new HopGoal());      // walk to a vessel and hop
        field_6201.method_6277(4, new KjSkillGoal());  // womb, band switching and alt casts
    }

    /** first setup: transplant technique, initial body and skin. */
    @Override public void ensureSetup() {
        if (method_37908().field_9236) return;
        if (!hasAttached(Quatero.JUJUTSU) && !KenjakuBreak.on("npcsetup")) {
            getAttachedOrCreate(Quatero.JUJUTSU).max = cfg().kenjakuNpcCeMax;
            Techniques.set(this, TransplantTechnique.ID);
            KenjakuData d = TransplantTechnique.data(this);
            if (d.body == null) startLedger(d);
            TransplantTechnique.applyBody(this, d, Techniques.data(this));
            syncSkin(d);
        }
        super.ensureSetup();
    }

    /** first arrival: mint the initial body and seed the brain from the optional
     *  kenjakuNpcBrain config. */
    void startLedger(KenjakuData d) {
        long now = method_37908().method_8510();
        TransplantConfig.NpcBody nb = cfg().npcBodies == null ? null
            : cfg().npcBodies.get("quatero:geto");
        String skin = "tex:" + (nb != null && !nb.skin.isEmpty()
            ? nb.skin : "quatero:textures/entity/geto.png");
        d.body = new KenjakuData.Body("npc", "k:" + GetoModule.GETO.method_5882(), skin,
            nb != null && nb.slim, SpiritTechnique.ID.toString(), GetoModule.CONFIG.getoNpcCeMax,
            nb == null ? new ArrayList<>() : new ArrayList<>(nb.traits), now);
        d.history.add(d.body.name());
        d.brain.clear();
        // seeding skips unparsable ids, unknown techniques, excluded ids, spirit itself,
        // duplicates, and any entry once room is full. Example: with room 2 and three valid
        // distinct ids, only the first two are added.
        int room = Hop.brainRoom(this);
        java.util.List<String> seed = cfg().kenjakuNpcBrain;
        if (seed != null) for (String s : seed) {
            class_2960 id = class_2960.method_12829(s);
            if (id == null || Techniques.get(id) == null
                    || cfg().excluded.contains(id.toString())) continue;
            if (id.equals(SpiritTechnique.ID) || d.brain.size() >= room
                    || d.brain.stream().anyMatch(b -> b.technique().equals(id.toString()))) continue;
            d.brain.add(new KenjakuData.Brain(id.toString(), "", now));
        }
        // -1 selects the body's technique, which carries spirit here, so the npc starts at home.
        d.selected = -1; // home
    }

    /**
     * writes only on change, so calling it every tick is cheap; with no body the synced value is
     * "".
     */
    void syncSkin(KenjakuData d) {
        String s = d.body == null ? "" : d.body.skin();
        if (!s.equals(field_6011.method_12789(SKIN))) field_6011.method_12778(SKIN, s);
    }

    /**
     * returns 0 when method_5682 gives null; the far-past Mem stamps still make the elapsed-time
     * checks pass.
     */
    long now() { MinecraftServer srv = method_5682(); return srv == null ? 0 : srv.method_3780(); }

    // -- removal: interrupt a running transplant and drop the memory. --
    @Override public void method_5650(class_1297.class_5529 r) {
        // only for removal reasons where method_31486 holds; the transplant is interrupted before
        // its memory is dropped.
        if (!method_37908().field_9236 && r.method_31486()) {
            if (TransplantTechnique.is(this)) TransplantTechnique.INSTANCE.interrupt(this);
            MEM.remove(method_5667());
        }
        super.method_5650(r);
    }

    @Override public void method_6078(class_1282 src) {
        if (!method_37908().field_9236) say("defeat");
        super.method_6078(src);
    }

    // -1 = the body's technique, else the brain index; -2 = not aboard.
    static int slotOf(KenjakuData d, class_2960 tech) {
        String key = tech.toString();
        if (d.body != null && key.equals(d.body.technique())) return -1;
        for (int i = 0; i < d.brain.size(); i++) if (key.equals(d.brain.get(i).technique())) return i;
        return -2;
    }

    /**
     * spirit missing everywhere maps to -1, so a result of -2 never comes out of here.
     */
    static int homeSlot(KenjakuData d) {
        int s = slotOf(d, SpiritTechnique.ID);
        return s == -2 ? -1 : s;
    }

    /** the slot to switch to away from home: the body when spirit sits in the brain,
     *  else the first other brain technique; -2 when there is none. */
    static int altSlot(KenjakuData d) {
        int home = homeSlot(d);
        if (home != -1 && d.body != null
                && Techniques.get(class_2960.method_12829(d.body.technique())) != null) return -1;
        for (int i = 0; i < d.brain.size(); i++)
            if (i != home && Techniques.get(class_2960.method_12829(d.brain.get(i).technique())) != null) return i;
        return -2;
    }

    public boolean onAlt() {
        KenjakuData d = getAttached(KenjakuModule.DATA);
        // false when there is no KenjakuData attachment or the npc does not carry the transplant
        // technique.
        return d != null && TransplantTechnique.is(this) && d.selected != homeSlot(d);
    }

    /**
     * order: skin sync, engagement bookkeeping, womb and sign edges, summon tracking, release of
     * held domain keys, release of pending skill slots, alt-time tracking, then the vessel scan.
     */
    @Override protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236 || !TransplantTechnique.is(this)) return;
        Mem u = mem();
        long now = now();
        KenjakuData d = TransplantTechnique.data(this);
        syncSkin(d);
        class_1309 tgt = method_5968();
        boolean engaged = tgt != null && tgt.method_5805() && tgt.method_37908() == method_37908();
        Womb womb = Womb.of(this);
        if (engaged) {
            if (u.fightTicks == 0 && !u.spoke) { u.spoke = true; say("start"); }
            u.fightTicks++;
            u.noTarget = 0;
        } else if (++u.noTarget > 600 && womb == null) {
            // fight is over: reset the per-fight state
            u.fightTicks = 0;
            u.spoke = false;
            u.wombUsed = false;
        }
        // wombOpen holds last tick's state, so the womb line and the counters fire once per
        // opening.
        if (womb != null && !u.wombOpen) {
            u.statWombs++;
            u.wombUsed = true;
            say("womb");
        }
        u.wombOpen = womb != null;
        boolean signing = Womb.signing(this);
        if (signing && !u.signSeen) u.statWombSigns++;
        u.signSeen = signing;
        // a change in statSummons stamps lastSummonAt, which view turns into sinceSummon.
        if (statSummons != u.lastSummons) { u.lastSummons = statSummons; u.lastSummonAt = now; }
        TransplantTechnique.St st = TransplantTechnique.peek(this);
        if (u.zHold == Z_WOMB) {
            // the womb key is let go once signing starts, a womb exists, or hopHoldTicks + 4 ticks
            // have passed.
            if (signing || womb != null || now - u.zSince > cfg().hopHoldTicks + 4) releaseZ(u);
        } else if (u.zHold == Z_HOP) {
            if (signing) Womb.cancelSign(this);
            // the hop key is held until the transplant no longer has a vessel (st.vessel < 0) and
            // hopHoldTicks + 2 ticks have passed. Only then is the body compared with the bodyAt
            // snapshot.
            if (!(st != null && st.vessel >= 0) && now - u.zSince > cfg().hopHoldTicks + 2) {
                releaseZ(u);
                // a changed body means the hop went through
                if (d.body != null && d.body.at() != u.bodyAt) {
                    u.hops++;
                    u.statHops++;
                    u.bandGoal = -2;
                    u.altSince = -1L;
                    syncSkin(d);
                    say("hop");
                } else if (hopVessel != null) skip(hopVessel);
                hopVessel = null;
            }
        }
        // releases the skill slot castAlt pressed earlier, splitting a press and release over
        // ticks.
        if (u.relSlot >= 0 && now >= u.relAt) {
            Techniques.input(this, Technique.Slot.values()[u.relSlot], false, false);
            u.relSlot = -1;
        }
        if (d.selected != homeSlot(d)) {
            if (u.altSince < 0) { u.altSince = now; u.altUses = 0; }
            u.statAltTicks++;
            if (Techniques.lendMode(this) == Techniques.LendMode.BRAIN) u.statBrainTicks++;
        } else u.altSince = -1L;
        // while no vessel is chosen, scans every 10th tick; a chosen vessel stops further scans
        // until it is cleared.
        if (hopVessel == null && --hopScan <= 0) { hopScan = 10; hopVessel = scanVessel(d, u); }
    }

    /** release the held domain key. */
    private void releaseZ(Mem u) {
        Techniques.input(this, Technique.Slot.DOMAIN, false, false);
        u.zHold = 0;
    }

    // -- hop scanner runtime --
    @Nullable private VesselEntity hopVessel;
    /**
     * never cleared, so a skipped vessel stays excluded for this entity's lifetime.
     */
    private @Nullable Set<UUID> hopSkip; // vessels given up on, never retried
    private int hopScan;

    private void skip(VesselEntity vessel) {
        if (hopSkip == null) hopSkip = new HashSet<>();
        hopSkip.add(vessel.method_5667());
    }

    /** nearest in-range vessel that KenjakuNpcBrain.wantHop approves. */
    @Nullable VesselEntity scanVessel(KenjakuData d, Mem u) {
        TransplantConfig c = cfg();
        JujutsuData jd = Techniques.data(this);
        if (!c.kenjakuNpcHop || jd == null || u.hops >= c.kenjakuNpcHopMax
                || d.hopWait > 0 || jd.burnout > 0) return null;
        class_1309 tgt = method_5968();
        boolean alive = tgt != null && tgt.method_5805() && tgt.method_37908() == method_37908();
        double td = alive ? method_5739(tgt) : 99;
        VesselEntity best = null;
        double bd = Double.MAX_VALUE;
        for (VesselEntity v : method_37908().method_8390(VesselEntity.class,
                method_5829().method_1014(c.kenjakuNpcHopRange), class_1297::method_5805)) {
            if (hopSkip != null && hopSkip.contains(v.method_5667())) continue;
            class_2960 tech = v.technique();
            // settled npc vessel with a known technique
            boolean replace = v.refuse().isEmpty() && v.hopBy() < 0 && tech != null
                && Techniques.get(tech) != null && "npc".equals(v.kind);
            // the vessel carries the same technique as the current body
            boolean aware = tech != null && d.body != null && tech.toString().equals(d.body.technique());
            double dist = method_5739(v);
            if (!KenjakuNpcBrain.wantHop(true, u.hops, c.kenjakuNpcHopMax,
                    d.hopWait <= 0, jd.burnout > 0, dist, c.kenjakuNpcHopRange,
                    replace, aware, td, c.kenjakuNpcHopSafe)) continue;
            if (dist < bd) { bd = dist; best = v; }
        }
        return best;
    }

    // -- turn body, head and look toward a point. --
    void aimAt(class_243 p) {
        class_243 d = p.method_1020(method_33571());
        // yaw comes from atan2(z, x) turned from radians to degrees minus 90, and pitch is the
        // negated angle of y over the horizontal length.
        float yaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 57.29577951308232) - 90f;
        float pitch = (float) -(class_3532.method_15349(d.field_1351,
            Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350)) * 57.29577951308232);
        // all four rotations get the same yaw so body, head and look agree before the look control
        // is pointed at p.
        method_36456(yaw); method_5636(yaw); method_5847(yaw); method_36457(pitch);
        method_5988().method_6230(p.field_1352, p.field_1351, p.field_1350, 90, 90);
    }
    void aimAt(class_1309 e) { aimAt(e.method_5829().method_1005()); }

    /** action-bar line to players within 24 blocks. */
    void say(String event) {
        if (!cfg().kenjakuNpcLines || !(method_37908() instanceof class_3218 sw)) return;
        class_5250 m = class_2561.method_43471("message.quatero.kenjaku_npc." + event);
        for (class_3222 p : sw.method_18456())
            if (p.method_5858(this) < 576) p.method_7353(m, true);
    }

    /** the threat test fed to KenjakuNpcBrain.strong. */
    boolean strongTarget(class_1309 tgt) {
        return KenjakuNpcBrain.strong(tgt instanceof class_1657,
            tgt instanceof class_1657 p && (p.method_7337() || p.method_7325()),
            tgt instanceof JujutsuNpc || tgt.method_5864().method_20210(JujutsuTags.BOSSES)
                || tgt.method_5864().method_20210(JujutsuTags.BOSS_BAR),
            tgt.method_6063(), cfg().kenjakuNpcStrongHp);
    }

    /** stands still and keeps aiming while the transplant or a borrowed technique is busy. */
    class KjHoldGoal extends class_1352 {
        KjHoldGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }

        /**
         * spirit and the transplant are left out of the second check; the transplant's own busy
         * state is tested above it.
         */
        boolean holding() {
            if (!TransplantTechnique.is(KenjakuEntity.this)) return false;
            if (TransplantTechnique.INSTANCE.busy(KenjakuEntity.this)) return true;
            Technique t = Techniques.of(KenjakuEntity.this);
            return t != null && t != SpiritTechnique.INSTANCE
                && t != TransplantTechnique.INSTANCE && t.busy(KenjakuEntity.this);
        }
        @Override public boolean method_6264() { return holding(); }
        @Override public boolean method_6266() { return holding(); }
        @Override public boolean method_38846() { return true; }

        @Override public void method_6268() {
            // navigation is stopped every tick while holding, so the npc stays in place even when
            // there is no target.
            KenjakuEntity.this.method_5942().method_6340();
            // no aiming while the transplant is working on a vessel
            TransplantTechnique.St st = TransplantTechnique.peek(KenjakuEntity.this);
            if (st != null && st.vessel >= 0) return;
            class_1309 tgt = KenjakuEntity.this.method_5968();
            if (tgt != null && tgt.method_5805()) KenjakuEntity.this.aimAt(tgt);
        }
    }

    /** walks to the scanned vessel, aims at it and holds the domain key to hop.
     *  gives up on the vessel after too long walking or aiming. */
    class HopGoal extends class_1352 {
        /**
         * walked counts ticks spent walking, aimT counts failed aim ticks, and repath counts down
         * to the next path request.
         */
        private int walked, aimT, repath;

        HopGoal() { method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }

        @Override public boolean method_6264() {
            return hopVessel != null && hopVessel.method_5805() && mem().zHold == 0
                && !TransplantTechnique.INSTANCE.busy(KenjakuEntity.this);
        }
        @Override public boolean method_6266() {
            return hopVessel != null && hopVessel.method_5805()
                && (mem().zHold == Z_HOP || (walked < 160 && aimT <= 30));
        }
        @Override public void method_6269() { walked = 0; aimT = 0; repath = 0; }
        @Override public void method_6270() {
            method_5942().method_6340();
            // The vessel is given up when a budget ran out or it is gone, never while a hop is held.
            if (mem().zHold != Z_HOP && hopVessel != null
                    && (walked >= 160 || aimT > 30 || !hopVessel.method_5805())) {
                skip(hopVessel);
                hopVessel = null;
            }
        }
        @Override public boolean method_38846() { return true; }

        /**
         * aims at a point 0.25 above the vessel's position. The key is pressed only when
         * Vessels.aimed returns this exact vessel within hopRange.
         */
        @Override public void method_6268() {
            VesselEntity v = hopVessel;
            if (v == null) return;
            Mem u = mem();
            class_243 p = v.method_19538().method_1031(0, 0.25, 0);
            if (u.zHold == Z_HOP) {
                method_5942().method_6340();
                aimAt(p);
                return;
            }
            walked++;
            // walk until within 2 blocks horizontally
            double dx = v.method_23317() - method_23317(), dz = v.method_23321() - method_23321();
            // 4 is 2 squared, so walking stops inside a 2-block horizontal radius; a new path is
            // requested every 5 ticks at speed 1.2.
            if (dx * dx + dz * dz > 4) {
                if (--repath <= 0) { repath = 5; method_5942().method_6337(v.method_23317(), v.method_23318(), v.method_23321(), 1.2); }
                return;
            }
            method_5942().method_6340();
            aimAt(p);
            if (Vessels.aimed(KenjakuEntity.this, cfg().hopRange) == v) {
                KenjakuData d = TransplantTechnique.data(KenjakuEntity.this);
                // with no body the snapshot is Long.MIN_VALUE, so any body afterwards counts as
                // changed when the hop ends.
                u.bodyAt = d.body == null ? Long.MIN_VALUE : d.body.at();
                Techniques.input(KenjakuEntity.this, Technique.Slot.DOMAIN, true, false);
                u.zHold = Z_HOP;
                u.zSince = now();
                u.statHopStarts++;
            } else aimT++;
        }
    }

    // -- womb, band switching and alt casts. --
    class KjSkillGoal extends class_1352 {
        @Override public boolean method_6264() { return true; }
        @Override public boolean method_38846() { return true; }

        /**
         * it defers to its own sequences, finishes a pending band switch, goes home when there is
         * no target, and then tries, in order, the womb, a return home, an alt cast or a band
         * switch.
         */
        @Override public void method_6268() {
            if (!TransplantTechnique.is(KenjakuEntity.this)) return;
            Mem u = mem();
            if (u.zHold != 0 || TransplantTechnique.INSTANCE.busy(KenjakuEntity.this)
                    || hopVessel != null) return; // own sequences in progress
            KenjakuData d = TransplantTechnique.data(KenjakuEntity.this);
            JujutsuData jd = Techniques.data(KenjakuEntity.this);
            if (jd == null) return;
            long now = now();

            // a band switch in progress is finished first
            if (u.bandGoal != -2) { stepBand(u, d, jd); return; }

            class_1309 tgt = method_5968();
            if (!(tgt != null && tgt.method_5805() && tgt.method_37908() == method_37908())) {
                // no target: switch back home
                if (d.selected != homeSlot(d) && jd.burnout <= 0) {
                    u.bandGoal = homeSlot(d);
                    stepBand(u, d, jd);
                }
                return;
            }
            double td = method_5739(tgt);
            TransplantConfig cc = cfg();
            boolean strong = strongTarget(tgt);

            // -- womb: aim at the target and press the domain key, unless a vessel is in aim. --
            if (now - u.wombTryAt >= 100 && Womb.of(KenjakuEntity.this) == null
                    && !Womb.signing(KenjakuEntity.this)
                    && KenjakuNpcBrain.wantWomb(cc.kenjakuNpcWomb, strong, u.wombUsed,
                        jd.burnout > 0, u.fightTicks, cc.kenjakuNpcWombAfter,
                        method_6032() / Math.max(1f, method_6063()), cc.kenjakuNpcWombHp,
                        td, cc.kenjakuNpcWombRange, method_6057(tgt),
                        td >= 5.0 || CombatGoal.meleeFreeFor(tgt, cc.wombSignTicks + 4))) {
                // stamped before the aim check, so a vessel in aim still costs a full 100-tick
                // wait before the next try.
                u.wombTryAt = now;
                aimAt(tgt);
                // a vessel in aim means no womb is attempted and control falls through to the band
                // and cast logic below.
                if (Vessels.aimed(KenjakuEntity.this, cc.hopRange) == null) {
                    Techniques.input(KenjakuEntity.this, Technique.Slot.DOMAIN, true, false);
                    u.zHold = Z_WOMB;
                    u.zSince = now;
                    return;
                }
            }

            KenjakuNpcBrain.View vw = view(u, d, jd, td, method_6057(tgt), strong, now);
            if (vw.onAlt) {
                if (KenjakuNpcBrain.bandBack(vw, cc)) {
                    u.bandGoal = homeSlot(d);
                    stepBand(u, d, jd);
                    return;
                }
                castAlt(u, jd, tgt, td, vw.see, now);
            } else if (KenjakuNpcBrain.wantBand(vw, cc)) {
                u.bandGoal = altSlot(d);
                u.bandAt = now;
                stepBand(u, d, jd);
            }
        }
    }

    /** builds the brain's view from the memory. */
    KenjakuNpcBrain.View view(Mem u, KenjakuData d, JujutsuData jd, double td, boolean see,
            boolean strong, long now) {
        KenjakuNpcBrain.View v = new KenjakuNpcBrain.View();
        v.d = td; v.see = see; v.strong = strong; v.burnout = jd.burnout > 0;
        v.hasAlt = altSlot(d) != -2;
        v.onAlt = d.selected != homeSlot(d);
        v.out = SpiritTechnique.stock(this).outCount();
        v.sinceBand = (int) Math.min(99999, now - u.bandAt);
        v.sinceSummon = (int) Math.min(99999, now - u.lastSummonAt);
        v.altTicks = u.altSince < 0 ? 0 : (int) Math.min(99999, now - u.altSince);
        v.altUses = u.altUses;
        return v;
    }

    /** advance a band one step toward bandGoal with a press and release of the domain
     *  key; gives up on burnout, an empty brain or after 6 presses. */
    void stepBand(Mem u, KenjakuData d, JujutsuData jd) {
        if (u.bandGoal == -2) return;
        if (u.bandGoal >= d.brain.size()) { u.bandGoal = -2; u.bandSteps = 0; return; }
        if (d.selected != u.bandGoal) {
            if (jd.burnout > 0 || d.brain.isEmpty() || ++u.bandSteps > 6) {
                u.bandGoal = -2; u.bandSteps = 0; return;
            }
            Techniques.input(KenjakuEntity.this, Technique.Slot.DOMAIN, true, false);
            Techniques.input(KenjakuEntity.this, Technique.Slot.DOMAIN, false, false);
            if (d.selected != u.bandGoal) return;
        }
        // also counted when the goal was already selected on entry, with no press sent.
        if (d.selected == homeSlot(d)) u.statBacks++; else u.statBands++;
        u.bandGoal = -2;
        u.bandSteps = 0;
    }

    /** press the skill KenjakuNpcBrain.altCast picks; the slot is released 2 ticks later. */
    void castAlt(Mem u, JujutsuData jd, class_1309 tgt, double td, boolean see, long now) {
        Technique kit = Techniques.of(KenjakuEntity.this);
        if (kit == null || kit == SpiritTechnique.INSTANCE
                || kit == TransplantTechnique.INSTANCE || kit.busy(KenjakuEntity.this)
                || u.relSlot >= 0 || now - u.lastCastAt < 10) return;
        KenjakuNpcBrain.Cast c = KenjakuNpcBrain.altCast(td, see,
            ready(kit, Technique.Slot.SKILL_2), ready(kit, Technique.Slot.SKILL_1));
        if (c == KenjakuNpcBrain.Cast.NONE) return;
        // NEAR presses SKILL_2, and any other pick presses SKILL_1.
        Technique.Slot tap = c == KenjakuNpcBrain.Cast.NEAR
            ? Technique.Slot.SKILL_2 : Technique.Slot.SKILL_1;
        aimAt(tgt);
        // slot view, busy flag and CE are captured before the press so moveBegan can tell from the
        // change whether a move actually started.
        int l0 = kit.slotView(KenjakuEntity.this, tap);
        boolean b0 = kit.busy(KenjakuEntity.this);
        float ce0 = jd.ce;
        Techniques.input(KenjakuEntity.this, tap, true, false);
        boolean began = Techniques.moveBegan(l0, kit.slotView(KenjakuEntity.this, tap),
            b0, kit.busy(KenjakuEntity.this), ce0, jd.ce);
        // the release is scheduled and lastCastAt is stamped even when no move began, so a failed
        // press still waits 10 ticks.
        u.relSlot = tap.ordinal();
        u.relAt = now + 2;
        u.lastCastAt = now;
        if (!began) return;
        u.altUses++;
        u.statAltUses++;
        if (kit == SukunaTechnique.INSTANCE) {
            SukunaTechnique.Cast k = SukunaTechnique.cast(KenjakuEntity.this);
            if (k == SukunaTechnique.Cast.KAI) u.statKai++;
            if (k == SukunaTechnique.Cast.HACHI) u.statHachi++;
        }
    }

    /** a slot is ready when its view has nothing above the low 8 bits. */
    static boolean ready(Technique k, Technique.Slot slot, class_1309 actor) {
        // Example: a view of 255 is ready and 256 is not.
        return k.slotView(actor, slot) >> 8 == 0;
    }
    boolean ready(Technique k, Technique.Slot slot) { return ready(k, slot, KenjakuEntity.this); }

}
