/*
 * Runs the server-side flight of a thrown blood disc. launch builds a quadratic Bézier out leg
 * from beside the thrower to the target, bowed towards a chosen side; each tick the disc advances
 * along it, then flips to a return leg whose curve is rebuilt every tick towards the owner's
 * current palms. While moving, it checks the cell it enters for water, lava or a solid block,
 * queues thin blocks for breaking, and cuts living targets its swept box touches, at most once per
 * target per leg. Catching refunds blood, while expiry, terrain and guards end in shatter, which
 * sends an effect packet; both paths free the owner's disc slot through Discs.gone. Clients only
 * replay the velocity the server sets.
 */
package net.quatero.technique.blood;

import java.util.HashSet;
import java.util.Set;

import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/**
 * The blood disc: flies out to a target along a sideways-bowed curve, cutting what it
 * passes, then curves back to the owner's current palms. Water, lava, solid blocks or
 * a held guard shatter it.
 */
public class BloodDiscEntity extends class_1682 {
    /**
     * Synced to clients. SIDE holds the ±1 throw side and BACK turns true when the return leg
     * begins; they are registered with defaults 1 and false and read through side() and
     * returning().
     */
    static final class_2940<Integer> SIDE = class_2945.method_12791(BloodDiscEntity.class, class_2943.field_13327);
    static final class_2940<Boolean> BACK = class_2945.method_12791(BloodDiscEntity.class, class_2943.field_13323);

    /**
     * Bézier points of the current leg. side is the unit horizontal vector perpendicular to the
     * throw, pointing to the throw side, and is reused so the return leg bows the same way.
     */
    private class_243 start = class_243.field_1353, control = class_243.field_1353, end = class_243.field_1353,
            side = class_243.field_1353;
    /**
     * Both legs use the leg length set at launch; legTick counts ticks into the current leg and is
     * reset when the disc turns.
     */
    private int legTicks = 10, legTick;
    private boolean back;
    /**
     * Counts unheld server ticks; past 90 the disc shatters even mid-flight.
     */
    private int age;
    /**
     * Entity ids already cut, kept apart per leg so the same target can be cut once going out and
     * once coming back.
     */
    private final Set<Integer> hitOut = new HashSet<>(), hitBack = new HashSet<>();

    /** Hits landed this throw. */
    public int hits;

    public BloodDiscEntity(class_1299<? extends BloodDiscEntity> type, class_1937 world) {
        super(type, world);
    }

    /** Throws a disc from {@code from} towards {@code target} on a side (±1); null if it could not be created. */
    static BloodDiscEntity launch(class_3218 world, class_1309 owner, class_243 from, class_243 target, int side) {
        BloodDiscEntity d = BloodModule.DISC_ENTITY.method_5883(world);
        if (d == null) return null;
        d.method_7432(owner);
        class_243 to = target.method_1020(from);
        // Floored at 2 so a target at or near the hand still gets a visible bow and a usable leg
        // length.
        double dist = Math.max(2.0, to.method_1033());
        class_243 facing = new class_243(to.field_1352, 0, to.field_1350);
        // A target straight above or below leaves no horizontal direction, so the owner's yaw
        // supplies one.
        if (facing.method_1027() < 1.0e-4) facing = class_243.method_1030(0, owner.method_36454());
        // Turns the horizontal facing a quarter turn and normalises it; multiplying by side
        // mirrors the bow to the left or right.
        class_243 sd = new class_243(-facing.field_1350, 0, facing.field_1352).method_1029().method_1021(side);
        d.side = sd;
        // the out leg starts beside the thrower and bows outwards on the throw side
        d.start = from.method_1019(sd.method_1021(0.9));
        d.end = target;
        // Midpoint pushed sideways by 0.55 of the distance. For example, a throw from (0,0,0) to
        // (10,0,0) with side 1 gives a side vector (0,0,1), start (0,0,0.9) and control (5,0,5.5).
        d.control = from.method_1019(to.method_1021(0.5)).method_1019(sd.method_1021(dist * 0.55));
        // For that 10-block throw, ceil(10 / 1.2) = 9 ticks per leg; short throws still take at
        // least 6.
        d.legTicks = Math.max(6, (int) Math.ceil(dist / BloodModule.CONFIG.discSpeed));
        d.field_6011.method_12778(SIDE, side);
        d.method_5808(d.start.field_1352, d.start.field_1351, d.start.field_1350, owner.method_36454(), 0f);
        world.method_8649(d);
        return d;
    }

    @Override protected void method_5693() {
        field_6011.method_12784(SIDE, 1);
        field_6011.method_12784(BACK, false);
    }

    public int side() { return field_6011.method_12789(SIDE); }
    public boolean returning() { return field_6011.method_12789(BACK); }
    /**
     * No gravity: the position is set directly from the curve each tick.
     */
    @Override protected float method_7490() { return 0f; }

