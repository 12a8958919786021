/*
 * Runs a charged beam attack from a per-user Charge state. start checks the refusal conditions,
 * resets the charge and slows the user. tick then moves one orb from the stock into the charge at
 * fixed intervals after the windup. release fixes the aim and starts the fire delay. fire pays the
 * cost, damages living entities inside the beam and ends the charge. Orbs leave the stock as soon
 * as they are fed, so an interrupt or fizzle loses them, and the counters on Charge keep their
 * values across casts.
 */
package net.quatero.technique.geto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * Uzumaki: a charged beam. While charging, spirits from the stock are fed in
 * one by one, each adding its points; on release the beam fires once and the
 * fed spirits are spent. Chains containing a semi-grade-1 or higher spirit
 * extract and get a damage bonus.
 */
public final class Uzumaki {
    private Uzumaki() {}

    static GetoConfig cfg() { return GetoModule.CONFIG; }

    public static final class_5321<class_8110> DAMAGE = class_5321.method_29179(class_7924.field_42534, Quatero.id("uzumaki"));
    /**
     * A fixed UUID lets slow() remove exactly the modifier it added earlier.
     */
    private static final UUID SLOW = UUID.fromString("5b0e6c2a-3f1d-4c8e-9a7b-2d4e6f8a1c3e");

    public record Fed(class_2960 kind, int points, Spirits.Grade grade, int count) {}

    /** base + √points, capped, with the extract bonus for a chain that extracts. */
    public static float damage(int points, boolean extract) {
        var c = cfg();
        if (points < c.uzuMinPoints) return 0;
        // With base 4, perSqrt 2 and 9 points, the damage is 4 + 2·3 = 10. An extract bonus of 0.5
        // makes it 15, and both steps are clamped to uzuDamageCap.
        float d = Math.min(c.uzuDamageCap, c.uzuDamageBase + c.uzuDamagePerSqrt * (float) Math.sqrt(points));
        return extract ? Math.min(c.uzuDamageCap, d * (1f + c.uzuExtractBonus)) : d;
    }

    /**
     * Only the per-point part is capped, so the width can reach uzuWidthMin + uzuWidthMax.
     */
    public static float width(int points) { return cfg().uzuWidthMin + Math.min(cfg().uzuWidthMax, points * cfg().uzuWidthPerPoint); }

    /**
     * This depends on the declaration order of Grade, so reordering the enum changes which grades
     * extract.
     */
    public static boolean extracts(Spirits.Grade g) { return g.ordinal() >= Spirits.Grade.SEMI1.ordinal(); }

    public static final class Charge {
        /**
         * t is incremented once per tick from 0 at start. releaseT stays -1 until release and then
         * counts up toward fireDelay.
         */
        public int t = -1, releaseT = -1;   // -1 when idle; releaseT counts up from release to fire
        public int points;
        public final List<Fed> fed = new ArrayList<>();
        @Nullable public class_243 from, dir;
        /**
         * This is a time on the SpiritTechnique.now scale, and start refuses with COOLDOWN before
         * it is reached.
         */
        public long ready;
        // last cast stats
        public int lastP, fires, fizzles, interrupts, lostFed;
        public float lastDamage, lastWidth, lastLength;
        public final List<Integer> lastHits = new ArrayList<>();
        public Extraction.Kind lastExtract = Extraction.Kind.NONE;
        public int askHits, flameHits, flameBursts, flameBurstHits, tatariFields, tatariMarks, warpFields;

        public boolean active() { return t >= 0; }
        public boolean charging() { return t >= 0 && releaseT < 0; }
        public boolean extract() { for (Fed f : fed) if (extracts(f.grade)) return true; return false; }
    }

