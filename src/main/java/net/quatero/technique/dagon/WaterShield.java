package net.quatero.technique.dagon;

import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.combat.Wet;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_8103;

/**
 * Dagon's water shield: a dome around the caster that stops crossing projectiles, absorbs blows from
 * outside until its durability runs out, and can be released as a burst.
 */
public final class WaterShield {
    private WaterShield() {
    }

    static TideConfig cfg() {
        return DagonModule.CONFIG;
    }

    /** Walls raised — a raise denied for lack of CE doesn't count. */
    public static int raised;
    /** Walls shattered (walls that time out don't count). */
    public static int breaks;
    /** Bursts released. */
    public static int bursts;
    /** Projectiles stopped at the rim. */
    public static int stopped;
    /** Blows absorbed from the outside. */
    public static int absorbed;

    // ---------- raise ----------

    static void start(class_1309 caster, TideTechnique.State s) {
        TideTechnique.begin(caster, s, TideTechnique.Cast.SHIELD, true, -0.2);
        TideTechnique.anim(caster, "tide:shield");
        caster.method_37908().method_43128(null, caster.method_23317(),
                caster.method_23318() + 1.0,
                caster.method_23321(), TideSounds.SHIELD_UP, class_3419.field_15248, 1.2f, 1f);
    }

    /**
     * Deploy the dome. The cost is paid once, here; if it can't be paid the cast is cancelled and no wall
     * is sent.
     */
    static void raise(class_1309 caster, TideTechnique.State s) {
        // An unpaid cost leaves the shield state untouched, so no wall, counter or effect is
        // produced.
        if (!TideTechnique.pay(caster, s, cfg().shieldCost)) {
            TideTechnique.deny(caster, "ce");
            TideTechnique.cancel(caster, s, false);
            return;
        }
        s.shieldLeft = cfg().shieldTicks;
        s.shieldAge = 0;
        s.shieldHp = cfg().shieldDurability;
        raised++;
        float radius = cfg().shieldRadius;
        int duration = cfg().shieldTicks;
        TideNet.fx(caster, TideNet.FX_SHIELD, b -> {
            b.writeByte(TideNet.SHIELD_UP); // RAISE
            b.writeFloat(radius);
            b.method_10804(duration);
        });
        TideTechnique.finish(caster, s);
    }

    // ---------- held ----------

    static void tick(class_1309 caster, TideTechnique.State s) {
        s.shieldAge++;
        // The counter is decremented before it is tested. A wall of shieldTicks therefore runs the
        // wall check on ticks 1 through shieldTicks - 1 and times out on tick shieldTicks, with
        // end reason 4.
        if (--s.shieldLeft <= 0) {
            end(caster, s, TideNet.SHIELD_END);
            return;
        }
        // Standing inside the water wall puts out fire.
        if (caster.method_5809()) caster.method_5646();
        wall(caster, s);
    }

    /**
     * Projectiles whose path this tick crosses the rim from outside are stopped at the crossing point and
     * removed. The caster's own projectiles pass.
     */
    static void wall(class_1309 caster, TideTechnique.State s) {
        if (!(caster.method_37908() instanceof class_3218 sw) || TideBreak.on("arrow")) return;
        double r = cfg().shieldRadius;
        class_243 c = caster.method_19538();
        for (class_1676 ap : sw.method_8390(class_1676.class,
                caster.method_5829().method_1009(r + 4, 3, r + 4), class_1297::method_5805)) {
            // The caster's own projectiles pass.
            if (ap.method_24921() == caster) continue;
            class_243 v = ap.method_18798();
            // A squared speed under 0.04 is a speed under 0.2 blocks per tick, and those
            // projectiles are ignored.
            if (v.method_1027() < 0.04) continue;
            class_243 p0 = ap.method_19538(), p1 = p0.method_1019(v);
            double d0 = Math.hypot(p0.field_1352 - c.field_1352, p0.field_1350 - c.field_1350);
            double d1 = Math.hypot(p1.field_1352 - c.field_1352, p1.field_1350 - c.field_1350);
            boolean yOk = p1.field_1351 >= c.field_1351 - 0.3 && p1.field_1351 <= c.field_1351 + 2.8;
            // Only a path that starts outside the rim (d0 above r - 0.1) and ends at or inside it
            // (d1 up to r + 0.2) is stopped. The rim is a horizontal circle, so height is checked
            // separately, against a band from 0.3 below to 2.8 above the caster's feet.
            if (d0 <= r - 0.1 || d1 > r + 0.2 || !yOk) continue;
            // fraction of this tick's motion at which the rim is reached
            double f = (d0 - d1) > 1.0e-4 ? class_3532.method_15350((d0 - r) / (d0 - d1), 0.0, 1.0) : 0.0;
            class_243 hit = p0.method_1019(v.method_1021(f));
            stopped++;
            hitFx(caster, s, hit);
            ap.method_31472();
        }
    }

