/*
 * Runs a thrown gavel as an entity with two legs: an outward flight along the thrower's aim, then
 * a homing return to its owner. The synced OWNER, BIG and RETURNING values are set once by
 * throwFrom and read on both sides, and the client only moves the gavel along its velocity. On the
 * server, each tick sweeps a box along the step for living targets and damages and knocks back
 * each one once, with struck ids kept in hit. It then checks for a block hit. A small gavel's
 * first target, a block hit, the range limit or 40 ticks switches it to returning. The return leg
 * speeds up toward the owner and ends by handing the gavel to SentencingTechnique.caught.
 */
package net.quatero.technique.higuruma;

import java.util.HashSet;
import java.util.Set;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_7924;

/**
 * Thrown gavel: flies out along the owner's aim line, strikes living targets it passes (server side only),
 * stops on blocks, and then homes back to the owner to be caught.
 */
public class GavelEntity extends class_1297 {
    /**
     * Synced owner entity id, -1 until throwFrom sets it; owner() gives null for an id with no
     * living entity behind it.
     */
    static final class_2940<Integer> OWNER = class_2945.method_12791(GavelEntity.class, class_2943.field_13327);
    static final class_2940<Boolean> BIG = class_2945.method_12791(GavelEntity.class, class_2943.field_13323);
    static final class_2940<Boolean> RETURNING = class_2945.method_12791(GavelEntity.class, class_2943.field_13323);
    /**
     * Spawn point, kept so the distance flown can be checked against the throw range.
     */
    class_243 start = class_243.field_1353;
    /**
     * life counts server ticks only; retAt holds life at the moment the return began, so return
     * speed ramps from that tick.
     */
    int life, retAt;
    /**
     * Ids already struck on this throw, so a big gavel that overlaps a target for several ticks
     * damages it once.
     */
    final Set<Integer> hit = new HashSet<>();
    /**
     * Counters shared by every gavel, bumped on each damaging hit and on each catch.
     */
    public static int hits;
    public static int caught;