    public static SpiritTechnique.Refuse start(class_1309 u, SpiritTechnique.State s) {
        Charge c = s.uzu;
        // BUSY returns without calling refuse(). The remaining checks run in order, and the first
        // one that fails decides the refusal. CE is only checked here and is paid at fire.
        if (c.active() || SpiritTechnique.INSTANCE.busy(u)) return SpiritTechnique.Refuse.BUSY;
        JujutsuData j = Techniques.data(u);
        if (j != null && j.burnout > 0) return refuse(u, s, SpiritTechnique.Refuse.BURNOUT);
        if (SpiritTechnique.now(u) < c.ready) return refuse(u, s, SpiritTechnique.Refuse.COOLDOWN);
        if (feedOrder(SpiritTechnique.stock(u)).isEmpty()) return refuse(u, s, SpiritTechnique.Refuse.EMPTY);
        if (j == null || j.ce < cfg().uzuCost) return refuse(u, s, SpiritTechnique.Refuse.NO_CE);
        // from and dir are cleared so that aim from an earlier cast is never reused.
        c.t = 0; c.releaseT = -1; c.points = 0; c.fed.clear(); c.from = c.dir = null;
        slow(u, true);
        GetoNet.fx(u, GetoNet.FX_UZU, b -> { b.writeByte(GetoNet.UZU_START); b.method_10804(cfg().uzuWindupTicks); b.writeFloat(cfg().uzuLength); });
        Net.anim(u, "csm:uzu_charge", -1, false, "");
        Omens.sound(u, GetoModule.S_UZU_CHARGE, class_3419.field_15248, 1, 1);
        return SpiritTechnique.Refuse.NONE;
    }

    /** Ticks between release and fire; Geto NPCs wait at least their own configured delay. */
    public static int fireDelay(class_1309 u) {
        // With uzuFireDelay 5 and getoNpcUzuFireDelay 12, a GetoEntity waits 12 ticks and everyone
        // else waits 5.
        return u instanceof GetoEntity ? Math.max(cfg().uzuFireDelay, cfg().getoNpcUzuFireDelay) : cfg().uzuFireDelay;
    }

    private static SpiritTechnique.Refuse refuse(class_1309 u, SpiritTechnique.State s, SpiritTechnique.Refuse r) { SpiritTechnique.refuse(u, s, r, null); return r; }

    public static void release(class_1309 u, SpiritTechnique.State s) {
        Charge c = s.uzu;
        // Release only acts while charging, so a second release is ignored.
        if (!c.charging()) return;
        c.releaseT = 0;
        c.dir = Techniques.aimDir(u).method_1029();
        // The origin is 0.35 below the eye position and 0.6 forward along the normalized aim.
        c.from = u.method_33571().method_1023(0.0, 0.35, 0.0).method_1019(c.dir.method_1021(0.6));
        // This length only drives the client effect. fire calls reach again, so the hit length
        // reflects the blocks present at fire time.
        float len = reach(u, c.from, c.dir);   // a block wall shortens the beam
        float width = width(c.points);
        // These are copied into locals so the lambda captures fixed values.
        var from = c.from; var dir = c.dir; int delay = fireDelay(u);
        GetoNet.fx(u, GetoNet.FX_UZU, b -> { b.writeByte(GetoNet.UZU_RELEASE); GetoNet.pos(b, from); GetoNet.pos(b, dir); b.writeFloat(len); b.writeFloat(width); b.method_10804(delay); });
    }

    static void tick(class_1309 u, SpiritTechnique.State s, Stock stock, JujutsuData j) {
        Charge c = s.uzu;
        if (!c.active()) return;
        c.t++;
        if (c.releaseT >= 0) {
            // Once released, feeding stops. With a delay of 5, releaseT goes from 0 to 5 over five
            // ticks and fires on the fifth.
            if (++c.releaseT >= fireDelay(u)) fire(u, s, j); // fire once the delay has passed
            return;
        }
        int rel = c.t - cfg().uzuWindupTicks;
        // With a windup of 20 and uzuFeedTicks of 5, feeds happen at t = 20, 25, 30 and so on,
        // until uzuMaxFeed orbs are held. Math.max keeps the modulo divisor at least 1.
        if (rel >= 0 && rel % Math.max(1, cfg().uzuFeedTicks) == 0 && c.fed.size() < cfg().uzuMaxFeed) feed(u, c, stock);
    }