    private static void end(class_1309 caster, TideTechnique.State s, int why) {
        s.shieldLeft = 0;
        TideTechnique.cooldown(caster, s, TideTechnique.CD_SHIELD, cfg().shieldCooldown);
        TideNet.fx(caster, TideNet.FX_SHIELD, b -> b.writeByte(why));
    }

    /** Whether the damage comes from outside the shield's radius. */
    static boolean outside(class_1309 caster, class_1282 src) {
        class_1297 a = src.method_5526() != null ? src.method_5526() : src.method_5529();
        // The direct source (the projectile) is checked first, then the attacker, then the bare
        // source position.
        class_243 s = a != null ? a.method_19538() : src.method_5510();
        if (s == null) return false; // no position: not treated as outside
        double dx = s.field_1352 - caster.method_23317(), dz = s.field_1350 - caster.method_23321();
        // Squared distances are compared, which avoids a root. Example: a radius of 4 gives a
        // threshold of 3.8² = 14.44.
        return dx * dx + dz * dz > (cfg().shieldRadius - 0.2) * (cfg().shieldRadius - 0.2);
    }

    /**
     * Stops a ranged hit that comes from outside the rim; arrows are discarded on the server. Returns
     * whether the hit was stopped.
     */
    static boolean stopsProjectile(class_1309 caster, TideTechnique.State s, class_1282 src) {
        if (!src.method_48789(class_8103.field_42247)
                || src.method_48789(JujutsuTags.PULSE)
                || !outside(caster, src)) return false;
        class_1297 projectile = src.method_5526();
        stopped++;
        hitFx(caster, s, projectile != null ? projectile.method_19538() : caster.method_19538().method_1031(0, 1, 0));
        // Only class_1665 projectiles are discarded, and only on the server. Other projectiles are
        // still reported as stopped.
        if (projectile instanceof class_1665 ap && !projectile.method_37908().field_9236) ap.method_31472();
        return true;
    }

    /** Starts releasing the wall as a burst. */
    static void startBurst(class_1309 caster, TideTechnique.State s) {
        TideTechnique.begin(caster, s, TideTechnique.Cast.BURST, true, -0.4);
        TideTechnique.anim(caster, "tide:burst");
    }

    /**
     * Burst impact: ends the wall, then hurts, pushes outward and soaks everything affectable within the
     * burst radius, leaving puddles and a water disc behind.
     */
    static void tickBurst(class_1309 caster, TideTechnique.State s) {
        // The impact happens once, at tick 3, and only on the server. The cast finishes from tick
        // 8.
        if (s.t == 3 && caster.method_37908() instanceof class_3218 sw) {
            bursts++;
            s.bursts++;
            float r = cfg().burstRadius;
            // The wall is cleared directly rather than through end, so a burst does not count as a
            // break and sends no end reason. The cooldown is still applied.
            s.shieldLeft = 0;
            TideTechnique.cooldown(caster, s, TideTechnique.CD_SHIELD, cfg().shieldCooldown);
            TideNet.fx(caster, TideNet.FX_SHIELD, b -> {
                b.writeByte(TideNet.SHIELD_BURST);
                b.writeFloat(r);
            });
            sw.method_43128(null, caster.method_23317(), caster.method_23318() + 1,
                    caster.method_23321(), TideSounds.BURST, class_3419.field_15248, 1.8f, 1f);
            class_243 c = caster.method_19538().method_1031(0, 1, 0);
            for (class_1309 t : sw.method_8390(class_1309.class,
                    new class_238(c, c).method_1014(r + 1),
                    x -> x != caster && x.method_5805() && !x.method_7325())) {
                class_243 o = t.method_5829().method_1005().method_1020(c);
                // A target is in range if its box center is within the burst radius plus half its
                // width, measured from one block above the caster's feet.
                if (o.method_1033() > r + t.method_17681() * 0.5) continue;
                if (!Techniques.canAffect(caster, t, true)) continue;
                // the caster's own crabs are spared
                if (t instanceof CrabEntity crab && caster.method_5667().equals(crab.method_6139())) continue;
                // targets warded against the burst are skipped
                if (Techniques.wards(t, TideDamage.source(sw, TideDamage.BURST, caster, caster, null))) continue;
                TideDamage.hurt(caster, t, TideDamage.BURST, cfg().burstDamage, caster, null, true);
                // A target straight above or below has no horizontal offset, so it is pushed along
                // +x.
                class_243 dir = o.method_18805(1, 0, 1).method_1027() < 1.0e-4
                        ? new class_243(1, 0, 0) : o.method_18805(1, 0, 1).method_1029();
                t.method_5762(dir.field_1352 * cfg().burstPush * 0.5, 0.35,
                        dir.field_1350 * cfg().burstPush * 0.5);
                // Marks the velocity as changed so the push reaches the client.
                t.field_6037 = true;
                Wet.set(t, cfg().wetTicks);
                t.method_5646();
            }
            Puddles.add(sw, caster.method_19538(), r * 0.75f, cfg().puddleTicks, caster.method_5667(), 3);
            TideBlocks.disc(sw, caster.method_19538(), r * 0.8, caster);
        }
        if (s.t >= 8) TideTechnique.finish(caster, s);
    }