    public GavelEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
        field_5960 = true;
    }

    @Override
    protected void method_5693() {
        // Defaults until throwFrom assigns the real owner and size.
        field_6011.method_12784(OWNER, -1);
        field_6011.method_12784(BIG, false);
        field_6011.method_12784(RETURNING, false);
    }

    public int ownerId() {
        return field_6011.method_12789(OWNER);
    }

    public boolean big() {
        return field_6011.method_12789(BIG);
    }

    public boolean returning() {
        return field_6011.method_12789(RETURNING);
    }

    static SentencingConfig cfg() {
        return HigurumaModule.CONFIG;
    }

    /// Throw from just below the thrower's eyes along the aim line; returns the spawned entity.
    static GavelEntity throwFrom(class_1309 thrower, boolean big) {
        var gavel = new GavelEntity(HigurumaModule.GAVEL, thrower.method_37908());
        gavel.field_6011.method_12778(OWNER, thrower.method_5628());
        gavel.field_6011.method_12778(BIG, big);
        var aim = Techniques.aimDir(thrower);
        // Starts 0.3 below eye level and 0.8 along the aim, so the gavel appears just in front of
        // the thrower.
        var pos = thrower.method_33571().method_1031(0, -0.3, 0).method_1019(aim.method_1021(0.8));
        gavel.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, thrower.method_36454(), 0);
        gavel.start = pos;
        // Initial velocity is the aim direction scaled by the configured speed for its size.
        gavel.method_18799(aim.method_1021(big ? cfg().hgThrowBigSpeed : cfg().hgThrowSpeed));
        thrower.method_37908().method_8649(gavel);
        return gavel;
    }

    class_1309 owner() {
        // The owner must still resolve by id and be alive; if not, the next server tick discards
        // the gavel.
        return method_37908().method_8469(ownerId()) instanceof class_1309 p && p.method_5805() ? p : null;
    }

    void startReturn() {
        // A second call keeps the first retAt. While the "return" debug break is enabled, the
        // gavel never turns back and stays outbound until the tick ceiling.
        if (returning() || HgBreak.on("return")) return;
        field_6011.method_12778(RETURNING, true);
        retAt = life;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) {  // client: just drift along the velocity
            method_33574(method_19538().method_1019(method_18798()));
            return;
        }
        life++;
        var owner = owner();
        if (owner == null || life > 160) { method_31472(); return; } // ~8s hard ceiling
        var sw = (class_3218) method_37908();
        boolean big = big();
        if (!returning()) {
            var from = method_19538();
            var to = from.method_1019(method_18798());
            // The box spans the whole step from the current to the next position, grown by the
            // radius, so a fast gavel cannot pass a target between ticks.
            double radius = big ? cfg().hgThrowBigRadius : 0.6;
            var fx = new class_238(from, to).method_1014(radius);
            for (var e : sw.method_8390(class_1309.class, fx, e -> e != owner
                    && e.method_5805() && !e.method_7325() && !hit.contains(e.method_5628())
                    && Techniques.canAffect(owner, e, false) && !Techniques.ownSummon(owner, e))) {
                // Recorded before damage is tried, so a target that refuses the damage is not
                // retried either.
                hit.add(e.method_5628());
                if (e.method_5643(new class_1282(sw.method_30349().method_30530(class_7924.field_42534)
                                .method_40290(SentencingTechnique.GAVEL), this, owner),
                        big ? cfg().hgThrowBigDamage : cfg().hgThrowDamage)) {
                    // Knockback follows the horizontal flight direction: x and z are normalised
                    // and scaled to 1.0 for big or 0.6 for small, with a lift of 0.45 or 0.3.
                    var kb = method_18798().method_18805(1, 0, 1).method_1029().method_1021(big ? 1.0 : 0.6);
                    e.method_5762(kb.field_1352, big ? 0.45 : 0.3, kb.field_1350);
                    e.field_6037 = true;
                    hits++;
                }
                // Sound and effect play even when the damage call returns false.
                HigurumaSounds.play(sw, e.method_19538().method_1031(0, 1.0, 0), HigurumaSounds.GAVEL_HIT, 1f, big ? 0.75f : 1.05f);
                HigurumaNet.fxAt(sw, e.method_19538().method_1031(0, e.method_17682() * 0.6, 0), HigurumaNet.FX_HIT, big ? 1 : 0, method_18798());
                // A small gavel stops at its first target and turns back; a big one goes on
                // through every target in the box.
                if (!big) { startReturn(); break; }
            }
            if (!returning()) {  // block impact
                var hitR = sw.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, this));
                if (hitR.method_17783() == class_239.class_240.field_1332) {
                    // Rests 0.3 back from the hit point against the flight direction, so the gavel
                    // stays outside the block.
                    method_33574(hitR.method_17784().method_1020(method_18798().method_1029().method_1021(0.3)));
                    HigurumaSounds.play(sw, hitR.method_17784(), HigurumaSounds.GAVEL_HIT, 0.8f, 1.3f);
                    HigurumaNet.fxAt(sw, hitR.method_17784(), HigurumaNet.FX_HIT, big ? 1 : 0, method_18798());
                    startReturn();
                } else method_33574(to);
                // Two separate triggers: for example, with a range of 20, a gavel 20.5 from start
                // turns back; any gavel past 40 ticks of flight turns back regardless of distance.
                if (method_19538().method_1022(start) > (big ? cfg().hgThrowBigRange : cfg().hgThrowRange) || life > 40)
                    startReturn();
            }
            // Flight sound on ticks 1, 7, 13 and so on.
            if (life % 6 == 1)
                HigurumaSounds.play(sw, method_19538(), HigurumaSounds.THROW, big ? 0.9f : 0.6f, big ? 0.7f : 1.1f);
        } else {
            // return leg: home on a point just below the owner's eyes, speeding up each tick; caught once within reach.
            var to = owner.method_33571().method_1031(0, -0.4, 0).method_1020(method_19538());
            // For example, a small gavel 5 ticks into its return moves 1.2 + 5 * 0.08 = 1.6 per
            // tick; speed stops growing at 2.2.
            double speed = Math.min(2.2, (big ? 0.9 : 1.2) + (life - retAt) * 0.08);
            // The catch radius is at least 1.3 and grows with speed, so a fast gavel cannot step
            // past the owner between ticks.
            if (to.method_1033() < Math.max(1.3, speed)) {
                HigurumaSounds.play(owner, HigurumaSounds.CATCH, 0.9f, big ? 0.8f : 1.0f);
                caught++;
                SentencingTechnique.caught(owner, this);
                method_31472();
                return;
            }
            method_18799(to.method_1029().method_1021(speed));
            method_33574(method_19538().method_1019(method_18798()));
        }
        field_6037 = true;
    }

    @Override
    public boolean method_5640(double d) {
        return true;
    }

    /**
     * Nothing is written or read here, which matches the type being built with saving disabled.
     */
    @Override
    protected void method_5749(class_2487 n) {}

    @Override
    protected void method_5652(class_2487 n) {}

    @Override
    public boolean method_31746() {
        return false;
    }
}