    /** Feedable orbs, lowest points first, then lowest hp, then oldest serial. */
    public static List<Stock.Orb> feedOrder(Stock stock) {
        List<Stock.Orb> v = new ArrayList<>();
        // Locked orbs, orbs that are out and orbs with no spec are skipped.
        for (var o : stock.orbs) if (!o.locked && !o.out && o.spec() != null) v.add(o);
        // For example, orbs worth 3 points with hp 10 and 3 points with hp 5 are fed before any
        // orb worth 4 points, and the hp 5 orb goes first.
        v.sort(Comparator.comparingInt(Stock.Orb::points).thenComparingDouble(o -> o.hp).thenComparingLong(o -> o.serial));
        return v;
    }

    static void feed(class_1309 u, Charge c, Stock stock) {
        List<Stock.Orb> order = feedOrder(stock);
        if (order.isEmpty()) return;
        Stock.Orb o = order.get(0);
        Spirits.Kind k = o.spec();  if (k == null) return;
        // The orb leaves the stock here rather than at fire, which is why an interrupt or fizzle
        // loses it.
        stock.orbs.remove(o); stock.fixSelection();
        // The orb's count is recorded, but its points are added once regardless of that count.
        c.fed.add(new Fed(o.kind, k.points(), k.grade(), o.count));
        c.points += k.points();
        int chain = c.fed.size(), pts = c.points; boolean ext = extracts(k.grade());
        int srcOrd = ext ? Extraction.Kind.of(o.kind).ordinal() : Extraction.Kind.NONE.ordinal();   // the mob behind this orb, if any
        int chainExt = Extraction.kindOf(c.fed).ordinal();
        GetoNet.fx(u, GetoNet.FX_UZU, b -> { b.writeByte(GetoNet.UZU_FEED); b.method_10804(chain); b.method_10804(pts); b.writeBoolean(ext); b.writeFloat(width(pts)); b.writeByte(srcOrd); b.writeByte(chainExt); });
        // Pitch rises by 0.04 per chain link up to 15 links, reaching at most 1.4.
        SpiritTechnique.play(u, GetoModule.S_UZU_FEED, 0.8f, 0.8f + 0.04f * Math.min(15, chain));
    }