    /**
     * Reduces a blow from outside the rim: melee by {@code shieldMelee}, cursed-energy and technique damage
     * by {@code shieldTech}. Each absorbed blow wears down the shield's durability; at zero it shatters.
     */
    static float absorb(class_1309 caster, TideTechnique.State s, class_1282 src, float amount) {
        if (src.method_48789(JujutsuTags.PULSE)
                || src.method_48789(class_8103.field_42242)
                || !outside(caster, src)) return amount;
        boolean contact = src.method_5529() instanceof class_1309 && src.method_5526() == src.method_5529();
        boolean ce = src.method_48789(Balance.CURSED_ENERGY) || src.method_48789(JujutsuTags.TECHNIQUE);
        // A multiplier of 1 means the blow is not absorbed. That covers non-contact, non-CE blows
        // and the case where TideBreak.on("shield") is set.
        float m = TideBreak.on("shield") ? 1.0F : (contact ? cfg().shieldMelee : (ce ? cfg().shieldTech : 1.0f));
        // Unreduced blows return before the counter and durability are touched.
        if (m >= 1.0f) return amount;
        absorbed++;
        float through = Combat.rawIncoming(caster, src, amount);
        // Each absorbed blow costs at least 1 durability, even when the incoming value is smaller.
        // Example: shieldHp 10 and a 0.4 blow leaves 9.
        s.shieldHp -= Math.max(1.0f, through);
        // This effect is sent before shatter runs, so the last blow still shows its own hit. The
        // fraction it sends is clamped at 0.
        hitFx(caster, s, src.method_5510() != null
                ? src.method_5510().method_1031(0, 1, 0) : caster.method_19538().method_1031(0, 1, 0));
        if (s.shieldHp <= 0.0f) shatter(caster, s);
        // The blow that shatters the wall is still reduced.
        return amount * m;
    }

    private static void hitFx(class_1309 caster, TideTechnique.State s, class_243 at) {
        // The divisor is at least 1, so a durability of 0 cannot divide by zero.
        float f = Math.max(0f, s.shieldHp / Math.max(1f, cfg().shieldDurability));
        TideNet.fx(caster, TideNet.FX_SHIELD, b -> {
            b.writeByte(TideNet.SHIELD_HIT);
            TideNet.pos(b, at);
            b.writeFloat(f);
        });
        caster.method_37908().method_43128(null, at.field_1352, at.field_1351,
                at.field_1350, TideSounds.SHIELD_HIT, class_3419.field_15248, 1f,
                0.9f + caster.method_6051().method_43057() * 0.2f);
    }

    /** The spent wall breaks: nearby affectable entities are soaked and a puddle is left behind. */
    static void shatter(class_1309 caster, TideTechnique.State s) {
        breaks++;
        end(caster, s, TideNet.SHIELD_BREAK);
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318() + 1,
                caster.method_23321(), TideSounds.SHIELD_BREAK, class_3419.field_15248, 1.3f, 1f);
        if (caster.method_37908() instanceof class_3218 sw) {
            for (class_1309 t : sw.method_8390(class_1309.class, caster.method_5829().method_1014(3),
                    x -> x != caster && x.method_5805()))
                if (Techniques.canAffect(caster, t, true)) Wet.set(t, cfg().wetTicks / 2);
            Puddles.add(sw, caster.method_19538(), 2.2f, cfg().puddleTicks, caster.method_5667(), 3);
        }
    }
}