    /**
     * Quadratic Bézier with weights (1-t)², 2t(1-t) and t², giving a at t = 0 and b at t = 1. At t
     * = 0.5 the launch example sits at 0.25·start + 0.5·control + 0.25·end = (5, 0, 2.975).
     */
    private static class_243 bezier(class_243 a, class_243 c, class_243 b, double t) {
        double m = 1 - t;
        return a.method_1021(m * m).method_1019(c.method_1021(2 * m * t)).method_1019(b.method_1021(t * t));
    }

    @Override
    public void method_5773() {
        // Clients don't compute the curve; they move by the velocity the server sets each tick.
        if (method_37908().field_9236) {
            method_5670();
            method_33574(method_19538().method_1019(method_18798()));
            return;
        }
        method_5670();
        if (method_31481()) return;
        // A held disc freezes: it doesn't advance, age, collide or cut.
        if (net.quatero.jujutsu.Techniques.held(this)) { method_18799(class_243.field_1353); return; }
        class_1309 owner = method_24921() instanceof class_1309 o0 && o0.method_5805() ? o0 : null;
        // A dead, missing or non-living owner, or more than 90 unheld ticks, ends the throw as
        // reason 0 without a stain.
        if (owner == null || ++age > 90) { shatter(0, false); return; }

        legTick++;
        class_243 before = method_19538();
        class_243 next;
        if (!back) {
            // out leg: towards the target
            double t = class_3532.method_15350((double) legTick / legTicks, 0, 1);
            next = bezier(start, control, end, t);
            // On reaching the target, the return leg starts from the target point with the tick
            // count reset, and clients learn of it through BACK.
            if (t >= 1) { back = true; legTick = 0; field_6011.method_12778(BACK, true); start = end; }
        } else {
            // return leg: towards the owner's current palms
            class_243 palms = BloodTechnique.palms(owner);
            double d = palms.method_1022(start);
            // Rebuilt every tick from the current palms, so the curve follows an owner who moves.
            // Its bow uses the same side vector and 0.55 factor as the out leg.
            class_243 ctl = start.method_1019(palms).method_1021(0.5)
                    .method_1019(side.method_1021(d * 0.55));
            double t = class_3532.method_15350((double) legTick / legTicks, 0, 1);
            next = bezier(start, ctl, palms, t);
            // Caught at the leg's end or once within 1 block (squared distance under 1). This
            // returns before any block or hit check for that tick.
            if (t >= 1 || next.method_1025(palms) < 1.0) { method_33574(next); caught(owner); return; }
        }

        // Velocity is set to this tick's step so clients can replay it and the hit sweep below
        // covers the whole step.
        method_18799(next.method_1020(before));
        method_33574(next);
        class_3218 sl = (class_3218) method_37908();
        class_2338 cell = method_24515();
        class_2680 state = sl.method_8320(cell);
        boolean water = sl.method_8316(cell).method_15767(class_3486.field_15517);
        // Water is checked before everything else; the true flag only makes shatter play the wash
        // sound.
        if (water) { shatter(1, true); return; }

        // Lava fluid, a block in the checked tag, or the named magma block all count as lava.
        boolean lava = sl.method_8316(cell).method_15767(class_3486.field_15518)
                || state.method_26164(class_3481.field_21952)
                || "quatero:jogo_magma".equals(class_7923.field_41175.method_10221(state.method_26204()).toString());
        if (lava) { shatter(2, false); return; }

        // At a block rule level of 1 or more, thin blocks don't stop the disc and are queued for
        // breaking when BloodShatter.wouldBreak allows. At level 0, a thin block falls through to
        // the solid check.
        int tier = BloodModule.BLOCK_RULE.level(sl);
        boolean thin = BloodShatter.thin(state);
        if (thin && tier >= 1) {
            if (BloodShatter.wouldBreak(sl, cell, owner)) BloodShatter.enqueue(sl, cell, owner, true);
        } else if (!state.method_26220(sl, cell).method_1110() && state.method_26220(sl, cell)
                .method_1107().method_996(cell).method_1014(0.05).method_1006(method_19538())) {
            // ran into a solid block: leave a stain and break up
            Stains.add(sl, method_19538(), class_2350.field_11036, BloodModule.CONFIG.discBlood * 0.25f, owner.method_5667());
            shatter(0, false); return;
        }
        // Stretches the disc box back over the step just taken and grows it by 0.2, so a fast step
        // can't skip a target between ticks.
        class_238 hull = method_5829().method_991(method_5829().method_997(before.method_1020(next))).method_1014(0.2);
        for (class_1297 t : sl.method_8333(this, hull, e -> e instanceof class_1309 li && li.method_5805() && e != owner)) {
            Set<Integer> hit = back ? hitBack : hitOut;
            // Skips targets already cut on this leg and those the owner may not affect.
            if (hit.contains(t.method_5628()) || !net.quatero.jujutsu.Techniques.canAffect(owner, t, false)) continue;
            // A target counts only if the step's segment crosses its box grown by 0.45, or the new
            // position lies inside its box grown by 0.3.
            if (t.method_5829().method_1014(0.45).method_992(before, next).isEmpty()
                    && !t.method_5829().method_1014(0.3).method_1006(next)) continue;
            // Recorded before damage, so a blocked or failed cut isn't retried on this leg.
            hit.add(t.method_5628());
            // read the guard before the hit lands
            boolean guarded = Combat.peek((class_1309) t) != null && Combat.peek((class_1309) t).guarding;
            // Clears the target's hurt cooldown so a recent hit from elsewhere doesn't swallow
            // this one.
            t.field_6008 = 0;
            if (t.method_5643(BloodModule.source(sl, BloodModule.DISC, this, owner),
                    BloodModule.CONFIG.discDamage)) {
                // Only landed hits add to the disc's total and the owner's discHits, and only they
                // apply poison, effects, sound and a splat.
                hits++;
                BloodTechnique.State os = BloodTechnique.peek(owner);
                if (os != null) os.discHits++;
                BloodPoison.apply(owner, (class_1309) t);
                class_243 along = next.method_1020(before).method_1029();
                BloodNet.fx((class_1309) t, BloodNet.FX_HIT, b -> {
                    b.writeByte(3);
                    BloodNet.pos(b, along);
                    b.writeFloat(0.6f);
                });
                sl.method_43128(null, t.method_23317(), t.method_23318() + 1, t.method_23321(),
                        BloodSounds.DISC_CUT, class_3419.field_15248, 0.9f,
                        0.95f + sl.field_9229.method_43057() * 0.15f);
                Stains.splat(sl, t.method_5829().method_1005(), along, 1.2f, owner.method_5667(), 3);
            } else if (guarded && !net.quatero.jujutsu.Techniques.wards((class_1309) t,
                    BloodModule.source(sl, BloodModule.DISC, this, owner))) {
                // stopped by a held guard
                Stains.ground(sl, method_19538(), 1.0f, owner.method_5667());
                shatter(3, false);
                return;
            }
        }
    }