    static float reach(class_1309 u, class_243 from, class_243 dir) {
        class_243 to = from.method_1019(dir.method_1021(cfg().uzuLength));
        class_3965 hit = u.method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, u));
        // When the ray from from to the full uzuLength hits a block, the result is the distance to
        // the hit point. Otherwise it is the full length.
        return hit.method_17783() == class_239.class_240.field_1332 ? (float) hit.method_17784().method_1022(from) : cfg().uzuLength;
    }

    static void fire(class_1309 u, SpiritTechnique.State s, JujutsuData j) {
        Charge c = s.uzu;
        class_243 from = c.from, dir = c.dir;
        // The cooldown is set before the fizzle check, so a fizzle also starts it.
        c.ready = SpiritTechnique.now(u) + cfg().uzuCooldown;   // the cooldown starts however it lands
        c.lastP = c.points;
        c.lastHits.clear();
        // tryPay is evaluated last, so CE is taken only when the aim and point checks have passed.
        if (from == null || dir == null || c.points < cfg().uzuMinPoints || !j.tryPay(cfg().uzuCost)) {
            c.fizzles++; c.lostFed += c.fed.size(); c.lastDamage = 0;
            class_243 at = SpiritFxHand.hand(u);
            GetoNet.fx(u, GetoNet.FX_UZU, b -> { b.writeByte(GetoNet.UZU_FIZZLE); GetoNet.pos(b, at); });
            SpiritTechnique.play(u, GetoModule.S_UZU_FIZZLE, 1f, 1f);
            Net.anim(u, "csm:uzu_charge", 1, false, "");
            SpiritTechnique.actionbar(u, class_2561.method_43471("msg.quatero.csm.uzu.fizzle"));
            end(u, c); return;
        }
        boolean ext = c.extract();
        Extraction.Kind kind = Extraction.kindOf(c.fed);
        c.lastExtract = kind;
        float damage = damage(c.points, ext);
        float width = width(c.points);
        float length = reach(u, from, dir);
        c.lastDamage = damage; c.lastWidth = width; c.lastLength = length; c.fires++;
        float half = width / 2f;
        class_243 to = from.method_1019(dir.method_1021(length));
        // The box is grown by half + 1 to gather candidates, and inBeam then does the narrower
        // test per target.
        class_238 box = new class_238(from, to).method_1014(half + 1f);
        class_1282 src = new class_1282(u.method_37908().method_30349().method_30530(class_7924.field_42534).method_40290(DAMAGE), u, u);
        UUID me = u.method_5667();
        for (class_1297 e : u.method_37908().method_8333(u, box, x -> x instanceof class_1309 && !(x instanceof class_1531))) {
            class_1309 t2 = (class_1309) e;
            // Targets whose Spirits.ownerOf matches the caster are skipped, as are targets that
            // Techniques.canAffect rejects.
            if (!t2.method_5805() || t2.method_7325() || me.equals(Spirits.ownerOf(t2)) || !Techniques.canAffect(u, t2, true)) continue;
            if (!inBeam(t2.method_5829(), from, dir, length, half)) continue;
            // For players the damage is capped at method_6063() × pvpHitCap. With a value of 20
            // and a cap of 0.25, at most 5 damage lands.
            float d = t2 instanceof class_1657 ? Math.min(damage, t2.method_6063() * cfg().pvpHitCap) : damage;   // PvP hp cap
            t2.field_6008 = 0;   // clear the hurt cooldown so the beam always lands
            // When the damage call returns false, knockback, extraction and hit FX are all skipped
            // for that target.
            if (!t2.method_5643(src, d)) continue;
            c.lastHits.add(t2.method_5628());
            t2.method_6005(0.6, -dir.field_1352, -dir.field_1350); t2.field_6037 = true;
            Extraction.onHit(u, t2, kind, c);
            class_243 center = t2.method_5829().method_1005();
            GetoNet.fx(u, GetoNet.FX_UZU, b -> { b.writeByte(GetoNet.UZU_HIT); GetoNet.pos(b, center); b.writeByte(kind.ordinal()); });
        }
        // These are locals so the fire lambda captures fixed values.
        int chainN = c.fed.size(), pts = c.points;
        GetoNet.fx(u, GetoNet.FX_UZU, b -> { b.writeByte(GetoNet.UZU_FIRE); GetoNet.pos(b, from); GetoNet.pos(b, dir); b.writeFloat(length); b.writeFloat(width); b.method_10804(chainN); b.method_10804(pts); b.writeBoolean(ext); b.writeByte(kind.ordinal()); });
        Extraction.onFire(u, from, dir, length, width, kind, c);
        Net.anim(u, "csm:uzu_fire");
        if (u.method_37908() instanceof class_3218 sw) sw.method_43128(null, from.field_1352, from.field_1351, from.field_1350, GetoModule.S_UZU_FIRE, class_3419.field_15248, 3f, 1f);
        if (!c.lastHits.isEmpty()) { // impact sound, at most 6 blocks down the beam
            class_243 mid = from.method_1019(dir.method_1021(Math.min(length, 6f)));
            u.method_37908().method_43128(null, mid.field_1352, mid.field_1351, mid.field_1350, GetoModule.S_UZU_HIT, class_3419.field_15248, 1.5f, 1f);
        }
        // This relies on Kind order: ASK and later kinds use a key built from the lowercase name.
        // Damage is rounded to one decimal, so 12.345 becomes 12.3.
        if (kind.ordinal() >= Extraction.Kind.ASK.ordinal())
            SpiritTechnique.actionbar(u, class_2561.method_43469("msg.quatero.csm.uzu.extract." + kind.name().toLowerCase(Locale.ROOT), chainN, pts, Math.round(damage * 10) / 10f));
        else
            SpiritTechnique.actionbar(u, class_2561.method_43469("msg.quatero.csm.uzu.fire", chainN, pts, Math.round(damage * 10) / 10f));
        end(u, c);
    }

    /** Tests the beam point nearest the box centre against the box grown by r. */
    public static boolean inBeam(class_238 b, class_243 from, class_243 dir, double len, double r) {
        // The box centre is projected onto dir and clamped to [0, len]. For example, a projection
        // of -2 tests the beam origin itself. dir is assumed to be unit length, which release
        // ensures by normalizing.
        double t = class_3532.method_15350(b.method_1005().method_1020(from).method_1026(dir), 0, len);
        return b.method_1014(r).method_1006(from.method_1019(dir.method_1021(t)));
    }

    /** Breaks an active charge; the fed spirits are lost. */
    public static boolean interrupt(class_1309 u, SpiritTechnique.State s, boolean byHit) {
        Charge c = s.uzu;
        if (!c.active()) return false;
        // Fed orbs count as lost, and the message is shown only for hits that break a non-empty
        // chain.
        c.interrupts++; c.lostFed += c.fed.size();
        int chain = c.fed.size();
        class_243 at = SpiritFxHand.hand(u);
        GetoNet.fx(u, GetoNet.FX_UZU, b -> { b.writeByte(GetoNet.UZU_BREAK); GetoNet.pos(b, at); b.method_10804(chain); });
        SpiritTechnique.play(u, GetoModule.S_UZU_FIZZLE, 1f, 0.8f);
        Net.anim(u, "csm:uzu_charge", 1, false, "");
        if (byHit && chain > 0) SpiritTechnique.actionbar(u, class_2561.method_43469("msg.quatero.csm.uzu.broken", chain));
        end(u, c);
        return true;
    }

    static void end(class_1309 u, Charge c) {
        // from, dir and ready are left as they are. The next start clears from and dir.
        c.t = -1; c.releaseT = -1; c.points = 0; c.fed.clear();
        slow(u, false);
    }

    private static void slow(class_1309 u, boolean on) {
        class_1324 sp = u.method_5996(class_5134.field_23719);
        if (sp == null) return;
        // The modifier is removed first so that turning the slow on twice never stacks. An uzuWalk
        // of 0.4 adds an amount of -0.6, and an uzuWalk of 1 or more adds nothing.
        sp.method_6200(SLOW);
        if (on && cfg().uzuWalk < 1f) sp.method_26835(new class_1322(SLOW, "quatero uzumaki charge", cfg().uzuWalk - 1f, class_1322.class_1323.field_6331));
    }

    /** Approximate hand position used for the charge FX. */
    static final class SpiritFxHand {
        static class_243 hand(class_1297 u) {
            // Yaw is converted from degrees to radians.
            float y = u.method_36454() * 0.017453292f;
            class_243 fwd = new class_243(-class_3532.method_15374(y), 0, class_3532.method_15362(y));
            class_243 side = new class_243(-fwd.field_1350, 0, fwd.field_1352);
            // The hand point sits at 62% of height, 0.55 along the horizontal facing and 0.35
            // along the negated perpendicular.
            return u.method_19538().method_1031(0, u.method_17682() * 0.62, 0).method_1019(fwd.method_1021(0.55)).method_1019(side.method_1021(-0.35));
        }
    }
}
