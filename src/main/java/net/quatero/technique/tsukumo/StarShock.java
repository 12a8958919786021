package net.quatero.technique.tsukumo;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/** The shared area wave.
 *
 *   wave(...)
 *     c / at      the caster, the wave origin
 *     dir, halfDeg  direction + cone; a near-zero direction turns the
 *                   cone off, 0 as the half-angle does too
 *     type        damage type key
 *     hitKind     passed on to StarDamage
 *     except      the one target not hit, none when null
 *     → number of bodies struck */
public final class StarShock {

    private StarShock() {
    }

    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    /** Running counts of waves and hits, and the radius of the last wave. */
    public static int waves;
    public static int hits;
    public static float lastRadius;

    static int wave(class_1309 c, class_243 at, @Nullable class_243 dir, float radius,
                    float halfDeg, float damage, float knock, float lift,
                    class_5321<class_8110> type, int hitKind,
                    @Nullable class_1297 except) {
        // Returns 0 without touching the counters on a non-positive radius or outside a server
        // level.
        if (radius <= 0 || !(c.method_37908() instanceof class_3218 level)) return 0;
        if (StarBreak.on("shock")) return 0;
        waves++;
        lastRadius = radius;
        var cfg = cfg();
        // A near-zero direction sets axis to null, which turns the cone off instead of normalizing
        // that vector.
        class_243 axis = dir == null || dir.method_1027() < 1.0e-6 ? null : dir.method_1029();
        double cosLimit = Math.cos(Math.toRadians(halfDeg));
        int hit = 0;
        // The search box reaches radius + 1 sideways but only radius * 0.6 + 2 up and down. At
        // radius 5 that is 6 and 5, so a body straight above can be left out even with its gap
        // within radius.
        for (var e : level.method_8390(class_1309.class,
                new class_238(at, at).method_1009(radius + 1, radius * 0.6 + 2, radius + 1),
                x -> x != c && x != except && x.method_5805() && !x.method_7325())) {
            // Checked per body after the box query, so the wave's own filter need not know about
            // ownership or protection.
            if (StarRageTechnique.mine(c, e) || !Techniques.canAffect(c, e, true)) continue;
            class_243 rel = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0).method_1020(at);
            // falloff by distance to the body's surface, not its center
            double gap = Math.max(0, rel.method_1033() - e.method_17681() * 0.5);
            if (gap > radius) continue;
            // Bodies within about 0.89 blocks of the origin (squared length 0.8) are hit whatever
            // the cone, since their direction from it says little.
            if (axis != null && halfDeg > 0 && rel.method_1027() > 0.8
                    && rel.method_1029().method_1026(axis) < cosLimit) continue;
            // Damage, knock and lift scale from 1 at the surface to 0.5 at the rim; a radius of 4
            // and a gap of 2 give 0.75.
            float f = (float) (1 - 0.5 * gap / radius);
            if (StarDamage.hurt(c, e, type, damage * f, null, at, true,
                    cfg.areaPvpCap, true, knock * f, lift * f, hitKind)) {
                // Counted only when StarDamage.hurt reports a hit, so blocked or refused targets
                // do not raise either count.
                hit++;
                hits++;
            }
        }
        return hit;
    }

}