    /**
     * Refunds discReturnBlood into the owner's external pool, capped at externalMax (49 + 2
     * becomes 50), unless the disc is marked broken. It then stamps the last external use, counts
     * a return, frees the disc slot and removes the entity.
     */
    private void caught(class_1309 owner) {
        BloodTechnique.State s = BloodTechnique.state(owner);
        if (!Blood.broken("disc")) s.external = Math.min(BloodModule.CONFIG.externalMax,
                s.external + BloodModule.CONFIG.discReturnBlood);
        s.lastExternalUse = BloodTechnique.now(owner);
        s.discReturns++;
        Discs.gone(owner);
        method_31472();
    }

    /**
     * Bursts the disc and tells nearby clients (why: 0 expired or hit a block, 1 water,
     * 2 lava, 3 stopped by a guard).
     */
    private void shatter(int why, boolean stain) {
        // Returns if already removed, so a second shatter sends no second packet.
        if (method_31481() || !(method_37908() instanceof class_3218 sl)) return;
        class_243 at = method_19538();
        // Packet contents: position, reason byte, then 1, where the bullet's crumble writes 0; 48
        // is passed as the range.
        BloodNet.near(sl, at, 48, BloodNet.FX_BREAK, -1, b -> { BloodNet.pos(b, at); b.writeByte(why); b.writeByte(1); });
        // Lava plays the evaporate sound and water the wash sound; the other reasons are silent.
        if (why == 2) {
            sl.method_43128(null, at.field_1352, at.field_1351, at.field_1350, BloodSounds.EVAPORATE,
                    class_3419.field_15248, 0.8f, 1.0f);
        } else if (stain) {
            sl.method_43128(null, at.field_1352, at.field_1351, at.field_1350, BloodSounds.WASH,
                    class_3419.field_15248, 0.8f, 1.0f);
        }
        if (method_24921() instanceof class_1309 o) Discs.gone(o);
        method_31472();
    }

    /** Frees the owner's disc slot on any removal except unloading. */
    @Override
    public void method_5650(class_1297.class_5529 reason) {
        if (!method_37908().field_9236 && !method_31481() && reason != class_1297.class_5529.field_26999
                && method_24921() instanceof class_1309 o) Discs.gone(o);
        super.method_5650(reason);
    }

    /** Renders up to 96 blocks away. */
    @Override public boolean method_5640(double d) { return d < 96 * 96; }
}
