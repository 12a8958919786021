/*
 * Runs the trial fights that tame a wild shikigami or Mahoraga. begin and beginMahoraga spawn a
 * hostile beast in front of the caster, then record a Taming both in the caster's technique state
 * and in the shared ACTIVE list. The damage hooks void the trial when an outside party strikes the
 * beast, and the defeat hooks turn a defeat into success. serverTick advances every open trial
 * once per call and fails it if the caster is gone or dead, leaves the start area or dimension,
 * loses the beast, or runs out of time. Every outcome goes through success or end, which latch
 * done, drop the trial from ACTIVE and clear the state's pointer only while it still refers to
 * this trial.
 */
package net.quatero.technique.megumi;

import java.util.ArrayList;
import java.util.List;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class Taming {
    /**
     * Shared by all casters. serverTick and onAnyDeath loop over a copy because fail and end
     * remove entries from this list mid-loop.
     */
    static final List<Taming> ACTIVE = new ArrayList<>();
    /** Injected grade lookup for the Mahoraga tame gate (null = ungated). */
    @Nullable public static java.util.function.Function<net.minecraft.class_1309, String> GRADE = null;
    /**
     * Ordered from lowest to highest, so an entry's index is its rank in gradeOk.
     */
    static final String[] GRADES = {"grade4", "grade3", "grade2", "grade1", "special"};

    final java.util.UUID caster;
    final Shikigami kind;
    final net.minecraft.class_1297 beast;
    final net.minecraft.class_243 center;
    final net.minecraft.class_5321<net.minecraft.class_1937> dim;
    /**
     * Ticks since the trial began, raised only in tick and compared against tsTameMaxTicks.
     */
    int t;
    /**
     * Set once by success or end and never reset. Every hook checks it, so a trial resolves
     * exactly once.
     */
    boolean done;
    static net.quatero.technique.megumi.TenShadowsConfig cfg() { return MegumiModule.CONFIG; }

    /**
     * Empty while running, then "success" or the reason given to end, such as "void", "drop",
     * "fail_death", "fail_leave", "fail_lost" or "fail_time".
     */
    public String result = "";

    /** True when {@code have} is at or above {@code need} on the grade ladder; an empty, "none" or unknown requirement passes. */
    public static boolean gradeOk(@Nullable String have, String need) {
        if (need == null || need.isEmpty() || need.equalsIgnoreCase("none")) return true;
        if (have == null) return false;
        int h = -1, n = -1;
        for (int i = 0; i < GRADES.length; i++) {
            if (GRADES[i].equalsIgnoreCase(have)) h = i;
            if (GRADES[i].equalsIgnoreCase(need)) n = i;
        }
        // Example: have "grade2" is index 2 and need "grade1" is index 3, so 2 >= 3 fails. An
        // unrecognised need leaves n at -1 and passes. An unrecognised have leaves h at -1 and
        // fails every known need.
        return n < 0 || h >= n;
    }

    /** Mahoraga can be tamed once every basic shikigami is tamed and Mahoraga is not;
     *  then creative players always pass, and others pass when no grade lookup is
     *  set or their grade meets the configured gate. */
    public static boolean mahoragaEligible(net.minecraft.class_1309 c) {
        ShadowData sd = TenShadowsTechnique.data(c);
        if (sd.isTamed(Shikigami.MAHORAGA)) return false;
        if (!sd.basicAllTamed()) return false;
        if (c instanceof net.minecraft.class_1657 p && p.method_7337()) return true;
        if (GRADE == null) return true;
        return gradeOk(GRADE.apply(c), cfg().megumiMahoragaTameGrade);
    }

    /**
     * The center and dimension are captured once, here, so the tame area stays anchored where the
     * trial began rather than following the caster.
     */
    Taming(net.minecraft.class_1309 c, Shikigami k, net.minecraft.class_1297 beastIn) {
        this.caster = c.method_5667();
        this.kind = k;
        this.beast = beastIn;
        this.center = c.method_19538();
        this.dim = c.method_37908().method_27983();
    }

    public Shikigami kind() { return kind; }
    public net.minecraft.class_1297 beast() { return beast; }
    public int ticks() { return t; }

    @Nullable
    public static Taming of(net.minecraft.class_1309 c) {
        // Returns null both when peek finds no state and when the state holds no running trial.
        TenShadowsTechnique.State s = TenShadowsTechnique.peek(c);
        return s == null ? null : s.tame;
    }

    @Nullable
    static Taming byBeast(net.minecraft.class_1297 e) {
        // Linear scan that matches by reference identity, not equality.
        for (Taming r : ACTIVE) if (r.beast == e) return r;
        return null;
    }

    /* ---------- start ---------- */

    static void start(net.minecraft.class_1309 c, Shikigami k) {
        TenShadowsTechnique.State s = TenShadowsTechnique.state(c);
        // Non-tameable kinds and Mahoraga are ignored without a message here. Mahoraga goes
        // through startMahoraga instead.
        if (!k.tameable || k == Shikigami.MAHORAGA) return;
        if (s.tame != null || s.ritual != null) {
            TenShadowsTechnique.deny(c, "ts.ritual_busy");
            return;
        }
        // tameReady is the world time that end writes after a failed or voided trial. Until that
        // time passes, new attempts are denied with "wait".
        if (TenShadowsTechnique.data(c).tameReady > TenShadowsTechnique.worldTime(c)) {
            TenShadowsTechnique.deny(c, "wait");
            return;
        }
        begin(c, s, k);
    }

    /* Spawns the shikigami wild in front of the caster; defeating it alone tames it. */
    @Nullable
    public static Taming begin(net.minecraft.class_1309 c, TenShadowsTechnique.State st, Shikigami k) {
        net.minecraft.class_3218 sw = (net.minecraft.class_3218) c.method_37908();
        ShikigamiEntity e = MegumiModule.create(k, sw);
        if (e == null) return null;
        // The forward offset is scaled by 4, or by 6 for ELEPHANT.
        net.minecraft.class_243 d = c.method_19538().method_1019(
                net.minecraft.class_243.method_1030(0, c.method_36454()).method_1021(4));
        if (k == Shikigami.ELEPHANT)
            d = c.method_19538().method_1019(net.minecraft.class_243.method_1030(0, c.method_36454()).method_1021(6));
        // NUE is placed 3 higher than the caster, and tick reuses the same +3 when pulling it
        // back.
        e.method_5808(d.field_1352, c.method_23318() + (k == Shikigami.NUE ? 3 : 0), d.field_1350,
                c.method_36454() + 180, 0);
        e.setWild(c);

        // trial HP: base HP scaled by the tame, global and growth multipliers
        net.minecraft.class_1324 a = e.method_5996(net.minecraft.class_5134.field_23716);
        // Example: a base of 20, a tame multiplier of 1.0, a global multiplier of 2.0 and growth 1
        // give 20 × 1.0 × 2.0 × 1 = 40. The 0.1 floor stops a zero or negative global multiplier
        // from wiping out the beast's health.
        if (a != null) a.method_6192(k.hp(cfg()) * cfg().tsTameHpMul * Math.max(0.1f, cfg().tsShikigamiHpMul) * TenShadowsTechnique.growthMul(c));
        e.method_6033(e.method_6063());
        sw.method_8649(e);
        // The serpent is moved onto the caster's own coordinates after spawning, overriding the
        // forward placement, before its ring starts.
        if (e instanceof SerpentEntity serp) { serp.method_5808(c.method_23317(), c.method_23318(), c.method_23321(), 0, 0); serp.startRing(); }

        // The trial is stored in the state for of() and in ACTIVE for byBeast and serverTick. Both
        // must happen for the hooks to find it.
        Taming r = new Taming(c, k, e);
        st.tame = r;
        ACTIVE.add(r);
        announce(c, r, 1);
        if (c instanceof net.minecraft.class_3222 p)
            p.method_7353(net.minecraft.class_2561.method_43469("message.quatero.ts.tame_start",
                    net.minecraft.class_2561.method_43471("shikigami.quatero." + k.key)), false);
        return r;
    }

    /** Opens the Mahoraga tame after the busy, cooldown and CE checks. */
    static void startMahoraga(net.minecraft.class_1309 c, TenShadowsTechnique.State st, JujutsuData jd) {
        if (st.tame != null || st.ritual != null) { TenShadowsTechnique.deny(c, "ts.ritual_busy"); return; }
        if (TenShadowsTechnique.data(c).tameReady > TenShadowsTechnique.worldTime(c)) { TenShadowsTechnique.deny(c, "wait"); return; }
        // CE is charged only after the busy and cooldown checks pass, so a denied attempt costs
        // nothing.
        if (!jd.tryPay(cfg().tsRitualMinCe)) { TenShadowsTechnique.deny(c, "ce"); return; }
        beginMahoraga(c, st);
    }

    public static Taming beginMahoraga(net.minecraft.class_1309 c, TenShadowsTechnique.State st) {
        net.minecraft.class_3218 sw = (net.minecraft.class_3218) c.method_37908();
        // recall every summoned shikigami before the fight
        TenShadowsTechnique.recallAll(c, false);
        MahoragaEntity m = new MahoragaEntity(MegumiModule.MAHORAGA, sw);
        net.minecraft.class_243 d = c.method_19538().method_1019(
                net.minecraft.class_243.method_1030(0, c.method_36454()).method_1021(5));
        m.method_5808(d.field_1352, c.method_23318(), d.field_1350, c.method_36454() + 180, 0);
        m.setFoe(c);
        // full HP for the tame fight
        net.minecraft.class_1324 hp = m.method_5996(net.minecraft.class_5134.field_23716);
        // 800 × 1.0 = 800 with the defaults. Unlike basic beasts, neither growth nor
        // tsShikigamiHpMul applies here.
        if (hp != null) hp.method_6192(cfg().tsMahoragaHp * cfg().tsTameHpMul);
        m.method_6033(m.method_6063());
        sw.method_8649(m);

        Taming r = new Taming(c, Shikigami.MAHORAGA, m);
        st.tame = r;
        ACTIVE.add(r);
        TenShadowsSounds.play(c, TenShadowsSounds.RITUAL_OPEN, 2.5f, 0.9f);
        announce(c, r, 1);
        if (c instanceof net.minecraft.class_3222 p)
            p.method_7353(net.minecraft.class_2561.method_43469("message.quatero.ts.tame_start",
                    net.minecraft.class_2561.method_43471("shikigami.quatero.mahoraga")), false);
        return r;
    }

    /* stage codes: 1 start, 2 success, 3 void, 4 fail */
    private static void announce(net.minecraft.class_1309 c, Taming r, int force) {
        // The effect goes out from the trial's fixed center, not from the caster's current
        // position. Its reach is tsTameRange + 16, which is 48 with the defaults. The payload is
        // the stage byte, the kind ordinal, the center and the range.
        if (!(c.method_37908() instanceof net.minecraft.class_3218 sw)) return;
        float rn = (float) cfg().tsTameRange;
        net.minecraft.class_243 ctr = r.center;
        TenShadowsNet.fxNear(sw, ctr, rn + 16f, TenShadowsNet.FX_TAME, c.method_5628(), b -> {
            b.writeByte(force); b.writeByte(r.kind.ordinal()); TenShadowsNet.pos(b, ctr); b.writeFloat(rn);
        });
    }

    /** May this damage land without voiding the tame? Allowed: no attacker, the
     *  caster, the beast itself and — unless configured off — the caster's own
     *  tamed shikigami or Mahoraga. */
    private boolean alone(net.minecraft.class_1282 src) {
        net.minecraft.class_1297 a = src.method_5529();
        if (a == null) return true;
        // The caster is matched by UUID rather than by entity reference.
        if (a.method_5667().equals(caster)) return true;
        if (cfg().tsTameAllowOwnShikigami) {
            // An owned shikigami counts only while it is not wild, so another wild beast never
            // qualifies.
            if (a instanceof ShikigamiEntity so && !so.wild() && caster.equals(so.method_6139())) return true;
            if (a instanceof MahoragaEntity mo && caster.equals(mo.method_6139())) return true;
        }
        return a == beast;
    }

    static boolean allowHit(ShikigamiEntity x, net.minecraft.class_1282 src) {
        Taming r = byBeast(x);
        // Returning true lets the damage through. Once a trial is done or absent, hits are no
        // longer policed. Otherwise an outside hit voids the trial and the damage is cancelled.
        if (r == null || r.done) return true;
        if (r.alone(src)) return true;
        r.voidByHelp(x.method_5682());
        return false;
    }

    static boolean allowMahoragaHit(MahoragaEntity m, net.minecraft.class_1282 src) {
        Taming r = byBeast(m);
        if (r == null || r.done) return true;
        if (r.alone(src)) return true;
        r.voidByHelp(m.method_5682());
        return false;
    }

    static void onDefeated(ShikigamiEntity x, net.minecraft.class_1282 src) {
        Taming r = byBeast(x);
        // The damage source is not checked. Any defeat of a registered beast whose trial is still
        // running counts as success.
        if (r != null && !r.done) r.success(x.method_5682());
    }

    static void onMahoragaDefeated(MahoragaEntity m, net.minecraft.class_1282 src) {
        Taming r = byBeast(m);
        if (r != null && !r.done) r.success(m.method_5682());
    }

    /* ---------- end paths ---------- */

    /** The wild beast lost its foe: an active tame fails; a beast with no tame is discarded. */
    static void onFoeLost(ShikigamiEntity x) {
        Taming r = byBeast(x);
        // success and end always remove the trial from ACTIVE, so a beast whose trial already
        // resolved comes back as null and is discarded.
        if (r != null && !r.done) r.fail(TenShadowsTechnique.find(x.method_5682(), r.caster), "fail_leave");
        else if (r == null) x.method_31472();
    }

    static void onAnyDeath(net.minecraft.class_1309 e, net.minecraft.class_1282 src) {
        // A caster's death fails every trial that caster still has open.
        for (Taming r : new ArrayList<>(ACTIVE))
            if (!r.done && r.caster.equals(e.method_5667())) r.fail(e, "fail_death");
    }

    static void serverTick(net.minecraft.server.MinecraftServer server) {
        for (Taming r : new ArrayList<>(ACTIVE)) r.tick(server);
    }

    private void tick(net.minecraft.server.MinecraftServer server) {
        if (done) return;
        t++;
        net.minecraft.class_1309 c = TenShadowsTechnique.find(server, caster);
        // Failing with a null caster still removes the beast, but end then skips the cooldown, the
        // state reset and the messages.
        if (c == null) { fail(null, "drop"); return; }
        if (!c.method_5805()) { fail(c, "fail_death"); return; }
        double rn = cfg().tsTameRange;
        // The dimension key is compared by reference. Distance is checked against the range
        // squared (32² = 1024 by default).
        if (c.method_37908().method_27983() != dim || c.method_19538().method_1025(center) > rn * rn) {
            fail(c, "fail_leave"); return;
        }
        // removed without dying: the beast was lost
        if (beast.method_31481() && !(beast instanceof net.minecraft.class_1309 lv && lv.method_6032() <= 0)) { fail(c, "fail_lost"); return; }
        // 3600 ticks by default. The timeout is checked after the leave and lost checks, so those
        // reasons win on the same tick.
        if (t >= cfg().tsTameMaxTicks) { fail(c, "fail_time"); return; }
        // keep the beast inside the tame range
        if (beast.method_5805() && beast.method_19538().method_1025(center) > rn * rn)
            beast.method_5808(center.field_1352, center.field_1351 + (kind == Shikigami.NUE ? 3 : 0),
                    center.field_1350, beast.method_36454(), 0);
    }

    /* ---------- resolution ---------- */

    private void success(@Nullable MinecraftServer server) {
        // done is latched first. If the server or caster cannot be found, the trial still ends but
        // nothing is recorded.
        done = true;
        result = "success";
        ACTIVE.remove(this);
        net.minecraft.class_1309 c = server == null ? null : TenShadowsTechnique.find(server, caster);
        if (c == null) return;
        ShadowData sd = TenShadowsTechnique.data(c);
        // Sets this kind's bit in the tamed mask and resets its hp slot to 1 and its broken
        // timestamp to 0. No retry cooldown is set on success.
        sd.tamed |= kind.bit();
        sd.hp[kind.ordinal()] = 1f;
        sd.broken[kind.ordinal()] = 0L;
        TenShadowsTechnique.State st = TenShadowsTechnique.peek(c);
        // Cleared only while the state still points here, so a newer trial is never cleared by an
        // older one.
        if (st != null && st.tame == this) st.tame = null;
        announce(c, this, 2);
        TenShadowsSounds.play(c, TenShadowsSounds.SUMMON, 1.5f, 0.7f);
        if (c instanceof net.minecraft.class_3222 p) {
            p.method_7353(net.minecraft.class_2561.method_43469("message.quatero.ts.tame_success",
                    net.minecraft.class_2561.method_43471("shikigami.quatero." + kind.key)), false);
            Techniques.sync(p);
        }
    }

    /** Someone else struck the wild beast: the tame is void. */
    void voidByHelp(@Nullable MinecraftServer server) {
        net.minecraft.class_1309 c = server == null ? null : TenShadowsTechnique.find(server, caster);
        end(c, "void");
    }

    void fail(@Nullable net.minecraft.class_1309 c, String why) { end(c, why); }

    private void end(@Nullable net.minecraft.class_1309 c, String why) {
        // Makes end idempotent. fail and voidByHelp both route here.
        if (done) return;
        done = true;
        result = why;
        ACTIVE.remove(this);
        // Remove the wild beast: Mahoraga is dismissed, a basic shikigami is discarded.
        if (!beast.method_31481()) {
            if (beast instanceof MahoragaEntity mm) mm.dismiss();
            else {
                if (beast.method_37908() instanceof net.minecraft.class_3218 sw)
                    TenShadowsNet.fxNear(sw, beast.method_19538(), 64, TenShadowsNet.FX_RECALL, beast.method_5628(), b -> {
                        TenShadowsNet.pos(b, beast.method_19538());
                        b.writeByte(kind.ordinal());
                    });
                beast.method_31472();
            }
        }
        if (c == null) return;
        ShadowData sd = TenShadowsTechnique.data(c);
        // Example: world time 1000 + retry 200 gives 1200. start and startMahoraga deny attempts
        // until then.
        sd.tameReady = TenShadowsTechnique.worldTime(c) + cfg().tsTameRetryTicks;
        TenShadowsTechnique.State st = TenShadowsTechnique.peek(c);
        if (st != null && st.tame == this) st.tame = null;
        // Stage 3 is sent for "void" and stage 4 for every other reason.
        announce(c, this, why.equals("void") ? 3 : 4);
        if (c instanceof net.minecraft.class_3222 p) {
            p.method_7353(net.minecraft.class_2561.method_43469("message.quatero.ts.tame_"
                    + (why.equals("void") ? "void" : "fail"),
                    net.minecraft.class_2561.method_43471("shikigami.quatero." + kind.key)), false);
            net.quatero.jujutsu.Techniques.sync(p);
        }
    }

    /**
     * Only empties the list. Casters' states and any spawned beasts are left as they are.
     */
    static void clear() { ACTIVE.clear(); }
}
